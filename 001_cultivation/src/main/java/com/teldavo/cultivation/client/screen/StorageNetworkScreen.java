/*
 * Draws a paged view of the storage network menu and turns arrow-button clicks and mouse-wheel
 * turns into page requests sent through sendButton. The screen never changes the page itself; it
 * reads page() and pageCount() from the menu on every draw and input, so button states and the
 * page label follow what the menu reports. m_7286_ paints the panel, slot cells and buttons,
 * m_280003_ adds the title and page label, and m_88315_ overlays compact stack counts. Button
 * offsets appear both in the drawNav calls and in m_6375_, so moving a button means changing both.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.inventory.StorageNetworkMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public final class StorageNetworkScreen extends AbstractContainerScreen<StorageNetworkMenu> {
    private static final int PAPER = 0xFFF1E6CC;
    private static final int PANEL = 0xFFE5D4AE;
    private static final int CELL = 0xFFE9D9B7;
    private static final int CELL_SHADOW = 0xFFC6B186;
    private static final int INK = 0xFF241C17;
    private static final int MUTED = 0xFF6D5D4B;
    private static final int GOLD = 0xFFC6A04A;
    private static final int BORDER = 0xFF5B4937;
    /**
     * Both nav buttons share this 14 by 12 size, and over() uses it as the hit box, so drawing and
     * clicking stay in step.
     */
    private static final int NAV_W = 14;
    private static final int NAV_H = 12;
    private static final int NAV_Y = 5;

    public StorageNetworkScreen(StorageNetworkMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Panel size comes from the menu, so the layout code below works from f_97726_ and
        // f_97727_ rather than fixed numbers.
        this.f_97726_ = StorageNetworkMenu.imageWidth();
        this.f_97727_ = StorageNetworkMenu.imageHeight();
        // m_280003_ draws the title at this (8, 7) position, and the page label reuses the same y.
        this.f_97728_ = 8;
        this.f_97729_ = 7;
        // Moves the player inventory label off screen
        this.f_97730_ = -10_000;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        m_280273_(gfx);
        super.m_88315_(gfx, mouseX, mouseY, partialTick);
        // Counts are drawn after the superclass pass, so they come later than anything that pass
        // draws.
        drawNetworkCounts(gfx);
        m_280072_(gfx, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        int x = this.f_97735_;
        int y = this.f_97736_;
        // Paints a rectangle 3 px larger on every side than the panel, then the panel itself, two
        // frames inset by 0 and 3 px, and a 1 px gold rule at y + 18 under the title row.
        gfx.m_280509_(x - 3, y - 3, x + f_97726_ + 3, y + f_97727_ + 3, 0x88000000);
        gfx.m_280509_(x, y, x + f_97726_, y + f_97727_, PAPER);
        frame(gfx, x, y, x + f_97726_, y + f_97727_, GOLD);
        frame(gfx, x + 3, y + 3, x + f_97726_ - 3, y + f_97727_ - 3, BORDER);
        gfx.m_280509_(x + 6, y + 18, x + f_97726_ - 6, y + 19, GOLD);

        for (Slot slot : this.f_97732_.f_38839_) {
            // Each cell is 18 by 18 and starts 1 px up and left of the slot position, leaving a
            // gold 1 px rim, a 16 by 16 fill, and a 1 px shadow along the top and left edges.
            int sx = x + slot.f_40220_ - 1;
            int sy = y + slot.f_40221_ - 1;
            gfx.m_280509_(sx, sy, sx + 18, sy + 18, GOLD);
            gfx.m_280509_(sx + 1, sy + 1, sx + 17, sy + 17, CELL);
            gfx.m_280509_(sx + 1, sy + 1, sx + 17, sy + 2, CELL_SHADOW);
            gfx.m_280509_(sx + 1, sy + 1, sx + 2, sy + 17, CELL_SHADOW);
        }

        // Next sits 4 px from the right edge, so it spans width - 18 to width - 4. Previous spans
        // width - 34 to width - 20, leaving a 2 px gap. Each is enabled only if a page exists in
        // that direction.
        drawNav(gfx, x + f_97726_ - 4 - NAV_W, y + NAV_Y, true, f_97732_.page() + 1 < f_97732_.pageCount(), mouseX, mouseY);
        drawNav(gfx, x + f_97726_ - 6 - NAV_W * 2, y + NAV_Y, false, f_97732_.page() > 0, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics gfx, int mouseX, int mouseY) {
        gfx.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_, INK, false);
        Component page = Component.m_237110_(
                "screen.teldavo_cultivation.storage_network.page",
                f_97732_.page() + 1, f_97732_.pageCount());
        // The label is right-aligned to end at width - 44, which keeps it 10 px left of the
        // previous button at width - 34.
        gfx.m_280614_(this.f_96547_, page, f_97726_ - 8 - NAV_W * 2 - 8 - this.f_96547_.m_92852_(page), f_97729_,
                MUTED, false);
    }

    private void drawNetworkCounts(GuiGraphics gfx) {
        // Assumes the menu's slot list has at least 54 entries. Empty stacks and counts of 1 or
        // less get no label.
        for (int index = 0; index < 54; index++) {
            Slot slot = this.f_97732_.f_38839_.get(index);
            ItemStack stack = slot.m_7993_();
            if (stack.m_41619_() || stack.m_41613_() <= 1) continue;
            String label = compact(stack.m_41613_());
            // Right-aligns the label so it ends at slot x + 17, measured with m_92895_, and places
            // it 9 px below the slot top.
            int x = this.f_97735_ + slot.f_40220_ + 17 - this.f_96547_.m_92895_(label);
            int y = this.f_97736_ + slot.f_40221_ + 9;
            gfx.m_280168_().m_85836_();
            // Applies an offset of 300 on the third axis around each label only, so later labels
            // and draws keep the original offset.
            gfx.m_280168_().m_252880_(0, 0, 300);
            gfx.m_280056_(this.f_96547_, label, x, y, 0xFFFFFFFF, true);
            gfx.m_280168_().m_85849_();
        }
    }

    /**
     * Integer division truncates: 1_500_000 gives "1m", 12_345 gives "12k", and 9_999 prints in
     * full as "9999".
     */
    private static String compact(int count) {
        if (count >= 1_000_000) return count / 1_000_000 + "m";
        if (count >= 10_000) return count / 1_000 + "k";
        return Integer.toString(count);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here. Id 2 asks for the next page and id 1 for the previous
        // page. A click on a disabled button falls through to the superclass.
        if (button == 0) {
            if (over(mouseX, mouseY, f_97726_ - 4 - NAV_W, NAV_Y)
                    && f_97732_.page() + 1 < f_97732_.pageCount()) {
                sendButton(2);
                return true;
            }
            if (over(mouseX, mouseY, f_97726_ - 6 - NAV_W * 2, NAV_Y) && f_97732_.page() > 0) {
                sendButton(1);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // A positive delta pages back and a negative one pages forward. At either end, or with a
        // zero delta, the event goes to the superclass.
        if (delta > 0 && f_97732_.page() > 0) {
            sendButton(1);
            return true;
        }
        if (delta < 0 && f_97732_.page() + 1 < f_97732_.pageCount()) {
            sendButton(2);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void sendButton(int id) {
        // If either f_96541_ or its f_91072_ is null, the request is dropped silently.
        if (f_96541_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id);
        }
    }

    private void drawNav(GuiGraphics gfx, int x, int y, boolean next, boolean enabled,
                         int mouseX, int mouseY) {
        // A disabled button never shows as hovered. Bounds are half-open, the same as over().
        boolean hovered = enabled && mouseX >= x && mouseX < x + NAV_W && mouseY >= y && mouseY < y + NAV_H;
        gfx.m_280509_(x, y, x + NAV_W, y + NAV_H, enabled ? (hovered ? 0xFFF8EDD5 : PANEL) : 0xFFD4C6A8);
        frame(gfx, x, y, x + NAV_W, y + NAV_H, enabled ? BORDER : 0xFF9B8C73);
        Component glyph = Component.m_237115_(next
                ? "screen.teldavo_cultivation.treasury.next"
                : "screen.teldavo_cultivation.treasury.previous");
        // The glyph is anchored at the button's midpoint, x + 7, and reuses the treasury
        // translation keys.
        gfx.m_280653_(this.f_96547_, glyph, x + NAV_W / 2, y + 2, enabled ? INK : 0xFF9B8C73);
    }

    private boolean over(double mouseX, double mouseY, int localX, int localY) {
        // Turns panel-relative offsets into screen coordinates using the same origin that m_7286_
        // draws from.
        int x = f_97735_ + localX;
        int y = f_97736_ + localY;
        return mouseX >= x && mouseX < x + NAV_W && mouseY >= y && mouseY < y + NAV_H;
    }

    /**
     * Draws four 1 px strips just inside the half-open rectangle x1..x2, y1..y2, so the frame
     * never goes past x2 or y2.
     */
    private static void frame(GuiGraphics gfx, int x1, int y1, int x2, int y2, int color) {
        gfx.m_280509_(x1, y1, x2, y1 + 1, color);
        gfx.m_280509_(x1, y2 - 1, x2, y2, color);
        gfx.m_280509_(x1, y1, x1 + 1, y2, color);
        gfx.m_280509_(x2 - 1, y1, x2, y2, color);
    }
}
