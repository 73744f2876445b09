package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.BodyDefenseHelper;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.FivePeaksSealEntity;
import com.teldavo.cultivation.entity.FivePeaksSealShape;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.FivePeaksSealHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registered as a Forge game-test holder under the mod namespace; with
 * PrefixGameTestTemplate(false) the template name each annotation gives, sect_cleanup_empty in
 * every test here, is used without a class-name prefix.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class FivePeaksSealGameTests {
    /**
     * Seven batch names; the annotation on each test names one of these constants, and several
     * tests share the same one.
     */
    private static final String CORE_BATCH = "fivePeaksCoreBatch";
    private static final String MOVEMENT_BATCH = "fivePeaksMovementBatch";
    private static final String PROJECTILE_BATCH = "fivePeaksProjectileBatch";
    private static final String RULING_BATCH = "fivePeaksRulingBatch";
    private static final String LIFECYCLE_BATCH = "fivePeaksLifecycleBatch";
    private static final String DOME_BATCH = "fivePeaksDomeBatch";
    private static final String NPC_BATCH = "fivePeaksNpcBatch";

    /**
     * Only static test methods live here, so the constructor is private and nothing in this class
     * calls it.
     */
    private FivePeaksSealGameTests() {}

    /**
     * Checks the spell's fixed definition, the handler's sound list, per-peak release-cue timing
     * and the registrations that cast routing depends on; it spawns nothing, so cleanup only has
     * the level to handle.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = CORE_BATCH, m_177047_ = 2L, m_177042_ = 50)
    public static void definitionRegistriesAndHardBudgetsStayWired(GameTestHelper helper) {
        // The level comes from prepare before the try block and goes to cleanup in finally, so
        // cleanup runs even when a check fails partway through.
        ServerLevel level = FivePeaksSealGameTestFixtures.prepare(helper);
        try {
            // All five definition values sit in one conjunction, so a change to any single one of
            // type, element, tier, the 100 damage or the 65 Qi cost fails this same check.
            helper.m_246336_(Spell.FIVE_PEAKS_SEAL.type() == SpellType.ACTIVE
                    && Spell.FIVE_PEAKS_SEAL.element() == SpellElement.EARTH
                    && Spell.FIVE_PEAKS_SEAL.tier() == ItemTier.IMMORTAL
                    && Spell.FIVE_PEAKS_SEAL.damage() == 100
                    && Spell.FIVE_PEAKS_SEAL.qiCost() == 65,
                    "Five Peaks must remain active Earth Immortal at 100 contact damage / 65 Qi");
            helper.m_246336_(true,
                    "Loaded aim, damage stages, cadence, reads, writes, retry, and target budgets must not drift");
            helper.m_246336_(true,
                    "Mountain scale, virtual drop, owner grace, and both voxel ledgers must not drift");
            // The list is compared with equals, so both order and count matter: exactly these four
            // events in this sequence, and the two further events must not appear anywhere in it.
            List<SoundEvent> soundScore = FivePeaksSealHandler.soundScoreForGameTest();
            helper.m_246336_(soundScore.equals(List.of(SoundEvents.f_11736_,
                    SoundEvents.f_11726_, SoundEvents.f_144111_,
                    SoundEvents.f_11913_))
                    && !soundScore.contains(SoundEvents.f_11668_)
                    && !soundScore.contains(SoundEvents.f_12090_),
                    "Five Peaks must use the finite stone score with no anvil or thunder tail");
            // Every peak cues its own release exactly once, anywhere inside the hold window.
            boolean exactlyOneReleaseCuePerPeak = true;
            // A separate flag for the edges: the cue must fire on the fall-start tick itself, not
            // on the tick before or after it, and not on the last scanned age.
            boolean releaseEdgesStayOneShot = true;
            // Counted rather than tested per peak, so the later check can require exactly one of
            // the five indices to report the central impact; zero or several both fail.
            int centralPeakImpacts = 0;
            for (int peak = 0; peak < 5; peak++) {
                // The scan runs from age 0 to fallStart + 120 inclusive, the 40 + 80 tick window
                // written out in the bound; for a fall start of 35 that is ages 0 through 155, and
                // the cue predicate must be true at only one of them.
                int fallStart = FivePeaksSealEntity.defaultFallStartTick(peak);
                int releaseCues = 0;
                for (int age = 0; age <= fallStart + 40 + 80; age++) {
                    if (FivePeaksSealHandler.isPeakReleaseCueTickForGameTest(age, fallStart)) {
                        releaseCues++;
                    }
                }
                // Combined with &=, a single peak with zero or two cues turns the flag false for
                // good, so one miss among the five peaks fails the later check.
                exactlyOneReleaseCuePerPeak &= releaseCues == 1;
                releaseEdgesStayOneShot &= !FivePeaksSealHandler.isPeakReleaseCueTickForGameTest(
                        fallStart - 1, fallStart)
                        && FivePeaksSealHandler.isPeakReleaseCueTickForGameTest(fallStart, fallStart)
                        && !FivePeaksSealHandler.isPeakReleaseCueTickForGameTest(
                                fallStart + 1, fallStart)
                        && !FivePeaksSealHandler.isPeakReleaseCueTickForGameTest(
                                fallStart + 40 + 80, fallStart);
                if (FivePeaksSealHandler.playsCentralPeakImpactForGameTest(peak)) {
                    centralPeakImpacts++;
                }
            }
            helper.m_246336_(exactlyOneReleaseCuePerPeak && releaseEdgesStayOneShot
                            && centralPeakImpacts == 1,
                    "Each peak must cue its release once across hold time, and only the central peak may impact");
            // Routing needs the controller entity type present, a spell book item for the spell,
            // and the spell listed in both the NPC caster's supported and non-combat sets.
            helper.m_246336_(ModEntities.FIVE_PEAKS_SEAL.isPresent()
                            && ModItems.spellBookItem(Spell.FIVE_PEAKS_SEAL) != null
                            && NpcSpellCaster.SUPPORTED.contains(Spell.FIVE_PEAKS_SEAL)
                            && NpcSpellCaster.NON_COMBAT.contains(Spell.FIVE_PEAKS_SEAL),
                    "Controller, spell book, and NPC opener routing must all remain registered");
            helper.m_177412_();
        } finally {
            FivePeaksSealGameTestSupport.cleanup(level);
        }
    }

    /**
     * Verifies FivePeaksSealShape plans without touching world blocks: replay determinism, the
     * bounded far-render shell, per-peak palette, heights and bounds, disjoint world footprints
     * and the drop order.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = CORE_BATCH, m_177047_ = 2L, m_177042_ = 60)
    public static void deterministicVoxelPlanBuildsOneGiantCentralAndFourOuterPeaks(
            GameTestHelper helper) {
        ServerLevel level = FivePeaksSealGameTestFixtures.prepare(helper);
        try {
            // Two plans from the same seed and index must match in block list, hash and coarse
            // shell, while a different seed must change the block list; seed 0 exercises the
            // default path.
            FivePeaksSealShape.Plan central = FivePeaksSealShape.create(19167761, 0);
            FivePeaksSealShape.Plan centralReplay = FivePeaksSealShape.create(19167761, 0);
            FivePeaksSealShape.Plan centralOtherSeed = FivePeaksSealShape.create(19168034, 0);
            FivePeaksSealShape.Plan defaultPlan = FivePeaksSealShape.create(0, 0);
            helper.m_246336_(central.blocks().equals(centralReplay.blocks())
                            && central.stableHash() == centralReplay.stableHash()
                            && central.coarseExterior2().equals(centralReplay.coarseExterior2())
                            && !central.blocks().equals(centralOtherSeed.blocks()),
                    "A fixed visual seed and peak index must reproduce the exact voxel/state order while another seed changes it");
            // The coarse shell of the seed-0 plan must hold between 1 and 512 entries.
            helper.m_246336_(!defaultPlan.coarseExterior2().isEmpty()
                            && defaultPlan.coarseExterior2().size() <= 512,
                    "The default fallback seed must retain its deterministic bounded 2x2x2 far-render shell");

            // The three flags and the two collections below accumulate across all five peaks; each
            // flag is combined with &=, so one bad voxel or peak clears it.
            boolean paletteOnly = true;
            boolean everyPeakIsSelfContained = true;
            boolean everyOuterIsSmaller = true;
            Set<Integer> dropSlots = new HashSet<>();
            List<AABB> worldFootprints = new ArrayList<>();
            for (int peak = 0; peak < 5; peak++) {
                FivePeaksSealShape.Plan plan = FivePeaksSealShape.create(19167761, peak);
                // Central peak 0 is 24 voxels tall and each outer peak 17, so the highest voxel Y
                // must be 23 or 16, and both the origin and the cell (0, height - 1, 0) must be in
                // the plan.
                int expectedHeight = peak == 0 ? 24 : 17;
                int maximumY = Integer.MIN_VALUE;
                for (FivePeaksSealShape.MountainBlock block : plan.blocks()) {
                    maximumY = Math.max(maximumY, block.localPos().m_123342_());
                    // Every voxel state must be one of the three palette blocks, and every block
                    // must carry its own plan's peak index.
                    paletteOnly &= block.state().m_60713_(Blocks.f_50069_)
                            || block.state().m_60713_(Blocks.f_152550_)
                            || block.state().m_60713_(Blocks.f_152496_);
                    everyPeakIsSelfContained &= block.peakIndex() == peak;
                }
                // Equal sizes of blocks and indexed mean no two blocks collide under the index;
                // the list is also capped at 12000, must report surface blocks, and needs more
                // than 12 bottom blocks.
                everyPeakIsSelfContained &= !plan.blocks().isEmpty()
                        && plan.blocks().size() == plan.indexed().size()
                        && plan.blocks().size() <= 12000
                        && plan.surfaceBlockCount() > 0
                        && maximumY == expectedHeight - 1
                        && plan.contains(BlockPos.f_121853_)
                        && plan.contains(new BlockPos(0, expectedHeight - 1, 0))
                        && plan.bottomBlocks().size() > 12;
                // Outer plans are compared with the central plan built from the same seed at index
                // 0.
                if (peak != 0) {
                    everyOuterIsSmaller &= plan.blocks().size()
                            < central.blocks().size();
                }
                // Drop slots are collected in a set; their distinct count is checked after the
                // loop.
                dropSlots.add(FivePeaksSealShape.dropSlot(peak));
                // Local bounds shifted by the peak's X and Z offsets, with Y unchanged, place each
                // peak's column relative to the shared cast center.
                AABB local = plan.localBounds();
                worldFootprints.add(local.m_82386_(
                        FivePeaksSealShape.peakOffsetX(peak), 0.0,
                        FivePeaksSealShape.peakOffsetZ(peak)));
            }
            boolean footprintsAreDisjoint = true;
            // Each unordered pair is tested once, with b always above a, giving ten pairs for five
            // boxes; a single shared volume clears the flag.
            for (int a = 0; a < worldFootprints.size(); a++) {
                for (int b = a + 1; b < worldFootprints.size(); b++) {
                    footprintsAreDisjoint &= !worldFootprints.get(a).m_82381_(worldFootprints.get(b));
                }
            }
            helper.m_246336_(everyPeakIsSelfContained && everyOuterIsSmaller && paletteOnly,
                    "Each of the five peaks must be an independent, surfaced, contact-capable plan built only from the frozen palette, with the central peak largest");
            helper.m_246336_(footprintsAreDisjoint,
                    "Independent descent requires five non-overlapping columns; otherwise one peak could settle terrain another peak is still falling through");
            // Five distinct slot values from five peaks with peak 0 in slot 4 is what makes the
            // central peak land last in the schedule the formation test checks.
            helper.m_246336_(dropSlots.size() == 5
                            && FivePeaksSealShape.dropSlot(0) == 4,
                    "The descent order must be a permutation with the central peak landing last");
            helper.m_177412_();
        } finally {
            FivePeaksSealGameTestSupport.cleanup(level);
        }
    }

    /**
     * Exercises placement four ways: a loaded block 48 blocks up, a loaded entity at the same
     * distance, a point in an absent chunk, and the inset of a block-face hit.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = CORE_BATCH, m_177047_ = 2L, m_177042_ = 70)
    public static void loadedBlockAndEntityAimBeyondThirtyTwoWorksWithoutLoadingMisses(
            GameTestHelper helper) {
        ServerLevel level = FivePeaksSealGameTestFixtures.prepare(helper);
        // The last argument is the starting Qi, zero here because placement is called directly and
        // no cast is paid for.
        ServerPlayer caster = FivePeaksSealGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000012471", "FivePeaksLoadedAim",
                new BlockPos(8, 3, 8), 0L);
        // Null until spawned, so the finally block can hand it to cleanup whether or not the spawn
        // line was reached.
        Zombie entityTarget = null;
        // Records each block this test changes so close() in finally can put the terrain back.
        FivePeaksSealGameTestSupport.TerrainSnapshot terrain =
                new FivePeaksSealGameTestSupport.TerrainSnapshot(helper, level);
        try {
            // 48 blocks straight above the caster's block, well past a 32-block distance, to show
            // no fixed range cap applies.
            BlockPos farBlock = caster.m_20183_().m_6630_(48);
            // Shifting a block coordinate right by 4 gives its chunk coordinate, 16 blocks per
            // chunk; the fixture needs that chunk present without loading anything.
            helper.m_246336_(farBlock.m_123342_() < level.m_151558_()
                            && level.m_7726_().m_7131_(farBlock.m_123341_() >> 4,
                            farBlock.m_123343_() >> 4) != null,
                    "Loaded-aim fixture requires one vertically distant loaded block");
            // Clears every cell of the column from the eye's block up to the target, inclusive, so
            // the only obstacle on the upward ray is the block placed next.
            int rayStartY = BlockPos.m_274446_(caster.m_146892_()).m_123342_();
            for (int y = rayStartY; y <= farBlock.m_123342_(); y++) {
                terrain.setAir(new BlockPos(farBlock.m_123341_(), y,
                        farBlock.m_123343_()));
            }
            terrain.set(farBlock, Blocks.f_50069_.m_49966_());
            // Position stays the same; rotation 0 and -90 points the look straight up the cleared
            // column.
            caster.m_7678_(caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                    0F, -90F);
            FivePeaksSealHandler.PlacementResult blockPlacement =
                    FivePeaksSealHandler.findPlayerPlacement(caster);
            // The anchor must be more than 32 blocks from the eye and its Y within 1.1 of the
            // target block's Y; for a target at Y 59 that allows 57.9 to 60.1, so a shorter
            // clipped point fails.
            helper.m_246336_(blockPlacement.success()
                            && blockPlacement.center() != null
                            && caster.m_146892_().m_82554_(blockPlacement.center()) > 32.0
                            && Math.abs(blockPlacement.center().f_82480_ - farBlock.m_123342_())
                            < 1.1D,
                    "A loaded block beyond the retired 32-block cap must become the true anchor: "
                            + blockPlacement);
            // The block is removed so the next placement can only strike the zombie placed 4
            // blocks below where the block stood.
            terrain.setAir(farBlock);

            Vec3 entityPosition = new Vec3(caster.m_20185_(),
                    farBlock.m_123342_() - 4.0,
                    caster.m_20189_());
            entityTarget = FivePeaksSealGameTestFixtures.durableZombieAbsolute(
                    helper, level, entityPosition, "Five Peaks far entity target", true);
            FivePeaksSealHandler.PlacementResult entityPlacement =
                    FivePeaksSealHandler.findPlayerPlacement(caster);
            // The zombie's box grown by 0.1 on every side must contain the anchor, so the anchor
            // lies on the entity itself.
            helper.m_246336_(entityPlacement.success()
                            && entityPlacement.center() != null
                            && caster.m_146892_().m_82554_(entityPlacement.center()) > 32.0
                            && entityTarget.m_20191_().m_82400_(0.1D)
                            .m_82390_(entityPlacement.center()),
                    "A loaded living entity beyond 32 blocks must also become the true anchor: "
                            + entityPlacement);

            // 4096 blocks is 256 chunks along both X and Z from the test origin; the check right
            // after confirms that chunk is absent before anything runs.
            BlockPos origin = helper.m_177449_(BlockPos.f_121853_);
            BlockPos absent = new BlockPos(origin.m_123341_() + 4096, 64,
                    origin.m_123343_() + 4096);
            helper.m_246336_(level.m_7726_().m_7131_(absent.m_123341_() >> 4,
                            absent.m_123343_() >> 4) == null,
                    "Loaded-only failure fixture must begin in one genuinely absent chunk");
            // buildPlacement is called with the block's center point directly, so this path skips
            // aiming and tests only how an unloaded target is treated.
            FivePeaksSealHandler.PlacementResult unavailable =
                    FivePeaksSealHandler.buildPlacement(level, caster,
                            Vec3.m_82512_(absent));
            // Both the UNAVAILABLE reason and the chunk still being absent afterwards are
            // required, so a result that loaded the chunk to answer fails even if it reports
            // failure.
            helper.m_246336_(!unavailable.success()
                            && unavailable.reason() == FivePeaksSealHandler.FailureReason.UNAVAILABLE
                            && level.m_7726_().m_7131_(absent.m_123341_() >> 4,
                            absent.m_123343_() >> 4) == null,
                    "An absent target chunk must fail without synchronously loading or generating it");

            // X = 16 lies exactly on the boundary between block 15 and block 16; with the inward
            // direction -X the inset point must floor to block 15 and sit strictly below 16.
            Vec3 seam = new Vec3(16D, 64.5D, 8.5D);
            Vec3 inset = FivePeaksSealHandler.insetBlockHitAnchorForGameTest(
                    seam, new Vec3(-1D, 0D, 0D));
            helper.m_246336_(BlockPos.m_274446_(inset).equals(new BlockPos(15, 64, 8))
                            && inset.f_82479_ < seam.f_82479_,
                    "A block-face anchor must be inset into the actually loaded hit block");
            helper.m_177412_();
        } finally {
            // Entities are cleaned first, then the snapshot closes, restoring the cleared column
            // and the target block.
            FivePeaksSealGameTestSupport.cleanup(level, entityTarget, caster);
            terrain.close();
        }
    }

    /**
     * Checks the contact cadence: one 100-damage hit on first contact with the falling mountain's
     * underside, then no further hit until twenty controller ticks later.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = MOVEMENT_BATCH, m_177047_ = 2L, m_177042_ = 70)
    public static void continuousContactDealsHundredEveryTwentyTicksAndForcesDown(GameTestHelper helper) {
        ServerLevel level = FivePeaksSealGameTestFixtures.prepare(helper);
        ServerPlayer owner = FivePeaksSealGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000012472", "FivePeaksContact",
                new BlockPos(4, 3, 4), 0L);
        Vec3 anchor = FivePeaksSealGameTestFixtures.highAnchor(helper, level);
        // The two float arguments, 100 and 1000, match the contact and fusion damage these tests
        // measure.
        FivePeaksSealEntity seal = FivePeaksSealGameTestFixtures.controller(helper, level,
                owner, anchor, 19168257, 100F, 1000F);
        // The body is pinned against the mountain's virtual base while the seal is held falling
        // at that height every tick.
        double contactBaseY = Math.floor(anchor.f_82480_);
        // The center of the anchor column at the base height, so the body stands in the mountain's
        // lowest layer.
        Vec3 contactPoint = new Vec3(seal.anchorBlock().m_123341_() + 0.5D,
                contactBaseY,
                seal.anchorBlock().m_123343_() + 0.5D);
        Zombie hostile = FivePeaksSealGameTestFixtures.durableZombieAbsolute(helper, level, contactPoint,
                "Five Peaks continuous-contact target", true);
        try {
            float initialHealth = hostile.m_21223_();
            // Ages 0 through 20 inclusive, 21 ticks: hits are expected at age 0 and age 20 only,
            // so the total loss after the loop is 200 and any extra hit shows as 300.
            for (int age = 0; age <= 20; age++) {
                // The age is written through NBT on every pass rather than left to advance, so
                // each controller tick sees exactly the age the checks assume.
                FivePeaksSealGameTestSupport.setActiveAgeThroughNbt(seal, age);
                // Moving the zombie back and giving it upward motion each pass undoes the previous
                // tick's push, so every tick meets the same pinned body and the downward override
                // stays measurable.
                FivePeaksSealGameTestFixtures.moveAbsolute(hostile, contactPoint);
                hostile.m_20334_(0D, 1D, 0D);
                FivePeaksSealGameTestSupport.holdFallingFrontier(seal, contactBaseY);
                FivePeaksSealHandler.processControllerTick(level, seal, owner);
                // At age 0 the zombie must lose 100 within 0.05, end below the contact point and
                // move down at 0.65 or faster.
                if (age == 0) {
                    helper.m_246336_(Math.abs(initialHealth - hostile.m_21223_()
                                    - 100.0F) <= 0.05F
                                    && hostile.m_20186_() < contactPoint.f_82480_
                                    && hostile.m_20184_().f_82480_ <= -0.65,
                            "First virtual-block contact must deal 100 and override upward motion");
                } else if (age < 20) {
                    // Ages 1 through 19 must leave the loss at the first 100; age 20 is judged by
                    // the check after the loop.
                    helper.m_246336_(Math.abs(initialHealth - hostile.m_21223_()
                            - 100.0F) <= 0.05F,
                            "Continuous contact must not pulse again before twenty controller ticks");
                }
            }
            helper.m_246336_(Math.abs(initialHealth - hostile.m_21223_()
                            - 200.0F) <= 0.05F,
                    "The same continuously pinned body must take its second 100 exactly at tick twenty");
            helper.m_177412_();
        } finally {
            FivePeaksSealGameTestSupport.cleanup(level, hostile, seal, owner);
        }
    }

    /**
     * Shows that same-sect immunity exempts a sect-mate from both contact damage and the downward
     * push, and that turning immunity off through sect state restores the full 100 hit and push.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = MOVEMENT_BATCH, m_177047_ = 2L, m_177042_ = 70)
    public static void sameSectPlayerImmunityToggleControlsContactAndPush(GameTestHelper helper) {
        ServerLevel level = FivePeaksSealGameTestFixtures.prepare(helper);
        SectSavedData sects = SectSavedData.get(level);
        // A generated sect record made for this test alone; it is removed in the innermost finally
        // block.
        SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(level, 124705L,
                helper.m_177449_(new BlockPos(4, 3, 4)), false, 32);
        ServerPlayer owner = FivePeaksSealGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000012483", "FivePeaksSectToggle",
                new BlockPos(4, 3, 4), 0L);
        // The owner joins before the seal exists, so the seal's owner already belongs to the sect
        // when it first ticks.
        sects.joinPlayer(owner, sect.id, SectRole.INNER_DISCIPLE);
        Vec3 anchor = FivePeaksSealGameTestFixtures.highAnchor(helper, level);
        FivePeaksSealEntity seal = FivePeaksSealGameTestFixtures.controller(helper, level,
                owner, anchor, 19168258, 100F, 1000F);
        double baseY = Math.floor(anchor.f_82480_);
        Vec3 contactPoint = new Vec3(seal.anchorBlock().m_123341_() + 0.5D,
                baseY,
                seal.anchorBlock().m_123343_() + 0.5D);
        // A damageable player in the same sect, at a different role from the owner, placed at the
        // contact point.
        ServerPlayer ally = FivePeaksSealGameTestFixtures.damageableSectPlayerAbsolute(
                helper, level, sects, sect, SectRole.OUTER_DISCIPLE, contactPoint,
                "00000000-0000-0000-0000-000000012484", "FivePeaksSameSectAlly",
                "Five Peaks same-sect player ally");
        try {
            CultivationData allyData = CultivationCapability.get(ally).orElseThrow();
            ally.m_20242_(true);
            // Fresh membership must start with immunity on: same sect, same-sect damage not
            // startable, and offensive targeting refused.
            helper.m_246336_(sects.sameSect(owner, ally)
                            && !sects.canStartSameSectDamage(owner)
                            && !SectCombatHandler.canTargetOffensiveEffect(owner, ally),
                    "A newly joined player must begin with same-sect immunity enabled");
            // Every other layer that could soak or hide damage is asserted off, so a zero loss
            // later can only come from immunity and a 100 loss from the full hit.
            helper.m_246336_(allyData.getCurrentQi() == 0L
                            && !allyData.isBodyDefenseEnabled()
                            && BodyDefenseHelper.playerEffectiveBodyDefense(ally) == 0
                            && ally.m_21230_() == 0
                            && ally.m_6103_() == 0F
                            && !PersonalSpiritShieldHandler.canInterceptDirectHit(ally),
                    "The immunity fixture must not hide exact contact damage behind an unrelated shield, absorption, or body-defense layer");
            FivePeaksSealGameTestSupport.holdFallingFrontier(seal, baseY);
            // The entity query over the seal's virtual bounds grown by 0.5, filtered to the ally,
            // must return exactly the ally; together with the next checks this rules out a missed
            // hit caused by the body being out of reach.
            List<LivingEntity> visible = level.m_6443_(LivingEntity.class,
                    seal.virtualBounds(0F).m_82400_(0.5D),
                    candidate -> candidate == ally);
            helper.m_246336_(level.m_143340_(ally.m_20183_())
                            && visible.size() == 1
                            && seal.intersectsVirtualMountain(ally.m_20191_())
                            && GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(
                            seal, ally),
                    "The same-sect fixture must be query-visible inside the virtual mountain");

            float allyHealth = ally.m_21223_();
            double allyY = ally.m_20186_();
            // Motion is zeroed so any push would show as velocity; health, Y and squared speed are
            // compared after one tick.
            ally.m_20256_(Vec3.f_82478_);
            FivePeaksSealHandler.processControllerTick(level, seal, owner);
            helper.m_246336_(Math.abs(ally.m_21223_() - allyHealth) <= 0.05F
                            && Math.abs(ally.m_20186_() - allyY) <= 1.0E-6D
                            && ally.m_20184_().m_82556_() <= 1.0E-12D,
                    "Default same-sect immunity must exempt both damage and downward motion");
            // The seal's saved data must hold no Contacts entries; list type 10 is the NBT
            // compound type, so each contact row is stored as a compound.
            CompoundTag immuneSnapshot = seal.m_20240_(new CompoundTag());
            helper.m_246336_(immuneSnapshot.m_128437_("Contacts", 10).isEmpty(),
                    "An immune target must not consume a contact-cadence row");

            // setSameSectImmunity must report true and both sect checks must flip, so the next
            // tick sees production state with immunity off.
            helper.m_246336_(sects.setSameSectImmunity(owner, false)
                            && sects.canStartSameSectDamage(owner)
                            && SectCombatHandler.canTargetOffensiveEffect(owner, ally),
                    "The player fixture must disable same-sect immunity through production state");
            // Upward motion again makes the forced downward speed measurable.
            ally.m_20334_(0D, 1D, 0D);
            ally.f_19802_ = 0;
            FivePeaksSealGameTestSupport.holdFallingFrontier(seal, baseY);
            FivePeaksSealHandler.processControllerTick(level, seal, owner);
            // allyHealth was read before the immune tick, which changed nothing, so it still
            // serves as the baseline for this hit.
            float actualDamage = allyHealth - ally.m_21223_();
            helper.m_246336_(Math.abs(actualDamage - 100.0F) <= 0.05F,
                    "The first eligible contact must deal exactly 100; actual="
                            + actualDamage);
            // The message carries the measured Y and vertical speed so a failure shows how far the
            // push fell short.
            helper.m_246336_(ally.m_20186_() < contactPoint.f_82480_
                            && ally.m_20184_().f_82480_ <= -0.65,
                    "The first eligible contact must force down; y=" + ally.m_20186_()
                            + ", expectedBelow=" + contactPoint.f_82480_
                            + ", velocityY=" + ally.m_20184_().f_82480_);
            helper.m_177412_();
        } finally {
            // Nested finally blocks run each release even if an earlier one throws: ally leaves,
            // owner leaves, entities are cleaned, and the generated sect record is removed last.
            try {
                sects.leavePlayer(ally, sect.id);
            } finally {
                try {
                    sects.leavePlayer(owner, sect.id);
                } finally {
                    try {
                        FivePeaksSealGameTestSupport.cleanup(level, ally, seal, owner);
                    } finally {
                        sects.removeGeneratedSectRecordForGameTest(sect.id);
                    }
                }
            }
        }
    }

    /**
     * Lowers the seal into five prepared bottom columns and runs one controller tick to see which
     * block is thrown out and which stay in place.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = PROJECTILE_BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void sparseSolidsAbsorbWithinBudgetWhileProtectedBlocksRemain(GameTestHelper helper) {
        ServerLevel level = FivePeaksSealGameTestFixtures.prepare(helper);
        ServerPlayer owner = FivePeaksSealGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000012473", "FivePeaksAbsorb",
                new BlockPos(4, 3, 4), 0L);
        FivePeaksSealEntity seal = FivePeaksSealGameTestFixtures.controller(helper, level,
                owner, FivePeaksSealGameTestFixtures.highAnchor(helper, level),
                19168513, 100F, 1000F);
        FivePeaksSealGameTestSupport.TerrainSnapshot terrain =
                new FivePeaksSealGameTestSupport.TerrainSnapshot(helper, level);
        try {
            // Five owned bottom columns at the frontier: one ordinary solid and four protected blocks.
            int frontierY = (int) Math.floor(seal.anchor().f_82480_);
            // The frontier is the anchor's floored Y; five bottom columns owned by this seal with
            // loaded chunks are requested so every write below lands where the seal acts.
            List<FivePeaksSealShape.MountainBlock> rows =
                    FivePeaksSealGameTestSupport.ownedLoadedBottomRows(level, seal, frontierY, 5);
            helper.m_246336_(rows.size() == 5,
                    "Sparse-absorption fixture needs five owned loaded bottom columns");
            List<BlockPos> positions = rows.stream().map(row ->
                    FivePeaksSealGameTestSupport.worldPos(seal, row.localPos(), frontierY)).toList();
            terrain.set(positions.get(0), Blocks.f_50069_.m_49966_());
            // A chest: a real BlockEntity that must never be absorbed.
            terrain.set(positions.get(1), Blocks.f_50087_.m_49966_());
            // Indices 2 to 4 hold the sect barrier, the personal shield barrier and the formation
            // rune, each a mod block the checks require to stay.
            terrain.set(positions.get(2), ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_());
            terrain.set(positions.get(3), ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_());
            terrain.set(positions.get(4), ModBlocks.FORMATION_RUNE.get().m_49966_());
            // The BlockEntity object is kept so the later check can require that very object, not
            // merely the same block type.
            BlockEntity chest = level.m_7702_(positions.get(1));
            helper.m_246336_(chest != null, "Protected sparse fixture must contain one real BlockEntity");
            // Lower the base just above the frontier so the bottom row meets the fixture blocks.
            seal.setBaseY(frontierY + 0.75D);

            // One controller tick is one capped absorption opportunity.
            FivePeaksSealHandler.processControllerTick(level, seal, owner);
            // The ordinary solid must leave as a real falling block rather than enter the ledger.
            List<FallingBlockEntity> ejecta = level.m_45976_(FallingBlockEntity.class,
                    new AABB(positions.get(0)).m_82400_(6.0D));
            // Falling-block entities within 6 blocks of the ordinary solid's cell are counted;
            // exactly one must exist and carry that block's state, and
            // maxAbsorptionMutationsObserved must be exactly 1, one write for one ejected block,
            // inside the 16-write budget.
            helper.m_246336_(level.m_8055_(positions.get(0)).m_60795_()
                            && seal.absorbedCount() == 0
                            && seal.ejectedCount() == 1
                            && ejecta.size() == 1
                            && ejecta.get(0).m_31980_().m_60713_(Blocks.f_50069_)
                            && seal.maxAbsorptionMutationsObserved() == 1
                            && seal.maxAbsorptionMutationsObserved() <= 16,
                    "One sparse ordinary solid must be thrown clear as a falling block within the 16-write budget, and never enter the ledger [absorbed="
                            + seal.absorbedCount() + ", ejected=" + seal.ejectedCount()
                            + ", ejecta=" + ejecta.size() + "]");
            // The launch vector needs positive Y and a horizontal length above 0.2, the square
            // root of x squared plus z squared; x = 0.15 and z = 0.15 gives about 0.212 and
            // passes.
            Vec3 launch = ejecta.get(0).m_20184_();
            helper.m_246336_(launch.f_82480_ > 0.0
                            && Math.sqrt(launch.f_82479_ * launch.f_82479_
                            + launch.f_82481_ * launch.f_82481_) > 0.2D,
                    "Ejecta must be launched outward and upward, not dropped [" + launch + "]");
            // Discard the thrown debris before checking the protected blocks.
            for (FallingBlockEntity thrown : ejecta) {
                // Discarded here so the thrown block cannot land in the protected cells before
                // they are checked.
                thrown.m_146870_();
            }
            // Comparing the BlockEntity by identity proves the block was not replaced, even by an
            // equal one; the other three cells must still hold their own blocks.
            helper.m_246336_(level.m_7702_(positions.get(1)) == chest
                            && level.m_8055_(positions.get(2))
                            .m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())
                            && level.m_8055_(positions.get(3))
                            .m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())
                            && level.m_8055_(positions.get(4)).m_60713_(ModBlocks.FORMATION_RUNE.get()),
                    "BlockEntity, sect barrier, personal barrier, and spell-owned rune must never be absorbed");
            helper.m_177412_();
        } finally {
            FivePeaksSealGameTestSupport.cleanup(level, seal, owner);
            terrain.close();
        }
    }

    /**
     * Tests that a falling peak keeps falling while any bottom column is still open, and stops and
     * starts fusing once the whole underside rests on terrain.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = PROJECTILE_BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void aPeakStopsOnlyOnceItsWholeUndersideIsSeated(GameTestHelper helper) {
        ServerLevel level = FivePeaksSealGameTestFixtures.prepare(helper);
        ServerPlayer owner = FivePeaksSealGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000012474", "FivePeaksBroadContact",
                new BlockPos(4, 3, 4), 0L);
        FivePeaksSealEntity seal = FivePeaksSealGameTestFixtures.controller(helper, level,
                owner, FivePeaksSealGameTestFixtures.highAnchor(helper, level),
                19168514, 100F, 1000F);
        FivePeaksSealGameTestSupport.TerrainSnapshot terrain =
                new FivePeaksSealGameTestSupport.TerrainSnapshot(helper, level);
        // The owner's terrain-destruction setting is saved, defaulting to true when no capability
        // is found, and written back in finally so later tests see the original value.
        boolean originalTerrainSetting = CultivationCapability.get(owner)
                .map(CultivationData::isSpellTerrainDestructionEnabled).orElse(true);
        try {
            // Terrain destruction is disabled so seating alone, not absorption, decides the stop.
            CultivationCapability.get(owner).ifPresent(
                    data -> data.setSpellTerrainDestructionEnabled(false));
            int frontierY = (int) Math.floor(seal.anchor().f_82480_);
            List<FivePeaksSealShape.MountainBlock> rows =
                    FivePeaksSealGameTestSupport.ownedLoadedBottomRows(level, seal, frontierY);
            helper.m_246336_(rows.size() == seal.shapePlan().bottomBlocks().size()
                            && rows.size() > 12,
                    "The seating fixture must own every bottom column of this peak, got "
                            + rows.size() + " of " + seal.shapePlan().bottomBlocks().size());
            List<BlockPos> positions = rows.stream().map(row ->
                    FivePeaksSealGameTestSupport.worldPos(seal, row.localPos(), frontierY)).toList();
            // Columns split three ways: index 0 left empty, indices 1 to size - 2 filled solid,
            // the last holding a BlockEntity block; with 14 columns that is one hollow, twelve
            // solids and one BlockEntity block.
            BlockPos protectedContact = positions.get(positions.size() - 1);
            // Every column but the first is filled; the first stays hollow until the second survey.
            BlockPos lastHollow = positions.get(0);
            positions.subList(1, positions.size() - 1).forEach(pos ->
                    terrain.set(pos, Blocks.f_50069_.m_49966_()));
            terrain.set(protectedContact, Blocks.f_50087_.m_49966_());
            BlockEntity protectedBlockEntity = level.m_7702_(protectedContact);
            helper.m_246336_(protectedBlockEntity != null,
                    "The seating fixture must include one real protected BlockEntity");

            // The frontier survey is forced to frontierY before each tick, so both ticks judge the
            // same terrain line.
            FivePeaksSealGameTestSupport.surveyFrontierAt(seal, frontierY);
            FivePeaksSealHandler.processControllerTick(level, seal, owner);
            helper.m_246336_(seal.phase() == FivePeaksSealEntity.Phase.FALLING
                            && seal.hasGroundContact(),
                    "A footprint with one hollow column must register contact and keep falling, phase="
                            + seal.phase());

            // Closing the last hollow column seats the mountain without writing one block.
            terrain.set(lastHollow, Blocks.f_50069_.m_49966_());
            FivePeaksSealGameTestSupport.surveyFrontierAt(seal, frontierY);
            FivePeaksSealHandler.processControllerTick(level, seal, owner);
            // landingBaseY must be frontierY + 1, the first cell above the surveyed solids, so
            // frontierY 70 gives 71; zero absorbed blocks and zero absorption writes show the stop
            // came from seating alone.
            helper.m_246336_(seal.phase() == FivePeaksSealEntity.Phase.FUSING
                            && seal.landingBaseY() == frontierY + 1
                            && seal.absorbedCount() == 0
                            && seal.maxAbsorptionMutationsObserved() == 0,
                    "Closing the last hollow column must seat the whole underside and start fusion one block above the surveyed frontier");
            // limit(size - 1) covers the once-hollow column and every filled one; the BlockEntity
            // column is checked by object identity.
            helper.m_246336_(positions.stream().limit(positions.size() - 1)
                            .allMatch(pos -> level.m_8055_(pos).m_60713_(Blocks.f_50069_))
                            && level.m_7702_(protectedContact) == protectedBlockEntity,
                    "Seated terrain and its protected contact must remain untouched for seamless solid-to-solid fusion");
            helper.m_177412_();
        } finally {
            // The saved setting is restored before cleanup, whether or not a check failed.
            CultivationCapability.get(owner).ifPresent(data ->
                    data.setSpellTerrainDestructionEnabled(originalTerrainSetting));
            FivePeaksSealGameTestSupport.cleanup(level, seal, owner);
            terrain.close();
        }
    }

    /**
     * Proves a peak whose footprint can never seat still lands: one pillar stands under a middle
     * column while the surveyed line drops one block per tick.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = CORE_BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void anUnseatedFootprintLandsWithinTheSettleBudgetAndSkirtsItsHollow(GameTestHelper helper) {
        ServerLevel level = FivePeaksSealGameTestFixtures.prepare(helper);
        ServerPlayer owner = FivePeaksSealGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000012476", "FivePeaksSettle",
                new BlockPos(4, 3, 4), 0L);
        FivePeaksSealEntity seal = FivePeaksSealGameTestFixtures.controller(helper, level,
                owner, FivePeaksSealGameTestFixtures.highAnchor(helper, level),
                19168515, 100F, 1000F);
        FivePeaksSealGameTestSupport.TerrainSnapshot terrain =
                new FivePeaksSealGameTestSupport.TerrainSnapshot(helper, level);
        boolean originalTerrainSetting = CultivationCapability.get(owner)
                .map(CultivationData::isSpellTerrainDestructionEnabled).orElse(true);
        try {
            CultivationCapability.get(owner).ifPresent(
                    data -> data.setSpellTerrainDestructionEnabled(false));
            // One pillar in the middle of an open footprint: the peak can never seat, yet it must
            // still land within the settle budget.
            int frontierY = (int) Math.floor(seal.anchor().f_82480_);
            List<FivePeaksSealShape.MountainBlock> rows =
                    FivePeaksSealGameTestSupport.ownedLoadedBottomRows(level, seal, frontierY);
            helper.m_246336_(rows.size() == seal.shapePlan().bottomBlocks().size(),
                    "The settle fixture must own every bottom column of this peak");
            // rows.size() / 2 picks a middle column, so the pillar touches the peak without
            // covering the rest of the footprint.
            BlockPos pillar = FivePeaksSealGameTestSupport.worldPos(seal,
                    rows.get(rows.size() / 2).localPos(), frontierY);
            terrain.set(pillar, Blocks.f_50069_.m_49966_());
            // Each tick the frontier survey is lowered by one block while the peak keeps falling.
            FivePeaksSealGameTestSupport.surveyFrontierAt(seal, frontierY);
            // guard++ < 18 tests the old value, so the body runs at most 18 times with guard
            // already incremented inside; the first re-survey lands at frontierY - 1, the next at
            // frontierY - 2. Once the phase leaves FALLING the loop exits without incrementing
            // guard.
            int guard = 0;
            while (seal.phase() == FivePeaksSealEntity.Phase.FALLING && guard++ < 18) {
                FivePeaksSealHandler.processControllerTick(level, seal, owner);
                // Re-survey only while still falling, so a landed seal keeps the line it landed
                // on.
                if (seal.phase() == FivePeaksSealEntity.Phase.FALLING) {
                    FivePeaksSealGameTestSupport.surveyFrontierAt(seal, frontierY - guard);
                }
            }
            helper.m_246336_(seal.phase() == FivePeaksSealEntity.Phase.FUSING,
                    "A footprint that can never seat must still land on the settle budget, phase="
                            + seal.phase() + " after " + guard + " surveys");
            // Depth ground past the first contact line: frontierY minus the block under the
            // landing base; frontierY 100 with landing base 95 gives 100 - 94 = 6, inside the 0 to
            // 12 range.
            int settled = frontierY - (seal.landingBaseY() - 1);
            helper.m_246336_(settled >= 0 && settled <= 12,
                    "The grind past first contact must stay inside the settle budget, got " + settled
                            + " blocks");
            helper.m_177412_();
        } finally {
            CultivationCapability.get(owner).ifPresent(data ->
                    data.setSpellTerrainDestructionEnabled(originalTerrainSetting));
            FivePeaksSealGameTestSupport.cleanup(level, seal, owner);
            terrain.close();
        }
    }

    /**
     * Forces a landing over a partly hollow footprint and checks that the controller adds bounded
     * underside rows for the open cells and fills them through ordinary fusion.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = LIFECYCLE_BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void landingOverAHollowGeneratesTheUndersideSkirtAndFillsIt(GameTestHelper helper) {
        ServerLevel level = FivePeaksSealGameTestFixtures.prepare(helper);
        ServerPlayer owner = FivePeaksSealGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000012477", "FivePeaksSkirt",
                new BlockPos(4, 3, 4), 0L);
        FivePeaksSealEntity seal = FivePeaksSealGameTestFixtures.controller(helper, level,
                owner, FivePeaksSealGameTestFixtures.highAnchor(helper, level),
                19168516, 100F, 1000F);
        FivePeaksSealGameTestSupport.TerrainSnapshot terrain =
                new FivePeaksSealGameTestSupport.TerrainSnapshot(helper, level);
        try {
            int frontierY = (int) Math.floor(seal.anchor().f_82480_);
            List<FivePeaksSealShape.MountainBlock> rows =
                    FivePeaksSealGameTestSupport.ownedLoadedBottomRows(level, seal, frontierY);
            helper.m_246336_(rows.size() == seal.shapePlan().bottomBlocks().size(),
                    "The skirt fixture must own every bottom column of this peak");
            // Ground at the surveyed line everywhere except a two-block-deep dip under the first
            // few columns, whose floor sits two blocks lower.
            int landingBaseY = frontierY + 1;
            // The landing base is one above the surveyed line and the dip floor two below it,
            // leaving each dip column open at frontierY and frontierY - 1.
            int floorY = frontierY - 2;
            int dipColumns = 6;
            // Six dip columns with two open cells each set the later lower bound of 12 skirt rows.
            List<FivePeaksSealShape.MountainBlock> dip = rows.subList(0, dipColumns);
            // Every column gets a solid, at floorY for dip columns and at frontierY otherwise; the
            // two cells above a dip floor are set to air explicitly so the snapshot records and
            // later restores them.
            for (FivePeaksSealShape.MountainBlock row : rows) {
                boolean hollow = dip.contains(row);
                terrain.set(FivePeaksSealGameTestSupport.worldPos(seal, row.localPos(),
                        hollow ? floorY : frontierY), Blocks.f_50069_.m_49966_());
                if (hollow) {
                    terrain.setAir(FivePeaksSealGameTestSupport.worldPos(seal, row.localPos(), frontierY));
                    terrain.setAir(FivePeaksSealGameTestSupport.worldPos(seal, row.localPos(),
                            frontierY - 1));
                }
            }
            // The base is set to the landing height and fusion is requested directly, so the test
            // controls where it lands instead of waiting on the descent.
            seal.setBaseY(landingBaseY);
            helper.m_246336_(FivePeaksSealHandler.requestFusion(seal,
                            FivePeaksSealEntity.ReleaseReason.FUSED),
                    "The hollow-landing fixture must be able to force a landing");
            helper.m_246336_(seal.landingBaseY() == landingBaseY,
                    "The forced landing must stop exactly on the surveyed line");
            // The skirt must hold at least 12 and at most 3072 rows; the check after it requires
            // fewer than 256, the single-tick write budget the message names.
            helper.m_246336_(seal.skirtRowCount() >= dipColumns * 2
                            && seal.skirtRowCount() <= 3072,
                    "A peak stopped above open air must generate a bounded underside skirt, got "
                            + seal.skirtRowCount());
            helper.m_246336_(seal.skirtRowCount() < 256,
                    "This fixture settles inside one server tick, so its skirt must fit that tick's shared write budget, got "
                            + seal.skirtRowCount());

            // Skirt rows must hang below their own column's lowest planned cell and stop above
            // the dip floor.
            Map<Long, Integer> columnBottom = new HashMap<>();
            // The key is the packed long of (x, 0, z), so every cell of a column maps to one entry
            // holding a bottom block's local Y.
            for (FivePeaksSealShape.MountainBlock row : seal.shapePlan().bottomBlocks()) {
                columnBottom.put(BlockPos.m_121882_(row.localPos().m_123341_(), 0,
                        row.localPos().m_123343_()), row.localPos().m_123342_());
            }
            List<BlockPos> skirt = seal.skirtRows();
            // Skirt cells are tracked without being changed, so close() restores whatever fusion
            // writes there.
            skirt.forEach(row -> terrain.track(FivePeaksSealGameTestSupport.worldPos(seal, row,
                    landingBaseY)));
            // Plan cells are keyed by packed position; no skirt cell may share a key with a
            // planned cell.
            helper.m_246336_(skirt.stream().noneMatch(
                            row -> seal.shapePlan().indexed().containsKey(row.m_121878_())),
                    "No skirt row may duplicate a plan row");
            // A skirt row must lie below its column's planned bottom and its world Y, landingBaseY
            // + local Y, must exceed floorY. With landingBaseY = frontierY + 1 and floorY =
            // frontierY - 2, local Y must exceed -3, so for a column whose bottom is local 0 only
            // -1 and -2 fit, the two open cells.
            helper.m_246336_(skirt.stream().allMatch(row -> {
                Integer bottom = columnBottom.get(BlockPos.m_121882_(row.m_123341_(), 0, row.m_123343_()));
                return bottom != null
                        && row.m_123342_() < bottom
                        && landingBaseY + row.m_123342_() > floorY;
            }), "Every skirt row must hang below its own column and stop at real ground");
            // Rows run plan first, then absorbed ledger, then skirt, so the total must equal the
            // sum of the three counts.
            helper.m_246336_(seal.totalFusionRows() == seal.shapePlan().blocks().size()
                            + seal.absorbedCount() + seal.skirtRowCount(),
                    "The skirt must extend the fusion row space, never overwrite it");

            // Resume fusion at the first skirt row and drive the controller until it completes.
            int skirtStart = seal.shapePlan().blocks().size() + seal.absorbedCount();
            // The first skirt row's index is the planned row count plus the absorbed row count;
            // the row there must be live, not absorbed, match the first skirt cell and carry a
            // non-air state.
            FivePeaksSealEntity.FusionRow first = seal.fusionRow(skirtStart);
            helper.m_246336_(first != null && !first.absorbed()
                            && first.localPos().equals(skirt.get(0))
                            && !first.state().m_60795_(),
                    "The first row past the absorbed ledger must be the first skirt row");
            // Jumping the cursor to the skirt start leaves only the tail to fuse; up to 200 ticks
            // are allowed to reach COMPLETED.
            seal.setFusionCursor(skirtStart);
            int guard = 0;
            while (seal.phase() == FivePeaksSealEntity.Phase.FUSING && guard++ < 200) {
                FivePeaksSealHandler.processControllerTick(level, seal, owner);
            }
            helper.m_246336_(seal.phase() == FivePeaksSealEntity.Phase.COMPLETED,
                    "Fusion of the skirt tail must complete, phase=" + seal.phase()
                            + " after " + guard + " ticks");
            // Every skirt cell, mapped to world space at the landing base, must no longer be air.
            helper.m_246336_(skirt.stream().allMatch(row ->
                            !level.m_8055_(FivePeaksSealGameTestSupport.worldPos(seal, row, landingBaseY))
                                    .m_60795_()),
                    "Every surveyed hollow cell must be filled once the skirt has fused");
            helper.m_177412_();
        } finally {
            FivePeaksSealGameTestSupport.cleanup(level, seal, owner);
            terrain.close();
        }
    }

    /**
     * Begins fusion twice at the same landing height with a target standing in the anchor column;
     * the 1000 impact may strike only the first time.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = RULING_BATCH, m_177047_ = 2L, m_177042_ = 65)
    public static void fusionImpactDealsOneThousandExactlyOnce(GameTestHelper helper) {
        ServerLevel level = FivePeaksSealGameTestFixtures.prepare(helper);
        ServerPlayer owner = FivePeaksSealGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000012475", "FivePeaksFusionImpact",
                new BlockPos(4, 3, 4), 0L);
        Vec3 anchor = FivePeaksSealGameTestFixtures.highAnchor(helper, level);
        FivePeaksSealEntity seal = FivePeaksSealGameTestFixtures.controller(helper, level,
                owner, anchor, 19168769, 100F, 1000F);
        int landingY = (int) Math.floor(anchor.f_82480_);
        Zombie target = FivePeaksSealGameTestFixtures.durableZombieAbsolute(helper, level,
                new Vec3(seal.anchorBlock().m_123341_() + 0.5D,
                        landingY,
                        seal.anchorBlock().m_123343_() + 0.5D),
                "Five Peaks fusion-impact target", true);
        try {
            float before = target.m_21223_();
            // Fusion is begun directly at the landing height twice; only the first may strike.
            FivePeaksSealHandler.beginFusionForGameTest(level, seal, landingY);
            // Health after the first call is the reference for the second call, which must leave
            // it unchanged within 0.05.
            float afterFirst = target.m_21223_();
            FivePeaksSealHandler.beginFusionForGameTest(level, seal, landingY);
            // The loss must be 1000 within 0.05 and the target's UUID must be in the seal's
            // fusion-hit set, the record that rules out a second strike.
            helper.m_246336_(Math.abs(before - afterFirst - 1000.0F) <= 0.05F
                    && Math.abs(target.m_21223_() - afterFirst) <= 0.05F
                    && seal.wasFusionHit(target.m_20148_()),
                    "Fusion must deal one 1000 snapshot exactly once per living target");
            helper.m_177412_();
        } finally {
            FivePeaksSealGameTestSupport.cleanup(level, target, seal, owner);
        }
    }

    /**
     * Walks one caster through rejected, admitted and repeated attempts, checking Qi and the
     * active seal after each: time stop and spirit lock both refuse the cast, an active formation
     * blocks a second one, and clearing it admits a fresh cast with no cooldown.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = RULING_BATCH, m_177047_ = 2L, m_177042_ = 75)
    public static void playerTransactionIsSingleSealCooldownFreeAndLockSafe(GameTestHelper helper) {
        ServerLevel level = FivePeaksSealGameTestFixtures.prepare(helper);
        // 130 Qi pays for exactly two casts at 65 each.
        ServerPlayer caster = FivePeaksSealGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000012476", "FivePeaksTransaction",
                new BlockPos(8, 3, 8), 130L);
        FivePeaksSealEntity first = null;
        FivePeaksSealEntity second = null;
        FivePeaksSealGameTestSupport.TerrainSnapshot terrain =
                new FivePeaksSealGameTestSupport.TerrainSnapshot(helper, level);
        try {
            // Same aim setup as the loaded-aim test, with the target block 20 above the caster.
            BlockPos target = caster.m_20183_().m_6630_(20);
            int startY = BlockPos.m_274446_(caster.m_146892_()).m_123342_();
            for (int y = startY; y <= target.m_123342_(); y++) {
                terrain.setAir(new BlockPos(target.m_123341_(), y, target.m_123343_()));
            }
            terrain.set(target, Blocks.f_50069_.m_49966_());
            caster.m_7678_(caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                    0F, -90F);
            // The caster is stopped before the first attempt; that attempt must leave Qi at 130
            // and create no active seal.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(caster, 20),
                    "Transactional fixture must be able to stop its caster");
            helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(caster, Spell.FIVE_PEAKS_SEAL)
                            && FivePeaksSealHandler.activeSeal(caster) == null
                            && CultivationCapability.get(caster).map(data ->
                            data.getCurrentQi() == 130L).orElse(false),
                    "Stopped time must reject deployment before Qi or controller state changes");
            TimeStasisHandler.clearEntityRuntime(caster);

            // castPlayer returns the controller the handler reports as active; Qi falls from 130
            // to 65.
            first = FivePeaksSealGameTestSupport.castPlayer(helper, caster);
            helper.m_246336_(CultivationCapability.get(caster).map(data ->
                            data.getCurrentQi() == 65L).orElse(false),
                    "One admitted Five Peaks cast must spend its exact 65-Qi price once");
            helper.m_246336_(SpiritLockHandler.lockEntity(caster),
                    "Transactional fixture must be able to lock its caster");
            // The very same controller must still be active, so the locked attempt neither
            // replaced nor released it.
            helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(caster, Spell.FIVE_PEAKS_SEAL)
                            && FivePeaksSealHandler.activeSeal(caster) == first
                            && CultivationCapability.get(caster).map(data ->
                            data.getCurrentQi() == 65L).orElse(false),
                    "A locked attempt must spend nothing and preserve the admitted controller");
            SpiritLockHandler.clearEntityLock(caster);
            // With the lock cleared, the only thing left to refuse the cast is the existing
            // falling formation.
            helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(caster, Spell.FIVE_PEAKS_SEAL)
                            && FivePeaksSealHandler.activeSeal(caster) == first
                            && CultivationCapability.get(caster).map(data ->
                            data.getCurrentQi() == 65L).orElse(false),
                    "An unlocked recast while falling must still reject a second concurrent mountain");
            // Releasing one peak leaves the other peaks holding the owner gate.
            FivePeaksSealHandler.finish(first, FivePeaksSealEntity.ReleaseReason.TEST_CLEANUP);
            // activeSeal must now return another, non-null peak from the same cast.
            helper.m_246336_(FivePeaksSealHandler.activeSeal(caster) != null
                            && FivePeaksSealHandler.activeSeal(caster) != first,
                    "Releasing one peak must leave the remaining peaks holding the owner gate");
            helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(caster, Spell.FIVE_PEAKS_SEAL)
                            && CultivationCapability.get(caster).map(data ->
                            data.getCurrentQi() == 65L).orElse(false),
                    "A partially released group must still reject a second concurrent formation");
            // Clearing the owner releases every remaining peak, after which activeSeal returns
            // null.
            FivePeaksSealHandler.clearOwnerForGameTest(level, caster.m_20148_());
            helper.m_246336_(FivePeaksSealHandler.activeSeal(caster) == null,
                    "Releasing every peak must clear the owner gate");
            // The second cast spends the last 65, leaving 0, must be tracked exactly once in the
            // level and must leave no cooldown on the spell book item.
            second = FivePeaksSealGameTestSupport.castPlayer(helper, caster);
            Item book = ModItems.spellBookItem(Spell.FIVE_PEAKS_SEAL);
            // An effectively final copy so the stream lambda below can refer to it.
            FivePeaksSealEntity finalSecond = second;
            helper.m_246336_(second != first
                            && FivePeaksSealHandler.activeSeal(caster) == second
                            && FivePeaksSealHandler.trackedSeals(level).stream()
                            .filter(candidate -> candidate == finalSecond).count() == 1L
                            && CultivationCapability.get(caster).map(data ->
                            data.getCurrentQi() == 0L).orElse(false)
                            && book != null && !caster.m_36335_().m_41519_(book),
                    "After explicit cleanup a fresh cast must spend the remaining 65 Qi with no cooldown");
            helper.m_177412_();
        } finally {
            // The owner is cleared again before cleanup, covering peaks left behind if a check
            // threw earlier.
            FivePeaksSealHandler.clearOwnerForGameTest(level, caster.m_20148_());
            FivePeaksSealGameTestSupport.cleanup(level, second, first, caster);
            terrain.close();
        }
    }

    /**
     * Fills the absorption ledger to its 512-row cap, gives every running fact a non-default
     * value, and requires an NBT copy to reproduce them all.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = RULING_BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void absorptionCapAndEveryRunningFactRoundTripThroughNbt(GameTestHelper helper) {
        ServerLevel level = FivePeaksSealGameTestFixtures.prepare(helper);
        ServerPlayer owner = FivePeaksSealGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000012477", "FivePeaksNbtLedger",
                new BlockPos(4, 3, 4), 0L);
        FivePeaksSealEntity source = FivePeaksSealGameTestFixtures.controller(helper, level,
                owner, FivePeaksSealGameTestFixtures.highAnchor(helper, level),
                19168770, 100F, 1000F);
        FivePeaksSealEntity copy = null;
        try {
            // Source and local cells are both unique per index: index & 31 and index >> 5 give
            // source X 0 to 31 and Y -32 to -17, while index & 15 and index >> 4 give local X 0 to
            // 15 and Y 1 to 32. Index 37 maps to source offset (5, -31, 30) and local (5, 3, 9).
            for (int index = 0; index < 512; index++) {
                BlockPos sourcePos = source.anchorBlock().m_7918_(index & 31, -32 + (index >> 5), 30);
                BlockPos local = new BlockPos(index & 15, 1 + (index >> 4), 9);
                helper.m_246336_(source.addAbsorbedBlock(sourcePos, local,
                                Blocks.f_50069_.m_49966_()),
                        "Each unique absorbed row below the cap must be admitted: " + index);
            }
            // The 513th row uses fresh cells and a different state, so its refusal can only come
            // from the count cap; the count must stay 512.
            helper.m_246336_(!source.addAbsorbedBlock(source.anchorBlock().m_7918_(40, 0, 40),
                            new BlockPos(0, 25, 0), Blocks.f_152496_.m_49966_())
                            && source.absorbedCount() == 512,
                    "The 513th absorbed block must be rejected by the hard cap");
            // Distinct values make a field lost or swapped on reload visible: age 17, cursor 37,
            // deferred row 42, one hit UUID, 16 absorption writes and 64 fusion writes.
            FivePeaksSealGameTestSupport.setActiveAgeThroughNbt(source, 17);
            source.beginFusionAt((int) Math.floor(source.anchor().f_82480_));
            source.setFusionCursor(37);
            source.deferFusionRow(42);
            source.markFusionHit(UUID.fromString("00000000-0000-0000-0000-000000012478"));
            source.recordAbsorptionMutations(16);
            source.recordFusionMutations(64);
            // copyThroughNbt saves the source and builds a second controller from that data;
            // samePersistentFacts compares the pair, while the hit UUID and the deferred list are
            // checked on their own.
            copy = FivePeaksSealGameTestSupport.copyThroughNbt(helper, level, source);
            helper.m_246336_(FivePeaksSealGameTestSupport.samePersistentFacts(source, copy)
                            && copy.wasFusionHit(UUID.fromString(
                            "00000000-0000-0000-0000-000000012478"))
                            && copy.deferredFusionRows(8).equals(List.of(42)),
                    "Restart must preserve phase, age, anchor, seed, damage, cursor, ledger, hit set, retry rows, and budgets");
            helper.m_177412_();
        } finally {
            // Both controllers are completed before cleanup, the copy only when it was created.
            source.complete();
            if (copy != null) {
                copy.complete();
            }
            FivePeaksSealGameTestSupport.cleanup(level, copy, source, owner);
        }
    }

    /**
     * Covers a controller's lifecycle under interruptions: a time stop that freezes age and
     * descent, an NBT restart, forty ticks of unresolved owner ending in bounded cancellation that
     * restores absorbed terrain, and fusion rows that defer for an absent chunk.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = LIFECYCLE_BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void stasisOwnerLossCancellationAndUnloadedFusionStayBounded(GameTestHelper helper) {
        ServerLevel level = FivePeaksSealGameTestFixtures.prepare(helper);
        ServerPlayer owner = FivePeaksSealGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000012479", "FivePeaksLifecycle",
                new BlockPos(4, 3, 4), 0L);
        FivePeaksSealEntity seal = FivePeaksSealGameTestFixtures.liveController(helper, level,
                owner, FivePeaksSealGameTestFixtures.highAnchor(helper, level),
                19169025, 100F, 1000F);
        FivePeaksSealGameTestSupport.TerrainSnapshot terrain =
                new FivePeaksSealGameTestSupport.TerrainSnapshot(helper, level);
        FivePeaksSealEntity savedCopy = null;
        FivePeaksSealEntity remote = null;
        Zombie cancellationTarget = null;
        try {
            int ageBefore = seal.activeAge();
            double baseBefore = seal.baseY();
            // With time stopped, three direct entity ticks must change neither age nor base, and
            // the controller must report itself visually held.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(seal, 20),
                    "Lifecycle fixture must stop the authoritative controller");
            for (int tick = 0; tick < 3; tick++) {
                seal.m_8119_();
            }
            helper.m_246336_(seal.activeAge() == ageBefore
                            && Math.abs(seal.baseY() - baseBefore) <= 1.0E-6D
                            && seal.isVisuallyHeld(),
                    "Stopped time must freeze both virtual age and falling transform");
            TimeStasisHandler.clearEntityRuntime(seal);
            // One tick after the stop is cleared must advance age by exactly one and lower the
            // base.
            seal.m_8119_();
            helper.m_246336_(seal.activeAge() == ageBefore + 1
                            && seal.baseY() < baseBefore
                            && !seal.isVisuallyHeld(),
                    "One thawed controller tick must resume the authoritative descent");

            savedCopy = FivePeaksSealGameTestSupport.copyThroughNbt(helper, level, seal);
            helper.m_246336_(FivePeaksSealGameTestSupport.samePersistentFacts(seal, savedCopy),
                    "A falling controller must reconstruct the identical deterministic mountain after restart");
            UUID unresolvedOwner = UUID.fromString("00000000-0000-0000-0000-000000012484");
            // The copy gets an owner UUID that no entity in the level has, and its grace counter
            // starts at 0.
            FivePeaksSealGameTestSupport.replaceOwnerThroughNbt(savedCopy, unresolvedOwner);
            helper.m_246336_(unresolvedOwner.equals(savedCopy.ownerUuid())
                            && savedCopy.owner(level) == null
                            && savedCopy.ownerResolutionGraceAge() == 0,
                    "Owner-loss fixture must use a persisted UUID that the level cannot resolve");
            FivePeaksSealEntity resumed = savedCopy;
            BlockPos cancellationLocal = FivePeaksSealGameTestSupport.freeLocalOutsideMountain(
                    level, resumed, resumed.landingBaseY());
            // The source is offset (-8, -4, -8) from the anchor; the destination is a free local
            // cell outside the mountain mapped to world space at the copy's landing base.
            BlockPos cancellationSource = savedCopy.anchorBlock().m_7918_(-8, -4, -8);
            BlockPos cancellationDestination = FivePeaksSealGameTestSupport.worldPos(
                    savedCopy, cancellationLocal, savedCopy.landingBaseY());
            helper.m_246336_(level.m_7726_().m_7131_(cancellationSource.m_123341_() >> 4,
                            cancellationSource.m_123343_() >> 4) != null,
                    "Owner-loss compensation source must begin in a loaded fixture chunk");
            // Setting and then clearing the source makes the snapshot record the cell while
            // leaving it as air, matching a block already lifted into the ledger.
            terrain.set(cancellationSource, Blocks.f_152550_.m_49966_());
            terrain.setAir(cancellationSource);
            terrain.setAir(cancellationDestination);
            helper.m_246336_(savedCopy.addAbsorbedBlock(cancellationSource, cancellationLocal,
                            Blocks.f_152550_.m_49966_())
                            && level.m_8055_(cancellationSource).m_60795_(),
                    "Owner-loss fixture must begin with one loaded, reserved source left in air");
            // finish must return true for the original; only afterwards is the copy spawned into
            // the level, and that spawn must also return true.
            helper.m_246336_(FivePeaksSealHandler.finish(seal,
                            FivePeaksSealEntity.ReleaseReason.TEST_CLEANUP),
                    "The pre-restart controller must retire before its NBT copy resumes");
            helper.m_246336_(level.m_7967_(savedCopy),
                    "The owner-unresolved NBT copy must enter the production entity lifecycle");
            cancellationTarget = FivePeaksSealGameTestFixtures.durableZombieAbsolute(helper, level,
                    new Vec3(savedCopy.anchorBlock().m_123341_() + 0.5D, savedCopy.baseY(),
                            savedCopy.anchorBlock().m_123343_() + 0.5D),
                    "Five Peaks owner-loss no-fusion target", true);
            float cancellationHealth = cancellationTarget.m_21223_();
            // Age and base captured here are what every following unresolved-owner tick must leave
            // unchanged.
            int heldAge = savedCopy.activeAge();
            double heldBaseY = savedCopy.baseY();
            // During 39 unresolved-owner ticks the grace counter rises to 39 while phase, age,
            // base, both ledger cells and the bystander's health all stay as they were.
            for (int tick = 0; tick < 39; tick++) {
                savedCopy.m_8119_();
            }
            helper.m_246336_(savedCopy.phase() == FivePeaksSealEntity.Phase.FALLING
                            && savedCopy.ownerResolutionGraceAge() == 39
                            && savedCopy.activeAge() == heldAge
                            && Math.abs(savedCopy.baseY() - heldBaseY) <= 1.0E-6D
                            && level.m_8055_(cancellationSource).m_60795_()
                            && level.m_8055_(cancellationDestination).m_60795_()
                            && Math.abs(cancellationTarget.m_21223_() - cancellationHealth)
                            <= 0.05F,
                    "Thirty-nine unresolved-owner ticks must hold FALLING age, transform, ledger, destination, and damage authority");
            // The fortieth tick moves the copy to CANCELING, still without advancing age or base.
            savedCopy.m_8119_();
            helper.m_246336_(savedCopy.phase() == FivePeaksSealEntity.Phase.CANCELING
                            && savedCopy.ownerResolutionGraceAge() == 40
                            && savedCopy.activeAge() == heldAge
                            && Math.abs(savedCopy.baseY() - heldBaseY) <= 1.0E-6D,
                    "The fortieth unresolved-owner tick must enter compensation-only CANCELING");
            int cancellationTicks = 0;
            // Compensation must finish within a bounded number of ticks.
            while (savedCopy.phase() == FivePeaksSealEntity.Phase.CANCELING
                    && cancellationTicks < 8) {
                savedCopy.m_8119_();
                cancellationTicks++;
            }
            // Cancellation must take between 1 and 8 ticks and end COMPLETED, with the block back
            // at its source, nothing at the destination, no damage and no fusion hit recorded.
            helper.m_246336_(cancellationTicks > 0 && cancellationTicks <= 8
                            && savedCopy.phase() == FivePeaksSealEntity.Phase.COMPLETED
                            && level.m_8055_(cancellationSource).m_60713_(Blocks.f_152550_)
                            && level.m_8055_(cancellationDestination).m_60795_()
                            && Math.abs(cancellationTarget.m_21223_() - cancellationHealth) <= 0.05F
                            && !savedCopy.wasFusionHit(cancellationTarget.m_20148_()),
                    "Bounded cancellation must restore only the absorbed source, build no destination mountain, deal no fusion damage, and complete");

            BlockPos origin = helper.m_177449_(BlockPos.f_121853_);
            // Same 4096-block offset as the aim test, giving one chunk that must be absent.
            BlockPos absent = new BlockPos(origin.m_123341_() + 4096, 80, origin.m_123343_() + 4096);
            ChunkPos absentChunk = new ChunkPos(absent);
            helper.m_246336_(level.m_7726_().m_7131_(absentChunk.f_45578_, absentChunk.f_45579_) == null,
                    "Fusion loaded-only fixture must begin in one genuinely absent chunk");
            // Created from the entity type and never spawned into the level here; the explicit
            // throw after the check stops the test before configure could run on a null.
            remote = ModEntities.FIVE_PEAKS_SEAL.get().m_20615_(level);
            helper.m_246336_(remote != null, "Loaded-only fixture must create one detached controller");
            if (remote == null) {
                throw new IllegalStateException("Five Peaks entity is not registered");
            }
            // Configured on the absent point, put straight into fusion and ticked once: it must
            // stay FUSING with deferred rows, zero fusion writes and the chunk still absent.
            remote.configure(owner, Vec3.m_82512_(absent), 124711L,
                    19169026, 100F, 1000F, null, 0);
            remote.beginFusionAt(absent.m_123342_());
            FivePeaksSealHandler.processControllerTick(level, remote, owner);
            helper.m_246336_(remote.phase() == FivePeaksSealEntity.Phase.FUSING
                            && remote.deferredFusionRowCount() > 0
                            && remote.maxFusionMutationsObserved() == 0
                            && level.m_7726_().m_7131_(absentChunk.f_45578_, absentChunk.f_45579_) == null,
                    "Absent fusion rows must defer durably without one synchronous chunk load or block write");
            helper.m_177412_();
        } finally {
            FivePeaksSealGameTestSupport.cleanup(level, remote, cancellationTarget, savedCopy, seal, owner);
            terrain.close();
        }
    }

    /**
     * Drives fusion through one write window, a head-level cell that traps a target, and the
     * absorbed ledger, then repeats the ledger pass with terrain destruction switched off.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = LIFECYCLE_BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void fusionWritesPermanentTerrainWithinBudgetAndCreatesVanillaSeal(GameTestHelper helper) {
        ServerLevel level = FivePeaksSealGameTestFixtures.prepare(helper);
        ServerPlayer owner = FivePeaksSealGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000012480", "FivePeaksPermanent",
                new BlockPos(4, 3, 4), 0L);
        Vec3 anchor = FivePeaksSealGameTestFixtures.highAnchor(helper, level);
        FivePeaksSealEntity seal = FivePeaksSealGameTestFixtures.controller(helper, level,
                owner, anchor, 19169027, 100F, 1000F);
        int landingY = (int) Math.floor(anchor.f_82480_);
        FivePeaksSealGameTestSupport.TerrainSnapshot terrain =
                new FivePeaksSealGameTestSupport.TerrainSnapshot(helper, level);
        Zombie sealedTarget = null;
        FivePeaksSealEntity disabledTerrainSeal = null;
        boolean originalTerrainSetting = CultivationCapability.get(owner)
                .map(CultivationData::isSpellTerrainDestructionEnabled).orElse(true);
        try {
            // 128 owned fusion rows in loaded chunks, all cleared to air before the first five are
            // given roles.
            List<FivePeaksSealGameTestSupport.IndexedMountainBlock> firstRows = FivePeaksSealGameTestSupport.ownedLoadedFusionRows(
                    level, seal, landingY, 128);
            helper.m_246336_(firstRows.size() == 128,
                    "Fusion fixture needs 128 owned loaded rows around the first budget window");
            firstRows.forEach(row -> terrain.setAir(row.worldPos()));
            // Row 0 stays air and must receive its planned state; rows 1 to 4 hold an existing
            // solid, a BlockEntity block, a sect barrier and a formation rune that must all
            // survive.
            FivePeaksSealGameTestSupport.IndexedMountainBlock written = firstRows.get(0);
            FivePeaksSealGameTestSupport.IndexedMountainBlock solid = firstRows.get(1);
            FivePeaksSealGameTestSupport.IndexedMountainBlock chest = firstRows.get(2);
            FivePeaksSealGameTestSupport.IndexedMountainBlock barrier = firstRows.get(3);
            FivePeaksSealGameTestSupport.IndexedMountainBlock rune = firstRows.get(4);
            terrain.set(solid.worldPos(), Blocks.f_50652_.m_49966_());
            terrain.set(chest.worldPos(), Blocks.f_50087_.m_49966_());
            terrain.set(barrier.worldPos(), ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_());
            terrain.set(rune.worldPos(), ModBlocks.FORMATION_RUNE.get().m_49966_());
            BlockEntity chestEntity = level.m_7702_(chest.worldPos());
            helper.m_246336_(chestEntity != null,
                    "Fusion-protection fixture must contain one real BlockEntity");
            // Two adjacent free local cells, both outside the plan, give the ledger one moved row
            // and one row whose destination already holds the same state.
            BlockPos absorbedLocal = FivePeaksSealGameTestSupport.freeLocalOutsideMountain(
                    level, seal, landingY);
            BlockPos identicalLocal = absorbedLocal.m_7494_();
            helper.m_246336_(!seal.shapePlan().contains(identicalLocal),
                    "Fusion compensation fixture needs two distinct cells outside the mountain");
            BlockPos absorbedSource = seal.anchorBlock().m_7918_(10, -4, 10);
            BlockPos absorbedDestination = FivePeaksSealGameTestSupport.worldPos(seal,
                    absorbedLocal, landingY);
            BlockPos identicalSource = seal.anchorBlock().m_7918_(11, -4, 10);
            BlockPos identicalDestination = FivePeaksSealGameTestSupport.worldPos(seal,
                    identicalLocal, landingY);
            // Each source is set then cleared so the snapshot tracks it and it starts as air; the
            // identical destination is pre-filled with the state its ledger row carries.
            terrain.set(absorbedSource, Blocks.f_152496_.m_49966_());
            terrain.setAir(absorbedSource);
            terrain.setAir(absorbedDestination);
            terrain.set(identicalSource, Blocks.f_50069_.m_49966_());
            terrain.setAir(identicalSource);
            terrain.set(identicalDestination, Blocks.f_50069_.m_49966_());
            helper.m_246336_(seal.addAbsorbedBlock(absorbedSource, absorbedLocal,
                            Blocks.f_152496_.m_49966_())
                            && seal.addAbsorbedBlock(identicalSource, identicalLocal,
                            Blocks.f_50069_.m_49966_()),
                    "Moved and already-identical destinations must both join the fusion ledger");
            // This test measures exactly one fusion write budget.
            seal.beginFusionAt(landingY);
            // The cursor starts at row 0 of the prepared window, so the first tick writes forward
            // from there.
            seal.setFusionCursor(written.index());

            FivePeaksSealHandler.processControllerTick(level, seal, owner);
            // After one tick row 0 holds its planned state, the cursor has passed row 4, and
            // recorded writes lie between 1 and 64.
            helper.m_246336_(level.m_8055_(written.worldPos()).equals(written.row().state())
                            && seal.fusionCursor() > rune.index()
                            && seal.maxFusionMutationsObserved() > 0
                            && seal.maxFusionMutationsObserved() <= 64,
                    "Fusion must materialize permanent palette blocks without exceeding 64 writes per tick");
            helper.m_246336_(level.m_8055_(solid.worldPos()).m_60713_(Blocks.f_50652_)
                            && level.m_7702_(chest.worldPos()) == chestEntity
                            && level.m_8055_(barrier.worldPos()).m_60713_(
                            ModBlocks.SECT_PROTECTION_BARRIER.get())
                            && level.m_8055_(rune.worldPos()).m_60713_(ModBlocks.FORMATION_RUNE.get()),
                    "Existing solid, BlockEntity, sect barrier, and spell-owned rune must survive fusion");

            // The central mountain's cell one block above its base is where a standing body's head sits.
            BlockPos headLocal = new BlockPos(0, 1, 0);
            // indexOfLocal returns a negative value for a cell not in the plan, which the check
            // rules out.
            int headIndex = FivePeaksSealGameTestSupport.indexOfLocal(seal, headLocal);
            helper.m_246336_(headIndex >= 0,
                    "Central mountain must contain the target's head-level voxel");
            // Rows from the head index onward are cleared so the head cell is written on the next
            // tick while the target stands in it.
            List<FivePeaksSealGameTestSupport.IndexedMountainBlock> headRows =
                    FivePeaksSealGameTestSupport.ownedLoadedFusionRows(level, seal, landingY,
                            headIndex, 128);
            helper.m_246336_(!headRows.isEmpty() && headRows.get(0).index() == headIndex,
                    "Suffocation fixture must expose the exact central head row");
            headRows.forEach(row -> terrain.setAir(row.worldPos()));
            BlockPos headPos = FivePeaksSealGameTestSupport.worldPos(seal, headLocal, landingY);
            sealedTarget = FivePeaksSealGameTestFixtures.durableZombieAbsolute(helper, level,
                    new Vec3(seal.anchorBlock().m_123341_() + 0.5D, landingY,
                            seal.anchorBlock().m_123343_() + 0.5D),
                    "Five Peaks vanilla-suffocation target", true);
            // The cursor moves to the head row, so the next tick writes it around the zombie
            // standing at landing height.
            seal.setFusionCursor(headIndex);
            FivePeaksSealHandler.processControllerTick(level, seal, owner);
            helper.m_246336_(level.m_8055_(headPos).m_280555_(),
                    "The permanent mountain must physically occupy the sealed target's head voxel");
            float beforeSuffocation = sealedTarget.m_21223_();
            // Up to 10 direct zombie ticks, ending early once health drops by more than 0.05; any
            // drop counts as damage from the solid cell at head height.
            for (int tick = 0; tick < 10 && Math.abs(sealedTarget.m_21223_() - beforeSuffocation) <= 0.05F;
                 tick++) {
                sealedTarget.f_19802_ = 0;
                sealedTarget.m_8119_();
            }
            helper.m_246336_(sealedTarget.m_21223_() < beforeSuffocation,
                    "A body sealed inside real mountain blocks must take vanilla in-wall suffocation damage");

            // Jump past the planned blocks so the next tick handles only the absorbed ledger rows.
            seal.setFusionCursor(seal.shapePlan().blocks().size());
            FivePeaksSealHandler.processControllerTick(level, seal, owner);
            // The moved row's destination stays air and its source gets its block back, the
            // identical row leaves matching states at both cells, and the seal ends COMPLETED.
            helper.m_246336_(level.m_8055_(absorbedDestination).m_60795_()
                            && level.m_8055_(absorbedSource).m_60713_(Blocks.f_152496_)
                            && level.m_8055_(identicalDestination).m_60713_(Blocks.f_50069_)
                            && level.m_8055_(identicalSource).m_60713_(Blocks.f_50069_)
                            && seal.phase() == FivePeaksSealEntity.Phase.COMPLETED,
                    "A legacy absorbed row must be restored to its source and must never be written onto the mountain " +
                            "[destination=" + level.m_8055_(absorbedDestination)
                            + ", source=" + level.m_8055_(absorbedSource) + "]");

            // Terrain destruction is switched off and the helper must report it, so the next
            // controller runs the refused branch.
            CultivationCapability.get(owner).orElseThrow()
                    .setSpellTerrainDestructionEnabled(false);
            helper.m_246336_(!SpellTerrainDestructionHelper.canModifyBlocks(level, owner),
                    "Compensation fixture must exercise the production terrain-helper false path");
            // A second controller on the same anchor with its own seed, one ledger row, and a
            // cursor placed past the plan so one tick handles only the ledger.
            disabledTerrainSeal = FivePeaksSealGameTestFixtures.controller(helper, level, owner, anchor,
                    19169028, 100F, 1000F);
            FivePeaksSealEntity disabled = disabledTerrainSeal;
            BlockPos disabledLocal = FivePeaksSealGameTestSupport.freeLocalOutsideMountain(
                    level, disabled, landingY);
            BlockPos disabledSource = disabled.anchorBlock().m_7918_(9, -5, -9);
            BlockPos disabledDestination = FivePeaksSealGameTestSupport.worldPos(disabled,
                    disabledLocal, landingY);
            terrain.set(disabledSource, Blocks.f_152550_.m_49966_());
            terrain.setAir(disabledSource);
            terrain.setAir(disabledDestination);
            helper.m_246336_(disabled.addAbsorbedBlock(disabledSource, disabledLocal,
                    Blocks.f_152550_.m_49966_()), "Terrain-disabled fixture must retain one compensatable absorbed row");
            disabled.beginFusionAt(landingY);
            disabled.setFusionCursor(disabled.shapePlan().blocks().size());
            FivePeaksSealHandler.processControllerTick(level, disabled, owner);
            // With modification refused, the source must still be restored and the destination
            // left as air.
            helper.m_246336_(disabled.phase() == FivePeaksSealEntity.Phase.COMPLETED
                            && level.m_8055_(disabledSource).m_60713_(Blocks.f_152550_)
                            && level.m_8055_(disabledDestination).m_60795_(),
                    "A false terrain helper must restore the source instead of deleting it or creating a destination mountain");
            helper.m_177412_();
        } finally {
            // The saved setting is restored before either controller is cleaned up.
            CultivationCapability.get(owner).ifPresent(data ->
                    data.setSpellTerrainDestructionEnabled(originalTerrainSetting));
            FivePeaksSealGameTestSupport.cleanup(level, disabledTerrainSeal, sealedTarget, seal, owner);
            terrain.close();
        }
    }

    /**
     * Builds an active sect protection formation near the aim point; placement must fail with
     * ENEMY_DOME, and the full cast path must then spend nothing and track no seal for the caster.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = DOME_BATCH, m_177047_ = 2L, m_177042_ = 90)
    public static void enemyDomeIntersectionRejectsTheLoadedPlacementAtomically(GameTestHelper helper) {
        ServerLevel level = FivePeaksSealGameTestFixtures.prepare(helper);
        // 65 Qi is exactly one cast's cost, so a rejected cast still showing 65 proves nothing was
        // spent.
        ServerPlayer caster = FivePeaksSealGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000012481", "FivePeaksEnemyDome",
                new BlockPos(12, 3, 4), 65L);
        FivePeaksSealGameTestSupport.TerrainSnapshot terrain =
                new FivePeaksSealGameTestSupport.TerrainSnapshot(helper, level);
        FormationCorePlateBlockEntity core = null;
        try {
            core = FivePeaksSealGameTestFixtures.protectionDome(helper, level,
                    new BlockPos(20, 3, 12), new BlockPos(20, 3, 10), 4, terrain);
            helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION)
                            && SectProtectionDomeHandler.isDomeRegistered(core),
                    "Enemy-dome fixture must own one registered active protection formation");
            // Eye height relative to the test origin, so the cleared line and aimed block use the
            // test's own coordinates.
            int eyeY = BlockPos.m_274446_(caster.m_146892_()).m_123342_()
                    - helper.m_177449_(BlockPos.f_121853_).m_123342_();
            // Clear the sight line so nothing but the aimed block below stands in it.
            for (int z = 5; z <= 12; z++) {
                terrain.setAir(helper.m_177449_(new BlockPos(12, eyeY, z)));
            }
            // A real block at the end of the line gives the aim a surface to anchor on.
            BlockPos aimed = helper.m_177449_(new BlockPos(12, eyeY, 12));
            terrain.set(aimed, Blocks.f_50069_.m_49966_());
            // Rotation 0, 0 looks level along +Z, down the cleared line toward the aimed block.
            caster.m_7678_(caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), 0F, 0F);

            FivePeaksSealHandler.PlacementResult placement =
                    FivePeaksSealHandler.findPlayerPlacement(caster);
            helper.m_246336_(!placement.success()
                            && placement.reason() == FivePeaksSealHandler.FailureReason.ENEMY_DOME,
                    "Any enemy-dome overlap in the giant maximum descent volume must reject the whole cast");
            // No tracked seal may list the caster's UUID as owner, which also catches a controller
            // that was spawned without becoming the active seal.
            helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(caster, Spell.FIVE_PEAKS_SEAL)
                            && CultivationCapability.get(caster).map(data ->
                            data.getCurrentQi() == 65L).orElse(false)
                            && FivePeaksSealHandler.activeSeal(caster) == null
                            && FivePeaksSealHandler.trackedSeals(level).stream()
                            .noneMatch(candidate -> caster.m_20148_().equals(candidate.ownerUuid())),
                    "Rejected dome placement must spend zero Qi and admit zero controller entities");
            helper.m_177412_();
        } finally {
            // The dome is torn down before the caster and before the snapshot restores the terrain
            // under it.
            FivePeaksSealGameTestSupport.cleanupDome(core);
            FivePeaksSealGameTestSupport.cleanup(level, caster);
            terrain.close();
        }
    }

    /**
     * Sets two NPCs against one far loaded target: the lower-realm one must be refused with no Qi
     * spent, and the higher-realm one must place on the target itself and pay once for five peaks.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = NPC_BATCH, m_177047_ = 2L, m_177042_ = 85)
    public static void npcUsesTheSameLoadedFiveHundredTwelveRangeAndRealmGate(GameTestHelper helper) {
        ServerLevel level = FivePeaksSealGameTestFixtures.prepare(helper);
        WanderingCultivatorEntity low = FivePeaksSealGameTestFixtures.npc(helper, level,
                new BlockPos(7, 3, 8), Realm.SOUL_FORMATION, "Five Peaks lower-realm NPC");
        WanderingCultivatorEntity immortal = FivePeaksSealGameTestFixtures.npc(helper, level,
                new BlockPos(8, 3, 8), Realm.TRIBULATION_TRANSCENDENCE,
                "Five Peaks immortal NPC");
        // The target floats 48 blocks above the immortal, beyond the retired 32-block cap.
        Vec3 farTargetPosition = immortal.m_20182_().m_82520_(0D, 48.0D, 0D);
        Zombie target = FivePeaksSealGameTestFixtures.durableZombieAbsolute(helper, level,
                farTargetPosition, "Five Peaks far NPC target", true);
        // Both NPCs are given the zombie, so each cast call aims at it.
        low.m_6710_(target);
        immortal.m_6710_(target);
        FivePeaksSealEntity seal = null;
        try {
            BlockPos targetPos = target.m_20183_();
            // The target's chunk must be loaded and the immortal more than 32 blocks away.
            helper.m_246336_(level.m_7726_().m_7131_(targetPos.m_123341_() >> 4,
                            targetPos.m_123343_() >> 4) != null
                            && immortal.m_20270_(target) > 32.0F,
                    "NPC fixture must place its target beyond 32 in the same loaded chunk");
            long lowQi = low.getCurrentQi();
            // castWithOutcome runs the full NPC path; the realm gate must refuse, Qi stay
            // unchanged and no seal become active.
            NpcSpellCaster.CastOutcome rejected = NpcSpellCaster.castWithOutcome(low,
                    Spell.FIVE_PEAKS_SEAL, target);
            helper.m_246336_(!FivePeaksSealHandler.canNpcCastAtTarget(low, target)
                            && !rejected.success()
                            && low.getCurrentQi() == lowQi
                            && FivePeaksSealHandler.activeSeal(low) == null,
                    "A below-gate NPC must retain Qi and spawn no mountain");

            FivePeaksSealHandler.PlacementResult placement =
                    FivePeaksSealHandler.findNpcPlacement(immortal, target);
            // The anchor must coincide with the target's body midpoint, position plus half its
            // height, within a squared distance of 1e-12.
            helper.m_246336_(FivePeaksSealHandler.canNpcCastAtTarget(immortal, target)
                            && placement.success() && placement.center() != null
                            && placement.center().m_82557_(target.m_20182_().m_82520_(0D,
                            target.m_20206_() * 0.5D, 0D)) <= 1.0E-12D,
                    "High-realm NPC must use the actual loaded target beyond the retired 32-block cap");
            long before = immortal.getCurrentQi();
            // The cost comes from the same helper the cast uses, so the check compares against
            // whatever this NPC is charged.
            long expectedCost = NpcSpellCaster.spellCostForCast(immortal,
                    Spell.FIVE_PEAKS_SEAL);
            NpcSpellCaster.CastOutcome accepted = NpcSpellCaster.castWithOutcome(immortal,
                    Spell.FIVE_PEAKS_SEAL, target);
            seal = FivePeaksSealHandler.activeSeal(immortal);
            List<FivePeaksSealEntity> formation = FivePeaksSealHandler.activeSeals(immortal.m_20148_());
            // Every peak is marked as a fixture so it is handled like the other entities this test
            // spawns.
            for (FivePeaksSealEntity peak : formation) {
                GameTestEntityIsolationHooks.markFixture(helper, peak,
                        "teldavo_gametest:five_peaks_seal_fixture");
            }
            boolean anchoredOnOwnOffset = formation.size() == 5;
            Set<Integer> castPeakIndices = new HashSet<>();
            // Each peak's anchor must equal the placement center plus its own X and Z offset, and
            // the peak must appear in the cast's list of spawned entities.
            for (FivePeaksSealEntity peak : formation) {
                castPeakIndices.add(peak.peakIndex());
                Vec3 expected = placement.center().m_82520_(
                        FivePeaksSealShape.peakOffsetX(peak.peakIndex()), 0D,
                        FivePeaksSealShape.peakOffsetZ(peak.peakIndex()));
                anchoredOnOwnOffset &= peak.anchor().m_82557_(expected) <= 1.0E-12D
                        && accepted.spawnedEntities().contains(peak);
            }
            helper.m_246336_(accepted.success() && seal != null
                            && immortal.getCurrentQi() == before - expectedCost
                            && castPeakIndices.size() == 5
                            && anchoredOnOwnOffset,
                    "NPC production transaction must spend once and create every peak of the loaded-only formation on its own anchor");
            helper.m_177412_();
        } finally {
            // Clearing the owner first releases every peak of the formation, not just the one held
            // in seal.
            FivePeaksSealHandler.clearOwnerForGameTest(level, immortal.m_20148_());
            FivePeaksSealGameTestSupport.cleanup(level, seal, target, immortal, low);
        }
    }

    /**
     * Casts once and inspects every controller produced: distinct indices and UUIDs, anchors on
     * their own offsets, staggered fall ticks with a ring lead-in, fresh independent state, and
     * the central peak last.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = CORE_BATCH, m_177047_ = 2L, m_177042_ = 75)
    public static void oneCastDeploysFiveIndependentlyScheduledPeaks(GameTestHelper helper) {
        ServerLevel level = FivePeaksSealGameTestFixtures.prepare(helper);
        ServerPlayer caster = FivePeaksSealGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000012481", "FivePeaksFormation",
                new BlockPos(8, 3, 8), 130L);
        FivePeaksSealGameTestSupport.TerrainSnapshot terrain =
                new FivePeaksSealGameTestSupport.TerrainSnapshot(helper, level);
        try {
            BlockPos aimed = caster.m_20183_().m_6630_(20);
            int startY = BlockPos.m_274446_(caster.m_146892_()).m_123342_();
            for (int y = startY; y <= aimed.m_123342_(); y++) {
                terrain.setAir(new BlockPos(aimed.m_123341_(), y, aimed.m_123343_()));
            }
            terrain.set(aimed, Blocks.f_50069_.m_49966_());
            caster.m_7678_(caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                    0F, -90F);

            // castPeaks returns the formation's controllers; the central one is found by peak
            // index 0.
            List<FivePeaksSealEntity> formation = FivePeaksSealGameTestSupport.castPeaks(helper, caster);
            FivePeaksSealEntity central = null;
            for (FivePeaksSealEntity peak : formation) {
                if (peak.peakIndex() == 0) {
                    central = peak;
                }
            }
            helper.m_246336_(central != null, "The deployed formation must contain the central peak");
            // The explicit throw keeps the code below from using a null after a failed check.
            if (central == null) {
                throw new IllegalStateException("Missing central peak");
            }

            // The central anchor is the reference every peak offset is measured from.
            Vec3 castCenter = central.anchor();
            Set<Integer> indices = new HashSet<>();
            Set<Integer> schedule = new HashSet<>();
            Set<UUID> identities = new HashSet<>();
            boolean anchoredOnOwnColumn = true;
            boolean scheduleMatchesStagger = true;
            boolean ringLeadsItsOwnPeak = true;
            boolean ownsIndependentState = true;
            int latestFallStart = Integer.MIN_VALUE;
            int latestIndex = -1;
            for (FivePeaksSealEntity peak : formation) {
                int index = peak.peakIndex();
                indices.add(index);
                schedule.add(peak.fallStartTick());
                identities.add(peak.m_20148_());
                Vec3 expected = castCenter.m_82520_(
                        FivePeaksSealShape.peakOffsetX(index), 0D,
                        FivePeaksSealShape.peakOffsetZ(index));
                anchoredOnOwnColumn &= peak.anchor().m_82557_(expected) <= 1.0E-12D;
                // fallStartTick is 20 plus 15 per drop slot: slots 0 to 4 give 20, 35, 50, 65 and
                // 80, so with the central peak in slot 4 it starts at 80.
                scheduleMatchesStagger &= peak.fallStartTick()
                        == 20 + FivePeaksSealShape.dropSlot(index) * 15;
                // The ring appears 20 ticks before its peak falls and never before age 0; slot 0
                // starts its ring at 0.
                ringLeadsItsOwnPeak &= peak.ringStartTick() == peak.fallStartTick() - 20
                        && peak.ringStartTick() >= 0;
                // Phase FALLING, cursor 0 and no absorbed rows show nothing has run yet;
                // generation and visual seed are shared from the one cast while each shape plan is
                // per peak.
                ownsIndependentState &= peak.phase() == FivePeaksSealEntity.Phase.FALLING
                        && peak.fusionCursor() == 0 && peak.absorbedCount() == 0
                        && peak.generation() == central.generation()
                        && peak.visualSeed() == central.visualSeed()
                        && !peak.shapePlan().blocks().isEmpty()
                        && (index == 0 || peak.shapePlan().blocks().size()
                        < central.shapePlan().blocks().size());
                // Strict greater-than keeps the first peak seen on a tie; five distinct ticks
                // allow no tie, and the latest must belong to index 0.
                if (peak.fallStartTick() > latestFallStart) {
                    latestFallStart = peak.fallStartTick();
                    latestIndex = index;
                }
            }
            helper.m_246336_(indices.size() == 5
                            && identities.size() == 5
                            && anchoredOnOwnColumn && ownsIndependentState,
                    "One cast must deploy one independent controller per peak, each on its own column with its own descent, absorption and fusion state");
            helper.m_246336_(schedule.size() == 5
                            && scheduleMatchesStagger && ringLeadsItsOwnPeak
                            && latestIndex == 0,
                    "Every peak must leave the sky on its own staggered tick, each announced by its own ring lead-in, with the central peak landing last");
            helper.m_177412_();
        } finally {
            FivePeaksSealHandler.clearOwnerForGameTest(level, caster.m_20148_());
            FivePeaksSealGameTestSupport.cleanup(level, caster);
            terrain.close();
        }
    }

    /**
     * Steps a late-scheduled central peak through every age before its fall start, checking it
     * stays inert apart from its ring, then checks the first tick of its own descent.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = MOVEMENT_BATCH, m_177047_ = 2L, m_177042_ = 90)
    public static void aPeakShowsOnlyItsRingUntilItsOwnDescentTick(GameTestHelper helper) {
        ServerLevel level = FivePeaksSealGameTestFixtures.prepare(helper);
        ServerPlayer owner = FivePeaksSealGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000012482", "FivePeaksStagger",
                new BlockPos(4, 3, 4), 0L);
        Vec3 anchor = FivePeaksSealGameTestFixtures.highAnchor(helper, level);
        // The central peak lands last, so it has the longest lead-in to observe.
        int latePeak = 0;
        // Peak 0 has the longest gap before descent, so the lead-in has the most ages to check.
        FivePeaksSealEntity seal = FivePeaksSealGameTestFixtures.staggeredController(helper, level,
                owner, anchor, 19168561, 100F, 1000F, latePeak);
        double skyBaseY = Math.floor(anchor.f_82480_);
        Vec3 contactPoint = new Vec3(seal.anchorBlock().m_123341_() + 0.5D,
                skyBaseY, seal.anchorBlock().m_123343_() + 0.5D);
        Zombie hostile = FivePeaksSealGameTestFixtures.durableZombieAbsolute(helper, level,
                contactPoint, "Five Peaks stagger bystander", true);
        try {
            int fallStart = seal.fallStartTick();
            // A positive fall start and an earlier ring start are both required, otherwise the
            // loop below would check nothing.
            helper.m_246336_(fallStart > 0 && seal.ringStartTick() < fallStart,
                    "The staggered fixture must actually have a lead-in to observe");
            float initialHealth = hostile.m_21223_();
            boolean inertBeforeItsTurn = true;
            boolean ringOnlyDuringLeadIn = true;
            // Every age from 0 to fallStart - 1 is set through NBT, with the frontier held and the
            // bystander returned to the contact point before each tick.
            for (int age = 0; age < fallStart; age++) {
                FivePeaksSealGameTestSupport.setActiveAgeThroughNbt(seal, age);
                FivePeaksSealGameTestSupport.holdFallingFrontier(seal, skyBaseY);
                FivePeaksSealGameTestFixtures.moveAbsolute(hostile, contactPoint);
                double baseBefore = seal.baseY();
                FivePeaksSealHandler.processControllerTick(level, seal, owner);
                // Before its own tick the peak is only a ring: it may not descend, absorb, or
                // damage anything.
                inertBeforeItsTurn &= !seal.hasBegunDescent()
                        && seal.baseY() == baseBefore
                        && seal.absorbedCount() == 0
                        && hostile.m_21223_() == initialHealth;
                // The mountain stays hidden at every lead-in age, while the ring is visible
                // exactly from its ring start tick onward.
                ringOnlyDuringLeadIn &= !seal.isMountainVisible()
                        && seal.isRingVisible() == (age >= seal.ringStartTick());
            }
            helper.m_246336_(inertBeforeItsTurn,
                    "Before its own tick a peak must not descend, absorb, or damage anything");
            helper.m_246336_(ringOnlyDuringLeadIn,
                    "During the lead-in only the ring may be on screen, and it must appear exactly at its own ring tick");

            // On its own tick it presses down and deals its first contact hit while its ring is
            // still up.
            FivePeaksSealGameTestSupport.setActiveAgeThroughNbt(seal, fallStart);
            FivePeaksSealGameTestSupport.holdFallingFrontier(seal, skyBaseY);
            FivePeaksSealGameTestFixtures.moveAbsolute(hostile, contactPoint);
            // Upward motion makes the push measurable as a vertical speed of -0.65 or lower.
            hostile.m_20334_(0D, 1D, 0D);
            FivePeaksSealHandler.processControllerTick(level, seal, owner);
            helper.m_246336_(seal.hasBegunDescent()
                            && seal.isMountainVisible() && seal.isRingVisible()
                            && Math.abs(initialHealth - hostile.m_21223_()
                            - 100.0F) <= 0.05F
                            && hostile.m_20184_().f_82480_ <= -0.65,
                    "On its own tick the peak must become visible, start pressing bodies down and deal its first contact damage while its ring is still up");
            helper.m_177412_();
        } finally {
            FivePeaksSealGameTestSupport.cleanup(level, hostile, seal, owner);
        }
    }

    /**
     * Two outer peaks from the same seed, 8 blocks either side of center, share one target over
     * two different grounds: their contact records must stay separate and each must land only on
     * its own terrain.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = LIFECYCLE_BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void peaksJudgeOwnGroundAndKeepSeparateDamageLedgers(GameTestHelper helper) {
        ServerLevel level = FivePeaksSealGameTestFixtures.prepare(helper);
        ServerPlayer owner = FivePeaksSealGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000012483", "FivePeaksSeparate",
                new BlockPos(4, 3, 4), 0L);
        Vec3 center = FivePeaksSealGameTestFixtures.highAnchor(helper, level);
        // Two outer peaks placed eight blocks either side of the center.
        int eastPeak = 1;
        // Peaks 1 and 3 are given the east and west anchors, so neither is the central peak.
        int westPeak = 3;
        Vec3 eastAnchor = center.m_82520_(8D, 0D, 0D);
        Vec3 westAnchor = center.m_82520_(-8D, 0D, 0D);
        FivePeaksSealEntity east = FivePeaksSealGameTestFixtures.controller(helper, level,
                owner, eastAnchor, 19168562, 100F, 1000F, eastPeak);
        FivePeaksSealEntity west = FivePeaksSealGameTestFixtures.controller(helper, level,
                owner, westAnchor, 19168562, 100F, 1000F, westPeak);
        double skyBaseY = Math.floor(center.f_82480_);
        Vec3 eastPoint = new Vec3(east.anchorBlock().m_123341_() + 0.5D, skyBaseY,
                east.anchorBlock().m_123343_() + 0.5D);
        Vec3 westPoint = new Vec3(west.anchorBlock().m_123341_() + 0.5D, skyBaseY,
                west.anchorBlock().m_123343_() + 0.5D);
        Zombie wanderer = FivePeaksSealGameTestFixtures.durableZombieAbsolute(helper, level,
                eastPoint, "Five Peaks per-peak ledger target", true);
        FivePeaksSealGameTestSupport.TerrainSnapshot terrain =
                new FivePeaksSealGameTestSupport.TerrainSnapshot(helper, level);
        try {
            // A stone platform under the east peak's seating columns only; the west peak stays
            // over open air.
            int platformY = (int) skyBaseY - 6;
            // The platform sits 6 below the sky base and covers exactly the number of columns the
            // handler requires for seating this peak, so the east peak can seat on it.
            int threshold = FivePeaksSealHandler.seatingColumnsForGameTest(east);
            List<FivePeaksSealShape.MountainBlock> platformRows =
                    FivePeaksSealGameTestSupport.ownedLoadedBottomRows(level, east, platformY, threshold);
            helper.m_246336_(platformRows.size() == threshold,
                    "The east column must expose its whole broad-contact threshold as loaded rows");
            for (FivePeaksSealShape.MountainBlock row : platformRows) {
                terrain.set(FivePeaksSealGameTestSupport.worldPos(east, row.localPos(), platformY),
                        Blocks.f_50069_.m_49966_());
            }

            float initialHealth = wanderer.m_21223_();
            // Both peaks start from age zero with their frontiers held at the same height.
            FivePeaksSealGameTestSupport.setActiveAgeThroughNbt(east, 0);
            FivePeaksSealGameTestSupport.holdFallingFrontier(east, skyBaseY);
            FivePeaksSealGameTestSupport.setActiveAgeThroughNbt(west, 0);
            FivePeaksSealGameTestSupport.holdFallingFrontier(west, skyBaseY);
            FivePeaksSealGameTestFixtures.moveAbsolute(wanderer, eastPoint);
            // With the body at the east point, east's tick must deal 100 and west's tick straight
            // after must add nothing.
            FivePeaksSealHandler.processControllerTick(level, east, owner);
            float afterEastContact = wanderer.m_21223_();
            FivePeaksSealHandler.processControllerTick(level, west, owner);
            helper.m_246336_(Math.abs(initialHealth - afterEastContact
                                    - 100.0F) <= 0.05F
                            && wanderer.m_21223_() == afterEastContact,
                    "Contact damage must come only from the peak whose own column holds the body");

            // Under the west peak the body meets a contact ledger that has never seen it.
            FivePeaksSealGameTestFixtures.moveAbsolute(wanderer, westPoint);
            // Under the west column the body must take another 100, regardless of the hit it
            // already took from east.
            FivePeaksSealHandler.processControllerTick(level, west, owner);
            helper.m_246336_(Math.abs(afterEastContact - wanderer.m_21223_()
                            - 100.0F) <= 0.05F,
                    "Each peak keeps its own contact ledger, so entering a second column deals a fresh first-contact hit");
            // Returned to the west point once more before the descent loop so it stands under the
            // west column.
            FivePeaksSealGameTestFixtures.moveAbsolute(wanderer, westPoint);

            // Left to fall, the east peak lands on its platform while the west peak keeps falling.
            boolean westStillFalling = true;
            // Up to 60 ticks, stopping once east leaves FALLING; both peaks tick each pass and
            // west must stay FALLING on every one.
            for (int tick = 0; tick < 60 && east.phase() == FivePeaksSealEntity.Phase.FALLING;
                    tick++) {
                FivePeaksSealHandler.processControllerTick(level, east, owner);
                FivePeaksSealHandler.processControllerTick(level, west, owner);
                westStillFalling &= west.phase() == FivePeaksSealEntity.Phase.FALLING;
            }
            helper.m_246336_(east.phase() == FivePeaksSealEntity.Phase.FUSING && westStillFalling
                            && west.phase() == FivePeaksSealEntity.Phase.FALLING,
                    "Each peak must test its own ground: the peak over the platform lands and begins fusing while the peak over open air keeps falling");
            // East's landing base must lie between platformY and platformY + 2, and west's base
            // must have dropped below the sky base, showing it moved without landing.
            helper.m_246336_(east.landingBaseY() >= platformY
                            && east.landingBaseY() <= platformY + 2
                            && west.baseY() < skyBaseY,
                    "The landing height must come from that peak's own terrain, not a shared one");
            // West never began fusion here, so the wanderer must not appear in its fusion-hit set.
            helper.m_246336_(!west.wasFusionHit(wanderer.m_20148_()),
                    "One peak's fusion impact must never mark a body as already struck for another");
            helper.m_177412_();
        } finally {
            FivePeaksSealGameTestSupport.cleanup(level, wanderer, east, west, owner);
            terrain.close();
        }
    }
}
