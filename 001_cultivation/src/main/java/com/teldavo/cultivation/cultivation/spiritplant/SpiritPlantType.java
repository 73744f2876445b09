/*
 * Lists the spirit-plant families, each constant carrying a lowercase string id that id() returns;
 * the enum has no other state or logic.
 */
package com.teldavo.cultivation.cultivation.spiritplant;

/**
 * The twelve spirit-plant families, each with a stable string id.
 */
public enum SpiritPlantType {
    SPIRIT_GATHERING_FLOWER("spirit_gathering_flower"),
    CLEAR_HEART_ORCHID("clear_heart_orchid"),
    FLAME_PEPPER("flame_pepper"),
    SPRING_RETURN_HERB("spring_return_herb"),
    WIND_FEATHER_GRASS("wind_feather_grass"),
    EARTH_MARROW_GINSENG("earth_marrow_ginseng"),
    BLOOD_GANODERMA("blood_ganoderma"),
    GOLDEN_CHRYSANTHEMUM("golden_chrysanthemum"),
    YOUTH_BLOOM("youth_bloom"),
    YINYANG_FLOWER("yinyang_flower"),
    SNOW_SOUL_LOTUS("snow_soul_lotus"),
    NETHERWORLD_BLOOM("netherworld_bloom");

    /**
     * Fixed per constant and separate from the ordinal, so reordering the constants leaves every
     * id unchanged.
     */
    private final String id;

    SpiritPlantType(final String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
