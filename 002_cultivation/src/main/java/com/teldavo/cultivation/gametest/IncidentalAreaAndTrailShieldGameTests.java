/*
 * Game tests for two rules of area blasts and lingering dash trails, checked against a Wandering
 * Cultivator NPC whose Personal Spirit Shield has been forced active. The first rule is that an
 * incidental same-team ally is never charged by the shield or hit by body payloads. The second is
 * that a hostile trail or mist sitting on a shield debits one contact per cooldown rather than one
 * per tick. Both tests use the same helpers: activateShieldedNpc and moveAndRefreshShield build
 * and rebuild the physical shell, fixtureAirLaneY and entityTickingLocalAnchor pick positions, and
 * the tick helpers drive the dash carriers by hand. Each test snapshots values before a payload,
 * compares them afterwards, and removes what it spawned in a finally block.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.BloodShadowDashEntity;
import com.teldavo.cultivation.entity.FlameDashEntity;
import com.teldavo.cultivation.entity.ShockwaveEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.BloodShadowDashHandler;
import com.teldavo.cultivation.event.BuddhaFireLotusExplosionHandler;
import com.teldavo.cultivation.event.CoreSelfDestructHandler;
import com.teldavo.cultivation.event.FlameDashHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Incidental-owner exclusions shared by blast areas and lingering trail domains. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class IncidentalAreaAndTrailShieldGameTests {
    /**
     * Both tests pass this same value as their batch attribute, so they are grouped under one
     * batch name.
     */
    private static final String BATCH = "incidentalAreaAndTrailShieldBatch";
    /**
     * Absolute tolerance for the double and float comparisons of shield value, health and motion
     * below; qi is a long and is compared exactly.
     */
    private static final double EPSILON = 1.0e-5D;

    /**
     * Holds only static test methods and helpers, so it is never instantiated.
     */
    private IncidentalAreaAndTrailShieldGameTests() {
    }

    /**
     * Same-team ally check: a core detonation, a Buddha Fire Lotus explosion centred on the
     * shielded NPC, a Flame Dash and a Blood Shadow Dash, each cast by an ally, must leave the
     * shielded NPC's shield, qi, health and motion unchanged, and the dashes must also spare an
     * unshielded allied body.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 300)
    public static void incidentalAreaAndDashPayloadsNeverChargeAlliedShield(GameTestHelper helper) {
        // Purges the fixture first so entities or barrier blocks left by an earlier test in the
        // batch cannot absorb or trigger payloads here.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // Local Y of a clear air lane above the surrounding terrain; every actor in this test is
        // placed at this height.
        int laneY = fixtureAirLaneY(helper, level);
        WanderingCultivatorEntity shielded = activateShieldedNpc(
                helper, level, new BlockPos(12, laneY, 12));
        Scoreboard scoreboard = level.m_6188_();
        // Any team already holding this name is dropped and recreated, so membership starts empty
        // even after an aborted earlier run.
        PlayerTeam team = replaceTeam(scoreboard, "d1460_friends");
        // Declared outside the try and left null until spawned, so the finally block removes only
        // what was actually created before a failure.
        Zombie coreCaster = null;
        Zombie flameCaster = null;
        Zombie bloodCaster = null;
        Zombie bodyAlly = null;
        ShockwaveEntity coreWave = null;
        FlameDashEntity flameDash = null;
        BloodShadowDashEntity bloodDash = null;
        // Captured once from the shielded NPC's bounding-box centre, so the explosion and both
        // runtime clears use the same point.
        Vec3 lotusCenter = shielded.m_20191_().m_82399_();
        try {
            scoreboard.m_6546_(shielded.m_6302_(), team);
            coreCaster = FlameDashGameTestFixtures.spawnHusk(
                    helper, level, new BlockPos(6, laneY, 12), "allied core caster");
            coreCaster.m_21051_(Attributes.f_22276_).m_22100_(4096.0D);
            coreCaster.m_21153_(4096.0F);
            scoreboard.m_6546_(coreCaster.m_6302_(), team);
            // Precondition: the production friendliness rule must see the caster as friendly to
            // the target, or the later untouched checks would prove nothing about ally exclusion.
            helper.m_246336_(SummonOwnerRules.isFriendlyTo(coreCaster, shielded),
                    "The runtime fixture must be an incidental same-team ally");

            // Baseline snapshot; the same four values are rechecked by assertUntouched after each
            // of the four payloads, so any one payload leaking through fails the test.
            double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            long qiBefore = shielded.getCurrentQi();
            float healthBefore = shielded.m_21223_();
            Vec3 motionBefore = shielded.m_20184_();
            shielded.m_20095_();
            // Detonates at the caster's own bounding-box centre with the GOLDEN_CORE realm; a null
            // result means no shockwave carrier was produced.
            coreWave = CoreSelfDestructHandler.detonateForGameTest(level, coreCaster,
                    Realm.GOLDEN_CORE, coreCaster.m_20191_().m_82399_());
            helper.m_246336_(coreWave != null,
                    "The ally-filter fixture must execute the production core detonation");
            // The wave is stopped from breaking terrain and removed at once, so only the
            // detonation's immediate settlement is measured and no later wave ticks run.
            if (coreWave != null) {
                coreWave.setBreaksTerrain(false);
                coreWave.m_146870_();
            }
            assertUntouched(helper, shielded, shieldBefore, qiBefore, healthBefore, motionBefore,
                    "Core Self-Destruct must exclude an incidental ally before shield "
                            + "settlement and every body payload");

            int roots = 63;
            // The same caster fills both entity arguments, and the blast centre is the shielded
            // NPC itself, so the target sits at the heart of pull, blast and fire domain.
            BuddhaFireLotusExplosionHandler.explode(level, coreCaster, coreCaster,
                    lotusCenter, 48.0F, 8.0F, 100, roots, false);
            // Clears the lotus runtime around the centre before checking, so its lingering fire
            // domain does not keep acting on later dash checks.
            BuddhaFireLotusExplosionHandler.clearRuntimeInArea(level, lotusCenter, 80.0D);
            assertUntouched(helper, shielded, shieldBefore, qiBefore, healthBefore, motionBefore,
                    "Buddha Fire Lotus must exclude an incidental ally from pull, blast, "
                            + "controls, fire domain, and shield debit");
            // The core caster is removed and nulled here so the finally block does not process it
            // again.
            coreCaster.m_146870_();
            coreCaster = null;

            // Unshielded same-team body used to check the body payloads of the dash routes.
            bodyAlly = FlameDashGameTestFixtures.spawnHusk(
                    helper, level, new BlockPos(6, laneY, 12), "unshielded allied route body");
            scoreboard.m_6546_(bodyAlly.m_6302_(), team);
            float allyHealthBefore = bodyAlly.m_21223_();
            Vec3 allyMotionBefore = bodyAlly.m_20184_();
            flameCaster = FlameDashGameTestFixtures.spawnHusk(
                    helper, level, new BlockPos(3, laneY, 12), "allied flame dash caster");
            scoreboard.m_6546_(flameCaster.m_6302_(), team);
            FlameDashHandler.CastResult flameResult = FlameDashHandler.cast(
                    flameCaster, new Vec3(1.0D, 0.0D, 0.0D));
            helper.m_246336_(flameResult.success() && flameResult.dash() != null,
                    "The allied Flame Dash fixture must start its production carrier");
            flameDash = flameResult.dash();
            // Up to 14 manual ticks covers the route and the start of the lingering trail;
            // tickFlame stops early if the effect ends.
            tickFlame(flameDash, 14);
            assertUntouched(helper, shielded, shieldBefore, qiBefore, healthBefore, motionBefore,
                    "Flame Dash route and lingering trail must share the same incidental ally exclusion");
            assertBodyUntouched(helper, bodyAlly, allyHealthBefore, allyMotionBefore,
                    "Flame Dash must also skip the corresponding unshielded allied body payload");
            if (flameDash != null) {
                flameDash.expire(FlameDashEntity.ExpirationReason.MANUAL);
            }
            // The caster is removed but not nulled, because the finally block still needs its UUID
            // to remove its flame effects.
            flameCaster.m_146870_();

            bloodCaster = FlameDashGameTestFixtures.spawnHusk(
                    helper, level, new BlockPos(3, laneY, 12), "allied blood dash caster");
            scoreboard.m_6546_(bloodCaster.m_6302_(), team);
            BloodShadowDashHandler.CastResult bloodResult = BloodShadowDashHandler.cast(
                    bloodCaster, new Vec3(1.0D, 0.0D, 0.0D));
            helper.m_246336_(bloodResult.success() && bloodResult.dash() != null,
                    "The allied Blood Shadow Dash fixture must start its production carrier");
            bloodDash = bloodResult.dash();
            tickBlood(bloodDash, 14);
            assertUntouched(helper, shielded, shieldBefore, qiBefore, healthBefore, motionBefore,
                    "Blood Shadow Dash route and lingering mist must share the same incidental ally exclusion");
            assertBodyUntouched(helper, bodyAlly, allyHealthBefore, allyMotionBefore,
                    "Blood Shadow Dash must also skip the corresponding unshielded allied body payload");
            // Besides shield and body values, the lingering mist's slow effect must be absent on
            // both the shielded owner and the unshielded ally.
            helper.m_246336_(!shielded.m_21023_(ModEffects.BLOOD_MIST_SLOW.get()),
                    "An allied shield owner must not receive the mist payload while its shell is excluded");
            helper.m_246336_(!bodyAlly.m_21023_(ModEffects.BLOOD_MIST_SLOW.get()),
                    "An unshielded allied body must not receive the lingering mist payload");
            helper.m_177412_();
        } finally {
            if (coreWave != null) {
                coreWave.m_146870_();
            }
            if (flameDash != null) {
                flameDash.expire(FlameDashEntity.ExpirationReason.MANUAL);
            }
            if (bloodDash != null) {
                bloodDash.expire(BloodShadowDashEntity.ExpirationReason.MANUAL);
            }
            if (coreCaster != null) {
                coreCaster.m_146870_();
            }
            if (flameCaster != null) {
                flameCaster.m_146870_();
            }
            if (bloodCaster != null) {
                bloodCaster.m_146870_();
            }
            if (bodyAlly != null) {
                bodyAlly.m_146870_();
            }
            // Repeated here because a failed check before the in-body clear would otherwise leave
            // the lotus runtime active for the next test.
            BuddhaFireLotusExplosionHandler.clearRuntimeInArea(level, lotusCenter, 80.0D);
            if (flameCaster != null) {
                FlameDashHandler.removeEffectsForOwnerForGameTest(level, flameCaster.m_20148_());
            }
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            shielded.m_146870_();
            // Drops the temporary team after every member entity has been removed.
            scoreboard.m_83475_(team);
        }
    }

    /**
     * Hostile trail check: five ticks of a Flame trail and then a Blood mist over the shielded NPC
     * must each lower the shield by exactly 1, must leave that target's cooldown active, and the
     * Blood mist cooldown must survive a save and reload of its carrier.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 200)
    public static void lingeringTrailsDebitOneShieldContactInsteadOfEveryTick(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        int laneY = fixtureAirLaneY(helper, level);
        // The NPC is first parked 12 blocks above the lane, away from the dash row, until each
        // carrier has reached its lingering phase.
        int parkedY = laneY + 12;
        BlockPos parkedAnchor = entityTickingLocalAnchor(helper, parkedY);
        WanderingCultivatorEntity shielded = activateShieldedNpc(helper, level, parkedAnchor);
        Zombie flameCaster = null;
        Zombie bloodCaster = null;
        FlameDashEntity flameDash = null;
        BloodShadowDashEntity bloodDash = null;
        BloodShadowDashEntity restored = null;
        try {
            // The caster joins no team, so it is hostile and the shield contact is actually
            // charged.
            flameCaster = FlameDashGameTestFixtures.spawnHusk(
                    helper, level, new BlockPos(3, laneY, 12), "hostile flame trail caster");
            FlameDashHandler.CastResult flameResult = FlameDashHandler.cast(
                    flameCaster, new Vec3(1.0D, 0.0D, 0.0D));
            helper.m_246336_(flameResult.success() && flameResult.dash() != null,
                    "The Flame Dash cooldown fixture must start its production carrier");
            flameDash = flameResult.dash();
            // Ten ticks bring the carrier from its route into the lingering-trail phase, which is
            // checked before the target is moved in.
            tickFlame(flameDash, 10);
            helper.m_246336_(flameDash != null && flameDash.isTrailActive(),
                    "The Flame Dash carrier must reach its lingering-trail phase");
            // Moves the target into the trail at x=10 and rebuilds its shell there, so the debit
            // below comes only from the five following ticks.
            moveAndRefreshShield(helper, shielded, new BlockPos(10, laneY, 12));
            double flameBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            tickFlame(flameDash, 5);
            double flameAfter = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            // Expects a drop of exactly 1.0, for example 20.0 before and 19.0 after gives |20 - 19
            // - 1| = 0; a debit on every tick would give 20 - 15 - 1 = 4 and fail. The ignition
            // cooldown for the target's UUID must also be running.
            helper.m_246336_(Math.abs(flameBefore - flameAfter - 1.0D) < EPSILON
                            && flameDash.isIgnitionCoolingDown(shielded.m_20148_()),
                    "Five overlapping Flame trail ticks must settle one 1-damage shield contact, not five");
            flameDash.expire(FlameDashEntity.ExpirationReason.MANUAL);
            flameCaster.m_146870_();

            // Parks the target again before the Blood cast, so the new route cannot hit it before
            // the mist phase starts.
            moveAndRefreshShield(helper, shielded, parkedAnchor);
            bloodCaster = FlameDashGameTestFixtures.spawnHusk(
                    helper, level, new BlockPos(3, laneY, 12), "hostile blood mist caster");
            BloodShadowDashHandler.CastResult bloodResult = BloodShadowDashHandler.cast(
                    bloodCaster, new Vec3(1.0D, 0.0D, 0.0D));
            helper.m_246336_(bloodResult.success() && bloodResult.dash() != null,
                    "The Blood Shadow Dash cooldown fixture must start its production carrier");
            bloodDash = bloodResult.dash();
            tickBlood(bloodDash, 10);
            helper.m_246336_(bloodDash != null && bloodDash.isMistActive(),
                    "The Blood Shadow Dash carrier must reach its lingering-mist phase");
            moveAndRefreshShield(helper, shielded, new BlockPos(10, laneY, 12));
            double bloodBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            tickBlood(bloodDash, 5);
            double bloodAfter = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            helper.m_246336_(Math.abs(bloodBefore - bloodAfter - 1.0D) < EPSILON
                            && bloodDash.isMistShieldContactCoolingDown(shielded.m_20148_()),
                    "Five overlapping Blood mist ticks must settle one 1-damage shield contact, not five");

            // Writes the carrier into a CompoundTag, builds a fresh carrier of the registered type
            // and reads the tag back into it; the fresh carrier must still report the target's
            // contact cooldown.
            CompoundTag saved = new CompoundTag();
            bloodDash.m_20240_(saved);
            restored = ModEntities.BLOOD_SHADOW_DASH.get().m_20615_(level);
            helper.m_246336_(restored != null,
                    "The persisted mist-contact fixture must create a reload carrier");
            if (restored != null) {
                restored.m_20258_(saved);
                helper.m_246336_(restored.isMistShieldContactCoolingDown(shielded.m_20148_()),
                        "Chunk reload must preserve the 40-active-tick shield-contact ledger");
            }
            helper.m_177412_();
        } finally {
            if (flameDash != null) {
                flameDash.expire(FlameDashEntity.ExpirationReason.MANUAL);
            }
            if (bloodDash != null) {
                bloodDash.expire(BloodShadowDashEntity.ExpirationReason.MANUAL);
            }
            if (restored != null) {
                restored.m_146870_();
            }
            if (flameCaster != null) {
                flameCaster.m_146870_();
            }
            if (bloodCaster != null) {
                bloodCaster.m_146870_();
            }
            if (flameCaster != null) {
                FlameDashHandler.removeEffectsForOwnerForGameTest(level, flameCaster.m_20148_());
            }
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            shielded.m_146870_();
        }
    }

    /**
     * Creates the shielded NPC at a local position and forces its shield active. The NPC must be
     * findable in the level by UUID, and its desired shell cells are prepared first. A temporary
     * husk at local x+1 then hits it for 4.0, and the hit must be absorbed. After a barrier
     * refresh, every active cell must be loaded and hold a physical barrier block. The husk is
     * removed in the finally block even when a check throws.
     */
    private static WanderingCultivatorEntity activateShieldedNpc(
            GameTestHelper helper, ServerLevel level, BlockPos localPos) {
        BlockPos absolute = helper.m_177449_(localPos);
        level.m_46745_(absolute);
        WanderingCultivatorEntity shielded = FlameDashGameTestFixtures.createShieldedNpc(
                helper, level, localPos);
        helper.m_246336_(level.m_8791_(shielded.m_20148_()) == shielded,
                "The shield target must enter its fixture's loaded level chunk");
        Set<BlockPos> desired = PersonalSpiritShieldHandler.ordinaryBarrierBlocksForTest(shielded);
        // An empty desired set would make the later all-cells check pass trivially, so it is
        // rejected here.
        helper.m_246336_(!desired.isEmpty(), "The ordinary shield fixture must define physical shell cells");
        desired.forEach(level::m_46745_);
        PhysicalCellPreparation preparation = prepareFixturePhysicalCells(level, desired);
        level.m_46745_(helper.m_177449_(localPos.m_7918_(1, 0, 0)));
        Zombie trigger = FlameDashGameTestFixtures.spawnHusk(
                helper, level, localPos.m_7918_(1, 0, 0), "shield activation trigger");
        try {
            // absorbed is the negation of m_6469_'s result for a 4.0 hit sourced from the trigger
            // husk.
            boolean absorbed = !shielded.m_6469_(
                    level.m_269111_().m_269333_(trigger), 4.0F);
            helper.m_246336_(absorbed,
                    "The setup hit must activate and be absorbed by Personal Spirit Shield");
            PersonalSpiritShieldHandler.BarrierUpdateResult update =
                    PersonalSpiritShieldHandler.refreshBarrierForGameTest(shielded);
            Set<BlockPos> active = PersonalSpiritShieldHandler.activeBarrierBlocksForTest(shielded);
            // The failure message includes the desired and active counts, the shield value and the
            // preparation counts, to show which stage failed to materialize.
            helper.m_246336_(update != null && update.shieldOwnerId().equals(shielded.m_20148_())
                            && !active.isEmpty()
                            && active.stream().allMatch(pos ->
                            level.m_46749_(pos)
                                    && PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(
                                    level.m_8055_(pos))),
                    "The focused fixture must expose loaded, physically materialized personal-shield cells; "
                            + "desired=" + desired.size()
                            + ", active=" + active.size()
                            + ", shield=" + PersonalSpiritShieldHandler.shieldValueForTest(shielded)
                            + ", preparation=" + preparation);
            shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
            return shielded;
        } finally {
            trigger.m_146870_();
        }
    }

    /**
     * Moves the target to the centre of a block (+0.5 on x and z) and rebuilds its shell there.
     * This check is stricter than the one in activation: the update's own active set must also
     * equal the handler's active set.
     */
    private static void moveAndRefreshShield(
            GameTestHelper helper, WanderingCultivatorEntity shielded, BlockPos localPos) {
        BlockPos absolute = helper.m_177449_(localPos);
        ServerLevel level = (ServerLevel) shielded.m_9236_();
        level.m_46745_(absolute);
        shielded.m_7678_(absolute.m_123341_() + 0.5D, absolute.m_123342_(),
                absolute.m_123343_() + 0.5D, 0.0F, 0.0F);
        Set<BlockPos> desired = PersonalSpiritShieldHandler.ordinaryBarrierBlocksForTest(shielded);
        desired.forEach(level::m_46745_);
        PhysicalCellPreparation preparation = prepareFixturePhysicalCells(level, desired);
        PersonalSpiritShieldHandler.BarrierUpdateResult update =
                PersonalSpiritShieldHandler.refreshBarrierForGameTest(shielded);
        Set<BlockPos> active = PersonalSpiritShieldHandler.activeBarrierBlocksForTest(shielded);
        helper.m_246336_(update != null
                        && update.shieldOwnerId().equals(shielded.m_20148_())
                        && !active.isEmpty()
                        && update.activeBlocks().equals(active)
                        && active.stream().allMatch(pos ->
                        level.m_46749_(pos)
                                && PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(
                                level.m_8055_(pos))),
                "Moving the trail target must rebuild its own authoritative physical shield; "
                        + "shield=" + PersonalSpiritShieldHandler.shieldValueForTest(shielded)
                        + ", update=" + (update == null ? "null" : update.outcome())
                        + ", active=" + active.size()
                        + ", preparation=" + preparation);
    }

    /**
     * Scans 25 by 25 local columns (x 0..24, z 8..32) and keeps the highest
     * MOTION_BLOCKING_NO_LEAVES height, starting from the level minimum. It adds 8, requires 8
     * more blocks below build height, and returns the result relative to the fixture origin.
     * Example: highest surface 70 and origin Y 64 give absolute 78 and local 14, and 86 must be
     * below build height.
     */
    private static int fixtureAirLaneY(GameTestHelper helper, ServerLevel level) {
        int highestSurface = level.m_141937_();
        for (int localX = 0; localX <= 24; localX++) {
            for (int localZ = 8; localZ <= 32; localZ++) {
                BlockPos column = helper.m_177449_(new BlockPos(localX, 0, localZ));
                level.m_46745_(column);
                highestSurface = Math.max(highestSurface, level.m_6924_(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        column.m_123341_(), column.m_123343_()));
            }
        }
        int absoluteY = highestSurface + 8;
        helper.m_246336_(absoluteY + 8 < level.m_151558_(),
                "The incidental shield fixture needs an air lane below build height");
        return absoluteY - helper.m_177449_(BlockPos.f_121853_).m_123342_();
    }

    /**
     * Tries local x and z from 5 to 29 in steps of 2 (13 by 13 candidates, z outermost). It
     * returns the first candidate where both the cell and its x+1 neighbour, where
     * activateShieldedNpc spawns its trigger, pass m_143340_.
     */
    private static BlockPos entityTickingLocalAnchor(GameTestHelper helper, int localY) {
        for (int localZ = 5; localZ <= 29; localZ += 2) {
            for (int localX = 5; localX <= 29; localX += 2) {
                BlockPos candidate = new BlockPos(localX, localY, localZ);
                if (helper.m_177100_().m_143340_(helper.m_177449_(candidate))
                        && helper.m_177100_().m_143340_(
                        helper.m_177449_(candidate.m_7918_(1, 0, 0)))) {
                    return candidate;
                }
            }
        }
        // If no candidate qualifies, the check is given false and an exception follows, so callers
        // never receive null.
        helper.m_246336_(false,
                "The lingering shield fixture needs one genuine ENTITY_TICKING admission column");
        throw new IllegalStateException("Missing ENTITY_TICKING shield admission column");
    }

    /**
     * Walks each desired shell cell and sorts it. A cell failing m_46739_ or the m_6857_ check
     * counts as obstructed. An existing barrier that is claimed is counted and kept. An unclaimed
     * barrier must be removed and leave air, or setup throws. Every remaining cell is counted as
     * air or obstructed. Claimed, air and obstructed therefore add up to desired, with removed
     * orphans included in air.
     */
    private static PhysicalCellPreparation prepareFixturePhysicalCells(
            ServerLevel level, Set<BlockPos> desired) {
        int physical = 0;
        int claimed = 0;
        int removedOrphans = 0;
        int air = 0;
        int obstructed = 0;
        for (BlockPos pos : desired) {
            level.m_46745_(pos);
            if (!level.m_46739_(pos) || !level.m_6857_().m_61937_(pos)) {
                obstructed++;
                continue;
            }
            if (PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(
                    level.m_8055_(pos))) {
                physical++;
                if (PersonalSpiritShieldHandler.isPersonalBarrierClaimed(level, pos)) {
                    claimed++;
                    continue;
                } else if (!PersonalSpiritShieldHandler.removeOrphanPersonalBarrier(level, pos)
                        || !level.m_8055_(pos).m_60795_()) {
                    throw new IllegalStateException(
                            "Fixture-local unclaimed personal barrier could not be removed at " + pos);
                } else {
                    removedOrphans++;
                }
            }
            if (level.m_8055_(pos).m_60795_()) {
                air++;
            } else {
                obstructed++;
            }
        }
        return new PhysicalCellPreparation(
                desired.size(), physical, claimed, removedOrphans, air, obstructed);
    }

    /**
     * Counts from prepareFixturePhysicalCells; they are only read through the record's text form
     * inside failure messages.
     */
    private record PhysicalCellPreparation(
            int desired, int physical, int claimed, int removedOrphans, int air, int obstructed) {
    }

    /**
     * Looks up the name, removes any existing team, then creates the replacement and applies
     * m_83355_(false) before returning it.
     */
    private static PlayerTeam replaceTeam(Scoreboard scoreboard, String name) {
        PlayerTeam existing = scoreboard.m_83489_(name);
        if (existing != null) {
            scoreboard.m_83475_(existing);
        }
        PlayerTeam team = scoreboard.m_83492_(name);
        team.m_83355_(false);
        return team;
    }

    /**
     * A null dash is ignored, and the loop stops as soon as isEffectActive is false, so ticks is
     * an upper bound rather than an exact count.
     */
    private static void tickFlame(FlameDashEntity dash, int ticks) {
        if (dash == null) {
            return;
        }
        for (int tick = 0; tick < ticks && dash.isEffectActive(); tick++) {
            dash.m_8119_();
        }
    }

    /**
     * Same bounded, null-tolerant tick loop as tickFlame, for the Blood Shadow carrier.
     */
    private static void tickBlood(BloodShadowDashEntity dash, int ticks) {
        if (dash == null) {
            return;
        }
        for (int tick = 0; tick < ticks && dash.isEffectActive(); tick++) {
            dash.m_8119_();
        }
    }

    /**
     * Passes only if all hold together: the shield value and health are within EPSILON of the
     * baseline, qi is exactly equal, the m_82557_ comparison of motion against the baseline is
     * below EPSILON, and m_20094_ is at most zero.
     */
    private static void assertUntouched(
            GameTestHelper helper,
            WanderingCultivatorEntity shielded,
            double shieldBefore,
            long qiBefore,
            float healthBefore,
            Vec3 motionBefore,
            String message) {
        helper.m_246336_(
                Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(shielded) - shieldBefore)
                            < EPSILON
                        && shielded.getCurrentQi() == qiBefore
                        && Math.abs(shielded.m_21223_() - healthBefore) < EPSILON
                        && shielded.m_20184_().m_82557_(motionBefore) < EPSILON
                        && shielded.m_20094_() <= 0,
                message);
    }

    /**
     * Body-only form of assertUntouched for an unshielded entity, checking health, motion and
     * m_20094_ without shield or qi.
     */
    private static void assertBodyUntouched(
            GameTestHelper helper,
            Zombie ally,
            float healthBefore,
            Vec3 motionBefore,
            String message) {
        helper.m_246336_(
                Math.abs(ally.m_21223_() - healthBefore) < EPSILON
                        && ally.m_20184_().m_82557_(motionBefore) < EPSILON
                        && ally.m_20094_() <= 0,
                message);
    }
}
