/*
 * Keeps a storage bag's contents in the item stack's NBT as a compact list of non-empty entries,
 * each tagged with its slot. loadContainer rebuilds a SimpleContainer whose size comes from the
 * tier, or from the contents for the immortal tier; callers change that container, then
 * saveContainer writes it back together with a cached byte size. isOverStuffed reads that size so
 * that new items are refused. Pickups enter through insertIntoBag. A sneaking use on a block
 * empties the bag into that block, or into a storage core's linked network, and returns a
 * DumpResult that sendDumpFeedback turns into a message.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageCoreBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.util.SectTokenAccessCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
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

/**
 * 须弥袋：储物袋。把物品堆进 NBT 共用容量，按等级决定格子数（每行 9 格）。
 *
 * <p>右键打开独立容器界面；潜行右键方块把袋中物品转入该方块的容器。
 * 容量随等级：3×9、6×9、9×9、12×9，不朽袋按内容动态增长。</p>
 *
 * <p>物品以紧凑列表存于 {@code BagItems}，仅写入非空格。</p>
 */
public class StorageBagItem extends Item {

    /**
     * Key of the list of saved entries; loadContainer, saveContainer, isOverStuffed and
     * dynamicRowsFor all read or write it.
     */
    public static final String TAG_ITEMS = "BagItems";
    /** 拾取入包开关；默认开启。 */
    public static final String TAG_AUTO_PICKUP = "AutoPickup";
    /** 紧凑条目的槽位索引；省略时按遍历顺序补位。 */
    public static final String TAG_SLOT = "Slot";
    /** 保存时写入的 ListTag 字节数。 */
    public static final String TAG_BYTES = "BagBytes";
    /** 向藏心阵下放后须弥袋的冷却（tick）。 */
    public static final int DUMP_COOLDOWN_TICKS = 10;
    /**
     * Fixed per item instance; it picks the capacity, the rarity, the tooltip lines and the tier
     * sent to the menu.
     */
    private final ItemTier tier;

    /** 不朽须弥袋的行数上限。 */
    public static final int MAX_IMMORTAL_ROWS = 512;

    /**
     * {@code BagItems} 列表超过此字节数即视为超载：不再接纳新物品，
     * 不朽界面也不再追加余量行。
     */
    public static final int MAX_BAG_NBT_BYTES = 256 * 1024;

    public StorageBagItem(Properties props, ItemTier tier) {
        // Every bag is built with m_41487_(1) and the rarity its tier maps to.
        super(props.m_41487_(1).m_41497_(rarityFor(tier)));
        this.tier = tier;
    }

    public ItemTier tier() {
        return tier;
    }

    /**
     * Every tier returns 9 columns; only the row count differs.
     */
    public static int columsFor(ItemTier tier) {
        return 9;
    }

    /**
     * Base row counts per tier. The immortal value is only a floor, because containerSizeFor takes
     * immortal sizes from dynamicRowsFor instead.
     */
    public static int rowsFor(ItemTier tier) {
        return switch (tier) {
            case LOW -> 3;
            case MID -> 6;
            case HIGH -> 9;
            case SUPREME -> 12;
            case IMMORTAL -> 12;
        };
    }

    /** 界面同时可见的行数，最多 6 行。 */
    public static int visibleRowsFor(ItemTier tier) {
        // For example, HIGH has 9 rows and gets 6 visible rows, while LOW stays at 3.
        return Math.min(6, rowsFor(tier));
    }

    public static int sizeFor(ItemTier tier) {
        // For example, MID gives 9 × 6 = 54 slots and SUPREME gives 9 × 12 = 108.
        return columsFor(tier) * rowsFor(tier);
    }

    /** BagItems 的字节数是否超过 {@link #MAX_BAG_NBT_BYTES}；优先读取 BagBytes 缓存。 */
    public static boolean isOverStuffed(ItemStack bag) {
        // Returns false for a bag with no tag or no entry list, so a new bag is never overloaded.
        var tag = bag.m_41783_();
        if (tag == null || !tag.m_128425_(TAG_ITEMS, 9)) return false;
        // Uses the count cached by saveContainer when present, and measures the list only when the
        // cache is absent. The cache is as current as the last save.
        int bytes = tag.m_128425_(TAG_BYTES, 3)
                ? tag.m_128451_(TAG_BYTES)
                : tag.m_128437_(TAG_ITEMS, 10).m_263179_();
        // The limit is 262144 bytes; a list of exactly that size still counts as not overloaded.
        return bytes > MAX_BAG_NBT_BYTES;
    }

    /**
     * 不朽袋的行数：已占用行加 2 行余量（超载时无余量），
     * 至少为不朽等级的基础行数，至多 {@link #MAX_IMMORTAL_ROWS}。
     */
    public static int dynamicRowsFor(ItemStack bag) {
        // Counts rows two ways: from the highest saved slot, and from the number of entries packed
        // nine to a row.
        var tag = bag.m_41783_();
        int entries = 0;
        int maxSlotRows = 0;
        if (tag != null && tag.m_128425_(TAG_ITEMS, 9)) {
            var list = tag.m_128437_(TAG_ITEMS, 10);
            entries = list.size();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.m_128728_(i);
                if (t.m_128425_(TAG_SLOT, 3)) {
                    // Integer division gives the row of the slot, and the 1 turns it into a row
                    // count; slot 30 gives 30 / 9 + 1 = 4 rows.
                    maxSlotRows = Math.max(maxSlotRows, t.m_128451_(TAG_SLOT) / 9 + 1);
                }
            }
        }
        // (entries + 8) / 9 rounds up, so 20 entries need 3 rows. The larger of the two counts
        // wins, so a far slot index is never cut off.
        int needed = Math.max(maxSlotRows, (entries + 8) / 9);
        int headroom = isOverStuffed(bag) ? 0 : 2;
        // Example: the highest slot is 200, so 23 rows are needed, plus 2 gives 25 rows (225
        // slots). Twenty entries in low slots give 5 rows, which is raised to the 12-row floor.
        int rows = Math.max(rowsFor(ItemTier.IMMORTAL), needed + headroom);
        // The cap keeps a bag with huge slot indices at 512 rows at most.
        return Math.min(rows, MAX_IMMORTAL_ROWS);
    }

    /** 容器格数；不朽袋按内容动态计算。 */
    public static int containerSizeFor(ItemStack bag, ItemTier tier) {
        // Only the immortal tier depends on the contents; every other tier has a fixed size.
        return tier == ItemTier.IMMORTAL ? dynamicRowsFor(bag) * 9 : sizeFor(tier);
    }

    private static net.minecraft.world.item.Rarity rarityFor(ItemTier tier) {
        return switch (tier) {
            case LOW -> net.minecraft.world.item.Rarity.COMMON;
            case MID -> net.minecraft.world.item.Rarity.UNCOMMON;
            case HIGH -> net.minecraft.world.item.Rarity.RARE;
            case SUPREME, IMMORTAL -> net.minecraft.world.item.Rarity.EPIC;
        };
    }

    // ---------- 容器 NBT 工具 ----------

    public static SimpleContainer loadContainer(ItemStack bag, ItemTier tier) {
        // The size is computed before any entry is read, so for the immortal tier it already
        // covers the highest saved slot.
        SimpleContainer container = new SimpleContainer(containerSizeFor(bag, tier));
        var tag = bag.m_41783_();
        if (tag == null || !tag.m_128425_(TAG_ITEMS, 9)) return container;
        ListTag list = tag.m_128437_(TAG_ITEMS, 10);
        // Only entries without a Slot key take the next cursor position, and the cursor starts at
        // 0 on each load.
        int cursor = 0;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            ItemStack stack = ItemStack.m_41712_(t);
            // An entry that loads as an empty stack is dropped before it can use up a cursor
            // position.
            if (stack.m_41619_()) continue;
            int slot = t.m_128425_(TAG_SLOT, 3) ? t.m_128451_(TAG_SLOT) : cursor++;
            // An entry goes to its own slot only if that slot is in range and still empty.
            // Otherwise it falls back to m_19173_, so an entry that shares a slot with an earlier
            // one is still placed elsewhere.
            if (slot >= 0 && slot < container.m_6643_() && container.m_8020_(slot).m_41619_()) {
                container.m_6836_(slot, stack);
            } else {
                container.m_19173_(stack);
            }
        }
        return container;
    }

    /**
     * The list is rebuilt from scratch, so slots that are empty now disappear from the NBT. Each
     * entry records its slot so that loadContainer can put it back in the same place.
     */
    public static void saveContainer(ItemStack bag, SimpleContainer container) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_41619_()) continue;
            CompoundTag entry = stack.m_41739_(new CompoundTag());
            entry.m_128405_(TAG_SLOT, slot);
            list.add(entry);
        }
        var tag = bag.m_41784_();
        tag.m_128365_(TAG_ITEMS, list);
        // Caches the byte size of the new list; isOverStuffed relies on this instead of measuring
        // the list each time.
        tag.m_128405_(TAG_BYTES, list.m_263179_());
    }

    /** Save bag contents and drop the SectToken cache for the changed owner. */
    public static void saveContainer(ItemStack bag, SimpleContainer container,
                                     @Nullable Player owner) {
        saveContainer(bag, container);
        // Only callers that pass a player clear that player's SectTokenAccessCache entry; a null
        // owner only saves.
        if (owner != null) SectTokenAccessCache.invalidatePlayer(owner);
    }

    // ---------- 拾取入包开关 ----------

    public static boolean isAutoPickupEnabled(ItemStack bag) {
        // A missing tag or key means enabled, so only an explicit false turns pickup off.
        var tag = bag.m_41783_();
        // 未写入即视为开启。
        return tag == null || !tag.m_128441_(TAG_AUTO_PICKUP) || tag.m_128471_(TAG_AUTO_PICKUP);
    }

    public static void setAutoPickupEnabled(ItemStack bag, boolean enabled) {
        // Always writes the key, so a bag that was never set reads the same as one set to true.
        bag.m_41784_().m_128379_(TAG_AUTO_PICKUP, enabled);
    }

    // ---------- 拾取入包 ----------

    /**
     * 入包接受谓词。拒绝空堆以及 {@link StorageBagItem} 本身。
     */
    public static boolean isStorableInBag(ItemStack stack) {
        // Keeps a bag from being stored inside another bag.
        return !stack.m_41619_() && !(stack.m_41720_() instanceof StorageBagItem);
    }

    /**
     * 把物品放入须弥袋。玩家正打开同一只袋子的界面时交给菜单处理，
     * 否则直接写入袋子的 NBT。
     *
     * @return 未放入的剩余物品。
     */
    public static ItemStack insertIntoBag(Player player, ItemStack bag,
                                          ItemTier tier, ItemStack stack) {
        // A refused stack is handed back as it is, so the caller still holds the whole stack.
        if (!isStorableInBag(stack)) return stack;
        if (isOverStuffed(bag)) return stack; // 超载时不接纳新物品
        // When the player's open menu reports it is for this same bag, the insert goes through the
        // menu rather than through a copy loaded from NBT.
        if (player.f_36096_ instanceof StorageBagMenu menu && menu.isFor(bag)) {
            return menu.insertFromPickup(stack);
        }
        SimpleContainer container = loadContainer(bag, tier);
        ItemStack remaining = container.m_19173_(stack);
        // If nothing fit, the method returns before saving, which skips both the NBT write and the
        // cache clear.
        if (remaining.m_41613_() == stack.m_41613_()) return remaining; // 一件也没放入
        saveContainer(bag, container, player);
        return remaining;
    }

    /**
     * 不开界面把袋中物品转入点击的方块：先走物品 handler，
     * 剩余的再回退到 {@link Container}。
     */
    public static DumpResult dumpIntoStorage(ServerPlayer player, ItemStack bag,
                                             ItemTier tier, BlockPos pos,
                                             Direction clickedFace) {
        // Null when the block has no block entity, or offers neither an item handler nor a
        // Container.
        StorageTarget target = StorageTarget.find(player.m_9236_(), pos, clickedFace);
        if (target == null) {
            return DumpResult.noStorage();
        }

        // Loaded fresh from NBT; the bag is only changed by the save in the finally block.
        SimpleContainer bagContents = loadContainer(bag, tier);
        if (bagContents.m_7983_()) return DumpResult.empty();

        int moved = 0;
        try {
            for (int slot = 0; slot < bagContents.m_6643_(); slot++) {
                ItemStack source = bagContents.m_8020_(slot);
                if (source.m_41619_()) continue;

                int before = source.m_41613_();
                // The target receives a copy, so the bag slot changes only through the line that
                // stores what is left. Example: 64 stone where the target takes 40 leaves 24 in
                // the slot and adds 40 to the moved count.
                ItemStack remaining = target.insert(source.m_41777_());
                int movedFromSlot = before - remaining.m_41613_();
                if (movedFromSlot <= 0) continue;

                moved += movedFromSlot;
                bagContents.m_6836_(slot, remaining);
            }
        } finally {
            // 即使转移中途抛出异常也要保存，否则已转出的物品仍会留在袋中。
            if (moved > 0) {
                // Besides saving, it marks the player's inventory, the target and the open menu as
                // changed so that the clients see the new contents.
                saveContainer(bag, bagContents, player);
                player.m_150109_().m_6596_();
                target.setChanged();
                player.f_36096_.m_38946_();
            }
        }

        // Nothing moved gives NO_ROOM. Otherwise the result is COMPLETE only if every bag slot is
        // now empty; one leftover stack makes it PARTIAL.
        if (moved <= 0) return DumpResult.noRoom();
        return bagContents.m_7983_() ? DumpResult.complete(moved) : DumpResult.partial(moved);
    }

    /**
     * 把袋中物品转入藏心阵核心所连接的容器网络。
     */
    public static DumpResult dumpIntoStorageNetwork(ServerPlayer player, ItemStack bag,
                                                    ItemTier tier, StorageCoreBlockEntity core) {
        FormationCorePlateBlockEntity plate = core.activePlate();
        // Needs an active plate and a server-side level; without either, nothing is loaded and no
        // cooldown is set.
        if (plate == null || !(core.m_58904_() instanceof ServerLevel level)) {
            return DumpResult.networkInactive();
        }

        SimpleContainer bagContents = loadContainer(bag, tier);
        if (bagContents.m_7983_()) return DumpResult.empty();

        // The cooldown starts once the bag is known to be non-empty, so it also applies when the
        // network turns out to have no container or no room.
        player.m_36335_().m_41524_(bag.m_41720_(), DUMP_COOLDOWN_TICKS);

        List<IItemHandler> handlers = StorageNetwork.linkedHandlers(
                level, core.platePos(), plate);
        if (handlers.isEmpty()) return DumpResult.networkNoContainer();

        int moved = 0;
        // Holds the item-and-tag keys that moved nothing. Later stacks of the same key are
        // skipped, since the network has already refused that kind.
        Set<BagStackKey> exhausted = new HashSet<>();
        try {
            for (int slot = 0; slot < bagContents.m_6643_(); slot++) {
                ItemStack source = bagContents.m_8020_(slot);
                if (source.m_41619_()) continue;
                BagStackKey key = BagStackKey.of(source);
                if (exhausted.contains(key)) continue; // 同类物品已放不进，跳过后续堆

                int before = source.m_41613_();
                ItemStack remaining = StorageNetwork.insert(handlers, source.m_41777_());
                int movedFromSlot = before - remaining.m_41613_();
                // A stack that moves only partly is not marked, so another stack of the same kind
                // can still be tried.
                if (movedFromSlot <= 0) {
                    exhausted.add(key);
                    continue;
                }

                moved += movedFromSlot;
                bagContents.m_6836_(slot, remaining);
            }
        } finally {
            // 即使转移中途抛出异常也要保存，否则已转出的物品仍会留在袋中。
            if (moved > 0) {
                saveContainer(bag, bagContents, player);
                player.m_150109_().m_6596_();
                player.f_36096_.m_38946_();
            }
        }

        // Same outcome rules as dumpIntoStorage, using the network statuses. Unlike the direct
        // dump, no target is marked changed here.
        if (moved <= 0) return DumpResult.networkFull();
        return bagContents.m_7983_()
                ? DumpResult.networkComplete(moved)
                : DumpResult.networkPartial(moved);
    }

    /** 按物品与 NBT 文本区分的堆键。 */
    private record BagStackKey(net.minecraft.world.item.Item item, String tag) {
        private static BagStackKey of(ItemStack stack) {
            return new BagStackKey(stack.m_41720_(),
                    stack.m_41783_() == null ? "" : stack.m_41783_().toString());
        }
    }

    // ---------- 交互 ----------

    @Override
    @NotNull
    public InteractionResult m_6225_(@NotNull UseOnContext context) {
        var player = context.m_43723_();
        // Passes unless a player is present and passes m_6144_, so an ordinary use on a block is
        // left to the normal handling.
        if (player == null || !player.m_6144_()) return InteractionResult.PASS;
        Level level = context.m_43725_();
        // On the client side the method reports CONSUME and does nothing; the dump runs only on
        // the server.
        if (level.f_46443_) return InteractionResult.CONSUME;
        if (player instanceof ServerPlayer sp) {
            // A storage core block entity takes the network path; any other block is tried
            // directly at the clicked position and face.
            DumpResult result = level.m_7702_(context.m_8083_())
                    instanceof StorageCoreBlockEntity core
                    ? dumpIntoStorageNetwork(sp, context.m_43722_(), tier, core)
                    : dumpIntoStorage(sp, context.m_43722_(), tier,
                            context.m_8083_(), context.m_43719_());
            sendDumpFeedback(sp, context.m_43724_(), result);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.CONSUME;
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                      @NotNull InteractionHand hand) {
        // The held stack itself is given to the menu, not a copy.
        ItemStack bag = player.m_21120_(hand);
        if (player instanceof ServerPlayer sp) {
            // 袋子所在的背包槽位（副手为 40），随开包数据发给菜单。
            int bagSlotIndex = (hand == InteractionHand.OFF_HAND)
                    ? 40
                    : sp.m_150109_().f_35977_;
            // The menu is built on the server with the live bag stack. The extra data writes the
            // tier ordinal and then the slot index, and a reader of that buffer must follow the
            // same order.
            NetworkHooks.openScreen(sp, new SimpleMenuProvider(
                    (id, inv, p) -> new StorageBagMenu(id, inv, bag, bagSlotIndex, tier),
                    bag.m_41786_()), buf -> {
                buf.m_130130_(tier.ordinal());
                buf.m_130130_(bagSlotIndex);
            });
            return InteractionResultHolder.m_19092_(bag, level.f_46443_);
        }
        return InteractionResultHolder.m_19092_(bag, level.f_46443_);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip,
                        @NotNull TooltipFlag flag) {
        // The first tooltip line is the tier name, coloured with the tier's own RGB value.
        tooltip.add(Component.m_237115_("item_tier.teldavo_cultivation." + tier.id())
                .m_130938_(style -> style.m_178520_(tier.rgb())));
        // 不朽袋的容量随内容增长，显示为无限。
        if (tier == ItemTier.IMMORTAL) {
            tooltip.add(Component.m_237115_(
                    "tooltip.teldavo_cultivation.storage_bag.capacity_infinite")
                    .m_130940_(ChatFormatting.GRAY));
        } else {
            // Fixed tiers show columns and rows, for example 9 and 6 for MID.
            tooltip.add(Component.m_237110_(
                            "tooltip.teldavo_cultivation.storage_bag.capacity",
                            columsFor(tier), rowsFor(tier))
                    .m_130940_(ChatFormatting.GRAY));
        }
        // Read from the stack being shown, so the line follows each stack's own setting.
        boolean auto = isAutoPickupEnabled(stack);
        tooltip.add(Component.m_237115_(auto
                        ? "tooltip.teldavo_cultivation.storage_bag.auto_pickup_on"
                        : "tooltip.teldavo_cultivation.storage_bag.auto_pickup_off")
                .m_130940_(auto ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_(
                        "tooltip.teldavo_cultivation.storage_bag.hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    private static void sendDumpFeedback(ServerPlayer player, InteractionHand hand, DumpResult result) {
        // Maps each status to its own message key; every DumpStatus value has a case.
        String key = switch (result.status) {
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
        // Only results that moved items pass the count as a message argument; the others use the
        // plain key.
        Component message = result.moved > 0
                ? Component.m_237110_(key, result.moved)
                : Component.m_237115_(key);
        player.m_5661_(message, true);
        // The sound and the m_21011_ call on the hand happen only when items actually moved.
        if (result.moved > 0) {
            player.m_9236_().m_5594_(null, player.m_20183_(),
                    SoundEvents.f_12019_, SoundSource.PLAYERS,
                    0.35F, 1.25F);
            player.m_21011_(hand, true);
        }
    }

    /** 按槽位依次把 {@code stack} 插入物品 handler；出错的调用记入 {@link StorageNetwork}。 */
    private static ItemStack insertIntoHandler(IItemHandler handler, ItemStack stack,
                                               BlockEntity source) {
        // Handlers insert in place of the stack they are given, and the result of each slot
        // becomes the input for the next slot.
        ItemStack remaining = stack;
        final int slots;
        try {
            // If the slot count itself throws, the fault is noted and the whole stack comes back
            // unchanged.
            slots = handler.getSlots();
        } catch (RuntimeException | LinkageError error) {
            StorageNetwork.noteContainerFault(StorageNetwork.describe(source),
                    "getSlots", error);
            return remaining;
        }
        // Stops as soon as nothing is left, so a stack that fits in an early slot never reaches
        // later ones.
        for (int slot = 0; slot < slots && !remaining.m_41619_(); slot++) {
            try {
                remaining = handler.insertItem(slot, remaining, false);
            } catch (RuntimeException | LinkageError error) {
                StorageNetwork.noteContainerFault(StorageNetwork.describe(source),
                        "insertItem[slot " + slot + "]", error);
            }
        }
        return remaining;
    }

    /** 与 {@link #insertIntoHandler} 相同，但直接操作 {@link Container}：先合并已有堆，再填空槽。 */
    private static ItemStack insertIntoContainer(Container container, Direction face,
                                                 ItemStack stack, BlockEntity source) {
        // Works on a copy, because both fill passes shrink the stack they are given.
        ItemStack remaining = stack.m_41777_();
        final int[] slots;
        try {
            slots = containerSlots(container, face);
        } catch (RuntimeException | LinkageError error) {
            StorageNetwork.noteContainerFault(StorageNetwork.describe(source),
                    "getSlotsForFace", error);
        return remaining;
}
        // Merging into matching stacks comes before filling empty slots, so partial stacks fill up
        // first. Example: slot 0 holds 50 cobblestone and slot 1 is empty; inserting 20 puts 14
        // into slot 0 and 6 into slot 1, given a limit of 64.
        remaining = fillExistingContainerStacks(container, face, slots, remaining, source);
        remaining = fillEmptyContainerSlots(container, face, slots, remaining, source);
        return remaining;
    }

    private static ItemStack fillExistingContainerStacks(
            Container container, Direction face, int[] slots,
            ItemStack stack, BlockEntity source) {
        ItemStack remaining = stack;
        for (int slot : slots) {
            if (remaining.m_41619_()) break;
            try {
                ItemStack existing = container.m_8020_(slot);
                // Skips empty slots, non-matching stacks, and slots the container or the face
                // refuses.
                if (existing.m_41619_() || !ItemStack.m_150942_(existing, remaining)
                        || !canPlaceInContainerSlot(container, face, slot, remaining)) {
                    continue;
                }
                // The smaller of the container's limit and the item's own limit sets how full a
                // slot may get.
                int maxSize = Math.min(container.m_6893_(), existing.m_41741_());
                int space = maxSize - existing.m_41613_();
                if (space <= 0) continue;
                int moved = Math.min(space, remaining.m_41613_());
                // Grows the stack already in the container and shrinks the incoming one by the
                // same amount, so the total stays the same.
                existing.m_41769_(moved);
                remaining.m_41774_(moved);
                container.m_6596_();
            } catch (RuntimeException | LinkageError error) {
                StorageNetwork.noteContainerFault(StorageNetwork.describe(source),
                        "container merge[slot " + slot + "]", error);
            }
        }
        return remaining;
    }

    private static ItemStack fillEmptyContainerSlots(
            Container container, Direction face, int[] slots,
            ItemStack stack, BlockEntity source) {
        ItemStack remaining = stack;
        for (int slot : slots) {
            if (remaining.m_41619_()) break;
            try {
                if (!container.m_8020_(slot).m_41619_()
                        || !canPlaceInContainerSlot(container, face, slot, remaining)) {
                    continue;
                }
                // Example: with a limit of 64 and 100 left, 64 are placed in this slot and 36 go
                // on to the next empty slot.
                int limit = Math.min(container.m_6893_(), remaining.m_41741_());
                ItemStack placed = remaining.m_41777_();
                placed.m_41764_(Math.min(limit, remaining.m_41613_()));
                container.m_6836_(slot, placed);
                remaining.m_41774_(placed.m_41613_());
                container.m_6596_();
            } catch (RuntimeException | LinkageError error) {
                StorageNetwork.noteContainerFault(StorageNetwork.describe(source),
                        "container place[slot " + slot + "]", error);
            }
        }
        return remaining;
    }

    private static int[] containerSlots(Container container, Direction face) {
        // Sided containers give the slot list for this face, which may leave slots out. Other
        // containers list every index from 0 up to the size minus one.
        if (container instanceof net.minecraft.world.WorldlyContainer sided) {
            return sided.m_7071_(face);
        }
        int[] slots = new int[container.m_6643_()];
        for (int i = 0; i < slots.length; i++) slots[i] = i;
        return slots;
    }

    private static boolean canPlaceInContainerSlot(Container container, Direction face,
                                                   int slot, ItemStack stack) {
        // A slot must pass the container's own check and, for a sided container, the face check as
        // well.
        if (!container.m_7013_(slot, stack)) return false;
        return !(container instanceof net.minecraft.world.WorldlyContainer sided)
                || sided.m_7155_(slot, stack, face);
    }

    /**
     * The first five values come from direct block dumps and the NETWORK_ values from storage core
     * dumps.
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
     * moved is nonzero only for the partial and complete results; every other factory sets it to
     * 0.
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
        static DumpResult networkPartial(int moved) {
            return new DumpResult(DumpStatus.NETWORK_PARTIAL, moved);
        }
        static DumpResult networkComplete(int moved) {
            return new DumpResult(DumpStatus.NETWORK_COMPLETE, moved);
        }
    }

    /**
     * Holds everything that dumpIntoStorage needs to insert into one block: its handlers, and its
     * Container when the block entity is one.
     */
    private record StorageTarget(
            BlockEntity blockEntity,
            List<IItemHandler> handlers,
            @Nullable Container container,
            Direction face) {
        @Nullable
        static StorageTarget find(Level level, BlockPos pos, Direction face) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity == null) return null;

            List<IItemHandler> handlers = itemHandlers(blockEntity, face);
            Container container = blockEntity instanceof Container direct ? direct : null;
            // A block entity that is neither a handler source nor a Container gives null, which
            // the caller reports as NO_STORAGE.
            if (handlers.isEmpty() && container == null) return null;
            return new StorageTarget(blockEntity, handlers, container, face);
        }

        ItemStack insert(ItemStack stack) {
            ItemStack remaining = stack;
            // 先依次走物品 handler，剩余的再放入 Container。
            for (IItemHandler handler : handlers) {
                remaining = insertIntoHandler(handler, remaining, blockEntity);
                if (remaining.m_41619_()) break;
            }
            // The Container is tried only for what the handlers could not take. For a block that
            // offers both, the handlers go first.
            if (!remaining.m_41619_() && container != null) {
                remaining = insertIntoContainer(container, face, remaining, blockEntity);
        }
            return remaining;
    }

        /**
         * Marks both the block entity and its Container view as changed.
         */
        void setChanged() {
            blockEntity.m_6596_();
            if (container != null) {
                container.m_6596_();
            }
        }

        private static List<IItemHandler> itemHandlers(BlockEntity blockEntity, Direction face) {
            List<IItemHandler> handlers = new ArrayList<>();
            // 依次查询无方向、点击面和六个方向的 handler；同一实例只保留一次。
            addHandler(handlers, blockEntity, null);
            addHandler(handlers, blockEntity, face);
// The clicked face was already queried, so its handler comes before any other sided one in the
// list.
for (Direction direction : Direction.values()) {
                addHandler(handlers, blockEntity, direction);
}
            return handlers;
}

        private static void addHandler(List<IItemHandler> handlers, BlockEntity blockEntity,
                                       @Nullable Direction direction) {
            IItemHandler handler = blockEntity.getCapability(
                    ForgeCapabilities.ITEM_HANDLER, direction).resolve().orElse(null);
            // The contains check compares by equals, so a handler exposed on several sides appears
            // only once.
            if (handler != null && !handlers.contains(handler)) handlers.add(handler);
    }
    }

}
