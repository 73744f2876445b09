package com.teldavo.cultivation.event;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A control status applied by a carrier entity to a target, with the carrier recorded as its owner in the target's persistent data.
 */
public final class BindingControlStatus {

    /**
     * Stored on the carrier, so the effect is applied at most once per carrier. Later calls only
     * check.
     */
    private static final String INITIALIZED = "teldavo_control_status_initialized";

    private BindingControlStatus() {
    }

    private static String ownerKey(MobEffect effect) {
        // One key per effect, so a target can have a different owner for each effect.
        return "teldavo_control_status_owner_" + ForgeRegistries.MOB_EFFECTS.getKey(effect);
    }

    /**
     * Whether the control holds this tick. On first call the effect is applied and the carrier is recorded as owner.
     */
    public static boolean maintain(Entity carrier, LivingEntity target, MobEffect effect, int baseRemaining) {
        if (target.m_9236_().f_46443_) {
            return false;
        }
        // The flag is set before the ward check and the apply, so a failed first attempt is never
        // retried. Later calls then return false.
        if (!carrier.getPersistentData().m_128471_(INITIALIZED)) {
            carrier.getPersistentData().m_128379_(INITIALIZED, true);
            if (SpiritUnbindingHandler.isWarded(target)) {
                return false;
            }
            // -1 is an infinite duration.
            MobEffectInstance link = new MobEffectInstance(effect, baseRemaining == -1
                    ? -1 : Math.max(1, baseRemaining), 0, false, false, true);
            if (!target.m_7292_(link)) {
                return false;
            }
            // The owner is recorded only after the target accepted the effect.
            target.getPersistentData().m_128362_(ownerKey(effect), carrier.m_20148_());
        }
        // Holds only while the effect is present, this carrier still owns it and the target is not
        // warded. Another carrier recording ownership ends this hold.
        return target.m_21023_(effect) && owns(carrier, target, effect)
                && !SpiritUnbindingHandler.isWarded(target);
    }

    /**
     * Whether the stack cures the target's instance of the effect.
     */
    public static boolean isCurative(LivingEntity target, ItemStack stack, MobEffect effect) {
        MobEffectInstance status = target.m_21124_(effect);
        return status != null && status.isCurativeItem(stack);
    }

    /**
     * Whether this carrier is the recorded owner of the effect on the target.
     */
    public static boolean owns(Entity carrier, LivingEntity target, MobEffect effect) {
        CompoundTag data = target.getPersistentData();
        String key = ownerKey(effect);
        // No owner record means not owned.
        return data.m_128403_(key) && carrier.m_20148_().equals(data.m_128342_(key));
    }

    /**
     * Re-applies the effect with {@code floor + 1} ticks (at least one), if the target still has it.
     */
    public static void pause(LivingEntity target, MobEffect effect, int floor) {
        if (target.m_21023_(effect)) {
            // Ignores ownership. Floor 19 gives 20 ticks, and floor 0 or any negative floor gives
            // 1.
            target.m_7292_(new MobEffectInstance(effect, Math.max(1, floor + 1), 0, false, false, true));
        }
    }

    /**
     * Removes the effect and its owner record, but only if this carrier owns it.
     */
    public static void release(Entity carrier, LivingEntity target, MobEffect effect) {
        // A null target, the client side, or a carrier that is not the owner makes this a no-op.
        if (target == null || target.m_9236_().f_46443_ || !owns(carrier, target, effect)) {
            return;
        }
        target.getPersistentData().m_128473_(ownerKey(effect));
        target.m_21195_(effect);
    }
}
