/*
 * Generates the lair as one template piece and, after placement, gives its two barrels and its
 * chest loot tables seeded from a per-piece seed. The structure creates it with rotation, pivot,
 * origin and seed. The tag constructor rebuilds the same state from the keys the save method
 * writes, so both paths must agree on tag names. Each post-process call first checks that the
 * template has a non-zero size. It then places the template within that chunk's box, assigns loot
 * only to containers inside that box, and logs the call if it exceeds the configured slow
 * threshold.
 */
package com.teldavo.cultivation.worldgen.beast;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.registry.ModStructurePieces;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveKeys;
import com.teldavo.cultivation.worldgen.rogue.RogueCavePiece;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveTemplateBlocks;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The Xuanting lair's single generated piece. Places the template, skips empty templates with a one-time
 * warning, and attaches loot tables to the containers via {@code RandomizableContainerBlockEntity#m_59626_}.
 */
public class XuantingLairPiece extends TemplateStructurePiece {
    /** Loot for the two valley barrels and the cave chest. */
    public static final ResourceLocation VALLEY_LOOT =
            new ResourceLocation("teldavo_cultivation", "chests/xuanting_suanni_lair_valley");
    /**
     * Used only for the container at CAVE_CHEST, as paired in CONTAINERS below.
     */
    public static final ResourceLocation CAVE_LOOT =
            new ResourceLocation("teldavo_cultivation", "chests/xuanting_suanni_lair_cave");

    /**
     * Keys are block-local layout positions, not world ones; attachLootTables maps each key to
     * world space with this piece's rotation and origin before looking it up.
     */
    private static final List<Map.Entry<BlockPos, ResourceLocation>> CONTAINERS = List.of(
            Map.entry(XuantingLairLayout.BARREL_WEST, VALLEY_LOOT),
            Map.entry(XuantingLairLayout.BARREL_EAST, VALLEY_LOOT),
            Map.entry(XuantingLairLayout.CAVE_CHEST, CAVE_LOOT));

    /**
     * NBT keys written by the save method and read back by the tag constructor; renaming one stops
     * pieces already saved under the old name from loading their rotation, pivot or seed.
     */
    private static final String TAG_ROT = "Rot";
    private static final String TAG_PIVOT = "Pivot";
    private static final String TAG_SEED = "PieceSeed";

    /** Per-process warning gate for missing/empty templates. */
    private static final Set<String> EMPTY_TEMPLATE_WARNED = ConcurrentHashMap.newKeySet();

    /**
     * Kept here as well as in the superclass state so the getters and the slow-generation log can
     * report them, and so rotation and pivot can be written back to the tag.
     */
    private final ResourceLocation templateId;
    private final Rotation rotation;
    private final BlockPos pivot;
    /**
     * Comes from the structure and is saved with the piece; attachLootTables mixes it with each
     * container position, so reloading yields the same loot seeds.
     */
    private final long pieceSeed;

    /**
     * Placement settings come from RogueCavePiece.makeSettings with the same rotation and pivot
     * that are stored in the fields, so worldOf and the saved tags match what the template was
     * placed with.
     */
    public XuantingLairPiece(StructureTemplateManager templates, ResourceLocation templateId, BlockPos origin,
                             Rotation rotation, BlockPos pivot, long pieceSeed) {
        super(ModStructurePieces.XUANTING_LAIR_PIECE.get(), 0, templates, templateId, templateId.toString(),
                RogueCavePiece.makeSettings(rotation, pivot), origin);
        this.templateId = templateId;
        this.rotation = rotation;
        this.pivot = pivot.m_7949_();
        this.pieceSeed = pieceSeed;
    }

    /**
     * Reload path: the settings function reads Rot and Pivot from the same tag, and an unknown
     * rotation name makes Rotation.valueOf throw, so the piece fails to load.
     */
    public XuantingLairPiece(StructureTemplateManager templates, CompoundTag tag) {
        super(ModStructurePieces.XUANTING_LAIR_PIECE.get(), tag, templates,
                id -> RogueCavePiece.makeSettings(Rotation.valueOf(tag.m_128461_(TAG_ROT)),
                        NbtUtils.m_129239_(tag.m_128469_(TAG_PIVOT))));
        ResourceLocation parsed = ResourceLocation.m_135820_(tag.m_128461_("Template"));
        // A Template string that does not parse yields null; the piece then falls back to the
        // lair's default id and warns instead of failing the whole load.
        if (parsed == null) {
            parsed = new ResourceLocation("teldavo_cultivation", "xuanting_suanni_lair");
            TeldavoCultivationMod.LOGGER.warn(
                    "Xuanting lair piece has an unparseable Template tag {}; falling back to {}",
                    tag.m_128461_("Template"), parsed);
        }
        this.templateId = parsed;
        // Read from the same keys as the settings function above, so the fields hold the values
        // that placement actually uses.
        this.rotation = Rotation.valueOf(tag.m_128461_(TAG_ROT));
        this.pivot = NbtUtils.m_129239_(tag.m_128469_(TAG_PIVOT));
        this.pieceSeed = tag.m_128454_(TAG_SEED);
    }

    /** Clears the per-process warning gate so empty templates warn again. */
    public static void clearRuntimeState() {
        // After this, each empty template logs once more on its next placement attempt.
        EMPTY_TEMPLATE_WARNED.clear();
    }

    /** Test seam — marks a template as already warned (forces the first-time / warn-once branch). */
    public static void noteEmptyTemplateForGameTest(String templateLocation) {
        EMPTY_TEMPLATE_WARNED.add(templateLocation);
    }

    /** Test seam — number of templates warned so far (pins the warn-once branch). */
    public static int warnedTemplateCountForGameTest() {
        return EMPTY_TEMPLATE_WARNED.size();
    }

    /**
     * The superclass stores its own data first; this adds the rotation as its enum name, the pivot
     * and the seed, the three values the tag constructor reads back.
     */
    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        super.m_183620_(context, tag);
        tag.m_128359_(TAG_ROT, rotation.name());
        tag.m_128365_(TAG_PIVOT, NbtUtils.m_129224_(pivot));
        tag.m_128356_(TAG_SEED, pieceSeed);
    }

    /** Template data markers are ignored. */
    @Override
    protected void m_213704_(String marker, BlockPos pos, ServerLevelAccessor level,
                             RandomSource random, BoundingBox placement) {
    }

    /**
     * The chunkBox argument limits both template placement and loot attachment to the chunk being
     * processed. The finally block also times an early return for an empty template or a thrown
     * exception. A threshold of zero or below turns the slow log off. Example: with a threshold of
     * 50, a call taking 73 ms logs once with the chunk coordinates.
     */
    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                          RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos structureOrigin) {
        long start = System.nanoTime();
        try {
            if (!templateUsable()) {
                return;
            }
            super.m_213694_(level, structures, generator, random, chunkBox, chunkPos, structureOrigin);
            // Must follow placement, because the lookup inside expects the template's barrels and
            // chest to be in the level already.
            attachLootTables(level, chunkBox);
        } finally {
            long elapsedMillis = (System.nanoTime() - start) / 1_000_000L;
            int threshold = ModCommonConfig.rogueCaveWorldgenSlowLogMs();
            if (threshold > 0 && elapsedMillis >= threshold) {
                TeldavoCultivationMod.LOGGER.warn(
                        "Slow Xuanting lair worldgen: {} ms for {} at chunk [{}, {}]",
                        elapsedMillis, templateId, chunkPos.f_45578_, chunkPos.f_45579_);
            }
        }
    }

    /**
     * Any zero axis in the template's size counts as empty. Set.add is true only for a name not
     * yet present, so the warning appears once per template name per process until
     * clearRuntimeState runs.
     */
    private boolean templateUsable() {
        Vec3i size = f_73656_.m_163801_();
        if (size.m_123341_() > 0 && size.m_123342_() > 0 && size.m_123343_() > 0) {
            return true;
        }
        if (EMPTY_TEMPLATE_WARNED.add(f_163658_)) {
            TeldavoCultivationMod.LOGGER.warn(
                    "Xuanting lair piece {} has an empty template; nothing placed", f_163658_);
        }
        return false;
    }

    /**
     * Attaches loot tables to the containers inside this chunk's box, seeded per position from the piece
     * seed; a missing or non-container block entity is skipped.
     */
    private void attachLootTables(WorldGenLevel level, BoundingBox chunkBox) {
        // Containers outside this chunk's box are skipped here; a container is seeded only by the
        // post-process call whose box contains it.
        for (Map.Entry<BlockPos, ResourceLocation> entry : CONTAINERS) {
            BlockPos world = worldOf(entry.getKey());
            if (!chunkBox.m_71051_(world)) {
                continue;
            }
            BlockEntity be = level.m_7702_(world);
            if (be instanceof RandomizableContainerBlockEntity container) {
                // XOR with the position's long form gives each container its own seed before
                // derive, so the two barrels that share VALLEY_LOOT still roll differently, while
                // the same piece seed repeats them.
                container.m_59626_(entry.getValue(), RogueCaveKeys.derive(pieceSeed ^ world.m_121878_(), 5507743414701745529L));
            }
        }
    }

    /** Local (rotation-invariant) coordinate → world coordinate via the stored rotation+pivot. */
    public BlockPos worldOf(BlockPos local) {
        // Uses this piece's placement settings and origin from the superclass, so the result
        // follows the stored rotation around the pivot.
        return worldOf(local, f_73657_, f_73658_);
    }

    /** Static form of {@link #worldOf(BlockPos)} for given settings and origin. */
    public static BlockPos worldOf(BlockPos local, StructurePlaceSettings settings, BlockPos pieceOrigin) {
        return RogueCaveTemplateBlocks.toWorld(local, settings, pieceOrigin);
    }

    /** Arena centre at floor level, in world coordinates. */
    public BlockPos arenaAnchor() {
        return worldOf(XuantingLairLayout.ARENA_CENTER);
    }

    /** Boss spawn point, in world coordinates. */
    public BlockPos bossSpawn() {
        return worldOf(XuantingLairLayout.BEAST_SPAWN);
    }

    /** Yaw of local north after the piece's rotation. */
    public float facingYaw() {
        return facingYaw(rotation);
    }

    /**
     * Rotates local north by the rotation and returns that direction's yaw; NONE keeps north,
     * which is 180, and CLOCKWISE_90 turns it to east.
     */
    public static float facingYaw(Rotation rotation) {
        return rotation.m_55954_(Direction.NORTH).m_122435_();
    }

    public ResourceLocation templateId() {
        return templateId;
    }

    public long pieceSeed() {
        return pieceSeed;
    }

    public Rotation rotation() {
        return rotation;
    }

    /**
     * Same value the structure passed as origin: the chunk point minus the pivot horizontally, and
     * the surface minus groundOffset vertically.
     */
    public BlockPos origin() {
        return f_73658_;
    }
}
