/*
 * Container menu for a maid's cultivation panel, built on both sides from the same entity id,
 * UUID, backpack size and state. Slots are added in a fixed order: six body equipment slots, the
 * accessory slots, the backpack slots paged 54 at a time, 27 player inventory slots, 9 hotbar
 * slots, and for jiangshi maids one display-only paper slot. On the server the slots wrap the
 * maid's real equipment, accessories and backpack; otherwise they wrap fresh empty handlers filled
 * by synchronisation. Each server broadcast may also send the viewer a state snapshot, at most
 * every 10 game ticks, either in full or as lifespan data only. Validity is rechecked before each
 * click and quick move.
 */
package com.teldavo.cultivation.compat.maid;

import com.mojang.datafixers.util.Pair;
import com.teldavo.cultivation.cultivation.sword.NatalSwordRules;
import com.teldavo.cultivation.inventory.TreasureItemPredicate;
import com.teldavo.cultivation.network.MaidPanelSnapshotPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SyncLifespanPacket;
import com.teldavo.cultivation.registry.ModMenuTypes;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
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

public final class MaidCultivationMenu extends AbstractContainerMenu {
    /**
     * Id and UUID identify the maid together; an id that resolves to an entity with another UUID
     * leaves maid null.
     */
    public final int entityId;
    public final UUID entityUuid;
    private final Player viewer;
    private final LivingEntity maid;
    /**
     * Replaced only by updateSnapshot, which acts only when f_46443_ is set; server menus keep the
     * state passed to the constructor.
     */
    private MaidCultivationState snapshot;
    private final int backpackSlots;
    /**
     * Index of the first player inventory slot, which also ends the backpack slot range.
     */
    private final int playerStart;
    private int page;
    private int backpackPage;
    /**
     * Game time of the last snapshot send; -1 makes the next broadcast send a full snapshot
     * regardless of timing or content.
     */
    private long lastSnapshot = -1L;
    /**
     * Last tag sent, compared with the next one to choose between a full panel packet and a
     * lifespan-only packet.
     */
    private CompoundTag lastSentSnapshot;
    private UUID feedNonce;
    /**
     * Stays -1 unless the maid is a jiangshi, in which case it holds the paper slot's menu index.
     */
    private int paperSlot = -1;
    private final SimpleContainer paperView = new SimpleContainer(1);

    public int paperSlot() {
        return paperSlot;
    }

    public ItemStack paperStack() {
        // Empty when there is no paper slot.
        return paperSlot < 0 ? ItemStack.f_41583_ : f_38839_.get(paperSlot).m_7993_().m_41777_();
    }

    // Mirrors the paper stored on the maid into the read-only display slot
    private void updatePaper() {
        if (viewer.m_9236_().f_46443_ || paperSlot < 0 || maid == null) {
            return;
        }
        // The stored paper comes from the maid's persistent data under JiangshiPaper173 and is
        // written into the display slot only when m_41728_ reports a difference.
        ItemStack stored = ItemStack.m_41712_(maid.getPersistentData().m_128469_("JiangshiPaper173"));
        if (!ItemStack.m_41728_(paperView.m_8020_(0), stored)) {
            paperView.m_6836_(0, stored);
        }
    }

    public UUID feedNonce() {
        return feedNonce;
    }

    // A nonce is accepted once, then replaced
    public boolean claimFeedNonce(UUID claimed) {
        // A missing, wrong or already used nonce, or a call while f_46443_ is set, returns false
        // without rotating the nonce.
        if (viewer.m_9236_().f_46443_ || feedNonce == null || !feedNonce.equals(claimed)) {
            return false;
        }
        feedNonce = UUID.randomUUID();
        return true;
    }

    private CompoundTag menuSnapshot() {
        // The nonce is created lazily on the first snapshot; the tag carries it under FeedNonce,
        // which updateSnapshot reads back on the receiving menu.
        if (feedNonce == null) {
            feedNonce = UUID.randomUUID();
        }
        if (maid != null) {
            // Refreshes the maid's derived values into the snapshot before it is serialised.
            MaidCultivationProgression.refreshView(maid, snapshot);
        }
        CompoundTag tag = CompanionCultivationAccess.snapshot(maid, snapshot);
        tag.m_128362_("FeedNonce", feedNonce);
        return tag;
    }

    /**
     * Body slot order: indexes 0 and 1 are hand slots, 2 to 5 armour; every check below treats
     * index < 2 as a hand slot.
     */
    private static final EquipmentSlot[] EQUIPMENT = {
            EquipmentSlot.MAINHAND,
            EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    };

    public MaidCultivationMenu(int containerId, Inventory inventory, LivingEntity entity) {
        this(containerId, inventory, entity.m_19879_(), entity.m_20148_(),
                CompanionCultivationAccess.inventory(entity).getSlots(),
                CompanionCultivationAccess.find(entity));
        // Only this entity-based constructor flags the maid's menu as open; m_6877_ clears the
        // flag again.
        CompanionCultivationAccess.setMenuOpen(entity, true);
    }

    public MaidCultivationMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        // Reads, in order, the entity id, UUID, backpack size and a required state tag, so the
        // writer must use the same order.
        this(containerId, inventory, buffer.m_130242_(), buffer.m_130259_(),
                buffer.m_130242_(), MaidCultivationState.readSync(Objects.requireNonNull(buffer.m_130260_())));
    }

    private MaidCultivationMenu(int containerId, Inventory inventory, int entityId, UUID entityUuid,
                                int backpackSlots, MaidCultivationState state) {
        super(ModMenuTypes.MAID_CULTIVATION.get(), containerId);
        // Sizes outside 0 to 256 are rejected before any slot is added, since the size decides how
        // many backpack slots are created.
        if (backpackSlots < 0 || backpackSlots > 256) {
            throw new IllegalArgumentException("Invalid maid backpack size");
        }
        this.entityId = entityId;
        this.entityUuid = entityUuid;
        this.viewer = inventory.f_35978_;
        Entity found = viewer.m_9236_().m_6815_(entityId);
        this.maid = found instanceof LivingEntity living && living.m_20148_().equals(entityUuid) ? living : null;
        this.snapshot = state;
        this.backpackSlots = backpackSlots;
        boolean server = !viewer.m_9236_().f_46443_;
        // The server flag picks real handlers (live body equipment, the state's accessories, the
        // provider's backpack) or fresh empty handlers of matching size.
        IItemHandler equipment = server ? new BodyEquipment(maid) : new ItemStackHandler(6);
        IItemHandler accessories = server ? snapshot.extraEquipment() : new ItemStackHandler(MaidCultivationState.EXTRA_EQUIPMENT_SLOTS);
        IItemHandler backpack = server ? CompanionCultivationAccess.inventory(maid) : new ItemStackHandler(backpackSlots);
        for (int index = 0; index < 6; ++index) {
            int slot = index;
            m_38897_(new SlotItemHandler(equipment, index, MaidPanelLayout.bodyX(index), MaidPanelLayout.bodyY(index, backpackSlots)) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    // Jiangshi maids accept nothing in hand slots; armour slots also need canEquip
                    // for that slot's equipment type, while hand slots take any item.
                    return (!isJiangshi() || slot >= 2)
                            && (slot < 2 || stack.canEquip(EQUIPMENT[slot], maid));
                }

                @Override
                public boolean m_6659_() {
                    return !isJiangshi() || slot >= 2;
                }

                @Override
                public int m_6641_() {
                    // Hand slots keep the default limit; armour slots hold one item.
                    return slot < 2 ? super.m_6641_() : 1;
                }

                @Override
                public Pair<ResourceLocation, ResourceLocation> m_7543_() {
                    // Slot 0 has no background icon; slots 1 to 5 pair the same atlas with a
                    // per-slot texture.
                    ResourceLocation icon = switch (slot) {
                        case 1 -> InventoryMenu.f_39697_;
                        case 2 -> InventoryMenu.f_39693_;
                        case 3 -> InventoryMenu.f_39694_;
                        case 4 -> InventoryMenu.f_39695_;
                        case 5 -> InventoryMenu.f_39696_;
                        default -> null;
                    };
                    return icon == null ? null
                            : Pair.of(InventoryMenu.f_39692_, icon);
                }
            });
        }
        for (int index = 0; index < MaidCultivationState.EXTRA_EQUIPMENT_SLOTS; ++index) {
            int slot = index;
            m_38897_(new SlotItemHandler(accessories, index,
                    MaidPanelLayout.extraX(index), MaidPanelLayout.extraY(index)) {
                @Override
                public boolean m_6659_() {
                    return true;
                }

                @Override
                public boolean m_5857_(ItemStack stack) {
                    // Placement needs the slot unlocked here, its formal slot unlocked in the
                    // cultivation data, and TreasureItemPredicate to accept the stack for that
                    // formal slot.
                    return !extraLocked(slot)
                            && snapshot.data().isEquipmentSlotUnlocked(MaidCultivationState.formalEquipmentSlot(slot))
                            && TreasureItemPredicate.mayPlaceInEquipmentSlot(
                            MaidCultivationState.formalEquipmentSlot(slot), stack);
                }

                @Override
                public int m_6641_() {
                    return 1;
                }

                @Override
                public boolean m_8010_(Player player) {
                    // Locked accessories cannot be taken out either, so a bound natal sword in
                    // formal slot 12 stays where it is.
                    return !extraLocked(slot) && super.m_8010_(player);
                }
            });
        }
        for (int index = 0; index < backpackSlots; ++index) {
            // Example: backpack index 60 is on page 1 (60 / 54), so it is active only while
            // backpackPage is 1.
            int slotPage = index / 54;
            m_38897_(new SlotItemHandler(backpack, index,
                    MaidPanelLayout.bagX(index), MaidPanelLayout.bagY(index, backpackSlots)) {
                @Override
                public boolean m_6659_() {
                    return backpackPage == slotPage;
                }
            });
        }
        // Taken after all body, accessory and backpack slots, so it equals 6 +
        // EXTRA_EQUIPMENT_SLOTS + backpackSlots.
        playerStart = f_38839_.size();
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                // Rows use inventory indexes 9 to 35; the hotbar below uses 0 to 8 at a fixed y of
                // 197.
                m_38897_(new Slot(inventory, column + row * 9 + 9,
                        MaidPanelLayout.ownerX(column), MaidPanelLayout.ownerY(row)));
            }
        }
        for (int column = 0; column < 9; ++column) {
            m_38897_(new Slot(inventory, column, MaidPanelLayout.ownerX(column), 197));
        }
        if (isJiangshi()) {
            // Added after the 36 player slots, so its index is playerStart + 36, just past the
            // range quick move uses for the player inventory.
            paperSlot = f_38839_.size();
            m_38897_(new Slot(paperView, 0, 128, 31) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    // Neither placing nor taking is allowed; the slot only shows what updatePaper
                    // copies in.
                    return false;
                }

                @Override
                public boolean m_8010_(Player player) {
                    return false;
                }

                @Override
                public int m_6641_() {
                    return 1;
                }
            });
            updatePaper();
        }
    }

    private boolean extraLocked(int slot) {
        int formal = MaidCultivationState.formalEquipmentSlot(slot);
        // A slot is locked when the state marks it locked, or when it maps to formal slot 12 while
        // a natal sword is bound.
        return snapshot.extraEquipmentLocked(slot)
                || formal == 12
                && NatalSwordRules.slotHasBoundSword(snapshot.data());
    }

    public List<Slot> bookInventorySlots() {
        // Slot 20 is taken as the first backpack slot, so the body and accessory slots ahead of it
        // must total 20; at most 36 backpack slots are returned. Example: 10 backpack slots give
        // playerStart 30 and the range 20 to 30.
        int first = 20;
        return f_38839_.subList(first, Math.min(playerStart, first + 36));
    }


    public ItemStack bookEquipmentStack(int formalSlot) {
        // Searches the accessory slots, which start at menu index 6, for the one mapping to the
        // formal slot; no match gives the empty stack.
        for (int visual = 0; visual < MaidCultivationState.EXTRA_EQUIPMENT_SLOTS; ++visual) {
            if (MaidCultivationState.formalEquipmentSlot(visual) == formalSlot) {
                return f_38839_.get(6 + visual).m_7993_();
            }
        }
        return ItemStack.f_41583_;
    }

    public ItemStack bookInventoryStack(int slot) {
        List<Slot> bagSlots = bookInventorySlots();
        return slot < 0 || slot >= bagSlots.size() ? ItemStack.f_41583_ : bagSlots.get(slot).m_7993_();
    }

    public void refreshSnapshot() {
        lastSnapshot = -1L;
        m_38946_();
    }

    public LivingEntity maid() {
        return maid;
    }

    public boolean isJiangshi() {
        return snapshot.isJiangshi();
    }

    public MaidCultivationState state() {
        return snapshot;
    }

    public int page() {
        return page;
    }

    public void setPage(int requested) {
        page = Math.max(0, Math.min(3, requested));
    }

    public ItemStack craftingInventoryStack(int slot) {
        int first = 20;
        // Out of range when negative, beyond the backpack size, or past playerStart; each of these
        // gives the empty stack.
        return slot < 0 || slot >= backpackSlots || first + slot >= playerStart
                ? ItemStack.f_41583_ : f_38839_.get(first + slot).m_7993_();
    }

    public int backpackSlots() {
        return backpackSlots;
    }

    public int backpackPage() {
        return backpackPage;
    }

    public int backpackPages() {
        // Ceiling division with at least one page: 0 or 54 slots give 1 page, 55 slots give 2.
        return Math.max(1, (backpackSlots + 54 - 1) / 54);
    }

    public void setBackpackPage(int requested) {
        backpackPage = Math.max(0, Math.min(backpackPages() - 1, requested));
    }

    public void updateSnapshot(CompoundTag tag) {
        if (viewer.m_9236_().f_46443_) {
            snapshot = MaidCultivationState.readSync(tag);
            // A tag without FeedNonce clears the nonce, so claimFeedNonce then fails until a later
            // tag supplies one.
            feedNonce = tag.m_128403_("FeedNonce") ? tag.m_128342_("FeedNonce") : null;
        }
    }

    public boolean matches(int requestedEntity, UUID requestedUuid) {
        return entityId == requestedEntity && entityUuid.equals(requestedUuid);
    }

    @Override
    public boolean m_6875_(Player player) {
        // Requires the resolved maid to still match the UUID, be alive, not be removed and still
        // be the entity behind the id; when f_46443_ is unset it also requires an unchanged
        // backpack size and a server player that the provider accepts as owner.
        return maid != null
                && maid.m_20148_().equals(entityUuid)
                && maid.m_6084_()
                && !maid.m_213877_()
                && player.m_9236_().m_6815_(entityId) == maid
                && (player.m_9236_().f_46443_
                || CompanionCultivationAccess.inventory(maid).getSlots() == backpackSlots)
                && (player.m_9236_().f_46443_
                || player instanceof ServerPlayer serverPlayer
                && CompanionCultivationAccess.validOwner(maid, serverPlayer));
    }

    @Override
    public void m_150399_(int slotIndex, int button, ClickType clickType, Player player) {
        // Negative indexes, such as clicks outside any slot, skip the slot checks and reach the
        // default handling.
        if (!m_6875_(player) || paperSlot >= 0 && slotIndex == paperSlot
                || slotIndex >= 0 && slotIndex < f_38839_.size() && !f_38839_.get(slotIndex).m_6659_()) {
            return;
        }
        super.m_150399_(slotIndex, button, clickType, player);
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        if (!m_6875_(player) || slotIndex < 0 || slotIndex >= f_38839_.size()) {
            return ItemStack.f_41583_;
        }
        Slot slot = f_38839_.get(slotIndex);
        if (!slot.m_6659_() || !slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        // Maid-side slots move into the 36 player slots, filling from the end; player slots move
        // into the current backpack page only. Example: 100 backpack slots on page 1 give
        // playerStart 120 and the target range 74 to 120.
        boolean moved = slotIndex < playerStart
                ? m_38903_(stack, playerStart, playerStart + 36, true)
                : m_38903_(stack, 20 + backpackPage * 54,
                Math.min(playerStart, 20 + (backpackPage + 1) * 54), false);
        if (!moved) {
            return ItemStack.f_41583_;
        }
        // The moved amount was taken from the live stack, so an emptied stack is replaced by the
        // empty item; otherwise m_6654_ is called on the slot.
        if (stack.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        slot.m_142406_(player, stack);
        // Returns the copy taken before the move; every rejected case returns the empty stack.
        return original;
    }

    @Override
    public void m_38946_() {
        // The paper is refreshed before the default broadcast so any change goes out in the same
        // pass.
        updatePaper();
        super.m_38946_();
        if (viewer instanceof ServerPlayer serverPlayer && maid != null && m_6875_(serverPlayer)) {
            long gameTime = maid.m_9236_().m_46467_();
            // Example: after a send at time 100, a broadcast at 105 sends nothing and one at 110
            // sends again.
            if (lastSnapshot < 0L || gameTime - lastSnapshot >= 10L) {
                CompoundTag current = menuSnapshot();
                // The first send is always full; after that a full packet goes only when the tag
                // differs by more than ages, otherwise just lifespan data.
                boolean changedBeyondAges = lastSnapshot < 0L
                        || !MaidPeriodicSync.sameExceptAges(lastSentSnapshot, current);
                lastSnapshot = gameTime;
                lastSentSnapshot = current;
                if (changedBeyondAges) {
                    ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> serverPlayer),
                            new MaidPanelSnapshotPacket(f_38840_, entityId, entityUuid, current));
                } else {
                    ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> serverPlayer),
                            SyncLifespanPacket.capture(maid, snapshot.data()));
                }
            }
        }
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Only acts when f_46443_ is unset, since the constructor that set the flag resolves the
        // maid on the server.
        if (!player.m_9236_().f_46443_ && maid != null) {
            CompanionCultivationAccess.setMenuOpen(maid, false);
        }
    }

    public static boolean isOpen(LivingEntity maid) {
        // Open means some online player in the maid's level has a MaidCultivationMenu matching its
        // id and UUID; with no server the answer is false.
        return maid.m_20194_() != null && maid.m_20194_().m_6846_().m_11314_()
                .stream().anyMatch(player -> player.f_36096_ instanceof MaidCultivationMenu menu
                        && menu.matches(maid.m_19879_(), maid.m_20148_())
                        && player.m_9236_() == maid.m_9236_());
    }

    /**
     * Holds no items of its own: each read and write goes straight to the body's equipment, and
     * its six slots follow the EQUIPMENT order.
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
            // Hand slots take up to the stack's maximum size, armour slots a single item.
            int limit = slot < 2 ? stack.m_41741_() : 1;

            if (!existing.m_41619_() && !ItemStack.m_150942_(existing, stack)) {
                return stack;
            }

            // Example: 60 of an item in the main hand with a limit of 64 and 10 offered leaves
            // room 4, so the slot becomes 64 and a remainder of 6 is returned.
            int room = limit - existing.m_41613_();
            if (room <= 0) {
                return stack;
            }

            int transferred = Math.min(stack.m_41613_(), room);

            if (!simulate) {
                ItemStack next = stack.m_41777_();
                next.m_41764_(existing.m_41613_() + transferred);
                setStackInSlot(slot, next);
            }

            ItemStack remainder = stack.m_41777_();
            remainder.m_41774_(transferred);
            return remainder;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (amount <= 0) {
                return ItemStack.f_41583_;
            }

            ItemStack existing = getStackInSlot(slot);
            ItemStack extracted = existing.m_41777_();
            // Example: extracting 3 from a stack of 5 returns 3 and leaves 2; from an empty slot
            // it returns an empty copy.
            extracted.m_41764_(Math.min(amount, existing.m_41613_()));

            if (!simulate) {
                ItemStack remainder = existing.m_41777_();
                remainder.m_41774_(extracted.m_41613_());
                setStackInSlot(slot, remainder);
            }

            return extracted;
        }
    }
}
