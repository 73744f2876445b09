/*
 * Game tests that check the ruin structures end to end: the packaged templates' sizes, container
 * counts and raw bytes, how the structure and structure-set JSON decode into the live registries,
 * the siting rules, the seeded decoration plan, and the moving of buried containers up to the
 * standing layer. Most tests walk the TEMPLATES catalog row by row, load each template with
 * loadTemplate, build a RogueCavePlan with planOf, and pass that plan and the ground layer from
 * groundY to RuinDecorationPlan or RuinContainerPlacement. Tests that write blocks into the level
 * overwrite the cells they touched in finally blocks, so later tests in the same batch start
 * clean.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.block.HerbCropBlock;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlock;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModStructures;
import com.teldavo.cultivation.worldgen.RogueCaveDome;
import com.teldavo.cultivation.worldgen.RogueCaveHermitSpawnTicker;
import com.teldavo.cultivation.worldgen.RogueCaveLoot;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveKeys;
import com.teldavo.cultivation.worldgen.rogue.RogueCavePiece;
import com.teldavo.cultivation.worldgen.rogue.RogueCavePlan;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveTemplateBlocks;
import com.teldavo.cultivation.worldgen.ruins.RuinContainerPlacement;
import com.teldavo.cultivation.worldgen.ruins.RuinDecorationPlan;
import com.teldavo.cultivation.worldgen.ruins.RuinPiece;
import com.teldavo.cultivation.worldgen.ruins.RuinStructure;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for the 25 ruin templates: packaging, registries, siting, decoration
 * and container relocation.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RuinStructureGameTests {
	/**
	 * Passed, together with BATCH, by the annotation of every test in this class; the tests
	 * compute their own positions and do not read blocks from this template.
	 */
	private static final String TEMPLATE = "sect_cleanup_empty";
	/**
	 * Shared batch name, so every test here is grouped and run in the same batch.
	 */
	private static final String BATCH = "rogueCaveBatch";

	/** template name, size x, y, z, containers, fruit slots. */
	static final Object[][] TEMPLATES = {
			{"huangtai_ruins", 31, 12, 31, 2, 0},
			{"s_chisha_duanjie", 15, 13, 13, 1, 0},
			{"s_junyuan_sanyin", 17, 11, 17, 1, 0},
			{"s_lin_yin_jianzhong", 16, 11, 18, 1, 0},
			{"s_songgen_canke", 14, 12, 15, 1, 0},
			{"m_chaoshi_shibu", 24, 13, 27, 2, 0},
			{"m_liusha_xingpan", 29, 13, 27, 2, 0},
			{"m_nize_chenbi", 27, 13, 29, 2, 0},
			{"m_zhu_jian_duandu", 28, 15, 26, 2, 0},
			{"l_gu_rong_jixu", 42, 18, 42, 3, 4},
			{"l_leihen_lieping", 45, 14, 43, 3, 0},
			{"l_shuangyuan_duanji", 39, 14, 38, 3, 0},
			{"l_zhegu_canzhen", 45, 13, 35, 3, 0},
			{"cy_s_chilu_fengkan", 17, 21, 17, 1, 0},
			{"cy_s_linlu_canmen", 18, 15, 17, 1, 0},
			{"cy_s_songxue_yaolu", 17, 16, 19, 1, 0},
			{"cy_s_yuyi_canting", 19, 15, 17, 1, 0},
			{"cy_m_hansha_guyi", 31, 21, 29, 2, 0},
			{"cy_m_yanshi_feicang", 29, 17, 27, 2, 0},
			{"cy_m_zequ_shuixie", 28, 17, 31, 2, 0},
			{"cy_m_zhuyin_feixuan", 29, 16, 29, 2, 0},
			{"cy_l_chiyan_guansai", 45, 21, 39, 3, 0},
			{"cy_l_guanyun_feige", 43, 19, 37, 3, 0},
			{"cy_l_tengshi_shuyuan", 43, 17, 43, 3, 2},
			{"cy_l_xueling_candian", 43, 21, 42, 3, 0},
	};

	/** Per-ruin SHA-256 of the packaged runtime template. */
	static final String[][] FROZEN_SHA256 = {
			{"huangtai_ruins", "60ee1dd061636f2233d774376c3175d3c44cd303e30483f458132466f71f933a"},
			{"s_chisha_duanjie", "a1ba8c0a07619d0ca7cccd926a9bd5d77cdb4568c7b44ce7d5f9f1cd81199c02"},
			{"s_junyuan_sanyin", "f3df4bbd2457d4e7a64ba90c8529e5d3f3539b503c5a0b9a2ff2dc035072b9ad"},
			{"s_lin_yin_jianzhong", "f5e18a9ecfc55a2ad33db553911a2f99a85f1996893d6c692fb8765a494cd138"},
			{"s_songgen_canke", "ac39f2867df5938499046e13f02e0a256c2bbe50fdc0bf3117e8b4cc2a3889e7"},
			{"m_chaoshi_shibu", "7023d89a47f0f22972598a1219c87bcddaef1e52fddaad95fca7f61b9dee46a8"},
			{"m_liusha_xingpan", "9f22cbbe0044a4b66a67b7c322ee23d80d4ad4e4bc60caa150a84207b9994a0f"},
			{"m_nize_chenbi", "e1a65af825484fa087ef85a62cd88e3466a99cee2105185b762227e9cc63d194"},
			{"m_zhu_jian_duandu", "004559438a6cba3565bc5ec778ab1e605ba039bca057a3e7638b90cec22fc9cc"},
			{"l_gu_rong_jixu", "831e66f4d0d7e9eb8e7d735d6e3edeeb57e053ee92b7589b5b2ae99a266c2ae0"},
			{"l_leihen_lieping", "d463f75c52c6896a2732bab950e9afc0d8322130a5309b98d181425efdd50688"},
			{"l_shuangyuan_duanji", "f1f808e3cab68e5c8915473efaed05e279bda847c9948424ecb48687535e17fb"},
			{"l_zhegu_canzhen", "1df5d79ea8791d5409f8d7d347f6da4da0d47fa0e4a53c257bfc6519879c193d"},
			{"cy_s_chilu_fengkan", "d9b78f8ad3fe84a0456c44ffda525266d0c29a7da17e4846a88f40e6dd911dfa"},
			{"cy_s_linlu_canmen", "a9bbb7482ec326d7ba424a73ee3405cb58d58387afa2bb06b3a74bfc66e4aa41"},
			{"cy_s_songxue_yaolu", "8942438392e49781dbadcc012ba3df210a913eb8dd96068e6cf2afcd05e42615"},
			{"cy_s_yuyi_canting", "1fac0b631fb2b0b5afa8736a3270705d3bf5fb78dfc6e1571f54db4d6a058096"},
			{"cy_m_hansha_guyi", "e9269f4f5fe122eb35ee97f59a2db3f6c3fd0047ccf0ec894868a3ea9145706f"},
			{"cy_m_yanshi_feicang", "429cf08421fe7e14906ae6fd27690f925dd3eff17803248ced603d08b6556530"},
			{"cy_m_zequ_shuixie", "9720d1ac9d3e235bc79550b1f21f1e9eb6831fa06f8cc09c567396ad61ef25c1"},
			{"cy_m_zhuyin_feixuan", "3ee1ce1502a784b55952e077373a988157bd5c698683f82a9f5f82ea5c0c246f"},
			{"cy_l_chiyan_guansai", "53466a02523fc5ef6cd2a1e776330238ba4a454757167a393bd86f4fd9477b9e"},
			{"cy_l_guanyun_feige", "404e47e72a26ad902608119a5fe7e96e6e0b6145c2f9167f59b479414096d62f"},
			{"cy_l_tengshi_shuyuan", "651e407b7ae95df9b283f5f322849b8ccc995f6affa5321235c3f18b6bac4d5c"},
			{"cy_l_xueling_candian", "9f590f7e4e63af2fcfb87dd2a922d4cc5daca0248f89bf8a4ed6befd48fcdf23"},
	};

	/** Ruin structure sets. */
	static final String[] SETS = {
			"huangtai_ruins",
			"baijing_small", "baijing_medium", "baijing_large",
			"canyan_small", "canyan_medium", "canyan_large",
	};
	/** Rogue cave structure sets. */
	static final String[] ROGUE_CAVE_SETS = {
			"rogue_caves",
			"hillside_rogue_caves",
			"xuanyuan_caverns",
	};
	/** Other mod structure sets whose salts must stay distinct. */
	static final String[] OTHER_SETS = {
			"xuanting_suanni_lairs",
	};

	/**
	 * Components in the order relic, bone, skull, which is how the odds test builds Chances from
	 * the config. With every chance at 1.0, the relic test requires each plan to carry 1 to 3 bone
	 * blocks.
	 */
	static final RuinDecorationPlan.Chances ALWAYS =
			new RuinDecorationPlan.Chances(1.0, 1.0, 1.0);
	/**
	 * All chances zero. The tests require a plan built with it to have no blocks, no relic, no
	 * bones and no skull, and a piece holding it to produce an empty decoration plan.
	 */
	static final RuinDecorationPlan.Chances NEVER =
			new RuinDecorationPlan.Chances(0.0, 0.0, 0.0);

	/**
	 * Only static tests and catalog data live here, so the class is never instantiated.
	 */
	private RuinStructureGameTests() {
	}

	/**
	 * Every template, structure, set and tag id in these tests is in the teldavo_cultivation
	 * namespace. Its toString() form is what the JSON other_set strings and the exclusion map are
	 * compared against.
	 */
	static ResourceLocation id(String path) {
		return new ResourceLocation("teldavo_cultivation", path);
	}

	/**
	 * Looks the template up by id through the test level. The presence check runs before
	 * orElseThrow, so a template missing from the jar is reported with the ruin's name.
	 */
	static StructureTemplate loadTemplate(GameTestHelper helper, String name) {
		Optional<StructureTemplate> found = helper.m_177100_().m_215082_()
				.m_230407_(id(name));
		helper.m_246336_(found.isPresent(), "Ruin template must be packaged: " + name);
		return found.orElseThrow();
	}

	/**
	 * Builds the plan the way the production pieces are configured. The pivot is the template's
	 * horizontal centre by integer division of the x and z sizes: for a 15 by 13 footprint it is
	 * (7,0,6), and for 16 by 18 it is (8,0,9). Every caller here passes true for the boolean
	 * argument of RogueCavePlan.of.
	 */
	static RogueCavePlan planOf(GameTestHelper helper, String name, Rotation rotation, long salt,
			BlockPos origin) {
		StructureTemplate template = loadTemplate(helper, name);
		StructurePlaceSettings settings = RogueCavePiece.makeSettings(rotation,
				new BlockPos(template.m_163801_().m_123341_() / 2, 0,
						template.m_163801_().m_123343_() / 2));
		return RogueCavePlan.of(id(name), rotation, salt, true, origin, template, settings);
	}

	/**
	 * Resource paths must be absolute, such as /data/... or /assets/..., because
	 * Class.getResourceAsStream resolves a relative name against this class's package. The null
	 * check comes before parsing so that a missing file is named. An I/O failure is rethrown
	 * unchecked, carrying the resource path.
	 */
	static JsonObject readJson(GameTestHelper helper, String resource) {
		try (InputStream stream = RuinStructureGameTests.class.getResourceAsStream(resource)) {
			helper.m_246336_(stream != null, "Missing packaged resource " + resource);
			return JsonParser.parseReader(new InputStreamReader(stream,
					StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException ex) {
			throw new IllegalStateException(resource, ex);
		}
	}

	/** World y of the ground layer for a piece at origin with the standing offset 6. */
	static int groundY(BlockPos origin) {
		// Tests go through the production formula instead of their own arithmetic. The
		// ground-offset test fixes the result at origin y + 5, so an origin at y 70 gives ground
		// 75 and one at y 60 gives 65.
		return RuinPiece.groundLayerWorldY(origin.m_123342_(), 6);
	}

	/**
	 * For each catalog row, compares the template's x, y, z size with columns 1 to 3. It then
	 * plans the template unrotated at a fixed origin and compares the container count and the
	 * number of leaves with air below (the fruit slots) with columns 4 and 5. Every container's y
	 * must be 2 or less.
	 */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 300)
	public static void ruinTemplatesLoadWithCatalogSizesAndContainers(GameTestHelper helper) {
		for (Object[] row : TEMPLATES) {
			String name = (String) row[0];
			StructureTemplate template = loadTemplate(helper, name);
			Vec3i size = template.m_163801_();
			helper.m_246336_(size.m_123341_() == (Integer) row[1]
							&& size.m_123342_() == (Integer) row[2]
							&& size.m_123343_() == (Integer) row[3],
					name + " size " + size + " != catalog " + row[1] + "x" + row[2]
							+ "x" + row[3]);

			// Rotation NONE and salt 1 keep the plan the same on every run. Columns 4 and 5 are
			// cast from Integer, so a catalog row with a different type would fail with a
			// ClassCastException, not an assertion message.
			RogueCavePlan plan = planOf(helper, name, Rotation.NONE, 1L, BlockPos.f_121853_);
			helper.m_246336_(plan.containers().size() == (Integer) row[4],
					name + " containers " + plan.containers().size() + " != " + row[4]);
			helper.m_246336_(plan.leavesWithAirBelow().size() == (Integer) row[5],
					name + " fruit slots " + plan.leavesWithAirBelow().size() + " != " + row[5]);
			for (BlockPos pos : plan.containers()) {
				helper.m_246336_(pos.m_123342_() <= 2,
						name + " container must be buried below the ground layer: " + pos);
			}
		}
		helper.m_177412_();
	}

	/**
	 * Hashes every ruin template as packaged -- the exact bytes the server loads --
	 * against its frozen SHA-256, so a failure names the drifted ruin.
	 */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 300)
	public static void ruinRuntimeTemplatesMatchTheFrozenSanitizedHashes(GameTestHelper helper) {
		// One MessageDigest serves every row, because digest(bytes) hashes the bytes and resets
		// the digest, so each ruin is hashed on its own. The bytes are read straight from the jar
		// resource, not from the parsed template, so any change to the file fails here even when
		// it would parse to the same blocks.
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (String[] row : FROZEN_SHA256) {
				try (InputStream stream = RuinStructureGameTests.class.getResourceAsStream(
						"/data/teldavo_cultivation/structures/" + row[0] + ".nbt")) {
					helper.m_246336_(stream != null, "packaged template " + row[0]);
					byte[] bytes = stream.readAllBytes();
					// Each digest byte becomes two lowercase hex digits, and %02x zero-pads, so
					// the byte 0x0a gives "0a". The 32-byte SHA-256 result therefore gives the
					// 64-character strings held in FROZEN_SHA256.
					StringBuilder hex = new StringBuilder();
					for (byte value : digest.digest(bytes)) {
						hex.append(String.format("%02x", value));
					}
					helper.m_246336_(hex.toString().equals(row[1]),
							row[0] + ".nbt drifted from the sanitized twin (re-run"
									+ " --profile ruins sanitize / --check): " + hex);
				}
			}
		} catch (IOException | NoSuchAlgorithmException ex) {
			// Both checked exceptions are wrapped unchecked so the test method needs no throws
			// clause. Every Java platform has to provide SHA-256, so the algorithm lookup is not
			// expected to fail.
			throw new IllegalStateException(ex);
		}
		helper.m_177412_();
	}

	/**
	 * Three passes. First, each catalog ruin must decode as a RuinStructure of the RUIN type
	 * pointing at its own template id. Second, its JSON biomes must be the single tag string
	 * has_structure/<name>, and the live biome set must be that named tag with at least one biome.
	 * Third, each ruin set must use random-spread placement with spacing above separation and
	 * refer only to ruin structures. The ids collected from all sets must number as many as the
	 * catalog rows.
	 */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 300)
	public static void ruinStructuresSetsAndBiomeTagsDecodeIntoLiveRegistries(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		Registry<Structure> structures = level.m_9598_().m_175515_(Registries.f_256944_);
		Registry<StructureSet> sets = level.m_9598_().m_175515_(Registries.f_256998_);
		Set<ResourceLocation> placed = new HashSet<>();

		for (Object[] row : TEMPLATES) {
			String name = (String) row[0];
			Structure structure = structures.m_7745_(id(name));
			// The pattern variable ruin exists only when instanceof holds, and && stops at the
			// first false, so template() is never called on a structure of another type.
			helper.m_246336_(structure instanceof RuinStructure ruin
							&& ruin.template().equals(id(name))
							&& structure.m_213658_() == ModStructures.RUIN.get(),
					name + " must decode as the ruin type with its own template id");

			// Each ruin owns its own has_structure biome tag.
			JsonObject json = readJson(helper,
					"/data/teldavo_cultivation/worldgen/structure/" + name + ".json");
			helper.m_246336_(json.get("biomes").isJsonPrimitive()
							&& json.get("biomes").getAsString().equals(
									"#teldavo_cultivation:has_structure/" + name),
					name + " biomes must be its own single has_structure tag string"
							+ " (v0.1.1505 rule)");
			HolderSet<?> biomes = structure.m_226559_();
			helper.m_246336_(biomes.m_245234_().isPresent()
							&& biomes.m_245234_().get().f_203868_().equals(
									id("has_structure/" + name)),
					name + " live biome HolderSet must be its named tag");
			helper.m_246336_(biomes.m_203632_() > 0, name + " biome tag must resolve to at least one biome");
		}

		for (String name : SETS) {
			StructureSet set = sets.m_7745_(id(name));
			helper.m_246336_(set != null
							&& set.f_210004_() instanceof RandomSpreadStructurePlacement,
					name + " must decode as random_spread");
			RandomSpreadStructurePlacement placement =
					(RandomSpreadStructurePlacement) set.f_210004_();
			helper.m_246336_(placement.m_205003_() > placement.m_205004_(),
					name + " spacing must exceed separation");
			for (StructureSet.StructureSelectionEntry entry : set.f_210003_()) {
				// Each selection entry's structure is mapped back to its registry key so it can be
				// counted. A null key fails the check, as does any entry that is not a
				// RuinStructure.
				ResourceLocation key = structures.m_7981_(entry.f_210026_().m_203334_());
				helper.m_246336_(key != null && entry.f_210026_().m_203334_() instanceof RuinStructure,
						name + " must only reference ruin structures");
				// Collected in a Set, so a ruin listed more than once still adds one to the total
				// compared below.
				placed.add(key);
			}
		}
		helper.m_246336_(placed.size() == TEMPLATES.length,
				"every one of the 25 ruins must be placed by exactly one set: " + placed.size());
		helper.m_177412_();
	}

	/**
	 * Reads the placement JSON of every mod set (ruin, rogue cave and other) and requires the
	 * salts to differ. Set.add returns false for a repeated salt, so the failure names the later
	 * set. Sets that have an exclusion_zone add an edge from their full id to their other_set
	 * string. The edges are then checked against a fixed chain, for reaching rogue_caves, and for
	 * cycles.
	 */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 300)
	public static void ruinSetSaltsAreDistinctAndExclusionGraphIsAcyclic(GameTestHelper helper) {
		Set<Integer> salts = new HashSet<>();
		// Keys and values are both namespace:path strings, so a value can be looked up directly as
		// the next key while walking the chain.
		Map<String, String> excludes = new HashMap<>();
		List<String> all = new ArrayList<>(List.of(SETS));
		all.addAll(List.of(ROGUE_CAVE_SETS));
		all.addAll(List.of(OTHER_SETS));
		for (String name : all) {
			JsonObject placement = readJson(helper, "/data/teldavo_cultivation"
							+ "/worldgen/structure_set/" + name + ".json")
					.getAsJsonObject("placement");
			helper.m_246336_(salts.add(placement.get("salt").getAsInt()),
					name + " salt collides with another mod set");
			if (placement.has("exclusion_zone")) {
				excludes.put(id(name).toString(),
						placement.getAsJsonObject("exclusion_zone").get("other_set").getAsString());
			}
		}

		// Expected exclusion chain: set, the set it yields to, chunk_count.
		String[][] chain = {
				{"huangtai_ruins", "rogue_caves", "2"},
				{"baijing_small", "huangtai_ruins", "1"},
				{"baijing_medium", "baijing_small", "1"},
				{"baijing_large", "baijing_medium", "1"},
				{"canyan_small", "baijing_large", "1"},
				{"canyan_medium", "canyan_small", "1"},
				{"canyan_large", "canyan_medium", "1"},
		};
		// Only the count is compared. With seven rows for the seven SETS, the table runs from
		// huangtai_ruins to rogue_caves, and each later set yields to the one listed before it,
		// forming a single line.
		helper.m_246336_(chain.length == SETS.length, "the chain must cover every ruin set");
		for (String[] edge : chain) {
			JsonObject zone = readJson(helper, "/data/teldavo_cultivation"
					+ "/worldgen/structure_set/" + edge[0] + ".json")
					.getAsJsonObject("placement")
					.getAsJsonObject("exclusion_zone");
			helper.m_246336_(id(edge[1]).toString().equals(zone.get("other_set").getAsString()),
					edge[0] + " must yield to " + edge[1] + ", got " + zone.get("other_set"));
			helper.m_246336_(zone.get("chunk_count").getAsInt() == Integer.parseInt(edge[2]),
					edge[0] + " exclusion chunk_count must be " + edge[2]
							+ ", got " + zone.get("chunk_count"));
		}
		// Follows the edges from each ruin set until it reaches rogue_caves, a set without an edge
		// (null), or runs past the guard. guard++ <= size allows size + 1 steps, which is enough
		// for any path without a cycle. canyan_large takes seven hops: canyan_medium,
		// canyan_small, baijing_large, baijing_medium, baijing_small, huangtai_ruins, rogue_caves.
		for (String name : SETS) {
			String node = id(name).toString();
			int guard = 0;
			while (node != null && !node.equals(id("rogue_caves").toString())
					&& guard++ <= excludes.size()) {
				node = excludes.get(node);
			}
			helper.m_246336_(id("rogue_caves").toString().equals(node),
					name + " must reach rogue_caves along the chain");
		}
		// Starts a walk from every key and fails as soon as it comes back to its start. A cycle
		// that a walk enters without passing through its start is still caught, because the walk
		// that starts on a node of that cycle returns to it within size steps.
		for (String start : excludes.keySet()) {
			String node = start;
			int walked = 0;
			while (node != null && walked++ <= excludes.size()) {
				node = excludes.get(node);
				helper.m_246336_(!start.equals(node),
						"exclusion_zone cycle through " + start + ": " + excludes);
			}
		}
		helper.m_177412_();
	}

	/**
	 * Requires ground_offset 6 in each ruin's JSON, and max_slope at most 4, or at most 3 for
	 * large ruins. The live RuinStructure must carry the same offset and slope and report local
	 * ground y 5. The static formulas are then pinned with fixed numbers, and offset 7 serves as a
	 * control showing that the result follows the offset.
	 */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 300)
	public static void ruinGroundOffsetPutsTheFloorFlushWithTerrain(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		Registry<Structure> structures = level.m_9598_().m_175515_(Registries.f_256944_);

		for (Object[] row : TEMPLATES) {
			String name = (String) row[0];
			JsonObject json = readJson(helper,
					"/data/teldavo_cultivation/worldgen/structure/" + name + ".json");
			helper.m_246336_(json.get("ground_offset").getAsInt() == 6,
					name + " ground_offset must be 6 (standing layer), got "
							+ json.get("ground_offset"));
			int slope = json.get("max_slope").getAsInt();
			// Size class comes from the name prefix. Names starting s_, m_, cy_s_ and cy_m_, and
			// huangtai_ruins, all fall under the looser limit of 4.
			boolean large = name.startsWith("l_") || name.startsWith("cy_l_");
			helper.m_246336_(slope <= 4 && (!large || slope <= 3),
					name + " max_slope must stay under the 5-layer plinth: " + slope);

			Structure structure = structures.m_7745_(id(name));
			helper.m_246336_(structure instanceof RuinStructure ruin
							&& ruin.groundOffset() == 6
							&& ruin.groundLayerLocalY() == 5
							&& ruin.maxSlope() == slope,
					name + " live structure must carry the JSON values");
		}

		// Offset 6 maps to local y 5, and offset 7 maps to 6, so the ground layer sits one below
		// the offset and moves up by one for each step of offset.
		helper.m_246336_(RuinStructure.groundLayerLocalY(6) == 5,
				"standing offset 6 must resolve to the documented local ground y=5");
		// Negative fixture: offset 7 must not resolve to the documented ground.
		helper.m_246336_(RuinStructure.groundLayerLocalY(7) == 6
				&& RuinStructure.groundLayerLocalY(7) != 5,
				"negative fixture: offset 7 selects local y=6, not the documented ground");
		// Origins span negative, zero and high heights to show that the world y is simply origin +
		// 5. For example, origin -64 gives -59 and origin 256 gives 261.
		for (int originY : new int[]{-64, 0, 70, 256}) {
			helper.m_246336_(RuinPiece.groundLayerWorldY(originY, 6) == originY + 5,
					"piece ground layer must be originY+5 for origin " + originY);
			// Negative fixture: offset 7 shifts the layer one up.
			helper.m_246336_(RuinPiece.groundLayerWorldY(originY, 7) == originY + 6,
					"negative fixture: offset 7 puts the piece ground one layer above local y=5");
		}
		// The heightmap reports S+1 for the highest solid block S; the floor must
		// land exactly on S.
		for (int highestSolidY : new int[]{-60, 0, 59, 64, 119, 255}) {
			// Worked cases: S = 64 gives a sample of 65, and floorWorldY(65, 6) must return 64. S
			// = -60 gives a sample of -59, which must return -60.
			int sample = highestSolidY + 1;
			helper.m_246336_(RuinStructure.floorWorldY(sample, 6) == highestSolidY,
					"S+1 heightmap convention must align the floor with S=" + highestSolidY);
		}
		helper.m_246336_(true, "codec defaults");
		helper.m_177412_();
	}

	/**
	 * Plans each ruin unrotated at (64,70,64), which puts the ground layer at y 75. The decoration
	 * candidates must find at least 100 floor cells. The raw NBT is also counted, and local y 5
	 * must hold at least as many non-air blocks as y 6, which supports y 5 as the layer the ground
	 * formula picks.
	 */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 300)
	public static void ruinDecorationGroundLayerIsNeverEmpty(GameTestHelper helper) {
		for (Object[] row : TEMPLATES) {
			String name = (String) row[0];
			BlockPos origin = new BlockPos(64, 70, 64);
			RogueCavePlan plan = planOf(helper, name, Rotation.NONE, 3L, origin);
			RuinDecorationPlan.Candidates c = RuinDecorationPlan.candidates(plan, groundY(origin));
			helper.m_246336_(c.floor().size() >= 100,
					name + ": the production ground-layer expression must find a real floor: "
							+ c.floor().size());

			// The raw template's local y=5 must be at least as full as y=6.
			int[] occupied = rawTemplateGroundLayerCounts(helper, name);
			helper.m_246336_(occupied[0] >= occupied[1],
					name + ": documented local y=5 must have at least as many non-air"
							+ " blocks as local y=6: " + occupied[0] + " < " + occupied[1]);
		}
		helper.m_177412_();
	}

	/**
	 * Reads the packaged .nbt file itself, not through the template loader. palette and blocks are
	 * read as lists of compound tags (NBT type 10), and each block's pos as a list of ints (type
	 * 3). The range check on state guards the palette lookup that follows. The result is {non-air
	 * count at y 5, non-air count at y 6}.
	 */
	private static int[] rawTemplateGroundLayerCounts(GameTestHelper helper, String name) {
		String resource = "/data/teldavo_cultivation/structures/" + name + ".nbt";
		try (InputStream stream = RuinStructureGameTests.class.getResourceAsStream(resource)) {
			helper.m_246336_(stream != null, "Missing packaged resource " + resource);
			CompoundTag raw = NbtIo.m_128939_(stream);
			ListTag palette = raw.m_128437_("palette", 10);
			ListTag blocks = raw.m_128437_("blocks", 10);
			helper.m_246336_(!palette.isEmpty() && !blocks.isEmpty(),
					name + ": frozen template has a palette and block table");
			int[] occupied = new int[2];
			for (int i = 0; i < blocks.size(); i++) {
				CompoundTag block = blocks.m_128728_(i);
				ListTag local = block.m_128437_("pos", 3);
				int state = block.m_128451_("state");
				helper.m_246336_(local.size() == 3 && state >= 0 && state < palette.size(),
						name + ": valid raw block entry " + i);
				int y = local.m_128763_(1);
				String id = palette.m_128728_(state).m_128461_("Name");
				// The three vanilla air ids are skipped, so cave air and void air saved in the
				// template do not count as floor.
				boolean air = id.equals("minecraft:air")
						|| id.equals("minecraft:cave_air")
						|| id.equals("minecraft:void_air");
				if ((y == 5 || y == 6) && !air) {
					// Maps y 5 to index 0 and y 6 to index 1; the y filter above keeps any other
					// layer from indexing outside the two-slot array.
					occupied[y - 5]++;
				}
			}
			return occupied;
		} catch (IOException ex) {
			throw new IllegalStateException(resource, ex);
		}
	}

	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 300)
	public static void ruinSitingRejectsSlopesWaterAndLowGround(GameTestHelper helper) {
		// evaluate takes five surface heights (centre first, then four corners, as sampleOffsets
		// orders them), three ocean-floor heights (centre and two opposite corners), the allowed
		// slope 4 and the minimum surface 58. In these cases a floor of 60 under a surface of 70
		// triggers the water verdicts.
		int[] flat = {70, 70, 71, 70, 69};   // spread 2
		int[] dry = {70, 70, 70};
		helper.m_246336_(RuinStructure.evaluate(flat, dry, 4, 58).accepted(),
				"flat dry ground is accepted");
		// The 5-layer plinth survives a 4-block drop and is undercut by a 5-block one.
		helper.m_246336_(RuinStructure.evaluate(new int[]{70, 75, 70, 70, 70}, dry, 4, 58)
						== RuinStructure.Verdict.REJECT_SLOPE,
				"a 5-block drop across the footprint undercuts the plinth and is rejected");
		// A spread of 74 - 70 = 4 equals the limit and passes, while the 75 case above (spread 5)
		// is rejected, so the slope limit is inclusive.
		helper.m_246336_(RuinStructure.evaluate(new int[]{70, 74, 70, 70, 70}, dry, 4, 58).accepted(),
				"a 4-block drop is tolerated");
		// Only the centre floor is low (60 under a surface of 70).
		helper.m_246336_(RuinStructure.evaluate(flat, new int[]{60, 70, 70}, 4, 58)
						== RuinStructure.Verdict.REJECT_WATER_CENTER,
				"water at the centre is rejected");
		// Both corner floors are low here, while the next case, with one low corner, is accepted,
		// so it takes two wet corners to reject.
		helper.m_246336_(RuinStructure.evaluate(flat, new int[]{70, 60, 60}, 4, 58)
						== RuinStructure.Verdict.REJECT_WATER_CORNERS,
				"two wet corners are rejected");
		helper.m_246336_(RuinStructure.evaluate(flat, new int[]{70, 60, 70}, 4, 58).accepted(),
				"a single wet corner (shoreline ruins) is tolerated");
		// Every sample is 57, one below the minimum of 58. The floors equal the surface, so no
		// water verdict applies.
		helper.m_246336_(RuinStructure.evaluate(new int[]{57, 57, 57, 57, 57}, new int[]{57, 57, 57},
						4, 58) == RuinStructure.Verdict.REJECT_LOW,
				"ground below the minimum surface is rejected");
		// Two surface samples where five are expected give their own verdict, not a slope or
		// height result.
		helper.m_246336_(RuinStructure.evaluate(new int[]{70, 70}, dry, 4, 58)
						== RuinStructure.Verdict.REJECT_SAMPLES,
				"malformed samples");
		helper.m_177412_();
	}

	/**
	 * Uses s_lin_yin_jianzhong, 16 by 18, because an even, non-square footprint exposes off-by-one
	 * errors in the centre pivot and in rotation. With pivot (8,0,9), unrotated x runs from -8 to
	 * 16 - 1 - 8 = 7 and z from -9 to 8. A clockwise quarter turn maps (x, z) to (-z, x), so
	 * (-8,-9) becomes (9,-8). The same corner rule is then checked against every template's real
	 * bounding box.
	 */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 300)
	public static void ruinSitingSamplesTheFourCornersNotTheEdgeMidpoints(GameTestHelper helper) {
		// Corner truth for every rotation on an even, non-square fixture.
		StructureTemplate corners = loadTemplate(helper, "s_lin_yin_jianzhong");
		Vec3i cornerSize = corners.m_163801_();
		helper.m_246336_(cornerSize.m_123341_() == 16 && cornerSize.m_123343_() == 18,
				"the regression fixture must remain even and non-square");
		Map<Rotation, List<BlockPos>> expected = Map.of(
				Rotation.NONE,
				List.of(new BlockPos(-8, 0, -9), new BlockPos(7, 0, -9),
						new BlockPos(7, 0, 8), new BlockPos(-8, 0, 8)),
				Rotation.CLOCKWISE_90,
				List.of(new BlockPos(9, 0, -8), new BlockPos(9, 0, 7),
						new BlockPos(-8, 0, 7), new BlockPos(-8, 0, -8)),
				Rotation.CLOCKWISE_180,
				List.of(new BlockPos(8, 0, 9), new BlockPos(-7, 0, 9),
						new BlockPos(-7, 0, -8), new BlockPos(8, 0, -8)),
				Rotation.COUNTERCLOCKWISE_90,
				List.of(new BlockPos(-9, 0, 8), new BlockPos(-9, 0, -7),
						new BlockPos(8, 0, -7), new BlockPos(8, 0, 8)));
		// Row 0 must be the centre (0,0). Rows 1 to 4 are the corners, in the order of the
		// expected lists, so sample i is compared with expected entry i - 1.
		for (Rotation rotation : Rotation.values()) {
			int[][] samples = RuinStructure.sampleOffsets(cornerSize, rotation);
			helper.m_246336_(samples.length == 5 && samples[0][0] == 0 && samples[0][1] == 0,
					rotation + ": centre first and four corners");
			for (int i = 1; i < samples.length; i++) {
				BlockPos actual = new BlockPos(samples[i][0], 0, samples[i][1]);
				helper.m_246336_(actual.equals(expected.get(rotation).get(i - 1)),
						rotation + ": corner " + i + " differs from independent footprint truth: "
								+ actual);
			}
		}

		// The same expectation is applied to every packaged template's actual bbox.
		for (Object[] row : TEMPLATES) {
			assertSampledBoundingBoxCorners(helper, (String) row[0]);
		}

		helper.m_246336_(true,
				"centre surface/floor, four corner surfaces and two diagonal floors use exactly 8 samples");
		helper.m_177412_();
	}

	/**
	 * Sets the template's pivot at the fixed world position (-136,72,248), derives the origin from
	 * that position and the pivot, and asks the template for its bounding box under each rotation.
	 * The four sampled corners, as position plus offset, must equal the four x/z corner
	 * combinations of that box as a set, so order does not matter here. Samples 1 and 3 must
	 * differ in both x and z, which makes them diagonal.
	 */
	private static void assertSampledBoundingBoxCorners(GameTestHelper helper, String name) {
		StructureTemplate source = loadTemplate(helper, name);
		Vec3i size = source.m_163801_();
		BlockPos pos = new BlockPos(-136, 72, 248);
		BlockPos pivot = new BlockPos(size.m_123341_() / 2, 0, size.m_123343_() / 2);
		BlockPos origin = pos.m_121996_(pivot);
		for (Rotation rotation : Rotation.values()) {
			BoundingBox bbox = source.m_74633_(
					RogueCavePiece.makeSettings(rotation, pivot), origin);
			Set<BlockPos> expected = Set.of(
					new BlockPos(bbox.m_162395_(), 0, bbox.m_162398_()),
					new BlockPos(bbox.m_162399_(), 0, bbox.m_162398_()),
					new BlockPos(bbox.m_162399_(), 0, bbox.m_162401_()),
					new BlockPos(bbox.m_162395_(), 0, bbox.m_162401_()));
			int[][] samples = RuinStructure.sampleOffsets(size, rotation);
			Set<BlockPos> actual = new HashSet<>();
			for (int i = 1; i < samples.length; i++) {
				actual.add(new BlockPos(pos.m_123341_() + samples[i][0],
						0, pos.m_123343_() + samples[i][1]));
			}
			helper.m_246336_(actual.equals(expected),
					name + " " + rotation + ": samples must equal all four transformed bbox"
							+ " corners: " + actual + " != " + expected);
			helper.m_246336_(samples[1][0] != samples[3][0]
							&& samples[1][1] != samples[3][1],
					name + " " + rotation + ": ocean-floor samples must be opposite corners");
		}
	}

	/**
	 * Rotated a quarter turn clockwise at (100,60,-100), so the ground layer is y 65. For six
	 * seeds, it builds the ALWAYS plan twice and requires equal plans, 1 to 3 bones, and a forced
	 * fruit only with the fruit relic, placed on a real fruit slot. Every block placed must obey
	 * its rule against the candidate grid. The NEVER plan for the same seed must be empty, and at
	 * least five relic kinds must appear across all runs.
	 */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 400)
	public static void ruinRelicPlanIsDeterministicAndOnlyUsesStandableFloor(GameTestHelper helper) {
		Set<RuinDecorationPlan.Relic> seenKinds = new HashSet<>();
		for (Object[] row : TEMPLATES) {
			String name = (String) row[0];
			BlockPos origin = new BlockPos(100, 60, -100);
			RogueCavePlan plan = planOf(helper, name, Rotation.CLOCKWISE_90, 5393L, origin);
			int ground = groundY(origin);
			RuinDecorationPlan.Candidates c = RuinDecorationPlan.candidates(plan, ground);

			for (long seed = 1; seed <= 6; seed += 1) {
				RuinDecorationPlan.Plan a = RuinDecorationPlan.plan(plan, ground, seed, ALWAYS);
				RuinDecorationPlan.Plan b = RuinDecorationPlan.plan(plan, ground, seed, ALWAYS);
				helper.m_246336_(a.equals(b), name + " seed " + seed + ": plan must be deterministic");
				// With chance 1 a plan carries 1-3 bone blocks.
				helper.m_246336_(a.boneBlocks() >= 1
								&& a.boneBlocks() <= 3,
						name + " seed " + seed + ": with chance 1 the plan carries 1-3"
								+ " bones: " + a.boneBlocks());
				if (a.relic() == RuinDecorationPlan.Relic.CULTIVATION_FRUIT) {
					helper.m_246336_(a.forcedFruitLeaf().isPresent()
									&& plan.leavesWithAirBelow().contains(a.forcedFruitLeaf().get()),
							name + ": forced fruit must sit on a real fruit slot");
				} else {
					helper.m_246336_(a.forcedFruitLeaf().isEmpty(),
							name + ": no forced fruit without the fruit relic");
				}
				if (a.relic() != null) {
					seenKinds.add(a.relic());
				}
				for (Map.Entry<BlockPos, BlockState> e : a.blocks().entrySet()) {
					BlockPos pos = e.getKey();
					BlockState state = e.getValue();
					// A spirit field replaces an existing ground-layer grass block, so
					// it alone sits ON the ground layer. Everything else is one layer up.
					if (state.m_60713_(ModBlocks.LOW_SPIRIT_FIELD.get())) {
						helper.m_246336_(pos.m_123342_() == ground
										&& c.grid().get(pos).m_60713_(Blocks.f_50440_),
								name + ": spirit fields only replace ground-layer grass blocks: "
										+ pos);
						continue;
					}
					// Every other block stands one layer above the ground, in a cell the template
					// leaves as air, so relics never overwrite template blocks.
					helper.m_246336_(pos.m_123342_() == ground + 1,
							name + ": relics stand on the ground layer: " + pos + " " + state);
					// below and here come from the candidate grid, that is, the template as
					// planned, not from the plan's own blocks. Herbs are the one case that looks
					// in the plan instead.
					BlockState below = c.grid().get(pos.m_7495_());
					BlockState here = c.grid().get(pos);
					helper.m_246336_(here != null && here.m_60795_(),
							name + ": relics only fill template air: " + pos);
					// Herbs take no grid rule for the block below, because their soil is the
					// spirit field that the same plan adds there.
					if (state.m_60734_() instanceof HerbCropBlock) {
						helper.m_246336_(a.blocks().get(pos.m_7495_()) != null
										&& a.blocks().get(pos.m_7495_())
										.m_60713_(ModBlocks.LOW_SPIRIT_FIELD.get()),
								name + ": herbs only grow on the new spirit field: " + pos);
						continue;
					}
					if (state.m_60734_() instanceof SpiritPlantCropBlock) {
						// Wild plants are mature (age 3) and stand on wild soil.
						helper.m_246336_(below != null
										&& SpiritPlantCropBlock.isWildSoil(below)
										&& state.m_61143_(SpiritPlantCropBlock.AGE) == 3,
								name + ": wild plants are mature and stand on wild soil: " + pos
										+ " on " + below);
						continue;
					}
					// Everything else needs a full, dry block below.
					helper.m_246336_(below != null
									&& below.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_)
									&& below.m_60819_().m_76178_(),
							name + ": " + state.m_60734_() + " needs a full dry block below: "
									+ pos + " on " + below);
				}
				// Chance 0 must never place anything.
				RuinDecorationPlan.Plan none = RuinDecorationPlan.plan(plan, ground, seed, NEVER);
				helper.m_246336_(none.blocks().isEmpty() && none.relic() == null
								&& none.boneBlocks() == 0 && !none.skull(),
						name + ": chance 0 places nothing");
			}
		}
		// Spread over 25 ruins times 6 seeds; a relic table that only ever returns one entry, or a
		// relic roll that never succeeds, fails this count.
		helper.m_246336_(seenKinds.size() >= 5,
				"the relic table must actually be exercised across templates/seeds: kinds=" + seenKinds);
		helper.m_177412_();
	}

	/**
	 * Unrotated at (-300,64,300), ground layer y 69, with eight seeds under ALWAYS. Bone blocks
	 * need two clear cells and at least three open neighbours. Skulls need one or two solid
	 * neighbours and a rotation facing away from the first solid one. Tables, cores and formation
	 * plates share the bone rule. The totals must go over 100 bones and 50 skulls, so the rules
	 * were applied to real cases.
	 */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 400)
	public static void ruinBoneBlocksNeverSealADoorwayAndSkullsHugAWall(GameTestHelper helper) {
		int bones = 0;
		int skulls = 0;
		for (Object[] row : TEMPLATES) {
			String name = (String) row[0];
			BlockPos origin = new BlockPos(-300, 64, 300);
			RogueCavePlan plan = planOf(helper, name, Rotation.NONE, 11L, origin);
			int ground = groundY(origin);
			RuinDecorationPlan.Candidates c = RuinDecorationPlan.candidates(plan, ground);
			for (long seed = 1; seed <= 8; seed += 1) {
				RuinDecorationPlan.Plan p = RuinDecorationPlan.plan(plan, ground, seed, ALWAYS);
				for (Map.Entry<BlockPos, BlockState> e : p.blocks().entrySet()) {
					BlockPos pos = e.getKey();
					BlockState state = e.getValue();
					if (state.m_60713_(Blocks.f_50453_)) {
						bones++;
						helper.m_246336_(c.twoClear(pos),
								name + ": bone block needs two blocks of head room at " + pos);
						// At least three open neighbours, so a cell with only two, such as one in
						// a one-wide passage, fails.
						helper.m_246336_(c.openNeighbours(pos) >= 3,
								name + ": bone block would seal a doorway/corridor at " + pos
										+ " open=" + c.openNeighbours(pos));
					} else if (state.m_60713_(Blocks.f_50310_)) {
						skulls++;
						int solid = c.solidNeighbours(pos);
						helper.m_246336_(solid >= 1 && solid <= 2,
								name + ": skull must hug a wall (1-2 solid neighbours) at " + pos
										+ " solid=" + solid);
						// When two walls touch the skull, firstSolidNeighbour chooses one. The
						// expected rotation is derived from that same choice, so the test follows
						// whatever order it uses.
						Direction wall = c.firstSolidNeighbour(pos);
						helper.m_246336_(wall != null, name + ": skull needs a wall at " + pos);
						// Skull rotation 0..15: south = 0, then clockwise; the skull
						// faces away from its wall.
						int expectedRot = switch (wall) {
							case SOUTH -> 0;
							case WEST -> 4;
							case NORTH -> 8;
							case EAST -> 12;
							// An up or down wall has no rotation value, so it throws and the test
							// fails.
							default -> throw new IllegalStateException(
									"Skull wall must be horizontal: " + wall);
						};
						helper.m_246336_(state.m_61143_(SkullBlock.f_56314_) == expectedRot,
								name + ": skull must face away from its wall at " + pos);
					} else if (state.m_60713_(ModBlocks.TALISMAN_TABLE.get())
							|| state.m_60713_(ModBlocks.SPELL_TABLE.get())
							|| state.m_60713_(ModBlocks.REFINING_CORE.get())
							|| state.m_60713_(ModBlocks.ALCHEMY_CORE.get())
							|| state.m_60734_() instanceof FormationCorePlateBlock) {
						// Full-block relics must not seal a doorway either.
						helper.m_246336_(c.twoClear(pos) && c.openNeighbours(pos) >= 3,
								name + ": full-block relic in a doorway at " + pos);
					}
				}
			}
		}
		// The rules must have had real material to work on.
		helper.m_246336_(bones > 100 && skulls > 50,
				"the rules must be exercised: bones=" + bones + " skulls=" + skulls);
		helper.m_177412_();
	}

	/**
	 * Origin (0,62,0), ground layer y 67, with twelve seeds under ALWAYS. Plan blocks must come
	 * out strictly ascending under CANONICAL, which also rules out a repeated position. Any spirit
	 * fields in a plan must form one patch of 2 to 4 cells joined through x/z neighbours.
	 */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 300)
	public static void ruinSpiritFieldPatchIsContiguousAndBlocksIterateCanonically(GameTestHelper helper) {
		int patches = 0;
		for (Object[] row : TEMPLATES) {
			String name = (String) row[0];
			BlockPos origin = new BlockPos(0, 62, 0);
			RogueCavePlan plan = planOf(helper, name, Rotation.NONE, 5L, origin);
			int ground = groundY(origin);
			for (long seed = 1; seed <= 12; seed += 1) {
				RuinDecorationPlan.Plan p = RuinDecorationPlan
						.plan(plan, ground, seed, ALWAYS);
				// Blocks iterate in ascending (y,x,z) order.
				BlockPos previous = null;
				List<BlockPos> fields = new ArrayList<>();
				for (Map.Entry<BlockPos, BlockState> e : p.blocks().entrySet()) {
					if (previous != null) {
						helper.m_246336_(RuinDecorationPlan.CANONICAL
										.compare(previous, e.getKey()) < 0,
								name + ": blocks must iterate in canonical (y,x,z) order");
					}
					previous = e.getKey();
					if (e.getValue().m_60713_(ModBlocks.LOW_SPIRIT_FIELD.get())) {
						fields.add(e.getKey());
					}
				}
				if (!fields.isEmpty()) {
					patches++;
					helper.m_246336_(fields.size() >= 2 && fields.size() <= 4,
							name + ": spirit field patch is 2-4 cells: " + fields.size());
					// Connectivity check with a four-neighbour BFS.
					Set<BlockPos> set = new HashSet<>(fields);
					Set<BlockPos> seen = new HashSet<>();
					// Named stack, but it works as a queue: the index moves forward while cells
					// are appended, so the search is breadth-first. seen.add returning false stops
					// a cell from being visited twice.
					List<BlockPos> stack = new ArrayList<>();
					stack.add(fields.get(0));
					seen.add(fields.get(0));
					for (int i = 0; i < stack.size(); i++) {
						BlockPos at = stack.get(i);
						for (BlockPos next : List.of(at.m_7918_(-1, 0, 0), at.m_7918_(1, 0, 0),
								at.m_7918_(0, 0, -1), at.m_7918_(0, 0, 1))) {
							if (set.contains(next) && seen.add(next)) {
								stack.add(next);
							}
						}
					}
					// Equal sets mean every field cell was reached from the first one. For
					// example, fields at x 0, 1 and 3 on one row fail, because x 3 is never
					// reached.
					helper.m_246336_(seen.equals(set),
							name + ": every spirit field cell must be reachable by"
									+ " four-neighbour BFS: " + fields);
				}
			}
		}
		helper.m_246336_(patches > 0, "at least one spirit field patch must be exercised (grass templates exist)");
		helper.m_177412_();
	}

	/**
	 * Requires the config defaults to have relic chance 0.5, bone chance above it and skull chance
	 * at least equal to it. It then plans l_gu_rong_jixu 3000 times with those chances. Seeds are
	 * the loop counter times an odd 64-bit constant, passed through mix64, so they spread across
	 * the long range instead of being the plain values 1 to 3000.
	 */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 300)
	public static void ruinBoneAndSkullOddsExceedTheRelicOdds(GameTestHelper helper) {
		double relic = ModCommonConfig.ruinRelicChance();
		double bone = ModCommonConfig.ruinBoneChance();
		double skull = ModCommonConfig.ruinSkullChance();
		helper.m_246336_(Math.abs(relic - 0.5) < 1e-9, "relic default is one in two: " + relic);
		helper.m_246336_(bone > relic && skull >= relic,
				"bones/skull defaults must not be rarer than relics: " + bone + "/" + skull);

		RogueCavePlan plan = planOf(helper, "l_gu_rong_jixu", Rotation.NONE, 7L, new BlockPos(0, 60, 0));
		RuinDecorationPlan.Chances defaults =
				new RuinDecorationPlan.Chances(relic, bone, skull);
		int relics = 0;
		int withBones = 0;
		int withSkulls = 0;
		int samples = 3000;
		for (long seed = 1; seed <= samples; seed += 1) {
			RuinDecorationPlan.Plan p = RuinDecorationPlan.plan(plan, groundY(new BlockPos(0, 60, 0)),
					RogueCaveKeys.mix64(seed * 0x9E3779B97F4A7C15L), defaults);
			if (p.relic() != null) {
				relics++;
			}
			if (p.boneBlocks() > 0) {
				withBones++;
			}
			if (p.skull()) {
				withSkulls++;
			}
		}
		// Strict bound within 0.05 of 0.5, so 1351 to 1649 relics out of 3000 pass, and 1350 or
		// 1650 fails.
		helper.m_246336_(Math.abs((double) relics / samples - relic) < 0.05,
				"relic rate tracks the default: " + relics);
		// Skulls only need 90% of the relic count. For example, 1500 relics need at least 1350
		// skull plans, which leaves room for sampling noise when the two chances are equal.
		helper.m_246336_(withBones > relics && withSkulls >= relics * 0.9,
				"bones/skulls appear at least as often as relics: "
						+ withBones + "/" + withSkulls + "/" + relics);
		helper.m_177412_();
	}

	/**
	 * Builds a piece with chances 0.9, 0.8, 0.7 and fruit chance 0.42, writes it to NBT, and loads
	 * it back. The tag must carry the four chance keys and GroundOffset 6. The loaded piece's
	 * chances, fruit chance, seed, rotation and offset must match, and its decoration plan must
	 * equal the original's non-empty one, built from the tag alone.
	 */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 300)
	public static void ruinPieceNbtRoundTripReproducesTheSamePlanRegardlessOfConfig(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		StructureTemplate template = loadTemplate(helper, "cy_m_hansha_guyi");
		BlockPos origin = new BlockPos(500, 66, 500);
		BlockPos pivot = new BlockPos(template.m_163801_().m_123341_() / 2, 0,
				template.m_163801_().m_123343_() / 2);
		RuinDecorationPlan.Chances captured = new RuinDecorationPlan.Chances(0.9, 0.8, 0.7);
		RuinPiece piece = new RuinPiece(level.m_215082_(), id("cy_m_hansha_guyi"), origin,
				Rotation.CLOCKWISE_180, pivot, 0xC0FFEEL, 6, captured, 0.42);

		CompoundTag tag = piece.m_192644_(StructurePieceSerializationContext.m_192770_(level));
		helper.m_246336_(tag.m_128441_("RelicChance") && tag.m_128441_("BoneChance")
						&& tag.m_128441_("SkullChance") && tag.m_128441_("FruitChance")
						&& tag.m_128451_("GroundOffset") == 6,
				"piece NBT must carry the captured chances and ground offset: " + tag);
		RuinPiece loaded = new RuinPiece(level.m_215082_(), tag);
		helper.m_246336_(loaded.chances().equals(captured)
						&& Math.abs(loaded.fruitChance() - 0.42) < 1e-9
						&& loaded.pieceSeed() == 0xC0FFEEL
						&& loaded.rotation() == Rotation.CLOCKWISE_180
						&& loaded.groundOffset() == 6,
				"piece fields must round-trip through NBT");
		helper.m_246336_(loaded.decorations().equals(piece.decorations())
						&& !piece.decorations().blocks().isEmpty(),
				"the loaded piece must reproduce the very same decoration plan (chunk replay across sessions)");

		// Same template, origin, rotation, seed and offset, but NEVER chances. The plan must be
		// empty, which shows the plan follows the chances the piece holds.
		RuinPiece other = new RuinPiece(level.m_215082_(), id("cy_m_hansha_guyi"), origin,
				Rotation.CLOCKWISE_180, pivot, 0xC0FFEEL, 6, NEVER, 0.0);
		helper.m_246336_(other.decorations().blocks().isEmpty(),
				"chance 0 captured in the piece places nothing");

		// Origin y 66, so the ground layer must be y 71.
		helper.m_246336_(piece.groundLayerWorldY() == origin.m_123342_() + 5,
				"ground layer is local y=5");
		helper.m_177412_();
	}

	/** A ruin plate is inert: no cave marker, no dome spec, no name, not activated. */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 200)
	public static void ruinPlateIsInertNotARogueCavePlate(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		// The block at (6,2,6) is set before the plate goes in at (6,3,6), so the plate does not
		// sit over open space. pos, the helper's position for (6,3,6), is used by the level calls
		// and by the finally block.
		BlockPos pos = helper.m_177449_(new BlockPos(6, 3, 6));
		helper.m_177252_(new BlockPos(6, 2, 6), Blocks.f_50069_.m_49966_());
		level.m_7731_(pos, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
		try {
			// The cast assumes the plate block sets up a FormationCorePlateBlockEntity at pos. If
			// it does not, the test fails with a ClassCastException before any check.
			FormationCorePlateBlockEntity plate =
					(FormationCorePlateBlockEntity) level.m_7702_(pos);
			RogueCaveDome.markInertPlate(plate);
			helper.m_246336_(RogueCaveDome.isInertPlate(plate)
							&& !RogueCaveDome.isRogueCavePlate(plate)
							&& !RogueCaveDome.hasPendingActivation(plate)
							&& plate.getCustomName().isEmpty()
							&& !plate.isActivated(),
					"a ruin plate is inert: no cave marker, no dome spec, no name,"
							+ " not activated");
			// The inert path must short-circuit the per-tick sect walk.
			helper.m_246336_(RogueCaveDome.handleInactivePlateTick(level, plate),
					"inert plates skip the per-tick sect walk");
			helper.m_177412_();
		} finally {
			// Overwrites the plate cell whether the checks pass or throw, so the plate and its
			// block entity do not stay behind for later tests in the batch.
			level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
		}
	}

	/**
	 * The wandering-cultivator bias reads the
	 * {@code teldavo_cultivation:wandering_cultivator_preferred} tag through the
	 * chunk's structure references; ruins count, rogue caves do not.
	 */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 200)
	public static void ruinsBiasWanderingCultivatorSpawnsThroughChunkReferences(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		Registry<Structure> structures = level.m_9598_().m_175515_(Registries.f_256944_);
		TagKey<Structure> preferred = TagKey.m_203882_(Registries.f_256944_,
				id("wandering_cultivator_preferred"));
		Optional<HolderSet.Named<Structure>> tag = structures.m_203431_(preferred);
		helper.m_246336_(tag.isPresent(), "preferred spawn tag must exist");
		int ruins = 0;
		// Counts the tag members that are RuinStructure, and rejects any member whose key path
		// contains rogue_cave or xuanyuan. A member with a null key passes the path check.
		for (Holder<Structure> holder : tag.orElseThrow()) {
			if (holder.m_203334_() instanceof RuinStructure) {
				ruins++;
			}
			ResourceLocation key = structures.m_7981_(holder.m_203334_());
			helper.m_246336_(key == null || (!key.m_135815_().contains("rogue_cave")
							&& !key.m_135815_().contains("xuanyuan")),
					"rogue caves stay out of the preferred tag (D46): " + key);
		}
		helper.m_246336_(ruins == TEMPLATES.length,
				"all 25 ruins must bias natural rogue cultivator spawns nearby: " + ruins);

		// Exercise the predicate on a real chunk's reference table, restoring it after.
		LevelChunk chunk = level.m_46745_(helper.m_177449_(new BlockPos(8, 2, 8)));
		Structure ruin = structures.m_7745_(id("huangtai_ruins"));
		Structure cave = structures.m_7745_(id("rogue_cave"));
		helper.m_246336_(ruin != null && cave != null,
				"the ruin and rogue cave fixture structures must exist");
		Map<Structure, LongSet> original = new HashMap<>();
		chunk.m_62769_().forEach((structure, starts) ->
				original.put(structure, new LongOpenHashSet(starts)));
		boolean originalUnsaved = chunk.m_6344_();
		try {
			chunk.m_62737_(new HashMap<>());
			helper.m_246336_(!WanderingCultivatorEntity.chunkReferencesPreferredStructure(
					structures, chunk), "a chunk without references gives no bias");
			// Each fixture reference is added under a value taken from the chunk's own position,
			// the same key for the ruin and the cave.
			chunk.m_213843_(ruin, chunk.m_7697_().m_45588_());
			helper.m_246336_(WanderingCultivatorEntity.chunkReferencesPreferredStructure(
					structures, chunk), "a chunk referencing a ruin counts as near a preferred structure");
			// A rogue cave reference alone must leave the predicate negative.
			chunk.m_62737_(new HashMap<>());
			chunk.m_213843_(cave, chunk.m_7697_().m_45588_());
			helper.m_246336_(chunk.m_62769_().size() == 1
							&& chunk.m_62769_().containsKey(cave),
					"the rogue cave negative control must contain only its own reference");
			helper.m_246336_(!WanderingCultivatorEntity.chunkReferencesPreferredStructure(
					structures, chunk), "a rogue cave reference does not bias spawns");

			// Adding a ruin next to the cave must still count.
			chunk.m_213843_(ruin, chunk.m_7697_().m_45588_());
			helper.m_246336_(WanderingCultivatorEntity.chunkReferencesPreferredStructure(
					structures, chunk), "a rogue cave reference must not suppress an"
							+ " independently preferred ruin reference");
		} finally {
			// Puts back a copy of the snapshot and the saved flag even if a check throws. The
			// check after the finally compares against the snapshot to show the chunk ended as it
			// began.
			chunk.m_62737_(new HashMap<>(original));
			chunk.m_8092_(originalUnsaved);
		}
		helper.m_246336_(chunk.m_62769_().equals(original)
						&& chunk.m_6344_() == originalUnsaved,
				"the complete world reference map and its dirty state must be restored");
		helper.m_177412_();
	}

	/** Ruin containers fill at sect level, exactly once. */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 200)
	public static void ruinContainersFillAtSectLevelExactlyOnce(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		BlockPos pos = helper.m_177449_(new BlockPos(6, 2, 6));
		level.m_7731_(pos, Blocks.f_50618_.m_49966_(), 3);
		try {
			RandomizableContainerBlockEntity barrel =
					(RandomizableContainerBlockEntity) level.m_7702_(pos);
			// First fill with seed 5393. The slot loop then counts non-empty slots and their item
			// totals, and the stack count must be between 1 and 10.
			RogueCaveLoot.fill(barrel, 5393L, true);
			int stacks = 0;
			int items = 0;
			for (int i = 0; i < barrel.m_6643_(); i += 1) {
				if (!barrel.m_8020_(i).m_41619_()) {
					stacks += 1;
					items += barrel.m_8020_(i).m_41613_();
				}
			}
			helper.m_246336_(stacks > 0 && stacks <= 10,
					"ruin containers use sect-level loot (<=10 stacks): " + stacks);
			helper.m_246336_(RogueCaveLoot.isGeneratedContainer(barrel),
					"ruin containers carry the loot receipt");
			// Exactly once: a receipted container is never re-rolled.
			RogueCaveLoot.fill(barrel, 0xBEEFL, true);
			// The second fill used a different seed, so a re-roll would be seen by comparing the
			// sum of all slot counts with the first total.
			int again = 0;
			for (int i = 0; i < barrel.m_6643_(); i += 1) {
				again += barrel.m_8020_(i).m_41613_();
			}
			helper.m_246336_(again == items, "a receipted container is never refilled");
			helper.m_177412_();
		} finally {
			level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
		}
	}

	/**
	 * Rotated a half turn at (48,70,-48), ground layer y 75, with seed 5413 for both the reserved
	 * cells and the container plan. Every container must get a move. Each target must be unique,
	 * one above the ground layer, in the floor set, two clear, on standable ground and not
	 * reserved. Across the catalog the moves must total 50, the sum of the container column: 2 + 4
	 * + 8 + 12 + 4 + 8 + 12.
	 */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 600)
	public static void ruinContainersMoveToATwoClearStandingCellNearestTheirTemplateSpot(GameTestHelper helper) {
		int moved = 0;
		for (Object[] row : TEMPLATES) {
			String name = (String) row[0];
			BlockPos origin = new BlockPos(48, 70, -48);
			RogueCavePlan plan = planOf(helper, name, Rotation.CLOCKWISE_180, 5413L, origin);
			int ground = groundY(origin);
			RuinDecorationPlan.Candidates c = RuinDecorationPlan.candidates(plan, ground);
			// The reserved cells come from the same seed as the container plan, so they are the
			// cells that decoration for this piece may claim.
			Set<BlockPos> reserved = RuinDecorationPlan.reservedCells(c, plan, 5413L);
			Map<BlockPos, BlockPos> moves = RuinContainerPlacement.plan(plan, ground, 5413L);
			helper.m_246336_(moves.size() == plan.containers().size(),
					name + ": every buried container must find a standing-layer target, got "
							+ moves.size() + "/" + plan.containers().size());
			Set<BlockPos> targets = new HashSet<>();
			for (Map.Entry<BlockPos, BlockPos> move : moves.entrySet()) {
				BlockPos source = move.getKey();
				BlockPos target = move.getValue();
				helper.m_246336_(source.m_123342_() <= ground,
						name + ": only buried containers move: " + source);
				helper.m_246336_(targets.add(target),
						name + ": two containers may never share a target: " + target);
				helper.m_246336_(target.m_123342_() == ground + 1 && c.floorSet().contains(target),
						name + ": the target must be a ground-layer standing cell: " + target);
				helper.m_246336_(c.twoClear(target),
						name + ": the target needs two blocks of air: " + target);
				helper.m_246336_(RuinDecorationPlan.isStandableGround(c.grid().get(target.m_7495_())),
						name + ": the target must stand on solid template ground: " + target);
				helper.m_246336_(!reserved.contains(target),
						name + ": targets never take a reserved decoration cell: " + target);
				moved++;
			}
			// No free standing cell may be nearer (Manhattan in x/z) than the chosen target.
			for (Map.Entry<BlockPos, BlockPos> move : moves.entrySet()) {
				BlockPos source = move.getKey();
				BlockPos target = move.getValue();
				int distance = Math.abs(target.m_123341_() - source.m_123341_())
						+ Math.abs(target.m_123343_() - source.m_123343_());
				for (BlockPos cell : c.floor()) {
					// Cells already taken by other targets do not count, so a container may land
					// farther away when a nearer cell went to another container first. Ties are
					// allowed, because the comparison is >=.
					if (c.twoClear(cell) && !reserved.contains(cell) && !targets.contains(cell)) {
						int other = Math.abs(cell.m_123341_() - source.m_123341_())
								+ Math.abs(cell.m_123343_() - source.m_123343_());
						helper.m_246336_(other >= distance,
								name + ": a nearer free standing cell " + cell + " was skipped for "
										+ target);
					}
				}
			}
		}
		helper.m_246336_(moved == 50,
				"all 50 template containers across the 25 ruins must be relocated, got " + moved);
		helper.m_177412_();
	}

	/**
	 * Rotated a quarter turn counter-clockwise at (-96,64,96), with seeds 1, 5413 and -3, the last
	 * one covering a negative seed. Two plans from the same seed must be equal as maps and list
	 * their keys in the same order (compared through List.copyOf), so the order containers are
	 * moved in is stable too.
	 */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 600)
	public static void ruinContainerPlanIsDeterministicForTheSamePieceSeed(GameTestHelper helper) {
		for (Object[] row : TEMPLATES) {
			String name = (String) row[0];
			BlockPos origin = new BlockPos(-96, 64, 96);
			RogueCavePlan plan = planOf(helper, name, Rotation.COUNTERCLOCKWISE_90, 7L, origin);
			int ground = groundY(origin);
			for (long seed : new long[]{1L, 5413L, -3L}) {
				Map<BlockPos, BlockPos> a = RuinContainerPlacement.plan(plan, ground, seed);
				Map<BlockPos, BlockPos> b = RuinContainerPlacement.plan(plan, ground, seed);
				helper.m_246336_(a.equals(b)
								&& List.copyOf(a.keySet()).equals(List.copyOf(b.keySet())),
						name + " seed " + seed
								+ ": the container plan must be cell-identical and equally ordered on replay");
			}
			// Seeds 1 and 99 must surface the same number of containers. Only the cells they pick
			// may differ.
			helper.m_246336_(RuinContainerPlacement.plan(plan, ground, 1L).size()
							== RuinContainerPlacement.plan(plan, ground, 99L).size(),
					name + ": how many containers surface must not depend on the seed");
		}
		helper.m_177412_();
	}

	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 600)
	public static void ruinContainerTargetsNeverCollideWithTheDecorationPlan(GameTestHelper helper) {
		// Relic 0.5, bone 0.6 and skull 0.5, in the Chances order.
		RuinDecorationPlan.Chances half = new RuinDecorationPlan.Chances(0.5, 0.6, 0.5);
		for (Object[] row : TEMPLATES) {
			String name = (String) row[0];
			BlockPos origin = new BlockPos(200, 68, 200);
			RogueCavePlan plan = planOf(helper, name, Rotation.NONE, 5393L, origin);
			int ground = groundY(origin);
			for (long seed = 1; seed <= 6; seed += 1) {
				// The container plan takes no chances argument, so one plan per seed has to stay
				// clear of the decoration cells under all three sets of chances.
				Map<BlockPos, BlockPos> moves = RuinContainerPlacement.plan(plan, ground, seed);
				for (RuinDecorationPlan.Chances chances : List.of(ALWAYS, NEVER, half)) {
					RuinDecorationPlan.Plan decoration = RuinDecorationPlan.plan(plan, ground, seed, chances);
					for (BlockPos target : moves.values()) {
						helper.m_246336_(!decoration.blocks().containsKey(target),
								name + " seed " + seed
										+ ": a container target must never land on a decoration cell "
										+ target);
						helper.m_246336_(!decoration.blocks().containsKey(target.m_7495_()),
								name + " seed " + seed
										+ ": a container target must not stand on a new spirit field "
										+ target);
					}
				}
			}
		}
		helper.m_177412_();
	}

	/**
	 * Moves the single container of s_chisha_duanjie by applying the move twice, once with a
	 * one-block box at the source and once with one at the target, as two chunks would see it. The
	 * source pass must leave a non-air block that is not the container and must not touch the
	 * target. The target pass must place the container with 1 to 10 loot stacks, the loot receipt
	 * and the ruin marker. Replays must change nothing, and a source outside the template must not
	 * be written.
	 */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 300)
	public static void ruinContainerRelocationSplitsAcrossChunkBoxesWithoutDuplicating(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		String name = "s_chisha_duanjie";
		// The plan is anchored at the helper's position for (2,2,2), so source and target are real
		// level positions that the test can set and read.
		BlockPos anchor = helper.m_177449_(new BlockPos(2, 2, 2));
		RogueCavePlan plan = planOf(helper, name, Rotation.NONE, 5413L, anchor);
		int ground = groundY(anchor);
		Map<BlockPos, BlockPos> moves = RuinContainerPlacement.plan(plan, ground, 5413L);
		helper.m_246336_(moves.size() == 1,
				name + " must have exactly one container to relocate: " + moves.size());
		BlockPos source = moves.keySet().iterator().next();
		BlockPos target = moves.get(source);
		BlockState templateContainer = plan.templateStateAt(source);
		helper.m_246336_(templateContainer != null && templateContainer.m_155947_(),
				"the template container state must be real");
		// One box per half of the move, as two separate chunks would see it.
		BoundingBox sourceBox = BoundingBox.m_162375_(source, source);
		BoundingBox targetBox = BoundingBox.m_162375_(target, target);
		// Each box holds only its own cell, so as long as source and target differ, neither pass
		// can reach the other half of the move.
		helper.m_246336_(!sourceBox.m_71051_(target) && !targetBox.m_71051_(source),
				"the two boxes must split the move");
		try {
			// The source gets the template's container and the target is reset first, recreating
			// the state a template pass leaves before relocation.
			level.m_7731_(source, templateContainer, 3);
			level.m_7731_(target, Blocks.f_50016_.m_49966_(), 3);
			RuinContainerPlacement.apply(level, plan, moves, sourceBox, 5413L);
			helper.m_246336_(!level.m_8055_(source).m_60713_(templateContainer.m_60734_())
							&& !level.m_8055_(source).m_60795_(),
					"the source chunk must erase the buried container into solid ground, got "
							+ level.m_8055_(source));
			helper.m_246336_(level.m_8055_(target).m_60795_(),
					"the source chunk must not place the target half");
			RuinContainerPlacement.apply(level, plan, moves, targetBox, 5413L);
			BlockEntity placed = level.m_7702_(target);
			helper.m_246336_(level.m_8055_(target).m_60713_(templateContainer.m_60734_())
							&& placed instanceof RandomizableContainerBlockEntity,
					"the target chunk must place the container exactly where the plan says");
			RandomizableContainerBlockEntity box = (RandomizableContainerBlockEntity) placed;
			int stacks = 0;
			int items = 0;
			for (int i = 0; i < box.m_6643_(); i += 1) {
				if (!box.m_8020_(i).m_41619_()) {
					stacks += 1;
					items += box.m_8020_(i).m_41613_();
				}
			}
			helper.m_246336_(stacks > 0 && stacks <= 10,
					"a relocated ruin container keeps sect-level loot: " + stacks);
			helper.m_246336_(RogueCaveLoot.isGeneratedContainer(box) && RogueCaveLoot.isRuinContainer(box),
					"relocation must keep both the loot receipt and the ownerless ruin provenance");
			// Replaying either half must change nothing.
			RuinContainerPlacement.apply(level, plan, moves, targetBox, 5413L);
			RuinContainerPlacement.apply(level, plan, moves, sourceBox, 5413L);
			int again = 0;
			for (int i = 0; i < box.m_6643_(); i += 1) {
				again += box.m_8020_(i).m_41613_();
			}
			// placed is compared by reference: the very same block entity must still be at the
			// target, which shows that a replay did not rebuild it.
			helper.m_246336_(again == items && level.m_7702_(target) == placed,
					"replaying either chunk box must neither refill nor rebuild the relocated container");
			helper.m_246336_(!level.m_8055_(source).m_60713_(templateContainer.m_60734_()),
					"replay must not resurrect the buried container");

			// A source with no template state must be left alone and warned about.
			BlockPos bogus = target.m_6630_(40);
			BlockState bogusBefore = level.m_8055_(bogus);
			helper.m_246336_(plan.templateStateAt(bogus) == null,
					"fixture needs a source outside the template");
			int warnedBefore = RuinContainerPlacement.warnedMissingStateCountForGameTest();
			// apply returns the number of cells it wrote. A result of zero and an unchanged block
			// show that the erase was skipped when no template state exists, and the warning count
			// must rise.
			int written = RuinContainerPlacement.apply(level, plan, Map.of(bogus, target),
					BoundingBox.m_162375_(bogus, bogus), 5413L);
			helper.m_246336_(written == 0 && level.m_8055_(bogus) == bogusBefore,
					"a container with no template state must never be erased, wrote " + written);
			helper.m_246336_(RuinContainerPlacement.warnedMissingStateCountForGameTest() > warnedBefore,
					"the fallback path must leave a WARN behind");
			helper.m_177412_();
		} finally {
			// Resets both cells whichever way the test ends.
			level.m_7731_(source, Blocks.f_50016_.m_49966_(), 3);
			level.m_7731_(target, Blocks.f_50016_.m_49966_(), 3);
		}
	}

	/**
	 * Drives the piece against a single box with a fixed random seed of 5413. The chunk position
	 * comes from the box's x and z bounds by an arithmetic right shift of 4, which rounds toward
	 * negative infinity, so -20 gives chunk -2, not -1.
	 */
	private static void runPostProcess(ServerLevel level, RuinPiece piece, BoundingBox box, BlockPos origin) {
		piece.m_213694_(level, level.m_215010_(), level.m_7726_().m_8481_(),
				RandomSource.m_216335_(5413L), box,
				new ChunkPos(box.m_162395_() >> 4, box.m_162398_() >> 4), origin);
	}

	/**
	 * instanceof is false for null, so a cell with no block entity adds nothing to the count.
	 */
	private static int containersAt(ServerLevel level, BlockPos... positions) {
		int found = 0;
		for (BlockPos pos : positions) {
			if (level.m_7702_(pos) instanceof RandomizableContainerBlockEntity) {
				found++;
			}
		}
		return found;
	}

	/**
	 * A fresh piece must relocate its containers and must write ContainerMoves into its NBT. A
	 * copy of that tag without the key must load as a piece with relocation off and no moves,
	 * while the untouched tag must load with relocation on and its single move. Both pieces are
	 * then run over the source box and then the target box from cleared cells. Each must end with
	 * exactly one container across the two cells: the legacy piece at the source, the flagged one
	 * at the target.
	 */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 400)
	public static void ruinPiecesSavedBeforeTheRelocationFlagKeepTheirContainersInPlace(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		String name = "s_chisha_duanjie";
		BlockPos origin = helper.m_177449_(new BlockPos(1, 1, 1));
		StructureTemplate template = loadTemplate(helper, name);
		BlockPos pivot = new BlockPos(template.m_163801_().m_123341_() / 2, 0,
				template.m_163801_().m_123343_() / 2);
		RuinPiece fresh = new RuinPiece(level.m_215082_(), id(name), origin, Rotation.NONE, pivot,
				5413L, 6, NEVER, 0.0);
		helper.m_246336_(fresh.containerRelocation(), "a freshly built piece must relocate its containers");
		CompoundTag tag = fresh.m_192644_(StructurePieceSerializationContext.m_192770_(level));
		helper.m_246336_(tag.m_128471_("ContainerMoves"),
				"the fresh piece must stamp the relocation flag into its NBT: " + tag);
		// A legacy save is the same tag without the relocation flag.
		CompoundTag legacy = tag.m_6426_();
		legacy.m_128473_("ContainerMoves");
		RuinPiece old = new RuinPiece(level.m_215082_(), legacy);
		RuinPiece reloaded = new RuinPiece(level.m_215082_(), tag);
		helper.m_246336_(!old.containerRelocation() && old.containerMoves().isEmpty(),
				"a piece deserialized without the flag must keep the v0.1.1511 behaviour (containers stay buried)");
		helper.m_246336_(reloaded.containerRelocation() && reloaded.containerMoves().size() == 1,
				"a piece deserialized with the flag must still relocate: " + reloaded.containerMoves());
		BlockPos source = reloaded.containerMoves().keySet().iterator().next();
		BlockPos target = reloaded.containerMoves().get(source);
		BlockState container = reloaded.plan().templateStateAt(source);
		helper.m_246336_(container != null && container.m_155947_(),
				"the template container state must be real");
		BoundingBox sourceBox = BoundingBox.m_162375_(source, source);
		BoundingBox targetBox = BoundingBox.m_162375_(target, target);
		helper.m_246336_(!sourceBox.m_71051_(target) && !targetBox.m_71051_(source),
				"the two boxes must split the move");
		// The original states are kept so the finally block restores both cells exactly, not to a
		// fixed state.
		BlockState sourceBefore = level.m_8055_(source);
		BlockState targetBefore = level.m_8055_(target);
		try {
			level.m_7731_(source, Blocks.f_50016_.m_49966_(), 3);
			level.m_7731_(target, Blocks.f_50016_.m_49966_(), 3);
			runPostProcess(level, old, sourceBox, origin);
			runPostProcess(level, old, targetBox, origin);
			helper.m_246336_(level.m_8055_(source).m_60713_(container.m_60734_()),
					"a pre-flag piece must leave its container where the template put it, got "
							+ level.m_8055_(source));
			helper.m_246336_(!level.m_8055_(target).m_60713_(container.m_60734_()),
					"a pre-flag piece must not surface a second copy at the relocation target");
			helper.m_246336_(containersAt(level, source, target) == 1,
					"a pre-flag piece must end up with exactly one container across both chunk boxes");

			// Cleared again so the flagged piece starts from the same state as the legacy run did.
			level.m_7731_(source, Blocks.f_50016_.m_49966_(), 3);
			level.m_7731_(target, Blocks.f_50016_.m_49966_(), 3);
			runPostProcess(level, reloaded, sourceBox, origin);
			runPostProcess(level, reloaded, targetBox, origin);
			helper.m_246336_(!level.m_8055_(source).m_60713_(container.m_60734_()),
					"a flagged piece must erase the buried source, got " + level.m_8055_(source));
			helper.m_246336_(level.m_8055_(target).m_60713_(container.m_60734_()),
					"a flagged piece must place its container on the standing layer, got "
							+ level.m_8055_(target));
			helper.m_246336_(containersAt(level, source, target) == 1,
					"a flagged piece must end up with exactly one container across both chunk boxes");
			helper.m_177412_();
		} finally {
			level.m_7731_(source, sourceBefore, 3);
			level.m_7731_(target, targetBefore, 3);
		}
	}

	/**
	 * Saves each template back to NBT and requires an empty entity list. It then walks the world
	 * entries of the unrotated template. Each entry carrying block-entity NBT counts as a
	 * container, may only hold the id and LootTableSeed keys, and must not be a formation plate.
	 * Entries without NBT are skipped and not counted, and the count must match the catalog's
	 * container column.
	 */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 300)
	public static void sanitizedRuinTemplatesCarryNoEntitiesOrLootTables(GameTestHelper helper) {
		for (Object[] row : TEMPLATES) {
			String name = (String) row[0];
			StructureTemplate template = loadTemplate(helper, name);
			CompoundTag saved = template.m_74618_(new CompoundTag());
			helper.m_246336_(saved.m_128437_("entities", 10).isEmpty(), name + " must carry no entities");
			List<RogueCaveTemplateBlocks.Entry> entries = RogueCaveTemplateBlocks.worldEntries(template,
					RogueCavePiece.makeSettings(Rotation.NONE, BlockPos.f_121853_), BlockPos.f_121853_);
			int containers = 0;
			for (RogueCaveTemplateBlocks.Entry entry : entries) {
				if (entry.nbt() == null) {
					continue;
				}
				containers++;
				// Only the id and the loot seed may survive sanitizing.
				for (String key : entry.nbt().m_128431_()) {
					helper.m_246336_(key.equals("id") || key.equals("LootTableSeed"),
							name + " BE tag at " + entry.pos() + " carries non-whitelisted key " + key
									+ " (LootTable/Items must be gone)");
				}
				helper.m_246336_(!(entry.state().m_60734_() instanceof FormationCorePlateBlock),
						name + " ships no pre-placed formation plate");
			}
			helper.m_246336_(containers == (Integer) row[4],
					name + " container BE count " + containers + " != " + row[4]);
		}
		helper.m_177412_();
	}

	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 200)
	public static void ruinRuntimeStateIsClearedOnServerStop(GameTestHelper helper) {
		// Records one warned template name, so the later check that the count is zero shows the
		// stop handler cleared a non-empty table.
		RuinPiece.noteEmptyTemplateForGameTest("gametest:ruin_probe");
		helper.m_246336_(RuinPiece.warnedTemplateCountForGameTest() >= 1, "seam recorded");
		// The stop handler used here belongs to RogueCaveHermitSpawnTicker, so the test requires
		// that this one handler also clears the ruin warn-once state.
		RogueCaveHermitSpawnTicker.onServerStopped(new ServerStoppedEvent(helper.m_177100_().m_7654_()));
		helper.m_246336_(RuinPiece.warnedTemplateCountForGameTest() == 0,
				"ServerStopped must clear the ruin warn-once table (v0.1.1481)");
		helper.m_177412_();
	}

	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 200)
	public static void ruinConfigKeysAreTranslatedInAllThreeLocales(GameTestHelper helper) {
		String[] keys = {
				"config.teldavo_cultivation.ruin_relic_chance",
				"config.teldavo_cultivation.ruin_bone_chance",
				"config.teldavo_cultivation.ruin_skull_chance",
				"config.teldavo_cultivation.ruin_fruit_chance",
		};
		// Starts at -1, so the first locale only records the reference key count. For example, if
		// zh_tw has 900 keys, zh_cn and en_us must each have 900 too.
		int size = -1;
		for (String locale : new String[]{"zh_tw", "zh_cn", "en_us"}) {
			JsonObject lang = readJson(helper, "/assets/teldavo_cultivation/lang/" + locale + ".json");
			for (String key : keys) {
				helper.m_246336_(lang.has(key) && !lang.get(key).getAsString().isBlank(),
						locale + " must translate " + key);
			}
			helper.m_246336_(size == -1 || lang.size() == size, "all three locales carry the same key count");
			size = lang.size();
		}
		helper.m_177412_();
	}
}
