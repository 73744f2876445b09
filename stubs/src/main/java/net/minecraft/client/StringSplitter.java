// Stand-in for Minecraft's StringSplitter: breaks text into lines at newlines and at a width (6 pixels per character here, as in Font).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private static final int CHAR_WIDTH = 6;

    /** The width of one code point in a style. */
    @FunctionalInterface
    public interface WidthProvider {
        float width(int codePoint, Style style);
    }

    private final WidthProvider widths;

    /** A splitter measuring every character as 6 wide. */
    public StringSplitter() {
        this((codePoint, style) -> CHAR_WIDTH);
    }

    public StringSplitter(WidthProvider widths) {
        this.widths = widths;
    }

    private float width(int codePoint) {
        return widths.width(codePoint, Style.f_131099_);
    }

    /** the count of leading characters of s that fit in maxWidth */
    private int fitting(String s, int maxWidth) {
        float used = 0;
        int i = 0;
        while (i < s.length()) {
            int cp = s.codePointAt(i);
            used += width(cp);
            if (used > maxWidth) {
                break;
            }
            i += Character.charCount(cp);
        }
        return i;
    }

    /** stringWidth(String) */
    public float m_92353_(String text) {
        float total = 0;
        for (int cp : (text == null ? "" : text).codePoints().toArray()) {
            total += width(cp);
        }
        return total;
    }

    /** stringWidth(FormattedText) */
    public float m_92384_(FormattedText text) {
        return m_92353_(text.getString());
    }

    /** stringWidth(FormattedCharSequence) */
    public float m_92336_(net.minecraft.util.FormattedCharSequence text) {
        float[] total = {0};
        text.m_13731_((index, style, codePoint) -> {
            total[0] += widths.width(codePoint, style);
            return true;
        });
        return total[0];
    }

    /** plainHeadByWidth: the longest head of the string that fits */
    public String m_92410_(String text, int maxWidth, Style style) {
        return text.substring(0, fitting(text, maxWidth));
    }

    /** plainTailByWidth: the longest tail of the string that fits */
    public String m_92423_(String text, int maxWidth, Style style) {
        float used = 0;
        int i = text.length();
        while (i > 0) {
            int cp = text.codePointBefore(i);
            used += width(cp);
            if (used > maxWidth) {
                break;
            }
            i -= Character.charCount(cp);
        }
        return text.substring(i);
    }

    /** headByWidth: the longest head of the text that fits */
    public FormattedText m_92389_(FormattedText text, int maxWidth, Style style) {
        return FormattedText.m_130775_(m_92410_(text.getString(), maxWidth, style));
    }

    /** splitLines(string, maxWidth, style) */
    public List<FormattedText> m_92432_(String text, int maxWidth, Style style) {
        return m_92414_(FormattedText.m_130775_(text), maxWidth, style);
    }

    /** splitLines(text, maxWidth, style): breaks at newlines and wherever a line would pass the width */
    public List<FormattedText> m_92414_(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            if (paragraph.isEmpty()) {
                lines.add(FormattedText.m_130775_(""));
                continue;
            }
            String rest = paragraph;
            while (!rest.isEmpty()) {
                // At least one character per line, so a line narrower than one glyph still ends.
                int cut = Math.max(Character.charCount(rest.codePointAt(0)), fitting(rest, maxWidth));
                lines.add(FormattedText.m_130775_(rest.substring(0, cut)));
                rest = rest.substring(cut);
            }
        }
        return lines;
    }

    /** componentStyleAtWidth: the style of the character under the width, or null past the end */
    public Style m_92338_(net.minecraft.util.FormattedCharSequence text, int width) {
        float[] used = {0};
        Style[] found = {null};
        text.m_13731_((index, style, codePoint) -> {
            used[0] += widths.width(codePoint, style);
            if (used[0] > width) {
                found[0] = style;
                return false;
            }
            return true;
        });
        return found[0];
    }
}
