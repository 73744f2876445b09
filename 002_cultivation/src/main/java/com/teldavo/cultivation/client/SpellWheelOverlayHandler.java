/*
 * Hides the vanilla crosshair while the hold wheel screen is open. Before each HUD overlay draws,
 * it returns early for any overlay other than the crosshair, and cancels the crosshair only when
 * the current screen is a HoldWheelScreen.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.screen.HoldWheelScreen;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-gameplay event handler for the spell-wheel HUD. Cancels the vanilla
 * centre crosshair while {@link HoldWheelScreen} is the current screen.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class SpellWheelOverlayHandler {
    private SpellWheelOverlayHandler() {
    }

    @SubscribeEvent
    public static void onRenderOverlayPre(RenderGuiOverlayEvent.Pre event) {
        if (event.getOverlay() != VanillaGuiOverlay.CROSSHAIR.type()) {
            return;
        }
        if (Minecraft.m_91087_().f_91080_ instanceof HoldWheelScreen) {
            event.setCanceled(true);
        }
    }
}
