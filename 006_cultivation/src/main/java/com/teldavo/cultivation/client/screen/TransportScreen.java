/*
 * Shows one page of transport destinations from a server snapshot and turns each button press into
 * an action packet tagged with that snapshot's token. accept either refreshes an open screen with
 * the same token or opens a new one, so later pages reuse the same screen. The editing field picks
 * the layout: the init method builds row buttons when it is null and the rename editor when it is
 * set, and every change to it is followed by m_232761_ so the widgets are rebuilt to match. Render
 * paints the list, then the editor overlay, using the same geometry as init.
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

/** Paged panel of known transport destinations with travel, rename and forget actions. */
public final class TransportScreen extends StyledPopupScreen {
    /**
     * Latest server data, replaced wholesale by accept; its token ties every outgoing action to
     * this session.
     */
    private TransportScreenPacket snapshot;
    /**
     * Destination being renamed, or null while the list is shown; init, render and the close
     * handler all branch on it.
     */
    private TransportDestination editing;
    private EditBox name;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    /**
     * Set once travel is sent; it blocks a second travel press and stops the close handler from
     * also sending action 0.
     */
    private boolean submitted;

    public TransportScreen(TransportScreenPacket snapshot) {
        super(text("title"));
        this.snapshot = snapshot;
    }

    public static void accept(TransportScreenPacket packet) {
        Minecraft client = Minecraft.m_91087_();
        // A matching token means the packet answers this screen, so it is updated in place and any
        // rename in progress is dropped; another screen or token gets a fresh instance.
        if (client.f_91080_ instanceof TransportScreen current && current.snapshot.token().equals(packet.token())) {
            current.snapshot = packet;
            current.editing = null;
            current.m_232761_();
            return;
        }
        client.m_91152_(new TransportScreen(packet));
    }

    private static Component text(String key, Object... args) {
        return Component.m_237110_("transport.teldavo_cultivation." + key, args);
    }

    private Button button(Component label, int x, int y, int w, Runnable action) {
        // Primary styling is chosen by comparing the label with the travel and save texts, so
        // every other label gets the plain style.
        boolean primary = label.equals(text("travel")) || label.equals(text("save"));
        return m_142416_(new PopupButton(x, y, w, 18, label,
                                         b -> action.run(),
                                         primary));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        panelWidth = Math.min(300, f_96543_ - 12);
        // Height grows by 25 per entry from 76, is kept between 110 and 210, then is fitted to the
        // window: 3 entries give 151, none give 110, six or more give 210.
        panelHeight = Math.min(Math.min(210, Math.max(110, 76 + snapshot.entries().size() * 25)), f_96544_ - 12);
        left = (f_96543_ - panelWidth) / 2;
        top = (f_96544_ - panelHeight) / 2;
        if (editing != null) {
            initEditor();
            return;
        }
        addClose(left, top, panelWidth);
        // Rows share the space between header and pager; 3 entries on a 151-high panel get
        // (151-60)/3 = 30 pixels each. The divisor is at least 1 so an empty list never divides by
        // zero.
        int rowHeight = (panelHeight - 60) / Math.max(1, Math.min(6, snapshot.entries().size()));
        for (int i = 0; i < snapshot.entries().size(); i++) {
            TransportDestination entry = snapshot.entries().get(i);
            int row = top + 32 + i * rowHeight;
            // The three buttons sit 48 apart at fixed offsets from the right edge, which leaves
            // panelWidth-173 for the text drawn in render.
            button(text("forget"), left + panelWidth - 151, row + 3, 44,
                   () -> send(4, entry.id(), "", snapshot.page()));
            button(text("name"), left + panelWidth - 103, row + 3, 44, () -> {
                editing = entry;
                m_232761_();
            });
            button(text("travel"), left + panelWidth - 55, row + 3, 44, () -> {
                if (submitted) {
                    return;
                }
                // submitted is set before closing so the close handler skips the cancel action.
                send(1, entry.id(), "", snapshot.page());
                submitted = true;
                m_7379_();
            });
        }
        button(Component.m_237113_("‹"), left + panelWidth / 2 - 60, top + panelHeight - 23, 20,
               () -> send(3, new UUID(0, 0), "", snapshot.page() - 1)).f_93623_ = snapshot.page() > 0;
        button(Component.m_237113_("›"), left + panelWidth / 2 + 40, top + panelHeight - 23, 20,
               () -> send(3, new UUID(0, 0), "", snapshot.page() + 1)).f_93623_ = snapshot.page() + 1 < snapshot.pages();
    }

    private void initEditor() {
        // Same 220 by 98 box, centred on the window, that render paints behind these widgets;
        // change both together.
        int x = f_96543_ / 2 - 110;
        int y = f_96544_ / 2 - 49;
        addClose(x, y, 220);
        name = new PopupEditBox(f_96547_, x + 12, y + 35, 196, 18, text("name"));
        name.m_94199_(32);
        name.m_94144_(editing.name());
        m_142416_(name);
        m_264313_(name);
        button(text("save"), x + 112, y + 68, 96, () -> {
            // editing is read when Save is pressed, before it is cleared, so the new name goes to
            // the entry that opened the editor.
            send(2, editing.id(), name.m_94155_(), snapshot.page());
            editing = null;
            m_232761_();
        });
        button(Component.m_237115_("gui.cancel"), x + 12, y + 68, 92, () -> {
            editing = null;
            m_232761_();
        });
    }

    private void send(int action, UUID id, String value, int page) {
        ModNetwork.CHANNEL.sendToServer(new TransportActionPacket(snapshot.token(), action, id, value, page));
    }

    @Override
    public void m_7379_() {
        // While renaming, closing only returns to the list and sends nothing to the server.
        if (editing != null) {
            editing = null;
            m_232761_();
            return;
        }
        // Action 0 reports a close without travel; after travel was sent it is suppressed.
        if (!submitted) {
            send(0, new UUID(0, 0), "", 0);
        }
        super.m_7379_();
    }

    @Override public boolean m_7043_() { return false; }

    private void panel(GuiGraphics graphics, int x, int y, int w, int h) {
        UnifiedPopupStyle.panel(graphics, x, y, w, h);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        panel(graphics, left, top, panelWidth, panelHeight);
        UnifiedPopupStyle.header(graphics, f_96547_, f_96539_, left, top, panelWidth);
        // Must match the row height computed in init so the text lines up with the row buttons.
        int rowHeight = (panelHeight - 60) / Math.max(1, Math.min(6, snapshot.entries().size()));
        for (int i = 0; i < snapshot.entries().size(); i++) {
            TransportDestination entry = snapshot.entries().get(i);
            int y = top + 32 + i * rowHeight;
            UnifiedPopupStyle.card(graphics, left + 9, y, panelWidth - 18, rowHeight - 1, false);
            int textWidth = panelWidth - 173;
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(entry.displayName().getString(), textWidth),
                               left + 15, y + 3, 0xFF2F4863, false);
            // The location line is drawn at 0.75 scale only when a row is at least 23 tall; the
            // trim width is divided by 0.75 so on a 300-wide panel the scaled text spans the same
            // 127 pixels as the name.
            if (rowHeight >= 23) {
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(left + 15, y + 14, 0);
                graphics.m_280168_().m_85841_(0.75F, 0.75F, 1);
                graphics.m_280056_(f_96547_, f_96547_.m_92834_(entry.location().getString(), (int) (textWidth / 0.75F)),
                                   0, 0, 0xFF607385, false);
                graphics.m_280168_().m_85849_();
            }
        }
        if (snapshot.entries().isEmpty()) {
            graphics.m_280653_(f_96547_, text("empty"), f_96543_ / 2, top + 70, 0xFF607385);
        }
        graphics.m_280653_(f_96547_, text("page", snapshot.page() + 1, snapshot.pages()),
                           f_96543_ / 2, top + panelHeight - 18, 0xFF2F4863);
        if (editing != null) {
            // Dims the list so the editor box stands out; the superclass call below paints the
            // widgets afterwards, keeping the edit box and buttons on top.
            graphics.m_280509_(left, top, left + panelWidth, top + panelHeight, 0xB0102020);
            int x = f_96543_ / 2 - 110;
            int y = f_96544_ / 2 - 49;
            panel(graphics, x, y, 220, 98);
            UnifiedPopupStyle.header(graphics, f_96547_, text("name"), x, y, 220);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (editing == null) {
            for (int i = 0; i < snapshot.entries().size(); i++) {
                int y = top + 32 + i * rowHeight;
                // The tooltip area stops 5 pixels short of the first button at panelWidth-151, so
                // hovering a button shows no destination tooltip.
                if (mouseX >= left + 9 && mouseX < left + panelWidth - 156
                    && mouseY >= y && mouseY < y + rowHeight) {
                    graphics.m_280677_(f_96541_.f_91062_,
                                       List.of(snapshot.entries().get(i).displayName(),
                                               snapshot.entries().get(i).location()),
                                       Optional.empty(), mouseX, mouseY);
                }
            }
        }
    }
}
