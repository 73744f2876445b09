/*
 * Maps a maid's appearance string to a lineage. The defaults mark a fixed list of model ids, each
 * prefixed with "model:", as WINE_FOX, then override one of them as SNOW_FOX. reload rebuilds the
 * map from those defaults plus entries from a JSON file in the config directory, writing the
 * defaults to the file when it is absent. It publishes an immutable copy through a volatile field.
 * classify tries the exact string, then the string without a trailing 32-hex-digit suffix, and
 * otherwise answers HUMAN.
 */
package com.teldavo.cultivation.compat.maid;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

public final class MaidModelRules {
    private MaidModelRules() {
    }

    /**
     * Volatile so that classify sees a map replaced by reload. It holds the mutable defaults until
     * the first reload.
     */
    private static volatile Map<String, MaidCultivationState.Lineage> mappings = defaults();

    private static Map<String, MaidCultivationState.Lineage> defaults() {
        Map<String, MaidCultivationState.Lineage> result = new LinkedHashMap<>();
        for (String id : new String[]{
                "authors_and_credits:wine_fox_maid",
                "authors_and_credits:wine_fox_taisho",
                "geckolib:winefox",
                "geckolib:winefox_blue",
                "geckolib:winefox_nine_tailed",
                "geckolib:winefox_hanfu",
                "geckolib:winefox_new_year",
                "geckolib:winefox_jk",
                "geckolib:winefox_astronaut",
                "geckolib:winefox_kongfu",
                "geckolib:winefox_magical",
                "geckolib:winefox_saint",
                "geckolib:winefox_elf",
                "geckolib:winefox_salesperson",
                "geckolib:winefox_little",
                "geckolib:winefox_matured",
                "geckolib:winefox_momo",
                "geckolib:winefox_wedding",
                "geckolib:winefox_tactics",
                "geckolib:winefox_mini",
                "geckolib:winefox_survivor",
                "geckolib:foxmaid",
                "geckolib:rice_cake_fox"
        }) {
            result.put("model:" + id, MaidCultivationState.Lineage.WINE_FOX);
        }
        // This key is already in the list above, so this put replaces its WINE_FOX value while
        // LinkedHashMap keeps its original position.
        result.put("model:geckolib:winefox_blue", MaidCultivationState.Lineage.SNOW_FOX);
        return result;
    }

    public static MaidCultivationState.Lineage classify(String appearance) {
        MaidCultivationState.Lineage exact = mappings.get(appearance);
        if (exact != null) {
            return exact;
        }
        int split = appearance.lastIndexOf('_');
        // For example, "model:a_b_" followed by 32 hex digits is looked up as "model:a_b". A
        // suffix of any other form, or an underscore at index 0, gives HUMAN.
        if (split > 0 && appearance.substring(split + 1).matches("[a-fA-F0-9]{32}")) {
            return mappings.getOrDefault(appearance.substring(0, split), MaidCultivationState.Lineage.HUMAN);
        }
        return MaidCultivationState.Lineage.HUMAN;
    }

    public static void reload() {
        Map<String, MaidCultivationState.Lineage> result = defaults();
        Path file = FMLPaths.CONFIGDIR.get().resolve("teldavo-maid-models.json");
        try {
            // On first run the file is created from the defaults, and the defaults alone are
            // published.
            if (!Files.exists(file)) {
                JsonObject initial = new JsonObject();
                result.forEach((key, value) -> initial.addProperty(key, value.name()));
                Files.writeString(
                        file,
                        new GsonBuilder().setPrettyPrinting().create().toJson(initial),
                        StandardCharsets.UTF_8
                );
            } else {
                JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                // More than 4096 entries throws, and the catch below then publishes only the
                // defaults.
                if (json.size() > 4096) {
                    throw new IllegalArgumentException("Too many maid model mappings");
                }
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    // Keys longer than 512 characters are skipped silently. File values override
                    // defaults with the same key.
                    if (entry.getKey().length() <= 512) {
                        result.put(
                                entry.getKey(),
                                MaidCultivationState.Lineage.valueOf(entry.getValue().getAsString())
                        );
                    }
                }
            }
            mappings = Map.copyOf(result);
        } catch (Exception error) {
            LogUtils.getLogger().error(
                    "Cannot load maid appearance classifications from {}",
                    file,
                    error
            );
            mappings = Map.copyOf(result);
        }
    }
}
