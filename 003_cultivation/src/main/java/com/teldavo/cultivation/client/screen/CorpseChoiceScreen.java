/*
 * Shows the rows sent by the server as selectable cards and sends back exactly one
 * CorpseChoicePacket carrying the packet's nonce and the chosen row's kind, or -1. receive opens
 * the screen, and clicking a card selects it and enables Confirm. Confirm, Cancel, escape, the
 * tick countdown and removal all pass through the answered flag, which blocks a second send. The
 * panel height grows with the number of rows, and the card, button and footer positions are all
 * worked out from it again each frame.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.network.CorpseChoicePacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.OpenCorpseChoicePacket;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * Lets the player pick one of the corpse rows sent by the server. Confirm,
 * cancel, escape, the countdown and closing all send exactly one answer;
 * -1 means cancel.
 */
@OnlyIn(Dist.CLIENT)
public class CorpseChoiceScreen extends Screen {
    /**
     * The panel height is not fixed: panelHeight works it out from the row count and the constants
     * below.
     */
    static final int PANEL_WIDTH = 280;
    static final int TITLE_BAR = 24;
    static final int ROWS_TOP = TITLE_BAR + 20;
    static final int CARD_HEIGHT = 30;
    static final int CARD_GAP = 4;
    static final int FOOTER = 52;
    static final int COUNTDOWN_RESERVE = 40;

    static final int FRAME = 0xFF1E0404;
    static final int FRAME_INNER = 0xFF8A2626;
    static final int BODY = 0xFF4A0C0E;
    static final int TITLE_BG = 0xFF2A0506;
    static final int TITLE_TEXT = 0xFFF3E7CD;
    static final int SUBTITLE_TEXT = 0xFFE3B8A8;
    static final int CARD = 0xFFF3E7CD;
    static final int CARD_HOVER = 0xFFFFF4DC;
    static final int CARD_SELECTED_EDGE = 0xFFE8342E;
    static final int CARD_EDGE = 0xFFB08A5A;
    static final int LABEL_INK = 0x6B1F1F;
    static final int VALUE_INK = 0x5A4632;
    static final int ARROW_INK = 0x9A2020;
    static final int WARNING_TEXT = 0xFFF0A08C;

    private final OpenCorpseChoicePacket packet;
    /**
     * Index into the packet's rows, or -1 for none; Confirm is enabled only while this is
     * non-negative.
     */
    private int selected;
    private int ticksLeft;
    /**
     * Set once an answer has gone out, or when a newer choice replaces this screen; from then on
     * no path sends again.
     */
    private boolean answered;
    /**
     * Kept so that a card click can enable it; m_7856_ sets its initial state from selected.
     */
    private Button confirm;

    public CorpseChoiceScreen(OpenCorpseChoicePacket packet) {
        super(Component.m_237110_("screen.teldavo_cultivation.corpse_choice.title", packet.corpseName()));
        this.packet = packet;
        // A single row is preselected; it still needs Confirm.
        this.selected = packet.rows().size() == 1 ? 0 : -1;
        // Clamped to at least one tick, so a zero or negative lifetime still shows the screen for
        // one tick before the countdown cancels.
        this.ticksLeft = Math.max(1, packet.ttlTicks());
    }

    /**
     * Opens the choice, replacing any open one without a cancel for it. An
     * empty row list is answered with a cancel at once.
     */
    public static void receive(OpenCorpseChoicePacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Marking the old screen as answered before any screen change stops its m_7861_ from
        // sending a cancel for its own nonce.
        if (mc.f_91080_ instanceof CorpseChoiceScreen previous) {
            previous.answered = true; // no "cancel" ping for being replaced
        }
        if (packet.rows().isEmpty()) {
            // With nothing to pick, the cancel goes out at once with this packet's nonce and no
            // new screen is built. An open choice screen is cleared, and it sends nothing because
            // it was marked answered above.
            ModNetwork.CHANNEL.sendToServer(new CorpseChoicePacket(packet.nonce(), -1));
            if (mc.f_91080_ instanceof CorpseChoiceScreen) {
                mc.m_91152_(null);
            }
            return;
        }
        mc.m_91152_(new CorpseChoiceScreen(packet));
    }

    static int panelHeight(int rows) {
        // There is a gap only between cards, not after the last one: 3 rows give 44 + 3*34 - 4 +
        // 52 = 194, and 1 row gives 126.
        return ROWS_TOP + rows * (CARD_HEIGHT + CARD_GAP) - CARD_GAP + FOOTER;
    }

    private int left() {
        return (f_96543_ - PANEL_WIDTH) / 2;
    }

    private int top() {
        return (f_96544_ - panelHeight(packet.rows().size())) / 2;
    }

    private int cardTop(int index) {
        // Card i starts 44 + 34*i below the panel top, so card 2 starts at top+112.
        return top() + ROWS_TOP + index * (CARD_HEIGHT + CARD_GAP);
    }

    @Override
    protected void m_7856_() {
        // The buttons sit 28 above the panel bottom. With two 96-wide buttons and a 12-unit gap,
        // start is left+38, so Confirm spans left+38 to left+134 and Cancel spans left+146 to
        // left+242.
        int buttonY = top() + panelHeight(packet.rows().size()) - 28;
        int buttonWidth = 96;
        int gap = 12;
        int start = left() + (PANEL_WIDTH - buttonWidth * 2 - gap) / 2;
        confirm = m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.teldavo_cultivation.corpse_choice.confirm"),
                        button -> answer(selected))
                .m_252987_(start, buttonY, buttonWidth, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.teldavo_cultivation.corpse_choice.cancel"),
                        button -> m_7379_())
                .m_252987_(start + buttonWidth + gap, buttonY, buttonWidth, 20)
                .m_253136_());
        // With a single preselected row Confirm starts active; otherwise it stays inactive until a
        // card is clicked.
        confirm.f_93623_ = selected >= 0;
    }

    /** Every exit funnels through here so the server always gets exactly one answer. */
    private void answer(int rowIndex) {
        if (answered) {
            return;
        }
        answered = true;
        // The server gets the row's kind, not its index. Any index out of range, including -1,
        // becomes -1, so an unset selection counts as a cancel.
        int choice = rowIndex >= 0 && rowIndex < packet.rows().size() ? packet.rows().get(rowIndex).kind() : -1;
        ModNetwork.CHANNEL.sendToServer(new CorpseChoicePacket(packet.nonce(), choice));
        // The screen is only cleared if it is still the current one, so it never closes a
        // different screen that is showing now. Clearing it leads to m_7861_, which finds answered
        // set and sends nothing more.
        if (f_96541_ != null && f_96541_.f_91080_ == this) {
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public void m_7379_() {
        // Escape, the cancel button and the countdown all answer with a cancel.
        answer(-1);
    }

    @Override
    public void m_7861_() {
        if (!answered) {
            // Closed some other way without an answer: still tell the server it was cancelled.
            answered = true;
            ModNetwork.CHANNEL.sendToServer(new CorpseChoicePacket(packet.nonce(), -1));
        }
        super.m_7861_();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Counts down once per tick, so a 200-tick lifetime cancels on the 200th tick. After an
        // answer has been sent, later m_7379_ calls do nothing.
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
        // Only the primary button selects a card. Clicks that hit no card fall through to the
        // superclass so the buttons still work.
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
        // Cards span left+10 to left+270. The 4-unit gaps between them and everything outside hit
        // nothing and return -1.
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
        m_280273_(graphics);
        int x = left();
        int y = top();
        int height = panelHeight(packet.rows().size());

        graphics.m_280509_(x - 2, y - 2, x + PANEL_WIDTH + 2, y + height + 2, FRAME);
        graphics.m_280509_(x - 1, y - 1, x + PANEL_WIDTH + 1, y + height + 1, FRAME_INNER);
        graphics.m_280509_(x, y, x + PANEL_WIDTH, y + height, BODY);
        graphics.m_280509_(x, y, x + PANEL_WIDTH, y + TITLE_BAR, TITLE_BG);
        // The title is capped at 200 units, leaving the right side of the bar free for the
        // countdown drawn further down.
        drawCentered(graphics, f_96539_.m_6881_().m_130940_(ChatFormatting.BOLD),
                x + PANEL_WIDTH / 2, y + 8, PANEL_WIDTH - 80, TITLE_TEXT);
        drawCentered(graphics, Component.m_237110_("screen.teldavo_cultivation.corpse_choice.subtitle",
                        packet.spellName()),
                x + PANEL_WIDTH / 2, y + TITLE_BAR + 6, PANEL_WIDTH - 16, SUBTITLE_TEXT);

        // Hover is found once per frame and only tints cards that are not selected.
        int hover = cardAt(mouseX, mouseY);
        int innerWidth = PANEL_WIDTH - 20;
        for (int i = 0; i < packet.rows().size(); i++) {
            OpenCorpseChoicePacket.Row row = packet.rows().get(i);
            int cx = x + 10;
            int cy = cardTop(i);
            boolean isSelected = i == selected;
            // The selected card gets a wider border in the selected colour.
            int edge = isSelected ? CARD_SELECTED_EDGE : CARD_EDGE;
            // The selected card's border reaches 2 units out instead of 1.
            graphics.m_280509_(cx - (isSelected ? 2 : 1), cy - (isSelected ? 2 : 1),
                    cx + innerWidth + (isSelected ? 2 : 1), cy + CARD_HEIGHT + (isSelected ? 2 : 1), edge);
            graphics.m_280509_(cx, cy, cx + innerWidth, cy + CARD_HEIGHT,
                    i == hover && !isSelected ? CARD_HOVER : CARD);
            if (isSelected) {
                // A 3-unit stripe on the left edge marks the selection on top of the border.
                graphics.m_280509_(cx, cy, cx + 3, cy + CARD_HEIGHT, CARD_SELECTED_EDGE);
            }
            graphics.m_280614_(f_96547_, row.label().m_6881_().m_130940_(ChatFormatting.BOLD),
                    cx + 8, cy + 4, LABEL_INK, false);
            MutableComponent change = Component.m_237119_()
                    .m_7220_(row.current())
                    .m_7220_(Component.m_237113_("  →  ").m_130938_(style -> style.m_178520_(ARROW_INK)))
                    .m_7220_(row.target());
            // The current and target values share one line, clipped to 246 units, which is the
            // 260-unit card width less 14.
            drawClipped(graphics, change, cx + 8, cy + 17, innerWidth - 14, VALUE_INK);
        }

        // Uses the same sum as panelHeight without the footer, plus 5, so with 3 rows the warning
        // sits at top+147.
        int footerTop = y + ROWS_TOP + packet.rows().size() * (CARD_HEIGHT + CARD_GAP) - CARD_GAP + 5;
        drawCentered(graphics, Component.m_237115_("screen.teldavo_cultivation.corpse_choice.warning"),
                x + PANEL_WIDTH / 2, footerTop, PANEL_WIDTH - 16, WARNING_TEXT);
        String seconds = Component.m_237110_("screen.teldavo_cultivation.corpse_choice.expires",
                Math.max(0, (ticksLeft + 19) / 20)).getString();
        // Right-aligned 6 units in from the panel edge, inside the title bar.
        graphics.m_280056_(f_96547_, seconds, x + PANEL_WIDTH - 6 - f_96547_.m_92895_(seconds), y + 8, SUBTITLE_TEXT, false);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** Centred text; only the first wrapped line is drawn. */
    private void drawCentered(GuiGraphics graphics, Component text, int centerX, int y, int maxWidth, int color) {
        // Unlike the aptitude screen, this text is wrapped rather than shortened with an ellipsis,
        // and every line after the first is dropped.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(text, maxWidth);
        if (lines.isEmpty()) {
            return;
        }
        FormattedCharSequence line = lines.get(0);
        graphics.m_280649_(f_96547_, line, centerX - f_96547_.m_92724_(line) / 2, y, color, false);
    }

    private void drawClipped(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        if (f_96547_.m_92852_(text) <= maxWidth) {
            graphics.m_280614_(f_96547_, text, x, y, color, false);
            return;
        }
        // Reserves the width of a literal ellipsis before cutting, so the text plus the ellipsis
        // fits within maxWidth.
        FormattedText clipped = f_96547_.m_92854_(text, maxWidth - f_96547_.m_92895_("…"));
        FormattedCharSequence line = Language.m_128107_()
                .m_5536_(FormattedText.m_130773_(clipped, FormattedText.m_130775_("…")));
        graphics.m_280649_(f_96547_, line, x, y, color, false);
    }
}
