/*
 * Draws the one hover tooltip for the talisman drawing screen, choosing it from the screen region
 * under the mouse. render tries the regions in a fixed priority order: flow rows, category tabs,
 * filter dropdown buttons, catalog entries, the summary box, the clear and complete buttons, then
 * material slots. It stops at the first handler that claims the position. Each handler reads state
 * from the passed screen and its menu and builds a list of styled text lines. Those lines always
 * reach the graphics object through show. Spell context changes translation keys, Qi costs and
 * which material slots are checked.
 */
package com.teldavo.cultivation.client.screen;

import static com.teldavo.cultivation.client.screen.TalismanDrawingLayout.categoryName;
import static com.teldavo.cultivation.client.screen.TalismanDrawingLayout.filterGeometry;
import static com.teldavo.cultivation.client.screen.TalismanDrawingLayout.flowY;
import static com.teldavo.cultivation.client.screen.TalismanDrawingLayout.inside;
import static com.teldavo.cultivation.client.screen.TalismanDrawingLayout.modeName;
import static com.teldavo.cultivation.client.screen.TalismanDrawingLayout.regionKey;

import com.teldavo.cultivation.client.screen.TalismanDrawingCatalog.CategoryFilter;
import com.teldavo.cultivation.client.screen.TalismanDrawingCatalog.Dropdown;
import com.teldavo.cultivation.client.screen.TalismanDrawingCatalog.Entry;
import com.teldavo.cultivation.client.screen.TalismanDrawingLayout.FilterGeometry;
import com.teldavo.cultivation.client.screen.TalismanDrawingLayout.FilterRect;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileIssue;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanQiCost;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only static helpers that take the screen as an argument, so it keeps no state of its own
 * between frames.
 */
final class TalismanDrawingTooltipPresenter {
    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private TalismanDrawingTooltipPresenter() {
    }

    /**
     * Order matters where hit areas could overlap, because a handler that returns true hides every
     * later one. The material tooltip returns nothing and runs only when no earlier region claimed
     * the mouse.
     */
    static void render(TalismanDrawingScreen screen, GuiGraphics graphics, int mouseX, int mouseY) {
        // No ordinary tooltip is shown while a dropdown is open.
        if (screen.openDropdown() != Dropdown.NONE) {
            return;
        }
        if (renderFlowTooltip(screen, graphics, mouseX, mouseY)) {
            return;
        }
        if (renderCategoryTooltip(screen, graphics, mouseX, mouseY)) {
            return;
        }
        if (renderDropdownTooltip(screen, graphics, mouseX, mouseY)) {
            return;
        }
        if (renderCatalogTooltip(screen, graphics, mouseX, mouseY)) {
            return;
        }
        if (renderSummaryTooltip(screen, graphics, mouseX, mouseY)) {
            return;
        }
        if (renderClearTooltip(screen, graphics, mouseX, mouseY)) {
            return;
        }
        if (renderCompleteTooltip(screen, graphics, mouseX, mouseY)) {
            return;
        }
        renderMaterialTooltip(screen, graphics, mouseX, mouseY);
    }

    /**
     * Checks five flow rows, all at FLOW_X, with each row's vertical position taken from
     * flowY(slot). Slot 0 is the mode start row, and slots 1 to 4 map to glyph indices 0 to 3. The
     * method returns true on the first hit even if the glyph tooltip then draws nothing, so
     * lower-priority tooltips stay hidden anywhere over the flow column.
     */
    private static boolean renderFlowTooltip(TalismanDrawingScreen screen, GuiGraphics graphics,
                                             int mouseX, int mouseY) {
        for (int slot = 0; slot <= 4; slot++) {
            if (inside(mouseX, mouseY, screen.panelLeft() + TalismanDrawingLayout.FLOW_X, screen.panelTop() + flowY(slot), TalismanDrawingLayout.FLOW_WIDTH, TalismanDrawingLayout.FLOW_HEIGHT)) {
                if (slot == 0) {
                    renderStartFlowTooltip(screen, graphics, mouseX, mouseY);
                } else {
                    // Shifts the slot down by one. For example, slot 2 shows selected glyph index
                    // 1, and the region heading adds the one back, so the key again uses region 2.
                    renderGlyphFlowTooltip(screen, graphics, slot - 1, mouseX, mouseY);
                }
                return true;
            }
        }
        return false;
    }

    private static void renderStartFlowTooltip(TalismanDrawingScreen screen, GuiGraphics graphics,
                                               int mouseX, int mouseY) {
        // With no mode chosen yet, the start row shows its region heading and a grey hint to
        // choose a mode. Once a mode is chosen, the row reuses the mode tooltip that mode catalog
        // entries also show.
        if (screen.selectedMode() == null) {
            show(screen, graphics, List.of(
                    Component.m_237115_(regionKey(screen.drawingContext(), 0)).m_130940_(ChatFormatting.GOLD),
                    Component.m_237115_("gui.teldavo_cultivation.talisman.tooltip.choose_mode_first")
                            .m_130940_(ChatFormatting.GRAY)
            ), mouseX, mouseY);
        } else {
            showModeTooltip(screen, graphics, screen.selectedMode(), mouseX, mouseY);
        }
    }

    private static void renderGlyphFlowTooltip(TalismanDrawingScreen screen, GuiGraphics graphics,
                                               int index, int mouseX, int mouseY) {
        // A row past the end of the selected glyphs is an empty region. With two glyphs selected,
        // hovering slot 3 gives index 2, which is at least the size 2, so the empty-region hint is
        // shown.
        if (index >= screen.selectedGlyphs().size()) {
            show(screen, graphics, List.of(
                    Component.m_237115_(regionKey(screen.drawingContext(), index + 1)).m_130940_(ChatFormatting.GOLD),
                    Component.m_237115_("gui.teldavo_cultivation.talisman.tooltip.empty_region")
                            .m_130940_(ChatFormatting.GRAY)
            ), mouseX, mouseY);
            return;
        }

        TalismanGlyphDefinition definition = TalismanGlyphCatalog.find(
                screen.selectedGlyphs().get(index)).orElse(null);
        // If the stored glyph id does not resolve in the glyph catalog, no tooltip is drawn, yet
        // the flow handler has already counted the hover as handled.
        if (definition == null) {
            return;
        }

        List<Component> lines = glyphDescription(definition);
        // The heading is inserted at the front, which works because glyphDescription returns a new
        // growable list. The final order is region heading, glyph name, description, an optional
        // error, then the remove hint.
        lines.add(0, Component.m_237115_(regionKey(screen.drawingContext(), index + 1))
                .m_130940_(ChatFormatting.GOLD));
        // The current plan is compiled on every hovered frame, and only an issue tied to this
        // glyph index adds its red error line.
        TalismanCompileIssue issue = screen.issueForSlot(screen.compileCurrent(), index);
        if (issue != null) {
            lines.add(Component.m_237115_(issue.error().translationKey()).m_130940_(ChatFormatting.RED));
        }
        lines.add(Component.m_237115_("gui.teldavo_cultivation.talisman.tooltip.click_remove")
                .m_130940_(ChatFormatting.YELLOW));
        show(screen, graphics, lines, mouseX, mouseY);
    }

    private static boolean renderCatalogTooltip(TalismanDrawingScreen screen, GuiGraphics graphics,
                                                int mouseX, int mouseY) {
        // A null entry means the mouse is over no catalog entry, so the chain moves on to the
        // summary box.
        Entry entry = screen.catalogEntryAt(mouseX, mouseY);
        if (entry == null) {
            return false;
        }
        // Mode entries share the mode tooltip, and every other entry is treated as a glyph with a
        // definition.
        if (entry.isMode()) {
            showModeTooltip(screen, graphics, entry.mode(), mouseX, mouseY);
            return true;
        }

        TalismanGlyphDefinition definition = entry.definition();
        List<Component> lines = glyphDescription(definition);
        lines.add(Component.m_237110_(
                "gui.teldavo_cultivation.talisman.tooltip.category",
                categoryName(definition.category())
        ).m_130940_(ChatFormatting.GOLD));
        // The shown cost is what appending this glyph to the current plan would add, built from
        // the selected mode and glyphs. In spell context that value is then passed through the
        // spell creation Qi conversion.
        long nextQiCost = TalismanQiCost.nextGlyphCost(
                TalismanPlan.current(screen.selectedMode(), screen.selectedGlyphs()), definition.id());
        if (screen.isSpellContext()) {
            nextQiCost = SpellBalanceTable.customSpellCreationQiCost(nextQiCost);
        }
        lines.add(Component.m_237110_(
                "gui.teldavo_cultivation.talisman.tooltip.next_qi_cost",
                nextQiCost
        ).m_130940_(ChatFormatting.AQUA));
        // Outside spell context, every supported mode is listed. In spell context, only the modes
        // the menu's drawing context allows are listed.
        for (var mode : definition.supportedModes()) {
            if (!screen.isSpellContext() || screen.drawingMenu().drawingContext().allowsMode(mode)) {
                lines.add(Component.m_237110_("gui.teldavo_cultivation.talisman.tooltip.supported_mode",
                        modeName(screen.drawingContext(), mode)).m_130940_(ChatFormatting.DARK_GREEN));
            }
        }
        // The reason, when the screen reports one, comes last and is styled red, after the
        // category, cost and mode lines.
        Component disabledReason = screen.glyphDisabledReason(definition);
        if (disabledReason != null) {
            lines.add(disabledReason.m_6881_().m_130940_(ChatFormatting.RED));
        }
        show(screen, graphics, lines, mouseX, mouseY);
        return true;
    }

    /**
     * Builds a fresh list holding the glyph name in dark red and its description in grey, so
     * callers can insert and append lines.
     */
    private static List<Component> glyphDescription(TalismanGlyphDefinition definition) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_(definition.displayNameKey()).m_130940_(ChatFormatting.DARK_RED));
        lines.add(Component.m_237115_(definition.descriptionKey()).m_130940_(ChatFormatting.GRAY));
        return lines;
    }

    /**
     * Builds three lines: mode name, description and Qi cost. The description key gains a
     * "spell.mode." segment in spell context and uses "mode." otherwise, followed by the mode's
     * serialized name. In spell context the cost line also switches to the creation key and shows
     * the converted cost instead of the raw mode cost.
     */
    private static void showModeTooltip(TalismanDrawingScreen screen, GuiGraphics graphics,
                                        TalismanUseMode mode, int mouseX, int mouseY) {
        show(screen, graphics, List.of(
                modeName(screen.drawingContext(), mode).m_6881_().m_130940_(ChatFormatting.GOLD),
                Component.m_237115_("gui.teldavo_cultivation.talisman."
                                + (screen.isSpellContext() ? "spell.mode." : "mode.")
                                + mode.serializedName() + ".description")
                        .m_130940_(ChatFormatting.GRAY),
                Component.m_237110_(screen.isSpellContext()
                                ? "gui.teldavo_cultivation.talisman.spell.tooltip.mode_creation_qi"
                                : "gui.teldavo_cultivation.talisman.tooltip.qi_cost",
                        screen.isSpellContext()
                                ? SpellBalanceTable.customSpellCreationQiCost(mode.qiCost())
                                : mode.qiCost())
                        .m_130940_(ChatFormatting.AQUA)
        ), mouseX, mouseY);
    }

    /**
     * Tab positions come from filterGeometry, which takes the font and both current filters, and
     * geometry.category(index) is matched to CategoryFilter.values() by position. Every tab uses
     * the same 11-pixel-tall strip, 43 pixels below the panel top.
     */
    private static boolean renderCategoryTooltip(TalismanDrawingScreen screen, GuiGraphics graphics,
                                                 int mouseX, int mouseY) {
        CategoryFilter[] filters = CategoryFilter.values();
        FilterGeometry geometry = filterGeometry(screen.screenFont(),
                screen.elementFilter(), screen.functionFilter());
        for (int index = 0; index < filters.length; index++) {
            FilterRect rect = geometry.category(index);
            if (inside(mouseX, mouseY, screen.panelLeft() + rect.x(), screen.panelTop() + 43,
                    rect.width(), 11)) {
                show(screen, graphics, List.of(
                        Component.m_237115_(filters[index].translationKey()).m_130940_(ChatFormatting.GOLD),
                        Component.m_237115_(filters[index].descriptionKey()).m_130940_(ChatFormatting.GRAY)
                ), mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    /**
     * The dropdown buttons sit on the same strip as the category tabs and are checked after them.
     * Only ELEMENT and FUNCTION are tested, and each maps to the filter key suffix "element" or
     * "function".
     */
    private static boolean renderDropdownTooltip(TalismanDrawingScreen screen, GuiGraphics graphics,
                                                 int mouseX, int mouseY) {
        FilterGeometry geometry = filterGeometry(screen.screenFont(),
                screen.elementFilter(), screen.functionFilter());
        for (Dropdown dropdown : List.of(Dropdown.ELEMENT, Dropdown.FUNCTION)) {
            FilterRect rect = geometry.dropdown(dropdown);
            if (inside(mouseX, mouseY, screen.panelLeft() + rect.x(), screen.panelTop() + 43,
                    rect.width(), 11)) {
                showFilterTooltip(screen, graphics,
                        dropdown == Dropdown.ELEMENT ? "element" : "function", mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a single grey line whose key is the filter tooltip prefix plus the given suffix.
     */
    private static void showFilterTooltip(TalismanDrawingScreen screen, GuiGraphics graphics,
                                          String filter, int mouseX, int mouseY) {
        show(screen, graphics, List.of(Component.m_237115_(
                "gui.teldavo_cultivation.talisman.tooltip.filter." + filter)
                .m_130940_(ChatFormatting.GRAY)), mouseX, mouseY);
    }

    /**
     * The summary box covers 135 by 28 pixels at panel offset (8, 150). It shows the summary and
     * Qi status lines, and spell context adds the context note as a third line.
     */
    private static boolean renderSummaryTooltip(TalismanDrawingScreen screen, GuiGraphics graphics,
                                                int mouseX, int mouseY) {
        if (!inside(mouseX, mouseY, screen.panelLeft() + 8, screen.panelTop() + 150, 135, 28)) {
            return false;
        }
        List<Component> lines = new ArrayList<>();
        lines.add(screen.summaryComponent());
        lines.add(screen.qiStatusComponent());
        if (screen.isSpellContext()) {
            lines.add(screen.contextNoteComponent());
        }
        show(screen, graphics, lines, mouseX, mouseY);
        return true;
    }

    /**
     * The clear button covers 63 by 18 pixels at panel offset (8, 182), on the same row as the
     * complete button.
     */
    private static boolean renderClearTooltip(TalismanDrawingScreen screen, GuiGraphics graphics,
                                              int mouseX, int mouseY) {
        if (!inside(mouseX, mouseY, screen.panelLeft() + 8, screen.panelTop() + 182, 63, 18)) {
            return false;
        }
        show(screen, graphics, List.of(Component.m_237115_(
                "gui.teldavo_cultivation.talisman.tooltip.clear").m_130940_(ChatFormatting.GRAY)),
                mouseX, mouseY);
        return true;
    }

    /**
     * The complete button covers 67 by 18 pixels at panel offset (76, 182), to the right of the
     * clear button.
     */
    private static boolean renderCompleteTooltip(TalismanDrawingScreen screen, GuiGraphics graphics,
                                                 int mouseX, int mouseY) {
        if (!inside(mouseX, mouseY, screen.panelLeft() + 76, screen.panelTop() + 182, 67, 18)) {
            return false;
        }
        Component disabledReason = screen.completionDisabledReason();
        List<Component> lines = new ArrayList<>();
        // When completion is allowed, the action text shows in gold. When it is blocked, only the
        // red reason shows, and the shift hint below is skipped.
        lines.add(disabledReason == null
                ? screen.completionActionTooltip().m_6881_().m_130940_(ChatFormatting.GOLD)
                : disabledReason.m_6881_().m_130940_(ChatFormatting.RED));
        // The shift hint is added only when completion is allowed and the screen is not in spell
        // context.
        if (disabledReason == null && !screen.isSpellContext()) {
            lines.add(Component.m_237115_(
                            "gui.teldavo_cultivation.talisman.tooltip.seal_shift")
                    .m_130940_(ChatFormatting.YELLOW));
        }
        show(screen, graphics, lines, mouseX, mouseY);
        return true;
    }

    /**
     * Spell context checks every slot the menu reports. Otherwise only the first two menu slot
     * positions count, so a third position is never reported here.
     */
    static boolean isBulkMaterialHovered(TalismanDrawingScreen screen, int mouseX, int mouseY) {
        TalismanDrawingMenu menu = screen.drawingMenu();
        int materialSlots = screen.isSpellContext() ? menu.materialSlotCount() : 2;
        for (int index = 0; index < materialSlots; index++) {
            if (materialHovered(screen, mouseX, mouseY, menu.materialSlotX(index))) {
                return true;
            }
        }
        return false;
    }

    private static void renderMaterialTooltip(TalismanDrawingScreen screen, GuiGraphics graphics,
                                              int mouseX, int mouseY) {
        TalismanDrawingMenu menu = screen.drawingMenu();
        // In spell context, only the menu's indexed material slots are checked. The method returns
        // even when none is hovered, so the paper, cinnabar and brush checks below never run for
        // spells.
        if (screen.isSpellContext()) {
            for (int index = 0; index < menu.materialSlotCount(); index++) {
                if (materialHovered(screen, mouseX, mouseY, menu.materialSlotX(index))) {
                    ItemStack stack = menu.materialStack(index);
                    // An empty stack falls back to an indexed key, for example the spell material
                    // key ending in ".0" for slot 0.
                    Component name = stack.m_41619_()
                            ? Component.m_237115_("gui.teldavo_cultivation.talisman.spell.material."
                            + index)
                            : stack.m_41786_();
                    show(screen, graphics, List.of(
                            name.m_6881_().m_130940_(ChatFormatting.GOLD),
                            Component.m_237110_(
                                            "gui.teldavo_cultivation.talisman.spell.material.stored",
                                            menu.storedMaterialCount(index),
                                            menu.materialCapacity())
                                    .m_130940_(ChatFormatting.GRAY),
                            Component.m_237110_(
                                            "gui.teldavo_cultivation.talisman.spell.material"
                                                    + ".inventory",
                                            menu.inventoryMaterialCount(index))
                                    .m_130940_(ChatFormatting.GRAY),
                            Component.m_237110_(
                                            "gui.teldavo_cultivation.talisman.spell.material.required",
                                            menu.materialCount(index), 1)
                                    .m_130940_(menu.materialCount(index) >= 1L
                                            ? ChatFormatting.GRAY : ChatFormatting.RED),
                            Component.m_237115_(
                                            "gui.teldavo_cultivation.talisman.spell.material"
                                                    + ".debit_order")
                                    .m_130940_(ChatFormatting.DARK_AQUA)
                    ), mouseX, mouseY);
                    return;
                }
            }
            return;
        }
        // Paper, cinnabar and brush sit at fixed x offsets 223, 249 and 275. The brush tooltip
        // appears only while its stack is empty, so an occupied brush slot shows nothing from this
        // method.
        if (materialHovered(screen, mouseX, mouseY, 223)) {
            showBulkMaterial(screen, graphics, "paper", menu.paperStack(),
                    menu.paperCount(), menu.materialCapacity(), mouseX, mouseY);
        } else if (materialHovered(screen, mouseX, mouseY, 249)) {
            showBulkMaterial(screen, graphics, "cinnabar", menu.cinnabarStack(),
                    menu.cinnabarCount(), menu.materialCapacity(), mouseX, mouseY);
        } else if (menu.brushStack().m_41619_() && materialHovered(screen, mouseX, mouseY, 275)) {
            showMaterial(screen, graphics, "brush", mouseX, mouseY);
        }
    }

    /**
     * Every material slot uses a 16 by 16 box at 20 pixels below the panel top, and only the
     * horizontal offset differs between slots.
     */
    private static boolean materialHovered(TalismanDrawingScreen screen, int mouseX, int mouseY,
                                           int slotX) {
        return inside(mouseX, mouseY, screen.panelLeft() + slotX, screen.panelTop() + 20, 16, 16);
    }

    private static void showMaterial(TalismanDrawingScreen screen, GuiGraphics graphics,
                                     String name, int mouseX, int mouseY) {
        show(screen, graphics, List.of(Component.m_237115_(
                        "gui.teldavo_cultivation.talisman.material." + name)
                .m_130940_(ChatFormatting.GOLD)), mouseX, mouseY);
    }

    private static void showBulkMaterial(TalismanDrawingScreen screen, GuiGraphics graphics,
                                         String name, net.minecraft.world.item.ItemStack stack,
                                         long count, long capacity, int mouseX, int mouseY) {
        // The stack's own name is used when it holds an item, and the generic material key
        // otherwise. The stored line then shows the count against the capacity.
        Component heading = stack.m_41619_()
                ? Component.m_237115_("gui.teldavo_cultivation.talisman.material." + name)
                : stack.m_41786_();
        show(screen, graphics, List.of(
                heading.m_6881_().m_130940_(ChatFormatting.GOLD),
                Component.m_237110_("gui.teldavo_cultivation.talisman.material.stored",
                        count, capacity)
                        .m_130940_(ChatFormatting.GRAY)
        ), mouseX, mouseY);
    }

    /**
     * The only place that draws a tooltip, using the screen's font at the mouse position.
     */
    private static void show(TalismanDrawingScreen screen, GuiGraphics graphics,
                             List<Component> lines, int mouseX, int mouseY) {
        graphics.m_280666_(screen.screenFont(), lines, mouseX, mouseY);
    }
}
