/*
 * Defines the accessory effects, each pairing a lowercase string id with a cooldown length in
 * ticks. Callers read these through id() and cooldownTicks(), so adding an effect means adding one
 * constant with both values.
 */
package com.teldavo.cultivation.cultivation.equipment;

public enum AccessoryEffect {
    SPIRIT_GATHERING("spirit_gathering", 100),
    CLEAR_HEART("clear_heart", 400),
    BLACK_TORTOISE_GUARD("black_tortoise_guard", 200),
    THUNDER_PATTERN("thunder_pattern", 80),
    WATER_WARD("water_ward", 600),
    FIRE_CLEANSING("fire_cleansing", 400),
    REJUVENATING_WOOD("rejuvenating_wood", 900),
    WINDSTEP("windstep", 240);

    private final String id;
    /**
     * Cooldown in ticks, fixed per constant; for example, WATER_WARD waits 600 ticks and
     * THUNDER_PATTERN waits 80.
     */
    private final int cooldownTicks;

    AccessoryEffect(String id, int cooldownTicks) {
        this.id = id;
        this.cooldownTicks = cooldownTicks;
    }

    public String id() { return id; }
    public int cooldownTicks() { return cooldownTicks; }
}
