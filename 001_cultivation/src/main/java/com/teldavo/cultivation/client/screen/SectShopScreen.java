/*
 * Draws and drives a custom-painted shop screen for a SectShopMenu on a fixed 380x232 design
 * canvas, which is scaled to fit the window and centred. Every mouse position is mapped back into
 * design space before any hit test. Each frame, m_88315_ clamps both scroll offsets and clears
 * hoverTips. m_7286_ then paints the cabinet, header, two 3-column card panels, two cart strips
 * and the footer, recording hoveredCard and hover tips that m_88315_ reads after the parent pass
 * and that the click handler reuses. Clicks go to the quantity dialog while it is open; footer and
 * page actions become menu button ids, and the dialog sends a SectShopExactQuantityPacket.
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
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SectShopScreen extends AbstractContainerScreen<SectShopMenu> {
    /**
     * Translation-key prefix; every label on the screen is looked up as P plus a suffix.
     */
    private static final String P = "screen.teldavo_cultivation.sect.shop.";
    /**
     * Layout constants are in design pixels, before viewScale is applied. Drawing and hit-testing
     * share them, and some positions also appear as bare literals (33 for the page chips, 159 for
     * the page-nav right edge, 167/191/217 for the column starts), so these must be moved
     * together.
     */
    private static final int SAFE_MARGIN = 2, FRAME = 4, HEADER_Y = 4, BANNER_Y = 32, BANNER_H = 12, PANEL_Y = 44, PANEL_H = 146;
    private static final int FOOTER_Y = 190, BUTTON_Y = 191, BUTTON_H = 16, TOTALS_Y = 210, HINT_Y = 220;
    private static final int PORTRAIT = 24, PORTRAIT_Y = 5, PORTRAIT_X_LEFT = 7, PORTRAIT_FEET_DROP = 46, PORTRAIT_ZOOM = 24;
    private static final int PORTRAIT_X_RIGHT = 337, CLOSE_SIZE = 11, CLOSE_X = 366, CLOSE_Y = 2;
    private static final int PLAQUE_W = 62, PLAQUE_H = 18, PLAQUE_X = 159, PLAQUE_Y = 1, NAME_X_LEFT = 34, NAME_X_RIGHT = 334;
    private static final int NAME_AVAIL = 121;
    private static final int SCROLL_W = 4, SCROLL_MIN_THUMB = 12, LEFT_SCROLL_X = 157, RIGHT_SCROLL_X = 368;
    private static final int NAV_CHIP = 10, BUTTON_GAP = 5, BUTTON_W = 46, CONFIRM_W = 50;
    private static final int DIALOG_W = 176, DIALOG_H = 96, DIALOG_X = 102, DIALOG_Y = 68;
    private static final int STEP_W = 30, STEP_H = 14, DIALOG_ACTION_W = 56, DIALOG_ACTION_H = 16, DIALOG_STEP_ROW_Y = 48, DIALOG_ACTION_ROW_Y = 68;
    private static final int DIALOG_READOUT_W = 78, DIALOG_NAME_W = 46;
    /**
     * Palette values are ARGB with full alpha; only MODAL_VEIL is partly transparent (alpha 0x96)
     * so the board stays visible behind the dialog.
     */
    private static final int WOOD_EDGE = 0xFF1C130C, WOOD_DARK = 0xFF362518, WOOD = 0xFF563C27, WOOD_LIGHT = 0xFF7A5939, WOOD_GLOW = 0xFF9A7248;
    private static final int BOARD = 0xFFD6BC8F, BOARD_LIGHT = 0xFFE8D2AA, PAPER = 0xFFEFE4CA, PAPER_LIGHT = 0xFFFBF4DF, PAPER_DEEP = 0xFFE0CCA3;
    private static final int PLATE = 0xFFD8C398, PLATE_DARK = 0xFFBAA277, INK = 0xFF211915, INK_SOFT = 0xFF4A392F, MUTED = 0xFF6B5A48, LINE = 0xFF6C5438;
    private static final int GOLD = 0xFFC89B38, GOLD_LIGHT = 0xFFF1D27A, GOLD_DARK = 0xFF8C6822, JADE = 0xFF2B765F, JADE_LIGHT = 0xFF6EB298;
    private static final int CINNABAR = 0xFFA6342C, CINNABAR_LIGHT = 0xFFD66B6B, GEM = 0xFF6EBAD6, GEM_LIGHT = 0xFFC4ECF7;
    private static final int GEM_DARK = 0xFF2C627E, DISABLED = 0xFF968974, DISABLED_EDGE = 0xFF6C6050, MODAL_VEIL = 0x96100806;
    /**
     * MODAL_Z lifts the dialog above card icons pushed to ITEM_Z. MIN_VIEW_SCALE is the smallest
     * the canvas may shrink to, so very small windows will clip it.
     */
    private static final float MODAL_Z = 400.0F, ITEM_Z = 100.0F, MIN_VIEW_SCALE = 0.55F;
    /**
     * CARD_CONTENT_H is the card hit height and equals the 18 + 8 + 8 rows drawn by drawCard. The
     * ALIGN_* values are the modes understood by alignStart.
     */
    private static final int CARD_CONTENT_H = 34, ALIGN_LEFT = 0, ALIGN_CENTER = 1, ALIGN_RIGHT = 2;
    private static final String ELLIPSIS = "...";
    /**
     * Lower bound for drawFit's shrink; text that still does not fit at this scale is truncated
     * with ELLIPSIS.
     */
    private static final float MIN_TEXT_SCALE = 0.62F;
    /**
     * Rebuilt every frame during drawing and read afterwards by renderHoverTips, so only currently
     * drawn, enabled controls have tips.
     */
    private final List<HoverTip> hoverTips = new ArrayList<>();

    /**
     * viewScale, viewX and viewY define the design-to-screen transform, set in m_7856_ and
     * inverted by toDesignX/toDesignY.
     */
    private float viewScale = 1.0F;
    /**
     * Scroll values are row offsets into a 12-row grid. scrollDrag is 0 when idle, 1 for the
     * warehouse bar and 2 for the inventory bar. hoveredCard is a menu slot index, or -1.
     */
    private int viewX, viewY, warehouseScroll, inventoryScroll, scrollDrag, hoveredCard = -1;
    /**
     * Dialog state: quantityBuy is true for warehouse slots, and quantitySlot is the index within
     * that side's 36 slots.
     */
    private boolean quantityOpen, quantityBuy;
    private int quantitySlot, quantityValue, quantityMax;
    private ItemStack quantityStack = ItemStack.f_41583_;

    public SectShopScreen(SectShopMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 380;
        this.f_97727_ = 232;
        this.f_97728_ = -10000;
        this.f_97730_ = -10000;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Fits the canvas inside the window minus a 2px margin, never upscales beyond 1 and never
        // goes below 0.55. A 300x200 window gives min(296/380, 196/232) = min(0.779, 0.845) =
        // 0.779.
        viewScale = Math.max(MIN_VIEW_SCALE, Math.min(1.0F, Math.min((float) (this.f_96543_ - SAFE_MARGIN * 2) / this.f_97726_, (float) (this.f_96544_ - SAFE_MARGIN * 2) / this.f_97727_)));
        // Centres the scaled canvas; for that 300-wide window viewX = round((300 - 296) / 2) = 2.
        viewX = Math.round((this.f_96543_ - this.f_97726_ * viewScale) / 2.0F);
        viewY = Math.round((this.f_96544_ - this.f_97727_ * viewScale) / 2.0F);
        this.f_97735_ = 0;
        this.f_97736_ = 0;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Drawn before the pose transform, so it fills the whole window rather than the scaled
        // canvas.
        this.m_280273_(gfx);
        // Scroll is clamped before drawing because the menu's filled row counts can fall between
        // frames, which would otherwise leave the view scrolled past the content.
        clampScroll();
        hoverTips.clear();
        // The parent and every draw helper receive design coordinates. Flooring rounds negative
        // fractions downward, so points just left of or above the canvas miss it.
        int designX = (int) Math.floor(toDesignX(mouseX));
        int designY = (int) Math.floor(toDesignY(mouseY));
        // Translate then scale, so a design point p lands at view + p * viewScale on screen,
        // matching toDesignX/toDesignY.
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(viewX, viewY, 0.0F);
        gfx.m_280168_().m_85841_(viewScale, viewScale, 1.0F);
        super.m_88315_(gfx, designX, designY, partialTick);
        // The dialog goes on its own pushed pose at MODAL_Z so it covers card icons drawn at
        // ITEM_Z.
        if (quantityOpen) {
            gfx.m_280168_().m_85836_();
            gfx.m_280168_().m_252880_(0.0F, 0.0F, MODAL_Z);
            renderQuantityDialog(gfx, designX, designY);
            gfx.m_280168_().m_85849_();
        }
        gfx.m_280168_().m_85849_();
        // Tooltips are drawn after the pop in unscaled screen coordinates at the raw mouse
        // position, so they keep full size. All of them are suppressed while the dialog is open.
        if (!quantityOpen) {
            this.m_280072_(gfx, mouseX, mouseY);
            renderCardTooltip(gfx, mouseX, mouseY);
            renderHoverTips(gfx, designX, designY, mouseX, mouseY);
        }
    }

    /**
     * Relies on hoveredCard being set by drawCards earlier in the same frame; returns early for no
     * hovered card, or when f_97734_ is non-null.
     */
    private void renderCardTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        if (hoveredCard < 0 || this.f_97734_ != null) {
            return;
        }
        ItemStack stack = this.f_97732_.f_38839_.get(hoveredCard).m_7993_();
        if (stack.m_41619_()) {
            return;
        }
        gfx.renderTooltip(this.f_96547_, m_280553_(stack), stack.m_150921_(), stack, mouseX, mouseY);
    }

    /**
     * Tips are tested in insertion order (page chips, then footer), and only the first match is
     * shown.
     */
    private void renderHoverTips(GuiGraphics gfx, int designX, int designY, int mouseX, int mouseY) {
        for (HoverTip tip : hoverTips) {
            if (tip.contains(designX, designY)) {
                gfx.m_280557_(this.f_96547_, tip.text(), mouseX, mouseY);
                return;
            }
        }
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        // Painted back to front: panels before cards, and cards before scrollbars and footer, so
        // later calls overlap earlier ones.
        drawCabinet(gfx);
        drawHeader(gfx, mouseX, mouseY);
        drawBanners(gfx, mouseX, mouseY);
        drawPanel(gfx, 6);
        drawPanel(gfx, 217);
        drawCards(gfx, mouseX, mouseY);
        drawScrollbar(gfx, LEFT_SCROLL_X, warehouseScroll, maxScroll(true));
        drawScrollbar(gfx, RIGHT_SCROLL_X, inventoryScroll, maxScroll(false));
        drawCartSheet(gfx, 167, JADE);
        drawCartSheet(gfx, 191, CINNABAR);
        drawFooter(gfx, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics gfx, int mouseX, int mouseY) {
    }

    private void drawCabinet(GuiGraphics gfx) {
        int w = this.f_97726_;
        int h = this.f_97727_;
        // A 3px translucent shadow outside the canvas, followed by nested wood, dark and board
        // fills, each inset from the previous one.
        gfx.m_280509_(-3, -3, w + 3, h + 3, 0x66000000);
        gfx.m_280509_(0, 0, w, h, WOOD);
        bevel(gfx, 0, 0, w, h, WOOD_LIGHT, WOOD_EDGE);
        frame(gfx, 1, 1, w - 1, h - 1, WOOD_EDGE);
        gfx.m_280509_(3, 3, w - 3, h - 3, WOOD_DARK);
        gfx.m_280509_(4, 4, w - 4, h - 4, BOARD);
        gfx.m_280509_(4, 4, w - 4, 5, BOARD_LIGHT);
        frame(gfx, 4, 4, w - 4, h - 4, GOLD_DARK);
        // Gold rules at y 30 and 189 separate the header and footer from the panel area, which
        // spans PANEL_Y to FOOTER_Y.
        gfx.m_280509_(5, 30, w - 5, 31, GOLD_DARK);
        gfx.m_280509_(5, 189, w - 5, 190, GOLD_DARK);
        drawEaves(gfx);
    }

    private void drawEaves(GuiGraphics gfx) {
        int w = this.f_97726_;
        gfx.m_280509_(1, 1, w - 1, SAFE_MARGIN, WOOD_LIGHT);
        // Light studs every 6px along the top strip.
        for (int x = 6; x < w - 6; x += 6) {
            gfx.m_280509_(x, SAFE_MARGIN, x + 3, 3, WOOD_GLOW);
        }
        gfx.m_280509_(1, 3, w - 1, FRAME, WOOD_EDGE);
        // Three overlapping runs at tops 2, 1 and 0, each shorter than the last (16, 10, 5), form
        // a stepped roof line at both corners.
        int[] runs = {16, 10, 5};
        for (int step = 0; step < runs.length; step++) {
            int run = runs[step];
            int top = Math.max(0, SAFE_MARGIN - step);
            gfx.m_280509_(1, top, 1 + run, top + SAFE_MARGIN, WOOD_LIGHT);
            gfx.m_280509_(w - 1 - run, top, w - 1, top + SAFE_MARGIN, WOOD_LIGHT);
        }
        gfx.m_280509_(1, 0, 5, 1, WOOD_GLOW);
        gfx.m_280509_(w - 5, 0, w - 1, 1, WOOD_GLOW);
    }

    private void drawHeader(GuiGraphics gfx, int mouseX, int mouseY) {
        drawPlaque(gfx, Component.m_237115_(P + "title"));
        drawCloseButton(gfx, mouseX, mouseY);
        // level holds the entity found by the menu's elderEntityId, or null when the client, its
        // world or the entity is absent; null then gives a blank portrait and a translated
        // placeholder name.
        var level = this.f_96541_ != null && this.f_96541_.f_91073_ != null ? this.f_96541_.f_91073_.m_6815_(this.f_97732_.elderEntityId()) : null;
        var self = this.f_96541_ == null ? null : this.f_96541_.f_91074_;
        drawPortrait(gfx, PORTRAIT_X_LEFT, GOLD, level, mouseX, mouseY);
        drawPortrait(gfx, PORTRAIT_X_RIGHT, JADE, self, mouseX, mouseY);
        Component elderName = level == null ? Component.m_237115_(P + "elder") : level.m_5446_();
        Component selfName = self == null ? Component.m_237115_(P + "player") : self.m_5446_();
        drawFit(gfx, elderName, NAME_X_LEFT, 6, NAME_AVAIL, INK, ALIGN_LEFT);
        drawFit(gfx, selfName, NAME_X_RIGHT, 6, NAME_AVAIL, INK, ALIGN_RIGHT);
        drawGem(gfx, NAME_X_LEFT, 19);
        // The stones text starts 7px right of the gem, so its width is 114 = NAME_AVAIL - 7 to end
        // at the same column.
        drawFit(gfx, Component.m_237110_(P + "sect_stones", this.f_97732_.treasurySpiritStoneValue()), NAME_X_LEFT + 7, 18, 114, MUTED, ALIGN_LEFT);
        drawFit(gfx, Component.m_237110_(P + "player_contribution", this.f_97732_.playerContribution()), NAME_X_RIGHT, 18, NAME_AVAIL, MUTED, ALIGN_RIGHT);
        // Subtitle centred on the canvas midline, limited to 132px so it stays between the two
        // name blocks.
        drawFit(gfx, Component.m_237115_(P + "subtitle"), this.f_97726_ / 2, 20, 132, MUTED, ALIGN_CENTER);
    }

    private void drawPlaque(GuiGraphics gfx, Component title) {
        int x = PLAQUE_X;
        int y = PLAQUE_Y;
        // Two overlapping rectangles, one inset horizontally and one vertically, produce a plaque
        // with notched corners; the title is centred at x + 31, the plaque's midpoint.
        gfx.m_280509_(x + 4, y, x + PLAQUE_W - 4, y + PLAQUE_H, WOOD);
        gfx.m_280509_(x, y + 4, x + PLAQUE_W, y + PLAQUE_H - 4, WOOD);
        frame(gfx, x + 4, y, x + PLAQUE_W - 4, y + PLAQUE_H, WOOD_EDGE);
        frame(gfx, x + 1, y + 4, x + PLAQUE_W - 1, y + PLAQUE_H - 4, WOOD_EDGE);
        gfx.m_280509_(x + 6, y + SAFE_MARGIN, x + PLAQUE_W - 6, y + 3, GOLD);
        gfx.m_280509_(x + 6, y + PLAQUE_H - 3, x + PLAQUE_W - 6, y + PLAQUE_H - 2, GOLD);
        drawFitShadow(gfx, title, x + 31, y + 5, 50, GOLD_LIGHT, ALIGN_CENTER);
    }

    private void drawCloseButton(GuiGraphics gfx, int mouseX, int mouseY) {
        boolean hover = over(mouseX, mouseY, CLOSE_X, CLOSE_Y, CLOSE_SIZE, CLOSE_SIZE);
        gfx.m_280509_(CLOSE_X, CLOSE_Y, CLOSE_X + CLOSE_SIZE, CLOSE_Y + CLOSE_SIZE, hover ? CINNABAR_LIGHT : CINNABAR);
        frame(gfx, CLOSE_X, CLOSE_Y, CLOSE_X + CLOSE_SIZE, CLOSE_Y + CLOSE_SIZE, WOOD_EDGE);
        // Top highlight ends at design y 4, two rows below CLOSE_Y.
        gfx.m_280509_(CLOSE_X + 1, CLOSE_Y + 1, CLOSE_X + CLOSE_SIZE - 1, 4, CINNABAR_LIGHT);
        // Each pass draws one pixel of each diagonal, so five passes produce a 5x5 cross.
        for (int i = 0; i < 5; i++) {
            gfx.m_280509_(CLOSE_X + 3 + i, CLOSE_Y + 3 + i, CLOSE_X + 4 + i, CLOSE_Y + 4 + i, PAPER_LIGHT);
            gfx.m_280509_(CLOSE_X + CLOSE_SIZE - 4 - i, CLOSE_Y + 3 + i, CLOSE_X + CLOSE_SIZE - 3 - i, CLOSE_Y + 4 + i, PAPER_LIGHT);
        }
    }

    private void drawPortrait(GuiGraphics gfx, int x, int accent, @Nullable Entity entity, int mouseX, int mouseY) {
        int y = PORTRAIT_Y;
        gfx.m_280509_(x - 1, y - 1, x + PORTRAIT + 1, y + PORTRAIT + 1, WOOD);
        frame(gfx, x - 1, y - 1, x + PORTRAIT + 1, y + PORTRAIT + 1, WOOD_EDGE);
        gfx.m_280509_(x, y, x + PORTRAIT, y + PORTRAIT, PAPER_DEEP);
        frame(gfx, x, y, x + PORTRAIT, y + PORTRAIT, accent);
        // Only living entities are drawn. The clip rectangle is converted to screen space by
        // scissorDesign and sits 1px inside the accent frame.
        if (entity instanceof LivingEntity living) {
            scissorDesign(gfx, x + 1, y + 1, PORTRAIT - 2, PORTRAIT - 2);
            try {
                InventoryScreen.m_274545_(gfx, x + PORTRAIT / 2, y + PORTRAIT_FEET_DROP, PORTRAIT_ZOOM,
                        x + PORTRAIT / 2 - mouseX, y - mouseY, living);
            } catch (RuntimeException ignored) {
                gfx.m_280509_(x + 8, y + 6, x + PORTRAIT - 8, y + PORTRAIT - 6, accent);
            }
            // Closes the clip opened above; it runs on both the success and fallback paths.
            gfx.m_280618_();
        }
        // Gold studs on the four corners of the portrait frame.
        for (int i = 0; i < 2; i++) {
            int cx = i == 0 ? x - 1 : x + PORTRAIT - 1;
            gfx.m_280509_(cx, y - 1, cx + 2, y + 1, GOLD_DARK);
            gfx.m_280509_(cx, y + PORTRAIT - 1, cx + 2, y + PORTRAIT + 1, GOLD_DARK);
        }
    }

    private void drawBanners(GuiGraphics gfx, int mouseX, int mouseY) {
        drawBanner(gfx, 6, 157, GOLD);
        Component page = Component.m_237110_(P + "page", this.f_97732_.page() + 1, this.f_97732_.pageCount());
        int labelX = 11;
        // The warehouse label may use the space from x 11 up to 4px left of the page navigation,
        // so longer page text shrinks the label.
        drawFitShadow(gfx, Component.m_237115_(P + "warehouse"), labelX, 34, pageNavX(page) - 4 - labelX, GOLD_LIGHT, ALIGN_LEFT);
        drawPageNav(gfx, mouseX, mouseY);
        drawBanner(gfx, 167, 22, JADE);
        // Cart banners are only 22px wide, so their labels get 20px and are usually scaled or
        // truncated by drawFit.
        drawFitShadow(gfx, Component.m_237115_(P + "buy_cart"), 178, 34, 20, JADE_LIGHT, ALIGN_CENTER);
        drawBanner(gfx, 191, 22, CINNABAR);
        drawFitShadow(gfx, Component.m_237115_(P + "sell_cart"), 202, 34, 20, CINNABAR_LIGHT, ALIGN_CENTER);
        drawBanner(gfx, 217, 157, GOLD);
        drawFitShadow(gfx, Component.m_237115_(P + "player_inventory"), 222, 34, 147, GOLD_LIGHT, ALIGN_LEFT);
    }

    private void drawBanner(GuiGraphics gfx, int x, int w, int accent) {
        gfx.m_280509_(x, BANNER_Y, x + w, PANEL_Y, WOOD);
        frame(gfx, x, BANNER_Y, x + w, PANEL_Y, WOOD_EDGE);
        gfx.m_280509_(x + 1, BANNER_Y + 1, x + w - 1, BANNER_Y + 2, WOOD_LIGHT);
        gfx.m_280509_(x + 1, PANEL_Y - 2, x + w - 1, PANEL_Y - 1, WOOD_DARK);
        gfx.m_280509_(x + 1, BANNER_Y + 2, x + 2, PANEL_Y - 2, accent);
        gfx.m_280509_(x + w - 2, BANNER_Y + 2, x + w - 1, PANEL_Y - 2, accent);
    }

    /**
     * Layout is chip, 3px gap, page text, 3px gap, chip, right-aligned to end at x 159. With page
     * text 30px wide, navWidth = 56 and navX = 103: previous chip 103..113, text at 116, next chip
     * 149..159.
     */
    private void drawPageNav(GuiGraphics gfx, int mouseX, int mouseY) {
        Component page = Component.m_237110_(P + "page", this.f_97732_.page() + 1, this.f_97732_.pageCount());
        int navX = pageNavX(page);
        drawShadowed(gfx, page, navX + NAV_CHIP + SAFE_MARGIN + 1, 34, GOLD_LIGHT);
        // page() is zero-based; the label shows page() + 1 of pageCount().
        boolean canPrev = this.f_97732_.page() > 0;
        boolean canNext = this.f_97732_.page() + 1 < this.f_97732_.pageCount();
        drawNavChip(gfx, navX, false, canPrev, mouseX, mouseY, Component.m_237115_(P + "previous"));
        drawNavChip(gfx, navX + navWidth(page) - NAV_CHIP, true, canNext, mouseX, mouseY, Component.m_237115_(P + "next"));
    }

    private int navWidth(Component page) {
        return NAV_CHIP + SAFE_MARGIN + 1 + this.f_96547_.m_92852_(page) + SAFE_MARGIN + 1 + NAV_CHIP;
    }

    private int pageNavX(Component page) {
        return 159 - navWidth(page);
    }

    /**
     * Disabled chips get no hover highlight and no tip; pageNavClicked applies the same page
     * bounds, so clicks on them fall through.
     */
    private void drawNavChip(GuiGraphics gfx, int x, boolean right, boolean enabled, int mouseX, int mouseY, Component tip) {
        int y = 33;
        boolean hover = enabled && over(mouseX, mouseY, x, y, NAV_CHIP, NAV_CHIP);
        gfx.m_280509_(x, y, x + NAV_CHIP, y + NAV_CHIP, enabled ? (hover ? PAPER_LIGHT : PAPER_DEEP) : DISABLED);
        frame(gfx, x, y, x + NAV_CHIP, y + NAV_CHIP, enabled ? GOLD : DISABLED_EDGE);
        int ink = enabled ? INK : MUTED;
        // Builds the arrow from vertical strips, each one pixel shorter at both ends than the
        // last: the left arrow steps leftward from x+6, the right arrow rightward from x+3.
        for (int i = 0; i < 4; i++) {
            int px = x + (right ? SAFE_MARGIN + 1 + i : 6 - i);
            gfx.m_280509_(px, y + SAFE_MARGIN + i, px + 1, y + NAV_CHIP - SAFE_MARGIN - i, ink);
        }
        if (enabled) {
            hoverTips.add(new HoverTip(x, y, NAV_CHIP, NAV_CHIP, tip));
        }
    }

    /**
     * The 157px width matches the 157px banner over each side. A shelf line sits under each card
     * row and is skipped if it would touch the footer rule.
     */
    private void drawPanel(GuiGraphics gfx, int x) {
        int w = 157;
        gfx.m_280509_(x, PANEL_Y, x + w, FOOTER_Y, WOOD_DARK);
        frame(gfx, x, PANEL_Y, x + w, FOOTER_Y, WOOD_EDGE);
        gfx.m_280509_(x + 1, PANEL_Y + 1, x + w - 1, PANEL_Y + 2, WOOD);
        for (int row = 0; row < 4; row++) {
            int shelf = SectShopMenu.cardCellY(row) + 36 - SAFE_MARGIN;
            if (shelf + SAFE_MARGIN >= FOOTER_Y - 1) {
                continue;
            }
            gfx.m_280509_(x + 1, shelf, x + w - 1, shelf + 1, WOOD_LIGHT);
            gfx.m_280509_(x + 1, shelf + 1, x + w - 1, shelf + SAFE_MARGIN, WOOD_EDGE);
        }
    }

    private void drawCards(GuiGraphics gfx, int mouseX, int mouseY) {
        // Reset before both panels so a stale slot from the previous frame cannot be clicked after
        // the cursor leaves the cards.
        hoveredCard = -1;
        drawCardPanel(gfx, 6, 0, warehouseScroll, true, mouseX, mouseY);
        // Inventory cards start at menu slot 48, so the two sides use slots 0-35 and 48-83.
        drawCardPanel(gfx, 217, 48, inventoryScroll, false, mouseX, mouseY);
    }

    private void drawCardPanel(GuiGraphics gfx, int panelX, int slotBase, int scroll, boolean stock, int mouseX, int mouseY) {
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 3; column++) {
                // Row-major index into a 12-row by 3-column grid. With scroll 2, row 1 and column
                // 0 the cell is 9; cells past 35 are skipped.
                int cell = (scroll + row) * 3 + column;
                if (cell >= 36) {
                    continue;
                }
                int x = cardX(panelX, column);
                int y = cardY(row);
                ItemStack stack = this.f_97732_.f_38839_.get(slotBase + cell).m_7993_();
                // The hit box covers the full 45x34 card even when it is empty, but only non-empty
                // cards become hoveredCard.
                boolean hover = over(mouseX, mouseY, x, y, 45, CARD_CONTENT_H);
                if (hover && !stack.m_41619_()) {
                    hoveredCard = slotBase + cell;
                }
                drawCard(gfx, x, y, stack, stock, hover);
            }
        }
    }

    /**
     * Column pitch is 49 (45px card plus 4px gap); panel 6, column 2 gives 6 + 3 + 98 + 2 = 109.
     */
    private static int cardX(int panelX, int column) {
        return panelX + 3 + column * 49 + 2;
    }

    /**
     * Row pitch is 36, leaving 2px below each 34px card for the shelf line drawn by drawPanel.
     */
    private static int cardY(int row) {
        return PANEL_Y + 1 + row * 36;
    }

    /**
     * A card is an 18px icon cell, an 8px name plate and an 8px price strip. Empty stacks draw
     * nothing, leaving the panel background visible.
     */
    private void drawCard(GuiGraphics gfx, int x, int y, ItemStack stack, boolean stock, boolean hover) {
        int w = 45;
        int cellBottom = y + 18;
        if (stack.m_41619_()) {
            return;
        }
        int fill = cellFill(stack);
        int edge = cellEdge(stack);
        gfx.m_280509_(x, y, x + w, cellBottom, hover ? lighten(fill) : fill);
        frame(gfx, x, y, x + w, cellBottom, hover ? GOLD_LIGHT : edge);
        gfx.m_280509_(x + 1, y + 1, x + w - 1, y + SAFE_MARGIN, PAPER_LIGHT);
        // Centres the 16px item icon in the 45px card, giving a 14px inset.
        int iconX = x + (w - 16) / 2;
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(0.0F, 0.0F, ITEM_Z);
        gfx.m_280480_(stack, iconX, y + 1);
        gfx.m_280370_(this.f_96547_, stack, iconX, y + 1);
        gfx.m_280168_().m_85849_();
        gfx.m_280509_(x, cellBottom, x + w, cellBottom + 8, PLATE);
        gfx.m_280509_(x, cellBottom, x + w, cellBottom + 1, PLATE_DARK);
        drawFit(gfx, stack.m_41786_(), x + w / 2, cellBottom, w - 2, INK, ALIGN_CENTER);
        int priceY = cellBottom + 8;
        gfx.m_280509_(x, priceY, x + w, priceY + 8, PAPER_LIGHT);
        gfx.m_280509_(x, priceY + 7, x + w, priceY + 8, PLATE_DARK);
        SectShopPricing.Quote quote = SectShopPricing.quote(stack);
        // Warehouse cards show the buy price in jade; inventory cards show the sell price in
        // cinnabar.
        String price = compact(stock ? quote.buyContribution() : quote.sellContribution());
        // The gem is 5px wide plus a 1px gap, and gem and number are centred as one group. A 17px
        // price gives group 23, so gemX = x + 11.
        int group = 6 + this.f_96547_.m_92895_(price);
        int gemX = x + (w - group) / 2;
        drawGem(gfx, gemX, priceY + 1);
        gfx.m_280056_(this.f_96547_, price, gemX + 6, priceY, stock ? JADE : CINNABAR, false);
    }

    /**
     * Card colour by rarity; common and any other rarity fall to default.
     */
    private static int cellFill(ItemStack stack) {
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

    /**
     * The track is 142px tall from PANEL_Y + 2 and the thumb is a fixed 47px, so travel is 95.
     * Scroll 4 of 8 places the thumb 95 * 4 / 8 = 47px down. With nothing to scroll the thumb is
     * grey and sits at the top.
     */
    private void drawScrollbar(GuiGraphics gfx, int x, int scroll, int max) {
        int y = PANEL_Y + 2;
        int h = PANEL_H - 4;
        gfx.m_280509_(x, y, x + SCROLL_W, y + h, WOOD_EDGE);
        int thumb = thumbHeight();
        int travel = Math.max(1, h - thumb);
        int thumbY = max <= 0 ? y : y + travel * scroll / max;
        gfx.m_280509_(x, thumbY, x + SCROLL_W, thumbY + thumb, max <= 0 ? DISABLED : GOLD);
        gfx.m_280509_(x, thumbY, x + SCROLL_W, thumbY + 1, GOLD_LIGHT);
        gfx.m_280509_(x, thumbY + thumb - 1, x + SCROLL_W, thumbY + thumb, GOLD_DARK);
    }

    /**
     * Constant 47px, so the thumb does not shrink with content; dragScroll uses the same value.
     */
    private static int thumbHeight() {
        return Math.max(SCROLL_MIN_THUMB, 47);
    }

    private void drawCartSheet(GuiGraphics gfx, int x, int accent) {
        int w = 22;
        gfx.m_280509_(x, PANEL_Y, x + w, FOOTER_Y, PAPER_LIGHT);
        frame(gfx, x, PANEL_Y, x + w, FOOTER_Y, LINE);
        // Six 18x18 frames, one per cart row, placed 1px above the menu's cartIconY so each frame
        // surrounds a 16px icon. A divider sits 20px below each frame top except the last.
        for (int row = 0; row < 6; row++) {
            int cy = SectShopMenu.cartIconY(row) - 1;
            gfx.m_280509_(x + 2, cy, x + 2 + 18, cy + 18, PAPER_DEEP);
            frame(gfx, x + 2, cy, x + 2 + 18, cy + 18, PLATE_DARK);
            if (row < 5) {
                int shelf = cy + 24 - 4;
                gfx.m_280509_(x + 1, shelf, x + w - 1, shelf + 1, PLATE);
            }
        }
        gfx.m_280509_(x + 1, PANEL_Y + 1, x + w - 1, PANEL_Y + 2, accent);
    }

    private void drawFooter(GuiGraphics gfx, int mouseX, int mouseY) {
        // The enable states computed here are repeated in footerClicked, so a change to one must
        // be mirrored in the other.
        boolean stoneLocked = this.f_97732_.stonePaymentForbiddenForCart();
        boolean hasBuy = !this.f_97732_.buyCart().isEmpty();
        boolean hasSell = !this.f_97732_.sellCart().isEmpty();
        int[] xs = buttonColumns();
        drawButton(gfx, xs[0], BUTTON_W, Component.m_237115_(P + "payment_toggle"), !stoneLocked, mouseX, mouseY, GOLD);
        if (stoneLocked) {
            // Explains the disabled payment button; it is added only when stone payment is locked
            // for the current cart.
            hoverTips.add(new HoverTip(xs[0], BUTTON_Y, BUTTON_W, BUTTON_H, Component.m_237115_(P + "payment.stones_locked_tooltip")));
        }
        drawButton(gfx, xs[1], BUTTON_W, Component.m_237115_(P + "sort"), hasBuy || hasSell, mouseX, mouseY, GOLD);
        drawButton(gfx, xs[2], BUTTON_W, Component.m_237115_(P + "clear_buy"), hasBuy, mouseX, mouseY, GOLD);
        drawButton(gfx, xs[3], BUTTON_W, Component.m_237115_(P + "clear_sell"), hasSell, mouseX, mouseY, GOLD);
        drawButton(gfx, xs[4], BUTTON_W, Component.m_237115_(P + "quick_sell"), true, mouseX, mouseY, GOLD);
        drawButton(gfx, xs[5], CONFIRM_W, Component.m_237115_(P + "confirm"), hasBuy || hasSell, mouseX, mouseY, JADE);
        drawTotals(gfx, stoneLocked);
        drawFit(gfx, Component.m_237115_(P + "quantity_hint"), this.f_97726_ / 2, HINT_Y, this.f_97726_ - 8 - 8, MUTED, ALIGN_CENTER);
    }

    /**
     * Total width = 46 * 5 + 50 + 5 * 5 = 305, so the row starts at (380 - 305) / 2 = 37. Columns
     * fall at 37, 88, 139, 190, 241 and 292, and confirm ends at 342.
     */
    private static int[] buttonColumns() {
        int[] widths = {BUTTON_W, BUTTON_W, BUTTON_W, BUTTON_W, BUTTON_W, CONFIRM_W};
        int total = BUTTON_W * 5 + CONFIRM_W + BUTTON_GAP * (widths.length - 1);
        int x = (380 - total) / 2;
        int[] xs = new int[widths.length];
        for (int i = 0; i < widths.length; i++) {
            xs[i] = x;
            x += widths[i] + BUTTON_GAP;
        }
        return xs;
    }

    /**
     * Builds one row of segments: payment mode, buy total, sell total, then either the stone cost
     * (paying in stones and not locked) or the net sell - buy, in jade when non-negative.
     */
    private void drawTotals(GuiGraphics gfx, boolean stoneLocked) {
        int buy = total(true);
        int sell = total(false);
        boolean stones = this.f_97732_.usesSpiritStones();
        List<Component> parts = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        if (stoneLocked) {
            parts.add(Component.m_237115_(P + "payment.stones_locked"));
            colours.add(CINNABAR);
        } else {
            parts.add(Component.m_237115_(stones ? P + "payment.stones" : P + "payment.contribution"));
            colours.add(stones ? GEM_DARK : JADE);
        }
        parts.add(Component.m_237110_(P + "buy_total", buy));
        colours.add(INK_SOFT);
        parts.add(Component.m_237110_(P + "sell_total", sell));
        colours.add(INK_SOFT);
        if (stones && !stoneLocked) {
            parts.add(Component.m_237110_(P + "stone_total", stoneCostText()));
            colours.add(GEM_DARK);
        } else {
            parts.add(Component.m_237110_(P + "net_total", sell - buy));
            colours.add(sell >= buy ? JADE : CINNABAR);
        }
        // Segments are 9px apart with a 1px separator 4px after each. If the row is too wide, all
        // of it shrinks by one factor, down to at least 0.6. A span of 420 in 364px gives scale
        // 0.867.
        int gap = 9;
        int span = gap * (parts.size() - 1);
        for (Component part : parts) {
            span += this.f_96547_.m_92852_(part);
        }
        int avail = this.f_97726_ - 8 - 8;
        float scale = span <= avail ? 1.0F : Math.max(0.6F, (float) avail / span);
        int drawn = Math.round(span * scale);
        gfx.m_280168_().m_85836_();
        // Offsets the row by half the scaled width so it stays centred at any scale.
        gfx.m_280168_().m_252880_((this.f_97726_ - drawn) / 2.0F, TOTALS_Y, 0.0F);
        gfx.m_280168_().m_85841_(scale, scale, 1.0F);
        int x = 0;
        for (int i = 0; i < parts.size(); i++) {
            int w = this.f_96547_.m_92852_(parts.get(i));
            gfx.m_280614_(this.f_96547_, parts.get(i), x, 0, colours.get(i), false);
            if (i < parts.size() - 1) {
                gfx.m_280509_(x + w + 4, 1, x + w + 5, 7, PLATE_DARK);
            }
            x += w + gap;
        }
        gfx.m_280168_().m_85849_();
    }

    /**
     * Footer buttons share BUTTON_Y and BUTTON_H; only x, width and enable state vary.
     */
    private void drawButton(GuiGraphics gfx, int x, int w, Component label, boolean enabled, int mouseX, int mouseY, int accent) {
        drawButton(gfx, x, BUTTON_Y, w, BUTTON_H, label, enabled, mouseX, mouseY, accent);
    }

    private void drawButton(GuiGraphics gfx, int x, int y, int w, int h, Component label, boolean enabled, int mouseX, int mouseY, int accent) {
        // Disabled buttons are flat and muted and never highlight. The label's vertical offset is
        // derived from the button height and f_92709_.
        boolean hover = enabled && over(mouseX, mouseY, x, y, w, h);
        if (!enabled) {
            gfx.m_280509_(x, y, x + w, y + h, DISABLED);
            frame(gfx, x, y, x + w, y + h, DISABLED_EDGE);
            drawFit(gfx, label, x + w / 2, y + (h - this.f_96547_.f_92709_ + 1) / 2, w - 6, MUTED, ALIGN_CENTER);
            return;
        }
        gfx.m_280509_(x, y, x + w, y + h, hover ? PAPER_LIGHT : PAPER_DEEP);
        bevel(gfx, x, y, x + w, y + h, PAPER_LIGHT, PLATE_DARK);
        frame(gfx, x, y, x + w, y + h, accent);
        drawFit(gfx, label, x + w / 2, y + (h - this.f_96547_.f_92709_ + 1) / 2, w - 6, INK, ALIGN_CENTER);
    }

    private void renderQuantityDialog(GuiGraphics gfx, int mouseX, int mouseY) {
        // The veil covers the board inside the outer frame and is drawn at MODAL_Z, over cards and
        // icons.
        gfx.m_280509_(4, 4, this.f_97726_ - 4, this.f_97727_ - 4, MODAL_VEIL);
        gfx.m_280509_(DIALOG_X - 3, DIALOG_Y - 3, DIALOG_X + DIALOG_W + 3, DIALOG_Y + DIALOG_H + 3, WOOD);
        bevel(gfx, DIALOG_X - 3, DIALOG_Y - 3, DIALOG_X + DIALOG_W + 3, DIALOG_Y + DIALOG_H + 3, WOOD_LIGHT, WOOD_EDGE);
        gfx.m_280509_(DIALOG_X, DIALOG_Y, DIALOG_X + DIALOG_W, DIALOG_Y + DIALOG_H, PAPER);
        frame(gfx, DIALOG_X, DIALOG_Y, DIALOG_X + DIALOG_W, DIALOG_Y + DIALOG_H, GOLD_DARK);
        drawFit(gfx, Component.m_237115_(P + "quantity.title"), DIALOG_X + DIALOG_W / 2, DIALOG_Y + 6, DIALOG_W - 12, INK, ALIGN_CENTER);
        gfx.m_280509_(DIALOG_X + 8, DIALOG_Y + 17, DIALOG_X + DIALOG_W - 8, DIALOG_Y + 18, PLATE_DARK);
        int cellX = DIALOG_X + 10;
        int cellY = DIALOG_Y + 22;
        // Shows the stack captured when the dialog opened, using the card's rarity colours, its
        // name and its unit price.
        gfx.m_280509_(cellX, cellY, cellX + 22, cellY + 20, cellFill(quantityStack));
        frame(gfx, cellX, cellY, cellX + 22, cellY + 20, cellEdge(quantityStack));
        gfx.m_280480_(quantityStack, cellX + 3, cellY + 2);
        drawFit(gfx, quantityStack.m_41786_(), cellX + 28, DIALOG_Y + 23, DIALOG_NAME_W, INK, ALIGN_LEFT);
        SectShopPricing.Quote quote = SectShopPricing.quote(quantityStack);
        drawGem(gfx, cellX + 28, DIALOG_Y + 36);
        gfx.m_280056_(this.f_96547_, compact(quantityBuy ? quote.buyContribution() : quote.sellContribution()),
                cellX + 35, DIALOG_Y + 35, quantityBuy ? JADE : CINNABAR, false);
        // Readout of the chosen amount against quantityMax, right-aligned 10px inside the dialog
        // edge.
        drawFit(gfx, Component.m_237110_(P + "quantity.value", quantityValue, quantityMax), DIALOG_X + DIALOG_W - 10, DIALOG_Y + 29,
                DIALOG_READOUT_W, JADE, ALIGN_RIGHT);
        // Button positions here and in quantityClicked come from the same constants and
        // stepColumns; both must change together.
        int[] steps = stepColumns();
        String[] labels = {"-10", "-1", "+1", "+10"};
        for (int i = 0; i < steps.length; i++) {
            drawButton(gfx, steps[i], DIALOG_Y + DIALOG_STEP_ROW_Y, STEP_W, STEP_H, Component.m_237113_(labels[i]), true, mouseX, mouseY, GOLD);
        }
        drawButton(gfx, DIALOG_X + 20, DIALOG_Y + DIALOG_ACTION_ROW_Y, DIALOG_ACTION_W, DIALOG_ACTION_H, Component.m_237115_(P + "quantity.cancel"), true, mouseX, mouseY, GOLD);
        drawButton(gfx, DIALOG_X + 100, DIALOG_Y + DIALOG_ACTION_ROW_Y, DIALOG_ACTION_W, DIALOG_ACTION_H, Component.m_237115_(P + "quantity.confirm"), true, mouseX, mouseY, JADE);
    }

    /**
     * Two pairs of 30px buttons: -10 and -1 on the left, +1 and +10 on the right, leaving a gap
     * under the readout.
     */
    private static int[] stepColumns() {
        return new int[]{DIALOG_X + 8, DIALOG_X + 40, DIALOG_X + 106, DIALOG_X + 138};
    }

    /**
     * Slots below 36 count as warehouse (buy); all others are taken to be inventory, offset by 48.
     * Slot 60 becomes sell index 12. The amount is capped at 64, never goes below 1, and starts at
     * the maximum.
     */
    private void openQuantity(int slotIndex) {
        ItemStack stack = this.f_97732_.f_38839_.get(slotIndex).m_7993_();
        if (stack.m_41619_()) {
            return;
        }
        quantityOpen = true;
        quantityBuy = slotIndex < 36;
        quantitySlot = quantityBuy ? slotIndex : slotIndex - 48;
        quantityStack = stack.m_41777_();
        quantityMax = Math.max(1, Math.min(64, stack.m_41613_()));
        quantityValue = quantityMax;
    }

    /**
     * Every click returns true, so nothing behind the open dialog receives it; non-left buttons
     * are swallowed without effect.
     */
    private boolean quantityClicked(double designX, double designY, int button) {
        if (button != 0) {
            return true;
        }
        int[] steps = stepColumns();
        int[] deltas = {-10, -1, 1, 10};
        for (int i = 0; i < steps.length; i++) {
            if (over(designX, designY, steps[i], DIALOG_Y + DIALOG_STEP_ROW_Y, STEP_W, STEP_H)) {
                // Clamped to 1..quantityMax: value 5 with -10 gives 1, and value 60 with max 64
                // and +10 gives 64.
                quantityValue = Math.max(1, Math.min(quantityMax, quantityValue + deltas[i]));
                playClick();
                return true;
            }
        }
        if (over(designX, designY, DIALOG_X + 20, DIALOG_Y + DIALOG_ACTION_ROW_Y, DIALOG_ACTION_W, DIALOG_ACTION_H)) {
            quantityOpen = false;
            playClick();
            return true;
        }
        if (over(designX, designY, DIALOG_X + 100, DIALOG_Y + DIALOG_ACTION_ROW_Y, DIALOG_ACTION_W, DIALOG_ACTION_H)) {
            // Only this button contacts the server, sending side, side-relative slot and amount;
            // cancel, Escape and clicking outside just close the dialog.
            ModNetwork.CHANNEL.sendToServer(new SectShopExactQuantityPacket(quantityBuy, quantitySlot, quantityValue));
            quantityOpen = false;
            playClick();
            return true;
        }
        // A click inside the dialog that misses every button is consumed and leaves it open.
        if (!over(designX, designY, DIALOG_X, DIALOG_Y, DIALOG_W, DIALOG_H)) {
            quantityOpen = false;
            playClick();
        }
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double designX = toDesignX(mouseX);
        double designY = toDesignY(mouseY);
        if (quantityOpen) {
            return quantityClicked(designX, designY, button);
        }
        if (button == 0 && over(designX, designY, CLOSE_X, CLOSE_Y, CLOSE_SIZE, CLOSE_SIZE)) {
            playClick();
            this.m_7379_();
            return true;
        }
        if (button == 0 && startScrollDrag(designX, designY)) {
            return true;
        }
        if (button == 0 && footerClicked(designX, designY)) {
            return true;
        }
        if (button == 0 && pageNavClicked(designX, designY)) {
            return true;
        }
        // hoveredCard comes from the last drawn frame. Right-click opens the quantity dialog and
        // left-click performs a normal slot click.
        if (hoveredCard >= 0 && (button == 0 || button == 1)) {
            if (button == 1) {
                openQuantity(hoveredCard);
            } else {
                clickCard(hoveredCard);
            }
            playClick();
            return true;
        }
        return super.m_6375_(designX, designY, button);
    }

    private void clickCard(int index) {
        if (this.f_96541_ == null || this.f_96541_.f_91072_ == null || this.f_96541_.f_91074_ == null) {
            return;
        }
        // QUICK_MOVE when m_96638_ is true, otherwise PICKUP; the click goes to the menu slot
        // index through f_91072_.
        ClickType type = m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP;
        this.f_96541_.f_91072_.m_171799_(this.f_97732_.f_38840_, index, 0, type, this.f_96541_.f_91074_);
    }

    private boolean footerClicked(double designX, double designY) {
        int[] xs = buttonColumns();
        // Menu button ids in column order: payment, sort, clear buy, clear sell, quick sell, confirm
        int[] ids = {3, 8, 6, 7, 5, 4};
        boolean hasBuy = !this.f_97732_.buyCart().isEmpty();
        boolean hasSell = !this.f_97732_.sellCart().isEmpty();
        boolean[] enabled = {!this.f_97732_.stonePaymentForbiddenForCart(), hasBuy || hasSell, hasBuy, hasSell, true, hasBuy || hasSell};
        for (int i = 0; i < xs.length; i++) {
            int w = i == 5 ? CONFIRM_W : BUTTON_W;
            if (over(designX, designY, xs[i], BUTTON_Y, w, BUTTON_H)) {
                // Clicks on a disabled button are still consumed and sound, but send nothing.
                if (!enabled[i]) {
                    playClick();
                    return true;
                }
                sendButton(ids[i]);
                playClick();
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputes the same layout as drawPageNav. Ids 1 and 2 go to the menu for previous and next;
     * chips at the page limits return false, so the click falls through.
     */
    private boolean pageNavClicked(double designX, double designY) {
        Component page = Component.m_237110_(P + "page", this.f_97732_.page() + 1, this.f_97732_.pageCount());
        int navX = pageNavX(page);
        if (over(designX, designY, navX, 33, NAV_CHIP, NAV_CHIP) && this.f_97732_.page() > 0) {
            sendButton(1);
            playClick();
            return true;
        }
        int nextX = navX + navWidth(page) - NAV_CHIP;
        if (over(designX, designY, nextX, 33, NAV_CHIP, NAV_CHIP)
                && this.f_97732_.page() + 1 < this.f_97732_.pageCount()) {
            sendButton(2);
            playClick();
            return true;
        }
        return false;
    }

    /**
     * A hit immediately jumps the view to the pressed position; later drags continue through
     * dragScroll.
     */
    private boolean startScrollDrag(double designX, double designY) {
        if (overScroll(designX, designY, LEFT_SCROLL_X)) {
            scrollDrag = 1;
            dragScroll(designY);
            return true;
        }
        if (overScroll(designX, designY, RIGHT_SCROLL_X)) {
            scrollDrag = 2;
            dragScroll(designY);
            return true;
        }
        return false;
    }

    /**
     * The hit strip is the 4px bar widened by 2px on each side, across the full panel height.
     */
    private static boolean overScroll(double designX, double designY, int x) {
        return designX >= x - SAFE_MARGIN && designX < x + SCROLL_W + SAFE_MARGIN && designY >= PANEL_Y && designY < FOOTER_Y;
    }

    /**
     * Centres the thumb on the cursor. With max 8 and travel 95, designY 117 gives local = 117 -
     * 46 - 23.5 = 47.5, so row round(47.5 / 95 * 8) = 4. The result is clamped to 0..max.
     */
    private void dragScroll(double designY) {
        int max = maxScroll(scrollDrag == 1);
        if (max <= 0) {
            return;
        }
        int travel = Math.max(1, PANEL_H - 4 - thumbHeight());
        double local = designY - (PANEL_Y + 2) - thumbHeight() / 2.0;
        int row = (int) Math.round(local / travel * max);
        setScroll(scrollDrag == 1, Math.max(0, Math.min(max, row)));
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While a scrollbar drag is active, every drag event moves that bar; otherwise the event
        // is forwarded with deltas divided by viewScale to stay in design units.
        if (scrollDrag != 0) {
            dragScroll(toDesignY(mouseY));
            return true;
        }
        return super.m_7979_(toDesignX(mouseX), toDesignY(mouseY), button, dragX / viewScale, dragY / viewScale);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any release ends a scrollbar drag before the parent handles it.
        scrollDrag = 0;
        return super.m_6348_(toDesignX(mouseX), toDesignY(mouseY), button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // With the dialog open, each wheel notch changes the amount by one, whatever the delta
        // size, clamped to 1..quantityMax.
        if (quantityOpen) {
            quantityValue = Math.max(1, Math.min(quantityMax, quantityValue + (int) Math.signum(delta)));
            return true;
        }
        double designX = toDesignX(mouseX);
        double designY = toDesignY(mouseY);
        // The cart strips between x 167 and 217, and the header and footer, pass the wheel to the
        // parent.
        boolean warehouse = designX < 167.0;
        boolean player = designX >= 217.0;
        if (!warehouse && !player || designY < PANEL_Y || designY >= FOOTER_Y) {
            return super.m_6050_(designX, designY, delta);
        }
        int max = maxScroll(warehouse);
        int current = warehouse ? warehouseScroll : inventoryScroll;
        // A positive delta (wheel up) lowers the row offset, moving toward the top of the grid.
        setScroll(warehouse, Math.max(0, Math.min(max, current - (int) Math.signum(delta))));
        return true;
    }

    private void setScroll(boolean warehouse, int row) {
        if (warehouse) {
            warehouseScroll = row;
        } else {
            inventoryScroll = row;
        }
    }

    /**
     * Four rows are visible and the grid has 12, so the offset tops out at 8. A side with 6 filled
     * rows can scroll 2; 4 or fewer cannot scroll.
     */
    private int maxScroll(boolean warehouse) {
        return Math.max(0, Math.min(8, this.f_97732_.filledRows(warehouse) - 4));
    }

    private void clampScroll() {
        warehouseScroll = Math.max(0, Math.min(maxScroll(true), warehouseScroll));
        inventoryScroll = Math.max(0, Math.min(maxScroll(false), inventoryScroll));
    }

    @Override
    protected boolean m_7467_(double mouseX, double mouseY, int left, int top, int button) {
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 256 is GLFW's Escape key; while the dialog is open it closes only the dialog and the key
        // is consumed.
        if (quantityOpen && keyCode == 256) {
            quantityOpen = false;
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Inverse of the render transform. With viewX 2 and scale 0.779, screen x 100 maps to design x
     * 125.8.
     */
    private double toDesignX(double screenX) {
        return (screenX - viewX) / viewScale;
    }

    private double toDesignY(double screenY) {
        return (screenY - viewY) / viewScale;
    }

    /**
     * Forward transform of a design rectangle to screen pixels, as the clip rectangle lies outside
     * the pose transform.
     */
    private void scissorDesign(GuiGraphics gfx, int x, int y, int w, int h) {
        gfx.m_280588_(viewX + Math.round(x * viewScale), viewY + Math.round(y * viewScale), viewX + Math.round((x + w) * viewScale), viewY + Math.round((y + h) * viewScale));
    }

    /**
     * Half-open test: the left and top edges are inside, the right and bottom edges are outside.
     */
    private static boolean over(double px, double py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    private void sendButton(int id) {
        // Does nothing when the client or f_91072_ is absent; otherwise passes the id with the
        // menu's f_38840_.
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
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
            // Multiplies in long so price times count cannot overflow, and the sum saturates at
            // Integer.MAX_VALUE. A price of 50 with 64 items adds 3200.
            long value = (long) (buy ? SectShopPricing.quote(stack).buyContribution() : SectShopPricing.quote(stack).sellContribution()) * stack.m_41613_();
            total = value + total >= Integer.MAX_VALUE ? Integer.MAX_VALUE : total + (int) value;
        }
        return total;
    }

    private Component stoneCostText() {
        // Groups buy-cart stones by the m_5524_ key in first-seen order, summing spiritStoneCount
        // times stack count. Stacks with no stone quote are skipped; "0" is shown when none
        // remain, otherwise entries are joined with " / ".
        Map<String, StoneCost> costs = new LinkedHashMap<>();
        for (ItemStack stack : this.f_97732_.buyCart()) {
            SectShopPricing.Quote quote = SectShopPricing.quote(stack);
            if (quote.spiritStone() == null) {
                continue;
            }
            String id = quote.spiritStone().m_5524_();
            StoneCost current = costs.get(id);
            int amount = quote.spiritStoneCount() * stack.m_41613_();
            costs.put(id, current == null ? new StoneCost(new ItemStack(quote.spiritStone()).m_41786_(), amount)
                    : new StoneCost(current.name(), current.amount() + amount));
        }
        if (costs.isEmpty()) {
            return Component.m_237113_("0");
        }
        MutableComponent text = Component.m_237119_();
        boolean first = true;
        for (StoneCost cost : costs.values()) {
            if (!first) {
                text.m_7220_(Component.m_237113_(" / "));
            }
            text.m_7220_(Component.m_237110_(P + "stone_entry", cost.name(), cost.amount()));
            first = false;
        }
        return text;
    }

    private void drawShadowed(GuiGraphics gfx, Component text, int x, int y, int colour) {
        gfx.m_280614_(this.f_96547_, text, x, y, colour, true);
    }

    private void drawFit(GuiGraphics gfx, Component text, int x, int y, int maxWidth, int colour, int align) {
        drawFit(gfx, text, x, y, maxWidth, colour, align, false);
    }

    private void drawFitShadow(GuiGraphics gfx, Component text, int x, int y, int maxWidth, int colour, int align) {
        drawFit(gfx, text, x, y, maxWidth, colour, align, true);
    }

    private void drawFit(GuiGraphics gfx, Component text, int x, int y, int maxWidth, int colour, int align, boolean shadow) {
        int raw = this.f_96547_.m_92852_(text);
        // Text that fits is drawn at full size; raw == 0 also short-circuits so the scale division
        // below never divides by zero.
        if (raw <= maxWidth || raw == 0) {
            gfx.m_280614_(this.f_96547_, text, alignStart(x, raw, align), y, colour, shadow);
            return;
        }
        // Shrinks to fit, but not below MIN_TEXT_SCALE. If the text is still too long at that
        // scale, it is cut to the budget less the ellipsis width and "..." is appended. Raw 70 in
        // 60 gives scale 0.857 and budget 70, so no cut; raw 150 in 60 gives 0.62 and budget 97,
        // so a cut.
        float scale = Math.max(MIN_TEXT_SCALE, (float) maxWidth / raw);
        int budget = Math.round(maxWidth / scale);
        FormattedCharSequence line = raw <= budget
                ? text.m_7532_()
                : Language.m_128107_().m_5536_(FormattedText.m_130773_(
                        this.f_96547_.m_92854_(text, Math.max(0, budget - this.f_96547_.m_92895_(ELLIPSIS))),
                        FormattedText.m_130775_(ELLIPSIS)));
        // The scaled width, capped at maxWidth, is used only to position centred or right-aligned
        // text.
        int drawn = Math.min(maxWidth, Math.round(this.f_96547_.m_92724_(line) * scale));
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(alignStart(x, drawn, align), y, 0.0F);
        gfx.m_280168_().m_85841_(scale, scale, 1.0F);
        gfx.m_280649_(this.f_96547_, line, 0, 0, colour, shadow);
        gfx.m_280168_().m_85849_();
    }

    /**
     * Returns the left edge for the alignment mode; centring x 190 on width 41 gives 170.
     */
    private static int alignStart(int x, int width, int align) {
        return switch (align) {
            case ALIGN_CENTER -> x - width / 2;
            case ALIGN_RIGHT -> x - width;
            default -> x;
        };
    }

    /**
     * A 5x5 diamond, light on top and dark below, used as the price marker.
     */
    private void drawGem(GuiGraphics gfx, int x, int y) {
        gfx.m_280509_(x + 2, y, x + 3, y + 1, GEM_LIGHT);
        gfx.m_280509_(x + 1, y + 1, x + 4, y + 2, GEM_LIGHT);
        gfx.m_280509_(x, y + 2, x + 5, y + 3, GEM);
        gfx.m_280509_(x + 1, y + 3, x + 4, y + 4, GEM_DARK);
        gfx.m_280509_(x + 2, y + 4, x + 3, y + 5, GEM_DARK);
    }

    /**
     * Adds 24 to each channel, clamps at 255 and keeps alpha; 0xFFCECABC becomes 0xFFE6E2D4.
     */
    private static int lighten(int argb) {
        int r = Math.min(255, ((argb >> 16) & 0xFF) + 24);
        int g = Math.min(255, ((argb >> 8) & 0xFF) + 24);
        int b = Math.min(255, (argb & 0xFF) + 24);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /**
     * Truncates rather than rounds: 12_345 gives "12k" and 2_500_000 gives "2m". Values below
     * 10_000, including negatives, are shown in full.
     */
    private static String compact(int value) {
        if (value >= 1_000_000) {
            return value / 1_000_000 + "m";
        }
        if (value >= 10_000) {
            return value / 1_000 + "k";
        }
        return Integer.toString(value);
    }

    /**
     * Light top and left, dark bottom and right edges, 1px wide; x2 and y2 are exclusive, as in
     * every fill here.
     */
    private static void bevel(GuiGraphics gfx, int x1, int y1, int x2, int y2, int light, int dark) {
        gfx.m_280509_(x1, y1, x2 - 1, y1 + 1, light);
        gfx.m_280509_(x1, y1, x1 + 1, y2 - 1, light);
        gfx.m_280509_(x1 + 1, y2 - 1, x2, y2, dark);
        gfx.m_280509_(x2 - 1, y1 + 1, x2, y2, dark);
    }

    /**
     * A 1px border drawn inside the rectangle, so it overlaps the outer pixels of any fill with
     * the same bounds.
     */
    private static void frame(GuiGraphics gfx, int x1, int y1, int x2, int y2, int colour) {
        gfx.m_280509_(x1, y1, x2, y1 + 1, colour);
        gfx.m_280509_(x1, y2 - 1, x2, y2, colour);
        gfx.m_280509_(x1, y1, x1 + 1, y2, colour);
        gfx.m_280509_(x2 - 1, y1, x2, y2, colour);
    }

    /**
     * Rectangle in design coordinates, tested with the same half-open rule as over.
     */
    private record HoverTip(int x, int y, int width, int height, Component text) {
        private boolean contains(int px, int py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    /**
     * Running total for one stone kind; replaced rather than mutated each time the amount grows.
     */
    private record StoneCost(Component name, int amount) {}
}
