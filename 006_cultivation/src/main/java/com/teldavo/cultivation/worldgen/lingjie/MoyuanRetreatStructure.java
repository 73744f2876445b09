/*
 * Places a rigid hall template with surrounding sect ruins, but only when the biome source is a
 * LingjieBiomeSource or a QingqiuBiomeSource that allows ancestral ecology. Generation scores 25
 * candidate centres laid out 28 blocks apart. The score counts height spread, water depth and
 * nearby volcanic badlands, and the cheapest candidate sets the hall's seat. The stub adds the
 * hall piece before the ruin pieces. Per-chunk post-processing then reads the hall back as piece
 * 0, props up footings, clears ground over the ruins, attaches loot and registers the encounter.
 * seat(box) lets post-processing rebuild the seat from the hall's box alone.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import com.mojang.serialization.Codec;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanEncounters;
import com.teldavo.cultivation.registry.ModStructures;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveStructureBase;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

public final class MoyuanRetreatStructure extends RogueCaveStructureBase {
    public static final ResourceLocation ID = new ResourceLocation("teldavo_cultivation", "moyuan_sword_retreat");
    public static final Codec<MoyuanRetreatStructure> CODEC = m_226607_(MoyuanRetreatStructure::new);
    /**
     * Template-local seat cell. Generation offsets the origin by its rotated value, while
     * seat(box) reuses only its y and takes x and z from the box centre.
     */
    private static final BlockPos LOCAL_SEAT = new BlockPos(12, 6, 14);

    /**
     * Rigid projection keeps the template as built instead of letting it follow the terrain.
     */
    private static final StructurePoolElement HALL = StructurePoolElement
            .m_210526_(ID.toString())
            .apply(StructureTemplatePool.Projection.RIGID);

    public MoyuanRetreatStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext ctx) {
        BiomeSource biomeSource = ctx.f_226623_();
        boolean ancestralEcology = biomeSource instanceof LingjieBiomeSource
                || biomeSource instanceof QingqiuBiomeSource qingqiu && qingqiu.allowsAncestral();
        if (!ancestralEcology) return Optional.empty();

        // Further gate on the template registered under ID, checked against the template manager.
        if (!templatePresent(ctx, ID, ctx.f_226625_().m_230359_(ID))) return Optional.empty();
        int centerX = ctx.f_226628_().m_151390_(), centerZ = ctx.f_226628_().m_151393_();
        BlockPos bestSurface = null;
        int bestCost = Integer.MAX_VALUE;
        // Five offsets per axis give 25 candidate centres, with the chunk-derived centre tried
        // first.
        int[] offsets = { 0, -28, 28, -56, 56 };
        ResourceLocation volcanic = LingjieContent.id("lingjie_volcanic_badlands");
        // Pick the flattest, driest nearby terrace, avoiding volcanic badlands around it.
        search:
        for (int ox : offsets) for (int oz : offsets) {
                int x = centerX + ox, z = centerZ + oz;
                // Footprint pass: a 3x3 sample at ±12 x and ±14 z. Each sample standing over water
                // adds 4 per block of depth, so 3 blocks of water cost 12.
                int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, score = 0;
                for (int sx : new int[] { -12, 0, 12 }) for (int sz : new int[] { -14, 0, 14 }) {
                        int surface = surfaceHeight(ctx, x + sx, z + sz, Heightmap.Types.WORLD_SURFACE_WG);
                        int floor = surfaceHeight(ctx, x + sx, z + sz, Heightmap.Types.OCEAN_FLOOR_WG);
                        min = Math.min(min, surface);
                        max = Math.max(max, surface);
                        score += Math.max(0, surface - floor) * 4;
                    }
                // Height spread across the footprint is added once here.
                score += max - min;
                // The hall sits on the highest footprint sample, so it is never sunk below any
                // sampled point.
                int seatY = max;
                // Surrounding pass: 14 samples at ±40 x and up to ±48 z, with the centre skipped.
                // A wet sample costs 18 plus 8 per block of depth, capped at 16 blocks, so at most
                // 146. min and max keep growing from the footprint pass.
                for (int sx : new int[] { -40, 0, 40 }) for (int sz : new int[] { -48, -24, 0, 24, 48 }) {
                        if (sx == 0 && sz == 0) continue;
                        int surface = surfaceHeight(ctx, x + sx, z + sz, Heightmap.Types.WORLD_SURFACE_WG);
                        int floor = surfaceHeight(ctx, x + sx, z + sz, Heightmap.Types.OCEAN_FLOOR_WG);
                        min = Math.min(min, surface);
                        max = Math.max(max, surface);
                        if (surface > floor) score += 18 + Math.min(16, surface - floor) * 8;
                        // >> 2 turns block coordinates into biome-quart coordinates; quart y 20
                        // corresponds to block height 80.
                        Holder<Biome> biome = ctx.f_226623_().m_203407_((x + sx) >> 2, 20,
                                (z + sz) >> 2, ctx.f_226624_().m_224579_());
                        // The 1000 penalty makes a volcanic neighbour lose to any drier, flatter
                        // candidate unless every candidate is penalised.
                        if (biome.m_203373_(volcanic)) score += 1000;
                    }
                // The combined spread of footprint and surroundings counts double.
                score += (max - min) * 2;
                // A strict comparison keeps the earliest candidate on ties, so the unshifted
                // centre wins an equal score.
                if (score < bestCost) {
                    bestCost = score;
                    bestSurface = new BlockPos(x, seatY, z);
                }
                // Scores of 4 or less end the whole search early. This needs a dry site with
                // almost no height variation.
                if (score <= 4) break search;
            }
        if (bestSurface == null) return Optional.empty();

        Rotation rotation = Rotation.m_221990_(ctx.f_226626_());
        // The seat is three blocks above the highest footprint surface.
        BlockPos seat = bestSurface.m_6630_(3);
        // The origin is derived from the seat by the rotated LOCAL_SEAT offset, so the template's
        // seat cell lands on seat.
        BlockPos origin = seat.m_121996_(LOCAL_SEAT.m_7954_(rotation));
        BoundingBox box = HALL.m_214015_(ctx.f_226625_(), origin, rotation);
        return Optional.of(new GenerationStub(seat, builder -> {
            // The hall must be added first, because post-processing casts piece 0 to the hall.
            builder.m_142679_(new PoolElementStructurePiece(
                    ctx.f_226625_(), HALL, origin, 2, rotation, box));
            MoyuanSectRuins.addPieces(ctx, builder, seat, rotation);
        }));
    }

    /**
     * x and z are box midpoints via >> 1, which rounds toward negative infinity. A box spanning x
     * -10..14 gives 2. y is the box's minimum y plus LOCAL_SEAT's y.
     */
    public static BlockPos seat(BoundingBox box) {
        return new BlockPos((box.m_162395_() + box.m_162399_()) >> 1,
                box.m_162396_() + LOCAL_SEAT.m_123342_(),
                (box.m_162398_() + box.m_162401_()) >> 1);
    }

    /**
     * Tries each horizontal direction in plane order. For each one it steps 10 blocks out from the
     * block below the seat, then 4 blocks to each side. Both side blocks must be loaded and be
     * Blocks.f_50737_. Returns the first match, or null.
     */
    public static Direction entranceDirection(Level level, BlockPos seat) {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            BlockPos step = seat.m_7495_().m_5484_(facing, 10);
            BlockPos awayLeft = step.m_5484_(facing.m_122427_(), 4);
            BlockPos awayRight = step.m_5484_(facing.m_122428_(), 4);
            if (level.m_46805_(awayLeft) && level.m_46805_(awayRight)
                    && level.m_8055_(awayLeft).m_60713_(Blocks.f_50737_)
                    && level.m_8055_(awayRight).m_60713_(Blocks.f_50737_))
                return facing;
        }
        return null;
    }

    @Override
    public void m_214110_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
                          RandomSource random, BoundingBox clip, ChunkPos chunk, PiecesContainer pieces) {
        // Every piece that touches this chunk's clip gets its footing columns extended, the hall
        // included.
        for (StructurePiece piece : pieces.f_192741_()) {
            BoundingBox box = piece.m_73547_();
            if (box.m_71049_(clip)) supportFootings(level, box, clip);
        }
        PoolElementStructurePiece hall = (PoolElementStructurePiece) pieces.f_192741_().get(0);
        BlockPos seat = seat(hall.m_73547_());
        // Ruin steps run only when the stub added ruin pieces beyond the hall.
        if (pieces.f_192741_().size() > 1) {
            revealRuins(level, clip, chunk, pieces, seat, hall.m_6830_());
            MoyuanRuinGround.finish(level, clip, chunk, pieces, seat, hall.m_6830_());
            MoyuanSectRuins.convertRuinStores(level, chunk, clip);
        }
        MoyuanRetreatLoot.attach(level, seat, hall.m_6830_(), clip);
        // The encounter is registered only during the pass whose clip contains the seat, and only
        // on a ServerLevel.
        if (level instanceof ServerLevel server && clip.m_71051_(seat))
            MoyuanEncounters.register(server, seat);
    }

    /**
     * Removes material over ruins and streets column by column, scanning downward from the
     * surface. Tagged f_13035_ blocks mark the column as covered and are removed. Blocks outside
     * the f_13106_ tag stop the scan, except f_50191_, which is removed. f_13106_ blocks are
     * removed only below covering material, and are never removed inside a piece's top y among the
     * four listed blocks.
     */
    private static void revealRuins(WorldGenLevel level, BoundingBox clip, ChunkPos chunk, PiecesContainer pieces,
                                    BlockPos seat, Rotation rotation) {
        // Limits work to the part of the clip inside this chunk, so no write falls outside it.
        int minX = Math.max(clip.m_162395_(), chunk.m_45604_()), maxX = Math.min(clip.m_162399_(), chunk.m_45608_());
        int minZ = Math.max(clip.m_162398_(), chunk.m_45605_()), maxZ = Math.min(clip.m_162401_(), chunk.m_45609_());
        // Prefilter to boxes within a 4-block margin of the column range.
        List<BoundingBox> nearby = pieces.f_192741_().stream().map(StructurePiece::m_73547_)
                .filter(box -> box.m_71019_(minX - 4, minZ - 4, maxX + 4, maxZ + 4)).toList();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
                // Street columns, where streetDistance is 4 or less, may clear down to 48 below
                // the seat. All other columns start with no depth limit set.
                int bottom = MoyuanRuinGround.streetDistance(x, z, seat, rotation) <= 4
                        ? seat.m_123342_() - 48 : Integer.MAX_VALUE;
                int protect = Integer.MIN_VALUE;
                for (BoundingBox box : nearby) {
                    int dx = Math.max(0, Math.max(box.m_162395_() - x, x - box.m_162399_()));
                    int dz = Math.max(0, Math.max(box.m_162398_() - z, z - box.m_162401_()));
                    // dx and dz are the horizontal gaps from the column to the box, so this is a
                    // 4-block Euclidean reach. Gaps of 3 and 2 give 13 and count.
                    if (dx * dx + dz * dz > 16) continue;
                    bottom = Math.min(bottom, box.m_162396_());
                    // Only columns inside a box's footprint get protection, up to that box's top
                    // y.
                    if (dx == 0 && dz == 0) protect = Math.max(protect, box.m_162400_());
                }
                // Columns near no street and no piece are left untouched.
                if (bottom == Integer.MAX_VALUE) continue;
                int surface = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
                boolean overhead = false;
                // The scan starts no higher than the top buildable y and stops 2 below the chosen
                // bottom or at the minimum build height.
                for (int y = Math.min(surface, level.m_151558_() - 1);
                     y >= Math.max(bottom - 2, level.m_141937_()); y--) {
                    pos.m_122178_(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_()) continue;
                    if (state.m_204336_(BlockTags.f_13035_)) {
                        overhead = true;
                        level.m_7731_(pos, state.m_60819_().m_76188_(), 2);
                        continue;
                    }
                    if (!state.m_204336_(BlockTags.f_13106_)) {
                        if (state.m_60713_(Blocks.f_50191_)) {
                            level.m_7731_(pos, state.m_60819_().m_76188_(), 2);
                            continue;
                        } else break;
                    }
                    if (!overhead) break;
                    if (y <= protect && (state.m_60713_(Blocks.f_50004_) || state.m_60713_(Blocks.f_50009_)
                            || state.m_60713_(Blocks.f_50005_) || state.m_60713_(Blocks.f_50049_))) break;
                    // Every removal uses the same state built from the block's fluid state.
                    level.m_7731_(pos, state.m_60819_().m_76188_(), 2);
                }
            }
    }

    /**
     * Any column whose bottom-layer block in the piece is Blocks.f_152551_ gets that block
     * repeated downward. This continues through air or liquid until a solid block or the minimum
     * build height, so footings never hang over gaps.
     */
    private static void supportFootings(WorldGenLevel level, BoundingBox box, BoundingBox clip) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Math.max(box.m_162395_(), clip.m_162395_()); x <= Math.min(box.m_162399_(), clip.m_162399_()); x++)
            for (int z = Math.max(box.m_162398_(), clip.m_162398_()); z <= Math.min(box.m_162401_(), clip.m_162401_()); z++) {
                pos.m_122178_(x, box.m_162396_(), z);
                if (!level.m_8055_(pos).m_60713_(Blocks.f_152551_)) continue;
                // The check comes before stepping down, so the lowest block written is one above
                // the starting bound, at worst the minimum build height itself.
                while (pos.m_123342_() > level.m_141937_()) {
                    pos.m_122173_(Direction.DOWN);
                    BlockState state = level.m_8055_(pos);
                    if (!state.m_60795_() && !(state.m_60734_() instanceof LiquidBlock)) break;
                    level.m_7731_(pos, Blocks.f_152551_.m_49966_(), 2);
                }
            }
    }

    @Override
    public StructureType<?> m_213658_() {
        return ModStructures.MOYUAN_RETREAT.get();
    }
}
