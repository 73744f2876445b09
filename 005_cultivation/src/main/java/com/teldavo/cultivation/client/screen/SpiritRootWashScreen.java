/*
 * Client-side modal for a spirit root wash offer: receive either answers an offer with no rows at
 * once with element -1 or opens this screen, which shows one clickable card per packet row and a
 * countdown taken from the packet's TTL. Clicking a card sets selected and enables the confirm
 * button; confirm sends that row's element with the offer's nonce, while the X, cancel, expiry and
 * removal send -1. The answered flag lets each screen send at most one SpiritRootWashPacket, and
 * receive sets it on a screen being replaced so only the newest nonce gets an answer.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.OpenSpiritRootWashPacket;
import com.teldavo.cultivation.network.SpiritRootWashPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * The wash prompt: a centred modal showing the current root and one reroll result
 * per rollable element. Pick one to replace, or X to keep everything. When nothing can be replaced the
 * "keep everything" answer is sent at once — the player is never shown a screen with no choice in it.
 */
@OnlyIn(Dist.CLIENT)
public class SpiritRootWashScreen extends StyledPopupScreen {
    // ── Layout ─────────────────────────────
    static final int PANEL_WIDTH = 280;
    /**
     * Cards are laid out with a pitch of 32 (CARD_HEIGHT plus CARD_GAP), written as a literal in
     * panelHeight, cardTop and the footer position, so changing either constant alone leaves those
     * out of step.
     */
    static final int TITLE_BAR = 24;
    static final int ROWS_TOP = 40;
    static final int CARD_HEIGHT = 28;
    static final int CARD_GAP = 4;
    static final int FOOTER = 46;
    static final int SWATCH = 12;

    static final int SUBTITLE_TEXT = 0xFF607385;
    static final int LABEL_INK = 0x002F4863;
    static final int VALUE_INK = 0x002F4863;
    static final int ARROW_INK = 0x001F7F8C;
    static final int WARNING_TEXT = 0xFF8A542F;

    private final OpenSpiritRootWashPacket packet;
    /**
     * Index into packet.rows(), or -1 while no card is chosen; confirm stays inactive while it is
     * -1.
     */
    private int selected;
    private int ticksLeft;
    private boolean answered;
    private Button confirm;

    public SpiritRootWashScreen(OpenSpiritRootWashPacket packet) {
        super(Component.m_237115_("screen.teldavo_cultivation.spirit_root_wash.title"));
        this.packet = packet;
        // A single row can be taken for granted; several always ask.
        this.selected = packet.rows().size() == 1 ? 0 : -1;
        // A TTL of zero or less becomes 1, so the offer expires on the first tick decrement.
        this.ticksLeft = Math.max(1, packet.ttlTicks());
    }

    /** Shows the prompt, or answers "keep everything" when there is nothing to choose. */
    public static void receive(OpenSpiritRootWashPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof SpiritRootWashScreen stale) {
            stale.answered = true; // replaced without sending an answer for its nonce
        }
        // With no rows the reply is sent before any screen is built, and a wash screen already
        // showing is closed; any other screen is left as it is.
        if (packet.rows().isEmpty()) {
            ModNetwork.CHANNEL.sendToServer(new SpiritRootWashPacket(packet.nonce(), -1));
            if (mc.f_91080_ instanceof SpiritRootWashScreen) {
                mc.m_91152_(null);
            }
            return;
        }
        mc.m_91152_(new SpiritRootWashScreen(packet));
    }

    static int panelHeight(int rows) {
        // Example with 3 rows: 24 + 16 + 96 - 4 + 46 = 178, since the last card has no gap below
        // it.
        return TITLE_BAR + 16 + rows * 32 - CARD_GAP + FOOTER;
    }

    private int left() {
        return (this.f_96543_ - PANEL_WIDTH) / 2;
    }

    private int top() {
        return (this.f_96544_ - panelHeight(packet.rows().size())) / 2;
    }

    private int cardTop(int index) {
        return top() + TITLE_BAR + 16 + index * 32;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Runs after the super call, which swaps in the popup body font that all later measuring
        // and drawing use.
        addClose(left(), top(), PANEL_WIDTH);

        int rows = packet.rows().size();
        // The buttons sit 28 above the panel bottom; with 3 rows that is 150, so the 20-high
        // buttons end 8 pixels above the 178 bottom.
        int baseY = top() + panelHeight(rows) - 28;
        int buttonWidth = 96;
        int gap = 12;
        // Centres two 96-wide buttons plus a 12 gap: (280 - 204) / 2 puts the first 38 pixels in
        // from the panel edge.
        int xStart = left() + (PANEL_WIDTH - buttonWidth * 2 - gap) / 2;

        confirm = m_142416_(PopupButton.primary(
                Component.m_237115_("screen.teldavo_cultivation.spirit_root_wash.confirm"),
                b -> answer(selected)
        ).bounds(xStart, baseY, buttonWidth, 20).build());
        m_142416_(PopupButton.secondary(
                Component.m_237115_("screen.teldavo_cultivation.spirit_root_wash.cancel"),
                b -> m_7379_()
        ).bounds(xStart + buttonWidth + gap, baseY, buttonWidth, 20).build());
        // Only a single-row offer starts with a selection, so only then is confirm usable before
        // any click.
        confirm.f_93623_ = selected >= 0;
    }

    private void answer(int rowIndex) {
        // The first answer wins, so confirm, the X, expiry and removal cannot send a second packet
        // for the same nonce.
        if (answered) {
            return;
        }
        answered = true;
        // An index outside the rows, such as -1, maps to element -1, the keep-everything answer.
        int element = (rowIndex >= 0 && rowIndex < packet.rows().size())
                ? packet.rows().get(rowIndex).element()
                : -1;
        ModNetwork.CHANNEL.sendToServer(new SpiritRootWashPacket(packet.nonce(), element));
        // Closes only while this screen is still current, so an answer cannot close a screen that
        // replaced it.
        if (f_96541_ != null && f_96541_.f_91080_ == this) {
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public void m_7379_() {
        answer(-1); // the X keeps everything, and so does walking away
    }

    @Override
    public void m_7861_() {
        // Catches removal by any route that did not answer first; receive sets answered on a
        // replaced screen so this stays silent for it.
        if (!answered) {
            answered = true;
            ModNetwork.CHANNEL.sendToServer(new SpiritRootWashPacket(packet.nonce(), -1));
        }
        super.m_7861_();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Once the offer expires, answer "keep everything".
        if (--ticksLeft <= 0) {
            m_7379_();
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Left clicks on a card are consumed here before the buttons see them; clicks
            // elsewhere fall through to super.
            int hit = cardAt(mouseX, mouseY);
            if (hit >= 0) {
                selected = hit;
                // confirm is null until the widget setup has run.
                if (confirm != null) {
                    confirm.f_93623_ = true;
                }
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private int cardAt(double mouseX, double mouseY) {
        int x = left() + 10;
        int w = PANEL_WIDTH - 20;
        // Cards are 260 wide and 28 high, starting 10 in from the panel edge; a point in the
        // 4-pixel gap between cards matches none and gives -1.
        for (int i = 0; i < packet.rows().size(); i++) {
            int y = cardTop(i);
            if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + CARD_HEIGHT) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        m_280273_(gfx);
        int x = left();
        int y = top();
        int rows = packet.rows().size();
        int height = panelHeight(rows);

        UnifiedPopupStyle.panel(gfx, x, y, PANEL_WIDTH, height);
        UnifiedPopupStyle.mainTitle(gfx, f_96547_, f_96539_, x + 7, y + 7, 195);

        Component subtitle = Component.m_237110_(
                "screen.teldavo_cultivation.spirit_root_wash.subtitle",
                Component.m_237113_(packet.currentRoot().getString()));
        drawCentered(gfx, subtitle, x + PANEL_WIDTH / 2, y + TITLE_BAR + 6, PANEL_WIDTH - 16, SUBTITLE_TEXT);

        int hovered = cardAt(mouseX, mouseY);
        for (int i = 0; i < rows; i++) {
            OpenSpiritRootWashPacket.Row row = packet.rows().get(i);
            int cx = x + 10;
            int cy = cardTop(i);
            int cw = PANEL_WIDTH - 20;
            boolean chosen = i == selected;
            UnifiedPopupStyle.card(gfx, cx, cy, cw, CARD_HEIGHT, chosen || i == hovered);

            int swatchX = cx + 8;
            int swatchY = cy + 8;
            gfx.m_280509_(swatchX - 1, swatchY - 1, swatchX + SWATCH + 1, swatchY + SWATCH + 1, 0xFF3A2E22);
            // Alpha is forced opaque and only the low 24 bits of row.rgb are kept, drawn inside a
            // one-pixel border.
            gfx.m_280509_(swatchX, swatchY, swatchX + SWATCH, swatchY + SWATCH, 0xFF000000 | (row.rgb() & 0xFFFFFF));

            int textX = swatchX + SWATCH + 7;
            Component label = Component.m_237110_(
                    "screen.teldavo_cultivation.spirit_root_wash.row",
                    row.elementName()).m_130938_(s -> s.m_131136_(false));
            gfx.m_280614_(f_96547_, label, textX, cy + 4, LABEL_INK, false);

            Component result = Component.m_237119_()
                    .m_7220_(Component.m_237113_("\u2192  ").m_130938_(s -> s.m_178520_(ARROW_INK)))
                    .m_7220_(row.result());
            // The result is clipped at 6 pixels short of the card's right edge: textX is 37 in
            // from the panel, so the width is 264 - 37 = 227.
            drawClipped(gfx, result, textX, cy + 17, cx + cw - 6 - textX, VALUE_INK);
        }

        // This is the bottom of the last card plus 5, the same sum as panelHeight without the
        // footer; with 3 rows it is 137 below the panel top.
        int footerTop = y + TITLE_BAR + 16 + rows * 32 - 4 + 5;
        drawCentered(gfx, Component.m_237115_("screen.teldavo_cultivation.spirit_root_wash.warning"),
                x + PANEL_WIDTH / 2, footerTop, PANEL_WIDTH - 16, WARNING_TEXT);

        Component expires = Component.m_237110_(
                "screen.teldavo_cultivation.spirit_root_wash.expires", Math.max(0, (ticksLeft + 19) / 20));
        String expiresText = expires.getString();
        // Right-aligned to end 27 pixels inside the panel edge, clear of the close button placed
        // 19 in from that edge.
        gfx.m_280056_(f_96547_, expiresText, x + PANEL_WIDTH - 7 - 20 - f_96547_.m_92895_(expiresText), y + 8,
                SUBTITLE_TEXT, false);

        super.m_88315_(gfx, mouseX, mouseY, partialTick);
    }

    private void drawCentered(GuiGraphics gfx, Component text, int centerX, int y, int maxWidth, int color) {
        // Text is wrapped to maxWidth but only the first line is drawn, so longer text is cut at a
        // word break instead of spilling down.
        var lines = f_96547_.m_92923_(text, maxWidth);
        if (lines.isEmpty()) {
            return;
        }
        var line = lines.get(0);
        gfx.m_280649_(f_96547_, line, centerX - f_96547_.m_92724_(line) / 2, y, color, false);
    }

    private void drawClipped(GuiGraphics gfx, Component text, int x, int y, int maxWidth, int color) {
        if (f_96547_.m_92852_(text) <= maxWidth) {
            gfx.m_280614_(f_96547_, text, x, y, color, false);
            return;
        }
        // The cut leaves room for the ellipsis width, so the text plus "…" still fits within
        // maxWidth.
        FormattedText clipped = f_96547_.m_92854_(text, maxWidth - f_96547_.m_92895_("…"));
        gfx.m_280649_(f_96547_, Language.m_128107_().m_5536_(FormattedText.m_130773_(clipped, FormattedText.m_130775_("…"))),
                x, y, color, false);
    }
}
