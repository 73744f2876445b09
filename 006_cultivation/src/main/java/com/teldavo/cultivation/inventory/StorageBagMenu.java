/*
 * Runs a scrollable, searchable storage-bag screen on both server and client. A fixed grid of
 * window slots is mapped onto the bag's container through a row offset and an optional list of
 * indices. On the server the contents are loaded from the bag item and saved back by a listener
 * after each change; on the client a container is built to the size the server reports. The
 * change-broadcast override runs once per sync pass and handles sort timeouts, window-size
 * packets, scroll and filter updates applied at most once per game tick, and a chunked search
 * mirror streamed through a pluggable transport. Client sorts arrive as packet fragments and are
 * checked against the last mirror snapshot before being committed in one step.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.compat.maid.CompanionCultivationAccess;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.StorageBagSortPacket;
import com.teldavo.cultivation.network.StorageBagSortReplyPacket;
import com.teldavo.cultivation.network.StorageBagWindowPacket;
import com.teldavo.cultivation.registry.ModMenuTypes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerListener;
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
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Slot order is fixed by the constructor: bag window cells first (visibleRows × gridCols), then 27
 * main-inventory slots, then 9 hotbar slots. Quick-move and the window logic both rely on bag
 * cells occupying the indices below bagSlotCount().
 */
public class StorageBagMenu extends AbstractContainerMenu {

    /**
     * Pixel size of one slot cell; every grid coordinate and layout width below is a multiple of
     * it plus fixed margins.
     */
    public static final int SLOT_PX = 18;
    public static final int BAG_TOP = 22;
    public static final int SCROLLBAR_WIDTH = 16;

    public static final int SCROLLBAR_TRACK_WIDTH = 10;

    /**
     * Returned by the window mapping for a cell past the end of the active filter. indexInRange
     * rejects it, so such a cell shows empty and refuses items.
     */
    public static final int FILTER_HOLE = -1;

    /**
     * Shared by every menu instance. When nothing is installed, transport() falls back to a no-op,
     * so mirror and filter-ack sends go nowhere.
     */
    private static SearchTransport searchTransport;

    public enum BagSource {
        INVENTORY,
        EQUIPMENT,
        MAID_EQUIPMENT;

        /**
         * The wire id is the constant's ordinal, so reordering the constants changes what clients
         * decode. An out-of-range id yields null, and fromNetwork then falls back to INVENTORY.
         */
        public static BagSource byWireId(int wireId) {
            BagSource[] values = values();
            return wireId >= 0 && wireId < values.length ? values[wireId] : null;
        }
    }

    private final ItemTier tier;
    private final ItemStack bagStack;
    private final BagSource source;
    private final int bagSlotIndex;
    /**
     * Assigned after construction by forMaid or fromNetwork; while it is null, a MAID_EQUIPMENT
     * menu fails every validity check.
     */
    private LivingEntity maidSource;
    private final SimpleContainer bagContainer;
    private final int gridCols;
    /**
     * Only registered on the server side, and removed again when the menu closes.
     */
    private ContainerListener persistenceListener;
    /**
     * Container size last announced to the client; the broadcast override resends the window
     * packet whenever the live size differs from this.
     */
    private int lastSentSize;
    /**
     * Sort being assembled from packet fragments. While non-null it blocks clicks; it is cleared
     * on rejection, timeout, close or commit.
     */
    private BagSortPlan sortPlan;
    private int sortRequest;
    private int sortRevision;
    /**
     * Starts at -1 so that request id 0 is accepted; each new sort must use a strictly larger id
     * than the last one begun.
     */
    private int lastSortRequest = -1;
    private long sortDeadline;
    /**
     * Long.MIN_VALUE means no sort has been attempted, which skips the ten-tick throttle for the
     * first request.
     */
    private long lastSortAttempt = Long.MIN_VALUE;
    /**
     * True only while a sort result is written into the container, so the persistence listener
     * skips one save per cell and a single save follows the commit.
     */
    private boolean sortingCommit;
    private final int visibleRows;
    /**
     * rowOffsetData is never registered as a tracked data slot; the server sends it in window
     * packets and filter acks, and the client writes it when those arrive.
     */
    private final DataSlot autoPickupData = DataSlot.m_39401_();
    private final DataSlot rowOffsetData = DataSlot.m_39401_();
    private final DataSlot scrollSyncData = DataSlot.m_39401_();
    /**
     * These ids match the registration order in the constructor: auto-pickup, then the
     * placeholder, then the scroll counter.
     */
    public static final int AUTO_PICKUP_DATA_ID = 0;
    public static final int ROW_OFFSET_DATA_ID = 1;
    public static final int SCROLL_SYNC_DATA_ID = 2;
    private final ServerPlayer serverPlayer;
    /**
     * Latest offset requested within a tick that already applied a scroll; the broadcast override
     * applies it on a later tick.
     */
    private int pendingScrollOffset;
    private boolean pendingScrollIntent;
    private long lastAppliedScrollTick = Long.MIN_VALUE;
    private boolean clientScrollPending;
    /**
     * Value of the scroll counter when the client sent its request; any change from it means the
     * server applied some scroll since then.
     */
    private int clientScrollSyncBaseline;
    private int clientScrollPendingTicks;
    public static final int CLIENT_SCROLL_ACK_TIMEOUT_TICKS = 40;
    private boolean warnedWindowIndexOutOfRange;
    private java.util.function.IntConsumer rowOffsetPacketSinkForGameTest;

    /**
     * Container indices in display order; null means no filter is active and the window maps cells
     * straight onto the container.
     */
    @Nullable private int[] serverFilter;
    private boolean mirrorSubscribed;
    private boolean mirrorDirty;
    private boolean pendingFilterIntent;
    private int pendingFilterRequestId;
    private boolean pendingFilterKeepOffset;
    @Nullable private int[] pendingFilter;
    private long lastAppliedFilterTick = Long.MIN_VALUE;
    /**
     * Incremented for every full mirror and every delta; a sort packet must quote the current
     * value to be accepted.
     */
    private int mirrorRevision;
    /**
     * Copies of the occupied cells as last mirrored to the client. Sort plans are built from this
     * map, and deltas are computed against it.
     */
    @Nullable private Map<Integer, ItemStack> mirrorLastSent;
    @Nullable private SearchTransport searchTransportForGameTest;

    /**
     * Carries mirror chunks and filter acknowledgements to the client for one menu; each call
     * receives the menu it concerns.
     */
    public interface SearchTransport {
        void sendMirror(StorageBagMenu menu, int revision, boolean reset, boolean complete,
                        java.util.List<MirrorEntry> entries);

        void sendFilterAck(StorageBagMenu menu, int requestId, boolean active, int rowOffset, int[] indices);
    }

    /**
     * The identity defaults to a hash of the full stack, but the server may pair a trimmed stack
     * with the identity of the untrimmed original.
     */
    public record MirrorEntry(int index, ItemStack stack, UUID sortIdentity) {
        public MirrorEntry(int index, ItemStack stack) {
            this(index, stack, sortIdentity(stack));
        }

        /**
         * Serialises the stack to NBT, removes "Count", and builds a name-based UUID from the
         * text. Stacks that differ only in count therefore share an identity.
         */
        private static UUID sortIdentity(ItemStack stack) {
            CompoundTag tag = stack.m_41739_(new CompoundTag());
            tag.m_128473_("Count");
            return UUID.nameUUIDFromBytes(tag.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public enum SearchOp {
        SUBSCRIBE, FILTER, CLEAR;

        /**
         * Decoded by ordinal like BagSource; unknown ids give null, which handleSearch ignores.
         */
        public static SearchOp byWireId(int wireId) {
            SearchOp[] values = values();
            return wireId >= 0 && wireId < values.length ? values[wireId] : null;
        }
    }

    /**
     * Replaces the transport for every menu, including those already open.
     */
    public static void installSearchTransport(SearchTransport transport) {
        searchTransport = transport;
    }

    /**
     * Fixed-size tiers use the container size. Otherwise the capacity is the occupied count
     * rounded down to whole rows plus two rows, never below 108. Example with 12 columns and 250
     * occupied: 250/12=20, (20+2)*12=264. With 0 occupied: 24, which rises to 108.
     */
    public int sortCapacity(int occupied) {
        if (tier != ItemTier.IMMORTAL) {
            return bagContainer.m_6643_();
        }
        return (int) Math.min(2_147_483_639L, Math.max(108L, ((long) occupied / gridCols + 2L) * gridCols));
    }


    /**
     * Sort fragments are numbered by start cell. The fragment with start 0 opens a plan and later
     * fragments extend it. The last fragment triggers verification against the live contents, a
     * single commit, a save and a success reply. Every failure path clears the plan and replies
     * with failure.
     */
    public void acceptSort(StorageBagSortPacket packet) {
        if (serverPlayer == null) {
            return;
        }
        long now = serverPlayer.m_9236_().m_46467_();
        // Rejects when the menu is no longer valid, a stack is held on the cursor, the client
        // sorted an older mirror revision, a full mirror is still streaming, or no snapshot has
        // been sent yet.
        if (!m_6875_(serverPlayer) || !m_142621_().m_41619_()
                || packet.revision() != mirrorRevision || mirrorStream != null || mirrorLastSent == null) {
            rejectSort(packet.request()); return;
        }
        if (packet.start() == 0) {
            // A new sort needs no plan in progress, a request id above the last accepted one, and
            // at least ten game ticks since the previous attempt.
            if (sortPlan != null || packet.request() <= lastSortRequest
                    || lastSortAttempt != Long.MIN_VALUE && now - lastSortAttempt < 10) {
                rejectSort(packet.request()); return;
            }
            lastSortRequest = packet.request();
            lastSortAttempt = now;
            // The plan is built from the snapshot the client saw, not from the live container; the
            // following check confirms the two still agree.
            sortPlan = new BagSortPlan(mirrorLastSent, sortCapacity(mirrorLastSent.size()));
            if (!sortPlan.unchanged(snapshotContents())) {
                rejectSort(packet.request()); return;
            }
            sortRequest = packet.request();
            sortRevision = packet.revision();
        }
        if (sortPlan == null || sortRequest != packet.request() || sortRevision != packet.revision()
                || !sortPlan.append(packet.start(), packet.cells())) {
            rejectSort(packet.request()); return;
        }
        // Each accepted fragment extends the deadline by 200 ticks. The broadcast override rejects
        // the sort if no fragment arrives before then.
        sortDeadline = now + 200L;
        if (!packet.complete()) {
            return;
        }
        // The contents are checked again at completion, because items can change between the first
        // and last fragments.
        if (!sortPlan.complete(snapshotContents())) {
            rejectSort(packet.request()); return;
        }
        NavigableMap<Integer, ItemStack> result = sortPlan.result();
        sortingCommit = true;
        try {
            // The growing container replaces its contents in bulk; a fixed container is cleared
            // and refilled cell by cell from the sorted map.
            if (bagContainer instanceof GrowingBagContainer sparse) {
                sparse.replaceSorted(result);
            } else {
                bagContainer.m_6211_();
                result.forEach((i, stack) -> bagContainer.m_6836_(i, stack));
            }
        } finally {
            sortingCommit = false;
        }
        sortPlan = null;
        // Saved once here because the listener was silenced during the commit.
        StorageBagItem.saveContainer(bagStack, bagContainer, serverPlayer);
        mirrorDirty = true;
        // Pending scroll and filter requests were made against the old layout, so they are
        // dropped. The filter is then cleared with request id -1 and the row offset reset to 0.
        pendingScrollIntent = false;
        pendingFilterIntent = false;
        applyServerFilter(-1, null, false);
        sortReply(packet.request(), true);
    }

    private void rejectSort(int request) {
        sortPlan = null;
        sortReply(request, false);
    }

    /**
     * The reply carries the menu's container id so the client can match it to this screen.
     */
    private void sortReply(int request, boolean success) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> serverPlayer),
                new StorageBagSortReplyPacket(f_38840_, request, success));
    }


    /**
     * Reads tier, source, bag slot and container size in that order, then an entity id and UUID
     * only for maid bags. The writer must use the same order. An unknown tier becomes LOW.
     */
    public static StorageBagMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        int ti = buf.m_130242_();
        ItemTier[] tiers = ItemTier.values();
        ItemTier tier = (ti >= 0 && ti < tiers.length) ? tiers[ti] : ItemTier.LOW;
        BagSource source = BagSource.byWireId(buf.m_130242_());
        int bagSlot = buf.m_130242_();
        int containerSize = buf.m_130242_();
        if (source == null) {
            source = BagSource.INVENTORY;
        }
        ItemStack bag;
        // The client does not read a maid's bag stack here, so it uses an empty stack; the
        // container is sized from the server's value instead.
        if (source == BagSource.MAID_EQUIPMENT) {
            bag = ItemStack.f_41583_;
        } else if (source == BagSource.EQUIPMENT) {
            bag = CultivationCapability.get(inv.f_35978_)
                    .map(d -> d.getEquipmentSlot(bagSlot))
                    .orElse(ItemStack.f_41583_);
        } else {
            bag = (bagSlot >= 0 && bagSlot < inv.m_6643_()) ? inv.m_8020_(bagSlot) : ItemStack.f_41583_;
        }
        StorageBagMenu menu = new StorageBagMenu(id, inv, bag, source, bagSlot, tier, containerSize);
        if (source == BagSource.MAID_EQUIPMENT) {
            // The maid is attached only if the entity with that id carries the expected UUID;
            // otherwise maidSource stays null and the menu reports itself invalid.
            Entity entity = inv.f_35978_.m_9236_().m_6815_(buf.m_130242_());
            UUID uuid = buf.m_130259_();
            if (entity instanceof LivingEntity living && living.m_20148_().equals(uuid)) {
                menu.maidSource = living;
            }
        }
        return menu;
    }

    /**
     * Passing -1 as the size makes the server load the container from the bag itself.
     */
    public static StorageBagMenu forMaid(int id, Inventory inv, ItemStack bag, ItemTier tier, LivingEntity maid) {
        StorageBagMenu menu = new StorageBagMenu(id, inv, bag, BagSource.MAID_EQUIPMENT, 9, tier, -1);
        menu.maidSource = maid;
        return menu;
    }

    /**
     * Shortcut for a bag held in the player's own inventory at bagSlotIndex.
     */
    public StorageBagMenu(int id, Inventory inv, ItemStack bagStack, int bagSlotIndex, ItemTier tier) {
        this(id, inv, bagStack, BagSource.INVENTORY, bagSlotIndex, tier, -1);
    }

    public StorageBagMenu(int id, Inventory inv, ItemStack bagStack, BagSource bagSource, int bagSlotIndex,
            ItemTier tier, int clientContainerSize) {
        super(ModMenuTypes.STORAGE_BAG.get(), id);
        this.tier = tier;
        this.bagStack = bagStack == null ? ItemStack.f_41583_ : bagStack;
        this.source = bagSource == null ? BagSource.INVENTORY : bagSource;
        this.bagSlotIndex = bagSlotIndex;
        this.gridCols = StorageBagItem.columsFor(tier);
        boolean clientSide = inv.f_35978_.m_9236_().f_46443_;
        // The client builds its container from the size the server sent, while the server loads
        // the real contents from the bag stack.
        this.bagContainer = clientSide ? clientContainer(this.bagStack, this.source, tier, clientContainerSize)
                : StorageBagItem.loadContainer(this.bagStack, tier);
        this.lastSentSize = bagContainer.m_6643_();
        this.visibleRows = StorageBagItem.visibleRowsFor(tier);

        boolean client = clientSide;
        if (!client) {
            // Each container change saves the contents back into the bag stack and marks the
            // mirror for a delta on the next broadcast.
            this.persistenceListener = c -> {
                if (sortingCommit) return;
                StorageBagItem.saveContainer(this.bagStack, bagContainer, inv.f_35978_);
                mirrorDirty = true;
            };
            bagContainer.m_19164_(persistenceListener);
        }

        this.serverPlayer = inv.f_35978_ instanceof ServerPlayer sp ? sp : null;
        // Seeds the synced auto-pickup flag from the bag stack's stored setting.
        this.autoPickupData.m_6422_(StorageBagItem.isAutoPickupEnabled(this.bagStack) ? 1 : 0);
        this.rowOffsetData.m_6422_(0);
        this.m_38895_(autoPickupData);
        // The row offset travels in StorageBagWindowPacket; this placeholder keeps the data ids stable.
        this.m_38895_(DataSlot.m_39401_());
        this.m_38895_(scrollSyncData);

        int bagLeft = bagGridLeft(tier);
        for (int r = 0; r < visibleRows; r++) {
            for (int c = 0; c < gridCols; c++) {
                int x = bagLeft + 1 + c * SLOT_PX;
                int y = BAG_TOP + 1 + r * SLOT_PX;
                // Each window slot records its column and window row. The container cell it shows
                // is recomputed from the row offset and filter on every access.
                this.m_38897_(new WindowedBagSlot(bagContainer, c, r, x, y));
            }
        }

        int invLeft = inventoryLeft(tier);
        int invTop = inventoryTop(tier);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                // Main-inventory indices 9 to 35 are laid out in three rows, then hotbar indices 0
                // to 8 go 58 pixels below the top of the inventory area.
                int idx = 9 + r * 9 + c;
                this.m_38897_(makePlayerSlot(inv, idx, invLeft + 1 + c * SLOT_PX, invTop + 1 + r * SLOT_PX));
            }
        }
        for (int c = 0; c < 9; c++) {
            this.m_38897_(makePlayerSlot(inv, c, invLeft + 1 + c * SLOT_PX, invTop + 58 + 1));
        }
    }

    /**
     * Picks the client container type: a growing container for IMMORTAL bags (108 cells when no
     * valid size was sent), an empty container for equipment and maid bags, or a copy loaded from
     * the local bag stack and resized to the server size, keeping the overlapping cells.
     */
    private static SimpleContainer clientContainer(ItemStack bag, BagSource source, ItemTier tier, int serverSize) {
        int size = sanitizeContainerSize(serverSize, tier);
        if (tier == ItemTier.IMMORTAL) {
            return new GrowingBagContainer(size > 0 ? size : 108, false);
        }
        if (source != BagSource.INVENTORY) {
            return new SimpleContainer(size > 0 ? size : StorageBagItem.sizeFor(tier));
        }
        SimpleContainer loaded = StorageBagItem.loadContainer(bag, tier);
        if (size > 0 && size != loaded.m_6643_()) {
            SimpleContainer resized = new SimpleContainer(size);
            for (int i = 0; i < Math.min(size, loaded.m_6643_()); i++) {
                resized.m_6836_(i, loaded.m_8020_(i));
            }
            return resized;
        }
        return loaded;
    }

    /**
     * Accepts only positive whole-row sizes up to the tier maximum and returns -1 for anything
     * else. With 9 columns, 54 is kept and 50 gives -1.
     */
    private static int sanitizeContainerSize(int size, ItemTier tier) {
        int cols = StorageBagItem.columsFor(tier);
        int max = tier == ItemTier.IMMORTAL ? 2_147_483_639 : StorageBagItem.sizeFor(tier);
        return size > 0 && size <= max && size % cols == 0 ? size : -1;
    }

    /**
     * The slot that holds the open bag refuses both pickup and placement, so the stack cannot be
     * moved. The validity check compares that slot by identity with the open bag.
     */
    private Slot makePlayerSlot(Inventory inv, int invIndex, int x, int y) {
        if (source == BagSource.INVENTORY && invIndex == bagSlotIndex) {
            return new Slot(inv, invIndex, x, y) {
                @Override
                public boolean m_8010_(@NotNull Player player) {
                    return false;
                }

                @Override
                public boolean m_5857_(@NotNull ItemStack stack) {
                    return false;
                }
            };
        }
        return new Slot(inv, invIndex, x, y);
    }


    /**
     * A tier scrolls only when its total rows exceed the rows shown at once.
     */
    public static boolean scrollableTier(ItemTier tier) {
        return StorageBagItem.rowsFor(tier) > StorageBagItem.visibleRowsFor(tier);
    }

    /**
     * Width is at least 176, or the grid width plus 24 margin pixels, plus room for a scrollbar on
     * scrolling tiers. With 9 columns: max(176, 162+24) = 186.
     */
    public static int imageWidthFor(ItemTier tier) {
        int cols = StorageBagItem.columsFor(tier);
        int base = Math.max(176, cols * SLOT_PX + 24);
        return scrollableTier(tier) ? base + SCROLLBAR_WIDTH : base;
    }

    /**
     * The hotbar sits 58 pixels below inventoryTop; one slot of height and 10 pixels of padding
     * finish the image.
     */
    public static int imageHeightFor(ItemTier tier) {
        return inventoryTop(tier) + 58 + SLOT_PX + 10;
    }

    private static int contentWidth(ItemTier tier) {
        return imageWidthFor(tier) - (scrollableTier(tier) ? SCROLLBAR_WIDTH : 0);
    }

    /**
     * Centres the bag grid in the width left after the scrollbar. Example: content width 186 with
     * 9 columns gives (186-162)/2 = 12.
     */
    public static int bagGridLeft(ItemTier tier) {
        return (contentWidth(tier) - StorageBagItem.columsFor(tier) * SLOT_PX) / 2;
    }

    public static int inventoryLeft(ItemTier tier) {
        return (contentWidth(tier) - 9 * SLOT_PX) / 2;
    }

    /**
     * Starts 16 pixels below the last visible bag row. With 6 visible rows: 22 + 108 + 16 = 146.
     */
    public static int inventoryTop(ItemTier tier) {
        return BAG_TOP + StorageBagItem.visibleRowsFor(tier) * SLOT_PX + 16;
    }

    public static int scrollbarLeft(ItemTier tier) {
        return imageWidthFor(tier) - SCROLLBAR_WIDTH - 2;
    }

    public ItemTier tier() {
        return tier;
    }

    public BagSource source() {
        return source;
    }

    public int gridCols() {
        return gridCols;
    }

    /**
     * Counts the container's rows and ignores any filter; effectiveRows is the filter-aware count.
     */
    public int gridRows() {
        return Math.max(1, bagContainer.m_6643_() / gridCols);
    }

    public int visibleRows() {
        return visibleRows;
    }

    /**
     * With a filter, rows are the filter length rounded up to whole rows. For example, 20 indices
     * with 9 columns give (20+8)/9 = 3 rows; never fewer than 1.
     */
    public int effectiveRows() {
        int[] filter = activeFilter();
        if (filter == null) {
            return Math.max(1, bagContainer.m_6643_() / gridCols);
        }
        return Math.max(1, (filter.length + gridCols - 1) / gridCols);
    }

    public boolean isScrollable() {
        return effectiveRows() > visibleRows;
    }

    public int maxRowOffset() {
        return Math.max(0, effectiveRows() - visibleRows);
    }

    public int rowOffset() {
        return rowOffsetData.m_6501_();
    }

    public boolean isAutoPickupOn() {
        return autoPickupData.m_6501_() != 0;
    }

    /**
     * Number of window slots, which is also the first menu index belonging to the player
     * inventory.
     */
    public int bagSlotCount() {
        return gridCols * visibleRows;
    }

    public int bagContainerSize() {
        return bagContainer.m_6643_();
    }


    @Nullable
    private int[] activeFilter() {
        // The server uses its own filter and the client uses the one from the last
        // acknowledgement, so shared code such as the window slots works on either side.
        return serverPlayer != null ? serverFilter : clientFilter;
    }

    public boolean isFilterActive() {
        return activeFilter() != null;
    }

    public int filterSize() {
        int[] filter = activeFilter();
        return filter == null ? -1 : filter.length;
    }

    /**
     * A window cell is a hole when its position in the filtered list is past the end. Example: 9
     * columns, 20 indices, offset 1, bag slot 13 gives row 1, column 4, position (1+1)*9+4 = 22,
     * which is at least 20, so it is a hole.
     */
    public boolean isFilterHole(int bagSlot) {
        int[] filter = activeFilter();
        if (filter == null || bagSlot < 0 || bagSlot >= bagSlotCount()) {
            return false;
        }
        int row = bagSlot / gridCols;
        int col = bagSlot % gridCols;
        return (row + rowOffset()) * gridCols + col >= filter.length;
    }

    /**
     * The offset packet goes out before the slots are invalidated, so the client shifts its window
     * before fresh slot contents arrive.
     */
    public void setRowOffset(int offset) {
        int clamped = Mth.m_14045_(offset, 0, maxRowOffset());
        boolean changed = clamped != rowOffsetData.m_6501_();
        rowOffsetData.m_6422_(clamped);
        if (changed) sendRowOffsetAheadOfSlots(clamped);
        invalidateVisibleWindowForRemote();
    }

    // Marks every visible window slot as stale so the next broadcast resends it.
    private void invalidateVisibleWindowForRemote() {
        if (serverPlayer == null) {
            return;
        }
        for (int i = 0; i < bagSlotCount(); i++) {
            m_150404_(i, remoteResyncMarker());
        }
    }

    /**
     * A new tagged stack is made on each call, so the same instance is never stored in several
     * remote slots.
     */
    private static ItemStack remoteResyncMarker() {
        ItemStack marker = new ItemStack(Items.f_42127_);
        marker.m_41784_().m_128379_("TeldavoRemoteResync", true);
        return marker;
    }

    /**
     * A test sink, when set, captures the offset instead of sending a packet; without a server
     * player nothing is sent.
     */
    private void sendRowOffsetAheadOfSlots(int offset) {
        if (rowOffsetPacketSinkForGameTest != null) {
            rowOffsetPacketSinkForGameTest.accept(offset);
        } else if (serverPlayer != null) {
            ModNetwork.CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> serverPlayer),
                    new StorageBagWindowPacket(f_38840_, bagContainer.m_6643_(), offset));
        }
    }

    /**
     * Applies at most one scroll per game tick. A second request in the same tick is parked, with
     * the latest offset winning, and returns false; the broadcast override applies it on a later
     * tick.
     */
    public boolean queueScrollIntent(int offset, long gameTime) {
        if (serverPlayer != null && isScrollable() && gameTime >= 0L) {
            pendingScrollOffset = offset;
            if (lastAppliedScrollTick == gameTime) {
                pendingScrollIntent = true;
                return false;
            }
            pendingScrollIntent = false;
            lastAppliedScrollTick = gameTime;
            applyScrollNow(offset);
            return true;
        }
        return false;
    }

    private void applyScrollNow(int offset) {
        setRowOffset(offset);
        // Bumping the synced counter tells the client that its pending scroll was applied.
        scrollSyncData.m_6422_(scrollSyncData.m_6501_() + 1);
        m_38946_();
    }

    @Override
    public void m_38946_() {
        // A sort whose next fragment is overdue is rejected here, since nothing else checks the
        // deadline.
        if (sortPlan != null && serverPlayer != null
                && serverPlayer.m_9236_().m_46467_() > sortDeadline) rejectSort(sortRequest);

        // Size changes, such as a growing container expanding, reach the client as a window packet
        // before any slot updates.
        if (serverPlayer != null && lastSentSize != bagContainer.m_6643_()) {
            lastSentSize = bagContainer.m_6643_();
            sendRowOffsetAheadOfSlots(rowOffset());
        }
        if (pendingFilterIntent && serverPlayer != null) {
            long now = serverPlayer.m_9236_().m_46467_();
            if (lastAppliedFilterTick != now) flushPendingFilter(now);
        }
        // Applies a parked scroll only once the game tick has moved on, keeping the once-per-tick
        // limit shared with queueScrollIntent.
        if (pendingScrollIntent && serverPlayer != null) {
            long now = serverPlayer.m_9236_().m_46467_();
            if (lastAppliedScrollTick != now) {
                pendingScrollIntent = false;
                lastAppliedScrollTick = now;
                setRowOffset(pendingScrollOffset);
                scrollSyncData.m_6422_(scrollSyncData.m_6501_() + 1);
            }
        }
        // Mirror work runs before the standard slot sync.
        flushMirrorDelta();
        super.m_38946_();
    }

    public int scrollSyncRevision() {
        return scrollSyncData.m_6501_();
    }

    /**
     * Records the current counter value; clientScrollPending clears once the synced counter moves
     * away from it.
     */
    public void beginClientScrollIntent() {
        clientScrollPending = true;
        clientScrollSyncBaseline = scrollSyncData.m_6501_();
        clientScrollPendingTicks = 0;
    }

    public boolean clientScrollPending() {
        if (clientScrollPending && scrollSyncData.m_6501_() != clientScrollSyncBaseline) {
            clientScrollPending = false;
            clientScrollPendingTicks = 0;
        }
        return clientScrollPending;
    }

    /**
     * Called once per client tick. Each pending flag gives up after 40 ticks without an
     * acknowledgement, so a lost reply cannot leave the screen waiting forever.
     */
    public void tickClientScrollWatchdog() {
        if (clientScrollPending && ++clientScrollPendingTicks > CLIENT_SCROLL_ACK_TIMEOUT_TICKS) {
            clientScrollPending = false;
            clientScrollPendingTicks = 0;
        }
        if (clientFilterPending && ++clientFilterPendingTicks > CLIENT_FILTER_ACK_TIMEOUT_TICKS) {
            clientFilterPending = false;
            clientFilterPendingTicks = 0;
        }
    }


    public void setRowOffsetPacketSinkForGameTest(java.util.function.IntConsumer sink) {
        if (!net.minecraftforge.gametest.ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("GameTest-only seam");
        }
        this.rowOffsetPacketSinkForGameTest = sink;
    }

    public void applyClientDataForGameTest(int id, int value) {
        if (!net.minecraftforge.gametest.ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("GameTest-only seam");
        }
        // Id 1 is the unregistered placeholder, so the test writes the row offset field directly
        // instead of going through the data-slot path.
        if (id == 1) {
            rowOffsetData.m_6422_(value);
        } else {
            this.m_7511_(id, value);
        }
    }

    public void setSearchTransportForGameTest(SearchTransport transport) {
        if (!net.minecraftforge.gametest.ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("GameTest-only seam");
        }
        this.searchTransportForGameTest = transport;
    }


    /**
     * Updates the stored flag on the bag stack and the synced value that the client reads.
     */
    public void setAutoPickup(boolean enabled) {
        StorageBagItem.setAutoPickupEnabled(bagStack, enabled);
        autoPickupData.m_6422_(enabled ? 1 : 0);
    }


    /**
     * Compares by identity, so only the exact stack instance opened by this menu matches.
     */
    public boolean isFor(ItemStack stack) {
        return stack == bagStack;
    }

    /**
     * Returns the part that did not fit; stacks not allowed in bags come back untouched.
     */
    public ItemStack insertFromPickup(ItemStack stack) {
        if (!StorageBagItem.isStorableInBag(stack)) {
            return stack;
        }
        return bagContainer.m_19173_(stack);
    }

    public boolean canAcceptPickup(ItemStack stack) {
        return StorageBagItem.acceptsIntoBag(bagStack, stack) && bagContainer.m_19183_(stack);
    }

    @Nullable
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }


    /**
     * One assembler for incoming filter fragments and one for acknowledgement fragments, each
     * bounded by the container size when joined.
     */
    private final BagIndexFragments incomingFilter = new BagIndexFragments();
    private final BagIndexFragments incomingAck = new BagIndexFragments();

    /**
     * Non-null while a full mirror is being streamed; pumpMirror sends one chunk per tick and
     * clears it after the last one or a send failure.
     */
    private Iterator<Map.Entry<Integer, ItemStack>> mirrorStream;
    /**
     * An entry read from the stream that would have overflowed the previous chunk; it opens the
     * next chunk.
     */
    private MirrorEntry deferredMirrorEntry;
    private boolean mirrorFirstChunk;
    public static final int MIRROR_CHUNK_BYTES = 512 * 1024;
    public static final int MIRROR_CHUNK_ENTRIES = 1024;
    public static final int MIRROR_ENTRY_MAX_BYTES = 32 * 1024;
    /**
     * Upper bound for the temporary buffer used to measure one stack; a stack needing more fails
     * to encode and is scored as oversized.
     */
    private static final int MIRROR_ENTRY_PROBE_BYTES = 2_098_176;

    @Nullable private int[] clientFilter;
    private boolean clientFilterPending;
    private int clientFilterPendingTicks;
    /**
     * Only an acknowledgement carrying this id clears the pending flag; -1 before any request.
     */
    private int clientPendingRequestId = -1;
    private int clientNextRequestId;
    /**
     * Sparse client copy of the bag contents keyed by index, filled from mirror chunks and deltas.
     */
    @Nullable private NavigableMap<Integer, ItemStack> clientMirror;
    private final Map<Integer, UUID> clientSortIdentities = new HashMap<>();
    private boolean clientMirrorReady;
    private int clientMirrorRevision;
    private boolean clientSubscribed;
    private String clientQuery = "";

    public static final int CLIENT_FILTER_ACK_TIMEOUT_TICKS = 40;

    /**
     * Any non-filter operation discards a half-assembled filter. Filter fragments are passed on
     * only once BagIndexFragments returns the joined array.
     */
    public void handleSearchFragment(SearchOp op, int id, boolean keep, int start, boolean complete, int[] indices,
            long time) {
        if (serverPlayer == null || !m_6875_(serverPlayer)) {
            return;
        }
        if (op != SearchOp.FILTER) {
            incomingFilter.clear();
            handleSearch(op, id, keep, indices, time);
            return;
        }
        int[] joined = incomingFilter.accept(id, start, complete, indices, bagContainer.m_6643_());
        if (joined != null) {
            handleSearch(op, id, keep, joined, time);
        }
    }

    public void applyClientAckFragment(int id, boolean active, int offset, int start, boolean complete, int[] indices) {
        int[] joined = incomingAck.accept(id, start, complete, indices, bagContainer.m_6643_());
        if (joined != null) {
            applyClientFilterAck(id, active, offset, joined);
        }
    }

    /**
     * SUBSCRIBE sends a full mirror only the first time. FILTER and CLEAR overwrite one pending
     * request and apply it immediately unless a filter was already applied this tick, in which
     * case the broadcast override applies the latest one later.
     */
    public void handleSearch(SearchOp op, int requestId, boolean keepOffset, int[] indices, long gameTime) {
        if (serverPlayer == null || op == null) {
            return;
        }
        if (op == SearchOp.SUBSCRIBE) {
            if (!mirrorSubscribed) {
                mirrorSubscribed = true;
                sendFullMirror();
            }
            return;
        }
        pendingFilterRequestId = requestId;
        pendingFilterKeepOffset = keepOffset;
        pendingFilter = op == SearchOp.CLEAR ? null : sanitizeFilter(indices);
        pendingFilterIntent = true;
        if (lastAppliedFilterTick != gameTime) flushPendingFilter(gameTime);
    }

    private void flushPendingFilter(long gameTime) {
        if (!pendingFilterIntent) {
            return;
        }
        pendingFilterIntent = false;
        lastAppliedFilterTick = gameTime;
        applyServerFilter(pendingFilterRequestId, pendingFilter, pendingFilterKeepOffset);
    }

    // Keeps in-range, distinct indices in request order.
    private int[] sanitizeFilter(int[] requested) {
        // Indices outside the container are dropped and duplicates keep their first position.
        // Example with size 10: [5, 99, 5, 2] becomes [5, 2]. The loop stops once every cell has
        // been seen.
        int size = bagContainer.m_6643_();
        if (requested == null) {
            return new int[0];
        }
        Set<Integer> seen = new LinkedHashSet<>();
        for (int index : requested) {
            if (index >= 0 && index < size) {
                seen.add(index);
            }
            if (seen.size() >= size) {
                break;
            }
        }
        int[] result = new int[seen.size()];
        int i = 0;
        for (int index : seen) {
            result[i++] = index;
        }
        return result;
    }

    private void applyServerFilter(int requestId, @Nullable int[] filter, boolean keepOffset) {
        // The filter is stored before the offset is clamped, so maxRowOffset measures rows of the
        // new filter.
        serverFilter = filter;
        // With keepOffset false the view returns to the top; otherwise the current offset is
        // clamped to the new range.
        int offset = keepOffset ? Mth.m_14045_(rowOffsetData.m_6501_(), 0, maxRowOffset()) : 0;
        // The acknowledgement carries the filter and resulting offset, which the client adopts as
        // its own filter and offset.
        transport().sendFilterAck(this, requestId, filter != null, offset, filter == null ? new int[0] : filter);
        boolean changed = offset != rowOffsetData.m_6501_();
        rowOffsetData.m_6422_(offset);
        if (changed) sendRowOffsetAheadOfSlots(offset);
        invalidateVisibleWindowForRemote();
        m_38946_();
    }

    /**
     * Measures the network encoding of a stack plus 24 bytes of overhead; an empty stack counts as
     * the overhead alone.
     */
    private static int encodedSize(ItemStack stack) {
        if (stack.m_41619_()) {
            return 24;
        }
        io.netty.buffer.ByteBuf raw = io.netty.buffer.Unpooled.buffer(64, MIRROR_ENTRY_PROBE_BYTES);
        try {
            new net.minecraft.network.FriendlyByteBuf(raw).m_130055_(stack);
            return raw.readableBytes() + 24;
        } catch (RuntimeException | LinkageError exception) {
            // A stack that cannot be encoded gets a very large cost, so it is trimmed and exceeds
            // any chunk budget.
            return Integer.MAX_VALUE / 4;
        } finally {
            raw.release();
        }
    }

    private static MirrorEntry mirrorEntry(int index, ItemStack stack) {
        // Empty stacks, tagless stacks, and tagged stacks within the size limit are mirrored as
        // full copies.
        if (stack.m_41619_() || stack.m_41783_() == null || encodedSize(stack) <= MIRROR_ENTRY_MAX_BYTES) {
            return new MirrorEntry(index, stack.m_41777_());
        }
        // An oversized tagged stack is replaced by the same item and count, carrying over one
        // value from the original via m_41714_. If even that is too big, a bare stack is used. The
        // sort identity is still computed from the full original.
        ItemStack searchOnly = new ItemStack(stack.m_41720_(), stack.m_41613_());
        searchOnly.m_41714_(stack.m_41786_());
        if (encodedSize(searchOnly) > MIRROR_ENTRY_MAX_BYTES) searchOnly = new ItemStack(stack.m_41720_(), stack.m_41613_());
        return new MirrorEntry(index, searchOnly, MirrorEntry.sortIdentity(stack));
    }

    /**
     * Sends a defensive copy of the list. A failure disables the mirror for this menu until the
     * client subscribes again, and is logged rather than thrown.
     */
    private boolean sendMirrorSafely(boolean reset, boolean complete, List<MirrorEntry> entries) {
        try {
            transport().sendMirror(this, mirrorRevision, reset, complete, List.copyOf(entries));
            return true;
        } catch (RuntimeException | LinkageError exception) {
            mirrorSubscribed = false;
            mirrorDirty = false;
            TeldavoCultivationMod.LOGGER.warn("[teldavo_cultivation] storage bag search mirror disabled for {}: {}",
                    serverPlayer == null ? "?" : serverPlayer.m_6302_(), exception.toString());
            return false;
        }
    }

    /**
     * A test transport takes priority over the shared one.
     */
    private SearchTransport transport() {
        if (searchTransportForGameTest != null) {
            return searchTransportForGameTest;
        }
        return searchTransport != null ? searchTransport : NO_TRANSPORT;
    }

    private static final SearchTransport NO_TRANSPORT = new SearchTransport() {
        @Override
        public void sendMirror(StorageBagMenu menu, int revision, boolean reset, boolean complete,
                List<MirrorEntry> entries) {
        }

        @Override
        public void sendFilterAck(StorageBagMenu menu, int requestId, boolean active, int rowOffset, int[] indices) {
        }
    };

    /**
     * Sends at most one chunk per game tick. A chunk closes when it reaches 1024 entries or the
     * next entry would push it past 512 KiB; the first entry is always accepted, so one oversized
     * entry still makes progress.
     */
    private void pumpMirror() {
        if (mirrorStream == null || serverPlayer == null) {
            return;
        }
        long now = serverPlayer.m_9236_().m_46467_();
        if (lastMirrorChunkTick == now) {
            return;
        }
        lastMirrorChunkTick = now;
        List<MirrorEntry> chunk = new ArrayList<>();
        long bytes = 0L;
        while (deferredMirrorEntry != null || mirrorStream.hasNext()) {
            MirrorEntry entry = deferredMirrorEntry;
            if (entry == null) {
                Map.Entry<Integer, ItemStack> row = mirrorStream.next();
                entry = mirrorEntry(row.getKey(), row.getValue());
            }
            long cost = encodedSize(entry.stack());
            if (!chunk.isEmpty() && (chunk.size() >= MIRROR_CHUNK_ENTRIES
                    || bytes + cost > MIRROR_CHUNK_BYTES)) {
                deferredMirrorEntry = entry;
                break;
            }
            deferredMirrorEntry = null;
            chunk.add(entry);
            bytes += cost;
        }
        // Completion is flagged only when no deferred entry remains and the iterator is exhausted;
        // only the first chunk carries the reset flag.
        boolean complete = deferredMirrorEntry == null && !mirrorStream.hasNext();
        if (!sendMirrorSafely(mirrorFirstChunk, complete, chunk)) {
            mirrorStream = null;
            return;
        }
        mirrorFirstChunk = false;
        if (complete) {
            mirrorStream = null;
        }
    }

    private long lastMirrorChunkTick = Long.MIN_VALUE;

    /**
     * Takes a fresh snapshot, starts a new revision and streams from the beginning; the first
     * chunk is sent right away.
     */
    private void sendFullMirror() {
        mirrorLastSent = snapshotContents();
        mirrorStream = mirrorLastSent.entrySet().iterator();
        deferredMirrorEntry = null;
        mirrorFirstChunk = true;
        mirrorRevision++;
        mirrorDirty = false;
        this.pumpMirror();
    }

    /**
     * While a full mirror is streaming, only the stream advances; deltas resume afterwards against
     * its snapshot.
     */
    private void flushMirrorDelta() {
        if (mirrorStream != null) {
            this.pumpMirror();
            return;
        }
        if (serverPlayer == null || !mirrorSubscribed || !mirrorDirty) {
            return;
        }
        mirrorDirty = false;
        int size = bagContainer.m_6643_();
        if (mirrorLastSent == null) {
            sendFullMirror();
            return;
        }
        List<MirrorEntry> changed = new ArrayList<>();
        long bytes = 0L;
        // Compares every index present in either the old or the current snapshot by serialised
        // NBT; indices that became empty are sent as empty entries.
        Map<Integer, ItemStack> current = snapshotContents();
        Set<Integer> keys = new TreeSet<>(mirrorLastSent.keySet());
        keys.addAll(current.keySet());
        for (int i : keys) {
            ItemStack now = current.getOrDefault(i, ItemStack.f_41583_);
            boolean same = now.m_41739_(new net.minecraft.nbt.CompoundTag())
                    .equals(mirrorLastSent.getOrDefault(i, ItemStack.f_41583_).m_41739_(new net.minecraft.nbt.CompoundTag()));
            if (!same) {
                MirrorEntry entry = mirrorEntry(i, now);
                changed.add(entry);
                bytes += encodedSize(entry.stack());
            }
        }
        // The snapshot is replaced even when nothing differs, keeping later comparisons against
        // the latest contents.
        mirrorLastSent = current;
        if (changed.isEmpty()) {
            return;
        }
        mirrorRevision++;
        // A delta larger than one chunk is replaced by a full resend.
        if (bytes > MIRROR_CHUNK_BYTES || changed.size() > MIRROR_CHUNK_ENTRIES) {
            sendFullMirror();
        } else {
            sendMirrorSafely(false, true, changed);
        }
    }

    /**
     * A reset or a first chunk starts a new map. Entries outside the container size are ignored,
     * and empty stacks remove their cell. The mirror counts as ready only after a chunk flagged
     * complete.
     */
    public void applyClientMirror(int revision, boolean reset, boolean complete, List<MirrorEntry> entries) {
        int size = bagContainer.m_6643_();
        if (clientMirror == null || reset) {
            clientMirror = new TreeMap<>();
            clientSortIdentities.clear();
            clientMirrorReady = false;
        }
        for (MirrorEntry e : entries) {
            if (e.index() >= 0 && e.index() < size) {
                if (e.stack() == null || e.stack().m_41619_()) {
                    clientMirror.remove(e.index());
                    clientSortIdentities.remove(e.index());
                } else {
                    clientMirror.put(e.index(), e.stack());
                    clientSortIdentities.put(e.index(), e.sortIdentity());
                }
            }
        }
        clientMirrorRevision = revision;
        if (complete) clientMirrorReady = true;
    }

    /**
     * Filter and offset are applied from any acknowledgement, even an older one. Only the awaited
     * request id clears the pending flag.
     */
    public void applyClientFilterAck(int requestId, boolean active, int rowOffset, int[] indices) {
        this.clientFilter = active ? indices.clone() : null;
        this.rowOffsetData.m_6422_(rowOffset);
        if (requestId == clientPendingRequestId) {
            clientFilterPending = false;
            clientFilterPendingTicks = 0;
        }
    }

    /**
     * Ids rise with each request, so an acknowledgement for an earlier request does not clear the
     * pending flag of a newer one.
     */
    public int beginClientFilterRequest() {
        int id = clientNextRequestId++;
        clientPendingRequestId = id;
        clientFilterPending = true;
        clientFilterPendingTicks = 0;
        return id;
    }

    public boolean clientFilterPending() {
        return clientFilterPending;
    }

    public UUID clientSortIdentity(int index) {
        return clientSortIdentities.get(index);
    }

    public boolean clientMirrorReady() {
        return clientMirrorReady;
    }

    public int clientMirrorRevision() {
        return clientMirrorRevision;
    }

    /**
     * Returns true only on the first call, so the client sends one subscription per menu.
     */
    public boolean markClientSubscribed() {
        if (clientSubscribed) return false;
        clientSubscribed = true;
        return true;
    }

    public String clientQuery() {
        return clientQuery;
    }

    public void setClientQuery(String query) {
        this.clientQuery = query == null ? "" : query;
    }

    public int[] clientFilterIndices() {
        return clientFilter == null ? new int[0] : clientFilter.clone();
    }

    public ItemStack clientMirrorStack(int index) {
        return clientMirror == null ? ItemStack.f_41583_
                : clientMirror.getOrDefault(index, ItemStack.f_41583_);
    }

    /**
     * Reports the container size rather than the number of mirrored entries, and 0 before any
     * mirror arrives.
     */
    public int clientMirrorSize() {
        return clientMirror == null ? 0 : bagContainer.m_6643_();
    }

    public java.util.Set<Integer> clientMirrorIndices() {
        return clientMirror == null ? java.util.Set.of() : java.util.Collections.unmodifiableSet(clientMirror.navigableKeySet());
    }

    /**
     * Returns copies of occupied cells in index order. A growing container is walked over its
     * occupied cells only, instead of every index.
     */
    private Map<Integer, ItemStack> snapshotContents() {
        Map<Integer, ItemStack> out = new TreeMap<>();
        if (bagContainer instanceof GrowingBagContainer sparse) {
            sparse.forEachOccupied((i, s) -> { if (!s.m_41619_()) out.put(i, s.m_41777_()); });
            return out;
        }
        for (int i = 0; i < bagContainer.m_6643_(); i++) {
            ItemStack s = bagContainer.m_8020_(i);
            if (!s.m_41619_()) out.put(i, s.m_41777_());
        }
        return out;
    }

    /**
     * Ignores sizes that are not a positive multiple of the column count; the offset is clamped
     * after any resize so it fits the new row count.
     */
    public void applyClientWindow(int size, int offset) {
        if (size < 1 || size % gridCols != 0) return;
        if (bagContainer instanceof GrowingBagContainer sparse) sparse.resizeView(size);
        rowOffsetData.m_6422_(Mth.m_14045_(offset, 0, maxRowOffset()));
    }

    @Override
    public void m_150399_(int slotId, int button, @NotNull ClickType clickType, @NotNull Player player) {
        // Clicks are refused while a sort is being assembled on the server or the client sorter
        // reports busy.
        if (sortPlan != null || (player.m_9236_().f_46443_ && com.teldavo.cultivation.client.IpnBagSorting.busy(this))) {
            return;
        }
        if (source == BagSource.MAID_EQUIPMENT && !m_6875_(player)) {
            return;
        }
        // A number-key swap is refused when its button matches the bag's inventory slot, so the
        // open bag cannot be swapped out.
        if (clickType == ClickType.SWAP) {
            int hotbarButton = (button == 40) ? 40 : button;
            if (hotbarButton == bagSlotIndex && source == BagSource.INVENTORY) {
                return;
            }
        }
        super.m_150399_(slotId, button, clickType, player);
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        // Marked bags and, on the server, bags whose immortal storage is unavailable close the
        // menu on both sides.
        if (StorageBagLink.marked(bagStack)) return false;
        if (!player.m_9236_().f_46443_ && !ImmortalBagStorage.available(bagStack)) return false;
        if (source == BagSource.MAID_EQUIPMENT) {
            // The maid must be alive, not removed, in the player's level, and still the entity
            // registered under its id.
            if (maidSource == null || !maidSource.m_6084_() || maidSource.m_213877_() || maidSource.m_9236_() != player.m_9236_()
                    || player.m_9236_().m_6815_(maidSource.m_19879_()) != maidSource) {
                return false;
            }
            // The client lacks ownership data, so it stops at the entity checks; the server also
            // requires a valid owner and the very same bag equipped on the maid.
            if (player.m_9236_().f_46443_) return true;
            var s = com.teldavo.cultivation.compat.maid.CompanionCultivationAccess.find(maidSource);
            return player instanceof ServerPlayer owner
                    && (s != null
                            && com.teldavo.cultivation.compat.maid.CompanionCultivationAccess.validOwner(maidSource, owner)
                            && s.data().getEquippedStorageBag() == bagStack);
        }
        if (!(bagStack.m_41720_() instanceof StorageBagItem)) return false;
        // Equipment bags need the owner rules to allow ordinary equipment and the equipment slot
        // to still hold this exact stack; inventory bags need the inventory slot to hold it.
        if (source == BagSource.EQUIPMENT) {
            return EquipmentOwnerRules.canUseOrdinaryEquipment(player)
                    && CultivationCapability.get(player)
                            .map(d -> d.getEquipmentSlot(bagSlotIndex) == bagStack).orElse(false);
        }
        return bagSlotIndex >= 0 && bagSlotIndex < player.m_150109_().m_6643_()
                && player.m_150109_().m_8020_(bagSlotIndex) == bagStack;
    }

    @Override
    public void m_6877_(@NotNull Player player) {
        // Any sort in progress is abandoned on close, before the parent close logic runs.
        sortPlan = null;
        super.m_6877_(player);
        if (persistenceListener != null) { bagContainer.m_19181_(persistenceListener); persistenceListener = null; }
        // On the server, maid bags clear the maid's open-menu state and resync it; equipment bags
        // resync the player's capability data.
        if (source == BagSource.MAID_EQUIPMENT && maidSource != null) {
            if (!player.m_9236_().f_46443_) {
                CompanionCultivationAccess.setMenuOpen(maidSource, false);
                CompanionCultivationAccess.sync(maidSource);
            }
        } else if (source == BagSource.EQUIPMENT && player instanceof ServerPlayer sp) CapabilityEvents.syncToClient(sp);
    }

    @Override
    @NotNull
    public ItemStack m_7648_(@NotNull Player player, int index) {
        if (index < 0 || index >= this.f_38839_.size()) {
            return ItemStack.f_41583_;
        }
        if (source == BagSource.MAID_EQUIPMENT && !m_6875_(player)) {
            return ItemStack.f_41583_;
        }
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack current = slot.m_7993_();
        ItemStack original = current.m_41777_();

        int bagSlots = bagSlotCount();
        // From the bag, items go to the player slots with reverse-order placement. From the
        // player, they go straight into the container, so they may land in cells outside the
        // visible window.
        if (index < bagSlots) {
            if (!this.m_38903_(current, bagSlots, this.f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else {
            if (!StorageBagItem.isStorableInBag(current) || !fenceAccepts(current)) {
                return ItemStack.f_41583_;
            }
            ItemStack rest = bagContainer.m_19173_(current.m_41777_());
            // Nothing fitted, so the move is reported as empty and the source is left alone.
            if (rest.m_41613_() == current.m_41613_()) {
                return ItemStack.f_41583_;
            }
            current.m_41764_(rest.m_41613_());
        }

        if (current.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // An unchanged count returns empty so the parent shift-click loop stops instead of
        // repeating.
        if (current.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, current);
        return original;
    }

    /**
     * The slot index passed to the parent is only the window position; every read, write and index
     * query is redirected through containerIndex.
     */
    private class WindowedBagSlot extends Slot {
        private final int col;
        private final int rowInWindow;

        WindowedBagSlot(Container container, int col, int rowInWindow, int x, int y) {
            super(container, rowInWindow * gridCols + col, x, y);
            this.col = col;
            this.rowInWindow = rowInWindow;
        }

        /**
         * Cell = (window row + offset) × columns + column, looked up in the filter when one is
         * active. Example: row 2, offset 3, 9 columns, column 4 gives 49.
         */
        private int containerIndex() {
            int cell = (rowInWindow + rowOffset()) * gridCols + col;
            int[] filter = activeFilter();
            if (filter == null) {
                return cell;
            }
            return cell < filter.length ? filter[cell] : FILTER_HOLE;
        }

        /**
         * Holes are out of range without logging. Any other out-of-range index logs one warning
         * per menu and leaves the cell blank.
         */
        private boolean indexInRange(int index) {
            if (index == FILTER_HOLE && isFilterActive()) {
                return false;
            }
            boolean inRange = index >= 0 && index < f_40218_.m_6643_();
            if (!inRange && !warnedWindowIndexOutOfRange) {
                warnedWindowIndexOutOfRange = true;
                TeldavoCultivationMod.LOGGER.warn("[teldavo_cultivation] storage bag window index {} is outside a container of {} (offset {}, cols {}); the cell stays blank until the next scroll resync",
                        index, f_40218_.m_6643_(), rowOffset(), gridCols);
            }
            return inRange;
        }

        @Override
        public int m_150661_() {
            return containerIndex();
        }

        @Override
        public int getSlotIndex() {
            return containerIndex();
        }

        @Override
        @NotNull
        public ItemStack m_7993_() {
            int index = containerIndex();
            return indexInRange(index) ? f_40218_.m_8020_(index) : ItemStack.f_41583_;
        }

        @Override
        public boolean m_6657_() {
            return !m_7993_().m_41619_();
        }

        /**
         * Writes to out-of-range cells are dropped, but the slot still reports a change.
         */
        @Override
        public void m_5852_(@NotNull ItemStack stack) {
            int index = containerIndex();
            if (indexInRange(index)) f_40218_.m_6836_(index, stack);
            this.m_6654_();
        }

        @NotNull
        @Override
        public ItemStack m_6201_(int amount) {
            int index = containerIndex();
            return indexInRange(index) ? f_40218_.m_7407_(index, amount) : ItemStack.f_41583_;
        }

        /**
         * A cell accepts an item only if bags may store it, the bag's fence allows it, and the
         * cell maps to a real container index.
         */
        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            return StorageBagItem.isStorableInBag(stack) && fenceAccepts(stack)
                    && indexInRange(containerIndex());
        }

        @Override
        public boolean m_150651_(@NotNull Player player) {
            return this.m_8010_(player);
        }
    }

    /**
     * The client cannot read the server-side bag state, so it uses the single-item fence check;
     * the server checks against this bag stack.
     */
    private boolean fenceAccepts(ItemStack incoming) {
        return this.serverPlayer == null
                ? StorageBagItem.fitsSingleItemFence(incoming)
                : StorageBagItem.acceptsIntoBag(this.bagStack, incoming);
    }
}
