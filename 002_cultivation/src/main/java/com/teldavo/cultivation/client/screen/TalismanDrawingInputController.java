/*
 * Routes the talisman drawing screen's mouse, key and slot input into the catalog viewport's state
 * and into menu or draft actions sent through the screen. mouseClicked tries its handlers in a
 * fixed priority order and stops at the first one that consumes the click. An open dropdown is
 * checked first, so it captures every left click until it closes. Scrollbar drag state lives in
 * the catalog: a scrollbar click starts it, mouseDragged moves it, mouseReleased finishes it, and
 * removed cancels it.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.cultivation.talisman.TalismanDraftActions;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.inventory.SpellForgeMaterials;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;
import com.teldavo.cultivation.inventory.TalismanTableMenuActions;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TalismanDrawingInputController {
    private final TalismanDrawingScreen screen;
    private final TalismanDrawingCatalogViewport catalog;

    TalismanDrawingInputController(TalismanDrawingScreen screen, TalismanDrawingCatalogViewport catalog) {
        this.screen = screen;
        this.catalog = catalog;
    }

    /**
     * The handler order is significant. handleOpenDropdownClick returns true whenever a dropdown
     * is open, so no later handler runs until it closes. Other buttons are swallowed only while a
     * dropdown is open, and they leave it open.
     */
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return catalog.openDropdown() != TalismanDrawingCatalog.Dropdown.NONE;
        if (handleOpenDropdownClick(mouseX, mouseY)) return true;
        if (handleCategoryFilterClick(mouseX, mouseY)) return true;
        if (handleDropdownToggleClick(mouseX, mouseY)) return true;
        if (handleFlowClick(mouseX, mouseY)) return true;
        if (handleScrollbarClick(mouseX, mouseY)) return true;
        if (handleCatalogClick(mouseX, mouseY)) return true;
        if (handleClearClick(mouseX, mouseY)) return true;
        return handleCompleteClick(mouseX, mouseY);
    }

    /**
     * Returning false leaves the click to the caller's default handling.
     */
    boolean slotClicked(@Nullable Slot slot, int slotId, int mouseButton, @NotNull ClickType clickType) {
        TalismanDrawingMenu menu = screen.drawingMenu();
        // Outside the spell context, only slots 0 and 1 count as material slots. For example, slot
        // 2 falls through even when it is below materialSlotCount.
        if (slotId >= 0 && slotId < menu.materialSlotCount() && (menu.isSpellContext() || slotId == 0 || slotId == 1)) {
            // Click types other than PICKUP and QUICK_MOVE give -1, which is still sent, and the
            // click is consumed.
            int action = clickType == ClickType.PICKUP ? TalismanTableMenuActions.materialPickup(slotId, mouseButton)
                : clickType == ClickType.QUICK_MOVE ? TalismanTableMenuActions.materialQuickWithdraw(slotId) : -1;
            screen.sendMenuAction(action);
            return true;
        }
        ItemStack stack = slot == null ? ItemStack.f_41583_ : slot.m_7993_();
        // In the spell context, any item with a material index is depositable. Otherwise only
        // talisman paper and cinnabar are.
        boolean depositable = menu.isSpellContext()
            ? SpellForgeMaterials.materialIndex(stack) >= 0
            : stack.m_150930_(ModItems.TALISMAN_PAPER.get())
                || stack.m_150930_(ModItems.CINNABAR.get());
        // Only shift-clicks on slots at or after playerSlotStart deposit. Plain pickups in the
        // player inventory return false.
        if (clickType == ClickType.QUICK_MOVE && slotId >= menu.playerSlotStart() && depositable) {
            screen.sendMenuAction(TalismanTableMenuActions.playerQuickDeposit(slotId, menu.playerSlotStart()));
            return true;
        }
        return false;
    }

    /**
     * Scrolling is swallowed while a dropdown is open. Over the grid or track it is consumed even
     * if scrollBy reports no movement, and the click sound plays only when the view actually
     * moved.
     */
    boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (catalog.openDropdown() != TalismanDrawingCatalog.Dropdown.NONE) return true;
        boolean overGrid = catalog.isOverCatalog(screen.panelLeft(), screen.panelTop(), mouseX, mouseY);
        boolean overTrack = catalog.isOverScrollbar(screen.panelLeft(), screen.panelTop(), mouseX, mouseY);
        if (!overGrid && !overTrack) return false;
        boolean scrolled = catalog.scrollBy(delta);
        if (scrolled) screen.playClick();
        return true;
    }

    boolean mouseDragged(double mouseY, int button) {
        if (catalog.isDraggingScrollbar() && button == 0) {
            catalog.dragTo(mouseY, screen.panelTop());
            return true;
        }
        return false;
    }

    /**
     * The final drag position is applied before the drag is cancelled, so movement since the last
     * drag event still counts.
     */
    boolean mouseReleased(double mouseY, int button) {
        if (catalog.isDraggingScrollbar() && button == 0) {
            catalog.dragTo(mouseY, screen.panelTop());
            catalog.cancelScrollbarDrag();
            return true;
        }
        return false;
    }

    boolean keyPressed(int keyCode) {
        // 256 is the Escape key code
        if (keyCode != 256) return false;
        // One Escape closes a dropdown first. Disarming the spell confirmation then takes a second
        // press.
        if (catalog.openDropdown() != TalismanDrawingCatalog.Dropdown.NONE) {
            catalog.setOpenDropdown(TalismanDrawingCatalog.Dropdown.NONE);
            return true;
        }
        if (screen.isSpellCreationConfirmationArmed()) {
            screen.clearSpellCreationConfirmation();
            return true;
        }
        return false;
    }

    /**
     * Clears drag state so a drag cannot carry over after the screen is removed.
     */
    void removed() {
        catalog.cancelScrollbarDrag();
    }

    /**
     * With a dropdown open, a click picks an option, closes the dropdown via its own anchor, or
     * switches to the other anchor. A click anywhere else closes it silently and is still
     * consumed.
     */
    private boolean handleOpenDropdownClick(double mouseX, double mouseY) {
        TalismanDrawingCatalog.Dropdown open = catalog.openDropdown();
        if (open == TalismanDrawingCatalog.Dropdown.NONE) return false;
        int option = catalog.dropdownOptionAt(screen.screenFont(), screen.panelLeft(), screen.panelTop(), mouseX, mouseY);
        if (option >= 0) {
            catalog.applyOpenDropdownSelection(option);
            catalog.setOpenDropdown(TalismanDrawingCatalog.Dropdown.NONE);
            screen.playClick();
            return true;
        }
        if (catalog.insideDropdownAnchor(screen.screenFont(), screen.panelLeft(), screen.panelTop(), open, mouseX, mouseY)) {
            catalog.setOpenDropdown(TalismanDrawingCatalog.Dropdown.NONE);
            screen.playClick();
            return true;
        }
        // Any open dropdown other than ELEMENT maps to ELEMENT here, so only these two anchors are
        // tested.
        TalismanDrawingCatalog.Dropdown other = open == TalismanDrawingCatalog.Dropdown.ELEMENT
            ? TalismanDrawingCatalog.Dropdown.FUNCTION
            : TalismanDrawingCatalog.Dropdown.ELEMENT;
        if (catalog.insideDropdownAnchor(screen.screenFont(), screen.panelLeft(), screen.panelTop(), other, mouseX, mouseY)) {
            catalog.setOpenDropdown(other);
            screen.playClick();
            return true;
        }
        catalog.setOpenDropdown(TalismanDrawingCatalog.Dropdown.NONE);
        return true;
    }

    private boolean handleCategoryFilterClick(double mouseX, double mouseY) {
        TalismanDrawingCatalog.CategoryFilter selected = catalog.categoryAt(
            screen.screenFont(), screen.panelLeft(), screen.panelTop(), mouseX, mouseY
        );
        if (selected == null) return false;
        catalog.selectCategory(selected);
        screen.playClick();
        return true;
    }

    private boolean handleDropdownToggleClick(double mouseX, double mouseY) {
        TalismanDrawingCatalog.Dropdown selected = catalog.dropdownAnchorAt(
            screen.screenFont(), screen.panelLeft(), screen.panelTop(), mouseX, mouseY
        );
        if (selected == null) return false;
        catalog.setOpenDropdown(selected);
        screen.playClick();
        return true;
    }

    /**
     * Each flow row is tested at flowY(flowIndex). Clicking row 3, for example, removes glyph 2.
     * Clicking the mode row gives glyphIndex -1, which is consumed with no action.
     */
    private boolean handleFlowClick(double mouseX, double mouseY) {
        // Flow slot 0 is the mode; slots 1..4 hold glyphs
        for (int flowIndex = 0; flowIndex <= 4; flowIndex++) {
            if (!TalismanDrawingLayout.inside(mouseX, mouseY, screen.panelLeft() + TalismanDrawingLayout.FLOW_X,
                    screen.panelTop() + TalismanDrawingLayout.flowY(flowIndex), TalismanDrawingLayout.FLOW_WIDTH, TalismanDrawingLayout.FLOW_HEIGHT)) continue;
            int glyphIndex = flowIndex - 1;
            if (glyphIndex >= 0) screen.applyDraftAction(TalismanDraftActions.removeGlyph(glyphIndex));
            return true;
        }
        return false;
    }

    private boolean handleScrollbarClick(double mouseX, double mouseY) {
        if (!catalog.isOverScrollbar(screen.panelLeft(), screen.panelTop(), mouseX, mouseY)) return false;
        // When there is nothing to scroll (max row 0 or less), a track click is consumed without
        // starting a drag.
        if (catalog.maxScrollRow(catalog.visibleEntries().size()) <= 0) return true;
        catalog.beginScrollbarDrag(mouseY, screen.panelTop());
        return true;
    }

    /**
     * Mode entries always switch the mode. Glyph entries are appended only when the screen's
     * canSelect allows it, and a refused glyph still consumes the click.
     */
    private boolean handleCatalogClick(double mouseX, double mouseY) {
        TalismanDrawingCatalog.Entry entry = catalog.entryAt(screen.panelLeft(), screen.panelTop(), mouseX, mouseY);
        if (entry == null) return false;
        if (entry.isMode()) {
            screen.applyDraftAction(TalismanDraftActions.selectMode(entry.mode()));
        } else {
            TalismanGlyphDefinition definition = entry.definition();
            if (screen.canSelect(definition)) screen.applyDraftAction(TalismanDraftActions.appendGlyph(definition.id()));
        }
        return true;
    }

    private boolean handleClearClick(double mouseX, double mouseY) {
        // The clear button sits at panel offset (8, 182) and is 63 by 18. It sends nothing when no
        // glyphs are selected, but the click is still consumed.
        if (!TalismanDrawingLayout.inside(mouseX, mouseY, screen.panelLeft() + 8, screen.panelTop() + 182, 63, 18)) return false;
        // 16396 is the clear-draft action id
        if (!screen.selectedGlyphs().isEmpty()) screen.applyDraftAction(16396);
        return true;
    }

    private boolean handleCompleteClick(double mouseX, double mouseY) {
        // The complete button sits at (76, 182), 67 by 18, to the right of clear. As the last
        // handler, its false return means mouseClicked reports the click as unhandled.
        if (!TalismanDrawingLayout.inside(mouseX, mouseY, screen.panelLeft() + 76, screen.panelTop() + 182, 67, 18)) return false;
        screen.requestCompletion();
        return true;
    }
}
