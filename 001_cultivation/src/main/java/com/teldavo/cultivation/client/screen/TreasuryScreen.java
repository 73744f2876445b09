/*
 * Draws a fixed 176 by 222 paged treasury panel with a 9 by 6 cell area, the player inventory
 * below it, and previous and next buttons in the title row. Clicks on those buttons and
 * mouse-wheel turns send id 0 for the previous page and id 1 for the next through m_105208_.
 * canPreviousPage(), canNextPage(), page() and pageCount() are read from the menu on every draw
 * and input, so button states follow the menu. Button offsets and sizes (137 at width 16, 158 at
 * width 12) are repeated in m_7286_ and m_6375_ and must change together.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.inventory.TreasuryMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.NotNull;

public final class TreasuryScreen extends AbstractContainerScreen<TreasuryMenu> {
    private static final int PAPER = 0xFFF1E6CC;
    private static final int PANEL = 0xFFE5D4AE;
    private static final int CELL = 0xFFE9D9B7;
    private static final int CELL_SHADOW = 0xFFC6B186;
    private static final int INK = 0xFF241C17;
    private static final int MUTED = 0xFF6D5D4B;
    private static final int GOLD = 0xFFC6A04A;
    private static final int BORDER = 0xFF5B4937;

    public TreasuryScreen(TreasuryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // These are fixed sizes, unlike the storage screen, and every offset below assumes this
        // 176 px width.
        this.f_97726_ = 176;
        this.f_97727_ = 222;
        this.f_97728_ = 8;
        this.f_97729_ = 7;
        // m_280003_ draws the inventory label at (8, 129).
        this.f_97730_ = 8;
        this.f_97731_ = 129;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        m_280273_(gfx);
        super.m_88315_(gfx, mouseX, mouseY, partialTick);
        m_280072_(gfx, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        int x = f_97735_;
        int y = f_97736_;
        gfx.m_280509_(x - 3, y - 3, x + f_97726_ + 3, y + f_97727_ + 3, 0x88000000);
        gfx.m_280509_(x, y, x + f_97726_, y + f_97727_, PAPER);
        frame(gfx, x, y, x + f_97726_, y + f_97727_, GOLD);
        frame(gfx, x + 3, y + 3, x + f_97726_ - 3, y + f_97727_ - 3, BORDER);
        gfx.m_280509_(x + 6, y + 18, x + f_97726_ - 6, y + 19, GOLD);

        int treasuryX = x + 7 - 2;
        // The treasury backing starts 2 px before the first cell at (7, 23) and spans 9 * 18 + 4 =
        // 166 by 6 * 18 + 4 = 112, leaving a 2 px margin around a 9 by 6 grid of 18 px cells.
        int treasuryY = y + 23 - 2;
        gfx.m_280509_(treasuryX, treasuryY, treasuryX + 9 * 18 + 4, treasuryY + 6 * 18 + 4, PANEL);
        frame(gfx, treasuryX, treasuryY, treasuryX + 9 * 18 + 4, treasuryY + 6 * 18 + 4, BORDER);

        for (Slot slot : f_97732_.f_38839_) {
            // Each cell is the same 18 px gold-rimmed square as on the storage screen, drawn 1 px
            // up and left of the slot position.
            int sx = x + slot.f_40220_ - 1;
            int sy = y + slot.f_40221_ - 1;
            gfx.m_280509_(sx, sy, sx + 18, sy + 18, GOLD);
            gfx.m_280509_(sx + 1, sy + 1, sx + 17, sy + 17, CELL);
            gfx.m_280509_(sx + 1, sy + 1, sx + 17, sy + 2, CELL_SHADOW);
            gfx.m_280509_(sx + 1, sy + 1, sx + 2, sy + 17, CELL_SHADOW);
        }

        // Previous spans 137 to 153 and next spans 158 to 170, so both end before the inner frame
        // at 173.
        drawPageButton(gfx, x + 137, y + 5, false, f_97732_.canPreviousPage(), mouseX, mouseY);
        drawPageButton(gfx, x + 158, y + 5, true, f_97732_.canNextPage(), mouseX, mouseY);
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics gfx, int mouseX, int mouseY) {
        gfx.m_280614_(this.f_96547_, this.f_96539_, f_97728_, f_97729_, INK, false);
        Component page = Component.m_237110_("screen.teldavo_cultivation.treasury.page",
                f_97732_.page() + 1, f_97732_.pageCount());
        // Right-aligned to end at 135, which keeps the page text left of the previous button at 137.
        gfx.m_280614_(f_96547_, page, 135 - f_96547_.m_92852_(page), 7, MUTED, true);
        gfx.m_280614_(this.f_96547_, Component.m_237115_("screen.teldavo_cultivation.treasury.inventory"),
                f_97730_, f_97731_, MUTED, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The hit boxes here repeat drawPageButton's widths. A click still returns true when no
        // client or f_91072_ is available, so it never reaches the superclass.
        if (button == 0 && isOver(mouseX, mouseY, 137, 5, 16, 12) && f_97732_.canPreviousPage()) {
            if (f_96541_ != null && f_96541_.f_91072_ != null) {
                f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 0);
            }
            return true;
        }
        if (button == 0 && isOver(mouseX, mouseY, 158, 5, 12, 12) && f_97732_.canNextPage()) {
            if (f_96541_ != null && f_96541_.f_91072_ != null) {
                f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 1);
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // A positive delta goes back a page and a negative delta goes forward, using the same ids
        // as the buttons. At the ends the scroll goes to the superclass.
        if (delta > 0 && f_97732_.canPreviousPage()) {
            if (f_96541_ != null && f_96541_.f_91072_ != null) f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 0);
            return true;
        }
        if (delta < 0 && f_97732_.canNextPage()) {
            if (f_96541_ != null && f_96541_.f_91072_ != null) f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 1);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void drawPageButton(GuiGraphics gfx, int x, int y, boolean next, boolean enabled, int mouseX, int mouseY) {
        // The previous button is 16 px wide and the next one is 12 px wide, which must match the
        // widths checked in m_6375_.
        int width = next ? 12 : 16;
        // Subtracts the panel origin because isOver expects panel-relative offsets, while x and y
        // here are screen coordinates.
        boolean hovered = enabled && isOver(mouseX, mouseY, x - f_97735_, y - f_97736_, width, 12);
        gfx.m_280509_(x, y, x + width, y + 12, enabled ? (hovered ? 0xFFF8EDD5 : PANEL) : 0xFFD4C6A8);
        frame(gfx, x, y, x + width, y + 12, enabled ? BORDER : 0xFF9B8C73);
        Component glyph = Component.m_237115_(next
                ? "screen.teldavo_cultivation.treasury.next"
                : "screen.teldavo_cultivation.treasury.previous");
        // The glyph is anchored at the button's midpoint: 145 for previous and 164 for next.
        gfx.m_280653_(f_96547_, glyph, x + width / 2, y + 2, enabled ? INK : 0xFF9B8C73);
    }

    private boolean isOver(double mouseX, double mouseY, int localX, int localY, int width, int height) {
        int x = f_97735_ + localX;
        int y = f_97736_ + localY;
        // Bounds are half-open, so a 16 px button at 137 covers 137 through 152.999.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static void frame(GuiGraphics gfx, int x1, int y1, int x2, int y2, int color) {
        // Draws four 1 px strips inside the half-open rectangle, so a frame stays inside the area
        // it outlines.
        gfx.m_280509_(x1, y1, x2, y1 + 1, color);
        gfx.m_280509_(x1, y2 - 1, x2, y2, color);
        gfx.m_280509_(x1, y1, x1 + 1, y2, color);
        gfx.m_280509_(x2 - 1, y1, x2, y2, color);
    }
}
