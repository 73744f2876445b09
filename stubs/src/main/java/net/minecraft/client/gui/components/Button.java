// Stand-in for Minecraft's Button: a clickable widget that runs its press action when clicked or when Enter/Space is pressed while focused.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractWidget {
    /** The action run when the button is pressed. */
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    /** Builds the narration text from the default one. */
    @FunctionalInterface
    public interface CreateNarration {
        MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultNarration);
    }

    /** DEFAULT_NARRATION: the default narration unchanged */
    public static final CreateNarration f_252438_ = Supplier::get;

    protected final OnPress pressAction;
    private final CreateNarration narration;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress,
            CreateNarration narration) {
        super(x, y, width, height, message);
        this.pressAction = onPress;
        this.narration = narration;
    }

    /** builder(message, onPress): bounds default to 0,0 150x20 */
    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** runs the press action */
    public void onPress() {
        pressAction.onPress(this);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!takesInput() || !m_93696_()) {
            return false;
        }
        // Enter, keypad Enter, Space
        if (keyCode == 257 || keyCode == 335 || keyCode == 32) {
            onPress();
            return true;
        }
        return false;
    }

    /** Builder for a Button. */
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private CreateNarration narration = f_252438_;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** bounds(x, y, width, height) */
        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** build */
        public Button m_253136_() {
            return new Button(x, y, width, height, message, onPress, narration);
        }
    }
}
