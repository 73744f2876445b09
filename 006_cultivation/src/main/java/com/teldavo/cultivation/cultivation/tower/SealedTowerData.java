/*
 * Persists sealed-tower state in one named saved-data entry, with Sessions, Rosters and Cooldowns
 * sections under a root tag. Each session tag also has an in-memory Live entry. It holds a bit set
 * of dirty cells and, during a reset pass, a sorted snapshot of the cells being restored. Saving
 * writes the union of both back as DirtyBits, and index reads that back in. Writers call
 * markArenaWrite or markDirty, while the reset loop cycles through restartResetPass, resetCells
 * and finishResetPass.
 */
package com.teldavo.cultivation.cultivation.tower;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved sealed-tower state: per-player sessions with dirty-cell tracking, rosters and cooldowns. */
public final class SealedTowerData extends SavedData {
    private static final int[] NO_CELLS = new int[0];

    /**
     * The session tag is the one stored under Sessions, and dirty collects written cells. reset,
     * when not null, is the current pass's snapshot in ascending order, so binarySearch works on
     * it.
     */
    private static final class Live {
        final CompoundTag session;
        final BitSet dirty = new BitSet();
        int[] reset;
        Live(CompoundTag session) {
            this.session = session;
        }
    }

    private CompoundTag root = new CompoundTag();
    private final TreeMap<UUID, Live> live = new TreeMap<>();

    public static SealedTowerData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(SealedTowerData::load, SealedTowerData::new,
                        "teldavo_sealed_tower274");
    }

    public static SealedTowerData load(CompoundTag tag) {
        SealedTowerData data = new SealedTowerData();
        data.root = tag.m_6426_();
        data.index();
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Copies root in, then adds DirtyBits only for sessions with pending cells, because the
        // Live bits are not kept in root.
        tag.m_128391_(root);
        if (compatible()) {
            tag.m_128405_("Schema", 1);
            if (tag.m_128423_("Sessions") instanceof CompoundTag sessions) {
                for (Map.Entry<UUID, Live> entry : live.entrySet()) {
                    // Cells still in an unfinished snapshot are saved as dirty too, so after a
                    // restart they are restored again.
                    BitSet pending = pending(entry.getValue());
                    if (pending.isEmpty()) continue;
                    if (sessions.m_128423_(entry.getKey().toString()) instanceof CompoundTag n) {
                        n.m_128388_("DirtyBits", pending.toLongArray());
                    }
                }
            }
        }
        return tag;
    }

    private static BitSet pending(Live entry) {
        // Returns the live bit set itself when there is no snapshot, so callers only read the
        // result.
        if (entry.reset == null || entry.reset.length == 0) return entry.dirty;
        BitSet all = (BitSet) entry.dirty.clone();
        for (int cell : entry.reset) all.set(cell);
        return all;
    }

    private void index() {
        live.clear();
        // Keys that are not UUIDs, and empty session tags, are skipped.
        if (!compatible() || !(root.m_128423_("Sessions") instanceof CompoundTag sessions)) return;
        for (String key : sessions.m_128431_()) {
            UUID uuid;
            try { uuid = UUID.fromString(key); } catch (IllegalArgumentException ignored) { continue; }
            if (!(sessions.m_128423_(key) instanceof CompoundTag n) || n.m_128456_()) continue;
            Live entry = new Live(n);
            absorb(n, entry.dirty);
            live.put(uuid, entry);
        }
    }

    /**
     * Merges saved DirtyBits and any cells listed under Dirty that fall within 0..311363. It then
     * removes both keys, so the bits live only in the BitSet until the next save.
     */
    private static void absorb(CompoundTag n, BitSet dirty) {
        if (n.m_128425_("DirtyBits", 12)) {
            dirty.or(BitSet.valueOf(n.m_128467_("DirtyBits")));
        }
        if (n.m_128425_("Dirty", 11)) {
            for (int cell : n.m_128465_("Dirty")) {
                if (cell >= 0 && cell < 311364) dirty.set(cell);
            }
        }
        n.m_128473_("DirtyBits");
        n.m_128473_("Dirty");
    }

    public List<SealedBeastProfile> roster(ServerLevel level, BlockPos origin) {
        if (!compatible()) return List.of();
        // The default seed XORs the level's m_7328_ value with the packed origin, so the seed
        // varies with the arena position.
        return roster(level, origin, level.m_7328_() ^ origin.m_121878_());
    }

    public List<SealedBeastProfile> roster(ServerLevel level, BlockPos origin, long seed) {
        if (!compatible()) return List.of();
        // Rosters are keyed by dimension and packed origin and generated only once. Later calls
        // reload the saved profiles and ignore seed.
        String key = String.valueOf(level.m_46472_().m_135782_()) + "/" + origin.m_121878_();
        CompoundTag all = section("Rosters");
        if (!all.m_128425_(key, 9)) {
            List<SealedBeastProfile> values = SealedBeastPool.select(level, seed);
            // If the pool does not yield exactly 9 profiles, nothing is saved and an empty list is
            // returned, so the next call tries again.
            if (values.size() != 9) return List.of();
            ListTag list = new ListTag();
            for (SealedBeastProfile value : values) list.add(value.save());
            all.m_128365_(key, list);
            m_77762_();
        }
        List<SealedBeastProfile> result = new ArrayList<>();
        ListTag saved = all.m_128437_(key, 10);
        for (int i = 0; i < saved.size(); i++) {
            SealedBeastProfile value = SealedBeastProfile.load(saved.m_128728_(i));
            // Any profile that fails to load makes the whole roster empty rather than partial.
            if (value == null) return List.of();
            result.add(value);
        }
        return List.copyOf(result);
    }

    /**
     * Data with a Schema above 1 makes the mutators here return without writing and most queries
     * report nothing.
     */
    public boolean compatible() {
        int schema = root.m_128451_("Schema");
        return schema <= 1;
    }

    private CompoundTag section(String name) {
        // Creates a missing section only when the schema is compatible.
        if (!root.m_128425_(name, 10) && compatible()) root.m_128365_(name, new CompoundTag());
        return root.m_128469_(name);
    }

    public CompoundTag session(UUID uuid) {
        if (!compatible()) return new CompoundTag();
        Live entry = live.get(uuid);
        // Without a live entry, a new empty tag is returned, so writes to it are not stored.
        return entry == null ? new CompoundTag() : entry.session;
    }

    public boolean active(UUID uuid) {
        return compatible() && live.containsKey(uuid);
    }

    public String phase(UUID uuid) {
        Live entry = compatible() ? live.get(uuid) : null;
        return entry == null ? "" : entry.session.m_128461_("Phase");
    }

    public boolean hasSessions() {
        return compatible() && !live.isEmpty();
    }

    public void put(UUID uuid, CompoundTag n) {
        if (!compatible()) return;
        // Storing an empty tag drops the Live entry but keeps the empty tag under Sessions; index
        // skips it on reload.
        section("Sessions").m_128365_(uuid.toString(), n);
        m_77762_();
        if (n.m_128456_()) {
            live.remove(uuid);
        } else {
            Live previous = live.get(uuid);
            Live entry = new Live(n);
            // When the Session id stays the same, the previous entry's pending cells carry over,
            // so rewriting the tag loses no dirty cells. A new id starts clean.
            if (previous != null && previous.session.m_128403_("Session") && n.m_128403_("Session")
                    && previous.session.m_128342_("Session").equals(n.m_128342_("Session"))) {
                entry.dirty.or(pending(previous));
            }
            absorb(n, entry.dirty);
            live.put(uuid, entry);
        }
    }

    public void remove(UUID uuid) {
        if (!compatible()) return;
        section("Sessions").m_128473_(uuid.toString());
        live.remove(uuid);
        m_77762_();
    }

    public List<UUID> players() {
        return compatible() && !live.isEmpty() ? List.copyOf(live.keySet()) : List.of();
    }

    public long cooldown(UUID uuid, int exit) {
        return section("Cooldowns").m_128469_(uuid.toString()).m_128454_(Integer.toString(exit));
    }

    public void cooldown(UUID uuid, int exit, long at) {
        if (!compatible()) return;
        CompoundTag all = section("Cooldowns");
        CompoundTag n = all.m_128469_(uuid.toString());
        n.m_128356_(Integer.toString(exit), at);
        all.m_128365_(uuid.toString(), n);
        m_77762_();
    }

    /** Marks the written cell dirty in the first live session whose arena contains it. */
    public void markArenaWrite(int x, int y, int z) {
        // Arena holds the packed corner. With the corner at (100, 64, 10), a write at (105, 70,
        // 12) is local (5, 6, 2), inside the 93 × 36 × 93 box. Only the first matching session in
        // UUID order is marked.
        if (live.isEmpty()) return;
        for (Live entry : live.values()) {
            long arena = entry.session.m_128454_("Arena");
            int lx = x - BlockPos.m_121983_(arena), ly = y - BlockPos.m_122008_(arena), lz = z - BlockPos.m_122015_(arena);
            if (lx < 0 || lx >= 93
                    || ly < 0 || ly >= 36
                    || lz < 0 || lz >= 93) continue;
            entry.dirty.set(TowerTemplateBatchPlacer.index(lx, ly, lz));
            m_77762_();
            return;
        }
    }

    public void markDirty(UUID uuid, int cell) {
        Live entry = live.get(uuid);
        // Cells outside 0..311363, and cells for a uuid without a live session, are ignored.
        if (entry == null || cell < 0 || cell >= 311364) return;
        entry.dirty.set(cell);
        m_77762_();
    }

    public int dirtyCount(UUID uuid) {
        Live entry = live.get(uuid);
        return entry == null ? 0 : pending(entry).cardinality();
    }

    public boolean dirty(UUID uuid, int cell) {
        Live entry = live.get(uuid);
        // A cell counts as dirty while it waits either in the bit set or in the current pass
        // snapshot.
        return entry != null && (entry.dirty.get(cell)
                || entry.reset != null && Arrays.binarySearch(entry.reset, cell) >= 0);
    }

    public void clearDirty(UUID uuid) {
        Live entry = live.get(uuid);
        if (entry != null) {
            entry.dirty.clear();
            // Dropping the snapshot as well means no cell of a pass in progress survives this
            // call.
            entry.reset = null;
        }
    }

    /** Returns the cells of an interrupted reset pass to the dirty set. */
    void restartResetPass(UUID uuid) {
        Live entry = live.get(uuid);
        if (entry == null || entry.reset == null) return;
        for (int cell : entry.reset) entry.dirty.set(cell);
        entry.reset = null;
    }

    /** Snapshot dirty cells at pass start; later writes wait for the next pass. */
    int[] resetCells(UUID uuid) {
        Live entry = live.get(uuid);
        if (entry == null) return NO_CELLS;
        if (entry.reset == null) {
            entry.reset = entry.dirty.isEmpty() ? NO_CELLS : entry.dirty.stream().toArray();
            // Clearing dirty moves its cells into the snapshot, and pending still counts them
            // until the pass finishes.
            entry.dirty.clear();
        }
        return entry.reset;
    }

    boolean finishResetPass(UUID uuid) {
        Live entry = live.get(uuid);
        if (entry == null) return false;
        // Dropping the snapshot treats its cells as restored. A true result means writes arrived
        // during the pass.
        entry.reset = null;
        return !entry.dirty.isEmpty();
    }
}
