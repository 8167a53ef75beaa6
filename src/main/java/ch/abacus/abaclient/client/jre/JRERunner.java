/*
 * Builds the command line that starts the Abacus client in a separate Java process, and then
 * starts that process. runProcess hands over to runAbacusProcess, which fills one list in a fixed
 * order: JVM options, proxy settings, the classpath and the main class, either direct or through
 * PreMain or PreMainMac. On Windows the command runs through cmd.exe; on macOS the list is written
 * into a bash script, which is run instead. startWithProcessBuilder starts the process and waits
 * at most five seconds for the random close token, stored in mCloseToken by
 * generateAndAddCloseToken, to appear in the child's output.
 */
package ch.abacus.abaclient.client.jre;

import ch.abacus.abaclient.client.lib.AbaClientFileManager;
import ch.abacus.abaclient.client.lib.GlobalAbaClient;
import ch.abacus.abaclient.client.parsing.jarinfo.JarInfo;
import ch.abacus.abaclient.client.parsing.startfile.LaunchConfiguration;
import ch.abacus.abaclient.launcher.ErrorHandler;
import ch.abacus.abaclient.launcher.PreMain;
import ch.abacus.abaclient.launcher.PreMainMac;
import ch.abacus.abaclient.launcher.TrustLevel;
import ch.abacus.abaclient.lib.DialogCenter;
import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.abaclient.lib.JREVersion;
import ch.abacus.abaclient.lib.proxy.AbstractProxy;
import ch.abacus.abaclient.lib.proxy.ManualProxy;
import ch.abacus.abaclient.lib.proxy.PacProxy;
import ch.abacus.abaclient.lib.proxy.SystemProxy;
import ch.abacus.java.AbaClientUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.LogLevel;
import ch.abacus.java.New;
import ch.abacus.java.OSUtil;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.ThreadUtil;
import ch.abacus.java.TimeKeeper;
import ch.abacus.java.io.ByteArrayOutputStream;
import ch.abacus.java.io.ByteArraySearcher;
import ch.abacus.java.io.SpyingInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class JRERunner {
	private static final Logger LOG = Logger.getLogger(JRERunner.class.getSimpleName());
	/**
	 * How long startWithProcessBuilder polls the child's output for the close token before it
	 * gives up and returns.
	 */
	private static final long MAX_WAIT_TIME = TimeUnit.SECONDS.toMillis(5);
	private final AbstractProxy mProxy;
	private final String mVersion;
	private final boolean mLogAbacusToFile;
	/**
	 * Set anew by generateAndAddCloseToken on each run; startWithProcessBuilder searches for it,
	 * so it must be set before that call.
	 */
	private String mCloseToken;

	/**
	 * In G4 mode the version is fixed to g4 and Abacus logging to file is always on. Otherwise the
	 * version text loses its spaces, so "1 2" becomes "12", and logging follows the client
	 * settings.
	 */
	public JRERunner(GlobalAbaClient globalAbaClient) {
		mProxy = globalAbaClient.getProxy();
		if (AbaClientFileManager.isAbacusG4Mode()) {
			mVersion = "g4";
			mLogAbacusToFile = true;
		} else {
			mVersion = globalAbaClient.getVersionsInfo().versionsNr().getText().replace(" ", "");
			mLogAbacusToFile = globalAbaClient.getAbaClientSettings().isLogAbacusToFile();
		}
	}

	/**
	 * Every Throwable from runAbacusProcess is caught and passed to ErrorHandler.dumpAndShow, so
	 * the declared exceptions do not actually leave this method.
	 */
	public void runProcess(@Nonnull LaunchConfiguration launchConfig) throws InterruptedException, IOException {
		LOG.log(Level.INFO, "Start running Abacus.");
		try {
			runAbacusProcess(launchConfig);
		} catch (Throwable e) {
			ErrorHandler.dumpAndShow(e);
		}
	}

	private void runAbacusProcess(@Nonnull LaunchConfiguration launchConfig) throws IOException, InterruptedException {
		GlobalAbaClient globalAbaClient = GlobalAbaClient.getInstance();
		// The JRE is chosen by the major Java version that the launch configuration requires.
		JREVersion version = JREVersion.getJREVersion(launchConfig.getMinimumJavaVersion().getMajor());
		List<String> cmd = javaExeStartArgs(version);

		// JVM arguments from the launch configuration are taken, except those starting with -XX,
		// which are only logged; the launcher adds its own -XX options below.
		for (String jreArgument : launchConfig.getJreArguments()) {
			if (!StringUtil.startsWith(jreArgument, "-XX")) {
				cmd.add(jreArgument);
			} else {
				LOG.log(Level.INFO, "Invalid jreArgument" + jreArgument);
			}
		}

		// closeToken
		generateAndAddCloseToken(cmd);
		cmd.add("-XX:-OmitStackTraceInFastThrow");
		cmd.add("-XX:+HeapDumpOnOutOfMemoryError");

		// Extra JVM options from this environment variable, and below from a jvmargs file in the
		// working directory, are split on single spaces, so none of them can contain a space
		// itself.
		String javaOpts = System.getenv("ABACLIENT_JAVA_OPTS");
		if (StringUtil.isNotEmpty(javaOpts)) {
			Collections.addAll(cmd, javaOpts.split(" "));
		}

		if (mLogAbacusToFile)
			cmd.add("-Djava.util.logging.config.file=" + FileManager.getAbacusLoggingProperties());

		File jvmArgs = new File(".", "jvmargs");
		if (jvmArgs.exists()) {
			javaOpts = FileUtil.readStringFromFile(jvmArgs);
			Collections.addAll(cmd, javaOpts.split(" "));
		}

		// Returns true only for a manual proxy with a user name, and that alone forces the PreMain
		// path below.
		boolean proxyAuth = setProxySettings(cmd, launchConfig.getBaseUrl());

		// Sets the dock name and icon on macOS; a missing logo is only logged.
		if (OSUtil.isMac()) {
			cmd.add("-Xdock:name=Abacus");
			try {
				cmd.add("-Xdock:icon=" + AbaClientFileManager.macAbacusLogo());
			} catch (Exception e) {
				LOG.log(Level.WARNING, "macAbacusLogo not found", e);
			}
		}

		// verfiy preMain
		boolean usePreMain = globalAbaClient.getTrustManager().getLevel() != TrustLevel.RootCertifcates || proxyAuth;

		// PreMain is used when certificate trust isn't limited to root certificates or when proxy
		// authentication is needed. It gets the real main class as a mainclass= argument after its
		// own class name, and the launcher jar is put on the classpath so that PreMain can be
		// loaded.
		if (usePreMain) {
			if (AbaClientFileManager.isAbacusG4Mode()) {
				LOG.log(Level.INFO, "abacusG4 = true");
				cmd.add("-Dabaclient.user.home.root.sub=.abamenu");
			} else
			// usb mode for PreMain
			if (AbaClientFileManager.isUSBMode()) {
				LOG.log(Level.INFO, "usbmode = true");
				cmd.add("-Dabaclient.user.home.root.usb=" + System.getProperty("abaclient.user.home.root.usb"));
			}

			cmd.add("-cp");

			String mainClass = launchConfig.getMainclass().trim();
			cmd.add(createJarFileString(launchConfig, true).trim());
			cmd.add(PreMain.class.getName());
			cmd.add("mainclass=" + mainClass);
			if (proxyAuth)
				setProxyAuthSettings(cmd);
		} else {
			// Without PreMain, macOS still goes through PreMainMac with the launcher jar on the
			// classpath, while other systems start the main class directly with only the
			// application jars.
			cmd.add("-cp");

			if (OSUtil.isMac()) {
				String mainClass = launchConfig.getMainclass().trim();
				cmd.add(createJarFileString(launchConfig, true).trim());
				cmd.add(PreMainMac.class.getName());
				cmd.add("mainclass=" + mainClass);
			} else {
				String mainClass = launchConfig.getMainclass().trim();
				cmd.add(createJarFileString(launchConfig, false).trim());
				cmd.add(mainClass);
			}
		}

		Collections.addAll(cmd, launchConfig.getApplicationArguments());
		if (OSUtil.isWindows()) {
			// Closes the quoting opened by the two quotes before the java path in
			// javaExeStartArgs, so everything after cmd.exe /c sits in one outer pair of quotes.
			cmd.add("\"");
		}

		// On macOS the finished command is written as a bash script in a fresh temp directory, and
		// cmd is replaced by a call to /bin/sh with that script, prefixed by arch -x86_64 when
		// Rosetta is needed. Empty arguments are dropped, and CFProcessPath is exported as the
		// script path unless a nocf file exists in the working directory.
		if (OSUtil.isMac()) {
			Path abaclientDir = Files.createTempDirectory("abaclient");
			File script = FileUtil.concat(abaclientDir.toFile(), "Abacus");
			String cfProcessPath = "export CFProcessPath=\"" + script.getAbsolutePath() + "\"\n";
			if (new File(".", "nocf").exists()) {
				cfProcessPath = "";
			}
			List<String> quotedCmd = new ArrayList<String>();
			for (String arg : cmd) {
				if (!arg.isEmpty())
					quotedCmd.add(shellQuote(arg));
			}
			String content = StringUtil.concatWithDelimiter(" ", quotedCmd);

			FileUtil.writeStringToFileUTF8(script.getAbsolutePath(), "#!/bin/bash\n" + cfProcessPath + content);
			cmd.clear();
			if (needsForceRosetta(launchConfig)) {
				cmd.add("/usr/bin/arch");
				cmd.add("-arch");
				cmd.add("x86_64");
			}
			cmd.add("/bin/sh");
			cmd.add(script.getAbsolutePath());
		}

		startWithProcessBuilder(cmd);
	}

	/**
	 * Turns the spaces escaped by getOwnJarPath back into plain spaces, then writes each single
	 * quote as '\'' so bash keeps it; for example it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String arg) {
		return "'" + arg.replace("\\ ", " ").replace("'", "'\\''") + "'";
	}

	/**
	 * Returns false when the Abacus version supports an ARM JxBrowser and such a jar is present,
	 * or when the Mac is not ARM. Otherwise Rosetta is required; if it is absent, this throws, and
	 * runProcess reports the error through ErrorHandler.
	 */
	private boolean needsForceRosetta(LaunchConfiguration launchConfig) {
		if (AbaClientUtil.hasAbacusArmJXBrowser(launchConfig.getAbacusVersion()) && hasArmJxBrowserJar(launchConfig.jars()) || !AbaClientUtil.isMacOSArm64()) {
			return false;
		}

		if (new File("/Library/Apple/usr/share/rosetta/rosetta").exists()) {
			return true;
		}
		throw new IllegalStateException("Rosetta not installed");
	}

	/**
	 * True if any jar name contains jxbrowser-mac-arm; an empty array gives false.
	 */
	private boolean hasArmJxBrowserJar(JarInfo[] jarInfos) {
		for (JarInfo jarInfo : jarInfos) {
			if (jarInfo.jarFile().name().contains("jxbrowser-mac-arm")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts the process with stderr merged into stdout, then polls every 200 ms for up to
	 * MAX_WAIT_TIME. It returns once the close token is seen or the time runs out, and in both
	 * cases it leaves the child running.
	 */
	private void startWithProcessBuilder(@Nonnull List<String> cmd) throws IOException {
		// mask the proxy password before logging the command
		List<String> loggedCmd = new ArrayList<String>();
		for (String arg : cmd) {
			loggedCmd.add(StringUtil.startsWith(arg, "abaclient.proxy.pw=") ? "abaclient.proxy.pw=***" : arg);
		}
		LOG.log(Level.INFO, "start cmd = " + loggedCmd);
		ProcessBuilder pb = new ProcessBuilder(cmd);
		if (mProxy instanceof ManualProxy manualProxy && StringUtil.isNotEmpty(manualProxy.getUser())) {
			// the proxy password for PreMain: other users can read a command line, not the environment
			pb.environment().put(PreMain.PROXY_PW, Base64.getEncoder().encodeToString(manualProxy.getDecryptedPassword().getBytes(StandardCharsets.UTF_8)));
		}
		// The child must not inherit these two variables from this process on macOS.
		if (OSUtil.isMac()) {
			pb.environment().remove("DYLD_LIBRARY_PATH");
			pb.environment().remove("CFProcessPath");
		}
		pb.redirectErrorStream(true);
		Process process = pb.start();
		InputStream consoleIn = process.getInputStream();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		TimeKeeper timeKeeper = TimeKeeper.fromNow();
		// mCloseToken must already be set by generateAndAddCloseToken, or this line fails.
		ByteArraySearcher bas = new ByteArraySearcher(mCloseToken.getBytes());

		ThreadUtil.sleep(200);
		while (timeKeeper.getAge() < MAX_WAIT_TIME) {
			// SpyingInputStream copies every byte the searcher reads into outputStream, so the
			// child's output can be logged afterwards.
			bas.updateAvailable(new SpyingInputStream(consoleIn, outputStream));
			if (bas.isFound()) {
				LOG.log(LogLevel.INFO, "Close-Token received from Abacus.");
				if (!AbaClientFileManager.isUSBMode())
					LOG.log(LogLevel.INFO, outputStream.toString());
				StreamUtil.close(outputStream);
				return;
			}
			ThreadUtil.sleep(200);
		}
		// Timeout reached
		StreamUtil.close(outputStream);
		LOG.log(LogLevel.INFO, "Timeout reached for waiting for close token.");
		if (!AbaClientFileManager.isUSBMode())
			LOG.log(LogLevel.INFO, outputStream.toString());
	}

	private String createJarFileString(LaunchConfiguration launchConfig, boolean withOwnJar) {
		JarInfo[] jarInfoFiles = launchConfig.jars();
		List<File> jarFiles = getJarFiles(jarInfoFiles);

		StringBuilder stringBuilder = new StringBuilder();
		if (OSUtil.isWindows()) {
			stringBuilder.append("\"");
		}
		// should we use * or full path?
		if (launchConfig.hasCookie()) {
			// Requires at least one jar. Everything after the last path separator is replaced by *,
			// e.g. C:\x\a.jar becomes C:\x\* and /x/a.jar becomes /x/*.
			File jarFile = jarFiles.get(0);
			String file = jarFile.getAbsolutePath();
			file = file.substring(0, file.lastIndexOf(File.separator) + 1) + "*";
			stringBuilder.append(file);
			// we need the path separator at the end of jarfile
			if (withOwnJar) {
				if (OSUtil.isWindows()) {
					stringBuilder.append(";");
				} else {
					stringBuilder.append(":");
				}
			}
		} else {
			for (int i = 0; i < jarFiles.size(); i++) {
				File jarFile = jarFiles.get(i);
				stringBuilder.append(jarFile.getAbsolutePath());
				// add path separator excepted for last
				boolean isLastElement = i == jarFiles.size() - 1;
				if (!isLastElement || withOwnJar) {
					if (OSUtil.isWindows()) {
						stringBuilder.append(";");
					} else {
						stringBuilder.append(":");
					}
				}
			}
		}
		// add launch.jar at end
		if (withOwnJar) {
			stringBuilder.append(getOwnJarPath());
		}

		if (OSUtil.isWindows()) {
			stringBuilder.append("\"");
		}

		return stringBuilder.toString();
	}

	/**
	 * Only the first jar is checked for spaces. If its path has one on a non-Windows system, all
	 * jars are copied into a temp dir named after that jar's parent directory, which is emptied
	 * first, and the copies are returned in the same order.
	 */
	private List<File> getJarFiles(JarInfo[] jarInfoFiles) {
		List<File> result = New.list();
		if (!OSUtil.isWindows() && jarInfoFiles.length > 0) {
			// on linux and mac a jar path with spaces is copied to a temp dir
			File jarFile = jarInfoFiles[0].jarFile().jarFile();
			if (jarFile.getAbsolutePath().contains(" ")) {
				try {
					File tmpDir = AbaClientFileManager.tmpDir(jarFile.getParentFile().getName());
					FileUtil.deleteContent(tmpDir);
					for (JarInfo jarInfo : jarInfoFiles) {
						File tempFile = new File(tmpDir, jarInfo.jarFile().jarFile().getName());
						FileUtil.copy(jarInfo.jarFile().jarFile(), tempFile);
						result.add(tempFile);
					}
					return result;
				} catch (IOException e) {
					// should not happen; the original jars are used instead of the copies
					LOG.log(Level.SEVERE, "copy jar temp folder", e);
					// Drops any copies made so far, so the loop below lists each original jar
					// exactly once.
					result.clear();
				}
			}
		}
		// normal operation
		for (JarInfo jarInfo : jarInfoFiles) {
			result.add(jarInfo.jarFile().jarFile());
		}
		return result;
	}

	/**
	 * On Windows, the command starts with cmd.exe /c and the java path opened by two double
	 * quotes: one closes right after the path, and runAbacusProcess closes the other. Java 11 gets
	 * --illegal-access=warn unless ABACLIENT_JAVA11_ILLEGAL_ACCESS replaces it. The add-opens
	 * arguments come from AbaClientUtil and from ABACLIENT_JAVA11_ADD_OPENS.
	 */
	private List<String> javaExeStartArgs(JREVersion version) {
		List<String> cmd = new ArrayList<String>();
		if (OSUtil.isWindows()) {
			cmd.add("cmd.exe");
			cmd.add("/c");
		}
		String javaExePathString = AbaClientFileManager.fileJavaExe(version).toString();
		if (OSUtil.isWindows()) {
			cmd.add("\"\"" + javaExePathString + "\"");
		} else {
			cmd.add(javaExePathString);
		}
		if (version == JREVersion.JRE_11) {
			String illegalAccess = System.getenv("ABACLIENT_JAVA11_ILLEGAL_ACCESS");
			if (StringUtil.isNotEmpty(illegalAccess))
				cmd.add(illegalAccess);
			else
				cmd.add("--illegal-access=warn");
		}
		cmd.addAll(AbaClientUtil.getAddOpensJvmArgs(OSUtil.isWindows()));

		// add your own jvm args for java 11
		String addOpens = System.getenv("ABACLIENT_JAVA11_ADD_OPENS");
		if (StringUtil.isNotEmpty(addOpens))
			Collections.addAll(cmd, addOpens.split(" "));

		cmd.add("-Dch.abacus.abaclient.version=" + mVersion);
		return cmd;
	}

	/**
	 * Looks up the launcher jar first in the system property, then in an environment variable of
	 * the same name, then at the location PreMain was loaded from. If that location is not a valid
	 * URI, an error dialog is shown and an empty string is returned.
	 */
	private String getOwnJarPath() {
		String ownJar = System.getProperty("ch.abacus.abaclient.launchjar");
		if (ownJar == null)
			ownJar = System.getenv("ch.abacus.abaclient.launchjar");

		if (ownJar == null) {
			try {
				ownJar = new File(PreMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			} catch (URISyntaxException e) {
// should not happen
				LOG.log(LogLevel.SEVERE, "launchjar failed", e);
				DialogCenter.showExceptionDialog(e, "launchjar failed");
				return "";
			}
		}

		// Spaces are escaped only for the Mac launch script; the process builder takes the path as it is.
		return OSUtil.isMac() ? ownJar.replace(" ", "\\ ") : ownJar;
	}

	/**
	 * A random UUID makes the token different on each start, so output from other runs is unlikely
	 * to contain it.
	 */
	private void generateAndAddCloseToken(List<String> cmd) {
		mCloseToken = "abaclient-" + UUID.randomUUID();
		LOG.log(LogLevel.INFO, "Close-Token=" + mCloseToken);
		cmd.add("-Dch.abaclient.closeToken=" + mCloseToken);
	}

	/**
	 * A manual proxy sets host and port for both http and https, plus any non-proxy hosts, and a
	 * system proxy is left to the JVM. A PAC proxy is resolved here for baseURL through the
	 * default ProxySelector; if its first choice is not DIRECT and has a host, that host and port
	 * are passed on as a fixed proxy. Returns true only for a manual proxy with a user name.
	 */
	private boolean setProxySettings(List<String> cmd, String baseURL) {
		if (mProxy instanceof ManualProxy) {
			ManualProxy manualProxy = (ManualProxy) mProxy;
			cmd.add("-Dhttp.proxyHost=" + manualProxy.getServer());
			cmd.add("-Dhttp.proxyPort=" + manualProxy.getPort());
			cmd.add("-Dhttps.proxyHost=" + manualProxy.getServer());
			cmd.add("-Dhttps.proxyPort=" + manualProxy.getPort());
			// to enable https
			cmd.add("-Djdk.http.auth.tunneling.disabledSchemes=\"\"");
			String nonProxyHosts = manualProxy.nonProxyHosts();
			if (!nonProxyHosts.isEmpty()) {
				cmd.add("-Dhttp.nonProxyHosts=" + nonProxyHosts);
			}
			return StringUtil.isNotEmpty(manualProxy.getUser());
		} else if (mProxy instanceof SystemProxy) {
			cmd.add("-Djava.net.useSystemProxies=true");
		} else if (mProxy instanceof PacProxy) {
			PacProxy pacProxy = (PacProxy) mProxy;
			String url = pacProxy.getURL();
			if (StringUtil.isNotEmpty(url)) {
				try {
					URI uri = new URI(baseURL);
					List<Proxy> proxies = ProxySelector.getDefault().select(uri);
					if (!proxies.isEmpty()) {
						Proxy proxy = proxies.get(0);
						if (proxy.type() != Proxy.Type.DIRECT && proxy.address() instanceof InetSocketAddress) {
							InetSocketAddress socketAddress = (InetSocketAddress) proxy.address();
							if (StringUtil.isNotEmpty(socketAddress.getHostString())) {
								cmd.add("-Dhttp.proxyHost=" + socketAddress.getHostString());
								cmd.add("-Dhttp.proxyPort=" + socketAddress.getPort());
								cmd.add("-Dhttps.proxyHost=" + socketAddress.getHostString());
								cmd.add("-Dhttps.proxyPort=" + socketAddress.getPort());
								// to enable https
								cmd.add("-Djdk.http.auth.tunneling.disabledSchemes=\"\"");
							}
						}
					}
				} catch (URISyntaxException e) {
					// should not happen
					LOG.log(LogLevel.SEVERE, "setProxySettings pac failed", e);
				}
			}
		}
		return false;
	}

	/**
	 * Adds arguments for PreMain after its mainclass argument: the manual proxy user, or the PAC
	 * URL for a PAC proxy.
	 */
	private void setProxyAuthSettings(List<String> cmd) {
		if (mProxy instanceof ManualProxy) {
			ManualProxy manualProxy = (ManualProxy) mProxy;
			if (StringUtil.isNotEmpty(manualProxy.getUser())) {
				cmd.add("abaclient.proxy.user=" + manualProxy.getUser());
				// The password goes to PreMain in the environment, see startWithProcessBuilder.
			}
		} else if (mProxy instanceof PacProxy) {
			PacProxy pacProxy = (PacProxy) mProxy;
			if (StringUtil.isNotEmpty(pacProxy.getURL()))
				cmd.add("abaclient.proxy.pac=" + pacProxy.getURL());
		}
	}
}
