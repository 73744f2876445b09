// Stand-in for Minecraft's FormattedText: text that can be read as a plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    /** of: plain text */
    static FormattedText m_130775_(String text) {
        return () -> text;
    }

    /** composite: the parts' texts one after another */
    static FormattedText m_130773_(FormattedText... parts) {
        return () -> {
            StringBuilder out = new StringBuilder();
            for (FormattedText part : parts) {
                out.append(part.getString());
            }
            return out.toString();
        };
    }
}
