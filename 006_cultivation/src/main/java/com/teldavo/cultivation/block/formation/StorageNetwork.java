/*
 * Links a storage formation plate to the item inventories inside its active storage spheres and
 * treats them as one pooled store. linkedHandlers scans the loaded chunks under each sphere and
 * filters block entities through security, territory, chest-half and capability checks. Each block
 * entity that passes is wrapped in a LinkedHandler that remembers its type and position.
 * aggregate, insert and extract then work on that handler list in its given order, while
 * positionOf, inventoryIdentity and describe recover where a handler lives for callers and for
 * diagnostics. Static state is a per-dimension set of active plate positions, cleared when the
 * server stops, plus a rate-limit map for fault logging.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.event.QingqiuWarehouseSecurity;
import com.teldavo.cultivation.technology.IndexedStorage;
import com.teldavo.cultivation.technology.LocatedStorage;
import com.teldavo.cultivation.technology.TechBlockEntity;
import com.teldavo.cultivation.util.ChunkResidency;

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
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Registered on the Forge event bus so onServerStopped runs; the class holds only static state and
 * helpers, and its private constructor prevents instances.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class StorageNetwork {
    /**
     * Upper bound on containers collected by one linkedHandlers call; once it is reached, scanning
     * stops and later chunks are ignored, so even a very large sphere yields at most 512 handlers.
     */
    public static final int MAX_LINKED_CONTAINERS = 512;

    /**
     * Plates currently reported active, keyed by dimension; concurrent sets let the map be read
     * and written without external locking.
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> ACTIVE_STORAGE_PLATES = new ConcurrentHashMap<>();

    /**
     * Records or forgets a plate in its dimension's set, creating that set on first use; callers
     * pass active as false to drop the plate.
     */
    public static void noteStoragePlate(ServerLevel level, BlockPos platePos, boolean active) {
        Set<BlockPos> plates = ACTIVE_STORAGE_PLATES.computeIfAbsent(
                level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        if (active) {
            plates.add(platePos.m_7949_());
        } else {
            plates.remove(platePos);
        }
    }

    /**
     * Returns a snapshot, or an empty list when the dimension never registered a plate, so callers
     * can iterate while plates keep changing.
     */
    public static List<BlockPos> activeStoragePlates(ServerLevel level) {
        Set<BlockPos> plates = ACTIVE_STORAGE_PLATES.get(level.m_46472_());
        return plates == null ? List.of() : List.copyOf(plates);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops every dimension's plate set so positions from one server run are not reported in
        // the next.
        ACTIVE_STORAGE_PLATES.clear();
    }

    private StorageNetwork() {
    }

    /**
     * One aggregated row: a representative stack for an item-and-tag key and the summed count
     * across all linked slots.
     */
    public record Entry(ItemStack sample, int total) {
    }

    /**
     * With no active storage sphere the plate links nothing; otherwise each sphere's horizontal
     * extent becomes a chunk range, each loaded chunk in it is scanned, and each accepted block
     * entity becomes a LinkedHandler.
     */
    public static List<IItemHandler> linkedHandlers(ServerLevel level, BlockPos plate,
                                                    FormationCorePlateBlockEntity plateEntity) {
        List<FormationCorePlateBlockEntity.FormationSphere> spheres =
                plateEntity.getActiveSpheres(FormationType.STORAGE);
        if (spheres.isEmpty()) {
            return List.of();
        }

        // Keeps position and type next to the handler until the list has been sorted and wrapped.
        record Linked(BlockPos pos, BlockEntityType<?> type, IItemHandler handler) {
        }

        List<Linked> found = new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        for (FormationCorePlateBlockEntity.FormationSphere sphere : spheres) {
            BlockPos center = sphere.center();
            // A radius below one is raised to one so the scanned area is never empty. Shifting by
            // four turns block coordinates into chunk coordinates, rounding toward negative
            // infinity: x 20 with radius 5 gives chunks 0 to 1, and x -3 with radius 1 gives chunk
            // -1 at both ends.
            int radius = Math.max(1, sphere.radius());
            int minChunkX = (center.m_123341_() - radius) >> 4;
            int maxChunkX = (center.m_123341_() + radius) >> 4;
            int minChunkZ = (center.m_123343_() - radius) >> 4;
            int maxChunkZ = (center.m_123343_() + radius) >> 4;
            for (int cx = minChunkX; cx <= maxChunkX && found.size() < MAX_LINKED_CONTAINERS; cx++) {
                for (int cz = minChunkZ; cz <= maxChunkZ && found.size() < MAX_LINKED_CONTAINERS; cz++) {
                    // 只查看已加载的区块
                    LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                    if (chunk == null) {
                        continue;
                    }
                    for (BlockEntity be : chunk.m_62954_().values()) {
                        // The mod's own tech machinery is never linked as storage.
                        if (be instanceof TechBlockEntity) {
                            continue;
                        }
                        // 达到容器上限后停止收集
                        if (found.size() >= MAX_LINKED_CONTAINERS) {
                            break;
                        }
                        // visited is updated inside the exclusion chain, so a position that fails
                        // any later test is still marked seen and is not reconsidered when
                        // overlapping spheres cover it again.
                        BlockPos bePos = be.m_58899_();
                        // 排除阵盘自身、重复位置、阵法范围外、安全或领地规则禁止的目标，
                        // 以及已由另一半代表的右半箱
                        if (bePos.equals(plate) || !visited.add(bePos)
                                || !plateEntity.containsActiveFormation(FormationType.STORAGE, bePos)
                                || !QingqiuWarehouseSecurity.allowWarehouseLink(level, plate, bePos)
                                || SectTerritoryProtection.blocksTransfer(level, plate, bePos)
                                || isRedundantChestHalf(level, bePos, plateEntity)) {
                            continue;
                        }
                        IItemHandler handler = itemHandler(be);
                        // Handlers with zero slots are dropped because they can hold nothing.
                        if (handler != null && handler.getSlots() > 0) {
                            found.add(new Linked(bePos, be.m_58903_(), handler));
                        }
                    }
                }
            }
        }
        // Orders the results by a per-position double measured against the plate, ascending, so
        // insert and extract visit containers in that order rather than in chunk scan order.
        found.sort(Comparator.comparingDouble(entry -> entry.pos().m_123331_(plate)));

        // Wrapping lets positionOf and describe later recover the block entity's position and type
        // from the handler alone.
        List<IItemHandler> handlers = new ArrayList<>(found.size());
        for (Linked linked : found) {
            handlers.add(new LinkedHandler(linked.handler(), linked.type(), linked.pos()));
        }
        return handlers;
    }

    /**
     * True only when every chunk touched by any active storage sphere is loaded; null inputs or no
     * spheres give false, so an empty formation never counts as covered. Chunk ranges use the same
     * radius floor and rounding as linkedHandlers.
     */
    public static boolean hasFullyLoadedCoverage(ServerLevel level, FormationCorePlateBlockEntity plateEntity) {
        if (level == null || plateEntity == null) {
            return false;
        }
        List<FormationCorePlateBlockEntity.FormationSphere> spheres =
                plateEntity.getActiveSpheres(FormationType.STORAGE);
        if (spheres.isEmpty()) {
            return false;
        }
        Set<Long> checked = new HashSet<>();
        for (FormationCorePlateBlockEntity.FormationSphere sphere : spheres) {
            BlockPos center = sphere.center();
            int radius = Math.max(1, sphere.radius());
            int minChunkX = (center.m_123341_() - radius) >> 4;
            int maxChunkX = (center.m_123341_() + radius) >> 4;
            int minChunkZ = (center.m_123343_() - radius) >> 4;
            int maxChunkZ = (center.m_123343_() + radius) >> 4;
            for (int cx = minChunkX; cx <= maxChunkX; cx++) {
                for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                    // Packs both chunk coordinates into one long so chunks shared by overlapping
                    // spheres are checked once; cx 1 and cz -1 give 0x1FFFFFFFF, with the mask
                    // keeping a negative cz from overwriting the high half.
                    long key = ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
                    if (!checked.add(key)) {
                        continue;
                    }
                    // The first unloaded chunk ends the check at once.
                    if (level.m_7726_().m_7131_(cx, cz) == null) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Storage that reports its own location wins; wrapped handlers give their recorded position;
     * any other handler yields null.
     */
    public static BlockPos positionOf(IItemHandler handler) {
        return handler instanceof LocatedStorage located ? located.storagePosition()
                : handler instanceof LinkedHandler linked ? linked.pos() : null;
    }

    /**
     * Pure pass-through to the wrapped handler; its only added value is carrying the type and
     * position used by positionOf, describe and inventoryIdentity.
     */
    private record LinkedHandler(IItemHandler delegate, BlockEntityType<?> type,
                                 BlockPos pos) implements IItemHandler {
        @Override
        public int getSlots() {
            return delegate.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return delegate.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return delegate.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return delegate.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return delegate.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return delegate.isItemValid(slot, stack);
        }
    }

    /**
     * Each origin string is logged at most once per this many milliseconds.
     */
    private static final long DIAGNOSTIC_INTERVAL_MS = 60_000L;
    /**
     * When this many origins are tracked, the whole map is dropped rather than single keys, so
     * some origins may log again before their interval is up.
     */
    private static final int DIAGNOSTIC_KEY_CAP = 256;
    private static final Map<String, Long> LAST_DIAGNOSTIC = new ConcurrentHashMap<>();

    public static String describe(BlockEntity be) {
        return describe(be.m_58903_(), be.m_58899_());
    }

    /**
     * Wrapped handlers describe their block entity; any other handler falls back to its class
     * name.
     */
    public static String describe(IItemHandler handler) {
        return handler instanceof LinkedHandler linked
                ? describe(linked.type(), linked.pos())
                : handler.getClass().getName();
    }

    /**
     * Uses the registry id when the type is registered, otherwise the type's own string form,
     * followed by "@" and a string form of the position.
     */
    private static String describe(BlockEntityType<?> type, BlockPos pos) {
        ResourceLocation id = ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(type);
        return (id == null ? String.valueOf(type) : id.toString()) + "@" + pos.m_123344_();
    }

    /**
     * Logs at debug level only. A repeat from the same origin within the interval is dropped
     * silently; a null error logs an exclusion reason, otherwise detail names the call that threw.
     */
    public static void noteContainerFault(String origin, String detail, @Nullable Throwable error) {
        long now = System.currentTimeMillis();
        Long last = LAST_DIAGNOSTIC.get(origin);
        if (last != null && now - last < DIAGNOSTIC_INTERVAL_MS) {
            return;
        }
        if (LAST_DIAGNOSTIC.size() >= DIAGNOSTIC_KEY_CAP) {
            LAST_DIAGNOSTIC.clear();
        }
        LAST_DIAGNOSTIC.put(origin, now);
        if (error == null) {
            TeldavoCultivationMod.LOGGER.debug("[storage-network] {} excluded: {}", origin, detail);
        } else {
            TeldavoCultivationMod.LOGGER.debug("[storage-network] {} faulted during {}: {}",
                    origin, detail, error.toString());
        }
    }

    /**
     * Gives one position per physical inventory so both halves of a double chest share a key. A
     * handler with no known position yields null; anything that is not a right chest half with 54
     * slots, the size of a double chest, keeps its own position.
     */
    public static BlockPos inventoryIdentity(ServerLevel level, IItemHandler handler) {
        BlockPos pos = positionOf(handler);
        if (pos == null) {
            return null;
        }
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof ChestBlock)
                || !state.m_61138_(ChestBlock.f_51479_)
                || state.m_61143_(ChestBlock.f_51479_) != ChestType.RIGHT
                || handler.getSlots() != 54) {
            return pos;
        }
        // The partner is the neighbour in the direction ChestBlock derives from this state.
        BlockPos partner = pos.m_121945_(ChestBlock.m_51584_(state));
        // 大箱子以已加载的左半箱位置作为统一标识
        if (!ChunkResidency.isResident(level, partner.m_123341_() >> 4, partner.m_123343_() >> 4)) {
            return pos;
        }
        // The partner counts only if it is the same block, is a left half, and points back to this
        // position; any mismatch keeps the right half's own position.
        BlockState other = level.m_8055_(partner);
        if (!other.m_60713_(state.m_60734_())
                || !other.m_61138_(ChestBlock.f_51479_)
                || other.m_61143_(ChestBlock.f_51479_) != ChestType.LEFT
                || !partner.m_121945_(ChestBlock.m_51584_(other)).equals(pos)) {
            return pos;
        }
        return partner;
    }

    /**
     * Skips a right chest half only when its partner is inside the storage formation and resident,
     * so the partner is linked in its place; a right half whose partner is outside the sphere or
     * unloaded is still linked on its own.
     */
    private static boolean isRedundantChestHalf(ServerLevel level, BlockPos pos,
                                                FormationCorePlateBlockEntity plateEntity) {
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof ChestBlock)) {
            return false;
        }
        if (!state.m_61138_(ChestBlock.f_51479_)) {
            return false;
        }
        if (state.m_61143_(ChestBlock.f_51479_) != ChestType.RIGHT) {
            return false;
        }
        BlockPos partner = pos.m_121945_(ChestBlock.m_51584_(state));
        if (!plateEntity.containsActiveFormation(FormationType.STORAGE, partner)) {
            return false;
        }
        // 伙伴半箱在阵内且已加载时，由它代表整个箱子
        return ChunkResidency.isResident(level, partner.m_123341_() >> 4, partner.m_123343_() >> 4);
    }

    @Nullable
    private static IItemHandler itemHandler(BlockEntity be) {
        // 个人战利品容器不接入网络
        if (LootrCompat.personal(be)) {
            return null;
        }
        IItemHandler unsided = be.getCapability(ForgeCapabilities.ITEM_HANDLER, null).resolve().orElse(null);
        // Container block entities that lack the unsided capability are logged; other block
        // entities without it are skipped silently.
        if (unsided == null) {
            if (be instanceof Container) {
                noteContainerFault(describe(be), "exposes no unsided ITEM_HANDLER capability", null);
            }
            return null;
        }
        // 每个暴露处理器的面都必须与无面处理器一致，否则视为按面区分槽位的机器而排除
        int corroborated = 0;
        for (Direction direction : Direction.values()) {
            IItemHandler sided = be.getCapability(ForgeCapabilities.ITEM_HANDLER, direction)
                    .resolve().orElse(null);
            if (sided == null) {
                continue;
            }
            // Identity is tested before equals, so a face that returns a fresh but equal wrapper
            // on each call still counts as corroboration.
            if (sided != unsided && !sided.equals(unsided)) {
                noteContainerFault(describe(be), "face " + direction
                        + " exposes a different handler (role-slot machine)", null);
                return null;
            }
            corroborated++;
        }
        // 没有任何面印证无面处理器时同样排除
        if (corroborated == 0) {
            noteContainerFault(describe(be),
                    "no face corroborated the unsided handler (zero corroboration)", null);
            return null;
        }
        return unsided;
    }

    /**
     * Sums counts per StackKey across all handlers and slots. Both maps are insertion-ordered and
     * share keys, so each total pairs with a copy of the first stack seen for that key; for
     * example, 40 and 30 of one untagged item in two chests become one Entry totalling 70.
     */
    public static List<Entry> aggregate(List<IItemHandler> handlers) {
        Map<StackKey, int[]> totals = new LinkedHashMap<>();
        Map<StackKey, ItemStack> samples = new LinkedHashMap<>();
        for (IItemHandler handler : handlers) {
            for (int i = 0; i < handler.getSlots(); i++) {
                ItemStack stack = handler.getStackInSlot(i);
                if (stack.m_41619_()) {
                    continue;
                }
                StackKey key = StackKey.of(stack);
                totals.computeIfAbsent(key, ignored -> new int[1])[0] += stack.m_41613_();
                samples.computeIfAbsent(key, ignored -> {
                    ItemStack copy = stack.m_41777_();
                    copy.m_41764_(1);
                    return copy;
                });
            }
        }
        List<Entry> entries = new ArrayList<>(totals.size());
        totals.forEach((key, count) -> entries.add(new Entry(samples.get(key), count[0])));
        // Sorts by a string taken from the item and then by the stack's name string, so the order
        // does not depend on container order.
        entries.sort(Comparator
                .comparing((Entry entry) -> entry.sample().m_41720_().m_5524_())
                .thenComparing(entry -> entry.sample().m_41786_().getString()));
        return entries;
    }

    /**
     * Makes two passes over the handlers in list order: the first only tops up slots that already
     * hold something, the second fills any slot, so existing stacks are merged before new slots
     * are opened. Returns what did not fit, which is empty when everything was stored.
     */
    public static ItemStack insert(List<IItemHandler> handlers, ItemStack stack) {
        ItemStack remaining = stack.m_41777_();
        for (IItemHandler handler : handlers) {
            if (remaining.m_41619_()) {
                break;
            }
            remaining = insertInto(handler, remaining, true);
        }
        for (IItemHandler handler : handlers) {
            if (remaining.m_41619_()) {
                break;
            }
            remaining = insertInto(handler, remaining, false);
        }
        return remaining;
    }

    // mergeOnly 时只向已有物品的槽位插入；先模拟，数量有变化才真正插入
    private static ItemStack insertInto(IItemHandler handler, ItemStack stack, boolean mergeOnly) {
        // Indexed storage does its own matching insertion and honours mergeOnly itself.
        if (handler instanceof IndexedStorage indexed) {
            return indexed.insertMatching(stack, mergeOnly, false);
        }
        ItemStack remaining = stack;
        int slots;
        try {
            slots = handler.getSlots();
        } catch (RuntimeException | LinkageError error) {
            noteContainerFault(describe(handler), "getSlots", error);
            return remaining;
        }
        for (int slot = 0; slot < slots && !remaining.m_41619_(); slot++) {
            try {
                // In merge-only mode, empty slots are left for the second pass.
                if (mergeOnly && handler.getStackInSlot(slot).m_41619_()) {
                    continue;
                }
                // A real insert happens only when simulation shows the count would change, so
                // slots that refuse the stack are never asked to commit.
                ItemStack simulated = handler.insertItem(slot, remaining, true);
                if (simulated.m_41613_() != remaining.m_41613_()) {
                    remaining = handler.insertItem(slot, remaining, false);
                }
            } catch (RuntimeException | LinkageError error) {
                noteContainerFault(describe(handler), "insertItem[slot " + slot + "]", error);
            }
        }
        return remaining;
    }

    /**
     * Pulls up to amount items matching sample, visiting handlers in list order, and returns what
     * was taken, which may be fewer than asked. An empty sample or a non-positive amount gives an
     * empty stack straight away.
     */
    public static ItemStack extract(List<IItemHandler> handlers, ItemStack sample, int amount) {
        if (sample.m_41619_() || amount <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack collected = ItemStack.f_41583_;
        int remaining = amount;
        for (IItemHandler handler : handlers) {
            if (handler instanceof IndexedStorage indexed) {
                // Indexed storage does its own matching extraction for the whole remaining amount.
                ItemStack taken = indexed.extractMatching(sample, remaining, false);
                if (!taken.m_41619_()) {
                    // The first non-empty take becomes the result stack; later takes only grow its
                    // count.
                    if (collected.m_41619_()) {
                        collected = taken;
                    } else {
                        collected.m_41769_(taken.m_41613_());
                    }
                    remaining -= taken.m_41613_();
                }
                if (remaining <= 0) {
                    break;
                }
                continue;
            }
            for (int slot = 0; slot < handler.getSlots() && remaining > 0; slot++) {
                ItemStack inSlot = handler.getStackInSlot(slot);
                // Slots are skipped unless ItemStack's same-item-and-tags test matches them
                // against the sample.
                if (inSlot.m_41619_() || !ItemStack.m_150942_(inSlot, sample)) {
                    continue;
                }
                // Simulate first, then extract exactly the simulated count; asking for 100 from
                // two slots of 64 takes 64, then simulates and takes 36 from the second.
                ItemStack simulated = handler.extractItem(slot, remaining, true);
                if (simulated.m_41619_()) {
                    continue;
                }
                ItemStack taken = handler.extractItem(slot, simulated.m_41613_(), false);
                if (taken.m_41619_()) {
                    continue;
                }
                if (collected.m_41619_()) {
                    collected = taken;
                } else {
                    collected.m_41769_(taken.m_41613_());
                }
                remaining -= taken.m_41613_();
            }
            if (remaining <= 0) {
                break;
            }
        }
        return collected;
    }

    /**
     * Aggregation key: the item plus its tag's string form, with a constant placeholder for
     * untagged stacks, so stacks whose tag text is equal group together.
     */
    private record StackKey(Item item, String tag) {
        private static StackKey of(ItemStack stack) {
            return new StackKey(stack.m_41720_(), stack.m_41783_() == null ? "" : stack.m_41783_().toString());
        }
    }
}
