/*
 * Shows a choice between dying now and becoming a loose immortal, and reports it as a
 * LooseImmortalChoicePacket. Init places two buttons that call choose with false or true. choose
 * sends the packet and then closes every screen. Escape does not close the panel, and the game is
 * not paused. Render draws a framed panel, the title and two wrapped text blocks, then the
 * buttons.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.network.LooseImmortalChoicePacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * 散仙模式选择面板:立即死亡 / 成为散仙。
 */
public class LooseImmortalChoiceScreen extends Screen {
    private static final int PANEL_W = 380;
    private static final int PANEL_H = 172;

    public LooseImmortalChoiceScreen() {
        super(Component.m_237115_("screen.teldavo_cultivation.loose_immortal_choice.title"));
    }

    @Override
    protected void m_7856_() {
        int cx = this.f_96543_ / 2;
        int top = this.f_96544_ / 2 - PANEL_H / 2;
        // Buttons sit 32 px above the panel bottom, so they span top + 140 to top + 160 inside the
        // 172 px panel.
        int buttonY = top + PANEL_H - 32;

        // The two 164 px buttons run from cx - 174 to cx - 10 and from cx + 10 to cx + 174,
        // leaving a 20 px gap and fitting within the 380 px panel.
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.teldavo_cultivation.loose_immortal_choice.death"),
                        button -> choose(false))
                .m_252987_(cx - 174, buttonY, 164, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.teldavo_cultivation.loose_immortal_choice.sanxian"),
                        button -> choose(true))
                .m_252987_(cx + 10, buttonY, 164, 20).m_253136_());
    }

    private void choose(boolean becomeLooseImmortal) {
        ModNetwork.CHANNEL.sendToServer(new LooseImmortalChoicePacket(becomeLooseImmortal));
        Minecraft.m_91087_().m_91152_(null);
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(gfx);
        int cx = this.f_96543_ / 2;
        int left = cx - PANEL_W / 2;
        int top = this.f_96544_ / 2 - PANEL_H / 2;

        // Drawing a slightly larger rectangle first and then the body over it leaves a 2 px outer
        // ring. The top and left edges use the lighter color and the bottom and right the darker
        // one.
        gfx.m_280509_(left - 2, top - 2, left + PANEL_W + 2, top + PANEL_H + 2, 0xFF5D1722);
        gfx.m_280509_(left, top, left + PANEL_W, top + PANEL_H, 0xF00B0508);
        gfx.m_280509_(left, top, left + PANEL_W, top + 1, 0xFFD3525A);
        gfx.m_280509_(left, top + PANEL_H - 1, left + PANEL_W, top + PANEL_H, 0xFF3E0B12);
        gfx.m_280509_(left, top, left + 1, top + PANEL_H, 0xFFD3525A);
        gfx.m_280509_(left + PANEL_W - 1, top, left + PANEL_W, top + PANEL_H, 0xFF3E0B12);

        gfx.m_280653_(this.f_96547_, this.f_96539_, cx, top + 14, 0xFFFFD36E);
        // The body starts at top + 42 and the warning at top + 88, 46 px apart. At 11 px per line,
        // the body fits four lines before it runs into the warning.
        drawWrapped(gfx, Component.m_237115_("screen.teldavo_cultivation.loose_immortal_choice.body"),
                left + 24, top + 42, PANEL_W - 48, 0xFFE6D3C2);
        drawWrapped(gfx, Component.m_237115_("screen.teldavo_cultivation.loose_immortal_choice.warning"),
                left + 24, top + 88, PANEL_W - 48, 0xFFFF7D7D);

        super.m_88315_(gfx, mouseX, mouseY, partialTick);
    }

    private void drawWrapped(GuiGraphics gfx, Component text, int x, int y, int width, int color) {
        // Splits the text into lines no wider than the given width; if no lines come back, nothing
        // is drawn.
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(text, width);
        int dy = 0;
        for (FormattedCharSequence line : lines) {
            gfx.m_280649_(this.f_96547_, line, x, y + dy, color, false);
            dy += 11;
        }
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
