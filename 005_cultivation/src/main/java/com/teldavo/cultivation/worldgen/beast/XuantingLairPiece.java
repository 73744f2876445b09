/*
 * Places a beast lair from one structure template as a world-generation piece, then gives three
 * containers, listed in template-local coordinates, a loot table and a seed each. Rotation, pivot
 * and a piece seed are written into the piece's tag on save and read back by the tag constructor,
 * so a reloaded piece rebuilds the same placement settings and the same loot seeds. When the piece
 * is placed, the template size is checked first. An empty template places nothing and is logged
 * once per name, through a set shared by all instances. Loot stamping and the public arena and
 * spawn helpers share one local-to-world conversion.
 */
package com.teldavo.cultivation.worldgen.beast;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.compat.LootrCompat;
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
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The Xuanting Suanni lair, placed from a single structure template.
 *
 * <p>After placement, loot tables are attached to a fixed set of containers.
 * A template with an empty size places nothing, and is warned about once per
 * template name.
 */
public class XuantingLairPiece extends TemplateStructurePiece {

    /** Loot for the two valley barrels. */
    public static final ResourceLocation VALLEY_LOOT = new ResourceLocation(
            "teldavo_cultivation", "chests/xuanting_suanni_lair_valley");
    /** Loot for the cave chest. */
    public static final ResourceLocation CAVE_LOOT = new ResourceLocation(
            "teldavo_cultivation", "chests/xuanting_suanni_lair_cave");

    /** Template-local container positions and the loot table each receives. */
    private static final List<Map.Entry<BlockPos, ResourceLocation>> CONTAINERS = List.of(
            Map.entry(XuantingLairLayout.BARREL_WEST, VALLEY_LOOT),
            Map.entry(XuantingLairLayout.BARREL_EAST, VALLEY_LOOT),
            Map.entry(XuantingLairLayout.CAVE_CHEST, CAVE_LOOT));

    /**
     * These keys are written in m_183620_ and read in the tag constructor; renaming one on only
     * one side breaks loading of saved pieces.
     */
    private static final String TAG_ROT = "Rot";
    private static final String TAG_PIVOT = "Pivot";
    private static final String TAG_SEED = "PieceSeed";

    /**
     * Shared by every piece and possibly by several generation threads, hence a concurrent set; it
     * only grows until clearRuntimeState empties it.
     */
    private static final Set<String> EMPTY_TEMPLATE_WARNED = ConcurrentHashMap.newKeySet();

    private final ResourceLocation templateId;
    private final Rotation rotation;
    private final BlockPos pivot;
    /**
     * Mixed with each container's world position to seed its loot, so the same piece seed and
     * position always give the same loot seed.
     */
    private final long pieceSeed;

    public XuantingLairPiece(StructureTemplateManager templateManager, ResourceLocation templateId,
            BlockPos origin, Rotation rotation, BlockPos pivot, long pieceSeed) {
        // Placement settings are built from rotation and pivot here and rebuilt the same way from
        // the tag on load, so fresh and reloaded pieces agree.
        super(ModStructurePieces.XUANTING_LAIR_PIECE.get(), 0, templateManager, templateId,
                templateId.toString(), RogueCavePiece.makeSettings(rotation, pivot), origin);
        this.templateId = templateId;
        this.rotation = rotation;
        this.pivot = pivot.m_7949_();
        this.pieceSeed = pieceSeed;
    }

    public XuantingLairPiece(StructureTemplateManager templateManager, CompoundTag tag) {
        // Rotation and pivot are read inside the settings lambda and again below for the fields,
        // from the same keys, so both reads agree; Rotation.valueOf throws if the stored name is
        // not a Rotation constant.
        super(ModStructurePieces.XUANTING_LAIR_PIECE.get(), tag, templateManager,
                id -> RogueCavePiece.makeSettings(Rotation.valueOf(tag.m_128461_(TAG_ROT)),
                        NbtUtils.m_129239_(tag.m_128469_(TAG_PIVOT))));
        // An unparseable template id falls back to the default lair template
        // instead of failing deserialization.
        ResourceLocation parsed = ResourceLocation.m_135820_(tag.m_128461_("Template"));
        if (parsed == null) {
            parsed = new ResourceLocation("teldavo_cultivation", "xuanting_suanni_lair");
            TeldavoCultivationMod.LOGGER.warn(
                    "Xuanting lair piece has an unparseable Template tag {}; falling back to {}",
                    tag.m_128461_("Template"), parsed);
        }
        this.templateId = parsed;
        this.rotation = Rotation.valueOf(tag.m_128461_(TAG_ROT));
        this.pivot = NbtUtils.m_129239_(tag.m_128469_(TAG_PIVOT));
        this.pieceSeed = tag.m_128454_(TAG_SEED);
    }

    /**
     * Empties the warning set, so each empty template is warned about again on its next use.
     */
    public static void clearRuntimeState() {
        EMPTY_TEMPLATE_WARNED.clear();
    }

    /**
     * Marks a location as already warned, which silences its later warning in templateUsable;
     * nothing is placed or checked here.
     */
    public static void noteEmptyTemplateForGameTest(String location) {
        EMPTY_TEMPLATE_WARNED.add(location);
    }

    public static int warnedTemplateCountForGameTest() {
        return EMPTY_TEMPLATE_WARNED.size();
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        // The superclass writes its own data first, and the three extra keys are then added to the
        // same tag.
        super.m_183620_(context, tag);
        tag.m_128359_(TAG_ROT, rotation.name());
        tag.m_128365_(TAG_PIVOT, NbtUtils.m_129224_(pivot));
        tag.m_128356_(TAG_SEED, pieceSeed);
    }

    @Override
    protected void m_213704_(String marker, BlockPos pos, ServerLevelAccessor level,
            RandomSource random, BoundingBox box) {
        // No data markers are handled.
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structureManager,
            ChunkGenerator generator, RandomSource random, BoundingBox chunkBox,
            ChunkPos chunkPos, BlockPos pos) {
        // Timing starts before the size check, so a run that returns early for an empty template
        // is measured too.
        long startedNanos = System.nanoTime();
        try {
            if (!templateUsable()) {
                return;
            }
            super.m_213694_(level, structureManager, generator, random, chunkBox, chunkPos, pos);
            // Stamp loot tables deterministically per container.
            attachLootTables(level, chunkBox);
        } finally {
            // The finally block runs on early return and on exceptions, so slow runs are logged
            // either way; integer division truncates, e.g. 1,999,999 ns gives 1 ms.
            long elapsedMs = (System.nanoTime() - startedNanos) / 1_000_000L;
            int slowMs = ModCommonConfig.rogueCaveWorldgenSlowLogMs();
            // A configured value of zero or less turns this log off; with 50, a 73 ms run is
            // logged and a 49 ms run is not.
            if (slowMs > 0 && elapsedMs >= slowMs) {
                TeldavoCultivationMod.LOGGER.warn(
                        "Slow Xuanting lair worldgen: {} ms for {} at chunk [{}, {}]",
                        elapsedMs, templateId, chunkPos.f_45578_, chunkPos.f_45579_);
            }
        }
    }

    private boolean templateUsable() {
        Vec3i size = this.f_73656_.m_163801_();
        // All three dimensions must be positive; a size of 0 x 12 x 20 counts as empty.
        if (size.m_123341_() > 0 && size.m_123342_() > 0 && size.m_123343_() > 0) {
            return true;
        }
        // add returns true only for a name not yet in the set, so the warning appears once per
        // template name until the set is cleared.
        if (EMPTY_TEMPLATE_WARNED.add(f_163658_)) {
            TeldavoCultivationMod.LOGGER.warn(
                    "Xuanting lair piece {} has an empty template; nothing placed", f_163658_);
        }
        return false;
    }

    private void attachLootTables(WorldGenLevel level, BoundingBox chunkBox) {
        for (Map.Entry<BlockPos, ResourceLocation> entry : CONTAINERS) {
            BlockPos world = worldOf(entry.getKey());
            // Containers outside the current chunk box are skipped here and stamped when the chunk
            // holding them is placed, so writes stay inside the area being generated.
            if (!chunkBox.m_71051_(world)) {
                continue;
            }
            BlockEntity be = level.m_7702_(world);
            // A missing block entity, or one that is not a randomizable container, is skipped
            // without a warning.
            if (be instanceof RandomizableContainerBlockEntity container) {
                // Mixing in the world position gives the two valley barrels different seeds
                // although they share a table; the container and LootrCompat receive the same
                // derived value.
                container.m_59626_(entry.getValue(),
                        RogueCaveKeys.derive(pieceSeed ^ world.m_121878_(), 5507743414701745529L));
                LootrCompat.convertTable(level, world, entry.getValue(),
                        RogueCaveKeys.derive(pieceSeed ^ world.m_121878_(), 5507743414701745529L));
            }
        }
    }

    /** Template-local position to world position. */
    public BlockPos worldOf(BlockPos local) {
        // Uses the piece's stored placement settings and origin, so results follow the rotation
        // and pivot the template was placed with.
        return worldOf(local, this.f_73657_, this.f_73658_);
    }

    /** Static form of {@link #worldOf(BlockPos)} for given settings and origin. */
    public static BlockPos worldOf(BlockPos local, StructurePlaceSettings settings, BlockPos origin) {
        return RogueCaveTemplateBlocks.toWorld(local, settings, origin);
    }

    /** World position of the arena centre. */
    public BlockPos arenaAnchor() {
        return worldOf(XuantingLairLayout.ARENA_CENTER);
    }

    /** World position where the beast spawns. */
    public BlockPos bossSpawn() {
        return worldOf(XuantingLairLayout.BEAST_SPAWN);
    }

    /**
     * Yaw (degrees) for the placed template rotation: {@link Direction#NORTH}
     * rotated by this piece's rotation.
     */
    public float facingYaw() {
        return facingYaw(this.rotation);
    }

    /**
     * {@link #facingYaw()} for a given rotation: {@link Direction#NORTH}
     * rotated by it.
     */
    public static float facingYaw(Rotation rotation) {
        // Rotating NORTH by the piece's rotation gives the direction the placed template faces;
        // with Rotation.NONE it stays NORTH.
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

    public BlockPos origin() {
        // The same origin passed to the superclass constructor and used by worldOf.
        return this.f_73658_;
    }
}
