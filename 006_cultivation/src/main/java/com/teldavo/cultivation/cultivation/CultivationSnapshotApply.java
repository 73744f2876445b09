package com.teldavo.cultivation.cultivation;

import net.minecraft.nbt.CompoundTag;

/** Applies a full NBT snapshot to live cultivation data and reports whether
    any token slot changed as a result. */
public final class CultivationSnapshotApply {
    private CultivationSnapshotApply() {
    }

    public static boolean full(CultivationData target, CompoundTag tag) {
        // The slots must be captured before deserializeNBT replaces the data, or nothing could be
        // compared.
        net.minecraft.world.item.ItemStack[] before = tokenSlots(target);
        target.deserializeNBT(tag);
        net.minecraft.world.item.ItemStack[] after = tokenSlots(target);
        // This returns on the first slot that fails the m_41728_ comparison. It is false only when
        // all ten match.
        for (int i = 0; i < before.length; i++) if (!net.minecraft.world.item.ItemStack.m_41728_(before[i], after[i])) return true;
        return false;
    }

    /** Copies of the token equipment slots 4 through 13. */
    private static net.minecraft.world.item.ItemStack[] tokenSlots(CultivationData data) {
        // Both bounds are inclusive, giving 10 slots.
        int first = 4;
        int last = 13;
        net.minecraft.world.item.ItemStack[] stacks = new net.minecraft.world.item.ItemStack[last - first + 1];
        for (int i = first; i <= last; i++) stacks[i - first] = data.getEquipmentSlot(i).m_41777_();
        return stacks;
    }
}
