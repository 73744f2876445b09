/*
 * Decides where the lair may generate and builds its single piece. A candidate is rejected early
 * by the sect window, then by the height and water check at the chunk point, then if the template
 * is absent. Only after that are a seed and rotation chosen, the rotated probe points sampled, and
 * the pure evaluate function applied. On acceptance, the origin puts the pivot column on the chunk
 * point and local groundOffset at the sampled surface.
 */
package com.teldavo.cultivation.worldgen.beast;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.teldavo.cultivation.registry.ModStructures;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveKeys;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveStructureBase;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Surface structure that places a single {@link XuantingLairPiece} on dry, low-slope ground, checked by
 * sampling heightmaps at the rotated probe points of {@link XuantingLairLayout}.
 */
public final class XuantingLairStructure extends RogueCaveStructureBase {
    /**
     * Codec defaults: at most 4 blocks between the highest and lowest probe surface, and every
     * probe at Y 62 or above.
     */
    public static final int DEFAULT_MAX_SLOPE = 4;
    public static final int DEFAULT_MIN_SURFACE_Y = 62;

    /**
     * Built as a MapCodec and then wrapped with codec(); template is required, and the three
     * optional integers fall back to the defaults above when omitted.
     */
    public static final Codec<XuantingLairStructure> CODEC = RecordCodecBuilder.<XuantingLairStructure>mapCodec(instance ->
            instance.group(
                    m_226567_(instance),
                    ResourceLocation.f_135803_.fieldOf("template").forGetter(s -> s.template),
                    Codec.INT.optionalFieldOf("ground_offset", XuantingLairLayout.GROUND_OFFSET).forGetter(s -> s.groundOffset),
                    Codec.INT.optionalFieldOf("max_slope", DEFAULT_MAX_SLOPE).forGetter(s -> s.maxSlope),
                    Codec.INT.optionalFieldOf("min_surface_y", DEFAULT_MIN_SURFACE_Y).forGetter(s -> s.minSurfaceY))
                    .apply(instance, XuantingLairStructure::new))
            .codec();

    /** Sect window, in chunks, checked before generation. */
    public static final int SECT_WINDOW_CHUNKS = 3;

    /** Heightmap samples taken per candidate. */
    public static final int SAMPLES_USED = 7;

    private final ResourceLocation template;
    private final int groundOffset;
    private final int maxSlope;
    private final int minSurfaceY;

    public XuantingLairStructure(Structure.StructureSettings settings, ResourceLocation template,
                                 int groundOffset, int maxSlope, int minSurfaceY) {
        super(settings);
        this.template = template;
        this.groundOffset = groundOffset;
        this.maxSlope = maxSlope;
        this.minSurfaceY = minSurfaceY;
    }

    public ResourceLocation template() {
        return template;
    }

    public int groundOffset() {
        return groundOffset;
    }

    public int maxSlope() {
        return maxSlope;
    }

    public int minSurfaceY() {
        return minSurfaceY;
    }

    /** World Y of the block just below block-local {@code groundOffset}, for a given surface height. */
    public static int floorWorldY(int surfaceAtCenter, int groundOffset) {
        // Simplifies to surfaceAtCenter minus 1; for example, surface 70 and offset 5 give 70 - 5
        // + 4 = 69, one below the height where the structure places local groundOffset.
        return surfaceAtCenter - groundOffset + (groundOffset - 1);
    }

    /**
     * Probe offsets {dx, dz} relative to the pivot for the given rotation, using the template transform
     * at {@link Mirror#NONE} around the lair pivot.
     */
    public static int[][] probeOffsets(Rotation rotation) {
        // Each probe is rotated around PIVOT (23, 0, 23) and the pivot is subtracted, and Y is
        // dropped. Example: with NONE, the front probe (23, 5, 3) gives dx 0 and dz -20; with
        // CLOCKWISE_180 it maps to (23, 5, 43) and gives dz 20.
        BlockPos pivot = XuantingLairLayout.PIVOT;
        int[][] offsets = new int[XuantingLairLayout.PROBES.length][2];
        for (int i = 0; i < offsets.length; i++) {
            BlockPos p = XuantingLairLayout.PROBES[i];
            BlockPos rotated = StructureTemplate.m_74593_(p, Mirror.NONE, rotation, pivot).m_121996_(pivot);
            offsets[i][0] = rotated.m_123341_();
            offsets[i][1] = rotated.m_123343_();
        }
        return offsets;
    }

    /**
     * Acceptance decision as a pure function over sampled values. {@code surfaceByProbe} follows
     * {@link XuantingLairLayout#PROBES} order; {@code centerFloor} and {@code frontFloor} are the
     * OCEAN_FLOOR_WG heights at the centre and front probes.
     */
    public static Verdict evaluate(int[] surfaceByProbe, int centerFloor, int frontFloor, int maxSlope, int minSurfaceY) {
        // Checks run in a fixed order and the first failure is returned, so samples that are both
        // too low and too steep report REJECT_LOW.
        if (surfaceByProbe == null || surfaceByProbe.length != XuantingLairLayout.PROBES.length) {
            return Verdict.REJECT_SAMPLES;
        }
        // A surface more than one block above the ocean-floor height means non-air blocks that do
        // not block motion, such as water; a gap of exactly one block is tolerated.
        if (surfaceByProbe[0] - centerFloor > 1) {
            return Verdict.REJECT_WATER_CENTER;
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int surface : surfaceByProbe) {
            if (surface < minSurfaceY) {
                return Verdict.REJECT_LOW;
            }
            min = Math.min(min, surface);
            max = Math.max(max, surface);
        }
        if (surfaceByProbe[3] - frontFloor > 1) {
            return Verdict.REJECT_WATER_FRONT;
        }
        // Example: surfaces 70, 68, 72, 70, 71 span 4 and pass the default slope of 4; raising one
        // to 73 makes the span 5 and rejects.
        if (max - min > maxSlope) {
            return Verdict.REJECT_SLOPE;
        }
        return Verdict.ACCEPT;
    }

    /**
     * Names the first failing check; only ACCEPT lets generation go ahead.
     */
    public enum Verdict {
        ACCEPT, REJECT_SAMPLES, REJECT_WATER_CENTER, REJECT_WATER_FRONT, REJECT_LOW, REJECT_SLOPE;

        public boolean accepted() {
            return this == ACCEPT;
        }
    }

    @Override
    protected Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext context) {
        if (sectWindowBlocked(context, SECT_WINDOW_CHUNKS)) {
            return Optional.empty();
        }
        ChunkPos chunk = context.f_226628_();
        int cx = chunk.m_151390_();
        int cz = chunk.m_151393_();

        // The chunk point is sampled twice to reject low or flooded candidates before the template
        // is loaded or any probe is taken.
        int centerSurface = surfaceHeight(context, cx, cz, Heightmap.Types.WORLD_SURFACE_WG);
        int centerFloor = surfaceHeight(context, cx, cz, Heightmap.Types.OCEAN_FLOOR_WG);
        if (centerSurface < minSurfaceY || centerSurface - centerFloor > 1) {
            return Optional.empty();
        }

        StructureTemplate loaded = context.f_226625_().m_230359_(template);
        if (!templatePresent(context, template, loaded)) {
            return Optional.empty();
        }

        // Rotation comes from the piece seed and must be fixed before probing, because the probe
        // offsets depend on it; the same seed is handed to the piece for its loot.
        long pieceSeed = RogueCaveKeys.pieceSeed(context.f_226627_(), chunk);
        Rotation rotation = rotationFromSeed(pieceSeed);

        int[][] offsets = probeOffsets(rotation);
        int[] surfaceByProbe = new int[offsets.length];
        // Probe 0 reuses the centre height already sampled at the chunk point instead of sampling
        // at offsets[0].
        surfaceByProbe[0] = centerSurface;
        for (int i = 1; i < offsets.length; i++) {
            surfaceByProbe[i] = surfaceHeight(context, cx + offsets[i][0], cz + offsets[i][1],
                    Heightmap.Types.WORLD_SURFACE_WG);
        }
        // Front water check uses the floor heightmap at the rotated front probe, index 3, matching
        // evaluate's frontFloor.
        int frontFloor = surfaceHeight(context, cx + offsets[3][0],
                cz + offsets[3][1], Heightmap.Types.OCEAN_FLOOR_WG);
        if (!evaluate(surfaceByProbe, centerFloor, frontFloor, maxSlope, minSurfaceY).accepted()) {
            return Optional.empty();
        }

        BlockPos pivot = XuantingLairLayout.PIVOT;
        // Example: cx 104, surface 70 and offset 5 give origin x 81 and y 65, so local y 5 lands
        // at 70 and local x 23 at 104.
        BlockPos origin = new BlockPos(cx - pivot.m_123341_(), centerSurface - groundOffset, cz - pivot.m_123343_());
        // The stub sits at the chunk point's surface; its builder adds exactly one piece, carrying
        // the chosen rotation, pivot and seed.
        return Optional.of(new Structure.GenerationStub(new BlockPos(cx, centerSurface, cz),
                builder -> builder.m_142679_(new XuantingLairPiece(context.f_226625_(), template, origin, rotation,
                        pivot, pieceSeed))));
    }

    @Override
    public StructureType<?> m_213658_() {
        return ModStructures.XUANTING_SUANNI_LAIR.get();
    }
}
