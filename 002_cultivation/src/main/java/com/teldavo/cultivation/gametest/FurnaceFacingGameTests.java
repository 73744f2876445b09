/*
 * Game tests that check the horizontal facing of the alchemy and refining furnace cores: placement
 * by a fake player, reading a palette tag that has no facing, rotation and mirroring, the
 * blockstate JSON assets, multiblock footprints and missing-block reports for each facing, and
 * facing kept through a lit craft, block-entity NBT and removal. The three test methods drive
 * shared static helpers, and the `alchemy` flag picks which core's property constants
 * `assertFacingAndLit` reads. Each test ends by calling the helper's success method, so it passes
 * only when no earlier assertion has thrown.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlock;
import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.alchemy.AlchemyFurnaceStructure;
import com.teldavo.cultivation.block.refining.RefiningCoreBlock;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.block.refining.RefiningFurnaceStructure;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyBatchResult;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.inventory.AlchemyMenu;
import com.teldavo.cultivation.inventory.RefiningMenu;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class FurnaceFacingGameTests {
    private static final String TEMPLATE = "sect_cleanup_empty";

    private FurnaceFacingGameTests() {
    }

    /**
     * Runs for at most 40 ticks, although all its checks run at once within the first call.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 40)
    public static void placementLegacyStateAndAssetsCoverAllFacings(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Each test uses its own profile UUID and name, so the fake players of different tests are
        // distinct.
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000001201"), "FurnaceFacingPlacement"));
        // Converts a position relative to the test structure into world coordinates; the placement
        // helpers build a stone support here and place the core on top of it.
        BlockPos support = helper.m_177449_(new BlockPos(5, 3, 5));

        assertPlacementDirections(helper, level, player, support, ModItems.ALCHEMY_CORE.get(),
                ModBlocks.ALCHEMY_CORE.get(), true);
        assertPlacementDirections(helper, level, player, support, ModItems.REFINING_CORE.get(),
                ModBlocks.REFINING_CORE.get(), false);
        // Both blocks go through the same checks; the boolean tells the shared assertions which
        // core's FACING and LIT properties to read.
        assertLegacyState(helper, ModBlocks.ALCHEMY_CORE.get(), true);
        assertLegacyState(helper, ModBlocks.REFINING_CORE.get(), false);
        assertRotationAndMirror(helper, ModBlocks.ALCHEMY_CORE.get(), true);
        assertRotationAndMirror(helper, ModBlocks.REFINING_CORE.get(), false);
        assertBlockstateAsset(helper, "alchemy_core");
        assertBlockstateAsset(helper, "refining_core");
        // Reached only if every assertion above passed, because each failing assertion throws.
        helper.m_177412_();
    }

    /**
     * Given a longer 80-tick timeout; it builds and tears down eight full structures in one call.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 80)
    public static void bothStructuresMenusAndMissingBlocksFollowAllFacings(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000001202"), "FurnaceFacingStructure"));
        BlockPos corePos = helper.m_177449_(new BlockPos(10, 6, 10));
        // Puts the fake player at the centre of the core block, the position from which both menus
        // are later checked for validity.
        player.m_6034_(corePos.m_123341_() + 0.5D, corePos.m_123342_() + 0.5D, corePos.m_123343_() + 0.5D);

        // Alchemy and refining share `corePos`, so each verify call must clear its whole structure
        // before the next one builds there.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            verifyAlchemyStructure(helper, level, player, corePos, facing);
            verifyRefiningStructure(helper, level, player, corePos, facing);
        }
        helper.m_177412_();
    }

    /**
     * Runs each core through one full craft: start it, check the lit state, save and reload the
     * block entity, tick it to the end, then remove the block and look for drops.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 80)
    public static void facingSurvivesLitCraftingBlockEntityNbtAndRemoval(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos alchemyPos = helper.m_177449_(new BlockPos(7, 6, 7));
        BlockPos refiningPos = helper.m_177449_(new BlockPos(17, 6, 7));

        // Facing EAST is chosen on purpose rather than the default NORTH, so a state that lost its
        // facing would show up.
        BlockState alchemyIdle = ModBlocks.ALCHEMY_CORE.get().m_49966_()
                .m_61124_(AlchemyCoreBlock.f_54117_, Direction.EAST);
        level.m_7731_(alchemyPos, alchemyIdle, 3);
        // Flag 3 puts the block into the level; the cast on the next line depends on this check
        // having passed.
        helper.m_246336_(level.m_7702_(alchemyPos) instanceof AlchemyCoreBlockEntity,
                "Alchemy core must create its block entity");
        AlchemyCoreBlockEntity alchemy = (AlchemyCoreBlockEntity) level.m_7702_(alchemyPos);
        AlchemyRecipe alchemyRecipe = AlchemyRecipes.byId(level, "qi_recovery")
                .orElseThrow(() -> new AssertionError("Missing qi_recovery alchemy recipe"));
        AlchemyRecipe.IngredientEntry alchemyIngredient = alchemyRecipe.ingredientList().get(0);
        // Fills slot 0 with the first ingredient in exactly the quantity the recipe lists, so the
        // start below has what it needs.
        alchemy.getIoContainer().m_6836_(0, new ItemStack(alchemyIngredient.item(), alchemyIngredient.count()));
        // Qi is one pill's cost plus 37, so after a one-pill batch is charged exactly 37 should
        // remain; the reload check below tests for that 37.
        alchemy.setCurrentQi(37L + alchemyRecipe.qiCostPerPill());
        // The batch passed in is one pill with counts {1,0,0,0,0} and no further value; the qi
        // argument equals exactly one pill's cost.
        helper.m_246336_(
                alchemy.tryBeginCrafting(
                        alchemyRecipe,
                        1,
                        AlchemyBatchResult.ofCounts(1, new int[] {1, 0, 0, 0, 0}, 0),
                        alchemyRecipe.qiCostPerPill(),
                        null),
                "Alchemy facing fixture must start through the Phase 4 production transaction");
        // Replaces slot 0 after the start with a stack of 2 of a different item, a marker the
        // reload check and the removal-drop check both look for.
        alchemy.getIoContainer().m_6836_(0, new ItemStack(Items.f_42616_, 2));
        BlockState alchemyLit = level.m_8055_(alchemyPos);
        assertFacingAndLit(helper, alchemyLit, Direction.EAST, true, true);
        // The lit, east-facing state must come back equal after a write to block-state NBT and a
        // read back.
        assertBlockStateRoundTrip(helper, alchemyLit, "alchemy lit state");
        // A new block entity is built from the lit state and given the level before loading, like
        // one read back from a chunk, and then takes the tag saved from the live entity.
        AlchemyCoreBlockEntity loadedAlchemy = new AlchemyCoreBlockEntity(alchemyPos, alchemyLit);
        loadedAlchemy.m_142339_(level);
        loadedAlchemy.m_142466_(alchemy.m_187480_());
        // The reload must keep the in-flight craft, the 37 leftover qi and the 2-item marker in
        // slot 0.
        helper.m_246336_(loadedAlchemy.isCrafting()
                        && loadedAlchemy.getCurrentQi() == 37L
                        && loadedAlchemy.getIoContainer().m_8020_(0).m_150930_(Items.f_42616_)
                        && loadedAlchemy.getIoContainer().m_8020_(0).m_41613_() == 2,
                "Alchemy BE NBT must preserve in-flight state, Qi and player inventory");
        // Ticks the live entity directly; the next assertion expects the craft to have ended
        // within these 100 ticks, leaving the core unlit but still facing EAST.
        for (int tick = 0; tick < 100; tick++) {
            alchemy.serverTick();
        }
        assertFacingAndLit(helper, level.m_8055_(alchemyPos), Direction.EAST, false, true);

        // The refining core faces WEST, a facing different from the alchemy core's EAST, so each
        // case tests its own direction.
        BlockState refiningIdle = ModBlocks.REFINING_CORE.get().m_49966_()
                .m_61124_(RefiningCoreBlock.f_54117_, Direction.WEST);
        level.m_7731_(refiningPos, refiningIdle, 3);
        helper.m_246336_(level.m_7702_(refiningPos) instanceof RefiningCoreBlockEntity,
                "Refining core must create its block entity");
        RefiningCoreBlockEntity refining = (RefiningCoreBlockEntity) level.m_7702_(refiningPos);
        RefiningRecipe recipe = RefiningRecipes.byId(level, "bloodthirst_blade_low")
                .orElseThrow(() -> new AssertionError("Missing bloodthirst_blade_low recipe"));
        // Puts ingredient i into container slot i, each in the count the recipe lists.
        for (int slot = 0; slot < recipe.ingredientList().size(); slot++) {
            RefiningRecipe.IngredientEntry ingredient = recipe.ingredientList().get(slot);
            refining.getIoContainer().m_6836_(slot, new ItemStack(ingredient.item(), ingredient.count()));
        }
        // Qi covers exactly one item, matching the quantity of 1 passed to the start call.
        refining.setCurrentQi(recipe.qiCostPerItem());
        // Quantity 1; the supplier that returns -1 and the null last argument are passed as they
        // stand, and only a SUCCESS result lets the test go on.
        RefiningCoreBlockEntity.StartRefiningResult start =
                refining.tryStartRefining(recipe, 1, () -> -1, null);
        helper.m_246336_(start == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS,
                "Deterministic refining fixture must start");
        // Slot 5 gets a marker stack of 3 after the start, so the reload and drop checks can tell
        // the saved inventory apart from the recipe's ingredients.
        refining.getIoContainer().m_6836_(5, new ItemStack(Items.f_42534_, 3));
        BlockState refiningLit = level.m_8055_(refiningPos);
        // The last argument is false, so FACING and LIT are read from the refining core's property
        // constants.
        assertFacingAndLit(helper, refiningLit, Direction.WEST, true, false);
        assertBlockStateRoundTrip(helper, refiningLit, "refining lit state");
        RefiningCoreBlockEntity loadedRefining = new RefiningCoreBlockEntity(refiningPos, refiningLit);
        loadedRefining.m_142339_(level);
        loadedRefining.m_142466_(refining.m_187480_());
        helper.m_246336_(loadedRefining.isCrafting()
                        && loadedRefining.getIoContainer().m_8020_(5).m_150930_(Items.f_42534_)
                        && loadedRefining.getIoContainer().m_8020_(5).m_41613_() == 3,
                "Refining BE NBT must preserve in-flight state and player inventory");
        // Refining gets 200 ticks, twice the alchemy budget; after them the core must be unlit and
        // still face WEST.
        for (int tick = 0; tick < 200; tick++) {
            refining.serverTick();
        }
        assertFacingAndLit(helper, level.m_8055_(refiningPos), Direction.WEST, false, false);

        // Putting air at each core's position removes it; the assertions below expect each removal
        // to drop its block entity's stored inventory as item entities.
        level.m_7731_(alchemyPos, Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(refiningPos, Blocks.f_50016_.m_49966_(), 3);
        // The search box spans both core positions and grows by 3 blocks on every side, so drops
        // scattered near either core are found.
        List<ItemEntity> drops = level.m_45976_(ItemEntity.class, new AABB(alchemyPos, refiningPos).m_82400_(3.0D));
        helper.m_246336_(drops.stream().anyMatch(drop -> drop.m_32055_().m_150930_(Items.f_42616_)),
                "Removing the alchemy core must still drop its persistent player inventory");
        helper.m_246336_(drops.stream().anyMatch(drop -> drop.m_32055_().m_150930_(Items.f_42534_)),
                "Removing the refining core must still drop its persistent player inventory");
        // Discards the found drops so they do not stay behind in the test area.
        drops.forEach(Entity::m_146870_);
        helper.m_177412_();
    }

    /**
     * Places one core item through its BlockItem once for each horizontal direction the player
     * faces, and checks that the core ends up facing the player.
     */
    private static void assertPlacementDirections(GameTestHelper helper, ServerLevel level, ServerPlayer player,
            BlockPos support, Item coreItem, Block coreBlock, boolean alchemy) {
        // A stone block is the surface that is clicked; the core lands in the space above it.
        level.m_7731_(support, Blocks.f_50069_.m_49966_(), 3);
        BlockPos placedPos = support.m_7494_();
        for (Direction playerFacing : Direction.Plane.HORIZONTAL) {
            level.m_7731_(placedPos, Blocks.f_50016_.m_49966_(), 3);
            // Puts the player one block up and 2.5 blocks to +Z of the support's corner, the same
            // spot each time, so only the yaw changes between passes.
            player.m_6034_(support.m_123341_() + 0.5D, support.m_123342_() + 1.0D, support.m_123343_() + 2.5D);
            // The yaw follows the loop's direction and the pitch is level; the block is then used
            // on the centre of the support's top face.
            player.m_146922_(playerFacing.m_122435_());
            player.m_146926_(0.0F);
            // A new stack each pass, because placing uses up the held item.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(coreItem));
            InteractionResult result = coreItem.m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(support), Direction.UP, support, false)));
            // The core is expected to face the opposite way to the player; for example, a player
            // facing NORTH should give a core facing SOUTH.
            Direction expected = playerFacing.m_122424_();
            BlockState placed = level.m_8055_(placedPos);
            // The use must report that it consumed the action, and the block above the support
            // must now be this core.
            helper.m_246336_(result.m_19077_() && placed.m_60713_(coreBlock),
                    coreBlock + " must place through its real BlockItem path");
            assertFacingAndLit(helper, placed, expected, false, alchemy);
        }
        // Removes both the placed core and the support so later checks in the same test start on
        // empty ground.
        level.m_7731_(placedPos, Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(support, Blocks.f_50016_.m_49966_(), 3);
    }

    /**
     * Builds a palette-style state tag that sets only `lit=false` and no facing, and checks that
     * the read falls back to an unlit NORTH core.
     */
    private static void assertLegacyState(GameTestHelper helper, Block block, boolean alchemy) {
        CompoundTag stateTag = new CompoundTag();
        // The "Name" entry is the block's registry key as a string, the form palette tags use.
        stateTag.m_128359_("Name", String.valueOf(ForgeRegistries.BLOCKS.getKey(block)));
        CompoundTag properties = new CompoundTag();
        properties.m_128359_("lit", "false");
        stateTag.m_128365_("Properties", properties);
        // Reads the tag with a lookup over the block registry.
        BlockState restored = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), stateTag);
        helper.m_246336_(restored.m_60713_(block), "Legacy palette state must retain its furnace core block");
        assertFacingAndLit(helper, restored, Direction.NORTH, false, alchemy);
    }

    /**
     * Each case starts from the block's default state, NORTH and unlit, so the results follow
     * directly.
     */
    private static void assertRotationAndMirror(GameTestHelper helper, Block block, boolean alchemy) {
        BlockState north = block.m_49966_();
        // Rotating NORTH by 90 degrees clockwise gives EAST, and by 180 degrees gives SOUTH.
        BlockState east = north.m_60717_(Rotation.CLOCKWISE_90);
        assertFacingAndLit(helper, east, Direction.EAST, false, alchemy);
        assertFacingAndLit(helper, north.m_60717_(Rotation.CLOCKWISE_180), Direction.SOUTH, false, alchemy);
        // LEFT_RIGHT mirroring swaps north and south, so NORTH becomes SOUTH; FRONT_BACK swaps
        // east and west, so EAST becomes WEST.
        assertFacingAndLit(helper, north.m_60715_(Mirror.LEFT_RIGHT), Direction.SOUTH, false, alchemy);
        assertFacingAndLit(helper, east.m_60715_(Mirror.FRONT_BACK), Direction.WEST, false, alchemy);
    }

    /**
     * Loads the blockstate JSON from the classpath, requires exactly 8 variants (four facings
     * times lit false/true), checks each variant's y rotation, and checks that each variant's
     * model file exists.
     */
    private static void assertBlockstateAsset(GameTestHelper helper, String name) {
        String path = "/assets/teldavo_cultivation/blockstates/" + name + ".json";
        try (InputStream stream = FurnaceFacingGameTests.class.getResourceAsStream(path)) {
            helper.m_246336_(stream != null, "Missing blockstate asset " + path);
            // Stops before the null stream would be read.
            if (stream == null) {
                return;
            }
            JsonObject variants = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject()
                    .getAsJsonObject("variants");
            // 4 horizontal facings times 2 LIT values gives 8; any extra or missing key fails
            // here, before the per-key checks.
            helper.m_246336_(variants != null && variants.size() == 8,
                    name + " must declare exactly four facings times two LIT states");
            if (variants == null) {
                return;
            }
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                for (boolean lit : List.of(false, true)) {
                    // Builds keys in the form "facing=<direction name>,lit=<true|false>", with
                    // facing written first.
                    String key = "facing=" + facing.m_122433_() + ",lit=" + lit;
                    helper.m_246336_(variants.has(key), name + " is missing variant " + key);
                    if (!variants.has(key)) {
                        continue;
                    }
                    JsonObject variant = variants.getAsJsonObject(key);
                    // The model turns in 90-degree steps clockwise from NORTH: EAST 90, SOUTH 180,
                    // WEST 270, NORTH 0.
                    int expectedY = switch (facing) {
                        case EAST -> 90;
                        case SOUTH -> 180;
                        case WEST -> 270;
                        default -> 0;
                    };
                    // A variant with no "y" field counts as rotation 0, which only a NORTH variant
                    // accepts.
                    int actualY = variant.has("y") ? variant.get("y").getAsInt() : 0;
                    helper.m_246336_(actualY == expectedY, name + " variant " + key + " has wrong model rotation");
                    assertModelResource(helper, variant.get("model").getAsString());
                }
            }
        } catch (IOException | RuntimeException ex) {
            // Any IOException or runtime exception from reading or walking the JSON is rethrown as
            // an AssertionError that names the asset path.
            throw new AssertionError("Unable to validate blockstate asset " + path, ex);
        }
    }

    /**
     * Turns a namespaced model id into its classpath JSON path and checks that the resource
     * exists.
     */
    private static void assertModelResource(GameTestHelper helper, String modelId) throws IOException {
        // Splits at the first colon only; for example "ns:block/core" becomes
        // "/assets/ns/models/block/core.json".
        String[] split = modelId.split(":", 2);
        helper.m_246336_(split.length == 2, "Model id must be namespaced: " + modelId);
        if (split.length != 2) {
            return;
        }
        String path = "/assets/" + split[0] + "/models/" + split[1] + ".json";
        try (InputStream model = FurnaceFacingGameTests.class.getResourceAsStream(path)) {
            helper.m_246336_(model != null, "Missing model referenced by blockstate: " + path);
        }
    }

    /**
     * Builds the alchemy footprint for one facing, checks that the full structure resolves and its
     * menu is valid, then removes one required block and checks the single missing-block report
     * and that the menu is no longer valid.
     */
    private static void verifyAlchemyStructure(GameTestHelper helper, ServerLevel level, ServerPlayer player,
            BlockPos corePos, Direction facing) {
        // The core is placed first, because the structure's facing and completeness queries read
        // the core state from the level.
        BlockState coreState = ModBlocks.ALCHEMY_CORE.get().m_49966_()
                .m_61124_(AlchemyCoreBlock.f_54117_, facing);
        level.m_7731_(corePos, coreState, 3);
        List<AlchemyFurnaceStructure.RequiredBlock> required =
                AlchemyFurnaceStructure.requiredBlocks(coreState);
        // The number of required blocks must equal the canonical total and no two offsets may
        // match, so a rotation that mapped two parts onto one spot would fail.
        helper.m_246336_(required.size() == AlchemyFurnaceStructure.totalBlockCount()
                        && uniqueAlchemyOffsets(required),
                "Alchemy rotated footprint must retain every unique canonical requirement");
        // Each required block is placed in its default state at the core position plus its rotated
        // offset.
        for (AlchemyFurnaceStructure.RequiredBlock block : required) {
            level.m_7731_(corePos.m_121955_(block.offset()), block.block().m_49966_(), 3);
        }
        helper.m_246336_(AlchemyFurnaceStructure.facing(level, corePos) == facing
                        && AlchemyFurnaceStructure.isComplete(level, corePos)
                        && AlchemyFurnaceStructure.missingBlocks(level, corePos).isEmpty(),
                "Complete alchemy structure must resolve from its core facing " + facing);
        // The menu id grows with the facing's index so each pass uses its own id.
        AlchemyMenu menu = new AlchemyMenu(1300 + facing.m_122416_(), player.m_150109_(), corePos);
        helper.m_246336_(menu.m_6875_(player),
                "Alchemy menu must remain valid for complete facing " + facing);
        // Taking away the first required block must give exactly one missing entry, with its world
        // position, expected block, the core's facing and a display state of that block.
        AlchemyFurnaceStructure.RequiredBlock removed = required.get(0);
        BlockPos removedPos = corePos.m_121955_(removed.offset());
        level.m_7731_(removedPos, Blocks.f_50016_.m_49966_(), 3);
        List<AlchemyFurnaceStructure.MissingBlock> missing =
                AlchemyFurnaceStructure.missingBlocks(level, corePos);
        helper.m_246336_(!AlchemyFurnaceStructure.isComplete(level, corePos)
                        && missing.size() == 1
                        && missing.get(0).pos().equals(removedPos)
                        && missing.get(0).expected() == removed.block()
                        && missing.get(0).facing() == facing
                        && missing.get(0).displayState().m_60713_(removed.block())
                        && !menu.m_6875_(player),
                "Alchemy missing-block and menu invalidation must follow facing " + facing);
        clearAlchemy(level, corePos, required);
    }

    /**
     * Does the same as the alchemy check for the refining core, and also checks that the missing
     * block's display state is turned to the core's facing.
     */
    private static void verifyRefiningStructure(GameTestHelper helper, ServerLevel level, ServerPlayer player,
            BlockPos corePos, Direction facing) {
        BlockState coreState = ModBlocks.REFINING_CORE.get().m_49966_()
                .m_61124_(RefiningCoreBlock.f_54117_, facing);
        level.m_7731_(corePos, coreState, 3);
        List<RefiningFurnaceStructure.RequiredBlock> required =
                RefiningFurnaceStructure.requiredBlocks(coreState);
        helper.m_246336_(required.size() == RefiningFurnaceStructure.totalBlockCount()
                        && uniqueRefiningOffsets(required),
                "Refining rotated footprint must retain every unique canonical requirement");
        for (RefiningFurnaceStructure.RequiredBlock block : required) {
            level.m_7731_(corePos.m_121955_(block.offset()), block.block().m_49966_(), 3);
        }
        helper.m_246336_(RefiningFurnaceStructure.facing(level, corePos) == facing
                        && RefiningFurnaceStructure.isComplete(level, corePos)
                        && RefiningFurnaceStructure.missingBlocks(level, corePos).isEmpty(),
                "Complete refining structure must resolve from its core facing " + facing);
        // Refining menus use ids from 1400 upward, apart from the alchemy ids from 1300.
        RefiningMenu menu = new RefiningMenu(1400 + facing.m_122416_(), player.m_150109_(), corePos);
        helper.m_246336_(menu.m_6875_(player),
                "Refining menu must remain valid for complete facing " + facing);
        RefiningFurnaceStructure.RequiredBlock removed = required.get(0);
        BlockPos removedPos = corePos.m_121955_(removed.offset());
        level.m_7731_(removedPos, Blocks.f_50016_.m_49966_(), 3);
        List<RefiningFurnaceStructure.MissingBlock> missing =
                RefiningFurnaceStructure.missingBlocks(level, corePos);
        // Unlike the alchemy check, the refining display state must carry a horizontal facing
        // equal to the core's facing.
        helper.m_246336_(!RefiningFurnaceStructure.isComplete(level, corePos)
                        && missing.size() == 1
                        && missing.get(0).pos().equals(removedPos)
                        && missing.get(0).expected() == removed.block()
                        && missing.get(0).facing() == facing
                        && missing.get(0).displayState().m_61143_(BlockStateProperties.f_61374_) == facing
                        && !menu.m_6875_(player),
                "Refining ghost state and menu invalidation must rotate with facing " + facing);
        clearRefining(level, corePos, required);
    }

    /**
     * HashSet.add returns false on a repeated offset, and allMatch stops at the first one; an
     * empty list counts as unique.
     */
    private static boolean uniqueAlchemyOffsets(List<AlchemyFurnaceStructure.RequiredBlock> required) {
        Set<BlockPos> offsets = new HashSet<>();
        return required.stream().allMatch(block -> offsets.add(block.offset()));
    }

    private static boolean uniqueRefiningOffsets(List<RefiningFurnaceStructure.RequiredBlock> required) {
        Set<BlockPos> offsets = new HashSet<>();
        return required.stream().allMatch(block -> offsets.add(block.offset()));
    }

    /**
     * Sets every structure position and then the core itself to air, so the next facing or
     * structure starts from empty blocks.
     */
    private static void clearAlchemy(ServerLevel level, BlockPos corePos,
            List<AlchemyFurnaceStructure.RequiredBlock> required) {
        for (AlchemyFurnaceStructure.RequiredBlock block : required) {
            level.m_7731_(corePos.m_121955_(block.offset()), Blocks.f_50016_.m_49966_(), 3);
        }
        level.m_7731_(corePos, Blocks.f_50016_.m_49966_(), 3);
    }

    private static void clearRefining(ServerLevel level, BlockPos corePos,
            List<RefiningFurnaceStructure.RequiredBlock> required) {
        for (RefiningFurnaceStructure.RequiredBlock block : required) {
            level.m_7731_(corePos.m_121955_(block.offset()), Blocks.f_50016_.m_49966_(), 3);
        }
        level.m_7731_(corePos, Blocks.f_50016_.m_49966_(), 3);
    }

    /**
     * Writes the state to NBT and reads it back against the block registry; any property value
     * that does not survive makes the result unequal.
     */
    private static void assertBlockStateRoundTrip(GameTestHelper helper, BlockState state, String label) {
        BlockState restored = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), NbtUtils.m_129202_(state));
        helper.m_246336_(restored.equals(state), label + " must survive exact block-state NBT");
    }

    /**
     * The `alchemy` flag picks whose FACING and LIT constants are read; the failure message gives
     * both the expected and the actual values.
     */
    private static void assertFacingAndLit(GameTestHelper helper, BlockState state, Direction expectedFacing,
            boolean expectedLit, boolean alchemy) {
        Direction actualFacing = alchemy
                ? state.m_61143_(AlchemyCoreBlock.f_54117_)
                : state.m_61143_(RefiningCoreBlock.f_54117_);
        boolean actualLit = alchemy
                ? state.m_61143_(AlchemyCoreBlock.LIT)
                : state.m_61143_(RefiningCoreBlock.LIT);
        helper.m_246336_(actualFacing == expectedFacing && actualLit == expectedLit,
                "Expected facing=" + expectedFacing + ", lit=" + expectedLit
                        + "; got facing=" + actualFacing + ", lit=" + actualLit);
    }
}
