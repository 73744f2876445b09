/*
 * Gives four treasure abilities fixed visual parameters: a numeric wire id, a duration, three RGB
 * colours and a geometry budget, each checked against set limits as the constant is built. Two
 * maps built at class load let a spec be found from its wire id or from its TreasureAbility.
 * Duplicate ids or abilities fail class initialization, and abilities without an entry, like
 * unknown wire ids, look up to null.
 */
package com.teldavo.cultivation.cultivation.equipment;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public enum TreasureAbilityVisualSpec {
    AZURE_DRAGON_GALE_DASH(TreasureAbility.AZURE_DRAGON_GALE_DASH, 2, 26, 0x68DDBA, 0x8BD8FF, 0xE9FFF5, 112),
    AZURE_DRAGON_REND(TreasureAbility.AZURE_DRAGON_REND, 3, 24, 0x58BDA0, 0xC94F5C, 0xFFE6D2, 64),
    /**
     * This entry sits exactly at both limits: 80 ticks equals MAX_DURATION_TICKS and 128 equals
     * MAX_GEOMETRY_BUDGET.
     */
    UNBREAKABLE_SHIELD_BASTION(TreasureAbility.UNBREAKABLE_SHIELD_BASTION, 4, 80, 0xD7C29A, 0x7F6944, 0xFFF1BE, 128),
    UNBREAKABLE_SHIELD_BASH(TreasureAbility.UNBREAKABLE_SHIELD_BASH, 5, 24, 0xC7AA72, 0x8E7046, 0xFFE2A3, 64);

    /**
     * Compile-time constants, so the constructor can read them even though enum constants are
     * built before ordinary static fields.
     */
    public static final int MAX_DURATION_TICKS = 80;
    public static final int MAX_GEOMETRY_BUDGET = 128;

    /**
     * Filled in the static block rather than the constructor, because these maps are still null
     * while the enum constants are being constructed.
     */
    private static final Map<Integer, TreasureAbilityVisualSpec> BY_WIRE_ID = new HashMap<>();
    private static final Map<TreasureAbility, TreasureAbilityVisualSpec> BY_ABILITY = new EnumMap<>(TreasureAbility.class);

    static {
        for (TreasureAbilityVisualSpec spec : values()) {
            if (BY_WIRE_ID.put(spec.wireId, spec) != null) {
                throw new IllegalStateException("Duplicate treasure visual wire id " + spec.wireId);
            }
            if (BY_ABILITY.put(spec.ability, spec) != null) {
                throw new IllegalStateException("Duplicate treasure visual ability " + spec.ability);
            }
        }
    }

    private final TreasureAbility ability;
    private final int wireId;
    private final int durationTicks;
    private final int primaryRgb;
    private final int secondaryRgb;
    private final int accentRgb;
    private final int geometryBudget;

    /**
     * Throws IllegalArgumentException for a null ability, a negative wire id, a duration outside 1
     * to 80, a budget outside 1 to 128 or any colour outside 0 to 0xFFFFFF.
     */
    TreasureAbilityVisualSpec(TreasureAbility ability, int wireId, int durationTicks,
                              int primaryRgb, int secondaryRgb, int accentRgb, int geometryBudget) {
        if (ability == null || wireId < 0
                || durationTicks <= 0 || durationTicks > MAX_DURATION_TICKS
                || !isRgb(primaryRgb) || !isRgb(secondaryRgb) || !isRgb(accentRgb)
                || geometryBudget <= 0 || geometryBudget > MAX_GEOMETRY_BUDGET) {
            throw new IllegalArgumentException("Invalid treasure ability visual spec");
        }
        this.ability = ability;
        this.wireId = wireId;
        this.durationTicks = durationTicks;
        this.primaryRgb = primaryRgb;
        this.secondaryRgb = secondaryRgb;
        this.accentRgb = accentRgb;
        this.geometryBudget = geometryBudget;
    }

    public TreasureAbility ability() { return ability; }
    public int wireId() { return wireId; }
    public int durationTicks() { return durationTicks; }
    public int primaryRgb() { return primaryRgb; }
    public int secondaryRgb() { return secondaryRgb; }
    public int accentRgb() { return accentRgb; }
    public int geometryBudget() { return geometryBudget; }

    /**
     * Returns null for any id without a spec, such as 0 or 1, since the ids in use are 2 to 5.
     */
    @Nullable
    public static TreasureAbilityVisualSpec byWireId(int wireId) {
        return BY_WIRE_ID.get(wireId);
    }

    @Nullable
    public static TreasureAbilityVisualSpec byAbility(@Nullable TreasureAbility ability) {
        return ability == null ? null : BY_ABILITY.get(ability);
    }

    /**
     * Accepts only 24-bit values, so any negative int, including a value with alpha bits such as
     * 0xFF68DDBA, fails.
     */
    private static boolean isRgb(int rgb) {
        return rgb >= 0 && rgb <= 0x00FFFFFF;
    }
}
