// Stand-in for Minecraft's FormattedCharSink: receives the code points of a FormattedCharSequence.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Takes one code point at an index with its style; false stops the walk. */
    boolean accept(int index, Style style, int codePoint);
}
