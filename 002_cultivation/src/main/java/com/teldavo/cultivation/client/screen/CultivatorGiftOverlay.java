/*
 * Runs a client-side modal overlay where the player picks a stack from 36 inventory cells, sets a
 * quantity and sends a gift request for a cultivator NPC to the server. The host screen forwards
 * render, tooltip, click, scroll and key events; each returns false while the overlay is closed
 * and true while it is open, so input is consumed. Every render clamps the quantity, reuses the
 * menu's cached favorability quote or sends a throttled quote request, then redraws and records
 * the slot and button rectangles that the next click is tested against. Confirm sends the gift
 * packet only when a succeeded quote exists for the selected stack's fingerprint.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.NpcFavorabilityEconomy;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.network.GiftCultivatorItemPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.RequestCultivatorGiftQuotePacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Holds the selection and network nonces, and shares quote state with the menu through its clear,
 * expect, pending and get quote calls.
 */
final class CultivatorGiftOverlay {

    static final int INVENTORY_COLUMNS = 9;
    static final int INVENTORY_ROWS = 4;
    static final int SLOT_SIZE = 18;
    static final int SLOT_GAP = 1;
    static final int PANEL_WIDTH = 206;
    static final int PANEL_HEIGHT = 184;

    /**
     * 9 * 18 + 8 * 1 = 170 pixels wide; the matching height is 4 * 18 + 3 * 1 = 75 pixels.
     */
    private static final int GRID_WIDTH = INVENTORY_COLUMNS * SLOT_SIZE + (INVENTORY_COLUMNS - 1) * SLOT_GAP;
    private static final int GRID_HEIGHT = INVENTORY_ROWS * SLOT_SIZE + (INVENTORY_ROWS - 1) * SLOT_GAP;
    /**
     * Offsets below are measured from the panel's top edge.
     */
    private static final int GRID_TOP_OFFSET = 60;
    private static final int QUANTITY_ROW_OFFSET = 140;
    private static final int QUANTITY_ROW_HEIGHT = 12;
    private static final int BUTTON_ROW_OFFSET = 158;
    private static final int BUTTON_HEIGHT = 16;
    private static final int BUTTON_WIDTH = 78;
    private static final int BUTTON_GAP = 10;

    private static final int PANEL_BG = 0xFFF3EEDB;
    private static final int PANEL_INNER = 0xFFE8D9B8;
    private static final int BORDER = 0xFF5A4A36;
    private static final int GOLD = 0xFFC9A24A;
    private static final int GOLD_BRIGHT = 0xFFFFD700;
    private static final int INK = 0xFF29231C;
    private static final int MUTED = 0xFF6A5A48;
    private static final int VERMILLION = 0xFF8A2626;
    private static final int VERMILLION_HOVER = 0xFFB83A3A;
    private static final int DISABLED = 0xFF8B7060;

    private final WanderingCultivatorMenu menu;
    /**
     * Rebuilt on every drawInventory call, so clicks and tooltips hit-test the cells from the last
     * frame; position in this list matches position in the menu's player slot list.
     */
    private final List<Rect> slotRects = new ArrayList<>();
    private boolean open;
    /**
     * Position in the menu's player slot list, or -1 for no selection.
     */
    private int selectedSlot = -1;
    /**
     * Kept at 1 or more; clampQuantityToSelection bounds it by the stack size each frame.
     */
    private int giftQuantity = 1;
    /**
     * Incremented before each gift packet, so every gift request carries a new value.
     */
    private long giftRequestNonce;
    private long quoteRequestNonce;
    /**
     * These three record the last quote request sent and are compared against the current
     * selection to throttle repeats.
     */
    private int lastQuoteRequestInventoryIndex = -1;
    private long lastQuoteRequestFingerprint;
    private long lastQuoteRequestGameTime = Long.MIN_VALUE;
    /**
     * EMPTY has zero size and contains nothing, so clicks before the first render match no
     * control.
     */
    private Rect confirmRect = Rect.EMPTY;
    private Rect cancelRect = Rect.EMPTY;
    private Rect minusRect = Rect.EMPTY;
    private Rect plusRect = Rect.EMPTY;
    private Rect allRect = Rect.EMPTY;

    CultivatorGiftOverlay(WanderingCultivatorMenu menu) {
        this.menu = menu;
    }

    boolean isOpen() {
        return open;
    }

    /**
     * Clearing the menu's quote drops any quote left from an earlier session before the first
     * frame.
     */
    void open() {
        open = true;
        selectedSlot = -1;
        giftQuantity = 1;
        menu.clearGiftQuote();
    }

    void close() {
        open = false;
        selectedSlot = -1;
        giftQuantity = 1;
        menu.clearGiftQuote();
    }

    void render(
        GuiGraphics graphics,
        Font font,
        int screenWidth,
        int screenHeight,
        int mouseX,
        int mouseY
    ) {
        if (!open) {
            return;
        }
        // Clamped first because the selected stack may have shrunk since the last frame, and the
        // buttons below read giftQuantity.
        clampQuantityToSelection();
        // Runs before drawing so the header and confirm button see the freshest cached quote.
        ensureGiftQuote();
        Layout layout = layout(screenWidth, screenHeight);
        // The pose is pushed and shifted 500 along z so the overlay draws over the screen's own
        // contents; the pop at the end must stay paired with this push.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 500.0F);
        // Dims the whole screen behind the panel with translucent black.
        graphics.m_280509_(0, 0, screenWidth, screenHeight, 0xA8000000);
        drawPanel(graphics, layout);
        drawHeader(graphics, font, layout);
        drawInventory(graphics, font, layout, mouseX, mouseY);
        drawQuantityRow(graphics, font, layout, mouseX, mouseY);
        drawButtons(graphics, font, layout, mouseX, mouseY);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Returns true whenever open, even when no cell is hovered, which keeps the host screen from
     * drawing its own tooltips under the overlay.
     */
    boolean renderTooltip(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        if (!open) {
            return false;
        }
        List<Slot> slots = menu.getPlayerInventorySlots();
        // Bounded by both lists because slotRects always has 36 entries while the menu may expose
        // fewer slots.
        for (int index = 0; index < slotRects.size() && index < slots.size(); index++) {
            if (slotRects.get(index).contains(mouseX, mouseY)) {
                ItemStack stack = slots.get(index).m_7993_();
                if (!stack.m_41619_()) {
                    graphics.m_280153_(font, stack, mouseX, mouseY);
                }
                return true;
            }
        }
        return true;
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!open) {
            return false;
        }
        // Non-left clicks are swallowed without acting.
        if (button != 0) {
            return true;
        }
        // Inventory cells are tested before the controls; Shift-clicking a cell selects the whole
        // stack.
        for (int index = 0; index < slotRects.size(); index++) {
            if (slotRects.get(index).contains(mouseX, mouseY)) {
                select(index, Screen.m_96638_());
                return true;
            }
        }
        if (minusRect.contains(mouseX, mouseY)) {
            // Shift steps by 8 instead of 1; adjustQuantity clamps the result to the stack size.
            adjustQuantity(Screen.m_96638_() ? -8 : -1);
            return true;
        }
        if (plusRect.contains(mouseX, mouseY)) {
            adjustQuantity(Screen.m_96638_() ? 8 : 1);
            return true;
        }
        if (allRect.contains(mouseX, mouseY)) {
            // With no selection the count is 0, so this leaves the quantity at 1.
            giftQuantity = Math.max(1, selectedStackCount());
            playClick();
            return true;
        }
        if (cancelRect.contains(mouseX, mouseY)) {
            close();
            playClick();
            return true;
        }
        if (confirmRect.contains(mouseX, mouseY)) {
            confirmSelection();
            return true;
        }
        // Clicks outside every control are still consumed so nothing underneath reacts.
        return true;
    }

    boolean mouseScrolled(double delta) {
        if (!open) {
            return false;
        }
        if (delta != 0.0) {
            // signum turns any scroll amount into a single step, so a delta of 3.0 adds exactly 1.
            adjustQuantity((int) Math.signum(delta));
        }
        return true;
    }

    boolean keyPressed(int keyCode) {
        if (!open) {
            return false;
        }
        // Only Escape acts; every other key is consumed, so keys the host screen would handle do
        // nothing while the overlay is open.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            close();
            playClick();
        }
        return true;
    }

    /**
     * Selecting an out-of-range or empty cell clears the selection instead of holding an empty
     * slot.
     */
    private void select(int index, boolean wholeStack) {
        List<Slot> slots = menu.getPlayerInventorySlots();
        if (index < 0 || index >= slots.size() || slots.get(index).m_7993_().m_41619_()) {
            selectedSlot = -1;
            giftQuantity = 1;
        } else {
            selectedSlot = index;
            giftQuantity = wholeStack ? Math.max(1, slots.get(index).m_7993_().m_41613_()) : 1;
        }
        // The old quote is dropped and a request for the new stack goes out at once rather than on
        // the next frame.
        menu.clearGiftQuote();
        ensureGiftQuote();
        playClick();
    }

    /**
     * Clamps to 1..stack size, so with 5 items and a quantity of 4, a step of 8 gives min(5, 12) =
     * 5; the click sound plays only when the value changes.
     */
    private void adjustQuantity(int delta) {
        int max = selectedStackCount();
        if (max <= 0) {
            giftQuantity = 1;
            return;
        }
        int next = Math.max(1, Math.min(max, giftQuantity + delta));
        if (next == giftQuantity) {
            return;
        }
        giftQuantity = next;
        playClick();
    }

    /**
     * A stack that shrank from 10 to 3 while 7 were chosen gives min(3, 7) = 3; with no selection
     * the quantity falls back to 1.
     */
    private void clampQuantityToSelection() {
        int max = selectedStackCount();
        giftQuantity = max <= 0 ? 1 : Math.max(1, Math.min(max, giftQuantity));
    }

    /**
     * Returns 0 both for no selection and for an empty selected stack.
     */
    private int selectedStackCount() {
        List<Slot> slots = menu.getPlayerInventorySlots();
        if (selectedSlot < 0 || selectedSlot >= slots.size()) {
            return 0;
        }
        return slots.get(selectedSlot).m_7993_().m_41613_();
    }

    private void confirmSelection() {
        List<Slot> slots = menu.getPlayerInventorySlots();
        if (selectedSlot < 0 || selectedSlot >= slots.size()) {
            playClick();
            return;
        }
        Slot slot = slots.get(selectedSlot);
        ItemStack stack = slot.m_7993_();
        CultivatorLike cultivator = menu.getCultivator();
        SelectedGift selected = selectedGift();
        WanderingCultivatorMenu.GiftQuoteSnapshot quote = selectedQuote();
        // A missing or failed quote alone keeps the selection and only prompts a new quote
        // request, so a later click can succeed; losing the stack or cultivator resets everything.
        if (stack.m_41619_() || cultivator == null || selected == null
            || quote == null || !quote.succeeded()) {
            ensureGiftQuote();
            if (stack.m_41619_() || cultivator == null || selected == null) {
                selectedSlot = -1;
                giftQuantity = 1;
                menu.clearGiftQuote();
                playClick();
                return;
            }
            playClick();
            return;
        }
        // Re-clamped because the stack count can differ from what the last frame used.
        int requested = Math.max(1, Math.min(stack.m_41613_(), giftQuantity));
        // The packet pairs the slot's container index and stack fingerprint with the quote's nonce
        // so the server can tie the gift to the quote the player saw, plus a fresh gift nonce and
        // the requested count.
        ModNetwork.CHANNEL.sendToServer(new GiftCultivatorItemPacket(
            menu.f_38840_,
            menu.getEntityId(),
            cultivator.asEntity().m_20148_(),
            slot.getSlotIndex(),
            NpcFavorabilityEconomy.stackFingerprint(stack),
            quote.nonce(),
            ++giftRequestNonce,
            requested
        ));
        // The selection is reset locally right after sending, without waiting for a server reply.
        selectedSlot = -1;
        giftQuantity = 1;
        menu.clearGiftQuote();
        playClick();
    }

    private void drawPanel(GuiGraphics graphics, Layout layout) {
        int x = layout.panel.x;
        int y = layout.panel.y;
        int width = layout.panel.width;
        int height = layout.panel.height;

        // Layers outward to inward: a 4-pixel shadow, a 2-pixel border, then the background.
        graphics.m_280509_(x - 4, y - 4, x + width + 4, y + height + 4, 0x88000000);
        graphics.m_280509_(x - 2, y - 2, x + width + 2, y + height + 2, BORDER);
        graphics.m_280509_(x, y, x + width, y + height, PANEL_BG);

        int inset = 5;
        // These four 1-pixel strips draw a faint inner frame 5 pixels inside each edge.
        graphics.m_280509_(x + inset, y + inset, x + width - inset, y + inset + 1, 0x665A4A36);
        graphics.m_280509_(x + inset, y + height - inset - 1, x + width - inset, y + height - inset, 0x665A4A36);
        graphics.m_280509_(x + inset, y + inset, x + inset + 1, y + height - inset, 0x665A4A36);
        graphics.m_280509_(x + width - inset - 1, y + inset, x + width - inset, y + height - inset, 0x665A4A36);
    }

    private void drawHeader(GuiGraphics graphics, Font font, Layout layout) {
        int centerX = layout.panel.x + layout.panel.width / 2;
        int textLeft = layout.panel.x + 14;
        int textRight = layout.panel.x + layout.panel.width - 14;
        Component title = Component
            .m_237115_("screen.teldavo_cultivation.cultivator.gift.title")
            .m_6881_()
            .m_130940_(ChatFormatting.BOLD);
        graphics.m_280614_(
            font,
            title,
            centerX - font.m_92852_(title) / 2,
            layout.panel.y + 9,
            INK,
            false
        );
        // A 1-pixel gold rule under the title, spanning the 14-pixel text margins.
        graphics.m_280509_(textLeft, layout.panel.y + 21, textRight, layout.panel.y + 22, GOLD);

        Component current = Component.m_237110_(
            "screen.teldavo_cultivation.cultivator.gift.current",
            new Object[]{menu.getViewerFavorability()}
        );
        graphics.m_280614_(font, current, textLeft, layout.panel.y + 26, INK, false);
        WanderingCultivatorMenu.GiftQuoteSnapshot quote = selectedQuote();
        // The estimated gain is right-aligned on the same line as the current favorability and
        // shown only for a succeeded quote.
        if (quote != null && quote.succeeded()) {
            Component estimate = Component.m_237110_(
                "screen.teldavo_cultivation.cultivator.gift.estimate",
                new Object[]{quote.gain()}
            );
            graphics.m_280614_(
                font,
                estimate,
                textRight - font.m_92852_(estimate),
                layout.panel.y + 26,
                0xFF2F6E54,
                false
            );
        }
        Component guidance = giftQuoteGuidance(quote);
        // Guidance wraps to the text width and only the first two lines are drawn, at 38 and 47
        // pixels below the panel top.
        List<FormattedCharSequence> lines = font.m_92923_(guidance, Math.max(1, textRight - textLeft));
        for (int line = 0; line < Math.min(2, lines.size()); line++) {
            graphics.m_280649_(
                font,
                lines.get(line),
                textLeft,
                layout.panel.y + 38 + line * 9,
                MUTED,
                false
            );
        }
    }

    private void drawInventory(GuiGraphics graphics, Font font, Layout layout, int mouseX, int mouseY) {
        slotRects.clear();
        List<Slot> slots = menu.getPlayerInventorySlots();
        // Always lays out 36 cells even if the menu has fewer slots; index 10, for example, is
        // column 1, row 1.
        for (int index = 0; index < 36; index++) {
            int col = index % INVENTORY_COLUMNS;
            int row = index / INVENTORY_COLUMNS;
            int x = layout.gridX + col * (SLOT_SIZE + SLOT_GAP);
            int y = layout.gridY + row * (SLOT_SIZE + SLOT_GAP);
            Rect rect = new Rect(x, y, SLOT_SIZE, SLOT_SIZE);
            slotRects.add(rect);

            boolean hovered = rect.contains(mouseX, mouseY);
            boolean selected = index == selectedSlot;
            // The 1-pixel frame outside the cell shows selection over hover over the plain border.
            graphics.m_280509_(x - 1, y - 1, x + SLOT_SIZE + 1, y + SLOT_SIZE + 1,
                selected ? GOLD_BRIGHT : hovered ? GOLD : BORDER);
            graphics.m_280509_(x, y, x + SLOT_SIZE, y + SLOT_SIZE,
                selected ? 0xFFFFE680 : hovered ? 0xFFEFE0BA : PANEL_INNER);
            if (index < slots.size()) {
                renderStack(graphics, font, slots.get(index).m_7993_(), x, y);
            }
        }
    }

    private void renderStack(GuiGraphics graphics, Font font, ItemStack stack, int x, int y) {
        if (stack.m_41619_()) {
            return;
        }
        // The 1-pixel offset places the 16-pixel item inside the 18-pixel cell; the second call
        // draws the stack's count and other decorations.
        graphics.m_280480_(stack, x + 1, y + 1);
        graphics.m_280370_(font, stack, x + 1, y + 1);
    }

    private void drawQuantityRow(GuiGraphics graphics, Font font, Layout layout, int mouseX, int mouseY) {
        int rowY = layout.panel.y + QUANTITY_ROW_OFFSET;
        int left = layout.panel.x + 14;
        int right = layout.panel.x + layout.panel.width - 14;
        boolean hasSelection = selectedStackCount() > 0;

        Component label = Component.m_237115_("screen.teldavo_cultivation.cultivator.gift.quantity");
        graphics.m_280614_(font, label, left, rowY + 2, hasSelection ? INK : MUTED, false);

        // Controls are placed right to left from the right margin; on a 206-wide panel that gives
        // All at x+152..192, + at x+136..148, the count box at x+104..136 and - at x+92..104.
        allRect = new Rect(right - 40, rowY, 40, QUANTITY_ROW_HEIGHT);
        plusRect = new Rect(allRect.x - 4 - 12, rowY, 12, QUANTITY_ROW_HEIGHT);
        Rect countRect = new Rect(plusRect.x - 32, rowY, 32, QUANTITY_ROW_HEIGHT);
        minusRect = new Rect(countRect.x - 12, rowY, 12, QUANTITY_ROW_HEIGHT);

        // The enabled flags only change how the steppers look; clicks still reach adjustQuantity,
        // which clamps the value anyway.
        drawStepperButton(graphics, font, minusRect, Component.m_237113_("-"),
            hasSelection && giftQuantity > 1, mouseX, mouseY);
        graphics.m_280509_(countRect.x - 1, countRect.y - 1, countRect.right() + 1, countRect.bottom() + 1, BORDER);
        graphics.m_280509_(countRect.x, countRect.y, countRect.right(), countRect.bottom(), PANEL_INNER);
        Component count = Component.m_237113_(hasSelection ? Integer.toString(giftQuantity) : "-");
        graphics.m_280614_(font, count, countRect.x + (countRect.width - font.m_92852_(count)) / 2,
            rowY + 2, hasSelection ? INK : MUTED, false);
        drawStepperButton(graphics, font, plusRect, Component.m_237113_("+"),
            hasSelection && giftQuantity < selectedStackCount(), mouseX, mouseY);
        drawStepperButton(graphics, font, allRect,
            Component.m_237115_("screen.teldavo_cultivation.cultivator.gift.quantity_all"),
            hasSelection && giftQuantity < selectedStackCount(), mouseX, mouseY);
    }

    private void drawStepperButton(
        GuiGraphics graphics,
        Font font,
        Rect rect,
        Component label,
        boolean enabled,
        int mouseX,
        int mouseY
    ) {
        // Disabled buttons never show hover; the label is clipped to the button width less 2 and
        // centered.
        boolean hovered = enabled && rect.contains(mouseX, mouseY);
        graphics.m_280509_(rect.x - 1, rect.y - 1, rect.right() + 1, rect.bottom() + 1,
            enabled ? hovered ? GOLD_BRIGHT : GOLD : BORDER);
        graphics.m_280509_(rect.x, rect.y, rect.right(), rect.bottom(),
            enabled ? hovered ? 0xFFEFE0BA : PANEL_INNER : 0xFFD8CDB4);
        FormattedCharSequence clipped = clippedLine(font, label, rect.width - 2);
        graphics.m_280649_(
            font,
            clipped,
            rect.x + (rect.width - font.m_92724_(clipped)) / 2,
            rect.y + 2,
            enabled ? INK : DISABLED,
            false
        );
    }

    private void drawButtons(GuiGraphics graphics, Font font, Layout layout, int mouseX, int mouseY) {
        int buttonY = layout.panel.y + BUTTON_ROW_OFFSET;
        // Centers the two buttons as a pair: (206 - (78 * 2 + 10)) / 2 = 20 pixels from the
        // panel's left edge.
        int startX = layout.panel.x + (layout.panel.width - (BUTTON_WIDTH * 2 + BUTTON_GAP)) / 2;
        confirmRect = new Rect(startX, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT);
        cancelRect = new Rect(startX + BUTTON_WIDTH + BUTTON_GAP, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT);

        WanderingCultivatorMenu.GiftQuoteSnapshot quote = selectedQuote();
        Component confirmLabel = giftQuantity > 1
            ? Component.m_237110_(
            "screen.teldavo_cultivation.cultivator.gift.confirm_count",
            new Object[]{Integer.valueOf(giftQuantity)}
        )
            : Component.m_237115_("screen.teldavo_cultivation.cultivator.gift.confirm");
        drawButton(
            graphics,
            font,
            confirmRect,
            confirmLabel,
            quote != null && quote.succeeded(),
            mouseX,
            mouseY
        );
        drawButton(graphics, font, cancelRect,
            Component.m_237115_("screen.teldavo_cultivation.cultivator.gift.cancel"),
            true,
            mouseX,
            mouseY
        );
    }

    private void drawButton(
        GuiGraphics graphics,
        Font font,
        Rect rect,
        Component label,
        boolean enabled,
        int mouseX,
        int mouseY
    ) {
        // Hover applies only to enabled buttons; a disabled button uses the flat disabled fill and
        // dimmed text.
        boolean hovered = enabled && rect.contains(mouseX, mouseY);
        int border = enabled ? hovered ? GOLD_BRIGHT : GOLD : BORDER;
        int fill = !enabled ? DISABLED : hovered ? VERMILLION_HOVER : VERMILLION;
        graphics.m_280509_(rect.x - 1, rect.y - 1, rect.right() + 1, rect.bottom() + 1, border);
        graphics.m_280509_(rect.x, rect.y, rect.right(), rect.bottom(), fill);
        FormattedCharSequence clipped = clippedLine(font, label, rect.width - 6);
        graphics.m_280649_(
            font,
            clipped,
            rect.x + (rect.width - font.m_92724_(clipped)) / 2,
            rect.y + 4,
            enabled ? 0xFFFFFFFF : 0xFFD0C3AF,
            false
        );
    }

    /**
     * Wraps the text and keeps only the first line, so overlong labels are cut instead of spilling
     * out; width is kept at least 1, and an empty wrap gives an empty sequence.
     */
    private static FormattedCharSequence clippedLine(Font font, Component component, int width) {
        List<FormattedCharSequence> lines = font.m_92923_(component, Math.max(1, width));
        return lines.isEmpty() ? FormattedCharSequence.f_13691_ : lines.get(0);
    }

    /**
     * Does nothing when a fresh cached quote exists, and sends at most one request per selection
     * while one is pending within the retry window.
     */
    private void ensureGiftQuote() {
        SelectedGift selected = selectedGift();
        if (selected == null) {
            menu.clearGiftQuote();
            return;
        }

        long now = clientGameTime();
        if (menu.getGiftQuote(selected.inventoryIndex(), selected.fingerprint(), now) != null) {
            return;
        }

        boolean pending = menu.isGiftQuotePending(selected.inventoryIndex(), selected.fingerprint());
        // Re-request after 40 ticks, or if the game time went backwards
        boolean retryDue = now < lastQuoteRequestGameTime
            || now - lastQuoteRequestGameTime >= 40L;
        // Skips only if the pending request is for this exact slot index and fingerprint; a
        // different stack in the same slot triggers a new request at once.
        if (pending
            && selected.inventoryIndex() == lastQuoteRequestInventoryIndex
            && selected.fingerprint() == lastQuoteRequestFingerprint
            && !retryDue) {
            return;
        }

        CultivatorLike cultivator = menu.getCultivator();
        if (cultivator == null) {
            // No cultivator means no request, and the last-request fields stay unchanged.
            return;
        }

        long nonce = ++quoteRequestNonce;
        // The menu is told which nonce to expect before the packet goes out, so the reply can be
        // matched to this request.
        menu.expectGiftQuote(selected.inventoryIndex(), selected.fingerprint(), nonce);
        lastQuoteRequestInventoryIndex = selected.inventoryIndex();
        lastQuoteRequestFingerprint = selected.fingerprint();
        lastQuoteRequestGameTime = now;
        ModNetwork.CHANNEL.sendToServer(new RequestCultivatorGiftQuotePacket(
            menu.f_38840_,
            menu.getEntityId(),
            cultivator.asEntity().m_20148_(),
            selected.inventoryIndex(),
            selected.fingerprint(),
            nonce
        ));
    }

    /**
     * Returns null both when nothing is selected and when the menu has no quote for this slot,
     * fingerprint and time.
     */
    private WanderingCultivatorMenu.GiftQuoteSnapshot selectedQuote() {
        SelectedGift selected = selectedGift();
        return selected == null
            ? null
            : menu.getGiftQuote(
            selected.inventoryIndex(),
            selected.fingerprint(),
            clientGameTime()
        );
    }

    private static Component giftQuoteGuidance(WanderingCultivatorMenu.GiftQuoteSnapshot quote) {
        if (quote == null) {
            return Component.m_237115_(
                "screen.teldavo_cultivation.cultivator.gift.instructions"
            );
        }
        if (quote.succeeded()) {
            // A multiplier below 100 switches to the diminishing-returns message with that
            // percentage, such as 60; otherwise the plain instructions show.
            return quote.multiplierPercent() < 100
                ? Component.m_237110_(
                "screen.teldavo_cultivation.cultivator.gift.diminishing",
                new Object[]{Integer.valueOf(quote.multiplierPercent())}
            )
                : Component.m_237115_(
                "screen.teldavo_cultivation.cultivator.gift.instructions"
            );
        }
        return switch (quote.status()) {
            case AT_MAX -> Component.m_237115_(
                "message.teldavo_cultivation.cultivator.gift_at_max"
            );
            case NPC_INVENTORY_FULL -> Component.m_237115_(
                "message.teldavo_cultivation.cultivator.gift_npc_inventory_full"
            );
            case EMPTY -> Component.m_237115_(
                "message.teldavo_cultivation.cultivator.gift_empty"
            );
            case STALE -> Component.m_237115_(
                "message.teldavo_cultivation.cultivator.gift_stale"
            );
            case CREATIVE_DISABLED -> Component.m_237115_(
                "message.teldavo_cultivation.cultivator.gift_creative_disabled"
            );
            case INVALID_CONTEXT, PERSISTENCE_FAILED -> Component.m_237115_(
                "message.teldavo_cultivation.cultivator.interaction_failed"
            );
            case SUCCESS -> Component.m_237115_(
                "screen.teldavo_cultivation.cultivator.gift.instructions"
            );
        };
    }

    /**
     * Keys the gift on the slot's container index, not its list position, together with the
     * stack's fingerprint.
     */
    private SelectedGift selectedGift() {
        List<Slot> slots = menu.getPlayerInventorySlots();
        if (selectedSlot < 0 || selectedSlot >= slots.size()) {
            return null;
        }
        Slot slot = slots.get(selectedSlot);
        ItemStack stack = slot.m_7993_();
        return stack.m_41619_()
            ? null
            : new SelectedGift(slot.getSlotIndex(), NpcFavorabilityEconomy.stackFingerprint(stack));
    }

    /**
     * Reads 0 when no level is loaded and clamps negative times to 0, so the quote and throttle
     * logic only see non-negative times.
     */
    private static long clientGameTime() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ == null
            ? 0L
            : Math.max(0L, minecraft.f_91073_.m_46467_());
    }

    /**
     * The panel shrinks to the screen size minus 8 pixels, at least 1, and is centered; a 200-wide
     * screen gives a 192-wide panel at x = 4.
     */
    private Layout layout(int screenWidth, int screenHeight) {
        int panelWidth = Math.min(PANEL_WIDTH, Math.max(1, screenWidth - 8));
        int panelHeight = Math.min(PANEL_HEIGHT, Math.max(1, screenHeight - 8));
        Rect panel = new Rect(
            (screenWidth - panelWidth) / 2,
            (screenHeight - panelHeight) / 2,
            panelWidth,
            panelHeight
        );
        int gridX = panel.x + (panel.width - GRID_WIDTH) / 2;
        // The grid sits 60 pixels down unless that leaves under 49 pixels below it; at full height
        // both give panel.y + 60, since 184 - 49 - 75 = 60.
        int gridY = Math.min(
            panel.y + GRID_TOP_OFFSET,
            panel.y + panel.height - 49 - GRID_HEIGHT
        );
        return new Layout(panel, gridX, gridY);
    }

    /**
     * Plays the click sound through the client's sound manager at pitch 1.0.
     */
    private static void playClick() {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91106_().m_120367_(
            SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F)
        );
    }

    private record Layout(Rect panel, int gridX, int gridY) {
    }

    /**
     * inventoryIndex is the slot's container index, the same value sent in both request packets.
     */
    private record SelectedGift(int inventoryIndex, long fingerprint) {
    }

    private record Rect(int x, int y, int width, int height) {

        private static final Rect EMPTY = new Rect(0, 0, 0, 0);

        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        /**
         * Half-open bounds, so a point on the right or bottom edge is outside, and zero-size
         * rectangles never match.
         */
        boolean contains(double px, double py) {
            return width > 0
                && height > 0
                && px >= x
                && px < right()
                && py >= y
                && py < bottom();
        }
    }
}
