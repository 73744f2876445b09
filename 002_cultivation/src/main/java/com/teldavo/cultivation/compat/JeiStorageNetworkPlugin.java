/*
 * Hooks the storage network into JEI's recipe transfer for vanilla crafting recipes, building the
 * handler from the transfer and stack helpers that JEI supplies.
 */
package com.teldavo.cultivation.compat;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

@JeiPlugin
public class JeiStorageNetworkPlugin implements IModPlugin {

    /**
     * Separate from the refining plugin's uid, so JEI loads both plugins.
     */
    private static final ResourceLocation UID =
            new ResourceLocation("teldavo_cultivation", "storage_network_crafting");

    @Override
    public @NotNull ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        StorageNetworkJeiTransferHandler transferHandler = new StorageNetworkJeiTransferHandler(
                registration.getTransferHelper(),
                registration.getJeiHelpers().getStackHelper()
        );

        // Only RecipeTypes.CRAFTING gets this handler; other recipe types have no transfer through
        // it.
        registration.addRecipeTransferHandler(transferHandler, RecipeTypes.CRAFTING);
    }
}
