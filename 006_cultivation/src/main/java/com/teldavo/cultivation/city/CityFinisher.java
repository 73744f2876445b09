/*
 * Tracks which chunks belong to a generated city and completes them later from the server tick. A
 * receipt recorded at generation is stored against the chunk instance and, through a weak
 * coordinate marker, against its position. That lets it survive chunk save, data load and the
 * hand-over to the instance that fires the load event. Load events queue chunks that hold
 * receipts, and each tick takes a few of them within a time budget. Once the surrounding 3x3
 * chunks are ready, it repairs natural blocks against the city's templates, runs apron vegetation
 * (parking chunks that must wait) and hands the chunk to population. Server stop clears all static
 * state.
 */
package com.teldavo.cultivation.city;

import com.teldavo.cultivation.worldgen.lingjie.LingjieContent;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.HugeMushroomBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CityFinisher {
    /**
     * Name of the compound written into chunk save data and looked up again on load; save and
     * loadData must agree on it.
     */
    private static final String TAG = "XiaoxiangCity355";
    /**
     * Wall-clock budget for one tick's queue work: 4,000,000 ns, or 4 ms. It is checked only
     * between entries, so one slow entry can run past it.
     */
    static final long TICK_BUDGET_NANOS = 4_000_000L;
    /**
     * Cap on entries taken per tick, further capped by the queue size at the start of the tick.
     */
    static final int MAX_PER_TICK = 4;

    /**
     * Coordinate identity: the level plus the chunk position packed into a long, so two instances
     * of the same chunk share one key.
     */
    private record Key(ServerLevel level, long chunk) {}
    /**
     * Cache key for a site; the seed tells apart different cities anchored at the same corner.
     */
    private record SiteKey(ServerLevel level, int x, int z, long seed) {}
    /// {@code cleared} is handed to the apron vegetation pass; it is only saved while vegetation
    /// is still pending.
    private record Receipt(int x, int z, int ground, long seed, CitySize kind, boolean finished,
            int terrainWidth, boolean vegetated, long[] cleared) {
        /**
         * Kind is stored by enum name and read back with valueOf in loadData; Cleared375 is
         * written only while vegetation is pending and the array exists.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("X", x);
            tag.m_128405_("Z", z);
            tag.m_128405_("Ground", ground);
            tag.m_128356_("Seed", seed);
            tag.m_128359_("Kind", kind.name());
            tag.m_128379_("Finished", finished);
            tag.m_128405_("TerrainWidth", terrainWidth);
            tag.m_128379_("Vegetated375", vegetated);
            if (!vegetated && cleared != null) tag.m_128388_("Cleared375", cleared);
            return tag;
        }

        /**
         * Records are immutable, so a state change builds a copy with one flag set; callers must
         * put that copy back into RESIDENT for it to count.
         */
        Receipt asFinished() { return new Receipt(x, z, ground, seed, kind, true, terrainWidth, vegetated, cleared); }
        Receipt asVegetated() { return new Receipt(x, z, ground, seed, kind, finished, terrainWidth, true, cleared); }
    }
    /**
     * One unit of queued work; vegetationOnly marks entries woken from WAITING, which skip
     * population at the end of processing.
     */
    private record Pending(ServerLevel level, LevelChunk chunk, boolean vegetationOnly) {}
    /// Weak: a receipt serves the chunk instance it was recorded for, without keeping that
    /// chunk alive.
    private static final Map<ChunkAccess, Receipt> RESIDENT =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Receives PendingReceipt markers whose chunk has been garbage collected; drained by
     * releaseCollected.
     */
    private static final ReferenceQueue<ChunkAccess> COLLECTED = new ReferenceQueue<>();
    /// Coordinate marker for a receipt; it is enqueued on COLLECTED once its chunk is collected.
    private static final class PendingReceipt extends WeakReference<ChunkAccess> {
        final Key key;
        final Receipt receipt;

        /**
         * Registering with COLLECTED is what makes collection of the chunk enqueue this marker.
         */
        PendingReceipt(Key key, ChunkAccess chunk, Receipt receipt) {
            super(chunk, COLLECTED);
            this.key = key;
            this.receipt = receipt;
        }
    }
    /// A dead receipt must never delete the coordinate's present successor.
    private static final Map<Key, PendingReceipt> RECEIPTS = new ConcurrentHashMap<>();

    /// Records a receipt both by chunk instance and by coordinate.
    private static void remember(Key key, ChunkAccess chunk, Receipt receipt) {
        // The instance entry serves save and tick directly; the coordinate marker lets another
        // instance at the same position find the receipt.
        RESIDENT.put(chunk, receipt);
        // Putting a new marker here leaves any previous marker for this key stale but still
        // enqueued when its chunk is collected.
        RECEIPTS.put(key, new PendingReceipt(key, chunk, receipt));
    }

    /**
     * Runs at the start of every END tick and at the end of clear.
     */
    private static void releaseCollected() {
        // The two-argument remove deletes only when the key still maps to this exact marker, so a
        // stale marker leaves a newer receipt in place.
        PendingReceipt r;
        while ((r = (PendingReceipt) COLLECTED.poll()) != null) RECEIPTS.remove(r.key, r);
    }

    /**
     * Access-ordered LinkedHashMap capped at 64 entries: adding a 65th evicts the least recently
     * used site. tick rebuilds an evicted site from its receipt.
     */
    private static final Map<SiteKey, CityFeature.Site> SITES = Collections.synchronizedMap(new LinkedHashMap<SiteKey, CityFeature.Site>(32, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<SiteKey, CityFeature.Site> e) { return size() > 64; }
    });
    /**
     * Filled by the load events and the WAITING sweep and drained in tick; entries that tick
     * re-adds go to the tail.
     */
    private static final Queue<Pending> PENDING = new ConcurrentLinkedQueue<>();
    /**
     * Chunks whose vegetation returned WAIT, keyed by coordinate and held weakly. They are woken
     * when a neighbour loads or by the periodic sweep, and dropped on unload.
     */
    private static final Map<Key, WeakReference<LevelChunk>> WAITING = new HashMap<>();
    /**
     * Counts ticks up to 200 between sweeps of WAITING.
     */
    private static int waitingSweep;
    /**
     * Per-call durations in nanoseconds, recorded only when the teldavo.city.audit system property
     * is true; after 16384 samples, later calls go unrecorded.
     */
    public static final long[] AUDIT_FINISH_NANOS = new long[16384];
    public static final long[] AUDIT_VEGETATION_NANOS = new long[16384];
    public static int auditFinishCount;
    public static int auditVegetationCount;

    /**
     * Decoded template cells per level and asset name; weak on the level, so a dropped level's
     * cache can be collected.
     */
    private static final Map<ServerLevel, Map<String, List<Authored>>> OCCUPANCY =
            new WeakHashMap<>();
    /**
     * One template cell: a position relative to the template origin, its block state and optional
     * block-entity data.
     */
    private record Authored(BlockPos pos, BlockState state, CompoundTag nbt) {}
    /**
     * Audit counters; every increment in finish is guarded by the teldavo.city.audit system
     * property.
     */
    public static int finalizedChunks; public static int removedVegetation; public static int repairedRoadBlocks; public static int restoredAuthoredLeaves; public static int repairedForestRockBlocks; public static int restoredAuthoredOres; public static int restoredAuthoredGround; public static int restoredAuthoredAttachments;
    private CityFinisher() {}

    /**
     * Variant without cleared-column data; the vegetation pass then receives null.
     */
    public static void markGenerated(ServerLevel level, CityFeature.Site site, ChunkAccess chunk) {
        markGenerated(level, site, chunk, null);
    }

    public static void markGenerated(ServerLevel level, CityFeature.Site site, ChunkAccess chunk,
            long[] cleared) {
        // The receipt starts neither finished nor vegetated. The coordinate marker is what loaded
        // uses to hand it to whichever instance later fires the load event here.
        final Key key = new Key(level, chunk.m_7697_().m_45588_());
        remember(key, chunk, new Receipt(site.x(), site.z(), site.ground(), site.seed(), site.kind(),
                false, site.terrainWidth(), false, cleared));
        // Cached so tick need not rebuild the plan, though it may still be evicted.
        SITES.put(new SiteKey(level, site.x(), site.z(), site.seed()), site);
    }

    @SubscribeEvent
    public static void save(ChunkDataEvent.Save event) {
        // Only server levels carry receipts.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Receipt receipt = RESIDENT.get(event.getChunk());
        if (receipt == null) {
            // Fall back to the coordinate marker when this chunk instance has no resident receipt.
            PendingReceipt pending = RECEIPTS.get(new Key(level, event.getChunk().m_7697_().m_45588_()));
            if (pending != null) receipt = pending.receipt;
        }
        // Chunks with no receipt get no extra save data.
        if (receipt != null) {
            // Record the dimension so a load without a level can resolve the right one.
            CompoundTag tag = receipt.save();
            tag.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
            event.getData().m_128365_(TAG, tag);
        }
    }

    @SubscribeEvent
    public static void loadData(ChunkDataEvent.Load event) {
        // Chunk data saved without the compound is ignored.
        if (!event.getData().m_128425_(TAG, 10)) return;
        final CompoundTag tag = event.getData().m_128469_(TAG);
        final ServerLevel level;
        if (event.getLevel() instanceof ServerLevel s) {
            level = s;
        } else if (event.getLevel() == null) {
            /// No level attached: resolve the saved dimension through the running server.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            final ResourceLocation dim = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
            // Without a running server or a parsed dimension, the receipt is dropped for this
            // load.
            if (server == null || dim == null) return;
            // A dimension that the server does not hold also drops it.
            level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
            if (level == null) return;
        } else {
            return;
        }
        // valueOf throws IllegalArgumentException for a Kind name that matches no constant. The
        // catch then skips the receipt, so that chunk is never queued.
        try {
            final CitySize kind = CitySize.valueOf(tag.m_128461_("Kind"));
            // Only an array of length four is kept; any other length is recorded as null. A
            // missing TerrainWidth falls back to 64.
            final long[] cleared = tag.m_128425_("Cleared375", 12) ? tag.m_128467_("Cleared375") : null;
            // Recorded by instance and by coordinate, so the later load event finds it through the
            // coordinate marker even for a different instance.
            remember(new Key(level, event.getChunk().m_7697_().m_45588_()), event.getChunk(),
                    new Receipt(tag.m_128451_("X"), tag.m_128451_("Z"),
                    tag.m_128451_("Ground"), tag.m_128454_("Seed"), kind,
                    tag.m_128471_("Finished"),
                            tag.m_128425_("TerrainWidth", 3) ? tag.m_128451_("TerrainWidth") : 64,
                            tag.m_128471_("Vegetated375"),
                            cleared != null && cleared.length == 4 ? cleared : null));
        } catch (IllegalArgumentException ignored) {}
    }

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk) {
            // Taking the marker out binds the receipt to this instance in RESIDENT; from then on
            // only the weak instance entry holds it.
            PendingReceipt pending = RECEIPTS.remove(new Key(level, chunk.m_7697_().m_45588_()));
            if (pending != null) RESIDENT.put(chunk, pending.receipt);
            // Every loaded chunk with a receipt is queued, even one already finished and
            // vegetated; tick then only reruns population for it.
            if (RESIDENT.containsKey(chunk)) PENDING.add(new Pending(level, chunk, false));
            // A new chunk may complete the neighbourhood a parked chunk waited for. Each of the
            // eight neighbours is removed from WAITING and, if still alive, queued for vegetation
            // only. For example, loading chunk (5, 7) checks (4..6, 6..8) except (5, 7).
            if (!WAITING.isEmpty()) {
                ChunkPos c = chunk.m_7697_();
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) if (dx != 0 || dz != 0) {
                    WeakReference<LevelChunk> ref = WAITING.remove(new Key(level,
                            ChunkPos.m_45589_(c.f_45578_ + dx, c.f_45579_ + dz)));
                    LevelChunk waiting = ref == null ? null : ref.get();
                    if (waiting != null) PENDING.add(new Pending(level, waiting, true));
                }
            }
        }
    }

    @SubscribeEvent
    public static void unloaded(ChunkEvent.Unload event) {
        // An unloading chunk is no longer worth waiting for, so its parked entry, if any, is
        // dropped.
        if (event.getLevel() instanceof ServerLevel level && !WAITING.isEmpty()) {
            WAITING.remove(new Key(level, event.getChunk().m_7697_().m_45588_()));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // The work runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        releaseCollected();
        // Every 200 ticks, dead references are pruned and chunks whose neighbours are now resident
        // are queued. This catches neighbours that arrived without waking them through loaded.
        if (++waitingSweep >= 200) {
            waitingSweep = 0;
            for (Iterator<Map.Entry<Key, WeakReference<LevelChunk>>> it =
                    WAITING.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Key, WeakReference<LevelChunk>> e = it.next();
                LevelChunk waiting = e.getValue().get();
                if (waiting == null) it.remove();
                else if (CityApronVegetation.neighboursResident(e.getKey().level(), waiting.m_7697_())) {
                    it.remove();
                    PENDING.add(new Pending(e.getKey().level(), waiting, true));
                }
            }
        }
        // Read once per tick for the timing arrays; finish rereads the property for its own
        // counters.
        final boolean audit = Boolean.getBoolean("teldavo.city.audit");
        final long deadline = System.nanoTime() + TICK_BUDGET_NANOS;
        // limit is fixed from the queue size before polling, so an entry re-added in this tick is
        // not polled again within it. With 3 entries that are all re-added, each is tried once. A
        // non-empty queue always gets at least one entry processed, because the deadline is
        // checked only when processed > 0.
        for (int processed = 0, limit = Math.min(PENDING.size(), MAX_PER_TICK); processed < limit;
                processed++) {
            if (processed > 0 && System.nanoTime() >= deadline) break;
            Pending next = PENDING.poll();
            if (next == null) break;
            ChunkPos cp = next.chunk.m_7697_();
            // The entry is skipped when the level's chunk at this position is not this exact
            // instance.
            if (next.level.m_7726_().m_7131_(cp.f_45578_, cp.f_45579_) != next.chunk) continue;
            Receipt receipt = RESIDENT.get(next.chunk);
            // A receipt that was collected or cleared leaves nothing to do.
            if (receipt == null) continue;
            final var siteKey = new SiteKey(next.level, receipt.x, receipt.z, receipt.seed);
            CityFeature.Site site = SITES.get(siteKey);
            /// A site evicted from the cache is rebuilt from its receipt.
            if (site == null) {
                // The plan is recreated from the stored seed and kind, and the site is cached
                // again.
                site = new CityFeature.Site(receipt.x, receipt.z, receipt.ground, receipt.seed,
                        CityPlan.create(receipt.seed, receipt.kind), receipt.terrainWidth);
                SITES.put(siteKey, site);
            }
            if (!receipt.finished) {
                /// Finishing waits until the surrounding 3x3 chunks have completed features.
                if (!featuresReady(next.level, cp)) { PENDING.add(next); continue; }
                // Timing starts only when auditing.
                final long started = audit ? System.nanoTime() : 0L;
                finish(next.level, next.chunk, site);
                if (audit && auditFinishCount < AUDIT_FINISH_NANOS.length)
                    AUDIT_FINISH_NANOS[auditFinishCount++] = System.nanoTime() - started;
                // The finished flag is set only after finish returns.
                receipt = receipt.asFinished();
                // Writing the copy back is required, because the record is immutable; the local
                // variable also carries the flag into the vegetation step.
                RESIDENT.put(next.chunk, receipt);
                /// Mark the chunk dirty so the updated receipt gets saved.
                next.chunk.m_8092_(true);
            }
            // Vegetation can run in the same pass that finished the chunk, using the cleared
            // columns saved in the receipt.
            if (!receipt.vegetated) {
                final long started = audit ? System.nanoTime() : 0L;
                CityApronVegetation.Outcome outcome = CityApronVegetation.run(next.level, next.chunk, site,
                        receipt.cleared);
                // WAIT parks the chunk by coordinate and leaves the receipt unvegetated, so a
                // wake-up re-queues it. A second WAIT replaces the parked reference.
                if (outcome == CityApronVegetation.Outcome.WAIT) {
                    WAITING.put(new Key(next.level, cp.m_45588_()), new WeakReference<>(next.chunk));
                } else {
                    // Only runs that did not wait are timed.
                    if (audit && auditVegetationCount < AUDIT_VEGETATION_NANOS.length)
                        AUDIT_VEGETATION_NANOS[auditVegetationCount++] = System.nanoTime() - started;
                    RESIDENT.put(next.chunk, receipt.asVegetated());
                    next.chunk.m_8092_(true);
                }
            }
            /// Chunks re-queued only for vegetation are not populated again.
            if (!next.vegetationOnly) CityPopulation.onGeneratedChunk(next.level, site, cp);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing here keeps levels and chunks of a stopped server out of the static maps.
        clear();
        CityFeature.clearCaches();
    }

    /**
     * Empties every static map and queue, then drains markers already enqueued for collection so
     * none linger until the next tick.
     */
    public static void clear() { PENDING.clear(); WAITING.clear(); OCCUPANCY.clear();
        RECEIPTS.clear(); RESIDENT.clear(); SITES.clear(); releaseCollected(); }

    /// Authored cells of a city template, loaded once per level and asset.
    private static List<Authored> occupied(ServerLevel level, String asset) {
        // The first request for a level and asset reads the template from the level; orElseThrow
        // fails if the asset is absent. Later calls reuse the cached list.
        return OCCUPANCY.computeIfAbsent(level, ignored -> new HashMap<>()).computeIfAbsent(asset, id -> {
            StructureTemplate template = level.m_215082_()
                    .m_230407_(new ResourceLocation("teldavo_cultivation", "city/" + id)).orElseThrow();
            // The template is written into a compound so its blocks and palette lists can be read
            // directly.
            CompoundTag data = template.m_74618_(new CompoundTag());
            ListTag blocks = data.m_128437_("blocks", 10);
            ListTag palette = data.m_128437_("palette", 10);
            List<BlockState> states = new ArrayList<>(palette.size());
            // Palette entries are resolved against the level's block registry in index order,
            // matching the state index each block entry stores.
            for (int i = 0; i < palette.size(); i++)
                states.add(NbtUtils.m_247651_(
                        level.m_246945_(Registries.f_256747_), palette.m_128728_(i)));
            List<Authored> cells = new ArrayList<>(blocks.size());
            for (int i = 0; i < blocks.size(); i++) {
                ListTag p = blocks.m_128728_(i).m_128437_("pos", 3);
                // The block's state field indexes the palette list built above.
                BlockState state = states.get(blocks.m_128728_(i).m_128451_("state"));
                CompoundTag blockTag = blocks.m_128728_(i);
                // Positions stay relative to the template origin; finish rotates and places them.
                cells.add(new Authored(new BlockPos(p.m_128763_(0), p.m_128763_(1), p.m_128763_(2)),
                        state, blockTag.m_128425_("nbt", 10) ? blockTag.m_128469_("nbt").m_6426_() : null));
            }
            return cells;
        });
    }

    /**
     * Blocks in the Forge ores tag and the mod's jade ore count as natural ore.
     */
    private static boolean naturalOre(BlockState state) {
        return state.m_204336_(Tags.Blocks.ORES) || state.m_60713_(LingjieContent.JADE_ORE.get());
    }

    /**
     * Authored states in either of these two block tags may take the place of natural ore in an
     * authored cell.
     */
    private static boolean oreReplaceable(BlockState state) {
        return state.m_204336_(BlockTags.f_144266_) || state.m_204336_(BlockTags.f_144267_);
    }

    /**
     * Returns the chunk at x, z only when its reported status has reached the one required here;
     * otherwise returns null.
     */
    private static ChunkAccess completedFeatures(ServerLevel level, int x, int z) {
        LightChunk visible = level.m_7726_().m_6196_(x, z);
        if (visible instanceof ChunkAccess chunk && chunk.m_6415_().m_62427_(ChunkStatus.f_62322_))
            return chunk;
        return null;
    }

    /**
     * True only when all nine chunks of the 3x3 square centred on center pass completedFeatures;
     * the first one missing returns false.
     */
    private static boolean featuresReady(ServerLevel level, ChunkPos center) {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            if (completedFeatures(level, center.f_45578_ + dx, center.f_45579_ + dz) == null) return false;
        return true;
    }

    private static boolean supportedLever(ServerLevel level, BlockPos at, BlockState state) {
        // Direction from the lever to the block it hangs on: up for ceiling levers, down for floor
        // levers, and opposite the facing for wall levers.
        Direction attached = switch (state.m_61143_(LeverBlock.f_53179_)) {
            case CEILING -> Direction.UP;
            case FLOOR -> Direction.DOWN;
            case WALL -> state.m_61143_(LeverBlock.f_54117_).m_122424_();
        };
        BlockPos support = at.m_121945_(attached);
        // The support's own chunk must be ready, otherwise the lever is treated as unsupported.
        if (completedFeatures(level, support.m_123341_() >> 4, support.m_123343_() >> 4) == null) return false;
        // Read-only view over ready chunks: positions in chunks that are not ready read as air
        // with no block entity.
        BlockGetter view = new BlockGetter() {
            @Override public BlockState m_8055_(BlockPos pos) {
                ChunkAccess chunk = completedFeatures(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
                return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.m_8055_(pos);
            }
            @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
            @Override public BlockEntity m_7702_(BlockPos pos) {
                ChunkAccess chunk = completedFeatures(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
                return chunk instanceof LevelChunk full ? full.m_62954_().get(pos) : null;
            }
            @Override public int m_141928_() { return level.m_141928_(); }
            @Override public int m_141937_() { return level.m_141937_(); }
        };
        // Asks the support block about its face pointing back toward the lever.
        return view.m_8055_(support).m_60783_(view, support, attached.m_122424_());
    }

    private static void finish(ServerLevel level, LevelChunk chunk, CityFeature.Site site) {
        // cx and cz are the chunk's minimum block coordinates.
        final int cx = chunk.m_7697_().m_45604_(), cz = chunk.m_7697_().m_45605_();
        // Returns early when the chunk's 16x16 columns miss the site square. For example, with
        // site x = 100 and size 64 the site spans 100..163, so a chunk at cx = 160 overlaps and
        // one at cx = 164 does not.
        if (cx + 15 < site.x() || cx >= site.x() + site.size()
                || cz + 15 < site.z() || cz >= site.z() + site.size()) return;
        // The bit index is templateY * 256 + lz * 16 + lx, one bit per authored cell in this
        // chunk, with height counted from the site ground.
        final BitSet authored = new BitSet();
        // Keyed by world position, so a later template cell at the same spot replaces an earlier
        // claim.
        final Map<BlockPos, Authored> naturalRepairs = new HashMap<>();
        // The chunk expressed in site-local coordinates, inclusive at both ends, used to skip
        // pieces whose bounds miss it.
        final CityPlan.Rect clip = new CityPlan.Rect(cx - site.x(), cz - site.z(),
                cx + 15 - site.x(), cz + 15 - site.z());
        for (CityPlan.Piece piece : site.plan().pieces) {
            if (!piece.bounds().intersects(clip)) continue;
            final AssetCatalog.Asset info = AssetCatalog.ALL.get(piece.asset());
            for (Authored entry : occupied(level, piece.asset())) {
                final BlockPos p = entry.pos(); final int x = p.m_123341_(), z = p.m_123343_();
                // Rotates the cell by piece.turns quarter turns inside the asset footprint. For
                // example, with width 5, depth 3 and cell x = 1, z = 0, one turn gives rx = 2, rz
                // = 1, and two turns give rx = 3, rz = 2.
                final int rx = switch (piece.turns()) { case 1 -> info.depth() - 1 - z;
                    case 2 -> info.width() - 1 - x; case 3 -> z; default -> x; };
                final int rz = switch (piece.turns()) { case 1 -> x; case 2 -> info.depth() - 1 - z;
                    case 3 -> info.width() - 1 - x; default -> z; };
                // Converts to chunk-local columns; cells outside 0..15 belong to another chunk and
                // are skipped.
                final int lx = site.x() + piece.x() + rx - cx;
                final int lz = site.z() + piece.z() + rz - cz;
                if (lx < 0 || lx >= 16 || lz < 0 || lz >= 16) continue;
                // The bit is set before any state check, so every authored cell, air included, is
                // shielded from the clearing pass below.
                authored.set(p.m_123342_() * 256 + lz * 16 + lx);
                // World height is the site ground plus the template y.
                final BlockPos at = new BlockPos(cx + lx, site.ground() + p.m_123342_(), cz + lz);
                final BlockState got = chunk.m_8055_(at);
                // The authored state is rotated by the same number of quarter turns as its
                // position.
                final BlockState want = entry.state().m_60717_(Rotation.values()[piece.turns()]);
                /// Natural rock, ore and ground in an authored cell are queued for repair.
                if (got.m_60713_(Blocks.f_50079_) || naturalOre(got)
                        || got.m_60713_(Blocks.f_50599_)
                        || got.m_60713_(Blocks.f_50493_))
                    naturalRepairs.put(at, new Authored(at, want, entry.nbt()));
                else {
                    // Any other present block is left alone unless the authored state is leaves.
                    if (got.m_60795_()) {
                        /// Air keeps a claim only for an authored lever; otherwise it drops any earlier claim.
                        if (want.m_60713_(Blocks.f_50164_)) naturalRepairs.put(at,
                                new Authored(at, want, entry.nbt()));
                        else naturalRepairs.remove(at);
                        continue;
                    }
                    /// Authored leaves replaced by decayable leaves or logs are put back.
                    if (!(want.m_60734_() instanceof LeavesBlock)) continue;
                    // Present leaves with the checked property false, or blocks in the tag tested
                    // next, are overwritten with the authored leaves.
                    if ((got.m_60734_() instanceof LeavesBlock
                            && !got.m_61143_(LeavesBlock.f_54419_))
                            || got.m_204336_(BlockTags.f_13106_)) {
                        level.m_7731_(at, want, 18);
                        if (Boolean.getBoolean("teldavo.city.audit")) restoredAuthoredLeaves++;
                    }
                }
            }
        }
        // A repair applies in three cases: forest rock where the template wants something else,
        // natural ore where the template wants an ore-replaceable block, or one of the listed
        // ground blocks where the template wants a matching ground state.
        for (Authored repair : naturalRepairs.values()) {
            BlockState got = chunk.m_8055_(repair.pos());
            boolean forestRock = got.m_60713_(Blocks.f_50079_)
                    && !repair.state().m_60713_(Blocks.f_50079_);
            boolean ore = naturalOre(got) && oreReplaceable(repair.state());
            boolean anchor = got.m_60713_(Blocks.f_50599_)
                    && (repair.state().m_60713_(Blocks.f_50440_)
                    || repair.state().m_60713_(Blocks.f_50493_))
                    || got.m_60713_(Blocks.f_50493_)
                    && repair.state().m_60713_(Blocks.f_50440_);
            // Nothing is written when the block already matches, and block-entity data is restored
            // only when the set call reports success.
            if ((forestRock || ore || anchor) && !got.equals(repair.state())
                    && level.m_7731_(repair.pos(), repair.state(), 18)) {
                /// Restore the authored block entity data at the repaired position.
                if (repair.nbt() != null) {
                    var entity = level.m_7702_(repair.pos());
                    if (entity != null) {
                        // The stored coordinates are overwritten with the repair position, so the
                        // loaded data names this world spot.
                        CompoundTag data = repair.nbt().m_6426_();
                        data.m_128405_("x", repair.pos().m_123341_());
                        data.m_128405_("y", repair.pos().m_123342_());
                        data.m_128405_("z", repair.pos().m_123343_());
                        entity.m_142466_(data);
                        entity.m_6596_();
                    }
                }
                // Each repair is counted once: as forest rock first, then as ore, otherwise as
                // ground.
                if (Boolean.getBoolean("teldavo.city.audit")) {
                    if (forestRock) repairedForestRockBlocks++;
                    else if (ore) restoredAuthoredOres++;
                    else restoredAuthoredGround++;
                }
            }
        }
        /// Levers go in after the other repairs, and only where their support holds them.
        for (Authored repair : naturalRepairs.values()) {
            // A lever is placed only if its spot is still air and supportedLever passes. Running
            // after the repairs lets a block repaired above serve as its support.
            if (!repair.state().m_60713_(Blocks.f_50164_)
                    || !chunk.m_8055_(repair.pos()).m_60795_()
                    || !supportedLever(level, repair.pos(), repair.state())) continue;
            if (level.m_7731_(repair.pos(), repair.state(), 18)
                    && Boolean.getBoolean("teldavo.city.audit")) restoredAuthoredAttachments++;
        }
        // Reused across the column loops instead of building one position per block.
        final BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            int worldX = cx + x, worldZ = cz + z;
            // Columns outside the site square are skipped; inside it, lx and lz are site-local.
            if (worldX < site.x() || worldX > site.x() + site.size() - 1
                    || worldZ < site.z() || worldZ > site.z() + site.size() - 1) continue;
            int lx = worldX - site.x(), lz = worldZ - site.z();
            /// Road cells not covered by a template get their surface back where natural terrain took them.
            if (site.plan().roadAt(lx, lz) && !authored.get(z * 16 + x)) {
                // Road repair looks only at the ground-level block, and the authored check uses
                // template layer 0.
                mutable.m_122178_(worldX, site.ground(), worldZ);
                BlockState road = chunk.m_8055_(mutable);
                // The wanted surface comes from the plan for this site-local cell.
                BlockState target = CityFeature.surfaceAt(site.plan(), lx, lz).m_49966_();
                // The present block counts as replaceable if it is in any of these tags or is one
                // of the two listed blocks, or if it is among the generated blocks checked next.
                boolean surface = (road.m_204336_(BlockTags.f_13061_)
                                || road.m_204336_(BlockTags.f_144262_)
                                || road.m_204336_(BlockTags.f_144258_)
                                || road.m_204336_(BlockTags.f_144264_)
                                || road.m_204336_(BlockTags.f_13043_)
                                || road.m_204336_(BlockTags.f_144260_)
                                || road.m_204336_(BlockTags.f_144263_)
                                || road.m_204336_(BlockTags.f_144261_)
                                || road.m_204336_(BlockTags.f_144259_))
                        || road.m_60713_(Blocks.f_152598_) || road.m_60713_(Blocks.f_152599_);
                boolean generatedAbove = road.m_60713_(Blocks.f_50493_)
                        || road.m_60713_(Blocks.f_49994_) || road.m_60713_(Blocks.f_50079_)
                        || naturalOre(road);
                // Only a differing block is rewritten, so a road that is already correct costs a
                // single read.
                if (!road.equals(target) && (surface || generatedAbove)) {
                    level.m_7731_(mutable, target, 18);
                    if (road.m_60713_(Blocks.f_50079_) && Boolean.getBoolean("teldavo.city.audit"))
                        repairedForestRockBlocks++;
                    if (Boolean.getBoolean("teldavo.city.audit")) repairedRoadBlocks++;
                }
            }
            /// Clear forest rock and plants above the ground in cells no template owns.
            int top = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z) + 1;
            // Scans from one block above ground to one block above the column's surface heightmap,
            // skipping cells a template claimed at that height.
            for (int y = site.ground() + 1; y <= top; y++) {
                // For example, with ground 70, y = 73 tests bit 3 * 256 + z * 16 + x.
                if (authored.get((y - site.ground()) * 256 + z * 16 + x)) continue;
                mutable.m_122178_(worldX, y, worldZ);
                BlockState existing = chunk.m_8055_(mutable);
                Block block = existing.m_60734_();
                // Forest rock above ground in an unclaimed cell becomes air.
                if (existing.m_60713_(Blocks.f_50079_)) {
                    level.m_7731_(mutable, Blocks.f_50016_.m_49966_(), 18);
                    if (Boolean.getBoolean("teldavo.city.audit")) repairedForestRockBlocks++;
                }
                else if (existing.m_204336_(BlockTags.f_13035_)
                        || existing.m_204336_(BlockTags.f_13106_)
                        || block instanceof BushBlock || block instanceof VineBlock
                        || block instanceof HugeMushroomBlock || block instanceof SnowLayerBlock) {
                    // Blocks in either tag, plus bushes, vines, huge mushroom blocks and snow
                    // layers, are cleared the same way.
                    level.m_7731_(mutable, Blocks.f_50016_.m_49966_(), 18);
                    if (Boolean.getBoolean("teldavo.city.audit")) removedVegetation++;
                }
            }
        }
        // Counted once per chunk that reached the end of finish; chunks outside the site returned
        // earlier and are not counted.
        if (Boolean.getBoolean("teldavo.city.audit")) finalizedChunks++;
    }
}
