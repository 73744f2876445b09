/*
 * Accessory item holding a fixed tier and accessory effect given at construction. Its tooltip
 * override builds an identity line from the tier, a stats line that EquipmentStatTooltips computes
 * from the stack and effect, and an equip hint, then defers to the superclass for any further
 * lines.
 */
package com.teldavo.cultivation.item.equipment;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.AccessoryEffect;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Ordinary accessory with a single tiered effect. */
public final class AccessoryItem extends Item implements AccessoryEquipment {
    private final ItemTier tier;
    private final AccessoryEffect effect;

    public AccessoryItem(Properties properties, ItemTier tier, AccessoryEffect effect) {
        // Properties pass through m_41487_(1) before reaching the superclass, so every instance is
        // built with that setting applied.
        super(properties.m_41487_(1));
        this.tier = tier;
        this.effect = effect;
    }

    @Override public ItemTier equipmentTier() { return tier; }
    public AccessoryEffect effect() { return effect; }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
            List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(TooltipUtils.accessoryIdentityLine(tier));
        EquipmentStatTooltips.appendAccessory(tooltip, stack, effect);
        tooltip.add(Component.m_237115_(
                "tooltip.teldavo_cultivation.accessory.equip_hint"));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
