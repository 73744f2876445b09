/*
 * Shows a small scaled popup for one sect duel bout, chosen from the tag's "Bouts" list by
 * matching "IdText" against "Invitation360". A bout in the "invited" state whose "Side" is "B"
 * gets accept and decline buttons, enabled only for managers. Any other bout gets one button that
 * opens team management. Each button passes an action name and bout id to
 * `SectDuelScreen.invitation`, so this screen holds no state beyond the tag and its layout.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

public final class SectDuelInvitationScreen extends StyledPopupScreen {
    private static final int W = 360, H = 200;
    private final CompoundTag data, bout; private float scale, left, top;
    /**
     * The loop keeps the last matching bout; with no match `bout` stays an empty tag, whose state
     * and side are empty, so the screen falls back to the manage button.
     */
    public SectDuelInvitationScreen(CompoundTag data) { super(Component.m_237115_("sect_duel.title")); this.data = data.m_6426_(); CompoundTag found = new CompoundTag(); for (Tag tag : data.m_128437_("Bouts", 10)) { CompoundTag row = (CompoundTag) tag; if (row.m_128461_("IdText").equals(data.m_128461_("Invitation360"))) found = row; } bout = found; }
    /**
     * Opens only when the player exists and the server marked the data "Valid".
     */
    public static void open(CompoundTag data) { Minecraft mc = Minecraft.m_91087_(); if (mc.f_91074_ != null && data.m_128471_("Valid")) mc.m_91152_(new SectDuelInvitationScreen(data)); }
    /**
     * The popup keeps a 6-pixel margin and never scales above 1. Accept and decline share one
     * enabled flag, taken from "Manage".
     */
    @Override protected void m_7856_() { super.m_7856_(); scale = Math.min(1f, Math.min((f_96543_ - 12f) / W, (f_96544_ - 12f) / H)); left = (f_96543_ - W * scale) / 2f; top = (f_96544_ - H * scale) / 2f; addClose(0, 0, W); boolean invited = bout.m_128461_("State").equals("invited") && bout.m_128461_("Side").equals("B"); if (invited) { PopupButton accept = m_142416_(new PopupButton(22, 154, 150, 26, Component.m_237115_("sect_duel.accept"), b -> SectDuelScreen.invitation(data, "duel_accept", bout.m_128461_("IdText")), false)); PopupButton decline = m_142416_(new PopupButton(188, 154, 150, 26, Component.m_237115_("sect_duel.decline"), b -> SectDuelScreen.invitation(data, "duel_decline", bout.m_128461_("IdText")), false)); accept.f_93623_ = decline.f_93623_ = data.m_128471_("Manage"); } else m_142416_(new PopupButton(82, 154, 196, 26, Component.m_237115_("sect_duel.team.manage"), b -> SectDuelScreen.invitation(data, "duel_view", ""), false)); }
    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float dt) {
        m_280273_(g); int x = (int) ((mouseX - left) / scale), y = (int) ((mouseY - top) / scale); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(left, top, 0); g.m_280168_().m_85841_(scale, scale, 1); popup(g, 0, 0, W, H); UnifiedPopupStyle.section(g, f_96547_, Component.m_237115_("sect_duel.team.invitation"), 22, 32, W - 44);
        // Invitation text wraps to 316 pixels (W - 44), advancing 13 pixels per line, and `yy`
        // ends below its last line.
        MutableComponent text = Component.m_237110_("sect_duel.team.invitation_text", SectNameGenerator.display(bout.m_128461_("SectNameA")), SectNameGenerator.display(bout.m_128461_("SectNameB"))); int yy = 57; for (FormattedCharSequence line : f_96547_.m_92923_(text, W - 44)) { g.m_280649_(f_96547_, line, 22, yy, 0xff2f4863, false); yy += 13; }
        // The hint starts 12 pixels below the invitation text and names the manager-only rule when
        // the player cannot manage.
        MutableComponent hint = Component.m_237115_(data.m_128471_("Manage") ? "sect_duel.team.invitation_hint" : "sect_duel.team.only_managers"); for (FormattedCharSequence line : f_96547_.m_92923_(hint, W - 44)) { g.m_280649_(f_96547_, line, 22, yy + 12, 0xff2f4863, false); yy += 13; }
        super.m_88315_(g, x, y, dt); g.m_280168_().m_85849_();
    }
    // Mouse input is mapped into the scaled popup's coordinate space
    @Override public boolean m_6375_(double x, double y, int button) { return super.m_6375_((x-left)/scale, (y-top)/scale, button); }
    /**
     * Button releases are mapped into popup space like clicks, so presses and releases land on the
     * same widget.
     */
    @Override public boolean m_6348_(double x, double y, int button) { return super.m_6348_((x-left)/scale, (y-top)/scale, button); }
    @Override public boolean m_7043_() { return false; }
}
