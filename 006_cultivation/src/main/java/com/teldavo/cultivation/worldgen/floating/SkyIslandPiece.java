/*
 * Places the structure template for one sky island and then works over what it placed, one chunk
 * box per call. The first constructor takes an island tag from SkyIslandKind.at plus the sect
 * plan. The second restores both from saved piece data, and both derive rotation and pivot from
 * the island tag. After the base placement, formation core plates in the box are reset, and the
 * MASTER island queues the sect runtime for the chunk holding the management core. Containers in
 * the box then get loot seeded from the plan's Seed and their position.
 */
package com.teldavo.cultivation.worldgen.floating;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModStructurePieces;
import com.teldavo.cultivation.worldgen.CultivationChestLoot;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.WorldNaturalTierProcessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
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

/** 天宗子建筑岛：按岛的种类加载结构模板，落点与旋转由天宗计划给出。 */
public final class SkyIslandPiece extends TemplateStructurePiece {
    /**
     * Holds Kind, Rotation and Origin as written by SkyIslandKind.at.
     */
    private final CompoundTag island;
    /**
     * Sect plan; Seed and the management core position are read from it.
     */
    private final CompoundTag plan;

    /**
     * The template position is Origin, which matches the offset in SkyIslandKind.world, so the
     * placed blocks and the computed dock, port and bounds agree.
     */
    public SkyIslandPiece(StructureTemplateManager manager, CompoundTag island, CompoundTag plan) {
        super(ModStructurePieces.SKY_ISLAND.get(), 0, manager, SkyIslandKind.kind(island).template(),
                SkyIslandKind.kind(island).template().toString(), settings(island),
                BlockPos.m_122022_(island.m_128454_("Origin")));
        this.island = island.m_6426_();
        this.plan = plan.m_6426_();
    }

    /**
     * Reads the "Island" and "SkyPlan" entries that the save override writes. Placement settings
     * are rebuilt from the island tag rather than stored.
     */
    public SkyIslandPiece(StructureTemplateManager manager, CompoundTag tag) {
        super(ModStructurePieces.SKY_ISLAND.get(), tag, manager,
                id -> settings(tag.m_128469_("Island")));
        this.island = tag.m_128469_("Island");
        this.plan = tag.m_128469_("SkyPlan");
    }

    public CompoundTag site() { return plan.m_6426_(); }

    /**
     * Uses the same rotation and the same pivot as SkyIslandKind.world; changing either here alone
     * would misalign the blocks from the computed positions.
     */
    private static StructurePlaceSettings settings(CompoundTag island) {
        return new StructurePlaceSettings()
                .m_74379_(Rotation.valueOf(island.m_128461_("Rotation")))
                .m_74385_(SkyIslandKind.kind(island).pivot())
                .m_74392_(true)
                .m_74402_(true);
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        // The base class writes its template data first; the restore constructor needs both extra
        // entries.
        super.m_183620_(context, tag);
        tag.m_128365_("Island", island.m_6426_());
        tag.m_128365_("SkyPlan", plan.m_6426_());
    }

    @Override
    protected void m_213704_(String metadata, BlockPos origin, ServerLevelAccessor level,
                             RandomSource random, BoundingBox box) {
        // 不使用数据标记；容器在放置后统一处理。
    }

    @Override
    public synchronized void m_213694_(WorldGenLevel level, StructureManager manager,
                                       ChunkGenerator generator, RandomSource random, BoundingBox box,
                                       ChunkPos chunk, BlockPos origin) {
        // Runs before the base placement, so whatever it installs on the placement settings
        // applies to these blocks.
        WorldNaturalTierProcessor.install(level, f_73657_);
        super.m_213694_(level, manager, generator, random, box, chunk, origin);
        // Finds every HIGH_FORMATION_CORE_PLATE the template placed. Each one must also lie in
        // this chunk's box and hold a FormationCorePlateBlockEntity. It then loads a tag carrying
        // only the id, replacing the template's stored data, and marks it changed.
        for (StructureTemplate.StructureBlockInfo marker : (List<StructureTemplate.StructureBlockInfo>) (List) f_73656_.m_74603_(f_73658_,
                f_73657_.m_74374_().m_74381_(box), ModBlocks.HIGH_FORMATION_CORE_PLATE.get())) {
            if (box.m_71051_(marker.f_74675_()) && level.m_7702_(marker.f_74675_())
                    instanceof FormationCorePlateBlockEntity core) {
                CompoundTag clean = new CompoundTag();
                clean.m_128359_("id", "teldavo_cultivation:formation_core_plate");
                core.m_142466_(clean);
                core.m_6596_();
            }
        }
        // Only the call whose box holds the management core queues the plan, not every chunk the
        // island spans.
        if (SkyIslandKind.kind(island) == SkyIslandKind.MASTER
                && box.m_71051_(SkySectPlan.managementCore(plan))) {
            FloatingSectRuntime.enqueue(level.m_6018_(), plan);
        }
        List<BlockPos> kitchenBarrels = new ArrayList<>();
        // For WAREHOUSE, containers are gathered with a null box instead of this chunk's box, so
        // the list holds all of them across the island.
        boolean warehouse = SkyIslandKind.kind(island) == SkyIslandKind.WAREHOUSE;
        if (warehouse) {
            for (Block barrelBlock : List.of(Blocks.f_50087_, Blocks.f_50325_, Blocks.f_50618_)) {
                for (StructureTemplate.StructureBlockInfo info : f_73656_.m_74603_(f_73658_,
                        f_73657_.m_74374_().m_74381_(null), barrelBlock))
                    kitchenBarrels.add(info.f_74675_());
            }
        }
        // The full list and a seed built from the plan Seed, the template position and a constant
        // give the same treasure picks in every chunk call.
        List<BlockPos> treasureTargets = warehouse
                ? SectSettlementFeature.selectTreasurePavilionLootContainers(kitchenBarrels,
                        plan.m_128454_("Seed") ^ f_73658_.m_121878_() ^ 0x7ea501L)
                : List.of();
        for (Block barrelBlock : List.of(Blocks.f_50087_, Blocks.f_50325_, Blocks.f_50618_)) {
            for (StructureTemplate.StructureBlockInfo info : f_73656_.m_74603_(f_73658_,
                    f_73657_.m_74374_().m_74381_(box), barrelBlock)) {
                // The && binds before ||. A container is skipped if it is MINE's one at local (21,
                // 30, 22), if it lies outside this box, or if its block entity is not a
                // RandomizableContainerBlockEntity.
                if (SkyIslandKind.kind(island) == SkyIslandKind.MINE
                        && info.f_74675_().equals(SkyIslandKind.world(island, new BlockPos(21, 30, 22)))
                        || !box.m_71051_(info.f_74675_()) || !(level.m_7702_(info.f_74675_())
                        instanceof RandomizableContainerBlockEntity container)) {
                    continue;
                }
                // The built-in fill below runs only when LootrCompat.prepare returns false.
                if (!LootrCompat.prepare(level, container, LootrCompat.Profile.SECT,
                        plan.m_128454_("Seed") ^ info.f_74675_().m_121878_(), warehouse)) {
                    // Seeding by plan Seed XOR the packed position fixes each container's loot for
                    // a given plan, whichever chunk places it.
                    RandomSource lootRandom = RandomSource.m_216335_(
                            plan.m_128454_("Seed") ^ info.f_74675_().m_121878_());
                    if (warehouse) {
                        // The final flag marks the warehouse containers chosen as treasure targets
                        // above.
                        CultivationChestLoot.initializeWarehouseContainer(container, lootRandom,
                                treasureTargets.contains(info.f_74675_()));
                    } else {
                        CultivationChestLoot.fillFloatingSectContainer(container, lootRandom, false);
                    }
                }
            }
        }
    }
}
