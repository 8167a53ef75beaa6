/*
 * Runs the subclass cleaning of a GlobalBase when the last cleaning is unknown or more than a day
 * old.
 */
package ch.abacus.abaclient.lib.clean;

import ch.abacus.abaclient.lib.GlobalBase;

import java.time.LocalDateTime;

import javax.annotation.Nonnull;

public final class FileCleaner {

    private FileCleaner() {
    }

    /**
     * Cleans up at most once a day and saves the date of the cleaning.
     */
    public static void doClean(@Nonnull GlobalBase globalBase) {
        LocalDateTime lastCleaning = globalBase.getLastCleaning();
        // Example: a last cleaning 30 hours ago triggers cleaning, while 20 hours ago skips it.
        // Saving comes last so that anything the two calls before change in the settings reaches
        // the file.
        if (lastCleaning == null || lastCleaning.isBefore(LocalDateTime.now().minusDays(1))) {
            globalBase.specificCleanUp();
            globalBase.cleaningDone();
            globalBase.saveAbaClientSettings();
        }
    }
}
