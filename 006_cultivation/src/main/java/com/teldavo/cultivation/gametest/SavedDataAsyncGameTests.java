/*
 * Game tests for saved-data objects whose saves finish on a background worker. A SavedDataProbe's
 * serializer is held on a blocker, so each test can check what the server thread sees while a
 * write is still queued, then release it and read what reached the file. Each test opens a
 * SavedDataAsyncFixture in try-with-resources and registers owned objects, temp files and onClose
 * cleanups on it. It calls m_177412_ only after the fixture has closed. The later tests hand off
 * to SavedDataCommandChecks or SavedDataCleanupChecks, and each batch these tests use has an
 * AfterBatch hook that runs SavedDataAsyncFixture.cleanupBatch.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.CultivatorInteractionService;
import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SoulReaperOrderHandler;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds only static tests and helpers. PrefixGameTestTemplate(false) makes TEMPLATE name the
 * structure directly, with no class-name prefix added.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SavedDataAsyncGameTests {
    /**
     * Structure template shared by every test in this class.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Batch for the four SavedDataProbe tests; its AfterBatch hook is cleanupAutosaves.
     */
    private static final String BATCH = "savedDataAsyncBatch";
    /**
     * Batch for the delegated command, lifecycle and cleanup checks; its AfterBatch hook is
     * cleanupExplicitSave.
     */
    private static final String COMMAND_BATCH = "savedDataExplicitSave1513Batch";
    private static final int FORMATION_ROWS = 73_850;
    /**
     * 250,000,000 ns is 250 ms: the most time the server thread may spend inside a save call or
     * snapshot.
     */
    private static final long SNAPSHOT_LIMIT_NANOS = 250_000_000L;

    /**
     * No instances; every member is static.
     */
    private SavedDataAsyncGameTests() {
    }

    /**
     * A dirty probe whose serializer is held must return from m_77757_ within 250 ms, with the
     * write still pending and no file on disk. After release, flushSavedData must write value 17,
     * and the recorded worker thread must differ from the test thread.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 100
    )
    public static void autosaveReturnsWhileSerializerIsBlockedOnWorker(GameTestHelper helper) {
        // Closing the fixture runs every registered cleanup before m_177412_ reports the test as
        // passed.
        try (SavedDataAsyncFixture fixture = new SavedDataAsyncFixture(helper)) {
            SavedDataProbe data = fixture.own(new SavedDataProbe());
            File file = fixture.file("nonblocking");
            // The value and the blocker are both set before m_77757_, so the captured image holds
            // 17 and the serializer stalls once it starts.
            data.value = 17;
            data.block = fixture.blocker();
            data.m_77762_();
            // The timer covers only the m_77757_ call, so the 250 ms bound measures the
            // server-side part of the save and not the held write.
            long started = System.nanoTime();
            try {
                data.m_77757_(file);
                helper.m_246336_(System.nanoTime() - started < SNAPSHOT_LIMIT_NANOS,
                        "Autosave must return within 250 ms even if its serializer cannot finish");
                // The file must still be absent: the write is queued but cannot finish while the
                // blocker is held.
                helper.m_246336_(data.hasPendingSaveForGameTest() && !file.exists(),
                        "A queued write is neither durable proof nor permission to publish a commit");
            } finally {
                // Releasing in finally frees the held serializer before flushSavedData and fixture
                // cleanup, even when a check above throws.
                data.block.countDown();
            }
            // flushSavedData must report success and the reloaded "data" compound must hold the
            // value captured before the hold, 17.
            helper.m_246336_(data.flushSavedData(file) && read(file).m_128451_("value") == 17,
                    "The exact frozen image must survive a completed durability boundary");
            // worker records the thread the serializer ran on; comparing it with the current
            // thread proves the work left the test thread.
            helper.m_246336_(data.worker.get() != Thread.currentThread(),
                    "NBT construction and gzip must run away from the server thread");
        }
        helper.m_177412_();
    }

    /**
     * Two generations overlap. Value 1 is captured and held, then value 2 is written and m_77762_
     * is called again before release. Finishing the first write must leave the file at 1 with
     * m_77764_ still true, and only the flush may publish 2.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 100
    )
    public static void olderImageCannotClearANewerDirtyGeneration(GameTestHelper helper) {
        try (SavedDataAsyncFixture fixture = new SavedDataAsyncFixture(helper)) {
            SavedDataProbe data = fixture.own(new SavedDataProbe());
            File file = fixture.file("generation");
            data.value = 1;
            data.block = fixture.blocker();
            data.m_77762_();
            try {
                // The second change happens while the first image is still held, so it belongs to
                // a newer generation than the queued write.
                data.m_77757_(file);
                data.value = 2;
                data.m_77762_();
            } finally {
                data.block.countDown();
            }
            // Waits for the held generation-1 write to finish, so the file and flag checks see its
            // outcome.
            data.awaitPendingSaveForGameTest();
            helper.m_246336_(data.m_77764_()
                            && read(file).m_128451_("value") == 1,
                    "Finishing generation 1 must preserve dirty generation 2 and its frozen value");
            // Example: the file holds 1 after the wait, and this flush must raise it to 2 rather
            // than stop after the older task.
            helper.m_246336_(data.flushSavedData(file)
                            && read(file).m_128451_("value") == 2,
                    "Shutdown-style flush must drain the latest generation, not just the oldest task");
        }
        helper.m_177412_();
    }

    /**
     * Injects a deterministic IO failure into a background write. After a first good write of 31,
     * a later write of 32 must fail and leave the file at 31 with exactly one successful write.
     * Once the obstacle is gone, a flush without another m_77762_ call must write 32.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 100
    )
    public static void failedImageKeepsOldFileDirtyStateAndRetries(GameTestHelper helper) {
        try (SavedDataAsyncFixture fixture = new SavedDataAsyncFixture(helper)) {
            SavedDataProbe data = fixture.own(new SavedDataProbe());
            File file = fixture.file("retry");
            data.value = 31;
            data.m_77762_();
            // This first durable write sets the success count to 1, which the failure check below
            // expects to stay unchanged.
            helper.m_246336_(data.flushSavedData(file), "Initial fixture image must be durable");
            data.value = 32;

            // The obstacle is a directory named after the target file with ".tmp" appended, in the
            // same directory; the check after the save expects the write to fail while it exists.
            Path obstacle = file.toPath().resolveSibling(file.getName() + ".tmp");
            // Cleanup is registered before the obstacle exists, so it is removed even if creating
            // it or a later check throws. The child goes first because a non-empty directory
            // cannot be deleted, and deleteIfExists makes this a no-op after the explicit removal
            // below.
            fixture.onClose(() -> {
                try {
                    Files.deleteIfExists(obstacle.resolve("retain"));
                    Files.deleteIfExists(obstacle);
                } catch (IOException failure) {
                    throw new IllegalStateException("Cannot remove deterministic writer IO failure", failure);
                }
            });
            try {
                Files.createDirectory(obstacle);
                // The file inside keeps the directory non-empty, which is what makes the obstacle
                // hard to replace or delete.
                Files.writeString(obstacle.resolve("retain"), "nonempty-directory-blocks-atomic-writer");
            } catch (IOException failure) {
                throw new IllegalStateException("Cannot inject deterministic writer IO failure", failure);
            }
            // The change to 32 was made before the obstacle appeared; m_77762_ and m_77757_ now
            // queue an image that meets it.
            data.m_77762_();
            data.m_77757_(file);
            data.awaitPendingSaveForGameTest();
            // Worked case: the file still reads 31, the success count is still 1, and m_77764_ is
            // still true for the unwritten 32.
            helper.m_246336_(data.m_77764_()
                            && read(file).m_128451_("value") == 31
                            && data.successfulWritesForGameTest() == 1L,
                    "A failed background image must retain the old file and never report committed");

            // Files.delete, unlike deleteIfExists, throws when a path is missing, so a vanished
            // obstacle surfaces here as a setup failure.
            try {
                Files.delete(obstacle.resolve("retain"));
                Files.delete(obstacle);
            } catch (IOException failure) {
                throw new IllegalStateException("Cannot remove deterministic writer IO failure", failure);
            }
            // No m_77762_ call comes between the failure and this flush, so writing 32 here
            // depends on the failed generation having kept its dirty state.
            helper.m_246336_(data.flushSavedData(file)
                            && read(file).m_128451_("value") == 32,
                    "A subsequent save must retry the failed dirty generation successfully");
        }
        helper.m_177412_();
    }

    /**
     * After a durable first write, a second m_77757_ with no change in between must queue nothing
     * and leave both the capture count and the successful-write count unchanged.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 100
    )
    public static void cleanAutosaveDoesNotRebuildOrRewriteItsImage(GameTestHelper helper) {
        try (SavedDataAsyncFixture fixture = new SavedDataAsyncFixture(helper)) {
            SavedDataProbe data = fixture.own(new SavedDataProbe());
            File file = fixture.file("clean");
            data.m_77762_();
            helper.m_246336_(data.flushSavedData(file), "Fixture must begin clean and durable");
            // Baselines are taken after the flush, so any capture or write by the next m_77757_
            // would change them.
            int captures = data.captures;
            long writes = data.successfulWritesForGameTest();
            data.m_77757_(file);
            helper.m_246336_(!data.hasPendingSaveForGameTest()
                            && data.captures == captures
                            && data.successfulWritesForGameTest() == writes,
                    "A clean autosave must do zero snapshots, gzip writes, or durability callbacks");
        }
        helper.m_177412_();
    }

    /**
     * A SectSavedData holding a large staged payload must snapshot within 250 ms. The image
     * written must keep revision 1 even though the same payload object is changed to revision 2
     * and staged again before the write finishes. A flush then publishes revision 2.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = "savedDataDeferredSnapshotBatch",
            m_177042_ = 160
    )
    public static void deferredPayloadSnapshotIsFrozenAcrossReplacement(GameTestHelper helper) {
        try (SavedDataAsyncFixture fixture = new SavedDataAsyncFixture(helper)) {
            SectSavedData data = fixture.own(new SectSavedData());
            CompoundTag payload = new CompoundTag();
            // 8 * 1024 * 1024 = 8,388,608 bytes, large enough that copying or rebuilding it on the
            // server thread would show in lastSnapshotNanosForGameTest.
            payload.m_128382_("largePayload", new byte[8 * 1024 * 1024]);
            payload.m_128405_("revision", 1);
            data.stageDeferredSectWork("terrain", "async-fixture", payload, Level.f_46428_, new ChunkPos(0, 0));

            File file = fixture.file("deferred");
            data.m_77757_(file);
            helper.m_246336_(data.lastSnapshotNanosForGameTest() < SNAPSHOT_LIMIT_NANOS,
                    "Autosave must not copy or rebuild an 8 MiB immutable deferred payload on server");
            // The same CompoundTag instance is changed and staged again under the same keys, so
            // the queued image has to be independent of later changes to it.
            payload.m_128405_("revision", 2);
            data.stageDeferredSectWork("terrain", "async-fixture", payload, Level.f_46428_, new ChunkPos(0, 0));
            data.awaitPendingSaveForGameTest();
            // 10 is the NBT compound tag id, so this reads the first compound in the
            // "deferredSectWork" list and takes its "payload".
            CompoundTag first = read(file)
                    .m_128437_("deferredSectWork", 10)
                    .m_128728_(0)
                    .m_128469_("payload");
            // m_77764_ must still be true because the revision-2 staging came after the queued
            // image was taken.
            helper.m_246336_(first.m_128451_("revision") == 1 && data.m_77764_(),
                    "The frozen deferred payload must remain revision 1 after runtime replacement");
            helper.m_246336_(data.flushSavedData(file), "The replacement deferred payload must flush");
            helper.m_246336_(read(file)
                            .m_128437_("deferredSectWork", 10)
                            .m_128728_(0)
                            .m_128469_("payload")
                            .m_128451_("revision") == 2,
                    "A reload must see exactly the newer published deferred payload");
        }
        helper.m_177412_();
    }

    /**
     * A sect death receipt must stay PREPARED while a background writer is held, and sect actions
     * must stay closed until that image is durable. While pending, the receipt must not reconcile,
     * the NPC must keep its health and ownership, warehouse withdrawal and treasury credit must be
     * refused, and an open trade session must close. After release and flush, reconcile must
     * succeed, commit once and restore withdrawal.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = "savedDataSectCommitBarrierBatch",
            m_177042_ = 160
    )
    public static void appliedSectReceiptCannotCommitBeforeBackgroundProof(GameTestHelper helper) {
        try (SavedDataAsyncFixture fixture = new SavedDataAsyncFixture(helper)) {
            ServerLevel level = helper.m_177100_();
            SectSavedData data = SectSavedData.get(level);
            // Flushing first leaves no earlier pending sect write that could satisfy or confuse
            // the barrier below.
            helper.m_246336_(data.flushForGameTest(level.m_7654_()), "Begin with settled authority");
            NpcDeathReceiptSavedData journal = NpcDeathReceiptSavedData.get(level.m_7654_());
            WanderingCultivatorEntity npc = npc(helper, fixture, 4, 4);
            BlockPos officialPosition = npc.m_20183_();
            // The sect seed comes from random UUID bits, so each run creates a fresh generated
            // sect at the NPC's position. Its cleanup flushes before removing the record.
            SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level,
                    UUID.randomUUID().getMostSignificantBits(), officialPosition, false, 32);
            fixture.onClose(() -> {
                data.flushForGameTest(level.m_7654_());
                data.removeGeneratedSectRecordForGameTest(sect.id);
            });
            ServerPlayer master = new FakePlayer(level,
                    new GameProfile(UUID.randomUUID(), "AsyncSectMaster"));
            // Cleanup undoes the inventory and session assignments made further down, so the
            // shared level does not keep a link from the fake player to the NPC.
            fixture.onClose(() -> {
                master.m_150109_().m_6211_();
                master.f_36096_ = master.f_36095_;
                npc.m_7189_(null);
            });
            master.m_150109_().m_6211_();
            data.joinPlayer(master, sect.id, SectRole.MASTER);
            // The inventory is cleared after joining, so the baseline withdrawal starts from an
            // empty inventory.
            master.m_150109_().m_6211_();
            data.addWarehouseStackForGameTest(sect.id, new ItemStack(ModItems.HERB.get(), 1));
            // One herb is added and withdrawn to prove MASTER permission; without this baseline,
            // the later FORBIDDEN result would not show a quarantine.
            helper.m_246336_(data.withdrawWarehouseStack(master, sect.id, 0)
                            == SectSavedData.WarehouseActionResult.SUCCESS,
                    "The actual MASTER fixture must have withdrawal permission before quarantine");
            // Cleared again, so the later inventory checks see only what later withdrawals add.
            master.m_150109_().m_6211_();

            npc.assignSectMembership(sect.id, sect.name, SectRole.OUTER_DISCIPLE,
                    officialPosition, null, null, null, false);
            data.registerNpcMember(npc, sect.id, SectRole.OUTER_DISCIPLE,
                    officialPosition, null, null, null);
            // The session is built and attached before the receipt exists, so the authorization
            // check shows it was valid until the pending window began.
            WanderingCultivatorMenu preexistingSession = new WanderingCultivatorMenu(187, master.m_150109_(),
                    npc);
            master.f_36096_ = preexistingSession;
            npc.m_7189_(master);
            helper.m_246336_(CultivatorInteractionService.isAuthorized(master, preexistingSession, npc),
                    "The existing merchant session must be valid before the pending death window");
            // Seven herbs in NPC slot 0 form the ownership snapshot the receipt is prepared with
            // and later matched against.
            npc.m_35311_().m_6836_(0, new ItemStack(ModItems.HERB.get(), 7));
            List<ItemStack> ownership = npc.currentDeathOwnershipSnapshot();
            NpcDeathReceiptSavedData.Receipt receipt = journal.prepareSect(level.m_7654_(), npc, sect.id,
                    ownership);
            // Receipt cleanup covers the pending reconcile entry, the sect proof and the journal
            // entry, in that order.
            fixture.onClose(() -> {
                SoulReaperOrderHandler.removePendingReconcileForGameTest(receipt.receiptId());
                data.removeNpcDeathReceiptProofForGameTest(receipt.receiptId());
                journal.removeForGameTest(receipt.receiptId());
            });
            npc.attachPendingDeathReceipt(receipt);

            // Keep a background writer blocked so the following saves stay pending until it is released.
            SavedDataProbe blocker = fixture.own(new SavedDataProbe());
            File blockerFile = fixture.file("sect-barrier-blocker");
            blocker.block = fixture.blocker();
            blocker.m_77762_();
            blocker.m_77757_(blockerFile);
            try {
                // Both attempts must return false: the sect image has no completed write yet. The
                // second checks that an earlier in-memory apply does not let a retry pass.
                helper.m_246336_(!data.reconcileNpcDeathReceipt(level, npc, receipt),
                        "The first application must wait for its image's positive disk proof");
                helper.m_246336_(!data.reconcileNpcDeathReceipt(level, npc, receipt),
                        "An applied in-memory receipt must not make the second attempt fail open");
                float pendingHealth = npc.m_21223_();
                // Four rounds, each running both tick calls, 99 accelerated ticks and 20.0 damage,
                // 80 damage in all, while the check below expects health to stay at pendingHealth.
                for (int tick = 0; tick < 4; tick++) {
                    npc.m_8119_();
                    npc.m_8107_();
                    npc.advanceAcceleratedTicks(99);
                    npc.m_6469_(level.m_269111_().m_269264_(), 20.0F);
                }
                helper.m_246336_(!npc.m_213877_()
                                && npc.currentDeathOwnershipMatches(ownership)
                                && npc.m_21223_() == pendingHealth
                                && journal.find(receipt.receiptId()).state()
                                == NpcDeathReceiptSavedData.State.PREPARED,
                        "The pending image must retain the exact physical source and PREPARED WAL");
                helper.m_246336_(data.withdrawWarehouseStack(master, sect.id, 0)
                                == SectSavedData.WarehouseActionResult.FORBIDDEN
                                && master.m_150109_().m_7983_(),
                        "Provisional death loot must not leave through the real warehouse withdrawal");
                // Offers one herb through the treasury menu path; a result of 0 withdrawn and 0
                // deposited means nothing was credited while the receipt is pending.
                SectSavedData.TreasuryTransactionResult credited = data.applyTreasuryMenuTransaction(level,
                        sect.id, List.of(new ItemStack(ModItems.HERB.get(), 1)), List.of());
                helper.m_246336_(credited.withdrawn() == 0 && credited.deposited() == 0,
                        "The authority transaction must not publish provisional warehouse credit");
                helper.m_246336_(!CultivatorInteractionService.isAuthorized(master, preexistingSession, npc)
                                && !preexistingSession.m_6875_(master),
                        "A previously opened gift/trade session must close and reject mutations");

                // The copy is loaded from the live NPC's saved NBT, so the roster check runs on a
                // reloaded entity rather than the live instance.
                WanderingCultivatorEntity reloaded = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
                helper.m_246336_(reloaded != null, "Reload fixture must be constructible");
                fixture.onClose(reloaded::m_146870_);
                reloaded.m_20258_(npc.m_20240_(new CompoundTag()));
                helper.m_246336_(SectSavedData.resolveNpcRosterAdmission(level.m_7654_(), reloaded)
                                == SectSavedData.NpcRosterLifeState.LIVING,
                        "An exact PREPARED source must survive the obituary admission gate after NBT reload");
                // Deferral happens inside the try, so the blocker is released below even if it
                // throws.
                SoulReaperOrderHandler.deferSectReceiptReconcile(receipt.receiptId(), npc);
            } finally {
                // Releasing and flushing the blocker here lets the queued sect save finish before
                // the final checks.
                blocker.block.countDown();
                blocker.flushSavedData(blockerFile);
            }
            // The flush must succeed before reconcile can return true; the two are chained in this
            // order.
            helper.m_246336_(data.flushForGameTest(level.m_7654_())
                            && data.reconcileNpcDeathReceipt(level, npc, receipt),
                    "Only completed atomic write and read-back may admit SECT_COMMITTED");
            // Worked result: the NPC's ownership snapshot is now empty and the journal reports
            // SECT_COMMITTED for this receipt.
            helper.m_246336_(npc.currentDeathOwnershipSnapshot().isEmpty() && journal.find(receipt.receiptId())
                            .state() == NpcDeathReceiptSavedData.State.SECT_COMMITTED,
                    "The successful retry must retire the exact source once");
            // The same withdrawal that was FORBIDDEN must now succeed and leave the player's
            // inventory non-empty.
            helper.m_246336_(data.withdrawWarehouseStack(master, sect.id, 0)
                            == SectSavedData.WarehouseActionResult.SUCCESS
                            && !master.m_150109_().m_7983_(),
                    "A verified image must release quarantine and restore actual withdrawal");
        }
        helper.m_177412_();
    }

    /**
     * A journal compaction queued between two receipt appends must not lose the second append.
     * With a writer held, receipt one is prepared, compaction is queued and receipt two is
     * prepared. After release, the WAL must still hold data, both ids must reload, and only a
     * fresh compaction may empty the WAL.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = "savedDataWalInterleaveBatch",
            m_177042_ = 160
    )
    public static void compactionCannotTruncateAppendsAfterItsSnapshot(GameTestHelper helper) {
        try (SavedDataAsyncFixture fixture = new SavedDataAsyncFixture(helper)) {
            ServerLevel level = helper.m_177100_();
            NpcDeathReceiptSavedData journal = NpcDeathReceiptSavedData.get(level.m_7654_());
            // Compacting first clears older WAL entries, so the size checks below reflect only
            // this test's appends.
            journal.compactForGameTest(level.m_7654_());
            WanderingCultivatorEntity npc = npc(helper, fixture, 6, 6);
            npc.m_35311_().m_6836_(0, new ItemStack(ModItems.HERB.get(), 3));
            List<ItemStack> ownership = npc.currentDeathOwnershipSnapshot();
            // The held probe write keeps the journal's background work pending across both appends
            // and the compaction queued between them.
            SavedDataProbe blocker = fixture.own(new SavedDataProbe());
            File file = fixture.file("wal-blocker");
            blocker.block = fixture.blocker();
            blocker.m_77762_();
            blocker.m_77757_(file);
            // Declared outside the try so the ids stay readable after the finally. If preparing
            // throws, the checks below never run.
            UUID first = null;
            UUID second = null;
            try {
                first = journal.prepareCorpse(level.m_7654_(), npc, UUID.randomUUID(),
                        level.m_46472_().m_135782_().toString(), ownership, ownership).receiptId();
                // Cleanup is registered as soon as each receipt exists, so a failure on the second
                // one still removes the first.
                ownReceipt(fixture, journal, first);
                journal.queueCompactionForGameTest(level.m_7654_());
                second = journal.prepareCorpse(level.m_7654_(), npc, UUID.randomUUID(),
                        level.m_46472_().m_135782_().toString(), ownership, ownership).receiptId();
                ownReceipt(fixture, journal, second);
            } finally {
                blocker.block.countDown();
                blocker.flushSavedData(file);
            }
            journal.awaitPendingSaveForGameTest();
            // The completed older snapshot covers only the first receipt, so the WAL must stay
            // non-empty and the journal dirty.
            helper.m_246336_(journal.m_77764_() && journal.walSizeForGameTest() > 0L,
                    "A newer WAL append must survive completion of an older base-image snapshot");
            Set<UUID> restored = NpcDeathReceiptSavedData.persistedReceiptIdsForGameTest(level.m_7654_());
            helper.m_246336_(restored.contains(first) && restored.contains(second),
                    "Reloading base image plus WAL must retain both sides of the compaction race");
            // This compaction starts after both appends, so its snapshot covers both and a WAL
            // size of zero is allowed.
            journal.compactForGameTest(level.m_7654_());
            helper.m_246336_(journal.walSizeForGameTest() == 0L,
                    "Only the next snapshot containing both appends may truncate the sidecar");
        }
        helper.m_177412_();
    }

    /**
     * Spawns a cultivator at the relative block (x, 3, z), centered with +0.5 on x and z, and
     * asserts that it was constructed and admitted. Removal cleanup is registered before the spawn
     * attempt, and it skips an entity that is already removed.
     */
    private static WanderingCultivatorEntity npc(GameTestHelper helper, SavedDataAsyncFixture fixture,
            int x, int z) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "NPC persistence fixture must be constructible");
        fixture.onClose(() -> {
            if (!npc.m_213877_()) {
                npc.m_146870_();
            }
        });
        BlockPos position = helper.m_177449_(new BlockPos(x, 3, z));
        npc.m_7678_(position.m_123341_() + 0.5D, position.m_123342_(), position.m_123343_() + 0.5D,
                0.0F, 0.0F);
        npc.m_21530_();
        helper.m_246336_(level.m_7967_(npc), "NPC persistence fixture must be admitted");
        return npc;
    }

    /**
     * Registers cleanup for one receipt id: its pending reconcile entry first, then its journal
     * entry.
     */
    private static void ownReceipt(SavedDataAsyncFixture fixture, NpcDeathReceiptSavedData journal,
            UUID receiptId) {
        fixture.onClose(() -> {
            SoulReaperOrderHandler.removePendingReconcileForGameTest(receiptId);
            journal.removeForGameTest(receiptId);
        });
    }

    /**
     * These tests run in COMMAND_BATCH and hand the work to shared checks; the three
     * latestGenerations calls differ only in the command text run.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = COMMAND_BATCH, m_177042_ = 200)
    public static void saveAllFlushWaitsForLatestCapturedGenerations(GameTestHelper helper) {
        SavedDataCommandChecks.latestGenerations(helper, "/save-all flush");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = COMMAND_BATCH, m_177042_ = 200)
    public static void saveAllWithoutFlushAlsoWaitsForLatestGeneration(GameTestHelper helper) {
        SavedDataCommandChecks.latestGenerations(helper, "/save-all");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = COMMAND_BATCH, m_177042_ = 200)
    public static void redirectedSaveAllWaitsAndFlagExpiresAtTickEnd(GameTestHelper helper) {
        SavedDataCommandChecks.latestGenerations(helper, "/execute run save-all flush");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = COMMAND_BATCH, m_177042_ = 200)
    public static void saveAllFailureNeverReportsSuccessAndRetries(GameTestHelper helper) {
        SavedDataCommandChecks.failureAndRetry(helper);
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = COMMAND_BATCH, m_177042_ = 200)
    public static void saveAllAfterWithdrawalPersistsOneCombinedDiamond(GameTestHelper helper) {
        SavedDataCommandChecks.withdrawnDiamond(helper);
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = COMMAND_BATCH, m_177042_ = 200)
    public static void serverStoppingHandlerEnforcesSynchronousFinalSave(GameTestHelper helper) {
        // The same lifecycle check runs with true here and false in the next test.
        SavedDataCommandChecks.lifecycle(helper, true);
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = COMMAND_BATCH, m_177042_ = 200)
    public static void levelUnloadHandlerFlushesLatestGenerationBeforeClose(GameTestHelper helper) {
        SavedDataCommandChecks.lifecycle(helper, false);
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = COMMAND_BATCH, m_177042_ = 200)
    public static void nanPayloadRoundTripRetainsTypedDurabilityProof(GameTestHelper helper) {
        SavedDataCommandChecks.nanPayload(helper);
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = COMMAND_BATCH, m_177042_ = 200)
    public static void offThreadSnapshotIsRejectedBeforeCapture(GameTestHelper helper) {
        SavedDataCommandChecks.offThreadRejected(helper);
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = COMMAND_BATCH, m_177042_ = 200)
    public static void abortInPendingSectWindowCleansEveryOwnedResource(GameTestHelper helper) {
        SavedDataCleanupChecks.interruptedPendingFixture(helper);
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = COMMAND_BATCH, m_177042_ = 200)
    public static void canceledSaveAllDoesNotEnterExplicitSaveMode(GameTestHelper helper) {
        SavedDataCommandChecks.canceledCommand(helper);
    }

    /**
     * Each hook runs the same batch cleanup once its named batch finishes, so leftover state does
     * not reach the next batch.
     */
    @AfterBatch(m_177036_ = COMMAND_BATCH)
    public static void cleanupExplicitSave(ServerLevel level) {
        SavedDataAsyncFixture.cleanupBatch(level);
    }

    @AfterBatch(m_177036_ = BATCH)
    public static void cleanupAutosaves(ServerLevel level) {
        SavedDataAsyncFixture.cleanupBatch(level);
    }

    @AfterBatch(m_177036_ = "savedDataFormationSnapshotBatch")
    public static void cleanupFormation(ServerLevel level) {
        SavedDataAsyncFixture.cleanupBatch(level);
    }

    @AfterBatch(m_177036_ = "savedDataDeferredSnapshotBatch")
    public static void cleanupDeferred(ServerLevel level) {
        SavedDataAsyncFixture.cleanupBatch(level);
    }

    @AfterBatch(m_177036_ = "savedDataSectCommitBarrierBatch")
    public static void cleanupSectBarrier(ServerLevel level) {
        SavedDataAsyncFixture.cleanupBatch(level);
    }

    @AfterBatch(m_177036_ = "savedDataWalInterleaveBatch")
    public static void cleanupWal(ServerLevel level) {
        SavedDataAsyncFixture.cleanupBatch(level);
    }

    /**
     * Reloads the file through NbtIo and returns its "data" compound. The IOException becomes an
     * unchecked exception, so the helper can sit inside check expressions, and a reload failure
     * fails the test instead of passing silently.
     */
    private static CompoundTag read(File file) {
        try {
            return NbtIo.m_128937_(file).m_128469_("data");
        } catch (IOException failure) {
            throw new IllegalStateException("Persistence fixture did not reload", failure);
        }
    }
}
