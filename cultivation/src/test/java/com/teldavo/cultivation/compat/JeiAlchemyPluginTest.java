/*
 * Plays the calls JEI makes on the alchemy plugin, in order: registerCategories,
 * registerRecipeCatalysts, then registerRecipes. Each call gets a stub registration that records
 * what the plugin hands it. The category stubs return null for every drawable and for the stack
 * helper, so the test passes only if building the category copes with those nulls. For recipes,
 * the client's level field is swapped for a fresh level and restored in finally.
 */
package com.teldavo.cultivation.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.registry.ModItems;
import java.util.ArrayList;
import java.util.List;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.helpers.IStackHelper;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** The alchemy plugin as JEI drives it: the category, its catalyst, then the client level's recipes. */
class JeiAlchemyPluginTest {
    @Test
    void thePluginRegistersTheAlchemyCategoryItsCatalystAndTheLevelsRecipes() {
        TestHost.get();
        JeiAlchemyPlugin plugin = new JeiAlchemyPlugin();
        IGuiHelper gui = new IGuiHelper() {
            @Override public IDrawable createDrawableItemStack(ItemStack stack) { return null; }
            @Override public IDrawable getRecipeArrow() { return null; }
        };
        List<IRecipeCategory<?>> categories = new ArrayList<>();
        plugin.registerCategories(new IRecipeCategoryRegistration() {
            // Every category added is kept, so the size check also catches a second registration.
            @Override public void addRecipeCategories(IRecipeCategory<?>... added) { categories.addAll(List.of(added)); }
            @Override public IJeiHelpers getJeiHelpers() {
                return new IJeiHelpers() {
                    @Override public IGuiHelper getGuiHelper() { return gui; }
                    @Override public IStackHelper getStackHelper() { return null; }
                };
            }
        });
        assertEquals(1, categories.size());
        assertSame(AlchemyJeiRecipeCategory.TYPE, categories.get(0).getRecipeType());
        List<ItemLike> catalysts = new ArrayList<>();
        plugin.registerRecipeCatalysts((catalyst, types) -> {
            // Each catalyst must be tied to the alchemy type alone.
            assertEquals(List.of(AlchemyJeiRecipeCategory.TYPE), List.of(types));
            catalysts.add(catalyst);
        });
        assertEquals(List.of(ModItems.ALCHEMY_CORE.get()), catalysts);

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel before = mc.f_91073_;
        List<Object> registered = new ArrayList<>();
        try {
            // A fresh level gives the plugin a known source of recipes, which is compared below
            // with AlchemyRecipes.all for the same level.
            ClientLevel level = new ClientLevel(Level.f_46428_);
            mc.f_91073_ = level;
            plugin.registerRecipes(new mezz.jei.api.registration.IRecipeRegistration() {
                @Override public <T> void addRecipes(RecipeType<T> type, List<T> recipes) {
                    assertSame(AlchemyJeiRecipeCategory.TYPE, type);
                    // Each addRecipes call adds one list, so a plugin that split its recipes over
                    // two calls would fail the equality below.
                    registered.add(recipes);
                }
            });
            assertEquals(List.of(AlchemyRecipes.all(level)), registered);
        } finally {
            // Putting the old level back leaves the shared client as other tests expect it.
            mc.f_91073_ = before;
        }
    }
}
