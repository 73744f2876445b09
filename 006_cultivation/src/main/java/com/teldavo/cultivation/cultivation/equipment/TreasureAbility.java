/*
 * Registers each treasure ability as a constant that holds a string id, a qi cost and a cooldown
 * in ticks, and resolves ids back to constants. A fixed set of retired ids is checked once when
 * the class initializes, so no live constant may reuse one. Lookups also refuse retired ids, even
 * though no constant carries them.
 */
package com.teldavo.cultivation.cultivation.equipment;

import java.util.Set;

/** 法宝技能注册表。 */
public enum TreasureAbility {
    /**
     * Arguments are id, qi cost and cooldown ticks, in that order; zeros are stored as given, as
     * with the gourd's cost or the dash's cooldown.
     */
    MOUNTAIN_SUPPRESSING_SEAL("mountain_suppressing_seal", 160, 300),
    AZURE_WIND_FAN("azure_wind_fan", 90, 160),
    SPIRIT_NURTURING_GOURD("spirit_nurturing_gourd", 0, 600),
    BINDING_DEMON_ROPE("binding_demon_rope", 100, 200),
    LI_FIRE_ORB("li_fire_orb", 150, 240),
    AZURE_DRAGON_GALE_DASH("azure_dragon_gale_dash", 90, 0),
    AZURE_DRAGON_REND("azure_dragon_rend", 45, 0),
    UNBREAKABLE_SHIELD_BASTION("unbreakable_shield_bastion", 100, 1200),
    UNBREAKABLE_SHIELD_BASH("unbreakable_shield_bash", 40, 0),
    PEACH_SWORD_THUNDER("peach_sword_thunder", 6, 0),
    PEACH_SWORD_STORM_IMBUE("peach_sword_storm_imbue", 12, 0),
    THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE("thunderstruck_peach_sword_storm_imbue", 20, 0),
    THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT("thunderstruck_peach_sword_storm_rift", 10, 0),
    SPIRIT_PACT_ORB("spirit_pact_orb", 40, 600);

    /** 已退役的技能 id，不得被现有技能复用，也不会被解析。 */
    private static final Set<String> RETIRED_IDS = Set.of(
            "thunderstruck_peach_sword", "thunderstruck_peach_sword_chain_slash",
            "red_copper_mountain_hammer", "red_copper_mountain_hammer_breaker_strike",
            "cold_iron_spear_frost_guard", "cold_iron_spear_frost_thrust",
            "mystic_water_mirror",
            "hunyuan_umbrella",
            "void_step_shuttle",
            "heaven_pivot_starfall", "heaven_pivot_cleave");

    static {
        // Runs once during enum class initialization, so an exception here fails class loading and
        // a clash shows at startup rather than at lookup time.
        for (TreasureAbility ability : values()) {
            if (RETIRED_IDS.contains(ability.id)) {
                throw new IllegalStateException("Retired treasure ability id reused: " + ability.id);
            }
        }
    }

    private final String id;
    private final long qiCost;
    private final int cooldownTicks;

    TreasureAbility(String id, long qiCost, int cooldownTicks) {
        this.id = id;
        this.qiCost = qiCost;
        this.cooldownTicks = cooldownTicks;
    }

    public String id() { return id; }
    public long qiCost() { return qiCost; }
    public int cooldownTicks() { return cooldownTicks; }

    public static TreasureAbility byId(String id) {
        // Null ids, ids over 64 characters and retired ids return null before any scan runs.
        if (id == null || id.length() > 64 || RETIRED_IDS.contains(id)) return null;
        // Linear scan over all constants; an id that matches none falls through to null.
        for (TreasureAbility ability : values()) {
            if (ability.id.equals(id)) {
                return ability;
            }
        }
        return null;
    }

    public static boolean isRetiredId(String id) {
        return id != null && RETIRED_IDS.contains(id);
    }
}
