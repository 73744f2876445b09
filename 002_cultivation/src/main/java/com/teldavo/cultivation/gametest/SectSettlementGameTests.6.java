package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.worldgen.NaiheBridgeBuilder;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.SectSiteSelector;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With the prefix disabled, the template names below are used as written rather than prefixed with
 * the class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    /**
     * Captures the pre-test block states, the scoped sect ids and the name reservation baseline,
     * and tracks the bodies and name keys a test touches so cleanup can restore them exactly.
     */
    private static final class PendingEntityStorageFixture {
        private final ServerLevel level;
        private final SectSavedData data;
        private final CultivatorNameSavedData names;
        private final BlockPos piecePos;
        private final BlockPos npcPos;
        private final BlockPos npcSupportPos;
        private final BlockState pieceStateBefore;
        private final BlockState npcSupportStateBefore;
        private final String sectId;
        private final String deferredPrefix;
        private final UUID npcId;
        private final Set<String> nameBaseline;
        private final Set<String> touchedNameKeys = new LinkedHashSet<>();
        private final Set<String> expectedNameKeys = new LinkedHashSet<>();
        /**
         * LinkedHashSet drops repeated bodies and keys but keeps the order they were first tracked
         * in.
         */
        private final Set<WanderingCultivatorEntity> trackedBodies = new LinkedHashSet<>();
        private boolean blocksMutated;

        private PendingEntityStorageFixture(ServerLevel level, SectSavedData data, CultivatorNameSavedData names,
                                            BlockPos center, BlockPos piecePos, BlockPos npcPos) {
            this.level = level;
            this.data = data;
            this.names = names;
            this.piecePos = piecePos.m_7949_();
            this.npcPos = npcPos.m_7949_();
            this.npcSupportPos = npcPos.m_7495_().m_7949_();
            // Block states are read here, so the fixture must be built before the test changes any
            // block, or cleanup would restore the changed state.
            this.pieceStateBefore = level.m_8055_(piecePos);
            this.npcSupportStateBefore = level.m_8055_(this.npcSupportPos);
            this.sectId = sectIdFor(level, center);
            this.deferredPrefix = probeSectPrefix(level, center);
            this.npcId = SectSettlementFeature.sectNDurableNpcIdForGameTest(
                    level, center, "entity_storage_pending");
            // The name baseline is captured at construction, so reservations made earlier count as
            // pre-existing.
            this.nameBaseline = names.reservedNamesSnapshotForGameTest();
        }

        /**
         * Null bodies are ignored, so callers can pass a lookup result without checking it.
         */
        private void trackBody(WanderingCultivatorEntity body) {
            if (body != null) {
                trackedBodies.add(body);
            }
        }

        /**
         * Reserved bodies add their keys to both sets, so expectedNameReservations() requires
         * those names to stay reserved on top of the baseline.
         */
        private void trackReservedBody(WanderingCultivatorEntity body) {
            trackBody(body);
            if (body == null) {
                return;
            }
            Set<String> keys = CultivatorNameSavedData.reservationKeysForGameTest(body);
            touchedNameKeys.addAll(keys);
            expectedNameKeys.addAll(keys);
        }

        /**
         * Touched bodies add only to touchedNameKeys, so their names are not expected unless they
         * were already in the baseline.
         */
        private void trackTouchedBody(WanderingCultivatorEntity body) {
            trackBody(body);
            if (body != null) {
                touchedNameKeys.addAll(CultivatorNameSavedData.reservationKeysForGameTest(body));
            }
        }

        /**
         * The baseline is copied into a new set, so adding the expected keys never changes the
         * captured baseline.
         */
        private Set<String> expectedNameReservations() {
            Set<String> expected = new LinkedHashSet<>(nameBaseline);
            expected.addAll(expectedNameKeys);
            return expected;
        }
    }

    /**
     * ServerLevel has no public accessor for its persistent entity manager, so reflection returns
     * the first declared field of that type.
     */
    @SuppressWarnings("unchecked")
    private static PersistentEntitySectionManager<Entity> persistentEntityManager(ServerLevel level) {
        // The first declared field whose type is a PersistentEntitySectionManager is used. If no
        // such field exists the lookup throws instead of returning null.
        for (Field field : ServerLevel.class.getDeclaredFields()) {
            if (!PersistentEntitySectionManager.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                field.setAccessible(true);
                return (PersistentEntitySectionManager<Entity>) field.get(level);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException("Could not access ServerLevel entity manager", exception);
            }
        }
        throw new IllegalStateException("ServerLevel entity manager field is unavailable");
    }

    private static CompoundTag requireSectMemberRow(SectSavedData data, String sectId, UUID memberId) {
        CompoundTag image = new CompoundTag();
        data.m_7176_(image);
        // Type 10 is the NBT compound tag id, so only compound entries in the list are read. A
        // missing sect or member throws, which stops the test.
        ListTag sects = image.m_128437_("sects", 10);
        for (int sectIndex = 0; sectIndex < sects.size(); sectIndex++) {
            CompoundTag sect = sects.m_128728_(sectIndex);
            if (!sectId.equals(sect.m_128461_("id"))) {
                continue;
            }
            ListTag members = sect.m_128437_("members", 10);
            for (int memberIndex = 0; memberIndex < members.size(); memberIndex++) {
                CompoundTag member = members.m_128728_(memberIndex);
                // Member rows without a "uuid" entry are skipped. The first row with a matching
                // uuid wins.
                if (member.m_128403_("uuid") && memberId.equals(member.m_128342_("uuid"))) {
                    return member.m_6426_();
                }
            }
        }
        throw new IllegalStateException("Missing sect member snapshot " + sectId + "/" + memberId);
    }

    private static int serializedNbtBytes(CompoundTag tag) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                NbtIo.m_128941_(tag, output);
            }
            // The size is read after the try block, once the stream has been closed and flushed.
            // An IOException is rethrown unchecked.
            return bytes.size();
        } catch (IOException exception) {
            throw new IllegalStateException("Could not measure SECT-N NBT image", exception);
        }
    }

    private static CompoundTag requireChunkIntentRow(GameTestHelper helper, CompoundTag image, String key) {
        // A null image is scanned as an empty list, so a missing save reports the absent key
        // instead of failing on null.
        ListTag rows = image == null ? new ListTag() : image.m_128437_("teldavoSectDeferredWork", 10);
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag row = rows.m_128728_(index);
            if (key.equals(row.m_128461_("key"))) {
                return row.m_6426_();
            }
        }
        helper.m_246336_(false, "Natural unload save is missing chunk intent " + key);
        return new CompoundTag();
    }

    private static CompoundTag requireDeferredGlobalRow(GameTestHelper helper, CompoundTag image, String key) {
        // This reads "deferredSectWork" from the saved data image, while the chunk variant reads
        // "teldavoSectDeferredWork" from the chunk save.
        ListTag rows = image == null ? new ListTag() : image.m_128437_("deferredSectWork", 10);
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag row = rows.m_128728_(index);
            if (key.equals(row.m_128461_("key"))) {
                return row.m_6426_();
            }
        }
        helper.m_246336_(false, "Missing global deferred recovery row " + key);
        return new CompoundTag();
    }

    /**
     * A saved row passes only with a non-empty compound payload, at least one attempt,
     * lastAttemptTick at Long.MAX_VALUE, and the "unload_saved_step" string in completedSteps.
     * nextEligibleTick must be Long.MAX_VALUE for INCOMPLETE and Long.MIN_VALUE for any other
     * state.
     */
    private static void assertSavedJournalState(GameTestHelper helper, CompoundTag row,
            String expectedState, String message) {
        helper.m_246336_(expectedState.equals(row.m_128461_("state"))
                && row.m_128425_("payload", 10)
                && !row.m_128469_("payload").m_128456_()
                && row.m_128451_("attempts") > 0
                && row.m_128454_("lastAttemptTick") == Long.MAX_VALUE
                && row.m_128454_("nextEligibleTick") == ("INCOMPLETE".equals(expectedState)
                ? Long.MAX_VALUE : Long.MIN_VALUE)
                && row.m_128437_("completedSteps", 8)
                .contains(StringTag.m_129297_("unload_saved_step")),
                message);
    }

    private static void assertRestoredJournalMatches(GameTestHelper helper,
            SectSavedData.DeferredSectWorkSnapshot restored, CompoundTag savedRow, String expectedState) {
        // completedSteps are compared as sets, so their saved order and any duplicates do not
        // affect the match. A null snapshot fails the assertion.
        Set<String> savedSteps = new java.util.HashSet<>();
        ListTag rows = savedRow.m_128437_("completedSteps", 8);
        for (int index = 0; index < rows.size(); index++) {
            savedSteps.add(rows.m_128778_(index));
        }
        helper.m_246336_(restored != null
                && expectedState.equals(restored.state().name())
                && restored.payload().equals(savedRow.m_128469_("payload"))
                && restored.attempts() == savedRow.m_128451_("attempts")
                && restored.lastAttemptTick() == savedRow.m_128454_("lastAttemptTick")
                && restored.nextEligibleTick() == savedRow.m_128454_("nextEligibleTick")
                && restored.completedSteps().equals(savedSteps),
                "Reloaded " + expectedState + " journal must retain payload, retry budget, and completed steps");
    }

    private static void cleanupSectNDurableProbe(ServerLevel level, SectSavedData data,
                                                 SectSettlementFeature.SectNDurableWorkProbe probe,
                                                 ChunkPos workChunk) {
        if (probe != null) {
            if (level.m_8791_(probe.npcId()) instanceof WanderingCultivatorEntity npc) {
                npc.m_146870_();
            }
            // The prefix includes the trailing "|", matching probeSectPrefix, so it only matches
            // work keys of this sect id.
            data.clearDeferredSectWorkForGameTest(probe.sectId() + "|");
            data.removeGeneratedSectRecordForGameTest(probe.sectId());
        }
        // The spawner runtime is reset even when probe is null, so a probe that never started
        // still leaves no runtime state behind.
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false);
    }

    private static String sectIdFor(ServerLevel level, BlockPos center) {
        // The id uses only x and z, so centers that differ only in y share an id. A center at x
        // 100, z -32 ends in ":100,-32".
        return level.m_46472_().m_135782_() + ":" + center.m_123341_() + "," + center.m_123343_();
    }

    private static String probeSectPrefix(ServerLevel level, BlockPos center) {
        return sectIdFor(level, center) + "|";
    }

    private static BlockPos chunkInterior(GameTestHelper helper, BlockPos relative) {
        BlockPos raw = helper.m_177449_(relative);
        ChunkPos chunk = new ChunkPos(raw);
        // Only the chunk and raw y decide the result, so every relative position inside one chunk
        // maps to the same column, offset 4 from the chunk's coordinates.
        return new BlockPos(chunk.m_45604_() + 4, raw.m_123342_(), chunk.m_45605_() + 4);
    }

    private static void discardExistingSectNDurableNpc(ServerLevel level, BlockPos center, String suffix) {
        UUID id = SectSettlementFeature.sectNDurableNpcIdForGameTest(level, center, suffix);
        if (level.m_8791_(id) instanceof WanderingCultivatorEntity npc) {
            npc.m_146870_();
            return;
        }
        // This fallback scans an 8-block inflated box around center for the same UUID and discards
        // every match.
        level.m_6443_(WanderingCultivatorEntity.class, new AABB(center).m_82400_(8.0D),
                        npc -> id.equals(npc.m_20148_()))
                .forEach(Entity::m_146870_);
    }

    private static boolean hasExistingSectNDurableNpc(ServerLevel level, BlockPos center, String suffix) {
        UUID id = SectSettlementFeature.sectNDurableNpcIdForGameTest(level, center, suffix);
        if (level.m_8791_(id) instanceof WanderingCultivatorEntity) {
            return true;
        }
        // This must use the same id and search box as discardExistingSectNDurableNpc, so presence
        // and removal agree.
        return !level.m_6443_(WanderingCultivatorEntity.class, new AABB(center).m_82400_(8.0D),
                npc -> id.equals(npc.m_20148_())).isEmpty();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100)
    public static void worldgenPrefilterIsEquivalentAndDeterministic(GameTestHelper helper) {
        // A fixed seed keeps the geometry and audit reproducible across runs.
        final long seed = 90074346990541L;
        int placingCellsChecked = 0;
        int cornerCutCells = 0;
        // Covers 13 by 13 cells, each 32 chunks apart, around the origin.
        for (int cellX = -6; cellX <= 6; cellX++) {
            for (int cellZ = -6; cellZ <= 6; cellZ++) {
                long[] first = SectSettlementFeature.cellGeometryDigestForTest(seed, cellX * 32, cellZ * 32);
                long[] second = SectSettlementFeature.cellGeometryDigestForTest(seed, cellX * 32, cellZ * 32);
                helper.m_246336_(Arrays.equals(first, second),
                        "Cell geometry must be deterministic for the same seed/cell");
                long[] audit = SectSettlementFeature.auditCellPrefilterForTest(seed, cellX * 32, cellZ * 32, 15);
                // Audit layout used here: 1 scanned, 2 skipped, 3 placing, 4 target skipped, 5 and
                // 6 corners skipped, 7 largest Chebyshev distance of a placing chunk.
                long scanned = audit[1];
                long skipped = audit[2];
                long placing = audit[3];
                boolean targetSkipped = audit[4] != 0L;
                boolean cornerNeSkipped = audit[5] != 0L;
                boolean cornerSwSkipped = audit[6] != 0L;
                long maxPlacingCheby = audit[7];
                // The prefilter must partition the scan: every chunk is either placing or skipped.
                helper.m_246336_(skipped + placing == scanned,
                        "Every scanned chunk must be exactly either placing or prefiltered");
                if (placing > 0) {
                    placingCellsChecked++;
                    // The target chunk of a placing cell must never be prefiltered.
                    helper.m_246336_(!targetSkipped,
                            "A sect-placing cell must never prefilter away its own target chunk");
                    // Every placing chunk lies within Chebyshev distance 12 of the target chunk.
                    helper.m_246336_(maxPlacingCheby <= 12,
                            "Placing chunks must stay within the sect influence radius, got Chebyshev "
                                    + maxPlacingCheby);
                    // The far +-13 corners can never be influence, so the prefilter must skip them.
                    if (cornerNeSkipped && cornerSwSkipped) {
                        // A cell counts only when both far corners are skipped. The check after
                        // the loop requires this for every placing cell.
                        cornerCutCells++;
                    }
                }
            }
        }
        helper.m_246336_(placingCellsChecked > 0,
                "The scan must include at least one sect-placing cell to exercise the prefilter");
        // Fails unless every placing cell had both corners skipped.
        helper.m_246336_(cornerCutCells == placingCellsChecked,
                "Every placing cell must have its far +-13-chunk square corners skipped by the prefilter ("
                        + cornerCutCells + " of " + placingCellsChecked + ")");
        // Target candidates: candidate 0 is the legacy anchor, every candidate is distinct and
        // keeps the full +-13-chunk sect influence window inside its own region cell.
        for (int cellX = -6; cellX <= 6; cellX++) {
            for (int cellZ = -6; cellZ <= 6; cellZ++) {
                long[] legacy = SectSettlementFeature.auditLegacyAnchor(seed, cellX * 32, cellZ * 32, 1.0F);
                int[] candidates = SectSiteSelector.candidateChunks(
                        legacy[3], cellX * 32 + 13, cellZ * 32 + 13, 6,
                        (int) legacy[1], (int) legacy[2], 36);
                helper.m_246336_(candidates[0] == (int) legacy[1] && candidates[1] == (int) legacy[2],
                        "Candidate 0 must always be the legacy anchor");
                java.util.Set<Long> distinct = new java.util.HashSet<>();
                for (int i = 0; i < candidates.length / 2; i++) {
                    int chunkX = candidates[i * 2];
                    int chunkZ = candidates[i * 2 + 1];
                    // Chunk x goes in the high 32 bits and z is masked to its low 32 bits first,
                    // so a negative z cannot sign-extend over x and merge two different anchors
                    // into one key.
                    helper.m_246336_(distinct.add(((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL)),
                            "Candidate anchors must be distinct so no probe budget is wasted");
                    // The check only admits chunk offsets 13 to 18 inside a cell, because 13 - 13
                    // = 0 and 18 + 13 = 31. For cell 0 those are chunks 13..18, six per axis.
                    helper.m_246336_(chunkX - 13 >= cellX * 32 && chunkX + 13 <= cellX * 32 + 31
                                    && chunkZ - 13 >= cellZ * 32 && chunkZ + 13 <= cellZ * 32 + 31,
                            "Every candidate's +-13-chunk influence window must stay inside its own cell");
                }
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100)
    public static void sectNpcDropsMergeIntoFullStacksWithoutLoss(GameTestHelper helper) {
        java.util.List<net.minecraft.world.item.ItemStack> input = new java.util.ArrayList<>();
        // 100 stackable raw iron as 100 singles.
        for (int i = 0; i < 100; i++) {
            input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_151050_, 1));
        }
        // 80 diamonds split across two partial stacks, plus two NON-stackable swords
        // (max stack 1) which must come back as their own single-item stacks.
        input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42415_, 40));
        input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42415_, 40));
        input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42388_));
        input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42388_));
        // inputSize is 104: 100 iron singles, two diamond stacks and two swords.
        int inputSize = input.size();

        java.util.List<net.minecraft.world.item.ItemStack> merged =
                com.teldavo.cultivation.event.SectDropMergeHandler.mergeStacks(input);

        // Oracle 1: consolidation happened - strictly fewer stacks.
        helper.m_246336_(merged.size() < inputSize,
                "Merging must reduce the number of stacks (" + merged.size() + " < " + inputSize + ")");
        // Oracle 2: lossless + bounded per item - summing counts per item reproduces the inputs
        // exactly and no stack can exceed its item's max stack size.
        int iron = 0;
        int diamond = 0;
        int swords = 0;
        for (net.minecraft.world.item.ItemStack stack : merged) {
            helper.m_246336_(stack.m_41613_() <= stack.m_41741_(),
                    "No merged stack may exceed its max stack size");
            if (stack.m_150930_(net.minecraft.world.item.Items.f_151050_)) {
                iron += stack.m_41613_();
            } else if (stack.m_150930_(net.minecraft.world.item.Items.f_42415_)) {
                diamond += stack.m_41613_();
            } else if (stack.m_150930_(net.minecraft.world.item.Items.f_42388_)) {
                swords += stack.m_41613_();
                helper.m_246336_(stack.m_41613_() == 1,
                        "Non-stackable swords must never be merged into a bigger stack");
            } else {
                helper.m_246336_(false, "Merging must not introduce foreign item types");
            }
        }
        helper.m_246336_(iron == 100, "All 100 raw iron must be preserved, got " + iron);
        helper.m_246336_(diamond == 80, "All 80 diamonds must be preserved, got " + diamond);
        helper.m_246336_(swords == 2, "Both non-stackable swords must be preserved, got " + swords);
        // Oracle 3: the optimum itself - iron -> ceil(100/64)=2, diamond -> 2, swords -> 2.
        helper.m_246336_(merged.size() == 6,
                "Consolidated drops must be 6 stacks (2 iron + 2 diamond + 2 sword), got " + merged.size());
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100)
    public static void difuBridgeOriginsStayBoundedNearSpawn(GameTestHelper helper) {
        int min = NaiheBridgeBuilder.minOriginCoordinateForTest();
        int max = NaiheBridgeBuilder.maxOriginCoordinateForTest();
        // The origin grid must be capped to a near-spawn box (about +-1408).
        helper.m_246336_(max <= 1408,
                "The bounded difu grid must cap origins within ~1408 blocks of spawn, got " + max);
        // Every (soul, visit) pair must resolve within that box, including deep visit counts.
        for (int s = 0; s < 256; s++) {
            // Both multipliers are odd, so multiplying by s + 1 gives 256 distinct, repeatable
            // UUIDs.
            UUID soul = new UUID(-7046029254386353131L * (s + 1), -4417276706812531889L * (s + 1) + 7L);
            for (int visit = 0; visit < 40; visit++) {
                int[] origin = NaiheBridgeBuilder.originSeedForTest(soul, visit);
                helper.m_246336_(origin[0] >= min && origin[0] <= max
                                && origin[1] >= min && origin[1] <= max,
                        "Every difu bridge origin must stay within the bounded near-spawn box, got ["
                                + origin[0] + ", " + origin[1] + "]");
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100)
    public static void clearsFullGroundsVegetationWhilePreservingTemplateLogs(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        // The ground sits one block below center, and the bounds span the full level height over a
        // 21 by 21 area.
        int groundY = center.m_123342_() - 1;
        BoundingBox bounds = new BoundingBox(
                center.m_123341_() - 10, level.m_141937_(), center.m_123343_() - 10,
                center.m_123341_() + 10, level.m_151558_() - 1, center.m_123343_() + 10
        );
        // A leftover block above the old +24 cleanup ceiling; the fixture setup must clear it so a
        // reused coordinate does not inherit it.
        BlockPos reusableWorldSentinel = new BlockPos(center.m_123341_() - 4, groundY + 30,
                center.m_123343_() + 2);
        // The sentinel is placed before prepareFlatGround, so the assertion below proves setup
        // cleared it.
        level.m_7731_(reusableWorldSentinel, Blocks.f_50069_.m_49966_(), 2);
        prepareFlatGround(level, bounds, groundY);
        helper.m_246336_(level.m_8055_(reusableWorldSentinel).m_60795_(),
                "Fixture setup must clear per-column residue above the old +24 cleanup ceiling");

        int treeX = center.m_123341_();
        int treeZ = center.m_123343_();
        for (int y = groundY + 1; y <= groundY + 13; y++) {
            set(level, treeX, y, treeZ, Blocks.f_49999_);
        }
        for (int y = groundY + 11; y <= groundY + 16; y++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // |dx| + |dz| <= 3 leaves out the four (+-2, +-2) corners, so each canopy
                    // layer holds 21 leaves.
                    if (Math.abs(dx) + Math.abs(dz) <= 3) {
                        set(level, treeX + dx, y, treeZ + dz, Blocks.f_50050_);
                    }
                }
            }
        }
        set(level, treeX + 2, groundY + 7, treeZ, Blocks.f_50191_);
        set(level, treeX + 1, groundY + 1, treeZ + 1, Blocks.f_50034_);
        for (int y = groundY + 1; y <= groundY + 6; y++) {
            set(level, treeX - 4, y, treeZ + 2, Blocks.f_50571_);
        }
        set(level, treeX + 4, groundY + 1, treeZ + 4, Blocks.f_50072_);
        // No adjacent leaves: this leaf is detached from the canopy, but it is part of the
        // flattened region and must still be cleared.
        set(level, treeX + 6, groundY + 10, treeZ, Blocks.f_50050_);

        int protectedX = center.m_123341_() + 5;
        int protectedZ = center.m_123343_() + 5;
        Set<Long> protectedFootprint = new HashSet<>();
        // The footprint holds only packed x and z, so the whole protected column is kept at every
        // height.
        protectedFootprint.add(packXZ(protectedX, protectedZ));
        for (int y = groundY + 1; y <= groundY + 4; y++) {
            set(level, protectedX, y, protectedZ, Blocks.f_50000_);
        }
        set(level, protectedX + 1, groundY + 3, protectedZ, Blocks.f_50051_);

        boolean changed = invokeClearSectGrounds(level, center, 4, bounds, protectedFootprint);
        helper.m_246336_(changed, "Sect grounds cleanup should report changed blocks");

        assertAir(helper, level, treeX, groundY + 6, treeZ, "natural trunk");
        assertAir(helper, level, treeX + 1, groundY + 14, treeZ, "natural canopy");
        assertAir(helper, level, treeX + 2, groundY + 7, treeZ, "vine");
        assertAir(helper, level, treeX + 1, groundY + 1, treeZ + 1, "grass under canopy");
        assertAir(helper, level, treeX - 4, groundY + 5, treeZ + 2, "bamboo");
        assertAir(helper, level, treeX + 4, groundY + 1, treeZ + 4, "mushroom");
        assertAir(helper, level, treeX + 6, groundY + 10, treeZ, "floating leaves");
        helper.m_246336_(level.m_8055_(new BlockPos(protectedX, groundY + 2, protectedZ)).m_60713_(Blocks.f_50000_),
                "Protected template log should remain");
        assertAir(helper, level, protectedX + 1, groundY + 3, protectedZ,
                "leaves beside protected template log");
        helper.m_177412_();
    }

}
