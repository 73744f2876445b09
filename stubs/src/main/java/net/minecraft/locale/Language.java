// Stand-in for Minecraft's Language: the current table of translated texts (the stand-in host loads none).
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public class Language {
    private static final Language INSTANCE = new Language();

    private final Map<String, String> texts = new HashMap<>();

    /** getInstance: the current language */
    public static Language m_128107_() {
        return INSTANCE;
    }

    /** getOrDefault(key): the translated text, or the key itself when the language has none */
    public String m_6834_(String key) {
        return texts.getOrDefault(key, key);
    }

    /** has(key): whether the language has a text for the key */
    public boolean m_6722_(String key) {
        return texts.containsKey(key);
    }

    /** getVisualOrder: the text as a left-to-right run of its code points (plain style) */
    public net.minecraft.util.FormattedCharSequence m_5536_(net.minecraft.network.chat.FormattedText text) {
        String plain = text.getString();
        return sink -> {
            int index = 0;
            for (int i = 0; i < plain.length(); ) {
                int codePoint = plain.codePointAt(i);
                if (!sink.accept(index++, net.minecraft.network.chat.Style.f_131099_, codePoint)) return false;
                i += Character.charCount(codePoint);
            }
            return true;
        };
    }

    /** getVisualOrder(list): each text as its run, in order */
    public java.util.List<net.minecraft.util.FormattedCharSequence> m_128112_(java.util.List<net.minecraft.network.chat.FormattedText> texts) {
        java.util.List<net.minecraft.util.FormattedCharSequence> out = new java.util.ArrayList<>();
        for (net.minecraft.network.chat.FormattedText text : texts) out.add(m_5536_(text));
        return out;
    }
}
