/*
 * Provides a carried bag item whose contents are kept either as a slot-indexed list in the item's
 * tag or, for bags that ImmortalBagStorage deems eligible, in a store opened on the server.
 * loadContainer and saveContainer form the pair most paths go through. Pickup insertion, both dump
 * routines and the menu size all load a SimpleContainer, change it and save it back. The slot
 * numbers and byte count written on save feed dynamicRowsFor and isOverStuffed on the next load.
 * Sneak-use on a block binds the bag to a storage core, dumps into that core's network, or dumps
 * into the clicked block's item handlers and vanilla container, while plain use opens the bag
 * menu. clientView, withoutContents and getShareTag produce copies with the contents stripped out.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageCoreBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.inventory.GrowingBagContainer;
import com.teldavo.cultivation.inventory.ImmortalBagStorage;
import com.teldavo.cultivation.inventory.RemoteStorageSessions;
import com.teldavo.cultivation.inventory.StorageBagLink;
import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.util.SectTokenAccessCache;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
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
 * 储物袋：按品阶决定容量的随身容器。内容存于物品 NBT 的 {@link #TAG_ITEMS}；
 * 符合条件的袋子改由 {@link ImmortalBagStorage} 库存储。
 */
public class StorageBagItem extends Item {
    /**
     * Key of the list holding one compound per occupied slot. saveContainer writes it,
     * loadContainer reads it, and copyWithoutContents drops it from client and support copies.
     */
    public static final String TAG_ITEMS = "BagItems";
    /**
     * A missing key counts as enabled; see isAutoPickupEnabled.
     */
    public static final String TAG_AUTO_PICKUP = "AutoPickup";
    /**
     * Per-entry slot index written by saveContainer. dynamicRowsFor also reads it, so a bag
     * reloaded from its tag gets enough rows for its highest occupied slot.
     */
    public static final String TAG_SLOT = "Slot";
    /**
     * Byte size of the list as last saved. isOverStuffed prefers this value to measuring the list
     * again.
     */
    public static final String TAG_BYTES = "BagBytes";
    /**
     * Applied only by dumpIntoStorageNetwork, after its menu, plate and empty-bag checks, so those
     * early exits leave the bag usable at once.
     */
    public static final int DUMP_COOLDOWN_TICKS = 10; // 倒入内网后的冷却刻数

    /**
     * Fixed per item instance. It selects the row count, rarity and tooltip lines, and decides
     * whether sneak-use on a storage core binds instead of dumping.
     */
    private final ItemTier tier;

    public StorageBagItem(Properties props, ItemTier tier) {
        super(props.m_41487_(1).m_41497_(rarityFor(tier)));
        this.tier = tier;
    }

    public ItemTier tier() { return tier; }

    /** 固定九列，容量分档只改行数。 */
    public static int columsFor(ItemTier t) { return 9; }
    /**
     * With the fixed nine columns this gives LOW 27, MID 54, HIGH 81, and SUPREME and IMMORTAL 108
     * slots. IMMORTAL's 12 rows is also the floor that dynamicRowsFor never goes below.
     */
    public static int rowsFor(ItemTier t) { return switch (t) { case LOW -> 3; case MID -> 6; case HIGH -> 9; case SUPREME -> 12; case IMMORTAL -> 12; }; }
    /** 界面一次可见的行数，最多 6 行。 */
    public static int visibleRowsFor(ItemTier t) { return Math.min(6, rowsFor(t)); }
    /**
     * Fixed capacity only; containerSizeFor bypasses it for IMMORTAL bags.
     */
    public static int sizeFor(ItemTier t) { return columsFor(t) * rowsFor(t); }

    // ---- 往袋子塞物的准入 ----

    /**
     * 物品能否塞进此袋。拒收：
     *  1. 袋子已绑定（{@link StorageBagLink#marked}）；
     *  2. 袋子已{@link #isOverStuffed 撑破}；
     *  3. 塞入物本身超出单物 NBT 上限。
     */
    public static boolean acceptsIntoBag(ItemStack bag, ItemStack incoming) {
        // Eligible bags skip the bound and over-stuffed checks entirely. Only the single-item byte
        // limit and, on the server, whether the store opens decide.
        if (ImmortalBagStorage.eligible(bag)) {
            if (!fitsSingleItemFence(incoming)) return false;
            // 服务端须能打开库才放行；没有服务端线程时直接放行。
            return ImmortalBagStorage.serverThread() == null
                    || ImmortalBagStorage.openOrMigrate(bag) != null;
        }
        // Table-stored bags must be unbound, within the content byte limit, and receiving an item
        // that fits on its own. A bag whose recorded size is 262145 bytes refuses every item, even
        // with free slots.
        return !StorageBagLink.marked(bag) && !isOverStuffed(bag) && fitsSingleItemFence(incoming);
    }

    /** 单件物品的 NBT 不得超过 {@link #MAX_BAG_NBT_BYTES}。 */
    public static boolean fitsSingleItemFence(ItemStack incoming) {
        if (incoming == null || incoming.m_41619_()) return true; // 空物直接放行
        // The stack's own tag is measured first, so an oversized tag fails before the whole stack
        // is serialized.
        var nbt = incoming.m_41783_();
        // 先查物品自身标签，再查完整序列化后的大小。
        if (nbt != null && nbt.m_263179_() > MAX_BAG_NBT_BYTES) return false;
        // The serialized stack wraps the tag together with its other fields, so a stack whose tag
        // alone passes can still fail here.
        return incoming.m_41739_(new CompoundTag()).m_263179_() <= MAX_BAG_NBT_BYTES;
    }

    /**
     * 袋内内容是否超出 {@link #MAX_BAG_NBT_BYTES}：优先读记录的 {@link #TAG_BYTES}，
     * 缺失时按 {@link #TAG_ITEMS} 现算。库存储的袋子不受此限。
     */
    public static boolean isOverStuffed(ItemStack bag) {
        // Store-backed bags keep no list in the tag to measure, so they are never counted as
        // over-stuffed.
        if (ImmortalBagStorage.eligible(bag)) return false;
        var tag = bag.m_41783_();
        // Without a tag or without the list there is nothing to measure, and the bag is not
        // over-stuffed.
        if (tag == null || !tag.m_128425_(TAG_ITEMS, 9)) return false;
        // A recorded value wins even if the list was changed since then; only the table branch of
        // saveContainer refreshes it.
        int bytes = tag.m_128425_(TAG_BYTES, 3)
                ? tag.m_128451_(TAG_BYTES)
                : tag.m_128437_(TAG_ITEMS, 10).m_263179_();
        // The test is strictly greater, so content of exactly 262144 bytes is still allowed.
        return bytes > MAX_BAG_NBT_BYTES;
    }

    /**
     * 动态行数：库存储的按库容量算（库不可达时用提示行数）；表内数组按最大槽位与件数算，
     * 未撑破时额外留两行，且不少于仙品档的行数。
     */
    public static int dynamicRowsFor(ItemStack bag) {
        // Store-backed bags take their rows from the store's slot count divided by nine, and fall
        // back to the hinted rows when the store cannot be resolved.
        if (ImmortalBagStorage.referenced(bag)) {
            var store = ImmortalBagStorage.resolve(bag);
            return store == null ? ImmortalBagStorage.hintedRows(bag) : store.contents().m_6643_() / 9;
        }
        var tag = bag.m_41783_();
        int entries = 0;
        int maxSlotRows = 0;
        if (tag != null && tag.m_128425_(TAG_ITEMS, 9)) {
            var items = tag.m_128437_(TAG_ITEMS, 10);
            entries = items.size();
            // Slot s needs s/9+1 rows. For example, slot 50 needs 6 rows and slot 107 needs 12.
            for (int i = 0; i < items.size(); i++) {
                var entry = items.m_128728_(i);
                if (entry.m_128425_(TAG_SLOT, 3)) {
                    maxSlotRows = Math.max(maxSlotRows, entry.m_128451_(TAG_SLOT) / 9 + 1);
                }
            }
        }
        // Entries without slot numbers are counted as packed, so their number rounds up to whole
        // rows: 20 entries give (20+8)/9 = 3.
        int needed = Math.max(maxSlotRows, (entries + 8) / 9);
        int headroom = isOverStuffed(bag) ? 0 : 2; // 未撑破留两行余量；撑破则不再扩
        // Example: highest slot 107 needs 12 rows, plus 2 headroom gives 14, which is above the
        // floor of 12, so the next load offers 126 slots. A nearly full bag therefore gains rows
        // on each save and reload until its content exceeds the byte limit.
        return Math.max(rowsFor(ItemTier.IMMORTAL), needed + headroom);
    }

    /** 容器大小：仙品按内容动态计算，其余按品阶固定。 */
    public static int containerSizeFor(ItemStack bag, ItemTier tier) {
        // The tier argument picks the branch, not the bag itself, so callers must pass the bag's
        // own tier.
        if (tier == ItemTier.IMMORTAL) return dynamicRowsFor(bag) * 9;
        return sizeFor(tier);
    }

    /**
     * SUPREME and IMMORTAL share the same rarity.
     */
    private static Rarity rarityFor(ItemTier t) { return switch (t) { case LOW -> Rarity.COMMON; case MID -> Rarity.UNCOMMON; case HIGH -> Rarity.RARE; case SUPREME -> Rarity.EPIC; case IMMORTAL -> Rarity.EPIC; }; }

    // ---- 容器 <-> NBT ----

    /** 袋内内容及单件物品的 NBT 字节上限。 */
    public static final int MAX_BAG_NBT_BYTES = 262144;

    /**
     * Returns the container that callers edit and later hand to saveContainer. Sources are tried
     * in priority order: the server-side store, an empty placeholder for an unreachable store,
     * then the tag list.
     */
    public static SimpleContainer loadContainer(ItemStack bag, ItemTier t) {
        // 库存储的袋子在服务端直接使用库内容。
        if (ImmortalBagStorage.eligible(bag) && ImmortalBagStorage.serverThread() != null) {
            var store = ImmortalBagStorage.openOrMigrate(bag);
            // A size-zero container stands for a store that cannot be opened. Callers that test
            // for emptiness, such as both dump routines, then report EMPTY.
            return store == null ? new SimpleContainer(0) : store.contents();
        }
        // 引用了库但此处无法打开：返回按提示行数的空容器，不读表内数组。
        if (ImmortalBagStorage.referenced(bag)) return new GrowingBagContainer(
                ImmortalBagStorage.hintedRows(bag) * 9, false);
        // For IMMORTAL bags the size already covers the highest saved slot, so saved entries
        // normally land on their own index.
        var c = new SimpleContainer(containerSizeFor(bag, t));
        var tag = bag.m_41783_();
        if (tag != null && tag.m_128425_(TAG_ITEMS, 9)) {
            var list = tag.m_128437_(TAG_ITEMS, 10);
            int cursor = 0; // 无 Slot 的条目按顺序编号
            for (int i = 0; i < list.size(); i++) {
                var e = list.m_128728_(i);
                // Entries that read back as an empty stack are skipped and do not use up a cursor
                // position.
                ItemStack s = ItemStack.m_41712_(e);
                if (s.m_41619_()) continue;
                // The saved slot number takes priority, and only entries lacking one advance the
                // cursor. Entries shaped [no slot, slot 5, no slot] land at 0, 5 and 1.
                int slot = e.m_128425_(TAG_SLOT, 3) ? e.m_128451_(TAG_SLOT) : cursor++;
                if (slot >= 0 && slot < c.m_6643_() && c.m_8020_(slot).m_41619_()) c.m_6836_(slot, s);
                else c.m_19173_(s); // 槽号越界或已占用：塞入剩余空位
            }
        }
        return c;
    }

    /**
     * Writes the edited container back to wherever loadContainer read from. On the server,
     * eligible bags copy into their store (creating it on first save) and refresh the hints kept
     * on the bag; other bags rewrite the tag list.
     */
    public static void saveContainer(ItemStack bag, SimpleContainer c) {
        if (ImmortalBagStorage.eligible(bag) && ImmortalBagStorage.serverThread() != null) {
            var store = ImmortalBagStorage.referenced(bag)
                    ? ImmortalBagStorage.resolve(bag)
                    : ImmortalBagStorage.create(bag, c); // 首次存入：用当前内容建库
            // If the store cannot be resolved the save is dropped, and the tag is not used
            // instead.
            if (store != null) {
                store.copyFrom(c);
                store.updateHints(bag);
            }
            return;
        }
        if (ImmortalBagStorage.referenced(bag)) return; // 库不可达：不覆写表内数组
        // Empty slots are omitted, so the list length equals the number of occupied slots, which
        // clientView later reports as the entry count.
        var list = new ListTag();
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack s = c.m_8020_(i);
            if (s.m_41619_()) continue;
            var e = s.m_41739_(new CompoundTag());
            e.m_128405_(TAG_SLOT, i); // 记下槽号，读回时不串位
            list.add(e);
        }
        var tag = bag.m_41784_();
        tag.m_128365_(TAG_ITEMS, list);
        // The size is taken after every entry carries its slot, so the recorded bytes match the
        // list exactly as stored.
        tag.m_128405_(TAG_BYTES, list.m_263179_()); // 内容体积，供 isOverStuffed 直接读取
    }

    /** 落盘后使该玩家的宗门令牌访问缓存失效；owner 为 null 时跳过。 */
    public static void saveContainer(ItemStack bag, SimpleContainer c, @Nullable Player owner) {
        // The cache is cleared only after the new contents are in place.
        saveContainer(bag, c);
        if (owner != null) {
            SectTokenAccessCache.invalidatePlayer(owner);
        }
    }

    /**
     * 发往客户端的精简副本：表内数组只保留宗门令牌并记下真实件数；
     * 库存储的袋子带上库的提示信息与已占用件数。
     */
    public static ItemStack clientView(ItemStack bag) {
        // A null or empty input gives the shared empty stack.
        if (bag == null || bag.m_41619_()) return ItemStack.f_41583_;
        // A fresh stack of the same item and count; everything tag-related is added below.
        var view = new ItemStack(bag.m_41720_(), bag.m_41613_());
        var full = bag.m_41783_();
        if (full == null) return view;
        // Strips the list, the byte count and both client-view keys first, so values from an
        // earlier view are only carried over on purpose.
        var tag = copyWithoutContents(full);
        if (ImmortalBagStorage.referenced(bag)) {
            var store = ImmortalBagStorage.resolve(bag);
            if (store != null) {
                // Hints are refreshed on the real bag first and that compound is then copied into
                // the view, so the client gets current values.
                store.updateHints(bag);
                tag.m_128365_("ImmortalBag115", bag.m_41783_().m_128469_("ImmortalBag115").m_6426_());
                // The count comes from the store's occupied slots, because a store-backed bag has
                // no list to count.
                tag.m_128405_(TAG_CLIENT_ENTRY_COUNT, store.contents().occupiedCount());
            } else if (full.m_128471_(TAG_CLIENT_VIEW)) {
                // 库不可达：沿用已有视图里的件数
                tag.m_128405_(TAG_CLIENT_ENTRY_COUNT, full.m_128451_(TAG_CLIENT_ENTRY_COUNT));
            }
            // Every store-backed view gets the flag and an attached tag, even when neither branch
            // above wrote a count.
            tag.m_128379_(TAG_CLIENT_VIEW, true);
            view.m_41751_(tag);
            return view;
        }
        if (full.m_128425_(TAG_ITEMS, 9)) {
            var rows = full.m_128437_(TAG_ITEMS, 10);
            // Only entries whose "id" matches the sect token id survive, so the client copy still
            // carries sect tokens while all other contents are withheld.
            String tokenId = SectTokenItem.sectTokenRegistryId();
            var kept = new ListTag();
            for (int i = 0; i < rows.size(); i++) {
                var row = rows.m_128728_(i);
                if (tokenId.equals(row.m_128461_("id"))) kept.add(row.m_6426_());
            }
            tag.m_128365_(TAG_ITEMS, kept);
            tag.m_128379_(TAG_CLIENT_VIEW, true);
            // Example: a list of 30 entries holding 2 tokens sends 2 entries and a count of 30.
            tag.m_128405_(TAG_CLIENT_ENTRY_COUNT, rows.size()); // 真实总件数
        }
        view.m_41751_(tag.m_128456_() ? null : tag); // 不挂空 CompoundTag
        return view;
    }

    public static final String TAG_CLIENT_VIEW = "TeldavoClientView";

    public static final String TAG_CLIENT_ENTRY_COUNT = "TeldavoClientEntries";

    /**
     * 去掉内容后的副本，并清除库提示里的行数与件数；不是带标签的储物袋时原样返回。
     */
    public static ItemStack withoutContents(ItemStack bag) {
        // Non-bags, empty stacks and untagged bags are returned as the same instance they came in
        // as.
        if (bag == null || bag.m_41619_() || !(bag.m_41720_() instanceof StorageBagItem)
                || bag.m_41783_() == null) return bag;
        var support = new ItemStack(bag.m_41720_(), bag.m_41613_());
        var tag = copyWithoutContents(bag.m_41783_());
        // Rows and Entries are removed from the store hint compound, so the stripped copy does not
        // report a size or fill level.
        if (tag.m_128425_("ImmortalBag115", 10)) {
            tag.m_128469_("ImmortalBag115").m_128473_("Rows");
            tag.m_128469_("ImmortalBag115").m_128473_("Entries");
        }
        support.m_41751_(tag.m_128456_() ? null : tag); // 不挂空 CompoundTag
        return support;
    }

    /**
     * Keeps every key except the four content and view keys. clientView and withoutContents both
     * use it, so they agree on what counts as content.
     */
    private static CompoundTag copyWithoutContents(CompoundTag full) {
        var tag = new CompoundTag();
        for (String key : full.m_128431_()) {
            if (TAG_ITEMS.equals(key) || TAG_BYTES.equals(key)
                    || TAG_CLIENT_VIEW.equals(key) || TAG_CLIENT_ENTRY_COUNT.equals(key)) continue;
            Tag value = full.m_128423_(key);
            if (value != null) tag.m_128365_(key, value.m_6426_());
        }
        return tag;
    }

    /**
     * A bound bag never auto-picks up, whatever its stored flag says.
     */
    public static boolean isAutoPickupEnabled(ItemStack bag) {
        if (StorageBagLink.marked(bag)) return false; // 已绑定的袋子不自动拾取
        var tag = bag.m_41783_();
        // A missing tag or missing key both default to enabled; only a stored false disables
        // pickup.
        return tag == null || !tag.m_128441_(TAG_AUTO_PICKUP) || tag.m_128471_(TAG_AUTO_PICKUP);
    }

    public static void setAutoPickupEnabled(ItemStack bag, boolean enabled) {
        // Always writes an explicit value, creating the tag if the bag has none.
        bag.m_41784_().m_128379_(TAG_AUTO_PICKUP, enabled);
    }

    // ---- 放入储物袋 ----

    public static boolean isStorableInBag(ItemStack stack) {
        // Bags are refused as content, so this path cannot put one bag inside another.
        return !stack.m_41619_() && !(stack.m_41720_() instanceof StorageBagItem);
    }

    /** 放入袋中，返回塞不进的余物；该袋界面已打开时交给界面处理。 */
    public static ItemStack insertIntoBag(Player player, ItemStack bag, ItemTier tier, ItemStack stack) {
        // On refusal the original stack is returned unchanged, so the caller keeps the full
        // amount.
        if (!isStorableInBag(stack) || !acceptsIntoBag(bag, stack)) return stack;
        // When this bag's menu is open, the stack is handed to the menu instead of loading a
        // second container from the same bag.
        if (player.f_36096_ instanceof StorageBagMenu menu && menu.isFor(bag)) {
            return menu.insertFromPickup(stack);
        }
        SimpleContainer c = loadContainer(bag, tier);
        ItemStack rest = c.m_19173_(stack);
        // Nothing moved means no save, so a full bag is not rewritten and the player's token cache
        // is kept.
        if (rest.m_41613_() == stack.m_41613_()) return rest; // 一件都没塞进
        saveContainer(bag, c, player);
        return rest;
    }

    /**
     * Same test as the menu check in insertIntoBag; both dump routines stop on it before loading
     * anything.
     */
    private static boolean ownMenuOpen(Player player, ItemStack bag) {
        return player.f_36096_ instanceof StorageBagMenu menu && menu.isFor(bag);
    }

    // ---- 一键倒容器 ----

    /**
     * 倒出结果状态，由 {@link #sendDumpFeedback} 选择提示文案。
     */
    public enum DumpStatus {
        /**
         * The NETWORK_ values come only from dumpIntoStorageNetwork and PERSONAL_LOOT_STORAGE,
         * NO_STORAGE, NO_ROOM, PARTIAL and COMPLETE only from dumpIntoStorage, while EMPTY and
         * BAG_MENU_OPEN are used by both.
         */
        PERSONAL_LOOT_STORAGE,
        NO_STORAGE,
        EMPTY,
        NO_ROOM,
        PARTIAL,
        COMPLETE,
        NETWORK_INACTIVE,
        NETWORK_NO_CONTAINER,
        NETWORK_FULL,
        NETWORK_PARTIAL,
        NETWORK_COMPLETE,
        /** 该袋界面已打开：不倒出，也不提示。 */
        BAG_MENU_OPEN;
    }

    /**
     * moved is the total item count taken out of the bag, summed over all its stacks. Every
     * factory except the partial and complete ones sets it to zero.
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
        static DumpResult bagMenuOpen() { return new DumpResult(DumpStatus.BAG_MENU_OPEN, 0); }
    }

    /**
     * 把袋内物品倒入点击的方块：先走物品处理器，剩余再放进原版容器。
     */
    public static DumpResult dumpIntoStorage(ServerPlayer player, ItemStack bag, ItemTier tier, BlockPos pos, Direction clickedFace) {
        if (ownMenuOpen(player, bag)) return DumpResult.bagMenuOpen();
        // A personal loot container is refused before the target search, so its contents are never
        // touched.
        if (LootrCompat.personal(player.m_9236_().m_7702_(pos))) {
            return new DumpResult(DumpStatus.PERSONAL_LOOT_STORAGE, 0);
        }
        // The clicked face matters for sided handlers and for worldly containers that allow
        // different slots per face.
        StorageTarget target = StorageTarget.find(player.m_9236_(), pos, clickedFace);
        if (target == null) return DumpResult.noStorage();

        SimpleContainer bagContents = StorageBagItem.loadContainer(bag, tier);
        if (bagContents.m_7983_()) return DumpResult.empty();

        int moved = 0;
        try {
            for (int i = 0; i < bagContents.m_6643_(); i++) {
                ItemStack inside = bagContents.m_8020_(i);
                if (inside.m_41619_()) continue;
                int before = inside.m_41613_();
                // A copy is offered, so the bag's stack changes only through the set below.
                // Example: 64 offered and 40 returned means 24 moved.
                ItemStack remaining = target.insert(inside.m_41777_());
                int transferred = before - remaining.m_41613_();
                // Slots that moved nothing are left exactly as they were.
                if (transferred > 0) {
                    moved += transferred;
                    bagContents.m_6836_(i, remaining);
                }
            }
        } finally { // 中途出错也保存已移走的部分
            if (moved > 0) {
                // The bag is saved first, then the inventory, the target and the player's open
                // menu are marked changed, and only when something moved.
                StorageBagItem.saveContainer(bag, bagContents, player);

                player.m_150109_().m_6596_();
                target.setChanged();

                player.f_36096_.m_38946_();
            }
        }

        // Zero moved reports NO_ROOM even though the bag held items; otherwise the bag's emptiness
        // after the loop picks complete or partial.
        if (moved <= 0) return DumpResult.noRoom();
        if (bagContents.m_7983_()) return DumpResult.complete(moved);
        return DumpResult.partial(moved);
    }

    /**
     * 倒入储灵枢所连的内网容器；阵盘未激活或无领地权限时视为未激活。
     */
    public static DumpResult dumpIntoStorageNetwork(ServerPlayer player, ItemStack bag, ItemTier tier,
                                                    StorageCoreBlockEntity core) {
        if (ownMenuOpen(player, bag)) return DumpResult.bagMenuOpen();

        // Without an active plate, or when the core is not in a server level, the network cannot
        // be reached.
        FormationCorePlateBlockEntity entity = core.activePlate();
        if (entity == null || !(core.m_58904_() instanceof ServerLevel serverLevel)) {
            return DumpResult.networkInactive();
        }

        SimpleContainer bagContents = StorageBagItem.loadContainer(bag, tier);
        if (bagContents.m_7983_()) return DumpResult.empty();

        // 先上冷却，防止连点。
        player.m_36335_().m_41524_(bag.m_41720_(), DUMP_COOLDOWN_TICKS);

        // Territory must allow the player at both the core and its plate. Failing either is
        // reported as inactive, after the cooldown has already started.
        if (!SectTerritoryProtection.allows(serverLevel, core.m_58899_(), player)
                || !SectTerritoryProtection.allows(serverLevel, core.platePos(), player)) {
            return DumpResult.networkInactive();
        }

        // Handlers are collected from the plate's links; an empty list means there is nothing to
        // dump into.
        List<IItemHandler> handlers = StorageNetwork.linkedHandlers(serverLevel, core.platePos(), entity);
        if (handlers.isEmpty()) return DumpResult.networkNoContainer();

        int moved = 0;
        // 某类物品一件都塞不进后，后面的同类物品直接跳过。
        java.util.Set<BagStackKey> exhausted = new java.util.HashSet<>();
        try {
            for (int i = 0; i < bagContents.m_6643_(); i++) {
                ItemStack inside = bagContents.m_8020_(i);
                if (inside.m_41619_()) continue;
                // Stacks are grouped by item and full tag text, so differently tagged stacks of
                // one item are tried separately.
                BagStackKey key = BagStackKey.of(inside);
                if (exhausted.contains(key)) continue;
                int before = inside.m_41613_();
                ItemStack remaining = StorageNetwork.insert(handlers, inside.m_41777_());
                int transferred = before - remaining.m_41613_();
                // Only a full refusal marks a kind, and a partial transfer leaves it eligible. If
                // a first stack of 64 is wholly refused, later stacks of that kind are never
                // offered to the network.
                if (transferred <= 0) { // 该类一件也没收下
                    exhausted.add(key);
                    continue;
                }
                moved += transferred;
                bagContents.m_6836_(i, remaining);
            }
        } finally { // 中途出错也保存已移走的部分
            if (moved > 0) {
                // Unlike dumpIntoStorage, no target block is marked changed here; only the bag,
                // the inventory and the open menu are.
                StorageBagItem.saveContainer(bag, bagContents, player);
                player.m_150109_().m_6596_();
                player.f_36096_.m_38946_();
            }
        }

        // Results are ordered as in dumpIntoStorage: zero moved reports full, otherwise the bag's
        // emptiness picks complete or partial.
        if (moved <= 0) return DumpResult.networkFull();
        if (bagContents.m_7983_()) return DumpResult.networkComplete(moved);
        return DumpResult.networkPartial(moved);
    }

    /** 物品种类键（物品 + 标签文本）。 */
    private record BagStackKey(Item item, String tag) {
        /**
         * Untagged stacks all get the same fixed text, so the untagged stacks of one item share a
         * key.
         */
        private static BagStackKey of(ItemStack stack) {
            return new BagStackKey(stack.m_41720_(),
                    stack.m_41783_() == null ? "" : stack.m_41783_().toString());
        }
    }

    // ---- 潜行右键方块：绑定或倒出 ----

    @Override
    @NotNull
    public InteractionResult m_6225_(@NotNull UseOnContext context) {
        Player player = context.m_43723_();
        if (player == null || !player.m_6144_()) return InteractionResult.PASS; // 未潜行：不处理
        Level level = context.m_43725_();
        // The client only reports the action as consumed; all binding and dumping happens on the
        // server.
        if (level.f_46443_) return InteractionResult.CONSUME;
        if (player instanceof ServerPlayer sp) {
            // 仙品袋点储灵枢：绑定到该储灵枢。
            if (tier == ItemTier.IMMORTAL
                    && level.m_7702_(context.m_8083_()) instanceof StorageCoreBlockEntity bindCore) {
                // Binding takes priority, so an IMMORTAL bag never dumps into a storage core.
                StorageBagLink.bind(sp, context.m_43722_(), bindCore);
                return InteractionResult.CONSUME;
            }
            DumpResult result;
            // Other tiers that click a core dump into the core's linked network, not into the core
            // block itself.
            if (level.m_7702_(context.m_8083_()) instanceof StorageCoreBlockEntity core) {
                result = dumpIntoStorageNetwork(sp, context.m_43722_(), tier, core);
            } else {
                result = dumpIntoStorage(sp, context.m_43722_(), tier, context.m_8083_(), context.m_43719_());
            }
            // Each dump result goes to sendDumpFeedback, which itself stays silent when the menu
            // is open.
            sendDumpFeedback(sp, context.m_43724_(), result);
        }
        return InteractionResult.CONSUME;
    }

    // ---- 右键：打开袋子界面 ----

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the server opens the menu; the client just returns the held stack.
        if (player instanceof ServerPlayer sp) {
            int slot = hand == InteractionHand.OFF_HAND ? 40 : sp.m_150109_().f_35977_; // 副手为 40，主手取快捷栏选中下标
            // The INVENTORY source means a bound bag used from the hand gets the equip message,
            // never a remote session.
            openBag(sp, stack, tier, StorageBagMenu.BagSource.INVENTORY, slot);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /** 开袋：已绑定的袋子只在装备栏中打开远程会话；库不可用时提示；否则打开袋子界面。 */
    public static void openBag(ServerPlayer sp, ItemStack bag, ItemTier tier,
                               StorageBagMenu.BagSource source, int index) {
        // A bound bag never opens the local bag menu, whatever the source.
        if (StorageBagLink.marked(bag)) {
            if (source == StorageBagMenu.BagSource.EQUIPMENT) {
                RemoteStorageSessions.open(sp, bag);
            } else {
                StorageBagLink.message(sp, "equip");
            }
            return;
        }
        // An eligible bag whose store cannot be opened shows a status message and opens nothing.
        if (ImmortalBagStorage.eligible(bag) && ImmortalBagStorage.openOrMigrate(bag) == null) {
            sp.m_5661_(Component.m_237115_("message.teldavo_cultivation.storage_bag.unavailable"),
                    true);
            return;
        }
        int size = containerSizeFor(bag, tier); // 同时写给客户端，两端容器大小一致
        // The menu factory captures this same size, so the server menu and the buffer sent to the
        // client carry the same value.
        NetworkHooks.openScreen(sp, new SimpleMenuProvider(
                (id, inv, p) -> new StorageBagMenu(id, inv, bag, source, index, tier, size), bag.m_41786_()),
                buf -> {
                    // Four values are written in a fixed order: tier ordinal, source ordinal, slot
                    // index, size. The client must read them back in that order.
                    buf.m_130130_(tier.ordinal());
                    buf.m_130130_(source.ordinal());
                    buf.m_130130_(index);
                    buf.m_130130_(size);
                });
    }

    @Override
    public boolean m_5812_(@NotNull ItemStack stack) {
        // 已绑定的仙品袋显示附魔光效。
        return (tier == ItemTier.IMMORTAL && StorageBagLink.marked(stack)) || super.m_5812_(stack);
    }

    /**
     * Only store-backed bags share the reduced tag, which holds no contents list. Other bags fall
     * back to the base behaviour.
     */
    @Override
    public CompoundTag getShareTag(ItemStack stack) {
        // 库存储的袋子只同步精简视图。
        return ImmortalBagStorage.referenced(stack)
                ? clientView(stack).m_41783_() : super.getShareTag(stack);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // 品阶名置顶，按品阶颜色染色。
        tooltip.add(Component.m_237115_("item_tier.teldavo_cultivation." + tier.id())
                .m_130938_(s -> s.m_178520_(tier.rgb())));
        // A bound bag lists its link, its target if readable, and the equip hint, then stops.
        if (StorageBagLink.marked(stack)) {
            tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.storage_link.bound")
                    .m_130940_(ChatFormatting.AQUA));
            StorageBagLink.Target target = StorageBagLink.read(stack);
            // A missing target leaves out only the coordinates line.
            if (target != null) {
                tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.storage_link.target",
                        target.dimension().m_135782_().toString(),
                        target.pos().m_123341_(), target.pos().m_123342_(), target.pos().m_123343_())
                        .m_130940_(ChatFormatting.GRAY));
            }
            tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.storage_link.equip")
                    .m_130940_(ChatFormatting.GRAY));
            return; // 已绑定：不显示容量与拾取提示
        }
        // IMMORTAL bags show the bind hint and unbounded capacity, matching their growing size.
        // Other tiers show columns by rows, for example 9 by 6 for MID.
        if (tier == ItemTier.IMMORTAL) {
            tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.storage_link.bind")
                    .m_130940_(ChatFormatting.AQUA));
            tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.storage_bag.capacity_infinite")
                    .m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.storage_bag.capacity",
                    columsFor(tier), rowsFor(tier)).m_130940_(ChatFormatting.GRAY));
        }
        // The pickup line reflects isAutoPickupEnabled, so a bag with no stored flag shows as on
        // and a bound bag never reaches this line.
        boolean auto = isAutoPickupEnabled(stack);
        tooltip.add(Component.m_237115_(auto
                ? "tooltip.teldavo_cultivation.storage_bag.auto_pickup_on"
                : "tooltip.teldavo_cultivation.storage_bag.auto_pickup_off")
                .m_130940_(auto ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.storage_bag.hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.storage_bag.slot_hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    private static void sendDumpFeedback(ServerPlayer player, InteractionHand hand, DumpResult result) {
        // Because BAG_MENU_OPEN returns here, the throwing branch of the switch is not reached
        // from this method.
        if (result.status() == DumpStatus.BAG_MENU_OPEN) {
            return; // 袋子界面已打开：不提示
        }
        String key = switch (result.status()) {
            case PERSONAL_LOOT_STORAGE -> "message.teldavo_cultivation.storage_bag.dump.personal_loot";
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
            case BAG_MENU_OPEN -> throw new IllegalStateException("BAG_MENU_OPEN has no feedback");
        };
        // A positive count becomes the message argument; a zero count uses the key alone.
        Component message = result.moved() > 0
                ? Component.m_237110_(key, result.moved())
                : Component.m_237115_(key);
        player.m_5661_(message, true);
        // Sound and hand swing follow only a real transfer, so refusals produce just the message.
        if (result.moved() > 0) {
            // Played at the player's position at volume 0.35 and pitch 1.25.
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 0.35F, 1.25F);
            player.m_21011_(hand, true);
        }
    }

    /**
     * Offers the stack to one handler slot by slot and returns the leftover. If the slot count
     * cannot be read, the fault is recorded and the stack comes back unchanged for the next
     * handler or the container.
     */
    private static ItemStack insertIntoHandler(IItemHandler handler, ItemStack stack, BlockEntity blockEntity) {
        ItemStack remaining = stack;
        int slots;
        try {
            slots = handler.getSlots();
        } catch (RuntimeException | LinkageError exception) {
            StorageNetwork.noteContainerFault(StorageNetwork.describe(blockEntity), "getSlots", exception);
            return remaining;
        }
        // Stops once nothing is left. A slot whose insert throws is recorded, and remaining keeps
        // its value from before that slot.
        for (int i = 0; i < slots && !remaining.m_41619_(); i++) {
            try {
                remaining = handler.insertItem(i, remaining, false);
            } catch (RuntimeException | LinkageError exception) {
                StorageNetwork.noteContainerFault(StorageNetwork.describe(blockEntity),
                        "insertItem[slot " + i + "]", exception);
            }
        }
        return remaining;
    }

    /**
     * Fills a vanilla container reachable from the given face and returns what did not fit.
     */
    private static ItemStack insertIntoContainer(Container container, Direction face, ItemStack stack,
                                                 BlockEntity blockEntity) {
        // Works on a copy, so the caller's stack is never changed here.
        ItemStack remaining = stack.m_41777_();
        int[] slots;
        try {
            slots = containerSlots(container, face);
        } catch (RuntimeException | LinkageError exception) {
            StorageNetwork.noteContainerFault(StorageNetwork.describe(blockEntity),
                    "getSlotsForFace", exception);
            return remaining;
        }
        // Merging first tops up partial stacks before new slots are used. With a limit of 64, a
        // slot holding 60 and 10 incoming, 4 merge and 6 go to an empty slot.
        remaining = fillExistingContainerStacks(container, face, slots, remaining, blockEntity);
        remaining = fillEmptyContainerSlots(container, face, slots, remaining, blockEntity);
        return remaining;
    }

    private static ItemStack fillExistingContainerStacks(Container container, Direction face, int[] slots,
                                                         ItemStack stack, BlockEntity blockEntity) {
        ItemStack remaining = stack;
        for (int slot : slots) {
            if (remaining.m_41619_()) break;
            try {
                ItemStack inSlot = container.m_8020_(slot);
                // Skips empty slots, non-matching stacks and slots that refuse the item from this
                // face.
                if (inSlot.m_41619_()
                        || !ItemStack.m_150942_(inSlot, remaining)
                        || !canPlaceInContainerSlot(container, face, slot, remaining)) {
                    continue;
                }
                // The limit is the smaller of the container's and the item's maximum. A container
                // limit of 64 and an item maximum of 16 allow 16.
                int limit = Math.min(container.m_6893_(), inSlot.m_41741_());
                int room = limit - inSlot.m_41613_();
                if (room > 0) {
                    int moved = Math.min(room, remaining.m_41613_());
                    // The slot's stack is grown in place, and the container is then marked
                    // changed.
                    inSlot.m_41769_(moved);
                    remaining.m_41774_(moved);
                    container.m_6596_();
                }
            } catch (RuntimeException | LinkageError exception) {
                StorageNetwork.noteContainerFault(StorageNetwork.describe(blockEntity),
                        "container merge[slot " + slot + "]", exception);
            }
        }
        return remaining;
    }

    private static ItemStack fillEmptyContainerSlots(Container container, Direction face, int[] slots,
                                                     ItemStack stack, BlockEntity blockEntity) {
        ItemStack remaining = stack;
        for (int slot : slots) {
            if (remaining.m_41619_()) break;
            try {
                if (!container.m_8020_(slot).m_41619_()
                        || !canPlaceInContainerSlot(container, face, slot, remaining)) {
                    continue;
                }
                // Example: 100 remaining with a limit of 64 places 64, and the other 36 carry on
                // to the next empty slot.
                int limit = Math.min(container.m_6893_(), remaining.m_41741_());
                ItemStack placed = remaining.m_41777_();
                placed.m_41764_(Math.min(limit, remaining.m_41613_()));
                container.m_6836_(slot, placed);
                remaining.m_41774_(placed.m_41613_());
                container.m_6596_();
            } catch (RuntimeException | LinkageError exception) {
                StorageNetwork.noteContainerFault(StorageNetwork.describe(blockEntity),
                        "container place[slot " + slot + "]", exception);
            }
        }
        return remaining;
    }

    /**
     * Worldly containers give the slots allowed for this face; other containers expose every index
     * in order.
     */
    private static int[] containerSlots(Container container, Direction face) {
        if (container instanceof WorldlyContainer worldly) {
            return worldly.m_7071_(face);
        }
        int[] slots = new int[container.m_6643_()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = i;
        }
        return slots;
    }

    /**
     * Both general slot validity and, for worldly containers, the face-specific check must pass.
     */
    private static boolean canPlaceInContainerSlot(Container container, Direction face, int slot, ItemStack stack) {
        if (!container.m_7013_(slot, stack)) {
            return false;
        }
        return !(container instanceof WorldlyContainer worldly) || worldly.m_7155_(slot, stack, face);
    }

    /**
     * One dump target: its block entity, its distinct item handlers in priority order, and the
     * block entity as a container when it is one.
     */
    private record StorageTarget(BlockEntity blockEntity, List<IItemHandler> handlers, @Nullable Container container,
                                 Direction face) {
        @Nullable
        static StorageTarget find(Level level, BlockPos pos, Direction face) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity == null) return null;
            List<IItemHandler> handlers = itemHandlers(blockEntity, face);
            Container container = blockEntity instanceof Container cont ? cont : null;
            // A block entity with neither handlers nor the container interface is no target, which
            // the caller reports as NO_STORAGE.
            if (handlers.isEmpty() && container == null) return null;
            return new StorageTarget(blockEntity, handlers, container, face);
        }

        /**
         * Handlers are tried first, in list order. The container only receives what they leave
         * behind.
         */
        ItemStack insert(ItemStack stack) {
            ItemStack remaining = stack;
            for (IItemHandler handler : handlers) {
                remaining = StorageBagItem.insertIntoHandler(handler, remaining, blockEntity);
                if (remaining.m_41619_()) {
                    break;
                }
            }
            if (!remaining.m_41619_() && container != null) {
                remaining = StorageBagItem.insertIntoContainer(container, face, remaining, blockEntity);
            }
            return remaining;
        }

        /**
         * Marks both the block entity and, when present, the container as changed after a dump.
         */
        void setChanged() {
            blockEntity.m_6596_();
            if (container != null) {
                container.m_6596_();
            }
        }

        /**
         * Order is unsided, then the clicked face, then every direction. Duplicates are dropped,
         * so a handler exposed on several sides is tried once, at its highest-priority position.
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
            IItemHandler handler = blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER, direction)
                    .resolve()
                    .orElse(null);
            // Duplicates are detected through the list's contains check, so handlers that compare
            // equal count as one.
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
