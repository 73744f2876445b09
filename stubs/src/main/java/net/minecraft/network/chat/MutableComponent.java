// Stand-in for Minecraft's MutableComponent: text with appended siblings. A translatable part
// shows its key (no language files are loaded here) and its arguments.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** append, literal text */
    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    /** This component as the JSON that Component.Serializer reads back (text or translate/with, and extra). */
    com.google.gson.JsonObject toJsonTree() {
        com.google.gson.JsonObject out = new com.google.gson.JsonObject();
        if (key != null) {
            out.addProperty("translate", key);
            if (args != null && args.length > 0) {
                com.google.gson.JsonArray with = new com.google.gson.JsonArray();
                for (Object arg : args) {
                    with.add(arg instanceof MutableComponent m ? m.toJsonTree()
                            : new com.google.gson.JsonPrimitive(arg instanceof Component c ? c.getString() : String.valueOf(arg)));
                }
                out.add("with", with);
            }
        } else {
            out.addProperty("text", literal == null ? "" : literal);
        }
        if (!siblings.isEmpty()) {
            com.google.gson.JsonArray extra = new com.google.gson.JsonArray();
            for (Component sibling : siblings) {
                extra.add(sibling instanceof MutableComponent m ? m.toJsonTree() : new com.google.gson.JsonPrimitive(sibling.getString()));
            }
            out.add("extra", extra);
        }
        return out;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (literal != null) {
            out.append(literal);
        } else {
            out.append(key);
            if (args.length > 0) {
                out.append('[');
                for (int i = 0; i < args.length; i++) {
                    out.append(i > 0 ? ", " : "").append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
                }
                out.append(']');
            }
        }
        siblings.forEach(s -> out.append(s.getString()));
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }

    private final List<ChatFormatting> formats = new ArrayList<>();

    private Style style = Style.f_131099_;

    /** withStyle(UnaryOperator): replaces this component's style with the updated one */
    public MutableComponent m_130938_(java.util.function.UnaryOperator<Style> update) {
        style = update.apply(style);
        return this;
    }

    /** withStyle(format): adds a colour or style */
    public MutableComponent m_130940_(ChatFormatting format) {
        formats.add(format);
        return this;
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(literal, key, args.clone());
        copy.siblings.addAll(siblings);
        copy.formats.addAll(formats);
        return copy;
    }
}
