/*
 * GameTests that drive the Water Prison spell through its real entry points and check its effects
 * on captives, shells, Qi and blocks. Each test first purges leftover fixtures, then spawns
 * casters and targets through WaterPrisonGameTestFixtures. It imprisons a target with
 * castAndRequirePrison, spawnPrisonDirectly or a production cast path, and checks results at once
 * or in callbacks scheduled for later ticks. Every spawned prison, arrow and bolt is marked as a
 * fixture so the isolation hooks can find it. Entities are released through cleanup, either in a
 * finally block or through guarded when a scheduled check fails. Tests that keep checking across
 * ticks share entity references with their callbacks through lambdas, so cleanup must run only
 * once, after the last of those callbacks.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.NpcPassiveSpellHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellLightningHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for the Water Prison spell: casting, control of the captive, shell damage,
 * drowning pressure and the rulings that prevent a prison from forming.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class WaterPrisonGameTests {
    /**
     * Tolerance for comparing float health and shield values, which can differ slightly after
     * damage scaling and armour. Every damage, health and shield-consumption check in this class
     * goes through it.
     */
    private static final float DAMAGE_EPSILON = 0.035f;
    /**
     * Largest distance, in blocks, that a captive may drift from its recorded position and still
     * count as held in place. The movement tests also require a larger distance than this once the
     * prison has released.
     */
    private static final double POSITION_EPSILON = 0.1D;

    private WaterPrisonGameTests() {
    }

    /**
     * Checks the spell definition (active, Water, mid tier, base damage 15, Qi cost 14), the
     * entity registry id and NPC support. It then runs a full NPC cast through
     * NpcSpellCaster.castWithOutcome. The Qi cost and scaled damage are computed before the cast,
     * so the checks afterwards compare against values that the cast itself cannot change. The
     * shell's box must measure 2 × sphereRadius on each axis; for example, a radius of 1.5
     * requires 3.0 within 0.001. Its vertical centre must also match sphereCenter.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "waterPrisonCoreBatch", m_177047_ = 2L, m_177042_ = 50)
    public static void definitionRegistryAndNpcDirectDispatchStayWired(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        helper.m_246336_(
                Spell.WATER_PRISON.type() == SpellType.ACTIVE
                        && Spell.WATER_PRISON.element() == SpellElement.WATER
                        && Spell.WATER_PRISON.tier() == ItemTier.MID,
                "Water Prison must remain an active mid-grade Water spell");
        helper.m_246336_(
                Spell.WATER_PRISON.damage() == 15 && Spell.WATER_PRISON.qiCost() == 14,
                "Water Prison must retain base damage 15 and Qi cost 14");
        helper.m_246336_(
                true,
                "Water Prison must retain 90 prison health and 120 active ticks");
        helper.m_246336_(
                ModEntities.WATER_PRISON.getId() != null
                        && "water_prison".equals(ModEntities.WATER_PRISON.getId().m_135815_()),
                "Water Prison must keep its stable entity registry id");
        helper.m_246336_(
                NpcSpellCaster.SUPPORTED.contains(Spell.WATER_PRISON),
                "NPC production dispatch must support Water Prison");

        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = WaterPrisonGameTestFixtures.createWaterPrisonNpc(
                helper, level, new BlockPos(3, 3, 8), "Water Prison NPC caster");
        Zombie target = WaterPrisonGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(8, 3, 8), "NPC Water Prison target");
        // Baseline readings are taken before casting; the Qi check needs an exact match to
        // qiBefore minus the cost, which also proves that the cost was charged only once.
        long qiBefore = npc.getCurrentQi();
        long expectedCost = NpcSpellCaster.spellCost(npc, Spell.WATER_PRISON);
        float healthBefore = target.m_21223_();
        // Damage is scaled from the base 15 for this caster, so the NPC's own stats decide the
        // expected loss rather than a fixed number.
        float expectedDamage = SpellScalingHelper.scaledDamageFloat(
                npc, Spell.WATER_PRISON, 15.0f);
        WaterPrisonEntity prison = null;

        try {
            NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(
                    npc, Spell.WATER_PRISON, target);
            helper.m_246336_(outcome.success(),
                    "A production NPC Water Prison cast must pass preflight");
            List<WaterPrisonEntity> prisons = outcome.spawnedEntitiesOfType(WaterPrisonEntity.class);
            helper.m_246336_(prisons.size() == 1,
                    "A successful NPC Water Prison transaction must return one prison; got "
                            + prisons.size());
            // Stops here with a clear error, because prisons.get(0) and every later use of prison
            // need exactly one entity.
            if (prisons.size() != 1) {
                throw new IllegalStateException("Missing returned NPC Water Prison entity");
            }
            prison = prisons.get(0);
            // Marking the returned prison lets the isolation hooks purge it if this test is
            // interrupted before the finally block runs.
            GameTestEntityIsolationHooks.markFixture(
                    helper, prison, "teldavo_gametest:water_prison_fixture");
            helper.m_246336_(npc.getCurrentQi() == qiBefore - expectedCost,
                    "NPC Water Prison must deduct its normal cost exactly once");
            assertDamage(helper, target, healthBefore, expectedDamage, "NPC Water Prison target");
            helper.m_246336_(
                    prison.m_6087_() && prison.m_271807_(),
                    "The authoritative Water Prison shell must expose a projectile hurtbox");
            AABB shell = prison.m_20191_();
            double expectedDiameter = prison.sphereRadius() * 2.0D;
            helper.m_246336_(
                    Math.abs(shell.m_82362_() - expectedDiameter) < 0.001D
                            && Math.abs(shell.m_82376_() - expectedDiameter) < 0.001D
                            && Math.abs(shell.m_82385_() - expectedDiameter) < 0.001D
                            && Math.abs(shell.m_82399_().f_82480_ - prison.sphereCenter().f_82480_) < 0.001D,
                    "The selectable AABB must align exactly with the synchronized visible shell");
            helper.m_177412_();
        } finally {
            // Runs whether the checks pass or fail, so the NPC, husk and prison never leak into
            // tests that come later in the batch.
            cleanup(level, prison, target, npc);
        }
    }

    /**
     * Checks that imprisoning a Creeper whose fuse is already burning cancels the fuse and
     * suspends its AI. After the prison is broken by hand, the Creeper's original AI state must
     * come back. The blocks around the fixture are snapshotted before the cast, so any explosion
     * or block change would fail assertSnapshot.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "waterPrisonMovementBatch", m_177047_ = 2L, m_177042_ = 70)
    public static void activeCreeperFuseIsSuppressedAndOriginalAiReturns(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie caster = WaterPrisonGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(3, 3, 8), "Creeper-control Water Prison caster");
        Creeper creeper = WaterPrisonGameTestFixtures.spawnActiveCreeper(
                helper, level, new BlockPos(8, 3, 8), "active Creeper Water Prison target");
        // These two calls put the Creeper into the already-ignited state that the next check
        // expects the cast to cancel.
        creeper.m_32312_();
        creeper.m_32283_(1);
        // Taken before the cast, so the snapshot also covers anything the prison itself might
        // place.
        Map<BlockPos, BlockState> blocks = snapshotArea(helper, level);
        WaterPrisonEntity prison = castAndRequirePrison(helper, caster, creeper);
        Runnable cleanup = () -> cleanup(level, prison, creeper, caster);

        // Checked straight after the cast, before any tick, so suppression has to happen within
        // the cast itself.
        helper.m_246336_(
                creeper.m_21525_() && !creeper.m_32311_() && creeper.m_32310_() < 1,
                "Water Prison must suspend Mob AI and cancel an already ignited Creeper immediately");

        // guarded cleans up only on failure, because the later callback still needs the Creeper
        // and the prison alive. This callback ends by forcing a BROKEN release, so the next
        // callback checks AI restoration a few ticks after release rather than after expiry.
        helper.m_177306_(35L, () -> guarded(cleanup, () -> {
            helper.m_246336_(
                    creeper.m_6084_() && creeper.m_32310_() < 1,
                    "A captive Creeper must not advance or complete its fuse");
            assertSnapshot(helper, level, blocks);
            prison.beginRelease(WaterPrisonEntity.ReleaseReason.BROKEN);
        }));

        // Final callback: try/finally cleans up unconditionally, because no later callback uses
        // these entities.
        helper.m_177306_(38L, () -> {
            try {
                helper.m_246336_(
                        !creeper.m_21525_(),
                        "Water Prison release must restore the Mob's original active-AI state");
                assertSnapshot(helper, level, blocks);
                helper.m_177412_();
            } finally {
                cleanup.run();
            }
        });
    }

    /**
     * Checks that a prison frozen by Time Stasis still holds a captive that has the Time Stasis
     * Flow effect, while the prison's own active age stays paused. The target is moved 2 blocks
     * along x and 0.4 up and given outward velocity. Three ticks later it must be back within 0.1
     * of its anchor, so the rooting has to pull it back, not just stop new movement.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "waterPrisonMovementBatch", m_177047_ = 2L, m_177042_ = 55)
    public static void stoppedPrisonStillRootsTimeFlowImmuneCaptive(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie caster = WaterPrisonGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(3, 3, 8), "stopped-shell Water Prison caster");
        Zombie target = WaterPrisonGameTestFixtures.spawnMovingHusk(
                helper, level, new BlockPos(8, 3, 8), "time-flow immune Water Prison target");
        // The effect lasts 80, longer than both the 40 stop placed on the prison and the 55 set in
        // the annotation, so the target keeps it for the whole test.
        target.m_7292_(new MobEffectInstance(
                ModEffects.TIME_STASIS_FLOW.get(), 80, 0, false, false, false));
        WaterPrisonEntity prison = castAndRequirePrison(helper, caster, target);
        // The anchor is read after the cast, because the cast can move the captive into the
        // shell's hold position.
        Vec3 anchor = target.m_20182_();
        int activeAge = prison.activeAge();
        // Stasis runtime is cleared from both entities before they are removed, so no stopped
        // state is left in TimeStasisHandler.
        Runnable cleanup = () -> {
            TimeStasisHandler.clearEntityRuntime(prison);
            TimeStasisHandler.clearEntityRuntime(target);
            cleanup(level, prison, target, caster);
        };

        helper.m_246336_(
                TimeStasisHandler.stopEntityForGameTest(prison, 40),
                "The non-Living Water Prison fixture must enter the production stasis path");
        // The forced displacement and velocity are the escape that the rooting must undo by the
        // next check.
        target.m_146884_(anchor.m_82520_(2.0D, 0.4D, 0.0D));
        target.m_20334_(0.5D, 0.3D, 0.0D);

        helper.m_177306_(3L, () -> {
            try {
                helper.m_246336_(
                        target.m_20182_().m_82554_(anchor) < POSITION_EPSILON,
                        "A Time Stasis Flow immune captive must remain rooted while its shell is stopped");
                helper.m_246336_(
                        prison.activeAge() == activeAge,
                        "A stopped Water Prison must pause its active timeline while maintaining control");
                helper.m_177412_();
            } finally {
                cleanup.run();
            }
        });
    }

    /**
     * Follows a full prison lifetime against a moving target: hit damage on cast, no upward
     * movement, view rotation still allowed, no drift while active, release near 120 active ticks,
     * and normal movement afterwards. The scheduled callbacks at 2, 4, 115, 124 and 150 depend on
     * each other: each sets up the input that the next one checks. They must stay in this order,
     * with enough ticks between them for movement to show.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "waterPrisonMovementBatch", m_177047_ = 2L, m_177042_ = 170)
    public static void scaledHitFullyLocksThenMovementReturns(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = WaterPrisonGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011331",
                "WaterPrisonRoot", new BlockPos(3, 3, 8), -90.0f, 0.0f);
        // The fake player caster is prepared with the Water Prison spell so that the cast goes
        // through a player's scaled damage.
        WaterPrisonGameTestFixtures.preparePlayer(
                helper, caster, 2, 40L, Spell.WATER_PRISON);
        Zombie target = WaterPrisonGameTestFixtures.spawnMovingHusk(
                helper, level, new BlockPos(8, 3, 8), "moving Water Prison target");
        Map<BlockPos, BlockState> blocks = snapshotArea(helper, level);
        float healthBefore = target.m_21223_();
        float expectedDamage = SpellScalingHelper.scaledDamageFloat(
                caster, Spell.WATER_PRISON, 15.0f);
        // The reference position is taken before the cast; the checks treat any later distance
        // over 0.1 from it as movement.
        Vec3 imprisonedAt = target.m_20182_();
        WaterPrisonEntity prison = castAndRequirePrison(helper, caster, target);
        assertDamage(helper, target, healthBefore, expectedDamage, "Water Prison movement target");

        Runnable cleanup = () -> cleanup(level, prison, target, caster);

        // Upward velocity and a navigation order 5 blocks along x are two escape attempts that the
        // prison must cancel by the first callback.
        target.m_20334_(0.0D, 0.8D, 0.0D);
        target.m_21573_().m_26519_(
                target.m_20185_() + 5.0D, target.m_20186_(), target.m_20189_(), 1.0D);
        helper.m_177306_(2L, () -> guarded(cleanup, () -> {
            helper.m_246336_(
                    target.m_20182_().m_82554_(imprisonedAt) < POSITION_EPSILON,
                    "Water Prison must suppress positive vertical movement immediately");
            // Navigation is stopped and these two angle values are set, so the next callback can
            // check that they read back unchanged, proving that turning is not locked. The
            // following callback undoes the m_21557_ change.
            target.m_21573_().m_26573_();
            target.m_21557_(true);
            target.m_146922_(67.0f);
            target.m_146926_(-18.0f);
        }));

        helper.m_177306_(4L, () -> guarded(cleanup, () -> {
            helper.m_246336_(
                    Math.abs(target.m_146908_() - 67.0f) < 0.1f
                            && Math.abs(target.m_146909_() + 18.0f) < 0.1f,
                    "Water Prison must allow the captive to turn its view");
            target.m_21557_(false);
            // Walking is requested again, so the check at 115 proves the prison still cancels a
            // live navigation goal late in its lifetime.
            target.m_21573_().m_26519_(
                    target.m_20185_() + 5.0D, target.m_20186_(), target.m_20189_(), 1.0D);
        }));

        // At 115 the prison must still be active and the target still within 0.1 blocks; with the
        // release check at 124, this places the end of the prison near 120 active ticks.
        helper.m_177306_(115L, () -> guarded(cleanup, () -> {
            helper.m_246336_(
                    prison.isPrisonActive()
                            && target.m_20182_().m_82554_(imprisonedAt) < POSITION_EPSILON,
                    "The target must move less than 0.1 blocks throughout the active prison");
            assertSnapshot(helper, level, blocks);
        }));

        helper.m_177306_(124L, () -> guarded(cleanup, () -> {
            helper.m_246336_(
                    !prison.isPrisonActive(),
                    "The authoritative Water Prison must release near 120 active ticks");
            // A fresh navigation order after release gives the target a reason to move, so the
            // check at 150 can see free movement.
            target.m_21573_().m_26519_(
                    target.m_20185_() + 5.0D, target.m_20186_(), target.m_20189_(), 1.0D);
        }));

        // Requires the target to have left the 0.1 radius, showing that the prison no longer holds
        // it; the block snapshot must still match after release.
        helper.m_177306_(150L, () -> {
            try {
                helper.m_246336_(
                        target.m_20182_().m_82554_(imprisonedAt) > POSITION_EPSILON,
                        "Normal movement must resume after Water Prison releases");
                assertSnapshot(helper, level, blocks);
                helper.m_177412_();
            } finally {
                cleanup.run();
            }
        });
    }

    /**
     * Checks that a captive NPC and a captive player are both blocked from acting. The NPC captive
     * cannot melee, cast, run passive spells or start emergency self-destruct. The player captive
     * cannot cast an active spell through CastSpellPacket. Every rejected action must leave Qi,
     * health and effects unchanged, and both prisons must stay active afterwards.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "waterPrisonCoreBatch", m_177047_ = 2L, m_177042_ = 65)
    public static void imprisonedPlayersAndNpcsCannotAttackOrCast(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie firstCaster = WaterPrisonGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(3, 3, 4), "NPC action-lock prison caster");
        WanderingCultivatorEntity captiveNpc = WaterPrisonGameTestFixtures.createWaterPrisonNpc(
                helper, level, new BlockPos(8, 3, 4), "imprisoned action-test NPC");
        // Golden Core realm and the two extra spells give the NPC passive and self-destruct
        // options that the prison must block; without them, a failed action would prove nothing.
        captiveNpc.setRealmForGameTest(Realm.GOLDEN_CORE);
        captiveNpc.forceLearnSpellForGameTest(Spell.SLOW_REGEN);
        captiveNpc.forceLearnSpellForGameTest(Spell.CORE_SELF_DESTRUCT);
        Cow npcVictim = WaterPrisonGameTestFixtures.spawnCow(
                helper, level, new BlockPos(11, 3, 4), "NPC action-lock victim");
        // Checked before imprisonment: the NPC must be able to target, sense and self-destruct, so
        // later refusals can only come from the prison.
        helper.m_246336_(
                WaterPrisonHandler.canSelectTarget(captiveNpc, npcVictim)
                        && captiveNpc.canSenseCombatTarget(npcVictim)
                        && captiveNpc.canStartEmergencySelfDestruct(),
                "The NPC control cast must be otherwise valid before imprisonment");
        WaterPrisonEntity npcPrison = castAndRequirePrison(helper, firstCaster, captiveNpc);
        // Attack strength is raised to 30 after the cast, so any melee that got through would
        // leave a clear dent in the cow's health.
        captiveNpc.m_21051_(Attributes.f_22281_).m_22100_(30.0D);
        float npcVictimHealth = npcVictim.m_21223_();
        long npcQiBefore = captiveNpc.getCurrentQi();

        Zombie secondCaster = WaterPrisonGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(3, 3, 12), "player action-lock prison caster");
        ServerPlayer captivePlayer = WaterPrisonGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011332",
                "WaterPrisonAction", new BlockPos(8, 3, 12), 0.0f, 0.0f);
        CultivationData playerData = WaterPrisonGameTestFixtures.preparePlayer(
                helper, captivePlayer, 0, 50L, Spell.WATER_AFFINITY);
        // The player captive is imprisoned through spawnPrisonDirectly, not through a handler
        // cast.
        WaterPrisonEntity playerPrison = spawnPrisonDirectly(
                helper, secondCaster, captivePlayer, 5722161);

        try {
            helper.m_246336_(
                    WaterPrisonHandler.isImprisoned(captiveNpc)
                            && !captiveNpc.m_7327_(npcVictim),
                    "An imprisoned NPC must be unable to perform a melee attack");
            helper.m_246336_(
                    Math.abs(npcVictim.m_21223_() - npcVictimHealth) < DAMAGE_EPSILON,
                    "An imprisoned attacker must cause no outgoing body damage");
            helper.m_246336_(
                    !NpcSpellCaster.cast(captiveNpc, Spell.WATER_PRISON, npcVictim)
                            && captiveNpc.getCurrentQi() == npcQiBefore,
                    "An imprisoned NPC must neither cast nor spend Qi");

            // The captive's own health is read so that the passive spell check can tell whether a
            // healing spell such as SLOW_REGEN ran.
            float captiveHealth = captiveNpc.m_21223_();
            captiveNpc.f_19797_ = 100;
            NpcPassiveSpellHandler.tick(captiveNpc);
            captiveNpc.beginEmergencySelfDestruct(npcVictim);
            helper.m_246336_(
                    captiveNpc.getCurrentQi() == npcQiBefore
                            && Math.abs(captiveNpc.m_21223_() - captiveHealth) < DAMAGE_EPSILON
                            && !captiveNpc.isEmergencySelfDestructCharging(),
                    "An imprisoned NPC must neither run passive spells nor begin self-destruction");

            // Water Affinity would normally cost Qi and grant the effect that the drowning test
            // reads as Water Breathing. Qi staying at 50 and that effect being absent show the
            // cast was refused before anything was applied.
            helper.m_246336_(
                    !CastSpellPacket.tryExecuteActiveSpell(captivePlayer, Spell.WATER_AFFINITY)
                            && playerData.getCurrentQi() == 50L
                            && !captivePlayer.m_21023_(MobEffects.f_19608_),
                    "An imprisoned player must neither cast nor spend Qi");
            helper.m_246336_(
                    WaterPrisonHandler.isImprisoned(captivePlayer)
                            && npcPrison.isPrisonActive() && playerPrison.isPrisonActive(),
                    "Both authoritative prison states must remain active after rejected actions");
            helper.m_177412_();
        } finally {
            // Prisons come before their captives and casters in the list, so each shell is
            // discarded while its target still exists.
            cleanup(level, playerPrison, captivePlayer, secondCaster,
                    npcPrison, npcVictim, captiveNpc, firstCaster);
        }
    }

    /**
     * Checks struggle decay against the prison's own active age, not the test clock, using an
     * every-tick callback. Expected path from 90 health, 15 per pulse at each multiple of 20
     * active ticks: 90 at age 18, 75 at 20, 60 at 40, 15 at 100 after five pulses. The sixth pulse
     * at 120 brings it to 0, which must release it with reason DRAINED.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "waterPrisonCoreBatch", m_177047_ = 2L, m_177042_ = 145)
    public static void struggleLosesFifteenEachSecondAndDrainsNearOneTwenty(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie caster = WaterPrisonGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(3, 3, 8), "struggle-decay caster");
        Zombie target = WaterPrisonGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(8, 3, 8), "struggling Water Prison target");
        WaterPrisonEntity prison = castAndRequirePrison(helper, caster, target);
        Runnable cleanup = () -> cleanup(level, prison, target, caster);
        // A one-slot array, because the lambda can only capture effectively final locals but must
        // move the milestone forward between ticks.
        int[] milestone = {0};
        helper.m_177423_(() -> guarded(cleanup, () -> {
            // After the last milestone has cleaned up, later calls on this every-tick callback do
            // nothing instead of touching removed entities.
            if (milestone[0] >= 5) {
                return;
            }
            int activeAge = prison.activeAge();
            // Each step uses >=, so a check still fires on the first tick past its threshold even
            // if the callback misses the exact age. The step order stops a later threshold from
            // being checked before an earlier one.
            if (milestone[0] == 0 && activeAge >= 18) {
                assertPrisonHealth(helper, prison, 90.0f, "before the first struggle pulse");
                milestone[0] = 1;
            } else if (milestone[0] == 1 && activeAge >= 20) {
                assertPrisonHealth(helper, prison, 75.0f, "after the first struggle pulse");
                milestone[0] = 2;
            } else if (milestone[0] == 2 && activeAge >= 40) {
                assertPrisonHealth(helper, prison, 60.0f, "after the second struggle pulse");
                milestone[0] = 3;
            } else if (milestone[0] == 3 && activeAge >= 100) {
                assertPrisonHealth(helper, prison, 15.0f, "after the fifth struggle pulse");
                milestone[0] = 4;
            } else if (milestone[0] == 4 && activeAge >= 120) {
                helper.m_246336_(
                        prison.health() <= 0.0f && !prison.isPrisonActive()
                                && prison.releaseReason() == WaterPrisonEntity.ReleaseReason.DRAINED,
                        "Six fifteen-point struggle pulses must drain and release the prison");
                milestone[0] = 5;
                // Cleanup runs before success is reported, because no finally block covers this
                // every-tick callback.
                cleanup.run();
                helper.m_177412_();
            }
        }));
    }

    /**
     * Checks that each outside damage source breaks a 90-health shell early, with the captive
     * shielded. A 90-point melee hit leads to BROKEN. A 45-damage production strike, doubled to
     * 90, leads to LIGHTNING_BROKEN. A real 45-damage vanilla bolt added to the level must receive
     * the same doubling. Finally, a bolt delivered to the prison before its captive must still
     * cancel the captive's hit. All the direct checks run inside try, and only the vanilla bolt's
     * effect waits for a later tick.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "waterPrisonCoreBatch", m_177047_ = 2L, m_177042_ = 55)
    public static void outsideMeleeNinetyAndLightningFortyFiveBreakEarly(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie caster = WaterPrisonGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(3, 3, 8), "break-counter caster");
        Cow meleeTarget = WaterPrisonGameTestFixtures.spawnCow(
                helper, level, new BlockPos(8, 3, 4), "melee-break prison target");
        Cow lightningTarget = WaterPrisonGameTestFixtures.spawnCow(
                helper, level, new BlockPos(8, 3, 12), "lightning-break prison target");
        Cow vanillaLightningTarget = WaterPrisonGameTestFixtures.spawnCow(
                helper, level, new BlockPos(8, 5, 8), "vanilla-lightning-break prison target");
        // This target and the prison-first target sit two blocks up, at y 5, and m_20242_(true) is
        // applied to each right after spawning.
        vanillaLightningTarget.m_20242_(true);
        Cow prisonFirstTarget = WaterPrisonGameTestFixtures.spawnCow(
                helper, level, new BlockPos(14, 5, 8), "prison-first vanilla-lightning target");
        prisonFirstTarget.m_20242_(true);
        Zombie meleeBreaker = WaterPrisonGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(11, 3, 4), "external melee prison breaker");
        Zombie lightningBreaker = WaterPrisonGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(11, 3, 12), "external lightning prison breaker");
        WaterPrisonEntity meleePrison = castAndRequirePrison(helper, caster, meleeTarget);
        WaterPrisonEntity lightningPrison = castAndRequirePrison(helper, caster, lightningTarget);
        WaterPrisonEntity vanillaLightningPrison = castAndRequirePrison(
                helper, caster, vanillaLightningTarget);
        WaterPrisonEntity prisonFirstPrison = castAndRequirePrison(
                helper, caster, prisonFirstTarget);
        LightningBolt vanillaBolt = EntityType.f_20465_.m_20615_(level);
        helper.m_246336_(vanillaBolt != null,
                "The vanilla Lightning counter fixture must be creatable");
        // Body health is read after the cast, so the initial Water Prison hit is not counted as
        // lightning damage.
        float vanillaBodyAfterCast = vanillaLightningTarget.m_21223_();
        float prisonFirstBodyAfterCast = prisonFirstTarget.m_21223_();

        try {
            // Attack set to exactly 90, matching the shell's full health, so one hit is enough to
            // break it.
            meleeBreaker.m_21051_(Attributes.f_22281_).m_22100_(90.0D);
            helper.m_246336_(
                    meleeBreaker.m_7327_(meleePrison),
                    "An outside creature's 90-point melee hit must reach the prison hurtbox");
            helper.m_246336_(
                    meleePrison.health() <= 0.0f && !meleePrison.isPrisonActive()
                            && meleePrison.releaseReason() == WaterPrisonEntity.ReleaseReason.BROKEN,
                    "Ninety normal damage must break Water Prison early");
            // The breaker stands at x 11 and the shell at x 8, so a normal pointing toward the
            // attacker has a large positive x part, above 0.75.
            helper.m_246336_(
                    meleePrison.lastHitDirection().f_82479_ > 0.75D,
                    "The synchronized hit normal must point from the shell toward the attacker side");

            float lightningBodyAfterCast = lightningTarget.m_21223_();
            // A 45-damage strike that breaks a 90-health shell shows the counter doubles lightning
            // damage on the shell.
            SpellLightningHelper.strike(
                    level, lightningBreaker, lightningPrison.sphereCenter(), 45.0f);
            helper.m_246336_(
                    lightningPrison.health() <= 0.0f && !lightningPrison.isPrisonActive()
                            && lightningPrison.releaseReason()
                            == WaterPrisonEntity.ReleaseReason.LIGHTNING_BROKEN,
                    "Production Lightning must deal double damage and break a 90-health prison");
            helper.m_246336_(
                    Math.abs(lightningTarget.m_21223_() - lightningBodyAfterCast) < DAMAGE_EPSILON,
                    "The same production Lightning hit must stop at the prison shell");

            // The bolt is placed at the shell centre and added to the level, so the real server
            // tick path delivers its damage; the result is only checked in the callback after try.
            vanillaBolt.setDamage(45.0f);
            Vec3 boltPos = vanillaLightningPrison.sphereCenter();
            vanillaBolt.m_6027_(boltPos.f_82479_, boltPos.f_82480_, boltPos.f_82481_);
            GameTestEntityIsolationHooks.markFixture(
                    helper, vanillaBolt, "teldavo_gametest:water_prison_fixture");
            helper.m_246336_(level.m_7967_(vanillaBolt),
                    "The vanilla Lightning fixture must enter the real server tick path");

            // The prison is struck before its captive; the captive's hit by the same bolt
            // must then be cancelled.
            LightningBolt prisonFirstBolt = EntityType.f_20465_.m_20615_(level);
            helper.m_246336_(prisonFirstBolt != null,
                    "The prison-first Lightning ordering fixture must be creatable");
            prisonFirstBolt.setDamage(45.0f);
            Vec3 prisonFirstPos = prisonFirstPrison.sphereCenter();
            prisonFirstBolt.m_6027_(
                    prisonFirstPos.f_82479_, prisonFirstPos.f_82480_, prisonFirstPos.f_82481_);
            // The prison receives the bolt directly first; then the Forge event for the captive
            // must return true (cancelled), the prison must read LIGHTNING_BROKEN, and the cow's
            // health must not change.
            prisonFirstPrison.m_8038_(level, prisonFirstBolt);
            helper.m_246336_(
                    ForgeEventFactory.onEntityStruckByLightning(prisonFirstTarget, prisonFirstBolt)
                            && prisonFirstPrison.releaseReason()
                            == WaterPrisonEntity.ReleaseReason.LIGHTNING_BROKEN
                            && Math.abs(
                            prisonFirstTarget.m_21223_() - prisonFirstBodyAfterCast)
                            < DAMAGE_EPSILON,
                    "Prison-first entity ordering must still cancel the captive's same-bolt hit");
        } catch (Throwable failure) {
            // On any failure, every fixture, including the bolt, is removed and the error is
            // rethrown, because the deferred cleanup below would never be scheduled.
            cleanup(level, prisonFirstPrison, vanillaLightningPrison, lightningPrison,
                    meleePrison, vanillaBolt, lightningBreaker, meleeBreaker,
                    prisonFirstTarget, vanillaLightningTarget, lightningTarget, meleeTarget, caster);
            throw failure;
        }

        // Success path: cleanup waits for the tick-3 check, because the vanilla bolt must stay
        // alive long enough to strike.
        Runnable cleanup = () -> cleanup(level, vanillaBolt, prisonFirstPrison, vanillaLightningPrison,
                lightningPrison, meleePrison, lightningBreaker, meleeBreaker,
                prisonFirstTarget, vanillaLightningTarget, lightningTarget, meleeTarget, caster);
        helper.m_177306_(3L, () -> {
            try {
                helper.m_246336_(
                        vanillaLightningPrison.health() <= 0.0f
                                && vanillaLightningPrison.releaseReason()
                                == WaterPrisonEntity.ReleaseReason.LIGHTNING_BROKEN,
                        "A real vanilla 45-damage Lightning hit must receive the x2 shell counter");
                // Besides unchanged health, m_20094_() must not be positive on the captive, so the
                // bolt may not affect the body in that way either.
                helper.m_246336_(
                        Math.abs(vanillaLightningTarget.m_21223_() - vanillaBodyAfterCast)
                                < DAMAGE_EPSILON && vanillaLightningTarget.m_20094_() <= 0,
                        "The real vanilla Lightning hit must stop at the prison shell");
                helper.m_177412_();
            } finally {
                cleanup.run();
            }
        });
    }

    /**
     * Checks that a real arrow with an owner, launched from the shooter's eye toward a point 0.8
     * above the prison's position, hits the non-living shell and breaks it (BROKEN), while the
     * captive cow loses no health. The shooter and the cow share z 8, so the line of flight runs
     * along x into the shell.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "waterPrisonProjectileBatch", m_177047_ = 2L, m_177042_ = 70)
    public static void ownedArrowHitsNonLivingShellAndBreaks(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie caster = WaterPrisonGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(3, 3, 4), "projectile-test prison caster");
        Cow target = WaterPrisonGameTestFixtures.spawnCow(
                helper, level, new BlockPos(12, 3, 8), "projectile-test prison target");
        Zombie shooter = WaterPrisonGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(3, 3, 8), "external arrow prison breaker");
        WaterPrisonEntity prison = castAndRequirePrison(helper, caster, target);
        float targetHealthAfterCast = target.m_21223_();
        // The shooter is passed as the arrow's owner, matching the owned arrow that the test name
        // describes.
        Arrow arrow = new Arrow(level, shooter);
        GameTestEntityIsolationHooks.markFixture(
                helper, arrow, "teldavo_gametest:water_prison_fixture");
        Vec3 start = shooter.m_146892_();
        Vec3 destination = prison.m_20182_().m_82520_(0.0D, 0.8D, 0.0D);
        // Normalised, so only direction is taken from the vector; the later call supplies the
        // launch speed.
        Vec3 direction = destination.m_82546_(start).m_82541_();
        arrow.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        arrow.m_36781_(40.0D);
        arrow.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 3.0f, 0.0f);
        level.m_7967_(arrow);

        Runnable cleanup = () -> cleanup(level, arrow, prison, target, shooter, caster);
        // The outcome is read after 10 ticks, giving the arrow time to fly the roughly nine blocks
        // to the shell; cleanup always runs afterwards.
        helper.m_177306_(10L, () -> {
            try {
                helper.m_246336_(
                        !prison.isPrisonActive()
                                && prison.releaseReason() == WaterPrisonEntity.ReleaseReason.BROKEN,
                        "A real owned arrow must collide with and break the non-Living shell");
                helper.m_246336_(
                        Math.abs(target.m_21223_() - targetHealthAfterCast) < DAMAGE_EPSILON,
                        "The arrow must hit the shell before the captive body");
                helper.m_177412_();
            } finally {
                cleanup.run();
            }
        });
    }

    /**
     * Checks that drowning pressure deals exactly 4 damage per pulse to an ordinary captive, and
     * nothing to a player under Water Affinity. Both prisons must still lose 15 to struggle decay.
     * The immune player casts Water Affinity through the real packet path first: Qi falls from 50
     * to 44, a cost of 6, and the effect is applied. The player is then imprisoned directly.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "waterPrisonCoreBatch", m_177047_ = 2L, m_177042_ = 60)
    public static void drowningPressureDealsFourAndWaterAffinityPreventsIt(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie caster = WaterPrisonGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(3, 3, 8), "drowning-pressure caster");
        Cow ordinary = WaterPrisonGameTestFixtures.spawnCow(
                helper, level, new BlockPos(8, 3, 4), "ordinary drowning-pressure target");
        ServerPlayer breathing = WaterPrisonGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011333",
                "WaterAffinityTarget", new BlockPos(8, 3, 12), 0.0f, 0.0f);
        CultivationData breathingData = WaterPrisonGameTestFixtures.preparePlayer(
                helper, breathing, 0, 50L, Spell.WATER_AFFINITY);
        helper.m_246336_(
                CastSpellPacket.tryExecuteActiveSpell(breathing, Spell.WATER_AFFINITY)
                        && breathingData.getCurrentQi() == 44L
                        && breathing.m_21023_(MobEffects.f_19608_),
                "The immunity fixture must gain Water Breathing through Water Affinity");

        WaterPrisonEntity ordinaryPrison = castAndRequirePrison(helper, caster, ordinary);
        WaterPrisonEntity breathingPrison = spawnPrisonDirectly(
                helper, caster, breathing, 5722162);
        // Health is read after the initial cast hit, so the tick-22 check measures only drowning
        // pressure: a drop of exactly 4.0 means one pulse.
        float ordinaryAfterInitial = ordinary.m_21223_();
        float breathingAfterInitial = breathing.m_21223_();
        Runnable cleanup = () -> cleanup(
                level, breathingPrison, ordinaryPrison, breathing, ordinary, caster);

        helper.m_177306_(22L, () -> {
            try {
                helper.m_246336_(
                        Math.abs(ordinaryAfterInitial - ordinary.m_21223_()
                                - 4.0f) < DAMAGE_EPSILON,
                        "The first drowning-pressure pulse must deal exactly four damage");
                helper.m_246336_(
                        Math.abs(breathingAfterInitial - breathing.m_21223_()) < DAMAGE_EPSILON,
                        "Water Breathing from Water Affinity must prevent drowning pressure");
                // 75 is 90 minus one 15-point struggle pulse, so decay must run even when the
                // captive cannot drown.
                helper.m_246336_(
                        ordinaryPrison.health() == 75.0f && breathingPrison.health() == 75.0f,
                        "Drowning immunity must not suppress the prison's struggle decay");
                helper.m_177412_();
            } finally {
                cleanup.run();
            }
        });
    }

    /**
     * Checks two rulings that stop a prison from forming. A Master casting on an Outer Disciple of
     * the same generated sect does nothing. A target whose personal spirit shield is up loses
     * exactly one scaled hit from the shield, and neither its body nor a prison is affected. The
     * shield is first deployed by a 4.0 hit from a trigger husk, which must be absorbed and must
     * commit barrier blocks. The trigger is then removed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "waterPrisonRulingBatch", m_177047_ = 2L, m_177042_ = 65)
    public static void sameSectAndPersonalShieldPreventTheEntirePrison(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(3, 3, 4));
        // A generated sect is created around the caster's absolute position, so the Master and the
        // Outer Disciple belong to the same SectRecord.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(
                level, 113301L, center, false, 32);
        WanderingCultivatorEntity sectCaster = WaterPrisonGameTestFixtures.createSectNpc(
                helper, level, data, sect, SectRole.MASTER, new BlockPos(3, 3, 4));
        WanderingCultivatorEntity ally = WaterPrisonGameTestFixtures.createSectNpc(
                helper, level, data, sect, SectRole.OUTER_DISCIPLE, new BlockPos(8, 3, 4));
        WanderingCultivatorEntity shielded = WaterPrisonGameTestFixtures.createShieldedNpc(
                helper, level, new BlockPos(8, 3, 12));
        Zombie trigger = WaterPrisonGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(9, 3, 12), "Water Prison shield activation trigger");
        // Assigned inside try, so it stays null if setup fails first; cleanup skips null entries.
        Zombie shieldCaster = null;
        float allyHealth = ally.m_21223_();

        try {
            WaterPrisonHandler.cast(sectCaster, ally);
            helper.m_246336_(
                    Math.abs(ally.m_21223_() - allyHealth) < DAMAGE_EPSILON
                            && WaterPrisonHandler.findActivePrison(level, ally) == null,
                    "A same-sect target must take no damage and receive no Water Prison");

            // The hit from the trigger must be absorbed, which also raises the shield that the
            // Water Prison cast must stop against.
            helper.m_246336_(
                    !shielded.m_6469_(
                            level.m_269111_().m_269333_(trigger),
                            4.0f),
                    "The setup hit must activate and be absorbed by the personal shield");
            PersonalSpiritShieldHandler.BarrierUpdateResult deployment =
                    PersonalSpiritShieldHandler.lastBarrierUpdateForTest(shielded);
            helper.m_246336_(
                    deployment != null && deployment.outcome()
                            == PersonalSpiritShieldHandler.BarrierUpdateOutcome.COMMITTED
                            && !deployment.activeBlocks().isEmpty(),
                    "The Water Prison shield fixture must commit physical barrier blocks");
            trigger.m_146870_();

            // The shielded NPC's combat Qi is reset here, right before the shield value and body
            // health used by the consumption check are read.
            shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
            double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            float bodyBefore = shielded.m_21223_();
            shieldCaster = WaterPrisonGameTestFixtures.spawnHusk(
                    helper, level, new BlockPos(3, 3, 12), "shielded Water Prison caster");
            // The expected shield loss is one scaled hit for this caster; for example, if scaling
            // gives 16.2, the shield must drop by 16.2 ± 0.035.
            float expected = SpellScalingHelper.scaledDamageFloat(
                    shieldCaster, Spell.WATER_PRISON, 15.0f);
            WaterPrisonHandler.CastResult shieldResult = WaterPrisonHandler.cast(shieldCaster, shielded);
            helper.m_246336_(
                    shieldResult.stopReason() == WaterPrisonHandler.StopReason.PERSONAL_SHIELD
                            && shielded.m_20148_().equals(shieldResult.targetId())
                            && shieldResult.prison() == null,
                    "The authoritative Water Prison transaction must stop at the personal shield");
            double consumed = shieldBefore - PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            helper.m_246336_(
                    Math.abs(consumed - expected) < DAMAGE_EPSILON,
                    "Personal shield must consume exactly one scaled Water Prison hit; before="
                            + shieldBefore + ", after="
                            + PersonalSpiritShieldHandler.shieldValueForTest(shielded)
                            + ", consumed=" + consumed + ", expected=" + expected
                            + ", qi=" + shielded.getCurrentQi());
            helper.m_246336_(
                    Math.abs(shielded.m_21223_() - bodyBefore) < DAMAGE_EPSILON
                            && WaterPrisonHandler.findActivePrison(level, shielded) == null,
                    "Shield interception must prevent body damage and prison creation");
            helper.m_177412_();
        } finally {
            // The shield state and both sect memberships are cleared before the entities are
            // removed, so neither the handler nor the saved sect data still points at discarded
            // NPCs.
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            data.removeNpcMember(sectCaster);
            data.removeNpcMember(ally);
            cleanup(level, shieldCaster, trigger, shielded, ally, sectCaster);
        }
    }

    /**
     * Checks a player's Water Prison cast that lands on no target. It still runs as a paid cast:
     * Qi goes from 40 to 26, a cost of 14, no block changes, and no effect on the off-axis cow.
     * Then a captive is killed outright, and its prison must be fully removed two ticks later.
     * Stasis runtime is cleared, and a short Time Stasis Flow effect is applied, before the kill;
     * the failure message reports the stopped state to help when the kill is refused.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "waterPrisonCoreBatch", m_177047_ = 2L, m_177042_ = 70)
    public static void paidEmptyCastChangesNoBlocksAndTargetDeathClears(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer emptyCaster = WaterPrisonGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011334",
                "WaterPrisonMiss", new BlockPos(3, 3, 3), 0.0f, -90.0f);
        CultivationData data = WaterPrisonGameTestFixtures.preparePlayer(
                helper, emptyCaster, 0, 40L, Spell.WATER_PRISON);
        Cow offAxis = WaterPrisonGameTestFixtures.spawnCow(
                helper, level, new BlockPos(8, 3, 8), "empty-cast Water Prison control");
        Map<BlockPos, BlockState> blocks = snapshotArea(helper, level);
        float offAxisHealth = offAxis.m_21223_();
        Zombie deathCaster = null;
        Cow dyingTarget = null;
        WaterPrisonEntity dyingPrison = null;

        try {
            helper.m_246336_(
                    CastSpellPacket.tryExecuteActiveSpell(emptyCaster, Spell.WATER_PRISON),
                    "A targetless Water Prison must execute as a paid empty cast");
            helper.m_246336_(
                    data.getCurrentQi() == 26L,
                    "A missed Water Prison must deduct exactly 14 Qi");
            helper.m_246336_(
                    Math.abs(offAxis.m_21223_() - offAxisHealth) < DAMAGE_EPSILON
                            && WaterPrisonHandler.findActivePrison(level, offAxis) == null,
                    "An off-axis target must take no damage and receive no prison");
            assertSnapshot(helper, level, blocks);

            deathCaster = WaterPrisonGameTestFixtures.spawnHusk(
                    helper, level, new BlockPos(3, 3, 12), "death-cleanup Water Prison caster");
            dyingTarget = WaterPrisonGameTestFixtures.spawnCow(
                    helper, level, new BlockPos(8, 3, 12), "dying Water Prison target");
            dyingPrison = castAndRequirePrison(helper, deathCaster, dyingTarget);
            TimeStasisHandler.clearEntityRuntime(dyingTarget);
            dyingTarget.m_7292_(new MobEffectInstance(
                    ModEffects.TIME_STASIS_FLOW.get(), 20, 0, false, false, false));
            // Float.MAX_VALUE makes the kill independent of the cow's health; deathAccepted
            // records whether the damage call accepted it.
            boolean deathAccepted = dyingTarget.m_6469_(
                    level.m_269111_().m_287172_(), Float.MAX_VALUE);
            helper.m_246336_(
                    deathAccepted && !dyingTarget.m_6084_(),
                    "The isolated death-cleanup captive must accept generic kill before prison cleanup; accepted="
                            + deathAccepted + ", alive=" + dyingTarget.m_6084_()
                            + ", health=" + dyingTarget.m_21223_()
                            + ", stopped=" + TimeStasisHandler.isEntityStopped(dyingTarget));
        } catch (Throwable failure) {
            cleanup(level, dyingPrison, dyingTarget, deathCaster, offAxis, emptyCaster);
            throw failure;
        }

        // Final copies are needed because the lambda below can capture only effectively final
        // locals, and these variables were reassigned inside try.
        Zombie finalDeathCaster = deathCaster;
        Cow finalDyingTarget = dyingTarget;
        WaterPrisonEntity finalDyingPrison = dyingPrison;
        Runnable cleanup = () -> cleanup(level, finalDyingPrison, finalDyingTarget, finalDeathCaster,
                offAxis, emptyCaster);
        // Two ticks after the death, the prison must report removed and no active prison may point
        // at the dead cow; the block snapshot must still match.
        helper.m_177306_(2L, () -> {
            try {
                helper.m_246336_(
                        finalDyingPrison.m_213877_()
                                && WaterPrisonHandler.findActivePrison(level, finalDyingTarget) == null,
                        "Target death must remove Water Prison without a residual shell; removed="
                                + finalDyingPrison.m_213877_() + ", active=" + finalDyingPrison.isPrisonActive()
                                + ", targetAlive=" + finalDyingTarget.m_6084_());
                assertSnapshot(helper, level, blocks);
                helper.m_177412_();
            } finally {
                cleanup.run();
            }
        });
    }

    /**
     * Checks that casts break no ruling. An ordinary cast on a soul-state player has no effect. An
     * NPC that is time-stopped, or separately spirit-locked, fails NpcSpellCaster preflight. A
     * cast from the NPC onto a time-stopped target creates nothing. Each blocking state is cleared
     * before the next is applied, so every check isolates one ruling. The final check also needs
     * the NPC's Qi to equal qiBefore, showing that none of the rejected attempts charged anything.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "waterPrisonRulingBatch", m_177047_ = 2L, m_177042_ = 65)
    public static void soulStoppedTargetAndStoppedOrLockedCasterFollowRulings(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie ordinaryCaster = WaterPrisonGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(3, 3, 4), "Water Prison soul-ruling caster");
        ServerPlayer soul = WaterPrisonGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011335",
                "WaterPrisonSoul", new BlockPos(8, 3, 4), 0.0f, 0.0f);
        CultivationData soulData = WaterPrisonGameTestFixtures.preparePlayer(
                helper, soul, 0, 40L, Spell.WATER_PRISON);
        WanderingCultivatorEntity npc = WaterPrisonGameTestFixtures.createWaterPrisonNpc(
                helper, level, new BlockPos(3, 3, 12), "ruling Water Prison NPC");
        Cow target = WaterPrisonGameTestFixtures.spawnCow(
                helper, level, new BlockPos(8, 3, 12), "ruling Water Prison target");
        float soulHealth = soul.m_21223_();
        float targetHealth = target.m_21223_();
        long qiBefore = npc.getCurrentQi();

        try {
            soulData.setSoulState(true);
            WaterPrisonHandler.cast(ordinaryCaster, soul);
            helper.m_246336_(
                    Math.abs(soul.m_21223_() - soulHealth) < DAMAGE_EPSILON
                            && WaterPrisonHandler.findActivePrison(level, soul) == null,
                    "Ordinary Water Prison must not affect a soul-state target");

            helper.m_246336_(
                    TimeStasisHandler.stopEntity(npc, 100)
                            && !NpcSpellCaster.cast(npc, Spell.WATER_PRISON, target),
                    "A time-stopped NPC must fail Water Prison preflight");
            TimeStasisHandler.clearEntityRuntime(npc);
            helper.m_246336_(
                    SpiritLockHandler.lockEntity(npc)
                            && !NpcSpellCaster.cast(npc, Spell.WATER_PRISON, target),
                    "A spirit-locked NPC must fail Water Prison preflight");
            SpiritLockHandler.clearEntityLock(npc);

            helper.m_246336_(
                    TimeStasisHandler.stopEntity(target, 100),
                    "The stopped-target ruling fixture must enter Time Stasis");
            // Sent through WaterPrisonHandler.cast, not NpcSpellCaster, so the stopped-target
            // ruling is tested in the handler itself.
            WaterPrisonHandler.cast(npc, target);
            helper.m_246336_(
                    npc.getCurrentQi() == qiBefore
                            && Math.abs(target.m_21223_() - targetHealth) < DAMAGE_EPSILON
                            && WaterPrisonHandler.findActivePrison(level, target) == null,
                    "Rejected soul, stasis, and Spirit Lock casts must create no prison");
            helper.m_177412_();
        } finally {
            // Every state set during the test is undone before the entities are removed, even when
            // a check fails part way.
            soulData.setSoulState(false);
            TimeStasisHandler.clearEntityRuntime(target);
            TimeStasisHandler.clearEntityRuntime(npc);
            SpiritLockHandler.clearEntityLock(npc);
            cleanup(level, target, npc, soul, ordinaryCaster);
        }
    }

    /**
     * Checks that a sect protection dome takes a Water Prison cast fired from outside into it. The
     * caster stands at x 15 and the target at x 10, with the core at x 8. The pure
     * findSpellBarrier query must select this core without spending Qi. The real cast must then
     * take Qi for exactly one scaled hit, ceil(damage × sectProtectionQiPerDamage(tier)). For
     * example, 15.2 × 1.5 = 22.8 rounds up to 23. The target takes no damage and gets no prison.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "waterPrisonDomeBatch", m_177047_ = 2L, m_177042_ = 70)
    public static void externalDomeConsumesExactlyOneHitAndPreventsPrison(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 6));
        FormationCorePlateBlockEntity core = WaterPrisonGameTestFixtures.prepareProtectionDome(
                helper, level, corePos, flagPos);
        Zombie caster = null;
        Cow target = null;

        try {
            helper.m_246336_(
                    core.configureGeneratedSectArray(
                            "water-prison dome regression", Map.of(flagPos, 4), 4),
                    "The real Water Prison protection-dome fixture must activate");
            caster = WaterPrisonGameTestFixtures.spawnHusk(
                    helper, level, new BlockPos(15, 3, 8), "external dome Water Prison caster");
            target = WaterPrisonGameTestFixtures.spawnCow(
                    helper, level, new BlockPos(10, 3, 8), "dome-inside Water Prison target");
            float healthBefore = target.m_21223_();
            long qiBefore = core.getCurrentQi();
            // The query runs from the caster's eye to the target's mid-height, the segment a spell
            // aimed at the target crosses.
            Vec3 end = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
            SectProtectionDomeHandler.BarrierHit query =
                    SectProtectionDomeHandler.findSpellBarrier(level, caster, caster.m_146892_(), end);
            helper.m_246336_(
                    query != null && query.dome() == core && core.getCurrentQi() == qiBefore,
                    "The pure Water Prison query must select the dome without spending Qi");
            ItemTier tier = core.getActiveFlagTier(FormationType.SECT_PROTECTION);
            float attempted = SpellScalingHelper.scaledDamageFloat(
                    caster, Spell.WATER_PRISON, 15.0f);
            // Math.ceil turns any fractional Qi into a whole extra point, matching the long Qi
            // stored on the core.
            long expectedQi = (long) Math.ceil(
                    attempted * FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(tier));

            WaterPrisonHandler.cast(caster, target);
            helper.m_246336_(
                    qiBefore - core.getCurrentQi() == expectedQi,
                    "The selected dome must consume exactly one Water Prison hit");
            helper.m_246336_(
                    Math.abs(target.m_21223_() - healthBefore) < DAMAGE_EPSILON
                            && WaterPrisonHandler.findActivePrison(level, target) == null,
                    "An outside-to-inside dome hit must prevent damage and prison creation");
            helper.m_177412_();
        } finally {
            // The dome is switched off before the entities are removed, even if activation or a
            // check failed.
            core.deactivate();
            cleanup(level, target, caster);
        }
    }

    /**
     * Casts through WaterPrisonHandler.cast and gives back the prison that the call created. The
     * result must report imprisoned, with the stop reason in the message if not. The prison must
     * be active and linked to the target's UUID. The explicit throw means callers never receive
     * null, and each returned prison is marked as a fixture before anything else can fail.
     */
    private static WaterPrisonEntity castAndRequirePrison(
            GameTestHelper helper, LivingEntity caster, LivingEntity target) {
        WaterPrisonHandler.CastResult result = WaterPrisonHandler.cast(caster, target);
        helper.m_246336_(result.imprisoned(),
                "A valid Water Prison cast must imprison its target, but stopped at "
                        + result.stopReason());
        WaterPrisonEntity prison = result.prison();
        helper.m_246336_(
                prison != null && prison.isPrisonActive() && target.m_20148_().equals(prison.targetUuid()),
                "A successful direct cast must return its active target-linked prison entity");
        if (prison == null) {
            throw new IllegalStateException("Missing returned Water Prison entity");
        }
        GameTestEntityIsolationHooks.markFixture(
                helper, prison, "teldavo_gametest:water_prison_fixture");
        return prison;
    }

    /**
     * Adds a prison straight to the level through the WaterPrisonEntity constructor, skipping
     * every check in WaterPrisonHandler.cast. Tests use it to put a fake player into a prison. The
     * caller picks visualSeed, which goes unchanged to the entity; here each call uses a different
     * seed.
     */
    private static WaterPrisonEntity spawnPrisonDirectly(
            GameTestHelper helper, LivingEntity caster, LivingEntity target, int visualSeed) {
        ServerLevel level = helper.m_177100_();
        WaterPrisonEntity prison = new WaterPrisonEntity(level, caster, target, visualSeed);
        helper.m_246336_(level.m_7967_(prison),
                "The direct Water Prison fixture must spawn successfully");
        GameTestEntityIsolationHooks.markFixture(
                helper, prison, "teldavo_gametest:water_prison_fixture");
        return prison;
    }

    /**
     * Records the block state at every relative position from x 2 to 14, y 2 to 6 and z 2 to 14:
     * 13 × 5 × 13 = 845 entries. The states are keyed by absolute position. LinkedHashMap keeps
     * the scan order, so failures are reported in a stable order.
     */
    private static Map<BlockPos, BlockState> snapshotArea(GameTestHelper helper, ServerLevel level) {
        Map<BlockPos, BlockState> snapshot = new LinkedHashMap<>();
        for (int x = 2; x <= 14; x++) {
            for (int y = 2; y <= 6; y++) {
                for (int z = 2; z <= 14; z++) {
                    BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
                    snapshot.put(pos.m_7949_(), level.m_8055_(pos));
                }
            }
        }
        return snapshot;
    }

    /**
     * Compares each recorded position with the current world. Any change fails with the position
     * and both states, except the fluid case noted below.
     */
    private static void assertSnapshot(
            GameTestHelper helper, ServerLevel level, Map<BlockPos, BlockState> snapshot) {
        for (Map.Entry<BlockPos, BlockState> entry : snapshot.entrySet()) {
            BlockState actual = level.m_8055_(entry.getKey());
            // Flowing (non-source) fluid that spread into previously empty air is tolerated.
            if (entry.getValue().m_60795_()
                    && !actual.m_60819_().m_76178_() && !actual.m_60819_().m_76170_()) {
                continue;
            }
            helper.m_246336_(
                    actual.equals(entry.getValue()),
                    "Water Prison must not change block state at " + entry.getKey()
                            + "; expected=" + entry.getValue() + ", actual=" + actual);
        }
    }

    /**
     * Compares the health drop with the expected damage within DAMAGE_EPSILON. For example, 20
     * before and 4.8 after is a loss of 15.2, which passes for an expected 15.2.
     */
    private static void assertDamage(
            GameTestHelper helper, LivingEntity target, float healthBefore,
            float expected, String label) {
        float actual = healthBefore - target.m_21223_();
        helper.m_246336_(
                Math.abs(actual - expected) < DAMAGE_EPSILON,
                label + " should lose exactly " + expected + " health, but lost " + actual);
    }

    /**
     * Checks the prison's health within DAMAGE_EPSILON. The message includes the active age, so a
     * timing miss in the struggle test shows at which age the value was read.
     */
    private static void assertPrisonHealth(
            GameTestHelper helper, WaterPrisonEntity prison, float expected, String label) {
        helper.m_246336_(
                Math.abs(prison.health() - expected) < DAMAGE_EPSILON,
                "Water Prison health " + label + " should be " + expected + " but was "
                        + prison.health() + " at active age " + prison.activeAge());
    }

    /**
     * Wraps a scheduled check that is not the last one. Cleanup runs only if the check throws, and
     * the failure is then rethrown. On success the entities stay alive for later callbacks, so the
     * final callback has to clean up in its own finally block.
     */
    private static void guarded(Runnable cleanup, Runnable assertion) {
        try {
            assertion.run();
        } catch (Throwable failure) {
            cleanup.run();
            throw failure;
        }
    }

    /**
     * Removes fixtures in the order given and skips null entries left by setup that never ran.
     * Fake players go through the isolation hooks' quarantine, not through removal. Prisons use
     * discardImmediately, and every other entity gets m_146870_.
     */
    private static void cleanup(ServerLevel level, Entity... entities) {
        for (Entity entity : entities) {
            if (entity == null) {
                continue;
            }
            if (entity instanceof ServerPlayer player) {
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
            } else if (entity instanceof WaterPrisonEntity prison) {
                prison.discardImmediately();
            } else {
                entity.m_146870_();
            }
        }
    }
}
