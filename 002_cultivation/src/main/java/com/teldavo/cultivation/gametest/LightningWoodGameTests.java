/*
 * Game tests for lightning-wood behaviour. A strike converts a face-connected group of logs and
 * keeps each log's axis, and the storm suppressor's event priority runs ahead of the converter.
 * Peach and blood peach trees must match vanilla oak's placers and per-seed heights, and placement
 * rarities and the biome modifier JSON are pinned. Broken thunder trees must plan bounded,
 * connected, leafless shapes that place either completely or not at all. Tests write blocks into
 * the level, call the game-test hooks on LightningWoodHandler and BrokenThunderTreeFeature, then
 * pass each condition and message to the helper; the private helpers keep no shared state.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.teldavo.cultivation.event.LightningWoodHandler;
import com.teldavo.cultivation.event.NineHeavensThunderPrisonHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModFeatures;
import com.teldavo.cultivation.worldgen.BrokenThunderTreeFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.BlockStateConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.featuresize.TwoLayersFeatureSize;
import net.minecraft.world.level.levelgen.feature.foliageplacers.BlobFoliagePlacer;
import net.minecraft.world.level.levelgen.feature.trunkplacers.StraightTrunkPlacer;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.BlockPredicateFilter;
import net.minecraft.world.level.levelgen.placement.HeightmapPlacement;
import net.minecraft.world.level.levelgen.placement.InSquarePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.RarityFilter;
import net.minecraft.world.level.levelgen.placement.SurfaceWaterDepthFilter;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests are registered under the mod's namespace, and with the template prefix turned off each one
 * names its structure directly, here the empty "sect_cleanup_empty" layout.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class LightningWoodGameTests {
    /**
     * Only holds static test methods, so it is never instantiated.
     */
    private LightningWoodGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void connectedLogsTransformAndPreserveAxis(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Positions come from the helper for fixed template offsets. peachB is peachA's east
        // neighbour, so the two form one connected group. Blood, vanilla and alreadyThunder sit at
        // x 5, 8 and 10, with a free column between each of them and peachB at x 3, so each strike
        // reaches only its own log.
        BlockPos peachA = helper.m_177449_(new BlockPos(2, 3, 2));
        BlockPos peachB = peachA.m_121945_(Direction.EAST);
        BlockPos blood = helper.m_177449_(new BlockPos(5, 3, 2));
        BlockPos vanilla = helper.m_177449_(new BlockPos(8, 3, 2));
        BlockPos alreadyThunder = helper.m_177449_(new BlockPos(10, 3, 2));

        // The two peach logs get different axes (X and Z) so the test can show that each converted
        // log keeps its own axis rather than copying the axis of the struck log.
        level.m_7731_(peachA,
                ModBlocks.PEACH_LOG.get().m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X), 3);
        level.m_7731_(peachB,
                ModBlocks.PEACH_LOG.get().m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z), 3);
        level.m_7731_(blood,
                ModBlocks.BLOOD_PEACH_LOG.get().m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X),
                3);
        level.m_7731_(vanilla,
                Blocks.f_49999_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z), 3);
        level.m_7731_(alreadyThunder, ModBlocks.THUNDERSTRUCK_PEACH_LOG.get().m_49966_()
                .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z), 3);

        // Each call returns how many logs it converted. Every block is placed before any
        // conversion runs, and states are read only after all four calls, so each check sees the
        // final result.
        int peachCount = LightningWoodHandler.transformConnectedLogsForGameTest(level, peachA);
        int bloodCount = LightningWoodHandler.transformConnectedLogsForGameTest(level, blood);
        int vanillaCount = LightningWoodHandler.transformConnectedLogsForGameTest(level, vanilla);
        int alreadyThunderCount = LightningWoodHandler.transformConnectedLogsForGameTest(level, alreadyThunder);
        BlockState transformedPeachA = level.m_8055_(peachA);
        BlockState transformedPeachB = level.m_8055_(peachB);
        BlockState transformedBlood = level.m_8055_(blood);
        BlockState transformedVanilla = level.m_8055_(vanilla);
        BlockState unchangedThunder = level.m_8055_(alreadyThunder);

        // Striking peachA alone must also convert peachB through face adjacency, giving a count of
        // 2; a count of 1 would mean the search stopped at the struck block.
        helper.m_246336_(peachCount == 2, "Both connected peach logs should transform in one strike");
        helper.m_246336_(transformedPeachA.m_60713_(ModBlocks.THUNDERSTRUCK_PEACH_LOG.get())
                        && transformedPeachA.m_61143_(RotatedPillarBlock.f_55923_) == Direction.Axis.X,
                "First peach log should become thunderstruck peach wood and keep its X axis");
        helper.m_246336_(transformedPeachB.m_60713_(ModBlocks.THUNDERSTRUCK_PEACH_LOG.get())
                        && transformedPeachB.m_61143_(RotatedPillarBlock.f_55923_) == Direction.Axis.Z,
                "Connected peach log should become thunderstruck peach wood and keep its Z axis");
        // A log from the vanilla block set is not a peach log, so it must turn into the generic
        // thunderstruck log rather than the peach variant.
        helper.m_246336_(vanillaCount == 1 && transformedVanilla.m_60713_(ModBlocks.THUNDERSTRUCK_LOG.get())
                        && transformedVanilla.m_61143_(RotatedPillarBlock.f_55923_) == Direction.Axis.Z,
                "A vanilla log should become generic thunderstruck wood and keep its axis");
        // 血桃属于已注灵桃木：自然雷电只会将其转化为通用雷殛木。
        helper.m_246336_(bloodCount == 1 && transformedBlood.m_60713_(ModBlocks.THUNDERSTRUCK_LOG.get())
                        && transformedBlood.m_61143_(RotatedPillarBlock.f_55923_) == Direction.Axis.X,
                "Blood peach is an infused log, so real lightning must use generic thunder wood");
        // A zero count shows that thunderstruck logs are not fed through conversion again, even
        // though they are logs too.
        helper.m_246336_(alreadyThunderCount == 0 && unchangedThunder.m_60713_(ModBlocks.THUNDERSTRUCK_PEACH_LOG.get())
                        && unchangedThunder.m_61143_(RotatedPillarBlock.f_55923_) == Direction.Axis.Z,
                "Already-thunderstruck logs must remain unchanged and preserve their axis");

        // 验证 Forge 的真实点燃判定，而非只检查方块继承关系。
        helper.m_246336_(ModBlocks.PEACH_LOG.get().m_49966_()
                                .getFlammability(level, peachA, Direction.UP) > 0
                        && ModBlocks.BLOOD_PEACH_LOG.get().m_49966_()
                                .getFlammability(level, peachA, Direction.UP) > 0
                        && ModBlocks.PEACH_LEAVES.get().m_49966_()
                                .getFlammability(level, peachA, Direction.UP) > 0
                        && ModBlocks.PEACH_SAPLING.get().m_49966_()
                                .getFlammability(level, peachA, Direction.UP) > 0,
                "Peach, blood peach, leaves and saplings should expose real Forge fire values");
        // Checks the same block tag on all four logs: the two ordinary logs must carry it and the
        // two thunderstruck logs must not. Both thunderstruck logs must also report zero Forge
        // flammability at the same spot used above.
        helper.m_246336_(ModBlocks.PEACH_LOG.get().m_49966_().m_204336_(BlockTags.f_13105_)
                        && ModBlocks.BLOOD_PEACH_LOG.get().m_49966_().m_204336_(BlockTags.f_13105_)
                        && !ModBlocks.THUNDERSTRUCK_LOG.get().m_49966_().m_204336_(BlockTags.f_13105_)
                        && !ModBlocks.THUNDERSTRUCK_PEACH_LOG.get().m_49966_().m_204336_(BlockTags.f_13105_)
                        && ModBlocks.THUNDERSTRUCK_LOG.get().m_49966_()
                                .getFlammability(level, peachA, Direction.UP) == 0
                        && ModBlocks.THUNDERSTRUCK_PEACH_LOG.get().m_49966_()
                                .getFlammability(level, peachA, Direction.UP) == 0,
                "Only ordinary peach and blood peach logs should burn; thunderstruck logs are fireproof");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void weatherLightningSuppressionPrecedesWoodConversion(GameTestHelper helper)
            throws NoSuchMethodException {
        // Reads the handlers' @SubscribeEvent annotations by reflection instead of firing a real
        // event. getDeclaredMethod also finds private methods, and it throws
        // NoSuchMethodException, failing the test, if either handler is renamed or its parameter
        // type changes.
        Method suppressor = NineHeavensThunderPrisonHandler.class.getDeclaredMethod("onEntityJoin",
                EntityJoinLevelEvent.class);
        Method converter = LightningWoodHandler.class.getDeclaredMethod("onLightningJoin",
                EntityJoinLevelEvent.class);
        // getAnnotation returns null when the method has no @SubscribeEvent, which the null checks
        // below treat as a failure instead of a crash.
        SubscribeEvent suppressorEvent = suppressor.getAnnotation(SubscribeEvent.class);
        SubscribeEvent converterEvent = converter.getAnnotation(SubscribeEvent.class);

        // 雷暴抑制器须以最高优先级先运行，转木处理器以最低优先级运行且不接收已取消的事件。
        helper.m_246336_(suppressorEvent != null && suppressorEvent.priority() == EventPriority.HIGHEST
                        && converterEvent != null && converterEvent.priority() == EventPriority.LOWEST
                        && !converterEvent.receiveCanceled(),
                "Spell-storm suppression must cancel before the wood converter sees a bolt");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void peachAndBloodPeachTreesMirrorVanillaOakTopology(GameTestHelper helper) throws IOException {
        ServerLevel level = helper.m_177100_();
        // configuredFeature throws with the missing id, so a registry gap fails here with a clear
        // message.
        ConfiguredFeature<?, ?> vanillaOak = configuredFeature(level, "minecraft", "oak");
        ConfiguredFeature<?, ?> peach = configuredFeature(level, "teldavo_cultivation", "peach_tree");
        ConfiguredFeature<?, ?> bloodPeach = configuredFeature(level, "teldavo_cultivation", "blood_peach_tree");
        // All three features must use the same feature type and a TreeConfiguration before the
        // casts below.
        helper.m_246336_(vanillaOak.f_65377_() == Feature.f_65760_ && peach.f_65377_() == Feature.f_65760_
                        && bloodPeach.f_65377_() == Feature.f_65760_
                        && vanillaOak.f_65378_() instanceof TreeConfiguration
                        && peach.f_65378_() instanceof TreeConfiguration
                        && bloodPeach.f_65378_() instanceof TreeConfiguration,
                "Vanilla oak, peach, and blood peach must all resolve to tree configurations");

        // These casts rely on the type check above having passed.
        TreeConfiguration vanillaConfig = (TreeConfiguration) vanillaOak.f_65378_();
        TreeConfiguration peachConfig = (TreeConfiguration) peach.f_65378_();
        TreeConfiguration bloodConfig = (TreeConfiguration) bloodPeach.f_65378_();
        // Both fruit trees are compared against the same vanilla config; only the expected trunk
        // block differs.
        assertOakTopology(helper, vanillaConfig, peachConfig, ModBlocks.PEACH_LOG.get());
        assertOakTopology(helper, vanillaConfig, bloodConfig, ModBlocks.BLOOD_PEACH_LOG.get());

        // Pinned rarities: peach 1 in 12, generic thunderstruck 1 in 32, and both blood peach and
        // thunderstruck peach 1 in 48.
        assertTreePlacement(helper, level, "peach_tree", 12);
        assertTreePlacement(helper, level, "thunderstruck_tree", 32);
        assertTreePlacement(helper, level, "blood_peach_tree", 48);
        assertTreePlacement(helper, level, "thunderstruck_peach_tree", 48);
        // Reads the biome modifier JSON from the classpath, which is why this test declares
        // IOException.
        assertTreeBiomeModifier(helper);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void naturalThunderTreesAreLeaflessBrokenAndAxisAware(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // One fixed origin serves both the plan-only checks and the real placements, so plans and
        // placed blocks can be compared position by position.
        BlockPos origin = helper.m_177449_(new BlockPos(5, 3, 5));
        long seed = 325562379L;

        // 先验证前 128 个种子的拓扑，再用一个代表性 seed 执行真实放置。
        for (long topologySeed = 0; topologySeed < 128; topologySeed++) {
            // Seeds 0 to 127 are checked only as plans, which writes no blocks and so needs no
            // cleanup between seeds.
            assertBrokenPlanTopology(
                    helper,
                    origin,
                    BrokenThunderTreeFeature.planForGameTest(origin, topologySeed));
        }

        // The same seed is placed twice, first with the generic log and then with the peach log.
        // The plan depends only on origin and seed, so the material is the only change between the
        // two runs.
        assertBrokenTreePlacement(
                helper,
                level,
                origin,
                seed,
                ModBlocks.THUNDERSTRUCK_LOG.get());
        // Removes the first tree's logs at their planned positions so the second placement finds
        // the site clear. assertBrokenTreePlacement writes the dirt ground again itself.
        clearBrokenTree(level, BrokenThunderTreeFeature.planForGameTest(origin, seed));
        assertBrokenTreePlacement(
                helper,
                level,
                origin,
                seed,
                ModBlocks.THUNDERSTRUCK_PEACH_LOG.get());
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void brokenThunderTreePreflightPreventsPartialWrites(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos origin = helper.m_177449_(new BlockPos(5, 3, 5));
        long seed = 325581329L;
        // Plans one seed up front so the test knows every position the feature will try to write.
        List<BrokenThunderTreeFeature.PlannedLog> plan =
                BrokenThunderTreeFeature.planForGameTest(origin, seed);
        // The last planned entry is used as the obstruction; the messages below treat it as a
        // branch position.
        BlockPos blocked = plan.get(plan.size() - 1).pos();

        // The ground under the origin must be dirt for placement to be accepted, so this step
        // isolates the blocker as the only reason for rejection.
        level.m_7731_(origin.m_7495_(), Blocks.f_50493_.m_49966_(), 3);
        level.m_7731_(blocked, Blocks.f_50069_.m_49966_(), 3);
        // Placement must fail because one planned cell is occupied, and it must also leave that
        // cell's block in place.
        boolean placed = BrokenThunderTreeFeature.placeForGameTest(
                level,
                origin,
                ModBlocks.THUNDERSTRUCK_LOG.get().m_49966_(),
                seed);
        helper.m_246336_(!placed && level.m_8055_(blocked).m_60713_(Blocks.f_50069_),
                "A blocked branch must reject the complete broken-tree plan and preserve the blocker");
        // Every other planned cell must be free of thunderstruck logs, which shows the whole plan
        // was checked before any write. The blocked cell is skipped because it was checked on its
        // own above.
        for (BrokenThunderTreeFeature.PlannedLog planned : plan) {
            if (!planned.pos().equals(blocked)) {
                helper.m_246336_(!level.m_8055_(planned.pos())
                                .m_60713_(ModBlocks.THUNDERSTRUCK_LOG.get()),
                        "Preflight failure must not leave any partial thunderstruck logs");
            }
        }

        // Clearing the blocker and retrying with the same seed must succeed, so the earlier
        // rejection came from that one cell alone.
        level.m_7731_(blocked, Blocks.f_50016_.m_49966_(), 3);
        helper.m_246336_(BrokenThunderTreeFeature.placeForGameTest(
                        level,
                        origin,
                        ModBlocks.THUNDERSTRUCK_LOG.get().m_49966_(),
                        seed),
                "The identical plan must place after its obstruction is removed");
        // Removes the placed tree, then swaps the ground under the origin for the blocker block to
        // test the ground rule by itself.
        clearBrokenTree(level, plan);
        level.m_7731_(origin.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        helper.m_246336_(!BrokenThunderTreeFeature.placeForGameTest(
                        level,
                        origin,
                        ModBlocks.THUNDERSTRUCK_LOG.get().m_49966_(),
                        seed),
                "Broken thunder trees must reject non-dirt ground");
        // Checks every planned cell here, since none holds a blocker in this case.
        for (BrokenThunderTreeFeature.PlannedLog planned : plan) {
            helper.m_246336_(!level.m_8055_(planned.pos()).m_60713_(ModBlocks.THUNDERSTRUCK_LOG.get()),
                    "Unsupported ground must not leave any partial thunderstruck logs");
        }

        // Restores dirt ground before testing the canopy rule so that only the leaf can cause the
        // rejection.
        level.m_7731_(origin.m_7495_(), Blocks.f_50493_.m_49966_(), 3);
        Set<BlockPos> plannedPositions = new HashSet<>();
        plan.forEach(log -> plannedPositions.add(log.pos()));
        // Picks the first of the four horizontal neighbours of the origin that the plan does not
        // use. The topology checks allow at most three stub logs, so at least one of the four is
        // always free. orElseThrow only guards the case where none is found.
        BlockPos adjacentLeaf = List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)
                .stream()
                .map(origin::m_121945_)
                .filter(pos -> !plannedPositions.contains(pos))
                .findFirst()
                .orElseThrow();
        // The leaf uses peach leaves with that leaves property set to true; it is not on a planned
        // cell, so rejecting it tests the neighbour rule.
        level.m_7731_(adjacentLeaf, ModBlocks.PEACH_LEAVES.get().m_49966_()
                .m_61124_(LeavesBlock.f_54419_, true), 3);
        helper.m_246336_(!BrokenThunderTreeFeature.placeForGameTest(
                        level,
                        origin,
                        ModBlocks.THUNDERSTRUCK_LOG.get().m_49966_(),
                        seed),
                "Leafless broken trees must reject a neighbouring canopy instead of hiding in it");
        // Rejection must leave the neighbouring leaf untouched.
        helper.m_246336_(level.m_8055_(adjacentLeaf)
                        .m_60713_(ModBlocks.PEACH_LEAVES.get()),
                "Canopy rejection must preserve the neighbouring leaves");
        for (BrokenThunderTreeFeature.PlannedLog planned : plan) {
            helper.m_246336_(!level.m_8055_(planned.pos()).m_60713_(ModBlocks.THUNDERSTRUCK_LOG.get()),
                    "Canopy rejection must not leave any partial thunderstruck logs");
        }

        // Removes the neighbouring leaf and puts a leaf on the blocked planned cell instead, to
        // test that a leaf counts as an obstruction at a planned position.
        level.m_7731_(adjacentLeaf, Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(blocked, ModBlocks.PEACH_LEAVES.get().m_49966_()
                .m_61124_(LeavesBlock.f_54419_, true), 3);
        helper.m_246336_(!BrokenThunderTreeFeature.placeForGameTest(
                        level,
                        origin,
                        ModBlocks.THUNDERSTRUCK_LOG.get().m_49966_(),
                        seed),
                "Leafless broken trees must never replace a leaf at a planned log position");
        helper.m_246336_(level.m_8055_(blocked)
                        .m_60713_(ModBlocks.PEACH_LEAVES.get()),
                "Planned-position canopy rejection must preserve the existing leaf");
        // As in the blocker case, the leafed cell is skipped and every other planned cell must
        // hold no thunderstruck log.
        for (BrokenThunderTreeFeature.PlannedLog planned : plan) {
            if (!planned.pos().equals(blocked)) {
                helper.m_246336_(!level.m_8055_(planned.pos())
                                .m_60713_(ModBlocks.THUNDERSTRUCK_LOG.get()),
                        "Planned-position leaf rejection must not leave partial thunderstruck logs");
            }
        }

        // 仅验证构建上限预检，无需在高处实际放置方块。
        helper.m_246336_(!BrokenThunderTreeFeature.planFitsBuildHeightForGameTest(
                        new BlockPos(0, level.m_151558_() - 2, 0),
                        seed,
                        level.m_141937_(),
                        level.m_151558_()),
                "A 3-5 block broken trunk must be rejected before crossing the build ceiling");
        // Runs only after every check above has been passed to the helper.
        helper.m_177412_();
    }

    /**
     * Looks the id up in the level's configured-feature registry. A missing entry returns null
     * here, which becomes an IllegalStateException naming namespace and path.
     */
    private static ConfiguredFeature<?, ?> configuredFeature(
            ServerLevel level,
            String namespace,
            String path) {
        ConfiguredFeature<?, ?> configured = level.m_9598_()
                .m_175515_(Registries.f_256911_)
                .m_7745_(ResourceLocation.fromNamespaceAndPath(namespace, path));
        if (configured == null) {
            throw new IllegalStateException("Missing configured feature " + namespace + ":" + path);
        }
        return configured;
    }

    /**
     * Compares a fruit-tree config with vanilla oak in four stages: placer classes and flags;
     * exact numbers read from the JSON encoding; the blocks the providers return; and trunk
     * heights, crown heights and clearance layers for seeds 0 to 127.
     */
    private static void assertOakTopology(
            GameTestHelper helper,
            TreeConfiguration vanilla,
            TreeConfiguration candidate,
            Block expectedLog) {
        helper.m_246336_(candidate.f_68190_ instanceof StraightTrunkPlacer
                        && candidate.f_68189_ instanceof BlobFoliagePlacer
                        && candidate.f_68191_ instanceof TwoLayersFeatureSize
                        && candidate.f_68193_
                        && !candidate.f_161215_
                        && candidate.f_68187_.isEmpty(),
                "Cultivation fruit trees must use the ordinary vanilla oak placer types and flags");

        // Encodes the config with its codec to read numeric fields as JSON. getOrThrow with false
        // rejects partial results, and its callback turns any encoding error into an
        // IllegalStateException.
        JsonObject encoded = TreeConfiguration.f_68184_
                .encodeStart(JsonOps.INSTANCE, candidate)
                .getOrThrow(false, message -> {
                    throw new IllegalStateException(message);
                })
                .getAsJsonObject();
        JsonObject trunk = encoded.getAsJsonObject("trunk_placer");
        JsonObject foliage = encoded.getAsJsonObject("foliage_placer");
        JsonObject minimum = encoded.getAsJsonObject("minimum_size");
        // The straight trunk placer gives a trunk of 4 plus a random 0 to 2 plus 0, so heights run
        // from 4 to 6. The blob crown is radius 2, offset 0, height 3, and the two-layer size is
        // limit 1, lower 0, upper 1.
        helper.m_246336_("minecraft:straight_trunk_placer".equals(trunk.get("type").getAsString())
                        && trunk.get("base_height").getAsInt() == 4
                        && trunk.get("height_rand_a").getAsInt() == 2
                        && trunk.get("height_rand_b").getAsInt() == 0
                        && "minecraft:blob_foliage_placer".equals(foliage.get("type").getAsString())
                        && foliage.get("radius").getAsInt() == 2
                        && foliage.get("offset").getAsInt() == 0
                        && foliage.get("height").getAsInt() == 3
                        && "minecraft:two_layers_feature_size".equals(minimum.get("type").getAsString())
                        && minimum.get("limit").getAsInt() == 1
                        && minimum.get("lower_size").getAsInt() == 0
                        && minimum.get("upper_size").getAsInt() == 1,
                "Fruit trees must pin oak's exact 4/2/0 trunk, 2/0/3 blob, and 1/0/1 size");

        // Providers are sampled at the zero position with fixed seeds 1, 2 and 3 so the result is
        // repeatable. The trunk must be expectedLog, the dirt provider must give the block the
        // ground tests use, and the root list must be empty.
        helper.m_246336_(candidate.f_68185_
                        .m_213972_(RandomSource.m_216335_(1L), BlockPos.f_121853_)
                        .m_60713_(expectedLog)
                        && candidate.f_161212_
                        .m_213972_(RandomSource.m_216335_(2L), BlockPos.f_121853_)
                        .m_60713_(Blocks.f_50493_)
                        && candidate.f_225455_.isEmpty(),
                "Fruit-tree providers must use the selected cultivation log, dirt, and no roots");
        // The leaves state must be peach leaves with the integer property at 7 and both boolean
        // properties false.
        BlockState leaves = candidate.f_161213_
                .m_213972_(RandomSource.m_216335_(3L), BlockPos.f_121853_);
        helper.m_246336_(leaves.m_60713_(ModBlocks.PEACH_LEAVES.get())
                        && leaves.m_61143_(LeavesBlock.f_54418_) == 7
                        && !leaves.m_61143_(LeavesBlock.f_54419_)
                        && !leaves.m_61143_(BlockStateProperties.f_61362_),
                "Fruit-tree providers must use the selected cultivation log and peach leaves");

        // Each side gets a fresh RandomSource with the same seed, so vanilla and candidate draw
        // the same sequence. Equal heights for all 128 seeds then mean the placers behave the same
        // way, not just that their parameters match.
        for (long seed = 0; seed < 128; seed++) {
            int vanillaHeight = vanilla.f_68190_
                    .m_226153_(RandomSource.m_216335_(seed));
            int candidateHeight = candidate.f_68190_
                    .m_226153_(RandomSource.m_216335_(seed));
            // Each crown height is computed from its own trunk height, so a trunk difference would
            // also show up here.
            int vanillaFoliage = vanilla.f_68189_.m_214116_(
                    RandomSource.m_216335_(seed),
                    vanillaHeight,
                    vanilla);
            int candidateFoliage = candidate.f_68189_.m_214116_(
                    RandomSource.m_216335_(seed),
                    candidateHeight,
                    candidate);
            helper.m_246336_(candidateHeight == vanillaHeight
                            && candidateFoliage == vanillaFoliage,
                    "Fruit-tree trunk and crown heights must match vanilla oak for every seed");
            // The y range uses vanilla's height, which matches the candidate's once the check
            // above holds. For example, a height of 5 compares layers 0 through 5 inclusive.
            for (int y = 0; y <= vanillaHeight; y++) {
                helper.m_246336_(
                        candidate.f_68191_.m_6133_(candidateHeight, y)
                                == vanilla.f_68191_.m_6133_(vanillaHeight, y),
                        "Fruit-tree clearance layers must match vanilla oak");
            }
        }
    }

    /**
     * Looks up a placed feature and requires exactly six modifiers in a fixed order, from the
     * rarity filter through to the biome filter.
     */
    private static void assertTreePlacement(
            GameTestHelper helper,
            ServerLevel level,
            String id,
            int expectedRarity) {
        PlacedFeature placed = level.m_9598_()
                .m_175515_(Registries.f_256988_)
                .m_7745_(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", id));
        helper.m_246336_(placed != null
                        && placed.f_191776_().size() == 6
                        && placed.f_191776_().get(0) instanceof RarityFilter
                        && placed.f_191776_().get(1) instanceof InSquarePlacement
                        && placed.f_191776_().get(2) instanceof SurfaceWaterDepthFilter
                        && placed.f_191776_().get(3) instanceof HeightmapPlacement
                        && placed.f_191776_().get(4) instanceof BlockPredicateFilter
                        && placed.f_191776_().get(5) instanceof BiomeFilter,
                id + " must keep the guarded surface-tree placement sequence");
        // Encodes the rarity filter to read its chance. For example, 12 means one attempt in 12
        // per chunk for peach_tree.
        JsonObject rarity = RarityFilter.f_191895_
                .encodeStart(JsonOps.INSTANCE, (RarityFilter) placed.f_191776_().get(0))
                .getOrThrow(false, message -> {
                    throw new IllegalStateException(message);
                })
                .getAsJsonObject();
        helper.m_246336_(rarity.get("chance").getAsInt() == expectedRarity,
                id + " natural rarity must stay at 1/" + expectedRarity);
    }

    /**
     * Checks that the Forge biome modifier adds exactly the four tree features to exactly the six
     * listed biomes at the vegetal decoration step.
     */
    private static void assertTreeBiomeModifier(GameTestHelper helper) throws IOException {
        String resourcePath = "data/teldavo_cultivation/forge/biome_modifier/add_peach_trees.json";
        InputStream stream = LightningWoodGameTests.class.getClassLoader().getResourceAsStream(resourcePath);
        if (stream == null) {
            throw new IllegalStateException("Missing biome modifier " + resourcePath);
        }
        JsonObject root;
        // try-with-resources closes the reader after parsing, and the stream it wraps with it.
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        JsonArray biomes = root.getAsJsonArray("biomes");
        JsonArray features = root.getAsJsonArray("features");
        Set<String> expectedBiomes = Set.of(
                "minecraft:forest",
                "minecraft:flower_forest",
                "minecraft:birch_forest",
                "minecraft:old_growth_birch_forest",
                "minecraft:meadow",
                "minecraft:cherry_grove");
        Set<String> expectedFeatures = Set.of(
                "teldavo_cultivation:peach_tree",
                "teldavo_cultivation:blood_peach_tree",
                "teldavo_cultivation:thunderstruck_tree",
                "teldavo_cultivation:thunderstruck_peach_tree");
        Set<String> actualBiomes = new HashSet<>();
        Set<String> actualFeatures = new HashSet<>();
        biomes.forEach(element -> actualBiomes.add(element.getAsString()));
        features.forEach(element -> actualFeatures.add(element.getAsString()));

        // Set equality ignores duplicates, so the size checks catch a repeated entry. For example,
        // "minecraft:forest" listed twice gives the same six-entry set but an array of size seven,
        // and the check fails.
        helper.m_246336_("forge:add_features".equals(root.get("type").getAsString())
                        && "vegetal_decoration".equals(root.get("step").getAsString())
                        && actualBiomes.equals(expectedBiomes)
                        && biomes.size() == expectedBiomes.size()
                        && actualFeatures.equals(expectedFeatures)
                        && features.size() == expectedFeatures.size(),
                "The four tree features must share exactly the established six peach-tree biomes");
    }

    /**
     * Puts dirt under the origin, places one seed with the given log, and checks that the written
     * blocks match the plan in count, material, axis and connectivity. It also checks that the
     * trunk top is open, that there are no leaves nearby, and that the matching configured feature
     * routes through the broken-tree feature.
     */
    private static void assertBrokenTreePlacement(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos origin,
            long seed,
            Block expectedLog) {
        level.m_7731_(origin.m_7495_(), Blocks.f_50493_.m_49966_(), 3);
        List<BrokenThunderTreeFeature.PlannedLog> plan =
                BrokenThunderTreeFeature.planForGameTest(origin, seed);

        helper.m_246336_(BrokenThunderTreeFeature.placeForGameTest(
                        level,
                        origin,
                        expectedLog.m_49966_(),
                        seed),
                "A clear dirt site must accept a broken thunder tree");
        // Y-axis entries make up the stem and every other entry counts as a stub, so the two
        // counts add up to the plan size.
        long trunkLogs = plan.stream()
                .filter(log -> log.axis() == Direction.Axis.Y)
                .count();
        long branchLogs = plan.size() - trunkLogs;
        helper.m_246336_(trunkLogs >= 3 && trunkLogs <= 5
                        && branchLogs >= 1 && branchLogs <= 3,
                "Broken trees must have a 3-5 log interrupted stem and 1-3 short stub logs");
        // Each planned cell must now hold the requested log with the axis the plan gave it.
        for (BrokenThunderTreeFeature.PlannedLog planned : plan) {
            BlockState placed = level.m_8055_(planned.pos());
            helper.m_246336_(placed.m_60713_(expectedLog)
                            && placed.m_61143_(RotatedPillarBlock.f_55923_) == planned.axis(),
                    "Every broken-tree log must use the configured material and planned axis");
        }
        helper.m_246336_(isConnected(plan),
                "Every broken-tree log must belong to one face-connected component");
        // topY is the highest stem log. The block directly above it in the origin column must pass
        // the same check the message calls exposed.
        int topY = plan.stream()
                .filter(log -> log.axis() == Direction.Axis.Y)
                .mapToInt(log -> log.pos().m_123342_())
                .max()
                .orElseThrow();
        helper.m_246336_(level.m_8055_(new BlockPos(origin.m_123341_(), topY + 1, origin.m_123343_()))
                        .m_60795_(),
                "The upper end of a broken trunk must stay exposed instead of growing leaves");

        // Scans a 5 by 7 by 5 box (175 cells) from the origin level up to six above it. This
        // covers the two-block footprint and every position a stem of five logs could reach.
        for (BlockPos scan : BlockPos.m_121940_(
                origin.m_7918_(-2, 0, -2),
                origin.m_7918_(2, 6, 2))) {
            helper.m_246336_(!level.m_8055_(scan).m_204336_(BlockTags.f_13035_),
                    "Naturally generated thunder trees must never contain leaves");
        }
        // Chooses the configured id from the log: the generic log maps to thunderstruck_tree and
        // any other log to thunderstruck_peach_tree.
        ConfiguredFeature<?, ?> configured = configuredFeature(
                level,
                "teldavo_cultivation",
                expectedLog == ModBlocks.THUNDERSTRUCK_LOG.get()
                        ? "thunderstruck_tree"
                        : "thunderstruck_peach_tree");
        // The pattern variable blockConfig is bound only when the instanceof succeeds, and &&
        // short-circuits, so its state is read only for a BlockStateConfiguration.
        helper.m_246336_(configured.f_65377_() == ModFeatures.BROKEN_THUNDER_TREE.get()
                        && configured.f_65378_() instanceof BlockStateConfiguration blockConfig
                        && blockConfig.f_67547_.m_60713_(expectedLog),
                "Thunder configured features must route through the leafless broken-tree feature");
    }

    /**
     * Checks a plan without placing it: counts, unique positions, connectivity, a footprint within
     * two blocks, stem logs in the origin column, and stubs whose axis matches their offset.
     */
    private static void assertBrokenPlanTopology(
            GameTestHelper helper,
            BlockPos origin,
            List<BrokenThunderTreeFeature.PlannedLog> plan) {
        long trunkLogs = plan.stream()
                .filter(log -> log.axis() == Direction.Axis.Y)
                .count();
        long branchLogs = plan.size() - trunkLogs;
        Set<BlockPos> unique = new HashSet<>();
        plan.forEach(log -> unique.add(log.pos()));
        // Collecting positions into a set catches duplicates. Two entries on the same cell shrink
        // the set below the plan size and fail the check.
        helper.m_246336_(trunkLogs >= 3 && trunkLogs <= 5
                        && branchLogs >= 1 && branchLogs <= 3
                        && unique.size() == plan.size()
                        && isConnected(plan),
                "Every seed must produce one unique, connected 3-5 stem plus 1-3 stub topology");
        for (BrokenThunderTreeFeature.PlannedLog log : plan) {
            // dx and dz are absolute offsets from the origin, and the larger of them must be at
            // most 2.
            int dx = Math.abs(log.pos().m_123341_() - origin.m_123341_());
            int dz = Math.abs(log.pos().m_123343_() - origin.m_123343_());
            helper.m_246336_(Math.max(dx, dz) <= 2,
                    "Broken-tree footprint must stay within two blocks of its origin");
            if (log.axis() == Direction.Axis.Y) {
                helper.m_246336_(dx == 0 && dz == 0,
                        "All Y-axis logs must form the central interrupted stem");
            } else {
                // A stub must be offset along exactly one horizontal axis, and its axis must match
                // that offset. For example, dx 2 and dz 0 requires X; dx 1 and dz 1 fails because
                // both offsets are nonzero.
                helper.m_246336_((dx > 0 ? 1 : 0) != (dz > 0 ? 1 : 0)
                                && log.axis() == (dx > 0 ? Direction.Axis.X : Direction.Axis.Z),
                        "Every branch stub must point along its actual horizontal offset");
            }
        }
    }

    /**
     * Breadth-first flood fill over the six face neighbours, starting from the first planned
     * position. A position is removed from remaining when it is reached, so each is queued at most
     * once. The result is true only if every position was reached. plan.get(0) requires a
     * non-empty plan.
     */
    private static boolean isConnected(List<BrokenThunderTreeFeature.PlannedLog> plan) {
        Set<BlockPos> remaining = new HashSet<>();
        plan.forEach(log -> remaining.add(log.pos()));
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        BlockPos first = plan.get(0).pos();
        remaining.remove(first);
        open.add(first);
        while (!open.isEmpty()) {
            BlockPos current = open.removeFirst();
            for (Direction direction : Direction.values()) {
                BlockPos adjacent = current.m_121945_(direction);
                if (remaining.remove(adjacent)) {
                    open.addLast(adjacent);
                }
            }
        }
        return remaining.isEmpty();
    }

    /**
     * Overwrites only the planned cells with the clearing block and leaves the ground block under
     * the origin as it is.
     */
    private static void clearBrokenTree(
            ServerLevel level,
            List<BrokenThunderTreeFeature.PlannedLog> plan) {
        for (BrokenThunderTreeFeature.PlannedLog planned : plan) {
            level.m_7731_(planned.pos(), Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
