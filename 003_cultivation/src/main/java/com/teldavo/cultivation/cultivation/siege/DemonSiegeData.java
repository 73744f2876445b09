/*
 * Persists the server-wide demon siege state as one saved-data object: leaders, per-player
 * grudges, one campaign per leader and the spawned units, each map keyed by UUID and kept in
 * insertion order. get() fetches the shared instance under ID, using load to rebuild it from
 * stored tags or the no-argument constructor when none exists. m_7176_ writes the four maps as tag
 * lists and load reads them back, skipping rows that lack their key UUIDs. Units point back to
 * campaigns through leaderId and battleId, and revenge is the one mutator here that marks the data
 * dirty.
 */
package com.teldavo.cultivation.cultivation.siege;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class DemonSiegeData extends SavedData {
    /**
     * Name the data is stored and looked up under; a different value would leave previously saved
     * sieges unread.
     */
    private static final String ID = "teldavo_cultivation_demon_sieges";
    /**
     * Phases are saved by name, so renaming a constant makes old saves load as WAITING; WAITING
     * and ENDED are the two inactive phases for Campaign.active.
     */
    public enum Phase { WAITING, ASSEMBLING, WAVES, FINAL_ASSAULT, ENDED }
    /**
     * Roles are saved by name, and a name that matches no constant loads as RAIDER.
     */
    public enum Role { COMMANDER, GUARD, RAIDER }

    /**
     * leaders and campaigns are keyed by leader id, grudges by player id (so one grudge per
     * player) and units by their own entity id.
     */
    public final Map<UUID, Leader> leaders = new LinkedHashMap<>();
    public final Map<UUID, Grudge> grudges = new LinkedHashMap<>();
    public final Map<UUID, Campaign> campaigns = new LinkedHashMap<>();
    public final Map<UUID, Unit> units = new LinkedHashMap<>();

    /**
     * Every caller shares this one instance, so edits made through it are seen by all siege code
     * on the server.
     */
    public static DemonSiegeData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                DemonSiegeData::load, DemonSiegeData::new, ID);
    }

    public static final class Leader {
        public final UUID id;
        public String dimension = "minecraft:overworld";
        public BlockPos position = BlockPos.f_121853_;
        public String nameJson = "\"\"";
        public String realmJson = "\"\"";
        public boolean mother;
        public boolean dead;
        public Leader(UUID id) { this.id = id; }
    }

    public static final class Grudge {
        public final UUID playerId;
        public UUID leaderId;
        public long lastCombat;
        /**
         * A value of -1 means not set: no grudge earned yet, or no expiry.
         */
        public long earnedAt = -1L;
        public long expiresAt = -1L;
        public Grudge(UUID playerId, UUID leaderId, long now) {
            this.playerId = playerId; this.leaderId = leaderId; this.lastCombat = now;
        }
        /**
         * True once earned and before any expiry; with earnedAt 100 and expiresAt 500 it holds at
         * now 499 and fails at 500, and with expiresAt -1 it never lapses.
         */
        public boolean earned(long now) {
            return earnedAt >= 0L && (expiresAt < 0L || now < expiresAt);
        }
    }

    public static final class Campaign {
        public final UUID leaderId;
        public boolean max;
        public Phase phase = Phase.WAITING;
        /**
         * Each new campaign gets a fresh battle id, and units carry the same id so they can be
         * matched to this campaign's fight.
         */
        public UUID battleId = UUID.randomUUID();
        public CompoundTag target = new CompoundTag();
        public BlockPos camp = BlockPos.f_121853_;
        public int wave;
        public int waveQuota;
        public int spawnedInWave;
        public int waveAge;
        public int age;
        public int breachTicks;
        public int guardQuota;
        public int guardsSpawned;
        public long nextAttempt;
        /**
         * Sets drop duplicate targets and killers while keeping the order they were first added.
         */
        public final Set<String> capturedTargets = new LinkedHashSet<>();
        public final Set<UUID> killers = new LinkedHashSet<>();
        public Campaign(UUID leaderId, boolean max) { this.leaderId = leaderId; this.max = max; }
        public boolean active() { return phase != Phase.WAITING && phase != Phase.ENDED; }
    }

    public static final class Unit {
        public final UUID id;
        public final UUID leaderId;
        public final UUID battleId;
        public final Role role;
        public String dimension;
        public BlockPos position;
        public boolean retreat;
        public int wave;
        public Unit(UUID id, UUID leaderId, UUID battleId, Role role, String dimension, BlockPos position) {
            this.id = id; this.leaderId = leaderId; this.battleId = battleId;
            this.role = role; this.dimension = dimension; this.position = position;
        }
    }

    // Escalates the leader's campaign to its max strength and records the killer.
    // A campaign that ended while its leader still lives goes back to waiting.
    public Campaign revenge(UUID leaderId, UUID killer) {
        // A campaign created here already starts at max, so promoted stays false for it and the
        // FINAL_ASSAULT rollback below cannot apply.
        var row = campaigns.computeIfAbsent(leaderId, id -> new Campaign(id, true));
        boolean promoted = !row.max;
        row.max = true;
        // Raises the guard quota to at least 4: a quota of 2 becomes 4, while 6 is kept.
        row.guardQuota = Math.max(4, row.guardQuota);
        // Only a campaign that was just promoted to max is sent back from the final assault to
        // waves, restarting the wave timer.
        if (promoted && row.phase == Phase.FINAL_ASSAULT) {
            row.phase = Phase.WAVES;
            row.waveAge = 0;
        }
        // An unknown leader is looked up as a fresh Leader whose dead flag is false, so it counts
        // as alive and its ended campaign reopens.
        if (row.phase == Phase.ENDED && !leaders.getOrDefault(leaderId, new Leader(leaderId)).dead) {
            row.phase = Phase.WAITING;
        }
        if (killer != null) {
            row.killers.add(killer);
        }
        // Marks the data dirty so the edit is written on the next save.
        m_77762_();
        return row;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        root.m_128405_("Schema", 2);
        var leaderRows = new ListTag();
        var grudgeRows = new ListTag();
        var campaignRows = new ListTag();
        var unitRows = new ListTag();
        for (var row : leaders.values()) {
            // Leaders and units share the Id, Dimension and Position layout built by identity().
            var t = identity(row.id, row.dimension, row.position);
            t.m_128359_("Name", row.nameJson);
            t.m_128359_("Realm", row.realmJson);
            t.m_128379_("Mother", row.mother);
            t.m_128379_("Dead", row.dead);
            leaderRows.add(t);
        }
        for (var row : grudges.values()) {
            var t = new CompoundTag();
            t.m_128362_("Player", row.playerId);
            t.m_128362_("Leader", row.leaderId);
            t.m_128356_("LastCombat", row.lastCombat);
            t.m_128356_("Earned", row.earnedAt);
            t.m_128356_("Expires", row.expiresAt);
            grudgeRows.add(t);
        }
        for (var row : campaigns.values()) campaignRows.add(saveCampaign(row));
        for (var row : units.values()) {
            var t = identity(row.id, row.dimension, row.position);
            t.m_128362_("Leader", row.leaderId);
            t.m_128362_("Battle", row.battleId);
            t.m_128359_("Role", row.role.name());
            t.m_128379_("Retreat", row.retreat);
            t.m_128405_("Wave", row.wave);
            unitRows.add(t);
        }
        root.m_128365_("Leaders", leaderRows);
        root.m_128365_("Grudges", grudgeRows);
        root.m_128365_("Campaigns", campaignRows);
        root.m_128365_("Units", unitRows);
        return root;
    }

    private static CompoundTag identity(UUID id, String dimension, BlockPos position) {
        var t = new CompoundTag();
        t.m_128362_("Id", id);
        t.m_128359_("Dimension", dimension);
        // The position is packed into a single long and rebuilt with BlockPos.m_122022_ on load.
        t.m_128356_("Position", position.m_121878_());
        return t;
    }

    private static CompoundTag saveCampaign(Campaign row) {
        var t = new CompoundTag();
        t.m_128362_("Leader", row.leaderId);
        t.m_128379_("Max", row.max);
        t.m_128359_("Phase", row.phase.name());
        t.m_128362_("Battle", row.battleId);
        t.m_128365_("Target", row.target.m_6426_());
        t.m_128356_("Camp", row.camp.m_121878_());
        t.m_128405_("Wave", row.wave);
        t.m_128405_("WaveQuota", row.waveQuota);
        t.m_128405_("Spawned", row.spawnedInWave);
        t.m_128405_("WaveAge", row.waveAge);
        t.m_128405_("Age", row.age);
        t.m_128405_("BreachTicks", row.breachTicks);
        t.m_128405_("GuardQuota", row.guardQuota);
        t.m_128405_("GuardsSpawned", row.guardsSpawned);
        t.m_128356_("NextAttempt", row.nextAttempt);
        var captured = new ListTag();
        var killers = new ListTag();
        for (var key : row.capturedTargets) captured.add(StringTag.m_129297_(key));
        for (var id : row.killers) {
            var k = new CompoundTag();
            k.m_128362_("Id", id);
            killers.add(k);
        }
        t.m_128365_("Captured", captured);
        t.m_128365_("Killers", killers);
        return t;
    }

    /**
     * Rows are read in list order, so when two rows share a key the later one replaces the
     * earlier.
     */
    public static DemonSiegeData load(CompoundTag root) {
        var data = new DemonSiegeData();
        for (Tag value : root.m_128437_("Leaders", 10)) {
            var t = (CompoundTag) value;
            // A leader row without an Id is dropped entirely.
            if (!t.m_128403_("Id")) continue;
            var row = new Leader(t.m_128342_("Id"));
            row.dimension = t.m_128461_("Dimension");
            row.position = BlockPos.m_122022_(t.m_128454_("Position"));
            row.nameJson = t.m_128461_("Name");
            row.realmJson = t.m_128461_("Realm");
            row.mother = t.m_128471_("Mother");
            row.dead = t.m_128471_("Dead");
            data.leaders.put(row.id, row);
        }
        for (Tag value : root.m_128437_("Grudges", 10)) {
            var t = (CompoundTag) value;
            // Grudges need both UUIDs, units need Id, Leader and Battle, and campaigns need
            // Leader; rows missing them are skipped.
            if (!t.m_128403_("Player") || !t.m_128403_("Leader")) continue;
            var row = new Grudge(t.m_128342_("Player"), t.m_128342_("Leader"), t.m_128454_("LastCombat"));
            row.earnedAt = t.m_128454_("Earned");
            row.expiresAt = t.m_128454_("Expires");
            data.grudges.put(row.playerId, row);
        }
        for (Tag value : root.m_128437_("Campaigns", 10)) {
            loadCampaign(data, (CompoundTag) value);
        }
        for (Tag value : root.m_128437_("Units", 10)) {
            var t = (CompoundTag) value;
            if (!t.m_128403_("Id") || !t.m_128403_("Leader") || !t.m_128403_("Battle")) continue;
            var role = parse(Role.class, t.m_128461_("Role"), Role.RAIDER);
            var row = new Unit(t.m_128342_("Id"), t.m_128342_("Leader"), t.m_128342_("Battle"),
                    role, t.m_128461_("Dimension"), BlockPos.m_122022_(t.m_128454_("Position")));
            row.retreat = t.m_128471_("Retreat");
            row.wave = t.m_128451_("Wave");
            data.units.put(row.id, row);
        }
        return data;
    }

    private static void loadCampaign(DemonSiegeData data, CompoundTag t) {
        if (!t.m_128403_("Leader")) return;
        var row = new Campaign(t.m_128342_("Leader"), t.m_128471_("Max"));
        row.phase = parse(Phase.class, t.m_128461_("Phase"), Phase.WAITING);
        // Without a stored Battle the campaign keeps the random id from its constructor.
        if (t.m_128403_("Battle")) row.battleId = t.m_128342_("Battle");
        row.target = t.m_128469_("Target").m_6426_();
        row.camp = BlockPos.m_122022_(t.m_128454_("Camp"));
        row.wave = t.m_128451_("Wave");
        row.waveQuota = t.m_128451_("WaveQuota");
        row.spawnedInWave = t.m_128451_("Spawned");
        row.waveAge = t.m_128451_("WaveAge");
        row.age = t.m_128451_("Age");
        // A negative stored breach counter is clamped to 0.
        row.breachTicks = Math.max(0, t.m_128451_("BreachTicks"));
        row.guardQuota = t.m_128451_("GuardQuota");
        row.guardsSpawned = t.m_128451_("GuardsSpawned");
        row.nextAttempt = t.m_128454_("NextAttempt");
        for (Tag key : t.m_128437_("Captured", 8)) row.capturedTargets.add(key.m_7916_());
        for (Tag key : t.m_128437_("Killers", 10)) {
            // Killer entries without an Id are ignored rather than failing the load.
            if (((CompoundTag) key).m_128403_("Id")) row.killers.add(((CompoundTag) key).m_128342_("Id"));
        }
        data.campaigns.put(row.leaderId, row);
    }

    /**
     * Scans the constants for an exact, case-sensitive name match and returns the fallback for an
     * unknown or missing name.
     */
    private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        for (var value : type.getEnumConstants()) if (value.name().equals(name)) return value;
        return fallback;
    }
}
