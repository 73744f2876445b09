/*
 * Client screen for the refining machine: a filterable, scrollable recipe list on the left, and on
 * the right six input slots, three blood slots, a qi bar, a repeat or auto-retry checkbox, a start
 * button and the player inventory. Every value it shows is read from the RefiningMenu on each
 * frame, such as qi, crafting ticks, the material-matched recipe, the pending upgrade and the
 * refinement plan. The screen itself keeps only UI state: scroll offset, category filter, search
 * text, dropdown geometry and ghost-slot indices. Clicks become either menu button ids sent
 * through the game mode or mod packets (auto-fill, execute, auto-retry). The label pass stores the
 * ghost-slot indices, and the tooltip code reads them afterwards.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.technology.CoreAutomationPanel;
import com.teldavo.cultivation.cultivation.CraftingOutcomeTooltip;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.refining.RefinementBlood;
import com.teldavo.cultivation.cultivation.refining.RefinementPlan;
import com.teldavo.cultivation.cultivation.refining.RefinementTooltips;
import com.teldavo.cultivation.cultivation.refining.RefiningKnowledgeService;
import com.teldavo.cultivation.cultivation.refining.RefiningOutcomeProfile;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipeCategory;
import com.teldavo.cultivation.cultivation.refining.RefiningUpgradeRules;
import com.teldavo.cultivation.cultivation.sect.SectConstructionService;
import com.teldavo.cultivation.inventory.RefiningMenu;
import com.teldavo.cultivation.network.AutoFillRefiningRecipePacket;
import com.teldavo.cultivation.network.ExecuteRefiningPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SetRefiningAutoRetryPacket;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.technology.MachineScreenLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * 炼器屏幕。
 * 左侧为配方列表（分类筛选 + 搜索），右侧为材料槽、血液槽、灵气条与开始炼制按钮。
 */
public class RefiningScreen extends ResponsiveMachineScreen<RefiningMenu> {

    // 界面配色
    private static final int SURFACE           = 0xFFF0F4F6;
    /**
     * Colors are ARGB, so the 0x55 alpha makes this wash and BTN_BG translucent over whatever the
     * panel drew beneath them.
     */
    private static final int PANEL_WASH        = 0x55D2DFE8;
    private static final int INK               = 0xFF2F4863;
    private static final int INK_SOFT          = 0xFF607385;
    private static final int ACCENT            = 0xFF5D8FB1;
    private static final int RIM               = 0xFF92ABBC;
    private static final int SELECTION         = 0xFFCCE0EF;
    private static final int BORDER_DARK       = 0xFFA4B8C7;
    private static final int QI_BAR_BG         = 0xFFB4C5D0;
    private static final int QI_BAR_FILL_TOP   = 0xFFAACDDC;
    private static final int QI_BAR_FILL_BOT   = 0xFF79A5BF;
    private static final int BTN_BG            = 0x55D2DFE8;
    private static final int BTN_BG_HOVER      = 0xFFDCEBF4;
    private static final int BTN_BG_DISABLED   = 0xFFC6D1D9;
    private static final int FILTER_INK        = 0xFF2F4863;
    private static final int FILTER_BG         = 0xFF637D90;
    private static final int FILTER_BG_ACTIVE  = 0xFF5D8FB1;
    private static final int FILTER_BG_HOVER   = 0xFF7896A9;
    private static final int FILTER_TEXT       = 0xFFF1F6FA;
    private static final int FILTER_TEXT_ACTIVE= 0xFFE0EFF8;
    /**
     * Base scale for chip and dropdown text. drawDropdownChipText goes below it, down to 0.42,
     * only when the label and arrow would not fit.
     */
    private static final float FILTER_TEXT_SCALE = 0.65f;

    /**
     * Each dropdown row is this tall, so the popup height is options × 10 + 2; for example, six
     * options need 62 px.
     */
    private static final int DROPDOWN_OPTION_H = 10;

    // 左侧配方面板
    private static final int RECIPE_PANEL_X   = 4;
    private static final int RECIPE_PANEL_Y   = 34;
    private static final int RECIPE_PANEL_W   = 86;
    /**
     * The panel height fixes how many rows fit: recipeVisibleCapacity computes (196 - 16) / 20 = 9
     * rows.
     */
    private static final int RECIPE_PANEL_H   = 196;
    private static final int RECIPE_ROW_H     = 20;
    /**
     * The scrollbar sits 3 px inside the panel's right edge, which puts its x at 4 + 86 - 4 - 3 =
     * 83 relative.
     */
    private static final int RECIPE_SCROLLBAR_W = 4;
    private static final int RECIPE_SCROLLBAR_PAD = 3;

    // 右侧面板
    private static final int DIVIDER_X    = 92;  // 左右分隔线 X（相对）
    private static final int RIGHT_X      = 96;  // 右侧面板左边界（相对）

    // 开始炼制按钮（右栏）
    private static final int START_BTN_X  = 200;  // 相对
    private static final int START_BTN_Y  = 32;   // 相对
    /**
     * isMouseOverStartButton uses the same size as the drawing code, so the clickable area matches
     * the drawn button and the progress bar that replaces it.
     */
    private static final int START_BTN_W  = 72;
    private static final int START_BTN_H  = 36;

    // 灵气进度条
    private static final int QI_BAR_X     = 100;
    /**
     * Fill width is QI_BAR_W × current/max, so each of the 170 pixels is about 0.6% of capacity.
     */
    private static final int QI_BAR_Y     = 120;
    private static final int QI_BAR_W     = 170;
    private static final int QI_BAR_H     = 8;

    // 自动补充 checkbox
    private static final int AUTORETRY_BOX_X = 100;
    /**
     * The checkbox hit area also extends across its label; see isMouseOverAutoRetryCheckbox.
     */
    private static final int AUTORETRY_BOX_Y = 132;
    private static final int AUTORETRY_BOX_SZ = 8;

    // 筛选行
    private static final int CATEGORY_X = RECIPE_PANEL_X;
    /**
     * CATEGORY_Y is 34 - 13 = 21, which puts the filter row 2 px above the recipe panel.
     */
    private static final int CATEGORY_Y = RECIPE_PANEL_Y - 13;
    private static final int CATEGORY_W = 36;
    private static final int CATEGORY_H = 11;
    /**
     * SEARCH_X = 4 + 36 + 2 = 42, and SEARCH_W = 4 + 86 - 42 = 48, so the search field ends flush
     * with the recipe panel's right edge.
     */
    private static final int SEARCH_X = CATEGORY_X + CATEGORY_W + 2;
    private static final int SEARCH_Y = CATEGORY_Y;
    private static final int SEARCH_W = RECIPE_PANEL_X + RECIPE_PANEL_W - SEARCH_X;
    private static final int SEARCH_H = CATEGORY_H;

    // 输入槽（右栏中部，3 列 × 2 行）
    private static final int INPUT_SLOT_X     = 100; // 相对
    /**
     * Input slots 0..5 are laid out row-major: slot i sits at column i % 3 and row i / 3, with an
     * 18 px pitch. The ghost hints and their hit tests use the same formula.
     */
    private static final int INPUT_SLOT_Y     = 32;  // 相对
    private static final int INPUT_SLOT_COLUMNS = 3;
    private static final int INPUT_SLOT_PITCH = 18;

    // 升阶说明图标
    private static final int HELP_ICON_X = 263;
    /**
     * These coordinates are relative because the icon is drawn in the label pass; the hit test
     * subtracts the screen origin before comparing.
     */
    private static final int HELP_ICON_Y = 21;
    private static final int HELP_ICON_SIZE = 9;

    // 升阶 ghost 提示
    /** 升阶石 ghost 槽位，-1 表示不显示。 */
    private int ghostSlotIndex = -1;
    /**
     * Input slot where the refined-gold alternative hint was drawn in the last label pass, or -1;
     * renderBloodTooltips reads it to show the material hint.
     */
    private int materialGhostSlot = -1;
    /** ghost 槽位的半透明遮罩、边框与缺口数字颜色。 */
    private static final int GHOST_WASH = 0x70495F72;
    private static final int GHOST_FRAME = 0xCC91C9EB;
    private static final int GHOST_DEFICIT_INK = 0xFFBFE7FF;

    // 配方列表滚动状态
    private int     recipeScrollOffset    = 0;
    /**
     * Set from a press on the scrollbar until release. It is cleared whenever the list or layout
     * changes (search edit, filter change, init, dropdown opening) so a stale drag stops moving
     * the list.
     */
    private boolean draggingRecipeScrollbar = false;
    /**
     * Distance from the thumb's top to the grab point, so the thumb does not jump under the
     * cursor. When the click landed on the track instead, it is half the thumb height.
     */
    private int     recipeScrollbarDragOffsetY = 0;

    // 搜索/筛选状态
    private RefiningRecipeCategory categoryFilter;
    /**
     * Recreated on every init; init copies the previous query into the new box.
     */
    private EditBox searchBox;
    /**
     * While open, the dropdown swallows scrolls and drags, and renderContent skips every tooltip.
     */
    private boolean categoryDropdownOpen = false;
    /**
     * Each entry is {x1, y1, x2, y2, optionIndex} in screen coordinates. The open dropdown
     * rebuilds the list on each draw, so clicks are tested against the last frame drawn.
     */
    private final List<int[]> categoryDropdownOptionRects = new ArrayList<>();
    /**
     * Outer popup rectangle including its 1 px border. It is null while closed and after opening
     * until the first draw; clicks inside it are swallowed.
     */
    private int[] categoryDropdownBounds;
    /** 当前 GUI 同步到的升阶规划（每次绘制标签层时重读，保证 ghost 跟随 deficit 变化）。 */
    private RefiningMenu.PendingUpgrade pendingUpgrade;

    public RefiningScreen(RefiningMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        // 适中的 GUI 尺寸：卡片整洁但不空旷。
        this.f_97726_ = 280;
        this.f_97727_ = 236;
        // 标题由 UnifiedPopupStyle.mainTitle 自行绘制；背包标签画在右栏。
        this.f_97728_ = 8;
        this.f_97729_ = 8;
        this.f_97730_ = 100;  // 右栏标签 X
        // Y 146 puts the inventory label between the divider line at y 142 and the inventory wash
        // that starts at y 155.
        this.f_97731_ = 146;  // 右栏背包标签 Y
    }

    /**
     * Runs on open and on resize. The body font is set first so the search box is built with it.
     * Dropdown and drag state are dropped because their stored screen coordinates belong to the
     * old origin.
     */
    @Override
    protected void m_7856_() {
        this.f_96547_ = UnifiedPopupStyle.bodyFont();
        // Read before super runs so the typed text survives the rebuild; on the first open it
        // starts empty.
        String previousQuery = searchBox == null ? "" : searchBox.m_94155_();
        super.m_7856_();
        categoryDropdownOpen = false;
        categoryDropdownOptionRects.clear();
        categoryDropdownBounds = null;
        draggingRecipeScrollbar = false;
        // The box is inset 2 px horizontally and 1 px vertically inside the search chip, which the
        // background pass paints as its frame.
        searchBox = new EditBox(f_96547_, f_97735_ + SEARCH_X + 2,
                f_97736_ + SEARCH_Y + 1, SEARCH_W - 4, SEARCH_H - 2,
                Component.m_237115_("screen.teldavo_cultivation.refining.search_hint"));
        searchBox.m_94182_(false);
        searchBox.m_94199_(64);
        searchBox.m_94202_(0xF1F6FA);
        searchBox.m_94205_(0xF1F6FA);
        searchBox.m_257771_(Component.m_237115_("screen.teldavo_cultivation.refining.search_hint"));
        searchBox.m_94144_(previousQuery);
        // Every edit resets the scroll to the top and ends any drag, because the filtered list
        // changes size and the old offset may point past it.
        searchBox.m_94151_(query -> {
            recipeScrollOffset = 0;
            draggingRecipeScrollbar = false;
        });
        m_142416_(searchBox);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // The null check covers a tick arriving before init has created the box.
        if (searchBox != null) searchBox.m_94120_();
    }

    // ---- 背景渲染 ----

    @Override
    protected void m_7286_(@NotNull GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        // Background pass: everything below is in absolute screen coordinates, so each relative
        // constant is offset by this origin.
        int x = f_97735_;
        int y = f_97736_;

        // 1) 外层主面板
        UnifiedPopupStyle.panel(gfx, x, y, f_97726_, f_97727_);

        // 2) 主标题
        UnifiedPopupStyle.mainTitle(gfx, f_96547_, f_96539_, x + 8, y + 6, 166);

        // 3) 分隔线：横向（标题下方）+ 右栏竖向
        gfx.m_280509_(x + 8, y + 18, x + f_97726_ - 8, y + 19, 0xFFC1D0DA);
        // Vertical divider at x 92 separating the recipe column from the right column; it runs
        // down to 6 px above the bottom.
        gfx.m_280509_(x + DIVIDER_X, y + 20, x + DIVIDER_X + 1,
                y + f_97727_ - 6, 0xFFC1D0DA);

        // 4) 左侧配方面板背景
        gfx.m_280509_(x + RECIPE_PANEL_X, y + RECIPE_PANEL_Y,
                x + RECIPE_PANEL_X + RECIPE_PANEL_W,
                y + RECIPE_PANEL_Y + RECIPE_PANEL_H, PANEL_WASH);

        // Only the chip is drawn here. The open popup is drawn later, in renderContent, at a
        // raised z so that it covers slots and items.
        renderCategoryFilter(gfx, x, y, mouseX, mouseY);

        boolean searchHover = mouseX >= x + SEARCH_X && mouseX < x + SEARCH_X + SEARCH_W
                && mouseY >= y + SEARCH_Y && mouseY < y + SEARCH_Y + SEARCH_H;
        // The search chip uses the filter chip's color rules: active while the box has focus,
        // lighter on hover, and the plain fill otherwise.
        int searchBg = searchBox != null && searchBox.m_93696_() ? FILTER_BG_ACTIVE
                : searchHover ? FILTER_BG_HOVER : FILTER_BG;
        gfx.m_280509_(x + SEARCH_X, y + SEARCH_Y, x + SEARCH_X + SEARCH_W,
                y + SEARCH_Y + SEARCH_H, FILTER_INK);
        gfx.m_280509_(x + SEARCH_X + 1, y + SEARCH_Y + 1,
                x + SEARCH_X + SEARCH_W - 1, y + SEARCH_Y + SEARCH_H - 1, searchBg);

        Component rankLine = Component.m_237110_(
                "screen.teldavo_cultivation.refining.tooltip.player_rank",
                f_97732_.getRefiningRank().displayName());
        int rankTextWidth = f_96547_.m_92852_(rankLine);
        // Shrinks the rank line to fit 96 px, but never below 0.60; for example, a 120 px line
        // gets 96/120 = 0.8. At the 0.60 floor the text is also cut to 160 raw px, which is 96 px
        // once scaled.
        float rankScale = rankTextWidth <= 96
                ? 1.0f
                : Math.max(0.60f, 96.0f / rankTextWidth);
        gfx.m_280168_().m_85836_();
        // The extra (1 - scale) × 4 px keeps smaller text near the row's middle; at 0.8 it moves
        // down by 0.8 px.
        gfx.m_280168_().m_252880_(x + RIGHT_X + 4,
                y + SEARCH_Y + 1 + (1.0f - rankScale) * 4.0f, 0.0f);
        gfx.m_280168_().m_85841_(rankScale, rankScale, 1.0f);
        gfx.m_280614_(f_96547_, rankScale <= 0.60f
                        ? Component.m_237113_(f_96547_.m_92834_(
                        rankLine.getString(), 160))
                        : rankLine,
                0, 0, INK, false);
        gfx.m_280168_().m_85849_();

        // 5) 输入槽位 3 列 × 2 行
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < INPUT_SLOT_COLUMNS; col++) {
                // Frames start 1 px up and left of each slot's item position, because the 18 px
                // frame surrounds the 16 px item area.
                int sx = x + INPUT_SLOT_X + col * INPUT_SLOT_PITCH - 1;
                int sy = y + INPUT_SLOT_Y + row * INPUT_SLOT_PITCH - 1;
                // 仅清爽的槽位边框
                CultivationReferenceStyle.slot(gfx, sx, sy, 18, 18, false);
            }
        }

        // 6) 分隔箭头 ⟶ 画器的"导气箭"
        int arrowX = x + 158;
        int arrowY = y + 43;
        // Draws a right-pointing triangle one column at a time. The height 10 - 2·dx gives 10, 8,
        // 6, 4, 2, and the break at dx 5 (height 0) means only five columns are drawn.
        for (int dx = 0; dx < 10; dx++) {
            int h = 10 - dx * 2;
            if (h <= 0) break;
            gfx.m_280509_(arrowX + dx, arrowY + (10 - h) / 2,
                    arrowX + dx + 1, arrowY + (10 + h) / 2, FILTER_BG_ACTIVE);
        }

        // 7) 输出槽
        int outX = x + 178 - 1;
        int outY = y + 41 - 1;
        CultivationReferenceStyle.slot(gfx, outX, outY, 18, 18, false);

        renderBloodRow(gfx, x, y);

        // 8) 灵气进度条
        renderQiBar(gfx, x, y);

        // 9) 自动补充 checkbox（在灵气条下方）
        renderAutoRetryCheckbox(gfx, x, y);

        // 10) 开始炼制按钮
        renderStartButton(gfx, x, y, mouseX, mouseY);

        // 11) 玩家背包区 + 热栏
        gfx.m_280509_(x + RIGHT_X, y + 142, x + f_97726_ - 6, y + 143,
                0xFFC1D0DA);
        // Translucent backs for the 3 × 9 main inventory (y 155–209) and the hotbar row (y
        // 214–232).
        gfx.m_280509_(x + RIGHT_X + 1, y + 155,
                x + f_97726_ - 5, y + 209, PANEL_WASH);
        gfx.m_280509_(x + RIGHT_X + 1, y + 214,
                x + f_97726_ - 5, y + 232, PANEL_WASH);

        // These frames are only visual. They sit at (98, 156) with an 18 px pitch and the hotbar
        // at y 216, and must be moved together with the menu's slot positions.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int sx = x + 98 + col * 18 - 1;
                int sy = y + 156 + row * 18 - 1;
                CultivationReferenceStyle.slot(gfx, sx, sy, 18, 18, false);
            }
        }
        for (int col = 0; col < 9; col++) {
            int sx = x + 98 + col * 18 - 1;
            int sy = y + 216 - 1;
            CultivationReferenceStyle.slot(gfx, sx, sy, 18, 18, false);
        }

        // Drawn last in this pass, so the automation panel's background covers what came before
        // it; its open state comes from the menu's automationPanel flag.
        CoreAutomationPanel.background(gfx, f_96547_, f_97735_, f_97736_,
                machineLayout, f_97732_.automation, f_97732_.automationPanel);
    }

    // 分类筛选框
    private void renderCategoryFilter(GuiGraphics gfx, int x, int y,
                                      int mouseX, int mouseY) {
        // The chip is a 1 px FILTER_INK border around a fill that shows, in priority order, open,
        // hovered or idle. The label reads "all" when no category filter is set.
        int bx = x + CATEGORY_X;
        int by = y + CATEGORY_Y;
        boolean hover = mouseX >= bx && mouseX < bx + CATEGORY_W
                && mouseY >= by && mouseY < by + CATEGORY_H;
        int bg = categoryDropdownOpen ? FILTER_BG_ACTIVE
                : hover ? FILTER_BG_HOVER : FILTER_BG;
        gfx.m_280509_(bx, by, bx + CATEGORY_W, by + CATEGORY_H, FILTER_INK);
        gfx.m_280509_(bx + 1, by + 1, bx + CATEGORY_W - 1,
                by + CATEGORY_H - 1, bg);
        Component label = categoryFilter == null
                ? Component.m_237115_("screen.teldavo_cultivation.refining.category.all")
                : categoryFilter.displayName();
        drawDropdownChipText(gfx, bx, by, CATEGORY_W, CATEGORY_H, label,
                categoryDropdownOpen ? FILTER_TEXT_ACTIVE : FILTER_TEXT);
    }

    /**
     * Centres the label plus a ▾ arrow in the chip. With raw widths 40 + 6 = 46, the scaled width
     * 46 × 0.65 ≈ 29.9 fits in 36 - 4 = 32 px, so the scale stays 0.65. A 60 px total would need
     * 39 px, so the scale becomes 32/60 ≈ 0.53.
     */
    private void drawDropdownChipText(GuiGraphics gfx, int x, int y,
                                      int width, int height,
                                      Component label, int color) {
        Component arrow = Component.m_237113_("▾");
        int rawLabelWidth = f_96547_.m_92852_(label);
        int rawArrowWidth = f_96547_.m_92852_(arrow);
        int rawTotalWidth = rawLabelWidth + rawArrowWidth;
        float scale = FILTER_TEXT_SCALE;
        // The rawTotalWidth > 0 guard keeps an empty label from dividing by zero.
        if (rawTotalWidth > 0 && rawTotalWidth * scale > width - 4) {
            scale = Math.max(0.42f, (width - 4f) / rawTotalWidth);
        }
        // Rounding up keeps the arrow from overlapping the last scaled pixel of the label.
        int labelWidth = (int) Math.ceil(rawLabelWidth * scale);
        int arrowWidth = (int) Math.ceil(rawArrowWidth * scale);
        int textX = x + (width - labelWidth - arrowWidth) / 2;
        // Centres about 6 px of text height; in the 11 px chip that gives a 2 px offset.
        int textY = y + (height - 6) / 2;
        drawScaled(gfx, label, textX, textY, color, scale);
        drawScaled(gfx, arrow, textX + labelWidth, textY, color, scale);
    }

    /**
     * Translates to (x, y) first and then scales, so the scale changes glyph size but keeps the
     * text anchored at its top-left. The pose is saved and restored so the caller's transform is
     * unchanged.
     */
    private void drawScaled(GuiGraphics gfx, Component text, int x, int y,
                            int color, float scale) {
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(x, y, 0.0f);
        gfx.m_280168_().m_85841_(scale, scale, 1.0f);
        gfx.m_280614_(f_96547_, text, 0, 0, color, false);
        gfx.m_280168_().m_85849_();
    }

    /**
     * Option 0 is "all", followed by each category in enum order, so option index = ordinal + 1.
     * categoryDropdownSelectedIndex and applyCategoryDropdownSelection both depend on this
     * mapping.
     */
    private List<Component> categoryDropdownOptions() {
        List<Component> options = new ArrayList<>();
        options.add(Component.m_237115_("screen.teldavo_cultivation.refining.category.all"));
        for (RefiningRecipeCategory category : RefiningRecipeCategory.values()) {
            options.add(category.displayName());
        }
        return options;
    }

    private int categoryDropdownSelectedIndex() {
        return categoryFilter == null
                ? 0
                : categoryFilter.ordinal() + 1;
    }

    /**
     * Draws the open popup and records the option rectangles and bounds that
     * handleCategoryDropdownClick tests. A click can only pick an option once at least one frame
     * has been drawn with the dropdown open.
     */
    private void renderCategoryDropdown(GuiGraphics gfx, int mouseX, int mouseY) {
        if (!categoryDropdownOpen) {
            return;
        }
        categoryDropdownOptionRects.clear();
        List<Component> options = categoryDropdownOptions();
        int popupWidth = CATEGORY_W;
        for (Component option : options) {
            // The popup is as wide as the widest scaled option plus 10 px of padding, and never
            // narrower than the 36 px chip.
            popupWidth = Math.max(popupWidth,
                    (int) Math.ceil(f_96547_.m_92852_(option) * FILTER_TEXT_SCALE) + 10);
        }
        int popupHeight = options.size() * DROPDOWN_OPTION_H + 2;
        int anchorX = f_97735_ + CATEGORY_X;
        int anchorY = f_97736_ + CATEGORY_Y;
        // The popup starts at the chip's left edge but moves left when needed to stay 4 px inside
        // the window's right edge, and is then held at least 4 px from the left.
        int popupX = Math.min(anchorX, f_96543_ - popupWidth - 4);
        popupX = Math.max(4, popupX);
        int popupY = anchorY + CATEGORY_H + 1;
        // Opens below the chip. If the popup's bottom would come within 4 px of the window bottom,
        // it flips to sit above the chip.
        if (popupY + popupHeight > f_96544_ - 4) {
            popupY = anchorY - popupHeight - 1;
        }
        categoryDropdownBounds = new int[]{
                popupX - 1, popupY - 1, popupX + popupWidth + 1,
                popupY + popupHeight + 1};
        gfx.m_280168_().m_85836_();
        // A z offset of 300 lifts the popup above slot items and labels drawn earlier in the
        // frame.
        gfx.m_280168_().m_252880_(0.0f, 0.0f, 300.0f);
        gfx.m_280509_(popupX - 1, popupY - 1, popupX + popupWidth + 1,
                popupY + popupHeight + 1, FILTER_INK);
        gfx.m_280509_(popupX, popupY, popupX + popupWidth,
                popupY + popupHeight, 0xFF5C7386);
        int optionY = popupY + 1;
        int selectedIndex = categoryDropdownSelectedIndex();
        for (int index = 0; index < options.size(); index++) {
            Component option = options.get(index);
            boolean hover = mouseX >= popupX && mouseX < popupX + popupWidth
                    && mouseY >= optionY && mouseY < optionY + DROPDOWN_OPTION_H;
            boolean selected = index == selectedIndex;
            // Hover outranks selection, so the row under the cursor always takes the strongest
            // fill.
            int bg = hover ? FILTER_BG_ACTIVE
                    : selected ? FILTER_BG_HOVER : 0xFF5C7386;
            gfx.m_280509_(popupX, optionY, popupX + popupWidth,
                    optionY + DROPDOWN_OPTION_H, bg);
            int color = hover || selected ? FILTER_TEXT_ACTIVE : FILTER_TEXT;
            int textWidth = (int) Math.ceil(f_96547_.m_92852_(option) * FILTER_TEXT_SCALE);
            drawScaled(gfx, option, popupX + (popupWidth - textWidth) / 2,
                    optionY + 2, color, FILTER_TEXT_SCALE);
            // rect[4] keeps the option index, which the click handler passes to
            // applyCategoryDropdownSelection.
            categoryDropdownOptionRects.add(new int[]{popupX, optionY,
                    popupX + popupWidth, optionY + DROPDOWN_OPTION_H, index});
            optionY += DROPDOWN_OPTION_H;
        }
        gfx.m_280168_().m_85849_();
    }

    // 灵气进度条
    private void renderQiBar(GuiGraphics gfx, int x, int y) {
        long current = f_97732_.getCurrentQi();
        // max is at least 1 so a machine with zero capacity does not divide by zero. pct is capped
        // at 1, so qi above max still draws a full bar. For example, 250 of 1000 fills 170 × 0.25
        // = 42 px.
        long max = Math.max(1L, f_97732_.getMaxQi());
        float pct = Math.min(1.0f, (float) current / max);
        int barX = x + QI_BAR_X;
        int barY = y + QI_BAR_Y;

        // 外框（带深色描边使进度条自成一体）
        gfx.m_280509_(barX - 1, barY - 1, barX + QI_BAR_W + 1,
                barY + QI_BAR_H + 1, RIM);
        gfx.m_280509_(barX, barY, barX + QI_BAR_W, barY + QI_BAR_H, QI_BAR_BG);

        // 填充色块（上下两色）
        int filled = (int) (QI_BAR_W * pct);
        // Two-tone fill split at QI_BAR_H / 2 = 4 px; nothing is drawn when the fill rounds down
        // to 0 px.
        if (filled > 0) {
            gfx.m_280509_(barX, barY, barX + filled, barY + QI_BAR_H / 2,
                    QI_BAR_FILL_TOP);
            gfx.m_280509_(barX, barY + QI_BAR_H / 2, barX + filled,
                    barY + QI_BAR_H, QI_BAR_FILL_BOT);
        }

        // 灵气数字
        String text = current + " / " + max;
        int textW = f_96547_.m_92895_(text);
        // The numbers are centred on the bar and start at barY - 1, so they lie over the bar
        // itself; the caption sits 9 px above it at 0.75 scale.
        gfx.m_280056_(f_96547_, text,
                barX + (QI_BAR_W - textW) / 2, barY - 1, INK, false);
        drawScaled(gfx, Component.m_237115_("screen.teldavo_cultivation.refining.qi_storage"),
                barX, barY - 9, INK, 0.75f);
    }

    // ---- 开始炼制按钮 ----

    /** 鼠标是否在开始按钮内。 */
    private boolean isMouseOverStartButton(int mouseX, int mouseY) {
        // Absolute screen coordinates with a half-open range, so the right and bottom edges are
        // outside the button.
        int bx = f_97735_ + START_BTN_X;
        int by = f_97736_ + START_BTN_Y;
        return mouseX >= bx && mouseX < bx + START_BTN_W
                && mouseY >= by && mouseY < by + START_BTN_H;
    }

    private void renderAutoRetryCheckbox(GuiGraphics gfx, int x, int y) {
        int bx = x + AUTORETRY_BOX_X;
        int by = y + AUTORETRY_BOX_Y;
        // One box serves two settings: when the menu shows refinement repeat it reflects the
        // repeat flag, otherwise the auto-retry flag. clickContent toggles whichever setting
        // matches.
        boolean checked = f_97732_.showsRefinementRepeat()
                ? f_97732_.isRepeatRefinementEnabled()
                : f_97732_.isAutoRetryEnabled();

        gfx.m_280509_(bx - 1, by - 1, bx + AUTORETRY_BOX_SZ + 1,
                by + AUTORETRY_BOX_SZ + 1, RIM);
        gfx.m_280509_(bx, by, bx + AUTORETRY_BOX_SZ, by + AUTORETRY_BOX_SZ,
                SURFACE);
        if (checked) {
            gfx.m_280509_(bx + 1, by + 1, bx + AUTORETRY_BOX_SZ - 1,
                    by + AUTORETRY_BOX_SZ - 1, SELECTION);
            // Three small dark rectangles form the tick mark inside the inner 6 × 6 area.
            gfx.m_280509_(bx + 1, by + 4, bx + 3, by + 6, 0xFF335B79);
            gfx.m_280509_(bx + 3, by + 5, bx + 5, by + 7, 0xFF335B79);
            gfx.m_280509_(bx + 5, by + 2, bx + 7, by + 5, 0xFF335B79);
        }
        Component label = repeatCheckboxLabel();
        gfx.m_280614_(f_96547_, label, bx + AUTORETRY_BOX_SZ + 4, by, INK, false);
    }

    /** 鼠标是否在自动补充 checkbox 附近（方框 + 文本均算命中）。 */
    private boolean isMouseOverAutoRetryCheckbox(int mouseX, int mouseY) {
        // The hit area covers the box, a 4 px gap and the label, with a 1 px margin on the left,
        // top and bottom. The label width is measured again each time because the label switches
        // between repeat and auto-retry.
        int bx = f_97735_ + AUTORETRY_BOX_X;
        int by = f_97736_ + AUTORETRY_BOX_Y;
        Component label = repeatCheckboxLabel();
        int labelW = f_96547_.m_92852_(label);
        int totalW = AUTORETRY_BOX_SZ + 4 + labelW;
        return mouseX >= bx - 1 && mouseX < bx + totalW
                && mouseY >= by - 1 && mouseY < by + AUTORETRY_BOX_SZ + 1;
    }

    private Component repeatCheckboxLabel() {
        return Component.m_237115_(f_97732_.showsRefinementRepeat()
                ? "refinement.teldavo_cultivation.repeat"
                : "screen.teldavo_cultivation.refining.auto_retry");
    }

    /**
     * 客户端判断开始按钮是否可用。
     */
    private boolean canCraftEffective() {
        // In equipment refinement no recipe is checked: the button needs a plan, at least 100 qi
        // and an empty slot 6. Otherwise the material-matched recipe must be usable at the current
        // profile and craftable at least once.
        if (f_97732_.isEquipmentRefinement()) {
            return f_97732_.refinementPlan() != null
                    && f_97732_.getCurrentQi() >= 100L
                    && f_97732_.m_38853_(6)
                    .m_7993_().m_41619_();
        }
        RefiningRecipe recipe = getEffectiveRecipe();
        if (recipe == null) return false;
        return f_97732_.canUseRecipeAtCurrentProfile(recipe)
                && f_97732_.countPossibleItemsForRecipe(recipe) > 0;
    }

    /**
     * The screen keeps no selected recipe; the effective recipe always comes from the menu's
     * material lookup. A click on a list row only asks the server to fill the materials.
     */
    private RefiningRecipe getEffectiveRecipe() {
        return f_97732_.findRecipeByMaterials();
    }

    /**
     * 渲染开始炼制按钮（或在 crafting 中渲染进度）。
     *
     * <ul>
     *   <li>未炼制：按钮标题 + 可炼数量（装备精炼时显示成功率）</li>
     *   <li>炼制中：按钮变为填充进度条 + 百分比</li>
     * </ul>
     */
    private void renderStartButton(GuiGraphics gfx, int x, int y, int mouseX, int mouseY) {
        int bx = x + START_BTN_X;
        int by = y + START_BTN_Y;

        // While crafting, the button turns into a progress bar. The total is at least 1 and pct is
        // capped at 1; for example, 30 of 120 ticks fills (72 - 2) × 0.25 = 17 px and shows "25
        // %".
        if (f_97732_.isCrafting()) {
            // ---- 炼制进度条 ----
            int ticks = f_97732_.getCraftingTicks();
            int total = Math.max(1, f_97732_.getCraftingTotalTicks());
            float pct = Math.min(1.0f, (float) ticks / total);

            gfx.m_280509_(bx, by,
                    bx + START_BTN_W, by + START_BTN_H, RIM);
            gfx.m_280509_(bx + 1, by + 1,
                    bx + START_BTN_W - 1, by + START_BTN_H - 1, QI_BAR_BG);

            int fillW = (int) ((START_BTN_W - 2) * pct);
            if (fillW > 0) {
                gfx.m_280509_(bx + 1, by + 1,
                        bx + 1 + fillW, by + 1 + (START_BTN_H - 2) / 2, QI_BAR_FILL_TOP);
                gfx.m_280509_(bx + 1, by + 1 + (START_BTN_H - 2) / 2,
                        bx + 1 + fillW, by + START_BTN_H - 1, QI_BAR_FILL_BOT);
            }

            Component line1 = Component.m_237115_(
                    "screen.teldavo_cultivation.refining.crafting");
            int pctInt = (int) (pct * 100);
            Component line2 = Component.m_237113_(pctInt + " %");
            int w1 = f_96547_.m_92852_(line1);
            int w2 = f_96547_.m_92852_(line2);
            gfx.m_280614_(f_96547_, line1,
                    bx + (START_BTN_W - w1) / 2, by + 8, INK, false);
            gfx.m_280614_(f_96547_, line2,
                    bx + (START_BTN_W - w2) / 2, by + 22, INK, false);
            // Returns early so the normal button and its labels are not drawn over the progress
            // bar.
            return;
        }

        // ---- 开始炼制按钮（多行文本，紧凑排版） ----
        boolean enabled = canCraftEffective();
        // Hover highlight only applies to an enabled button.
        boolean hover = enabled && isMouseOverStartButton(mouseX, mouseY);
        int bg = !enabled ? BTN_BG_DISABLED : (hover ? BTN_BG_HOVER : BTN_BG);
        UnifiedPopupStyle.button(gfx, f_96547_, bx, by, START_BTN_W, START_BTN_H,
                Component.m_237119_(), enabled, false, hover, 1.0f);

        Component line1 = Component.m_237115_(
                "screen.teldavo_cultivation.refining.start_btn");
        RefiningRecipe recipe = getEffectiveRecipe();
        if (recipe != null && recipe.isUpgradeRecipe()) {
            line1 = Component.m_237115_("refining1595.upgrade");
        }
        int possible = recipe == null ? 0
                : f_97732_.countPossibleItemsForRecipe(recipe);
        if (possible > 1) {
            line1 = Component.m_237115_(
                    "screen.teldavo_cultivation.refining.batch_start");
        }
        Component line2 = Component.m_237110_(
                "screen.teldavo_cultivation.refining.craft_count", possible);
        if (f_97732_.isEquipmentRefinement()) {
            line1 = Component.m_237115_("refinement.teldavo_cultivation.start");
            RefinementPlan plan = f_97732_.refinementPlan();
            line2 = Component.m_237113_(plan == null ? "—" : formatPercent(plan.chance()));
        }
        int color = enabled ? INK : 0xFF6B8295;
        int w1 = f_96547_.m_92852_(line1);
        int w2 = f_96547_.m_92852_(line2);
        float fit = Math.min(1.0f, (START_BTN_W - 6) / (float) Math.max(1, w1));
        drawScaled(gfx, line1, bx + (START_BTN_W - (int) (w1 * fit)) / 2,
                by + 8, color, fit);
        gfx.m_280614_(f_96547_, line2, bx + (START_BTN_W - w2) / 2,
                by + 22, color, false);
    }

    // ---- 左侧配方列表 ----

    /** 标签层：背包标题、配方列表行、滚动条与升阶提示（坐标相对于界面左上角）。 */
    @Override
    protected void m_280003_(@NotNull GuiGraphics gfx, int mouseX, int mouseY) {
        // Label pass coordinates are relative to the screen origin, so the recipe rows use the
        // panel constants directly.
        gfx.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, INK, false);
        List<RefiningRecipe> recipes = visibleRecipes();
        RefiningRecipe matchedByMaterials = getEffectiveRecipe();
        // Clamping first keeps recipeScrollOffset + visibleIndex inside the list after a search or
        // filter has shortened it.
        clampRecipeScroll(recipes.size());
        int visibleRows = visibleRecipeRows(recipes.size());
        // Rows end 2 px before the scrollbar when one is shown, and 4 px before the panel edge
        // otherwise.
        int rowRight = recipeRowRight(recipes.size());
        for (int visibleIndex = 0; visibleIndex < visibleRows; visibleIndex++) {
            RefiningRecipe recipe = recipes.get(recipeScrollOffset + visibleIndex);
            int rx = RECIPE_PANEL_X + 2;
            // Row i starts at y = 34 + 2 + 20·i, so the ninth row (i = 8) starts at 196.
            int ry = RECIPE_PANEL_Y + 2 + visibleIndex * RECIPE_ROW_H;
            // 当前材料匹配到的配方高亮；境界/知识不足的配方显示锁
            boolean highlighted = matchedByMaterials != null
                    && matchedByMaterials.id().equals(recipe.id());
            boolean locked = !f_97732_.canUseRecipeAtCurrentProfile(recipe);
            if (highlighted) {
                gfx.m_280509_(rx - 1, ry - 1, rowRight, ry + RECIPE_ROW_H - 1, SELECTION);
            }
            gfx.m_280480_(new ItemStack(recipe.iconItem()), rx, ry);
            int color = locked ? 0xFF688397 : highlighted ? INK : INK_SOFT;
            // Leaves 18 px for the icon and gap plus 1 px, or 28 px when a lock needs space.
            // Without a scrollbar, rowRight = 86 and rx = 6, giving 61 px for the name; with one,
            // rowRight = 81, giving 56, or 46 when locked.
            String name = f_96547_.m_92834_(recipe.displayName().getString(),
                    Math.max(1, rowRight - rx - (locked ? 28 : 19)));
            gfx.m_280056_(f_96547_, name, rx + 18, ry + 4, color, false);
            if (locked) {
                // The 6 px wide lock sits 8 px inside the row's right edge.
                renderRecipeLock(gfx, rowRight - 8, ry + 3);
            }
        }
        renderRecipeScrollbar(gfx, recipes.size());
        // pendingUpgrade is refreshed once per label pass; both ghost renderers and the hint
        // tooltips read this copy.
        this.pendingUpgrade = f_97732_.pendingUpgrade();
        // Must run before renderMaterialAlternative, which places its hint relative to the
        // ghostSlotIndex set here.
        renderUpgradeGhostHint(gfx);
        renderMaterialAlternative(gfx);
        renderUpgradeHelpIcon(gfx, mouseX, mouseY);
    }

    // ============================================================
    // 升阶 ghost 槽位 + 帮助图标
    //
    // ghost 槽位：当存在 {@link RefiningMenu#pendingUpgrade} 且 deficit>0 时，在空的输入槽上
    // 半透明显示升阶石图标，提示玩家把缺的石料放到这里；输入槽全满时只画边框。
    // 角标数字 = 距达到规划份数还缺多少个升阶石。
    //
    // 帮助图标：界面右上角一个小"?"，悬停时 tooltip 显示：
    //   - 各目标阶所需升阶石与数量
    //   - 成功率速览
    //   - 失败保留说明
    // ============================================================

    /** 渲染 ghost 槽位（仅在规划存在 + deficit>0 + 非炼制中时）。 */
    private void renderUpgradeGhostHint(GuiGraphics gfx) {
        // 每帧重置
        ghostSlotIndex = -1;

        // No hint is shown without a plan, with nothing missing, or while crafting; ghostSlotIndex
        // stays -1 so the ghost tooltip cannot trigger.
        RefiningMenu.PendingUpgrade pending = this.pendingUpgrade;
        if (pending == null || pending.deficit() <= 0 || f_97732_.isCrafting()) return;

        // 优先选同一行相邻两格都空的位置，否则取第一颗空输入槽
        int target = firstEmptyInputSlot();
        for (int idx = 0; idx < 5; idx++) {
            if (idx % INPUT_SLOT_COLUMNS < INPUT_SLOT_COLUMNS - 1
                    && f_97732_.m_38853_(idx).m_7993_().m_41619_()
                    && f_97732_.m_38853_(idx + 1).m_7993_().m_41619_()) {
                target = idx;
                break;
            }
        }
        // When all six slots are occupied, no ghost item is drawn; only the frame and the deficit
        // count go on slot 5, the last one.
        boolean drawGhostItem = target >= 0;
        if (!drawGhostItem) {
            target = 5;
        }
        this.ghostSlotIndex = target;

        int gx = INPUT_SLOT_X + (target % INPUT_SLOT_COLUMNS) * INPUT_SLOT_PITCH;
        int gy = INPUT_SLOT_Y + (target / INPUT_SLOT_COLUMNS) * INPUT_SLOT_PITCH;

        if (drawGhostItem) {
            // The ghost item is drawn at normal depth, and the wash and frame drawn at z 260 below
            // cover it.
            gfx.m_280203_(new ItemStack(pending.stone()), gx, gy);
        }
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(0.0f, 0.0f, 260.0f);
        if (drawGhostItem) {
            gfx.m_280509_(gx, gy, gx + 16, gy + 16,
                    GHOST_WASH);
        }
        // Four 1 px edges make up the frame, so a real item in the slot stays visible through the
        // middle.
        gfx.m_280509_(gx, gy, gx + 16, gy + 1,
                GHOST_FRAME);
        gfx.m_280509_(gx, gy + 15, gx + 16, gy + 16,
                GHOST_FRAME);
        gfx.m_280509_(gx, gy + 1, gx + 1, gy + 15,
                GHOST_FRAME);
        gfx.m_280509_(gx + 15, gy + 1, gx + 16, gy + 15,
                GHOST_FRAME);
        String deficit = Integer.toString(pending.deficit());
        // Over a real stack the count goes at the top-left, away from the stack's own bottom-right
        // count; over the ghost item it is right-aligned at the bottom like a stack count.
        if (!drawGhostItem) {
            gfx.m_280056_(
                    f_96547_, deficit,
                    gx + 1, gy - 1, GHOST_DEFICIT_INK, true);
        } else {
            gfx.m_280056_(
                    f_96547_, deficit,
                    gx + 17 - f_96547_.m_92895_(deficit), gy + 9, GHOST_DEFICIT_INK, true);
        }
        gfx.m_280168_().m_85849_();
    }

    /** 第一颗空的 IO 槽位（仅 6 颗：0..5），返回 -1 表示全占。 */
    private int firstEmptyInputSlot() {
        // Reads the io container directly, not menu slots, and checks only indices 0..5.
        for (int i = 0; i < 6; i++) {
            if (f_97732_.getIoContainer().m_8020_(i).m_41619_()) return i;
        }
        return -1;
    }

    /** 渲染界面右上角的升阶说明入口。 */
    private void renderUpgradeHelpIcon(GuiGraphics gfx, int mouseX, int mouseY) {
        // Drawn in relative coordinates in the label pass; hover switches the border, fill and
        // text to the active palette.
        boolean hovered = isMouseOverHelpIcon(mouseX, mouseY);
        int edge = hovered ? 0xFF447696 : BORDER_DARK;
        int fill = hovered ? FILTER_BG_ACTIVE : BTN_BG;
        int ink = hovered ? FILTER_TEXT_ACTIVE : INK;
        gfx.m_280509_(HELP_ICON_X, HELP_ICON_Y,
                HELP_ICON_X + HELP_ICON_SIZE,
                HELP_ICON_Y + HELP_ICON_SIZE, edge);
        gfx.m_280509_(HELP_ICON_X + 1, HELP_ICON_Y + 1,
                HELP_ICON_X + HELP_ICON_SIZE - 1,
                HELP_ICON_Y + HELP_ICON_SIZE - 1, fill);
        Component glyph = Component.m_237115_(
                "screen.teldavo_cultivation.identity_draw.help_icon");
        gfx.m_280614_(f_96547_, glyph,
                HELP_ICON_X + (HELP_ICON_SIZE - f_96547_.m_92852_(glyph)) / 2,
                HELP_ICON_Y + 1, ink, false);
    }

    private boolean isMouseOverHelpIcon(int mouseX, int mouseY) {
        // Converts to relative coordinates because HELP_ICON_X and HELP_ICON_Y are relative.
        int relX = mouseX - f_97735_;
        int relY = mouseY - f_97736_;
        return relX >= HELP_ICON_X && relX < HELP_ICON_X + HELP_ICON_SIZE
                && relY >= HELP_ICON_Y && relY < HELP_ICON_Y + HELP_ICON_SIZE;
    }

    /** 鼠标是否落在 ghost 槽位矩形（用于 Tooltip 触发）。 */
    private boolean isMouseOverGhostSlot(int mouseX, int mouseY) {
        // Uses the index stored by the last label pass, converted to absolute coordinates; -1
        // means no ghost is shown.
        if (ghostSlotIndex < 0) return false;
        int gx = f_97735_ + INPUT_SLOT_X + (ghostSlotIndex % INPUT_SLOT_COLUMNS) * INPUT_SLOT_PITCH;
        int gy = f_97736_ + INPUT_SLOT_Y + (ghostSlotIndex / INPUT_SLOT_COLUMNS) * INPUT_SLOT_PITCH;
        return mouseX >= gx && mouseX < gx + 16
                && mouseY >= gy && mouseY < gy + 16;
    }

    /** 帮助 Tooltip 文本：教程与不变量。 */
    private List<Component> upgradeHelpTooltip() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_("screen.teldavo_cultivation.refining.upgrade_help.title")
                .m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237115_("screen.teldavo_cultivation.refining.upgrade_help.method")
                .m_130940_(ChatFormatting.GRAY));
        // One cost row per tier except LOW, each giving the tier, the upgrade stone, the number of
        // stones and the base success chance.
        for (ItemTier tier : ItemTier.values()) {
            if (tier == ItemTier.LOW) continue;
            lines.add(Component.m_237110_(
                            "screen.teldavo_cultivation.refining.upgrade_help.cost_row",
                            tier.displayName(),
                            ArtifactUpgradeRegistry.stoneForTarget(tier).m_41466_(),
                            ArtifactUpgradeRegistry.stoneCostForTarget(tier),
                            formatPercent(RefiningUpgradeRules.baseSuccessChance(tier)))
                    .m_130940_(ChatFormatting.WHITE));
        }
        lines.add(Component.m_237115_("screen.teldavo_cultivation.refining.upgrade_help.no_qi")
                .m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_(
                        "screen.teldavo_cultivation.refining.tooltip.upgrade_failure_preserves")
                .m_130940_(ChatFormatting.YELLOW));
        return lines;
    }

    private void renderUpgradeHintTooltips(GuiGraphics gfx, int mouseX, int mouseY) {
        // The help icon tooltip takes priority. The ghost tooltip needs a positive deficit and the
        // cursor on the ghost slot.
        if (isMouseOverHelpIcon(mouseX, mouseY)) {
            gfx.m_280666_(f_96541_.f_91062_, upgradeHelpTooltip(), mouseX, mouseY);
            return;
        }
        RefiningMenu.PendingUpgrade pending = this.pendingUpgrade;
        if (pending == null || pending.deficit() <= 0) return;
        if (!isMouseOverGhostSlot(mouseX, mouseY)) return;
        gfx.m_280557_(f_96541_.f_91062_,
                Component.m_237110_("screen.teldavo_cultivation.refining.upgrade_help.missing",
                        pending.stone().m_41466_(), pending.deficit()),
                mouseX, mouseY);
    }

    /**
     * A 6 × 8 padlock: a shackle across the top rows, a solid body from y + 3 to y + 7, and a
     * keyhole cut back out in the SURFACE color.
     */
    private static void renderRecipeLock(GuiGraphics gfx, int x, int y) {
        int color = 0xFF688397;
        gfx.m_280509_(x + 1, y, x + 5, y + 1, color);
        gfx.m_280509_(x, y + 1, x + 1, y + 4, color);
        gfx.m_280509_(x + 5, y + 1, x + 6, y + 4, color);
        gfx.m_280509_(x, y + 3, x + 6, y + 8, color);
        gfx.m_280509_(x + 2, y + 5, x + 4, y + 7, SURFACE);
    }

    private void renderHoveredRecipeTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        // The visible list is rebuilt so the hovered index matches the rows drawn under the same
        // search and filter.
        List<RefiningRecipe> recipes = visibleRecipes();
        int recipeIndex = recipeIndexAt(mouseX, mouseY, recipes.size());
        if (recipeIndex < 0) return;
        renderRecipeTooltip(gfx, recipes.get(recipeIndex), mouseX, mouseY);
    }

    private void renderRecipeTooltip(GuiGraphics gfx, RefiningRecipe recipe,
                                     int mouseX, int mouseY) {
        List<Component> lines = new ArrayList<>();
        // ---- 标题 ----
        lines.add(recipe.displayName().m_6881_().m_130940_(ChatFormatting.GOLD));
        // ---- 材料清单 ----
        lines.add(Component.m_237115_(
                "screen.teldavo_cultivation.refining.tooltip.ingredients")
                .m_130940_(ChatFormatting.GRAY));
        for (RefiningRecipe.IngredientEntry ing : recipe.ingredientList()) {
            lines.add(Component.m_237113_("  · ")
                    .m_7220_(ing.item().m_41466_().m_6881_())
                    .m_7220_(Component.m_237113_(" × " + ing.count()))
                    .m_130940_(ChatFormatting.WHITE));
        }
        // ---- 灵气消耗 ----
        lines.add(Component.m_237110_(
                "screen.teldavo_cultivation.refining.tooltip.qi_per_item",
                recipe.qiCostPerItem())
                .m_130940_(ChatFormatting.AQUA));
        // 炼器等级与难度
        lines.add(Component.m_237110_(
                "screen.teldavo_cultivation.refining.tooltip.player_rank",
                f_97732_.getRefiningRank().displayName())
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237110_(
                "screen.teldavo_cultivation.refining.tooltip.required_rank",
                recipe.requiredRefiningRank().displayName())
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237110_(
                "screen.teldavo_cultivation.refining.tooltip.difficulty",
                recipe.difficulty())
                .m_130940_(ChatFormatting.GRAY));
        // Shown only when the recipe declares a max tier, and then as the effective max for the
        // player's current rank.
        if (recipe.maxResultTier() != null) {
            lines.add(Component.m_237110_(
                            "screen.teldavo_cultivation.refining.tooltip.max_tier",
                            recipe.effectiveMaxResultTier(f_97732_.getRefiningRank())
                                    .displayName())
                    .m_130940_(ChatFormatting.GRAY));
        }
        lines.add(Component.m_237110_(
                        "screen.teldavo_cultivation.refining.tooltip.duration",
                        formatSeconds(recipe.durationTicks()))
                .m_130940_(ChatFormatting.GRAY));
        if (recipe.isUpgradeRecipe() && recipe.upgradeTargetTier() != null) {
            lines.add(Component.m_237110_(
                            "screen.teldavo_cultivation.refining.tooltip.upgrade_target",
                            recipe.upgradeTargetItem().m_41466_(),
                            recipe.upgradeTargetTier().displayName())
                    .m_130940_(ChatFormatting.GOLD));
            lines.add(Component.m_237115_(
                            "screen.teldavo_cultivation.refining.tooltip.upgrade_failure_preserves")
                    .m_130940_(ChatFormatting.YELLOW));
        }
        // Chances come from the player's rank and tier-up chance, so the same recipe can show
        // different numbers to different players.
        RefiningOutcomeProfile profile = RefiningOutcomeProfile.forRecipe(
                recipe, f_97732_.getRefiningRank(), f_97732_.getRefiningTierUpChance());
        lines.add(Component.m_237110_(
                        "screen.teldavo_cultivation.refining.tooltip.success_chance",
                        formatPercent(profile.successChance()))
                .m_130940_(ChatFormatting.GREEN));
        // Chances of 1e-6 or less are hidden, so rounding-level values do not print as "0.0%".
        if (profile.failureChance() > 1.0E-6) {
            lines.add(Component.m_237110_(
                            "screen.teldavo_cultivation.refining.tooltip.failure_chance",
                            formatPercent(profile.failureChance()))
                    .m_130940_(ChatFormatting.RED));
        }
        lines.add(Component.m_237115_(
                "screen.teldavo_cultivation.refining.tooltip.outputs")
                .m_130940_(ChatFormatting.GRAY));
        // Lists only the output tiers the profile gives a visible chance.
        for (Map.Entry<ItemTier, Item> entry : recipe.outputs().entrySet()) {
            ItemTier tier = entry.getKey();
            double chance = profile.chanceFor(tier);
            if (chance > 1.0E-6) {
                lines.add(Component.m_237110_(
                                "screen.teldavo_cultivation.refining.tooltip.tier_chance",
                                tier.displayName(), formatPercent(chance))
                        .m_130940_(ChatFormatting.WHITE));
            }
        }
        if (!f_97732_.canUseRecipeAtCurrentRank(recipe)) {
            lines.add(Component.m_237110_(
                            "screen.teldavo_cultivation.refining.tooltip.locked_rank",
                            recipe.requiredRefiningRank().displayName())
                    .m_130940_(ChatFormatting.RED));
        }
        // Sect construction core recipes show the construction unlock line instead of the scroll
        // hint; the knowledge lines appear only when the recipe names a knowledge id.
        if (!f_97732_.hasKnowledgeForRecipe(recipe)
                && SectConstructionService.coreRecipe(recipe)) {
            lines.add(Component.m_237115_("sect_construction.tooltip_unlock")
                    .m_130940_(ChatFormatting.RED));
        } else if (!f_97732_.hasKnowledgeForRecipe(recipe) && recipe.knowledgeId() != null) {
            lines.add(Component.m_237110_(
                            "screen.teldavo_cultivation.refining.tooltip.locked_knowledge",
                            Component.m_237115_(RefiningKnowledgeService
                                    .scrollTranslationKey(recipe.knowledgeId())))
                    .m_130940_(ChatFormatting.RED));
            lines.add(Component.m_237115_(
                            "screen.teldavo_cultivation.refining.tooltip.knowledge_source")
                    .m_130940_(ChatFormatting.GRAY));
        }

        gfx.m_280666_(f_96541_.f_91062_, lines, mouseX, mouseY);
    }

    private static String formatPercent(double chance) {
        // 0.875 becomes "87.5%". Locale.ROOT keeps a dot as the decimal separator in every client
        // language.
        return String.format(Locale.ROOT, "%.1f%%", chance * 100.0);
    }

    private static String formatSeconds(int ticks) {
        // At 20 ticks per second, 50 ticks becomes "2.5".
        return String.format(Locale.ROOT, "%.1f", ticks / 20.0);
    }

    // ---- 交互 ----

    @Override
    protected boolean clickContent(double mouseX, double mouseY, int button) {
        // Handlers run in a fixed priority, and the first match consumes the click: automation
        // tab, automation toggle, blood buttons, equipment start, dropdown, checkbox, scrollbar,
        // recipe rows, normal start. Anything left goes to the superclass.
        if (button == 0 && CoreAutomationPanel.tabHit(mouseX, mouseY, f_97735_, f_97736_)) {
            // Toggling the panel re-lays out the screen and drops drag, dropdown and search focus
            // state tied to the old layout.
            f_97732_.automationPanel = !f_97732_.automationPanel;
            relayout();
            draggingRecipeScrollbar = false;
            categoryDropdownOpen = false;
            searchBox.m_93692_(false);
            return true;
        }
        if (f_97732_.automationPanel && button == 0
                && CoreAutomationPanel.toggleHit(mouseX, mouseY, f_97735_, f_97736_)) {
            // Sends menu button id 261 directly, without the click sound that furnaceAction plays.
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 261);
            return true;
        }
        int rx = (int) mouseX - f_97735_;
        int ry = (int) mouseY - f_97736_;
        // These ranges match the two 27 × 16 buttons that renderBloodRow draws at x 160 and x 191,
        // y 84.
        if (button == 0 && ry >= 84 && ry < 100) {
            if (rx >= 160 && rx < 187) { furnaceAction(11); return true; }
            if (rx >= 191 && rx < 218) { furnaceAction(12); return true; }
        }
        // In equipment refinement every left click on the start button is consumed, even when it
        // cannot start, so the recipe path below never sees it.
        if (f_97732_.isEquipmentRefinement() && button == 0
                && isMouseOverStartButton((int) mouseX, (int) mouseY)) {
            if (canCraftEffective() && !f_97732_.isCrafting()) {
                furnaceAction(13);
            }
            return true;
        }
        // Runs before the later handlers. While the dropdown is open, clicks inside the popup stay
        // there; a click outside closes it and then continues to the handlers below.
        if (handleCategoryDropdownClick(mouseX, mouseY, button)) return true;
        // 自动补充 checkbox 切换
        if (button == 0 && isMouseOverAutoRetryCheckbox((int) mouseX, (int) mouseY)) {
            playClick();
            if (f_97732_.showsRefinementRepeat()) {
                // Repeat is switched through menu button 15 or 14, chosen by the current state.
                furnaceAction(f_97732_.isRepeatRefinementEnabled() ? 15 : 14);
                return true;
            }
            // The new value is the negation of the menu's current flag. The checkbox shows it only
            // once the menu reports the changed flag.
            boolean newState = !f_97732_.isAutoRetryEnabled();
            ModNetwork.CHANNEL.sendToServer(new SetRefiningAutoRetryPacket(newState));
            return true;
        }
        // 配方列表左键 — 自动填材料
        List<RefiningRecipe> recipes = visibleRecipes();
        // Tested before the rows, so a press in the widened scrollbar strip starts a drag instead
        // of selecting a row.
        if (button == 0 && isMouseOverRecipeScrollbar(mouseX, mouseY, recipes.size())) {
            beginRecipeScrollbarDrag(mouseY, recipes.size());
            playClick();
            return true;
        }
        int recipeIndex = recipeIndexAt(mouseX, mouseY, recipes.size());
        if (button == 0 && recipeIndex >= 0) {
            playClick();
            RefiningRecipe recipe = recipes.get(recipeIndex);
            // A locked recipe still plays the click and consumes it, but no auto-fill request is
            // sent.
            if (!f_97732_.canUseRecipeAtCurrentProfile(recipe)) return true;
            // 请求服务端自动填充材料
            ModNetwork.CHANNEL.sendToServer(new AutoFillRefiningRecipePacket(recipe.id()));
            return true;
        }
        // 开始炼制
        if (button == 0 && isMouseOverStartButton((int) mouseX, (int) mouseY)
                && !f_97732_.isCrafting()) {
            if (canCraftEffective()) {
                RefiningRecipe recipe = getEffectiveRecipe();
                if (recipe != null) {
                    ModNetwork.CHANNEL.sendToServer(new ExecuteRefiningPacket(recipe.id()));
                    playClick();
                }
            }
            return true;
        }
        return super.clickContent(mouseX, mouseY, button);
    }

    @Override
    protected boolean scrollContent(double mouseX, double mouseY, double delta) {
        // An open dropdown eats the scroll so the list does not move under the popup.
        if (categoryDropdownOpen) return true;
        List<RefiningRecipe> recipes = visibleRecipes();
        // Scrolls only over the recipe panel and only when the offset actually changed; otherwise
        // the event goes to the superclass.
        if (isMouseOverRecipePanel(mouseX, mouseY) && scrollRecipes(delta, recipes.size())) return true;
        return super.scrollContent(mouseX, mouseY, delta);
    }

    @Override
    protected boolean dragContent(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (categoryDropdownOpen) return true;
        if (draggingRecipeScrollbar) {
            // Recomputed from the live visible list so the offset follows any filter change made
            // during the drag.
            updateRecipeScrollFromScrollbar(mouseY, visibleRecipes().size());
            return true;
        }
        return super.dragContent(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    protected boolean releaseContent(double mouseX, double mouseY, int button) {
        // Release ends the drag and is consumed only if a drag was active.
        if (draggingRecipeScrollbar) { draggingRecipeScrollbar = false; return true; }
        return super.releaseContent(mouseX, mouseY, button);
    }

    // ---- 配方滚动条 ----

    private int recipeVisibleCapacity() { return Math.max(1, (RECIPE_PANEL_H - 16) / RECIPE_ROW_H); }

    /**
     * With 9 fitting rows, 12 recipes and offset 3 give min(9, 9) = 9 rows, and an offset past the
     * end gives 0.
     */
    private int visibleRecipeRows(int recipeCount) {
        return Math.min(recipeVisibleCapacity(), Math.max(0, recipeCount - recipeScrollOffset));
    }

    /**
     * 12 recipes give a max offset of 12 - 9 = 3; 9 or fewer give 0, meaning no scrolling.
     */
    private int maxRecipeScrollOffset(int recipeCount) {
        return Math.max(0, recipeCount - recipeVisibleCapacity());
    }

    private void clampRecipeScroll(int recipeCount) {
        int maxOffset = maxRecipeScrollOffset(recipeCount);
        recipeScrollOffset = Math.max(0, Math.min(recipeScrollOffset, maxOffset));
    }

    private boolean hasRecipeScrollbar(int recipeCount) {
        // The scrollbar appears only when there are more recipes than the 9 rows that fit.
        return recipeCount > recipeVisibleCapacity();
    }

    private int recipeScrollbarX() {
        return RECIPE_PANEL_X + RECIPE_PANEL_W - RECIPE_SCROLLBAR_W - RECIPE_SCROLLBAR_PAD;
    }

    private int recipeScrollbarTop() { return RECIPE_PANEL_Y + 2; }

    /**
     * The track runs from y 36 to y 228, which makes it 192 px high.
     */
    private int recipeScrollbarBottom() {
        return RECIPE_PANEL_Y + RECIPE_PANEL_H - 2;
    }

    /**
     * Thumb height is the visible share of the track, at least 18 px: 12 recipes give 192 × 9 / 12
     * = 144, while 200 recipes would give 8, so the thumb stays at 18.
     */
    private int recipeScrollbarThumbH(int recipeCount) {
        int trackH = recipeScrollbarBottom() - recipeScrollbarTop();
        return Math.max(18, (trackH * recipeVisibleCapacity()) / Math.max(1, recipeCount));
    }

    /**
     * The thumb moves linearly over the free track: with 12 recipes at offset 3, y = 36 + (192 -
     * 144) × 3 / 3 = 84, which is the bottom.
     */
    private int recipeScrollbarThumbY(int recipeCount) {
        int maxOffset = maxRecipeScrollOffset(recipeCount);
        if (maxOffset <= 0) return recipeScrollbarTop();
        int trackH = recipeScrollbarBottom() - recipeScrollbarTop();
        int thumbH = recipeScrollbarThumbH(recipeCount);
        return recipeScrollbarTop() + ((trackH - thumbH) * recipeScrollOffset) / maxOffset;
    }

    private int recipeRowRight(int recipeCount) {
        // Rows are shortened so the scrollbar and a 2 px gap fit to their right; recipeIndexAt
        // uses the same edge.
        if (hasRecipeScrollbar(recipeCount)) return recipeScrollbarX() - 2;
        return RECIPE_PANEL_X + RECIPE_PANEL_W - 4;
    }

    private void renderRecipeScrollbar(GuiGraphics gfx, int recipeCount) {
        if (!hasRecipeScrollbar(recipeCount)) return;
        int x = recipeScrollbarX();
        int top = recipeScrollbarTop();
        int bottom = recipeScrollbarBottom();
        int thumbY = recipeScrollbarThumbY(recipeCount);
        int thumbH = recipeScrollbarThumbH(recipeCount);
        gfx.m_280509_(x, top, x + RECIPE_SCROLLBAR_W, bottom, 0xFF9AAFBF);
        gfx.m_280509_(x + 1, top + 1, x + RECIPE_SCROLLBAR_W - 1, bottom - 1, 0xFFD8E3EB);
        gfx.m_280509_(x, thumbY, x + RECIPE_SCROLLBAR_W, thumbY + thumbH, FILTER_BG_ACTIVE);
        gfx.m_280509_(x + 1, thumbY + 1, x + RECIPE_SCROLLBAR_W - 1, thumbY + thumbH - 1, 0xFFB7D4E7);
    }

    /**
     * Absolute half-open test over the whole panel, including the scrollbar strip.
     */
    private boolean isMouseOverRecipePanel(double mouseX, double mouseY) {
        int x1 = f_97735_ + RECIPE_PANEL_X;
        int y1 = f_97736_ + RECIPE_PANEL_Y;
        return mouseX >= x1 && mouseX < x1 + RECIPE_PANEL_W
                && mouseY >= y1 && mouseY < y1 + RECIPE_PANEL_H;
    }

    /**
     * The hit strip is 1 px wider than the bar on each side and covers the whole track, not just
     * the thumb.
     */
    private boolean isMouseOverRecipeScrollbar(double mouseX, double mouseY, int recipeCount) {
        if (!hasRecipeScrollbar(recipeCount)) return false;
        int x = f_97735_ + recipeScrollbarX();
        int top = f_97736_ + recipeScrollbarTop();
        int bottom = f_97736_ + recipeScrollbarBottom();
        return mouseX >= x - 1 && mouseX < x + RECIPE_SCROLLBAR_W + 1 && mouseY >= top && mouseY < bottom;
    }

    /**
     * Maps the cursor to a list index. For example, a relative y of 77 gives (77 - 36) / 20 = 2,
     * so the index is offset + 2. Integer division truncates toward zero, so the 2 px above the
     * first row also count as row 0, and row 9 or more is rejected.
     */
    private int recipeIndexAt(double mouseX, double mouseY, int recipeCount) {
        if (!isMouseOverRecipePanel(mouseX, mouseY)) return -1;
        int relX = (int) mouseX - f_97735_;
        int relY = (int) mouseY - f_97736_;
        int rowRight = recipeRowRight(recipeCount);
        int rowLeft = RECIPE_PANEL_X + 1;
        if (relX < rowLeft || relX >= rowRight) return -1;
        int row = (relY - RECIPE_PANEL_Y - 2) / RECIPE_ROW_H;
        if (row < 0 || row >= recipeVisibleCapacity()) return -1;
        int recipeIndex = recipeScrollOffset + row;
        return recipeIndex >= 0 && recipeIndex < recipeCount ? recipeIndex : -1;
    }

    /**
     * Each wheel event moves exactly one row whatever its size; a positive delta moves up toward
     * offset 0.
     */
    private boolean scrollRecipes(double delta, int recipeCount) {
        int maxOffset = maxRecipeScrollOffset(recipeCount);
        if (maxOffset <= 0) return false;
        int old = recipeScrollOffset;
        int direction = (int) Math.signum(delta);
        recipeScrollOffset = Math.max(0, Math.min(maxOffset, recipeScrollOffset - direction));
        return old != recipeScrollOffset;
    }

    private void beginRecipeScrollbarDrag(double mouseY, int recipeCount) {
        // Keeps the grab point when the thumb itself is pressed; a press on the track centres the
        // thumb on the cursor and jumps there immediately.
        int thumbTop = f_97736_ + recipeScrollbarThumbY(recipeCount);
        int thumbBottom = thumbTop + recipeScrollbarThumbH(recipeCount);
        if (mouseY >= thumbTop && mouseY < thumbBottom) {
            recipeScrollbarDragOffsetY = (int) mouseY - thumbTop;
        } else {
            recipeScrollbarDragOffsetY = recipeScrollbarThumbH(recipeCount) / 2;
        }
        draggingRecipeScrollbar = true;
        updateRecipeScrollFromScrollbar(mouseY, recipeCount);
    }

    /**
     * Inverse of recipeScrollbarThumbY. With 12 recipes, travel is 48 and maxOffset is 3, so a
     * thumb 24 px down gives round(24 × 3 / 48) = round(1.5) = 2.
     */
    private void updateRecipeScrollFromScrollbar(double mouseY, int recipeCount) {
        int maxOffset = maxRecipeScrollOffset(recipeCount);
        if (maxOffset <= 0) { recipeScrollOffset = 0; return; }
        int top = f_97736_ + recipeScrollbarTop();
        int trackH = recipeScrollbarBottom() - recipeScrollbarTop();
        int thumbH = recipeScrollbarThumbH(recipeCount);
        // Travel is at least 1, so the division stays defined even when the thumb fills the track.
        int travel = Math.max(1, trackH - thumbH);
        int thumbTop = (int) mouseY - recipeScrollbarDragOffsetY;
        int clampedThumbTop = Math.max(top, Math.min(top + travel, thumbTop));
        recipeScrollOffset = Math.round(((clampedThumbTop - top) * (float) maxOffset) / travel);
    }

    private void playClick() {
        // Silently skips the sound when the client or its sound manager is not available.
        if (f_96541_ == null || f_96541_.m_91106_() == null) return;
        f_96541_.m_91106_().m_120367_(
                SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
    }

    /**
     * Search is a trimmed, case-insensitive substring match against the recipe id or its displayed
     * name, applied after the category filter. It is rebuilt on every call: the label pass,
     * tooltips, clicks, scrolls and drags.
     */
    private List<RefiningRecipe> visibleRecipes() {
        String query = searchBox == null ? ""
                : searchBox.m_94155_().strip().toLowerCase(Locale.ROOT);
        return f_97732_.getAllRecipes().stream()
                .filter(recipe -> categoryFilter == null || recipe.category() == categoryFilter)
                .filter(recipe -> query.isEmpty()
                        || recipe.id().toLowerCase(Locale.ROOT).contains(query)
                        || recipe.displayName().getString()
                        .toLowerCase(Locale.ROOT).contains(query))
                .toList();
    }

    private boolean isMouseOverCategoryFilter(double mouseX, double mouseY) {
        int x = f_97735_ + CATEGORY_X;
        int y = f_97736_ + CATEGORY_Y;
        return mouseX >= x && mouseX < x + CATEGORY_W
                && mouseY >= y && mouseY < y + CATEGORY_H;
    }

    private boolean handleCategoryDropdownClick(double mouseX, double mouseY, int button) {
        // Non-left clicks are swallowed only while the dropdown is open.
        if (button != 0) return categoryDropdownOpen;
        if (categoryDropdownOpen) {
            for (int[] rect : categoryDropdownOptionRects) {
                if (mouseX >= rect[0] && mouseX < rect[2]
                        && mouseY >= rect[1] && mouseY < rect[3]) {
                    applyCategoryDropdownSelection(rect[4]);
                    closeCategoryDropdown();
                    playClick();
                    return true;
                }
            }
            // Clicking the chip while open closes the dropdown without reopening it.
            if (isMouseOverCategoryFilter(mouseX, mouseY)) {
                closeCategoryDropdown();
                playClick();
                return true;
            }
            // A click in the popup's border, or anywhere in its bounds outside an option, is
            // consumed without changing anything.
            if (isInside(mouseX, mouseY, categoryDropdownBounds)) return true;
            // An outside click closes the popup and then continues below; it reaches the rest of
            // clickContent unless it lands on the chip.
            closeCategoryDropdown();
        }
        if (!isMouseOverCategoryFilter(mouseX, mouseY)) return false;
        categoryDropdownOpen = true;
        // Option rectangles are cleared on opening and filled by the next draw, so until then a
        // click cannot pick an option.
        categoryDropdownOptionRects.clear();
        categoryDropdownBounds = null;
        draggingRecipeScrollbar = false;
        // Takes focus from the search box so keys no longer go into the query while the dropdown
        // is open.
        if (searchBox != null) searchBox.m_93692_(false);
        playClick();
        return true;
    }

    private void applyCategoryDropdownSelection(int optionIndex) {
        if (optionIndex == 0) {
            categoryFilter = null;
        } else {
            RefiningRecipeCategory[] categories = RefiningRecipeCategory.values();
            int categoryIndex = optionIndex - 1;
            // An index outside the category range changes nothing and leaves scroll and focus as
            // they were.
            if (categoryIndex < 0 || categoryIndex >= categories.length) return;
            categoryFilter = categories[categoryIndex];
        }
        // A new filter shows a different list, so the scroll returns to the top and any drag ends.
        recipeScrollOffset = 0;
        draggingRecipeScrollbar = false;
        if (searchBox != null) searchBox.m_93692_(false);
    }

    private void closeCategoryDropdown() {
        categoryDropdownOpen = false;
        categoryDropdownOptionRects.clear();
        categoryDropdownBounds = null;
    }

    private static boolean isInside(double mouseX, double mouseY, int[] bounds) {
        return bounds != null && mouseX >= bounds[0] && mouseX < bounds[2]
                && mouseY >= bounds[1] && mouseY < bounds[3];
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape first closes an open dropdown instead of the screen.
        if (keyCode == 256 && categoryDropdownOpen) {
            closeCategoryDropdown();
            return true;
        }
        // While the search box is focused it receives every key except Escape, so letters and
        // digits are typed into the query instead of closing the screen or swapping hotbar items.
        if (keyCode != 256 && searchBox != null && searchBox.m_93696_()) {
            searchBox.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    protected MachineScreenLayout createLayout() {
        // The layout depends on whether the automation panel is open, which clickContent toggles
        // before calling relayout.
        return MachineScreenLayout.core(f_97726_, f_97727_, f_97732_.automationPanel);
    }

    @Override
    protected boolean isFilterSlot(Slot slot) {
        // Every menu slot whose index is at or beyond the menu's automationStart counts as a
        // filter slot.
        return slot.f_40219_ >= f_97732_.automationStart;
    }

    /** 绘制内容与各类 tooltip；下拉框打开时只绘制下拉框，不显示 tooltip。 */
    @Override
    protected void renderContent(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(gfx);
        // The superclass draws before the popup so the popup, at its raised z, covers it. While
        // the dropdown is open the method returns before any tooltip is drawn.
        super.renderContent(gfx, mouseX, mouseY, partialTick);
        if (categoryDropdownOpen) {
            renderCategoryDropdown(gfx, mouseX, mouseY);
            return;
        }
        // 默认槽位 tooltip，其后叠加自定义 tooltip
        m_280072_(gfx, mouseX, mouseY);
        // The repeat hint is wrapped to 240 px using the default client font rather than the
        // screen's body font.
        if (f_97732_.showsRefinementRepeat() && isMouseOverAutoRetryCheckbox(mouseX, mouseY)) {
            Font vanillaFont = Minecraft.m_91087_().f_91062_;
            gfx.m_280245_(vanillaFont,
                    vanillaFont.m_92923_(Component.m_237115_(
                            "refinement.teldavo_cultivation.repeat_hint"), 240),
                    mouseX, mouseY);
        }
        if (f_97732_.isEquipmentRefinement() && isMouseOverStartButton(mouseX, mouseY)) {
            gfx.m_280557_(f_96547_,
                    Component.m_237115_("refinement.teldavo_cultivation.confirm_hint"),
                    mouseX, mouseY);
        }
        // Tooltips are drawn in this order, so when two overlap, the later one ends up on top.
        renderBloodTooltips(gfx, mouseX, mouseY);
        renderHoveredRecipeTooltip(gfx, mouseX, mouseY);
        CoreAutomationPanel.tooltip(gfx, f_96547_, mouseX, mouseY, f_97735_, f_97736_,
                f_97732_.automationPanel);
        renderStartLockTooltip(gfx, mouseX, mouseY);
        // 升阶 ghost 槽位 / 帮助图标 tooltip
        renderUpgradeHintTooltips(gfx, mouseX, mouseY);
    }

    /** 鼠标停在"开始炼制"上时提示被锁原因（知识 / 境界），否则显示产出概率与批量信息。 */
    private void renderStartLockTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        // Shows one reason in priority order: sect construction unlock, missing knowledge scroll,
        // rank too low; otherwise the outcome and batch details.
        if (!isMouseOverStartButton(mouseX, mouseY)) return;
        if (f_97732_.isCrafting()) return;
        RefiningRecipe recipe = getEffectiveRecipe();
        if (recipe == null) return;
        if (!f_97732_.hasKnowledgeForRecipe(recipe)
                && SectConstructionService.coreRecipe(recipe)) {
            gfx.m_280557_(f_96541_.f_91062_,
                    Component.m_237115_("sect_construction.tooltip_unlock"),
                    mouseX, mouseY);
        } else if (!f_97732_.hasKnowledgeForRecipe(recipe) && recipe.knowledgeId() != null) {
            gfx.m_280557_(f_96541_.f_91062_,
                    Component.m_237110_(
                            "screen.teldavo_cultivation.refining.tooltip.locked_knowledge",
                            Component.m_237115_(
                                    RefiningKnowledgeService.scrollTranslationKey(
                                            recipe.knowledgeId()))),
                    mouseX, mouseY);
        } else if (!f_97732_.canUseRecipeAtCurrentRank(recipe)) {
            gfx.m_280557_(f_96541_.f_91062_,
                    Component.m_237110_(
                            "screen.teldavo_cultivation.refining.tooltip.locked_rank",
                            recipe.requiredRefiningRank().displayName()),
                    mouseX, mouseY);
        } else {
            int count = f_97732_.countPossibleItemsForRecipe(recipe);
            // Nothing is shown when nothing can be crafted.
            if (count <= 0) return;
            List<Component> lines = f_97732_.hasOutcomeProfile()
                    ? CraftingOutcomeTooltip.refining(
                            recipe, f_97732_.outcomeProfile(recipe))
                    : new ArrayList<>();
            if (count > 1) {
                // Batch totals use long to keep qi from overflowing, and round seconds up: 3 × 50
                // ticks = 150 gives (150 + 19) / 20 = 8 seconds, and qi 40 × 3 gives 120.
                lines.add(Component.m_237110_(
                        "screen.teldavo_cultivation.refining.batch_hint",
                        count, (long) recipe.qiCostPerItem() * count,
                        ((long) recipe.durationTicks() * count + 19L) / 20L));
            }
            if (!lines.isEmpty()) {
                gfx.m_280666_(f_96541_.f_91062_, lines, mouseX, mouseY);
            }
        }
    }

    private void furnaceAction(int id) {
        // Sends the button id to the open menu through the game mode; nothing is sent and no sound
        // plays when either is missing.
        if (f_96541_ == null || f_96541_.f_91072_ == null) return;
        f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id);
        playClick();
    }

    private void renderBloodRow(GuiGraphics gfx, int x, int y) {
        // Blood row: a caption, slots 7 to 9, the store and take buttons, the stored amount and
        // the effective gain line.
        drawScaled(gfx, Component.m_237115_("refining1595.blood"), x + 100, y + 73, INK_SOFT, 0.75F);
        for (int col = 0; col < 3; col++) {
            int sx = x + 100 + col * 18;
            int sy = y + 84;
            CultivationReferenceStyle.slot(gfx, sx - 1, sy - 1, 18, 18, false);
            // An empty blood slot shows a blood essence item under a dark wash at z 260, to show
            // what belongs there.
            if (f_97732_.m_38853_(7 + col).m_7993_().m_41619_()) {
                gfx.m_280203_(new ItemStack(
                        ModItems.HUMAN_BLOOD_ESSENCE.get()), sx, sy);
                gfx.m_280168_().m_85836_();
                gfx.m_280168_().m_252880_(0.0F, 0.0F, 260.0F);
                gfx.m_280509_(sx, sy, sx + 16, sy + 16, 0xB0495F72);
                gfx.m_280168_().m_85849_();
            }
        }
        bloodButton(gfx, x + 160, y + 84, "refining1595.store");
        bloodButton(gfx, x + 191, y + 84, "refining1595.take");
        // The stored blood count for the current refinement target is shown only when it is
        // positive.
        long bank = RefinementBlood.count(f_97732_.refinementTarget());
        if (bank > 0) {
            drawScaled(gfx, Component.m_237110_("refining1595.stored", bank), x + 160, y + 73, INK_SOFT, FILTER_TEXT_SCALE);
        }
        RefinementPlan plan = f_97732_.refinementPlan();
        if (plan != null) {
            Component gain = RefinementTooltips.effectiveGain(plan.target(), plan.material());
            // 缩放到右栏可用宽度（170px）以内。
            float scale = Math.min(0.75F, 170f / Math.max(1, f_96547_.m_92852_(gain)));
            drawScaled(gfx, gain, x + 100, y + 103, FILTER_BG_ACTIVE, scale);
        }
    }

    /**
     * A 27 × 16 button with no built-in text; the label is drawn separately, scaled to at most
     * 0.75 and 23 px, and centred.
     */
    private void bloodButton(GuiGraphics gfx, int x, int y, String key) {
        UnifiedPopupStyle.button(gfx, f_96547_, x, y, 27, 16, Component.m_237119_(), true, false, false, 1.0F);
        Component label = Component.m_237115_(key);
        float scale = Math.min(0.75F, 23f / Math.max(1, f_96547_.m_92852_(label)));
        drawScaled(gfx, label, x + (27 - (int) (f_96547_.m_92852_(label) * scale)) / 2, y + 5, INK_SOFT, scale);
    }

    private void renderMaterialAlternative(GuiGraphics gfx) {
        materialGhostSlot = -1;
        // The refined-gold hint appears only outside crafting, with a target present and no plan
        // yet.
        if (f_97732_.isCrafting() || f_97732_.refinementTarget().m_41619_()
                || f_97732_.refinementPlan() != null) return;
        // Every occupied input slot must hold the target stack itself. The check compares object
        // identity, so an equal copy of the target still hides the hint.
        for (int i = 0; i < 6; i++) {
            if (!f_97732_.m_38853_(i).m_7993_().m_41619_()
                    && f_97732_.m_38853_(i).m_7993_() != f_97732_.refinementTarget()) return;
        }
        // Upgrade stones already present hide the hint.
        if (pendingUpgrade != null && pendingUpgrade.present() > 0) return;
        // Placed right of the upgrade ghost when that ghost is not in the last column; otherwise
        // in the first empty input slot.
        int slot = ghostSlotIndex >= 0 && ghostSlotIndex % INPUT_SLOT_COLUMNS < INPUT_SLOT_COLUMNS - 1
                ? ghostSlotIndex + 1
                : firstEmptyInputSlot();
        // Slot 6 or a filled slot, which can happen when the ghost sat in column 2 or every slot
        // is full, means no hint.
        if (slot < 0 || !f_97732_.m_38853_(slot).m_7993_().m_41619_()) return;
        materialGhostSlot = slot;
        int gx = INPUT_SLOT_X + (slot % INPUT_SLOT_COLUMNS) * INPUT_SLOT_PITCH;
        int gy = INPUT_SLOT_Y + (slot / INPUT_SLOT_COLUMNS) * INPUT_SLOT_PITCH;
        gfx.m_280203_(new ItemStack(ModItems.REFINED_GOLD.get()), gx, gy);
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(0.0F, 0.0F, 260.0F);
        gfx.m_280509_(gx, gy, gx + 16, gy + 16, GHOST_WASH);
        // The "or" badge is drawn only when both ghosts sit side by side in one row, on the 2 px
        // gap between them.
        if (ghostSlotIndex >= 0 && slot == ghostSlotIndex + 1
                && slot / INPUT_SLOT_COLUMNS == ghostSlotIndex / INPUT_SLOT_COLUMNS) {
            Component or = Component.m_237115_("refining1595.or");
            int cx = gx - 1, cy = gy + 8;
            for (int dy = -5; dy <= 5; dy++) {
                // Scanline disc: each row's half-width is floor(sqrt(25 - dy²)), so dy 3 gives 4
                // and dy 5 gives 0. A radius-5 rim is drawn first, then a radius-4 fill inside it.
                int radius = (int) Math.floor(Math.sqrt(25 - dy * dy));
                gfx.m_280509_(cx - radius, cy + dy, cx + radius + 1, cy + dy + 1, RIM);
            }
            for (int dy = -4; dy <= 4; dy++) {
                int radius = (int) Math.floor(Math.sqrt(16 - dy * dy));
                gfx.m_280509_(cx - radius, cy + dy, cx + radius + 1, cy + dy + 1, SURFACE);
            }
            drawScaled(gfx, or, gx - 4, gy + 5, INK_SOFT, 0.65F);
        }
        gfx.m_280168_().m_85849_();
    }

    private void renderBloodTooltips(GuiGraphics gfx, int mouseX, int mouseY) {
        int rx = mouseX - f_97735_, ry = mouseY - f_97736_;
        // The region covers the three blood slots and both buttons: x 100–217 and y 84–99,
        // relative.
        if (ry >= 84 && ry < 100 && rx >= 100 && rx < 218 && (f_97734_ == null || !f_97734_.m_6657_())) {
            gfx.m_280245_(f_96541_.f_91062_, f_96541_.f_91062_.m_92923_(
                    Component.m_237115_("refining1595.blood_hint"), 240), mouseX, mouseY);
        }
        // Uses the material ghost slot stored by the last label pass, in relative coordinates.
        if (materialGhostSlot >= 0) {
            int sx = INPUT_SLOT_X + (materialGhostSlot % INPUT_SLOT_COLUMNS) * INPUT_SLOT_PITCH;
            int sy = INPUT_SLOT_Y + (materialGhostSlot / INPUT_SLOT_COLUMNS) * INPUT_SLOT_PITCH;
            if (rx >= sx && rx < sx + 16 && ry >= sy && ry < sy + 16) {
                gfx.m_280245_(f_96541_.f_91062_, f_96541_.f_91062_.m_92923_(
                        Component.m_237115_("refining1595.material_hint"), 240), mouseX, mouseY);
            }
        }
    }
}
