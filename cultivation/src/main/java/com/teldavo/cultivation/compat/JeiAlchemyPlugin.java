package com.teldavo.cultivation.compat;

import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.registry.ModItems;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Adds the alchemy category (AlchemyJeiRecipeCategory), the client level's alchemy recipes, and the
 * alchemy core as its catalyst and icon, as JeiRefiningPlugin does for refining.
 */
@JeiPlugin
public final class JeiAlchemyPlugin implements IModPlugin {
    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "alchemy");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new AlchemyJeiRecipeCategory(registration.getJeiHelpers().getGuiHelper(),
                new ItemStack(ModItems.ALCHEMY_CORE.get())));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Without a client level there are no recipes (AlchemyRecipes.all gives an empty list).
        registration.addRecipes(AlchemyJeiRecipeCategory.TYPE, AlchemyRecipes.all(Minecraft.m_91087_().f_91073_));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalyst(ModItems.ALCHEMY_CORE.get(), AlchemyJeiRecipeCategory.TYPE);
    }
}
