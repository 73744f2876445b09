/*
 * Maps string ids to city occupations, used for saved slot occupations and synced roles, with NONE
 * as the fallback. Building templates choose a role, and house buildings draw one of six
 * occupations deterministically from the city seed and building index.
 */
package com.teldavo.cultivation.city;

import net.minecraft.network.chat.Component;

public enum CityRole {
    NONE("none"),
    COMMONER("commoner"),
    TEA_KEEPER("tea_keeper"),
    BREWER("brewer"),
    SMITH("smith"),
    GUARD("guard"),
    LORD("lord"),
    FARMER("farmer"),
    HUNTER("hunter"),
    FISHER("fisher"),
    WOODCUTTER("woodcutter"),
    MINER("miner");

    /**
     * The draw in forBuilding indexes this array, so reordering it changes which occupation each
     * existing house gets.
     */
    private static final CityRole[] HOUSE_OCCUPATIONS = {COMMONER, FARMER, HUNTER, FISHER, WOODCUTTER, MINER};
    private final String id;

    CityRole(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Every role except NONE and LORD counts as a mortal resident.
     */
    public boolean isMortalResident() {
        return this != NONE && this != LORD;
    }

    public Component title() {
        return Component.m_237115_("city.teldavo_cultivation.role." + id);
    }

    public Component identity(String cityNameToken) {
        return Component.m_237110_("city.teldavo_cultivation.resident_identity",
                CityNames.component(cityNameToken), title());
    }

    /**
     * Linear match on id. Null or unknown ids give NONE, so a corrupted tag degrades to no role.
     */
    public static CityRole byId(String id) {
        if (id == null) {
            return NONE;
        }
        for (CityRole role : values()) {
            if (role.id.equals(id)) {
                return role;
            }
        }
        return NONE;
    }

    public static CityRole forTemplate(String template) {
        if (template == null) {
            return NONE;
        }
        return switch (template) {
            case "house" -> COMMONER;
            case "teahouse" -> TEA_KEEPER;
            case "brewery" -> BREWER;
            case "smithy" -> SMITH;
            case "palace" -> LORD;
            default -> NONE;
        };
    }

    /**
     * Non-house templates map directly. For houses, the same seed and index always give the same
     * role; for example, a draw of 8 gives floorMod(8, 6) = 2, which is HUNTER.
     */
    public static CityRole forBuilding(String template, long citySeed, int buildingIndex) {
        if (!"house".equals(template)) {
            return forTemplate(template);
        }
        // Multiplication binds tighter than xor, so only buildingIndex is multiplied before the
        // xors.
        long draw = CityGrid.mix(citySeed ^ 0x4f4343555041544eL ^ buildingIndex * 0x9e3779b97f4a7c15L);
        return HOUSE_OCCUPATIONS[Math.floorMod(draw, HOUSE_OCCUPATIONS.length)];
    }
}
