/*
 * Decides whether a Blood Spike can be cast, launches it, and settles its hit. preflight checks
 * caster validity, soul state, stasis, locks, health, direction and damage in a fixed order and
 * reports the first failure. cast pays the health cost only after the level accepts the spawned
 * spike. resolveTargetHit sends a hit to, in turn, dome protection, sect rules, a water prison, a
 * personal shield, and finally the target's body, where bleeding and lifesteal follow. The result
 * records report which stop reason ended each step.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BloodSpikeEntity;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** 凝血之刺的服务端施放裁定与命中结算。 */
public final class BloodSpikeHandler {
    public static final float HEALTH_COST = 2.0F;
    public static final float LIFESTEAL_RATIO = 0.25F;
    public static final int BLEEDING_LEVEL = 1;

    /**
     * Health loss at or below 0.0001 counts as no damage, so a hit that rounds to nothing gives no
     * bleeding or lifesteal.
     */
    private static final float HEALTH_EPSILON = 0.0001F;
    private static final DustParticleOptions BLOOD_DUST =
            new DustParticleOptions(new Vector3f(0.46F, 0.015F, 0.025F), 1.0F);

    private BloodSpikeHandler() {
    }

    public static boolean canCast(@Nullable LivingEntity caster) {
        // Damage 1.0 always passes the damage check, so canCast reflects only the caster's state,
        // health and look direction.
        return preflight(caster, caster == null
                ? null
                : caster.m_20154_(), 1.0F) == StopReason.SUCCESS;
    }

    public static StopReason preflight(
            @Nullable LivingEntity caster,
            @Nullable Vec3 direction,
            float alreadyScaledDamage) {
        // Fails on a client-side level and on a caster that is dead, removed, or failing the last
        // flag check.
        if (caster == null || caster.m_9236_().f_46443_ || !caster.m_6084_()
                || caster.m_213877_() || caster.m_5833_()) {
            return StopReason.INVALID_CASTER;
        }
        if (!SoulStateHandler.canOrdinaryAffect(caster, caster)) {
            return StopReason.SOUL_SEPARATED;
        }
        if (TimeStasisHandler.isEntityStopped(caster)) {
            return StopReason.CASTER_STOPPED;
        }
        if (SpiritLockHandler.isEntityLocked(caster) || WaterPrisonHandler.isImprisoned(caster)
                || SoulHookHandler.isActionLocked(caster) || IceShellRestraintHandler.isRestrained(caster)) {
            return StopReason.CASTER_LOCKED;
        }
        // Health must be strictly above the threshold from BloodPathModifierHelper; health equal
        // to it is already LOW_HEALTH.
        if (caster.m_21223_() <= minimumHealthExclusive(caster)) return StopReason.LOW_HEALTH;
        if (!isFiniteDirection(direction)) return StopReason.INVALID_DIRECTION;
        if (!Float.isFinite(alreadyScaledDamage) || alreadyScaledDamage <= 0.0F) {
            return StopReason.INVALID_DAMAGE;
        }
        return StopReason.SUCCESS;
    }

    public static CastResult cast(
            @Nullable LivingEntity caster,
            @Nullable Vec3 direction,
            float alreadyScaledDamage) {
        StopReason preflight = preflight(caster, direction, alreadyScaledDamage);
        // The null checks repeat what preflight already rejects, so the code below can use caster
        // and direction without further checks.
        if (preflight != StopReason.SUCCESS || caster == null || direction == null) {
            return CastResult.failure(preflight, alreadyScaledDamage);
        }
        if (!(caster.m_9236_() instanceof ServerLevel level)) {
            return CastResult.failure(StopReason.INVALID_CASTER, alreadyScaledDamage);
        }
        // The direction is normalized here, so the spike's launch does not depend on the caller's
        // vector length; isFiniteDirection has already rejected near-zero vectors.
        Vec3 launchDirection = direction.m_82541_();
        BloodSpikeEntity spike = new BloodSpikeEntity(level, caster);
        Vec3 launchPosition = BloodSpikeEntity.launchPosition(caster, launchDirection);
        spike.m_6034_(launchPosition.f_82479_, launchPosition.f_82480_, launchPosition.f_82481_);
        spike.setDamage(alreadyScaledDamage);
        spike.launch(launchDirection);
        // A rejected spawn returns before any health is taken, so the caster pays only for a spike
        // that exists.
        if (!level.m_7967_(spike)) {
            return CastResult.failure(StopReason.SPAWN_REJECTED, alreadyScaledDamage);
        }

        // The cost is subtracted directly and is not routed through damage, so damage handlers
        // such as shields do not apply to it.
        float healthCost = healthCost(caster);
        caster.m_21153_(caster.m_21223_() - healthCost);
        caster.f_19864_ = true;
        playLaunchPresentation(level, caster, launchPosition, launchDirection);
        return new CastResult(StopReason.SUCCESS, spike, healthCost, alreadyScaledDamage);
    }

    public static float healthCost(@Nullable LivingEntity caster) {
        return BloodPathModifierHelper.healthCost(caster, Spell.BLOOD_SPIKE, HEALTH_COST);
    }

    public static float minimumHealthExclusive(@Nullable LivingEntity caster) {
        return BloodPathModifierHelper.minimumHealthExclusive(caster, Spell.BLOOD_SPIKE, HEALTH_COST);
    }

    public static TargetHitResult resolveTargetHit(
            ServerLevel level,
            BloodSpikeEntity projectile,
            @Nullable LivingEntity owner,
            @Nullable LivingEntity target,
            Vec3 hitPosition,
            float alreadyScaledDamage) {
        // Any null input, non-finite or non-positive damage, or a target failing the combat checks
        // stops the hit as INVALID_TARGET before any effect.
        if (level == null || projectile == null || owner == null || target == null || hitPosition == null
                || !Float.isFinite(alreadyScaledDamage) || alreadyScaledDamage <= 0.0F
                || !isCombatValidTarget(owner, target)) {
            return TargetHitResult.stopped(HitStopReason.INVALID_TARGET, alreadyScaledDamage);
        }
        // A target under its own dome stops the hit before the sect check runs.
        if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(target)) {
            return TargetHitResult.stopped(HitStopReason.DOME_PROTECTED, alreadyScaledDamage);
        }

        if (!SectCombatHandler.canApplyOffensiveEffect(owner, target)) {
            return TargetHitResult.stopped(HitStopReason.INVALID_TARGET, alreadyScaledDamage);
        }

        WaterPrisonEntity prison = WaterPrisonHandler.findActivePrison(level, target);
        // A water prison around the target takes the whole hit: the target loses nothing, gets no
        // bleeding, and the owner heals 0, while hurtAccepted reports whether the prison accepted
        // the damage.
        if (prison != null) {
            boolean accepted = prison.m_6469_(
                    SpellDamageSourceHelper.indirectSpell(projectile, owner),
                    alreadyScaledDamage);
            return new TargetHitResult(
                    HitStopReason.WATER_PRISON,
                    alreadyScaledDamage,
                    0.0F,
                    0.0F,
                    accepted);
        }

        if (PersonalSpiritShieldHandler.interceptDirectSpellHit(
                target,
                hitPosition,
                alreadyScaledDamage)) {
            return TargetHitResult.stopped(HitStopReason.PERSONAL_SHIELD, alreadyScaledDamage);
        }

        // Health is measured before and after the hit, both clamped at 0, so lifesteal uses the
        // health actually lost after armor and absorption rather than the damage attempted.
        float healthBefore = Math.max(0.0F, target.m_21223_());
        boolean accepted = target.m_6469_(
                SpellDamageSourceHelper.indirectSpell(projectile, owner),
                alreadyScaledDamage);
        float actualHealthLost = Math.max(
                0.0F,
                healthBefore - Math.max(0.0F, target.m_21223_()));
        // A rejected hurt call, or a loss at or below the epsilon, returns DAMAGE_REJECTED with no
        // bleeding and no lifesteal.
        if (!accepted || actualHealthLost <= HEALTH_EPSILON) {
            return new TargetHitResult(
                    HitStopReason.DAMAGE_REJECTED,
                    alreadyScaledDamage,
                    0.0F,
                    0.0F,
                    accepted);
        }

        BleedingHelper.apply(target, owner, Spell.BLOOD_SPIKE, BLEEDING_LEVEL);
        float ownerHealthBefore = owner.m_21223_();
        // The owner heals 25% of the health actually lost; for example, 8 lost heals 2, and only
        // when the owner is alive and not removed.
        if (owner.m_6084_() && !owner.m_213877_()) {
            owner.m_5634_(actualHealthLost * LIFESTEAL_RATIO);
        }
        // Healing is measured as the real change in the owner's health, so healing that is capped
        // at maximum health reports only what was actually gained.
        float actualHealing = Math.max(0.0F, owner.m_21223_() - ownerHealthBefore);
        return new TargetHitResult(
                HitStopReason.DAMAGED,
                alreadyScaledDamage,
                actualHealthLost,
                actualHealing,
                true);
    }

    private static boolean isCombatValidTarget(LivingEntity owner, LivingEntity target) {
        // The target must differ from the owner, be in the same level, be alive, not removed and
        // not time-stopped, and pass both the soul-state and sect targeting rules.
        return owner != target
                && owner.m_9236_() == target.m_9236_()
                && target.m_6084_()
                && !target.m_213877_()
                && !target.m_5833_()
                && target.m_6087_()
                && !TimeStasisHandler.isEntityStopped(target)
                && SoulStateHandler.canOrdinaryAffect(owner, target)
                && SectCombatHandler.canTargetOffensiveEffect(owner, target);
    }

    private static boolean isFiniteDirection(@Nullable Vec3 direction) {
        // Each component must be finite and the squared length must be at least 1.0E-6.
        return direction != null
                && Double.isFinite(direction.f_82479_)
                && Double.isFinite(direction.f_82480_)
                && Double.isFinite(direction.f_82481_)
                && direction.m_82556_() >= 1.0E-6D;
    }

    private static void playLaunchPresentation(
            ServerLevel level,
            LivingEntity caster,
            Vec3 launchPosition,
            Vec3 direction) {
        // Dust gathers 0.36 blocks behind the launch point, along the reversed direction, so it
        // appears between the caster and the spike.
        Vec3 gather = launchPosition.m_82546_(direction.m_82490_(0.36D));
        level.m_8767_(
                BLOOD_DUST,
                gather.f_82479_,
                gather.f_82480_,
                gather.f_82481_,
                13,
                0.18D,
                0.16D,
                0.18D,
                0.018D);
        // A player caster plays the sound on the player channel; any other caster uses the hostile
        // channel.
        SoundSource source = caster instanceof Player
                ? SoundSource.PLAYERS
                : SoundSource.HOSTILE;
        level.m_6263_(
                null,
                launchPosition.f_82479_,
                launchPosition.f_82480_,
                launchPosition.f_82481_,
                SoundEvents.f_12388_,
                source,
                0.62F,
                0.62F);
        level.m_6263_(
                null,
                launchPosition.f_82479_,
                launchPosition.f_82480_,
                launchPosition.f_82481_,
                SoundEvents.f_12558_,
                source,
                0.24F,
                1.48F);
    }

    public enum StopReason {
        SUCCESS,
        INVALID_CASTER,
        SOUL_SEPARATED,
        CASTER_STOPPED,
        CASTER_LOCKED,
        LOW_HEALTH,
        INVALID_DIRECTION,
        INVALID_DAMAGE,
        SPAWN_REJECTED
    }

    public enum HitStopReason {
        DAMAGED,
        WATER_PRISON,
        PERSONAL_SHIELD,
        DOME_PROTECTED,
        INVALID_TARGET,
        DAMAGE_REJECTED
    }

    public record CastResult(
            StopReason stopReason,
            @Nullable BloodSpikeEntity projectile,
            float healthSpent,
            float damageSnapshot) {
        /**
         * A failed cast carries no projectile and 0 health spent, but it keeps the damage it was
         * asked to deal.
         */
        public static CastResult failure(StopReason reason, float damageSnapshot) {
            return new CastResult(reason, null, 0.0F, damageSnapshot);
        }

        public boolean success() {
            // A success needs both the SUCCESS reason and a projectile.
            return stopReason == StopReason.SUCCESS && projectile != null;
        }

        @Nullable
        public BloodSpikeEntity projectile() {
            return projectile;
        }
    }

    public record TargetHitResult(
            HitStopReason stopReason,
            float attemptedDamage,
            float actualHealthLost,
            float actualHealing,
            boolean hurtAccepted) {
        public static TargetHitResult stopped(HitStopReason reason, float attemptedDamage) {
            return new TargetHitResult(reason, attemptedDamage, 0.0F, 0.0F, false);
        }

        public boolean damagedBody() {
            // Only a DAMAGED outcome with positive health lost counts as hitting the body; prison,
            // shield and rejected hits never do.
            return stopReason == HitStopReason.DAMAGED && actualHealthLost > 0.0F;
        }
    }
}
