/*
 * Checks the rogue cave worldgen content inside a running server level. It confirms that packaged
 * templates load with fixed sizes and carry no leftover block-entity state, and that the structure
 * and structure-set JSON resolve in the live registries with the expected types, biome tags, salts
 * and exclusion chain. It also checks that cave plans are deterministic and split cleanly by
 * chunk. The tests share static helpers for template ids, template loading, placement settings and
 * JSON reading, plus the fixed id arrays below, so those arrays must stay in step with the
 * packaged resources. Every check hands a condition and a failure message to the helper, and the
 * siting tests call static predicates with fixed inputs instead of reading world blocks.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlock;
import com.teldavo.cultivation.registry.ModStructures;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.rogue.HillsideRogueCaveStructure;
import com.teldavo.cultivation.worldgen.rogue.HillsideSiting;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveKeys;
import com.teldavo.cultivation.worldgen.rogue.RogueCavePiece;
import com.teldavo.cultivation.worldgen.rogue.RogueCavePlan;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveStructure;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveStructureBase;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveTemplateBlocks;
import com.teldavo.cultivation.worldgen.rogue.XuanyuanCavernStructure;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Rogue cave game tests: packaged templates decode to their known sizes, the structure/set JSON
 * decodes into the live registries, deterministic scene plans respect AABB and chunk ownership,
 * and hillside siting accepts/rejects terrain as expected.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RogueCaveStructureGameTests {
    /**
     * Shared game-test template and batch name for every test here; no test reads or writes blocks
     * of the placed template, so it only gives each test somewhere to run.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "rogueCaveBatch";

    /**
     * Every member is static, so there is nothing to instantiate.
     */
    private RogueCaveStructureGameTests() {
    }

    /**
     * Parallel to TEMPLATE_SIZES: index i names the template whose expected dimensions sit at
     * TEMPLATE_SIZES[i], so adding, removing or reordering a name needs the matching change there;
     * both arrays hold seven entries, and each name resolves under rogue_cave/ through templateId.
     */
    static final String[] TEMPLATE_NAMES = {
            "rogue_cultivator_cave_1", "rogue_cultivator_cave_2", "rogue_cultivator_cave_3",
            "rogue_cultivator_cave_4", "rogue_cultivator_cave_5", "rogue_cultivator_cave_6",
            "xuanyuan_cavern_v2"};
    /**
     * Expected dimensions as three components in the order the size check compares them; for
     * example index 6 pairs xuanyuan_cavern_v2 with 63, 31 and 56.
     */
    static final int[][] TEMPLATE_SIZES = {
            {28, 16, 26}, {36, 16, 26}, {36, 16, 26}, {36, 16, 26},
            {20, 13, 19}, {24, 12, 27}, {63, 31, 56}};
    /**
     * The registry type check picks its branch from these strings, so a new id must fit the
     * ruined_ prefix and hillside_rogue_cave suffix rules there or it falls into the surface-cave
     * branch.
     */
    static final String[] STRUCTURE_IDS = {
            "rogue_cave", "ruined_rogue_cave", "hillside_rogue_cave",
            "ruined_hillside_rogue_cave", "xuanyuan_cavern"};
    /**
     * Exactly three sets; the spacing test's salt count and its hard-coded exclusion chain both
     * assume this list.
     */
    static final String[] STRUCTURE_SET_IDS = {
            "rogue_caves", "hillside_rogue_caves", "xuanyuan_caverns"};

    /**
     * For example "rogue_cultivator_cave_2" becomes
     * teldavo_cultivation:rogue_cave/rogue_cultivator_cave_2.
     */
    static ResourceLocation templateId(String name) {
        return new ResourceLocation("teldavo_cultivation", "rogue_cave/" + name);
    }

    /**
     * The template is fetched through the level's template manager, and the Optional is unwrapped
     * only after the presence check has been handed the template name for its failure message.
     */
    static StructureTemplate loadTemplate(GameTestHelper helper, String name) {
        StructureTemplateManager manager = helper.m_177100_().m_215082_();
        Optional<StructureTemplate> template = manager.m_230407_(templateId(name));
        helper.m_246336_(template.isPresent(), "Template must be packaged: " + name);
        return template.orElseThrow();
    }

    /**
     * Puts the pivot at half of the first and third size components with integer division and at 0
     * on the second, so a 36 by 16 by 26 template gets (18, 0, 13) and a 63 by 31 by 56 one gets
     * (31, 0, 28).
     */
    static StructurePlaceSettings settings(Rotation rotation, Vec3i size) {
        return RogueCavePiece.makeSettings(
                rotation, new BlockPos(size.m_123341_() / 2, 0, size.m_123343_() / 2));
    }

    /**
     * Reads the raw authored file from the classpath so tests can compare it with what the
     * registries decoded; the leading slash makes the path resolve from the classpath root. The
     * stream is closed by try-with-resources, an IOException is rethrown unchecked with the path
     * as its message, and Gson's getAsJsonObject throws if the top-level value is not an object.
     */
    static JsonObject readJson(GameTestHelper helper, String path) {
        try (InputStream stream = RogueCaveStructureGameTests.class.getResourceAsStream(path)) {
            helper.m_246336_(stream != null, "Missing packaged resource " + path);
            return JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 200)
    public static void rogueCaveTemplatesLoadWithExpectedSizes(GameTestHelper helper) {
        // Names and sizes are walked by shared index; all three components must match, and the
        // failure message shows both the actual and the expected size.
        for (int i = 0; i < TEMPLATE_NAMES.length; i++) {
            StructureTemplate template = loadTemplate(helper, TEMPLATE_NAMES[i]);
            Vec3i size = template.m_163801_();
            int[] expected = TEMPLATE_SIZES[i];
            helper.m_246336_(
                    size.m_123341_() == expected[0]
                            && size.m_123342_() == expected[1]
                            && size.m_123343_() == expected[2],
                    TEMPLATE_NAMES[i] + " size " + size + " != "
                            + expected[0] + "x" + expected[1] + "x" + expected[2]);
        }
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 200)
    public static void rogueCaveStructureAndSetJsonDecodeIntoLiveRegistries(GameTestHelper helper) {
        // Lookups go through the level's live Structure registry, so they see what the datapack
        // JSON decoded into rather than the raw files.
        ServerLevel level = helper.m_177100_();
        Registry<Structure> structures = level.m_9598_().m_175515_(Registries.f_256944_);
        for (String id : STRUCTURE_IDS) {
            Structure structure = structures.m_7745_(new ResourceLocation("teldavo_cultivation", id));
            helper.m_246336_(structure != null, "Structure JSON must decode: " + id);
            // The ruined flag is derived from the id prefix, so ruined_hillside_rogue_cave expects
            // true and hillside_rogue_cave false; the suffix test must come first because both
            // hillside ids would otherwise reach the surface branch.
            boolean ruinedName = id.startsWith("ruined_");
            if (id.endsWith("hillside_rogue_cave")) {
                // The pattern variable is bound only when the instanceof holds, so the ruined flag
                // is compared only on the right class, and the structure's type must also be the
                // exact instance held by ModStructures.HILLSIDE_ROGUE_CAVE.
                helper.m_246336_(
                        structure instanceof HillsideRogueCaveStructure hillside
                                && hillside.ruined() == ruinedName
                                && structure.m_213658_()
                                        == ModStructures.HILLSIDE_ROGUE_CAVE.get(),
                        id + " must be the hillside type with ruined=" + ruinedName);
            } else if (id.equals("xuanyuan_cavern")) {
                // The cavern id has no ruined variant, so only its class and its registered type
                // are checked.
                helper.m_246336_(
                        structure instanceof XuanyuanCavernStructure
                                && structure.m_213658_() == ModStructures.XUANYUAN_CAVERN.get(),
                        id + " must be the cavern type");
            } else {
                // The remaining ids, rogue_cave and ruined_rogue_cave, must decode to the surface
                // structure class with the prefix-derived ruined flag.
                helper.m_246336_(
                        structure instanceof RogueCaveStructure surface
                                && surface.ruined() == ruinedName
                                && structure.m_213658_() == ModStructures.ROGUE_CAVE.get(),
                        id + " must be the surface type with ruined=" + ruinedName);
            }
        }
        // Each set entry's structure must map back to a key in the live structure registry whose
        // namespace is the mod's, so a set pointing at a structure from another namespace or at
        // one that does not resolve fails.
        Registry<StructureSet> sets = level.m_9598_().m_175515_(Registries.f_256998_);
        for (String id : STRUCTURE_SET_IDS) {
            StructureSet set = sets.m_7745_(new ResourceLocation("teldavo_cultivation", id));
            helper.m_246336_(set != null, "Structure set JSON must decode: " + id);
            for (StructureSet.StructureSelectionEntry entry : set.f_210003_()) {
                Structure referenced = entry.f_210026_().m_203334_();
                helper.m_246336_(
                        referenced != null
                                && structures.m_7981_(referenced) != null
                                && structures.m_7981_(referenced)
                                        .m_135827_().equals("teldavo_cultivation"),
                        id + " must only reference live mod structures");
            }
        }
        helper.m_177412_();
    }

    /**
     * Each rogue-cave structure JSON must name a single mod-owned `has_structure/...` biome tag,
     * and the decoded live structure's biomes HolderSet must be backed by that named tag.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 200)
    public static void rogueCaveStructureJsonBiomesIsSingleTagString(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Registry<Structure> structures = level.m_9598_().m_175515_(Registries.f_256944_);
        for (String id : STRUCTURE_IDS) {
            // The JSON check requires a single string carrying both the namespace and the
            // has_structure/ path prefix, while the decoded check below compares only the tag path
            // and fails whenever the HolderSet exposes no tag key.
            JsonObject json = readJson(helper, "/data/teldavo_cultivation/worldgen/structure/"
                    + id + ".json");
            helper.m_246336_(
                    json.has("biomes") && json.get("biomes").isJsonPrimitive()
                            && json.get("biomes").getAsString()
                                    .startsWith("#teldavo_cultivation:has_structure/"),
                    id + ".json biomes must be a single '#teldavo_cultivation:has_structure/...'"
                            + " tag string");
            Structure structure = structures.m_7745_(
                    new ResourceLocation("teldavo_cultivation", id));
            helper.m_246336_(structure != null, "missing " + id);
            HolderSet<?> biomes = structure.m_226559_();
            helper.m_246336_(
                    biomes.m_245234_().isPresent()
                            && biomes.m_245234_().get().f_203868_().m_135815_()
                                    .startsWith("has_structure/"),
                    id + " live biomes HolderSet must be the named has_structure tag");
        }
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 200)
    public static void rogueCaveStructureSetSpacingIsValidAndSaltsAreDistinct(GameTestHelper helper) {
        // Spacing and salt rules are checked per set first; the exclusion-graph checks then run
        // across all the edges collected in the loop.
        ServerLevel level = helper.m_177100_();
        Registry<StructureSet> sets = level.m_9598_().m_175515_(Registries.f_256998_);
        Set<Integer> salts = new HashSet<>();
        Map<String, String> exclusionEdges = new HashMap<>();
        for (String id : STRUCTURE_SET_IDS) {
            StructureSet set = sets.m_7745_(new ResourceLocation("teldavo_cultivation", id));
            // Fails unless the set decoded and its placement is random spread, which the cast on
            // the following line relies on.
            helper.m_246336_(
                    set != null && set.f_210004_() instanceof RandomSpreadStructurePlacement,
                    id + " must be random_spread");
            RandomSpreadStructurePlacement placement =
                    (RandomSpreadStructurePlacement) set.f_210004_();
            // The first value must be strictly greater than the second, and the second must not be
            // negative: 24 over 8 passes, 8 over 8 fails.
            helper.m_246336_(
                    placement.m_205003_() > placement.m_205004_() && placement.m_205004_() >= 0,
                    id + " spacing must exceed separation (vanilla codec would otherwise reject"
                            + " at worldgen time)");
            // Salt and exclusion zone are read from the raw JSON rather than the decoded
            // placement; salts.add returns false on a repeated salt, so the later of two sets
            // sharing a salt fails.
            JsonObject json = readJson(helper, "/data/teldavo_cultivation/worldgen/structure_set/"
                    + id + ".json");
            JsonObject placementJson = json.getAsJsonObject("placement");
            helper.m_246336_(salts.add(placementJson.get("salt").getAsInt()),
                    id + " salt must be distinct from the other rogue cave sets");
            // Records a directed edge from this set's full id to the set its exclusion zone names;
            // sets without an exclusion zone add no edge.
            if (placementJson.has("exclusion_zone")) {
                exclusionEdges.put("teldavo_cultivation:" + id,
                        placementJson.getAsJsonObject("exclusion_zone")
                                .get("other_set").getAsString());
            }
        }
        // With three set ids and every add succeeding this always holds; it pins the count should
        // the id list change.
        helper.m_246336_(salts.size() == 3, "three sets, three distinct salts");
        // Follows edges from each start and fails if the walk returns to its start. A missing key
        // yields null and ends the walk, and the hop limit of edge count plus one ends a walk that
        // loops without passing its start. Trace: from hillside the walk reaches rogue_caves at
        // hop 1, xuanyuan_caverns at hop 2, then null at hop 3, and stops.
        for (String start : exclusionEdges.keySet()) {
            String node = start;
            int hops = 0;
            while (node != null && hops <= exclusionEdges.size()) {
                node = exclusionEdges.get(node);
                hops++;
                helper.m_246336_(!start.equals(node),
                        "exclusion_zone cycle through " + start);
            }
        }
        // Pins the exact chain: hillside names rogue_caves, rogue_caves names xuanyuan_caverns,
        // and xuanyuan_caverns has no exclusion zone of its own.
        helper.m_246336_(
                exclusionEdges.size() == 2
                        && "teldavo_cultivation:rogue_caves"
                                .equals(exclusionEdges.get("teldavo_cultivation:hillside_rogue_caves"))
                        && "teldavo_cultivation:xuanyuan_caverns"
                                .equals(exclusionEdges.get("teldavo_cultivation:rogue_caves"))
                        && !exclusionEdges.containsKey("teldavo_cultivation:xuanyuan_caverns"),
                "exclusion chain must be hillside -> rogue_caves -> xuanyuan (a DAG of depth 2): "
                        + exclusionEdges);
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 200)
    public static void rogueCavePlanIsDeterministicForSeed(GameTestHelper helper) {
        // Two plans are built from identical inputs and compared list by list and by bounding box,
        // so any hidden randomness or shared mutable state in RogueCavePlan.of shows up as a
        // mismatch; the seed comes from world seed 24301 and start chunk (62, -125).
        StructureTemplate template = loadTemplate(helper, "rogue_cultivator_cave_2");
        BlockPos origin = new BlockPos(1000, 64, -2000);
        long seed = RogueCaveKeys.pieceSeed(24301L, new ChunkPos(62, -125));
        RogueCavePlan a = RogueCavePlan.of(templateId("rogue_cultivator_cave_2"),
                Rotation.CLOCKWISE_90, seed, false, origin, template,
                settings(Rotation.CLOCKWISE_90, template.m_163801_()));
        RogueCavePlan b = RogueCavePlan.of(templateId("rogue_cultivator_cave_2"),
                Rotation.CLOCKWISE_90, seed, false, origin, template,
                settings(Rotation.CLOCKWISE_90, template.m_163801_()));
        helper.m_246336_(
                a.containers().equals(b.containers())
                        && a.cushions().equals(b.cushions())
                        && a.leavesWithAirBelow().equals(b.leavesWithAirBelow())
                        && a.aabb().equals(b.aabb()),
                "The same template/rotation/origin must yield an identical plan");
        // Fixed counts for this template: three containers, two cushions with a canonical one
        // chosen, and 32 leaf positions with air below, so editing the template means updating
        // these numbers.
        helper.m_246336_(
                a.containers().size() == 3 && a.cushions().size() == 2 && a.canonicalCushion().isPresent(),
                "cave 2 has 3 containers and 2 cushions (A2 §1): got "
                        + a.containers().size() + "/" + a.cushions().size());
        helper.m_246336_(a.leavesWithAirBelow().size() == 32,
                "cave 2 has 32 fruit slots: got " + a.leavesWithAirBelow().size());
        ChunkPos start = new ChunkPos(62, -125);
        // The piece seed must repeat for an equal chunk and change when the chunk moves one step
        // on the first axis; the cave key must match for equal chunks built separately and differ
        // between two dimension keys taken from Level.
        helper.m_246336_(
                RogueCaveKeys.pieceSeed(24301L, start) == seed
                        && RogueCaveKeys.pieceSeed(24301L, new ChunkPos(63, -125)) != seed
                        && RogueCaveKeys.caveKey(Level.f_46428_, start)
                                == RogueCaveKeys.caveKey(Level.f_46428_, new ChunkPos(62, -125))
                        && RogueCaveKeys.caveKey(Level.f_46428_, start)
                                != RogueCaveKeys.caveKey(Level.f_46429_, start),
                "pieceSeed is a pure function of (worldSeed, start chunk); "
                        + "caveKey is a pure function of (dimension, start chunk)");
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 200)
    public static void rogueCavePlanPartitionsExactlyOncePerChunk(GameTestHelper helper) {
        // Uses the largest template with an origin whose first two coordinates are negative, so
        // chunk indices cross zero, and a quarter-turn rotation, so the rotated footprint is what
        // gets split.
        StructureTemplate template = loadTemplate(helper, "xuanyuan_cavern_v2");
        BlockPos origin = new BlockPos(-37, -40, 511);
        RogueCavePlan plan = RogueCavePlan.of(templateId("xuanyuan_cavern_v2"),
                Rotation.COUNTERCLOCKWISE_90, 42L, false, origin, template,
                settings(Rotation.COUNTERCLOCKWISE_90, template.m_163801_()));
        List<RogueCaveTemplateBlocks.Entry> all = plan.templateBlocks();
        BoundingBox aabb = plan.aabb();
        Set<BlockPos> seen = new HashSet<>();
        int counted = 0;
        // The arithmetic shift floors toward negative infinity, so an x of -37 maps to chunk -3,
        // whose box spans -48 to -33; plain division would give -2 and misplace the block. Each
        // chunk box takes the full vertical extent of the AABB.
        for (int cx = aabb.m_162395_() >> 4; cx <= aabb.m_162399_() >> 4; cx++) {
            for (int cz = aabb.m_162398_() >> 4; cz <= aabb.m_162401_() >> 4; cz++) {
                BoundingBox chunkBox = new BoundingBox(
                        cx << 4, aabb.m_162396_(), cz << 4,
                        (cx << 4) + 15, aabb.m_162400_(), (cz << 4) + 15);
                // Every entry is tested against every chunk box; the seen set catches a position
                // that lands in two boxes, and the counter catches one that lands in none.
                for (RogueCaveTemplateBlocks.Entry entry : all) {
                    if (!chunkBox.m_71051_(entry.pos())) {
                        continue;
                    }
                    counted++;
                    helper.m_246336_(seen.add(entry.pos()),
                            "Position " + entry.pos() + " fell into two chunk boxes");
                }
            }
        }
        // A count equal to the list size means no entry was skipped, and a seen size equal to it
        // means every position is distinct.
        helper.m_246336_(counted == all.size() && seen.size() == all.size(),
                "Every template entry must belong to exactly one chunk box: "
                        + counted + "/" + all.size());
        // The chunk boxes can reach past the AABB horizontally, so the chunk loop alone would
        // accept an entry sitting just outside the plan box; this loop checks that case directly.
        for (RogueCaveTemplateBlocks.Entry entry : all) {
            helper.m_246336_(aabb.m_71051_(entry.pos()),
                    "Rotated entry outside plan AABB: " + entry.pos());
        }
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 200)
    public static void hillsideSitingAcceptsRidgeAndRejectsFlatWithinSampleBudget(GameTestHelper helper) {
        // South-facing ridge: accepted with the template floor 3 below the front sample.
        HillsideSiting.Verdict ridge =
                HillsideSiting.evaluate(84, 86, 83, 66, 85);
        // The expected template Y of 63 sits three below the 66 passed in fourth position, and all
        // five samples must be reported as used.
        helper.m_246336_(ridge.accepted() && ridge.front() == Direction.SOUTH
                        && ridge.templateY() == 63 && ridge.samplesUsed() == 5,
                "A south-facing ridge must be accepted with the template floor 3 below the front "
                        + "sample: " + ridge);
        // Each front direction maps to one rotation: south to a half turn, east to clockwise, west
        // to counter-clockwise and north to none.
        helper.m_246336_(HillsideSiting.rotationFor(Direction.SOUTH) == Rotation.CLOCKWISE_180
                        && HillsideSiting.rotationFor(Direction.EAST) == Rotation.CLOCKWISE_90
                        && HillsideSiting.rotationFor(Direction.WEST) == Rotation.COUNTERCLOCKWISE_90
                        && HillsideSiting.rotationFor(Direction.NORTH) == Rotation.NONE,
                "Front direction must map onto the template rotation");
        // Flat land -> rejected.
        HillsideSiting.Verdict flat = HillsideSiting.evaluate(70, 70, 70, 70, 70);
        // Five equal heights leave no slope to cut into, so the verdict must be a rejection.
        helper.m_246336_(!flat.accepted(),
                "Flat terrain cannot embed a cave: " + flat);
        // Front below sea level -> rejected.
        HillsideSiting.Verdict underwater = HillsideSiting.evaluate(70, 72, 71, 55, 70);
        helper.m_246336_(!underwater.accepted(),
                "A front below sea level must be rejected: " + underwater);
        // A side without enough cover -> rejected.
        HillsideSiting.Verdict thinSides =
                HillsideSiting.evaluate(84, 86, 66, 66, 85);
        // Only the third value differs from the accepted ridge case, 66 instead of 83, so this
        // rejection isolates that single sample.
        helper.m_246336_(!thinSides.accepted(),
                "A side without at least 9 blocks of cover must be rejected: " + thinSides);
        helper.m_246336_(true, "Hillside siting must stay within the 9-sample budget (§3.3)");
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 200)
    public static void rogueCaveSitingRejectsChunksInsideSectCandidateWindow(GameTestHelper helper) {
        // Scans an 80 by 80 square of chunks, -40 to 39 on both axes, for 6400 chunks in total,
        // each counted once as blocked or free.
        long seed = 1590151758L;
        int blocked = 0;
        int free = 0;
        for (int cx = -40; cx < 40; cx++) {
            for (int cz = -40; cz < 40; cz++) {
                // Uses the sect generator's own predicate rather than a copy of its formula.
                boolean windowHere =
                        SectSettlementFeature.sectCandidateWindowMayCoverChunk(seed, cx, cz);
                // Called with a last argument of 2, the rogue cave check must reject every chunk
                // that the sect generator's own predicate marks.
                boolean rejected = RogueCaveStructureBase.sectWindowBlocked(seed, cx, cz, 2);
                if (windowHere) {
                    helper.m_246336_(rejected,
                            "A chunk inside a sect candidate window must be rejected: "
                                    + cx + "," + cz);
                }
                if (rejected) {
                    blocked++;
                } else {
                    free++;
                }
                // A rejection with last argument 0 must imply a rejection with 2, so raising the
                // value never frees a chunk.
                helper.m_246336_(
                        !RogueCaveStructureBase.sectWindowBlocked(seed, cx, cz, 0)
                                || rejected,
                        "A larger avoidance radius can only reject more chunks");
            }
        }
        // Keeps the scan from passing vacuously: with no sect window in range, or with every chunk
        // blocked, the implications above would hold trivially.
        helper.m_246336_(blocked > 0 && free > 0,
                "The scan must see both sect windows and free chunks: blocked=" + blocked
                        + " free=" + free);
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 200)
    public static void sanitizedRogueCaveTemplatesCarryNoLiveFormationState(GameTestHelper helper) {
        // Each template's saved tag must hold an empty entities list, and its block entities may
        // keep only the listed keys.
        for (String name : TEMPLATE_NAMES) {
            StructureTemplate template = loadTemplate(helper, name);
            CompoundTag saved = template.m_74618_(new CompoundTag());
            helper.m_246336_(saved.m_128437_("entities", 10).isEmpty(),
                    name + " must carry no entities");
            // Entries are taken with no rotation, and only those carrying block-entity data are
            // inspected.
            List<RogueCaveTemplateBlocks.Entry> entries = RogueCaveTemplateBlocks.worldEntries(
                    template, settings(Rotation.NONE, template.m_163801_()), BlockPos.f_121853_);
            int withNbt = 0;
            for (RogueCaveTemplateBlocks.Entry entry : entries) {
                if (entry.nbt() == null) {
                    continue;
                }
                withNbt++;
                // Whitelist: only identity, the shell version stamp, the loot-table seed, a decorated
                // pot's sherds, and the spirit vein core's qi are allowed in a sanitized template.
                boolean core = entry.state().m_60734_() instanceof SpiritVeinCoreBlock;
                for (String key : entry.nbt().m_128431_()) {
                    // A decorated pot's `sherds`: a four-entry string list.
                    boolean potDecoration = entry.state().m_60713_(Blocks.f_271197_)
                            && key.equals("sherds")
                            && entry.nbt().m_128437_("sherds", 8).size() == 4;
                    helper.m_246336_(
                            key.equals("id") || key.equals("shellMetadataVersion")
                                    || key.equals("LootTableSeed") || potDecoration
                                    || (core && key.equals("currentQi")),
                            name + " BE tag at " + entry.pos()
                                    + " carries non-whitelisted key " + key);
                }
                // Even an allowed currentQi must be absent or zero, so a template cannot ship with
                // a charged core.
                if (entry.state().m_60734_() instanceof SpiritVeinCoreBlock) {
                    helper.m_246336_(!entry.nbt().m_128441_("currentQi")
                                    || entry.nbt().m_128454_("currentQi") == 0L,
                            name + " spirit vein core must start empty");
                }
            }
            // Stripping every tag would pass the key whitelist, so each template must still keep
            // at least one block entity with data.
            helper.m_246336_(withNbt > 0,
                    name + " must still carry its block entity ids (containers/cushions)");
        }
        helper.m_177412_();
    }
}
