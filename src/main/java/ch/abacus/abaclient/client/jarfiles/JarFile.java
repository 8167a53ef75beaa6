/*
 * Holds an immutable pair of a jar's logical name and its file on disk.
 */
package ch.abacus.abaclient.client.jarfiles;

import java.io.File;

import javax.annotation.Nonnull;

public class JarFile {
    private final File mJarFile;
    private final String mName;

    public JarFile(@Nonnull String name, @Nonnull File jarFile) {
        mName = name;
        mJarFile = jarFile;
    }

    public File jarFile() {
        return mJarFile;
    }

    public String name() {
        return mName;
    }
}
