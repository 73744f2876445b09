/*
 * Writes a first payload, then blocks the temporary path by making it a non-empty directory. The
 * second write must then throw an IOException, and the stored value must stay 31. Once that
 * directory is gone, the same write succeeds and the value reads 32.
 */
package com.teldavo.cultivation.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The writer goes through the file's ".tmp" sibling: when that cannot be written the old file stays whole. */
class AtomicSavedDataWriteTest {
    @Test
    void aWriteThatCannotUseItsTempSiblingFailsAndKeepsTheOldFile(@TempDir Path folder) throws Exception {
        File file = folder.resolve("probe.dat").toFile();
        CompoundTag first = new CompoundTag();
        first.m_128405_("value", 31);
        AtomicSavedDataFile.writePayload(first, file);
        Path blocked = folder.resolve("probe.dat.tmp");
        Files.createDirectory(blocked);
        // The directory gets a file inside it, so a plain delete of the temporary path cannot
        // clear it out of the way.
        Files.writeString(blocked.resolve("retain"), "a directory where the temp file goes");
        CompoundTag second = new CompoundTag();
        second.m_128405_("value", 32);
        assertThrows(IOException.class, () -> AtomicSavedDataFile.writePayload(second, file));
        assertEquals(31, NbtIo.m_128937_(file).m_128469_("data").m_128451_("value"));
        // Files.delete removes only empty directories, so the file inside has to go first.
        Files.delete(blocked.resolve("retain"));
        Files.delete(blocked);
        AtomicSavedDataFile.writePayload(second, file);
        assertEquals(32, NbtIo.m_128937_(file).m_128469_("data").m_128451_("value"));
    }
}
