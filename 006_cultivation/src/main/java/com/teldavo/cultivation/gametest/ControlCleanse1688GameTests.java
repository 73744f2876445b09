/*
 * Game tests that put a fake player, a cow or an NPC under a control effect, then free it by milk,
 * a real spell packet, NPC self rescue, natural expiry or a direct dispel, and check afterwards
 * that the visible status and the handler's control state agree. Each test builds its fixtures
 * through the helpers at the top. track registers every spawned entity for isolation and lifecycle
 * cleanup. player builds a cultivator with full qi and the three spells the tests cast. cast
 * drives the real cast-request path. water establishes a verified water prison. Every test runs in
 * one batch with the same template and ends through pass, which logs a marker line before
 * finishing.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.entity.InkSealEntity;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.entity.VerdantBindEntity;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DharmaTargetLock;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.InkSealHandler;
import com.teldavo.cultivation.event.LifeBalanceHandler;
import com.teldavo.cultivation.event.MengPoForceHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.event.WitherTouchHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.HarmfulEffectCleanser;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Verified coverage for native status/entity-control cleanse and paid self rescue. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ControlCleanse1688GameTests {
    private static final String BATCH = "controlCleanse1688";
    /**
     * Label handed to the isolation hooks so that fixtures from these tests can be told apart.
     */
    private static final String TAG = "teldavo_gametest:control_cleanse_1688";

    /**
     * Registers the entity with both the isolation hooks and the talisman lifecycle, then returns
     * it unchanged, so a spawn can be wrapped inline. Every entity created in these tests goes
     * through here.
     */
    private static <T extends Entity> T track(GameTestHelper h, T e) { GameTestEntityIsolationHooks.markFixture(h, e, TAG); TalismanFixtureLifecycle.track(h, e); return e; }

    /**
     * A fresh random UUID per call keeps each test's player distinct from the others.
     */
    private static FakePlayer player(GameTestHelper h) {
        FakePlayer p = track(h, new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "Cleanse1688")));
        p.m_20219_(h.m_177449_(new BlockPos(3,3,3)).m_252807_());
        CultivationData d = CultivationCapability.get(p).orElseThrow();
        // Current qi is read from getMaxQi only after the realm and qi-sea are set, so it matches
        // those settings. Soul state false keeps the body as the control target.
        d.setRealm(Realm.MAHAYANA); d.setAttrQiSea(100); d.setSoulState(false); d.setCurrentQi(d.getMaxQi());
        // These are the only spells the tests cast; the fireball exists to show that an ordinary
        // attack is blocked while restrained.
        d.learnSpell(Spell.CLEAR_MIND); d.learnSpell(Spell.SPIRIT_UNLOCK); d.learnSpell(Spell.FIREBALL);
        h.m_177100_().m_8834_(p); return p;
    }

    /**
     * Overwrites slot 0 and selects it, so the shared handler casts exactly this spell with the
     * same qi and restraint checks a client request would meet.
     */
    private static void cast(FakePlayer p, Spell spell) {
        CultivationData d = CultivationCapability.get(p).orElseThrow();
        d.setEquippedSpellAt(0, spell.id()); d.setSelectedSpellSlot(0); CastSpellPacket.handleCastRequest(p);
    }

    /**
     * The caster husk stands at (9,3,3), apart from the players at (3,3,3), and the duration
     * argument is passed as given. The check requires both the status effect and
     * WaterPrisonHandler to report the capture, so later "freed" checks start from a real control.
     */
    private static WaterPrisonEntity water(GameTestHelper h, LivingEntity target) {
        Zombie caster = track(h, WaterPrisonGameTestFixtures.spawnHusk(h, h.m_177100_(), new BlockPos(9,3,3), "caster"));
        WaterPrisonEntity prison = track(h, new WaterPrisonEntity(h.m_177100_(), caster, target, 1688));
        h.m_246336_(h.m_177100_().m_7967_(prison), "Water carrier admitted");
        h.m_246336_(target.m_21023_(ModEffects.WATER_PRISON.get()) && WaterPrisonHandler.isImprisoned(target),
                "Visible status and actual control established");
        return prison;
    }

    /**
     * The VERIFIED_TEST_PASS line is logged before the helper finishes the test, so only runs that
     * reach this point leave the marker.
     */
    private static void pass(GameTestHelper h, String name) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", name);
        h.m_177412_();
    }

    /**
     * Checks that a water prison admits the milk right-click, keeps the drink going, and fully
     * releases once the milk is drunk.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void cleanse1688_water_allows_milk_use_and_cure(GameTestHelper h) {
        FakePlayer p = player(h); WaterPrisonEntity prison = water(h, p);
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42455_));
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND);
        // A cancelled RightClickItem would mean the restraint had refused the milk before use
        // began.
        MinecraftForge.EVENT_BUS.post(event); h.m_246336_(!event.isCanceled(), "Native right-click milk admitted while restrained");
        p.m_6672_(InteractionHand.MAIN_HAND);
        // 32 ticks is the vanilla drinking time; the prison is ticked on each one to prove its
        // root logic never stops the item in use.
        for (int tick=0; tick<32; tick++) { prison.m_8119_(); h.m_246336_(p.m_6117_(), "Water root must not interrupt the milk drinking animation"); }
        // Runs the item's finish step directly on the stack in use, then ticks the prison once so
        // it can see the status is gone.
        Items.f_42455_.m_5922_(p.m_21211_(), h.m_177100_(), p); prison.m_8119_();
        h.m_246336_(!p.m_21023_(ModEffects.WATER_PRISON.get()) && !prison.isPrisonActive() && !WaterPrisonHandler.isImprisoned(p),
                "Actual milk clears status and controller");
        // Moves the player 2 blocks along x and ticks once more; a prison still enforcing its
        // anchor would pull the player back past the 0.01 tolerance.
        Vec3 moved = p.m_20182_().m_82520_(2,0,0); p.m_146884_(moved); prison.m_8119_();
        h.m_246336_(p.m_20182_().m_82557_(moved) < 0.01, "No post-cure snapback"); pass(h, "cleanse1688_water_allows_milk_use_and_cure");
    }

    /**
     * Checks that an attack spell is refused free of charge under water, while a learned Clear
     * Mind is charged and breaks the prison.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void cleanse1688_water_real_clear_mind_packet(GameTestHelper h) {
        FakePlayer p = player(h); WaterPrisonEntity prison = water(h, p);
        CultivationData d = CultivationCapability.get(p).orElseThrow(); long before = d.getCurrentQi();
        // Equal qi before and after proves the blocked fireball charged nothing and left the
        // prison active.
        cast(p, Spell.FIREBALL); h.m_246336_(d.getCurrentQi() == before && prison.isPrisonActive(), "Ordinary attack blocked without payment");
        // One prison tick after the cast lets it react to the cure before the checks.
        cast(p, Spell.CLEAR_MIND); prison.m_8119_();
        h.m_246336_(d.getCurrentQi() < before && !WaterPrisonHandler.isImprisoned(p) && !p.m_21023_(ModEffects.WATER_PRISON.get()),
                "Learned paid Clear Mind breaks water through real packet");
        pass(h, "cleanse1688_water_real_clear_mind_packet");
    }

    /**
     * Checks that Spirit Unlock removes the prison entity, charges qi, and leaves a ward that
     * stops an immediate recapture.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void cleanse1688_water_real_unlock_packet_and_ward(GameTestHelper h) {
        FakePlayer p = player(h); WaterPrisonEntity prison = water(h, p);
        CultivationData d = CultivationCapability.get(p).orElseThrow(); long before = d.getCurrentQi();
        // Unlike Clear Mind, the carrier entity must also be removed, not just deactivated.
        cast(p, Spell.SPIRIT_UNLOCK);
        h.m_246336_(!WaterPrisonHandler.isImprisoned(p) && prison.m_213877_() && d.getCurrentQi() < before
                && SpiritUnbindingHandler.isWarded(p), "Paid unlock frees and wards captive");
        // A second prison with no caster and duration 3 targets the still-warded player; it must
        // stay inactive and never apply its status.
        WaterPrisonEntity recast = track(h, new WaterPrisonEntity(h.m_177100_(), null, p, 3));
        h.m_177100_().m_7967_(recast);
        h.m_246336_(!recast.isPrisonActive() && !p.m_21023_(ModEffects.WATER_PRISON.get()),
                "Ward blocks another capture");
        pass(h, "cleanse1688_water_real_unlock_packet_and_ward");
    }

    /**
     * Checks two release routes: curing the vine's status ends the binding, and a short water
     * status expiring ends the prison early.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void cleanse1688_vines_and_effect_expiry_release(GameTestHelper h) {
        FakePlayer p = player(h); VerdantBindEntity vine = track(h, new VerdantBindEntity(h.m_177100_(), null, p, 1688));
        h.m_177100_().m_7967_(vine); h.m_246336_(p.m_21023_(ModEffects.VERDANT_BIND.get()), "Vine has visible curable status");
        // curePotionEffects is given a milk stack directly, bypassing item use; the vine tick lets
        // it notice the lost status.
        p.curePotionEffects(new ItemStack(Items.f_42455_)); vine.m_8119_();
        h.m_246336_(!vine.isBindingActive(), "Milk retires vine authority");
        Cow cow = track(h, WaterPrisonGameTestFixtures.spawnCow(h, h.m_177100_(), new BlockPos(5,3,5), "expiry"));
        WaterPrisonEntity prison = water(h, cow);
        // The long status from water() is removed and replaced by one lasting a single tick, so
        // only natural expiry can end the control.
        cow.m_21195_(ModEffects.WATER_PRISON.get());
        cow.m_7292_(new MobEffectInstance(ModEffects.WATER_PRISON.get(), 1));
        // Three ticks give the one-tick status time to lapse and the prison time to react before
        // the check.
        h.m_177306_(3, () -> {
            h.m_246336_(!prison.isPrisonActive(), "Natural short status expiry ends water before its 120-tick carrier lifetime");
            pass(h, "cleanse1688_vines_and_effect_expiry_release");
        });
    }

    /**
     * Checks that when an existing Clear Mind effect keeps a harmful status from landing, neither
     * the water prison nor the vine keeps control.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void cleanse1688_denied_status_never_roots(GameTestHelper h) {
        // The 200-tick effect is applied before either carrier is added, so both meet it from
        // their first contact.
        FakePlayer p = player(h); p.m_7292_(new MobEffectInstance(ModEffects.CLEAR_MIND.get(), 200));
        WaterPrisonEntity prison = track(h, new WaterPrisonEntity(h.m_177100_(), null, p, 1688));
        h.m_177100_().m_7967_(prison);
        VerdantBindEntity vine = track(h, new VerdantBindEntity(h.m_177100_(), null, p, 1688));
        h.m_177100_().m_7967_(vine);
        h.m_246336_(!prison.isPrisonActive() && !vine.isBindingActive() && !WaterPrisonHandler.isImprisoned(p),
                "Rejected harmful statuses cannot leave hidden hard control");
        pass(h, "cleanse1688_denied_status_never_roots");
    }

    /**
     * Checks that Spirit Unlock frees time stasis without touching the caster's own stasis
     * cooldown, and that the small cleanser cannot do so.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void cleanse1688_time_unlock_ignores_stasis_spell_cooldown(GameTestHelper h) {
        FakePlayer p = player(h);
        // Stopping and then releasing itself puts the player on the time spell's cooldown; the
        // boolean results show both steps took effect.
        h.m_246336_(TimeStasisHandler.stopEntity(p, 600) && TimeStasisHandler.releaseStoppedEntity(p),
                "Own stasis release sets cooldown");
        // Removing the flow effect left by the first release means the later check can only pass
        // if the unlock applies it again.
        p.m_21195_(ModEffects.TIME_STASIS_FLOW.get());
        int cooldown = TimeStasisHandler.cooldownRemainingTicks(p);
        // The second stop succeeds despite the cooldown, since the cooldown limits the player's
        // own casts, not stasis from others.
        h.m_246336_(cooldown > 0 && TimeStasisHandler.stopEntity(p, 600), "Second enemy stasis during own cooldown");
        // HarmfulEffectCleanser.clear stands for an ordinary cure; stasis must survive it.
        HarmfulEffectCleanser.clear(p);
        h.m_246336_(TimeStasisHandler.isEntityStopped(p), "Small cleanser does not cancel strong time control");
        cast(p, Spell.SPIRIT_UNLOCK);
        // The cooldown read before the unlock must come back unchanged, so the rescue neither
        // resets nor extends it.
        h.m_246336_(!TimeStasisHandler.isEntityStopped(p)
                        && TimeStasisHandler.cooldownRemainingTicks(p) == cooldown,
                "Unlock clears stasis while preserving that spell's cooldown");
        h.m_246336_(p.m_21023_(ModEffects.TIME_STASIS_FLOW.get()),
                "Observers receive the existing time-flow effect too");
        pass(h, "cleanse1688_time_unlock_ignores_stasis_spell_cooldown");
    }

    /**
     * Checks that Meng Po suppression survives the ordinary cleanser but yields to Spirit Unlock,
     * whose ward then refuses a new suppression at once.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void cleanse1688_mengpo_unlock_not_clear_mind(GameTestHelper h) {
        FakePlayer p = player(h);
        Zombie caster = track(h, WaterPrisonGameTestFixtures.spawnHusk(h, h.m_177100_(), new BlockPos(9,3,3), "caster"));
        MengPoForceHandler.suppress(caster, p, 1f); HarmfulEffectCleanser.clear(p);
        h.m_246336_(MengPoForceHandler.isControlled(p), "Strong suppression survives ordinary cure");
        cast(p, Spell.SPIRIT_UNLOCK); h.m_246336_(!MengPoForceHandler.isControlled(p), "Unlock removes grounding lease");
        // The same suppress call that worked before must now fail, showing the ward rather than a
        // missing caster blocks it.
        MengPoForceHandler.suppress(caster, p, 1f); h.m_246336_(!MengPoForceHandler.isControlled(p), "Ward prevents immediate re-grounding");
        pass(h, "cleanse1688_mengpo_unlock_not_clear_mind");
    }

    /**
     * Checks that a restrained NPC runs its real self rescue, pays qi, removes the prison, and
     * gets back the AI flag it started with.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void cleanse1688_npc_self_rescue_and_original_ai(GameTestHelper h) {
        WanderingCultivatorEntity npc = track(h, WaterPrisonGameTestFixtures.createWaterPrisonNpc(h, h.m_177100_(), new BlockPos(4,3,4), "rescue"));
        npc.setRealmForGameTest(Realm.MAHAYANA); npc.forceLearnSpellForGameTest(Spell.SPIRIT_UNLOCK);
        // Combat qi 1000 of 1000 covers the rescue cost; the flag read by m_21525_ is set false
        // here so the test can see it return to false.
        npc.setCombatQiForGameTest(1000,1000); npc.m_21557_(false); WaterPrisonEntity prison = water(h, npc); long before = npc.getCurrentQi();
        // A true flag here shows the prison took AI control; trySelfRescue must also report
        // success.
        h.m_246336_(npc.m_21525_() && NpcSpellCaster.trySelfRescue(npc), "Controlled NPC invokes real self rescue");
        h.m_246336_(!npc.m_21525_() && !WaterPrisonHandler.isImprisoned(npc) && npc.getCurrentQi() < before
                && prison.m_213877_(), "Original AI and paid NPC rescue restored");
        pass(h, "cleanse1688_npc_self_rescue_and_original_ai");
    }

    /**
     * Checks that a prison saved while active, then cured and discarded, cannot reapply its status
     * when loaded from that save.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void cleanse1688_reload_cured_status_not_recreated(GameTestHelper h) {
        FakePlayer p = player(h); WaterPrisonEntity prison = water(h, p);
        // The tag is written while the prison and status are both live, so it still describes an
        // active capture.
        CompoundTag saved = new CompoundTag(); prison.m_20240_(saved);
        // The status is removed and the original carrier discarded before the restore, standing in
        // for a cure between save and load.
        p.m_21195_(ModEffects.WATER_PRISON.get()); prison.m_146870_();
        WaterPrisonEntity restored = track(h, new WaterPrisonEntity(ModEntities.WATER_PRISON.get(), h.m_177100_()));
        // The copy is built from the registered entity type, loaded, added and ticked once, which
        // is the point where it could try to re-capture.
        restored.m_20258_(saved); h.m_177100_().m_7967_(restored); restored.m_8119_();
        h.m_246336_(!restored.isPrisonActive() && !p.m_21023_(ModEffects.WATER_PRISON.get()) && !WaterPrisonHandler.isImprisoned(p),
                "Initialized persisted carrier cannot resurrect a cured status");
        pass(h, "cleanse1688_reload_cured_status_not_recreated");
    }

    /**
     * Checks that curing an ink seal's status ends the owner's seal channel on the next seal tick.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void cleanse1688_ink_status_cure_ends_channel(GameTestHelper h) {
        FakePlayer owner = player(h); Cow target = track(h, WaterPrisonGameTestFixtures.spawnCow(h, h.m_177100_(), new BlockPos(6,3,3), "ink"));
        // A duration of 100 is passed; the cast must report success before the status check means
        // anything.
        h.m_246336_(InkSealHandler.cast(owner, target, 100), "Real ink seal established");
        h.m_246336_(target.m_21023_(ModEffects.INK_SEAL.get()), "Ink seal has curable status");
        // The seal is looked up from the owner after the cure and ticked, so the seal entity is
        // what notices the lost status.
        target.curePotionEffects(new ItemStack(Items.f_42455_)); InkSealEntity seal = InkSealHandler.active(owner); seal.m_8119_();
        h.m_246336_(!InkSealHandler.isSealed(target), "Milk stops ink anchor and source lease");
        pass(h, "cleanse1688_ink_status_cure_ends_channel");
    }

    /**
     * Checks that an ice shell allows starting and continuing milk use, and that a Clear Mind cast
     * frees the target a little later.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void cleanse1688_ice_milk_admission_and_clear_mind(GameTestHelper h) {
        FakePlayer p = player(h); IceShellEntity shell = track(h, new IceShellEntity(h.m_177100_(), p));
        h.m_177100_().m_7967_(shell); shell.m_8119_();
        h.m_246336_(p.m_21023_(ModEffects.FROZEN.get()) && IceShellRestraintHandler.isRestrained(p), "Native ice authority");
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42455_));
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND);
        // The event is posted and use started before one shell tick, so the check covers both
        // admission and the shell not cutting the drink short.
        MinecraftForge.EVENT_BUS.post(event); p.m_6672_(InteractionHand.MAIN_HAND); shell.m_8119_();
        h.m_246336_(!event.isCanceled() && p.m_6117_(), "Ice permits native milk start and continued use");
        // The check waits two ticks, matching the deferred cure cleanup named in its message,
        // rather than running straight after the cast.
        cast(p, Spell.CLEAR_MIND); h.m_177306_(2, () -> {
            h.m_246336_(!IceShellRestraintHandler.isRestrained(p), "Real Clear Mind packet releases ice after deferred cure cleanup");
            pass(h, "cleanse1688_ice_milk_admission_and_clear_mind");
        });
    }

    /**
     * Checks Spirit Unlock against a soul hook and against a wither grip caught while still
     * reaching.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void cleanse1688_hook_and_reaching_grip(GameTestHelper h) {
        FakePlayer p = player(h); Zombie caster = track(h, WaterPrisonGameTestFixtures.spawnHusk(h, h.m_177100_(), new BlockPos(6,3,3), "hook"));
        // Soul state is switched on first, so the hook has a soul target to take.
        CultivationData data = CultivationCapability.get(p).orElseThrow(); data.setSoulState(true);
        h.m_246336_(SoulHookHandler.start(caster, p), "Actual soul hook admitted");
        cast(p, Spell.SPIRIT_UNLOCK);
        h.m_246336_(!SoulHookHandler.hasActiveTarget(p), "Paid soul self-rescue clears hook");
        // Soul state goes back off, and the ward from the first unlock is cleared so it cannot
        // block the grip before it is cast.
        data.setSoulState(false); SpiritUnbindingHandler.clearWard(p);
        h.m_246336_(WitherTouchHandler.cast(caster, p), "Actual incoming grip starts in reach phase");
        cast(p, Spell.SPIRIT_UNLOCK);
        // The unlock lands before the grip has applied its slow, and must still leave a ward.
        h.m_246336_(SpiritUnbindingHandler.isWarded(p),
                "Early grip rescue grants protection even before slow is applied");
        // Sixteen ticks give the grip room to reach its gripping phase; the slow effect must stay
        // absent then.
        h.m_177306_(16, () -> { h.m_246336_(!p.m_21023_(MobEffects.f_19597_), "Gripping phase cannot silently reapply its slow"); pass(h, "cleanse1688_hook_and_reaching_grip"); });
    }

    /**
     * Checks that a dispel ends a Life Balance channel without the channel re-taking AI, then ends
     * a dharma sword's lock while the sword stays in the world.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void cleanse1688_channel_and_dharma_release(GameTestHelper h) {
        FakePlayer owner = player(h); Cow target = track(h, WaterPrisonGameTestFixtures.spawnCow(h, h.m_177100_(), new BlockPos(6,3,3), "channel"));
        // The cow's AI flag is set false so that acquiring control can be seen flipping it to
        // true.
        target.m_21557_(false); LifeBalanceHandler.beginTargetControlForGameTest(owner, target);
        h.m_246336_(LifeBalanceHandler.hasTargetControl(target) && target.m_21525_(),
                "Native channel control seam acquired AI");
        // dispelAllBindings returns the bindings it ended; LIFE_BALANCE must be among them. The
        // maintain call that follows is the channel's own upkeep, which must not restore control.
        h.m_246336_(SpiritUnbindingHandler.dispelAllBindings(h.m_177100_(), target).contains(SpiritUnbindingHandler.Binding.LIFE_BALANCE),
                "Channel dispelled"); LifeBalanceHandler.maintainTargetControlForGameTest(owner, target);
        h.m_246336_(!target.m_21525_() && !LifeBalanceHandler.hasTargetControl(target),
                "Continuing channel cannot re-anchor or steal AI");
        // The channel is cancelled and the target's ward cleared, so neither can affect the sword
        // check that follows.
        LifeBalanceHandler.cancelChannel(owner, CultivationCapability.get(owner).orElseThrow());
        SpiritUnbindingHandler.clearWard(target);
        // configureDharmaLock is called before the sword is added, so the lock exists from its
        // first moment in the world.
        NatalSwordEntity sword = track(h, NatalSwordEntity.dharmaNpcCharge(h.m_177100_(), owner, UUID.randomUUID(), new ItemStack(Items.f_42383_), 4,1, owner.m_20182_(), 1f, target.m_146892_())); sword.configureDharmaLock(target);
        h.m_177100_().m_7967_(sword);
        h.m_246336_(DharmaTargetLock.locked(target), "Actual giant sword acquires target lease");
        // The sword must still be in the world after the dispel, so only the target's body is
        // freed, not the spell in flight.
        h.m_246336_(SpiritUnbindingHandler.dispelAllBindings(h.m_177100_(), target).contains(SpiritUnbindingHandler.Binding.DHARMA_TARGET)
                && !DharmaTargetLock.locked(target) && !sword.m_213877_(), "Unlock releases body without erasing incoming spell");
        pass(h, "cleanse1688_channel_and_dharma_release");
    }

    /**
     * Checks that water, ice and time stasis stacked on one cow all end after a single dispel, and
     * that the AI flag returns to its starting false value only when the last one is gone.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void cleanse1688_overlapping_controls_restore_ai(GameTestHelper h) {
        Cow target = track(h, WaterPrisonGameTestFixtures.spawnCow(h, h.m_177100_(), new BlockPos(5,3,5), "overlap"));
        target.m_21557_(false); water(h, target);
        IceShellEntity shell = track(h, new IceShellEntity(h.m_177100_(), target)); h.m_177100_().m_7967_(shell); shell.m_8119_();
        h.m_246336_(TimeStasisHandler.stopEntity(target, 600), "Third overlapping controller admitted");
        // One dispel call is meant to end all three; its returned set is not checked here.
        SpiritUnbindingHandler.dispelAllBindings(h.m_177100_(), target);
        // After two ticks the controllers have had time to release; every handler must report free
        // and the AI flag must be back to false.
        h.m_177306_(2, () -> { h.m_246336_(!target.m_21525_() && !TimeStasisHandler.isEntityStopped(target)
                && !IceShellRestraintHandler.isRestrained(target) && !WaterPrisonHandler.isImprisoned(target),
                "Last controller release restores original active AI across water, ice and time");
            pass(h, "cleanse1688_overlapping_controls_restore_ai"); });
    }

    /**
     * Checks that the status duration follows the carrier's multiplier, and that both rescue
     * spells fail at zero qi.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void cleanse1688_scaled_status_and_insufficient_qi(GameTestHelper h) {
        FakePlayer p = player(h); WaterPrisonEntity prison = track(h, new WaterPrisonEntity(h.m_177100_(), null, p, 1688));
        // The multiplier is set before the prison is added, so the status is applied with the
        // scaled length.
        prison.setDurationMultiplier(2); h.m_177100_().m_7967_(prison);
        // 240 is the doubled duration the message describes.
        h.m_246336_(p.m_21124_(ModEffects.WATER_PRISON.get()).m_19557_() == 240, "Status follows configured doubled carrier lifetime");
        CultivationData d = CultivationCapability.get(p).orElseThrow(); d.setCurrentQi(0);
        // Both casts are tried at zero qi; an active prison, qi still 0 and no ward show neither
        // one worked.
        cast(p, Spell.CLEAR_MIND); cast(p, Spell.SPIRIT_UNLOCK);
        h.m_246336_(prison.isPrisonActive() && d.getCurrentQi() == 0 && !SpiritUnbindingHandler.isWarded(p),
                "Rescue remains subject to payment"); pass(h, "cleanse1688_scaled_status_and_insufficient_qi");
    }

}
