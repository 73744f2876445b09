/*
 * Builds a sect's mining hall as a resumable job, one bounded step per call to step, with all its
 * progress kept in the CompoundTag passed in. While no "Origin" is stored, each call tries one
 * seeded spot on a ring around the sect center. Once a spot is chosen, later calls validate 256
 * foundation or hall positions at a time, then place 256 at a time. The last call points the
 * marker at the toolbox, stocks the toolbox and registers the building. A per-level cache holds
 * the hall template's block list, so the template is read once per level. Callers must pass the
 * same state tag on every tick, because its counters and retry time carry the job forward.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.mining.SectMiningMarkerBlockEntity;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveTemplateBlocks;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class SectMiningConstruction {
    /**
     * The footprint is 27 by 27, so the offsets of 13 used below point at its central column.
     */
    private static final int W = 27;
    private static final int D = 27;
    private static final int H = 11;
    // Four full layers of foundation below the hall footprint.
    private static final int FOUNDATION = W * D * 4;

    private SectMiningConstruction() {
    }

    // Only untouched terrain without fluids or block entities may be replaced.
    private static boolean natural(ServerLevel level, SectSavedData data, BlockPos pos) {
        // The player-placed record in SectSavedData is checked first, so a block a player put down
        // is refused even if it is one of the listed kinds.
        if (data.isJourneyPlayerPlacedBlock(level, pos) || level.m_7702_(pos) != null) return false;
        BlockState s = level.m_8055_(pos);
        return s.m_60819_().m_76178_() && (s.m_60795_() || s.m_60713_(Blocks.f_50440_) || s.m_60713_(Blocks.f_50493_)
                || s.m_60713_(Blocks.f_50546_) || s.m_60713_(Blocks.f_50069_) || s.m_60713_(Blocks.f_49994_)
                || s.m_60713_(Blocks.f_49992_) || s.m_60713_(Blocks.f_50599_) || s.m_204336_(BlockTags.f_278411_)
                || s.m_204336_(BlockTags.f_13035_) || s.m_204336_(BlockTags.f_13041_) || s.m_60713_(Blocks.f_50125_));
    }

    /**
     * Asks SectLabor.loadedHalo about a radius of 19 around the footprint center (origin plus 13
     * on x and z); step does nothing while this is false.
     */
    private static boolean resident(ServerLevel level, BlockPos origin) {
        return SectLabor.loadedHalo(level, origin.m_7918_(13, 0, 13), 19);
    }

    /**
     * Returns false when nothing happened: the job is done or stopped, Retry has not passed, the
     * area is not loaded, or the template is unusable. Returns true when the state advanced or
     * changed.
     */
    public static boolean step(ServerLevel level, SectSavedData data, SectSavedData.SectRecord record, CompoundTag state) {
        if (state.m_128471_("Done") || state.m_128471_("Stopped")) return false;
        if (!state.m_128441_("Origin")) {
            if (level.m_46467_() < state.m_128454_("Retry")) return false;
            int attempt = state.m_128451_("Attempt");
            // After 32 rejected sites the job is marked Stopped for good; a site skipped because
            // its area was not loaded does not spend an attempt.
            if (attempt >= 32) {
                state.m_128379_("Stopped", true);
                return true;
            }
            // The seed mixes the sect id hash with the attempt number, so a given attempt always
            // picks the same spot, and a retry after an unloaded area returns to it.
            Random random = new Random(record.id.hashCode() * 341873128719L + attempt * 132897987541L);
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // The distance is 20 plus a random value below record.radius minus 40. With radius 100
            // that gives 20..79, and any radius of 41 or less gives exactly 20. Subtracting 13
            // makes the chosen point the hall's center rather than its corner.
            int radius = 20 + random.nextInt(Math.max(1, record.radius - 40));
            BlockPos origin = record.center.m_7918_((int) (Math.cos(angle) * radius) - 13, 0,
                    (int) (Math.sin(angle) * radius) - 13);
            // The 200-tick delay is set before any check, so every rejected or unloaded try waits
            // before the next one.
            state.m_128356_("Retry", level.m_46467_() + 200L);
            if (!resident(level, origin)) return true;
            if (!data.backfillFootprintAvailable(record.id, origin.m_123341_(), origin.m_123343_(), W, D)) {
                state.m_128405_("Attempt", attempt + 1);
                return true;
            }
            // Origin y becomes the heightmap top at the footprint center minus one, i.e. the
            // highest motion-blocking, non-leaf block; the foundation layers go below that height.
            int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, origin.m_123341_() + 13,
                    origin.m_123343_() + 13) - 1;
            origin = new BlockPos(origin.m_123341_(), ground, origin.m_123343_());
            // All four footprint corners must lie inside the sect's labor area; any failure spends
            // an attempt.
            for (BlockPos corner : List.of(origin, origin.m_7918_(W - 1, 0, 0), origin.m_7918_(0, 0, D - 1),
                    origin.m_7918_(W - 1, 0, D - 1))) {
                if (!data.laborInside(level, record.id, corner)) {
                    state.m_128405_("Attempt", attempt + 1);
                    return true;
                }
            }
            // Storing Origin moves the job into the check phase with both cursors reset.
            state.m_128356_("Origin", origin.m_121878_());
            state.m_128405_("Check", 0);
            state.m_128405_("Build", 0);
            state.m_128405_("Schema", 1);
            return true;
        }
        BlockPos origin = BlockPos.m_122022_(state.m_128454_("Origin"));
        if (!resident(level, origin)) return false;
        // The template must be exactly 27 by 27 in x and z; otherwise an empty list is cached, and
        // every later call for this level returns false at the next line.
        List<RogueCaveTemplateBlocks.Entry> schema = CACHE.computeIfAbsent(level, ignored -> {
            StructureTemplate template = level.m_215082_()
                    .m_230359_(new ResourceLocation("teldavo_cultivation", "sect/mining_hall"));
            return template.m_163801_().m_123341_() == W && template.m_163801_().m_123343_() == D
                    ? RogueCaveTemplateBlocks.worldEntries(template, new StructurePlaceSettings(), BlockPos.f_121853_)
                    : List.of();
        });
        if (schema.isEmpty()) return false;
        // Indices below FOUNDATION are foundation cells; the rest are template entries in list
        // order. Both phases walk this same order.
        int total = FOUNDATION + schema.size();
        int check = state.m_128451_("Check");
        if (check < total) {
            for (int guard = 0; guard < 256 && check < total; guard++, check++) {
                // Foundation index i maps to x = i % 27, z = i / 27 % 27, y = -1 - i / 729. For
                // example, i = 730 gives (1, -2, 0), and the last index, 2915, lands on y = -4.
                BlockPos local = check < FOUNDATION
                        ? new BlockPos(check % W, -1 - check / (W * D), check / W % D)
                        : schema.get(check - FOUNDATION).pos();
                BlockPos pos = origin.m_121955_(local);
                // Any unnatural cell, or a y = -4 cell whose state fails m_280296_, abandons the
                // site: Origin is cleared and an attempt is spent, so the search resumes after 200
                // ticks.
                if (!natural(level, data, pos) || local.m_123342_() == -4 && !level.m_8055_(pos).m_280296_()) {
                    state.m_128473_("Origin");
                    state.m_128405_("Attempt", state.m_128451_("Attempt") + 1);
                    state.m_128356_("Retry", level.m_46467_() + 200L);
                    return true;
                }
            }
            // The cursor is saved only after the whole batch passes.
            state.m_128405_("Check", check);
            return true;
        }
        // Placement starts only once every position has been checked.
        int build = state.m_128451_("Build");
        for (int guard = 0; guard < 256 && build < total; guard++, build++) {
            boolean foundation = build < FOUNDATION;
            RogueCaveTemplateBlocks.Entry entry = foundation ? null : schema.get(build - FOUNDATION);
            BlockPos local = foundation
                    ? new BlockPos(build % W, -1 - build / (W * D), build / W % D) : entry.pos();
            BlockPos pos = origin.m_121955_(local);
            BlockState wanted = foundation ? Blocks.f_50493_.m_49966_() : entry.state();
            // Foundation cells that already pass m_280296_, and cells already holding the wanted
            // state, are left alone; continue still advances the cursor.
            if (foundation && level.m_8055_(pos).m_280296_() || level.m_8055_(pos).equals(wanted)) {
                continue;
            }
            // A cell that became unnatural after checking stops the whole job instead of choosing
            // a new site, with Build saved at that index.
            if (!natural(level, data, pos)) {
                state.m_128379_("Stopped", true);
                state.m_128405_("Build", build);
                return true;
            }
            level.m_7731_(pos, wanted, 18);
            // Template block entity data, with its Items and ForgeData entries removed, is loaded
            // into the placed block entity, which is then marked changed.
            if (entry != null && entry.nbt() != null && level.m_7702_(pos) != null) {
                CompoundTag nbt = entry.nbt().m_6426_();
                nbt.m_128473_("Items");
                nbt.m_128473_("ForgeData");
                level.m_7702_(pos).m_142466_(nbt);
                level.m_7702_(pos).m_6596_();
            }
        }
        state.m_128405_("Build", build);
        if (build >= total) {
            // The marker and toolbox sit one block above origin, at offsets (10,10) and (13,13);
            // the toolbox is at the footprint center.
            BlockPos marker = origin.m_7918_(10, 1, 10);
            BlockPos toolbox = origin.m_7918_(13, 1, 13);
            if (level.m_7702_(marker) instanceof SectMiningMarkerBlockEntity entity) {
                entity.toolbox = toolbox;
                entity.m_6596_();
            }
            // Stocking only happens into an empty container, and Stocked is set afterwards either
            // way, so stocking is not attempted again.
            if (!state.m_128471_("Stocked") && level.m_7702_(toolbox) instanceof Container container
                    && container.m_7983_()) {
                container.m_6836_(0, new ItemStack(Items.f_42385_));
                container.m_6836_(1, new ItemStack(Items.f_42385_));
                container.m_6836_(2, new ItemStack(Items.f_42413_, 8));
                container.m_6836_(3, new ItemStack(Items.f_42008_, 64));
                container.m_6836_(4, new ItemStack(Items.f_42647_, 64));
                container.m_6836_(5, new ItemStack(Items.f_42038_, 64));
                container.m_6596_();
            }
            state.m_128379_("Stocked", true);
            // Registration and Done happen in the completing call, so the job returns false from
            // then on.
            data.registerBuilding(record.id, "mining_hall", origin, W, D);
            state.m_128379_("Done", true);
        }
        return true;
    }

    /**
     * Weak keys let a level's cached schema be dropped together with the level.
     */
    private static final Map<ServerLevel, List<RogueCaveTemplateBlocks.Entry>> CACHE = new WeakHashMap<>();
}
