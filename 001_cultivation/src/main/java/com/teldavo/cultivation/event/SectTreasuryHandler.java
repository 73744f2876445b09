/*
 * Guards sect treasury containers in the world and routes their use through a paged virtual view.
 * Right-clicks by permitted players open a TreasuryMenu instead of the block's own inventory.
 * Breaks, explosions, pistons, neighbouring item-handler blocks and hoppers are either turned into
 * a structured removal through SectSavedData or refused. Open menus are tracked per player UUID,
 * so authority mutations wrapped by runSerializedAuthorityMutation can refresh them afterwards and
 * removals can close them. Chunk loads only queue a recovery entry; the end of each server tick
 * drains at most 32 of them, and the queue is cleared when the server stops.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.inventory.TreasuryMenu;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.network.NetworkHooks;

/// 宗门宝库容器的事件处理：阻止破坏、爆炸、活塞与自动化改动宝库容器，
/// 并把区块加载后的恢复延迟到服务器 tick 中处理。
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SectTreasuryHandler {
    /**
     * Keyed by player UUID, so a player has at most one registered menu and a second
     * registerOpenMenu replaces the first. Entries are pruned lazily by refreshVirtualTreasury
     * when the player's open container is no longer the registered menu, and by
     * removeTreasuryContainer for the removed position.
     */
    private static final Map<UUID, OpenTreasuryMenu> OPEN_MENUS = new HashMap<>();
    /**
     * Holds the (dimension, sectId) keys whose mutation is currently running; while a key is
     * present, nested calls for it run directly without a second refresh.
     */
    private static final Set<MutationKey> AUTHORITY_MUTATIONS = new LinkedHashSet<>();
    /**
     * Insertion-ordered and deduplicated: chunks are drained oldest first, and a chunk loaded
     * twice before draining gets one recovery. Every access synchronizes on the set itself.
     */
    private static final Set<PendingTreasuryChunk> PENDING_CHUNK_RECOVERIES = new LinkedHashSet<>();

    private static final String LEGACY_RECEIPT_TAG = "teldavo_cultivation:treasury_receipt";
    /**
     * Resolved once by reflection; null when the field is absent or cannot be made accessible, in
     * which case lockTreasuryAutomation leaves that block entity type alone.
     */
    private static final Field CHEST_HANDLER = findField(ChestBlockEntity.class, "chestHandler");
    private static final Field CONTAINER_HANDLER = findField(BaseContainerBlockEntity.class, "itemHandler");
    /**
     * Ensures only the first reflective lock failure is logged, so a failure repeated on every
     * treasury block does not flood the log.
     */
    private static boolean capabilityLockFailureLogged;

    private SectTreasuryHandler() {
    }

    /// 领地规则允许使用该容器的玩家右键宝库道具时，打开分页的虚拟宝库视图，而不是道具自身的容器。
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        BlockPos pos = event.getPos();
        // The checks short-circuit in order: off-hand clicks, non-server levels and players the
        // territory rules refuse leave the event untouched, and only then is the snapshot
        // prepared, which also empties the physical prop. A false snapshot result leaves the event
        // uncancelled, so normal block interaction continues.
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level) || !SectTerritoryProtection.containerAllows(level, pos, player)
                || !prepareTreasuryPropSnapshot(level, pos, level.m_7702_(pos))) {
            return;
        }
        // Read after the snapshot succeeds; the same id is captured by the menu factory and
        // written to the opening buffer, so the server and client menus agree on sect and
        // position.
        String sectId = SectSavedData.get(level).treasurySectIdAt(level, pos);
        // Cancelling with SUCCESS stops the block's own interaction and still reports the click as
        // handled.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The extra-data writer sends the sect id as a string capped at 256 characters, then the
        // block position; the client side must read them in that order.
        NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inventory, opener) -> new TreasuryMenu(id, inventory, sectId, pos),
                Component.m_237115_("screen.teldavo_cultivation.treasury.title")), buf -> buf.m_130072_(sectId, 256).m_130064_(pos));
    }

    /// 破坏宝库容器时先做结构化移除；移除失败则取消破坏。
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Runs at lowest priority and receives cancelled events, so it sees the final decision; a
        // break that another handler already cancelled does nothing here, and no removal is
        // finalized for a block that stays.
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        SectSavedData data = SectSavedData.get(level);
        if (data.treasurySectIdAt(level, event.getPos()) == null) {
            return;
        }
        // A failed removal cancels the break, keeping the block and its treasury record together.
        if (!removeTreasuryContainer(level, data, event.getPos(), "player_break")) {
            event.setCanceled(true);
        }
    }

    /// 爆炸不经过 `BreakEvent`：宝库容器要么先完成结构化移除，要么从受影响方块列表中剔除。
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        SectSavedData data = SectSavedData.get(level);
        // Iterates a copy because positions are removed from the live list inside the loop.
        // Positions whose removal succeeds stay in the list and are destroyed by the explosion;
        // those that fail are dropped, so the block survives.
        for (BlockPos pos : List.copyOf(event.getAffectedBlocks())) {
            if (data.treasurySectIdAt(level, pos) != null && !removeTreasuryContainer(level, data, pos, "explosion")) {
                event.getAffectedBlocks().remove(pos);
            }
        }
    }

    /// 活塞推拉涉及任何宝库容器时取消移动。
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPistonMove(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Collects the face offset position plus, when resolving succeeds, every block to push and
        // every block to destroy; the set merges overlaps.
        Set<BlockPos> affected = new LinkedHashSet<>();
        affected.add(event.getFaceOffsetPos());
        PistonStructureResolver resolver = event.getStructureHelper();
        if (resolver != null && resolver.m_60422_()) {
            affected.addAll(resolver.m_60436_());
            affected.addAll(resolver.m_60437_());
        }
        SectSavedData data = SectSavedData.get(level);
        for (BlockPos pos : affected) {
            if (data.treasurySectIdAt(level, pos) != null) {
                // The first treasury found is emptied and the whole move is cancelled; the rest
                // are not checked, because one treasury is enough to block the piston.
                clearTreasuryProp(level, data, pos);
                event.setCanceled(true);
                return;
            }
        }
    }

    /// 每个服务器 tick 末尾按预算处理延迟的区块恢复。
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase drains, so recoveries run once per tick rather than in both phases.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        drainPendingChunkRecoveries(event.getServer(), MAX_PENDING_CHUNK_RECOVERIES_PER_TICK);
    }

    /// 在宝库位置放置时清理道具；禁止在宝库容器旁放置带物品 capability 的方块。
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        SectSavedData data = SectSavedData.get(level);
        BlockPos placed = event.getPos();
        // A block placed at a recorded treasury position has its container emptied at once, and
        // the placement is allowed.
        if (data.isTreasuryContainerPosition(level, placed)) {
            clearTreasuryProp(level, data, placed);
            return;
        }
        boolean adjacentTreasury = false;
        // Checks all six neighbours; a single adjacent treasury is enough.
        for (Direction direction : Direction.values()) {
            if (data.isTreasuryContainerPosition(level, placed.m_121945_(direction))) {
                adjacentTreasury = true;
                break;
            }
        }
        if (!adjacentTreasury) {
            return;
        }
        // The placed block entity is read from the level; any block exposing the Forge
        // item-handler capability next to a treasury is refused, and players get an action-bar
        // message.
        BlockEntity blockEntity = level.m_7702_(placed);
        if (blockEntity != null && blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent()) {
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer player) {
                player.m_5661_(
                        Component.m_237115_("message.teldavo_cultivation.sect.treasury.automation_denied"),
                        true
                );
            }
        }
    }

    /// 区块加载时只登记待恢复项，实际恢复由服务器 tick 完成。
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Stores the dimension key and the chunk position packed into a long, so the queued entry
        // holds no reference to the chunk or the level.
        PendingTreasuryChunk pending = new PendingTreasuryChunk(
                level.m_46472_(),
                event.getChunk().m_7697_().m_45588_()
        );
        synchronized (PENDING_CHUNK_RECOVERIES) {
            // set 对重复登记的同一区块去重。
            PENDING_CHUNK_RECOVERIES.add(pending);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        synchronized (PENDING_CHUNK_RECOVERIES) {
            // 不把待恢复项带到下一次服务器运行。
            PENDING_CHUNK_RECOVERIES.clear();
        }
    }

    /**
     * Polls up to budget entries; an entry whose dimension is gone, whose chunk is no longer
     * loaded, or whose chunk cannot be fetched is dropped without retry. Every polled entry counts
     * toward the budget, even a skipped one. Example: with 40 queued and a budget of 32, 32 are
     * inspected this tick and 8 remain for the next.
     */
    private static void drainPendingChunkRecoveries(MinecraftServer server, int budget) {
        if (server == null || budget <= 0) {
            return;
        }
        for (int inspected = 0; inspected < budget; inspected++) {
            PendingTreasuryChunk pending = pollPendingChunkRecovery();
            if (pending == null) {
                return;
            }
            ServerLevel level = server.m_129880_(pending.dimension());
            if (level == null) {
                continue;
            }
            ChunkPos chunkPos = new ChunkPos(pending.chunkPos());
            if (!level.m_7232_(chunkPos.f_45578_, chunkPos.f_45579_)) {
                continue;
            }
            LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
            if (chunk == null) {
                continue;
            }
            try {
                SectSavedData.get(level).recoverUnreleasedTreasuryChunk(level, chunk);
            } catch (RuntimeException exception) {
                // 队列项已出列，不会在本次处理中重试。
                TeldavoCultivationMod.LOGGER.error(
                        "[SECT-I] Deferred Treasury recovery failed dimension={} chunk={},{}",
                        pending.dimension().m_135782_(),
                        chunkPos.f_45578_,
                        chunkPos.f_45579_,
                        exception
                );
            }
        }
    }

    /**
     * Removes and returns the oldest entry under the set's lock, or null when the set is empty;
     * taking one entry per lock means chunk-load registrations never wait for a whole drain.
     */
    private static PendingTreasuryChunk pollPendingChunkRecovery() {
        synchronized (PENDING_CHUNK_RECOVERIES) {
            Iterator<PendingTreasuryChunk> iterator = PENDING_CHUNK_RECOVERIES.iterator();
            if (!iterator.hasNext()) {
                return null;
            }
            PendingTreasuryChunk pending = iterator.next();
            iterator.remove();
            return pending;
        }
    }

    /**
     * Like the other pending-chunk hooks, this throws IllegalStateException outside a GameTest
     * server.
     */
    public static int pendingChunkRecoveriesForGameTest() {
        requireGameTestServer();
        synchronized (PENDING_CHUNK_RECOVERIES) {
            return PENDING_CHUNK_RECOVERIES.size();
        }
    }

    public static void drainPendingChunkRecoveriesForGameTest(MinecraftServer server) {
        requireGameTestServer();
        // An Integer.MAX_VALUE budget keeps draining until the queue is empty.
        drainPendingChunkRecoveries(server, Integer.MAX_VALUE);
    }

    public static void clearPendingChunkRecoveriesForGameTest() {
        requireGameTestServer();
        synchronized (PENDING_CHUNK_RECOVERIES) {
            PENDING_CHUNK_RECOVERIES.clear();
        }
    }

    private static void requireGameTestServer() {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Treasury pending-chunk hooks are GameTest-only");
        }
    }

    /// Sect 权威 mutation 的可重入封装。锁按 `(dimension, sectId)` 隔离，不同世界或不同宗门
    /// 互不影响；无论成功或异常，都在返回前刷新一次当前世界镜像并释放锁。
    public static <T> T runSerializedAuthorityMutation(
            ServerLevel level,
            SectSavedData data,
            String sectId,
            Supplier<T> mutation
    ) {
        // A null mutation yields null without touching the key set or refreshing.
        if (mutation == null) {
            return null;
        }
        if (level == null || data == null || sectId == null || sectId.isBlank()) {
            // 参数不完整时直接执行，不加锁也不刷新。
            return mutation.get();
        }
        MutationKey key = new MutationKey(level.m_46472_(), sectId);
        // Reentrant case: a nested call for the same dimension and sect runs inline, and only the
        // outermost call refreshes and releases the key.
        if (AUTHORITY_MUTATIONS.contains(key)) {
            return mutation.get();
        }
        AUTHORITY_MUTATIONS.add(key);
        try {
            return mutation.get();
        } finally {
            // The nested finally releases the key even if the refresh throws; otherwise the key
            // would stay set and every later call for this sect would run as nested, with no
            // refresh.
            try {
                refreshVirtualTreasury(level, data, sectId);
            } finally {
                AUTHORITY_MUTATIONS.remove(key);
            }
        }
    }

    /// 清理该宗门已加载位置上的宝库道具，并刷新仍打开的宝库菜单；已失效的菜单登记会被移除。
    public static void refreshVirtualTreasury(ServerLevel level, SectSavedData data, String sectId) {
        if (level == null || data == null || sectId == null) {
            return;
        }
        // Only loaded positions are emptied, so a refresh does not load chunks.
        for (BlockPos pos : data.treasuryContainerPositions(sectId)) {
            if (level.m_46805_(pos)) {
                clearTreasuryProp(level, data, pos);
            }
        }
        // Iterates a copy because stale entries are removed from OPEN_MENUS during the loop.
        for (Map.Entry<UUID, OpenTreasuryMenu> entry : List.copyOf(OPEN_MENUS.entrySet())) {
            OpenTreasuryMenu open = entry.getValue();
            TreasuryMenu menu = open.menu();
            if (!sectId.equals(menu.sectId())) {
                continue;
            }
            ServerPlayer server = open.player();
            // Stale when the player no longer has this menu open. The two-argument remove keeps a
            // newer registration for the same player. A menu in another level is refreshed too; it
            // reads the authority through its own player's level.
            if (server.f_36096_ != menu) {
                OPEN_MENUS.remove(entry.getKey(), open);
                continue;
            }
            menu.refreshFromAuthority();
        }
    }

    public static void registerOpenMenu(ServerPlayer player, TreasuryMenu menu) {
        if (player != null && menu != null) {
            // Replaces any earlier registration for the same player.
            OPEN_MENUS.put(player.m_20148_(), new OpenTreasuryMenu(player, menu));
        }
    }

    public static void unregisterOpenMenu(ServerPlayer player, TreasuryMenu menu) {
        if (player == null || menu == null) {
            return;
        }
        // Removes the entry only when the registered menu is this exact instance, so closing an
        // older menu does not drop a newer registration.
        OpenTreasuryMenu open = OPEN_MENUS.get(player.m_20148_());
        if (open != null && open.menu() == menu) {
            OPEN_MENUS.remove(player.m_20148_());
        }
    }

    /**
     * Removal runs in a fixed order: prepare the virtual-view snapshot, empty the physical prop,
     * then finalize the record in SectSavedData. Null input or a non-treasury position returns
     * false with no effect. A failed preparation empties nothing; a failed finalization has
     * already emptied the prop, but the record and the menus stay. On success, menus entered from
     * this position are closed and unregistered, and the sect's other menus are refreshed.
     */
    public static boolean removeTreasuryContainer(
            ServerLevel level,
            SectSavedData data,
            BlockPos pos,
            String reason
    ) {
        if (level == null || data == null || pos == null) {
            return false;
        }
        String sectId = data.treasurySectIdAt(level, pos);
        if (sectId == null) {
            return false;
        }
        if (!data.prepareTreasuryPropForVirtualView(level, pos)) {
            return false;
        }
        clearTreasuryProp(level, data, pos);
        boolean removed = data.finalizeTreasuryContainerRemoval(level, pos, reason);
        if (!removed) {
            return false;
        }

        // 关闭并注销所有指向该位置的宝库菜单。
        for (Map.Entry<UUID, OpenTreasuryMenu> entry : List.copyOf(OPEN_MENUS.entrySet())) {
            OpenTreasuryMenu open = entry.getValue();
            TreasuryMenu menu = open.menu();
            if (!pos.equals(menu.entryPos())) {
                continue;
            }
            ServerPlayer server = open.player();
            // The container is closed only if the player still has this menu open; the
            // registration is dropped either way.
            if (server.f_36096_ == menu) {
                server.m_6915_();
            }
            OPEN_MENUS.remove(entry.getKey(), open);
        }
        refreshVirtualTreasury(level, data, sectId);
        return true;
    }

    /// 为宝库位置准备虚拟视图快照。返回 `false` 表示该位置不是宝库容器或准备失败。
    public static boolean prepareTreasuryPropSnapshot(
            ServerLevel level,
            BlockPos pos,
            BlockEntity blockEntity
    ) {
        if (level == null || pos == null || blockEntity == null) {
            return false;
        }
        SectSavedData data = SectSavedData.get(level);
        if (!data.isTreasuryContainerPosition(level, pos)) {
            return false;
        }
        // Preparation runs before the prop is emptied; a failed preparation leaves the prop
        // untouched.
        if (!data.prepareTreasuryPropForVirtualView(level, pos)) {
            return false;
        }
        clearTreasuryProp(level, data, pos);
        return true;
    }

    /**
     * Empties the block entity at pos only when it is a non-empty Container, then marks it changed
     * so the emptied state is saved; empty containers and other block entities are left alone.
     */
    public static void clearTreasuryProp(
            ServerLevel level, SectSavedData data, BlockPos pos
    ) {
        if (level.m_7702_(pos) instanceof Container prop && !prop.m_7983_()) {
            prop.m_6211_();
            prop.m_6596_();
        }
    }

    /// 用拒绝一切 I/O 的处理器替换容器方块实体的物品 capability。
    public static void lockTreasuryAutomation(BlockEntity blockEntity) {
        // Chests are checked first because a ChestBlockEntity is also a BaseContainerBlockEntity
        // but keeps its handler in its own field. A block entity matching neither type, one that
        // is not a Container, or one whose field lookup failed is left unchanged.
        Field field = blockEntity instanceof ChestBlockEntity
                ? CHEST_HANDLER
                : (blockEntity instanceof BaseContainerBlockEntity ? CONTAINER_HANDLER : null);
        if (field == null || !(blockEntity instanceof Container container)) {
            return;
        }
        try {
            // The old LazyOptional is invalidated before the swap, so holders of the previous
            // handler are told it is gone; the replacement wraps a LockedPropItemHandler sized to
            // the container.
            Object current = field.get(blockEntity);
            if (current instanceof LazyOptional<?> optional) {
                optional.invalidate();
            }
            field.set(blockEntity, LazyOptional.of(() -> new LockedPropItemHandler(container)));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (!capabilityLockFailureLogged) {
                capabilityLockFailureLogged = true;
                TeldavoCultivationMod.LOGGER.error(
                        "[SECT-I] Failed to lock Treasury item-handler automation",
                        exception
                );
            }
        }
    }

    /// 清理已加载的宝库道具，并让相邻漏斗进入冷却。
    public static void rejectTreasuryAutomation(ServerLevel level, SectSavedData data) {
        // Walks every treasury position of this level and skips unloaded ones. It empties each
        // prop and sets a cooldown of 40 on every hopper among the six neighbours, so those
        // hoppers wait before trying another transfer.
        if (level == null || data == null) {
            return;
        }
        for (BlockPos pos : data.treasuryContainerPositions(level)) {
            if (!level.m_46805_(pos)) {
                continue;
            }
            clearTreasuryProp(level, data, pos);
            for (Direction direction : Direction.values()) {
                if (level.m_7702_(pos.m_121945_(direction)) instanceof HopperBlockEntity hopper) {
                    hopper.m_59395_(40);
                }
            }
        }
    }

    /**
     * Drops the player's registration without closing any menu; unlike the pending-chunk hooks, it
     * does not check for a GameTest server.
     */
    public static void clearSessionForGameTest(ServerPlayer player) {
        if (player != null) {
            OPEN_MENUS.remove(player.m_20148_());
        }
    }

    /**
     * Returns null instead of throwing when the field is absent or inaccessible, so a failed
     * lookup cannot break the static initialization of this class.
     */
    private static Field findField(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Per-tick budget used by onServerTick; a larger backlog carries over to later ticks.
     */
    private static final int MAX_PENDING_CHUNK_RECOVERIES_PER_TICK = 32;

    /**
     * Record equality covers both parts, so the same sect id in two dimensions is locked
     * independently.
     */
    private record MutationKey(ResourceKey<Level> dimension, String sectId) {
    }

    private record PendingTreasuryChunk(ResourceKey<Level> dimension, long chunkPos) {
    }

    /**
     * Keeps the player with the menu, so staleness can be checked against the player's current
     * container.
     */
    private record OpenTreasuryMenu(ServerPlayer player, TreasuryMenu menu) {
    }

    /// 槽数与容器一致，但读取总为空、拒绝插入、抽取与写入的物品处理器。
    private static final class LockedPropItemHandler implements IItemHandlerModifiable {
        private final Container container;

        private LockedPropItemHandler(Container container) {
            this.container = container;
        }

        @Override
        public int getSlots() {
            // Slot count and slot limit mirror the wrapped container, so callers see a handler of
            // the expected shape even though it holds nothing.
            return container.m_6643_();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return ItemStack.f_41583_;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Returning a copy of the whole stack as the remainder tells callers that nothing was
            // inserted; a null stack yields the empty stack.
            return stack == null ? ItemStack.f_41583_ : stack.m_41777_();
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return container.m_6893_();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            // Intentionally ignored.
        }
    }
}
