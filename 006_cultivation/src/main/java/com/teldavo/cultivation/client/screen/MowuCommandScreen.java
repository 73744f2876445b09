/*
 * Popup with six command buttons in a 300 by 220 panel; clicking one sends its index on the TAOTIE
 * channel and closes the screen, and the mode given at construction decides which button is
 * highlighted.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.MowuCommandChoicePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public final class MowuCommandScreen extends StyledPopupScreen {
    /**
     * Index of the button to highlight; a value outside 0 to 5 highlights none.
     */
    private final int mode;
    private int left;
    private int top;

    public MowuCommandScreen(int mode) {
        super(Component.m_237115_("mowu.teldavo_cultivation.command.title"));
        this.mode = mode;
    }

    public static void open(int mode) {
        Minecraft.m_91087_().m_91152_(new MowuCommandScreen(mode));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        left = (f_96543_ - 300) / 2;
        top = (f_96544_ - 220) / 2;
        addClose(left, top, 300);
        // Two columns 136 px apart and three rows 40 px apart: i = 3 gives column 1, row 1, placed
        // at (left + 154, top + 104).
        for (int i = 0; i < 6; i++) {
            // A per-iteration copy, since the lambda cannot capture the changing loop variable.
            int choice = i;
            PopupButton b = new PopupButton(left + 18 + i % 2 * 136, top + 64 + i / 2 * 40, 128, 28,
                    Component.m_237115_("mowu.teldavo_cultivation.command." + i), v -> {
                ModNetwork.TAOTIE_CHANNEL.sendToServer(new MowuCommandChoicePacket(choice));
                m_7379_();
            }, i == mode);
            // Each button's tooltip uses its command key with a .desc suffix.
            b.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                    "mowu.teldavo_cultivation.command." + i + ".desc")));
            m_142416_(b);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int x, int y, float dt) {
        m_280273_(g);
        popup(g, left, top, 300, 220);
        g.m_280554_(f_96547_, Component.m_237115_("mowu.teldavo_cultivation.command.hint"), left + 18, top + 34, 264, 0xff2f4863);
        super.m_88315_(g, x, y, dt);
    }

    public boolean m_7043_() {
        return false;
    }
}
