/*
 * Exercises the Kunlun sacred tree end to end. Most tests deploy a controller with a fixed seed
 * through KunlunSacredTreeHandler.deployForGameTest, drive its growth, cleanup or root-strike
 * ticks by hand, and compare its ledger, phase and markers with the live level. Most tests first
 * build terrain: prepareFlatGround for the local plate, or prepareCoreTreeSkyShelf for a shelf
 * with room for the whole crown. Owners, players and targets are then spawned with deterministic
 * UUIDs from fixtureUuid and tagged with FIXTURE_TAG. The grow helpers re-check the per-tick
 * inspection, mutation and ledger limits, and finally blocks call cleanup and shelf removal so
 * handler state, fixture entities and shelf blocks do not carry over into later tests.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.KunlunSacredTreeEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeEntity.LedgerSnapshot;
import com.teldavo.cultivation.entity.KunlunSacredTreeEntity.RootObstacleBurstSnapshot;
import com.teldavo.cultivation.entity.KunlunSacredTreeEntity.RootStrikeSnapshot;
import com.teldavo.cultivation.entity.KunlunSacredTreeSeedEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.KunlunSacredTreeHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.ProjectileCountermeasureRules;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModSounds;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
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
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.Nullable;

/** Kunlun tree build scale/rhythm, safety, replacement, player root strikes and cleanup. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class KunlunSacredTreeGameTests {
    /**
     * Tag handed to GameTestEntityIsolationHooks.markFixture for the fixture entities spawned
     * here: owners, targets, players, seeds and trees. It is public, so other classes can name the
     * same tag.
     */
    public static final String FIXTURE_TAG = "teldavo_gametest:kunlun_sacred_tree_fixture";
    private static final String CORE_BATCH = "kunlunSacredTreeCoreBatch";
    private static final String LIFECYCLE_BATCH = "kunlunSacredTreeLifecycleBatch";
    private static final String PROJECTILE_BATCH = "kunlunSacredTreeProjectileBatch";
    private static final String PROJECTILE_DOME_BATCH = "kunlunSacredTreeProjectileDomeBatch";
    private static final String MOVEMENT_BATCH = "kunlunSacredTreeMovementBatch";
    private static final String EYE_RAY_BATCH = "kunlunSacredTreeEyeRayBatch";
    private static final String PLAYER_BATCH = "kunlunSacredTreePlayerBatch";
    private static final String DOME_BATCH = "kunlunSacredTreeDomeBatch";
    private static final String NPC_BATCH = "kunlunSacredTreeNpcBatch";
    private KunlunSacredTreeGameTests() {}

    /**
     * Grows one fixed-seed tree on a sky shelf in two stages. The ledger is snapshotted at 30% of
     * the planned cursor and again at completion, so the early trunk base plate and leaf share can
     * be compared with the finished tree. Besides the shape checks, the test pins spell metadata,
     * sound registration and the per-tick mutation limit. The finally block clears the tree's
     * handler state and removes the shelf even when a step fails.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = CORE_BATCH, m_177047_ = 2, m_177042_ = 100)
    public static void blockBuiltGiantTreeIsDeterministicAndBudgetBounded(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The default shelf has radius 8, so it covers a 17x17 square centred on the fixture. Its
        // anchor sits two blocks above the highest surface found in that square, which leaves open
        // sky for the crown.
        CoreTreeSkyShelf shelf = prepareCoreTreeSkyShelf(helper, level);
        BlockPos anchor = shelf.anchor();
        WanderingCultivatorEntity owner = null;
        KunlunSacredTreeEntity tree = null;
        try {
            // The owner stands at offset (-6, 0, -6) from the anchor, at anchor height and still
            // inside the radius-8 shelf square, so a shelf cell lies under its feet.
            owner = ownerAtAbsolute(helper, level, anchor.m_7918_(-6, 0, -6), "core-owner", "kunlun-core");
            tree = deploy(helper, level, owner, anchor, 306380801);
            helper.m_246336_(true, "Sacred-tree scale, budgets, root-strike cap/range, NBT schema and Qi cost must not drift");
            // Pins the spell's static metadata and its wiring before any growth runs: ACTIVE type,
            // WOOD element, IMMORTAL tier, zero damage, a Qi cost of 65, both entity types
            // present, and membership in both NpcSpellCaster sets. A change to any of these fails
            // here rather than showing up later as a growth difference.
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
            // The nine sound events in a fixed order. Index i here pairs with index i of
            // expectedSoundRanges, so the two lists must be edited together.
            List<RegistryObject<SoundEvent>> jianmuSounds = List.of(
                    ModSounds.JIANMU_CAST,
                    ModSounds.JIANMU_GERMINATE,
                    ModSounds.JIANMU_GROWTH,
                    ModSounds.JIANMU_ROOT_LAUNCH,
                    ModSounds.JIANMU_ROOT_TRAVEL,
                    ModSounds.JIANMU_ROOT_ENTITY_HIT,
                    ModSounds.JIANMU_ROOT_BREACH,
                    ModSounds.JIANMU_ROOT_IMPACT_NEAR,
                    ModSounds.JIANMU_ROOT_IMPACT_FAR);
            // Expected fixed ranges, matched to the sounds by index. For example,
            // ModSounds.JIANMU_ROOT_IMPACT_FAR at index 8 must report 192 at both queried
            // arguments.
            float[] expectedSoundRanges = {64f, 80f, 48f, 64f, 48f, 72f, 80f, 96f, 192f};
            // Holds each event's path. Set.add returns false for a path already seen, which makes
            // the condition below false and catches two entries that share one path.
            Set<String> soundPaths = new HashSet<>();
            for (int i = 0; i < jianmuSounds.size(); i++) {
                RegistryObject<SoundEvent> registered = jianmuSounds.get(i);
                SoundEvent sound = registered.get();
                float expectedRange = expectedSoundRanges[i];
                // The registry id must equal the event's own location and sit in the
                // teldavo_cultivation namespace. The range must be the same at arguments 0f and
                // 1f, which is what the message calls a fixed range. Float.compare demands an
                // exact match, with no tolerance.
                helper.m_246336_(registered.getId() != null
                        && registered.getId().equals(sound.m_11660_())
                        && "teldavo_cultivation".equals(sound.m_11660_().m_135827_())
                        && !"minecraft".equals(sound.m_11660_().m_135827_())
                        && soundPaths.add(sound.m_11660_().m_135815_())
                        && Float.compare(sound.m_215668_(0f), expectedRange) == 0
                        && Float.compare(sound.m_215668_(1f), expectedRange) == 0,
                    "Every Jianmu sound must be a unique fixed-range mod event: event="
                        + sound.m_11660_() + ", expectedRange=" + expectedRange
                        + ", actualRange=" + sound.m_215668_(1f));
            }
            // After the loop both counts must be nine, so dropping a sound from the list, or two
            // sounds sharing one path, fails here.
            helper.m_246336_(jianmuSounds.size() == 9 && soundPaths.size() == 9,
                "Jianmu must retain all nine original custom sound events");

            // plannedBlockCount comes from the rolled blueprint before any block is placed. The
            // finished ledger is checked separately against its own, looser lower bound of 8_000.
            int planned = tree.plannedBlockCount();
            helper.m_246336_(planned >= 18_000 && planned <= 40_000,
                    "The v2 blueprint must roll a giant but ledger-capped plan: planned=" + planned);
            // Grows until the cursor reaches 30% of the plan by integer division; for example,
            // planned 25_000 gives 7_500. The returned value is the largest per-tick mutation
            // count seen, and it is merged below with the completion phase's maximum so the 256
            // limit covers both phases.
            int maxMutations = growUntilCursor(helper, tree, owner, planned * 3 / 10);
            // Early snapshot taken at the 30% mark. Its leaf share and base plate are compared
            // with the finished tree further down.
            Map<BlockPos, LedgerSnapshot> early = tree.ledgerSnapshotForGameTest();
            // Both early counts are taken from this snapshot before growth continues, because the
            // snapshot is the only record kept of that stage.
            long earlyLeaves = countLeaves(early);
            int earlyBasePlate = trunkBasePlateCells(early, anchor);
            maxMutations = Math.max(maxMutations, growToCompletion(helper, tree, owner));
            Map<BlockPos, LedgerSnapshot> ledger = tree.ledgerSnapshotForGameTest();
            // Counts placed states that carry BlockTags.f_13106_. The result is stored as logs and
            // must reach at least 3_000 below.
            long logs = ledger.values().stream()
                    .filter(entry -> entry.placed().m_204336_(BlockTags.f_13106_))
                    .count();
            long leaves = countLeaves(ledger);
            // True when every ledgered leaf has its LeavesBlock.f_54419_ property set. allMatch is
            // also true for an empty stream, but the separate leaves >= 5_000 condition rules that
            // case out.
            boolean persistentLeaves = ledger.values().stream()
                    .filter(entry -> entry.placed().m_60734_() instanceof LeavesBlock)
                    .allMatch(entry -> entry.placed().m_61143_(LeavesBlock.f_54419_));
            // Highest Y among ledger keys. An empty ledger falls back to the anchor Y, which then
            // fails the height window below.
            int highest = ledger.keySet().stream()
                    .mapToInt(Vec3i::m_123342_)
                    .max()
                    .orElse(anchor.m_123342_());
            int finalBasePlate = trunkBasePlateCells(ledger, anchor);
            // Counts distinct chunks among leaf cells only, so the canopy-spread check ignores
            // trunk and root cells.
            int canopyChunks = distinctChunks(ledger.entrySet().stream()
                    .filter(entry -> entry.getValue().placed().m_60734_() instanceof LeavesBlock)
                    .map(Map.Entry::getKey)
                    .toList());
            helper.m_246336_(tree.growthFinished()
                        && ledger.size() >= 8_000
                        && ledger.size() <= 40_000,
                    "Fixed seed must converge to a giant, capped block plan: ledger=" + ledger.size()
                            + ", planned=" + planned);
            // Height is measured from the anchor: highest - anchorY must lie in 55..80. The
            // message prints one more because both ends are counted; a top cell at anchorY + 60
            // prints height 61.
            helper.m_246336_(logs >= 3_000
                        && leaves >= 5_000
                        && highest - anchor.m_123342_() >= 55
                        && highest - anchor.m_123342_() <= 80
                        && persistentLeaves
                        && canopyChunks >= 3,
                    "The result must be a 56+ high buttressed giant with a persistent, multi-chunk canopy: logs="
                            + logs + ", leaves=" + leaves + ", height="
                            + (highest - anchor.m_123342_() + 1) + ", persistent=" + persistentLeaves
                            + ", canopyChunks=" + canopyChunks + ", ledger=" + ledger.size()
                            + ", planned=" + planned);
            // Integer form of "fewer than 15% leaves", using a long product. For 9_000 early
            // cells, earlyLeaves * 100 < 135_000 allows at most 1_349 leaves. An empty early
            // snapshot fails outright.
            helper.m_246336_(!early.isEmpty() && earlyLeaves * 100 < early.size() * 15L,
                    "At 30% of the plan the canopy must barely have started: leaves=" + earlyLeaves
                            + "/" + early.size());
            // The base plate count at 30% must be positive and equal the final count, so the trunk
            // base is complete early and gains nothing later.
            helper.m_246336_(earlyBasePlate > 0 && earlyBasePlate == finalBasePlate,
                    "At 30% of the plan the trunk base plate must already be complete: "
                            + earlyBasePlate + "/" + finalBasePlate);
            // Foliage majority: for a 20_000 row ledger at least 10_001 leaves are needed, because
            // leaves * 2 must strictly exceed the size.
            helper.m_246336_(leaves * 2 > ledger.size(), "A finished tree must be more than half foliage: leaves="
                    + leaves + "/" + ledger.size());
            helper.m_246336_(maxMutations <= 256,
                    "No synchronous growth step may place more than 256 blocks");
            // Compares every ledger row with the live block at its key, so a row whose world cell
            // changed after placement fails here.
            for (Map.Entry<BlockPos, LedgerSnapshot> entry : ledger.entrySet()) {
                helper.m_246336_(level.m_8055_(entry.getKey()).equals(entry.getValue().placed()),
                        "Every ledger row must describe the authoritative placed block");
            }
            helper.m_177412_();
        } finally {
            // cleanup discards the owner and clears the tree handler for the level, but it never
            // discards the tree entity itself. The shelf is removed afterwards whether or not the
            // checks passed.
            cleanup(level, tree, owner);
            removeCoreTreeSkyShelf(level, shelf);
        }
    }

    /**
     * Grows a high-anchored tree for two ticks, saves it, loads that tag into a detached
     * controller, and compares identity, clock, cursor and ledger. It then repeats the round trip
     * after cleanup has started and drains the restored copy. The restored controller is never
     * added to the level, so its drain works only from the rows it read out of the tag.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = CORE_BATCH, m_177047_ = 2, m_177042_ = 75)
    public static void controllerNbtRoundTripPreservesLedgerAndProgress(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity owner = owner(helper, level, new BlockPos(3, 3, 3), "nbt-owner", "kunlun-nbt");
        BlockPos localAnchor = helper.m_177449_(new BlockPos(16, 3, 16));
        // The anchor keeps the fixture's X and Z but sits 93 below the value of level.m_151558_().
        // With a value of 320 that is Y 227, far above the local plate.
        BlockPos highAnchor = new BlockPos(localAnchor.m_123341_(),
                level.m_151558_() - 80 - 13,
                localAnchor.m_123343_());
        KunlunSacredTreeEntity source = deploy(helper, level, owner, highAnchor, 306380802);
        KunlunSacredTreeEntity restored = null;
        try {
        // Two growth ticks leave the ledger non-empty but unfinished, so the save captures a
        // mid-growth cursor rather than a completed tree.
        growTicks(helper, source, owner, 2);
        // 37 is the value the restored controller must report, so the later check shows the clock
        // is read back from the tag.
        source.setActiveAgeForGameTest(37);
        Map<BlockPos, LedgerSnapshot> before = source.ledgerSnapshotForGameTest();
        // Writes the controller into a fresh tag. SchemaVersion must be 3, so changing the stored
        // layout without updating that number fails here.
        CompoundTag saved = source.m_20240_(new CompoundTag());
        helper.m_246336_(saved.m_128451_("SchemaVersion") == 3,
                "Controllers must persist as schema 3: saved=" + saved.m_128451_("SchemaVersion"));

        // A new controller built from the registered type and never spawned into the level; only
        // its tag-loading path is exercised.
        restored = ModEntities.KUNLUN_SACRED_TREE.get().m_20615_(level);
        helper.m_246336_(restored != null, "A detached controller must be constructible for NBT restore");
        if (restored == null) {
            return;
        }
        // The copy gets the source's UUID before the tag is read, so both objects carry one
        // identity.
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
        // before was taken ahead of the save. Equality with the restored snapshot covers both the
        // original and the placed state of every row, and the 40_000 cap must still hold.
        helper.m_246336_(!before.isEmpty()
                        && restored.ledgerSnapshotForGameTest().equals(before)
                        && restored.ledgerSize() <= 40_000,
                "The exact original/placed block ledger must survive a server restart");

        // Starting cleanup on the source and reloading its new tag into the same restored object
        // shows that the cleaning phase and its reason persist. The ledger must still equal before
        // at this point.
        source.beginCleanup(KunlunSacredTreeEntity.ReleaseReason.TEST_CLEANUP);
        restored.m_20258_(source.m_20240_(new CompoundTag()));
        helper.m_246336_(restored.isCleaning()
                        && restored.releaseReason() == KunlunSacredTreeEntity.ReleaseReason.TEST_CLEANUP
                        && restored.ledgerSnapshotForGameTest().equals(before),
                "A restart during cleanup must preserve its phase and restoration authority");
        // Draining the restored copy must empty its ledger. It works from the rows it loaded,
        // which describe the blocks the source placed.
        helper.m_246336_(restored.drainLoadedCleanupForGameTest() && restored.ledgerSize() == 0,
                "A reloaded cleanup controller must resume and converge on loaded chunks");
        helper.m_177412_();
        } finally {
            // restored is null only when construction failed. Otherwise it is discarded here, and
            // cleanup then handles the source and the owner.
            if (restored != null) {
            restored.m_146870_();
            }
            cleanup(level, source, owner);
        }
    }

    /**
     * Grows until a persistent leaf exists, then makes two edits: one ledgered cell is replaced by
     * another block, and one leaf has only its distance property changed. The age then jumps so
     * that one tick starts expiry cleanup. After draining, every row must be back to its original
     * state, except the replaced cell, which keeps the edit.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = LIFECYCLE_BATCH, m_177047_ = 2, m_177042_ = 100)
    public static void expiryCleansLedgerWithoutOverwritingPlayerChanges(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        prepareFlatGround(helper, level);
        WanderingCultivatorEntity owner = owner(helper, level, new BlockPos(4, 3, 4), "expiry-owner", "kunlun-expiry");
        BlockPos anchor = helper.m_177449_(new BlockPos(16, 3, 16));
        KunlunSacredTreeEntity tree = deploy(helper, level, owner, anchor, 306380803);
        try {
            growUntilPersistentLeaf(helper, tree, owner);
            Map<BlockPos, LedgerSnapshot> before = tree.ledgerSnapshotForGameTest();
            // More than 256 rows means one cleanup tick, limited to 256 inspections, cannot
            // finish, so draining really spans several passes.
            helper.m_246336_(before.size() > 256,
                    "Expiry fixture must span more than one cleanup budget");
        // The first key in snapshot iteration order becomes the third-party cell; which cell that
        // is does not matter.
        BlockPos playerChanged = before.keySet().iterator().next();
        // Picks a leaf other than playerChanged so the two edits never land on one cell.
        // orElseThrow ends the test if no leaf was placed.
        BlockPos distanceDriftedLeaf = before.entrySet().stream()
                .filter(entry -> !entry.getKey().equals(playerChanged))
                .filter(entry -> entry.getValue().placed().m_60734_() instanceof LeavesBlock)
                .map(Map.Entry::getKey)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Expiry fixture must include one persistent leaf"));
        // Simulates a third-party change: the cell now holds Blocks.f_50090_, which no longer
        // matches its placed state, so cleanup must leave it alone.
        level.m_7731_(playerChanged, Blocks.f_50090_.m_49966_(), 3);
        BlockState placedLeaf = before.get(distanceDriftedLeaf).placed();
        // Gives LeavesBlock.f_54418_ a different value: 1 becomes 2, and anything else becomes 1
        // (4 becomes 1, for example). The world then differs from the placed state only in that
        // property.
        int driftedDistance = placedLeaf.m_61143_(LeavesBlock.f_54418_) == 1 ? 2 : 1;
        level.m_7731_(distanceDriftedLeaf,
                placedLeaf.m_61124_(LeavesBlock.f_54418_, driftedDistance),
                3);
        // Sets the age so that the single tick below must start cleanup with reason EXPIRED, as
        // the next check requires.
        tree.setActiveAgeForGameTest(5999);

        tree.m_8119_();
        // The first cleanup tick must stay within 256 inspections and 256 mutations, the same
        // limits the growth ticks are held to.
        helper.m_246336_(tree.isCleaning()
                        && tree.releaseReason() == KunlunSacredTreeEntity.ReleaseReason.EXPIRED
                        && tree.lastCleanupInspections() <= 256
                        && tree.lastCleanupMutations() <= 256,
                "The first expiry tick must enter bounded cleanup");
        helper.m_246336_(tree.drainLoadedCleanupForGameTest() && tree.ledgerSize() == 0,
                "Loaded expiry cleanup must converge and empty the ledger");
        // Expected state per row: the third-party cell keeps Blocks.f_50090_, and every other row,
        // including the distance-drifted leaf, must return to its recorded original.
        for (Map.Entry<BlockPos, LedgerSnapshot> entry : before.entrySet()) {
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
     * Grows a complete tree just under the ceiling, places an aerial and a ground mob beside it,
     * and runs 40 plain ticks with no root request. The activeAge delta proves those ticks ran the
     * ACTIVE branch. Unchanged health, effects, positions and ledger then mean the tree itself did
     * nothing.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = PROJECTILE_BATCH, m_177047_ = 2, m_177042_ = 150)
    public static void grownTreeIsCompletelyPassiveWithoutManualRootRequest(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        prepareFlatGround(helper, level);
        // The tree is anchored high above the fixture, just below the build ceiling.
        BlockPos fixtureCenter = helper.m_177449_(new BlockPos(16, 3, 16));
        BlockPos anchor = new BlockPos(fixtureCenter.m_123341_(),
                level.m_151558_() - 80 - 13,
                fixtureCenter.m_123343_());
        // The owner stands 12 blocks back from the anchor on both horizontal axes, at anchor
        // height.
        WanderingCultivatorEntity owner = ownerAtAbsolute(helper, level, anchor.m_7918_(-12, 0, -12),
                "passive-owner", "kunlun-passive");
        KunlunSacredTreeEntity tree = deploy(helper, level, owner, anchor, 306380804);
        Blaze aerial = null;
        Husk ground = null;
        try {
            growToCompletion(helper, tree, owner);
            // The blaze is 12 above the anchor and offset on +X and +Z; the husk is at anchor
            // height on the other side. One target is near crown height and one at ground level.
            aerial = blaze(helper, level, anchor.m_7918_(6, 12, 3), "passive aerial");
            aerial.m_20242_(true);
            aerial.m_6853_(false);
            ground = husk(helper, level, anchor.m_7918_(-7, 0, -3), "passive ground");
            ground.m_6853_(true);
            // Baselines are captured after growth finishes, so the 40 ticks are measured against a
            // completed tree and idle mobs.
            Map<BlockPos, LedgerSnapshot> staticTree = tree.ledgerSnapshotForGameTest();
            float aerialHealth = aerial.m_21223_();
            float groundHealth = ground.m_21223_();
            Vec3 aerialPosition = aerial.m_20182_();
            Vec3 groundPosition = ground.m_20182_();

            int activeAgeBefore = tree.activeAge();
            for (int tick = 0; tick < 40; tick++) {
                tree.m_8119_();
            }
            // activeAge must rise by exactly 40, one per tick; a tick that skipped the ACTIVE
            // branch would leave a smaller delta.
            helper.m_246336_(tree.activeAge() == activeAgeBefore + 40,
                    "The production ACTIVE branch must execute for every passive observation tick");
            // Tendrils, strike tasks and target markers must all be empty. In this class a root
            // strike is only ever started through requestRootStrike.
            helper.m_246336_(tree.tendrilSnapshotForGameTest().isEmpty()
                        && tree.rootStrikeSnapshotsForGameTest().isEmpty()
                        && tree.activeRootTargetMarkerCount() == 0,
                    "A grown tree must never acquire autonomous tendrils, roots, or markers");
            helper.m_246336_(tree.ledgerSnapshotForGameTest().equals(staticTree),
                    "Without a player click the completed tree ledger must remain unchanged");
            // Exact float and Vec3 equality means any damage, either of the two MobEffects
            // checked, or even a tiny shift fails. Only the tree ticks in this loop, so any change
            // could come only from it.
            helper.m_246336_(aerial.m_21223_() == aerialHealth
                        && ground.m_21223_() == groundHealth
                        && !aerial.m_21023_(MobEffects.f_19597_)
                        && !aerial.m_21023_(MobEffects.f_19614_)
                        && !ground.m_21023_(MobEffects.f_19597_)
                        && !ground.m_21023_(MobEffects.f_19614_)
                        && aerial.m_20182_().equals(aerialPosition)
                        && ground.m_20182_().equals(groundPosition),
                    "Nearby aerial and ground hostiles must remain wholly untouched without a click");
            helper.m_177412_();
        } finally {
            cleanup(level, tree, aerial, ground, owner);
        }
    }

    /**
     * Places a chest, a solid block, water and a waterlogged solid at an anchor on a chunk edge,
     * where the chunk two steps beyond the anchor chunk is unloaded, then grows the tree.
     * Protected blocks must stay out of the ledger, and water may be replaced only when its
     * original is ledgered. The unloaded chunk must stay unloaded and unclaimed, even though the
     * static plan reaches into it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = PROJECTILE_DOME_BATCH, m_177047_ = 2, m_177042_ = 150)
    public static void growthPreservesBlockEntitiesSolidsWaterAndUnloadedChunks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        prepareFlatGround(helper, level);
        WanderingCultivatorEntity owner = owner(helper, level, new BlockPos(4, 3, 4), "safety-owner", "kunlun-safety");
        LoadedBoundary boundary = findLoadedBoundary(level, helper.m_177449_(new BlockPos(16, 3, 16)));
        BlockPos anchor = boundary.anchor();
        // lateral runs along the chunk edge: SOUTH when the outward direction is on the X axis,
        // otherwise EAST. The four fixture cells therefore stay on the anchor's edge column
        // instead of stepping toward the unloaded chunk.
        Direction lateral = boundary.outward().m_122434_() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        BlockPos chestPos = anchor;
        BlockPos solidPos = anchor.m_121945_(lateral);
        BlockPos waterPos = anchor.m_121945_(lateral.m_122424_());
        // The chest sits at the anchor, the solid one step lateral, the water one step the other
        // way, and the waterlogged solid two steps lateral.
        BlockPos waterloggedSolidPos = anchor.m_5484_(lateral, 2);
        BlockState waterloggedSolid = Blocks.f_50086_.m_49966_().m_61124_(BlockStateProperties.f_61362_, true);
        KunlunSacredTreeEntity tree = null;
        boolean forceAdded = false;
        try {
            // forceAdded keeps the boolean this call returns. The finally block repeats the call
            // with false only when it was true, so the release follows only this test's own
            // successful add.
            forceAdded = level.m_8602_(boundary.source().f_45578_, boundary.source().f_45579_, true);
            // Before anything is placed, the source chunk's key must be in level.m_8902_(), and
            // both the source and anchor chunks must be loaded.
            helper.m_246336_(level.m_8902_().contains(boundary.source().m_45588_())
                        && level.m_7726_().m_7131_(boundary.source().f_45578_, boundary.source().f_45579_) != null
                        && level.m_7726_().m_7131_(boundary.anchorChunk().f_45578_, boundary.anchorChunk().f_45579_) != null,
                    "Safety fixture must hold a verified source-chunk ticket");
            final int fixtureFlags = 18;
            level.m_7731_(chestPos, Blocks.f_50087_.m_49966_(), fixtureFlags);
            level.m_7731_(solidPos, Blocks.f_50069_.m_49966_(), fixtureFlags);
            level.m_7731_(waterPos, Blocks.f_49990_.m_49966_(), fixtureFlags);
            level.m_7731_(waterloggedSolidPos, waterloggedSolid, fixtureFlags);
            helper.m_246336_(level.m_7726_().m_7131_(boundary.unloaded().f_45578_, boundary.unloaded().f_45579_) == null,
                    "Safety fixture must begin with a genuinely unloaded footprint chunk");

            tree = deploy(helper, level, owner, anchor, 306380805);
            // Without a plan cell inside the unloaded chunk, the later checks that growth neither
            // loaded nor claimed anything there would pass without testing anything.
            helper.m_246336_(tree.hasNonGroundStaticPlanCellInChunkForGameTest(boundary.unloaded()),
                    "The fixed static crown plan must genuinely enter the unloaded chunk");
            growToCompletion(helper, tree, owner);
            Map<BlockPos, LedgerSnapshot> ledger = tree.ledgerSnapshotForGameTest();
            helper.m_246336_(level.m_7702_(chestPos) != null
                        && level.m_8055_(chestPos).m_60713_(Blocks.f_50087_)
                        && level.m_8055_(solidPos).m_60713_(Blocks.f_50069_)
                        && level.m_8055_(waterloggedSolidPos).equals(waterloggedSolid)
                        && !ledger.containsKey(chestPos)
                        && !ledger.containsKey(solidPos)
                        && !ledger.containsKey(waterloggedSolidPos),
                    "Growth must never overwrite a BlockEntity, solid, or waterlogged solid");
            // Water is the one fixture cell growth may take over. Its row must record water as the
            // original, and the world must no longer hold water there.
            LedgerSnapshot water = ledger.get(waterPos);
            helper.m_246336_(water != null
                        && water.original().m_60713_(Blocks.f_49990_)
                        && !level.m_8055_(waterPos).m_60713_(Blocks.f_49990_),
                    "Water is replaceable only when its exact original state is ledgered");
            // The chunk must still be unloaded after every growth tick, so growth never loaded it
            // as a side effect.
            helper.m_246336_(level.m_7726_().m_7131_(boundary.unloaded().f_45578_, boundary.unloaded().f_45579_) == null,
                    "Growth must not synchronously load the unloaded footprint chunk");
            // No ledger key may map to the unloaded chunk's ChunkPos.
            helper.m_246336_(ledger.keySet().stream()
                        .noneMatch(pos -> new ChunkPos(pos).equals(boundary.unloaded())),
                    "Loaded-only growth must not claim any block in the unloaded footprint chunk");

            // After draining, the water cell must be water again, while the three protected cells
            // still hold what the fixture placed.
            helper.m_246336_(tree.drainLoadedCleanupForGameTest()
                        && level.m_8055_(waterPos).m_60713_(Blocks.f_49990_)
                        && level.m_8055_(chestPos).m_60713_(Blocks.f_50087_)
                        && level.m_8055_(solidPos).m_60713_(Blocks.f_50069_)
                        && level.m_8055_(waterloggedSolidPos).equals(waterloggedSolid),
                    "Cleanup must restore water while retaining protected pre-existing blocks");
            helper.m_177412_();
        } finally {
            // Fixture cells are reset to Blocks.f_50016_ after the tree cleanup, and the chunk is
            // released only if this test added it.
            cleanup(level, tree, owner);
            final int fixtureFlags = 18;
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
     * Spawns a hostile and a same-sect cultivator on two ledgered tree cells, gives both a known
     * motion, and runs 20 plain ticks. Health, motion, effects and ledger must be unchanged, and
     * no tendril or root task may exist.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = MOVEMENT_BATCH, m_177047_ = 2, m_177042_ = 100)
    public static void grownTreeContactIsPassiveWithoutManualRootRequest(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        prepareFlatGround(helper, level);
        WanderingCultivatorEntity owner = owner(helper, level, new BlockPos(4, 3, 4), "contact-owner", "kunlun-contact");
        BlockPos anchor = helper.m_177449_(new BlockPos(16, 3, 16));
        KunlunSacredTreeEntity tree = deploy(helper, level, owner, anchor, 306380806);
        Creeper enemy = null;
        WanderingCultivatorEntity ally = null;
        try {
        growToCompletion(helper, tree, owner);
        // The enemy goes on the first ledger key and the ally on the last, so with at least two
        // rows they stand on different tree cells.
        List<BlockPos> placed = tree.ledgerSnapshotForGameTest().keySet().stream().toList();
        helper.m_246336_(placed.size() >= 2,
            "Passive contact fixture requires two independently owned tree blocks");
        enemy = creeper(helper, level, placed.get(0), "passive contact enemy");
        // The ally is created with the owner's sect id, kunlun-contact, which makes it same-sect.
        ally = ownerAtAbsolute(helper, level, placed.get(placed.size() - 1),
            "passive-contact-ally", "kunlun-contact");
        ally.m_6710_(owner);
        // Both motions are set to (1, 0.2, 1) before the baseline is taken. Only the tree ticks in
        // the loop, so any change to the saved motion would come from the tree.
        enemy.m_20334_(1.0, 0.2, 1.0);
        ally.m_20334_(1.0, 0.2, 1.0);
        float enemyHealth = enemy.m_21223_();
        float allyHealth = ally.m_21223_();
        Vec3 enemyMotion = enemy.m_20184_();
        Vec3 allyMotion = ally.m_20184_();
        Map<BlockPos, LedgerSnapshot> ledger = tree.ledgerSnapshotForGameTest();

        for (int tick = 0; tick < 20; tick++) {
            tree.m_8119_();
        }
        // Enemy and ally get the same four checks; the ally differs only in sharing the owner's
        // sect.
        helper.m_246336_(!enemy.m_21023_(MobEffects.f_19597_)
                && !enemy.m_21023_(MobEffects.f_19614_)
                && enemy.m_21223_() == enemyHealth
                && enemy.m_20184_().equals(enemyMotion),
            "Even a hostile touching tree blocks must not be auto-debuffed, hurt, or bound");
        helper.m_246336_(!ally.m_21023_(MobEffects.f_19597_)
                && !ally.m_21023_(MobEffects.f_19614_)
                && ally.m_21223_() == allyHealth
                && ally.m_20184_().equals(allyMotion),
            "Same-sect contact must remain passive under the same no-click contract");
        helper.m_246336_(tree.ledgerSnapshotForGameTest().equals(ledger)
                && tree.tendrilSnapshotForGameTest().isEmpty()
                && tree.rootStrikeSnapshotsForGameTest().isEmpty(),
            "Contact alone must never mutate the tree or create an attack task");
        helper.m_177412_();
        } finally {
            cleanup(level, tree, enemy, ally, owner);
        }
    }

    /**
     * Three deploys for one owner at three anchors on one high Y. The second retires the first and
     * waits, and the third retires the second and waits on it. The second may leave the level only
     * after the first is drained, and the third activates only after that; each step is checked
     * tick by tick.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = PLAYER_BATCH, m_177047_ = 2, m_177042_ = 100)
    public static void replacementWaitsForPredecessorLedgerCleanup(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        prepareFlatGround(helper, level);
        WanderingCultivatorEntity owner = owner(helper, level, new BlockPos(4, 3, 4), "replacement-owner", "kunlun-replace");
        // All three anchors share this Y, 93 below level.m_151558_(), and differ only in local X
        // (13, 22, 27) at local Z 16.
        int isolatedY = level.m_151558_() - 80 - 13;
        BlockPos firstLocal = helper.m_177449_(new BlockPos(13, 3, 16));
        BlockPos secondLocal = helper.m_177449_(new BlockPos(22, 3, 16));
        BlockPos thirdLocal = helper.m_177449_(new BlockPos(27, 3, 16));
        BlockPos firstAnchor = new BlockPos(firstLocal.m_123341_(), isolatedY, firstLocal.m_123343_());
        BlockPos secondAnchor = new BlockPos(secondLocal.m_123341_(), isolatedY, secondLocal.m_123343_());
        BlockPos thirdAnchor = new BlockPos(thirdLocal.m_123341_(), isolatedY, thirdLocal.m_123343_());
        KunlunSacredTreeEntity first = deploy(helper, level, owner, firstAnchor, 306380807);
        KunlunSacredTreeEntity second = null;
        KunlunSacredTreeEntity third = null;
        try {
        // Ten growth ticks must leave more than 256 rows, so the predecessor's cleanup cannot
        // finish in one budgeted pass.
        growTicks(helper, first, owner, 10);
        helper.m_246336_(first.ledgerSize() > 256,
                "Replacement fixture must own a multi-budget predecessor ledger [ledger="
                        + first.ledgerSize() + ", cursor=" + first.growthCursor() + "]");
        // Deploying again for the same owner must, in one call, move the first tree to cleaning
        // with reason REPLACED and make the handler report the second as active. The second must
        // be left waiting on the first's generation with an empty ledger.
        second = deploy(helper, level, owner, secondAnchor, 306380808);
        helper.m_246336_(first.isCleaning()
                        && first.releaseReason() == KunlunSacredTreeEntity.ReleaseReason.REPLACED
                        && second.isWaitingForPredecessor()
                        && second.predecessorGeneration() == first.generation()
                        && second.ledgerSize() == 0
                        && KunlunSacredTreeHandler.activeTree(owner) == second,
                "A new one-owner tree must atomically retire and wait for its predecessor");

        // A tick on the waiting successor must place nothing while the first tree still holds its
        // ledger.
        second.m_8119_();
        helper.m_246336_(second.isWaitingForPredecessor() && second.ledgerSize() == 0,
                "The successor must not place one block before predecessor restoration");
        // A third deploy chains again: the second moves to cleaning even though it never placed a
        // block, and the third waits on the second's generation.
        third = deploy(helper, level, owner, thirdAnchor, 306380809);
        helper.m_246336_(second.isCleaning()
                        && third.isWaitingForPredecessor()
                        && third.predecessorGeneration() == second.generation(),
                "A third recast must preserve the full predecessor chain");
        // The second tree has nothing to restore, but it must stay present while the first is
        // uncleaned, so m_213877_() must still be false.
        second.m_8119_();
        helper.m_246336_(!second.m_213877_() && second.isCleaning(),
                "An empty middle successor must not acknowledge cleanup ahead of its predecessor");

        helper.m_246336_(first.drainLoadedCleanupForGameTest(),
                "The loaded predecessor ledger must converge during replacement cleanup");
        // Only after the first tree drains does a tick on the second make m_213877_() true.
        second.m_8119_();
        helper.m_246336_(second.m_213877_(),
                "The retired middle generation may acknowledge only after the first is clean");
        // A single tick on the third tree must then take it out of waiting and into the active
        // phase, and one growth tick must place blocks.
        third.m_8119_();
        helper.m_246336_(!third.isWaitingForPredecessor() && third.isActivePhase(),
                "The newest successor may activate only after every predecessor is durably clean");
        growTicks(helper, third, owner, 1);
        helper.m_246336_(third.ledgerSize() > 0,
                "The activated newest successor must grow through the held-owner test seam");
        helper.m_177412_();
        } finally {
            // Entities are handed to cleanup newest first: third, second, first, then the owner.
            cleanup(level, third, second, first, owner);
        }
    }

    /**
     * Builds a protection dome of radius 8 around a core at local (16, 3, 16), deploys an
     * outsider's tree 12 blocks west of the core, and grows it. Every ledger cell centre must lie
     * outside the active formation, at least 500 rows must still exist, and the core and flag
     * cells must be untouched.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = DOME_BATCH, m_177047_ = 2, m_177042_ = 150)
    public static void enemyDomeBoundaryRejectsCrossShellGrowth(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        prepareFlatGround(helper, level);
        BlockPos coreLocal = new BlockPos(16, 3, 16);
        BlockPos flagLocal = new BlockPos(17, 3, 16);
        FormationCorePlateBlockEntity core = null;
        WanderingCultivatorEntity owner = null;
        KunlunSacredTreeEntity tree = null;
        // The terrain snapshot is closed by try-with-resources, after the inner finally has
        // cleaned up the tree and the dome.
        try (FivePeaksSealGameTestSupport.TerrainSnapshot domeTerrain =
                new FivePeaksSealGameTestSupport.TerrainSnapshot(helper, level)) {
            try {
                core = FivePeaksSealGameTestFixtures.protectionDome(helper, level, coreLocal, flagLocal, 8, domeTerrain);
                // The owner's sect id is kunlun-outsider, which the message treats as unlinked to
                // the dome, so the dome is enemy territory for this tree.
                owner = owner(helper, level, new BlockPos(2, 3, 16), "dome-owner", "kunlun-outsider");
                BlockPos anchor = helper.m_177449_(new BlockPos(4, 3, 16));
                tree = deploy(helper, level, owner, anchor, 306380809);
                growToCompletion(helper, tree, owner);
                Map<BlockPos, LedgerSnapshot> ledger = tree.ledgerSnapshotForGameTest();
                helper.m_246336_(ledger.size() >= 500,
                        "An enemy dome must clip only forbidden growth, not suppress the whole tree");
                // Each ledger cell is tested at its block centre (+0.5 on every axis) against the
                // dome's SECT_PROTECTION formation.
                for (BlockPos pos : ledger.keySet()) {
                    helper.m_246336_(!core.containsActiveFormation(FormationType.SECT_PROTECTION,
                                    pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D),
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
                // Nested finally, so cleanupDome runs even when cleanup fails.
                try {
                    cleanup(level, tree, owner);
                } finally {
                    FivePeaksSealGameTestSupport.cleanupDome(core);
                }
            }
        }
    }

    /**
     * Walks the NPC cast path. A time-stopped NPC and a Body Integration NPC must both fail
     * canNpcCast, and a Mahayana NPC must pass. The cast must spawn one seed and take the priced
     * Qi once. Feeding a hit to onSeedImpact must then register a tree anchored by the hit block,
     * whose first growth tick places blocks within budget.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = NPC_BATCH, m_177047_ = 2, m_177042_ = 100)
    public static void npcProductionCastLaunchesSharedSeedAndImpactDeploysTree(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        prepareFlatGround(helper, level);
        // combatNpc reuses owner, which sets Tribulation Transcendence; the realm is lowered here
        // so the realm gate can be tested.
        WanderingCultivatorEntity npc = combatNpc(helper, level, new BlockPos(8, 3, 16), "kunlun-npc");
        npc.setRealmForGameTest(Realm.BODY_INTEGRATION);
        Husk target = husk(helper, level, helper.m_177449_(new BlockPos(20, 3, 16)), "NPC target");
        KunlunSacredTreeSeedEntity seed = null;
        KunlunSacredTreeEntity tree = null;
        try {
            // The NPC is stopped for 20 ticks. The check needs both the stop to succeed and
            // canNpcCast to refuse afterwards.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(npc, 20)
                            && !KunlunSacredTreeHandler.canNpcCast(npc, target),
                    "Time-stopped NPCs must remain barred from launching a deployment seed");
            // Stasis is cleared, so the next refusal can come only from the realm.
            TimeStasisHandler.clearEntityRuntime(npc);
            helper.m_246336_(!KunlunSacredTreeHandler.canNpcCast(npc, target),
                    "Body Integration must remain below the immortal-spell NPC gate");
            npc.setRealmForGameTest(Realm.MAHAYANA);
        helper.m_246336_(KunlunSacredTreeHandler.canNpcCast(npc, target),
                "A released sect-member Mahayana NPC must pass the shared seed preflight");
        // Qi and the expected price are read before the cast, so the later equality shows exactly
        // one deduction of that price.
        long beforeQi = npc.getCurrentQi();
        long expectedCost = NpcSpellCaster.spellCostForCast(npc, Spell.KUNLUN_SACRED_TREE);
        NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(npc, Spell.KUNLUN_SACRED_TREE, target);
        // Only seed entities among those the cast spawned are kept, and exactly one must exist.
        List<KunlunSacredTreeSeedEntity> seeds = outcome.spawnedEntitiesOfType(KunlunSacredTreeSeedEntity.class);
        helper.m_246336_(outcome.success() && seeds.size() == 1,
                "The production NPC transaction must launch exactly one shared seed entity");
            seed = seeds.get(0);
            GameTestEntityIsolationHooks.markFixture(helper, seed, FIXTURE_TAG);
            helper.m_246336_(seed.ticketOwnerUuid() != null
                        && seed.ticketOwnerUuid().equals(npc.m_20148_())
                        && seed.seedTicket() > 0L
                        && KunlunSacredTreeHandler.pendingSeeds(level).contains(seed)
                        && expectedCost > 0
                        && npc.getCurrentQi() == beforeQi - expectedCost,
                "NPC casting must reserve the owner ticket and deduct priced Qi once");

        // The hit lands on the top face of the plate block at local (18, 2, 16), with the hit
        // point 0.5 above Vec3.m_82512_(hitBlock). The tree's anchor is later compared with
        // hitBlock.m_7494_().
        BlockPos hitBlock = helper.m_177449_(new BlockPos(18, 2, 16));
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(hitBlock).m_82520_(0.0D, 0.5D, 0.0D),
                Direction.UP, hitBlock, false);
        KunlunSacredTreeHandler.onSeedImpact(level, seed, hit);
            seed.m_146870_();
            // The handler, not deploy, created this controller, so it is fetched through
            // activeTree and tagged as a fixture only afterwards.
            tree = KunlunSacredTreeHandler.activeTree(npc);
            helper.m_246336_(tree != null,
                    "The formal seed-impact entry must admit an invisible durable controller");
            if (tree == null) {
                return;
            }
            GameTestEntityIsolationHooks.markFixture(helper, tree, FIXTURE_TAG);
            // One growth tick, with the NPC as holder, must place at least one block within the
            // 256 mutation limit and leave no pending seeds.
            tree.runGrowthTickForGameTest(npc);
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
     * Purges earlier fixture entities, then writes Blocks.f_50069_ at local Y 2 and
     * Blocks.f_50016_ from Y 3 to 16 across local X and Z 1..31. Each test therefore gets the same
     * floor and the same empty space above it, whatever ran before. Cells at local 0 and above Y
     * 16 are not touched.
     */
    private static void prepareFlatGround(GameTestHelper helper, ServerLevel level) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        for (int x = 1; x <= 31; x++) {
            for (int z = 1; z <= 31; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, 2, z)), Blocks.f_50069_.m_49966_(), 2);
                for (int y = 3; y <= 16; y++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }


    /**
     * Builds a radius-14 shelf and spawns a fake player and a wolf target. It waits until the wolf
     * is in both the UUID and the spatial entity index, then deploys and grows the tree and hands
     * off to the exact-entity scenario. Cleanup is split: setup failures clean up where they
     * happen, the timeout path removes only entities and shelf, and the scenario's own finally
     * covers the normal path.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = EYE_RAY_BATCH, m_177047_ = 2, m_177042_ = 400)
    public static void playerEyeRayLocksExactEntityAndIgnoresInterveningObstacles(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        CoreTreeSkyShelf shelf = prepareCoreTreeSkyShelf(helper, level, 14);
        BlockPos anchor = shelf.anchor();
        ServerPlayer caster = null;
        Wolf target = null;
        try {
            // The caster is 12 blocks on -X and 20 above the anchor; the wolf is 14 blocks on +X
            // and 12 above, on the far side of the anchor.
            caster = fakePlayer(helper, level, anchor.m_7918_(-12, 20, 0),
                "root-entity-caster", "KunlunEntity");
            target = wolf(helper, level, anchor.m_7918_(14, 12, 0), "exact root target");
            target.m_20242_(true);
        } catch (RuntimeException | Error setupFailure) {
            cleanup(level, null, target, caster);
            removeCoreTreeSkyShelf(level, shelf);
            throw setupFailure;
        }
        // Effectively final copies for the lambdas below.
        ServerPlayer indexedCaster = caster;
        Wolf indexedTarget = target;
        // The target gets up to 20 rescheduled ticks to be indexed. The tree is deployed only
        // after that, so no tree exists when the timeout cleanup runs, which is why that cleanup
        // handles only entities and shelf.
        awaitEntityIndexed(helper, level, indexedTarget, 20, () -> {
            KunlunSacredTreeEntity tree = null;
            try {
                tree = deploy(helper, level, indexedCaster, anchor, 306380816);
                growToCompletion(helper, tree, indexedCaster);
            } catch (RuntimeException | Error setupFailure) {
                cleanup(level, tree, indexedTarget, indexedCaster);
                removeCoreTreeSkyShelf(level, shelf);
                throw setupFailure;
            }
            exerciseExactEntityRootScenario(helper, level, indexedCaster, tree, indexedTarget, shelf);
        }, () -> {
            indexedTarget.m_146870_();
            indexedCaster.m_146870_();
            removeCoreTreeSkyShelf(level, shelf);
        });
    }

    /**
     * Uses the same waiting pattern with two targets: a wolf that is killed, and a cultivator that
     * joins the caster's sect. Each change happens after the target's root request is accepted and
     * before the first root tick. The caster's cultivation tag is saved before its sect changes
     * and restored on every exit path.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = EYE_RAY_BATCH, m_177047_ = 2, m_177042_ = 400)
    public static void exactEntityRootRetiresLoadedDeadAndFriendlyTargetsBeforeFirstHit(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The reclaimable shelf lets the anchor drop to just under the build ceiling when the
        // natural surface leaves too little headroom.
        CoreTreeSkyShelf shelf = prepareReclaimableCoreTreeSkyShelf(helper, level, 14);
        BlockPos anchor = shelf.anchor();
        ServerPlayer caster = null;
        Wolf deadTarget = null;
        WanderingCultivatorEntity friendlyTarget = null;
        KunlunSacredTreeEntity tree = null;
        // Derived from fixtureUuid, so the sect id is tied to this test's template position.
        final String friendshipSectId = "kunlun-pre-hit-" + fixtureUuid(helper, "root-invalid-friendship");
        // One-element array so the lambda below can store the caster's serialized cultivation
        // before it is changed; restoreCasterCultivation reads element 0.
        final CompoundTag[] previousCasterCultivation = {null};
        try {
            caster = fakePlayer(helper, level, anchor.m_7918_(-12, 20, 0),
                "root-invalid-caster", "KunlunInvalid");
            // Without a cultivation capability the friendship setup cannot be made, so the test
            // throws instead of continuing.
            CultivationCapability.get(caster).ifPresentOrElse(cultivation -> {
                previousCasterCultivation[0] = cultivation.serializeNBT().m_6426_();
                cultivation.setSectDisplay(friendshipSectId, friendshipSectId, SectRole.OUTER_DISCIPLE.id());
            }, () -> {
                throw new IllegalStateException("The root friendship caster must expose cultivation data");
            });
            deadTarget = wolf(helper, level, anchor.m_7918_(14, 12, -6), "pre-hit dead exact root target");
            // The friendly target starts with an empty sect id and joins friendshipSectId only
            // after its strike has been accepted.
            friendlyTarget = ownerAtAbsolute(helper, level, anchor.m_7918_(14, 12, 6),
                "pre-hit-friendly-target", "");
            deadTarget.m_20242_(true);
            friendlyTarget.m_20242_(true);
            tree = deploy(helper, level, caster, anchor, 306380821);
            growToCompletion(helper, tree, caster);
        } catch (RuntimeException | Error setupFailure) {
            restoreCasterCultivation(caster, previousCasterCultivation);
            cleanup(level, tree, deadTarget, friendlyTarget, caster);
            removeCoreTreeSkyShelf(level, shelf);
            throw setupFailure;
        }
        ServerPlayer indexedCaster = caster;
        Wolf indexedDeadTarget = deadTarget;
        WanderingCultivatorEntity indexedFriendlyTarget = friendlyTarget;
        KunlunSacredTreeEntity indexedTree = tree;
        // Shared by both nested waits. The tree already exists at this point, so unlike the first
        // eye-ray test it is part of the timeout cleanup.
        Runnable timeoutCleanup = () -> {
            restoreCasterCultivation(indexedCaster, previousCasterCultivation);
            cleanup(level, indexedTree, indexedDeadTarget, indexedFriendlyTarget, indexedCaster);
            removeCoreTreeSkyShelf(level, shelf);
        };
        // Waits for the dead target, then for the friendly target, each for up to 20 ticks, before
        // running the scenario.
        awaitEntityIndexed(helper, level, indexedDeadTarget, 20, () -> awaitEntityIndexed(helper, level,
                indexedFriendlyTarget, 20, () -> exercisePreHitInvalidEntityRetirement(helper, level,
                indexedCaster, indexedTree, indexedDeadTarget, indexedFriendlyTarget,
                friendshipSectId, previousCasterCultivation, shelf), timeoutCleanup), timeoutCleanup);
    }

    /**
     * Runs two accepted-then-invalid root tasks in turn on one tree: first the target dies, then a
     * second target becomes friendly, each between acceptance and the first root tick. After one
     * tick, each task, marker and slot must be gone, with the ledger, nearby terrain, burst count
     * and target state unchanged. The second acceptance also proves the first task freed its slot.
     */
    private static void exercisePreHitInvalidEntityRetirement(GameTestHelper helper, ServerLevel level,
            ServerPlayer caster, KunlunSacredTreeEntity tree, Wolf deadTarget,
            WanderingCultivatorEntity friendlyTarget, String friendshipSectId,
            CompoundTag[] previousCasterCultivation, CoreTreeSkyShelf shelf) {
        try {
            // Aims at 55% of the entity's height above its position, the same fraction the other
            // entity scenarios use.
            Vec3 deadAimPoint = deadTarget.m_20182_().m_82520_(
                    0.0, deadTarget.m_20206_() * 0.55D, 0.0);
            // The eye is moved to the aim point's height first, so aimPlayerAt produces a level
            // pitch toward the target.
            alignPlayerEyeHeight(caster, deadAimPoint.f_82480_);
            Vec3 deadLook = aimPlayerAt(caster, deadAimPoint);
            helper.m_246336_(tree.requestRootStrike(level, caster, deadLook)
                            == KunlunSacredTreeEntity.RootStrikeRequestResult.ACCEPTED,
                    "The pre-hit death fixture must allocate one real UUID-locked entity root");
            List<RootStrikeSnapshot> deadSnapshots = tree.rootStrikeSnapshotsForGameTest();
            helper.m_246336_(deadSnapshots.size() == 1
                            && deadTarget.m_20148_().equals(deadSnapshots.get(0).targetUuid())
                            && !deadSnapshots.get(0).targetHit()
                            && tree.activeRootTargetMarkerCount() == 1,
                    "The pre-hit death fixture must begin with one task and one target marker");
            // Baselines taken before the target dies: the ledger, every block around the first
            // two-block root step, and the burst count.
            RootStrikeSnapshot deadInitial = deadSnapshots.get(0);
            Map<BlockPos, LedgerSnapshot> deadLedger = tree.ledgerSnapshotForGameTest();
            Map<BlockPos, BlockState> deadTerrain = firstRootStepTerrainSnapshot(level, deadInitial);
            int deadBursts = tree.rootObstacleBurstCountForGameTest();
            // Motion is zeroed and health set to 0. The next check needs the entity to stay
            // UUID-indexed and not removed, so the tree sees a dead but loaded target.
            deadTarget.m_20256_(Vec3.f_82478_);
            deadTarget.m_21153_(0.0F);
            Vec3 deadPosition = deadTarget.m_20182_();
            Vec3 deadMotion = deadTarget.m_20184_();
            helper.m_246336_(level.m_8791_(deadTarget.m_20148_()) == deadTarget
                            && !deadTarget.m_6084_() && !deadTarget.m_213877_(),
                    "The death regression requires the exact dead identity to remain loaded");

            tree.runRootStrikeTickForGameTest(caster);

            // A squared distance under 1.0e-8 means the target moved less than 1.0e-4 blocks.
            helper.m_246336_(tree.activeRootStrikeCount() == 0
                            && tree.rootStrikeSnapshotsForGameTest().isEmpty()
                            && tree.activeRootTargetMarkerCount() == 0
                            && deadTarget.m_20182_().m_82557_(deadPosition) < 1.0e-8D
                            && deadTarget.m_20184_().m_82557_(deadMotion) < 1.0e-8D
                            && !deadTarget.m_21023_(MobEffects.f_19597_)
                            && tree.ledgerSnapshotForGameTest().equals(deadLedger)
                            && firstRootStepTerrainSnapshot(level, deadInitial).equals(deadTerrain)
                            && tree.rootObstacleBurstCountForGameTest() == deadBursts,
                    "A loaded target that dies before first contact must release its task, marker, and slot without terrain, ledger, movement, slow, or burst effects");

            Vec3 friendlyAimPoint = friendlyTarget.m_20182_().m_82520_(
                    0.0, friendlyTarget.m_20206_() * 0.55D, 0.0);
            alignPlayerEyeHeight(caster, friendlyAimPoint.f_82480_);
            Vec3 friendlyLook = aimPlayerAt(caster, friendlyAimPoint);
            helper.m_246336_(tree.requestRootStrike(level, caster, friendlyLook)
                            == KunlunSacredTreeEntity.RootStrikeRequestResult.ACCEPTED,
                    "The released slot must accept a second real UUID-locked entity root");
            List<RootStrikeSnapshot> friendlySnapshots = tree.rootStrikeSnapshotsForGameTest();
            helper.m_246336_(friendlySnapshots.size() == 1
                            && friendlyTarget.m_20148_().equals(friendlySnapshots.get(0).targetUuid())
                            && !friendlySnapshots.get(0).targetHit()
                            && tree.activeRootTargetMarkerCount() == 1,
                    "The pre-hit friendship fixture must begin with one task and one marker");
            RootStrikeSnapshot friendlyInitial = friendlySnapshots.get(0);
            Map<BlockPos, LedgerSnapshot> friendlyLedger = tree.ledgerSnapshotForGameTest();
            Map<BlockPos, BlockState> friendlyTerrain =
                    firstRootStepTerrainSnapshot(level, friendlyInitial);
            int friendlyBursts = tree.rootObstacleBurstCountForGameTest();
            // The friendly target joins the caster's sect after acceptance; its current block
            // position is passed along.
            friendlyTarget.assignSectMembershipForGameTest(friendshipSectId, friendshipSectId,
                    SectRole.OUTER_DISCIPLE, friendlyTarget.m_20183_());
            friendlyTarget.m_20256_(Vec3.f_82478_);
            Vec3 friendlyPosition = friendlyTarget.m_20182_();
            Vec3 friendlyMotion = friendlyTarget.m_20184_();
            float friendlyHealth = friendlyTarget.m_21223_();
            // Both entities must resolve to friendshipSectId through sectIdOf while byId finds no
            // entry, matching the message's case of friendship without a persistent roster row.
            SectSavedData sects = SectSavedData.get(level);
            helper.m_246336_(level.m_8791_(friendlyTarget.m_20148_()) == friendlyTarget
                            && friendlyTarget.m_6084_()
                            && friendshipSectId.equals(sects.sectIdOf(caster))
                            && friendshipSectId.equals(sects.sectIdOf(friendlyTarget))
                            && sects.byId(friendshipSectId).isEmpty(),
                    "The friendship regression requires the loaded identity to enter the tree owner's cast-time sect"
                            + " without a persistent roster row");

            tree.runRootStrikeTickForGameTest(caster);

            helper.m_246336_(tree.activeRootStrikeCount() == 0
                            && tree.rootStrikeSnapshotsForGameTest().isEmpty()
                            && tree.activeRootTargetMarkerCount() == 0
                            && friendlyTarget.m_20182_().m_82557_(friendlyPosition) < 1.0e-8D
                            && friendlyTarget.m_20184_().m_82557_(friendlyMotion) < 1.0e-8D
                            && friendlyTarget.m_21223_() == friendlyHealth
                            && !friendlyTarget.m_21023_(MobEffects.f_19597_)
                            && tree.ledgerSnapshotForGameTest().equals(friendlyLedger)
                            && firstRootStepTerrainSnapshot(level, friendlyInitial).equals(friendlyTerrain)
                            && tree.rootObstacleBurstCountForGameTest() == friendlyBursts,
                    "A loaded target that becomes friendly before first contact must release its task, marker,"
                            + " and slot without terrain, ledger, movement, damage, slow, or burst effects");
            helper.m_177412_();
        } finally {
            // Restores the caster's cultivation before cleanup discards the entities.
            restoreCasterCultivation(caster, previousCasterCultivation);
            cleanup(level, tree, deadTarget, friendlyTarget, caster);
            removeCoreTreeSkyShelf(level, shelf);
        }
    }

    /**
     * Returns without acting for a null caster, a null or empty array, or a null element. Setup
     * that failed before the tag was captured therefore skips the restore.
     */
    private static void restoreCasterCultivation(ServerPlayer caster, CompoundTag[] previousCultivation) {
        if (caster == null || previousCultivation == null || previousCultivation.length == 0
                || previousCultivation[0] == null) {
            return;
        }
        CultivationCapability.get(caster).ifPresent(cultivation ->
                cultivation.deserializeNBT(previousCultivation[0].m_6426_()));
    }

    /**
     * Snapshots every block around the first root step. The tip lies two blocks from the origin
     * toward the target point, or at the origin for a zero-length path, and the box spanning
     * origin and tip is grown by 3. For origin (0, 100, 0) and target (10, 100, 0), the tip is (2,
     * 100, 0) and the box runs from (-3, 97, -3) to (5, 103, 3). Map.copyOf returns an
     * unmodifiable map whose equals compares entry by entry.
     */
    private static Map<BlockPos, BlockState> firstRootStepTerrainSnapshot(
            ServerLevel level, RootStrikeSnapshot snapshot) {
        Vec3 delta = snapshot.targetPoint().m_82546_(snapshot.origin());
        Vec3 firstTip = delta.m_82556_() < 1.0e-12D
                ? snapshot.origin()
                : snapshot.origin().m_82549_(delta.m_82541_().m_82490_(2.0D));
        AABB scan = new AABB(snapshot.origin(), firstTip).m_82400_(3.0D);
        BlockPos min = BlockPos.m_274561_(scan.f_82288_, scan.f_82289_, scan.f_82290_);
        BlockPos max = BlockPos.m_274561_(scan.f_82291_, scan.f_82292_, scan.f_82293_);
        Map<BlockPos, BlockState> terrain = new LinkedHashMap<>();
        for (BlockPos pos : BlockPos.m_121940_(min, max)) {
            terrain.put(pos.m_7949_(), level.m_8055_(pos));
        }
        return Map.copyOf(terrain);
    }

    /**
     * First stops the caster and requires the request to return INVALID_REQUEST without creating a
     * task or marker, then clears stasis and hands off. Failures in this stage clean up here,
     * because the later stage's finally has not started yet.
     */
    private static void exerciseExactEntityRootScenario(GameTestHelper helper, ServerLevel level,
            ServerPlayer caster, KunlunSacredTreeEntity tree, Wolf target, CoreTreeSkyShelf shelf) {
        try {
            Vec3 exactAimPoint = target.m_20182_().m_82520_(
                    0.0, target.m_20206_() * 0.55D, 0.0);
            alignPlayerEyeHeight(caster, exactAimPoint.f_82480_);
            Vec3 look = aimPlayerAt(caster, exactAimPoint);
            helper.m_246336_(ServerPlayer.class.isInstance(caster)
                        && tree.ownerUuid().filter(caster.m_20148_()::equals).isPresent(),
                    "Root requests must be invoked by the owning ServerPlayer, never an NPC");
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(caster, 20),
                    "The authoritative root caster must enter the stopped-time fixture");
            helper.m_246336_(tree.requestRootStrike(level, caster, look)
                            == KunlunSacredTreeEntity.RootStrikeRequestResult.INVALID_REQUEST
                            && tree.activeRootStrikeCount() == 0
                            && tree.activeRootTargetMarkerCount() == 0,
                    "A stopped owner must fail closed without allocating a task or marker");
            TimeStasisHandler.clearEntityRuntime(caster);
            helper.m_246336_(!TimeStasisHandler.isEntityStopped(caster),
                    "Clearing the fixture must release the root caster before a live request");
        } catch (RuntimeException | Error setupFailure) {
            cleanup(level, tree, target, caster);
            removeCoreTreeSkyShelf(level, shelf);
            throw setupFailure;
        }
        executeExactEntityRootScenario(helper, level, caster, tree, target, shelf);
    }

    /**
     * Drives one entity strike end to end: acceptance with a UUID lock, then two walls on the path
     * that each burst once without ending the task. Next come a sideways target move that the
     * marker follows and the hit on the target. Last, a target that turns friendly after the hit
     * must end the task with no further effects.
     */
    private static void executeExactEntityRootScenario(GameTestHelper helper, ServerLevel level,
            ServerPlayer caster, KunlunSacredTreeEntity tree, Wolf target, CoreTreeSkyShelf shelf) {
        Creeper bystander = null;
        try {
            Vec3 exactAimPoint = target.m_20182_().m_82520_(
                    0.0, target.m_20206_() * 0.55D, 0.0);
            alignPlayerEyeHeight(caster, exactAimPoint.f_82480_);
            Vec3 look = aimPlayerAt(caster, exactAimPoint);
            // Health baseline; the wall and bystander checks require it unchanged until the real
            // hit.
            float targetHealth = target.m_21223_();

            KunlunSacredTreeEntity.RootStrikeRequestResult requestResult =
                    tree.requestRootStrike(level, caster, look);
            // The message includes the stasis and indexing state, so a rejection shows which
            // precondition was missing.
            helper.m_246336_(requestResult
                            == KunlunSacredTreeEntity.RootStrikeRequestResult.ACCEPTED,
                    "A real FakePlayer eye ray must acquire the exact living target; actual="
                            + requestResult + ", casterStopped="
                            + TimeStasisHandler.isEntityStopped(caster)
                            + ", uuidIndexed=" + (level.m_8791_(target.m_20148_()) == target));
            List<RootStrikeSnapshot> snapshots = tree.rootStrikeSnapshotsForGameTest();
            helper.m_246336_(snapshots.size() == 1,
                    "One accepted click must create exactly one root task");
            RootStrikeSnapshot initial = snapshots.get(0);
            helper.m_246336_(initial.targetKind()
                            == KunlunSacredTreeEntity.RootStrikeTargetKind.ENTITY
                            && target.m_20148_().equals(initial.targetUuid())
                            && initial.targetBlock() == null,
                    "The server resolver must preserve the exact entity UUID identity: expected="
                            + target.m_20148_() + ", actualKind=" + initial.targetKind()
                            + ", actualUuid=" + initial.targetUuid()
                            + ", actualBlock=" + initial.targetBlock());
            // The target point may lie anywhere in the wolf's box grown by 0.05, because the aim
            // point follows the entity rather than the clicked position.
            helper.m_246336_(target.m_20191_().m_82400_(0.05D).m_82390_(initial.targetPoint()),
                    "The entity aim point may track live motion but must remain on the same target");
            assertUpperTrunkOrigin(helper, tree, initial);
            // Exactly one marker, and it must sit above the top of the target's box.
            helper.m_246336_(tree.activeRootTargetMarkerCount() == 1
                            && initial.markerPosition().f_82480_ > target.m_20191_().f_82292_,
                    "The accepted click must create one marker above the selected entity");
            // The first wall replaces the cell holding the root's origin. That cell must be a
            // ledger row whose world state still matches its placed state.
            BlockPos staleClaimWall = BlockPos.m_274446_(initial.origin());
            LedgerSnapshot staleClaim =
                    tree.ledgerSnapshotForGameTest().get(staleClaimWall);
            helper.m_246336_(staleClaim != null
                            && level.m_8055_(staleClaimWall).equals(staleClaim.placed()),
                    "The first wall fixture must replace a genuinely owned launch-root cell");

            // The second wall goes on the first empty, unowned cell without a block entity, found
            // 10/20 to 16/20 of the way from origin to target and excluding the first wall.
            BlockPos distantWall = findUnownedAirPathCell(helper, level, tree,
                    initial.origin(), initial.targetPoint(), 10, 16, Set.of(staleClaimWall));
            // At least 8 blocks between the walls, so the root must travel clear before reaching
            // the second.
            helper.m_246336_(Vec3.m_82512_(staleClaimWall)
                            .m_82554_(Vec3.m_82512_(distantWall)) >= 8.0D,
                    "Two ordinary-stone walls require a visible clear segment between them");
            level.m_7731_(staleClaimWall, Blocks.f_50069_.m_49966_(), 18);
            level.m_7731_(distantWall, Blocks.f_50069_.m_49966_(), 18);
            // A creeper 4 blocks along Z from the second wall; it must take no damage from the
            // bursts.
            bystander = creeper(helper, level, distantWall.m_7918_(0, 0, 4), "root path bystander");
            bystander.m_20242_(true);
            float bystanderHealth = bystander.m_21223_();
            // Region spanning both walls plus 5 blocks, used to require no item entities before
            // and after the bursts.
            AABB obstacleRegion = new AABB(staleClaimWall)
                    .m_82367_(new AABB(distantWall)).m_82400_(5.0D);
            helper.m_246336_(level.m_45976_(ItemEntity.class, obstacleRegion).isEmpty(),
                    "The two-wall fixture must begin without pre-existing item drops");

            boolean sawClearSegment = false;
            boolean firstBurstAudited = false;
            boolean secondBurstAudited = false;
            // Up to 100 ticks, stopping once two bursts are counted.
            for (int tick = 0;
                    tick < 100 && tree.rootObstacleBurstCountForGameTest() < 2; tick++) {
                int burstsBefore = tree.rootObstacleBurstCountForGameTest();
                tree.runRootStrikeTickForGameTest(caster);
                snapshots = tree.rootStrikeSnapshotsForGameTest();
                int burstsAfter = tree.rootObstacleBurstCountForGameTest();
                helper.m_246336_(snapshots.size() == 1,
                        "Neither ordinary wall may terminate the exact-entity root task");
                RootStrikeSnapshot current = snapshots.get(0);
                helper.m_246336_(current.strikeId() == initial.strikeId()
                                && target.m_20148_().equals(current.targetUuid())
                                && !current.targetHit()
                                && tree.activeRootTargetMarkerCount() == 1
                                && burstsAfter >= burstsBefore
                                && burstsAfter <= 2,
                        "Obstacle bursts must preserve strike ID, UUID lock, task, and marker");
                // A tick after the first burst with no active obstacle contact proves the root
                // left the first wall before touching the second.
                if (burstsAfter == 1 && !current.obstacleContactActive()) {
                    sawClearSegment = true;
                }
                if (burstsAfter > burstsBefore) {
                    RootObstacleBurstSnapshot burst =
                            tree.lastRootObstacleBurstForGameTest();
                    // Bursts are matched to walls by order: the first must be at the origin wall,
                    // the second at the distant wall.
                    BlockPos expectedWall = burstsAfter == 1 ? staleClaimWall : distantWall;
                    helper.m_246336_(burst != null
                                    && burst.strikeId() == initial.strikeId()
                                    && expectedWall.equals(burst.pos())
                                    && burst.encountered() >= 1
                                    && burst.broken() >= 1,
                            "Each ordinary wall must emit one broken-obstacle episode at its cell");
                    if (burstsAfter == 1) {
                        firstBurstAudited = true;
                    }
                    if (burstsAfter == 2) {
                        secondBurstAudited = true;
                    }
                }
            }
            // Both walls must have changed away from Blocks.f_50069_ without item drops, and
            // neither the bystander's nor the target's health may have changed.
            helper.m_246336_(firstBurstAudited
                            && secondBurstAudited
                            && sawClearSegment
                            && tree.rootObstacleBurstCountForGameTest() == 2
                            && tree.activeRootTargetMarkerCount() == 1
                            && !level.m_8055_(staleClaimWall).m_60713_(Blocks.f_50069_)
                            && !level.m_8055_(distantWall).m_60713_(Blocks.f_50069_)
                            && level.m_45976_(ItemEntity.class, obstacleRegion).isEmpty()
                            && bystander.m_21223_() == bystanderHealth
                            && target.m_21223_() == targetHealth,
                    "Two separated stone walls must yield exactly two nonterminal bursts, disappear without drops, and cause no collateral damage");

            // Moves the target 3 blocks on Z. After one tick the marker must sit 0.42 above the
            // new head height, with the strike id unchanged.
            target.m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_() + 3.0D);
            tree.runRootStrikeTickForGameTest(caster);
            snapshots = tree.rootStrikeSnapshotsForGameTest();
            Vec3 movedMarker = target.m_20182_().m_82520_(
                    0.0, target.m_20206_() + 0.42D, 0.0);
            helper.m_246336_(!snapshots.isEmpty()
                            && snapshots.get(0).strikeId() == initial.strikeId()
                            && target.m_20148_().equals(snapshots.get(0).targetUuid())
                            && !snapshots.get(0).targetHit()
                            && snapshots.get(0).markerPosition().m_82554_(movedMarker) < 1.0e-6D
                            && tree.activeRootTargetMarkerCount() == 1,
                    "A moving entity must keep the same strike ID/UUID and move its marker without clearing it");

            // The bystander is discarded and the variable set to null, so the finally block does
            // not touch it again.
            bystander.m_146870_();
            bystander = null;
            // Up to 80 ticks; the loop ends as soon as the marker is gone, which the next checks
            // tie to the hit.
            for (int tick = 0; tick < 80 && tree.activeRootTargetMarkerCount() > 0; tick++) {
                tree.runRootStrikeTickForGameTest(caster);
            }
            snapshots = tree.rootStrikeSnapshotsForGameTest();
            helper.m_246336_(!snapshots.isEmpty()
                            && snapshots.get(0).targetHit()
                            && target.m_21223_() < targetHealth
                            && tree.rootObstacleBurstCountForGameTest() == 2
                            && level.m_45976_(ItemEntity.class, obstacleRegion).isEmpty(),
                    "Only collision with the UUID-locked entity may commit the hit");
            helper.m_246336_(tree.activeRootTargetMarkerCount() == 0,
                    "The entity marker must be removed exactly when that strike hits");

            // Per the message, the wolf becomes the caster's companion after the hit; the next
            // tick must then end the task.
            target.m_21828_(caster);
            helper.m_246336_(target.m_21830_(caster),
                    "The post-hit fixture must become the caster's friendly companion");
            target.m_20256_(Vec3.f_82478_);
            Vec3 friendlyPosition = target.m_20182_();
            Vec3 friendlyMotion = target.m_20184_();
            float friendlyHealth = target.m_21223_();
            // Baselines taken after the hit, so the following tick is measured on its own.
            Map<BlockPos, LedgerSnapshot> friendlyLedger = tree.ledgerSnapshotForGameTest();
            int friendlyBursts = tree.rootObstacleBurstCountForGameTest();
            tree.runRootStrikeTickForGameTest(caster);
            helper.m_246336_(tree.activeRootStrikeCount() == 0
                            && tree.rootStrikeSnapshotsForGameTest().isEmpty()
                            && tree.activeRootTargetMarkerCount() == 0
                            && target.m_20182_().m_82557_(friendlyPosition) < 1.0e-8D
                            && target.m_20184_().m_82557_(friendlyMotion) < 1.0e-8D
                            && target.m_21223_() == friendlyHealth
                            && !target.m_21023_(MobEffects.f_19597_)
                            && tree.ledgerSnapshotForGameTest().equals(friendlyLedger)
                            && tree.rootObstacleBurstCountForGameTest() == friendlyBursts,
                    "A target that becomes friendly after impact must end the plunge before terrain, movement, damage, slow, or burst side effects");
            helper.m_177412_();
        } finally {
            cleanup(level, tree, bystander, target, caster);
            removeCoreTreeSkyShelf(level, shelf);
        }
    }

    /**
     * Places a wall block 90 above the anchor, aims the caster at it and requests a block strike,
     * then puts bedrock, a chest and a spirit-shield barrier near the first root step and another
     * wall farther along. The protected episode must burst with nothing broken and survive a save
     * and load mid-contact without replaying. The next wall must then break, and the root must
     * wait while the target cell is empty and hit once it is refilled. A second strike must breach
     * a wall placed just before the target.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = MOVEMENT_BATCH, m_177047_ = 2, m_177042_ = 400)
    public static void playerEyeRayLocksExactFarBlockUntilImpact(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        CoreTreeSkyShelf shelf = prepareCoreTreeSkyShelf(helper, level);
        BlockPos anchor = shelf.anchor();
        ServerPlayer caster = fakePlayer(helper, level, anchor.m_7918_(-10, 6, 0),
            "root-block-caster", "KunlunBlock");
        KunlunSacredTreeEntity tree = deploy(helper, level, caster, anchor, 306380817);
        // The target is 6 on X and 90 above the anchor, beyond the 80-block window the shelf keeps
        // empty.
        BlockPos target = anchor.m_7918_(6, 90, 0);
        // The original state is kept so the finally block can put it back.
        BlockState targetOriginal = level.m_8055_(target);
        KunlunSacredTreeEntity restored = null;
        BlockPos bedrockWall = null;
        BlockPos chestWall = null;
        BlockPos protectedWall = null;
        BlockPos nextStoneWall = null;
        try {
        growToCompletion(helper, tree, caster);
        helper.m_246336_(targetOriginal.m_60795_() && level.m_7702_(target) == null,
            "The far block fixture must begin as empty non-BE space");
        level.m_7731_(target, Blocks.f_50069_.m_49966_(), 18);
        Vec3 targetPoint = Vec3.m_82512_(target);
        alignPlayerEyeHeight(caster, targetPoint.f_82480_);
        Vec3 look = aimPlayerAt(caster, targetPoint);
        int ledgerBefore = tree.ledgerSize();
        helper.m_246336_(tree.requestRootStrike(level, caster, look)
                    == KunlunSacredTreeEntity.RootStrikeRequestResult.ACCEPTED,
            "A distant block on the real FakePlayer eye ray must be accepted");
        List<RootStrikeSnapshot> snapshots = tree.rootStrikeSnapshotsForGameTest();
        helper.m_246336_(snapshots.size() == 1,
            "One block click must create exactly one root task");
        RootStrikeSnapshot initial = snapshots.get(0);
        // look is a unit vector, so the cross product's length is the hit point's distance from
        // the eye ray. Under 0.05, together with a positive dot product, the hit lies on the ray
        // in front of the eye.
        Vec3 eyeToHit = initial.targetPoint().m_82546_(caster.m_146892_());
        helper.m_246336_(initial.targetKind()
                        == KunlunSacredTreeEntity.RootStrikeTargetKind.BLOCK
                    && target.equals(initial.targetBlock())
                    && initial.targetUuid() == null
                    && BlockPos.m_274446_(initial.targetPoint()).equals(target)
                    && eyeToHit.m_82526_(look) > 0.0D
                    && eyeToHit.m_82537_(look).m_82553_() < 0.05D
                    && initial.markerPosition().equals(new Vec3(
                    target.m_123341_() + 0.5D, target.m_123342_() + 1.35D,
                    target.m_123343_() + 0.5D)),
            "The resolver must preserve the exact clicked cell and interaction-shape hit on the FakePlayer eye ray");
        assertUpperTrunkOrigin(helper, tree, initial);
        helper.m_246336_(tree.activeRootTargetMarkerCount() == 1,
            "The far block must retain one logical marker while the root is travelling");
        // Three controlled cells nearest the point two blocks along the path, where, per the
        // failure message, the first and second root segments meet.
        List<BlockPos> safetyFixture = findFixtureControlledJunctionTriplet(
                helper, level, tree, initial.origin(), initial.targetPoint());
        bedrockWall = safetyFixture.get(0);
        chestWall = safetyFixture.get(1);
        protectedWall = safetyFixture.get(2);
        Set<BlockPos> safetyCells = Set.of(bedrockWall, chestWall, protectedWall);
        // The next wall goes 14/20 to 17/20 of the way along and must be at least 10 blocks from
        // every protected cell.
        nextStoneWall = findFixtureControlledPathCell(helper, level, tree,
                initial.origin(), initial.targetPoint(), 14, 17, safetyCells);
        BlockPos fixedNextStoneWall = nextStoneWall;
        double safetyGap = safetyCells.stream()
                .mapToDouble(pos -> Vec3.m_82512_(pos).m_82554_(Vec3.m_82512_(fixedNextStoneWall)))
                .min()
                .orElse(0.0D);
        helper.m_246336_(safetyGap >= 10.0D,
                "The persisted safety wall and next breakable wall require a clear episode gap");
        level.m_7731_(bedrockWall, Blocks.f_50752_.m_49966_(), 18);
        level.m_7731_(chestWall, Blocks.f_50087_.m_49966_(), 18);
        level.m_7731_(protectedWall,
                ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(), 18);
        level.m_7731_(nextStoneWall, Blocks.f_50069_.m_49966_(), 18);
        helper.m_246336_(level.m_7702_(chestWall) != null,
            "The BlockEntity safety cell must construct a live chest BlockEntity");

        // Up to 100 ticks, stopping at the first burst. The last snapshot seen in contact is kept
        // for the reload comparison.
        RootStrikeSnapshot contactSnapshot = null;
        for (int tick = 0; tick < 100 && tree.rootObstacleBurstCountForGameTest() == 0; tick++) {
            tree.runRootStrikeTickForGameTest(caster);
            snapshots = tree.rootStrikeSnapshotsForGameTest();
            helper.m_246336_(snapshots.size() == 1
                        && target.equals(snapshots.get(0).targetBlock())
                        && snapshots.get(0).strikeId() == initial.strikeId()
                        && !snapshots.get(0).targetHit()
                        && tree.activeRootTargetMarkerCount() == 1,
                "A protected obstacle episode must remain nonterminal and preserve identity");
            // Overwritten on every tick that reports obstacle contact, so it ends as the latest
            // contact snapshot.
            if (snapshots.get(0).obstacleContactActive()) {
                contactSnapshot = snapshots.get(0);
            }
        }
        RootObstacleBurstSnapshot protectedBurst =
                tree.lastRootObstacleBurstForGameTest();
        // The protected episode must be the only burst. It must sit at one of the three cells,
        // touch at least three obstacles and break none.
        helper.m_246336_(contactSnapshot != null
                        && contactSnapshot.obstacleContactActive()
                        && tree.rootObstacleBurstCountForGameTest() == 1
                        && protectedBurst != null
                        && protectedBurst.strikeId() == initial.strikeId()
                        && safetyCells.contains(protectedBurst.pos())
                        && protectedBurst.encountered() >= 3
                        && protectedBurst.broken() == 0
                        && level.m_8055_(bedrockWall).m_60713_(Blocks.f_50752_)
                        && level.m_8055_(chestWall).m_60713_(Blocks.f_50087_)
                        && level.m_7702_(chestWall) != null
                        && level.m_8055_(protectedWall).m_60713_(
                        ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())
                        && tree.activeRootTargetMarkerCount() == 1,
            "Bedrock, BlockEntity, and protected barrier must survive one visual-only nonterminal obstacle episode");

        // Saved while contact is active. The restored copy must carry the same strike snapshot but
        // a zero burst count and no last burst, which the message treats as transient.
        CompoundTag savedDuringContact = tree.m_20240_(new CompoundTag());
        restored = ModEntities.KUNLUN_SACRED_TREE.get().m_20615_(level);
        helper.m_246336_(restored != null,
            "A detached controller must be constructible for contact-episode reload");
        if (restored == null) {
            return;
        }
        restored.m_20084_(tree.m_20148_());
        restored.m_20258_(savedDuringContact);
        List<RootStrikeSnapshot> restoredSnapshots =
                restored.rootStrikeSnapshotsForGameTest();
        helper.m_246336_(restoredSnapshots.size() == 1
                        && restoredSnapshots.get(0).equals(contactSnapshot)
                        && restoredSnapshots.get(0).obstacleContactActive()
                        && restored.rootObstacleBurstCountForGameTest() == 0
                        && restored.lastRootObstacleBurstForGameTest() == null,
            "NBT must preserve active obstacle contact while transient burst audit resets");
        // One tick inside the same wall on the restored copy must neither count a new burst nor
        // change any protected cell.
        restored.runRootStrikeTickForGameTest(caster);
        restoredSnapshots = restored.rootStrikeSnapshotsForGameTest();
        helper.m_246336_(restoredSnapshots.size() == 1
                        && restoredSnapshots.get(0).strikeId() == initial.strikeId()
                        && restoredSnapshots.get(0).obstacleContactActive()
                        && !restoredSnapshots.get(0).targetHit()
                        && restored.activeRootTargetMarkerCount() == 1
                        && restored.rootObstacleBurstCountForGameTest() == 0
                        && restored.lastRootObstacleBurstForGameTest() == null
                        && level.m_8055_(bedrockWall).m_60713_(Blocks.f_50752_)
                        && level.m_8055_(chestWall).m_60713_(Blocks.f_50087_)
                        && level.m_7702_(chestWall) != null
                        && level.m_8055_(protectedWall).m_60713_(
                        ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()),
            "Reloading inside the same wall must not replay its burst or mutate safety cells");

        // Up to 120 ticks until the restored copy reports its first burst; sawClearAfterReload
        // records that the root left the protected wall before that burst.
        boolean sawClearAfterReload = false;
        for (int tick = 0;
                tick < 120 && restored.rootObstacleBurstCountForGameTest() == 0; tick++) {
            restored.runRootStrikeTickForGameTest(caster);
            restoredSnapshots = restored.rootStrikeSnapshotsForGameTest();
            helper.m_246336_(restoredSnapshots.size() == 1
                        && restoredSnapshots.get(0).strikeId() == initial.strikeId()
                        && target.equals(restoredSnapshots.get(0).targetBlock())
                        && !restoredSnapshots.get(0).targetHit()
                        && restored.activeRootTargetMarkerCount() == 1,
                "Clear travel and the next wall must keep the exact block task nonterminal");
            if (!restoredSnapshots.get(0).obstacleContactActive()) {
                sawClearAfterReload = true;
            }
        }
        RootObstacleBurstSnapshot nextBurst =
                restored.lastRootObstacleBurstForGameTest();
        helper.m_246336_(sawClearAfterReload
                        && restored.rootObstacleBurstCountForGameTest() == 1
                        && nextBurst != null
                        && nextBurst.strikeId() == initial.strikeId()
                        && nextStoneWall.equals(nextBurst.pos())
                        && nextBurst.encountered() >= 1
                        && nextBurst.broken() >= 1
                        && !level.m_8055_(nextStoneWall).m_60713_(Blocks.f_50069_)
                        && level.m_8055_(bedrockWall).m_60713_(Blocks.f_50752_)
                        && level.m_8055_(chestWall).m_60713_(Blocks.f_50087_)
                        && level.m_7702_(chestWall) != null
                        && level.m_8055_(protectedWall).m_60713_(
                        ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()),
            "Only the next wall after a clear segment may add one new broken episode");

        // Emptying the target cell must not end the strike. The loop stops at the first tick that
        // reports waitingForTarget, and fails after 160 ticks without one.
        level.m_7731_(target, Blocks.f_50016_.m_49966_(), 18);
        boolean waitingForBlock = false;
        for (int tick = 0; tick < 160; tick++) {
            restored.runRootStrikeTickForGameTest(caster);
            restoredSnapshots = restored.rootStrikeSnapshotsForGameTest();
            helper.m_246336_(restoredSnapshots.size() == 1
                        && target.equals(restoredSnapshots.get(0).targetBlock())
                        && restored.activeRootTargetMarkerCount() == 1,
                "A temporarily broken target block must not terminate the root or marker");
            if (restoredSnapshots.get(0).waitingForTarget()) {
                waitingForBlock = true;
                break;
            }
        }
        helper.m_246336_(waitingForBlock,
            "The root must wait at the exact vacant target cell instead of exploding early");
        // Refilling the target lets the strike finish within 8 ticks. The target block itself must
        // survive, and the ledger must grow, with an owned cell within 4 blocks of the target.
        level.m_7731_(target, Blocks.f_50069_.m_49966_(), 18);
        for (int tick = 0; tick < 8 && restored.activeRootStrikeCount() > 0; tick++) {
            restored.runRootStrikeTickForGameTest(caster);
        }
        helper.m_246336_(restored.activeRootStrikeCount() == 0
                    && restored.activeRootTargetMarkerCount() == 0,
            "The block task and its marker must clear only after exact impact");
        helper.m_246336_(level.m_8055_(target).m_60713_(Blocks.f_50069_)
                    && restored.ledgerSize() > ledgerBefore
                    && hasOwnedRootNear(restored, target, 4),
            "The root must reach and detonate at the selected far block without replacing it");
        // The protected cells are cleared, so the second strike's path holds only the new
        // pre-target wall.
        level.m_7731_(bedrockWall, Blocks.f_50016_.m_49966_(), 18);
        level.m_7731_(chestWall, Blocks.f_50016_.m_49966_(), 18);
        level.m_7731_(protectedWall, Blocks.f_50016_.m_49966_(), 18);

        // The second click reuses the first look vector; the first strike has cleared, so a slot
        // is free.
        helper.m_246336_(restored.requestRootStrike(level, caster, look)
                    == KunlunSacredTreeEntity.RootStrikeRequestResult.ACCEPTED,
            "A second exact-block click must remain available after the first impact");
        List<RootStrikeSnapshot> secondSnapshots =
                restored.rootStrikeSnapshotsForGameTest();
        helper.m_246336_(secondSnapshots.size() == 1,
            "The second click must allocate exactly one fresh exact-block task");
        RootStrikeSnapshot secondInitial = secondSnapshots.get(0);
        // Finds an owned, unchanged ledger cell 0.55 to 2.45 blocks from the new target point and
        // overwrites it with a wall, so the last segment must breach before impact.
        BlockPos preTargetStone = findOwnedRootCellNearTarget(
                helper, level, restored, target, secondInitial.targetPoint());
        helper.m_246336_(restored.ledgerSnapshotForGameTest()
                        .containsKey(preTargetStone),
            "The target-preceding stone fixture must replace a stale owned-root cell");
        level.m_7731_(preTargetStone, Blocks.f_50069_.m_49966_(), 18);
        int burstsBeforeFinalSegment = restored.rootObstacleBurstCountForGameTest();
        for (int tick = 0; tick < 160 && restored.activeRootStrikeCount() > 0; tick++) {
            restored.runRootStrikeTickForGameTest(caster);
            secondSnapshots = restored.rootStrikeSnapshotsForGameTest();
            if (!secondSnapshots.isEmpty()) {
                helper.m_246336_(secondSnapshots.size() == 1
                            && secondSnapshots.get(0).strikeId()
                            == secondInitial.strikeId()
                            && target.equals(secondSnapshots.get(0).targetBlock())
                            && !secondSnapshots.get(0).targetHit()
                            && restored.activeRootTargetMarkerCount() == 1,
                    "The target-preceding stone must not terminate or retarget the strike");
            }
        }
        RootObstacleBurstSnapshot finalSegmentBurst =
                restored.lastRootObstacleBurstForGameTest();
        // Exactly one more burst, at the pre-target wall, with the strike and marker gone and the
        // target block still in place.
        helper.m_246336_(restored.activeRootStrikeCount() == 0
                        && restored.activeRootTargetMarkerCount() == 0
                        && restored.rootObstacleBurstCountForGameTest()
                        == burstsBeforeFinalSegment + 1
                        && finalSegmentBurst != null
                        && finalSegmentBurst.strikeId() == secondInitial.strikeId()
                        && preTargetStone.equals(finalSegmentBurst.pos())
                        && finalSegmentBurst.broken() >= 1
                        && !level.m_8055_(preTargetStone).m_60713_(Blocks.f_50069_)
                        && level.m_8055_(target).m_60713_(Blocks.f_50069_),
            "A stone in the exact target's final segment must breach first, then allow terminal impact while preserving the selected block itself");
        helper.m_246336_(restored.drainLoadedCleanupForGameTest(),
            "The detached reload controller must clean every loaded placement it owns");
        helper.m_177412_();
        } finally {
            // The restored copy holds the ledger, including cells added by its strikes, so it is
            // drained first and discarded only if draining did not remove it. The original tree is
            // then cleaned and every fixture cell reset.
            if (restored != null && !restored.m_213877_()) {
                restored.drainLoadedCleanupForGameTest();
                if (!restored.m_213877_()) {
                    restored.m_146870_();
                }
            }
            cleanup(level, tree);
            if (bedrockWall != null) {
                level.m_7731_(bedrockWall, Blocks.f_50016_.m_49966_(), 18);
            }
            if (chestWall != null) {
                level.m_7731_(chestWall, Blocks.f_50016_.m_49966_(), 18);
            }
            if (protectedWall != null) {
                level.m_7731_(protectedWall, Blocks.f_50016_.m_49966_(), 18);
            }
            if (nextStoneWall != null) {
                level.m_7731_(nextStoneWall, Blocks.f_50016_.m_49966_(), 18);
            }
            level.m_7731_(target, targetOriginal, 18);
            removeCoreTreeSkyShelf(level, shelf);
        }
    }

    /**
     * Five clicks on one block must each be accepted with their own strike id, lane and marker
     * position, and a sixth must return LIMIT_REACHED. Ticks then run until every strike has
     * moved, with all five kept alive. A mid-flight save and load must reproduce the snapshot list
     * exactly.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = MOVEMENT_BATCH, m_177047_ = 2, m_177042_ = 400)
    public static void stackedMarkersUseUniqueStrikeIdsAndCapAtFive(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        CoreTreeSkyShelf shelf = prepareCoreTreeSkyShelf(helper, level);
        BlockPos anchor = shelf.anchor();
        ServerPlayer caster = fakePlayer(helper, level, anchor.m_7918_(-8, 8, -8),
            "root-stack-caster", "KunlunStack");
        KunlunSacredTreeEntity tree = deploy(helper, level, caster, anchor, 306380818);
        // The target is 8 on X and Z and 88 above the anchor.
        BlockPos target = anchor.m_7918_(8, 88, 8);
        BlockState targetOriginal = level.m_8055_(target);
        KunlunSacredTreeEntity restored = null;
        try {
            growToCompletion(helper, tree, caster);
            helper.m_246336_(targetOriginal.m_60795_() && level.m_7702_(target) == null,
                "The stacked-marker block fixture must begin empty");
            level.m_7731_(target, Blocks.f_50069_.m_49966_(), 18);
            Vec3 targetPoint = Vec3.m_82512_(target);
            alignPlayerEyeHeight(caster, targetPoint.f_82480_);
            Vec3 look = aimPlayerAt(caster, targetPoint);

            for (int index = 0; index < 5; index++) {
                helper.m_246336_(tree.requestRootStrike(level, caster, look)
                            == KunlunSacredTreeEntity.RootStrikeRequestResult.ACCEPTED,
                    "Click " + index + " must create its own stacked marker");
            }
            // The sixth click comes while all five strikes are still unhit, so the cap counts
            // concurrent tasks.
            helper.m_246336_(tree.requestRootStrike(level, caster, look)
                        == KunlunSacredTreeEntity.RootStrikeRequestResult.LIMIT_REACHED,
                "The sixth concurrent click must be rejected by the five-strike cap");
            List<RootStrikeSnapshot> initial = tree.rootStrikeSnapshotsForGameTest();
            // Sets of ids, lanes and marker positions; each must reach size five for the five
            // accepted strikes.
            Set<Long> strikeIds = new HashSet<>();
            Set<Integer> lanes = new HashSet<>();
            Set<Vec3> markerPositions = new HashSet<>();
            for (RootStrikeSnapshot snapshot : initial) {
                strikeIds.add(snapshot.strikeId());
                lanes.add(snapshot.lane());
                markerPositions.add(snapshot.markerPosition());
                helper.m_246336_(snapshot.targetKind()
                            == KunlunSacredTreeEntity.RootStrikeTargetKind.BLOCK
                        && target.equals(snapshot.targetBlock())
                        && !snapshot.targetHit(),
                    "Every stacked click must preserve the same exact block independently");
                assertUpperTrunkOrigin(helper, tree, snapshot);
            }
            helper.m_246336_(initial.size() == 5
                        && tree.activeRootTargetMarkerCount() == 5
                        && strikeIds.size() == 5
                        && lanes.size() == 5
                        && markerPositions.size() == 5,
                "Five clicks must expose five logical markers with unique IDs, lanes, and positions");
            Set<Long> progressedStrikeIds = new HashSet<>();
            List<RootStrikeSnapshot> midFlight = initial;
            // Up to 12 ticks, stopping once every strike id has travelled a positive distance. On
            // each tick all five ids must still exist, unhit, with five markers.
            for (int tick = 0; tick < 12 && progressedStrikeIds.size() < strikeIds.size(); tick++) {
                tree.runRootStrikeTickForGameTest(caster);
                midFlight = tree.rootStrikeSnapshotsForGameTest();
                Set<Long> currentStrikeIds = new HashSet<>();
                for (RootStrikeSnapshot snapshot : midFlight) {
                    currentStrikeIds.add(snapshot.strikeId());
                    if (snapshot.travelled() > 0.0D) {
                        progressedStrikeIds.add(snapshot.strikeId());
                    }
                }
                helper.m_246336_(currentStrikeIds.equals(strikeIds)
                            && midFlight.stream().noneMatch(
                            RootStrikeSnapshot::targetHit)
                            && tree.activeRootTargetMarkerCount() == 5,
                    "The global root budget may stall a lane, but must never drop, hit, "
                            + "or clear any stacked strike while round-robin progresses");
            }
            helper.m_246336_(progressedStrikeIds.equals(strikeIds)
                        && midFlight.stream().allMatch(snapshot ->
                        snapshot.travelled() > 0.0D && !snapshot.targetHit())
                        && tree.activeRootTargetMarkerCount() == 5,
                "Round-robin must give all five strike IDs progress within twelve ticks "
                        + "before the mid-flight save");

            // List equality compares order too, so the restored snapshots must come back in the
            // same order as midFlight.
            CompoundTag saved = tree.m_20240_(new CompoundTag());
            restored = ModEntities.KUNLUN_SACRED_TREE.get().m_20615_(level);
            helper.m_246336_(restored != null,
                "A detached controller must be constructible for root-task NBT restore");
            if (restored == null) {
                return;
            }
            restored.m_20084_(tree.m_20148_());
            restored.m_20258_(saved);
            helper.m_246336_(restored.rootStrikeSnapshotsForGameTest().equals(midFlight)
                        && restored.activeRootTargetMarkerCount() == 5,
                "Mid-flight strike IDs, targets, geometry, progress, waits, and markers "
                        + "must round-trip exactly");
            helper.m_177412_();
        } finally {
            if (restored != null) {
                restored.m_146870_();
            }
            cleanup(level, tree);
            level.m_7731_(target, targetOriginal, 18);
            removeCoreTreeSkyShelf(level, shelf);
        }
    }

    /**
     * A tree grown for four ticks must be dismissable. tryDismiss for the caster must return true
     * and leave the tree no longer dismissable, and a second call must return false.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = LIFECYCLE_BATCH, m_177047_ = 2, m_177042_ = 400)
    public static void dismissRecastBeginsCleanupImmediately(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        prepareFlatGround(helper, level);
        // The caster is built directly from FakePlayerFactory with a fixture UUID and placed 10
        // blocks on -X from the anchor.
        ServerPlayer caster = FakePlayerFactory.get(level, new GameProfile(
                fixtureUuid(helper, "dismiss-caster"), "KunlunDismiss"));
        BlockPos anchor = helper.m_177449_(new BlockPos(16, 3, 16));
        caster.m_6034_(anchor.m_123341_() - 10.0, anchor.m_123342_(), anchor.m_123343_());
        KunlunSacredTreeEntity tree = deploy(helper, level, caster, anchor, 306380819);
        try {
        growTicks(helper, tree, caster, 4);
        helper.m_246336_(tree.isDismissable(), "A growing tree must be dismissable by its caster");
        helper.m_246336_(KunlunSacredTreeHandler.tryDismiss(caster),
            "Re-casting the spell key must dismiss the caster's own domain");
        helper.m_246336_(!tree.isDismissable(), "A dismissed tree must be in cleanup immediately");
        helper.m_246336_(!KunlunSacredTreeHandler.tryDismiss(caster),
            "A second dismissal with nothing active must report false");
        helper.m_177412_();
        } finally {
            // cleanupFixture drains the tree; no owner entity is passed.
            cleanupFixture(helper, tree, null, null);
        }
    }

    /**
     * A pig on a ledger cell, with no root request, must be unchanged after 40 ticks, and the tree
     * must create no tendril, strike or marker.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = LIFECYCLE_BATCH, m_177047_ = 2, m_177042_ = 400)
    public static void neutralCreatureIsIgnoredWithoutManualRootRequest(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        prepareFlatGround(helper, level);
        WanderingCultivatorEntity owner = owner(helper, level, new BlockPos(4, 3, 4), "neutral-owner", "kunlun-neutral");
        BlockPos anchor = helper.m_177449_(new BlockPos(16, 3, 16));
        KunlunSacredTreeEntity tree = deploy(helper, level, owner, anchor, 306380820);
        Pig pig = null;
        try {
        growToCompletion(helper, tree, owner);
        List<BlockPos> placed = tree.ledgerSnapshotForGameTest().keySet().stream().toList();
        helper.m_246336_(!placed.isEmpty(), "Fixture needs at least one completed tree block");
        pig = EntityType.f_20510_.m_20615_(level);
        helper.m_246336_(pig != null, "Could not create neutral pig");
        if (pig == null) {
            return;
        }
        // Fixed UUID from the fixture salt, so reruns at the same template position reuse it.
        pig.m_20084_(fixtureUuid(helper, "pig:neutral"));
        moveToBlockCenter(pig, placed.get(0));
        pig.m_21557_(true);
        pig.m_20225_(true);
        GameTestEntityIsolationHooks.markFixture(helper, pig, FIXTURE_TAG);
        // The pig enters the level last, after its UUID, position and tag are set.
        helper.m_246336_(level.m_7967_(pig), "Pig must enter the level");
        float healthBefore = pig.m_21223_();
        Vec3 positionBefore = pig.m_20182_();
        for (int tick = 0; tick < 40; tick++) {
            tree.m_8119_();
        }
        helper.m_246336_(pig.m_21223_() == healthBefore
                    && pig.m_20182_().equals(positionBefore)
                    && !pig.m_21023_(MobEffects.f_19597_)
                    && !pig.m_21023_(MobEffects.f_19614_),
            "Neutral contact must remain fully passive until the player explicitly clicks");
        helper.m_246336_(tree.tendrilSnapshotForGameTest().isEmpty()
                    && tree.rootStrikeSnapshotsForGameTest().isEmpty()
                    && tree.activeRootTargetMarkerCount() == 0,
            "A neutral creature must not be auto-selected or create a target marker");
        helper.m_177412_();
        } finally {
            cleanupFixture(helper, tree, owner, pig);
        }
    }

    /**
     * Discards the extra entity, drains the tree's loaded cleanup, then discards the owner. Each
     * step is skipped for a null or already-removed entity. Unlike cleanup, this clears no handler
     * state.
     */
    private static void cleanupFixture(GameTestHelper helper,
            KunlunSacredTreeEntity tree, @Nullable Entity owner, @Nullable Entity extra) {
        if (extra != null && !extra.m_213877_()) {
            extra.m_146870_();
        }
        if (tree != null && !tree.m_213877_()) {
            tree.drainLoadedCleanupForGameTest();
        }
        if (owner != null && !owner.m_213877_()) {
            owner.m_146870_();
        }
    }

    /**
     * Default radius 8, the smallest radius the main overload accepts.
     */
    private static CoreTreeSkyShelf prepareCoreTreeSkyShelf(GameTestHelper helper, ServerLevel level) {
        return prepareCoreTreeSkyShelf(helper, level, 8);
    }

    private static CoreTreeSkyShelf prepareCoreTreeSkyShelf(GameTestHelper helper, ServerLevel level, int radius) {
        return prepareCoreTreeSkyShelf(helper, level, radius, false);
    }

    /**
     * Same shelf, but allowed to reclaim an envelope under the ceiling when the surface is too
     * high.
     */
    private static CoreTreeSkyShelf prepareReclaimableCoreTreeSkyShelf(GameTestHelper helper, ServerLevel level, int radius) {
        return prepareCoreTreeSkyShelf(helper, level, radius, true);
    }

    /**
     * Scans a square of columns of the given radius around local (16, 16) for the highest surface
     * and places the anchor two above it. A one-layer shelf is laid one below the anchor after
     * each column is checked empty up to 80 above the anchor. If that would reach the build
     * ceiling, the reclaiming form instead records and clears every block in the envelope and
     * lowers the anchor to 81 below the ceiling. Any failure undoes partial work before
     * rethrowing.
     */
    private static CoreTreeSkyShelf prepareCoreTreeSkyShelf(GameTestHelper helper, ServerLevel level,
            int radius, boolean allowReclaimingEnvelope) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        // The shelf is centred horizontally on the fixture, around the tree anchor.
        BlockPos horizontalCenter = helper.m_177449_(new BlockPos(16, 0, 16));
        // A radius below 8 fails immediately.
        helper.m_246336_(radius >= 8,
                "Core-tree sky shelf must cover the complete central crown");
        // The surface search starts at level.m_141937_() and keeps the maximum WORLD_SURFACE
        // height over all sampled columns.
        int highestSurface = level.m_141937_();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = horizontalCenter.m_123341_() + dx;
                int z = horizontalCenter.m_123343_() + dz;
                // x >> 4 and z >> 4 give the column's chunk coordinates. Every chunk must already
                // be loaded, so the scan never needs to load one.
                helper.m_246336_(level.m_7726_().m_7131_(x >> 4, z >> 4) != null,
                        "Core-tree sky shelf requires every sampled chunk to be already loaded: "
                                + new ChunkPos(x >> 4, z >> 4));
                highestSurface = Math.max(highestSurface, level.m_6924_(
                        Heightmap.Types.WORLD_SURFACE, x, z));
            }
        }
        // Example: surface 250 and a ceiling of 320 give natural anchor 252, and 252 + 80 >= 320
        // forces reclaiming. The anchor then drops to 239 and the canopy top to 319.
        int naturalAnchorY = highestSurface + 2;
        boolean reclaimEnvelope = naturalAnchorY + 80 >= level.m_151558_();
        helper.m_246336_(!reclaimEnvelope || allowReclaimingEnvelope,
                "Core-tree sky shelf must fit the full trunk and central crown: surface=" + highestSurface
                        + ", anchorY=" + naturalAnchorY + ", canopyTopY="
                        + (naturalAnchorY + 80)
                        + ", maxBuildHeight=" + level.m_151558_());
        int anchorY = reclaimEnvelope
                ? level.m_151558_() - 80 - 1
                : naturalAnchorY;
        int canopyTopY = anchorY + 80;
        BlockPos anchor = new BlockPos(horizontalCenter.m_123341_(), anchorY, horizontalCenter.m_123343_());
        List<BlockPos> shelfCells = new ArrayList<>((radius * 2 + 1) * (radius * 2 + 1));
        List<ReplacedSkyShelfBlock> replacedEnvelope = new ArrayList<>();
        try {
            if (reclaimEnvelope) {
                // Counts layers from one below the anchor to canopyTopY inclusive, 82 in all.
                // Radius 14 therefore records 29 * 29 * 82 = 68_962 cells.
                int height = canopyTopY - (anchorY - 1) + 1;
                replacedEnvelope = new ArrayList<>((radius * 2 + 1) * (radius * 2 + 1) * height);
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        for (int y = anchorY - 1; y <= canopyTopY; y++) {
                            BlockPos probe = anchor.m_7918_(dx, y - anchorY, dz).m_7949_();
                            // Every envelope cell is refused if it holds a block entity, since
                            // only its block state is recorded for restore.
                            helper.m_246336_(level.m_7702_(probe) == null,
                                    "Reclaimable core-tree envelope must never overwrite a block entity: "
                                            + probe.m_123344_());
                            replacedEnvelope.add(new ReplacedSkyShelfBlock(probe, level.m_8055_(probe)));
                        }
                    }
                }
                // Only non-empty cells are cleared. Cells that were empty are restored later only
                // if something changed them.
                for (ReplacedSkyShelfBlock replaced : replacedEnvelope) {
                    if (!replaced.state().m_60795_()) {
                        helper.m_246336_(level.m_7731_(replaced.pos(), Blocks.f_50016_.m_49966_(),
                                        2),
                                "Reclaimable core-tree envelope must clear its temporary cell at "
                                        + replaced.pos().m_123344_());
                    }
                }
            }
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos shelfPos = anchor.m_7918_(dx, -1, dz);
                    // Every cell from the shelf layer up to canopyTopY must be empty before the
                    // shelf block is written.
                    for (int y = shelfPos.m_123342_(); y <= canopyTopY; y++) {
                        BlockPos probe = new BlockPos(shelfPos.m_123341_(), y, shelfPos.m_123343_());
                        BlockState state = level.m_8055_(probe);
                        helper.m_246336_(state.m_60795_(),
                                "Core-tree sky shelf envelope must begin empty: pos="
                                        + probe.m_123344_() + ", state=" + state
                                        + ", surface=" + highestSurface);
                    }
                    helper.m_246336_(level.m_7731_(shelfPos, Blocks.f_50069_.m_49966_(), 2),
                            "Core-tree sky shelf must place its reversible support at "
                                    + shelfPos.m_123344_());
                    shelfCells.add(shelfPos.m_7949_());
                }
            }
            helper.m_246336_(shelfCells.stream().allMatch(pos ->
                    level.m_8055_(pos).m_60713_(Blocks.f_50069_)),
                    "Core-tree sky shelf must be flat and authoritative before deployment");
            return new CoreTreeSkyShelf(anchor.m_7949_(), List.copyOf(shelfCells),
                    List.copyOf(replacedEnvelope));
        } catch (RuntimeException | Error setupFailure) {
            removeCoreTreeSkyShelf(level, new CoreTreeSkyShelf(anchor.m_7949_(),
                    List.copyOf(shelfCells), List.copyOf(replacedEnvelope)));
            throw setupFailure;
        }
    }

    /**
     * With a recorded envelope, every recorded cell that now differs is set back. The shelf layer
     * lies inside the envelope, so this also removes the shelf. Without an envelope, only shelf
     * cells still holding Blocks.f_50069_ are cleared, and any other block found there is left
     * alone.
     */
    private static void removeCoreTreeSkyShelf(ServerLevel level, CoreTreeSkyShelf shelf) {
        if (level == null || shelf == null) {
            return;
        }
        if (!shelf.replacedEnvelope().isEmpty()) {
            for (ReplacedSkyShelfBlock replaced : shelf.replacedEnvelope()) {
                if (!level.m_8055_(replaced.pos()).equals(replaced.state())) {
                    level.m_7731_(replaced.pos(), replaced.state(), 2);
                }
            }
            return;
        }
        for (BlockPos pos : shelf.cells()) {
            if (level.m_8055_(pos).m_60713_(Blocks.f_50069_)) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }

    /**
     * Gets a FakePlayer with a fixture UUID, centres it on the given block and tags it. It must
     * then be on this level and alive.
     */
    private static ServerPlayer fakePlayer(
            GameTestHelper helper, ServerLevel level, BlockPos absolute, String salt, String profileName) {
        ServerPlayer player = FakePlayerFactory.get(level,
            new GameProfile(fixtureUuid(helper, "player:" + salt), profileName));
        moveToBlockCenter(player, absolute);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        helper.m_246336_(player.m_9236_() == level
                    && player.m_6084_()
                    && !player.m_213877_(),
            "FakePlayer root caster must be live on the authoritative server level");
        return player;
    }

    /**
     * Turns the player toward targetPoint from its eye position and returns the resulting look
     * vector, with yaw = atan2(-dx, dz) and pitch = -atan2(dy, horizontal) in degrees. Direction
     * (0, 0, 1) gives yaw 0 and pitch 0, (-1, 0, 0) gives yaw 90, and straight up gives pitch -90.
     * A look vector whose dot product with the wanted direction is under 0.99999 throws, so a
     * misaimed click never reaches the tree.
     */
    private static Vec3 aimPlayerAt(ServerPlayer player, Vec3 targetPoint) {
        Vec3 direction = targetPoint.m_82546_(player.m_146892_()).m_82541_();
        double horizontal = Math.sqrt(
            direction.f_82479_ * direction.f_82479_
                + direction.f_82481_ * direction.f_82481_);
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(direction.f_82480_, horizontal));
        player.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), yaw, pitch);
        player.m_5616_(yaw);
        player.m_5618_(yaw);
        Vec3 look = player.m_20154_();
        double alignment = look.m_82526_(direction);
        if (alignment < 0.99999D) {
            throw new IllegalStateException(
                "FakePlayer view vector failed to align with its requested target point (dot=" + alignment + ")");
        }
        return look;
    }

    /**
     * Keeps X and Z and sets Y to targetY minus player.m_20192_(). Every scenario here calls it
     * before aimPlayerAt.
     */
    private static void alignPlayerEyeHeight(ServerPlayer player, double targetY) {
        player.m_6034_(player.m_20185_(), targetY - player.m_20192_(), player.m_20189_());
    }

    /**
     * Runs body once the entity is found both by UUID lookup and by a spatial query over its box
     * grown by 0.25. Otherwise it reschedules itself one tick later with one tick fewer left. At
     * zero it calls the check with false and always runs timeoutCleanup through finally. With
     * remainingTicks 20, the entity gets up to 21 checks.
     */
    private static void awaitEntityIndexed(GameTestHelper helper, ServerLevel level, Entity entity,
            int remainingTicks, Runnable body, Runnable timeoutCleanup) {
        boolean uuidIndexed = level.m_8791_(entity.m_20148_()) == entity;
        boolean spatiallyIndexed = !level.m_6443_(Entity.class,
                entity.m_20191_().m_82400_(0.25D), candidate -> candidate == entity).isEmpty();
        if (uuidIndexed && spatiallyIndexed) {
            body.run();
            return;
        }
        if (remainingTicks <= 0) {
            try {
                helper.m_246336_(false,
                        "The exact root target must enter the level entity index before its production eye ray runs:"
                                + " uuid=" + entity.m_20148_() + ", pos=" + entity.m_20182_()
                                + ", uuidIndexed=" + uuidIndexed
                                + ", spatiallyIndexed=" + spatiallyIndexed);
            } finally {
                timeoutCleanup.run();
            }
            return;
        }
        helper.m_177306_(1L, () -> awaitEntityIndexed(
                helper, level, entity, remainingTicks - 1, body, timeoutCleanup));
    }

    /**
     * The strike origin's cell must be a ledger row that carries BlockTags.f_13106_ and lies 30 to
     * 80 blocks above the anchor; Math.floor makes the lower bound 30.
     */
    private static void assertUpperTrunkOrigin(GameTestHelper helper, KunlunSacredTreeEntity tree,
            RootStrikeSnapshot snapshot) {
        BlockPos source = BlockPos.m_274446_(snapshot.origin());
        LedgerSnapshot sourceCell = tree.ledgerSnapshotForGameTest().get(source);
        int sourceHeight = source.m_123342_() - tree.anchor().m_123342_();
        helper.m_246336_(sourceCell != null
                        && sourceCell.placed().m_204336_(BlockTags.f_13106_)
                        && sourceHeight >= (int) Math.floor(30.800000000000004)
                        && sourceHeight <= 80,
                "Every thick root must originate on a placed upper-trunk log: source="
                        + source.m_123344_() + ", relativeY=" + sourceHeight);
    }

    /**
     * Walks the origin-to-target line in twentieths, with steps clamped to 1..19, and returns the
     * first cell that is not excluded, unowned, empty and without a block entity. For example,
     * minStep 10 and maxStep 16 sample 50% to 80% of the way. When none qualifies, the check is
     * called with false and the midpoint cell is returned.
     */
    private static BlockPos findUnownedAirPathCell(GameTestHelper helper, ServerLevel level,
            KunlunSacredTreeEntity tree, Vec3 origin, Vec3 target, int minStep, int maxStep,
            Set<BlockPos> excluded) {
        Map<BlockPos, LedgerSnapshot> ledger = tree.ledgerSnapshotForGameTest();
        for (int step = Math.max(1, minStep);
                step <= Math.min(19, maxStep); step++) {
            BlockPos candidate = BlockPos.m_274446_(origin.m_165921_(target,
                    step / 20.0));
            if (!excluded.contains(candidate)
                    && !ledger.containsKey(candidate)
                    && level.m_8055_(candidate).m_60795_()
                    && level.m_7702_(candidate) == null) {
                return candidate.m_7949_();
            }
        }
        helper.m_246336_(false, "The root-path fixture requires an unowned air cell for its obstacle");
        return BlockPos.m_274446_(origin.m_165921_(target, 0.5D));
    }

    /**
     * For each step in twentieths, searches the 5x5x5 block around the path point and keeps the
     * closest controlled, non-excluded cell within 1.6 blocks; the first step with any candidate
     * wins. On a tie the earlier cell stays, since only a strictly smaller distance replaces it.
     * With no match, the check is called with false and the 75% point is returned.
     */
    private static BlockPos findFixtureControlledPathCell(GameTestHelper helper, ServerLevel level,
            KunlunSacredTreeEntity tree, Vec3 origin, Vec3 target, int minStep, int maxStep,
            Set<BlockPos> excluded) {
        Map<BlockPos, LedgerSnapshot> ledger = tree.ledgerSnapshotForGameTest();
        for (int step = Math.max(1, minStep);
                step <= Math.min(19, maxStep); step++) {
            Vec3 pathPoint = origin.m_165921_(target,
                    step / 20.0);
            BlockPos center = BlockPos.m_274446_(pathPoint);
            BlockPos best = null;
            double bestDistance = Double.POSITIVE_INFINITY;
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        BlockPos candidate = center.m_7918_(dx, dy, dz);
                        double distance = Vec3.m_82512_(candidate).m_82554_(pathPoint);
                        if (distance > 1.6D
                                || distance >= bestDistance
                                || excluded.contains(candidate)
                                || !fixtureControlsPathCell(level, ledger, candidate)) {
                            continue;
                        }
                        best = candidate.m_7949_();
                        bestDistance = distance;
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
        helper.m_246336_(false,
                "The root-path fixture requires a tree-owned or empty cell for its next wall");
        return BlockPos.m_274446_(origin.m_165921_(target, 0.75D));
    }

    /**
     * Collects controlled cells within 1.6 blocks of the point two blocks along the path, sorts
     * them by distance and returns the nearest three. List.sort is stable, so equal distances keep
     * the dx, dy, dz loop order.
     */
    private static List<BlockPos> findFixtureControlledJunctionTriplet(GameTestHelper helper,
            ServerLevel level, KunlunSacredTreeEntity tree, Vec3 origin, Vec3 target) {
        Map<BlockPos, LedgerSnapshot> ledger = tree.ledgerSnapshotForGameTest();
        Vec3 delta = target.m_82546_(origin);
        helper.m_246336_(delta.m_82556_() > 1.0e-12D,
                "The safety-wall fixture requires a non-zero root path");
        Vec3 junction = origin.m_82549_(delta.m_82541_().m_82490_(2.0D));
        BlockPos center = BlockPos.m_274446_(junction);
        List<BlockPos> candidates = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos candidate = center.m_7918_(dx, dy, dz);
                    if (Vec3.m_82512_(candidate).m_82554_(junction) <= 1.6D
                            && fixtureControlsPathCell(level, ledger, candidate)) {
                        candidates.add(candidate.m_7949_());
                    }
                }
            }
        }
        candidates.sort((left, right) -> Double.compare(
                Vec3.m_82512_(left).m_82554_(junction),
                Vec3.m_82512_(right).m_82554_(junction)));
        helper.m_246336_(candidates.size() >= 3,
                "The shared first/second-segment brush junction requires three tree-owned or empty"
                        + " safety cells; junction=" + junction + ", controlled=" + candidates.size());
        return List.copyOf(candidates.subList(0, 3));
    }

    /**
     * A cell counts as controlled when it has no block entity and is either empty or still holds
     * exactly the state the tree ledgered there.
     */
    private static boolean fixtureControlsPathCell(ServerLevel level,
            Map<BlockPos, LedgerSnapshot> ledger, BlockPos pos) {
        if (level.m_7702_(pos) != null) {
            return false;
        }
        BlockState current = level.m_8055_(pos);
        if (current.m_60795_()) {
            return true;
        }
        LedgerSnapshot owned = ledger.get(pos);
        return owned != null && current.equals(owned.placed());
    }

    /**
     * Scans the ledger for the cell nearest targetPoint within 0.55 to 2.45 blocks, skipping the
     * target itself, block entities and rows whose world state drifted. Without a match, the check
     * is called with false and exactTarget.m_7494_() is returned.
     */
    private static BlockPos findOwnedRootCellNearTarget(GameTestHelper helper, ServerLevel level,
            KunlunSacredTreeEntity tree, BlockPos exactTarget, Vec3 targetPoint) {
        BlockPos best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (Map.Entry<BlockPos, LedgerSnapshot> entry
                : tree.ledgerSnapshotForGameTest().entrySet()) {
            BlockPos candidate = entry.getKey();
            if (candidate.equals(exactTarget)
                    || level.m_7702_(candidate) != null
                    || !level.m_8055_(candidate).equals(entry.getValue().placed())) {
                continue;
            }
            double distance = Vec3.m_82512_(candidate).m_82554_(targetPoint);
            if (distance < 0.55D || distance > 2.45D || distance >= bestDistance) {
                continue;
            }
            best = candidate.m_7949_();
            bestDistance = distance;
        }
        if (best != null) {
            return best;
        }
        helper.m_246336_(false,
                "The first exact-block impact must leave an owned root cell in the next"
                        + " strike's final thick segment");
        return exactTarget.m_7494_();
    }

    /**
     * Squared-distance test in long arithmetic. Radius 4 allows 16, so an owned cell at offset (2,
     * 3, 1), giving 14, counts, while (3, 3, 0), giving 18, does not.
     */
    private static boolean hasOwnedRootNear(KunlunSacredTreeEntity tree,
            BlockPos target, int radius) {
        long radiusSqr = (long) radius * radius;
        for (BlockPos pos : tree.ledgerSnapshotForGameTest().keySet()) {
            long dx = (long) pos.m_123341_() - target.m_123341_();
            long dy = (long) pos.m_123342_() - target.m_123342_();
            long dz = (long) pos.m_123343_() - target.m_123343_();
            if (dx * dx + dy * dy + dz * dz <= radiusSqr) {
                return true;
            }
        }
        return false;
    }

    private static WanderingCultivatorEntity owner(GameTestHelper helper, ServerLevel level,
            BlockPos local, String salt, String sectId) {
        return ownerAtAbsolute(helper, level, helper.m_177449_(local), salt, sectId);
    }

    /**
     * Creates the cultivator with a fixture UUID and centres it. It is raised to Tribulation
     * Transcendence, taught the spell, given 500 for both arguments of setCombatQiForGameTest, and
     * made an elder of sectId at its block before being tagged and added. A null from the entity
     * type throws before anything is configured.
     */
    private static WanderingCultivatorEntity ownerAtAbsolute(
            GameTestHelper helper, ServerLevel level, BlockPos absolute, String salt, String sectId) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            throw new IllegalStateException("Could not create Kunlun owner");
        }
        npc.m_20084_(fixtureUuid(helper, "owner:" + salt));
        moveToBlockCenter(npc, absolute);
        npc.setRealmForGameTest(Realm.TRIBULATION_TRANSCENDENCE);
        npc.forceLearnSpellForGameTest(Spell.KUNLUN_SACRED_TREE);
        npc.setCombatQiForGameTest(500L, 500L);
        npc.assignSectMembershipForGameTest(sectId, "Kunlun Test Sect", SectRole.ELDER, npc.m_20183_());
        npc.m_21557_(true);
        npc.m_20225_(true);
        npc.makeEphemeralForGameTest();
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), "Kunlun owner must enter the authoritative level");
        return npc;
    }

    /**
     * The salt gets a combat: prefix, so the UUID differs from an owner whose salt equals the same
     * sect id.
     */
    private static WanderingCultivatorEntity combatNpc(
            GameTestHelper helper, ServerLevel level, BlockPos local, String sectId) {
        return owner(helper, level, local, "combat:" + sectId, sectId);
    }

    /**
     * The four mob factories share one pattern. The UUID salt is prefixed with the type name, so
     * one label used for two types gives two different UUIDs.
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

    private static Wolf wolf(GameTestHelper helper, ServerLevel level, BlockPos absolute, String label) {
        Wolf wolf = EntityType.f_20499_.m_20615_(level);
        if (wolf == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        wolf.m_20084_(fixtureUuid(helper, "wolf:" + label));
        moveToBlockCenter(wolf, absolute);
        wolf.m_21557_(true);
        wolf.m_20225_(true);
        GameTestEntityIsolationHooks.markFixture(helper, wolf, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(wolf), label + " must enter the level");
        return wolf;
    }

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

    private static Creeper creeper(GameTestHelper helper, ServerLevel level,
            BlockPos absolute, String label) {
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
     * A null controller from the handler fails the check and then throws, so callers never receive
     * null.
     */
    private static KunlunSacredTreeEntity deploy(GameTestHelper helper, ServerLevel level, LivingEntity owner, BlockPos anchor, int seed) {
        KunlunSacredTreeEntity tree = KunlunSacredTreeHandler.deployForGameTest(level, owner, anchor, seed);
        helper.m_246336_(tree != null, "The durable GameTest deployment transaction must admit a controller");
        if (tree == null) {
            throw new IllegalStateException("Kunlun deployment failed");
        }
        GameTestEntityIsolationHooks.markFixture(helper, tree, FIXTURE_TAG);
        return tree;
    }

    /**
     * Runs at most 512 growth ticks and checks each tick's limits, stopping early once growth
     * finishes or the cursor reaches targetCursor. If growth finishes before the target, the final
     * cursor check fails.
     */
    private static int growUntilCursor(GameTestHelper helper,
            KunlunSacredTreeEntity tree, LivingEntity owner, int targetCursor) {
        int maxMutations = 0;
        for (int tick = 0;
                tick < 512
                        && !tree.growthFinished() && tree.growthCursor() < targetCursor;
                tick++) {
            tree.runGrowthTickForGameTest(owner);
            // The tree reports only the last tick's mutation count, so the maximum over ticks is
            // kept here.
            maxMutations = Math.max(maxMutations, tree.lastPlacementMutations());
            helper.m_246336_(tree.lastPlacementInspections() <= 256
                            && tree.lastPlacementMutations() <= 256
                            && tree.ledgerSize() <= 40_000,
                    "Every partial growth tick must obey its budgets");
        }
        helper.m_246336_(tree.growthCursor() >= targetCursor,
                "The rhythm-modulated plan must reach its progress mark within 512"
                        + " steps: cursor=" + tree.growthCursor() + ", target=" + targetCursor);
        return maxMutations;
    }

    private static long countLeaves(Map<BlockPos, LedgerSnapshot> ledger) {
        return ledger.values().stream()
                .filter(entry -> entry.placed().m_60734_() instanceof LeavesBlock)
                .count();
    }

    /**
     * Counts non-leaf rows 0 to 3 above the anchor within horizontal radius 6, meaning a squared
     * distance of at most 36. Offset (4, 2, 4) gives 32 and counts; (5, 0, 4) gives 41 and does
     * not.
     */
    private static int trunkBasePlateCells(Map<BlockPos, LedgerSnapshot> ledger, BlockPos anchor) {
        int count = 0;
        for (Map.Entry<BlockPos, LedgerSnapshot> entry : ledger.entrySet()) {
            if (entry.getValue().placed().m_60734_() instanceof LeavesBlock) {
                continue;
            }
            int dy = entry.getKey().m_123342_() - anchor.m_123342_();
            if (dy < 0 || dy > 3) {
                continue;
            }
            long dx = entry.getKey().m_123341_() - anchor.m_123341_();
            long dz = entry.getKey().m_123343_() - anchor.m_123343_();
            if (dx * dx + dz * dz <= 36L) {
                count++;
            }
        }
        return count;
    }

    /**
     * Collects the ChunkPos.m_45588_ key of each position into a set; its size is the number of
     * distinct chunks touched.
     */
    private static int distinctChunks(Collection<BlockPos> positions) {
        Set<Long> chunks = new HashSet<>();
        for (BlockPos pos : positions) {
            chunks.add(new ChunkPos(pos).m_45588_());
        }
        return chunks.size();
    }

    /**
     * Up to 512 growth ticks until finished, checking the limits each tick. Returns the largest
     * mutation count seen.
     */
    private static int growToCompletion(GameTestHelper helper, KunlunSacredTreeEntity tree, LivingEntity owner) {
        int maxMutations = 0;
        for (int tick = 0; tick < 512 && !tree.growthFinished(); tick++) {
            tree.runGrowthTickForGameTest(owner);
            maxMutations = Math.max(maxMutations, tree.lastPlacementMutations());
            helper.m_246336_(
                    tree.lastPlacementInspections() <= 256
                            && tree.lastPlacementMutations() <= 256
                            && tree.ledgerSize() <= 40_000,
                    "Every growth tick must obey its inspection, mutation and ledger limits");
        }
        helper.m_246336_(tree.growthFinished(), "The deterministic static growth plan must finish within 512 budgeted steps");
        return maxMutations;
    }

    private static void growTicks(GameTestHelper helper, KunlunSacredTreeEntity tree, LivingEntity owner, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            tree.runGrowthTickForGameTest(owner);
            helper.m_246336_(
                    tree.lastPlacementInspections() <= 256
                            && tree.lastPlacementMutations() <= 256
                            && tree.ledgerSize() <= 40_000,
                    "Partial growth must obey the same hard budgets");
        }
    }

    /**
     * Grows one tick at a time and returns as soon as any ledgered leaf has LeavesBlock.f_54419_
     * set. Finishing growth, or 512 ticks, without one is a failure.
     */
    private static void growUntilPersistentLeaf(GameTestHelper helper,
            KunlunSacredTreeEntity tree, LivingEntity owner) {
        for (int tick = 0; tick < 512
                && !tree.growthFinished(); tick++) {
            growTicks(helper, tree, owner, 1);
            boolean hasPersistentLeaf = tree.ledgerSnapshotForGameTest().values().stream()
                    .map(LedgerSnapshot::placed)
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
     * Searches chunk rings of Chebyshev radius 0 to 64 around near's chunk for a loaded source
     * chunk whose neighbour in some horizontal direction is loaded while the chunk three steps out
     * is not. The anchor is centred in that neighbour, except on the outward axis, where it takes
     * the neighbour's outermost column. Example: source (2, 5) with EAST gives anchor chunk (3,
     * 5), anchor X 63 and Z 88, and unloaded chunk (5, 5).
     */
    private static LoadedBoundary findLoadedBoundary(ServerLevel level, BlockPos near) {
        ChunkPos origin = new ChunkPos(near);
        Direction[] horizontal = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
        for (int radius = 0; radius <= 64; radius++) {
            for (int chunkX = origin.f_45578_ - radius; chunkX <= origin.f_45578_ + radius; chunkX++) {
                for (int chunkZ = origin.f_45579_ - radius; chunkZ <= origin.f_45579_ + radius; chunkZ++) {
                    // Only the ring at exactly this radius is examined, so inner chunks are not
                    // checked again.
                    if (Math.max(Math.abs(chunkX - origin.f_45578_), Math.abs(chunkZ - origin.f_45579_)) != radius || level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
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
                        // chunk << 4 is the chunk's lowest block coordinate; +8 centres the
                        // anchor, and +15 selects the highest column.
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
                        // Anchor Y is 93 below level.m_151558_(), the same height the other
                        // high-anchor tests use.
                        int anchorY = level.m_151558_() - 80 - 13;
                        return new LoadedBoundary(new BlockPos(anchorX, anchorY, anchorZ), new ChunkPos(chunkX, chunkZ), new ChunkPos(anchorChunkX, anchorChunkZ), new ChunkPos(unloadedX, unloadedZ), outward);
                    }
                }
            }
        }
        // No match within 64 rings throws, ending the test before any block is placed.
        throw new IllegalStateException("Could not find a loaded/unloaded chunk boundary within 64 chunks");
    }

    /**
     * Builds a name-based UUID from the template origin's m_121878_() value and the salt. The same
     * salt at the same template position always gives the same UUID.
     */
    private static UUID fixtureUuid(GameTestHelper helper, String salt) {
        BlockPos origin = helper.m_177449_(BlockPos.f_121853_);
        String material = "kunlun:" + origin.m_121878_() + ":" + salt;
        return UUID.nameUUIDFromBytes(material.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Block centre on X and Z, block base on Y, and zero rotation.
     */
    private static void moveToBlockCenter(Entity entity, BlockPos pos) {
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0f, 0.0f);
    }

    /**
     * First clears per-entity handler state: time stasis and projectile claims, plus the dharma
     * body, spirit lock and personal shield for living entities. It then clears the tree handler
     * for the level, and finally discards each entity still present except trees, removing
     * cultivators from the sect data first.
     */
    private static void cleanup(ServerLevel level, Entity... entities) {
        if (entities != null) {
            for (Entity entity : entities) {
                if (entity != null) {
                    TimeStasisHandler.clearEntityRuntime(entity);
                    ProjectileCountermeasureRules.clearClaimForGameTest(entity);
                    if (entity instanceof LivingEntity living) {
                        DharmaBodyManifestationHandler.clearForGameTest(living);
                        SpiritLockHandler.clearEntityLock(living);
                        PersonalSpiritShieldHandler.clearShieldForTest(living);
                    }
                }
            }
        }
        // Runs after the per-entity clears and before any discard, and even when the entity array
        // is null.
        KunlunSacredTreeHandler.clearForGameTest(level);
        if (entities == null) {
            return;
        }
        // The second pass skips KunlunSacredTreeEntity instances and entities already removed.
        for (Entity entity : entities) {
            if (entity != null
                    && !entity.m_213877_()
                    && !(entity instanceof KunlunSacredTreeEntity)) {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    SectSavedData.get(level).removeNpcMember(npc);
                }
                entity.m_146870_();
            }
        }
    }

    /**
     * Result of findLoadedBoundary: the anchor block, the loaded source chunk, the loaded chunk
     * that holds the anchor, the unloaded chunk beyond it, and the outward direction.
     */
    private record LoadedBoundary(BlockPos anchor, ChunkPos source, ChunkPos anchorChunk, ChunkPos unloaded, Direction outward) {}

    /**
     * One envelope cell together with the state it held before it was cleared.
     */
    private record ReplacedSkyShelfBlock(BlockPos pos, BlockState state) {}
    /**
     * Shelf result: the anchor, the shelf cells one below it, and the replaced envelope cells,
     * which stay empty when no reclaiming happened.
     */
    private record CoreTreeSkyShelf(BlockPos anchor, List<BlockPos> cells,
            List<ReplacedSkyShelfBlock> replacedEnvelope) {}
}
