/*
 * A vertical scroll bar that reads its offset through a supplier and writes it through a consumer,
 * holding no offset of its own. render must run each frame before mouse handling, since it stores
 * the geometry, maximum and thumb size that hit tests and drag maths use. It also writes back the
 * offset clamped to 0..maximum on every call. Clicking the track jumps so the thumb centres on the
 * cursor, while dragging moves the offset by the mouse movement scaled to the track's free length.
 */
package com.teldavo.cultivation.client.screen;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;

/** 可复用的悬浮窗口滚动条；负责轨道、滑块与拖拽。 */
public final class PopupScrollBar {
    @FunctionalInterface
    public interface Painter {
        void draw(GuiGraphics graphics, int x, int y, int width, int height, int thumbTop, int thumbSize);
    }

    private final IntSupplier value; private final IntConsumer change; private final int minimumThumbHeight; private final Painter painter;
    private int x, y, width, height, maximum, thumbHeight; private boolean visible, dragging; private double grabOffset, pressY; private int pressValue;

    public PopupScrollBar(IntSupplier value, IntConsumer change) { this(value, change, 8, (g,x,y,w,h,top,thumb) -> CultivationReferenceStyle.scrollbar(g,x,y,y+h,w,top,thumb)); }
    /**
     * The minimum thumb height is raised to at least 1 so the thumb never vanishes.
     */
    public PopupScrollBar(IntSupplier value, IntConsumer change, int minimumThumbHeight, Painter painter) { this.value = value; this.change = change; this.minimumThumbHeight = Math.max(1, minimumThumbHeight); this.painter = painter; }

    /**
     * Hides the bar until the next render; while hidden, clicks miss and drags end.
     */
    public void beginFrame() { visible = false; }
    public void reset() { visible = false; dragging = false; }
    public boolean isDragging() { return visible && dragging; }

    public void render(GuiGraphics graphics, int x, int y, int width, int height, int visibleAmount, int maximum) {
        // The bar shows only when there is something to scroll and the track is taller than 1 px.
        this.x = x; this.y = y; this.width = width; this.height = Math.max(1, height); this.maximum = Math.max(0, maximum); this.visible = maximum > 0 && height > 1;
        // Writes the clamped offset back even when unchanged, so a shrinking maximum pulls the
        // offset into range.
        change.accept(clamp(value.getAsInt()));
        if (!visible) { dragging = false; return; }
        // The thumb is proportional to visible/(visible+maximum), e.g. height 100, visibleAmount
        // 50, maximum 150 gives 25; the long cast keeps that sum from overflowing.
        this.thumbHeight = Math.min(height, Math.max(minimumThumbHeight, (int) Math.round(height * (Math.max(1, visibleAmount) / (double) (Math.max(1, visibleAmount) + (long) maximum)))));
        painter.draw(graphics, x, y, width, height, thumbTop(), thumbHeight);
    }

    private int clamp(int value) { return Math.max(0, Math.min(maximum, value)); }
    /**
     * E.g. height 100, thumb 25, offset 75 of maximum 150 gives y + round(37.5) = y + 38.
     */
    private int thumbTop() { return y + (int) Math.round((height - thumbHeight) * (clamp(value.getAsInt()) / (double) Math.max(1, maximum))); }
    public boolean isMouseOver(double mouseX, double mouseY) { return visible && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height; }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        int thumbTop = thumbTop(); boolean onThumb = mouseY >= thumbTop && mouseY < thumbTop + thumbHeight;
        // On the thumb, the grab point is kept where it was pressed; on the track, the thumb is
        // centred on the cursor.
        dragging = true; grabOffset = onThumb ? mouseY - thumbTop : thumbHeight / 2.0;
        if (!onThumb) change.accept(position(mouseY));
        pressY = mouseY; pressValue = clamp(value.getAsInt());
        return true;
    }

    /**
     * E.g. mouse at y+50 with grabOffset 12.5, maximum 150 and free length 75 gives
     * round(37.5*150/75) = 75.
     */
    private int position(double mouseY) { return clamp((int) Math.round((mouseY - y - grabOffset) * maximum / Math.max(1.0, height - thumbHeight))); }

    public boolean mouseDragged(double mouseX, double mouseY, int button) {
        if (!dragging || button != 0) return false;
        // A bar hidden mid-drag ends the drag but still consumes the event.
        if (!visible) { dragging = false; return true; }
        // Measured from the press point rather than step by step, so rounding never accumulates;
        // e.g. 10 px down with free length 75 and maximum 150 adds 20.
        change.accept(clamp(pressValue + (int) Math.round((mouseY - pressY) * maximum / Math.max(1.0, height - thumbHeight))));
        return true;
    }

    public boolean mouseReleased(int button) {
        if (button != 0 || !dragging) return false;
        dragging = false; return true;
    }
}
