/*
 * A six-way command picker shown as a 300 by 220 popup. Its buttons sit in a two-column, three-row
 * grid. Clicking one sends that button's index to the server in a JiangshiCommandChoicePacket and
 * closes the screen. The button whose index equals the mode given at construction is created with
 * its final flag set, and every option shows its description text as a tooltip.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.network.JiangshiCommandChoicePacket;
import com.teldavo.cultivation.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** Six-way command choice with each option's description in its tooltip. */
public final class JiangshiCommandScreen extends StyledPopupScreen {
    /**
     * The option index to flag among the six buttons; it is not changed after construction.
     */
    private final int mode;
    private int left, top;

    public JiangshiCommandScreen(int mode) {
        super(Component.m_237115_("jiangshi.teldavo_cultivation.command.title"));
        this.mode = mode;
    }

    public static void open(int mode) { Minecraft.m_91087_().m_91152_(new JiangshiCommandScreen(mode)); }

    @Override protected void m_7856_() {
        super.m_7856_();
        // Centres the fixed 300 by 220 panel; left and top are kept so rendering can draw the
        // panel at the same origin as the buttons.
        left = (f_96543_ - 300) / 2;
        top = (f_96544_ - 220) / 2;
        addClose(left, top, 300);
        for (int i = 0; i < 6; i++) {
            // Copied into an effectively final local so each button's lambda sends its own index
            // rather than the loop variable.
            int choice = i;
            // Index modulo 2 picks the column and index divided by 2 picks the row; for index 3
            // that gives x = left + 154 and y = top + 104.
            PopupButton b = new PopupButton(left + 18 + i % 2 * 136,
                    top + 64 + i / 2 * 40, 128, 28,
                    Component.m_237115_("jiangshi.teldavo_cultivation.command." + i),
                    button -> {
                        ModNetwork.TAOTIE_CHANNEL.sendToServer(new JiangshiCommandChoicePacket(choice));
                        m_7379_();
                    }, i == mode);
            b.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                    "jiangshi.teldavo_cultivation.command." + i + ".desc")));
            m_142416_(b);
        }
    }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        // The panel and hint are drawn before the parent call, so the buttons paint over them; the
        // hint wraps within 264 px, which is the panel width minus 18 px on each side.
        popup(g, left, top, 300, 220);
        g.m_280554_(f_96547_, Component.m_237115_(
                "jiangshi.teldavo_cultivation.command.hint"),
                left + 18, top + 34, 264, 0xFF2F4863);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_7043_() { return false; }
}
