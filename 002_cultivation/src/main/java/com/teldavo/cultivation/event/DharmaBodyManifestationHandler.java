/*
 * Keeps the lifetime of the Dharma body manifestation for server players and wandering cultivator
 * NPCs, and answers the combat multiplier and shield queries other code makes. Player state lives
 * in six static UUID-keyed maps, where a key in PLAYER_ACTIVE_SINCE marks an active body.
 * onServerTick drives player upkeep, and login, logout, death and server start or stop clear these
 * maps. NPC state lives in tags of the NPC's persistent data. tickNpcCombatDecision escalates an
 * encounter to serious, and tickNpcRuntime activates the body, charges upkeep and ages it. Starts,
 * ends and scale changes are pushed to the entity and its trackers as
 * DharmaBodyManifestationPacket messages.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.DharmaBodyManifestationPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModSounds;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Combat-lifetime authority for 法身顯化: the visible doppelganger and its
 * bounded spell, melee and defence multipliers for players and NPCs.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DharmaBodyManifestationHandler {

    /**
     * The 240, 400 and 100 thresholds count tickNpcCombatDecision calls. The retry cooldown counts
     * tickNpcRuntime calls. NPC_RETRY_QI_PERCENT is the share of max Qi that a second activation
     * in one encounter needs.
     */
    public static final int NPC_SERIOUS_MIN_TICKS = 240;
    public static final int NPC_SERIOUS_FORCE_TICKS = 400;
    public static final int NPC_TARGETLESS_GRACE_TICKS = 100;
    public static final int NPC_RETRY_COOLDOWN_TICKS = 100;
    public static final int NPC_RETRY_QI_PERCENT = 70;
    /** Game ticks of the client's fixed-duration protection reveal. */
    public static final int PLAYER_RISE_DURATION_TICKS = 120;
    /** Extra ticks after the rise before the protection leaves its intro envelope. */
    public static final int PLAYER_PROTECTION_INTRO_GRACE_TICKS = 20;
    /**
     * The spell, melee and defence queries all return this factor while the body is active, and
     * 1.0 otherwise.
     */
    public static final double SPELL_DAMAGE_MULTIPLIER = 1.30D;
    /**
     * Qi cost factor while active: a 100-Qi cost times this factor is 70.
     */
    public static final double SPELL_QI_COST_MULTIPLIER = 0.70D;
    /**
     * This key is only ever passed to m_128473_ at login and is not read anywhere here.
     */
    private static final String LEGACY_PLAYER_COOLDOWN_REMAINING_TAG =
        "teldavoCultivationDharmaBodyCooldownRemaining";
    /**
     * The same twenty-tick spacing serves players as server ticks between charges and NPCs as the
     * restart value of the NPC_UPKEEP_TICKS_TAG countdown.
     */
    private static final int PLAYER_UPKEEP_INTERVAL_TICKS = 20;

    /**
     * NPC runtime state is kept under these keys in each NPC's own persistent data rather than in
     * the static maps.
     */
    private static final String NPC_ACTIVE_TAG = "teldavoCultivationDharmaBodyActive";
    private static final String NPC_SERIOUS_TAG = "teldavoCultivationDharmaBodySerious";
    private static final String NPC_ACTIVATED_THIS_ENCOUNTER_TAG =
        "teldavoCultivationDharmaBodyActivatedThisEncounter";
    private static final String NPC_ENCOUNTER_TICKS_TAG = "teldavoCultivationDharmaBodyEncounterTicks";
    private static final String NPC_TARGETLESS_TICKS_TAG = "teldavoCultivationDharmaBodyTargetlessTicks";
    private static final String NPC_COMMITTED_TARGET_TAG = "teldavoCultivationDharmaBodyCommittedTarget";
    private static final String NPC_RETRY_TICKS_TAG = "teldavoCultivationDharmaBodyRetryTicks";
    private static final String NPC_UPKEEP_TICKS_TAG = "teldavoCultivationDharmaBodyUpkeepTicks";
    private static final String NPC_PRESENTATION_AGE_TAG = "teldavoCultivationDharmaBodyPresentationAge";
    private static final String NPC_VISUAL_SEED_TAG = "teldavoCultivationDharmaBodyVisualSeed";
    private static final String NPC_PRESENTATION_SCALE_TAG =
        "teldavoCultivationDharmaBodyPresentationScale";
    /**
     * Cap for presentation ages. It bounds the NPC counter and makes the player's long-to-int cast
     * in presentationAge exact.
     */
    private static final int MAX_PRESENTATION_AGE_TICKS = 1_000_000;

    /**
     * Player state is keyed by UUID. hasPlayerState looks only at PLAYER_ACTIVE_SINCE; the other
     * maps carry seed, upkeep schedule, scale and eased yaw. clearPlayerState, clearForGameTest
     * and resetRuntimeState remove from all six together. ConcurrentHashMap lets onServerTick and
     * activePlayersIn walk the keys while upkeep removes entries.
     */
    private static final Map<UUID, Long> PLAYER_ACTIVE_SINCE = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> PLAYER_VISUAL_SEEDS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> PLAYER_NEXT_UPKEEP_TICK = new ConcurrentHashMap<>();
    private static final Map<UUID, Float> PLAYER_PRESENTATION_SCALES = new ConcurrentHashMap<>();
    private static final Map<UUID, Float> PLAYER_MANIFESTATION_YAWS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> PLAYER_LAST_YAW_UPDATE_TICKS = new ConcurrentHashMap<>();
    private static final String NPC_MANIFESTATION_YAW_TAG =
        "teldavoCultivationDharmaBodyManifestationYaw";

    private DharmaBodyManifestationHandler() {}

    /** Starts the manifestation after paying its activation Qi. */
    public static boolean activate(ServerPlayer player) {
        // Returns false early for a null player or when m_5776_ holds on the player's level, so no
        // state is written in that case.
        if (player == null || player.m_9236_().m_5776_()) return false;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // Refuses a failed realm or spell check, an already stored body (so activations never
        // stack) and a player held by time stasis.
        if (!canActivate(player, data) || hasPlayerState(player)
            || TimeStasisHandler.isEntityStopped(player)) return false;
        // The payment is computed from current and max Qi before anything changes. Only
        // remainingQi is written back, so a refused payment leaves Qi untouched.
        DharmaBodyScaleRules.ActivationPayment payment = DharmaBodyScaleRules.activationPayment(
            data.getCurrentQi(), data.getMaxQi());
        if (!payment.allowed()) {
            player.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation.dharma_body_manifestation.activation_no_qi"), true);
            return false;
        }
        DharmaBodyControlImmunityHandler.cleanseForActivation(player);
        data.setCurrentQi(payment.remainingQi());
        // Two clocks are used. PLAYER_ACTIVE_SINCE gets the player's own level time because
        // presentationAge subtracts it from that same time. The upkeep and yaw schedules get the
        // m_129783_ level time, which onServerTick later passes in as serverTick. Without a
        // server, the level time is used for both.
        long now = player.m_284548_().m_46467_();
        long serverTick = player.m_20194_() == null
            ? now : player.m_20194_().m_129783_().m_46467_();
        // Every map is filled before syncActive because the packet reads age, seed, scale and yaw
        // back out of them. Syncing earlier would send seed 0.
        PLAYER_ACTIVE_SINCE.put(player.m_20148_(), now);
        PLAYER_VISUAL_SEEDS.put(player.m_20148_(), createVisualSeed(player.m_20148_(), now));
        // The first charge is due twenty server ticks later: activation at server tick 1000 means
        // a first charge at 1020.
        PLAYER_NEXT_UPKEEP_TICK.put(player.m_20148_(), serverTick + PLAYER_UPKEEP_INTERVAL_TICKS);
        PLAYER_PRESENTATION_SCALES.put(player.m_20148_(), presentationScale(data));
        PLAYER_MANIFESTATION_YAWS.put(player.m_20148_(), player.m_146908_());
        PLAYER_LAST_YAW_UPDATE_TICKS.put(player.m_20148_(), serverTick);
        syncActive(player);
        // The shield is filled only after the active packet has gone out, and the capability sync
        // follows the Qi change.
        PersonalSpiritShieldHandler.activateFilledDharmaShield(player);
        CapabilityEvents.syncToClient(player);
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            ModSounds.DHARMA_BODY_MANIFESTATION_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        player.m_5661_(Component.m_237115_(
            "message.teldavo_cultivation.dharma_body_manifestation.triggered"), true);
        return true;
    }

    public static boolean toggle(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) return false;
        // hasPlayerState, not isActive, decides here. A stored body that can no longer be
        // maintained is therefore switched off with a notice instead of being activated again.
        if (hasPlayerState(player)) return deactivate(player, true);
        return activate(player);
    }

    public static boolean deactivate(ServerPlayer player, boolean notify) {
        if (player == null || !hasPlayerState(player)) return false;
        // State is cleared before the shield callback and the fade-out packet, so any query made
        // from them finds no active body.
        clearPlayerState(player);
        PersonalSpiritShieldHandler.onDharmaBodyStateChanged(player);
        syncInactive(player, true);
        if (notify) {
            player.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation.dharma_body_manifestation.deactivated"), true);
        }
        return true;
    }

    public static boolean isActive(ServerPlayer player) {
        if (player == null || !hasPlayerState(player)) return false;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // The check doubles as cleanup. A player failing canMaintain loses the body here with a
        // fade-out, so even a plain multiplier query can end it.
        if (!canMaintain(player, data)) {
            clearPlayerState(player);
            PersonalSpiritShieldHandler.onDharmaBodyStateChanged(player);
            syncInactive(player, true);
            return false;
        }
        return true;
    }

    public static boolean trigger(WanderingCultivatorEntity npc) {
        // Only an NPC already flagged serious by tickNpcCombatDecision gets through. activateNpc
        // then applies its own checks and payment.
        return npc != null && npc.getPersistentData().m_128471_(NPC_SERIOUS_TAG)
            && activateNpc(npc);
    }

    /** NPC activation is driven by the combat decision tick, never by a spell cast. */
    public static boolean willTriggerOnNextSpell(WanderingCultivatorEntity npc) {
        return false;
    }

    public static boolean isActive(WanderingCultivatorEntity npc) {
        if (npc == null || npc.m_9236_().m_5776_()) return false;
        if (!hasActiveState(npc)) return false;
        // As in the player version, a failed maintenance check ends the body here, but with no
        // fade-out and no retry cooldown.
        if (!canMaintain(npc)) {
            deactivateNpc(npc, false, false);
            return false;
        }
        return true;
    }

    /**
     * Each multiplier query goes through isActive, so it carries the same cleanup side effect and
     * returns 1.30 while active and 1.0 otherwise.
     */
    public static double spellDamageMultiplier(ServerPlayer player) {
        return isActive(player) ? SPELL_DAMAGE_MULTIPLIER : 1.0D;
    }

    public static double spellDamageMultiplier(WanderingCultivatorEntity npc) {
        return isActive(npc) ? SPELL_DAMAGE_MULTIPLIER : 1.0D;
    }

    public static double meleeDamageMultiplier(ServerPlayer player) {
        return isActive(player) ? SPELL_DAMAGE_MULTIPLIER : 1.0D;
    }

    public static double meleeDamageMultiplier(WanderingCultivatorEntity npc) {
        return isActive(npc) ? SPELL_DAMAGE_MULTIPLIER : 1.0D;
    }

    /**
     * Defence uses the same 1.30 factor as the damage queries.
     */
    public static double defenseMultiplier(ServerPlayer player) {
        return isActive(player) ? SPELL_DAMAGE_MULTIPLIER : 1.0D;
    }

    public static double defenseMultiplier(WanderingCultivatorEntity npc) {
        return isActive(npc) ? SPELL_DAMAGE_MULTIPLIER : 1.0D;
    }

    public static double spellQiCostMultiplier(ServerPlayer player) {
        return isActive(player) ? SPELL_QI_COST_MULTIPLIER : 1.0D;
    }

    public static double spellQiCostMultiplier(WanderingCultivatorEntity npc) {
        return isActive(npc) ? SPELL_QI_COST_MULTIPLIER : 1.0D;
    }

    /**
     * The perfect Qi shield flag is just the active state, cleanup included.
     */
    public static boolean grantsPerfectQiShield(ServerPlayer player) {
        return isActive(player);
    }

    public static boolean grantsPerfectQiShield(WanderingCultivatorEntity npc) {
        return isActive(npc);
    }

    private static boolean canActivate(ServerPlayer player, CultivationData data) {
        // Realms are compared by enum order, so any realm declared at or after BODY_INTEGRATION
        // qualifies. Null data refuses activation.
        if (data == null || data.getRealm().ordinal() < Realm.BODY_INTEGRATION.ordinal()) {
            return false;
        }
        // ensureSpellsForRealm runs before hasSpell, and only on this activation path; canMaintain
        // asks hasSpell without it.
        data.ensureSpellsForRealm();
        return data.hasSpell(Spell.DHARMA_BODY_MANIFESTATION);
    }

    private static boolean canMaintain(ServerPlayer player, CultivationData data) {
        // The body is kept only while m_6084_ holds and the realm and spell still qualify. Losing
        // either ends it on the next isActive or upkeep call.
        return player.m_6084_() && data != null
            && data.getRealm().ordinal() >= Realm.BODY_INTEGRATION.ordinal()
            && data.hasSpell(Spell.DHARMA_BODY_MANIFESTATION);
    }

    private static boolean canUse(WanderingCultivatorEntity npc) {
        // An NPC in a heart demon trial qualifies only during its COMBAT phase. Soul state, a sect
        // journey or a terminal sect performance rule it out entirely.
        return npc != null && npc.m_6084_() && !npc.isNpcSoulState()
            && !npc.isOnSectJourney() && !npc.isTerminalSectPerformanceActive()
            && (!npc.isHeartDemonTrial()
            || npc.heartDemonPhase() == WanderingCultivatorEntity.HeartDemonPhase.COMBAT)
            && npc.getRealm().ordinal() >= Realm.BODY_INTEGRATION.ordinal()
            && NpcSpellCaster.knows(npc, Spell.DHARMA_BODY_MANIFESTATION);
    }

    /**
     * For NPCs, keeping the body and starting it follow one rule.
     */
    private static boolean canMaintain(WanderingCultivatorEntity npc) {
        return canUse(npc);
    }

    /**
     * This reads stored state only, with no maintenance check and no cleanup, unlike isActive.
     * Entity types other than these two are never active.
     */
    public static boolean hasActiveState(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) return hasPlayerState(player);
        return entity instanceof WanderingCultivatorEntity npc
            && npc.getPersistentData().m_128471_(NPC_ACTIVE_TAG);
    }

    public static boolean isActive(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) return isActive(player);
        return entity instanceof WanderingCultivatorEntity npc && isActive(npc);
    }

    private static boolean activateNpc(WanderingCultivatorEntity npc) {
        // Mirrors the player checks. hasActiveState stops a second activation from stacking on a
        // live body.
        if (npc == null || npc.m_9236_().m_5776_() || !canUse(npc)
            || hasActiveState(npc) || TimeStasisHandler.isEntityStopped(npc)) return false;
        DharmaBodyScaleRules.ActivationPayment payment = DharmaBodyScaleRules.activationPayment(
            npc.getCurrentQi(), npc.getMaxQi());
        if (!payment.allowed()) return false;
        DharmaBodyControlImmunityHandler.cleanseForActivation(npc);
        // The NPC pays the gap between current and remaining Qi: current 1000 with remaining 600
        // deducts 400. max(0) stops a remaining value above current from adding Qi.
        npc.deductQi(Math.max(0L, npc.getCurrentQi() - payment.remainingQi()));
        CompoundTag runtime = npc.getPersistentData();
        long now = npc.m_9236_().m_46467_();
        // Tags are written before syncActive because the packet reads age, seed, scale and yaw
        // back from them.
        runtime.m_128379_(NPC_ACTIVE_TAG, true);
        runtime.m_128379_(NPC_ACTIVATED_THIS_ENCOUNTER_TAG, true);
        // Age restarts at 0, the upkeep countdown at 20 and the retry counter at 0. The
        // activated-this-encounter flag set above makes later activations in this encounter wait
        // for the Qi retry floor.
        runtime.m_128405_(NPC_PRESENTATION_AGE_TAG, 0);
        runtime.m_128405_(NPC_UPKEEP_TICKS_TAG, PLAYER_UPKEEP_INTERVAL_TICKS);
        runtime.m_128405_(NPC_RETRY_TICKS_TAG, 0);
        runtime.m_128405_(NPC_VISUAL_SEED_TAG, createVisualSeed(npc.m_20148_(), now));
        runtime.m_128350_(NPC_PRESENTATION_SCALE_TAG,
            DharmaBodyScaleRules.presentationScale(npc.getMaxQi()));
        // The yaw is seeded from f_20883_, the same field updateNpcManifestationYaw later eases
        // toward.
        runtime.m_128350_(NPC_MANIFESTATION_YAW_TAG, npc.f_20883_);
        syncActive(npc);
        PersonalSpiritShieldHandler.activateFilledDharmaShield(npc);
        npc.syncCombatQiNow();
        ((ServerLevel) npc.m_9236_()).m_6263_(null, npc.m_20185_(), npc.m_20186_(), npc.m_20189_(),
            ModSounds.DHARMA_BODY_MANIFESTATION_CAST.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
        return true;
    }

    public static void tickNpcCombatDecision(WanderingCultivatorEntity npc, LivingEntity target) {
        if (npc == null || npc.m_9236_().m_5776_()) return;
        CompoundTag runtime = npc.getPersistentData();
        // A target counts only when m_6084_ holds for it and canUseCombatTarget accepts it.
        boolean validTarget = target != null && target.m_6084_() && npc.canUseCombatTarget(target);
        if (validTarget) {
            // Each valid call recommits to the current target's UUID and resets the targetless
            // counter.
            runtime.m_128362_(NPC_COMMITTED_TARGET_TAG, target.m_20148_());
            runtime.m_128405_(NPC_TARGETLESS_TICKS_TAG, 0);
            // The encounter counter stops at NPC_SERIOUS_FORCE_TICKS (400), because no higher
            // value changes the commitment rule.
            int encounterTicks = Math.min(NPC_SERIOUS_FORCE_TICKS,
                runtime.m_128451_(NPC_ENCOUNTER_TICKS_TAG) + 1);
            runtime.m_128405_(NPC_ENCOUNTER_TICKS_TAG, encounterTicks);
            // Seriousness latches until endNpcEncounter. Its retry counter is zeroed, so the
            // activation attempt at the end of this same call can fire.
            if (!runtime.m_128471_(NPC_SERIOUS_TAG)
                && shouldNpcCommitToDharma(npc, target, encounterTicks)) {
                runtime.m_128379_(NPC_SERIOUS_TAG, true);
                runtime.m_128405_(NPC_RETRY_TICKS_TAG, 0);
            }
        } else if (runtime.m_128471_(NPC_SERIOUS_TAG)
            && DharmaBodyControlImmunityHandler.hasCleansableControl(npc)
            && committedTargetIsAlive(npc)) {
            // A controlled NPC whose committed target still lives keeps its
            // targetless grace interval frozen.
            runtime.m_128405_(NPC_TARGETLESS_TICKS_TAG, 0);
        } else if (runtime.m_128471_(NPC_SERIOUS_TAG)) {
            // A serious NPC without a target counts consecutive targetless calls. Counts 1 to 99
            // keep the encounter; the hundredth ends it and skips the activation attempt.
            int targetless = runtime.m_128451_(NPC_TARGETLESS_TICKS_TAG) + 1;
            runtime.m_128405_(NPC_TARGETLESS_TICKS_TAG, targetless);
            if (targetless >= NPC_TARGETLESS_GRACE_TICKS) {
                endNpcEncounter(npc);
                return;
            }
        } else {
            // A non-serious NPC without a target drops its encounter progress, so the 240-call
            // minimum starts over.
            runtime.m_128473_(NPC_ENCOUNTER_TICKS_TAG);
            runtime.m_128473_(NPC_TARGETLESS_TICKS_TAG);
        }
        // Every branch except the ended encounter falls through to an activation attempt.
        attemptNpcActivationIfReady(npc);
    }

    private static boolean shouldNpcCommitToDharma(WanderingCultivatorEntity npc, LivingEntity target,
                                                   int encounterTicks) {
        if (npc == null || target == null) return false;
        float targetEffectiveMaxHealth = WanderingCultivatorEntity.effectiveMaxHealth(target);
        // Commits at 400 calls regardless. From 240 calls it commits if the target's m_21223_ is
        // above half its effective max health, or if that max is at least 1.5 times the NPC's. At
        // 250 calls, a target at 12 of 20 commits (12 > 10). At 6 of 20, it commits only if the
        // NPC's effective max is at most about 13.3.
        return encounterTicks >= NPC_SERIOUS_FORCE_TICKS
            || (encounterTicks >= NPC_SERIOUS_MIN_TICKS
            && (target.m_21223_() > targetEffectiveMaxHealth * 0.50F
            || targetEffectiveMaxHealth >= npc.effectiveMaxHealth() * 1.50F));
    }

    /** Exposes the commitment rule to GameTests. */
    public static boolean shouldNpcCommitToDharmaForGameTest(WanderingCultivatorEntity npc,
                                                             LivingEntity target, int encounterTicks) {
        return shouldNpcCommitToDharma(npc, target, encounterTicks);
    }

    /**
     * Lets a serious, still-controlled NPC without an active body try its
     * activation, which cleanses the control.
     */
    public static boolean tryNpcControlRescue(WanderingCultivatorEntity npc) {
        // Beyond these guards the rescue takes the normal attempt path. That path still needs a
        // living committed target, a zero retry counter and enough Qi. The cleansable control
        // stands in for a usable current target there.
        if (npc == null || npc.m_9236_().m_5776_() || hasActiveState(npc)
            || !npc.getPersistentData().m_128471_(NPC_SERIOUS_TAG)
            || TimeStasisHandler.isEntityStopped(npc)
            || !DharmaBodyControlImmunityHandler.hasCleansableControl(npc)) return false;
        return attemptNpcActivationIfReady(npc);
    }

    public static void tickNpcRuntime(WanderingCultivatorEntity npc) {
        if (npc == null || npc.m_9236_().m_5776_()) return;
        // An NPC failing m_6084_, in soul state or failing canUse has its whole encounter ended,
        // not just its body.
        if (!npc.m_6084_() || npc.isNpcSoulState() || !canUse(npc)) {
            endNpcEncounter(npc);
            return;
        }
        CompoundTag runtime = npc.getPersistentData();
        int retry = runtime.m_128451_(NPC_RETRY_TICKS_TAG);
        // Retry counts down one per call and never below zero. After a break sets 100, the first
        // 99 calls stay blocked and activation can succeed on the hundredth.
        if (retry > 0) runtime.m_128405_(NPC_RETRY_TICKS_TAG, retry - 1);
        // An inactive NPC tries to activate on every runtime call. The age, yaw and upkeep work
        // below runs only while it is active.
        if (!hasActiveState(npc)) {
            attemptNpcActivationIfReady(npc);
            return;
        }
        // The age counts active runtime calls, capped at MAX_PRESENTATION_AGE_TICKS.
        int age = Math.min(MAX_PRESENTATION_AGE_TICKS,
            runtime.m_128451_(NPC_PRESENTATION_AGE_TAG) + 1);
        runtime.m_128405_(NPC_PRESENTATION_AGE_TAG, age);
        updateNpcManifestationYaw(npc);
        DharmaBodyControlImmunityHandler.enforceActiveInvariant(npc);
        // Activation stores 20, so the twentieth active call reaches 0 and charges, and the
        // countdown restarts at 20. A non-positive cost ends the body exactly like an unaffordable
        // one: fade-out plus the 100-call retry cooldown.
        int upkeepTicks = runtime.m_128451_(NPC_UPKEEP_TICKS_TAG) - 1;
        if (upkeepTicks <= 0) {
            long cost = DharmaBodyScaleRules.manifestationUpkeepCost();
            if (cost <= 0L || npc.getCurrentQi() < cost) {
                deactivateNpc(npc, true, true);
                return;
            }
            npc.deductQi(cost);
            npc.syncCombatQiNow();
            upkeepTicks = PLAYER_UPKEEP_INTERVAL_TICKS;
        }
        runtime.m_128405_(NPC_UPKEEP_TICKS_TAG, upkeepTicks);
        // Scale is recomputed from max Qi on every call. Only a change re-sends the active packet
        // and notifies the shield handler.
        float currentScale = DharmaBodyScaleRules.presentationScale(npc.getMaxQi());
        float previousScale = runtime.m_128457_(NPC_PRESENTATION_SCALE_TAG);
        if (Float.compare(previousScale, currentScale) != 0) {
            runtime.m_128350_(NPC_PRESENTATION_SCALE_TAG, currentScale);
            syncActive(npc);
            PersonalSpiritShieldHandler.onDharmaBodyStateChanged(npc);
        }
    }

    private static boolean attemptNpcActivationIfReady(WanderingCultivatorEntity npc) {
        if (npc == null || hasActiveState(npc) || !canUse(npc)
            || TimeStasisHandler.isEntityStopped(npc)) return false;
        CompoundTag runtime = npc.getPersistentData();
        LivingEntity currentTarget = npc.m_5448_();
        boolean hasValidCurrentTarget = currentTarget != null && currentTarget.m_6084_()
            && npc.canUseCombatTarget(currentTarget);
        boolean controlledRescue = DharmaBodyControlImmunityHandler.hasCleansableControl(npc);
        int targetlessTicks = runtime.m_128451_(NPC_TARGETLESS_TICKS_TAG);
        // Activation is refused unless all of these hold: the NPC is serious; the committed target
        // is still alive and usable; there is a usable current target or cleansable control;
        // without a current target, fewer than 99 targetless calls have passed (the next would end
        // the encounter at 100); and no retry cooldown runs.
        if (!runtime.m_128471_(NPC_SERIOUS_TAG) || !committedTargetIsAlive(npc)
            || (!hasValidCurrentTarget && !controlledRescue)
            || (!hasValidCurrentTarget && targetlessTicks >= NPC_TARGETLESS_GRACE_TICKS - 1)
            || targetlessTicks >= NPC_TARGETLESS_GRACE_TICKS
            || runtime.m_128451_(NPC_RETRY_TICKS_TAG) > 0) return false;
        // The first activation in an encounter needs only an allowed payment. Later ones also need
        // current Qi at the ceilPercent floor for 70 percent of max. activateNpc checks the
        // payment in both cases.
        if (runtime.m_128471_(NPC_ACTIVATED_THIS_ENCOUNTER_TAG)) {
            // A repeat activation in the same encounter waits until Qi is back
            // at the retry floor.
            long retryFloor = DharmaBodyScaleRules.ceilPercent(
                npc.getMaxQi(), NPC_RETRY_QI_PERCENT);
            if (npc.getCurrentQi() < retryFloor) return false;
        } else if (!DharmaBodyScaleRules.activationPayment(
            npc.getCurrentQi(), npc.getMaxQi()).allowed()) return false;
        boolean activated = activateNpc(npc);
        // A refused activation waits 20 runtime calls before the next attempt.
        if (!activated) runtime.m_128405_(NPC_RETRY_TICKS_TAG, 20);
        return activated;
    }

    /**
     * Ends an active Dharma body on a player or NPC; an NPC fades out and
     * starts its retry cooldown.
     */
    public static boolean breakDharmaBody(LivingEntity owner) {
        if (owner == null || owner.m_9236_().m_5776_()) return false;
        // A player gets no chat notice but still a fade-out packet, and has no cooldown.
        if (owner instanceof ServerPlayer player) return deactivate(player, false);
        if (owner instanceof WanderingCultivatorEntity npc) {
            return deactivateNpc(npc, true, true);
        }
        return false;
    }

    public static boolean breakNpcDharmaBody(WanderingCultivatorEntity npc) {
        return breakDharmaBody(npc);
    }

    private static boolean deactivateNpc(WanderingCultivatorEntity npc, boolean fadeOut,
                                         boolean retry) {
        // Only the body's own tags go. The serious, encounter, activated and committed-target tags
        // survive, so the NPC may activate again in this encounter once the cooldown and Qi floor
        // allow.
        if (npc == null || !hasActiveState(npc)) return false;
        CompoundTag runtime = npc.getPersistentData();
        runtime.m_128473_(NPC_ACTIVE_TAG);
        runtime.m_128473_(NPC_UPKEEP_TICKS_TAG);
        runtime.m_128473_(NPC_PRESENTATION_AGE_TAG);
        runtime.m_128473_(NPC_VISUAL_SEED_TAG);
        runtime.m_128473_(NPC_PRESENTATION_SCALE_TAG);
        runtime.m_128473_(NPC_MANIFESTATION_YAW_TAG);
        // With retry set, the cooldown blocks activation for 100 runtime calls.
        if (retry) runtime.m_128405_(NPC_RETRY_TICKS_TAG, NPC_RETRY_COOLDOWN_TICKS);
        PersonalSpiritShieldHandler.onDharmaBodyStateChanged(npc);
        syncInactive(npc, fadeOut);
        return true;
    }

    private static void endNpcEncounter(WanderingCultivatorEntity npc) {
        if (npc == null) return;
        // The body ends first, faded and without a cooldown, because every encounter tag including
        // the retry counter is then passed to m_128473_.
        if (hasActiveState(npc)) deactivateNpc(npc, true, false);
        CompoundTag runtime = npc.getPersistentData();
        runtime.m_128473_(NPC_SERIOUS_TAG);
        runtime.m_128473_(NPC_ACTIVATED_THIS_ENCOUNTER_TAG);
        runtime.m_128473_(NPC_ENCOUNTER_TICKS_TAG);
        runtime.m_128473_(NPC_TARGETLESS_TICKS_TAG);
        runtime.m_128473_(NPC_COMMITTED_TARGET_TAG);
        runtime.m_128473_(NPC_RETRY_TICKS_TAG);
    }

    private static boolean committedTargetIsAlive(WanderingCultivatorEntity npc) {
        CompoundTag runtime = npc.getPersistentData();
        // Resolves the stored UUID through the ServerLevel's m_8791_. A missing tag, another level
        // type, an entity not found, one failing m_6084_ or one refused by canUseCombatTarget all
        // count as not alive.
        if (!runtime.m_128403_(NPC_COMMITTED_TARGET_TAG)
            || !(npc.m_9236_() instanceof ServerLevel level)) return false;
        Entity entity = level.m_8791_(runtime.m_128342_(NPC_COMMITTED_TARGET_TAG));
        return entity instanceof LivingEntity living
            && living.m_6084_() && npc.canUseCombatTarget(living);
    }

    /** Test observer for the decision delay. */
    public static boolean isNpcSeriousForGameTest(WanderingCultivatorEntity npc) {
        return npc != null && npc.getPersistentData().m_128471_(NPC_SERIOUS_TAG);
    }

    public static void endIfActive(ServerPlayer player) {
        // Same effect as deactivate without a notice, but returns nothing.
        if (player == null || !hasPlayerState(player)) return;
        clearPlayerState(player);
        PersonalSpiritShieldHandler.onDharmaBodyStateChanged(player);
        syncInactive(player, true);
    }

    public static List<ServerPlayer> activePlayersIn(ServerLevel level) {
        if (level == null) return List.of();
        // Resolves each stored UUID in this level and drops players found elsewhere. It filters
        // through isActive, which may clear bodies failing maintenance while the stream walks the
        // key set, then sorts by m_19879_ for a stable order.
        return PLAYER_ACTIVE_SINCE.keySet().stream()
            .map(level::m_46003_)
            .filter(ServerPlayer.class::isInstance)
            .map(ServerPlayer.class::cast)
            .filter(DharmaBodyManifestationHandler::isActive)
            .sorted(Comparator.comparingInt(Entity::m_19879_))
            .toList();
    }

    public static float presentationScale(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            // Players use the scale stored at activation or at the last change seen by upkeep.
            // Without one, the scale is computed from current max Qi, with 0 when data is absent.
            Float stored = PLAYER_PRESENTATION_SCALES.get(player.m_20148_());
            if (stored != null) return stored;
            CultivationData data = CultivationCapability.get(player).orElse(null);
            return presentationScale(data);
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            // A stored NPC scale that is not positive falls back to a fresh computation from max
            // Qi. Other entity types get 0.65.
            float stored = npc.getPersistentData().m_128457_(NPC_PRESENTATION_SCALE_TAG);
            return stored > 0.0F ? stored
                : DharmaBodyScaleRules.presentationScale(npc.getMaxQi());
        }
        return 0.65F;
    }

    /**
     * Visual-only yaw of the manifestation. Players use the stored eased yaw,
     * NPCs the stored yaw or their body rotation.
     */
    public static float manifestationYaw(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return PLAYER_MANIFESTATION_YAWS.getOrDefault(player.m_20148_(), player.m_146908_());
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            CompoundTag runtime = npc.getPersistentData();
            return runtime.m_128441_(NPC_MANIFESTATION_YAW_TAG)
                ? runtime.m_128457_(NPC_MANIFESTATION_YAW_TAG) : npc.f_20883_;
        }
        // Other entities report their own m_146908_, and null reports 0.
        return entity == null ? 0.0F : entity.m_146908_();
    }

    private static boolean hasPlayerState(ServerPlayer player) {
        return PLAYER_ACTIVE_SINCE.containsKey(player.m_20148_());
    }

    private static void clearPlayerState(ServerPlayer player) {
        PLAYER_ACTIVE_SINCE.remove(player.m_20148_());
        PLAYER_VISUAL_SEEDS.remove(player.m_20148_());
        PLAYER_NEXT_UPKEEP_TICK.remove(player.m_20148_());
        PLAYER_PRESENTATION_SCALES.remove(player.m_20148_());
        PLAYER_MANIFESTATION_YAWS.remove(player.m_20148_());
        PLAYER_LAST_YAW_UPDATE_TICKS.remove(player.m_20148_());
    }

    /**
     * Used at login, logout and death. The inactive packet carries no fade-out, unlike deactivate.
     */
    private static void clearPlayerImmediately(ServerPlayer player) {
        if (player == null) return;
        clearPlayerState(player);
        PersonalSpiritShieldHandler.onDharmaBodyStateChanged(player);
        syncInactive(player, false);
    }

    /** Removes all manifestation state of an entity for GameTests. */
    public static void clearForGameTest(LivingEntity entity) {
        if (entity == null) return;
        UUID id = entity.m_20148_();
        // Map entries are removed without any packet or shield callback. An NPC instead gets
        // endNpcEncounter, which syncs if a body was active.
        PLAYER_ACTIVE_SINCE.remove(id);
        PLAYER_VISUAL_SEEDS.remove(id);
        PLAYER_NEXT_UPKEEP_TICK.remove(id);
        PLAYER_PRESENTATION_SCALES.remove(id);
        PLAYER_MANIFESTATION_YAWS.remove(id);
        PLAYER_LAST_YAW_UPDATE_TICKS.remove(id);
        if (entity instanceof WanderingCultivatorEntity npc) endNpcEncounter(npc);
    }

    private static void syncActive(LivingEntity entity) {
        // Sent to the entity and all its trackers. The fields are: active flag, m_19879_ id, age,
        // seed, no fade, scale and yaw.
        DharmaBodyManifestationPacket packet = new DharmaBodyManifestationPacket(
            true, entity.m_19879_(), presentationAge(entity), visualSeed(entity), false,
            presentationScale(entity), manifestationYaw(entity));
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), packet);
    }

    private static void syncInactive(LivingEntity entity, boolean fadeOut) {
        // Inactive packets carry 0 age, 0 seed, 0 yaw and scale 1; only the id and the fade-out
        // flag vary.
        DharmaBodyManifestationPacket packet = new DharmaBodyManifestationPacket(
            false, entity.m_19879_(), 0, 0, fadeOut, 1.0F, 0.0F);
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), packet);
    }

    /**
     * Same content as syncActive, but sent to one viewer; onStartTracking uses it for a newly
     * tracking player.
     */
    private static void syncActiveTo(ServerPlayer viewer, LivingEntity target) {
        DharmaBodyManifestationPacket packet = new DharmaBodyManifestationPacket(
            true, target.m_19879_(), presentationAge(target), visualSeed(target), false,
            presentationScale(target), manifestationYaw(target));
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), packet);
    }

    private static void syncInactiveTo(ServerPlayer viewer, LivingEntity target) {
        // A single viewer's removal never fades.
        DharmaBodyManifestationPacket packet = new DharmaBodyManifestationPacket(
            false, target.m_19879_(), 0, 0, false, 1.0F, 0.0F);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), packet);
    }

    private static int presentationAge(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            // Player age is level time minus the activation stamp, clamped to 0..1,000,000. A
            // missing stamp defaults to now and yields 0. NPC age is the stored counter, clamped
            // the same way.
            long since = PLAYER_ACTIVE_SINCE.getOrDefault(player.m_20148_(), player.m_284548_().m_46467_());
            long elapsed = Math.max(0L, player.m_284548_().m_46467_() - since);
            return (int) Math.min(MAX_PRESENTATION_AGE_TICKS, elapsed);
        }
        return entity instanceof WanderingCultivatorEntity npc
            ? Math.max(0, Math.min(MAX_PRESENTATION_AGE_TICKS,
            npc.getPersistentData().m_128451_(NPC_PRESENTATION_AGE_TAG))) : 0;
    }

    private static int visualSeed(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            // An absent seed reads as 0 for both kinds.
            return PLAYER_VISUAL_SEEDS.getOrDefault(player.m_20148_(), 0);
        }
        return entity instanceof WanderingCultivatorEntity npc
            ? npc.getPersistentData().m_128451_(NPC_VISUAL_SEED_TAG) : 0;
    }

    /**
     * True until the rise and its grace have passed; entities without an
     * active body always report the intro envelope.
     */
    public static boolean usesIntroProtectionEnvelope(LivingEntity entity) {
        // With the constants, the intro envelope lasts through age 139: 120 rise ticks plus 20
        // grace.
        return entity == null || !hasActiveState(entity)
            || presentationAge(entity) < PLAYER_RISE_DURATION_TICKS + PLAYER_PROTECTION_INTRO_GRACE_TICKS;
    }

    /**
     * Buckets the protection transition: 0 during the rise, 0-9 through the
     * grace and 10 afterwards.
     */
    public static int protectionTransitionBucket(LivingEntity entity) {
        if (entity == null || !hasActiveState(entity)) return 0;
        int age = presentationAge(entity);
        if (age < PLAYER_RISE_DURATION_TICKS) return 0;
        if (age >= PLAYER_RISE_DURATION_TICKS + PLAYER_PROTECTION_INTRO_GRACE_TICKS) return 10;
        // Integer arithmetic: age 130 gives 10 * 10 / 20 = 5, and age 139 gives 190 / 20 = 9. Age
        // 140 already returned 10 above.
        int elapsed = age - PLAYER_RISE_DURATION_TICKS;
        return Math.min(9,
            elapsed * 10 / PLAYER_PROTECTION_INTRO_GRACE_TICKS);
    }

    public static void setPresentationAgeForGameTest(ServerPlayer player, int ageTicks) {
        if (player == null || !hasPlayerState(player)) {
            throw new IllegalArgumentException("Dharma presentation age requires an active player");
        }
        long now = player.m_284548_().m_46467_();
        long boundedAge = Math.max(0L, Math.min(MAX_PRESENTATION_AGE_TICKS, ageTicks));
        // Backdates the activation stamp so presentationAge returns the bounded age. Age 130 at
        // level time 5000 stores 4870.
        PLAYER_ACTIVE_SINCE.put(player.m_20148_(), now - boundedAge);
    }

    private static int createVisualSeed(UUID entityId, long activationTick) {
        // Mixes both UUID halves with the activation tick through xor, shift and multiply rounds,
        // then folds the 64 bits to an int. The same entity and tick always give the same seed,
        // and a later activation gives a different input.
        long mixed = entityId.getMostSignificantBits()
            ^ Long.rotateLeft(entityId.getLeastSignificantBits(), 23)
            ^ activationTick * -7046029254386353131L;
        mixed ^= mixed >>> 33;
        mixed *= -49064778989728563L;
        mixed ^= mixed >>> 33;
        mixed *= -4265267296055464877L;
        return (int) (mixed ^ (mixed >>> 32));
    }

    private static float presentationScale(CultivationData data) {
        // Null data is scaled as a max Qi of 0.
        return DharmaBodyScaleRules.presentationScale(data == null ? 0L : data.getMaxQi());
    }

    /**
     * Charges the upkeep Qi every twenty ticks and ends the manifestation
     * when it can no longer be maintained or paid.
     */
    private static boolean processPlayerUpkeep(ServerPlayer player, long serverTick) {
        if (player == null || !hasPlayerState(player)) return false;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // A player failing maintenance loses the body with a fade-out but no chat notice.
        if (!canMaintain(player, data)) {
            clearPlayerState(player);
            PersonalSpiritShieldHandler.onDharmaBodyStateChanged(player);
            syncInactive(player, true);
            return false;
        }
        UUID id = player.m_20148_();
        // Yaw and control immunity are refreshed on every call, before payment, even on a call
        // that then ends the body for lack of Qi.
        updateManifestationYaw(player, serverTick);
        DharmaBodyControlImmunityHandler.enforceActiveInvariant(player);
        // A missing schedule is created twenty ticks ahead rather than charging at once.
        long next = PLAYER_NEXT_UPKEEP_TICK.getOrDefault(id,
            serverTick + PLAYER_UPKEEP_INTERVAL_TICKS);
        PLAYER_NEXT_UPKEEP_TICK.putIfAbsent(id, next);
        // With next at 1020, calls at 1000 to 1019 charge nothing. At 1020 consumeQi pays, and
        // next becomes 1040. A non-positive cost or a false consumeQi ends the body with the no-Qi
        // notice.
        if (serverTick >= next) {
            long cost = DharmaBodyScaleRules.manifestationUpkeepCost();
            if (cost <= 0L || !data.consumeQi(cost)) {
                clearPlayerState(player);
                PersonalSpiritShieldHandler.onDharmaBodyStateChanged(player);
                syncInactive(player, true);
                player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.dharma_body_manifestation.deactivated_no_qi"),
                    true);
                return false;
            }
            CapabilityEvents.syncToClient(player);
            // Saturate at Long.MAX_VALUE instead of overflowing into a negative schedule.
            next = serverTick > Long.MAX_VALUE - PLAYER_UPKEEP_INTERVAL_TICKS
                ? Long.MAX_VALUE : serverTick + PLAYER_UPKEEP_INTERVAL_TICKS;
            PLAYER_NEXT_UPKEEP_TICK.put(id, next);
        }
        // As for NPCs, only a scale change re-sends the active packet and notifies the shield
        // handler.
        float currentScale = presentationScale(data);
        float previousScale = PLAYER_PRESENTATION_SCALES.getOrDefault(id, currentScale);
        if (Float.compare(previousScale, currentScale) != 0) {
            PLAYER_PRESENTATION_SCALES.put(id, currentScale);
            syncActive(player);
            PersonalSpiritShieldHandler.onDharmaBodyStateChanged(player);
        }
        return true;
    }

    /** Qi reserved for the next upkeep payment while the body is active. */
    public static long reservedUpkeepQi(LivingEntity entity) {
        // One upkeep cost is reserved while a body is stored. A player without capability data
        // reserves nothing.
        if (!hasActiveState(entity)) return 0L;
        if (entity instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            return data == null ? 0L : DharmaBodyScaleRules.manifestationUpkeepCost();
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            return DharmaBodyScaleRules.manifestationUpkeepCost();
        }
        return 0L;
    }

    private static void updateManifestationYaw(ServerPlayer player, long serverTick) {
        UUID id = player.m_20148_();
        float current = PLAYER_MANIFESTATION_YAWS.getOrDefault(id, player.m_146908_());
        long previousTick = PLAYER_LAST_YAW_UPDATE_TICKS.getOrDefault(id, serverTick);
        // The elapsed gap is clamped to 0..20 ticks. During the rise (age below 120), or when no
        // tick has passed, the stored yaw is kept. Afterwards, follow is 0.16 for one elapsed
        // tick, the factor the NPC path uses per call, and about 0.97 at the 20-tick cap.
        long elapsed = Math.max(0L, Math.min(20L, serverTick - previousTick));
        if (presentationAge(player) >= PLAYER_RISE_DURATION_TICKS && elapsed > 0L) {
            float follow = 1.0F - (float) Math.pow(0.84D, elapsed);
            current = Mth.m_14189_(follow, current, player.m_146908_());
            PLAYER_MANIFESTATION_YAWS.put(id, current);
        } else {
            // putIfAbsent leaves an existing yaw untouched and only fills a missing one.
            PLAYER_MANIFESTATION_YAWS.putIfAbsent(id, current);
        }
        PLAYER_LAST_YAW_UPDATE_TICKS.put(id, serverTick);
    }

    private static void updateNpcManifestationYaw(WanderingCultivatorEntity npc) {
        CompoundTag runtime = npc.getPersistentData();
        float current = runtime.m_128441_(NPC_MANIFESTATION_YAW_TAG)
            ? runtime.m_128457_(NPC_MANIFESTATION_YAW_TAG) : npc.f_20883_;
        // After the rise, the NPC yaw eases by a fixed 0.16 per runtime call. Before it, the
        // stored yaw is written back unchanged.
        if (runtime.m_128451_(NPC_PRESENTATION_AGE_TAG) >= PLAYER_RISE_DURATION_TICKS) {
            current = Mth.m_14189_(0.16F, current, npc.f_20883_);
        }
        runtime.m_128350_(NPC_MANIFESTATION_YAW_TAG, current);
    }

    public static boolean processPlayerUpkeepForGameTest(ServerPlayer player, long serverTick) {
        return processPlayerUpkeep(player, serverTick);
    }

    /** Upkeep-schedule observer for GameTests. */
    public static long nextUpkeepTickForGameTest(ServerPlayer player) {
        // Long.MIN_VALUE reports that no schedule exists.
        return player == null ? Long.MIN_VALUE
            : PLAYER_NEXT_UPKEEP_TICK.getOrDefault(player.m_20148_(), Long.MIN_VALUE);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)
            || !(event.getTarget() instanceof LivingEntity target)) return;
        // isActive may clear a stale body here. Otherwise the new viewer gets the active packet
        // with the body's current age.
        if (isActive(target)) syncActiveTo(viewer, target);
    }

    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)
            || !(event.getTarget() instanceof LivingEntity target)) return;
        // Sent whether or not a body exists, always without fade.
        syncInactiveTo(viewer, target);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) {
            // Re-sends the active packet after a dimension change; isActive may instead clear a
            // body that fails maintenance.
            syncActive(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The key is passed to m_128473_ on every login. Any map state still held for this UUID is
        // dropped without fade.
        player.getPersistentData().m_128473_(LEGACY_PLAYER_COOLDOWN_REMAINING_TAG);
        if (hasPlayerState(player)) clearPlayerImmediately(player);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Logout always clears the maps for this player, so a body is not kept across a
            // logout.
            clearPlayerImmediately(player);
        }
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Static maps are not tied to one server instance, so both start and stop wipe them.
        resetRuntimeState();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        resetRuntimeState();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase. Every player is charged against the m_129783_ level time,
        // whatever dimension they are in. UUIDs whose player is not found are skipped, and
        // ConcurrentHashMap iteration tolerates the removals upkeep makes.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        for (UUID playerId : PLAYER_ACTIVE_SINCE.keySet()) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(playerId);
            if (player != null) processPlayerUpkeep(player, event.getServer().m_129783_().m_46467_());
        }
    }

    private static void resetRuntimeState() {
        PLAYER_ACTIVE_SINCE.clear();
        PLAYER_VISUAL_SEEDS.clear();
        PLAYER_NEXT_UPKEEP_TICK.clear();
        PLAYER_PRESENTATION_SCALES.clear();
        PLAYER_MANIFESTATION_YAWS.clear();
        PLAYER_LAST_YAW_UPDATE_TICKS.clear();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDeath(LivingDeathEvent event) {
        // LOWEST priority with receiveCanceled lets this see a cancel set by other handlers. A
        // canceled death ends the state only for a player whose data is in soul state, or an NPC
        // in soul state. Any other death clears a player without fade or ends an NPC's encounter
        // with fade.
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (event.isCanceled()) {
            // A canceled death only ends the state once the entity is in soul state.
            if (event.getEntity() instanceof ServerPlayer player) {
                CultivationData data = CultivationCapability.get(player).orElse(null);
                if (data != null && data.isSoulState()) {
                    clearPlayerImmediately(player);
                }
            } else if (event.getEntity() instanceof WanderingCultivatorEntity npc
                && npc.isNpcSoulState()) {
                endNpcEncounter(npc);
            }
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) clearPlayerImmediately(player);
        else if (event.getEntity() instanceof WanderingCultivatorEntity npc) endNpcEncounter(npc);
    }
}
