/*
 * Builds translatable components whose fallback string comes from a bundled zh_tw language file,
 * read once from the classpath and cached. For a key missing from that table, the fallback is
 * whatever Language.m_128107_().m_6834_ returns for the key.
 */
package com.teldavo.cultivation.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.TeldavoCultivationMod;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Translatable components with a bundled Traditional Chinese fallback text. The fallback table is
 * loaded lazily on first use.
 */
public final class LegacyClientText {
    private static final String FALLBACK_LOCALE = "zh_tw";
    /**
     * volatile publishes the loaded map to other threads; threads racing on first use may each
     * load the file, and each builds an immutable map from the same resource.
     */
    private static volatile Map<String, String> table;

    private LegacyClientText() {
    }

    public static MutableComponent translatable(String key, Object... args) {
        return Component.m_264642_(key, fallback(key), args);
    }

    private static String fallback(String key) {
        Map<String, String> current = table;
        if (current == null) {
            current = load();
            table = current;
        }
        String text = current.get(key);
        return text != null ? text : Language.m_128107_().m_6834_(key);
    }

    private static Map<String, String> load() {
        String path = "/assets/teldavo_cultivation/lang/" + FALLBACK_LOCALE + ".json";
        try (InputStream in = LegacyClientText.class.getResourceAsStream(path)) {
            if (in == null) {
                return Map.of();
            }
            JsonObject object = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            Map<String, String> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                // Only primitive values are kept, so nested objects and arrays are skipped; a
                // missing or unreadable file yields an empty table, which is cached like any
                // other, so loading is not retried.
                if (entry.getValue().isJsonPrimitive()) {
                    map.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            return Map.copyOf(map);
        } catch (Exception ex) {
            TeldavoCultivationMod.LOGGER.warn(
                    "[lang] legacy-client fallback table unavailable: {}", ex.toString());
            return Map.of();
        }
    }
}
