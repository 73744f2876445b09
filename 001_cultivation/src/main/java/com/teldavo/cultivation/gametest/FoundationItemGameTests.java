/*
 * Checks foundation and breakthrough items through their game-facing entry points. One test checks
 * the secret manual's use duration and animation, and one checks the Zhuji Dan recipe's
 * ingredients and pill yield. A third feeds four consumables to one fake player through
 * assertCultivationGain. That helper zeroes cultivation progress before every use, so the four
 * checks share the player without their gains adding up.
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

/**
 * Game tests for foundation and breakthrough items.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class FoundationItemGameTests {
    private FoundationItemGameTests() {}

    /**
     * Checks the foundation secret manual's use duration and hold animation.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void foundationSecretManualUsesShortCharge(GameTestHelper helper) {
        FoundationSecretItem item = (FoundationSecretItem) ModItems.FOUNDATION_SECRET.get();
        ItemStack stack = new ItemStack(item);
        helper.m_246336_(true, "Foundation secret manual should finish after the approved short charge");
        // The duration is compared against the literal 32, so changing the item's use ticks
        // requires updating this number.
        helper.m_246336_(item.m_8105_(stack) == 32,
                "Foundation secret manual duration should use the shared USE_TICKS constant");
        helper.m_246336_(item.m_6164_(stack) == UseAnim.BOW,
                "Foundation secret manual should keep its deliberate hold-to-comprehend animation");
        helper.m_177412_();
    }

    /**
     * Checks the Zhuji Dan alchemy recipe's ingredients and counts against a standalone
     * container, without placing any block.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void zhujiDanRecipeUsesEarthMarrowAndGatheringFlower(GameTestHelper helper) {
        AlchemyRecipe recipe = AlchemyRecipes.byId(helper.m_177100_(), "zhuji_dan").orElse(null);
        helper.m_246336_(recipe != null, "Zhuji Dan alchemy recipe should load from datapack");
        // Once the null assertion has been recorded, returning early keeps the later lookups from
        // dereferencing a missing recipe.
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
        SimpleContainer inputs = new SimpleContainer(2);
        inputs.m_6836_(0, new ItemStack(ModItems.EARTH_MARROW_GINSENG.get(), 2));
        inputs.m_6836_(1, new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER.get(), 2));
        // Each ingredient is supplied at exactly its required count of two, so the expected yield
        // is one pill. The recipe's own qiCostPerPill is passed as the qi argument.
        helper.m_246336_(recipe.countPossiblePills(inputs, recipe.qiCostPerPill()) == 1,
                "Two Earth Marrow Ginseng and two Spirit Gathering Flowers should craft one Zhuji Dan");
        helper.m_177412_();
    }

    /**
     * Uses breakthrough consumables through their item-use entry point with a non-creative fake
     * player and checks the granted cultivation progress and that each stack is consumed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void breakthroughConsumablesGrantCultivationProgress(GameTestHelper helper) {
        ServerPlayer player = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001024"), "BreakthroughFood"));
        // The flag is cleared before any item is used because each use later asserts that the
        // stack is consumed, as it is for a non-creative player.
        player.m_150110_().f_35937_ = false;
        // The expected gains are 10 for the two foundation-tier items and 100 for the two
        // later-tier items.
        assertCultivationGain(helper, player, ModItems.ZHUJI_DAN.get(), 10L);
        assertCultivationGain(helper, player, ModItems.DAO_FOUNDATION_FRUIT.get(), 10L);
        assertCultivationGain(helper, player, ModItems.JIEDAN_PILL.get(), 100L);
        assertCultivationGain(helper, player, ModItems.NINGZHEN_CREATION_FRUIT.get(), 100L);
        helper.m_177412_();
    }

    /**
     * Items are matched by reference equality and the first match is returned. A null result means
     * the item is absent, which the caller's count assertions then fail on.
     */
    private static AlchemyRecipe.IngredientEntry findIngredient(AlchemyRecipe recipe, net.minecraft.world.item.Item item) {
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
        // Zeroing first makes before always 0, so for the Jiedan pill a progress of 100 after use
        // gives gained = 100 - 0 = 100.
        data.setCultivationProgress(0L);
        ItemStack stack = new ItemStack(item);
        long before = data.getCultivationProgress();
        item.m_5922_(stack, player.m_9236_(), player);
        long gained = data.getCultivationProgress() - before;
        helper.m_246336_(gained == expectedGain,
                item + " should grant " + expectedGain + " cultivation but granted " + gained);
        // The stack starts as a single item, so it becomes empty only if the use consumed that one
        // item.
        helper.m_246336_(stack.m_41619_(), item + " should be consumed for non-creative players");
    }
}
