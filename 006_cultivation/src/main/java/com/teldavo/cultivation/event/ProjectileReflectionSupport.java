/*
 * Redirects a projectile to a new owner and direction and gives it at most one 1.25 damage boost.
 * release handles each projectile type in one of three ways: passing the boost to the type's own
 * reflection hook, scaling its stored damage, or writing a multiplier tag into persistent data. A
 * BOOST_USED flag, checked through reflectionBoostUsed, blocks a second boost. A highest-priority
 * LivingHurtEvent listener multiplies damage when the source's m_7640_ entity carries the tag, and
 * preparePersonalShieldDamage can trigger the same scaling early. A shared identity set keeps each
 * event from being scaled twice until the lowest-priority listener clears it.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.FengRenShuBladeEntity;
import com.teldavo.cultivation.entity.FrostMirrorShardEntity;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.talisman.TalismanFireballDamageMarker;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ProjectileReflectionSupport {
    /**
     * release passes it to type-specific hooks or records it as a tag, and BOOST_USED stops the
     * projectile from getting it again.
     */
    public static final float DAMAGE_MULTIPLIER = 1.25F;
    private static final String BOOST_USED = "ReflectionBoost114";
    private static final String GENERIC_DAMAGE_MULTIPLIER_TAG =
            "teldavoCultivationSpellReflectionDamageMultiplier";
    /**
     * Identity-based so distinct events never compare equal; it holds events already scaled by the
     * generic multiplier until the lowest-priority listener removes them.
     */
    private static final Set<LivingHurtEvent> SCALED_DAMAGE_EVENTS =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private ProjectileReflectionSupport() {}

    /**
     * Length of the three acceleration fields, e.g. (0.3, 0, 0.4) gives 0.5; other projectile
     * types give 0. Callers pass it back into release so the push can be re-aimed.
     */
    public static double accelerationMagnitude(Entity projectile) {
        if (projectile instanceof AbstractHurtingProjectile hurting) {
            return Math.sqrt(hurting.f_36813_ * hurting.f_36813_ + hurting.f_36814_ * hurting.f_36814_ +
                    hurting.f_36815_ * hurting.f_36815_);
        }
        return 0.0;
    }

    /**
     * Returns false for null inputs, a projectile whose m_213877_ check is true, an unsupported
     * type, or a talisman that refuses. The first matching instanceof branch wins, so the generic
     * Projectile case must stay last.
     */
    public static boolean release(Entity projectile, LivingEntity newOwner, Vec3 direction,
                                  double originalSpeed, double accelerationMagnitude) {
        if (projectile == null || newOwner == null || projectile.m_213877_()) return false;
        Vec3 safeDirection = safeDirection(direction, projectile.m_20184_());
        // Flooring speed at 0.0001 keeps the velocity non-zero so it still carries the direction.
        double speed = Math.max(0.0001, originalSpeed);
        Vec3 velocity = safeDirection.m_82490_(speed);
        boolean projectileSupportsGenericDamageScale = false;
        boolean boostAvailable = !reflectionBoostUsed(projectile);
        // A projectile that already has any boost marker is reflected at 1.0, so repeated
        // reflections do not compound to 1.25 × 1.25.
        float boost = boostAvailable ? DAMAGE_MULTIPLIER : 1.0F;
        if (projectile instanceof TalismanProjectileEntity talisman) {
            // Talismans apply their own multiplier, so a leftover generic tag is cleared to avoid
            // scaling twice; this branch returns early and skips the acceleration and rotation
            // steps.
            clearGenericDamageMultiplier(talisman);
            boolean released = talisman.reflectFrom(newOwner, velocity, boost);
            if (released) talisman.getPersistentData().m_128379_(BOOST_USED, true);
            return released;
        }
        if (projectile instanceof AbstractArrow arrow) {
            arrow.m_5602_(newOwner);
            // Tridents keep their damage here and receive the generic tag instead; other arrows
            // have their base damage multiplied directly.
            if (arrow instanceof ThrownTrident trident) {
                trident.f_37556_ = false;
                trident.f_37557_ = 0;
                projectileSupportsGenericDamageScale = true;
            } else {
                arrow.m_36781_(arrow.m_36789_() * boost);
            }
            arrow.m_20256_(velocity);
        } else if (projectile instanceof FengRenShuBladeEntity wind) {
            wind.applySpellReflection(newOwner, velocity, boost);
        } else if (projectile instanceof SwordProjectileEntity sword) {
            sword.applySpellReflection(newOwner, velocity, boost);
        } else if (projectile instanceof IceSwordProjectileEntity ice) {
            ice.applySpellReflection(newOwner, velocity, boost);
        } else if (projectile instanceof StoneBulletEntity stone) {
            // Stone bullets scale their stored damage directly and never receive the generic tag.
            stone.m_5602_(newOwner);
            stone.setDamage(stone.getDamage() * boost);
            stone.m_20256_(velocity);
        } else if (projectile instanceof SwordAuraEntity aura) {
            aura.applySpellReflection(newOwner, velocity, boost);
        } else if (projectile instanceof SkySplittingSwordAuraEntity sky) {
            sky.applySpellReflection(newOwner, velocity, boost);
        } else if (projectile instanceof HeavenPiercingConeEntity cone) {
            cone.applySpellReflection(newOwner, velocity, boost);
        } else if (projectile instanceof PalmThunderOrbEntity orb) {
            orb.applySpellReflection(newOwner, velocity, boost);
        } else if (projectile instanceof SurgingWaveProjectileEntity wave) {
            wave.applySpellReflection(newOwner, velocity, boost);
        } else if (projectile instanceof FrostMirrorShardEntity shard) {
            shard.applySpellReflection(newOwner, velocity, boost);
        } else if (projectile instanceof GreatFireballEntity fireball) {
            fireball.m_5602_(newOwner); fireball.m_20256_(velocity);
            projectileSupportsGenericDamageScale = true;
        } else if (projectile instanceof TeldavoFireballEntity fireball) {
            fireball.m_5602_(newOwner); fireball.m_20256_(velocity);
            projectileSupportsGenericDamageScale = true;
        } else if (projectile instanceof Projectile generic) {
            generic.m_5602_(newOwner); generic.m_20256_(velocity);
            projectileSupportsGenericDamageScale = true;
        } else {
            return false;
        }
        // Projectile has no generic outbound-damage hook, so record a multiplier
        // that the hurt listener applies to the damage dealt.
        if (projectileSupportsGenericDamageScale && boostAvailable)
            projectile.getPersistentData().m_128350_(GENERIC_DAMAGE_MULTIPLIER_TAG, DAMAGE_MULTIPLIER);
        // Acceleration is re-aimed along the new direction with the given magnitude, negatives
        // clamped to 0: magnitude 0.5 and direction (0, 0, -1) give (0, 0, -0.5).
        if (projectile instanceof AbstractHurtingProjectile hurting) {
            double power = Math.max(0.0, accelerationMagnitude);
            hurting.f_36813_ = safeDirection.f_82479_ * power;
            hurting.f_36814_ = safeDirection.f_82480_ * power;
            hurting.f_36815_ = safeDirection.f_82481_ * power;
        }
        // Rotation follows the motion actually set, falling back to the requested direction when
        // that motion is too short.
        updateRotation(projectile, safeDirection(projectile.m_20184_(), safeDirection));
        // Set even when boost was 1.0, so the projectile stays ineligible for a later boost.
        projectile.getPersistentData().m_128379_(BOOST_USED, true);
        projectile.f_19812_ = true; projectile.f_19864_ = true;
        return true;
    }

    /**
     * True when any of four markers is present: the local flag, the magnetic-reversal trident
     * flag, a generic multiplier above 1, or a talisman's inherited multiplier above 1.
     */
    public static boolean reflectionBoostUsed(Entity projectile) {
        return projectile.getPersistentData().m_128471_(BOOST_USED)
                || projectile.getPersistentData().m_128471_(
                        "teldavoCultivationMagneticReversalTridentDamageBoost")
                || genericDamageMultiplier(projectile) > 1.0F
                || projectile instanceof TalismanProjectileEntity talisman
                && talisman.inheritedReflectionMultiplier() > 1.0F;
    }

    /**
     * Lets code that boosts a projectile by other means block the reflection boost.
     */
    public static void recordReflectionBoost(Entity projectile) {
        projectile.getPersistentData().m_128379_(BOOST_USED, true);
    }

    public static void clearForGameTest(Entity projectile) { clearGenericDamageMultiplier(projectile); }

    public static void clearGenericDamageMultiplier(Entity projectile) {
        if (projectile != null) projectile.getPersistentData().m_128473_(GENERIC_DAMAGE_MULTIPLIER_TAG);
    }

    /**
     * Non-finite or non-positive stored values fall back to 1.0, so an untagged projectile leaves
     * damage unchanged.
     */
    public static float genericDamageMultiplier(Entity projectile) {
        if (projectile == null) return 1.0F;
        float value = projectile.getPersistentData().m_128457_(GENERIC_DAMAGE_MULTIPLIER_TAG);
        return Float.isFinite(value) && value > 0.0F ? value : 1.0F;
    }

    /**
     * Computes one finite outbound damage value for re-owned projectiles.
     * The talisman fireball multiplier takes precedence when present; otherwise
     * the generic reflection multiplier is used.
     */
    public static float scaleGenericDamage(Entity projectile, float baseDamage) {
        // A non-finite base becomes 0 and negatives are clamped; base 8 with generic multiplier
        // 1.25 returns 10.
        float base = Float.isFinite(baseDamage) ? Math.max(0.0F, baseDamage) : 0.0F;
        float talisman = TalismanFireballDamageMarker.currentMultiplier(projectile);
        // A finite talisman multiplier wins outright and is never combined with the generic tag.
        if (Float.isFinite(talisman)) return finiteScale(base, talisman);
        return finiteScale(base, genericDamageMultiplier(projectile));
    }

    private static float finiteScale(float baseDamage, float multiplier) {
        // Multiplying in double and clamping to 0..Float.MAX_VALUE keeps the float result finite
        // for finite inputs.
        double value = (double) baseDamage * multiplier;
        return (float) Math.min(Float.MAX_VALUE, Math.max(0.0, value));
    }

    /**
     * Applies the talisman and generic reflection scaling to the event at most
     * once and returns the resulting damage amount.
     */
    public static float preparePersonalShieldDamage(LivingHurtEvent event) {
        // Both steps guard against repeats, so calling this before or after the HIGHEST listener
        // scales the event only once.
        TalismanFireballDamageMarker.ensureScaled(event);
        ensureGenericDamageScaled(event);
        return event == null ? 0.0F : event.getAmount();
    }

    private static void ensureGenericDamageScaled(LivingHurtEvent event) {
        // Skips null events, non-finite or non-positive amounts, and events already in the set.
        if (event == null || !Float.isFinite(event.getAmount()) ||
                event.getAmount() <= 0.0F || SCALED_DAMAGE_EVENTS.contains(event)) return;
        Entity direct = event.getSource().m_7640_();
        float multiplier = genericDamageMultiplier(direct);
        // Multipliers at or below 1 leave the event unmarked.
        if (multiplier <= 1.0F) return;
        // Example: amount 8 from a projectile tagged 1.25 becomes 10, and recording the event
        // makes later calls leave it alone.
        event.setAmount(event.getAmount() * multiplier);
        SCALED_DAMAGE_EVENTS.add(event);
    }

    /**
     * Runs first so later listeners see the scaled amount; canceled events are delivered but not
     * scaled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onGenericReflectedProjectileHurt(LivingHurtEvent event) {
        if (!event.isCanceled()) ensureGenericDamageScaled(event);
    }

    /**
     * Runs last and also on canceled events, so every event added to the set is removed when
     * dispatch ends.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void clearGenericDamageEventMarker(LivingHurtEvent event) {
        SCALED_DAMAGE_EVENTS.remove(event);
    }

    /**
     * Falls back when the direction is null, has a non-finite component, or has squared length
     * below 1.0E-8 (length below 0.0001). If the fallback is also too short, +Z is used; the
     * result is normalised.
     */
    private static Vec3 safeDirection(Vec3 direction, Vec3 fallback) {
        if (direction == null || !Double.isFinite(direction.f_82479_) || !Double.isFinite(direction.f_82480_) ||
                !Double.isFinite(direction.f_82481_) || direction.m_82556_() < 1.0E-8) direction = fallback;
        if (direction == null || direction.m_82556_() < 1.0E-8) return new Vec3(0.0, 0.0, 1.0);
        return direction.m_82541_();
    }

    private static void updateRotation(Entity projectile, Vec3 direction) {
        // horizontal is the x-z length, paired with the y component below so pitch measures
        // elevation.
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        // Multiplying by 57.2957763671875 converts radians to degrees; pitch uses the negated y
        // component, except for arrows, which take the vanilla sign.
        projectile.m_146922_((float) (Mth.m_14136_(direction.f_82479_, direction.f_82481_) * 57.2957763671875));
        projectile.m_146926_((float) (Mth.m_14136_(projectile instanceof AbstractArrow ? direction.f_82480_ : -direction.f_82480_, horizontal) * 57.2957763671875));
        projectile.f_19859_ = projectile.m_146908_();
        projectile.f_19860_ = projectile.m_146909_();
    }
}
