/*
 * Shows a popup panel that lists maids from a server snapshot four per page, lets the player pick
 * one maid or the ALL target, and sends order packets for that target. open checks the main-hand
 * item before creating the screen, and the constructor takes the first selection from the
 * snapshot. m_7856_ builds the widgets from page and selected, so select and the page arrows
 * change that state and then call m_232761_. Rendering draws the panel, the current target and a
 * page counter before calling the superclass.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.screen.StyledPopupScreen;
import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.compat.maid.MaidCommands;
import com.teldavo.cultivation.item.MaidCommandBannerItem;
import com.teldavo.cultivation.network.MaidCommandPacket;
import com.teldavo.cultivation.network.MaidCommandSnapshotPacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** 女仆指令谕令 GUI：分页列出女仆（每页 4 个），选择目标后下达指令。 */
public final class MaidCommandScreen extends StyledPopupScreen {
    /**
     * Panel size in pixels; layout and render both centre the panel by taking half of it from half
     * the screen size.
     */
    public static final int PANEL_WIDTH = 232;
    public static final int PANEL_HEIGHT = 182;
    /**
     * Maids per page; the row range, the last page index and the page counter all derive from it.
     */
    private static final int ROSTER_PAGE = 4;
    /**
     * Roster and initial selection sent by the server; it is never replaced, so paging and picking
     * only change the two fields below.
     */
    private final MaidCommandSnapshotPacket snapshot;
    /**
     * Either a maid id or MaidCommands.ALL; layout and render call equals on it, so a null
     * selection in the snapshot would throw.
     */
    private UUID selected;
    /**
     * Zero-based page index, kept between 0 and the last page by the arrow buttons.
     */
    private int page;

    public MaidCommandScreen(MaidCommandSnapshotPacket snapshot) {
        super(Component.m_237115_("item.teldavo_cultivation.maid_command_banner"));
        this.snapshot = snapshot;
        this.selected = snapshot.selected();
    }

    /** 仅在玩家主手持有谕令时打开。 */
    public static void open(MaidCommandSnapshotPacket snapshot) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns without opening when there is no local player or the main-hand item is not a
        // MaidCommandBannerItem.
        if (minecraft.f_91074_ == null || !(minecraft.f_91074_.m_21205_().m_41720_()
                instanceof MaidCommandBannerItem)) return;
        minecraft.m_91152_(new MaidCommandScreen(snapshot));
    }

    @Override protected void m_7856_() {
        super.m_7856_();
        // Centres the panel, e.g. a 400-pixel-wide screen gives left = 200 - 116 = 84.
        int left = f_96543_ / 2 - PANEL_WIDTH / 2, top = f_96544_ / 2 - PANEL_HEIGHT / 2;
        addClose(left, top, PANEL_WIDTH);
        m_142416_(PopupButton.secondary(Component.m_237115_("maid.command.all"),
                button -> select(MaidCommands.ALL)).bounds(left + 8, top + 40, 112, 18).build());
        // Rows cover indices start to start + 3, clipped to the roster size; with 6 maids, page 1
        // shows indices 4 and 5 only.
        int start = page * ROSTER_PAGE;
        for (int i = start; i < Math.min(snapshot.entries().size(), start + ROSTER_PAGE); i++) {
            MaidCommandSnapshotPacket.Entry entry = snapshot.entries().get(i);
            // The selected maid gets a diamond prefix, and the label is then cut to fit 102
            // pixels.
            Component label = fit(Component.m_237113_(selected.equals(entry.id()) ? "◆ " : "").m_7220_(entry.name()), 102);
            m_142416_(PopupButton.secondary(label, button -> select(entry.id()))
                    .tooltip(Tooltip.m_257550_(entry.name().m_6881_().m_130946_("\n").m_7220_(entry.order().title())))
                    .bounds(left + 8, top + 62 + (i - start) * 22, 112, 18).build());
        }
        // Paging arrows appear only when the roster needs more than one page.
        if (snapshot.entries().size() > ROSTER_PAGE) {
            m_142416_(PopupButton.secondary(Component.m_237113_("‹"), button -> { page = Math.max(0, page - 1); m_232761_(); })
                    .bounds(left + 8, top + 158, 24, 16).build());
            m_142416_(PopupButton.secondary(Component.m_237113_("›"), button -> {
                // Last page index: 9 maids give (9 - 1) / 4 = 2.
                int last = (snapshot.entries().size() - 1) / ROSTER_PAGE;
                page = Math.min(last, page + 1); m_232761_(); }).bounds(left + 96, top + 158, 24, 16).build());
        }
        int index = 0;
        // Order buttons come in this fixed order, stacked 23 pixels apart in the right column.
        for (MaidCommands.Order order : new MaidCommands.Order[] {MaidCommands.Order.STAY,
                MaidCommands.Order.FOLLOW, MaidCommands.Order.PATROL, MaidCommands.Order.MEDITATE,
                MaidCommands.Order.NATIVE}) {
            // The lambda reads selected when clicked, so each order goes to whatever target is
            // selected at that moment.
            var button = m_142416_(PopupButton.primary(order.title(), b -> ModNetwork.CHANNEL.sendToServer(
                    new MaidCommandPacket(selected, order, false)))
                    .bounds(left + 126, top + 40 + index++ * 23, 98, 19).build());
            // f_93623_ is false when the snapshot has no entries, so order buttons depend on a
            // non-empty roster.
            button.f_93623_ = !snapshot.entries().isEmpty();
        }
        m_142416_(PopupButton.primary(Component.m_237115_("gui.done"), button -> m_7379_())
                .bounds(left + 150, top + 158, 74, 16).build());
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int left = f_96543_ / 2 - PANEL_WIDTH / 2, top = f_96544_ / 2 - PANEL_HEIGHT / 2;
        popup(graphics, left, top, PANEL_WIDTH, PANEL_HEIGHT);
        // Shows the ALL label, the matching maid's name, or a dash when the selected id is not in
        // the roster.
        Component target = selected.equals(MaidCommands.ALL) ? Component.m_237115_("maid.command.all") :
                snapshot.entries().stream().filter(entry -> entry.id().equals(selected)).map(MaidCommandSnapshotPacket.Entry::name)
                .findFirst().orElse(Component.m_237113_("—"));
        graphics.m_280614_(f_96547_, fit(Component.m_237110_("maid.command.selection", target), PANEL_WIDTH - 16), left + 8,
                top + 26, 0xFF2F4863, false);
        if (snapshot.entries().isEmpty()) graphics.m_280554_(f_96547_, Component.m_237115_("maid.command.empty"),
                left + 10, top + 76, 108, 0xFF607385);
        if (snapshot.entries().size() > ROSTER_PAGE) {
            // Page count rounds up: 9 maids give (9 + 3) / 4 = 3, shown as "1/3" on the first
            // page.
            int maxPage = (snapshot.entries().size() + ROSTER_PAGE - 1) / ROSTER_PAGE;
            graphics.m_280137_(f_96547_, (page + 1) + "/" + maxPage, left + 64, top + 162, 0xFF607385);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Unlike the order buttons, selection sends the four-argument MaidCommandPacket with
     * Order.NATIVE and a trailing true, then lays the widgets out again so the diamond moves.
     */
    private void select(UUID id) { selected = id; ModNetwork.CHANNEL.sendToServer(new MaidCommandPacket(id,
            MaidCommands.Order.NATIVE, false, true)); m_232761_(); }

    /**
     * Returns the text unchanged if it fits; otherwise it rebuilds it as plain text cut to the
     * width minus the ellipsis and then appends "…", so styling is lost.
     */
    private Component fit(Component text, int width) {
        return f_96547_.m_92852_(text) <= width ? text : Component.m_237113_(f_96547_.m_92834_(text.getString(), width
                - f_96547_.m_92895_("…")) + "…");
    }

    @Override public boolean m_7043_() { return false; }
}
