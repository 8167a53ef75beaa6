package ch.abacus.abaclient.client.jnlp;

import ch.abacus.abaclient.client.AbaClient;
import ch.abacus.abaclient.lib.DialogCenter;
import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.abaclient.lib.JREVersion;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.java.FileUtil;
import ch.abacus.java.New;
import ch.abacus.java.OSUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.build.JnlpValidator;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class takes care of starting applications based on the provided JNLP file with the JRE 11 executable.
 * The application is started directly as a process and its output and error streams are appended to a log file.
 */
public final class JnlpStarter
{

  private JnlpStarter()
  {
  }

  /**
   * Validates, parses and starts an application based on a provided JNLP file.
   * <p>
   * The JNLP file must be provided via the first argument. If the main args array is empty, the given file is not a JNLP file, JNLP starts are not
   * allowed or the JNLP file does not belong to a known base URL, the method returns without any starting attempt.
   *
   * @param args the main args
   * @return <code>true</code> if a start attempt is made or the JNLP file failed validation and an error dialog was shown
   */
  public static boolean start(@Nullable String[] args)
  {
    // Each failed precondition returns false before anything is validated, downloaded or started.
    if (args == null || args.length == 0)
    {
      return false;
    }

    if (!args[0].endsWith(".jnlp"))
    {
      return false;
    }
    File jnlpFile = new File(args[0]);
    if (!jnlpFile.isFile())
    {
      return false;
    }

    // JNLP starts happen only while this file exists.
    File jnlpAllow = FileManager.jnlpAllow();
    if (!jnlpAllow.exists())
    {
      return false;
    }

    // Validate JNLP
    try
    {
      // Validation comes before parsing, so a file that fails it is never parsed or started. True
      // is returned because the failure was already shown in a dialog.
      JnlpValidator.validateJnlp(jnlpFile);
    }
    catch (Exception e)
    {
      DialogCenter.showExceptionDialog(NlsMap.getNlsText("DATEISIGNATUR_FEHLERHAFT_DATEI_MUSS_ERNEUT_BEZOGEN_WERDEN"));
      Logger.getLogger(AbaClient.class.getSimpleName()).log(Level.SEVERE, "JNLP validation failed", e);
      return true;
    }

    // Start application
    try
    {
      JnlpInfo jnlp = JnlpInfo.parse(jnlpFile);

      // An unknown codebase returns false before any jar is downloaded.
      if (!AbacusJnlpUtil.isAbacus(jnlp))
      {
        return false;
      }

      startImpl(jnlp);
    }
    catch (Exception e)
    {
      throw new RuntimeException("Could not start " + jnlpFile, e);
    }

    return true;
  }

  private static void startImpl(@Nonnull JnlpInfo jnlp) throws Exception
  {
    // Java exe
    File javaExe = FileManager.fileJavaExe(JREVersion.JRE_11);
    if (!javaExe.isFile())
    {
      throw new IllegalStateException("No java found: " + javaExe.getCanonicalPath());
    }

    // Get temp dir
    File baseTempDir = new File(FileUtil.getSystemTempDir(), "aba-jnlp");
    // Old directories are cleaned before the new one is created, so the fresh directory is never a
    // cleanup candidate.
    if (baseTempDir.isDirectory())
    {
      // Cleanup unused temp dirs
      cleanup(baseTempDir);
    }
    // Each start gets its own directory named by a millisecond timestamp, so running instances
    // keep their jars.
    File jarsTempDir = new File(baseTempDir, "jars-" + System.currentTimeMillis());
    FileUtil.mkdirsAndCheck(jarsTempDir);

    // Download jars
    List<String> jarPaths = New.arrayList();
    for (String jar : jnlp.getJars())
    {
      File jarPath = new File(jarsTempDir, jar);

      URL url = new URL(jnlp.getBaseUrl() + "/" + jar);
      FileUtil.copyURL(url, jarPath);
      jarPaths.add(jarPath.getCanonicalPath());
    }

    // Setup log
    File logFile = new File(jarsTempDir, "log.txt");
    String logFilePath = logFile.getCanonicalPath();

    // Run
    List<String> cmd = createCmd(javaExe, jnlp, jarPaths, logFilePath);

    // The log begins with the command line, and the process output is appended after it.
    FileUtil.writeFile(logFile,
      ("Run: " + StringUtil.listToString(cmd, " ") + System.lineSeparator() + "Process output:" + System.lineSeparator() + System.lineSeparator()).getBytes());

    ProcessBuilder pb = new ProcessBuilder(cmd);
    pb.inheritIO();
    // Errors merge into output, and appendTo replaces the inherited output, so everything lands in
    // the log while input stays inherited.
    pb.redirectErrorStream(true);
    pb.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile));
    pb.directory(jarsTempDir);
    // The process is not awaited; this returns as soon as it is launched.
    pb.start();
  }

  @Nonnull
  private static List<String> createCmd(@Nonnull File javaExe,
    @Nonnull JnlpInfo jnlp,
    @Nonnull List<String> jarPaths,
    @Nonnull String logFilePath) throws Exception
  {
    List<String> cmd = New.arrayList();

    addJavaCall(cmd, javaExe, jnlp, jarPaths);

    return cmd;
  }

  private static void addJavaCall(@Nonnull List<String> cmd,
    @Nonnull File javaExe,
    @Nonnull JnlpInfo jnlp,
    @Nonnull List<String> jarPaths) throws Exception
  {
    // JVM options and -D properties must come before the main class, since every argument after it
    // goes to the application.
    cmd.add(javaExe.getCanonicalPath());
    cmd.add("-cp");
    cmd.add(StringUtil.listToString(jarPaths, File.pathSeparator));
    cmd.addAll(jnlp.getJvmArgs());
    cmd.add(jnlp.getMainClass());
    cmd.addAll(jnlp.getPrgArgs());
  }

  /**
   * Cleanup unused temp dirs
   */
  private static void cleanup(@Nonnull File baseTempDir)
  {
    // Cleanup relies on Windows refusing to rename directories whose files are in use; elsewhere
    // nothing is removed.
    if (!OSUtil.isWindows())
    {
      return;
    }

    File[] fs = baseTempDir.listFiles();
    if (fs == null)
    {
      return;
    }

    for (File f : fs)
    {
      if (f.isDirectory())
      {
        // Renaming fails for dirs still in use, so only unused ones get deleted
        File temp = new File(f.getParentFile(), f.getName() + "-delete");
        // A failed rename leaves the directory as is, so a later start tries again.
        if (f.renameTo(temp))
        {
          FileUtil.deleteContent(temp);
          FileUtil.delete(temp);
        }
      }
    }
  }

}
