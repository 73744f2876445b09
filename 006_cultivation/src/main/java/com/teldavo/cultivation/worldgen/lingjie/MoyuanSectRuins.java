/*
 * Turns a fixed table of lots into ruin pieces around a seat; each lot is a module template with
 * an offset and a local facing, and both are turned by the site's orientation. addPieces runs
 * during structure generation and sets each piece's height from sampled ground. Later, templateFor
 * finds a placed piece's template again by matching its box centre to a lot's rotated centre, so
 * both must rotate offsets in the same way. convertRuinStores runs per chunk after placement and
 * only acts when Lootr is loaded.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.worldgen.WorldgenHeights;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Lays out the Moyuan sect ruins: a fixed set of modules placed around a seat and turned with the
 * site's orientation.
 */
final class MoyuanSectRuins {

    /**
     * Each name becomes a template id under teldavo_cultivation:moyuan_ruins/.
     */
    private enum Part {
        ASSEMBLY("assembly"),
        ARCHIVE("archive"),

        FOUNDRY("foundry"),
        ALCHEMY("alchemy"),
        SWORD_COURT("sword_court"),
        QUARTERS("quarters"),
        HERB_GARDEN("herb_garden"),
        GATE("gate"),
        BELL_TOWER("bell_tower"),
        WALL("wall"),
        ARCADE("arcade");

        final ResourceLocation id;
        final StructurePoolElement element;

        Part(String name) {
            id = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "moyuan_ruins/" + name);
            // The element is built once per constant and reused for every lot of that part, so all
            // five WALL lots share one element.
            element = StructurePoolElement.m_210526_(id.toString())
                .apply(StructureTemplatePool.Projection.RIGID);
        }
    }

    /**
     * x and z are the module centre's offset from the seat in the site's unrotated frame; facing
     * is turned further by the site orientation in add.
     */
    private record Lot(Part part, int x, int z, Rotation facing) {
    }

    private static final Rotation SOUTH = Rotation.NONE;
    private static final Rotation WEST = Rotation.CLOCKWISE_90;
    private static final Rotation NORTH = Rotation.CLOCKWISE_180;
    private static final Rotation EAST = Rotation.COUNTERCLOCKWISE_90;

    // Module centres relative to the seat, before the site's orientation is applied.
    private static final Lot[] COURTS = {
        new Lot(Part.ASSEMBLY, 0, -44, SOUTH),
        new Lot(Part.ARCHIVE, -35, -39, EAST),
        new Lot(Part.FOUNDRY, 35, -38, WEST),
        new Lot(Part.ALCHEMY, -36, -7, EAST),
        new Lot(Part.SWORD_COURT, 35, -5, WEST),
        new Lot(Part.QUARTERS, -37, 23, EAST),
        new Lot(Part.HERB_GARDEN, 37, 25, WEST),
        new Lot(Part.GATE, 0, 51, SOUTH),
        new Lot(Part.BELL_TOWER, -36, 51, SOUTH),
        new Lot(Part.ARCADE, -29, -59, SOUTH),
        new Lot(Part.WALL, 28, -59, NORTH),
        new Lot(Part.WALL, -53, -31, EAST),
        new Lot(Part.WALL, -53, 27, WEST),
        new Lot(Part.ARCADE, 54, -27, WEST),
        new Lot(Part.WALL, 54, 15, EAST),
        new Lot(Part.WALL, 34, 54, SOUTH)
    };

    static void addPieces(Structure.GenerationContext context, StructurePiecesBuilder pieces, BlockPos seat,
                          Rotation orientation) {
        // Pieces are added in COURTS order, so the first lot whose template exists becomes the
        // first piece, which the ground pass treats as the hall and neither slopes nor paves
        // around.
        for (Lot lot : COURTS) add(context, pieces, seat, orientation, lot.part, lot.x, lot.z, lot.facing);
    }

    /** The template of the module whose centre column matches this bounding box's centre, or null. */
    static StructureTemplate templateFor(WorldGenLevel level, BlockPos seat, Rotation orientation, BoundingBox box) {
        // Only x and z are compared, so the box's height plays no part; the first lot with a
        // matching centre wins.
        BlockPos middle = box.m_162394_();
        for (Lot lot : COURTS) {
            BlockPos center = seat.m_121955_(new BlockPos(lot.x, 0, lot.z).m_7954_(orientation));
            if (middle.m_123341_() == center.m_123341_() && middle.m_123343_() == center.m_123343_()) {
                // Null when the template cannot be found, in which case the ground pass skips this
                // piece.
                return level.m_6018_().m_215082_().m_230407_(lot.part.id).orElse(null);
            }
        }
        return null;
    }

    private static void add(Structure.GenerationContext context, StructurePiecesBuilder pieces, BlockPos seat,
                            Rotation orientation, Part part, int x, int z, Rotation localFacing) {
        Optional<StructureTemplate> template = context.f_226625_().m_230407_(part.id);
        // A missing template drops just this lot; the other lots are still placed.
        if (template.isEmpty()) return;
        Vec3i size = template.get().m_163801_();
        // The piece turns by its local facing composed with the site orientation, e.g. a WEST lot
        // (clockwise 90) on a site turned clockwise 90 ends up at clockwise 180.
        Rotation rotation = orientation.m_55952_(localFacing);
        BlockPos center = seat.m_121955_(new BlockPos(x, 0, z).m_7954_(orientation));
        // Sample the ground at nine points across the module's footprint.
        int halfX = size.m_123341_() / 2, halfZ = size.m_123343_() / 2;
        int[] heights = new int[9];
        int i = 0;
        // Samples sit one block inside each edge of the footprint and on its centre lines, rotated
        // with the piece so they fall on the module whichever way it faces; e.g. a 21-wide module
        // samples at -9, 0 and 9.
        for (int dx : new int[] { -halfX + 1, 0, halfX - 1 }) {
            for (int dz : new int[] { -halfZ + 1, 0, halfZ - 1 }) {
                BlockPos corner = center.m_121955_(new BlockPos(dx, 0, dz).m_7954_(rotation));
                heights[i++] = ground(context, corner.m_123341_(), corner.m_123343_());
            }
        }
        Arrays.sort(heights);
        // Index 3 of the sorted nine lies just below the median, so the five samples above it,
        // such as a rise along one edge, cannot lift the module.
        int y = heights[3]; // fourth lowest of the nine samples
        // The origin sits two blocks below the chosen height and is shifted back by half the size,
        // rotated, so the template's middle lands on the lot centre; templateFor relies on that
        // match.
        BlockPos origin = center.m_175288_(y - 2).m_121996_(new BlockPos(halfX, 0, halfZ).m_7954_(rotation));
        BoundingBox box = part.element.m_214015_(context.f_226625_(), origin, rotation);
        pieces.m_142679_(new MoyuanRuinPiece(context.f_226625_(), part.element, origin, rotation, box));
    }

    private static int ground(Structure.GenerationContext context, int x, int z) {
        return WorldgenHeights.baseHeight(context.f_226622_(), x, z, Heightmap.Types.WORLD_SURFACE_WG, context.f_226629_(), context.f_226624_());
    }

    /**
     * With Lootr loaded, hands the containers in this chunk whose loot table is a Moyuan salvage
     * table over to Lootr (see {@link LootrCompat#convertTable}).
     */
    static void convertRuinStores(WorldGenLevel level, ChunkPos chunk, BoundingBox clip) {
        if (!LootrCompat.loaded()) return;
        // Only block entities of this chunk are scanned, and of those only positions inside the
        // clip.
        ChunkAccess current = level.m_6325_(chunk.f_45578_, chunk.f_45579_);
        for (BlockPos pos : current.m_5928_()) {
            if (!clip.m_71051_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (!state.m_60713_(Blocks.f_50087_) && !state.m_60713_(Blocks.f_50618_)) continue;
            CompoundTag tag = current.m_8051_(pos);
            // A missing LootTable key reads as an empty string and fails the prefix test, so
            // containers without a table are left alone; a missing seed reads as 0.
            if (tag != null && tag.m_128461_("LootTable").startsWith("teldavo_cultivation:moyuan_salvage/")) {
                LootrCompat.convertTable(level, pos, ResourceLocation.m_135820_(tag.m_128461_("LootTable")),
                    tag.m_128454_("LootTableSeed"));
            }
        }
    }
}
