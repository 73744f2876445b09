/*
 * Keeps one row per Meng Po bridge in world save data, keyed by dimension plus packed origin.
 * register creates a row whose actor id is derived from that key, and observe records where that
 * actor currently is. recordPursuit and completePursuit open and close a chase of one target, and
 * recordDeath stamps a death time onto matching chases so latestDeath can read it. Rows are
 * immutable records, replaced whole, and the order list mirrors the map's keys so rowAt can index
 * them.
 */
package com.teldavo.cultivation.cultivation.mengpo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** World-persistent registry of Meng Po bridges, keyed by dimension and origin. */
public final class MengPoBridgeSavedData extends SavedData {

    /**
     * pursuitSince and completedAt use -1 for unset, and pursuitTarget is null when no chase is
     * open.
     */
    public record Bridge(
            String key, String dimension, BlockPos origin, BlockPos home, UUID actorId,
            boolean spawned, String currentDimension, BlockPos currentPosition,
            UUID pursuitTarget, long pursuitSince, long completedAt, boolean pendingCorpse) {}

    private final Map<String, Bridge> bridges = new LinkedHashMap<>();
    /**
     * Keys in insertion order, kept in step with bridges: register appends a key only when it adds
     * a row, and load copies the map's key set, so rowAt resolves to a stored row.
     */
    private final List<String> order = new ArrayList<>();

    public static MengPoBridgeSavedData get(MinecraftServer server) {
        // All callers share one instance because get always goes through the data storage of
        // server.m_129783_() under one fixed name, loading with load or starting empty.
        return server.m_129783_().m_8895_().m_164861_(loaded -> load(loaded),
                MengPoBridgeSavedData::new, "teldavo_cultivation_mengpo_bridges");
    }

    public static String key(String dimension, BlockPos origin) {
        // The origin is packed into one long with m_121878_, the same value saved under Origin, so
        // load rebuilds identical keys.
        return dimension + '@' + origin.m_121878_();
    }

    public Bridge register(String dimension, BlockPos origin, BlockPos home) {
        String key = key(dimension, origin);
        Bridge existing = bridges.get(key);
        // Registering an existing key returns the stored row unchanged, even if home differs.
        if (existing != null) return existing;
        // Actor id is derived from the key, so the same bridge always gets the same actor.
        UUID actorId = UUID.nameUUIDFromBytes(("teldavo_cultivation:mengpo:" + key)
                .getBytes(StandardCharsets.UTF_8));
        // A new row starts not spawned, located at home in its own dimension, with no pursuit and
        // both times at -1.
        Bridge next = new Bridge(key, dimension, origin.m_7949_(), home.m_7949_(), actorId,
                false, dimension, home.m_7949_(), null, -1L, -1L, false);
        bridges.put(key, next);
        order.add(key);
        m_77762_();
        return next;
    }

    public void observe(String key, UUID actorId, String dimension, BlockPos position) {
        Bridge current = bridges.get(key);
        // Keeps the stored pendingCorpse flag; an unknown key passes false, and the overload
        // ignores that key anyway.
        observe(key, actorId, dimension, position, current != null && current.pendingCorpse());
    }

    public void observe(String key, UUID actorId, String dimension, BlockPos position,
            boolean pendingCorpse) {
        Bridge current = bridges.get(key);
        // Updates for an unknown key or from a different actor id are dropped.
        if (current == null || !current.actorId().equals(actorId)) return;
        Bridge next = new Bridge(key, current.dimension(), current.origin(), current.home(),
                actorId, true, dimension, position.m_7949_(), current.pursuitTarget(),
                current.pursuitSince(), current.completedAt(), pendingCorpse);
        // Record equality compares every component, so an unchanged observation does not mark the
        // data dirty.
        if (!next.equals(current)) {
            bridges.put(key, next);
            m_77762_();
        }
    }

    public Bridge find(String key) { return bridges.get(key); }
    public List<Bridge> rows() { return List.copyOf(bridges.values()); }
    public int rowCount() { return order.size(); }
    public Bridge rowAt(int index) { return bridges.get(order.get(index)); }

    public void recordPursuit(String key, UUID guardian, UUID target, long at) {
        Bridge old = bridges.get(key);
        if (old == null || !old.actorId().equals(guardian) || target == null) return;
        // Starting a chase resets completedAt to -1, so a death stamped on an earlier chase is not
        // carried over.
        bridges.put(key, new Bridge(key, old.dimension(), old.origin(), old.home(), guardian,
                old.spawned(), old.currentDimension(), old.currentPosition(), target, at, -1L,
                old.pendingCorpse()));
        m_77762_();
    }

    public void completePursuit(String key, UUID guardian) {
        Bridge old = bridges.get(key);
        // Closing a chase drops the target, so latestDeath no longer sees this row's death time.
        if (old == null || !old.actorId().equals(guardian) || old.pursuitTarget() == null) return;
        bridges.put(key, new Bridge(key, old.dimension(), old.origin(), old.home(), guardian,
                old.spawned(), old.currentDimension(), old.currentPosition(), null, -1L, -1L,
                old.pendingCorpse()));
        m_77762_();
    }

    /** Records the death time on every pursuit of this target that began at or before it. */
    public void recordDeath(UUID target, long at) {
        for (String key : order) {
            Bridge old = bridges.get(key);
            // Example: a chase begun at 100 is stamped by a death at 150 but not by one at 90.
            if (!target.equals(old.pursuitTarget()) || at < old.pursuitSince()) continue;
            bridges.put(key, new Bridge(key, old.dimension(), old.origin(), old.home(), old.actorId(),
                    old.spawned(), old.currentDimension(), old.currentPosition(), old.pursuitTarget(),
                    old.pursuitSince(), at, old.pendingCorpse()));
            m_77762_();
        }
    }

    /** Latest recorded death time across pursuits of this target, or -1. */
    public long latestDeath(UUID target) {
        long best = -1L;
        for (Bridge bridge : bridges.values()) {
            // Open chases with no recorded death contribute -1, which leaves best at -1 when
            // nothing matched.
            if (target.equals(bridge.pursuitTarget())) best = Math.max(best, bridge.completedAt());
        }
        return best;
    }

    public static void recordDeath(MinecraftServer server, UUID target, long at) {
        get(server).recordDeath(target, at);
    }

    public static long latestDeath(MinecraftServer server, UUID target) {
        return get(server).latestDeath(target);
    }

    public static long latestDeath(MinecraftServer server, UUID guardian, UUID target) {
        // Returns the first matching row's completedAt in insertion order, even when it is still
        // -1.
        for (Bridge bridge : get(server).bridges.values()) {
            if (guardian.equals(bridge.actorId()) && target.equals(bridge.pursuitTarget()))
                return bridge.completedAt();
        }
        return -1L;
    }

    public static MengPoBridgeSavedData load(CompoundTag tag) {
        MengPoBridgeSavedData data = new MengPoBridgeSavedData();
        // Reads the Bridges list of compound rows; a row lacking an Actor UUID or with a blank
        // Dimension is skipped.
        ListTag rows = tag.m_128437_("Bridges", 10);
        for (Tag element : rows) {
            CompoundTag row = (CompoundTag) element;
            if (row.m_128403_("Actor") && !row.m_128461_("Dimension").isBlank()) {
                BlockPos origin = BlockPos.m_122022_(row.m_128454_("Origin"));
                String key = key(row.m_128461_("Dimension"), origin);
                // putIfAbsent keeps the first row when two rows give the same key, and missing
                // time fields fall back to -1.
                data.bridges.putIfAbsent(key, new Bridge(key, row.m_128461_("Dimension"), origin,
                        BlockPos.m_122022_(row.m_128454_("Home")), row.m_128342_("Actor"),
                        row.m_128471_("Spawned"), row.m_128461_("CurrentDimension"),
                        BlockPos.m_122022_(row.m_128454_("CurrentPosition")),
                        row.m_128403_("PursuitTarget") ? row.m_128342_("PursuitTarget") : null,
                        row.m_128441_("PursuitSince") ? row.m_128454_("PursuitSince") : -1L,
                        row.m_128441_("CompletedAt") ? row.m_128454_("CompletedAt") : -1L,
                        row.m_128471_("PendingCorpse")));
            }
        }
        // order is rebuilt from the map, so it holds no duplicate keys.
        data.order.addAll(data.bridges.keySet());
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Bridge bridge : bridges.values()) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("Dimension", bridge.dimension());
            row.m_128356_("Origin", bridge.origin().m_121878_());
            row.m_128356_("Home", bridge.home().m_121878_());
            row.m_128362_("Actor", bridge.actorId());
            row.m_128379_("Spawned", bridge.spawned());
            row.m_128359_("CurrentDimension", bridge.currentDimension());
            row.m_128356_("CurrentPosition", bridge.currentPosition().m_121878_());
            if (bridge.pursuitTarget() != null) row.m_128362_("PursuitTarget", bridge.pursuitTarget());
            // Both times are written even at -1, while PursuitTarget is left out when null, which
            // load reads back as null.
            row.m_128356_("PursuitSince", bridge.pursuitSince());
            row.m_128356_("CompletedAt", bridge.completedAt());
            row.m_128379_("PendingCorpse", bridge.pendingCorpse());
            list.add(row);
        }
        tag.m_128365_("Bridges", list);
        return tag;
    }
}
