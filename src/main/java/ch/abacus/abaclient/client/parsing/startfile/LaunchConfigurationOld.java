/*
 * Adapts an STRSessionFileContainer to the launch settings, passing most values straight through
 * from the container. The constructor converts the container's jar list. The client version is
 * fixed, and hasCookie keeps the inherited false.
 */
package ch.abacus.abaclient.client.parsing.startfile;

import ch.abacus.atk.start.STRSessionFileContainer;
import ch.abacus.java.Version;

import javax.annotation.Nullable;

/**
 * contains the parameters needed to start abacus (old version).
 */
public class LaunchConfigurationOld extends LaunchConfiguration
{

    private final STRSessionFileContainer mContainer;

    public LaunchConfigurationOld(STRSessionFileContainer container)
    {
        mContainer = container;
        // The container must be non-null, because its jars are read here.
        convertJarInfos(mContainer.jars());
    }

    @Override
    @Nullable
    String getjarsPath()
    {
        // May be null, in which case jarUrl falls back to "ulc/lib".
        return mContainer.jarsPath();
    }

    @Override
    public String getBaseUrl()
    {
        return mContainer.baseUrl();
    }

    @Override
    public Version getMinimumJavaVersion()
    {
        return mContainer.minimumJavaVersion();
    }

    @Override
    public Version getAbacusVersion()
    {
        // The same fixed version is returned for every container.
        return new Version(2020, 0);
    }

    @Override
    public String[] getJreArguments()
    {
        return mContainer.jreArguments();
    }

    @Override
    public String getMainclass()
    {
        return mContainer.mainclass();
    }

    @Override
    public String[] getApplicationArguments()
    {
        return mContainer.applicationArguments();
    }
}
