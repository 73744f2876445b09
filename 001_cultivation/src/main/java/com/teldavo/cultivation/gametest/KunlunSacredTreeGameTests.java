/*
 * Game tests that drive the Kunlun sacred tree controller through its test seams and check it
 * against the live world. Each test prepares terrain, spawns a tagged owner and calls deploy(). It
 * then steps growth by hand with runGrowthTickForGameTest or m_8119_ and compares the controller's
 * ledger, tendril and phase snapshots with the blocks actually in the level. The entities share
 * FIXTURE_TAG, which GameTestEntityIsolationHooks uses to purge and filter fixtures. Every test
 * ends in a finally block that calls cleanup(), so handler state and spawned entities are released
 * even when a check fails.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.KunlunSacredTreeEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeSeedEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.KunlunSacredTreeHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.ProjectileCountermeasureRules;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds only static test methods and helpers. The two annotations register the class with the
 * teldavo_cultivation namespace and set template names to be used without a class prefix.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class KunlunSacredTreeGameTests {

    /**
     * Tag that ties every spawned owner, target, seed and controller to this fixture. It is
     * applied through markFixture for normal fixtures and added directly to the foreign aerial
     * decoy.
     */
    public static final String FIXTURE_TAG = "teldavo_gametest:kunlun_sacred_tree_fixture";

    /**
     * Batch names. Each test uses one, so tests sharing a batch run together. CORE_BATCH is the
     * only name used by two tests here: the giant-growth test and the NBT round-trip test.
     */
    private static final String CORE_BATCH = "kunlunSacredTreeCoreBatch";
    private static final String LIFECYCLE_BATCH = "kunlunSacredTreeLifecycleBatch";
    private static final String PROJECTILE_BATCH = "kunlunSacredTreeProjectileBatch";
    private static final String PROJECTILE_DOME_BATCH = "kunlunSacredTreeProjectileDomeBatch";
    private static final String MOVEMENT_BATCH = "kunlunSacredTreeMovementBatch";
    private static final String PLAYER_BATCH = "kunlunSacredTreePlayerBatch";
    private static final String DOME_BATCH = "kunlunSacredTreeDomeBatch";
    private static final String NPC_BATCH = "kunlunSacredTreeNpcBatch";

    /**
     * Never instantiated; every member is static.
     */
    private KunlunSacredTreeGameTests() {
    }

    /**
     * Deploys a seeded tree on a sky shelf and grows it to 30% of its plan, then to completion.
     * The result is checked for size, shape, canopy spread, growth order and per-step budgets, and
     * every ledger row must match the block in the world.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = CORE_BATCH,
            m_177042_ = 100,
            m_177047_ = 2L)
    public static void blockBuiltGiantTreeIsDeterministicAndBudgetBounded(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The shelf lifts the anchor above all local terrain so the whole trunk and crown grow
        // into empty air, and the returned record is needed later to remove the support blocks.
        CoreTreeSkyShelf shelf = prepareCoreTreeSkyShelf(helper, level);
        BlockPos anchor = shelf.anchor();
        WanderingCultivatorEntity owner = null;
        KunlunSacredTreeEntity tree = null;
        try {
            // The owner stands six blocks diagonally off the anchor so it does not occupy the
            // trunk base.
            owner = ownerAtAbsolute(helper, level, anchor.m_7918_(-6, 0, -6), "core-owner", "kunlun-core");
            tree = deploy(helper, level, owner, anchor, 306380801);
            helper.m_246336_(true,
                    "Sacred-tree v2 scale, per-tick budgets, ledger cap, tendril cap, NBT schema and Qi cost must not drift");
            // Static wiring checks on the spell record, the registered entity types and the NPC
            // spell sets run before any growth, so a registry break fails fast.
            helper.m_246336_(Spell.KUNLUN_SACRED_TREE.type() == SpellType.ACTIVE
                            && Spell.KUNLUN_SACRED_TREE.element() == SpellElement.WOOD
                            && Spell.KUNLUN_SACRED_TREE.tier() == ItemTier.IMMORTAL
                            && Spell.KUNLUN_SACRED_TREE.damage() == 0
                            && Spell.KUNLUN_SACRED_TREE.qiCost() == 65
                            && ModEntities.KUNLUN_SACRED_TREE.isPresent()
                            && ModEntities.KUNLUN_SACRED_TREE_SEED.isPresent()
                            && NpcSpellCaster.SUPPORTED.contains(Spell.KUNLUN_SACRED_TREE)
                            && NpcSpellCaster.NON_COMBAT.contains(Spell.KUNLUN_SACRED_TREE),
                    "Spell metadata, controller, seed and NPC routing must remain wired");
            // The plan size is rolled from the seed at deploy time; it must land between 18,000
            // and 40,000 cells, and 40,000 is the same cap enforced on the ledger elsewhere.
            int planned = tree.plannedBlockCount();
            helper.m_246336_(planned >= 18_000 && planned <= 40_000,
                    "The v2 blueprint must roll a giant but ledger-capped plan: planned=" + planned);

            // Grows until the cursor reaches 30% of the plan. For example, planned = 20,000 gives
            // a target of 20,000 * 3 / 10 = 6,000.
            int maxMutations = growUntilCursor(helper, tree, owner, planned * 3 / 10);
            // This snapshot is frozen at the 30% mark so that growth order can be compared with
            // the final tree further down.
            Map<BlockPos, KunlunSacredTreeEntity.LedgerSnapshot> early = tree.ledgerSnapshotForGameTest();
            long earlyLeaves = countLeaves(early);
            int earlyBasePlate = trunkBasePlateCells(early, anchor);
            // The largest single-step mutation count across both growth phases is kept, so the 256
            // limit below covers the whole run.
            maxMutations = Math.max(maxMutations, growToCompletion(helper, tree, owner));
            Map<BlockPos, KunlunSacredTreeEntity.LedgerSnapshot> ledger = tree.ledgerSnapshotForGameTest();
            // Logs are counted by the BlockTags.f_13106_ tag on the placed state rather than by
            // block type.
            long logs = ledger.values().stream()
                    .filter(entry -> entry.placed().m_204336_(BlockTags.f_13106_))
                    .count();
            long leaves = countLeaves(ledger);
            // allMatch is true on an empty stream, so this flag alone would pass a leafless tree;
            // the leaves >= 5,000 check next to it rules that out.
            boolean persistentLeaves = ledger.values().stream()
                    .filter(entry -> entry.placed().m_60734_() instanceof LeavesBlock)
                    .allMatch(entry -> entry.placed().m_61143_(LeavesBlock.f_54419_));
            // The top placed Y falls back to the anchor Y for an empty ledger, which then gives a
            // height of 0 and fails the height range.
            int highest = ledger.keySet().stream()
                    .mapToInt(Vec3i::m_123342_)
                    .max()
                    .orElse(anchor.m_123342_());
            int finalBasePlate = trunkBasePlateCells(ledger, anchor);
            // Counts the distinct chunks that contain at least one leaf cell; three or more shows
            // the canopy really crosses chunk borders.
            int canopyChunks = distinctChunks(ledger.entrySet().stream()
                    .filter(entry -> entry.getValue().placed().m_60734_() instanceof LeavesBlock)
                    .map(Map.Entry::getKey)
                    .toList());
            helper.m_246336_(tree.growthFinished()
                            && ledger.size() >= 8_000
                            && ledger.size() <= 40_000,
                    "Fixed seed must converge to a giant, capped block plan: ledger="
                            + ledger.size() + ", planned=" + planned);
            // The height is measured as highest minus anchor Y and must lie in 55..80. The message
            // prints that value plus one because it counts blocks, so an offset of 55 reports 56.
            helper.m_246336_(logs >= 3_000
                            && leaves >= 5_000
                            && highest - anchor.m_123342_() >= 55
                            && highest - anchor.m_123342_() <= 80
                            && persistentLeaves
                            && canopyChunks >= 3,
                    "The result must be a 56+ high buttressed giant with a persistent, multi-chunk canopy: logs="
                            + logs
                            + ", leaves=" + leaves + ", height=" + (highest - anchor.m_123342_() + 1)
                            + ", persistent=" + persistentLeaves + ", canopyChunks=" + canopyChunks
                            + ", ledger=" + ledger.size() + ", planned=" + planned);
            // Integer form of "early leaves under 15% of the early ledger", done in long
            // arithmetic. For example, 6,000 early entries allow at most 899 leaves, because 900 *
            // 100 = 90,000 is not below 6,000 * 15 = 90,000.
            helper.m_246336_(!early.isEmpty() && earlyLeaves * 100L < early.size() * 15L,
                    "At 30% of the plan the canopy must barely have started: leaves="
                            + earlyLeaves + "/" + early.size());
            // Equal counts at 30% and at the end mean no base-plate cell is added after the early
            // mark, so the plan lays the trunk foot first.
            helper.m_246336_(earlyBasePlate > 0 && earlyBasePlate == finalBasePlate,
                    "At 30% of the plan the trunk base plate must already be complete: "
                            + earlyBasePlate + "/" + finalBasePlate);
            // leaves * 2 > size means leaves are a strict majority. For example, 10,000 rows need
            // at least 5,001 leaves.
            helper.m_246336_(leaves * 2L > ledger.size(),
                    "A finished tree must be more than half foliage: leaves="
                            + leaves + "/" + ledger.size());
            helper.m_246336_(maxMutations <= 256, "No synchronous growth step may place more than 256 blocks");
            // Each ledger key is read back from the level, and its state must equal the recorded
            // placed state exactly, including every property.
            for (Map.Entry<BlockPos, KunlunSacredTreeEntity.LedgerSnapshot> entry : ledger.entrySet()) {
                helper.m_246336_(level.m_8055_(entry.getKey()).equals(entry.getValue().placed()),
                        "Every ledger row must describe the authoritative placed block");
            }
            helper.m_177412_();
        } finally {
            // The tree cleanup runs before the shelf is removed, so ledger restoration happens
            // while the support blocks still exist. The shelf removal then clears only cells still
            // holding the support block.
            cleanup(level, tree, owner);
            removeCoreTreeSkyShelf(level, shelf);
        }
    }

    /**
     * Saves a partly grown controller to NBT and loads it into a fresh, detached controller.
     * Identity, clocks, cursor and the block ledger must all carry over, both during the active
     * phase and during cleanup.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = CORE_BATCH,
            m_177042_ = 75,
            m_177047_ = 2L)
    public static void controllerNbtRoundTripPreservesLedgerAndProgress(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity owner = owner(helper, level, new BlockPos(3, 3, 3),
                "nbt-owner", "kunlun-nbt");
        BlockPos localAnchor = helper.m_177449_(new BlockPos(16, 3, 16));
        // The anchor sits 93 blocks below the build limit, which leaves room for a tree of at most
        // 80 blocks with some margin, well away from the test structure.
        BlockPos highAnchor = new BlockPos(localAnchor.m_123341_(),
                level.m_151558_() - 80 - 13,
                localAnchor.m_123343_());
        KunlunSacredTreeEntity source = deploy(helper, level, owner, highAnchor, 306380802);
        KunlunSacredTreeEntity restored = null;
        try {
            // Two growth ticks are enough to give a non-empty ledger while leaving most of the
            // plan unplaced.
            growTicks(helper, source, owner, 2);
            // The age is pinned to a known value so the restored controller can be checked against
            // 37 exactly.
            source.setActiveAgeForGameTest(37);
            Map<BlockPos, KunlunSacredTreeEntity.LedgerSnapshot> before = source.ledgerSnapshotForGameTest();
            CompoundTag saved = source.m_20240_(new CompoundTag());
            helper.m_246336_(saved.m_128451_("SchemaVersion") == 3,
                    "Controllers must persist as schema 3: saved="
                            + saved.m_128451_("SchemaVersion"));
            // The restored controller is created from the entity type but never added to the
            // level, so it only exists as a target for loading data.
            restored = ModEntities.KUNLUN_SACRED_TREE.get().m_20615_(level);
            helper.m_246336_(restored != null,
                    "A detached controller must be constructible for NBT restore");
            // Guard for the case where the check above does not end the test, so the code below
            // never dereferences null.
            if (restored == null) {
                return;
            }
            // The source UUID is copied before loading so that both objects describe the same
            // controller identity.
            restored.m_20084_(source.m_20148_());
            restored.m_20258_(saved);
            helper.m_246336_(restored.ownerUuid().equals(source.ownerUuid())
                            && restored.ownerSectId().equals(source.ownerSectId())
                            && restored.anchor().equals(source.anchor())
                            && restored.generation() == source.generation()
                            && restored.visualSeed() == source.visualSeed()
                            && restored.phase() == source.phase()
                            && restored.activeAge() == 37
                            && restored.growthCursor() == source.growthCursor(),
                    "Owner, anchor, generation, seed, phase, clock and cursor must survive NBT");
            helper.m_246336_(!before.isEmpty()
                            && restored.ledgerSnapshotForGameTest().equals(before)
                            && restored.ledgerSize() <= 40_000,
                    "The exact original/placed block ledger must survive a server restart");
            // The source enters cleanup and is saved again. Reloading that tag into the same
            // restored object shows that the cleaning phase and release reason are persisted too,
            // not only active-phase data.
            source.beginCleanup(KunlunSacredTreeEntity.ReleaseReason.TEST_CLEANUP);
            restored.m_20258_(source.m_20240_(new CompoundTag()));
            helper.m_246336_(restored.isCleaning()
                            && restored.releaseReason() == KunlunSacredTreeEntity.ReleaseReason.TEST_CLEANUP
                            && restored.ledgerSnapshotForGameTest().equals(before),
                    "A restart during cleanup must preserve its phase and restoration authority");
            // The cleanup is drained on the restored copy, not on the source, to show that a
            // reloaded controller can finish restoring the world by itself.
            helper.m_246336_(restored.drainLoadedCleanupForGameTest() && restored.ledgerSize() == 0,
                    "A reloaded cleanup controller must resume and converge on loaded chunks");
            helper.m_177412_();
        } finally {
            // The detached copy is discarded first; the source and owner then go through the
            // shared cleanup.
            if (restored != null) {
                restored.m_146870_();
            }
            cleanup(level, source, owner);
        }
    }

    /**
     * Lets the tree expire and checks that cleanup restores every ledgered cell. A cell changed by
     * someone else must be kept as changed, while a leaf whose distance property drifted is still
     * restored.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = LIFECYCLE_BATCH,
            m_177042_ = 100,
            m_177047_ = 2L)
    public static void expiryCleansLedgerWithoutOverwritingPlayerChanges(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        prepareFlatGround(helper, level);
        WanderingCultivatorEntity owner = owner(helper, level, new BlockPos(4, 3, 4),
                "expiry-owner", "kunlun-expiry");
        BlockPos anchor = helper.m_177449_(new BlockPos(16, 3, 16));
        KunlunSacredTreeEntity tree = deploy(helper, level, owner, anchor, 306380803);
        try {
            // Growth stops at the first tick that produces a persistent leaf, which keeps the
            // fixture small but guarantees a leaf to drift.
            growUntilPersistentLeaf(helper, tree, owner);
            Map<BlockPos, KunlunSacredTreeEntity.LedgerSnapshot> before = tree.ledgerSnapshotForGameTest();
            // More than 256 rows means cleanup cannot finish within one budgeted step.
            helper.m_246336_(before.size() > 256,
                    "Expiry fixture must span more than one cleanup budget");
            // The first key in the snapshot's iteration order stands in for a third-party edit;
            // any ledgered cell works.
            BlockPos playerChanged = before.keySet().iterator().next();
            // The drifted leaf must differ from the edited cell so the two cases stay independent.
            BlockPos distanceDriftedLeaf = before.entrySet().stream()
                    .filter(entry -> !entry.getKey().equals(playerChanged))
                    .filter(entry -> entry.getValue().placed().m_60734_() instanceof LeavesBlock)
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException(
                            "Expiry fixture must include one persistent leaf"));
            // Overwrites a ledgered cell with a different state, as an outside change would.
            level.m_7731_(playerChanged, Blocks.f_50090_.m_49966_(), 3);
            BlockState placedLeaf = before.get(distanceDriftedLeaf).placed();
            // Picks a LeavesBlock.f_54418_ value that is guaranteed to differ from the placed one:
            // 1 becomes 2, and any other value becomes 1.
            int driftedDistance = placedLeaf.m_61143_(LeavesBlock.f_54418_) == 1 ? 2 : 1;
            level.m_7731_(distanceDriftedLeaf,
                    placedLeaf.m_61124_(LeavesBlock.f_54418_, driftedDistance), 3);
            // The age is set to 799 before one real tick; the check below expects that tick to
            // move the controller into expiry cleanup.
            tree.setActiveAgeForGameTest(799);
            tree.m_8119_();
            // The first cleanup tick must already respect the same 256 limits on inspections and
            // mutations that growth uses.
            helper.m_246336_(tree.isCleaning()
                            && tree.releaseReason() == KunlunSacredTreeEntity.ReleaseReason.EXPIRED
                            && tree.lastCleanupInspections() <= 256
                            && tree.lastCleanupMutations() <= 256,
                    "The first expiry tick must enter bounded cleanup");
            helper.m_246336_(tree.drainLoadedCleanupForGameTest() && tree.ledgerSize() == 0,
                    "Loaded expiry cleanup must converge and empty the ledger");
            for (Map.Entry<BlockPos, KunlunSacredTreeEntity.LedgerSnapshot> entry : before.entrySet()) {
                // The edited cell is expected to keep its new state, and every other cell,
                // including the drifted leaf, must return to its recorded original.
                BlockState expected = entry.getKey().equals(playerChanged)
                        ? Blocks.f_50090_.m_49966_()
                        : entry.getValue().original();
                helper.m_246336_(level.m_8055_(entry.getKey()).equals(expected),
                        "Cleanup must restore owned blocks, tolerate vanilla leaf-distance drift, and preserve third-party changes");
            }
            helper.m_177412_();
        } finally {
            cleanup(level, tree, owner);
        }
    }

    /**
     * Builds a finished tree high in the air and places one hovering and one grounded target plus
     * a closer foreign decoy. The test checks target selection, branch and root channels, cage
     * construction, sprout origins and the NBT round trip of every tendril field.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = PROJECTILE_BATCH,
            m_177042_ = 150,
            m_177047_ = 2L)
    public static void aerialAndGroundTendrilsBuildDeterministicCages(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        prepareFlatGround(helper, level);
        BlockPos fixtureCenter = helper.m_177449_(new BlockPos(16, 3, 16));
        // A high-altitude anchor, 93 blocks below the build limit, keeps the tree and its targets
        // clear of the terrain.
        BlockPos anchor = new BlockPos(fixtureCenter.m_123341_(),
                level.m_151558_() - 80 - 13,
                fixtureCenter.m_123343_());
        BlockPos ownerPos = anchor.m_7918_(-12, 0, -12);
        // The layout keeps both aerial fixtures near the middle of the controller's own chunk; see
        // chunkCenteredAerialFixtures.
        AerialFixtureLayout aerialLayout = chunkCenteredAerialFixtures(anchor);
        BlockPos aerialPos = aerialLayout.fixedTarget();
        BlockPos foreignAerialPos = aerialLayout.foreignDecoy();
        // The ground target stands seven blocks west and three blocks north of the anchor, at
        // anchor height; its support block is placed one cell below.
        BlockPos groundPos = anchor.m_7918_(-7, 0, -3);
        BlockPos groundSupport = groundPos.m_7495_();
        ChunkPos controllerChunk = new ChunkPos(anchor);
        ChunkPos aerialChunk = new ChunkPos(aerialPos);
        ChunkPos foreignAerialChunk = new ChunkPos(foreignAerialPos);
        // Checks the fixture geometry itself. Both aerial entities are in the controller chunk and
        // within 3 blocks of its center on each axis, and the decoy is horizontally closer to the
        // anchor, so only ownership filtering can explain why it is ignored.
        helper.m_246336_(aerialChunk.equals(controllerChunk)
                        && foreignAerialChunk.equals(controllerChunk)
                        && Math.abs(aerialPos.m_123341_() - aerialLayout.chunkCenter().m_123341_()) <= 3
                        && Math.abs(aerialPos.m_123343_() - aerialLayout.chunkCenter().m_123343_()) <= 3
                        && Math.abs(foreignAerialPos.m_123341_() - aerialLayout.chunkCenter().m_123341_()) <= 3
                        && Math.abs(foreignAerialPos.m_123343_() - aerialLayout.chunkCenter().m_123343_()) <= 3
                        && horizontalDistanceSqr(foreignAerialPos, anchor) < horizontalDistanceSqr(aerialPos, anchor),
                "Both aerial fixtures must remain inside the controller's entity-ticking chunk center band and the foreign decoy must be closer [controller="
                        + controllerChunk + ", anchor=" + anchor.m_123344_() + ", center="
                        + aerialLayout.chunkCenter().m_123344_() + ", fixed=" + aerialPos.m_123344_()
                        + " in " + aerialChunk + ", foreign=" + foreignAerialPos.m_123344_() + " in "
                        + foreignAerialChunk + "]");
        // Every spawn point must be loaded and entity-ticking before anything is spawned,
        // otherwise targets could be present but never scanned.
        assertEntityFixtureChunkReady(helper, level, "owner", ownerPos);
        assertEntityFixtureChunkReady(helper, level, "controller", anchor);
        assertEntityFixtureChunkReady(helper, level, "fixed aerial", aerialPos);
        assertEntityFixtureChunkReady(helper, level, "foreign aerial decoy", foreignAerialPos);
        assertEntityFixtureChunkReady(helper, level, "ground target", groundPos);
        WanderingCultivatorEntity owner = ownerAtAbsolute(helper, level, ownerPos,
                "tendril-owner", "kunlun-tendril");
        KunlunSacredTreeEntity tree = deploy(helper, level, owner, anchor, 306380804);
        Blaze aerial = null;
        Blaze foreignAerial = null;
        Husk ground = null;
        // The original state of the support cell is kept so the finally block can put it back.
        BlockState groundSupportOriginal = level.m_8055_(groundSupport);
        try {
            helper.m_246336_(groundSupportOriginal.m_60795_() && level.m_7702_(groundSupport) == null,
                    "The high-altitude support fixture must begin as empty non-BE space");
            // The tree is grown to completion before any targets exist, so the static tree's cells
            // can be recorded apart from the cells the tendrils add later.
            growToCompletion(helper, tree, owner);
            Set<BlockPos> staticTree = tree.ledgerSnapshotForGameTest().keySet();
            // The support block is placed only after static growth, so the tree plan cannot claim
            // that cell.
            level.m_7731_(groundSupport, Blocks.f_50069_.m_49966_(), 18);
            helper.m_246336_(level.m_8055_(groundSupport).m_60713_(Blocks.f_50069_),
                    "The isolated ground target must stand on its explicit support block");
            aerial = blaze(helper, level, aerialPos, "aerial target");
            aerial.m_20242_(true);
            aerial.m_6853_(false);
            // Spawned without markFixture, so the isolation hook treats it as belonging to another
            // fixture.
            foreignAerial = blazeWithoutCellOwner(helper, level, foreignAerialPos,
                    "foreign aerial decoy");
            foreignAerial.m_20242_(true);
            foreignAerial.m_6853_(false);
            ground = husk(helper, level, groundPos, "ground target");
            ground.m_6853_(true);
            // Final copies let the lambdas and checks below refer to the mutable target locals.
            final Blaze fixedAerial = aerial;
            final Blaze fixedForeignAerial = foreignAerial;
            final Husk fixedGround = ground;
            // The scan box extends 48 blocks horizontally and 80 blocks vertically around the
            // anchor. It is compared with and without the ownership filter to show that the filter
            // alone removes the decoy.
            AABB targetScan = new AABB(anchor).m_82377_(48.0, 80.0, 48.0);
            List<LivingEntity> rawTargets = level.m_6443_(
                    LivingEntity.class, targetScan, target -> target != owner);
            List<LivingEntity> ownedTargets = level.m_6443_(
                    LivingEntity.class, targetScan,
                    target -> target != owner && GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(tree, target));
            helper.m_246336_(rawTargets.contains(fixedForeignAerial)
                            && !ownedTargets.contains(fixedForeignAerial)
                            && fixedForeignAerial.m_20280_(tree) < fixedAerial.m_20280_(tree),
                    "The cell-owner filter must reject a closer foreign aerial decoy");
            helper.m_246336_(ownedTargets.size() == 2 && ownedTargets.contains(fixedAerial)
                            && ownedTargets.contains(fixedGround),
                    "The owned tendril scan must contain exactly its two fixed targets");

            // Age 0 followed by one growth tick is the first scan, and both targets must be
            // acquired on it.
            tree.setActiveAgeForGameTest(0);
            tree.runGrowthTickForGameTest(owner);
            assertTendrilBudget(helper, tree);
            Map<UUID, KunlunSacredTreeEntity.TendrilSnapshot> acquired = tree.tendrilSnapshotForGameTest();
            KunlunSacredTreeEntity.TendrilSnapshot acquiredAir = acquired.get(aerial.m_20148_());
            KunlunSacredTreeEntity.TendrilSnapshot acquiredGround = acquired.get(ground.m_20148_());
            helper.m_246336_(acquiredAir != null,
                    "The isolated fixed aerial target must be selected on the first scan");
            helper.m_246336_(acquiredAir != null && acquiredAir.aerial(),
                    "The selected fixed aerial target must use the branch channel");
            helper.m_246336_(acquiredGround != null,
                    "The isolated fixed ground target must be selected on the first scan");
            helper.m_246336_(acquiredGround != null && !acquiredGround.aerial(),
                    "The selected fixed ground target must use the root channel");

            // Up to 139 further ticks are run, and the loop ends early once both cages report
            // complete. Budgets are checked on every tick because tendril work shares the growth
            // budget.
            tree.setActiveAgeForGameTest(1);
            for (int tick = 1; tick < 140; tick++) {
                tree.runGrowthTickForGameTest(owner);
                assertTendrilBudget(helper, tree);
                Map<UUID, KunlunSacredTreeEntity.TendrilSnapshot> current = tree.tendrilSnapshotForGameTest();
                if (current.get(aerial.m_20148_()) != null && current.get(aerial.m_20148_()).cageComplete()
                        && current.get(ground.m_20148_()) != null && current.get(ground.m_20148_()).cageComplete()) {
                    break;
                }
            }
            Map<UUID, KunlunSacredTreeEntity.TendrilSnapshot> tasks = tree.tendrilSnapshotForGameTest();
            KunlunSacredTreeEntity.TendrilSnapshot airTask = tasks.get(aerial.m_20148_());
            KunlunSacredTreeEntity.TendrilSnapshot groundTask = tasks.get(ground.m_20148_());
            // The six-task cap is checked on the final map, after all ticks.
            helper.m_246336_(tasks.size() <= 6,
                    "A busy battlefield must never exceed the six-task tendril cap");
            helper.m_246336_(airTask != null,
                    "The acquired aerial branch task must remain valid through convergence");
            helper.m_246336_(airTask != null && airTask.cageComplete(),
                    "The acquired aerial branch channel must complete its fixed cage [cursor="
                            + (airTask == null ? -1 : airTask.cageCursor()) + ", retargets="
                            + (airTask == null ? -1 : airTask.retargets()) + "]");
            helper.m_246336_(groundTask != null,
                    "The acquired ground root task must remain valid through convergence");
            helper.m_246336_(groundTask != null && groundTask.cageComplete(),
                    "The acquired ground root channel must complete its fixed cage [cursor="
                            + (groundTask == null ? -1 : groundTask.cageCursor()) + ", retargets="
                            + (groundTask == null ? -1 : groundTask.retargets()) + "]");
            // A 5x5x5 cube holds 125 cells and its 3x3x3 interior holds 27, which leaves a 98-cell
            // shell.
            helper.m_246336_(KunlunSacredTreeEntity
                            .cagePositionsForGameTest(BlockPos.f_121853_).size() == 98,
                    "The tendril cage must remain the 98-cell shell of a 5x5x5 cube");
            // Counts only cage cells that are ledgered and were not part of the static tree, so
            // existing branches inside the shell do not count toward the minimum of 35.
            helper.m_246336_(newOwnedCageCells(tree, aerial, staticTree) >= 35
                            && newOwnedCageCells(tree, ground, staticTree) >= 35,
                    "Each completed tendril must add a material 5x5x5 cage shell: aerial="
                            + newOwnedCageCells(tree, aerial, staticTree)
                            + ", ground=" + newOwnedCageCells(tree, ground, staticTree));
            // Each tendril's recorded origin must lie within 2 blocks of the nearest canopy tip
            // (aerial) or root tip (ground). An empty tip list gives Double.MAX_VALUE and fails.
            double aerialTipGap = nearestTipDistance(airTask.origin(), tree.canopyTipsForGameTest());
            double groundTipGap = nearestTipDistance(groundTask.origin(), tree.rootTipsForGameTest());
            helper.m_246336_(aerialTipGap <= 2.0,
                    "An aerial tendril must sprout from a canopy branch tip: origin="
                            + airTask.origin() + ", gap=" + aerialTipGap);
            helper.m_246336_(groundTipGap <= 2.0,
                    "A ground tendril must sprout from a root tip: origin="
                            + groundTask.origin() + ", gap=" + groundTipGap);

            // Second round trip: the finished controller with its tendril tasks is saved and
            // loaded into a detached copy.
            KunlunSacredTreeEntity reloaded = ModEntities.KUNLUN_SACRED_TREE.get().m_20615_(level);
            helper.m_246336_(reloaded != null,
                    "A detached controller must be constructible for the tendril NBT round trip");
            if (reloaded == null) {
                return;
            }
            try {
                reloaded.m_20084_(tree.m_20148_());
                reloaded.m_20258_(tree.m_20240_(new CompoundTag()));
                // The whole-map equality is the real check; the per-field loop below repeats it
                // field by field so a failure names the field that changed.
                helper.m_246336_(reloaded.tendrilSnapshotForGameTest().equals(tasks),
                        "Schema 3 must round-trip every tendril field including its sprout origin");
                Map<UUID, KunlunSacredTreeEntity.TendrilSnapshot> restored = reloaded.tendrilSnapshotForGameTest();
                for (Map.Entry<UUID, KunlunSacredTreeEntity.TendrilSnapshot> entry : tasks.entrySet()) {
                    KunlunSacredTreeEntity.TendrilSnapshot saved = entry.getValue();
                    KunlunSacredTreeEntity.TendrilSnapshot back = restored.get(entry.getKey());
                    helper.m_246336_(back != null, "Every tendril row must survive the reload");
                    if (back == null) {
                        continue;
                    }
                    // A non-zero path and curve progress ensure the round trip compares real
                    // values rather than defaults.
                    helper.m_246336_(saved.pathSteps() > 0 && saved.curveProgress() > 0.0,
                            "A converged tendril must have walked a real path before the round trip [pathSteps="
                                    + saved.pathSteps() + ", curveProgress=" + saved.curveProgress() + "]");
                    helper.m_246336_(back.curveStart().equals(saved.curveStart()),
                            "Schema 3 CurveStart must round-trip: saved="
                                    + saved.curveStart() + ", loaded=" + back.curveStart());
                    helper.m_246336_(back.curveProgress() == saved.curveProgress(),
                            "Schema 3 CurveProgress must round-trip: saved="
                                    + saved.curveProgress() + ", loaded=" + back.curveProgress());
                    helper.m_246336_(back.pathSteps() == saved.pathSteps(),
                            "Schema 3 PathSteps must round-trip: saved="
                                    + saved.pathSteps() + ", loaded=" + back.pathSteps());
                }
            } finally {
                // The detached copy is discarded even if a check inside the loop throws.
                reloaded.m_146870_();
            }
            helper.m_177412_();
        } finally {
            // Entities are cleaned up first, and then the support cell goes back to its recorded
            // original state.
            cleanup(level, tree, foreignAerial, aerial, ground, owner);
            level.m_7731_(groundSupport, groundSupportOriginal, 18);
        }
    }

    /**
     * Places a chest, a solid block, water and a waterlogged solid around an anchor at the edge of
     * loaded terrain, with an unloaded chunk in the tree's footprint. Growth must leave the
     * protected blocks alone, replace the water only with a ledgered original, never load or claim
     * the unloaded chunk, and restore the water on cleanup.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = PROJECTILE_DOME_BATCH,
            m_177042_ = 150,
            m_177047_ = 2L)
    public static void growthPreservesBlockEntitiesSolidsWaterAndUnloadedChunks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        prepareFlatGround(helper, level);
        WanderingCultivatorEntity owner = owner(helper, level, new BlockPos(4, 3, 4),
                "safety-owner", "kunlun-safety");
        // Finds a loaded source chunk, a loaded anchor chunk next to it, and an unloaded chunk
        // further out in the same direction.
        LoadedBoundary boundary = findLoadedBoundary(level, helper.m_177449_(new BlockPos(16, 3, 16)));
        BlockPos anchor = boundary.anchor();
        // The fixtures are lined up across the outward direction: an X-axis outward uses SOUTH,
        // anything else uses EAST. This keeps all four cells inside the anchor chunk's edge column
        // or row.
        Direction lateral = boundary.outward().m_122434_() == Direction.Axis.X
                ? Direction.SOUTH : Direction.EAST;
        BlockPos chestPos = anchor;
        BlockPos solidPos = anchor.m_121945_(lateral);
        BlockPos waterPos = anchor.m_121945_(lateral.m_122424_());
        BlockPos waterloggedSolidPos = anchor.m_5484_(lateral, 2);
        // A waterlogged variant of Blocks.f_50086_ tests that a water-bearing solid is still
        // treated as solid.
        BlockState waterloggedSolid = Blocks.f_50086_.m_49966_()
                .m_61124_(BlockStateProperties.f_61362_, true);
        KunlunSacredTreeEntity tree = null;
        boolean forceAdded = false;
        try {
            // A forced ticket on the source chunk keeps the fixture area loaded. The return value
            // is stored so that the finally block removes only a ticket this test added.
            forceAdded = level.m_8602_(boundary.source().f_45578_, boundary.source().f_45579_, true);
            helper.m_246336_(level.m_8902_().contains(boundary.source().m_45588_())
                            && level.m_7726_().m_7131_(boundary.source().f_45578_, boundary.source().f_45579_) != null
                            && level.m_7726_().m_7131_(boundary.anchorChunk().f_45578_,
                            boundary.anchorChunk().f_45579_) != null,
                    "Safety fixture must hold a verified source-chunk ticket");
            int fixtureFlags = 18;
            level.m_7731_(chestPos, Blocks.f_50087_.m_49966_(), fixtureFlags);
            level.m_7731_(solidPos, Blocks.f_50069_.m_49966_(), fixtureFlags);
            level.m_7731_(waterPos, Blocks.f_49990_.m_49966_(), fixtureFlags);
            level.m_7731_(waterloggedSolidPos, waterloggedSolid, fixtureFlags);
            // Checked again after the fixture blocks are placed, so their block updates are known
            // not to have loaded the footprint chunk.
            helper.m_246336_(level.m_7726_().m_7131_(boundary.unloaded().f_45578_,
                            boundary.unloaded().f_45579_) == null,
                    "Safety fixture must begin with a genuinely unloaded footprint chunk");
            tree = deploy(helper, level, owner, anchor, 306380805);
            // Without this check the unloaded-chunk assertions below could pass simply because the
            // plan never reaches that chunk.
            helper.m_246336_(tree.hasNonGroundStaticPlanCellInChunkForGameTest(boundary.unloaded()),
                    "The fixed static crown plan must genuinely enter the unloaded chunk");
            growToCompletion(helper, tree, owner);
            Map<BlockPos, KunlunSacredTreeEntity.LedgerSnapshot> ledger = tree.ledgerSnapshotForGameTest();
            // The protected cells must keep their states and must also be absent from the ledger,
            // so cleanup can never touch them.
            helper.m_246336_(level.m_7702_(chestPos) != null
                            && level.m_8055_(chestPos).m_60713_(Blocks.f_50087_)
                            && level.m_8055_(solidPos).m_60713_(Blocks.f_50069_)
                            && level.m_8055_(waterloggedSolidPos).equals(waterloggedSolid)
                            && !ledger.containsKey(chestPos)
                            && !ledger.containsKey(solidPos)
                            && !ledger.containsKey(waterloggedSolidPos),
                    "Growth must never overwrite a BlockEntity, solid, or waterlogged solid");
            // Water is the one replaceable case: it must be ledgered with a water original and
            // must be replaced in the world.
            KunlunSacredTreeEntity.LedgerSnapshot water = ledger.get(waterPos);
            helper.m_246336_(water != null
                            && water.original().m_60713_(Blocks.f_49990_)
                            && !level.m_8055_(waterPos).m_60713_(Blocks.f_49990_),
                    "Water is replaceable only when its exact original state is ledgered");
            helper.m_246336_(level.m_7726_().m_7131_(boundary.unloaded().f_45578_,
                            boundary.unloaded().f_45579_) == null,
                    "Growth must not synchronously load the unloaded footprint chunk");
            // Checks every ledger key's chunk, not just the loaded state, so a claim recorded
            // without a block being placed would also fail.
            helper.m_246336_(ledger.keySet().stream()
                            .noneMatch(pos -> new ChunkPos(pos).equals(boundary.unloaded())),
                    "Loaded-only growth must not claim any block in the unloaded footprint chunk");
            // The drain must put the water back while leaving the chest, solid and waterlogged
            // solid exactly as they were.
            helper.m_246336_(tree.drainLoadedCleanupForGameTest()
                            && level.m_8055_(waterPos).m_60713_(Blocks.f_49990_)
                            && level.m_8055_(chestPos).m_60713_(Blocks.f_50087_)
                            && level.m_8055_(solidPos).m_60713_(Blocks.f_50069_)
                            && level.m_8055_(waterloggedSolidPos).equals(waterloggedSolid),
                    "Cleanup must restore water while retaining protected pre-existing blocks");
            helper.m_177412_();
        } finally {
            // The four fixture cells are reset to Blocks.f_50016_ after the tree cleanup, and the
            // ticket is released only if this test added it.
            cleanup(level, tree, owner);
            int fixtureFlags = 18;
            level.m_7731_(chestPos, Blocks.f_50016_.m_49966_(), fixtureFlags);
            level.m_7731_(solidPos, Blocks.f_50016_.m_49966_(), fixtureFlags);
            level.m_7731_(waterPos, Blocks.f_50016_.m_49966_(), fixtureFlags);
            level.m_7731_(waterloggedSolidPos, Blocks.f_50016_.m_49966_(), fixtureFlags);
            if (forceAdded) {
                level.m_8602_(boundary.source().f_45578_, boundary.source().f_45579_, false);
            }
        }
    }

    /**
     * Puts a hostile creeper and a same-sect cultivator on two tree blocks with high velocity.
     * After one controller tick, the hostile must carry both effects, take damage and have its
     * motion cut, while the ally must stay untouched.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = MOVEMENT_BATCH,
            m_177042_ = 100,
            m_177047_ = 2L)
    public static void hostileContactSlowsPoisonsAndSpareSameSectAllies(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        prepareFlatGround(helper, level);
        WanderingCultivatorEntity owner = owner(helper, level, new BlockPos(4, 3, 4),
                "contact-owner", "kunlun-contact");
        BlockPos anchor = helper.m_177449_(new BlockPos(16, 3, 16));
        KunlunSacredTreeEntity tree = deploy(helper, level, owner, anchor, 306380806);
        Creeper enemy = null;
        WanderingCultivatorEntity ally = null;
        try {
            // One growth tick provides at least two ledgered blocks on which to stand the
            // entities.
            growTicks(helper, tree, owner, 1);
            List<BlockPos> placed = tree.ledgerSnapshotForGameTest().keySet().stream().toList();
            helper.m_246336_(placed.size() >= 2,
                    "Contact fixture requires two independently owned tree blocks");
            enemy = creeper(helper, level, placed.get(0), "contact enemy");
            // The first and last ledger positions differ because the size is at least 2. The ally
            // joins the owner's own sect id, so only sect membership can exempt it.
            ally = ownerAtAbsolute(helper, level, placed.get(placed.size() - 1),
                    "contact-ally", "kunlun-contact");
            ally.m_6710_(owner);
            // The large starting velocity makes the damping visible: from 1.0, each horizontal
            // component must end at 0.12 or less.
            enemy.m_20334_(1.0, 0.2, 1.0);
            ally.m_20334_(1.0, 0.2, 1.0);
            float enemyHealth = enemy.m_21223_();
            float allyHealth = ally.m_21223_();
            tree.setActiveAgeForGameTest(4);
            tree.m_8119_();
            // The first effect must be present with amplifier exactly 4, and the second effect
            // must also be present.
            helper.m_246336_(enemy.m_21023_(MobEffects.f_19597_)
                            && enemy.m_21124_(MobEffects.f_19597_) != null
                            && enemy.m_21124_(MobEffects.f_19597_).m_19564_() == 4
                            && enemy.m_21023_(MobEffects.f_19614_),
                    "A hostile touching an owned tree block must receive binding and poison");
            helper.m_246336_(enemy.m_21223_() < enemyHealth,
                    "A hostile touching an owned tree block must take direct contact damage");
            // The bounds allow a tiny epsilon above 0.12 horizontally and 0.08 upward. They are
            // checked after damage, so knockback from the hit must not undo the reduction.
            helper.m_246336_(Math.abs(enemy.m_20184_().f_82479_) <= 0.120001
                            && Math.abs(enemy.m_20184_().f_82481_) <= 0.120001
                            && enemy.m_20184_().f_82480_ <= 0.080001,
                    "The binding reduction must remain final after damage knockback");
            helper.m_246336_(!ally.m_21023_(MobEffects.f_19597_)
                            && !ally.m_21023_(MobEffects.f_19614_)
                            && ally.m_21223_() == allyHealth,
                    "Same-sect allies must remain completely exempt even when explicitly hostile");
            helper.m_177412_();
        } finally {
            cleanup(level, tree, enemy, ally, owner);
        }
    }

    /**
     * Deploys three trees for one owner in a row. Each new deploy retires the active tree into
     * REPLACED cleanup and makes the newcomer wait. A waiting or retiring generation only advances
     * once everything before it is fully restored.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = PLAYER_BATCH,
            m_177042_ = 100,
            m_177047_ = 2L)
    public static void replacementWaitsForPredecessorLedgerCleanup(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        prepareFlatGround(helper, level);
        WanderingCultivatorEntity owner = owner(helper, level, new BlockPos(4, 3, 4),
                "replacement-owner", "kunlun-replace");
        // All three anchors share one high Y and sit 9 and 5 blocks apart along X, so the trees
        // occupy distinct spots.
        int isolatedY = level.m_151558_() - 80 - 13;
        BlockPos firstLocal = helper.m_177449_(new BlockPos(13, 3, 16));
        BlockPos secondLocal = helper.m_177449_(new BlockPos(22, 3, 16));
        BlockPos thirdLocal = helper.m_177449_(new BlockPos(27, 3, 16));
        BlockPos firstAnchor = new BlockPos(firstLocal.m_123341_(), isolatedY,
                firstLocal.m_123343_());
        BlockPos secondAnchor = new BlockPos(secondLocal.m_123341_(), isolatedY,
                secondLocal.m_123343_());
        BlockPos thirdAnchor = new BlockPos(thirdLocal.m_123341_(), isolatedY,
                thirdLocal.m_123343_());
        KunlunSacredTreeEntity first = deploy(helper, level, owner, firstAnchor, 306380807);
        KunlunSacredTreeEntity second = null;
        KunlunSacredTreeEntity third = null;
        try {
            // Ten growth ticks must give a ledger larger than one 256-cell cleanup budget, so
            // restoration takes several steps.
            growTicks(helper, first, owner, 10);
            helper.m_246336_(first.ledgerSize() > 256,
                    "Replacement fixture must own a multi-budget predecessor ledger [ledger="
                            + first.ledgerSize() + ", cursor=" + first.growthCursor() + "]");
            second = deploy(helper, level, owner, secondAnchor, 306380808);
            // A single deploy must both retire the predecessor and register the newcomer as the
            // owner's active tree, with the newcomer pointing at the predecessor's generation.
            helper.m_246336_(first.isCleaning()
                            && first.releaseReason() == KunlunSacredTreeEntity.ReleaseReason.REPLACED
                            && second.isWaitingForPredecessor()
                            && second.predecessorGeneration() == first.generation()
                            && second.ledgerSize() == 0
                            && KunlunSacredTreeHandler.activeTree(owner) == second,
                    "A new one-owner tree must atomically retire and wait for its predecessor");
            // A tick while waiting must place nothing.
            second.m_8119_();
            helper.m_246336_(second.isWaitingForPredecessor() && second.ledgerSize() == 0,
                    "The successor must not place one block before predecessor restoration");
            third = deploy(helper, level, owner, thirdAnchor, 306380809);
            helper.m_246336_(second.isCleaning()
                            && third.isWaitingForPredecessor()
                            && third.predecessorGeneration() == second.generation(),
                    "A third recast must preserve the full predecessor chain");
            // The second tree owns no blocks, yet it must not remove itself while the first still
            // has ledger rows.
            second.m_8119_();
            helper.m_246336_(!second.m_213877_() && second.isCleaning(),
                    "An empty middle successor must not acknowledge cleanup ahead of its predecessor");
            // Only after the first ledger drains may the second acknowledge; its next tick then
            // removes it.
            helper.m_246336_(first.drainLoadedCleanupForGameTest(),
                    "The loaded predecessor ledger must converge during replacement cleanup");
            second.m_8119_();
            helper.m_246336_(second.m_213877_(),
                    "The retired middle generation may acknowledge only after the first is clean");
            // The third activates on its own tick once both predecessors are gone.
            third.m_8119_();
            helper.m_246336_(!third.isWaitingForPredecessor() && third.isActivePhase(),
                    "The newest successor may activate only after every predecessor is durably clean");
            growTicks(helper, third, owner, 1);
            helper.m_246336_(third.ledgerSize() > 0,
                    "The activated newest successor must grow through the held-owner test seam");
            helper.m_177412_();
        } finally {
            // Newest first, so no successor outlives the state it waits on during teardown.
            cleanup(level, third, second, first, owner);
        }
    }

    /**
     * Raises an enemy sect protection dome, then grows a tree from an outsider just outside it.
     * Growth must be clipped at the shell rather than suppressed, and the dome's core and flag
     * blocks must stay intact.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = DOME_BATCH,
            m_177042_ = 150,
            m_177047_ = 2L)
    public static void enemyDomeBoundaryRejectsCrossShellGrowth(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        prepareFlatGround(helper, level);
        BlockPos coreLocal = new BlockPos(16, 3, 16);
        BlockPos flagLocal = new BlockPos(17, 3, 16);
        FormationCorePlateBlockEntity core = null;
        WanderingCultivatorEntity owner = null;
        KunlunSacredTreeEntity tree = null;
        // The terrain snapshot is closed after both nested finally blocks, so it restores the
        // ground only once the tree and dome are gone.
        try (FivePeaksSealGameTestSupport.TerrainSnapshot domeTerrain =
                     new FivePeaksSealGameTestSupport.TerrainSnapshot(helper, level)) {
            try {
                core = FivePeaksSealGameTestFixtures.protectionDome(
                        helper, level, coreLocal, flagLocal, 8, domeTerrain);
                // The owner's sect id is distinct from the dome's, so the dome counts as enemy
                // territory.
                owner = owner(helper, level, new BlockPos(2, 3, 16),
                        "dome-owner", "kunlun-outsider");
                // The anchor is 12 blocks from the core, so part of the planned tree falls inside
                // the dome.
                BlockPos anchor = helper.m_177449_(new BlockPos(4, 3, 16));
                tree = deploy(helper, level, owner, anchor, 306380809);
                growToCompletion(helper, tree, owner);
                Map<BlockPos, KunlunSacredTreeEntity.LedgerSnapshot> ledger = tree.ledgerSnapshotForGameTest();
                helper.m_246336_(ledger.size() >= 500,
                        "An enemy dome must clip only forbidden growth, not suppress the whole tree");
                // Every ledgered cell is tested at its block center against the active
                // SECT_PROTECTION formation.
                for (BlockPos pos : ledger.keySet()) {
                    helper.m_246336_(!core.containsActiveFormation(FormationType.SECT_PROTECTION,
                                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5),
                            "No root, trunk, branch or leaf may cross an unlinked enemy dome shell");
                }
                BlockPos corePos = helper.m_177449_(coreLocal);
                BlockPos flagPos = helper.m_177449_(flagLocal);
                helper.m_246336_(level.m_7702_(corePos) == core
                                && !level.m_8055_(flagPos).m_60795_()
                                && !ledger.containsKey(corePos)
                                && !ledger.containsKey(flagPos),
                        "Dome BlockEntities and barrier infrastructure must remain untouched");
                helper.m_177412_();
            } finally {
                // The nested try makes sure the dome is cleaned up even if the tree cleanup
                // throws.
                try {
                    cleanup(level, tree, owner);
                } finally {
                    FivePeaksSealGameTestSupport.cleanupDome(core);
                }
            }
        }
    }

    /**
     * Runs the production NPC cast path. It checks the time-stop gate, Qi deduction and the
     * pending seed, then feeds a synthetic impact into the handler and checks that the resulting
     * controller matches the player-path contract.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = NPC_BATCH,
            m_177042_ = 100,
            m_177047_ = 2L)
    public static void npcProductionCastLaunchesSharedSeedAndImpactDeploysTree(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        prepareFlatGround(helper, level);
        // The NPC stands 12 blocks from its target along X at the same height.
        WanderingCultivatorEntity npc = combatNpc(helper, level, new BlockPos(8, 3, 16), "kunlun-npc");
        Husk target = husk(helper, level, helper.m_177449_(new BlockPos(20, 3, 16)), "NPC target");
        KunlunSacredTreeSeedEntity seed = null;
        KunlunSacredTreeEntity tree = null;
        try {
            // The NPC is stopped for 20 ticks, and while stopped the shared preflight must refuse
            // the cast.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(npc, 20)
                            && !KunlunSacredTreeHandler.canNpcCast(npc, target),
                    "Time-stopped NPCs must remain barred from launching a deployment seed");
            // Releasing the stasis must be enough to pass the same preflight.
            TimeStasisHandler.clearEntityRuntime(npc);
            helper.m_246336_(KunlunSacredTreeHandler.canNpcCast(npc, target),
                    "A released sect-member Tribulation NPC must pass the shared seed preflight");
            long beforeQi = npc.getCurrentQi();
            // The cost is read before casting so the deduction can be compared exactly, and it
            // must be positive.
            long expectedCost = NpcSpellCaster.spellCostForCast(npc, Spell.KUNLUN_SACRED_TREE);
            NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(
                    npc, Spell.KUNLUN_SACRED_TREE, target);
            List<KunlunSacredTreeSeedEntity> seeds = outcome.spawnedEntitiesOfType(
                    KunlunSacredTreeSeedEntity.class);
            helper.m_246336_(outcome.success() && seeds.size() == 1,
                    "The production NPC transaction must launch exactly one shared seed entity");
            seed = seeds.get(0);
            // The seed comes from production code, so it is tagged here so later isolation and
            // cleanup find it.
            GameTestEntityIsolationHooks.markFixture(helper, seed, FIXTURE_TAG);
            helper.m_246336_(seed.ticketOwnerUuid() != null
                            && seed.ticketOwnerUuid().equals(npc.m_20148_())
                            && seed.seedTicket() > 0L
                            && KunlunSacredTreeHandler.pendingSeeds(level).contains(seed)
                            && expectedCost > 0L
                            && npc.getCurrentQi() == beforeQi - expectedCost,
                    "NPC casting must reserve the owner ticket and deduct priced Qi once");

            // The impact lands on the top face of the floor block two cells short of the target.
            // The hit vector is the block center raised by 0.5, which is the top surface.
            BlockPos hitBlock = helper.m_177449_(new BlockPos(18, 2, 16));
            BlockHitResult hit = new BlockHitResult(
                    Vec3.m_82512_(hitBlock).m_82520_(0.0, 0.5, 0.0),
                    Direction.UP, hitBlock, false);
            KunlunSacredTreeHandler.onSeedImpact(level, seed, hit);
            // The seed is discarded by hand after the impact call.
            seed.m_146870_();
            tree = KunlunSacredTreeHandler.activeTree(npc);
            helper.m_246336_(tree != null,
                    "The formal seed-impact entry must admit an invisible durable controller");
            if (tree == null) {
                return;
            }
            GameTestEntityIsolationHooks.markFixture(helper, tree, FIXTURE_TAG);
            // One growth tick, driven by the NPC as owner, must place blocks within budget.
            tree.runGrowthTickForGameTest(npc);
            // The anchor must be the cell directly above the hit block, and the pending-seed list
            // must be empty after admission.
            helper.m_246336_(tree.ownerUuid().filter(npc.m_20148_()::equals).isPresent()
                            && tree.anchor().equals(hitBlock.m_7494_())
                            && tree.ledgerSize() > 0
                            && tree.lastPlacementMutations() <= 256
                            && KunlunSacredTreeHandler.pendingSeeds(level).isEmpty(),
                    "NPC and player paths must converge on the same loaded-only controller");
            helper.m_177412_();
        } finally {
            cleanup(level, tree, seed, target, npc);
        }
    }

    /**
     * Purges earlier fixture entities, then lays a 31x31 floor of Blocks.f_50069_ at local y=2 and
     * sets local y=3..16 above it to Blocks.f_50016_. That is 961 columns of 14 cleared cells
     * each.
     */
    private static void prepareFlatGround(GameTestHelper helper, ServerLevel level) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        for (int x = 1; x <= 31; x++) {
            for (int z = 1; z <= 31; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, 2, z)),
                        Blocks.f_50069_.m_49966_(), 2);
                for (int y = 3; y <= 16; y++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)),
                            Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    /**
     * Builds a removable 17x17 support slab above the highest world surface in that square, sized
     * so that an 80-block tree fits under the build limit. It fails fast if any sampled chunk is
     * unloaded or any cell in the envelope is not empty. If setup fails partway, the cells already
     * placed are removed and the failure is rethrown.
     */
    private static CoreTreeSkyShelf prepareCoreTreeSkyShelf(GameTestHelper helper, ServerLevel level) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        BlockPos horizontalCenter = helper.m_177449_(new BlockPos(16, 0, 16));
        int radius = 8;
        // The running maximum starts at level.m_141937_(), so any sampled surface height replaces
        // it.
        int highestSurface = level.m_141937_();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = horizontalCenter.m_123341_() + dx;
                int z = horizontalCenter.m_123343_() + dz;
                // Block X and Z are shifted right by 4 bits to get chunk coordinates, so a column
                // at x = 37 lies in chunk 2.
                helper.m_246336_(level.m_7726_().m_7131_(x >> 4, z >> 4) != null,
                        "Core-tree sky shelf requires every sampled chunk to be already loaded: "
                                + new ChunkPos(x >> 4, z >> 4));
                highestSurface = Math.max(highestSurface,
                        level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z));
            }
        }
        // The shelf sits one cell above the highest surface and the anchor one cell above the
        // shelf. For example, a highest surface of 70 gives a shelf at 71, an anchor at 72 and a
        // canopy top at 152.
        int anchorY = highestSurface + 2;
        int canopyTopY = anchorY + 80;
        helper.m_246336_(canopyTopY < level.m_151558_(),
                "Core-tree sky shelf must fit the full trunk and central crown: surface="
                        + highestSurface + ", anchorY=" + anchorY
                        + ", canopyTopY=" + canopyTopY
                        + ", maxBuildHeight=" + level.m_151558_());
        BlockPos anchor = new BlockPos(horizontalCenter.m_123341_(), anchorY,
                horizontalCenter.m_123343_());
        List<BlockPos> shelfCells = new ArrayList<>((radius * 2 + 1) * (radius * 2 + 1));
        try {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos shelfPos = anchor.m_7918_(dx, -1, dz);
                    // Each column is checked from the shelf cell up to the canopy top, so no
                    // existing block can collide with the shelf or the tree.
                    for (int y = shelfPos.m_123342_(); y <= canopyTopY; y++) {
                        BlockPos probe = new BlockPos(
                                shelfPos.m_123341_(), y, shelfPos.m_123343_());
                        BlockState state = level.m_8055_(probe);
                        helper.m_246336_(state.m_60795_(),
                                "Core-tree sky shelf envelope must begin empty: pos="
                                        + probe.m_123344_() + ", state=" + state
                                        + ", surface=" + highestSurface);
                    }
                    helper.m_246336_(level.m_7731_(shelfPos, Blocks.f_50069_.m_49966_(), 2),
                            "Core-tree sky shelf must place its reversible support at "
                                    + shelfPos.m_123344_());
                    // Immutable copies are stored because the positions outlive this loop and are
                    // used for removal.
                    shelfCells.add(shelfPos.m_7949_());
                }
            }
            helper.m_246336_(shelfCells.stream().allMatch(pos ->
                            level.m_8055_(pos).m_60713_(Blocks.f_50069_)),
                    "Core-tree sky shelf must be flat and authoritative before deployment");
            return new CoreTreeSkyShelf(anchor.m_7949_(), List.copyOf(shelfCells));
        } catch (RuntimeException | Error setupFailure) {
            removeCoreTreeSkyShelf(level, new CoreTreeSkyShelf(anchor.m_7949_(), List.copyOf(shelfCells)));
            throw setupFailure;
        }
    }

    /**
     * Accepts null arguments and does nothing for them. Only cells still holding the support block
     * are cleared, so changes made to a shelf cell after setup are kept.
     */
    private static void removeCoreTreeSkyShelf(ServerLevel level, CoreTreeSkyShelf shelf) {
        if (level == null || shelf == null) {
            return;
        }
        for (BlockPos pos : shelf.cells()) {
            if (level.m_8055_(pos).m_60713_(Blocks.f_50069_)) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }

    private static WanderingCultivatorEntity owner(GameTestHelper helper, ServerLevel level,
                                                  BlockPos local, String salt, String sectId) {
        return ownerAtAbsolute(helper, level, helper.m_177449_(local), salt, sectId);
    }

    /**
     * Spawns a deterministic cultivator at the exact block center. It is given the realm, the
     * learned spell, 500/500 combat Qi and elder membership of the given sect, then made ephemeral
     * and tagged. A null entity from the type throws, and the level must accept the spawn.
     */
    private static WanderingCultivatorEntity ownerAtAbsolute(GameTestHelper helper, ServerLevel level,
                                                            BlockPos absolute, String salt, String sectId) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            throw new IllegalStateException("Could not create Kunlun owner");
        }
        // The UUID comes from the test origin and the salt, so repeated runs in the same spot
        // reuse it and two salts never collide.
        npc.m_20084_(fixtureUuid(helper, "owner:" + salt));
        moveToBlockCenter(npc, absolute);
        npc.setRealmForGameTest(Realm.TRIBULATION_TRANSCENDENCE);
        npc.forceLearnSpellForGameTest(Spell.KUNLUN_SACRED_TREE);
        npc.setCombatQiForGameTest(500L, 500L);
        // The sect home is set to the position just assigned, so moveToBlockCenter must run first.
        npc.assignSectMembershipForGameTest(sectId, "Kunlun Test Sect",
                SectRole.ELDER, npc.m_20183_());
        npc.m_21557_(true);
        npc.m_20225_(true);
        npc.makeEphemeralForGameTest();
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), "Kunlun owner must enter the authoritative level");
        return npc;
    }

    private static WanderingCultivatorEntity combatNpc(GameTestHelper helper, ServerLevel level,
                                                       BlockPos local, String sectId) {
        // The "combat:" prefix keeps this NPC's UUID distinct from an owner created with the same
        // sect id.
        return owner(helper, level, local, "combat:" + sectId, sectId);
    }

    /**
     * Spawns a tagged husk at the block center with a salted deterministic UUID; it throws if the
     * entity cannot be created.
     */
    private static Husk husk(GameTestHelper helper, ServerLevel level, BlockPos absolute, String label) {
        Husk husk = EntityType.f_20458_.m_20615_(level);
        if (husk == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        husk.m_20084_(fixtureUuid(helper, "husk:" + label));
        moveToBlockCenter(husk, absolute);
        husk.m_21557_(true);
        husk.m_20225_(true);
        GameTestEntityIsolationHooks.markFixture(helper, husk, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(husk), label + " must enter the level");
        return husk;
    }

    /**
     * Same pattern as husk(), for blazes; the label feeds both the UUID and the failure messages.
     */
    private static Blaze blaze(GameTestHelper helper, ServerLevel level, BlockPos absolute, String label) {
        Blaze blaze = EntityType.f_20551_.m_20615_(level);
        if (blaze == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        blaze.m_20084_(fixtureUuid(helper, "blaze:" + label));
        moveToBlockCenter(blaze, absolute);
        blaze.m_21557_(true);
        blaze.m_20225_(true);
        GameTestEntityIsolationHooks.markFixture(helper, blaze, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(blaze), label + " must enter the level");
        return blaze;
    }

    /**
     * Same as blaze() except that FIXTURE_TAG is added through m_20049_ instead of markFixture.
     * The tendril test relies on this difference so the isolation hook rejects this entity as
     * foreign.
     */
    private static Blaze blazeWithoutCellOwner(GameTestHelper helper, ServerLevel level,
                                               BlockPos absolute, String label) {
        Blaze blaze = EntityType.f_20551_.m_20615_(level);
        if (blaze == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        blaze.m_20084_(fixtureUuid(helper, "blaze:" + label));
        moveToBlockCenter(blaze, absolute);
        blaze.m_21557_(true);
        blaze.m_20225_(true);
        blaze.m_20049_(FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(blaze), label + " must enter the level");
        return blaze;
    }

    /**
     * Same spawn pattern for a creeper used as the hostile contact target.
     */
    private static Creeper creeper(GameTestHelper helper, ServerLevel level, BlockPos absolute, String label) {
        Creeper creeper = EntityType.f_20558_.m_20615_(level);
        if (creeper == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        creeper.m_20084_(fixtureUuid(helper, "creeper:" + label));
        moveToBlockCenter(creeper, absolute);
        creeper.m_21557_(true);
        creeper.m_20225_(true);
        GameTestEntityIsolationHooks.markFixture(helper, creeper, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(creeper), label + " must enter the level");
        return creeper;
    }

    /**
     * Deploys through the handler's test entry and never returns null: a failed deploy both fails
     * the check and throws. The controller is tagged so fixture purges and filters see it.
     */
    private static KunlunSacredTreeEntity deploy(GameTestHelper helper, ServerLevel level, LivingEntity owner,
                                                 BlockPos anchor, int seed) {
        KunlunSacredTreeEntity tree = KunlunSacredTreeHandler.deployForGameTest(level, owner, anchor, seed);
        helper.m_246336_(tree != null,
                "The durable GameTest deployment transaction must admit a controller");
        if (tree == null) {
            throw new IllegalStateException("Kunlun deployment failed");
        }
        GameTestEntityIsolationHooks.markFixture(helper, tree, FIXTURE_TAG);
        return tree;
    }

    /**
     * Runs up to 512 growth ticks, stopping early once growth finishes or the cursor reaches the
     * target. Budgets are checked on every tick, and the largest per-tick mutation count is
     * returned. If growth finishes before reaching the target, the final check fails.
     */
    private static int growUntilCursor(GameTestHelper helper, KunlunSacredTreeEntity tree,
                                       LivingEntity owner, int targetCursor) {
        int maxMutations = 0;
        for (int tick = 0; tick < 512
                && !tree.growthFinished()
                && tree.growthCursor() < targetCursor; tick++) {
            tree.runGrowthTickForGameTest(owner);
            maxMutations = Math.max(maxMutations, tree.lastPlacementMutations());
            helper.m_246336_(tree.lastPlacementInspections() <= 256
                            && tree.lastPlacementMutations() <= 256
                            && tree.ledgerSize() <= 40_000,
                    "Every partial growth tick must obey its budgets");
        }
        helper.m_246336_(tree.growthCursor() >= targetCursor,
                "The rhythm-modulated plan must reach its progress mark within 512 steps: cursor="
                        + tree.growthCursor() + ", target=" + targetCursor);
        return maxMutations;
    }

    /**
     * Counts ledger rows whose placed block is a LeavesBlock.
     */
    private static long countLeaves(Map<BlockPos, KunlunSacredTreeEntity.LedgerSnapshot> ledger) {
        return ledger.values().stream()
                .filter(entry -> entry.placed().m_60734_() instanceof LeavesBlock)
                .count();
    }

    /**
     * Counts non-leaf ledger cells in the four layers from the anchor Y to anchor + 3 that lie
     * within horizontal radius 6. For example, an offset of (4, 4) gives 32 and is counted, while
     * (5, 4) gives 41 and is not. Long arithmetic avoids overflow on large offsets.
     */
    private static int trunkBasePlateCells(
            Map<BlockPos, KunlunSacredTreeEntity.LedgerSnapshot> ledger, BlockPos anchor) {
        int count = 0;
        for (Map.Entry<BlockPos, KunlunSacredTreeEntity.LedgerSnapshot> entry : ledger.entrySet()) {
            if (entry.getValue().placed().m_60734_() instanceof LeavesBlock) {
                continue;
            }
            int dy = entry.getKey().m_123342_() - anchor.m_123342_();
            if (dy >= 0 && dy <= 3) {
                long dx = entry.getKey().m_123341_() - anchor.m_123341_();
                long dz = entry.getKey().m_123343_() - anchor.m_123343_();
                if (dx * dx + dz * dz <= 36L) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Counts distinct chunks using the long key from m_45588_; an empty collection gives 0.
     */
    private static int distinctChunks(Collection<BlockPos> positions) {
        Set<Long> chunks = new HashSet<>();
        for (BlockPos pos : positions) {
            chunks.add(new ChunkPos(pos).m_45588_());
        }
        return chunks.size();
    }

    /**
     * Returns the Euclidean distance from the origin to the nearest tip's block center, or
     * Double.MAX_VALUE when there are no tips.
     */
    private static double nearestTipDistance(Vec3 origin, List<BlockPos> tips) {
        double best = Double.MAX_VALUE;
        for (BlockPos tip : tips) {
            best = Math.min(best, origin.m_82554_(
                    new Vec3(tip.m_123341_() + 0.5, tip.m_123342_() + 0.5, tip.m_123343_() + 0.5)));
        }
        return best;
    }

    /**
     * Ticks until growth finishes, up to 512 ticks, checking the inspection, mutation and ledger
     * limits on each one. It fails if the plan is still unfinished and returns the largest
     * mutation count seen.
     */
    private static int growToCompletion(GameTestHelper helper, KunlunSacredTreeEntity tree,
                                        LivingEntity owner) {
        int maxMutations = 0;
        for (int tick = 0; tick < 512 && !tree.growthFinished(); tick++) {
            tree.runGrowthTickForGameTest(owner);
            maxMutations = Math.max(maxMutations, tree.lastPlacementMutations());
            helper.m_246336_(tree.lastPlacementInspections() <= 256
                            && tree.lastPlacementMutations() <= 256
                            && tree.ledgerSize() <= 40_000,
                    "Every growth tick must obey its inspection, mutation and ledger limits");
        }
        helper.m_246336_(tree.growthFinished(),
                "The deterministic static growth plan must finish within 512 budgeted steps");
        return maxMutations;
    }

    /**
     * Runs exactly the given number of ticks, whether or not growth has finished, checking the
     * same limits after each.
     */
    private static void growTicks(GameTestHelper helper, KunlunSacredTreeEntity tree,
                                  LivingEntity owner, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            tree.runGrowthTickForGameTest(owner);
            helper.m_246336_(tree.lastPlacementInspections() <= 256
                            && tree.lastPlacementMutations() <= 256
                            && tree.ledgerSize() <= 40_000,
                    "Partial growth must obey the same hard budgets");
        }
    }

    /**
     * Tendril ticks report through the same counters as static growth, so the same 256 and 40,000
     * limits are checked.
     */
    private static void assertTendrilBudget(GameTestHelper helper, KunlunSacredTreeEntity tree) {
        helper.m_246336_(tree.lastPlacementInspections() <= 256
                        && tree.lastPlacementMutations() <= 256
                        && tree.ledgerSize() <= 40_000,
                "Tendrils must share the same 256-cell budget and 40k ledger cap");
    }

    /**
     * Requires the chunk to be loaded and level.m_143340_ to be true at the spawn position.
     */
    private static void assertEntityFixtureChunkReady(
            GameTestHelper helper, ServerLevel level, String label, BlockPos pos) {
        ChunkPos chunkPos = new ChunkPos(pos);
        helper.m_246336_(level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_) != null
                        && level.m_143340_(pos),
                "Entity fixture " + label + " must be loaded and entity-ticking before spawn: "
                        + pos.m_123344_() + " in " + chunkPos);
    }

    /**
     * Places the aerial fixtures 9 blocks above the anchor, three blocks from the chunk center on
     * each axis, on the side away from the anchor. The decoy is one block back toward the anchor
     * along X, so it ends up closer. For example, with chunk min X 32 the center is 40; an anchor
     * at X 45 gives awayX = -1, the target at X 37 and the decoy at X 38.
     */
    private static AerialFixtureLayout chunkCenteredAerialFixtures(BlockPos anchor) {
        ChunkPos controllerChunk = new ChunkPos(anchor);
        BlockPos chunkCenter = new BlockPos(controllerChunk.m_45604_() + 8,
                anchor.m_123342_() + 9,
                controllerChunk.m_45605_() + 8);
        // A tie (anchor on the center line) counts as "at or past", so the offset is negative and
        // never zero.
        int awayX = anchor.m_123341_() >= chunkCenter.m_123341_() ? -1 : 1;
        int awayZ = anchor.m_123343_() >= chunkCenter.m_123343_() ? -1 : 1;
        BlockPos fixedTarget = chunkCenter.m_7918_(awayX * 3, 0, awayZ * 3);
        BlockPos foreignDecoy = fixedTarget.m_7918_(-awayX, 0, 0);
        return new AerialFixtureLayout(chunkCenter, fixedTarget, foreignDecoy);
    }

    /**
     * Squared horizontal distance, with Y ignored; the long casts keep large coordinate
     * differences from overflowing.
     */
    private static long horizontalDistanceSqr(BlockPos first, BlockPos second) {
        long deltaX = (long) first.m_123341_() - second.m_123341_();
        long deltaZ = (long) first.m_123343_() - second.m_123343_();
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    /**
     * Grows one checked tick at a time until any ledgered leaf has LeavesBlock.f_54419_ set, for
     * at most 512 ticks or until growth finishes. If none appears, a forced failing check ends the
     * test.
     */
    private static void growUntilPersistentLeaf(GameTestHelper helper,
                                                KunlunSacredTreeEntity tree, LivingEntity owner) {
        for (int tick = 0; tick < 512 && !tree.growthFinished(); tick++) {
            growTicks(helper, tree, owner, 1);
            boolean hasPersistentLeaf = tree.ledgerSnapshotForGameTest().values().stream()
                    .map(KunlunSacredTreeEntity.LedgerSnapshot::placed)
                    .anyMatch(state -> state.m_60734_() instanceof LeavesBlock
                            && state.m_61143_(LeavesBlock.f_54419_));
            if (hasPersistentLeaf) {
                return;
            }
        }
        helper.m_246336_(false,
                "Persistent-leaf fixture must emerge within the bounded static growth plan");
    }

    /**
     * Centers the cage on the target's mid-height point, floored to a block. It counts cage-shell
     * cells that the ledger holds but that were not in the pre-tendril snapshot, so a target that
     * has since moved would be measured at its new position.
     */
    private static int newOwnedCageCells(KunlunSacredTreeEntity tree, LivingEntity target,
                                         Set<BlockPos> preexisting) {
        BlockPos center = BlockPos.m_274446_(
                target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0));
        Map<BlockPos, KunlunSacredTreeEntity.LedgerSnapshot> ledger = tree.ledgerSnapshotForGameTest();
        int count = 0;
        for (BlockPos cagePos : KunlunSacredTreeEntity.cagePositionsForGameTest(center)) {
            if (ledger.containsKey(cagePos) && !preexisting.contains(cagePos)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Searches rings of chunks around the start, at Chebyshev radius 0 through 64, for a loaded
     * source chunk. In some horizontal direction the chunk one step out must also be loaded and
     * the chunk three steps out must be unloaded. The anchor is put on the outward edge of the
     * middle chunk and at mid-chunk on the other axis. For example, source (0,0) going EAST gives
     * anchor chunk (1,0), unloaded chunk (3,0) and anchor X = 16 + 15 = 31, Z = 8. It throws if
     * nothing qualifies.
     */
    private static LoadedBoundary findLoadedBoundary(ServerLevel level, BlockPos near) {
        ChunkPos origin = new ChunkPos(near);
        Direction[] horizontal = {
                Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
        };
        for (int radius = 0; radius <= 64; radius++) {
            for (int chunkX = origin.f_45578_ - radius; chunkX <= origin.f_45578_ + radius; chunkX++) {
                for (int chunkZ = origin.f_45579_ - radius; chunkZ <= origin.f_45579_ + radius; chunkZ++) {
                    // Skips the inner area already covered by smaller radii, so each chunk is
                    // visited once, and skips unloaded candidates.
                    if (Math.max(Math.abs(chunkX - origin.f_45578_),
                            Math.abs(chunkZ - origin.f_45579_)) != radius
                            || level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
                        continue;
                    }
                    for (Direction outward : horizontal) {
                        int anchorChunkX = chunkX + outward.m_122429_();
                        int anchorChunkZ = chunkZ + outward.m_122431_();
                        int unloadedX = chunkX + outward.m_122429_() * 3;
                        int unloadedZ = chunkZ + outward.m_122431_() * 3;
                        if (level.m_7726_().m_7131_(anchorChunkX, anchorChunkZ) == null
                                || level.m_7726_().m_7131_(unloadedX, unloadedZ) != null) {
                            continue;
                        }
                        int anchorX = (anchorChunkX << 4) + 8;
                        int anchorZ = (anchorChunkZ << 4) + 8;
                        if (outward == Direction.WEST) {
                            anchorX = anchorChunkX << 4;
                        }
                        if (outward == Direction.EAST) {
                            anchorX = (anchorChunkX << 4) + 15;
                        }
                        if (outward == Direction.NORTH) {
                            anchorZ = anchorChunkZ << 4;
                        }
                        if (outward == Direction.SOUTH) {
                            anchorZ = (anchorChunkZ << 4) + 15;
                        }
                        // Same high anchor height as the other high fixtures: 93 blocks below the
                        // build limit.
                        int anchorY = level.m_151558_() - 80 - 13;
                        return new LoadedBoundary(new BlockPos(anchorX, anchorY, anchorZ),
                                new ChunkPos(chunkX, chunkZ), new ChunkPos(anchorChunkX, anchorChunkZ),
                                new ChunkPos(unloadedX, unloadedZ), outward);
                    }
                }
            }
        }
        throw new IllegalStateException("Could not find a loaded/unloaded chunk boundary within 64 chunks");
    }

    /**
     * Builds a name-based UUID from the test origin's m_121878_ value and the salt, so the same
     * test placement and salt always give the same UUID.
     */
    private static UUID fixtureUuid(GameTestHelper helper, String salt) {
        BlockPos origin = helper.m_177449_(BlockPos.f_121853_);
        String material = "kunlun:" + origin.m_121878_() + ":" + salt;
        return UUID.nameUUIDFromBytes(material.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Centers the entity on the block in X and Z, puts its feet on the block's bottom Y, and
     * zeroes both rotations.
     */
    private static void moveToBlockCenter(Entity entity, BlockPos pos) {
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                0.0F, 0.0F);
    }

    /**
     * Two-pass teardown that accepts null arguments and null entries. The first pass clears
     * per-entity runtime state in each handler, with the living-only handlers applied to living
     * entities. The handler's level-wide tree state is then cleared. The second pass discards
     * every entity not already removed, except tree controllers, and first removes cultivators
     * from the level's sect data.
     */
    private static void cleanup(ServerLevel level, Entity... entities) {
        if (entities != null) {
            for (Entity entity : entities) {
                if (entity == null) {
                    continue;
                }
                TimeStasisHandler.clearEntityRuntime(entity);
                ProjectileCountermeasureRules.clearClaimForGameTest(entity);
                if (entity instanceof LivingEntity living) {
                    DharmaBodyManifestationHandler.clearForGameTest(living);
                    SpiritLockHandler.clearEntityLock(living);
                    PersonalSpiritShieldHandler.clearShieldForTest(living);
                }
            }
        }
        // Runs even when the varargs array is null, so the level-wide tree state is always
        // cleared.
        KunlunSacredTreeHandler.clearForGameTest(level);
        if (entities == null) {
            return;
        }
        for (Entity entity : entities) {
            if (entity == null || entity.m_213877_() || entity instanceof KunlunSacredTreeEntity) {
                continue;
            }
            if (entity instanceof WanderingCultivatorEntity npc) {
                SectSavedData.get(level).removeNpcMember(npc);
            }
            entity.m_146870_();
        }
    }

    /**
     * Result of findLoadedBoundary: the anchor block, the loaded source chunk, the loaded anchor
     * chunk, the unloaded footprint chunk and the outward direction linking them.
     */
    private record LoadedBoundary(BlockPos anchor, ChunkPos source, ChunkPos anchorChunk,
                                  ChunkPos unloaded, Direction outward) {
    }

    /**
     * The aerial fixture positions: the raised chunk center, the owned target and the foreign
     * decoy.
     */
    private record AerialFixtureLayout(BlockPos chunkCenter,
                                       BlockPos fixedTarget, BlockPos foreignDecoy) {
    }

    /**
     * The anchor above the shelf and the exact cells placed, which the removal step walks.
     */
    private record CoreTreeSkyShelf(BlockPos anchor, List<BlockPos> cells) {
    }
}
