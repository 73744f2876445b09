/*
 * Runs server game tests that build real cultivator NPCs, zombie targets and a fake player inside
 * a test structure, then drive the production combat classes tick by tick. The tests check ranged
 * flight spacing, threat dodge rolls, spell charge timing and Qi cost, and channel interruption.
 * They also check a profiled 8v8 battle and realm-based targeting, sight, target memory and scan
 * budgeting. Most tests share the private factories at the bottom: createNpc and createTarget
 * spawn tagged fixtures, prepareTimingChannel starts a wind-up, and cleanupPhase7Fixtures or
 * cleanupNpcs removes them. Tests spanning several ticks keep their state in one-element arrays so
 * scheduled lambdas can update it, and most of them clean up on both their passing and failing
 * paths.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.spell.PlayerChargeTimeline;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.npc.NpcCombatChannelController;
import com.teldavo.cultivation.entity.npc.NpcCombatProfilerScope;
import com.teldavo.cultivation.entity.npc.NpcCombatTactics;
import com.teldavo.cultivation.entity.npc.NpcCombatThreatDetector;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.CultivatorFlightCombatGoal;
import com.teldavo.cultivation.entity.npc.ai.CultivatorSpellAttackGoal;
import com.teldavo.cultivation.event.ChargeableSpellHandler;
import com.teldavo.cultivation.event.PalmThunderHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The holder annotation registers the static test methods under the mod namespace, and
 * PrefixGameTestTemplate(false) makes the template strings in each test annotation be used as
 * written, without a class-name prefix.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectLCombatAiGameTests {
    /**
     * The three Phase 7 batch names keep the ordinary targeting tests apart from the cadence and
     * scan-budget tests, whose assertions read level-wide scan budgets and profiler counters that
     * those tests reset themselves.
     */
    private static final String REAL_COMBAT_BATCH = "sect_l_real_8v8_combat_v1215";
    private static final String PHASE_7_TARGETING_BATCH = "npc_targeting_phase_7";
    private static final String PHASE_7_TARGETING_CADENCE_BATCH = "npc_targeting_phase_7_cadence";
    private static final String PHASE_7_TARGETING_BUDGET_BATCH = "npc_targeting_phase_7_budget";
    /**
     * Passed to markFixture for each entity the factories create, and for the rebuilt NPC and
     * zombie in the chunk-reload test.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:sect_l_fixture";

    private SectLCombatAiGameTests() {
    }

    /**
     * Checks that a Golden Core NPC knowing Qi Flight and Fireball first launches a real fireball.
     * Driven by CultivatorFlightCombatGoal for 240 ticks, it must then commit destinations whose
     * horizontal distance from the target stays between 8 and 16 blocks. Their bearings around the
     * target must change irregularly rather than in even steps.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void realFireballRangedFlightStaysInsideEightToSixteenBlocks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(2, 4, 2));
        Zombie target = createTarget(helper, level, new BlockPos(12, 3, 8));
        // The check below needs prefersRangedCombat(npc) to be true for this loadout, so the
        // realm, both spells and 20000 current and maximum Qi are all set before it runs.
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        npc.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
        npc.forceLearnSpellForGameTest(Spell.FIREBALL);
        npc.setCombatQiForGameTest(20000L, 20000L);
        npc.m_20242_(true);
        npc.m_6710_(target);

        // Stops the test early if either fireball spell is missing from NpcSpellCaster.SUPPORTED
        // or the NPC does not prefer ranged combat, because everything after assumes ranged
        // behaviour.
        helper.m_246336_(NpcSpellCaster.SUPPORTED.contains(Spell.FIREBALL)
                        && NpcSpellCaster.SUPPORTED.contains(Spell.GREAT_FIREBALL)
                        && NpcCombatTactics.prefersRangedCombat(npc),
                "Fireball and Great Fireball must be real supported ranged NPC spells");
        // The cast must report success and leave at least one TeldavoFireballEntity within 6
        // blocks of the NPC's bounding box, so the production projectile path really ran.
        NpcSpellCaster.CastOutcome cast = NpcSpellCaster.castWithOutcome(npc, Spell.FIREBALL, target);
        helper.m_246336_(cast.success() && !level.m_45976_(
                        TeldavoFireballEntity.class, npc.m_20191_().m_82400_(6.0)).isEmpty(),
                "The L1 fixture must launch a real production fireball projectile");

        // The goal is constructed here and its methods are called directly, m_8056_ once and
        // m_8037_ once per loop pass, so each pass advances it exactly one step with no goal
        // selector involved.
        CultivatorFlightCombatGoal goal = new CultivatorFlightCombatGoal(npc);
        goal.m_8056_();
        List<Double> angles = new ArrayList<>();
        Vec3 previous = null;
        // 240 passes give the goal room to commit many destinations; the final check needs at
        // least 8 distinct ones.
        for (int tick = 0; tick < 240; tick++) {
            goal.m_8037_();
            Vec3 destination = goal.destinationForGameTest();
            // Only newly committed destinations are sampled.
            if (previous == null || previous.m_82557_(destination) > 1.0e-6) {
                // Only the horizontal plane counts, so a destination may sit higher or lower than
                // the target without affecting the band check.
                double horizontal = Math.hypot(destination.f_82479_ - target.m_20185_(),
                        destination.f_82481_ - target.m_20189_());
                // The tolerances 7.999999 and 16.000001 let destinations computed exactly on the 8
                // or 16 boundary pass despite floating-point rounding.
                helper.m_246336_(horizontal >= 7.999999 && horizontal <= 16.000001,
                        "Every committed ranged destination must remain inside the 8-16 band; horizontal="
                                + horizontal + ", destination=" + destination
                                + ", target=" + target.m_20182_());
                // atan2(dz, dx) gives the destination's bearing around the target in radians,
                // between -π and π.
                angles.add(Math.atan2(destination.f_82481_ - target.m_20189_(),
                        destination.f_82479_ - target.m_20185_()));
                previous = destination;
            }
        }
        // Consecutive bearing differences are wrapped into [-π, π] so crossing the ±π seam is not
        // mistaken for a near full-circle jump. For example, 3.0 followed by -3.0 gives a raw step
        // of -6.0, which wrappedAngle turns into about 0.28.
        List<Double> angularSteps = new ArrayList<>();
        for (int i = 1; i < angles.size(); i++) {
            angularSteps.add(wrappedAngle(angles.get(i) - angles.get(i - 1)));
        }
        // A constant orbit gives identical steps and a variance of 0. The check demands at least 8
        // sampled destinations and a step variance of at least 0.08. Empty step lists average to
        // 0.0 through orElse, so the size requirement, not the variance, is what rejects a run
        // with too few samples.
        double mean = angularSteps.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        double variance = angularSteps.stream()
                .mapToDouble(v -> (v - mean) * (v - mean)).average().orElse(0.0);
        helper.m_246336_(angles.size() >= 8 && variance >= 0.08,
                "Real ranged fireball AI must use irregular segments, never a constant orbit");
        helper.m_177412_();
    }

    /**
     * Checks that a long-lived area effect cloud owned by a zombie, one block from a True Immortal
     * NPC, produces exactly one dodge attempt over 180 detector ticks, with a chance of at most
     * 70%. The adjudication mark it leaves on the cloud must survive a save into NBT and a load
     * into a new cloud.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void onePersistentThreatGetsExactlyOneCappedDodgeRoll(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(4, 3, 4));
        Zombie owner = createTarget(helper, level, new BlockPos(7, 3, 4));
        npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        npc.m_20242_(true);

        // The cloud is spawned one block along x from the NPC, with the zombie given to m_19718_.
        // The test fails at once if the level does not accept it, since every later check needs a
        // live cloud.
        AreaEffectCloud cloud = new AreaEffectCloud(level, npc.m_20185_() + 1.0,
                npc.m_20186_(), npc.m_20189_());
        cloud.m_19718_(owner);
        cloud.m_19712_(3.0f);
        cloud.m_19734_(400);
        helper.m_246336_(level.m_7967_(cloud), "Long-lived threat cloud must enter the level");

        NpcCombatThreatDetector.ProfilerSnapshot result;
        // The profiler scope covers only this NPC, and the counters are reset inside it so
        // dodgeAttempts reflects just the 180 ticks below; the snapshot is taken before the
        // try-with-resources closes the scope.
        try (NpcCombatProfilerScope ignored =
                     NpcCombatProfilerScope.openForGameTest(List.of(npc))) {
            NpcCombatThreatDetector.resetProfilerForGameTest();
            Vec3 anchor = npc.m_20182_();
            for (int tick = 0; tick < 180; tick++) {
                // Each pass sets f_19797_ to the loop counter and puts the NPC back at the same
                // anchor with zero rotation, so any movement from a dodge is undone and every tick
                // sees the same geometry; the detector is ticked directly rather than through the
                // entity's own tick.
                npc.f_19797_ = tick;
                npc.m_7678_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, 0.0f, 0.0f);
                npc.threatDetectorForGameTest().tick(npc);
            }
            result = NpcCombatThreatDetector.profilerSnapshot();
        }
        double chance = npc.threatDetectorForGameTest().lastAppliedChanceForGameTest();
        // cumulative is the chance that at least one of n independent rolls at p succeeds, 1 - (1
        // - p)^n. With one attempt it equals p, so p = 0.7 gives 0.7; two attempts at 0.7 would
        // give 0.91 and fail. The bound 0.7000000000009999 leaves room for floating-point error in
        // that formula.
        double cumulative = 1.0 - Math.pow(1.0 - chance, result.dodgeAttempts());
        helper.m_246336_(result.dodgeAttempts() == 1
                        && chance <= 0.70
                        && cumulative <= 0.7000000000009999,
                "One threat UUID may receive one roll only; cumulative chance must stay <= 70%; attempts="
                        + result.dodgeAttempts() + ", p=" + chance + ", cumulative=" + cumulative);
        // The mark must be readable from the cloud for this exact cloud and NPC pair, which is
        // what the NBT round trip below then tests on a copy.
        helper.m_246336_(NpcCombatThreatDetector.wasThreatAdjudicatedForGameTest(cloud, npc),
                "The exact threat/NPC adjudication pair must be persisted on the threat");

        // The cloud is written into a fresh tag and read into a newly created cloud of the same
        // type, like a chunk save and load; restored is checked for null before the read.
        CompoundTag persisted = new CompoundTag();
        cloud.m_20240_(persisted);
        AreaEffectCloud restored = EntityType.f_20476_.m_20615_(level);
        helper.m_246336_(restored != null, "Area-effect cloud must be recreatable for NBT proof");
        restored.m_20258_(persisted);
        helper.m_246336_(NpcCombatThreatDetector.wasThreatAdjudicatedForGameTest(restored, npc),
                "Chunk save/load must not reopen an already adjudicated threat roll");
        helper.m_177412_();
    }

    /**
     * Audits every chargeable Spell. Each one must have NPC charge semantics, and its player
     * full-charge ticks must do one of three things: match the NPC controller's ticks from the
     * table below, be -1 for sustained channels, or be 0 for Taishang Life Balance alone. The test
     * also checks the Great Fireball particle stride and per-emission caps for the reaper case.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void allSixteenChargeableSpellsUseThePlayerAuthorityTable(GameTestHelper helper) {
        // Expected full-charge ticks for the finite spells; PlayerChargeTimeline and
        // NpcCombatChannelController must both return exactly these values. Other tests here
        // depend on the same numbers: 148 for Great Fireball, 46 for Palm Thunder and 100 for Core
        // Self-Destruct.
        Map<Spell, Integer> finiteTicks = new EnumMap<>(Spell.class);
        finiteTicks.put(Spell.GREAT_FIREBALL, 148);
        finiteTicks.put(Spell.SWORD_CONVERGENCE, 148);
        finiteTicks.put(Spell.SKY_SPLITTING_SWORD_AURA, 9);
        finiteTicks.put(Spell.STAR_FALL, 174);
        finiteTicks.put(Spell.HEAVEN_PIERCING_CONE, 99);
        finiteTicks.put(Spell.BUDDHA_FIRE_LOTUS, 69);
        finiteTicks.put(Spell.TIME_STASIS, 64);
        finiteTicks.put(Spell.SEA_OF_OVERWHELMING_BLOOD, 200);
        finiteTicks.put(Spell.VOID_ESCAPE, 100);
        finiteTicks.put(Spell.PALM_THUNDER, 46);
        finiteTicks.put(Spell.CORE_SELF_DESTRUCT, 100);

        int audited = 0;
        // Spells that are not chargeable are skipped and not counted in audited.
        for (Spell spell : Spell.values()) {
            if (!spell.chargeable()) {
                continue;
            }
            audited++;
            NpcCombatChannelController.ChargeSemantics semantics =
                    NpcCombatChannelController.chargeSemantics(spell);
            helper.m_246336_(semantics != NpcCombatChannelController.ChargeSemantics.UNSUPPORTED,
                    "Every player-chargeable spell needs explicit NPC semantics: " + spell.id());
            // A spell in the table is judged only by its tick count, even if its semantics are
            // SUSTAINED_ACTIVE. An unlisted spell must be sustained with -1 ticks; otherwise it
            // falls to the last branch, which only Taishang Life Balance with 0 ticks can pass.
            Integer expected = finiteTicks.get(spell);
            if (expected != null) {
                helper.m_246336_(PlayerChargeTimeline.fullChargeTicks(spell) == expected
                                && NpcCombatChannelController.fullChargeTicks(spell) == expected,
                        "NPC and player authority ticks differ for " + spell.id());
            } else if (semantics == NpcCombatChannelController.ChargeSemantics.SUSTAINED_ACTIVE) {
                helper.m_246336_(PlayerChargeTimeline.fullChargeTicks(spell) == -1,
                        "Sustained player channels must remain open-ended: " + spell.id());
            } else {
                helper.m_246336_(spell == Spell.TAISHANG_LIFE_BALANCE
                                && PlayerChargeTimeline.fullChargeTicks(spell) == 0,
                        "The only zero-tick legal tap mode must be Taishang Life Balance");
            }
        }
        // Requires exactly 16 chargeable spells and 11 table entries, so a new chargeable spell
        // fails here until the table or this count is updated. The five unlisted spells must each
        // be sustained or the single tap spell.
        helper.m_246336_(audited == 16 && finiteTicks.size() == 11,
                "Chargeable spell table must remain exhaustive: 11 finite + 4 sustained + 1 tap");
        // particleTickStride(true, x) must return 2, 4 and 8 for the three smaller inputs and 0
        // for 10000.0. With 80f as the argument, the spark and trail emissions must stay at or
        // below 8 and 4 particles.
        helper.m_246336_(GreatFireballEntity.particleTickStride(true, 256.0) == 2
                        && GreatFireballEntity.particleTickStride(true, 2304.0) == 4
                        && GreatFireballEntity.particleTickStride(true, 6400.0) == 8
                        && GreatFireballEntity.particleTickStride(true, 10000.0) == 0
                        && GreatFireballEntity.sparkParticlesPerEmission(true, 80f) <= 8
                        && GreatFireballEntity.trailParticlesPerEmission(true, 80f) <= 4,
                "Difu reaper Great Fireball visuals need bounded distance LOD and particle caps");
        helper.m_177412_();
    }

    /**
     * Drives the real player charge handler tick by tick on a fake player. Great Fireball must
     * stay below 3000 charged Qi after 147 ticks and reach it on tick 148. Time Stasis must stay
     * below its full-strength base after 63 ticks, with the curve's next gain carrying it over on
     * tick 64.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void playerProductionTicksProveTimeStasisAndGreatFireballNumbers(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = chargePlayer(helper, level);
        // orElse(null) turns a missing capability into null so it can be checked; the explicit
        // throw guarantees data is non-null past this point.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        helper.m_246336_(data != null, "Charge timing player must own cultivation data");
        if (data == null) {
            throw new IllegalStateException("Missing charge timing data");
        }
        // Qi is filled to the maximum before each timeline, so both spells start from the same
        // full pool.
        data.setRealm(Realm.TRUE_IMMORTAL);
        data.setCurrentQi(data.getMaxQi());

        beginPlayerTiming(data, Spell.GREAT_FIREBALL);
        // 147 handler ticks and then one more: the charge must cross 3000 on exactly the 148th,
        // the same count the NPC controller uses for Great Fireball.
        tickPlayer(player, 147);
        helper.m_246336_(data.isCharging() && data.getChargedQi() < 3000L,
                "Player Great Fireball must still be below NPC completion strength at tick 147");
        tickPlayer(player, 1);
        helper.m_246336_(data.getChargedQi() >= 3000L,
                "Player Great Fireball reaches NPC completion strength on tick 148");
        // Charging is cleared and Qi refilled so the Time Stasis run starts from a fresh charge
        // and a full pool.
        data.clearCharging();

        data.setCurrentQi(data.getMaxQi());
        beginPlayerTiming(data, Spell.TIME_STASIS);
        tickPlayer(player, 63);
        helper.m_246336_(data.isCharging() && data.getChargedQi()
                        < PlayerChargeTimeline.fullStrengthBaseCharge(Spell.TIME_STASIS),
                "Player Time Stasis must remain incomplete through tick 63");
        // Instead of ticking a 64th time, the test asks the timeline for the gain at the current
        // charging tick, asserted to be 63. Adding that gain must reach the full-strength base, so
        // the crossing tick is proven from the curve itself.
        long finalGain = PlayerChargeTimeline.baseChargeGainAtTick(Spell.TIME_STASIS,
                data.getChargingTicks());
        helper.m_246336_(data.getChargingTicks() == 63 && data.getChargedQi() + finalGain
                        >= PlayerChargeTimeline.fullStrengthBaseCharge(Spell.TIME_STASIS),
                "The production player curve must cross the Time Stasis threshold on tick 64");
        data.clearCharging();
        // The fake player is quarantined before success; chargePlayer only marks it as a fixture
        // and never adds it to the level.
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        helper.m_177412_();
    }

    /**
     * Checks that NPC wind-ups release exactly on the player's full-charge tick: Great Fireball
     * spawns its entity on tick 148 and not before, and Palm Thunder spawns its orb on tick 46 and
     * not before. It also checks that an airborne channel, a Ghost-Flight Difu reaper's included,
     * damps horizontal motion on its first tick without stopping it. Finally, a Great Fireball's
     * reaper particle budget must follow its owner.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 220)
    public static void representativeNpcWindupsCompleteOnlyOnPlayerTicks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity fireNpc = createNpc(helper, level, new BlockPos(2, 2, 2));
        Zombie fireTarget = createTarget(helper, level, new BlockPos(9, 2, 2));
        fireNpc.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
        fireNpc.m_20242_(true);
        // prepareTimingChannel sets Soul Formation and begins the channel; only afterwards is the
        // realm changed to Nascent Soul, so the channel starts under Soul Formation.
        prepareTimingChannel(fireNpc, fireTarget, Spell.GREAT_FIREBALL, 60000L);
        fireNpc.setRealmForGameTest(Realm.NASCENT_SOUL);
        int fireTicks = PlayerChargeTimeline.fullChargeTicks(Spell.GREAT_FIREBALL);
        // First channel tick with velocity (0.48, 0.18, -0.24). Afterwards the m_165925_ value
        // must stay positive while m_82556_ must fall below the initial vector's, so the glide is
        // damped but not stopped.
        Vec3 initialFlight = new Vec3(0.48, 0.18, -0.24);
        fireNpc.m_20256_(initialFlight);
        fireNpc.combatChannelForGameTest().tick(fireNpc);
        Vec3 dampedFlight = fireNpc.m_20184_();
        helper.m_246336_(dampedFlight.m_165925_() > 0.0
                        && dampedFlight.m_82556_() < initialFlight.m_82556_(),
                "An airborne channel must preserve a smooth bounded glide instead of hard-stopping");
        // The loop runs fireTicks - 2 times, i from 1 to fireTicks - 2. With the first tick above,
        // the channel has ticked fireTicks - 1 = 147 times, no GreatFireballEntity may exist
        // within 24 blocks yet, and the single tick after it is number 148.
        for (int i = 1; i < fireTicks - 1; i++) {
            fireNpc.combatChannelForGameTest().tick(fireNpc);
        }
        helper.m_246336_(level.m_45976_(GreatFireballEntity.class,
                        fireNpc.m_20191_().m_82400_(24.0)).isEmpty(),
                "Great Fireball must not spawn before player tick 148");
        fireNpc.combatChannelForGameTest().tick(fireNpc);
        helper.m_246336_(!level.m_45976_(GreatFireballEntity.class,
                        fireNpc.m_20191_().m_82400_(24.0)).isEmpty(),
                "Great Fireball must spawn exactly on player-equivalent tick 148");

        // Palm Thunder uses 20000 Qi and no flight setup. tickUntilLast runs fullTicks - 1 = 45
        // ticks with no orb allowed, and then one more tick must produce the orb on tick 46.
        WanderingCultivatorEntity palmNpc = createNpc(helper, level, new BlockPos(2, 2, 8));
        Zombie palmTarget = createTarget(helper, level, new BlockPos(9, 2, 8));
        prepareTimingChannel(palmNpc, palmTarget, Spell.PALM_THUNDER, 20000L);
        int palmTicks = PlayerChargeTimeline.fullChargeTicks(Spell.PALM_THUNDER);
        tickUntilLast(palmNpc.combatChannelForGameTest(), palmNpc, palmTicks);
        helper.m_246336_(level.m_45976_(PalmThunderOrbEntity.class,
                        palmNpc.m_20191_().m_82400_(24.0)).isEmpty(),
                "Palm Thunder must not spawn during its complete player arming window");
        palmNpc.combatChannelForGameTest().tick(palmNpc);
        helper.m_246336_(!level.m_45976_(PalmThunderOrbEntity.class,
                        palmNpc.m_20191_().m_82400_(24.0)).isEmpty(),
                "Palm Thunder must spawn on the player's tick-46 armed transition");

        // The reaper starts at y 6 with Ghost Flight instead of Qi Flight and with
        // m_20242_(false), unlike the fire NPC. After a single channel tick, canUseCombatFlight
        // and m_20068_ must both be true, and the glide must be damped but not stopped.
        WanderingCultivatorEntity reaper = createNpc(helper, level, new BlockPos(2, 6, 14));
        Zombie reaperTarget = createTarget(helper, level, new BlockPos(9, 3, 14));
        reaper.setDifuReaper(true);
        reaper.forceLearnSpellForGameTest(Spell.GHOST_FLIGHT);
        reaper.m_20242_(false);
        prepareTimingChannel(reaper, reaperTarget, Spell.GREAT_FIREBALL, 60000L);
        reaper.m_20256_(initialFlight);
        reaper.combatChannelForGameTest().tick(reaper);
        Vec3 reaperGlide = reaper.m_20184_();
        helper.m_246336_(reaper.canUseCombatFlight() && reaper.m_20068_()
                        && reaperGlide.m_165925_() > 0.0
                        && reaperGlide.m_82556_() < initialFlight.m_82556_(),
                "A first-tick Ghost-Flight reaper channel must launch and glide smoothly");
        // A probe fireball owned by the reaper and never added to the level. Its particle budget
        // flag must follow the owner through m_5602_ from reaper to ordinary NPC and back again.
        GreatFireballEntity particleOwnerProbe = new GreatFireballEntity(level, reaper, 1, 0, 0, 100);
        helper.m_246336_(particleOwnerProbe.usesDifuReaperParticleBudgetForGameTest(),
                "A reaper-owned Great Fireball must synchronize the low particle budget");
        particleOwnerProbe.m_5602_(fireNpc);
        helper.m_246336_(!particleOwnerProbe.usesDifuReaperParticleBudgetForGameTest(),
                "Reflection to an ordinary owner must synchronize the showcase particle budget");
        particleOwnerProbe.m_5602_(reaper);
        helper.m_246336_(particleOwnerProbe.usesDifuReaperParticleBudgetForGameTest(),
                "Reflection back to a reaper must restore the synchronized low particle budget");
        // The reaper's channel is the only one still active here, since the fire and palm channels
        // have completed; it is cancelled with TARGET_LOST before the test ends.
        reaper.combatChannelForGameTest().cancel(reaper, NpcCombatChannelController.Interruption.TARGET_LOST);
        helper.m_177412_();
    }

    /**
     * Checks that damage interrupts both an ordinary Great Fireball wind-up and an emergency core
     * self-destruct. Both must publish spell and progress while channelling and record DAMAGED
     * after a 1.0 hit from the attacker. The ordinary channel keeps the Qi it already spent, and
     * the core channel clears its visible progress while the NPC stays alive.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void damageInterruptsOrdinaryAndCoreChannelsWithVisibleProgress(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie attacker = createTarget(helper, level, new BlockPos(7, 2, 2));
        WanderingCultivatorEntity ordinary = createNpc(helper, level, new BlockPos(2, 2, 2));
        prepareTimingChannel(ordinary, attacker, Spell.GREAT_FIREBALL, 20000L);
        // Qi is read after the channel begins. Twenty ticks later it must be lower, and still
        // lower after the interrupt, so the spending happens during the wind-up ticks and is not
        // refunded.
        long ordinaryBefore = ordinary.getCurrentQi();
        for (int i = 0; i < 20; i++) {
            ordinary.combatChannelForGameTest().tick(ordinary);
        }
        helper.m_246336_(ordinary.isNpcCombatChanneling()
                        && ordinary.getNpcCombatChannelSpell() == Spell.GREAT_FIREBALL
                        && ordinary.getNpcCombatChannelProgressPermille() > 0
                        && ordinary.getCurrentQi() < ordinaryBefore,
                "Ordinary windup must remain active, publish progress, and spend Qi before damage");
        // The hit uses a damage source built from the zombie attacker and must be accepted, or the
        // interruption check after it would prove nothing.
        helper.m_246336_(ordinary.m_6469_(level.m_269111_().m_269333_(attacker), 1.0f),
                "Ordinary channel interrupt hit must be accepted");
        helper.m_246336_(!ordinary.isNpcCombatChanneling()
                        && ordinary.combatChannelForGameTest().lastInterruption()
                        == NpcCombatChannelController.Interruption.DAMAGED
                        && ordinary.getCurrentQi() < ordinaryBefore,
                "Ordinary windup must interrupt without refunding spent Qi");

        // The core NPC has 1 current Qi out of 1000 when the self-destruct begins. The shared
        // channel must already exist with 0 permille progress before any tick.
        WanderingCultivatorEntity core = createNpc(helper, level, new BlockPos(2, 2, 8));
        prepareSightIndependentNpc(core);
        core.forceLearnSpellForGameTest(Spell.CORE_SELF_DESTRUCT);
        core.setCombatQiForGameTest(1L, 1000L);
        core.m_6710_(attacker);
        core.beginEmergencySelfDestruct(attacker);
        helper.m_246336_(core.isEmergencySelfDestructCharging()
                        && core.getNpcCombatChannelSpell() == Spell.CORE_SELF_DESTRUCT
                        && core.getNpcCombatChannelProgressPermille() == 0,
                "Core self-destruct must enter the shared channel before ticking");
        // 20 ticks of Core Self-Destruct's 100-tick charge give 20 / 100 = 0.2, published as 200
        // permille.
        for (int i = 0; i < 20; i++) {
            core.combatChannelForGameTest().tick(core);
        }
        helper.m_246336_(core.getNpcCombatChannelSpell() == Spell.CORE_SELF_DESTRUCT
                        && core.getNpcCombatChannelProgressPermille() == 200,
                "Core self-destruct must publish the shared spell/progress channel at tick 20");
        helper.m_246336_(core.m_6469_(level.m_269111_().m_269333_(attacker), 1.0f),
                "Core self-destruct interrupt hit must be accepted");
        // After the hit the NPC must still be m_6084_, must no longer be charging, and must show
        // progress 0 with DAMAGED as the last interruption.
        helper.m_246336_(core.m_6084_() && !core.isEmergencySelfDestructCharging()
                        && core.getNpcCombatChannelProgressPermille() == 0
                        && core.combatChannelForGameTest().lastInterruption()
                        == NpcCombatChannelController.Interruption.DAMAGED,
                "Core self-destruct must share damage interruption and clear visible progress");
        helper.m_177412_();
    }

    /**
     * Checks that a Great Fireball wind-up, run for exactly the player's full-charge tick count,
     * finishes with Interruption.NONE. It must remove exactly projectedQiCost from the 60000
     * starting Qi, so every per-tick payment is made once and none twice.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 200)
    public static void fullWindupPaysTheExactPlayerTickCostCurve(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(2, 2, 2));
        Zombie target = createTarget(helper, level, new BlockPos(9, 2, 2));
        long before = 60000L;
        prepareTimingChannel(npc, target, Spell.GREAT_FIREBALL, before);
        // The projected cost is read after the channel begins but before any tick. It is compared
        // with the whole drop from before, which was set inside prepareTimingChannel, so a payment
        // made when the channel begins also counts toward the total.
        long expected = NpcCombatChannelController.projectedQiCost(npc, Spell.GREAT_FIREBALL);
        for (int i = 0; i < PlayerChargeTimeline.fullChargeTicks(Spell.GREAT_FIREBALL); i++) {
            npc.combatChannelForGameTest().tick(npc);
        }
        helper.m_246336_(!npc.isNpcCombatChanneling()
                        && npc.combatChannelForGameTest().lastInterruption()
                        == NpcCombatChannelController.Interruption.NONE
                        && before - npc.getCurrentQi() == expected,
                "NPC must complete normally and pay every player-equivalent charge payment once");
        helper.m_177412_();
    }

    /**
     * Runs a live 8v8 battle of Golden Core sect NPCs for 390 counted ticks and compares an early
     * 190-tick window of scoped profiler counters with a late 200-tick window. Sample counts must
     * fit cadence bounds, and the battle must really fire projectiles and deal damage. Work per
     * tick and time per operation must not grow much in the late window.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = REAL_COMBAT_BATCH,
            m_177047_ = 2,
            m_177042_ = 460)
    public static void realEightVersusEightCombatHasNoTimeRamp(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<WanderingCultivatorEntity> teamA = new ArrayList<>();
        List<WanderingCultivatorEntity> teamB = new ArrayList<>();
        // Red NPCs stand at x 4 and blue at x 12, both along z 2, 4 up to 16, so opposing rows are
        // 8 blocks apart; pair i on each side targets its opposite number.
        for (int i = 0; i < 8; i++) {
            int z = 2 + i * 2;
            WanderingCultivatorEntity redNpc = combatNpc(helper, level,
                    new BlockPos(4, 3, z), "sect_l_red", "Red");
            WanderingCultivatorEntity blueNpc = combatNpc(helper, level,
                    new BlockPos(12, 3, z), "sect_l_blue", "Blue");
            teamA.add(redNpc);
            teamB.add(blueNpc);
        }
        for (int i = 0; i < 8; i++) {
            teamA.get(i).m_6710_(teamB.get(i));
            teamB.get(i).m_6710_(teamA.get(i));
        }
        List<WanderingCultivatorEntity> participants = new ArrayList<>(teamA);
        participants.addAll(teamB);
        // The scope covers exactly the 16 participants, and both profilers are reset right after
        // it opens, so the early window counts from zero at the start of the battle.
        NpcCombatProfilerScope profilerScope = NpcCombatProfilerScope.openForGameTest(participants);
        NpcCombatTactics.resetProfilerForGameTest();
        NpcCombatThreatDetector.resetProfilerForGameTest();
        // One-element arrays hold the state shared with the callback below, because lambdas cannot
        // reassign plain local variables.
        int[] elapsed = {0};
        boolean[] sawBattleProjectile = {false};
        boolean[] sawAcceptedDamage = {false};
        NpcCombatTactics.ProfilerSnapshot[] middleTactics = {null};
        NpcCombatThreatDetector.ProfilerSnapshot[] middleThreat = {null};
        // The callback is invoked repeatedly and counts its own invocations in elapsed[0], which
        // the windows treat as ticks. It returns early before invocation 390, so the verdict is
        // reached on that invocation.
        helper.m_177423_(() -> {
            try {
                elapsed[0]++;
                // A projectile counts only if it is a TeldavoFireballEntity within 40 blocks of
                // the box around the structure's origin block and its m_19749_ owner is one of the
                // 16 participants.
                if (level.m_45976_(
                                TeldavoFireballEntity.class,
                                new AABB(helper.m_177449_(new BlockPos(0, 0, 0)))
                                        .m_82400_(40.0))
                        .stream()
                        .anyMatch(fireball -> teamA.contains(fireball.m_19749_())
                                || teamB.contains(fireball.m_19749_()))) {
                    sawBattleProjectile[0] = true;
                }
                // Damage is seen when an NPC's m_21213_ is positive and its m_21188_ belongs to
                // the opposite team, so hits from teammates or outsiders do not count.
                for (WanderingCultivatorEntity npc : teamA) {
                    if (npc.m_21213_() > 0 && teamB.contains(npc.m_21188_())) {
                        sawAcceptedDamage[0] = true;
                    }
                }
                for (WanderingCultivatorEntity npc : teamB) {
                    if (npc.m_21213_() > 0 && teamA.contains(npc.m_21188_())) {
                        sawAcceptedDamage[0] = true;
                    }
                }
                // At invocation 190 the cumulative counters are snapshotted. Window.from treats
                // them as the first 190 ticks, and Window.between subtracts them from the totals
                // at 390 to get the 200 ticks after.
                if (elapsed[0] == 190) {
                    middleTactics[0] = NpcCombatTactics.profilerSnapshot();
                    middleThreat[0] = NpcCombatThreatDetector.profilerSnapshot();
                }
                if (elapsed[0] < 390) {
                    return;
                }
                NpcCombatTactics.ProfilerSnapshot totalTactics =
                        NpcCombatTactics.profilerSnapshot();
                NpcCombatThreatDetector.ProfilerSnapshot totalThreat =
                        NpcCombatThreatDetector.profilerSnapshot();
                helper.m_246336_(middleTactics[0] != null && middleThreat[0] != null,
                        "The real battle must capture both profiler windows");
                Window early = Window.from(middleTactics[0], middleThreat[0], 190);
                Window late = Window.between(middleTactics[0], totalTactics,
                        middleThreat[0], totalThreat, 200);
                int participantCount = profilerScope.participantCount();
                // The smallest interval across participants gives the largest allowed sample
                // count, so one bound covers the fastest-sampling NPC for everyone; orElseThrow
                // cannot fire with 16 participants.
                int minThreatCadence = participants.stream()
                        .mapToInt(participant -> NpcCombatThreatDetector.profile(participant.getRealm()).scanIntervalTicks())
                        .min()
                        .orElseThrow();
                int minDecisionCadence = participants.stream()
                        .mapToInt(NpcCombatTactics::minimumDecisionCadence)
                        .min()
                        .orElseThrow();
                // Each limit is participants × ceil(ticks / cadence). With 16 participants and a
                // cadence of 10, the early bound is 16 × 19 = 304 and the late bound 16 × 20 =
                // 320.
                long earlyThreatLimit = maximumCadencedSamples(participantCount, 190, minThreatCadence);
                long lateThreatLimit = maximumCadencedSamples(participantCount, 200, minThreatCadence);
                long earlyDecisionLimit = maximumCadencedSamples(participantCount, 190, minDecisionCadence);
                long lateDecisionLimit = maximumCadencedSamples(participantCount, 200, minDecisionCadence);
                // Besides the cadence limits, every decision must come with exactly one local ally
                // scan, and each threat scan may examine at most maxCandidatesPerScanForGameTest
                // entities.
                helper.m_246336_(participantCount == 16
                                && early.threatScans <= earlyThreatLimit
                                && late.threatScans <= lateThreatLimit
                                && early.decisions <= earlyDecisionLimit
                                && late.decisions <= lateDecisionLimit
                                && early.allyScans == early.decisions
                                && late.allyScans == late.decisions
                                && early.threatCandidates <= early.threatScans
                                * NpcCombatThreatDetector.maxCandidatesPerScanForGameTest()
                                && late.threatCandidates <= late.threatScans
                                * NpcCombatThreatDetector.maxCandidatesPerScanForGameTest(),
                        "Scoped profiler samples must fit the exact 16-NPC cadence/candidate bounds"
                                + " [participants=" + participantCount
                                + ", earlyThreat=" + early.threatScans + "/" + earlyThreatLimit
                                + ", lateThreat=" + late.threatScans + "/" + lateThreatLimit
                                + ", earlyDecisions=" + early.decisions + "/" + earlyDecisionLimit
                                + ", lateDecisions=" + late.decisions + "/" + lateDecisionLimit
                                + "]");
                helper.m_246336_(sawBattleProjectile[0] && sawAcceptedDamage[0]
                                && early.decisions > 0 && late.decisions > 0
                                && early.threatScans > 0 && late.threatScans > 0
                                && early.threatCandidates + late.threatCandidates > 0,
                        "The fixture must run a real damaging goal-driven 8v8 projectile battle, not direct calls"
                                + " [projectile=" + sawBattleProjectile[0]
                                + ", acceptedDamage=" + sawAcceptedDamage[0]
                                + ", earlyDecisions=" + early.decisions
                                + ", lateDecisions=" + late.decisions
                                + ", threatCandidates="
                                + (early.threatCandidates + late.threatCandidates)
                                + "]");
                // The late window may do up to 1.75 times the early work per tick plus 1, and take
                // up to 6 times the early time per operation plus 50000 ns. For example, an early
                // rate of 20 work units per tick allows at most 36 in the late window.
                helper.m_246336_(late.workPerTick()
                                <= early.workPerTick() * 1.75 + 1.0,
                        "Decision/scan structural work per tick must not ramp with elapsed time");
                helper.m_246336_(late.nanosPerOperation()
                                <= early.nanosPerOperation() * 6.0 + 50_000.0,
                        "Measured decision/scan CPU cost per operation must not develop a time ramp");
                TeldavoCultivationMod.LOGGER.info(
                        "SECT-L scoped real 8v8 profiler: participants={} early={} late={} "
                                + "limits=[threat:{}/{},decision:{}/{}]",
                        participantCount, early, late, earlyThreatLimit, lateThreatLimit,
                        earlyDecisionLimit, lateDecisionLimit);
                // The scope is closed and the NPCs removed before success is reported; the catch
                // does the same on any failure and then rethrows it.
                profilerScope.close();
                cleanupNpcs(teamA, teamB);
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                profilerScope.close();
                cleanupNpcs(teamA, teamB);
                throw failure;
            }
        });
    }

    /**
     * Checks, realm by realm, that combatPursuitRangeForRealm and the NPC's Attributes.f_22277_
     * value both equal the expected range. It runs from 16 for Mortal up to 96 for Soul Formation,
     * with 128 for each realm ordered after Soul Formation.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = PHASE_7_TARGETING_BATCH,
            m_177042_ = 40)
    public static void realmTargetRangesSynchronizeFollowRange(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(4, 3, 4));
        Map<Realm, Double> expected = new EnumMap<>(Realm.class);
        expected.put(Realm.MORTAL, 16.0);
        expected.put(Realm.QI_REFINING, 24.0);
        expected.put(Realm.FOUNDATION_BUILDING, 32.0);
        expected.put(Realm.GOLDEN_CORE, 48.0);
        expected.put(Realm.NASCENT_SOUL, 64.0);
        expected.put(Realm.SOUL_FORMATION, 96.0);
        // Realms are compared by ordinal, so a realm declared after SOUL_FORMATION is expected at
        // 128 without being named here.
        for (Realm realm : Realm.values()) {
            if (realm.ordinal() > Realm.SOUL_FORMATION.ordinal()) {
                expected.put(realm, 128.0);
            }
        }
        try {
            for (Map.Entry<Realm, Double> entry : expected.entrySet()) {
                npc.setRealmForGameTest(entry.getKey());
                double attribute = npc.m_21051_(Attributes.f_22277_).m_22115_();
                // Double.compare(...) == 0 demands an exact match with no tolerance, so a value
                // such as 47.999 fails.
                helper.m_246336_(Double.compare(
                                WanderingCultivatorEntity.combatPursuitRangeForRealm(entry.getKey()),
                                entry.getValue()) == 0
                                && Double.compare(attribute, entry.getValue()) == 0,
                        "Realm range and FOLLOW_RANGE must stay synchronized [realm="
                                + entry.getKey().id() + ", expected=" + entry.getValue()
                                + ", attribute=" + attribute + "]");
            }
            helper.m_177412_();
        } finally {
            cleanupPhase7Fixtures(helper, npc);
        }
    }

    /**
     * Checks that a Golden Core NPC keeps a target 47 blocks straight above it, inside its
     * 48-block range, both after a validity tick and after the automatic target goal is stopped.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = PHASE_7_TARGETING_BATCH,
            m_177042_ = 40)
    public static void targetWithinRealmRangeRetainsAggro(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(4, 3, 4));
        Zombie target = createTarget(helper, level, new BlockPos(4, 3, 4));
        try {
            // Automatic targeting is disabled, so only the explicit calls below decide what the
            // target is.
            npc.disableAutomaticCombatTargetingForGameTest();
            npc.m_21557_(true);
            npc.setRealmForGameTest(Realm.GOLDEN_CORE);
            target.m_20242_(true);
            npc.m_6710_(target);
            // The target is moved 47 blocks straight up from the NPC, a distance of 47 against the
            // 48-block range.
            target.m_7678_(npc.m_20185_(), npc.m_20186_() + 47.0, npc.m_20189_(),
                    0.0f, 0.0f);
            npc.tickCombatTargetValidityForGameTest();
            helper.m_246336_(npc.m_5448_() == target
                            && npc.isWithinCombatPursuitRange(target)
                            && Double.compare(npc.m_21051_(Attributes.f_22277_).m_22115_(), 48.0) == 0,
                    "A Golden Core NPC must retain a target at 47/48 blocks");
            npc.stopAutomaticTargetGoalForGameTest();
            helper.m_246336_(npc.m_5448_() == target,
                    "Vanilla target-goal stop must not erase a live in-range target");
            helper.m_177412_();
        } finally {
            cleanupPhase7Fixtures(helper, npc, target);
        }
    }

    /**
     * Checks that a True Immortal NPC keeps a target that has left its 128-block range for at
     * least 1200 game ticks. When the target then comes back beside it, the NPC must be able to
     * sense, see, use and attack it at once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = PHASE_7_TARGETING_BATCH,
            m_177042_ = 1260)
    public static void targetOutsideRangeRetainsAggroForSixtySeconds(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(4, 3, 4));
        Zombie target = createTarget(helper, level, new BlockPos(4, 3, 4));
        npc.disableAutomaticCombatTargetingForGameTest();
        npc.m_21557_(true);
        npc.m_20242_(true);
        npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        target.m_20242_(true);
        target.m_20331_(true);
        npc.m_6710_(target);
        // The target is first put 127 blocks above, inside the range, and the validity tick runs
        // there. departedAt is read after that tick, and then the target moves to 129, one block
        // outside.
        target.m_7678_(npc.m_20185_(), npc.m_20186_() + 127.0, npc.m_20189_(),
                0.0f, 0.0f);
        npc.tickCombatTargetValidityForGameTest();
        long departedAt = level.m_46467_();
        target.m_7678_(npc.m_20185_(), npc.m_20186_() + 129.0, npc.m_20189_(),
                0.0f, 0.0f);
        // Only this setup check cleans up on failure here; on success the fixtures stay alive for
        // the callback.
        try {
            helper.m_246336_(npc.m_5448_() == target
                            && !npc.isWithinCombatPursuitRange(target)
                            && Double.compare(npc.m_21051_(Attributes.f_22277_).m_22115_(), 128.0) == 0,
                    "The high-realm target must start immediately outside the 128-block boundary");
        } catch (RuntimeException | Error failure) {
            cleanupPhase7Fixtures(helper, npc, target);
            throw failure;
        }
        // Each invocation ticks validity and requires the target to be held, so a drop at any
        // point before 1200 ticks fails. From elapsed 1200 on, the target is moved 2 blocks from
        // the NPC along x, and all five conditions must hold after one more validity tick.
        helper.m_177423_(() -> {
            try {
                npc.tickCombatTargetValidityForGameTest();
                long elapsed = level.m_46467_() - departedAt;
                helper.m_246336_(npc.m_5448_() == target,
                        "Out-of-range hate must survive through 1200 ticks [elapsed=" + elapsed + "]");
                if (elapsed < 1_200L) {
                    return;
                }
                target.m_7678_(npc.m_20185_() + 2.0, npc.m_20186_(), npc.m_20189_(),
                        0.0f, 0.0f);
                npc.tickCombatTargetValidityForGameTest();
                boolean retained = npc.m_5448_() == target;
                boolean withinRange = npc.isWithinCombatPursuitRange(target);
                boolean hasSight = npc.m_142582_(target);
                boolean usable = npc.canUseCombatTarget(target);
                boolean attackable = npc.canAttackCombatTarget(target);
                helper.m_246336_(retained && withinRange && hasSight && usable && attackable,
                        "A target returning at the 60-second boundary must immediately resume combat"
                                + " [elapsed=" + elapsed
                                + ", retained=" + retained
                                + ", withinRange=" + withinRange
                                + ", hasSight=" + hasSight
                                + ", usable=" + usable
                                + ", attackable=" + attackable + "]");
                cleanupPhase7Fixtures(helper, npc, target);
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                cleanupPhase7Fixtures(helper, npc, target);
                throw failure;
            }
        });
    }

    /**
     * Checks that a Mortal NPC does not pick a target behind a wall by its automatic scan and does
     * not accept it by direct adoption. The same target must become the automatic candidate one
     * tick after the wall is cleared.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = PHASE_7_TARGETING_BATCH,
            m_177042_ = 40)
    public static void mortalTargetAcquisitionRequiresLineOfSight(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // Positions go through the same m_177449_ call createNpc and createTarget use, so the
        // corridor and wall line up with the spawned entities.
        BlockPos npcPos = helper.m_177449_(new BlockPos(3, 3, 3));
        BlockPos targetPos = helper.m_177449_(new BlockPos(8, 3, 3));
        // The corridor is cleared before spawning, so no block left over from an earlier test
        // changes sight.
        clearSightCorridor(level, npcPos, targetPos);
        WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(3, 3, 3));
        Zombie target = createTarget(helper, level, new BlockPos(8, 3, 3));
        npc.disableAutomaticCombatTargetingForGameTest();
        npc.setRealmForGameTest(Realm.MORTAL);
        target.m_20331_(true);
        // The wall stands 3 blocks along x from the NPC's block, between the NPC at local x 3 and
        // the target at local x 8.
        BlockPos wallBase = npcPos.m_7918_(3, 0, 0);
        placeSightWall(level, wallBase);
        try {
            helper.m_246336_(!npc.m_142582_(target)
                            && npc.automaticTargetCandidateForGameTest() == null,
                    "A mortal must not acquire a hidden monster inside 16 blocks");
            npc.m_6710_(target);
            helper.m_246336_(npc.m_5448_() == null,
                    "Direct target adoption must enforce the same mortal sight rule");
            // On the passing path the corridor is cleared here, so the callback sees open sight;
            // on failure it is cleared and the fixtures removed before rethrowing.
            clearSightCorridor(level, npcPos, targetPos);
        } catch (RuntimeException | Error failure) {
            clearSightCorridor(level, npcPos, targetPos);
            cleanupPhase7Fixtures(helper, npc, target);
            throw failure;
        }
        // Runs after a delay of 1, giving the level a tick with the wall gone before the sight and
        // candidate checks.
        helper.m_177306_(1L, () -> {
            try {
                helper.m_246336_(npc.m_142582_(target)
                                && npc.automaticTargetCandidateForGameTest() == target,
                        "The same mortal must acquire the same monster once sight is restored");
                helper.m_177412_();
            } finally {
                clearSightCorridor(level, npcPos, targetPos);
                cleanupPhase7Fixtures(helper, npc, target);
            }
        });
    }

    /**
     * Checks that a Qi Refining NPC that adopted a visible zombie keeps, senses and pursues it
     * after a wall goes up, but cannot act on it. It may gain no new candidate or spell-goal
     * candidates, cast nothing, spend no Qi, spawn no fireball, land no melee and cause no health
     * loss. One tick after the wall is cleared, melee and a Fireball cast must both work on the
     * same target.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = PHASE_7_TARGETING_BATCH,
            m_177042_ = 60)
    public static void qiRefiningTracksWithoutSightButCannotAttack(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos npcPos = helper.m_177449_(new BlockPos(3, 3, 3));
        BlockPos targetPos = helper.m_177449_(new BlockPos(8, 3, 3));
        clearSightCorridor(level, npcPos, targetPos);
        WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(3, 3, 3));
        Zombie target = createTarget(helper, level, new BlockPos(8, 3, 3));
        npc.disableAutomaticCombatTargetingForGameTest();
        npc.setRealmForGameTest(Realm.QI_REFINING);
        npc.forceLearnSpellForGameTest(Spell.FIREBALL);
        npc.setCombatQiForGameTest(1_000L, 1_000L);
        target.m_20331_(false);
        BlockPos wallBase = npcPos.m_7918_(3, 0, 0);
        long qiBefore;
        int fireballsBefore;
        try {
            // The candidate is taken before the wall exists, so the NPC holds a target it once
            // saw; the wall then tests what holding it still permits.
            LivingEntity candidate = npc.automaticTargetCandidateForGameTest();
            npc.m_6710_(candidate);
            placeSightWall(level, wallBase);
            CultivatorSpellAttackGoal spellGoal = new CultivatorSpellAttackGoal(npc);
            // Baselines are read with the wall up and before any attempt, so each blocked attempt
            // must leave them unchanged.
            qiBefore = npc.getCurrentQi();
            fireballsBefore = ownedFireballs(level, npc).size();
            float healthBefore = target.m_21223_();

            NpcSpellCaster.CastOutcome blocked =
                    NpcSpellCaster.castWithOutcome(npc, Spell.FIREBALL, target);
            helper.m_246336_(candidate == target && npc.m_5448_() == target
                            && npc.automaticTargetCandidateForGameTest() == null
                            && npc.canSenseCombatTarget(target)
                            && npc.canPursueCombatTarget(target)
                            && !npc.canAttackCombatTarget(target)
                            && spellGoal.attackCandidatesForGameTest(target).isEmpty()
                            && !blocked.success()
                            && npc.getCurrentQi() == qiBefore
                            && ownedFireballs(level, npc).size() == fireballsBefore
                            && !npc.m_7327_(target)
                            && target.m_21223_() == healthBefore,
                    "Walled Qi Refining must retain its sighted target but block new acquisition, Qi spend, and attacks");
            // Qi is set to 0 of 1000 before the wall is removed, and the callback refills it to
            // 1000 before attacking, so comparing with qiBefore, read after Qi was set to 1000,
            // detects the cast's spend.
            npc.setCombatQiForGameTest(0L, 1_000L);
            clearSightCorridor(level, npcPos, targetPos);
        } catch (RuntimeException | Error failure) {
            clearSightCorridor(level, npcPos, targetPos);
            // On failure, any fireball owned by the NPC within 20 blocks is discarded along with
            // the fixtures.
            for (TeldavoFireballEntity fireball : ownedFireballs(level, npc)) {
                fireball.m_146870_();
            }
            cleanupPhase7Fixtures(helper, npc, target);
            throw failure;
        }
        helper.m_177306_(1L, () -> {
            try {
                npc.setCombatQiForGameTest(1_000L, 1_000L);
                float healthBeforeMelee = target.m_21223_();
                boolean melee = npc.m_7327_(target);
                NpcSpellCaster.CastOutcome visible =
                        NpcSpellCaster.castWithOutcome(npc, Spell.FIREBALL, target);
                helper.m_246336_(npc.canAttackCombatTarget(target)
                                && melee && target.m_21223_() < healthBeforeMelee
                                && visible.success()
                                && npc.getCurrentQi() < qiBefore
                                && ownedFireballs(level, npc).size() > fireballsBefore,
                        "Restoring real sight must admit the same target and production spell cast");
                helper.m_177412_();
            } finally {
                clearSightCorridor(level, npcPos, targetPos);
                for (TeldavoFireballEntity fireball : ownedFireballs(level, npc)) {
                    fireball.m_146870_();
                }
                cleanupPhase7Fixtures(helper, npc, target);
            }
        });
    }

    /**
     * Checks that the automatic scan of a Qi Refining NPC skips a zombie 4 blocks away behind a
     * wall and picks one 5 blocks away in the open. The visible zombie lies along z, while the
     * wall stands 2 blocks along x from the NPC, so only the closer line is blocked.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = PHASE_7_TARGETING_BATCH,
            m_177042_ = 40)
    public static void hiddenMonsterNeverShadowsAVisibleOne(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos npcPos = helper.m_177449_(new BlockPos(2, 3, 3));
        BlockPos hiddenPos = helper.m_177449_(new BlockPos(6, 3, 3));
        BlockPos visiblePos = helper.m_177449_(new BlockPos(2, 3, 8));
        clearSightCorridor(level, npcPos, hiddenPos);
        clearSightCorridor(level, npcPos, visiblePos);
        WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(2, 3, 3));
        Zombie hidden = createTarget(helper, level, new BlockPos(6, 3, 3));
        Zombie visible = createTarget(helper, level, new BlockPos(2, 3, 8));
        npc.disableAutomaticCombatTargetingForGameTest();
        npc.setRealmForGameTest(Realm.QI_REFINING);
        BlockPos wallBase = npcPos.m_7918_(2, 0, 0);
        placeSightWall(level, wallBase);
        try {
            LivingEntity candidate = npc.automaticTargetCandidateForGameTest();
            helper.m_246336_(!npc.m_142582_(hidden)
                            && npc.m_142582_(visible)
                            && candidate == visible,
                    "The ranked scan must skip the closer hidden monster and pick the visible one; candidate="
                            + candidate);
            helper.m_177412_();
        } finally {
            clearSightCorridor(level, npcPos, hiddenPos);
            cleanupPhase7Fixtures(helper, npc, hidden);
            // The visible zombie is discarded separately because the cleanup call above only
            // receives the NPC and the hidden zombie.
            visible.m_146870_();
        }
    }

    /**
     * Checks that a Qi Refining NPC walled off from a zombie acquires nothing by scan.
     * rememberDamageThreat must still make that zombie its target and keep it sensed and pursuable
     * through the wall.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = PHASE_7_TARGETING_BATCH,
            m_177042_ = 40)
    public static void retaliationStillLocksThroughWalls(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos npcPos = helper.m_177449_(new BlockPos(3, 3, 3));
        BlockPos targetPos = helper.m_177449_(new BlockPos(8, 3, 3));
        clearSightCorridor(level, npcPos, targetPos);
        WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(3, 3, 3));
        Zombie attacker = createTarget(helper, level, new BlockPos(8, 3, 3));
        npc.disableAutomaticCombatTargetingForGameTest();
        npc.setRealmForGameTest(Realm.QI_REFINING);
        placeSightWall(level, npcPos.m_7918_(3, 0, 0));
        try {
            helper.m_246336_(npc.automaticTargetCandidateForGameTest() == null,
                    "Proactive acquisition must stay blocked by the wall before retaliation");
            npc.rememberDamageThreat(attacker);
            helper.m_246336_(npc.m_5448_() == attacker
                            && npc.canSenseCombatTarget(attacker)
                            && npc.canPursueCombatTarget(attacker),
                    "A verified damage threat must lock and stay pursuable through the wall");
            helper.m_177412_();
        } finally {
            clearSightCorridor(level, npcPos, targetPos);
            cleanupPhase7Fixtures(helper, npc, attacker);
        }
    }

    /**
     * Checks that a Palm Thunder stun on a Golden Core NPC winding up Great Fireball empties the
     * live target slot, cancels the channel as RESTRAINED, and blocks melee, casting, Qi spend and
     * projectiles. Clearing the stun and ticking retained memory must then restore the same
     * target, after which a Fireball cast succeeds.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = PHASE_7_TARGETING_BATCH,
            m_177042_ = 40)
    public static void palmThunderSuspendsAndThenRestoresRetainedTarget(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(4, 3, 4));
        Zombie target = createTarget(helper, level, new BlockPos(6, 3, 4));
        npc.disableAutomaticCombatTargetingForGameTest();
        npc.m_21557_(true);
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        npc.forceLearnSpellForGameTest(Spell.FIREBALL);
        npc.forceLearnSpellForGameTest(Spell.GREAT_FIREBALL);
        npc.setCombatQiForGameTest(100_000L, 100_000L);
        target.m_20331_(false);
        npc.m_6710_(target);
        // The channel must be running here, because the restraint check later expects a live
        // channel to be cancelled.
        helper.m_246336_(npc.beginNpcCombatChannel(Spell.GREAT_FIREBALL, target)
                        && npc.isNpcCombatChanneling(),
                "Fixture must start a real production wind-up channel before restraint");
        long qiBefore = npc.getCurrentQi();
        int fireballsBefore = ownedFireballs(level, npc).size();
        float healthBefore = target.m_21223_();
        try {
            // The stun is applied with a null second argument and strength 1.0f; the
            // retained-memory tick right after must not restore the target while the stun holds.
            PalmThunderHandler.applyStunForGameTest(level, null, npc, 1.0f);
            npc.tickRetainedCombatTargetForGameTest();
            NpcSpellCaster.CastOutcome blocked =
                    NpcSpellCaster.castWithOutcome(npc, Spell.FIREBALL, target);
            helper.m_246336_(npc.m_5448_() == null
                            && npc.isCombatActionSuppressedByControl()
                            && !npc.isNpcCombatChanneling()
                            && npc.combatChannelForGameTest().lastInterruption()
                            == NpcCombatChannelController.Interruption.RESTRAINED
                            && !npc.m_7327_(target)
                            && target.m_21223_() == healthBefore
                            && !blocked.success()
                            && npc.getCurrentQi() == qiBefore
                            && ownedFireballs(level, npc).size() == fireballsBefore,
                    "Palm Thunder must pause target, melee, channel and spell authority without erasing retained hate");
            // After the stun runtime is cleared, a single retained-memory tick must restore the
            // target, with no scan tick in between.
            PalmThunderHandler.clearStunRuntime(npc);
            npc.tickRetainedCombatTargetForGameTest();
            NpcSpellCaster.CastOutcome resumed =
                    NpcSpellCaster.castWithOutcome(npc, Spell.FIREBALL, target);
            helper.m_246336_(npc.m_5448_() == target
                            && !npc.isCombatActionSuppressedByControl()
                            && npc.canAttackCombatTarget(target)
                            && resumed.success()
                            && npc.getCurrentQi() < qiBefore
                            && ownedFireballs(level, npc).size() > fireballsBefore,
                    "Releasing Palm Thunder must restore the same retained target without a scan");
            helper.m_177412_();
        } finally {
            // The stun is cleared again in finally, so a failure between applying and clearing it
            // does not leave it set.
            PalmThunderHandler.clearStunRuntime(npc);
            for (TeldavoFireballEntity fireball : ownedFireballs(level, npc)) {
                fireball.m_146870_();
            }
            cleanupPhase7Fixtures(helper, npc, target);
        }
    }

    /**
     * Walks one True Immortal NPC through emergency support, personal hate and collective defense.
     * At each stage it checks which target wins after a Palm Thunder stun and release and which
     * assignments are refused. Only personal hate may be written to the saved tag under
     * RetainedCombatTarget and RetainedCombatTargetExpiresAt.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = PHASE_7_TARGETING_BATCH,
            m_177042_ = 40)
    public static void borrowedSectTargetsDoNotBecomePersistentPersonalHate(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(4, 3, 4));
        Zombie target = createTarget(helper, level, new BlockPos(4, 3, 4));
        Zombie ambientTarget = createTarget(helper, level, new BlockPos(6, 3, 4));
        npc.m_21557_(true);
        npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        target.m_20242_(true);
        // The emergency zombie is moved 129 blocks above the NPC, beyond its 128-block range,
        // while the ambient zombie stands 2 blocks away, so restoring the far zombie cannot come
        // from an ambient scan.
        target.m_7678_(npc.m_20185_(), npc.m_20186_() + 129.0, npc.m_20189_(),
                0.0f, 0.0f);
        try {
            // Step 1: the emergency assignment must be accepted, and the saved tag must carry
            // neither retained-target key.
            helper.m_246336_(npc.assignSectEmergencySupport(target),
                    "Fixture must accept one bounded emergency assignment");
            CompoundTag emergency = npc.m_20240_(new CompoundTag());
            helper.m_246336_(!emergency.m_128403_("RetainedCombatTarget")
                            && !emergency.m_128441_("RetainedCombatTargetExpiresAt"),
                    "A borrowed emergency target must not serialize as personal hate");
            // Step 2: the stun empties the target slot. After release, ambient scanning must stay
            // off until the assigned-target tick restores the emergency zombie, which is still not
            // saved.
            PalmThunderHandler.applyStunForGameTest(level, null, npc, 1.0f);
            helper.m_246336_(npc.m_5448_() == null,
                    "Control must pause the borrowed emergency target slot");
            PalmThunderHandler.clearStunRuntime(npc);
            helper.m_246336_(!npc.automaticTargetScanEnabledForGameTest(),
                    "A pending Phase-6 marker must block ambient acquisition after control release");
            npc.tickAssignedSectCombatTargetForGameTest();
            CompoundTag restoredEmergency = npc.m_20240_(new CompoundTag());
            helper.m_246336_(npc.m_5448_() == target
                            && !restoredEmergency.m_128403_("RetainedCombatTarget"),
                    "Emergency A must exact-UUID restore before ambient B and stay non-persistent");

            // Step 3: with the emergency cleared, the ambient zombie becomes personal hate. Under
            // a stun, a new emergency for the far zombie must be refused and record no id, and
            // after release the retained tick restores the ambient one.
            npc.clearSectEmergencySupport(target.m_20148_());
            npc.m_6710_(ambientTarget);
            PalmThunderHandler.applyStunForGameTest(level, null, npc, 1.0f);
            helper.m_246336_(npc.m_5448_() == null
                            && !npc.assignSectEmergencySupport(target)
                            && npc.sectEmergencySupportTargetIdForGameTest() == null,
                    "A local emergency must not overwrite restrained personal hate B with A");
            PalmThunderHandler.clearStunRuntime(npc);
            npc.tickRetainedCombatTargetForGameTest();
            helper.m_246336_(npc.m_5448_() == ambientTarget,
                    "Release must exact-UUID restore personal B before any borrowed or ambient target");

            // Step 4: collective defense for the same UUID as the personal target is accepted but
            // records no collective id, and the saved tag must still name the ambient zombie.
            helper.m_246336_(npc.assignSectCollectiveDefense(ambientTarget)
                            && npc.sectCollectiveDefenseTargetIdForGameTest() == null,
                    "A same-UUID collective alert must keep an existing personal target personal");
            CompoundTag sameUuidPersonal = npc.m_20240_(new CompoundTag());
            helper.m_246336_(sameUuidPersonal.m_128403_("RetainedCombatTarget")
                            && sameUuidPersonal.m_128342_("RetainedCombatTarget")
                            .equals(ambientTarget.m_20148_()),
                    "A same-UUID alert must not suppress legitimate personal memory in NBT");

            // Step 5: collective defense for the far zombie replaces the personal target and
            // records its UUID, and the saved tag then drops both retained keys.
            helper.m_246336_(npc.assignSectCollectiveDefense(target)
                            && npc.m_5448_() == target
                            && target.m_20148_().equals(npc.sectCollectiveDefenseTargetIdForGameTest()),
                    "The latest whole-sect assignment A must override ordinary personal memory B");
            CompoundTag collective = npc.m_20240_(new CompoundTag());
            helper.m_246336_(!collective.m_128403_("RetainedCombatTarget")
                            && !collective.m_128441_("RetainedCombatTargetExpiresAt"),
                    "A borrowed collective target must remain a transient Phase-6 marker");
            // Step 6: under a stun, an emergency for the ambient zombie is refused while the
            // collective id survives. After release, scanning stays off, and the assigned-target
            // tick restores the collective target.
            PalmThunderHandler.applyStunForGameTest(level, null, npc, 1.0f);
            helper.m_246336_(npc.m_5448_() == null
                            && !npc.assignSectEmergencySupport(ambientTarget)
                            && npc.sectEmergencySupportTargetIdForGameTest() == null
                            && target.m_20148_().equals(
                            npc.sectCollectiveDefenseTargetIdForGameTest()),
                    "Local emergency B must not overtake a control-suspended collective A");
            PalmThunderHandler.clearStunRuntime(npc);
            helper.m_246336_(!npc.automaticTargetScanEnabledForGameTest(),
                    "A pending collective marker must reserve the target slot before ambient scans");
            npc.tickAssignedSectCombatTargetForGameTest();
            helper.m_246336_(npc.m_5448_() == target,
                    "Collective A must exact-UUID restore ahead of ambient candidates");
            helper.m_177412_();
        } finally {
            PalmThunderHandler.clearStunRuntime(npc);
            cleanupPhase7Fixtures(helper, npc, target, ambientTarget);
        }
    }

    /**
     * Checks that personal hate toward a target just outside range survives saving both the NPC
     * and the target. A reloaded NPC must keep the original absolute expiry and hold an empty slot
     * with scanning off while the target is unloaded. It must reacquire the reloaded target by
     * UUID and drop both target and saved key once the shortened lease has passed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = PHASE_7_TARGETING_BATCH,
            m_177042_ = 70)
    public static void retainedTargetMemorySurvivesNpcAndTargetChunkReload(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity original = createNpc(helper, level, new BlockPos(4, 3, 4));
        Zombie originalTarget = createTarget(helper, level, new BlockPos(4, 3, 4));
        WanderingCultivatorEntity[] restoredNpc = {null};
        Zombie[] restoredTarget = {null};
        original.disableAutomaticCombatTargetingForGameTest();
        original.m_21557_(true);
        original.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        originalTarget.m_20242_(true);
        original.m_6710_(originalTarget);
        // The target is put 127 above, inside the 128-block range, for the validity tick, and then
        // moved to 129, outside it, so the saved state holds retained memory of a departed target.
        originalTarget.m_7678_(original.m_20185_(), original.m_20186_() + 127.0,
                original.m_20189_(), 0.0f, 0.0f);
        original.tickCombatTargetValidityForGameTest();
        originalTarget.m_7678_(original.m_20185_(), original.m_20186_() + 129.0,
                original.m_20189_(), 0.0f, 0.0f);
        // Absolute game-tick expiry, shortened so the lease visibly runs out within the test.
        long shortenedExpiry = level.m_46467_() + 40L;
        CompoundTag targetSnapshot;
        try {
            CompoundTag npcSnapshot = original.m_20240_(new CompoundTag());
            helper.m_246336_(npcSnapshot.m_128403_("RetainedCombatTarget")
                            && npcSnapshot.m_128342_("RetainedCombatTarget")
                            .equals(originalTarget.m_20148_()),
                    "Personal hate must serialize the exact target UUID");
            // The saved expiry is overwritten with shortenedExpiry before the reload, so the lease
            // runs out 40 ticks after it was computed.
            npcSnapshot.m_128356_("RetainedCombatTargetExpiresAt", shortenedExpiry);
            targetSnapshot = originalTarget.m_20240_(new CompoundTag());

            // The original NPC is removed with UNLOADED_TO_CHUNK, and a new cultivator is built
            // from the saved tag, given a random UUID, made ephemeral, marked and added to the
            // level.
            original.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            restoredNpc[0] = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(restoredNpc[0] != null, "Expected reloaded cultivator");
            restoredNpc[0].m_20258_(npcSnapshot);
            restoredNpc[0].m_20084_(UUID.randomUUID());
            restoredNpc[0].makeEphemeralForGameTest();
            restoredNpc[0].m_21557_(true);
            GameTestEntityIsolationHooks.markFixture(helper, restoredNpc[0], FIXTURE_TAG);
            helper.m_246336_(level.m_7967_(restoredNpc[0]), "Reloaded cultivator must enter the level");
            // A single retained tick must restore the original zombie, and saving again must
            // return exactly shortenedExpiry, so the reacquisition did not restart the lease.
            restoredNpc[0].tickRetainedCombatTargetForGameTest();
            CompoundTag immediateRoundTrip = restoredNpc[0].m_20240_(new CompoundTag());
            helper.m_246336_(restoredNpc[0].m_5448_() == originalTarget
                            && immediateRoundTrip.m_128454_("RetainedCombatTargetExpiresAt")
                            == shortenedExpiry,
                    "NPC reload and outside-range reacquisition must not restart the 60-second lease");

            // Unloading the target and running a validity tick must empty the slot while the tag
            // still holds the UUID and automatic scanning is off.
            originalTarget.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            restoredNpc[0].tickCombatTargetValidityForGameTest();
            CompoundTag targetAbsent = restoredNpc[0].m_20240_(new CompoundTag());
            helper.m_246336_(restoredNpc[0].m_5448_() == null
                            && targetAbsent.m_128403_("RetainedCombatTarget")
                            && !restoredNpc[0].automaticTargetScanEnabledForGameTest(),
                    "Target chunk unload must reserve the slot for retained UUID memory instead of admitting an ambient replacement");
        } catch (RuntimeException | Error failure) {
            cleanupPhase7Fixtures(helper, original, originalTarget, restoredNpc[0]);
            throw failure;
        }
        // After a delay of 1, a zombie is rebuilt from the saved target tag, which carries the
        // original UUID, and a retained tick must select exactly that new entity.
        helper.m_177306_(1L, () -> {
            try {
                restoredTarget[0] = EntityType.f_20501_.m_20615_(level);
                helper.m_246336_(restoredTarget[0] != null, "Expected reloaded target");
                restoredTarget[0].m_20258_(targetSnapshot);
                restoredTarget[0].m_21557_(true);
                GameTestEntityIsolationHooks.markFixture(helper, restoredTarget[0], FIXTURE_TAG);
                helper.m_246336_(level.m_7967_(restoredTarget[0]),
                        "Reloaded target must enter the level under its original UUID");
                restoredNpc[0].tickRetainedCombatTargetForGameTest();
                helper.m_246336_(restoredNpc[0].m_5448_() == restoredTarget[0],
                        "Exact UUID reload must restore the retained target without a radius scan");
            } catch (RuntimeException | Error failure) {
                cleanupPhase7Fixtures(helper, original, originalTarget,
                        restoredNpc[0], restoredTarget[0]);
                throw failure;
            }
        });
        // A delay of 45 exceeds the 40-tick lease computed at setup. The check first confirms game
        // time has passed shortenedExpiry, then expects both the slot and the saved key to be
        // cleared.
        helper.m_177306_(45L, () -> {
            try {
                restoredNpc[0].tickCombatTargetValidityForGameTest();
                CompoundTag expired = restoredNpc[0].m_20240_(new CompoundTag());
                helper.m_246336_(level.m_46467_() > shortenedExpiry
                                && restoredNpc[0].m_5448_() == null
                                && !expired.m_128403_("RetainedCombatTarget"),
                        "The shortened persisted lease must expire at its original absolute time");
                helper.m_177412_();
            } finally {
                cleanupPhase7Fixtures(helper, original, originalTarget,
                        restoredNpc[0], restoredTarget[0]);
            }
        });
    }

    /**
     * Checks that two non-sect Qi Refining NPCs spawned one tick apart, so their tick counters
     * have opposite parities against the server tick, each get one bounded first scan and acquire
     * the visible zombie.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = PHASE_7_TARGETING_CADENCE_BATCH,
            m_177042_ = 30)
    public static void naturalNonSectNpcsAcquireAcrossBothSelectorParities(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie target = createTarget(helper, level, new BlockPos(9, 3, 4));
        WanderingCultivatorEntity first = createNpc(helper, level, new BlockPos(3, 3, 4));
        WanderingCultivatorEntity[] second = {null};
        NpcCombatProfilerScope[] scope = {null};
        target.m_20331_(true);
        first.setRealmForGameTest(Realm.QI_REFINING);
        first.setMorality(0);
        first.m_21557_(true);
        // The second NPC is spawned after a delay of 1, so its counter lags the first by one.
        helper.m_177306_(1L, () -> {
            second[0] = createNpc(helper, level, new BlockPos(4, 3, 4));
            second[0].setRealmForGameTest(Realm.QI_REFINING);
            second[0].setMorality(0);
            second[0].m_21557_(true);
        });
        // At delay 4, both counters must exceed 1 and their (counter - server tick) values mod 2
        // must differ. floorMod keeps the result 0 or 1 even for a negative difference; for
        // example, floorMod(-3, 2) = 1.
        helper.m_177306_(4L, () -> {
            try {
                helper.m_246336_(second[0] != null && first.f_19797_ > 1 && second[0].f_19797_ > 1
                                && !first.hasSectMembership() && !second[0].hasSectMembership()
                                && Math.floorMod(first.f_19797_ - level.m_7654_().m_129921_(), 2)
                                != Math.floorMod(second[0].f_19797_ - level.m_7654_().m_129921_(), 2),
                        "Fixture must produce both post-startup tickCount/serverTick parities without a sect-awareness fallback");
                // The scan budget and profiler are reset and the scope opened before
                // m_21557_(false) is applied to both NPCs, so only scans after this point are
                // counted.
                NpcCombatThreatDetector.resetAutomaticTargetScanBudgetForGameTest(level);
                NpcCombatThreatDetector.resetProfilerForGameTest();
                scope[0] = NpcCombatProfilerScope.openForGameTest(List.of(first, second[0]));
                first.m_21557_(false);
                second[0].m_21557_(false);
            } catch (RuntimeException | Error failure) {
                if (scope[0] != null) {
                    scope[0].close();
                }
                NpcCombatThreatDetector.resetAutomaticTargetScanBudgetForGameTest(level);
                cleanupPhase7Fixtures(helper, first, second[0], target);
                throw failure;
            }
        });
        // By delay 16 the profiler must show exactly 2 acquisition scans and 2 successes, one per
        // NPC.
        helper.m_177306_(16L, () -> {
            try {
                NpcCombatThreatDetector.ProfilerSnapshot snapshot =
                        NpcCombatThreatDetector.profilerSnapshot();
                helper.m_246336_(first.m_5448_() == target && second[0].m_5448_() == target
                                && snapshot.targetAcquisitionScans() == 2L
                                && snapshot.targetAcquisitionSuccesses() == 2L,
                        "Both spawn-age parities must receive one bounded first scan and acquire the visible monster without a sect-awareness fallback");
                helper.m_177412_();
            } finally {
                if (scope[0] != null) {
                    scope[0].close();
                }
                NpcCombatThreatDetector.resetAutomaticTargetScanBudgetForGameTest(level);
                cleanupPhase7Fixtures(helper, first, second[0], target);
            }
        });
    }

    /**
     * Checks the per-level automatic scan budget with four True Immortal NPCs whose scans are all
     * due. Two are served in the first round and two are deferred in FIFO order. On the retry the
     * head is served first, and the tail is served afterwards without being skipped.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = PHASE_7_TARGETING_BUDGET_BATCH,
            m_177042_ = 60)
    public static void automaticTargetScanBudgetCapsAndFairlyRetries(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        List<WanderingCultivatorEntity> npcs = new ArrayList<>();
        Zombie target = createTarget(helper, level, new BlockPos(10, 3, 4));
        target.m_20331_(true);
        // The NPCs stand at local x 3, 4, 5 and 6 with the zombie at x 10, so each one is within
        // reach of the same target.
        for (int index = 0; index < 4; index++) {
            WanderingCultivatorEntity npc = createNpc(helper, level,
                    new BlockPos(3 + index, 3, 4));
            npc.m_21557_(true);
            npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
            npc.makeAutomaticTargetScanDueForGameTest();
            npcs.add(npc);
        }
        NpcCombatProfilerScope scope = NpcCombatProfilerScope.openForGameTest(npcs);
        try {
            NpcCombatThreatDetector.resetProfilerForGameTest();
            NpcCombatThreatDetector.resetAutomaticTargetScanBudgetForGameTest(level);
            // Calls run in list order within one tick, so NPCs 0 and 1 take the permits and NPCs 2
            // and 3 are deferred.
            List<LivingEntity> firstTick = new ArrayList<>();
            for (WanderingCultivatorEntity npc : npcs) {
                firstTick.add(npc.budgetedAutomaticTargetCandidateForGameTest());
            }
            NpcCombatThreatDetector.ProfilerSnapshot first =
                    NpcCombatThreatDetector.profilerSnapshot();
            // The scan count must equal maxAutomaticTargetScansPerLevelTickForGameTest, and with 2
            // deferrals and exactly NPCs 0 and 1 served, that maximum must be 2.
            helper.m_246336_(first.targetAcquisitionScans()
                            == NpcCombatThreatDetector.maxAutomaticTargetScansPerLevelTickForGameTest()
                            && first.targetAcquisitionBudgetDeferrals() == 2L
                            && firstTick.get(0) != null && firstTick.get(1) != null
                            && firstTick.get(2) == null && firstTick.get(3) == null,
                    "One level tick must admit two 128-range scans and FIFO-defer the overflow");
        } catch (RuntimeException | Error failure) {
            scope.close();
            NpcCombatThreatDetector.resetAutomaticTargetScanBudgetForGameTest(level);
            cleanupPhase7Fixtures(helper, target);
            for (WanderingCultivatorEntity npc : npcs) {
                if (!npc.m_213877_()) {
                    npc.m_146870_();
                }
            }
            throw failure;
        }

        // A tail request must not overtake the FIFO head at the first retry even
        // though one level permit is still available.
        helper.m_177306_(2L, () -> {
            try {
                // Counters are cumulative: the head's success brings scans and successes to 3, and
                // the tail's refusal adds a third deferral.
                LivingEntity tailBeforeHead = npcs.get(3).budgetedAutomaticTargetCandidateForGameTest();
                LivingEntity third = npcs.get(2).budgetedAutomaticTargetCandidateForGameTest();
                NpcCombatThreatDetector.ProfilerSnapshot secondTick =
                        NpcCombatThreatDetector.profilerSnapshot();
                helper.m_246336_(tailBeforeHead == null && third != null
                                && secondTick.targetAcquisitionScans() == 3L
                                && secondTick.targetAcquisitionSuccesses() == 3L
                                && secondTick.targetAcquisitionBudgetDeferrals() == 3L,
                        "At the natural two-tick retry, a tail request must not overtake the FIFO head even when one level permit would otherwise be free");
            } catch (RuntimeException | Error failure) {
                scope.close();
                NpcCombatThreatDetector.resetAutomaticTargetScanBudgetForGameTest(level);
                cleanupPhase7Fixtures(helper, target);
                for (WanderingCultivatorEntity npc : npcs) {
                    if (!npc.m_213877_()) {
                        npc.m_146870_();
                    }
                }
                GameTestEntityIsolationHooks.purgeFixture(helper);
                throw failure;
            }
        });
        helper.m_177306_(4L, () -> {
            try {
                // At delay 4 the tail succeeds, bringing scans and successes to 4 with no new
                // deferral.
                LivingEntity fourth = npcs.get(3).budgetedAutomaticTargetCandidateForGameTest();
                NpcCombatThreatDetector.ProfilerSnapshot total =
                        NpcCombatThreatDetector.profilerSnapshot();
                helper.m_246336_(fourth != null && total.targetAcquisitionScans() == 4L
                                && total.targetAcquisitionSuccesses() == 4L
                                && total.targetAcquisitionBudgetDeferrals() == 3L,
                        "The FIFO tail must consume its next natural selector retry without starvation or any same-tick cache reset shortcut");
                helper.m_177412_();
            } finally {
                scope.close();
                NpcCombatThreatDetector.resetAutomaticTargetScanBudgetForGameTest(level);
                cleanupPhase7Fixtures(helper, target);
                for (WanderingCultivatorEntity npc : npcs) {
                    if (!npc.m_213877_()) {
                        npc.m_146870_();
                    }
                }
                GameTestEntityIsolationHooks.purgeFixture(helper);
            }
        });
    }

    /**
     * Clears any earlier charge before naming the spell and seeding charged Qi with the timeline's
     * initial base charge, so the first handler tick starts from the player's starting point.
     */
    private static void beginPlayerTiming(CultivationData data, Spell spell) {
        data.clearCharging();
        data.setChargingSpellId(spell.id());
        data.setChargedQi(PlayerChargeTimeline.initialBaseCharge(spell));
    }

    /**
     * Feeds END-phase PlayerTickEvents straight to ChargeableSpellHandler.onPlayerTick instead of
     * through the event bus, so each loop pass is one handler tick.
     */
    private static void tickPlayer(ServerPlayer player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            ChargeableSpellHandler.onPlayerTick(
                    new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
    }

    /**
     * Creates a TimingFakePlayer with a fixed game profile, places it at the centre of block (4,
     * 3, 4) in structure coordinates and marks it as a fixture; it is never added to the level.
     */
    private static ServerPlayer chargePlayer(GameTestHelper helper, ServerLevel level) {
        ServerPlayer player = new TimingFakePlayer(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000121500"),
                "SectLChargeTiming"));
        BlockPos pos = helper.m_177449_(new BlockPos(4, 3, 4));
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                0.0f, 0.0f);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        return player;
    }

    /**
     * Teaches the spell, sets current and max Qi to qi, targets the zombie and begins the channel.
     * If beginning fails, it throws with the channel state, target liveness, target usability,
     * sight, Qi and projected cost.
     */
    private static void prepareChannel(WanderingCultivatorEntity npc, Zombie target,
                                       Spell spell, long qi) {
        npc.forceLearnSpellForGameTest(spell);
        npc.setCombatQiForGameTest(qi, qi);
        npc.m_6710_(target);
        if (!npc.beginNpcCombatChannel(spell, target)) {
            throw new IllegalStateException("Expected NPC channel to begin for " + spell.id()
                    + " [active=" + npc.isNpcCombatChanneling()
                    + ", targetAlive=" + target.m_6084_()
                    + ", usableTarget=" + npc.canUseCombatTarget(target)
                    + ", lineOfSight=" + npc.m_142582_(target)
                    + ", qi=" + npc.getCurrentQi()
                    + ", projected=" + NpcCombatChannelController.projectedQiCost(npc, spell)
                    + "]");
        }
    }

    /**
     * Runs the realm and spell setup before prepareChannel, so the channel begins under Soul
     * Formation without Personal Spirit Shield.
     */
    private static void prepareTimingChannel(WanderingCultivatorEntity npc, Zombie target,
                                             Spell spell, long qi) {
        prepareSightIndependentNpc(npc);
        prepareChannel(npc, target, spell, qi);
    }

    /**
     * Sets Soul Formation and removes Personal Spirit Shield; prepareTimingChannel and the core
     * self-destruct setup both call it.
     */
    private static void prepareSightIndependentNpc(WanderingCultivatorEntity npc) {
        npc.setRealmForGameTest(Realm.SOUL_FORMATION);
        npc.forgetSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
    }

    /**
     * Ticks the channel fullTicks - 1 times and leaves the completing tick to the caller; for Palm
     * Thunder's 46 that is 45 ticks.
     */
    private static void tickUntilLast(NpcCombatChannelController channel,
                                      WanderingCultivatorEntity npc, int fullTicks) {
        for (int i = 1; i < fullTicks; i++) {
            channel.tick(npc);
        }
    }

    /**
     * Builds a Golden Core inner disciple of the given sect with Fireball and 1000000 Qi. When the
     * attribute exists it gets 2048 max health, and its health is then set to the m_21233_ value
     * so it starts full.
     */
    private static WanderingCultivatorEntity combatNpc(GameTestHelper helper,
                                                       ServerLevel level, BlockPos localPos,
                                                       String sectId, String sectName) {
        WanderingCultivatorEntity npc = createNpc(helper, level, localPos);
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        npc.forgetSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        npc.assignSectMembershipForGameTest(sectId, sectName, SectRole.INNER_DISCIPLE,
                helper.m_177449_(localPos));
        npc.forceLearnSpellForGameTest(Spell.FIREBALL);
        npc.setCombatQiForGameTest(1_000_000L, 1_000_000L);
        AttributeInstance maxHealth = npc.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            maxHealth.m_22100_(2048.0);
        }
        npc.m_21153_(npc.m_21233_());
        return npc;
    }

    /**
     * Spawns a cultivator at the centre of the block at localPos in structure coordinates, makes
     * it ephemeral and marks it as a fixture before adding it to the level, then calls m_6211_ on
     * m_35311_.
     */
    private static WanderingCultivatorEntity createNpc(GameTestHelper helper,
                                                       ServerLevel level, BlockPos localPos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected wandering cultivator entity");
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0f, 0.0f);
        npc.makeEphemeralForGameTest();
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        level.m_7967_(npc);
        npc.m_35311_().m_6211_();
        return npc;
    }

    /**
     * Spawns a zombie at the centre of the block at localPos, applies m_21557_(true), and marks it
     * as a fixture before adding it.
     */
    private static Zombie createTarget(GameTestHelper helper,
                                       ServerLevel level, BlockPos localPos) {
        Zombie target = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(target != null, "Expected zombie target");
        BlockPos pos = helper.m_177449_(localPos);
        target.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0f, 0.0f);
        target.m_21557_(true);
        GameTestEntityIsolationHooks.markFixture(helper, target, FIXTURE_TAG);
        level.m_7967_(target);
        return target;
    }

    /**
     * Sets four stacked blocks from base upward, y through y+3, with flag 3, which notifies
     * neighbours and clients.
     */
    private static void placeSightWall(ServerLevel level, BlockPos base) {
        for (int y = 0; y < 4; y++) {
            level.m_7731_(base.m_6630_(y), Blocks.f_50069_.m_49966_(), 3);
        }
    }

    /**
     * Overwrites every block in the box spanning the two corners, extended 3 above the higher one.
     * For corners 5 apart on x with equal y and z, that is 6 × 1 × 4 = 24 blocks. Because the box
     * covers y through y+3, it also removes a wall from placeSightWall standing on the line
     * between them.
     */
    private static void clearSightCorridor(ServerLevel level, BlockPos from, BlockPos to) {
        int minX = Math.min(from.m_123341_(), to.m_123341_());
        int maxX = Math.max(from.m_123341_(), to.m_123341_());
        int minZ = Math.min(from.m_123343_(), to.m_123343_());
        int maxZ = Math.max(from.m_123343_(), to.m_123343_());
        int minY = Math.min(from.m_123342_(), to.m_123342_());
        int maxY = Math.max(from.m_123342_(), to.m_123342_()) + 3;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * Counts only fireballs within 20 blocks of the NPC's box whose owner is this exact instance.
     */
    private static List<TeldavoFireballEntity> ownedFireballs(
            ServerLevel level, WanderingCultivatorEntity npc) {
        return level.m_6443_(TeldavoFireballEntity.class, npc.m_20191_().m_82400_(20.0),
                fireball -> fireball.m_19749_() == npc);
    }

    /**
     * Skips null entries and already removed entities, so callers may pass slots that were never
     * filled, and then runs the fixture purge.
     */
    private static void cleanupPhase7Fixtures(GameTestHelper helper,
                                              LivingEntity... fixtures) {
        for (LivingEntity fixture : fixtures) {
            if (fixture != null && !fixture.m_213877_()) {
                fixture.m_146870_();
            }
        }
        GameTestEntityIsolationHooks.purgeFixture(helper);
    }

    /**
     * Discards every NPC of both teams that is not already removed.
     */
    private static void cleanupNpcs(List<WanderingCultivatorEntity> first,
                                    List<WanderingCultivatorEntity> second) {
        for (WanderingCultivatorEntity npc : first) {
            if (!npc.m_213877_()) {
                npc.m_146870_();
            }
        }
        for (WanderingCultivatorEntity npc : second) {
            if (!npc.m_213877_()) {
                npc.m_146870_();
            }
        }
    }

    /**
     * Brings an angle into [-π, π] by adding or subtracting 2π until it fits; for example, 4.0
     * becomes 4.0 - 2π ≈ -2.28.
     */
    private static double wrappedAngle(double angle) {
        while (angle > Math.PI) {
            angle -= Math.PI * 2.0;
        }
        while (angle < -Math.PI) {
            angle += Math.PI * 2.0;
        }
        return angle;
    }

    /**
     * Upper bound on samples when each participant samples once every cadence ticks: participants
     * × ceil(ticks / cadence), with the ceiling computed as (ticks + cadence - 1) / cadence. A
     * cadence below 1 is treated as 1. For example, 16, 190 and 7 give 16 × 28 = 448. The cast to
     * long before multiplying avoids int overflow.
     */
    private static long maximumCadencedSamples(
            int participants, int ticks, int cadence) {
        return (long) participants
                * ((ticks + Math.max(1, cadence) - 1) / Math.max(1, cadence));
    }

    /**
     * Profiler counts and times for one span of ticks. threatScans holds detectionTicks,
     * threatCandidates holds entitiesExamined, and scanNanos combines ally-scan and threat-scan
     * time.
     */
    private record Window(long decisions, long allyScans, long allyCandidates,
                          long threatScans, long threatCandidates,
                          long decisionNanos, long scanNanos, int ticks) {
        /**
         * Window from zero to the given snapshots, which is valid because the 8v8 test resets both
         * profilers before the battle starts.
         */
        static Window from(NpcCombatTactics.ProfilerSnapshot tactics,
                           NpcCombatThreatDetector.ProfilerSnapshot threat,
                           int ticks) {
            return new Window(
                    tactics.decisions(), tactics.localAllyScans(),
                    tactics.localAllyCandidates(), threat.detectionTicks(),
                    threat.entitiesExamined(), tactics.decisionNanos(),
                    tactics.localAllyScanNanos() + threat.scanNanos(),
                    ticks);
        }

        /**
         * Window between two snapshots, made by subtracting each counter of the earlier one from
         * the later one.
         */
        static Window between(NpcCombatTactics.ProfilerSnapshot beforeTactics,
                              NpcCombatTactics.ProfilerSnapshot afterTactics,
                              NpcCombatThreatDetector.ProfilerSnapshot beforeThreat,
                              NpcCombatThreatDetector.ProfilerSnapshot afterThreat,
                              int ticks) {
            return new Window(
                    afterTactics.decisions() - beforeTactics.decisions(),
                    afterTactics.localAllyScans() - beforeTactics.localAllyScans(),
                    afterTactics.localAllyCandidates()
                            - beforeTactics.localAllyCandidates(),
                    afterThreat.detectionTicks() - beforeThreat.detectionTicks(),
                    afterThreat.entitiesExamined() - beforeThreat.entitiesExamined(),
                    afterTactics.decisionNanos() - beforeTactics.decisionNanos(),
                    afterTactics.localAllyScanNanos() - beforeTactics.localAllyScanNanos()
                            + afterThreat.scanNanos() - beforeThreat.scanNanos(),
                    ticks);
        }

        /**
         * Structural work per tick, counting decisions, scans and candidates; ticks below 1 are
         * treated as 1.
         */
        double workPerTick() {
            return (double) (decisions + allyScans + allyCandidates
                    + threatScans + threatCandidates) / Math.max(1, ticks);
        }

        /**
         * Time per operation over decisions, ally scans and threat scans only; candidate counts
         * are left out of the divisor, and a zero count is treated as 1.
         */
        double nanosPerOperation() {
            return (double) (decisionNanos + scanNanos)
                    / Math.max(1L, decisions + allyScans + threatScans);
        }
    }

    /**
     * FakePlayer for the charge timing test whose m_6673_ returns false for any DamageSource and
     * whose m_7099_ returns true for any Player.
     */
    private static final class TimingFakePlayer extends FakePlayer {
        private TimingFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        @Override
        public boolean m_6673_(DamageSource source) {
            return false;
        }

        @Override
        public boolean m_7099_(Player other) {
            return true;
        }
    }
}
