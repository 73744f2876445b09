package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageCoreBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SyncStorageNetworkSnapshotPacket;
import com.teldavo.cultivation.registry.ModMenuTypes;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// 中文类注释：存储网络界面菜单，并支持可选的 3×3 合成面板。
// 默认 6 行可见；可选合成模式将可见行缩小到 4 以留出合成面板空间。
public final class StorageNetworkMenu extends AbstractContainerMenu {
    public static final int COLUMNS = 9;
    public static final int VISIBLE_ROWS = 6;
    public static final int CRAFTING_VISIBLE_ROWS = 4;
    public static final int SCROLLBAR_WIDTH = 14;
    /**
     * The server re-reads the world once every 20 calls of broadcastChanges, which is about once
     * per second when it is called every tick; explicit refreshView calls reset this countdown.
     */
    private static final int REFRESH_INTERVAL_TICKS = 20;
    private static final int SLOT_PX = 18;
    private static final int VIEW_LEFT = 8;
    private static final int VIEW_TOP = 22;
    private static final int VIEW_TO_INVENTORY_GAP = 14;
    private static final int CRAFT_TOP_GAP = 4;
    private static final int CRAFT_AREA_HEIGHT = 58;
    private static final int CRAFTING_BOTTOM_PADDING = 8;
    /**
     * Backs the network cells with one-count copies of the visible projection window. It is
     * rewritten on every fill, and players never write it because NetworkViewSlot refuses both
     * placement and pickup.
     */
    private final SimpleContainer view;
    /**
     * Link resolution and stillValid both read the block entity at this position on every call
     * instead of caching it.
     */
    private final BlockPos corePos;
    /**
     * Set only when the menu is built for a ServerPlayer; null marks the client-side instance, and
     * most server paths return early on it.
     */
    @Nullable
    private final ServerPlayer serverPlayer;
    /**
     * Synced values: the first visible row, the total row count, and two counters that the client
     * compares against a baseline it recorded when it sent a request.
     */
    private final DataSlot rowOffsetData = DataSlot.m_39401_();
    private final DataSlot totalRowsData = DataSlot.m_39401_();
    private final DataSlot scrollSyncData = DataSlot.m_39401_();
    private final DataSlot networkSlotActionSyncData = DataSlot.m_39401_();
    private final boolean craftingEnabled;
    private final int visibleRows;
    private final int visibleSlots;
    /**
     * Slot ids follow the order the slots are added: network cells, 36 player slots, then 9 grid
     * slots and the result slot. With crafting these are 0–35, 36–71, 72–80 and 81. Without
     * crafting they are 0–53 and 54–89, and the grid and result indices (90 and 99) lie past the
     * last slot.
     */
    private final int inventoryStart;
    private final int inventoryEnd;
    private final int craftGridStart;
    private final int craftResultIndex;
    private final TransientCraftingContainer craftingGrid;
    private final ResultContainer craftingResult = new ResultContainer();
    private int refreshTicks;
    /**
     * Each entry pairs a one-count sample with a total. The supplies and identity-key lists below
     * are parallel to it by index, and the total and index maps are keyed by item plus tag. On the
     * client it is replaced only after every chunk of a revision has arrived.
     */
    private List<StorageNetwork.Entry> networkSnapshot = List.of();
    private List<StorageNetworkRecipeTransferPlanner.Supply> networkSnapshotSupplies = List.of();
    private List<SearchIdentityKey> networkSnapshotIdentityKeys = List.of();
    private Map<SearchIdentityKey, Integer> networkSnapshotTotals = Map.of();
    private Map<SearchIdentityKey, Integer> networkSnapshotIndices = Map.of();
    /**
     * Keyed by stack instance rather than value, so a repeated lookup for the same view stack
     * costs one identity hash. It is cleared whenever snapshot metadata is rebuilt, so a cached
     * total never outlives its snapshot.
     */
    private final Map<ItemStack, Integer> visibleTotalLookupCache = new IdentityHashMap<>();
    /**
     * The server increments it on each content change; the client adopts the revision of the last
     * fully assembled snapshot. Search intents and network-slot actions must quote exactly this
     * value.
     */
    private long networkSnapshotRevision;
    private boolean networkSnapshotReady;
    private boolean networkLinked;
    /**
     * Starts true so the first broadcast on the server sends an initial snapshot.
     */
    private boolean snapshotDirty = true;
    /**
     * While set, grid writes made by applyRecipeTransferState do not recompute the crafting result
     * one slot at a time.
     */
    private boolean applyingRecipeTransfer;
    // 分块累积：收齐完整 revision 前绝不公开预览值。
    private long pendingSnapshotRevision = -1L;
    /**
     * Assembly state for pendingSnapshotRevision (-1 when none). The complete and linked flags of
     * the first chunk of a revision are fixed, and later chunks must carry the same flags.
     */
    private boolean pendingSnapshotComplete;
    private boolean pendingSnapshotLinked;
    private List<List<StorageNetwork.Entry>> pendingSnapshotChunks = List.of();
    private boolean[] pendingSnapshotReceived = new boolean[0];
    private long lastRecipeTransferTick = Long.MIN_VALUE;
    /**
     * When active, cachedProjection holds only the snapshot entries whose identity key is in
     * searchFilterIdentities. Scrolling and view filling always work over cachedProjection.
     */
    private boolean searchFilterActive;
    private Set<SearchIdentityKey> searchFilterIdentities = Set.of();
    private List<StorageNetwork.Entry> cachedProjection = List.of();
    private int searchFilterMatchingCount;
    /**
     * Starts at -1 so request id 0 is accepted; ids must strictly increase.
     */
    private int lastSearchIntentRequestId = -1;
    private long lastSearchIntentTick = Long.MIN_VALUE;
    /**
     * Only one scroll is applied per game tick; a later request in the same tick is parked in
     * pendingScrollOffset.
     */
    private long lastAppliedScrollTick = Long.MIN_VALUE;
    private boolean pendingScrollIntent;
    private int pendingScrollOffset;
    private long lastNetworkSlotActionTick = Long.MIN_VALUE;
    private boolean networkSlotRateLimitAckSent;
    /**
     * The fields from here through clientNetworkSlotActionSyncBaseline are used only by the client
     * instance: the search id allocator and the baselines for the two counters.
     */
    private int nextClientSearchRequestId;
    private boolean clientScrollPending;
    private int clientScrollSyncBaseline;
    private boolean clientNetworkSlotActionPending;
    private int clientNetworkSlotActionSyncBaseline;
    /**
     * Latest search acknowledgement the client has accepted; -1 means none yet.
     */
    private int searchAckRequestId = -1;
    private long searchAckSnapshotRevision = -1L;
    private SearchApplyStatus searchAckStatus = SearchApplyStatus.APPLIED;
    private int searchAckMatchingCount;

    public static StorageNetworkMenu fromNetwork(final int id, final Inventory inventory, final FriendlyByteBuf buf) {
        // Reads the core position and then the crafting flag, so the buffer must carry them in
        // that order.
        return new StorageNetworkMenu(id, inventory, buf.m_130135_(), buf.readBoolean());
    }

    public StorageNetworkMenu(final int id, final Inventory inventory, final BlockPos corePos) {
        this(id, inventory, corePos, false);
    }

    public StorageNetworkMenu(final int id, final Inventory inventory, final BlockPos corePos,
            final boolean craftingEnabled) {
        super(ModMenuTypes.STORAGE_NETWORK.get(), id);
        this.corePos = corePos;
        this.serverPlayer = inventory.f_35978_ instanceof ServerPlayer player ? player : null;
        this.craftingEnabled = craftingEnabled;
        // For example, enabling crafting gives visibleRows 4 and visibleSlots 36, so the inventory
        // spans 36–71, the grid starts at 72 and the result is at 81.
        this.visibleRows = visibleRowsFor(craftingEnabled);
        this.visibleSlots = COLUMNS * this.visibleRows;
        this.inventoryStart = this.visibleSlots;
        this.inventoryEnd = this.inventoryStart + 36;
        this.craftGridStart = this.inventoryEnd;
        this.craftResultIndex = this.craftGridStart + 9;
        this.view = new SimpleContainer(this.visibleSlots);
        this.craftingGrid = new TransientCraftingContainer(this, 3, 3);
        // Seeded with visibleRows so a fresh menu reports no scrolling until the first fill sets
        // the real count.
        this.totalRowsData.m_6422_(this.visibleRows);
        // Registering the DataSlots makes the base menu sync their values to the client whenever
        // it broadcasts changes.
        this.m_38895_(this.rowOffsetData);
        this.m_38895_(this.totalRowsData);
        this.m_38895_(this.scrollSyncData);
        this.m_38895_(this.networkSlotActionSyncData);
        final int inventoryTop = inventoryTopFor(craftingEnabled);
        // Network cells are added first so their slot ids equal view indices 0..visibleSlots-1,
        // which clicked and applyNetworkSlotAction rely on.
        for (int row = 0; row < this.visibleRows; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                this.m_38897_(
                        new NetworkViewSlot(this.view, row * COLUMNS + column, VIEW_LEFT + column * SLOT_PX,
                                VIEW_TOP + row * SLOT_PX));
            }
        }
        // Main rows use inventory indices 9–35 (COLUMNS + row*9 + column). The hotbar, indices
        // 0–8, sits 58 px below inventoryTop, which is 4 px under the three 18 px rows.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                this.m_38897_(new Slot(inventory, COLUMNS + row * COLUMNS + column, VIEW_LEFT + column * SLOT_PX,
                        inventoryTop + row * SLOT_PX));
            }
        }
        for (int column = 0; column < COLUMNS; column++) {
            this.m_38897_(new Slot(inventory, column, VIEW_LEFT + column * SLOT_PX, inventoryTop + CRAFT_AREA_HEIGHT));
        }
        if (craftingEnabled) {
            // The grid starts at x 26. The result slot sits at x 112 (26 + 72 + 14), level with
            // the middle grid row.
            final int gridLeft = 26;
            final int craftTop = craftTopFor(true);
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    this.m_38897_(
                            new Slot(this.craftingGrid, row * 3 + column, gridLeft + column * SLOT_PX,
                                    craftTop + row * SLOT_PX));
                }
            }
            this.m_38897_(new ResultSlot(
                    inventory.f_35978_, this.craftingGrid, this.craftingResult, 0,
                    gridLeft + 72 + 14, craftTop + SLOT_PX));
        }
        // On the server this fills the view and sends the first snapshot at once; on the client it
        // returns immediately.
        this.refreshView();
    }

    public int rowOffset() {
        return this.rowOffsetData.m_6501_();
    }

    public int totalRows() {
        // Never less than visibleRows, so maxRowOffset is 0 for short lists; for example, 10 total
        // rows with 6 visible allow offsets 0–4.
        return Math.max(this.visibleRows, this.totalRowsData.m_6501_());
    }

    public int maxRowOffset() {
        return Math.max(0, this.totalRows() - this.visibleRows);
    }

    public boolean isScrollable() {
        return this.totalRows() > this.visibleRows;
    }

    /**
     * 每次滚动动作递增一次。即使被服务器夹紧为相同 rowOffset，也能向 client
     * 证明“此 menu 已消费该滚轮动作”，从而结束 pending projection 预览本身。
     */
    public int scrollSyncRevision() {
        return this.scrollSyncData.m_6501_();
    }

    /** Marks a client scroll prediction as pending until the scroll sync revision changes. */
    public void beginClientScrollIntent() {
        this.clientScrollPending = true;
        this.clientScrollSyncBaseline = this.scrollSyncData.m_6501_();
    }

    /** Releases the pending wheel prediction as soon as the DataSlot consumes it. */
    public boolean clientScrollPending() {
        // Tests for inequality rather than greater-than, so the release still works if the counter
        // wraps. The flag is cleared lazily, only when this method is called.
        if (this.clientScrollPending
                && this.scrollSyncData.m_6501_() != this.clientScrollSyncBaseline) {
            this.clientScrollPending = false;
        }
        return this.clientScrollPending;
    }

    /**
     * 每次处理网络格点击请求递增一次。包括 server no-op 在内，revision 到达时
     * 证明 networkTotal 已 authoritative，客户端可解除 frozen projection。
     */
    public int networkSlotActionSyncRevision() {
        return this.networkSlotActionSyncData.m_6501_();
    }

    /** Marks a client network-slot action as pending until the action sync revision changes. */
    public void beginClientNetworkSlotAction() {
        this.clientNetworkSlotActionPending = true;
        this.clientNetworkSlotActionSyncBaseline = this.networkSlotActionSyncData.m_6501_();
    }

    /** Releases the pending slot-action freeze as soon as the DataSlot consumes it. */
    public boolean clientNetworkSlotActionPending() {
        // Uses the same inequality test as clientScrollPending, so a 15-bit wrap of the
        // slot-action counter still releases the freeze.
        if (this.clientNetworkSlotActionPending
                && this.networkSlotActionSyncData.m_6501_()
                != this.clientNetworkSlotActionSyncBaseline) {
            this.clientNetworkSlotActionPending = false;
        }
        return this.clientNetworkSlotActionPending;
    }

    public void setRowOffset(final int offset) {
        // Any explicit offset supersedes a deferred wheel intent. If the clamped value equals the
        // current one, the server forces a full resync so that a client which predicted another
        // offset is corrected. Otherwise the new offset is republished from the cached projection
        // without re-filtering.
        this.pendingScrollIntent = false;
        // For example, with maxRowOffset 4, an offset of 9 becomes 4 and -3 becomes 0.
        final int clamped = Math.max(0, Math.min(offset, this.maxRowOffset()));
        if (clamped == this.rowOffsetData.m_6501_()) {
            if (this.serverPlayer != null) {
                this.m_182423_();
            }
            return;
        }
        this.rowOffsetData.m_6422_(clamped);
        if (this.serverPlayer != null) {
            this.publishCachedProjection();
        }
    }

    /**
     * 接收 server-bound scroll 的最新 rowOffset；同一 tick 内的后续请求只记录偏移，
     * 留待下一 tick 的 broadcastChanges 合并应用。
     */
    public boolean queueScrollIntent(final int offset, final long gameTime) {
        // Client instances and negative times are rejected. The offset is always recorded. The
        // first intent in a tick is applied at once; later ones in the same tick overwrite
        // pendingScrollOffset and are applied by flushPendingScrollIntent on a later tick. Returns
        // true only when the offset was applied now.
        if (this.serverPlayer == null || gameTime < 0L) {
            return false;
        }
        this.pendingScrollOffset = offset;
        if (this.lastAppliedScrollTick == gameTime) {
            this.pendingScrollIntent = true;
            return false;
        }
        this.pendingScrollIntent = false;
        this.lastAppliedScrollTick = gameTime;
        this.applyCachedScrollOffset(offset);
        // The counter advances even when clamping leaves the offset unchanged, and that advance is
        // what ends the client's pending scroll prediction.
        this.advanceScrollSyncRevision();
        this.publishCachedProjection();
        return true;
    }

    public static int imageWidth() {
        // The width is fixed at 192 px in both layouts; the height depends on the crafting flag.
        return 192;
    }

    public static int imageHeight() {
        return menuImageHeightFor(false);
    }

    public int menuImageHeight() {
        return menuImageHeightFor(this.craftingEnabled);
    }

    public static int inventoryTopFor(final boolean craftingEnabled) {
        if (craftingEnabled) {
            // With crafting this is craftTop 98 + 58 = 156; without it, 22 + 6*18 + 14 = 144.
            return craftTopFor(true) + CRAFT_AREA_HEIGHT;
        }
        return VIEW_TOP + VISIBLE_ROWS * SLOT_PX + VIEW_TO_INVENTORY_GAP;
    }

    public static int visibleRowsFor(final boolean craftingEnabled) {
        return craftingEnabled ? CRAFTING_VISIBLE_ROWS : VISIBLE_ROWS;
    }

    private static int craftTopFor(final boolean craftingEnabled) {
        // Places the panel below the visible rows plus a 4 px gap; with crafting this is 22 + 4*18
        // + 4 = 98.
        return VIEW_TOP + visibleRowsFor(craftingEnabled) * SLOT_PX + CRAFT_TOP_GAP;
    }

    private static int menuImageHeightFor(final boolean craftingEnabled) {
        // Gives 144 + 72 + 12 = 228 without crafting and 156 + 72 + 8 = 236 with it.
        return inventoryTopFor(craftingEnabled) + 72 + (craftingEnabled ? CRAFTING_BOTTOM_PADDING : 12);
    }

    public static int scrollbarLeft() {
        // Right-aligned with a 2 px margin: 192 - 14 - 2 = 176.
        return imageWidth() - SCROLLBAR_WIDTH - 2;
    }

    public static int scrollbarTrackHeight(final int visibleRows) {
        // Adds a 1 px border at the top and bottom, and treats a negative row count as zero; for
        // example, 6 rows give 110.
        return Math.max(0, visibleRows) * SLOT_PX + 2;
    }

    public static int scrollbarThumbHeight(final int visibleRows, final int totalRows) {
        // The thumb is proportional to the visible fraction, at least 12 px unless the inner track
        // is smaller, and never taller than the inner track. With 6 visible of 20 rows: track 110,
        // inner 108, 110*6/20 = 33. With 3 rows of 6 visible, the denominator is raised to 6, so
        // the thumb fills all 108 px.
        final int trackHeight = scrollbarTrackHeight(visibleRows);
        final int innerHeight = Math.max(0, trackHeight - 2);
        if (innerHeight == 0) {
            return 0;
        }
        final int denominator = Math.max(Math.max(1, visibleRows), totalRows);
        final int proportional = trackHeight * Math.max(0, visibleRows) / denominator;
        return Math.min(innerHeight, Math.max(Math.min(12, innerHeight), proportional));
    }

    public static int scrollbarThumbTopOffset(final int visibleRows, final int totalRows, final int rowOffset) {
        final int thumbHeight = scrollbarThumbHeight(visibleRows, totalRows);
        final int travel = Math.max(0, scrollbarTrackHeight(visibleRows) - 2 - thumbHeight);
        // Travel is the inner track minus the thumb. With 6 visible of 20 rows: travel 108 - 33 =
        // 75, maxOffset 14, and offset 7 gives 1 + 75*7/14 = 38. When nothing can scroll, it
        // returns 1, the top of the inner track.
        final int maxOffset = Math.max(0, totalRows - visibleRows);
        if (travel == 0 || maxOffset == 0) {
            return 1;
        }
        final int clamped = Math.max(0, Math.min(rowOffset, maxOffset));
        return 1 + travel * clamped / maxOffset;
    }

    /**
     * 纯函数指针映射：以实际 thumb 高度固定
     * {@code travel=track-2-thumb}、{@code maxOffset=max-visible}；四舍五入到最近的行偏移。
     */
    public static int scrollbarRowOffsetForPointer(final int visibleRows, final int totalRows, final double pointerY,
            final double trackTop, final double grabOffset) {
        final int thumbHeight = scrollbarThumbHeight(visibleRows, totalRows);
        final int travel = Math.max(0, scrollbarTrackHeight(visibleRows) - 2 - thumbHeight);
        final int maxOffset = Math.max(0, totalRows - visibleRows);
        if (travel == 0 || maxOffset == 0) {
            return 0;
        }
        final double innerTop = trackTop + 1.0;
        // Clamps the thumb's top edge into [innerTop, innerTop + travel] before mapping.
        // Continuing the example above, with trackTop 0 a pointer minus grab of 38.5 gives
        // (37.5)*14/75 = 7.0, which rounds to row 7.
        final double thumbTop = Math.max(innerTop, Math.min(pointerY - grabOffset, innerTop + travel));
        return (int) Math.round((thumbTop - innerTop) * maxOffset / travel);
    }

    /**
     * 滚动条拖动/点击：按下 thumb 且 pointer 移动未超过 0.5 px 时回放（夹紧后的）press offset；
     * 否则按 pointer-Y 独立映射。
     */
    public static int scrollbarRowOffsetForDrag(final int visibleRows, final int totalRows,
            final int pressedOffset, final double pointerY, final double trackTop, final double grabOffset,
            final boolean pressedThumb, final double pressPointerY) {
        final int maxOffset = Math.max(0, totalRows - visibleRows);
        // Replays the pressed offset when the pointer has moved less than 0.5 px, so a plain click
        // on the thumb is not shifted by rounding. It is clamped against the current totalRows.
        if (pressedThumb && Math.abs(pointerY - pressPointerY) < 0.5) {
            return Math.max(0, Math.min(pressedOffset, maxOffset));
        }
        return scrollbarRowOffsetForPointer(visibleRows, totalRows, pointerY, trackTop, grabOffset);
    }

    public boolean isCraftingEnabled() {
        return this.craftingEnabled;
    }

    public int craftTop() {
        return craftTopFor(this.craftingEnabled);
    }

    public int visibleRows() {
        return this.visibleRows;
    }

    public int visibleSlotCount() {
        return this.visibleSlots;
    }

    public int inventoryStart() {
        return this.inventoryStart;
    }

    public int inventoryEnd() {
        return this.inventoryEnd;
    }

    public int craftGridStart() {
        return this.craftGridStart;
    }

    public int craftResultIndex() {
        return this.craftResultIndex;
    }

    // 当前网络样本快照。
    public List<StorageNetwork.Entry> networkSnapshot() {
        return this.networkSnapshot;
    }

    /**
     * Returns the snapshot total for the stack's item and tag; results are cached per stack instance.
     */
    public int networkTotalFor(final ItemStack stack) {
        // Null or empty stacks give 0. The lookup uses a borrowed key, so no tag is copied, and
        // reads the summed total for every entry sharing item and tag: two entries of the same
        // item and tag with totals 40 and 30 give 70. Stacks with no match cache 0 as well.
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        final Integer cached = this.visibleTotalLookupCache.get(stack);
        if (cached != null) {
            return cached;
        }
        final int total = this.networkSnapshotTotals.getOrDefault(SearchIdentityKey.borrowed(stack), 0);
        this.visibleTotalLookupCache.put(stack, total);
        return total;
    }

    /** Projected stack -> {@link #networkSnapshot()} index resolver; -1 when absent. */
    public int networkSnapshotIndexFor(final ItemStack stack) {
        // Resolves to the first snapshot index for that item and tag, because indices are recorded
        // with putIfAbsent.
        if (stack == null || stack.m_41619_()) {
            return -1;
        }
        return this.networkSnapshotIndices.getOrDefault(SearchIdentityKey.borrowed(stack), -1);
    }

    /** Registry id/count/tag hash fingerprint of a stack; empty stacks map to (-1, 0, 0). */
    public static CarriedFingerprint carriedFingerprint(final ItemStack stack) {
        // The (-1, 0, 0) form is the only one isValidCarriedFingerprint accepts for an empty hand.
        // A non-empty stack uses the item registry's numeric id, the stack count and the tag hash,
        // which is 0 when there is no tag because of Objects.hashCode.
        if (stack == null || stack.m_41619_()) {
            return new CarriedFingerprint(-1, 0, 0);
        }
        return new CarriedFingerprint(
                BuiltInRegistries.f_257033_.m_7447_(stack.m_41720_()),
                stack.m_41613_(),
                Objects.hashCode(stack.m_41783_()));
    }

    public long networkSnapshotRevision() {
        return this.networkSnapshotRevision;
    }

    public boolean networkSnapshotReady() {
        return this.networkSnapshotReady;
    }

    public boolean isNetworkLinked() {
        return this.networkLinked;
    }

    public int searchAckRequestId() {
        return this.searchAckRequestId;
    }

    public long searchAckSnapshotRevision() {
        return this.searchAckSnapshotRevision;
    }

    public SearchApplyStatus searchAckStatus() {
        return this.searchAckStatus;
    }

    public int searchAckMatchingCount() {
        return this.searchAckMatchingCount;
    }

    public int allocateSearchRequestId() {
        // Ids start at 0 and strictly increase; throwing here keeps the counter from wrapping to a
        // negative value.
        if (this.nextClientSearchRequestId == Integer.MAX_VALUE) {
            throw new IllegalStateException("Storage search request id exhausted");
        }
        return this.nextClientSearchRequestId++;
    }

    public boolean hasAllocatedSearchRequest() {
        // Becomes true once an id has been handed out or an acknowledgement has advanced the
        // counter.
        return this.nextClientSearchRequestId > 0;
    }

    /** Accepts only forward ids. Duplicate and same-id replay is valid; older ids are not. */
    public void applySearchAcknowledgement(
            final int requestId,
            final long revision,
            final SearchApplyStatus status,
            final int matchingCount) {
        // Malformed acknowledgements are ignored.
        if (requestId < 0 || revision < 0L || status == null || matchingCount < 0) {
            return;
        }
        // An acknowledgement for an id the client has not yet allocated moves the allocator past
        // it. For example, next 3 and ack 7 give next 8, so later requests are not rejected as
        // OLD_REQUEST. At MAX_VALUE the counter stays there, so the next allocation throws.
        if (requestId >= this.nextClientSearchRequestId) {
            if (requestId == Integer.MAX_VALUE) {
                this.nextClientSearchRequestId = Integer.MAX_VALUE;
            } else {
                this.nextClientSearchRequestId = requestId + 1;
            }
        }
        // An equal id overwrites, so a replayed acknowledgement refreshes the stored revision,
        // status and count.
        if (requestId < this.searchAckRequestId) {
            return;
        }
        this.searchAckRequestId = requestId;
        this.searchAckSnapshotRevision = revision;
        this.searchAckStatus = status;
        this.searchAckMatchingCount = matchingCount;
    }

    /**
     * Applies a client-selected projected-index mask against the current server snapshot.
     * raw {@link ItemStack} value 永不进入 projection；empty request 必须携空 mask。
     */
    public SearchApplyResult applySearchFilterIntent(
            final int requestId,
            final long baseRevision,
            final boolean active,
            final long[] matchingWords,
            final long gameTime) {
        // The request id is stored before any later check. A request then rejected as
        // rate-limited, not linked, not ready, stale or invalid still uses up its id, and
        // resending that same id returns OLD_REQUEST.
        if (this.serverPlayer == null || requestId < 0 || baseRevision < 0L || matchingWords == null) {
            return this.searchResult(SearchApplyStatus.INVALID);
        }
        if (requestId <= this.lastSearchIntentRequestId) {
            return this.searchResult(SearchApplyStatus.OLD_REQUEST);
        }
        this.lastSearchIntentRequestId = requestId;
        // Clearing skips the rate limit and the link, readiness and revision checks, and it must
        // carry no words. It returns to the unfiltered snapshot at row 0. It publishes only when
        // the filter was on, the view was scrolled, or a deferred scroll was cancelled; a
        // cancelled scroll also bumps the scroll counter so the client stops waiting.
        if (!active) {
            if (matchingWords.length != 0) {
                return this.searchResult(SearchApplyStatus.INVALID);
            }
            final boolean projectionChanged = this.searchFilterActive || this.rowOffsetData.m_6501_() != 0;
            final boolean cancelledDeferredScroll = this.pendingScrollIntent;
            this.searchFilterActive = false;
            this.searchFilterIdentities = Set.of();
            this.searchFilterMatchingCount = 0;
            this.cachedProjection = this.networkSnapshot;
            this.pendingScrollIntent = false;
            this.rowOffsetData.m_6422_(0);
            if (cancelledDeferredScroll) {
                this.advanceScrollSyncRevision();
            }
            if (projectionChanged || cancelledDeferredScroll) {
                this.publishCachedProjection();
            }
            return new SearchApplyResult(SearchApplyStatus.APPLIED, this.networkSnapshotRevision, 0);
        }
        // Applied filters are limited to one per 10 ticks: after an accepted request at tick 100,
        // a request at 105 is refused and one at 110 is allowed. The tick is recorded before the
        // link, readiness and revision checks.
        if (this.lastSearchIntentTick != Long.MIN_VALUE
                && gameTime < this.lastSearchIntentTick + 10L) {
            return this.searchResult(SearchApplyStatus.RATE_LIMITED);
        }
        this.lastSearchIntentTick = gameTime;
        if (!this.networkLinked) {
            return this.searchResult(SearchApplyStatus.NOT_LINKED);
        }
        if (!this.networkSnapshotReady) {
            return this.searchResult(SearchApplyStatus.NOT_READY);
        }
        // Bit i means snapshot index i, so the mask is only meaningful against the exact revision
        // the client filtered.
        if (baseRevision != this.networkSnapshotRevision) {
            return this.searchResult(SearchApplyStatus.STALE_SNAPSHOT);
        }
        final int entryCount = this.networkSnapshot.size();
        // One bit per entry: 70 entries need 2 words, and 0 entries allow only an empty mask. The
        // 512-word cap limits masks to 32768 entries. Fewer words than expected are allowed, and
        // the missing high indices count as unselected.
        final int expectedWords = (entryCount + 63) / 64;
        if (matchingWords.length > 512
                || matchingWords.length > expectedWords
                || hasOutOfRangeBits(matchingWords, entryCount)) {
            return this.searchResult(SearchApplyStatus.INVALID);
        }
        // BitSet.valueOf reads bit 0 of word 0 as index 0, so set bits map straight onto snapshot
        // indices. They are turned into identity keys so the filter follows item and tag when
        // later snapshots reorder or change entries.
        final BitSet selected = BitSet.valueOf(matchingWords);
        final Set<SearchIdentityKey> identities = new HashSet<>();
        for (int index = selected.nextSetBit(0); index >= 0; index = selected.nextSetBit(index + 1)) {
            identities.add(this.networkSnapshotIdentityKeys.get(index));
            // Stops before index + 1 would overflow.
            if (index == Integer.MAX_VALUE) {
                break;
            }
        }
        final Set<SearchIdentityKey> acceptedIdentities = Set.copyOf(identities);
        // The projection is rebuilt only when the filter was off, the view was scrolled, or the
        // identity set differs; reapplying the same set at row 0 publishes nothing.
        final boolean projectionChanged = !this.searchFilterActive
                || this.rowOffsetData.m_6501_() != 0
                || !this.searchFilterIdentities.equals(acceptedIdentities);
        this.searchFilterActive = true;
        this.searchFilterIdentities = acceptedIdentities;
        if (projectionChanged) {
            this.rebuildCachedProjection();
        }
        final boolean cancelledDeferredScroll = this.pendingScrollIntent;
        this.pendingScrollIntent = false;
        this.rowOffsetData.m_6422_(0);
        if (cancelledDeferredScroll) {
            this.advanceScrollSyncRevision();
        }
        if (projectionChanged || cancelledDeferredScroll) {
            this.publishCachedProjection();
        }
        return new SearchApplyResult(
                SearchApplyStatus.APPLIED, this.networkSnapshotRevision, this.searchFilterMatchingCount);
    }

    private SearchApplyResult searchResult(final SearchApplyStatus status) {
        // Rejections report the current revision and the active filter's match count (0 when no
        // filter is active), so the client can compare with its own state.
        return new SearchApplyResult(
                status, this.networkSnapshotRevision,
                this.searchFilterActive ? this.searchFilterMatchingCount : 0);
    }

    /**
     * 只在 word 数量达到 entryCount 所需时检查最后一个 word 中超出 entryCount 的高位；
     * word 数量上限由调用方另行校验。
     */
    private static boolean hasOutOfRangeBits(final long[] words, final int entryCount) {
        // An empty mask has nothing to check.
        if (words.length == 0) {
            return false;
        }
        final int expectedWords = (entryCount + 63) / 64;
        // With fewer words than entryCount needs, every bit of the last word is a valid index.
        if (words.length < expectedWords) {
            return false;
        }
        // Only the last word can hold indices past the end. With 70 entries, bits 6–63 of word 1
        // (indices 70–127) must be zero. With exactly 64 entries, usedInLastWord is 0 and every
        // bit is valid.
        final int usedInLastWord = entryCount & 63;
        if (usedInLastWord == 0) {
            return false;
        }
        return (words[words.length - 1] >>> usedInLastWord) != 0L;
    }

    /**
     * 配方转移可用的供给：合成格、玩家背包，以及快照就绪且已链接时的网络快照。
     */
    public List<StorageNetworkRecipeTransferPlanner.Supply> recipeTransferSupplies() {
        // Supplies are ordered grid first, then player inventory, then network. The network part
        // is added only when the snapshot is both ready and linked, and the returned list is
        // unmodifiable.
        final List<StorageNetworkRecipeTransferPlanner.Supply> supplies = new ArrayList<>();
        if (this.craftingEnabled) {
            for (int index = 0; index < this.craftingGrid.m_6643_(); index++) {
                final ItemStack stack = this.craftingGrid.m_8020_(index);
                if (!stack.m_41619_()) {
                    supplies.add(new StorageNetworkRecipeTransferPlanner.Supply(stack, stack.m_41613_()));
                }
            }
        }
        // Iterates the menu's 36 player slots by slot index, so both layouts are covered.
        for (int index = this.inventoryStart; index < this.inventoryEnd; index++) {
            final ItemStack stack = this.f_38839_.get(index).m_7993_();
            if (!stack.m_41619_()) {
                supplies.add(new StorageNetworkRecipeTransferPlanner.Supply(stack, stack.m_41613_()));
            }
        }
        if (this.networkSnapshotReady && this.networkLinked) {
            supplies.addAll(this.networkSnapshotSupplies);
        }
        return List.copyOf(supplies);
    }

    public void applyNetworkSnapshotChunk(
            final long revision,
            final boolean complete,
            final boolean linked,
            final int chunkIndex,
            final int chunkCount,
            final List<StorageNetwork.Entry> entries) {
        // Drops chunks for a revision older than the applied or pending one, and chunks for the
        // already-applied revision unless that revision is still pending. Bad indices or counts
        // are dropped too. For example, with revision 5 applied and nothing pending, a late chunk
        // of 5 is dropped, while chunk 0 of 2 for revision 6 starts assembly.
        if (revision < this.networkSnapshotRevision
                || (revision == this.networkSnapshotRevision
                && this.pendingSnapshotRevision != revision)
                || (this.pendingSnapshotRevision >= 0L
                && revision < this.pendingSnapshotRevision)
                || chunkCount <= 0 || chunkIndex < 0 || chunkIndex >= chunkCount) {
            return;
        }
        // A new revision or a different chunk count discards any partial chunks and starts over,
        // taking this chunk's complete and linked flags.
        if (revision != this.pendingSnapshotRevision
                || this.pendingSnapshotChunks.size() != chunkCount) {
            this.pendingSnapshotRevision = revision;
            this.pendingSnapshotComplete = complete;
            this.pendingSnapshotLinked = linked;
            this.pendingSnapshotChunks = new ArrayList<>(chunkCount);
            for (int index = 0; index < chunkCount; index++) {
                this.pendingSnapshotChunks.add(null);
            }
            this.pendingSnapshotReceived = new boolean[chunkCount];
        }
        // Chunks whose flags disagree with the first chunk of the revision are dropped.
        if (this.pendingSnapshotComplete != complete
                || this.pendingSnapshotLinked != linked) {
            return;
        }
        this.pendingSnapshotChunks.set(chunkIndex, List.copyOf(entries));
        this.pendingSnapshotReceived[chunkIndex] = true;
        // Waits until every index has arrived; a repeated chunk simply overwrites its earlier
        // copy.
        for (final boolean received : this.pendingSnapshotReceived) {
            if (!received) {
                return;
            }
        }
        // Chunks are concatenated in index order, so arrival order does not matter.
        final List<StorageNetwork.Entry> combined = new ArrayList<>();
        for (final List<StorageNetwork.Entry> chunk : this.pendingSnapshotChunks) {
            combined.addAll(chunk);
        }
        this.networkSnapshot = List.copyOf(combined);
        this.networkSnapshotSupplies = combined.stream()
                .map(entry -> new StorageNetworkRecipeTransferPlanner.Supply(
                        entry.sample(), entry.total()))
                .toList();
        // Totals and indices are rebuilt before the revision and ready flag change, so readers see
        // matching metadata.
        this.rebuildNetworkSnapshotMetadata();
        this.networkSnapshotRevision = revision;
        this.networkSnapshotReady = complete;
        this.networkLinked = linked;
        // Resets the buffer so that chunks of the revision just applied are refused afterwards.
        this.pendingSnapshotRevision = -1L;
        this.pendingSnapshotChunks = List.of();
        this.pendingSnapshotReceived = new boolean[0];
    }

    public boolean tryBeginRecipeTransfer(final long gameTime) {
        // At most one transfer per 2 ticks: after an accepted transfer at tick 50, tick 51 is
        // refused and tick 52 is allowed. Only accepted attempts record the tick.
        if (this.lastRecipeTransferTick != Long.MIN_VALUE
                && gameTime < this.lastRecipeTransferTick + 2L) {
            return false;
        }
        this.lastRecipeTransferTick = gameTime;
        return true;
    }

    List<ItemStack> copyCraftingGrid() {
        final List<ItemStack> stacks = new ArrayList<>(9);
        for (int index = 0; index < 9; index++) {
            // Each grid stack is copied, so callers can plan without touching the live grid.
            stacks.add(this.craftingGrid.m_8020_(index).m_41777_());
        }
        return stacks;
    }

    TransientCraftingContainer craftingGridForRecipeTransfer() {
        return this.craftingGrid;
    }

    /** Validates the state dimensions before any stack is applied. */
    void applyRecipeTransferState(
            final List<ItemStack> playerInventory,
            final List<ItemStack> grid) {
        // Checks the dimensions before any write, so a malformed state changes nothing.
        if (this.serverPlayer == null || playerInventory.size() != 36 || grid.size() != 9) {
            throw new IllegalArgumentException("Invalid recipe transfer state dimensions");
        }
        this.applyingRecipeTransfer = true;
        try {
            for (int index = 0; index < 36; index++) {
                // Indices 0–35 of the player inventory cover the hotbar and main rows. Each stack
                // is copied, so the caller's list is not shared. The flag is reset in finally even
                // if a write throws; refreshAfterRecipeTransfer recomputes the result once
                // afterwards.
                this.serverPlayer.m_150109_().m_6836_(index, playerInventory.get(index).m_41777_());
            }
            for (int index = 0; index < 9; index++) {
                this.craftingGrid.m_6836_(index, grid.get(index).m_41777_());
            }
            this.serverPlayer.m_150109_().m_6596_();
        } finally {
            this.applyingRecipeTransfer = false;
        }
    }

    void refreshAfterRecipeTransfer() {
        // The crafting result is recomputed first, then the view is re-read and synced, so the
        // client receives both after a transfer.
        this.refreshCraftingResult();
        this.refreshView();
    }

    // ---- 链接句柄 ----

    /** 仅在链接完整时返回 handler；否则返回 null。 */
    @Nullable
    private List<IItemHandler> handlers() {
        final HandlerResolution resolution = this.resolveHandlers();
        // Returns handlers only when the link is both present and fully enumerated; every other
        // case is null.
        return resolution != null && resolution.linked && resolution.complete ? resolution.handlers : null;
    }

    private HandlerResolution resolveHandlers() {
        // Null means there is no server context, as on the client. A missing core or a plate
        // without an active storage formation gives not-linked but complete, a definite "no link".
        // A failure while listing handlers or reading the treasury link gives linked but
        // incomplete, which every caller treats as unusable.
        if (this.serverPlayer == null || !(this.serverPlayer.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        if (!(level.m_7702_(this.corePos) instanceof StorageCoreBlockEntity core)) {
            return new HandlerResolution(List.of(), false, true, null);
        }
        final FormationCorePlateBlockEntity plate = core.activePlate();
        if (plate == null || !plate.hasActiveFormation(FormationType.STORAGE)) {
            return new HandlerResolution(List.of(), false, true, null);
        }
        // Takes an immutable copy of the plate position before it is passed on.
        final BlockPos platePos = core.platePos().m_7949_();
        try {
            return new HandlerResolution(
                StorageNetwork.linkedHandlers(level, platePos, plate),
                true,
                true,
                SectSavedData.get(level).treasurySectIdForLinkedStoragePlate(level, platePos));
        } catch (final RuntimeException | LinkageError error) {
            return new HandlerResolution(List.of(), true, false, null);
        }
    }

    /** Server-only authoritative handler enumeration for recipe transfer preflight/commit. */
    @Nullable
    List<IItemHandler> serverHandlersForRecipeTransfer() {
        final HandlerResolution resolution = this.resolveHandlers();
        return resolution != null && resolution.linked && resolution.complete
                ? resolution.handlers : null;
    }

    /** Recipe transfer preflight reuses the one complete-or-fail-closed link decision above. */
    @Nullable
    ServerStorageAccess serverStorageAccessForRecipeTransfer() {
        final HandlerResolution resolution = this.resolveHandlers();
        // Same linked-and-complete rule as handlers(), plus the treasury sect id so that a
        // withdrawal can be reported.
        return resolution != null && resolution.linked && resolution.complete
                ? new ServerStorageAccess(resolution.handlers, resolution.treasurySectId) : null;
    }

    /**
     * 网络取出成功后，若存储板链接到宗门库房，则触发库房失窃处理。
     */
    void reportSuccessfulNetworkWithdrawal(@Nullable final String treasurySectId, final int withdrawn) {
        // Does nothing for zero withdrawals, storage without a treasury link, or client menus.
        if (treasurySectId == null || withdrawn <= 0 || this.serverPlayer == null
                || !(this.serverPlayer.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        SectSavedData.get(level).triggerTreasuryTheft(level, treasurySectId, this.serverPlayer);
    }

    /** 立即从世界重新读取网络内容并同步。 */
    public void refreshView() {
        if (this.serverPlayer == null) {
            return;
        }
        // Resets the periodic countdown so the next timed re-read is a full interval away. It
        // calls the base broadcast directly, so no deferred scroll is flushed and no tick is
        // counted, and then sends the snapshot if it changed.
        this.refreshTicks = 0;
        this.fillViewFromWorld();
        super.m_38946_();
        this.sendSnapshotIfNeeded();
    }

    @Override
    public void m_38946_() {
        if (this.serverPlayer != null) {
            // Each call first flushes a scroll deferred from an earlier tick, and every 20th call
            // re-reads the world. The base broadcast then syncs slots and DataSlots, and a changed
            // snapshot is sent after that.
            this.flushPendingScrollIntent(this.serverPlayer.m_9236_().m_46467_());
            if (++this.refreshTicks >= REFRESH_INTERVAL_TICKS) {
                this.refreshTicks = 0;
                this.fillViewFromWorld();
            }
        }
        super.m_38946_();
        this.sendSnapshotIfNeeded();
    }

    private void fillViewFromWorld() {
        // Declared outside the try so that, on failure, the link status found before the failure
        // is kept.
        boolean linked = false;
        try {
            final HandlerResolution resolution = this.resolveHandlers();
            linked = resolution != null && resolution.linked;
            // There are three outcomes: linked and complete reads the real contents; not linked or
            // no server context gives an empty, complete snapshot; linked but incomplete gives an
            // empty, not-ready snapshot.
            StorageNetworkRecipeTransferService.Snapshot snapshot = resolution != null
                    && resolution.linked && resolution.complete
                    ? StorageNetworkRecipeTransferService.snapshot(resolution.handlers)
                    : new StorageNetworkRecipeTransferService.Snapshot(List.of(), true);
            if (resolution != null && resolution.linked && !resolution.complete) {
                snapshot = new StorageNetworkRecipeTransferService.Snapshot(List.of(), false);
            }
            // The projection is rebuilt only on change, but the window is always refilled because
            // the row offset may need clamping.
            final boolean changed = this.updateServerNetworkSnapshot(snapshot.entries(), snapshot.complete(), linked);
            if (changed) {
                this.rebuildCachedProjection();
            }
            this.fillViewFromCachedProjection();
        } catch (final RuntimeException | LinkageError error) {
            // Any failure publishes an empty, not-ready snapshot rather than keeping the old
            // contents.
            final boolean changed = this.updateServerNetworkSnapshot(List.of(), false, linked);
            if (changed) {
                this.rebuildCachedProjection();
            }
            this.fillViewFromCachedProjection();
        }
    }

    private void fillViewFromCachedProjection() {
        final List<StorageNetwork.Entry> visibleEntries = this.cachedProjection;
        // Rows are ceil(entries / 9), but at least visibleRows: 55 entries give 7 rows, and 0
        // entries give visibleRows. An offset past the new end is pulled back, for example offset
        // 5 with 7 rows and 6 visible becomes 1.
        final int rows = Math.max(
                this.visibleRows,
                (visibleEntries.size() + COLUMNS - 1) / COLUMNS);
        this.totalRowsData.m_6422_(rows);
        if (this.rowOffsetData.m_6501_() > rows - this.visibleRows) {
            this.rowOffsetData.m_6422_(Math.max(0, rows - this.visibleRows));
        }
        // Row offset 2 starts the window at entry 18; cells past the end of the projection are
        // emptied.
        final int offset = this.rowOffsetData.m_6501_() * COLUMNS;
        for (int index = 0; index < this.visibleSlots; index++) {
            final int global = offset + index;
            if (global >= visibleEntries.size()) {
                this.view.m_6836_(index, ItemStack.f_41583_);
                continue;
            }
            final StorageNetwork.Entry entry = visibleEntries.get(global);
            // m_255036_(1) 生成数量为 1 的独立副本，不与快照共享可变 tag。
            this.view.m_6836_(index, entry.sample().m_255036_(1));
        }
    }

    private void rebuildCachedProjection() {
        // With no filter, the projection is the snapshot list itself. An active filter on a
        // not-ready or unlinked snapshot, or with no identities, gives an empty projection.
        // Otherwise snapshot order is kept, and every entry whose key is selected passes,
        // including duplicates with the same key.
        if (!this.searchFilterActive) {
            this.cachedProjection = this.networkSnapshot;
            this.searchFilterMatchingCount = 0;
            return;
        }
        if (!this.networkSnapshotReady || !this.networkLinked || this.searchFilterIdentities.isEmpty()) {
            this.cachedProjection = List.of();
            this.searchFilterMatchingCount = 0;
            return;
        }
        final List<StorageNetwork.Entry> filtered = new ArrayList<>();
        for (int index = 0; index < this.networkSnapshot.size(); index++) {
            if (this.searchFilterIdentities.contains(this.networkSnapshotIdentityKeys.get(index))) {
                filtered.add(this.networkSnapshot.get(index));
            }
        }
        this.cachedProjection = List.copyOf(filtered);
        this.searchFilterMatchingCount = this.cachedProjection.size();
    }

    private void applyCachedScrollOffset(final int offset) {
        this.rowOffsetData.m_6422_(Math.max(0, Math.min(offset, this.maxRowOffset())));
    }

    // 仅复用已经由 tick/mutation 边界构建的 projection；scroll 不能触发重筛/排序。
    private void publishCachedProjection() {
        // Broadcasts through the base implementation, so the periodic countdown and the scroll
        // flush are not involved.
        this.fillViewFromCachedProjection();
        super.m_38946_();
    }

    private void flushPendingScrollIntent(final long gameTime) {
        // Runs only when an intent is parked and the current tick is later than the last applied
        // scroll, so at most one scroll is applied per tick.
        if (!this.pendingScrollIntent || this.lastAppliedScrollTick == gameTime) {
            return;
        }
        final int offset = this.pendingScrollOffset;
        this.pendingScrollIntent = false;
        this.lastAppliedScrollTick = gameTime;
        this.applyCachedScrollOffset(offset);
        this.advanceScrollSyncRevision();
        // Only fills the view; the base broadcast that follows in broadcastChanges syncs it.
        this.fillViewFromCachedProjection();
    }

    private void advanceScrollSyncRevision() {
        // Advances even when the offset did not change.
        this.scrollSyncData.m_6422_(this.scrollSyncData.m_6501_() + 1);
    }

    private boolean updateServerNetworkSnapshot(
            final List<StorageNetwork.Entry> entries,
            final boolean complete,
            final boolean linked) {
        if (this.serverPlayer == null) {
            return false;
        }
        // Samples are copied with count 1, detaching them from the handlers' stacks. A change in
        // readiness, link or any entry counts as a change.
        final List<StorageNetwork.Entry> copied = entries.stream()
                .map(entry -> new StorageNetwork.Entry(entry.sample().m_255036_(1), entry.total()))
                .toList();
        final boolean changed = this.networkSnapshotReady != complete
                || this.networkLinked != linked
                || !sameEntries(this.networkSnapshot, copied);
        if (!changed) {
            return false;
        }
        this.networkSnapshot = List.copyOf(copied);
        this.networkSnapshotSupplies = copied.stream()
                .map(entry -> new StorageNetworkRecipeTransferPlanner.Supply(
                        entry.sample(), entry.total()))
                .toList();
        this.rebuildNetworkSnapshotMetadata();
        this.networkSnapshotReady = complete;
        this.networkLinked = linked;
        // The revision moves only on a real change, and the dirty flag makes the next broadcast
        // send it.
        this.networkSnapshotRevision += 1L;
        this.snapshotDirty = true;
        return true;
    }

    /**
     * 重建快照的身份键、首个索引与饱和累加总数；条目身份未变时复用已有键与索引。
     */
    private void rebuildNetworkSnapshotMetadata() {
        // The lookup cache is cleared first because its totals belong to the previous snapshot.
        this.visibleTotalLookupCache.clear();
        if (this.networkSnapshot.isEmpty()) {
            this.networkSnapshotIdentityKeys = List.of();
            this.networkSnapshotTotals = Map.of();
            this.networkSnapshotIndices = Map.of();
            return;
        }
        // Keys and first indices are reused only when the list has the same length and every key
        // still matches its entry's item and tag. Totals are always recomputed because counts
        // change without identities changing.
        boolean catalogUnchanged = this.networkSnapshotIdentityKeys.size()
                == this.networkSnapshot.size();
        if (catalogUnchanged) {
            for (int index = 0; index < this.networkSnapshot.size(); index++) {
                if (!this.networkSnapshotIdentityKeys.get(index).matches(
                        this.networkSnapshot.get(index).sample())) {
                    catalogUnchanged = false;
                    break;
                }
            }
        }
        if (!catalogUnchanged) {
            this.networkSnapshotIdentityKeys = this.networkSnapshot.stream()
                    .map(entry -> SearchIdentityKey.stored(entry.sample()))
                    .toList();
            final Map<SearchIdentityKey, Integer> indices = new HashMap<>();
            for (int index = 0; index < this.networkSnapshotIdentityKeys.size(); index++) {
                indices.putIfAbsent(this.networkSnapshotIdentityKeys.get(index), index);
            }
            this.networkSnapshotIndices = Map.copyOf(indices);
        }
        final Map<SearchIdentityKey, Integer> totals = new HashMap<>();
        for (int index = 0; index < this.networkSnapshot.size(); index++) {
            final StorageNetwork.Entry entry = this.networkSnapshot.get(index);
            final SearchIdentityKey key = this.networkSnapshotIdentityKeys.get(index);
            // Negative totals count as 0. Entries sharing a key are summed with saturation, so
            // totals of MAX_VALUE - 10 and 20 give MAX_VALUE.
            totals.merge(key, Math.max(0, entry.total()), StorageNetworkMenu::saturatedAdd);
        }
        this.networkSnapshotTotals = Map.copyOf(totals);
    }

    private static int saturatedAdd(final int first, final int second) {
        final long sum = (long) first + second;
        return sum >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum;
    }

    /** 逐项比较 total 与物品/标签；顺序或数量变化都视为不同。 */
    private static boolean sameEntries(
            final List<StorageNetwork.Entry> first,
            final List<StorageNetwork.Entry> second) {
        // The comparison is order-sensitive, so the same entries in a new order count as a change
        // and produce a new revision.
        if (first.size() != second.size()) {
            return false;
        }
        for (int index = 0; index < first.size(); index++) {
            final StorageNetwork.Entry left = first.get(index);
            final StorageNetwork.Entry right = second.get(index);
            if (left.total() != right.total()
                    || !ItemStack.m_150942_(left.sample(), right.sample())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 仅在快照变化后、且该菜单为玩家当前打开的菜单时，分块发送网络快照；
     * 无法编码时改发一个不完整的空快照。
     */
    private void sendSnapshotIfNeeded() {
        if (!this.snapshotDirty || this.serverPlayer == null) {
            return;
        }
        // Sends only while this menu is the player's open container and a connection exists;
        // otherwise the dirty flag stays set and the snapshot goes out on a later broadcast.
        if (this.serverPlayer.f_36096_ != this || this.serverPlayer.f_8906_ == null) {
            return;
        }
        // Cleared before sending, so a failed send is not retried until the snapshot changes
        // again.
        this.snapshotDirty = false;
        try {
            final SyncStorageNetworkSnapshotPacket.ChunkingResult split =
                    SyncStorageNetworkSnapshotPacket.chunkBounded(this.networkSnapshot);
            // The wire flag is complete only when the snapshot is ready and the split kept every
            // entry.
            final boolean wireComplete = this.networkSnapshotReady && split.complete();
            List<SyncStorageNetworkSnapshotPacket> packets = new ArrayList<>(split.chunks().size());
            for (int index = 0; index < split.chunks().size(); index++) {
                packets.add(new SyncStorageNetworkSnapshotPacket(
                        this.f_38840_, this.networkSnapshotRevision, wireComplete,
                        this.networkLinked, index, split.chunks().size(), split.chunks().get(index)));
            }
            // If any chunk cannot be encoded, the whole revision is replaced by one empty,
            // incomplete chunk, so the client never assembles a partial list marked complete.
            if (packets.stream().anyMatch(
                    packet -> !SyncStorageNetworkSnapshotPacket.canEncode(packet))) {
                packets = List.of(this.incompleteSnapshotPacket());
            }
            for (final SyncStorageNetworkSnapshotPacket packet : packets) {
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> this.serverPlayer), packet);
            }
        } catch (final RuntimeException | LinkageError error) {
            try {
                ModNetwork.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> this.serverPlayer),
                        this.incompleteSnapshotPacket());
            } catch (final RuntimeException | LinkageError ignored) {
                // Best effort; a failed fallback send is ignored.
            }
        }
    }

    private SyncStorageNetworkSnapshotPacket incompleteSnapshotPacket() {
        // A single chunk of one with no entries and complete false: the client adopts it as this
        // revision's contents but keeps networkSnapshotReady false.
        return new SyncStorageNetworkSnapshotPacket(
                this.f_38840_, this.networkSnapshotRevision, false,
                this.networkLinked, 0, 1, List.of());
    }

    /**
     * Validates a client network-slot action against the current snapshot, view, menu state and
     * carried stack, then performs it on the freshly resolved linked handlers.
     */
    public NetworkSlotActionResult applyNetworkSlotAction(
            final int visibleSlotId,
            final int button,
            final ClickType clickType,
            final long snapshotRevision,
            final int snapshotIndex,
            final int clientMenuStateId,
            final int carriedItemRegistryId,
            final int carriedCount,
            final int carriedTagHash,
            final long gameTime) {
        // A client instance returns INVALID without touching the counter. Every other outcome goes
        // through finishNetworkSlotAction, which bumps the slot-action counter, except repeated
        // rate-limited calls after the first.
        if (this.serverPlayer == null) {
            return NetworkSlotActionResult.INVALID;
        }
        if (gameTime < 0L) {
            return this.finishNetworkSlotAction(NetworkSlotActionResult.INVALID, false);
        }
        // One accepted action per tick: the tick must be strictly later than the last one that
        // passed this check. Rejected calls here do not move lastNetworkSlotActionTick.
        if (this.lastNetworkSlotActionTick != Long.MIN_VALUE
                && gameTime <= this.lastNetworkSlotActionTick) {
            // 被限流的连续请求只回一次 ack，直到下一次被接受的请求。
            if (this.networkSlotRateLimitAckSent) {
                return NetworkSlotActionResult.RATE_LIMITED;
            }
            this.networkSlotRateLimitAckSent = true;
            return this.finishNetworkSlotAction(NetworkSlotActionResult.RATE_LIMITED, false);
        }
        this.lastNetworkSlotActionTick = gameTime;
        this.networkSlotRateLimitAckSent = false;
        // The last clause requires exactly one mode. An empty hand must name a snapshot index,
        // which means withdraw; a carried stack must send -1, which means insert.
        if (visibleSlotId < 0 || visibleSlotId >= this.visibleSlots
                || !isSupportedNetworkSlotClick(clickType, button)
                || snapshotRevision < 0L || snapshotIndex < -1 || clientMenuStateId < 0
                || !isValidCarriedFingerprint(
                        carriedItemRegistryId, carriedCount, carriedTagHash)
                || (carriedItemRegistryId == -1) == (snapshotIndex == -1)) {
            return this.finishNetworkSlotAction(NetworkSlotActionResult.INVALID, false);
        }
        final boolean inserting = carriedItemRegistryId != -1;
        // The client must quote the current ready revision, and a withdrawal index must lie inside
        // the snapshot.
        if (!this.networkSnapshotReady || snapshotRevision != this.networkSnapshotRevision
                || (!inserting
                && (snapshotIndex < 0 || snapshotIndex >= this.networkSnapshot.size()))
                || (inserting && snapshotIndex != -1)) {
            return this.finishNetworkSlotAction(NetworkSlotActionResult.STALE_SNAPSHOT, false);
        }
        if (!this.networkLinked) {
            return this.finishNetworkSlotAction(NetworkSlotActionResult.NOT_LINKED, false);
        }
        if (!inserting) {
            // 取出时校验可见格仍显示客户端所指的快照条目；插入不读取可见格。
            final ItemStack shown = this.view.m_8020_(visibleSlotId);
            final ItemStack snapshotSample = this.networkSnapshot.get(snapshotIndex).sample();
            // View cells are one-count copies, so the check uses the index resolver and
            // item-plus-tag equality, not count.
            if (shown.m_41619_()
                    || this.networkSnapshotIndexFor(shown) != snapshotIndex
                    || !ItemStack.m_150942_(shown, snapshotSample)) {
                return this.finishNetworkSlotAction(NetworkSlotActionResult.STALE_VIEW, false);
            }
        }
        // The client's menu state id must equal the server's current one; any slot change in
        // between makes the request stale.
        if (this.m_182424_() != clientMenuStateId) {
            return this.finishNetworkSlotAction(NetworkSlotActionResult.STALE_MENU_STATE, false);
        }
        final ItemStack serverCarried = this.m_142621_();
        final CarriedFingerprint serverFingerprint = carriedFingerprint(serverCarried);
        // Item id, count and tag hash must all match the server's carried stack.
        if (serverFingerprint.itemRegistryId() != carriedItemRegistryId
                || serverFingerprint.count() != carriedCount
                || serverFingerprint.tagHash() != carriedTagHash) {
            return this.finishNetworkSlotAction(NetworkSlotActionResult.STALE_CARRIED, false);
        }
        // A shift-click while carrying something is invalid; inserts accept only PICKUP.
        if (!serverCarried.m_41619_() && clickType != ClickType.PICKUP) {
            return this.finishNetworkSlotAction(NetworkSlotActionResult.INVALID, false);
        }
        // 重新解析链接 handler：快照之后链接状态可能已变化。
        final HandlerResolution resolution = this.resolveHandlers();
        // An empty handler list is treated the same as no link.
        if (resolution == null || !resolution.linked || !resolution.complete || resolution.handlers.isEmpty()) {
            return this.finishNetworkSlotAction(NetworkSlotActionResult.NOT_LINKED, false);
        }
        final NetworkSlotMutation mutation =
                this.performNetworkSlotAction(visibleSlotId, button, clickType, resolution.handlers);
        // Only items that left the network and stayed with the player count as withdrawn; this
        // call ignores zero or a missing treasury link.
        this.reportSuccessfulNetworkWithdrawal(resolution.treasurySectId, mutation.withdrawn);
        // Only outcomes that reached the handlers re-read the world; all earlier returns just
        // refill from the cache.
        return this.finishNetworkSlotAction(
                mutation.changed ? NetworkSlotActionResult.APPLIED : NetworkSlotActionResult.NO_CHANGE,
                true);
    }

    private static boolean isValidCarriedFingerprint(
            final int itemRegistryId, final int count, final int tagHash) {
        // Valid forms are (-1, 0, 0) for an empty hand, or a registry id of 0 or more with a
        // positive count and any tag hash; for example, (5, 0, 0) and (-1, 1, 0) are both
        // rejected.
        if (itemRegistryId < -1 || count < 0) {
            return false;
        }
        return itemRegistryId == -1 ? count == 0 && tagHash == 0 : count > 0;
    }

    /**
     * Only left/right-button PICKUP and QUICK_MOVE clicks are supported on network slots.
     */
    private static boolean isSupportedNetworkSlotClick(
            final @Nullable ClickType clickType,
            final int button) {
        return (clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE)
                && (button == 0 || button == 1);
    }

    private NetworkSlotActionResult finishNetworkSlotAction(
            final NetworkSlotActionResult result,
            final boolean refreshFromWorld) {
        // The counter is bumped before the refresh, so the broadcast that follows carries it.
        this.advanceNetworkSlotActionSyncRevision();
        if (refreshFromWorld) {
            this.refreshView();
        } else {
            this.fillViewFromCachedProjection();
            super.m_38946_();
        }
        return result;
    }

    private void advanceNetworkSlotActionSyncRevision() {
        // Kept to 15 bits so the value stays non-negative; 32767 wraps to 0, and the client's
        // inequality test still releases a pending action.
        this.networkSlotActionSyncData.m_6422_(
                (this.networkSlotActionSyncData.m_6501_() + 1) & 0x7FFF);
    }

    @Override
    public void m_150399_(
            final int slotId,
            final int button,
            final @NotNull ClickType clickType,
            final @NotNull Player player) {
        if (slotId >= 0 && slotId < this.visibleSlots) {
            // Network view slots are handled by applyNetworkSlotAction; never fall through to vanilla.
            return;
        }
        // Client menus and out-of-range ids, such as vanilla's outside-window id -999, get vanilla
        // behavior.
        if (this.serverPlayer == null || slotId < 0 || slotId >= this.f_38839_.size()) {
            super.m_150399_(slotId, button, clickType, player);
            return;
        }
        // Without a complete link, inventory and crafting slots behave as normal container slots.
        final List<IItemHandler> handlers = this.handlers();
        if (handlers == null || handlers.isEmpty()) {
            if (slotId >= this.visibleSlots) {
                super.m_150399_(slotId, button, clickType, player);
            }
            return;
        }
        if (this.craftingEnabled && slotId >= this.craftGridStart) {
            // 合成区按正常容器 slot 行为工作，包括 resultSlot 取 output + 消耗 ingredient。
            super.m_150399_(slotId, button, clickType, player);
            return;
        }
        if (clickType == ClickType.QUICK_MOVE) {
            // 把该玩家堆叠中尽量多的物品送入网络存储（shift-click inbound）。
            final Slot slot = this.f_38839_.get(slotId);
            final ItemStack stack = slot.m_7993_();
            if (!stack.m_41619_()) {
                // Whatever the network refuses stays in the slot. This branch is reached only for
                // player slots, because crafting slots returned earlier, and the view is re-read
                // at once so new totals show.
                final ItemStack leftover = StorageNetwork.insert(handlers, stack);
                slot.m_5852_(leftover);
                slot.m_6654_();
            }
            this.refreshView();
            return;
        }
        // Any other click on a player slot keeps vanilla behavior.
        super.m_150399_(slotId, button, clickType, player);
    }

    /** 在已链接的 handler 上执行网络格点击：携带物品时放入网络，否则按点击类型取出。 */
    private NetworkSlotMutation performNetworkSlotAction(
            final int slotId, final int button, final ClickType clickType, final List<IItemHandler> handlers) {
        final ItemStack carried = this.m_142621_();
        if (!carried.m_41619_()) {
            // Insert the carried stack into the network; any leftover stays carried.
            final ItemStack leftover = StorageNetwork.insert(handlers, carried);
            // Gives NO_CHANGE when the network accepted nothing, meaning the leftover equals the
            // carried stack in item, tag and count. Inserts report 0 withdrawn.
            if (ItemStack.m_41728_(leftover, carried)) {
                return NetworkSlotMutation.NO_CHANGE;
            }
            this.m_142503_(leftover);
            return new NetworkSlotMutation(true, 0);
        }

        final ItemStack shown = this.view.m_8020_(slotId);
        if (shown.m_41619_()) {
            return NetworkSlotMutation.NO_CHANGE;
        }
        // Uses the snapshot total for the shown item and tag, capped at one stack. Right-click
        // asks for half, rounded down but never below one: 50 available gives 25, and 1 gives 1.
        final int available = this.networkTotalFor(shown);
        final int wanted = switch (clickType) {
            case QUICK_MOVE -> Math.min(available, shown.m_41741_());
            case PICKUP -> button == 1
                    ? Math.max(1, Math.min(available, shown.m_41741_()) / 2)
                    : Math.min(available, shown.m_41741_());
            default -> 0;
        };
        if (wanted <= 0) {
            return NetworkSlotMutation.NO_CHANGE;
        }
        // Extraction is matched against the shown sample; the handlers decide how much actually
        // comes out.
        final ItemStack taken = StorageNetwork.extract(handlers, shown, wanted);
        if (taken.m_41619_()) {
            return NetworkSlotMutation.NO_CHANGE;
        }

        final int extracted = taken.m_41613_();
        int reinserted = 0;
        if (clickType == ClickType.QUICK_MOVE) {
            // The move shrinks taken in place and fills player slots starting from the end. Items
            // that don't fit go back to the network, and anything it refuses is dropped at the
            // player.
            this.m_38903_(taken, this.inventoryStart, this.inventoryEnd, true);
            if (!taken.m_41619_()) {
                final int reinsertionAttempt = taken.m_41613_();
                final ItemStack back = StorageNetwork.insert(handlers, taken);
                reinserted = Math.max(0, reinsertionAttempt - back.m_41613_());
                if (!back.m_41619_() && this.serverPlayer != null) {
                    this.serverPlayer.m_36176_(back, false);
                }
            }
        } else {
            this.m_142503_(taken);
        }
        // For example, 64 extracted, 40 placed in the inventory and 24 offered back, of which 20
        // are accepted, gives reinserted 20 and withdrawn 44 (40 kept plus 4 dropped).
        final int withdrawn = Math.max(0, Math.min(extracted, extracted - reinserted));
        return new NetworkSlotMutation(true, withdrawn);
    }

    @Override
    public @NotNull ItemStack m_7648_(final @NotNull Player player, final int index) {
        // Only the crafting grid and result slots shift-click through here; every other slot
        // returns empty, which ends vanilla's repeat loop.
        if (!this.craftingEnabled || index < this.craftGridStart || index >= this.f_38839_.size()) {
            return ItemStack.f_41583_;
        }
        final Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        final ItemStack stack = slot.m_7993_();
        final ItemStack original = stack.m_41777_();
        // Result stacks fill player slots from the end, and onQuickCraft is told how many were
        // crafted.
        if (index == this.craftResultIndex) {
            if (!this.m_38903_(stack, this.inventoryStart, this.inventoryEnd, true)) {
                return ItemStack.f_41583_;
            }
            slot.m_40234_(stack, original);
        } else if (!this.m_38903_(stack, this.inventoryStart, this.inventoryEnd, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // If nothing moved, it returns empty so vanilla stops repeating the shift-click.
        if (stack.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stack);
        // onTake has already consumed the ingredients, so any crafted items that did not fit are
        // dropped at the player.
        if (index == this.craftResultIndex && !stack.m_41619_()) {
            player.m_36176_(stack, false);
        }
        return original;
    }

    @Override
    public boolean m_5882_(final @NotNull ItemStack stack, final @NotNull Slot slot) {
        // Double-click collection never pulls from the crafting result.
        return slot.f_40218_ != this.craftingResult && super.m_5882_(stack, slot);
    }

    @Override
    public void m_6199_(final @NotNull Container container) {
        // Grid edits recompute the result immediately, except during a recipe-transfer write.
        if (!this.applyingRecipeTransfer && this.craftingEnabled && container == this.craftingGrid) {
            this.refreshCraftingResult();
        }
        super.m_6199_(container);
    }

    private void refreshCraftingResult() {
        // Client menus leave the result untouched. A recipe counts only if the result container
        // accepts it as used by this player; otherwise the result is empty. The result is then
        // broadcast through this class's override.
        if (this.serverPlayer == null || !(this.serverPlayer.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ItemStack result = ItemStack.f_41583_;
        final Optional<CraftingRecipe> recipe =
                level.m_7465_().m_44015_(RecipeType.f_44107_, this.craftingGrid, level);
        if (recipe.isPresent()
                && this.craftingResult.m_40135_(level, this.serverPlayer, recipe.get())) {
            result = recipe.get().m_5874_(this.craftingGrid, level.m_9598_());
        }
        this.craftingResult.m_6836_(0, result);
        this.m_38946_();
    }

    @Override
    public void m_6877_(final @NotNull Player player) {
        // When the crafting panel exists, its grid contents are handed back to the player through
        // the base class's container-clearing logic.
        super.m_6877_(player);
        if (this.craftingEnabled) {
            this.m_150411_(player, this.craftingGrid);
        }
    }

    @Override
    public boolean m_6875_(final @NotNull Player player) {
        // The client side always stays open. On the server, the core, a plate with an active
        // storage formation (and a crafting formation for crafting menus) and a squared distance
        // of at most 64 from the block centre are all required.
        if (!(player instanceof ServerPlayer serverPlayerCheck)) {
            return true;
        }
        if (!(serverPlayerCheck.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (!(level.m_7702_(this.corePos) instanceof StorageCoreBlockEntity core)) {
            return false;
        }
        final FormationCorePlateBlockEntity plate = core.activePlate();
        if (plate == null) {
            return false;
        }
        if (!plate.hasActiveFormation(FormationType.STORAGE)) {
            return false;
        }
        if (this.craftingEnabled && !plate.hasActiveFormation(FormationType.CRAFTING)) {
            return false;
        }
        return player.m_20275_(
                this.corePos.m_123341_() + 0.5,
                this.corePos.m_123342_() + 0.5,
                this.corePos.m_123343_() + 0.5) <= 64.0;
    }

    /**
     * Returned to the server caller; matchingCount is the active filter's entry count.
     */
    public record SearchApplyResult(SearchApplyStatus status, long snapshotRevision, int matchingCount) {}

    /**
     * APPLIED means the handlers changed, and NO_CHANGE means the action ran but nothing moved;
     * each STALE_* value names the client-quoted value that no longer matched.
     */
    public enum NetworkSlotActionResult {
        APPLIED,
        NO_CHANGE,
        INVALID,
        RATE_LIMITED,
        STALE_SNAPSHOT,
        STALE_VIEW,
        STALE_MENU_STATE,
        STALE_CARRIED,
        NOT_LINKED
    }

    /**
     * Value fingerprint of a carried stack. `Item` cannot be sent directly, so the registry id is
     * the wire representation; the tag is reduced to a hash and then compared with the server's
     * authoritative fingerprint.
     */
    public record CarriedFingerprint(int itemRegistryId, int count, int tagHash) {}

    /**
     * Counts the items withdrawn for treasury reporting; inserts report 0.
     */
    private record NetworkSlotMutation(boolean changed, int withdrawn) {
        private static final NetworkSlotMutation NO_CHANGE = new NetworkSlotMutation(false, 0);
    }

    /**
     * Resolver result: linked without complete means the link exists but could not be enumerated.
     * The treasury id may be null even for a complete link.
     */
    private record HandlerResolution(
            List<IItemHandler> handlers, boolean linked, boolean complete, @Nullable String treasurySectId) {
    }

    /**
     * Handlers plus the treasury id, given to recipe transfer only for a linked and complete
     * resolution.
     */
    record ServerStorageAccess(List<IItemHandler> handlers, @Nullable String treasurySectId) {
    }

    public enum SearchApplyStatus {
        APPLIED,
        STALE_SNAPSHOT,
        NOT_READY,
        NOT_LINKED,
        RATE_LIMITED,
        OLD_REQUEST,
        INVALID
    }

    /**
     * Search owns item/NBT value identity only. Count is complete-snapshot semantics, not a
     * component of filtering. A custom hashable key replaces ItemStack in hot maps/sets so count
     * differences do not split otherwise identical semantic groups.
     */
    private static final class SearchIdentityKey {
        /**
         * Items are compared by reference, and the hash is computed once at construction.
         */
        private final Item item;
        @Nullable
        private final CompoundTag tag;
        private final int hash;

        private SearchIdentityKey(final Item item, final @Nullable CompoundTag tag) {
            this.item = item;
            this.tag = tag;
            // identityHashCode agrees with equals because items are compared with ==; tags are
            // hashed by value, matching Objects.equals.
            this.hash = 31 * System.identityHashCode(item) + Objects.hashCode(tag);
        }

        private static SearchIdentityKey stored(final ItemStack stack) {
            final CompoundTag tag = stack.m_41783_();
            // Copies the tag, so later changes to a snapshot sample cannot change a key held in a
            // map or set.
            return new SearchIdentityKey(stack.m_41720_(), tag == null ? null : tag.m_6426_());
        }

        private static SearchIdentityKey borrowed(final ItemStack stack) {
            // Shares the stack's live tag; meant only for immediate lookups, never for storing in
            // a map.
            return new SearchIdentityKey(stack.m_41720_(), stack.m_41783_());
        }

        private boolean matches(final ItemStack stack) {
            // Applies the same test as equals without building a key.
            return this.item == stack.m_41720_() && Objects.equals(this.tag, stack.m_41783_());
        }

        @Override
        public boolean equals(final Object other) {
            return this == other
                    || other instanceof final SearchIdentityKey key
                    && this.item == key.item
                    && Objects.equals(this.tag, key.tag);
        }

        @Override
        public int hashCode() {
            return this.hash;
        }
    }

    /**
     * A display-only cell: it refuses placement and pickup, so vanilla click logic can never move
     * stacks through the view container.
     */
    private static final class NetworkViewSlot extends Slot {
        private NetworkViewSlot(final Container container, final int slot, final int x, final int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean m_5857_(final @NotNull ItemStack stack) {
            return false;
        }

        @Override
        public boolean m_8010_(final @NotNull Player player) {
            return false;
        }
    }
}
