/*
 * Draws a two-line command-mode status below the screen centre, using the state from
 * `NatalSwordCommandClient`. The `OVERLAY` lambda forwards to `render`, which reads that state
 * every frame. It draws nothing when the state is null, no player exists, the checked option flag
 * is set, or a screen is open.
 */
package com.teldavo.cultivation.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public final class NatalSwordCommandHud {
    /**
     * Every translation key is built as PREFIX plus a suffix, such as "status", "hint" or a mode
     * name.
     */
    private static final String PREFIX = "hud.teldavo_cultivation.natal_sword.command.";

    // All state checks happen inside the render hook.
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) ->
            render(graphics, width, height);

    private NatalSwordCommandHud() {
    }

    private static void render(GuiGraphics graphics, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        NatalSwordCommandClient.State state = NatalSwordCommandClient.state();
        if (state == null || mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null) {
            return;
        }
        int cx = width / 2;
        // For a 320 by 240 screen, cx is 160, the status line sits at y 136 and the hint at 147.
        int y = height / 2 + 16;
        // The mode label is passed as a translated argument of the status line.
        Component mode = state.riposteArmed() ? Component.m_237115_(PREFIX + "riposte")
                : state.guard() ? Component.m_237115_(PREFIX + "guarding")
                : state.locked() ? Component.m_237115_(PREFIX + "locked")
                : state.dashing() ? Component.m_237115_(PREFIX + "dashing")
                : Component.m_237115_(PREFIX + "seeking");
        Component status = Component.m_237110_(PREFIX + "status", mode, state.blades(), state.upkeepPerSecond());
        Component hint = Component.m_237110_(PREFIX + "hint",
                ClientKeybindings.NATAL_SWORD_COMMAND.m_90863_());
        // The colours are ARGB and use the same precedence, except that locked and dashing share
        // one colour.
        int color = state.riposteArmed() ? 0xFFFFF0A0 : state.guard() ? 0xFF9FE6FF
                : (state.locked() || state.dashing()) ? 0xFFFFC46A : 0xFFE9E1C8;
        graphics.m_280653_(mc.f_91062_, status, cx, y, color);
        // The 0xAA alpha draws the hint partly transparent, beneath the opaque status line.
        graphics.m_280653_(mc.f_91062_, hint, cx, y + 11, 0xAAB8B8B8);
    }
}
