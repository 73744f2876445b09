/*
 * Client screen that lists transport destinations from a server snapshot and lets the player
 * travel to one, rename one or change page. Each choice goes back to the server as a
 * TransportActionPacket carrying the snapshot's token. A new snapshot with the same token replaces
 * the data in the open screen rather than opening another. The editing field switches both the
 * widgets and the drawing between the destination list and a rename dialog. The submitted flag
 * keeps a travel request from being followed by the close action.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.TransportActionPacket;
import com.teldavo.cultivation.network.TransportScreenPacket;
import com.teldavo.cultivation.transport.TransportDestination;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TransportScreen extends Screen {
    /**
     * Replaced by accept when a refreshed packet with the same token arrives; every action and
     * every drawn row read from it.
     */
    private TransportScreenPacket snapshot;
    /**
     * Non-null while the rename dialog is shown; m_7856_, m_88315_ and m_7379_ all branch on it.
     */
    private TransportDestination editing;
    private EditBox name;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    /**
     * Set once a travel action is sent, so a second travel click is ignored and m_7379_ does not
     * also send action 0.
     */
    private boolean submitted;

    public TransportScreen(TransportScreenPacket snapshot) {
        super(text("title"));
        this.snapshot = snapshot;
    }

    /**
     * Reuses the open TransportScreen only when its token equals the packet's; any other open
     * screen, or one with a different token, is replaced by a new TransportScreen. On reuse an
     * edit in progress is dropped and m_232761_ is called so the buttons match the new entries and
     * page.
     */
    public static void accept(TransportScreenPacket packet) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91080_ instanceof TransportScreen current
                && current.snapshot.token().equals(packet.token())) {
            current.snapshot = packet;
            current.editing = null;
            current.m_232761_();
        } else {
            client.m_91152_(new TransportScreen(packet));
        }
    }

    private static Component text(String key, Object... args) {
        return Component.m_237110_("transport.teldavo_cultivation." + key, args);
    }

    /**
     * Adds an 18-pixel-high button with its own drawing and returns it, so callers can set
     * f_93623_ on the result as the page arrows do; when f_93623_ is false the border, fill and
     * label use the dimmed colours.
     */
    private Button button(Component label, int x, int y, int w, Runnable action) {
        return m_142416_(new Button(x, y, w, 18, label, b -> action.run(),
                supplier -> supplier.get()) {
            @Override
            public void m_87963_(GuiGraphics g, int mx, int my, float tick) {
                int border = !f_93623_ ? 0xff455e57 : m_198029_() ? 0xffe7d4a0 : 0xff8f956c;
                g.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), border);
                g.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + m_5711_() - 1, m_252907_() + m_93694_() - 1,
                        m_198029_() && f_93623_ ? 0xff496c5d : 0xff36554e);
                g.m_280653_(f_96547_, m_6035_(), m_252754_() + m_5711_() / 2, m_252907_() + 5,
                        f_93623_ ? 0xf0ead5 : 0x829a8f);
            }
        });
    }

    @Override
    protected void m_7856_() {
        // The panel is capped at 300 by 210 and kept 6 pixels from each edge, then centred; for
        // example an f_96543_ of 250 gives panelWidth 238 and left (250 - 238) / 2 = 6.
        panelWidth = Math.min(300, f_96543_ - 12);
        panelHeight = Math.min(210, f_96544_ - 12);
        left = (f_96543_ - panelWidth) / 2;
        top = (f_96544_ - panelHeight) / 2;
        // In edit mode only the dialog widgets are added, so the list buttons beneath it cannot be
        // clicked.
        if (editing != null) {
            initEditor();
            return;
        }
        button(Component.m_237113_("×"), left + panelWidth - 22, top + 5, 16, this::m_7379_);
        // The list area leaves 60 pixels for header and footer and is split into six rows; with
        // panelHeight 210 each row is (210 - 60) / 6 = 25 pixels tall.
        int rowHeight = (panelHeight - 60) / 6;
        for (int i = 0; i < snapshot.entries().size(); i++) {
            var entry = snapshot.entries().get(i);
            int row = top + 32 + i * rowHeight;
            button(text("name"), left + panelWidth - 103, row + 3, 44,
                    () -> { editing = entry; m_232761_(); });
            button(text("travel"), left + panelWidth - 55, row + 3, 44, () -> {
                if (submitted) return;
                // action 1: travel to the chosen destination
                send(1, entry.id(), "", snapshot.page());
                // Set before m_7379_ runs so closing does not send action 0 after the travel
                // request.
                submitted = true;
                m_7379_();
            });
        }
        // action 3: switch page
        button(Component.m_237113_("‹"), left + panelWidth / 2 - 60, top + panelHeight - 23, 20,
                () -> send(3, new java.util.UUID(0L, 0L), "",
                        snapshot.page() - 1)).f_93623_ = snapshot.page() > 0;
        // The page arrows send a zero UUID since no destination applies, and the shown page only
        // changes when the server answers through accept. The left arrow is disabled on page 0 and
        // the right arrow on the last page, where page + 1 equals pages.
        button(Component.m_237113_("›"), left + panelWidth / 2 + 40, top + panelHeight - 23, 20,
                () -> send(3, new java.util.UUID(0L, 0L), "",
                        snapshot.page() + 1)).f_93623_ = snapshot.page() + 1 < snapshot.pages();
    }

    /**
     * Places the rename widgets inside the 220 by 98 box that m_88315_ draws at the same centred x
     * and y.
     */
    private void initEditor() {
        int x = f_96543_ / 2 - 110;
        int y = f_96544_ / 2 - 49;
        name = new EditBox(f_96547_, x + 12, y + 35, 196, 18, text("name"));
        name.m_94199_(32);
        name.m_94144_(editing.name());
        m_142416_(name);
        m_264313_(name);
        button(text("save"), x + 112, y + 68, 96, () -> {
            // action 2: rename the edited destination
            send(2, editing.id(), name.m_94155_(), snapshot.page());
            // Returns to the list right after sending; the old name stays listed until a new
            // snapshot arrives.
            editing = null;
            m_232761_();
        });
        button(Component.m_237115_("gui.cancel"), x + 12, y + 68, 92, () -> {
            editing = null;
            m_232761_();
        });
    }

    /**
     * Every action carries the current snapshot's token along with the action code, destination
     * id, text value and page.
     */
    private void send(int action, java.util.UUID id, String value, int page) {
        ModNetwork.CHANNEL.sendToServer(new TransportActionPacket(
                snapshot.token(), action, id, value, page));
    }

    @Override
    public void m_7379_() {
        // Closing while renaming only leaves the dialog; the screen itself stays open.
        if (editing != null) {
            editing = null;
            m_232761_();
            return;
        }
        // Closing without travelling reports action 0 with a zero UUID and page 0.
        if (!submitted) {
            // action 0: screen closed without travelling
            send(0, new java.util.UUID(0L, 0L), "", 0);
        }
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x - 2, y - 2, x + w + 2, y + h + 2, 0x80302012);
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, 0xffa99767);
        g.m_280024_(x, y, x + w, y + h, 0xf51b3938, 0xf512282c);
        g.m_280509_(x + 9, y + 27, x + w - 9, y + 28, 0xff7e987d);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        panel(g, left, top, panelWidth, panelHeight);
        g.m_280056_(f_96547_, f_96547_.m_92834_(f_96539_.getString(), panelWidth - 42),
                left + 12, top + 10, 0xf0dfaa, false);
        // Row geometry must match m_7856_ so the drawn rows line up with their buttons.
        int rowHeight = (panelHeight - 60) / 6;
        for (int i = 0; i < snapshot.entries().size(); i++) {
            var entry = snapshot.entries().get(i);
            int y = top + 32 + i * rowHeight;
            g.m_280509_(left + 9, y, left + panelWidth - 9, y + rowHeight - 1,
                    i % 2 == 0 ? 0xff1c3939 : 0xff193334);
            // Leaves 125 pixels on the right for the two 44-wide row buttons and margins.
            int textWidth = panelWidth - 125;
            g.m_280056_(f_96547_, f_96547_.m_92834_(entry.displayName().getString(), textWidth),
                    left + 15, y + 3, 0xe7e9d8, false);
            // The location line fits only when rows are at least 23 pixels tall; it is drawn at
            // 75% scale, so its width limit is divided by 0.75 to cover the same on-screen width.
            if (rowHeight >= 23) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(left + 15, y + 14, 0);
                g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
                g.m_280056_(f_96547_, f_96547_.m_92834_(entry.location().getString(),
                                (int) (textWidth / 0.75f)), 0, 0, 0xa3beb8, false);
                g.m_280168_().m_85849_();
            }
        }
        if (snapshot.entries().isEmpty()) {
            g.m_280653_(f_96547_, text("empty"), f_96543_ / 2, top + 70, 0xbbd2c6);
        }
        g.m_280653_(f_96547_, text("page", snapshot.page() + 1, snapshot.pages()),
                f_96543_ / 2, top + panelHeight - 18, 0xc7d9c7);
        // In edit mode the list is dimmed and the dialog box is drawn before super.m_88315_, so
        // the dialog's field and buttons land on top of it.
        if (editing != null) {
            g.m_280509_(left, top, left + panelWidth, top + panelHeight, 0xb0102020);
            int x = f_96543_ / 2 - 110;
            int y = f_96544_ / 2 - 49;
            panel(g, x, y, 220, 98);
            g.m_280614_(f_96547_, text("name"), x + 12, y + 10, 0xf0dfaa, false);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (editing == null) {
            for (int i = 0; i < snapshot.entries().size(); i++) {
                int y = top + 32 + i * rowHeight;
                // The hover area ends 108 pixels before the right edge, left of the row buttons,
                // and tooltips are skipped while the dialog covers the list.
                if (mouseX >= left + 9 && mouseX < left + panelWidth - 108
                        && mouseY >= y && mouseY < y + rowHeight) {
                    g.m_280677_(f_96547_, List.of(snapshot.entries().get(i).displayName(),
                            snapshot.entries().get(i).location()), java.util.Optional.empty(),
                            mouseX, mouseY);
                }
            }
        }
    }
}
