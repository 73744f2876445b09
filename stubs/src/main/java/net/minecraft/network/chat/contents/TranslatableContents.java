// Stand-in for Minecraft's TranslatableContents: a translation key with its fallback and arguments. No language tables are loaded here, so it reads as its key (with its arguments after it in brackets).
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? new Object[0] : args;
    }

    /** getKey */
    public String m_237508_() {
        return key;
    }

    /** getFallback (null when none) */
    public String m_264577_() {
        return fallback;
    }

    /** getArgs */
    public Object[] m_237523_() {
        return args;
    }

    @Override
    public String text() {
        StringBuilder out = new StringBuilder(key);
        if (args.length > 0) {
            out.append('[');
            for (int i = 0; i < args.length; i++) {
                out.append(i > 0 ? ", " : "").append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
            }
            out.append(']');
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback) * 31 + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
