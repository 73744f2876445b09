/*
 * Checks that CultivatorNameSavedData saves off the server thread. A save call takes a snapshot
 * and writes it in the background, and the data only turns clean when a later server tick commits
 * a written image that still matches the data. The four tests cover a normal save, an edit after
 * the snapshot, a failed write, and the save-all command. tickUntilClean polls, reload reads a
 * file back, and release in every finally block detaches the instance from the set the tick
 * handlers poll.
 */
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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
            // Two names are reserved so the reloaded file can be checked by its entry count.
            data.reserveAll(List.of("li:mu", "wang:feng"));
            data.m_77757_(file); // the level's data storage saves each instance this way
            assertTrue(data.m_77764_(), "the data stays dirty until the written image is committed");
            // Polling by sleep and tick gives the background write time to finish before the
            // commit is expected.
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
            // The test waits up to about two seconds for the background write to create the file,
            // plus 50 ms more, before one tick lets the commit happen.
            for (int i = 0; i < 200 && !file.exists(); i++) {
                Thread.sleep(10);
            }
            Thread.sleep(50);
            host.tick(1);
            // The commit still goes through, so the file holds the one early name, but the data
            // stays dirty because zhao:yun came after the snapshot.
            assertTrue(data.m_77764_(), "the committed image is older than the data");
            assertEquals(1, reload(file).size());
            data.reserveAll(List.of("sun:ce"));
            // flushSavedData writes on the calling thread and returns true at once. The file then
            // holds all three names, and the data is clean without any tick.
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
        // A plain file is written where the data directory would be, so creating names.dat beneath
        // it fails.
        java.nio.file.Files.writeString(dir.resolve("data"), "a file where the data folder should be");
        File file = dir.resolve("data").resolve("names.dat").toFile();
        try {
            data.reserveAll(List.of("li:mu"));
            data.m_77757_(file);
            // Neither save path succeeds. The background write never commits, so the data is still
            // dirty after all 200 polls, and the direct flush returns false without creating the
            // file.
            assertFalse(tickUntilClean(host, data), "the failed write leaves the data dirty for a retry");
            assertFalse(data.flushSavedData(file), "a flush that cannot write says so");
            assertTrue(data.m_77764_());
            assertFalse(file.exists());
        } finally {
            release(data);
        }
    }

    @Test
    void aRedirectedSaveAllWritesTheLevelsDirtyDataAtOnceAndThePlayersFiles() throws Exception {
        Launcher host = TestHost.get();
        CultivatorNameSavedData data = CultivatorNameSavedData.load(new CompoundTag());
        // A random key keeps this entry apart from any other data held in the level's storage.
        String key = "names_" + java.util.UUID.randomUUID();
        host.level.m_8895_().set(key, data);
        // An item is placed at the slot index taken from the inventory, so the player file written
        // by the command can be checked for it.
        int slot = host.player.m_150109_().m_36062_();
        try {
            data.reserveAll(List.of("li:mu"));
            host.player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42415_));
            // The command runs through the server's dispatcher with the server's own command
            // source, and the assertion expects a result of 1.
            assertEquals(1, host.server.m_129892_().m_230957_(host.server.m_129893_(), "/execute run save-all flush"));
            assertTrue(ExplicitSavedDataSave.isActive(host.server), "the command marks an explicit save");
            // The data is already clean and its file is already on disk when the command returns,
            // so this save path does not wait for a later tick.
            assertFalse(data.m_77764_(), "an explicit save waits for its verified image");
            assertEquals(1, reload(host.server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_)
                    .resolve("data").resolve(key + ".dat").toFile()).size());
            // The player's file is named by the player's UUID string and read back. Its Inventory
            // list is searched for the item placed earlier.
            CompoundTag player = NbtIo.m_128937_(host.server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78176_)
                    .resolve(host.player.m_20149_() + ".dat").toFile());
            assertTrue(player.m_128437_("Inventory", 10).stream()
                    .anyMatch(stack -> ItemStack.m_41712_((CompoundTag) stack).m_150930_(Items.f_42415_)));
        } finally {
            // Cleanup empties the slot and removes the key from the storage's private map f_78144_
            // by reflection. It then releases the data and ticks once.
            host.player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            ((java.util.Map<?, ?>) net.minecraftforge.fml.util.ObfuscationReflectionHelper.getPrivateValue(
                    net.minecraft.world.level.storage.DimensionDataStorage.class, host.level.m_8895_(), "f_78144_")).remove(key);
            release(data);
            host.tick(1);
        }
    }

    /**
     * Polls up to 200 times, sleeping 10 ms and ticking once each time, and stops as soon as the
     * data is clean. A false result means about two seconds passed without a commit.
     */
    private static boolean tickUntilClean(Launcher host, CultivatorNameSavedData data) throws InterruptedException {
        for (int i = 0; i < 200 && data.m_77764_(); i++) {
            Thread.sleep(10);
            host.tick(1);
        }
        return !data.m_77764_();
    }

    /**
     * The file's top-level compound is opened and its data compound is passed to load, so tests
     * can compare entry counts through size().
     */
    private static CultivatorNameSavedData reload(File file) throws Exception {
        return CultivatorNameSavedData.load(NbtIo.m_128937_(file).m_128469_("data"));
    }

    /** Takes the probe out of the set the tick handlers poll. */
    private static void release(CultivatorNameSavedData data) {
        // releaseForGameTest runs with the gametest-server flag set to true, and the flag is reset
        // in finally even if the call throws, so it does not carry over into other tests.
        ForgeGameTestHooks.setGametestServer(true);
        try {
            data.releaseForGameTest();
        } finally {
            ForgeGameTestHooks.setGametestServer(false);
        }
    }
}
