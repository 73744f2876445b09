package com.teldavo.cultivation.city;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.ModThreads;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Daytime strolling along the city roads for mortal civilian residents while
 * a player is nearby; otherwise they keep to their station.
 *
 * Roads come from an index built asynchronously, and the running path is
 * rechecked every PATH_CHECK_TICKS instead of every tick.
 */
public final class CityResidentGoal extends Goal {

    public static final int PLAYER_RADIUS = 96;
    /** Ticks between replans. */
    public static final int REPLAN_TICKS = 60;
    public static final int MIN_LEG = 16;
    public static final int MAX_LEG = 64;
    public static final int HOME_RANGE = 48;
    /** Range for shop keepers, who mostly keep near their own door. */
    public static final int SHOP_RANGE = 24;
    public static final int GATE_CLEARANCE = 8;
    /** Piece roles whose footprint counts as a building. */
    public static final Set<String> BUILDING_ROLES = Set.of("building", "palace", "wall", "gate");

    private enum Mode {
        IDLE,
        WALK,
        HOME_TRIP,
        /** Back at the station, resting before strolling again. */
        HOME_STAY
    }

    private record Roads(List<CityPlan.Rect> avenues, List<CityPlan.Rect> streets,
                         List<CityPlan.Rect> pieces, List<CityPlan.Rect> buildings,
                         BitSet blocked, BitSet ring, java.util.List<BlockPos> exits,
                         int walkY, int minX, int minZ, int maxX, int maxZ,
                         int originX, int originZ, int size) {
        /**
         * NONE has maxX/maxZ of -1 below minX/minZ of 0, so walkable is false everywhere, and size
         * 0 makes cost 0 everywhere.
         */
        static final Roads NONE = new Roads(List.of(), List.of(), List.of(), List.of(),
                new BitSet(), new BitSet(), List.of(), 0, 0, 0, -1, -1, 0, 0, 0);

        boolean walkable(int x, int z) {
            if (x < minX || x > maxX || z < minZ || z > maxZ) return false;
            for (CityPlan.Rect piece : pieces) {
                if (piece.contains(x, z)) return false;
            }
            for (BlockPos gate : exits) {
                long dx = gate.m_123341_() - x;
                long dz = gate.m_123343_() - z;
                if (dx * dx + dz * dz <= (long) GATE_CLEARANCE * GATE_CLEARANCE) return false;
            }
            return true;
        }

        /** 0 = open, 1 = the ring around a building (or a released footprint),
         *  2 = inside a footprint or outside the city grid. */
        int cost(int x, int z, CityPlan.@Nullable Rect own, CityPlan.@Nullable Rect start, boolean released) {
            if (size == 0) return 0;
            int lx = x - originX;
            int lz = z - originZ;
            if (lx < 0 || lz < 0 || lx >= size || lz >= size) return 2;
            // Same x-major layout that build writes; with size 200, local (3, 5) is bit 605.
            int i = lx * size + lz;
            if (blocked.get(i)) {
                if (own != null && own.contains(x, z)) return 0;  // this is my post
                if (start != null && start.contains(x, z)) return 0;  // already standing in it
                // A released filter still charges footprint columns 1, so they are crossed only
                // when nothing cheaper exists.
                return released ? 1 : 2;
            }
            return ring.get(i) ? 1 : 0;
        }

        /** Whether a column may be crossed without entering a foreign building. */
        boolean passable(int x, int z, CityPlan.@Nullable Rect own, CityPlan.@Nullable Rect start) {
            return cost(x, z, own, start, false) < 2;
        }

        CityPlan.@Nullable Rect buildingAt(int x, int z) {
            for (CityPlan.Rect b : buildings) if (b.contains(x, z)) return b;
            return null;
        }

        /** The building a station belongs to: under it, or within one block of it. */
        CityPlan.@Nullable Rect own(BlockPos station) {
            CityPlan.Rect exact = buildingAt(station.m_123341_(), station.m_123343_());
            if (exact != null) return exact;
            for (CityPlan.Rect b : buildings) {
                if (b.pad(1).contains(station.m_123341_(), station.m_123343_())) return b;
            }
            return null;
        }
    }

    /**
     * One build future per city record, created on first request and reused afterwards; an entry
     * lapses once its record is no longer referenced elsewhere.
     */
    private static final Map<CitySavedData.Record, CompletableFuture<Roads>> ROADS = new WeakHashMap<>();

    private final WanderingCultivatorEntity npc;
    private Mode mode = Mode.IDLE;
    @Nullable
    private BlockPos waypoint;
    /** Where the last two legs ended, so new points avoid them. */
    @Nullable
    private BlockPos lastPoint;
    @Nullable
    private BlockPos previousPoint;
    private long nextPlan = Long.MIN_VALUE;
    private long lingerUntil;
    private long homeUntil;
    private long legStart;
    private long legCheck;
    private double legDistance;
    /** Distance to home at the last replan; the next replan must beat it. */
    private double homeLeft = Double.MAX_VALUE;
    @Nullable
    private Vec3 legCheckPos;
    private double speed;
    /** Home paths refused for crossing buildings; at DIRTY_LIMIT the building
     *  filter is released for the way home. */
    private int dirtyHome;
    /** Best distance seen in the current home duty rather than only one leg. */
    private double bestHomeLeft = Double.MAX_VALUE;
    private long lastHeadway;
    /**
     * A quarter of Long.MIN_VALUE keeps now - lastHomeTick from overflowing while still counting
     * as long ago.
     */
    private long lastHomeTick = Long.MIN_VALUE / 4;
    /** Set when the last walkTo found a path but refused it for crossing buildings. */
    private boolean refusedDirty;

    public static final int DIRTY_LIMIT = 3;
    public static final int PATH_CHECK_TICKS = 20;
    public static final int STALL_TICKS = 600;

    public static final int POINT_ROUNDS = 3;

    private static final double ARRIVED = 2.5;
    private static final int WALL_DEPTH = 12;
    private static final int POINT_ATTEMPTS = 24;
    private static final double MIN_PROGRESS = 2.0;
    private static final int MAX_LEG_TICKS = 1200;

    public CityResidentGoal(WanderingCultivatorEntity npc) {
        this.npc = npc;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        CityDefenseAccess.Member m = CityDefense.member(npc);
        return npc.m_6084_() && !npc.isNpcSoulState() && !npc.m_21525_()
                && m != null && !m.role().guard()
                && !CityDefense.evacuating(npc)
                && npc.m_5448_() == null
                && !npc.isTradingFreeze()
                && !npc.isCombatActionSuppressedByControl()
                && !npc.m_20159_() && !npc.m_5803_();
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        CityDefenseAccess.Member m = CityDefense.member(npc);
        if (m == null) return;

        recheck(level, m);

        if (strolls(level, m)) {
            stroll(level, m);
            return;
        }
        if (mode != Mode.IDLE) {
            mode = Mode.IDLE;
            waypoint = null;
            npc.m_21573_().m_26573_();
        }
        home(level, m);
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        // Only a strolling leg is dropped on stop; home trips and stays keep their mode.
        if (mode == Mode.WALK) {
            mode = Mode.IDLE;
            waypoint = null;
        }
    }

    /** Periodically drops the running path if it crosses a building. */
    private void recheck(ServerLevel level, CityDefenseAccess.Member m) {
        long now = level.m_46467_();
        // Staggers the check by entity id: id 7 checks on ticks where now + 7 is a multiple of 20,
        // or one past it, since the goal may tick only every other tick.
        if (Math.floorMod(now + npc.m_19879_(), PATH_CHECK_TICKS) > 1) return;
        if (npc.m_21573_().m_26571_()) return;

        // Once the home filter is released, the way home is no longer checked.
        if (mode == Mode.WALK || dirtyHome < DIRTY_LIMIT) {
            Path path = npc.m_21573_().m_26570_();
            if (path != null && !clean(level, m, path)) {
                npc.m_21573_().m_26573_();
                // min keeps an earlier scheduled replan, and forces an immediate one otherwise.
                nextPlan = Math.min(nextPlan, now);
            }
        }
    }

    private void home(ServerLevel level, CityDefenseAccess.Member m) {
        BlockPos center = m.station();
        long now = level.m_46467_();
        // Within 6 blocks of the station every home-progress counter resets, lifting any released
        // filter.
        if (npc.m_20275_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5) <= 6.0 * 6.0) {
            homeLeft = Double.MAX_VALUE;
            bestHomeLeft = Double.MAX_VALUE;
            dirtyHome = 0;
        } else {
            walkHome(level, m, center, now);
        }
        // Station duties run only every 80 ticks of the resident's own age, or one past it, since the
        // goal may tick only every other tick.
        if (npc.f_19797_ % 80 > 1) return;
        if (!ChunkResidency.isResident(level, center)) { npc.m_21573_().m_26573_(); return; }
        if (npc.m_20275_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5) <= 6.0 * 6.0) {
            // Small drift around the station now and then.
            if (!npc.m_21573_().m_26571_() || npc.m_217043_().m_188503_(3) != 0) return;
            var v = DefaultRandomPos.m_148403_(npc, 3, 1);
            if (v != null && v.m_82557_(net.minecraft.world.phys.Vec3.m_82539_(center)) < 36.0) {
                npc.m_21573_().m_26519_(v.f_82479_, v.f_82480_, v.f_82481_, 0.65);
            }
            return;
        }
        // After a refusal this waits; walkHome calls walkTo on its own replan schedule, and that
        // call clears refusedDirty.
        if (npc.m_21573_().m_26571_() && !refusedDirty) {
            walkTo(level, m, center, 0.75, true);
        }
    }

    private void walkHome(ServerLevel level, CityDefenseAccess.Member m, BlockPos center, long now) {
        // A gap of more than two ticks since the last call starts a new home duty, so the best
        // distance from an older trip is dropped.
        if (now - lastHomeTick > 2) bestHomeLeft = Double.MAX_VALUE;
        lastHomeTick = now;
        if (wedged(now)) {
            npc.m_21573_().m_26573_();
            // Forces the next replan to try a side step.
            homeLeft = 0.0;
        }
        if (!npc.m_21573_().m_26571_() || now < nextPlan || !ChunkResidency.isResident(level, center)) return;
        nextPlan = now + REPLAN_TICKS;

        double left = Math.sqrt(npc.m_20238_(Vec3.m_82539_(center)));
        if (bestHomeLeft == Double.MAX_VALUE || left < bestHomeLeft - MIN_PROGRESS) {
            bestHomeLeft = left;
            lastHeadway = now;
        } else if (now - lastHeadway > STALL_TICKS) dirtyHome = DIRTY_LIMIT;
        // Each replan must be at least MIN_PROGRESS closer than the last: from 30 blocks, 28.5
        // triggers a side step, 27.9 does not.
        if (left > homeLeft - MIN_PROGRESS) {
            // No progress since the last replan: try a side step first.
            homeLeft = Double.MAX_VALUE;
            // A random spot up to 8 blocks across and 4 up or down, within a quarter turn of the
            // direction to the station.
            var v = DefaultRandomPos.m_148412_(npc, 8, 4, Vec3.m_82539_(center), Math.PI / 2);
            if (v != null && walkTo(level, m, BlockPos.m_274446_(v), 0.75, true)) return;
        } else homeLeft = left;
        walkTo(level, m, center, 0.75, true);
    }

    /** True when the navigation is running but has barely moved over the last 100 ticks. */
    private boolean wedged(long now) {
        // Samples at most every 100 ticks, so one stuck verdict needs two samples that are under 2
        // blocks apart while a path is still running.
        if (now - legCheck < 100) return false;
        boolean wedged = legCheckPos != null
                && !npc.m_21573_().m_26571_()
                && npc.m_20182_().m_82557_(legCheckPos) < 2.0 * 2.0;
        legCheck = now;
        legCheckPos = npc.m_20182_();
        return wedged;
    }

    // --- stroll state machine -------------------------------------------

    private boolean strolls(ServerLevel level, CityDefenseAccess.Member m) {
        // Only mortal civilians stroll, by day in clear weather, with a player nearby.
        if (m.role() != CityDefenseAccess.Role.CIVILIAN || npc.getRealm() != Realm.MORTAL) return false;
        if (!level.m_46461_() || level.m_46471_() || level.m_46470_()) return false;
        double limit = (double) PLAYER_RADIUS * PLAYER_RADIUS;
        for (Player player : level.m_6907_()) {
            if (!player.m_5833_() && player.m_20280_(npc) <= limit) return true;
        }
        return false;
    }

    private void stroll(ServerLevel level, CityDefenseAccess.Member m) {
        long now = level.m_46467_();
        if (nextPlan == Long.MIN_VALUE) {
            // Spread the first plan across entities by their id.
            nextPlan = now + Math.floorMod(npc.m_19879_(), REPLAN_TICKS);
        }
        BlockPos home = m.station();

        switch (mode) {
            case HOME_TRIP -> {
                if (npc.m_20238_(Vec3.m_82539_(home)) <= 6.0 * 6.0) {
                    mode = Mode.HOME_STAY;
                    // 10-30 seconds at the station.
                    homeUntil = now + 200 + npc.m_217043_().m_188503_(401);
                    homeLeft = Double.MAX_VALUE;
                    bestHomeLeft = Double.MAX_VALUE;
                    dirtyHome = 0;
                    return;
                }
                walkHome(level, m, home, now);
                return;
            }
            case HOME_STAY -> {
                if (now < homeUntil) {
                    // Idle around the station like a resident who is not strolling.
                    home(level, m);
                    return;
                }
                mode = Mode.IDLE;
                // Setting lingerUntil to now lets the code after the switch plan the next stroll
                // on this tick.
                lingerUntil = now;
            }
            case WALK -> {
                if (waypoint == null) { arrive(now); return; }
                boolean arrived = npc.m_20238_(Vec3.m_82539_(waypoint)) <= ARRIVED * ARRIVED;
                if (arrived || wedged(now) || now - legStart > MAX_LEG_TICKS) {
                    arrive(now);
                } else if (npc.m_21573_().m_26571_() && now >= nextPlan) {
                    nextPlan = now + REPLAN_TICKS;
                    double left = Math.sqrt(npc.m_20238_(Vec3.m_82539_(waypoint)));
                    // A leg that has not gained MIN_PROGRESS since the last replan, or cannot be
                    // re-pathed, ends as if arrived.
                    if (left > legDistance - MIN_PROGRESS || !walkTo(level, m, waypoint, speed, false)) {
                        arrive(now);
                    } else {
                        legDistance = left;
                    }
                }
                return;
            }
            case IDLE -> { }
        }

        if (now < lingerUntil || now < nextPlan) return;
        nextPlan = now + REPLAN_TICKS;
        // One replan in four starts a home trip instead of a leg.
        if (npc.m_217043_().m_188503_(4) == 0) {
            mode = Mode.HOME_TRIP;
            homeLeft = Double.MAX_VALUE;
            bestHomeLeft = Double.MAX_VALUE;
            // Restart the stuck check for the new destination.
            legCheck = now;
            legCheckPos = npc.m_20182_();
            if (npc.m_20238_(Vec3.m_82539_(home)) > 6.0 * 6.0) {
                walkTo(level, m, home, 0.75, true);
            }
            return;
        }
        // Speed varies per leg between 0.73 and 0.75.
        speed = 0.73 + npc.m_217043_().m_188500_() * 0.02;
        for (int attempt = 0; attempt < POINT_ROUNDS; attempt++) {
            BlockPos point = pickPoint(level, m);
            if (point == null) return;
            if (walkTo(level, m, point, speed, false)) {
                mode = Mode.WALK;
                waypoint = point;
                legStart = now;
                legCheck = now;
                legCheckPos = npc.m_20182_();
                legDistance = Math.sqrt(npc.m_20238_(Vec3.m_82539_(point)));
                return;
            }
            // Only a refusal for crossing buildings earns another point; an unresolved chunk or no
            // path ends this round.
            if (!refusedDirty) return;
        }
    }

    private void arrive(long now) {
        if (waypoint != null) {
            previousPoint = lastPoint;
            lastPoint = waypoint;
        }
        mode = Mode.IDLE;
        waypoint = null;
        npc.m_21573_().m_26573_();
        // The smaller of two rolls in 0..160 favours short pauses; the whole linger is 40 to 200
        // ticks.
        lingerUntil = now + 40 + Math.min(npc.m_217043_().m_188503_(161), npc.m_217043_().m_188503_(161));
    }

    /** @return whether a real path was committed and handed to the navigation engine */
    private boolean walkTo(ServerLevel level, CityDefenseAccess.Member m, BlockPos pos,
                           double spd, boolean home) {
        refusedDirty = false;
        if (!ChunkResidency.isHaloResident(level, pos, 1)) return false;
        // The building filter is released for the way home after repeated refusals.
        ResidentGroundPathNavigation.ColumnFilter filter = filter(
                level, m, home && dirtyHome >= DIRTY_LIMIT);
        Path path = npc.m_21573_() instanceof ResidentGroundPathNavigation nav
                ? (home ? nav.createSectHomePath(pos, filter) : nav.createSectWorkPath(pos, filter))
                : npc.m_21573_().m_7864_(pos, 0);
        if (path == null || path.m_77395_() == null) return false;
        // A path whose end is within half a block of the resident counts as no path.
        if (npc.m_20238_(Vec3.m_82539_(path.m_77395_().m_77288_())) <= 0.5 * 0.5) return false;
        // Refuse paths that cross a building, unless the way home is released.
        if (!home || dirtyHome < DIRTY_LIMIT) {
            if (!clean(level, m, path)) {
                refusedDirty = true;
                if (home) dirtyHome++;
                return false;
            }
        }
        return npc.m_21573_().m_26536_(path, spd);
    }

    /** Column cost filter that keeps paths out of building footprints. */
    private ResidentGroundPathNavigation.@Nullable ColumnFilter filter(
            ServerLevel level, CityDefenseAccess.Member m, boolean vanilla) {
        Roads roads = roads(level, m.cityId());
        if (roads == null || roads.size() == 0) return null;
        CityPlan.Rect own = roads.own(m.station());
        CityPlan.Rect start = roads.buildingAt(npc.m_146903_(), npc.m_146907_());
        // own and start are fixed when the filter is built, not re-read per column.
        return (x, z) -> roads.cost(x, z, own, start, vanilla);
    }

    private boolean clean(ServerLevel level, CityDefenseAccess.Member m, Path path) {
        Roads roads = roads(level, m.cityId());
        if (roads == null || roads.size() == 0) return true;
        final CityPlan.Rect own = roads.own(m.station());
        final CityPlan.Rect start = roads.buildingAt(npc.m_146903_(), npc.m_146907_());
        for (int i = 0; i < path.m_77398_(); i++) {
            Node node = path.m_77375_(i);
            // Only each node's x and z are tested; the station's own building and the one the
            // resident starts in are exempt.
            if (!roads.passable(node.f_77271_, node.f_77273_, own, start)) return false;
        }
        return true;
    }

    @Nullable
    private BlockPos pickPoint(ServerLevel level, CityDefenseAccess.Member m) {
        Roads roads = roads(level, m.cityId());
        if (roads == null || (roads.avenues().isEmpty() && roads.streets().isEmpty())) return null;
        BlockPos center = m.station();
        // Shop keepers mostly keep close to their own door.
        CityRole role = npc.cityRole();
        boolean shop = role == CityRole.TEA_KEEPER || role == CityRole.BREWER
                || role == CityRole.SMITH;
        // Shop keepers use SHOP_RANGE 70% of the time.
        int range = (shop && npc.m_217043_().m_188501_() < 0.7F) ? SHOP_RANGE : HOME_RANGE;
        List<CityPlan.Rect> local = near(roads.avenues(), center, range);
        List<CityPlan.Rect> minor = near(roads.streets(), center, range);
        if (local.isEmpty() && minor.isEmpty()) return null;
        // Roads connected to the one the NPC stands on.
        List<CityPlan.Rect> cross = linked(local, minor);
        RandomSource r = npc.m_217043_();
        // Points away from the last two stops and home are preferred; the
        // rest are a fallback.
        List<BlockPos> fresh = new ArrayList<>();
        List<BlockPos> novel = new ArrayList<>();
        for (int attempt = 0; attempt < POINT_ATTEMPTS; attempt++) {
            // cross is taken 60% of the time when non-empty; otherwise, with both lists present,
            // avenues 70% and streets 30%.
            List<CityPlan.Rect> pool = !cross.isEmpty() && r.m_188501_() < 0.6F ? cross
                    : !minor.isEmpty() && (local.isEmpty() || !(r.m_188501_() < 0.7F)) ? minor : local;
            CityPlan.Rect rect = pool.get(r.m_188503_(pool.size()));
            // near guarantees each rect overlaps this square, so the clamped span is at least one
            // block and the random bound stays positive.
            int x0 = Math.max(rect.x0(), center.m_123341_() - range);
            int x1 = Math.min(rect.x1(), center.m_123341_() + range);
            int z0 = Math.max(rect.z0(), center.m_123343_() - range);
            int z1 = Math.min(rect.z1(), center.m_123343_() + range);
            int x = x0 + r.m_188503_(x1 - x0 + 1);
            int z = z0 + r.m_188503_(z1 - z0 + 1);
            long hx = x - center.m_123341_();
            long hz = z - center.m_123343_();
            // Trims the square to a circle: with range 48 a corner point at (48, 48) is dropped.
            if (hx * hx + hz * hz > (long) range * range) continue;
            if (!roads.walkable(x, z)) continue;
            double dx = x + 0.5 - npc.m_20185_();
            double dz = z + 0.5 - npc.m_20189_();
            double dist2 = dx * dx + dz * dz;
            // Legs of 16 to 64 blocks.
            if (dist2 < MIN_LEG * MIN_LEG || dist2 > MAX_LEG * MAX_LEG) continue;
            BlockPos pos = new BlockPos(x, roads.walkY(), z);
            if (!ChunkResidency.isHaloResident(level, pos, 1) || !standable(level, pos)) continue;
            ((fresh(pos, lastPoint) && fresh(pos, previousPoint) && fresh(pos, center)) ? fresh : novel).add(pos);
        }
        List<BlockPos> pool = fresh.isEmpty() ? novel : fresh;
        if (pool.isEmpty()) return null;
        // Mostly take the farthest candidate, sometimes a random one.
        if (r.m_188503_(4) == 0) return pool.get(r.m_188503_(pool.size()));
        BlockPos best = pool.get(0);
        for (BlockPos c : pool) {
            if (npc.m_20238_(net.minecraft.world.phys.Vec3.m_82539_(c))
                    > npc.m_20238_(net.minecraft.world.phys.Vec3.m_82539_(best))) best = c;
        }
        return best;
    }

    private static boolean fresh(BlockPos pos, @Nullable BlockPos old) {
        return old == null || old.m_123331_(pos) >= 16.0 * 16.0;
    }

    private List<CityPlan.Rect> linked(List<CityPlan.Rect> avenues, List<CityPlan.Rect> streets) {
        int x = npc.m_146903_();
        int z = npc.m_146907_();
        List<CityPlan.Rect> all = new ArrayList<>(avenues);
        all.addAll(streets);
        List<CityPlan.Rect> around = new ArrayList<>();
        List<CityPlan.Rect> out = new ArrayList<>();
        for (CityPlan.Rect rect : all) {
            // Roads within one block of the resident's column; the next loop adds every road
            // touching one of those, including themselves.
            if (rect.pad(1).contains(x, z)) around.add(rect);
        }
        for (CityPlan.Rect rect : all) {
            for (CityPlan.Rect start : around) {
                if (rect.pad(1).intersects(start)) {
                    out.add(rect);
                    break;
                }
            }
        }
        return out;
    }

    /** Roads that overlap the square of the given range around the center. */
    private static List<CityPlan.Rect> near(List<CityPlan.Rect> rects, BlockPos center, int range) {
        List<CityPlan.Rect> out = new ArrayList<>();
        for (CityPlan.Rect rect : rects) {
            if (rect.x1() >= center.m_123341_() - range && rect.x0() <= center.m_123341_() + range
                    && rect.z1() >= center.m_123343_() - range && rect.z0() <= center.m_123343_() + range) {
                out.add(rect);
            }
        }
        return out;
    }

    private static boolean standable(ServerLevel level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        // Needs a non-empty collision shape underfoot, empty shapes at feet and head, and no fluid
        // at the feet.
        return !level.m_8055_(below).m_60812_(level, below).m_83281_()
                && level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                && level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()
                && level.m_6425_(pos).m_76178_();
    }

    @Nullable
    private static Roads roads(ServerLevel level, String cityId) {
        CitySavedData.Record record = CitySavedData.get(level).record(cityId);
        if (record == null) return Roads.NONE;
        CompletableFuture<Roads> future = ROADS.computeIfAbsent(record, r -> {
            // Copy the fields the plan needs before handing off to the background thread.
            long seed = r.seed;
            String size = r.size;
            AABB bounds = r.bounds;
            java.util.List<BlockPos> exits = r.exits;
            return CompletableFuture.supplyAsync(
                    () -> build(seed, size, bounds, exits),
                    ModThreads.BACKGROUND);
        });
        // While the build runs this returns null, and every caller treats that as "no index yet":
        // filter gives no filter, clean accepts any path, pickPoint picks nothing.
        if (!future.isDone()) return null;
        // A failed build falls back to NONE, whose size 0 lifts all building checks.
        return future.isCompletedExceptionally() ? Roads.NONE : future.join();
    }

    private static Roads build(long seed, String size, AABB bounds, java.util.List<BlockPos> exits) {
        final CityPlan plan;
        try {
            // valueOf throws IllegalArgumentException for a name not in CitySize.
            plan = CityPlan.create(seed, CitySize.valueOf(size));
        } catch (IllegalArgumentException unknownSize) {
            // A persisted size this build does not know.
            return Roads.NONE;
        }
        // Plan coordinates start at the bounds' minimum corner; walkY ends up at the minimum Y
        // plus 9.
        int ox = (int) bounds.f_82288_;
        int oz = (int) bounds.f_82290_;
        int y = (int) bounds.f_82289_ + 8;
        int n = plan.size;
        java.util.List<CityPlan.Rect> avenues = new ArrayList<>();
        java.util.List<CityPlan.Rect> streets = new ArrayList<>();
        java.util.List<CityPlan.Rect> pieces = new ArrayList<>();
        java.util.List<CityPlan.Rect> buildings = new ArrayList<>();
        BitSet blocked = new BitSet(n * n);
        BitSet ring = new BitSet(n * n);
        for (CityPlan.Rect r : plan.avenues) avenues.add(shift(r, ox, oz, 0));
        for (CityPlan.Rect r : plan.streets) streets.add(shift(r, ox, oz, 0));
        for (CityPlan.Rect r : plan.districtStreets) {
            CityPlan.Rect s = shift(r, ox, oz, 0);
            // A district street equal to one already listed is kept only once.
            if (!streets.contains(s)) streets.add(s);
        }
        for (CityPlan.Piece p : plan.pieces) {
            CityPlan.Rect b = p.bounds();
            // Pieces are padded by one block for walkable, while buildings keep their exact
            // footprint for own and buildingAt.
            pieces.add(shift(b, ox, oz, 1));
            if (!BUILDING_ROLES.contains(p.role())) continue;
            buildings.add(shift(b, ox, oz, 0));
            // The footprint itself, then a one-block ring around it.
            for (int x = Math.max(b.x0(), 0); x <= Math.min(b.x1(), n - 1); x++) {
                for (int z = Math.max(b.z0(), 0); z <= Math.min(b.z1(), n - 1); z++) {
                    blocked.set(x * n + z);
                }
            }
            for (int x = Math.max(b.x0() - 1, 0); x <= Math.min(b.x1() + 1, n - 1); x++) {
                for (int z = Math.max(b.z0() - 1, 0); z <= Math.min(b.z1() + 1, n - 1); z++) {
                    ring.set(x * n + z);
                }
            }
        }
        // The ring keeps only the band around footprints, so cost returns 1 there and never for a
        // footprint column.
        ring.andNot(blocked);
        return new Roads(List.copyOf(avenues), List.copyOf(streets), List.copyOf(pieces),
                List.copyOf(buildings), blocked, ring, List.copyOf(exits),
                y + 1,
                ox + WALL_DEPTH, oz + WALL_DEPTH,
                ox + n - 1 - WALL_DEPTH, oz + n - 1 - WALL_DEPTH,
                ox, oz, n);
    }

    private static CityPlan.Rect shift(CityPlan.Rect r, int ox, int oz, int pad) {
        return new CityPlan.Rect(ox + r.x0() - pad, oz + r.z0() - pad,
                ox + r.x1() + pad, oz + r.z1() + pad);
    }
}
