// Stand-in for Minecraft's Screen: a titled GUI screen with its size.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.Minecraft;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;

public class Screen {
    protected final Component f_96539_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** getTooltipFromItem: the item's tooltip lines for the local player */
    public static List<Component> m_280152_(Minecraft minecraft, ItemStack stack) {
        return stack.m_41651_(minecraft.f_91074_, TooltipFlag.Default.f_256752_);
    }

    /** minecraft: set by init */
    protected Minecraft f_96541_;

    /** font: the font the screen draws its text with (the game's font, set in init) */
    protected net.minecraft.client.gui.Font f_96547_;

    /** init(minecraft, width, height): stores them and lays the screen out */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft == null ? null : minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        this.minecraft = minecraft;
        this.font = this.f_96547_;
        this.width = width;
        this.height = height;
        m_232761_();
    }

    /** init: lays out widgets */
    protected void m_7856_() {
    }

    /** render: draws the added renderables */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** mouseClicked: offered to the children in order; the one that takes it gets the focus */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                return true;
            }
        }
        return false;
    }

    /** mouseReleased: offered to the focused child */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return focused != null && focused.m_6348_(mouseX, mouseY, button);
    }

    /** mouseDragged: offered to the focused child */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /** mouseScrolled: offered to the children in order */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6050_(mouseX, mouseY, delta)) {
                return true;
            }
        }
        return false;
    }

    /** mouseMoved */
    public void m_94757_(double mouseX, double mouseY) {
    }

    // --- children and widgets ---

    /** the input listeners added to the screen */
    private final List<GuiEventListener> children = new java.util.ArrayList<>();
    /** the renderables added to the screen */
    private final List<Renderable> renderables = new java.util.ArrayList<>();
    private GuiEventListener focused;

    /** addRenderableWidget: the widget is drawn and takes input; returns it */
    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** addRenderableWidget (readable name) */
    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        return m_142416_(widget);
    }

    /** rebuildWidgets: drops every widget and lays the screen out again */
    protected void m_232761_() {
        children.clear();
        renderables.clear();
        m_7522_(null);
        m_7856_();
        init();
    }

    /** rebuildWidgets (readable name) */
    protected void rebuildWidgets() {
        m_232761_();
    }

    /** setFocused: the focused child (null for none); the old one loses focus */
    public void m_7522_(GuiEventListener listener) {
        if (focused != null && focused != listener) {
            focused.m_93692_(false);
        }
        focused = listener;
        if (listener != null) {
            listener.m_93692_(true);
        }
    }

    /** getFocused */
    public GuiEventListener m_7222_() {
        return focused;
    }

    /** keyPressed: Escape closes the screen (when it allows that); other keys go to the focused child */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    /** keyReleased: goes to the focused child */
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.m_7920_(keyCode, scanCode, modifiers);
    }

    /** charTyped: goes to the focused child */
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    /** onClose: leaves this screen */
    public void m_7379_() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(null);
        }
    }

    /** onClose (readable name) */
    public void onClose() {
        m_7379_();
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }

    /** isPauseScreen (readable name) */
    public boolean isPauseScreen() {
        return m_7043_();
    }

    /** tick: once per client tick while open */
    public void m_86600_() {
    }

    /** removed: the screen was closed or replaced */
    public void m_7861_() {
    }

    /** renderBackground: nothing is drawn here */
    public void m_280273_(GuiGraphics graphics) {
    }

    /** renderBackground (readable name) */
    public void renderBackground(GuiGraphics graphics) {
        m_280273_(graphics);
    }

    /** hasShiftDown: a shift key (left 340, right 344) is held on the keyboard (the launcher's `key key.sneak down`) */
    public static boolean m_96638_() {
        return host.HostClient.keyHeld(340) || host.HostClient.keyHeld(344);
    }

    // --- readable names used by newer screens ---

    /** minecraft (readable name), set by init alongside f_96541_ */
    protected Minecraft minecraft;
    /** font (readable name), the game font set by init */
    protected net.minecraft.client.gui.Font font;
    /** width (readable name) */
    public int width;
    /** height (readable name) */
    public int height;

    /** init (readable name): lays out widgets; runs after m_7856_ */
    protected void init() {
    }

    /** render (readable name) */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** mouseClicked (readable name) */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return m_6375_(mouseX, mouseY, button);
    }

    /** mouseReleased (readable name) */
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return m_6348_(mouseX, mouseY, button);
    }

    /** mouseDragged (readable name) */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /** children: the widgets and listeners of the screen, in order */
    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    /** setInitialFocus: the child focused when the screen opens */
    protected void m_264313_(GuiEventListener listener) {
        m_7522_(listener);
    }

    /** shouldCloseOnEsc */
    public boolean m_6913_() {
        return true;
    }

    /** tick (readable name) */
    public void tick() {
        m_86600_();
    }

    /** resize: lays the screen out again for the new size */
    public void m_6574_(Minecraft minecraft, int width, int height) {
        m_6575_(minecraft, width, height);
    }

    /** getTooltipFromItem: the stack's tooltip lines for the local player */
    protected List<Component> m_280553_(ItemStack stack) {
        return m_280152_(f_96541_, stack);
    }
}
