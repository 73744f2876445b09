/*
 * Runs server-side game tests of Thunder Blink. Every test first calls purgeFixture and lays flat
 * ground. Most tests then cast through ThunderBlinkHandler, NpcSpellCaster, CastSpellPacket or the
 * escape-technique input path. They check the teleport endpoint, the Qi spent, and the delayed
 * strikes that the returned ThunderBlinkStrikeEntity fires at both ends. A StrikeProbe registered
 * on that controller records each active-age step and the strike result. Per-tick lambdas wait for
 * that record before comparing health, shield values or blocks. The delayed tests share one
 * teardown shape: a Runnable that the lambda runs on success or failure, or that a finally or
 * catch block runs when scheduling never happened.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.EscapeTechniqueInput;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.ThunderBlinkStrikeEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.EscapeTechniqueInputHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.ThunderBlinkCruiseHandler;
import com.teldavo.cultivation.event.ThunderBlinkHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Authoritative runtime fixtures for the delayed dual-strike Thunder Blink. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ThunderBlinkGameTests {
    /**
     * Tolerance for float health and shield comparisons. With an expected loss of 5.0, any actual
     * loss strictly between 4.965 and 5.035 passes, and an unchanged-health check allows drift
     * below 0.035.
     */
    private static final float DAMAGE_EPSILON = 0.035F;
    /**
     * Distance tolerance for endpoint checks. The sixteen-block rule accepts a start-to-end
     * distance strictly between 15.955 and 16.045, and "caster stands at the result end" means
     * within 0.045 of it.
     */
    private static final double POSITION_EPSILON = 0.045D;

    /**
     * Holder of static test methods only, so no instance is ever built.
     */
    private ThunderBlinkGameTests() {
    }

    /**
     * Checks static wiring without casting anything. It checks the enum facts of the spell, the
     * registry path of the strike controller, and NPC combat support. The husk sits four blocks
     * east of the NPC on the same row, so canCastAtTarget runs its preflight against a close
     * living target.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "thunderBlinkCoreBatch",
            m_177047_ = 2L,
            m_177042_ = 45
    )
    public static void definitionRegistryAndNpcCombatSupportAreComplete(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        ThunderBlinkGameTestFixtures.prepareFlatGround(helper, level);
        final WanderingCultivatorEntity npc = ThunderBlinkGameTestFixtures.createThunderNpc(
                helper,
                level,
                new BlockPos(3, 3, 8),
                "Thunder Blink registry NPC",
                100L
        );
        final Zombie target = ThunderBlinkGameTestFixtures.spawnHusk(
                helper,
                level,
                new BlockPos(7, 3, 8),
                "Thunder Blink registry target"
        );

        // Both NPC and husk exist before the first check, so the finally removes them whichever
        // condition fails.
        try {
            // byId must round-trip to the very same constant. Type, element, tier, damage and Qi
            // cost must be ACTIVE, LIGHTNING, HIGH, 20 and 22. The later Qi arithmetic (100 to 78,
            // 66 to 44 to 22) relies on that 22.
            helper.m_246336_(
                    Spell.byId("thunder_blink") == Spell.THUNDER_BLINK
                            && Spell.THUNDER_BLINK.type() == SpellType.ACTIVE
                            && Spell.THUNDER_BLINK.element() == SpellElement.LIGHTNING
                            && Spell.THUNDER_BLINK.tier() == ItemTier.HIGH
                            && Spell.THUNDER_BLINK.damage() == 20
                            && Spell.THUNDER_BLINK.qiCost() == 22,
                    "Thunder Blink enum facts must match SPEC 07 exactly"
            );
            // The null check short-circuits, so m_135815_ is only called on a present id, and its
            // value must equal "thunder_blink_strike".
            helper.m_246336_(
                    ModEntities.THUNDER_BLINK_STRIKE.getId() != null
                            && "thunder_blink_strike".equals(ModEntities.THUNDER_BLINK_STRIKE.getId().m_135815_()),
                    "The persisted Thunder Blink strike controller must be registered"
            );
            // Four separate facts must hold together: listed in SUPPORTED, classed as a combat
            // spell, present in the NPC's own spell ids, and accepted by canCastAtTarget against
            // the husk four blocks away.
            helper.m_246336_(
                    NpcSpellCaster.SUPPORTED.contains(Spell.THUNDER_BLINK)
                            && NpcSpellCaster.isCombatSpell(Spell.THUNDER_BLINK)
                            && npc.getSpellIds().contains(Spell.THUNDER_BLINK.id())
                            && NpcSpellCaster.canCastAtTarget(npc, Spell.THUNDER_BLINK, target),
                    "NPC support must be real combat support with a valid production preflight"
            );
            helper.m_177412_();
        } finally {
            npc.m_146870_();
            target.m_146870_();
        }
    }

    /**
     * Three fake players face yaw -90 and all cast along +x in separate lanes. One is in open
     * space at z=8. One is at z=4 with a two-high column seven blocks ahead. One stands on a
     * single block at y=8, z=13, so its endpoint sixteen blocks on has nothing beneath it.
     * Controllers are collected and expired in the finally.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "thunderBlinkMovementBatch",
            m_177047_ = 2L,
            m_177042_ = 50
    )
    public static void maxRangeWallBackoffAndSuspendedEndpointStaySafe(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        ThunderBlinkGameTestFixtures.prepareFlatGround(helper, level);
        final ServerPlayer maxCaster = ThunderBlinkGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011391", "ThunderMaxRange", new BlockPos(3, 3, 8), -90.0F, 0.0F
        );
        final ServerPlayer wallCaster = ThunderBlinkGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011392", "ThunderWall", new BlockPos(3, 3, 4), -90.0F, 0.0F
        );
        final ServerPlayer airCaster = ThunderBlinkGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011393", "ThunderAir", new BlockPos(3, 8, 13), -90.0F, 0.0F
        );
        // The third argument is the starting Qi, as the lock test confirms by reading back 66
        // after preparing with 66L. One 22-Qi cast therefore fits easily in 100.
        ThunderBlinkGameTestFixtures.preparePlayer(helper, maxCaster, 100L, 0, Spell.THUNDER_BLINK);
        ThunderBlinkGameTestFixtures.preparePlayer(helper, wallCaster, 100L, 0, Spell.THUNDER_BLINK);
        ThunderBlinkGameTestFixtures.preparePlayer(helper, airCaster, 100L, 0, Spell.THUNDER_BLINK);

        // The column occupies x=10 at y=3 and y=4, which blocks the body height of a caster
        // standing on y=3. The caster starts at x=3, seven blocks short of it, so the blink cannot
        // reach MAX_RANGE in this lane.
        final BlockPos wallLower = helper.m_177449_(new BlockPos(10, 3, 4));
        level.m_7731_(wallLower, Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(wallLower.m_7494_(), Blocks.f_50069_.m_49966_(), 2);
        // The only block placed under the air caster's lane is directly below its start. The
        // endpoint at roughly x=19 therefore has empty space under it, which the airFoot check
        // below relies on.
        level.m_7731_(helper.m_177449_(new BlockPos(3, 7, 13)), Blocks.f_50069_.m_49966_(), 2);

        // Each controller is added right after requireEffect returns it. A failure in a later cast
        // still leaves every earlier controller in the list for the finally to expire.
        final List<ThunderBlinkStrikeEntity> effects = new ArrayList<>();
        try {
            final ThunderBlinkHandler.CastResult max = ThunderBlinkHandler.cast(
                    maxCaster, new Vec3(1.0D, 0.0D, 0.0D)
            );
            final ThunderBlinkStrikeEntity maxEffect = requireEffect(helper, max, "Open-space Thunder Blink must commit");
            markEffect(helper, maxEffect);
            effects.add(maxEffect);
            // Three conditions must hold. The stop reason is MAX_RANGE. The start-to-end distance
            // is within 0.045 of 16. The caster is already at the end when cast returns, so the
            // move happens inside the call rather than on a later tick.
            helper.m_246336_(
                    max.stopReason() == ThunderBlinkHandler.DestinationStopReason.MAX_RANGE
                            && Math.abs(max.start().m_82554_(max.end()) - 16.0D) < POSITION_EPSILON
                            && maxCaster.m_20182_().m_82554_(max.end()) < POSITION_EPSILON,
                    "Open-space blink must teleport exactly sixteen blocks in one transaction; reason="
                            + max.stopReason() + ", start=" + max.start() + ", end=" + max.end()
                            + ", distance=" + max.start().m_82554_(max.end()) + ", caster=" + maxCaster.m_20182_()
            );
            helper.m_246336_(
                    level.m_45756_(maxCaster, maxCaster.m_20191_()),
                    "The sixteen-block destination must have a collision-safe player box"
            );

            final ThunderBlinkHandler.CastResult wall = ThunderBlinkHandler.cast(
                    wallCaster, new Vec3(1.0D, 0.0D, 0.0D)
            );
            final ThunderBlinkStrikeEntity wallEffect = requireEffect(
                    helper, wall, "Wall-facing Thunder Blink must commit a backed-off endpoint"
            );
            markEffect(helper, wallEffect);
            effects.add(wallEffect);
            // The end must stop at least 0.2 short of the column's x. It must also lie more than
            // three blocks past the start, so a blink cancelled almost in place fails even though
            // it also stops "before" the wall. With the start near x=3 and the column at x=10, the
            // end must fall between about x=6 and x=9.8.
            helper.m_246336_(
                    wall.stopReason() == ThunderBlinkHandler.DestinationStopReason.SOLID_BLOCK
                            && wall.end().f_82479_ < wallLower.m_123341_() - 0.20D
                            && wall.end().f_82479_ > wall.start().f_82479_ + 3.0D
                            && level.m_45756_(wallCaster, wallCaster.m_20191_()),
                    "A two-block wall must stop Thunder Blink before contact at a safe endpoint"
            );

            final ThunderBlinkHandler.CastResult air = ThunderBlinkHandler.cast(
                    airCaster, new Vec3(1.0D, 0.0D, 0.0D)
            );
            final ThunderBlinkStrikeEntity airEffect = requireEffect(
                    helper, air, "Suspended Thunder Blink must commit"
            );
            markEffect(helper, airEffect);
            effects.add(airEffect);
            // airFoot is the block under the floored endpoint. Requiring it to be empty, together
            // with the full 16-block distance, means the endpoint was neither shortened nor
            // lowered to find footing.
            final BlockPos airFoot = BlockPos.m_274446_(air.end()).m_7495_();
            helper.m_246336_(
                    air.stopReason() == ThunderBlinkHandler.DestinationStopReason.MAX_RANGE
                            && Math.abs(air.start().m_82554_(air.end()) - 16.0D) < POSITION_EPSILON
                            && level.m_8055_(airFoot).m_60795_()
                            && level.m_45756_(airCaster, airCaster.m_20191_()),
                    "A suspended endpoint must preserve the full 3D blink and never embed the caster"
            );
            helper.m_177412_();
        } finally {
            // Controllers are expired before the fake players are quarantined. Each cast's
            // controller is in the list only if that cast committed.
            effects.forEach(effect -> effect.expire());
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, maxCaster);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, wallCaster);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, airCaster);
        }
    }

    /**
     * The caster at x=3 blinks sixteen blocks east to about x=19. Husks stand two blocks south of
     * each endpoint, at (3,3,10) and (19,3,10), so one target sits in the start circle and one in
     * the end circle.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "thunderBlinkRulingBatch",
            m_177047_ = 2L,
            m_177042_ = 55
    )
    public static void bothEndpointsStrikeExactlyAtActiveAgeTenAndOnlyOnce(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        ThunderBlinkGameTestFixtures.prepareFlatGround(helper, level);
        final ServerPlayer caster = ThunderBlinkGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011394", "ThunderDualStrike", new BlockPos(3, 3, 8), -90.0F, 0.0F
        );
        ThunderBlinkGameTestFixtures.preparePlayer(helper, caster, 100L, 0, Spell.THUNDER_BLINK);
        final Zombie startTarget = ThunderBlinkGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(3, 3, 10), "start strike target"
        );
        final Zombie endTarget = ThunderBlinkGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(19, 3, 10), "end strike target"
        );
        // Health is captured before the cast so every later check measures loss from this baseline
        // rather than from maximum health.
        final float startBefore = startTarget.m_21223_();
        final float endBefore = endTarget.m_21223_();

        final ThunderBlinkHandler.CastResult cast = ThunderBlinkHandler.cast(
                caster, new Vec3(1.0D, 0.0D, 0.0D)
        );
        final ThunderBlinkStrikeEntity effect = requireEffect(
                helper, cast, "Dual-endpoint Thunder Blink must commit"
        );
        markEffect(helper, effect);
        // The probe is attached only after cast returns, so it sees only later age steps and the
        // resolution. The check at the top of the try confirms that nothing was hurt during the
        // cast call itself.
        final StrikeProbe probe = observe(effect, caster, null);
        // The probe is detached before expire so the teardown expiry does not land in its record.
        // The husks are then removed and the caster is quarantined.
        final Runnable cleanup = () -> {
            effect.removeLifecycleListenerForGameTest(probe);
            effect.expire();
            startTarget.m_146870_();
            endTarget.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        };
        // finished is a one-element array because the lambda must change it. Once set, later
        // invocations return at once, so cleanup cannot run twice from the lambda. scheduled stays
        // false only if m_177423_ throws, and then the finally runs cleanup instead.
        final boolean[] finished = {false};
        boolean scheduled = false;
        try {
            helper.m_246336_(
                    Math.abs(startTarget.m_21223_() - startBefore) < DAMAGE_EPSILON
                            && Math.abs(endTarget.m_21223_() - endBefore) < DAMAGE_EPSILON,
                    "Neither telegraph endpoint may deal damage in the cast callback"
            );

            // Before resolution, every call requires age below 10 and untouched health. After
            // resolution the lambda waits until active age 12. A repeated strike on age 11 or 12
            // would then show up as hit counts above one.
            helper.m_177423_(() -> {
                if (finished[0]) {
                    return;
                }
                try {
                    if (!probe.strikesResolved()) {
                        helper.m_246336_(
                                effect.activeAge() < 10
                                        && Math.abs(startTarget.m_21223_() - startBefore) < DAMAGE_EPSILON
                                        && Math.abs(endTarget.m_21223_() - endBefore) < DAMAGE_EPSILON,
                                "The ten-active-tick telegraph must remain harmless"
                        );
                        return;
                    }
                    if (effect.activeAge() < 12) {
                        return;
                    }

                    // The expected loss comes from the controller's attemptedDamage rather than
                    // the base damage of 20, because the strike value the controller computed is
                    // what it actually applies.
                    final float expected = effect.attemptedDamage();
                    helper.m_246336_(
                            probe.strikeAge() == 10
                                    && probe.strikeResult().start().hurtCount() == 1
                                    && probe.strikeResult().end().hurtCount() == 1
                                    && effect.startHitCount() == 1
                                    && effect.endHitCount() == 1,
                            "Both endpoint events must commit independently at active age ten; "
                                    + probe.diagnostic()
                    );
                    assertDamage(helper, startTarget, startBefore, expected, "Thunder Blink start target");
                    assertDamage(helper, endTarget, endBefore, expected, "Thunder Blink end target");
                    // Both targets' m_20094_ values must be zero or below. The message treats a
                    // positive value as ignition.
                    helper.m_246336_(
                            startTarget.m_20094_() <= 0 && endTarget.m_20094_() <= 0,
                            "Neither legal lightning hit may ignite a living target"
                    );
                    finished[0] = true;
                    cleanup.run();
                    helper.m_177412_();
                } catch (final RuntimeException | Error lambdaFailure) {
                    finished[0] = true;
                    cleanup.run();
                    throw lambdaFailure;
                }
            });
            scheduled = true;
        } finally {
            if (!scheduled) {
                finished[0] = true;
                cleanup.run();
            }
        }
    }

    /**
     * The caster is the sect MASTER at (5,3,8) and the ally is an OUTER_DISCIPLE two blocks south,
     * inside the start circle. A shielded NPC outside the sect stands two blocks east, and a
     * trigger husk one block further east. One strike must spare the ally and be fully absorbed by
     * the shield.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "thunderBlinkRulingBatch",
            m_177047_ = 2L,
            m_177042_ = 55
    )
    public static void sameSectIsSafeAndPersonalShieldConsumesOneStrike(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        ThunderBlinkGameTestFixtures.prepareFlatGround(helper, level);
        final SectSavedData sects = SectSavedData.get(level);
        final SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(
                level, 113904L, helper.m_177449_(new BlockPos(5, 3, 8)), false, 32
        );
        final WanderingCultivatorEntity caster = ThunderBlinkGameTestFixtures.createSectNpc(
                helper, level, sects, sect, SectRole.MASTER,
                new BlockPos(5, 3, 8), "Thunder Blink sect caster", true
        );
        final WanderingCultivatorEntity ally = ThunderBlinkGameTestFixtures.createSectNpc(
                helper, level, sects, sect, SectRole.OUTER_DISCIPLE,
                new BlockPos(5, 3, 10), "Thunder Blink sect ally", false
        );
        final WanderingCultivatorEntity shielded = ThunderBlinkGameTestFixtures.createShieldedNpc(
                helper, level, new BlockPos(7, 3, 8), "Thunder Blink shield target"
        );
        final Zombie trigger = ThunderBlinkGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(8, 3, 8), "shield activation trigger"
        );
        // The teardown is built before anything is cast, so it reads these holders and skips the
        // controller and probe when the setup checks fail before the cast.
        final ThunderBlinkStrikeEntity[] effectRef = {null};
        final StrikeProbe[] probeRef = {null};
        final Runnable cleanup = () -> {
            if (effectRef[0] != null && probeRef[0] != null) {
                effectRef[0].removeLifecycleListenerForGameTest(probeRef[0]);
            }
            if (effectRef[0] != null) {
                effectRef[0].expire();
            }
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            sects.removeNpcMember(caster);
            sects.removeNpcMember(ally);
            trigger.m_146870_();
            caster.m_146870_();
            ally.m_146870_();
            shielded.m_146870_();
        };
        final boolean[] finished = {false};
        boolean scheduled = false;
        try {
            // The trigger husk lands a 4-damage hit on the shielded NPC before the cast. m_6469_
            // must return false for it, which the message reads as the shield both activating and
            // absorbing that hit.
            helper.m_246336_(
                    !shielded.m_6469_(level.m_269111_().m_269333_(trigger), 4.0F),
                    "The setup hit must activate and be absorbed by Personal Spirit Shield"
            );
            helper.m_246336_(
                    !PersonalSpiritShieldHandler.activeBarrierBlocksForTest(shielded).isEmpty(),
                    "The shield fixture must expose real personal barrier geometry"
            );
            // The trigger is removed before the cast, so at resolution only the ally and the
            // shielded NPC are near the start. The baselines for shield, ally and body health are
            // taken only after this setup hit and the Qi change.
            trigger.m_146870_();
            shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
            final double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            final float allyBefore = ally.m_21223_();
            final float shieldBodyBefore = shielded.m_21223_();

            final ThunderBlinkHandler.CastResult cast = ThunderBlinkHandler.cast(
                    caster, new Vec3(1.0D, 0.0D, 0.0D)
            );
            final ThunderBlinkStrikeEntity effect = requireEffect(
                    helper, cast, "Ruling Thunder Blink must commit"
            );
            effectRef[0] = effect;
            markEffect(helper, effect);
            final StrikeProbe probe = observe(effect, caster, null);
            probeRef[0] = probe;
            helper.m_177423_(() -> {
                if (finished[0] || !probe.strikesResolved()) {
                    return;
                }
                try {
                    // consumed is the drop in shield value since the baseline. For example, a
                    // baseline of 30 and a later value of 12 gives 18, which must match
                    // attemptedDamage within DAMAGE_EPSILON while body health stays put.
                    final double consumed = shieldBefore - PersonalSpiritShieldHandler.shieldValueForTest(shielded);
                    // Exactly one shield interception at the start, at age ten. Together with the
                    // two checks below it, this means the strike resolved for both NPCs.
                    helper.m_246336_(
                            probe.strikeAge() == 10
                                    && probe.strikeResult().start().shieldedCount() == 1,
                            "The start strike must report exactly one personal-shield interception; "
                                    + probe.diagnostic()
                    );
                    helper.m_246336_(
                            Math.abs(ally.m_21223_() - allyBefore) < DAMAGE_EPSILON,
                            "A same-sect ally inside the start circle must remain unharmed"
                    );
                    helper.m_246336_(
                            Math.abs(shielded.m_21223_() - shieldBodyBefore) < DAMAGE_EPSILON
                                    && Math.abs(consumed - effect.attemptedDamage()) < DAMAGE_EPSILON,
                            "Personal Spirit Shield must consume one scaled strike and protect the body"
                    );
                    finished[0] = true;
                    cleanup.run();
                    helper.m_177412_();
                } catch (final RuntimeException | Error lambdaFailure) {
                    finished[0] = true;
                    cleanup.run();
                    throw lambdaFailure;
                }
            });
            scheduled = true;
        } finally {
            if (!scheduled) {
                finished[0] = true;
                cleanup.run();
            }
        }
    }

    /**
     * A real protection dome is built around a core plate at (8,3,8) with a flag at (8,3,6). A
     * husk at x=15 casts west toward it, and a second husk inside the dome at x=10 is the would-be
     * end target. The blink must stop at the shell, and the delayed end strike must not reach
     * through it.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "thunderBlinkDomeBatch",
            m_177047_ = 2L,
            m_177042_ = 60
    )
    public static void enemySectDomeStopsBlinkAndBlocksDelayedStrike(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        ThunderBlinkGameTestFixtures.prepareFlatGround(helper, level);
        final BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        final BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 6));
        final FormationCorePlateBlockEntity core = ThunderBlinkGameTestFixtures.prepareProtectionDome(
                helper, level, corePos, flagPos
        );
        // These stay null until their step succeeds. The catch block below null-checks each one
        // before teardown.
        Zombie caster = null;
        Zombie protectedTarget = null;
        ThunderBlinkStrikeEntity effect = null;
        StrikeProbe probe = null;
        try {
            // Both the configuration call and the dome registry must agree before any caster
            // exists, so a dome that never activates fails before a blink could pass through open
            // ground.
            helper.m_246336_(
                    core.configureGeneratedSectArray(
                            "thunder-blink dome regression", Map.of(flagPos, 4), 4
                    ) && SectProtectionDomeHandler.isDomeRegistered(core),
                    "The real enemy protection dome must activate and register"
            );
            caster = ThunderBlinkGameTestFixtures.spawnHusk(
                    helper, level, new BlockPos(15, 3, 8), "external blink caster"
            );
            protectedTarget = ThunderBlinkGameTestFixtures.spawnHusk(
                    helper, level, new BlockPos(10, 3, 8), "dome-inside strike target"
            );
            final float healthBefore = protectedTarget.m_21223_();

            final ThunderBlinkHandler.CastResult cast = ThunderBlinkHandler.cast(
                    caster, new Vec3(-1.0D, 0.0D, 0.0D)
            );
            effect = requireEffect(helper, cast, "Enemy-dome Thunder Blink must return its controller");
            markEffect(helper, effect);
            probe = observe(effect, caster, null);
            // The stop reason is SECT_DOME. domeContaining at the end coordinates returns null, so
            // the end is outside every dome. The caster stands at that end.
            helper.m_246336_(
                    cast.stopReason() == ThunderBlinkHandler.DestinationStopReason.SECT_DOME
                            && SectProtectionDomeHandler.domeContaining(
                            level, cast.end().f_82479_, cast.end().f_82480_, cast.end().f_82481_
                    ) == null
                            && caster.m_20182_().m_82554_(cast.end()) < POSITION_EPSILON,
                    "Enemy dome contact must leave the instantaneous destination outside its shell"
            );

            // Effectively final copies for the lambda and teardown, since the originals are
            // reassigned locals.
            final Zombie finalTarget = protectedTarget;
            final ThunderBlinkStrikeEntity finalEffect = effect;
            final StrikeProbe finalProbe = probe;
            final Zombie finalCaster = caster;
            final boolean[] finished = {false};
            final Runnable cleanup = () -> {
                finalEffect.removeLifecycleListenerForGameTest(finalProbe);
                finalEffect.expire();
                core.deactivate();
                finalCaster.m_146870_();
                finalTarget.m_146870_();
            };
            // hurtCount of the end strike must be zero and the inside husk's health unchanged at
            // age ten. The shell must therefore stop the strike even though the endpoint touches
            // it.
            helper.m_177423_(() -> {
                if (finished[0] || !finalProbe.strikesResolved()) {
                    return;
                }
                try {
                    helper.m_246336_(
                            finalProbe.strikeAge() == 10
                                    && finalProbe.strikeResult().end().hurtCount() == 0
                                    && Math.abs(finalTarget.m_21223_() - healthBefore) < DAMAGE_EPSILON,
                            "The end lightning segment must not cross the enemy sect dome; "
                                    + finalProbe.diagnostic()
                    );
                    finished[0] = true;
                    cleanup.run();
                    helper.m_177412_();
                } catch (final RuntimeException | Error lambdaFailure) {
                    finished[0] = true;
                    cleanup.run();
                    throw lambdaFailure;
                }
            });
        } catch (final RuntimeException | Error failure) {
            if (effect != null && probe != null) {
                effect.removeLifecycleListenerForGameTest(probe);
            }
            if (effect != null) {
                effect.expire();
            }
            core.deactivate();
            if (caster != null) {
                caster.m_146870_();
            }
            if (protectedTarget != null) {
                protectedTarget.m_146870_();
            }
            throw failure;
        }
    }

    /**
     * The caster starts with 66 Qi, exactly three 22-Qi casts. The trace is: locked attempt, 66
     * unchanged; dedicated PRESS, 44; overlapping attempt, still 44; manual expiry then recast,
     * 22. Each step also checks that no cooldown appears on the spell book.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "thunderBlinkCoreBatch",
            m_177047_ = 2L,
            m_177042_ = 105
    )
    public static void lockActiveControllerAndImmediateRecastUseProductionPath(
            final GameTestHelper helper
    ) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        ThunderBlinkGameTestFixtures.prepareFlatGround(helper, level);
        final ServerPlayer caster = ThunderBlinkGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011395",
                "ThunderImmediateRecast", new BlockPos(3, 3, 8), -90.0F, 0.0F
        );
        final CultivationData data = ThunderBlinkGameTestFixtures.preparePlayer(
                helper, caster, 66L, 0, Spell.THUNDER_BLINK
        );
        final Vec3 initial = caster.m_20182_();
        final List<ThunderBlinkStrikeEntity> owned = new ArrayList<>();
        // Teardown covers both the controllers the test collected and any still-active controller
        // found by owner id. Each is removed outright if expire did not already mark it removed.
        // The lock is cleared in case a check failed before the explicit clear.
        final Runnable cleanup = () -> {
            for (final ThunderBlinkStrikeEntity effect : owned) {
                effect.expire();
                if (!effect.m_213877_()) {
                    effect.m_146870_();
                }
            }
            for (final ThunderBlinkStrikeEntity effect : ownedEffects(level, caster.m_20148_())) {
                effect.expire();
                if (!effect.m_213877_()) {
                    effect.m_146870_();
                }
            }
            SpiritLockHandler.clearEntityLock(caster);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        };

        try {
            final Item book = ModItems.spellBookItem(Spell.THUNDER_BLINK);
            helper.m_246336_(book != null, "Thunder Blink must expose its registered spell book");
            // lockEntity must report success before the rejection is checked. Otherwise a
            // rejection could come from some other cause.
            helper.m_246336_(SpiritLockHandler.lockEntity(caster), "The caster fixture must enter the production Spirit Lock state");
            // The rejected production cast must leave everything as it was: Qi still 66, position
            // within tolerance, no active owned controller, and no cooldown on the spell book.
            helper.m_246336_(
                    !CastSpellPacket.tryExecuteActiveSpell(caster, Spell.THUNDER_BLINK)
                            && data.getCurrentQi() == 66L
                            && caster.m_20182_().m_82554_(initial) < POSITION_EPSILON
                            && ownedEffects(level, caster.m_20148_()).isEmpty()
                            && !caster.m_36335_().m_41519_(book),
                    "Spirit Lock must reject Thunder Blink without Qi, movement, controller, or book overlay"
            );
            SpiritLockHandler.clearEntityLock(caster);

            // The technique must be equipped before the PRESS, since the input handler casts
            // whatever is equipped. The caster faces +x, yet it must move more than 15 blocks
            // along the coordinate compared with f_82481_. The direction therefore comes from
            // input byte 8, which the message calls RIGHT, not from the crosshair.
            data.setEquippedEscapeTechniqueId(Spell.THUNDER_BLINK.id());
            EscapeTechniqueInputHandler.handle(caster, EscapeTechniqueInput.Action.PRESS, (byte) 8);
            final List<ThunderBlinkStrikeEntity> first = ownedEffects(level, caster.m_20148_());
            helper.m_246336_(
                    first.size() == 1
                            && caster.m_20189_() > initial.f_82481_ + 15.0D,
                    "The first paid dedicated cast must create one controller and blink along RIGHT movement intent rather than the crosshair"
            );
            owned.addAll(first);
            first.forEach(effect -> markEffect(helper, effect));
            final long qiAfterFirst = data.getCurrentQi();
            helper.m_246336_(
                    qiAfterFirst == 44L && !caster.m_36335_().m_41519_(book),
                    "A committed cast must deduct 22 Qi without a book overlay"
            );

            // While the first controller is still live, the production path must refuse without
            // touching Qi (44), the controller count (1) or the book cooldown.
            helper.m_246336_(
                    !CastSpellPacket.tryExecuteActiveSpell(caster, Spell.THUNDER_BLINK)
                            && data.getCurrentQi() == qiAfterFirst
                            && ownedEffects(level, caster.m_20148_()).size() == 1
                            && !caster.m_36335_().m_41519_(book),
                    "The live delayed-strike controller must reject overlap without Qi or overlay side effects"
            );
            // A direct handler call confirms the refusal cause. success is false and the reason is
            // ACTIVE, not some Qi or terrain failure.
            final ThunderBlinkHandler.CastResult activeResult = ThunderBlinkHandler.cast(
                    caster, caster.m_20154_()
            );
            helper.m_246336_(
                    !activeResult.success()
                            && activeResult.reason() == ThunderBlinkHandler.FailureReason.ACTIVE,
                    "The handler must identify the pending controller as the sole overlap blocker"
            );

            // MANUAL expiry ends the pending controller. The caster is then returned to its
            // starting point with zero velocity and zero fall distance, so the recast runs from
            // the same open lane as the first cast.
            first.get(0).expire(ThunderBlinkStrikeEntity.ExpirationReason.MANUAL);
            caster.m_6021_(initial.f_82479_, initial.f_82480_, initial.f_82481_);
            caster.m_20256_(Vec3.f_82478_);
            caster.f_19789_ = 0.0F;
            helper.m_246336_(
                    CastSpellPacket.tryExecuteActiveSpell(caster, Spell.THUNDER_BLINK),
                    "Terminating the delayed controller must permit an immediate production recast"
            );
            // activeEffect is the handler's own lookup. The recast must produce a different,
            // unremoved, active controller. The diagnostic reports the state of the first one if
            // the lookup instead returned it or nothing.
            final ThunderBlinkStrikeEntity second = ThunderBlinkHandler.activeEffect(caster);
            helper.m_246336_(
                    second != null && second != first.get(0) && !second.m_213877_() && second.isEffectActive(),
                    "The immediate recast must own exactly one fresh delayed-strike controller; visible="
                            + ownedEffects(level, caster.m_20148_()).size()
                            + ", firstRemoved=" + first.get(0).m_213877_()
                            + ", firstActive=" + first.get(0).isEffectActive()
                            + ", firstReason=" + first.get(0).expirationReason()
                            + ", indexed=" + describeEffect(second)
            );
            owned.add(second);
            markEffect(helper, second);
            // 44 minus one more 22 leaves 22, and the book still carries no cooldown.
            helper.m_246336_(
                    data.getCurrentQi() == 22L && !caster.m_36335_().m_41519_(book),
                    "The immediate recast must charge exactly one second 22-Qi payment and stay overlay-free"
            );
            helper.m_177412_();
        } finally {
            cleanup.run();
        }
    }

    /**
     * The test drives a press-then-hold cruise tick by tick. The Qi path is 100, then 78 after the
     * PRESS, 56 on the first HOLD, and 34 once the first segment settles and the next is prepaid.
     * It then stays 34 through the turn, the release, the glide and the boundary stop. Active
     * controllers owned by the caster rise from 1 to 2 to 3 as each segment settles.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "thunderBlinkCoreBatch",
            m_177047_ = 2L,
            m_177042_ = 120
    )
    public static void dedicatedHoldCruiseChainsPrepaidSegmentsAndGlidesToBoundaryOnRelease(
            final GameTestHelper helper
    ) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        ThunderBlinkGameTestFixtures.prepareFlatGround(helper, level);
        final ServerPlayer caster = ThunderBlinkGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011398",
                "ThunderHoldCruise", new BlockPos(3, 3, 8), -90.0F, 0.0F
        );
        final CultivationData data = ThunderBlinkGameTestFixtures.preparePlayer(
                helper, caster, 100L, 0, Spell.THUNDER_BLINK
        );
        data.setEquippedEscapeTechniqueId(Spell.THUNDER_BLINK.id());
        final Vec3 initial = caster.m_20182_();
        final List<ThunderBlinkStrikeEntity> tracked = new ArrayList<>();
        final Runnable cleanup = () -> {
            for (final ThunderBlinkStrikeEntity effect : tracked) {
                effect.expire();
                if (!effect.m_213877_()) {
                    effect.m_146870_();
                }
            }
            for (final ThunderBlinkStrikeEntity effect : ownedEffects(level, caster.m_20148_())) {
                effect.expire();
                if (!effect.m_213877_()) {
                    effect.m_146870_();
                }
            }
            ThunderBlinkCruiseHandler.clearForGameTest(caster);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        };
        final boolean[] finished = {false};
        boolean scheduled = false;
        try {
            // A HOLD without a prior successful PRESS is inert.
            ThunderBlinkCruiseHandler.handleHoldHeartbeat(caster, (byte) 8);
            // The handler's player tick runs after the HOLD so that a cruise wrongly started by
            // the heartbeat would also have moved the caster or spent Qi.
            cruisePlayerTick(caster);
            helper.m_246336_(
                    !ThunderBlinkCruiseHandler.isCruising(caster)
                            && data.getCurrentQi() == 100L
                            && caster.m_20182_().m_82554_(initial) < POSITION_EPSILON,
                    "A HOLD heartbeat without a successful PRESS must never start a cruise"
            );

            // One paid PRESS blinks ~16 blocks along the held intent.
            EscapeTechniqueInputHandler.handle(caster, EscapeTechniqueInput.Action.PRESS, (byte) 8);
            final List<ThunderBlinkStrikeEntity> pressEffects = ownedEffects(level, caster.m_20148_());
            helper.m_246336_(
                    pressEffects.size() == 1
                            && caster.m_20189_() > initial.f_82481_ + 15.0D
                            && data.getCurrentQi() == 78L
                            && !ThunderBlinkCruiseHandler.isCruising(caster),
                    "The paid PRESS must blink ~16 blocks along RIGHT for exactly 22 Qi without entering cruise; qi="
                            + data.getCurrentQi()
            );
            adoptCruiseEffects(helper, tracked, pressEffects);
            // Fall distance is set to 4 so the first heartbeat's reset to zero is visible to the
            // check inside the loop.
            caster.f_19789_ = 4.0F;
            final Vec3 postBlink = caster.m_20182_();

            // Live HOLD heartbeat drives the full cruise physics; settle at the +16 boundary.
            final long[] lastGameTime = {Long.MIN_VALUE};
            final int[] tick = {0};
            final Vec3[] settlePos = {null};
            final Vec3[] stopPos = {null};
            helper.m_177423_(() -> {
                if (finished[0]) {
                    return;
                }
                final long now = level.m_46467_();
                if (now == lastGameTime[0]) {
                    return;
                }
                lastGameTime[0] = now;
                final int t = ++tick[0];
                try {
                    // Ticks 1 to 10 send HOLD with byte 32. Tick 1 must start the cruise and
                    // prepay: 78 - 22 = 56. Every tick must keep fall distance at 0. Tick 10 must
                    // have carried the caster 14 to 16.5 blocks from postBlink and prepaid the
                    // next segment: 56 - 22 = 34.
                    if (t <= 10) {
                        EscapeTechniqueInputHandler.handle(caster, EscapeTechniqueInput.Action.HOLD, (byte) 32);
                        cruisePlayerTick(caster);
                        if (t == 1) {
                            helper.m_246336_(
                                    ThunderBlinkCruiseHandler.isCruising(caster)
                                            && data.getCurrentQi() == 56L,
                                    "The first real heartbeat must start the cruise and prepay its 22-Qi segment (44 total); qi="
                                            + data.getCurrentQi()
                            );
                        }
                        helper.m_246336_(
                                ThunderBlinkCruiseHandler.isCruising(caster)
                                        && caster.f_19789_ == 0.0F,
                                "The held cruise must stay alive with fallDistance pinned to zero; tick=" + t
                        );
                        if (t == 10) {
                            settlePos[0] = caster.m_20182_();
                            final double travelled = caster.m_20186_() - postBlink.f_82480_;
                            helper.m_246336_(
                                    travelled >= 14.0D
                                            && travelled <= 16.5D
                                            && data.getCurrentQi() == 34L
                                            && ThunderBlinkCruiseHandler.isCruising(caster),
                                    "Ten held ticks must finish the first 16-block segment and prepay the next one (66 total); travelled="
                                            + travelled + ", qi=" + data.getCurrentQi()
                            );
                        }
                        return;
                    }
                    // Tick 11 has no return here. After counting carriers it falls through into
                    // the LEFT branch below, so the same tick both checks the new carrier and
                    // sends the first LEFT heartbeat.
                    if (t == 11) {
                        // The settled first segment enqueued a delayed dual-strike carrier.
                        final List<ThunderBlinkStrikeEntity> visible = ownedEffects(level, caster.m_20148_());
                        boolean segmentCarrier = false;
                        for (final ThunderBlinkStrikeEntity effect : visible) {
                            // The carrier is matched by endpoints within 0.5 of postBlink and
                            // settlePos, so the count of 2 must include one controller that spans
                            // exactly the first cruise segment.
                            if (effect.start().m_82554_(postBlink) < 0.5D
                                    && effect.end().m_82554_(settlePos[0]) < 0.5D) {
                                segmentCarrier = true;
                            }
                        }
                        helper.m_246336_(
                                visible.size() == 2 && segmentCarrier,
                                "The settled first segment must add exactly one delayed dual-strike carrier spanning its start and end; visible="
                                        + visible.size()
                        );
                        adoptCruiseEffects(helper, tracked, visible);
                    }
                    // Ticks 11 to 13 send HOLD with byte 4, which the message calls LEFT. Already
                    // on tick 11 the coordinate that RIGHT increased must drop by at least one
                    // block. The coordinate checked against settlePos f_82480_ must stay within
                    // 0.25.
                    if (t <= 13) {
                        // LEFT is held for three heartbeats; the first one must already turn.
                        final double zBefore = caster.m_20189_();
                        EscapeTechniqueInputHandler.handle(caster, EscapeTechniqueInput.Action.HOLD, (byte) 4);
                        cruisePlayerTick(caster);
                        if (t == 11) {
                            helper.m_246336_(
                                    caster.m_20189_() <= zBefore - 1.0D
                                            && Math.abs(caster.m_20186_() - settlePos[0].f_82480_) < 0.25D,
                                    "A held LEFT heartbeat must turn within the same tick without vertical drift; turn="
                                            + (zBefore - caster.m_20189_())
                            );
                        }
                        return;
                    }
                    // Tick 14 sends RELEASE and checks that the cruise is still alive before
                    // advancing it. A release that ended the session at once would therefore fail
                    // before any glide.
                    if (t == 14) {
                        // RELEASE never cuts the prepaid segment short; momentum then glides it out.
                        EscapeTechniqueInputHandler.handle(caster, EscapeTechniqueInput.Action.RELEASE, (byte) 0);
                        helper.m_246336_(
                                ThunderBlinkCruiseHandler.isCruising(caster),
                                "RELEASE must never cut the prepaid cruise segment short"
                        );
                        cruisePlayerTick(caster);
                        return;
                    }
                    // Ticks 15 to 19 only advance physics. The cruise must stay alive with Qi at
                    // 34 and fall distance at 0, so no payment happens while gliding on prepaid
                    // Qi.
                    if (t <= 19) {
                        cruisePlayerTick(caster);
                        helper.m_246336_(
                                ThunderBlinkCruiseHandler.isCruising(caster)
                                        && data.getCurrentQi() == 34L
                                        && caster.f_19789_ == 0.0F,
                                "The released cruise must keep gliding on its prepaid Qi toward the segment boundary; tick="
                                        + t
                        );
                        return;
                    }
                    // Tick 20 must find the cruise closed, Qi still 34, and the caster at least 14
                    // blocks back along that coordinate from settlePos with no drift on the other
                    // axis. That makes two cruise payments in all and no third.
                    if (t == 20) {
                        // The segment boundary ends the cruise without a further payment.
                        cruisePlayerTick(caster);
                        stopPos[0] = caster.m_20182_();
                        helper.m_246336_(
                                !ThunderBlinkCruiseHandler.isCruising(caster)
                                        && data.getCurrentQi() == 34L
                                        && settlePos[0].f_82481_ - stopPos[0].f_82481_ >= 14.0D
                                        && Math.abs(stopPos[0].f_82480_ - settlePos[0].f_82480_) < 0.25D,
                                "The prepaid segment must settle exactly at its 16-block boundary and stop without a third cruise payment; qi="
                                        + data.getCurrentQi() + ", turn=" + (settlePos[0].f_82481_ - stopPos[0].f_82481_)
                        );
                        return;
                    }
                    // Tick 21 requires the third carrier for the finished second segment. It then
                    // sends a late HOLD with byte 8, which must not reopen the closed session.
                    if (t == 21) {
                        final List<ThunderBlinkStrikeEntity> visible = ownedEffects(level, caster.m_20148_());
                        helper.m_246336_(
                                visible.size() == 3,
                                "The boundary settlement must add the final segment carrier; visible=" + visible.size()
                        );
                        adoptCruiseEffects(helper, tracked, visible);
                        EscapeTechniqueInputHandler.handle(caster, EscapeTechniqueInput.Action.HOLD, (byte) 8);
                        cruisePlayerTick(caster);
                        helper.m_246336_(
                                !ThunderBlinkCruiseHandler.isCruising(caster),
                                "A late heartbeat after the boundary stop must never revive the closed session"
                        );
                        return;
                    }
                    // From tick 22 on, one more player tick must change neither Qi nor position.
                    // Success is then reported on the first such tick.
                    cruisePlayerTick(caster);
                    helper.m_246336_(
                            !ThunderBlinkCruiseHandler.isCruising(caster)
                                    && data.getCurrentQi() == 34L
                                    && caster.m_20182_().m_82554_(stopPos[0]) < POSITION_EPSILON,
                            "After the boundary stop neither Qi nor caster position may change again; qi="
                                    + data.getCurrentQi()
                    );
                    finished[0] = true;
                    cleanup.run();
                    helper.m_177412_();
                } catch (final RuntimeException | Error lambdaFailure) {
                    finished[0] = true;
                    cleanup.run();
                    throw lambdaFailure;
                }
            });
            scheduled = true;
        } finally {
            if (!scheduled) {
                finished[0] = true;
                cleanup.run();
            }
        }
    }

    /**
     * The caster is frozen in time stasis while its controller's active age is 2. The test checks
     * that the age, the probe's transition count and the target's health do not move while the
     * caster is stopped. After thawing, the age must resume from 2 without gaps, and the strike
     * must still land at age ten.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "thunderBlinkCoreBatch",
            m_177047_ = 2L,
            m_177042_ = 85
    )
    public static void timeStasisFreezesPendingActiveAgeAndResumesContiguously(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        ThunderBlinkGameTestFixtures.prepareFlatGround(helper, level);
        final ServerPlayer caster = ThunderBlinkGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011396", "ThunderStasis", new BlockPos(3, 3, 8), -90.0F, 0.0F
        );
        ThunderBlinkGameTestFixtures.preparePlayer(helper, caster, 100L, 0, Spell.THUNDER_BLINK);
        final Zombie target = ThunderBlinkGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(3, 3, 10), "stasis start target"
        );
        final float healthBefore = target.m_21223_();
        final boolean[] stasisRequested = {false};
        final boolean[] stasisSucceeded = {false};
        final int[] stoppedTickObservations = {0};
        final int[] frozenAge = {-1};
        final int[] frozenTransitionCount = {-1};

        final ThunderBlinkHandler.CastResult cast = ThunderBlinkHandler.cast(
                caster, new Vec3(1.0D, 0.0D, 0.0D)
        );
        final ThunderBlinkStrikeEntity effect = requireEffect(
                helper, cast, "Stasis Thunder Blink must commit"
        );
        markEffect(helper, effect);
        // The observer fires once, on the first step that reaches age 2. transitionCount already
        // includes that step because the probe records before calling the observer. If the record
        // is 0→1 and 1→2, frozenTransitionCount is 2 and the first thawed entry must read 2→3.
        final StrikeProbe probe = observe(effect, caster, (source, entity, previousAge, currentAge) -> {
            if (currentAge != 2 || stasisRequested[0]) {
                return;
            }
            stasisRequested[0] = true;
            frozenAge[0] = currentAge;
            frozenTransitionCount[0] = source.transitionCount();
            stasisSucceeded[0] = TimeStasisHandler.stopEntityForGameTest(caster, 12);
        });
        // Stasis is cleared before the controller expires, so a failed test does not leave the
        // caster stopped in the shared level.
        final Runnable cleanup = () -> {
            effect.removeLifecycleListenerForGameTest(probe);
            TimeStasisHandler.clearEntityRuntime(caster);
            effect.expire();
            target.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        };
        final boolean[] finished = {false};
        boolean scheduled = false;
        try {
            helper.m_177423_(() -> {
                if (finished[0]) {
                    return;
                }
                try {
                    // Nothing is checked until the observer has requested stasis. After that,
                    // every call first requires that the stop call reported success.
                    if (!stasisRequested[0]) {
                        return;
                    }
                    helper.m_246336_(stasisSucceeded[0], "The active-age event must enter production time stasis");
                    // While stopped, the age must equal frozenAge, no new transitions may appear,
                    // the strike must not have resolved, and the target must be unharmed. Each
                    // such tick is counted.
                    if (TimeStasisHandler.isEntityStopped(caster)) {
                        stoppedTickObservations[0]++;
                        helper.m_246336_(
                                effect.activeAge() == frozenAge[0]
                                        && probe.transitionCount() == frozenTransitionCount[0]
                                        && !probe.strikesResolved()
                                        && Math.abs(target.m_21223_() - healthBefore) < DAMAGE_EPSILON,
                                "Stopped time must freeze pending active age and keep telegraphs harmless"
                        );
                        return;
                    }

                    // After thaw, every entry from frozenTransitionCount on is rechecked against
                    // the chain from frozenAge on each call. A skipped or repeated age fails on
                    // the first call that sees it.
                    assertContiguousResume(helper, probe, frozenTransitionCount[0], frozenAge[0]);
                    if (!probe.strikesResolved()) {
                        return;
                    }
                    // At least two stopped observations prove the freeze lasted across ticks.
                    // advancedWhileStopped must stay false even for age steps the lambda did not
                    // observe directly.
                    helper.m_246336_(
                            stoppedTickObservations[0] >= 2
                                    && !probe.advancedWhileStopped()
                                    && probe.strikeAge() == 10,
                            "Thaw must resume the same clock and strike at active age ten; "
                                    + probe.diagnostic()
                    );
                    assertDamage(helper, target, healthBefore, effect.attemptedDamage(), "thawed start target");
                    finished[0] = true;
                    cleanup.run();
                    helper.m_177412_();
                } catch (final RuntimeException | Error lambdaFailure) {
                    finished[0] = true;
                    cleanup.run();
                    throw lambdaFailure;
                }
            });
            scheduled = true;
        } finally {
            if (!scheduled) {
                finished[0] = true;
                cleanup.run();
            }
        }
    }

    /**
     * A 20×5×5 block volume covering both lanes is recorded before the cast. After the strike it
     * is compared, and fire is counted, once the controller reaches active age 12. The witness
     * husk near the end point confirms that a real strike happened there.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "thunderBlinkRulingBatch",
            m_177047_ = 2L,
            m_177042_ = 60
    )
    public static void delayedLightningChangesNoBlocksAndCreatesNoFire(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        ThunderBlinkGameTestFixtures.prepareFlatGround(helper, level);
        final ServerPlayer caster = ThunderBlinkGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011397", "ThunderTerrain", new BlockPos(3, 3, 8), -90.0F, 0.0F
        );
        ThunderBlinkGameTestFixtures.preparePlayer(helper, caster, 100L, 0, Spell.THUNDER_BLINK);
        final Zombie target = ThunderBlinkGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(19, 3, 10), "terrain strike witness"
        );
        final Map<BlockPos, BlockState> snapshot = snapshotVolume(helper, level);

        final ThunderBlinkHandler.CastResult cast = ThunderBlinkHandler.cast(
                caster, new Vec3(1.0D, 0.0D, 0.0D)
        );
        final ThunderBlinkStrikeEntity effect = requireEffect(
                helper, cast, "Terrain-safety Thunder Blink must commit"
        );
        markEffect(helper, effect);
        final StrikeProbe probe = observe(effect, caster, null);
        final Runnable cleanup = () -> {
            effect.removeLifecycleListenerForGameTest(probe);
            effect.expire();
            target.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        };
        final boolean[] finished = {false};
        boolean scheduled = false;
        try {
            helper.m_177423_(() -> {
                // Waiting until age 12 leaves two further active ticks after the strike, so late
                // block or fire changes from the strike are also seen.
                if (finished[0] || !probe.strikesResolved() || effect.activeAge() < 12) {
                    return;
                }
                try {
                    // The end strike must hurt exactly one entity, and the witness's m_20094_ must
                    // not be positive.
                    helper.m_246336_(
                            probe.strikeResult().end().hurtCount() == 1 && target.m_20094_() <= 0,
                            "The witness must receive a real non-igniting end strike"
                    );
                    assertSnapshot(helper, level, snapshot);
                    helper.m_246336_(
                            countFire(level, snapshot.keySet()) == 0,
                            "Visual-only lightning must not create any fire block"
                    );
                    finished[0] = true;
                    cleanup.run();
                    helper.m_177412_();
                } catch (final RuntimeException | Error lambdaFailure) {
                    finished[0] = true;
                    cleanup.run();
                    throw lambdaFailure;
                }
            });
            scheduled = true;
        } finally {
            if (!scheduled) {
                finished[0] = true;
                cleanup.run();
            }
        }
    }

    /**
     * Two NPCs with 100 Qi each cast at a husk one block east of them. The one at full health must
     * end more than 10 blocks further along +x. The one lowered to a quarter of maximum health
     * must end more than 10 blocks back along -x. Both must pay 22 Qi, and both start-point husks
     * must still take the delayed start strike.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "thunderBlinkNpcBatch",
            m_177047_ = 2L,
            m_177042_ = 70
    )
    public static void npcAdvancesAtNormalHealthRetreatsAtLowHealthAndStillStrikes(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        ThunderBlinkGameTestFixtures.prepareFlatGround(helper, level);
        final WanderingCultivatorEntity advancing = ThunderBlinkGameTestFixtures.createThunderNpc(
                helper, level, new BlockPos(3, 3, 5), "advancing Thunder Blink NPC", 100L
        );
        final Zombie advanceTarget = ThunderBlinkGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(4, 3, 5), "advance target"
        );
        final WanderingCultivatorEntity retreating = ThunderBlinkGameTestFixtures.createThunderNpc(
                helper, level, new BlockPos(18, 3, 12), "retreating Thunder Blink NPC", 100L
        );
        final Zombie retreatTarget = ThunderBlinkGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(19, 3, 12), "retreat target"
        );
        // Both husks are made durable before any cast, so they survive and stay beside the start
        // points until the strikes resolve.
        prepareDurableDamageWitness(helper, advanceTarget, "advance target");
        prepareDurableDamageWitness(helper, retreatTarget, "retreat target");
        // The health floor of 1 keeps the NPC alive when a quarter of maximum rounds very low. For
        // example, maximum 20 gives 5, and maximum 2 gives 1 rather than 0.5.
        retreating.m_21153_(Math.max(1.0F, retreating.m_21233_() * 0.25F));
        final Vec3 advanceStart = advancing.m_20182_();
        final Vec3 retreatStart = retreating.m_20182_();
        final float advanceHealthBefore = advanceTarget.m_21223_();
        final float retreatHealthBefore = retreatTarget.m_21223_();
        final long advanceQiBefore = advancing.getCurrentQi();
        final long retreatQiBefore = retreating.getCurrentQi();
        // Costs are read from NpcSpellCaster before casting. The Qi check below compares each drop
        // with these values and also requires both to equal 22.
        final long advanceCost = NpcSpellCaster.spellCost(advancing, Spell.THUNDER_BLINK);
        final long retreatCost = NpcSpellCaster.spellCost(retreating, Spell.THUNDER_BLINK);

        final NpcSpellCaster.CastOutcome advanceOutcome = NpcSpellCaster.castWithOutcome(
                advancing, Spell.THUNDER_BLINK, advanceTarget
        );
        final NpcSpellCaster.CastOutcome retreatOutcome = NpcSpellCaster.castWithOutcome(
                retreating, Spell.THUNDER_BLINK, retreatTarget
        );
        final List<ThunderBlinkStrikeEntity> advanceEffects =
                advanceOutcome.spawnedEntitiesOfType(ThunderBlinkStrikeEntity.class);
        final List<ThunderBlinkStrikeEntity> retreatEffects =
                retreatOutcome.spawnedEntitiesOfType(ThunderBlinkStrikeEntity.class);
        // Without exactly one committed handle per NPC there is nothing to observe. Entities are
        // removed, m_177284_ is called with the message, and the method returns before any probe
        // or lambda exists.
        if (!advanceOutcome.success() || !retreatOutcome.success()
                || advanceEffects.size() != 1 || retreatEffects.size() != 1) {
            advancing.m_146870_();
            retreating.m_146870_();
            advanceTarget.m_146870_();
            retreatTarget.m_146870_();
            helper.m_177284_("Both NPC policies must return exactly one committed Thunder Blink handle");
            return;
        }
        final ThunderBlinkStrikeEntity advanceEffect = advanceEffects.get(0);
        final ThunderBlinkStrikeEntity retreatEffect = retreatEffects.get(0);
        markEffect(helper, advanceEffect);
        markEffect(helper, retreatEffect);
        final StrikeProbe advanceProbe = observe(advanceEffect, advancing, null);
        final StrikeProbe retreatProbe = observe(retreatEffect, retreating, null);
        final Runnable cleanup = () -> {
            advanceEffect.removeLifecycleListenerForGameTest(advanceProbe);
            retreatEffect.removeLifecycleListenerForGameTest(retreatProbe);
            advanceEffect.expire();
            retreatEffect.expire();
            advancing.m_146870_();
            retreating.m_146870_();
            advanceTarget.m_146870_();
            retreatTarget.m_146870_();
        };
        final boolean[] finished = {false};
        boolean scheduled = false;
        try {
            helper.m_246336_(
                    advancing.m_20185_() > advanceStart.f_82479_ + 10.0D
                            && retreating.m_20185_() < retreatStart.f_82479_ - 10.0D,
                    "Normal-health NPCs must blink toward targets while low-health NPCs retreat"
            );
            helper.m_246336_(
                    advancing.getCurrentQi() == advanceQiBefore - advanceCost
                            && retreating.getCurrentQi() == retreatQiBefore - retreatCost
                            && advanceCost == 22L && retreatCost == 22L,
                    "Each committed NPC blink must deduct its one 22-Qi transaction"
            );

            helper.m_177423_(() -> {
                if (finished[0] || !advanceProbe.strikesResolved() || !retreatProbe.strikesResolved()) {
                    return;
                }
                try {
                    // The start hurt counts need only reach one, not exactly one, because other
                    // fixtures in the same batch may stand inside an NPC's start circle. The
                    // distance diagnostics of each witness help tell those cases apart.
                    helper.m_246336_(
                            advanceProbe.strikeAge() == 10
                                    && retreatProbe.strikeAge() == 10
                                    && advanceProbe.strikeResult().start().hurtCount() >= 1
                                    && retreatProbe.strikeResult().start().hurtCount() >= 1,
                            "Both NPC direction policies must retain the same dual-strike controller; "
                                    + "nearby concurrent fixtures may be additional valid AoE hits; "
                                    + "advanceAge=" + advanceProbe.strikeAge()
                                    + ", retreatAge=" + retreatProbe.strikeAge()
                                    + ", advanceStart=" + advanceProbe.strikeResult().start()
                                    + ", retreatStart=" + retreatProbe.strikeResult().start()
                                    + ", advanceTarget=" + describeWitness(advanceTarget, advanceEffect.start())
                                    + ", retreatTarget=" + describeWitness(retreatTarget, retreatEffect.start())
                    );
                    helper.m_246336_(
                            advanceTarget.m_21223_() < advanceHealthBefore
                                    && retreatTarget.m_21223_() < retreatHealthBefore,
                            "Targets beside both NPC start points must receive the delayed start strike"
                    );
                    finished[0] = true;
                    cleanup.run();
                    helper.m_177412_();
                } catch (final RuntimeException | Error lambdaFailure) {
                    finished[0] = true;
                    cleanup.run();
                    throw lambdaFailure;
                }
            });
            scheduled = true;
        } finally {
            if (!scheduled) {
                finished[0] = true;
                cleanup.run();
            }
        }
    }

    /**
     * Raises the target's maximum-health attribute to 1000 and refills its current health to
     * match, then sets knockback resistance to 1. An early return when the health attribute is
     * absent skips the knockback step entirely.
     */
    private static void prepareDurableDamageWitness(
            final GameTestHelper helper, final Zombie target, final String label
    ) {
        final AttributeInstance maxHealth = target.m_21051_(Attributes.f_22276_);
        helper.m_246336_(maxHealth != null, label + " must expose the vanilla maximum-health attribute");
        if (maxHealth == null) {
            return;
        }
        maxHealth.m_22100_(1_000.0D);
        target.m_21153_(target.m_21233_());
        final AttributeInstance knockbackResistance = target.m_21051_(Attributes.f_22278_);
        helper.m_246336_(
                knockbackResistance != null,
                label + " must expose the vanilla knockback-resistance attribute"
        );
        if (knockbackResistance != null) {
            knockbackResistance.m_22100_(1.0D);
        }
    }

    /**
     * Builds a failure message string. It gives the target's liveness and removal state, the
     * centre of its bounding box, its health, and the squared distance from that centre to the
     * strike centre, for comparison with a squared strike radius.
     */
    private static String describeWitness(final Zombie target, final Vec3 strikeCenter) {
        final Vec3 center = target.m_20191_().m_82399_();
        return "alive=" + target.m_6084_() + ", removed=" + target.m_213877_()
                + ", center=" + center + ", health=" + target.m_21223_()
                + ", distanceSqr=" + center.m_82557_(strikeCenter);
    }

    /**
     * Returns the controller only when the result is non-null, successful and holds an effect, so
     * callers never receive null. Otherwise it calls m_177284_ with the result attached and
     * throws, so the caller stops even if that call returns normally.
     */
    private static ThunderBlinkStrikeEntity requireEffect(
            final GameTestHelper helper,
            final ThunderBlinkHandler.CastResult result,
            final String message
    ) {
        final ThunderBlinkStrikeEntity effect = result == null ? null : result.effect();
        if (result != null && result.success() && effect != null) {
            return effect;
        }
        helper.m_177284_(message + "; result=" + result);
        throw new IllegalStateException(message);
    }

    /**
     * Every controller is tagged with the same fixture key, so cruise carriers adopted later get
     * the same marking as controllers returned from a cast.
     */
    private static void markEffect(final GameTestHelper helper, final ThunderBlinkStrikeEntity effect) {
        GameTestEntityIsolationHooks.markFixture(
                helper, effect, "teldavo_gametest:thunder_blink_fixture"
        );
    }

    /**
     * The caller keeps the returned probe, because teardown must pass this same instance to
     * removeLifecycleListenerForGameTest.
     */
    private static StrikeProbe observe(
            final ThunderBlinkStrikeEntity effect,
            final Entity owner,
            final AgeObserver observer
    ) {
        final StrikeProbe probe = new StrikeProbe(effect, owner, observer);
        effect.addLifecycleListenerForGameTest(probe);
        return probe;
    }

    /**
     * Scans every entity in the level on each call. ownerId.equals receives the controller's owner
     * id as the argument, so a controller without an owner simply does not match. Expired
     * controllers are excluded even before removal.
     */
    private static List<ThunderBlinkStrikeEntity> ownedEffects(
            final ServerLevel level,
            final UUID ownerId
    ) {
        final List<ThunderBlinkStrikeEntity> effects = new ArrayList<>();
        level.m_8583_().forEach(entity -> {
            if (entity instanceof ThunderBlinkStrikeEntity effect
                    && ownerId.equals(effect.ownerUuid()) && effect.isEffectActive()) {
                effects.add(effect);
            }
        });
        return effects;
    }

    /**
     * Gives "null" for a missing controller. Otherwise it gives the entity id, the removed flag,
     * the active flag and the expiration reason for diagnostics.
     */
    private static String describeEffect(final ThunderBlinkStrikeEntity effect) {
        if (effect == null) {
            return "null";
        }
        return "id=" + effect.m_19879_()
                + "/removed=" + effect.m_213877_()
                + "/active=" + effect.isEffectActive()
                + "/reason=" + effect.expirationReason();
    }

    /**
     * Loss is the baseline minus current health. With a baseline of 20, current health of 12 and
     * an expected loss of 8, the difference is 0 and the check passes.
     */
    private static void assertDamage(
            final GameTestHelper helper,
            final Zombie target,
            final float before,
            final float expected,
            final String label
    ) {
        final float actual = before - target.m_21223_();
        helper.m_246336_(
                Math.abs(actual - expected) < DAMAGE_EPSILON,
                label + " should lose exactly " + expected + " health, but lost " + actual
        );
    }

    /**
     * startIndex may equal the list size, which means no thawed steps yet and an empty loop. Each
     * entry must continue from the previous one's currentAge by exactly one. With frozenAge 2, the
     * entries must read 2→3, 3→4 and so on.
     */
    private static void assertContiguousResume(
            final GameTestHelper helper, final StrikeProbe probe, final int startIndex, final int frozenAge
    ) {
        final List<AgeTransition> transitions = probe.transitions();
        helper.m_246336_(
                startIndex >= 0 && startIndex <= transitions.size(),
                "The thaw cursor must remain inside the active-age event stream"
        );
        int expectedPrevious = frozenAge;
        for (int index = startIndex; index < transitions.size(); index++) {
            final AgeTransition transition = transitions.get(index);
            helper.m_246336_(
                    transition.previousAge() == expectedPrevious
                            && transition.currentAge() == expectedPrevious + 1,
                    "Thawed active ages must be contiguous; expected " + expectedPrevious + "->"
                            + (expectedPrevious + 1) + " but saw " + transition.previousAge()
                            + "->" + transition.currentAge()
            );
            expectedPrevious = transition.currentAge();
        }
    }

    /**
     * Covers relative x 1 to 20, y 2 to 6 and z 6 to 10, which is 500 positions. That range
     * includes both endpoint columns and the target row at z=10. LinkedHashMap keeps scan order,
     * so assertSnapshot reports positions in x, y, z order.
     */
    private static Map<BlockPos, BlockState> snapshotVolume(
            final GameTestHelper helper, final ServerLevel level
    ) {
        final Map<BlockPos, BlockState> snapshot = new LinkedHashMap<>();
        for (int x = 1; x <= 20; x++) {
            for (int y = 2; y <= 6; y++) {
                for (int z = 6; z <= 10; z++) {
                    final BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
                    snapshot.put(pos.m_7949_(), level.m_8055_(pos));
                }
            }
        }
        return snapshot;
    }

    /**
     * Compares each recorded state by equality with the current one. Any changed block, including
     * one that turned into fire, fails with its position.
     */
    private static void assertSnapshot(
            final GameTestHelper helper,
            final ServerLevel level,
            final Map<BlockPos, BlockState> snapshot
    ) {
        for (final Map.Entry<BlockPos, BlockState> entry : snapshot.entrySet()) {
            helper.m_246336_(
                    level.m_8055_(entry.getKey()).equals(entry.getValue()),
                    "Thunder Blink must not change block state at " + entry.getKey()
            );
        }
    }

    /**
     * Counts positions whose current state is either of the two blocks tested. Only snapshot
     * positions are examined, so fire outside the recorded volume is not counted.
     */
    private static int countFire(final ServerLevel level, final Iterable<BlockPos> positions) {
        int count = 0;
        for (final BlockPos pos : positions) {
            if (level.m_8055_(pos).m_60713_(Blocks.f_50083_)
                    || level.m_8055_(pos).m_60713_(Blocks.f_50084_)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Drives ThunderBlinkCruiseHandler.onPlayerTick directly with a fresh END-phase event for the
     * caster. The cruise test therefore advances cruise physics a known number of times per game
     * tick.
     */
    private static void cruisePlayerTick(final ServerPlayer caster) {
        ThunderBlinkCruiseHandler.onPlayerTick(
                new TickEvent.PlayerTickEvent(TickEvent.Phase.END, caster)
        );
    }

    /**
     * Tracks and marks every visible carrier that is not tracked yet, so that
     * teardown expires it.
     */
    private static void adoptCruiseEffects(
            final GameTestHelper helper,
            final List<ThunderBlinkStrikeEntity> tracked,
            final List<ThunderBlinkStrikeEntity> visible
    ) {
        for (final ThunderBlinkStrikeEntity effect : visible) {
            if (!tracked.contains(effect)) {
                tracked.add(effect);
                markEffect(helper, effect);
            }
        }
    }

    /**
     * Called by StrikeProbe after it has recorded an age step. The observer therefore sees a
     * transitionCount that already includes that step.
     */
    @FunctionalInterface
    private interface AgeObserver {
        void onAdvanced(
                StrikeProbe probe, ThunderBlinkStrikeEntity source, int previousAge, int currentAge
        );
    }

    /**
     * One recorded active-age step, stored in arrival order in the probe.
     */
    private record AgeTransition(int previousAge, int currentAge) {
    }

    /**
     * Listens to one controller's lifecycle and keeps what tests need after the fact: every age
     * step, the age and result of the strike resolution, the expiry reason and age, and whether
     * any step happened while the owner was in stasis.
     */
    private static final class StrikeProbe implements ThunderBlinkStrikeEntity.LifecycleListener {
        private final ThunderBlinkStrikeEntity effect;
        private final Entity owner;
        private final AgeObserver observer;
        private final List<AgeTransition> transitions = new ArrayList<>();
        /**
         * -1 means unresolved. strikesResolved is true once onStrikesResolved stores any age of
         * zero or more.
         */
        private int strikeAge = -1;
        /**
         * Starts as EMPTY rather than null, so diagnostics and the accessors hold a value before
         * resolution.
         */
        private ThunderBlinkHandler.DualStrikeResult strikeResult = ThunderBlinkHandler.DualStrikeResult.EMPTY;
        /**
         * Reads ACTIVE until onExpired records the real reason, so diagnostics show whether the
         * controller ever expired.
         */
        private ThunderBlinkStrikeEntity.ExpirationReason expirationReason =
                ThunderBlinkStrikeEntity.ExpirationReason.ACTIVE;
        private int expirationAge = -1;
        /**
         * Sticky: once any step happens while the owner is stopped, it stays true for the rest of
         * the test.
         */
        private boolean advancedWhileStopped;

        private StrikeProbe(
                final ThunderBlinkStrikeEntity effect, final Entity owner, final AgeObserver observer
        ) {
            this.effect = effect;
            this.owner = owner;
            this.observer = observer;
        }

        @Override
        public void onActiveAgeAdvanced(
                final ThunderBlinkStrikeEntity source,
                final int previousAge,
                final int currentAge
        ) {
            // Events from any other controller are ignored, so a probe records only the controller
            // it was built for.
            if (source != effect) {
                return;
            }
            // Stasis is checked at the moment of each step. A null owner skips the check, leaving
            // the flag false.
            if (owner != null && TimeStasisHandler.isEntityStopped(owner)) {
                advancedWhileStopped = true;
            }
            transitions.add(new AgeTransition(previousAge, currentAge));
            if (observer != null) {
                observer.onAdvanced(this, source, previousAge, currentAge);
            }
        }

        @Override
        public void onStrikesResolved(
                final ThunderBlinkStrikeEntity source,
                final int activeAge,
                final ThunderBlinkHandler.DualStrikeResult result
        ) {
            if (source != effect) {
                return;
            }
            strikeAge = activeAge;
            // A null result is stored as EMPTY, so strikeResult never returns null after
            // resolution either.
            strikeResult = result == null ? ThunderBlinkHandler.DualStrikeResult.EMPTY : result;
        }

        @Override
        public void onExpired(
                final ThunderBlinkStrikeEntity source,
                final ThunderBlinkStrikeEntity.ExpirationReason reason,
                final int activeAge
        ) {
            if (source != effect) {
                return;
            }
            expirationReason = reason;
            expirationAge = activeAge;
        }

        private boolean strikesResolved() {
            return strikeAge >= 0;
        }

        private int strikeAge() {
            return strikeAge;
        }

        private ThunderBlinkHandler.DualStrikeResult strikeResult() {
            return strikeResult;
        }

        private int transitionCount() {
            return transitions.size();
        }

        /**
         * Returns an immutable copy, so steps recorded while assertContiguousResume iterates
         * cannot change the list it walks.
         */
        private List<AgeTransition> transitions() {
            return List.copyOf(transitions);
        }

        private boolean advancedWhileStopped() {
            return advancedWhileStopped;
        }

        /**
         * Assembles every recorded field into one string for failure messages. The controller's
         * live active age is read at call time, next to the recorded strike age.
         */
        private String diagnostic() {
            return "effectAge=" + effect.activeAge()
                    + ", strikeAge=" + strikeAge
                    + ", strikeResult=" + strikeResult
                    + ", transitions=" + transitions
                    + ", expirationReason=" + expirationReason
                    + ", expirationAge=" + expirationAge;
        }
    }
}
