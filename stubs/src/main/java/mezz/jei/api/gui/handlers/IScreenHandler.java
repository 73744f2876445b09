// Stand-in for JEI's IScreenHandler: gives the properties of a screen JEI should draw beside (null for none).
package mezz.jei.api.gui.handlers;

import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface IScreenHandler<T extends Screen> {
    IGuiProperties apply(T screen);
}
