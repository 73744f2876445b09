/*
 * Runs the server-side life of mirror water clones: a cast checks the caster, enforces a
 * per-dimension cap, spawns one clone and indexes it; a damage listener lets a hit that would drop
 * the owner below a health threshold move the owner onto the clone instead; finish settles each
 * clone once. Several concurrent maps form the shared state: clones per dimension, owner to
 * current clone, owner to live entity, and per-tick records of swaps and knockback suppression.
 * registerEffect adds entries, onControllerTick re-adds them, and finish or unregisterEffect
 * removes them. The GameTest helpers tear all of this down.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;
import com.teldavo.cultivation.entity.MirrorWaterCloneEntity.ReleaseReason;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.MirrorWaterCloneVisualPacket;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Mirror Water Clone lifecycle coordinator.
 *
 * <p>This class handles cast preflight, damage interception, terminal settlement and the
 * per-dimension and per-owner indexes of active clones.</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MirrorWaterCloneHandler {
    public static final int ACTIVE_DURATION_TICKS = 900;
    /**
     * Multiplied by the target's effective max health in tryInterceptExternalHealthLoss, so a
     * target with 20 max health has a threshold of 6.0.
     */
    public static final float TRIGGER_HEALTH_FRACTION = 0.3F;
    public static final double CLONE_OFFSET = 1.5;
    public static final double KNOCKBACK_RADIUS = 3.0;

    /**
     * Checked in cast against the pruned per-dimension set, not counting a clone the same caster
     * is about to replace.
     */
    private static final int MAX_EFFECTS_PER_DIMENSION = 128;
    /**
     * Sets keyed by dimension. cast prunes dead, inactive or moved clones from the set before it
     * counts them.
     */
    static final Map<ResourceKey<Level>, Set<MirrorWaterCloneEntity>> ACTIVE_EFFECTS =
        new ConcurrentHashMap<>();
    /**
     * Owner UUID to that owner's current clone. Removals use the two-argument form so that a newer
     * clone under the same owner is never dropped by mistake.
     */
    static final Map<UUID, MirrorWaterCloneEntity> ACTIVE_BY_OWNER =
        new ConcurrentHashMap<>();
    /**
     * Live owner entity recorded at registration. finish reads it first and falls back to
     * clone.owner(level) only when no entry exists.
     */
    static final Map<UUID, LivingEntity> ACTIVE_OWNERS = new ConcurrentHashMap<>();
    /**
     * Owner UUID to the game tick of that owner's last swap. onLivingKnockBack cancels knockback
     * only on a matching tick and then removes the entry.
     */
    static final Map<UUID, Long> KNOCKBACK_SUPPRESSION_TICK =
        new ConcurrentHashMap<>();
    /** Game tick of the last successful swap for each owner / damage-actor pair. */
    static final Map<DamagePair, Long> SUCCESSFUL_SWAP_TICK =
        new ConcurrentHashMap<>();

    private MirrorWaterCloneHandler() {}

    /** Casts for a player and sends the matching action-bar feedback. */
    public static CastResult castPlayer(@Nullable ServerPlayer caster) {
        // cast runs even for a null caster, which yields an INVALID_CASTER failure; the null check
        // below only skips the message.
        CastResult result = cast(caster);
        if (caster == null) {
            return result;
        }
        // INVALID_CASTER falls to default and sends no message. Placement, capacity and spawn
        // failures all share the "unavailable" key.
        switch (result.reason()) {
            case SUCCESS -> caster.m_5661_(Component.m_237115_(
                result.replaced()
                    ? "message.teldavo_cultivation.mirror_water_clone.replaced"
                    : "message.teldavo_cultivation.mirror_water_clone.activated"), true);
            case CASTER_LOCKED -> caster.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation.mirror_water_clone.locked"), true);
            case UNSAFE_PLACEMENT -> caster.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation.mirror_water_clone.unavailable"), true);
            case CAPACITY_REACHED, SPAWN_REJECTED -> caster.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation.mirror_water_clone.unavailable"), true);
            default -> {
            }
        }
        return result;
    }

    /**
     * No feedback is sent for NPC casts. The caller gets only the returned result.
     */
    public static CastResult castNpc(@Nullable WanderingCultivatorEntity caster) {
        return cast(caster);
    }

    /** A talisman's cast: the spell's own clones and lifetime (the duration modifier does not reach them). */
    public static CastResult cast(@Nullable LivingEntity caster, int durationMultiplier) {
        return cast(caster);
    }

    /** Shared cast entry point for players and NPCs. */
    public static CastResult cast(@Nullable LivingEntity caster) {
        // A failed check returns before any lookup or index change, so a failed cast leaves the
        // shared state as it was.
        FailureReason preflight = preflight(caster);
        if (preflight != FailureReason.SUCCESS) {
            return CastResult.failure(preflight);
        }
        // The cast is safe here because preflight has just confirmed the level is a ServerLevel.
        ServerLevel level = (ServerLevel) caster.m_9236_();
        // Read before spawning so both the capacity count and the replaced flag refer to the clone
        // that existed before this cast.
        MirrorWaterCloneEntity previous = activeEffect(caster);
        Set<MirrorWaterCloneEntity> levelActions = ACTIVE_EFFECTS.computeIfAbsent(
            level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        // Pruning here keeps the cap from counting clones that were removed, released or moved to
        // another dimension without being unregistered.
        levelActions.removeIf(action -> action.m_213877_()
            || !action.isActivePhase() || action.m_9236_() != level);
        // Example: 128 indexed clones, one of them this caster's current clone, count as 127, so
        // the cast goes ahead because the replacement leaves the total at 128.
        int countedBeforeReplacement = levelActions.size()
            - (previous != null && levelActions.contains(previous) ? 1 : 0);
        if (countedBeforeReplacement >= MAX_EFFECTS_PER_DIMENSION) {
            return CastResult.failure(FailureReason.CAPACITY_REACHED);
        }

        // Searched again rather than reused from preflight. This anchor is the one passed to
        // configure and to the feedback calls.
        Vec3 anchor = MirrorWaterCloneEffects.findSafeSideAnchor(level, caster);
        if (anchor == null) {
            return CastResult.failure(FailureReason.UNSAFE_PLACEMENT);
        }
        MirrorWaterCloneEntity clone = ModEntities.MIRROR_WATER_CLONE.get().m_20615_(level);
        if (clone == null) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // The seed comes from the caster's random source through nonZeroSeed. The clone's
        // visualSeed is later sent to clients with each visual packet.
        clone.configure(caster, anchor,
            MirrorWaterCloneEffects.nonZeroSeed(caster.m_217043_().m_188502_()));
        // If the level refuses the entity, m_146870_ is called on the configured clone before the
        // failure is returned.
        if (!level.m_7967_(clone)) {
            clone.m_146870_();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // registerEffect already releases any different active clone it displaces in the owner
        // index. The check below handles a previous clone that is still active afterwards.
        registerEffect(level, clone, caster);
        MirrorWaterCloneEffects.ensureForcedChunk(level, clone);
        if (previous != null && previous != clone && previous.isActivePhase()) {
            // Only one clone per owner: the older one is released as replaced.
            finish(previous, ReleaseReason.REPLACED);
        }
        MirrorWaterCloneEffects.spawnActivationFeedback(level, caster, anchor);
        MirrorWaterCloneVisualPacket.send(level, caster,
            MirrorWaterCloneVisualPacket.Event.ACTIVATED, caster.m_20182_(), anchor,
            clone.visualSeed());
        // replaced is true whenever a previous active clone was found, whether it was released
        // here or inside registerEffect.
        return new CastResult(true, FailureReason.SUCCESS, clone, previous != null);
    }

    /**
     * Checks run in a fixed order: caster validity, then the four lock handlers, then placement.
     * The first failure is returned.
     */
    public static FailureReason preflight(@Nullable LivingEntity caster) {
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel)) {
            return FailureReason.INVALID_CASTER;
        }
        if (SpiritLockHandler.isEntityLocked(caster)
                || TimeStasisHandler.isEntityStopped(caster)
                || SoulHookHandler.isActionLocked(caster)
                || WaterPrisonHandler.isImprisoned(caster)) {
            return FailureReason.CASTER_LOCKED;
        }
        if (MirrorWaterCloneEffects.findSafeSideAnchor(
                (ServerLevel) caster.m_9236_(), caster) == null) {
            return FailureReason.UNSAFE_PLACEMENT;
        }
        return FailureReason.SUCCESS;
    }

    /** Checks whether an NPC can cast while facing the given target. */
    public static boolean canCastAtTarget(@Nullable WanderingCultivatorEntity caster,
            @Nullable LivingEntity target) {
        // The short-circuit order means preflight confirms a ServerLevel before the cast in the
        // last clause runs. A target that is dead, is the caster itself, or is in another level
        // fails early.
        return caster != null && target != null && target.m_6084_() && !target.m_213877_()
            && target != caster && target.m_9236_() == caster.m_9236_()
            && preflight(caster) == FailureReason.SUCCESS
            && MirrorWaterCloneEffects.findSafeSideAnchor(
                (ServerLevel) caster.m_9236_(), caster) != null;
    }

    /**
     * Prunes lazily: a stale owner entry is removed only while it still maps to that same clone,
     * so a newer registration made at the same moment survives.
     */
    @Nullable
    public static MirrorWaterCloneEntity activeEffect(@Nullable LivingEntity caster) {
        if (caster == null) {
            return null;
        }
        MirrorWaterCloneEntity clone =
            ACTIVE_BY_OWNER.get(caster.m_20148_());
        if (clone != null && !clone.m_213877_()
                && clone.isActivePhase() && clone.m_9236_() == caster.m_9236_()) {
            return clone;
        }
        if (clone != null) {
            ACTIVE_BY_OWNER.remove(caster.m_20148_(), clone);
        }
        return null;
    }

    public static boolean isActive(@Nullable LivingEntity caster) {
        return activeEffect(caster) != null;
    }

    /** Re-indexes an active clone and keeps its chunk loaded. */
    public static void onControllerTick(ServerLevel level,
            MirrorWaterCloneEntity clone, LivingEntity caster) {
        // Calling registerEffect again for an already indexed clone does nothing new: the set add
        // is idempotent, and put returns the same clone, so nothing is released.
        if (level == null || clone == null || caster == null
                || !clone.isActivePhase()) {
            return;
        }
        registerEffect(level, clone, caster);
        MirrorWaterCloneEffects.ensureForcedChunk(level, clone);
    }

    /**
     * Swaps the target with its active clone when this health loss from another entity would
     * drop it below the trigger fraction of its maximum health. If this returns true, the caller
     * should cancel the health loss.
     */
    public static boolean tryInterceptExternalHealthLoss(@Nullable LivingEntity target,
            @Nullable Entity actor, float finalHealthLoss) {
        // Rejects self-damage, dead or non-server targets, and losses that are NaN, infinite, zero
        // or negative, so only a real external hit can start a swap.
        if (target == null || actor == null || actor == target || !target.m_6084_()
                || target.m_213877_() || !(target.m_9236_() instanceof ServerLevel level)
                || !Float.isFinite(finalHealthLoss)
                || finalHealthLoss <= 0.0F) {
            return false;
        }
        MirrorWaterCloneEntity clone = activeEffect(target);
        if (clone == null || clone.m_9236_() != level) {
            return false;
        }
        float threshold = WanderingCultivatorEntity.effectiveMaxHealth(target)
            * TRIGGER_HEALTH_FRACTION;
        // Strict less-than: with a threshold of 6.0 and health 10, a 4.0 loss leaves exactly 6.0
        // and does not swap, while a 4.5 loss leaves 5.5 and does.
        if (target.m_21223_() - finalHealthLoss >= threshold) {
            return false;
        }
        return trySwap(level, target, actor, clone);
    }

    /** Whether a swap between this target and actor happened during the current game tick. */
    public static boolean wasMirrorSwapTriggeredThisTick(@Nullable LivingEntity target,
            @Nullable Entity actor) {
        if (target == null || actor == null || !(target.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // DamagePair is a record, so the lookup matches by the two UUIDs. A swap recorded on an
        // earlier tick fails the comparison below.
        Long tick = SUCCESSFUL_SWAP_TICK.get(new DamagePair(target.m_20148_(), actor.m_20148_()));
        return tick != null && tick == level.m_46467_();
    }

    private static boolean trySwap(ServerLevel level, LivingEntity caster,
            Entity actor, MirrorWaterCloneEntity clone) {
        // Checked again because the clone may have been released between the lookup and this call.
        if (!clone.isActivePhase() || clone.m_9236_() != level) {
            return false;
        }
        Vec3 casterOrigin = caster.m_20182_();
        Vec3 cloneOrigin = clone.m_20182_();
        Vec3 start = caster.m_20191_().m_82399_();
        // The path starts at the caster's bounding-box centre and moves by the same offset that
        // separates the two origins, so the barrier test follows the body's centre along the swap.
        Vec3 target = start.m_82549_(cloneOrigin.m_82546_(casterOrigin));
        // Example: width 0.6 and height 1.8 give a radius of max(0.3, 0.9) = 0.9.
        double radius = Math.max(caster.m_20205_() * 0.5, caster.m_20206_() * 0.5);
        SectProtectionDomeHandler.BarrierHit barrier =
            SectProtectionDomeHandler.findLivingMovementBarrier(
                level, caster, start, target, radius);
        // A blocked path consumes the clone as DOME_BLOCKED and returns false, so the hit still
        // lands on the owner.
        if (barrier != null) {
            SectProtectionDomeHandler.spawnBarrierRipple(level, barrier.hitPos());
            finish(clone, ReleaseReason.DOME_BLOCKED);
            notifyFailure(caster, actor, "message.teldavo_cultivation.mirror_water_clone.dome_blocked");
            return false;
        }

        if (!MirrorWaterCloneEffects.isSafeDestination(level, caster, cloneOrigin)) {
            finish(clone, ReleaseReason.UNSAFE_DESTINATION);
            notifyFailure(caster, actor, "message.teldavo_cultivation.mirror_water_clone.unsafe_destination");
            return false;
        }
        // A move that fails after the destination check passed is also released as
        // UNSAFE_DESTINATION.
        if (!MirrorWaterCloneEffects.moveLiving(caster, cloneOrigin)) {
            finish(clone, ReleaseReason.UNSAFE_DESTINATION);
            notifyFailure(caster, actor, "message.teldavo_cultivation.mirror_water_clone.unsafe_destination");
            return false;
        }
        // The caster's old origin is the release position. If another call already settled the
        // clone, the caster is moved back and the damage goes through.
        Settlement settlement = finish(clone, ReleaseReason.TRIGGERED, casterOrigin);
        if (!settlement.settled()) {
            MirrorWaterCloneEffects.moveLiving(caster, casterOrigin);
            return false;
        }

        // Knockback is suppressed only during the tick of the swap.
        long now = level.m_46467_();
        // Both maps record the current tick: knockback from the cancelled hit in this tick is
        // suppressed, and wasMirrorSwapTriggeredThisTick can report the swap.
        KNOCKBACK_SUPPRESSION_TICK.put(caster.m_20148_(), now);
        SUCCESSFUL_SWAP_TICK.put(new DamagePair(caster.m_20148_(), actor.m_20148_()), now);
        // The water ring is centred on the position the owner left, not on the destination.
        MirrorWaterCloneEffects.applyWaterRingKnockback(level, caster, casterOrigin);
        MirrorWaterCloneEffects.spawnSwapFeedback(level, caster, casterOrigin, cloneOrigin);
        MirrorWaterCloneVisualPacket.send(level, caster,
            MirrorWaterCloneVisualPacket.Event.SWAPPED, casterOrigin, cloneOrigin,
            clone.visualSeed());
        if (caster instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation.mirror_water_clone.triggered"), true);
        }
        // NPC owners remember the attacker after a successful swap as well as after each failure
        // handled by notifyFailure.
        rememberThreat(caster, actor);
        return true;
    }

    /**
     * Runs at highest priority. If the hit is fully absorbed or triggers a swap, the event is
     * cancelled with zero health loss.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        // Hits that are already cancelled or zero or negative are left alone, so neither the armor
        // nor the clone reacts to them.
        if (event.isCanceled() || event.getAmount() <= 0.0F) {
            return;
        }
        LivingEntity target = event.getEntity();
        // The resolved actor may be null; tryInterceptExternalHealthLoss then returns false, but
        // the armor calls still receive it.
        Entity actor = SoulStateHandler.resolveDamageActor(event.getSource());
        // Frost mirror armor reacts and absorbs first; a fully absorbed hit never reaches the
        // clone threshold check.
        FrostMirrorArmorHandler.tryNpcReactiveCast(target, actor);
        FrostMirrorArmorHandler.AbsorptionResult armorAbsorption =
            FrostMirrorArmorHandler.absorbFinalHealthLoss(target, actor, event.getAmount());
        float remainingAfterArmor = armorAbsorption.remaining();
        if (remainingAfterArmor <= 0.0F) {
            event.setAmount(0.0F);
            event.setCanceled(true);
            return;
        }
        // The reduced amount is written before the swap check so later listeners see the
        // post-armor value when no swap happens.
        event.setAmount(remainingAfterArmor);
        if (tryInterceptExternalHealthLoss(target, actor, remainingAfterArmor)) {
            event.setAmount(0.0F);
            event.setCanceled(true);
            return;
        }
        // Runs only for hits that survive both the armor and the clone check.
        GoldenCoreDaoEffectHandler.appendHeavenTrueDamageAfterBaseRuling(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingKnockBack(LivingKnockBackEvent event) {
        LivingEntity caster = event.getEntity();
        if (!(caster.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Long protectedTick =
            KNOCKBACK_SUPPRESSION_TICK.get(caster.m_20148_());
        // The entry is removed as it is used, so at most one knockback event per swap is
        // cancelled. Entries from older ticks never match.
        if (protectedTick != null && protectedTick == level.m_46467_()) {
            KNOCKBACK_SUPPRESSION_TICK.remove(caster.m_20148_(), protectedTick);
            event.setCanceled(true);
        }
    }

    public static Settlement finish(@Nullable MirrorWaterCloneEntity clone,
            @Nullable ReleaseReason reason) {
        return finish(clone, reason, null);
    }

    /**
     * Terminal cleanup. Only the call that wins the release transition settles the clone;
     * later calls receive {@link Settlement#EMPTY}.
     */
    public static Settlement finish(@Nullable MirrorWaterCloneEntity clone,
            @Nullable ReleaseReason reason, @Nullable Vec3 releasePosition) {
        if (clone == null || !clone.isActivePhase()) {
            return Settlement.EMPTY;
        }
        // ACTIVE is the reason carried by Settlement.EMPTY, so a null or ACTIVE request is
        // recorded as OWNER_LOST.
        ReleaseReason candidate =
            reason == null || reason == ReleaseReason.ACTIVE
                ? ReleaseReason.OWNER_LOST : reason;
        // The owner is resolved before beginRelease and the index removals, because both lookups
        // depend on entries that are cleared below.
        LivingEntity owner = null;
        UUID ownerId = clone.ownerUuid();
        if (ownerId != null) {
            owner = ACTIVE_OWNERS.get(ownerId);
        }
        if (owner == null && clone.m_9236_() instanceof ServerLevel level) {
            owner = clone.owner(level);
        }
        // Captured before unregisterEffect removes the mapping. It ensures the live-owner entry is
        // dropped only when this clone was the owner's current one, not when a replaced older
        // clone settles.
        boolean wasCurrent = ownerId != null
            && ACTIVE_BY_OWNER.get(ownerId) == clone;
        // beginRelease decides which concurrent caller wins. Losers get EMPTY and perform none of
        // the cleanup below.
        if (!clone.beginRelease(candidate, releasePosition)) {
            return Settlement.EMPTY;
        }
        if (clone.m_9236_() instanceof ServerLevel level) {
            unregisterEffect(level, clone);
            MirrorWaterCloneEffects.ensureForcedChunk(level, clone);
        }
        if (ownerId != null) {
            ACTIVE_BY_OWNER.remove(ownerId, clone);
            if (wasCurrent) {
                ACTIVE_OWNERS.remove(ownerId);
            }
        }
        // A TRIGGERED release gets no dissolve effect, because trySwap sends its own swap feedback
        // instead.
        if (owner != null && clone.m_9236_() instanceof ServerLevel level
                && candidate != ReleaseReason.TRIGGERED
                && MirrorWaterCloneEffects.shouldBroadcastDissolve(candidate)) {
            MirrorWaterCloneEffects.spawnDissolveFeedback(
                level, owner, clone.m_20182_(), candidate);
            MirrorWaterCloneVisualPacket.send(level, owner,
                MirrorWaterCloneVisualPacket.Event.DISSIPATED, owner.m_20182_(),
                clone.m_20182_(), clone.visualSeed());
        }
        if (candidate == ReleaseReason.EXPIRED && owner instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation.mirror_water_clone.expired"), true);
        }
        // Only test cleanup and server stop remove the entity here.
        if (candidate == ReleaseReason.TEST_CLEANUP
                || candidate == ReleaseReason.SERVER_STOPPING) {
            releaseForcedChunk(clone);
            clone.m_146870_();
        }
        return new Settlement(true, candidate);
    }

    public static void releaseForcedChunk(@Nullable MirrorWaterCloneEntity clone) {
        MirrorWaterCloneEffects.releaseForcedChunk(clone);
    }

    /**
     * Indexes an active clone. Only one clone per owner is kept: an older one is released as
     * replaced after the index is updated.
     */
    static void registerEffect(ServerLevel level, MirrorWaterCloneEntity clone,
            @Nullable LivingEntity caster) {
        // Inactive clones are never indexed, so a clone that has begun release cannot be added
        // back by a late controller tick.
        if (level == null || clone == null || !clone.isActivePhase()) {
            return;
        }
        ACTIVE_EFFECTS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet()).add(clone);
        UUID ownerId = clone.ownerUuid();
        if (ownerId == null) {
            return;
        }
        // put returns the displaced clone. Inside finish for that clone, wasCurrent is false, so
        // the new clone's owner entries are kept.
        MirrorWaterCloneEntity previous = ACTIVE_BY_OWNER.put(ownerId, clone);
        if (caster != null) {
            ACTIVE_OWNERS.put(ownerId, caster);
        }
        if (previous != null && previous != clone && previous.isActivePhase()) {
            finish(previous, ReleaseReason.REPLACED);
        }
    }

    /**
     * The two-argument remove means the live-owner entry is cleared only if this clone was still
     * the owner's current one.
     */
    static void unregisterEffect(ServerLevel level, MirrorWaterCloneEntity clone) {
        Set<MirrorWaterCloneEntity> levelActions = ACTIVE_EFFECTS.get(level.m_46472_());
        if (levelActions != null) {
            levelActions.remove(clone);
        }
        UUID ownerId = clone.ownerUuid();
        if (ownerId != null && ACTIVE_BY_OWNER.remove(ownerId, clone)) {
            ACTIVE_OWNERS.remove(ownerId);
        }
    }

    /**
     * Clears the owner's index entries even when there is no clone or when finish lost the release
     * race and returned EMPTY.
     */
    static Settlement finishOwner(LivingEntity caster, ReleaseReason reason) {
        if (caster == null) {
            return Settlement.EMPTY;
        }
        MirrorWaterCloneEntity clone = ACTIVE_BY_OWNER.get(caster.m_20148_());
        Settlement settlement = clone == null ? Settlement.EMPTY : finish(clone, reason);
        if (clone != null) {
            ACTIVE_BY_OWNER.remove(caster.m_20148_(), clone);
        } else {
            ACTIVE_BY_OWNER.remove(caster.m_20148_());
        }
        ACTIVE_OWNERS.remove(caster.m_20148_());
        return settlement;
    }

    private static void notifyFailure(LivingEntity caster, Entity actor, String key) {
        if (caster instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_(key), true);
        }
        rememberThreat(caster, actor);
    }

    /**
     * Only NPC owners react, and only to a living actor other than themselves.
     */
    private static void rememberThreat(LivingEntity caster, Entity actor) {
        if (caster instanceof WanderingCultivatorEntity npc
                && actor instanceof LivingEntity living && actor != caster) {
            npc.rememberDamageThreat(living);
        }
    }

    public static Settlement finishOwnerForGameTest(LivingEntity caster,
            ReleaseReason reason) {
        return finishOwner(caster, reason);
    }

    /** GameTest-only: clears the active clone state of one owner. */
    public static void resetOwnerForGameTest(@Nullable LivingEntity caster) {
        if (caster == null) {
            return;
        }
        // finishOwner settles and removes the clone. The removals that follow also clear the tick
        // records, including swaps in which this entity was the damaged target.
        finishOwner(caster, ReleaseReason.TEST_CLEANUP);
        ACTIVE_BY_OWNER.remove(caster.m_20148_());
        ACTIVE_OWNERS.remove(caster.m_20148_());
        KNOCKBACK_SUPPRESSION_TICK.remove(caster.m_20148_());
        SUCCESSFUL_SWAP_TICK.keySet().removeIf(pair ->
            pair.targetId().equals(caster.m_20148_()));
    }

    /** GameTest-only: number of active clones indexed for the dimension. */
    public static int activeCountForGameTest(ServerLevel level) {
        Set<MirrorWaterCloneEntity> levelActions =
            level == null ? null : ACTIVE_EFFECTS.get(level.m_46472_());
        if (levelActions == null) {
            return 0;
        }
        // Counts only clones still in the active phase, since released clones may stay in the set
        // until the next cast prunes them.
        return (int) levelActions.stream()
            .filter(MirrorWaterCloneEntity::isActivePhase).count();
    }

    /** GameTest-only full dimension cleanup, including entities found by a scan. */
    public static void clearForGameTest(@Nullable ServerLevel level) {
        if (level == null) {
            return;
        }
        // The dimension's set is detached first, and a copy is iterated, so entries removed by
        // finish do not disturb the loop.
        Set<MirrorWaterCloneEntity> levelActions = ACTIVE_EFFECTS.remove(level.m_46472_());
        if (levelActions != null) {
            for (MirrorWaterCloneEntity clone : new ArrayList<>(levelActions)) {
                finish(clone, ReleaseReason.TEST_CLEANUP);
                releaseForcedChunk(clone);
            }
        }
        // Entities are copied to a list first, so clones can be removed inside the loop without
        // changing what is being iterated.
        List<Entity> entities = new ArrayList<>();
        level.m_8583_().forEach(entities::add);
        for (Entity entity : entities) {
            if (entity instanceof MirrorWaterCloneEntity clone) {
                if (clone.isActivePhase()) {
                    finish(clone, ReleaseReason.TEST_CLEANUP);
                }
                releaseForcedChunk(clone);
                clone.m_146870_();
            }
            // Each living entity found in the scan has its owner state and tick records cleared.
            if (entity instanceof LivingEntity living) {
                resetOwnerForGameTest(living);
            }
        }
        // Removes any owner entries still pointing at entities in this level.
        ACTIVE_BY_OWNER.entrySet().removeIf(entry ->
            entry.getValue().m_9236_() == level);
        ACTIVE_OWNERS.entrySet().removeIf(entry ->
            entry.getValue().m_9236_() == level);
        // The tick maps are cleared for every dimension, not only for this level.
        KNOCKBACK_SUPPRESSION_TICK.clear();
        SUCCESSFUL_SWAP_TICK.clear();
    }

    /**
     * SUCCESS also means "passed" when it is returned by preflight.
     */
    public enum FailureReason { SUCCESS, INVALID_CASTER, CASTER_LOCKED,
        UNSAFE_PLACEMENT, CAPACITY_REACHED, SPAWN_REJECTED }

    /**
     * effect is null on failure; replaced reports whether an earlier active clone existed for the
     * caster.
     */
    public record CastResult(boolean success, FailureReason reason,
            @Nullable MirrorWaterCloneEntity effect, boolean replaced) {
        static CastResult failure(FailureReason reason) {
            return new CastResult(false, reason, null, false);
        }

        public @Nullable MirrorWaterCloneEntity effect() { return effect; }
    }

    /**
     * settled is true only for the single finish call that won the release. EMPTY carries ACTIVE
     * as a placeholder reason.
     */
    public record Settlement(boolean settled, ReleaseReason reason) {
        public static final Settlement EMPTY =
            new Settlement(false, ReleaseReason.ACTIVE);
    }

    /**
     * The damaged entity comes first and the damage actor second; resetOwnerForGameTest matches on
     * targetId only.
     */
    record DamagePair(UUID targetId, UUID actorId) {}
}
