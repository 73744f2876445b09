// Stand-in for Minecraft's FormattedCharSequence: a styled run of code points, handed one by one to a sink.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /** EMPTY */
    FormattedCharSequence f_13691_ = sink -> true;

    /** accept: feeds each code point to the sink until it returns false */
    boolean m_13731_(FormattedCharSink sink);
}
