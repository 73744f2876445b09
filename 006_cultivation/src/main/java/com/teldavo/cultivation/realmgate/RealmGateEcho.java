/*
 * Mirrors block breakage between two paired gates and keeps the pending work in overworld saved
 * data. pair records a two-way link for every shape offset; when a linked block is reported
 * removed, removed drops both link entries and queues the opposite position, and apply clears that
 * block with silent set so its own removal hook does not echo back. A card taken from a cleared
 * core is queued in returns and dropped at the broken position. The server tick retries both
 * queues in batches until the needed chunks are resident, and all three maps round-trip through
 * NBT.
 */
package com.teldavo.cultivation.realmgate;

import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * 成对闸门方块的双向联动：一侧方块被破坏时，另一侧对应方块在区块常驻后被移除；
 * 被移除核心中的物品退还到破坏发生处。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class RealmGateEcho extends SavedData {
    /**
     * One block: dimension plus position; record equality makes it usable as a map key.
     */
    private record Key(ResourceKey<Level> world, BlockPos pos) {}
    /**
     * local is the gate owning this block, remote the paired gate, other the matching position on
     * the remote side, and core marks the zero-offset block.
     */
    private record Link(RealmGateIndex.Address local, RealmGateIndex.Address remote, BlockPos other, boolean core) {}

    /**
     * Each paired offset has an entry under both sides' keys.
     */
    private final Map<Key, Link> links = new HashMap<>();
    /**
     * Keyed by the block still to clear; insertion order lets tick rotate through entries.
     */
    private final LinkedHashMap<Key, Link> removals = new LinkedHashMap<>();
    /**
     * Keyed by the world and position where the break happened; one key can collect several
     * stacks.
     */
    private final LinkedHashMap<Key, List<ItemStack>> returns = new LinkedHashMap<>();
    /**
     * Static, so it is shared by every level on the server; while true, removed ignores
     * notifications, so blocks cleared or placed here start no new echo.
     */
    private static boolean silent;

    public static boolean silent() {
        return silent;
    }

    /**
     * Every dimension shares the one instance kept in the overworld's data storage.
     */
    public static RealmGateEcho get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                RealmGateEcho::load, RealmGateEcho::new, "teldavo_realm_gate_echo193");
    }

    /**
     * Counts return targets, not individual stacks.
     */
    public int pending() {
        return removals.size() + returns.size();
    }

    public int linkedBlocks() {
        return links.size();
    }

    // 剪除涉及该闸门的全部连接与待处理移除。
    public void retire(UUID gate) {
        // Matches either direction, so both mirrored entries of an offset go together.
        links.entrySet().removeIf(e -> e.getValue().local.gate().equals(gate)
                || e.getValue().remote.gate().equals(gate));
        removals.entrySet().removeIf(e -> e.getValue().local.gate().equals(gate)
                || e.getValue().remote.gate().equals(gate));
        m_77762_();
    }

    // 先清除 left 的旧连接，再为形状内每个偏移登记双向连接。
    public void pair(RealmGateCore left, RealmGateCore right, Set<BlockPos> shape) {
        links.entrySet().removeIf(e -> e.getValue().local.gate().equals(left.identity)
                || e.getValue().remote.gate().equals(left.identity));
        for (BlockPos rel : shape) {
            BlockPos a = left.m_58899_().m_121955_(rel);
            BlockPos b = right.m_58899_().m_121955_(rel);
            // Only the zero offset is the core. For example, with left at (10,64,10), right at
            // (100,70,-5) and rel (0,1,0), a=(10,65,10), b=(100,71,-5) and core=false.
            boolean core = rel.equals(BlockPos.f_121853_);
            // Each side's Link names its own gate as local and the other gate as remote.
            links.put(new Key(left.m_58904_().m_46472_(), a), new Link(
                    left.address(), right.address(), b, core));
            links.put(new Key(right.m_58904_().m_46472_(), b), new Link(
                    right.address(), left.address(), a, core));
        }
        m_77762_();
    }

    // 静默放置期间触发的移除不再入队，避免联动销毁互相递归。
    public static void removed(ServerLevel level, BlockPos pos) {
        if (silent) {
            return;
        }
        RealmGateEcho echo = get(level.m_7654_());
        // Removing the entry here turns a second notification for the same block into a no-op.
        Link link = echo.links.remove(new Key(level.m_46472_(), pos));
        if (link == null) {
            return;
        }
        Key other = new Key(link.remote.world(), link.other);
        // Both mirrored entries are dropped, so this pair cannot echo again.
        echo.links.remove(other);
        // The queued Link is seen from the peer: local is the peer gate, remote the broken side,
        // and other the broken position, which later becomes the return target.
        echo.removals.put(other, new Link(link.remote, link.local, pos, link.core));
        echo.m_77762_();
        // Tried at once; if chunks are not loaded, apply returns early and the entry waits for
        // tick.
        echo.apply(level.m_7654_(), other);
    }

    private void apply(MinecraftServer server, Key peer) {
        Link link = removals.get(peer);
        if (link == null) {
            return;
        }
        ServerLevel level = server.m_129880_(peer.world);
        // The block to clear and the peer gate's position must both be resident, otherwise the
        // entry stays queued.
        if (level == null || !ChunkResidency.isResident(level, peer.pos)
                || !ChunkResidency.isResident(level, link.local.pos())) {
            return;
        }
        // A core at the peer gate's position with a different identity means another gate now
        // stands there, so the removal is dropped without touching blocks.
        if (ChunkResidency.isResident(level, link.local.pos())
                && level.m_7702_(link.local.pos()) instanceof RealmGateCore local
                && !local.identity.equals(link.local.gate())) {
            removals.remove(peer);
            m_77762_();
            return;
        }
        BlockState state = level.m_8055_(peer.pos);
        Block expected = link.core ? RealmGateContent.CORE.get() : RealmGateContent.FRAME.get();
        // Blocks of another type are left alone, and the entry is still discarded below.
        if (state.m_60713_(expected)) {
            if (link.core && level.m_7702_(peer.pos) instanceof RealmGateCore core) {
                // Slot 0 is emptied before the block is cleared, so the card is refunded rather
                // than lost with the core.
                ItemStack card = core.inventory.m_8016_(0);
                if (!card.m_41619_()) {
                    // Targets the world and position of the block that was broken on the other
                    // side.
                    Key returnKey = new Key(link.remote.world(), link.other);
                    returns.computeIfAbsent(returnKey, k -> new ArrayList<>()).add(card);
                    m_77762_();
                    returnItems(server, returnKey);
                }
            }
            // Keeps this block's own removal hook from queueing a removal back on the first side.
            silent = true;
            try {
                level.m_7731_(peer.pos, Blocks.f_50016_.m_49966_(), 3);
            } finally {
                silent = false;
            }
        }
        // Reached after a clear or a type mismatch; the early returns above keep the entry.
        removals.remove(peer);
        m_77762_();
    }

    public static void quietSet(ServerLevel level, BlockPos pos, BlockState state) {
        quietSet(level, pos, state, 3);
    }

    /**
     * Restores the previous flag instead of clearing it, so nested quiet placements stay silent.
     */
    public static void quietSet(ServerLevel level, BlockPos pos, BlockState state, int flags) {
        boolean before = silent;
        silent = true;
        try {
            level.m_7731_(pos, state, flags);
        } finally {
            silent = before;
        }
    }

    private void returnItems(MinecraftServer server, Key target) {
        ServerLevel level = server.m_129880_(target.world);
        List<ItemStack> stacks = returns.get(target);
        // While the target chunk is not resident the stacks stay queued for tick.
        if (level == null || stacks == null || !ChunkResidency.isResident(level, target.pos)) {
            return;
        }
        Iterator<ItemStack> iterator = stacks.iterator();
        while (iterator.hasNext()) {
            // Drops a copy at the block centre, e.g. (10,65,10) gives (10.5,65.5,10.5).
            ItemEntity entity = new ItemEntity(level, target.pos.m_123341_() + 0.5D,
                    target.pos.m_123342_() + 0.5D, target.pos.m_123343_() + 0.5D, iterator.next().m_41777_());
            entity.m_32060_();
            // A stack leaves the queue only once the world accepts the entity; rejected stacks are
            // retried later.
            if (level.m_7967_(entity)) {
                iterator.remove();
                m_77762_();
            }
        }
        if (stacks.isEmpty()) {
            returns.remove(target);
            m_77762_();
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the end phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        RealmGateEcho echo = get(server);
        List<Key> batch = new ArrayList<>();
        // At most 128 keys are taken from the front of the queue each tick.
        for (Key key : echo.removals.keySet()) {
            batch.add(key);
            if (batch.size() >= 128) {
                break;
            }
        }
        for (Key key : batch) {
            echo.apply(server, key);
            // Removing and re-inserting moves a still-pending key to the back, so later ticks
            // reach other keys. With 200 unresolvable entries, tick one tries keys 1–128 and tick
            // two tries 129–200, then 1–56.
            Link value = echo.removals.remove(key);
            if (value != null) {
                echo.removals.put(key, value);
            }
        }
        // Same batching and rotation for return targets.
        batch.clear();
        for (Key key : echo.returns.keySet()) {
            batch.add(key);
            if (batch.size() >= 128) {
                break;
            }
        }
        for (Key key : batch) {
            echo.returnItems(server, key);
            List<ItemStack> value = echo.returns.remove(key);
            if (value != null) {
                echo.returns.put(key, value);
            }
        }
    }

    /**
     * The key's world is not written; read rebuilds it from the Local address's world, so the two
     * must match.
     */
    private static CompoundTag row(Key key, Link link) {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Local", link.local.save());
        tag.m_128365_("Remote", link.remote.save());
        tag.m_128356_("Pos", key.pos.m_121878_());
        tag.m_128356_("Other", link.other.m_121878_());
        tag.m_128379_("Core", link.core);
        return tag;
    }

    private static void read(ListTag list, Map<Key, Link> target) {
        for (Tag item : list) {
            CompoundTag tag = (CompoundTag) item;
            RealmGateIndex.Address local = RealmGateIndex.Address.read(tag.m_128469_("Local"));
            RealmGateIndex.Address remote = RealmGateIndex.Address.read(tag.m_128469_("Remote"));
            // Rows whose addresses fail to parse are skipped.
            if (local != null && remote != null) {
                target.put(new Key(local.world(), BlockPos.m_122022_(tag.m_128454_("Pos"))),
                        new Link(local, remote, BlockPos.m_122022_(tag.m_128454_("Other")),
                                tag.m_128471_("Core")));
            }
        }
    }

    public static RealmGateEcho load(CompoundTag root) {
        RealmGateEcho echo = new RealmGateEcho();
        // Type 10 selects compound entries; a missing list reads as empty.
        read(root.m_128437_("Links", 10), echo.links);
        read(root.m_128437_("Removals", 10), echo.removals);
        for (Tag legacy : root.m_128437_("Returns", 10)) {
            CompoundTag tag = (CompoundTag) legacy;
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("World"));
            // Unparseable world ids are skipped, empty stacks are filtered out and empty targets
            // are not stored.
            if (id == null) {
                continue;
            }
            Key key = new Key(ResourceKey.m_135785_(Registries.f_256858_, id), BlockPos.m_122022_(tag.m_128454_("Pos")));
            List<ItemStack> stacks = new ArrayList<>();
            for (Tag entry : tag.m_128437_("Items", 10)) {
                ItemStack card = ItemStack.m_41712_((CompoundTag) entry);
                if (!card.m_41619_()) {
                    stacks.add(card);
                }
            }
            if (!stacks.isEmpty()) {
                echo.returns.put(key, stacks);
            }
        }
        return echo;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag outgoing = new ListTag();
        ListTag removed = new ListTag();
        ListTag refunds = new ListTag();
        links.forEach((k, v) -> outgoing.add(row(k, v)));
        removals.forEach((k, v) -> removed.add(row(k, v)));
        returns.forEach((k, v) -> {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("World", k.world.m_135782_().toString());
            tag.m_128356_("Pos", k.pos.m_121878_());
            ListTag stacks = new ListTag();
            v.forEach(card -> stacks.add(card.m_41739_(new CompoundTag())));
            tag.m_128365_("Items", stacks);
            refunds.add(tag);
        });
        root.m_128365_("Links", outgoing);
        root.m_128365_("Removals", removed);
        root.m_128365_("Returns", refunds);
        return root;
    }
}
