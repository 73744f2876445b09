/*
 * Calls the plugin's registerRecipeTransferHandlers with a registration stub that records each
 * handler and the recipe type it is registered for. It then checks for one crafting handler bound
 * to the storage network menu class and its registered menu type. The stub's gui and transfer
 * helpers are null, so the test passes only if building the handler leaves them unused. The stack
 * helper answers with each stack's m_41778_ result.
 */
package com.teldavo.cultivation.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.registry.ModMenuTypes;
import java.util.ArrayList;
import java.util.List;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import net.minecraft.world.inventory.AbstractContainerMenu;
import org.junit.jupiter.api.Test;

/** The storage network plugin lets JEI's "move items" button fill the network's crafting grid from vanilla crafting recipes. */
class JeiStorageNetworkPluginTest {
    @Test
    void oneTransferHandlerIsRegisteredForCraftingIntoTheStorageNetworkMenu() {
        TestHost.get();
        List<IRecipeTransferHandler<?, ?>> handlers = new ArrayList<>();
        List<RecipeType<?>> types = new ArrayList<>();
        new JeiStorageNetworkPlugin().registerRecipeTransferHandlers(new IRecipeTransferRegistration() {
            @Override public IJeiHelpers getJeiHelpers() {
                return new IJeiHelpers() {
                    @Override public mezz.jei.api.helpers.IGuiHelper getGuiHelper() { return null; }
                    // The stack helper is a lambda that ignores its context argument.
                    @Override public mezz.jei.api.helpers.IStackHelper getStackHelper() { return (stack, context) -> stack.m_41778_(); }
                };
            }
            @Override public IRecipeTransferHandlerHelper getTransferHelper() { return null; }
            @Override public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler, RecipeType<R> type) {
                handlers.add(handler);
                types.add(type);
            }
        });
        // Comparing the whole list shows exactly one registration, and that it is for crafting
        // only.
        assertEquals(List.of(RecipeTypes.CRAFTING), types);
        assertEquals(StorageNetworkMenu.class, handlers.get(0).getContainerClass());
        // The menu type must be the very registered instance, not merely an equal one.
        assertSame(ModMenuTypes.STORAGE_NETWORK.get(), handlers.get(0).getMenuType().orElseThrow());
        assertSame(RecipeTypes.CRAFTING, handlers.get(0).getRecipeType());
    }
}
