/*
 * World-generation feature that draws pieces of nearby floating-sect structure starts into the
 * chunk being decorated, only in the overworld and only when structures are enabled. For this
 * chunk it asks the floating_sect random-spread placement for the start chunk of this cell and the
 * eight cells around it. It keeps starts 9 to 28 chunks away and skips those that remember
 * recorded for older saved sites. It builds each start once, caches it, and places every piece
 * whose box meets this chunk. A schema-marked site with a piece placed here is queued with
 * FloatingSectRuntime.
 */
package com.teldavo.cultivation.worldgen.floating;

import com.mojang.serialization.Codec;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

public final class SkySectOutskirtsFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Pairs the level with the packed start-chunk long, so equal chunks in different levels cache
     * separately.
     */
    private record Key(ServerLevel level, long chunk) {}
    /**
     * Access-ordered LinkedHashMap whose removeEldestEntry drops the least recently used start
     * once more than 256 are held.
     */
    private static final Map<Key, StructureStart> STARTS = Collections.synchronizedMap(
            new LinkedHashMap<Key, StructureStart>(128, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Key, StructureStart> entry) {
                    return size() > 256;
                }
            });
    /**
     * Unlike STARTS, this set is never trimmed; only clear empties it.
     */
    private static final Set<Key> LEGACY = ConcurrentHashMap.newKeySet();
    private static final ResourceLocation ID = new ResourceLocation("teldavo_cultivation", "floating_sect");

    public SkySectOutskirtsFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    public static void clear() {
        STARTS.clear();
        LEGACY.clear();
    }

    // Sites saved before schema 4 mark their start chunk so the outskirts pass skips them.
    public static void remember(ServerLevel level, CompoundTag site) {
        // Sites of schema 4 or newer are not recorded.
        if (site.m_128451_("SkySchema") >= 4) return;
        BlockPos origin = BlockPos.m_122022_(site.m_128454_("Origin"));
        // A modern saved site stores the main island's origin; subtracting that island's relative
        // origin, regenerated from the seed, recovers the layout anchor. An empty regenerated tag
        // reads Origin as 0 and leaves origin unchanged.
        if (SkySectPlan.modern(site)) {
            CompoundTag relative = SkySectPlan.savedLayout(site.m_128454_("Seed"), site.m_128451_("SkySchema"));
            origin = origin.m_121996_(BlockPos.m_122022_(relative.m_128454_("Origin")));
        } else {
            origin = origin.m_7918_(52, 0, 44);
        }
        LEGACY.add(new Key(level, new ChunkPos(origin).m_45588_()));
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel world = context.m_159774_();
        ServerLevel level = world.m_6018_();
        if (level.m_46472_() != Level.f_46428_ || !level.m_7654_().m_129910_()
                .m_246337_().m_247749_()) return false;
        // Both the structure set and the structure must be registered under the same id, or the
        // feature places nothing.
        StructureSet set = world.m_9598_().m_175515_(Registries.f_256998_).m_7745_(ID);
        if (set == null || !(set.f_210004_() instanceof RandomSpreadStructurePlacement placement)) return false;
        Structure structure = world.m_9598_().m_175515_(Registries.f_256944_).m_7745_(ID);
        if (!(structure instanceof FloatingSectStructure)) return false;
        ChunkPos chunk = new ChunkPos(context.m_159777_());
        int spacing = placement.m_205003_();
        boolean placed = false;
        // Sampling neighbouring cells lets a start that belongs to another placement cell still
        // reach this chunk.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            ChunkPos startChunk = placement.m_227008_(world.m_7328_(),
                    chunk.f_45578_ + dx * spacing, chunk.f_45579_ + dz * spacing);
            // Chebyshev distance in chunks; starts 8 or fewer chunks away, or more than 28, are
            // not drawn here.
            int distance = Math.max(Math.abs(startChunk.f_45578_ - chunk.f_45578_),
                    Math.abs(startChunk.f_45579_ - chunk.f_45579_));
            if (distance <= 8 || distance > 28) continue;
            Key key = new Key(level, startChunk.m_45588_());
            if (LEGACY.contains(key)) continue;
            StructureStart start;
            // synchronizedMap locks on its own wrapper, so this block excludes other map calls.
            // The check, the generation and the put therefore happen once per key, and generation
            // runs while holding the lock.
            synchronized (STARTS) {
                start = STARTS.get(key);
                if (start == null) {
                    start = structure.m_226596_(world.m_9598_(), context.m_159775_(),
                            context.m_159775_().m_62218_(), level.m_7726_().m_214994_(),
                            level.m_215082_(), world.m_7328_(), startChunk, 0, world,
                            structure.m_226559_()::m_203333_);
                    STARTS.put(key, start);
                }
            }
            // Invalid starts, such as those that produced no pieces, are skipped.
            if (!start.m_73603_()) continue;
            // Clip covers this chunk's columns over the full build height; the top bound is one
            // below the exclusive maximum.
            BoundingBox clip = new BoundingBox(chunk.m_45604_(), world.m_141937_(),
                    chunk.m_45605_(), chunk.m_45608_(), world.m_151558_() - 1, chunk.m_45609_());
            CompoundTag site = null;
            boolean candidatePlaced = false;
            // site ends up as the last sky or sect piece seen, whether or not that piece touched
            // this chunk.
            for (StructurePiece piece : start.m_73602_()) {
                if (piece instanceof com.teldavo.cultivation.worldgen.floating.SkyIslandPiece sky) {
                    site = sky.site();
                } else if (piece instanceof com.teldavo.cultivation.worldgen.floating.FloatingSectPiece big) {
                    site = big.site();
                }
                if (piece.m_73547_().m_71049_(clip)) {
                    piece.m_213694_(world, level.m_215010_(), context.m_159775_(),
                            context.m_225041_(), clip, chunk, BlockPos.f_121853_);
                    placed = true;
                    candidatePlaced = true;
                }
            }
            if (candidatePlaced && site != null && SkySectPlan.modern(site)) {
                FloatingSectRuntime.enqueue(level, site);
            }
        }
        // True if any piece from any start was placed in this chunk.
        return placed;
    }
}
