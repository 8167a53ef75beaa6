package ch.abacus.abaclient.client.parsing.jarinfo;

import ch.abacus.abaclient.client.jarfiles.JarFile;
import ch.abacus.atk.start.STRJarInfoContainer;

import java.io.File;
import java.time.LocalDateTime;

/** This class contains data used per jar that is included in the application or updated on the client. */
public class JarInfo extends STRJarInfoContainer
{

    // this is the last known usage date of the jar.
    // note: if usage of the jar was not yet detected (i.e. the Jar was added
    // newly) it will be 'null'
    protected LocalDateTime mLastUsage;

    // the jar file associated with this info; not serialized.
    private transient JarFile mJarFile;

    /**
     * Constructor of this class.
     * 
     * @param jarName
     *            Name of the jar file. The name is used and handled case
     *            sensitive.
     * @param md5Hash
     *            The MD5 hash signature of the jar file.
     * @param lastUsage
     *            The last time the jar file was used by this client.
     */
    public JarInfo(String jarName, String md5Hash, LocalDateTime lastUsage)
    {
        super(jarName, md5Hash);
        this.mLastUsage = lastUsage;
        this.mJarFile = null;
    }

    public JarInfo(STRJarInfoContainer launchContainer)
    {
        // Copies only name and hash. Last usage stays null, which marks a jar whose usage has not
        // been seen yet.
        super(launchContainer.jarName(), launchContainer.md5Hash());
        this.mLastUsage = null;
    }

    /**
     * Sets the last usage date of the jar file.
     * 
     * @param dateTime
     *            The dateTime of the usage.
     */
    public void setLastUsage(LocalDateTime dateTime)
    {
        this.mLastUsage = dateTime;
    }

    /** @return the last usage of the jar. can be null. */
    public LocalDateTime lastUsage()
    {
        return this.mLastUsage;
    }

    /** @return the jar file associated with this jar info instance. */
    public JarFile jarFile()
    {
        return this.mJarFile;
    }

    /**
     * Sets the jar file to this jar info instance.
     * 
     * @param jarFile
     *            The jar file to associate with this jar info instance.
     */
    public void setJarFile(JarFile jarFile)
    {
        this.mJarFile = jarFile;
    }

    /**
     * Compares a file with this info file. will return true if the file has the
     * jar name or the jar name followed by "info" as file name. the file itself is ignored.
     * 
     * @param secondFile
     *            the second file, the one this file is compared to.
     * @return true if the file name matches, otherwise false.
     */
    public boolean equals(File secondFile)
    {
        // Matches the exact jar name or the name with "info" appended, case sensitive. For
        // example, "a.jar" matches files named "a.jar" and "a.jarinfo". This overloads rather than
        // overrides Object.equals, so hash-based collections do not use it.
        return this.mJarName.equals(secondFile.getName()) || (this.mJarName + "info").equals(secondFile.getName());
    }

    /**
     * Generates and returns a copy of this jar info instance, without the associated jar file.
     * 
     * @return a copy of this jar info instance.
     */
    @Override
    public JarInfo clone()
    {
        // The copy has no jar file, as the constructor sets it to null. The LocalDateTime is
        // shared, which is harmless since it is immutable.
        return new JarInfo(mJarName, mMd5Hash, mLastUsage);
    }

}
