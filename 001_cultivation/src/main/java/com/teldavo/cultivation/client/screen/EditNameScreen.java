/*
 * Lets the player type a new cultivation name in a centered panel and sends it as a
 * SetCultivationNamePacket. Init builds the widgets from the current screen size and fills the box
 * with the name passed in, capped at 16 characters. Render draws the framed panel and its texts,
 * then the widgets on top. Done, Enter and numpad Enter all go through confirm, which sends the
 * packet and then returns to the parent screen. Cancel and Escape return to the parent without
 * sending.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SetCultivationNamePacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * 修真名编辑面板。一个文本输入框 + 确认,确认后发 {@link SetCultivationNamePacket}。
 * 打开时预填当前修真名,回车/确认即保存并关闭面板。
 */
public class EditNameScreen extends Screen {

    /**
     * Panel size; every widget and text position is offset from the screen center, so the layout
     * stays centered after a resize.
     */
    private static final int PANEL_W = 220;
    private static final int PANEL_H = 116;

    /**
     * Screen restored on close; if it is null, setting it closes all screens and returns to the
     * game.
     */
    private final Screen parent;
    private final String initial;
    private EditBox input;

    public EditNameScreen(Screen parent, String initial) {
        super(Component.m_237115_("screen.teldavo_cultivation.name_edit.title"));
        this.parent = parent;
        // A null initial name becomes empty, so the box never receives null.
        this.initial = initial == null ? "" : initial;
    }

    @Override
    protected void m_7856_() {
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;

        // With the panel 220 wide, the box starts at cx - 90 and is 180 wide, leaving 20 px
        // margins. Its y of cy - 6 is top + 52, below the two description lines.
        this.input = new EditBox(this.f_96547_, cx - PANEL_W / 2 + 20, cy - 6, PANEL_W - 40, 18,
                Component.m_237115_("screen.teldavo_cultivation.name_edit.title"));
        this.input.m_94199_(16);
        this.input.m_94144_(this.initial);
        this.m_142416_(this.input);
        this.m_264313_(this.input);                                 // 打开即聚焦

        // Each button is 86 wide: Done spans cx - 92 to cx - 6 and Cancel spans cx + 6 to cx + 92,
        // a 12 px centered gap. At cy + 30 (top + 88) they end 8 px above the panel bottom.
        this.m_142416_(Button.m_253074_(
                        Component.m_237115_("gui.done"), b -> confirm())
                .m_252987_(cx - PANEL_W / 2 + 18, cy + 30, PANEL_W / 2 - 24, 20)
                .m_253136_());
        this.m_142416_(Button.m_253074_(
                        Component.m_237115_("gui.cancel"), b -> this.m_7379_())
                .m_252987_(cx + 6, cy + 30, PANEL_W / 2 - 24, 20)
                .m_253136_());
    }

    private void confirm() {
        // The box text is sent exactly as typed, with no trimming or empty check here. Enter and
        // the Done button both end up here. Over a cultivation book it goes as the book's controls
        // do (a maid's book names the maid).
        SetCultivationNamePacket packet = new SetCultivationNamePacket(this.input.m_94155_());
        if (parent instanceof CultivationScreen book) book.send(packet); else ModNetwork.CHANNEL.sendToServer(packet);
        this.m_7379_();
    }

    @Override
    public void m_7379_() {
        // 返回上一面板而非直接关闭
        if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 回车确认(InputConstants.KEY_RETURN / KEY_NUMPADENTER);其余交给输入框/Screen 默认
        // (ESC → onClose 返回父面板;退格/光标由 EditBox 自行处理)。
        if (keyCode == 257 || keyCode == 335) {
            confirm();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The background goes first and the widgets last (super), so the panel fill covers the
        // background and never hides the box or buttons.
        this.m_280273_(g);
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;

        int left = cx - PANEL_W / 2;
        int top = cy - PANEL_H / 2;
        g.m_280509_(left, top, left + PANEL_W, top + PANEL_H, 0xF0140D08);
        g.m_280509_(left, top, left + PANEL_W, top + 1, 0xFF6A5A48);
        g.m_280509_(left, top + PANEL_H - 1, left + PANEL_W, top + PANEL_H, 0xFF6A5A48);
        g.m_280509_(left, top, left + 1, top + PANEL_H, 0xFF6A5A48);
        g.m_280509_(left + PANEL_W - 1, top, left + PANEL_W, top + PANEL_H, 0xFF6A5A48);

        g.m_280653_(this.f_96547_, this.f_96539_, cx, top + 10, 0xFFE9C870);
        g.m_280653_(this.f_96547_,
                Component.m_237115_("screen.teldavo_cultivation.name_edit.desc1"),
                cx, top + 26, 0xFFD8C8A8);
        g.m_280653_(this.f_96547_,
                Component.m_237115_("screen.teldavo_cultivation.name_edit.desc2"),
                cx, top + 38, 0xFFB0A088);

        super.m_88315_(g, mouseX, mouseY, partial);
    }

    /**
     * Returning false keeps the game running while the panel is open.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }
}
