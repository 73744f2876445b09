/*
 * Draws the age in years of the cultivation fruit block under the current hit result as a line of
 * text just above the screen centre, after the crosshair overlay. Each frame the handler returns
 * early unless f_91073_ is set, the f_92062_ flag is clear, the hit is a block whose block is a
 * CultivationFruitBlock, and the block entity there is a CultivationFruitBlockEntity. The years
 * value fills a translation key, and the text is centred horizontally on the window.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.platform.Window;
import com.teldavo.cultivation.block.CultivationFruitBlock;
import com.teldavo.cultivation.block.CultivationFruitBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class CultivationFruitAimHudHandler {

    /**
     * The offset is negative because GUI y grows downward, so the text sits 14 pixels above the
     * centre.
     */
    private static final int TEXT_OFFSET_Y = -14;

    private CultivationFruitAimHudHandler() {
    }

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        // Post events fire once per overlay, so this filter draws the text once per frame, on top
        // of the crosshair.
        if (event.getOverlay().id() != VanillaGuiOverlay.CROSSHAIR.id()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }
        // The type check also rejects block hit results whose type is not BLOCK.
        if (!(minecraft.f_91077_ instanceof BlockHitResult blockHit) || blockHit.m_6662_() != HitResult.Type.BLOCK) {
            return;
        }
        BlockState state = minecraft.f_91073_.m_8055_(blockHit.m_82425_());
        if (!(state.m_60734_() instanceof CultivationFruitBlock)) {
            return;
        }
        // The block check alone is not enough, because getYears needs the fruit block entity at
        // that same position.
        if (!(minecraft.f_91073_.m_7702_(blockHit.m_82425_()) instanceof CultivationFruitBlockEntity fruit)) {
            return;
        }
        long years = fruit.getYears();
        Component text = Component.m_237110_("hud.teldavo_cultivation.cultivation_fruit_age", years);
        GuiGraphics g = event.getGuiGraphics();
        Window window = event.getWindow();
        // Example: window width 320 and text width 60 give cx 160, so the text starts at x 130.
        int cx = window.m_85445_() / 2;
        int cy = window.m_85446_() / 2;
        Font font = minecraft.f_91062_;
        int w = font.m_92852_(text);
        // The colour is opaque ARGB, since its top byte is FF.
        int color = 0xFFFFB347;
        g.m_280614_(font, text, cx - w / 2, cy + TEXT_OFFSET_Y, color, true);
    }
}
