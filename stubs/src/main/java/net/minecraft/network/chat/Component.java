// Stand-in for Minecraft's chat Component: literal or translatable text.
package net.minecraft.network.chat;

import com.google.gson.JsonParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;
import com.google.gson.JsonArray;
import com.mojang.brigadier.Message;

public interface Component extends Message, FormattedText {
    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    /** empty: a component with no text */
    static MutableComponent m_237119_() {
        return new MutableComponent(ComponentContents.f_237124_);
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    /** translatable, with arguments */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** translatableWithFallback: a translatable whose fallback shows where no language has the key
     *  (the stand-in has no language tables; like every translatable it reads as its key) */
    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return m_237110_(key, args);
    }

    /** translatableWithFallback, without arguments (reads as its key, like every translatable here) */
    static MutableComponent m_264568_(String key, String fallback) {
        return new MutableComponent(new net.minecraft.network.chat.contents.TranslatableContents(key, fallback, new Object[0]));
    }

    /** literal (readable name) */
    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    /** empty (readable name) */
    static MutableComponent empty() {
        return m_237119_();
    }

    /** translatable (readable name) */
    static MutableComponent translatable(String key) {
        return m_237115_(key);
    }

    /** translatable with arguments (readable name) */
    static MutableComponent translatable(String key, Object... args) {
        return m_237110_(key, args);
    }

    /** getContents: what this component holds itself */
    default ComponentContents m_214077_() {
        return new net.minecraft.network.chat.contents.LiteralContents(getString());
    }

    /** getStyle */
    default Style m_7383_() {
        return Style.f_131099_;
    }

    /** getSiblings: the components appended to this one */
    default java.util.List<Component> m_7360_() {
        return java.util.List.of();
    }

    /** getString(maxLength): the text, cut to at most maxLength characters */
    default String m_130668_(int maxLength) {
        String text = getString();
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    /** getVisualOrderText: this text's code points in order, each with the style of the part it comes from */
    default net.minecraft.util.FormattedCharSequence m_7532_() {
        Component self = this;
        return sink -> {
            int[] index = {0};
            String own = self.m_214077_().text();
            for (int cp : own.codePoints().toArray()) {
                if (!sink.accept(index[0]++, self.m_7383_(), cp)) {
                    return false;
                }
            }
            for (Component sibling : self.m_7360_()) {
                boolean more = sibling.m_7532_().m_13731_((i, style, cp) -> sink.accept(index[0]++, style, cp));
                if (!more) {
                    return false;
                }
            }
            return true;
        };
    }

    /** copy: a mutable copy of this text */
    default MutableComponent m_6881_() {
        return m_237113_(getString());
    }

    /** Reads and writes components as JSON text. */
    final class Serializer {
        private Serializer() {
        }

        /** toJson (readable name of m_130703_) */
        public static String toJson(Component component) {
            return m_130703_(component);
        }

        /** fromJson: parses JSON text (a string, an object with text/translate/with/extra, or an array); null for null input */
        public static MutableComponent m_130701_(String json) {
            if (json == null) {
                return null;
            }
            return read(JsonParser.parseString(json));
        }

        /** fromJson (readable name of m_130701_) */
        public static MutableComponent fromJson(String json) {
            return m_130701_(json);
        }

        /** toJson: the component as JSON text that fromJson reads back. */
        public static String m_130703_(Component component) {
            if (component instanceof MutableComponent mutable) {
                return mutable.toJsonTree().toString();
            }
            JsonObject text = new JsonObject();
            text.addProperty("text", component.getString());
            return text.toString();
        }

        private static MutableComponent read(JsonElement element) {
            if (element == null || element.isJsonNull()) {
                return m_237119_();
            }
            if (element.isJsonPrimitive()) {
                return m_237113_(element.getAsString());
            }
            if (element.isJsonArray()) {
                JsonArray array = element.getAsJsonArray();
                MutableComponent first = null;
                for (JsonElement part : array) {
                    MutableComponent c = read(part);
                    if (first == null) {
                        first = c;
                    } else {
                        first.m_7220_(c);
                    }
                }
                return first == null ? m_237119_() : first;
            }
            JsonObject object = element.getAsJsonObject();
            MutableComponent result;
            if (object.has("text")) {
                result = m_237113_(object.get("text").getAsString());
            } else if (object.has("translate")) {
                String key = object.get("translate").getAsString();
                if (object.has("with")) {
                    JsonArray with = object.getAsJsonArray("with");
                    Object[] args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = read(with.get(i));
                    }
                    result = m_237110_(key, args);
                } else {
                    result = m_237115_(key);
                }
            } else {
                result = m_237119_();
            }
            if (object.has("extra")) {
                for (JsonElement extra : object.getAsJsonArray("extra")) {
                    result.m_7220_(read(extra));
                }
            }
            return result;
        }
    }

    /** plainCopy: a new mutable text with this text's own contents only (no style, no siblings) */
    default MutableComponent m_6879_() {
        return m_237113_(m_214077_().text());
    }
}
