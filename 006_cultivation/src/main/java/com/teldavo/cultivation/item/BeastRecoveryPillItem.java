/*
 * Defines a low-tier pill, with a hint in its tooltip, that BeastFoodItem accepts as beast food
 * and treats as the strongest care level.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.alchemy.PillTier;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class BeastRecoveryPillItem extends Item implements TieredPill {
    public BeastRecoveryPillItem() { super(new Properties()); }
    @Override
    public PillTier tier() {
        return PillTier.LOW;
    }
    /**
     * Only the hint line is added; the superclass tooltip is not called.
     */
    @Override public void m_7373_(ItemStack s, Level l, List<Component> p, TooltipFlag f) {
        p.add(Component.m_237115_("yuling.teldavo_cultivation.recovery_pill_hint").m_130940_(ChatFormatting.GRAY));
    }
}
