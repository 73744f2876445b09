/*
 * Shows a server-sent question as a list of selectable cards and sends at most one
 * CorpseChoicePacket answer per screen, guarded by the answered flag. receive() installs a new
 * screen and marks any open one as answered so it stays silent, or it replies -1 at once when the
 * packet has no rows. Clicking a card sets selected and enables confirm; confirm sends that row's
 * kind, while cancel, the countdown in m_86600_ and leaving through m_7861_ all send -1. Layout
 * comes from panelHeight, so the panel, cards, footer and buttons all move with the row count.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.network.CorpseChoicePacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.OpenCorpseChoicePacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * Asks the player which change to apply to a corpse. Each row shows its
 * outcome as current → target, with a warning line below the rows.
 *
 * <p>Cancelling, closing, timing out or leaving the screen any other way sends
 * a -1 answer for the packet's nonce.
 */
@OnlyIn(Dist.CLIENT)
public class CorpseChoiceScreen extends StyledPopupScreen {
    /**
     * Vertical layout: cards start ROWS_TOP below the panel top, each CARD_HEIGHT tall with
     * CARD_GAP between them, followed by FOOTER for the warning and the buttons.
     */
    static final int PANEL_WIDTH = 280;
    static final int TITLE_BAR = 24;
    static final int ROWS_TOP = 44;
    static final int CARD_HEIGHT = 30;
    static final int CARD_GAP = 4;
    static final int FOOTER = 52;
    static final int COUNTDOWN_RESERVE = 40;

    static final int SUBTITLE_TEXT = 0xFF607385;
    static final int LABEL_INK = 0x2F4863;
    static final int VALUE_INK = 0x2F4863;
    static final int ARROW_INK = 0x9A2020;
    static final int WARNING_TEXT = 0xFF8A542F;

    private final OpenCorpseChoicePacket packet;
    /**
     * A row index, or -1 for none; confirm sends whatever it holds, and -1 turns into a cancel
     * answer.
     */
    private int selected;
    /**
     * Decremented on each m_86600_ call; when it reaches zero the screen answers -1.
     */
    private int ticksLeft;
    /**
     * Set before any send, so each screen answers at most once, whether by confirm, cancel,
     * timeout, m_7861_ or replacement.
     */
    private boolean answered;
    /** Enabled once a row is selected. */
    private Button confirm;

    public CorpseChoiceScreen(OpenCorpseChoicePacket packet) {
        super(Component.m_237110_("screen.teldavo_cultivation.corpse_choice.title",
                packet.corpseName()));
        this.packet = packet;
        // Only a lone row is preselected; otherwise the player has to pick one.
        this.selected = packet.rows().size() == 1 ? 0 : -1;
        // A ttl of zero or less still becomes 1, so the screen cancels on its first m_86600_ call.
        this.ticksLeft = Math.max(1, packet.ttlTicks());
    }

    /** A fresh question replaces any open one. */
    public static void receive(OpenCorpseChoicePacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof CorpseChoiceScreen previous) {
            previous.answered = true; // the replaced screen sends no cancel
        }
        // A question with no rows is declined at once: an open choice screen is cleared (it was
        // already marked answered above, so it adds no reply of its own), and -1 is sent for the
        // new nonce.
        if (packet.rows().isEmpty()) {
            if (mc.f_91080_ instanceof CorpseChoiceScreen) {
                mc.m_91152_(null);
            }
            ModNetwork.CHANNEL.sendToServer(new CorpseChoicePacket(packet.nonce(), -1));
            return;
        }
        mc.m_91152_(new CorpseChoiceScreen(packet));
    }

    static int panelHeight(int rows) {
        // For example, 3 rows give 44 + 3 * 34 - 4 + 52 = 194; subtracting CARD_GAP removes the
        // gap after the last card.
        return ROWS_TOP + rows * (CARD_HEIGHT + CARD_GAP) - CARD_GAP + FOOTER;
    }

    private int left() {
        return (this.f_96543_ - PANEL_WIDTH) / 2;
    }

    private int top() {
        // Vertical centring uses the row-dependent height, so top() shifts with the number of
        // rows.
        return (this.f_96544_ - panelHeight(packet.rows().size())) / 2;
    }

    private int cardTop(int index) {
        return top() + ROWS_TOP + index * (CARD_HEIGHT + CARD_GAP);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        addClose(left(), top(), PANEL_WIDTH);
        // The buttons sit 28 above the panel bottom.
        int buttonY = top() + panelHeight(packet.rows().size()) - 28;
        int buttonWidth = 96;
        int gap = 12;
        // Two 96-wide buttons 12 apart are centred, starting (280 - 192 - 12) / 2 = 38 from the
        // left edge.
        int start = left() + (PANEL_WIDTH - buttonWidth * 2 - gap) / 2;
        confirm = (Button) m_142416_(
                PopupButton.primary(Component.m_237115_("screen.teldavo_cultivation.corpse_choice.confirm"),
                                button -> answer(selected))
                        .bounds(start, buttonY, buttonWidth, 20)
                        .build());
        m_142416_(
                PopupButton.secondary(Component.m_237115_("screen.teldavo_cultivation.corpse_choice.cancel"),
                                button -> m_7379_())
                        .bounds(start + buttonWidth + gap, buttonY, buttonWidth, 20)
                        .build());
        // This follows the field's rule: it is true only when the constructor preselected a lone
        // row.
        confirm.f_93623_ = selected >= 0;
    }

    private void answer(int rowIndex) {
        if (answered) {
            return;
        }
        answered = true;
        // Out-of-range indices, including -1, become a -1 answer; otherwise the row's kind is
        // sent, not its index.
        int choice = rowIndex >= 0 && rowIndex < packet.rows().size()
                ? packet.rows().get(rowIndex).kind() : -1;
        ModNetwork.CHANNEL.sendToServer(new CorpseChoicePacket(packet.nonce(), choice));
        // The screen is cleared only if it is still the current one, so a screen that has been
        // replaced does not close its replacement.
        if (this.f_96541_ != null && this.f_96541_.f_91080_ == this) {
            this.f_96541_.m_91152_(null);
        }
    }

    @Override
    public void m_7379_() {
        answer(-1);
    }

    @Override
    public void m_7861_() {
        // Leaving without an answer still cancels the question on the server.
        if (!answered) {
            answered = true;
            ModNetwork.CHANNEL.sendToServer(new CorpseChoicePacket(packet.nonce(), -1));
        }
        super.m_7861_();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (--ticksLeft <= 0) {
            // Time is up: answer as cancelled.
            m_7379_();
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A button-0 click on a card only selects it and enables confirm; sending still needs the
        // confirm button. Clicks anywhere else fall through to the superclass.
        if (button == 0) {
            int hit = cardAt(mouseX, mouseY);
            if (hit >= 0) {
                selected = hit;
                if (confirm != null) {
                    confirm.f_93623_ = true;
                }
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private int cardAt(double mouseX, double mouseY) {
        // Hit boxes run from 10 inside the left edge, 260 wide, which is the same box the render
        // draws for each card.
        int x = left() + 10;
        for (int i = 0; i < packet.rows().size(); i++) {
            int y = cardTop(i);
            if (mouseX >= x && mouseX < x + PANEL_WIDTH - 20 && mouseY >= y && mouseY < y + CARD_HEIGHT) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int x = left();
        int y = top();
        int height = panelHeight(packet.rows().size());
        UnifiedPopupStyle.panel(graphics, x, y, PANEL_WIDTH, height);
        UnifiedPopupStyle.mainTitle(graphics, this.f_96547_, this.f_96539_, x + 7, y + 7, 195);

        drawCentered(graphics, Component.m_237110_(
                "screen.teldavo_cultivation.corpse_choice.subtitle", packet.spellName()),
                x + PANEL_WIDTH / 2, y + TITLE_BAR + 6, PANEL_WIDTH - 16, SUBTITLE_TEXT);

        int hover = cardAt(mouseX, mouseY);
        for (int i = 0; i < packet.rows().size(); i++) {
            OpenCorpseChoicePacket.Row row = packet.rows().get(i);
            int cx = x + 10;
            int cy = cardTop(i);
            int cw = PANEL_WIDTH - 20;
            boolean isSelected = i == selected;
            // A card is highlighted when it is either selected or under the mouse.
            UnifiedPopupStyle.card(graphics, cx, cy, cw, CARD_HEIGHT, isSelected || i == hover);

            graphics.m_280614_(this.f_96547_, row.label().m_6881_().m_130938_(style -> style.m_131136_(false)),
                    cx + 8, cy + 4, LABEL_INK, false);
            MutableComponent change = Component.m_237119_()
                    .m_7220_(row.current())
                    .m_7220_(Component.m_237113_("  →  ").m_130938_(style -> style.m_178520_(ARROW_INK)))
                    .m_7220_(row.target());
            drawClipped(graphics, change, cx + 8, cy + 17, cw - 14, VALUE_INK);
        }

        // Recomputes the bottom of the last card and adds 5, which matches panelHeight without
        // FOOTER.
        int footerTop = y + ROWS_TOP + packet.rows().size() * (CARD_HEIGHT + CARD_GAP) - CARD_GAP + 5;
        drawCentered(graphics, Component.m_237115_("screen.teldavo_cultivation.corpse_choice.warning"),
                x + PANEL_WIDTH / 2, footerTop, PANEL_WIDTH - 16, WARNING_TEXT);

        // Ticks round up to whole seconds: 21 ticks left shows (21 + 19) / 20 = 2, and 1 tick
        // shows 1. The text is right-aligned so it ends 27 inside the panel's right edge.
        String seconds = Component.m_237110_("screen.teldavo_cultivation.corpse_choice.expires",
                Math.max(0, (ticksLeft + 19) / 20)).getString();
        graphics.m_280056_(this.f_96547_, seconds,
                x + PANEL_WIDTH - 7 - 20 - this.f_96547_.m_92895_(seconds), y + 8, SUBTITLE_TEXT, false);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void drawCentered(GuiGraphics graphics, Component text, int centerX, int y, int maxWidth, int color) {
        // Only the first wrapped line is drawn, so longer text is cut at the wrap point with no
        // ellipsis.
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(text, maxWidth);
        if (lines.isEmpty()) {
            return;
        }
        FormattedCharSequence line = lines.get(0);
        graphics.m_280649_(this.f_96547_, line, centerX - this.f_96547_.m_92724_(line) / 2, y, color, false);
    }

    private void drawClipped(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        if (this.f_96547_.m_92852_(text) <= maxWidth) {
            graphics.m_280614_(this.f_96547_, text, x, y, color, false);
            return;
        }
        // Over-wide text is trimmed to leave room for a literal "…" measured by the font, and the
        // two are then joined.
        FormattedText clipped = this.f_96547_.m_92854_(text, maxWidth - this.f_96547_.m_92895_("…"));
        graphics.m_280649_(this.f_96547_, Language.m_128107_().m_5536_(
                FormattedText.m_130773_(clipped, FormattedText.m_130775_("…"))), x, y, color, false);
    }
}
