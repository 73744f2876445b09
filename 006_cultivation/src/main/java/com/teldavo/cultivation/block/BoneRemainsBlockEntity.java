/*
 * Holds a 54-slot loot container that can be bound to an NPC death receipt, identified by a
 * receipt id and owner, kept in NpcDeathReceiptSavedData. While the container is bound, each
 * change to its contents is first proposed to the journal's commitRemains, which compares it
 * against receiptMutationBaseline, and is applied only if the journal accepts. Accepted changes
 * run with the depth counters raised, so the overridden m_6596_ does not check them again. Writes
 * that bypass the overrides are caught in m_6596_ and rolled back to the baseline. The loot menu
 * and the item handler both route their edits through commitMenuContents.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.inventory.JournaledLootMenu;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;

import org.jetbrains.annotations.Nullable;

public final class BoneRemainsBlockEntity extends RandomizableContainerBlockEntity implements JournaledLootMenu.Loot {
    public static final int CONTAINER_SIZE = 54;

    /**
     * Works as a compare-and-swap over the whole container. It refuses if the proposal is not
     * exactly 54 slots or if the live items no longer equal what the caller last saw. An unchanged
     * proposal succeeds without contacting the journal. Otherwise the journal must approve, and
     * then only the slots that differ are replaced with copies.
     */
    @Override public boolean commitMenuContents(List<ItemStack> expected, List<ItemStack> proposed) {
        if (proposed.size() != CONTAINER_SIZE || !JournaledLootMenu.same(expected, items)) return false;
        if (JournaledLootMenu.same(expected, proposed)) return true;
        if (!prepareExternalMutation(proposed)) return false;
        // Raising the counter makes m_6596_ skip its rollback check. Because the contents now
        // differ from the baseline, m_6596_ then adopts them as the new baseline.
        internalReceiptMutationDepth++;
        try {
            for (int i = 0; i < CONTAINER_SIZE; i++) if (!ItemStack.m_41728_(items.get(i), proposed.get(i))) items.set(i, proposed.get(i).m_41777_());
            m_6596_();
            return true;
        } finally {
            internalReceiptMutationDepth--;
        }
    }

    private NonNullList<ItemStack> items = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
    /**
     * The contents the journal last approved, which commitRemains diffs against. The list is final
     * and is updated slot by slot in place.
     */
    private final NonNullList<ItemStack> receiptMutationBaseline = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
    @Nullable private UUID npcDeathReceiptId;
    @Nullable private UUID npcDeathReceiptOwner;
    /**
     * A value above zero means the current change is already approved or is internal. The mutator
     * overrides then take the plain superclass path, and m_6596_ does no rollback.
     */
    private int internalReceiptMutationDepth;
    /**
     * Also suppresses the rollback in m_6596_. It is raised and lowered in pairs with
     * internalReceiptMutationDepth inside try/finally, so an exception cannot leave either counter
     * raised.
     */
    private int journalAuthorizedMutationDepth;

    public BoneRemainsBlockEntity(BlockPos position, BlockState state) {
        super(ModBlockEntities.BONE_REMAINS.get(), position, state);
        // The baseline starts as the empty contents, so an unbound, freshly placed container has
        // nothing pending.
        refreshReceiptMutationBaseline();
    }

    public boolean acceptCorpseSnapshot(List<ItemStack> snapshot) {
        return acceptCorpseSnapshot(snapshot, null, null);
    }

    /**
     * Accepts only into an empty container and only a list of exactly 54 entries. Null and empty
     * entries become empty slots. With a receipt id, the call must run on a server level, the
     * receipt must exist, its owner must equal ownerUuid (a null owner is rejected), and its
     * remaining loot must equal the snapshot's non-empty stacks in slot order. markExternalized is
     * evaluated last, so the journal is updated only after every check has passed.
     */
    public boolean acceptCorpseSnapshot(List<ItemStack> snapshot, @Nullable UUID receiptId, @Nullable UUID ownerUuid) {
        if (snapshot == null || snapshot.size() != CONTAINER_SIZE || !m_7983_()) return false;
        NonNullList<ItemStack> copied = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
        for (int i = 0; i < snapshot.size(); i++) {
            ItemStack stack = snapshot.get(i);
            if (stack != null && !stack.m_41619_()) copied.set(i, stack.m_41777_());
        }
        if (receiptId != null) {
            if (!(f_58857_ instanceof ServerLevel level)) return false;
            NpcDeathReceiptSavedData journal = NpcDeathReceiptSavedData.get(level.m_7654_());
            NpcDeathReceiptSavedData.Receipt receipt = journal.find(receiptId);
            if (receipt == null || !receipt.ownerUuid().equals(ownerUuid)
                    || !NpcDeathReceiptSavedData.sameOrderedStacks(nonEmptySnapshot(copied), receipt.remainingLoot())
                    || !journal.markExternalized(level.m_7654_(), receiptId, nonEmptySnapshot(copied))) return false;
        }
        // Without the raised counter, the m_6596_ below would see the newly bound contents differ
        // from the empty baseline, send them to the journal and roll them back. With it, the
        // contents become the baseline.
        internalReceiptMutationDepth++;
        try {
            items = copied;
            npcDeathReceiptId = receiptId;
            npcDeathReceiptOwner = ownerUuid;
            m_6596_();
            return true;
        } finally { internalReceiptMutationDepth--; }
    }

    /**
     * Both arguments must be non-null, so an unbound container never matches.
     */
    public boolean matchesNpcDeathReceipt(UUID id, UUID ownerUuid) {
        return id != null && ownerUuid != null && id.equals(npcDeathReceiptId) && ownerUuid.equals(npcDeathReceiptOwner);
    }

    /**
     * Also requires the live non-empty stacks, in slot order with gaps dropped, to equal the
     * receipt's remaining loot.
     */
    public boolean matchesNpcDeathReceipt(NpcDeathReceiptSavedData.Receipt receipt) {
        return receipt != null && matchesNpcDeathReceipt(receipt.receiptId(), receipt.ownerUuid())
                && NpcDeathReceiptSavedData.sameOrderedStacks(nonEmptySnapshot(), receipt.remainingLoot());
    }

    /**
     * Sums the stack counts rather than counting occupied slots.
     */
    public int totalItemCount() {
        int total = 0;
        for (ItemStack stack : items) total += stack.m_41613_();
        return total;
    }
    /**
     * Both operations do their arithmetic first. When simulate is false, they build a full
     * before/after copy and commit it through commitMenuContents, so automation gets the same
     * journal check as the menu. If that commit is refused, nothing moves.
     */
    @Override protected IItemHandler createUnSidedHandler() {
        return new InvWrapper(this) {
            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                if (slot < 0 || slot >= CONTAINER_SIZE || stack.m_41619_() || BoneRemainsBlockEntity.this.m_58901_()) return stack;
                ItemStack current = BoneRemainsBlockEntity.this.m_8020_(slot);
                if (!current.m_41619_() && !ItemStack.m_150942_(current, stack)) return stack;
                // The space left is the smaller of the container limit and the item's own limit,
                // minus the current count. For example, with both limits at 64, 40 already stored
                // and 30 offered, amount is min(30, 24) = 24 and the remainder returned is 6.
                int amount = Math.min(stack.m_41613_(), Math.min(BoneRemainsBlockEntity.this.m_6893_(), stack.m_41741_()) - current.m_41613_());
                if (amount <= 0 || !BoneRemainsBlockEntity.this.m_7013_(slot, stack)) return stack;
                if (!simulate) {
                    NonNullList<ItemStack> before = BoneRemainsBlockEntity.this.copyItems();
                    ArrayList<ItemStack> after = new ArrayList<>(before);
                    ItemStack merged = stack.m_41777_();
                    merged.m_41764_(current.m_41613_() + amount);
                    after.set(slot, merged);
                    if (!BoneRemainsBlockEntity.this.commitMenuContents(before, after)) return stack;
                }
                ItemStack remainder = stack.m_41777_();
                remainder.m_41774_(amount);
                return remainder;
            }

            // Returns a copy holding up to amount items. A refused commit returns an empty stack
            // and leaves the slot untouched.
            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                if (slot < 0 || slot >= CONTAINER_SIZE || amount <= 0 || BoneRemainsBlockEntity.this.m_58901_()) return ItemStack.f_41583_;
                ItemStack current = BoneRemainsBlockEntity.this.m_8020_(slot);
                if (current.m_41619_()) return ItemStack.f_41583_;
                ItemStack extracted = current.m_41777_();
                extracted.m_41764_(Math.min(amount, current.m_41613_()));
                if (!simulate) {
                    NonNullList<ItemStack> before = BoneRemainsBlockEntity.this.copyItems();
                    ArrayList<ItemStack> after = new ArrayList<>(before);
                    ItemStack remaining = current.m_41777_();
                    remaining.m_41774_(extracted.m_41613_());
                    after.set(slot, remaining);
                    if (!BoneRemainsBlockEntity.this.commitMenuContents(before, after)) return ItemStack.f_41583_;
                }
                return extracted;
            }
        };
    }
    @Override protected Component m_6820_() { return Component.m_237115_(m_58900_().m_60734_().m_7705_()); }
    @Override protected AbstractContainerMenu m_6555_(int id, Inventory inventory) { return new JournaledLootMenu(id, inventory, this); }
    @Override public int m_6643_() { return CONTAINER_SIZE; }
    @Override protected NonNullList<ItemStack> m_7086_() { return items; }
    /**
     * A replaced list becomes the new baseline at once, so its contents are never treated as an
     * unapproved edit.
     */
    @Override protected void m_6520_(NonNullList<ItemStack> items) { this.items = items; refreshReceiptMutationBaseline(); }
    /**
     * Any pending loot table is unpacked first. When bound and not inside an approved change, the
     * removal is tried on a copy and the resulting contents are sent to the journal. Only if the
     * journal accepts is the same removal applied to the live list. An out-of-range slot, a
     * non-positive amount, an empty result or a refusal returns an empty stack.
     */
    @Override public ItemStack m_7407_(int slot, int amount) {
        m_59640_(null);
        if (internalReceiptMutationDepth <= 0 && npcDeathReceiptId != null) {
            if (amount <= 0 || slot < 0 || slot >= CONTAINER_SIZE) return ItemStack.f_41583_;
            NonNullList<ItemStack> proposed = copyItems();
            ItemStack proposedStack = ContainerHelper.m_18969_(proposed, slot, amount);
            if (proposedStack.m_41619_() || !prepareExternalMutation(proposed)) return ItemStack.f_41583_;
            internalReceiptMutationDepth++;
            journalAuthorizedMutationDepth++;
            try {
                ItemStack removed = ContainerHelper.m_18969_(items, slot, amount);
                if (!removed.m_41619_()) m_6596_();
                return removed;
            } finally { journalAuthorizedMutationDepth--; internalReceiptMutationDepth--; }
        }
        return super.m_7407_(slot, amount);
    }

    /**
     * Follows the same dry-run, approve, apply pattern as removeItem, but for the whole slot.
     */
    @Override public ItemStack m_8016_(int slot) {
        m_59640_(null);
        if (internalReceiptMutationDepth <= 0 && npcDeathReceiptId != null) {
            if (slot < 0 || slot >= CONTAINER_SIZE || items.get(slot).m_41619_()) return ItemStack.f_41583_;
            NonNullList<ItemStack> proposed = copyItems();
            ItemStack proposedStack = ContainerHelper.m_18966_(proposed, slot);
            if (proposedStack.m_41619_() || !prepareExternalMutation(proposed)) return ItemStack.f_41583_;
            internalReceiptMutationDepth++;
            journalAuthorizedMutationDepth++;
            try {
                ItemStack removed = ContainerHelper.m_18966_(items, slot);
                if (!removed.m_41619_()) m_6596_();
                return removed;
            } finally { journalAuthorizedMutationDepth--; internalReceiptMutationDepth--; }
        }
        return super.m_8016_(slot);
    }

    /**
     * Setting a slot to what it already holds is skipped, but only when nothing else differs from
     * the baseline. A pending difference still has to reach the journal. Refusals return silently.
     */
    @Override public void m_6836_(int slot, ItemStack stack) {
        m_59640_(null);
        if (internalReceiptMutationDepth <= 0 && npcDeathReceiptId != null) {
            if (slot < 0 || slot >= CONTAINER_SIZE) return;
            if (ItemStack.m_41728_(items.get(slot), stack) && !receiptItemsDifferFromBaseline()) return;
            NonNullList<ItemStack> proposed = copyItems();
            ItemStack normalized = stack.m_41777_();
            // The count is capped to the container limit before proposing, so the journal approves
            // exactly what will be stored. For example, 100 items with a limit of 64 are proposed
            // and stored as 64.
            if (!normalized.m_41619_() && normalized.m_41613_() > m_6893_()) normalized.m_41764_(m_6893_());
            proposed.set(slot, normalized);
            if (!prepareExternalMutation(proposed)) return;
            internalReceiptMutationDepth++;
            journalAuthorizedMutationDepth++;
            try {
                items.set(slot, normalized);
                m_6596_();
            } finally { journalAuthorizedMutationDepth--; internalReceiptMutationDepth--; }
            return;
        }
        super.m_6836_(slot, stack);
    }

    @Override public void m_6211_() {
        m_59640_(null);
        if (internalReceiptMutationDepth <= 0 && npcDeathReceiptId != null) {
            // Proposes an all-empty container to the journal, and only clears if that is accepted.
            NonNullList<ItemStack> proposed = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
            if (!prepareExternalMutation(proposed)) return;
            internalReceiptMutationDepth++;
            journalAuthorizedMutationDepth++;
            try { items.clear(); m_6596_(); } finally { journalAuthorizedMutationDepth--; internalReceiptMutationDepth--; }
            return;
        }
        super.m_6211_();
    }

    /**
     * This is the last line of defence. While bound, if the contents differ from the baseline and
     * no approved change is under way, the journal is asked to accept the current items. If it
     * refuses, the baseline is restored and the change is reported as none. Whatever difference
     * survives becomes the new baseline after the superclass is notified.
     */
    @Override public void m_6596_() {
        boolean externalMutation = receiptItemsDifferFromBaseline();
        if (externalMutation && npcDeathReceiptId != null && internalReceiptMutationDepth == 0
                && journalAuthorizedMutationDepth == 0 && !prepareExternalMutation(items)) {
            restoreReceiptMutationBaseline();
            externalMutation = false;
        }
        super.m_6596_();
        if (externalMutation) refreshReceiptMutationBaseline();
    }

    private java.util.List<ItemStack> nonEmptySnapshot() { return nonEmptySnapshot(items); }

    /**
     * Drops empty stacks and keeps order, so slot positions are lost: contents A, empty, B give
     * the list A, B.
     */
    private static java.util.List<ItemStack> nonEmptySnapshot(java.util.List<ItemStack> source) {
        ArrayList<ItemStack> snapshot = new ArrayList<>();
        for (ItemStack stack : source) if (!stack.m_41619_()) snapshot.add(stack.m_41777_());
        return snapshot;
    }

    /**
     * A deep copy of all 54 slots. It expects items to have exactly 54 entries.
     */
    private NonNullList<ItemStack> copyItems() {
        NonNullList<ItemStack> copy = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
        for (int i = 0; i < CONTAINER_SIZE; i++) copy.set(i, items.get(i).m_41777_());
        return copy;
    }

    /**
     * Compares count, item and tags slot by slot. A list of the wrong size always counts as
     * changed.
     */
    private boolean receiptItemsDifferFromBaseline() {
        if (items.size() != CONTAINER_SIZE || receiptMutationBaseline.size() != CONTAINER_SIZE) return true;
        for (int i = 0; i < CONTAINER_SIZE; i++) {
            ItemStack current = items.get(i);
            ItemStack baseline = receiptMutationBaseline.get(i);
            if (current.m_41613_() != baseline.m_41613_() || !ItemStack.m_150942_(current, baseline)) return true;
        }
        return false;
    }

    /**
     * Copies only the slots that differ, to avoid needless allocation. Slots past the end of a
     * shorter items list are recorded as empty.
     */
    private void refreshReceiptMutationBaseline() {
        int snapshotSize = Math.min(CONTAINER_SIZE, items.size());
        for (int i = 0; i < CONTAINER_SIZE; i++) {
            ItemStack current = i < snapshotSize ? items.get(i) : ItemStack.f_41583_;
            if (!ItemStack.m_41728_(receiptMutationBaseline.get(i), current)) {
                receiptMutationBaseline.set(i, current.m_41777_());
            }
        }
    }


    /**
     * Rolls back to the approved contents, first replacing a list of the wrong size. It calls the
     * superclass's m_6596_ directly so that the override's journal check is not re-entered.
     */
    private void restoreReceiptMutationBaseline() {
        if (items.size() != CONTAINER_SIZE) {
            items = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
        }
        internalReceiptMutationDepth++;
        journalAuthorizedMutationDepth++;
        try {
            for (int i = 0; i < CONTAINER_SIZE; i++) {
                items.set(i, receiptMutationBaseline.get(i).m_41777_());
            }
            super.m_6596_();
        } finally {
            journalAuthorizedMutationDepth--;
            internalReceiptMutationDepth--;
        }
    }

    /**
     * An unbound container always allows the change. A bound one refuses off a server level.
     * Otherwise the journal decides using the receipt id, the owner, the baseline and the
     * proposal.
     */
    private boolean prepareExternalMutation(java.util.List<ItemStack> proposed) {
        if (npcDeathReceiptId == null) return true;
        if (f_58857_ instanceof ServerLevel level) {
            NpcDeathReceiptSavedData journal = NpcDeathReceiptSavedData.get(level.m_7654_());
            return journal.commitRemains(level.m_7654_(), npcDeathReceiptId, npcDeathReceiptOwner, receiptMutationBaseline, proposed);
        }
        return false;
    }
    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Items are written only when no loot table was saved in their place. The receipt is
        // written only when both id and owner are set.
        if (!m_59634_(tag)) ContainerHelper.m_18973_(tag, items);
        if (npcDeathReceiptId != null && npcDeathReceiptOwner != null) {
            tag.m_128362_("NpcDeathReceiptId", npcDeathReceiptId);
            tag.m_128362_("NpcDeathReceiptOwner", npcDeathReceiptOwner);
        }
    }
    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Starts from a fresh empty list so that slots absent from the tag end up empty. Missing
        // receipt keys unbind the container, and the refreshed baseline treats the loaded contents
        // as approved.
        items = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
        if (!m_59631_(tag)) ContainerHelper.m_18980_(tag, items);
        npcDeathReceiptId = tag.m_128403_("NpcDeathReceiptId") ? tag.m_128342_("NpcDeathReceiptId") : null;
        npcDeathReceiptOwner = tag.m_128403_("NpcDeathReceiptOwner") ? tag.m_128342_("NpcDeathReceiptOwner") : null;
        refreshReceiptMutationBaseline();
    }
}
