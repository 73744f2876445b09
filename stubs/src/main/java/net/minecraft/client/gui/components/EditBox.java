// Stand-in for Minecraft's EditBox: a one-line text field; typed characters and Backspace edit its value while it is focused and editable, within the max length and the filter, and the responder hears each change. Drawing does nothing.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Component hint;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;
    private int tickCount;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setMaxLength: cuts the value if it is longer */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
    }

    /** setValue: ignored when the filter refuses it; cut to the max length */
    public void m_94144_(String text) {
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changed();
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setBordered */
    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    /** setTextColor */
    public void m_94202_(int color) {
        this.textColor = color;
    }

    /** setTextColorUneditable */
    public void m_94205_(int color) {
        this.textColorUneditable = color;
    }

    /** setEditable */
    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    /** isVisible */
    public boolean m_94213_() {
        return f_93624_;
    }

    /** tick: the caret's blink counter */
    public void m_94120_() {
        tickCount++;
    }

    /** setResponder: hears every change of the value */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setFilter: values it refuses are not taken */
    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    /** setHint: the grey text shown while empty */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    private boolean canEdit() {
        return editable && takesInput() && m_93696_();
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!canEdit() || Character.isISOControl(codePoint) || value.length() >= maxLength) {
            return false;
        }
        String next = value + codePoint;
        if (filter.test(next)) {
            value = next;
            changed();
        }
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canEdit()) {
            return false;
        }
        // Backspace
        if (keyCode == 259) {
            if (!value.isEmpty()) {
                String next = value.substring(0, value.length() - 1);
                if (filter.test(next)) {
                    value = next;
                    changed();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean inside = takesInput() && m_5953_(mouseX, mouseY);
        m_93692_(inside);
        return inside;
    }
}
