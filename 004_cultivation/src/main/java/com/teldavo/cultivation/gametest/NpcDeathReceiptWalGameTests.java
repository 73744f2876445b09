/*
 * Game tests for the NPC death-receipt journal. Each test spawns a throwaway wandering cultivator
 * through admittedNpc, puts herbs in its first inventory slot, takes its death-ownership snapshot
 * and records a corpse receipt with prepareCorpse, then checks what the sidecar file and a fresh
 * load of persisted data show. The first test compares size-and-mtime fingerprints of the data
 * directory's .dat files taken before and after the receipt. The second compacts the sidecar, and
 * the third appends stray bytes to its tail. Every test removes its receipt and the NPC in a
 * finally block, because the journal and its sidecar are shared per save.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The sidecar journal's observable contract.
 *
 * <p>A receipt transition must append to the sidecar and leave every
 * {@code world/data/*.dat} image untouched. So the critical test is not "the
 * record is there" but "nothing else became dirty":
 * {@link #receiptTransitionAppendsToTheSidecarAndRewritesNoDatFile} fingerprints every
 * {@code .dat} image on disk and demands the fingerprint be identical after the
 * transition.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcDeathReceiptWalGameTests {

    private static final String TEMPLATE = "sect_cleanup_empty";
    // One batch per test: all three work on the same per-save sidecar file.
    private static final String BATCH_APPEND = "npcDeathReceiptWalAppendBatch";
    private static final String BATCH_COMPACT = "npcDeathReceiptWalCompactBatch";
    private static final String BATCH_TORN = "npcDeathReceiptWalTornBatch";

    private NpcDeathReceiptWalGameTests() {}

    @GameTest(m_177043_ = BATCH_APPEND, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
        m_177047_ = 2L, m_177042_ = 100)
    public static void receiptTransitionAppendsToTheSidecarAndRewritesNoDatFile(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        // The journal comes from the server, not from the test structure, so whatever one test
        // leaves in it is seen by the others.
        final NpcDeathReceiptSavedData journal = NpcDeathReceiptSavedData.get(level.m_7654_());
        // Start from a compacted sidecar so the counter deltas are exact.
        journal.compactForGameTest(level.m_7654_());

        // Fingerprint every data image before the transition.
        final Map<Path, String> before = dataFileFingerprints(helper, level);
        // Both counters are read only after compaction, so the checks below can demand exactly one
        // more append and a strictly larger sidecar.
        final long sidecarBefore = journal.walSizeForGameTest();
        final long appendsBefore = journal.walAppendsForGameTest();

        final WanderingCultivatorEntity npc = admittedNpc(helper, level, new BlockPos(4, 3, 4));
        // This stays null if anything before prepareCorpse throws, so the finally block only
        // removes a receipt that was really created.
        UUID receiptId = null;
        try {
            // The inventory is filled before the ownership snapshot is taken, so the snapshot
            // holds the three herbs.
            npc.m_35311_().m_6836_(0, new ItemStack(ModItems.HERB.get(), 3));
            npc.m_35311_().m_6596_();
            final List<ItemStack> ownership = npc.currentDeathOwnershipSnapshot();
            // The same snapshot list is passed for both list arguments. Only the receipt id is
            // kept, for the persistence check and for cleanup.
            receiptId = journal.prepareCorpse(level.m_7654_(), npc, UUID.randomUUID(),
                level.m_46472_().m_135782_().toString(), ownership, ownership).receiptId();

            // The maps differ if any .dat file changed size or mtime, appeared, or vanished, and
            // difference names the files involved.
            final Map<Path, String> after = dataFileFingerprints(helper, level);
            helper.m_246336_(before.equals(after),
                "A receipt transition must not rewrite any .dat image; changed: "
                    + difference(before, after));
            // Exactly one more append is required, so a transition that wrote two records also
            // fails.
            helper.m_246336_(journal.walAppendsForGameTest() == appendsBefore + 1L,
                "A receipt transition must append exactly one sidecar record");
            helper.m_246336_(journal.walSizeForGameTest() > sidecarBefore,
                "The sidecar must have grown by the appended record");

            // The append must be visible to a fresh load of the persisted data.
            helper.m_246336_(NpcDeathReceiptSavedData.persistedReceiptIdsForGameTest(level.m_7654_())
                    .contains(receiptId),
                "A fresh load must see the receipt even though no .dat was rewritten");
            helper.m_177412_();
        } finally {
            // Cleanup runs whether the checks pass or throw, so a failed run does not leave a
            // receipt that a later batch would see.
            if (receiptId != null) {
                journal.removeForGameTest(receiptId);
            }
            // The NPC is discarded here unless it is already gone, so it never outlives the test.
            if (!npc.m_213877_()) {
                npc.m_146870_();
            }
        }
    }

    @GameTest(m_177043_ = BATCH_COMPACT, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
        m_177047_ = 2L, m_177042_ = 100)
    public static void compactionFoldsTheSidecarIntoTheBaseImageAndEmptiesIt(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final NpcDeathReceiptSavedData journal = NpcDeathReceiptSavedData.get(level.m_7654_());
        final WanderingCultivatorEntity npc = admittedNpc(helper, level, new BlockPos(4, 3, 6));
        UUID receiptId = null;
        try {
            npc.m_35311_().m_6836_(0, new ItemStack(ModItems.HERB.get(), 5));
            npc.m_35311_().m_6596_();
            final List<ItemStack> ownership = npc.currentDeathOwnershipSnapshot();
            receiptId = journal.prepareCorpse(level.m_7654_(), npc, UUID.randomUUID(),
                level.m_46472_().m_135782_().toString(), ownership, ownership).receiptId();
            // Without an uncompacted record, the empty-after-compaction check below would prove
            // nothing.
            helper.m_246336_(journal.walSizeForGameTest() > 0L,
                "The fixture must leave an uncompacted record in the sidecar");

            // The ids are taken before compaction so the later superset check can prove that
            // compaction drops no receipt a fresh load could already see.
            final Set<UUID> beforeCompaction =
                NpcDeathReceiptSavedData.persistedReceiptIdsForGameTest(level.m_7654_());
            journal.compactForGameTest(level.m_7654_());

            helper.m_246336_(journal.walSizeForGameTest() == 0L,
                "Compaction must empty the sidecar once the base image has landed");
            // The temporary compaction image must be gone.
            final Path sidecar = NpcDeathReceiptSavedData.sidecarPathForGameTest(level.m_7654_());
            // The temporary image is found by replacing ".wal" with ".dat.tmp" in the sidecar's
            // file name, so "x.wal" gives the sibling "x.dat.tmp". A null sidecar path fails this
            // check on its own.
            helper.m_246336_(sidecar != null && !Files.exists(
                    sidecar.resolveSibling(sidecar.getFileName().toString()
                        .replace(".wal", ".dat.tmp"))),
                "Compaction must not leave its temporary image behind");
            final Set<UUID> afterCompaction =
                NpcDeathReceiptSavedData.persistedReceiptIdsForGameTest(level.m_7654_());
            // The check asks for a superset, not equality, and also names the fixture's own
            // receipt.
            helper.m_246336_(afterCompaction.containsAll(beforeCompaction)
                    && afterCompaction.contains(receiptId),
                "Compaction must lose nothing that a fresh load could already see");
            helper.m_177412_();
        } finally {
            if (receiptId != null) {
                journal.removeForGameTest(receiptId);
            }
            if (!npc.m_213877_()) {
                npc.m_146870_();
            }
        }
    }

    @GameTest(m_177043_ = BATCH_TORN, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
        m_177047_ = 2L, m_177042_ = 100)
    public static void aTornTailRecordCostsOnlyItself(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final NpcDeathReceiptSavedData journal = NpcDeathReceiptSavedData.get(level.m_7654_());
        final WanderingCultivatorEntity npc = admittedNpc(helper, level, new BlockPos(4, 3, 10));
        UUID receiptId = null;
        try {
            npc.m_35311_().m_6836_(0, new ItemStack(ModItems.HERB.get(), 2));
            npc.m_35311_().m_6596_();
            final List<ItemStack> ownership = npc.currentDeathOwnershipSnapshot();
            receiptId = journal.prepareCorpse(level.m_7654_(), npc, UUID.randomUUID(),
                level.m_46472_().m_135782_().toString(), ownership, ownership).receiptId();

            // Simulate a torn tail: append a partial record after the intact ones.
            final Path sidecar = NpcDeathReceiptSavedData.sidecarPathForGameTest(level.m_7654_());
            // The sidecar must already exist here, because the write below opens with WRITE and
            // APPEND but not CREATE and would throw on a missing file.
            helper.m_246336_(sidecar != null && Files.isRegularFile(sidecar),
                "The sidecar must exist once a transition has been recorded");
            // Ten bytes go after the intact records to form an incomplete record. This runs after
            // prepareCorpse, so the receipt is already fully on disk.
            Files.write(sidecar, new byte[] {0, 0, 4, 0, 1, 2, 3, 4, 9, 9},
                StandardOpenOption.WRITE, StandardOpenOption.APPEND);

            // The receipt written before the tear must still be recoverable.
            helper.m_246336_(NpcDeathReceiptSavedData.persistedReceiptIdsForGameTest(level.m_7654_())
                    .contains(receiptId),
                "A torn tail must not hide the intact records written before it");
            helper.m_177412_();
        } catch (final IOException failure) {
            helper.m_177284_("The torn-tail fixture could not write to the sidecar: " + failure);
        } finally {
            if (receiptId != null) {
                journal.removeForGameTest(receiptId);
            }
            if (!npc.m_213877_()) {
                npc.m_146870_();
            }
        }
    }

    /** Size+mtime of every {@code world/data/*.dat}, keyed by file name. */
    private static Map<Path, String> dataFileFingerprints(final GameTestHelper helper, final ServerLevel level) {
        // The data directory is resolved under the world root returned for this LevelResource.
        final Path dataDir = level.m_7654_().m_129843_(LevelResource.f_78182_).resolve("data");
        final Map<Path, String> fingerprints = new LinkedHashMap<>();
        // A missing directory gives an empty map, so two calls made while it is missing compare
        // equal.
        if (!Files.isDirectory(dataDir)) {
            return fingerprints;
        }
        try (Stream<Path> files = Files.list(dataDir)) {
            // Only names ending in ".dat" count, so the sidecar and any temporary image are left
            // out of the comparison.
            final List<Path> sorted = new ArrayList<>(files
                .filter(path -> path.getFileName().toString().endsWith(".dat"))
                .toList());
            // Sorting fixes the insertion order of the LinkedHashMap, so repeated runs list
            // changed files in the same order.
            sorted.sort(Path::compareTo);
            for (final Path file : sorted) {
                // Keys are bare file names and values are "size@millis", so a 512-byte file with
                // mtime 1234 gives "512@1234".
                fingerprints.put(file.getFileName(),
                    Files.size(file) + "@" + Files.getLastModifiedTime(file).toMillis());
            }
        } catch (final IOException failure) {
            // On an I/O failure the test is failed, but the entries gathered so far are still
            // returned.
            helper.m_177284_("Could not fingerprint " + dataDir + ": " + failure);
        }
        return fingerprints;
    }

    /**
     * Builds the readable part of the failure message from two fingerprint maps produced by
     * dataFileFingerprints.
     */
    private static String difference(final Map<Path, String> before, final Map<Path, String> after) {
        final StringBuilder changed = new StringBuilder();
        for (final Map.Entry<Path, String> entry : after.entrySet()) {
            // For a file that exists only after the transition, was is null, and the entry reads
            // "(null -> size@millis)".
            final String was = before.get(entry.getKey());
            if (!entry.getValue().equals(was)) {
                changed.append(entry.getKey()).append(" (").append(was).append(" -> ")
                    .append(entry.getValue()).append(") ");
            }
        }
        // A second pass is needed because files missing from the after map never appear in the
        // first loop.
        for (final Path key : before.keySet()) {
            if (!after.containsKey(key)) {
                changed.append(key).append(" (deleted) ");
            }
        }
        return changed.length() == 0 ? "<none>" : changed.toString();
    }

    /**
     * Creates the cultivator from its registered entity type, places it at a position given
     * relative to the test structure, and adds it to the level.
     */
    private static WanderingCultivatorEntity admittedNpc(final GameTestHelper helper, final ServerLevel level,
                                                         final BlockPos relativePos) {
        final WanderingCultivatorEntity npc =
            (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get()).m_20615_(level);
        helper.m_246336_(npc != null, "The wandering-cultivator fixture must be constructible");
        // The position is converted from structure-relative to absolute coordinates before the
        // entity is placed.
        final BlockPos absolute = helper.m_177449_(relativePos);
        // The inventory is cleared first, so each test's herb count is the only content the
        // ownership snapshot can hold.
        npc.m_35311_().m_6211_();
        // Adding 0.5 to x and z puts the entity at the centre of the block.
        npc.m_7678_(absolute.m_123341_() + 0.5, absolute.m_123342_(), absolute.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        // The test fails if the level does not accept the entity, so callers always get an NPC
        // that was added to the level.
        helper.m_246336_(level.m_7967_(npc), "The wandering-cultivator fixture must enter the test level");
        return npc;
    }

    private static CompoundTag unusedNbtAnchor() {
        return new CompoundTag();
    }
}
