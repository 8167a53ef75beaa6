/*
 * Fills a jar cache with jars whose info files tell different last usages, plus a settings file
 * whose last cleaning was two days ago. It then runs the client with an unknown argument and
 * checks which files survive and that the cleaning date moved on. A second run the same day must
 * leave a newly placed jar alone; the jar helper writes each cached jar and its info file.
 */
package ch.abacus.abaclient.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.abaclient.Harness;
import ch.abacus.abaclient.lib.AbaClientSettings;
import ch.abacus.atk.start.STRGsonFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Start-up clean-up and an unknown argument: a start with an unknown argument cleans up, then closes. */
class CleanUpTest {

    @Test
    void unknownArgumentCleansOldJarsOnceADayAndCloses() throws Exception {
        try (Harness h = new Harness()) {
            Path jars = h.home.resolve("abacus/abaclient/jars");
            Path server = jars.resolve("127.0.0.1_1");
            // With 10 days to keep: old.jar (20 days) goes, recent.jar (5) stays with its info,
            // and noinfo.jar and nousage.jar go too.
            jar(server, "old.jar", 20);
            jar(server, "recent.jar", 5);
            jar(server, "noinfo.jar", -1);
            jar(server, "nousage.jar", 0);
            jar(jars.resolve("abavm1"), "vm.jar", 5);
            LocalDateTime start = LocalDateTime.now();
            // LocalDateTime.toString gives the ISO form the settings reader takes back in.
            h.settings("{\"mDaysToKeepJarFiles\": 10, \"mLastCleaningDoneClient\": \"" + start.minusDays(2) + "\"}");

            Harness.Result result = h.run(Map.of(), List.of(), "foo");
            assertEquals(0, result.exitCode(), result.output());
            assertTrue(result.output().contains("Unknown startparameter =foo"), result.output());
            // closed through closeAbaClient: auto update (on by default) first, nothing started
            assertTrue(result.output().contains("No update available"), result.output());
            assertFalse(result.output().contains("State changes"), result.output());
            try (Stream<Path> left = Files.walk(jars)) {
                // Files.walk also yields the root and the server folder; the set leaves out
                // abavm1, so that folder went whole.
                assertEquals(Set.of(jars, server, server.resolve("recent.jar"), server.resolve("recent.jarinfo")), left.collect(Collectors.toSet()));
            }
            String settings = Files.readString(h.home.resolve("abacus/abaclient/settings.json"));
            // settings.json is read back with the same Gson factory; a date after start shows the
            // cleaning was recorded.
            assertTrue(STRGsonFactory.createGson().fromJson(settings, AbaClientSettings.class).getLastCleaningDoneClient().isAfter(start), settings);

            // not twice a day
            jar(server, "noinfo.jar", -1);
            // The last cleaning is now today, so noinfo.jar, deleted by the first run and written
            // again, must stay.
            assertEquals(0, h.run(Map.of(), List.of(), "foo").exitCode());
            assertTrue(Files.exists(server.resolve("noinfo.jar")));
        }
    }

    /** A cached jar whose info file tells a last usage days ago (0: none; -1: no info file). */
    private static void jar(Path folder, String name, int days) throws IOException {
        Files.createDirectories(folder);
        Files.writeString(folder.resolve(name), "x");
        if (days >= 0) {
            // days 0 leaves out mLastUsage, giving an info file with no last usage.
            String usage = days > 0 ? ", \"mLastUsage\": \"" + LocalDateTime.now().minusDays(days) + "\"" : "";
            // The info file's name is the jar's name with "info" appended, e.g. old.jar and
            // old.jarinfo.
            Files.writeString(folder.resolve(name + "info"), "{\"mJarName\": \"" + name + "\"" + usage + "}");
        }
    }
}
