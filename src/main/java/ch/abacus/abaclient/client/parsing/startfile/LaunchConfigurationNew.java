/*
 * Builds launch settings from ULCClientStartParameters, together with a base URL, optional client
 * cookies and optional extra JVM arguments. The constructor converts the start parameters' jar
 * list, so jars() is ready right after construction. The main class and jar path are fixed values,
 * while the JVM and application arguments are put together on each call from the start parameters
 * and the constructor inputs.
 */
package ch.abacus.abaclient.client.parsing.startfile;

import ch.abacus.atk.start.ULCClientStartParameters;
import ch.abacus.java.ArrayUtil;
import ch.abacus.java.New;
import ch.abacus.java.Version;

import java.util.List;

import javax.annotation.Nullable;

/**
 * contains the parameters needed to start abacus (new version, based on client start parameters).
 */
public class LaunchConfigurationNew extends LaunchConfiguration
{

    private final String mBaseURL;

    private final ULCClientStartParameters mStartParameters;

    @Nullable
    private final String mAbacusClientCookies;

    /**
     * Appended after all generated JVM arguments by getJreArguments.
     */
    @Nullable
    private final String[] mExtendedArguments;

    public LaunchConfigurationNew(String baseURL,
                                  ULCClientStartParameters startParameters,
                                  @Nullable String abacusClientCookies,
                                  @Nullable String[] extendedArguments)
    {
        mBaseURL = baseURL;
        mStartParameters = startParameters;
        mAbacusClientCookies = abacusClientCookies;
        // startParameters must be non-null here, because its jars are read during construction.
        convertJarInfos(mStartParameters.getJars());
        mExtendedArguments = extendedArguments;
    }

    @Override
    public String getBaseUrl()
    {
        return mBaseURL;
    }

    @Override
    public Version getMinimumJavaVersion()
    {
        return mStartParameters.getMinimumJavaVersion();
    }

    @Override
    public Version getAbacusVersion()
    {
        return mStartParameters.getAbacusVersion();
    }

    @Override
    public String getMainclass()
    {
        return "ch.abacus.ulc.client.CloudLauncher";
    }

    @Override
    public String[] getJreArguments()
    {
        // For example, a maximum heap of 512 gives "-Xmx512m".
        final String memory = "-Xmx" + mStartParameters.getMaxHeapMB() + "m";
        final List<String> jreArguments = New.list();

        jreArguments.add(memory);
        jreArguments.add("-Dsun.java2d.d3d=false");
        jreArguments.add("-Dsun.awt.nopixfmt=true");
        jreArguments.add("-Dabacus_userfeedback_strategy.enabled=true");

        // additional client properties from the start parameters
        final String[] additionalAbacusClientProperties = mStartParameters.getAdditionalAbacusClientProperties();
        // Client properties follow the fixed flags, and the extended arguments come last.
        if (additionalAbacusClientProperties != null)
        {
            for (final String clientProperty : additionalAbacusClientProperties)
            {
                // Spaces and double quotes are stripped, so 'foo = "bar"' becomes
                // "-Dch.abacus.foo=bar".
                String clientArgument = clientProperty.replace(" ", "");
                clientArgument = clientArgument.replace("\"", "");
                jreArguments.add("-Dch.abacus." + clientArgument);
            }
        }

        // appending extended arguments
        return ArrayUtil.append(jreArguments.toArray(ArrayUtil.EMPTY_STRING_ARRAY), mExtendedArguments);
    }

    @Override
    public String[] getApplicationArguments()
    {
        // The start parameters' own arguments come first, then base-url, then the cookie argument
        // only when cookies were given.
        final String baseURL = "base-url=" + getBaseUrl();
        if (mAbacusClientCookies != null)
        {
            final String cookie = "AbacusClientCookies=" + mAbacusClientCookies;
            return ArrayUtil.append(mStartParameters.getApplicationArguments(), new String[]
            {
                baseURL, cookie
            });
        }
        else
        {
            return ArrayUtil.append(mStartParameters.getApplicationArguments(), new String[]
            {
                baseURL
            });
        }
    }

    @Override
    @Nullable
    String getjarsPath()
    {
        // This is the same value as the base-class fallback.
        return "ulc/lib";
    }

    @Override
    public boolean hasCookie()
    {
        // True exactly when cookies were passed to the constructor.
        return mAbacusClientCookies != null;
    }
}
