/*
 * Drives the cultivator NPC combat code in a test world and checks it against fixed numbers.
 * Ranged fireball flight must keep an 8 to 16 block ring with irregular steps, and a lasting
 * threat gets one dodge roll that survives a save and reload. Every chargeable spell must share
 * the player's charge-tick table, and NPC windups must spawn their projectile and spend Qi on the
 * same tick and curve as a player. Most tests build fixtures through createNpc, createTarget and
 * prepareChannel, then step controllers by direct tick calls, so each loop pass equals one player
 * tick. The 8v8 test instead lets goal-driven combat run, scopes the profilers to its 16 fighters,
 * snapshots them at run 190 and run 390, and compares the two windows with cadence bounds and with
 * each other.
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
import com.teldavo.cultivation.event.ChargeableSpellHandler;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * SECT-L 真实战斗 AI、威胁扫描、玩家等效蓄力与 8v8 性能门禁。
 *
 * <p>性能窗口按参与者数量与扫描/决策节奏计算每个窗口的采样上界。</p>
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectLCombatAiGameTests {
    /**
     * Batch name used only by the 8v8 test's annotation.
     */
    private static final String REAL_COMBAT_BATCH = "sect_l_real_8v8_combat_v1215";

    /**
     * Tag passed to GameTestEntityIsolationHooks.markFixture when the charge-timing fake player is
     * created.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:sect_l_fixture";

    private SectLCombatAiGameTests() {
    }

    /**
     * Checks the real ranged loop. A Golden Core NPC with flight, Fireball, ample Qi and its
     * target locked must cast a live fireball. Then, over 240 goal ticks, it must pick only
     * destinations 8 to 16 blocks horizontally from the target and move around it in uneven
     * angular steps. The spawn offsets give an initial horizontal gap of sqrt(10² + 6²) ≈ 11.7
     * blocks, already inside the band.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void realFireballRangedFlightStaysInsideEightToSixteenBlocks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(2, 4, 2));
        Zombie target = createTarget(helper, level, new BlockPos(12, 3, 8));
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        npc.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
        npc.forceLearnSpellForGameTest(Spell.FIREBALL);
        npc.setCombatQiForGameTest(20000L, 20000L);
        npc.m_20242_(true);
        npc.m_6710_(target);
        // Requires both fireball spells to be in the caster's supported set, and the NPC's tactics
        // to prefer ranged play, before anything is cast.
        helper.m_246336_(NpcSpellCaster.SUPPORTED.contains(Spell.FIREBALL)
                        && NpcSpellCaster.SUPPORTED.contains(Spell.GREAT_FIREBALL)
                        && NpcCombatTactics.prefersRangedCombat(npc),
                "Fireball and Great Fireball must be real supported ranged NPC spells");
        // The cast must succeed and leave a TeldavoFireballEntity within 6 blocks of the NPC's
        // box, so a real projectile exists and not just a success flag.
        NpcSpellCaster.CastOutcome cast = NpcSpellCaster.castWithOutcome(npc, Spell.FIREBALL, target);
        helper.m_246336_(cast.success()
                        && !level.m_45976_(TeldavoFireballEntity.class, npc.m_20191_().m_82400_(6.0)).isEmpty(),
                "The L1 fixture must launch a real production fireball projectile");

        // The goal is built fresh and started once with m_8056_, then m_8037_ runs 240 times;
        // destinationForGameTest exposes the point committed after each step.
        CultivatorFlightCombatGoal goal = new CultivatorFlightCombatGoal(npc);
        goal.m_8056_();
        List<Double> angles = new ArrayList<>();
        Vec3 previous = null;
        for (int tick = 0; tick < 240; tick++) {
            goal.m_8037_();
            Vec3 destination = goal.destinationForGameTest();
            // A destination counts only when it differs from the last recorded one beyond the 1e-6
            // measure, so a point held over many ticks yields one sample. The band check allows
            // 1e-6 of slack on each edge.
            if (previous == null || previous.m_82557_(destination) > 1.0e-6) {
                double horizontal = Math.hypot(destination.f_82479_ - target.m_20185_(),
                        destination.f_82481_ - target.m_20189_());
                helper.m_246336_(horizontal >= 7.999999 && horizontal <= 16.000001,
                        "Every committed ranged destination must remain inside the 8-16 band");
                // atan2 of the z and x offsets gives the bearing of the destination around the
                // target, in radians between -π and π.
                angles.add(Math.atan2(destination.f_82481_ - target.m_20189_(),
                        destination.f_82479_ - target.m_20185_()));
                previous = destination;
            }
        }
        // Consecutive bearing changes are wrapped into [-π, π], so crossing the ±π seam reads as a
        // small step instead of nearly a full turn.
        List<Double> angularSteps = new ArrayList<>();
        for (int i = 1; i < angles.size(); i++) {
            angularSteps.add(wrappedAngle(angles.get(i) - angles.get(i - 1)));
        }
        // A constant orbit steps by the same angle every time, which gives a variance of 0. The
        // check needs at least 8 samples and a variance of at least 0.08 rad², so too few
        // committed destinations fail regardless of spread.
        double mean = angularSteps.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        double variance = angularSteps.stream()
                .mapToDouble(v -> (v - mean) * (v - mean)).average().orElse(0.0);
        helper.m_246336_(angles.size() >= 8 && variance >= 0.08,
                "Real ranged fireball AI must use irregular segments, never a constant orbit");
        helper.m_177412_();
    }

    /**
     * Checks that one long-lived threat triggers exactly one dodge roll for a True Immortal NPC
     * over 180 detector ticks, with a roll chance of at most 0.70. It also checks that the threat
     * keeps its adjudicated mark through an NBT save and reload.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void onePersistentThreatGetsExactlyOneCappedDodgeRoll(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(4, 3, 4));
        Zombie owner = createTarget(helper, level, new BlockPos(7, 3, 4));
        npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        npc.m_20242_(true);
        // The cloud sits one block to the NPC's side and has the zombie as its owner, making it a
        // threat that belongs to another entity.
        AreaEffectCloud cloud = new AreaEffectCloud(level, npc.m_20185_() + 1.0, npc.m_20186_(), npc.m_20189_());
        cloud.m_19718_(owner);
        cloud.m_19712_(3.0F);
        cloud.m_19734_(400);
        helper.m_246336_(level.m_7967_(cloud), "Long-lived threat cloud must enter the level");

        NpcCombatThreatDetector.ProfilerSnapshot result;
        // The profiler scope covers only this NPC, and the counters are reset inside it so the
        // snapshot counts just this loop. Try-with-resources closes the scope even if a tick
        // throws.
        try (NpcCombatProfilerScope ignored = NpcCombatProfilerScope.openForGameTest(List.of(npc))) {
            NpcCombatThreatDetector.resetProfilerForGameTest();
            Vec3 anchor = npc.m_20182_();
            for (int tick = 0; tick < 180; tick++) {
                // Each pass writes the loop index into f_19797_ and puts the NPC back at its
                // anchor. The NPC stays inside the same cloud for all 180 passes, so only the
                // per-threat record can prevent repeat rolls.
                npc.f_19797_ = tick;
                npc.m_7678_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, 0.0F, 0.0F);
                npc.threatDetectorForGameTest().tick(npc);
            }
            result = NpcCombatThreatDetector.profilerSnapshot();
        }
        // With n attempts at chance p, the chance of at least one dodge is 1 - (1 - p)^n. The
        // check demands n == 1, where this equals p: p = 0.7 gives 0.7, while two rolls at 0.7
        // would give 0.91.
        double p = npc.threatDetectorForGameTest().lastAppliedChanceForGameTest();
        double cumulative = 1.0 - Math.pow(1.0 - p, result.dodgeAttempts());
        helper.m_246336_(result.dodgeAttempts() == 1 && p <= 0.70
                        && cumulative <= 0.70 + 1.0e-12,
                "One threat UUID may receive one roll only; cumulative chance must stay <= 70%; attempts="
                        + result.dodgeAttempts() + ", p=" + p + ", cumulative=" + cumulative);
        helper.m_246336_(NpcCombatThreatDetector.wasThreatAdjudicatedForGameTest(cloud, npc),
                "The exact threat/NPC adjudication pair must be persisted on the threat");

        // The cloud is written to a tag, then a new cloud from EntityType.f_20476_ loads that tag.
        // The mark must therefore come back from saved data, not from the original object.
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
     * Audits every chargeable Spell. Each needs an NPC ChargeSemantics other than UNSUPPORTED. Its
     * player full-charge ticks must match the table below, with the NPC controller agreeing, or be
     * -1 for sustained channels, or 0 for the single tap spell. It then checks the Great Fireball
     * particle throttling values.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void allSixteenChargeableSpellsUseThePlayerAuthorityTable(GameTestHelper helper) {
        // Expected full-charge ticks for the 11 spells with a fixed windup, keyed by the Spell
        // enum.
        Map<Spell, Integer> finiteTicks = new EnumMap<>(Spell.class);
        finiteTicks.put(Spell.GREAT_FIREBALL, 148);
        finiteTicks.put(Spell.SWORD_CONVERGENCE, 148);
        finiteTicks.put(Spell.SKY_SPLITTING_SWORD_AURA, 20);
        finiteTicks.put(Spell.STAR_FALL, 174);
        finiteTicks.put(Spell.HEAVEN_PIERCING_CONE, 99);
        finiteTicks.put(Spell.BUDDHA_FIRE_LOTUS, 69);
        finiteTicks.put(Spell.TIME_STASIS, 64);
        finiteTicks.put(Spell.SEA_OF_OVERWHELMING_BLOOD, 200);
        finiteTicks.put(Spell.VOID_ESCAPE, 100);
        finiteTicks.put(Spell.PALM_THUNDER, 46);
        finiteTicks.put(Spell.CORE_SELF_DESTRUCT, 100);

        int audited = 0;
        for (Spell spell : Spell.values()) {
            if (!spell.chargeable()) {
                continue;
            }
            audited++;
            NpcCombatChannelController.ChargeSemantics semantics = NpcCombatChannelController.chargeSemantics(spell);
            helper.m_246336_(semantics != NpcCombatChannelController.ChargeSemantics.UNSUPPORTED,
                    "Every player-chargeable spell needs explicit NPC semantics: " + spell.id());
            // Spells outside the table take one of two branches. SUSTAINED_ACTIVE ones must report
            // -1, and anything else must be TAISHANG_LIFE_BALANCE reporting 0, so any other spell
            // without an entry fails.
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
        // 16 chargeable spells with 11 finite entries leave 5 for the other branches. Only
        // TAISHANG_LIFE_BALANCE may take the last branch, so at least 4 of them are sustained.
        helper.m_246336_(audited == 16 && finiteTicks.size() == 11,
                "Chargeable spell table must remain exhaustive: 11 finite + 4 sustained + 1 tap");
        // With the first argument true, the stride must rise 2, 4, 8 as the second argument grows
        // and drop to 0 at 10000. Spark and trail counts at 80 must stay within 8 and 4.
        helper.m_246336_(GreatFireballEntity.particleTickStride(true, 256.0) == 2
                        && GreatFireballEntity.particleTickStride(true, 2_304.0) == 4
                        && GreatFireballEntity.particleTickStride(true, 6_400.0) == 8
                        && GreatFireballEntity.particleTickStride(true, 10_000.0) == 0
                        && GreatFireballEntity.sparkParticlesPerEmission(true, 80.0F) <= 8
                        && GreatFireballEntity.trailParticlesPerEmission(true, 80.0F) <= 4,
                "Difu reaper Great Fireball visuals need bounded distance LOD and particle caps");
        helper.m_177412_();
    }

    /**
     * Runs the real player charge handler on a True Immortal fake player. It pins Great Fireball
     * reaching 3000 charged Qi exactly on tick 148, and Time Stasis crossing full strength on tick
     * 64.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void playerProductionTicksProveTimeStasisAndGreatFireballNumbers(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = chargePlayer(helper, level);
        CultivationData data = CultivationCapability.get(player).orElse(null);
        helper.m_246336_(data != null, "Charge timing player must own cultivation data");
        // The throw guarantees that the code below never runs with null data.
        if (data == null) {
            throw new IllegalStateException("Missing charge timing data");
        }

        data.setRealm(Realm.TRUE_IMMORTAL);
        // Qi is refilled to maximum before each timed spell, so each run starts from a full pool.
        data.setCurrentQi(data.getMaxQi());
        beginPlayerTiming(data, Spell.GREAT_FIREBALL);
        tickPlayer(player, 147);
        // 147 handler ticks must leave the charge active but under 3000; one more tick must reach
        // 3000.
        helper.m_246336_(data.isCharging() && data.getChargedQi() < 3000L,
                "Player Great Fireball must still be below NPC completion strength at tick 147");
        tickPlayer(player, 1);
        helper.m_246336_(data.getChargedQi() >= 3000L,
                "Player Great Fireball reaches NPC completion strength on tick 148");
        data.clearCharging();

        data.setCurrentQi(data.getMaxQi());
        beginPlayerTiming(data, Spell.TIME_STASIS);
        tickPlayer(player, 63);
        helper.m_246336_(data.isCharging() && data.getChargedQi() < PlayerChargeTimeline.fullStrengthBaseCharge(Spell.TIME_STASIS),
                "Player Time Stasis must remain incomplete through tick 63");
        // Instead of ticking a 64th time, the test asks PlayerChargeTimeline for the gain the
        // handler would add at the current tick count (63). It then checks that the current charge
        // plus that gain reaches full strength.
        long finalGain = PlayerChargeTimeline.baseChargeGainAtTick(Spell.TIME_STASIS, data.getChargingTicks());
        helper.m_246336_(data.getChargingTicks() == 63
                        && data.getChargedQi() + finalGain >= PlayerChargeTimeline.fullStrengthBaseCharge(Spell.TIME_STASIS),
                "The production player curve must cross the Time Stasis threshold on tick 64");
        data.clearCharging();
        // The fake player is quarantined through the isolation hooks after its charge is cleared.
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        helper.m_177412_();
    }

    /**
     * Checks that NPC channels fire on the player's tick. Great Fireball must appear on its
     * full-charge tick and not one tick earlier, and Palm Thunder likewise. A Difu reaper channel
     * with Ghost Flight must glide on its first tick. The test also checks that a Great Fireball's
     * reaper particle budget follows its current owner.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 220)
    public static void representativeNpcWindupsCompleteOnlyOnPlayerTicks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();

        WanderingCultivatorEntity fireNpc = createNpc(helper, level, new BlockPos(2, 2, 2));
        Zombie fireTarget = createTarget(helper, level, new BlockPos(9, 2, 2));
        fireNpc.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
        fireNpc.m_20242_(true);
        prepareChannel(fireNpc, fireTarget, Spell.GREAT_FIREBALL, 60_000L);
        int fireTicks = PlayerChargeTimeline.fullChargeTicks(Spell.GREAT_FIREBALL);
        // This motion is seeded before the first channel tick. Afterwards the velocity read back
        // must stay nonzero by m_165925_ and be smaller than the seed by m_82556_, a glide that
        // slows instead of stopping.
        Vec3 initialFlight = new Vec3(0.48, 0.18, -0.24);
        fireNpc.m_20256_(initialFlight);
        fireNpc.combatChannelForGameTest().tick(fireNpc);
        Vec3 dampedFlight = fireNpc.m_20184_();
        helper.m_246336_(dampedFlight.m_165925_() > 0.0
                        && dampedFlight.m_82556_() < initialFlight.m_82556_(),
                "An airborne channel must preserve a smooth bounded glide instead of hard-stopping");
        // Together with the tick above, this loop makes fireTicks - 1 ticks in total (147 when
        // fireTicks is 148). No fireball may exist yet, and the single tick after must spawn it.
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

        WanderingCultivatorEntity palmNpc = createNpc(helper, level, new BlockPos(2, 2, 8));
        Zombie palmTarget = createTarget(helper, level, new BlockPos(9, 2, 8));
        prepareChannel(palmNpc, palmTarget, Spell.PALM_THUNDER, 20_000L);
        int palmTicks = PlayerChargeTimeline.fullChargeTicks(Spell.PALM_THUNDER);
        // tickUntilLast also stops one short, running 45 ticks for a 46-tick windup, so the next
        // tick is the armed transition that must spawn the orb.
        tickUntilLast(palmNpc.combatChannelForGameTest(), palmNpc, palmTicks);
        helper.m_246336_(level.m_45976_(PalmThunderOrbEntity.class,
                        palmNpc.m_20191_().m_82400_(24.0)).isEmpty(),
                "Palm Thunder must not spawn during its complete player arming window");
        palmNpc.combatChannelForGameTest().tick(palmNpc);
        helper.m_246336_(!level.m_45976_(PalmThunderOrbEntity.class,
                        palmNpc.m_20191_().m_82400_(24.0)).isEmpty(),
                "Palm Thunder must spawn on the player's tick-46 armed transition");

        WanderingCultivatorEntity reaper = createNpc(helper, level, new BlockPos(2, 6, 14));
        Zombie reaperTarget = createTarget(helper, level, new BlockPos(9, 3, 14));
        // The reaper starts with m_20242_(false), unlike fireNpc, so its first channel tick must
        // itself enable combat flight and m_20068_ before the glide checks.
        reaper.setDifuReaper(true);
        reaper.forceLearnSpellForGameTest(Spell.GHOST_FLIGHT);
        reaper.m_20242_(false);
        prepareChannel(reaper, reaperTarget, Spell.GREAT_FIREBALL, 60_000L);
        reaper.m_20256_(initialFlight);
        reaper.combatChannelForGameTest().tick(reaper);
        Vec3 reaperGlide = reaper.m_20184_();
        helper.m_246336_(reaper.canUseCombatFlight() && reaper.m_20068_()
                        && reaperGlide.m_165925_() > 0.0
                        && reaperGlide.m_82556_() < initialFlight.m_82556_(),
                "A first-tick Ghost-Flight reaper channel must launch and glide smoothly");
        // This standalone projectile has its owner switched from reaper to ordinary NPC and back
        // to reaper. Its particle-budget flag must follow each switch rather than stay fixed at
        // construction.
        GreatFireballEntity particleOwnerProbe = new GreatFireballEntity(
                level, reaper, 1.0, 0.0, 0.0, 100);
        helper.m_246336_(particleOwnerProbe.usesDifuReaperParticleBudgetForGameTest(),
                "A reaper-owned Great Fireball must synchronize the low particle budget");
        particleOwnerProbe.m_5602_(fireNpc);
        helper.m_246336_(!particleOwnerProbe.usesDifuReaperParticleBudgetForGameTest(),
                "Reflection to an ordinary owner must synchronize the showcase particle budget");
        particleOwnerProbe.m_5602_(reaper);
        helper.m_246336_(particleOwnerProbe.usesDifuReaperParticleBudgetForGameTest(),
                "Reflection back to a reaper must restore the synchronized low particle budget");
        // Cancelling with TARGET_LOST stops the reaper's unfinished channel before the test ends.
        reaper.combatChannelForGameTest().cancel(reaper, NpcCombatChannelController.Interruption.TARGET_LOST);

        helper.m_177412_();
    }

    /**
     * Checks that one damage hit from the attacker ends both an ordinary windup and a core
     * self-destruct channel, with DAMAGED recorded as the reason.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void damageInterruptsOrdinaryAndCoreChannelsWithVisibleProgress(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie attacker = createTarget(helper, level, new BlockPos(7, 2, 2));

        WanderingCultivatorEntity ordinary = createNpc(helper, level, new BlockPos(2, 2, 2));
        prepareChannel(ordinary, attacker, Spell.GREAT_FIREBALL, 20_000L);
        // Qi is read before the 20 channel ticks, so the loss includes the initial payment. After
        // the interrupt it must still be below this value, meaning spent Qi is not refunded.
        long ordinaryBefore = ordinary.getCurrentQi();
        for (int i = 0; i < 20; i++) {
            ordinary.combatChannelForGameTest().tick(ordinary);
        }
        helper.m_246336_(ordinary.m_6469_(level.m_269111_().m_269333_(attacker), 1.0F),
                "Ordinary channel interrupt hit must be accepted");
        helper.m_246336_(!ordinary.isNpcCombatChanneling()
                        && ordinary.combatChannelForGameTest().lastInterruption() == NpcCombatChannelController.Interruption.DAMAGED
                        && ordinary.getCurrentQi() < ordinaryBefore,
                "Ordinary windup must interrupt without refunding spent Qi");

        WanderingCultivatorEntity core = createNpc(helper, level, new BlockPos(2, 2, 8));
        core.setRealmForGameTest(Realm.GOLDEN_CORE);
        core.forceLearnSpellForGameTest(Spell.CORE_SELF_DESTRUCT);
        // The core NPC enters its channel through beginEmergencySelfDestruct rather than
        // beginNpcCombatChannel, yet must publish the same spell and progress fields.
        core.setCombatQiForGameTest(1L, 1000L);
        core.m_6710_(attacker);
        core.beginEmergencySelfDestruct(attacker);
        for (int i = 0; i < 20; i++) {
            core.combatChannelForGameTest().tick(core);
        }
        // Progress is published in thousandths: 20 of Core Self-Destruct's 100 table ticks gives
        // 20 / 100 × 1000 = 200.
        helper.m_246336_(core.getNpcCombatChannelSpell() == Spell.CORE_SELF_DESTRUCT
                        && core.getNpcCombatChannelProgressPermille() == 200,
                "Core self-destruct must publish the shared spell/progress channel at tick 20");
        helper.m_246336_(core.m_6469_(level.m_269111_().m_269333_(attacker), 1.0F),
                "Core self-destruct interrupt hit must be accepted");
        // After the hit the NPC must still pass m_6084_, stop charging and show progress 0, so the
        // hit cancels the self-destruct instead of finishing it.
        helper.m_246336_(core.m_6084_() && !core.isEmergencySelfDestructCharging()
                        && core.getNpcCombatChannelProgressPermille() == 0
                        && core.combatChannelForGameTest().lastInterruption()
                        == NpcCombatChannelController.Interruption.DAMAGED,
                "Core self-destruct must share damage interruption and clear visible progress");
        helper.m_177412_();
    }

    /**
     * Checks that a complete NPC Great Fireball windup spends exactly the Qi that projectedQiCost
     * predicted before the channel began. That total covers the initial cost and each per-tick
     * payment once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void fullWindupPaysTheExactPlayerTickCostCurve(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(2, 2, 2));
        Zombie target = createTarget(helper, level, new BlockPos(9, 2, 2));
        npc.forceLearnSpellForGameTest(Spell.GREAT_FIREBALL);
        npc.setCombatQiForGameTest(60_000L, 60_000L);
        npc.m_6710_(target);
        long before = npc.getCurrentQi();
        // The projection is taken before beginNpcCombatChannel, so it reflects the NPC's state
        // when the channel opens. The loop then runs exactly fullChargeTicks ticks.
        long expected = NpcCombatChannelController.projectedQiCost(npc, Spell.GREAT_FIREBALL);
        helper.m_246336_(npc.beginNpcCombatChannel(Spell.GREAT_FIREBALL, target),
                "Great Fireball channel must begin");
        for (int i = 0; i < PlayerChargeTimeline.fullChargeTicks(Spell.GREAT_FIREBALL); i++) {
            npc.combatChannelForGameTest().tick(npc);
        }
        helper.m_246336_(before - npc.getCurrentQi() == expected,
                "NPC must pay the player's initial cost and every modified per-tick payment once");
        helper.m_177412_();
    }

    /**
     * Runs a goal-driven 8v8 battle and compares profiler data from a later 200-run window with
     * the first 190-run window. Work per tick and CPU per operation may grow only within fixed
     * multiples. Sample counts in each window must also fit cadence-based upper bounds.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = REAL_COMBAT_BATCH,
            m_177047_ = 2L,
            m_177042_ = 460)
    public static void realEightVersusEightCombatHasNoTimeRamp(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<WanderingCultivatorEntity> teamA = new ArrayList<>();
        List<WanderingCultivatorEntity> teamB = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Rows sit at z = 2, 4, …, 16, with red at x = 4 and blue at x = 12, so each pair
            // starts 8 blocks apart on the same row.
            int z = 2 + i * 2;
            WanderingCultivatorEntity a = combatNpc(helper, level, new BlockPos(4, 3, z), "sect_l_red", "Red");
            WanderingCultivatorEntity b = combatNpc(helper, level, new BlockPos(12, 3, z), "sect_l_blue", "Blue");
            teamA.add(a);
            teamB.add(b);
        }
        // 每对红蓝 NPC 互相锁定为目标
        for (int i = 0; i < 8; i++) {
            teamA.get(i).m_6710_(teamB.get(i));
            teamB.get(i).m_6710_(teamA.get(i));
        }

        List<WanderingCultivatorEntity> participants = new ArrayList<>(teamA);
        participants.addAll(teamB);
        // The scope limits profiling to these 16 NPCs. Both profilers are reset after it opens, so
        // the snapshots count only this battle.
        NpcCombatProfilerScope profilerScope = NpcCombatProfilerScope.openForGameTest(participants);
        NpcCombatTactics.resetProfilerForGameTest();
        NpcCombatThreatDetector.resetProfilerForGameTest();
        // One-element arrays act as mutable holders because the lambda can capture only
        // effectively final locals.
        int[] elapsed = {0};
        boolean[] sawBattleProjectile = {false};
        boolean[] sawAcceptedDamage = {false};

        NpcCombatTactics.ProfilerSnapshot[] middleTactics = {null};
        NpcCombatThreatDetector.ProfilerSnapshot[] middleThreat = {null};

        // Each run of this callback counts one step in elapsed. Runs 1 to 389 only collect
        // evidence, run 190 snapshots both profilers, and from run 390 on the totals are compared.
        helper.m_177423_(() -> {
            try {
                elapsed[0]++;
                // A battle projectile is a TeldavoFireballEntity within 40 blocks of the structure
                // origin whose m_19749_ is one of the fighters.
                if (level.m_45976_(
                                TeldavoFireballEntity.class,
                                new AABB(helper.m_177449_(new BlockPos(0, 0, 0))).m_82400_(40.0))
                        .stream()
                        .anyMatch(fireball -> teamA.contains(fireball.m_19749_())
                                || teamB.contains(fireball.m_19749_()))) {
                    sawBattleProjectile[0] = true;
                }
                // Cross-team damage is recorded when an NPC's m_21213_ is positive and its
                // m_21188_ is a fighter of the other team.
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
                if (elapsed[0] == 190) {
                    middleTactics[0] = NpcCombatTactics.profilerSnapshot();
                    middleThreat[0] = NpcCombatThreatDetector.profilerSnapshot();
                }
                if (elapsed[0] < 390) {
                    return;
                }
                NpcCombatTactics.ProfilerSnapshot totalTactics = NpcCombatTactics.profilerSnapshot();
                NpcCombatThreatDetector.ProfilerSnapshot totalThreat = NpcCombatThreatDetector.profilerSnapshot();
                helper.m_246336_(middleTactics[0] != null && middleThreat[0] != null,
                        "The real battle must capture both profiler windows");
                // The early window is cumulative from the reset to run 190. The late window
                // subtracts that snapshot from the totals at run 390, a span of 200 runs.
                Window early = Window.from(middleTactics[0], middleThreat[0], 190);
                Window late = Window.between(middleTactics[0], totalTactics, middleThreat[0], totalThreat, 200);

                int participantCount = profilerScope.participantCount();
                // The smallest scan and decision interval among the fighters gives the fastest
                // possible cadence, and so the largest legal sample count. orElseThrow cannot fire
                // because participants always holds 16 NPCs.
                int minThreatCadence = participants.stream()
                        .mapToInt(npc -> NpcCombatThreatDetector.profile(npc.getRealm()).scanIntervalTicks())
                        .min()
                        .orElseThrow();
                int minDecisionCadence = participants.stream()
                        .mapToInt(NpcCombatTactics::decisionInterval)
                        .min()
                        .orElseThrow();
                // Example: 16 fighters with a 20-tick interval allow 16 × ceil(190 / 20) = 160
                // samples early and 16 × ceil(200 / 20) = 160 late.
                long earlyThreatLimit = maximumCadencedSamples(participantCount, 190, minThreatCadence);
                long lateThreatLimit = maximumCadencedSamples(participantCount, 200, minThreatCadence);
                long earlyDecisionLimit = maximumCadencedSamples(participantCount, 190, minDecisionCadence);
                long lateDecisionLimit = maximumCadencedSamples(participantCount, 200, minDecisionCadence);
                // Besides the bounds, each decision must pair with exactly one local ally scan.
                // Examined threat entities may not exceed the scan count times the per-scan
                // candidate cap.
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
                        "Scoped profiler samples must fit the exact 16-NPC cadence/candidate bounds ["
                                + "participants=" + participantCount
                                + ", earlyThreat=" + early.threatScans + "/" + earlyThreatLimit
                                + ", lateThreat=" + late.threatScans + "/" + lateThreatLimit
                                + ", earlyDecisions=" + early.decisions + "/" + earlyDecisionLimit
                                + ", lateDecisions=" + late.decisions + "/" + lateDecisionLimit
                                + "]");
                // Non-zero counts in both windows, plus a seen fireball and seen damage, show that
                // the fighters acted through their goals and not through direct test calls.
                helper.m_246336_(sawBattleProjectile[0]
                                && sawAcceptedDamage[0]
                                && early.decisions > 0L && late.decisions > 0L
                                && early.threatScans > 0L && late.threatScans > 0L
                                && early.threatCandidates + late.threatCandidates > 0L,
                        "The fixture must run a real damaging goal-driven 8v8 projectile battle, not direct calls ["
                                + "projectile=" + sawBattleProjectile[0]
                                + ", acceptedDamage=" + sawAcceptedDamage[0]
                                + ", earlyDecisions=" + early.decisions
                                + ", lateDecisions=" + late.decisions
                                + ", threatCandidates=" + (early.threatCandidates + late.threatCandidates)
                                + "]");
                // Work per tick may grow to 1.75 times the early value plus 1, so an early 10
                // allows 18.5. Nanos per operation may grow to 6 times plus 50000, so an early
                // 2000 allows 62000. The constant terms give slack when early values are near
                // zero.
                helper.m_246336_(late.workPerTick() <= early.workPerTick() * 1.75 + 1.0,
                        "Decision/scan structural work per tick must not ramp with elapsed time");
                helper.m_246336_(late.nanosPerOperation() <= early.nanosPerOperation() * 6.0 + 50_000.0,
                        "Measured decision/scan CPU cost per operation must not develop a time ramp");
                TeldavoCultivationMod.LOGGER.info(
                        "SECT-L scoped real 8v8 profiler: participants={} early={} late={} limits=[threat:{}/{},decision:{}/{}]", participantCount, early, late, earlyThreatLimit, lateThreatLimit, earlyDecisionLimit, lateDecisionLimit);
                // The scope is closed and the fighters removed before the final call. The catch
                // does the same for any RuntimeException or Error and then rethrows it.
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
     * Starts a fresh player charge: it clears first, then sets the spell id and seeds the charged
     * Qi with the spell's initial base charge. Seeding after the clear means the seed is not wiped
     * by it.
     */
    private static void beginPlayerTiming(CultivationData data, Spell spell) {
        data.clearCharging();
        data.setChargingSpellId(spell.id());
        data.setChargedQi(PlayerChargeTimeline.initialBaseCharge(spell));
    }

    /**
     * Calls ChargeableSpellHandler.onPlayerTick directly with END-phase player tick events; each
     * loop pass counts as one player tick.
     */
    private static void tickPlayer(ServerPlayer player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            ChargeableSpellHandler.onPlayerTick(
                    new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
    }

    /**
     * Builds the TimingFakePlayer with a fixed profile and places it at local (4, 3, 4), offset by
     * 0.5 on x and z. It then marks the player as a fixture with FIXTURE_TAG.
     */
    private static ServerPlayer chargePlayer(GameTestHelper helper, ServerLevel level) {
        ServerPlayer player = new TimingFakePlayer(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000121500"),
                        "SectLChargeTiming"));
        BlockPos pos = helper.m_177449_(new BlockPos(4, 3, 4));
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        return player;
    }

    /**
     * Teaches the spell, passes qi for both Qi arguments, locks the target and opens the channel.
     * A refused channel throws, so timing checks never run against a channel that did not start.
     */
    private static void prepareChannel(WanderingCultivatorEntity npc, Zombie target, Spell spell, long qi) {
        npc.forceLearnSpellForGameTest(spell);
        npc.setCombatQiForGameTest(qi, qi);
        npc.m_6710_(target);
        if (!npc.beginNpcCombatChannel(spell, target)) {
            throw new IllegalStateException("Expected NPC channel to begin for " + spell.id());
        }
    }

    /**
     * Runs fullTicks - 1 ticks and leaves the completing tick to the caller; a fullTicks of 1 or
     * less runs none.
     */
    private static void tickUntilLast(NpcCombatChannelController channel,
                                      WanderingCultivatorEntity npc, int fullTicks) {
        for (int i = 1; i < fullTicks; i++) {
            channel.tick(npc);
        }
    }

    /**
     * Builds a battle fighter at Golden Core without Personal Spirit Shield, with Fireball learned
     * and 1000000 for both Qi arguments. It is an inner disciple of the given sect, with
     * helper.m_177449_(localPos) as the position argument. The attribute in maxHealth gets 2048
     * when present, before m_21153_ receives m_21233_().
     */
    private static WanderingCultivatorEntity combatNpc(GameTestHelper helper,
                                                       ServerLevel level,
                                                       BlockPos localPos,
                                                       String sectId,
                                                       String sectName) {
        WanderingCultivatorEntity npc = createNpc(helper, level, localPos);
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        npc.forgetSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        npc.assignSectMembershipForGameTest(sectId, sectName,
                SectRole.INNER_DISCIPLE, helper.m_177449_(localPos));
        npc.forceLearnSpellForGameTest(Spell.FIREBALL);
        npc.setCombatQiForGameTest(1_000_000L, 1_000_000L);
        AttributeInstance maxHealth = npc.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            maxHealth.m_22100_(2_048.0);
        }
        npc.m_21153_(npc.m_21233_());
        return npc;
    }

    /**
     * Spawns a wandering cultivator at the given local block, offset by 0.5 on x and z, and marks
     * it ephemeral for tests. It adds the NPC to the level, then calls m_6211_ on m_35311_(). The
     * entity must be non-null before any of this.
     */
    private static WanderingCultivatorEntity createNpc(GameTestHelper helper,
                                                       ServerLevel level,
                                                       BlockPos localPos) {
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected wandering cultivator entity");
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.makeEphemeralForGameTest();
        level.m_7967_(npc);
        npc.m_35311_().m_6211_();
        return npc;
    }

    /**
     * Spawns a zombie target at the given local block, offset by 0.5 on x and z, with
     * m_21557_(true) applied before it enters the level.
     */
    private static Zombie createTarget(GameTestHelper helper,
                                       ServerLevel level,
                                       BlockPos localPos) {
        Zombie target = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(target != null, "Expected zombie target");
        BlockPos pos = helper.m_177449_(localPos);
        target.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        target.m_21557_(true);
        level.m_7967_(target);
        return target;
    }

    /**
     * For both teams, calls m_146870_ on each NPC whose m_213877_ check is false, skipping those
     * that are already done.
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
     * Brings an angle difference into [-π, π] by adding or removing whole turns. For example, 3π/2
     * becomes -π/2 and -3.5 becomes about 2.78.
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
     * Upper bound on samples: participants × ceil(ticks / cadence), using an integer ceiling. A
     * cadence below 1 counts as 1, so every tick may sample. Example: 16 fighters, 200 ticks and
     * cadence 15 give 16 × 14 = 224. The cast to long keeps the product out of int arithmetic.
     */
    private static long maximumCadencedSamples(int participants, int ticks, int cadence) {
        return (long) participants
                * ((ticks + Math.max(1, cadence) - 1) / Math.max(1, cadence));
    }

    /**
     * Fake player for the charge-timing test: m_7099_ returns true for any other player, and
     * m_6673_ returns false for every damage source.
     */
    private static final class TimingFakePlayer extends FakePlayer {
        private TimingFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        @Override
        public boolean m_7099_(Player other) {
            return true;
        }

        @Override
        public boolean m_6673_(DamageSource source) {
            return false;
        }
    }

    /**
     * Profiler counts over one window. Decision and local-ally counts come from NpcCombatTactics,
     * threat scans and examined entities from NpcCombatThreatDetector, with their nanos and the
     * window length in ticks.
     */
    private record Window(long decisions, long allyScans, long allyCandidates,
                          long threatScans, long threatCandidates,
                          long decisionNanos, long scanNanos, int ticks) {
        /**
         * Builds a window straight from cumulative snapshots, which is valid only when the
         * counters were reset at the window's start. scanNanos adds ally-scan time and threat-scan
         * time together.
         */
        static Window from(NpcCombatTactics.ProfilerSnapshot tactics,
                           NpcCombatThreatDetector.ProfilerSnapshot threat, int ticks) {
            return new Window(tactics.decisions(), tactics.localAllyScans(),
                    tactics.localAllyCandidates(), threat.detectionTicks(),
                    threat.entitiesExamined(), tactics.decisionNanos(),
                    tactics.localAllyScanNanos() + threat.scanNanos(), ticks);
        }

        /**
         * Subtracts an earlier snapshot from a later one field by field, giving the counts for the
         * span between them.
         */
        static Window between(NpcCombatTactics.ProfilerSnapshot beforeTactics,
                              NpcCombatTactics.ProfilerSnapshot afterTactics,
                              NpcCombatThreatDetector.ProfilerSnapshot beforeThreat,
                              NpcCombatThreatDetector.ProfilerSnapshot afterThreat, int ticks) {
            return new Window(
                    afterTactics.decisions() - beforeTactics.decisions(),
                    afterTactics.localAllyScans() - beforeTactics.localAllyScans(),
                    afterTactics.localAllyCandidates() - beforeTactics.localAllyCandidates(),
                    afterThreat.detectionTicks() - beforeThreat.detectionTicks(),
                    afterThreat.entitiesExamined() - beforeThreat.entitiesExamined(),
                    afterTactics.decisionNanos() - beforeTactics.decisionNanos(),
                    afterTactics.localAllyScanNanos() - beforeTactics.localAllyScanNanos()
                            + afterThreat.scanNanos() - beforeThreat.scanNanos(), ticks);
        }

        /**
         * Structural work per tick is all five counts summed and divided by the window length,
         * with a length below 1 treated as 1. Example: 120 in total over 200 ticks gives 0.6.
         */
        double workPerTick() {
            return (double) (decisions + allyScans + allyCandidates + threatScans + threatCandidates)
                    / Math.max(1, ticks);
        }

        /**
         * Average nanos per decision, ally scan or threat scan. Candidates are not counted as
         * operations, and a zero operation total divides by 1.
         */
        double nanosPerOperation() {
            return (double) (decisionNanos + scanNanos)
                    / Math.max(1L, decisions + allyScans + threatScans);
        }
    }
}
