package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.inventory.StorageNetworkRecipeTransferPlanner;
import com.teldavo.cultivation.inventory.StorageNetworkRecipeTransferService;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraftforge.common.crafting.StrictNBTIngredient;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class StorageBagGameTests {
    private static final BlockPos PLATE_LOCAL = new BlockPos(16, 3, 16);
    private static final BlockPos CHEST_LOCAL = new BlockPos(18, 3, 16);

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void storageRecipeTransferUsesOffscreenStacksSplitAcrossContainers(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);

            Container eastHigh = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL).m_6630_(2));
            Container westHigh = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL.m_122025_(4)).m_6630_(2));
            Container eastLow = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            Container westLow = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL.m_122025_(4)));
            Container south = placeChest(helper, level, helper.m_177449_(PLATE_LOCAL.m_122020_(2)));
            // Order matters: the first three entries are the chests whose slot 26 is kept for a
            // log; the two upper chests only take filler overflow.
            List<Container> chests = List.of(eastLow, westLow, south, eastHigh, westHigh);
            CraftingRecipe recipe = craftingRecipe(helper, level, "minecraft:oak_planks");
            // Takes the recipe's first non-empty ingredient, which is what the fillers must never
            // match.
            Ingredient logIngredient = recipe.m_7527_().stream()
                    .filter(ingredient -> !ingredient.m_43947_()).findFirst().orElse(Ingredient.f_43901_);
            List<Item> fillers = new ArrayList<>();
            for (Item item : BuiltInRegistries.f_257033_) {
                // Skipping anything the log ingredient accepts keeps fillers from satisfying the
                // recipe and from merging into the log aggregate entry.
                if (item == Items.f_41852_ || logIngredient.test(new ItemStack(item))) continue;
                fillers.add(item);
                // 120 distinct fillers plus the single merged log entry give at least 121
                // aggregate entries, which the check after aggregation depends on.
                if (fillers.size() == 120) break;
            }
            helper.m_246336_(fillers.size() == 120,
                    "The off-screen fixture needs 120 distinct non-oak-log entries");
            // The first three chests keep their last slot free for one oak log each;
            // the remaining fillers go into the upper chests.
            int fillerIndex = 0;
            // The first three chests get 26 fillers each (slots 0 to 25), 3 × 26 = 78. The
            // remaining 120 − 78 = 42 go into eastHigh, then westHigh.
            for (int chestIndex = 0; chestIndex < chests.size() && fillerIndex < fillers.size(); chestIndex++) {
                Container chest = chests.get(chestIndex);
                int fillerSlots = chestIndex < 3 ? 26 : chest.m_6643_();
                for (int slot = 0; slot < fillerSlots && fillerIndex < fillers.size(); slot++) {
                    chest.m_6836_(slot, new ItemStack(fillers.get(fillerIndex++)));
                }
            }
            eastLow.m_6836_(26, new ItemStack(Items.f_41837_));
            westLow.m_6836_(26, new ItemStack(Items.f_41837_));
            south.m_6836_(26, new ItemStack(Items.f_41837_));
            chests.forEach(Container::m_6596_);
            // Baseline for the final check: exactly three items may leave the containers, so no
            // filler is moved or duplicated.
            int totalBefore = chests.stream().mapToInt(StorageBagGameTests::countAllItems).sum();

            ServerPlayer player = fakePlayer(level, 1700, "StorageJeiOffscreen");
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, true, 70);
            List<StorageNetwork.Entry> entries = StorageNetwork.aggregate(
                    StorageNetwork.linkedHandlers(level, helper.m_177449_(PLATE_LOCAL), plate));
            // Assumes the menu lists entries in the same order as the aggregate, since this index
            // is later compared against the visible row window.
            int oakIndex = -1;
            for (int index = 0; index < entries.size(); index++) {
                if (entries.get(index).sample().m_150930_(Items.f_41837_)) {
                    oakIndex = index;
                    break;
                }
            }
            // At least eight scrollable rows are required so the log entry can be placed outside
            // the viewport wherever it lands.
            helper.m_246336_(entries.size() >= 121 && oakIndex >= 0 && menu.maxRowOffset() >= 8,
                    "The complete aggregate must contain an off-screen-capable oak-log entry");
            // If the log entry would show on the first screen, scroll to the last rows; otherwise
            // offset 0 already hides it.
            menu.setRowOffset(oakIndex < menu.visibleSlotCount() ? menu.maxRowOffset() : 0);
            // Nine entries per row, so a row offset of 8 starts the view at entry 72.
            int firstVisibleEntry = menu.rowOffset() * 9;
            helper.m_246336_(oakIndex < firstVisibleEntry
                            || oakIndex >= firstVisibleEntry + menu.visibleSlotCount(),
                    "The chosen viewport must exclude the oak-log aggregate before transfer");
            // The visible projection occupies the first visibleSlotCount menu slots; none of them
            // may show the log before the transfer.
            for (int index = 0; index < menu.visibleSlotCount(); index++) {
                helper.m_246336_(!menu.f_38839_.get(index).m_7993_().m_150930_(Items.f_41837_),
                        "Oak logs must be absent from the current visible projection");
            }

            // Max transfer must draw the three split logs from the network although none is visible.
            StorageNetworkRecipeTransferService.Result result = StorageNetworkRecipeTransferService.transfer(
                    menu, player, recipe.m_6423_(), true);
            helper.m_246336_(result.status() == StorageNetworkRecipeTransferService.Status.SUCCESS
                            && result.sets() == 3,
                    "Three split off-screen logs must max-transfer as three complete sets, got " + result);
            helper.m_246336_(countGridItem(menu, Items.f_41837_) == 3,
                    "The crafting grid must receive all three split oak logs");
            // Checks the world chests themselves, so a transfer that only changed the displayed
            // aggregate would fail here.
            helper.m_246336_(chests.stream().mapToInt(chest -> countItem(chest, Items.f_41837_)).sum() == 0,
                    "The authoritative world containers, not the display buffer, must be debited");
            helper.m_246336_(chests.stream().mapToInt(StorageBagGameTests::countAllItems).sum() == totalBefore - 3,
                    "Off-screen transfer must change the network total by exactly three items");
            // The return inside try still runs the finally block, so the plate is deactivated on
            // success too.
            helper.m_177412_();
            return;
        } finally {
            // plate stays null if preparation throws, so deactivate runs only on a plate that was
            // created.
            if (plate != null) plate.deactivate();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageRecipeTransferCombinesPlayerAndNetworkSupplies(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            // 5 gold in the network plus 3 in the player inventory gives the 8 the recipe needs.
            // With the single apple that is exactly one set, so every source must end at zero.
            chest.m_6836_(0, new ItemStack(Items.f_42417_, 5));
            chest.m_6596_();

            ServerPlayer player = fakePlayer(level, 1701, "StorageJeiMixed");
            player.m_150109_().m_6211_();
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42410_));
            player.m_150109_().m_6836_(1, new ItemStack(Items.f_42417_, 3));

            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, true, 71);
            CraftingRecipe recipe = craftingRecipe(helper, level, "minecraft:golden_apple");
            StorageNetworkRecipeTransferService.Result result = StorageNetworkRecipeTransferService.transfer(
                    menu, player, recipe.m_6423_(), false);
            helper.m_246336_(result.status() == StorageNetworkRecipeTransferService.Status.SUCCESS
                            && result.sets() == 1,
                    "Player 3 gold + network 5 gold + player apple must form one complete recipe");
            helper.m_246336_(countGridItem(menu, Items.f_42417_) == 8
                            && countGridItem(menu, Items.f_42410_) == 1,
                    "The transferred golden-apple grid must contain exactly 8 gold and 1 apple");
            helper.m_246336_(player.m_150109_().m_18947_(Items.f_42417_) == 0
                            && player.m_150109_().m_18947_(Items.f_42410_) == 0
                            && countItem(chest, Items.f_42417_) == 0,
                    "Both sources must be debited exactly, without leaving or duplicating ingredients");
            helper.m_177412_();
        } finally {
            if (plate != null) plate.deactivate();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void storageRecipePlannerHandlesCrossIngredientsRepeatsAndNbt(GameTestHelper helper) {
        // Slot 0 accepts either log, slot 1 accepts only the first. With one of each supplied,
        // filling slot 0 with the first log would leave slot 1 unfillable, so only a non-greedy
        // match succeeds.
        NonNullList<Ingredient> crossIngredients = NonNullList.m_122780_(2, Ingredient.f_43901_);
        crossIngredients.set(0, Ingredient.m_43929_(Items.f_41837_, Items.f_41839_));
        crossIngredients.set(1, Ingredient.m_43929_(Items.f_41837_));
        ShapedRecipe crossRecipe = shapedTestRecipe("cross_ingredient", 2, 1, crossIngredients);
        StorageNetworkRecipeTransferPlanner.Plan crossPlan = StorageNetworkRecipeTransferPlanner.preview(
                crossRecipe, List.of(
                        new StorageNetworkRecipeTransferPlanner.Supply(new ItemStack(Items.f_41837_), 1),
                        new StorageNetworkRecipeTransferPlanner.Supply(new ItemStack(Items.f_41839_), 1)),
                false);
        helper.m_246336_(crossPlan.success()
                        && crossPlan.selectedStack(0).m_150930_(Items.f_41839_)
                        && crossPlan.selectedStack(1).m_150930_(Items.f_41837_),
                "Non-greedy matching must reserve oak for the oak-only slot and move birch to the flexible slot");

        // Both slots need the same item. With max set, 10 logs give 10 / 2 = 5 sets of 5 per slot.
        NonNullList<Ingredient> repeated = NonNullList.m_122780_(2, Ingredient.m_43929_(Items.f_41837_));
        ShapedRecipe repeatedRecipe = shapedTestRecipe("repeated_ingredient", 1, 2, repeated);
        StorageNetworkRecipeTransferPlanner.Plan repeatedPlan = StorageNetworkRecipeTransferPlanner.preview(
                repeatedRecipe, List.of(new StorageNetworkRecipeTransferPlanner.Supply(new ItemStack(Items.f_41837_), 10)),
                true);
        helper.m_246336_(repeatedPlan.success()
                        && repeatedPlan.sets() == 5
                        && repeatedPlan.selectedStack(0).m_41613_() == 5
                        && repeatedPlan.selectedStack(1).m_41613_() == 5,
                "Ten logs across two repeated slots must plan exactly five complete sets");

        // The tag makes this stack differ from plain paper. The plain supply is listed first and
        // is larger, so matching by item alone would pick it.
        ItemStack markedPaper = new ItemStack(Items.f_42516_);
        markedPaper.m_41784_().m_128359_("storage_jei_test", "required");
        NonNullList<Ingredient> nbtIngredients = NonNullList.m_122780_(
                1, StrictNBTIngredient.of(markedPaper));
        ShapedRecipe nbtRecipe = shapedTestRecipe("strict_nbt", 1, 1, nbtIngredients);
        StorageNetworkRecipeTransferPlanner.Plan nbtPlan = StorageNetworkRecipeTransferPlanner.preview(
                nbtRecipe, List.of(
                        new StorageNetworkRecipeTransferPlanner.Supply(new ItemStack(Items.f_42516_), 64),
                        new StorageNetworkRecipeTransferPlanner.Supply(markedPaper, 1)),
                false);
        helper.m_246336_(nbtPlan.success()
                        && ItemStack.m_150942_(nbtPlan.selectedStack(0), markedPaper),
                "A strict-NBT ingredient must ignore sixty-four plain papers and select the tagged paper");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageRecipeTransferRevalidatesStaleSupplyWithoutMutation(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            chest.m_6836_(0, new ItemStack(Items.f_42417_, 8));
            chest.m_6596_();
            ServerPlayer player = fakePlayer(level, 1702, "StorageJeiStale");
            player.m_150109_().m_6211_();
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42410_));
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, true, 72);
            CraftingRecipe recipe = craftingRecipe(helper, level, "minecraft:golden_apple");

            // Preview against the menu's synchronized supplies, then remove one ingredient
            // before the request so the server has to reject it.
            StorageNetworkRecipeTransferPlanner.Plan clientPlan = StorageNetworkRecipeTransferPlanner.preview(
                    recipe, menu.recipeTransferSupplies(), false);
            helper.m_246336_(clientPlan.success(),
                    "The synchronized pre-race snapshot must initially advertise a complete recipe");
            // One gold short of the 8 placed in the grid by the mixed-supply test. The server must
            // check the live container, not the snapshot.
            chest.m_6836_(0, new ItemStack(Items.f_42417_, 7));
            chest.m_6596_();

            StorageNetworkRecipeTransferService.Result result = StorageNetworkRecipeTransferService.transfer(
                    menu, player, recipe.m_6423_(), false);
            helper.m_246336_(result.status() == StorageNetworkRecipeTransferService.Status.MISSING_INGREDIENTS,
                    "The authoritative server must reject the now-short recipe, got " + result);
            // Failure must be all-or-nothing: no partial debit from chest or player, and an empty
            // grid.
            helper.m_246336_(countItem(chest, Items.f_42417_) == 7
                            && player.m_150109_().m_18947_(Items.f_42410_) == 1
                            && countGridItems(menu) == 0,
                    "A stale/insufficient request must leave network, player, and crafting grid untouched");
            helper.m_177412_();
        } finally {
            if (plate != null) plate.deactivate();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageRecipeTransferRejectsUnlinkedAndDisabledMenus(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            chest.m_6836_(0, new ItemStack(Items.f_41837_));
            chest.m_6596_();
            ServerPlayer player = fakePlayer(level, 1703, "StorageJeiUnlinked");
            CraftingRecipe recipe = craftingRecipe(helper, level, "minecraft:oak_planks");

            // false opens the menu without its crafting section. The transfer must report
            // NOT_LINKED before touching the chest.
            StorageNetworkMenu unlinkedMenu = openStorageCraftingMenu(helper, player, false, 73);
            StorageNetworkRecipeTransferService.Result unlinked = StorageNetworkRecipeTransferService.transfer(
                    unlinkedMenu, player, recipe.m_6423_(), false);
            helper.m_246336_(unlinked.status() == StorageNetworkRecipeTransferService.Status.NOT_LINKED
                            && countItem(chest, Items.f_41837_) == 1,
                    "A menu without its crafting section must not transfer anything");

            StorageNetworkMenu linkedMenu = openStorageCraftingMenu(helper, player, true, 74);
            // Deactivated after opening, so the menu still exists but its link is stale. The
            // finally block calls deactivate again on the same plate.
            plate.deactivate();
            StorageNetworkRecipeTransferService.Result disabled = StorageNetworkRecipeTransferService.transfer(
                    linkedMenu, player, recipe.m_6423_(), false);
            helper.m_246336_(disabled.status() == StorageNetworkRecipeTransferService.Status.NOT_LINKED
                            && countItem(chest, Items.f_41837_) == 1
                            && countGridItems(linkedMenu) == 0,
                    "Removing the formation after opening must invalidate the stale linked menu");
            helper.m_177412_();
        } finally {
            if (plate != null) plate.deactivate();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageRecipeTransferPreservesOccupiedGridWhenInventoryIsFull(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            chest.m_6836_(0, new ItemStack(Items.f_41837_));
            chest.m_6596_();
            ServerPlayer player = fakePlayer(level, 1704, "StorageJeiFullInventory");
            player.m_150109_().m_6211_();
            // 36 stacks of 64 fill the inventory slots used here; the later check expects 36 × 64
            // = 2304.
            for (int index = 0; index < 36; index++) {
                player.m_150109_().m_6836_(index, new ItemStack(Items.f_41905_, 64));
            }
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, true, 75);
            // The full player inventory has no room for the item already lying in the grid.
            menu.f_38839_.get(menu.craftGridStart()).m_5852_(new ItemStack(Items.f_42415_));
            CraftingRecipe recipe = craftingRecipe(helper, level, "minecraft:oak_planks");

            StorageNetworkRecipeTransferService.Result result = StorageNetworkRecipeTransferService.transfer(
                    menu, player, recipe.m_6423_(), false);
            helper.m_246336_(result.status() == StorageNetworkRecipeTransferService.Status.NO_SPACE,
                    "A full inventory must reject replacing an occupied crafting grid, got " + result);
            // The displaced item must neither vanish nor be dropped into the world, and the
            // network log must stay in the chest.
            helper.m_246336_(menu.f_38839_.get(menu.craftGridStart()).m_7993_().m_150930_(Items.f_42415_)
                            && countGridItem(menu, Items.f_42415_) == 1
                            && player.m_150109_().m_18947_(Items.f_41905_) == 36 * 64
                            && countItem(chest, Items.f_41837_) == 1
                            && countDropped(helper, level, Items.f_42415_) == 0,
                    "NO_SPACE must preserve the old grid, full inventory, network source, and world drops");
            helper.m_177412_();
        } finally {
            if (plate != null) plate.deactivate();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageRecipeTransferMovesMaximumCompleteSets(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            // 10 planks for a two-plank recipe: with max set, 10 / 2 = 5 sets, 5 planks in each of
            // the two positions.
            chest.m_6836_(0, new ItemStack(Items.f_42647_, 10));
            chest.m_6596_();
            ServerPlayer player = fakePlayer(level, 1705, "StorageJeiMax");
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, true, 76);
            CraftingRecipe recipe = craftingRecipe(helper, level, "minecraft:stick");

            StorageNetworkRecipeTransferService.Result result = StorageNetworkRecipeTransferService.transfer(
                    menu, player, recipe.m_6423_(), true);
            helper.m_246336_(result.status() == StorageNetworkRecipeTransferService.Status.SUCCESS
                            && result.sets() == 5,
                    "Ten planks for a two-plank recipe must transfer five complete sets, got " + result);
            helper.m_246336_(countGridItem(menu, Items.f_42647_) == 10
                            && countItem(chest, Items.f_42647_) == 0,
                    "Max transfer must place all ten planks in the two recipe positions and debit the network");
            int occupied = 0;
            // Scans the nine crafting-grid slots starting at craftGridStart; any occupied slot
            // must hold exactly 5 planks.
            for (int index = menu.craftGridStart(); index < menu.craftGridStart() + 9; index++) {
                ItemStack stack = menu.f_38839_.get(index).m_7993_();
                if (!stack.m_41619_()) {
                    occupied++;
                    helper.m_246336_(stack.m_150930_(Items.f_42647_) && stack.m_41613_() == 5,
                            "Every repeated stick ingredient slot must receive exactly five planks");
                }
            }
            helper.m_246336_(occupied == 2, "The stick recipe must occupy exactly two grid positions");
            helper.m_177412_();
        } finally {
            if (plate != null) plate.deactivate();
        }
    }

}
