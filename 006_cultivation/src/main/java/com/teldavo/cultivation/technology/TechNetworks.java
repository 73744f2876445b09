/*
 * Groups tech block entities, the other endpoint block entities and the formation runes that link
 * them into networks for each level. A breadth-first scan finds each network and advances a
 * budgeted number of positions each server tick, with one scan per level at a time. Each level's
 * World holds the positions waiting to seed a scan, the position-to-network index, retry cooldowns
 * and the scan in progress, and each Component records one finished network. Block, chunk and load
 * events discard the networks they affect and requeue their tech nodes, so networks are rebuilt
 * rather than patched. Every 20 ticks each network draws qi from its spirit vein cores and shares
 * it out, and the query methods answer power, controller and storage lookups from the cached
 * network.
 */
package com.teldavo.cultivation.technology;

import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationRuneBlock;
import com.teldavo.cultivation.block.formation.StorageCoreBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlockEntity;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuSettlementData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandler;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TechNetworks {

    /**
     * A finished network: the scan results plus mutable power state. It counts only while valid,
     * and discard clears valid and powered together, so any reference still held reads as
     * unpowered.
     */
    public static final class Component {
        /**
         * Endpoints in discovery order. The first key is the scan's seed, which power and tick use
         * as the network's representative position.
         */
        final LinkedHashMap<BlockPos, BlockEntity> nodes;
        final Set<BlockPos> runes;
        /**
         * Rune states captured at scan time. neighbor compares them by identity to ignore
         * notifications that leave a rune unchanged.
         */
        final Map<BlockPos, BlockState> runeStates;
        /**
         * Scan tree edges from each discovered position to the position that reached it. power
         * rechecks territory on every edge.
         */
        final Map<BlockPos, BlockPos> parents;
        final long built;
        /**
         * True only when the scan never met a non-resident chunk. sectStorage and completeStorage
         * refuse incomplete networks.
         */
        final boolean complete;
        /**
         * Core tech entities ordered by a long key taken from each one's position, so the order
         * does not depend on discovery order.
         */
        final List<TechBlockEntity> controllers;
        boolean valid = true;
        boolean powered;
        private long reservoirQi;
        private long reservoirCapacity;
        /**
         * Tick of the last per-node identity check in component, so that check runs at most once
         * per tick.
         */
        long checkedTick = Long.MIN_VALUE;

        // -1 未供能；-2 无水池容量；-3 结构不完整；其余为千分比。
        int reservoirPermille() {
            // Power is tested first, so an unpowered incomplete network reports -1. Example: 250
            // stored against a capacity of 1000 yields 250.
            if (!powered()) return -1;
            if (!complete) return -3;
            return reservoirCapacity == 0L ? -2 : (int)(reservoirQi * 1000L / reservoirCapacity);
        }

        boolean reservoirMatches(int threshold, boolean below) {
            // threshold is a percentage, compared exactly in integer arithmetic. With capacity
            // 1000 and threshold 30 the setpoint is 30000, so 300 stored matches both below and
            // above. Any negative status code never matches.
            if (reservoirPermille() < 0) return false;
            long setpoint = reservoirCapacity * threshold;
            return below ? reservoirQi * 100L <= setpoint : reservoirQi * 100L >= setpoint;
        }

        /**
         * Takes over the builder's collections directly rather than copying them, so the Build is
         * not used again; finish drops it before calling this.
         */
        Component(Build b, long now) {
            nodes = b.nodes;
            runes = b.runes;
            runeStates = b.runeStates;
            parents = b.parents;
            built = now;
            complete = b.coldChunks.isEmpty();
            controllers = nodes.values().stream()
                    .filter(e -> e instanceof TechBlockEntity t && t.kind() == TechKind.CORE)
                    .map(e -> (TechBlockEntity) e)
                    .sorted(Comparator.comparingLong(t -> t.m_58899_().m_121878_()))
                    .toList();
        }

        public boolean powered() {
            return valid && powered;
        }
    }

    /**
     * State of one in-progress breadth-first scan. seen holds every position ever enqueued,
     * including the seed, so its size is what the node cap limits.
     */
    private static final class Build {
        final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        final Set<BlockPos> seen = new HashSet<>();
        final Set<BlockPos> runes = new HashSet<>();
        final LinkedHashMap<BlockPos, BlockEntity> nodes = new LinkedHashMap<>();
        final Map<BlockPos, BlockState> runeStates = new HashMap<>();
        final Map<BlockPos, BlockPos> parents = new HashMap<>();
        boolean overflow;
        /**
         * Packed positions of chunks the scan could not enter. load restarts the scan when one of
         * them loads, and a non-empty set marks the network incomplete.
         */
        final Set<Long> coldChunks = new HashSet<>();

        Build(BlockPos p) {
            queue.add(p);
            seen.add(p);
        }
    }

    private static final class World {
        final LinkedHashSet<BlockPos> loadedCores = new LinkedHashSet<>();
        final LinkedHashSet<BlockPos> loadedCabinets = new LinkedHashSet<>();
        /**
         * Positions waiting to seed a scan. step takes them in insertion order and drops any that
         * are no longer eligible when it reaches them.
         */
        final LinkedHashSet<BlockPos> waiting = new LinkedHashSet<>();
        /**
         * Maps every node and rune position to the network that contains it.
         */
        final Map<BlockPos, Component> byNode = new HashMap<>();
        /**
         * Identity-based, so networks are told apart by object, never by equality.
         */
        final Set<Component> components = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Earliest tick at which a position may seed a scan again after an overflow. invalidate
         * clears the whole map.
         */
        final Map<BlockPos, Long> retryAfter = new HashMap<>();
        Build build;
    }

    /**
     * Keyed by level identity and cleared when the server stops.
     */
    private static final Map<ServerLevel, World> WORLDS = new IdentityHashMap<>();

    public static void loaded(TechBlockEntity be) {
        if (!(be.m_58904_() instanceof ServerLevel level)) return;
        BlockPos pos = be.m_58899_();
        // Any network touching the 3x3x3 cube around the newly loaded entity is discarded first,
        // so it can be rebuilt to include this entity. invalidate does nothing before the level
        // has a World, which world then creates.
        invalidate(level, pos);
        World world = world(level);
        world.waiting.add(pos);
        if (be.kind() == TechKind.CORE) world.loadedCores.add(pos);
        if (be.kind() == TechKind.CABINET) world.loadedCabinets.add(pos);
    }

    private static World world(ServerLevel l) {
        return WORLDS.computeIfAbsent(l, k -> new World());
    }

    private static BlockEntity be(ServerLevel l, BlockPos p) {
        // Returns null for positions in non-resident chunks, so lookups never load chunks and
        // treat such positions as empty.
        return ChunkResidency.isResident(l, p) ? l.m_7702_(p) : null;
    }

    /**
     * Block entity types that can be network nodes. Any other position is traversed only if it
     * holds a rune.
     */
    private static boolean endpoint(BlockEntity b) {
        return b instanceof TechBlockEntity
                || b instanceof SpiritVeinCoreBlockEntity
                || b instanceof StorageCoreBlockEntity
                || b instanceof FormationCorePlateBlockEntity
                || b instanceof AlchemyCoreBlockEntity
                || b instanceof RefiningCoreBlockEntity;
    }

    public static void invalidate(ServerLevel l, BlockPos p) {
        World w = WORLDS.get(l);
        if (w == null) return;
        // Any change clears every overflow cooldown, since the change may shrink a network below
        // the cap.
        w.retryAfter.clear();
        Set<Component> found = Collections.newSetFromMap(new IdentityHashMap<>());
        for (BlockPos q : BlockPos.m_121940_(
                p.m_7918_(-1, -1, -1), p.m_7918_(1, 1, 1))) {
            Component c = w.byNode.get(q);
            if (c != null) found.add(c);
        }
        for (Component c : found) discard(w, c);
        // A running scan restarts if any position it has seen lies within 3 of p by m_123333_,
        // because its partial result may already include the change.
        if (w.build != null && w.build.seen.stream().anyMatch(q -> q.m_123333_(p) <= 3))
            restartBuild(w);
    }

    private static void restartBuild(World w) {
        // 已扫描的节点和尚未扫描的队列都回到等待集合。
        w.waiting.addAll(w.build.nodes.keySet());
        w.waiting.addAll(w.build.queue);
        // Runes are not requeued; step later skips any queued position that is not a tech entity.
        w.build = null;
    }

    private static void discard(World w, Component c) {
        c.valid = false;
        c.powered = false;
        w.components.remove(c);
        for (BlockPos p : c.nodes.keySet()) {
            // The two-argument remove unmaps a position only while it still points at c, so a
            // newer network that shares the position keeps its entry.
            w.byNode.remove(p, c);
            // Only tech entities are requeued, because step seeds scans only from them; their
            // rebuild reaches the other endpoints again.
            if (c.nodes.get(p) instanceof TechBlockEntity) w.waiting.add(p);
        }
        for (BlockPos p : c.runes) w.byNode.remove(p, c);
    }

    public static Component component(ServerLevel l, BlockPos p) {
        World w = world(l);
        Component c = w.byNode.get(p);
        if (c == null) {
            // 未入网的科技方块在重试冷却结束后重新排队。
            if (l.m_46467_() >= w.retryAfter.getOrDefault(p, 0L).longValue()
                    && be(l, p) instanceof TechBlockEntity)
                w.waiting.add(p);
            return null;
        }
        // At most once per tick per network, every node's current entity must be the same object
        // as at scan time and must not report m_58901_. Otherwise the whole network is discarded
        // and its tech nodes requeued.
        if (c.checkedTick != l.m_46467_()) {
            for (Map.Entry<BlockPos, BlockEntity> e : c.nodes.entrySet()) {
                if (be(l, e.getKey()) != e.getValue() || e.getValue().m_58901_()) {
                    discard(w, c);
                    return null;
                }
            }
            c.checkedTick = l.m_46467_();
        }
        return c.valid ? c : null;
    }

    public static boolean powered(ServerLevel l, BlockPos p) {
        Component c = component(l, p);
        // Also false when p itself is spirit-locked, even if its network is powered.
        return c != null && c.powered() && !SpiritLockHandler.isBlockLocked(l, p);
    }

    public static List<TechBlockEntity> controllers(ServerLevel l, BlockPos p) {
        Component c = component(l, p);
        // An unpowered or absent network yields an empty list rather than its cores.
        return c != null && c.powered() ? c.controllers : List.of();
    }

    // 需全部相连控制核都未锁定且放行。
    public static boolean transferAllowed(ServerLevel l, BlockPos p, ItemStack stack, boolean input) {
        // An empty controller list denies the transfer, so unpowered or unlinked positions never
        // transfer.
        List<TechBlockEntity> cores = controllers(l, p);
        return !cores.isEmpty() && cores.stream()
                .allMatch(c -> !c.locked() && c.transferPolicy.allows(stack, input));
    }

    public static List<IItemHandler> automationStorage(ServerLevel l, BlockPos p, Player actor) {
        return storage(l, p, actor).stream()
                .map(h -> (IItemHandler) new PolicyItemHandler(l, p, h)).toList();
    }

    public static List<IItemHandler> storage(ServerLevel l, BlockPos terminal, Player actor) {
        // Returns nothing unless the terminal's network is powered and the treasury check passes.
        // Every node and inventory must be reachable from the terminal without territory blocking.
        // A null actor skips each per-player container check but not that blocking.
        Component c = component(l, terminal);
        if (c == null || !c.powered() || !treasuryAccess(l, c, actor)) return List.of();
        List<IItemHandler> result = new ArrayList<>();
        Set<BlockPos> plates = new HashSet<>();
        Set<BlockPos> containers = new HashSet<>();
        for (Map.Entry<BlockPos, BlockEntity> e : c.nodes.entrySet()) {
            if (SectTerritoryProtection.blocksTransfer(l, terminal, e.getKey())
                    || actor != null && !SectTerritoryProtection.containerAllows(l, e.getKey(), actor)) continue;
            if (e.getValue() instanceof TechBlockEntity t && t.kind() == TechKind.CABINET) {
                // 锁定的柜子不提供存储。
                if (t.locked()) continue;
                // Only stacks in the first ten slots whose item is a StorageDiskItem become
                // handlers, each reporting changes through the cabinet's changed.
                for (int slot = 0; slot < 10; slot++) {
                    ItemStack disk = t.items.getStackInSlot(slot);
                    if (disk.m_41720_() instanceof StorageDiskItem)
                        result.add(StorageDiskItem.handler(disk, t::changed));
                }
            }
            // A plate node is used directly and a storage core gives its active plate. Adding to
            // plates skips a plate reached both ways.
            FormationCorePlateBlockEntity plate = e.getValue() instanceof FormationCorePlateBlockEntity f ? f
                    : e.getValue() instanceof StorageCoreBlockEntity s ? s.activePlate() : null;
            if (plate == null || !plate.hasActiveFormation(FormationType.STORAGE)
                    || !plates.add(plate.m_58899_())
                    || SectTerritoryProtection.blocksTransfer(l, terminal, plate.m_58899_())
                    || actor != null && !SectTerritoryProtection.containerAllows(l, plate.m_58899_(), actor)) continue;
            SectSavedData sects = SectSavedData.get(l);
            String treasury = sects.treasurySectIdForLinkedStoragePlate(l, plate.m_58899_());
            // 宗门公帑的收纳阵需要操作者有自动化许可；营地仓库的收纳阵不接入。
            if (treasury != null && (actor == null || !sects.permitsTreasuryAutomation(treasury, actor))) continue;
            if (QingqiuSettlementData.get(l).warehouseSiteAt(plate.m_58899_())
                    .m_128441_("Site")) continue;
            for (IItemHandler h : StorageNetwork.linkedHandlers(l, plate.m_58899_(), plate)) {
                // Inventories are deduplicated by identity position. A handler with no identity is
                // always added, without deduplication or per-position checks.
                BlockPos pos = StorageNetwork.inventoryIdentity(l, h);
                if (pos != null && (!containers.add(pos)
                        || SectTerritoryProtection.blocksTransfer(l, terminal, pos)
                        || actor != null && !SectTerritoryProtection.containerAllows(l, pos, actor))) continue;
                result.add(h);
            }
        }
        return result;
    }

    public static List<BlockPos> loadedControllers(ServerLevel l) {
        World w = WORLDS.get(l);
        if (w == null) return List.of();
        // Prunes entries whose position no longer holds a core. be returns null for non-resident
        // chunks, so cores in unloaded chunks are pruned too, unlike in loadedCabinets. The result
        // is an immutable copy.
        w.loadedCores.removeIf(p -> {
            BlockEntity be = be(l, p);
            return !(be instanceof TechBlockEntity t) || t.kind() != TechKind.CORE;
        });
        return List.copyOf(w.loadedCores);
    }

    public static List<BlockPos> loadedCabinets(ServerLevel level) {
        World world = WORLDS.get(level);
        if (world == null) return List.of();
        List<BlockPos> resident = new ArrayList<>();
        Iterator<BlockPos> iterator = world.loadedCabinets.iterator();
        while (iterator.hasNext()) {
            BlockPos pos = iterator.next();
            // 只查看已加载的区块，不触发加载；未加载时保留记录。
            LevelChunk chunk = level.m_7726_().m_7131_(
                    pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            if (chunk == null) continue;
            // A loaded chunk without a cabinet at pos drops the record.
            if (chunk.m_7702_(pos) instanceof TechBlockEntity tech
                    && tech.kind() == TechKind.CABINET) resident.add(pos);
            else iterator.remove();
        }
        return resident;
    }

    // 仅当锚点为宗门仓库锚点且网络供能、结构完整时，收集宗门领地内的存储。
    public static List<IItemHandler> sectStorage(ServerLevel l, BlockPos anchor, String sect) {
        SectSavedData data = SectSavedData.get(l);
        if (!data.technologyWarehouse(sect) || !anchor.equals(data.warehouseAnchor(sect))
                || !powered(l, anchor)) return List.of();
        Component c = component(l, anchor);
        // powered already validated the network; it is looked up again only to test completeness.
        if (c == null || !c.complete) return List.of();
        List<IItemHandler> result = new ArrayList<>();
        Set<BlockPos> containers = new HashSet<>();
        for (Map.Entry<BlockPos, BlockEntity> e : c.nodes.entrySet()) {
            // Only nodes inside the sect's labor area, and not territory-blocked from the anchor,
            // contribute. Unlike storage, no actor is involved, a plate needs only a configured
            // storage formation, and handlers with no identity position are skipped.
            if (!data.laborInside(l, sect, e.getKey())
                    || SectTerritoryProtection.blocksTransfer(l, anchor, e.getKey())) continue;
            if (e.getValue() instanceof TechBlockEntity t && t.kind() == TechKind.CABINET && !t.locked())
                for (int slot = 0; slot < 10; slot++) {
                    ItemStack disk = t.items.getStackInSlot(slot);
                    if (disk.m_41720_() instanceof StorageDiskItem)
                        result.add(new SectDiskStorage(l, anchor, t, slot, disk, sect));
                }
            FormationCorePlateBlockEntity plate = e.getValue() instanceof FormationCorePlateBlockEntity f ? f
                    : e.getValue() instanceof StorageCoreBlockEntity s ? s.activePlate() : null;
            if (plate == null || !plate.hasConfiguredFormation(FormationType.STORAGE)) continue;
            for (IItemHandler h : StorageNetwork.linkedHandlers(l, plate.m_58899_(), plate)) {
                BlockPos p = StorageNetwork.inventoryIdentity(l, h);
                if (p == null || !containers.add(p) || !data.laborInside(l, sect, p)
                        || SectTerritoryProtection.blocksTransfer(l, anchor, p)) continue;
                result.add(h);
            }
        }
        return List.copyOf(result);
    }

    public static boolean completeStorage(ServerLevel l, BlockPos p) {
        Component c = component(l, p);
        // The network is resolved twice; powered repeats the lookup and adds the spirit-lock check
        // on p.
        return c != null && c.complete && powered(l, p);
    }

    public static boolean hasStorageCabinet(ServerLevel l, BlockPos p) {
        Component c = component(l, p);
        // Does not require the network to be powered.
        return c != null && c.nodes.values().stream()
                .anyMatch(b -> b instanceof TechBlockEntity t
                        && t.kind() == TechKind.CABINET);
    }

    public static boolean playerStorageAccess(ServerLevel l, BlockPos p, Player player) {
        Component c = component(l, p);
        // A position in a network uses the network-wide treasury check. Otherwise p itself is
        // tested as a storage plate, and having no treasury sect means access is granted.
        if (c != null) return treasuryAccess(l, c, player);
        SectSavedData data = SectSavedData.get(l);
        String sect = data.treasurySectIdForLinkedStoragePlate(l, p);
        return sect == null || data.permitsTreasuryAutomation(sect, player);
    }

    // 任一核心或柜子所属的宗门公帑不允许该玩家自动化时拒绝访问。
    private static boolean treasuryAccess(ServerLevel l, Component c, Player actor) {
        SectSavedData data = SectSavedData.get(l);
        for (BlockEntity node : c.nodes.values()) {
            if (!(node instanceof TechBlockEntity tech)
                    || tech.kind() != TechKind.CORE && tech.kind() != TechKind.CABINET) continue;
            String sect = data.treasurySectIdForLinkedStoragePlate(l, tech.m_58899_());
            // A null actor always passes, so automation without a player is never refused here.
            if (sect != null && actor != null && !data.permitsTreasuryAutomation(sect, actor))
                return false;
        }
        return true;
    }

    private static void step(ServerLevel l, World w) {
        if (w.build == null) {
            // With no scan running, waiting positions are taken in order. Each one that is on
            // cooldown, already in a network or not a resident tech entity is dropped, until one
            // seeds a new scan.
            while (!w.waiting.isEmpty()) {
                BlockPos p = w.waiting.iterator().next();
                w.waiting.remove(p);
                if (l.m_46467_() < w.retryAfter.getOrDefault(p, 0L).longValue()
                        || w.byNode.containsKey(p) || !(be(l, p) instanceof TechBlockEntity)) continue;
                w.build = new Build(p);
                break;
            }
        }
        Build b = w.build;
        if (b == null) return;
        BlockPos p = b.queue.poll();
        // An empty queue means the scan has visited everything it reached.
        if (p == null) {
            finish(l, w, b);
            return;
        }
        // A position whose chunk is no longer resident is skipped without its chunk being recorded
        // as cold.
        if (!ChunkResidency.isResident(l, p)) return;
        BlockState s = l.m_8055_(p);
        BlockEntity current = be(l, p);
        boolean rune = s.m_60734_() instanceof FormationRuneBlock;
        // The block may have changed since it was enqueued; a position that is now neither rune
        // nor endpoint adds nothing.
        if (!rune && !endpoint(current)) return;
        if (rune) {
            b.runes.add(p);
            b.runeStates.put(p, s);
        } else b.nodes.put(p, current);
        // 六个相邻方块之外，符文还沿其自身的连接候选延伸。
        List<BlockPos> candidates = new ArrayList<>();
        for (Direction d : Direction.values()) candidates.add(p.m_121945_(d));
        if (rune) candidates.addAll(FormationRuneBlock.connectionCandidates(p, s));
        for (BlockPos q : candidates) {
            if (b.seen.contains(q)) continue;
            // A non-resident neighbour is not marked seen. Its chunk is recorded, which leaves the
            // network incomplete.
            if (!ChunkResidency.isResident(l, q)) {
                b.coldChunks.add(ChunkPos.m_45589_(q.m_123341_() >> 4, q.m_123343_() >> 4));
                continue;
            }
            BlockState n = l.m_8055_(q);
            boolean nr = n.m_60734_() instanceof FormationRuneBlock;
            // A neighbour is kept only if it is a rune or endpoint, territory does not block the
            // step from p to q, and a rune-to-rune link passes canRuneConnect. A link between a
            // rune and an endpoint is never checked with canRuneConnect.
            if (!(nr || endpoint(be(l, q))) || rune
                    && nr && !FormationRuneBlock.canRuneConnect(s, p, n, q)
                    || SectTerritoryProtection.blocksTransfer(l, p, q)) continue;
            // The cap counts every enqueued position, including the seed. A rejected position is
            // not marked seen, so reaching it again sets overflow again.
            if (b.seen.size() >= TechConfig.NETWORK_NODES.get()) {
                // 超出节点上限时标记溢出，整网稍后重试。
                b.overflow = true;
                continue;
            }
            b.seen.add(q.m_7949_());
            b.parents.put(q.m_7949_(), p);
            b.queue.add(q.m_7949_());
        }
    }

    private static void finish(ServerLevel l, World w, Build b) {
        w.build = null;
        // An overflowing scan creates no network: every scanned node is barred from seeding for
        // 200 ticks and leaves the waiting set, and tech nodes are switched off-network.
        if (b.overflow) {
            for (Map.Entry<BlockPos, BlockEntity> e : b.nodes.entrySet()) {
                w.retryAfter.put(e.getKey(), l.m_46467_() + 200L);
                w.waiting.remove(e.getKey());
                if (e.getValue() instanceof TechBlockEntity t) t.networkState(false);
            }
            return;
        }
        Component c = new Component(b, l.m_46467_());
        Set<Component> old = Collections.newSetFromMap(new IdentityHashMap<>());
        // Existing networks that own any seen position are discarded before the new one is
        // registered. Discarding afterwards would requeue the new network's tech nodes.
        for (BlockPos p : b.seen) {
            Component prev = w.byNode.get(p);
            if (prev != null) old.add(prev);
        }
        for (Component prev : old) discard(w, prev);
        w.components.add(c);
        for (BlockPos p : b.nodes.keySet()) {
            w.byNode.put(p, c);
            // Nodes that are now in a network no longer need to seed a scan.
            w.waiting.remove(p);
        }
        for (BlockPos p : b.runes) w.byNode.put(p, c);
    }

    private static void power(ServerLevel l, Component c) {
        // Revalidates through the first node and does nothing if the network was discarded or
        // replaced.
        if (component(l, c.nodes.keySet().iterator().next()) != c) return;
        // 任一连接被领地保护阻断时整网作废。
        for (Map.Entry<BlockPos, BlockPos> edge : c.parents.entrySet())
            if (SectTerritoryProtection.blocksTransfer(l, edge.getValue(), edge.getKey())) {
                discard(world(l), c);
                return;
            }
        List<TechBlockEntity> consumers = new ArrayList<>();
        List<TechBlockEntity> reservoirs = new ArrayList<>();
        List<TechBlockEntity> cores = new ArrayList<>();
        long incoming = 0L;
        for (BlockEntity e : c.nodes.values()) {
            if (!(e instanceof TechBlockEntity t)) continue;
            // Locked tech entities are switched off and take no further part. Cores count both as
            // consumers and as the cores that pay upkeep.
            if (t.locked()) {
                t.networkState(false);
                continue;
            }
            if (t.kind() == TechKind.RESERVOIR) reservoirs.add(t);
            else consumers.add(t);
            if (t.kind() == TechKind.CORE) cores.add(t);
        }
        // 核心优先，其次悬浮装置，其余最后。
        consumers.sort(Comparator.comparingInt(t -> t.kind() == TechKind.CORE
                ? 0 : t.kind() == TechKind.HOVER ? 1 : 2));
        // Total demand: each consumer needing qi, up to min(maxQi, SUPPLY_BUFFER); each reservoir,
        // up to full; plus the production cores.
        long wanted = 0L;
        for (TechBlockEntity t : consumers) if (t.needsQi())
            wanted += Math.max(0L, Math.min(t.maxQi(), TechConfig.SUPPLY_BUFFER.get()) - t.qi());
        for (TechBlockEntity t : reservoirs) wanted += Math.max(0L, t.maxQi() - t.qi());
        for (BlockEntity e : c.nodes.values()) wanted += productionNeed(e);
        // 按总需求从灵脉核心抽取灵气。
        for (BlockEntity e : c.nodes.values()) if (e instanceof SpiritVeinCoreBlockEntity s) {
            // Each vein gives at most its per-second supply, and drawing stops once demand is met.
            // Example: demand 500 with veins of 300 and 400 takes 300, then 200. Only what
            // consumeQi returns is counted.
            long take = Math.min(wanted - incoming, s.getSupplyPerSecond());
            if (take > 0L) incoming += s.consumeQi(take);
        }
        // Consumers, in priority order, are paid from the drawn qi first and then from reservoirs
        // in node order. A reservoir's qi is credited only if spend succeeds.
        for (TechBlockEntity t : consumers) if (t.needsQi()) {
            long need = Math.max(0L, Math.min(t.maxQi(), TechConfig.SUPPLY_BUFFER.get()) - t.qi());
            long fromIncoming = Math.min(need, incoming);
            t.addQi(fromIncoming);
            incoming -= fromIncoming;
            need -= fromIncoming;
            for (TechBlockEntity r : reservoirs) {
                long n = Math.min(need, r.qi());
                if (n > 0L && r.spend(n)) {
                    t.addQi(n);
                    need -= n;
                }
                if (need <= 0L) break;
            }
        }
        for (BlockEntity e : c.nodes.values()) {
            long need = productionNeed(e);
            if (need <= 0L) continue;
            // Production cores are then served the same way. productionAdd returns the amount
            // accepted, and only that much is spent from a reservoir.
            long paid = productionAdd(e, Math.min(need, incoming));
            incoming -= paid;
            need -= paid;
            for (TechBlockEntity r : reservoirs) {
                long n = productionAdd(e, Math.min(need, r.qi()));
                if (n > 0L) {
                    r.spend(n);
                    need -= n;
                }
                if (need <= 0L) break;
            }
        }
        // 剩余灵气存入水池。
        for (TechBlockEntity r : reservoirs) {
            // addQi returns the amount accepted; the loop stops once nothing is left over.
            incoming -= r.addQi(incoming);
            if (incoming == 0L) break;
        }
        // Power is reset every cycle and becomes true if at least one core can pay
        // CORE_QI_PER_SECOND. Every core attempts payment, and a network with no cores stays
        // unpowered. The upkeep is charged after the cores were topped up in this cycle.
        c.powered = false;
        for (TechBlockEntity t : cores) if (t.spend(TechConfig.CORE_QI_PER_SECOND.get())) c.powered = true;
        // 汇总水池存量与容量。
        c.reservoirQi = 0L;
        c.reservoirCapacity = 0L;
        for (TechBlockEntity r : reservoirs) {
            // Stored qi counts at most each reservoir's capacity, which keeps the permille at or
            // below 1000.
            c.reservoirQi += Math.min(r.qi(), r.maxQi());
            c.reservoirCapacity += r.maxQi();
        }
        // Runs after powered and the reservoir totals are final, so mechanisms read this cycle's
        // values. Reservoirs and locked entities get no network state here.
        for (TechBlockEntity t : consumers) {
            t.networkState(c.powered);
            if (t.kind() == TechKind.MECHANISM) t.readReservoirs(c);
        }
    }

    private static long productionNeed(BlockEntity e) {
        // Only alchemy and refining cores that are not spirit-locked need qi, up to min(maxQi,
        // PRODUCTION_BUFFER) minus current. Example: max 1000, buffer 200 and current 50 give 150.
        if (!(e instanceof AlchemyCoreBlockEntity)
                && !(e instanceof RefiningCoreBlockEntity)) return 0L;
        if (SpiritLockHandler.isBlockLocked(e.m_58904_(), e.m_58899_())) return 0L;
        if (e instanceof AlchemyCoreBlockEntity a) return Math.max(0L,
                Math.min(a.getMaxQi(), TechConfig.PRODUCTION_BUFFER.get()) - a.getCurrentQi());
        if (e instanceof RefiningCoreBlockEntity r) return Math.max(0L,
                Math.min(r.getMaxQi(), TechConfig.PRODUCTION_BUFFER.get()) - r.getCurrentQi());
        return 0L;
    }

    private static long productionAdd(BlockEntity e, long amount) {
        // Returns the amount the core accepted; any other entity accepts nothing.
        return e instanceof AlchemyCoreBlockEntity a ? a.addQi(amount)
                : e instanceof RefiningCoreBlockEntity r ? r.addQi(amount) : 0L;
    }

    /**
     * Acts only in the END phase. The step budget is split evenly between levels, with at least
     * one step each; a budget of 64 over 3 levels gives each 21. Levels and components are
     * iterated as snapshots, since step and power can discard networks.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        int budget = TechConfig.NETWORK_STEPS.get();
        for (Map.Entry<ServerLevel, World> entry : new ArrayList<>(WORLDS.entrySet())) {
            ServerLevel l = entry.getKey();
            World w = entry.getValue();
            for (int share = Math.max(1, budget / Math.max(1, WORLDS.size())), n = 0; n < share; n++)
                step(l, w);
            // Each network powers once every 20 ticks, offset by its first node's position key.
            // floorMod spreads networks across ticks and also handles negative keys.
            for (Component c : new ArrayList<>(w.components))
                if (!c.nodes.isEmpty() && Math.floorMod(l.m_46467_()
                        - c.nodes.keySet().iterator().next().m_121878_(), 20) == 0)
                    power(l, c);
        }
    }

    @SubscribeEvent
    public static void neighbor(BlockEvent.NeighborNotifyEvent e) {
        if (!(e.getLevel() instanceof ServerLevel l)) return;
        World w = WORLDS.get(l);
        if (w == null) return;
        BlockPos p = e.getPos();
        BlockEntity current = be(l, p);
        Component c = w.byNode.get(p);
        // Ignored when p is a node whose entity object is unchanged and still an endpoint, or a
        // rune whose state object is unchanged.
        if (c != null && c.nodes.get(p) == current && endpoint(current)) return;
        if (c != null && c.runeStates.get(p) == e.getState()) return;
        // A position outside every network is ignored unless it now holds an endpoint or rune.
        // Anything else invalidates around p.
        if (c == null && !endpoint(current)
                && !(e.getState().m_60734_() instanceof FormationRuneBlock)) return;
        invalidate(l, p);
    }

    @SubscribeEvent
    public static void load(ChunkEvent.Load e) {
        if (!(e.getLevel() instanceof ServerLevel l)) return;
        World w = WORLDS.get(l);
        if (w == null) return;
        ChunkPos cp = e.getChunk().m_7697_();
        // A scan that could not enter this chunk restarts so it can now reach into it.
        if (w.build != null && w.build.coldChunks.contains(cp.m_45588_())) restartBuild(w);
        // Networks with any node or rune in this chunk or the eight chunks around it are
        // discarded, so they can be rebuilt and extend into the new chunk.
        for (Component c : new ArrayList<>(w.components))
            if (c.nodes.keySet().stream().anyMatch(p -> Math.abs((p.m_123341_() >> 4) - cp.f_45578_) <= 1
                    && Math.abs((p.m_123343_() >> 4) - cp.f_45579_) <= 1)
                    || c.runes.stream().anyMatch(p -> Math.abs((p.m_123341_() >> 4) - cp.f_45578_) <= 1
                    && Math.abs((p.m_123343_() >> 4) - cp.f_45579_) <= 1))
                discard(w, c);
    }

    @SubscribeEvent
    public static void unload(ChunkEvent.Unload e) {
        if (!(e.getLevel() instanceof ServerLevel l)) return;
        World w = WORLDS.get(l);
        if (w == null) return;
        ChunkPos cp = e.getChunk().m_7697_();
        w.loadedCores.removeIf(p -> p.m_123341_() >> 4 == cp.f_45578_ && p.m_123343_() >> 4 == cp.f_45579_);
        w.loadedCabinets.removeIf(p -> p.m_123341_() >> 4 == cp.f_45578_ && p.m_123343_() >> 4 == cp.f_45579_);
        // Networks touching exactly this chunk are discarded, and any running scan restarts
        // wherever it is.
        for (Component c : new ArrayList<>(w.components))
            if (c.nodes.keySet().stream().anyMatch(p -> p.m_123341_() >> 4 == cp.f_45578_
                    && p.m_123343_() >> 4 == cp.f_45579_)
                    || c.runes.stream().anyMatch(p -> p.m_123341_() >> 4 == cp.f_45578_
                    && p.m_123343_() >> 4 == cp.f_45579_))
                discard(w, c);
        if (w.build != null) restartBuild(w);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        // Drops all per-level state, so no level is still referenced after the server stops.
        WORLDS.clear();
    }

    private TechNetworks() {
    }
}
