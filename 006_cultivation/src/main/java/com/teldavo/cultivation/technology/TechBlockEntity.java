/*
 * Holds the per-position state of a tech block: a Qi store capped by maxQi, an item inventory and
 * a filter inventory sized by kind, a transfer policy, machine progress, the owner, and a redstone
 * gauge for the mechanism kind. Qi, inventory, filter, policy and gauge changes go through
 * changed(), which bumps a revision, marks the chunk and flags a client sync that serverTick sends
 * at most once every five ticks. TechNetworks is told when the entity loads and when it is
 * removed. In turn it calls readReservoirs and networkState to feed readings into the gauge and
 * into the lit or mode block state. Inventory edits also bump a per-entity counter and a shared
 * static epoch that other code can compare.
 */
package com.teldavo.cultivation.technology;

import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.NetworkHooks;

/**
 * Shared Qi, inventory and gauge state of a technology block.
 */
public final class TechBlockEntity extends BlockEntity {
    /**
     * Kept between zero and maxQi() by addQi and spend; loading clamps negative values to zero.
     */
    private long qi;

    private final TechKind kind;

    private final int tier;

    /**
     * Slot count comes from the kind; each edit bumps both inventory counters and calls changed().
     */
    public final ItemStackHandler items;

    public final ItemStackHandler filters;

    /**
     * Policy edits call back into changed(), so they are saved and synced like the other state.
     */
    public final NetworkTransferPolicy transferPolicy = new NetworkTransferPolicy(this::changed);

    /**
     * A single item port per entity, handed out by getCapability and replaced with a new one in
     * reviveCaps.
     */
    private LazyOptional<IItemHandler> itemPort =
            LazyOptional.of(() -> new TechItemPort(this));

    /**
     * Incremented by every changed() call on either side, including inventory and filter edits.
     */
    private long revision;

    /**
     * Incremented only by main-inventory edits and by loading from a tag.
     */
    private long inventoryRevision;

    /**
     * Shared by all entities and bumped by any entity's inventory edit or load, so one comparison
     * shows whether any tech inventory changed.
     */
    static final AtomicLong INVENTORY_EPOCH = new AtomicLong();

    /**
     * Set by changed() on the server and cleared when serverTick sends the block update.
     */
    private boolean syncPending;

    /**
     * Clamped to 0..100 and passed, together with gaugeBelow, to the network component's
     * reservoirMatches.
     */
    private int gaugeThreshold = 50;

    private boolean gaugeBelow;

    /**
     * True when the powered state was written without notifying neighbours because the area was
     * not loaded; it is retried on later ticks and saved.
     */
    private boolean gaugeNotifyPending;

    /**
     * Null when there is no powered source or the block is locked, which turns the gauge output
     * off.
     */
    private TechNetworks.Component gaugeSource;

    public boolean enabled = true;

    /**
     * Saved but not sent to clients; a positive value shows as the working mode in networkState.
     */
    public int progress;

    public int duration = 200;

    public UUID owner;

    public TechBlockEntity(BlockPos position, BlockState state) {
        super(TechContent.ENTITY.get(), position, state);
        // A state whose block is not a TechBlock falls back to the slab kind and tier 0.
        this.kind = state.m_60734_() instanceof TechBlock technology
                ? technology.kind
                : TechKind.SLAB;
        this.tier = state.m_60734_() instanceof TechBlock technology ? technology.tier : 0;
        this.items = new ItemStackHandler(kind.slots()) {
            @Override
            protected void onContentsChanged(int slot) {
                inventoryRevision++;
                INVENTORY_EPOCH.incrementAndGet();
                changed();
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // Cabinets accept only storage disks; other kinds accept any item except in their
                // output slot, so insertion through this handler never fills outputs.
                return kind == TechKind.CABINET
                        ? stack.m_41720_() instanceof StorageDiskItem
                        : !outputSlot(slot);
            }

            @Override
            public int getSlotLimit(int slot) {
                // Cabinet and hover slots each hold one item.
                return kind == TechKind.CABINET || kind == TechKind.HOVER ? 1 : 64;
            }
        };
        // Fabricators get nine filter slots, furnaces one, and every other kind none.
        this.filters = new ItemStackHandler(
                kind == TechKind.FABRICATOR ? 9 : kind == TechKind.FURNACE ? 1 : 0) {
            @Override
            protected void onContentsChanged(int slot) {
                changed();
            }
        };
    }

    public TechKind kind() {
        return kind;
    }

    public int tier() {
        return tier;
    }

    public long qi() {
        return qi;
    }

    public boolean locked() {
        // Reports unlocked until the entity has a level; after that it defers to the spirit lock
        // check for this position.
        return f_58857_ != null && SpiritLockHandler.isBlockLocked(f_58857_, f_58858_);
    }

    public long maxQi() {
        // Reservoirs read a per-tier config value indexed by tier; all other kinds share one
        // buffer size.
        return kind == TechKind.RESERVOIR
                ? TechConfig.RESERVOIR_QI[tier].get()
                : TechConfig.MACHINE_BUFFER.get();
    }

    /** Adds only the amount genuinely stored and reports that amount to the caller. */
    public long addQi(long amount) {
        if (locked()) {
            return 0L;
        }
        // A negative request becomes zero, and a store already at or above the cap accepts
        // nothing. Example: cap 1000, qi 900, amount 250 gives value 100 and leaves qi at 1000.
        long value = Math.min(Math.max(0L, amount), Math.max(0L, maxQi() - qi));
        if (value > 0) {
            qi += value;
            changed();
        }
        return value;
    }

    /** Consumes Qi only if enough is stored and the block is not locked. */
    public boolean spend(long amount) {
        // Negative amounts fail; zero succeeds without calling changed(), so a zero-cost call is a
        // plain unlocked check.
        if (locked() || amount < 0 || qi < amount) {
            return false;
        }
        if (amount > 0) {
            qi -= amount;
            changed();
        }
        return true;
    }

    public long revision() {
        return revision;
    }

    public long inventoryRevision() {
        return inventoryRevision;
    }

    public boolean needsQi() {
        return kind == TechKind.CORE
                || kind == TechKind.FURNACE
                || kind == TechKind.FABRICATOR
                || kind == TechKind.HOVER;
    }

    /**
     * The furnace output is slot 1 and the fabricator output is slot 9; other kinds have no output
     * slot.
     */
    public boolean outputSlot(int slot) {
        return kind == TechKind.FURNACE
                ? slot == 1
                : kind == TechKind.FABRICATOR && slot == 9;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        // Only the core, cabinet, mirror, furnace and fabricator kinds expose items, and none of
        // them once the entity is removed; everything else falls through to the superclass.
        if (capability == ForgeCapabilities.ITEM_HANDLER
                && !m_58901_()
                && (kind == TechKind.CORE
                || kind == TechKind.CABINET
                || kind.mirror()
                || kind == TechKind.FURNACE
                || kind == TechKind.FABRICATOR)) {
            return itemPort.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // The port is cleared while the optional can still resolve it; after invalidate()
        // ifPresent no longer runs.
        itemPort.ifPresent(handler -> {
            if (handler instanceof TechItemPort port) port.clear();
        });
        itemPort.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // A new optional is needed because an invalidated LazyOptional stays invalid.
        itemPort = LazyOptional.of(() -> new TechItemPort(this));
    }

    public int gaugeThreshold() {
        return gaugeThreshold;
    }

    public boolean gaugeBelow() {
        return gaugeBelow;
    }

    public int gaugeReading() {
        // -1 means there is no powered source; otherwise it is the component's reservoir reading
        // in permille.
        return gaugeSource == null ? -1 : gaugeSource.reservoirPermille();
    }

    public int gaugeStep() {
        // Higher tiers adjust the threshold in finer steps; tier 4 and above use steps of 1.
        return switch (tier) {
            case 0 -> 25;
            case 1 -> 10;
            case 2 -> 5;
            case 3 -> 2;
            default -> 1;
        };
    }

    boolean adjustGauge(int action) {
        // Only mechanisms respond: action 1 lowers the threshold by one step, 2 raises it, and 3
        // flips the comparison; anything else is rejected. Example: tier 1 at 95 raised gives 105,
        // clamped to 100.
        if (kind != TechKind.MECHANISM || action < 1 || action > 3) return false;
        if (action == 3) {
            gaugeBelow = !gaugeBelow;
        } else {
            gaugeThreshold = Mth.m_14045_(
                    gaugeThreshold + (action == 2 ? gaugeStep() : -gaugeStep()), 0, 100);
        }
        updateGaugeSignal();
        changed();
        return true;
    }

    void readReservoirs(TechNetworks.Component source) {
        // An unpowered component is dropped, so the gauge turns off instead of comparing against
        // it.
        gaugeSource = source.powered() ? source : null;
        updateGaugeSignal();
    }

    private void updateGaugeSignal() {
        // Runs only on the server and only while the entity is still attached to the world.
        if (!(f_58857_ instanceof ServerLevel level) || m_58901_()) return;
        var state = m_58900_();
        boolean powered = gaugeSource != null
                && !locked()
                && gaugeSource.reservoirMatches(gaugeThreshold, gaugeBelow);
        boolean stateChanged = state.m_61143_(BlockStateProperties.f_61448_) != powered;
        // Nothing to do when the block already shows the right power and no deferred notification
        // is waiting.
        if (!stateChanged && !gaugeNotifyPending) return;
        boolean loaded = ChunkResidency.isHaloResident(level, f_58858_, 2);
        if (stateChanged) {
            // Without loaded neighbours the state is written silently and the
            // neighbour notification is deferred to a later tick.
            gaugeNotifyPending = !loaded;
            // When the area is loaded, the write notifies neighbours at once and no deferral is
            // recorded.
            level.m_7731_(f_58858_, state.m_61124_(BlockStateProperties.f_61448_, powered),
                    loaded ? 3 : 18);
        } else if (loaded) {
            // A deferred notification is sent now that the area is loaded, and the flag is cleared
            // so it happens only once.
            gaugeNotifyPending = false;
            level.m_151543_(f_58858_);
            level.m_46672_(f_58858_, state.m_60734_());
            state.m_60701_(level, f_58858_, 2);
        }
    }

    public int operationTicks() {
        // Each tier halves the configured time through a right shift; for example, 200 ticks at
        // tier 2 gives 50, and the result is never below 1.
        return Math.max(1, TechConfig.FABRICATOR_TICKS.get() >> tier);
    }

    public void networkState(boolean powered) {
        // Reservoirs set their own lit and fill state in serverTick.
        if (f_58857_ == null || kind == TechKind.RESERVOIR) return;
        // Hover lights from its own stored Qi and ignores the network flag; a locked block is
        // never lit.
        boolean lit = !locked() && (kind == TechKind.HOVER ? qi > 0 : powered);
        BlockState state = m_58900_();
        BlockState next = state.m_61124_(TechBlock.LIT, lit);
        // Only blocks that have a mode property get one: off when unlit, working while progress is
        // positive, and idle otherwise.
        if (next.m_61138_(TechMachineBlock.MODE)) {
            next = next.m_61124_(TechMachineBlock.MODE, !lit ? TechMachineBlock.Mode.OFF
                    : progress > 0 ? TechMachineBlock.Mode.WORKING
                    : TechMachineBlock.Mode.IDLE);
        }
        // Block states are shared instances, so a reference comparison detects a real change and
        // skips a redundant world write.
        if (next != state) f_58857_.m_7731_(f_58858_, next, 18);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registers with the network index on load; removal is reported in the override below.
        TechNetworks.loaded(this);
    }

    @Override
    public void m_7651_() {
        // The network is invalidated before the superclass marks the entity removed.
        if (f_58857_ instanceof ServerLevel level) TechNetworks.invalidate(level, f_58858_);
        super.m_7651_();
    }

    public void changed() {
        // The revision moves even on the client or without a level, but only the server marks the
        // chunk and queues a sync.
        revision++;
        if (f_58857_ == null || f_58857_.f_46443_) return;
        ChunkResidency.setChangedResident(this);
        syncPending = true;
    }

    public void serverTick() {
        if (!(f_58857_ instanceof ServerLevel level)) {
            return;
        }
        if (kind == TechKind.MECHANISM) {
            // Drops the source once it loses power or the block becomes locked.
            if (gaugeSource != null && (!gaugeSource.powered() || locked())) {
                gaugeSource = null;
            }
            // Recomputes when a notification is deferred, or when the block still shows power but
            // has no source left.
            if (gaugeNotifyPending
                    || (gaugeSource == null
                    && m_58900_().m_61143_(BlockStateProperties.f_61448_))) {
                updateGaugeSignal();
            }
        }
        if (kind == TechKind.FURNACE || kind == TechKind.FABRICATOR) {
            TechProcessing.tick(this, level);
        }
        // Hover costs one Qi per configured interval while it holds an item; a 3-second setting
        // means every 60 game ticks. If spend fails for lack of Qi, networkState still relights
        // from whatever Qi is left.
        if (kind == TechKind.HOVER && f_58857_.m_46467_() % (20L * TechConfig.HOVER_QI_SECONDS.get()) == 0) {
            if (!items.getStackInSlot(0).m_41619_()) spend(1L);
            networkState(false);
        }
        // Batches syncs, so many changed() calls within five ticks produce a single block update.
        if (syncPending && f_58857_.m_46467_() % 5L == 0L) {
            syncPending = false;
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
        if (kind == TechKind.RESERVOIR && f_58857_.m_46467_() % 20L == 0L) {
            // Fill level is 0 to 4 from the Qi fraction: qi 750 of 1000 gives 3, and a full store
            // gives 4. The min keeps it at 4 above capacity, and the max avoids dividing by a zero
            // capacity.
            int fill = (int) Math.min(4L, qi * 4L / Math.max(1L, maxQi()));
            BlockState state = m_58900_();
            // Writes only when fill or lit differs, so an unchanged reservoir causes no world
            // update.
            if (state.m_61143_(TechReservoirBlock.FILL) != fill || state.m_61143_(TechBlock.LIT) != qi > 0L) {
                f_58857_.m_7731_(
                        f_58858_,
                        state.m_61124_(TechReservoirBlock.FILL, fill).m_61124_(TechBlock.LIT, qi > 0L),
                        18
                );
            }
        }
    }

    public InteractionResult use(Player player, InteractionHand hand) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.FAIL;
        }
        // Territory protection is checked first; cabinets also need storage access to the network.
        if (!SectTerritoryProtection.containerAllows(f_58857_, f_58858_, serverPlayer)) {
            return InteractionResult.FAIL;
        }
        if (kind == TechKind.CABINET
                && !TechNetworks.playerStorageAccess(serverPlayer.m_284548_(), f_58858_, serverPlayer)) {
            return InteractionResult.FAIL;
        }
        // Hover works as a one-slot holder. A stored item is returned to the player's inventory,
        // or dropped if it is full. Otherwise one held item is taken when Qi is available and the
        // block is unlocked. In every other case, an empty hand included, the need-Qi message is
        // shown.
        if (kind == TechKind.HOVER) {
            ItemStack current = items.getStackInSlot(0);
            if (!current.m_41619_()) {
                ItemStack taken = items.extractItem(0, 1, false);
                if (!serverPlayer.m_150109_().m_36054_(taken)) {
                    serverPlayer.m_36176_(taken, false);
                }
            } else if (qi > 0 && !locked() && !serverPlayer.m_21120_(hand).m_41619_()) {
                ItemStack held = serverPlayer.m_21120_(hand);
                // A copy with count 1 goes into the slot and the held stack shrinks by one.
                items.setStackInSlot(0, held.m_255036_(1));
                held.m_41774_(1);
                networkState(false);
            } else {
                serverPlayer.m_5661_(
                        Component.m_237115_("gui.teldavo_cultivation.tech.need_qi"),
                        true);
            }
            return InteractionResult.CONSUME;
        }
        // Mirrors open the network storage screen only while the network at this position is
        // powered.
        if (kind.mirror()) {
            if (!TechNetworks.powered(serverPlayer.m_284548_(), f_58858_)) {
                serverPlayer.m_5661_(
                        Component.m_237115_("gui.teldavo_cultivation.tech.offline"),
                        true);
                return InteractionResult.CONSUME;
            }
            boolean crafting = kind == TechKind.CRAFTING_MIRROR;
            NetworkHooks.openScreen(
                    serverPlayer,
                    new SimpleMenuProvider(
                            (id, inventory, who) -> new StorageNetworkMenu(
                                    id, inventory, f_58858_, crafting),
                            m_58900_().m_60734_().m_49954_()),
                    buffer -> {
                        // The extra data is written as the position followed by the crafting flag.
                        buffer.m_130064_(f_58858_);
                        buffer.writeBoolean(crafting);
                    }
            );
            return InteractionResult.CONSUME;
        }
        // All other kinds open the machine menu, sending only the block position.
        NetworkHooks.openScreen(
                serverPlayer,
                new SimpleMenuProvider(
                        (id, inventory, who) -> new TechMenu(id, inventory, this),
                        m_58900_().m_60734_().m_49954_()),
                f_58858_);
        return InteractionResult.CONSUME;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Gauge keys are written only for mechanisms, and the pending flag only when it is set.
        if (kind == TechKind.MECHANISM) {
            tag.m_128405_("GaugeThreshold", gaugeThreshold);
            tag.m_128379_("GaugeBelow", gaugeBelow);
            if (gaugeNotifyPending) tag.m_128379_("GaugeNotifyPending", true);
        }
        tag.m_128356_("Qi", qi);
        tag.m_128365_("Items", items.serializeNBT());
        tag.m_128365_("Filters", filters.serializeNBT());
        tag.m_128365_("TransferPolicy262", transferPolicy.save());
        tag.m_128379_("Enabled", enabled);
        tag.m_128405_("Progress", progress);
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    private static void loadFixed(ItemStackHandler handler, CompoundTag tag) {
        // Works on a copy and overrides Size with this handler's slot count, so saved data loads
        // into the current layout; the handler skips entries whose slot index is out of range.
        CompoundTag stored = tag.m_6426_();
        stored.m_128405_("Size", handler.getSlots());
        handler.deserializeNBT(stored);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (kind == TechKind.MECHANISM) {
            // A missing threshold defaults to 50, and stored values are clamped to 0..100.
            gaugeThreshold = tag.m_128441_("GaugeThreshold")
                    ? Mth.m_14045_(tag.m_128451_("GaugeThreshold"), 0, 100)
                    : 50;
            gaugeBelow = tag.m_128471_("GaugeBelow");
            gaugeNotifyPending = tag.m_128471_("GaugeNotifyPending");
        }
        // Loading counts as an inventory change for revision watchers even if the contents are
        // identical.
        inventoryRevision++;
        INVENTORY_EPOCH.incrementAndGet();
        qi = Math.max(0L, tag.m_128454_("Qi"));
        if (tag.m_128441_("Items")) loadFixed(items, tag.m_128469_("Items"));
        if (tag.m_128441_("Filters")) loadFixed(filters, tag.m_128469_("Filters"));
        if (tag.m_128441_("TransferPolicy262")) {
            transferPolicy.load(tag.m_128469_("TransferPolicy262"));
        }
        // A tag without Enabled loads as enabled.
        enabled = !tag.m_128441_("Enabled") || tag.m_128471_("Enabled");
        progress = Math.max(0, tag.m_128451_("Progress"));
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }

    @Override
    public CompoundTag m_5995_() {
        // The client receives only Qi, the main inventory and the enabled flag; filters, policy,
        // progress, owner and gauge settings stay on the server.
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Qi", qi);
        CompoundTag itemTag = new CompoundTag();
        // Uses ItemStackHandler's layout of a Size plus a list of Slot-tagged entries, with empty
        // slots left out.
        itemTag.m_128405_("Size", items.getSlots());
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.getSlots(); slot++) {
            ItemStack stack = items.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                // Clients only receive the share tag of each stack.
                ItemStack visual = new ItemStack(stack.m_41720_(), stack.m_41613_());
                visual.m_41751_(stack.getShareTag());
                CompoundTag entry = visual.m_41739_(new CompoundTag());
                entry.m_128405_("Slot", slot);
                list.add(entry);
            }
        }
        itemTag.m_128365_("Items", list);
        tag.m_128365_("Items", itemTag);
        tag.m_128379_("Enabled", enabled);
        return tag;
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // Builds the packet from the update tag above.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return getUpdatePacket();
    }
}
