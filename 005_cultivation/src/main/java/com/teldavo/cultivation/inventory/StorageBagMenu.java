/*
 * Presents a bag container through a fixed window of visibleRows×gridCols slots plus 36 player
 * inventory slots, where each WindowedBagSlot recomputes its container cell from the row-offset
 * data slot and, when a filter is active, looks the cell up in the filter array. On the server,
 * requests that arrive through queueScrollIntent and handleSearch are applied at most once per
 * game tick. A later request in the same tick is stored and replayed at the start of the next
 * m_38946_ call in a later tick. Offset changes are sent as a separate data packet before slot
 * contents, so the client reads the resent window at the new offset. A subscribed client also gets
 * a chunked mirror of every container cell through a SearchTransport, then deltas after the
 * container changes. Client-only fields track pending scroll and filter requests, each with a
 * 40-tick timeout.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.registry.ModMenuTypes;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 灵袋菜单。
 * <p>
 * 只注册一个滚动「可视窗口」的槽位，每个窗口槽位按当前行偏移（或过滤结果）映射到灵袋容器的真实格子，
 * 从而避免把整个容器的槽位同步给客户端。
 */
public class StorageBagMenu extends AbstractContainerMenu {

    /** 槽位像素尺寸。 */
    public static final int SLOT_PX = 18;
    /**
     * Pixel y where the bag grid begins; inventoryTop and every window slot's y position are
     * measured from it.
     */
    public static final int BAG_TOP = 22;
    /**
     * Added to the image width only for tiers where scrollableTier is true; contentWidth subtracts
     * it again so the grids stay centred left of the bar.
     */
    public static final int SCROLLBAR_WIDTH = 16;
    /** 滚动条轨道实际宽度。 */
    public static final int SCROLLBAR_TRACK_WIDTH = 10;

    /**
     * 过滤态下空位的占位符——任何宿主真实容器的 index 都 >= 0，
     * 所以用负数作哨兵安全无碰撞（{@link WindowedBagSlot#indexInRange}）。
     */
    public static final int FILTER_HOLE = -1;

    private final ItemTier tier;
    private final ItemStack bagStack;
    /**
     * Decides which checks m_6875_ runs and how fromNetwork finds the bag stack.
     */
    private final BagSource source;
    /**
     * Player inventory index for INVENTORY, equipment slot for EQUIPMENT; forMaid always passes 9.
     */
    private final int bagSlotIndex;
    /**
     * Not final because fromNetwork and forMaid assign it after construction; while null, a
     * MAID_EQUIPMENT menu fails m_6875_.
     */
    private LivingEntity maidSource;
    /**
     * On the server it is loaded from bagStack and written back by the listener; on the client it
     * is rebuilt from the size sent by the server.
     */
    private final SimpleContainer bagContainer;
    private final int gridCols;
    /**
     * Container size divided by column count, never below 1: 54 cells with 9 columns gives 6 rows,
     * 5 cells gives 1.
     */
    private final int gridRows;
    private final int visibleRows;

    public enum BagSource {
        INVENTORY,
        EQUIPMENT,
        MAID_EQUIPMENT;

        public static BagSource byWireId(int wireId) {
            BagSource[] v = values();
            // Out-of-range ids return null rather than throwing; fromNetwork then falls back to
            // INVENTORY.
            return wireId >= 0 && wireId < v.length ? v[wireId] : null;
        }
    }

    /** 灵袋搜索网络操作。wireId 即序号，只许追加不许改序。 */
    public enum SearchOp {
        /**
         * The ordinal is the wire id, so inserting or reordering constants changes the meaning of
         * packets.
         */
        SUBSCRIBE, FILTER, CLEAR;

        public static SearchOp byWireId(int wireId) {
            SearchOp[] v = values();
            return wireId >= 0 && wireId < v.length ? v[wireId] : null;
        }
    }

    /** 全量镜像的单条槽位更新。 */
    public record MirrorEntry(int index, ItemStack stack) {}

    /**
     * 服务端网络出口。GameTest 可替换为回环实现，直接把事件交给 menu 消费。
     */
    public interface SearchTransport {
        /**
         * reset marks the first chunk of a full mirror and complete marks the last; a delta is
         * sent with reset false and complete true.
         */
        void sendMirror(StorageBagMenu menu, int revision, boolean reset, boolean complete, List<MirrorEntry> entries);
        /**
         * indices is the sanitized filter, or an empty array when active is false.
         */
        void sendFilterAck(StorageBagMenu menu, int requestId, boolean active, int rowOffset, int[] indices);
    }

    /**
     * Static and shared by every menu; while null, transport() falls back to NO_TRANSPORT, so
     * mirrors and acks are dropped.
     */
    private static SearchTransport searchTransport;

    /** 由网络层安装真实实现；未安装时使用空传输。 */
    public static void installSearchTransport(SearchTransport transport) {
        searchTransport = transport;
    }

    /**
     * Reads tier id, source id, slot and container size in this order, then an entity id and UUID
     * only for MAID_EQUIPMENT, so the writer must use the same order. An unknown tier id becomes
     * LOW.
     */
    public static StorageBagMenu fromNetwork(int id, Inventory playerInventory, FriendlyByteBuf buf) {
        int tierId = buf.m_130242_();
        ItemTier[] tiers = ItemTier.values();
        ItemTier tier = tierId >= 0 && tierId < tiers.length ? tiers[tierId] : ItemTier.LOW;
        BagSource source = BagSource.byWireId(buf.m_130242_());
        int slot = buf.m_130242_();
        int size = buf.m_130242_();
        if (source == null) source = BagSource.INVENTORY;
        // A maid-sourced menu starts with the f_41583_ stack; EQUIPMENT reads the player's
        // equipment slot; INVENTORY reads the inventory slot only when the index is in range.
        ItemStack stack = source == BagSource.MAID_EQUIPMENT ? ItemStack.f_41583_
            : source == BagSource.EQUIPMENT ? CultivationCapability.get(playerInventory.f_35978_)
            .map(data -> data.getEquipmentSlot(slot)).orElse(ItemStack.f_41583_)
            : slot >= 0 && slot < playerInventory.m_6643_() ? playerInventory.m_8020_(slot) : ItemStack.f_41583_;
        StorageBagMenu menu = new StorageBagMenu(id, playerInventory, stack, source, slot, tier, size);
        if (source == BagSource.MAID_EQUIPMENT) {
            Entity entity = playerInventory.f_35978_.m_9236_().m_6815_(buf.m_130242_());
            UUID uuid = buf.m_130259_();
            // The maid is kept only if the entity found by id also has the sent UUID; otherwise
            // maidSource stays null and m_6875_ rejects the menu.
            if (entity instanceof LivingEntity living && living.m_20148_().equals(uuid)) menu.maidSource = living;
        }
        return menu;
    }

    /** 女仆装备灵袋的打开入口。 */
    public static StorageBagMenu forMaid(int id, Inventory inventory, ItemStack bagStack, ItemTier tier, LivingEntity maid) {
        // Passing -1 as size makes the server constructor load the container from bagStack instead
        // of using a sent size.
        StorageBagMenu menu = new StorageBagMenu(id, inventory, bagStack, BagSource.MAID_EQUIPMENT, 9, tier, -1);
        menu.maidSource = maid;
        return menu;
    }

    public StorageBagMenu(int id, Inventory playerInventory, ItemStack bagStack, int bagSlotIndex, ItemTier tier) {
        this(id, playerInventory, bagStack, BagSource.INVENTORY, bagSlotIndex, tier, -1);
    }

    /**
     * 服务器/客户端共用构造器：服务器端无 clientContainerSize（传 -1），客户端从
     * 网络缓冲读到的大小用于重建 {@link SimpleContainer}。
     *
     * @param clientContainerSize 客户端构造用：服务器侧 bagContainer 的 size；服务器侧传 -1
     */
    public StorageBagMenu(int id, Inventory playerInventory, ItemStack bagStack, BagSource source, int bagSlotIndex, ItemTier tier, int clientContainerSize) {
        super(ModMenuTypes.STORAGE_BAG.get(), id);
        this.tier = tier;
        this.bagStack = bagStack == null ? ItemStack.f_41583_ : bagStack;
        this.source = source == null ? BagSource.INVENTORY : source;
        this.bagSlotIndex = bagSlotIndex;
        this.gridCols = StorageBagItem.columsFor(tier);

        // Everything below branches on this side check: the client never loads from or saves to
        // the item.
        boolean clientSide = playerInventory.f_35978_.m_9236_().f_46443_;
        this.bagContainer = clientSide
            ? clientContainer(this.bagStack, this.source, tier, clientContainerSize)
            : StorageBagItem.loadContainer(this.bagStack, tier);
        this.gridRows = Math.max(1, bagContainer.m_6643_() / gridCols);
        this.visibleRows = StorageBagItem.visibleRowsFor(tier);

        if (!clientSide) {
            // 服务器端：容器变化时写回物品 NBT，并标记镜像待同步。
            bagContainer.m_19164_(container -> {
                StorageBagItem.saveContainer(this.bagStack, bagContainer, playerInventory.f_35978_);
                mirrorDirty = true;
            });
        }

        // Null on the client; activeFilter, queueScrollIntent, handleSearch and fenceAccepts use
        // it as their side test.
        this.serverPlayer = playerInventory.f_35978_ instanceof ServerPlayer sp ? sp : null;
        this.autoPickupData.m_6422_(StorageBagItem.isAutoPickupEnabled(this.bagStack) ? 1 : 0);
        this.rowOffsetData.m_6422_(0);
        // Registration order gives these data slots ids 0, 1 and 2, which AUTO_PICKUP_DATA_ID,
        // ROW_OFFSET_DATA_ID and SCROLL_SYNC_DATA_ID and the direct offset packet rely on.
        this.m_38895_(autoPickupData);
        this.m_38895_(rowOffsetData);
        this.m_38895_(scrollSyncData);

        // 仅注册滚动窗口（visibleRows×cols 个槽位），不注册全容量 Slot。
        int bagLeft = bagGridLeft(tier);
        // Window slots are added first, so menu indices 0 to bagSlotCount()-1 are bag cells;
        // m_7648_ and invalidateVisibleWindowForRemote depend on that.
        for (int row = 0; row < visibleRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                int x = bagLeft + 1 + col * SLOT_PX;
                int y = BAG_TOP + 1 + row * SLOT_PX;
                this.m_38897_(new WindowedBagSlot(bagContainer, col, row, x, y));
            }
        }

        int invLeft = inventoryLeft(tier);
        int invTop = inventoryTop(tier);
        // Main inventory rows use inventory indices 9 to 35; the hotbar (0 to 8) follows 58 pixels
        // below the top row.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int invIndex = 9 + row * 9 + col;
                this.m_38897_(makePlayerSlot(playerInventory, invIndex, invLeft + 1 + col * SLOT_PX, invTop + 1 + row * SLOT_PX));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.m_38897_(makePlayerSlot(playerInventory, col, invLeft + 1 + col * SLOT_PX, invTop + 58 + 1));
        }
    }

    /**
     * 客户端容器：非背包来源用服务器告知大小的空容器；背包来源从物品读取，
     * 必要时按服务器大小重建。
     */
    private static SimpleContainer clientContainer(ItemStack bag, BagSource source, ItemTier tier, int serverSize) {
        // sanitizeContainerSize returns -1 for a bad size; non-inventory sources then fall back to
        // the tier's default size with no contents.
        int size = sanitizeContainerSize(serverSize, tier);
        if (source != BagSource.INVENTORY) return new SimpleContainer(size > 0 ? size : StorageBagItem.sizeFor(tier));
        SimpleContainer loaded = StorageBagItem.loadContainer(bag, tier);
        // For the inventory source, the client's copy of the bag is copied into a container of the
        // server's size, keeping only the first min(size, loaded size) cells.
        if (size > 0 && size != loaded.m_6643_()) {
            SimpleContainer resized = new SimpleContainer(size);
            for (int i = 0; i < Math.min(size, loaded.m_6643_()); i++) resized.m_6836_(i, loaded.m_8020_(i));
            return resized;
        }
        return loaded;
    }

    private static int sanitizeContainerSize(int size, ItemTier tier) {
        // With 9 columns, sizes from 9 to 4608 that divide by 9 pass; 50, 0 or a negative size
        // return -1.
        int cols = StorageBagItem.columsFor(tier), max = 512 * cols;
        return size > 0 && size <= max && size % cols == 0 ? size : -1;
    }

    /** 玩家背包格：仅灵袋栏位锁死；普通格不锁。 */
    private Slot makePlayerSlot(Inventory inv, int invIndex, int x, int y) {
        // Only the bag's own inventory slot is replaced by a Slot whose two overrides both return
        // false, so the bag can't be lifted out of that slot or replaced while the menu is open.
        if (source == BagSource.INVENTORY && invIndex == bagSlotIndex) {
            return new Slot(inv, invIndex, x, y) {
                @Override public boolean m_8010_(@NotNull Player player) { return false; }
                @Override public boolean m_5857_(@NotNull ItemStack stack) { return false; }
            };
        }
        return new Slot(inv, invIndex, x, y);
    }

    /** 总行数超出可视行数时进入滚动模式。 */
    public static boolean scrollableTier(ItemTier tier) { return StorageBagItem.rowsFor(tier) > StorageBagItem.visibleRowsFor(tier); }
    /** 可滚动时为滚动条额外加宽 16px。 */
    public static int imageWidthFor(ItemTier t) { int c = StorageBagItem.columsFor(t), b = Math.max(176, c * SLOT_PX + 24); return scrollableTier(t) ? b + SCROLLBAR_WIDTH : b; }
    /**
     * Leaves room for the hotbar row (58 below inventoryTop), one slot and a 10-pixel margin.
     */
    public static int imageHeightFor(ItemTier t) { return inventoryTop(t) + 58 + SLOT_PX + 10; }
    private static int contentWidth(ItemTier t) { return imageWidthFor(t) - (scrollableTier(t) ? SCROLLBAR_WIDTH : 0); }
    /**
     * Centres the bag grid in the content width: content 186 with 9 columns gives (186-162)/2 =
     * 12.
     */
    public static int bagGridLeft(ItemTier t) { return (contentWidth(t) - StorageBagItem.columsFor(t) * SLOT_PX) / 2; }
    public static int inventoryLeft(ItemTier t) { return (contentWidth(t) - (9 * SLOT_PX)) / 2; }
    /**
     * The inventory starts 16 pixels under the last visible bag row.
     */
    public static int inventoryTop(ItemTier t) { return BAG_TOP + StorageBagItem.visibleRowsFor(t) * SLOT_PX + 16; }
    public static int scrollbarLeft(ItemTier t) { return imageWidthFor(t) - SCROLLBAR_WIDTH - 2; }

    public ItemTier tier() { return tier; }
    public BagSource source() { return source; }
    public int gridCols() { return gridCols; }
    public int gridRows() { return gridRows; }
    public int visibleRows() { return visibleRows; }
    /** 当前总行数——原始容量或过滤结果的行数。 */
    public int effectiveRows() {
        int[] filter = activeFilter();
        if (filter == null) return gridRows;
        return Math.max(1, (filter.length + gridCols - 1) / gridCols);
    }
    public boolean isScrollable() { return effectiveRows() > visibleRows; }
    /**
     * 12 effective rows with 6 visible gives a maximum offset of 6; never negative.
     */
    public int maxRowOffset() { return Math.max(0, effectiveRows() - visibleRows); }
    /** 当前行偏移量，以服务器为准。 */
    public int rowOffset() { return rowOffsetData.m_6501_(); }
    public boolean isAutoPickupOn() { return autoPickupData.m_6501_() != 0; }
    /** 可见窗口的槽位数。 */
    public int bagSlotCount() { return gridCols * visibleRows; }
    public int bagContainerSize() { return bagContainer.m_6643_(); }

    // ─── 过滤模型 ───
    // 服务器直接读 serverFilter，客户端从 ack 镜像进 clientFilter。两侧暴露同一形态：
    // filter[i] 是「第 i 个可见位置对应宿主索引」。
    @Nullable private int[] serverFilter;
    @Nullable private int[] clientFilter;
    /** 当前生效的 filter：服务器侧为 serverFilter，客户端为 clientFilter。 */
    @Nullable private int[] activeFilter() { return serverPlayer != null ? serverFilter : clientFilter; }

    /** 当前是否处于过滤态。 */
    public boolean isFilterActive() { return activeFilter() != null; }
    /** 过滤结果总数；无过滤为 -1。 */
    public int filterSize() { int[] f = activeFilter(); return f == null ? -1 : f.length; }
    /** 该窗口槽位是否落在过滤结果之外的空位。 */
    public boolean isFilterHole(int bagSlot) {
        // Maps the window slot to its position in the filtered list: with 10 hits, 9 columns and
        // offset 0, window slot 10 is row 1, col 1, position 10, which is past the end and is a
        // hole.
        int[] f = activeFilter();
        if (f == null || bagSlot < 0 || bagSlot >= bagSlotCount()) return false;
        int row = bagSlot / gridCols, col = bagSlot % gridCols;
        return (row + rowOffset()) * gridCols + col >= f.length;
    }

    /** 夹紧偏移并同步给客户端，随后让可见窗口重新同步。 */
    public void setRowOffset(int offset) {
        // Clamps against maxRowOffset, which depends on the active filter, so a filter must be set
        // before the offset it bounds.
        int clamped = Mth.m_14045_(offset, 0, maxRowOffset());
        boolean dataChanged = clamped != rowOffsetData.m_6501_();
        rowOffsetData.m_6422_(clamped);
        if (dataChanged) sendRowOffsetAheadOfSlots(clamped);
        // The window is resent even when the offset is unchanged, since the filter behind the same
        // offset may differ.
        invalidateVisibleWindowForRemote();
    }

    /**
     * 把窗口槽位的远端缓存改写成标记物品，迫使下一次广播重发所有可见槽位。
     */
    private void invalidateVisibleWindowForRemote() {
        // Only the server tracks remote copies, so the client returns here.
        if (serverPlayer == null) return;
        // Menu index i is window slot i because window slots were registered first.
        for (int i = 0; i < bagSlotCount(); i++) m_150404_(i, remoteResyncMarker());
    }

    private static ItemStack remoteResyncMarker() {
        ItemStack stack = new ItemStack(Items.f_42127_);
        stack.m_41784_().m_128379_("TeldavoRemoteResync", true);
        return stack;
    }

    /** GameTest 用：截获提前发送的偏移。 */
    @Nullable private IntConsumer rowOffsetPacketSinkForGameTest;

    /**
     * 在槽位同步包之前单独发送行偏移，使客户端按新偏移解读随后的槽位内容。
     */
    private void sendRowOffsetAheadOfSlots(int value) {
        // The test sink replaces the packet entirely; otherwise data id 1 is sent at once, before
        // the slot updates that the next m_38946_ call produces.
        if (rowOffsetPacketSinkForGameTest != null) {
            rowOffsetPacketSinkForGameTest.accept(value);
        } else if (serverPlayer != null) {
            serverPlayer.f_8906_.m_9829_(new ClientboundContainerSetDataPacket(f_38840_, 1, value));
        }
    }

    // 同一 tick 内多次滚动只立即施加第一次，最后一次留到下一次广播补做。
    private int pendingScrollOffset;
    /**
     * Set when a scroll arrives in a tick that already applied one; the stored offset is the
     * latest request.
     */
    private boolean pendingScrollIntent;
    private long lastAppliedScrollTick = Long.MIN_VALUE;

    /**
     * @return true=已立即施加；false=未施加或本 tick 已施加过，留待后续广播补做
     */
    public boolean queueScrollIntent(int offset, long gameTime) {
        // Client side, a non-scrollable view or a negative game time ends here without storing
        // anything.
        if (serverPlayer == null || !isScrollable() || gameTime < 0) return false;
        pendingScrollOffset = offset;
        // Three scrolls in tick 100 apply the first now; the third overwrites the second and is
        // replayed by the first m_38946_ call in a later tick.
        if (lastAppliedScrollTick == gameTime) {
            pendingScrollIntent = true;
            return false;
        }
        pendingScrollIntent = false;
        lastAppliedScrollTick = gameTime;
        applyScrollNow(offset);
        return true;
    }

    private void applyScrollNow(int offset) {
        setRowOffset(offset);
        // The revision bump lets a client that called beginClientScrollIntent see that the server
        // acted.
        scrollSyncData.m_6422_(scrollSyncData.m_6501_() + 1);
        m_38946_();
    }

    /** 广播前补做之前 tick 被节流的过滤/滚动请求，并推送镜像增量。 */
    @Override
    public void m_38946_() {
        // The filter is replayed before the scroll, so the scroll offset is clamped against the
        // row count of the new filter.
        if (pendingFilterIntent && serverPlayer != null) {
            long now = serverPlayer.m_9236_().m_46467_();
            if (lastAppliedFilterTick != now) flushPendingFilter(now);
        }
        if (pendingScrollIntent && serverPlayer != null) {
            long now = serverPlayer.m_9236_().m_46467_();
            if (lastAppliedScrollTick != now) {
                pendingScrollIntent = false;
                lastAppliedScrollTick = now;
                setRowOffset(pendingScrollOffset);
                scrollSyncData.m_6422_(scrollSyncData.m_6501_() + 1);
            }
        }
        // Mirror deltas go out before super.m_38946_ sends slot and data changes.
        flushMirrorDelta();
        super.m_38946_();
    }

    /** 服务器每施加一次滚动就递增，客户端据此确认滚动已生效。 */
    private final DataSlot scrollSyncData = DataSlot.m_39401_();
    private long lastAppliedFilterTick = Long.MIN_VALUE;
    /**
     * Set after the first out-of-range warning from any window slot in this menu, shared by all of
     * them.
     */
    private boolean warnedWindowIndexOutOfRange; // 每份 menu 仅首次告警
    private final DataSlot autoPickupData = DataSlot.m_39401_();
    private final DataSlot rowOffsetData = DataSlot.m_39401_();
    public static final int AUTO_PICKUP_DATA_ID = 0, ROW_OFFSET_DATA_ID = 1, SCROLL_SYNC_DATA_ID = 2;
    private final ServerPlayer serverPlayer;
    public int scrollSyncRevision() { return scrollSyncData.m_6501_(); }
    /** 客户端发出滚动请求时记录当前同步版本，等待服务器确认。 */
    public void beginClientScrollIntent() { clientScrollPending = true; clientScrollSyncBaseline = scrollSyncData.m_6501_(); clientScrollPendingTicks = 0; }
    /** 客户端滚动请求已发出、尚未收到服务器确认。 */
    private boolean clientScrollPending;
    private int clientScrollSyncBaseline;
    private int clientScrollPendingTicks;
    public static final int CLIENT_SCROLL_ACK_TIMEOUT_TICKS = 40;

    public boolean clientScrollPending() {
        // Any revision other than the baseline clears the wait, even without a new offset.
        if (clientScrollPending && scrollSyncData.m_6501_() != clientScrollSyncBaseline) {
            clientScrollPending = false; clientScrollPendingTicks = 0;
        }
        return clientScrollPending;
    }
    /** 滚动或过滤请求的确认超时后解除等待。 */
    public void tickClientScrollWatchdog() {
        // Each call counts one tick; the 41st call without an answer clears the wait, for scrolls
        // and filters alike.
        if (clientScrollPending && ++clientScrollPendingTicks > CLIENT_SCROLL_ACK_TIMEOUT_TICKS) { clientScrollPending = false; clientScrollPendingTicks = 0; }
        if (clientFilterPending && ++clientFilterPendingTicks > CLIENT_FILTER_ACK_TIMEOUT_TICKS) { clientFilterPending = false; clientFilterPendingTicks = 0; }
    }

    /** GameTest 专用：截获行偏移包。 */
    public void setRowOffsetPacketSinkForGameTest(IntConsumer sink) {
        // The seam throws outside a GameTest server, so production code can't reroute the offset
        // packet.
        if (!ForgeGameTestHooks.isGametestServer()) throw new IllegalStateException("GameTest-only seam");
        rowOffsetPacketSinkForGameTest = sink;
    }

    /** GameTest-only test seam for exercising the real packet decoder without a network connection. */
    public void applyClientDataForGameTest(int id, int value) {
        if (!ForgeGameTestHooks.isGametestServer()) throw new IllegalStateException("GameTest-only seam");
        m_7511_(id, value);
    }

    /** GameTest 专用：替换搜索传输。 */
    public void setSearchTransportForGameTest(SearchTransport transport) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("GameTest-only seam");
        }
        this.searchTransportForGameTest = transport;
    }

    public void setAutoPickup(boolean enabled) {
        StorageBagItem.setAutoPickupEnabled(bagStack, enabled);
        // Writes the flag to the item and to data slot 0 so the client's toggle reflects the
        // server.
        autoPickupData.m_6422_(enabled ? 1 : 0);
    }

    /**
     * Identity comparison: a copy of the same bag does not match.
     */
    public boolean isFor(ItemStack stack) { return stack == bagStack; }
    public ItemStack insertFromPickup(ItemStack stack) {
        // Returns whatever did not fit, or the whole stack unchanged if it can't be stored in a
        // bag.
        return StorageBagItem.isStorableInBag(stack) ? bagContainer.m_19173_(stack) : stack;
    }
    public boolean canAcceptPickup(ItemStack stack) {
        // Needs both the bag's content rules and room in the container.
        return StorageBagItem.acceptsIntoBag(bagStack, stack) && bagContainer.m_19183_(stack);
    }
    @Nullable public ServerPlayer serverPlayer() { return serverPlayer; }

    // ─── 搜索镜像与过滤 ───

    private boolean mirrorSubscribed;
    /** bagContainer 内容已变化，待推送镜像增量。 */
    private boolean mirrorDirty;
    /** 同一 tick 内的过滤请求节流，留到下一次广播补做。 */
    private boolean pendingFilterIntent;
    private int pendingFilterRequestId;
    private boolean pendingFilterKeepOffset;
    @Nullable private int[] pendingFilter;

    public void handleSearch(SearchOp op, int requestId, boolean keepOffset, int[] indices, long gameTime) {
        // Client calls and unknown ops are ignored.
        if (serverPlayer == null || op == null) return;
        if (op == SearchOp.SUBSCRIBE) {
            // A repeated SUBSCRIBE sends nothing; after a send failure clears mirrorSubscribed,
            // the next SUBSCRIBE sends a fresh full mirror.
            if (!mirrorSubscribed) { mirrorSubscribed = true; sendFullMirror(); }
            return;
        }
        // Pending fields are overwritten, so within one tick only the newest FILTER or CLEAR is
        // applied.
        pendingFilterRequestId = requestId; pendingFilterKeepOffset = keepOffset;
        pendingFilter = op == SearchOp.CLEAR ? null : sanitizeFilter(indices);
        pendingFilterIntent = true;
        if (lastAppliedFilterTick != gameTime) flushPendingFilter(gameTime);
    }

    private void flushPendingFilter(long gameTime) {
        // The replay in m_38946_ may reach here after the request was already applied, so this
        // check prevents a second ack.
        if (!pendingFilterIntent) return;
        pendingFilterIntent = false;
        lastAppliedFilterTick = gameTime;
        applyServerFilter(pendingFilterRequestId, pendingFilter, pendingFilterKeepOffset);
    }

    /**
     * Chunk limits: a chunk is closed before it would exceed 524288 estimated bytes or hold more
     * than 1024 entries.
     */
    public static final int MIRROR_CHUNK_BYTES = 524288;
    public static final int MIRROR_CHUNK_ENTRIES = 1024;
    /**
     * Entries whose encoded stack is larger than 32768 bytes are shrunk by mirrorEntry.
     */
    public static final int MIRROR_ENTRY_MAX_BYTES = 32 * 1024;
    /**
     * Capacity cap for the probe buffer in encodedSize; larger encodings fail and count as
     * oversized.
     */
    private static final int MIRROR_ENTRY_PROBE_BYTES = 2098176;
    /**
     * Incremented for each full mirror and each non-empty delta; the client stores the latest
     * value.
     */
    private int mirrorRevision;
    /** 服务器侧镜像（index → 上次发送的 stack），用于计算增量。 */
    @Nullable private ItemStack[] mirrorLastSent;
    @Nullable private SearchTransport searchTransportForGameTest;

    private int[] sanitizeFilter(int[] requested) {
        int size = bagContainer.m_6643_();
        // The size is read before the null check, but a null request simply yields an empty active
        // filter.
        if (requested == null) return new int[0];
        Set<Integer> out = new LinkedHashSet<>();
        // Keeps first-seen order and drops duplicates and out-of-range indices: size 27 and [3,
        // 99, 3, -1, 5] give [3, 5]. Stops once every cell is listed.
        for (int index : requested) {
            if (index >= 0 && index < size) out.add(index);
            if (out.size() >= size) break;
        }
        int[] result = new int[out.size()]; int cursor = 0;
        for (int index : out) result[cursor++] = index;
        return result;
    }

    private void applyServerFilter(int requestId,
                                   @Nullable int[] filter,
                                   boolean keepOffset) {
        // filter==null 表示清空；否则直接绑定宿主索引。
        this.serverFilter = filter;

        // With keepOffset, the current offset is clamped to the new maximum: offset 5 with a 2-row
        // filter and 6 visible rows becomes 0. Otherwise the view returns to the top.
        int offset = keepOffset ? Mth.m_14045_(rowOffsetData.m_6501_(), 0, maxRowOffset()) : 0;
        // The ack carries the new offset, so the client applies the filter and offset together
        // even before the separate offset packet arrives.
        transport().sendFilterAck(this, requestId, filter != null, offset,
            filter == null ? new int[0] : filter);
        // 先发偏移，再让可见窗口重新同步。
        boolean changed = offset != rowOffsetData.m_6501_(); rowOffsetData.m_6422_(offset);
        if (changed) sendRowOffsetAheadOfSlots(offset);
        // The window is resent even if the offset stayed, because the cells behind each slot
        // changed with the filter.
        invalidateVisibleWindowForRemote();
        m_38946_();
    }

    /** 分块发送整个容器的镜像。 */
    private void sendFullMirror() {
        int size = bagContainer.m_6643_();
        // The baseline is rebuilt from scratch, so deltas afterwards compare against exactly what
        // this pass sent.
        mirrorLastSent = new ItemStack[size]; Arrays.fill(mirrorLastSent, ItemStack.f_41583_);
        List<MirrorEntry> chunk = new ArrayList<>(); long chunkBytes = 0; boolean first = true;
        mirrorRevision++;
        for (int i = 0; i < size; i++) {
            ItemStack now = bagContainer.m_8020_(i); mirrorLastSent[i] = now.m_41777_();
            // Empty cells are recorded in the baseline but not sent; the client's reset array
            // starts empty anyway.
            if (now.m_41619_()) continue;
            MirrorEntry entry = mirrorEntry(i, now); long cost = encodedSize(entry.stack());
            // A chunk is closed only if it already has entries, so a single oversized entry still
            // goes out alone in its own chunk.
            if (!chunk.isEmpty() && (chunk.size() >= MIRROR_CHUNK_ENTRIES || chunkBytes + cost > MIRROR_CHUNK_BYTES)) {
                // The first chunk carries reset true; if a send fails, the mirror was already
                // disabled and the remaining chunks are dropped.
                if (!sendMirrorSafely(first, false, chunk)) return;
                first = false; chunk.clear(); chunkBytes = 0;
            }
            chunk.add(entry); chunkBytes += cost;
        }
        // The final chunk carries complete true; an empty container sends one empty chunk that is
        // both reset and complete.
        if (!sendMirrorSafely(first, true, chunk)) return;
        mirrorDirty = false;
    }

    /** 只发送变化的格子；增量过大时退回全量镜像。 */
    private void flushMirrorDelta() {
        // Cleared before the scan, so container changes made while sending mark it dirty again.
        if (serverPlayer == null || !mirrorSubscribed || !mirrorDirty) return;
        mirrorDirty = false;
        int size = bagContainer.m_6643_();
        // No baseline yet, or a container resize, forces a full mirror instead of a delta.
        if (mirrorLastSent == null || mirrorLastSent.length != size) { sendFullMirror(); return; }
        List<MirrorEntry> changed = new ArrayList<>(); long bytes = 0;
        for (int i = 0; i < size; i++) {
            ItemStack now = bagContainer.m_8020_(i);
            if (!ItemStack.m_41728_(now, mirrorLastSent[i])) {
                mirrorLastSent[i] = now.m_41777_(); MirrorEntry entry = mirrorEntry(i, now);
                changed.add(entry); bytes += encodedSize(entry.stack());
            }
        }
        if (changed.isEmpty()) return;
        mirrorRevision++;
        // An oversized delta is replaced by a full mirror, which increments the revision again and
        // resends every non-empty cell.
        if (bytes > MIRROR_CHUNK_BYTES || changed.size() > MIRROR_CHUNK_ENTRIES) sendFullMirror();
        else sendMirrorSafely(false, true, changed);
    }

    private static MirrorEntry mirrorEntry(int index, ItemStack stack) {
        // Empty stacks, stacks without a tag and stacks within the size limit are sent as copies.
        if (stack.m_41619_() || stack.m_41783_() == null || encodedSize(stack) <= MIRROR_ENTRY_MAX_BYTES) {
            return new MirrorEntry(index, stack.m_41777_());
        }
        // 过滤只需身份；NBT 过大时只保留名称，仍过大则只保留物品与数量。
        ItemStack searchOnly = new ItemStack(stack.m_41720_(), stack.m_41613_());
        searchOnly.m_41714_(stack.m_41786_());
        if (encodedSize(searchOnly) > MIRROR_ENTRY_MAX_BYTES) {
            searchOnly = new ItemStack(stack.m_41720_(), stack.m_41613_());
        }
        return new MirrorEntry(index, searchOnly);
    }

    private static int encodedSize(ItemStack stack) {
        // Every entry is charged 8 bytes on top of its encoding; an empty stack costs only those
        // 8.
        if (stack.m_41619_()) return 8;
        ByteBuf raw = Unpooled.buffer(64, MIRROR_ENTRY_PROBE_BYTES);
        try {
            // Writing past the buffer cap throws and lands in the catch, so a huge tag is measured
            // as oversized without growing memory further.
            new FriendlyByteBuf(raw).m_130055_(stack);
            return raw.readableBytes() + 8;
        } catch (RuntimeException | LinkageError exception) {
            // 无法编码时按超大处理。
            return Integer.MAX_VALUE / 4;
        } finally {
            // The probe buffer is released on every path, including failures.
            raw.release();
        }
    }

    private boolean sendMirrorSafely(boolean reset, boolean complete, List<MirrorEntry> entries) {
        try {
            // The list is copied because sendFullMirror clears and reuses its chunk list after
            // this call returns.
            transport().sendMirror(this, mirrorRevision, reset, complete, List.copyOf(entries));
            return true;
        } catch (RuntimeException | LinkageError exception) {
            // A failing transport turns off mirroring for this menu only; filters keep working.
            mirrorSubscribed = false; mirrorDirty = false;
            TeldavoCultivationMod.LOGGER.warn(
                "[teldavo_cultivation] storage bag search mirror disabled for {}: {}",
                serverPlayer == null ? "?" : serverPlayer.m_6302_(), exception.toString());
            return false;
        }
    }

    private SearchTransport transport() {
        // Precedence: the per-menu test transport, then the installed static one, then the no-op.
        if (searchTransportForGameTest != null) return searchTransportForGameTest;
        if (searchTransport != null) return searchTransport;
        return NO_TRANSPORT;
    }

    private static final SearchTransport NO_TRANSPORT = new SearchTransport() {
        public void sendMirror(StorageBagMenu menu, int revision, boolean reset, boolean complete, List<MirrorEntry> entries) {}
        public void sendFilterAck(StorageBagMenu menu, int requestId, boolean active, int rowOffset, int[] indices) {}
    };

    // ───── 客户端侧 ─────

    /** 客户端收到镜像包时调用。 */
    public void applyClientMirror(int revision, boolean reset, boolean complete, List<MirrorEntry> entries) {
        int size = bagContainer.m_6643_();
        // A reset packet or a size change starts a fresh array and marks it not ready; delta
        // packets update the existing array in place.
        if (clientMirror == null || clientMirror.length != size || reset) {
            clientMirror = new ItemStack[size];
            Arrays.fill(clientMirror, ItemStack.f_41583_);
            clientMirrorReady = false;
        }
        // Entries with indices outside the container are ignored.
        for (MirrorEntry entry : entries) if (entry.index() >= 0 && entry.index() < size) {
            clientMirror[entry.index()] = entry.stack() == null ? ItemStack.f_41583_ : entry.stack();
        }
        clientMirrorRevision = revision;
        // Readiness is set only by a complete packet, so a partly received full mirror stays not
        // ready.
        if (complete) clientMirrorReady = true;
    }

    public void applyClientFilterAck(int requestId, boolean active, int rowOffset, int[] indices) {
        // The indices are cloned so the caller's array can't alter the filter later.
        clientFilter = active ? indices.clone() : null;
        // Applies the offset through the same path as the server's data packet, id 1.
        m_7511_(ROW_OFFSET_DATA_ID, rowOffset);
        // Every ack replaces the filter, but only the ack for the newest request id ends the wait.
        if (requestId == clientPendingRequestId) { clientFilterPending = false; clientFilterPendingTicks = 0; }
    }

    public int beginClientFilterRequest() {
        // Ids count up from 0; the pending id starts at -1 so no ack matches before the first
        // request.
        int id = clientNextRequestId++;
        clientPendingRequestId = id;
        clientFilterPending = true;
        clientFilterPendingTicks = 0;
        return id;
    }

    public boolean clientFilterPending() { return clientFilterPending; }
    public boolean clientMirrorReady() { return clientMirrorReady; }
    public int clientMirrorRevision() { return clientMirrorRevision; }

    private boolean clientSubscribed;
    /** 仅首次调用返回 true。 */
    public boolean markClientSubscribed() {
        // Makes the client send its subscription only once per menu.
        if (clientSubscribed) return false;
        clientSubscribed = true; return true;
    }
    private String clientQuery = "";
    public String clientQuery() { return clientQuery; }
    public void setClientQuery(String query) { clientQuery = query == null ? "" : query; }
    private boolean clientFilterPending;
    private int clientFilterPendingTicks;
    private int clientPendingRequestId = -1, clientNextRequestId;
    @Nullable private ItemStack[] clientMirror;
    private boolean clientMirrorReady;
    private int clientMirrorRevision;
    public static final int CLIENT_FILTER_ACK_TIMEOUT_TICKS = 40;
    /**
     * Returns a copy, or an empty array when no filter is active.
     */
    public int[] clientFilterIndices() { return clientFilter == null ? new int[0] : clientFilter.clone(); }
    public ItemStack clientMirrorStack(int index) {
        // Out-of-range indices or a missing mirror give f_41583_ rather than throwing.
        return clientMirror != null && index >= 0 && index < clientMirror.length ? clientMirror[index] : ItemStack.f_41583_;
    }
    public int clientMirrorSize() { return clientMirror == null ? 0 : clientMirror.length; }

    @Override
    public void m_150399_(int slotId, int button, @NotNull ClickType clickType, @NotNull Player player) {
        // Clicks on a maid bag are dropped once the maid no longer validates.
        if (source == BagSource.MAID_EQUIPMENT && !m_6875_(player)) return;
        // 数字键或副手（button=40）交换不能换走灵袋本身。
        if (clickType == ClickType.SWAP && source == BagSource.INVENTORY) {
            int swapIndex = (button == 40) ? 40 : button;
            if (swapIndex == bagSlotIndex) return;
        }
        super.m_150399_(slotId, button, clickType, player);
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        if (source == BagSource.MAID_EQUIPMENT) {
            // The maid must still be alive, not removed, in the player's level, and the same
            // entity found under its id.
            if (maidSource == null || !maidSource.m_6084_() || maidSource.m_213877_()
                || maidSource.m_9236_() != player.m_9236_()
                || player.m_9236_().m_6815_(maidSource.m_19879_()) != maidSource) return false;
            // The client can't check ownership, so it accepts once the entity checks pass.
            if (player.m_9236_().f_46443_) return true;
            MaidCultivationState state = MaidCultivationAccess.find(maidSource);
            // The server also requires the player to be a valid owner and the maid's equipped bag
            // to be this exact stack.
            return player instanceof ServerPlayer owner && state != null
                && MaidCultivationAccess.validOwner(maidSource, owner)
                && state.data().getEquippedStorageBag() == bagStack;
        }
        // Non-maid sources fail once the stack is no longer a storage bag item.
        if (!(bagStack.m_41720_() instanceof StorageBagItem)) return false;
        if (source == BagSource.EQUIPMENT) {
            // Equipment bags also need the player to be allowed ordinary equipment and the slot to
            // still hold this exact stack.
            return EquipmentOwnerRules.canUseOrdinaryEquipment(player) && CultivationCapability.get(player)
                .map(data -> data.getEquipmentSlot(bagSlotIndex) == bagStack).orElse(false);
        }
        // Inventory bags stay valid only while the same stack object sits at bagSlotIndex.
        return bagSlotIndex >= 0 && bagSlotIndex < player.m_150109_().m_6643_()
            && player.m_150109_().m_8020_(bagSlotIndex) == bagStack;
    }

    @Override
    public void m_6877_(@NotNull Player player) {
        super.m_6877_(player);
        // Server-side only, the maid's open-menu flag is cleared and its state synced.
        if (source == BagSource.MAID_EQUIPMENT && maidSource != null && !player.m_9236_().f_46443_) {
            MaidCultivationAccess.setMenuOpen(maidSource, false);
            MaidCultivationAccess.sync(maidSource);
        }
        if (source == BagSource.EQUIPMENT && player instanceof ServerPlayer sp) {
            CapabilityEvents.syncToClient(sp);
        }
    }

    /**
     * Shift 点击：
     * - 灵袋窗口格 → 转入玩家背包
     * - 玩家背包 → 转入 {@link #bagContainer}，一件也放不进时不动。
     */
    @Override
    @NotNull
    public ItemStack m_7648_(@NotNull Player player, int index) {
        // Invalid indices and an invalidated maid menu move nothing.
        if (index < 0 || index >= f_38839_.size()
            || (source == BagSource.MAID_EQUIPMENT && !m_6875_(player))) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack current = slot.m_7993_();
        ItemStack original = current.m_41777_();

        int bagSlots = bagSlotCount();
        if (index < bagSlots) {
            // Window items go to the player slots, searched from the end of the range.
            if (!this.m_38903_(current, bagSlots, this.f_38839_.size(), true)) return ItemStack.f_41583_;
        } else {
            if (!StorageBagItem.isStorableInBag(current) || !fenceAccepts(current)) return ItemStack.f_41583_;
            // A copy is inserted so the returned remainder can be compared with the source count;
            // a remainder of equal size means nothing moved.
            ItemStack rest = bagContainer.m_19173_(current.m_41777_());
            if (rest.m_41613_() == current.m_41613_()) return ItemStack.f_41583_;
            // The slot keeps only what the container couldn't take.
            current.m_41764_(rest.m_41613_());
        }

        if (current.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        // Returning f_41583_ when nothing moved ends the caller's repeated shift-click loop.
        if (current.m_41613_() == original.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, current);
        return original;
    }

    /**
     * 可见窗口槽位：菜单中的位置固定，实际读写当前滚动窗口（或过滤结果）对应的容器格。
     */
    private class WindowedBagSlot extends Slot {
        /**
         * Fixed position in the window; the container cell is recomputed on every access.
         */
        private final int col;
        private final int rowInWindow;

        WindowedBagSlot(Container container, int col, int rowInWindow, int x, int y) {
            // The index passed to super is the unscrolled position; both index getters below
            // override it with the live cell.
            super(container, rowInWindow * gridCols + col, x, y);
            this.col = col;
            this.rowInWindow = rowInWindow;
        }

        /** 找出当前窗口对应的宿主槽索引。过滤态下查表，无过滤态用恒等算式。 */
        private int containerIndex() {
            // Row 2, col 4 with offset 3 and 9 columns gives cell 49; with a 40-hit filter that
            // cell is FILTER_HOLE, otherwise filter[49] is the real container index.
            int cell = (rowInWindow + rowOffset()) * gridCols + col;
            int[] filter = activeFilter();
            if (filter == null) return cell;
            // 超出过滤长度的格子返回 FILTER_HOLE（indexInRange 不接受，所以 slot 天然锁死）。
            return cell < filter.length ? filter[cell] : FILTER_HOLE;
        }

        /** 索引是否落在容器内；越界时只告警一次。 */
        private boolean indexInRange(int index) {
            // A filter hole is rejected without a warning; any other out-of-range index warns once
            // per menu.
            if (index == FILTER_HOLE && activeFilter() != null) return false;
            boolean inRange = index >= 0 && index < f_40218_.m_6643_();
            if (!inRange && !warnedWindowIndexOutOfRange) {
                warnedWindowIndexOutOfRange = true;
                TeldavoCultivationMod.LOGGER.warn(
                    "[teldavo_cultivation] storage bag window index {} is outside a container of {} "
                        + "(offset {}, cols {}); the cell stays blank until the next scroll resync",
                    index, f_40218_.m_6643_(), rowOffset(), gridCols);
            }
            return inRange;
        }

        @Override public int m_150661_() { return containerIndex(); }
        @Override public int getSlotIndex() { return containerIndex(); }

        @Override
        @NotNull
        public ItemStack m_7993_() {
            int index = containerIndex();
            // Holes and out-of-range cells read as f_41583_, so they look empty and hold nothing.
            return indexInRange(index) ? f_40218_.m_8020_(index) : ItemStack.f_41583_;
        }

        @Override
        public boolean m_6657_() { return !m_7993_().m_41619_(); }

        @Override
        public void m_5852_(@NotNull ItemStack stack) {
            int index = containerIndex();
            // Writes to a hole are discarded, but m_6654_ still runs.
            if (indexInRange(index)) f_40218_.m_6836_(index, stack);
            this.m_6654_();
        }

        @NotNull
        public ItemStack m_6201_(int amount) {
            int index = containerIndex();
            // Taking from a hole yields nothing and leaves the container untouched.
            return indexInRange(index) ? f_40218_.m_7407_(index, amount) : ItemStack.f_41583_;
        }

        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            // Rejects items the bag can't store, items its fence refuses, and placement into
            // holes.
            return StorageBagItem.isStorableInBag(stack) && fenceAccepts(stack) && indexInRange(containerIndex());
        }

        public boolean m_150651_(@NotNull Player player) { return this.m_8010_(player); }
    }

    /** 客户端只做单物品围栏判定；服务器按当前灵袋判定。 */
    private boolean fenceAccepts(ItemStack incoming) {
        // The client checks only the single-item fence; the server checks against the bag stack
        // itself.
        return serverPlayer == null ? StorageBagItem.fitsSingleItemFence(incoming)
            : StorageBagItem.acceptsIntoBag(bagStack, incoming);
    }
}
