/*
 * Finds an arrival point for a player inside a Qingqiu settlement and hands it to a
 * caller-supplied callback several ticks later. prepare registers one Search per player in the
 * shared SEARCHES map, and the server tick handler advances every search by one step per tick
 * until the step reports it is finished or throws; at that point the search is removed and its
 * chunk tickets are released. A search first loads recorded settlement sites. It then walks square
 * rings around the player, 256 blocks apart, to collect region candidates. For each candidate it
 * reuses or plans a structure start, loads the chunks under its houses and shrine, and asks home
 * for a free standing spot.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.entity.npc.QingqiuSettlementNpc;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingqiuOriginArrival {
    /**
     * Chunk tickets are keyed by the player's UUID, so close can remove exactly the tickets that
     * this player's search added, using the same level 2 and the same id.
     */
    private static final TicketType<UUID> HOME_TICKET = TicketType.m_9462_(
            "teldavo_origin_home", UUID::compareTo);
    /**
     * Holds at most one search per player, because prepare returns early while one is pending. The
     * insertion order sets the order in which the tick handler steps the searches.
     */
    private static final Map<UUID, Search> SEARCHES = new LinkedHashMap<>();

    private QingqiuOriginArrival() {
    }

    /**
     * core is the shrine position that home finds. It is only guaranteed to be non-null when
     * ancestral is true.
     */
    public record Destination(
            ServerLevel level, BlockPos feet, BlockPos core, String name,
            boolean ancestral, float yaw) {
        public ItemStack token(ServerPlayer player) {
            // Only ancestral destinations produce a linked sect token; any other destination
            // returns the shared constant stack.
            return ancestral ? SectTokenItem.createLinked(level, core, name,
                    player.m_6302_(), false, 1) : ItemStack.f_41583_;
        }

        /**
         * Re-runs the standing check at call time, because blocks or entities may have changed
         * since home picked the spot.
         */
        public boolean safe() {
            return safeFeet(level, feet);
        }

        /**
         * Teleports the player to the centre of the feet block (+0.5 on x and z) with pitch 0,
         * clears movement, then sets respawn and sends the arrival message with the site name and
         * coordinates.
         */
        public void arrive(ServerPlayer player) {
            player.m_8127_();
            player.m_8999_(level, feet.m_123341_() + 0.5, feet.m_123342_(),
                    feet.m_123343_() + 0.5, yaw, 0);
            player.m_20334_(0, 0, 0);
            player.f_19789_ = 0;
            // Make the arrival point the player's respawn position.
            player.m_9158_(level.m_46472_(), feet, yaw, true, false);
            player.m_213846_(Component.m_237110_(
                    "origin.teldavo_cultivation.arrived", Component.m_237113_(name),
                    feet.m_123341_(), feet.m_123342_(), feet.m_123343_()));
        }
    }

    /**
     * Does nothing when no search exists; otherwise it drops the search without sending a message
     * and releases its tickets.
     */
    public static void cancel(ServerPlayer player) {
        Search search = SEARCHES.remove(player.m_20148_());
        if (search != null) search.close();
    }

    public static boolean pending(ServerPlayer player) {
        return SEARCHES.containsKey(player.m_20148_());
    }

    /**
     * A second call while a search is pending is ignored, and its callback never runs. The check
     * on the biome source type is needed because step later casts to QingqiuBiomeSource without
     * checking. The identity decides whether an ancestral land or a hidden village is sought.
     */
    public static void prepare(ServerPlayer player, Identity identity,
            Consumer<Destination> ready) {
        if (pending(player)) return;
        ServerLevel level = player.m_20194_().m_129783_();
        if (!(level.m_7726_().m_8481_().m_62218_() instanceof
                QingqiuBiomeSource)) {
            failed(player);
            return;
        }
        SEARCHES.put(player.m_20148_(),
                new Search(player, level, identity.ancestralOrigin(), ready));
        player.m_213846_(Component.m_237115_(
                "origin.teldavo_cultivation.preparing"));
    }

    private static void failed(ServerPlayer player) {
        player.m_213846_(Component.m_237115_(
                "origin.teldavo_cultivation.unavailable"));
    }

    /**
     * Returns false for a chunk that is not resident instead of loading it. The feet and head
     * cells must have empty fluid states, and the block below must have a sturdy upward face. For
     * feet at (10,64,10), the collision box tested runs from (10.1,64,10.1) to (10.9,65.9,10.9).
     */
    public static boolean safeFeet(ServerLevel level, BlockPos p) {
        if (!ChunkResidency.isResident(level, p)
                || !level.m_6857_().m_61937_(p)
                || !level.m_6425_(p).m_76178_()
                || !level.m_6425_(p.m_7494_()).m_76178_()) return false;
        if (!level.m_8055_(p.m_7495_()).m_60783_(level, p.m_7495_(),
                Direction.UP)) return false;
        return level.m_45772_(new AABB(
                p.m_123341_() + 0.1, p.m_123342_(), p.m_123343_() + 0.1,
                p.m_123341_() + 0.9, p.m_123342_() + 1.9, p.m_123343_() + 0.9));
    }

    /**
     * Per-player search state that is mutated only by step and close. ring and cursor track
     * progress around the square spiral of probe points.
     */
    private static final class Search {
        final ServerPlayer player;
        final ServerLevel level;
        final boolean ancestral;
        final Consumer<Destination> ready;
        final ArrayDeque<ChunkPos> candidates = new ArrayDeque<>();
        final ArrayDeque<ChunkPos> loads = new ArrayDeque<>();
        /**
         * Ids of regions already expanded, so that each region's candidates are queued only once.
         */
        final Set<Long> regions = new HashSet<>();
        /**
         * Chunks that currently carry this search's ticket. close must release every one of them.
         */
        final Set<ChunkPos> held = new HashSet<>();
        final long started = System.nanoTime();
        /**
         * Packed chunk positions already planned, so that a candidate reached again is skipped.
         */
        final Set<Long> tested = new HashSet<>();
        /**
         * Recorded site chunks that still have to be loaded once before they are tested.
         */
        final Set<Long> recordedStarts = new HashSet<>();
        int ring;
        int cursor;
        StructureStart planned;
        CompletableFuture<?> loading;

        Search(ServerPlayer player, ServerLevel level, boolean ancestral,
                Consumer<Destination> ready) {
            this.player = player;
            this.level = level;
            this.ancestral = ancestral;
            this.ready = ready;
            // Reads the saved settlement data by serialising it into a fresh tag and taking the
            // "Sites" list of compound tags (type 10). Sites whose ancestral flag does not match,
            // or that lie outside the world border, are dropped.
            for (var tag : QingqiuSettlementData.get(level).m_7176_(new CompoundTag())
                    .m_128437_("Sites", 10)) {
                CompoundTag site = (CompoundTag) tag;
                if (site.m_128471_("Ancestral") != ancestral) continue;
                ChunkPos start = new ChunkPos(BlockPos.m_122022_(site.m_128454_("Site")));
                if (!level.m_6857_().m_61937_(start.m_45615_())) continue;
                candidates.add(start);
                recordedStarts.add(start.m_45588_());
            }
        }

        /**
         * Clears the set after releasing, so a second call, such as from both the tick handler and
         * cancel, removes nothing twice.
         */
        void close() {
            for (ChunkPos p : held)
                level.m_7726_().m_8438_(HOME_TICKET, p, 2, player.m_20148_());
            held.clear();
        }

        /**
         * Returns true when the search is over (success, failure or player gone) and false to be
         * called again next tick. Each call does at most one chunk request or one candidate test.
         */
        boolean step() {
            // 300_000_000_000 ns is a 300-second limit measured from construction.
            if (System.nanoTime() - started > 300_000_000_000L) {
                failed(player);
                return true;
            }
            // Stop when the player died, was removed or is no longer the
            // online player with this id.
            if (!player.m_6084_() || player.m_213877_()
                    || player.m_20194_().m_6846_().m_11259_(player.m_20148_()) != player) {
                // No failure message is sent here, because the player is gone or has been
                // replaced.
                return true;
            }
            // Waits for the pending chunk future without blocking the tick. If the load completes
            // exceptionally, the whole search fails.
            if (loading != null) {
                if (!loading.isDone()) return false;
                if (loading.isCompletedExceptionally()) {
                    failed(player);
                    return true;
                }
                loading = null;
            }
            // Load queued chunks one at a time, holding a ticket on each.
            if (!loads.isEmpty()) {
                ChunkPos p = loads.removeFirst();
                if (held.add(p)) level.m_7726_()
                        .m_8387_(HOME_TICKET, p, 2, player.m_20148_());
                // The returned future is polled at the top of later steps. Only one chunk request
                // is outstanding at a time.
                loading = level.m_7726_().m_8431_(p.f_45578_, p.f_45579_,
                        ChunkStatus.f_62326_, true);
                return false;
            }
            // With the planned chunks loaded, use the start actually stored in
            // the chunk.
            if (planned != null) {
                LevelChunk chunk = ChunkResidency.residentChunk(
                        level, planned.m_163625_().m_45615_());
                StructureStart actual = chunk == null ? null
                        : chunk.m_213652_(planned.m_226861_());
                // Registering the start records the site in the saved data, so later searches find
                // it among "Sites". If home finds no spot, the plan is dropped, its tickets are
                // released, and the search moves on to the next candidate.
                if (actual != null && actual.m_73603_()) {
                    QingqiuSettlementData.get(level).register(actual);
                    Destination target = home(level, actual, ancestral);
                    if (target != null) {
                        ready.accept(target);
                        return true;
                    }
                }
                planned = null;
                close();
            }
            ChunkGenerator generator = level.m_7726_().m_8481_();
            QingqiuBiomeSource source = (QingqiuBiomeSource) generator.m_62218_();
            RandomState state = level.m_7726_().m_214994_();
            Structure structure = level.m_9598_().m_175515_(Registries.f_256944_)
                    .m_7745_(ResourceLocation.fromNamespaceAndPath(
                            "teldavo_cultivation",
                            ancestral ? "qingqiu_ancestral_land" : "qingqiu_hidden_village"));
            // The structure is looked up by id each step. Either of the two ids may be absent from
            // the registry, and that ends the search.
            if (structure == null) {
                failed(player);
                return true;
            }
            // Generates the next probe point when no candidates are queued. Ring 0 is the player's
            // own position, and ring r has 8r points around a square. For example, in ring 1,
            // index 3 gives edge 1 and along 1, so dx=1 and dz=0. Rings past 48 fail, which limits
            // probes to 48*256 = 12288 blocks out.
            if (candidates.isEmpty()) {
                if (ring > 48) {
                    failed(player);
                    return true;
                }
                int r = ring;
                int index = cursor++;
                int dx = 0;
                int dz = 0;
                if (r == 0) { ring = 1; cursor = 0; }
                else {
                    int edge = index / (2 * r);
                    int along = index % (2 * r);
                    switch (edge) {
                        case 0 -> { dx = -r + along; dz = -r; }
                        case 1 -> { dx = r; dz = -r + along; }
                        case 2 -> { dx = r - along; dz = r; }
                        default -> { dx = -r; dz = r - along; }
                    }
                    if (cursor >= 8 * r) { ring++; cursor = 0; }
                }
                int step = 256;
                int x = player.m_20183_().m_123341_() + dx * step;
                int z = player.m_20183_().m_123343_() + dz * step;
                // A probe outside the border or in a non-Qingqiu biome only uses up this tick. The
                // biome is sampled at quarter-resolution coordinates x>>2 and z>>2.
                if (!level.m_6857_().m_61937_(new BlockPos(x, 64, z))) return false;
                if (!QingqiuSpawnPolicy.isQingqiu(source.m_203407_(
                        x >> 2, 16, z >> 2, state.m_224579_()))) return false;
                QingqiuRegionIdentity.Region region = source.regionAt(x, z, state.m_224579_());
                if (region != null && regions.add(region.id())) {
                    for (BlockPos p : region.candidates()) candidates.add(new ChunkPos(p));
                }
            }
            // This can still be empty when the region was already seen or yields no candidates.
            // The next tick then moves to the next spiral point.
            if (candidates.isEmpty()) return false;
            ChunkPos candidate = candidates.removeFirst();
            // Recorded sites are loaded first so that their stored structure
            // start is found before a new one is planned.
            if (recordedStarts.remove(candidate.m_45588_())) {
                // The candidate is put back at the front, so after its chunk loads the next pass
                // reaches it again. Because it has been removed from recordedStarts, that pass
                // goes on to the normal test.
                candidates.addFirst(candidate);
                if (held.add(candidate)) level.m_7726_().m_8387_(
                        HOME_TICKET, candidate, 2, player.m_20148_());
                loading = level.m_7726_().m_8431_(candidate.f_45578_,
                        candidate.f_45579_, ChunkStatus.f_62326_, true);
                return false;
            }
            // Skips any chunk already planned once, whether it came from a recorded site or from a
            // region.
            if (!tested.add(candidate.m_45588_())) return false;
            LevelChunk resident = ChunkResidency.residentChunk(
                    level, candidate.m_45615_());
            StructureStart existing = resident == null ? null
                    : resident.m_213652_(structure);
            // A valid start already stored in a resident chunk is preferred. Otherwise a start is
            // generated at the candidate chunk with reference count 0, and isQingqiu filters the
            // biomes.
            StructureStart result = existing != null && existing.m_73603_() ? existing :
                    structure.m_226596_(level.m_9598_(), generator, source, state,
                            level.m_215082_(), level.m_7328_(), candidate, 0, level,
                            QingqiuSpawnPolicy::isQingqiu);
            // Releases any ticket taken while loading a recorded site before moving on.
            if (!result.m_73603_()) {
                close();
                return false;
            }
            planned = result;
            // Collects the candidate chunk plus every chunk overlapped by small_house and shrine
            // bounding boxes, which are the pieces home reads. >>4 turns block coordinates into
            // chunk coordinates; for example, a box spanning x from 30 to 50 covers chunks 1 to 3.
            Set<Long> chunks = new HashSet<>();
            chunks.add(candidate.m_45588_());
            for (StructurePiece piece : result.m_73602_()) {
                if (!(piece instanceof QingqiuBuildingPiece b)) continue;
                if (!b.buildingName().equals("small_house")
                        && !b.buildingName().equals("shrine")) continue;
                BoundingBox b2 = b.m_73547_();
                for (int x = b2.m_162395_() >> 4; x <= b2.m_162399_() >> 4; x++)
                    for (int z = b2.m_162398_() >> 4; z <= b2.m_162401_() >> 4; z++)
                        chunks.add(ChunkPos.m_45589_(x, z));
            }
            // The set removes duplicates, and sorting the packed longs gives a fixed load order.
            chunks.stream().sorted().map(ChunkPos::new).forEach(loads::add);
            return false;
        }
    }

    /**
     * Returns null when there is no settlement tag with Version 1, when the ancestral flag does
     * not match, or, for ancestral sites, when the shrine core is missing, not resident or not a
     * formation core plate. The first Version 1 tag is used, and core comes from the last shrine
     * piece at local (15,13,15).
     */
    public static Destination home(ServerLevel level, StructureStart start,
            boolean ancestral) {
        CompoundTag site = null;
        BlockPos core = null;
        for (StructurePiece p : start.m_73602_()) {
            if (!(p instanceof QingqiuBuildingPiece b)) continue;
            if (site == null && b.settlement().m_128451_("Version") == 1) {
                site = b.settlement();
            }
            if (b.buildingName().equals("shrine"))
                core = b.worldPosition(new BlockPos(15, 13, 15));
        }
        if (site == null || site.m_128471_("Ancestral") != ancestral
                || ancestral && core == null) {
            return null;
        }
        if (ancestral && (!ChunkResidency.isResident(level, core)
                || !(level.m_7702_(core) instanceof FormationCorePlateBlockEntity))) return null;
        for (StructurePiece p : start.m_73602_()) {
            if (!(p instanceof QingqiuBuildingPiece b)
                    || !b.buildingName().equals("small_house")) continue;
            // Spots are tried in a fixed order, x 4, 6, 5 crossed with z 5, 6, 7, across all
            // small_house pieces. A spot is skipped if it is unsafe, if m_45527_ holds for the
            // head block, or if a living entity is within the feet box grown by 0.05.
            for (int x : new int[] {4, 6, 5}) {
                for (int z : new int[] {5, 6, 7}) {
                    BlockPos feet = b.worldPosition(new BlockPos(x, 1, z));
                    if (!safeFeet(level, feet)
                            || level.m_45527_(feet.m_7494_())
                            || !level.m_45976_(LivingEntity.class,
                            new AABB(feet).m_82406_(0.05))
                            .isEmpty()) continue;
                    BlockPos facing = b.worldPosition(new BlockPos(5, 1, 4));
                    // The yaw points from the feet toward the facing spot. When the facing spot is
                    // 2 blocks toward -z, this is atan2(0, -2) = 180 degrees.
                    float yaw = (float) Math.toDegrees(Math.atan2(
                            feet.m_123341_() - facing.m_123341_(),
                            facing.m_123343_() - feet.m_123343_()));
                    return new Destination(level, feet, core,
                            QingqiuSettlementNpc.siteName(site), ancestral, yaw);
                }
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase. The keys are copied so the loop can remove finished searches
        // from the map while iterating.
        if (event.phase != TickEvent.Phase.END || SEARCHES.isEmpty()) return;
        for (UUID id : List.copyOf(SEARCHES.keySet())) {
            Search search = SEARCHES.get(id);
            try {
                if (search.step()) {
                    SEARCHES.remove(id);
                    search.close();
                }
            } catch (RuntimeException ex) {
                SEARCHES.remove(id);
                search.close();
                failed(search.player);
                TeldavoCultivationMod.LOGGER.error(
                        "Qingqiu origin preparation failed", ex);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops every pending search when the server stops, so none carries over into a later
        // server start in the same process.
        SEARCHES.clear();
    }
}
