/*
 * Turns a caught projectile toward a new owner and makes it hit 1.5 times as hard, then applies
 * that boost when the projectile causes damage. release chooses what to do from the projectile's
 * type: it calls the type's own applySpellReflection hook, or it scales a stored damage value, or
 * it stores the multiplier in the entity's persistent data. When a projectile carrying that stored
 * multiplier causes a LivingHurtEvent, the amount is multiplied once. This happens in the
 * highest-priority listener, or earlier in preparePersonalShieldDamage if that is called first. An
 * identity set records events already scaled, and the lowest-priority listener empties it.
 */
package com.teldavo.cultivation.event;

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
     * Shared by every branch of release, whether it scales a stored damage value, is passed to a
     * hook, or is written to persistent data.
     */
    public static final float DAMAGE_MULTIPLIER = 1.50F;
    /**
     * Persistent-data key for the stored multiplier; genericDamageMultiplier reads it back and
     * clearForGameTest removes it.
     */
    private static final String GENERIC_DAMAGE_MULTIPLIER_TAG =
            "teldavoCultivationSpellReflectionDamageMultiplier";
    /**
     * Matched by identity, so only the same event object counts as already scaled; this stops
     * preparePersonalShieldDamage and the HIGHEST listener from both boosting one event.
     */
    private static final Set<LivingHurtEvent> SCALED_DAMAGE_EVENTS =
            Collections.newSetFromMap(new IdentityHashMap<>());

    private ProjectileReflectionSupport() {
    }

    /**
     * Length of the projectile's three component fields, measured before reflection so release can
     * rebuild the same strength along the new direction; components (0.03, 0, 0.04) give 0.05, and
     * any other entity gives 0.
     */
    public static double accelerationMagnitude(Entity projectile) {
        if (projectile instanceof AbstractHurtingProjectile hurting) {
            return Math.sqrt(hurting.f_36813_ * hurting.f_36813_
                    + hurting.f_36814_ * hurting.f_36814_
                    + hurting.f_36815_ * hurting.f_36815_);
        }
        return 0.0;
    }

    public static boolean release(Entity projectile, LivingEntity newOwner, Vec3 direction,
                                  double originalSpeed, double accelerationMagnitude) {
        // Missing or removed entities are refused with false before any state changes.
        if (projectile == null || newOwner == null || projectile.m_213877_()) {
            return false;
        }

        Vec3 safeDirection = safeDirection(direction, projectile.m_20184_());
        // The speed floor of 0.0001 keeps a zero or negative speed from producing a zero velocity.
        double speed = Math.max(0.0001, originalSpeed);
        Vec3 velocity = safeDirection.m_82490_(speed);
        boolean genericDamageBoost = false;

        // The catch-all Projectile branch comes last so the named types reach their own handling
        // first; a non-projectile entity returns false unchanged.
        if (projectile instanceof AbstractArrow arrow) {
            arrow.m_5602_(newOwner);
            if (arrow instanceof ThrownTrident trident) {
                // A trident that has reached owner-return phase no longer damages enemies.
                // Resume the throw phase so the reflected weapon can deal damage again.
                trident.f_37556_ = false;
                trident.f_37557_ = 0;
                // Tridents get no stored-damage change here, so they rely on the persistent tag.
                genericDamageBoost = true;
            } else {
                // Ordinary arrows carry their own damage value, which is scaled directly (2.0
                // becomes 3.0) instead of tagged.
                arrow.m_36781_(arrow.m_36789_() * DAMAGE_MULTIPLIER);
            }
            arrow.m_20256_(velocity);
        } else if (projectile instanceof SwordProjectileEntity sword) {
            // The mod's spell projectiles take owner, velocity and multiplier through their own
            // hook, and this branch writes no tag for them.
            sword.applySpellReflection(newOwner, velocity, DAMAGE_MULTIPLIER);
        } else if (projectile instanceof IceSwordProjectileEntity ice) {
            ice.applySpellReflection(newOwner, velocity, DAMAGE_MULTIPLIER);
        } else if (projectile instanceof StoneBulletEntity stone) {
            stone.m_5602_(newOwner);
            // Stone bullets keep a damage field, scaled here like an arrow's.
            stone.setDamage(stone.getDamage() * DAMAGE_MULTIPLIER);
            stone.m_20256_(velocity);
        } else if (projectile instanceof SwordAuraEntity aura) {
            aura.applySpellReflection(newOwner, velocity, DAMAGE_MULTIPLIER);
        } else if (projectile instanceof SkySplittingSwordAuraEntity sky) {
            sky.applySpellReflection(newOwner, velocity, DAMAGE_MULTIPLIER);
        } else if (projectile instanceof HeavenPiercingConeEntity cone) {
            cone.applySpellReflection(newOwner, velocity, DAMAGE_MULTIPLIER);
        } else if (projectile instanceof PalmThunderOrbEntity orb) {
            orb.applySpellReflection(newOwner, velocity, DAMAGE_MULTIPLIER);
        } else if (projectile instanceof SurgingWaveProjectileEntity wave) {
            wave.applySpellReflection(newOwner, velocity, DAMAGE_MULTIPLIER);
        } else if (projectile instanceof FrostMirrorShardEntity shard) {
            shard.applySpellReflection(newOwner, velocity, DAMAGE_MULTIPLIER);
        } else if (projectile instanceof GreatFireballEntity fireball) {
            fireball.m_5602_(newOwner);
            fireball.m_20256_(velocity);
            // These fireballs get no damage change here; their boost is applied to the hurt events
            // they cause, through the tag.
            genericDamageBoost = true;
        } else if (projectile instanceof TeldavoFireballEntity teldavoFireball) {
            teldavoFireball.m_5602_(newOwner);
            teldavoFireball.m_20256_(velocity);
            genericDamageBoost = true;
        } else if (projectile instanceof Projectile generic) {
            generic.m_5602_(newOwner);
            generic.m_20256_(velocity);
            genericDamageBoost = true;
        } else {
            return false;
        }

        // Only branches that set the flag write the tag, so damage scaled above is not boosted
        // again by this path.
        if (genericDamageBoost) {
            projectile.getPersistentData().m_128350_(GENERIC_DAMAGE_MULTIPLIER_TAG, DAMAGE_MULTIPLIER);
        }

        // The component fields are rebuilt along the new direction with the magnitude measured
        // before reflection, clamped at zero; 0.1 along (0, 0, 1) gives (0, 0, 0.1).
        if (projectile instanceof AbstractHurtingProjectile hurting) {
            double power = Math.max(0.0, accelerationMagnitude);
            hurting.f_36813_ = safeDirection.f_82479_ * power;
            hurting.f_36814_ = safeDirection.f_82480_ * power;
            hurting.f_36815_ = safeDirection.f_82481_ * power;
        }
        // Rotation follows the velocity as the branch left it, falling back to the requested
        // direction when that velocity is zero or invalid.
        updateRotation(projectile, safeDirection(projectile.m_20184_(), safeDirection));
        projectile.f_19812_ = true;
        projectile.f_19864_ = true;
        return true;
    }

    public static void clearForGameTest(Entity projectile) {
        if (projectile != null) {
            projectile.getPersistentData().m_128473_(GENERIC_DAMAGE_MULTIPLIER_TAG);
        }
    }

    public static float genericDamageMultiplier(Entity projectile) {
        if (projectile == null) {
            return 1.0F;
        }
        float multiplier = projectile.getPersistentData().m_128457_(GENERIC_DAMAGE_MULTIPLIER_TAG);
        // Zero, negative or non-finite stored values all map to the neutral 1.0.
        return Float.isFinite(multiplier) && multiplier > 0.0F ? multiplier : 1.0F;
    }

    public static float scaleGenericDamage(Entity projectile, float baseDamage) {
        // Negative base damage clamps to 0 before scaling; 4.0 on a reflected projectile gives
        // 6.0, and on an untagged one stays 4.0.
        return Math.max(0.0F, baseDamage) * genericDamageMultiplier(projectile);
    }

    /**
     * Lets shield logic read the boosted amount even if it runs before the HIGHEST listener; the
     * shared set keeps that listener from boosting again. A null event yields 0.
     */
    public static float preparePersonalShieldDamage(LivingHurtEvent event) {
        ensureGenericDamageScaled(event);
        return event == null ? 0.0F : event.getAmount();
    }

    private static void ensureGenericDamageScaled(LivingHurtEvent event) {
        if (event == null || event.getAmount() <= 0.0F || SCALED_DAMAGE_EVENTS.contains(event)) {
            return;
        }
        // The tag is read from the source's direct entity; a multiplier of 1.0 or less leaves the
        // amount alone and the event unmarked.
        Entity direct = event.getSource().m_7640_();
        float multiplier = genericDamageMultiplier(direct);
        if (multiplier <= 1.0F) {
            return;
        }

        // An amount of 8.0 becomes 12.0; marking the event afterwards turns later calls for the
        // same event into no-ops.
        event.setAmount(event.getAmount() * multiplier);
        SCALED_DAMAGE_EVENTS.add(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onGenericReflectedProjectileHurt(LivingHurtEvent event) {
        // Canceled events are received but not scaled.
        if (!event.isCanceled()) {
            ensureGenericDamageScaled(event);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void clearGenericDamageEventMarker(LivingHurtEvent event) {
        // Runs last for each event, canceled or not, so the set does not keep finished events.
        SCALED_DAMAGE_EVENTS.remove(event);
    }

    private static Vec3 safeDirection(Vec3 direction, Vec3 fallback) {
        Vec3 candidate = direction;
        // A null or non-finite direction, or one whose squared length is below 1.0E-8, falls back.
        if (candidate == null || !Double.isFinite(candidate.f_82479_)
                || !Double.isFinite(candidate.f_82480_)
                || !Double.isFinite(candidate.f_82481_)
                || candidate.m_82556_() < 1.0E-8) {
            candidate = fallback;
        }
        if (candidate == null || candidate.m_82556_() < 1.0E-8) {
            // If the fallback is unusable too, +Z is used, so a usable direction is always
            // returned.
            return new Vec3(0.0, 0.0, 1.0);
        }
        return candidate.m_82541_();
    }

    private static void updateRotation(Entity projectile, Vec3 direction) {
        // Yaw comes from x and z, and pitch from y against this horizontal length, both converted
        // from radians to degrees.
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        projectile.m_146922_((float) (Mth.m_14136_(direction.f_82479_, direction.f_82481_) * (180.0F / (float) Math.PI)));
        // Arrows take the vanilla pitch sign; the mod's own projectiles negate y.
        projectile.m_146926_((float) (Mth.m_14136_(projectile instanceof AbstractArrow ? direction.f_82480_ : -direction.f_82480_, horizontal) * (180.0F / (float) Math.PI)));
        // The second pair of rotation fields is copied from the new values so both pairs agree.
        projectile.f_19859_ = projectile.m_146908_();
        projectile.f_19860_ = projectile.m_146909_();
    }

}
