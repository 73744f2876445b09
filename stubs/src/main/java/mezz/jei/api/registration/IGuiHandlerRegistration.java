// Stand-in for JEI's IGuiHandlerRegistration: where plugins describe their screens to JEI.
package mezz.jei.api.registration;

import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.handlers.IScreenHandler;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public interface IGuiHandlerRegistration {
    <T extends Screen> void addGuiScreenHandler(Class<T> screenClass, IScreenHandler<T> handler);

    <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> screenClass, IGuiContainerHandler<T> handler);
}
