package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.config.ModCommonConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One durable ledger for every Xuanting suanni arena in the world, keyed by
 * cell. It records the lifecycle: registered, spawned and defeated, plus the
 * boss UUID used for single-spawn enforcement.
 */
public final class XuantingArenaSavedData extends SavedData {

    private static final String NAME = "teldavo_cultivation_xuanting_arena";

    /**
     * How many times a boss that went missing without a recorded death may be
     * re-anchored before the lair idles. A genuine death does not use this
     * budget: {@link #markDefeated} records the respawn window instead.
     */
    public static final int MAX_REANCHORS = 1;

    /** One cell's ledger. Plain public fields — the save-data boundary store. */
    public static final class Entry {
        public long key;
        public boolean spawned;
        public boolean defeated;
        /**
         * New entries start with this flag set. A tag that lacks it loads as false, and the ticker
         * then applies the current death delay to that entry once.
         */
        public boolean deathRespawnDelayApplied = true;
        @Nullable public UUID bossUuid;
        public long defeatedGameTime;
        public String killer = "";
        public int reanchors;
        /** Consecutive absence checks without finding the boss (see the ticker). */
        public int missingChecks;
        /** Game-tick at which a dead arena may respawn, or {@link Long#MIN_VALUE}. */
        public long respawnDueGameTime = Long.MIN_VALUE;
        /** Game-tick the spawned boss was first seen outside its arena,
         *  or {@link Long#MIN_VALUE} while it is home / not tracked. */
        public long awaySinceGameTime = Long.MIN_VALUE;

        // Auto-registered lair extras (used by the proximity trigger).
        public boolean lair;
        public String dimension = "";
        public BlockPos anchor = BlockPos.f_121853_;
        public BlockPos spawn = BlockPos.f_121853_;
        public int radius;
        public float facingYaw;

        /**
         * Neither the cell key nor missingChecks is written here. The ledger's own save adds
         * "Cell", and the absence debounce restarts from zero after a reload.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128379_("Spawned", spawned);
            tag.m_128379_("Defeated", defeated);
            tag.m_128379_("DeathRespawnDelayApplied", deathRespawnDelayApplied);
            if (bossUuid != null) tag.m_128362_("Boss", bossUuid);
            tag.m_128356_("DefeatedGameTime", defeatedGameTime);
            tag.m_128359_("Killer", killer);
            tag.m_128405_("Reanchors", reanchors);
            // The Long.MIN_VALUE sentinel is never stored. Load turns an absent tag back into the
            // sentinel, so "no due time" survives a save.
            if (respawnDueGameTime != Long.MIN_VALUE) {
                tag.m_128356_("RespawnDue", respawnDueGameTime);
            }
            if (awaySinceGameTime != Long.MIN_VALUE) {
                tag.m_128356_("AwaySince", awaySinceGameTime);
            }
            // Position fields are written only for lairs. A non-lair entry reloads with an empty
            // dimension, zero radius, and anchor and spawn at 0,0,0.
            if (lair) {
                tag.m_128379_("Lair", true);
                tag.m_128359_("Dim", dimension);
                tag.m_128405_("AX", anchor.m_123341_());
                tag.m_128405_("AY", anchor.m_123342_());
                tag.m_128405_("AZ", anchor.m_123343_());
                tag.m_128405_("SX", spawn.m_123341_());
                tag.m_128405_("SY", spawn.m_123342_());
                tag.m_128405_("SZ", spawn.m_123343_());
                tag.m_128405_("R", radius);
                tag.m_128350_("Yaw", facingYaw);
            }
            return tag;
        }

        public static Entry load(CompoundTag tag) {
            Entry e = new Entry();
            // "Cell" is written by the ledger's save next to the entry fields, not by Entry.save.
            e.key = tag.m_128454_("Cell");
            e.spawned = tag.m_128471_("Spawned");
            e.defeated = tag.m_128471_("Defeated");
            e.deathRespawnDelayApplied = tag.m_128471_("DeathRespawnDelayApplied");
            // A missing boss UUID stays null, and markDefeatedIfCurrent then lets any death count.
            e.bossUuid = tag.m_128403_("Boss") ? tag.m_128342_("Boss") : null;
            e.defeatedGameTime = tag.m_128454_("DefeatedGameTime");
            e.killer = tag.m_128461_("Killer");
            e.reanchors = tag.m_128451_("Reanchors");
            // 4 = long tag type
            e.respawnDueGameTime = tag.m_128425_("RespawnDue", 4)
                    ? tag.m_128454_("RespawnDue") : Long.MIN_VALUE;
            e.awaySinceGameTime = tag.m_128425_("AwaySince", 4)
                    ? tag.m_128454_("AwaySince") : Long.MIN_VALUE;
            e.lair = tag.m_128471_("Lair");
            e.dimension = tag.m_128461_("Dim");
            e.anchor = new BlockPos(tag.m_128451_("AX"), tag.m_128451_("AY"), tag.m_128451_("AZ"));
            e.spawn = new BlockPos(tag.m_128451_("SX"), tag.m_128451_("SY"), tag.m_128451_("SZ"));
            e.radius = tag.m_128451_("R");
            e.facingYaw = tag.m_128457_("Yaw");
            return e;
        }
    }

    /**
     * Entries are keyed by cell key. HashMap order is unspecified, so save order, lairsIn order
     * and nearestLair ties follow no rule.
     */
    private final Map<Long, Entry> entries = new HashMap<>();

    public static XuantingArenaSavedData get(ServerLevel level) {
        // The passed level only leads to the storage of m_129783_, so every level shares one
        // ledger. That is why entries carry their dimension and lookups filter on it.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                XuantingArenaSavedData::load, XuantingArenaSavedData::new, NAME);
    }

    /** Always-present entry accessor; creates the cell's entry on first use. */
    public Entry entry(long key) {
        // Creating an entry does not mark the data dirty; each caller that changes it does.
        return entries.computeIfAbsent(key, k -> {
            Entry e = new Entry();
            e.key = k;
            return e;
        });
    }

    @Nullable
    public Entry peek(long key) {
        return entries.get(key);
    }

    public boolean isDefeated(long key) {
        Entry e = entries.get(key);
        return e != null && e.defeated;
    }

    /**
     * Persist an auto-discovered Xuanting lair.
     *
     * @return {@code true} if this cell was not already in the ledger.
     */
    public boolean registerLair(long key, String dimension, BlockPos anchor,
                                BlockPos spawn, int radius, float facingYaw) {
        // An existing cell is never overwritten, even one made earlier by entry() without the lair
        // flag, so such a cell never becomes a lair.
        if (entries.containsKey(key)) {
            return false;
        }
        Entry e = entry(key);
        e.lair = true;
        e.dimension = dimension == null ? "" : dimension;
        e.anchor = anchor.m_7949_();
        e.spawn = spawn.m_7949_();
        e.radius = radius;
        e.facingYaw = facingYaw;
        m_77762_();
        return true;
    }

    /** Every ledger entry registered as a lair in the given dimension (snapshot copy). */
    public List<Entry> lairsIn(String dimension) {
        // The list is new, but its entries are the live ledger objects, so changing one changes
        // the ledger.
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries.values()) {
            if (e.lair && e.dimension.equals(dimension)) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * The registered lair whose anchor sits nearest the horizontal position, or
     * {@code null} if none is registered for the dimension.
     */
    @Nullable
    public Entry nearestLair(String dimension, double x, double z) {
        Entry best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entry e : entries.values()) {
            if (!e.lair || !e.dimension.equals(dimension)) {
                continue;
            }
            // Distance is measured from the block centre and kept squared. Strict less-than keeps
            // the first entry met on a tie.
            double dx = e.anchor.m_123341_() + 0.5 - x;
            double dz = e.anchor.m_123343_() + 0.5 - z;
            double d = dx * dx + dz * dz;
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    /** Record that the arena's single live boss is {@code bossUuid}. */
    public void markSpawned(long key, UUID bossUuid) {
        Entry e = entry(key);
        e.spawned = true;
        e.bossUuid = bossUuid;
        e.missingChecks = 0;
        m_77762_();
    }

    /**
     * Record a defeat unless {@code dying} is known to differ from the boss
     * this ledger holds for the cell. The death of such a stale boss is logged
     * and ignored.
     */
    public boolean markDefeatedIfCurrent(long key, @Nullable UUID dying, String killer, long gameTime) {
        return markDefeatedIfCurrent(key, dying, killer, gameTime,
                ModCommonConfig.xuantingLairDeathRespawnDelayTicks());
    }

    public boolean markDefeatedIfCurrent(long key, @Nullable UUID dying, String killer,
                                         long gameTime, long respawnDelayTicks) {
        Entry e = peek(key);
        // A death is stale only when the ledger UUID and the dying UUID are both known and differ.
        // A null on either side, or no entry at all, records the defeat.
        if (e != null && e.bossUuid != null && dying != null && !e.bossUuid.equals(dying)) {
            TeldavoCultivationMod.LOGGER.info(
                    "Xuanting lair {}: a stale boss {} died but the ledger holds {}; ignoring",
                    Long.toHexString(key), dying, e.bossUuid);
            return false;
        }
        markDefeated(key, killer, gameTime, respawnDelayTicks);
        return true;
    }

    /** Record a defeat and stamp its respawn due time (none for a negative delay). */
    public void markDefeated(long key, String killer, long gameTime) {
        markDefeated(key, killer, gameTime, ModCommonConfig.xuantingLairDeathRespawnDelayTicks());
    }

    public void markDefeated(long key, String killer, long gameTime, long respawnDelayTicks) {
        Entry e = entry(key);
        e.defeated = true;
        e.deathRespawnDelayApplied = true;
        e.killer = killer == null ? "" : killer;
        e.defeatedGameTime = gameTime;
        // Example: gameTime 1000 and delay 6000 give a due time of 7000. A negative delay leaves
        // the sentinel, which the ticker replaces with its own death delay while respawn is
        // enabled.
        e.respawnDueGameTime = respawnDelayTicks < 0L ? Long.MIN_VALUE : gameTime + respawnDelayTicks;
        // A dead boss cannot be away, so the vacate timer is dropped.
        e.awaySinceGameTime = Long.MIN_VALUE;
        m_77762_();
    }

    /** Clear the defeat so the next presence trigger may spawn the boss again. */
    public void reopen(long key) {
        // Lair position, defeat time and the delay-applied flag are kept, and the re-anchor budget
        // is refilled.
        Entry e = entry(key);
        e.defeated = false;
        e.spawned = false;
        e.bossUuid = null;
        e.killer = "";
        e.reanchors = 0;
        e.missingChecks = 0;
        e.respawnDueGameTime = Long.MIN_VALUE;
        e.awaySinceGameTime = Long.MIN_VALUE;
        m_77762_();
    }

    /**
     * Test-only seam: sets the respawn due time and the away-since time
     * directly, so tests need not wait out the real timers.
     *
     * @param respawnDueGameTime absolute game time the defeat should mature at,
     *        or {@link Long#MIN_VALUE} to cancel
     * @param awaySinceGameTime  absolute game time the spawned boss should have
     *        been first seen outside its arena, or {@link Long#MIN_VALUE} to cancel
     */
    public void scheduleForGameTest(long key, long respawnDueGameTime, long awaySinceGameTime) {
        Entry e = entry(key);
        e.respawnDueGameTime = respawnDueGameTime;
        e.awaySinceGameTime = awaySinceGameTime;
        m_77762_();
    }

    /** Test-only cleanup seam: drops the cell's ledger entry outright. */
    public void resetForGameTest(long key) {
        // This also drops the lair registration, so the ticker stops scanning the cell until it is
        // registered again.
        entries.remove(key);
        m_77762_();
    }

    /** Test/dev observability: the number of ledgered arena cells. */
    public int size() {
        return entries.size();
    }

    @Override
    @NotNull
    public CompoundTag m_7176_(@NotNull CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<Long, Entry> e : entries.entrySet()) {
            CompoundTag entryTag = e.getValue().save();
            entryTag.m_128356_("Cell", e.getKey());
            list.add(entryTag);
        }
        tag.m_128365_("Arenas", list);
        return tag;
    }

    public static XuantingArenaSavedData load(CompoundTag tag) {
        XuantingArenaSavedData data = new XuantingArenaSavedData();
        // 10 = compound tag type
        ListTag list = tag.m_128437_("Arenas", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entryTag = list.m_128728_(i);
            // If two tags share a cell key, the later one replaces the earlier.
            data.entries.put(entryTag.m_128454_("Cell"), Entry.load(entryTag));
        }
        return data;
    }
}
