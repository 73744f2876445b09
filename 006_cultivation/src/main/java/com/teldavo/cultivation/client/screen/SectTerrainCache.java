/*
 * Keeps up to eight terrain map textures, each around a sect core, and fills them in over client
 * ticks. At the end of each tick, world() drops all entries if the level has changed. While
 * SectCoreScreen is not open, discover scans the 9×9 chunks around the player, section by section,
 * for the lower half of a core and calls acquire for it. Then the entry nearest the player gets
 * one survey step within what is left of a 0.8 ms budget; incomplete entries win over complete
 * ones. Entries create their GPU texture lazily and upload it again only after a step has changed
 * pixels.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.teldavo.cultivation.block.SectCoreBlock;
import com.teldavo.cultivation.registry.ModBlocks;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 在客户端缓存玩家附近宗门核心周围的地形图。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class SectTerrainCache {
    /**
     * 208 blocks is 13 chunks; acquire puts the origin 6 chunks before the core's chunk, so that
     * chunk sits in the middle, and 104 in tick is half of this.
     */
    private static final int SIZE = 208;
    private static final int LIMIT = 8;
    /**
     * Access-ordered, so iteration starts at the least recently used entry and the get in acquire
     * counts as a use; keys are the core's packed chunk position, so cores in one chunk share a
     * map.
     */
    private static final LinkedHashMap<Long, Entry> MAPS = new LinkedHashMap<>(16, 0.75F, true);
    private static ClientLevel world;
    /**
     * chunkCursor (0 to 80), sectionCursor, blockCursor (0 to 4095) and scanChunk keep discover's
     * place between ticks; Long.MIN_VALUE in scanChunk means no chunk is in progress.
     */
    private static int chunkCursor;
    private static int sectionCursor;
    private static int blockCursor;
    private static long scanChunk = Long.MIN_VALUE;
    private static long lastNanos;

    private SectTerrainCache() {
    }

    public static final class Entry {
        final int x;
        final int z;
        final SectTerrainSurvey survey;
        final NativeImage pixels;
        DynamicTexture gpu;
        ResourceLocation id;
        boolean dirty;

        Entry(int x, int z) {
            this.x = x;
            this.z = z;
            this.survey = new SectTerrainSurvey(x, z, SIZE);
            // The image starts filled with the same colour the survey uses for blank map colours,
            // so unscanned areas match.
            this.pixels = new NativeImage(SIZE, SIZE, false);
            this.pixels.m_84997_(0, 0, SIZE, SIZE, 0xFFB8A899);
        }

        public boolean complete() {
            return survey.complete();
        }

        /**
         * The first call wraps pixels in a DynamicTexture and registers it under an id made from
         * "sect_cached_survey"; later calls upload again only when dirty is set.
         */
        public ResourceLocation texture() {
            if (gpu == null) {
                gpu = new DynamicTexture(pixels);
                id = Minecraft.m_91087_().m_91097_().m_118490_("sect_cached_survey", gpu);
                dirty = false;
            } else if (dirty) {
                gpu.m_117985_();
                dirty = false;
            }
            return id;
        }

        /**
         * Once an id exists the DynamicTexture holds pixels, so the id is handed to the texture
         * manager; before that the image is closed here directly.
         */
        void close() {
            if (id != null) {
                Minecraft.m_91087_().m_91097_().m_118513_(id);
            } else {
                pixels.close();
            }
        }
    }

    private static void world(ClientLevel level) {
        // Only a change of level clears state, and a change to null counts; all textures are
        // closed and the scan cursors reset so stale chunk keys are not resumed.
        if (world == level) {
            return;
        }
        MAPS.values().forEach(Entry::close);
        MAPS.clear();
        world = level;
        blockCursor = 0;
        sectionCursor = 0;
        chunkCursor = 0;
        scanChunk = Long.MIN_VALUE;
    }

    public static Entry acquire(ClientLevel level, BlockPos core) {
        world(level);
        // E.g. a core at x=100, z=-40 is in chunk (6, -3), and the new entry below has origin ((6
        // - 6) << 4, (-3 - 6) << 4) = (0, -144), since - binds tighter than <<.
        long key = ChunkPos.m_45589_(core.m_123341_() >> 4, core.m_123343_() >> 4);
        Entry cached = MAPS.get(key);
        if (cached != null) {
            return cached;
        }
        // The least recently used entry is closed before it is removed, so its texture or image is
        // released.
        while (MAPS.size() >= LIMIT) {
            Iterator<Map.Entry<Long, Entry>> it = MAPS.entrySet().iterator();
            Map.Entry<Long, Entry> entry = it.next();
            entry.getValue().close();
            it.remove();
        }
        Entry entry = new Entry((core.m_123341_() >> 4) - 6 << 4,
                (core.m_123343_() >> 4) - 6 << 4);
        MAPS.put(key, entry);
        return entry;
    }

    public static int cachedMaps() {
        return MAPS.size();
    }

    public static long lastWorkNanos() {
        return lastNanos;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        world(mc.f_91073_);
        if (world == null || mc.f_91074_ == null || mc.m_91104_()) {
            return;
        }
        long began = System.nanoTime();
        // Discovery must end 0.5 ms before the deadline, which leaves time for the survey step.
        long deadline = began + 800_000L;
        if (!(mc.f_91080_ instanceof SectCoreScreen)) {
            discover(deadline - 500_000L);
        }
        Entry selected = null;
        double best = Double.MAX_VALUE;
        for (Entry e : MAPS.values()) {
            // Distance is squared and measured at the player's own height, so only horizontal
            // distance counts; 16,384 is 128², so map centres more than 128 blocks away are
            // ignored.
            double d = mc.f_91074_.m_20275_(e.x + 104D, mc.f_91074_.m_20186_(), e.z + 104D);
            // Incomplete entries have a million subtracted, so any incomplete entry in range beats
            // every complete one.
            if (d < 16_384D && (!e.complete() ? d - 1_000_000D : d) < best) {
                best = !e.complete() ? d - 1_000_000D : d;
                selected = e;
            }
        }
        if (selected != null && System.nanoTime() < deadline) {
            // |= keeps dirty set until texture() uploads, even if a later step changes nothing.
            selected.dirty |= selected.survey.tick(world, selected.pixels, deadline);
        }
        lastNanos = System.nanoTime() - began;
    }

    private static void discover(long deadline) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        int reads = 0;
        // Each pass reads at most one block or tests one section, and there are at most 512 passes
        // per call.
        while (System.nanoTime() < deadline && reads++ < 512) {
            // The cursor maps to offsets from -4 to 4; e.g. cursor 40 is the player's own chunk.
            int cx = (player.m_146903_() >> 4) + chunkCursor % 9 - 4;
            int cz = (player.m_146907_() >> 4) + chunkCursor / 9 - 4;
            long key = ChunkPos.m_45589_(cx, cz);
            // When the cursor's chunk changes, including when the player moves, the section and
            // block scan restarts.
            if (key != scanChunk) {
                scanChunk = key;
                blockCursor = 0;
                sectionCursor = 0;
            }
            LevelChunk chunk = world.m_7726_().m_7587_(cx, cz, ChunkStatus.f_62326_, false);
            // Moves on when the chunk is not loaded, already has a map, or every section has been
            // scanned.
            if (chunk == null || MAPS.containsKey(key) || sectionCursor >= world.m_151559_()) {
                chunkCursor = (chunkCursor + 1) % 81;
                scanChunk = Long.MIN_VALUE;
                continue;
            }
            LevelChunkSection section = chunk.m_183278_(sectionCursor);
            // 区段中没有宗门核心时整段跳过，避免逐个读取 4096 个方块。
            if (blockCursor == 0 && !section.m_63002_(s -> s.m_60713_(ModBlocks.SECT_CORE.get()))) {
                sectionCursor++;
                continue;
            }
            // i holds x in its low 4 bits, z in the next 4 and y in the top 4; e.g. 291 gives x=3,
            // z=2, y=1.
            int i = blockCursor++;
            int x = i & 15;
            int z = (i >> 4) & 15;
            int y = i >> 8;
            BlockState state = section.m_62982_(x, y, z);
            // Only the half whose UPPER is false starts a map. On the next call this chunk's key
            // is in MAPS, so the scan moves on.
            if (state.m_60713_(ModBlocks.SECT_CORE.get())
                    && !state.m_61143_(SectCoreBlock.UPPER)) {
                acquire(world, new BlockPos((cx << 4) + x,
                        world.m_151568_(sectionCursor) * 16 + y,
                        (cz << 4) + z));
                return;
            }
            if (blockCursor >= 4096) {
                sectionCursor++;
                blockCursor = 0;
            }
        }
    }
}
