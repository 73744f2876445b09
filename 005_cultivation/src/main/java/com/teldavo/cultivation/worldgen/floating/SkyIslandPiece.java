/*
 * Builds one sky island from a saved template and then reworks the blocks that land in each chunk.
 * The first constructor takes an island tag and a plan tag. The second rebuilds the piece from the
 * tag that m_183620_ writes under the keys "Island" and "SkyPlan", so both sides must use the same
 * keys. m_213694_ runs per chunk clip after base placement. It blanks the high formation core
 * plates and then fills the containers inside the clip. Each container is seeded from the plan's
 * "Seed" and the container's position, so contents do not depend on which chunk pass reaches it.
 */
package com.teldavo.cultivation.worldgen.floating;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModStructurePieces;
import com.teldavo.cultivation.worldgen.CultivationChestLoot;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class SkyIslandPiece extends TemplateStructurePiece {
    private final CompoundTag island;
    private final CompoundTag plan;

    public SkyIslandPiece(
        StructureTemplateManager manager,
        CompoundTag island,
        CompoundTag plan
    ) {
        // The kind's template location serves as both the template id and its string name, and the
        // "Origin" tag value becomes the placement position.
        super(
            ModStructurePieces.SKY_ISLAND.get(),
            0,
            manager,
            SkyIslandKind.kind(island).template(),
            SkyIslandKind.kind(island).template().toString(),
            settings(island),
            BlockPos.m_122022_(island.m_128454_("Origin"))
        );
        this.island = island.m_6426_();
        this.plan = plan.m_6426_();
    }

    public SkyIslandPiece(
        StructureTemplateManager manager,
        CompoundTag tag
    ) {
        // Placement settings come back from the saved "Island" sub-tag, so its "Rotation" and kind
        // data must survive a save and load.
        super(
            ModStructurePieces.SKY_ISLAND.get(),
            tag,
            manager,
            id -> settings(tag.m_128469_("Island"))
        );
        this.island = tag.m_128469_("Island");
        this.plan = tag.m_128469_("SkyPlan");
    }

    public CompoundTag site() { return plan.m_6426_(); }

    private static StructurePlaceSettings settings(CompoundTag tag) {
        // The "Rotation" string must be exactly the name of a Rotation constant, or valueOf throws
        // IllegalArgumentException.
        return new StructurePlaceSettings()
            .m_74379_(Rotation.valueOf(tag.m_128461_("Rotation")))
            .m_74385_(SkyIslandKind.kind(tag).pivot())
            .m_74392_(true)
            .m_74402_(true);
    }

    @Override
    protected void m_183620_(
        StructurePieceSerializationContext context,
        CompoundTag tag
    ) {
        super.m_183620_(context, tag);
        tag.m_128365_("Island", island.m_6426_());
        tag.m_128365_("SkyPlan", plan.m_6426_());
    }

    /**
     * Data markers in the template place nothing, because this override is empty.
     */
    @Override
    protected void m_213704_(
        String marker,
        BlockPos pos,
        ServerLevelAccessor level,
        RandomSource random,
        BoundingBox bounds
    ) {
    }

    @Override
    public synchronized void m_213694_(
        WorldGenLevel level,
        StructureManager structures,
        ChunkGenerator generator,
        RandomSource random,
        BoundingBox clip,
        ChunkPos chunk,
        BlockPos anchor
    ) {
        // The base template is placed first so that the block entities read below already exist.
        super.m_213694_(level, structures, generator, random, clip, chunk, anchor);
        // Reset placed formation core plates to a blank state
        for (var info : f_73656_.m_74603_(
            f_73658_,
            f_73657_.m_74374_().m_74381_(clip),
            ModBlocks.HIGH_FORMATION_CORE_PLATE.get()
        )) {
            // Only positions inside the current clip are touched, so each chunk's call handles
            // just its own blocks.
            if (clip.m_71051_(info.f_74675_())
                && level.m_7702_(info.f_74675_())
                instanceof FormationCorePlateBlockEntity core) {
                // The block entity is reloaded from a tag holding only an id, which drops any data
                // the template carried for the plate.
                CompoundTag boundCore = new CompoundTag();
                boundCore.m_128359_("id", "teldavo_cultivation:formation_core_plate");
                core.m_142466_(boundCore);
                core.m_6596_();
            }
        }
        // Only WAREHOUSE islands take the treasure path; every other kind gets ordinary
        // floating-sect loot.
        var treasureIslands = SkyIslandKind.kind(island) == SkyIslandKind.WAREHOUSE;
        var eligibleContainers = new ArrayList<BlockPos>();
        if (treasureIslands) {
            // Collect every container of the whole template, not only the clipped part
            for (var containerBlock : List.of(Blocks.f_50087_, Blocks.f_50325_, Blocks.f_50618_)) {
                for (var info : f_73656_.m_74603_(
                    f_73658_,
                    f_73657_.m_74374_().m_74381_(null),
                    containerBlock
                )) eligibleContainers.add(info.f_74675_());
            }
        }
        // The treasure subset is picked from all the template's containers with one seed per
        // island. The extra XOR constant keeps this seed apart from the per-container seeds used
        // below, so every chunk pass makes the same choice.
        var treasureLoot = treasureIslands
            ? SectSettlementFeature.selectTreasurePavilionLootContainers(
                eligibleContainers,
                plan.m_128454_("Seed") ^ f_73658_.m_121878_() ^ 0x7EA501L
            ) : List.<BlockPos>of();
        for (var containerBlock : List.of(Blocks.f_50087_, Blocks.f_50325_, Blocks.f_50618_)) {
            for (var info : f_73656_.m_74603_(
                f_73658_,
                f_73657_.m_74374_().m_74381_(clip),
                containerBlock
            )) {
                if (clip.m_71051_(info.f_74675_())
                    && level.m_7702_(info.f_74675_())
                    instanceof RandomizableContainerBlockEntity container) {
                    // When LootrCompat.prepare returns true, it has handled the container and the
                    // normal fill is skipped; the same position-based seed is passed so both paths
                    // agree.
                    if (LootrCompat.prepare(
                        level,
                        container,
                        LootrCompat.Profile.SECT,
                        plan.m_128454_("Seed") ^ info.f_74675_().m_121878_(),
                        treasureIslands
                    )) continue;
                    // The seed is the plan "Seed" XORed with the container's position key, so a
                    // given container always gets the same roll.
                    var containerRandom = RandomSource.m_216335_(
                        plan.m_128454_("Seed") ^ info.f_74675_().m_121878_()
                    );
                    if (treasureIslands) {
                        // The last argument tells the warehouse fill whether this position is one
                        // of the chosen treasure containers.
                        CultivationChestLoot.initializeWarehouseContainer(
                            container,
                            containerRandom,
                            treasureLoot.contains(info.f_74675_())
                        );
                    } else {
                        // Non-warehouse islands always fill with false as the third argument.
                        CultivationChestLoot.fillFloatingSectContainer(
                            container,
                            containerRandom,
                            false
                        );
                    }
                }
            }
        }
    }
}
