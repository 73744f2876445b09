/*
 * Holds the numeric limits and costs for talismans as public static final ints and floats. They
 * cover id length caps, slot, multiplier and repetition caps, delay and echo timing, explosion
 * radii, an execution operation budget, qi costs, a batch craft cap and complexity costs. Each
 * field is a constant expression, so Java inlines its value into the classes that read it, and
 * those classes must be recompiled before a change reaches them. The private constructor prevents
 * instances.
 */
package com.teldavo.cultivation.cultivation.talisman;

public final class TalismanLimits {
    /**
     * MAX_EXECUTABLE_SLOTS is 4; the game tests build their legal plan with exactly four glyphs.
     */
    public static final int MAX_EXECUTABLE_SLOTS = 4;
    public static final int MAX_GLYPH_ID_LENGTH = 128;
    public static final int MAX_MODE_ID_LENGTH = 16;
    public static final int MAX_CONTAINER_KEY_LENGTH = 64;
    /**
     * A cap of 8 is three doublings at MODIFIER_MULTIPLIER 2 (1 to 2 to 4 to 8). That is the same
     * count of 3 used by several repetition caps below.
     */
    public static final int MAX_DAMAGE_MULTIPLIER = 8;
    public static final int MAX_DESTRUCTION_MULTIPLIER = 8;
    public static final int MODIFIER_MULTIPLIER = 2;
    public static final int MAX_SPLIT_APPLICATIONS_PER_MANIFESTATION = 3;
    public static final int SPLIT_CHILD_COUNT = 3;
    /**
     * Delay is counted in ticks: MAX_DELAY_TICKS is 100 × 3 = 300, fifteen seconds at 20 ticks per
     * second. MAX_ECHO_DELAY_TICKS is 40 × 3 = 120, six seconds. Both caps are derived, so
     * changing the base value moves the cap with it.
     */
    public static final int DELAY_TICKS_PER_GLYPH = 100;
    public static final int MAX_DELAY_TICKS = DELAY_TICKS_PER_GLYPH * 3;
    public static final int MAX_PIERCE_COUNT = 3;
    public static final int MAX_POTENCY_BONUS = 3;
    public static final int MAX_DURATION_MULTIPLIER = 8;
    public static final int MAX_PULL_APPLICATIONS = 3;
    public static final int MAX_EXTRA_EVOLUTION_APPLICATIONS = 3;
    public static final int ECHO_DELAY_TICKS = 40;
    public static final int MAX_ECHO_DELAY_TICKS = ECHO_DELAY_TICKS * 3;
    public static final int MAX_LIGHTNING_ARC_TARGETS = 3;
    /**
     * Explosion radii are floats; the default of 2.0 lies within the 7.0 maximum.
     */
    public static final float DEFAULT_EXPLOSION_RADIUS = 2.0F;
    public static final float MAX_EXPLOSION_RADIUS = 7.0F;
    /**
     * A single count of 160, not scaled by any other constant in this class.
     */
    public static final int MAX_EXECUTION_OPERATION_BUDGET = 160;
    /**
     * Qi costs across the class span 8 to 34; MODE_QI_COST and PRESERVE_TERRAIN_QI_COST share the
     * lowest value.
     */
    public static final int MODE_QI_COST = 8;
    public static final int TRIGGER_QI_COST = 11;
    public static final int FIREBALL_QI_COST = 17;
    public static final int EXPLOSION_QI_COST = 16;
    public static final int DAMAGE_QI_COST = 15;
    public static final int DESTRUCTION_QI_COST = 16;
    /**
     * Names ending in TRIGGER_QI_COST run from 11 (TRIGGER_QI_COST and DAWN) up to 20
     * (SHIELD_BROKEN and HOSTILE_SPELLCAST).
     */
    public static final int SPLIT_QI_COST = 19;
    public static final int DIVINE_SENSE_TRIGGER_QI_COST = 13;
    public static final int ANTI_AIR_TRIGGER_QI_COST = 16;
    public static final int MECHANISM_TRIGGER_QI_COST = 12;
    public static final int TAMPER_TRIGGER_QI_COST = 14;
    public static final int LIGHTNING_ARC_QI_COST = 24;
    public static final int LIGHTNING_STRIKE_QI_COST = 28;
    public static final int ICE_SWORD_QI_COST = 24;
    public static final int REGENERATION_QI_COST = 18;
    public static final int SWIFTNESS_QI_COST = 16;
    public static final int POISON_QI_COST = 18;
    public static final int DELAY_QI_COST = 13;
    public static final int HOMING_QI_COST = 18;
    public static final int PIERCE_QI_COST = 20;
    public static final int POTENCY_QI_COST = 16;
    public static final int DURATION_QI_COST = 15;
    public static final int PULL_QI_COST = 19;
    public static final int MELEE_STRIKE_TRIGGER_QI_COST = 14;
    public static final int RANGED_STRIKE_TRIGGER_QI_COST = 15;
    public static final int SUCCESSFUL_GUARD_TRIGGER_QI_COST = 16;
    public static final int SPELLCAST_TRIGGER_QI_COST = 18;
    public static final int VANQUISH_TRIGGER_QI_COST = 17;
    public static final int LOW_QI_TRIGGER_QI_COST = 15;
    public static final int AFFLICTED_TRIGGER_QI_COST = 16;
    public static final int IGNITED_TRIGGER_QI_COST = 12;
    public static final int HARD_LANDING_TRIGGER_QI_COST = 12;
    public static final int SHIELD_BROKEN_TRIGGER_QI_COST = 20;
    public static final int LEFT_CLICK_SUPPORT_TRIGGER_QI_COST = 14;
    public static final int NEARBY_BLOCK_BREAK_TRIGGER_QI_COST = 16;
    public static final int HOSTILE_PROJECTILE_TRIGGER_QI_COST = 18;
    public static final int BOUNDARY_CROSSING_TRIGGER_QI_COST = 16;
    public static final int HOSTILE_GAZE_TRIGGER_QI_COST = 18;
    public static final int HOSTILE_SPELLCAST_TRIGGER_QI_COST = 20;
    public static final int NEARBY_EXPLOSION_TRIGGER_QI_COST = 18;
    public static final int REDSTONE_FALLING_EDGE_TRIGGER_QI_COST = 12;
    public static final int DAWN_TRIGGER_QI_COST = 11;
    public static final int NEARBY_NATURAL_LIGHTNING_TRIGGER_QI_COST = 13;
    /**
     * The named manifestations from STONE_ORB to FIVE_PEAKS_SEAL cost between 18 (FLAME_STEP) and
     * 34 (STARFALL).
     */
    public static final int STONE_ORB_QI_COST = 21;
    public static final int HEAVEN_DRILL_QI_COST = 30;
    public static final int CRIMSON_LOTUS_DOMAIN_QI_COST = 32;
    public static final int THUNDER_ORB_QI_COST = 25;
    public static final int STARFALL_QI_COST = 34;
    public static final int SWORDMARK_QI_COST = 27;
    public static final int SURGING_TIDE_QI_COST = 24;
    public static final int VERDANT_SEED_QI_COST = 23;
    public static final int WATER_PRISON_QI_COST = 26;
    public static final int FROST_WALL_QI_COST = 22;
    public static final int POLARITY_FIELD_QI_COST = 24;
    public static final int SPELLRETURN_MIRROR_QI_COST = 28;
    public static final int FLAME_STEP_QI_COST = 18;
    public static final int BLOOD_SPIKE_QI_COST = 25;
    public static final int THUNDERSTEP_QI_COST = 30;
    public static final int MIRRORWATER_CLONE_QI_COST = 27;
    public static final int FROSTMIRROR_AEGIS_QI_COST = 26;
    public static final int WOODEN_DAO_SOLDIER_QI_COST = 30;
    public static final int REJUVENATION_ALTAR_QI_COST = 26;
    public static final int FIVE_PEAKS_SEAL_QI_COST = 32;
    /**
     * The four PLUS_HALF costs all fall between 15 and 18.
     */
    public static final int AREA_PLUS_HALF_QI_COST = 17;
    public static final int RANGE_PLUS_HALF_QI_COST = 15;
    public static final int PROJECTILE_SPEED_PLUS_HALF_QI_COST = 16;
    public static final int SCALE_PLUS_HALF_QI_COST = 18;
    public static final int ECHO_QI_COST = 24;
    public static final int REPEL_QI_COST = 17;
    public static final int LIFEDRAIN_QI_COST = 22;
    public static final int ARMORBREAK_QI_COST = 18;
    public static final int MERIDIAN_SEAL_QI_COST = 20;
    public static final int BARRIER_DAMAGE_X2_QI_COST = 22;
    public static final int CLEANSE_QI_COST = 16;
    public static final int PROLIFERATE_QI_COST = 22;
    public static final int PRESERVE_TERRAIN_QI_COST = 8;
    public static final int RELOCATE_QI_COST = 23;
    public static final int IGNITE_QI_COST = 14;
    public static final int CHILL_QI_COST = 14;
    public static final int EXECUTE_QI_COST = 20;
    public static final int KNOCKUP_QI_COST = 16;
    public static final int WEAKNESS_QI_COST = 15;
    public static final int GLOWING_MARK_QI_COST = 12;
    /**
     * 64 equals the stack limit the game tests require of an inscribed talisman.
     */
    public static final int MAX_BATCH_CRAFTS = 64;
    /**
     * Complexity costs are a separate scale from qi: 1 for a trigger, 2 for a modifier, 3 for an
     * explosion and 4 for a fireball.
     */
    public static final int TRIGGER_COMPLEXITY_COST = 1;
    public static final int MODIFIER_COMPLEXITY_COST = 2;
    public static final int EXPLOSION_COMPLEXITY_COST = 3;
    public static final int FIREBALL_COMPLEXITY_COST = 4;

    private TalismanLimits() {
    }
}
