/*
 * Exercises the JSON file in the Forge config folder that maps maid model ids to lineages. Each
 * test saves whatever file was there, writes its own file, calls MaidModelRules.reload and checks
 * classify. The restore helper then puts the old file back. The first test shows a missing file is
 * written out with defaults and that a file overrides only the entries it names. The second shows
 * an unknown lineage name is skipped while earlier entries stay, and that text which is not JSON
 * falls back to the defaults.
 */
package com.teldavo.cultivation.compat.maid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** The maid appearance config (config/teldavo-maid-models.json) that the server start reads into lineages. */
class MaidModelRulesTest {
    private static final String REIMU = "model:touhou_little_maid:hakurei_reimu";

    @Test
    void theFileIsWrittenWithTheDefaultsOnceAndItsEntriesAreReadOnTheNextLoad() throws Exception {
        TestHost.get();
        Path file = FMLPaths.CONFIGDIR.get().resolve("teldavo-maid-models.json");
        // A null here records that no file existed, which tells restore to delete the file rather
        // than rewrite it.
        String before = Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
        try {
            Files.createDirectories(file.getParent());
            // Deleting the file first sends reload down the path that writes the defaults.
            Files.deleteIfExists(file);
            MaidModelRules.reload();
            // The generated defaults include the winefox_blue model mapped to SNOW_FOX.
            assertTrue(Files.readString(file).contains("\"model:geckolib:winefox_blue\": \"SNOW_FOX\""));
            assertEquals(MaidCultivationState.Lineage.HUMAN, MaidModelRules.classify(REIMU));
            // This file moves REIMU from its HUMAN default to SNOW_FOX and winefox to HUMAN, and
            // names nothing else.
            Files.writeString(file, "{\"" + REIMU + "\": \"SNOW_FOX\", \"model:geckolib:winefox\": \"HUMAN\"}");
            MaidModelRules.reload();
            assertEquals(MaidCultivationState.Lineage.SNOW_FOX, MaidModelRules.classify(REIMU));
            assertEquals(MaidCultivationState.Lineage.HUMAN, MaidModelRules.classify("model:geckolib:winefox"));
            assertEquals(MaidCultivationState.Lineage.WINE_FOX, MaidModelRules.classify("model:geckolib:foxmaid"),
                    "entries the file leaves out keep their default");
        } finally {
            restore(file, before);
        }
    }

    @Test
    void aBrokenFileKeepsTheDefaultsAndTheEntriesMergedBeforeTheFault() throws Exception {
        TestHost.get();
        Path file = FMLPaths.CONFIGDIR.get().resolve("teldavo-maid-models.json");
        String before = Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
        try {
            Files.createDirectories(file.getParent());
            // REIMU's entry is valid. The second entry names a lineage that does not exist, so
            // foxmaid is expected to keep its default while REIMU's entry still applies.
            Files.writeString(file, "{\"" + REIMU + "\": \"WINE_FOX\", \"model:geckolib:foxmaid\": \"NO_SUCH_LINEAGE\"}");
            MaidModelRules.reload();
            assertEquals(MaidCultivationState.Lineage.WINE_FOX, MaidModelRules.classify(REIMU));
            assertEquals(MaidCultivationState.Lineage.WINE_FOX, MaidModelRules.classify("model:geckolib:foxmaid"));
            // Text that is not JSON at all drops every file entry, so REIMU returns to HUMAN.
            Files.writeString(file, "not json");
            MaidModelRules.reload();
            assertEquals(MaidCultivationState.Lineage.HUMAN, MaidModelRules.classify(REIMU));
            assertEquals(MaidCultivationState.Lineage.SNOW_FOX, MaidModelRules.classify("model:geckolib:winefox_blue"));
        } finally {
            restore(file, before);
        }
    }

    /** Puts the file back as it was and reloads, so later readers see what they saw before. */
    private static void restore(Path file, String before) throws Exception {
        // Reloading after the rewrite makes the restored file's entries the live rules again.
        if (before != null) {
            Files.writeString(file, before, StandardCharsets.UTF_8);
            MaidModelRules.reload();
        } else {
            Files.deleteIfExists(file);
            MaidModelRules.reload(); // writes the defaults file again and loads the defaults
            // Removes the regenerated file so the config folder ends as it began, while the
            // defaults stay loaded in memory.
            Files.deleteIfExists(file);
        }
    }
}
