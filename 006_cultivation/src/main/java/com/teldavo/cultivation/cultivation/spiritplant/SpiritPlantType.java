/*
 * Lists the kinds of spirit plant, and gives each one a fixed lowercase id string that id()
 * returns.
 */
package com.teldavo.cultivation.cultivation.spiritplant;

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
    NETHERWORLD_BLOOM("netherworld_bloom"),
    MOJIE_HOOK_FERN("mojie_hook_fern"),
    MOJIE_HOLLOW_REED("mojie_hollow_reed"),
    MOJIE_SOUL_BLOOM("mojie_soul_bloom");

    /**
     * Each id is set by hand in its constant and does not depend on the ordinal, so reordering the
     * constants leaves every id unchanged.
     */
    private final String id;

    SpiritPlantType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
