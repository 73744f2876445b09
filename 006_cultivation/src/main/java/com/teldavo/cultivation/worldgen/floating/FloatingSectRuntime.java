/*
 * Turns generated floating-sect structures into saved sect records and keeps them maintained while
 * the server runs. When a chunk loads, its structure starts are scanned for FloatingSectPiece and
 * SkyIslandPiece sites, which are queued once per level and Origin pair. Each END server tick
 * drains a few queued sites into register, which sets up a record's buildings and protected core
 * once. Every 20th tick a rotating window of records per level gets core, mechanism, population
 * and inheritance setup. The queues are static and cleared on server stop, and the outskirts
 * memory is rebuilt on start from saved records.
 */
package com.teldavo.cultivation.worldgen.floating;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FloatingSectRuntime {
	private record PendingKey(ServerLevel level, long origin) {
	}

	/**
	 * Holds the keys of entries still waiting in PENDING; enqueue adds a key and tick removes it
	 * when the entry is polled, so a site is queued at most once at a time.
	 */
	private static final Set<PendingKey> QUEUED = ConcurrentHashMap.newKeySet();
	private static final ConcurrentLinkedQueue<Pending> PENDING = new ConcurrentLinkedQueue<>();
	private record Pending(ServerLevel level, CompoundTag site) {
	}

	private FloatingSectRuntime() {
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// These collections are static and outlive one server, so they are emptied here to keep a
		// stopped server's levels out of the next run.
		PENDING.clear();
		QUEUED.clear();
		SkySectOutskirtsFeature.clear();
	}

	@SubscribeEvent
	public static void starting(ServerStartingEvent event) {
		for (var level : event.getServer().m_129785_()) {
			// Refills the outskirts memory from islands already in saved data, because stop
			// cleared it and register only calls remember past its early return.
			for (var record : SectSavedData.get(level).floatingSects(level))
				SkySectOutskirtsFeature.remember(level, record.floatingIsland);
		}
	}

	public static void enqueue(ServerLevel level, CompoundTag site) {
		// Repeats of a level and Origin pair are ignored while the first entry is still pending.
		if (QUEUED.add(new PendingKey(level, site.m_128454_("Origin"))))
			PENDING.add(new Pending(level, site.m_6426_()));
	}

	@SubscribeEvent
	public static void loaded(ChunkEvent.Load event) {
		if (!(event.getLevel() instanceof ServerLevel level)
				|| !(event.getChunk() instanceof LevelChunk chunk)) {
			return;
		}
		// Only server-side LevelChunks are scanned, and starts failing m_73603_ are skipped.
		for (StructureStart start : chunk.m_6633_().values()) {
			if (!start.m_73603_())
				continue;
			for (StructurePiece piece : start.m_73602_()) {
				if (piece instanceof FloatingSectPiece floating)
					enqueue(level, floating.site());
				// A FloatingSectPiece does not end the scan, but the first SkyIslandPiece does, so
				// later pieces of that start are not examined.
				if (piece instanceof SkyIslandPiece sky) {
					enqueue(level, sky.site());
					break;
				}
			}
		}
	}

	public static SectSavedData.SectRecord register(ServerLevel level, CompoundTag site) {
		var data = SectSavedData.get(level);
		var core = SkySectPlan.core(site);
		// Sites whose plan is not modern are always protected; modern ones are protected only when
		// their Protected flag is set.
		boolean protectedSite = !SkySectPlan.modern(site) || site.m_128471_("Protected");
		// Record creation gets a radius of at least 1, while registerCore below receives the plan
		// radius unclamped.
		var record = data.getOrCreateGeneratedSect(level, site.m_128454_("Seed"),
				core, protectedSite, Math.max(1, SkySectPlan.radius(site)));
		// A record whose floatingIsland was already filled is returned as it is, so sites
		// re-queued by later chunk loads do not repeat the remember, core and building
		// registration below.
		if (!record.floatingIsland.m_128456_())
			return record;
		SkySectOutskirtsFeature.remember(level, site);
		record.floatingIsland = site.m_6426_();
		if (protectedSite)
			data.registerCore(record.id, core, SkySectPlan.radius(site));
		if (SkySectPlan.original(site)) {
			registerBounds(data, record, "sect_main_hall", -66, 108, -40, -49, -26);
			registerBounds(data, record, "sect_dormitory", -79, 105, -15, -65, 1);
			registerBounds(data, record, "brand_new_alchemy_furnace", -28, 102, -45, -11, -29);
		}
		if (SkySectPlan.modern(site))
			SkySectPopulation.registerBuildings(data, record);
		data.m_77762_();
		return record;
	}

	private static void registerBounds(SectSavedData data,
			SectSavedData.SectRecord record, String type,
			int x1, int y, int z1, int x2, int z2) {
		// Mapping both corners through the layout can swap their order, so the box takes the
		// smaller X and Z and each size counts both ends: world X 10 and 27 give a width of 18.
		// The first corner's Y is used.
		var a = FloatingSectLayout.world(record.floatingIsland,
				FloatingSectLayout.source(x1, y, z1));
		var b = FloatingSectLayout.world(record.floatingIsland,
				FloatingSectLayout.source(x2, y, z2));
		data.registerBuilding(record.id, type,
				new BlockPos(Math.min(a.m_123341_(), b.m_123341_()), a.m_123342_(),
						Math.min(a.m_123343_(), b.m_123343_())),
				Math.abs(a.m_123341_() - b.m_123341_()) + 1,
				Math.abs(a.m_123343_() - b.m_123343_()) + 1);
	}

	public static boolean configureCore(ServerLevel level,
			SectSavedData.SectRecord record, FormationCorePlateBlockEntity core) {
		var site = record.floatingIsland;
		// Gives up when the site tag fails m_128456_, the array was already set up, or a player
		// has edited the core's generated array.
		if (site.m_128456_() || site.m_128471_("ArrayInitialized")
				|| core.isGeneratedArrayPlayerEdited())
			return false;
		var flags = new LinkedHashMap<BlockPos, Integer>();
		// Every planned flag must be in a resident chunk and be a FormationFlagBlock; the first
		// that is not returns false, so a partial array is never configured. The LinkedHashMap
		// keeps the plan's flag order.
		for (var flag : SkySectPlan.flags(site))
			if (!ChunkResidency.isResident(level, flag)
					|| !(level.m_8055_(flag).m_60734_() instanceof FormationFlagBlock))
				return false;
			else
				flags.put(flag, SkySectPlan.flagRadius(site, flag));
		if (!core.configureGeneratedSectArray(record.name, flags,
				SkySectPlan.radius(site)))
			return false;
		// The flag is written into record.floatingIsland itself and only after the core accepted
		// the array, so a failed attempt is retried later and a successful one stops at the check
		// above.
		site.m_128379_("ArrayInitialized", true);
		SectSavedData.get(level).m_77762_();
		return true;
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		// At most 8 queued sites are registered per tick, which spreads out a burst of chunk
		// loads.
		for (int i = 0; i < 8; i++) {
			var pending = PENDING.poll();
			if (pending == null)
				break;
			// The key is dropped before registering, so a later chunk load can queue the same site
			// again.
			QUEUED.remove(new PendingKey(pending.level(),
					pending.site().m_128454_("Origin")));
			// Entries whose level belongs to a different server instance are discarded without
			// registering.
			if (pending.level().m_7654_() == event.getServer())
				register(pending.level(), pending.site());
		}
		if (event.getServer().m_129921_() % 20 != 0)
			return;
		for (var level : event.getServer().m_129785_()) {
			var records = SectSavedData.get(level).floatingSects(level);
			if (records.isEmpty())
				continue;
			// Each pass visits up to 4 records from a start that moves 4 places per pass: with 10
			// records, values 100, 120 and 140 give starts 0, 4 and 8, the last wrapping to 8, 9,
			// 0 and 1. With 3 records all are visited every pass.
			int start = Math.floorMod(event.getServer().m_129921_() / 20 * 4,
					records.size());
			for (int i = 0; i < Math.min(4, records.size()); i++) {
				var record = records.get((start + i) % records.size());
				SectSavedData.get(level).initializeSkyManagementCore(level, record);
				if (FloatingSectMechanismRepair.initialize(level, record.floatingIsland))
					SectSavedData.get(level).m_77762_();
				// Modern plans run SkySectPopulation with no residency check, while older ones
				// populate only when the chunk at record.center is resident.
				if (SkySectPlan.modern(record.floatingIsland))
					SkySectPopulation.initialize(level, record);
				else if (ChunkResidency.isResident(level, record.center))
					FloatingSectPopulation.initialize(level, record);
				for (ServerPlayer player : level.m_6907_())
					FloatingSectInheritance.deliverPlayer(player, record);
			}
		}
	}
}
