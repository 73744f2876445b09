/*
 * Lists the rune insight chapters, each with a short id and a fixed set of glyph paths that the
 * constructor turns into resource locations under the talisman glyph folder. Item ids, translation
 * keys and knowledge ids are all built from the chapter id by string concatenation. byId maps a
 * stored id string back to a chapter. ENTRY_GLYPH_PATHS is a separate, package-private list of
 * glyph paths kept as plain strings and not tied to any chapter.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

public enum RuneInsightChapter {
    STARFALL("starfall", List.of(
            "range_plus_half", "scale_plus_half")),
    MECHANISM("mechanism", List.of(
            "mechanism", "redstone_falling_edge", "tamper", "left_click_support")),
    WARDING("warding", List.of(
            "nearby_block_break", "boundary_crossing", "hostile_projectile", "anti_air")),
    CELESTIAL("celestial", List.of(
            "dawn", "nearby_natural_lightning", "nearby_explosion", "knockup")),
    SPIRIT_SENSE("spirit_sense", List.of(
            "divine_sense", "hostile_spellcast", "hostile_gaze", "meridian_seal")),
    LIFEWARD("lifeward", List.of(
            "low_health", "low_qi", "cleanse", "lifedrain")),
    AFFLICTION("affliction", List.of(
            "afflicted", "ignited", "poison", "ignite", "chill")),
    WARBREAK("warbreak", List.of(
            "vanquish", "swordmark", "armorbreak", "weakness", "execute")),
    MOMENTUM("momentum", List.of(
            "hard_landing", "ranged_strike", "relocate", "repel", "select_teleport",
            "bound_teleport")),
    BARRIER_BREAK("barrier_break", List.of(
            "shield_broken", "barrier_damage_x2", "destruction_x2", "pierce_plus_one")),
    DERIVATION("derivation", List.of(
            "split", "delay", "echo", "proliferate"));

    static final List<String> ENTRY_GLYPH_PATHS = List.of(
            "on_hurt", "nearby_living", "contact", "melee_strike", "successful_guard",
            "spellcast", "fireball", "explosion", "lightning_strike", "regeneration",
            "swiftness", "damage_x2", "homing", "potency_plus_one", "duration_x2", "pull",
            "area_plus_half", "projectile_speed_plus_half", "preserve_terrain",
            "glowing_mark", "blast", "control_corpse", "seal_corpse", "beast_storage");
    private final String id;
    private final List<ResourceLocation> glyphIds;

    RuneInsightChapter(String id, List<String> glyphPaths) {
        this.id = id;
        // Each path is converted once, at enum setup; Stream.toList returns an unmodifiable list,
        // so glyphIds() can hand it out directly.
        this.glyphIds = glyphPaths.stream()
                .map(RuneInsightChapter::glyphId)
                .toList();
    }

    /**
     * For example, "split" becomes teldavo_cultivation:talisman/glyph/split.
     */
    static ResourceLocation glyphId(String path) {
        return new ResourceLocation("teldavo_cultivation", "talisman/glyph/" + path);
    }

    public String id() {
        return id;
    }

    /**
     * For STARFALL this gives "rune_insight_starfall". The display key then becomes
     * "item.teldavo_cultivation.rune_insight_starfall".
     */
    public String itemId() {
        return "rune_insight_" + id;
    }

    public String displayKey() {
        return "item.teldavo_cultivation." + itemId();
    }

    /**
     * For STARFALL this gives "tooltip.teldavo_cultivation.rune_insight_starfall.theme".
     */
    public String themeKey() {
        return "tooltip.teldavo_cultivation." + itemId() + ".theme";
    }

    public List<ResourceLocation> glyphIds() {
        return glyphIds;
    }

    /**
     * Built from the raw id rather than itemId, so STARFALL gives "rune_insight/starfall".
     */
    public String knowledgeId() {
        return "rune_insight/" + id;
    }

    public static RuneInsightChapter byId(String id) {
        if (id == null) {
            return null;
        }
        // Lowercasing with Locale.ROOT lets "STARFALL" or "Starfall" match no matter the system
        // locale; separators are not changed, so "spirit-sense" still fails.
        String normalized = id.toLowerCase(Locale.ROOT);
        // A linear scan over the eleven chapters; null or an unknown id returns null, so callers
        // must check.
        for (RuneInsightChapter chapter : values()) {
            if (chapter.id.equals(normalized)) {
                return chapter;
            }
        }
        return null;
    }
}
