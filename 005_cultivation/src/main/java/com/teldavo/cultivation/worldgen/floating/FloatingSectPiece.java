/*
 * Places the floating sect template as one structure piece and stocks its loot containers after
 * placement. A piece is built from a site tag, from origin, rotation and seed, or reloaded from
 * saved piece NBT, and it saves rotation, seed and any cluster site so site() returns the same
 * placement data. After the template is placed for each clip box, containers of two block types
 * inside that box get loot, then field planting runs for the same site and clip.
 */
package com.teldavo.cultivation.worldgen.floating;

import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.registry.ModStructurePieces;
import com.teldavo.cultivation.worldgen.CultivationChestLoot;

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

public final class FloatingSectPiece extends TemplateStructurePiece {
    public static final ResourceLocation TEMPLATE = new ResourceLocation(
            "teldavo_cultivation", "sect/dangong_floating_islands");
    private final Rotation rotation;
    private final long seed;
    /**
     * Site tag the piece was built from; stays empty for pieces built from origin, rotation and
     * seed, in which case site() rebuilds the tag.
     */
    private CompoundTag cluster = new CompoundTag();

    public FloatingSectPiece(StructureTemplateManager manager, CompoundTag site, boolean cluster) {
        this(manager, BlockPos.m_122022_(site.m_128454_("Origin")), Rotation.valueOf(site.m_128461_("Rotation")),
                site.m_128454_("Seed"));
        this.cluster = site.m_6426_();
    }

    public FloatingSectPiece(StructureTemplateManager manager, BlockPos origin, Rotation rotation, long seed) {
        super((StructurePieceType) ModStructurePieces.FLOATING_SECT.get(), 0, manager, TEMPLATE, TEMPLATE.toString(),
                settings(rotation), origin);
        this.rotation = rotation;
        this.seed = seed;
    }

    /**
     * Reload constructor: rotation and seed come from the Floating keys written by the save method
     * below, and SkyPlan is read as the cluster site, empty when it was never written.
     */
    public FloatingSectPiece(StructureTemplateManager manager, CompoundTag tag) {
        super((StructurePieceType) ModStructurePieces.FLOATING_SECT.get(), tag, manager,
                id -> settings(Rotation.valueOf(tag.m_128461_("FloatingRotation"))));
        rotation = Rotation.valueOf(tag.m_128461_("FloatingRotation"));
        seed = tag.m_128454_("FloatingSeed");
        cluster = tag.m_128469_("SkyPlan");
    }

    public CompoundTag site() {
        // A stored cluster tag wins; otherwise Origin is the piece's template position packed as a
        // long, the form FloatingSectLayout.world reads.
        if (!cluster.m_128456_()) return cluster.m_6426_();
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Origin", f_73658_.m_121878_());
        tag.m_128359_("Rotation", rotation.name());
        tag.m_128356_("Seed", seed);
        return tag;
    }

    /**
     * The pivot must equal FloatingSectLayout.PIVOT, or the layout conversions would not line up
     * with the placed blocks.
     */
    private static StructurePlaceSettings settings(Rotation rotation) {
        return new StructurePlaceSettings().m_74379_(rotation).m_74385_(FloatingSectLayout.PIVOT)
                .m_74392_(true).m_74402_(true);
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        super.m_183620_(context, tag);
        tag.m_128359_("FloatingRotation", rotation.name());
        tag.m_128356_("FloatingSeed", seed);
        // SkyPlan is written only when non-empty, and the reload constructor then reads an empty
        // cluster back.
        if (!cluster.m_128456_()) tag.m_128365_("SkyPlan", cluster.m_6426_());
    }

    @Override
    protected void m_213704_(String marker, BlockPos pos, ServerLevelAccessor level,
                             RandomSource random, BoundingBox box) {
    }

    /**
     * Places the template for the clip box first, since the container block entities must exist
     * before loot is assigned. Synchronized on the piece, so calls for different chunks of one
     * piece run one at a time.
     */
    @Override
    public synchronized void m_213694_(WorldGenLevel level, StructureManager structures,
                                       ChunkGenerator generator, RandomSource random,
                                       BoundingBox clip, ChunkPos chunk, BlockPos anchor) {
        super.m_213694_(level, structures, generator, random, clip, chunk, anchor);
        for (Block block : List.of(Blocks.f_50087_, Blocks.f_50618_)) {
            for (StructureTemplate.StructureBlockInfo info : f_73656_.m_74603_(f_73658_, f_73657_.m_74374_().m_74381_(clip), block)) {
                // Only containers inside clip are touched, since each call covers just the current
                // clip box.
                if (clip.m_71051_(info.f_74675_())
                        && level.m_7702_(info.f_74675_()) instanceof RandomizableContainerBlockEntity container) {
                    // Containers at most 45 blocks above the template position count as cave
                    // containers and get the cave profile.
                    boolean cave = info.f_74675_().m_123342_() <= f_73658_.m_123342_() + 45;
                    // The seed XORed with the packed block position gives each container its own
                    // fixed roll, whatever order chunks generate in; when LootrCompat.prepare
                    // returns false, the container is filled directly from the same seed.
                    if (!LootrCompat.prepare(level, container,
                            cave ? LootrCompat.Profile.FLOATING_CAVE : LootrCompat.Profile.SECT,
                            seed ^ info.f_74675_().m_121878_(), false))
                        CultivationChestLoot.fillFloatingSectContainer(container,
                                RandomSource.m_216335_(seed ^ info.f_74675_().m_121878_()), cave);
                }
            }
        }
        // Uses site(), so a cluster site tag takes precedence over the piece's own origin and
        // rotation.
        FloatingSectPopulation.plantFields(level, site(), clip);
    }

}
