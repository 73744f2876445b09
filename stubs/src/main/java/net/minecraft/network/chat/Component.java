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
        return new MutableComponent("", null, new Object[0]);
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

    /** copy: a mutable copy of this text */
    default MutableComponent m_6881_() {
        return m_237113_(getString());
    }

    /** Reads and writes components as JSON text. */
    final class Serializer {
        private Serializer() {
        }

        /** fromJson: parses JSON text (a string, an object with text/translate/with/extra, or an array); null for null input */
        public static MutableComponent m_130701_(String json) {
            if (json == null) {
                return null;
            }
            return read(JsonParser.parseString(json));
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
}
