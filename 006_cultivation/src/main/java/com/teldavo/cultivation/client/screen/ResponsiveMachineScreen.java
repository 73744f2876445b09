/*
 * Scales a machine container screen's content uniformly so its layout fits the real window. During
 * init it saves the real window size, asks createLayout for a layout, fits that layout to get a
 * scale and a smaller logical canvas, runs the parent init against that canvas, and then takes the
 * content origin from the canvas. Rendering pushes the same scale onto the pose stack, and every
 * mouse input is divided by it before reaching the overridable content hooks. Subclasses therefore
 * draw and hit-test in unscaled canvas coordinates. Filter slots get a tinted overlay and an extra
 * tooltip line.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.technology.MachineScreenLayout;

import java.util.ArrayList;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** 机器屏幕的响应式基类：内容整体缩放以适配窗口大小。 */
public abstract class ResponsiveMachineScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {
    /**
     * Stays 1 until the first init; every coordinate conversion below divides by it.
     */
    private float canvasScale = 1f;
    /**
     * The window size before init overwrites the width and height fields with canvas dimensions;
     * relayout needs these to re-init at the true size.
     */
    private int realWidth;
    private int realHeight;

    /** 每次 init 时由 createLayout 生成。 */
    protected MachineScreenLayout machineLayout;

    protected ResponsiveMachineScreen(M menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /** 基类默认用矩形填满；含标签/边框的机器屏幕重写此方法声明挖空轮廓。 */
    protected MachineScreenLayout createLayout() {
        return MachineScreenLayout.plain(this.f_97726_, this.f_97727_);
    }

    /** 哪些 slot 是筛选槽（加标识并在悬浮提示中追加说明）；默认无。 */
    protected boolean isFilterSlot(Slot slot) { return false; }

    /**
     * The layout is null before the first init, and both displayBounds and the outside-click test
     * dereference it.
     */
    public boolean isLayoutReady() { return this.machineLayout != null; }

    /**
     * Maps the layout bounds from canvas units to real screen pixels using the content origin and
     * the scale.
     */
    public MachineScreenLayout.Rect displayBounds() { return this.machineLayout.bounds().screen(this.f_97735_, this.f_97736_, this.canvasScale); }

    public int displayWidth() { return this.realWidth; }

    public int displayHeight() { return this.realHeight; }

    public float canvasScale() { return this.canvasScale; }

    /** 按真实窗口尺寸重新 init，重算缩放与 slot 位置。 */
    protected void relayout() { this.m_6575_(this.f_96541_, this.realWidth, this.realHeight); }

    @Override protected void m_7856_() {
        // Captured first because the width and height fields are replaced by the canvas size a few
        // lines below.
        this.realWidth = this.f_96543_;
        this.realHeight = this.f_96544_;
        this.machineLayout = this.createLayout();
        MachineScreenLayout.Canvas canvas = this.machineLayout.fit(this.realWidth, this.realHeight);
        this.canvasScale = canvas.scale();
        this.f_96543_ = canvas.width();
        this.f_96544_ = canvas.height();
        // The parent init sees canvas-sized dimensions, so any positions it computes are in canvas
        // units; the origin it sets is then replaced by the canvas origin.
        super.m_7856_();
        this.f_97735_ = canvas.left();
        this.f_97736_ = canvas.top();
    }

    /**
     * Final so scaling can't be bypassed; subclasses customise renderContent instead.
     */
    @Override public final void m_88315_(GuiGraphics g, int x, int y, float tick) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(this.canvasScale, this.canvasScale, 1f);
        try {
            // Mouse positions are converted to canvas units and truncated, e.g. scale 0.5 and
            // mouse (201, 100) give (402, 200).
            renderContent(g, (int) (x / this.canvasScale), (int) (y / this.canvasScale), tick);
        } finally {
            // The finally block restores the pose stack even if subclass rendering throws, so
            // later drawing is not left scaled.
            g.m_280262_();
            g.m_280168_().m_85849_();
        }
    }

    protected void renderContent(GuiGraphics g, int x, int y, float tick) {
        super.m_88315_(g, x, y, tick);
        g.m_280168_().m_85836_();
        // Lifts the overlay in depth so it draws over the slot item icons already rendered by the
        // parent.
        g.m_280168_().m_252880_(0f, 0f, 210f);
        for (Slot slot : this.f_97732_.f_38839_) {
            // Only visible filter slots are marked.
            if (!slot.m_6659_() || !this.isFilterSlot(slot)) continue;
            // 筛选槽：半透明覆盖加右上角标。
            int sx = this.f_97735_ + slot.f_40220_;
            int sy = this.f_97736_ + slot.f_40221_;
            // The translucent tint covers the full 16x16 slot, and the next fill adds a 4x3 corner
            // tab at its top right.
            g.m_280509_(sx, sy, sx + 16, sy + 16, 0x4092BFC5);
            g.m_280509_(sx + 12, sy, sx + 16, sy + 3, 0xFF438B94);
        }
        g.m_280168_().m_85849_();
    }

    @Override public final boolean m_6375_(double x, double y, int button) {
        return this.clickContent(x / this.canvasScale, y / this.canvasScale, button);
    }

    protected boolean clickContent(double x, double y, int button) { return super.m_6375_(x, y, button); }

    @Override public final boolean m_6348_(double x, double y, int button) {
        return this.releaseContent(x / this.canvasScale, y / this.canvasScale, button);
    }

    protected boolean releaseContent(double x, double y, int button) { return super.m_6348_(x, y, button); }

    @Override public final boolean m_7979_(double x, double y, int button, double dx, double dy) {
        // Drag deltas are scaled too, so drag distances match the canvas coordinates.
        return this.dragContent(x / this.canvasScale, y / this.canvasScale, button, dx / this.canvasScale, dy / this.canvasScale);
    }

    protected boolean dragContent(double x, double y, int button, double dx, double dy) { return super.m_7979_(x, y, button, dx, dy); }

    @Override public final boolean m_6050_(double x, double y, double delta) {
        return this.scrollContent(x / this.canvasScale, y / this.canvasScale, delta);
    }

    protected boolean scrollContent(double x, double y, double delta) { return super.m_6050_(x, y, delta); }

    /**
     * Not final, unlike the other input handlers; it converts the position and then passes it
     * straight to the parent.
     */
    @Override public void m_94757_(double x, double y) { super.m_94757_(x / this.canvasScale, y / this.canvasScale); }

    /** 槽位悬浮提示：筛选槽追加说明行，其它走常规物品提示。 */
    @Override protected void m_280072_(GuiGraphics g, int x, int y) {
        // A hovered filter slot shows the item name, if any, plus the help line, then returns so
        // the normal item tooltip is not also drawn.
        if (this.f_97734_ != null && this.isFilterSlot(this.f_97734_)) {
            ArrayList<Component> lines = new ArrayList<>();
            if (this.f_97734_.m_6657_()) lines.add(this.f_97734_.m_7993_().m_41786_());
            lines.add(Component.m_237115_("gui.teldavo_cultivation.tech.filter_slot_help"));
            g.m_280666_(this.f_96541_.f_91062_, lines, x, y);
            return;
        }
        // The normal tooltip appears only while nothing is held on the cursor and the hovered slot
        // has an item.
        if (this.f_97732_.m_142621_().m_41619_() && this.f_97734_ != null && this.f_97734_.m_6657_()) {
            ItemStack item = this.f_97734_.m_7993_();
            g.renderTooltip(this.f_96541_.f_91062_, m_280152_(this.f_96541_, item), item.m_150921_(), item, x, y);
        }
    }

    /** 布局轮廓之外的点击视为点在界面外。 */
    @Override protected boolean m_7467_(double x, double y, int left, int top, int button) {
        // Bounds are relative to the content origin, so left and top are subtracted first; a point
        // in any cut-out area of the outline counts as outside.
        return !this.machineLayout.bounds().contains(x - left, y - top);
    }
}
