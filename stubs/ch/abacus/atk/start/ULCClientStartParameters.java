// Stand-in for the maker's container of the client start parameters (the JSON answer of
// /ulc/application/start_parameters). Written from its callers (StateEngine, LaunchConfigurationNew).
package ch.abacus.atk.start;

import ch.abacus.java.Version;

public class ULCClientStartParameters {

    private final Version mMinimumAbaStartVersion;
    private final Version mMinimumJavaVersion;
    private final Version mAbacusVersion;
    private final STRJarInfoContainer[] mJars;
    private final int mMaxHeapMB;
    private final String[] mAdditionalAbacusClientProperties;
    private final String[] mApplicationArguments;

    public ULCClientStartParameters(Version minimumAbaStartVersion, Version minimumJavaVersion, Version abacusVersion,
            STRJarInfoContainer[] jars, int maxHeapMB, String[] additionalAbacusClientProperties, String[] applicationArguments) {
        mMinimumAbaStartVersion = minimumAbaStartVersion;
        mMinimumJavaVersion = minimumJavaVersion;
        mAbacusVersion = abacusVersion;
        mJars = jars;
        mMaxHeapMB = maxHeapMB;
        mAdditionalAbacusClientProperties = additionalAbacusClientProperties;
        mApplicationArguments = applicationArguments;
    }

    public Version getMinimumAbaStartVersion() {
        return mMinimumAbaStartVersion;
    }

    public Version getMinimumJavaVersion() {
        return mMinimumJavaVersion;
    }

    public Version getAbacusVersion() {
        return mAbacusVersion;
    }

    public STRJarInfoContainer[] getJars() {
        return mJars;
    }

    public int getMaxHeapMB() {
        return mMaxHeapMB;
    }

    public String[] getAdditionalAbacusClientProperties() {
        return mAdditionalAbacusClientProperties;
    }

    public String[] getApplicationArguments() {
        return mApplicationArguments;
    }
}
