package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The aggregate ItemHandler of a STORAGE plate.
 *
 * Linked inventories are re-derived from the plate's live sphere set and
 * the world on every call; no linkage list is cached. The only state in
 * this class is a table of active storage plates per dimension and a
 * throttle table for diagnostics.
 */
public final class StorageNetwork {

    /**
     * The hard cap on linked handlers a single STORAGE plate aggregates.
     */
    public static final int MAX_LINKED_CONTAINERS = 512;

    /**
     * Loaded ACTIVE storage plates per dimension.
     * Cross-dimension positions cannot collide — the outer key scopes them.
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> ACTIVE_STORAGE_PLATES = new ConcurrentHashMap<>();

    public static void noteStoragePlate(ServerLevel level, BlockPos pos, boolean active) {
        Set<BlockPos> plates =
                ACTIVE_STORAGE_PLATES.computeIfAbsent(level.m_46472_(), level1 -> ConcurrentHashMap.newKeySet());
        if (active) {
            plates.add(pos.m_7949_());
        } else {
            plates.remove(pos);
        }
    }

    public static List<BlockPos> activeStoragePlates(ServerLevel level) {
        Set<BlockPos> plates = ACTIVE_STORAGE_PLATES.get(level.m_46472_());
        // A snapshot copy is returned; a dimension never noted yields an empty list.
        return plates == null ? List.of() : List.copyOf(plates);
    }

    private StorageNetwork() {
    }

    /** One aggregated item type: a single-item sample and the summed count across all linked inventories. */
    public record Entry(ItemStack sample, int total) {
    }

    /**
     * Every inventory inside this plate's active STORAGE spheres, in loaded
     * chunks only, sorted nearest-first to the plate. The plate's own block
     * position is excluded: a plate does not link itself.
     */
    public static List<IItemHandler> linkedHandlers(ServerLevel level, BlockPos plate,
            FormationCorePlateBlockEntity plateEntity) {
        List<FormationCorePlateBlockEntity.FormationSphere> spheres = plateEntity.getActiveSpheres(FormationType.STORAGE);
        if (spheres.isEmpty()) {
            return List.of();
        }
        record Linked(BlockPos pos, BlockEntityType<?> type, IItemHandler handler) {}
        List<Linked> found = new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        for (FormationCorePlateBlockEntity.FormationSphere sphere : spheres) {
            BlockPos center = sphere.center();
            // The radius is clamped so a zero or negative radius still scans the chunks within one
            // block of the center.
            int radius = Math.max(1, sphere.radius());
            // An arithmetic shift floors negatives into the right 16-block column. For example,
            // center x=20 with radius 5 spans 15>>4=0 to 25>>4=1; x=-1 gives -1, not 0.
            int minCx = (center.m_123341_() - radius) >> 4;
            int maxCx = (center.m_123341_() + radius) >> 4;
            int minCz = (center.m_123343_() - radius) >> 4;
            int maxCz = (center.m_123343_() + radius) >> 4;
            // Both loop conditions recheck the cap, so once 512 handlers are found, every later
            // sphere's loops exit immediately.
            for (int cx = minCx; cx <= maxCx && found.size() < MAX_LINKED_CONTAINERS; cx++) {
                for (int cz = minCz; cz <= maxCz && found.size() < MAX_LINKED_CONTAINERS; cz++) {
                    // Never load chunks; an unloaded chunk is simply not linked.
                    if (!level.m_7232_(cx, cz)) {
                        continue;
                    }
                    LevelChunk chunk = level.m_6325_(cx, cz);
                    // Scan every BlockEntity in the chunk; positions already
                    // seen through an overlapping sphere are skipped.
                    for (BlockEntity be : chunk.m_62954_().values()) {
                        if (found.size() >= MAX_LINKED_CONTAINERS) {
                            break;
                        }
                        BlockPos bePos = be.m_58899_();
                        // visited is shared across all spheres. The containment check below takes
                        // the plate, not the sphere, so a position rejected once never needs
                        // rechecking.
                        if (bePos.equals(plate) || !visited.add(bePos)) {
                            continue;
                        }
                        if (!plateEntity.containsActiveFormation(FormationType.STORAGE, bePos)) {
                            continue;
                        }
                        // A double chest is linked once, through its left half.
                        if (isRedundantChestHalf(level, bePos, plateEntity)) {
                            continue;
                        }
                        IItemHandler handler = itemHandler(be);
                        // Handlers with zero slots are never linked.
                        if (handler != null && handler.getSlots() > 0) {
                            found.add(new Linked(bePos, be.m_58903_(), handler));
                        }
                    }
                }
            }
        }
        // Nearest to the plate first.
        found.sort(Comparator.comparingDouble(linked -> linked.pos().m_123331_(plate)));
        List<IItemHandler> handlers = new ArrayList<>(found.size());
        for (Linked linked : found) {
            // The wrapper only forwards calls; it lets describe(IItemHandler) report the type and
            // position of a faulting handler.
            handlers.add(new LinkedHandler(linked.handler(), linked.type(), linked.pos()));
        }
        return handlers;
    }

    /**
     * A linked inventory's handler with its origin attached. The wrapped
     * handler is called exactly as it was; the metadata exists only so a
     * fault can be attributed without re-walking the grid.
     */
    private record LinkedHandler(IItemHandler delegate, BlockEntityType<?> type, BlockPos pos) implements IItemHandler {
        @Override public int getSlots() { return delegate.getSlots(); }
        @Override public ItemStack getStackInSlot(int slot) { return delegate.getStackInSlot(slot); }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { return delegate.insertItem(slot, stack, simulate); }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return delegate.extractItem(slot, amount, simulate); }
        @Override public int getSlotLimit(int slot) { return delegate.getSlotLimit(slot); }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return delegate.isItemValid(slot, stack); }
    }

    private static final long DIAGNOSTIC_INTERVAL_MS = 60_000L;
    /** Distinct throttle keys retained before the table is cleared. */
    private static final int DIAGNOSTIC_KEY_CAP = 256;
    private static final Map<String, Long> LAST_DIAGNOSTIC = new ConcurrentHashMap<>();

    /** Short, unique-enough description of a BlockEntity for a fault line. */
    public static String describe(BlockEntity be) {
        return describe(be.m_58903_(), be.m_58899_());
    }

    /** Describes a handler by its origin when it is an aggregated linked one. */
    public static String describe(IItemHandler handler) {
        // A handler not produced by linkedHandlers is named by its class only.
        return handler instanceof LinkedHandler lh ? describe(lh.type, lh.pos) : handler.getClass().getName();
    }

    private static String describe(BlockEntityType<?> type, BlockPos pos) {
        ResourceLocation id = ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(type);
        // An unregistered type falls back to its string form.
        return (id != null ? id.toString() : String.valueOf(type)) + "@" + pos.m_123344_();
    }

    /** Emits a DEBUG line for one inventory that the aggregate excluded or
     * that faulted when called, throttled to at most once per
     * {@link #DIAGNOSTIC_INTERVAL_MS} per key. {@code error} is null for an
     * exclusion. */
    public static void noteContainerFault(String origin, String detail, @Nullable Throwable error) {
        long now = System.currentTimeMillis();
        Long last = LAST_DIAGNOSTIC.get(origin);
        // The first report for a key always logs; later ones are dropped until 60 s have passed.
        if (last != null && now - last < DIAGNOSTIC_INTERVAL_MS) {
            return;
        }
        // At the cap every key is forgotten at once, so keys throttled before the clear may log
        // again early. The check precedes the put, so the table stays near 256 entries.
        if (LAST_DIAGNOSTIC.size() >= DIAGNOSTIC_KEY_CAP) {
            LAST_DIAGNOSTIC.clear();
        }
        // The throttle is keyed by origin alone, so a different detail from the same origin within
        // the interval is dropped.
        LAST_DIAGNOSTIC.put(origin, now);
        if (error == null) {
            TeldavoCultivationMod.LOGGER.debug("[storage-network] {} excluded: {}", origin, detail);
        } else {
            TeldavoCultivationMod.LOGGER.debug("[storage-network] {} faulted during {}: {}",
                    origin, detail, error.toString());
        }
    }

    /** One half of a double chest is redundant (and must be skipped) when it
     * is the chest's right half AND its left partner is an active storage
     * position in a loaded chunk. Left alone → linked; both → linked exactly
     * once via left. */
    private static boolean isRedundantChestHalf(ServerLevel level, BlockPos pos,
            FormationCorePlateBlockEntity plateEntity) {
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof ChestBlock)
                || !state.m_61138_(ChestBlock.f_51479_)
                || state.m_61143_(ChestBlock.f_51479_) != ChestType.RIGHT) {
            return false;
        }
        BlockPos left = pos.m_121945_(ChestBlock.m_51584_(state));
        if (!plateEntity.containsActiveFormation(FormationType.STORAGE, left)) {
            return false;
        }
        // If the left half's chunk is not loaded, this right half is kept, so a double chest on a
        // chunk border is still linked once, through whichever half is reachable.
        return level.m_7232_(left.m_123341_() >> 4, left.m_123343_() >> 4);
    }

    /**
     * The one handler to surface for an inventory: its unsided handler,
     * but only when at least one side-facing handler is the same (or an
     * equal) object. An inventory exposing a different handler on some face
     * is treated as a role-slot machine and excluded, as is one where no
     * face corroborates the unsided handler: the linked network must never
     * mis-route items.
     */
    @Nullable
    private static IItemHandler itemHandler(BlockEntity be) {
        // A null side asks for the unsided capability.
        IItemHandler unsided = be.getCapability(ForgeCapabilities.ITEM_HANDLER, null).resolve().orElse(null);
        if (unsided == null) {
            // Only a Container without an unsided ITEM_HANDLER is worth reporting.
            if (be instanceof Container) {
                noteContainerFault(describe(be), "exposes no unsided ITEM_HANDLER capability", null);
            }
            return null;
        }
        int corroborated = 0;
        for (Direction side : Direction.values()) {
            IItemHandler handler = be.getCapability(ForgeCapabilities.ITEM_HANDLER, side).resolve().orElse(null);
            if (handler != null) {
                // Either identity or equals counts as the same handler. One differing face rejects
                // the whole inventory.
                if (handler != unsided && !handler.equals(unsided)) {
                    noteContainerFault(describe(be), "face " + side + " exposes a different handler (role-slot machine)", null);
                    return null;
                }
                corroborated++;
            }
        }
        // Only faces that returned no handler at all leave the count at zero.
        if (corroborated == 0) {
            noteContainerFault(describe(be), "no face corroborated the unsided handler (zero corroboration)", null);
            return null;
        }
        return unsided;
    }

    /** Merged totals across all linked inventories, one entry per distinct item/tag type. */
    public static List<Entry> aggregate(List<IItemHandler> handlers) {
        Map<StackKey, int[]> totals = new LinkedHashMap<>();
        Map<StackKey, ItemStack> samples = new LinkedHashMap<>();
        for (IItemHandler handler : handlers) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (stack.m_41619_()) {
                    continue;
                }
                StackKey key = StackKey.of(stack);
                // A one-element array serves as a mutable counter, so each key needs only one map
                // lookup per slot.
                totals.computeIfAbsent(key, k -> new int[1])[0] += stack.m_41613_();
                // The first stack seen for a key supplies its sample, reduced to a count of one.
                samples.computeIfAbsent(key, k -> {
                    ItemStack sample = stack.m_41777_();
                    sample.m_41764_(1);
                    return sample;
                });
            }
        }
        List<Entry> entries = new ArrayList<>(totals.size());
        totals.forEach((key, total) -> entries.add(new Entry(samples.get(key), total[0])));
        // Ordered by description id, then by display name.
        entries.sort(java.util.Comparator
                .comparing((Entry e) -> e.sample.m_41720_().m_5524_())
                .thenComparing(e -> e.sample.m_41786_().getString()));
        return entries;
    }

    /**
     * Stores as much of the stack as fits across all linked inventories and
     * returns what did not fit.
     */
    public static ItemStack insert(List<IItemHandler> handlers, ItemStack stack) {
        ItemStack remaining = stack.m_41777_();
        // First pass completes existing stacks only:
        for (IItemHandler handler : handlers) {
            if (remaining.m_41619_()) {
                return remaining;
            }
            remaining = insertInto(handler, remaining, true);
        }
        // Second pass places the rest into any slot.
        for (IItemHandler handler : handlers) {
            if (remaining.m_41619_()) {
                return remaining;
            }
            remaining = insertInto(handler, remaining, false);
        }
        return remaining;
    }

    private static ItemStack insertInto(IItemHandler handler, ItemStack stack, boolean mergeOnly) {
        ItemStack remaining = stack;
        int slots;
        try {
            slots = handler.getSlots();
        } catch (RuntimeException | LinkageError error) {
            // The handler failed before any slot call; skip it.
            noteContainerFault(describe(handler), "getSlots", error);
            // The handler is skipped whole; the stack passes on unchanged to the next one.
            return remaining;
        }
        for (int slot = 0; slot < slots && !remaining.m_41619_(); slot++) {
            try {
                // In the merge pass, empty slots are skipped so partial stacks fill before any new
                // slot is opened.
                if (mergeOnly && handler.getStackInSlot(slot).m_41619_()) {
                    continue;
                }
                // The insert is simulated first and committed only when the count would change, so
                // a slot that accepts nothing never receives a real insert call.
                ItemStack simulated = handler.insertItem(slot, remaining, true);
                if (simulated.m_41613_() != remaining.m_41613_()) {
                    remaining = handler.insertItem(slot, remaining, false);
                }
            } catch (RuntimeException | LinkageError error) {
                // One faulting slot skips only that slot, never the rest of the handler.
                noteContainerFault(describe(handler), "insertItem[slot " + slot + "]", error);
            }
        }
        return remaining;
    }

    /**
     * Extracts up to {@code amount} items matching {@code sample}'s item
     * and tag.
     */
    public static ItemStack extract(List<IItemHandler> handlers, ItemStack sample, int amount) {
        // A non-positive amount or an empty sample yields the empty stack without touching any
        // handler.
        if (sample.m_41619_() || amount <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack collected = ItemStack.f_41583_;
        int remaining = amount;
        for (IItemHandler handler : handlers) {
            for (int slot = 0; slot < handler.getSlots() && remaining > 0; slot++) {
                ItemStack inSlot = handler.getStackInSlot(slot);
                if (inSlot.m_41619_() || !ItemStack.m_150942_(inSlot, sample)) {
                    continue;
                }
                ItemStack simulated = handler.extractItem(slot, remaining, true);
                if (simulated.m_41619_()) {
                    continue;
                }
                // Only the simulated count is requested, so the real extract never asks for more
                // than the handler offered.
                ItemStack taken = handler.extractItem(slot, simulated.m_41613_(), false);
                if (taken.m_41619_()) {
                    continue;
                }
                // The first stack taken becomes the result itself; later takes only add to its
                // count.
                if (collected.m_41619_()) {
                    collected = taken;
                } else {
                    collected.m_41769_(taken.m_41613_());
                }
                remaining -= taken.m_41613_();
            }
            // Stops scanning further handlers once the requested amount is met.
            if (remaining <= 0) {
                break;
            }
        }
        return collected;
    }

    /**
     * Item + tag key used to merge equal stacks. Summed counts are immune to
     * stack-split boundaries.
     */
    private record StackKey(Item item, String tag) {
        private static StackKey of(ItemStack stack) {
            // Stacks without a tag share one key; tagged stacks merge only when their tags print
            // identically.
            return new StackKey(stack.m_41720_(), stack.m_41783_() == null ? "" : stack.m_41783_().toString());
        }
    }
}
