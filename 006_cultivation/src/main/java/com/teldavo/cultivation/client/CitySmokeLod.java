package com.teldavo.cultivation.client;

import com.teldavo.cultivation.config.ModClientConfig;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Level-of-detail thinning for city campfire smoke.
 *
 * A client-side grid of city cells is rebuilt periodically around loaded
 * wandering cultivators that carry a city name. Campfire particle ticks inside
 * those cells, far from the camera and without open sky above, are thinned to
 * 1 in FAR_KEEP ticks. Levels without such cultivators are untouched.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class CitySmokeLod {
	/** Smoke within this distance of the camera is always full-detail (never thinned). */
	public static final double DETAIL_DISTANCE = 48.0;
	/** 1 in FAR_KEEP ticks of a thinned plume reach the particle spawn. */
	public static final int FAR_KEEP = 8;
	/** City-grid cell size = 2^CELL_SHIFT blocks (5 → 32x32 blocks). */
	static final int CELL_SHIFT = 5;
	/** Keep this many cells around (horizontally) a cultivator's own cell as "city". */
	static final int MARGIN_CELLS = 2;
	private static final int REBUILD_TICKS = 10;

	private static final LongOpenHashSet CITY_CELLS = new LongOpenHashSet();
	private static ClientLevel level;
	private static int rebuildIn;

	private CitySmokeLod() {}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent e) {
		if (e.phase != TickEvent.Phase.END) return;
		ClientLevel lvl = Minecraft.m_91087_().f_91073_;
		// Switching or leaving a level drops the old cells so they never match another level;
		// rebuildIn = 0 forces a rebuild on the next pass.
		if (lvl != level) { level = lvl; CITY_CELLS.clear(); rebuildIn = 0; }
		if (lvl == null) return;
		// Counts 9 … 1 between rebuilds and rebuilds on reaching 0, so once every REBUILD_TICKS
		// ticks; from 0 it drops to -1 and rebuilds at once.
		if (--rebuildIn > 0) return;
		rebuildIn = REBUILD_TICKS;
		CITY_CELLS.clear();
		for (Entity ent : lvl.m_104735_()) {
			if (!(ent instanceof WanderingCultivatorEntity w) || w.cityNameToken().isEmpty()) continue;
			// Floor then arithmetic shift gives the 32-block cell, negatives included: x = -1.5 →
			// -2 → cell -1; x = 100 → cell 3 (blocks 96..127).
			int cx = Mth.m_14107_(w.m_20185_()) >> CELL_SHIFT;
			int cz = Mth.m_14107_(w.m_20189_()) >> CELL_SHIFT;
			// MARGIN_CELLS = 2 marks 5x5 cells, 160x160 blocks, around each cultivator.
			for (int dx = -MARGIN_CELLS; dx <= MARGIN_CELLS; dx++) {
				for (int dz = -MARGIN_CELLS; dz <= MARGIN_CELLS; dz++) {
					CITY_CELLS.add(ChunkPos.m_45589_(cx + dx, cz + dz));
				}
			}
		}
	}

	/**
	 * True to SKIP this campfire particle tick (thin the plume far from the camera).
	 * Returns false (full detail) for another level, no known city cells, the option
	 * turned off, a position outside the city cells, a position near the camera, or
	 * a campfire with open sky above it.
	 */
	public static boolean skipParticleTick(Level smokeLevel, BlockPos pos) {
		if (smokeLevel != level || CITY_CELLS.isEmpty() || !ModClientConfig.citySmokeLod()) return false;
		// Same cell key as the rebuild, so both places must shift by CELL_SHIFT.
		if (!CITY_CELLS.contains(ChunkPos.m_45589_(pos.m_123341_() >> CELL_SHIFT, pos.m_123343_() >> CELL_SHIFT))) return false;
		Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
		// Squared distances avoid a square root: 48 * 48 = 2304.
		if (cam.m_82531_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)
				<= DETAIL_DISTANCE * DETAIL_DISTANCE) return false; // near camera → full detail
		// In the final test, floorMod keeps the result in 0..7 even when the hash makes the sum
		// negative, and the hash staggers neighbouring campfires onto different ticks.
		if (smokeLevel.m_45527_(pos.m_7494_())) return false; // open sky above → full detail
		// Far covered plume: thin to 1-in-FAR_KEEP.
		return Math.floorMod(smokeLevel.m_46467_() + pos.hashCode(), FAR_KEEP) != 0;
	}
}
