/*
 * Runs server game tests for the lotus spells and the delayed breakthrough animation. Breakthrough
 * success and failure must commit only on the animation's last tick, the collapse health cost must
 * land once at the 80% mark, and all of this must survive NBT save and reload. Fire Lotus
 * Protection must change fire damage, Qi cost and cooldown, and Lotus Steps must cleanse effects,
 * allow air jumps and slow landings. Leases, NPCs and the talisman compiler must share those same
 * paths. Each test builds fresh players with the player helper, drives the handlers directly with
 * hand-built Forge events, reads back CultivationData, the ascension tag and persistent data, and
 * ends through pass.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationDifficulty;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileResult;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.QingqiuFoxfireEntity;
import com.teldavo.cultivation.entity.npc.NpcCombatCoverage;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BreakthroughAnimationHandler;
import com.teldavo.cultivation.event.FireLotusProtectionHandler;
import com.teldavo.cultivation.event.LotusSpellLease;
import com.teldavo.cultivation.event.LotusStepsHandler;
import com.teldavo.cultivation.network.RequestBreakthroughPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds only static test methods. Each test builds its own players, so no state is shared between
 * tests beyond the handlers' own static state.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class LotusGameTests {
    /**
     * Makes a new player with a random UUID on every call, so two calls in one test give two
     * players with separate capabilities. The setup identity is "farmer", realm TRUE_IMMORTAL and
     * soul state false; tests that need another realm or race override these afterwards.
     */
    private static ServerPlayer player(GameTestHelper h) {
        ServerLevel l = h.m_177100_();
        ServerPlayer p = new ServerPlayer(l.m_7654_(), l, new GameProfile(UUID.randomUUID(), "LotusQA"));
        // Attaches a game packet listener built on a fresh serverbound Connection to the player.
        // The handlers under test may reach the player's connection, and this gives them one.
        p.f_8906_ = new ServerGamePacketListenerImpl(l.m_7654_(), new Connection(PacketFlow.SERVERBOUND), p);
        CultivationData d = CultivationCapability.get(p).orElseThrow();
        d.setIdentityId("farmer"); d.setRealm(Realm.TRUE_IMMORTAL); d.setSoulState(false);
        // Positions the player at the point the helper derives from relative (4, 4, 4), then
        // returns it.
        p.m_20035_(h.m_177449_(new BlockPos(4, 4, 4)), 0, 0); return p;
    }

    /**
     * Both steps are needed: learnSpell alone leaves the spell disabled, and the handlers below
     * check whether the spell is enabled, as lotusCastCostDamageAndDisable shows by disabling it.
     */
    private static void learn(ServerPlayer p, Spell spell) {
        CultivationData d = CultivationCapability.get(p).orElseThrow();
        d.learnSpell(spell); d.setSpellEnabled(spell, true);
    }

    /**
     * Each iteration posts one END-phase player tick straight to BreakthroughAnimationHandler, so
     * count is the exact number of timeline steps. The tick totals used below depend on this being
     * one step per call.
     */
    private static void animationTicks(ServerPlayer p, int count) {
        for (int i = 0; i < count; i++) {BreakthroughAnimationHandler.tick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));}
    }

    /**
     * Logs the test name under the Lotus1583 PASS marker before calling the helper. Every test
     * here ends through this method.
     */
    private static void pass(GameTestHelper h, String name) {
        TeldavoCultivationMod.LOGGER.info("Lotus1583 PASS {}", name); h.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "lotus1583")
    public static void lotusFailedRollTimelineAndReload(GameTestHelper h) {
        // Repeats the whole failure timeline once per Race value, each time on a new player. A
        // race whose failure path differs would fail its own iteration.
        for (Race race : Race.values()) {
            ServerPlayer p = player(h);
            CultivationData d = CultivationCapability.get(p).orElseThrow(); d.setRace(race);
            d.setRealm(Realm.QI_REFINING); d.setQiLayer(1000); d.learnTechnique(Technique.ETERNAL_QI_REFINING.id()); d.setEquippedTechniqueId(Technique.ETERNAL_QI_REFINING.id());
            d.progression().selectRoutes("endless_qi", "human"); d.setCultivationProgress(d.getMaxCultivation());
            d.setCultivationDifficulty(CultivationDifficulty.INFERNO); d.progression().addPill(); d.progression().addCredit("qi_gathering_pill", 17);
            // Seed 1 on the player's random source, INFERNO difficulty, health 10, absorption 5
            // and a level-4 effect are the fixed inputs. Under them, the next assertion expects
            // the K request to roll a saved failure.
            p.m_217043_().m_188584_(1); p.m_21153_(10); p.m_7911_(5); p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 1000, 4));
            long progress = d.getCultivationProgress();
            // The K packet is only handled here; the failure does not settle yet. It is stored in
            // the ascension tag with a Remaining count, and later ticks consume that count.
            RequestBreakthroughPacket.handleServerForGameTest(p, new RequestBreakthroughPacket());
            h.m_246336_(BreakthroughAnimationHandler.pending(d) && d.progression().ascension().m_128471_("Failed"), "Actual K failed roll starts saved animation for every race");
            // A minor failure runs 40 ticks in total here (32 + 1 + 6 + 1), and 80% of 40 is 32.
            // So after 32 ticks neither health nor progress may have changed yet.
            animationTicks(p, 32); h.m_246336_(p.m_21223_() == 10 && d.getCultivationProgress() == progress && d.progression().failures() == 0, "No damage or losses before collapse");
            // Remaining is captured before a second K request. If the handler accepted it and
            // rolled again, the stored count would reset.
            int remaining = d.progression().ascension().m_128451_("Remaining"); RequestBreakthroughPacket.handleServerForGameTest(p, new RequestBreakthroughPacket());
            h.m_246336_(d.progression().ascension().m_128451_("Remaining") == remaining, "Repeated K cannot reroll failure");
            // The save/load round-trip happens just before the collapse tick, so tick 33 must run
            // from deserialized state alone.
            d.deserializeNBT(d.serializeNBT()); animationTicks(p, 1);
            // Tick 33 is the collapse. It takes exactly 1 health (10 to 9) while absorption stays
            // at 5, even with the effect applied earlier.
            h.m_246336_(p.m_21223_() == 9 && p.m_6103_() == 5, "Collapse charges exact health despite armor effects and absorption");
            h.m_246336_(d.progression().failures() == 0 && d.getCultivationProgress() == progress, "Collapse does not settle failure early");
            // A second reload after the collapse, followed by 6 ticks (34 to 39), must not charge
            // health again. This checks that a collapsed flag persists with the rest of the state.
            d.deserializeNBT(d.serializeNBT()); animationTicks(p, 6); h.m_246336_(p.m_21223_() == 9 && d.progression().failures() == 0, "Reload never duplicates health cost");
            // Tick 40 is the last tick, where the failure is settled.
            animationTicks(p, 1);
            // Settlement clears progress to 0 and counts one failure, but keeps qi layer 1000 and
            // ends the pending animation.
            h.m_246336_(d.getQiLayer() == 1000 && d.getCultivationProgress() == 0 && d.progression().failures() == 1 && !BreakthroughAnimationHandler.pending(d), "Final tick settles original losses without advancing realm");
            h.m_246336_(d.progression().pills() == 1 && d.progression().credit("qi_gathering_pill") == 17, "Pills and materials survive original failure rules");
            // 120 extra ticks after settlement must change nothing, because the handler is no
            // longer pending.
            animationTicks(p, 120); h.m_246336_(p.m_21223_() == 9 && d.progression().failures() == 1, "Outcome settles once");
        }
        pass(h, "failedTimeline");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "lotus1583")
    public static void lotusFailureMajorLowHealthAndCancel(GameTestHelper h) {
        // The health values 2, 1 and 0.5 test the cap in Math.min(health, 1). At 2, health drops
        // to 1; at 1 and 0.5 it stays the same, and in no case may the collapse kill the player or
        // raise health.
        for (float health : new float[] {2, 1, .5F}) {
            ServerPlayer p = player(h); CultivationData d = CultivationCapability.get(p).orElseThrow(); d.setRealm(Realm.FOUNDATION_BUILDING); d.setSubStage(SubStage.PEAK);
            // Calls beginFailure directly, skipping the packet roll, for a FOUNDATION_BUILDING
            // PEAK major breakthrough.
            d.setCultivationProgress(d.getMaxCultivation()); p.m_21153_(health); BreakthroughAnimationHandler.beginFailure(p, d, false);
            // The major timeline here is 90 ticks (72 + 1 + 16 + 1), and 80% of 90 is 72. So the
            // collapse lands on tick 73, not before it.
            animationTicks(p, 72); h.m_246336_(p.m_21223_() == health && d.progression().failures() == 0, "Major collapse waits for 80%");
            animationTicks(p, 1); h.m_246336_(p.m_21223_() == Math.min(health, 1) && p.m_6084_(), "Low health never dies or heals");
            animationTicks(p, 16); h.m_246336_(d.progression().failures() == 0, "Major loss waits for last tick");
            // The failure is only counted on tick 90, and the realm stays FOUNDATION_BUILDING.
            animationTicks(p, 1); h.m_246336_(d.getRealm() == Realm.FOUNDATION_BUILDING && d.progression().failures() == 1, "Original probability-failure outcome preserved");
        }
        // This player starts at 10 health, so the next assertion can detect any health cost.
        ServerPlayer p = player(h); CultivationData d = CultivationCapability.get(p).orElseThrow(); d.setRealm(Realm.QI_REFINING); d.setQiLayer(2); p.m_21153_(10);
        // The realm changes after the failure intent is stored. The handler must see that the
        // intent no longer matches the realm and drop it before charging health or counting a
        // failure.
        BreakthroughAnimationHandler.beginFailure(p, d, false); d.setRealm(Realm.FOUNDATION_BUILDING); animationTicks(p, 120);
        h.m_246336_(p.m_21223_() == 10 && d.progression().failures() == 0 && !BreakthroughAnimationHandler.pending(d), "Stale intent cancels before HP or loss");
        // Health is set to 0 after the failure begins. Over 120 ticks the handler must cancel
        // instead of charging, settling, or raising health again.
        d.setRealm(Realm.QI_REFINING); d.setQiLayer(2); BreakthroughAnimationHandler.beginFailure(p, d, false); p.m_21153_(0);
        animationTicks(p, 120); h.m_246336_(p.m_21223_() == 0 && d.progression().failures() == 0 && !BreakthroughAnimationHandler.pending(d), "Death cancels pending failure without resurrection");

        // Overwrites the stored duration and remaining ticks, as an older save would, and checks the timeline follows them.
        for (int duration : new int[] {60, 120}) {
            // Duration 60 pairs with a QI_REFINING layer-2 start and duration 120 with a
            // FOUNDATION_BUILDING PEAK start. This gives one minor and one major case.
            ServerPlayer saved = player(h); CultivationData data = CultivationCapability.get(saved).orElseThrow(); data.setRealm(duration == 60 ? Realm.QI_REFINING : Realm.FOUNDATION_BUILDING);
            if (duration == 60) {data.setQiLayer(2);} else {data.setSubStage(SubStage.PEAK);} data.setCultivationProgress(100); saved.m_21153_(10);
            // Both Duration and Remaining are overwritten after beginFailure and then reloaded.
            // Any timing derived from the realm instead of these keys would break the expected
            // tick counts.
            BreakthroughAnimationHandler.beginFailure(saved, data, false); data.progression().ascension().m_128405_("Duration", duration);
            data.progression().ascension().m_128405_("Remaining", duration); data.deserializeNBT(data.serializeNBT());
            // For 60 the pre-collapse wait is 48 ticks (60*4/5), and for 120 it is 96 ticks.
            animationTicks(saved, duration * 4 / 5); h.m_246336_(saved.m_21223_() == 10 && data.progression().failures() == 0, "Legacy save keeps its pre-burst timing");
            // The collapse falls on the tick after the 80% point (49 or 97) and costs exactly 1
            // health.
            animationTicks(saved, 1); h.m_246336_(saved.m_21223_() == 9, "Legacy save collapses exactly once");
            // After another reload, 60-48-2 = 10 more ticks reaches tick 59, or 120-96-2 = 22
            // reaches tick 119. That is one short of the end, so no failure may be counted yet.
            data.deserializeNBT(data.serializeNBT()); animationTicks(saved, duration - duration * 4 / 5 - 2);
            h.m_246336_(data.progression().failures() == 0, "Legacy save does not settle early");
            // The final tick (60 or 120) settles exactly one failure, and the health cost stays at
            // the single point already taken.
            animationTicks(saved, 1); h.m_246336_(data.progression().failures() == 1 && saved.m_21223_() == 9, "Legacy duration finishes once");
        }
        pass(h, "failedMajor");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "lotus1583")
    public static void lotusFireFirstHitAndCooldown(GameTestHelper h) {
        ServerPlayer p = player(h); ServerPlayer caster = player(h); learn(p, Spell.FIRE_LOTUS_PROTECTION);
        // The foxfire entity is created in the test level but never added to it. It is only used
        // as the direct entity of the damage sources built below.
        QingqiuFoxfireEntity foxfire = (QingqiuFoxfireEntity) ((EntityType) ModEntities.QINGQIU_FOXFIRE.get()).m_20615_(h.m_177100_());
        h.m_246336_(SpellDamageSourceHelper.isFireSpell(SpellDamageSourceHelper.indirectSpell(foxfire, caster))
                && SpellDamageSourceHelper.isFireSpell(SpellDamageSourceHelper.indirectSpell(foxfire, null)), "Foxfire retains fire identity with and without owner");
        h.m_246336_(!SpellDamageSourceHelper.isFireSpell(SpellDamageSourceHelper.directSpell(caster)), "Ordinary magic must not become fire");
        DamageSource source = SpellDamageSourceHelper.fireDirectSpell(caster);
        // The first 100-damage fire hit triggers the protection and is reduced to 1.
        LivingHurtEvent first = new LivingHurtEvent(p, source, 100); FireLotusProtectionHandler.hurt(first);
        h.m_246336_(Math.abs(first.getAmount() - 1) < .001, "Triggering hit is 1%, once");
        // Once the protection is active, later fire hits are reduced to 85, not cancelled.
        LivingHurtEvent second = new LivingHurtEvent(p, source, 100); FireLotusProtectionHandler.hurt(second);
        h.m_246336_(Math.abs(second.getAmount() - 85) < .001, "Active spell fire is 85%, not immune");
        // A single tick after burning is set must clear it. This tick also counts as the first of
        // the 1200 active ticks.
        p.m_20254_(20); FireLotusProtectionHandler.tick(new LivingEvent.LivingTickEvent(p)); h.m_246336_(!p.m_6060_(), "Lease clears burning");
        // This LivingAttackEvent uses a damage source taken from the player's damage sources, not
        // a spell source. The handler's attack path is expected to cancel it while the protection
        // is active.
        LivingAttackEvent normal = new LivingAttackEvent(p, p.m_269291_().m_269233_(), 100);
        FireLotusProtectionHandler.attack(normal); h.m_246336_(normal.isCanceled(), "Ordinary lava is immune");
        // Starting at 1 makes 1199 ticks here, plus the one at the burning check, for 1200 ticks.
        // At 20 ticks per second that is one minute, after which the protection ends and the
        // 600-tick cooldown is stored.
        for (int i = 1; i < 1200; i++) {FireLotusProtectionHandler.tick(new LivingEvent.LivingTickEvent(p));}
        h.m_246336_(!FireLotusProtectionHandler.active(p) && p.getPersistentData().m_128451_("teldavo_lotus_cooldown") == 600, "Cooldown begins after full minute");
        h.m_246336_(!FireLotusProtectionHandler.activate(p), "Cannot retrigger during cooldown");
        // Exactly 600 ticks use up the cooldown, so activate succeeds again right afterwards.
        for (int i = 0; i < 600; i++) {FireLotusProtectionHandler.tick(new LivingEvent.LivingTickEvent(p));}
        h.m_246336_(FireLotusProtectionHandler.activate(p), "Can retrigger after full cooldown"); pass(h, "fire");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "lotus1583")
    public static void lotusCastCostDamageAndDisable(GameTestHelper h) {
        ServerPlayer p = player(h); ServerPlayer victim = player(h); learn(p, Spell.FIRE_LOTUS_PROTECTION);
        // WIND_BLADE is the non-fire control. Casting it must leave the protection inactive, while
        // FIREBALL activates it.
        FireLotusProtectionHandler.onCast(p, Spell.WIND_BLADE); h.m_246336_(!FireLotusProtectionHandler.active(p), "Nonfire casting does not activate");
        FireLotusProtectionHandler.onCast(p, Spell.FIREBALL);
        // Exact equality with .85 and 1.0 requires costMultiplier to return those values, not
        // values computed in floating point.
        h.m_246336_(FireLotusProtectionHandler.costMultiplier(p, Spell.FIREBALL) == .85, "Fire Qi discount");
        h.m_246336_(FireLotusProtectionHandler.costMultiplier(p, Spell.WIND_BLADE) == 1.0, "Nonfire Qi unchanged");
        // The same handler also increases outgoing fire: 100 spell fire damage from the protected
        // caster to another player becomes 115.
        LivingHurtEvent damage = new LivingHurtEvent(victim, SpellDamageSourceHelper.fireDirectSpell(p), 100);
        FireLotusProtectionHandler.hurt(damage); h.m_246336_(Math.abs(damage.getAmount() - 115) < .001, "Fire outgoing +15%");
        // Turning the spell off and ticking once must end the active state. The assertion also
        // expects the cooldown stored from the earlier activation to remain 600.
        CultivationCapability.get(p).orElseThrow().setSpellEnabled(Spell.FIRE_LOTUS_PROTECTION, false);
        FireLotusProtectionHandler.tick(new LivingEvent.LivingTickEvent(p));
        h.m_246336_(!FireLotusProtectionHandler.active(p) && p.getPersistentData().m_128451_("teldavo_lotus_cooldown") == 600, "Disabling ends visual and preserves cooldown");
        pass(h, "costDamage");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "lotus1583")
    public static void lotusPurificationAndAirJump(GameTestHelper h) {
        ServerPlayer p = player(h); learn(p, Spell.LOTUS_STEPS);
        // Both effects are applied inside ImmortalBodyEffects.runImmortalTier, while the third
        // effect is applied outside it. The assertions then expect the first two halved (200 to
        // 100, 120 to 60) and the third left at 200.
        ImmortalBodyEffects.runImmortalTier(() -> p.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200, 2)));
        ImmortalBodyEffects.runImmortalTier(() -> p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 1)));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 0)); p.m_20254_(10); LotusStepsHandler.cleanse(p);
        // Halving changes only the duration; the amplifier stays at 2.
        h.m_246336_(p.m_21124_(MobEffects.f_19614_).m_19557_() == 100 && p.m_21124_(MobEffects.f_19614_).m_19564_() == 2, "Halves negative duration without changing strength");
        h.m_246336_(p.m_21124_(MobEffects.f_19597_).m_19557_() == 60 && p.m_21124_(MobEffects.f_19605_).m_19557_() == 200, "Positive effects unchanged");
        h.m_246336_(p.m_20094_() == 100, "Burning halves"); p.m_6853_(false); p.m_20334_(0, -.5, 0);
        h.m_246336_(LotusStepsHandler.jump(p) && p.m_20184_().f_82480_ > .5, "Air jump works while falling");
        // A second jump straight after the first is rejected by the NextJump timestamp in the
        // teldavo_lotus_steps tag, not by a count.
        p.m_20334_(0, -.5, 0); h.m_246336_(!LotusStepsHandler.jump(p), "Forged rapid packet rejected");
        // Resetting NextJump to 0 before each of 12 attempts removes the time gate. Every attempt
        // then succeeds, which shows there is no jump limit per flight.
        for (int i = 0; i < 12; i++) {
            p.getPersistentData().m_128469_("teldavo_lotus_steps").m_128356_("NextJump", 0L);
            p.m_20334_(0, -.5, 0);
            h.m_246336_(LotusStepsHandler.jump(p), "No per-flight jump count cap");
        }
        pass(h, "purifyJump");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "lotus1583")
    public static void lotusSurfaceAndHover(GameTestHelper h) {
        ServerPlayer p = player(h); learn(p, Spell.LOTUS_STEPS); h.m_177107_(4, 1, 4, Blocks.f_50398_);
        BlockPos base = h.m_177449_(new BlockPos(4, 1, 4));
        // The player is placed 2.5 blocks above the slab's block position, falling at -1 with fall
        // distance 8.
        p.m_6034_(base.m_123341_() + .5, base.m_123342_() + 2.5, base.m_123343_() + .5); p.m_6853_(false); p.m_20334_(0, -1, 0); p.f_19789_ = 8;
        // surface, called with -1.0, must return the slab's real collision top, which is base y +
        // 0.5, not the top of the full block.
        h.m_246336_(Math.abs(LotusStepsHandler.surface(p, -1.0) - (base.m_123342_() + .5)) < .01, "Slab actual collision top");
        LotusStepsHandler.playerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
        // One START-phase tick must limit vertical speed to no less than about -0.28 and reset
        // fall distance to 0.
        h.m_246336_(p.m_20184_().f_82480_ >= -.280001 && p.f_19789_ == 0, "Decelerates fall before ground");
        // At base + 1.01, falling slowly, the player is about half a block above the slab top.
        // That tick stores HoverY.
        p.m_6034_(p.m_20185_(), base.m_123342_() + 1.01, p.m_20189_()); p.m_20334_(0, -.2, 0); p.f_19789_ = 1;
        LotusStepsHandler.playerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
        h.m_246336_(p.getPersistentData().m_128469_("teldavo_lotus_steps").m_128441_("HoverY"), "Captures half-block hover");
        // A 0.3 horizontal move on the next tick removes HoverY, so hover is kept only while the
        // player stays in place.
        p.m_6034_(p.m_20185_() + .3, p.m_20186_(), p.m_20189_());
        LotusStepsHandler.playerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
        h.m_246336_(!p.getPersistentData().m_128469_("teldavo_lotus_steps").m_128441_("HoverY"), "Moving releases hover"); pass(h, "surface");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "lotus1583")
    public static void lotusDelayedQiSaveAndDuplicate(GameTestHelper h) {
        ServerPlayer p = player(h); CultivationData d = CultivationCapability.get(p).orElseThrow();
        d.setRealm(Realm.QI_REFINING); d.setQiLayer(25); d.learnTechnique(Technique.ETERNAL_QI_REFINING.id()); d.setEquippedTechniqueId(Technique.ETERNAL_QI_REFINING.id());
        d.progression().selectRoutes("endless_qi", "human"); d.setCultivationProgress(d.getMaxCultivation());
        // Twenty pills and seed 1 are the setup under which the K request is expected to store a
        // success rather than a failure.
        for (int i = 0; i < 20; i++) {d.progression().addPill();} p.m_217043_().m_188584_(1);
        RequestBreakthroughPacket.handleServerForGameTest(p, new RequestBreakthroughPacket());
        h.m_246336_(d.getQiLayer() == 25 && BreakthroughAnimationHandler.pending(d), "K stores success but no immediate advancement");
        // The success uses the same 40-tick minor timeline. After 30 ticks, Remaining is saved so
        // the duplicate K request can be checked against it.
        animationTicks(p, 30); int left = d.progression().ascension().m_128451_("Remaining");
        RequestBreakthroughPacket.handleServerForGameTest(p, new RequestBreakthroughPacket());
        h.m_246336_(d.progression().ascension().m_128451_("Remaining") == left, "Duplicate K cannot restart or reroll");
        // Ticks 31 and 32 run after a reload. BurstEmitted must still be false at the 80% point.
        d.deserializeNBT(d.serializeNBT()); animationTicks(p, 2); h.m_246336_(!d.progression().ascension().m_128471_("BurstEmitted"), "No burst before minor beam onset");
        // Tick 33 sets BurstEmitted, but qi layer stays 25; the visual burst and the realm commit
        // are separate steps.
        animationTicks(p, 1); h.m_246336_(d.progression().ascension().m_128471_("BurstEmitted") && d.getQiLayer() == 25, "Burst starts at beam onset without committing realm");
        d.deserializeNBT(d.serializeNBT()); h.m_246336_(d.progression().ascension().m_128471_("BurstEmitted"), "Reload preserves one-shot burst state");
        animationTicks(p, 6); h.m_246336_(d.getQiLayer() == 25, "No attributes/realm before final tick after save/load");
        // Tick 40 moves qi layer from 25 to 26 and clears the pending state. The 10 ticks after it
        // must not add another layer.
        animationTicks(p, 1); h.m_246336_(d.getQiLayer() == 26 && !BreakthroughAnimationHandler.pending(d), "Commit after animation only");
        animationTicks(p, 10); h.m_246336_(d.getQiLayer() == 26, "Exactly once"); pass(h, "delayedQi");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "lotus1583")
    public static void lotusMajorTrialAndCancellation(GameTestHelper h) {
        ServerPlayer p = player(h); CultivationData d = CultivationCapability.get(p).orElseThrow();
        // After this begin call, 150 ticks pass with no advancement and no burst. Only
        // resumeAfterTrial, called after a reload, starts the 90-tick major timeline counted
        // below.
        d.setRealm(Realm.MORTAL); d.setSubStage(SubStage.EARLY); BreakthroughAnimationHandler.begin(p, d, 2, false, true);
        animationTicks(p, 150); h.m_246336_(d.getRealm() == Realm.MORTAL && !d.progression().ascension().m_128471_("BurstEmitted"), "Trial-return wait does not advance or burst");
        d.deserializeNBT(d.serializeNBT()); BreakthroughAnimationHandler.resumeAfterTrial(p, d);
        // Major burst: 72 ticks quiet, burst on tick 73 with realm still MORTAL, and the realm
        // commits to QI_REFINING on tick 90.
        animationTicks(p, 72); h.m_246336_(!d.progression().ascension().m_128471_("BurstEmitted"), "Major burst waits for 80% timeline");
        animationTicks(p, 1); h.m_246336_(d.progression().ascension().m_128471_("BurstEmitted") && d.getRealm() == Realm.MORTAL, "Major beam and burst precede actual advancement");
        animationTicks(p, 16); h.m_246336_(d.getRealm() == Realm.MORTAL, "Major full animation before commit");
        animationTicks(p, 1); h.m_246336_(d.getRealm() == Realm.QI_REFINING, "Major commits after return and animation");
        // A second begin is followed by an external realm change. Over 120 ticks the handler must
        // drop the intent and keep FOUNDATION_BUILDING instead of advancing.
        BreakthroughAnimationHandler.begin(p, d, 1, false, false); d.setRealm(Realm.FOUNDATION_BUILDING); animationTicks(p, 120);
        h.m_246336_(d.getRealm() == Realm.FOUNDATION_BUILDING && !BreakthroughAnimationHandler.pending(d), "External realm changes cancel stale intent"); pass(h, "major");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "lotus1583")
    public static void lotusCompositeLease(GameTestHelper h) {
        ServerPlayer p = player(h);
        // The player has not learned LOTUS_STEPS, yet the 400-tick lease still succeeds. The next
        // checks show the lease grants the passive without teaching or enabling the spell.
        h.m_246336_(LotusSpellLease.cast(p, Spell.LOTUS_STEPS, 400), "Unlearned caster receives bounded lotus passive");
        // FireLotusProtectionHandler.enabled reports the lease for LOTUS_STEPS, so this check runs
        // through the shared passive test, not the spell-enabled flag.
        h.m_246336_(FireLotusProtectionHandler.enabled(p, Spell.LOTUS_STEPS), "Runtime uses common passive authority");
        h.m_246336_(!CultivationCapability.get(p).orElseThrow().isSpellEnabled(Spell.LOTUS_STEPS), "Lease does not teach spell");
        h.m_246336_(LotusSpellLease.cast(p, Spell.FIRE_LOTUS_PROTECTION, 200), "Fire lease activates");
        // The fire lease stores its duration as given (200) under teldavo_lotus_fire.
        h.m_246336_(p.getPersistentData().m_128451_("teldavo_lotus_fire") == 200, "Duration modifier applied");
        // A second fire lease with a longer 400 must return false while the first is running. It
        // cannot extend the fire state or reset its cooldown.
        h.m_246336_(!LotusSpellLease.cast(p, Spell.FIRE_LOTUS_PROTECTION, 400), "Repeating cannot extend existing fire or erase cooldown"); pass(h, "lease");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "lotus1583")
    public static void lotusNpcAndCompiler(GameTestHelper h) {
        // The NPC is created but never added to the level. It is removed at the end of the test.
        WanderingCultivatorEntity npc = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get()).m_20615_(h.m_177100_()); npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        npc.forceLearnSpellForGameTest(Spell.FIRE_LOTUS_PROTECTION); npc.forceLearnSpellForGameTest(Spell.LOTUS_STEPS);
        FireLotusProtectionHandler.onCast(npc, Spell.FIREBALL); h.m_246336_(FireLotusProtectionHandler.active(npc), "NPC shares fire activation");
        // The attacker is a new player made by the helper. A 100 fire hit on the active NPC is
        // reduced to 85, the same as for a player.
        LivingHurtEvent hit = new LivingHurtEvent(npc, SpellDamageSourceHelper.fireDirectSpell(player(h)), 100); FireLotusProtectionHandler.hurt(hit);
        h.m_246336_(Math.abs(hit.getAmount() - 85) < .001, "NPC shares active fire defense");
        ImmortalBodyEffects.runImmortalTier(() -> npc.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0)));
        LotusStepsHandler.cleanse(npc); h.m_246336_(npc.m_21124_(MobEffects.f_19614_).m_19557_() == 50, "NPC shares cleansing");
        // The audit result is added to the message so that any unclassified entries show in the
        // failure text.
        h.m_246336_(NpcCombatCoverage.audit().isEmpty(), "No unclassified NPC combat capability: " + NpcCombatCoverage.audit());
        // Each lotus glyph is paired with DURATION_X2 in an ACTIVE plan. It must compile, and it
        // must map back to a spell through TalismanManifestationSpellLinks.
        for (ResourceLocation glyph : List.of(TalismanGlyphCatalog.FIRE_LOTUS_PROTECTION, TalismanGlyphCatalog.LOTUS_STEPS)) {
            TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(glyph, TalismanGlyphCatalog.DURATION_X2));
            TalismanCompileResult result = TalismanCompiler.compile(plan);
            h.m_246336_(result.isSuccess(), "Lotus and duration compile through shared IR: " + result.errors());
            h.m_246336_(TalismanManifestationSpellLinks.find(glyph).isPresent(), "Spell-table source and icon linkage");
        }
        npc.m_146870_(); pass(h, "npcCompiler");
    }
}
