/*
 * Queues and runs trips that move living entities through realm gates into another dimension,
 * either to an existing paired gate or to a gate freshly built from the source's blueprint. Work
 * is held as Trip jobs in a shared static map, filled by request() for a traveler and by prepare()
 * for a gate with no traveler, and advanced once per server tick by tick(). Each trip first gets a
 * landing chunk (from the landing pool, a hash of the gate identity, or a later pool claim), keeps
 * the chunks around it loaded with tickets, and waits until ready() finds them all resident.
 * commit() then validates the pair or builds the new gate step by step and moves the traveler.
 * Every way a trip ends (commit, failure, cancel, timeout, server stop) rolls back the build or
 * returns the pooled landing, then releases the tickets.
 */
package com.teldavo.cultivation.realmgate;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.cultivation.arena.ArenaGates;
import com.teldavo.cultivation.cultivation.arena.ArenaTravel;
import com.teldavo.cultivation.cultivation.tower.TowerClaimGates;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.ReincarnationManager;
import com.teldavo.cultivation.fumo.FumoSquad;
import com.teldavo.cultivation.manifestation.ManifestationContent;
import com.teldavo.cultivation.manifestation.SecretRealmRuntime;
import com.teldavo.cultivation.manifestation.SecretVisitors;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.mojie.MojieContent;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuGateTimeline;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuGateWarm;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuGates;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class RealmGateTravel {
    /**
     * Tickets for a trip's warmed chunks, each added under the trip's own random UUID so release()
     * can remove exactly that trip's tickets.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_("teldavo_realm_gate",
            Comparator.comparing(UUID::toString), 100);
    // Keeps the chunks around an arrival point loaded for 300 ticks.
    private static final TicketType<UUID> REFRESH = TicketType.m_9465_("teldavo_realm_gate_arrival",
            UUID::compareTo, 300);
    /**
     * Passed to ChunkPos.m_151394_ when building the block position checked against the
     * destination world border before a landing centre is accepted.
     */
    public static final int CLAIM_RADIUS = 64;
    /**
     * A trip still running after this many of its own ticks is dropped in tick() as a timeout.
     */
    static final int AGE_LIMIT = 6_000;
    /**
     * Ticks a traveler must have been waiting before the first "preparing" message, both in
     * waiting() and in tick().
     */
    static final int MESSAGE_AFTER = 20;
    /**
     * Gap in ticks between repeated "preparing" messages; with MESSAGE_AFTER the messages fall at
     * 20, 80, 140 and so on.
     */
    static final int MESSAGE_EVERY = 60;
    /**
     * Cap on concurrent jobs, counting traveler trips and traveler-less preparations alike.
     */
    static final int LIMIT = 4;
    /**
     * Keyed by traveler UUID for traveler trips and by gate identity for prepare() jobs, so
     * containsKey(source.identity) detects a running preparation. Insertion order fixes the order
     * tick() advances trips in.
     */
    private static final Map<UUID, Trip> JOBS = new LinkedHashMap<>();
    /**
     * Per waiting player: {tick waiting began, last tick seen waiting, tick of last message}.
     */
    private static final Map<UUID, long[]> WAITING = new HashMap<>();
    /**
     * Game tick the budget counter belongs to; -1 forces a reset on the first call and after a
     * server stop.
     */
    private static long budgetTick = -1;
    private static int budget;

    /**
     * Grants at most eight slots per game tick: the counter resets whenever the overworld-time
     * tick changes, so calls 1 to 8 in one tick return true and call 9 returns false.
     */
    public static boolean spawnBudget(MinecraftServer server) {
        long tick = server.m_129783_().m_46467_();
        if (budgetTick != tick) {
            budgetTick = tick;
            budget = 0;
        }
        return budget++ < 8;
    }

    /**
     * Returns true only when a new trip was queued for the traveler. Refusals return false; some
     * of them call waiting() so a player standing in the mouth sees a "preparing" message while a
     * preparation, a Qingqiu pairing or a chunk load is pending.
     */
    public static boolean request(RealmGateCore source, LivingEntity traveler) {
        if (!(source.m_58904_() instanceof ServerLevel level) || !source.active || !traveler.m_6084_()
                || traveler.m_5833_() || traveler.m_20159_() || traveler.m_20160_()
                || JOBS.containsKey(traveler.m_20148_()) || JOBS.size() >= LIMIT) {
            return false;
        }
        // An on-duty Fumo squad member is refused while this gate is open to Mojie.
        if (traveler instanceof WanderingCultivatorEntity fumo
                && FumoSquad.onDuty(fumo)
                && MojieIncursion.openToMojie(source)) {
            return false;
        }
        // A preparation for this identity is running (another traveler,
        // or the pre-warm): stand in line inside the mouth instead of
        // opening a second window that would later find the slot taken.
        if (JOBS.containsKey(source.identity)) {
            waiting(traveler);
            return false;
        }
        // A RealmGateCooldown value later than now means the traveler recently used or failed a
        // gate.
        long now = level.m_7654_().m_129783_().m_46467_();
        if (traveler.getPersistentData().m_128454_("RealmGateCooldown") > now) {
            return false;
        }
        if (!source.shapeResident()) {
            // The whole shape must be resident before presence is trusted
            // and a destination is prepared.
            waiting(traveler);
            return false;
        }
        // Presence is re-evaluated after the residency check so contains() uses the gate's
        // refreshed state.
        source.recheck();
        if (!source.active || !source.contains(traveler.m_20191_())) {
            return false;
        }
        if (!SecretVisitors.admits(source, traveler)) {
            return false;
        }
        if (!ArenaGates.admits(source, traveler)) return false;
        if (!TowerClaimGates.admits(source, traveler)) return false;
        // An unpaired Qingqiu gate is paired through its own preparation path and the traveler
        // waits; no generic build is queued for it.
        if (QingqiuGates.handles(source) && source.target() == null) {
            QingqiuGateTimeline.once(source.identity, "step_in_unpaired", "traveler=" + traveler.m_7755_()
                    .getString());
            QingqiuGates.prepare(source);
            waiting(traveler);
            return false;
        }
        // Paired gates send to the counterpart's world; unpaired ones to the world indexed by
        // origin(), and a negative origin means no destination.
        var target = source.target();
        var world = target == null
                ? source.origin() >= 0 ? RealmGateContent.WORLDS.get(source.origin()) : null : target.world();
        if (world == null || !(RealmGateContent.WORLDS.contains(world)
                || world.equals(ManifestationContent.WORLD)
                || world.equals(ModDimensions.SECT_ARENA))) {
            return false;
        }
        ServerLevel destination = level.m_7654_().m_129880_(world);
        if (destination == null) {
            return false;
        }
        // Only one unpaired build per source at a time, so two travelers cannot each build a
        // destination for the same gate.
        if (target == null && building(source)) {
            // A destination for this gate is already being built: wait for it.
            waiting(traveler);
            return false;
        }
        Trip trip = new Trip(traveler, source, destination, target,
                target == null ? null : new ChunkPos(target.pos()));
        // An unpaired trip needs a captured blueprint to build from; without one there is nothing
        // to travel to.
        if (target == null && trip.blueprint == null) return false;
        // For an unpaired trip a null centre means the pool had no landing; the trip is still
        // queued and tick() claims one later.
        ChunkPos centre = target == null ? claimOrHash(source, world) : trip.center;
        // pooled is true only for a centre taken from the pool, never for the hash fallback, so
        // giveBack() never returns a hashed centre to the pool.
        boolean pooled = target == null && centre != null && RealmGateLandings.pooled(world)
                && !usedHash(source, world, centre);
        if (centre != null && !destination.m_6857_().m_61937_(centre.m_151394_(CLAIM_RADIUS))) {
            // A landing outside the world border is refused.
            message(traveler, "unavailable");
            return false;
        }
        trip.center = centre;
        trip.first = centre;
        trip.pooled = pooled;
        trip.awaiting = centre == null;
        JOBS.put(traveler.m_20148_(), trip);
        // Loads the 3x3 chunks around the centre now so they can be resident by the first tick.
        if (centre != null) warm(trip);
        // Computed only for the log line; ready() may also grow the trip's chunk set and add
        // tickets here.
        boolean pairedReady = centre != null && target != null && ready(trip);
        // The traveler now has a job, so their waiting-message state is discarded.
        WAITING.remove(traveler.m_20148_());
        RealmGateLog.info("step_in", "traveler=" + traveler.m_7755_().getString() + " from="
                + level.m_46472_().m_135782_() + " " + source.m_58899_().m_123344_() + " to="
                + world.m_135782_() + (target != null ? " counterpart=" + target.pos().m_123344_()
                : centre == null ? " landing=awaiting"
                : " landing=" + centre.f_45578_ + "," + centre.f_45579_ + (pooled ? " (pooled)" : " (cold)"))
                + " ready=" + pairedReady
                + " warm=" + (target != null && (RealmGateWarm.warm(target) || QingqiuGateWarm.warm(target))));
        if (QingqiuGates.handles(source)) {
            QingqiuGateTimeline.note(source.identity, "step_in", "traveler=" + traveler.m_7755_().getString()
                    + " counterpart=" + (target == null ? "none" : target.pos().m_123344_())
                    + " ready=" + pairedReady + " warm=" + (target != null && QingqiuGateWarm.warm(target)));
        }
        return true;
    }

    /**
     * Starts a traveler-less build of the destination for an active, unpaired, non-return gate so
     * the next traveler finds a counterpart. Qingqiu gates are handed to their own preparation.
     * Attempts are throttled by nextPrepare.
     */
    public static void prepare(RealmGateCore gate) {
        if (QingqiuGates.handles(gate)) {
            QingqiuGates.prepare(gate);
            return;
        }
        if (!(gate.m_58904_() instanceof ServerLevel level) || !gate.active
                || gate.returnTo != null || gate.origin() < 0 || gate.target() != null
                || JOBS.containsKey(gate.identity) || JOBS.size() >= LIMIT
                || level.m_46467_() < gate.nextPrepare || building(gate)) {
            return;
        }
        var world = RealmGateContent.WORLDS.get(gate.origin());
        var destination = level.m_7654_().m_129880_(world);
        if (destination == null || world.equals(level.m_46472_())) {
            return;
        }
        // With the warm pool in use, preparation only runs when RealmGateWarm.nearest() is within
        // 64.0 * 64.0 = 4096 for this gate.
        boolean warmPool = RealmGateLandings.enabled() && RealmGateLandings.pooled(world);
        if (warmPool && RealmGateWarm.nearest(level, gate) > 64.0D * 64.0D) {
            return;
        }
        Trip trip = new Trip(null, gate, destination, null, null);
        if (trip.blueprint == null) return;
        // Set before the border check, so a refused centre still waits 1,200 ticks before the next
        // attempt.
        gate.nextPrepare = level.m_46467_() + 1_200;
        ChunkPos centre = claimOrHash(gate, world);
        if (centre != null && !destination.m_6857_().m_61937_(centre.m_151394_(CLAIM_RADIUS))) {
            return;
        }
        trip.center = centre;
        trip.first = centre;
        // As in request(): pooled only for a pool claim that is not the hash centre.
        trip.pooled = centre != null && warmPool && !usedHash(gate, world, centre);
        trip.awaiting = centre == null;
        JOBS.put(gate.identity, trip);
        if (centre != null) warm(trip);
        RealmGateLog.info("prepare_start", "gate=" + level.m_46472_().m_135782_() + " "
                + gate.m_58899_().m_123344_() + " to=" + world.m_135782_() + (centre == null
                ? " landing=awaiting" : " landing=" + centre.f_45578_ + "," + centre.f_45579_
                + (trip.pooled ? " (pooled)" : " (cold)")));
    }

    /**
     * True while any job from this exact source (reference equality) is building an unpaired
     * destination, marked by a null address.
     */
    private static boolean building(RealmGateCore source) {
        for (Trip trip : JOBS.values()) {
            if (trip.source == source && trip.address == null) return true;
        }
        return false;
    }

    /**
     * Derives a fixed landing chunk from the gate identity in the range -256..255 on each axis.
     * Example: hashCode 1000 gives x = 488 - 256 = 232 and z = floorMod(1000 >>> 9, 512) - 256 = 1
     * - 256 = -255. For the level key Level.f_46430_ the centre is always chunk 0,0.
     */
    private static ChunkPos hashCentre(RealmGateCore source, ResourceKey<Level> world) {
        int x = Math.floorMod(source.identity.hashCode(), 512) - 256;
        int z = Math.floorMod(source.identity.hashCode() >>> 9, 512) - 256;
        if (world.equals(Level.f_46430_)) {
            x = 0;
            z = 0;
        }
        return new ChunkPos(x, z);
    }

    /**
     * A centre equal to the hash fallback was not claimed from the pool.
     */
    private static boolean usedHash(RealmGateCore source, ResourceKey<Level> world, ChunkPos centre) {
        return centre.equals(hashCentre(source, world));
    }

    /**
     * Returns the hash centre when the pool is off or not used for this world; otherwise a pool
     * claim. When the pool is empty it asks the pool for more landings and returns null, leaving
     * the trip to await a claim.
     */
    private static ChunkPos claimOrHash(RealmGateCore source, ResourceKey<Level> world) {
        if (!RealmGateLandings.enabled() || !RealmGateLandings.pooled(world)) {
            return hashCentre(source, world);
        }
        MinecraftServer server = ((ServerLevel) source.m_58904_()).m_7654_();
        ChunkPos claimed = RealmGateLandings.claim(server, world);
        if (claimed != null) return claimed;
        RealmGateLandings.demand(server, world);
        return null;
    }

    /**
     * Tracks how long a player has been refused for waiting reasons. A gap of more than 10 ticks
     * since the last call starts a fresh record, and the last-message tick is seeded MESSAGE_EVERY
     * in the past so the first message is not held back. Example: waiting from tick 1000 gives
     * messages at 1020, 1080, 1140. Non-players are ignored.
     */
    private static void waiting(LivingEntity traveler) {
        if (!(traveler instanceof ServerPlayer player)) return;
        long tick = player.m_20194_().m_129921_();
        long[] state = WAITING.get(player.m_20148_());
        if (state == null || tick - state[1] > 10) {
            state = new long[]{tick, tick, tick - MESSAGE_EVERY};
            WAITING.put(player.m_20148_(), state);
        }
        state[1] = tick;
        if (tick - state[0] >= MESSAGE_AFTER && tick - state[2] >= MESSAGE_EVERY) {
            state[2] = tick;
            message(traveler, "preparing");
        }
    }

    /**
     * Sends the translated key with the overlay flag set; a null or non-player traveler gets
     * nothing, which lets callers pass trip.traveler for traveler-less trips.
     */
    private static void message(LivingEntity traveler, String key) {
        if (traveler instanceof ServerPlayer player) {
            player.m_5661_(RealmGateCore.text(key), true);
        }
    }

    /**
     * The 3x3 set around the centre is filled only when the set is empty, so callers change the
     * centre after release() has cleared it. Every call re-adds tickets for the whole set,
     * including chunks ready() added.
     */
    private static void warm(Trip trip) {
        if (trip.chunks.isEmpty()) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    trip.chunks.add(new ChunkPos(trip.center.f_45578_ + x, trip.center.f_45579_ + z));
                }
            }
        }
        for (ChunkPos chunk : trip.chunks) trip.target.m_7726_().m_8387_(TICKET, chunk, 0, trip.ticket);
    }

    /**
     * Clearing the set here lets the next warm() rebuild it around a new centre.
     */
    private static void release(Trip trip) {
        for (ChunkPos chunk : trip.chunks) trip.target.m_7726_().m_8438_(TICKET, chunk, 0, trip.ticket);
        trip.chunks.clear();
    }

    /**
     * The trip is ready when every needed chunk is resident. For a build this covers the blueprint
     * bounds around the centre with a 12-block margin. For a pair it covers the counterpart's
     * opening inflated by 2 blocks. Example: bounds minX -3, maxX 5 at chunk X 10 (block 160) give
     * chunk columns (160-3-12)>>4 = 9 to (160+5+12)>>4 = 11. Newly added chunks are warmed and the
     * check waits a tick. More than 49 chunks (a 7x7 area) never becomes ready, so such a trip
     * ends only by cancel or timeout.
     */
    private static boolean ready(Trip trip) {
        if (trip.blueprint != null) {
            var bounds = trip.blueprint.bounds;
            Set<ChunkPos> needed = new HashSet<>(trip.chunks);
            for (int x = (trip.center.m_151390_() + bounds.m_162395_() - 12) >> 4; x <= (trip.center.m_151390_()
                    + bounds.m_162399_() + 12) >> 4; x++) {
                for (int z = (trip.center.m_151393_() + bounds.m_162398_() - 12) >> 4; z <= (trip.center.m_151393_()
                        + bounds.m_162401_() + 12) >> 4; z++) {
                    needed.add(new ChunkPos(x, z));
                }
            }
            if (needed.size() > 49) return false;
            if (trip.chunks.addAll(needed)) {
                warm(trip);
                return false;
            }
        }
        for (ChunkPos chunk : trip.chunks) {
            if (!ChunkResidency.isResident(trip.target, chunk.f_45578_, chunk.f_45579_)) return false;
        }
        if (trip.address != null
                && trip.target.m_7702_(trip.address.pos()) instanceof RealmGateCore gate
                && gate.region != null) {
            AABB bounds = gate.region.bounds(gate.m_58899_()).m_82400_(2.0D);
            Set<ChunkPos> needed = new HashSet<>(trip.chunks);
            for (int x = (int) Math.floor(bounds.f_82288_) >> 4; x <= (int) Math.floor(bounds.f_82291_) >> 4; x++) {
                for (int z = (int) Math.floor(bounds.f_82290_) >> 4; z <= (int) Math.floor(bounds.f_82293_) >> 4; z++) {
                    needed.add(new ChunkPos(x, z));
                }
            }
            if (needed.size() > 49) return false;
            if (trip.chunks.addAll(needed)) {
                warm(trip);
                return false;
            }
        }
        return true;
    }

    /**
     * Tries nine roots around the centre, offsets 0, -8 and 8 blocks on each axis with x outer,
     * and returns the first that passes. When the dimension type's f_63856_ flag is set, each
     * column is scanned downward in steps of 2 so the structure stays between y 33 and 110. It
     * also needs fits() and grounded(). Otherwise a surface root is taken from the heightmap.
     * Returns null when no offset works.
     */
    private static BlockPos site(Trip trip) {
        ServerLevel level = trip.target;
        RealmGateBlueprint blueprint = trip.blueprint;
        if (blueprint == null) return null;
        var bounds = blueprint.bounds;
        for (int dx : new int[]{0, -8, 8}) {
            for (int dz : new int[]{0, -8, 8}) {
                int x = trip.center.m_151390_() + dx;
                int z = trip.center.m_151393_() + dz;
                if (level.m_6042_().f_63856_()) {
                    for (int y = 110 - bounds.m_162400_(); y >= 33 - bounds.m_162396_(); y -= 2) {
                        BlockPos root = new BlockPos(x, y, z);
                        if (blueprint.fits(level, root) && grounded(level, root, blueprint)) return root;
                    }
                    continue;
                }
                // Measure the ground over the whole footprint; refuse wet,
                // wooded or uneven ground.
                int high = level.m_141937_();
                int low = level.m_151558_();
                boolean canopy = false;
                for (int ax = bounds.m_162395_(); ax <= bounds.m_162399_(); ax++) {
                    for (int az = bounds.m_162398_(); az <= bounds.m_162401_(); az++) {
                        int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                x + ax, z + az);
                        high = Math.max(high, ground);
                        low = Math.min(low, ground);
                        BlockState below = level.m_8055_(new BlockPos(x + ax, ground - 1, z + az));
                        canopy |= !below.m_60819_().m_76178_()
                                || below.m_204336_(BlockTags.f_13106_)
                                || below.m_204336_(BlockTags.f_13035_)
                                || below.m_60713_(MojieContent.LOG.get())
                                || below.m_60713_(MojieContent.CAP.get());
                    }
                }
                // low within two blocks of the minimum build height means a column with no real
                // ground. A spread of more than 6 between the highest and lowest column is too
                // uneven.
                if (canopy || low <= level.m_141937_() + 2 || high - low > 6) continue;
                // Root at the highest column's ground level.
                BlockPos root = new BlockPos(x, high - bounds.m_162396_(), z);
                if (blueprint.fits(level, root)) return root;
            }
        }
        return null;
    }

    /**
     * Used for the scanned roots: each of the four footprint corners needs a block with a sturdy
     * upward face within 16 blocks below the blueprint bottom. A fluid reached first ends that
     * corner's search as a failure.
     */
    private static boolean grounded(ServerLevel level, BlockPos root, RealmGateBlueprint blueprint) {
        var bounds = blueprint.bounds;
        for (int x : new int[]{bounds.m_162395_(), bounds.m_162399_()}) {
            for (int z : new int[]{bounds.m_162398_(), bounds.m_162401_()}) {
                // Look up to 16 blocks below each corner for a sturdy top
                // face, giving up at the first fluid.
                boolean found = false;
                for (int dy = 1; dy <= 16; dy++) {
                    BlockPos support = root.m_7918_(x, bounds.m_162396_() - dy, z);
                    BlockState state = level.m_8055_(support);
                    if (!state.m_60819_().m_76178_()) break;
                    if (state.m_60783_(level, support, Direction.UP)) {
                        found = true;
                        break;
                    }
                }
                if (!found) return false;
            }
        }
        return true;
    }

    /**
     * Picks where the traveler appears beside the destination gate, or null if nowhere fits. For a
     * Y-axis opening it tries above the mouth block, then on frame blocks next to each opening
     * cell. For other axes it tries 1 to 3 blocks out on both sides of each cell along the normal.
     * The LinkedHashSet keeps this order and drops duplicates.
     */
    private static Vec3 landing(ServerLevel level, RealmGateCore mouth, LivingEntity traveler) {
        if (mouth.region == null) return null;
        Set<BlockPos> candidates = new LinkedHashSet<>();
        var region = mouth.region;
        if (region.axis() == Direction.Axis.Y) {
            candidates.add(mouth.m_58899_().m_7494_());
            for (var cell : region.cells()) {
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    // Stand on frame blocks bordering the opening.
                    BlockPos slot = region.at(mouth.m_58899_(), cell.u(), cell.v()).m_121945_(side);
                    if (ChunkResidency.isResident(level, slot)
                            && RealmGateRegion.frame(level.m_8055_(slot))) {
                        candidates.add(slot.m_7494_());
                    }
                }
            }
        } else {
            for (var cell : region.cells()) {
                for (int out = 1; out <= 3; out++) {
                    for (int side : new int[]{1, -1}) {
                        candidates.add(region.at(mouth.m_58899_(), cell.u(), cell.v())
                                .m_5484_(region.normal(), side * out));
                    }
                }
            }
        }
        for (BlockPos feet : candidates) {
            if (safeFeet(level, feet, traveler)) return Vec3.m_82539_(feet);
        }
        // The drop-down fallback below is only for openings on a non-Y axis.
        if (region.axis() == Direction.Axis.Y) return null;
        // No direct exit fits: from the bottom cells of the opening, step
        // out to either side and drop up to three blocks while the body
        // stays clear.
        Set<RealmGateRegion.Cell> open = new HashSet<>(region.cells());
        for (var cell : region.cells()) {
            // Only bottom cells, those with no open cell directly below, are used as starting
            // points.
            if (open.contains(new RealmGateRegion.Cell(cell.u(), cell.v() - 1))) continue;
            BlockPos opening = region.at(mouth.m_58899_(), cell.u(), cell.v());
            for (int side : new int[]{1, -1}) {
                BlockPos feet = opening.m_5484_(region.normal(), side);
                // Each drop moves the feet down one block. The first unloaded, out-of-border or
                // obstructed position ends that side, since the body could not pass it.
                for (int drop = 0; drop <= 3; drop++, feet = feet.m_7495_()) {
                    if (!ChunkResidency.isHaloResident(level, feet, 3)
                            || !level.m_6857_().m_61937_(feet)
                            || !clearFeet(level, feet, traveler)) {
                        break;
                    }
                    if (safeFeet(level, feet, traveler)) return Vec3.m_82539_(feet);
                }
            }
        }
        return null;
    }

    /**
     * Moves the traveler's current bounding box to the candidate feet and requires it inside the
     * world border, free of collisions and liquid. The feet block must not be in tag f_13076_.
     */
    private static boolean clearFeet(ServerLevel level, BlockPos feet, LivingEntity traveler) {
        Vec3 pos = Vec3.m_82539_(feet);
        AABB body = traveler.m_20191_().m_82383_(pos.m_82546_(traveler.m_20182_()));
        return level.m_6857_().m_61935_(body)
                && clearLandingCollision(level, traveler, body)
                && !level.m_46855_(body)
                && !level.m_8055_(feet).m_204336_(BlockTags.f_13076_);
    }

    /**
     * BlockCollisions yields the result function's value for each colliding block, so the first
     * false (a non-barrier block) rejects the landing.
     */
    private static boolean clearLandingCollision(ServerLevel level,
            LivingEntity traveler, AABB body) {
        // A colliding block only counts as clear when it is a personal
        // spirit shield barrier; any entity collision blocks the landing.
        var collisions = new BlockCollisions<>(level, traveler, body, false,
                (cursor, shape) -> PersonalSpiritShieldHandler
                        .isPhysicalPersonalShieldBarrier(level.m_8055_(cursor)));
        while (collisions.hasNext()) {
            if (!collisions.next()) return false;
        }
        return level.m_183134_(traveler, body).isEmpty();
    }

    /**
     * A standable spot: chunks within radius 3 resident, feet and floor inside build height, a
     * floor with a sturdy upward face that is not one of the two excluded blocks, and a clear body
     * space.
     */
    private static boolean safeFeet(ServerLevel level, BlockPos feet, LivingEntity traveler) {
        if (!ChunkResidency.isHaloResident(level, feet, 3)
                || level.m_151570_(feet) || level.m_151570_(feet.m_7495_())) return false;
        BlockState floor = level.m_8055_(feet.m_7495_());
        return floor.m_60783_(level, feet.m_7495_(), Direction.UP)
                && !floor.m_60713_(Blocks.f_50450_)
                && !floor.m_60713_(Blocks.f_50683_)
                && clearFeet(level, feet, traveler);
    }

    /**
     * Runs one step of finishing a ready trip and returns true when done. On false, trip.retry
     * means try again next tick; otherwise trip.failure names the reason, "unavailable" when no
     * step set one. Paired trips revalidate the counterpart; unpaired ones find a site, build it
     * over several calls, and finish the new gate before the traveler is moved.
     */
    private static boolean commit(Trip trip) {
        if (ArenaGates.returnGate(trip.source) && trip.address != null
                && (!(trip.target.m_7702_(trip.address.pos()) instanceof RealmGateCore old)
                || !old.identity.equals(trip.address.gate()))) {
            // The paired gate is gone: fall back to the arena's emergency return.
            return ArenaTravel.emergencyReturn(trip.source, trip.traveler, trip.target, trip.address);
        }
        // Tower claims are checked again because they may have changed while the trip was
        // preparing.
        if (trip.traveler != null && !TowerClaimGates.admits(trip.source, trip.traveler)) return false;
        RealmGateCore destination;
        if (trip.address != null) {
            if (!(trip.target.m_7702_(trip.address.pos()) instanceof RealmGateCore old)
                    || !old.identity.equals(trip.address.gate())) {
                trip.failure = "missing_target";
                return false;
            }
            // The counterpart's chunks may still be loading; wait rather than fail.
            if (!old.shapeResident()) {
                trip.retry = true;
                return false;
            }
            old.recheck();
            if (!old.active && !ArenaGates.returnGate(trip.source)) {
                trip.failure = "target_closed";
                return false;
            }
            destination = old;
            var oldReturn = old.target();
            // The counterpart must still point back at this source, except for arena return gates.
            if (!ArenaGates.returnGate(trip.source) && (oldReturn == null || !oldReturn.equals(trip.source.address()))) {
                trip.failure = "pair_changed";
                return false;
            }
        } else {
            // The site is searched only once; after that each call continues the same builder.
            if (trip.builder == null) {
                BlockPos root = site(trip);
                if (root == null) {
                    trip.failure = "no_site";
                    if (trip.pooled) {
                        // The pooled landing does not fit: try the next site
                        // from the pool, otherwise fall back to the offset
                        // ladder below.
                        ChunkPos again = RealmGateLandings.claim(trip.target.m_7654_(),
                                trip.target.m_46472_());
                        RealmGateLog.info("landing_unfit", "to="
                                + trip.target.m_46472_().m_135782_()
                                + " landing=" + trip.center.f_45578_ + "," + trip.center.f_45579_
                                + " bounds=" + trip.blueprint.bounds
                                + " next=" + (again == null ? "none"
                                : again.f_45578_ + "," + again.f_45579_));
                        if (again != null) {
                            release(trip);
                            trip.center = again;
                            trip.first = again;
                            warm(trip);
                            trip.retry = true;
                            return false;
                        }
                        trip.pooled = false;
                    }
                    // Fallback ladder of 16 centre shifts in chunks from the first centre, each
                    // tried on a later tick. Example: first centre 100,0 with attempt 0 moves to
                    // 132,0, attempt 1 to 100,32. After all 16, or when a shifted centre is
                    // outside the border, retry stays false and the trip fails with no_site.
                    int[][] offsets = {
                            {32, 0}, {0, 32}, {-32, 0}, {0, -32}, {32, 32},
                            {-32, 32}, {-32, -32}, {32, -32}, {64, 0},
                            {0, 64}, {-64, 0}, {0, -64}, {64, 64},
                            {-64, 64}, {-64, -64}, {64, -64}
                    };
                    if (trip.attempt < offsets.length) {
                        release(trip);
                        int[] offset = offsets[trip.attempt++];
                        trip.center = new ChunkPos(trip.first.f_45578_ + offset[0],
                                trip.first.f_45579_ + offset[1]);
                        // Only warm and retry at a centre inside the world border.
                        if (trip.target.m_6857_().m_61937_(trip.center.m_151394_(CLAIM_RADIUS))) {
                            warm(trip);
                            trip.retry = true;
                        }
                    }
                    return false;
                }
                trip.builder = new RealmGateBlueprint.Builder(trip.target, root, trip.blueprint);
            }
            // step() returns false while the build is unfinished; each tick advances it once.
            if (!trip.builder.step()) {
                trip.retry = true;
                return false;
            }
            // The built destination gate is paired with the source through finish().
            destination = trip.builder.finish(trip.source);
        }
        if (trip.traveler == null) {
            // Prepared without a traveler: hand the new gate to the warm set.
            RealmGateWarm.adopt(trip.target.m_7654_(), destination.address());
            return true;
        }
        Vec3 destinationPos = landing(trip.target, destination, trip.traveler);
        if (destinationPos == null) {
            trip.failure = "landing_blocked";
            return false;
        }
        LivingEntity traveler = trip.traveler;
        LivingEntity transferred = traveler;
        // Both the successful transfer and a failed commit set a 100-tick RealmGateCooldown;
        // request() honors it.
        long cooldown = trip.target.m_7654_().m_129783_().m_46467_() + 100L;
        // Keep the chunks around the arrival point loaded through the transfer.
        holdArrival(trip.target, destinationPos);
        if (traveler instanceof ServerPlayer player) {
            // Forge's travel hook can veto the move; the trip then fails with its current failure
            // reason.
            if (!ForgeHooks.onTravelToDimension(player, trip.target.m_46472_())) return false;
            ReincarnationManager.addDepartureGraceTickets(player);
            SecretRealmRuntime.beforeTravel(trip.source, player);
            player.m_8999_(trip.target, destinationPos.f_82479_, destinationPos.f_82480_,
                    destinationPos.f_82481_, destination.facing().m_122435_(), 0.0F);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
            player.getPersistentData().m_128356_("RealmGateCooldown", cooldown);
        } else if (traveler.m_9236_() == trip.target) {
            traveler.m_6021_(destinationPos.f_82479_, destinationPos.f_82480_, destinationPos.f_82481_);
            traveler.m_20256_(Vec3.f_82478_);
            traveler.f_19789_ = 0.0F;
            traveler.getPersistentData().m_128356_("RealmGateCooldown", cooldown);
        } else {
            SecretRealmRuntime.beforeTravel(trip.source, traveler);
            // The entity may arrive as a new instance, so the cooldown and later hooks use the
            // returned entity.
            Entity moved = traveler.changeDimension(trip.target, new ITeleporter() {
                @Override
                public Entity placeEntity(Entity entity, ServerLevel current, ServerLevel destination_, float yaw,
                        Function<Boolean, Entity> reposition) {
                    // The repositioned entity gets the exact landing spot and the gate's facing,
                    // with motion and fall distance cleared.
                    Entity placed = reposition.apply(false);
                    placed.m_7678_(destinationPos.f_82479_, destinationPos.f_82480_, destinationPos.f_82481_,
                            destination.facing().m_122435_(), 0.0F);
                    placed.m_20256_(Vec3.f_82478_);
                    placed.f_19789_ = 0.0F;
                    return placed;
                }
            });
            if (moved == null) return false;
            if (moved instanceof LivingEntity living) transferred = living;
            moved.getPersistentData().m_128356_("RealmGateCooldown", cooldown);
        }
        SecretVisitors.afterTravel(transferred);
        // Arrivals from the Mojie dimension are reported to the incursion logic.
        if (trip.source.m_58904_().m_46472_().equals(ModDimensions.MOJIE)) {
            MojieIncursion.arrived(destination, transferred);
        }
        trip.target.m_5594_(null, BlockPos.m_274446_(destinationPos), SoundEvents.f_11852_, SoundSource.BLOCKS, 0.7F, 0.7F);
        return true;
    }

    /**
     * Loads the 3x3 chunks around the arrival under a fresh random UUID, separate from any trip's
     * ticket; nothing here removes these tickets.
     */
    private static void holdArrival(ServerLevel target, Vec3 arrival) {
        ChunkPos chunk = new ChunkPos(BlockPos.m_274446_(arrival));
        UUID ticket = UUID.randomUUID();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                target.m_7726_().m_8387_(REFRESH,
                        new ChunkPos(chunk.f_45578_ + x, chunk.f_45579_ + z), 0, ticket);
            }
        }
    }

    /**
     * Advances every trip at the end of each server tick. A trip is cancelled when its gate is
     * removed, or when the traveler dies, leaves the level or steps out of the inflated opening.
     * It is also cancelled when the gate's shape, activity, pairing or anchor item changes.
     * Otherwise it claims a pending landing, waits for readiness, and commits. Each finished trip,
     * whatever the outcome, is removed through the iterator and releases its tickets.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<Trip> iterator = JOBS.values().iterator();
        while (iterator.hasNext()) {
            Trip trip = iterator.next();
            trip.ticks++;
            // The 0.5-block inflation lets a traveler touching the edge of the opening keep their
            // trip.
            boolean cancelled = trip.source.m_58901_() || trip.traveler != null && (!trip.traveler.m_6084_()
                    || trip.traveler.m_213877_()
                    || trip.traveler.m_9236_() != trip.source.m_58904_()
                    || !trip.source.contains(trip.traveler.m_20191_().m_82400_(0.5D)));
            if (!cancelled) {
                // Cancel when the gate's shape, activity, pairing or anchor
                // item changed since the job started.
                trip.source.refresh();
                cancelled = !trip.source.shapeResident() || !trip.source.active
                        || !Objects.equals(trip.sourceRegion, trip.source.region)
                        || !Objects.equals(trip.address, trip.source.target())
                        || !ItemStack.m_150942_(trip.anchor, trip.source.inventory.m_8020_(0));
            }
            if (!cancelled && trip.center == null) {
                // Still waiting for a landing site from the pool.
                MinecraftServer server = trip.target.m_7654_();
                ChunkPos first = RealmGateLandings.claim(server, trip.target.m_46472_());
                // New landings are requested only when none are already being generated for this
                // world.
                if (first == null && !RealmGateLandings.generating(trip.target.m_46472_())) {
                    RealmGateLandings.demand(server, trip.target.m_46472_());
                }
                if (first != null) {
                    trip.center = first;
                    trip.first = first;
                    // As in request(), a claim equal to the hash centre does not count as pooled.
                    trip.pooled = !usedHash(trip.source, trip.target.m_46472_(), first);
                    warm(trip);
                    RealmGateLog.info("landing_assigned", "who=" + trip.who() + " to="
                            + trip.target.m_46472_().m_135782_() + " landing=" + first.f_45578_ + ","
                            + first.f_45579_ + (trip.pooled ? " (pooled)" : " (cold)")
                            + " after=" + trip.ticks + "t");
                }
            }
            // Example: a trip still unfinished after 6,000 ticks (tick 6,001) falls through to the
            // timeout cleanup below.
            if (!cancelled && trip.ticks <= AGE_LIMIT) {
                if (trip.traveler != null
                        && trip.ticks >= MESSAGE_AFTER
                        && (trip.ticks - MESSAGE_AFTER) % MESSAGE_EVERY == 0) {
                    message(trip.traveler, "preparing");
                }
                if (trip.center == null) continue;
                // Every 40 ticks all the trip's tickets are re-added.
                if (trip.ticks % 40 == 0) warm(trip);
                if (!ready(trip)) continue;
                if (!trip.readyNoted && QingqiuGates.handles(trip.source)) {
                    trip.readyNoted = true;
                    QingqiuGateTimeline.note(trip.source.identity, "ready", "after=" + trip.ticks + "t");
                }
                trip.source.recheck();
                // The gate went inactive just before committing: undo any build work and stop.
                if (!trip.source.active) {
                    if (trip.builder != null) trip.builder.rollback();
                    else giveBack(trip);
                    release(trip);
                    iterator.remove();
                    message(trip.traveler, "source_changed");
                    continue;
                }
                boolean ok;
                // An exception while building or moving is logged and treated as a creation
                // failure, so one bad trip does not break the tick loop.
                try {
                    ok = commit(trip);
                } catch (RuntimeException exception) {
                    LogUtils.getLogger().warn("Gate destination creation failed", exception);
                    trip.failure = "creation_failed";
                    ok = false;
                }
                // Retry leaves the trip in the map with its tickets for the next tick.
                if (trip.retry) {
                    trip.retry = false;
                    continue;
                }
                if (QingqiuGates.handles(trip.source)) {
                    QingqiuGateTimeline.note(trip.source.identity, ok ? "commit" : "commit_failed",
                            "after=" + trip.ticks + "t" + (ok ? "" : " reason=" + trip.failure));
                }
                // A failed commit undoes a partial build or returns an unused pooled landing.
                if (!ok) {
                    message(trip.traveler, trip.failure);
                    if (trip.builder != null) trip.builder.rollback();
                    else giveBack(trip);
                    if (trip.traveler != null) {
                        trip.traveler.getPersistentData().m_128356_("RealmGateCooldown",
                                trip.target.m_7654_().m_129783_().m_46467_() + 100);
                    }
                }
                RealmGateLog.info(ok ? trip.traveler == null ? "prepared" : "commit"
                        : "commit_failed", "who=" + trip.who() + " to="
                        + trip.target.m_46472_().m_135782_() + " after="
                        + trip.ticks + "t " + (System.nanoTime() - trip.bornNanos) / 1_000_000L
                        + "ms" + (ok ? "" : " reason=" + trip.failure));
                if (trip.traveler != null) WAITING.remove(trip.traveler.m_20148_());
                release(trip);
                iterator.remove();
                continue;
            }
            // Reached when cancelled or past AGE_LIMIT; the same cleanup as a failed commit.
            if (trip.builder != null) trip.builder.rollback();
            else giveBack(trip);
            release(trip);
            iterator.remove();
            message(trip.traveler, cancelled ? "source_changed" : "prepare_timeout");
            RealmGateLog.info(cancelled ? "cancel" : "timeout", "who=" + trip.who()
                    + " to=" + trip.target.m_46472_().m_135782_() + " after=" + trip.ticks + "t");
        }
        // Waiting records not refreshed for over 200 ticks are dropped.
        if (!WAITING.isEmpty()) {
            var current = event.getServer();
            if (current != null) {
                long tick = current.m_129921_();
                WAITING.values().removeIf(state -> tick - state[1] > 200);
            }
        }
    }

    /**
     * Only pooled centres go back to the pool, and only when no build began there, since a started
     * build may have changed the site.
     */
    private static void giveBack(Trip trip) {
        // Return a pooled landing that no build has started on.
        if (trip.pooled && trip.builder == null && trip.center != null) {
            RealmGateLandings.giveBack(trip.target.m_7654_(), trip.target.m_46472_(), trip.center);
        }
    }

    /**
     * Undoes every in-flight trip and clears all shared state so a later server start begins
     * empty.
     */
    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        for (Trip trip : JOBS.values()) {
            if (trip.builder != null) trip.builder.rollback();
            else giveBack(trip);
            release(trip);
        }
        JOBS.clear();
        WAITING.clear();
        budgetTick = -1;
    }

    /**
     * Counts traveler trips and traveler-less preparations together.
     */
    public static int pending() {
        return JOBS.size();
    }

    /**
     * True for a traveler's UUID while their trip runs; a gate identity matches its prepare() job.
     */
    public static boolean pending(UUID travelerId) {
        return JOBS.containsKey(travelerId);
    }

    /**
     * State of one queued trip, kept between ticks until tick() removes it.
     */
    private static final class Trip {
        final LivingEntity traveler;
        final RealmGateCore source;
        final ServerLevel target;
        final UUID ticket = UUID.randomUUID();
        final RealmGateBlueprint blueprint;
        /**
         * Region at queue time; tick() cancels the trip when the live region differs.
         */
        final RealmGateRegion sourceRegion;
        /**
         * Null until commit() finds a site; once set, cleanup rolls it back instead of giving the
         * landing back.
         */
        RealmGateBlueprint.Builder builder;
        /**
         * The counterpart of a paired trip; null means a new destination is built from the
         * blueprint.
         */
        final RealmGateIndex.Address address;
        /**
         * Base for the offset ladder; reset when a new pooled landing is claimed.
         */
        ChunkPos first;
        ChunkPos center;
        /**
         * Snapshot of the gate's slot 0 at queue time; tick() cancels when the live stack differs.
         */
        final ItemStack anchor;
        int ticks;
        /**
         * Next index into commit()'s offset ladder.
         */
        int attempt;
        String failure = "unavailable";
        boolean retry;
        final Set<ChunkPos> chunks = new HashSet<>();
        boolean readyNoted;
        // Whether `center` was claimed from the landing pool.
        boolean pooled;
        boolean awaiting;
        final long bornNanos = System.nanoTime();

        /**
         * The blueprint is captured only for unpaired trips; paired trips leave it null.
         */
        Trip(LivingEntity traveler, RealmGateCore source, ServerLevel target,
                RealmGateIndex.Address address, ChunkPos center) {
            this.traveler = traveler;
            this.source = source;
            this.target = target;
            this.address = address;
            this.center = center;
            this.first = center;
            this.anchor = source.inventory.m_8020_(0).m_41777_();
            this.sourceRegion = source.region;
            this.blueprint = address == null ? RealmGateBlueprint.capture(source) : null;
        }

        String who() {
            return traveler == null ? "prepare" : traveler.m_7755_().getString();
        }
    }
}
