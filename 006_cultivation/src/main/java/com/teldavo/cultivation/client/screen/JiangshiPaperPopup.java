/*
 * A confirmation popup for taking the paper out of a MaidCultivationMenu. It records the menu's
 * paper stack and feed nonce when opened, and every tick it closes if the player's open menu, the
 * nonce or the stack no longer match. Confirming sends a JiangshiRemovePaperPacket carrying that
 * recorded stack and nonce, but only if everything still matches. The panel is laid out in its own
 * coordinates and drawn scaled, so every mouse event is converted into panel space first. Closing
 * returns to the parent screen while the menu is usable, and otherwise closes the container.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.compat.maid.MaidCultivationMenu;
import com.teldavo.cultivation.network.JiangshiRemovePaperPacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

final class JiangshiPaperPopup extends StyledPopupScreen {
    private final Screen parent;
    private final MaidCultivationMenu menu;
    /**
     * A snapshot taken at opening and compared in valid(), so a change to the menu since opening
     * cancels the action.
     */
    private final ItemStack paper; private final UUID nonce;
    private static final int PANEL_WIDTH = 320;
    private int panelHeight;
    private float scale;
    private float left, top;

    JiangshiPaperPopup(Screen parent, MaidCultivationMenu menu) {
        super(tr("title"));
        this.parent = parent; this.menu = menu; paper = menu.paperStack(); nonce = menu.feedNonce();
    }
    static Component tr(String key, Object... args) {
        return Component.m_237110_("jiangshi.teldavo_cultivation.paper." + key, args);
    }
    /**
     * An empty stack gives a single line; otherwise it gives a locked line formatted with the
     * stack's m_41786_ value, followed by a hint line.
     */
    static List<Component> tooltip(ItemStack paper) {
        return paper.m_41619_() ? List.of(tr("empty")) : List.of(tr("locked", paper.m_41786_()), tr("hint"));
    }

    @Override protected void m_7856_() {
        super.m_7856_();
        // Header, wrapped body at 13px per line, then the button row.
        panelHeight = 36 + f_96547_.m_92923_(tr("body"), PANEL_WIDTH - 36).size() * 13 + 48;
        // Uses the smaller of two SectPopupLayout.scale results: one for a double-width panel 386
        // px tall, and one for the panel's real size.
        scale = Math.min(SectPopupLayout.scale(PANEL_WIDTH * 2.0F, 386.0F),
                SectPopupLayout.scale(PANEL_WIDTH, panelHeight));
        left = SectPopupLayout.left(PANEL_WIDTH, scale);
        top = SectPopupLayout.top(panelHeight, scale);
        // Widgets use panel coordinates starting at 0, 0, because rendering and input are
        // translated and scaled to that origin.
        addClose(0, 0, PANEL_WIDTH);
        m_142416_(PopupButton.primary(tr("confirm"), b -> {
            // Validity is checked again at click time; if it fails, the button only closes the
            // popup.
            if (valid()) ModNetwork.TAOTIE_CHANNEL.sendToServer(
                    new JiangshiRemovePaperPacket(menu.entityId, menu.entityUuid, menu.f_38840_, nonce, paper));
            m_7379_();
        }).bounds(82, panelHeight - 34, 108, 22).build());
        m_142416_(PopupButton.secondary(Component.m_237115_("gui.cancel"), b -> m_7379_())
                .bounds(198, panelHeight - 34, 104, 22).build());
    }
    private boolean valid() {
        // Requires a player whose open menu is this same menu, a true m_6875_ for that player, an
        // unchanged nonce, and a paper stack matching the snapshot.
        return f_96541_.f_91074_ != null && f_96541_.f_91074_.f_36096_ == menu && menu.m_6875_(f_96541_.f_91074_)
                && nonce != null && nonce.equals(menu.feedNonce()) && ItemStack.m_41728_(paper, menu.paperStack());
    }
    @Override public void m_86600_() { if (!valid()) m_7379_(); }
    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        // Draw the panel in local coordinates, scaled around its origin.
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(left, top, 0); g.m_280168_().m_85841_(scale, scale, 1);
        popup(g, 0, 0, PANEL_WIDTH, panelHeight);
        int textTop = 36;
        for (FormattedCharSequence line : f_96547_.m_92923_(tr("body"), PANEL_WIDTH - 36)) {
            g.m_280649_(f_96547_, line, 18, textTop, 0xFF2F4863, false);
            textTop += 13;
        }
        // The mouse is converted to panel space so widget hover matches the scaled drawing; the
        // pose is popped only after the widgets are drawn.
        super.m_88315_(g, (int) ((mouseX - left) / scale), (int) ((mouseY - top) / scale), partialTick);
        g.m_280168_().m_85849_();
    }
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        double localX = (mouseX - left) / scale, localY = (mouseY - top) / scale;
        // A click outside the panel closes the popup and is consumed; with left = 100 and scale =
        // 0.5, mouseX = 300 gives localX = 400, which is outside the 320 px panel.
        if (localX < 0 || localY < 0 || localX >= PANEL_WIDTH || localY >= panelHeight) { m_7379_(); return true; }
        return super.m_6375_(localX, localY, button);
    }
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_((mouseX - left) / scale, (mouseY - top) / scale, button);
    }
    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drag deltas are divided by the scale too, so movement matches panel units.
        return super.m_7979_((mouseX - left) / scale, (mouseY - top) / scale, button,
                deltaX / scale, deltaY / scale);
    }
    @Override public boolean m_7043_() { return false; }
    @Override public void m_7379_() {
        // Called by both buttons and by the tick check; it returns to the parent only when the
        // same conditions as the first part of valid() still hold.
        if (f_96541_.f_91074_ != null && f_96541_.f_91074_.f_36096_ == menu && menu.m_6875_(f_96541_.f_91074_)) {
            f_96541_.m_91152_(parent);
        } else {
            // The menu is no longer usable: close it if it is still open and leave the screen.
            if (f_96541_.f_91074_ != null && f_96541_.f_91074_.f_36096_ == menu) f_96541_.f_91074_.m_6915_();
            f_96541_.m_91152_(null);
        }
    }
}
