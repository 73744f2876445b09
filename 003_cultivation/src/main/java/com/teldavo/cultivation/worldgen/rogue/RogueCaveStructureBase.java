package com.teldavo.cultivation.worldgen.rogue;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Shared plumbing for rogue_cave subpackage structures (surface dens and the
 * underground Xuanyuan cavern): template ids, sect-window clearance, surface
 * sampling, pivot math, and missing/empty-template handling. A missing or
 * zero-size template disables exactly that structure type — never throws.
 */
public abstract class RogueCaveStructureBase extends Structure {
    static final String TEMPLATE_DIR = "rogue_cave/";

    /**
     * Concurrent so that add() is atomic, giving one warning per id even when several callers
     * race.
     */
    private static final Set<ResourceLocation> MISSING_TEMPLATE_WARNED = ConcurrentHashMap.newKeySet();

    protected RogueCaveStructureBase(Structure.StructureSettings settings) {
        super(settings);
    }

    /** Forgets which missing templates were already warned about. */
    public static void clearRuntimeState() {
        MISSING_TEMPLATE_WARNED.clear();
    }

    static ResourceLocation templateId(String name) {
        return new ResourceLocation("teldavo_cultivation", TEMPLATE_DIR + name);
    }

    /** {@link #sectWindowBlocked(long, int, int, int)} at this context's world seed and chunk. */
    protected static boolean sectWindowBlocked(Structure.GenerationContext ctx, int radiusChunks) {
        ChunkPos chunk = ctx.f_226628_();
        return sectWindowBlocked(ctx.f_226627_(), chunk.f_45578_, chunk.f_45579_, radiusChunks);
    }

    /**
     * True when any sect-candidate window may cover a chunk within
     * {@code radiusChunks} of the given chunk.
     */
    public static boolean sectWindowBlocked(long worldSeed, int chunkX, int chunkZ, int radiusChunks) {
        // Scans a square of (2r+1)² chunks: 25 checks for r 2, 49 for r 3. Returns at the first
        // hit. A negative radius checks nothing and returns false.
        for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
            for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
                if (SectSettlementFeature.sectCandidateWindowMayCoverChunk(
                        worldSeed, chunkX + dx, chunkZ + dz)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static int surfaceHeight(Structure.GenerationContext ctx, int x, int z, Heightmap.Types type) {
        return ctx.f_226622_().m_214096_(x, z, type, ctx.f_226629_(), ctx.f_226624_());
    }

    protected static BlockPos pivotOf(Vec3i size) {
        // Integer halving: width 15 gives 7, width 16 gives 8. Y is always 0, so the pivot lies on
        // the template's bottom layer.
        return new BlockPos(size.m_123341_() / 2, 0, size.m_123343_() / 2);
    }

    /**
     * True when the template exists and has usable dimensions. On false, one
     * warning is logged per template id until {@link #clearRuntimeState()}.
     */
    protected static boolean templatePresent(Structure.GenerationContext ctx, ResourceLocation id,
            StructureTemplate template) {
        Vec3i size = template.m_163801_();
        // A zero on any axis counts as missing, since such a template has nothing to place.
        if (size.m_123341_() > 0 && size.m_123342_() > 0 && size.m_123343_() > 0) {
            return true;
        }
        if (MISSING_TEMPLATE_WARNED.add(id)) {
            TeldavoCultivationMod.LOGGER.warn(
                    "Rogue cave template {} is missing or empty; the structure will not generate", id);
        }
        return false;
    }

    protected static Rotation rotationFromSeed(long pieceSeed) {
        // Four buckets, one for each of the four Rotation constants, so the array index stays in
        // range.
        return Rotation.values()[RogueCaveKeys.boundedInt(
                RogueCaveKeys.derive(pieceSeed, 2246800662264969608L), 4)];
    }
}
