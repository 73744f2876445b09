/*
 * Renders the storage bag container screen and turns mouse and key input into local scroll changes
 * and packets to the server. Layout sizes come from StorageBagMenu static helpers keyed by tier.
 * The bag panel, scrollbar track and settings popup all derive their rectangles from f_97735_,
 * f_97736_ and f_97726_, and their hit tests repeat that arithmetic. Scroll position lives in the
 * menu: applyScroll bounds it, writes it locally and sends a ScrollStorageBagPacket, and is fed by
 * the wheel handler and by dragScrollTo during a scrollbar drag. A settingsOpen flag gates a popup
 * whose row sends a ToggleBagAutoPickupPacket carrying the negation of the menu's auto-pickup
 * flag; while it is open, wheel, drag and release input is swallowed and clicks outside it close
 * it.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.ScrollStorageBagPacket;
import com.teldavo.cultivation.network.ToggleBagAutoPickupPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.NotNull;

/**
 * 储物袋界面——袋内物品格 + 玩家背包槽。
 * <p>滚动状态由 {@link StorageBagMenu} 持有——本屏负责渲染，并把滚轮/拖动
 * 转成本地偏移与滚动包发给服务端。
 */
public class StorageBagScreen extends AbstractContainerScreen<StorageBagMenu> {

    // 配色：暖白页面、金色与深色描边、清晰的槽。
    private static final int BG_PAGE = 0xFFF1E6CC;   // 暖白页面
    private static final int BG_PANEL = 0xFFE8D9B8;  // 物品格底板
    private static final int INK_BLACK = 0xFF1A1614; // 标题墨色
    private static final int INK_MUTE = 0xFF6A5A48;  // 辅助文字深灰褐
    private static final int GOLD_BORDER = 0xFFC9A24A; // 主描边（金）
    private static final int BORDER_DARK = 0xFF5A4A36;
    private static final int BORDER_LIGHT = 0xFFD9C79E;
    private static final int VERMILLION = 0xFFB83A3A; // 朱砂：关闭按钮悬停
    private static final int JADE = 0xFF5F8F69;       // 翠色：开关开启
    private static final int JADE_LIGHT = 0xFF76A87B; // 开关开启且悬停
    private static final int CELL_INNER = 0xFFE3D2AC;
    private static final int CELL_SHADOW = 0xFFCBB88E;
    private static final int SETTINGS_ICON_W = 12;
    private static final int SETTINGS_ICON_H = 12;
    /**
     * Each string is one pixel row and each '#' becomes a one-pixel cell in drawPixelGear;
     * drawSettingsIcon centres the pattern using the first row's length and the number of rows.
     */
    private static final String[] SETTINGS_GEAR_PIXELS = {
        "...##...",
        ".#.##.#.",
        "..####..",
        "###..###",
        "###..###",
        "..####..",
        ".#.##.#.",
        "...##..."
    };
    private static final int SETTINGS_POPUP_W = 136;
    private static final int SETTINGS_POPUP_H = 56;
    private static final int SETTINGS_SWITCH_W = 22;
    private static final int SETTINGS_SWITCH_H = 10;
    private static final int SETTINGS_SWITCH_KNOB = 7;
    private static final int SETTINGS_CLOSE_SIZE = 10;
    private static final float SETTINGS_TEXT_SCALE = 0.82f;
    /**
     * Z translation pushed before the popup is drawn, so the popup sits at a higher depth than the
     * screen's earlier drawing in that frame.
     */
    private static final int SETTINGS_POPUP_Z = 600;

    /**
     * True while the settings popup is shown; the icon toggles it, while the close box, a click
     * outside the popup or keyCode 256 clear it, and while set the hover tooltip and the m_280072_
     * call are skipped.
     */
    private boolean settingsOpen;

    /**
     * Set when a left click lands on the scrollbar track and cleared on a left-button release;
     * while set, every drag event repositions the scroll whatever the pointer's x.
     */
    private boolean draggingScrollbar;

    public StorageBagScreen(StorageBagMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // 界面尺寸与标签位置按品阶计算。
        this.f_97726_ = StorageBagMenu.imageWidthFor(menu.tier());
        this.f_97727_ = StorageBagMenu.imageHeightFor(menu.tier());
        // Places the inventory label 10 px above the inventory rows, 3 px below the separator line
        // the background draws at inventoryTop - 13.
        this.f_97731_ = StorageBagMenu.inventoryTop(menu.tier()) - 10;
        this.f_97730_ = StorageBagMenu.inventoryLeft(menu.tier()) + 1;
        this.f_97728_ = 10;
        this.f_97729_ = 8;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Order matters: backdrop first, then super's drawing, then either the popup on top or the
        // m_280072_ call, so the popup takes that call's place instead of being drawn under it.
        m_280273_(gfx);
        super.m_88315_(gfx, mouseX, mouseY, partialTick);
        if (settingsOpen) {
            renderSettingsPopup(gfx, mouseX, mouseY);
        } else {
            m_280072_(gfx, mouseX, mouseY);
        }
        renderUiTooltip(gfx, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        // Background layers use f_97735_/f_97736_ as the panel origin and paint over one another,
        // so the 2 px gold border overlaps the page edge and the dark frame sits at offset 3, one
        // px inside it.
        int x = f_97735_;
        int y = f_97736_;
        // 外扩一圈半透明深色衬底。
        gfx.m_280509_(x - 3, y - 3, x + f_97726_ + 3, y + f_97727_ + 3, 0x8C000000);
        // 页面底 + 金色外框 + 深色内框。
        gfx.m_280509_(x, y, x + f_97726_, y + f_97727_, BG_PAGE);
        gfx.m_280509_(x, y, x + f_97726_, y + 2, GOLD_BORDER);
        gfx.m_280509_(x, y + f_97727_ - 2, x + f_97726_, y + f_97727_, GOLD_BORDER);
        gfx.m_280509_(x, y, x + 2, y + f_97727_, GOLD_BORDER);
        gfx.m_280509_(x + f_97726_ - 2, y, x + f_97726_, y + f_97727_, GOLD_BORDER);
        frame(gfx, x + 3, y + 3, x + f_97726_ - 3, y + f_97727_ - 3, BORDER_DARK);

        // 品阶色小标（标题旁）用作品阶识别的色块。
        int tierColor = f_97732_.tier().rgb();
        // 标题行细分隔线 + 左侧品阶竖饰。
        gfx.m_280509_(x + 6, y + 17, x + f_97726_ - 6, y + 18, GOLD_BORDER);
        gfx.m_280509_(x + 6, y + 8, x + 8, y + 14, tierColor);

        // 袋内物品格（底板 + 描边）
        int bagLeft = x + StorageBagMenu.bagGridLeft(f_97732_.tier());
        // The bag grid starts 22 px below the panel top; scrollbarY and isOverBagArea repeat this
        // 22, so a change here must be made there too.
        int bagTop = y + 22;
        int bagW = f_97732_.gridCols() * 18;
        int bagH = f_97732_.visibleRows() * 18;
        // The panel reaches 3 px past the grid on every side, e.g. a 9-column, 6-row grid is
        // 162x108 and its panel 168x114.
        gfx.m_280509_(bagLeft - 3, bagTop - 3, bagLeft + bagW + 3, bagTop + bagH + 3, BG_PANEL);
        frame(gfx, bagLeft - 3, bagTop - 3, bagLeft + bagW + 3, bagTop + bagH + 3, BORDER_DARK);

        // 玩家背包上方分隔线（物品栏区与库存区之间的细隔断）。
        int invTop = y + StorageBagMenu.inventoryTop(f_97732_.tier());
        gfx.m_280509_(x + 6, invTop - 13, x + f_97726_ - 6, invTop - 12, BORDER_LIGHT);

        // 槽：边框 + 内底 + 顶/左阴影。
        for (Slot slot : f_97732_.f_38839_) {
            // Cells start one px up and left of each slot's f_40220_/f_40221_ position, so the 18
            // px cell frames the slot with its 1 px border.
            drawSlotCell(gfx, x + slot.f_40220_ - 1, y + slot.f_40221_ - 1);
        }

        // 滚动条
        if (f_97732_.isScrollable()) {
            drawScrollbar(gfx);
        }
    }

    /**
     * Draws an 18x18 cell: gold outer ring, a 16x16 inner fill, then one-px shadow strips along
     * the top and left of the inner area.
     */
    private void drawSlotCell(GuiGraphics gfx, int cx, int cy) {
        gfx.m_280509_(cx, cy, cx + 18, cy + 18, GOLD_BORDER);      // 槽边框
        gfx.m_280509_(cx + 1, cy + 1, cx + 17, cy + 17, CELL_INNER);
        gfx.m_280509_(cx + 1, cy + 1, cx + 17, cy + 2, CELL_SHADOW);  // 顶阴影
        gfx.m_280509_(cx + 1, cy + 1, cx + 2, cy + 17, CELL_SHADOW);  // 左阴影
    }

    /**
     * Outlines the box from (x1,y1) to (x2,y2) with one-px edges inside those bounds and leaves
     * the interior alone, so callers fill first and frame after.
     */
    private static void frame(GuiGraphics gfx, int x1, int y1, int x2, int y2, int color) {
        gfx.m_280509_(x1, y1, x2, y1 + 1, color);
        gfx.m_280509_(x1, y2 - 1, x2, y2, color);
        gfx.m_280509_(x1, y1, x1 + 1, y2, color);
        gfx.m_280509_(x2 - 1, y1, x2, y2, color);
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics gfx, int mouseX, int mouseY) {
        // 标题与"玩家物品栏"用深墨色，在暖白页面上清晰可读。
        gfx.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_, INK_BLACK, false);
        drawSettingsIcon(gfx, settingsIconLocalX(), settingsIconLocalY(), isOverSettingsIcon(mouseX, mouseY));
        gfx.m_280614_(this.f_96547_, Component.m_237115_("screen.teldavo_cultivation.storage_bag.inventory"),
            this.f_97730_, this.f_97731_, INK_MUTE, false);
    }

    private int settingsIconLocalX() {
        // Puts the icon 6 px right of the value m_92852_ gives for the title, capped to stay 8 px
        // inside the right edge; e.g. with f_97726_ 176 the cap is 176 - 12 - 8 = 156.
        int desired = f_97728_ + f_96547_.m_92852_(f_96539_) + 6;
        return Math.min(desired, f_97726_ - SETTINGS_ICON_W - 8);
    }

    private int settingsIconLocalY() {
        // With the title y of 8 this gives 4, and it never goes above 3.
        return Math.max(3, f_97729_ - 4);
    }

    /**
     * Hit test in screen coordinates with half-open bounds, matching the 12x12 icon drawn at the
     * same local position plus the panel origin.
     */
    private boolean isOverSettingsIcon(double mouseX, double mouseY) {
        int x = f_97735_ + settingsIconLocalX();
        int y = f_97736_ + settingsIconLocalY();
        return mouseX >= x && mouseX < x + SETTINGS_ICON_W
            && mouseY >= y && mouseY < y + SETTINGS_ICON_H;
    }

    private void drawSettingsIcon(GuiGraphics gfx, int x, int y, boolean hovered) {
        // Open state wins over hover for the fill, while border and gear colour light up in either
        // case.
        int bg = settingsOpen ? 0xFFEBD7AA : (hovered ? 0xFFF7EEDC : BG_PANEL);
        int border = settingsOpen || hovered ? GOLD_BORDER : BORDER_DARK;
        int gear = settingsOpen || hovered ? INK_BLACK : BORDER_DARK;
        gfx.m_280509_(x + 1, y + 1, x + SETTINGS_ICON_W + 1, y + SETTINGS_ICON_H + 1, 0x55000000);
        gfx.m_280509_(x, y, x + SETTINGS_ICON_W, y + SETTINGS_ICON_H, bg);
        frame(gfx, x, y, x + SETTINGS_ICON_W, y + SETTINGS_ICON_H, border);
        gfx.m_280509_(x + 2, y + 2, x + SETTINGS_ICON_W - 2, y + 3, 0x44FFFFFF);
        // Centres the 8x8 pattern in the 12 px icon: (12 - 8 + 1) / 2 = 2 in integer division, so
        // the gear starts 2 px in on both axes.
        int gearX = x + (SETTINGS_ICON_W - SETTINGS_GEAR_PIXELS[0].length() + 1) / 2;
        int gearY = y + (SETTINGS_ICON_H - SETTINGS_GEAR_PIXELS.length + 1) / 2;
        drawPixelGear(gfx, gearX, gearY, gear);
    }

    private static void drawPixelGear(GuiGraphics gfx, int x, int y, int color) {
        for (int row = 0; row < SETTINGS_GEAR_PIXELS.length; row++) {
            String line = SETTINGS_GEAR_PIXELS[row];
            for (int col = 0; col < line.length(); col++) {
                if (line.charAt(col) == '#') {
                    gfx.m_280509_(x + col, y + row, x + col + 1, y + row + 1, color);
                }
            }
        }
    }

    private void renderSettingsPopup(GuiGraphics gfx, int mouseX, int mouseY) {
        // The first and last m_280168_() calls bracket the whole popup, so the SETTINGS_POPUP_Z
        // translation is confined to it.
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(0.0F, 0.0F, SETTINGS_POPUP_Z);
        int px = settingsPopupX();
        int py = settingsPopupY();
        // Covers the area from 0,0 to f_96543_, f_96544_ with a translucent dark layer before the
        // popup panel is drawn.
        gfx.m_280509_(0, 0, f_96543_, f_96544_, 0x44000000);
        gfx.m_280509_(px - 3, py - 3, px + SETTINGS_POPUP_W + 3, py + SETTINGS_POPUP_H + 3, 0x99000000);
        gfx.m_280509_(px, py, px + SETTINGS_POPUP_W, py + SETTINGS_POPUP_H, BG_PAGE);
        gfx.m_280509_(px, py, px + SETTINGS_POPUP_W, py + 2, GOLD_BORDER);
        gfx.m_280509_(px, py + SETTINGS_POPUP_H - 2, px + SETTINGS_POPUP_W, py + SETTINGS_POPUP_H, GOLD_BORDER);
        gfx.m_280509_(px, py, px + 2, py + SETTINGS_POPUP_H, GOLD_BORDER);
        gfx.m_280509_(px + SETTINGS_POPUP_W - 2, py, px + SETTINGS_POPUP_W, py + SETTINGS_POPUP_H, GOLD_BORDER);
        frame(gfx, px + 3, py + 3, px + SETTINGS_POPUP_W - 3, py + SETTINGS_POPUP_H - 3, BORDER_DARK);

        drawScaledString(gfx, Component.m_237115_("screen.teldavo_cultivation.storage_bag.settings_title"),
            px + 8, py + 7, INK_BLACK);
        drawCloseIcon(gfx, px + SETTINGS_POPUP_W - SETTINGS_CLOSE_SIZE - 5, py + 5,
            isOverSettingsClose(mouseX, mouseY));
        gfx.m_280509_(px + 8, py + 20, px + SETTINGS_POPUP_W - 8, py + 21, GOLD_BORDER);

        // The row box spans from 27 px down to 8 px above the popup bottom (27..48 for the 56 px
        // popup); isOverAutoPickupSetting tests this same box, so a click anywhere in the row
        // toggles, not only on the switch.
        int rowTop = py + 27;
        gfx.m_280509_(px + 8, rowTop, px + SETTINGS_POPUP_W - 8, py + SETTINGS_POPUP_H - 8, 0xFFF7EBD1);
        frame(gfx, px + 8, rowTop, px + SETTINGS_POPUP_W - 8, py + SETTINGS_POPUP_H - 8, BORDER_LIGHT);
        Component label = Component.m_237115_("screen.teldavo_cultivation.storage_bag.auto_pickup");
        int rowY = py + 27 + 10;
        drawScaledString(gfx, label, px + 12, rowY, INK_BLACK);
        drawSettingsSwitch(gfx, settingsSwitchX(), settingsSwitchY(),
            f_97732_.isAutoPickupOn(), isOverAutoPickupSetting(mouseX, mouseY));
        gfx.m_280168_().m_85849_();
    }

    /**
     * Translates to (x, y) before scaling by 0.82, so the string drawn at 0,0 in scaled space
     * keeps its anchor at (x, y).
     */
    private void drawScaledString(GuiGraphics gfx, Component text, int x, int y, int color) {
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(x, y, 0.0F);
        gfx.m_280168_().m_85841_(SETTINGS_TEXT_SCALE, SETTINGS_TEXT_SCALE, 1.0F);
        gfx.m_280614_(f_96547_, text, 0, 0, color, false);
        gfx.m_280168_().m_85849_();
    }

    private int settingsPopupX() {
        int min = f_97735_ + 8;
        // max is raised to min when the popup is too wide for the panel, keeping the bound range
        // valid; normally the preferred x sits 10 px in from the panel's right edge, inside the 8
        // px margin.
        int max = Math.max(min, f_97735_ + f_97726_ - SETTINGS_POPUP_W - 8);
        return Mth.m_14045_(f_97735_ + f_97726_ - SETTINGS_POPUP_W - 10, min, max);
    }

    private int settingsPopupY() {
        // Popup top is 5 px below the icon's bottom, e.g. 4 + 12 + 5 = 21 px below the panel top.
        return f_97736_ + settingsIconLocalY() + SETTINGS_ICON_H + 5;
    }

    private boolean isOverSettingsPopup(double mouseX, double mouseY) {
        int px = settingsPopupX();
        int py = settingsPopupY();
        return mouseX >= px && mouseX < px + SETTINGS_POPUP_W
            && mouseY >= py && mouseY < py + SETTINGS_POPUP_H;
    }

    /**
     * Builds a cross in the 10 px box from five 2x2 squares: four at offsets 2 and 6 on each axis
     * plus a centre square from 4 to 6.
     */
    private void drawCloseIcon(GuiGraphics gfx, int x, int y, boolean hovered) {
        int bg = hovered ? 0xFFF7EEDC : BG_PAGE;
        int fg = hovered ? VERMILLION : BORDER_DARK;
        gfx.m_280509_(x, y, x + SETTINGS_CLOSE_SIZE, y + SETTINGS_CLOSE_SIZE, bg);
        frame(gfx, x, y, x + SETTINGS_CLOSE_SIZE, y + SETTINGS_CLOSE_SIZE, fg);
        gfx.m_280509_(x + 2, y + 2, x + 4, y + 4, fg);
        gfx.m_280509_(x + SETTINGS_CLOSE_SIZE - 4, y + 2, x + SETTINGS_CLOSE_SIZE - 2, y + 4, fg);
        gfx.m_280509_(x + 4, y + 4, x + SETTINGS_CLOSE_SIZE - 4, y + SETTINGS_CLOSE_SIZE - 4, fg);
        gfx.m_280509_(x + 2, y + SETTINGS_CLOSE_SIZE - 4, x + 4, y + SETTINGS_CLOSE_SIZE - 2, fg);
        gfx.m_280509_(x + SETTINGS_CLOSE_SIZE - 4, y + SETTINGS_CLOSE_SIZE - 4,
            x + SETTINGS_CLOSE_SIZE - 2, y + SETTINGS_CLOSE_SIZE - 2, fg);
    }

    private boolean isOverSettingsClose(double mouseX, double mouseY) {
        // Repeats the position drawCloseIcon is given in renderSettingsPopup; both must change
        // together.
        int x = settingsPopupX() + SETTINGS_POPUP_W - SETTINGS_CLOSE_SIZE - 5;
        int y = settingsPopupY() + 5;
        return mouseX >= x && mouseX < x + SETTINGS_CLOSE_SIZE
            && mouseY >= y && mouseY < y + SETTINGS_CLOSE_SIZE;
    }

    private int settingsSwitchX() {
        // Puts the switch 136 - 22 - 17 = 97 px right of the popup's left edge, and
        // settingsSwitchY puts it 35 px below the top.
        return settingsPopupX() + SETTINGS_POPUP_W - SETTINGS_SWITCH_W - 17;
    }

    private int settingsSwitchY() {
        return settingsPopupY() + 35;
    }

    private boolean isOverAutoPickupSetting(double mouseX, double mouseY) {
        int px = settingsPopupX();
        int py = settingsPopupY();
        return mouseX >= px + 8 && mouseX < px + SETTINGS_POPUP_W - 8
            && mouseY >= py + 27 && mouseY < py + SETTINGS_POPUP_H - 8;
    }

    private void drawSettingsSwitch(GuiGraphics gfx, int x, int y, boolean on, boolean hovered) {
        int bg = on ? (hovered ? JADE_LIGHT : JADE) : (hovered ? 0xFF8A8379 : 0xFF77716A);
        gfx.m_280509_(x, y, x + SETTINGS_SWITCH_W, y + SETTINGS_SWITCH_H, BORDER_DARK);
        gfx.m_280509_(x + 1, y + 1, x + SETTINGS_SWITCH_W - 1, y + SETTINGS_SWITCH_H - 1, bg);
        gfx.m_280509_(x + 1, y + 1, x + SETTINGS_SWITCH_W - 1, y + 2, 0x66FFFFFF);
        gfx.m_280509_(x + 1, y + SETTINGS_SWITCH_H - 2, x + SETTINGS_SWITCH_W - 1, y + SETTINGS_SWITCH_H - 1, 0x66000000);
        // The knob rests at x + 22 - 7 - 2 = x + 13 when on, otherwise at x + 2, keeping a 2 px
        // inset at either end.
        int knobX = on ? x + SETTINGS_SWITCH_W - SETTINGS_SWITCH_KNOB - 2 : x + 2;
        gfx.m_280509_(knobX, y + 2, knobX + SETTINGS_SWITCH_KNOB, y + 2 + SETTINGS_SWITCH_KNOB, 0xFFF7EEDC);
        gfx.m_280509_(knobX, y + SETTINGS_SWITCH_KNOB + 1, knobX + SETTINGS_SWITCH_KNOB, y + SETTINGS_SWITCH_KNOB + 2, 0xFFD5C2A2);
    }

    private void renderUiTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        // The icon tooltip only shows while the popup is closed, so it never covers the popup.
        if (settingsOpen) return;
        if (isOverSettingsIcon(mouseX, mouseY)) {
            gfx.m_280557_(f_96547_,
                Component.m_237115_("screen.teldavo_cultivation.storage_bag.settings"),
                mouseX, mouseY);
        }
    }

    private int scrollbarX() {
        // The 10 px track starts 14 px left of the panel's right edge, leaving 4 px to that edge.
        return f_97735_ + f_97726_ - 16 + 2;
    }

    private int scrollbarY() {
        // Aligns the track top with the bag panel's top margin: grid top 22 minus 3.
        return f_97736_ + 22 - 3;
    }

    private int scrollbarHeight() {
        // The track spans the visible rows plus the 3 px margin above and below, the same height
        // as the bag panel.
        return f_97732_.visibleRows() * 18 + 6;
    }

    private int thumbHeight() {
        // Thumb height is the visible share of all rows with a 12 px floor, in integer division;
        // e.g. 6 visible of 12 rows gives (108 + 6) * 6 / 12 = 57.
        return Math.max(12, scrollbarHeight() * f_97732_.visibleRows() / f_97732_.gridRows());
    }

    private void drawScrollbar(GuiGraphics gfx) {
        int sx = scrollbarX();
        int sy = scrollbarY();
        int sh = scrollbarHeight();
        gfx.m_280509_(sx, sy, sx + 10, sy + sh, BG_PANEL);
        frame(gfx, sx, sy, sx + 10, sy + sh, BORDER_DARK);

        // thumb 位置按 rowOffset / 最大滚动偏移线性定位；最大偏移为 0 时贴顶。
        int travel = sh - 2 - thumbHeight();
        // e.g. travel 114 - 2 - 57 = 55 with rowOffset 3 of max 6 gives ty = sy + 1 + 55 * 3 / 6 =
        // sy + 28.
        int ty = sy + 1 + (f_97732_.maxRowOffset() == 0 ? 0 : travel * f_97732_.rowOffset() / f_97732_.maxRowOffset());
        gfx.m_280509_(sx + 1, ty, sx + 9, ty + thumbHeight(), GOLD_BORDER);
        gfx.m_280509_(sx + 1, ty, sx + 9, ty + 1, 0xFFE8D097);
        gfx.m_280509_(sx + 1, ty + thumbHeight() - 1, sx + 9, ty + thumbHeight(), BORDER_DARK);
    }

    /** 应用滚动偏移：本地立即生效 + 发包给服务端。 */
    private void applyScroll(int newOffset) {
        // Requests are held to 0..maxRowOffset, and an unchanged offset returns early, so repeated
        // events at a limit send no packets.
        int clamped = Mth.m_14045_(newOffset, 0, f_97732_.maxRowOffset());
        if (clamped == f_97732_.rowOffset()) return;
        f_97732_.setRowOffset(clamped);
        ModNetwork.CHANNEL.sendToServer(new ScrollStorageBagPacket(clamped));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // With the popup open the wheel is consumed, so the grid does not scroll behind it.
        if (settingsOpen) return true;
        if (f_97732_.isScrollable() && isOverBagArea(mouseX, mouseY)) {
            // Each event moves one row against the sign of delta, so a positive delta lowers
            // rowOffset; magnitude is ignored, and a zero delta leaves the offset unchanged, which
            // then returns early.
            applyScroll(f_97732_.rowOffset() - (int) Math.signum(delta));
            return true;
        }
        // 吞掉在袋内/物品栏区域内的滚轮事件。
        if (isOverBagArea(mouseX, mouseY) || isOverPlayerInventoryArea(mouseX, mouseY)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private boolean isOverBagArea(double mouseX, double mouseY) {
        int bagLeft = f_97735_ + StorageBagMenu.bagGridLeft(f_97732_.tier());
        int bagTop = f_97736_ + 22;
        int right = scrollbarX() + 10; // include the scrollbar track
        // Bounds here are inclusive on both ends, unlike the half-open settings hit tests, and
        // they reach across the scrollbar track.
        return mouseX >= bagLeft - 3 && mouseX <= right
            && mouseY >= bagTop - 3 && mouseY <= bagTop + f_97732_.visibleRows() * 18 + 3;
    }

    private boolean isOverPlayerInventoryArea(double mouseX, double mouseY) {
        int inventoryLeft = f_97735_ + StorageBagMenu.inventoryLeft(f_97732_.tier());
        int inventoryTop = f_97736_ + StorageBagMenu.inventoryTop(f_97732_.tier());
        int inventoryRight = inventoryLeft + 9 * 18;
        int mainInventoryBottom = inventoryTop + 3 * 18;
        // With the 3 px margins the main rows (to inventoryTop + 57) and the hotbar (from
        // inventoryTop + 55) overlap, so the whole span from inventoryTop - 3 to inventoryTop + 79
        // counts.
        int hotbarTop = inventoryTop + 58;
        int hotbarBottom = hotbarTop + 18;
        if (mouseX < inventoryLeft - 3 || mouseX > inventoryRight + 3) return false;
        return (mouseY >= inventoryTop - 3 && mouseY <= mainInventoryBottom + 3)
            || (mouseY >= hotbarTop - 3 && mouseY <= hotbarBottom + 3);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Checked before the popup branch, so the icon both opens and closes the popup.
        if (button == 0 && isOverSettingsIcon(mouseX, mouseY)) {
            settingsOpen = !settingsOpen;
            return true;
        }
        if (settingsOpen) {
            if (button == 0 && isOverSettingsClose(mouseX, mouseY)) {
                settingsOpen = false;
                return true;
            }
            if (button == 0 && isOverAutoPickupSetting(mouseX, mouseY)) {
                // Sends the negated flag without changing local state; the switch shows whatever
                // isAutoPickupOn reports on later frames.
                ModNetwork.CHANNEL.sendToServer(new ToggleBagAutoPickupPacket(!f_97732_.isAutoPickupOn()));
                return true;
            }
            // Every other click is consumed, and one outside the popup also closes it, so slots
            // behind it never get the click.
            if (!isOverSettingsPopup(mouseX, mouseY)) {
                settingsOpen = false;
            }
            return true;
        }
        // 拖动滚动条：本地立即滚到点击/拖动位置，并发包给服务端。
        if (f_97732_.isScrollable() && button == 0
            && mouseX >= scrollbarX() && mouseX <= scrollbarX() + 10
            && mouseY >= scrollbarY() && mouseY <= scrollbarY() + scrollbarHeight()) {
            // A click on the track starts a drag and jumps straight to the clicked position
            // instead of paging.
            draggingScrollbar = true;
            dragScrollTo(mouseY);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (settingsOpen) return true;
        if (draggingScrollbar) {
            dragScrollTo(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (settingsOpen) return true;
        // Only a left-button release clears the drag flag; other buttons fall through to super.
        if (draggingScrollbar && button == 0) {
            draggingScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /** 由拖动条位置换算滚动偏移（与 drawScrollbar 的 thumb 定位同公式的反算）。 */
    private void dragScrollTo(double mouseY) {
        int travel = scrollbarHeight() - 2 - thumbHeight();
        // A thumb as tall as the track leaves no travel, and returning avoids dividing by zero or
        // a negative.
        if (travel <= 0) return;
        // Subtracting half the thumb centres it on the pointer; e.g. travel 55, thumb 57, max 6: a
        // pointer 56 px below sy + 1 gives t = 0.5 and offset 3, and values past either end are
        // bounded by applyScroll.
        double t = (mouseY - scrollbarY() - 1.0 - thumbHeight() / 2.0) / travel;
        applyScroll((int) Math.round(t * f_97732_.maxRowOffset()));
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Esc 先关闭设置弹窗。
        if (settingsOpen && keyCode == 256) {
            // Returns before super, so this key closes only the popup and does not also reach the
            // default key handling.
            settingsOpen = false;
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
