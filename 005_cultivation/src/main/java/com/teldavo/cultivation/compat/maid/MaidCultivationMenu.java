/*
 * Builds a container menu that shows a maid entity's six body equipment slots, fourteen extra
 * equipment slots, a paged backpack and the viewer's own inventory. On the server, the slots wrap
 * the entity's real equipment, the state's extra equipment and the maid backpack handler. On the
 * client, they wrap plain ItemStackHandlers of the same sizes, which the normal container sync
 * fills. The server also pushes a cultivation state snapshot at most every 10 game ticks from
 * broadcastChanges, and the client swaps it in through updateSnapshot. Opening through the entity
 * constructor sets the maid's menu-open flag, and closing on the server clears it.
 */
package com.teldavo.cultivation.compat.maid;

import com.mojang.datafixers.util.Pair;
import com.teldavo.cultivation.cultivation.sword.NatalSwordRules;
import com.teldavo.cultivation.inventory.TreasureItemPredicate;
import com.teldavo.cultivation.network.MaidPanelSnapshotPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModMenuTypes;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;
import net.minecraftforge.network.PacketDistributor;

/**
 * Menu slot order is fixed: body slots 0-5, extra slots 6-19, backpack slots from 20 up to
 * playerStart, then 27 main inventory slots and 9 hotbar slots.
 */
public final class MaidCultivationMenu extends AbstractContainerMenu {
    public final int entityId;
    public final UUID entityUuid;
    private final Player viewer;
    private final LivingEntity maid;
    private MaidCultivationState snapshot;
    private final int backpackSlots;
    private final int playerStart;
    private int page;
    private int backpackPage;
    /**
     * A negative value means no snapshot has been sent yet, so the next broadcast sends one at
     * once.
     */
    private long lastSnapshot = -1L;
    /**
     * Index into this array is the body handler slot index; indices 0 and 1 are the hands, which
     * the slot rules below let stack and accept any item.
     */
    private static final EquipmentSlot[] EQUIPMENT = {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD,
            EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * Server-side entry point; the backpack size and state are read from the live entity.
     */
    public MaidCultivationMenu(int id, Inventory inv, LivingEntity maid) {
        this(id, inv, maid.m_19879_(), maid.m_20148_(), MaidCultivationAccess.inventory(maid).getSlots(),
                MaidCultivationAccess.find(maid));
        // This is set only after the menu has been fully built; onClose clears it again.
        MaidCultivationAccess.setMenuOpen(maid, true);
    }

    /**
     * Client-side entry point; fields are read in order as entity id, UUID, backpack slot count
     * and sync tag, and a missing tag throws.
     */
    public MaidCultivationMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, buf.m_130242_(), buf.m_130259_(), buf.m_130242_(),
                MaidCultivationState.readSync(Objects.requireNonNull(buf.m_130260_())));
    }

    private MaidCultivationMenu(int id, Inventory inv, int entityId, UUID uuid, int count, MaidCultivationState state) {
        super(ModMenuTypes.MAID_CULTIVATION.get(), id);
        // The count also comes from the network buffer; 256 slots at most gives 5 backpack pages,
        // since (256 + 53) / 54 = 5.
        if (count < 0 || count > 256) {
            throw new IllegalArgumentException("Invalid maid backpack size");
        }
        this.entityId = entityId;
        this.entityUuid = uuid;
        viewer = inv.f_35978_;
        Entity found = viewer.m_9236_().m_6815_(entityId);
        // The menu keeps the entity only if the id resolves to a living entity with the same UUID;
        // otherwise maid is null and stillValid fails.
        maid = found instanceof LivingEntity living && living.m_20148_().equals(uuid) ? living : null;
        snapshot = state;
        backpackSlots = count;

        // Only the server binds the real handlers; the client fills its copies from container
        // sync.
        boolean server = !viewer.m_9236_().f_46443_;
        IItemHandler body = server ? new BodyEquipment(maid) : new ItemStackHandler(6);
        IItemHandler extra = server ? state.extraEquipment() : new ItemStackHandler(14);
        IItemHandler bag = server ? MaidCultivationAccess.inventory(maid) : new ItemStackHandler(count);

        for (int i = 0; i < 6; i++) {
            int index = i;
            m_38897_(new SlotItemHandler(body, i, MaidPanelLayout.bodyX(i), MaidPanelLayout.bodyY(i, count)) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    // Hand slots take any item, while armor slots take only items that can be
                    // equipped in the matching equipment slot.
                    return index < 2 || stack.canEquip(EQUIPMENT[index], maid);
                }

                @Override
                public boolean m_6659_() {
                    return true;
                }

                @Override
                public int m_6641_() {
                    // Armor slots hold one item; hand slots keep the default limit.
                    return index < 2 ? super.m_6641_() : 1;
                }

                @Override
                public Pair<ResourceLocation, ResourceLocation> m_7543_() {
                    // Index 0, the main hand, gets no empty-slot icon.
                    ResourceLocation icon = switch (index) {
                        case 1 -> InventoryMenu.f_39697_;
                        case 2 -> InventoryMenu.f_39693_;
                        case 3 -> InventoryMenu.f_39694_;
                        case 4 -> InventoryMenu.f_39695_;
                        case 5 -> InventoryMenu.f_39696_;
                        default -> null;
                    };
                    return icon == null ? null : Pair.of(InventoryMenu.f_39692_, icon);
                }
            });
        }
        for (int i = 0; i < 14; i++) {
            int index = i;
            m_38897_(new SlotItemHandler(extra, i, MaidPanelLayout.extraX(i), MaidPanelLayout.extraY(i)) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    // Placement is refused while the slot is locked or when TreasureItemPredicate
                    // rejects the item for the slot's formal equipment index.
                    return !MaidCultivationMenu.this.extraLocked(index)
                            && TreasureItemPredicate.mayPlaceInEquipmentSlot(
                            MaidCultivationState.formalEquipmentSlot(index), stack);
                }

                @Override
                public boolean m_8010_(Player player) {
                    // Blocking pickup as well keeps items in a locked slot from being taken out.
                    return !MaidCultivationMenu.this.extraLocked(index) && super.m_8010_(player);
                }

                @Override
                public boolean m_6659_() {
                    return true;
                }

                @Override
                public int m_6641_() {
                    return 1;
                }
            });
        }
        // Each backpack page holds 54 slots; for example, backpack slot 60 is on page 1 and is
        // only active while page 1 is shown.
        for (int i = 0; i < count; i++) {
            int slotPage = i / 54;
            m_38897_(new SlotItemHandler(bag, i, MaidPanelLayout.bagX(i), MaidPanelLayout.bagY(i, count)) {
                @Override
                public boolean m_6659_() {
                    // Inactive slots on other pages are also rejected by the click and quick-move
                    // handlers.
                    return backpackPage == slotPage;
                }
            });
        }
        // This equals 20 plus the backpack slot count, the first player inventory slot.
        playerStart = f_38839_.size();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9-35 are the main inventory, laid out in three rows.
                m_38897_(new Slot(inv, col + row * 9 + 9, MaidPanelLayout.ownerX(col), MaidPanelLayout.ownerY(row)));
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar uses inventory indices 0-8 on a fixed row.
            m_38897_(new Slot(inv, col, MaidPanelLayout.ownerX(col), 197));
        }
    }

    /**
     * A slot is locked when the snapshot marks it locked, or when it maps to formal slot 12 while
     * the state data reports a bound sword.
     */
    private boolean extraLocked(int index) {
        return snapshot.extraEquipmentLocked(index)
                || MaidCultivationState.formalEquipmentSlot(index)
                == 12
                && NatalSwordRules.slotHasBoundSword(snapshot.data());
    }

    /**
     * Returns a live sublist view of the first 36 backpack slots, or fewer when the backpack is
     * smaller, so it is empty for a zero-size backpack.
     */
    public List<Slot> bookInventorySlots() {
        int first = 20;
        return f_38839_.subList(first, Math.min(playerStart, first + 36));
    }

    /**
     * Finds the extra slot whose formal index matches and reads it at menu index 6 + i; unmatched
     * formal indices give an empty stack.
     */
    public ItemStack bookEquipmentStack(int formal) {
        for (int i = 0; i < 14; i++) {
            if (MaidCultivationState.formalEquipmentSlot(i) == formal) {
                return f_38839_.get(6 + i).m_7993_();
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Out-of-range indices return an empty stack instead of throwing.
     */
    public ItemStack bookInventoryStack(int slot) {
        List<Slot> bag = bookInventorySlots();
        return slot < 0 || slot >= bag.size() ? ItemStack.f_41583_
                : bag.get(slot).m_7993_();
    }

    /**
     * Clearing the throttle makes the broadcast below send a snapshot right away.
     */
    public void refreshSnapshot() {
        lastSnapshot = -1L;
        m_38946_();
    }

    public LivingEntity maid() {
        return maid;
    }

    public MaidCultivationState state() {
        return snapshot;
    }

    public int page() {
        return page;
    }

    public void setPage(int value) {
        page = Math.max(0, Math.min(3, value));
    }

    public int backpackSlots() {
        return backpackSlots;
    }

    public int backpackPage() {
        return backpackPage;
    }

    public int backpackPages() {
        // Ceiling division with a floor of one page, so 0 slots gives 1 page and 55 slots gives 2
        // pages.
        return Math.max(1, (backpackSlots + 54 - 1) / 54);
    }

    public void setBackpackPage(int value) {
        backpackPage = Math.max(0, Math.min(backpackPages() - 1, value));
    }

    public void updateSnapshot(CompoundTag tag) {
        // Only the client replaces its snapshot; the server keeps the state object its extra
        // handler was built from.
        if (viewer.m_9236_().f_46443_) {
            snapshot = MaidCultivationState.readSync(tag);
        }
    }

    public boolean matches(int id, UUID uuid) {
        return entityId == id && entityUuid.equals(uuid);
    }

    @Override
    public boolean m_6875_(Player player) {
        // Both sides require the same live, unremoved entity still resolvable by id; the server
        // also requires an unchanged backpack size, since slot indices depend on it, and a valid
        // owner.
        return maid != null && maid.m_20148_().equals(entityUuid) && maid.m_6084_()
                && !maid.m_213877_()
                && player.m_9236_().m_6815_(entityId) == maid
                && (player.m_9236_().f_46443_
                || MaidCultivationAccess.inventory(maid).getSlots() == backpackSlots)
                && (player.m_9236_().f_46443_
                || player instanceof ServerPlayer sp && MaidCultivationAccess.validOwner(maid, sp));
    }

    @Override
    public void m_150399_(int slot, int button, ClickType type, Player player) {
        // Clicks on inactive slots, such as those on hidden backpack pages, are ignored;
        // out-of-range indices like outside-window clicks still go through.
        if (!m_6875_(player) || slot >= 0 && slot < f_38839_.size() && !f_38839_.get(slot).m_6659_()) {
            return;
        }
        super.m_150399_(slot, button, type, player);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (!m_6875_(player) || index < 0 || index >= f_38839_.size()) {
            return ItemStack.f_41583_;
        }
        Slot slot = f_38839_.get(index);
        // A shift-click does nothing on an inactive or empty slot, or on one the player may not
        // take from.
        if (!slot.m_6659_() || !slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        // Anything below playerStart, including body and extra slots, moves into player slots
        // starting from the hotbar end; on backpack page 1 player items target slots 74 up to
        // playerStart, capped at 128.
        ItemStack before = stack.m_41777_();
        // Items from the player go into the currently shown backpack page only
        boolean moved = index < playerStart
                ? m_38903_(stack, playerStart, f_38839_.size(), true)
                : m_38903_(stack, 20 + 54 * backpackPage,
                Math.min(playerStart, 20 + 54 * (backpackPage + 1)), false);
        // Returning empty when nothing moved ends the repeated shift-click loop.
        if (!moved) {
            return ItemStack.f_41583_;
        }
        // A fully moved stack leaves the slot set to empty; a partial move only marks the slot
        // changed.
        if (stack.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        slot.m_142406_(player, stack);
        // The caller gets a copy of the stack as it was before the move.
        return before;
    }

    @Override
    public void m_38946_() {
        super.m_38946_();
        // Snapshots are sent only by the server and only while the menu is still valid.
        if (viewer instanceof ServerPlayer sp && maid != null && m_6875_(sp)) {
            long time = maid.m_9236_().m_46467_();
            // Throttled by level game time; for example, a send at time 100 blocks further sends
            // until time 110.
            if (lastSnapshot < 0L || time - lastSnapshot >= 10L) {
                lastSnapshot = time;
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        new MaidPanelSnapshotPacket(f_38840_, entityId, entityUuid, snapshot.save()));
            }
        }
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Only the server clears the flag, and only when the entity resolved.
        if (!player.m_9236_().f_46443_ && maid != null) {
            MaidCultivationAccess.setMenuOpen(maid, false);
        }
    }

    /**
     * Checks every online player for an open menu of this type that matches the entity's id and
     * UUID in the same level; it is false when the entity has no server.
     */
    public static boolean isOpen(LivingEntity maid) {
        return maid.m_20194_() != null && maid.m_20194_().m_6846_().m_11314_().stream()
                .anyMatch(p -> p.f_36096_ instanceof MaidCultivationMenu menu
                        && menu.matches(maid.m_19879_(), maid.m_20148_())
                        && p.m_9236_() == maid.m_9236_());
    }

    /**
     * Keeps no items of its own: reads and writes go straight to the entity's equipment through
     * the EQUIPMENT mapping.
     */
    private static final class BodyEquipment extends ItemStackHandler {
        private final LivingEntity body;

        BodyEquipment(LivingEntity body) {
            super(6);
            this.body = body;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            validateSlotIndex(slot);
            return body.m_6844_(EQUIPMENT[slot]);
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            validateSlotIndex(slot);
            body.m_8061_(EQUIPMENT[slot], stack);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack.m_41619_()) {
                return ItemStack.f_41583_;
            }
            ItemStack existing = getStackInSlot(slot);
            // Hands stack up to the item's max stack size, while armor slots take one.
            int max = slot < 2 ? stack.m_41741_() : 1;
            // A different item or different tags in the slot rejects the whole stack.
            if (!existing.m_41619_() && !ItemStack.m_150942_(existing, stack)) {
                return stack;
            }
            // For example, with 10 in the slot, a limit of 64 and 60 offered, 54 go in and 6 are
            // returned.
            int n = Math.min(stack.m_41613_(), max - existing.m_41613_());
            if (n <= 0) {
                return stack;
            }
            if (!simulate) {
                ItemStack next = stack.m_41777_();
                next.m_41764_(existing.m_41613_() + n);
                setStackInSlot(slot, next);
            }
            ItemStack rest = stack.m_41777_();
            rest.m_41774_(n);
            return rest;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // For example, extracting 8 from a slot of 5 returns 5 and leaves the slot holding an
            // empty stack.
            if (amount <= 0) {
                return ItemStack.f_41583_;
            }
            ItemStack existing = getStackInSlot(slot);
            ItemStack out = existing.m_41777_();
            out.m_41764_(Math.min(amount, existing.m_41613_()));
            if (!simulate) {
                ItemStack rest = existing.m_41777_();
                rest.m_41774_(out.m_41613_());
                setStackInSlot(slot, rest);
            }
            return out;
        }
    }
}
