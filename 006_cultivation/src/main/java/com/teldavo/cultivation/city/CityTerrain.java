/*
 * Reshapes the natural terrain around city sites and keeps a snapshot of the untouched ground so
 * the reshaping can be redone. capture records each affected chunk's natural floor height, floor
 * block and water height into a weak map keyed by chunk, and the save and load handlers carry that
 * snapshot through chunk NBT. read turns a snapshot back into per-column Ground values for
 * placeColumn, which blends each column from the site's ground level back to its natural height
 * and resurfaces it with noise patches and gate roads. preventsTree applies the same height blend,
 * through a per-level cache of sampled heights, to refuse trees on reshaped ground.
 */
package com.teldavo.cultivation.city;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CityTerrain {
    /**
     * Default blend width used by the four-argument height overload and, plus 64, as the search
     * margin in capture.
     */
    public static final int WIDTH = 64;
    public static final int LEGACY_WIDTH = 16;
    /**
     * Key under which a chunk's snapshot is stored inside its saved NBT.
     */
    private static final String TAG = "XiaoxiangCityTerrain356";
    /**
     * Weak keys let an entry disappear once its chunk object is no longer referenced; the
     * synchronized wrapper guards access from several world-generation threads.
     */
    private static final Map<ChunkAccess, CompoundTag> SURFACES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ServerLevel, Map<Long, Integer>> TREE_HEIGHTS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * height is the OCEAN_FLOOR_WG height, surface is the block at that height, and water is the
     * WORLD_SURFACE_WG height if water lies there, otherwise Integer.MIN_VALUE.
     */
    public record Ground(int height, BlockState surface, int water) {}

    private CityTerrain() {}

    /**
     * Euclidean distance from an offset to a square footprint covering offsets 0 to size-1 on each
     * axis, so any point inside gives 0; with size 10, dx 12 and dz -3, each axis excess is 3,
     * giving about 4.24.
     */
    public static double distance(int dx, int dz, int size) {
        return Math.hypot(Math.max(0, Math.max(-dx, dx - size + 1)), Math.max(0, Math.max(-dz, dz - size + 1)));
    }

    public static int height(int start, int end, double distance) {
        return height(start, end, distance, WIDTH);
    }

    /**
     * Smoothstep blend that keeps start within 2 blocks of the footprint and reaches end at width;
     * with start 70, end 64, width 64 and distance 33, fraction 0.5 gives smooth 0.5 and height
     * 67.
     */
    public static int height(int start, int end, double distance, int width) {
        double fraction = Math.max(0.0, Math.min(1.0, (distance - 2.0) / (width - 2)));
        double smooth = fraction * fraction * (3.0 - 2.0 * fraction);
        return (int) Math.round(start + (end - start) * smooth);
    }

    private static double random(long seed, int x, int z) {
        // Hashes the seed and cell coordinates, keeps the top 53 bits and scales by 2^-53, giving
        // a value in [0, 1).
        return (CityGrid.mix(seed ^ x * 341873128712L ^ z * 132897987541L) >>> 11) * (1.0 / 9007199254740992.0);
    }

    /**
     * Value noise on 5-block cells with smoothstep-weighted bilinear blending; floorDiv and
     * floorMod keep it continuous across zero, so x = -1 falls in cell -1 with fx 0.8.
     */
    private static double patch(long seed, int x, int z) {
        int cx = Math.floorDiv(x, 5), cz = Math.floorDiv(z, 5);
        double fx = Math.floorMod(x, 5) / 5.0, fz = Math.floorMod(z, 5) / 5.0;
        fx = fx * fx * (3.0 - 2.0 * fx);
        fz = fz * fz * (3.0 - 2.0 * fz);
        double noiseAX = random(seed, cx, cz) * (1.0 - fx) + random(seed, cx + 1, cz) * fx;
        double noiseBX = random(seed, cx, cz + 1) * (1.0 - fx) + random(seed, cx + 1, cz + 1) * fx;
        return noiseAX * (1.0 - fz) + noiseBX * fz;
    }

    /**
     * Only soil-like or sand-tagged blocks are replaced; influence falls linearly from 1 at the
     * footprint to 0 at distance 24, so outside that only road columns can change.
     */
    public static BlockState surface(long seed, int x, int z, double distance, BlockState original, boolean road) {
        double noise = patch(seed, x, z);
        double influence = Math.max(0.0, 1.0 - distance / 24.0);
        boolean sandy = original.m_204336_(BlockTags.f_13029_);
        Block sandstone = original.m_60713_(Blocks.f_49993_)
                ? Blocks.f_50394_ : Blocks.f_50062_;
        boolean soil = original.m_60713_(Blocks.f_50440_)
                || original.m_60713_(Blocks.f_50493_)
                || original.m_60713_(Blocks.f_50546_)
                || original.m_60713_(Blocks.f_50599_)
                || original.m_60713_(Blocks.f_152549_);
        if (!soil && !sandy) return original;
        // The road threshold shrinks with distance, for example 0.78 - 20 * 0.012 = 0.54 at
        // distance 20, so paths break up as they leave the city.
        if (road && distance < 28.0 && noise < 0.78 - distance * 0.012) {
            return (sandy ? sandstone : noise < 0.34 ? Blocks.f_49994_
                    : Blocks.f_50546_).m_49966_();
        }
        // The bands below compare the same noise to rising fractions of influence; at distance 12
        // influence is 0.5, so noise 0.2 skips 0.16 and lands in the 0.265 band.
        if (noise < influence * 0.32) return (sandy ? sandstone : Blocks.f_50069_).m_49966_();
        if (noise < influence * 0.53) return sandy ? original : Blocks.f_49994_.m_49966_();
        if (!sandy && noise < influence * 0.87)
            return (noise < influence * 0.70 ? Blocks.f_50546_ : Blocks.f_50493_).m_49966_();
        return original;
    }

    /**
     * Chooses the block placed under a surface; placeColumn passes subsurface true more than 3
     * blocks below the surface, and sand-type surfaces map to sandstone at every depth.
     */
    public static BlockState fill(BlockState surface, boolean subsurface) {
        if (surface.m_60713_(Blocks.f_49993_)) return Blocks.f_50394_.m_49966_();
        if (surface.m_204336_(BlockTags.f_13029_) || surface.m_60713_(Blocks.f_50062_))
            return Blocks.f_50062_.m_49966_();
        if (subsurface) return Blocks.f_50069_.m_49966_();
        if (surface.m_60713_(Blocks.f_50440_) || surface.m_60713_(Blocks.f_50599_)
                || surface.m_60713_(Blocks.f_50195_) || surface.m_60713_(Blocks.f_50546_)
                || surface.m_60713_(Blocks.f_152549_)) return Blocks.f_50493_.m_49966_();
        return surface.m_60713_(Blocks.f_49994_) ? Blocks.f_50069_.m_49966_() : surface;
    }

    /**
     * Only applies during generation in a WorldGenRegion, and only where natural terrain is
     * allowed, so other callers always get false.
     */
    public static boolean preventsTree(WorldGenLevel level, BlockPos origin) {
        if (!(level instanceof WorldGenRegion generated)) return false;
        ServerLevel server = generated.m_6018_();
        int x = origin.m_123341_(), z = origin.m_123343_();
        if (!CityFeature.allowedDimension(server)
                || !CityGenerationPolicy.naturalTerrain(server, x, z)) return false;
        for (CityFeature.Site site : CityFeature.intersecting(server, x, z, x, z, 138)) {
            // Sites farther than the terrain width plus the 10-block sampling reach are skipped
            // before sampling.
            if (distance(x - site.x(), z - site.z(), site.size())
                    >= site.terrainWidth() + 10) continue;
            // Sample a coarse grid around the tree root for reshaped terrain
            for (int dx = -10; dx <= 10; dx += 5) {
                for (int dz = -10; dz <= 10; dz += 5) {
                    int cx = x + dx, cz = z + dz;
                    double distance = distance(cx - site.x(), cz - site.z(), site.size());
                    // Columns within 8 of the footprint are rebuilt by placeColumn even at natural
                    // height, so they always block the tree.
                    if (distance <= 8.0) return true;
                    if (distance >= site.terrainWidth()) continue;
                    int natural = treeHeight(server, cx, cz);
                    // A sample whose blended height differs from its cached natural height means
                    // the ground there will be moved.
                    if (height(site.ground(), natural, distance,
                            site.terrainWidth()) != natural) return true;
                }
            }
        }
        return false;
    }

    /**
     * Snaps to a 4-block grid so nearby samples share one CityFeature.height lookup.
     */
    private static int treeHeight(ServerLevel level, int x, int z) {
        int startX = Math.floorDiv(x, 4) * 4;
        int startZ = Math.floorDiv(z, 4) * 4;
        Map<Long, Integer> cache;
        // The outer lock only covers creating the per-level cache, so the height lookup itself
        // runs under the per-level lock alone.
        synchronized (TREE_HEIGHTS) {
            // Access-ordered LRU cache per level
            cache = TREE_HEIGHTS.computeIfAbsent(level, ignored ->
                    new LinkedHashMap<Long, Integer>(256, .75F, true) {
                        @Override protected boolean removeEldestEntry(
                                Map.Entry<Long, Integer> eldest) { return size() > 32768; }
                    });
        }
        synchronized (cache) {
            // Packs the x coordinate into the high 32 bits and z into the low 32 bits; masking z
            // keeps a negative z from flipping the high bits.
            return cache.computeIfAbsent((long) startX << 32 ^ startZ & 0xffffffffL,
                    ignored -> CityFeature.height(level, startX, startZ));
        }
    }

    /**
     * natural must come from the untouched snapshot for this column, and exits supplies gates
     * whose paths may cross it.
     */
    static void placeColumn(WorldGenLevel level, CityFeature.Site site, int x, int z,
                            Ground natural, List<CitySites.Exit> exits) {
        double distance = distance(x - site.x(), z - site.z(), site.size());
        if (distance >= site.terrainWidth()) return;
        int height = height(site.ground(), natural.height, distance, site.terrainWidth());
        boolean road = false;
        // Columns in front of a gate within the road's half-width get a path surface
        for (CitySites.Exit exit : exits) {
            int dx = x - exit.gate().m_123341_(), dz = z - exit.gate().m_123343_();
            // forward projects the offset onto the gate's facing and side measures the
            // perpendicular offset; with facing (1, 0), dx 5 and dz -2 give forward 5 and side 2,
            // so the column is road.
            int forward = dx * exit.facing().m_122429_() + dz * exit.facing().m_122431_();
            int side = Math.abs(dx * exit.facing().m_122431_() - dz * exit.facing().m_122429_());
            if (forward >= 0 && side <= 3) { road = true; break; }
        }
        BlockState surface = surface(site.seed(), x, z, distance, natural.surface, road);
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        // Beyond 8 blocks with unchanged height only the surface block is swapped, and only if it
        // still matches the captured natural block.
        if (height == natural.height && distance > 8.0) {
            position.m_122178_(x, height, z);
            BlockState original = level.m_8055_(position);
            if (original.equals(natural.surface) && !original.equals(surface))
                level.m_7731_(position, surface, 18);
            return;
        }
        // Clears at least 32 blocks above the new height, or up to the current generation surface,
        // capped at the top buildable y.
        int top = Math.min(level.m_151558_() - 1, Math.max(
                height + 32, level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) + 1));
        for (int y = height + 1; y <= top; y++) {
            position.m_122178_(x, y, z);
            // Columns up to the recorded water height get the water state instead of air, so
            // lowered ground stays filled where water was.
            BlockState air = y <= natural.water
                    ? Blocks.f_49990_.m_49966_() : Blocks.f_50016_.m_49966_();
            if (!level.m_8055_(position).equals(air)) level.m_7731_(position, air, 18);
        }
        // The top 3 blocks below the surface are always rewritten; deeper down the fill stops at
        // the first block that passes the state test and holds no fluid.
        for (int y = height - 1; y >= level.m_141937_(); y--) {
            position.m_122178_(x, y, z);
            BlockState original = level.m_8055_(position);
            if (y < height - 3 && original.m_60804_(level, position)
                    && original.m_60819_().m_76178_()) break;
            level.m_7731_(position, fill(surface, y < height - 3), 18);
        }
        // The surface block is written last so the fill loop cannot overwrite it.
        level.m_7731_(position.m_122178_(x, height, z), surface, 18);
    }

    /**
     * Checks only the chunk's four corners and captures when one lies outside the footprint but
     * within the terrain width.
     */
    public static void capture(WorldGenRegion region, ChunkAccess chunk) {
        ServerLevel level = region.m_6018_();
        ChunkPos pos = chunk.m_7697_();
        int minX = pos.m_45604_(), minZ = pos.m_45605_();
        if (!CityFeature.allowedDimension(level)
                || !CityGenerationPolicy.naturalTerrain(level, minX, minZ)) return;
        boolean capture = false;
        for (CityFeature.Site site : CityFeature.intersecting(
                level, minX, minZ, minX + 15, minZ + 15, WIDTH + 64)) {
            for (int dx : new int[]{0, 15}) for (int dz : new int[]{0, 15}) {
                double distance = distance(minX + dx - site.x(),
                        minZ + dz - site.z(), site.size());
                if (distance > 0 && distance < site.terrainWidth()) capture = true;
            }
        }
        if (capture) {
            SURFACES.put(chunk, encode(chunk));
            CityFeature.reject("terrain surface captured");
        }
    }

    /**
     * Columns are indexed as localZ * 16 + localX and floor blocks are stored as indices into a
     * de-duplicated palette.
     */
    private static CompoundTag encode(ChunkAccess chunk) {
        int[] heights = new int[256], indices = new int[256], water = new int[256];
        var paletteList = new ArrayList<BlockState>();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        int minX = chunk.m_7697_().m_45604_(), minZ = chunk.m_7697_().m_45605_();
        for (int localX = 0; localX < 16; localX++) for (int localZ = 0; localZ < 16; localZ++) {
            int index = localZ * 16 + localX;
            int floor = chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR_WG, localX, localZ);
            heights[index] = floor;
            int surface = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE_WG, localX, localZ);
            // A column records a water height only when the block at its world surface holds
            // water, so placeColumn keeps air elsewhere.
            water[index] = chunk.m_8055_(position.m_122178_(minX + localX, surface, minZ + localZ))
                    .m_60819_().m_205070_(FluidTags.f_13131_) ? surface : Integer.MIN_VALUE;
            BlockState state = chunk.m_8055_(position.m_122178_(minX + localX, floor, minZ + localZ));
            int palette = paletteList.indexOf(state);
            if (palette < 0) { palette = paletteList.size(); paletteList.add(state); }
            indices[index] = palette;
        }
        CompoundTag data = new CompoundTag();
        data.m_128385_("Heights", heights);
        data.m_128385_("Indices", indices);
        data.m_128385_("Water", water);
        var palette = new ListTag();
        for (BlockState state : paletteList) palette.add(NbtUtils.m_129202_(state));
        data.m_128365_("Palette", palette);
        return data;
    }

    /**
     * Without a stored snapshot the chunk is encoded as it is now, which may already include
     * changes made after generation began.
     */
    static Ground[] read(WorldGenLevel level, ChunkAccess chunk) {
        CompoundTag data = SURFACES.get(chunk);
        if (data == null) { data = encode(chunk); CityFeature.reject("terrain surface fallback"); }
        else CityFeature.reject("terrain surface restored");
        int[] heights = data.m_128465_("Heights"), indices = data.m_128465_("Indices");
        int[] water = data.m_128465_("Water");
        var paletteTag = data.m_128437_("Palette", 10);
        var palette = new ArrayList<BlockState>();
        for (Tag entry : paletteTag)
            palette.add(NbtUtils.m_247651_(
                    level.m_246945_(Registries.f_256747_), (CompoundTag) entry));
        // Wrong array lengths or an empty palette mean the snapshot cannot be used, so it is
        // rejected outright.
        if (heights.length != 256 || indices.length != 256 || water.length != 256 || palette.isEmpty())
            throw new IllegalStateException("Invalid city terrain snapshot");
        Ground[] result = new Ground[256];
        for (int index = 0; index < 256; index++)
            result[index] = new Ground(heights[index], palette.get(indices[index]), water[index]);
        return result;
    }

    /**
     * Drops the snapshot so it is no longer saved with the chunk.
     */
    static void release(ChunkAccess chunk) { SURFACES.remove(chunk); }

    @SubscribeEvent
    public static void save(ChunkDataEvent.Save event) {
        CompoundTag data = SURFACES.get(event.getChunk());
        // Removing the key when no snapshot exists keeps the chunk from carrying stale terrain
        // data.
        if (data != null) event.getData().m_128365_(TAG, data.m_6426_());
        else event.getData().m_128473_(TAG);
    }

    @SubscribeEvent
    public static void load(ChunkDataEvent.Load event) {
        // Type 10 is the NBT compound tag, so only a compound stored under TAG is restored.
        if (event.getData().m_128425_(TAG, 10))
            SURFACES.put(event.getChunk(), event.getData().m_128469_(TAG).m_6426_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent ignored) {
        // Both maps are cleared so nothing from one server run is carried into the next.
        SURFACES.clear();
        TREE_HEIGHTS.clear();
    }
}
