/*
 * Keeps every registered city of a level as a Record holding its box, gates, ready chunks, damage
 * and alarm flags, plus one Slot per planned inhabitant with a stable UUID derived from the city
 * and slot id. register builds the slots from the CitySites layout. index then files each record
 * under every chunk its box touches and appends its slots to a flat population list. The m_7176_
 * and load pair round-trips all of it through NBT. The CityDefenseAccess methods fetch the level's
 * instance through get on each call, change record flags, clear the record's cached snapshot and
 * call m_77762_ so the change is kept.
 */
package com.teldavo.cultivation.city;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** Persistent city roster, occupation identities and defense state. */
public final class CitySavedData extends SavedData implements CityDefenseAccess {
    /**
     * Shared entry point typed as CityDefenseAccess; its interface methods never read this
     * instance's maps but fetch the level's data through get(level) each time.
     */
    public static final CityDefenseAccess ACCESS = new CitySavedData();
    /**
     * Keyed by city id in insertion order, which fixes the order records are saved and reloaded.
     */
    private final Map<String, Record> cities = new LinkedHashMap<>();
    /**
     * Maps a chunk key to the city whose box overlaps that chunk; when two cities share a chunk,
     * the record indexed last wins.
     */
    private final Map<Long, Record> chunkIndex = new HashMap<>();
    public record PopulationSlot(Record city, Slot slot) {}
    /**
     * Flat list of every indexed slot paired with its city, appended by index and
     * upgradePierPosts; nothing in this class removes entries.
     */
    private final List<PopulationSlot> populationSlotIndex = new ArrayList<>();
    /**
     * Incremented once for each record that passes through index, on register and on load alike,
     * so it changes whenever a new city is added.
     */
    private int version;

    public int version() {
        return version;
    }

    public List<PopulationSlot> populationSlots() {
        return Collections.unmodifiableList(populationSlotIndex);
    }

    public static final class Slot {
        public final String id;
        public final String occupation;
        public final String machineKind;
        public final UUID uuid;
        public final CityDefenseAccess.Member member;
        public final Direction facing;
        /**
         * spawned and dead are the only slot fields that change after construction, and both are
         * saved and restored.
         */
        public boolean spawned;
        public boolean dead;
        Slot(String city, String id, String occupation, CityDefenseAccess.Role role, BlockPos station,
             @Nullable BlockPos machine, String kind, Direction facing, boolean reserve, List<BlockPos> patrol) {
            this.id = id;
            this.occupation = occupation;
            this.machineKind = kind;
            this.facing = facing;
            // Name-based UUID from "city/id", so the same city and slot id give the same UUID
            // after every reload; member relies on this to match entities.
            this.uuid = UUID.nameUUIDFromBytes((city + "/" + id).getBytes(StandardCharsets.UTF_8));
            this.member = new CityDefenseAccess.Member(city, role, station, machine, reserve, patrol);
        }
        boolean civilian() {
            // Civilian means CIVILIAN or CULTIVATOR; every other role counts as a defender in
            // defenders and is left out of the snapshot's population counts.
            return member.role() == CityDefenseAccess.Role.CIVILIAN || member.role() == CityDefenseAccess.Role.CULTIVATOR;
        }
    }

    public static final class Record {
        public final String id;
        public final String name;
        public final String size;
        public final long seed;
        public final AABB bounds;
        public final List<BlockPos> exits;
        public final Map<String, Slot> slots = new LinkedHashMap<>();
        /**
         * Chunk keys marked by ready; adding a chunk that is already present is ignored and does
         * not mark the data dirty.
         */
        public final Set<Long> readyChunks = new HashSet<>();
        public int destroyedBlocks;
        public boolean lordMobilized;
        public boolean evacuating;
        public boolean pierPostsAdded;
        /**
         * Last snapshot built; each method that changes a counted field or flag sets this to null
         * so the next snapshot call rebuilds it.
         */
        private CityDefenseAccess.City cachedSnapshot;

        Record(String id, String name, String size, long seed, AABB bounds, List<BlockPos> exits) {
            this.id = id;
            this.name = name;
            this.size = size;
            this.seed = seed;
            this.bounds = bounds;
            this.exits = List.copyOf(exits);
        }

        public CityDefenseAccess.City snapshot() {
            if (cachedSnapshot != null) return cachedSnapshot;
            // initial counts civilian slots, dead counts dead civilians and deadMembers counts
            // dead slots of any role; for example, 10 civilians with 2 dead plus 1 dead sentry
            // give 10, 2 and 3.
            int initial = 0;
            int dead = 0;
            int deadMembers = 0;
            for (Slot s : slots.values()) {
                if (s.dead) deadMembers++;
                if (s.civilian()) {
                    initial++;
                    if (s.dead) dead++;
                }
            }
            return (cachedSnapshot = new CityDefenseAccess.City(id, bounds, exits, initial, dead, deadMembers,
                destroyedBlocks, lordMobilized, evacuating));
        }
    }

    public static CitySavedData get(ServerLevel level) {
        // Passes load and the empty constructor to the level's m_8895_ storage under one fixed
        // name, so every caller in a level shares one instance.
        return level.m_8895_().m_164861_(CitySavedData::load, CitySavedData::new, "teldavo_cities355");
    }

    public Collection<Record> records() {
        return Collections.unmodifiableCollection(cities.values());
    }

    @Nullable
    public Record record(String id) {
        return cities.get(id);
    }

    public Record register(ServerLevel level, CityFeature.Site site) {
        // The id joins the level key with the site corner, so registering the same site again
        // returns the existing record unchanged.
        String id = level.m_46472_().m_135782_() + "/" + site.x() + "/" + site.z();
        Record old = cities.get(id);
        if (old != null) return old;
        int size = site.plan().size;
        List<CitySites.Exit> exits = CitySites.exits(site);
        // The box spans size blocks on x and z from the site corner, and from 8 below to 48 above
        // ground.
        Record r = new Record(id, CityNames.token(site.seed()), site.plan().kind.name(), site.seed(),
            new AABB(site.x(), site.ground() - 8, site.z(), site.x() + size, site.ground() + 48, site.z() + size),
            exits.stream().map(CitySites.Exit::gate).toList());

        List<CitySites.Building> buildings = CitySites.buildings(site);
        for (CitySites.Building b : buildings) {
            CityRole occupation = CityRole.forBuilding(b.asset(), site.seed(), b.index());
            // Buildings whose asset yields CityRole.NONE get no resident slot, and a palace
            // skipped this way also gets no entrance sentries.
            if (occupation == CityRole.NONE) continue;
            add(r, new Slot(id, b.id(), occupation.id(),
                b.palace() ? CityDefenseAccess.Role.LORD : CityDefenseAccess.Role.CIVILIAN,
                b.home(), null, "", b.facing(), false, List.of()));
            if (b.palace()) {
                // Places two entrance sentries 5 blocks to either side along m_122427_ of the
                // facing; only the side -1 sentry is a reserve.
                for (int side : new int[]{-1, 1}) {
                    add(r, new Slot(id, b.id() + "_sentry_" + side, "guard", CityDefenseAccess.Role.SENTRY,
                        b.entrance().m_5484_(b.facing().m_122427_(), side * 5), null, "",
                        b.facing(), side < 0, List.of()));
                }
            }
        }
        int palacePosts = 0;
        // Palace posts are numbered across all palaces, and posts 0, 3, 6 and so on are reserves;
        // for one palace's six anchors, posts 0 and 3 are reserves.
        for (CitySites.Post p : CitySites.palacePosts(site)) {
            add(r, new Slot(id, p.id(), "guard", CityDefenseAccess.Role.SENTRY, p.pos(), null, "",
                p.facing(), palacePosts++ % 3 == 0, List.of()));
        }
        int footPosts = 0;
        for (CitySites.Post p : CitySites.posts(site)) {
            // Cannon and ballista posts become operators bound to a machine at the post position;
            // all other posts are sentries.
            boolean machine = p.role().equals("cannon") || p.role().equals("ballista");
            CityDefenseAccess.Role role = machine ? CityDefenseAccess.Role.OPERATOR : CityDefenseAccess.Role.SENTRY;
            // footPosts only advances for non-machine posts because of the short circuit, so every
            // fourth sentry post, starting with the first, is a reserve; with the cannon, guard,
            // ballista, patrol cycle, the first guard post is one.
            add(r, new Slot(id, p.id(), "guard", role, p.pos(), machine ? p.pos() : null,
                machine ? p.role() : "", p.facing(), !machine && footPosts++ % 4 == 0, List.of()));
        }
        for (CitySites.Exit e : exits) {
            // The patrol runs inward along m_122424_ of the gate facing, from 18 blocks to min(60,
            // size / 4) blocks; size 176 gives 44, and size 336 is capped at 60.
            BlockPos start = e.gate().m_5484_(e.facing().m_122424_(), 18);
            BlockPos inner = e.gate().m_5484_(e.facing().m_122424_(), Math.min(60, size / 4));
            add(r, new Slot(id, e.id() + "_patrol", "guard", CityDefenseAccess.Role.PATROL, start, null,
                "", e.facing(), false, List.of(start, inner)));
            // Adds one reserve sentry per gate, 6 blocks inward and 7 blocks sideways.
            add(r, new Slot(id, e.id() + "_reserve", "guard", CityDefenseAccess.Role.SENTRY,
                e.gate().m_5484_(e.facing().m_122424_(), 6).m_5484_(e.facing().m_122427_(), 7), null,
                "", e.facing(), true, List.of()));
        }
        // Pier posts are added before put and index, so their slots enter the population list and
        // pierPostsAdded is already true when the record is saved.
        addPierPosts(r, site);
        cities.put(id, r);
        index(r);
        m_77762_();
        return r;
    }

    /**
     * Runs at most once per record, guarded by pierPostsAdded.
     */
    private static void addPierPosts(Record r, CityFeature.Site site) {
        if (r.pierPostsAdded) return;
        for (CitySites.Post p : CitySites.pierPosts(site)) {
            // Post ids already present are skipped, so an existing slot with the same id keeps its
            // spawned and dead state.
            if (!r.slots.containsKey(p.id())) {
                add(r, new Slot(r.id, p.id(), "guard", CityDefenseAccess.Role.SENTRY, p.pos(),
                    null, "", p.facing(), true, List.of()));
            }
        }
        r.pierPostsAdded = true;
    }

    /**
     * Adds pier posts to records that lack the flag; the break means each call upgrades at most
     * one record.
     */
    public void upgradePierPosts() {
        for (Record r : cities.values()) {
            if (r.pierPostsAdded) continue;
            int before = r.slots.size();
            // Rebuilds the site from the stored box corners, with + 8 undoing the ground - 8 used
            // in register, and recreates the plan from the seed and saved size name;
            // CitySize.valueOf throws if that name is not a constant.
            addPierPosts(r, new CityFeature.Site((int) r.bounds.f_82288_, (int) r.bounds.f_82290_, (int) r.bounds.f_82289_ + 8,
                r.seed, CityPlan.create(r.seed, CitySize.valueOf(r.size))));
            // New slots land at the end of the LinkedHashMap, so skipping the first before entries
            // appends only the pier slots to the population list.
            int i = 0;
            for (Slot slot : r.slots.values()) {
                if (i++ >= before) populationSlotIndex.add(new PopulationSlot(r, slot));
            }
            r.cachedSnapshot = null;
            m_77762_();
            break;
        }
    }

    private void index(Record r) {
        version++;
        for (Slot slot : r.slots.values()) populationSlotIndex.add(new PopulationSlot(r, slot));
        // The chunk range covers the box, and the -1 keeps an upper edge that lies on a chunk
        // boundary out of the next chunk; x from 100 to 276 gives chunks 6 to 17, and x up to 288
        // still ends at 17.
        for (int x = Math.floorDiv((int) r.bounds.f_82288_, 16); x <= Math.floorDiv((int) r.bounds.f_82291_ - 1, 16); x++) {
            for (int z = Math.floorDiv((int) r.bounds.f_82290_, 16); z <= Math.floorDiv((int) r.bounds.f_82293_ - 1, 16); z++) {
                chunkIndex.put(ChunkPos.m_45589_(x, z), r);
            }
        }
    }

    private static void add(Record r, Slot slot) {
        // A slot with the same id replaces the earlier one in place.
        r.slots.put(slot.id, slot);
    }

    public void ready(Record record, ChunkPos chunk) {
        // Only a newly added chunk key triggers m_77762_.
        if (record.readyChunks.add(chunk.m_45588_())) m_77762_();
    }

    @Nullable
    @Override
    public CityDefenseAccess.Member member(Entity entity) {
        // Entities outside a server level never have a member.
        if (entity.m_9236_() instanceof ServerLevel level) {
            Record r = get(level).record(CityPopulation.cityId(entity));
            if (r == null) return null;
            // The slot id comes from the entity's "City355Slot" persistent string, and the member
            // is returned only when that slot's derived UUID equals the entity's m_20148_ value,
            // so the same tag on a different entity yields null.
            Slot slot = r.slots.get(entity.getPersistentData().m_128461_("City355Slot"));
            return slot != null && slot.uuid.equals(entity.m_20148_()) ? slot.member : null;
        }
        return null;
    }

    @Nullable
    @Override
    public CityDefenseAccess.City city(ServerLevel level, String cityId) {
        Record r = get(level).record(cityId);
        return r == null ? null : r.snapshot();
    }

    @Nullable
    @Override
    public CityDefenseAccess.City cityAt(ServerLevel level, BlockPos pos) {
        Record r = get(level).chunkIndex.get(new ChunkPos(pos).m_45588_());
        // A chunk hit is checked against the exact box at the block centre, since indexed chunks
        // can reach past the box edges.
        return r == null || !r.bounds.m_82393_(pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5) ? null : r.snapshot();
    }

    @Override
    public Iterable<UUID> defenders(ServerLevel level, String cityId) {
        Record r = get(level).record(cityId);
        if (r == null) return List.of();
        // Returns living slots whose roles are not CIVILIAN or CULTIVATOR, as a list built fresh
        // on each call.
        return r.slots.values().stream().filter(s -> !s.dead && !s.civilian()).map(s -> s.uuid).toList();
    }

    @Override
    public boolean recordDeath(ServerLevel level, String cityId, UUID victim) {
        CitySavedData data = get(level);
        Record r = data.record(cityId);
        if (r == null) return false;
        // Marks only the first live slot with that UUID; a second report for the same victim
        // returns false and does not mark the data dirty.
        for (Slot slot : r.slots.values()) {
            if (slot.uuid.equals(victim) && !slot.dead) {
                slot.dead = true;
                r.cachedSnapshot = null;
                data.m_77762_();
                return true;
            }
        }
        return false;
    }

    @Override
    public void recordBlockDamage(ServerLevel level, String cityId, int blocks) {
        CitySavedData data = get(level);
        Record r = data.record(cityId);
        if (r != null && blocks > 0) {
            // The sum is taken in long and capped, so Integer.MAX_VALUE - 10 plus 100 stays at
            // Integer.MAX_VALUE; zero or negative counts are ignored.
            r.destroyedBlocks = (int) Math.min(Integer.MAX_VALUE, (long) r.destroyedBlocks + blocks);
            r.cachedSnapshot = null;
            data.m_77762_();
        }
    }

    @Override
    public void mobilizeLord(ServerLevel level, String cityId) {
        CitySavedData d = get(level); Record r = d.record(cityId);
        // The flag is one-way: later calls on a mobilized city change nothing and do not mark the
        // data dirty; evacuate below follows the same rule.
        if (r != null && !r.lordMobilized) { r.lordMobilized = true; r.cachedSnapshot = null; d.m_77762_(); }
    }

    @Override
    public void evacuate(ServerLevel level, String cityId) {
        CitySavedData d = get(level); Record r = d.record(cityId);
        if (r != null && !r.evacuating) { r.evacuating = true; r.cachedSnapshot = null; d.m_77762_(); }
    }

    private static ListTag positions(List<BlockPos> positions) {
        ListTag l = new ListTag();
        // Wraps each position in its own compound under "Pos" as the long from m_121878_; the
        // reader turns it back with m_122022_.
        for (BlockPos p : positions) { CompoundTag t = new CompoundTag(); t.m_128356_("Pos", p.m_121878_()); l.add(t); }
        return l;
    }

    private static List<BlockPos> positions(CompoundTag tag, String key) {
        List<BlockPos> r = new ArrayList<>();
        for (Tag t : tag.m_128437_(key, 10)) r.add(BlockPos.m_122022_(((CompoundTag) t).m_128454_("Pos")));
        return r;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Record r : cities.values()) {
            CompoundTag t = new CompoundTag();
            // Bounds are saved as six ints in the same order the AABB constructor in load reads
            // them, so any fractional coordinate is truncated.
            t.m_128359_("Id", r.id); t.m_128359_("Name", r.name); t.m_128359_("Size", r.size); t.m_128356_("Seed", r.seed);
            t.m_128385_("Bounds", new int[]{(int) r.bounds.f_82288_, (int) r.bounds.f_82289_, (int) r.bounds.f_82290_,
                (int) r.bounds.f_82291_, (int) r.bounds.f_82292_, (int) r.bounds.f_82293_});
            t.m_128365_("Exits", positions(r.exits));
            t.m_128388_("Ready", r.readyChunks.stream().mapToLong(Long::longValue).toArray());
            t.m_128405_("Damage", r.destroyedBlocks); t.m_128379_("Mobilized", r.lordMobilized); t.m_128379_("Evacuating", r.evacuating); t.m_128379_("PierPosts362", r.pierPostsAdded);
            ListTag slots = new ListTag();
            for (Slot s : r.slots.values()) {
                CompoundTag st = new CompoundTag();
                st.m_128359_("Id", s.id); st.m_128359_("Occupation", s.occupation); st.m_128359_("Role", s.member.role().name());
                st.m_128356_("Station", s.member.station().m_121878_());
                // Machine is written only for slots that have one; load reads it back only when
                // the entry is present and leaves null otherwise.
                if (s.member.machine() != null) st.m_128356_("Machine", s.member.machine().m_121878_());
                st.m_128359_("Kind", s.machineKind); st.m_128405_("Facing", s.facing.m_122416_()); st.m_128379_("Reserve", s.member.reserve());
                st.m_128365_("Patrol", positions(s.member.patrol())); st.m_128379_("Spawned", s.spawned); st.m_128379_("Dead", s.dead);
                slots.add(st);
            }
            t.m_128365_("Slots", slots); list.add(t);
        }
        tag.m_128365_("Cities", list);
        return tag;
    }

    public static CitySavedData load(CompoundTag tag) {
        CitySavedData data = new CitySavedData();
        for (Tag v : tag.m_128437_("Cities", 10)) {
            CompoundTag t = (CompoundTag) v;
            int[] b = t.m_128465_("Bounds");
            // Records whose Bounds array is missing or not six ints long are dropped.
            if (b.length != 6) continue;
            Record r = new Record(t.m_128461_("Id"), t.m_128461_("Name"), t.m_128461_("Size"), t.m_128454_("Seed"),
                new AABB(b[0], b[1], b[2], b[3], b[4], b[5]), positions(t, "Exits"));
            for (long c : t.m_128467_("Ready")) r.readyChunks.add(c);
            // Damage is clamped to zero or more on load.
            r.destroyedBlocks = Math.max(0, t.m_128451_("Damage")); r.lordMobilized = t.m_128471_("Mobilized"); r.evacuating = t.m_128471_("Evacuating"); r.pierPostsAdded = t.m_128471_("PierPosts362");
            for (Tag sv : t.m_128437_("Slots", 10)) {
                CompoundTag st = (CompoundTag) sv;
                CityDefenseAccess.Role role;
                // Slots whose saved role name is not a Role constant are skipped instead of
                // failing the whole load.
                try { role = CityDefenseAccess.Role.valueOf(st.m_128461_("Role")); } catch (IllegalArgumentException ex) { continue; }
                Slot s = new Slot(r.id, st.m_128461_("Id"), st.m_128461_("Occupation"), role,
                    BlockPos.m_122022_(st.m_128454_("Station")), st.m_128425_("Machine", 4) ? BlockPos.m_122022_(st.m_128454_("Machine")) : null,
                    st.m_128461_("Kind"), Direction.m_122407_(st.m_128451_("Facing")), st.m_128471_("Reserve"), positions(st, "Patrol"));
                // spawned and dead are restored after construction because the constructor does
                // not take them.
                s.spawned = st.m_128471_("Spawned"); s.dead = st.m_128471_("Dead"); add(r, s);
            }
            data.cities.put(r.id, r);
            // index rebuilds the chunk and population indexes and bumps version for each loaded
            // record.
            data.index(r);
        }
        return data;
    }
}
