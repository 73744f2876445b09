/*
 * Keeps a saved index for each level of active protection domes, each made of a core position, an
 * identity, an owner, a sect, a tier, a name and one or more spheres. Two maps stay in step:
 * cores, keyed by the packed core position, and cells, which maps 64-block grid cells to every
 * dome whose spheres, padded by one block, overlap that cell horizontally. Point and box queries
 * read only the relevant cells and then test the sphere geometry exactly. register, remove and
 * enrichMembership change entries through put or direct removal, bump revision and mark the data
 * dirty. They notify DomeShellScheduler when sphere geometry changes, and load and write share one
 * NBT layout.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.util.AsyncSavedData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** Index of active protection-dome geometry, bucketed by the 64-block grid cells each dome overlaps horizontally. */
public final class ActiveDomeIndex extends AsyncSavedData {
    /**
     * Key under which get looks up, loads or creates this saved data.
     */
    public static final String DATA_NAME = "teldavo_active_domes253";
    /**
     * A shift of 6 divides block coordinates by 64, rounding down; for example, x=63 maps to cell
     * 0, x=64 to cell 1 and x=-1 to cell -1.
     */
    private static final int GRID_SHIFT = 6;
    /**
     * Incremented on every put and removal and never saved; right after load it equals the number
     * of domes loaded.
     */
    private long revision;
    public long revision() { return revision; }
    public record Dome(BlockPos core, UUID identity, @Nullable UUID owner, String sect, String tier,
                       List<FormationCorePlateBlockEntity.FormationSphere> spheres, String name) {
        public Dome(BlockPos core, UUID identity, @Nullable UUID owner, String sect, String tier,
                     List<FormationCorePlateBlockEntity.FormationSphere> spheres) {
            this(core, identity, owner, sect, tier, spheres, "");
        }
        /**
         * The compact constructor normalizes the core through m_7949_ and copies the sphere list,
         * so later changes to the caller's list cannot alter the dome.
         */
        public Dome { core=core.m_7949_(); spheres=List.copyOf(spheres); }
        public boolean contains(double x, double y, double z) {
            // Distances are measured from the block centre of each sphere centre, and the radius
            // itself counts as inside; for example, centre (0,64,0), radius 3 and point
            // (3.5,64.5,0.5) give 9 <= 9, so the point is contained.
            for (var s : spheres) { double dx=x-s.center().m_123341_()-.5, dy=y-s.center().m_123342_()-.5,
                                    dz=z-s.center().m_123343_()-.5;
                if (dx*dx+dy*dy+dz*dz <= (double) s.radius()*s.radius()) return true; } return false;
        }
        /** Whether the block lies in the outer shell of any sphere, widened by the tolerance. */
        public boolean onSurface(BlockPos pos, int tolerance) {
            for (var s : spheres) {
                // Both sides use integer block coordinates, so the half-block offsets cancel, and
                // a hit needs inner² < d <= outer². With radius 10 and tolerance 0, inner is 9: a
                // block 10 away lies on the surface, but one 9 away does not.
                double dx=(double)pos.m_123341_()-s.center().m_123341_(), dy=(double)pos.m_123342_()-s.center().m_123342_(),
                       dz=(double)pos.m_123343_()-s.center().m_123343_(), d=dx*dx+dy*dy+dz*dz, r=s.radius();
                double inner=Math.max(0, r-1-tolerance), outer=r+tolerance;
                if (d <= outer*outer && d > inner*inner) return true;
            }
            return false;
        }
        /** Conservative test whether the box may touch any sphere's shell, widened by 2 blocks. */
        public boolean mayTouchSurface(AABB box) {
            for (var s : spheres) {
                double cx=s.center().m_123341_()+.5, cy=s.center().m_123342_()+.5, cz=s.center().m_123343_()+.5;
                // The n values are the gaps from the centre to the box on each axis, zero when the
                // centre lies within that axis span; the f values reach the farthest face, so
                // together they give the nearest and farthest box points.
                double nx=Math.max(Math.max(box.f_82288_-cx,0), cx-box.f_82291_);
                double ny=Math.max(Math.max(box.f_82289_-cy,0), cy-box.f_82292_);
                double nz=Math.max(Math.max(box.f_82290_-cz,0), cz-box.f_82293_);
                double fx=Math.max(Math.abs(box.f_82288_-cx),Math.abs(box.f_82291_-cx));
                double fy=Math.max(Math.abs(box.f_82289_-cy),Math.abs(box.f_82292_-cy));
                double fz=Math.max(Math.abs(box.f_82290_-cz),Math.abs(box.f_82293_-cz));
                double outer=s.radius()+2.0, inner=Math.max(0,s.radius()-2.0);
                // True when the nearest point lies within radius+2 and the farthest is at least
                // radius-2, so boxes wholly outside or wholly deep inside the widened shell are
                // rejected.
                if (nx*nx+ny*ny+nz*nz <= outer*outer && fx*fx+fy*fy+fz*fz >= inner*inner) return true;
            }
            return false;
        }
        public boolean permits(ServerLevel level, @Nullable Entity entity) {
            return FormationPassage.permits(level, this, entity); }

        /** The loaded, still-active core block entity carrying this dome's identity, or null. */
        @Nullable public FormationCorePlateBlockEntity loadedCore(ServerLevel level) {
            // Looks the chunk up by core >> 4. Null when no chunk is returned, the block entity is
            // another type, its transport id differs from identity, or it is inactive.
            LevelChunk chunk = level.m_7726_().m_7131_(core.m_123341_() >> 4, core.m_123343_() >> 4);
            return chunk != null && chunk.m_7702_(core) instanceof FormationCorePlateBlockEntity be
                    && be.transportId().equals(identity) && be.isActive() ? be : null;
        }

        /** The player who activated the dome, if any. */
        @Nullable public UUID owner() { return owner; }
    }

    public static ActiveDomeIndex get(ServerLevel level) {
        // Loads existing data with load, or creates an empty index, under DATA_NAME.
        return level.m_8895_().m_164861_(ActiveDomeIndex::load, ActiveDomeIndex::new, DATA_NAME);
    }

    /**
     * Primary map holding one dome per packed core position.
     */
    private final Map<Long, Dome> cores = new HashMap<>();
    /**
     * Grid map in which each cell key lists every dome indexed there; index keeps it consistent
     * with cores.
     */
    private final Map<Long, List<Dome>> cells = new HashMap<>();
    public int size() { return cores.size(); }
    public Collection<Dome> all() { return Collections.unmodifiableCollection(cores.values()); }
    @Nullable public Dome atCore(BlockPos pos) { return cores.get(pos.m_121878_()); }
    /**
     * Packs cell x and z into one long with ChunkPos's static packing, reused here for 64-block
     * cells.
     */
    private static long cell(int x, int z) { return ChunkPos.m_45589_(x, z); }

    public List<Dome> candidates(double x, double z) {
        // Reads only the point's own cell, which is enough because index pads each sphere by one
        // block when it picks cells. An empty cell yields an empty list, not null.
        return cells.getOrDefault(cell(Mth.m_14107_(x) >> GRID_SHIFT, Mth.m_14107_(z) >> GRID_SHIFT), List.of());
    }

    /** Domes indexed in any grid cell the box overlaps horizontally. */
    public Collection<Dome> intersecting(AABB box) {
        // The LinkedHashSet removes duplicates of domes indexed in several cells and keeps
        // first-seen order.
        Set<Dome> result = new LinkedHashSet<>();
        for (int x = Mth.m_14107_(box.f_82288_) >> GRID_SHIFT; x <= Mth.m_14107_(box.f_82291_) >> GRID_SHIFT; x++)
            for (int z = Mth.m_14107_(box.f_82290_) >> GRID_SHIFT; z <= Mth.m_14107_(box.f_82293_) >> GRID_SHIFT; z++)
                result.addAll(cells.getOrDefault(cell(x, z), List.of()));
        return result;
    }

    /**
     * Tests the centre point of the block.
     */
    @Nullable public Dome contains(BlockPos pos) { return contains(pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5); }
    @Nullable public Dome contains(double x, double y, double z) {
        // When domes overlap, returns the first match in cell-list order.
        for (Dome d : candidates(x, z)) if (d.contains(x, y, z)) return d; return null;
    }
    @Nullable public Dome onSurface(BlockPos pos, int tolerance) {
        // Passes integer block coordinates to candidates, matching the integer arithmetic in
        // Dome.onSurface.
        for (Dome d : candidates(pos.m_123341_(), pos.m_123343_())) if (d.onSurface(pos, tolerance)) return d; return null;
    }
    @Nullable public Dome nearest(BlockPos pos) {
        // Only domes indexed in the position's cell compete, ranked by squared distance to their
        // core; returns null for an empty cell even when other domes exist.
        Dome best = null; double distance = Double.POSITIVE_INFINITY;
        for (Dome d : candidates(pos.m_123341_(), pos.m_123343_())) {
            double ds = d.core.m_123331_(pos); if (ds < distance) { distance = ds; best = d; }
        }
        return best;
    }
    public boolean denies(ServerLevel level, BlockPos pos, @Nullable Entity entity) {
        // One containing dome that refuses the entity is enough to deny, even if another
        // overlapping dome permits it.
        for (Dome d : candidates(pos.m_123341_(), pos.m_123343_()))
            if (d.contains(pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5) && !d.permits(level, entity))
                return true;
        return false;
    }

    public void register(ServerLevel level, FormationCorePlateBlockEntity core) {
        // Inactive cores and cores without spheres are ignored here and leave any existing entry
        // in place; removal goes through remove.
        if (!core.isActive() || core.getSectProtectionSpheres().isEmpty()) return;
        Dome old = atCore(core.m_58899_());
        // An existing entry keeps its sect. Only a new entry looks it up from sect data, and it
        // stays empty when no generated sect matches this core.
        String sect = old == null ? "" : old.sect;
        if (old == null) {
            var rec = SectSavedData.get(level).findGeneratedSectByCore(level, core.m_58899_());
            if (rec != null) sect = rec.id;
        }
        Dome d = new Dome(core.m_58899_(), core.transportId(), core.activationOwner(), sect,
                core.getActiveFlagTier(FormationType.SECT_PROTECTION).id(), core.getSectProtectionSpheres(), core.getCustomName());
        // Record equality, which includes the sphere list, skips an unchanged re-registration
        // without dirtying the data.
        if (d.equals(old)) return;
        put(d);
        m_77762_();
        // A change to owner, sect, tier or name alone is saved but does not reschedule shells.
        if (old != null && old.spheres.equals(d.spheres)) return;
        // Both the old and the new geometry are reported, so the former shell's region is handled
        // as well as the new one.
        if (old != null) DomeShellScheduler.geometryChanged(level, old);
        DomeShellScheduler.geometryChanged(level, d);
    }
    public void remove(ServerLevel level, BlockPos pos) {
        Dome d = cores.remove(pos.m_121878_());
        // Unindexes the dome after taking it out of cores, then marks the data dirty and reports
        // the vanished geometry.
        if (d == null) return; revision++; index(d, false); m_77762_();
        DomeShellScheduler.geometryChanged(level, d);
    }
    /** Updates the sect of indexed domes from the sect data, without rescheduling shell geometry. */
    public void enrichMembership(ServerLevel level) {
        SectSavedData.get(level).forEachProtectionCore(level, (pos, sect) -> {
            Dome d = atCore(pos);
            // Writes only sect changes, through put, so revision and grid cells stay in step; the
            // scheduler is not called because the spheres are unchanged.
            if (d != null && !d.sect.equals(sect)) { put(new Dome(d.core, d.identity, d.owner, sect, d.tier, d.spheres, d.name)); m_77762_(); }
        });
    }
    public void put(Dome d) {
        revision++;
        // The replaced entry is unindexed before the new one is added, since list removal matches
        // by equality and a stale dome left in cells would still answer queries.
        Dome old = cores.put(d.core.m_121878_(), d); if (old != null) index(old, false); index(d, true);
    }
    boolean removeGeometry(BlockPos pos) {
        // Unlike remove, neither marks the data dirty nor notifies the scheduler; the caller
        // handles both.
        Dome old = cores.remove(pos.m_121878_()); if (old == null) return false; revision++;
        index(old, false); return true;
    }
    private void index(Dome d, boolean add) {
        // The visited keys stop a dome with several overlapping spheres from being added to, or
        // removed from, the same cell twice.
        Set<Long> visited = new HashSet<>();
        for (var s : d.spheres) {
            // Adds one block of padding; for example, centre x=100 and radius 30 give r=31 and
            // cells from 69>>6=1 to 131>>6=2.
            int r = s.radius() + 1;
            for (int x = (s.center().m_123341_() - r) >> GRID_SHIFT; x <= (s.center().m_123341_() + r) >> GRID_SHIFT; x++)
                for (int z = (s.center().m_123343_() - r) >> GRID_SHIFT; z <= (s.center().m_123343_() + r) >> GRID_SHIFT; z++) {
                    long key = cell(x, z); if (!visited.add(key)) continue;
                    if (add) cells.computeIfAbsent(key, k -> new ArrayList<>()).add(d);
                    else {
                        List<Dome> list = cells.get(key); if (list == null) continue;
                        // Drops empty lists so cells holds only occupied keys.
                        list.remove(d); if (list.isEmpty()) cells.remove(key);
                    }
                }
        }
    }
    public static ActiveDomeIndex load(CompoundTag tag) {
        ActiveDomeIndex result = new ActiveDomeIndex();
        ListTag list = tag.m_128437_("Domes", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            // Skips entries that have no Identity UUID.
            if (!t.m_128403_("Identity")) continue;
            List<FormationCorePlateBlockEntity.FormationSphere> spheres = new ArrayList<>();
            ListTag a = t.m_128437_("Spheres", 10);
            for (int j = 0; j < a.size(); j++) {
                CompoundTag s = a.m_128728_(j);
                // Skips radii outside 1..255; a dome whose spheres are all skipped is not loaded.
                int r = s.m_128451_("Radius"); if (r <= 0 || r > 255) continue;
                spheres.add(new FormationCorePlateBlockEntity.FormationSphere(BlockPos.m_122022_(s.m_128454_("Center")), r));
            }
            // Loads through put, which fills both maps; Owner stays null when the tag is absent.
            if (!spheres.isEmpty()) result.put(new Dome(BlockPos.m_122022_(t.m_128454_("Core")), t.m_128342_("Identity"),
                    t.m_128403_("Owner") ? t.m_128342_("Owner") : null, t.m_128461_("Sect"), t.m_128461_("Tier"),
                    spheres, t.m_128461_("Name")));
        }
        return result;
    }
    @Override protected Snapshot captureSaveSnapshot() {
        // Copies the current domes now, so the write closure serializes this moment's set even if
        // the maps change before it runs; the second action does nothing.
        List<Dome> snapshot = List.copyOf(cores.values());
        return new Snapshot(() -> write(new CompoundTag(), snapshot), () -> {});
    }
    /**
     * Synchronous path that writes the live values.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) { return write(tag, cores.values()); }
    static CompoundTag write(CompoundTag tag, Collection<Dome> domes) {
        ListTag list = new ListTag();
        for (Dome d : domes) {
            // Each dome is written as Core (a packed long), Identity, an optional Owner, Sect,
            // Tier, Name, and Spheres, each a Center long plus a Radius; load reads the same keys.
            CompoundTag t = new CompoundTag(); t.m_128356_("Core", d.core.m_121878_());
            t.m_128362_("Identity", d.identity);
            if (d.owner != null) t.m_128362_("Owner", d.owner);
            t.m_128359_("Sect", d.sect); t.m_128359_("Tier", d.tier); t.m_128359_("Name", d.name);
            ListTag a = new ListTag();
            for (var s : d.spheres) {
                CompoundTag p = new CompoundTag(); p.m_128356_("Center", s.center().m_121878_());
                p.m_128405_("Radius", s.radius()); a.add(p);
            }
            t.m_128365_("Spheres", a); list.add(t);
        }
        tag.m_128365_("Domes", list); return tag;
    }
}
