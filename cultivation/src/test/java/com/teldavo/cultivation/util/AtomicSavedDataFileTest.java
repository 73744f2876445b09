/*
 * Checks that AtomicSavedDataFile.writePayload, called twice on one path, leaves only the second
 * payload, stored under a "data" key, as the file's content.
 */
package com.teldavo.cultivation.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AtomicSavedDataFileTest {
    @Test
    void thePayloadIsWrittenUnderDataAndReplacesTheOldFile(@TempDir Path folder) throws Exception {
        // The data folder is not created beforehand, so the first write has to create the missing
        // parent itself.
        File file = folder.resolve("data").resolve("probe.dat").toFile();
        CompoundTag first = new CompoundTag();
        first.m_128405_("revision", 1);
        AtomicSavedDataFile.writePayload(first, file);
        CompoundTag second = new CompoundTag();
        second.m_128405_("revision", 2);
        AtomicSavedDataFile.writePayload(second, file);
        assertEquals(second, NbtIo.m_128937_(file).m_128469_("data"));
        // Counting the folder's entries shows that no temporary sibling outlives the replacement.
        try (var left = Files.list(file.getParentFile().toPath())) {
            assertEquals(1, left.count());
        }
        assertFalse(NbtIo.m_128937_(file).m_128469_("data").m_128456_());
    }
}
