/*
 * Manages a per-owner frost armor effect on the server: cast attempts create or refresh a
 * FrostMirrorArmorEntity, incoming health loss is drained from it, and finish settles it once,
 * spawning a fan or ring of shards only when it breaks. Three static maps hold the live state: a
 * per-dimension set used for the capacity cap, an owner-UUID-to-effect map that allows one effect
 * per owner, and an owner-UUID-to-entity map used to reach the owner when settling. registerEffect
 * fills these maps, while finish, finishOwner and cleanupStaleController empty them. Forge
 * listeners feed the same paths on attack, death, logout, dimension change, level unload and
 * server shutdown. A speed modifier keyed by a fixed UUID is added while the armor is active and
 * removed on settlement and on player login, clone and respawn.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.FrostMirrorArmorEntity;
import com.teldavo.cultivation.entity.FrostMirrorShardEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side lifecycle for Frost Mirror Armor: casting, damage absorption, settlement with retaliation shards,
 * and the owner's movement-speed penalty.
 *
 * <p>Settlement is idempotent: the terminal state is stored on the entity before any side effects run, so
 * repeated or re-entrant calls cannot settle the same effect twice.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FrostMirrorArmorHandler {
    /** Single absorption pool. */
    public static final float ABSORPTION_POOL = 60.0F;
    public static final int ACTIVE_DURATION_TICKS = 500;
    /**
     * Shards spawned per break; the directional fan spreads 60 degrees over SHARD_COUNT - 1 gaps,
     * so 16 shards sit 4 degrees apart.
     */
    public static final int SHARD_COUNT = 16;
    /** Base damage of each retaliatory shard before spell scaling. */
    public static final float BASE_SHARD_DAMAGE = 10.0F;
    /** Multiplicative movement-speed penalty while the armor is active. */
    public static final double MOVEMENT_SPEED_PENALTY = -0.1D;

    /**
     * Cap on tracked effects per dimension key; cast prunes removed, settled or relocated entries
     * before comparing, so only live effects count toward the 128.
     */
    private static final int MAX_EFFECTS_PER_DIMENSION = 128;
    /**
     * The fixed UUID lets ensure, has and remove all address the same modifier across calls, and
     * lets the player lifecycle hooks strip a leftover one.
     */
    private static final UUID MOVEMENT_SPEED_MODIFIER_UUID =
            UUID.fromString("f1057a01-1143-4a11-8400-000000000010");
    /**
     * Shared modifier instance; MULTIPLY_TOTAL with -0.1 multiplies final speed by 0.9, so a speed
     * of 0.1 becomes 0.09.
     */
    private static final AttributeModifier MOVEMENT_SPEED_MODIFIER = new AttributeModifier(
            MOVEMENT_SPEED_MODIFIER_UUID,
            "Frost Mirror Armor movement speed",
            MOVEMENT_SPEED_PENALTY,
            AttributeModifier.Operation.MULTIPLY_TOTAL);

    /**
     * Per-dimension sets of effects in the active phase, built from concurrent key sets; entries
     * can linger until the next level tick or cast prunes them, so readers filter on removal,
     * phase and level.
     */
    private static final Map<ResourceKey<Level>, Set<FrostMirrorArmorEntity>> ACTIVE_EFFECTS =
            new ConcurrentHashMap<>();
    /** Active effect per owner UUID; at most one per owner. */
    private static final Map<UUID, FrostMirrorArmorEntity> ACTIVE_BY_OWNER = new ConcurrentHashMap<>();
    /** Owner entity per owner UUID, used when settling. */
    private static final Map<UUID, LivingEntity> ACTIVE_OWNERS = new ConcurrentHashMap<>();

    /**
     * Cast outcome codes; only SUCCESS comes with a non-null effect in CastResult.
     */
    public enum FailureReason {
        SUCCESS, INVALID_CASTER, CASTER_LOCKED, CAPACITY_REACHED, SPAWN_REJECTED
    }

    /** Outcome of a cast attempt. */
    public record CastResult(
            boolean success,
            FailureReason reason,
            @Nullable FrostMirrorArmorEntity effect,
            boolean refreshed) {
        /**
         * A failed cast never carries an effect and is never a refresh.
         */
        static CastResult failure(FailureReason reason) {
            return new CastResult(false, reason, null, false);
        }

        /**
         * Redeclares the record accessor only to mark that it can return null.
         */
        @Nullable
        public FrostMirrorArmorEntity effect() {
            return effect;
        }
    }

    /**
     * remaining is the health loss left for the caller to apply, absorbed is the part the shield
     * took, and broke is whether the pool was empty after this hit, which triggers a BROKEN
     * settlement.
     */
    public record AbsorptionResult(float remaining, float absorbed, boolean broke) {
    }

    /**
     * Outcome of finish; settled is false when the effect was absent, already past its active
     * phase, or its release could not begin.
     */
    public record Settlement(boolean settled, FrostMirrorArmorEntity.ReleaseReason reason, int spawnedShards) {
        /**
         * Shared no-op result; its ACTIVE reason marks that nothing was settled.
         */
        public static final Settlement EMPTY = new Settlement(
                false, FrostMirrorArmorEntity.ReleaseReason.ACTIVE, 0);
    }

    private FrostMirrorArmorHandler() {
    }

    /**
     * The cast runs before the null check, so a null caster still gets the INVALID_CASTER result
     * from preflight; otherwise a message key is chosen from the reason and sent to the caster
     * through m_5661_.
     */
    public static CastResult castPlayer(@Nullable ServerPlayer caster) {
        CastResult result = cast(caster);
        if (caster == null) {
            return result;
        }
        // Refresh and first activation use different keys, while CAPACITY_REACHED and
        // SPAWN_REJECTED share one.
        switch (result.reason) {
            case SUCCESS -> caster.m_5661_(
                    Component.m_237115_(result.refreshed
                            ? "message.teldavo_cultivation.frost_mirror_armor.refreshed"
                            : "message.teldavo_cultivation.frost_mirror_armor.activated"), true);
            case CASTER_LOCKED -> caster.m_5661_(
                    Component.m_237115_("message.teldavo_cultivation.frost_mirror_armor.locked"), true);
            case CAPACITY_REACHED, SPAWN_REJECTED -> caster.m_5661_(
                    Component.m_237115_("message.teldavo_cultivation.frost_mirror_armor.unavailable"), true);
            case INVALID_CASTER -> {
                // No message for an invalid caster.
            }
        }
        return result;
    }

    /**
     * NPC casts send no message and go straight to the shared cast path.
     */
    public static CastResult castNpc(@Nullable WanderingCultivatorEntity caster) {
        return cast(caster);
    }

    /**
     * A talisman's cast: the spell's own armor (the damage, duration and cleanse modifiers do not
     * reach it).
     */
    public static CastResult cast(@Nullable LivingEntity caster, int damageMultiplier, int durationMultiplier,
            int cleanseApplications) {
        return cast(caster);
    }

    /**
     * Either refreshes the caster's existing active effect or spawns a new one. Both paths then
     * re-register it, reapply the speed modifier, clear cold impairments and play feedback, in
     * that order.
     */
    public static CastResult cast(@Nullable LivingEntity caster) {
        FailureReason failure = preflight(caster);
        if (failure != FailureReason.SUCCESS) {
            return CastResult.failure(failure);
        }

        // This cast cannot fail, because preflight returns SUCCESS only when the caster's m_9236_
        // is a ServerLevel.
        ServerLevel level = (ServerLevel) caster.m_9236_();
        // An owner holds at most one effect, so a repeat cast renews it with a fresh non-zero seed
        // instead of spawning a second one; the refresh path skips the capacity check.
        FrostMirrorArmorEntity existing = activeEffect(caster);
        if (existing != null) {
            existing.refresh(nonZeroSeed(caster.m_217043_().m_188502_()));
            // Re-registering with the caster stores the current owner entity, which may differ
            // from the one recorded earlier for this UUID.
            registerEffect(level, existing, caster);
            ensureMovementModifier(caster);
            clearColdImpairments(caster);
            spawnActivationFeedback(level, caster, true);
            return new CastResult(true, FailureReason.SUCCESS, existing, true);
        }

        // Prune before counting, so effects that were removed, left the active phase or changed
        // level do not use up capacity.
        Set<FrostMirrorArmorEntity> effects =
                ACTIVE_EFFECTS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        effects.removeIf(candidate -> candidate.m_213877_()
                || !candidate.isActivePhase()
                || candidate.m_9236_() != level);
        if (effects.size() >= MAX_EFFECTS_PER_DIMENSION) {
            return CastResult.failure(FailureReason.CAPACITY_REACHED);
        }

        // A null entity and a rejected add both report SPAWN_REJECTED; an entity that was
        // configured but not added is discarded so it does not linger.
        FrostMirrorArmorEntity effect = ModEntities.FROST_MIRROR_ARMOR.get().m_20615_(level);
        if (effect == null) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // configure runs before the add so the entity is already tied to its owner when it enters
        // the level.
        effect.configure(caster, nonZeroSeed(caster.m_217043_().m_188502_()));
        if (!level.m_7967_(effect)) {
            effect.m_146870_();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // Registration follows a successful add; if an earlier effect is still mapped to this
        // owner, registerEffect settles it.
        registerEffect(level, effect, caster);
        ensureMovementModifier(caster);
        clearColdImpairments(caster);
        spawnActivationFeedback(level, caster, false);
        return new CastResult(true, FailureReason.SUCCESS, effect, false);
    }

    /**
     * Returns the first failing check. INVALID_CASTER covers a null, removed or non-server caster,
     * or one whose m_6084_ is false. CASTER_LOCKED follows if any of four other handlers reports a
     * lock, stop, action lock or imprisonment.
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
        return FailureReason.SUCCESS;
    }

    /**
     * Whether an NPC may cast the armor in response to the given attacker.
     */
    public static boolean canCastAtTarget(@Nullable WanderingCultivatorEntity caster, @Nullable LivingEntity target) {
        // Every check must pass: the target is not the caster, passes m_6084_, is not removed,
        // shares the caster's level, and is allowed by the soul-state and sect rules, and the
        // caster passes preflight.
        return caster != null
                && target != null
                && target != caster
                && target.m_6084_()
                && !target.m_213877_()
                && target.m_9236_() == caster.m_9236_()
                && SoulStateHandler.canOrdinaryAffect(caster, target)
                && SectCombatHandler.canTargetOffensiveEffect(caster, target)
                && preflight(caster) == FailureReason.SUCCESS;
    }

    /**
     * Lets an NPC that knows the spell cast it in reaction to an attacker.
     */
    public static void tryNpcReactiveCast(@Nullable LivingEntity target, @Nullable Entity actor) {
        // Returns early unless the victim is a WanderingCultivatorEntity that knows the spell and
        // has no active armor, and it was hit by a different living actor that canCastAtTarget
        // accepts. The isActive check also clears a stale mapping as a side effect.
        if (!(target instanceof WanderingCultivatorEntity npc)
                || !(actor instanceof LivingEntity attacker)
                || actor == target
                || !NpcSpellCaster.knows(npc, Spell.FROST_MIRROR_ARMOR)
                || isActive(npc)
                || !canCastAtTarget(npc, attacker)) {
            return;
        }
        // The cast goes through NpcSpellCaster rather than cast() directly; the attacker is
        // recorded as a threat only when the outcome reports success.
        NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(npc, Spell.FROST_MIRROR_ARMOR, attacker);
        if (outcome.success()) {
            npc.rememberDamageThreat(attacker);
        }
    }

    /**
     * Returns the owner's mapped effect only if it is not removed, is still in its active phase
     * and shares the owner's level. Any other mapped effect is cleaned up on the spot, so plain
     * queries also purge stale state.
     */
    @Nullable
    public static FrostMirrorArmorEntity activeEffect(@Nullable LivingEntity owner) {
        if (owner == null) {
            return null;
        }
        FrostMirrorArmorEntity effect = ACTIVE_BY_OWNER.get(owner.m_20148_());
        if (effect != null && !effect.m_213877_() && effect.isActivePhase()
                && effect.m_9236_() == owner.m_9236_()) {
            return effect;
        }
        if (effect != null) {
            cleanupStaleController(effect, owner);
        }
        return null;
    }

    /**
     * Has the same cleanup side effect as activeEffect.
     */
    public static boolean isActive(@Nullable LivingEntity owner) {
        return activeEffect(owner) != null;
    }

    /**
     * Zero when there is no active effect, so callers need no null check.
     */
    public static float remainingAbsorption(@Nullable LivingEntity owner) {
        FrostMirrorArmorEntity effect = activeEffect(owner);
        return effect == null ? 0.0F : effect.getRemainingAbsorption();
    }

    /**
     * Removes only the remaining shield amount before character damage is applied.
     *
     * <p>The overflow is returned to the caller. Non-finite or non-positive losses are reported as zero without
     * touching absorption. Exhausting the pool breaks the armor and releases the retaliation shards.
     */
    public static AbsorptionResult absorbFinalHealthLoss(
            @Nullable LivingEntity target,
            @Nullable Entity actor,
            float finalHealthLoss) {
        // For an invalid target, a finite positive loss comes back whole as the remainder and the
        // effect is never touched.
        if (target == null
                || !target.m_6084_()
                || target.m_213877_()
                || !(target.m_9236_() instanceof ServerLevel level)
                || !Float.isFinite(finalHealthLoss)
                || finalHealthLoss <= 0.0F) {
            float safeRemainder = Float.isFinite(finalHealthLoss) ? Math.max(0.0F, finalHealthLoss) : 0.0F;
            return new AbsorptionResult(safeRemainder, 0.0F, false);
        }

        FrostMirrorArmorEntity effect = activeEffect(target);
        if (effect == null) {
            return new AbsorptionResult(finalHealthLoss, 0.0F, false);
        }

        // Example: if absorb reports 10 of a 25 loss, remaining is 15 and goes back to the caller;
        // absorbing all 25 leaves 0.
        float absorbed = effect.absorb(finalHealthLoss);
        float remaining = Math.max(0.0F, finalHealthLoss - absorbed);
        if (remaining <= 0.0F) {
            remaining = 0.0F;
        }
        if (absorbed > 0.0F) {
            // Hit feedback switches to its cracked variant once at most 30 points remain, which is
            // half of ABSORPTION_POOL.
            spawnHitFeedback(level, target, absorbed, effect.getRemainingAbsorption() <= 30.0F);
        }
        // The break is judged by the pool left after this hit, so the hit that drains the pool is
        // also the one that settles it.
        boolean broke = effect.getRemainingAbsorption() <= 0.0F;
        if (broke) {
            Vec3 direction = null;
            if (actor != null && actor != target) {
                // The direction runs from the target's m_20191_().m_82399_() point to the actor's.
                // With no actor, a self-hit, or a vector whose m_165925_ is below 1e-8, it stays
                // null and finish receives no direction.
                Vec3 towardAttacker = actor.m_20191_().m_82399_().m_82546_(
                        target.m_20191_().m_82399_());
                if (towardAttacker.m_165925_() >= 0.00000001D) {
                    direction = towardAttacker;
                }
            }
            // finish runs inside the damage path, so shards and the broken message come before the
            // caller applies the overflow.
            finish(effect, FrostMirrorArmorEntity.ReleaseReason.BROKEN, direction);
        }
        return new AbsorptionResult(remaining, absorbed, broke);
    }

    /** Called on each controller tick to keep the effect registered and the owner's modifiers applied. */
    public static void onControllerTick(
            ServerLevel level,
            FrostMirrorArmorEntity effect,
            LivingEntity owner) {
        // Only effects in the active phase re-assert state each tick, so a late tick cannot re-add
        // a modifier that finish removed.
        if (level == null || effect == null || owner == null || !effect.isActivePhase()) {
            return;
        }
        // Re-registering every tick restores any map entries that were dropped elsewhere.
        registerEffect(level, effect, owner);
        ensureMovementModifier(owner);
        clearColdImpairments(owner);
    }

    /**
     * Idempotent authoritative settlement. Passing a null or non-final reason maps to OWNER_LOST.
     *
     * @param breakDirection optional direction from owner toward the attacker; it is used as the shard fan center.
     */
    public static Settlement finish(
            @Nullable FrostMirrorArmorEntity effect,
            @Nullable FrostMirrorArmorEntity.ReleaseReason reason,
            @Nullable Vec3 breakDirection) {
        // A missing or already-settled effect returns EMPTY at once; this is the first guard
        // against settling twice.
        if (effect == null || !effect.isActivePhase()) {
            return Settlement.EMPTY;
        }
        FrostMirrorArmorEntity.ReleaseReason terminal = reason == null || reason == FrostMirrorArmorEntity.ReleaseReason.ACTIVE
                ? FrostMirrorArmorEntity.ReleaseReason.OWNER_LOST
                : reason;
        UUID ownerId = effect.ownerUuid();
        FrostMirrorArmorEntity mappedEffect = ownerId == null ? null : ACTIVE_BY_OWNER.get(ownerId);
        // ownsOwnerState is false when the owner UUID already maps to a different effect, for
        // example one registered by a newer cast. In that case this settlement leaves the newer
        // effect's map entries and speed modifier alone.
        boolean ownsOwnerState = ownerId == null || mappedEffect == null || mappedEffect == effect;
        // The owner comes from ACTIVE_OWNERS first and falls back to effect.owner(level) only when
        // the map has no entry.
        LivingEntity owner = ownerId == null ? null : ACTIVE_OWNERS.get(ownerId);
        if (owner == null && effect.m_9236_() instanceof ServerLevel level) {
            owner = effect.owner(level);
        }
        boolean loadedPresentationEnding = owner != null && !owner.m_213877_() && !effect.m_213877_()
                && (terminal == FrostMirrorArmorEntity.ReleaseReason.BROKEN
                || terminal == FrostMirrorArmorEntity.ReleaseReason.EXPIRED);
        if (loadedPresentationEnding) {
            // Move the effect to the owner's current position for the break/expiry presentation.
            effect.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        }

        // Persist the terminal state before any side effects so re-entrant calls return early.
        if (!effect.beginRelease(terminal, breakDirection)) {
            // A false return means release has already begun, so no side effect runs twice.
            return Settlement.EMPTY;
        }

        // remove(ownerId, effect) drops the entry only if it still points at this effect.
        if (ownerId != null && ownsOwnerState) {
            ACTIVE_BY_OWNER.remove(ownerId, effect);
            ACTIVE_OWNERS.remove(ownerId);
        }
        if (effect.m_9236_() instanceof ServerLevel level) {
            unregisterEffect(level, effect);
        }
        // The modifier is keyed by a single UUID, so it is removed only when this effect owns the
        // owner's state.
        if (owner != null && ownsOwnerState) {
            removeMovementModifier(owner);
        }

        // Only BROKEN spawns shards. EXPIRED plays its own feedback, and every other reason ends
        // with no feedback, no message and zero shards.
        int spawnedShards = 0;
        if (terminal == FrostMirrorArmorEntity.ReleaseReason.BROKEN
                && owner != null && effect.m_9236_() instanceof ServerLevel level) {
            // The direction is read back from the effect rather than the breakDirection argument,
            // so whatever beginRelease stored is what aims the fan.
            spawnedShards = spawnRetaliation(
                    level, effect, owner, effect.hasDirectionalBreak() ? effect.getBreakDirection() : null);
            spawnBreakFeedback(level, owner);
        } else if (terminal == FrostMirrorArmorEntity.ReleaseReason.EXPIRED
                && owner != null && effect.m_9236_() instanceof ServerLevel level) {
            spawnExpiryFeedback(level, owner);
        }

        if (owner instanceof ServerPlayer player) {
            if (terminal == FrostMirrorArmorEntity.ReleaseReason.BROKEN) {
                player.m_5661_(
                        Component.m_237115_("message.teldavo_cultivation.frost_mirror_armor.broken"), true);
            } else if (terminal == FrostMirrorArmorEntity.ReleaseReason.EXPIRED) {
                player.m_5661_(
                        Component.m_237115_("message.teldavo_cultivation.frost_mirror_armor.expired"), true);
            }
        }
        // Only test cleanup and server stop discard the effect entity here; other reasons leave it
        // in place after its release has begun.
        if (terminal == FrostMirrorArmorEntity.ReleaseReason.TEST_CLEANUP
                || terminal == FrostMirrorArmorEntity.ReleaseReason.SERVER_STOPPING) {
            effect.m_146870_();
        }
        return new Settlement(true, terminal, spawnedShards);
    }

    /**
     * Exposes the fixed UUID so other code can recognise this modifier.
     */
    public static UUID movementSpeedModifierUuid() {
        return MOVEMENT_SPEED_MODIFIER_UUID;
    }

    /**
     * Checks by UUID only, whatever the modifier's amount or operation.
     */
    public static boolean hasMovementSpeedModifier(@Nullable LivingEntity owner) {
        if (owner == null) {
            return false;
        }
        AttributeInstance speed = owner.m_21051_(Attributes.f_22279_);
        return speed != null && speed.m_22111_(MOVEMENT_SPEED_MODIFIER_UUID) != null;
    }

    /**
     * An existing modifier that already matches MULTIPLY_TOTAL and -0.1 within 1e-9 is left alone;
     * any other modifier with this UUID is removed and replaced with the shared instance.
     */
    private static void ensureMovementModifier(LivingEntity owner) {
        AttributeInstance speed = owner.m_21051_(Attributes.f_22279_);
        // Owners for which m_21051_ returns no instance get no penalty.
        if (speed == null) {
            return;
        }
        AttributeModifier existing = speed.m_22111_(MOVEMENT_SPEED_MODIFIER_UUID);
        if (existing != null
                && existing.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL
                && Math.abs(existing.m_22218_() - MOVEMENT_SPEED_PENALTY) <= 1.0E-9D) {
            return;
        }
        if (existing != null) {
            speed.m_22120_(MOVEMENT_SPEED_MODIFIER_UUID);
        }
        speed.m_22118_(MOVEMENT_SPEED_MODIFIER);
    }

    /**
     * Accepts null, so lifecycle hooks and cleanup paths can pass whatever owner they resolved.
     */
    public static void removeMovementModifier(@Nullable LivingEntity owner) {
        if (owner == null) {
            return;
        }
        AttributeInstance speed = owner.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            speed.m_22120_(MOVEMENT_SPEED_MODIFIER_UUID);
        }
    }

    /**
     * Removes the MobEffects.f_19597_ effect and resets the m_146888_ counter, writing zero only
     * when it is non-zero; cast, refresh and every controller tick call this.
     */
    private static void clearColdImpairments(LivingEntity owner) {
        owner.m_21195_(MobEffects.f_19597_);
        if (owner.m_146888_() != 0) {
            owner.m_146917_(0);
        }
    }

    /**
     * Adds the effect to its dimension set and maps its owner UUID to it. If this displaces a
     * different effect still in its active phase, the older one is settled as OWNER_LOST. Because
     * the map already points at the new effect, that settlement sees ownsOwnerState as false and
     * keeps the owner's entries and modifier.
     */
    private static void registerEffect(ServerLevel level, FrostMirrorArmorEntity effect, @Nullable LivingEntity owner) {
        if (level == null || effect == null || !effect.isActivePhase()) {
            return;
        }
        ACTIVE_EFFECTS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet()).add(effect);
        UUID ownerId = effect.ownerUuid();
        if (ownerId == null) {
            return;
        }
        FrostMirrorArmorEntity previous = ACTIVE_BY_OWNER.put(ownerId, effect);
        // A null owner, as onEntityJoin passes, keeps any owner entity already stored.
        if (owner != null) {
            ACTIVE_OWNERS.put(ownerId, owner);
        }
        if (previous != null && previous != effect && previous.isActivePhase()) {
            finish(previous, FrostMirrorArmorEntity.ReleaseReason.OWNER_LOST, null);
        }
    }

    /**
     * Touches only the per-dimension set; callers handle the owner maps.
     */
    private static void unregisterEffect(ServerLevel level, FrostMirrorArmorEntity effect) {
        Set<FrostMirrorArmorEntity> effects = ACTIVE_EFFECTS.get(level.m_46472_());
        if (effects != null) {
            effects.remove(effect);
        }
    }

    /**
     * Drops an effect that failed activeEffect's checks from its dimension set, then clears owner
     * state only if this effect was the mapped one or nothing is mapped.
     */
    private static void cleanupStaleController(
            FrostMirrorArmorEntity effect, @Nullable LivingEntity knownOwner) {
        if (effect == null) {
            return;
        }
        if (effect.m_9236_() instanceof ServerLevel level) {
            unregisterEffect(level, effect);
        }
        UUID ownerId = effect.ownerUuid();
        if (ownerId == null) {
            return;
        }
        boolean wasCurrent = ACTIVE_BY_OWNER.remove(ownerId, effect);
        // A different effect now holds this owner, so its owner entry and modifier must stay.
        if (!wasCurrent && ACTIVE_BY_OWNER.containsKey(ownerId)) {
            return;
        }
        // The owner comes from ACTIVE_OWNERS, then from the caller's knownOwner, then from a UUID
        // lookup through m_8791_ in the effect's level. If none is found, removeMovementModifier
        // receives null and does nothing.
        LivingEntity owner = ACTIVE_OWNERS.remove(ownerId);
        if (owner == null) {
            owner = knownOwner;
        }
        if (owner == null && effect.m_9236_() instanceof ServerLevel level) {
            Entity entity = level.m_8791_(ownerId);
            if (entity instanceof LivingEntity living) {
                owner = living;
            }
        }
        removeMovementModifier(owner);
    }

    /**
     * Settles whatever effect is mapped to the owner, then removes both map entries and the
     * modifier even when no effect was mapped or finish found it already settled.
     */
    private static Settlement finishOwner(
            LivingEntity owner,
            FrostMirrorArmorEntity.ReleaseReason reason) {
        if (owner == null) {
            return Settlement.EMPTY;
        }
        UUID ownerId = owner.m_20148_();
        FrostMirrorArmorEntity effect = ACTIVE_BY_OWNER.get(ownerId);
        Settlement settlement = effect == null ? Settlement.EMPTY : finish(effect, reason, null);
        ACTIVE_BY_OWNER.remove(ownerId);
        ACTIVE_OWNERS.remove(ownerId);
        removeMovementModifier(owner);
        return settlement;
    }

    /**
     * Damage is scaled once and shared by every shard. With a usable direction, the 16 shards fan
     * from -30 to +30 degrees around the direction's angle in steps of 60/15 = 4 degrees: index 0
     * sits at -30, index 7 at -2 and index 15 at +30. Without a direction they form a full ring
     * spaced 360/16 = 22.5 degrees apart.
     */
    private static int spawnRetaliation(
            ServerLevel level,
            FrostMirrorArmorEntity effect,
            LivingEntity owner,
            @Nullable Vec3 directionalCenter) {
        float damage = SpellScalingHelper.scaledDamageFloat(
                owner, Spell.FROST_MIRROR_ARMOR, BASE_SHARD_DAMAGE);
        boolean directional = directionalCenter != null && directionalCenter.m_165925_() >= 0.00000001D;
        // atan2 takes the f_82481_ and f_82479_ components in the roles that sin and cos fill in
        // the Vec3 built below, so an offset of zero points along the break direction.
        double centerAngle = directional
                ? Math.atan2(directionalCenter.f_82481_, directionalCenter.f_82479_)
                : 0.0D;
        int spawned = 0;
        for (int index = 0; index < SHARD_COUNT; index++) {
            double angle;
            if (directional) {
                double fraction = (double) index / (SHARD_COUNT - 1D);
                angle = centerAngle + Math.toRadians(-30.0D + 60.0D * fraction);
            } else {
                angle = Math.PI * 2.0D * index / SHARD_COUNT;
            }
            // index % 3 - 1 cycles through -1, 0 and 1, tilting shards by -0.055, 0 and 0.055
            // before m_82541_ is applied to the vector.
            double vertical = (index % 3 - 1) * 0.055D;
            Vec3 direction = new Vec3(Math.cos(angle), vertical, Math.sin(angle)).m_82541_();
            // A shard that cannot be created is skipped and one the level rejects is discarded;
            // only added shards count, so the total returned may be below SHARD_COUNT.
            FrostMirrorShardEntity shard = ModEntities.FROST_MIRROR_SHARD.get().m_20615_(level);
            if (shard != null) {
                // Each seed is the effect's visual seed XORed with the constant times index + 1,
                // with int overflow wrapping, so the seed changes with the index.
                shard.configure(owner, effect, damage, direction, index,
                        effect.getVisualSeed() ^ (0x9E3779B9 * (index + 1)));
                if (level.m_7967_(shard)) {
                    spawned++;
                } else {
                    shard.m_146870_();
                }
            }
        }
        return spawned;
    }

    private static void spawnActivationFeedback(
            ServerLevel level, LivingEntity owner, boolean refreshed) {
        // Player owners use the PLAYERS sound category and all other owners HOSTILE, as in the
        // other feedback helpers.
        SoundSource source = owner instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        // A refresh raises the first sound's pitch from 1.12 to 1.42, setting it apart from a
        // first activation.
        level.m_6263_(null, owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                SoundEvents.f_11986_, source, 0.72F, refreshed ? 1.42F : 1.12F);
        level.m_6263_(null, owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                SoundEvents.f_276532_, source, 0.62F, 1.48F);
        level.m_8767_(ParticleTypes.f_175821_, owner.m_20185_(),
                owner.m_20186_() + owner.m_20206_() * 0.5D, owner.m_20189_(),
                28, 0.72D, 0.92D, 0.72D, 0.045D);
    }

    /** Plays the click for one assembly piece; piece indices run from 1 to 8. */
    public static void playAssemblyPieceSound(
            ServerLevel level,
            LivingEntity owner,
            int pieceIndex) {
        // Indices outside 1 to 8 are ignored; pitch rises 0.085 per piece, from 0.985 at piece 1
        // to 1.58 at piece 8.
        if (level == null || owner == null || pieceIndex < 1 || pieceIndex > 8) {
            return;
        }
        SoundSource source = owner instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        float pitch = 0.90F + pieceIndex * 0.085F;
        level.m_6263_(null, owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.45D,
                owner.m_20189_(), SoundEvents.f_144243_, source, 0.30F, pitch);
    }

    private static void spawnHitFeedback(
            ServerLevel level,
            LivingEntity owner,
            float absorbed,
            boolean heavilyCracked) {
        // The particle count is the absorbed amount times 1.5, clamped to 4..18: absorbing 2 gives
        // 3, raised to 4, and absorbing 20 gives 30, capped at 18.
        int count = Math.max(4, Math.min(18, Mth.m_14167_(absorbed * 1.5F)));
        level.m_8767_(ParticleTypes.f_175821_, owner.m_20185_(),
                owner.m_20186_() + owner.m_20206_() * 0.58D, owner.m_20189_(),
                count, 0.40D, 0.64D, 0.40D, heavilyCracked ? 0.055D : 0.035D);
        level.m_6263_(null, owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                SoundEvents.f_11985_,
                owner instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                0.34F, heavilyCracked ? 0.88F : 1.24F);
    }

    /**
     * Plays two sounds and two particle bursts, with a wider spread and higher speed than the hit
     * or expiry bursts.
     */
    private static void spawnBreakFeedback(ServerLevel level, LivingEntity owner) {
        SoundSource source = owner instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        level.m_6263_(null, owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                SoundEvents.f_11983_, source, 0.95F, 0.72F);
        level.m_6263_(null, owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                SoundEvents.f_11913_, source, 0.34F, 1.62F);
        level.m_8767_(ParticleTypes.f_175821_, owner.m_20185_(),
                owner.m_20186_() + owner.m_20206_() * 0.52D, owner.m_20189_(),
                54, 1.75D, 1.35D, 1.75D, 0.110D);
        level.m_8767_(ParticleTypes.f_123796_, owner.m_20185_(),
                owner.m_20186_() + owner.m_20206_() * 0.48D, owner.m_20189_(),
                18, 1.10D, 0.78D, 1.10D, 0.045D);
    }

    /**
     * Expiry uses a single sound and a small, slow burst.
     */
    private static void spawnExpiryFeedback(ServerLevel level, LivingEntity owner) {
        level.m_6263_(null, owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                SoundEvents.f_144200_,
                owner instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                0.46F, 1.52F);
        level.m_8767_(ParticleTypes.f_175821_, owner.m_20185_(),
                owner.m_20186_() + owner.m_20206_() * 0.62D, owner.m_20189_(),
                20, 0.56D, 0.78D, 0.56D, 0.018D);
    }

    /**
     * HIGHEST priority lets this cancel before default-priority listeners run; events already
     * cancelled, and owners without active armor, are left alone.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.isCanceled() || !isActive(event.getEntity())) {
            return;
        }
        // Freeze damage is cancelled outright and the freeze counter reset; other damage passes through to the
        // absorption path.
        if (event.getSource().m_276093_(DamageTypes.f_268444_)
                || event.getSource().m_269533_(DamageTypeTags.f_268419_)) {
            event.getEntity().m_146917_(0);
            event.setCanceled(true);
        }
    }

    /**
     * Blocks MobEffects.f_19597_ while the armor is active, alongside clearColdImpairments, which
     * strips it at cast time and on each tick.
     */
    @SubscribeEvent
    public static void onMobEffectApplicable(MobEffectEvent.Applicable event) {
        if (event.getEffectInstance().m_19544_() == MobEffects.f_19597_
                && isActive(event.getEntity())) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Registers armor entities entering a server level without an owner entity; registerEffect
     * skips any not in the active phase, and a later cast or controller tick supplies the owner.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof FrostMirrorArmorEntity effect) {
            registerEffect(level, effect, null);
        }
    }

    /**
     * An armor entity that leaves is settled as OWNER_LOST while active, or otherwise cleaned up
     * as stale, and is dropped from the level's set either way. A living entity with active armor
     * that leaves settles through finishOwner.
     */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (event.getEntity() instanceof FrostMirrorArmorEntity effect) {
            if (effect.isActivePhase()) {
                finish(effect, FrostMirrorArmorEntity.ReleaseReason.OWNER_LOST, null);
            } else {
                cleanupStaleController(effect, null);
            }
            unregisterEffect(level, effect);
        } else if (event.getEntity() instanceof LivingEntity living && isActive(living)) {
            finishOwner(living, FrostMirrorArmorEntity.ReleaseReason.OWNER_LOST);
        }
    }

    /**
     * Prunes the level's set once per tick, in the START phase, only when f_46443_ is false, using
     * the same filter as cast.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.START || event.level.f_46443_
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        Set<FrostMirrorArmorEntity> effects =
                ACTIVE_EFFECTS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        effects.removeIf(effect -> effect.m_213877_()
                || !effect.isActivePhase()
                || effect.m_9236_() != level);
    }

    /**
     * Removes any leftover modifier with this UUID when a player logs in.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            removeMovementModifier(player);
        }
    }

    /**
     * Logout settles with LOGOUT, which spawns no shards and sends no message.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            finishOwner(player, FrostMirrorArmorEntity.ReleaseReason.LOGOUT);
        }
    }

    /**
     * Settles with DIMENSION_CHANGE, since activeEffect accepts an effect only when it shares the
     * owner's level.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        finishOwner(event.getEntity(), FrostMirrorArmorEntity.ReleaseReason.DIMENSION_CHANGE);
    }

    /**
     * Both the original and the new player entity drop the modifier, so cloning does not carry it
     * over.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        removeMovementModifier(event.getOriginal());
        removeMovementModifier(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            removeMovementModifier(player);
        }
    }

    /**
     * Runs for every dying entity; even with no mapped effect, finishOwner still clears the
     * entity's map entries and modifier.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Death settles the effect without retaliation shards.
        finishOwner(event.getEntity(), FrostMirrorArmorEntity.ReleaseReason.DEATH);
    }

    /**
     * The level's set is taken out of the map before settling, and a copy of it is iterated.
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Set<FrostMirrorArmorEntity> effects = ACTIVE_EFFECTS.remove(level.m_46472_());
        if (effects == null) {
            return;
        }
        for (FrostMirrorArmorEntity effect : new ArrayList<>(effects)) {
            finish(effect, FrostMirrorArmorEntity.ReleaseReason.LEVEL_UNLOAD, null);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Copies are iterated because finish removes entries from ACTIVE_BY_OWNER and
        // ACTIVE_OWNERS during the loop.
        for (FrostMirrorArmorEntity effect : new ArrayList<>(ACTIVE_BY_OWNER.values())) {
            finish(effect, FrostMirrorArmorEntity.ReleaseReason.SERVER_STOPPING, null);
        }
        // Any owner still in ACTIVE_OWNERS after the loop also loses the modifier before the maps
        // are cleared.
        for (LivingEntity owner : new ArrayList<>(ACTIVE_OWNERS.values())) {
            removeMovementModifier(owner);
        }
        ACTIVE_EFFECTS.clear();
        ACTIVE_BY_OWNER.clear();
        ACTIVE_OWNERS.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clear static state again in case the stopping event was not dispatched, so it does not survive into a
        // later server in the same process.
        ACTIVE_EFFECTS.clear();
        ACTIVE_BY_OWNER.clear();
        ACTIVE_OWNERS.clear();
    }

    /**
     * True while either owner map still holds an entry for this UUID.
     */
    public static boolean hasTransientOwnerStateForGameTest(@Nullable LivingEntity owner) {
        if (owner == null) {
            return false;
        }
        UUID ownerId = owner.m_20148_();
        return ACTIVE_BY_OWNER.containsKey(ownerId) || ACTIVE_OWNERS.containsKey(ownerId);
    }

    /**
     * Test endpoint that settles an owner's effect with the given reason and clears its transient state through
     * the same {@link #finish} path used by live events.
     */
    public static Settlement finishOwnerForGameTest(
            LivingEntity owner,
            FrostMirrorArmorEntity.ReleaseReason reason) {
        return finishOwner(owner, reason);
    }

    /** Test cleanup: settles and clears all transient state for an owner. */
    public static void resetOwnerForGameTest(@Nullable LivingEntity owner) {
        // finishOwner already clears these; repeating the removals leaves the owner clear whatever
        // finish did.
        if (owner == null) {
            return;
        }
        finishOwner(owner, FrostMirrorArmorEntity.ReleaseReason.TEST_CLEANUP);
        removeMovementModifier(owner);
        ACTIVE_BY_OWNER.remove(owner.m_20148_());
        ACTIVE_OWNERS.remove(owner.m_20148_());
    }

    /**
     * Test cleanup only. It settles the level's registered effects, discards effect/shard entities, and clears
     * the movement slow and transient state of every living entity in the level.
     */
    public static void clearForGameTest(ServerLevel level) {
        // Settles the registered effects first, then walks every entity from m_8583_, so armor
        // entities missing from the set are still settled, and every armor and shard entity is
        // discarded.
        if (level == null) {
            return;
        }
        Set<FrostMirrorArmorEntity> effects = ACTIVE_EFFECTS.remove(level.m_46472_());
        if (effects != null) {
            for (FrostMirrorArmorEntity effect : new ArrayList<>(effects)) {
                finish(effect, FrostMirrorArmorEntity.ReleaseReason.TEST_CLEANUP, null);
            }
        }
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof FrostMirrorArmorEntity effect) {
                if (effect.isActivePhase()) {
                    finish(effect, FrostMirrorArmorEntity.ReleaseReason.TEST_CLEANUP, null);
                }
                effect.m_146870_();
            } else if (entity instanceof FrostMirrorShardEntity shard) {
                shard.m_146870_();
            }
            if (entity instanceof LivingEntity living) {
                removeMovementModifier(living);
                ACTIVE_BY_OWNER.remove(living.m_20148_());
                ACTIVE_OWNERS.remove(living.m_20148_());
            }
        }
    }

    /**
     * Replaces a zero seed with a fixed non-zero constant; every other seed passes through
     * unchanged.
     */
    private static int nonZeroSeed(int seed) {
        return seed == 0 ? 0x46524D41 : seed;
    }
}
