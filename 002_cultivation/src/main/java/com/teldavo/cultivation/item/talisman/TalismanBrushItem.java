/*
 * A talisman brush item with an optional tier and a fixed enchantment value; the shorter
 * constructors give no tier, and the no-value constructor uses 12.
 */
package com.teldavo.cultivation.item.talisman;

import com.teldavo.cultivation.cultivation.ItemTier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TalismanBrushItem extends Item {
    private final int enchantmentValue;
    @Nullable
    private final ItemTier tier;

    public TalismanBrushItem(Properties properties) {
        this(properties, null, 12);
    }

    public TalismanBrushItem(Properties properties, int enchantmentValue) {
        this(properties, null, enchantmentValue);
    }

    public TalismanBrushItem(Properties properties, @Nullable ItemTier tier, int enchantmentValue) {
        super(properties);
        this.tier = tier;
        // Values below 1 are raised to 1, so 0 and -4 both become 1.
        this.enchantmentValue = Math.max(1, enchantmentValue);
    }

    @Nullable
    public ItemTier tier() {
        return tier;
    }

    /**
     * Requires a stack count of exactly one in addition to the stack's own check.
     */
    @Override
    public boolean m_8120_(@NotNull ItemStack stack) {
        return stack.m_41613_() == 1 && stack.m_41763_();
    }

    @Override
    public int m_6473_() {
        return enchantmentValue;
    }
}
