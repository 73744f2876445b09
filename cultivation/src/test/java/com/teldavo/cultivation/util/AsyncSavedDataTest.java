package com.teldavo.cultivation.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData;
import host.Launcher;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saved data written off the server thread: a save queues a snapshot, a tick's end commits it. */
class AsyncSavedDataTest {
    @Test
    void aSaveIsWrittenInTheBackgroundAndCommittedAtATicksEnd(@TempDir Path dir) throws Exception {
        Launcher host = TestHost.get();
        CultivatorNameSavedData data = CultivatorNameSavedData.load(new CompoundTag());
        File file = dir.resolve("data").resolve("names.dat").toFile();
        try {
            data.reserveAll(List.of("li:mu", "wang:feng"));
            data.m_77757_(file); // the level's data storage saves each instance this way
            assertTrue(data.m_77764_(), "the data stays dirty until the written image is committed");
            assertTrue(tickUntilClean(host, data));
            assertEquals(2, reload(file).size());
        } finally {
            release(data);
        }
    }

    @Test
    void anEditAfterTheSnapshotKeepsTheDataDirtyAndAFlushWritesTheLatestAtOnce(@TempDir Path dir) throws Exception {
        Launcher host = TestHost.get();
        CultivatorNameSavedData data = CultivatorNameSavedData.load(new CompoundTag());
        File file = dir.resolve("data").resolve("names.dat").toFile();
        try {
            data.reserveAll(List.of("li:mu"));
            data.m_77757_(file);
            data.reserveAll(List.of("zhao:yun")); // lands after the snapshot was taken
            for (int i = 0; i < 200 && !file.exists(); i++) {
                Thread.sleep(10);
            }
            Thread.sleep(50);
            host.tick(1);
            assertTrue(data.m_77764_(), "the committed image is older than the data");
            assertEquals(1, reload(file).size());
            data.reserveAll(List.of("sun:ce"));
            assertTrue(data.flushSavedData(file));
            assertFalse(data.m_77764_());
            assertEquals(3, reload(file).size());
        } finally {
            release(data);
        }
    }

    @Test
    void aFailedWriteKeepsTheDataDirtyAndAFlushReportsTheFailure(@TempDir Path dir) throws Exception {
        Launcher host = TestHost.get();
        CultivatorNameSavedData data = CultivatorNameSavedData.load(new CompoundTag());
        java.nio.file.Files.writeString(dir.resolve("data"), "a file where the data folder should be");
        File file = dir.resolve("data").resolve("names.dat").toFile();
        try {
            data.reserveAll(List.of("li:mu"));
            data.m_77757_(file);
            assertFalse(tickUntilClean(host, data), "the failed write leaves the data dirty for a retry");
            assertFalse(data.flushSavedData(file), "a flush that cannot write says so");
            assertTrue(data.m_77764_());
            assertFalse(file.exists());
        } finally {
            release(data);
        }
    }

    private static boolean tickUntilClean(Launcher host, CultivatorNameSavedData data) throws InterruptedException {
        for (int i = 0; i < 200 && data.m_77764_(); i++) {
            Thread.sleep(10);
            host.tick(1);
        }
        return !data.m_77764_();
    }

    private static CultivatorNameSavedData reload(File file) throws Exception {
        return CultivatorNameSavedData.load(NbtIo.m_128937_(file).m_128469_("data"));
    }

    /** Takes the probe out of the set the tick handlers poll. */
    private static void release(CultivatorNameSavedData data) {
        ForgeGameTestHooks.setGametestServer(true);
        try {
            data.releaseForGameTest();
        } finally {
            ForgeGameTestHooks.setGametestServer(false);
        }
    }
}
