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
}
