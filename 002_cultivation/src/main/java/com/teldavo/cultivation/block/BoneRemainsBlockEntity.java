/*
 * Holds a 54-slot chest-style inventory of a dead NPC's items and, once it is tied to a death
 * receipt, keeps that receipt's recorded loot in step with the slot changes made here.
 * acceptCorpseSnapshot loads the items and, when given a receipt id, first records the non-empty
 * stacks through NpcDeathReceiptSavedData. After that, each slot-changing override tries the edit
 * on a copy, asks prepareExternalMutation to record the result, and edits the real list only if
 * recording succeeds. m_6596_ compares the items with a baseline copy and rolls back any
 * unrecorded change, and two depth counters mark the class's own edits so they are not checked
 * twice.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BoneRemainsBlockEntity extends RandomizableContainerBlockEntity {
    /**
     * Every list here has this size: acceptCorpseSnapshot rejects snapshots of any other size, and
     * the baseline helpers treat a differently sized items list as changed.
     */
    public static final int CONTAINER_SIZE = 54;
    private NonNullList<ItemStack> items = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
    /**
     * Holds the items as they were last accepted. m_6596_ compares against it to catch changes
     * that bypassed the guarded overrides, and restores from it when the receipt refuses them. It
     * is refilled in place and never replaced.
     */
    private final NonNullList<ItemStack> receiptMutationBaseline = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
    private @Nullable UUID npcDeathReceiptId;
    /**
     * save writes the id and owner only as a pair, so an id stored without an owner is gone after
     * a reload.
     */
    private @Nullable UUID npcDeathReceiptOwner;
    /**
     * Above zero while this class edits items itself. The overrides then fall through to the
     * superclass, and m_6596_ skips its receipt check.
     */
    private int internalReceiptMutationDepth;
    /**
     * Above zero while an edit already recorded by prepareExternalMutation is applied. Both
     * counters change inside try/finally, so an exception cannot leave them raised.
     */
    private int journalAuthorizedMutationDepth;

    public BoneRemainsBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BONE_REMAINS.get(), pos, state);
        refreshReceiptMutationBaseline();
    }

    public boolean acceptCorpseSnapshot(List<ItemStack> snapshot) {
        // Passing null ids clears any stored receipt, so later edits are not recorded anywhere.
        return acceptCorpseSnapshot(snapshot, null, null);
    }

    public boolean acceptCorpseSnapshot(List<ItemStack> snapshot, @Nullable UUID receiptId, @Nullable UUID ownerUuid) {
        // Null or wrong-size input, or a false m_7983_(), makes the call fail with no change.
        if (snapshot == null || snapshot.size() != CONTAINER_SIZE || !m_7983_()) return false;
        NonNullList<ItemStack> next = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
        for (int slot = 0; slot < snapshot.size(); slot++) {
            ItemStack stack = snapshot.get(slot);
            // Slot positions are kept: a stack at index 5 goes to slot 5, and null or empty
            // entries stay empty.
            if (stack != null && !stack.m_41619_()) next.set(slot, stack.m_41777_());
        }
        // The receipt is updated before any field changes. If there is no server level or
        // markExternalized returns false, the container stays untouched.
        if (receiptId != null) {
            if (!(this.f_58857_ instanceof ServerLevel serverLevel)
                    || !NpcDeathReceiptSavedData.get(serverLevel.m_7654_()).markExternalized(
                            serverLevel.m_7654_(), receiptId, nonEmptySnapshot(next))) {
                return false;
            }
        }
        // The raised depth makes the m_6596_ call below skip its check, because the receipt
        // already holds this snapshot.
        internalReceiptMutationDepth++;
        try {
            this.items = next;
            this.npcDeathReceiptId = receiptId;
            this.npcDeathReceiptOwner = ownerUuid;
            this.m_6596_();
        } finally {
            internalReceiptMutationDepth--;
        }
        return true;
    }

    /**
     * Both arguments must be non-null and equal the stored pair, so a container without a receipt
     * never matches.
     */
    public boolean matchesNpcDeathReceipt(UUID receiptId, UUID ownerUuid) {
        return receiptId != null && ownerUuid != null
                && receiptId.equals(npcDeathReceiptId) && ownerUuid.equals(npcDeathReceiptOwner);
    }

    /**
     * The current stacks must also equal remainingLoot in order, with empty slots dropped first: A
     * in slot 0 and B in slot 7 compare as [A, B].
     */
    public boolean matchesNpcDeathReceipt(NpcDeathReceiptSavedData.Receipt receipt) {
        return receipt != null
                && matchesNpcDeathReceipt(receipt.receiptId(), receipt.ownerUuid())
                && NpcDeathReceiptSavedData.sameOrderedStacks(nonEmptySnapshot(), receipt.remainingLoot());
    }

    public int totalItemCount() {
        int total = 0;
        for (ItemStack stack : items) total += stack.m_41613_();
        return total;
    }

    @Override
    protected @NotNull Component m_6820_() {
        return Component.m_237115_("block.teldavo_cultivation.bone_block");
    }

    @Override
    protected @NotNull AbstractContainerMenu m_6555_(int containerId, @NotNull Inventory inventory) {
        // The menu works on this container directly, so slot edits made through it reach the
        // overrides below.
        return ChestMenu.m_39246_(containerId, inventory, this);
    }

    @Override
    public int m_6643_() { return CONTAINER_SIZE; }

    @Override
    protected @NotNull NonNullList<ItemStack> m_7086_() { return items; }

    @Override
    protected void m_6520_(@NotNull NonNullList<ItemStack> items) {
        // A list supplied this way replaces items and becomes the new baseline without any receipt
        // update.
        this.items = items;
        refreshReceiptMutationBaseline();
    }

    @Override
    public @NotNull ItemStack m_7407_(int slot, int amount) {
        m_59640_(null);
        // Without a receipt, or during this class's own edits, the plain superclass removal is
        // used.
        if (internalReceiptMutationDepth > 0 || npcDeathReceiptId == null) return super.m_7407_(slot, amount);
        if (amount <= 0 || slot < 0 || slot >= CONTAINER_SIZE) return ItemStack.f_41583_;
        // The removal is first tried on a copy so the receipt gets the exact result: taking 10
        // from a stack of 64 records 54 in that slot. If nothing would be removed or the receipt
        // refuses, the items stay as they were.
        NonNullList<ItemStack> proposed = copyItems();
        ItemStack proposedRemoval = ContainerHelper.m_18969_(proposed, slot, amount);
        if (proposedRemoval.m_41619_() || !prepareExternalMutation(proposed)) return ItemStack.f_41583_;
        internalReceiptMutationDepth++;
        journalAuthorizedMutationDepth++;
        try {
            // The real list now gets the same removal that was recorded.
            ItemStack removed = ContainerHelper.m_18969_(items, slot, amount);
            if (!removed.m_41619_()) m_6596_();
            return removed;
        } finally {
            journalAuthorizedMutationDepth--;
            internalReceiptMutationDepth--;
        }
    }

    @Override
    public @NotNull ItemStack m_8016_(int slot) {
        m_59640_(null);
        if (internalReceiptMutationDepth > 0 || npcDeathReceiptId == null) return super.m_8016_(slot);
        // An empty or out-of-range slot returns the empty stack and leaves the receipt alone.
        if (slot < 0 || slot >= CONTAINER_SIZE || items.get(slot).m_41619_()) return ItemStack.f_41583_;
        NonNullList<ItemStack> proposed = copyItems();
        ItemStack removed = ContainerHelper.m_18966_(proposed, slot);
        if (removed.m_41619_() || !prepareExternalMutation(proposed)) return ItemStack.f_41583_;
        internalReceiptMutationDepth++;
        journalAuthorizedMutationDepth++;
        try {
            ItemStack committed = ContainerHelper.m_18966_(items, slot);
            if (!committed.m_41619_()) m_6596_();
            return committed;
        } finally {
            journalAuthorizedMutationDepth--;
            internalReceiptMutationDepth--;
        }
    }

    @Override
    public void m_6836_(int slot, @NotNull ItemStack stack) {
        m_59640_(null);
        if (internalReceiptMutationDepth > 0 || npcDeathReceiptId == null) { super.m_6836_(slot, stack); return; }
        if (slot < 0 || slot >= CONTAINER_SIZE) return;
        NonNullList<ItemStack> proposed = copyItems();
        ItemStack normalized = stack.m_41777_();
        // The count is capped at m_6893_(): with a limit of 64, a stack of 80 becomes 64. The
        // recorded list and the real slot then hold that same capped stack.
        if (!normalized.m_41619_() && normalized.m_41613_() > m_6893_()) normalized.m_41764_(m_6893_());
        proposed.set(slot, normalized);
        if (!prepareExternalMutation(proposed)) return;
        internalReceiptMutationDepth++;
        journalAuthorizedMutationDepth++;
        try {
            items.set(slot, normalized);
            m_6596_();
        } finally {
            journalAuthorizedMutationDepth--;
            internalReceiptMutationDepth--;
        }
    }

    @Override
    public void m_6211_() {
        m_59640_(null);
        if (internalReceiptMutationDepth > 0 || npcDeathReceiptId == null) { super.m_6211_(); return; }
        // Clearing is recorded as an all-empty list, leaving the receipt with no loot, before the
        // real list is cleared.
        NonNullList<ItemStack> proposed = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
        if (!prepareExternalMutation(proposed)) return;
        internalReceiptMutationDepth++;
        journalAuthorizedMutationDepth++;
        try {
            items.clear();
            m_6596_();
        } finally {
            journalAuthorizedMutationDepth--;
            internalReceiptMutationDepth--;
        }
    }

    @Override
    public void m_6596_() {
        // Catches writes that reached items directly, such as through the list returned by
        // m_7086_. With a receipt and neither depth raised, the new contents must be recorded, or
        // they are rolled back to the baseline.
        boolean changed = receiptItemsDifferFromBaseline();
        if (changed && npcDeathReceiptId != null && internalReceiptMutationDepth == 0
                && journalAuthorizedMutationDepth == 0
                && !prepareExternalMutation(items)) {
            restoreReceiptMutationBaseline();
            changed = false;
        }
        super.m_6596_();
        // The baseline is refreshed in every case, so the next comparison starts from what the
        // items hold now.
        refreshReceiptMutationBaseline();
    }

    private List<ItemStack> nonEmptySnapshot() {
        return nonEmptySnapshot(items);
    }

    /**
     * Keeps order and drops empty slots, which is the form passed to markExternalized and
     * sameOrderedStacks.
     */
    private static List<ItemStack> nonEmptySnapshot(List<ItemStack> source) {
        List<ItemStack> snapshot = new ArrayList<>();
        for (ItemStack stack : source) if (!stack.m_41619_()) snapshot.add(stack.m_41777_());
        return snapshot;
    }

    private NonNullList<ItemStack> copyItems() {
        NonNullList<ItemStack> copy = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
        for (int slot = 0; slot < CONTAINER_SIZE; slot++) copy.set(slot, items.get(slot).m_41777_());
        return copy;
    }

    private boolean receiptItemsDifferFromBaseline() {
        // A wrong-size list counts as changed, which forces the receipt check.
        if (items.size() != CONTAINER_SIZE || receiptMutationBaseline.size() != CONTAINER_SIZE) return true;
        for (int slot = 0; slot < CONTAINER_SIZE; slot++) {
            ItemStack current = items.get(slot);
            ItemStack previous = receiptMutationBaseline.get(slot);
            // The count is compared separately from m_150942_, so a pair of stacks that differ
            // only in count still counts as changed.
            if (current.m_41613_() != previous.m_41613_() || !ItemStack.m_150942_(current, previous)) return true;
        }
        return false;
    }

    private void refreshReceiptMutationBaseline() {
        // Slots past a shorter items list are stored as empty, so the baseline always has 54
        // entries.
        int slots = Math.min(CONTAINER_SIZE, items.size());
        for (int slot = 0; slot < CONTAINER_SIZE; slot++) {
            receiptMutationBaseline.set(slot, slot < slots ? items.get(slot).m_41777_() : ItemStack.f_41583_);
        }
    }

    private void restoreReceiptMutationBaseline() {
        if (items.size() != CONTAINER_SIZE) items = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
        internalReceiptMutationDepth++;
        journalAuthorizedMutationDepth++;
        try {
            for (int slot = 0; slot < CONTAINER_SIZE; slot++) {
                items.set(slot, receiptMutationBaseline.get(slot).m_41777_());
            }
            // Calls the superclass hook directly so the restore does not go through this class's
            // comparison.
            super.m_6596_();
        } finally {
            journalAuthorizedMutationDepth--;
            internalReceiptMutationDepth--;
        }
    }

    private boolean prepareExternalMutation(List<ItemStack> proposed) {
        // With a receipt, a change is accepted only on a ServerLevel and only if markExternalized
        // accepts it, so with any other level or none, every receipt-bound edit is refused.
        return npcDeathReceiptId == null || (this.f_58857_ instanceof ServerLevel serverLevel
                && NpcDeathReceiptSavedData.get(serverLevel.m_7654_())
                        .markExternalized(serverLevel.m_7654_(), npcDeathReceiptId, nonEmptySnapshot(proposed)));
    }

    @Override
    protected void m_183515_(@NotNull CompoundTag tag) {
        super.m_183515_(tag);
        if (!m_59634_(tag)) ContainerHelper.m_18973_(tag, items);
        if (npcDeathReceiptId != null && npcDeathReceiptOwner != null) {
            tag.m_128362_("NpcDeathReceiptId", npcDeathReceiptId);
            tag.m_128362_("NpcDeathReceiptOwner", npcDeathReceiptOwner);
        }
    }

    @Override
    public void m_142466_(@NotNull CompoundTag tag) {
        super.m_142466_(tag);
        // A fresh empty list makes slots missing from the tag load as empty instead of keeping old
        // stacks.
        items = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
        if (!m_59631_(tag)) ContainerHelper.m_18980_(tag, items);
        npcDeathReceiptId = tag.m_128403_("NpcDeathReceiptId") ? tag.m_128342_("NpcDeathReceiptId") : null;
        npcDeathReceiptOwner = tag.m_128403_("NpcDeathReceiptOwner") ? tag.m_128342_("NpcDeathReceiptOwner") : null;
        // The loaded items become the baseline, so they are not taken as an unrecorded change.
        refreshReceiptMutationBaseline();
    }
}
