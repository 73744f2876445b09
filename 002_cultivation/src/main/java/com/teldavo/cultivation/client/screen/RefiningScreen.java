/*
 * Draws and drives a refining screen with three areas: a left recipe list filtered by a category
 * dropdown and a search box, a right pane with six input slots, an output frame, a qi bar, an
 * auto-retry checkbox and a start button, and frames for the player inventory. Game state such as
 * qi, crafting progress, the recipe matched by the slots, rank and knowledge checks and the
 * pending upgrade is read from f_97732_ on every frame. Player actions are not applied locally;
 * they are sent as packets over ModNetwork.CHANNEL. Scroll offset, dropdown state and the
 * ghost-slot index are screen-local fields shared between drawing and input handling. The
 * dropdown's option rectangles are recorded while it is drawn, and the click handler reads them
 * back, so clicks depend on the latest frame.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.refining.RefiningKnowledgeService;
import com.teldavo.cultivation.cultivation.refining.RefiningOutcomeProfile;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipeCategory;
import com.teldavo.cultivation.cultivation.refining.RefiningUpgradeRules;
import com.teldavo.cultivation.inventory.RefiningMenu;
import com.teldavo.cultivation.network.AutoFillRefiningRecipePacket;
import com.teldavo.cultivation.network.ExecuteRefiningPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SetRefiningAutoRetryPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

/**
 * Layout constants are offsets from the panel corner held in f_97735_ and f_97736_. Background
 * drawing and mouse tests add that corner explicitly. The label pass m_280003_ draws with the raw
 * constants, and its matching hit tests subtract the corner from the mouse position instead.
 */
public class RefiningScreen extends AbstractContainerScreen<RefiningMenu> {
    // 暖羊皮纸配色。
    private static final int BG_PAGE = -923956;
    private static final int BG_PANEL = -1517128;
    private static final int INK_BLACK = -15067628;
    private static final int INK_SOFT = -12766422;
    private static final int VERMILLION = -4703686;
    private static final int GOLD_BORDER = -3562934;
    private static final int GOLD_BRIGHT = 0xFFFFD700;
    private static final int BORDER_DARK = -10859978;
    private static final int QI_BAR_BG = -15066582;
    private static final int QI_BAR_FILL_TOP = -10428161;
    private static final int QI_BAR_FILL_BOT = -14786400;
    private static final int BTN_BG = -1517128;
    private static final int BTN_BG_HOVER = -6528;
    private static final int BTN_BG_DISABLED = -7638944;

    // 顶部筛选控件配色。
    private static final int FILTER_INK = -15067628;
    private static final int FILTER_BG = -12635095;
    private static final int FILTER_BG_ACTIVE = -4703686;
    private static final int FILTER_BG_HOVER = -11385542;
    private static final int FILTER_TEXT = -726312;
    private static final int FILTER_TEXT_ACTIVE = -5720;
    private static final float FILTER_TEXT_SCALE = 0.65F;
    private static final int DROPDOWN_OPTION_H = 10;

    // 左侧配方面板。列表最多显示 7 行，超出滑动后通过自定义滚动条拖动。
    private static final int RECIPE_PANEL_X = 4;
    private static final int RECIPE_PANEL_Y = 34;
    private static final int RECIPE_PANEL_W = 86;
    private static final int RECIPE_PANEL_H = 160;
    /**
     * Seven rows of 20 pixels use 140 of the panel's 160 pixels, with the first row starting 2
     * pixels below the panel top.
     */
    private static final int RECIPE_ROW_H = 20;
    /**
     * The scrollbar's left edge works out to 4 + 86 - 4 - 3 = 83. When the scrollbar is shown,
     * recipe rows stop 2 pixels before it, at 81.
     */
    private static final int RECIPE_SCROLLBAR_W = 4;
    private static final int RECIPE_SCROLLBAR_PAD = 3;

    // 右侧操作面板结构线和控制控件坐标。
    private static final int DIVIDER_X = 92;
    private static final int RIGHT_X = 96;
    /**
     * The start button spans x 200–272 and y 32–68. The output frame and the arrow are placed 22
     * and 42 pixels to its left.
     */
    private static final int START_BTN_X = 200;
    private static final int START_BTN_Y = 32;
    private static final int START_BTN_W = 72;
    private static final int START_BTN_H = 36;
    /**
     * The qi bar is 170 by 8 pixels, and its caption is drawn 11 pixels above it.
     */
    private static final int QI_BAR_X = 100;
    private static final int QI_BAR_Y = 84;
    private static final int QI_BAR_W = 170;
    private static final int QI_BAR_H = 8;
    /**
     * This square is the auto-retry checkbox. Its hit area also covers the label drawn 4 pixels to
     * its right.
     */
    private static final int AUTORETRY_BOX_X = 100;
    private static final int AUTORETRY_BOX_Y = 96;
    private static final int AUTORETRY_BOX_SZ = 8;

    // 顶部配方筛选控件。
    private static final int CATEGORY_X = 4;
    private static final int CATEGORY_Y = 21;
    private static final int CATEGORY_W = 36;
    private static final int CATEGORY_H = 11;
    private static final int SEARCH_X = 42;
    private static final int SEARCH_Y = 21;
    private static final int SEARCH_W = 48;
    private static final int SEARCH_H = 11;

    // 炉 IO 槽位位置。
    private static final int INPUT_SLOT_X = 100;
    private static final int INPUT_SLOT_Y = 32;
    private static final int INPUT_SLOT_COLUMNS = 3;
    private static final int INPUT_SLOT_PITCH = 18;

    /**
     * The help icon is drawn in the label pass without adding the panel corner.
     * isMouseOverHelpIcon converts the mouse position to panel space before testing.
     */
    private static final int HELP_ICON_X = 263;
    private static final int HELP_ICON_Y = 21;
    private static final int HELP_ICON_SIZE = 9;
    // 幽灵缺口材料提示使用半透明米色。
    private static final int GHOST_WASH = 1894901452;
    private static final int GHOST_FRAME = -860341702;
    private static final int GHOST_DEFICIT_INK = -38054;

    // 搜索框和下拉分类状态。
    private EditBox searchBox;
    /**
     * A null filter means all categories. This matches option 0 in the dropdown.
     */
    private RefiningRecipeCategory categoryFilter;
    private boolean categoryDropdownOpen = false;
    /**
     * Each entry holds {left, top, right, bottom, optionIndex} in screen space. The list is
     * rebuilt each time the dropdown is drawn and cleared when it closes.
     */
    private final List<int[]> categoryDropdownOptionRects = new ArrayList<>();
    /**
     * This holds {left, top, right, bottom} of the popup including its 1-pixel border. It stays
     * null until the open dropdown has been drawn once.
     */
    private int[] categoryDropdownBounds;
    // 悬浮描述里显示的材料差额状态。
    private RefiningMenu.PendingUpgrade pendingUpgrade;
    private int ghostSlotIndex = -1;

    public RefiningScreen(RefiningMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // 280 and 200 are used as the panel width and height when the border is drawn. The next
        // pairs place the title at (8, 8) and the inventory label at (100, 110).
        this.f_97726_ = 280;
        this.f_97727_ = 200;
        this.f_97728_ = 8;
        this.f_97729_ = 8;
        // 玩家背包标签放在右侧 9×3 背包上方。
        this.f_97730_ = 100;
        this.f_97731_ = 110;
    }

    @Override
    protected void m_7856_() {
        // A new EditBox is built on every call. The old query is read first so the typed text
        // survives a rebuild.
        String previousQuery = this.searchBox == null ? "" : this.searchBox.m_94155_();
        super.m_7856_();
        // 下拉列表是临时 UI 状态，重新初始化时重置。
        categoryDropdownOpen = false;
        categoryDropdownOptionRects.clear();
        categoryDropdownBounds = null;
        // Dropdown and scrollbar-drag state is cleared before the box is rebuilt. This stops a
        // stale popup rectangle or a drag from carrying across a rebuild.
        draggingRecipeScrollbar = false;
        // The box is inset 2 pixels horizontally and 1 pixel vertically inside the 48×11 chip
        // drawn in the background. That leaves 44×9 pixels for text.
        this.searchBox = new EditBox(this.f_96547_,
                this.f_97735_ + SEARCH_X + 2, this.f_97736_ + SEARCH_Y + 1, SEARCH_W - 4, SEARCH_H - 2,
                Component.m_237115_("screen.teldavo_cultivation.refining.search_hint"));
        this.searchBox.m_94182_(false);
        this.searchBox.m_94199_(64);
        this.searchBox.m_94202_(16050904);
        this.searchBox.m_94205_(16050904);
        this.searchBox.m_257771_(Component.m_237115_("screen.teldavo_cultivation.refining.search_hint"));
        this.searchBox.m_94144_(previousQuery);
        // Any text change sends the list back to its top row and ends a scrollbar drag. The user
        // therefore does not land mid-list in a shorter result set.
        this.searchBox.m_94151_(ignored -> {
            recipeScrollOffset = 0;
            draggingRecipeScrollbar = false;
        });
        this.m_142416_(this.searchBox);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // The null check covers a call made before m_7856_ has built the search box.
        if (this.searchBox != null) {
            this.searchBox.m_94120_();
        }
    }

    // 左侧配方面板滚动状态。
    // 拖动滚动条时记录指针相对滑块的偏移，避免抓住滑块时画面跳到中线。
    private int recipeScrollOffset = 0;
    private boolean draggingRecipeScrollbar = false;
    /**
     * For example, grabbing the thumb 5 pixels below its top keeps the thumb's top 5 pixels above
     * the pointer while dragging.
     */
    private int recipeScrollbarDragOffsetY = 0;

    @Override
    protected void m_7286_(@NotNull GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        int x = this.f_97735_;
        int y = this.f_97736_;

        // 主面板双线边框。
        gfx.m_280509_(x, y, x + f_97726_, y + f_97727_, BG_PAGE);
        gfx.m_280509_(x, y, x + f_97726_, y + 2, GOLD_BORDER);
        gfx.m_280509_(x, y + f_97727_ - 2, x + f_97726_, y + f_97727_, GOLD_BORDER);
        gfx.m_280509_(x, y, x + 2, y + f_97727_, GOLD_BORDER);
        gfx.m_280509_(x + f_97726_ - 2, y, x + f_97726_, y + f_97727_, GOLD_BORDER);
        gfx.m_280509_(x + 3, y + 3, x + f_97726_ - 3, y + 4, BORDER_DARK);
        gfx.m_280509_(x + 3, y + f_97727_ - 4, x + f_97726_ - 3, y + f_97727_ - 3, BORDER_DARK);
        gfx.m_280509_(x + 3, y + 3, x + 4, y + f_97727_ - 3, BORDER_DARK);
        gfx.m_280509_(x + f_97726_ - 4, y + 3, x + f_97726_ - 3, y + f_97727_ - 3, BORDER_DARK);

        // 标题下方主分隔线和左右分隔线。
        gfx.m_280509_(x + 8, y + 18, x + f_97726_ - 8, y + 19, INK_SOFT);
        gfx.m_280509_(x + DIVIDER_X, y + 20, x + DIVIDER_X + 1, y + f_97727_ - 6, INK_SOFT);

        // 左侧独立配方面板。
        gfx.m_280509_(x + RECIPE_PANEL_X, y + RECIPE_PANEL_Y,
                x + RECIPE_PANEL_X + RECIPE_PANEL_W, y + RECIPE_PANEL_Y + RECIPE_PANEL_H, BG_PANEL);

        renderCategoryFilter(gfx, x, y, mouseX, mouseY);
        // 搜索框底色：聚焦、悬停、常态三种。
        boolean searchHovered = mouseX >= x + SEARCH_X && mouseX < x + SEARCH_X + SEARCH_W
                && mouseY >= y + SEARCH_Y && mouseY < y + SEARCH_Y + SEARCH_H;
        // Focus takes precedence over hover, so a focused box keeps the active colour even when
        // the pointer leaves it.
        int searchBg = this.searchBox != null && this.searchBox.m_93696_() ? FILTER_BG_ACTIVE
                : searchHovered ? FILTER_BG_HOVER : FILTER_BG;
        // A 1-pixel black outline is drawn first, then the chosen fill one pixel inside it.
        gfx.m_280509_(x + SEARCH_X, y + SEARCH_Y, x + SEARCH_X + SEARCH_W, y + SEARCH_Y + SEARCH_H, INK_BLACK);
        gfx.m_280509_(x + SEARCH_X + 1, y + SEARCH_Y + 1, x + SEARCH_X + SEARCH_W - 1, y + SEARCH_Y + SEARCH_H - 1, searchBg);

        // 玩家当前炼器阶位。
        Component rankLine = Component.m_237110_("screen.teldavo_cultivation.refining.tooltip.player_rank",
                f_97732_.getRefiningRank().displayName());
        // The width limit passed for the rank text is RIGHT_X, which is 96 pixels.
        String trimmedRank = this.f_96547_.m_92834_(rankLine.getString(), RIGHT_X);
        gfx.m_280056_(this.f_96547_, trimmedRank,
                x + RIGHT_X + 4, y + 22, INK_BLACK, false);

        // IO 槽底框：3×2 网格。
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < INPUT_SLOT_COLUMNS; col++) {
                // Each frame starts 1 pixel up and left of the slot position. The 18-pixel gold
                // square with its 16-pixel inner fill then surrounds a 16-pixel item.
                int sx = x + INPUT_SLOT_X + col * INPUT_SLOT_PITCH - 1;
                int sy = y + INPUT_SLOT_Y + row * INPUT_SLOT_PITCH - 1;
                gfx.m_280509_(sx, sy, sx + 18, sy + 18, GOLD_BORDER);
                gfx.m_280509_(sx + 1, sy + 1, sx + 17, sy + 17, BG_PAGE);
            }
        }

        // 材料槽和成品槽之间的进度箭头。
        int arrowX = x + START_BTN_X - 42;
        int arrowY = y + START_BTN_Y + 11;
        // Each column is 2 pixels shorter than the one before, centred on arrowY + 5. The heights
        // are 10, 8, 6, 4 and 2 for dx 0–4. At dx = 5 the height reaches 0 and the loop stops,
        // which leaves a 5-pixel-wide right-pointing triangle.
        for (int dx = 0; dx < 10; dx++) {
            int h = 10 - dx * 2;
            if (h <= 0) break;
            gfx.m_280509_(arrowX + dx, arrowY + (10 - h) / 2, arrowX + dx + 1, arrowY + (10 + h) / 2, VERMILLION);
        }

        // 双线成品槽框。
        int outX = x + START_BTN_X - 22 - 1;
        int outY = y + START_BTN_Y + 9 - 1;
        gfx.m_280509_(outX, outY, outX + 18, outY + 18, GOLD_BORDER);
        gfx.m_280509_(outX + 1, outY + 1, outX + 17, outY + 17, BG_PAGE);

        // These three helpers draw over the right pane in this order. While crafting is in
        // progress, the start button's area shows the progress fill instead.
        renderQiBar(gfx, x, y);
        renderAutoRetryCheckbox(gfx, x, y);
        renderStartButton(gfx, x, y, mouseX, mouseY);

        // 玩家背包区域的分隔线和底板。
        gfx.m_280509_(x + RIGHT_X, y + 106, x + f_97726_ - 6, y + 107, INK_SOFT);
        gfx.m_280509_(x + RIGHT_X + 1, y + 119, x + f_97726_ - 5, y + 173, BG_PANEL);
        gfx.m_280509_(x + RIGHT_X + 1, y + 178, x + f_97726_ - 5, y + 196, BG_PANEL);

        // 玩家 9×3 主背包槽框。
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // The frames begin at x 98 and y 120 with an 18-pixel pitch. The hotbar row below
                // reuses the same columns at y 180.
                int sx = x + 98 + col * 18 - 1;
                int sy = y + 120 + row * 18 - 1;
                gfx.m_280509_(sx, sy, sx + 18, sy + 18, GOLD_BORDER);
                gfx.m_280509_(sx + 1, sy + 1, sx + 17, sy + 17, BG_PAGE);
            }
        }
        // 玩家快捷栏槽框。
        for (int col = 0; col < 9; col++) {
            int sx = x + 98 + col * 18 - 1;
            int sy = y + 180 - 1;
            gfx.m_280509_(sx, sy, sx + 18, sy + 18, GOLD_BORDER);
            gfx.m_280509_(sx + 1, sy + 1, sx + 17, sy + 17, BG_PAGE);
        }
    }

    private void renderCategoryFilter(GuiGraphics gfx, int x, int y, int mouseX, int mouseY) {
        int bx = x + CATEGORY_X;
        int by = y + CATEGORY_Y;
        boolean hover = mouseX >= bx && mouseX < bx + CATEGORY_W
                && mouseY >= by && mouseY < by + CATEGORY_H;
        // An open dropdown takes precedence over hover, so the chip stays highlighted while its
        // popup is shown.
        int bg = categoryDropdownOpen ? FILTER_BG_ACTIVE : hover ? FILTER_BG_HOVER : FILTER_BG;
        gfx.m_280509_(bx, by, bx + CATEGORY_W, by + CATEGORY_H, INK_BLACK);
        gfx.m_280509_(bx + 1, by + 1, bx + CATEGORY_W - 1, by + CATEGORY_H - 1, bg);
        // With no filter the chip shows the translated "all" label. Otherwise it shows the
        // category's own display name.
        Component label = categoryFilter == null
                ? Component.m_237115_("screen.teldavo_cultivation.refining.category.all")
                : categoryFilter.displayName();
        drawDropdownChipText(gfx, bx, by, CATEGORY_W, CATEGORY_H, label,
                categoryDropdownOpen ? FILTER_TEXT_ACTIVE : FILTER_TEXT);
    }

    /**
     * The label and a ▾ arrow are drawn as one centred run. Scaling starts at 0.65 and shrinks
     * until the run fits the chip width minus 4 pixels, but never below 0.42. For example, on a
     * 36-pixel chip with 60 pixels of raw text, 60 × 0.65 = 39 is more than 32, so the scale
     * becomes 32 / 60 ≈ 0.53.
     */
    private void drawDropdownChipText(GuiGraphics gfx, int x, int y, int width, int height,
                                      Component label, int color) {
        Component arrow = Component.m_237113_("▾");
        int rawLabelWidth = f_96547_.m_92852_(label);
        int rawArrowWidth = f_96547_.m_92852_(arrow);
        int rawTotalWidth = rawLabelWidth + rawArrowWidth;
        float scale = 0.65F;
        // The positive-width check also keeps the fit calculation from dividing by zero when both
        // pieces have no width.
        if (rawTotalWidth > 0 && rawTotalWidth * scale > width - 4) {
            scale = Math.max(0.42F, (float) (width - 4) / (float) rawTotalWidth);
        }
        int labelWidth = (int) Math.ceil(rawLabelWidth * scale);
        int arrowWidth = (int) Math.ceil(rawArrowWidth * scale);
        int textX = x + (width - labelWidth - arrowWidth) / 2;
        // For an 11-pixel chip, (11 - 6) / 2 puts the text 2 pixels below the chip top.
        int textY = y + (height - 6) / 2;
        drawScaled(gfx, label, textX, textY, color, scale);
        drawScaled(gfx, arrow, textX + labelWidth, textY, color, scale);
    }

    /**
     * Translating first and then scaling keeps (x, y) as the unscaled top-left of the text, while
     * glyph sizes shrink by scale. The transform is undone at the end so later drawing is
     * unaffected.
     */
    private void drawScaled(GuiGraphics gfx, Component text, int x, int y, int color, float scale) {
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(x, y, 0.0F);
        gfx.m_280168_().m_85841_(scale, scale, 1.0F);
        gfx.m_280614_(f_96547_, text, 0, 0, color, false);
        gfx.m_280168_().m_85849_();
    }

    /**
     * Option 0 is "all", and option i > 0 is the category with ordinal i - 1.
     * categoryDropdownSelectedIndex and applyCategoryDropdownSelection rely on this same order.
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
        return categoryFilter == null ? 0 : categoryFilter.ordinal() + 1;
    }

    /**
     * The popup is as wide as the chip or the widest scaled label plus 10 pixels, whichever is
     * larger. It is 10 pixels per option plus 2 pixels tall; for example, 4 options give 42
     * pixels. It opens under the chip and flips above the chip when it would come within 4 pixels
     * of the bottom limit f_96544_.
     */
    private void renderCategoryDropdown(GuiGraphics gfx, int mouseX, int mouseY) {
        if (!categoryDropdownOpen) return;
        categoryDropdownOptionRects.clear();
        List<Component> options = categoryDropdownOptions();
        int popupWidth = CATEGORY_W;
        for (Component option : options) {
            popupWidth = Math.max(popupWidth, (int) Math.ceil(f_96547_.m_92852_(option) * 0.65F) + 10);
        }
        int popupHeight = options.size() * 10 + 2;
        int anchorX = f_97735_ + CATEGORY_X;
        int anchorY = f_97736_ + CATEGORY_Y;
        // The right-edge clamp against f_96543_ runs first and the 4-pixel left minimum second. If
        // the popup is wider than the available space, the left minimum wins.
        int popupX = Math.min(anchorX, f_96543_ - popupWidth - 4);
        popupX = Math.max(4, popupX);
        int popupY = anchorY + CATEGORY_H + 1;
        if (popupY + popupHeight > f_96544_ - 4) {
            popupY = anchorY - popupHeight - 1;
        }
        // The click handler uses these bounds to absorb clicks that land on the popup's border or
        // padding rather than on an option.
        categoryDropdownBounds = new int[]{
                popupX - 1, popupY - 1, popupX + popupWidth + 1, popupY + popupHeight + 1};

        gfx.m_280168_().m_85836_();
        // 在 Z=300 处绘制下拉列表，使其位于槽位物品之上。
        gfx.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
        gfx.m_280509_(popupX - 1, popupY - 1, popupX + popupWidth + 1, popupY + popupHeight + 1, INK_BLACK);
        gfx.m_280509_(popupX, popupY, popupX + popupWidth, popupY + popupHeight, -14739438);
        int optionY = popupY + 1;
        int selectedIndex = categoryDropdownSelectedIndex();
        for (int index = 0; index < options.size(); index++) {
            Component option = options.get(index);
            boolean hover = mouseX >= popupX && mouseX < popupX + popupWidth
                    && mouseY >= optionY && mouseY < optionY + 10;
            boolean selected = index == selectedIndex;
            // Hover colouring takes precedence over the selected-option colouring, so the row
            // under the pointer always shows the hover colour.
            int bg = hover ? VERMILLION : selected ? FILTER_BG_HOVER : -14739438;
            gfx.m_280509_(popupX, optionY, popupX + popupWidth, optionY + 10, bg);
            int color = hover || selected ? FILTER_TEXT_ACTIVE : FILTER_TEXT;
            int textWidth = (int) Math.ceil(f_96547_.m_92852_(option) * 0.65F);
            drawScaled(gfx, option, popupX + (popupWidth - textWidth) / 2, optionY + 2, color, 0.65F);
            // The option index is stored with its rectangle, so the click handler can map a hit
            // directly to a selection without recomputing the layout.
            categoryDropdownOptionRects.add(new int[]{popupX, optionY,
                    popupX + popupWidth, optionY + 10, index});
            optionY += 10;
        }
        gfx.m_280168_().m_85849_();
    }

    // === QI_BAR ===
    private void renderQiBar(GuiGraphics gfx, int x, int y) {
        // The maximum is raised to at least 1 so the division cannot divide by zero, and the
        // fraction is capped at 1. For example, 250 of 1000 qi gives 0.25, and 170 × 0.25 = 42.5
        // truncates to 42 filled pixels. A negative current value gives no fill at all.
        long current = f_97732_.getCurrentQi();
        long max = Math.max(1L, f_97732_.getMaxQi());
        float pct = Math.min(1.0F, (float) current / (float) max);

        int barX = x + QI_BAR_X;
        int barY = y + QI_BAR_Y;
        gfx.m_280509_(barX - 1, barY - 1, barX + QI_BAR_W + 1, barY + QI_BAR_H + 1, GOLD_BORDER);
        gfx.m_280509_(barX, barY, barX + QI_BAR_W, barY + QI_BAR_H, QI_BAR_BG);

        int filled = (int) (QI_BAR_W * pct);
        if (filled > 0) {
            // The fill is split into two 4-pixel halves with separate top and bottom colours.
            gfx.m_280509_(barX, barY, barX + filled, barY + QI_BAR_H / 2, QI_BAR_FILL_TOP);
            gfx.m_280509_(barX, barY + QI_BAR_H / 2, barX + filled, barY + QI_BAR_H, QI_BAR_FILL_BOT);
        }
        String text = current + " / " + max;
        int textW = f_96547_.m_92895_(text);
        // The number text is centred on the bar and starts 1 pixel above it, so it overlaps the
        // bar.
        gfx.m_280056_(f_96547_, text, barX + (QI_BAR_W - textW) / 2, barY - 1, 0xFFFFFFFF, true);
        // 进度条上方的灵气库存标签。
        gfx.m_280614_(f_96547_, Component.m_237115_("screen.teldavo_cultivation.refining.qi_storage"),
                barX, barY - 11, INK_BLACK, false);
    }

    private boolean isMouseOverStartButton(int mouseX, int mouseY) {
        int bx = f_97735_ + START_BTN_X;
        int by = f_97736_ + START_BTN_Y;
        return mouseX >= bx && mouseX < bx + START_BTN_W
                && mouseY >= by && mouseY < by + START_BTN_H;
    }

    // 自动重试复选框。
    private void renderAutoRetryCheckbox(GuiGraphics gfx, int x, int y) {
        int bx = x + AUTORETRY_BOX_X;
        int by = y + AUTORETRY_BOX_Y;
        // The checkbox shows whatever isAutoRetryEnabled returns. The click handler only sends the
        // inverted value to the server and never changes it locally.
        boolean checked = f_97732_.isAutoRetryEnabled();
        gfx.m_280509_(bx - 1, by - 1, bx + AUTORETRY_BOX_SZ + 1, by + AUTORETRY_BOX_SZ + 1, GOLD_BORDER);
        gfx.m_280509_(bx, by, bx + AUTORETRY_BOX_SZ, by + AUTORETRY_BOX_SZ, BG_PAGE);
        if (checked) {
            gfx.m_280509_(bx + 1, by + 1, bx + AUTORETRY_BOX_SZ - 1, by + AUTORETRY_BOX_SZ - 1, 0xFFFFD700);
            // 简易对勾：用三段短块拼出 V 形，按框内坐标手工绘制。
            gfx.m_280509_(bx + 1, by + 4, bx + 3, by + 6, -15054310);
            gfx.m_280509_(bx + 3, by + 5, bx + 5, by + 7, -15054310);
            gfx.m_280509_(bx + 5, by + 2, bx + 7, by + 5, -15054310);
        }
        Component label = Component.m_237115_("screen.teldavo_cultivation.refining.auto_retry");
        gfx.m_280614_(f_96547_, label, bx + AUTORETRY_BOX_SZ + 4, by, INK_BLACK, false);
    }

    private boolean isMouseOverAutoRetryCheckbox(int mouseX, int mouseY) {
        int bx = f_97735_ + AUTORETRY_BOX_X;
        int by = f_97736_ + AUTORETRY_BOX_Y;
        Component label = Component.m_237115_("screen.teldavo_cultivation.refining.auto_retry");
        int labelW = f_96547_.m_92852_(label);
        // The clickable width covers the box, the 4-pixel gap and the label width. The hit area
        // also takes in the 1-pixel border on the left and top. Vertically it covers only the
        // box's height.
        int totalW = AUTORETRY_BOX_SZ + 4 + labelW;
        return mouseX >= bx - 1 && mouseX < bx + totalW
                && mouseY >= by - 1 && mouseY < by + AUTORETRY_BOX_SZ + 1;
    }

    /**
     * Crafting needs three things: a recipe matched by the current slot contents, permission for
     * that recipe at the current profile, and at least one craftable item. The button colour and
     * the click handler both use this same test.
     */
    private boolean canCraftEffective() {
        RefiningRecipe recipe = getEffectiveRecipe();
        if (recipe == null) return false;
        return f_97732_.canUseRecipeAtCurrentProfile(recipe) && f_97732_.countPossibleItemsForRecipe(recipe) > 0;
    }

    private RefiningRecipe getEffectiveRecipe() {
        // 点击开始按钮永远使用当前 IO 材料匹配的 recipe——和槽位里的输入一致。
        return f_97732_.findRecipeByMaterials();
    }

    private void renderStartButton(GuiGraphics gfx, int x, int y, int mouseX, int mouseY) {
        int bx = x + START_BTN_X;
        int by = y + START_BTN_Y;

        // While crafting, the progress display replaces the button entirely, so no enabled or
        // hover state is drawn.
        if (f_97732_.isCrafting()) {
            renderCraftingProgress(gfx, bx, by);
            return;
        }

        boolean enabled = canCraftEffective();
        // Hover is only tracked when the button is enabled, so a disabled button never shows the
        // hover colour.
        boolean hover = enabled && isMouseOverStartButton(mouseX, mouseY);

        int bg = !enabled ? BTN_BG_DISABLED : hover ? BTN_BG_HOVER : BG_PANEL;

        gfx.m_280509_(bx, by, bx + START_BTN_W, by + START_BTN_H, GOLD_BORDER);
        gfx.m_280509_(bx + 1, by + 1, bx + START_BTN_W - 1, by + START_BTN_H - 1, bg);

        // 按钮两行文字：标题与可炼数量。
        Component line1 = Component.m_237115_("screen.teldavo_cultivation.refining.start_btn");
        RefiningRecipe recipe = getEffectiveRecipe();
        // Without a matched recipe, the count line shows 0.
        int possible = recipe == null ? 0 : f_97732_.countPossibleItemsForRecipe(recipe);
        Component line2 = Component.m_237110_("screen.teldavo_cultivation.refining.craft_count", possible);
        int color = enabled ? INK_BLACK : -12766424;
        int w1 = f_96547_.m_92852_(line1);
        int w2 = f_96547_.m_92852_(line2);
        gfx.m_280614_(f_96547_, line1, bx + (START_BTN_W - w1) / 2, by + 8, color, false);
        gfx.m_280614_(f_96547_, line2, bx + (START_BTN_W - w2) / 2, by + 22, color, false);
    }

    private void renderCraftingProgress(GuiGraphics gfx, int bx, int by) {
        // The total is raised to at least 1 tick so the division cannot divide by zero, and the
        // fraction is capped at 1. For example, 30 of 120 ticks gives 0.25. The 70-pixel inner
        // width then fills 17 pixels, and the label reads "25 %".
        int ticks = f_97732_.getCraftingTicks();
        int total = Math.max(1, f_97732_.getCraftingTotalTicks());
        float pct = Math.min(1.0F, (float) ticks / (float) total);

        gfx.m_280509_(bx, by, bx + START_BTN_W, by + START_BTN_H, GOLD_BORDER);
        gfx.m_280509_(bx + 1, by + 1, bx + START_BTN_W - 1, by + START_BTN_H - 1, QI_BAR_BG);

        int inner = START_BTN_W - 2;
        int fillW = (int) (inner * pct);
        if (fillW > 0) {
            gfx.m_280509_(bx + 1, by + 1, bx + 1 + fillW, by + 1 + (START_BTN_H - 2) / 2, QI_BAR_FILL_TOP);
            gfx.m_280509_(bx + 1, by + 1 + (START_BTN_H - 2) / 2, bx + 1 + fillW, by + START_BTN_H - 1, QI_BAR_FILL_BOT);
        }

        Component line1 = Component.m_237115_("screen.teldavo_cultivation.refining.crafting");
        int pctInt = (int) (pct * 100);
        Component line2 = Component.m_237113_(pctInt + " %");
        int w1 = f_96547_.m_92852_(line1);
        int w2 = f_96547_.m_92852_(line2);
        gfx.m_280614_(f_96547_, line1, bx + (START_BTN_W - w1) / 2, by + 8, 0xFFFFFFFF, true);
        gfx.m_280614_(f_96547_, line2, bx + (START_BTN_W - w2) / 2, by + 22, 0xFFFFFFFF, true);
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics gfx, int mouseX, int mouseY) {
        // 容器标题
        gfx.m_280614_(this.f_96547_, this.f_96539_, f_97728_, f_97729_, VERMILLION, false);
        // 玩家背包标签（9×3 背包上方）
        gfx.m_280614_(this.f_96547_, this.f_169604_,
                this.f_97730_, this.f_97731_, INK_BLACK, false);

        // 用修仙风格的墨迹绘制左侧配方名称条目。
        List<RefiningRecipe> recipes = visibleRecipes();
        // The slot-matched recipe is looked up once per frame so that each row can compare its id
        // against it for highlighting.
        RefiningRecipe matchedByMaterials = getEffectiveRecipe();
        // The offset is clamped before rows are counted because the filtered list can shrink
        // between frames. After clamping, recipeScrollOffset + visibleIndex always stays below the
        // list size. For example, with 10 recipes the offset is capped at 3, and rows show indices
        // 3 through 9.
        clampRecipeScroll(recipes.size());
        int visibleRows = visibleRecipeRows(recipes.size());
        int rowRight = recipeRowRight(recipes.size());
        for (int visibleIndex = 0; visibleIndex < visibleRows; visibleIndex++) {
            int recipeIndex = recipeScrollOffset + visibleIndex;
            RefiningRecipe r = recipes.get(recipeIndex);
            // Rows start at x 6, which is 2 pixels inside the panel's left edge at 4.
            int rx = 6;
            int ry = RECIPE_PANEL_Y + 2 + visibleIndex * RECIPE_ROW_H;
            boolean highlighted = matchedByMaterials != null && matchedByMaterials.id().equals(r.id());
            boolean locked = !f_97732_.canUseRecipeAtCurrentProfile(r);
            if (highlighted) {
                gfx.m_280509_(rx - 1, ry - 1, rowRight, ry + RECIPE_ROW_H - 1, GOLD_BRIGHT);
            }
            ItemStack icon = new ItemStack(r.iconItem());
            gfx.m_280480_(icon, rx, ry);
            String name = r.displayName().getString();
            int color = locked ? -7718094 : highlighted ? INK_BLACK : INK_SOFT;
            // Names start 18 pixels right of the icon column. The width passed leaves 19 pixels
            // for the icon and gap, or 28 pixels when a lock glyph must fit at rowRight - 8. The
            // width is kept at least 1.
            String trimmedName = this.f_96547_.m_92834_(name, Math.max(1, rowRight - rx - (locked ? 28 : 19)));
            gfx.m_280056_(this.f_96547_, trimmedName,
                    rx + 18, ry + 4, color, false);
            if (locked) {
                renderRecipeLock(gfx, rowRight - 8, ry + 3);
            }
        }
        renderRecipeScrollbar(gfx, recipes.size());

        // The pending upgrade is captured here so that the ghost hint in this pass and the
        // tooltips drawn later in m_88315_ use the same value.
        pendingUpgrade = f_97732_.pendingUpgrade();
        renderUpgradeGhostHint(gfx);
        renderUpgradeHelpIcon(gfx, mouseX, mouseY);
    }

    /** 在缺材料的输入槽上绘制带缺口数量的半透明提示。 */
    private void renderUpgradeGhostHint(GuiGraphics gfx) {
        // The index is reset first, so a hint that disappears cannot leave a stale hover target
        // behind.
        ghostSlotIndex = -1;
        RefiningMenu.PendingUpgrade pending = pendingUpgrade;
        if (pending == null || pending.deficit() <= 0 || f_97732_.isCrafting()) {
            return;
        }

        // The hint goes on the first empty input slot. For example, with slots 0 and 1 filled it
        // goes on slot 2, at (136, 32). If all six slots are full, it falls back to slot 5 and
        // shows only a frame and a number, without the item or the wash.
        int target = firstEmptyInputSlot();
        boolean drawGhostItem = target >= 0;
        if (!drawGhostItem) target = INPUT_SLOT_COLUMNS * 2 - 1;
        ghostSlotIndex = target;
        int gx = INPUT_SLOT_X + (target % INPUT_SLOT_COLUMNS) * INPUT_SLOT_PITCH;
        int gy = INPUT_SLOT_Y + (target / INPUT_SLOT_COLUMNS) * INPUT_SLOT_PITCH;

        // The stone item is drawn before the raised pose, so the wash, frame and number are
        // layered above it.
        if (drawGhostItem) gfx.m_280203_(new ItemStack(pending.stone()), gx, gy);
        PoseStack pose = gfx.m_280168_();
        pose.m_85836_();
        // 抬高 Z 轴，让提示盖在槽位物品之上。
        pose.m_252880_(0.0F, 0.0F, 260.0F);

        // 有空槽时叠加浅色覆盖；无空槽时只画边框和数字。
        if (drawGhostItem) gfx.m_280509_(gx, gy, gx + 16, gy + 16, GHOST_WASH);
        gfx.m_280509_(gx, gy, gx + 16, gy + 1, GHOST_FRAME);
        gfx.m_280509_(gx, gy + 15, gx + 16, gy + 16, GHOST_FRAME);
        gfx.m_280509_(gx, gy + 1, gx + 1, gy + 15, GHOST_FRAME);
        gfx.m_280509_(gx + 15, gy + 1, gx + 16, gy + 15, GHOST_FRAME);

        String deficit = Integer.toString(pending.deficit());
        if (drawGhostItem) {
            // With an item shown, the deficit is right-aligned near the slot's lower right.
            // Without one, it sits at the top-left so it does not hide the occupying stack's own
            // count.
            gfx.m_280056_(f_96547_, deficit, gx + 17 - f_96547_.m_92895_(deficit), gy + 9, GHOST_DEFICIT_INK, true);
        } else {
            gfx.m_280056_(f_96547_, deficit, gx + 1, gy - 1, GHOST_DEFICIT_INK, true);
        }
        pose.m_85849_();
    }

    private int firstEmptyInputSlot() {
        // The six indices checked here match the 3×2 grid drawn in the background and used by the
        // ghost hint.
        for (int slot = 0; slot < 6; slot++) {
            if (f_97732_.getIoContainer().m_8020_(slot).m_41619_()) return slot;
        }
        return -1;
    }

    /** 渲染始终可见的帮助图标，明确说明这套材料晋升系统的逐层逻辑。 */
    private void renderUpgradeHelpIcon(GuiGraphics gfx, int mouseX, int mouseY) {
        // Hovering swaps the border, fill and glyph colours. The glyph is centred by its measured
        // width inside the 9-pixel square.
        boolean hovered = isMouseOverHelpIcon(mouseX, mouseY);
        int edge = hovered ? -10872294 : BORDER_DARK;
        int fill = hovered ? VERMILLION : BG_PANEL;
        int ink = hovered ? FILTER_TEXT_ACTIVE : INK_BLACK;
        gfx.m_280509_(HELP_ICON_X, HELP_ICON_Y,
                HELP_ICON_X + HELP_ICON_SIZE, HELP_ICON_Y + HELP_ICON_SIZE, edge);
        gfx.m_280509_(HELP_ICON_X + 1, HELP_ICON_Y + 1,
                HELP_ICON_X + HELP_ICON_SIZE - 1, HELP_ICON_Y + HELP_ICON_SIZE - 1, fill);
        Component glyph = Component.m_237115_("screen.teldavo_cultivation.identity_draw.help_icon");
        gfx.m_280614_(f_96547_, glyph,
                HELP_ICON_X + (HELP_ICON_SIZE - f_96547_.m_92852_(glyph)) / 2,
                HELP_ICON_Y + 1, ink, false);
    }

    private boolean isMouseOverHelpIcon(int mouseX, int mouseY) {
        int relX = mouseX - f_97735_;
        int relY = mouseY - f_97736_;
        return relX >= HELP_ICON_X && relX < HELP_ICON_X + HELP_ICON_SIZE
                && relY >= HELP_ICON_Y && relY < HELP_ICON_Y + HELP_ICON_SIZE;
    }

    private boolean isMouseOverGhostSlot(int mouseX, int mouseY) {
        // This uses the slot chosen in the latest label pass. It tests only the 16×16 item area,
        // in screen coordinates.
        if (ghostSlotIndex < 0) return false;
        int gx = f_97735_ + INPUT_SLOT_X + (ghostSlotIndex % INPUT_SLOT_COLUMNS) * INPUT_SLOT_PITCH;
        int gy = f_97736_ + INPUT_SLOT_Y + (ghostSlotIndex / INPUT_SLOT_COLUMNS) * INPUT_SLOT_PITCH;
        return mouseX >= gx && mouseX < gx + 16 && mouseY >= gy && mouseY < gy + 16;
    }

    private List<Component> upgradeHelpTooltip() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_("screen.teldavo_cultivation.refining.upgrade_help.title")
                .m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237115_("screen.teldavo_cultivation.refining.upgrade_help.method")
                .m_130940_(ChatFormatting.GRAY));
        // One cost row is added per tier, skipping LOW. Each row shows the tier's stone, the stone
        // cost and the base success chance from ArtifactUpgradeRegistry and RefiningUpgradeRules.
        for (ItemTier tier : ItemTier.values()) {
            if (tier == ItemTier.LOW) continue;
            lines.add(Component.m_237110_("screen.teldavo_cultivation.refining.upgrade_help.cost_row",
                    tier.displayName(),
                    ArtifactUpgradeRegistry.stoneForTarget(tier).m_41466_(),
                    ArtifactUpgradeRegistry.stoneCostForTarget(tier),
                    formatPercent(RefiningUpgradeRules.baseSuccessChance(tier)))
                    .m_130940_(ChatFormatting.WHITE));
        }
        lines.add(Component.m_237115_("screen.teldavo_cultivation.refining.upgrade_help.no_qi")
                .m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_("screen.teldavo_cultivation.refining.tooltip.upgrade_failure_preserves")
                .m_130940_(ChatFormatting.YELLOW));
        return lines;
    }

    /** 帮助图标与幽灵缺口槽位的悬浮提示。 */
    private void renderUpgradeHintTooltips(GuiGraphics gfx, int mouseX, int mouseY) {
        // 问号图标显示晋升规则。
        if (isMouseOverHelpIcon(mouseX, mouseY)) {
            // The help tooltip returns early, so it and the missing-stone tooltip never appear
            // together.
            gfx.m_280666_(f_96547_, upgradeHelpTooltip(), mouseX, mouseY);
            return;
        }
        RefiningMenu.PendingUpgrade pending = pendingUpgrade;
        // The missing-stone tooltip needs a positive deficit and the pointer over the slot chosen
        // by the ghost hint.
        if (pending == null || pending.deficit() <= 0 || !isMouseOverGhostSlot(mouseX, mouseY)) return;
        gfx.m_280557_(f_96547_, Component.m_237110_(
                "screen.teldavo_cultivation.refining.upgrade_help.missing",
                pending.stone().m_41466_(), pending.deficit()), mouseX, mouseY);
    }

    // === HELPERS ===

    private static void renderRecipeLock(GuiGraphics gfx, int x, int y) {
        // A 6×8 padlock is drawn from blocks: a top bar and two side bars form the shackle, a body
        // covers y+3 to y+8, and a page-coloured square cut into the body forms the keyhole.
        int color = -7718094;
        gfx.m_280509_(x + 1, y, x + 5, y + 1, color);
        gfx.m_280509_(x, y + 1, x + 1, y + 4, color);
        gfx.m_280509_(x + 5, y + 1, x + 6, y + 4, color);
        gfx.m_280509_(x, y + 3, x + 6, y + 8, color);
        gfx.m_280509_(x + 2, y + 5, x + 4, y + 7, BG_PAGE);
    }

    private void renderHoveredRecipeTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        // The tooltip uses the same filtered list and the same hit test as the click handler, so
        // the row described is the row a click would pick.
        List<RefiningRecipe> recipes = visibleRecipes();
        int recipeIndex = recipeIndexAt(mouseX, mouseY, recipes.size());
        if (recipeIndex < 0) return;
        RefiningRecipe recipe = recipes.get(recipeIndex);
        renderRecipeTooltip(gfx, recipe, mouseX, mouseY);
    }

    private void renderRecipeTooltip(GuiGraphics gfx, RefiningRecipe recipe, int mouseX, int mouseY) {
        List<Component> lines = new ArrayList<>();
        lines.add(recipe.displayName().m_6881_().m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237115_("screen.teldavo_cultivation.refining.tooltip.ingredients")
                .m_130940_(ChatFormatting.GRAY));
        for (RefiningRecipe.IngredientEntry ing : recipe.ingredientList()) {
            lines.add(Component.m_237113_("  · ")
                    .m_7220_(ing.item().m_41466_().m_6881_())
                    .m_7220_(Component.m_237113_(" × " + ing.count()))
                    .m_130940_(ChatFormatting.WHITE));
        }
        lines.add(Component.m_237110_("screen.teldavo_cultivation.refining.tooltip.qi_per_item",
                recipe.qiCostPerItem()).m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237110_("screen.teldavo_cultivation.refining.tooltip.player_rank",
                f_97732_.getRefiningRank().displayName()).m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237110_("screen.teldavo_cultivation.refining.tooltip.required_rank",
                recipe.requiredRefiningRank().displayName()).m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237110_("screen.teldavo_cultivation.refining.tooltip.difficulty",
                recipe.difficulty()).m_130940_(ChatFormatting.GRAY));
        // The cap line appears only when the recipe declares a maximum tier. The tier shown is the
        // one effectiveMaxResultTier gives for the player's rank.
        if (recipe.maxResultTier() != null) {
            lines.add(Component.m_237110_("screen.teldavo_cultivation.refining.tooltip.max_tier",
                    recipe.effectiveMaxResultTier(f_97732_.getRefiningRank()).displayName())
                    .m_130940_(ChatFormatting.GRAY));
        }
        lines.add(Component.m_237110_("screen.teldavo_cultivation.refining.tooltip.duration",
                formatSeconds(recipe.durationTicks())).m_130940_(ChatFormatting.GRAY));
        if (recipe.isUpgradeRecipe() && recipe.upgradeTargetTier() != null) {
            lines.add(Component.m_237110_("screen.teldavo_cultivation.refining.tooltip.upgrade_target",
                    recipe.upgradeTargetItem().m_41466_(), recipe.upgradeTargetTier().displayName())
                    .m_130940_(ChatFormatting.GOLD));
            lines.add(Component.m_237115_("screen.teldavo_cultivation.refining.tooltip.upgrade_failure_preserves")
                    .m_130940_(ChatFormatting.YELLOW));
        }
        // The success, failure and per-tier chances all come from one profile built from the
        // recipe, the player's rank and the tier-up chance.
        RefiningOutcomeProfile profile = RefiningOutcomeProfile.forRecipe(
                recipe, f_97732_.getRefiningRank(), f_97732_.getRefiningTierUpChance());
        lines.add(Component.m_237110_("screen.teldavo_cultivation.refining.tooltip.success_chance",
                formatPercent(profile.successChance())).m_130940_(ChatFormatting.GREEN));
        if (profile.failureChance() > 0.000001D) {
            lines.add(Component.m_237110_("screen.teldavo_cultivation.refining.tooltip.failure_chance",
                    formatPercent(profile.failureChance())).m_130940_(ChatFormatting.RED));
        }
        lines.add(Component.m_237115_("screen.teldavo_cultivation.refining.tooltip.outputs")
                .m_130940_(ChatFormatting.GRAY));
        for (Map.Entry<ItemTier, Item> entry : recipe.outputs().entrySet()) {
            ItemTier tier = entry.getKey();
            double chance = profile.chanceFor(tier);
            // Chances at or below 0.000001 are treated as zero, so tiers that effectively cannot
            // appear are left out of the list.
            if (chance <= 0.000001D) continue;
            lines.add(Component.m_237110_("screen.teldavo_cultivation.refining.tooltip.tier_chance",
                    tier.displayName(), formatPercent(chance)).m_130940_(ChatFormatting.WHITE));
        }
        // The rank lock and the knowledge lock are checked separately, so both warnings can appear
        // together. The knowledge warning also needs the recipe to name a knowledge id.
        if (!f_97732_.canUseRecipeAtCurrentRank(recipe)) {
            lines.add(Component.m_237110_("screen.teldavo_cultivation.refining.tooltip.locked_rank",
                    recipe.requiredRefiningRank().displayName()).m_130940_(ChatFormatting.RED));
        }
        if (!f_97732_.hasKnowledgeForRecipe(recipe) && recipe.knowledgeId() != null) {
            lines.add(Component.m_237110_("screen.teldavo_cultivation.refining.tooltip.locked_knowledge",
                    Component.m_237115_(RefiningKnowledgeService.scrollTranslationKey(recipe.knowledgeId())))
                    .m_130940_(ChatFormatting.RED));
            lines.add(Component.m_237115_("screen.teldavo_cultivation.refining.tooltip.knowledge_source")
                    .m_130940_(ChatFormatting.GRAY));
        }
        gfx.m_280666_(this.f_96547_, lines, mouseX, mouseY);
    }

    private static String formatPercent(double chance) {
        // For example, 0.125 becomes "12.5%". Locale.ROOT keeps a dot as the decimal separator
        // whatever the player's locale.
        return String.format(Locale.ROOT, "%.1f%%", chance * 100.0D);
    }

    private static String formatSeconds(int ticks) {
        // Ticks are divided by 20 per second. For example, 50 ticks prints as "2.5".
        return String.format(Locale.ROOT, "%.1f", ticks / 20.0D);
    }

    // === 鼠标输入点 ===

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Clicks are checked in this order: dropdown, auto-retry checkbox, scrollbar, recipe row,
        // start button, and then the superclass. Each handled click returns true so later handlers
        // never see it.
        if (handleCategoryDropdownClick(mouseX, mouseY, button)) return true;

        // 配方自动填充前检查 auto-retry 复选框
        if (button == 0 && isMouseOverAutoRetryCheckbox((int) mouseX, (int) mouseY)) {
            playClick();
            boolean newState = !f_97732_.isAutoRetryEnabled();
            // The request only asks the server to set the new state. The checkbox redraws once
            // isAutoRetryEnabled reports the change.
            ModNetwork.CHANNEL.sendToServer(new SetRefiningAutoRetryPacket(newState));
            return true;
        }

        // 按当前筛选取得可见配方。
        List<RefiningRecipe> recipes = visibleRecipes();

        // 配方面板优先 — 滚动条和列表行。
        if (button == 0 && isMouseOverRecipeScrollbar(mouseX, mouseY, recipes.size())) {
            beginRecipeScrollbarDrag(mouseY, recipes.size());
            playClick();
            return true;
        }
        int recipeIndex = recipeIndexAt(mouseX, mouseY, recipes.size());
        if (button == 0 && recipeIndex >= 0) {
            playClick();
            RefiningRecipe recipe = recipes.get(recipeIndex);
            // A locked recipe still plays the click sound and consumes the click, but sends no
            // auto-fill request.
            if (!f_97732_.canUseRecipeAtCurrentProfile(recipe)) return true;
            ModNetwork.CHANNEL.sendToServer(new AutoFillRefiningRecipePacket(recipe.id()));
            return true;
        }

        // 开始按钮（左键）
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

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // While the dropdown is open, wheel input is swallowed so the list cannot scroll
        // underneath the popup.
        if (categoryDropdownOpen) return true;
        List<RefiningRecipe> recipes = visibleRecipes();
        // When the offset cannot move, the wheel event falls through to the superclass. This
        // happens with seven or fewer recipes or at either end of the list.
        if (isMouseOverRecipePanel(mouseX, mouseY) && scrollRecipes(delta, recipes.size())) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While the dropdown is open, drags are swallowed. Otherwise an active scrollbar drag maps
        // the pointer's y position to an offset.
        if (categoryDropdownOpen) return true;
        if (draggingRecipeScrollbar) {
            updateRecipeScrollFromScrollbar(mouseY, visibleRecipes().size());
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing any button ends a scrollbar drag and consumes that release.
        if (draggingRecipeScrollbar) {
            draggingRecipeScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    // 配方面板完整显示 7 行。
    private int recipeVisibleCapacity() {
        return Math.max(1, 7);
    }

    private int visibleRecipeRows(int recipeCount) {
        // For example, 10 recipes at offset 5 would give min(7, 5) = 5 rows. The label pass clamps
        // the offset before calling this method.
        return Math.min(recipeVisibleCapacity(), Math.max(0, recipeCount - recipeScrollOffset));
    }

    private int maxRecipeScrollOffset(int recipeCount) {
        // For example, 10 recipes allow offsets 0 to 3, while 7 or fewer allow only 0.
        return Math.max(0, recipeCount - recipeVisibleCapacity());
    }

    private void clampRecipeScroll(int recipeCount) {
        int maxOffset = maxRecipeScrollOffset(recipeCount);
        recipeScrollOffset = Math.max(0, Math.min(recipeScrollOffset, maxOffset));
    }

    private boolean hasRecipeScrollbar(int recipeCount) {
        return recipeCount > recipeVisibleCapacity();
    }

    private int recipeScrollbarX() {
        return RECIPE_PANEL_X + RECIPE_PANEL_W - RECIPE_SCROLLBAR_W - RECIPE_SCROLLBAR_PAD;
    }

    private int recipeScrollbarTop() {
        return RECIPE_PANEL_Y + 2;
    }

    private int recipeScrollbarBottom() {
        return RECIPE_PANEL_Y + RECIPE_PANEL_H - 2;
    }

    private int recipeScrollbarThumbH(int recipeCount) {
        int trackH = recipeScrollbarBottom() - recipeScrollbarTop();
        // The track is 156 pixels tall. The thumb takes the visible fraction of it but is at least
        // 18 pixels. For example, 14 recipes give 156 × 7 / 14 = 78 pixels, and 100 recipes give
        // 10 pixels, which rounds up to the 18-pixel minimum.
        return Math.max(18, trackH * recipeVisibleCapacity() / Math.max(1, recipeCount));
    }

    private int recipeScrollbarThumbY(int recipeCount) {
        int maxOffset = maxRecipeScrollOffset(recipeCount);
        if (maxOffset <= 0) return recipeScrollbarTop();
        int trackH = recipeScrollbarBottom() - recipeScrollbarTop();
        int thumbH = recipeScrollbarThumbH(recipeCount);
        // The thumb moves linearly over track minus thumb. For example, with 14 recipes and offset
        // 3 of 7, it sits at 36 + 78 × 3 / 7 = 36 + 33 = 69.
        return recipeScrollbarTop() + (trackH - thumbH) * recipeScrollOffset / maxOffset;
    }

    private int recipeRowRight(int recipeCount) {
        if (hasRecipeScrollbar(recipeCount)) {
            return recipeScrollbarX() - 2;
        }
        // Without a scrollbar, rows extend to x 86. With one, they stop at 81.
        return 86;
    }

    private void renderRecipeScrollbar(GuiGraphics gfx, int recipeCount) {
        if (!hasRecipeScrollbar(recipeCount)) return;
        int x = recipeScrollbarX();
        int top = recipeScrollbarTop();
        int bottom = recipeScrollbarBottom();
        int thumbY = recipeScrollbarThumbY(recipeCount);
        int thumbH = recipeScrollbarThumbH(recipeCount);
        gfx.m_280509_(x, top, x + RECIPE_SCROLLBAR_W, bottom, -9610690);
        gfx.m_280509_(x + 1, top + 1, x + RECIPE_SCROLLBAR_W - 1, bottom - 1, -4218006);
        gfx.m_280509_(x, thumbY, x + RECIPE_SCROLLBAR_W, thumbY + thumbH, VERMILLION);
        gfx.m_280509_(x + 1, thumbY + 1, x + RECIPE_SCROLLBAR_W - 1, thumbY + thumbH - 1, -2656414);
    }

    private boolean isMouseOverRecipePanel(double mouseX, double mouseY) {
        int x1 = f_97735_ + RECIPE_PANEL_X;
        int y1 = f_97736_ + RECIPE_PANEL_Y;
        return mouseX >= x1 && mouseX < x1 + RECIPE_PANEL_W
                && mouseY >= y1 && mouseY < y1 + RECIPE_PANEL_H;
    }

    private boolean isMouseOverRecipeScrollbar(double mouseX, double mouseY, int recipeCount) {
        if (!hasRecipeScrollbar(recipeCount)) return false;
        int x = f_97735_ + recipeScrollbarX();
        int top = f_97736_ + recipeScrollbarTop();
        int bottom = f_97736_ + recipeScrollbarBottom();
        // The hit area extends 1 pixel beyond each side of the 4-pixel track, which makes the thin
        // bar easier to grab.
        return mouseX >= x - 1 && mouseX < x + RECIPE_SCROLLBAR_W + 1
                && mouseY >= top && mouseY < bottom;
    }

    private int recipeIndexAt(double mouseX, double mouseY, int recipeCount) {
        if (!isMouseOverRecipePanel(mouseX, mouseY)) return -1;
        int relX = (int) mouseX - f_97735_;
        int relY = (int) mouseY - f_97736_;
        int rowRight = recipeRowRight(recipeCount);
        if (relX < RECIPE_PANEL_X + 1 || relX >= rowRight) return -1;
        // Java division truncates toward zero, so the 2 pixels between the panel top and the first
        // row still map to row 0. The strip below the seventh row maps to row 7 and is rejected by
        // the capacity check.
        int row = (relY - RECIPE_PANEL_Y - 2) / RECIPE_ROW_H;
        if (row < 0 || row >= recipeVisibleCapacity()) return -1;
        int recipeIndex = recipeScrollOffset + row;
        return recipeIndex >= 0 && recipeIndex < recipeCount ? recipeIndex : -1;
    }

    private boolean scrollRecipes(double delta, int recipeCount) {
        int maxOffset = maxRecipeScrollOffset(recipeCount);
        if (maxOffset <= 0) return false;
        int old = recipeScrollOffset;
        // Each wheel event moves exactly one row whatever its size, and a positive delta moves
        // toward the top. The method returns false when the offset did not change.
        int direction = (int) Math.signum(delta);
        recipeScrollOffset = Math.max(0, Math.min(maxOffset, recipeScrollOffset - direction));
        return old != recipeScrollOffset;
    }

    private void beginRecipeScrollbarDrag(double mouseY, int recipeCount) {
        int thumbTop = f_97736_ + recipeScrollbarThumbY(recipeCount);
        int thumbBottom = thumbTop + recipeScrollbarThumbH(recipeCount);
        // Grabbing the thumb keeps the pointer's offset within it. Clicking elsewhere on the track
        // centres the thumb on the pointer, and the immediate update below makes the list jump
        // there.
        if (mouseY >= thumbTop && mouseY < thumbBottom) {
            recipeScrollbarDragOffsetY = (int) mouseY - thumbTop;
        } else {
            recipeScrollbarDragOffsetY = recipeScrollbarThumbH(recipeCount) / 2;
        }
        draggingRecipeScrollbar = true;
        updateRecipeScrollFromScrollbar(mouseY, recipeCount);
    }

    private void updateRecipeScrollFromScrollbar(double mouseY, int recipeCount) {
        int maxOffset = maxRecipeScrollOffset(recipeCount);
        if (maxOffset <= 0) {
            recipeScrollOffset = 0;
            return;
        }
        int top = f_97736_ + recipeScrollbarTop();
        int trackH = recipeScrollbarBottom() - recipeScrollbarTop();
        int thumbH = recipeScrollbarThumbH(recipeCount);
        int travel = Math.max(1, trackH - thumbH);
        int thumbTop = (int) mouseY - recipeScrollbarDragOffsetY;
        int clampedThumbTop = Math.max(top, Math.min(top + travel, thumbTop));
        // The thumb top is clamped to the track and mapped back to an offset. For example, with
        // travel 78 and a maximum offset of 7, a thumb 39 pixels down gives round(39 × 7 / 78) =
        // round(3.5) = 4.
        recipeScrollOffset = Math.round((float) ((clampedThumbTop - top) * maxOffset) / (float) travel);
    }

    private void playClick() {
        // Both null checks let this return silently when no sound target is available.
        if (f_96541_ != null && f_96541_.m_91106_() != null) {
            f_96541_.m_91106_().m_120367_(
                    SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
        }
    }

    private List<RefiningRecipe> visibleRecipes() {
        // The query is stripped and lower-cased once. An empty query keeps every recipe that
        // passes the category filter. Otherwise a recipe matches when either its id or its display
        // name contains the query. The list is rebuilt on every call, for drawing, clicks and
        // tooltips alike.
        String query = searchBox == null ? "" : searchBox.m_94155_().strip().toLowerCase(Locale.ROOT);
        return this.f_97732_.getAllRecipes().stream()
                .filter(recipe -> categoryFilter == null || recipe.category() == categoryFilter)
                .filter(recipe -> query.isEmpty()
                        || recipe.id().toLowerCase(Locale.ROOT).contains(query)
                        || recipe.displayName().getString().toLowerCase(Locale.ROOT).contains(query))
                .toList();
    }

    private boolean isMouseOverCategoryFilter(double mouseX, double mouseY) {
        int x = f_97735_ + CATEGORY_X;
        int y = f_97736_ + CATEGORY_Y;
        return mouseX >= x && mouseX < x + CATEGORY_W
                && mouseY >= y && mouseY < y + CATEGORY_H;
    }

    private boolean handleCategoryDropdownClick(double mouseX, double mouseY, int button) {
        // Any button other than the left one is swallowed while the dropdown is open and ignored
        // while it is closed.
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
            if (isMouseOverCategoryFilter(mouseX, mouseY)) {
                closeCategoryDropdown();
                playClick();
                return true;
            }
            // A click outside the popup closes it and then continues. Because clicks on the chip
            // were handled above, the check below returns false, and the click goes on to the
            // other handlers.
            if (isInside(mouseX, mouseY, categoryDropdownBounds)) return true;
            closeCategoryDropdown();
        }

        if (!isMouseOverCategoryFilter(mouseX, mouseY)) return false;
        categoryDropdownOpen = true;
        // The rectangles are cleared on opening so no stale hit areas exist before the popup is
        // first drawn. Opening also cancels any scrollbar drag and takes focus away from the
        // search box.
        categoryDropdownOptionRects.clear();
        categoryDropdownBounds = null;
        draggingRecipeScrollbar = false;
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
            // An index outside the enum leaves the filter and the scroll position unchanged.
            if (categoryIndex < 0 || categoryIndex >= categories.length) return;
            categoryFilter = categories[categoryIndex];
        }
        // Changing the filter resets scrolling to the top and ends any drag, as a search edit
        // does.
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
        // Null bounds count as outside, which covers a popup that has not been drawn yet. The
        // ranges are half-open, like the other hit tests.
        return bounds != null
                && mouseX >= bounds[0] && mouseX < bounds[2]
                && mouseY >= bounds[1] && mouseY < bounds[3];
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // With the dropdown open, Escape only closes the popup and leaves the screen open.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && categoryDropdownOpen) {
            closeCategoryDropdown();
            return true;
        }
        // While the search box is focused it receives every key except Escape, so letters and
        // digits are typed into the query instead of closing the screen or swapping hotbar items.
        if (keyCode != GLFW.GLFW_KEY_ESCAPE && this.searchBox != null && this.searchBox.m_93696_()) {
            this.searchBox.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(gfx);
        super.m_88315_(gfx, mouseX, mouseY, partialTick);
        // Item and recipe tooltips are suppressed while the popup is open, so only the popup
        // reacts to the pointer.
        if (!categoryDropdownOpen) {
            this.m_280072_(gfx, mouseX, mouseY);
            renderHoveredRecipeTooltip(gfx, mouseX, mouseY);
            renderStartLockTooltip(gfx, mouseX, mouseY);
            renderUpgradeHintTooltips(gfx, mouseX, mouseY);
        }
        // 下拉列表绘制在所有基础屏幕内容之上，
        // 所以 inventory/hotbar 标签和可拖动槽位不会盖住它。
        renderCategoryDropdown(gfx, mouseX, mouseY);
    }

    private void renderStartLockTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        // The tooltip needs the pointer on the start button, no crafting in progress and a recipe
        // matched by the slots. Missing knowledge is reported before a rank shortfall, and only
        // one line is shown.
        if (!isMouseOverStartButton(mouseX, mouseY) || f_97732_.isCrafting()) return;
        RefiningRecipe recipe = getEffectiveRecipe();
        if (recipe == null) return;
        if (!f_97732_.hasKnowledgeForRecipe(recipe) && recipe.knowledgeId() != null) {
            Component line = Component.m_237110_("screen.teldavo_cultivation.refining.tooltip.locked_knowledge",
                    Component.m_237115_(RefiningKnowledgeService.scrollTranslationKey(recipe.knowledgeId())));
            gfx.m_280557_(f_96547_, line, mouseX, mouseY);
        } else if (!f_97732_.canUseRecipeAtCurrentRank(recipe)) {
            Component line = Component.m_237110_("screen.teldavo_cultivation.refining.tooltip.locked_rank",
                    recipe.requiredRefiningRank().displayName());
            gfx.m_280557_(f_96547_, line, mouseX, mouseY);
        }
    }
}
