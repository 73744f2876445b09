/*
 * Draws a maid settings popup on top of the cultivation book, with five toggle rows and nine
 * technique-lock buttons. Each button only sends a MaidPanelActionPacket to the server. Labels are
 * rebuilt every frame from menu.state(), so they show the menu's current state rather than the
 * click itself. The screen clears itself once the player's container is no longer this menu or the
 * menu stops reporting valid; its close handler returns to the book instead.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.compat.maid.MaidCultivationMenu;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.network.MaidPanelActionPacket;
import com.teldavo.cultivation.network.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class MaidSettingsScreen extends StyledPopupScreen {
    /**
     * Order must match the boolean array built in the render method: each key is both the packet
     * action and the translation suffix, so reordering one without the other mislabels the
     * toggles.
     */
    private static final String[] KEYS = {"auto_cultivate","auto_cast","auto_techniques","auto_consume","auto_combat_medicine"};
    private static final int W = 244, H = 196;
    /**
     * toggles holds one button per KEYS entry; locks covers technique slots 0 to 8, labelled 1 to
     * 9.
     */
    private final CultivationScreen book; private final MaidCultivationMenu menu; private final Button[] toggles = new Button[5], locks = new Button[9]; private int left, top;
    public MaidSettingsScreen(CultivationScreen book, MaidCultivationMenu menu) { super(tr("settings")); this.book = book; this.menu = menu; }
    private static Component tr(String key) { return Component.m_237115_("maid.teldavo_cultivation.panel." + key); }
    @Override protected void m_7856_() {
        // The book is resized with the same dimensions because it is still drawn underneath; the
        // popup is centred, e.g. a 480×270 window gives left 118, top 37.
        super.m_7856_(); book.m_6575_(f_96541_, f_96543_, f_96544_); left = (f_96543_ - W) / 2; top = (f_96544_ - H) / 2; addClose(left, top, W);
        // Rows step 22 px down from top+26; labels start empty and are filled in during rendering,
        // and toggles always send slot 0.
        for (int i = 0; i < KEYS.length; i++) { String key = KEYS[i]; toggles[i] = m_142416_(PopupButton.secondary(Component.m_237119_(), b -> send(key, 0)).bounds(left + 10, top + 26 + i * 22, 224, 18).build()); }
        // Nine 23-px buttons spaced 25 px apart from left+10, so the last ends at left+233, inside
        // the 244-px width.
        for (int i = 0; i < locks.length; i++) { int slot = i; locks[i] = m_142416_(PopupButton.secondary(Component.m_237119_(), b -> send("lock_technique", slot)).bounds(left + 10 + i * 25, top + 171, 23, 16).build()); }
    }
    /**
     * Identifies the maid by entity id, UUID and the menu's f_38840_ value; the string argument is
     * always empty from this screen.
     */
    private void send(String key, int slot) { ModNetwork.CHANNEL.sendToServer(new MaidPanelActionPacket(menu.entityId, menu.entityUuid, menu.f_38840_, key, "", slot)); }
    /**
     * The book is drawn first at an offset scaled by panelScale; the pose is then pushed and
     * lifted to z 400 so the popup and widgets draw above it.
     */
    @Override public void m_88315_(GuiGraphics g, int x, int y, float partial) { book.m_88315_(g, (int) (f_96543_ / 2.0F - 101.0F * book.panelScale()), (int) (f_96544_ / 2.0F - 47.0F * book.panelScale()), partial); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, 0, 400); popup(g, left, top, W, H);
        MaidCultivationState s = menu.state(); boolean[] values = {s.autoCultivate(),s.autoCast(),s.autoTechniques(),s.autoConsume(),s.autoCombatMedicine()};
        // Each label is the row's translation with an on/off argument taken from the matching
        // index in values.
        for (int i = 0; i < toggles.length; i++) { toggles[i].m_93666_(Component.m_237110_("maid.teldavo_cultivation.panel." + KEYS[i], Component.m_237115_(values[i] ? "options.on" : "options.off"))); }
        // Locked slots get a check-mark prefix, e.g. a locked slot 0 reads "✓ 1".
        for (int i = 0; i < locks.length; i++) locks[i].m_93666_(Component.m_237113_((s.techniqueLocked(i) ? "✓ " : "") + (i + 1)));
        g.m_280614_(f_96547_, tr("consume_hint"), left + 10, top + 140, 0xFF607385, false); g.m_280614_(f_96547_, tr("technique_locks"), left + 10, top + 157, 0xFF2F4863, false);
        // The pose pop here pairs with the push at the top of the method; removing either leaves
        // the stack unbalanced.
        super.m_88315_(g,x,y,partial); g.m_280262_(); g.m_280168_().m_85849_();
    }
    /**
     * With a player present, its container is closed first; the screen is cleared when there is no
     * player, the open container is a different menu, or the menu reports invalid.
     */
    @Override public void m_86600_() { if (f_96541_.f_91074_ == null || f_96541_.f_91074_.f_36096_ != menu || !menu.m_6875_(f_96541_.f_91074_)) { if (f_96541_.f_91074_ != null) f_96541_.f_91074_.m_6915_(); f_96541_.m_91152_(null); } }
    /**
     * Closing hands the display back to the book rather than clearing the screen.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(book); }
    @Override public boolean m_7043_() { return false; }
}
