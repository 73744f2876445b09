/*
 * Reflects a projectile toward a new owner with 1.5× damage. Mod projectiles use their own
 * reflection hooks, while arrows and stone bullets get their damage scaled in place. Tridents,
 * fireballs and other plain projectiles instead get a float tag in their persistent data.
 * `release` picks the branch by type, sets velocity from a normalized direction and the original
 * speed, restores the hurting-projectile acceleration, and refreshes rotation. On the damage side,
 * a highest-priority `LivingHurtEvent` handler multiplies the amount by the tag on the direct
 * source entity and records the event in an identity set so repeat calls cannot scale it twice. A
 * lowest-priority handler then drops the event from that set.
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
     * Passed to every reflection hook and also stored as the tag value, so all reflected types
     * gain the same 1.5× boost.
     */
    public static final float DAMAGE_MULTIPLIER = 1.5F;
    private static final String GENERIC_DAMAGE_MULTIPLIER_TAG = "teldavoCultivationSpellReflectionDamageMultiplier";
    /**
     * Events are matched by reference, not `equals`; an entry lives only from scaling until the
     * lowest-priority handler of the same dispatch removes it.
     */
    private static final Set<LivingHurtEvent> SCALED_DAMAGE_EVENTS = Collections.newSetFromMap(new IdentityHashMap<>());

    private ProjectileReflectionSupport() {
    }

    /**
     * Euclidean length of the three acceleration fields; for example, (0.06, 0.08, 0) gives 0.1.
     * Any entity that is not an `AbstractHurtingProjectile` gives 0. Callers read this before
     * `release` so the value can be reapplied along the new direction.
     */
    public static double accelerationMagnitude(Entity projectile) {
        if (projectile instanceof AbstractHurtingProjectile hurtingProjectile) {
            return Math.sqrt(hurtingProjectile.f_36813_ * hurtingProjectile.f_36813_
                    + hurtingProjectile.f_36814_ * hurtingProjectile.f_36814_
                    + hurtingProjectile.f_36815_ * hurtingProjectile.f_36815_);
        }
        return 0.0;
    }

    public static boolean release(Entity projectile, LivingEntity newOwner, Vec3 direction,
            double originalSpeed, double accelerationMagnitude) {
        if (projectile == null || newOwner == null || projectile.m_213877_()) {
            return false;
        }
        // Uses the requested direction, falls back to the current motion, then to +Z, and always
        // yields a unit vector.
        Vec3 travelDirection = safeDirection(direction, projectile.m_20184_());
        // Clamping keeps a zero or negative speed from producing zero or reversed motion: a speed
        // of 0 becomes 0.0001 along the travel direction.
        double speed = Math.max(0.0001, originalSpeed);
        Vec3 velocity = travelDirection.m_82490_(speed);

        boolean reflected;
        boolean genericDamageBoost = false;
        // The tag is cleared so it cannot stack with the talisman's own scaling. The hook's result
        // is returned directly, skipping the acceleration, rotation and flag steps below.
        if (projectile instanceof TalismanProjectileEntity talismanProjectile) {
            clearGenericDamageMultiplier(talismanProjectile);
            return talismanProjectile.reflectFrom(newOwner, velocity, DAMAGE_MULTIPLIER);
        }
        if (projectile instanceof AbstractArrow arrow) {
            arrow.m_5602_(newOwner);
            // Tridents keep their base damage and are boosted through the tag instead.
            if (arrow instanceof ThrownTrident trident) {
                // 重置三叉戟的命中状态，使其反射后可再次造成伤害。
                trident.f_37556_ = false;
                trident.f_37557_ = 0;
                genericDamageBoost = true;
            } else {
                // Other arrows get their base damage multiplied in place; for example, 2.0 becomes
                // 3.0. They receive no tag.
                arrow.m_36781_(arrow.m_36789_() * DAMAGE_MULTIPLIER);
            }
            arrow.m_20256_(velocity);
            reflected = true;
        } else if (projectile instanceof SwordProjectileEntity sword) {
            sword.applySpellReflection(newOwner, velocity, DAMAGE_MULTIPLIER);
            reflected = true;
        } else if (projectile instanceof IceSwordProjectileEntity iceSword) {
            iceSword.applySpellReflection(newOwner, velocity, DAMAGE_MULTIPLIER);
            reflected = true;
        } else if (projectile instanceof StoneBulletEntity stoneBullet) {
            stoneBullet.m_5602_(newOwner);
            stoneBullet.setDamage(stoneBullet.getDamage() * DAMAGE_MULTIPLIER);
            stoneBullet.m_20256_(velocity);
            reflected = true;
        } else if (projectile instanceof SwordAuraEntity swordAura) {
            swordAura.applySpellReflection(newOwner, velocity, DAMAGE_MULTIPLIER);
            reflected = true;
        } else if (projectile instanceof SkySplittingSwordAuraEntity skySplittingAura) {
            skySplittingAura.applySpellReflection(newOwner, velocity, DAMAGE_MULTIPLIER);
            reflected = true;
        } else if (projectile instanceof HeavenPiercingConeEntity cone) {
            cone.applySpellReflection(newOwner, velocity, DAMAGE_MULTIPLIER);
            reflected = true;
        } else if (projectile instanceof PalmThunderOrbEntity thunderOrb) {
            thunderOrb.applySpellReflection(newOwner, velocity, DAMAGE_MULTIPLIER);
            reflected = true;
        } else if (projectile instanceof SurgingWaveProjectileEntity wave) {
            wave.applySpellReflection(newOwner, velocity, DAMAGE_MULTIPLIER);
            reflected = true;
        } else if (projectile instanceof FrostMirrorShardEntity shard) {
            shard.applySpellReflection(newOwner, velocity, DAMAGE_MULTIPLIER);
            reflected = true;
        } else if (projectile instanceof GreatFireballEntity greatFireball) {
            greatFireball.m_5602_(newOwner);
            greatFireball.m_20256_(velocity);
            genericDamageBoost = true;
            reflected = true;
        } else if (projectile instanceof TeldavoFireballEntity fireball) {
            fireball.m_5602_(newOwner);
            fireball.m_20256_(velocity);
            genericDamageBoost = true;
            reflected = true;
        } else if (projectile instanceof Projectile genericProjectile) {
            genericProjectile.m_5602_(newOwner);
            genericProjectile.m_20256_(velocity);
            genericDamageBoost = true;
            reflected = true;
        } else {
            reflected = false;
        }
        if (!reflected) {
            return false;
        }

        // Written only after a branch has succeeded, so a refused entity never carries the tag.
        if (genericDamageBoost) {
            projectile.getPersistentData().m_128350_(
                    GENERIC_DAMAGE_MULTIPLIER_TAG,
                    DAMAGE_MULTIPLIER);
        }

        // 对于由 AbstractHurtingProjectile 加速的法术/烈焰攻击，反射后保持原飞行力度并沿新方向继续加速。
        if (projectile instanceof AbstractHurtingProjectile) {
            AbstractHurtingProjectile hurtingProjectile = (AbstractHurtingProjectile) projectile;
            // A negative magnitude is clamped to 0, which zeroes the acceleration. For example,
            // direction (0, 0, 1) with power 0.1 gives (0, 0, 0.1).
            double power = Math.max(0.0, accelerationMagnitude);
            hurtingProjectile.f_36813_ = travelDirection.f_82479_ * power;
            hurtingProjectile.f_36814_ = travelDirection.f_82480_ * power;
            hurtingProjectile.f_36815_ = travelDirection.f_82481_ * power;
        }
        // Rotation follows the motion just set, with the travel direction as fallback if that
        // motion is too short.
        updateRotation(projectile, safeDirection(projectile.m_20184_(), travelDirection));
        projectile.f_19812_ = true;
        projectile.f_19864_ = true;
        return true;
    }

    /**
     * Same as `clearGenericDamageMultiplier`, exposed under a name for game tests.
     */
    public static void clearForGameTest(Entity projectile) {
        clearGenericDamageMultiplier(projectile);
    }

    public static void clearGenericDamageMultiplier(Entity projectile) {
        if (projectile != null) {
            projectile.getPersistentData().m_128473_(GENERIC_DAMAGE_MULTIPLIER_TAG);
        }
    }

    /**
     * A tag that is missing, zero, negative or non-finite yields 1.0, so an untagged projectile
     * deals unchanged damage.
     */
    public static float genericDamageMultiplier(Entity projectile) {
        if (projectile == null) {
            return 1.0F;
        }
        float multiplier = projectile.getPersistentData().m_128457_(GENERIC_DAMAGE_MULTIPLIER_TAG);
        return Float.isFinite(multiplier) && multiplier > 0.0F ? multiplier : 1.0F;
    }

    /**
     * A non-finite or negative base is treated as 0. A finite talisman multiplier takes
     * precedence, and only a non-finite one falls through to the generic tag; for example, base 4
     * with tag 1.5 gives 6.
     */
    public static float scaleGenericDamage(Entity projectile, float baseDamage) {
        float safeBase = Float.isFinite(baseDamage) ? Math.max(0.0F, baseDamage) : 0.0F;
        float talismanMultiplier = TalismanFireballDamageMarker.currentMultiplier(projectile);
        if (Float.isFinite(talismanMultiplier)) {
            return finiteScale(safeBase, talismanMultiplier);
        }
        return finiteScale(safeBase, genericDamageMultiplier(projectile));
    }

    /**
     * Multiplies in double so large products do not overflow float, then clamps the result to
     * between 0 and `Float.MAX_VALUE`.
     */
    private static float finiteScale(float baseDamage, float multiplier) {
        double scaled = (double) baseDamage * (double) multiplier;
        return (float) Math.min(Float.MAX_VALUE, Math.max(0.0D, scaled));
    }

    /**
     * Applies talisman and generic scaling before the shield reads the amount; the identity set
     * stops the highest-priority handler from scaling the same event again. A null event gives 0.
     */
    public static float preparePersonalShieldDamage(LivingHurtEvent event) {
        TalismanFireballDamageMarker.ensureScaled(event);
        ensureGenericDamageScaled(event);
        return event == null ? 0.0F : event.getAmount();
    }

    private static void ensureGenericDamageScaled(LivingHurtEvent event) {
        // Non-finite or non-positive amounts are left alone, as are events already recorded in the
        // set.
        if (event == null || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F || SCALED_DAMAGE_EVENTS.contains(event)) {
            return;
        }
        Entity direct = event.getSource().m_7640_();
        float multiplier = genericDamageMultiplier(direct);
        // With no boost, the event is not recorded, so a later call repeats this check harmlessly.
        if (multiplier <= 1.0F) {
            return;
        }
        // An amount of 4 from a projectile tagged 1.5 becomes 6.
        event.setAmount(event.getAmount() * multiplier);
        SCALED_DAMAGE_EVENTS.add(event);
    }

    /**
     * Receives canceled events but scales only live ones.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onGenericReflectedProjectileHurt(LivingHurtEvent event) {
        if (!event.isCanceled()) {
            ensureGenericDamageScaled(event);
        }
    }

    /**
     * Also receives canceled events so every recorded event leaves the set at the end of its
     * dispatch.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void clearGenericDamageEventMarker(LivingHurtEvent event) {
        SCALED_DAMAGE_EVENTS.remove(event);
    }

    /**
     * Squared length below 1e-8 counts as no direction. For example, primary (0, 0, 0) with
     * fallback (3, 0, 4) gives (0.6, 0, 0.8). The fallback is not checked for finiteness.
     */
    private static Vec3 safeDirection(Vec3 primary, Vec3 fallback) {
        Vec3 candidate = primary;
        if (candidate == null
                || !Double.isFinite(candidate.f_82479_)
                || !Double.isFinite(candidate.f_82480_)
                || !Double.isFinite(candidate.f_82481_)
                || candidate.m_82556_() < 1.0e-8) {
            candidate = fallback;
        }
        if (candidate == null || candidate.m_82556_() < 1.0e-8) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return candidate.m_82541_();
    }

    /**
     * Both angles come from `Mth.m_14136_` results converted from radians to degrees. Yaw uses x
     * against z, and pitch uses the vertical part against the horizontal length.
     */
    private static void updateRotation(Entity projectile, Vec3 direction) {
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        projectile.m_146922_((float) (Mth.m_14136_(direction.f_82479_, direction.f_82481_) * (180.0F / (float) Math.PI)));
        // Arrows take the vanilla pitch sign; the mod's own projectiles negate y.
        projectile.m_146926_((float) (Mth.m_14136_(projectile instanceof AbstractArrow ? direction.f_82480_ : -direction.f_82480_, horizontal) * (180.0F / (float) Math.PI)));
        // The new yaw and pitch are also stored in `f_19859_` and `f_19860_`, so those fields
        // match the current angles.
        projectile.f_19859_ = projectile.m_146908_();
        projectile.f_19860_ = projectile.m_146909_();
    }
}
