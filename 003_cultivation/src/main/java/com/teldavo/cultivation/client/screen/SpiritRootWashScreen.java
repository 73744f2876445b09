/*
 * Shows a modal choice panel for a spirit-root wash offer received from the server and reports
 * exactly one answer back, tagged with the offer's nonce. receive() opens the screen, or declines
 * at once when there are no rows. Every exit path goes through the shared answered flag: confirm,
 * cancel, Escape, the tick countdown and removal by another screen all send at most one
 * SpiritRootWashPacket. Layout helpers (panelHeight, left, top, cardTop) are the single source of
 * geometry for init, hit-testing and drawing, so changing a constant moves all three together.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.OpenSpiritRootWashPacket;
import com.teldavo.cultivation.network.SpiritRootWashPacket;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public class SpiritRootWashScreen extends Screen {
    static final int PANEL_WIDTH = 280;
    static final int TITLE_BAR = 24;
    static final int ROWS_TOP = 44;
    static final int CARD_HEIGHT = 30;
    static final int CARD_GAP = 4;
    static final int FOOTER = 52;
    static final int COUNTDOWN_RESERVE = 40;
    static final int SWATCH = 12;

    static final int FRAME = 0xFF0E2A30;
    static final int FRAME_INNER = 0xFF5FB8C4;
    static final int BODY = 0xFF1B4A52;
    static final int TITLE_BG = 0xFF0F3238;
    static final int TITLE_TEXT = 0xFFF3FBFC;
    static final int SUBTITLE_TEXT = 0xFFBFE6EA;
    static final int CARD = 0xFFF3E7CD;
    static final int CARD_HOVER = 0xFFFFF4DC;
    static final int CARD_SELECTED_EDGE = 0xFF34C6D8;
    static final int CARD_EDGE = 0xFFB08A5A;
    static final int LABEL_INK = 0x1F4B52;
    static final int VALUE_INK = 0x5A4632;
    static final int ARROW_INK = 0x1F7F8C;
    static final int WARNING_TEXT = 0xFFF0D08C;

    /**
     * Offer data from the server; its row list fixes how many cards are shown and is read on every
     * layout call.
     */
    private final com.teldavo.cultivation.network.OpenSpiritRootWashPacket packet;
    /**
     * Index of the chosen card, or -1 for none; the confirm button stays inactive while it is -1.
     */
    private int selected;
    /**
     * Remaining lifetime in client ticks; counted down in the tick method and shown rounded up to
     * seconds.
     */
    private int ticksLeft;
    /**
     * Set before any reply is sent so later paths (tick, removal, a second click) never send a
     * second reply.
     */
    private boolean answered;
    private Button confirm;

    public SpiritRootWashScreen(com.teldavo.cultivation.network.OpenSpiritRootWashPacket packet) {
        super(Component.m_237115_("screen.teldavo_cultivation.spirit_root_wash.title"));
        this.packet = packet;
        // A lone option is preselected so confirm is usable at once; with several options the
        // player must pick one.
        this.selected = packet.rows().size() == 1 ? 0 : -1;
        // Clamped to at least 1, so a zero or negative lifetime still closes the screen on its
        // first tick rather than never.
        this.ticksLeft = Math.max(1, packet.ttlTicks());
    }

    public static void receive(com.teldavo.cultivation.network.OpenSpiritRootWashPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The screen being replaced must not send its own cancel when it is removed.
        if (minecraft.f_91080_ instanceof SpiritRootWashScreen current) {
            // Marking it answered here means its removal hook, which runs when the new screen
            // replaces it, skips the automatic decline.
            current.answered = true;
        }
        // Nothing to choose from: decline right away.
        if (packet.rows().isEmpty()) {
            ModNetwork.CHANNEL.sendToServer(new com.teldavo.cultivation.network.SpiritRootWashPacket(packet.nonce(), -1));
            // Only a wash screen is closed; any other open screen is left in place.
            if (minecraft.f_91080_ instanceof SpiritRootWashScreen) {
                minecraft.m_91152_(null);
            }
            return;
        }
        minecraft.m_91152_(new SpiritRootWashScreen(packet));
    }

    /**
     * Rows stack with a gap between cards but not after the last. Example for 3 rows: 44 + 3*34 -
     * 4 + 52 = 194.
     */
    static int panelHeight(int rowCount) {
        return ROWS_TOP + rowCount * (CARD_HEIGHT + CARD_GAP) - CARD_GAP + FOOTER;
    }

    private int left() {
        return (f_96543_ - PANEL_WIDTH) / 2;
    }

    private int top() {
        return (f_96544_ - panelHeight(packet.rows().size())) / 2;
    }

    private int cardTop(int index) {
        return top() + ROWS_TOP + index * (CARD_HEIGHT + CARD_GAP);
    }

    @Override
    protected void m_7856_() {
        // Buttons sit 28 px above the panel bottom, leaving 8 px under their 20 px height. The two
        // 96 px buttons plus a 12 px gap are centred: startX = left + (280 - 204) / 2 = left + 38.
        int buttonTop = top() + panelHeight(packet.rows().size()) - 28;
        int buttonWidth = 96;
        int gap = 12;
        int startX = left() + (PANEL_WIDTH - buttonWidth * 2 - gap) / 2;
        this.confirm = m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.teldavo_cultivation.spirit_root_wash.confirm"),
                        button -> answer(selected))
                .m_252987_(startX, buttonTop, buttonWidth, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.teldavo_cultivation.spirit_root_wash.cancel"),
                        button -> m_7379_())
                .m_252987_(startX + buttonWidth + gap, buttonTop, buttonWidth, 20)
                .m_253136_());
        // Set after creating the button because the constructor may already have preselected a
        // single row.
        confirm.f_93623_ = selected >= 0;
    }

    private void answer(int slot) {
        if (answered) {
            return;
        }
        answered = true;
        // A slot outside the row list, including -1 from cancel, maps to element -1, which is sent
        // as a decline.
        int element = slot >= 0 && slot < packet.rows().size() ? packet.rows().get(slot).element() : -1;
        ModNetwork.CHANNEL.sendToServer(new com.teldavo.cultivation.network.SpiritRootWashPacket(packet.nonce(), element));
        // Only closes the screen if it is still the current one, so an answer arriving after
        // another screen took over does not close that screen.
        if (f_96541_ != null && f_96541_.f_91080_ == this) {
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public void m_7379_() {
        // Escape, the cancel button and the timeout all end up here as a decline.
        answer(-1);
    }

    @Override
    public void m_7861_() {
        // Covers being removed without an answer, e.g. replaced by some other screen: the server
        // still gets a decline.
        if (!answered) {
            answered = true;
            ModNetwork.CHANNEL.sendToServer(new com.teldavo.cultivation.network.SpiritRootWashPacket(packet.nonce(), -1));
        }
        super.m_7861_();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // After answering, the screen usually closes; if it stays, the answered flag keeps later
        // timeouts from sending again.
        if (--ticksLeft <= 0) {
            m_7379_();
        }
    }

    @Override
    public boolean m_7043_() {
        // The game keeps running while the panel is open, so the countdown tracks real game time.
        return false;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button selects; selection alone sends nothing until confirm is pressed.
        if (button == 0) {
            int hit = cardAt(mouseX, mouseY);
            if (hit >= 0) {
                this.selected = hit;
                if (confirm != null) {
                    confirm.f_93623_ = true;
                }
                // Consumed here so the click does not also reach the widgets underneath.
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Uses the same card rectangle as rendering (10 px inset, 260 px wide), with exclusive right
     * and bottom edges; returns -1 when no card is hit.
     */
    private int cardAt(double mouseX, double mouseY) {
        int panelLeft = left();
        int x = panelLeft + 10;
        int w = PANEL_WIDTH - 20;
        for (int index = 0; index < packet.rows().size(); index++) {
            int y = cardTop(index);
            if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + CARD_HEIGHT) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        m_280273_(graphics);
        int x = left();
        int y = top();
        int panelHeight = panelHeight(packet.rows().size());

        // Drawn outermost first, each fill overwriting the previous: a 2 px dark border, then a 1
        // px light ring, then the body.
        graphics.m_280509_(x - 2, y - 2, x + PANEL_WIDTH + 2, y + panelHeight + 2, FRAME);
        graphics.m_280509_(x - 1, y - 1, x + PANEL_WIDTH + 1, y + panelHeight + 1, FRAME_INNER);
        graphics.m_280509_(x, y, x + PANEL_WIDTH, y + panelHeight, BODY);

        graphics.m_280509_(x, y, x + PANEL_WIDTH, y + TITLE_BAR, TITLE_BG);
        drawCentered(graphics, f_96539_.m_6881_().m_130940_(ChatFormatting.BOLD),
                x + PANEL_WIDTH / 2, y + 8, 200, TITLE_TEXT);
        drawCentered(graphics, Component.m_237110_("screen.teldavo_cultivation.spirit_root_wash.subtitle",
                        Component.m_237113_(packet.currentRoot().getString())),
                x + PANEL_WIDTH / 2, y + TITLE_BAR + 6, PANEL_WIDTH - 16, SUBTITLE_TEXT);

        int hovered = cardAt(mouseX, mouseY);
        for (int index = 0; index < packet.rows().size(); index++) {
            var row = packet.rows().get(index);
            int cardX = x + 10;
            int cardY = cardTop(index);
            int cardW = PANEL_WIDTH - 20;
            boolean isSelected = index == selected;
            int edge = isSelected ? CARD_SELECTED_EDGE : CARD_EDGE;
            // The selected card's edge extends 2 px instead of 1 and is topped by a 3 px accent
            // stripe; the hover colour applies only to unselected cards.
            graphics.m_280509_(cardX - (isSelected ? 2 : 1), cardY - (isSelected ? 2 : 1),
                    cardX + cardW + (isSelected ? 2 : 1), cardY + CARD_HEIGHT + (isSelected ? 2 : 1), edge);
            graphics.m_280509_(cardX, cardY, cardX + cardW, cardY + CARD_HEIGHT,
                    index == hovered && !isSelected ? CARD_HOVER : CARD);
            if (isSelected) {
                graphics.m_280509_(cardX, cardY, cardX + 3, cardY + CARD_HEIGHT, CARD_SELECTED_EDGE);
            }

            int swatchX = cardX + 8;
            int swatchY = cardY + (CARD_HEIGHT - SWATCH) / 2;
            graphics.m_280509_(swatchX - 1, swatchY - 1, swatchX + SWATCH + 1, swatchY + SWATCH + 1, 0xFF3A2E22);
            // The row colour is masked to 24 bits and given full alpha, so any alpha the server
            // sends is ignored.
            graphics.m_280509_(swatchX, swatchY, swatchX + SWATCH, swatchY + SWATCH, 0xFF000000 | (row.rgb() & 0xFFFFFF));

            int textX = swatchX + SWATCH + 7;
            graphics.m_280614_(f_96547_,
                    Component.m_237110_("screen.teldavo_cultivation.spirit_root_wash.row",
                            row.elementName()).m_130940_(ChatFormatting.BOLD),
                    textX, cardY + 4, LABEL_INK, false);
            Component result = Component.m_237119_()
                    .m_7220_(Component.m_237113_("→  ").m_130938_(style -> style.m_178520_(ARROW_INK)))
                    .m_7220_(row.result());
            drawClipped(graphics, result, textX, cardY + 17, cardX + cardW - 6 - textX, VALUE_INK);
        }

        // Starts 5 px below the bottom of the last card, the same end point used in panelHeight.
        int footerY = y + ROWS_TOP + packet.rows().size() * (CARD_HEIGHT + CARD_GAP) - CARD_GAP + 5;
        drawCentered(graphics, Component.m_237115_("screen.teldavo_cultivation.spirit_root_wash.warning"),
                x + PANEL_WIDTH / 2, footerY, PANEL_WIDTH - 16, WARNING_TEXT);

        String countdown = Component.m_237110_("screen.teldavo_cultivation.spirit_root_wash.expires",
                Math.max(0, (ticksLeft + 19) / 20)).getString();
        // Right-aligned 6 px inside the panel edge, on the title bar row.
        graphics.m_280056_(f_96547_, countdown, x + PANEL_WIDTH - 6 - f_96547_.m_92895_(countdown), y + 8, SUBTITLE_TEXT, false);

        super.m_88315_(graphics, mouseX, mouseY, delta);
    }

    /**
     * Wraps the text to maxWidth but draws only the first line, so text that wraps loses the rest;
     * empty text draws nothing.
     */
    private void drawCentered(GuiGraphics graphics, Component text, int centerX, int y, int maxWidth, int color) {
        var lines = f_96547_.m_92923_(text, maxWidth);
        if (lines.isEmpty()) {
            return;
        }
        var line = lines.get(0);
        graphics.m_280649_(f_96547_, line, centerX - f_96547_.m_92724_(line) / 2, y, color, false);
    }

    /**
     * Text that fits is drawn as is; otherwise it is cut to the width left after the ellipsis, and
     * the ellipsis is appended so the total stays within maxWidth.
     */
    private void drawClipped(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        if (f_96547_.m_92852_(text) <= maxWidth) {
            graphics.m_280614_(f_96547_, text, x, y, color, false);
            return;
        }
        var clandestine = f_96547_.m_92854_(text, maxWidth - f_96547_.m_92895_("…"));
        graphics.m_280649_(f_96547_,
                Language.m_128107_().m_5536_(FormattedText.m_130773_(
                        clandestine, FormattedText.m_130775_("…"))), x, y, color, false);
    }
}
