/*
 * Shows a client popup that lists transport destinations from a server snapshot packet, with a
 * rename button and a travel button for each entry plus page arrows. The static accept method
 * either swaps the new snapshot into an open screen whose token matches or opens a fresh screen.
 * Each user action sends a TransportActionPacket carrying the snapshot token; the page arrows only
 * send a request and never change the shown page themselves. The editing field switches between
 * list mode and a rename dialog, and submitted keeps a travel request from being followed by a
 * close request. m_7856_ lays out the buttons, and the render method recomputes the same row
 * geometry so the cards line up with them.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.client.screen.widget.PopupEditBox;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.TransportActionPacket;
import com.teldavo.cultivation.network.TransportScreenPacket;
import com.teldavo.cultivation.transport.TransportDestination;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class TransportScreen extends StyledPopupScreen {
    private TransportScreenPacket snapshot;
    private TransportDestination editing;
    private EditBox name;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private boolean submitted;

    public TransportScreen(TransportScreenPacket snapshot) {
        super(text("title"));
        this.snapshot = snapshot;
    }

    public static void accept(TransportScreenPacket packet) {
        Minecraft client = Minecraft.m_91087_();
        // A matching token means the snapshot belongs to the same session, so the open screen is
        // reused and any half-finished rename is dropped; any other screen or token opens a new
        // instance.
        if (client.f_91080_ instanceof TransportScreen current && current.snapshot.token().equals(packet.token())) {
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

    private Button button(Component label, int x, int y, int w, Runnable action) {
        // The primary look is chosen by comparing the label with the travel and save texts, so
        // only those two buttons get it.
        boolean primary = label.equals(text("travel")) || label.equals(text("save"));
        return m_142416_(new PopupButton(x, y, w, 18, label, b -> action.run(), primary));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        panelWidth = Math.min(300, f_96543_ - 12);
        // Height grows by 25 per entry and is clamped to 110..210, then to the window: 3 entries
        // give 76 + 75 = 151, and 0 entries give 76, which is raised to 110.
        panelHeight = Math.min(Math.min(210, Math.max(110, 76 + snapshot.entries().size() * 25)), f_96544_ - 12);
        left = (f_96543_ - panelWidth) / 2;
        top = (f_96544_ - panelHeight) / 2;
        if (editing != null) {
            initEditor();
            return;
        }
        addClose(left, top, panelWidth);
        // Dividing by at least 1 avoids a zero divisor on an empty page; with 3 entries and height
        // 151 each row is (151 - 60) / 3 = 30 pixels tall.
        int rowHeight = (panelHeight - 60) / Math.max(1, Math.min(6, snapshot.entries().size()));
        for (int i = 0; i < snapshot.entries().size(); i++) {
            TransportDestination entry = snapshot.entries().get(i);
            int row = top + 32 + i * rowHeight;
            button(text("name"), left + panelWidth - 103, row + 3, 44, () -> {
                editing = entry;
                m_232761_();
            });
            button(text("travel"), left + panelWidth - 55, row + 3, 44, () -> {
                // A second click is ignored, so only one travel request is sent, and m_7379_ sees
                // the flag and skips sending action 0.
                if (submitted) return;
                send(1, entry.id(), "", snapshot.page());
                submitted = true;
                m_7379_();
            });
        }
        button(Component.m_237113_("\u2039"), left + panelWidth / 2 - 60, top + panelHeight - 23, 20,
                () -> send(3, new UUID(0, 0), "", snapshot.page() - 1)).f_93623_ = snapshot.page() > 0;
        button(Component.m_237113_("\u203a"), left + panelWidth / 2 + 40, top + panelHeight - 23, 20,
                () -> send(3, new UUID(0, 0), "", snapshot.page() + 1)).f_93623_ = snapshot.page() + 1 < snapshot.pages();
    }

    private void initEditor() {
        // These are the same 220 by 98 centred coordinates that the render method uses for the
        // editor panel, so the widgets sit inside it.
        int x = f_96543_ / 2 - 110, y = f_96544_ / 2 - 49;
        addClose(x, y, 220);
        name = new PopupEditBox(f_96547_, x + 12, y + 35, 196, 18, text("name"));
        // Names are capped at 32 characters and the box starts with the entry's current name.
        name.m_94199_(32);
        name.m_94144_(editing.name());
        m_142416_(name);
        m_264313_(name);
        button(text("save"), x + 112, y + 68, 96, () -> {
            send(2, editing.id(), name.m_94155_(), snapshot.page());
            editing = null;
            m_232761_();
        });
        button(Component.m_237115_("gui.cancel"), x + 12, y + 68, 92, () -> {
            editing = null;
            m_232761_();
        });
    }

    // action: 0 close, 1 travel, 2 rename, 3 change page
    private void send(int action, UUID id, String value, int page) {
        // The nil UUID is passed wherever no entry applies, as for close and page change.
        ModNetwork.CHANNEL.sendToServer(new TransportActionPacket(snapshot.token(), action, id, value, page));
    }

    @Override
    public void m_7379_() {
        // While the rename dialog is open, closing only returns to the list and sends nothing.
        if (editing != null) {
            editing = null;
            m_232761_();
            return;
        }
        if (!submitted) send(0, new UUID(0, 0), "", 0);
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void panel(GuiGraphics g, int x, int y, int w, int h) {
        UnifiedPopupStyle.panel(g, x, y, w, h);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        panel(g, left, top, panelWidth, panelHeight);
        UnifiedPopupStyle.header(g, f_96547_, f_96539_, left, top, panelWidth);
        int rowHeight = (panelHeight - 60) / Math.max(1, Math.min(6, snapshot.entries().size()));
        for (int i = 0; i < snapshot.entries().size(); i++) {
            TransportDestination entry = snapshot.entries().get(i);
            int y = top + 32 + i * rowHeight;
            UnifiedPopupStyle.card(g, left + 9, y, panelWidth - 18, rowHeight - 1, false);
            // 125 pixels are kept free on the right for the two buttons; the name is trimmed to
            // fit the rest.
            int textWidth = panelWidth - 125;
            g.m_280056_(f_96547_, f_96547_.m_92834_(entry.displayName().getString(), textWidth), left + 15, y + 3, 0xFF2F4863, false);
            // The location line only appears when a row is at least 23 pixels tall.
            if (rowHeight >= 23) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(left + 15, y + 14, 0);
                g.m_280168_().m_85841_(0.75F, 0.75F, 1);
                // Text here is drawn at 0.75 scale, so the width limit is divided by 0.75 to keep
                // the same on-screen width: 175 becomes 233.
                g.m_280056_(f_96547_, f_96547_.m_92834_(entry.location().getString(), (int) (textWidth / 0.75F)), 0, 0, 0xFF607385, false);
                g.m_280168_().m_85849_();
            }
        }
        if (snapshot.entries().isEmpty()) g.m_280653_(f_96547_, text("empty"), f_96543_ / 2, top + 70, 0xFF607385);
        g.m_280653_(f_96547_, text("page", snapshot.page() + 1, snapshot.pages()), f_96543_ / 2, top + panelHeight - 18, 0xFF2F4863);
        // While editing, the list is darkened and the rename panel is drawn over it.
        if (editing != null) {
            g.m_280509_(left, top, left + panelWidth, top + panelHeight, 0xB0102020);
            int x = f_96543_ / 2 - 110, y = f_96544_ / 2 - 49;
            panel(g, x, y, 220, 98);
            UnifiedPopupStyle.header(g, f_96547_, text("name"), x, y, 220);
        }
        // Called after the panel and rows, so whatever it draws lands on top of them.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (editing == null) for (int i = 0; i < snapshot.entries().size(); i++) {
            int y = top + 32 + i * rowHeight;
            // The hover area stops 108 pixels from the right edge, where the buttons start, so the
            // tooltip shows the full name and location only over the text part of a row.
            if (mouseX >= left + 9 && mouseX < left + panelWidth - 108 && mouseY >= y && mouseY < y + rowHeight)
                g.m_280677_(f_96541_.f_91062_, List.of(snapshot.entries().get(i).displayName(),
                        snapshot.entries().get(i).location()), Optional.empty(), mouseX, mouseY);
        }
    }
}
