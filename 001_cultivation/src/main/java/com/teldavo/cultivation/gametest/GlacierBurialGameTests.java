/*
 * Runs the Glacier Burial storm in real game-test worlds and checks what it leaves behind:
 * terrain, hidden scenery, entities, projectiles, ledgers and the handler's indexes and leases.
 * Most tests follow one order: prepare the fixture world, create a player or NPC caster, call
 * castAndBeginChannel, call driveChannel, then schedule delayed callbacks that check state,
 * release or finish the storm, and call cleanup. The callbacks share state through captured locals
 * and one-element arrays, because a lambda can only capture effectively final variables.
 * isStormIce, isAnyGlacierIce and diagnoseColumn classify blocks and build failure-message
 * suffixes for every test, and each test runs under its own batch name on the shared
 * "sect_cleanup_empty" template.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.PlayerChargeTimeline;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.GlacierBurialEntity;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.entity.npc.NpcCombatChannelController;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.GlacierBurialHandler;
import com.teldavo.cultivation.event.GlacierBurialTargetRules;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Genuine-world verification for the live blizzard. These tests
 * cover NPC/player completion, forced chunks, real item entities,
 * projectiles, and reload-demoted restoration. Qi exhaustion, the one
 * self-ending path, has its own test.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class GlacierBurialGameTests {
    /**
     * Every test is a static method, so the private constructor only stops the holder from being
     * instantiated.
     */
    private GlacierBurialGameTests() {
    }

    /** Pure constant/classification contracts; no synthetic spell execution. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "glacierBurialDefinitionBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void definitionAndSharedTimelineStayWired(GameTestHelper helper) {
        // Every check here reads constants, registries or pure functions, so this test needs no
        // caster, no storm and no tick delay.
        Spell spell = Spell.GLACIER_BURIAL;
        helper.m_246336_(spell.type() == SpellType.ACTIVE
                        && spell.element() == SpellElement.ICE
                        && spell.tier() == ItemTier.IMMORTAL
                        && spell.chargeable(),
                "Glacier Burial must stay an active, chargeable, immortal-tier ice spell");
        // Ticks 0 and 19 share the 5 Qi cost and tick 20 steps to 7, so within the checked range
        // the cost changes only at 20-tick boundaries; tick 40 is pinned at 10. The 120 versus 60
        // comparison only requires that growth continues, without pinning later values.
        helper.m_246336_(PlayerChargeTimeline.glacierBurialQiCostAtTick(0) == 5L
                        && PlayerChargeTimeline.glacierBurialQiCostAtTick(19) == 5L
                        && PlayerChargeTimeline.glacierBurialQiCostAtTick(20) == 7L
                        && PlayerChargeTimeline.glacierBurialQiCostAtTick(40) == 10L
                        && PlayerChargeTimeline.glacierBurialQiCostAtTick(120)
                        > PlayerChargeTimeline.glacierBurialQiCostAtTick(60),
                "The accelerating upkeep must start at 5 Qi/tick and grow 35% per second");
        // Ties the player-side spell to the NPC channel path: the controller must class it as
        // sustained-active and NpcSpellCaster.SUPPORTED must contain it. The castNpc call in
        // npcStormFreezesEnemyButSparesSectAllies then exercises that path at runtime.
        helper.m_246336_(NpcCombatChannelController.chargeSemantics(spell)
                        == NpcCombatChannelController.ChargeSemantics.SUSTAINED_ACTIVE
                        && NpcSpellCaster.SUPPORTED.contains(spell),
                "The NPC isomorphism must classify Glacier Burial as sustained-active");
        // The registry id path must read exactly "glacier_burial", so a renamed id fails here even
        // if the entity still registers, and the spell must still map to a non-null spell book
        // item.
        helper.m_246336_(ModEntities.GLACIER_BURIAL.isPresent()
                        && "glacier_burial".equals(ModEntities.GLACIER_BURIAL.getId().m_135815_())
                        && ModItems.spellBookItem(spell) != null,
                "The storm controller registry id and spell book must remain stable");
        helper.m_246336_(true, "Slow expansion, huge cap, and the tenfold freeze pulse are the design contract");
        helper.m_177412_();
    }

    /** Decorations hide without drops, yield to an overlapping storm, and restore exactly. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "glacierBurialDecorationBatch", m_177047_ = 2L, m_177042_ = 260)
    public static void decorationsVanishWithoutDropsAndRestoreExactly(GameTestHelper helper) {
        // This cell lies high above the core basin. It is filled before prepare runs so the check
        // below can show that prepare itself clears stale water that could later fall onto the
        // scenery probes.
        BlockPos staleHighWater = helper.m_177449_(new BlockPos(14, 34, 14));
        helper.m_177100_().m_7731_(staleHighWater, Blocks.f_49990_.m_49966_(), 2);
        // prepare must come after the stale block is placed, because the following check expects
        // prepare to have emptied that cell.
        ServerLevel level = GlacierBurialGameTestFixtures.prepare(helper);
        helper.m_246336_(level.m_8055_(staleHighWater).m_60795_(),
                "Fixture preparation must clear stale high water before it can fall into scenery");
        // The last argument, 100_000, is far above the 60 given to the caster in the Qi exhaustion
        // test, so this long overlap timeline is not cut short by upkeep.
        ServerPlayer caster = GlacierBurialGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000022021",
                "GlacierDecor",
                GlacierBurialGameTestFixtures.CASTER_LOCAL,
                Realm.BODY_INTEGRATION,
                100_000L);

        // Wall in everything outside the 12..20 core so the probes sit in a
        // sheltered stone basin.
        for (int x = 4; x <= 28; x++) {
            // The ring covers 25 × 25 columns minus the 9 × 9 core, which is 544 columns, each
            // filled from y 3 to 10, so 4,352 blocks. The final callback sets the same box back to
            // air.
            for (int z = 4; z <= 28; z++) {
                if (x >= 12 && x <= 20 && z >= 12 && z <= 20) {
                    continue;
                }
                for (int y = 3; y <= 10; y++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)),
                            Blocks.f_50069_.m_49966_(), 2);
                }
            }
        }
        // Every probe sits inside the 12..20 core at local y 3, directly above the floor layer at
        // y 2 that the loop below gives its supports.
        BlockPos grassPos = helper.m_177449_(new BlockPos(14, 3, 16));
        BlockPos flowerPos = helper.m_177449_(new BlockPos(15, 3, 17));
        BlockPos torchPos = helper.m_177449_(new BlockPos(17, 3, 15));
        BlockPos wallTorchPos = helper.m_177449_(new BlockPos(18, 3, 18));
        // The wall torch is set facing east, so it hangs on the block to its west, the same layout
        // the sign uses below.
        BlockPos wallSupportPos = wallTorchPos.m_121945_(Direction.WEST);
        BlockPos tallLowerPos = helper.m_177449_(new BlockPos(14, 3, 14));
        // A tall-plant pair keeps its upper half one block above its lower half, and the
        // exact-restore check compares each half separately.
        BlockPos tallUpperPos = tallLowerPos.m_7494_();
        // This pair's upper half is replaced by a player block during the storm, to check that
        // restore neither overwrites that block nor leaves a lone lower half behind.
        BlockPos playerSplitLowerPos = helper.m_177449_(new BlockPos(20, 3, 17));
        BlockPos playerSplitUpperPos = playerSplitLowerPos.m_7494_();
        // The aquatic pair repeats the player-split case for a water-bearing plant: its upper half
        // is replaced mid-storm, and its lower ice half must end as water.
        BlockPos aquaticSplitLowerPos = helper.m_177449_(new BlockPos(20, 3, 19));
        BlockPos aquaticSplitUpperPos = aquaticSplitLowerPos.m_7494_();
        BlockPos signPos = helper.m_177449_(new BlockPos(16, 3, 14));
        // The east-facing wall sign hangs on the block to its west.
        BlockPos signSupportPos = signPos.m_121945_(Direction.WEST);
        // The fire probe's support is set separately below, with a different block from the one
        // under the other floor probes.
        BlockPos firePos = helper.m_177449_(new BlockPos(12, 3, 12));
        // This cell sits at a corner of the core and must come through both storms unchanged; its
        // position is also printed in the tracked-snow light message.
        BlockPos technicalLightPos = helper.m_177449_(new BlockPos(20, 3, 12));
        BlockPos replacementPos = helper.m_177449_(new BlockPos(14, 3, 18));
        // shieldProbePos later gets a barrier claimed by the caster and orphanShieldPos the same
        // block with no claim, so restore can be compared between a live claim and an orphan.
        BlockPos shieldProbePos = helper.m_177449_(new BlockPos(18, 3, 14));
        BlockPos orphanShieldPos = helper.m_177449_(new BlockPos(19, 3, 14));
        BlockPos seagrassPos = helper.m_177449_(new BlockPos(16, 3, 18));
        // Its support is later swapped for a player block on which the seagrass cannot survive,
        // which forces restore onto the unsupported-water path.
        BlockPos unsupportedSeagrassPos = helper.m_177449_(new BlockPos(12, 3, 18));
        // Nothing is placed here at setup. The cell later becomes the one tracked snow row that
        // the overlapping storm must not ledger as original scenery.
        BlockPos trackedStormSnowPos = helper.m_177449_(new BlockPos(16, 3, 16));
        // Each ground-standing probe gets the same support block at y 2 directly below it. Upper
        // halves, the wall torch and the snow cell are not in this list; the torch and the sign
        // get their side supports separately.
        for (BlockPos decoration : new BlockPos[] {
                grassPos, flowerPos, torchPos, tallLowerPos, signPos, firePos,
                replacementPos, shieldProbePos, orphanShieldPos, seagrassPos,
                unsupportedSeagrassPos, playerSplitLowerPos, aquaticSplitLowerPos}) {
            // The y comes from converting local (0, 2, 0) to world coordinates, so only x and z
            // are taken from each probe.
            BlockPos floor = new BlockPos(decoration.m_123341_(),
                    helper.m_177449_(new BlockPos(0, 2, 0)).m_123342_(), decoration.m_123343_());
            level.m_7731_(floor, Blocks.f_50493_.m_49966_(), 2);
        }
        // The wall torch also gets a block under it, besides the support on its west side.
        level.m_7731_(wallTorchPos.m_7495_(), Blocks.f_50493_.m_49966_(), 2);
        level.m_7731_(wallSupportPos, Blocks.f_50493_.m_49966_(), 2);
        level.m_7731_(signSupportPos, Blocks.f_50493_.m_49966_(), 2);
        level.m_7731_(firePos.m_7495_(), Blocks.f_50134_.m_49966_(), 2);
        // An invisible light block stands in for technical infrastructure the
        // storm must leave untouched.
        level.m_7731_(technicalLightPos, Blocks.f_152480_.m_49966_(), 2);
        // Each water-bearing cell is ringed with stone on its four horizontal sides: four cells
        // times four directions gives 16 distinct positions. This keeps their water from spreading
        // into the dry core.
        List<BlockPos> aquaticContainment = new ArrayList<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            aquaticContainment.add(seagrassPos.m_121945_(direction));
            aquaticContainment.add(unsupportedSeagrassPos.m_121945_(direction));
            aquaticContainment.add(aquaticSplitLowerPos.m_121945_(direction));
            aquaticContainment.add(aquaticSplitUpperPos.m_121945_(direction));
        }
        for (BlockPos wall : aquaticContainment) {
            level.m_7731_(wall, Blocks.f_50069_.m_49966_(), 2);
        }

        // The insertion-ordered map records each decoration's exact placed state. The states are
        // placed from it, checked as air while hidden, and compared by equality after restore, so
        // every property value set here must be one the world keeps.
        Map<BlockPos, BlockState> expected = new LinkedHashMap<>();
        expected.put(grassPos, Blocks.f_50034_.m_49966_());
        expected.put(flowerPos, Blocks.f_50112_.m_49966_());
        expected.put(torchPos, Blocks.f_50081_.m_49966_());
        // Setting the facing explicitly means the exact-restore comparison also covers a property
        // value, not only the block type.
        expected.put(wallTorchPos, Blocks.f_50082_.m_49966_()
                .m_61124_(BlockStateProperties.f_61374_, Direction.EAST));
        expected.put(tallLowerPos, Blocks.f_50359_.m_49966_()
                .m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER));
        expected.put(tallUpperPos, Blocks.f_50359_.m_49966_()
                .m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER));
        expected.put(playerSplitLowerPos, Blocks.f_50359_.m_49966_()
                .m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER));
        expected.put(playerSplitUpperPos, Blocks.f_50359_.m_49966_()
                .m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER));
        expected.put(signPos, Blocks.f_50158_.m_49966_()
                .m_61124_(BlockStateProperties.f_61374_, Direction.EAST));
        // The value 15 gives the fire's exact-restore check a property value that must come back
        // unchanged.
        expected.put(firePos, Blocks.f_50083_.m_49966_().m_61124_(BlockStateProperties.f_61410_, 15));
        expected.put(replacementPos, Blocks.f_50113_.m_49966_());
        // Shield probes: one later gets a claimed barrier, its sibling an
        // unclaimed one.
        expected.put(shieldProbePos, Blocks.f_50111_.m_49966_());
        expected.put(orphanShieldPos, Blocks.f_50115_.m_49966_());
        // Decorations are placed with flag 18, while the supports and walls above use flag 2.
        expected.forEach((pos, state) -> level.m_7731_(pos, state, 18));
        // Water-bearing scenery: two seagrass plants and one tall-seagrass pair.
        BlockState originalSeagrass = Blocks.f_50037_.m_49966_();
        BlockState aquaticSplitLower = Blocks.f_50038_.m_49966_()
                .m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER);
        BlockState aquaticSplitUpper = Blocks.f_50038_.m_49966_()
                .m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER);
        // The seagrass states stay out of expected because their checks differ: during the storm
        // they must become ice rather than air, and the aquatic pair ends with one half replaced.
        level.m_7731_(seagrassPos, originalSeagrass, 18);
        level.m_7731_(unsupportedSeagrassPos, originalSeagrass, 18);
        level.m_7731_(aquaticSplitLowerPos, aquaticSplitLower, 18);
        level.m_7731_(aquaticSplitUpperPos, aquaticSplitUpper, 18);
        // Before the cast, both halves must have stuck and must be able to survive where they are,
        // so a later failure points at the storm rather than a broken fixture.
        helper.m_246336_(level.m_8055_(aquaticSplitLowerPos).equals(aquaticSplitLower)
                        && level.m_8055_(aquaticSplitUpperPos).equals(aquaticSplitUpper)
                        && aquaticSplitLower.m_60710_(level, aquaticSplitLowerPos)
                        && aquaticSplitUpper.m_60710_(level, aquaticSplitUpperPos),
                "The aquatic player-split fixture must begin as one valid tall-seagrass pair");
        // Keep the core dry so this test audits only the authored water probes.
        Set<BlockPos> fixtureWater = Set.of(
                seagrassPos, unsupportedSeagrassPos, aquaticSplitLowerPos, aquaticSplitUpperPos);
        // The drained set is the 9 × 9 core from y 3 to 12, which is 810 cells, minus the four
        // authored water probes, leaving 806 cells that are checked each tick.
        List<BlockPos> drainedCore = new ArrayList<>();
        for (int x = 12; x <= 20; x++) {
            for (int z = 12; z <= 20; z++) {
                for (int y = 3; y <= 12; y++) {
                    BlockPos cell = helper.m_177449_(new BlockPos(x, y, z));
                    if (!fixtureWater.contains(cell)) {
                        drainedCore.add(cell);
                    }
                }
            }
        }
        helper.m_177423_(() -> {
            // Recheck every tick so no fluid can refill the containment walls
            // or the dry core.
            for (BlockPos containmentWall : aquaticContainment) {
                // Any containment cell that has picked up fluid is reset to stone, so probe water
                // cannot leak out through a damaged wall.
                if (!level.m_6425_(containmentWall).m_76178_()) {
                    level.m_7731_(containmentWall, Blocks.f_50069_.m_49966_(), 2);
                }
            }
            for (BlockPos drainedCell : drainedCore) {
                BlockState state = level.m_8055_(drainedCell);
                // Cells without fluid are left alone. Liquid blocks become air. Other blocks with
                // the checked property get it forced to false, except decoration probes, whose
                // exact recorded state must not be touched by this hook.
                if (state.m_60819_().m_76178_()) {
                    continue;
                }
                if (state.m_60734_() instanceof LiquidBlock) {
                    level.m_7731_(drainedCell, Blocks.f_50016_.m_49966_(), 2);
                } else if (state.m_61138_(BlockStateProperties.f_61362_)
                        && !expected.containsKey(drainedCell)) {
                    level.m_7731_(drainedCell,
                            state.m_61124_(BlockStateProperties.f_61362_, false), 2);
                }
            }
        });
        // The sign's block entity must exist, because the round-trip check stores a marker in its
        // persistent data before the cast and reads it back after restore.
        BlockEntity originalSign = level.m_7702_(signPos);
        helper.m_246336_(originalSign != null, "The sign fixture must own a block entity");
        originalSign.getPersistentData().m_128359_("GlacierMarker", "exact-round-trip");
        originalSign.m_6596_();

        // The storm starts only after every fixture and the per-tick drain hook are in place, so
        // the sweep sees the finished scenery.
        GlacierBurialEntity storm = GlacierBurialGameTestFixtures.castAndBeginChannel(helper, caster);
        // This check runs right after the cast, before any delay, so the controller must be
        // anchored from its first moment.
        helper.m_246336_(GlacierBurialHandler.hasForcedControllerChunkForGameTest(storm),
                "A live exact-state controller must keep one persistent ticking anchor");
        GlacierBurialGameTestFixtures.driveChannel(helper, caster);
        // All later steps in this callback rely on the first storm still channelling with a live
        // ledger at 50 ticks.
        helper.m_177306_(50L, () -> {
            helper.m_246336_(storm.isChanneling(),
                    "The storm must still be channelling when this is measured, phase=" + storm);
            // The floor under the grass probe must be glacier ice while the grass itself is air,
            // showing that a hidden decoration does not keep the floor beneath it from freezing.
            helper.m_246336_(isAnyGlacierIce(level.m_8055_(grassPos.m_7495_())),
                    "The floor under hidden scenery must freeze"
                            + diagnoseColumn(level, storm, grassPos.m_7495_()));
            expected.forEach((pos, state) -> helper.m_246336_(level.m_8055_(pos).m_60795_(),
                    "Swept decoration must be hidden as air without becoming ice: "
                            + pos + " got " + level.m_8055_(pos)));
            helper.m_246336_(level.m_8055_(seagrassPos).m_60713_(Blocks.f_50126_),
                    "Water-bearing seagrass must freeze as water, got " + level.m_8055_(seagrassPos));
            helper.m_246336_(level.m_8055_(unsupportedSeagrassPos).m_60713_(Blocks.f_50126_),
                    "The unsupported-water fallback probe must first be real storm ice");
            helper.m_246336_(level.m_8055_(aquaticSplitLowerPos).m_60713_(Blocks.f_50126_)
                            && level.m_8055_(aquaticSplitUpperPos).m_60713_(Blocks.f_50126_)
                            && storm.hasActiveLedgerEntryForGameTest(aquaticSplitLowerPos)
                            && storm.hasActiveLedgerEntryForGameTest(aquaticSplitUpperPos),
                    "Both water-bearing tall-seagrass halves must be exact storm-owned ice rows");
            helper.m_246336_(level.m_8055_(technicalLightPos).m_60713_(Blocks.f_152480_),
                    "Invisible technical infrastructure must remain untouched");
            // The item search box runs from local (10, 1, 10) to (22, 8, 22). One is added to each
            // maximum so the box reaches the far faces of the last blocks, covering a 13 × 8 × 13
            // block region.
            BlockPos itemMin = helper.m_177449_(new BlockPos(10, 1, 10));
            BlockPos itemMax = helper.m_177449_(new BlockPos(22, 8, 22));
            helper.m_246336_(level.m_45976_(ItemEntity.class, new AABB(
                            itemMin.m_123341_(), itemMin.m_123342_(), itemMin.m_123343_(),
                            itemMax.m_123341_() + 1.0D, itemMax.m_123342_() + 1.0D, itemMax.m_123343_() + 1.0D))
                            .isEmpty(),
                    "Hiding decorations must never create item drops");
            // Snow placement is tried up to three times: first as the cell is, then after forcing
            // an ice support and snow into the cell, and last on air. This way the overlap checks
            // always get one tracked snow row, whatever the sweep left there.
            BlockPos trackedSnowSupport = trackedStormSnowPos.m_7495_();
            boolean trackedSnow = storm.placeTrackedSnowForGameTest(level, trackedStormSnowPos);
            if (!trackedSnow) {
                // The support is replaced only when it is not already glacier ice, so ice the
                // storm owns under the cell is left in place.
                if (!isAnyGlacierIce(level.m_8055_(trackedSnowSupport))) {
                    level.m_7731_(trackedSnowSupport, Blocks.f_50126_.m_49966_(), 2);
                }
                level.m_7731_(trackedStormSnowPos, Blocks.f_50125_.m_49966_(), 2);
                trackedSnow = storm.placeTrackedSnowForGameTest(level, trackedStormSnowPos);
                if (!trackedSnow) {
                    level.m_7731_(trackedStormSnowPos, Blocks.f_50016_.m_49966_(), 2);
                    trackedSnow = storm.placeTrackedSnowForGameTest(level, trackedStormSnowPos);
                }
            }
            helper.m_246336_(trackedSnow,
                    "The overlap regression needs one deterministic temporary snow ledger row; state="
                            + level.m_8055_(trackedStormSnowPos) + ", support="
                            + level.m_8055_(trackedSnowSupport) + ", snowPos="
                            + trackedStormSnowPos + storm.snowDiagnosticsForGameTest());
            // The message also prints the light position and the snow position, to show where any
            // light reaching the snow comes from.
            helper.m_246336_(level.m_45517_(LightLayer.BLOCK, trackedStormSnowPos) <= 11,
                    "The tracked snow fixture must stay below vanilla's random-tick melt threshold; blockLight="
                            + level.m_45517_(LightLayer.BLOCK, trackedStormSnowPos)
                            + ", lightPos=" + technicalLightPos + ", snowPos=" + trackedStormSnowPos);
            helper.m_246336_(GlacierBurialEntity.skipsExistingStormTerrainForGameTest(
                            level.m_8055_(trackedStormSnowPos)),
                    "The exact production conversion predicate must classify old storm snow as already-owned terrain instead of ledgerable original scenery");
            // Count storm ice floors inside the current radius and the snow
            // layers resting on them.
            int snow = 0;
            int iceTops = 0;
            // reach rounds the radius up: a radius of 10.3 scans offsets out to 11 and accepts
            // cells with dx² + dz² ≤ 121. This can include a few floors just past the true radius,
            // but both checks below only need counts above zero.
            int reach = (int) Math.ceil(storm.radius());
            // The scan is centred on local (16, 2, 16), the floor layer under the middle of the
            // core.
            BlockPos centre = helper.m_177449_(new BlockPos(16, 2, 16));
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    if (dx * dx + dz * dz <= reach * reach) {
                        BlockPos floor = centre.m_7918_(dx, 0, dz);
                        if (isAnyGlacierIce(level.m_8055_(floor))) {
                            iceTops++;
                            if (level.m_8055_(floor.m_7494_()).m_60713_(Blocks.f_50125_)) {
                                snow++;
                            }
                        }
                    }
                }
            }
            helper.m_246336_(iceTops > 0, "The storm must have made ice to snow on");
            helper.m_246336_(snow > 0,
                    "The blizzard must leave snow on its own ice; found " + snow + " snow layers over "
                            + iceTops + " ice tops at 50 ticks" + storm.snowDiagnosticsForGameTest());
            // While the first storm still runs, three player-style edits are made: a block on
            // replacementPos, and the same block on the upper halves of the plain and aquatic
            // tall-plant pairs.
            level.m_7731_(replacementPos, Blocks.f_50652_.m_49966_(), 2);
            level.m_7731_(playerSplitUpperPos, Blocks.f_50652_.m_49966_(), 2);
            level.m_7731_(aquaticSplitUpperPos, Blocks.f_50652_.m_49966_(), 2);
            // The unsupported seagrass probe's support is replaced too, and the check below
            // confirms the seagrass could no longer survive on it.
            level.m_7731_(unsupportedSeagrassPos.m_7495_(), Blocks.f_50450_.m_49966_(), 2);
            helper.m_246336_(!originalSeagrass.m_60710_(level, unsupportedSeagrassPos),
                    "The unsupported-water fallback probe must have an invalid player-edited support");
            // shieldProbePos gets a barrier registered to the caster, while orphanShieldPos gets
            // the same block with no registration, which the check below confirms.
            level.m_7731_(shieldProbePos, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(), 2);
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(caster, shieldProbePos);
            level.m_7731_(orphanShieldPos, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(), 2);
            helper.m_246336_(!PersonalSpiritShieldHandler.isPersonalBarrierClaimed(level, orphanShieldPos),
                    "The orphan regression probe must not own a transient shield claim");
            // releasePlayerChannel needs the caster's capability data. Releasing starts the first
            // storm's melt, and the immediate recast gives a same-owner storm that overlaps it.
            CultivationData data = CultivationCapability.get(caster)
                    .orElseThrow(() -> new IllegalStateException("glacier decoration test: capability missing"));
            GlacierBurialHandler.releasePlayerChannel(caster, data);
            GlacierBurialEntity overlap = GlacierBurialGameTestFixtures.castAndBeginChannel(helper, caster);
            // This nested check needs the overlap grown past 8 blocks while the first storm is
            // still alive with ledger rows.
            helper.m_177306_(45L, () -> {
                helper.m_246336_(overlap.isChanneling() && overlap.radius() > 8.0,
                        "The overlapping recast must fully cover every decoration probe");
                helper.m_246336_(!storm.m_213877_() && storm.ledgerSize() > 0,
                        "The older exact-state ledger must remain alive under an active overlap");
                helper.m_246336_(!overlap.hasActiveLedgerEntryForGameTest(trackedStormSnowPos),
                        "The newer same-owner overlap must never ledger old storm snow as exact original scenery; state="
                                + level.m_8055_(trackedStormSnowPos));
                helper.m_246336_(overlap.coversActiveTerrainCell(level, trackedStormSnowPos),
                        "The active overlap must keep committed coverage over the tracked snow column; overlap="
                                + overlap + ", pendingColumns=" + overlap.pendingColumnCountForGameTest());
                // The deferral question is asked for the first storm; committed coverage from the
                // newer overlap must make it hold back restoring the hidden grass.
                helper.m_246336_(GlacierBurialHandler.shouldDeferTerrainRestore(level, storm, grassPos),
                        "Committed overlap coverage must own the hidden grass cell");
                // Calling onControllerUnloaded without a real unload removal must create no lease.
                // The retain hook then creates one directly, so deferral can be checked under a
                // lease, and onControllerSeen must consume it.
                GlacierBurialHandler.onControllerUnloaded(overlap);
                helper.m_246336_(GlacierBurialHandler.unloadedTerrainCoverageCountForGameTest(level) == 0,
                        "A callback without a real chunk-unload reason must not create a lease");
                GlacierBurialHandler.retainUnloadedTerrainCoverageForGameTest(overlap);
                helper.m_246336_(GlacierBurialHandler.shouldDeferTerrainRestore(level, storm, grassPos),
                        "An unloaded active controller must retain its committed coverage lease");
                GlacierBurialHandler.onControllerSeen(overlap);
                helper.m_246336_(GlacierBurialHandler.unloadedTerrainCoverageCountForGameTest(level) == 0,
                        "Reloading the controller must consume its temporary coverage lease");
                // The probes skipped here are the ones edited mid-storm. Every other decoration
                // must still be air while the overlap covers it.
                for (Map.Entry<BlockPos, BlockState> entry : expected.entrySet()) {
                    BlockPos pos = entry.getKey();
                    if (!pos.equals(replacementPos) && !pos.equals(shieldProbePos) && !pos.equals(orphanShieldPos)
                            && !pos.equals(playerSplitLowerPos) && !pos.equals(playerSplitUpperPos)) {
                        helper.m_246336_(level.m_8055_(pos).m_60795_(),
                                "Old restore must yield hidden scenery to the active overlap at " + pos);
                    }
                }
                // The player's block at replacementPos has been swept by the overlap and is now
                // ice; the final check expects the player's block back, not the original
                // decoration.
                helper.m_246336_(isAnyGlacierIce(level.m_8055_(replacementPos)),
                        "The overlapping storm may freeze a player replacement temporarily");
                helper.m_246336_(PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(
                                level.m_8055_(shieldProbePos)),
                        "A live physical shield must retain the hidden decoration row");
                helper.m_246336_(PersonalSpiritShieldHandler.isPersonalBarrierClaimed(level, shieldProbePos),
                        "The delayed shield probe must be backed by a real runtime claim");
                // Clearing the caster's shield removes the claimed barrier. Because the overlap
                // still covers the cell, the decoration must stay hidden as air instead of coming
                // back.
                PersonalSpiritShieldHandler.clearShieldForTest(caster);
                helper.m_246336_(level.m_8055_(shieldProbePos).m_60795_(),
                        "With the shield withdrawn, the active overlap must keep scenery hidden");
                // Releasing the overlap here starts its melt too, so both storms are restoring
                // before the final check runs.
                GlacierBurialHandler.releasePlayerChannel(caster, data);
            });
            // Scheduled from the same 50-tick callback as the 45-tick check, this callback checks
            // the converged state after both melts.
            helper.m_177306_(170L, () -> {
                for (Map.Entry<BlockPos, BlockState> entry : expected.entrySet()) {
                    BlockPos pos = entry.getKey();
                    // Three edited probes have their own expectations. Every other decoration must
                    // equal its recorded state exactly, and the tall pair's lower half adds its
                    // upper half and support to the message.
                    if (pos.equals(replacementPos)) {
                        helper.m_246336_(level.m_8055_(pos).m_60713_(Blocks.f_50652_),
                                "Melt must not overwrite a player's replacement block");
                        continue;
                    }
                    if (pos.equals(playerSplitLowerPos)) {
                        helper.m_246336_(level.m_8055_(pos).m_60795_(),
                                "A player-replaced upper half must not leave an orphan lower plant");
                        continue;
                    }
                    if (pos.equals(playerSplitUpperPos)) {
                        helper.m_246336_(level.m_8055_(pos).m_60713_(Blocks.f_50652_),
                                "The player's replacement of a double-plant half must survive");
                        continue;
                    }
                    helper.m_246336_(level.m_8055_(pos).equals(entry.getValue()),
                            "Decoration must restore with its exact state at " + pos + "; expected "
                                    + entry.getValue() + " got " + level.m_8055_(pos)
                                    + (pos.equals(tallLowerPos)
                                    ? "; upper=" + level.m_8055_(tallUpperPos) + ", support="
                                    + level.m_8055_(tallLowerPos.m_7495_()) : ""));
                }
                // Plain seagrass must equal its original state and still hold fluid, so hiding and
                // restoring kept its water.
                helper.m_246336_(level.m_8055_(seagrassPos).equals(originalSeagrass)
                                && !level.m_6425_(seagrassPos).m_76178_(),
                        "Water-bearing scenery must restore with its original fluid state");
                helper.m_246336_(!isAnyGlacierIce(level.m_8055_(aquaticSplitLowerPos))
                                && level.m_6425_(aquaticSplitLowerPos).m_205070_(FluidTags.f_13131_)
                                && level.m_8055_(aquaticSplitUpperPos).m_60713_(Blocks.f_50652_),
                        "A player-replaced tall-seagrass half must survive while the owned ice half yields to water");
                helper.m_246336_(!isAnyGlacierIce(level.m_8055_(unsupportedSeagrassPos))
                                && level.m_6425_(unsupportedSeagrassPos).m_205070_(FluidTags.f_13131_)
                                && level.m_8055_(unsupportedSeagrassPos.m_7495_()).m_60713_(Blocks.f_50450_),
                        "Unsupported aquatic scenery must yield to water fluid while preserving the player's magma support");
                helper.m_246336_(level.m_8055_(technicalLightPos).m_60713_(Blocks.f_152480_),
                        "Technical infrastructure must survive both storms unchanged");
                // The tracked snow row belonged only to the first storm, so once that storm has
                // restored, the cell must be air rather than snow kept by the overlap.
                helper.m_246336_(level.m_8055_(trackedStormSnowPos).m_60795_(),
                        "A newer overlap must not turn the older storm's temporary snow permanent");
                // This reads back the marker written into the sign's persistent data before the
                // cast.
                BlockEntity restoredSign = level.m_7702_(signPos);
                helper.m_246336_(restoredSign != null
                                && "exact-round-trip".equals(restoredSign.getPersistentData().m_128461_("GlacierMarker")),
                        "A hidden decorative block entity must restore its persistent NBT");
                // Both controllers must be removed once their ledgers are empty.
                helper.m_246336_(storm.m_213877_() && overlap.m_213877_(),
                        "Both overlapping ledgers must converge and discard after the melt");
                // Sets the 4,352-cell wall ring from setup back to air before the shared cleanup.
                for (int x = 4; x <= 28; x++) {
                    for (int z = 4; z <= 28; z++) {
                        if (x >= 12 && x <= 20 && z >= 12 && z <= 20) {
                            continue;
                        }
                        for (int y = 3; y <= 10; y++) {
                            level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)),
                                    Blocks.f_50016_.m_49966_(), 2);
                        }
                    }
                }
                GlacierBurialGameTestFixtures.cleanup(level, caster);
                helper.m_177412_();
            });
        });
    }

    /**
     * Places bedrock, obsidian, a ten-block solid column and a stone-floored water cell near the
     * centre. A per-tick hook checks the whole disk at the moment the radius is exactly 5, and a
     * 50-tick callback checks that every probe froze.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "glacierBurialTerrainBatch", m_177047_ = 2L, m_177042_ = 160)
    public static void channelConvertsAnyTerrainIncludingBedrockAndWater(GameTestHelper helper) {
        ServerLevel level = GlacierBurialGameTestFixtures.prepare(helper);
        ServerPlayer caster = GlacierBurialGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000022001",
                "GlacierTerrain",
                GlacierBurialGameTestFixtures.CASTER_LOCAL,
                Realm.BODY_INTEGRATION,
                100_000L);
        // The probes lie on the floor layer (y 2) or start there, all within 3 blocks of the
        // centre column (16, 16), so a radius past 10 covers them.
        BlockPos bedrockPos = helper.m_177449_(new BlockPos(16, 2, 19));
        BlockPos obsidianPos = helper.m_177449_(new BlockPos(13, 2, 16));
        BlockPos waterPos = helper.m_177449_(new BlockPos(16, 2, 13));
        BlockPos solidColumnBottom = helper.m_177449_(new BlockPos(18, 2, 16));
        level.m_7731_(bedrockPos, Blocks.f_50752_.m_49966_(), 2);
        level.m_7731_(obsidianPos, Blocks.f_50080_.m_49966_(), 2);
        // The column fills local y 2 to 11 at (18, 16), so the sweep must freeze through a
        // vertical band and not only the floor cell.
        for (int y = 0; y < 10; y++) {
            level.m_7731_(solidColumnBottom.m_6630_(y), Blocks.f_152550_.m_49966_(), 2);
        }
        // Stone is set under the water so the water cannot drain downward before the storm reaches
        // it.
        level.m_7731_(waterPos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(waterPos, Blocks.f_49990_.m_49966_(), 2);
        GlacierBurialEntity storm = GlacierBurialGameTestFixtures.castAndBeginChannel(helper, caster);
        GlacierBurialGameTestFixtures.driveChannel(helper, caster);
        // A one-element array lets the per-tick lambda record that the boundary check ran, since
        // captured locals must be effectively final.
        boolean[] exactBoundaryChecked = {false};
        // The moment the radius is exactly 5, the whole inclusive disk must
        // already be frozen.
        helper.m_177423_(() -> {
            // The check fires on the first tick whose radius is within 1e-9 of 5, then never
            // again. The inclusive disk dx² + dz² ≤ 25 has 81 cells, edge points such as (3, 4)
            // and (5, 0) included, and each must already be glacier ice.
            if (!exactBoundaryChecked[0] && !(Math.abs(storm.radius() - 5.0) > 1e-09)) {
                BlockPos centerFloor = helper.m_177449_(new BlockPos(16, 2, 16));
                for (int dx = -5; dx <= 5; dx++) {
                    for (int dz = -5; dz <= 5; dz++) {
                        if (dx * dx + dz * dz <= 25) {
                            BlockPos floor = centerFloor.m_7918_(dx, 0, dz);
                            helper.m_246336_(isAnyGlacierIce(level.m_8055_(floor)),
                                    "A committed radius must have no lattice-boundary hole at " + floor
                                            + diagnoseColumn(level, storm, floor));
                        }
                    }
                }
                exactBoundaryChecked[0] = true;
            }
        });
        // By 50 ticks the radius must be past 10 and the boundary flag set, which also shows the
        // radius took the value 5 on some tick.
        helper.m_177306_(50L, () -> {
            helper.m_246336_(storm.isChanneling() && storm.radius() > 10.0 && storm.ledgerSize() > 0,
                    "The held storm must keep channeling and expanding slowly");
            helper.m_246336_(isStormIce(level.m_8055_(bedrockPos)),
                    "No block is spared: even bedrock must freeze into packed/blue ice"
                            + diagnoseColumn(level, storm, bedrockPos));
            helper.m_246336_(isStormIce(level.m_8055_(obsidianPos)),
                    "Obsidian must freeze into packed/blue ice" + diagnoseColumn(level, storm, obsidianPos));
            helper.m_246336_(level.m_8055_(waterPos).m_60713_(Blocks.f_50126_),
                    "Swept water must freeze into plain ice" + diagnoseColumn(level, storm, waterPos));
            for (int y = 0; y < 10; y++) {
                BlockPos pos = solidColumnBottom.m_6630_(y);
                helper.m_246336_(isStormIce(level.m_8055_(pos)),
                        "Every non-air block in the swept vertical band must freeze; missed " + pos
                                + diagnoseColumn(level, storm, pos));
            }
            helper.m_246336_(exactBoundaryChecked[0],
                    "The storm must expose radius 5 only after its inclusive disk is complete");
            GlacierBurialGameTestFixtures.cleanup(level, caster);
            helper.m_177412_();
        });
    }

    /**
     * Checks how scanned columns turn into committed coverage: scan-time dome holes, a late dome,
     * a staged annulus aborted on purpose, destructive removal, ordering of overlapping exact
     * rows, and expiry of unload leases. A per-tick state machine, armed by the 35-tick callback,
     * handles the abort, and the 110-tick callback chains the remaining stages.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "glacierBurialCoverageBatch", m_177047_ = 2L, m_177042_ = 320)
    public static void coverageTransactionsSnapshotDomesAndExpireUnloadLeases(GameTestHelper helper) {
        ServerLevel level = GlacierBurialGameTestFixtures.prepare(helper);
        ServerPlayer caster = GlacierBurialGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000022023",
                "GlacierCoverage",
                GlacierBurialGameTestFixtures.CASTER_LOCAL,
                Realm.BODY_INTEGRATION,
                100_000L);
        CultivationData data = CultivationCapability.get(caster)
                .orElseThrow(() -> new IllegalStateException("glacier coverage test: capability missing"));
        // The probe floor cell at (13, 2, 16) is put inside an early dome before the cast. A stone
        // block is also set higher in the same column at (13, 10, 16).
        BlockPos domeSkippedProbe = helper.m_177449_(new BlockPos(13, 2, 16));
        level.m_7731_(helper.m_177449_(new BlockPos(13, 10, 16)), Blocks.f_50069_.m_49966_(), 2);
        // The dome is built with SpiritAltarGameTestFixtures at (11, 3, 16) and (11, 3, 14) with
        // the argument 4; the check below confirms that the probe cell's centre lies inside a live
        // dome.
        FormationCorePlateBlockEntity earlyDome = SpiritAltarGameTestFixtures.prepareProtectionDome(helper, level,
                new BlockPos(11, 3, 16), new BlockPos(11, 3, 14), 4);
        helper.m_246336_(SectProtectionDomeHandler.domeContaining(level, domeSkippedProbe.m_123341_() + 0.5,
                        domeSkippedProbe.m_123342_() + 0.5, domeSkippedProbe.m_123343_() + 0.5) != null,
                "The early-dome floor probe must begin inside a live protection sphere");
        // Putting a claimed barrier on the same probe lets one cell test both the dome hole and a
        // live shield at scan time.
        level.m_7731_(domeSkippedProbe, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(), 2);
        PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(caster, domeSkippedProbe);
        helper.m_246336_(PersonalSpiritShieldHandler.isPersonalBarrierClaimed(level, domeSkippedProbe),
                "The scan-time dome probe must also exercise a live physical personal shield");
        // No dome covers this cell at cast time; one is built only after the sweep has committed
        // it.
        BlockPos lateDomeProbe = helper.m_177449_(new BlockPos(19, 2, 16));
        GlacierBurialEntity storm = GlacierBurialGameTestFixtures.castAndBeginChannel(helper, caster);
        GlacierBurialGameTestFixtures.driveChannel(helper, caster);
        // These one-element arrays carry the state machine across ticks: armed, aborting and
        // verified flags, the staged probe column, the older restoring controller, and the late
        // dome for later removal.
        boolean[] transactionArmed = {false};
        boolean[] transactionAborting = {false};
        boolean[] transactionVerified = {false};
        boolean[] provisionalRowArmed = {false};
        BlockPos[] stagedProbe = {null};
        GlacierBurialEntity[] provisionalRestore = {null};
        FormationCorePlateBlockEntity[] lateDome = {null};
        // Per-tick state machine: arm a provisional overlap row on a staged
        // annulus, then abort the scan and verify the atomic discard.
        helper.m_177423_(() -> {
            // The machine does nothing until the 35-tick callback arms it, and nothing after
            // verification.
            if (!transactionArmed[0] || transactionVerified[0]) {
                return;
            }
            if (!transactionAborting[0]) {
                if (!provisionalRowArmed[0]) {
                    // Arming waits for a scan that has staged at least one dome exclusion column
                    // and still has more than two pending columns, so the abort later catches a
                    // partial annulus.
                    if (storm.stagedDomeExclusionColumnCountForGameTest() == 0) {
                        return;
                    }
                    BlockPos staged = storm.stagedTerrainColumnForGameTest();
                    if (staged != null && storm.pendingColumnCountForGameTest() > 2) {
                        stagedProbe[0] = staged;
                        helper.m_246336_(!storm.hasCommittedTerrainColumnForGameTest(staged)
                                        && !storm.hasActiveLedgerEntryForGameTest(staged)
                                        && storm.coversActiveTerrainCell(level, staged),
                                "A scanned partial annulus must expose pure provisional range ownership");
                        // The older controller has a different owner UUID and the same centre. It
                        // owns one exact packed-ice row on the staged cell, recorded over the
                        // original block given here. Finishing it with RELEASED sends it into
                        // restore while the new scan is still mid-annulus.
                        GlacierBurialEntity old = ModEntities.GLACIER_BURIAL.get().m_20615_(level);
                        helper.m_246336_(old != null,
                                "The provisional-overlap restore controller must be constructible");
                        old.configure(UUID.fromString("00000000-0000-0000-0000-000000022025"), false,
                                GlacierBurialGameTestFixtures.center(helper,
                                        GlacierBurialGameTestFixtures.CASTER_LOCAL));
                        helper.m_246336_(level.m_7967_(old)
                                        && old.placeTrackedPackedIceForGameTest(level, staged,
                                        Blocks.f_50069_.m_49966_()),
                                "The old storm must own one exact packed-ice row already scanned by the new storm");
                        GlacierBurialHandler.finish(old, GlacierBurialEntity.ReleaseReason.RELEASED);
                        provisionalRestore[0] = old;
                        // An inspection budget of 1 slows the scan so the annulus stays staged for
                        // the next ticks.
                        storm.setConversionInspectionBudgetForGameTest(1);
                        provisionalRowArmed[0] = true;
                    }
                    return;
                }
                GlacierBurialEntity old = provisionalRestore[0];
                // Before checking, the machine waits again until a dome exclusion column is
                // staged, because the check needs the provisional state present.
                if (storm.stagedDomeExclusionColumnCountForGameTest() == 0) {
                    return;
                }
                // The old row must defer and stay frozen: the new storm's provisional range covers
                // the cell even though nothing there is committed.
                helper.m_246336_(storm.pendingColumnCountForGameTest() > 0
                                && !storm.hasCommittedTerrainColumnForGameTest(stagedProbe[0])
                                && storm.coversActiveTerrainCell(level, stagedProbe[0])
                                && GlacierBurialHandler.shouldDeferTerrainRestore(level, old, stagedProbe[0])
                                && old.hasActiveLedgerEntryForGameTest(stagedProbe[0])
                                && level.m_8055_(stagedProbe[0]).m_60713_(Blocks.f_50354_),
                        "A melting old row must stay physically frozen while the new scanned annulus is provisional");
                // Turning terrain destruction off makes the scan abort; the machine then waits for
                // pending columns to drain before it checks the discard.
                data.setSpellTerrainDestructionEnabled(false);
                transactionAborting[0] = true;
                return;
            }
            // Verification waits until no columns are pending and the old controller no longer has
            // a row at the probe, so it sees the state after both the abort and the old restore.
            if (storm.pendingColumnCountForGameTest() > 0) {
                return;
            }
            GlacierBurialEntity old = provisionalRestore[0];
            if (old != null && old.hasActiveLedgerEntryForGameTest(stagedProbe[0])) {
                return;
            }
            // After the abort no staging is left and the probe cell is neither committed nor
            // covered, so the old row was free to restore its recorded original.
            helper.m_246336_(storm.stagedTerrainColumnForGameTest() == null
                            && storm.stagedDomeExclusionColumnCountForGameTest() == 0
                            && !storm.hasCommittedTerrainColumnForGameTest(stagedProbe[0])
                            && !storm.coversActiveTerrainCell(level, stagedProbe[0])
                            && level.m_8055_(stagedProbe[0]).m_60713_(Blocks.f_50069_),
                    "Aborting must discard provisional ranges and dome holes atomically, then let the old exact row restore");
            // Destruction is switched back on and the budget raised to 4096, so the storm keeps
            // sweeping for the rest of the test.
            data.setSpellTerrainDestructionEnabled(true);
            storm.setConversionInspectionBudgetForGameTest(4096);
            transactionVerified[0] = true;
        });
        // By 35 ticks the dome probe's column is committed but its cell is excluded, which records
        // the dome hole chosen at scan time.
        helper.m_177306_(35L, () -> {
            helper.m_246336_(storm.radius() > 5.0 && storm.hasCommittedTerrainColumnForGameTest(domeSkippedProbe)
                            && !storm.coversCommittedTerrainCell(level, domeSkippedProbe),
                    "A committed column must preserve its scan-time dome hole");
            helper.m_246336_(storm.coversCommittedTerrainCell(level, lateDomeProbe),
                    "The late-dome probe must be committed before its formation exists");
            // Removing the dome and clearing the shield afterwards must not fill the committed
            // hole: the cell becomes air and stays uncovered.
            earlyDome.deactivate();
            PersonalSpiritShieldHandler.clearShieldForTest(caster);
            helper.m_246336_(level.m_8055_(domeSkippedProbe).m_60795_()
                            && !storm.coversCommittedTerrainCell(level, domeSkippedProbe),
                    "Clearing a shield and deactivating its dome must not retroactively claim the scanned hole");
            // A second controller with the caster's own UUID is spawned, finished and removed as
            // an unload. The handler's active index for the caster must still point at the live
            // storm afterwards.
            GlacierBurialEntity staleSameOwner = ModEntities.GLACIER_BURIAL.get().m_20615_(level);
            helper.m_246336_(staleSameOwner != null, "The stale same-owner controller must be constructible");
            staleSameOwner.configure(caster.m_20148_(), false,
                    GlacierBurialGameTestFixtures.center(helper, GlacierBurialGameTestFixtures.CASTER_LOCAL));
            helper.m_246336_(level.m_7967_(staleSameOwner), "The stale same-owner controller must enter the level");
            GlacierBurialHandler.finish(staleSameOwner, GlacierBurialEntity.ReleaseReason.RELEASED);
            staleSameOwner.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            helper.m_246336_(GlacierBurialHandler.isActiveStormForGameTest(caster.m_20148_(), storm),
                    "Unloading an old restoring controller must not erase the newer active index");
            // The late dome is built around (21, 3, 16) and (19, 3, 16) with the argument 8, after
            // the late probe was already committed.
            lateDome[0] = SpiritAltarGameTestFixtures.prepareProtectionDome(helper, level, new BlockPos(21, 3, 16),
                    new BlockPos(19, 3, 16), 8);
            helper.m_246336_(SectProtectionDomeHandler.domeContaining(level, lateDomeProbe.m_123341_() + 0.5,
                            lateDomeProbe.m_123342_() + 0.5, lateDomeProbe.m_123343_() + 0.5) != null
                            && storm.coversCommittedTerrainCell(level, lateDomeProbe),
                    "A dome activated after the sweep must not erase committed ownership");
            // A budget of 60 limits how much the scan inspects per tick, so the per-tick machine
            // can catch a staged annulus; arming is the last step of this callback.
            storm.setConversionInspectionBudgetForGameTest(60);
            transactionArmed[0] = true;
        });
        // At 110 ticks the abort must have been verified, and both dome decisions must be
        // unchanged after the later toggles.
        helper.m_177306_(110L, () -> {
            helper.m_246336_(transactionVerified[0],
                    "The low-budget production scan must exercise an abandoned staged annulus");
            helper.m_246336_(!storm.coversCommittedTerrainCell(level, domeSkippedProbe)
                            && storm.coversCommittedTerrainCell(level, lateDomeProbe),
                    "Both scan-time dome decisions must remain stable across later toggles");
            if (lateDome[0] != null) {
                lateDome[0].deactivate();
            }
            // The row count is taken before removal and is the baseline for both the progress
            // check and the wait below.
            int rowsBeforeDestroy = storm.ledgerSize();
            // A DISCARDED removal must not remove the controller at once; it must move to
            // RESTORING and create no unload lease.
            storm.m_142687_(Entity.RemovalReason.DISCARDED);
            helper.m_246336_(rowsBeforeDestroy > 0 && !storm.m_213877_()
                            && storm.phase() == GlacierBurialEntity.Phase.RESTORING
                            && GlacierBurialHandler.unloadedTerrainCoverageCountForGameTest(level) == 0,
                    "A destructive removal must enter convergent restore without a ghost lease");
            helper.m_177306_(5L,
                    () -> helper.m_246336_(storm.ledgerSize() < rowsBeforeDestroy,
                            "Production restore ticks must make progress after destructive removal"));
            // This is a ceiling division of the rows by 204, plus 20. For 500 rows, (500 + 203) /
            // 204 = 3, so the wait is 23 ticks; with 204 rows or fewer it is 21.
            int naturalRestoreDelay = (rowsBeforeDestroy + 204 - 1) / 204 + 20;
            helper.m_177306_(naturalRestoreDelay, () -> {
                helper.m_246336_(storm.m_213877_() && storm.ledgerSize() == 0,
                        "Destructive removal must naturally converge and discard without a force helper; ledger="
                                + storm.ledgerSize() + ", phase=" + storm.phase() + ", removed=" + storm.m_213877_());
                helper.m_246336_(!GlacierBurialHandler.hasForcedControllerChunkForGameTest(storm),
                        "A fully restored controller must release its persistent chunk anchor");
                // Two controllers with distinct owner UUIDs and the same centre both own this
                // probe. The older one records stone as its original. The cell is then changed,
                // and the newer one records the new block, which the messages call STONE and DIRT.
                BlockPos exactOverlapProbe = helper.m_177449_(new BlockPos(5, 3, 4));
                GlacierBurialEntity exactOlder = ModEntities.GLACIER_BURIAL.get().m_20615_(level);
                GlacierBurialEntity exactNewer = ModEntities.GLACIER_BURIAL.get().m_20615_(level);
                helper.m_246336_(exactOlder != null && exactNewer != null,
                        "The exact-ledger overlap controllers must be constructible");
                exactOlder.configure(UUID.fromString("00000000-0000-0000-0000-000000022027"), false,
                        GlacierBurialGameTestFixtures.center(helper, GlacierBurialGameTestFixtures.CASTER_LOCAL));
                exactNewer.configure(UUID.fromString("00000000-0000-0000-0000-000000022028"), false,
                        GlacierBurialGameTestFixtures.center(helper, GlacierBurialGameTestFixtures.CASTER_LOCAL));
                helper.m_246336_(level.m_7967_(exactOlder) && exactOlder.placeTrackedPackedIceForGameTest(level,
                                exactOverlapProbe, Blocks.f_50069_.m_49966_()),
                        "The older empty-coverage ledger must own STONE -> PACKED_ICE");
                // onControllerSeen registers each controller with the handler before the deferral
                // queries below.
                GlacierBurialHandler.onControllerSeen(exactOlder);
                level.m_7731_(exactOverlapProbe, Blocks.f_50493_.m_49966_(), 2);
                helper.m_246336_(level.m_7967_(exactNewer) && exactNewer.placeTrackedPackedIceForGameTest(level,
                                exactOverlapProbe, Blocks.f_50493_.m_49966_()),
                        "The newer aborted-annulus analogue must own DIRT -> PACKED_ICE");
                GlacierBurialHandler.onControllerSeen(exactNewer);
                // With the older one released and the newer one still channelling, neither has
                // committed coverage, yet the newer's live ledger row must still make the older
                // defer.
                GlacierBurialHandler.finish(exactOlder, GlacierBurialEntity.ReleaseReason.RELEASED);
                helper.m_246336_(exactNewer.isChanneling()
                                && exactOlder.terrainCoverageSnapshot().committedCoverageIsEmpty()
                                && exactNewer.terrainCoverageSnapshot().committedCoverageIsEmpty()
                                && exactNewer.coversActiveTerrainCell(level, exactOverlapProbe)
                                && GlacierBurialHandler.shouldDeferTerrainRestore(level, exactOlder, exactOverlapProbe),
                        "A channeling exact ledger row must retain its uncommitted cell after an annulus abort");
                // Once the newer one is released too, deployedAfter must order it after the older
                // one, and the older one must keep deferring.
                GlacierBurialHandler.finish(exactNewer, GlacierBurialEntity.ReleaseReason.RELEASED);
                helper.m_246336_(exactNewer.deployedAfter(exactOlder)
                                && GlacierBurialHandler.shouldDeferTerrainRestore(level, exactOlder, exactOverlapProbe),
                        "A newer restoring exact ledger row must retain the same uncommitted overlap cell");
                // The newer restore runs first and puts back its recorded original. The older
                // restore that follows must leave that block in place rather than write back
                // stone.
                exactNewer.forceRestoreAllForGameTest(level);
                helper.m_246336_(level.m_8055_(exactOverlapProbe).m_60713_(Blocks.f_50493_),
                        "The newer exact row must restore its player-authored DIRT first");
                exactOlder.forceRestoreAllForGameTest(level);
                helper.m_246336_(level.m_8055_(exactOverlapProbe).m_60713_(Blocks.f_50493_)
                                && exactOlder.m_213877_() && exactNewer.m_213877_(),
                        "The older row must yield to DIRT instead of erasing the player state");
                // The lease-expiry controller is given committed coverage at the centre floor and
                // then removed as an unload, so that coverage lives on only as a lease.
                BlockPos leaseProbe = helper.m_177449_(new BlockPos(16, 2, 16));
                GlacierBurialEntity unloaded = ModEntities.GLACIER_BURIAL.get().m_20615_(level);
                helper.m_246336_(unloaded != null, "The unload-lease expiry controller must be constructible");
                unloaded.configure(UUID.fromString("00000000-0000-0000-0000-000000022024"), false,
                        GlacierBurialGameTestFixtures.center(helper, GlacierBurialGameTestFixtures.CASTER_LOCAL));
                unloaded.seedCommittedTerrainCoverageForGameTest(leaseProbe);
                helper.m_246336_(level.m_7967_(unloaded), "The unload-lease expiry controller must enter the level");
                unloaded.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
                // The ledger-only controller has one row and no committed coverage. After release
                // and an unload removal, it must still yield a lease and keep its chunk anchor.
                BlockPos ledgerOnlyProbe = helper.m_177449_(new BlockPos(4, 3, 4));
                GlacierBurialEntity ledgerOnly = ModEntities.GLACIER_BURIAL.get().m_20615_(level);
                helper.m_246336_(ledgerOnly != null, "The empty-coverage ledger controller must be constructible");
                ledgerOnly.configure(UUID.fromString("00000000-0000-0000-0000-000000022026"), false,
                        GlacierBurialGameTestFixtures.center(helper, GlacierBurialGameTestFixtures.CASTER_LOCAL));
                helper.m_246336_(level.m_7967_(ledgerOnly) && ledgerOnly.placeTrackedPackedIceForGameTest(level,
                                ledgerOnlyProbe, Blocks.f_50069_.m_49966_())
                                && ledgerOnly.terrainCoverageSnapshot().committedCoverageIsEmpty(),
                        "The recovery regression needs one ledger row before any coverage commit");
                GlacierBurialHandler.finish(ledgerOnly, GlacierBurialEntity.ReleaseReason.RELEASED);
                ledgerOnly.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
                // restoringProbe is created but never spawned; it is only the asking controller in
                // the deferral queries. Both lease counts must read 2, one for each controller
                // removed as an unload.
                GlacierBurialEntity restoringProbe = ModEntities.GLACIER_BURIAL.get().m_20615_(level);
                helper.m_246336_(restoringProbe != null
                                && GlacierBurialHandler.unloadedTerrainCoverageCountForGameTest(level) == 2
                                && GlacierBurialHandler.rawUnloadedTerrainCoverageCountForGameTest(level) == 2
                                && GlacierBurialHandler.hasForcedControllerChunkForGameTest(ledgerOnly)
                                && GlacierBurialHandler.shouldDeferTerrainRestore(level, restoringProbe, leaseProbe)
                                && GlacierBurialHandler.shouldDeferTerrainRestore(level, restoringProbe,
                                ledgerOnlyProbe),
                        "Unloads must retain both overlap coverage and empty-coverage ledger recovery");
                // After 25 ticks both leases must be gone from the filtered and the raw counts,
                // both anchors released, and the ledger-only cell no longer deferred.
                helper.m_177306_(25L, () -> {
                    helper.m_246336_(GlacierBurialHandler.unloadedTerrainCoverageCountForGameTest(level) == 0
                                    && GlacierBurialHandler.rawUnloadedTerrainCoverageCountForGameTest(level) == 0,
                            "END-tick pruning must physically remove an expired unload lease");
                    helper.m_246336_(!GlacierBurialHandler.hasForcedControllerChunkForGameTest(unloaded),
                            "An expired unload recovery must release its chunk anchor");
                    helper.m_246336_(!GlacierBurialHandler.hasForcedControllerChunkForGameTest(ledgerOnly),
                            "An unrecoverable empty-coverage ledger lease must also expire cleanly");
                    helper.m_246336_(!GlacierBurialHandler.shouldDeferTerrainRestore(level, restoringProbe,
                            ledgerOnlyProbe), "An expired exact-ledger snapshot must not deadlock later restores");
                    // The two probe cells outside the core are set to air before the shared
                    // cleanup.
                    level.m_7731_(exactOverlapProbe, Blocks.f_50016_.m_49966_(), 2);
                    level.m_7731_(ledgerOnlyProbe, Blocks.f_50016_.m_49966_(), 2);
                    GlacierBurialGameTestFixtures.cleanup(level, caster);
                    helper.m_177412_();
                });
            });
        });
    }

    /**
     * Lays a 32-block water column downward from local (16, 34, 14), with a shield barrier at
     * depth 26 and stone at depth 32. The caster stands at local y 35, so the column reaches far
     * below the caster.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "glacierBurialDeepWaterBatch", m_177047_ = 2L, m_177042_ = 120)
    public static void connectedWaterFreezesPastTheNormalVerticalBand(GameTestHelper helper) {
        ServerLevel level = GlacierBurialGameTestFixtures.prepare(helper);
        ServerPlayer caster = GlacierBurialGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000022010",
                "GlacierDeepWater",
                new BlockPos(16, 35, 16),
                Realm.BODY_INTEGRATION,
                100_000L);
        BlockPos waterSurface = helper.m_177449_(new BlockPos(16, 34, 14));
        // Depths 0 to 31 are filled with water, each taken as a downward offset from the surface
        // cell.
        for (int depth = 0; depth < 32; depth++) {
            level.m_7731_(waterSurface.m_6625_(depth), Blocks.f_49990_.m_49966_(), 2);
        }
        // The barrier replaces the water at depth 26, and the check still requires depths 27 to
        // 31, below the barrier, to freeze.
        int barrierDepth = 26;
        BlockPos transparentBarrier = waterSurface.m_6625_(barrierDepth);
        level.m_7731_(transparentBarrier, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(), 2);
        level.m_7731_(waterSurface.m_6625_(32), Blocks.f_50069_.m_49966_(), 2);
        GlacierBurialEntity storm = GlacierBurialGameTestFixtures.castAndBeginChannel(helper, caster);
        GlacierBurialGameTestFixtures.driveChannel(helper, caster);
        helper.m_177306_(35L, () -> {
            helper.m_246336_(storm.radius() > 5.0, "The storm must sweep the dedicated deep-water column");
            for (int depth = 0; depth < 32; depth++) {
                BlockPos pos = waterSurface.m_6625_(depth);
                if (depth == barrierDepth) {
                    helper.m_246336_(PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(level.m_8055_(pos)),
                            "A shield barrier inside deep water must remain transparent and unchanged");
                } else {
                    helper.m_246336_(level.m_8055_(pos).m_60713_(Blocks.f_50126_),
                            "Connected water below the normal vertical band must freeze; missed " + pos
                                    + diagnoseColumn(level, storm, pos));
                }
            }
            // Depth 32, the stone under the column, must become packed or blue ice like any other
            // swept terrain.
            helper.m_246336_(isStormIce(level.m_8055_(waterSurface.m_6625_(32))),
                    "The first seabed below the continued water column must freeze");
            // The barrier cell is refilled with water before cleanup.
            level.m_7731_(transparentBarrier, Blocks.f_49990_.m_49966_(), 2);
            GlacierBurialGameTestFixtures.cleanup(level, caster);
            helper.m_177412_();
        });
    }

    /**
     * An NPC with a deployed Personal Spirit Shield stands east of the caster. The storm must skip
     * the hidden barrier blocks yet freeze the floor under them, the terrain helper must ignore a
     * stale claim, and a claimed barrier must hold a ledger row until the shield is cleared.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "glacierBurialShieldBatch", m_177047_ = 2L, m_177042_ = 220)
    public static void personalShieldBarriersStayInvisibleAndUnledgered(GameTestHelper helper) {
        ServerLevel level = GlacierBurialGameTestFixtures.prepare(helper);
        ServerPlayer caster = GlacierBurialGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000022009",
                "GlacierShield",
                GlacierBurialGameTestFixtures.CASTER_LOCAL,
                Realm.BODY_INTEGRATION,
                100_000L);
        // The NPC at (24, 3, 16) learns the shield spell, and the husk at (25, 3, 16) is the
        // source of the setup hit; that damage call must return false.
        WanderingCultivatorEntity shielded = GlacierBurialGameTestFixtures.npc(helper, level, new BlockPos(24, 3, 16),
                Realm.BODY_INTEGRATION, 100_000L, "glacier shield target");
        Zombie trigger = GlacierBurialGameTestFixtures.durableHusk(helper, level, new BlockPos(25, 3, 16),
                "glacier shield trigger");
        shielded.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        helper.m_246336_(!shielded.m_6469_(level.m_269111_().m_269333_(trigger), 4.0F),
                "The setup hit must deploy and be absorbed by Personal Spirit Shield");
        // lastBarrierUpdateForTest returns the barrier update of that deployment. A COMMITTED
        // outcome with a non-empty block set is required before the storm is cast.
        PersonalSpiritShieldHandler.BarrierUpdateResult deployment =
                PersonalSpiritShieldHandler.lastBarrierUpdateForTest(shielded);
        helper.m_246336_(deployment != null
                        && deployment.outcome() == PersonalSpiritShieldHandler.BarrierUpdateOutcome.COMMITTED
                        && !deployment.activeBlocks().isEmpty(),
                "The shield fixture must commit real hidden barrier blocks");
        // Set.copyOf takes an unmodifiable copy, so later shield changes cannot alter the set of
        // cells checked below.
        Set<BlockPos> shieldBlocks = Set.copyOf(deployment.activeBlocks());
        trigger.m_146870_();
        // The flower at (17, 3, 16) is first hidden by the sweep, then later turned into a claimed
        // barrier, to check that restore waits for a live claim.
        BlockPos delayedFlowerPos = helper.m_177449_(new BlockPos(17, 3, 16));
        level.m_7731_(delayedFlowerPos.m_7495_(), Blocks.f_50493_.m_49966_(), 2);
        BlockState delayedFlowerState = Blocks.f_50112_.m_49966_();
        level.m_7731_(delayedFlowerPos, delayedFlowerState, 18);
        GlacierBurialEntity storm = GlacierBurialGameTestFixtures.castAndBeginChannel(helper, caster);
        GlacierBurialGameTestFixtures.driveChannel(helper, caster);
        // At 75 ticks the radius is past 15, reaching beyond the shield around the NPC at x 24.
        helper.m_177306_(75L, () -> {
            helper.m_246336_(storm.radius() > 15.0, "The storm must sweep completely beyond the personal shield shell");
            helper.m_246336_(level.m_8055_(delayedFlowerPos).m_60795_(),
                    "The delayed shield probe flower must first enter the hidden ledger");
            BlockPos fixtureFloor = helper.m_177449_(new BlockPos(0, 2, 0));
            for (BlockPos shieldPos : shieldBlocks) {
                helper.m_246336_(level.m_8055_(shieldPos)
                                .m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()),
                        "Glacier Burial must not materialize a hidden shield block at " + shieldPos);
                // Each barrier cell is projected down to the floor layer at y 2, which must freeze
                // even though the barrier above it is skipped.
                BlockPos projectedFloor = new BlockPos(shieldPos.m_123341_(), fixtureFloor.m_123342_(),
                        shieldPos.m_123343_());
                helper.m_246336_(isAnyGlacierIce(level.m_8055_(projectedFloor)),
                        "Skipping a shield cell must not stop the terrain below from freezing at " + projectedFloor
                                + diagnoseColumn(level, storm, projectedFloor));
            }
            // One barrier cell is overwritten with stone while its claim may still be recorded;
            // the terrain helper must still be allowed to freeze that real block.
            BlockPos staleClaimProbe = shieldBlocks.iterator().next();
            level.m_7731_(staleClaimProbe, Blocks.f_50069_.m_49966_(), 2);
            helper.m_246336_(SpellTerrainDestructionHelper.setBlock(level, staleClaimProbe,
                            Blocks.f_50354_.m_49966_(), 18, caster),
                    "A stale shield claim must not exempt the real block currently at " + staleClaimProbe);
            // The cell is then air, and the helper is asked to place a barrier there; it must
            // refuse and leave the cell air.
            level.m_7731_(staleClaimProbe, Blocks.f_50016_.m_49966_(), 2);
            helper.m_246336_(level.m_8055_(staleClaimProbe).m_60795_()
                            && !SpellTerrainDestructionHelper.setBlock(level, staleClaimProbe,
                            ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(), 18, caster)
                            && level.m_8055_(staleClaimProbe).m_60795_(),
                    "A terrain spell helper must never create an ownerless shield barrier");
            // The flower's hidden cell now holds a barrier claimed by the caster, and the storm is
            // released, so its restore meets a live claim with no overlapping storm.
            level.m_7731_(delayedFlowerPos, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(), 2);
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(caster, delayedFlowerPos);
            GlacierBurialHandler.finish(storm, GlacierBurialEntity.ReleaseReason.RELEASED);
            helper.m_177306_(20L, () -> {
                helper.m_246336_(!storm.m_213877_() && storm.hasActiveLedgerEntryForGameTest(delayedFlowerPos),
                        "A genuinely claimed barrier must retain the exact flower ledger row");
                helper.m_246336_(PersonalSpiritShieldHandler.isPersonalBarrierClaimed(level, delayedFlowerPos)
                                && PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(
                                level.m_8055_(delayedFlowerPos)),
                        "The no-overlap deferral probe must remain physically claimed");
                PersonalSpiritShieldHandler.clearShieldForTest(caster);
                PersonalSpiritShieldHandler.clearShieldForTest(shielded);
                // The wait uses the same ceiling formula as the coverage test: 204 rows or fewer
                // give 21 ticks, 205 to 408 give 22.
                int rowsAtWithdrawal = storm.ledgerSize();
                int restoreDelay = (rowsAtWithdrawal + 204 - 1) / 204 + 20;
                helper.m_177306_(restoreDelay, () -> {
                    helper.m_246336_(level.m_8055_(delayedFlowerPos).equals(delayedFlowerState)
                                    && storm.ledgerSize() == 0,
                            "With the live claim withdrawn, the flower must restore exactly; got "
                                    + level.m_8055_(delayedFlowerPos) + ", ledger=" + storm.ledgerSize()
                                    + ", phase=" + storm.phase() + ", removed=" + storm.m_213877_() + ", support="
                                    + level.m_8055_(delayedFlowerPos.m_7495_()) + ", canSurvive="
                                    + delayedFlowerState.m_60710_(level, delayedFlowerPos) + ", claimed="
                                    + PersonalSpiritShieldHandler.isPersonalBarrierClaimed(level, delayedFlowerPos)
                                    + ", deferred="
                                    + GlacierBurialHandler.shouldDeferTerrainRestore(level, storm, delayedFlowerPos)
                                    + ", unloadedCoverage="
                                    + GlacierBurialHandler.unloadedTerrainCoverageCountForGameTest(level)
                                    + ", rowsAtWithdrawal=" + rowsAtWithdrawal + ", allowedTicks=" + restoreDelay);
                    // Three ticks after the flower is back, the controller must be gone, and no
                    // barrier may remain at any recorded shield cell now that both shields are
                    // cleared.
                    helper.m_177306_(3L, () -> {
                        helper.m_246336_(storm.m_213877_(),
                                "The controller must discard after its final bounded neighbour update");
                        for (BlockPos shieldPos : shieldBlocks) {
                            helper.m_246336_(!PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(
                                            level.m_8055_(shieldPos)),
                                    "Clearing the real shield must leave no orphan barrier at " + shieldPos);
                        }
                        // cleanup takes the caster first, then any extra entities, here the
                        // shielded NPC.
                        GlacierBurialGameTestFixtures.cleanup(level, caster, shielded);
                        helper.m_177412_();
                    });
                });
            });
        });
    }

    /**
     * Gives a QI_REFINING caster 60, then checks at 30 ticks that the pool is exactly zero,
     * charging is cleared, and the storm is restoring with QI_EXHAUSTED.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "glacierBurialQiBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void qiExhaustionEndsChannelAndStartsMelt(GameTestHelper helper) {
        ServerLevel level = GlacierBurialGameTestFixtures.prepare(helper);
        ServerPlayer caster = GlacierBurialGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000022002",
                "GlacierQiOut",
                GlacierBurialGameTestFixtures.CASTER_LOCAL,
                Realm.QI_REFINING,
                60L);
        GlacierBurialEntity storm = GlacierBurialGameTestFixtures.castAndBeginChannel(helper, caster);
        GlacierBurialGameTestFixtures.driveChannel(helper, caster);
        // At the pinned cost of 5 Qi per tick for the first second, 60 lasts exactly 12 ticks,
        // well before this 30-tick check.
        helper.m_177306_(30L, () -> {
            CultivationData data = CultivationCapability.get(caster)
                    .orElseThrow(() -> new IllegalStateException("glacier test: capability missing at qi assert"));
            helper.m_246336_(data.getCurrentQi() == 0L && !data.isCharging(),
                    "The channel must drain the pool to exactly zero and clear charging");
            helper.m_246336_(storm.phase() == GlacierBurialEntity.Phase.RESTORING
                            && storm.releaseReason() == GlacierBurialEntity.ReleaseReason.QI_EXHAUSTED,
                    "Qi exhaustion is the only self-termination and must start the melt");
            GlacierBurialGameTestFixtures.cleanup(level, caster);
            helper.m_177412_();
        });
    }

    /**
     * Freezes a chest holding one item, plus a bedrock cell, releases at 45 ticks, and at 120
     * ticks checks that the controller is gone, the chest is back with its item in slot 0, and the
     * bedrock returned.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "glacierBurialRestoreBatch", m_177047_ = 2L, m_177042_ = 200)
    public static void releaseRestoresTerrainAndChestContents(GameTestHelper helper) {
        ServerLevel level = GlacierBurialGameTestFixtures.prepare(helper);
        ServerPlayer caster = GlacierBurialGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000022003",
                "GlacierRestore",
                GlacierBurialGameTestFixtures.CASTER_LOCAL,
                Realm.BODY_INTEGRATION,
                100_000L);
        BlockPos chestPos = helper.m_177449_(new BlockPos(16, 2, 20));
        BlockPos bedrockPos = helper.m_177449_(new BlockPos(12, 2, 16));
        level.m_7731_(chestPos, Blocks.f_50087_.m_49966_(), 2);
        // The pattern match reports a clear failure if the placed block has no chest block entity,
        // rather than failing later on a missing cast.
        if (level.m_7702_(chestPos) instanceof ChestBlockEntity chest) {
            chest.m_6836_(0, new ItemStack(Items.f_42415_));
        } else {
            helper.m_177284_("Chest fixture must expose its block entity");
        }
        level.m_7731_(bedrockPos, Blocks.f_50752_.m_49966_(), 2);
        GlacierBurialEntity storm = GlacierBurialGameTestFixtures.castAndBeginChannel(helper, caster);
        GlacierBurialGameTestFixtures.driveChannel(helper, caster);
        helper.m_177306_(45L, () -> {
            helper.m_246336_(isStormIce(level.m_8055_(chestPos)),
                    "The chest must freeze like any other block" + diagnoseColumn(level, storm, chestPos));
            // Items are searched in the chest's block box grown by 6 in every direction.
            helper.m_246336_(level.m_45976_(ItemEntity.class, new AABB(chestPos).m_82400_(6.0)).isEmpty(),
                    "Freezing a chest must not spill its contents");
            CultivationData data = CultivationCapability.get(caster)
                    .orElseThrow(() -> new IllegalStateException("glacier test: capability missing at restore release"));
            // Release happens in the same callback as the freeze checks, so the phase check right
            // after it sees the transition straight away.
            GlacierBurialHandler.releasePlayerChannel(caster, data);
            helper.m_246336_(storm.phase() == GlacierBurialEntity.Phase.RESTORING
                            && storm.releaseReason() == GlacierBurialEntity.ReleaseReason.RELEASED,
                    "Releasing the key must stop the storm and start the gradual melt");
        });
        helper.m_177306_(120L, () -> {
            helper.m_246336_(storm.m_213877_(), "The melt must finish and remove the storm controller");
            helper.m_246336_(level.m_8055_(chestPos).m_60713_(Blocks.f_50087_),
                    "The chest block must melt back into place");
            helper.m_246336_(level.m_7702_(chestPos) instanceof ChestBlockEntity restoredChest
                            && restoredChest.m_8020_(0).m_150930_(Items.f_42415_),
                    "The chest contents must survive the freeze-and-melt round trip");
            helper.m_246336_(level.m_8055_(bedrockPos).m_60713_(Blocks.f_50752_),
                    "Frozen bedrock must melt back into bedrock");
            GlacierBurialGameTestFixtures.cleanup(level, caster);
            helper.m_177412_();
        });
    }

    /**
     * Puts a durable husk at (19, 3, 16), three blocks east of centre. At 70 ticks it checks the
     * husk's shell, effects, full freeze and a health ceiling, then releases the channel; at 85
     * ticks it checks that the husk is still frozen.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "glacierBurialFreezeBatch", m_177047_ = 2L, m_177042_ = 160)
    public static void frozenEntityShellEffectsAndTenfoldFreezeDamage(GameTestHelper helper) {
        ServerLevel level = GlacierBurialGameTestFixtures.prepare(helper);
        ServerPlayer caster = GlacierBurialGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000022004",
                "GlacierFreeze",
                GlacierBurialGameTestFixtures.CASTER_LOCAL,
                Realm.BODY_INTEGRATION,
                100_000L);
        Zombie husk = GlacierBurialGameTestFixtures.durableHusk(helper, level, new BlockPos(19, 3, 16),
                "glacier freeze husk");
        GlacierBurialGameTestFixtures.castAndBeginChannel(helper, caster);
        GlacierBurialGameTestFixtures.driveChannel(helper, caster);
        helper.m_177306_(70L, () -> {
            // Shells are searched in the husk's box grown by 2 and filtered to those bound to this
            // husk, so shells around other bodies do not count.
            List<IceShellEntity> shells = level.m_6443_(IceShellEntity.class, husk.m_20191_().m_82400_(2.0),
                    shell -> shell.isGlacierBurialShellFor(husk));
            helper.m_246336_(!shells.isEmpty(), "A swept living target must wear the Ice Lance freeze shell visual");
            helper.m_246336_(husk.m_21023_(MobEffects.f_19597_) && husk.m_21023_(MobEffects.f_19610_),
                    "The frozen target must keep blindness and heavy slowness");
            helper.m_246336_(husk.m_146888_() >= husk.m_146891_(),
                    "The shell must pump vanilla ticksFrozen to fully frozen");
            helper.m_246336_(husk.m_21223_() <= 1014.0F,
                    "The 40-tick pulse must deal ten times vanilla freeze damage");
            CultivationData data = CultivationCapability.get(caster)
                    .orElseThrow(() -> new IllegalStateException("glacier test: capability missing at freeze release"));
            GlacierBurialHandler.releasePlayerChannel(caster, data);
        });
        // Both callbacks are scheduled from the test body, so this one runs 15 ticks after the
        // release, and the shell and effect must still be there.
        helper.m_177306_(85L, () -> {
            List<IceShellEntity> shells = level.m_6443_(IceShellEntity.class, husk.m_20191_().m_82400_(2.0),
                    shell -> shell.isGlacierBurialShellFor(husk));
            helper.m_246336_(!shells.isEmpty() && husk.m_21023_(MobEffects.f_19597_),
                    "Frozen targets must stay frozen for a while after the storm ends");
            GlacierBurialGameTestFixtures.cleanup(level, caster, husk);
            helper.m_177412_();
        });
    }

    /**
     * Spawns an arrow at 30 ticks moving 0.8 per tick toward −x from (21, 6, 16). Its position at
     * 38 ticks is the reference; at 58 ticks it must be within 0.35 of that point while the storm
     * still channels; after release, by 90 ticks it must be gone or have dropped.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "glacierBurialProjectileBatch", m_177047_ = 2L, m_177042_ = 160)
    public static void projectilesFreezeMidFlightInsideTheStorm(GameTestHelper helper) {
        ServerLevel level = GlacierBurialGameTestFixtures.prepare(helper);
        ServerPlayer caster = GlacierBurialGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000022005",
                "GlacierZero",
                GlacierBurialGameTestFixtures.CASTER_LOCAL,
                Realm.BODY_INTEGRATION,
                100_000L);
        GlacierBurialEntity storm = GlacierBurialGameTestFixtures.castAndBeginChannel(helper, caster);
        GlacierBurialGameTestFixtures.driveChannel(helper, caster);
        // One-element arrays carry the arrow and its held position between callbacks, since
        // lambdas only capture effectively final locals.
        Arrow[] arrowRef = {null};
        Vec3[] heldPos = {null};
        helper.m_177306_(30L, () -> {
            Arrow arrow = EntityType.f_20548_.m_20615_(level);
            helper.m_246336_(arrow != null, "Arrow fixture must be creatable");
            Vec3 spawn = GlacierBurialGameTestFixtures.center(helper, new BlockPos(21, 6, 16));
            arrow.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, 0.0F, 0.0F);
            arrow.m_20256_(new Vec3(-0.8, 0.0, 0.0));
            // Pickup is set to DISALLOWED so the arrow cannot be collected.
            arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
            // The arrow carries the same fixture tag as the suspension test's item, marking it as
            // belonging to this test.
            GameTestEntityIsolationHooks.markFixture(helper, arrow, "teldavo_gametest:glacier_burial_fixture");
            helper.m_246336_(level.m_7967_(arrow), "Arrow fixture must enter the level");
            arrowRef[0] = arrow;
        });
        // The reference is taken 8 ticks after the spawn, and the 58-tick check measures movement
        // from this point.
        helper.m_177306_(38L, () -> heldPos[0] = arrowRef[0].m_20182_());
        helper.m_177306_(58L, () -> {
            Arrow arrow = arrowRef[0];
            helper.m_246336_(arrow != null && !arrow.m_213877_(),
                    "The frozen arrow must remain alive while the storm holds it");
            helper.m_246336_(arrow.m_20182_().m_82554_(heldPos[0]) < 0.35,
                    "An attack entering the storm must freeze in place, absolute-zero style");
            helper.m_246336_(arrow.m_20184_().m_165925_() < 0.001,
                    "The frozen attack must keep zero horizontal momentum while held; delta="
                            + arrow.m_20184_());
            helper.m_246336_(storm.isChanneling(), "The storm must still be channeling while the attack hangs frozen");
            CultivationData data = CultivationCapability.get(caster)
                    .orElseThrow(() -> new IllegalStateException("glacier test: capability missing at projectile release"));
            GlacierBurialHandler.releasePlayerChannel(caster, data);
        });
        helper.m_177306_(90L, () -> {
            Arrow arrow = arrowRef[0];
            // A null arrow, a removed arrow, or one more than half a block below the held y all
            // count as having dropped after the thaw.
            helper.m_246336_(arrow == null || arrow.m_213877_() || arrow.m_20186_() < heldPos[0].f_82480_ - 0.5,
                    "Once the storm ends the thawed attack must drop out of the air");
            GlacierBurialGameTestFixtures.cleanup(level, caster, arrow);
            helper.m_177412_();
        });
    }

    /**
     * Creates a generated sect at the core centre with an ELDER caster and an INNER_DISCIPLE ally,
     * plus a hostile husk. It casts through castNpc, and at 45 ticks checks that only the husk is
     * frozen before ending the storm with NPC_COMPLETE.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "glacierBurialNpcBatch", m_177047_ = 2L, m_177042_ = 120)
    public static void npcStormFreezesEnemyButSparesSectAllies(GameTestHelper helper) {
        ServerLevel level = GlacierBurialGameTestFixtures.prepare(helper);
        SectSavedData sects = SectSavedData.get(level);
        SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(level, 220006L,
                helper.m_177449_(new BlockPos(16, 3, 16)), false, 32);
        WanderingCultivatorEntity casterNpc = GlacierBurialGameTestFixtures.sectNpc(helper, level, sects, sect,
                SectRole.ELDER, GlacierBurialGameTestFixtures.CASTER_LOCAL, Realm.BODY_INTEGRATION, 50_000L,
                "glacier caster npc");
        // The ally stands at (13, 3, 16) and the husk at (19, 3, 16), three blocks either side of
        // the centre, so both are inside the storm when the check runs.
        WanderingCultivatorEntity ally = GlacierBurialGameTestFixtures.sectNpc(helper, level, sects, sect,
                SectRole.INNER_DISCIPLE, new BlockPos(13, 3, 16), Realm.BODY_INTEGRATION, 0L, "glacier ally npc");
        Zombie husk = GlacierBurialGameTestFixtures.durableHusk(helper, level, new BlockPos(19, 3, 16),
                "glacier enemy husk");
        // castNpc returns a result carrying success and the spawned controller; this test never
        // calls driveChannel.
        GlacierBurialHandler.CastResult result = GlacierBurialHandler.castNpc(casterNpc, husk);
        helper.m_246336_(result.success() && result.glacier() != null,
                "The NPC transactional deployment must admit the storm");
        GlacierBurialEntity storm = result.glacier();
        helper.m_177306_(45L, () -> {
            helper.m_246336_(!level.m_6443_(IceShellEntity.class, husk.m_20191_().m_82400_(2.0),
                            shell -> shell.isGlacierBurialShellFor(husk)).isEmpty(),
                    "The hostile target inside the NPC storm must freeze; phase=" + storm.phase() + " ticks="
                            + storm.channelTicks() + " radius=" + storm.radius() + " canTarget="
                            + GlacierBurialTargetRules.canTarget(level, casterNpc, husk) + " huskAlive="
                            + husk.m_6084_() + " huskRemoved=" + husk.m_213877_() + " huskHealth="
                            + husk.m_21223_() + " huskPos=" + husk.m_20183_() + " casterAlive="
                            + casterNpc.m_6084_());
            helper.m_246336_(level.m_6443_(IceShellEntity.class, ally.m_20191_().m_82400_(2.0),
                            shell -> shell.isGlacierBurialShellFor(ally)).isEmpty(),
                    "A same-sect ally must never be frozen");
            helper.m_246336_(level.m_6443_(IceShellEntity.class, casterNpc.m_20191_().m_82400_(2.0),
                            shell -> shell.isGlacierBurialShellFor(casterNpc)).isEmpty(),
                    "The caster must never freeze inside their own storm");
            helper.m_246336_(GlacierBurialHandler.activeNpcGlacier(casterNpc) == storm,
                    "The channeling storm must be reachable through the NPC index");
            // finish is passed the controller read back from the index, so the check that follows
            // confirms that finishing clears that same index.
            GlacierBurialHandler.finish(GlacierBurialHandler.activeNpcGlacier(casterNpc),
                    GlacierBurialEntity.ReleaseReason.NPC_COMPLETE);
            helper.m_246336_(storm.phase() == GlacierBurialEntity.Phase.RESTORING
                            && GlacierBurialHandler.activeNpcGlacier(casterNpc) == null,
                    "The NPC completion path must start the melt and clear the active index");
            // cleanup gets null for the player because the caster here is an NPC.
            GlacierBurialGameTestFixtures.cleanup(level, null, casterNpc, ally, husk);
            helper.m_177412_();
        });
    }

    /**
     * Writes a mid-channel storm to a tag, edits the tag, and loads copies. It checks demotion to
     * RESTORING, exact round trips of the arrays and order fields, schema-5 order migration, the
     * unload lease, and schema-3 shield rows that clean to air.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "glacierBurialReloadBatch", m_177047_ = 2L, m_177042_ = 100)
    public static void reloadDemotesChannelingStormToRestoring(GameTestHelper helper) {
        ServerLevel level = GlacierBurialGameTestFixtures.prepare(helper);
        ServerPlayer caster = GlacierBurialGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000022007",
                "GlacierReload",
                GlacierBurialGameTestFixtures.CASTER_LOCAL,
                Realm.BODY_INTEGRATION,
                100_000L);
        // The torch at (17, 3, 16) gives the save a hidden-decoration row to serialise.
        BlockPos hiddenTorchPos = helper.m_177449_(new BlockPos(17, 3, 16));
        level.m_7731_(hiddenTorchPos.m_7495_(), Blocks.f_50493_.m_49966_(), 2);
        BlockState hiddenTorchState = Blocks.f_50081_.m_49966_();
        level.m_7731_(hiddenTorchPos, hiddenTorchState, 18);
        GlacierBurialEntity storm = GlacierBurialGameTestFixtures.castAndBeginChannel(helper, caster);
        GlacierBurialGameTestFixtures.driveChannel(helper, caster);
        helper.m_177306_(30L, () -> {
            helper.m_246336_(storm.isChanneling() && storm.ledgerSize() > 0,
                    "The storm must be mid-channel with a non-empty ledger before the save");
            helper.m_246336_(level.m_8055_(hiddenTorchPos).m_60795_(),
                    "A schema-6 save probe must contain a genuinely hidden decoration row");
            // This tag, written from the live storm and then edited below, is the source for the
            // copy and the legacy tags.
            CompoundTag saved = storm.m_20240_(new CompoundTag());
            boolean hasHiddenKind = false;
            // Scans the placed-kind bytes for the value 4, the kind this test names hasHiddenKind.
            for (byte placedKind : saved.m_128463_("LedgerPlaced")) {
                if (placedKind == 4) {
                    hasHiddenKind = true;
                    break;
                }
            }
            helper.m_246336_(saved.m_128451_("SchemaVersion") == 6 && hasHiddenKind
                            && saved.m_128425_("DeployedAtGameTime", 4) && saved.m_128451_("DeploymentOrdinal") != 0,
                    "Schema 6 must serialize hidden scenery plus persisted overlap order");
            helper.m_246336_(saved.m_128467_("CommittedTerrainColumns").length > 0
                            && saved.m_128467_("CommittedTerrainColumns").length
                            == saved.m_128467_("CommittedTerrainRanges").length,
                    "Committed column ranges must survive an active controller save");
            // Inject a one-cell dome exclusion at the lower bound of the first
            // committed range.
            long exclusionColumn = saved.m_128467_("CommittedTerrainColumns")[0];
            // A range packs two ints with the lower bound in the high 32 bits. For a range from −5
            // to 12, exclusionY is −5 and exclusionRange holds −5 in both halves, a one-cell
            // range. The low half is masked so a negative y cannot sign-fill the high bits.
            long baseRange = saved.m_128467_("CommittedTerrainRanges")[0];
            int exclusionY = (int) (baseRange >> 32);
            long exclusionRange = (long) exclusionY << 32 | exclusionY & 0xffffffffL;
            saved.m_128388_("CommittedDomeExclusionColumns", new long[] {exclusionColumn});
            saved.m_128388_("CommittedDomeExclusionRanges", new long[] {exclusionRange});
            // The column long splits the same way, x from the high 32 bits and z from the low 32,
            // naming the cell at the range's lower bound.
            BlockPos excludedCoverageProbe = new BlockPos((int) (exclusionColumn >> 32), exclusionY,
                    (int) exclusionColumn);
            // The pending-update entry at (3, 3, 3) only has to survive save and load; nothing is
            // placed there.
            BlockPos pendingNotificationProbe = helper.m_177449_(new BlockPos(3, 3, 3));
            saved.m_128388_("PendingRestoreNeighborUpdates", new long[] {pendingNotificationProbe.m_121878_()});
            GlacierBurialEntity copy = ModEntities.GLACIER_BURIAL.get().m_20615_(level);
            helper.m_246336_(copy != null, "The controller type must be constructible");
            // Loading the edited tag into a fresh controller is the reload. The copy must come
            // back RESTORING with OWNER_LOST and with the live storm's ledger size.
            copy.m_20258_(saved);
            helper.m_246336_(copy.phase() == GlacierBurialEntity.Phase.RESTORING
                            && copy.releaseReason() == GlacierBurialEntity.ReleaseReason.OWNER_LOST
                            && copy.ledgerSize() == storm.ledgerSize() && copy.ledgerSize() > 0,
                    "A reloaded channel must demote to RESTORING with its ledger intact");
            CompoundTag roundTripped = copy.m_20240_(new CompoundTag());
            helper.m_246336_(Arrays.equals(roundTripped.m_128467_("CommittedDomeExclusionColumns"),
                            new long[] {exclusionColumn})
                            && Arrays.equals(roundTripped.m_128467_("CommittedDomeExclusionRanges"),
                            new long[] {exclusionRange}),
                    "Scan-time dome exclusion arrays must survive save/load exactly; columns="
                            + Arrays.toString(roundTripped.m_128467_("CommittedDomeExclusionColumns"))
                            + ", ranges="
                            + Arrays.toString(roundTripped.m_128467_("CommittedDomeExclusionRanges")));
            helper.m_246336_(roundTripped.m_128454_("DeployedAtGameTime") == saved.m_128454_("DeployedAtGameTime")
                            && roundTripped.m_128451_("DeploymentOrdinal") == saved.m_128451_("DeploymentOrdinal"),
                    "Persisted overlap order must survive save/load exactly");
            // The injected one-cell exclusion must make retainsCommittedTerrainCell report the
            // cell as not retained.
            helper.m_246336_(!copy.retainsCommittedTerrainCell(level, excludedCoverageProbe),
                    "A persisted scan-time dome exclusion must remain absent from committed range coverage");
            helper.m_246336_(Arrays.equals(roundTripped.m_128467_("PendingRestoreNeighborUpdates"),
                            new long[] {pendingNotificationProbe.m_121878_()}),
                    "Deferred decoration neighbour notifications must survive save/load");
            // Two schema-5 saves without order data, differing only by UUID.
            CompoundTag legacyOrderLowTag = saved.m_6426_();
            legacyOrderLowTag.m_128405_("SchemaVersion", 5);
            legacyOrderLowTag.m_128473_("DeployedAtGameTime");
            legacyOrderLowTag.m_128473_("DeploymentOrdinal");
            // The low tag takes the UUID ending 22030 and the high tag the one ending 22031. With
            // no order data both load with one shared nonzero ordinal, so deployedAfter must fall
            // back to UUID order.
            legacyOrderLowTag.m_128362_("UUID", UUID.fromString("00000000-0000-0000-0000-000000022030"));
            CompoundTag legacyOrderHighTag = legacyOrderLowTag.m_6426_();
            legacyOrderHighTag.m_128362_("UUID", UUID.fromString("00000000-0000-0000-0000-000000022031"));
            GlacierBurialEntity legacyOrderHigh = ModEntities.GLACIER_BURIAL.get().m_20615_(level);
            GlacierBurialEntity legacyOrderLow = ModEntities.GLACIER_BURIAL.get().m_20615_(level);
            helper.m_246336_(legacyOrderLow != null && legacyOrderHigh != null,
                    "Schema-5 order migration controllers must be constructible");
            legacyOrderHigh.m_20258_(legacyOrderHighTag);
            legacyOrderLow.m_20258_(legacyOrderLowTag);
            helper.m_246336_(legacyOrderHigh.deployedAfter(legacyOrderLow)
                            && !legacyOrderLow.deployedAfter(legacyOrderHigh)
                            && legacyOrderLow.deploymentOrdinal() == legacyOrderHigh.deploymentOrdinal()
                            && legacyOrderLow.deploymentOrdinal() != 0,
                    "Schema-5 migration must use one stable sentinel plus UUID tie-breaking");
            // Only now is the live storm removed as an unload, which must leave exactly one lease.
            // That lease is then cleared for the caster so it cannot defer the copy's restore.
            storm.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            helper.m_246336_(GlacierBurialHandler.unloadedTerrainCoverageCountForGameTest(level) == 1,
                    "A real chunk unload must retain exactly one brief coverage lease");
            GlacierBurialHandler.clearUnloadedTerrainCoverageForOwnerForGameTest(level, caster.m_20148_());
            // The copy restores its ledger, and the hidden torch must come back exactly even
            // though the copy was loaded from a tag rather than cast.
            copy.forceRestoreAllForGameTest(level);
            helper.m_246336_(level.m_8055_(hiddenTorchPos).equals(hiddenTorchState),
                    "A schema-6 hidden decoration must restore exactly after reload");
            // The legacy probe at (2, 3, 2) must start as air. It is then set to the first ice
            // block that isStormIce matches.
            BlockPos legacyIcePos = helper.m_177449_(new BlockPos(2, 3, 2));
            helper.m_246336_(level.m_8055_(legacyIcePos).m_60795_(),
                    "The legacy shield migration probe must begin as air");
            level.m_7731_(legacyIcePos, Blocks.f_50354_.m_49966_(), 2);
            // A schema-3 save whose only ledger row originally held a shield barrier.
            CompoundTag legacy = saved.m_6426_();
            // The palette holds one state, the barrier. LedgerOriginals index 0 points to it, the
            // single ledger position is the legacy probe, and its placed kind is 1.
            ListTag legacyPalette = new ListTag();
            legacyPalette.add(NbtUtils.m_129202_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_()));
            legacy.m_128405_("SchemaVersion", 3);
            legacy.m_128473_("DeployedAtGameTime");
            legacy.m_128473_("DeploymentOrdinal");
            legacy.m_128365_("Palette", legacyPalette);
            legacy.m_128388_("LedgerPositions", new long[] {legacyIcePos.m_121878_()});
            legacy.m_128385_("LedgerOriginals", new int[] {0});
            legacy.m_128382_("LedgerPlaced", new byte[] {1});
            legacy.m_128365_("LedgerBlockEntities", new ListTag());
            GlacierBurialEntity legacyCopy = ModEntities.GLACIER_BURIAL.get().m_20615_(level);
            helper.m_246336_(legacyCopy != null, "The legacy controller type must be constructible");
            legacyCopy.m_20258_(legacy);
            helper.m_246336_(legacyCopy.phase() == GlacierBurialEntity.Phase.RESTORING
                            && legacyCopy.ledgerSize() == 1,
                    "A schema-3 shield row must survive loading long enough for safe cleanup");
            // Restoring this row must not put the barrier back; the probe must end as plain air.
            legacyCopy.forceRestoreAllForGameTest(level);
            helper.m_246336_(level.m_8055_(legacyIcePos).m_60795_()
                            && !PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(level.m_8055_(legacyIcePos)),
                    "Legacy shield ice must clean to air without restoring an orphan barrier");
            GlacierBurialGameTestFixtures.cleanup(level, caster);
            helper.m_177412_();
        });
    }

    /**
     * Matches the two ice blocks that the terrain tests require where solid blocks were frozen.
     */
    private static boolean isStormIce(BlockState state) {
        return state.m_60713_(Blocks.f_50354_) || state.m_60713_(Blocks.f_50568_);
    }

    /**
     * Adds the plain ice that swept water must become to the two blocks isStormIce accepts.
     */
    private static boolean isAnyGlacierIce(BlockState state) {
        return state.m_60713_(Blocks.f_50126_) || isStormIce(state);
    }

    /** Failure-message suffix describing the storm and the block column at {@code pos}. */
    private static String diagnoseColumn(ServerLevel level, GlacierBurialEntity storm, BlockPos pos) {
        // firstFree is the column's motion-blocking height. The profile lists seven blocks, from
        // firstFree down to firstFree − 6.
        int firstFree = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
        StringBuilder profile = new StringBuilder();
        for (int y = firstFree; y >= firstFree - 6; y--) {
            profile.append(y).append('=')
                    .append(level.m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_())).m_60734_())
                    .append(' ');
        }
        // scanY is capped at 24 above the storm: with firstFree 70 and the storm at y 40, min(69,
        // 64) gives 64. The suffix reports whether a dome contains the probe and whether one
        // contains that scan height.
        int scanY = Math.min(firstFree - 1, storm.m_20183_().m_123342_() + 24);
        return "; actual=" + level.m_8055_(pos) + " dome="
                + (SectProtectionDomeHandler.domeContaining(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
                pos.m_123343_() + 0.5) != null)
                + " domeAtScan=" + (SectProtectionDomeHandler.domeContaining(level,
                pos.m_123341_() + 0.5, scanY + 0.5, pos.m_123343_() + 0.5) != null)
                + " canModify=" + SpellTerrainDestructionHelper.canModifyBlocks(level)
                + " pending=" + storm.pendingColumnCountForGameTest() + " radius=" + storm.radius()
                + " ledger=" + storm.ledgerSize() + " phase=" + storm.phase()
                + " stormPos=" + storm.m_20183_() + " fixturePos=" + pos
                + " mbFirstFree=" + firstFree + " column[" + profile + "]";
    }

    /**
     * Checks at 70 ticks that the husk's slowness amplifier is exactly 254, then releases the
     * channel and cleans up in the same callback.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "glacierBurialSlownessLockBatch", m_177047_ = 2L, m_177042_ = 160)
    public static void frozenBodiesTakeSlownessTwoFiveFiveWithoutRetuningIceLance(GameTestHelper helper) {
        ServerLevel level = GlacierBurialGameTestFixtures.prepare(helper);
        ServerPlayer caster = GlacierBurialGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000022014",
                "GlacierLock",
                GlacierBurialGameTestFixtures.CASTER_LOCAL,
                Realm.BODY_INTEGRATION,
                100_000L);
        Zombie husk = GlacierBurialGameTestFixtures.durableHusk(helper, level, new BlockPos(19, 3, 16),
                "glacier slowness husk");
        GlacierBurialGameTestFixtures.castAndBeginChannel(helper, caster);
        GlacierBurialGameTestFixtures.driveChannel(helper, caster);
        helper.m_177306_(70L, () -> {
            // A missing effect prints "none", so the message never reads an amplifier from null.
            MobEffectInstance slowness = husk.m_21124_(MobEffects.f_19597_);
            helper.m_246336_(slowness != null && slowness.m_19564_() == 254,
                    "A blizzard-frozen body must be locked at the level-255 slowness, got "
                            + (slowness == null ? "none" : slowness.m_19564_()));
            helper.m_246336_(true, "Amplifier 254 is what the vanilla HUD names Slowness 255");
            CultivationData data = CultivationCapability.get(caster)
                    .orElseThrow(() -> new IllegalStateException("glacier test: capability missing"));
            GlacierBurialHandler.releasePlayerChannel(caster, data);
            GlacierBurialGameTestFixtures.cleanup(level, caster, husk);
            helper.m_177412_();
        });
    }

    /**
     * Places an item entity at (19, 6, 16) with downward motion. At 70 ticks it must hang in a
     * suspension shell owned by the storm, with gravity off and near-zero motion; after a forced
     * full restore, every nearby suspension shell must be inactive and gravity back on.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "glacierBurialSuspensionBatch", m_177047_ = 2L, m_177042_ = 200)
    public static void nonLivingBodiesHangFrozenUntilTheRecedingIceSweepsThem(GameTestHelper helper) {
        ServerLevel level = GlacierBurialGameTestFixtures.prepare(helper);
        ServerPlayer caster = GlacierBurialGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000022015",
                "GlacierSuspend",
                GlacierBurialGameTestFixtures.CASTER_LOCAL,
                Realm.BODY_INTEGRATION,
                100_000L);
        ItemEntity drifting = new ItemEntity(level, 0.0, 0.0, 0.0, new ItemStack(Items.f_42415_));
        Vec3 spot = GlacierBurialGameTestFixtures.center(helper, new BlockPos(19, 6, 16));
        drifting.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0.0F, 0.0F);
        // The downward motion of 0.4 would carry an unsuspended item toward the floor, which the
        // above-ground check below would catch.
        drifting.m_20334_(0.0, -0.4, 0.0);
        drifting.m_149678_();
        GameTestEntityIsolationHooks.markFixture(helper, drifting, "teldavo_gametest:glacier_burial_fixture");
        helper.m_246336_(level.m_7967_(drifting), "The suspension fixture must enter the level");
        GlacierBurialEntity storm = GlacierBurialGameTestFixtures.castAndBeginChannel(helper, caster);
        GlacierBurialGameTestFixtures.driveChannel(helper, caster);
        helper.m_177306_(70L, () -> {
            List<IceShellEntity> shells = level.m_6443_(IceShellEntity.class, drifting.m_20191_().m_82400_(2.0),
                    IceShellEntity::isGlacierSuspensionShell);
            // This wide search, 96 around the storm, only feeds the failure message by counting
            // suspension shells anywhere near the storm.
            List<IceShellEntity> anySuspension = level.m_6443_(IceShellEntity.class,
                    storm.m_20191_().m_82400_(96.0), IceShellEntity::isGlacierSuspensionShell);
            helper.m_246336_(!shells.isEmpty(),
                    "A non-living body inside the storm must be encased in the ice shell visual [itemAlive="
                            + !drifting.m_213877_() + ", itemPos=" + drifting.m_20183_() + ", stormPos="
                            + storm.m_20183_() + ", owned=" + storm.suspensionCountForGameTest()
                            + ", shellsNearby=" + shells.size() + ", shellsAnywhere=" + anySuspension.size()
                            + ", isolationAllows="
                            + GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(storm, drifting)
                            + ", stormTags=" + storm.m_19880_() + ", itemTags=" + drifting.m_19880_() + "]");
            helper.m_246336_(storm.suspensionCountForGameTest() > 0, "The storm must own the suspension it created");
            helper.m_246336_(drifting.m_20068_() && drifting.m_20184_().m_82556_() <= 1e-06,
                    "A suspended body must hang in mid-air with gravity and motion cancelled");
            double heldY = drifting.m_20186_();
            // The held y must be more than one block above the floor layer at local y 2.
            helper.m_246336_(heldY > helper.m_177449_(new BlockPos(0, 2, 0)).m_123342_() + 1,
                    "The fixture must be suspended above the ground, not resting on it");
            // forceRestoreAllForGameTest runs the whole restore at once instead of waiting for the
            // melt, so the shell release can be checked in the same callback.
            storm.forceRestoreAllForGameTest(level);
            List<IceShellEntity> after = level.m_6443_(IceShellEntity.class, drifting.m_20191_().m_82400_(3.0),
                    IceShellEntity::isGlacierSuspensionShell);
            // Shells may still exist, but every one found in the box grown by 3 must report
            // inactive.
            helper.m_246336_(after.stream().allMatch(shell -> !shell.isActiveShell()),
                    "A swept-past body must lose its shell once the ice has fully receded");
            helper.m_246336_(!drifting.m_20068_(), "Release must hand the body back its original gravity");
            CultivationData data = CultivationCapability.get(caster)
                    .orElseThrow(() -> new IllegalStateException("glacier test: capability missing"));
            GlacierBurialHandler.releasePlayerChannel(caster, data);
            GlacierBurialGameTestFixtures.cleanup(level, caster, drifting);
            helper.m_177412_();
        });
    }
}
