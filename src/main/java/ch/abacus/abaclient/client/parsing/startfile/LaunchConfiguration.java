/*
 * Abstract base for the settings needed to start the client, with subclasses supplying the base
 * URL, jar path, versions and arguments. The base class keeps the jar list as JarInfo objects,
 * which subclasses build by calling convertJarInfos from their constructors, and composes jar
 * download URIs from the base URL and jar path.
 */
package ch.abacus.abaclient.client.parsing.startfile;

import ch.abacus.abaclient.client.parsing.jarinfo.JarInfo;
import ch.abacus.atk.start.STRJarInfoContainer;
import ch.abacus.java.Version;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Nullable;

public abstract class LaunchConfiguration
{

    /**
     * Stays null until a subclass constructor calls convertJarInfos.
     */
    private JarInfo[] mJarInfos;

    public JarInfo[] jars()
    {
        return mJarInfos;
    }

    protected void convertJarInfos(STRJarInfoContainer[] jars)
    {
        // Replaces any earlier array, and each new JarInfo starts with a null last-usage date.
        mJarInfos = new JarInfo[jars.length];
        for (int i = 0; i < jars.length; i++)
        {
            mJarInfos[i] = new JarInfo(jars[i]);
        }

    }

    @Nullable
    abstract String getjarsPath();

    public abstract String getBaseUrl();

    public URI jarUrl(String fileName) throws URISyntaxException
    {
        // If the subclass returns no jar path, "ulc/lib" is used instead.
        final String jarPath = (getjarsPath() != null) ? getjarsPath() : "ulc/lib";

        StringBuilder newURLString = new StringBuilder();

        newURLString.append(getBaseUrl());
        if (!getBaseUrl().endsWith("/") && !jarPath.startsWith("/"))
        {
            newURLString.append("/");
        }
        newURLString.append(jarPath);
        if (!jarPath.endsWith("/"))
        {
            newURLString.append("/");
        }
        newURLString.append(fileName);

        // Throws URISyntaxException if the joined string is not a valid URI.
        return new URI(newURLString.toString());
    }

    public URI getBaseURI() throws URISyntaxException
    {
        return new URI(getBaseUrl());
    }

    public abstract Version getMinimumJavaVersion();

    public abstract Version getAbacusVersion();

    public abstract String[] getJreArguments();

    public abstract String getMainclass();

    public abstract String[] getApplicationArguments();

    /**
     * Only LaunchConfigurationNew overrides this default.
     */
    public boolean hasCookie()
    {
        return false;
    }
}
