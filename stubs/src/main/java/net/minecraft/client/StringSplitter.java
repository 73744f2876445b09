// Stand-in for Minecraft's StringSplitter: breaks text into lines at newlines and at a width (6 pixels per character here, as in Font).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private static final int CHAR_WIDTH = 6;

    /** splitLines(text, maxWidth, style) */
    public List<FormattedText> m_92414_(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            if (paragraph.isEmpty()) {
                lines.add(FormattedText.m_130775_(""));
                continue;
            }
            for (int start = 0; start < paragraph.length(); start += perLine) {
                lines.add(FormattedText.m_130775_(paragraph.substring(start, Math.min(paragraph.length(), start + perLine))));
            }
        }
        return lines;
    }
}
