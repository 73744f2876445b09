/*
 * Decides whether a single-template ruin may be placed at a chunk and, if it may, builds a
 * generation stub that adds one RuinPiece. Generation samples surface and ocean-floor heights at
 * the chunk's center column, runs cheap center checks and the context predicate, loads the
 * template, and picks a rotation from a chunk-derived seed. It then samples the four rotated
 * corners. The pure evaluate method judges those samples, and the sect and Qingqiu overlap checks
 * run only after it accepts. horizontalFootprint rebuilds rotation and pivot from the seed and
 * chunk it is given, so it reports the piece's box without sampling terrain.
 */
package com.teldavo.cultivation.worldgen.ruins;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.registry.ModStructures;
import com.teldavo.cultivation.worldgen.HorizontalFootprint;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuVillageStructure;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveKeys;
import com.teldavo.cultivation.worldgen.rogue.RogueCavePiece;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveStructureBase;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A single-template ruin placed on land. The chunk center and the rotated template corners are
 * sampled; the placement is accepted only when {@link #evaluate} approves the samples and the
 * footprint does not overlap a sect or a Qingqiu settlement.
 */
public final class RuinStructure extends RogueCaveStructureBase implements HorizontalFootprint {

    /**
     * The single accept/reject decision for a placed ruin.
     */
    public enum Verdict {
        /**
         * Only ACCEPT carries true; evaluate returns the value for the first rule that fails.
         */
        ACCEPT(true),
        REJECT_SAMPLES(false),
        REJECT_WATER_CENTER(false),
        REJECT_WATER_CORNERS(false),
        REJECT_LOW(false),
        REJECT_SLOPE(false);

        private final boolean accepted;

        Verdict(boolean accepted) {
            this.accepted = accepted;
        }

        public boolean accepted() {
            return accepted;
        }
    }

    /**
     * Defaults the codec applies when ground_offset, max_slope or min_surface_y are absent from
     * the data.
     */
    public static final int DEFAULT_STANDING_OFFSET = 6;
    public static final int DEFAULT_MAX_SLOPE = 4;
    public static final int DEFAULT_MIN_SURFACE_Y = 58;

    static final int SECT_WINDOW_CHUNKS = 2;

    /** At most this many floor-sampled corners may lie more than one block under water. */
    static final int MAX_WET_CORNERS = 1;

    /**
     * Five surface samples plus three ocean-floor samples: 5 + 3 = 8 heightmap values per
     * candidate.
     */
    public static final int SAMPLES_USED = 8;

    /**
     * Field order matches the constructor's parameters; only the template is required, and the
     * three integers fall back to the DEFAULT_ constants.
     */
    public static final Codec<RuinStructure> CODEC = RecordCodecBuilder.<RuinStructure>mapCodec(instance -> instance.group(
            m_226567_(instance),
            ResourceLocation.f_135803_.fieldOf("template").forGetter(structure -> structure.template),
            Codec.INT.optionalFieldOf("ground_offset", DEFAULT_STANDING_OFFSET)
                    .forGetter(structure -> structure.groundOffset),
            Codec.INT.optionalFieldOf("max_slope", DEFAULT_MAX_SLOPE).forGetter(structure -> structure.maxSlope),
            Codec.INT.optionalFieldOf("min_surface_y", DEFAULT_MIN_SURFACE_Y)
                    .forGetter(structure -> structure.minSurfaceY)
    ).apply(instance, RuinStructure::new)).codec();

    private final ResourceLocation template;
    /**
     * Blocks the template origin sits below the center surface sample when the piece is anchored.
     */
    private final int groundOffset;
    private final int maxSlope;
    private final int minSurfaceY;

    public RuinStructure(
            Structure.StructureSettings settings,
            ResourceLocation template,
            int groundOffset,
            int maxSlope,
            int minSurfaceY
    ) {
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

    /**
     * The template-local Y of the ruin's ground layer, one below {@link #groundOffset}.
     */
    public int groundLayerLocalY() {
        return groundLayerLocalY(groundOffset);
    }

    public static int groundLayerLocalY(int groundOffset) {
        // With the default offset of 6 the ground layer is template-local Y 5.
        return groundOffset - 1;
    }

    /**
     * World Y of the ground layer for a piece anchored {@code groundOffset} blocks below {@code surface}.
     */
    public static int floorWorldY(int surface, int groundOffset) {
        // Example: surface 70 with offset 6 gives 70 - 6 + 5 = 69; the result is always surface -
        // 1, whatever the offset.
        return surface - groundOffset + groundLayerLocalY(groundOffset);
    }

    public int maxSlope() {
        return maxSlope;
    }

    public int minSurfaceY() {
        return minSurfaceY;
    }

    /**
     * @return five {@code {x, z}} offsets relative to the pivot for the given rotation: index 0 the
     *     center (always zero), then the four rotated template corners.
     */
    public static int[][] sampleOffsets(Vec3i size, Rotation rotation) {
        return sampleOffsets(size, rotation, pivotOf(size));
    }

    private static int[][] sampleOffsets(Vec3i size, Rotation rotation, BlockPos pivot) {
        // Template-local corners at Y 0, in the order origin, far X end, far corner, far Z end;
        // corner i is written to offsets[i + 1].
        BlockPos[] local = {
                BlockPos.f_121853_,
                new BlockPos(size.m_123341_() - 1, 0, 0),
                new BlockPos(size.m_123341_() - 1, 0, size.m_123343_() - 1),
                new BlockPos(0, 0, size.m_123343_() - 1)
        };
        // Row 0 is never written, so the center offset stays {0, 0} from array initialisation.
        int[][] offsets = new int[5][2];
        for (int i = 0; i < local.length; i++) {
            // Applies the template transform with no mirror and the given rotation about the
            // pivot, then expresses the result relative to the pivot, so the offsets can be added
            // to the center column's coordinates.
            BlockPos world =
                    StructureTemplate.m_74593_(local[i], Mirror.NONE, rotation, pivot)
                            .m_121996_(pivot);
            offsets[i + 1][0] = world.m_123341_();
            offsets[i + 1][1] = world.m_123343_();
        }
        return offsets;
    }

    /**
     * Pure accept/reject over five {@code surfaceY} samples (WORLD_SURFACE_WG: center, then four
     * corners) and three {@code oceanFloorY} samples (OCEAN_FLOOR_WG: center, corner 1, corner 3).
     *
     * <p>Rules, in order: malformed samples reject; the center more than one block under water
     * rejects; any surface sample below {@code minSurfaceY} rejects; more than
     * {@link #MAX_WET_CORNERS} of corners 1 and 3 more than one block under water rejects; a
     * surface span greater than {@code maxSlope} rejects; else accept.
     */
    public static Verdict evaluate(int[] surfaceY, int[] oceanFloorY, int maxSlope, int minSurfaceY) {
        if (surfaceY == null || oceanFloorY == null
                || surfaceY.length != 5 || oceanFloorY.length != 3) {
            return Verdict.REJECT_SAMPLES;
        }
        // The verdict treats a surface more than one block above the ocean floor as water over the
        // center; a difference of exactly one still passes.
        if (surfaceY[0] - oceanFloorY[0] > 1) {
            return Verdict.REJECT_WATER_CENTER;
        }
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        // One pass rejects any sample under minSurfaceY and also tracks the lowest and highest
        // surface, so a low sample is reported before wetness or slope.
        for (int y : surfaceY) {
            if (y < minSurfaceY) {
                return Verdict.REJECT_LOW;
            }
            low = Math.min(low, y);
            high = Math.max(high, y);
        }
        // Only corners 1 and 3 have floor samples (floor indices 1 and 2).
        int wetCorners =
                (surfaceY[1] - oceanFloorY[1] > 1 ? 1 : 0)
                        + (surfaceY[3] - oceanFloorY[2] > 1 ? 1 : 0);
        // With only two floor-sampled corners and a limit of one, a rejection needs both corners
        // to be wet.
        if (wetCorners > MAX_WET_CORNERS) {
            return Verdict.REJECT_WATER_CORNERS;
        }
        // Example: surface {70, 68, 72, 66, 71}, floor {70, 68, 66}, maxSlope 4, minSurfaceY 58.
        // The center and corners are dry and none is low, but 72 - 66 = 6 > 4 gives REJECT_SLOPE.
        if (high - low > maxSlope) {
            return Verdict.REJECT_SLOPE;
        }
        return Verdict.ACCEPT;
    }

    @Override
    public int[] horizontalFootprint(StructureTemplateManager templates, long seed, ChunkPos chunkPos) {
        // Rotation comes from RogueCaveKeys.pieceSeed of the given seed and chunk, as in
        // generation, so the box matches the placed piece only when the caller passes the same
        // seed.
        StructureTemplate tpl = templates.m_230359_(template);
        Vec3i size = tpl.m_163801_();
        Rotation rotation = rotationFromSeed(RogueCaveKeys.pieceSeed(seed, chunkPos));
        BlockPos pivot = pivotOf(size);
        // The origin mirrors the one used in generation, the chunk coordinates minus the pivot,
        // with Y 0 because only horizontal bounds are returned.
        BoundingBox box = tpl.m_74633_(
                RogueCavePiece.makeSettings(rotation, pivot),
                new BlockPos(chunkPos.m_151390_() - pivot.m_123341_(), 0, chunkPos.m_151393_() - pivot.m_123343_()));
        return new int[] {box.m_162395_(), box.m_162398_(), box.m_162399_(), box.m_162401_()};
    }

    @Override
    protected Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext ctx) {
        ChunkPos chunkPos = ctx.f_226628_();
        int chunkX = chunkPos.m_151390_();
        int chunkZ = chunkPos.m_151393_();

        int centerSurface = surfaceHeight(ctx, chunkX, chunkZ, Heightmap.Types.WORLD_SURFACE_WG);
        int centerFloor = surfaceHeight(ctx, chunkX, chunkZ, Heightmap.Types.OCEAN_FLOOR_WG);
        // Cheap centre pre-filters before the template lookup.
        if (centerSurface < minSurfaceY || centerSurface - centerFloor > 1) {
            return Optional.empty();
        }
        // Tests the context's predicate with a value looked up at the center column and surface,
        // all converted by QuartPos to the 4-block quart grid; a failure returns before the
        // template is loaded.
        if (!ctx.f_226630_()
                .test(ctx.f_226622_().m_62218_().m_203407_(
                        QuartPos.m_175400_(chunkX),
                        QuartPos.m_175400_(centerSurface),
                        QuartPos.m_175400_(chunkZ),
                        ctx.f_226624_().m_224579_()))) {
            return Optional.empty();
        }
        StructureTemplate tpl = ctx.f_226625_().m_230359_(template);
        if (!templatePresent(ctx, template, tpl)) {
            return Optional.empty();
        }

        // The one per-chunk seed drives the rotation and is also passed on to RuinPiece.
        long seed = RogueCaveKeys.pieceSeed(ctx.f_226627_(), chunkPos);
        Rotation rotation = rotationFromSeed(seed);
        Vec3i size = tpl.m_163801_();
        BlockPos pivot = pivotOf(size);

        int[][] offsets = sampleOffsets(size, rotation, pivot);
        int[] surface = new int[5];
        surface[0] = centerSurface;
        for (int i = 1; i < 5; i++) {
            surface[i] = surfaceHeight(ctx, chunkX + offsets[i][0], chunkZ + offsets[i][1], Heightmap.Types.WORLD_SURFACE_WG);
        }
        // Ocean-floor heights are read only at the center and at corners 1 and 3, which is the
        // three-element layout evaluate expects.
        int[] floor = new int[] {
                centerFloor,
                surfaceHeight(ctx, chunkX + offsets[1][0], chunkZ + offsets[1][1], Heightmap.Types.OCEAN_FLOOR_WG),
                surfaceHeight(ctx, chunkX + offsets[3][0], chunkZ + offsets[3][1], Heightmap.Types.OCEAN_FLOOR_WG)
        };
        if (RuinStructure.evaluate(surface, floor, maxSlope, minSurfaceY) != Verdict.ACCEPT) {
            return Optional.empty();
        }
        // The chunk window grows with the larger side, rounded up in 32-block steps with a floor
        // of 2: a 48-block side gives (48 + 31) / 32 = 2, and an 80-block side gives 3.
        if (SectSettlementFeature.resolvedSectOverlaps(ctx, Math.max(2, (Math.max(size.m_123341_(), size.m_123343_()) + 31) / 32))) {
            return Optional.empty();
        }
        // The radius is half the larger side, rounded up: 48 gives 24 and 49 gives 25.
        if (QingqiuVillageStructure.overlapsSettlement(ctx, (Math.max(size.m_123341_(), size.m_123343_()) + 1) / 2)) {
            return Optional.empty();
        }

        // Anchors the origin groundOffset blocks below the center surface and puts the pivot on
        // the center column, so the ground layer lands one block below the sampled surface.
        int anchorY = centerSurface - groundOffset;
        BlockPos origin = new BlockPos(chunkX - pivot.m_123341_(), anchorY, chunkZ - pivot.m_123343_());
        // The config chances are read once here and captured in the piece.
        RuinDecorationPlan.Chances decorationChances = new RuinDecorationPlan.Chances(
                ModCommonConfig.ruinRelicChance(),
                ModCommonConfig.ruinBoneChance(),
                ModCommonConfig.ruinSkullChance());
        double fruitChance = ModCommonConfig.ruinFruitChance();
        // The stub's reference position is the center column at its surface height.
        BlockPos reference = new BlockPos(chunkX, centerSurface, chunkZ);
        return Optional.of(new Structure.GenerationStub(
                reference,
                builder -> builder.m_142679_(new RuinPiece(
                        ctx.f_226625_(), template, origin, rotation, pivot, seed, groundOffset,
                        decorationChances, fruitChance))));
    }

    @Override
    public StructureType<?> m_213658_() {
        return ModStructures.RUIN.get();
    }
}
