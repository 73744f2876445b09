/*
 * Implements a tiered storage bag item whose contents live in the item's own tag as a list of
 * stack compounds. Each operation loads them into a fresh SimpleContainer sized by tier, changes
 * it, and writes it back. Right-click opens a StorageBagMenu, sending the tier ordinal and the
 * bag's inventory slot to the client. Sneak-use on a block empties the bag either into the linked
 * containers of a storage core or into the clicked block entity's item handlers and plain
 * Container. Each dump yields a DumpResult whose status picks the action-bar message and whether a
 * sound and arm swing play.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageCoreBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.inventory.StorageBagMenu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StorageBagItem extends Item {
    /**
     * Key of the list of stack compounds; loadContainer only reads it when it is stored as a list.
     */
    public static final String TAG_ITEMS = "BagItems";
    /**
     * When this key is absent the bag counts as auto-pickup enabled.
     */
    public static final String TAG_AUTO_PICKUP = "AutoPickup";
    /**
     * Cooldown in ticks, applied only by dumpIntoStorageNetwork; 10 ticks is half a second at the
     * normal 20 ticks per second.
     */
    public static final int DUMP_COOLDOWN_TICKS = 10;

    private final ItemTier tier;

    public StorageBagItem(Properties properties, ItemTier tier) {
        // Capping the stack size at one keeps each bag's stored contents on a single item. Rarity,
        // and so name colour, follows the tier.
        super(properties.m_41487_(1).m_41497_(rarityFor(tier)));
        this.tier = tier;
    }

    public ItemTier tier() {
        return tier;
    }

    /**
     * Columns per tier: LOW 3, MID 6, HIGH and above 9. Combined with rowsFor this gives the slot
     * count.
     */
    public static int columsFor(ItemTier tier) {
        return switch (tier) {
            case LOW -> 3;
            case MID -> 6;
            case HIGH, SUPREME, IMMORTAL -> 9;
        };
    }

    public static int rowsFor(ItemTier tier) {
        return switch (tier) {
            case LOW, MID, HIGH -> 3; // 9/18/27
            case SUPREME -> 6; // 54
            case IMMORTAL -> 12; // 108
        };
    }

    /**
     * Rows shown at once are capped at six, so IMMORTAL with 12 rows gives min(6, 12) = 6, while
     * LOW to HIGH show all 3.
     */
    public static int visibleRowsFor(ItemTier tier) {
        return Math.min(6, rowsFor(tier));
    }

    /**
     * Slot count of the container built by loadContainer, e.g. IMMORTAL is 9 * 12 = 108. Stored
     * slots beyond this size are not loaded.
     */
    public static int sizeFor(ItemTier tier) {
        return columsFor(tier) * rowsFor(tier);
    }

    private static Rarity rarityFor(ItemTier tier) {
        return switch (tier) {
            case LOW -> Rarity.COMMON;
            case MID -> Rarity.UNCOMMON;
            case HIGH -> Rarity.RARE;
            case SUPREME, IMMORTAL -> Rarity.EPIC;
        };
    }

    /**
     * Returns a new container on every call that is not tied to the bag. Changes only persist
     * after saveContainer. Type ids 9 and 10 are the standard NBT list and compound types, so a
     * missing or wrongly typed entry gives an empty container.
     */
    public static SimpleContainer loadContainer(ItemStack bag, ItemTier tier) {
        SimpleContainer container = new SimpleContainer(sizeFor(tier));
        CompoundTag tag = bag.m_41783_();
        if (tag != null && tag.m_128425_(TAG_ITEMS, 9)) {
            container.m_7797_(tag.m_128437_(TAG_ITEMS, 10));
        }
        return container;
    }

    public static void saveContainer(ItemStack bag, SimpleContainer container) {
        // Creates the tag if needed and replaces the whole list with the container's current
        // contents.
        bag.m_41784_().m_128365_(TAG_ITEMS, container.m_7927_());
    }

    public static boolean isAutoPickupEnabled(ItemStack bag) {
        CompoundTag tag = bag.m_41783_();
        // Only an explicit false disables pickup; a bag with no tag, or a tag without the key,
        // counts as enabled.
        return tag == null || !tag.m_128441_(TAG_AUTO_PICKUP) || tag.m_128471_(TAG_AUTO_PICKUP);
    }

    public static void setAutoPickupEnabled(ItemStack bag, boolean enabled) {
        bag.m_41784_().m_128379_(TAG_AUTO_PICKUP, enabled);
    }

    public static boolean isStorableInBag(ItemStack stack) {
        // Rejects empty stacks and any StorageBagItem, so bags cannot be stored inside bags.
        return !stack.m_41619_() && !(stack.m_41720_() instanceof StorageBagItem);
    }

    /**
     * Tries to put the picked-up stack into the bag. Returns the remainder that could
     * not fit. If the bag's menu is open for this bag, the menu handles the insert.
     */
    public static ItemStack insertIntoBag(Player player, ItemStack bag, ItemTier tier, ItemStack stack) {
        if (!isStorableInBag(stack)) {
            return stack;
        }
        // When the player's open menu belongs to this bag, the menu takes the stack instead of the
        // bag's stored tag, so the two copies are not edited separately.
        if (player.f_36096_ instanceof StorageBagMenu menu && menu.isFor(bag)) {
            return menu.insertFromPickup(stack);
        }
        SimpleContainer container = loadContainer(bag, tier);
        // addItem first merges into matching stacks and then fills empty slots, returning whatever
        // did not fit.
        ItemStack remainder = container.m_19173_(stack);
        // Saved even when nothing fit, which rewrites the list with unchanged contents.
        saveContainer(bag, container);
        return remainder;
    }

    public static DumpResult dumpIntoStorage(ServerPlayer player, ItemStack bag, ItemTier tier,
                                             BlockPos pos, Direction clickedFace) {
        // Null when the position has no block entity or it exposes neither an item handler nor a
        // Container.
        StorageTarget target = StorageTarget.find(player.m_9236_(), pos, clickedFace);
        if (target == null) return DumpResult.noStorage();

        SimpleContainer container = loadContainer(bag, tier);
        if (container.m_7983_()) return DumpResult.empty();

        int moved = 0;
        try {
            for (int i = 0; i < container.m_6643_(); i++) {
                ItemStack stored = container.m_8020_(i);
                if (stored.m_41619_()) continue;
                int beforeCount = stored.m_41613_();
                // A copy is offered so the target cannot alter the bag's stack. The moved count
                // comes from the difference: 64 stored with a remainder of 16 means 48 moved, and
                // the slot is set to the 16-item remainder.
                ItemStack remainder = target.insert(stored.m_41777_());
                int movedCount = beforeCount - remainder.m_41613_();
                if (movedCount > 0) {
                    moved += movedCount;
                    container.m_6836_(i, remainder);
                }
            }
        } finally {
            if (moved > 0) {
                saveContainer(bag, container);
                // Marks the player inventory and target as changed and broadcasts menu changes so
                // clients see the new bag and storage contents.
                player.m_150109_().m_6596_();
                target.setChanged();
                player.f_36096_.m_38946_();
            }
        }

        // Reached when every stored stack was refused, including when the target had no usable
        // slots.
        if (moved <= 0) return DumpResult.noRoom();
        return container.m_7983_() ? DumpResult.complete(moved) : DumpResult.partial(moved);
    }

    /** Dump into the containers linked to a storage core. */
    public static DumpResult dumpIntoStorageNetwork(ServerPlayer player, ItemStack bag, ItemTier tier,
                                                    StorageCoreBlockEntity core) {
        FormationCorePlateBlockEntity plate = core.activePlate();
        // Requires an active plate and a server-side level; otherwise nothing is loaded or moved.
        if (plate == null || !(core.m_58904_() instanceof ServerLevel level)) {
            return DumpResult.networkInactive();
        }
        SimpleContainer container = loadContainer(bag, tier);
        if (container.m_7983_()) return DumpResult.empty();

        // The cooldown is set before the handler lookup, so a network with no containers still
        // costs the cooldown, while an empty bag does not.
        player.m_36335_().m_41524_(bag.m_41720_(), DUMP_COOLDOWN_TICKS);
        // Handlers are looked up once per dump and reused for every slot.
        List<IItemHandler> handlers = StorageNetwork.linkedHandlers(level, core.platePos(), plate);
        if (handlers.isEmpty()) return DumpResult.networkNoContainer();

        int moved = 0;
        // Item-and-tag keys for which an insert moved nothing. Later slots with the same key are
        // skipped: if slot 0 of cobblestone moved 0, slot 5 of cobblestone is not tried again.
        Set<BagStackKey> fullStacks = new HashSet<>();
        try {
            for (int i = 0; i < container.m_6643_(); i++) {
                ItemStack stored = container.m_8020_(i);
                if (stored.m_41619_()) continue;
                BagStackKey key = BagStackKey.of(stored);
                if (fullStacks.contains(key)) continue;
                int beforeCount = stored.m_41613_();
                ItemStack remainder = StorageNetwork.insert(handlers, stored.m_41777_());
                int movedCount = beforeCount - remainder.m_41613_();
                // Only a zero-move result marks a key as full; a partial move leaves later
                // matching slots eligible.
                if (movedCount <= 0) {
                    fullStacks.add(key);
                    continue;
                }
                moved += movedCount;
                container.m_6836_(i, remainder);
            }
        } finally {
            // Same save-in-finally rule as dumpIntoStorage, but without marking a target block
            // entity changed.
            if (moved > 0) {
                saveContainer(bag, container);
                player.m_150109_().m_6596_();
                player.f_36096_.m_38946_();
            }
        }

        if (moved <= 0) return DumpResult.networkFull();
        // Complete only when the whole bag is empty afterwards, not just the slots that were
        // attempted.
        return container.m_7983_() ? DumpResult.networkComplete(moved) : DumpResult.networkPartial(moved);
    }

    /** Shift-right-click on a block with a bag: dump the bag's items into the clicked storage. */
    @Override
    public @NotNull InteractionResult m_6225_(@NotNull UseOnContext context) {
        Player player = context.m_43723_();
        // Without sneaking, PASS lets the normal use path run, which opens the menu.
        if (player == null || !player.m_6144_()) return InteractionResult.PASS;
        Level level = context.m_43725_();
        // The client reports CONSUME without dumping; all transfers and messages happen on the
        // server.
        if (level.f_46443_) return InteractionResult.CONSUME;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.CONSUME;

        BlockEntity be = level.m_7702_(context.m_8083_());
        // A storage core routes to its linked network; any other block, including one with no
        // block entity, goes to the direct dump, which reports NO_STORAGE when nothing is found.
        DumpResult result = be instanceof StorageCoreBlockEntity core
                ? dumpIntoStorageNetwork(serverPlayer, context.m_43722_(), tier, core)
                : dumpIntoStorage(serverPlayer, context.m_43722_(), tier,
                        context.m_8083_(), context.m_43719_());
        sendDumpFeedback(serverPlayer, context.m_43724_(), result);
        return InteractionResult.CONSUME;
    }

    /** Right-click: open the bag's menu. */
    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                               @NotNull InteractionHand hand) {
        ItemStack bag = player.m_21120_(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // Offhand is reported as inventory index 40; otherwise the selected hotbar slot. The
            // menu uses this index together with the bag stack.
            int bagSlotIndex = hand == InteractionHand.OFF_HAND ? 40 : serverPlayer.m_150109_().f_35977_;
            NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider(
                            (id, inv, p) -> new StorageBagMenu(id, inv, bag, bagSlotIndex, tier),
                            bag.m_41786_()),
                    buf -> {
                        // The client reads these two values in this order to rebuild the same tier
                        // and slot.
                        buf.m_130130_(tier.ordinal());
                        buf.m_130130_(bagSlotIndex);
                    });
        }
        // Returns success on the client and consume on the server, with the same bag stack.
        return InteractionResultHolder.m_19092_(bag, level.f_46443_);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip,
                        @NotNull TooltipFlag flag) {
        // Tier name coloured by the tier's RGB value, then capacity as columns and rows,
        // auto-pickup state, and a usage hint.
        tooltip.add(Component.m_237115_("item_tier.teldavo_cultivation." + tier.id())
                .m_130938_(style -> style.m_178520_(tier.rgb())));
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.storage_bag.capacity",
                columsFor(tier), rowsFor(tier)).m_130940_(ChatFormatting.GRAY));
        boolean auto = isAutoPickupEnabled(stack);
        tooltip.add(Component.m_237115_(auto
                ? "tooltip.teldavo_cultivation.storage_bag.auto_pickup_on"
                : "tooltip.teldavo_cultivation.storage_bag.auto_pickup_off")
                .m_130940_(auto ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.storage_bag.hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * Maps every DumpStatus to a translation key. The switch has no default, so a new status must
     * be added here.
     */
    private static void sendDumpFeedback(ServerPlayer player, InteractionHand hand, DumpResult result) {
        String key = switch (result.status()) {
            case NO_STORAGE -> "message.teldavo_cultivation.storage_bag.dump.no_storage";
            case EMPTY -> "message.teldavo_cultivation.storage_bag.dump.empty";
            case NO_ROOM -> "message.teldavo_cultivation.storage_bag.dump.no_room";
            case PARTIAL -> "message.teldavo_cultivation.storage_bag.dump.partial";
            case COMPLETE -> "message.teldavo_cultivation.storage_bag.dump.success";
            case NETWORK_INACTIVE -> "message.teldavo_cultivation.storage_bag.dump.network_inactive";
            case NETWORK_NO_CONTAINER -> "message.teldavo_cultivation.storage_bag.dump.network_no_container";
            case NETWORK_FULL -> "message.teldavo_cultivation.storage_bag.dump.network_full";
            case NETWORK_PARTIAL -> "message.teldavo_cultivation.storage_bag.dump.network_partial";
            case NETWORK_COMPLETE -> "message.teldavo_cultivation.storage_bag.dump.network_success";
        };
        // The moved count is passed as the message argument only when items actually moved.
        Component message = result.moved() > 0
                ? Component.m_237110_(key, result.moved())
                : Component.m_237115_(key);
        // The true flag shows the message on the action bar instead of in chat.
        player.m_5661_(message, true);

        // Sound and arm swing only play when at least one item moved.
        if (result.moved() > 0) {
            player.m_9236_().m_5594_(null, player.m_20183_(),
                    SoundEvents.f_12019_, SoundSource.PLAYERS, 0.35F, 1.25F);
            player.m_21011_(hand, true);
        }
    }

    /**
     * Offers the stack to each slot of one handler in turn, stopping once it is empty. An
     * exception from a slot is recorded and the next slot is tried. If getSlots fails, the input
     * is returned as is.
     */
    private static ItemStack insertIntoHandler(IItemHandler handler, ItemStack stack,
                                               net.minecraft.world.level.block.entity.BlockEntity source) {
        ItemStack remainder = stack;
        int slots;
        try {
            slots = handler.getSlots();
        } catch (RuntimeException | LinkageError e) {
            StorageNetwork.noteContainerFault(
                    StorageNetwork.describe(source), "getSlots", e);
            return remainder;
        }
        for (int i = 0; i < slots && !remainder.m_41619_(); i++) {
            try {
                // False means a real insert, not a simulation; the handler returns what it did not
                // accept.
                remainder = handler.insertItem(i, remainder, false);
            } catch (RuntimeException | LinkageError e) {
                StorageNetwork.noteContainerFault(
                        StorageNetwork.describe(source), "insertItem[slot " + i + "]", e);
            }
        }
        return remainder;
    }

    /**
     * Works on a copy, so the caller's stack is unchanged. Only the slots reachable from the
     * clicked side are used, topping up matching stacks before filling empty ones so existing
     * stacks are merged first.
     */
    private static ItemStack insertIntoContainer(Container container, Direction side, ItemStack stack,
                                                 BlockEntity source) {
        ItemStack remainder = stack.m_41777_();
        int[] slots;
        try {
            slots = containerSlots(container, side);
        } catch (RuntimeException | LinkageError e) {
            StorageNetwork.noteContainerFault(
                    StorageNetwork.describe(source), "getSlotsForFace", e);
            return remainder;
        }
        remainder = fillExistingContainerStacks(container, side, slots, remainder, source);
        remainder = fillEmptyContainerSlots(container, side, slots, remainder, source);
        return remainder;
    }

    /**
     * First pass: top up matching stacks in the target container. Returns the
     * remainder, which is empty once the input is fully placed.
     * A fault in one slot is reported and the next slot is tried.
     */
    private static ItemStack fillExistingContainerStacks(Container container, Direction side, int[] slots,
                                                          ItemStack remainder, BlockEntity source) {
        // Room is limited by both the container's and the item's maximum. With a limit of 64, an
        // existing stack of 40 and a remainder of 30, 24 move and 6 remain.
        for (int slot : slots) {
            if (remainder.m_41619_()) break;
            try {
                ItemStack existing = container.m_8020_(slot);
                // Merges only into stacks with the same item and tags.
                if (existing.m_41619_() || !ItemStack.m_150942_(existing, remainder)) continue;
                if (!canPlaceInContainerSlot(container, side, slot, remainder)) continue;
                int maxStackSize = Math.min(container.m_6893_(), existing.m_41741_());
                int room = maxStackSize - existing.m_41613_();
                if (room <= 0) continue;
                int moved = Math.min(room, remainder.m_41613_());
                // Grows the stored stack in place, then marks the container changed so it is
                // saved.
                existing.m_41769_(moved);
                remainder.m_41774_(moved);
                container.m_6596_();
            } catch (RuntimeException | LinkageError e) {
                StorageNetwork.noteContainerFault(
                        StorageNetwork.describe(source), "container merge[slot " + slot + "]", e);
            }
        }
        return remainder;
    }

    /** Second pass: place the leftover into empty slots. */
    private static ItemStack fillEmptyContainerSlots(Container container, Direction side, int[] slots,
                                                      ItemStack remainder, BlockEntity source) {
        for (int slot : slots) {
            if (remainder.m_41619_()) break;
            try {
                if (!container.m_8020_(slot).m_41619_()) continue;
                if (!canPlaceInContainerSlot(container, side, slot, remainder)) continue;
                // Places at most one full stack per empty slot. With a container limit of 64, an
                // item maximum of 16 and a remainder of 20, 16 go here and 4 go on to the next
                // empty slot.
                int moved = Math.min(container.m_6893_(), remainder.m_41741_());
                ItemStack copy = remainder.m_41777_();
                copy.m_41764_(Math.min(moved, remainder.m_41613_()));
                container.m_6836_(slot, copy);
                remainder.m_41774_(copy.m_41613_());
                container.m_6596_();
            } catch (RuntimeException | LinkageError e) {
                StorageNetwork.noteContainerFault(
                        StorageNetwork.describe(source), "container place[slot " + slot + "]", e);
            }
        }
        return remainder;
    }

    /**
     * A WorldlyContainer limits slots to those exposed on the given side; any other container
     * offers every index from 0 to its size minus one.
     */
    private static int[] containerSlots(Container container, Direction side) {
        if (container instanceof WorldlyContainer worldlyContainer) {
            return worldlyContainer.m_7071_(side);
        }
        int[] slots = new int[container.m_6643_()];
        for (int i = 0; i < slots.length; i++) slots[i] = i;
        return slots;
    }

    private static boolean canPlaceInContainerSlot(Container container, Direction side, int slot, ItemStack stack) {
        // Both the container's general slot check and, for sided containers, the face-specific
        // check must allow the stack.
        if (!container.m_7013_(slot, stack)) return false;
        return !(container instanceof WorldlyContainer worldlyContainer)
                || worldlyContainer.m_7155_(slot, stack, side);
    }

    /**
     * Groups stacks by item and the text form of their tag, so stacks with equal item and tag text
     * share a key.
     */
    private record BagStackKey(Item item, String tag) {
        private static BagStackKey of(ItemStack stack) {
            return new BagStackKey(stack.m_41720_(), stack.m_41783_() == null ? "" : stack.m_41783_().toString());
        }
    }

    /**
     * The first five statuses come from the direct block dump, the NETWORK_ ones from the
     * storage-core dump.
     */
    public enum DumpStatus {
        NO_STORAGE,
        EMPTY,
        NO_ROOM,
        PARTIAL,
        COMPLETE,
        NETWORK_INACTIVE,
        NETWORK_NO_CONTAINER,
        NETWORK_FULL,
        NETWORK_PARTIAL,
        NETWORK_COMPLETE
    }

    /**
     * moved is zero for every status built without a count.
     */
    public record DumpResult(DumpStatus status, int moved) {
        static DumpResult noStorage() { return new DumpResult(DumpStatus.NO_STORAGE, 0); }
        static DumpResult empty() { return new DumpResult(DumpStatus.EMPTY, 0); }
        static DumpResult noRoom() { return new DumpResult(DumpStatus.NO_ROOM, 0); }
        static DumpResult partial(int moved) { return new DumpResult(DumpStatus.PARTIAL, moved); }
        static DumpResult complete(int moved) { return new DumpResult(DumpStatus.COMPLETE, moved); }
        static DumpResult networkInactive() { return new DumpResult(DumpStatus.NETWORK_INACTIVE, 0); }
        static DumpResult networkNoContainer() { return new DumpResult(DumpStatus.NETWORK_NO_CONTAINER, 0); }
        static DumpResult networkFull() { return new DumpResult(DumpStatus.NETWORK_FULL, 0); }
        static DumpResult networkPartial(int moved) { return new DumpResult(DumpStatus.NETWORK_PARTIAL, moved); }
        static DumpResult networkComplete(int moved) { return new DumpResult(DumpStatus.NETWORK_COMPLETE, moved); }
    }

    /**
     * A resolved dump destination holding every distinct item handler the block entity exposes,
     * plus the block entity itself when it is a Container, and the clicked face used for sided
     * slot rules.
     */
    private record StorageTarget(BlockEntity blockEntity, List<IItemHandler> handlers, @Nullable Container container, Direction face) {
        /**
         * Look up the block entity exposing storage at the clicked position, if any.
         */
        static @Nullable StorageTarget find(Level level, BlockPos pos, Direction face) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity == null) return null;
            List<IItemHandler> handlers = itemHandlers(blockEntity, face);
            // A block entity can be both; then it appears as handlers and as the container.
            Container container = blockEntity instanceof Container c ? c : null;
            if (handlers.isEmpty() && container == null) return null;
            return new StorageTarget(blockEntity, handlers, container, face);
        }

        /**
         * Handlers are tried in list order and the container only receives what they all refused.
         * Returning as soon as the stack is empty skips the remaining handlers and the container.
         */
        ItemStack insert(ItemStack stack) {
            ItemStack remainder = stack;
            for (IItemHandler handler : handlers) {
                remainder = insertIntoHandler(handler, remainder, blockEntity);
                if (remainder.m_41619_()) return remainder;
            }
            if (container != null) {
                remainder = insertIntoContainer(container, face, remainder, blockEntity);
            }
            return remainder;
        }

        /**
         * Marks the block entity changed, and the container too when one was found.
         */
        void setChanged() {
            blockEntity.m_6596_();
            if (container != null) {
                container.m_6596_();
            }
        }

        /**
         * Queries the unsided capability first, then the clicked face, then all six directions, so
         * preferred handlers come first in the list.
         */
        private static List<IItemHandler> itemHandlers(BlockEntity blockEntity, Direction face) {
            List<IItemHandler> handlers = new ArrayList<>();
            addHandler(handlers, blockEntity, null);
            addHandler(handlers, blockEntity, face);
            for (Direction direction : Direction.values()) {
                addHandler(handlers, blockEntity, direction);
            }
            return handlers;
        }

        private static void addHandler(List<IItemHandler> handlers, BlockEntity blockEntity, @Nullable Direction direction) {
            IItemHandler handler = blockEntity
                    .getCapability(ForgeCapabilities.ITEM_HANDLER, direction)
                    .resolve()
                    .orElse(null);
            // contains() drops a handler already added for another side, so a handler shared
            // across sides is used only once per insert.
            if (handler != null && !handlers.contains(handler)) {
                handlers.add(handler);
            }
        }

        @Nullable
        public Container container() {
            return container;
        }
    }
}
