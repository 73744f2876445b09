/*
 * Lists every reason a talisman plan can fail to compile; each constant carries the language key
 * for its message. Issues pair one of these with a slot and glyph, and compile results expose them
 * in order.
 */
package com.teldavo.cultivation.cultivation.talisman;

public enum TalismanCompileError {
    NULL_PLAN("null_plan"),
    UNSUPPORTED_SCHEMA("unsupported_schema"),
    MISSING_USE_MODE("missing_use_mode"),
    EMPTY_GLYPH_LIST("empty_glyph_list"),
    TOO_MANY_SLOTS("too_many_slots"),
    NULL_GLYPH_ID("null_glyph_id"),
    UNKNOWN_GLYPH("unknown_glyph"),
    MODE_INCOMPATIBLE_GLYPH("mode_incompatible_glyph"),
    TRIGGER_REQUIRED("trigger_required"),
    TRIGGER_NOT_FIRST("trigger_not_first"),
    ACTION_REQUIRED("action_required"),
    ORPHAN_MODIFIER("orphan_modifier"),
    DAMAGE_MULTIPLIER_LIMIT("damage_multiplier_limit"),
    DESTRUCTION_MULTIPLIER_LIMIT("destruction_multiplier_limit"),
    SPLIT_LIMIT("split_limit"),
    EVOLUTION_LIMIT("evolution_limit"),
    EXPLOSION_RADIUS_LIMIT("explosion_radius_limit"),
    OPERATION_BUDGET_EXCEEDED("operation_budget_exceeded");

    /**
     * Built once per constant, so translationKey() returns the same string without concatenating
     * again.
     */
    private final String translationKey;

    TalismanCompileError(String path) {
        // The enum path becomes the language key suffix, for example
        // "gui.teldavo_cultivation.talisman.error.too_many_slots". Renaming a path breaks its
        // translation.
        this.translationKey = "gui.teldavo_cultivation.talisman.error." + path;
    }

    public String translationKey() {
        return translationKey;
    }
}
