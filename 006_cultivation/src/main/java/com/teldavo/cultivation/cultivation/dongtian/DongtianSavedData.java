/*
 * Keeps the per-server directory of Dongtian islands, guest grants and player return points in one
 * saved-data object, fetched through get. Each island is indexed twice, by owner UUID in islands
 * and by slot number in slots. The mutators keep both maps and nextSlot consistent and call
 * m_77762_ after a change. m_7176_ writes everything into a CompoundTag. load rebuilds the object
 * from that tag, clamps radii, throws IllegalStateException on out-of-range or conflicting
 * records, and fills in fields that older schema versions lack.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class DongtianSavedData extends SavedData {
    /**
     * Written as Version on save. load refuses any higher value and calls m_77762_ for any lower
     * one, so old data is written again in this layout.
     */
    public static final int SCHEMA = 7;

    /**
     * Mutable record for one owner. owner and slot are fixed at allocation; radius is the size in
     * effect and desiredRadius the requested size, which grow and complete reconcile.
     */
    public static final class Island {
        public final UUID owner;
        public final int slot;
        public int radius;
        /**
         * load never sets this below 8 or below radius.
         */
        public int desiredRadius = 8;
        public DongtianClimate climate = new DongtianClimate();
        /**
         * For data older than version 2, load sets this to desiredRadius when radius was nonzero
         * and to 0 otherwise; newer data is read and clamped to 0..160.
         */
        public int legacyRadius;
        /**
         * New islands start at 2. Records without TerrainVersion load as 1, and load accepts only
         * 1 or 2.
         */
        public int terrainVersion = 2;
        /**
         * New islands get 3. Data saved before schema 4 loads as 0, which terrainReady treats as
         * needing no garden.
         */
        public int decorationVersion = 3;
        public long decorationSeed;
        /**
         * load allows at most 16 entries, each from 1 to 5. When a planned island has
         * decorationVersion 2 or higher, it needs exactly one lift per garden piece.
         */
        public List<Integer> terraceLifts = List.of();
        public boolean decorationPlanned;
        public boolean gardenReady;
        public DongtianGardens.Plan gardenPlan = new DongtianGardens.Plan(List.of(), List.of());
        /** One bit per terrain chunk; all 256 must be set before the terrain is ready. */
        public final BitSet terrainChunks = new BitSet(256);
        /**
         * Keyed by guest UUID, so a guest holds at most one grant. Both grant and load cap the map
         * at 64 entries.
         */
        public final Map<UUID, Grant> guests = new HashMap<>();

        Island(final UUID owner, final int slot) {
            this.owner = owner;
            this.slot = slot;
        }

        /**
         * Needs every chunk bit 0..255 set, plus either a finished garden or decorationVersion 0.
         * For example, all 256 bits set with decorationVersion 3 and gardenReady false gives
         * false.
         */
        public boolean terrainReady() {
            return terrainChunks.cardinality() == 256
                    && (decorationVersion == 0 || gardenReady);
        }
    }

    /**
     * expires is an absolute time compared with the caller's now; 0 means the grant never expires.
     */
    public record Grant(UUID id, UUID guest, String name, boolean build, long expires) {
        /**
         * With expires 1000, now 999 is valid and now 1000 is not.
         */
        public boolean valid(final long now) {
            return expires == 0 || now < expires;
        }
    }

    /**
     * Where a player goes back to: a dimension name, a position and a rotation, plus island, the
     * owner UUID of the island the point is tied to.
     */
    public record ReturnPoint(String dimension, double x, double y, double z,
                              float yaw, float pitch, UUID island) {
        /**
         * The Player key is added by m_7176_, not here.
         */
        CompoundTag save() {
            final CompoundTag tag = new CompoundTag();
            tag.m_128359_("Dimension", dimension);
            tag.m_128347_("X", x);
            tag.m_128347_("Y", y);
            tag.m_128347_("Z", z);
            tag.m_128350_("Yaw", yaw);
            tag.m_128350_("Pitch", pitch);
            tag.m_128362_("Island", island);
            return tag;
        }

        /**
         * Reads the keys save writes. The outer load checks for Player and Island UUIDs and finite
         * coordinates before calling this.
         */
        static ReturnPoint load(final CompoundTag tag) {
            return new ReturnPoint(tag.m_128461_("Dimension"), tag.m_128459_("X"), tag.m_128459_("Y"),
                    tag.m_128459_("Z"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"), tag.m_128342_("Island"));
        }
    }

    /**
     * islands and slots must always hold the same Island objects; allocate and load add to both
     * together.
     */
    private final Map<UUID, Island> islands = new HashMap<>();
    private final Map<Integer, Island> slots = new HashMap<>();
    private final Map<UUID, ReturnPoint> returns = new HashMap<>();
    /**
     * Next slot to try for allocation; it only ever increases.
     */
    private int nextSlot;

    /**
     * Resolves the shared instance through the server's data storage under the name
     * teldavo_cultivation_dongtian, passing load and the constructor as factories.
     */
    public static DongtianSavedData get(final MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(DongtianSavedData::load, DongtianSavedData::new,
                "teldavo_cultivation_dongtian");
    }

    public Island find(final UUID owner) {
        return islands.get(owner);
    }

    /**
     * Returns whichever island owns the slot DongtianRules.slotAt gives for x and z, or null. This
     * does not check the island's radius; DongtianSleep checks it separately with
     * DongtianRules.inside.
     */
    public Island at(final double x, final double z) {
        return slots.get(DongtianRules.slotAt(x, z));
    }

    /**
     * Idempotent per owner: a second call returns the existing island and changes nothing.
     */
    public Island allocate(final UUID owner) {
        final Island old = find(owner);
        if (old != null) {
            return old;
        }
        // Advances past occupied slots so a new island never shares one.
        while (slots.containsKey(nextSlot)) {
            nextSlot++;
        }
        // Slots run 0..1048575, the same range load enforces. Once it is exhausted, every new
        // owner gets this exception.
        if (nextSlot >= 1048576) {
            throw new IllegalStateException("Dongtian directory full");
        }
        // Post-increment, so the next allocation starts one slot higher.
        final Island island = new Island(owner, nextSlot++);
        islands.put(owner, island);
        slots.put(island.slot, island);
        m_77762_();
        return island;
    }

    /**
     * Only ever raises the target, capped at 160. For example, with desired 8, grow(40) sets
     * desired to 40, and also radius if terrain is ready; grow(200) then gives 160, and grow(30)
     * changes nothing. Before terrain is ready only desiredRadius moves.
     */
    public void grow(final Island island, final int radius) {
        if (radius > island.desiredRadius) {
            island.desiredRadius = Math.min(160, radius);
            if (island.terrainReady()) {
                island.radius = island.desiredRadius;
            }
            m_77762_();
        }
    }

    /**
     * index should be 0..255, one of the bits terrainReady counts. Setting the same bit again is
     * harmless.
     */
    public void terrainChunk(final Island island, final int index) {
        island.terrainChunks.set(index);
        m_77762_();
    }

    /**
     * Marks the garden done and raises radius, but never shrinks it.
     */
    public void complete(final Island island, final int radius) {
        island.gardenReady = true;
        island.radius = Math.max(island.radius, radius);
        m_77762_();
    }

    /**
     * Returns null when the island already holds 64 other guests. Re-granting an existing guest is
     * always allowed and replaces their grant with a new random id.
     */
    public Grant grant(final Island island, final UUID guest, final String name,
                       final boolean build, final long expires) {
        // Expired grants are purged first, judged against System.currentTimeMillis, so expires is
        // read as epoch milliseconds here. The purge can free room under the cap.
        if (island.guests.values().removeIf(grant -> !grant.valid(System.currentTimeMillis()))) {
            m_77762_();
        }
        if (!island.guests.containsKey(guest) && island.guests.size() >= 64) {
            return null;
        }
        final Grant grant = new Grant(UUID.randomUUID(), guest, name, build, expires);
        island.guests.put(guest, grant);
        m_77762_();
        return grant;
    }

    public void revoke(final Island island, final UUID guest) {
        if (island.guests.remove(guest) != null) {
            m_77762_();
        }
    }

    /**
     * An unknown owner gives false, even when player is that owner. Otherwise the owner is always
     * admitted, and a guest needs a grant that is valid at now.
     */
    public boolean admitted(final UUID owner, final UUID player, final long now) {
        final Island island = find(owner);
        if (island == null) {
            return false;
        }
        if (owner.equals(player)) {
            return true;
        }
        final Grant grant = island.guests.get(player);
        return grant != null && grant.valid(now);
    }

    /**
     * Unlike admitted, this takes the island itself. A guest also needs the build flag.
     */
    public boolean builder(final Island island, final UUID player, final long now) {
        if (island == null) {
            return false;
        }
        if (island.owner.equals(player)) {
            return true;
        }
        final Grant grant = island.guests.get(player);
        return grant != null && grant.build && grant.valid(now);
    }

    public ReturnPoint returnPoint(final UUID player) {
        return returns.get(player);
    }

    /**
     * Replaces any earlier point for the player.
     */
    public void rememberReturn(final UUID player, final ReturnPoint point) {
        returns.put(player, point);
        m_77762_();
    }

    /**
     * Calls m_77762_ only when something was actually removed.
     */
    public void forgetReturn(final UUID player) {
        if (returns.remove(player) != null) {
            m_77762_();
        }
    }

    /**
     * Islands are sorted by slot and guests by UUID string, so the output order does not depend on
     * HashMap iteration. Return points are written in map order.
     */
    @Override
    public CompoundTag m_7176_(final CompoundTag root) {
        root.m_128405_("Version", SCHEMA);
        root.m_128405_("NextSlot", nextSlot);
        final ListTag list = new ListTag();
        islands.values().stream().sorted(Comparator.comparingInt(island -> island.slot)).forEach(island -> {
            final CompoundTag tag = new CompoundTag();
            tag.m_128365_("Climate", island.climate.save());
            tag.m_128362_("Owner", island.owner);
            tag.m_128405_("Slot", island.slot);
            tag.m_128405_("Radius", island.radius);
            tag.m_128405_("Desired", island.desiredRadius);
            tag.m_128405_("LegacyRadius", island.legacyRadius);
            tag.m_128405_("TerrainVersion", island.terrainVersion);
            tag.m_128405_("DecorationVersion", island.decorationVersion);
            tag.m_128356_("DecorationSeed", island.decorationSeed);
            tag.m_128379_("DecorationPlanned", island.decorationPlanned);
            tag.m_128379_("GardenReady", island.gardenReady);
            tag.m_128408_("TerraceLifts", island.terraceLifts);
            final ListTag pieces = new ListTag();
            for (final DongtianGardens.Placement piece : island.gardenPlan.pieces()) {
                pieces.add(piece.save());
            }
            tag.m_128365_("Gardens", pieces);
            // Road positions are packed to longs with BlockPos.m_121878_; load unpacks them with
            // m_122022_.
            tag.m_128388_("GardenRoads", island.gardenPlan.roads().stream().mapToLong(BlockPos::m_121878_).toArray());
            // BitSet.toLongArray omits trailing zero words, so this array can hold fewer than four
            // longs.
            tag.m_128388_("TerrainChunks", island.terrainChunks.toLongArray());
            final ListTag guests = new ListTag();
            island.guests.values().stream().sorted(Comparator.comparing(grant -> grant.guest.toString())).forEach(grant -> {
                final CompoundTag value = new CompoundTag();
                value.m_128362_("Id", grant.id);
                value.m_128362_("Guest", grant.guest);
                value.m_128359_("Name", grant.name);
                value.m_128379_("Build", grant.build);
                value.m_128356_("Expires", grant.expires);
                guests.add(value);
            });
            tag.m_128365_("Guests", guests);
            list.add(tag);
        });
        root.m_128365_("Islands", list);
        final ListTag back = new ListTag();
        returns.forEach((player, point) -> {
            final CompoundTag tag = point.save();
            tag.m_128362_("Player", player);
            back.add(tag);
        });
        root.m_128365_("Returns", back);
        return root;
    }

    public static DongtianSavedData load(final CompoundTag root) {
        if (root.m_128451_("Version") > SCHEMA) {
            throw new IllegalStateException("Unsupported Dongtian data version");
        }
        final DongtianSavedData data = new DongtianSavedData();
        // Only list elements of NBT type 10, compounds, are read, which makes the cast below
        // valid.
        for (final Tag raw : root.m_128437_("Islands", 10)) {
            final CompoundTag tag = (CompoundTag) raw;
            // An entry without an Owner UUID is skipped rather than failing the load.
            if (!tag.m_128403_("Owner")) {
                continue;
            }
            final int slot = tag.m_128451_("Slot");
            // An out-of-range slot, or a slot or owner seen twice, aborts the whole load.
            if (slot < 0 || slot >= 1048576 || data.slots.containsKey(slot)
                    || data.islands.containsKey(tag.m_128342_("Owner"))) {
                throw new IllegalStateException("Conflicting Dongtian island directory");
            }
            final Island island = new Island(tag.m_128342_("Owner"), slot);
            island.radius = Math.max(0, Math.min(160, tag.m_128451_("Radius")));
            // Examples: Radius 200 with Desired 5 gives radius 160 and desired max(max(8,160),5) =
            // 160; Radius 20 with Desired 100 gives desired 100.
            island.desiredRadius = Math.max(Math.max(8, island.radius),
                    Math.min(160, tag.m_128451_("Desired")));
            island.decorationVersion = root.m_128451_("Version") < 4 ? 0
                    : tag.m_128451_("DecorationVersion");
            if (island.decorationVersion < 0 || island.decorationVersion > 3) {
                throw new IllegalStateException("Unsupported garden version");
            }
            // A record without a Climate compound gets DongtianClimate.legacy().
            island.climate = tag.m_128425_("Climate", 10)
                    ? DongtianClimate.load(tag.m_128469_("Climate"))
                    : DongtianClimate.legacy();
            island.decorationSeed = tag.m_128454_("DecorationSeed");
            island.decorationPlanned = tag.m_128471_("DecorationPlanned");
            island.gardenReady = tag.m_128471_("GardenReady");
            final ListTag gardenRows = tag.m_128437_("Gardens", 10);
            final long[] roads = tag.m_128467_("GardenRoads");
            // A plan may hold at most 16 garden pieces and DongtianGardens.MAX_ROADS roads.
            if (gardenRows.size() > 16 || roads.length > DongtianGardens.MAX_ROADS) {
                throw new IllegalStateException("Garden plan exceeds bounds");
            }
            final List<DongtianGardens.Placement> pieces = new ArrayList<>();
            for (final Tag row : gardenRows) {
                pieces.add(DongtianGardens.Placement.load((CompoundTag) row));
            }
            final List<BlockPos> roadList = new ArrayList<>();
            for (final long packed : roads) {
                final BlockPos pos = BlockPos.m_122022_(packed);
                // Every road must lie within 105 of the centre on x and z, at exactly y 97.
                if (Math.abs(pos.m_123341_()) > 105
                        || Math.abs(pos.m_123343_()) > 105
                        || pos.m_123342_() != 97) {
                    throw new IllegalStateException("Invalid garden road");
                }
                roadList.add(pos);
            }
            island.gardenPlan = new DongtianGardens.Plan(List.copyOf(pieces), List.copyOf(roadList));
            final int[] lifts = tag.m_128465_("TerraceLifts");
            if (lifts.length > 16) {
                throw new IllegalStateException("Too many terrace heights");
            }
            final List<Integer> liftList = new ArrayList<>();
            for (final int lift : lifts) {
                if (lift < 1 || lift > 5) {
                    throw new IllegalStateException("Invalid terrace height");
                }
                liftList.add(lift);
            }
            island.terraceLifts = List.copyOf(liftList);
            // For example, decoration version 3, planned, with 4 pieces but 3 lifts, throws.
            if (island.decorationVersion >= 2 && island.decorationPlanned
                    && lifts.length != pieces.size()) {
                throw new IllegalStateException("Incomplete terrace plan");
            }
            island.terrainVersion = tag.m_128441_("TerrainVersion") ? tag.m_128451_("TerrainVersion") : 1;
            if (island.terrainVersion < 1 || island.terrainVersion > 2) {
                throw new IllegalStateException("Unsupported Dongtian terrain version");
            }
            island.legacyRadius = root.m_128451_("Version") < 2
                    ? (island.radius > 0 ? island.desiredRadius : 0)
                    : Math.max(0, Math.min(160, tag.m_128451_("LegacyRadius")));
            // Before version 2 no chunk bits were stored, so such an island loads with none set
            // and terrainReady stays false.
            if (root.m_128451_("Version") >= 2) {
                island.terrainChunks.or(BitSet.valueOf(tag.m_128467_("TerrainChunks")));
                // Drops bits at 256 and above, so cardinality can reach 256 only when 0..255 are
                // all set.
                island.terrainChunks.clear(256, Math.max(256, island.terrainChunks.length()));
            }
            for (final Tag row : tag.m_128437_("Guests", 10)) {
                final CompoundTag value = (CompoundTag) row;
                // Guests missing Id or Guest, or beyond 64, are dropped. A negative Expires
                // becomes 0, which valid treats as never expiring.
                if (value.m_128403_("Id") && value.m_128403_("Guest") && island.guests.size() < 64) {
                    island.guests.put(value.m_128342_("Guest"), new Grant(value.m_128342_("Id"),
                            value.m_128342_("Guest"), value.m_128461_("Name"), value.m_128471_("Build"),
                            Math.max(0, value.m_128454_("Expires"))));
                }
            }
            data.islands.put(island.owner, island);
            data.slots.put(slot, island);
            // nextSlot is rebuilt as one past the highest loaded slot.
            data.nextSlot = Math.max(data.nextSlot, slot + 1);
        }
        for (final Tag raw : root.m_128437_("Returns", 10)) {
            final CompoundTag tag = (CompoundTag) raw;
            // Return points need Player and Island UUIDs and finite coordinates; others are
            // dropped.
            if (tag.m_128403_("Player") && tag.m_128403_("Island")
                    && Double.isFinite(tag.m_128459_("X")) && Double.isFinite(tag.m_128459_("Y"))
                    && Double.isFinite(tag.m_128459_("Z"))) {
                data.returns.put(tag.m_128342_("Player"), ReturnPoint.load(tag));
            }
        }
        if (root.m_128451_("Version") < SCHEMA) {
            data.m_77762_();
        }
        return data;
    }
}
