/*
 * When a machine item's tag is shared with clients, its block-entity data is replaced by a short
 * Qi summary, while every other key is kept.
 */
package com.teldavo.cultivation.technology;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/** Shortens the block-entity data of machine items sent to clients. */
public final class TechBlockItem extends BlockItem {
    public TechBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public CompoundTag getShareTag(ItemStack stack) {
        CompoundTag full = stack.m_41783_();
        // A stack without a tag shares nothing.
        if (full == null) return null;
        // Copy every key except the block-entity data, which is replaced by a Qi summary.
        CompoundTag visible = new CompoundTag();
        for (String key : full.m_128431_()) {
            if (!key.equals("BlockEntityTag")) {
                // Each value is copied, so edits to the shared tag leave the stack's own tag
                // untouched.
                visible.m_128365_(key, full.m_128423_(key).m_6426_());
            }
        }
        // Only Qi and a Packed marker remain; for example, stored data with Qi 500 and an item
        // list becomes Qi 500, Packed true. A missing Qi key reads as 0.
        if (full.m_128441_("BlockEntityTag")) {
            CompoundTag original = full.m_128469_("BlockEntityTag");
            CompoundTag summary = new CompoundTag();
            summary.m_128356_("Qi", original.m_128454_("Qi"));
            summary.m_128379_("Packed", true);
            visible.m_128365_("BlockEntityTag", summary);
        }
        return visible;
    }
}
