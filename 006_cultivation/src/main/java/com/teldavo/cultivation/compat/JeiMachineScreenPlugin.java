/*
 * Tells JEI where four machine screens draw, so that JEI's overlays avoid them. For each screen
 * class, a screen handler reports the screen's display bounds and sizes, and a container handler
 * reports the same bounds as an extra area. Both handlers report nothing until the screen says its
 * layout is ready.
 */
package com.teldavo.cultivation.compat;

import com.teldavo.cultivation.client.screen.AlchemyScreen;
import com.teldavo.cultivation.client.screen.RefiningScreen;
import com.teldavo.cultivation.client.screen.ResponsiveMachineScreen;
import com.teldavo.cultivation.client.screen.StorageNetworkScreen;
import com.teldavo.cultivation.client.technology.TechScreen;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;

@JeiPlugin
public final class JeiMachineScreenPlugin implements IModPlugin {

    @Override
    public ResourceLocation getPluginUid() {
        return new ResourceLocation("teldavo_cultivation", "machine_screens");
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        register(registration, AlchemyScreen.class);
        register(registration, RefiningScreen.class);
        register(registration, TechScreen.class);
        register(registration, StorageNetworkScreen.class);
    }

    /**
     * Bounding T by ResponsiveMachineScreen lets both handlers call isLayoutReady and
     * displayBounds.
     */
    private static <T extends ResponsiveMachineScreen<?>> void register(
            IGuiHandlerRegistration registration, Class<T> type) {
        registration.addGuiScreenHandler(type, JeiMachineScreenPlugin::properties);
        registration.addGuiContainerHandler(type, new IGuiContainerHandler<>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(T screen) {
                // Before layout is ready there are no bounds to exclude, so an empty list is
                // returned.
                if (!screen.isLayoutReady()) {
                    return List.of();
                }
                var r = screen.displayBounds();
                return List.of(new Rect2i(r.x(), r.y(), r.width(), r.height()));
            }
        });
    }

    /**
     * Component names match the IGuiProperties method names, so the record's accessors implement
     * that interface.
     */
    private record Properties(
            Class<? extends Screen> getScreenClass,
            int getGuiLeft,
            int getGuiTop,
            int getGuiXSize,
            int getGuiYSize,
            int getScreenWidth,
            int getScreenHeight
    ) implements IGuiProperties {
    }

    /**
     * Returns null until layout is ready. The gui position and size come from displayBounds, and
     * the screen size comes from displayWidth and displayHeight.
     */
    public static IGuiProperties properties(ResponsiveMachineScreen<?> screen) {
        if (!screen.isLayoutReady()) {
            return null;
        }
        var r = screen.displayBounds();
        return new Properties(
                screen.getClass(),
                r.x(),
                r.y(),
                r.width(),
                r.height(),
                screen.displayWidth(),
                screen.displayHeight());
    }
}
