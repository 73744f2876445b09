/*
 * Lists the treasure abilities with their string id, qi cost and cooldown in ticks, and guards a
 * set of retired ids. Class initialization fails if any current id reuses a retired one, and byId
 * never resolves one. isRetiredId lets callers tell a retired id from one that is simply unknown.
 */
package com.teldavo.cultivation.cultivation.equipment;

import java.util.Set;

public enum TreasureAbility {
    MOUNTAIN_SUPPRESSING_SEAL("mountain_suppressing_seal", 160, 300),
    AZURE_WIND_FAN("azure_wind_fan", 90, 160),
    SPIRIT_NURTURING_GOURD("spirit_nurturing_gourd", 0, 600),
    BINDING_DEMON_ROPE("binding_demon_rope", 100, 200),
    LI_FIRE_ORB("li_fire_orb", 150, 240),
    AZURE_DRAGON_GALE_DASH("azure_dragon_gale_dash", 90, 0),
    AZURE_DRAGON_REND("azure_dragon_rend", 45, 0),
    UNBREAKABLE_SHIELD_BASTION("unbreakable_shield_bastion", 100, 0),
    UNBREAKABLE_SHIELD_BASH("unbreakable_shield_bash", 40, 0),
    PEACH_SWORD_THUNDER("peach_sword_thunder", 6, 0),
    PEACH_SWORD_STORM_IMBUE("peach_sword_storm_imbue", 12, 0),
    THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE(
            "thunderstruck_peach_sword_storm_imbue", 20, 0),
    THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT(
            "thunderstruck_peach_sword_storm_rift", 10, 0);

    /**
     * Ids that must never map to an ability again; checked both at class load and in byId.
     */
    private static final Set<String> RETIRED_IDS = Set.of(
            "thunderstruck_peach_sword",
            "thunderstruck_peach_sword_chain_slash",
            "red_copper_mountain_hammer",
            "red_copper_mountain_hammer_breaker_strike",
            "cold_iron_spear_frost_guard",
            "cold_iron_spear_frost_thrust",
            "mystic_water_mirror",
            "hunyuan_umbrella",
            "void_step_shuttle",
            "heaven_pivot_starfall",
            "heaven_pivot_cleave");

    private final String id;
    private final long qiCost;
    private final int cooldownTicks;

    static {
        // Runs after every constant and RETIRED_IDS exist; a reused id throws
        // IllegalStateException during class initialization, so the enum cannot be used at all.
        for (TreasureAbility ability : values()) {
            if (RETIRED_IDS.contains(ability.id)) {
                throw new IllegalStateException(
                        "Retired treasure ability id reused: " + ability.id);
            }
        }
    }

    TreasureAbility(String id, long qiCost, int cooldownTicks) {
        this.id = id;
        this.qiCost = qiCost;
        this.cooldownTicks = cooldownTicks;
    }

    public String id() {
        return this.id;
    }

    public long qiCost() {
        return this.qiCost;
    }

    public int cooldownTicks() {
        return this.cooldownTicks;
    }

    /**
     * Returns null for null, for ids longer than 64 characters, and for retired or unknown ids;
     * otherwise it scans values() for an exact match. byId("li_fire_orb") gives LI_FIRE_ORB, while
     * byId("hunyuan_umbrella") returns null before any scan.
     */
    public static TreasureAbility byId(String id) {
        if (id == null || id.length() > 64 || RETIRED_IDS.contains(id)) {
            return null;
        }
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
