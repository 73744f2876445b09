/*
 * Shows the reincarnation choice: a reincarnate button and a return-intact button, each of which
 * sends a ReincarnationChoicePacket with its choice and dismisses the screen. The return button is
 * disabled and given a tooltip while the local player's lifespan is exhausted; this is re-checked
 * every tick and again on click. Rendering draws a bordered panel centred on screen with the title
 * and four description lines, and ESC does not close it.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.ReincarnationChoicePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class ReincarnationScreen extends Screen {

    private static final int PANEL_W = 360;
    private static final int PANEL_H = 184;
    private Button returnButton;

    /**
     * False when there is no player or no cultivation capability, so the return option stays
     * enabled then.
     */
    private boolean lifespanExhausted() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && CultivationCapability.get(player)
                .map(LifespanHelper::isExhausted).orElse(false);
    }

    @Override
    public void m_86600_() {
        // returnButton is null until init has run.
        if (returnButton != null) {
            returnButton.f_93623_ = !lifespanExhausted();
            returnButton.m_257544_(returnButton.f_93623_ ? null : Tooltip.m_257550_(
                    Component.m_237115_("message.teldavo_cultivation.reincarnation.lifespan_exhausted")));
        }
    }

    public ReincarnationScreen() {
        super(Component.m_237115_("screen.teldavo_cultivation.reincarnation.title"));
    }

    @Override
    protected void m_7856_() {
        // The buttons are 160 wide at cx-165 and cx+5, leaving a 10-pixel gap centred on the
        // screen. They sit 30 pixels above the panel bottom: a height of 240 gives panelTop 28 and
        // btnY 182.
        int cx     = this.f_96543_ / 2;
        int panelTop = this.f_96544_ / 2 - PANEL_H / 2;
        int btnY   = panelTop + PANEL_H - 30;

        this.m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.teldavo_cultivation.reincarnation.reincarnate"),
                        b -> choose(true))
                .m_252987_(cx - 165, btnY, 160, 20)
                .m_253136_());

        this.returnButton = this.m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.teldavo_cultivation.reincarnation.return_intact"),
                        b -> choose(false))
                .m_252987_(cx + 5, btnY, 160, 20)
                .m_253136_());
        // Runs once so the button state is right before the first tick.
        m_86600_();
    }

    private void choose(boolean reincarnate) {
        // Repeats the check in case the lifespan ran out after the last tick enabled the button.
        if (!reincarnate && lifespanExhausted()) return;
        ModNetwork.CHANNEL.sendToServer(new ReincarnationChoicePacket(reincarnate));
        Minecraft.m_91087_().m_91152_(null);
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partial) {
        this.m_280273_(gfx);

        int cx     = this.f_96543_ / 2;
        int panelLeft = cx - PANEL_W / 2;
        int panelTop  = this.f_96544_ / 2 - PANEL_H / 2;

        // The translucent panel fill comes first, then four one-pixel border strips on top of it.
        gfx.m_280509_(panelLeft, panelTop, panelLeft + PANEL_W, panelTop + PANEL_H, 0xEE_0A_0A_12);
        gfx.m_280509_(panelLeft, panelTop, panelLeft + PANEL_W, panelTop + 1, 0xFF_7A_22_33);
        gfx.m_280509_(panelLeft, panelTop + PANEL_H - 1, panelLeft + PANEL_W, panelTop + PANEL_H, 0xFF_7A_22_33);
        gfx.m_280509_(panelLeft, panelTop, panelLeft + 1, panelTop + PANEL_H, 0xFF_7A_22_33);
        gfx.m_280509_(panelLeft + PANEL_W - 1, panelTop, panelLeft + PANEL_W, panelTop + PANEL_H, 0xFF_7A_22_33);

        gfx.m_280653_(this.f_96547_, this.f_96539_, cx, panelTop + 14, 0xFF_E0_C0_40);

        // Lines desc1 to desc4 are 13 pixels apart from panelTop+40. The first line is swapped for
        // the expired text while the lifespan is exhausted.
        int ty = panelTop + 40;
        for (int i = 1; i <= 4; i++) {
            gfx.m_280653_(this.f_96547_,
                    Component.m_237115_(i == 1 && lifespanExhausted()
                            ? "screen.teldavo_cultivation.reincarnation.expired_desc"
                            : "screen.teldavo_cultivation.reincarnation.desc" + i),
                    cx, ty, 0xFF_CF_C6_BA);
            ty += 13;
        }

        // Called last so the buttons draw over the panel.
        super.m_88315_(gfx, mouseX, mouseY, partial);
    }

    /** 防止 ESC 跳过抉择 */
    @Override public boolean m_6913_() { return false; }

    @Override public boolean m_7043_() { return false; }
}
