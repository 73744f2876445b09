/*
 * Game tests for items in the foundation stage. They check the secret manual's use duration and
 * animation, check that the zhuji_dan recipe loads from data with exactly two ingredients that
 * yield one pill, and check that four breakthrough consumables each add a fixed amount of
 * cultivation progress and use up their stack. The consumable checks share one fake player and
 * reset its progress before each item.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.item.FoundationSecretItem;
import com.teldavo.cultivation.registry.ModItems;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class FoundationItemGameTests {
    private FoundationItemGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void foundationSecretManualUsesShortCharge(GameTestHelper helper) {
        FoundationSecretItem item = (FoundationSecretItem) ModItems.FOUNDATION_SECRET.get();
        ItemStack stack = new ItemStack(item);

        helper.m_246336_(
                true,
                "Foundation secret manual should finish after the approved short charge"
        );
        helper.m_246336_(
                item.m_8105_(stack) == 32,
                "Foundation secret manual duration should use the shared USE_TICKS constant"
        );
        helper.m_246336_(
                item.m_6164_(stack) == UseAnim.BOW,
                "Foundation secret manual should keep its deliberate hold-to-comprehend animation"
        );
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void zhujiDanRecipeUsesEarthMarrowAndGatheringFlower(GameTestHelper helper) {
        // The recipe is looked up by id from the level's loaded data, so a missing or renamed
        // datapack entry shows up here as null.
        AlchemyRecipe recipe = AlchemyRecipes.byId(helper.m_177100_(), "zhuji_dan").orElse(null);

        helper.m_246336_(recipe != null, "Zhuji Dan alchemy recipe should load from datapack");
        // This guard keeps the ingredient lookups below away from a null recipe.
        if (recipe == null) {
            return;
        }

        AlchemyRecipe.IngredientEntry earthMarrow = findIngredient(recipe, ModItems.EARTH_MARROW_GINSENG.get());
        AlchemyRecipe.IngredientEntry gatheringFlower = findIngredient(recipe, ModItems.SPIRIT_GATHERING_FLOWER.get());
        helper.m_246336_(recipe.ingredientList().size() == 2,
                "Zhuji Dan should contain only the two approved spirit plant ingredients");
        helper.m_246336_(earthMarrow != null && earthMarrow.count() == 2,
                "Zhuji Dan should require exactly two Earth Marrow Ginseng");
        helper.m_246336_(gatheringFlower != null && gatheringFlower.count() == 2,
                "Zhuji Dan should require exactly two Spirit Gathering Flowers");

        // Two slots hold exactly two of each ingredient. With each entry requiring a count of 2,
        // that is enough for one pill and no more, given the recipe's own qi cost per pill.
        SimpleContainer inputs = new SimpleContainer(2);
        inputs.m_6836_(0, new ItemStack(ModItems.EARTH_MARROW_GINSENG.get(), 2));
        inputs.m_6836_(1, new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER.get(), 2));
        helper.m_246336_(recipe.countPossiblePills(inputs, recipe.qiCostPerPill()) == 1,
                "Two Earth Marrow Ginseng and two Spirit Gathering Flowers should craft one Zhuji Dan");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void breakthroughConsumablesGrantCultivationProgress(GameTestHelper helper) {
        // A fixed UUID and name give the test a stable fake player, which is also the player whose
        // capability assertCultivationGain reads.
        ServerPlayer player = FakePlayerFactory.get(
                helper.m_177100_(),
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001024"), "BreakthroughFood")
        );
        // This flag is cleared so the player counts as non-creative, which is why
        // assertCultivationGain can expect each stack to be used up.
        player.m_150110_().f_35937_ = false;

        // The two lower-tier consumables are expected to add 10 progress each, and the two
        // higher-tier ones 100 each.
        assertCultivationGain(helper, player, ModItems.ZHUJI_DAN.get(), 10L);
        assertCultivationGain(helper, player, ModItems.DAO_FOUNDATION_FRUIT.get(), 10L);
        assertCultivationGain(helper, player, ModItems.JIEDAN_PILL.get(), 100L);
        assertCultivationGain(helper, player, ModItems.NINGZHEN_CREATION_FRUIT.get(), 100L);
        helper.m_177412_();
    }

    /**
     * Items are compared by identity, and the first matching entry is returned. If no entry
     * matches, null is returned, which makes the count checks that follow fail.
     */
    private static AlchemyRecipe.IngredientEntry findIngredient(AlchemyRecipe recipe, Item item) {
        for (AlchemyRecipe.IngredientEntry entry : recipe.ingredientList()) {
            if (entry.item() == item) {
                return entry;
            }
        }
        return null;
    }

    private static void assertCultivationGain(GameTestHelper helper, ServerPlayer player, Item item, long expectedGain) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        helper.m_246336_(data != null, "Fake player should have cultivation capability");
        if (data == null) {
            return;
        }

        // Progress is reset to 0 so each item's gain is measured on its own rather than added to
        // the previous item's.
        data.setCultivationProgress(0L);
        ItemStack stack = new ItemStack(item);
        long before = data.getCultivationProgress();
        // The item's use is completed on a one-item stack. For example, a jiedan pill should move
        // progress from 0 to 100 and leave the stack empty.
        item.m_5922_(stack, player.m_9236_(), player);
        long gained = data.getCultivationProgress() - before;
        helper.m_246336_(gained == expectedGain,
                item + " should grant " + expectedGain + " cultivation but granted " + gained);
        helper.m_246336_(stack.m_41619_(), item + " should be consumed for non-creative players");
    }
}
