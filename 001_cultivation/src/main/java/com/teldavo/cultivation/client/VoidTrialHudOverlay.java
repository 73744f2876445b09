/*
 * Draws a small centered HUD panel while the local player owns a void trial controller entity that
 * is active or waiting on victory. The panel shows a title and a remaining count. The OVERLAY
 * lambda forwards to render. render scans the client's loaded entities each frame, takes the first
 * matching controller, and sizes the panel to the wider of the two text lines.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.entity.VoidTrialControllerEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public final class VoidTrialHudOverlay {
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) -> render(graphics, width);

    private VoidTrialHudOverlay() {
    }

    private static void render(GuiGraphics graphics, int screenWidth) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }
        VoidTrialControllerEntity controller = null;
        // The loop stops at the first match, so if several controllers qualify, the iteration
        // order decides which one is shown.
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity instanceof VoidTrialControllerEntity candidate
                && minecraft.f_91074_.m_20148_().equals(candidate.ownerUuid())
                && (candidate.phase() == VoidTrialControllerEntity.Phase.ACTIVE
                    || candidate.phase() == VoidTrialControllerEntity.Phase.VICTORY_PENDING)) {
                controller = candidate;
                break;
            }
        }
        if (controller == null) {
            return;
        }

        Component title = Component.m_237115_("hud.teldavo_cultivation.void_trial.title");
        Component remaining = Component.m_237110_(
            "hud.teldavo_cultivation.void_trial.remaining",
            controller.remainingManifest()
        );
        // This adds 12 pixels of padding on each side; for example, text widths of 80 and 100 give
        // a 124-wide panel.
        int panelWidth = Math.max(minecraft.f_91062_.m_92852_(title), minecraft.f_91062_.m_92852_(remaining)) + 24;
        int left = (screenWidth - panelWidth) / 2;
        // A translucent dark background spans y 7 to 34, then a one-pixel gold strip is drawn
        // along its top edge.
        graphics.m_280509_(left, 7, left + panelWidth, 34, 0xB0181822);
        graphics.m_280509_(left, 7, left + panelWidth, 8, 0xFFE6D49A);
        graphics.m_280653_(minecraft.f_91062_, title, screenWidth / 2, 11, 0xFFE6D49A);
        graphics.m_280653_(minecraft.f_91062_, remaining, screenWidth / 2, 22, 0xFFFFFFFF);
    }
}
