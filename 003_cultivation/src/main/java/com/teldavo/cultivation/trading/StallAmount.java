/*
 * Pairs a one-item template with a non-negative BigInteger count for a stall price or stock entry.
 * The count is saved to NBT as a decimal string, so amounts larger than a long survive a save.
 */
package com.teldavo.cultivation.trading;

import java.math.BigInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class StallAmount {
    public final ItemStack item;
    public BigInteger count;

    public StallAmount(ItemStack item, BigInteger count) {
        // Negative counts are clamped, so new StallAmount(item, -5) holds 0.
        this.item = item.m_255036_(1); this.count = count.max(BigInteger.ZERO);
    }

    public StallAmount(ItemStack item, long count) { this(item, BigInteger.valueOf(count)); }

    public boolean matches(ItemStack stack) { return ItemStack.m_150942_(item, stack); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
        tag.m_128359_("Amount", count.toString());
        return tag;
    }

    public static StallAmount load(CompoundTag tag) {
        ItemStack item = ItemStack.m_41712_(tag.m_128469_("Item"));
        String raw = tag.m_128461_("Amount");
        // load returns null for an empty item or for an amount that is not 1 to 128 decimal
        // digits, such as "", "-3" or "1e5", and callers must handle that null.
        if (item.m_41619_() || !raw.matches("[0-9]{1,128}")) return null;
        return new StallAmount(item, new BigInteger(raw));
    }

    public StallAmount copy() { return new StallAmount(item, count); }
}
