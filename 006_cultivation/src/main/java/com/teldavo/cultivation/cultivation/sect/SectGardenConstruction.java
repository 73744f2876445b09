/*
 * Builds the sect herb garden in stages through repeated step calls that share one job compound.
 * It first tries seeded random origins around the sect centre until a loaded, free footprint with
 * all corners inside labor is found. It then verifies, up to 256 positions per call, that every
 * foundation and template position is natural; any failure discards the origin. Finally it places
 * up to 256 blocks per call and registers the building when done. The "Check" and "Build" indexes
 * let work resume across calls, and step returns false only when nothing could be advanced.
 */
package com.teldavo.cultivation.cultivation.sect;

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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** Stepwise construction of the sect herb garden from its structure template. */
public final class SectGardenConstruction {
	private SectGardenConstruction() {}
	/**
	 * The foundation is four layers of the 25×29 footprint below the origin: 2,900 positions.
	 */
	private static final int W = 25, D = 29, H = 10, FOUNDATION = W * D * 4;
	/**
	 * Template entries per level. An empty list is stored when the template's size is not 25 by
	 * 29, and step then refuses to build.
	 */
	private static final Map<ServerLevel, List<RogueCaveTemplateBlocks.Entry>> CACHE = new WeakHashMap<>();
	/**
	 * Rejects positions a journey player placed, any block entity and any state holding fluid.
	 * Otherwise accepts only air and the listed blocks and tags.
	 */
	private static boolean natural(ServerLevel level, SectSavedData data, BlockPos pos) {
		if (data.isJourneyPlayerPlacedBlock(level, pos) || level.m_7702_(pos) != null) return false;
		var state = level.m_8055_(pos);
		if (!state.m_60819_().m_76178_()) return false;
		return state.m_60795_() || state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50493_)
				|| state.m_60713_(Blocks.f_50546_) || state.m_60713_(Blocks.f_50069_)
				|| state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_49992_)
				|| state.m_60713_(Blocks.f_50599_) || state.m_204336_(BlockTags.f_278411_)
				|| state.m_204336_(BlockTags.f_13035_) || state.m_204336_(BlockTags.f_13041_)
				|| state.m_60713_(Blocks.f_50125_);
	}

	/**
	 * The footprint centre is offset (12, 0, 14) from the origin. A radius-19 halo around it must
	 * be loaded.
	 */
	private static boolean resident(ServerLevel level, BlockPos origin) {
		return SectLabor.loadedHalo(level, origin.m_7918_(W / 2, 0, D / 2), 19);
	}
	public static boolean step(ServerLevel level, SectSavedData data, SectSavedData.SectRecord sect, CompoundTag job) {
		if (job.m_128471_("Done") || job.m_128471_("Stopped")) return false;
		if (!job.m_128441_("Origin")) {
			if (level.m_46467_() < job.m_128454_("Retry")) return false;
			int attempt = job.m_128451_("Attempt");
			// After 32 failed origins the job stops permanently.
			if (attempt >= 32) { job.m_128379_("Stopped", true); return true; }
			// Seeded from the sect id and attempt number, so a retried attempt recomputes the same
			// candidate.
			Random rng = new Random(sect.id.hashCode() * 341873128712L + attempt * 132897987541L);
			// Distance runs from 20 to 19 + max(1, radius − 40). Example: radius 100 gives 20 to
			// 79.
			double angle = rng.nextDouble() * Math.PI * 2.0; int distance = 20 + rng.nextInt(Math.max(1, sect.radius - 40));
			BlockPos origin = sect.center.m_7918_((int)(Math.cos(angle) * distance) - W / 2, 0, (int)(Math.sin(angle) * distance) - D / 2);
			job.m_128356_("Retry", level.m_46467_() + 200L);
			// An unloaded candidate does not consume an attempt; the same origin is tried after
			// the retry delay.
			if (!resident(level, origin)) return true;
			if (!data.backfillFootprintAvailable(sect.id, origin.m_123341_(), origin.m_123343_(), W, D)) {
				job.m_128405_("Attempt", attempt + 1);
				return true;
			}
			// Ground level is one below the top motion-blocking, non-leaf block at the footprint
			// centre.
			int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
					origin.m_123341_() + W / 2, origin.m_123343_() + D / 2) - 1;
			origin = new BlockPos(origin.m_123341_(), y, origin.m_123343_());
			for (BlockPos corner : List.of(origin, origin.m_7918_(W - 1, 0, 0),
					origin.m_7918_(0, 0, D - 1), origin.m_7918_(W - 1, 0, D - 1)))
				if (!data.laborInside(level, sect.id, corner)) { job.m_128405_("Attempt", attempt + 1); return true; }
			job.m_128356_("Origin", origin.m_121878_()); job.m_128405_("Check", 0); job.m_128405_("Build", 0); job.m_128405_("Schema", 1);
			return true;
		}
		BlockPos origin = BlockPos.m_122022_(job.m_128454_("Origin"));
		if (!resident(level, origin)) return false;
		List<RogueCaveTemplateBlocks.Entry> entries = CACHE.computeIfAbsent(level, key -> {
			StructureTemplate template = key.m_215082_().m_230359_(new ResourceLocation(
					"teldavo_cultivation", "sect/spirit_herb_garden"));
			return template.m_163801_().m_123341_() == W && template.m_163801_().m_123343_() == D
					? RogueCaveTemplateBlocks.worldEntries(template, new StructurePlaceSettings(), BlockPos.f_121853_) : List.of();
		});
		if (entries.isEmpty()) return false;
		int total = FOUNDATION + entries.size(), checked = job.m_128451_("Check");
		if (checked < total) {
			for (int i = 0; i < 256 && checked < total; i++, checked++) {
				// Index i maps to x = i % 25, z = (i / 25) % 29, y = −1 − i / 725. Example: i =
				// 800 gives (0, −2, 3).
				BlockPos local = checked < FOUNDATION ? new BlockPos(checked % W, -1 - checked / (W * D), (checked / W) % D) : entries.get(checked - FOUNDATION).pos();
				BlockPos pos = origin.m_121955_(local);
				// Positions in the lowest layer (y −4) must also pass m_280296_. Any failure
				// discards the origin and costs one attempt.
				if (!natural(level, data, pos) || local.m_123342_() == -4 && !level.m_8055_(pos).m_280296_()) {
					job.m_128473_("Origin");
					job.m_128405_("Attempt", job.m_128451_("Attempt") + 1);
					job.m_128356_("Retry", level.m_46467_() + 200L);
					return true;
				}
			}
			job.m_128405_("Check", checked);
			return true;
		}
		int built = job.m_128451_("Build");
		for (int i = 0; i < 256 && built < total; i++, built++) {
			boolean foundation = built < FOUNDATION; var entry = foundation ? null : entries.get(built - FOUNDATION);
			BlockPos local = foundation ? new BlockPos(built % W, -1 - built / (W * D), (built / W) % D) : entry.pos();
			BlockPos pos = origin.m_121955_(local);
			BlockState desired = foundation ? Blocks.f_50493_.m_49966_() : entry.state();
			// Foundation positions that already pass m_280296_ are left as they are.
			if (foundation && level.m_8055_(pos).m_280296_()) continue;
			if (level.m_8055_(pos).equals(desired)) continue;
			// A position that stopped being natural after checking halts the job for good, keeping
			// the build index.
			if (!natural(level, data, pos)) { job.m_128379_("Stopped", true); job.m_128405_("Build", built); return true; }
			level.m_7731_(pos, desired, 18);
			// Template block entity data is copied without Items and ForgeData, so the placed
			// block entity takes the template's other data but not those entries.
			if (entry != null && entry.nbt() != null && level.m_7702_(pos) != null) {
				CompoundTag nbt = entry.nbt().m_6426_();
				nbt.m_128473_("Items"); nbt.m_128473_("ForgeData");
				level.m_7702_(pos).m_142466_(nbt);
				level.m_7702_(pos).m_6596_();
			}
		}
		job.m_128405_("Build", built);
		// The building is registered only once every foundation and template position has been
		// processed.
		if (built >= total) {
			data.registerBuilding(sect.id, "spirit_herb_garden", origin, W, D);
			job.m_128379_("Done", true);
		}
		return true;
	}
}
