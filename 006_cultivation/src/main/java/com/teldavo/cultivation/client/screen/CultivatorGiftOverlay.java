/*
 * Draws a modal gift picker over the cultivator screen and turns its clicks into network requests.
 * The owning screen forwards render, tooltip, mouse, scroll and key events. Each input handler
 * returns false while the overlay is closed and otherwise consumes the event. Selecting an
 * inventory slot records its position, and ensureGiftQuote then asks the server for a quote keyed
 * by slot index and stack fingerprint, which the menu stores. Confirm acts only once that quote
 * succeeded: it sends a gift packet carrying the quote nonce and the requested count, then resets
 * the selection. Hit rectangles are rebuilt on every render, so clicks are tested against the
 * layout of the last drawn frame.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.CompanionProfiles;
import com.teldavo.cultivation.cultivation.companion.CompanionGiftText;
import com.teldavo.cultivation.cultivation.companion.CompanionIntimacy;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.NpcFavorabilityEconomy;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.network.GiftCultivatorItemPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.RequestCultivatorGiftQuotePacket;
import com.teldavo.cultivation.util.GameTimeSentinel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

// Embedded gift picker and its button owner.
@SuppressWarnings("PMD.CouplingBetweenObjects")
final class CultivatorGiftOverlay {

	/**
	 * The picker grid shows 36 cells, 9 by 4; drawInventory maps an index to column index % 9 and
	 * row index / 9.
	 */
	static final int INVENTORY_COLUMNS = 9;
	static final int INVENTORY_ROWS = 4;

	static final int SLOT_SIZE = 18;
	static final int SLOT_GAP = 1;

	static final int PANEL_WIDTH = 214;
	static final int PANEL_HEIGHT = 226;

	/**
	 * At most this many cherished gifts are shown and hit-tested; cherished() truncates the menu's
	 * list to it.
	 */
	static final int CHERISHED_MAX = 10;

	/**
	 * Gaps fall only between cells: 9 * (18 + 1) - 1 = 170 pixels wide, and 4 * 19 - 1 = 75 pixels
	 * tall.
	 */
	private static final int GRID_WIDTH = INVENTORY_COLUMNS * (SLOT_SIZE + SLOT_GAP) - SLOT_GAP;
	private static final int GRID_HEIGHT = INVENTORY_ROWS * (SLOT_SIZE + SLOT_GAP) - SLOT_GAP;

	/**
	 * Offsets are measured from the panel top; only the grid position is adjusted by layout when
	 * the panel is short.
	 */
	private static final int FAVOR_LINE_OFFSET = 37;
	private static final int GUIDANCE_OFFSET = 48;
	private static final int CHERISHED_TITLE_OFFSET = 69;
	private static final int CHERISHED_ROW_OFFSET = 81;
	private static final int GRID_TOP_OFFSET = 104;
	private static final int QUANTITY_ROW_OFFSET = 184;
	private static final int QUANTITY_ROW_HEIGHT = 12;
	private static final int BUTTON_ROW_OFFSET = 202;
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
	private static final int JADE = 0xFF2F6E54;
	private static final int CHERISHED_GOLD = 0xFFD9A520;
	private static final int CHERISHED_FILL = 0xFFF6E7B4;
	private static final int HEART = 0xFFD8345F;
	private static final int HEART_DARK = 0xFF9E1E3E;

	private final WanderingCultivatorMenu menu;
	/**
	 * Rebuilt each frame by drawInventory and drawCherished; list positions match
	 * menu.getPlayerInventorySlots() and the cherished() list.
	 */
	private final List<Rect> slotRects = new ArrayList<>();
	private final List<Rect> cherishedRects = new ArrayList<>();

	private boolean open;
	/**
	 * A position in menu.getPlayerInventorySlots(), or -1 for no selection; giftQuantity stays at
	 * least 1 even with nothing selected.
	 */
	private int selectedSlot = -1;
	private int giftQuantity = 1;
	/**
	 * Both nonces are incremented before each send, so the first gift and the first quote request
	 * carry nonce 1.
	 */
	private long giftRequestNonce;
	private long quoteRequestNonce;
	/**
	 * Remembers the last quote request so that ensureGiftQuote, which runs every frame, does not
	 * resend while the same slot and fingerprint are still pending; Long.MIN_VALUE means no
	 * request yet.
	 */
	private int lastQuoteRequestInventoryIndex = -1;
	private long lastQuoteRequestFingerprint;
	private long lastQuoteRequestGameTime = Long.MIN_VALUE;

	/**
	 * Rect.contains rejects zero-sized rectangles, so clicks before the first render hit no
	 * button.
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
	 * Opening and closing both reset the selection and drop the cached quote, so a reopened picker
	 * never shows a quote from earlier.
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

	void render(GuiGraphics graphics, Font font, int screenWidth, int screenHeight, int mouseX, int mouseY) {
		if (!open) {
			return;
		}
		// Clamping first keeps the count within a stack that shrank since the last frame, e.g. a
		// count of 10 on a stack now holding 6 drops to 6; the quote is refreshed before any draw
		// step reads it.
		clampQuantityToSelection();
		ensureGiftQuote();
		Layout layout = layout(screenWidth, screenHeight);

		// The calls on graphics.m_280168_() here and at the end must stay paired; the 500 passed
		// here applies to all drawing in between.
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_252880_(0, 0, 500);
		graphics.m_280509_(0, 0, screenWidth, screenHeight, 0xA8000000);

		// Order matters: the panel first, then content; the later draw methods also store the hit
		// rectangles the click handlers use.
		drawPanel(graphics, layout);
		drawHeader(graphics, font, layout);
		drawCherished(graphics, font, layout, mouseX, mouseY);
		drawInventory(graphics, font, layout, mouseX, mouseY);
		drawQuantityRow(graphics, font, layout, mouseX, mouseY);
		drawButtons(graphics, font, layout, mouseX, mouseY);

		graphics.m_280168_().m_85849_();
	}

	/**
	 * Returns true whenever open, even with nothing hovered, so the screen beneath draws no
	 * tooltip of its own; cherished icons are checked before inventory cells.
	 */
	boolean renderTooltip(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
		if (!open) {
			return false;
		}
		List<WanderingCultivatorMenu.CherishedView> cherished = cherished();
		for (int i = 0; i < cherishedRects.size() && i < cherished.size(); i++) {
			if (cherishedRects.get(i).contains(mouseX, mouseY)) {
				// The icon's tooltip uses a fresh one-item stack of the listed item, not the
				// player's stack.
				renderGiftTooltip(graphics, font, new ItemStack(cherished.get(i).item()), mouseX, mouseY);
				return true;
			}
		}
		List<Slot> slots = menu.getPlayerInventorySlots();
		for (int i = 0; i < slotRects.size() && i < slots.size(); i++) {
			if (!slotRects.get(i).contains(mouseX, mouseY)) {
				continue;
			}
			ItemStack stack = slots.get(i).m_7993_();
			if (!stack.m_41619_()) {
				renderGiftTooltip(graphics, font, stack, mouseX, mouseY);
			}
			// A hovered empty cell still ends the search without drawing.
			return true;
		}
		return true;
	}

	/**
	 * For items the menu lists as cherished, inserts the gain line and the state line after the
	 * first tooltip line, or at the top when the list is empty; any other item gets the stack's
	 * plain tooltip.
	 */
	private void renderGiftTooltip(GuiGraphics graphics, Font font, ItemStack stack, int mouseX, int mouseY) {
		WanderingCultivatorMenu.CherishedView view = menu.cherishedView(stack.m_41720_());
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_252880_(0, 0, 500);
		// The finally block keeps the paired calls balanced on the early return for non-cherished
		// items.
		try {
			if (view == null) {
				graphics.m_280153_(font, stack, mouseX, mouseY);
				return;
			}
			List<Component> lines = new ArrayList<>(Screen.m_280152_(Minecraft.m_91087_(), stack));
			int at = Math.min(1, lines.size());
			lines.add(at, CompanionGiftText.tooltipGain(view.gain()));
			lines.add(at + 1, CompanionGiftText.state(view.verdict(), view.readyAt(), clientGameTime()));
			graphics.renderTooltip(font, lines, stack.m_150921_(), stack, mouseX, mouseY);
		} finally {
			graphics.m_280168_().m_85849_();
		}
	}

	/**
	 * Returns a subList view, not a copy, when capping; 12 entries yield the first 10.
	 */
	private List<WanderingCultivatorMenu.CherishedView> cherished() {
		List<WanderingCultivatorMenu.CherishedView> all = menu.getCherishedGifts();
		return all.size() <= CHERISHED_MAX ? all : all.subList(0, CHERISHED_MAX);
	}

	boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (!open) {
			return false;
		}
		// Any button other than 0 is consumed without action.
		if (button != 0) {
			return true;
		}

		for (int i = 0; i < slotRects.size(); i++) {
			if (slotRects.get(i).contains(mouseX, mouseY)) {
				// The flag from Screen.m_96638_() decides between selecting the whole stack and a
				// single item.
				select(i, Screen.m_96638_());
				return true;
			}
		}
		// Clicking a cherished icon selects the first inventory slot holding that item, in slot
		// order; if the player has none, it only plays a click.
		List<WanderingCultivatorMenu.CherishedView> cherished = cherished();
		for (int i = 0; i < cherishedRects.size() && i < cherished.size(); i++) {
			if (!cherishedRects.get(i).contains(mouseX, mouseY)) {
				continue;
			}
			List<Slot> slots = menu.getPlayerInventorySlots();
			for (int slot = 0; slot < slots.size(); slot++) {
				if (slots.get(slot).m_7993_().m_150930_(cherished.get(i).item())) {
					select(slot, Screen.m_96638_());
					return true;
				}
			}
			playClick();
			return true;
		}
		// With the same flag the steppers move by 8 instead of 1; adjustQuantity clamps the
		// result.
		if (minusRect.contains(mouseX, mouseY)) {
			adjustQuantity(Screen.m_96638_() ? -8 : -1);
			return true;
		}
		if (plusRect.contains(mouseX, mouseY)) {
			adjustQuantity(Screen.m_96638_() ? 8 : 1);
			return true;
		}
		if (allRect.contains(mouseX, mouseY)) {
			// Sets the count to the whole selected stack, or to 1 when nothing is selected.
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
		// Clicks anywhere else, including outside the panel, are consumed so they never reach the
		// screen beneath.
		return true;
	}

	boolean mouseScrolled(double delta) {
		if (!open) {
			return false;
		}
		if (delta != 0) {
			// Scrolling steps by one whatever the wheel magnitude: deltas of 2.5 and 0.1 both
			// become +1.
			adjustQuantity((int) Math.signum(delta));
		}
		return true;
	}

	boolean keyPressed(int keyCode) {
		if (!open) {
			return false;
		}
		// Only key code 256 acts; every key is consumed while open.
		if (keyCode == 256) {
			close();
			playClick();
		}
		return true;
	}

	/**
	 * Selecting an empty or out-of-range slot clears the selection instead. The old quote is
	 * discarded and a new one requested at once, so no quote from the previous slot survives.
	 */
	private void select(int index, boolean wholeStack) {
		List<Slot> slots = menu.getPlayerInventorySlots();
		if (index < 0 || index >= slots.size() || slots.get(index).m_7993_().m_41619_()) {
			selectedSlot = -1;
			giftQuantity = 1;
		} else {
			selectedSlot = index;
			giftQuantity = wholeStack
					? Math.max(1, slots.get(index).m_7993_().m_41613_())
					: 1;
		}
		menu.clearGiftQuote();
		ensureGiftQuote();
		playClick();
	}

	private void adjustQuantity(int delta) {
		int max = selectedStackCount();
		if (max <= 0) {
			giftQuantity = 1;
			return;
		}
		// Clamps to 1..stack count and clicks only on a real change: count 5 of a 6-stack plus 8
		// gives 6, and a second press stays at 6 silently.
		int next = Math.max(1, Math.min(max, giftQuantity + delta));
		if (next == giftQuantity) {
			return;
		}
		giftQuantity = next;
		playClick();
	}

	private void clampQuantityToSelection() {
		int max = selectedStackCount();
		giftQuantity = max <= 0 ? 1 : Math.max(1, Math.min(max, giftQuantity));
	}

	/**
	 * Returns 0 for no selection; an emptied slot reports its own count, which callers treat as
	 * none through max <= 0.
	 */
	private int selectedStackCount() {
		List<Slot> slots = menu.getPlayerInventorySlots();
		if (selectedSlot < 0 || selectedSlot >= slots.size()) {
			return 0;
		}
		return slots.get(selectedSlot).m_7993_().m_41613_();
	}

	/**
	 * Sends only with a non-empty stack, a cultivator and a successful quote for the current slot
	 * and fingerprint. If the quote is merely missing or failed, the selection is kept and a quote
	 * requested; if the stack, cultivator or selection is gone, the selection is reset.
	 */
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
		if (stack.m_41619_() || cultivator == null || selected == null
				|| quote == null || !quote.succeeded()) {
			ensureGiftQuote();
			if (stack.m_41619_() || cultivator == null || selected == null) {
				selectedSlot = -1;
				giftQuantity = 1;
				menu.clearGiftQuote();
			}
			playClick();
			return;
		}

		// Re-clamps against the live stack size in case it changed since the last frame.
		int requested = Math.max(1, Math.min(stack.m_41613_(), giftQuantity));
		// The packet carries the slot's own getSlotIndex value, not its list position, plus the
		// fingerprint and quote nonce so the server can match it to the quote shown.
		ModNetwork.CHANNEL.sendToServer(new GiftCultivatorItemPacket(
				menu.f_38840_, menu.getEntityId(), cultivator.asEntity().m_20148_(), slot.getSlotIndex(),
				NpcFavorabilityEconomy.stackFingerprint(stack), quote.nonce(),
				giftRequestNonce += 1L, requested));
		// The selection resets right after sending, without waiting for a reply.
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
		// Drawn back to front: a shadow 4 pixels out, a border 2 pixels out, the background, then
		// a 1-pixel inset frame 5 pixels inside each edge.
		graphics.m_280509_(x - 4, y - 4, x + width + 4, y + height + 4, 0x88000000);
		graphics.m_280509_(x - 2, y - 2, x + width + 2, y + height + 2, BORDER);
		graphics.m_280509_(x, y, x + width, y + height, PANEL_BG);

		graphics.m_280509_(x + 5, y + 5, x + width - 5, y + 6, 0x665A4A36);
		graphics.m_280509_(x + 5, y + height - 6, x + width - 5, y + height - 5, 0x665A4A36);
		graphics.m_280509_(x + 5, y + 5, x + 6, y + height - 5, 0x665A4A36);
		graphics.m_280509_(x + width - 6, y + 5, x + width - 5, y + height - 5, 0x665A4A36);
	}

	/**
	 * Lays out a centred bold title, a favorability line with the quote's gain right-aligned, an
	 * intimacy line, then up to two guidance lines.
	 */
	private void drawHeader(GuiGraphics graphics, Font font, Layout layout) {
		int centerX = layout.panel.x + layout.panel.width / 2;
		int textLeft = layout.panel.x + 14;
		int textRight = layout.panel.x + layout.panel.width - 14;
		Component title = Component.m_237115_("screen.teldavo_cultivation.cultivator.gift.title")
				.m_6881_().m_130940_(ChatFormatting.BOLD);
		graphics.m_280614_(font, title,
				centerX - font.m_92852_(title) / 2, layout.panel.y + 9, INK, false);

		graphics.m_280509_(textLeft, layout.panel.y + 21, textRight, layout.panel.y + 22, GOLD);
		Component current = Component.m_237110_(
				"screen.teldavo_cultivation.cultivator.gift.current",
				menu.getViewerFavorability());
		WanderingCultivatorMenu.GiftQuoteSnapshot quote = selectedQuote();
		Component estimate = null;
		if (quote != null && quote.succeeded()) {
			estimate = Component.m_237110_(
					"screen.teldavo_cultivation.cultivator.gift.estimate",
					quote.gain());
			// Uses the short estimate text when both pieces plus a 6-pixel gap overflow; e.g. 120
			// + 6 + 70 exceeds the 186-pixel text width of a full-size panel.
			if (font.m_92852_(current) + 6 + font.m_92852_(estimate)
					> textRight - textLeft) {
				estimate = Component.m_237110_(
						"screen.teldavo_cultivation.cultivator.gift.estimate_short",
						quote.gain());
			}
		}
		drawPair(graphics, font, current, estimate, textLeft, textRight,
				layout.panel.y + 26, INK, JADE);

		CultivatorLike cultivator = menu.getCultivator();
		// The intimacy estimate appears only when the quote carries an outlook whose verdict is
		// not UNSUPPORTED; it is green when it gains and red otherwise.
		CompanionIntimacy.Outlook favor = quote == null ? null : quote.favor();
		boolean favorKnown = favor != null && favor.verdict() != CompanionIntimacy.Verdict.UNSUPPORTED;
		// Null without a cultivator, and drawPair then draws only the right side.
		Component favorNow = cultivator == null ? null : Component.m_237110_("companion.intimacy",
				CompanionProfiles.get(cultivator.asEntity().m_20148_()).intimacy());
		Component favorEstimate = !favorKnown ? null
				: favor.gains() ? Component.m_237110_("companion.cherished.estimate", favor.gain())
				: Component.m_237115_("companion.cherished.estimate_none");
		drawPair(graphics, font, favorNow, favorEstimate, textLeft, textRight,
				layout.panel.y + FAVOR_LINE_OFFSET, INK,
				favorKnown && favor.gains() ? JADE : VERMILLION);
		Component guidance = giftQuoteGuidance(quote);
		List<FormattedCharSequence> guidanceLines = new ArrayList<>(font.m_92923_(guidance,
				Math.max(1, textRight - textLeft)));
		int reasonLine = -1;
		// When intimacy would not rise, the reason takes over: multi-line guidance is dropped,
		// single-line guidance keeps its line and the reason fills the next, and reasonLine marks
		// where red text begins.
		if (favorKnown && !favor.gains()) {
			Component reason = CompanionGiftText.reason(favor.verdict(), favor.required(), favor.readyAt(), clientGameTime());
			if (guidanceLines.size() > 1) {
				guidanceLines.clear();
			}
			reasonLine = guidanceLines.size();
			List<FormattedCharSequence> reasonLines = font.m_92923_(reason, Math.max(1, textRight - textLeft));
			for (int i = 0; i < reasonLines.size() && guidanceLines.size() < 2; i++) {
				guidanceLines.add(reasonLines.get(i));
			}
		}
		// At most two lines, 9 pixels apart, are drawn; any extra lines are cut.
		for (int line = 0; line < Math.min(2, guidanceLines.size()); line++) {
			graphics.m_280649_(font, guidanceLines.get(line), textLeft,
					layout.panel.y + GUIDANCE_OFFSET + line * 9,
					reasonLine >= 0 && line >= reasonLine ? VERMILLION : MUTED, false);
		}
	}

	/**
	 * When the list is empty no rectangles are added, so cherished clicks and tooltips find
	 * nothing.
	 */
	private void drawCherished(GuiGraphics graphics, Font font, Layout layout, int mouseX, int mouseY) {
		cherishedRects.clear();
		int left = layout.panel.x + 10;
		int right = layout.panel.x + layout.panel.width - 10;
		int titleY = layout.panel.y + CHERISHED_TITLE_OFFSET;
		int span = Math.max(1, right - left);
		// The title band fades column by column from alpha 96 at the left; with a 194-pixel span,
		// column 97 gets 96 - 97 * 96 / 194 = 48.
		for (int i = 0; i < span; i++) {
			int alpha = Math.max(0, 96 - (i * 96 / span));
			graphics.m_280509_(left + i, titleY, left + i + 1, titleY + 10, (alpha << 24) | 0x00C9A24A);
		}
		Component title = Component.m_237115_("companion.cherished.title")
				.m_6881_().m_130940_(ChatFormatting.BOLD);
		graphics.m_280614_(font, title, left + 3, titleY + 1, INK, false);
		Component hint = Component.m_237115_("companion.cherished.hint");
		// The hint starts 6 pixels after the bold title and keeps only the first wrapped line of
		// the remaining width.
		int hintX = left + 3 + font.m_92852_(title) + 6;
		FormattedCharSequence hintLine = clippedLine(font, hint, Math.max(1, right - hintX - 2));
		graphics.m_280649_(font, hintLine, hintX, titleY + 1, MUTED, false);

		List<WanderingCultivatorMenu.CherishedView> cherished = cherished();
		int rowY = layout.panel.y + CHERISHED_ROW_OFFSET;
		if (cherished.isEmpty()) {
			Component none = Component.m_237115_("companion.cherished.none");
			graphics.m_280614_(font, none, layout.panel.x + (layout.panel.width - font.m_92852_(none)) / 2,
					rowY + 5, MUTED, false);
			return;
		}
		// The row is centred; 10 icons take 10 * 18 + 9 * 1 = 189 pixels.
		int width = cherished.size() * SLOT_SIZE + (cherished.size() - 1) * SLOT_GAP;
		int startX = layout.panel.x + (layout.panel.width - width) / 2;
		for (int index = 0; index < cherished.size(); index++) {
			WanderingCultivatorMenu.CherishedView view = cherished.get(index);
			int x = startX + index * (SLOT_SIZE + SLOT_GAP);
			Rect rect = new Rect(x, rowY, SLOT_SIZE, SLOT_SIZE);
			cherishedRects.add(rect);
			// Only a GAIN verdict gets the bright fill; other icons receive a translucent wash
			// drawn after the item.
			boolean ready = view.verdict() == CompanionIntimacy.Verdict.GAIN;
			boolean hovered = rect.contains(mouseX, mouseY);
			graphics.m_280509_(x - 1, rowY - 1, x + SLOT_SIZE + 1, rowY + SLOT_SIZE + 1,
					hovered ? GOLD_BRIGHT : CHERISHED_GOLD);
			graphics.m_280509_(x, rowY, x + SLOT_SIZE, rowY + SLOT_SIZE,
					ready ? CHERISHED_FILL : 0xFFDCD3BE);
			graphics.m_280480_(new ItemStack(view.item()), x + 1, rowY + 1);
			// The wash and heart are drawn after the item, inside their own paired calls with
			// offset 200.
			graphics.m_280168_().m_85836_();
			graphics.m_280168_().m_252880_(0, 0, 200);
			if (!ready) {
				graphics.m_280509_(x, rowY, x + SLOT_SIZE, rowY + SLOT_SIZE, 0x66E8E0CC);
			}
			drawHeart(graphics, x + SLOT_SIZE - 6, rowY + 1);
			graphics.m_280168_().m_85849_();
		}
	}

	/**
	 * A 5 by 4 pixel heart from five one-pixel-high rectangles: two top bumps, a full bar, then
	 * two narrowing darker rows.
	 */
	private static void drawHeart(GuiGraphics graphics, int x, int y) {
		graphics.m_280509_(x + 1, y, x + 2, y + 1, HEART);
		graphics.m_280509_(x + 3, y, x + 4, y + 1, HEART);
		graphics.m_280509_(x, y + 1, x + 5, y + 2, HEART);
		graphics.m_280509_(x + 1, y + 2, x + 4, y + 3, HEART_DARK);
		graphics.m_280509_(x + 2, y + 3, x + 3, y + 4, HEART_DARK);
	}

	/**
	 * Always lays out all 36 cells even when the menu has fewer slots; missing ones draw as empty.
	 * Border and fill priority runs selected, then hovered, then cherished.
	 */
	private void drawInventory(GuiGraphics graphics, Font font, Layout layout, int mouseX, int mouseY) {
		slotRects.clear();
		List<Slot> slots = menu.getPlayerInventorySlots();
		for (int index = 0; index < INVENTORY_COLUMNS * INVENTORY_ROWS; index++) {
			int col = index % INVENTORY_COLUMNS;
			int row = index / INVENTORY_COLUMNS;
			int x = layout.gridX + col * (SLOT_SIZE + SLOT_GAP);
			int y = layout.gridY + row * (SLOT_SIZE + SLOT_GAP);
			Rect rect = new Rect(x, y, SLOT_SIZE, SLOT_SIZE);
			slotRects.add(rect);

			boolean hovered = rect.contains(mouseX, mouseY);
			boolean selected = index == selectedSlot;
			ItemStack stack = index < slots.size() ? slots.get(index).m_7993_() : ItemStack.f_41583_;
			boolean cherished = !stack.m_41619_() && menu.isCherishedGift(stack.m_41720_());
			graphics.m_280509_(x - 1, y - 1, x + SLOT_SIZE + 1, y + SLOT_SIZE + 1,
					selected ? GOLD_BRIGHT : hovered ? GOLD : cherished ? CHERISHED_GOLD : BORDER);
			graphics.m_280509_(x, y, x + SLOT_SIZE, y + SLOT_SIZE,
					selected ? 0xFFFFE680 : hovered ? 0xFFEFE0BA : cherished ? CHERISHED_FILL : PANEL_INNER);
			renderStack(graphics, font, stack, x, y);
			if (cherished) {
				graphics.m_280168_().m_85836_();
				graphics.m_280168_().m_252880_(0, 0, 200);
				drawHeart(graphics, x + SLOT_SIZE - 6, y + 1);
				graphics.m_280168_().m_85849_();
			}
		}
	}

	/**
	 * Empty stacks draw nothing; otherwise both calls draw at 1 pixel inside the cell.
	 */
	private void renderStack(GuiGraphics graphics, Font font, ItemStack stack, int x, int y) {
		if (stack.m_41619_()) {
			return;
		}
		graphics.m_280480_(stack, x + 1, y + 1);
		graphics.m_280370_(font, stack, x + 1, y + 1);
	}

	/**
	 * Controls are placed right to left from the text edge: All 40 wide, a 4-pixel gap, plus 12,
	 * the count box 32, minus 12.
	 */
	private void drawQuantityRow(GuiGraphics graphics, Font font, Layout layout, int mouseX, int mouseY) {
		int rowY = layout.panel.y + QUANTITY_ROW_OFFSET;
		int left = layout.panel.x + 14;
		int right = layout.panel.x + layout.panel.width - 14;
		boolean hasSelection = selectedStackCount() > 0;
		Component label = Component.m_237115_("screen.teldavo_cultivation.cultivator.gift.quantity");
		graphics.m_280614_(font, label, left, rowY + 2, hasSelection ? INK : MUTED, false);

		allRect = new Rect(right - 40, rowY, 40, QUANTITY_ROW_HEIGHT);
		plusRect = new Rect(allRect.x - 4 - QUANTITY_ROW_HEIGHT, rowY, QUANTITY_ROW_HEIGHT, QUANTITY_ROW_HEIGHT);
		Rect countRect = new Rect(plusRect.x - 32, rowY, 32, QUANTITY_ROW_HEIGHT);
		minusRect = new Rect(countRect.x - QUANTITY_ROW_HEIGHT, rowY, QUANTITY_ROW_HEIGHT, QUANTITY_ROW_HEIGHT);
		// Minus is enabled above 1, plus and All below the stack count, and all three are disabled
		// without a selection; the enabled flag affects drawing only, since the click handlers
		// clamp on their own.
		drawStepperButton(graphics, font, minusRect, Component.m_237113_("-"),
				hasSelection && giftQuantity > 1, mouseX, mouseY);
		graphics.m_280509_(countRect.x - 1, countRect.y - 1, countRect.right() + 1,
				countRect.bottom() + 1, BORDER);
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

	private void drawStepperButton(GuiGraphics graphics, Font font, Rect rect, Component label,
			boolean enabled, int mouseX, int mouseY) {
		boolean hovered = enabled && rect.contains(mouseX, mouseY);
		graphics.m_280509_(rect.x - 1, rect.y - 1, rect.right() + 1, rect.bottom() + 1,
				enabled ? (hovered ? GOLD_BRIGHT : GOLD) : BORDER);
		graphics.m_280509_(rect.x, rect.y, rect.right(), rect.bottom(),
				enabled ? (hovered ? 0xFFEFE0BA : PANEL_INNER) : 0xFFD8CDB4);
		FormattedCharSequence clipped = clippedLine(font, label, rect.width - 2);
		graphics.m_280649_(font, clipped,
				rect.x + (rect.width - font.m_92724_(clipped)) / 2, rect.y + 2,
				enabled ? INK : DISABLED, false);
	}

	/**
	 * Confirm and Cancel are centred as a pair; a 214-wide panel gives an offset of (214 - 156 -
	 * 10) / 2 = 24.
	 */
	private void drawButtons(GuiGraphics graphics, Font font, Layout layout, int mouseX, int mouseY) {
		int buttonY = layout.panel.y + BUTTON_ROW_OFFSET;
		int startX = layout.panel.x + (layout.panel.width - BUTTON_WIDTH * 2 - BUTTON_GAP) / 2;
		confirmRect = new Rect(startX, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT);
		cancelRect = new Rect(startX + BUTTON_WIDTH + BUTTON_GAP, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT);

		WanderingCultivatorMenu.GiftQuoteSnapshot quote = selectedQuote();
		Component confirmLabel = giftQuantity > 1
				? Component.m_237110_(
						"screen.teldavo_cultivation.cultivator.gift.confirm_count",
						giftQuantity)
				: Component.m_237115_("screen.teldavo_cultivation.cultivator.gift.confirm");
		// Confirm looks enabled only while a successful quote exists, the same condition
		// confirmSelection checks before sending.
		drawButton(graphics, font, confirmRect, confirmLabel,
				quote != null && quote.succeeded(), mouseX, mouseY);
		drawButton(graphics, font, cancelRect,
				Component.m_237115_("screen.teldavo_cultivation.cultivator.gift.cancel"),
				true, mouseX, mouseY);
	}

	private void drawButton(GuiGraphics graphics, Font font, Rect rect, Component label,
			boolean enabled, int mouseX, int mouseY) {
		boolean hovered = enabled && rect.contains(mouseX, mouseY);
		int border = enabled ? (hovered ? GOLD_BRIGHT : GOLD) : BORDER;
		int fill = !enabled ? DISABLED : hovered ? VERMILLION_HOVER : VERMILLION;
		graphics.m_280509_(rect.x - 1, rect.y - 1, rect.right() + 1, rect.bottom() + 1, border);
		graphics.m_280509_(rect.x, rect.y, rect.right(), rect.bottom(), fill);
		// Labels are clipped to the width minus 6 and centred using the clipped width.
		FormattedCharSequence clipped = clippedLine(font, label, rect.width - 6);
		graphics.m_280649_(font, clipped,
				rect.x + (rect.width - font.m_92724_(clipped)) / 2, rect.y + 4,
				enabled ? 0xFFFFFFFF : 0xFFD0C3AF, false);
	}

	/**
	 * The right text goes flush right first, and the left text is clipped to what remains minus a
	 * 6-pixel gap; it is skipped if no room remains. Either side may be null.
	 */
	private static void drawPair(GuiGraphics graphics, Font font, Component left, Component right,
			int textLeft, int textRight, int y, int leftColor, int rightColor) {
		int room = textRight - textLeft;
		if (right != null) {
			int rightX = textRight - font.m_92852_(right);
			graphics.m_280614_(font, right, rightX, y, rightColor, false);
			room = rightX - 6 - textLeft;
		}
		if (left != null && room > 0) {
			graphics.m_280649_(font, clippedLine(font, left, room), textLeft, y, leftColor, false);
		}
	}

	/**
	 * Returns the first wrapped line at a width of at least 1, or FormattedCharSequence.f_13691_
	 * when wrapping yields nothing.
	 */
	private static FormattedCharSequence clippedLine(Font font, Component component, int width) {
		List<FormattedCharSequence> lines = font.m_92923_(component, Math.max(1, width));
		return lines.isEmpty() ? FormattedCharSequence.f_13691_ : lines.get(0);
	}

	/**
	 * Runs every frame and on selection. Returns early if the menu holds a current quote for this
	 * slot and fingerprint; otherwise it sends a request unless an identical one is pending and no
	 * retry is due. The menu is told the nonce before the send so that the reply can be matched.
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
		// Re-request a pending quote after 40 ticks, or when the clock went backwards.
		boolean retryDue = now < lastQuoteRequestGameTime
				|| GameTimeSentinel.due(lastQuoteRequestGameTime, now, 40L);
		if (pending && selected.inventoryIndex() == lastQuoteRequestInventoryIndex
				&& selected.fingerprint() == lastQuoteRequestFingerprint && !retryDue) {
			return;
		}
		// Without a cultivator nothing is sent and the tracking fields stay unchanged, so the next
		// frame tries again.
		CultivatorLike cultivator = menu.getCultivator();
		if (cultivator == null) {
			return;
		}
		long nonce = quoteRequestNonce += 1L;
		menu.expectGiftQuote(selected.inventoryIndex(), selected.fingerprint(), nonce);
		lastQuoteRequestInventoryIndex = selected.inventoryIndex();
		lastQuoteRequestFingerprint = selected.fingerprint();
		lastQuoteRequestGameTime = now;
		ModNetwork.CHANNEL.sendToServer(new RequestCultivatorGiftQuotePacket(
				menu.f_38840_, menu.getEntityId(), cultivator.asEntity().m_20148_(),
				selected.inventoryIndex(), selected.fingerprint(), nonce));
	}

	private WanderingCultivatorMenu.GiftQuoteSnapshot selectedQuote() {
		SelectedGift selected = selectedGift();
		return selected == null ? null : menu.getGiftQuote(
				selected.inventoryIndex(), selected.fingerprint(), clientGameTime());
	}

	/**
	 * No quote shows the instructions; a success below 100 percent shows the diminishing text with
	 * that percentage, e.g. 50; a failure shows its status message.
	 */
	private static Component giftQuoteGuidance(WanderingCultivatorMenu.GiftQuoteSnapshot quote) {
		if (quote == null) {
			return Component.m_237115_("screen.teldavo_cultivation.cultivator.gift.instructions");
		}
		if (quote.succeeded()) {
			return quote.multiplierPercent() < 100
					? Component.m_237110_(
							"screen.teldavo_cultivation.cultivator.gift.diminishing",
							quote.multiplierPercent())
					: Component.m_237115_("screen.teldavo_cultivation.cultivator.gift.instructions");
		}
		// This switch has no default, so it must list every status to compile.
		return switch (quote.status()) {
			case CREATIVE_DISABLED -> Component.m_237115_(
					"message.teldavo_cultivation.cultivator.gift_creative_disabled");
			case EMPTY -> Component.m_237115_("message.teldavo_cultivation.cultivator.gift_empty");
			case STALE -> Component.m_237115_("message.teldavo_cultivation.cultivator.gift_stale");
			case AT_MAX -> Component.m_237115_("message.teldavo_cultivation.cultivator.gift_at_max");
			case NPC_INVENTORY_FULL -> Component.m_237115_(
					"message.teldavo_cultivation.cultivator.gift_npc_inventory_full");
			case INVALID_CONTEXT, PERSISTENCE_FAILED -> Component.m_237115_(
					"message.teldavo_cultivation.cultivator.interaction_failed");
			case SUCCESS -> Component.m_237115_("screen.teldavo_cultivation.cultivator.gift.instructions");
		};
	}

	/**
	 * Quotes are looked up by both the slot index and the fingerprint, so a different stack in the
	 * same slot does not match an older quote; returns null for no selection or an empty slot.
	 */
	private SelectedGift selectedGift() {
		List<Slot> slots = menu.getPlayerInventorySlots();
		if (selectedSlot < 0 || selectedSlot >= slots.size()) {
			return null;
		}
		Slot slot = slots.get(selectedSlot);
		ItemStack stack = slot.m_7993_();
		return stack.m_41619_() ? null : new SelectedGift(
				slot.getSlotIndex(), NpcFavorabilityEconomy.stackFingerprint(stack));
	}

	/**
	 * Returns 0 without a client level, and floors negative times at 0.
	 */
	private static long clientGameTime() {
		Minecraft minecraft = Minecraft.m_91087_();
		return minecraft.f_91073_ == null ? 0L : Math.max(0L, minecraft.f_91073_.m_46467_());
	}

	/**
	 * The panel shrinks to leave at least 4 pixels per side and is centred; the grid sits at
	 * GRID_TOP_OFFSET unless that would overlap the bottom rows. For a full 226-pixel panel,
	 * min(104, 226 - 12 - 35 - 75) is 104 either way.
	 */
	private Layout layout(int screenWidth, int screenHeight) {
		int panelWidth = Math.min(PANEL_WIDTH, Math.max(1, screenWidth - 8));
		int panelHeight = Math.min(PANEL_HEIGHT, Math.max(1, screenHeight - 8));
		Rect panel = new Rect(
				(screenWidth - panelWidth) / 2,
				(screenHeight - panelHeight) / 2,
				panelWidth,
				panelHeight);
		int gridX = panel.x + (panel.width - GRID_WIDTH) / 2;
		int gridY = Math.min(panel.y + GRID_TOP_OFFSET,
				panel.y + panel.height - QUANTITY_ROW_HEIGHT - 35 - GRID_HEIGHT);
		return new Layout(panel, gridX, gridY);
	}

	/**
	 * The same click sound follows every handled action, including a rejected confirm.
	 */
	private static void playClick() {
		Minecraft minecraft = Minecraft.m_91087_();
		minecraft.m_91106_().m_120367_(
				SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
	}

	/**
	 * Computed per frame; gridX and gridY are the top-left corner of the first inventory cell.
	 */
	private record Layout(Rect panel, int gridX, int gridY) {
	}

	private record SelectedGift(int inventoryIndex, long fingerprint) {
	}

	/**
	 * Half-open: contains includes the left and top edges but not the right and bottom, and a zero
	 * width or height contains nothing.
	 */
	private record Rect(int x, int y, int width, int height) {
		private static final Rect EMPTY = new Rect(0, 0, 0, 0);

		int right() {
			return x + width;
		}

		int bottom() {
			return y + height;
		}

		boolean contains(double px, double py) {
			return width > 0 && height > 0
					&& px >= x && px < right()
					&& py >= y && py < bottom();
		}
	}
}
