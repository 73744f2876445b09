/*
 * Drives a menu that browses and edits a networked item store. The server finds the item handlers,
 * either from a technology network or from a storage core's formation plate, in resolveHandlers.
 * fillViewFromWorld turns them into a revisioned snapshot, filters it through the active search
 * into a cached projection, and copies the scrolled window of that projection into display slots.
 * sendSnapshotIfNeeded pushes either chunked full snapshots or per-index count deltas to the
 * client, which rebuilds them in applyNetworkSnapshotChunk and applyNetworkCounts. Client search,
 * scroll and slot-click intents carry revisions, the menu state id and a carried-stack
 * fingerprint, and the server checks these before it touches any handler.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageCoreBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.event.QingqiuWarehouseSecurity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.StorageNetworkCountsPacket;
import com.teldavo.cultivation.network.SyncStorageNetworkSnapshotPacket;
import com.teldavo.cultivation.registry.ModMenuTypes;
import com.teldavo.cultivation.technology.TechBlockEntity;
import com.teldavo.cultivation.technology.TechNetworks;
import com.teldavo.cultivation.technology.VersionedStorage;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuSettlementData;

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
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Slot order is fixed by the constructor: the view slots [0, visibleSlots), then 36 player
 * inventory slots, then, only when crafting is on, 9 grid slots and one result slot, then 6
 * transfer filter slots starting at transferSlotStart. Without crafting, craftGridStart equals
 * inventoryEnd and craftResultIndex names no real slot.
 */
public final class StorageNetworkMenu extends AbstractContainerMenu {
  /**
   * With crafting the view is 6 rows of 9, giving 54 display slots; without it the view is 8 rows,
   * giving 72.
   */
  public static final int COLUMNS = 9, VISIBLE_ROWS = 8, CRAFTING_VISIBLE_ROWS = 6, SCROLLBAR_WIDTH = 14;
  /**
   * CRAFT_TOP_GAP separates the view from the crafting grid in craftTopFor;
   * CRAFTING_BOTTOM_PADDING replaces the 12-pixel bottom margin in menuImageHeightFor when
   * crafting is on.
   */
  private static final int CRAFT_TOP_GAP = 4, CRAFTING_BOTTOM_PADDING = 8;
  /**
   * Status that applySearchFilterIntent reports back; the client stores it through
   * applySearchAcknowledgement.
   */
  public enum SearchApplyStatus {APPLIED, STALE_SNAPSHOT, NOT_READY, NOT_LINKED, RATE_LIMITED, OLD_REQUEST, INVALID}
  /**
   * snapshotRevision is the server's snapshot revision when the intent was judged; matchingCount
   * is the filtered projection size, or 0 when no filter is active.
   */
  public record SearchApplyResult(SearchApplyStatus status, long snapshotRevision, int matchingCount) {}
  /**
   * Outcome of applyNetworkSlotAction. Most outcomes pass through finishNetworkSlotAction, which
   * bumps the slot-action sync counter so the client can stop waiting.
   */
  public enum NetworkSlotActionResult {
    APPLIED, NO_CHANGE, INVALID, RATE_LIMITED, STALE_SNAPSHOT, STALE_VIEW, STALE_MENU_STATE, STALE_CARRIED, NOT_LINKED
  }

  /**
   * Compact description of the carried stack, sent by the client and compared with the server's
   * own. An empty stack is encoded as (-1, 0, 0).
   */
  public record CarriedFingerprint(int itemRegistryId, int count, int tagHash) {}
  /**
   * The data slots are integers synced to the client: row offset, total rows, and two counters
   * that acknowledge scroll and slot-action intents. transferState is a bitmask in which 1 means
   * settings are available, 2 means every controller auto-inputs, 4 means every controller
   * auto-outputs, and 8 means the player may edit. TOGGLE_INPUT and TOGGLE_OUTPUT are menu button
   * ids handled in m_6366_.
   */
  private final DataSlot rowOffsetData = DataSlot.m_39401_(); private final DataSlot totalRowsData = DataSlot.m_39401_(); private final DataSlot scrollSyncData = DataSlot.m_39401_(); private final DataSlot networkSlotActionSyncData = DataSlot.m_39401_(); private final SimpleContainer view; private final BlockPos corePos; private final boolean craftingEnabled; private final int visibleRows, visibleSlots, inventoryStart, inventoryEnd, craftGridStart, craftResultIndex; public static final int TOGGLE_INPUT = 262, TOGGLE_OUTPUT = 263; private final DataSlot transferState = DataSlot.m_39401_(); private final SimpleContainer transferFilters = new SimpleContainer(6);
 /**
  * networkSnapshot is the authoritative entry list. Supplies, identity keys, totals and first
  * indices are all derived from it in rebuildNetworkSnapshotMetadata. visibleTotalLookupCache is
  * keyed by stack instance and is cleared on every rebuild. lastContentStamp lets unchanged
  * versioned storage skip a rescan. sentSnapshot and sentRevision record the last complete state
  * the client got, which is the base for count deltas. The pending fields buffer snapshot chunks
  * on the client until every index has arrived.
  */
 private int transferSlotStart; public boolean transferSettingsAvailable() { return (transferState.m_6501_() & 1) != 0; } public boolean transferSettingsEditable() { return (transferState.m_6501_() & 8) != 0; } public boolean automaticInput() { return (transferState.m_6501_() & 2) != 0; } public boolean automaticOutput() { return (transferState.m_6501_() & 4) != 0; } public int transferSlotStart() { return transferSlotStart; } private final TransientCraftingContainer craftingGrid; private final ResultContainer craftingResult = new ResultContainer(); private int refreshTicks; private List<StorageNetwork.Entry> networkSnapshot = List.of(); private List<StorageNetworkRecipeTransferPlanner.Supply> networkSnapshotSupplies = List.of(); private List<SearchIdentityKey> networkSnapshotIdentityKeys = List.of(); private Map<SearchIdentityKey, Integer> networkSnapshotTotals = Map.of(); private Map<SearchIdentityKey, Integer> networkSnapshotIndices = Map.of(); private final Map<ItemStack, Integer> visibleTotalLookupCache = new IdentityHashMap<>(); private List<ContentStamp> lastContentStamp; private List<StorageNetwork.Entry> sentSnapshot; private long sentRevision, networkSnapshotRevision; private boolean networkSnapshotReady, networkLinked; private record ContentStamp(Object identity, long revision) {} private boolean snapshotDirty = true; private boolean applyingRecipeTransfer; private long pendingSnapshotRevision = -1; private boolean pendingSnapshotComplete, pendingSnapshotLinked; private List<List<StorageNetwork.Entry>> pendingSnapshotChunks = List.of();
  /**
   * One flag per expected chunk of the pending revision; assembly waits until all of them are
   * true.
   */
  private boolean[] pendingSnapshotReceived = new boolean[0];
  /**
   * Tick and request-id fields rate-limit server-side intents; Long.MIN_VALUE means "none yet".
   * The client-only fields hold search id allocation, pending baselines and the newest search
   * acknowledgement.
   */
  private long lastRecipeTransferTick=Long.MIN_VALUE; private boolean searchFilterActive; private Set<SearchIdentityKey> searchFilterIdentities=Set.of(); private List<StorageNetwork.Entry> cachedProjection=List.of(); private int searchFilterMatchingCount; private int lastSearchIntentRequestId=-1; private long lastSearchIntentTick=Long.MIN_VALUE; private long lastAppliedScrollTick = Long.MIN_VALUE; private boolean pendingScrollIntent; private int pendingScrollOffset; private long lastNetworkSlotActionTick = Long.MIN_VALUE; private boolean networkSlotRateLimitAckSent; private int nextClientSearchRequestId; private boolean clientScrollPending; private int clientScrollSyncBaseline; private boolean clientNetworkSlotActionPending; private int clientNetworkSlotActionSyncBaseline; private int searchAckRequestId=-1; private long searchAckSnapshotRevision=-1; private SearchApplyStatus searchAckStatus=SearchApplyStatus.APPLIED; private int searchAckMatchingCount;

  /**
   * When present, storage lives in the session's level, the reach-distance check is skipped for
   * storage cores, and the session is notified when the menu closes.
   */
  @Nullable private final RemoteStorageSessions.Session remoteSession;
  /**
   * Null on the client side; most server paths return early when it is null.
   */
  @Nullable private final ServerPlayer serverPlayer;
  /**
   * Captured at construction when the block entity at corePos is a TechBlockEntity. m_6875_ later
   * requires that the same instance is still there.
   */
  @Nullable private BlockEntity techIdentity;

  /**
   * Reads the core position and then the crafting flag, so the opener must write them in that
   * order. A client-built menu never has a remote session.
   */
  public static StorageNetworkMenu fromNetwork(int id, Inventory inventory, FriendlyByteBuf buf) { return new StorageNetworkMenu(id, inventory, buf.m_130135_(), buf.readBoolean()); }

  public StorageNetworkMenu(int id, Inventory inventory, BlockPos corePos) { this(id, inventory, corePos, false); }

  public StorageNetworkMenu(int id, Inventory inventory, BlockPos corePos, boolean craftingEnabled) { this(id, inventory, corePos, craftingEnabled, null); }

  public StorageNetworkMenu(int id, Inventory inventory, BlockPos corePos, boolean craftingEnabled, @Nullable RemoteStorageSessions.Session remoteSession) {
    super(ModMenuTypes.STORAGE_NETWORK.get(), id);
    this.remoteSession = remoteSession;
    this.corePos = corePos;
    this.serverPlayer = inventory.f_35978_ instanceof ServerPlayer player ? player : null;
    this.craftingEnabled = craftingEnabled;
    // Picks the technology-terminal mode once; every later branch between tech networks and
    // storage cores depends on this field.
    if (inventory.f_35978_.m_9236_().m_7702_(corePos) instanceof TechBlockEntity tech) techIdentity = tech;
    // Index arithmetic with crafting: visibleRows 6 gives visibleSlots 54, inventory 54..89, grid
    // 90..98 and result 99. Without crafting: 72, 72..107, craftGridStart 108.
    visibleRows = visibleRowsFor(craftingEnabled);
    visibleSlots = COLUMNS * visibleRows;
    inventoryStart = visibleSlots;
    inventoryEnd = inventoryStart + 36;
    craftGridStart = inventoryEnd;
    craftResultIndex = craftGridStart + 9;
    view = new SimpleContainer(visibleSlots);
    craftingGrid = new TransientCraftingContainer(this, 3, 3);
    // Seeds total rows to a full view so the client does not compute a scroll range before the
    // first fill.
    totalRowsData.m_6422_(visibleRows);
    m_38895_(rowOffsetData);
    m_38895_(totalRowsData);
    m_38895_(scrollSyncData);
    m_38895_(networkSlotActionSyncData);
    int inventoryTop = inventoryTopFor(craftingEnabled);
    // View slot i sits at column i % 9 and row i / 9, 18 pixels apart, starting at (8, 22).
    for (int row = 0; row < visibleRows; row++) for (int column = 0; column < COLUMNS; column++) m_38897_(new NetworkViewSlot(view, row * COLUMNS + column, 8 + column * 18, 22 + row * 18));
    // Menu slots inventoryStart..+26 map to player inventory indices 9..35; the next loop puts
    // hotbar indices 0..8 after them, 58 pixels below the top of the inventory.
    for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++) m_38897_(new Slot(inventory, 9 + row * 9 + column, 8 + column * 18, inventoryTop + row * 18));
    for (int column = 0; column < 9; column++) m_38897_(new Slot(inventory, column, 8 + column * 18, inventoryTop + 58));
    if (craftingEnabled) {
      int gridLeft = 26;
      // With crafting, craftTop is 22 + 6 * 18 + 4 = 134.
      int craftTop = craftTopFor(true);
      for (int row = 0; row < 3; row++) for (int column = 0; column < 3; column++) m_38897_(new Slot(craftingGrid, row * 3 + column, gridLeft + column * 18, craftTop + row * 18));
      // The result slot sits 86 pixels right of the grid's left edge and one row down, at (112,
      // craftTop + 18).
      m_38897_(new ResultSlot(inventory.f_35978_, craftingGrid, craftingResult, 0, gridLeft + 72 + 14, craftTop + 18));
    }
    // Captures the slot count before the filters are added: 100 with crafting and 108 without. The
    // transferState data slot is registered here.
    transferSlotStart = f_38839_.size(); m_38895_(transferState);
    // Filter slots are display copies laid out at x = -93, -75, -57 and y = 55 or 123, so they sit
    // left of the main panel. Normal placement and pickup are refused, the slots are shown only
    // while bit 1 of transferState is set, and clicks on them are intercepted by
    // clickTransferFilter.
    for (int i = 0; i < 6; i++) m_38897_(new Slot(transferFilters, i, -93 + i % 3 * 18, 55 + i / 3 * 68) { @Override public boolean m_5857_(ItemStack stack) { return false; } @Override public boolean m_8010_(Player player) { return false; } @Override public boolean m_6659_() { return transferSettingsAvailable(); } });
    // Both refreshes return at once on the client, so the client menu starts empty until synced
    // data arrives.
    refreshTransferSettings();
    refreshView();
  }

  /**
   * Transfer policy exists only for a technology terminal on the server whose menu still passes
   * m_6875_; otherwise the list is empty and the settings are hidden.
   */
  private List<TechBlockEntity> policyControllers() { return serverPlayer != null && techIdentity != null && m_6875_(serverPlayer) ? TechNetworks.controllers(storageLevel(), corePos) : List.of(); }

  /**
   * Editing needs at least one controller, and every controller must be unowned or owned by this
   * player and must allow container access in sect territory.
   */
  private boolean canEditPolicy(List<TechBlockEntity> cores) {
    return !cores.isEmpty() && cores.stream().allMatch(c -> (c.owner == null || c.owner.equals(serverPlayer.m_20148_())) && SectTerritoryProtection.containerAllows(storageLevel(),c.m_58899_(),serverPlayer));
  }

  private void refreshTransferSettings() {
    if (serverPlayer == null) return; List<TechBlockEntity> cores = policyControllers(); if (cores.isEmpty()) { transferState.m_6422_(0); return; }
    // Example: two controllers with input on, one of them with output off, and editable gives 1 |
    // 2 | 8 = 11.
    transferState.m_6422_(1 | (cores.stream().allMatch(c -> c.transferPolicy.input) ? 2 : 0) | (cores.stream().allMatch(c -> c.transferPolicy.output) ? 4 : 0) | (canEditPolicy(cores) ? 8 : 0));
    // The filters are copied from the first controller only; the editing paths write the same
    // pattern to every controller.
    for (int i = 0; i < 6; i++) transferFilters.m_6836_(i, cores.get(0).transferPolicy.filters.getStackInSlot(i).m_41777_());
  }

  @Override public boolean m_6366_(Player player, int button) {
    // Other button ids fall through to the base handling.
    if (button != TOGGLE_INPUT && button != TOGGLE_OUTPUT) return super.m_6366_(player, button);
    List<TechBlockEntity> cores = policyControllers(); if (player != serverPlayer || !canEditPolicy(cores)) return false;
    // The new value negates "all on", so a mixed state turns the flag on everywhere. For example,
    // inputs (true, false) give allMatch false, so both become true.
    boolean input = button == TOGGLE_INPUT, value = !cores.stream().allMatch(c -> input ? c.transferPolicy.input : c.transferPolicy.output);
    for (TechBlockEntity c : cores) { if (input) c.transferPolicy.input = value; else c.transferPolicy.output = value; c.changed(); }
    // Recomputes the bitmask and broadcasts so the client's toggle display follows at once.
    refreshTransferSettings(); m_38946_(); return true;
  }

  private boolean clickTransferFilter(int slot, int button, ClickType type, Player player) {
    // Returns false only for slots outside the six filter slots; from here on the click is
    // consumed even when it is refused.
    if (slot < transferSlotStart || slot >= transferSlotStart + 6) return false; List<TechBlockEntity> cores = policyControllers();
    // Accepted inputs are a left or right PICKUP, or a SWAP with a hotbar index 0..8; anything
    // else, or a player without edit rights, is swallowed without change.
    if (player != serverPlayer || !canEditPolicy(cores) || !((type == ClickType.PICKUP && (button == 0 || button == 1)) || (type == ClickType.SWAP && button >= 0 && button < 9))) return true;
    ItemStack held = type == ClickType.SWAP ? player.m_150109_().m_8020_(button) : m_142621_();
    // Right-click clears the filter. Left-click or swap stores a one-count copy of the held stack,
    // so an empty hand also clears it.
    ItemStack pattern = button == 1 && type == ClickType.PICKUP ? ItemStack.f_41583_ : held.m_255036_(1);
    // Each controller gets its own copy, so the controllers never share one stack instance.
    for (TechBlockEntity c : cores) c.transferPolicy.filters.setStackInSlot(slot - transferSlotStart, pattern.m_41777_());
    refreshTransferSettings(); m_38946_(); return true;
  }

  public int rowOffset() { return rowOffsetData.m_6501_(); }

  /**
   * Never less than visibleRows, so a short or empty network still reports a full page.
   */
  public int totalRows() { return Math.max(visibleRows, totalRowsData.m_6501_()); }

  /**
   * Example: 20 rows with 8 visible gives a maximum offset of 12.
   */
  public int maxRowOffset() { return Math.max(0, totalRows() - visibleRows); }

  public boolean isScrollable() { return totalRows() > visibleRows; }

  public int scrollSyncRevision() { return scrollSyncData.m_6501_(); }

  /**
   * Records the synced scroll counter; the intent stays pending until the server advances it.
   */
  public void beginClientScrollIntent() { clientScrollPending = true; clientScrollSyncBaseline = scrollSyncData.m_6501_(); }

  /**
   * Clears the pending flag lazily, on the first query after the synced counter differs from the
   * baseline.
   */
  public boolean clientScrollPending() { if (clientScrollPending && scrollSyncData.m_6501_() != clientScrollSyncBaseline) clientScrollPending = false; return clientScrollPending; }

  public int networkSlotActionSyncRevision() { return networkSlotActionSyncData.m_6501_(); }

  public void beginClientNetworkSlotAction() { clientNetworkSlotActionPending = true; clientNetworkSlotActionSyncBaseline = networkSlotActionSyncData.m_6501_(); }

  /**
   * Same baseline scheme as scrolling, using the slot-action counter that finishNetworkSlotAction
   * advances.
   */
  public boolean clientNetworkSlotActionPending() { if (clientNetworkSlotActionPending && networkSlotActionSyncData.m_6501_() != clientNetworkSlotActionSyncBaseline) clientNetworkSlotActionPending = false; return clientNetworkSlotActionPending; }

  /**
   * Clears any deferred intent, then clamps to [0, maxRowOffset]. An unchanged offset on the
   * server still triggers m_182423_ so a client that guessed differently is corrected.
   */
  public void setRowOffset(int offset) { pendingScrollIntent=false; int clamped = Math.max(0, Math.min(offset, maxRowOffset())); if (clamped == rowOffsetData.m_6501_()) { if (serverPlayer != null) m_182423_(); return; } rowOffsetData.m_6422_(clamped); if(serverPlayer!=null) publishCachedProjection(); }

  /**
   * Applies at most one scroll per game tick. A second intent in the same tick is stored, with the
   * latest offset winning, and m_38946_ flushes it on a later tick. The applied path bumps the
   * scroll counter so the client's pending flag clears.
   */
  public boolean queueScrollIntent(int offset,long gameTime) { if(serverPlayer==null||gameTime<0) return false; pendingScrollOffset=offset; if(lastAppliedScrollTick==gameTime){pendingScrollIntent=true;return false;} pendingScrollIntent=false;lastAppliedScrollTick=gameTime;applyCachedScrollOffset(offset);advanceScrollSyncRevision();publishCachedProjection();return true; }

  public static int imageWidth() { return 192; }

  /**
   * Without crafting: 180 + 72 + 12 = 264 pixels.
   */
  public static int imageHeight() { return menuImageHeightFor(false); }

  public int menuImageHeight() { return menuImageHeightFor(craftingEnabled); }

  public static int inventoryTopFor(boolean craftingEnabled) {
    if (!craftingEnabled) {
      return 180;
    }
    // With crafting: 134 + 58 = 192.
    return craftTopFor(true) + 58;
  }

  public static int visibleRowsFor(boolean craftingEnabled) {
    return craftingEnabled ? CRAFTING_VISIBLE_ROWS : VISIBLE_ROWS;
  }

  private static int craftTopFor(boolean craftingEnabled) {
    return 22 + visibleRowsFor(craftingEnabled) * 18 + CRAFT_TOP_GAP;
  }

  private static int menuImageHeightFor(boolean craftingEnabled) {
    // With crafting: 192 + 72 + 8 = 272.
    return inventoryTopFor(craftingEnabled) + 72 + (craftingEnabled ? CRAFTING_BOTTOM_PADDING : 12);
  }

  /**
   * 192 - 14 - 2 = 176.
   */
  public static int scrollbarLeft() { return imageWidth() - SCROLLBAR_WIDTH - 2; }

  /**
   * Two pixels of border around the rows: 8 rows give 146.
   */
  public static int scrollbarTrackHeight(int visibleRows) { return Math.max(0, visibleRows) * 18 + 2; }

  /**
   * Thumb size is proportional to the visible fraction but at least 12 pixels and at most the
   * inner track. Example: 8 visible of 20 gives 146 * 8 / 20 = 58. With 100 rows the result 11 is
   * raised to 12, and 0 rows give 0.
   */
  public static int scrollbarThumbHeight(int visibleRows, int totalRows) {
    int trackHeight = scrollbarTrackHeight(visibleRows);
    int innerHeight = Math.max(0, trackHeight - 2);
    if (innerHeight == 0) return 0;
    int denominator = Math.max(Math.max(1, visibleRows), totalRows);
    int proportional = trackHeight * Math.max(0, visibleRows) / denominator;
    return Math.min(innerHeight, Math.max(Math.min(12, innerHeight), proportional));
  }

  /**
   * Maps the row offset linearly onto the thumb's travel. Example: 8 of 20 rows gives travel 144 -
   * 58 = 86 and a maximum offset of 12, so offset 6 gives 1 + 86 * 6 / 12 = 44. It returns 1, the
   * top, when nothing can move.
   */
  public static int scrollbarThumbTopOffset(int visibleRows, int totalRows, int rowOffset) {
    int thumbHeight = scrollbarThumbHeight(visibleRows, totalRows);
    int travel = Math.max(0, scrollbarTrackHeight(visibleRows) - 2 - thumbHeight);
    int maxOffset = Math.max(0, totalRows - visibleRows);
    if (travel == 0 || maxOffset == 0) return 1;
    int clamped = Math.max(0, Math.min(rowOffset, maxOffset));
    return 1 + (travel * clamped) / maxOffset;
  }

  /**
   * Inverse of scrollbarThumbTopOffset: it clamps the pointer, minus where the thumb was grabbed,
   * into the inner track and rounds. Example: trackTop 0 and thumbTop 44 give round(43 * 12 / 86)
   * = 6.
   */
  public static int scrollbarRowOffsetForPointer(int visibleRows, int totalRows, double pointerY, double trackTop, double grabOffset) {
    int thumbHeight = scrollbarThumbHeight(visibleRows, totalRows);
    int travel = Math.max(0, scrollbarTrackHeight(visibleRows) - 2 - thumbHeight);
    int maxOffset = Math.max(0, totalRows - visibleRows);
    if (travel == 0 || maxOffset == 0) return 0;
    double innerTop = trackTop + 1;
    double thumbTop = Math.max(innerTop, Math.min(pointerY - grabOffset, innerTop + travel));
    return (int) Math.round((thumbTop - innerTop) * maxOffset / travel);
  }

  public static int scrollbarRowOffsetForDrag(int visibleRows, int totalRows, int pressedOffset, double pointerY, double trackTop, double grabOffset, boolean pressedThumb, double pressPointerY) {
    int maxOffset = Math.max(0, totalRows - visibleRows);
    // A press on the thumb that has moved less than half a pixel keeps the offset it had when
    // pressed, so rounding in the pointer mapping cannot make the view jump on click.
    if (pressedThumb && Math.abs(pointerY - pressPointerY) < 0.5D) return Math.max(0, Math.min(pressedOffset, maxOffset));
    return scrollbarRowOffsetForPointer(visibleRows, totalRows, pointerY, trackTop, grabOffset);
  }

  public boolean isCraftingEnabled() { return craftingEnabled; }

  public int craftTop() { return craftTopFor(craftingEnabled); }

  public int visibleRows() { return visibleRows; }

  public int visibleSlotCount() { return visibleSlots; }

  public int inventoryStart() { return inventoryStart; }

  public int inventoryEnd() { return inventoryEnd; }

  public int craftGridStart() { return craftGridStart; }

  public int craftResultIndex() { return craftResultIndex; }

  public List<StorageNetwork.Entry> networkSnapshot() { return networkSnapshot; }

  /**
   * Totals are summed over all entries with the same item and tag, not read from the view stack's
   * count, which is always one. Results are cached per stack instance until the next metadata
   * rebuild.
   */
  public int networkTotalFor(ItemStack stack) {
    if (stack == null || stack.m_41619_()) return 0;
    Integer cached = visibleTotalLookupCache.get(stack);
    if (cached != null) return cached;
    // A borrowed key wraps the stack's own tag without copying, which is enough for a lookup that
    // does not store the key.
    int total = networkSnapshotTotals.getOrDefault(SearchIdentityKey.borrowed(stack),0);
    visibleTotalLookupCache.put(stack, total); return total;
  }

  public int networkSnapshotIndexFor(ItemStack stack) {
    // Returns the first snapshot index with this identity, or -1 for empty or unknown stacks.
    return stack == null || stack.m_41619_() ? -1 : networkSnapshotIndices.getOrDefault(SearchIdentityKey.borrowed(stack), -1);
  }

  public static CarriedFingerprint carriedFingerprint(ItemStack stack) {
    // The tag hash is Objects.hashCode of the tag, which is 0 when there is none.
    return stack == null || stack.m_41619_() ? new CarriedFingerprint(-1, 0, 0)
        : new CarriedFingerprint(BuiltInRegistries.f_257033_.m_7447_(stack.m_41720_()), stack.m_41613_(), Objects.hashCode(stack.m_41783_()));
  }

  public long networkSnapshotRevision() { return networkSnapshotRevision; }

  public boolean networkSnapshotReady() { return networkSnapshotReady; }

  public boolean isNetworkLinked() { return networkLinked; }

  public int searchAckRequestId() { return searchAckRequestId; }

  public long searchAckSnapshotRevision() { return searchAckSnapshotRevision; }

  public SearchApplyStatus searchAckStatus() { return searchAckStatus; }

  public int searchAckMatchingCount() { return searchAckMatchingCount; }

  /**
   * Ids rise strictly from 0; the server rejects any id at or below the last one it saw.
   */
  public int allocateSearchRequestId() { if(nextClientSearchRequestId==Integer.MAX_VALUE)throw new IllegalStateException("Storage search request id exhausted"); return nextClientSearchRequestId++; }

  public boolean hasAllocatedSearchRequest() { return nextClientSearchRequestId>0; }

  public void applySearchAcknowledgement(int requestId,long revision,SearchApplyStatus status,int matchingCount) {
    // Drops malformed acknowledgements, and moves the next id past an acknowledged id so later
    // requests stay newer than anything the server has seen.
    if(requestId<0||revision<0||status==null||matchingCount<0) return; if(requestId>=nextClientSearchRequestId) nextClientSearchRequestId=requestId==Integer.MAX_VALUE?Integer.MAX_VALUE:requestId+1;
    // Older acknowledgements are ignored; an equal id overwrites the stored one.
    if(requestId<searchAckRequestId) return; searchAckRequestId=requestId; searchAckSnapshotRevision=revision; searchAckStatus=status; searchAckMatchingCount=matchingCount;
  }

  public SearchApplyResult applySearchFilterIntent(int requestId, long baseRevision, boolean active, long[] matchingWords, long gameTime) {
    if(serverPlayer==null||requestId<0||baseRevision<0||matchingWords==null) return searchResult(SearchApplyStatus.INVALID);
    // Ids must strictly increase, and an id is consumed here even when a later check rejects the
    // intent.
    if(requestId<=lastSearchIntentRequestId) return searchResult(SearchApplyStatus.OLD_REQUEST);
    lastSearchIntentRequestId=requestId;
    // Clearing the filter skips the rate limit. It resets the offset to 0, advances the scroll
    // counter if a deferred scroll was dropped so the client stops waiting, and repaints only if
    // something visible changed.
    if(!active){ if(matchingWords.length!=0) return searchResult(SearchApplyStatus.INVALID); boolean projectionChanged=searchFilterActive||rowOffsetData.m_6501_()!=0; boolean cancelledDeferredScroll=pendingScrollIntent; searchFilterActive=false; searchFilterIdentities=Set.of(); searchFilterMatchingCount=0; cachedProjection=networkSnapshot; pendingScrollIntent=false; rowOffsetData.m_6422_(0); if(cancelledDeferredScroll) advanceScrollSyncRevision(); if(projectionChanged||cancelledDeferredScroll) publishCachedProjection(); return new SearchApplyResult(SearchApplyStatus.APPLIED,networkSnapshotRevision,0); }
    // Activating intents must be at least 10 ticks apart. The tick is recorded before the link,
    // readiness and revision checks, so a rejected intent still uses up the window.
    if(lastSearchIntentTick!=Long.MIN_VALUE&&gameTime<lastSearchIntentTick+10L) return searchResult(SearchApplyStatus.RATE_LIMITED); lastSearchIntentTick=gameTime;
    if(!networkLinked) return searchResult(SearchApplyStatus.NOT_LINKED);
    if(!networkSnapshotReady) return searchResult(SearchApplyStatus.NOT_READY);
    // The bit indices refer to one exact snapshot ordering, so any other revision is refused.
    if(baseRevision!=networkSnapshotRevision) return searchResult(SearchApplyStatus.STALE_SNAPSHOT);
    // Example: 130 entries need (130 + 63) / 64 = 3 words.
    int entryCount=networkSnapshot.size(); int expectedWords=(entryCount+63)/64;
    // At most 512 words, which is 32768 entries. Shorter arrays are allowed because trailing zero
    // words may be omitted.
    if(matchingWords.length>512||matchingWords.length>expectedWords||hasOutOfRangeBits(matchingWords,entryCount)) return searchResult(SearchApplyStatus.INVALID);
    BitSet selected=BitSet.valueOf(matchingWords); Set<SearchIdentityKey> identities=new HashSet<>();
    // Set bits select snapshot positions, which become identity keys. The MAX_VALUE guard stops
    // index + 1 from overflowing.
    for(int index=selected.nextSetBit(0);index>=0;index=selected.nextSetBit(index+1)){ identities.add(networkSnapshotIdentityKeys.get(index)); if(index==Integer.MAX_VALUE) break; }
    // The projection is rebuilt when the filter becomes active, when the view was scrolled, or
    // when the identity set differs.
    Set<SearchIdentityKey> acceptedIdentities=Set.copyOf(identities); boolean projectionChanged=!searchFilterActive||rowOffsetData.m_6501_()!=0||!searchFilterIdentities.equals(acceptedIdentities);
    searchFilterActive=true; searchFilterIdentities=acceptedIdentities;
    if(projectionChanged) rebuildCachedProjection();
    // Applying a filter always returns to the top row; a deferred scroll is dropped and
    // acknowledged, as in the clearing branch.
    boolean cancelledDeferredScroll=pendingScrollIntent; pendingScrollIntent=false; rowOffsetData.m_6422_(0); if(cancelledDeferredScroll) advanceScrollSyncRevision(); if(projectionChanged||cancelledDeferredScroll) publishCachedProjection(); return new SearchApplyResult(SearchApplyStatus.APPLIED,networkSnapshotRevision,searchFilterMatchingCount);
  }

  private SearchApplyResult searchResult(SearchApplyStatus status){ return new SearchApplyResult(status,networkSnapshotRevision,searchFilterActive?searchFilterMatchingCount:0); }

  /**
   * Only the last word can hold bits past the end, and only when the array reaches full length.
   * Example: 130 entries use 130 & 63 = 2 bits of word 2, so any bit above bit 1 there is invalid.
   */
  private static boolean hasOutOfRangeBits(long[] words,int entryCount){
    if(words.length==0)return false; int expectedWords=(entryCount+63)/64; if(words.length<expectedWords)return false; int usedInLastWord=entryCount&63; if(usedInLastWord==0)return false; return words[words.length-1]>>>usedInLastWord!=0;
  }

  /**
   * Lists what a recipe transfer may draw from, in order: the crafting grid, then the 36 inventory
   * slots, then the network snapshot, but the network only when it is ready and linked.
   */
  public List<StorageNetworkRecipeTransferPlanner.Supply> recipeTransferSupplies() {
    List<StorageNetworkRecipeTransferPlanner.Supply> supplies = new ArrayList<>();
    if (craftingEnabled) for (int index = 0; index < craftingGrid.m_6643_(); index++) {
      ItemStack stack = craftingGrid.m_8020_(index);
      if (!stack.m_41619_()) supplies.add(new StorageNetworkRecipeTransferPlanner.Supply(stack, stack.m_41613_()));
    }
    for (int index = inventoryStart; index < inventoryEnd; index++) {
      ItemStack stack = f_38839_.get(index).m_7993_();
      if (!stack.m_41619_()) supplies.add(new StorageNetworkRecipeTransferPlanner.Supply(stack, stack.m_41613_()));
    }
    if (networkSnapshotReady && networkLinked) supplies.addAll(networkSnapshotSupplies);
    return List.copyOf(supplies);
  }

  public void applyNetworkCounts(long base, long revision, int[] indices, int[] totals) {
    // A delta applies only on top of exactly the current revision, while no chunked snapshot is
    // being assembled, and only when it moves the revision forward.
    if (!networkSnapshotReady || !networkLinked || networkSnapshotRevision != base || pendingSnapshotRevision >= 0 || revision <= base || indices.length != totals.length) return;
    // One bad index or non-positive total rejects the whole delta, leaving the snapshot untouched.
    for (int i = 0; i < indices.length; i++) if (indices[i] < 0 || indices[i] >= networkSnapshot.size() || totals[i] <= 0) return;
    ArrayList<StorageNetwork.Entry> next = new ArrayList<>(networkSnapshot);
    // Samples stay in place and only totals change, so rebuildNetworkSnapshotMetadata can reuse
    // the identity keys.
    for (int i = 0; i < indices.length; i++) next.set(indices[i], new StorageNetwork.Entry(next.get(indices[i]).sample(), totals[i]));
    networkSnapshot = List.copyOf(next); networkSnapshotSupplies = next.stream().map(e -> new StorageNetworkRecipeTransferPlanner.Supply(e.sample(), e.total())).toList(); rebuildNetworkSnapshotMetadata(); networkSnapshotRevision = revision;
  }

  public void applyNetworkSnapshotChunk(long revision, boolean complete, boolean linked, int chunkIndex, int chunkCount, List<StorageNetwork.Entry> entries) {
    // Rejects older revisions, repeats of the current revision unless it is still being assembled,
    // anything older than the pending revision, and impossible chunk positions.
    if (revision < networkSnapshotRevision || (revision == networkSnapshotRevision && pendingSnapshotRevision != revision)
        || (pendingSnapshotRevision >= 0 && revision < pendingSnapshotRevision) || chunkCount <= 0 || chunkIndex < 0 || chunkIndex >= chunkCount) return;
    // A newer revision, or a changed chunk count, discards whatever was buffered and starts a
    // fresh buffer.
    if (revision != pendingSnapshotRevision || pendingSnapshotChunks.size() != chunkCount) {
      pendingSnapshotRevision = revision;
      pendingSnapshotComplete = complete;
      pendingSnapshotLinked = linked;
      pendingSnapshotChunks = new ArrayList<>(chunkCount);
      for (int index = 0; index < chunkCount; index++) pendingSnapshotChunks.add(null);
      pendingSnapshotReceived = new boolean[chunkCount];
    }
    // Chunks whose complete or linked flags disagree with the first chunk of this revision are
    // dropped.
    if (pendingSnapshotComplete != complete || pendingSnapshotLinked != linked) return;
    pendingSnapshotChunks.set(chunkIndex, List.copyOf(entries));
    pendingSnapshotReceived[chunkIndex] = true;
    // Example: revision 5 in 3 chunks arriving as 2, 0, 1 is assembled only after chunk 1 arrives,
    // and always in index order.
    for (boolean received : pendingSnapshotReceived) if (!received) return;
    List<StorageNetwork.Entry> combined = new ArrayList<>();
    for (List<StorageNetwork.Entry> chunk : pendingSnapshotChunks) combined.addAll(chunk);
    networkSnapshot = List.copyOf(combined);
    networkSnapshotSupplies = combined.stream().map(entry -> new StorageNetworkRecipeTransferPlanner.Supply(entry.sample(), entry.total())).toList();
    rebuildNetworkSnapshotMetadata();
    networkSnapshotRevision = revision;
    // An incomplete wire snapshot is stored but marked not ready, so searches and slot actions
    // treat it as unusable.
    networkSnapshotReady = complete;
    networkLinked = linked;
    pendingSnapshotRevision = -1;
    pendingSnapshotChunks = List.of();
    pendingSnapshotReceived = new boolean[0];
  }

  /** Allows at most one recipe transfer every two game ticks. */
  public boolean tryBeginRecipeTransfer(long gameTime) {
    // Long.MIN_VALUE lets the first call through. Example: after tick 100, tick 101 is refused and
    // tick 102 is accepted.
    if (lastRecipeTransferTick != Long.MIN_VALUE && gameTime < lastRecipeTransferTick + 2) return false;
    lastRecipeTransferTick = gameTime;
    return true;
  }

  /**
   * Returns copies, so a planner can change them without touching the grid.
   */
  List<ItemStack> copyCraftingGrid() {
    List<ItemStack> stacks = new ArrayList<>(9);
    for (int index = 0; index < 9; index++) stacks.add(craftingGrid.m_8020_(index).m_41777_());
    return stacks;
  }

  /**
   * Hands out the live grid, not a copy; changes go straight into the menu.
   */
  TransientCraftingContainer craftingGridForRecipeTransfer() {
    return craftingGrid;
  }

  /**
   * Writes copies of all 36 inventory slots and 9 grid slots. The flag stops m_6199_ from
   * recomputing the recipe after each grid write, and the caller is expected to call
   * refreshAfterRecipeTransfer once afterwards.
   */
  void applyRecipeTransferState(List<ItemStack> playerInventory, List<ItemStack> grid) {
    if (serverPlayer == null || playerInventory.size() != 36 || grid.size() != 9) throw new IllegalArgumentException("Invalid recipe transfer state dimensions");
    applyingRecipeTransfer = true;
    try {
      for (int index = 0; index < 36; index++) serverPlayer.m_150109_().m_6836_(index, playerInventory.get(index).m_41777_());
      for (int gridIndex = 0; gridIndex < 9; gridIndex++) craftingGrid.m_6836_(gridIndex, grid.get(gridIndex).m_41777_());
      serverPlayer.m_150109_().m_6596_();
    } finally {
      applyingRecipeTransfer = false;
    }
  }

  void refreshAfterRecipeTransfer() {
    // Recomputes the result once after a bulk write, then rescans the network because the transfer
    // may have drawn from it.
    refreshCraftingResult();
    refreshView();
  }

  @Nullable private List<IItemHandler> handlers() {
    // Yields handlers only when the network is both linked and fully resolved; null otherwise.
    HandlerResolution resolution=resolveHandlers(); return resolution!=null&&resolution.linked&&resolution.complete?resolution.handlers:null;
  }

  public boolean isTechnologyTerminal() { return techIdentity != null; }

  /**
   * The remote session's level takes priority; the client has neither, so the result is null.
   */
  private ServerLevel storageLevel() { return remoteSession != null ? remoteSession.level() : serverPlayer == null ? null : serverPlayer.m_284548_(); }

  private HandlerResolution resolveHandlers() {
    ServerLevel level = storageLevel();
    // A null result means the storage cannot be reached at all, as opposed to a resolution that is
    // unlinked or incomplete.
    if (level == null || serverPlayer == null || (remoteSession != null && !m_6875_(serverPlayer)))
      return null;
    // The core's chunk coordinates are the block coordinates shifted right by 4; if that chunk is
    // not currently available, nothing is resolved and nothing is loaded.
    if (level.m_7726_().m_7131_(corePos.m_123341_() >> 4, corePos.m_123343_() >> 4) == null)
      return null;
    if (techIdentity != null) {
      if (!m_6875_(serverPlayer))
        return null;
      // A technology network counts as linked and complete and has no treasury sect.
      return new HandlerResolution(TechNetworks.storage(level, corePos, serverPlayer), true, true, null);
    }
    if (!(level.m_7702_(corePos) instanceof StorageCoreBlockEntity core))
      return new HandlerResolution(List.of(), false, true, null);
    FormationCorePlateBlockEntity plate = core.activePlate();
    if (plate == null || !plate.hasActiveFormation(FormationType.STORAGE))
      return new HandlerResolution(List.of(), false, true, null);
    BlockPos platePos = core.platePos().m_7949_();
    // Both the core and the plate positions must allow this player.
    if (!SectTerritoryProtection.allows(level, corePos, serverPlayer)
        || !SectTerritoryProtection.allows(level, platePos, serverPlayer))
      return new HandlerResolution(List.of(), false, true, null);
    try {
      return new HandlerResolution(
          StorageNetwork.linkedHandlers(level, platePos, plate), true, true,
          SectSavedData.get(level)
              .treasurySectIdForLinkedStoragePlate(level, platePos));
    } catch (RuntimeException | LinkageError ignored) {
      // A failure while collecting handlers is reported as linked but incomplete, so the snapshot
      // becomes not ready and slot actions answer NOT_LINKED.
      return new HandlerResolution(List.of(), true, false, null);
    }
  }

  /**
   * Returns the network handlers only when the network is linked and completely
   * resolved; null otherwise.
   */
  @Nullable List<IItemHandler> serverHandlersForRecipeTransfer() {
    HandlerResolution resolution = resolveHandlers();
    return resolution != null && resolution.linked && resolution.complete ? resolution.handlers : null;
  }

  @Nullable ServerStorageAccess serverStorageAccessForRecipeTransfer() {
    HandlerResolution resolution = resolveHandlers();
    // Pairs the handlers with the treasury sect id so the caller can later report withdrawals
    // through reportSuccessfulNetworkWithdrawal.
    return resolution != null && resolution.linked && resolution.complete
        ? new ServerStorageAccess(resolution.handlers, resolution.treasurySectId) : null;
  }

  /**
   * Only positive withdrawals count. A treasury plate triggers sect treasury theft, and
   * independently a settlement warehouse record at the plate triggers warehouse security.
   */
  void reportSuccessfulNetworkWithdrawal(@Nullable String treasurySectId, int withdrawn) {
    ServerLevel level = storageLevel();
    if (withdrawn <= 0 || serverPlayer == null || level == null) return;
    if (treasurySectId != null) {
      SectSavedData.get(level).triggerTreasuryTheft(level, treasurySectId, serverPlayer);
    }
    if (!(level.m_7702_(corePos) instanceof StorageCoreBlockEntity core) || core.activePlate() == null) return;
    CompoundTag site = QingqiuSettlementData.get(level).warehouseSiteAt(core.platePos());
    // Tag type 4 is the NBT long type, so only a long-valued Site entry is passed on.
    if (site.m_128425_("Site", 4))
      QingqiuWarehouseSecurity.onVerifiedTheft(level, serverPlayer, site.m_128454_("Site"), corePos);
  }

  /**
   * Wraps the synchronizer so that each carried-item update is also followed by a slot packet for
   * menu slot 0 with the current state id, but only while this menu is the player's open
   * container.
   */
  @Override public void m_150416_(ContainerSynchronizer delegate) {
    super.m_150416_(new ContainerSynchronizer() {
      @Override public void m_142589_(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data) { delegate.m_142589_(menu, items, carried, data); }
      @Override public void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack) { delegate.m_142074_(menu, slot, stack); }
      @Override public void m_142529_(AbstractContainerMenu menu, ItemStack stack) {
        delegate.m_142529_(menu, stack);
        if (serverPlayer != null && serverPlayer.f_8906_ != null && serverPlayer.f_36096_ == menu) serverPlayer.f_8906_.m_9829_(new ClientboundContainerSetSlotPacket(menu.f_38840_, menu.m_182424_(), 0, menu.m_38853_(0).m_7993_()));
      }
      @Override public void m_142145_(AbstractContainerMenu menu, int id, int value) { delegate.m_142145_(menu, id, value); }
    });
  }

  /**
   * Forces an immediate rescan, resets the 20-call rescan counter, and uses the base broadcast so
   * this pass's own bookkeeping is not run twice.
   */
  public void refreshView() {
    if (serverPlayer == null) return;
    refreshTicks = 0;
    fillViewFromWorld();
    super.m_38946_();
    sendSnapshotIfNeeded();
  }

  /**
   * Runs on every sync pass: the transfer bits are refreshed, a deferred scroll is flushed, and
   * the world is rescanned every 20 passes. The cached view is broadcast in between.
   */
  @Override public void m_38946_() {
    refreshTransferSettings();
    if (serverPlayer != null) {
      flushPendingScrollIntent(serverPlayer.m_9236_().m_46467_());
      if (++refreshTicks >= 20) {
        refreshTicks = 0;
        fillViewFromWorld();
      }
    }
    super.m_38946_();
    sendSnapshotIfNeeded();
  }

  /**
   * Rescans the handlers into a snapshot and repaints the view from the cached projection.
   */
  private void fillViewFromWorld() {
    boolean linked = false;
    try {
      HandlerResolution resolution = resolveHandlers();
      linked = resolution != null && resolution.linked;
      List<ContentStamp> stamp = null;
      // Only when every handler reports versioned content can a stamp of identity and revision
      // stand in for a full scan.
      if (resolution != null && resolution.linked && resolution.complete
          && resolution.handlers.stream().allMatch(h -> h instanceof VersionedStorage)) {
        stamp = resolution.handlers.stream().map(h -> {
          VersionedStorage v = (VersionedStorage) h; return new ContentStamp(v.storageIdentity(), v.contentRevision()); }).toList();
        // An unchanged stamp on a ready, linked snapshot skips the scan and only repaints.
        if (networkSnapshotReady && networkLinked && stamp.equals(lastContentStamp)) { fillViewFromCachedProjection(); return; }
      }
      StorageNetworkRecipeTransferService.Snapshot snapshot=resolution!=null&&resolution.linked&&resolution.complete?StorageNetworkRecipeTransferService.snapshot(resolution.handlers):new StorageNetworkRecipeTransferService.Snapshot(List.of(),true);
      // Linked but incomplete resolutions produce an empty incomplete snapshot; unlinked ones
      // produce an empty complete snapshot.
      if(resolution!=null&&resolution.linked&&!resolution.complete)snapshot=new StorageNetworkRecipeTransferService.Snapshot(List.of(),false);
      boolean changed=updateServerNetworkSnapshot(snapshot.entries(),snapshot.complete(),linked);
      // The stamp is kept only for complete snapshots; a null stamp forces a rescan next time.
      lastContentStamp=snapshot.complete()?stamp:null;
      if(changed)rebuildCachedProjection();
      fillViewFromCachedProjection();
    } catch (RuntimeException | LinkageError ignored) { boolean changed=updateServerNetworkSnapshot(List.of(),false,linked); if(changed)rebuildCachedProjection(); fillViewFromCachedProjection(); }
  }

  private void fillViewFromCachedProjection() {
    // Example: 100 entries give ceil(100 / 9) = 12 rows; with 8 visible, the offset is clamped to
    // at most 4.
    List<StorageNetwork.Entry> visibleEntries=cachedProjection; int rows=Math.max(visibleRows,(visibleEntries.size()+COLUMNS-1)/COLUMNS); totalRowsData.m_6422_(rows);
    if(rowOffsetData.m_6501_()>rows-visibleRows)rowOffsetData.m_6422_(Math.max(0,rows-visibleRows));
    int offset=rowOffsetData.m_6501_()*COLUMNS;
    // Offset 4 starts at entry 36; view slots past entry 99 are emptied. The view shows one-count
    // copies, and the real totals come from networkTotalFor.
    for(int index=0;index<visibleSlots;index++){int global=offset+index;if(global>=visibleEntries.size())view.m_6836_(index,ItemStack.f_41583_);else{StorageNetwork.Entry entry=visibleEntries.get(global);view.m_6836_(index,entry.sample().m_255036_(1));}}
  }

  /**
   * Without a filter the projection is the snapshot itself. An active filter over a not-ready or
   * unlinked snapshot, or over an empty identity set, shows nothing. Otherwise it keeps matching
   * entries in snapshot order and records their count.
   */
  private void rebuildCachedProjection(){ if(!searchFilterActive){cachedProjection=networkSnapshot;searchFilterMatchingCount=0;return;} if(!networkSnapshotReady||!networkLinked||searchFilterIdentities.isEmpty()){cachedProjection=List.of();searchFilterMatchingCount=0;return;} List<StorageNetwork.Entry> filtered=new ArrayList<>(); for(int index=0;index<networkSnapshot.size();index++) if(searchFilterIdentities.contains(networkSnapshotIdentityKeys.get(index))) filtered.add(networkSnapshot.get(index)); cachedProjection=List.copyOf(filtered); searchFilterMatchingCount=cachedProjection.size(); }
  private void applyCachedScrollOffset(int offset){rowOffsetData.m_6422_(Math.max(0,Math.min(offset,maxRowOffset())));}

  /**
   * Repaints and uses the base broadcast, which skips the rescan counter and the snapshot send in
   * m_38946_.
   */
  private void publishCachedProjection(){fillViewFromCachedProjection();super.m_38946_();}

  /**
   * A deferred scroll applies only on a tick after the one that was last used, so at most one
   * scroll per tick reaches the view.
   */
  private void flushPendingScrollIntent(long gameTime){ if(!pendingScrollIntent||lastAppliedScrollTick==gameTime)return; int offset=pendingScrollOffset; pendingScrollIntent=false; lastAppliedScrollTick=gameTime; applyCachedScrollOffset(offset); advanceScrollSyncRevision(); fillViewFromCachedProjection(); }
  private void advanceScrollSyncRevision(){ scrollSyncData.m_6422_(scrollSyncData.m_6501_()+1); }

  /**
   * Compares the incoming entries first, then their one-count copies. A real change stores the
   * copies, rebuilds the derived data, increments the revision and marks the snapshot for sending.
   * The return value tells callers to rebuild the projection.
   */
  private boolean updateServerNetworkSnapshot(List<StorageNetwork.Entry> entries,boolean complete,boolean linked){ if(serverPlayer==null)return false; if(networkSnapshotReady==complete&&networkLinked==linked&&sameEntries(networkSnapshot,entries))return false; List<StorageNetwork.Entry> copied=entries.stream().map(entry->new StorageNetwork.Entry(entry.sample().m_255036_(1),entry.total())).toList(); boolean changed=networkSnapshotReady!=complete||networkLinked!=linked||!sameEntries(networkSnapshot,copied); if(!changed)return false; networkSnapshot=List.copyOf(copied); networkSnapshotSupplies=copied.stream().map(entry->new StorageNetworkRecipeTransferPlanner.Supply(entry.sample(),entry.total())).toList(); rebuildNetworkSnapshotMetadata(); networkSnapshotReady=complete; networkLinked=linked; networkSnapshotRevision++; snapshotDirty=true; return true; }
  /**
   * Identity keys are reused when every position still matches, which avoids copying tags on
   * count-only updates. Indices map each identity to its first position. Totals add up duplicates,
   * with negative totals counted as 0 and sums capped at Integer.MAX_VALUE.
   */
  private void rebuildNetworkSnapshotMetadata(){ visibleTotalLookupCache.clear(); if(networkSnapshot.isEmpty()){networkSnapshotIdentityKeys=List.of();networkSnapshotTotals=Map.of();networkSnapshotIndices=Map.of();return;} boolean catalogUnchanged=networkSnapshotIdentityKeys.size()==networkSnapshot.size(); if(catalogUnchanged) for(int index=0;index<networkSnapshot.size();index++) if(!networkSnapshotIdentityKeys.get(index).matches(networkSnapshot.get(index).sample())){catalogUnchanged=false;break;} if(!catalogUnchanged){networkSnapshotIdentityKeys=networkSnapshot.stream().map(entry->SearchIdentityKey.stored(entry.sample())).toList();Map<SearchIdentityKey,Integer>indices=new HashMap<>();for(int index=0;index<networkSnapshotIdentityKeys.size();index++)indices.putIfAbsent(networkSnapshotIdentityKeys.get(index),index);networkSnapshotIndices=Map.copyOf(indices);} Map<SearchIdentityKey,Integer>totals=new HashMap<>(); for(int index=0;index<networkSnapshot.size();index++){StorageNetwork.Entry entry=networkSnapshot.get(index);SearchIdentityKey key=networkSnapshotIdentityKeys.get(index);totals.merge(key,Math.max(0,entry.total()),StorageNetworkMenu::saturatedAdd);} networkSnapshotTotals=Map.copyOf(totals); }
  /**
   * Example: MAX_VALUE - 1 plus 5 gives MAX_VALUE instead of wrapping to a negative number.
   */
  private static int saturatedAdd(int first,int second){long sum=(long)first+second;return sum>=Integer.MAX_VALUE?Integer.MAX_VALUE:(int)sum;}
  /**
   * Compares position by position on total and on item plus tag, so a reorder counts as a change.
   */
  private static boolean sameEntries(List<StorageNetwork.Entry> first,List<StorageNetwork.Entry> second){ if(first.size()!=second.size())return false; for(int index=0;index<first.size();index++){StorageNetwork.Entry left=first.get(index),right=second.get(index);if(left.total()!=right.total()||!ItemStack.m_150942_(left.sample(),right.sample()))return false;} return true; }

  private void sendSnapshotIfNeeded() {
    // Sends only while this menu is the player's open container and a connection exists.
    if (!snapshotDirty || serverPlayer == null || serverPlayer.f_36096_ != this || serverPlayer.f_8906_ == null)
      return;
    // Cleared before sending, so a failed send is not retried until the snapshot changes again.
    snapshotDirty = false;
    try {
      // A count delta is possible only when the last send was complete and linked, has the same
      // size, and has the same samples in the same order; otherwise a full snapshot follows.
      if (networkSnapshotReady && networkLinked && sentSnapshot != null && sentSnapshot.size() == networkSnapshot.size()) {
        boolean same = true;
        ArrayList<Integer> indices = new ArrayList<>();
        ArrayList<Integer> totals = new ArrayList<>();
        for (int i = 0; i < networkSnapshot.size(); i++) {
          StorageNetwork.Entry now = networkSnapshot.get(i), old = sentSnapshot.get(i);
          if (!ItemStack.m_150942_(now.sample(), old.sample())) {
            same = false;
            break;
          }
          if (now.total() != old.total()) {
            indices.add(i);
            totals.add(now.total());
          }
        }
        if (same) {
          // The delta's base is sentRevision, matching the client's check in applyNetworkCounts.
          ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> serverPlayer),
              new StorageNetworkCountsPacket(f_38840_, sentRevision, networkSnapshotRevision,
                  indices.stream().mapToInt(Integer::intValue).toArray(),
                  totals.stream().mapToInt(Integer::intValue).toArray()));
          sentSnapshot = networkSnapshot;
          sentRevision = networkSnapshotRevision;
          return;
        }
      }
      SyncStorageNetworkSnapshotPacket.ChunkingResult split=SyncStorageNetworkSnapshotPacket.chunkBounded(networkSnapshot);
      // The wire snapshot is complete only if the server's is ready and all entries fit into
      // chunks.
      boolean wireComplete=networkSnapshotReady&&split.complete();
      List<SyncStorageNetworkSnapshotPacket> packets=new ArrayList<>(split.chunks().size());
      for(int index=0;index<split.chunks().size();index++) packets.add(new SyncStorageNetworkSnapshotPacket(f_38840_,networkSnapshotRevision,wireComplete,networkLinked,index,split.chunks().size(),split.chunks().get(index)));
      // If any chunk cannot be encoded, send a single incomplete packet instead.
      if(packets.stream().anyMatch(candidate -> !SyncStorageNetworkSnapshotPacket.canEncode(candidate))) { packets = List.of(incompleteSnapshotPacket()); wireComplete = false; }
      for (SyncStorageNetworkSnapshotPacket packet : packets) ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> serverPlayer), packet);
      // Only a complete, linked send can serve as a delta base; anything else forces the next send
      // to be a full snapshot.
      sentSnapshot = wireComplete && networkLinked ? networkSnapshot : null;
      sentRevision = networkSnapshotRevision;
    } catch (RuntimeException | LinkageError error) { sentSnapshot = null; try { ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> serverPlayer), incompleteSnapshotPacket()); } catch (RuntimeException | LinkageError ignored) {} }
  }

  private SyncStorageNetworkSnapshotPacket incompleteSnapshotPacket() {
    // Single empty chunk that marks the snapshot as incomplete.
    return new SyncStorageNetworkSnapshotPacket(f_38840_, networkSnapshotRevision, false, networkLinked, 0, 1, List.of());
  }

  public NetworkSlotActionResult applyNetworkSlotAction(int visibleSlotId, int button, ClickType clickType, long snapshotRevision, int snapshotIndex,
      int clientMenuStateId, int carriedItemRegistryId, int carriedCount, int carriedTagHash, long gameTime) {
    if (serverPlayer == null) return NetworkSlotActionResult.INVALID;
    if (gameTime < 0) return finishNetworkSlotAction(NetworkSlotActionResult.INVALID, false);
    // One action per game tick. The first refusal in a burst is acknowledged with a counter bump,
    // and later ones return without syncing.
    if (lastNetworkSlotActionTick != Long.MIN_VALUE && gameTime <= lastNetworkSlotActionTick) {
      if (networkSlotRateLimitAckSent) return NetworkSlotActionResult.RATE_LIMITED;
      networkSlotRateLimitAckSent = true;
      return finishNetworkSlotAction(NetworkSlotActionResult.RATE_LIMITED, false);
    }
    lastNetworkSlotActionTick = gameTime;
    networkSlotRateLimitAckSent = false;
    if(visibleSlotId<0||visibleSlotId>=visibleSlots||!isSupportedNetworkSlotClick(clickType,button)||snapshotRevision<0||snapshotIndex<-1||clientMenuStateId<0
        ||!isValidCarriedFingerprint(carriedItemRegistryId,carriedCount,carriedTagHash)||(carriedItemRegistryId==-1?snapshotIndex<0:snapshotIndex!=-1))return finishNetworkSlotAction(NetworkSlotActionResult.INVALID,false);
    // The client's revision must match a ready snapshot, and a withdrawal index must exist in it;
    // only then does an unlinked network give NOT_LINKED rather than STALE_SNAPSHOT.
    boolean inserting=carriedItemRegistryId!=-1; if(networkSnapshotReady&&snapshotRevision==networkSnapshotRevision&&(inserting||snapshotIndex>=0&&snapshotIndex<networkSnapshot.size())&&(!inserting||snapshotIndex==-1)){if(!networkLinked)return finishNetworkSlotAction(NetworkSlotActionResult.NOT_LINKED,false);} else return finishNetworkSlotAction(NetworkSlotActionResult.STALE_SNAPSHOT,false);
    // For a withdrawal, the stack shown in that view slot must still be the entry the client
    // named.
    if(!inserting){ ItemStack shown=view.m_8020_(visibleSlotId); ItemStack snapshotSample=networkSnapshot.get(snapshotIndex).sample(); if(shown.m_41619_()||networkSnapshotIndexFor(shown)!=snapshotIndex||!ItemStack.m_150942_(shown,snapshotSample))return finishNetworkSlotAction(NetworkSlotActionResult.STALE_VIEW,false);}
    if(m_182424_()!=clientMenuStateId)return finishNetworkSlotAction(NetworkSlotActionResult.STALE_MENU_STATE,false); CarriedFingerprint serverFingerprint=carriedFingerprint(m_142621_());
    // Any mismatch between the server's carried stack and the client's fingerprint means the
    // client acted on an outdated hand.
    if(serverFingerprint.itemRegistryId()!=carriedItemRegistryId||serverFingerprint.count()!=carriedCount||serverFingerprint.tagHash()!=carriedTagHash)return finishNetworkSlotAction(NetworkSlotActionResult.STALE_CARRIED,false);
    // While holding an item, only PICKUP is accepted, because it inserts the carried stack.
    ItemStack serverCarried=m_142621_(); if(!serverCarried.m_41619_()&&clickType!=ClickType.PICKUP)return finishNetworkSlotAction(NetworkSlotActionResult.INVALID,false);
    HandlerResolution resolution=resolveHandlers();
    if(resolution==null||!resolution.linked||!resolution.complete||resolution.handlers.isEmpty())return finishNetworkSlotAction(NetworkSlotActionResult.NOT_LINKED,false);
    NetworkSlotMutation mutation=performNetworkSlotAction(visibleSlotId,button,clickType,resolution.handlers);
    // Only a mutation is followed by a full rescan; every earlier rejection repaints from the
    // cache.
    reportSuccessfulNetworkWithdrawal(resolution.treasurySectId,mutation.withdrawn); return finishNetworkSlotAction(mutation.changed?NetworkSlotActionResult.APPLIED:NetworkSlotActionResult.NO_CHANGE,true);
  }

  private static boolean isValidCarriedFingerprint(int itemRegistryId,int count,int tagHash){
    if(itemRegistryId<-1||count<0)return false;
    // Examples: (-1, 0, 0) is empty and valid, (5, 3, h) is valid, and (5, 0, h) or (-1, 1, 0) are
    // rejected.
    return itemRegistryId==-1?count==0&&tagHash==0:count>0;
  }

  private static boolean isSupportedNetworkSlotClick(@Nullable ClickType clickType,int button){
    return (clickType==ClickType.PICKUP||clickType==ClickType.QUICK_MOVE)&&(button==0||button==1);
  }

  private NetworkSlotActionResult finishNetworkSlotAction(NetworkSlotActionResult result,boolean refreshFromWorld){
    // Every call advances the slot-action counter, so the client's pending flag clears whatever
    // the outcome.
    advanceNetworkSlotActionSyncRevision(); if(refreshFromWorld)refreshView(); else{fillViewFromCachedProjection();super.m_38946_();} return result;
  }

  /**
   * Wraps within 15 bits: 32767 + 1 becomes 0.
   */
  private void advanceNetworkSlotActionSyncRevision(){ networkSlotActionSyncData.m_6422_(networkSlotActionSyncData.m_6501_()+1&0x7FFF); }

  @Override public void m_150399_(int slotId, int button, @NotNull ClickType clickType, @NotNull Player player) {
    if (clickTransferFilter(slotId, button, clickType, player)) return;
    // Clicks on view slots are ignored here; network withdrawals and insertions go through
    // applyNetworkSlotAction.
    if (slotId >= 0 && slotId < visibleSlots) return;
    // Client-side clicks and out-of-range ids, including negative ones, take the default handling.
    if (serverPlayer == null || slotId < 0 || slotId >= f_38839_.size()) { super.m_150399_(slotId, button, clickType, player); return; }
    List<IItemHandler> handlers = handlers();
    // With no usable network, non-view slots behave like an ordinary menu.
    if (handlers == null || handlers.isEmpty()) {
      if (slotId >= visibleSlots) super.m_150399_(slotId, button, clickType, player);
      return;
    }
    if (craftingEnabled && slotId >= craftGridStart) {
      super.m_150399_(slotId, button, clickType, player);
      return;
    }
    if (clickType == ClickType.QUICK_MOVE) {
      Slot slot = f_38839_.get(slotId); ItemStack stack = slot.m_7993_();
      // Shift-clicking an inventory slot inserts its stack into the network; whatever does not fit
      // stays in the slot.
      if (!stack.m_41619_()) { ItemStack leftover = StorageNetwork.insert(handlers, stack); slot.m_5852_(leftover); slot.m_6654_(); }
      refreshView();
      return;
    }
    super.m_150399_(slotId, button, clickType, player);
  }

  /**
   * Returns whether anything moved and how many items really left the network, for withdrawal
   * reporting.
   */
  private NetworkSlotMutation performNetworkSlotAction(
      int slotId, int button, ClickType clickType, List<IItemHandler> handlers) {
    ItemStack carried = m_142621_();
    if (!carried.m_41619_()) {
      ItemStack leftover = StorageNetwork.insert(handlers, carried);
      // A leftover equal to the carried stack means nothing was accepted.
      if (ItemStack.m_41728_(leftover, carried)) return NetworkSlotMutation.NO_CHANGE;
      m_142503_(leftover);
      return new NetworkSlotMutation(true, 0);
    }
    ItemStack shown = view.m_8020_(slotId);
    if (shown.m_41619_()) return NetworkSlotMutation.NO_CHANGE;
    int available = networkTotalFor(shown);
    // Left-click and shift-click take up to one full stack; right-click takes half of that, but at
    // least 1. Example: 40 available with a stack size of 64 gives 40 for left-click and 20 for
    // right-click; 1 available gives 1.
    int wanted = switch (clickType) {
      case QUICK_MOVE -> Math.min(available, shown.m_41741_());
      case PICKUP -> button == 1
          ? Math.max(1, Math.min(available, shown.m_41741_()) / 2)
          : Math.min(available, shown.m_41741_());
      default -> 0;
    };
    if (wanted <= 0) return NetworkSlotMutation.NO_CHANGE;
    ItemStack taken = StorageNetwork.extract(handlers, shown, wanted);
    if (taken.m_41619_()) return NetworkSlotMutation.NO_CHANGE;
    int extracted = taken.m_41613_();
    int reinserted = 0;
    if (clickType == ClickType.QUICK_MOVE) {
      // Merges into the player inventory searching from the end; the remainder goes back into the
      // network, and what still does not fit is dropped by the player.
      m_38903_(taken, inventoryStart, inventoryEnd, true);
      if (!taken.m_41619_()) {
        int reinsertionAttempt = taken.m_41613_();
        ItemStack back = StorageNetwork.insert(handlers, taken);
        reinserted = Math.max(0, reinsertionAttempt - back.m_41613_());
        if (!back.m_41619_() && serverPlayer != null) serverPlayer.m_36176_(back, false);
      }
    } else m_142503_(taken);
    // Example: 64 extracted and 10 reinserted count as 54 withdrawn.
    return new NetworkSlotMutation(true, Math.max(0, Math.min(extracted, extracted - reinserted)));
  }

  private record NetworkSlotMutation(boolean changed, int withdrawn) {
    private static final NetworkSlotMutation NO_CHANGE = new NetworkSlotMutation(false, 0);
  }

  @Override public @NotNull ItemStack m_7648_(@NotNull Player player, int index) {
    // Filter slots and beyond never shift-move.
    if (index >= transferSlotStart) return ItemStack.f_41583_;
    // Only crafting grid and result slots are handled; view and inventory shift-clicks go through
    // m_150399_.
    if (!craftingEnabled || index < craftGridStart || index >= f_38839_.size()) return ItemStack.f_41583_;
    Slot slot = f_38839_.get(index);
    if (!slot.m_6657_()) return ItemStack.f_41583_;
    ItemStack stack = slot.m_7993_(), original = stack.m_41777_();
    if (index == craftResultIndex) {
      // The result goes into the inventory searching from the end, and m_40234_ is given the
      // amount crafted.
      if (!m_38903_(stack, inventoryStart, inventoryEnd, true)) return ItemStack.f_41583_;
      slot.m_40234_(stack, original);
    } else if (!m_38903_(stack, inventoryStart, inventoryEnd, false)) return ItemStack.f_41583_;
    if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_); else slot.m_6654_();
    // Returning empty when nothing moved stops repeated shift-move calls from looping.
    if (stack.m_41613_() == original.m_41613_()) return ItemStack.f_41583_;
    slot.m_142406_(player, stack);
    if (index == craftResultIndex && !stack.m_41619_()) player.m_36176_(stack, false);
    return original;
  }

  /**
   * Keeps collect-all gestures from pulling items out of the crafting result.
   */
  @Override public boolean m_5882_(@NotNull ItemStack stack, @NotNull Slot slot) { return slot.f_40218_ != craftingResult && super.m_5882_(stack, slot); }

  @Override public void m_6199_(@NotNull Container container) {
    // Recomputes the result when the grid changes, except during a bulk recipe transfer, which
    // refreshes once at the end.
    if (!applyingRecipeTransfer && craftingEnabled && container == craftingGrid) refreshCraftingResult();
    super.m_6199_(container);
  }

  /**
   * Looks up a crafting recipe for the grid; the result is set only if the result container
   * accepts the recipe for this player, and otherwise it is cleared.
   */
  private void refreshCraftingResult() {
    if (serverPlayer == null || !(serverPlayer.m_9236_() instanceof ServerLevel level)) return;
    ItemStack result = ItemStack.f_41583_;
    Optional<CraftingRecipe> recipe = level.m_7465_().m_44015_(RecipeType.f_44107_, craftingGrid, level);
    if (recipe.isPresent() && craftingResult.m_40135_(level, serverPlayer, recipe.get()))
      result = recipe.get().m_5874_(craftingGrid, level.m_9598_());
    craftingResult.m_6836_(0, result);
    m_38946_();
  }

  @Override public void m_6877_(@NotNull Player player) {
    super.m_6877_(player);
    // Closes the remote session and then gives the grid's contents back to the player.
    if (remoteSession != null) remoteSession.removed();
    if (craftingEnabled) m_150411_(player, craftingGrid);
  }

  @Override public boolean m_6875_(@NotNull Player player) {
    // The client-side copy never closes itself; the server decides.
    if (!(player instanceof ServerPlayer serverPlayerCheck)) return true;
    ServerLevel level = storageLevel();
    if (level == null) return false;
    if (remoteSession != null && !remoteSession.valid()) return false;
    if (level.m_7726_().m_7131_(corePos.m_123341_() >> 4, corePos.m_123343_() >> 4) == null)
      return false;
    if (!SectTerritoryProtection.containerAllows(level, corePos, player))
      return false;
    // m_20275_ compares squared distance, so 64 means within 8 blocks of the core's centre.
    if (techIdentity != null)
      return level.m_7702_(corePos) == techIdentity && TechNetworks.powered(level, corePos)
          && player.m_20275_(corePos.m_123341_() + 0.5, corePos.m_123342_() + 0.5,
              corePos.m_123343_() + 0.5) <= 64;
    // Storage-core terminals need an active storage formation, and a crafting formation as well
    // when crafting is on.
    if (!(level.m_7702_(corePos) instanceof StorageCoreBlockEntity core))
      return false;
    FormationCorePlateBlockEntity plate = core.activePlate();
    if (plate == null || !plate.hasActiveFormation(FormationType.STORAGE))
      return false;
    if (craftingEnabled
        && !plate.hasActiveFormation(FormationType.CRAFTING))
      return false;
    // A remote session skips only the reach check; chunk, territory and formation checks still
    // apply.
    return remoteSession != null || player.m_20275_(corePos.m_123341_() + 0.5,
        corePos.m_123342_() + 0.5, corePos.m_123343_() + 0.5) <= 64;
  }

  // Display-only slot showing one entry of the scrolled network view.
  private static final class NetworkViewSlot extends Slot {
    private NetworkViewSlot(Container container, int slot, int x, int y) { super(container, slot, x, y); }
    /**
     * Refusing placement and pickup means default slot logic can never move real items through the
     * view.
     */
    @Override public boolean m_5857_(@NotNull ItemStack stack) { return false; }
    @Override public boolean m_8010_(@NotNull Player player) { return false; }
  }

  /**
   * Identity by item instance and tag equality, with the hash computed once. stored copies the tag
   * so the key stays valid as a map key; borrowed uses the stack's tag directly and is only for
   * lookups. Both use the same hash formula, so equal identities hash equally.
   */
  private static final class SearchIdentityKey {
    private final Item item; @Nullable private final CompoundTag tag; private final int hash;
    private SearchIdentityKey(Item item,@Nullable CompoundTag tag){this.item=item;this.tag=tag;this.hash=31*System.identityHashCode(item)+Objects.hashCode(tag);}
    private static SearchIdentityKey stored(ItemStack stack){ CompoundTag tag=stack.m_41783_(); return new SearchIdentityKey(stack.m_41720_(),tag==null?null:tag.m_6426_()); }
    private static SearchIdentityKey borrowed(ItemStack stack){ return new SearchIdentityKey(stack.m_41720_(),stack.m_41783_()); }
    /**
     * Lets rebuildNetworkSnapshotMetadata check whether a stored key still describes the entry at
     * the same position.
     */
    private boolean matches(ItemStack stack){ return item==stack.m_41720_()&&Objects.equals(tag,stack.m_41783_()); }
    @Override public boolean equals(Object other){ return this==other||other instanceof SearchIdentityKey key&&item==key.item&&Objects.equals(tag,key.tag); }
    @Override public int hashCode(){ return hash; }
  }
  record ServerStorageAccess(List<IItemHandler> handlers, @Nullable String treasurySectId) {}

  /**
   * linked false means no storage network is attached; complete false means it is attached but
   * could not be read, and the handler list is then empty.
   */
  private record HandlerResolution(List<IItemHandler> handlers, boolean linked, boolean complete, @Nullable String treasurySectId) {}
}
