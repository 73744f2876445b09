/*
 * Coordinates the Blood Flame Raiment spell on the server side. A cast passes preflight checks and
 * a cap of 128 active effects per dimension, spawns a BloodFlameRaimentEntity, and records it in
 * three static concurrent maps: effects per dimension key, effect per owner UUID, and owner entity
 * per UUID. While active, the entity calls back into applyBloodBurn and onControllerTick. Recast,
 * low health, logout, death, dimension change, level unload and server stop all route through
 * finish, which clears the maps, removes the speed modifier, applies any heal refund and asks the
 * entity to begin its release.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BloodFlameRaimentEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SmallHeartParticleEmitter;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Global coordinator for the Blood Flame Raiment spell.
 *
 * <p>Owns preflight checks, the per-dimension capacity bound, owner bookkeeping, the movement speed
 * modifier and the release settlement; the entity drives its own 200-tick lifecycle.</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BloodFlameRaimentHandler {

    /**
     * Not read anywhere in this class; exposed as public constants alongside the burn interval.
     */
    public static final int ACTIVE_DURATION_TICKS = 200;
    public static final int BURN_INTERVAL_TICKS = 20;

    /** Casting needs at least 5 HP; the raiment's upkeep ends once health reaches 4 HP. */
    public static final float MIN_CAST_HEALTH = 5.0F;
    /**
     * Acts as both trigger and floor in applyBloodBurn: a burn never sets health below it, so
     * reaching it ends the raiment. For example, health 5.5 with a burn of 2 becomes max(4, 3.5) =
     * 4, which then settles with LOW_HEALTH.
     */
    public static final float AUTO_END_HEALTH = 4.0F;
    /**
     * Base cost before BloodPathModifierHelper.healthCost adjusts it for the owner.
     */
    public static final float BLOOD_BURN_PER_PULSE = 2.0F;

    /** Damage multipliers reported while the raiment is active. */
    public static final double MELEE_DAMAGE_MULTIPLIER = 1.60D;
    /**
     * Only reported through meleeDamageMultiplier and spellDamageMultiplier; applying them is left
     * to the callers of those methods.
     */
    public static final double SPELL_DAMAGE_MULTIPLIER = 1.40D;

    /** +15% total movement speed while active. */
    public static final double MOVEMENT_SPEED_BONUS = 0.15D;

    /** NPCs only activate while at or above this fraction of their max health. */
    public static final double NPC_ACTIVATION_HEALTH_FRACTION = 0.65D;
    /**
     * canCastAtTarget compares this squared (3.5 * 3.5 = 12.25) against m_20280_, so no square
     * root is taken.
     */
    public static final double NPC_MELEE_RANGE = 3.5D;

    /**
     * Checked in cast after stale entries have been pruned, so only effects still in active phase
     * count toward it.
     */
    private static final int MAX_EFFECTS_PER_DIMENSION = 128;
    /**
     * A fixed UUID lets ensureMovementModifier find and replace, and removeMovementModifier strip,
     * the same modifier on any entity, whether or not an effect is still registered.
     */
    private static final UUID MOVEMENT_SPEED_MODIFIER_UUID =
            UUID.fromString("b100f1a0-1140-4a11-8400-000000000015");
    /**
     * Under MULTIPLY_TOTAL an amount of 0.15 scales the final movement speed by 1.15.
     */
    private static final AttributeModifier MOVEMENT_SPEED_MODIFIER = new AttributeModifier(
            MOVEMENT_SPEED_MODIFIER_UUID,
            "Blood Flame Raiment movement speed",
            MOVEMENT_SPEED_BONUS,
            AttributeModifier.Operation.MULTIPLY_TOTAL
    );

    /**
     * Built once and shared by every feedback spawn below.
     */
    private static final DustParticleOptions BLOOD_DUST =
            new DustParticleOptions(new Vector3f(0.60F, 0.02F, 0.025F), 1.35F);
    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new Vector3f(1.00F, 0.48F, 0.06F), 1.15F);

    /**
     * Used for the capacity count in cast and for settling everything in a dimension on unload;
     * each value is a concurrent key set created on demand.
     */
    private static final Map<ResourceKey<Level>, Set<BloodFlameRaimentEntity>> ACTIVE_EFFECTS =
            new ConcurrentHashMap<>();
    /**
     * At most one effect per owner UUID; activeEffect evicts entries that are removed, no longer
     * active or in another level the next time they are looked up.
     */
    private static final Map<UUID, BloodFlameRaimentEntity> ACTIVE_BY_OWNER = new ConcurrentHashMap<>();
    /**
     * Lets finish reach the owner entity without a level lookup. Only filled when registerEffect
     * receives a non-null owner, which happens from cast and onControllerTick but not from the
     * join event.
     */
    private static final Map<UUID, LivingEntity> ACTIVE_OWNERS = new ConcurrentHashMap<>();

    private BloodFlameRaimentHandler() {
    }

    /**
     * MANUAL_SETTLED is paired with success = true, like SUCCESS; every other non-SUCCESS value
     * comes with success = false.
     */
    public enum FailureReason {
        SUCCESS,
        MANUAL_SETTLED,
        INVALID_CASTER,
        CASTER_LOCKED,
        LOW_HEALTH,
        ACTIVE,
        CAPACITY_REACHED,
        SPAWN_REJECTED
    }

    /** Successful casts return only after the entity has joined its final owner/effects maps. */
    public record CastResult(boolean success, FailureReason reason,
                             @Nullable BloodFlameRaimentEntity effect, float actualHeal) {
        /**
         * A failure carries no effect and a zero heal.
         */
        static CastResult failure(FailureReason reason) {
            return new CastResult(false, reason, null, 0.0F);
        }

        @Nullable
        public BloodFlameRaimentEntity effect() {
            return effect;
        }
    }

    public record Settlement(boolean settled, BloodFlameRaimentEntity.ReleaseReason reason,
                             float actualDamage, float actualBloodBurned, float requestedHeal,
                             float actualHeal) {
        /**
         * Returned whenever nothing was settled; its ACTIVE reason marks that no release took
         * place.
         */
        public static final Settlement EMPTY = new Settlement(
                false,
                BloodFlameRaimentEntity.ReleaseReason.ACTIVE,
                0.0F,
                0.0F,
                0.0F,
                0.0F
        );
    }

    /** Player cast entry point; casting again while active settles the raiment as a manual recast. */
    public static CastResult castPlayer(ServerPlayer caster) {
        // Acts as a toggle: an active raiment is settled as a manual recast rather than reported
        // as ACTIVE, and the result is successful with the refund the owner actually received.
        if (caster != null) {
            BloodFlameRaimentEntity active = activeEffect(caster);
            if (active != null) {
                Settlement settlement = finish(active, BloodFlameRaimentEntity.ReleaseReason.MANUAL_RECAST);
                // The heal is shown rounded to tenths, e.g. 3.27 appears as 3.3.
                caster.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.blood_flame_raiment.settled",
                        roundedTenths(settlement.actualHeal())
                ), true);
                return new CastResult(true, FailureReason.MANUAL_SETTLED, active, settlement.actualHeal());
            }
        }

        // A null caster falls through to cast, where preflight returns INVALID_CASTER, and is
        // returned without any message.
        CastResult result = cast(caster);
        if (caster == null) {
            return result;
        }
        // INVALID_CASTER falls to the silent default; MANUAL_SETTLED never reaches this switch
        // because the recast branch returns earlier.
        switch (result.reason()) {
            case SUCCESS -> caster.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.blood_flame_raiment.activated"), true);
            case LOW_HEALTH -> caster.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.blood_flame_raiment.low_health"), true);
            case ACTIVE -> caster.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.blood_flame_raiment.active"), true);
            case CASTER_LOCKED -> caster.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.blood_flame_raiment.locked"), true);
            case CAPACITY_REACHED, SPAWN_REJECTED -> caster.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.blood_flame_raiment.unavailable"), true);
            default -> {
                // No message for the remaining outcomes.
            }
        }
        return result;
    }

    /** NPC cast entry point. */
    public static CastResult castNpc(WanderingCultivatorEntity caster) {
        // No toggle and no messages here, so a second NPC cast while active returns ACTIVE.
        return cast(caster);
    }

    /** Caster-generic entry point shared by players and NPCs. */
    public static CastResult cast(@Nullable LivingEntity caster) {
        FailureReason failure = preflight(caster);
        if (failure != FailureReason.SUCCESS) {
            return CastResult.failure(failure);
        }

        // The cast cannot fail, because preflight has already rejected casters whose level is not
        // a ServerLevel.
        ServerLevel level = (ServerLevel) caster.m_9236_();
        Set<BloodFlameRaimentEntity> effects = ACTIVE_EFFECTS.computeIfAbsent(
                level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        // Pruning before the size check keeps removed, released or relocated effects from using up
        // capacity.
        effects.removeIf(effect -> effect.m_213877_()
                || !effect.isActivePhase()
                || effect.m_9236_() != level);
        if (effects.size() >= MAX_EFFECTS_PER_DIMENSION) {
            return CastResult.failure(FailureReason.CAPACITY_REACHED);
        }

        // m_20615_ may return null, and that case is reported as SPAWN_REJECTED.
        BloodFlameRaimentEntity effect = ModEntities.BLOOD_FLAME_RAIMENT.get().m_20615_(level);
        if (effect == null) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // nonZeroSeed keeps a zero random value from reaching configure.
        effect.configure(caster, nonZeroSeed(caster.m_217043_().m_188502_()));
        // If the level refuses the entity, it is discarded with m_146870_ so no unregistered
        // raiment lingers.
        if (!level.m_7967_(effect)) {
            effect.m_146870_();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }

        // Registration happens only after the entity has joined the level, which is what
        // CastResult promises; the speed modifier and feedback follow.
        registerEffect(level, effect, caster);
        ensureMovementModifier(caster);
        spawnActivationFeedback(level, caster);
        return new CastResult(true, FailureReason.SUCCESS, effect, 0.0F);
    }

    /**
     * Checks run in a fixed order and the first failure wins: invalid caster, any of the four lock
     * handlers, health below MIN_CAST_HEALTH, then an existing active effect. A caster at exactly
     * 5.0 passes the health check.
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
        if (caster.m_21223_() < MIN_CAST_HEALTH) {
            return FailureReason.LOW_HEALTH;
        }
        // activeEffect also evicts a stale owner entry, so a dead previous raiment does not block
        // a new cast.
        if (activeEffect(caster) != null) {
            return FailureReason.ACTIVE;
        }
        return FailureReason.SUCCESS;
    }

    /**
     * AI gate for NPCs. The target must pass the same liveness checks that preflight applies to
     * casters and share the caster's level, and the caster must hold at least 65% of
     * effectiveMaxHealth (26 of 40, for example), be within melee range and pass preflight.
     */
    public static boolean canCastAtTarget(@Nullable WanderingCultivatorEntity caster,
                                          @Nullable LivingEntity target) {
        return caster != null && target != null && target.m_6084_() && !target.m_213877_()
                && target.m_9236_() == caster.m_9236_()
                && caster.m_21223_() >= caster.effectiveMaxHealth() * NPC_ACTIVATION_HEALTH_FRACTION
                && caster.m_20280_(target) <= NPC_MELEE_RANGE * NPC_MELEE_RANGE
                && preflight(caster) == FailureReason.SUCCESS;
    }

    public static boolean isActive(@Nullable LivingEntity owner) {
        return activeEffect(owner) != null;
    }

    /**
     * Drops stale entries lazily. The two-argument remove deletes the entry only if it still maps
     * to this effect, so a newer raiment registered concurrently is kept.
     */
    @Nullable
    public static BloodFlameRaimentEntity activeEffect(@Nullable LivingEntity owner) {
        if (owner == null) {
            return null;
        }
        BloodFlameRaimentEntity effect = ACTIVE_BY_OWNER.get(owner.m_20148_());
        if (effect == null || effect.m_213877_() || !effect.isActivePhase()
                || effect.m_9236_() != owner.m_9236_()) {
            if (effect != null) {
                ACTIVE_BY_OWNER.remove(owner.m_20148_(), effect);
            }
            return null;
        }
        return effect;
    }

    /**
     * Returns the neutral 1.0 whenever the owner has no active raiment.
     */
    public static double meleeDamageMultiplier(@Nullable LivingEntity owner) {
        return isActive(owner) ? MELEE_DAMAGE_MULTIPLIER : 1.0D;
    }

    public static double spellDamageMultiplier(@Nullable LivingEntity owner) {
        return isActive(owner) ? SPELL_DAMAGE_MULTIPLIER : 1.0D;
    }

    /**
     * Feeds the refund formula. Self-damage, non-finite values and non-positive values are
     * ignored, and damage counts only while the attacker has an active raiment.
     */
    public static void recordActualDamage(@Nullable LivingEntity attacker,
                                          @Nullable LivingEntity target, float actualLost) {
        if (attacker == null || target == null || attacker == target
                || !Float.isFinite(actualLost) || actualLost <= 0.0F) {
            return;
        }
        BloodFlameRaimentEntity effect = activeEffect(attacker);
        if (effect != null) {
            effect.recordActualDamage(actualLost);
        }
    }

    /** Drains one blood burn pulse, ending the raiment once health reaches the auto-end floor. */
    public static void applyBloodBurn(ServerLevel level, BloodFlameRaimentEntity effect,
                                      LivingEntity owner) {
        // Ignores pulses after release has begun, so a late pulse cannot burn health twice.
        if (level == null || effect == null || owner == null || !effect.isActivePhase()) {
            return;
        }
        float before = owner.m_21223_();
        // An owner already at or below the floor is settled without being charged.
        if (before <= AUTO_END_HEALTH) {
            finish(effect, BloodFlameRaimentEntity.ReleaseReason.LOW_HEALTH);
            return;
        }

        float effectiveBurn = BloodPathModifierHelper.healthCost(
                owner, Spell.BLOOD_FLAME_RAIMENT, BLOOD_BURN_PER_PULSE);
        // Never spends below the auto-end health floor.
        float after = Math.max(AUTO_END_HEALTH, before - effectiveBurn);
        owner.m_21153_(after);
        owner.f_19864_ = true;

        // Measured from the health read back after the set, so the recorded burn matches the
        // actual drop; a pulse that removes nothing records nothing and shows no particles.
        float actualBurn = Math.max(0.0F, before - owner.m_21223_());
        if (actualBurn > 0.0F) {
            effect.recordBloodBurn(actualBurn);
            // The pulse count decides whether spawnBurnPulseFeedback also plays a sound.
            spawnBurnPulseFeedback(level, owner, effect.getBurnPulseCount());
        }
        // Ends the raiment on the same pulse that reaches the floor, e.g. 5.5 burned down to 4.0.
        if (owner.m_21223_() <= AUTO_END_HEALTH) {
            finish(effect, BloodFlameRaimentEntity.ReleaseReason.LOW_HEALTH);
        }
    }

    /** Re-registers an active raiment and keeps its speed modifier in place. */
    public static void onControllerTick(ServerLevel level, BloodFlameRaimentEntity effect,
                                        LivingEntity owner) {
        // Called by the entity while it is active.
        if (level == null || effect == null || owner == null || !effect.isActivePhase()) {
            return;
        }
        // Re-registering on every tick restores map entries that a join registration left without
        // an owner, or that a prune removed; ensureMovementModifier does nothing when the modifier
        // already matches.
        registerEffect(level, effect, owner);
        ensureMovementModifier(owner);
    }

    /**
     * Applies the single release contract: reason, one refund decision, and owner-map cleanup.
     */
    public static Settlement finish(@Nullable BloodFlameRaimentEntity effect,
                                    @Nullable BloodFlameRaimentEntity.ReleaseReason reason) {
        // Makes finish idempotent: once the entity has left its active phase, later calls return
        // EMPTY with no second refund.
        if (effect == null || !effect.isActivePhase()) {
            return Settlement.EMPTY;
        }
        // A null or ACTIVE reason is mapped to OWNER_LOST, so the release always carries a
        // terminal reason.
        BloodFlameRaimentEntity.ReleaseReason terminal = reason == null
                || reason == BloodFlameRaimentEntity.ReleaseReason.ACTIVE
                ? BloodFlameRaimentEntity.ReleaseReason.OWNER_LOST
                : reason;

        UUID ownerId = effect.ownerUuid();
        // Prefers the cached owner entity; when none is cached, the owner is looked up through the
        // effect in its level.
        LivingEntity owner = ownerId == null ? null : ACTIVE_OWNERS.remove(ownerId);
        if (owner == null && effect.m_9236_() instanceof ServerLevel level) {
            owner = effect.owner(level);
        }
        if (ownerId != null) {
            // The two-argument remove leaves a different effect that is registered for the same
            // owner untouched.
            ACTIVE_BY_OWNER.remove(ownerId, effect);
        }
        if (effect.m_9236_() instanceof ServerLevel level) {
            unregisterEffect(level, effect);
        }
        if (owner != null) {
            removeMovementModifier(owner);
        }

        // Only reasons whose refundsHealth() is true earn a heal, computed by calculateReturnHeal.
        float requestedHeal = terminal.refundsHealth()
                ? calculateReturnHeal(effect.getActualDamageDealt(), effect.getActualBloodBurned())
                : 0.0F;
        float actualHeal = 0.0F;
        // Only a living owner is healed. The real heal is the health difference, so healing near
        // max health can report less than requestedHeal.
        if (owner != null && owner.m_6084_() && requestedHeal > 0.0F) {
            float before = owner.m_21223_();
            owner.m_5634_(requestedHeal);
            actualHeal = Math.max(0.0F, owner.m_21223_() - before);
        }

        // No feedback or settlement when the entity refuses the release.
        if (!effect.beginRelease(terminal, actualHeal)) {
            // Map cleanup, modifier removal and the heal above have already happened by the time
            // this returns.
            return Settlement.EMPTY;
        }
        if (owner != null) {
            spawnReleaseFeedback(owner, terminal, actualHeal);
        }
        // Test cleanup also discards the entity immediately instead of leaving it to run its
        // release.
        if (terminal == BloodFlameRaimentEntity.ReleaseReason.TEST_CLEANUP) {
            effect.m_146870_();
        }
        return new Settlement(true, terminal, effect.getActualDamageDealt(),
                effect.getActualBloodBurned(), requestedHeal, actualHeal);
    }

    /** 30% of actual damage dealt, capped at three times the actual blood burned. */
    public static float calculateReturnHeal(float actualDamage, float actualBloodBurned) {
        // Non-finite inputs yield no refund at all.
        if (!Float.isFinite(actualDamage) || !Float.isFinite(actualBloodBurned)) {
            return 0.0F;
        }
        // Examples: 20 damage and 2 burned gives min(6, 6) = 6; 40 damage and 2 burned is capped
        // at 6; 10 damage and 4 burned gives 3. Negative inputs count as zero.
        return Math.max(0.0F, Math.min(
                Math.max(0.0F, actualDamage) * 0.30F,
                Math.max(0.0F, actualBloodBurned) * 3.0F));
    }

    public static UUID movementSpeedModifierUuid() {
        return MOVEMENT_SPEED_MODIFIER_UUID;
    }

    /**
     * Returns false for a null owner or an owner that has no m_21051_ instance for that attribute.
     */
    public static boolean hasMovementSpeedModifier(@Nullable LivingEntity owner) {
        if (owner == null) {
            return false;
        }
        AttributeInstance speed = owner.m_21051_(Attributes.f_22279_);
        return speed != null && speed.m_22111_(MOVEMENT_SPEED_MODIFIER_UUID) != null;
    }

    /**
     * Idempotent. A modifier under the fixed UUID with MULTIPLY_TOTAL and an amount within 1e-9 of
     * 0.15 is left alone; any other modifier under that UUID is removed before the shared constant
     * is added.
     */
    private static void ensureMovementModifier(LivingEntity owner) {
        AttributeInstance speed = owner.m_21051_(Attributes.f_22279_);
        if (speed == null) {
            return;
        }
        AttributeModifier existing = speed.m_22111_(MOVEMENT_SPEED_MODIFIER_UUID);
        if (existing != null && existing.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL
                && Math.abs(existing.m_22218_() - MOVEMENT_SPEED_BONUS) <= 1.0e-9) {
            return;
        }
        if (existing != null) {
            speed.m_22120_(MOVEMENT_SPEED_MODIFIER_UUID);
        }
        speed.m_22118_(MOVEMENT_SPEED_MODIFIER);
    }

    /**
     * Safe to call when nothing is applied; used on login, respawn and clone even without a
     * registered effect.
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
     * Effects that are not in active phase are never registered. Effects without an owner UUID go
     * only into the dimension set.
     */
    private static void registerEffect(ServerLevel level, BloodFlameRaimentEntity effect,
                                       @Nullable LivingEntity owner) {
        if (level == null || effect == null || !effect.isActivePhase()) {
            return;
        }
        ACTIVE_EFFECTS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet())
                .add(effect);
        UUID ownerId = effect.ownerUuid();
        if (ownerId == null) {
            return;
        }
        // Overwrites any earlier entry, so the owner map always points at the most recently
        // registered effect.
        ACTIVE_BY_OWNER.put(ownerId, effect);
        if (owner != null) {
            ACTIVE_OWNERS.put(ownerId, owner);
        }
    }

    private static void unregisterEffect(ServerLevel level, BloodFlameRaimentEntity effect) {
        Set<BloodFlameRaimentEntity> effects = ACTIVE_EFFECTS.get(level.m_46472_());
        if (effects != null) {
            effects.remove(effect);
        }
    }

    /**
     * Looks up the effect with a plain map get rather than activeEffect, so an effect left in
     * another level is still settled. Afterwards both owner entries and the modifier are cleared
     * unconditionally, even when finish returned EMPTY.
     */
    private static Settlement finishOwner(LivingEntity owner,
                                          BloodFlameRaimentEntity.ReleaseReason reason) {
        if (owner == null) {
            return Settlement.EMPTY;
        }
        UUID ownerId = owner.m_20148_();
        BloodFlameRaimentEntity effect = ACTIVE_BY_OWNER.get(ownerId);
        Settlement settlement = effect == null ? Settlement.EMPTY : finish(effect, reason);
        ACTIVE_BY_OWNER.remove(ownerId);
        ACTIVE_OWNERS.remove(ownerId);
        removeMovementModifier(owner);
        return settlement;
    }

    private static void spawnActivationFeedback(ServerLevel level, LivingEntity owner) {
        // Players' effects play under PLAYERS and every other caster under HOSTILE; the burn and
        // release feedback follow the same rule.
        SoundSource source = owner instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        level.m_6263_(null, owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                SoundEvents.f_11913_, source, 0.62F, 0.62F);
        level.m_6263_(null, owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                SoundEvents.f_11705_, source, 0.72F, 0.56F);
        // Particles are spread around the owner's upper body, offset 1.25 above the position.
        level.m_8767_(BLOOD_DUST, owner.m_20185_(), owner.m_20186_() + 1.25D, owner.m_20189_(),
                46, 0.58D, 1.10D, 0.58D, 0.035D);
        level.m_8767_(ParticleTypes.f_123744_, owner.m_20185_(), owner.m_20186_() + 0.95D,
                owner.m_20189_(), 24, 0.50D, 0.85D, 0.50D, 0.025D);
    }

    private static void spawnBurnPulseFeedback(ServerLevel level, LivingEntity owner, int pulse) {
        level.m_8767_(BLOOD_DUST, owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.52D,
                owner.m_20189_(), 14, 0.48D, 0.34D, 0.48D, 0.020D);
        // Only odd pulse counts (1, 3, 5, ...) play the sound, which halves how often it repeats.
        if ((pulse & 1) == 1) {
            level.m_6263_(null, owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                    SoundEvents.f_11874_, owner instanceof ServerPlayer ? SoundSource.PLAYERS
                            : SoundSource.HOSTILE, 0.24F, 0.58F);
        }
    }

    private static void spawnReleaseFeedback(LivingEntity owner,
                                             BloodFlameRaimentEntity.ReleaseReason reason,
                                             float actualHeal) {
        if (!(owner.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        SoundSource source = owner instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        // A higher pitch marks a manual recast; every other reason shares the lower one.
        float pitch = reason == BloodFlameRaimentEntity.ReleaseReason.MANUAL_RECAST ? 1.28F : 0.88F;
        level.m_6263_(null, owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                SoundEvents.f_11937_, source, 0.58F, pitch);
        level.m_8767_(BLOOD_DUST, owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.62D,
                owner.m_20189_(), 30, 0.72D, 0.72D, 0.72D, 0.045D);
        // Gold dust and hearts appear only when the owner actually gained health.
        if (actualHeal > 0.0F) {
            // Gold dust scales with the heal, clamped to 6..44 particles.
            int count = Math.max(6, Math.min(44, 6 + Mth.m_14167_(actualHeal * 4.0F)));
            level.m_8767_(GOLD_DUST, owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.55D,
                    owner.m_20189_(), count, 0.46D, 0.72D, 0.46D, 0.035D);
            SmallHeartParticleEmitter.emit(owner, actualHeal);
        }
    }

    /**
     * Negative values clamp to 0; 3.27 becomes 3.3.
     */
    private static double roundedTenths(float value) {
        return Math.round(Math.max(0.0F, value) * 10.0D) / 10.0D;
    }

    /**
     * Zero is replaced with a fixed non-zero constant, and any other seed passes through
     * unchanged.
     */
    private static int nonZeroSeed(int seed) {
        return seed == 0 ? 0x4246524D : seed;
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Registers without an owner, so ACTIVE_OWNERS stays empty until the next onControllerTick
        // supplies one.
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof BloodFlameRaimentEntity effect) {
            registerEffect(level, effect, null);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // A raiment leaving while still active is settled as OWNER_LOST, and it is always
        // unregistered from its dimension set, whether or not it was active.
        if (event.getEntity() instanceof BloodFlameRaimentEntity effect) {
            if (effect.isActivePhase()) {
                finish(effect, BloodFlameRaimentEntity.ReleaseReason.OWNER_LOST);
            }
            unregisterEffect(level, effect);
            return;
        }
        // An owner leaving its level settles its raiment; isActive first confirms that a live
        // effect exists.
        if (event.getEntity() instanceof LivingEntity living && isActive(living)) {
            finishOwner(living, BloodFlameRaimentEntity.ReleaseReason.OWNER_LOST);
        }
    }

    /** Prunes removed, released or relocated effects from the dimension's active set. */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs once per server tick, in the START phase, on server levels only.
        if (event.phase != TickEvent.Phase.START || event.level.f_46443_
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        // Applies the same pruning as cast, so the set does not keep dead entries between casts.
        Set<BloodFlameRaimentEntity> effects = ACTIVE_EFFECTS.computeIfAbsent(
                level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        effects.removeIf(effect -> effect.m_213877_()
                || !effect.isActivePhase()
                || effect.m_9236_() != level);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Strips the modifier at login without touching any map.
        if (event.getEntity() instanceof ServerPlayer player) {
            removeMovementModifier(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Logout settles through finishOwner with the LOGOUT reason.
            finishOwner(player, BloodFlameRaimentEntity.ReleaseReason.LOGOUT);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // No ServerPlayer check here; finishOwner returns EMPTY for a null entity.
        finishOwner(event.getEntity(), BloodFlameRaimentEntity.ReleaseReason.DIMENSION_CHANGE);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Clears both the original and the new player entity.
        removeMovementModifier(event.getOriginal());
        removeMovementModifier(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        removeMovementModifier(event.getEntity());
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Fires for every living death; finishOwner returns EMPTY when the entity has no raiment
        // but still removes the modifier.
        finishOwner(event.getEntity(), BloodFlameRaimentEntity.ReleaseReason.DEATH);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The set is removed before settling, so unregisterEffect inside finish finds no set, and
        // the loop runs over a copy.
        Set<BloodFlameRaimentEntity> effects = ACTIVE_EFFECTS.remove(level.m_46472_());
        if (effects != null) {
            for (BloodFlameRaimentEntity effect : new ArrayList<>(effects)) {
                finish(effect, BloodFlameRaimentEntity.ReleaseReason.LEVEL_UNLOAD);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Settles everything while the entities are still reachable; the stopped event then clears
        // the maps again.
        finishAll(event.getServer(), BloodFlameRaimentEntity.ReleaseReason.SERVER_STOPPING);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_EFFECTS.clear();
        ACTIVE_BY_OWNER.clear();
        ACTIVE_OWNERS.clear();
    }

    /**
     * Iterates over copies because finish mutates the maps. Only effects in ACTIVE_BY_OWNER are
     * settled; the dimension sets are simply cleared.
     */
    private static void finishAll(MinecraftServer server,
                                  BloodFlameRaimentEntity.ReleaseReason reason) {
        for (BloodFlameRaimentEntity effect : new ArrayList<>(ACTIVE_BY_OWNER.values())) {
            finish(effect, reason);
        }
        // Strips the modifier from owners still cached after settlement.
        for (LivingEntity owner : new ArrayList<>(ACTIVE_OWNERS.values())) {
            removeMovementModifier(owner);
        }
        ACTIVE_BY_OWNER.clear();
        ACTIVE_OWNERS.clear();
        ACTIVE_EFFECTS.clear();
    }

    /**
     * Exposes finishOwner to game tests.
     */
    public static Settlement finishOwnerForGameTest(LivingEntity owner,
                                                    BloodFlameRaimentEntity.ReleaseReason reason) {
        return finishOwner(owner, reason);
    }

    /**
     * Beyond finishOwner, repeats the modifier and map cleanup explicitly.
     */
    public static void resetOwnerForGameTest(LivingEntity owner) {
        if (owner == null) {
            return;
        }
        finishOwner(owner, BloodFlameRaimentEntity.ReleaseReason.TEST_CLEANUP);
        removeMovementModifier(owner);
        ACTIVE_BY_OWNER.remove(owner.m_20148_());
        ACTIVE_OWNERS.remove(owner.m_20148_());
    }

    /**
     * The dimension set is removed first and each member settled with TEST_CLEANUP, which also
     * discards it.
     */
    public static void clearForGameTest(ServerLevel level) {
        if (level == null) {
            return;
        }
        Set<BloodFlameRaimentEntity> effects = ACTIVE_EFFECTS.remove(level.m_46472_());
        if (effects != null) {
            for (BloodFlameRaimentEntity effect : new ArrayList<>(effects)) {
                finish(effect, BloodFlameRaimentEntity.ReleaseReason.TEST_CLEANUP);
            }
        }
        // A second pass over every entity catches raiments that were never in the set, discarding
        // each one, and clears modifiers and owner entries from all living entities.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof BloodFlameRaimentEntity effect) {
                if (effect.isActivePhase()) {
                    finish(effect, BloodFlameRaimentEntity.ReleaseReason.TEST_CLEANUP);
                }
                effect.m_146870_();
            }
            if (entity instanceof LivingEntity living) {
                removeMovementModifier(living);
                ACTIVE_BY_OWNER.remove(living.m_20148_());
                ACTIVE_OWNERS.remove(living.m_20148_());
            }
        }
    }
}
