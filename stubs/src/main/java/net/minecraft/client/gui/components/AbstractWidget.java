// Stand-in for Minecraft's AbstractWidget: a positioned, sized GUI element with a message, active/visible flags, focus and an optional tooltip; a left click inside it while active and visible reaches onClick.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    /** width */
    protected int f_93618_;
    /** height */
    protected int f_93619_;
    /** active: takes input */
    public boolean f_93623_ = true;
    /** visible: drawn and takes input */
    public boolean f_93624_ = true;
    /** Second "active" flag for callers that use the readable name; input needs both. */
    public boolean active = true;
    /** whether the mouse was over it when last drawn */
    protected boolean hovered;
    private int x;
    private int y;
    private Component message;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    /** getX */
    public int m_252754_() {
        return x;
    }

    /** getY */
    public int m_252907_() {
        return y;
    }

    /** setY */
    public void m_253211_(int y) {
        this.y = y;
    }

    /** getWidth */
    public int m_5711_() {
        return f_93618_;
    }

    /** getHeight */
    public int m_93694_() {
        return f_93619_;
    }

    /** setHeight (readable name) */
    public void setHeight(int height) {
        this.f_93619_ = height;
    }

    /** getMessage */
    public Component m_6035_() {
        return message;
    }

    /** setMessage */
    public void m_93666_(Component message) {
        this.message = message;
    }

    /** setTooltip */
    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /** isHoveredOrFocused */
    public boolean m_198029_() {
        return hovered || focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    /** whether it takes input now: active (both flags) and visible */
    protected boolean takesInput() {
        return f_93623_ && active && f_93624_;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) {
            return;
        }
        hovered = m_5953_(mouseX, mouseY);
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderWidget: draws the widget itself; nothing here */
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || !takesInput() || !m_5953_(mouseX, mouseY)) {
            return false;
        }
        onClick(mouseX, mouseY);
        return true;
    }

    /** a left click landed on it (active and visible) */
    public void onClick(double mouseX, double mouseY) {
    }
}
