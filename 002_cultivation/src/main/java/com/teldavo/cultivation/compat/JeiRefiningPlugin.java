/*
 * Registers the refining recipe category with JEI, using a refining core stack as both its icon
 * and its catalyst. It fills the category with the recipes that RefiningRecipes lists for the
 * client's f_91073_.
 */
package com.teldavo.cultivation.compat;

import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.NotNull;

@JeiPlugin
public final class JeiRefiningPlugin implements IModPlugin {
    /**
     * Kept distinct from the storage network plugin's uid, since JEI tells plugins apart by it.
     */
    private static final ResourceLocation UID =
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "refining");

    @Override
    public @NotNull ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(
                new RefiningJeiRecipeCategory(
                        registration.getJeiHelpers().getGuiHelper(),
                        new ItemStack((ItemLike) ModItems.REFINING_CORE.get())
                )
        );
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Recipes are read once, when JEI calls this method; if f_91073_ is null, the category is
        // registered empty instead of failing.
        Minecraft minecraft = Minecraft.m_91087_();
        List<RefiningRecipe> recipes = minecraft.f_91073_ == null
                ? List.of()
                : RefiningRecipes.all(minecraft.f_91073_);
        registration.addRecipes(RefiningJeiRecipeCategory.TYPE, recipes);
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Ties the refining core item to the category, so JEI can list these recipes from that
        // item.
        registration.addRecipeCatalyst(
                (ItemLike) ModItems.REFINING_CORE.get(),
                RefiningJeiRecipeCategory.TYPE
        );
    }
}
