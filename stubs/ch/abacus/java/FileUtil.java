// Stand-in for ch.abacus.java.FileUtil of the maker's general library (served by no registry):
// file and folder helpers.
package ch.abacus.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FileUtil {
    private static final Logger LOG = Logger.getLogger(FileUtil.class.getSimpleName());

    private FileUtil() {
    }

    /** <abaclient.user.home.root.usb, or user.home>[/<abaclient.user.home.root.sub>]/abacus */
    public static File getUserHomeAbacus() {
        String root = System.getProperty("abaclient.user.home.root.usb");
        File folder = new File(StringUtil.isEmpty(root) ? System.getProperty("user.home") : root);
        String sub = System.getProperty("abaclient.user.home.root.sub");
        if (StringUtil.isNotEmpty(sub)) {
            folder = new File(folder, sub);
        }
        return new File(folder, "abacus");
    }

    public static File getSystemTempDir() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    public static File concat(File folder, String name) {
        return new File(folder, name);
    }

    /** The text after the last dot of the last path element, without the dot; "" when there is none. */
    public static String getExtensionFromName(String name) {
        String fileName = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /** The files of a folder; empty when the folder is missing or unreadable. */
    public static File[] listFiles(File folder) {
        File[] files = folder.listFiles();
        return files == null ? new File[0] : files;
    }

    public static boolean isEmptyDir(File folder) {
        return listFiles(folder).length == 0;
    }

    /** Creates the folder and its missing parents; throws unless it is a folder afterwards. */
    public static void mkdirsAndCheck(File folder) throws IOException {
        if (!folder.mkdirs() && !folder.isDirectory()) {
            throw new IOException("Could not create folder " + folder);
        }
    }

    /** Creates an empty file and its missing parent folders; a failure is only logged. */
    public static void createNewFile(File file) {
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                mkdirsAndCheck(parent);
            }
            file.createNewFile();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not create " + file, e);
        }
    }

    /** Deletes a file or an empty folder; null and missing files are ignored, a failure is logged. */
    public static void delete(File file) {
        if (file != null && file.exists() && !file.delete()) {
            LOG.log(Level.WARNING, "Could not delete " + file);
        }
    }

    /** Deletes everything inside the folder, but not the folder. */
    public static void deleteContent(File folder) {
        for (File f : listFiles(folder)) {
            deleteRecursive(f);
        }
    }

    /** Deletes a file, or a folder with all its content. Links are deleted, not followed. */
    public static void deleteRecursive(File file) {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            deleteContent(file);
        }
        delete(file);
    }

    /** Copies a file, replacing the target. */
    public static void copy(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Stores what the URL delivers in the file, replacing it. */
    public static void copyURL(URL url, File target) throws IOException {
        try (InputStream in = url.openStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static String readStringFromFile(File file) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    public static void writeFile(File file, byte[] content) throws IOException {
        Files.write(file.toPath(), content);
    }

    public static void writeStringToFileUTF8(String path, String content) throws IOException {
        Files.writeString(new File(path).toPath(), content, StandardCharsets.UTF_8);
    }

    /** The MD5 of the file's content as lowercase hex. */
    public static String md5(File file) throws IOException {
        try (DigestInputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), MessageDigest.getInstance("MD5"))) {
            in.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(in.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
