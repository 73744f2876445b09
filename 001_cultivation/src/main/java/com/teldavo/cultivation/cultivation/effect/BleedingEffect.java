/*
 * Deals bleeding as periodic true damage on the server. The normal effect tick and the formation
 * entry both go through applyEffectTick, which checks stasis, domain suspension and immunity.
 * applyDamage then scales the amount by the owner's origin spell. applyTrueDamage lands the hit
 * while saving and restoring the target's cooldown, hurt timer and silence, and optionally its
 * motion, so the bleed leaves other hits' timing unchanged.
 */
package com.teldavo.cultivation.cultivation.effect;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.BleedingHelper;
import com.teldavo.cultivation.event.Blood03DomainHandler;
import com.teldavo.cultivation.event.BloodCultivationArtHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModParticles;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.lang.reflect.Field;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BleedingEffect extends MobEffect {
    /**
     * Resolved once when the class loads; used to snapshot and restore the target's last-hurt
     * amount around each bleed hit.
     */
    private static final Field LAST_HURT_FIELD = ObfuscationReflectionHelper.findField(LivingEntity.class, "f_20898_");

    public BleedingEffect() {
        super(MobEffectCategory.HARMFUL, 0xB01822);
    }

    @Override
    public void m_6742_(@NotNull LivingEntity target, int amplifier) {
        applyEffectTick(target, amplifier, false);
    }

    /**
     * Applies the exact bleeding payload for an unavoidable formation owner. The normal tick path must
     * never use this helper.
     */
    public static void applyUnavoidableFormationTick(@NotNull LivingEntity target, int amplifier) {
        // Still returns early for client levels, stopped targets and suspended domain bleeding;
        // only the immunity check is skipped.
        applyEffectTick(target, amplifier, true);
    }

    private static void applyEffectTick(@NotNull LivingEntity target, int amplifier, boolean ignoreImmunity) {
        if (!(target.m_9236_() instanceof ServerLevel level)
                || TimeStasisHandler.isEntityStopped(target)
                || Blood03DomainHandler.isOwnedMyriadBleedingSuspended(target)) {
            return;
        }
        // Immunity is honored only on the normal path, and only when the target has no owned
        // domain id.
        if (!ignoreImmunity && BleedingHelper.ownedDomainId(target) == null
                && BleedingHelper.isBleedingImmune(target)) {
            return;
        }
        // Clamping to 0..254 keeps the level within 1..255 after adding one: amplifier 2 gives
        // level 3, and a negative amplifier gives level 1.
        int safeAmplifier = Math.max(0, Math.min(254, amplifier));
        LivingEntity owner = BleedingHelper.resolveOwner(target);
        applyDamage(target, owner, BleedingHelper.resolveOriginSpell(target), safeAmplifier + 1, true, false);
    }

    private static void applyDamage(@NotNull LivingEntity target, @Nullable LivingEntity owner,
            @Nullable Spell originSpell, int requestedLevel, boolean emitEffectParticles,
            boolean suppressReaction) {
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        int levelNumber = Math.max(1, Math.min(255, requestedLevel));
        // Without both an owner and an origin spell, the raw level is the damage, so level 3 deals
        // a base of 3.0 before the blood art multiplier.
        float scaledBase = owner != null && originSpell != null
                ? SpellScalingHelper.scaledDamageFloat(owner, originSpell, levelNumber)
                : levelNumber;
        DamageSource source = BleedingHelper.trueDamageSource(target, owner);
        applyTrueDamage(target, source, scaledBase, levelNumber, emitEffectParticles, suppressReaction);
    }

    private static void applyTrueDamage(@NotNull LivingEntity target, DamageSource source,
            float scaledBase, int levelNumber, boolean emitEffectParticles, boolean suppressReaction) {
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // A multiplier of zero or less produces no hit and no particles.
        float trueDamage = scaledBase * BloodCultivationArtHandler.bleedingDamageMultiplier(target);
        if (trueDamage <= 0f) {
            return;
        }

        int oldInvulnerable = target.f_19802_;
        int oldHurtTime = target.f_20916_;
        float oldLastHurt = readLastHurt(target);
        boolean oldSilent = target.m_20067_();
        Vec3 oldVelocity = target.m_20184_();
        boolean oldImpulse = target.f_19812_;
        boolean oldHurtMarked = target.f_19864_;

        // Zeroing both timers lets the hit through even inside an existing damage cooldown, and
        // silencing hides the hurt sound.
        target.f_19802_ = 0;
        target.f_20916_ = 0;
        target.m_20225_(true);
        try {
            target.m_6469_(source, trueDamage);
        } finally {
            target.m_20225_(oldSilent);
            target.f_19802_ = oldInvulnerable;
            writeLastHurt(target, oldLastHurt);
            // Keep whichever hurt animation is longer: the new hit's or the one already running.
            target.f_20916_ = Math.max(target.f_20916_, oldHurtTime);
            if (suppressReaction) {
                // Restore motion state so the hit causes no knockback.
                target.m_20256_(oldVelocity);
                target.f_19812_ = oldImpulse;
                target.f_19864_ = oldHurtMarked;
            }
        }

        if (emitEffectParticles) {
            // Drop count is the level plus two, capped at 12, so level 3 spawns 5 drops and level
            // 10 or more spawns 12, scattered around the upper body.
            level.m_8767_(ModParticles.BLEEDING_DROP.get(),
                    target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.82,
                    target.m_20189_(),
                    Math.min(12, levelNumber + 2),
                    target.m_20205_() * 0.28, target.m_20206_() * 0.22, target.m_20205_() * 0.28, 0.02);
        }
    }

    /**
     * Ticks only on positive durations divisible by 20, so a 100-tick effect fires at 100, 80, 60,
     * 40 and 20.
     */
    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return duration > 0 && duration % 20 == 0;
    }

    private static float readLastHurt(LivingEntity target) {
        // An access failure becomes an unchecked IllegalStateException that propagates out of the
        // bleed tick.
        try {
            return LAST_HURT_FIELD.getFloat(target);
        } catch (IllegalAccessException inaccessible) {
            throw new IllegalStateException("Unable to snapshot LivingEntity damage cooldown", inaccessible);
        }
    }

    private static void writeLastHurt(LivingEntity target, float value) {
        try {
            LAST_HURT_FIELD.setFloat(target, value);
        } catch (IllegalAccessException inaccessible) {
            throw new IllegalStateException("Unable to restore LivingEntity damage cooldown", inaccessible);
        }
    }
}
