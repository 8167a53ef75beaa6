/*
 * Client-side singleton that plugs into the GlobalBase cleanup cycle. It reads and stores the last
 * cleaning time in the client settings and prunes old jars using the configured retention days.
 */
package ch.abacus.abaclient.client.lib;

import ch.abacus.abaclient.lib.GlobalBase;

import java.time.LocalDateTime;

public class GlobalAbaClient extends GlobalBase {

    private static GlobalAbaClient mInstance = null;

    /**
     * The instance is created lazily on the first call and reused afterwards.
     */
    public static GlobalAbaClient getInstance() {
        if (mInstance == null) {
            mInstance = new GlobalAbaClient();
        }
        return mInstance;
    }

    private GlobalAbaClient() {
    }

    @Override
    public LocalDateTime getLastCleaning() {
        return getAbaClientSettings().getLastCleaningDoneClient();
    }

    @Override
    public void specificCleanUp() {
        AbaClientFileManager.deleteOldJars(getDaysToKeepJarFiles());
    }

    @Override
    public void cleaningDone() {
        // Stores the current time, which getLastCleaning returns on later calls.
        getAbaClientSettings().setLastCleaningDoneClient(LocalDateTime.now());
    }
}
