/*
 * Popup over the cultivation book that switches a maid's seven automatic behaviours and nine
 * technique locks. Each button only sends a MaidPanelActionPacket; the button labels are rebuilt
 * every frame from menu.state(), so a click shows up only after the state changes. Closing returns
 * to the book, and a tick check clears every screen once the player's menu changes or becomes
 * invalid.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.compat.maid.MaidCultivationMenu;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.network.MaidPanelActionPacket;
import com.teldavo.cultivation.network.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public final class MaidSettingsScreen extends StyledPopupScreen {
    /**
     * The order must match the values array built in m_88315_, because toggle i is labelled from
     * values[i].
     */
    private static final String[] KEYS = {
            "auto_cultivate", "auto_cast", "auto_techniques", "auto_consume",
            "auto_combat_medicine", "auto_flight", "auto_sedimentation"
    };
    private static final int W = 244;
    private static final int H = 215;
    private final CultivationScreen book;
    private final MaidCultivationMenu menu;
    private final Button[] toggles = new Button[KEYS.length];
    /**
     * Nine buttons, drawn as technique numbers 1 to 9.
     */
    private final Button[] locks = new Button[9];
    private int left;
    private int top;

    public MaidSettingsScreen(CultivationScreen book, MaidCultivationMenu menu) {
        super(tr("settings"));
        this.book = book;
        this.menu = menu;
    }

    private static Component tr(String key) {
        return Component.m_237115_("maid.teldavo_cultivation.panel." + key);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        book.m_6575_(f_96541_, f_96543_, f_96544_);
        // Centres the 244 × 215 popup. The seven rows are 19 pixels apart from y 26, so the last
        // one ends at 26 + 6 × 19 + 16 = 156, just above the hint text at 160.
        left = (f_96543_ - W) / 2;
        top = (f_96544_ - H) / 2;
        addClose(left, top, W);
        for (int i = 0; i < KEYS.length; ++i) {
            final String key = KEYS[i];
            toggles[i] = m_142416_(PopupButton.secondary(Component.m_237119_(),
                            b -> send(key, 0)).bounds(left + 10, top + 26 + i * 19, 224, 16).build());
            if (key.equals("auto_sedimentation")) {
                toggles[i].m_257544_(Tooltip.m_257550_(tr("auto_sedimentation_hint")));
            }
        }
        for (int i = 0; i < 9; ++i) {
            final int slot = i;
            locks[i] = m_142416_(PopupButton.secondary(Component.m_237119_(),
                            b -> send("lock_technique", slot))
                    .bounds(left + 10 + i * 25, top + 191, 23, 16).build());
        }
    }

    private void send(String key, int value) {
        ModNetwork.CHANNEL.sendToServer(new MaidPanelActionPacket(
                menu.entityId, menu.entityUuid, menu.f_38840_, key, "", value));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int bookLeft = (int) (f_96543_ / 2.0f - 101.0f * book.panelScale());
        int bookTop = (int) (f_96544_ / 2.0f - 47.0f * book.panelScale());
        book.m_88315_(g, bookLeft, bookTop, partialTick);
        g.m_280168_().m_85836_();
        // Depth 400 keeps the popup above the book drawn just before it.
        g.m_280168_().m_252880_(0, 0, 400);
        popup(g, left, top, W, H);
        MaidCultivationState s = menu.state();
        boolean[] values = {
                s.autoCultivate(), s.autoCast(), s.autoTechniques(), s.autoConsume(),
                s.autoCombatMedicine(), s.autoFlight(), s.autoSedimentation()
        };
        for (int i = 0; i < KEYS.length; ++i) {
            toggles[i].m_93666_(Component.m_237110_("maid.teldavo_cultivation.panel." + KEYS[i],
                    Component.m_237115_(values[i] ? "options.on" : "options.off")));
        }
        for (int i = 0; i < 9; ++i) {
            // A locked slot reads like "✓ 3" for index 2; the number is 1-based.
            locks[i].m_93666_(Component.m_237113_((s.techniqueLocked(i) ? "✓ " : "") + (i + 1)));
            locks[i].m_257544_(Tooltip.m_257550_(tr("technique_lock_hint")));
        }
        g.m_280614_(f_96547_, tr("consume_hint"), left + 10, top + 160, -10456187, false);
        g.m_280614_(f_96547_, tr("technique_locks"), left + 10, top + 175, -13678493, false);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    @Override
    public void m_86600_() {
        // Closes the container and clears all screens when there is no player, or the open menu is
        // no longer this one or no longer valid.
        if (f_96541_.f_91074_ == null || f_96541_.f_91074_.f_36096_ != menu
                || !menu.m_6875_(f_96541_.f_91074_)) {
            if (f_96541_.f_91074_ != null) {
                f_96541_.f_91074_.m_6915_();
            }
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public void m_7379_() {
        // Returns to the book without closing the container, unlike the tick check.
        f_96541_.m_91152_(book);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
