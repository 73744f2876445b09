// Stand-in for Minecraft's StringDecomposer: walks a string's code points into a FormattedCharSink.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public class StringDecomposer {
    private StringDecomposer() {
    }

    /** iterate: feeds each code point of the text, with the style, to the sink; false once the sink stops */
    public static boolean m_14346_(String text, Style style, FormattedCharSink sink) {
        int index = 0;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (!sink.accept(index++, style, codePoint)) return false;
            i += Character.charCount(codePoint);
        }
        return true;
    }
}
