/*
 * Finds a spawn point inside a Qingqiu settlement for a player, one bounded step per server tick,
 * and hands it to a callback. prepare registers a Search per player UUID, and the END-phase tick
 * handler drives each Search until step reports it finished. Each step first waits on chunks it
 * asked for, then on any off-thread structure plan. It then tries recorded sites, then region
 * candidates found by walking square rings outward from the player. A plan is accepted only once
 * the structure start stored in the resident chunk is valid and home yields a Destination; on
 * completion, failure or cancel, the chunk tickets the search holds are released.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.entity.npc.QingqiuSettlementNpc;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.lingjie.LingjieContent;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Searches, without blocking the server thread, for the settlement home where a new cultivator
 *  first arrives, using only resident chunks and structure starts planned off-thread. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingqiuOriginArrival {
    /**
     * Ticket keyed by player UUID, so one player's held chunks can be added and removed as a group
     * without touching other searches.
     */
    private static final TicketType<UUID> HOME_TICKET = TicketType.m_9462_("teldavo_origin_home", UUID::compareTo);
    /**
     * One active search per player UUID; insertion order fixes the order in which searches are
     * stepped each tick.
     */
    private static final Map<UUID, Search> SEARCHES = new LinkedHashMap<>();
    /**
     * At 20 ticks per second this is one minute of waiting for requested chunks before the search
     * fails.
     */
    static final int CHUNK_WAIT_LIMIT_TICKS = 1200;

    private QingqiuOriginArrival() {
    }

    /**
     * Resolved arrival point; feet is the standing block and core is the shrine's formation core,
     * which is null for non-ancestral homes.
     */
    public record Destination(ServerLevel level, BlockPos feet, BlockPos core, String name, boolean ancestral,
                              float yaw) {
        /**
         * Only ancestral homes give a token linked to the core and settlement name; other homes
         * return the empty stack.
         */
        public ItemStack token(ServerPlayer player) {
            return ancestral ? SectTokenItem.createLinked(level, core, name, player.m_6302_(), false, 1)
                    : ItemStack.f_41583_;
        }

        /**
         * Re-checks the feet position at call time, since blocks or entities may have changed
         * after home chose it.
         */
        public boolean safe() {
            return safeFeet(level, feet);
        }

        /**
         * Dismounts first so the teleport moves the player and not a vehicle, centres them on the
         * block, clears motion and fall distance so they don't take damage on landing, then sets
         * the respawn point to the same feet and yaw.
         */
        public void arrive(ServerPlayer player) {
            player.m_8127_();
            player.m_8999_(level, feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5, yaw, 0.0F);
            player.m_20334_(0.0D, 0.0D, 0.0D);
            player.f_19789_ = 0;
            player.m_9158_(level.m_46472_(), feet, yaw, true, false);
            player.m_213846_(Component.m_237110_("origin.teldavo_cultivation.arrived",
                    Component.m_237113_(name), feet.m_123341_(), feet.m_123342_(), feet.m_123343_()));
        }
    }

    /**
     * Drops the player's search and releases its tickets; a player with no search is a no-op.
     */
    public static void cancel(ServerPlayer player) {
        Search search = SEARCHES.remove(player.m_20148_());
        if (search != null) {
            search.close();
        }
    }

    public static boolean pending(ServerPlayer player) {
        return SEARCHES.containsKey(player.m_20148_());
    }

    /**
     * A second call while a search is pending is ignored, so the callback from the first call is
     * the one that fires. Ancestral identities search the Lingjie level; others search the
     * overworld.
     */
    public static void prepare(ServerPlayer player, Identity identity, Consumer<Destination> ready) {
        if (pending(player)) {
            return;
        }
        ServerLevel level = identity.ancestralOrigin()
                ? player.m_20194_().m_129880_(LingjieContent.WORLD)
                : player.m_20194_().m_129783_();
        // Search.step later casts the biome source to QingqiuBiomeSource, so any other generator
        // is rejected here.
        if (level == null || !(level.m_7726_().m_8481_().m_62218_() instanceof QingqiuBiomeSource)) {
            failed(player);
            return;
        }
        SEARCHES.put(player.m_20148_(), new Search(player, level, identity.ancestralOrigin(), ready));
        player.m_213846_(Component.m_237115_("origin.teldavo_cultivation.preparing"));
    }

    private static void failed(ServerPlayer player) {
        player.m_213846_(Component.m_237115_("origin.teldavo_cultivation.unavailable"));
    }

    /**
     * Accepts a position only when its chunk is resident, it lies inside the world border, both
     * feet and head cells hold no fluid, and the block below has a sturdy top face. The final
     * check is that a 0.8-wide, 1.9-tall player-sized box at the block centre collides with
     * nothing.
     */
    public static boolean safeFeet(ServerLevel level, BlockPos p) {
        if (!ChunkResidency.isResident(level, p) || !level.m_6857_().m_61937_(p)
                || !level.m_6425_(p).m_76178_() || !level.m_6425_(p.m_7494_()).m_76178_()) {
            return false;
        }
        if (!level.m_8055_(p.m_7495_()).m_60783_(level, p.m_7495_(), Direction.UP)) {
            return false;
        }
        return level.m_45772_(new AABB(p.m_123341_() + 0.1D, p.m_123342_(), p.m_123343_() + 0.1D,
                p.m_123341_() + 0.9D, p.m_123342_() + 1.9D, p.m_123343_() + 0.9D));
    }

    /**
     * Per-player search state, touched only from the server tick; candidates holds chunks still to
     * try, loads holds chunks a plan needs but not yet requested, and held holds every chunk
     * ticketed so far.
     */
    private static final class Search {
        final ServerPlayer player;
        final ServerLevel level;
        final boolean ancestral;
        final Consumer<Destination> ready;
        final ArrayDeque<ChunkPos> candidates = new ArrayDeque<>();
        final ArrayDeque<ChunkPos> loads = new ArrayDeque<>();
        /**
         * Region ids already expanded, so meeting a region again from another ring point adds no
         * duplicate candidates.
         */
        final Set<Long> regions = new HashSet<>();
        final Set<ChunkPos> held = new HashSet<>();
        final long started = System.nanoTime();
        /**
         * Chunk positions as packed longs that were already checked for a start, so each candidate
         * is planned at most once.
         */
        final Set<Long> tested = new HashSet<>();
        /**
         * Recorded sites whose chunk has not yet been requested; a candidate listed here is loaded
         * before it is tested.
         */
        final Set<Long> recordedStarts = new HashSet<>();
        /**
         * ring and cursor track the outward walk: ring is the square's radius in 256-block steps
         * and cursor is the position along its perimeter.
         */
        int ring;
        int cursor;
        /**
         * When set, the region lookup at pendingRegionX and pendingRegionZ did not finish and is
         * retried before the ring walk advances.
         */
        boolean regionPending;
        int pendingRegionX;
        int pendingRegionZ;
        StructureStart planned;
        final ArrayDeque<ChunkPos> awaiting = new ArrayDeque<>();
        /**
         * Consecutive ticks spent with chunks still outstanding; reset once awaiting empties.
         */
        int awaitTicks;
        CompletableFuture<StructureStart> planning;
        ChunkPos planningCandidate;

        Search(ServerPlayer player, ServerLevel level, boolean ancestral, Consumer<Destination> ready) {
            this.player = player;
            this.level = level;
            this.ancestral = ancestral;
            this.ready = ready;
            // Recorded sites of the matching kind are tried before geometric discovery.
            for (Tag row : QingqiuSettlementData.get(level).m_7176_(new CompoundTag())
                    .m_128437_("Sites", 10)) {
                CompoundTag site = (CompoundTag) row;
                if (site.m_128471_("Ancestral") == ancestral) {
                    ChunkPos start = new ChunkPos(BlockPos.m_122022_(site.m_128454_("Site")));
                    if (level.m_6857_().m_61937_(start.m_45615_())) {
                        candidates.add(start);
                        recordedStarts.add(start.m_45588_());
                    }
                }
            }
        }

        /**
         * Releases every ticket and forgets outstanding waits, but keeps tested, regions and the
         * ring position so a later step carries on from where the search was.
         */
        void close() {
            for (ChunkPos p : held) {
                level.m_7726_().m_8438_(HOME_TICKET, p, 2, player.m_20148_());
            }
            held.clear();
            awaiting.clear();
            awaitTicks = 0;
        }

        /**
         * A chunk gets one ticket however often it is requested, but it is queued for waiting only
         * while it is not yet resident.
         */
        void requestChunk(ChunkPos p) {
            if (held.add(p)) {
                level.m_7726_().m_8387_(HOME_TICKET, p, 2, player.m_20148_());
            }
            if (!ChunkResidency.isResident(level, p.f_45578_, p.f_45579_)) {
                awaiting.add(p);
            }
        }

        /**
         * Returns true when the search is over, on success or failure, and false to be called
         * again next tick. At most one stage runs per call: waiting on chunks, collecting a plan,
         * requesting loads, checking the planned start, then advancing discovery.
         */
        boolean step() {
            // Give up after five minutes in any case.
            if (System.nanoTime() - started > 300_000_000_000L) {
                failed(player);
                return true;
            }
            // If the player is dead, removed or no longer the online player for this UUID, the
            // search ends without a message.
            if (!player.m_6084_() || player.m_213877_()
                    || player.m_20194_().m_6846_().m_11259_(player.m_20148_()) != player) {
                return true;
            }
            // Wait for requested chunks to become resident, but only for a bounded number of ticks.
            if (!awaiting.isEmpty()) {
                awaiting.removeIf(chunk -> ChunkResidency.isResident(level, chunk.f_45578_, chunk.f_45579_));
                if (!awaiting.isEmpty()) {
                    if (++awaitTicks < CHUNK_WAIT_LIMIT_TICKS) {
                        return false;
                    }
                    TeldavoCultivationMod.LOGGER.warn(
                            "Qingqiu origin preparation gave up after {} ticks; {} chunk(s) still not resident, first {}",
                            awaitTicks, awaiting.size(), awaiting.peekFirst());
                    failed(player);
                    return true;
                }
                awaitTicks = 0;
            }
            // An off-thread plan is collected once it has completed.
            if (planning != null) {
                if (!planning.isDone()) {
                    return false;
                }
                StructureStart result;
                try {
                    result = planning.join();
                } catch (CompletionException | CancellationException ex) {
                    planning = null;
                    planningCandidate = null;
                    TeldavoCultivationMod.LOGGER.error("Qingqiu origin settlement planning failed", ex);
                    failed(player);
                    return true;
                }
                ChunkPos candidate = planningCandidate;
                planning = null;
                planningCandidate = null;
                // An invalid start means no settlement at this candidate, so its tickets are
                // dropped and discovery resumes next tick.
                if (!result.m_73603_()) {
                    close();
                    return false;
                }
                acceptPlan(result, candidate);
                return false;
            }
            // All needed chunks are requested in one tick; the awaiting check on the next tick
            // then holds the search until they are resident.
            if (!loads.isEmpty()) {
                while (!loads.isEmpty()) {
                    requestChunk(loads.removeFirst());
                }
                return false;
            }
            // The plan is compared with the start in the chunk itself, and the saved start is what
            // gets registered and searched for a home.
            if (planned != null) {
                // Only the start actually stored in the resident chunk is used.
                LevelChunk chunk = ChunkResidency.residentChunk(level, planned.m_163625_().m_45615_());
                StructureStart actual = chunk == null ? null : chunk.m_213652_(planned.m_226861_());
                if (actual != null && actual.m_73603_()) {
                    QingqiuSettlementData.get(level).register(actual);
                    Destination target = QingqiuOriginArrival.home(level, actual, ancestral);
                    if (target != null) {
                        ready.accept(target);
                        return true;
                    }
                }
                // A missing, invalid or homeless start is dropped along with its tickets, and
                // discovery continues with the next candidate.
                planned = null;
                close();
            }
            ChunkGenerator generator = level.m_7726_().m_8481_();
            QingqiuBiomeSource source = (QingqiuBiomeSource) generator.m_62218_();
            RandomState state = level.m_7726_().m_214994_();
            Structure structure = level.m_9598_().m_175515_(Registries.f_256944_)
                    .m_7745_(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
                            ancestral ? "qingqiu_ancestral_land" : "qingqiu_hidden_village"));
            if (structure == null) {
                failed(player);
                return true;
            }
            if (candidates.isEmpty()) {
                int x;
                int z;
                if (regionPending) {
                    x = pendingRegionX;
                    z = pendingRegionZ;
                } else {
                    if (ring > 48) {
                        failed(player);
                        return true;
                    }
                    // Walk outward around the player in square rings of 256-block steps.
                    int r = ring;
                    // Ring r has 8r points, 2r per edge; for r = 1, cursor 0 to 7 gives (-1,-1),
                    // (0,-1), (1,-1), (1,0), (1,1), (0,1), (-1,1), (-1,0). Ring 0 is the player's
                    // own position only. Past ring 48 the walk stops, about 12,288 blocks out.
                    int index = cursor++;
                    int dx = 0;
                    int dz = 0;
                    if (r == 0) {
                        ring = 1;
                        cursor = 0;
                    } else {
                        int edge = index / (2 * r);
                        int along = index % (2 * r);
                        switch (edge) {
                            case 0 -> {
                                dx = -r + along;
                                dz = -r;
                            }
                            case 1 -> {
                                dx = r;
                                dz = -r + along;
                            }
                            case 2 -> {
                                dx = r - along;
                                dz = r;
                            }
                            default -> {
                                dx = -r;
                                dz = r - along;
                            }
                        }
                        if (cursor >= 8 * r) {
                            ring++;
                            cursor = 0;
                        }
                    }
                    int step = 256;
                    x = player.m_20183_().m_123341_() + dx * step;
                    z = player.m_20183_().m_123343_() + dz * step;
                    // Points outside the border or in a non-Qingqiu biome are skipped this tick;
                    // the cursor has already advanced, so the next tick tries the next point. The
                    // biome is sampled in quart coordinates, so y 16 is block height 64.
                    if (!level.m_6857_().m_61937_(new BlockPos(x, 64, z))) {
                        return false;
                    }
                    if (!QingqiuSpawnPolicy.isQingqiu(
                            source.m_203407_(x >> 2, 16, z >> 2, state.m_224579_()))) {
                        return false;
                    }
                }
                // A pending region lookup is retried at the same point on a later tick.
                QingqiuRegionIdentity.Lookup lookup = source.regionCatalog()
                        .lookupNonBlocking(x, z, state.m_224579_());
                regionPending = lookup.pending();
                if (regionPending) {
                    pendingRegionX = x;
                    pendingRegionZ = z;
                    return false;
                }
                QingqiuRegionIdentity.Region region = lookup.region();
                if (region != null && regions.add(region.id())) {
                    for (BlockPos p : region.candidates()) {
                        candidates.add(new ChunkPos(p));
                    }
                }
            }
            // A region that is pending, already seen or missing adds nothing, so this tick ends
            // and the walk continues next time.
            if (candidates.isEmpty()) {
                return false;
            }
            ChunkPos candidate = candidates.removeFirst();
            // On first sight a recorded start is put back at the front and requested; the next
            // time it is popped it is no longer recorded and is tested from its resident chunk.
            if (recordedStarts.remove(candidate.m_45588_())) {
                // A recorded start is loaded first and then tested again as an ordinary candidate.
                candidates.addFirst(candidate);
                requestChunk(candidate);
                return false;
            }
            if (!tested.add(candidate.m_45588_())) {
                return false;
            }
            // A start already saved in a resident chunk is used directly, avoiding an off-thread
            // plan.
            LevelChunk resident = ChunkResidency.residentChunk(level, candidate.m_45615_());
            StructureStart existing = resident == null ? null : resident.m_213652_(structure);
            if (existing != null && existing.m_73603_()) {
                acceptPlan(existing, candidate);
                return false;
            }
            planningCandidate = candidate;
            planning = QingqiuOriginArrival.planAsync(level, structure, source, candidate);
            return false;
        }

        /**
         * Chunk indices come from an arithmetic shift, which floors negatives: a box spanning x
         * -20 to 5 covers chunks -2 through 0. Keys are sorted as packed longs so loads fills in a
         * fixed order.
         */
        void acceptPlan(StructureStart plan, ChunkPos candidate) {
            planned = plan;
            // Load the start chunk plus every chunk covered by the house and shrine pieces.
            Set<Long> chunks = new HashSet<>();
            chunks.add(candidate.m_45588_());
            for (StructurePiece piece : plan.m_73602_()) {
                if (piece instanceof QingqiuBuildingPiece building
                        && (building.buildingName().equals("small_house")
                        || building.buildingName().equals("shrine"))) {
                    BoundingBox b = building.m_73547_();
                    for (int x = b.m_162395_() >> 4; x <= b.m_162399_() >> 4; x++) {
                        for (int z = b.m_162398_() >> 4; z <= b.m_162401_() >> 4; z++) {
                            chunks.add(ChunkPos.m_45589_(x, z));
                        }
                    }
                }
            }
            chunks.stream().sorted().map(ChunkPos::new).forEach(loads::add);
        }
    }

    /** Plans the structure start on the background executor instead of the server thread. */
    public static CompletableFuture<StructureStart> planAsync(ServerLevel level, Structure structure,
                                                              BiomeSource source, ChunkPos candidate) {
        // Takes the generator, random state and seed from the level; the overload below captures
        // the registry access and template manager on the calling thread before the task runs.
        return planAsync(level, structure, level.m_7726_().m_8481_(), source,
                level.m_7726_().m_214994_(), level.m_7328_(), candidate);
    }

    /**
     * The spawn predicate passed to structure generation is the same Qingqiu biome test used by
     * the ring walk.
     */
    public static CompletableFuture<StructureStart> planAsync(ServerLevel level, Structure structure,
                                                              ChunkGenerator generator, BiomeSource source,
                                                              RandomState state, long seed,
                                                              ChunkPos candidate) {
        RegistryAccess registries = level.m_9598_();
        StructureTemplateManager templates = level.m_215082_();
        return CompletableFuture.supplyAsync(() -> structure.m_226596_(registries, generator, source, state, templates,
                seed, candidate, 0, level, QingqiuSpawnPolicy::isQingqiu), Util.m_183991_());
    }

    /**
     * Uses the first building piece whose settlement tag has Version 1 as the site; if several
     * shrines exist, the last one sets the core. Returns null when the site is missing or of the
     * wrong kind, or when an ancestral home lacks a resident formation core plate. It also returns
     * null when no small-house cell qualifies.
     */
    public static Destination home(ServerLevel level, StructureStart start, boolean ancestral) {
        CompoundTag site = null;
        BlockPos core = null;
        for (StructurePiece p : start.m_73602_()) {
            if (p instanceof QingqiuBuildingPiece b) {
                if (site == null && b.settlement().m_128451_("Version") == 1) {
                    site = b.settlement();
                }
                if (b.buildingName().equals("shrine")) {
                    core = b.worldPosition(new BlockPos(15, 13, 15));
                }
            }
        }
        if (site == null || site.m_128471_("Ancestral") != ancestral || ancestral && core == null) {
            return null;
        }
        if (ancestral && (!ChunkResidency.isResident(level, core)
                || !(level.m_7702_(core) instanceof FormationCorePlateBlockEntity))) {
            return null;
        }
        for (StructurePiece p : start.m_73602_()) {
            if (p instanceof QingqiuBuildingPiece b && b.buildingName().equals("small_house")) {
                // Tries the nine interior cells in a fixed order, x 4, 6, 5 by z 5, 6, 7, and
                // returns the first that passes; the AABB is inflated by 0.05 so an entity
                // touching the block edge also blocks it.
                for (int x : new int[] {4, 6, 5}) {
                    for (int z : new int[] {5, 6, 7}) {
                        BlockPos feet = b.worldPosition(new BlockPos(x, 1, z));
                        // Safe feet under a roof with no living entity in the way.
                        if (safeFeet(level, feet) && !level.m_45527_(feet.m_7494_())
                                && level.m_45976_(LivingEntity.class,
                                new AABB(feet).m_82406_(0.05D)).isEmpty()) {
                            // Face away from the house's local (5, 1, 4) cell.
                            BlockPos facing = b.worldPosition(new BlockPos(5, 1, 4));
                            // atan2 takes the x difference and the reversed z difference; with
                            // feet two blocks further along +z than the facing cell and equal x
                            // this gives atan2(0, -2), a yaw of 180 degrees.
                            float yaw = (float) Math.toDegrees(Math.atan2(
                                    feet.m_123341_() - facing.m_123341_(), facing.m_123343_() - feet.m_123343_()));
                            return new Destination(level, feet, core, QingqiuSettlementNpc.siteName(site),
                                    ancestral, yaw);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Keys are copied first because a finished or failing search is removed from the map during
     * the loop. A runtime exception ends only that player's search, with tickets released and the
     * player told.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || SEARCHES.isEmpty()) {
            return;
        }
        for (UUID id : List.copyOf(SEARCHES.keySet())) {
            Search search = SEARCHES.get(id);
            try {
                if (search.step()) {
                    SEARCHES.remove(id);
                    search.close();
                }
            } catch (RuntimeException ex) {
                // Release tickets before reporting the failure.
                SEARCHES.remove(id);
                search.close();
                failed(search.player);
                TeldavoCultivationMod.LOGGER.error("Qingqiu origin preparation failed", ex);
            }
        }
    }

    /**
     * The map is static, so clearing it keeps searches from a stopped server out of any later
     * server in the same process.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SEARCHES.clear();
    }
}
