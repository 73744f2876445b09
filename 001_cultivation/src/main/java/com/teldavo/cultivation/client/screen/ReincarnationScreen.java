/*
 * Asks whether to reincarnate or keep the previous life and continue, and sends the answer as a
 * ReincarnationChoicePacket. Init places two buttons that call choose with true or false. choose
 * sends the packet and closes all screens. Escape cannot close the panel, and the game keeps
 * running. Render draws the framed panel, the title and four description lines, then the buttons.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.ReincarnationChoicePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 转世面板:选择「转世」或「带着上一世继续修炼」。
 */
public class ReincarnationScreen extends Screen {

    private static final int PANEL_W = 360;
    private static final int PANEL_H = 184;

    public ReincarnationScreen() {
        super(Component.m_237115_("screen.teldavo_cultivation.reincarnation.title"));
    }

    @Override
    protected void m_7856_() {
        int cx = this.f_96543_ / 2;
        int panelTop = this.f_96544_ / 2 - PANEL_H / 2;
        // btnY is top + 154, so the 20 px buttons end 10 px above the 184 px panel bottom.
        int btnY = panelTop + PANEL_H - 30;

        // The two 160 px buttons span cx - 165 to cx - 5 and cx + 5 to cx + 165, a 10 px centered
        // gap.
        this.m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.teldavo_cultivation.reincarnation.reincarnate"),
                        b -> choose(true))
                .m_252987_(cx - 165, btnY, 160, 20)
                .m_253136_());

        this.m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.teldavo_cultivation.reincarnation.return_intact"),
                        b -> choose(false))
                .m_252987_(cx + 5, btnY, 160, 20)
                .m_253136_());
    }

    private void choose(boolean reincarnate) {
        ModNetwork.CHANNEL.sendToServer(new ReincarnationChoicePacket(reincarnate));
        Minecraft.m_91087_().m_91152_(null);
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partial) {
        this.m_280273_(gfx);
        int cx = this.f_96543_ / 2;
        int panelLeft = cx - PANEL_W / 2;
        int panelTop = this.f_96544_ / 2 - PANEL_H / 2;

        // One translucent fill plus four 1 px edges in the same color make the frame.
        gfx.m_280509_(panelLeft, panelTop, panelLeft + PANEL_W, panelTop + PANEL_H, 0xEE0A0A12);
        gfx.m_280509_(panelLeft, panelTop, panelLeft + PANEL_W, panelTop + 1, 0xFF7A2233);
        gfx.m_280509_(panelLeft, panelTop + PANEL_H - 1, panelLeft + PANEL_W, panelTop + PANEL_H, 0xFF7A2233);
        gfx.m_280509_(panelLeft, panelTop, panelLeft + 1, panelTop + PANEL_H, 0xFF7A2233);
        gfx.m_280509_(panelLeft + PANEL_W - 1, panelTop, panelLeft + PANEL_W, panelTop + PANEL_H, 0xFF7A2233);

        gfx.m_280653_(this.f_96547_, this.f_96539_, cx, panelTop + 14, 0xFFE0C040);
        // The lines come from keys desc1 to desc4 and are drawn centered at top + 40, 53, 66 and
        // 79, well above the buttons.
        int ty = panelTop + 40;
        for (int i = 1; i <= 4; i++) {
            gfx.m_280653_(this.f_96547_,
                    Component.m_237115_("screen.teldavo_cultivation.reincarnation.desc" + i),
                    cx, ty, 0xFFCFC6BA);
            ty += 13;
        }

        super.m_88315_(gfx, mouseX, mouseY, partial);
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
