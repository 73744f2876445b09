/*
 * Asks the local player to answer a grant prompt for the guest named in DongtianGrantPromptPacket.
 * One toggle picks visit or build permission, another cycles through the durations in
 * DongtianRules.MINUTES, and two buttons issue or revoke. Each exit sends one
 * DongtianGrantActionPacket carrying the prompt's nonce: action 1 for issue, 2 for revoke, and 0
 * when the screen is closed without a choice.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.dongtian.DongtianRules;
import com.teldavo.cultivation.network.DongtianGrantActionPacket;
import com.teldavo.cultivation.network.DongtianGrantPromptPacket;
import com.teldavo.cultivation.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class DongtianGrantScreen extends StyledPopupScreen {
    private final DongtianGrantPromptPacket prompt;
    private boolean build;
    /**
     * Set once a reply has gone out. Both submit and m_7379_ check it, so only one reply is sent
     * even though submit itself calls m_7379_.
     */
    private boolean submitted;
    /**
     * An index into DongtianRules.MINUTES rather than a minute count; the index itself is what
     * gets sent.
     */
    private int duration;

    public DongtianGrantScreen(DongtianGrantPromptPacket p) {
        super(Component.m_237115_("dongtian.grant.title"));
        prompt = p;
    }

    public static void open(DongtianGrantPromptPacket p) {
        Minecraft.m_91087_().m_91152_(new DongtianGrantScreen(p));
    }

    private Component permission() {
        return Component.m_237115_(build ? "dongtian.permission.build" : "dongtian.permission.visit");
    }

    private Component time() {
        int m = DongtianRules.MINUTES[duration];
        // A zero entry in the table is shown as no time limit.
        return m == 0 ? Component.m_237115_("dongtian.duration.forever")
                : Component.m_237110_("dongtian.duration.minutes", m);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int x = f_96543_ / 2 - 140, y = f_96544_ / 2 - 88;
        addClose(x, y, 280);
        m_142416_(PopupButton.secondary(permission(), b -> {
            build = !build;
            b.m_93666_(permission());
        }).bounds(x + 14, y + 56, 252, 22).build());
        m_142416_(PopupButton.secondary(time(), b -> {
            // Wraps back to the first entry after the last one.
            duration = (duration + 1) % DongtianRules.MINUTES.length;
            b.m_93666_(time());
        }).bounds(x + 14, y + 85, 252, 22).build());
        m_142416_(PopupButton.primary(Component.m_237115_("dongtian.grant.issue"), b -> submit(1))
                .bounds(x + 14, y + 120, 120, 22).build());
        m_142416_(PopupButton.secondary(Component.m_237115_("dongtian.grant.revoke"), b -> submit(2))
                .bounds(x + 146, y + 120, 120, 22).build());
    }

    private void submit(int action) {
        if (submitted) {
            return;
        }
        submitted = true;
        ModNetwork.CHANNEL.sendToServer(new DongtianGrantActionPacket(prompt.nonce(), action, build, duration));
        m_7379_();
    }

    @Override
    public void m_7379_() {
        if (!submitted) {
            submitted = true;
            // Closing without choosing still answers the prompt, with action 0, visit permission
            // and duration index 0.
            ModNetwork.CHANNEL.sendToServer(new DongtianGrantActionPacket(prompt.nonce(), 0, false, 0));
        }
        if (f_96541_ != null) {
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        int x = f_96543_ / 2 - 140, y = f_96544_ / 2 - 88;
        popup(g, x, y, 280, 176);
        g.m_280653_(f_96547_, Component.m_237110_("dongtian.grant.guest", prompt.guest()), f_96543_ / 2, y + 32, 0xFF2F4863);
        g.m_280653_(f_96547_, Component.m_237115_("dongtian.grant.hint"), f_96543_ / 2, y + 151, 0xFF607385);
        super.m_88315_(g, mx, my, partial);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
