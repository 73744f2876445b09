/*
 * Places the floating-sect template as one structure piece and, on each chunk pass, fills its
 * containers, queues the sect runtime and plants its spirit fields. The piece keeps a rotation, a
 * seed and an optional site tag. site() turns these into the tag that the management-core lookup,
 * the runtime queue and field planting read. The save method and the tag constructor round-trip
 * the same keys. Per-chunk work is limited to the clip box handed to the placement method, so each
 * pass handles only what lies inside it.
 */
package com.teldavo.cultivation.worldgen.floating;

import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.registry.ModStructurePieces;
import com.teldavo.cultivation.worldgen.CultivationChestLoot;
import com.teldavo.cultivation.worldgen.WorldNaturalTierProcessor;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class FloatingSectPiece
extends TemplateStructurePiece {
    public static final ResourceLocation TEMPLATE = new ResourceLocation("teldavo_cultivation", "sect/dangong_floating_islands");
    private final Rotation rotation;
    private final long seed;
    /**
     * Holds a full site tag when one was supplied and stays empty otherwise; site() then rebuilds
     * a smaller tag from origin, rotation and seed.
     */
    private CompoundTag cluster = new CompoundTag();

    /**
     * Reads Origin as a packed long, Rotation as an enum name and Seed, then keeps a copy of the
     * whole tag so site() returns it with any extra keys intact.
     */
    public FloatingSectPiece(StructureTemplateManager manager, CompoundTag site, boolean cluster) {
        this(manager, BlockPos.m_122022_(site.m_128454_("Origin")), Rotation.valueOf(site.m_128461_("Rotation")), site.m_128454_("Seed"));
        this.cluster = site.m_6426_();
    }

    public FloatingSectPiece(StructureTemplateManager manager, BlockPos origin, Rotation rotation, long seed) {
        super(ModStructurePieces.FLOATING_SECT.get(), 0, manager, TEMPLATE, TEMPLATE.toString(), FloatingSectPiece.settings(rotation), origin);
        this.rotation = rotation;
        this.seed = seed;
    }

    /**
     * The rotation is read from the tag inside the settings lambda because the fields are not yet
     * set when the parent constructor runs; a missing SkyPlan gives an empty compound, leaving
     * cluster empty.
     */
    public FloatingSectPiece(StructureTemplateManager manager, CompoundTag tag) {
        super(ModStructurePieces.FLOATING_SECT.get(), tag, manager, id -> FloatingSectPiece.settings(Rotation.valueOf(tag.m_128461_("FloatingRotation"))));
        this.rotation = Rotation.valueOf(tag.m_128461_("FloatingRotation"));
        this.seed = tag.m_128454_("FloatingSeed");
        this.cluster = tag.m_128469_("SkyPlan");
    }

    /**
     * Returns a copy either way, so callers can change the result without touching this piece's
     * state.
     */
    public CompoundTag site() {
        if (!this.cluster.m_128456_()) {
            return this.cluster.m_6426_();
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Origin", this.f_73658_.m_121878_());
        tag.m_128359_("Rotation", this.rotation.name());
        tag.m_128356_("Seed", this.seed);
        return tag;
    }

    /**
     * Rotation turns the template around FloatingSectLayout.PIVOT rather than around its corner.
     */
    private static StructurePlaceSettings settings(Rotation rotation) {
        return new StructurePlaceSettings().m_74379_(rotation).m_74385_(FloatingSectLayout.PIVOT).m_74392_(true).m_74402_(true);
    }

    /**
     * The tag constructor reads FloatingRotation, FloatingSeed and SkyPlan, so renaming a key here
     * stops saved pieces from loading; SkyPlan is written only when non-empty.
     */
    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        super.m_183620_(context, tag);
        tag.m_128359_("FloatingRotation", this.rotation.name());
        tag.m_128356_("FloatingSeed", this.seed);
        if (!this.cluster.m_128456_()) {
            tag.m_128365_("SkyPlan", this.cluster.m_6426_());
        }
    }

    /**
     * Template data markers place nothing.
     */
    protected void m_213704_(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box) {
    }

    /**
     * Runs once for each chunk the piece overlaps, each time with that chunk's clip box. The tier
     * processor is installed before the parent places blocks, and the container, runtime and field
     * steps come after so they see the placed blocks.
     */
    @Override
    public synchronized void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos anchor) {
        WorldNaturalTierProcessor.install(level, this.f_73657_);
        super.m_213694_(level, structures, generator, random, clip, chunk, anchor);
        for (Block block : List.of(Blocks.f_50087_, Blocks.f_50618_)) {
            // Finds the two container block types in the template using settings bounded to this
            // chunk's clip, then skips hits outside the clip or without a randomizable container.
            for (StructureTemplate.StructureBlockInfo info : this.f_73656_.m_74603_(this.f_73658_, this.f_73657_.m_74374_().m_74381_(clip), block)) {
                if (!clip.m_71051_(info.f_74675_()) || !(level.m_7702_(info.f_74675_()) instanceof RandomizableContainerBlockEntity container)) continue;
                // Containers at or below the cave level use the cave loot profile
                boolean cave = info.f_74675_().m_123342_() <= this.f_73658_.m_123342_() + 45;
                // The loot seed is the piece seed XOR the packed position, so each container's
                // loot does not depend on chunk order; when the Lootr hook takes the container,
                // built-in filling is skipped.
                if (LootrCompat.prepare(level, container, cave ? LootrCompat.Profile.FLOATING_CAVE : LootrCompat.Profile.SECT, this.seed ^ info.f_74675_().m_121878_(), false)) continue;
                CultivationChestLoot.fillFloatingSectContainer(container, RandomSource.m_216335_(this.seed ^ info.f_74675_().m_121878_()), cave);
            }
        }
        // Only the pass whose clip contains the management core queues the runtime, so other
        // chunks of the same piece don't queue it again.
        if (clip.m_71051_(SkySectPlan.managementCore(this.site()))) {
            FloatingSectRuntime.enqueue(level.m_6018_(), this.site());
        }
        // Runs on every pass; plantFields filters by the clip box itself.
        FloatingSectPopulation.plantFields(level, this.site(), clip);
    }
}
