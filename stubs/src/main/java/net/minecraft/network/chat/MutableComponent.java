// Stand-in for Minecraft's MutableComponent: contents (empty, literal, translatable) with a style and appended siblings. A translatable part shows its key (no language files are loaded here) and its arguments.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String literal, String key, Object[] args) {
        this(key != null ? new TranslatableContents(key, null, args) : new LiteralContents(literal == null ? "" : literal));
    }

    MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    /** create: a component holding the given contents */
    public static MutableComponent m_237204_(ComponentContents contents) {
        return new MutableComponent(contents);
    }

    @Override
    public ComponentContents m_214077_() {
        return contents;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public List<Component> m_7360_() {
        return siblings;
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

    /** setStyle */
    public MutableComponent m_6270_(Style style) {
        this.style = style;
        return this;
    }

    /** withStyle(Style): replaces this component's style */
    public MutableComponent m_130948_(Style style) {
        return m_6270_(style);
    }

    /** withStyle(UnaryOperator): replaces this component's style with the updated one */
    public MutableComponent m_130938_(java.util.function.UnaryOperator<Style> update) {
        style = update.apply(style);
        return this;
    }

    /** withStyle(format): adds a colour or style */
    public MutableComponent m_130940_(ChatFormatting format) {
        style = style.m_131140_(format);
        return this;
    }

    /** withStyle(format) (readable name of m_130940_) */
    public MutableComponent withStyle(ChatFormatting format) {
        return m_130940_(format);
    }

    /** withStyle(formats...): adds each colour or style */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting format : formats) {
            m_130940_(format);
        }
        return this;
    }

    /** This component as the JSON that Component.Serializer reads back (text or translate/with, and extra). */
    com.google.gson.JsonObject toJsonTree() {
        com.google.gson.JsonObject out = new com.google.gson.JsonObject();
        if (contents instanceof TranslatableContents t) {
            out.addProperty("translate", t.m_237508_());
            Object[] args = t.m_237523_();
            if (args.length > 0) {
                com.google.gson.JsonArray with = new com.google.gson.JsonArray();
                for (Object arg : args) {
                    with.add(arg instanceof MutableComponent m ? m.toJsonTree()
                            : new com.google.gson.JsonPrimitive(arg instanceof Component c ? c.getString() : String.valueOf(arg)));
                }
                out.add("with", with);
            }
        } else {
            out.addProperty("text", contents.text());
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
        StringBuilder out = new StringBuilder(contents.text());
        siblings.forEach(s -> out.append(s.getString()));
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(contents);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    /** equals: the same contents, siblings and style */
    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof MutableComponent c && contents.equals(c.contents) && siblings.equals(c.siblings)
                && style.equals(c.style);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(contents, siblings, style);
    }
}
