/*
 * Loads the NPC skin manifest once, during class initialization, into an array indexed by skin
 * number. It also builds separate male and female index lists in ascending order. Callers then
 * pick, check or repair skin indices against a gender and resolve them to textures. A malformed
 * manifest or a missing resource fails class initialization.
 */
package com.teldavo.cultivation.entity.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** NPC skin catalogue loaded from the bundled manifest and split by gender. */
public final class NpcSkinPool {
    private record Skin(boolean female, ResourceLocation texture) {
    }

    private static final String PATH = "/assets/teldavo_cultivation/npc/skin_pool.json";
    private static final Skin[] SKINS;
    private static final int[] MALE;
    private static final int[] FEMALE;
    /**
     * Older tags assumed 24 skins per gender, giving 48 global indices in all.
     */
    private static final int LEGACY_PER_GENDER = 24;

    static {
        // A missing resource throws NullPointerException with the path as its message; it is not
        // an IOException, so it escapes the catch but still fails initialization.
        try (InputStreamReader input = new InputStreamReader(
                Objects.requireNonNull(NpcSkinPool.class.getResourceAsStream(PATH), PATH),
                StandardCharsets.UTF_8)) {
            JsonArray rows = JsonParser.parseReader(input).getAsJsonArray();
            SKINS = new Skin[rows.size()];
            for (JsonElement element : rows) {
                JsonObject row = element.getAsJsonObject();
                int index = row.get("index").getAsInt();
                boolean female = switch (row.get("gender").getAsString()) {
                    case "male" -> false;
                    case "female" -> true;
                    default -> throw new IllegalStateException(
                            "Invalid NPC skin gender at " + index);
                };
                // Indices must be in range and unique; since the array is sized to the row count,
                // this fills every slot, which the gender split below relies on.
                if (index < 0 || index >= SKINS.length || SKINS[index] != null) {
                    throw new IllegalStateException("Invalid NPC skin index " + index);
                }
                // Manifest texture paths are resolved in the teldavo_cultivation namespace.
                SKINS[index] = new Skin(female, ResourceLocation.fromNamespaceAndPath(
                        "teldavo_cultivation", row.get("texture").getAsString()));
            }
            ArrayList<Integer> male = new ArrayList<>();
            ArrayList<Integer> female = new ArrayList<>();
            for (int i = 0; i < SKINS.length; i++) {
                (SKINS[i].female() ? female : male).add(i);
            }
            MALE = male.stream().mapToInt(Integer::intValue).toArray();
            FEMALE = female.stream().mapToInt(Integer::intValue).toArray();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private NpcSkinPool() {
    }

    public static int size() {
        return SKINS.length;
    }

    private static int[] pool(boolean female) {
        return female ? FEMALE : MALE;
    }
    public static int count(boolean female) {
        return pool(female).length;
    }
    public static boolean valid(int index) {
        return index >= 0 && index < SKINS.length;
    }

    public static boolean matches(int index, boolean female) {
        return valid(index) && SKINS[index].female() == female;
    }

    /** Old tags storing global skin indices are kept only if they match the gender. */
    public static int normalize(int index, boolean female) {
        if (matches(index, female)) {
            return index;
        }
        // A mismatched index below 48 maps to the same slot in this gender's pool, e.g. 30 becomes
        // entry 6; anything else becomes entry 0. Each pool needs at least 24 entries.
        return pool(female)[index >= 0 && index < LEGACY_PER_GENDER * 2
                ? index % LEGACY_PER_GENDER : 0];
    }

    public static int seeded(boolean female, long seed, boolean legacy) {
        int[] entries = pool(female);
        // floorMod keeps negative seeds in range, e.g. seed -5 in legacy mode picks entry 19;
        // legacy mode draws only from the first 24 entries.
        return entries[Math.floorMod(seed, legacy ? LEGACY_PER_GENDER
                : entries.length)];
    }

    public static int random(boolean female, RandomSource random) {
        int[] entries = pool(female);
        return entries[random.m_188503_(entries.length)];
    }

    public static ResourceLocation texture(int index) {
        // Out-of-range indices fall back to the first male skin.
        return SKINS[valid(index) ? index : MALE[0]].texture();
    }
}
