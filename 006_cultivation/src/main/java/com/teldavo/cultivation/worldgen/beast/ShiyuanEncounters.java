/*
 * Keeps a per-dimension saved list of pit encounters and moves each through three states:
 * discovered, boss spawned and boss killed. Chunk loads in the realm dimensions scan structure
 * starts for pit pieces and register their anchors. Every 40 game ticks the tick handler spawns a
 * boss at pending anchors near players, and the death handler closes an encounter when its
 * recorded boss dies. All three handlers share the instance returned by get, and every change
 * marks it dirty so the save method writes it back.
 */
package com.teldavo.cultivation.worldgen.beast;

import com.teldavo.cultivation.entity.ShiyuanGuyanEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Saved per-level record of Shiyuan pit encounters and their bosses. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ShiyuanEncounters extends SavedData {
    public static final String NAME = "teldavo_shiyuan_encounters";

    /**
     * One encounter: state is 0 while waiting for a boss, 1 once a boss has been added, and 2
     * after the recorded boss died; boss holds that boss's UUID while state is 1 or 2.
     */
    public static final class Entry {
        public UUID id;
        public UUID boss;
        public BlockPos anchor;
        public int radius;
        public int state;
        Entry(UUID id, BlockPos anchor, int radius) { this.id = id; this.anchor = anchor; this.radius = radius; }
    }
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();

    public static boolean spawnsIn(ServerLevel level) {
        return ShiyuanPitStructure.REALMS.contains(level.m_46472_());
    }
    /**
     * Loads the record from this level's data storage under NAME, or creates an empty one, so each
     * realm keeps its own entries.
     */
    public static ShiyuanEncounters get(ServerLevel level) {
        return level.m_8895_().m_164861_(ShiyuanEncounters::load, ShiyuanEncounters::new, NAME);
    }
    public Collection<Entry> entries() { return Collections.unmodifiableCollection(entries.values()); }
    public void register(ServerLevel level, BlockPos anchor, int radius) {
        // The id is a name-based UUID of the dimension id and the packed anchor, so a pit seen
        // again from another chunk load maps to the same entry and is stored only once.
        UUID id = UUID.nameUUIDFromBytes((level.m_46472_().m_135782_() + ":" + anchor.m_121878_()).getBytes(StandardCharsets.UTF_8));
        if (!entries.containsKey(id)) { entries.put(id, new Entry(id, anchor.m_7949_(), radius)); m_77762_(); }
    }
    public static ShiyuanEncounters load(CompoundTag tag) {
        ShiyuanEncounters data = new ShiyuanEncounters();
        for (Tag t : tag.m_128437_("Entries", 10)) {
            CompoundTag n = (CompoundTag) t;
            if (!n.m_128403_("Id")) continue;
            // Entries without an Id are skipped, and the radius is clamped to 1..80, so a stored
            // 120 becomes 80; a missing State reads as 0, which puts the pit back into the pending
            // state.
            Entry e = new Entry(n.m_128342_("Id"), BlockPos.m_122022_(n.m_128454_("Anchor")), Math.max(1, Math.min(80, n.m_128451_("Radius"))));
            e.state = n.m_128451_("State");
            e.boss = n.m_128403_("Boss") ? n.m_128342_("Boss") : null;
            data.entries.put(e.id, e);
        }
        return data;
    }
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Entry e : entries.values()) {
            CompoundTag n = new CompoundTag();
            n.m_128362_("Id", e.id); n.m_128356_("Anchor", e.anchor.m_121878_()); n.m_128405_("Radius", e.radius); n.m_128405_("State", e.state);
            if (e.boss != null) n.m_128362_("Boss", e.boss);
            list.add(n);
        }
        tag.m_128365_("Entries", list); return tag;
    }

    /**
     * Runs only on the server's own thread and only in realm dimensions; it checks the pieces of
     * every valid start, so each loaded chunk that holds a pit start registers it, and register
     * drops the repeats.
     */
    @SubscribeEvent public static void discover(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk c)) return;
        if (!level.m_7654_().m_18695_() || !spawnsIn(level)) return;
        for (StructureStart start : c.m_6633_().values())
            if (start.m_73603_()) for (StructurePiece p : start.m_73602_())
                if (p instanceof ShiyuanPitPiece pit) get(level).register(level, pit.anchor(), pit.radius());
    }

    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || level.m_46467_() % 40L != 0L || level.m_6907_().isEmpty() || !spawnsIn(level)) return;
        ShiyuanEncounters data = get(level);
        int spawned = 0;
        for (Entry e : data.entries.values()) {
            if (e.state != 0) continue;
            Vec3 pos = Vec3.m_82539_(e.anchor);
            // Spawn only with a non-spectator player within 144 blocks horizontally and the pit area loaded.
            if (level.m_6907_().stream().noneMatch(p -> !p.m_5833_()
                    && p.m_20182_().m_82546_(pos).m_82542_(1.0, 0.0, 1.0).m_82556_() < 20736.0
                    && Math.abs(p.m_20186_() - pos.f_82480_) < 256.0) || !ChunkResidency.isHaloResident(level, e.anchor, e.radius)) continue;
            ShiyuanGuyanEntity boss = ModEntities.SHIYUAN_GUYAN.get().m_20615_(level);
            if (boss == null) continue;
            boss.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0, 0);
            boss.m_6518_(level, level.m_6436_(e.anchor), MobSpawnType.STRUCTURE, null, null);
            // Strength is 72 plus the id's low bits mod 10, which gives each encounter a fixed
            // value from 72 to 81; floorMod keeps negative bits in range, so -3 gives 7 and a
            // strength of 79.
            boss.initializeAncient(72 + Math.floorMod(e.id.getLeastSignificantBits(), 10));
            // The entry is marked spawned before the add so the boss UUID is recorded; if the add
            // fails, the next line puts it back to pending for a later pass.
            boss.bindEncounter(e.id); e.state = 1; e.boss = boss.m_20148_(); data.m_77762_();
            if (!level.m_7967_(boss)) { e.state = 0; e.boss = null; data.m_77762_(); }
            // At most two bosses spawn per pass.
            if (++spawned >= 2) break;
        }
    }

    @SubscribeEvent public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ShiyuanGuyanEntity boss) || !(boss.m_9236_() instanceof ServerLevel level)
                || boss.encounterId() == null) return;
        ShiyuanEncounters data = get(level);
        Entry e = data.entries.get(boss.encounterId());
        // The UUID check ignores any boss that is not the one recorded, such as one whose spawn
        // was reverted, so only the bound boss closes the encounter.
        if (e != null && boss.m_20148_().equals(e.boss)) { e.state = 2; data.m_77762_(); }
    }
}
