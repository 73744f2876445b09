/*
 * Adjusts talisman hits on the server in two stages. modifyDamage raises damage before the hit
 * when the target's m_21223_ is at most 30% of its maxHealth. afterDamage applies the other
 * evolution effects once the hit was accepted and actually lowered m_21223_. Projectile overloads
 * and bundle overloads both feed private workers; afterDamage wraps either source in an
 * EvolutionApplications lookup so one body serves both. Each application count that drives a
 * number is clamped, usually to 1..3. afterDamage returns whether any effect landed, and only then
 * plays the shared burst and sound.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.registry.ModEffects;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side application of talisman evolution hit effects: Execute damage
 * scaling before a hit, and the remaining effects after an accepted hit.
 */
public final class TalismanEvolutionHitRuntime {

    /**
     * Execute applies only when the target's fraction is at or below this, so 6 of 20 (0.30)
     * qualifies and 6.2 of 20 (0.31) does not.
     */
    private static final float EXECUTE_HEALTH_FRACTION = 0.30F;
    /**
     * With the count clamped to 3, the Execute multiplier is 1.5, 2.0 or 2.5.
     */
    private static final float EXECUTE_BONUS_PER_APPLICATION = 0.50F;
    /**
     * Fraction of health lost that is requested back per application; for example 10 lost with 2
     * applications requests 10 * 0.15 * 2 = 3.
     */
    private static final float LIFEDRAIN_FRACTION_PER_APPLICATION = 0.15F;
    /**
     * Cap on the requested heal; 20 lost with 3 applications would request 9 but is cut to 6.
     */
    private static final float MAX_LIFEDRAIN_HEAL_PER_CONTACT = 6.0F;

    /**
     * Lets the private afterDamage read counts from a projectile or a bundle; both adapters return
     * 0 when their source is null.
     */
    @FunctionalInterface
    private interface EvolutionApplications {
        int get(@Nullable TalismanEvolutionType type);
    }

    private TalismanEvolutionHitRuntime() {
    }

    /** Applies Execute scaling to a projectile hit's damage. */
    static float modifyDamage(final TalismanProjectileEntity projectile,
                               final LivingEntity target, final float baseDamage) {
        // With no projectile there are no Execute applications, so only the sanitized base comes
        // back.
        if (projectile == null) return sanitizeDamage(baseDamage);
        return modifyDamage(target, baseDamage, projectile.evolutionApplications(TalismanEvolutionType.EXECUTE));
    }

    /** Applies Execute scaling using an evolution bundle. */
    public static float modifyDamage(final TalismanEvolutionBundle modifiers,
                                     final LivingEntity target, final float baseDamage) {
        // A null bundle counts as zero applications, which leaves the damage unscaled.
        final int applications = modifiers == null ? 0 : modifiers.applications(TalismanEvolutionType.EXECUTE);
        return modifyDamage(target, baseDamage, applications);
    }

    private static float modifyDamage(final LivingEntity target, final float baseDamage, final int executeApplications) {
        // Sanitizing first means every return path yields a finite, non-negative value, even when
        // Execute does not apply.
        final float safeBase = sanitizeDamage(baseDamage);
        if (target == null || executeApplications <= 0) return safeBase;
        final float maxHealth = target.m_21233_();
        // The maxHealth check avoids dividing by zero and leaves such targets unscaled.
        if (maxHealth <= 0.0F || target.m_21223_() / maxHealth > EXECUTE_HEALTH_FRACTION) {
            return safeBase;
        }
        // The cap of 3 bounds the multiplier at 2.5; for example a base of 8 with 2 applications
        // gives 8 * 2.0 = 16.
        final int count = Mth.m_14045_(executeApplications, 0, 3);
        final double multiplier = 1.0 + EXECUTE_BONUS_PER_APPLICATION * count;
        // The product is formed in double and capped at Float.MAX_VALUE so a huge base cannot turn
        // into infinity on the cast.
        return (float) Math.min(Float.MAX_VALUE, safeBase * multiplier);
    }

    /** Applies the remaining evolution effects after a projectile hit was accepted. */
    static boolean afterDamage(final ServerLevel level,
                               final LivingEntity owner,
                               final TalismanProjectileEntity projectile,
                               final LivingEntity target,
                               final float healthBefore,
                               final boolean hurtAccepted,
                               final Vec3 contact) {
        // The null check runs on each lookup, so a null projectile yields all-zero counts, no
        // effect lands and the call returns false.
        return afterDamage(level, owner, target, healthBefore, hurtAccepted, contact,
                type -> projectile == null ? 0 : projectile.evolutionApplications(type));
    }

    /** After-hit hook driven by an evolution bundle. */
    public static boolean afterDamage(final ServerLevel level,
                                      final LivingEntity owner,
                                      final TalismanEvolutionBundle modifiers,
                                      final LivingEntity target,
                                      final float healthBefore,
                                      final boolean hurtAccepted,
                                      final Vec3 contact) {
        return afterDamage(level, owner, target, healthBefore, hurtAccepted, contact,
                type -> modifiers == null ? 0 : modifiers.applications(type));
    }

    private static boolean afterDamage(final ServerLevel level,
                                       final LivingEntity owner,
                                       final LivingEntity target,
                                       final float healthBefore,
                                       final boolean hurtAccepted,
                                       final Vec3 contact,
                                       final EvolutionApplications applications) {
        // Nothing is applied unless every input is present, owner and target both report this
        // level, the hurt was accepted, and healthBefore and contact are finite.
        if (level == null || owner == null || target == null
                || owner.m_9236_() != level || target.m_9236_() != level
                || applications == null || !hurtAccepted || !Float.isFinite(healthBefore)
                || !TalismanExecutor.finite(contact)) {
            return false;
        }
        // An accepted hit that left m_21223_ at or above healthBefore triggers no effect, not even
        // the Execute particles.
        final float healthLost = Math.max(0.0F, healthBefore - target.m_21223_());
        if (healthLost <= 0.0F) return false;

        // Effects applied through m_147207_ add that call's own result, so a refused effect does
        // not count as a change.
        boolean changed = false;

        // REPEL is skipped for targets immune to FORCED_MOVEMENT, the same guard KNOCKUP uses.
        final int repel = applications.get(TalismanEvolutionType.REPEL);
        if (repel > 0 && !DharmaBodyControlImmunityHandler.isImmune(target,
                DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)) {
            // Push away from the contact point; fall back to the owner's position, then the owner's reversed look.
            Vec3 away = target.m_20182_().m_82546_(contact);
            if (away.m_82556_() < 1.0e-6) away = target.m_20182_().m_82546_(owner.m_20182_());
            // Dropping the vertical part keeps the push horizontal; the second length check then
            // catches a contact or owner directly above or below.
            away = new Vec3(away.f_82479_, 0.0, away.f_82481_);
            if (away.m_82556_() < 1.0e-6) away = owner.m_20154_().m_82548_();
            // After normalizing, the push strength is 0.66, 0.84 or 1.02 for 1, 2 or 3
            // applications.
            away = away.m_82541_().m_82490_(0.48 + 0.18 * Mth.m_14045_(repel, 1, 3));
            // The vertical component is a fixed 0.12 whatever the REPEL count.
            target.m_5997_(away.f_82479_, 0.12, away.f_82481_);
            target.f_19864_ = true;
            changed = true;
        }

        final int lifedrain = applications.get(TalismanEvolutionType.LIFEDRAIN);
        // LIFEDRAIN needs the owner's m_6084_ to hold and its m_21223_ to be below its m_21233_.
        if (lifedrain > 0 && owner.m_6084_() && owner.m_21223_() < owner.m_21233_()) {
            final float requested = Math.min(MAX_LIFEDRAIN_HEAL_PER_CONTACT,
                    healthLost * LIFEDRAIN_FRACTION_PER_APPLICATION * Mth.m_14045_(lifedrain, 1, 3));
            // The reading is taken before m_5634_ so that a change is recorded, and particles
            // shown, only when the owner's m_21223_ actually rose.
            final float before = owner.m_21223_();
            owner.m_5634_(requested);
            if (owner.m_21223_() > before) {
                level.m_8767_(ParticleTypes.f_123750_, owner.m_20185_(),
                        owner.m_20186_() + owner.m_20206_() * 0.72, owner.m_20189_(),
                        4, owner.m_20205_() * 0.25, owner.m_20206_() * 0.18,
                        owner.m_20205_() * 0.25, 0.01);
                changed = true;
            }
        }

        final int armorbreak = applications.get(TalismanEvolutionType.ARMORBREAK);
        if (armorbreak > 0) {
            // ARMORBREAK lasts 120, 160 or 200 ticks at amplifier 0, 1 or 2 for 1, 2 or 3
            // applications.
            changed |= target.m_147207_(new MobEffectInstance(ModEffects.SHATTER_ARMOR.get(),
                    80 + 40 * Mth.m_14045_(armorbreak, 1, 3),
                    Mth.m_14045_(armorbreak - 1, 0, 2), false, true, true), owner);
        }

        final int meridianSeal = applications.get(TalismanEvolutionType.MERIDIAN_SEAL);
        if (meridianSeal > 0 && !DharmaBodyControlImmunityHandler.isImmune(target,
                DharmaBodyControlImmunityHandler.ControlKind.MERIDIAN_FROZEN)) {
            // MERIDIAN_SEAL lasts 20, 40 or 60 ticks, always at amplifier 0, and is skipped for
            // MERIDIAN_FROZEN immunity.
            changed |= target.m_147207_(new MobEffectInstance(ModEffects.MERIDIAN_FROZEN.get(),
                    20 * Mth.m_14045_(meridianSeal, 1, 3), 0, false, true, true), owner);
        }

        final int ignite = applications.get(TalismanEvolutionType.IGNITE);
        // IGNITE is skipped when the target's m_5825_ is true; otherwise m_20254_ receives 4, 8 or
        // 12.
        if (ignite > 0 && !target.m_5825_()) {
            TalismanPassiveRouter.suppressTalismanObservableEdges(target);
            target.m_20254_(4 * Mth.m_14045_(ignite, 1, 3));
            level.m_8767_(ParticleTypes.f_123745_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.50,
                    target.m_20189_(), 8, target.m_20205_() * 0.30, target.m_20206_() * 0.28,
                    target.m_20205_() * 0.30, 0.015);
            changed = true;
        }

        final int chill = applications.get(TalismanEvolutionType.CHILL);
        if (chill > 0 && !DharmaBodyControlImmunityHandler.isImmune(target,
                DharmaBodyControlImmunityHandler.ControlKind.MOVEMENT_SLOWDOWN)) {
            // CHILL lasts 60, 120 or 180 ticks at amplifier 0..2; its particles spawn even if
            // m_147207_ refuses the effect, but changed follows only that result.
            changed |= target.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                    60 * Mth.m_14045_(chill, 1, 3), Mth.m_14045_(chill - 1, 0, 2),
                    false, true, true), owner);
            level.m_8767_(ParticleTypes.f_175821_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55,
                    target.m_20189_(), 8, target.m_20205_() * 0.30, target.m_20206_() * 0.28,
                    target.m_20205_() * 0.30, 0.02);
        }

        final int knockup = applications.get(TalismanEvolutionType.KNOCKUP);
        if (knockup > 0 && !DharmaBodyControlImmunityHandler.isImmune(target,
                DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)) {
            final Vec3 motion = target.m_20184_();
            // Math.max keeps an upward speed that is already larger; otherwise the vertical speed
            // becomes 0.64, 0.80 or 0.96, with horizontal motion kept.
            target.m_20334_(motion.f_82479_, Math.max(motion.f_82480_, 0.48 + 0.16 * Mth.m_14045_(knockup, 1, 3)), motion.f_82481_);
            target.f_19864_ = true;
            changed = true;
        }

        final int weakness = applications.get(TalismanEvolutionType.WEAKNESS);
        if (weakness > 0) {
            // WEAKNESS lasts 80, 160 or 240 ticks at amplifier 0..2.
            changed |= target.m_147207_(new MobEffectInstance(MobEffects.f_19613_,
                    80 * Mth.m_14045_(weakness, 1, 3), Mth.m_14045_(weakness - 1, 0, 2),
                    false, true, true), owner);
        }

        final int glowing = applications.get(TalismanEvolutionType.GLOWING_MARK);
        if (glowing > 0) {
            // GLOWING_MARK lasts 160, 320 or 480 ticks, always at amplifier 0.
            changed |= target.m_147207_(new MobEffectInstance(MobEffects.f_19619_,
                    160 * Mth.m_14045_(glowing, 1, 3), 0, false, true, true), owner);
        }

        final int execute = applications.get(TalismanEvolutionType.EXECUTE);
        // This uses healthBefore, the pre-hit reading, to match modifyDamage. A target at 8 of 20
        // (0.40) gets no Execute burst even if this hit leaves it at 2.
        if (execute > 0 && healthBefore > 0.0F && target.m_21233_() > 0.0F
                && healthBefore / target.m_21233_() <= EXECUTE_HEALTH_FRACTION) {
            level.m_8767_(ParticleTypes.f_123797_, contact.f_82479_, contact.f_82480_, contact.f_82481_, 12,
                    0.28, 0.28, 0.28, 0.12);
            changed = true;
        }

        // However many effects landed, the shared burst and sound play once per call; pitch varies
        // between 0.82 and 1.04.
        if (changed) {
            level.m_8767_(ParticleTypes.f_123809_, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                    10, 0.32, 0.32, 0.32, 0.06);
            level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                    SoundEvents.f_11887_, SoundSource.PLAYERS, 0.42F, 0.82F + level.f_46441_.m_188501_() * 0.22F);
        }
        return changed;
    }

    /**
     * Non-finite damage becomes 0 and negative damage is raised to 0.
     */
    private static float sanitizeDamage(final float damage) {
        return Float.isFinite(damage) ? Math.max(0.0F, damage) : 0.0F;
    }
}
