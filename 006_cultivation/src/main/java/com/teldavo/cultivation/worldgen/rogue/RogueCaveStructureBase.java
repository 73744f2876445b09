package com.teldavo.cultivation.worldgen.rogue;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.WorldgenHeights;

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
 * Shared helpers for the rogue cave structures: template lookup, sect-window
 * checks, surface heights, pivots and seeded rotation.
 */
public abstract class RogueCaveStructureBase extends Structure {
    static final String TEMPLATE_DIR = "rogue_cave/";

    // Template ids already reported as missing or empty, so each is warned about
    // only once; clearRuntimeState forgets them.
    private static final Set<ResourceLocation> MISSING_TEMPLATE_WARNED = ConcurrentHashMap.newKeySet();

    protected RogueCaveStructureBase(StructureSettings settings) {
        super(settings);
    }

    /** Forgets which missing templates were already warned about. */
    public static void clearRuntimeState() {
        MISSING_TEMPLATE_WARNED.clear();
    }

    static ResourceLocation templateId(String name) {
        return new ResourceLocation("teldavo_cultivation", TEMPLATE_DIR + name);
    }

    /**
     * Whether a sect candidate window may cover any chunk within
     * {@code radiusChunks} of the context's chunk, as predicted by
     * {@link SectSettlementFeature#sectCandidateWindowMayCoverAny}.
     */
    protected static boolean sectWindowBlocked(GenerationContext ctx, int radiusChunks) {
        ChunkPos chunk = ctx.f_226628_();
        return SectSettlementFeature.sectCandidateWindowMayCoverAny(ctx, chunk.f_45578_, chunk.f_45579_, radiusChunks);
    }

    /**
     * The same prediction from the world seed and bare chunk coordinates,
     * checking every chunk in the square of the given radius.
     */
    public static boolean sectWindowBlocked(long worldSeed, int chunkX, int chunkZ, int radiusChunks) {
        // Checks (2r+1)² chunks and stops at the first hit: radius 3 checks 49. Radius 0 checks
        // only the chunk itself. A negative radius checks nothing and returns false.
        for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
            for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
                if (SectSettlementFeature.sectCandidateWindowMayCoverChunk(worldSeed, chunkX + dx, chunkZ + dz)) return true;
            }
        }
        return false;
    }

    /** Base terrain height at the given column for the given heightmap type. */
    protected static int surfaceHeight(GenerationContext ctx, int x, int z, Heightmap.Types type) {
        return WorldgenHeights.baseHeight(ctx.f_226622_(), x, z, type, ctx.f_226629_(), ctx.f_226624_());
    }

    /**
     * Puts the pivot at the template's horizontal centre on its bottom layer, using integer
     * division: a 9 by 7 footprint gives (4, 0, 3), and an even width of 8 gives 4.
     */
    protected static BlockPos pivotOf(Vec3i size) {
        return new BlockPos(size.m_123341_() / 2, 0, size.m_123343_() / 2);
    }

    protected static boolean templatePresent(GenerationContext ctx, ResourceLocation id, StructureTemplate template) {
        Vec3i size = template.m_163801_();
        // A size of zero on any axis counts as missing, so a blank template is refused before any
        // piece is built.
        if (size.m_123341_() > 0 && size.m_123342_() > 0 && size.m_123343_() > 0) return true;
        // add returns false for an id already in the set, so each id is logged once until
        // clearRuntimeState runs. The concurrent set lets several generation threads add at the
        // same time.
        if (MISSING_TEMPLATE_WARNED.add(id)) {
            TeldavoCultivationMod.LOGGER.warn("Rogue cave template {} is missing or empty; the structure will not generate", id);
        }
        return false;
    }

    /** Picks one of the four rotations from the piece seed. */
    protected static Rotation rotationFromSeed(long pieceSeed) {
        // Depends on Rotation having exactly four values. This draw uses its own constant,
        // separate from the depth and ruin draws on the same piece seed.
        return Rotation.values()[RogueCaveKeys.boundedInt(RogueCaveKeys.derive(pieceSeed, 0x1F2E_3D4C_5B6A_7988L), 4)];
    }
}
