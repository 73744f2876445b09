/*
 * Draws and runs a sect shop trading screen on a fixed 316 by 204 design canvas, which is scaled
 * and centred to fit the window. Before each frame, the pose is translated by viewX/viewY and
 * scaled by viewScale, and the mouse is mapped into design units. The background pass draws every
 * panel, card, button and label, and records per-frame hover state in hoveredCard and hoverTips.
 * After the pose is popped, tooltips read that state in screen pixels, and the mouse handlers read
 * it on the next click. Clicks become menu button ids, slot clicks or an exact-quantity packet
 * sent to the server. Every price shown comes from SectShopPricing quotes.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.cultivation.sect.SectShopPricing;
import com.teldavo.cultivation.inventory.SectShopMenu;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectShopExactQuantityPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Drawing and hit-testing below work in design units of the 316 by 204 canvas; only tooltips,
 * scissor bounds and raw mouse events use screen pixels.
 */
public final class SectShopScreen extends AbstractContainerScreen<SectShopMenu> {

	/**
	 * Pixels kept free on each window side when fitting the canvas; the scale never drops below
	 * MIN_VIEW_SCALE, even if that overflows the window.
	 */
	private static final int SAFE_MARGIN = 2;
	private static final float MIN_VIEW_SCALE = 0.55F;

	/**
	 * Vertical layout bands in design units, top to bottom: header, banner strap, item panels,
	 * footer buttons, totals line and hint line.
	 */
	private static final int FRAME = 4;
	private static final int HEADER_Y = 4;
	private static final int BANNER_Y = 32;
	private static final int BANNER_H = 12;
	private static final int PANEL_Y = 44;
	private static final int PANEL_H = 122;
	private static final int FOOTER_Y = 168;
	private static final int BUTTON_Y = 169;
	private static final int BUTTON_H = 13;
	private static final int TOTALS_Y = 185;
	private static final int HINT_Y = 194;

	/**
	 * Portraits are 24-pixel squares; the entity is drawn with its feet 46 pixels below the top
	 * and then clipped, so only the upper body shows.
	 */
	private static final int PORTRAIT = 24;
	private static final int PORTRAIT_Y = 5;
	private static final int PORTRAIT_X_LEFT = 7;
	private static final int PORTRAIT_FEET_DROP = 46;
	private static final int PORTRAIT_ZOOM = 24;
	private static final int PORTRAIT_X_RIGHT = 273;
	private static final int CLOSE_SIZE = 11;
	private static final int CLOSE_X = 302;
	private static final int CLOSE_Y = 2;
	private static final int PLAQUE_W = 62;
	private static final int PLAQUE_H = 18;
	/**
	 * (316 - 62) / 2 = 127, so the plaque spans x 127 to 189 at the canvas centre.
	 */
	private static final int PLAQUE_X = (316 - PLAQUE_W) / 2;
	private static final int PLAQUE_Y = 1;
	/** Name columns beside the portraits; the second header row holds the treasury and contribution balances. */
	private static final int NAME_X_LEFT = PORTRAIT_X_LEFT + PORTRAIT + 3;
	private static final int NAME_X_RIGHT = PORTRAIT_X_RIGHT - 3;
	/**
	 * With the values above: 7 + 24 + 3 = 34 and 127 - 4 - 34 = 89 pixels, so the left name stops
	 * 4 pixels short of the plaque.
	 */
	private static final int NAME_AVAIL = PLAQUE_X - 4 - NAME_X_LEFT;

	/**
	 * The scrollbar tracks sit just right of each 120-wide panel (panel x + 118) and are SCROLL_W
	 * wide.
	 */
	private static final int SCROLL_W = 4;
	private static final int SCROLL_MIN_THUMB = 12;
	private static final int LEFT_SCROLL_X = 124;
	private static final int RIGHT_SCROLL_X = 308;

	private static final int NAV_CHIP = 10;
	private static final int BUTTON_GAP = 4;
	private static final int BUTTON_W = 44;
	private static final int CONFIRM_W = 56;
	/**
	 * Footer row: four BUTTON_W buttons followed by one wider CONFIRM_W confirm button.
	 */
	private static final int BUTTON_COUNT = 5;

	private static final int DIALOG_W = 176;
	private static final int DIALOG_H = 96;
	/**
	 * (316 - 176) / 2 = 70, so the dialog spans x 70 to 246 and y 54 to 150.
	 */
	private static final int DIALOG_X = (316 - DIALOG_W) / 2;
	private static final int DIALOG_Y = 54;
	private static final int STEP_W = 30;
	private static final int STEP_H = 14;
	private static final int DIALOG_ACTION_W = 56;
	private static final int DIALOG_ACTION_H = 16;
	private static final int DIALOG_STEP_ROW_Y = 48;
	private static final int DIALOG_ACTION_ROW_Y = 68;
	private static final int DIALOG_READOUT_W = 78;
	private static final int DIALOG_NAME_W = 46;

	/**
	 * Palette as packed ARGB ints with an opaque alpha byte, except MODAL_VEIL, which is
	 * translucent so the board shows dimly behind the dialog.
	 */
	private static final int WOOD_EDGE = 0xFF1C130C;
	private static final int WOOD_DARK = 0xFF362518;
	private static final int WOOD = 0xFF563C27;
	private static final int WOOD_LIGHT = 0xFF7A5939;
	private static final int WOOD_GLOW = 0xFF9A7248;
	private static final int BOARD = 0xFFD6BC8F;
	private static final int BOARD_LIGHT = 0xFFE8D2AA;
	private static final int PAPER = 0xFFEFE4CA;
	private static final int PAPER_LIGHT = 0xFFFBF4DF;
	private static final int PAPER_DEEP = 0xFFE0CCA3;
	private static final int PLATE = 0xFFD8C398;
	private static final int PLATE_DARK = 0xFFBAA277;
	private static final int INK = 0xFF211915;
	private static final int INK_SOFT = 0xFF4A392F;
	private static final int MUTED = 0xFF6B5A48;
	private static final int LINE = 0xFF6C5438;
	private static final int GOLD = 0xFFC89B38;
	private static final int GOLD_LIGHT = 0xFFF1D27A;
	private static final int GOLD_DARK = 0xFF8C6822;
	private static final int JADE = 0xFF2B765F;
	private static final int JADE_LIGHT = 0xFF6EB298;
	private static final int CINNABAR = 0xFFA6342C;
	private static final int CINNABAR_LIGHT = 0xFFD66B6B;
	private static final int GEM = 0xFF6EBAD6;
	private static final int GEM_LIGHT = 0xFFC4ECF7;
	private static final int GEM_DARK = 0xFF2C627E;
	private static final int DISABLED = 0xFF968974;
	private static final int DISABLED_EDGE = 0xFF6C6050;
	private static final int MODAL_VEIL = 0x96100806;

	/**
	 * Pose depths: items render at 100, price badges at 210 so they sit over item overlays, and
	 * the dialog at 400 so it covers both.
	 */
	private static final float MODAL_Z = 400.0F;
	private static final float ITEM_Z = 100.0F;
	private static final int CARD_CONTENT_H = 18;
	private static final float BADGE_SCALE = 0.55F;
	private static final int SLOT_BG = 0xFF8B8578;
	private static final int SLOT_BG_DARK = 0xFF6F6A5E;
	private static final int SLOT_LIGHT = 0xFFFFFFFF;
	private static final String ELLIPSIS = "...";
	private static final float MIN_TEXT_SCALE = 0.62F;
	/**
	 * Anchor modes read by alignStart.
	 */
	private static final int ALIGN_LEFT = 0;
	private static final int ALIGN_CENTER = 1;
	private static final int ALIGN_RIGHT = 2;

	/**
	 * Refilled each frame during the background pass; renderHoverTips shows the first entry that
	 * contains the mouse.
	 */
	private final List<HoverTip> hoverTips = new ArrayList<>();
	/**
	 * Design-to-screen transform: screen = view offset + design * viewScale, inverted by
	 * toDesignX/toDesignY.
	 */
	private float viewScale = 1.0F;
	private int viewX;
	private int viewY;
	/**
	 * First visible row of each 6-column grid, clamped to [0, maxScroll] every frame.
	 */
	private int warehouseScroll;
	private int inventoryScroll;
	/**
	 * 0 when no drag is active, 1 while dragging the warehouse bar, 2 while dragging the inventory
	 * bar.
	 */
	private int scrollDrag;
	/**
	 * Menu slot index of the non-empty card under the mouse in the last drawn frame, or -1; the
	 * click handlers use it.
	 */
	private int hoveredCard = -1;
	/**
	 * Exact-quantity dialog state. quantitySlot is a warehouse index when buying and an index
	 * relative to PLAYER_SLOT_BASE when selling.
	 */
	private boolean quantityOpen;
	private boolean quantityBuy;
	private int quantitySlot;
	private int quantityValue;
	private int quantityMax;
	private ItemStack quantityStack = ItemStack.f_41583_;

	public SectShopScreen(SectShopMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		this.f_97726_ = 316;
		this.f_97727_ = 204;
		this.f_97728_ = -10000;
		this.f_97730_ = -10000;
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// Fits the canvas inside the window minus SAFE_MARGIN on each side, capped at 1. Example:
		// for a 300 by 250 area, (296/316, 246/204) gives 0.937 and 1.206, so the scale is 0.937.
		this.viewScale = Math.max(
			MIN_VIEW_SCALE,
			Math.min(
				1.0F,
				Math.min(
					(float) (this.f_96543_ - 2 * SAFE_MARGIN) / this.f_97726_,
					(float) (this.f_96544_ - 2 * SAFE_MARGIN) / this.f_97727_
				)
			)
		);
		// Round the viewport offset to whole pixels so text stays on the pixel grid.
		this.viewX = Math.round((this.f_96543_ - this.f_97726_ * this.viewScale) / 2.0F);
		this.viewY = Math.round((this.f_96544_ - this.f_97727_ * this.viewScale) / 2.0F);
		// Placement comes from viewX, viewY and the pose scale, so these offsets stay zero and
		// slot coordinates stay in pure design units.
		this.f_97735_ = 0;
		this.f_97736_ = 0;
	}

	@Override
	public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
		this.m_280273_(gfx);
		// Done every frame because filledRows can shrink while the screen is open, which would
		// leave a stored scroll row out of range.
		this.clampScroll();
		this.hoverTips.clear();
		// Floors the mouse into design units so the superclass and the background pass hit-test in
		// the same space the layout uses.
		int designMouseX = (int) Math.floor(this.toDesignX(mouseX));
		int designMouseY = (int) Math.floor(this.toDesignY(mouseY));
		gfx.m_280168_().m_85836_();
		gfx.m_280168_().m_252880_(this.viewX, this.viewY, 0.0F);
		gfx.m_280168_().m_85841_(this.viewScale, this.viewScale, 1.0F);
		super.m_88315_(gfx, designMouseX, designMouseY, partialTick);
		// The dialog is drawn inside the scaled pose but pushed to MODAL_Z, so it covers the item
		// icons and price badges drawn at lower depths.
		if (this.quantityOpen) {
			gfx.m_280168_().m_85836_();
			gfx.m_280168_().m_252880_(0.0F, 0.0F, MODAL_Z);
			this.renderQuantityDialog(gfx, designMouseX, designMouseY);
			gfx.m_280168_().m_85849_();
		}
		gfx.m_280168_().m_85849_();
		// Tooltips are drawn after the pose is popped, with raw screen coordinates, so they stay
		// at full size. They are suppressed while the dialog is open.
		if (!this.quantityOpen) {
			this.m_280072_(gfx, mouseX, mouseY);
			this.renderCardTooltip(gfx, mouseX, mouseY);
			this.renderHoverTips(gfx, designMouseX, designMouseY, mouseX, mouseY);
		}
	}

	private void renderCardTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
		// Draws nothing when no card is hovered or f_97734_ is set.
		if (this.hoveredCard < 0 || this.f_97734_ != null) {
			return;
		}
		Slot slot = this.f_97732_.f_38839_.get(this.hoveredCard);
		ItemStack stack = slot.m_7993_();
		if (stack.m_41619_()) {
			return;
		}
		// Warehouse cards occupy menu slots 0 to 35 (drawCards reads them from base 0), so a lower
		// index means a buy price.
		boolean buy = this.hoveredCard < 36;
		SectShopPricing.Quote quote = SectShopPricing.quote(stack);
		// Starts from the item's normal tooltip lines and appends the unit price for the side the
		// card belongs to.
		List<Component> lines = new ArrayList<>(this.m_280553_(stack));
		lines.add(Component.m_237110_(
			"screen.teldavo_cultivation.sect.shop.unit_price",
			buy ? quote.buyContribution() : quote.sellContribution()
		).m_6881_().m_130940_(ChatFormatting.GRAY));
		gfx.renderTooltip(this.f_96547_, lines, stack.m_150921_(), stack, mouseX, mouseY);
	}

	private void renderHoverTips(GuiGraphics gfx, int designMouseX, int designMouseY, int mouseX, int mouseY) {
		for (HoverTip tip : this.hoverTips) {
			// Tips are hit-tested in design units but drawn at the screen mouse position.
			if (tip.contains(designMouseX, designMouseY)) {
				gfx.m_280557_(this.f_96547_, tip.text(), mouseX, mouseY);
				return;
			}
		}
	}

	@Override
	protected void m_7286_(@NotNull GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
		// Order matters: later calls paint over earlier ones, and drawCards resets hoveredCard
		// before anything reads it this frame.
		this.drawCabinet(gfx);
		this.drawHeader(gfx, mouseX, mouseY);
		this.drawBanners(gfx, mouseX, mouseY);
		this.drawPanel(gfx, SectShopMenu.LEFT_PANEL_X);
		this.drawPanel(gfx, SectShopMenu.RIGHT_PANEL_X);
		this.drawCards(gfx, mouseX, mouseY);
		this.drawScrollbar(gfx, LEFT_SCROLL_X, this.warehouseScroll, this.maxScroll(true));
		this.drawScrollbar(gfx, RIGHT_SCROLL_X, this.inventoryScroll, this.maxScroll(false));
		this.drawCartSheet(gfx, SectShopMenu.CART_BUY_X, JADE);
		this.drawCartSheet(gfx, SectShopMenu.CART_SELL_X, CINNABAR);
		this.drawFooter(gfx, mouseX, mouseY);
	}

	@Override
	protected void m_280003_(@NotNull GuiGraphics gfx, int mouseX, int mouseY) {
		// All labels are drawn in the background pass.
	}

	private void drawCabinet(GuiGraphics gfx) {
		int w = this.f_97726_;
		int h = this.f_97727_;
		// A translucent shadow extends 3 pixels past the canvas on every side.
		gfx.m_280509_(-3, -3, w + 3, h + 3, 0x66000000);
		gfx.m_280509_(0, 0, w, h, WOOD);
		bevel(gfx, 0, 0, w, h, WOOD_LIGHT, WOOD_EDGE);
		frame(gfx, 1, 1, w - 1, h - 1, WOOD_EDGE);
		gfx.m_280509_(FRAME - 1, FRAME - 1, w - FRAME + 1, h - FRAME + 1, WOOD_DARK);
		gfx.m_280509_(FRAME, FRAME, w - FRAME, h - FRAME, BOARD);
		gfx.m_280509_(FRAME, FRAME, w - FRAME, FRAME + 1, BOARD_LIGHT);
		frame(gfx, FRAME, FRAME, w - FRAME, h - FRAME, GOLD_DARK);
		// Gold rules below the header and above the footer band.
		gfx.m_280509_(FRAME + 1, HEADER_Y + PLAQUE_H + 8, w - FRAME - 1, HEADER_Y + PLAQUE_H + 9, GOLD_DARK);
		gfx.m_280509_(FRAME + 1, h - FRAME - 33, w - FRAME - 1, h - FRAME - 32, GOLD_DARK);
		this.drawEaves(gfx);
	}

	/** Wood cap along the top edge with stepped corner eaves. */
	private void drawEaves(GuiGraphics gfx) {
		int w = this.f_97726_;
		gfx.m_280509_(1, 1, w - 1, 2, WOOD_LIGHT);
		// Highlight dashes every 6 pixels along the cap.
		for (int x = 6; x < w - 6; x += 6) {
			gfx.m_280509_(x, 2, x + 3, 3, WOOD_GLOW);
		}
		gfx.m_280509_(1, 3, w - 1, FRAME, WOOD_EDGE);
		// The steps shorten as they rise: run 16 at top 2, run 10 at top 1, run 5 at top 0,
		// mirrored on both corners.
		int[] runs = {16, 10, 5};
		for (int step = 0; step < runs.length; step++) {
			int run = runs[step];
			int top = Math.max(0, 2 - step);
			gfx.m_280509_(1, top, 1 + run, top + 2, WOOD_LIGHT);
			gfx.m_280509_(w - 1 - run, top, w - 1, top + 2, WOOD_LIGHT);
		}
		gfx.m_280509_(1, 0, 5, 1, WOOD_GLOW);
		gfx.m_280509_(w - 5, 0, w - 1, 1, WOOD_GLOW);
	}

	private void drawHeader(GuiGraphics gfx, int mouseX, int mouseY) {
		this.drawPlaque(gfx, Component.m_237115_("screen.teldavo_cultivation.sect.shop.title"));
		this.drawCloseButton(gfx, mouseX, mouseY);
		// The elder is looked up by the entity id the menu carries; when it is not loaded on the
		// client, the portrait stays empty and the translated fallback name is used.
		Entity elder = this.f_96541_ == null || this.f_96541_.f_91073_ == null ? null
			: this.f_96541_.f_91073_.m_6815_(this.f_97732_.elderEntityId());
		Entity self = this.f_96541_ == null ? null : this.f_96541_.f_91074_;
		this.drawPortrait(gfx, PORTRAIT_X_LEFT, GOLD, elder, mouseX, mouseY);
		this.drawPortrait(gfx, PORTRAIT_X_RIGHT, JADE, self, mouseX, mouseY);
		Component elderName = elder == null ? Component.m_237115_("screen.teldavo_cultivation.sect.shop.elder")
			: elder.m_5446_();
		Component selfName = self == null ? Component.m_237115_("screen.teldavo_cultivation.sect.shop.player") : self.m_5446_();
		this.drawFit(gfx, elderName, NAME_X_LEFT, FRAME + 2, NAME_AVAIL, INK, ALIGN_LEFT);
		this.drawFit(gfx, selfName, NAME_X_RIGHT, FRAME + 2, NAME_AVAIL, INK, ALIGN_RIGHT);
		// The gem icon prefixes the treasury line, so that text starts 7 pixels further right and
		// gets 7 pixels less room.
		this.drawGem(gfx, NAME_X_LEFT, FRAME + 15);
		this.drawFit(
			gfx,
			Component.m_237110_(
				"screen.teldavo_cultivation.sect.shop.sect_stones",
				this.f_97732_.treasurySpiritStoneValue()
			),
			NAME_X_LEFT + 7,
			FRAME + 14,
			NAME_AVAIL - 7,
			MUTED,
			ALIGN_LEFT
		);
		this.drawFit(
			gfx,
			Component.m_237110_(
				"screen.teldavo_cultivation.sect.shop.player_contribution",
				this.f_97732_.playerContribution()
			),
			NAME_X_RIGHT,
			FRAME + 14,
			NAME_AVAIL,
			MUTED,
			ALIGN_RIGHT
		);
		this.drawFit(
			gfx,
			Component.m_237115_("screen.teldavo_cultivation.sect.shop.subtitle"),
			this.f_97726_ / 2,
			FRAME + 16,
			132,
			MUTED,
			ALIGN_CENTER
		);
	}

	/** Wooden nameplate centred on the top edge, carrying the shop title. */
	private void drawPlaque(GuiGraphics gfx, Component title) {
		int x = PLAQUE_X;
		int y = PLAQUE_Y;
		gfx.m_280509_(x + 4, y, x + PLAQUE_W - 4, y + PLAQUE_H, WOOD);
		gfx.m_280509_(x, y + 4, x + PLAQUE_W, y + PLAQUE_H - 4, WOOD);
		frame(gfx, x + 4, y, x + PLAQUE_W - 4, y + PLAQUE_H, WOOD_EDGE);
		frame(gfx, x + 1, y + 4, x + PLAQUE_W - 1, y + PLAQUE_H - 4, WOOD_EDGE);
		gfx.m_280509_(x + 6, y + 2, x + PLAQUE_W - 6, y + 3, GOLD);
		gfx.m_280509_(x + 6, y + PLAQUE_H - 3, x + PLAQUE_W - 6, y + PLAQUE_H - 2, GOLD);
		this.drawFitShadow(gfx, title, x + PLAQUE_W / 2, y + 5, PLAQUE_W - 12, GOLD_LIGHT, ALIGN_CENTER);
	}

	private void drawCloseButton(GuiGraphics gfx, int mouseX, int mouseY) {
		boolean hover = over(mouseX, mouseY, CLOSE_X, CLOSE_Y, CLOSE_SIZE, CLOSE_SIZE);
		gfx.m_280509_(CLOSE_X, CLOSE_Y, CLOSE_X + CLOSE_SIZE, CLOSE_Y + CLOSE_SIZE, hover ? CINNABAR_LIGHT : CINNABAR);
		frame(gfx, CLOSE_X, CLOSE_Y, CLOSE_X + CLOSE_SIZE, CLOSE_Y + CLOSE_SIZE, WOOD_EDGE);
		gfx.m_280509_(CLOSE_X + 1, CLOSE_Y + 1, CLOSE_X + CLOSE_SIZE - 1, CLOSE_Y + 2, CINNABAR_LIGHT);
		for (int i = 0; i < 5; i++) {
			gfx.m_280509_(CLOSE_X + 3 + i, CLOSE_Y + 3 + i, CLOSE_X + 4 + i, CLOSE_Y + 4 + i, PAPER_LIGHT);
			gfx.m_280509_(CLOSE_X + 7 - i, CLOSE_Y + 3 + i, CLOSE_X + 8 - i, CLOSE_Y + 4 + i, PAPER_LIGHT);
		}
	}

	private void drawPortrait(GuiGraphics gfx, int x, int accent, @Nullable Entity entity, int mouseX, int mouseY) {
		int y = PORTRAIT_Y;
		// Wood border one pixel outside the portrait square, then the paper interior with an
		// accent outline.
		gfx.m_280509_(x - 1, y - 1, x + PORTRAIT + 1, y + PORTRAIT + 1, WOOD);
		frame(gfx, x - 1, y - 1, x + PORTRAIT + 1, y + PORTRAIT + 1, WOOD_EDGE);
		gfx.m_280509_(x, y, x + PORTRAIT, y + PORTRAIT, PAPER_DEEP);
		frame(gfx, x, y, x + PORTRAIT, y + PORTRAIT, accent);
		if (entity instanceof LivingEntity living) {
			// Clips the model to the 22 by 22 interior; the feet sit 46 pixels down, so anything
			// past the interior is cut.
			this.scissorDesign(gfx, x + 1, y + 1, PORTRAIT - 2, PORTRAIT - 2);
			try {
				// The two offsets are measured from the portrait centre to the mouse in design
				// units, so the figure turns toward the pointer.
				InventoryScreen.m_274545_(
					gfx,
					x + PORTRAIT / 2,
					y + PORTRAIT_FEET_DROP,
					PORTRAIT_ZOOM,
					x + PORTRAIT / 2 - mouseX,
					y - mouseY,
					living
				);
			} catch (RuntimeException ignored) {
				// Fall back to a plain block when the entity cannot be drawn.
				gfx.m_280509_(x + 8, y + 6, x + PORTRAIT - 8, y + PORTRAIT - 6, accent);
			}
			gfx.m_280618_();
		}
		// Gold studs on the two top and two bottom corners; i selects the left or right column.
		for (int i = 0; i < 2; i++) {
			int cx = i == 0 ? x - 1 : x + PORTRAIT - 1;
			gfx.m_280509_(cx, y - 1, cx + 2, y + 1, GOLD_DARK);
			gfx.m_280509_(cx, y + PORTRAIT - 1, cx + 2, y + PORTRAIT + 1, GOLD_DARK);
		}
	}

	/** Title straps above the warehouse, the two carts and the player inventory. */
	private void drawBanners(GuiGraphics gfx, int mouseX, int mouseY) {
		this.drawBanner(gfx, 6, 120, GOLD);
		Component warehouse = Component.m_237110_(
			"screen.teldavo_cultivation.sect.shop.page",
			this.f_97732_.page() + 1,
			this.f_97732_.pageCount()
		);
		// The warehouse title is given the room up to 4 pixels before the page navigator, so a
		// long page label shrinks the title rather than overlapping it.
		int navX = this.pageNavX(warehouse);
		this.drawFitShadow(
			gfx,
			Component.m_237115_("screen.teldavo_cultivation.sect.shop.warehouse"),
			11,
			BANNER_Y + 2,
			navX - 4 - 11,
			GOLD_LIGHT,
			ALIGN_LEFT
		);
		this.drawPageNav(gfx, mouseX, mouseY);
		// The two cart straps are 22 wide; their labels get 20 pixels and are scaled or cut by
		// drawFitShadow.
		this.drawBanner(gfx, 133, 22, JADE);
		this.drawFitShadow(
			gfx,
			Component.m_237115_("screen.teldavo_cultivation.sect.shop.buy_cart"),
			144,
			BANNER_Y + 2,
			20,
			JADE_LIGHT,
			ALIGN_CENTER
		);
		this.drawBanner(gfx, 161, 22, CINNABAR);
		this.drawFitShadow(
			gfx,
			Component.m_237115_("screen.teldavo_cultivation.sect.shop.sell_cart"),
			172,
			BANNER_Y + 2,
			20,
			CINNABAR_LIGHT,
			ALIGN_CENTER
		);
		this.drawBanner(gfx, 190, 120, GOLD);
		this.drawFitShadow(
			gfx,
			Component.m_237115_("screen.teldavo_cultivation.sect.shop.player_inventory"),
			195,
			BANNER_Y + 2,
			110,
			GOLD_LIGHT,
			ALIGN_LEFT
		);
	}

	private void drawBanner(GuiGraphics gfx, int x, int w, int accent) {
		gfx.m_280509_(x, BANNER_Y, x + w, BANNER_Y + BANNER_H, WOOD);
		frame(gfx, x, BANNER_Y, x + w, BANNER_Y + BANNER_H, WOOD_EDGE);
		gfx.m_280509_(x + 1, BANNER_Y + 1, x + w - 1, BANNER_Y + 2, WOOD_LIGHT);
		gfx.m_280509_(x + 1, BANNER_Y + BANNER_H - 2, x + w - 1, BANNER_Y + BANNER_H - 1, WOOD_DARK);
		gfx.m_280509_(x + 1, BANNER_Y + 2, x + 2, BANNER_Y + BANNER_H - 2, accent);
		gfx.m_280509_(x + w - 2, BANNER_Y + 2, x + w - 1, BANNER_Y + BANNER_H - 2, accent);
	}

	private void drawPageNav(GuiGraphics gfx, int mouseX, int mouseY) {
		Component page = Component.m_237110_(
			"screen.teldavo_cultivation.sect.shop.page",
			this.f_97732_.page() + 1,
			this.f_97732_.pageCount()
		);
		int navX = this.pageNavX(page);
		// The page text sits between the two chips, after a chip width plus a 3-pixel gap.
		this.drawShadowed(gfx, page, navX + NAV_CHIP + 3, BANNER_Y + 2, GOLD_LIGHT);
		// The chips are disabled at the first and last page; pageNavClicked applies the same
		// bounds.
		boolean canPrev = this.f_97732_.page() > 0;
		boolean canNext = this.f_97732_.page() + 1 < this.f_97732_.pageCount();
		this.drawNavChip(gfx, navX, false, canPrev, mouseX, mouseY, Component.m_237115_("screen.teldavo_cultivation.sect.shop.previous"));
		this.drawNavChip(
			gfx,
			navX + this.navWidth(page) - NAV_CHIP,
			true,
			canNext,
			mouseX,
			mouseY,
			Component.m_237115_("screen.teldavo_cultivation.sect.shop.next")
		);
	}

	private int navWidth(Component page) {
		// Chip, gap, text, gap, chip. Example: text 20 wide gives 10 + 3 + 20 + 3 + 10 = 46.
		return NAV_CHIP + 3 + this.f_96547_.m_92852_(page) + 3 + NAV_CHIP;
	}

	private int pageNavX(Component page) {
		// Right-aligns the navigator so it ends at x 122, inside the 6 to 126 warehouse strap; 46
		// wide starts at 76.
		return 122 - this.navWidth(page);
	}

	private void drawNavChip(GuiGraphics gfx, int x, boolean right, boolean enabled, int mouseX, int mouseY, Component tip) {
		int y = BANNER_Y + 1;
		boolean hover = enabled && over(mouseX, mouseY, x, y, NAV_CHIP, NAV_CHIP);
		gfx.m_280509_(x, y, x + NAV_CHIP, y + NAV_CHIP, enabled ? (hover ? PAPER_LIGHT : PAPER_DEEP) : DISABLED);
		frame(gfx, x, y, x + NAV_CHIP, y + NAV_CHIP, enabled ? GOLD : DISABLED_EDGE);
		int ink = enabled ? INK : MUTED;
		// Four one-pixel columns of height 6, 4, 2 and 0. The tallest column is leftmost when
		// pointing right and rightmost when pointing left, which forms the arrowhead.
		for (int i = 0; i < 4; i++) {
			int px = x + (right ? 3 + i : 6 - i);
			gfx.m_280509_(px, y + 2 + i, px + 1, y + NAV_CHIP - 2 - i, ink);
		}
		// Disabled chips register no tooltip.
		if (enabled) {
			this.hoverTips.add(new HoverTip(x, y, NAV_CHIP, NAV_CHIP, tip));
		}
	}

	private void drawPanel(GuiGraphics gfx, int x) {
		int w = 120;
		gfx.m_280509_(x, PANEL_Y, x + w, PANEL_Y + PANEL_H, WOOD_DARK);
		frame(gfx, x, PANEL_Y, x + w, PANEL_Y + PANEL_H, WOOD_EDGE);
		gfx.m_280509_(x + 1, PANEL_Y + 1, x + w - 1, PANEL_Y + 2, WOOD);
		// Empty slot wells on the same cardX/cardY grid the cards use: darker top and left edges,
		// a faint light bottom and right edge.
		for (int row = 0; row < 6; row++) {
			for (int column = 0; column < 6; column++) {
				int sx = cardX(x, column);
				int sy = cardY(row);
				gfx.m_280509_(sx, sy, sx + 18, sy + 18, SLOT_BG);
				gfx.m_280509_(sx, sy, sx + 18, sy + 1, SLOT_BG_DARK);
				gfx.m_280509_(sx, sy, sx + 1, sy + 18, SLOT_BG_DARK);
				gfx.m_280509_(sx, sy + 17, sx + 18, sy + 18, 0x59FFFFFF);
				gfx.m_280509_(sx + 17, sy + 1, sx + 18, sy + 18, 0x59FFFFFF);
			}
		}
	}

	private void drawCards(GuiGraphics gfx, int mouseX, int mouseY) {
		this.hoveredCard = -1;
		// Warehouse cards read menu slots from 0; inventory cards read from PLAYER_SLOT_BASE, so
		// hoveredCard always holds a real menu index.
		this.drawCardPanel(gfx, SectShopMenu.LEFT_PANEL_X, 0, this.warehouseScroll, true, mouseX, mouseY);
		this.drawCardPanel(gfx, SectShopMenu.RIGHT_PANEL_X, SectShopMenu.PLAYER_SLOT_BASE, this.inventoryScroll, false, mouseX, mouseY);
	}

	private void drawCardPanel(GuiGraphics gfx, int panelX, int slotBase, int scroll, boolean stock, int mouseX, int mouseY) {
		for (int row = 0; row < 6; row++) {
			for (int column = 0; column < 6; column++) {
				// The cell number counts from the scrolled row; cells at 36 or above lie past the
				// 36 slots of a panel and are left blank.
				int cell = (scroll + row) * 6 + column;
				if (cell >= 36) {
					continue;
				}
				int x = cardX(panelX, column);
				int y = cardY(row);
				ItemStack stack = this.f_97732_.f_38839_.get(slotBase + cell).m_7993_();
				boolean hover = over(mouseX, mouseY, x, y, 18, 18);
				// Only non-empty cards become hoveredCard, so clicks on empty wells fall through
				// to the other handlers.
				if (hover && !stack.m_41619_()) {
					this.hoveredCard = slotBase + cell;
				}
				this.drawCard(gfx, x, y, stack, stock, hover);
			}
		}
	}

	private static int cardX(int panelX, int column) {
		// 19-pixel pitch for 18-pixel cells. Column 5 of a panel at x 6 starts at 6 + 3 + 95 =
		// 104.
		return panelX + FRAME - 1 + column * 19;
	}

	private static int cardY(int row) {
		// Row 0 starts at y 47 and row 5 at y 142, ending at 160 inside the 44 to 166 panel.
		return FRAME + 43 + row * 19;
	}

	private void drawCard(GuiGraphics gfx, int x, int y, ItemStack stack, boolean stock, boolean hover) {
		if (stack.m_41619_()) {
			return;
		}
		if (hover) {
			gfx.m_280509_(x, y, x + 18, y + 18, 0x50FFFFFF);
		}
		// Common items keep the plain well; other rarities get a coloured outline.
		if (stack.m_41791_() != Rarity.COMMON) {
			frame(gfx, x, y, x + 18, y + 18, cellEdge(stack));
		}
		gfx.m_280168_().m_85836_();
		gfx.m_280168_().m_252880_(0.0F, 0.0F, ITEM_Z);
		gfx.m_280480_(stack, x + 1, y + 1);
		gfx.m_280370_(this.f_96547_, stack, x + 1, y + 1);
		gfx.m_280168_().m_85849_();
		SectShopPricing.Quote quote = SectShopPricing.quote(stack);
		// Warehouse cards show the buy price and inventory cards the sell price, in compact form.
		String price = compact(stock ? quote.buyContribution() : quote.sellContribution());
		gfx.m_280168_().m_85836_();
		gfx.m_280168_().m_252880_(0.0F, 0.0F, ITEM_Z + 110.0F);
		gfx.m_280168_().m_85841_(BADGE_SCALE, BADGE_SCALE, 1.0F);
		// The badge is drawn at 0.55 scale, so design positions are divided by the scale. Example:
		// a card at x 9 puts the badge's right edge at round(26 / 0.55) = 47 in scaled units,
		// minus the text width.
		float inv = 1.0F / BADGE_SCALE;
		int badgeX = Math.round((x + CARD_CONTENT_H - 1) * inv) - this.f_96547_.m_92895_(price);
		int badgeY = Math.round((y + 1) * inv);
		gfx.m_280056_(this.f_96547_, price, badgeX, badgeY, stock ? JADE_LIGHT : CINNABAR_LIGHT, true);
		gfx.m_280168_().m_85849_();
	}

	private static int cellFill(ItemStack stack) {
		// Dialog cell background by rarity; COMMON and anything unlisted share the grey default.
		return switch (stack.m_41791_()) {
			case UNCOMMON -> 0xFFA6D2CB;
			case RARE -> 0xFFACC6E4;
			case EPIC -> 0xFFCCB8DC;
			default -> 0xFFCECABC;
		};
	}

	private static int cellEdge(ItemStack stack) {
		return switch (stack.m_41791_()) {
			case UNCOMMON -> 0xFF4A8A82;
			case RARE -> 0xFF54769E;
			case EPIC -> 0xFF7A5C96;
			default -> 0xFF8B8576;
		};
	}

	private void drawScrollbar(GuiGraphics gfx, int x, int scroll, int max) {
		int y = FRAME + 42;
		int h = PANEL_H - 4;
		gfx.m_280509_(x, y, x + SCROLL_W, y + h, WOOD_EDGE);
		// With PANEL_H 122 this gives max(12, 118) = 118, the full track height, so travel falls
		// to its floor of 1.
		int thumb = thumbHeight();
		int travel = Math.max(1, h - thumb);
		// With no scroll range, the thumb sits at the top and is drawn in the disabled colour.
		int thumbY = max <= 0 ? y : y + travel * scroll / max;
		gfx.m_280509_(x, thumbY, x + SCROLL_W, thumbY + thumb, max <= 0 ? DISABLED : GOLD);
		gfx.m_280509_(x, thumbY, x + SCROLL_W, thumbY + 1, GOLD_LIGHT);
		gfx.m_280509_(x, thumbY + thumb - 1, x + SCROLL_W, thumbY + thumb, GOLD_DARK);
	}

	private static int thumbHeight() {
		return Math.max(SCROLL_MIN_THUMB, PANEL_H - 4);
	}

	private void drawCartSheet(GuiGraphics gfx, int x, int accent) {
		int w = 22;
		gfx.m_280509_(x, PANEL_Y, x + w, PANEL_Y + PANEL_H, PAPER_LIGHT);
		frame(gfx, x, PANEL_Y, x + w, PANEL_Y + PANEL_H, LINE);
		for (int row = 0; row < 6; row++) {
			// Rows follow SectShopMenu.cartIconY so the wells line up under the cart slot icons.
			int cy = SectShopMenu.cartIconY(row) - 1;
			gfx.m_280509_(x + 2, cy, x + 2 + 18, cy + 18, PAPER_DEEP);
			frame(gfx, x + 2, cy, x + 2 + 18, cy + 18, PLATE_DARK);
		}
		gfx.m_280509_(x + 1, PANEL_Y + 1, x + w - 1, PANEL_Y + 2, accent);
	}

	private void drawFooter(GuiGraphics gfx, int mouseX, int mouseY) {
		// These enabled states must match the enabled array in footerClicked, or a drawn-disabled
		// button would still act.
		boolean stoneLocked = this.f_97732_.stonePaymentForbiddenForCart();
		boolean hasBuy = !this.f_97732_.buyCart().isEmpty();
		boolean hasSell = !this.f_97732_.sellCart().isEmpty();
		int[] xs = buttonColumns();
		// The label priority is: stone payment locked, then spirit stones, then contribution.
		Component paymentLabel = Component.m_237115_(
			stoneLocked
				? "screen.teldavo_cultivation.sect.shop.payment.stones_locked"
				: this.f_97732_.usesSpiritStones()
					? "screen.teldavo_cultivation.sect.shop.payment.stones"
					: "screen.teldavo_cultivation.sect.shop.payment.contribution"
		);
		this.drawButton(gfx, xs[0], BUTTON_W, paymentLabel, !stoneLocked, mouseX, mouseY,
			this.f_97732_.usesSpiritStones() ? GEM_DARK : GOLD);
		this.hoverTips.add(new HoverTip(xs[0], BUTTON_Y, BUTTON_W, BUTTON_H, Component.m_237115_(
			stoneLocked
				? "screen.teldavo_cultivation.sect.shop.payment.stones_locked_tooltip"
				: "screen.teldavo_cultivation.sect.shop.payment_toggle"
		)));
		this.drawButton(gfx, xs[1], BUTTON_W, Component.m_237115_("screen.teldavo_cultivation.sect.shop.sort"), hasBuy || hasSell, mouseX, mouseY, GOLD);
		this.drawButton(gfx, xs[2], BUTTON_W, Component.m_237115_("screen.teldavo_cultivation.sect.shop.clear_all"), hasBuy || hasSell, mouseX, mouseY, GOLD);
		// Quick sell stays enabled even when both carts are empty.
		this.drawButton(gfx, xs[3], BUTTON_W, Component.m_237115_("screen.teldavo_cultivation.sect.shop.quick_sell"), true, mouseX, mouseY, GOLD);
		this.drawButton(gfx, xs[4], CONFIRM_W, Component.m_237115_("screen.teldavo_cultivation.sect.shop.confirm"), hasBuy || hasSell, mouseX, mouseY, JADE);
		this.drawTotals(gfx, stoneLocked);
		this.drawFit(
			gfx,
			Component.m_237115_("screen.teldavo_cultivation.sect.shop.quantity_hint"),
			this.f_97726_ / 2,
			HINT_Y,
			this.f_97726_ - 8 - 8,
			MUTED,
			ALIGN_CENTER
		);
	}

	private static int[] buttonColumns() {
		// 44 * 4 + 56 + 4 * 4 = 248, so the row starts at (316 - 248) / 2 = 34, giving x 34, 82,
		// 130, 178 and 226.
		int total = BUTTON_W * (BUTTON_COUNT - 1) + CONFIRM_W + BUTTON_GAP * (BUTTON_COUNT - 1);
		int x = (316 - total) / 2;
		int[] xs = new int[BUTTON_COUNT];
		for (int i = 0; i < BUTTON_COUNT; i++) {
			xs[i] = x;
			x += (i == BUTTON_COUNT - 1 ? CONFIRM_W : BUTTON_W) + BUTTON_GAP;
		}
		return xs;
	}

	/**
	 * One totals line: payment mode, buy and sell totals, then either the
	 * spirit-stone cost or the net balance, scaled down to fit the footer.
	 */
	private void drawTotals(GuiGraphics gfx, boolean stoneLocked) {
		int buy = this.total(true);
		int sell = this.total(false);
		boolean stones = this.f_97732_.usesSpiritStones();
		List<Component> parts = new ArrayList<>();
		List<Integer> colours = new ArrayList<>();
		// When stone payment is locked, the mode slot shows the locked notice in cinnabar instead
		// of the mode.
		if (stoneLocked) {
			parts.add(Component.m_237115_("screen.teldavo_cultivation.sect.shop.payment.stones_locked"));
			colours.add(CINNABAR);
		} else {
			parts.add(Component.m_237115_(stones
				? "screen.teldavo_cultivation.sect.shop.payment.stones"
				: "screen.teldavo_cultivation.sect.shop.payment.contribution"));
			colours.add(stones ? GEM_DARK : JADE);
		}
		parts.add(Component.m_237110_("screen.teldavo_cultivation.sect.shop.buy_total", buy));
		colours.add(INK_SOFT);
		parts.add(Component.m_237110_("screen.teldavo_cultivation.sect.shop.sell_total", sell));
		colours.add(INK_SOFT);
		// Spirit-stone mode shows the stone bill for the buy cart; otherwise the net is sell minus
		// buy, jade when not negative and cinnabar when negative.
		if (stones && !stoneLocked) {
			parts.add(Component.m_237110_("screen.teldavo_cultivation.sect.shop.stone_total", this.stoneCostText()));
			colours.add(GEM_DARK);
		} else {
			int net = sell - buy;
			parts.add(Component.m_237110_("screen.teldavo_cultivation.sect.shop.net_total", net));
			colours.add(net >= 0 ? JADE : CINNABAR);
		}
		int gap = 9;
		// The span is the width of every part plus 9-pixel gaps, measured unscaled.
		int span = gap * (parts.size() - 1);
		for (Component part : parts) {
			span += this.f_96547_.m_92852_(part);
		}
		int avail = this.f_97726_ - 8 - 8;
		// Shrinks the line to fit the 300-pixel footer, but never below 0.6, so very long lines
		// can still overflow.
		float scale = span <= avail ? 1.0F : Math.max(0.6F, (float) avail / span);
		int drawn = Math.round(span * scale);
		gfx.m_280168_().m_85836_();
		// Centres the drawn (scaled) width on the canvas.
		gfx.m_280168_().m_252880_((this.f_97726_ - drawn) / 2.0F, TOTALS_Y, 0.0F);
		gfx.m_280168_().m_85841_(scale, scale, 1.0F);
		int x = 0;
		for (int i = 0; i < parts.size(); i++) {
			int w = this.f_96547_.m_92852_(parts.get(i));
			gfx.m_280614_(this.f_96547_, parts.get(i), x, 0, colours.get(i), false);
			if (i < parts.size() - 1) {
				// A thin divider sits 4 pixels after each part, inside the 9-pixel gap.
				gfx.m_280509_(x + w + 4, 1, x + w + 5, 7, PLATE_DARK);
			}
			x += w + gap;
		}
		gfx.m_280168_().m_85849_();
	}

	private void drawButton(
		GuiGraphics gfx,
		int x,
		int w,
		Component label,
		boolean enabled,
		int mouseX,
		int mouseY,
		int accent
	) {
		this.drawButton(gfx, x, BUTTON_Y, w, BUTTON_H, label, enabled, mouseX, mouseY, accent);
	}

	private void drawButton(
		GuiGraphics gfx,
		int x,
		int y,
		int w,
		int h,
		Component label,
		boolean enabled,
		int mouseX,
		int mouseY,
		int accent
	) {
		// Disabled buttons never hover and draw a flat muted face.
		boolean hover = enabled && over(mouseX, mouseY, x, y, w, h);
		if (!enabled) {
			gfx.m_280509_(x, y, x + w, y + h, DISABLED);
			frame(gfx, x, y, x + w, y + h, DISABLED_EDGE);
			// Vertically centres the font line within the button height.
			this.drawFit(gfx, label, x + w / 2, y + (h - this.f_96547_.f_92710_ + 1) / 2, w - 6, MUTED, ALIGN_CENTER);
			return;
		}
		gfx.m_280509_(x, y, x + w, y + h, hover ? PAPER_LIGHT : PAPER_DEEP);
		bevel(gfx, x, y, x + w, y + h, PAPER_LIGHT, PLATE_DARK);
		frame(gfx, x, y, x + w, y + h, accent);
		this.drawFit(gfx, label, x + w / 2, y + (h - this.f_96547_.f_92710_ + 1) / 2, w - 6, INK, ALIGN_CENTER);
	}

	private void renderQuantityDialog(GuiGraphics gfx, int mouseX, int mouseY) {
		// The veil covers the board inside the frame, so the shop behind appears dimmed.
		gfx.m_280509_(FRAME, FRAME, this.f_97726_ - FRAME, this.f_97727_ - FRAME, MODAL_VEIL);
		gfx.m_280509_(DIALOG_X - 3, DIALOG_Y - 3, DIALOG_X + DIALOG_W + 3, DIALOG_Y + DIALOG_H + 3, WOOD);
		bevel(gfx, DIALOG_X - 3, DIALOG_Y - 3, DIALOG_X + DIALOG_W + 3, DIALOG_Y + DIALOG_H + 3, WOOD_LIGHT, WOOD_EDGE);
		gfx.m_280509_(DIALOG_X, DIALOG_Y, DIALOG_X + DIALOG_W, DIALOG_Y + DIALOG_H, PAPER);
		frame(gfx, DIALOG_X, DIALOG_Y, DIALOG_X + DIALOG_W, DIALOG_Y + DIALOG_H, GOLD_DARK);
		int cx = DIALOG_X + DIALOG_W / 2;
		this.drawFit(
			gfx,
			Component.m_237115_("screen.teldavo_cultivation.sect.shop.quantity.title"),
			cx,
			DIALOG_Y + 6,
			DIALOG_W - 12,
			INK,
			ALIGN_CENTER
		);
		gfx.m_280509_(DIALOG_X + 8, DIALOG_Y + 17, DIALOG_X + DIALOG_W - 8, DIALOG_Y + 18, PLATE_DARK);
		int cellX = DIALOG_X + 10;
		int cellY = DIALOG_Y + 22;
		// A 22 by 20 cell coloured by rarity, with the icon inset 3 by 2.
		gfx.m_280509_(cellX, cellY, cellX + 22, cellY + 20, cellFill(this.quantityStack));
		frame(gfx, cellX, cellY, cellX + 22, cellY + 20, cellEdge(this.quantityStack));
		gfx.m_280480_(this.quantityStack, cellX + 3, cellY + 2);
		this.drawFit(gfx, this.quantityStack.m_41786_(), cellX + 28, DIALOG_Y + 23, DIALOG_NAME_W, INK, ALIGN_LEFT);
		SectShopPricing.Quote quote = SectShopPricing.quote(this.quantityStack);
		this.drawGem(gfx, cellX + 28, DIALOG_Y + 36);
		// Shows the unit price for the dialog's side, not the price times the chosen quantity.
		gfx.m_280056_(
			this.f_96547_,
			compact(this.quantityBuy ? quote.buyContribution() : quote.sellContribution()),
			cellX + 35,
			DIALOG_Y + 35,
			this.quantityBuy ? JADE : CINNABAR,
			false
		);
		// Readout of the chosen amount against its maximum, right-aligned to 10 pixels inside the
		// dialog edge.
		this.drawFit(
			gfx,
			Component.m_237110_("screen.teldavo_cultivation.sect.shop.quantity.value", this.quantityValue, this.quantityMax),
			DIALOG_X + DIALOG_W - 10,
			DIALOG_Y + 29,
			DIALOG_READOUT_W,
			JADE,
			ALIGN_RIGHT
		);
		int[] steps = stepColumns();
		// Labels pair by index with the deltas in quantityClicked and the columns in stepColumns.
		String[] labels = {"-10", "-1", "+1", "+10"};
		for (int i = 0; i < steps.length; i++) {
			this.drawButton(gfx, steps[i], DIALOG_Y + DIALOG_STEP_ROW_Y, STEP_W, STEP_H, Component.m_237113_(labels[i]), true, mouseX, mouseY, GOLD);
		}
		// The actions are placed 12 pixels either side of the dialog centre (158): cancel spans 90
		// to 146 and confirm 170 to 226.
		int cancelX = cx - DIALOG_ACTION_W - 12;
		int confirmX = cx + 12;
		this.drawButton(gfx, cancelX, DIALOG_Y + DIALOG_ACTION_ROW_Y, DIALOG_ACTION_W, DIALOG_ACTION_H, Component.m_237115_("screen.teldavo_cultivation.sect.shop.quantity.cancel"), true, mouseX, mouseY, GOLD);
		this.drawButton(gfx, confirmX, DIALOG_Y + DIALOG_ACTION_ROW_Y, DIALOG_ACTION_W, DIALOG_ACTION_H, Component.m_237115_("screen.teldavo_cultivation.sect.shop.quantity.confirm"), true, mouseX, mouseY, JADE);
	}

	private static int[] stepColumns() {
		// Two step buttons hug each side edge with 2-pixel gaps: x 78, 110, 176 and 208.
		return new int[] {
			DIALOG_X + 8,
			DIALOG_X + 8 + STEP_W + 2,
			DIALOG_X + DIALOG_W - 8 - STEP_W * 2 - 2,
			DIALOG_X + DIALOG_W - 8 - STEP_W
		};
	}

	private void openQuantity(int slotIndex) {
		ItemStack stack = this.f_97732_.f_38839_.get(slotIndex).m_7993_();
		if (stack.m_41619_()) {
			return;
		}
		this.quantityOpen = true;
		this.quantityBuy = slotIndex < 36;
		this.quantitySlot = this.quantityBuy ? slotIndex : slotIndex - SectShopMenu.PLAYER_SLOT_BASE;
		// Copies the stack so the dialog keeps its snapshot even if the slot changes while the
		// dialog is open.
		this.quantityStack = stack.m_41777_();
		// Caps the amount at MAX_EXACT_QUANTITY and at the stack count, but keeps at least 1. The
		// value starts at that maximum.
		this.quantityMax = Math.max(1, Math.min(SectShopMenu.MAX_EXACT_QUANTITY, stack.m_41613_()));
		this.quantityValue = this.quantityMax;
	}

	private boolean quantityClicked(double designX, double designY, int button) {
		// Clicks with other buttons are swallowed so nothing behind the dialog reacts.
		if (button != 0) {
			return true;
		}
		int[] steps = stepColumns();
		int[] deltas = {-10, -1, 1, 10};
		for (int i = 0; i < steps.length; i++) {
			if (over(designX, designY, steps[i], DIALOG_Y + DIALOG_STEP_ROW_Y, STEP_W, STEP_H)) {
				// Clamps to [1, quantityMax]. Example: value 3 with max 5 becomes 5 on +10 and 1
				// on -10.
				this.quantityValue = Math.max(1, Math.min(this.quantityMax, this.quantityValue + deltas[i]));
				this.playClick();
				return true;
			}
		}
		int cx = DIALOG_X + DIALOG_W / 2;
		if (over(designX, designY, cx - DIALOG_ACTION_W - 12, DIALOG_Y + DIALOG_ACTION_ROW_Y, DIALOG_ACTION_W, DIALOG_ACTION_H)) {
			this.quantityOpen = false;
			this.playClick();
			return true;
		}
		if (over(designX, designY, cx + 12, DIALOG_Y + DIALOG_ACTION_ROW_Y, DIALOG_ACTION_W, DIALOG_ACTION_H)) {
			// Sends side, slot and amount to the server; the screen changes no cart state itself.
			ModNetwork.CHANNEL.sendToServer(new SectShopExactQuantityPacket(this.quantityBuy, this.quantitySlot, this.quantityValue));
			this.quantityOpen = false;
			this.playClick();
			return true;
		}
		// A click outside the dialog closes it; a click inside that hits no button is consumed
		// with no effect.
		if (!over(designX, designY, DIALOG_X, DIALOG_Y, DIALOG_W, DIALOG_H)) {
			this.quantityOpen = false;
			this.playClick();
		}
		return true;
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Converts to design units once, because every hit test below uses layout coordinates.
		double designX = this.toDesignX(mouseX);
		double designY = this.toDesignY(mouseY);
		if (this.quantityOpen) {
			return this.quantityClicked(designX, designY, button);
		}
		// Handlers run in priority order: close, scrollbar, footer, page navigation, then cards.
		// The first one that handles the click wins.
		if (button == 0 && over(designX, designY, CLOSE_X, CLOSE_Y, CLOSE_SIZE, CLOSE_SIZE)) {
			this.playClick();
			this.m_7379_();
			return true;
		}
		if (button == 0 && this.startScrollDrag(designX, designY)) {
			return true;
		}
		if (button == 0 && this.footerClicked(designX, designY)) {
			return true;
		}
		if (button == 0 && this.pageNavClicked(designX, designY)) {
			return true;
		}
		// hoveredCard comes from the last drawn frame. A right click opens the exact-quantity
		// dialog; a left click goes through clickCard.
		if (this.hoveredCard >= 0 && (button == 0 || button == 1)) {
			if (button == 1) {
				this.openQuantity(this.hoveredCard);
			} else {
				this.clickCard(this.hoveredCard);
			}
			this.playClick();
			return true;
		}
		// Unhandled clicks reach the superclass in design coordinates, matching the zeroed offsets
		// set during initialisation.
		return super.m_6375_(designX, designY, button);
	}

	private void clickCard(int index) {
		if (this.f_96541_ == null || this.f_96541_.f_91072_ == null || this.f_96541_.f_91074_ == null) {
			return;
		}
		// m_96638_() selects QUICK_MOVE; otherwise the click is a plain PICKUP with button 0.
		ClickType type = m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP;
		this.f_96541_.f_91072_.m_171799_(this.f_97732_.f_38840_, index, 0, type, this.f_96541_.f_91074_);
	}

	private boolean footerClicked(double designX, double designY) {
		int[] xs = buttonColumns();
		boolean hasBuy = !this.f_97732_.buyCart().isEmpty();
		boolean hasSell = !this.f_97732_.sellCart().isEmpty();
		boolean any = hasBuy || hasSell;
		// Menu button ids: payment toggle, sort, clear (split below), quick sell, confirm.
		int[] ids = {SectShopMenu.BUTTON_TOGGLE_PAYMENT, SectShopMenu.BUTTON_SORT, -1, SectShopMenu.BUTTON_QUICK_SELL, SectShopMenu.BUTTON_CONFIRM};
		// Index 2 has id -1: clear is split into separate buy and sell clears, and only the
		// non-empty carts are cleared.
		boolean[] enabled = {!this.f_97732_.stonePaymentForbiddenForCart(), any, any, true, any};
		for (int i = 0; i < xs.length; i++) {
			int w = i == xs.length - 1 ? CONFIRM_W : BUTTON_W;
			if (!over(designX, designY, xs[i], BUTTON_Y, w, BUTTON_H)) {
				continue;
			}
			// A click on a disabled button still plays the click sound and is consumed, so it
			// cannot fall through to cards.
			if (!enabled[i]) {
				this.playClick();
				return true;
			}
			if (ids[i] < 0) {
				if (hasBuy) {
					this.sendButton(SectShopMenu.BUTTON_CLEAR_BUY);
				}
				if (hasSell) {
					this.sendButton(SectShopMenu.BUTTON_CLEAR_SELL);
				}
			} else {
				this.sendButton(ids[i]);
			}
			this.playClick();
			return true;
		}
		return false;
	}

	private boolean pageNavClicked(double designX, double designY) {
		// Rebuilds the same label and geometry as drawPageNav, so the hit zones match the drawn
		// chips exactly.
		Component page = Component.m_237110_(
			"screen.teldavo_cultivation.sect.shop.page",
			this.f_97732_.page() + 1,
			this.f_97732_.pageCount()
		);
		int navX = this.pageNavX(page);
		if (over(designX, designY, navX, BANNER_Y + 1, NAV_CHIP, NAV_CHIP) && this.f_97732_.page() > 0) {
			this.sendButton(SectShopMenu.BUTTON_PREVIOUS);
			this.playClick();
			return true;
		}
		int nextX = navX + this.navWidth(page) - NAV_CHIP;
		if (over(designX, designY, nextX, BANNER_Y + 1, NAV_CHIP, NAV_CHIP) && this.f_97732_.page() + 1 < this.f_97732_.pageCount()) {
			this.sendButton(SectShopMenu.BUTTON_NEXT);
			this.playClick();
			return true;
		}
		return false;
	}

	private boolean startScrollDrag(double designX, double designY) {
		// The hit zone extends 2 pixels beyond each side of the track and covers the full panel
		// height. The first press jumps the thumb to the pointer.
		if (overScroll(designX, designY, LEFT_SCROLL_X)) {
			this.scrollDrag = 1;
			this.dragScroll(designY);
			return true;
		}
		if (overScroll(designX, designY, RIGHT_SCROLL_X)) {
			this.scrollDrag = 2;
			this.dragScroll(designY);
			return true;
		}
		return false;
	}

	private static boolean overScroll(double designX, double designY, int x) {
		return designX >= x - 2 && designX < x + SCROLL_W + 2 && designY >= PANEL_Y && designY < PANEL_Y + PANEL_H;
	}

	private void dragScroll(double designY) {
		boolean left = this.scrollDrag == 1;
		int max = this.maxScroll(left);
		// Nothing to drag when the panel cannot scroll.
		if (max <= 0) {
			return;
		}
		int travel = Math.max(1, PANEL_H - 4 - thumbHeight());
		// Pointer offset from the track top, minus half a thumb, so the thumb centre follows the
		// pointer. The offset is scaled by the travel into a row and then clamped.
		double local = designY - (PANEL_Y + 2) - thumbHeight() / 2.0;
		int row = (int) Math.round(local / travel * max);
		this.setScroll(left, Math.max(0, Math.min(max, row)));
	}

	@Override
	public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
		// An active scrollbar drag takes every drag event until release.
		if (this.scrollDrag != 0) {
			this.dragScroll(this.toDesignY(mouseY));
			return true;
		}
		// Drag deltas are divided by the scale so the superclass sees design-unit distances.
		return super.m_7979_(this.toDesignX(mouseX), this.toDesignY(mouseY), button, dragX / this.viewScale, dragY / this.viewScale);
	}

	@Override
	public boolean m_6348_(double mouseX, double mouseY, int button) {
		// Releasing any button ends a scrollbar drag.
		this.scrollDrag = 0;
		return super.m_6348_(this.toDesignX(mouseX), this.toDesignY(mouseY), button);
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		if (this.quantityOpen) {
			// While the dialog is open, the wheel moves the amount by one per event, using only
			// the sign of the delta, clamped to [1, max].
			this.quantityValue = Math.max(1, Math.min(this.quantityMax, this.quantityValue + (int) Math.signum(delta)));
			return true;
		}
		double designX = this.toDesignX(mouseX);
		double designY = this.toDesignY(mouseY);
		// The left region covers the warehouse panel and its scrollbar (under x 133); the right
		// region starts at the inventory strap (x 190). The carts in between pass the wheel to the
		// superclass.
		boolean warehouse = designX < 133.0;
		boolean player = designX >= 190.0;
		if ((!warehouse && !player) || designY < PANEL_Y || designY >= PANEL_Y + PANEL_H) {
			return super.m_6050_(designX, designY, delta);
		}
		int max = this.maxScroll(warehouse);
		int current = warehouse ? this.warehouseScroll : this.inventoryScroll;
		// A positive delta (wheel up) moves one row toward the top.
		this.setScroll(warehouse, Math.max(0, Math.min(max, current - (int) Math.signum(delta))));
		return true;
	}

	private void setScroll(boolean warehouse, int row) {
		if (warehouse) {
			this.warehouseScroll = row;
		} else {
			this.inventoryScroll = row;
		}
	}

	private int maxScroll(boolean warehouse) {
		// The scroll range is rows holding items beyond the 6 visible, held within the bounds
		// written here.
		return Math.max(0, Math.min(0, this.f_97732_.filledRows(warehouse) - 6));
	}

	private void clampScroll() {
		this.warehouseScroll = Math.max(0, Math.min(this.maxScroll(true), this.warehouseScroll));
		this.inventoryScroll = Math.max(0, Math.min(this.maxScroll(false), this.inventoryScroll));
	}

	@Override
	protected boolean m_7467_(double mouseX, double mouseY, int left, int top, int button) {
		// Answers false for every position and button.
		return false;
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// Key code 256 is the GLFW Escape key; it closes only the dialog and leaves the screen
		// open.
		if (this.quantityOpen && keyCode == 256) {
			this.quantityOpen = false;
			return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	private double toDesignX(double screenX) {
		// Inverse of the render transform. Example: with viewX 2 and scale 0.937, screen x 100
		// maps to 104.6.
		return (screenX - this.viewX) / this.viewScale;
	}

	private double toDesignY(double screenY) {
		return (screenY - this.viewY) / this.viewScale;
	}

	private void scissorDesign(GuiGraphics gfx, int x, int y, int w, int h) {
		// Scissor bounds are given in screen pixels and are not transformed by the pose, so the
		// design rectangle is mapped through the view offset and scale by hand.
		gfx.m_280588_(
			this.viewX + Math.round(x * this.viewScale),
			this.viewY + Math.round(y * this.viewScale),
			this.viewX + Math.round((x + w) * this.viewScale),
			this.viewY + Math.round((y + h) * this.viewScale)
		);
	}

	private static boolean over(double px, double py, int x, int y, int w, int h) {
		// Half-open test: the right and bottom edges are outside, matching the exclusive fill
		// bounds.
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	private void sendButton(int id) {
		if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
			// Sends the id together with the menu's f_38840_; the menu's button ids decide what
			// happens.
			this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, id);
		}
	}

	private void playClick() {
		if (this.f_96541_ != null) {
			this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
		}
	}

	private int total(boolean buy) {
		int total = 0;
		for (ItemStack stack : buy ? this.f_97732_.buyCart() : this.f_97732_.sellCart()) {
			// Multiplies in long so a large unit price times the stack count cannot wrap. Example:
			// 50,000,000 * 64 = 3.2 billion, which saturates the total at Integer.MAX_VALUE.
			long value = (long) (buy ? SectShopPricing.quote(stack).buyContribution() : SectShopPricing.quote(stack).sellContribution()) * stack.m_41613_();
			total = value + total >= Integer.MAX_VALUE ? Integer.MAX_VALUE : total + (int) value;
		}
		return total;
	}

	private Component stoneCostText() {
		// Keyed by the stone item's description id; LinkedHashMap keeps first-seen order so the
		// bill lists stones in cart order.
		Map<String, StoneCost> costs = new LinkedHashMap<>();
		for (ItemStack stack : this.f_97732_.buyCart()) {
			SectShopPricing.Quote quote = SectShopPricing.quote(stack);
			// Stacks whose quote names no spirit stone add nothing to the stone bill.
			if (quote.spiritStone() == null) {
				continue;
			}
			String id = quote.spiritStone().m_5524_();
			StoneCost current = costs.get(id);
			int amount = quote.spiritStoneCount() * stack.m_41613_();
			// StoneCost is a record, so a repeated stone replaces the entry with a summed one.
			// Example: 3 items at 2 stones plus 1 item at 2 stones gives 8.
			costs.put(id, current == null
				? new StoneCost(new ItemStack(quote.spiritStone()).m_41786_(), amount)
				: new StoneCost(current.name(), current.amount() + amount));
		}
		if (costs.isEmpty()) {
			// With no stone-priced items, the bill reads "0".
			return Component.m_237113_("0");
		}
		MutableComponent text = Component.m_237119_();
		boolean first = true;
		for (StoneCost cost : costs.values()) {
			if (!first) {
				text.m_7220_(Component.m_237113_(" / "));
			}
			text.m_7220_(Component.m_237110_(
				"screen.teldavo_cultivation.sect.shop.stone_entry",
				cost.name(),
				cost.amount()
			));
			first = false;
		}
		return text;
	}

	private void drawShadowed(GuiGraphics gfx, Component text, int x, int y, int colour) {
		gfx.m_280614_(this.f_96547_, text, x, y, colour, true);
	}

	/**
	 * Draws {@code text} within {@code maxWidth}: a too-wide string is shrunk,
	 * but not below {@value #MIN_TEXT_SCALE}, and cut with "..." if it still
	 * does not fit. {@code align} anchors {@code x} as the left edge, the
	 * horizontal centre, or the right edge of the drawn run.
	 */
	private void drawFit(GuiGraphics gfx, Component text, int x, int y, int maxWidth, int colour, int align) {
		this.drawFit(gfx, text, x, y, maxWidth, colour, align, false);
	}

	private void drawFitShadow(GuiGraphics gfx, Component text, int x, int y, int maxWidth, int colour, int align) {
		this.drawFit(gfx, text, x, y, maxWidth, colour, align, true);
	}

	private void drawFit(GuiGraphics gfx, Component text, int x, int y, int maxWidth, int colour, int align, boolean shadow) {
		int raw = this.f_96547_.m_92852_(text);
		// raw == 0 also catches a zero or negative maxWidth here, so the division below never
		// divides by zero.
		if (raw <= maxWidth || raw == 0) {
			gfx.m_280614_(this.f_96547_, text, alignStart(x, raw, align), y, colour, shadow);
			return;
		}
		// Example: raw 120 in 89 gives scale 0.742, which is above the floor, so the whole text
		// fits. Raw 200 in 89 hits the 0.62 floor, and the budget becomes round(89 / 0.62) = 144.
		float scale = Math.max(MIN_TEXT_SCALE, (float) maxWidth / raw);
		// Budget against the scaled measure so the drawn run (not the raw string)
		// is what stays inside the column.
		int budget = Math.round(maxWidth / scale);
		// Cuts the text to the budget minus the ellipsis width, then appends the ellipsis, so the
		// cut run plus "..." fits the budget.
		FormattedCharSequence line = raw <= budget
			? text.m_7532_()
			: Language.m_128107_().m_5536_(FormattedText.m_130773_(
				this.f_96547_.m_92854_(text, Math.max(0, budget - this.f_96547_.m_92895_(ELLIPSIS))),
				FormattedText.m_130775_(ELLIPSIS)
			));
		// Measures the scaled run for alignment, capped at maxWidth.
		int drawn = Math.min(maxWidth, Math.round(this.f_96547_.m_92724_(line) * scale));
		gfx.m_280168_().m_85836_();
		gfx.m_280168_().m_252880_(alignStart(x, drawn, align), y, 0.0F);
		gfx.m_280168_().m_85841_(scale, scale, 1.0F);
		gfx.m_280649_(this.f_96547_, line, 0, 0, colour, shadow);
		gfx.m_280168_().m_85849_();
	}

	private static int alignStart(int x, int width, int align) {
		return switch (align) {
			// Centre alignment uses integer halving, so an odd width leans one pixel right.
			case ALIGN_CENTER -> x - width / 2;
			case ALIGN_RIGHT -> x - width;
			default -> x;
		};
	}

	private void drawGem(GuiGraphics gfx, int x, int y) {
		// Five rows 1, 3, 5, 3, 1 wide form a small diamond, light on top and dark below.
		gfx.m_280509_(x + 2, y, x + 3, y + 1, GEM_LIGHT);
		gfx.m_280509_(x + 1, y + 1, x + 4, y + 2, GEM_LIGHT);
		gfx.m_280509_(x, y + 2, x + 5, y + 3, GEM);
		gfx.m_280509_(x + 1, y + 3, x + 4, y + 4, GEM_DARK);
		gfx.m_280509_(x + 2, y + 4, x + 3, y + 5, GEM_DARK);
	}

	private static int lighten(int argb) {
		int r = Math.min(255, ((argb >> 16) & 0xFF) + 24);
		int g = Math.min(255, ((argb >> 8) & 0xFF) + 24);
		int b = Math.min(255, (argb & 0xFF) + 24);
		return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
	}

	private static String compact(int value) {
		// Truncates, never rounds. Example: 2,500,000 gives "2m", 12,345 gives "12k", and 9,999
		// stays "9999".
		if (value >= 1_000_000) {
			return value / 1_000_000 + "m";
		}
		if (value >= 10_000) {
			return value / 1_000 + "k";
		}
		return Integer.toString(value);
	}

	private static void bevel(GuiGraphics gfx, int x1, int y1, int x2, int y2, int light, int dark) {
		// Light top and left edges, dark bottom and right edges; the coordinates are exclusive on
		// the right and bottom.
		gfx.m_280509_(x1, y1, x2 - 1, y1 + 1, light);
		gfx.m_280509_(x1, y1, x1 + 1, y2 - 1, light);
		gfx.m_280509_(x1 + 1, y2 - 1, x2, y2, dark);
		gfx.m_280509_(x2 - 1, y1 + 1, x2, y2, dark);
	}

	private static void frame(GuiGraphics gfx, int x1, int y1, int x2, int y2, int colour) {
		// One-pixel outline inside the exclusive rectangle x1..x2, y1..y2.
		gfx.m_280509_(x1, y1, x2, y1 + 1, colour);
		gfx.m_280509_(x1, y2 - 1, x2, y2, colour);
		gfx.m_280509_(x1, y1, x1 + 1, y2, colour);
		gfx.m_280509_(x2 - 1, y1, x2, y2, colour);
	}

	/**
	 * A stone's display name and the number of stones summed over the buy cart.
	 */
	private record StoneCost(Component name, int amount) {}

	/**
	 * A design-unit rectangle and its tooltip text, rebuilt each frame.
	 */
	private record HoverTip(int x, int y, int width, int height, Component text) {
		private boolean contains(int px, int py) {
			return px >= x && px < x + width && py >= y && py < y + height;
		}
	}
}
