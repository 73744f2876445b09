/*
 * Adds bounded bonus "rider" damage to a hurt event and remembers each rider per event, so that
 * later outgoing-damage processing can modify the host damage and every rider separately.
 * addStormRider and addBoundedRider raise the event amount, while registerIncludedRider records a
 * share already inside it; all three store components in a per-event transaction in a weakly keyed
 * map. Whenever the event amount has changed between calls, rescaleTo scales stored components by
 * the same ratio first. applyAdvancedOutgoing consumes and removes the transaction, so it has to
 * run after every rider for that event is registered.
 */
package com.teldavo.cultivation.util;

import com.teldavo.cultivation.cultivation.equipment.AdvancedArmorSetEffectService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class LightningRiderDamageHelper {
    // 每个伤害事件上已登记的附加伤害分量，供 applyAdvancedOutgoing 将其与宿主伤害分开结算
    private static final Map<LivingHurtEvent, RiderTransaction> ACTIVE_RIDERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private LightningRiderDamageHelper() {
    }

    /**
     * Derives the rider from the host amount through stormRiderDamage and always tags it as
     * lightning; returns the amount actually added, or 0 when the event is cancelled or
     * non-positive or the tier is not positive.
     */
    public static float addStormRider(LivingHurtEvent event, LivingEntity caster, double tierPercent) {
        if (event == null || caster == null || event.isCanceled() || event.getAmount() <= 0.0F
                || tierPercent <= 0) {
            return 0.0F;
        }
        float hostDamage = event.getAmount();
        float cap = SpellBalanceTable.realmCappedRiderLimit(caster, tierPercent);
        float rider = stormRiderDamage(caster, event.getSource(), hostDamage, tierPercent);
        return addBoundedRider(event, rider, cap, true);
    }

    public static float addBoundedRider(LivingHurtEvent event, float rider, float cap, boolean lightning) {
        if (event == null || event.isCanceled() || event.getAmount() <= 0.0F
                || !Float.isFinite(rider) || rider <= 0.0F || !Float.isFinite(cap) || cap <= 0.0F) {
            return 0.0F;
        }
        // Example: event amount 20, rider 8 and cap 5 give bounded 5 and combined 25; a new
        // transaction starts at 20, then records the 5-point component and the total 25.
        float bounded = Math.min(rider, cap);
        float before = event.getAmount();
        float combined = before + bounded;
        // A sum that overflows to infinity is clamped so the event never receives a non-finite
        // amount.
        if (!Float.isFinite(combined)) {
            combined = Float.MAX_VALUE;
        }
        synchronized (ACTIVE_RIDERS) {
            RiderTransaction transaction = ACTIVE_RIDERS.get(event);
            if (transaction == null) {
                transaction = new RiderTransaction(before);
                ACTIVE_RIDERS.put(event, transaction);
            } else {
                // The amount may have changed since the last registration, so existing components
                // are scaled to the current total before the new one is appended.
                transaction.rescaleTo(before);
            }
            transaction.add(bounded, cap, lightning, combined);
        }
        event.setAmount(combined);
        return bounded;
    }

    /**
     * Records a rider that the caller has already folded into the event amount, leaving the amount
     * unchanged; includedTotal is the event total at the moment the rider was included.
     */
    public static float registerIncludedRider(LivingHurtEvent event, float rider, float includedTotal,
                                              float cap, boolean lightning) {
        if (event == null || event.isCanceled() || event.getAmount() <= 0.0F || !Float.isFinite(rider)
                || rider <= 0.0F || !Float.isFinite(includedTotal) || includedTotal <= 0.0F
                || !Float.isFinite(cap) || cap <= 0.0F) {
            return 0.0F;
        }
        float boundedOriginal = Math.min(rider, cap);
        if (boundedOriginal > includedTotal) {
            return 0.0F;
        }
        float currentTotal = event.getAmount();
        // Example: rider 6, cap 10, includedTotal 30 and a current amount of 45 give a share of 45
        // × 6/30 = 9, which is within the cap.
        float currentShare = Math.min(cap, Math.max(0.0F,
                currentTotal * (boundedOriginal / includedTotal)));
        synchronized (ACTIVE_RIDERS) {
            RiderTransaction transaction = ACTIVE_RIDERS.get(event);
            if (transaction == null) {
                transaction = new RiderTransaction(currentTotal);
                ACTIVE_RIDERS.put(event, transaction);
            } else {
                transaction.rescaleTo(currentTotal);
                // The share is limited to what remains of the current total after already
                // registered components, so host damage cannot become negative.
                currentShare = Math.min(currentShare, Math.max(0.0F,
                        currentTotal - transaction.componentTotal()));
            }
            if (currentShare <= 0.0F) {
                return 0.0F;
            }
            transaction.add(currentShare, cap, lightning, currentTotal);
            return currentShare;
        }
    }

    public static float stormRiderDamage(LivingEntity caster, DamageSource hostSource, float hostDamage,
                                         double tierPercent) {
        float cap = SpellBalanceTable.realmCappedRiderLimit(caster, tierPercent);
        return stormRiderDamage(caster, hostSource, hostDamage, tierPercent, cap);
    }

    public static float stormRiderDamage(LivingEntity caster, DamageSource hostSource, float hostDamage,
                                         double tierPercent, float explicitCap) {
        if (caster == null || !Float.isFinite(hostDamage) || hostDamage <= 0.0F
                || !Double.isFinite(tierPercent) || tierPercent <= 0
                || !Float.isFinite(explicitCap) || explicitCap <= 0.0F) {
            return 0.0F;
        }
        // A host that is itself a lightning spell uses multiplier 1; any other host uses the
        // caster's lightning weapon multiplier.
        double weaponMultiplier = SpellDamageSourceHelper.isLightningSpell(hostSource)
                ? 1.0D
                : SpellScalingHelper.lightningWeaponRiderMultiplier(caster);
        // Example: host 40 at tier 25 gives 10, cut to a cap of 8; a multiplier of 1.5 makes 12,
        // clamped back to 8, while 0.5 makes 4.
        double cappedProportional = Math.min(hostDamage * tierPercent / 100.0D, explicitCap);
        return (float) Math.min(Math.max(0.0D, cappedProportional * weaponMultiplier), explicitCap);
    }

    // 宿主伤害与各附加分量分别经过套装效果修正，附加分量各自不超过其上限
    public static float applyAdvancedOutgoing(LivingHurtEvent event, LivingEntity actor, LivingEntity target,
                                              DamageSource hostSource, float amount) {
        // Removing the transaction makes this a one-time settlement per event; a second call, or
        // an event without riders, modifies the whole amount as host damage.
        RiderTransaction transaction = ACTIVE_RIDERS.remove(event);
        if (transaction == null || transaction.totalAtRegistration <= 0.0F) {
            return AdvancedArmorSetEffectService.modifyOutgoingDamage(actor, target, hostSource, amount);
        }
        transaction.rescaleTo(amount);
        float componentTotal = transaction.componentTotal();
        // Example: amount 30 with components totalling 8 leaves 22 host damage, modified under the
        // original source.
        float host = Math.max(0.0F, amount - componentTotal);
        float combined = AdvancedArmorSetEffectService.modifyOutgoingDamage(actor, target, hostSource, host);
        DamageSource lightningSource = null;
        for (RiderComponent component : transaction.components) {
            DamageSource componentSource = hostSource;
            if (component.lightning) {
                // A single lightning source is built lazily and shared by all lightning components
                // of this event.
                if (lightningSource == null) {
                    lightningSource = SpellDamageSourceHelper.lightningDirectSpell(actor);
                }
                componentSource = lightningSource;
            }
            float modified = AdvancedArmorSetEffectService.modifyOutgoingDamage(
                    actor, target, componentSource, component.amount);
            // Each modified rider is clamped to the range from 0 to its own cap, so set effects
            // cannot raise a rider past its limit.
            combined += Math.min(component.cap, Math.max(0.0F, modified));
        }
        return Float.isFinite(combined) ? Math.max(0.0F, combined) : amount;
    }

    private static final class RiderTransaction {
        private float totalAtRegistration;
        private final List<RiderComponent> components = new ArrayList<>();

        private RiderTransaction(float totalAtRegistration) {
            this.totalAtRegistration = totalAtRegistration;
        }

        private void add(float amount, float cap, boolean lightning, float combined) {
            components.add(new RiderComponent(amount, cap, lightning));
            totalAtRegistration = combined;
        }

        private void rescaleTo(float currentTotal) {
            if (!Float.isFinite(currentTotal) || currentTotal < 0.0F || totalAtRegistration <= 0.0F) {
                return;
            }
            // Example: recorded total 25, a component of 5 with cap 8, current total 50 give scale
            // 2, so the component becomes 10, is capped at 8, and the recorded total becomes 50.
            float scale = currentTotal / totalAtRegistration;
            if (!Float.isFinite(scale) || scale < 0.0F) {
                return;
            }
            for (RiderComponent component : components) {
                component.amount = Math.min(component.cap, component.amount * scale);
            }
            totalAtRegistration = currentTotal;
        }

        private float componentTotal() {
            float total = 0.0F;
            for (RiderComponent component : components) {
                total += component.amount;
            }
            // The sum is clamped to the range from 0 to the recorded total before callers subtract
            // it from that total.
            return Math.max(0.0F, Math.min(totalAtRegistration, total));
        }
    }

    private static final class RiderComponent {
        private float amount;
        private final float cap;
        private final boolean lightning;

        private RiderComponent(float amount, float cap, boolean lightning) {
            this.amount = amount;
            this.cap = cap;
            this.lightning = lightning;
        }
    }
}
