/*
 * Builds one Forge COMMON config spec in a static initializer and exposes each entry through a
 * static getter and, for some entries, a setter. The builder opens a named section with push,
 * defines that section's entries and closes it with pop, so a short key such as enabled can appear
 * in several sections; the breakthrough loot rules are appended last and build then freezes
 * everything into SPEC. Getters go through read, which substitutes the entry's default when the
 * stored value is null or get throws. Game tests change values through the setters or through
 * overrideForGameTest, whose map keeps the configured value so it can be restored.
 */
package com.teldavo.cultivation.config;

import java.util.HashMap;
import java.util.Map;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The mod's COMMON config: server rules (spell terrain destruction, spawn terrain protection,
 * sect journeys, origin and realm learning enforcement, cultivation difficulty), world generation
 * chances, natural respawn, Xuanting lair respawn, maid companion rules, time acceleration budgets
 * and diagnostics. Values are read through the lowerCamel accessors; game tests change them with
 * the setters or with {@link #overrideForGameTest}, which remembers the configured value so a
 * {@code null} override puts it back.
 */
public final class ModCommonConfig {
    /**
     * Assigned only after every section and the loot rules have been defined, so it covers all the
     * entries declared in this class.
     */
    public static final ForgeConfigSpec SPEC;

    // Spell terrain destruction
    public static final ForgeConfigSpec.BooleanValue SPELL_TERRAIN_DESTRUCTION_ENABLED;
    /**
     * A server-wide switch stored separately from the per-player default above; turning this on
     * does not change that default.
     */
    public static final ForgeConfigSpec.BooleanValue SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED;
    /**
     * Both spell multipliers accept 0.0 to 100.0 and default to 1.0.
     */
    public static final ForgeConfigSpec.DoubleValue SPELL_DAMAGE_GLOBAL_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue SPELL_DAMAGE_EXTERNAL_MOB_MULTIPLIER;

    // Spawn terrain protection
    public static final ForgeConfigSpec.BooleanValue SPAWN_SPELL_TERRAIN_PROTECTION_ENABLED;
    /**
     * Radius and both center coordinates share the 30,000,000 bound; the radius alone cannot be
     * negative.
     */
    public static final ForgeConfigSpec.IntValue SPAWN_SPELL_TERRAIN_PROTECTION_RADIUS;
    /**
     * A free-form string with no validation here, defaulting to minecraft:overworld.
     */
    public static final ForgeConfigSpec.ConfigValue<String> SPAWN_SPELL_TERRAIN_PROTECTION_DIMENSION;
    public static final ForgeConfigSpec.BooleanValue SPAWN_SPELL_TERRAIN_PROTECTION_USE_WORLD_SPAWN;
    public static final ForgeConfigSpec.IntValue SPAWN_SPELL_TERRAIN_PROTECTION_CENTER_X;
    public static final ForgeConfigSpec.IntValue SPAWN_SPELL_TERRAIN_PROTECTION_CENTER_Z;
    public static final ForgeConfigSpec.BooleanValue SPAWN_SPELL_TERRAIN_PROTECTION_NOTIFY_CASTER;

    // Server enforcement
    public static final ForgeConfigSpec.BooleanValue FORCE_RANDOM_ORIGIN;
    public static final ForgeConfigSpec.BooleanValue REALM_LEARNING_RESTRICTIONS_FORCE_ENABLED;
    /**
     * Read through forcedCultivationDifficulty, which trims it, so a value of only spaces counts
     * as empty.
     */
    public static final ForgeConfigSpec.ConfigValue<String> CULTIVATION_DIFFICULTY_FORCE;
    /**
     * Returned exactly as stored, without trimming, by deathRealmLossMode.
     */
    public static final ForgeConfigSpec.ConfigValue<String> DEATH_REALM_LOSS_MODE;
    public static final ForgeConfigSpec.BooleanValue OFFLINE_AUTH_ENABLED;

    // Sects
    public static final ForgeConfigSpec.BooleanValue ENABLE_SECT_JOURNEYS;
    /**
     * Both sect fractions are limited to 0.0 to 1.0.
     */
    public static final ForgeConfigSpec.DoubleValue SECT_MAX_WATER_FRACTION;
    public static final ForgeConfigSpec.DoubleValue SECT_SETTLEMENT_CELL_SPAWN_CHANCE;
    /**
     * Holds raw strings; this class does not parse the ids or tags.
     */
    public static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> SECT_BIOME_BLACKLIST;

    // World generation
    public static final ForgeConfigSpec.IntValue ROGUE_CAVE_WORLDGEN_SLOW_LOG_MS;
    public static final ForgeConfigSpec.BooleanValue ROGUE_CAVE_HERMIT_ENABLED;
    public static final ForgeConfigSpec.DoubleValue ROGUE_CAVE_FRUIT_CHANCE_INTACT;
    public static final ForgeConfigSpec.DoubleValue ROGUE_CAVE_FRUIT_CHANCE_RUINED;
    /**
     * The ruin chances are independent entries, each in 0.0 to 1.0, defaulting to 0.5, 0.8, 0.5
     * and 0.1.
     */
    public static final ForgeConfigSpec.DoubleValue RUIN_RELIC_CHANCE;
    public static final ForgeConfigSpec.DoubleValue RUIN_BONE_CHANCE;
    public static final ForgeConfigSpec.DoubleValue RUIN_SKULL_CHANCE;
    public static final ForgeConfigSpec.DoubleValue RUIN_FRUIT_CHANCE;
    public static final ForgeConfigSpec.BooleanValue MOYUAN_NATURAL_ENABLED;
    public static final ForgeConfigSpec.IntValue DIFU_WARM_SECONDS;
    public static final ForgeConfigSpec.IntValue DIFU_WARM_WINDOWS;

    // Natural respawn
    public static final ForgeConfigSpec.BooleanValue NATURAL_RESPAWN_ENABLED;
    public static final ForgeConfigSpec.DoubleValue NATURAL_RESPAWN_CHANCE_PER_SAMPLE;
    public static final ForgeConfigSpec.IntValue NATURAL_RESPAWN_SAMPLE_RADIUS_CHUNKS;
    public static final ForgeConfigSpec.IntValue NATURAL_RESPAWN_DENSITY_CAP;
    /**
     * Tick values are longs bounded only by Long.MAX_VALUE.
     */
    public static final ForgeConfigSpec.LongValue NATURAL_RESPAWN_CHUNK_COOLDOWN_TICKS;
    public static final ForgeConfigSpec.DoubleValue NATURAL_RESPAWN_NPC_SHARE;

    // Xuanting lair
    public static final ForgeConfigSpec.BooleanValue XUANTING_LAIR_RESPAWN_ENABLED;
    public static final ForgeConfigSpec.LongValue XUANTING_LAIR_RESPAWN_DELAY_TICKS;
    public static final ForgeConfigSpec.LongValue XUANTING_LAIR_DEATH_RESPAWN_DELAY_TICKS;

    // Maid companions
    public static final ForgeConfigSpec.BooleanValue MAID_AUTO_MAJOR_BREAKTHROUGH_ALLOWED;
    public static final ForgeConfigSpec.BooleanValue MAID_TRIBULATION_PLAYER_MODE;
    public static final ForgeConfigSpec.BooleanValue MAID_DECISION_LOGGING;

    // Time acceleration
    public static final ForgeConfigSpec.IntValue TIME_ACCELERATION_ENTITY_EXTRA_TICK_CAP;
    public static final ForgeConfigSpec.IntValue TIME_ACCELERATION_GLOBAL_ENTITY_EXTRA_TICK_BUDGET;

    // Diagnostics
    public static final ForgeConfigSpec.BooleanValue DIAGNOSTICS_ENABLED;
    /**
     * Every diagnostics limit has a minimum of 1, so none can be configured to zero.
     */
    public static final ForgeConfigSpec.IntValue DIAGNOSTICS_STALL_THRESHOLD_MS;
    public static final ForgeConfigSpec.IntValue DIAGNOSTICS_REPEAT_CAPTURE_MS;
    public static final ForgeConfigSpec.IntValue DIAGNOSTICS_MAX_CAPTURES;
    public static final ForgeConfigSpec.IntValue DIAGNOSTICS_SLOW_TICK_MS;
    public static final ForgeConfigSpec.IntValue DIAGNOSTICS_EVENT_TRAIL_SIZE;
    public static final ForgeConfigSpec.IntValue DIAGNOSTICS_KEPT_SESSIONS;

    /** Configured value of each overridden entry, kept until its override is removed. */
    private static final Map<ForgeConfigSpec.ConfigValue<?>, Object> OVERRIDDEN = new HashMap<>();

    static {
        // One builder collects every section; the order of push and pop below decides the nesting,
        // so each push is closed by a pop before the next section opens.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("spells");
        // comment applies only to the define that follows it, which is why entries without a
        // comment call define directly.
        SPELL_TERRAIN_DESTRUCTION_ENABLED = b.comment("Default for a player's spell terrain destruction toggle.")
                .define("spellTerrainDestructionEnabled", true);
        SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED = b.comment("Forces spell terrain destruction off for everyone.")
                .define("spellTerrainDestructionForceDisabled", false);
        SPELL_DAMAGE_GLOBAL_MULTIPLIER = b.defineInRange("spellDamageGlobalMultiplier", 1.0D, 0.0D, 100.0D);
        SPELL_DAMAGE_EXTERNAL_MOB_MULTIPLIER = b.comment("Multiplier for cultivation spell damage dealt to other mods' mobs.")
                .defineInRange("spellDamageExternalMobMultiplier", 1.0D, 0.0D, 100.0D);
        b.pop();

        // The keys here are short because the section name qualifies them; enabled is reused in
        // naturalRespawn and diagnostics without clashing because each of those sections is popped
        // before the next is pushed.
        b.push("spawnTerrainProtection");
        SPAWN_SPELL_TERRAIN_PROTECTION_ENABLED = b.define("enabled", false);
        SPAWN_SPELL_TERRAIN_PROTECTION_RADIUS = b.defineInRange("radius", 64, 0, 30_000_000);
        SPAWN_SPELL_TERRAIN_PROTECTION_DIMENSION = b.define("dimension", "minecraft:overworld");
        SPAWN_SPELL_TERRAIN_PROTECTION_USE_WORLD_SPAWN = b.define("useWorldSpawn", true);
        SPAWN_SPELL_TERRAIN_PROTECTION_CENTER_X = b.defineInRange("centerX", 0, -30_000_000, 30_000_000);
        SPAWN_SPELL_TERRAIN_PROTECTION_CENTER_Z = b.defineInRange("centerZ", 0, -30_000_000, 30_000_000);
        SPAWN_SPELL_TERRAIN_PROTECTION_NOTIFY_CASTER = b.define("notifyCaster", true);
        b.pop();

        b.push("server");
        FORCE_RANDOM_ORIGIN = b.define("forceRandomOrigin", false);
        REALM_LEARNING_RESTRICTIONS_FORCE_ENABLED = b.define("realmLearningRestrictionsForceEnabled", false);
        // An empty default means no difficulty is forced.
        CULTIVATION_DIFFICULTY_FORCE = b.comment("Empty lets each player choose; otherwise a difficulty id forced on all.")
                .define("forcedCultivationDifficulty", "");
        DEATH_REALM_LOSS_MODE = b.comment("enabled, disabled, or anything else: forced on a dedicated server, player's choice otherwise.")
                .define("deathRealmLossMode", "default");
        OFFLINE_AUTH_ENABLED = b.define("offlineAuthEnabled", false);
        b.pop();

        b.push("sects");
        ENABLE_SECT_JOURNEYS = b.define("enableSectJourneys", true);
        SECT_MAX_WATER_FRACTION = b.comment("1.0 switches the water gate off.")
                .defineInRange("sectMaxWaterFraction", 0.35D, 0.0D, 1.0D);
        SECT_SETTLEMENT_CELL_SPAWN_CHANCE = b.defineInRange("sectSettlementCellSpawnChance", 0.25D, 0.0D, 1.0D);
        // The explicit type witness makes define return a list-typed ConfigValue; the default is
        // an empty immutable list, which blacklists no biome.
        SECT_BIOME_BLACKLIST = b.comment("Biome ids (minecraft:ocean) or tags (#minecraft:is_ocean) where no sect is sited.")
                .<java.util.List<? extends String>>define("sectBiomeBlacklist", java.util.List.of());
        b.pop();

        b.push("worldgen");
        // Threshold in milliseconds, from 0 to 60_000.
        ROGUE_CAVE_WORLDGEN_SLOW_LOG_MS = b.defineInRange("rogueCaveWorldgenSlowLogMs", 50, 0, 60_000);
        ROGUE_CAVE_HERMIT_ENABLED = b.define("rogueCaveHermitEnabled", true);
        ROGUE_CAVE_FRUIT_CHANCE_INTACT = b.defineInRange("rogueCaveFruitChanceIntact", 0.25D, 0.0D, 1.0D);
        ROGUE_CAVE_FRUIT_CHANCE_RUINED = b.defineInRange("rogueCaveFruitChanceRuined", 0.1D, 0.0D, 1.0D);
        RUIN_RELIC_CHANCE = b.comment("One in two ruins holds a relic.").defineInRange("ruinRelicChance", 0.5D, 0.0D, 1.0D);
        RUIN_BONE_CHANCE = b.defineInRange("ruinBoneChance", 0.8D, 0.0D, 1.0D);
        RUIN_SKULL_CHANCE = b.defineInRange("ruinSkullChance", 0.5D, 0.0D, 1.0D);
        RUIN_FRUIT_CHANCE = b.defineInRange("ruinFruitChance", 0.1D, 0.0D, 1.0D);
        MOYUAN_NATURAL_ENABLED = b.define("moyuanNaturalEnabled", true);
        DIFU_WARM_SECONDS = b.defineInRange("difuWarmSeconds", 10, 0, 600);
        DIFU_WARM_WINDOWS = b.defineInRange("difuWarmWindows", 8, 0, 1000);
        b.pop();

        b.push("naturalRespawn");
        NATURAL_RESPAWN_ENABLED = b.define("enabled", true);
        NATURAL_RESPAWN_CHANCE_PER_SAMPLE = b.defineInRange("chancePerSample", 0.05D, 0.0D, 1.0D);
        NATURAL_RESPAWN_SAMPLE_RADIUS_CHUNKS = b.defineInRange("sampleRadiusChunks", 6, 1, 32);
        NATURAL_RESPAWN_DENSITY_CAP = b.defineInRange("densityCap", 4, 0, 256);
        // At 20 ticks per second, the 24_000-tick default is one in-game day.
        NATURAL_RESPAWN_CHUNK_COOLDOWN_TICKS = b.defineInRange("chunkCooldownTicks", 24_000L, 0L, Long.MAX_VALUE);
        NATURAL_RESPAWN_NPC_SHARE = b.defineInRange("npcShare", 0.5D, 0.0D, 1.0D);
        b.pop();

        b.push("xuantingLair");
        XUANTING_LAIR_RESPAWN_ENABLED = b.define("respawnEnabled", true);
        // The two lair delays default to 24_000 and 72_000 ticks, one and three in-game days.
        XUANTING_LAIR_RESPAWN_DELAY_TICKS = b.defineInRange("respawnDelayTicks", 24_000L, 0L, Long.MAX_VALUE);
        XUANTING_LAIR_DEATH_RESPAWN_DELAY_TICKS = b.defineInRange("deathRespawnDelayTicks", 72_000L, 0L, Long.MAX_VALUE);
        b.pop();

        b.push("maid");
        MAID_AUTO_MAJOR_BREAKTHROUGH_ALLOWED = b.define("autoMajorBreakthroughAllowed", true);
        MAID_TRIBULATION_PLAYER_MODE = b.define("tribulationPlayerMode", false);
        MAID_DECISION_LOGGING = b.define("decisionLogging", false);
        b.pop();

        b.push("timeAcceleration");
        // Defaults come from FairExtraTickBudget so this entry and that class start from the same
        // numbers; the per-entity cap is limited to 0 to 99 and the global budget to 0 to
        // 1_000_000.
        TIME_ACCELERATION_ENTITY_EXTRA_TICK_CAP = b.defineInRange("entityExtraTickCap",
                com.teldavo.cultivation.util.FairExtraTickBudget.DEFAULT_PER_ENTITY, 0, 99);
        TIME_ACCELERATION_GLOBAL_ENTITY_EXTRA_TICK_BUDGET = b.defineInRange("globalEntityExtraTickBudget",
                com.teldavo.cultivation.util.FairExtraTickBudget.DEFAULT_GLOBAL, 0, 1_000_000);
        b.pop();

        b.push("diagnostics");
        DIAGNOSTICS_ENABLED = b.define("enabled", true);
        DIAGNOSTICS_STALL_THRESHOLD_MS = b.defineInRange("stallThresholdMs", 10_000, 1, 600_000);
        DIAGNOSTICS_REPEAT_CAPTURE_MS = b.defineInRange("repeatCaptureMs", 10_000, 1, 600_000);
        DIAGNOSTICS_MAX_CAPTURES = b.defineInRange("maxCaptures", 6, 1, 100);
        DIAGNOSTICS_SLOW_TICK_MS = b.defineInRange("slowTickMs", 500, 1, 600_000);
        DIAGNOSTICS_EVENT_TRAIL_SIZE = b.defineInRange("eventTrailSize", 512, 1, 65_536);
        DIAGNOSTICS_KEPT_SESSIONS = b.defineInRange("keptSessions", 5, 1, 100);
        // Every section is closed before the loot rules are defined, so they are not nested inside
        // diagnostics.
        b.pop();
        // The per-material breakthrough loot rules form the "loot" section of the same spec.
        BreakthroughLootConfig.define(b);
        // build comes last: every final field is assigned by now and the spec takes in all entries
        // defined above.
        SPEC = b.build();
    }

    /**
     * Only static members are used, so no instance is ever made.
     */
    private ModCommonConfig() {
    }

    /**
     * Sets {@code value} to {@code override} for a game test and remembers the configured value;
     * {@code null} removes the override and puts the configured value back.
     */
    public static synchronized <T> void overrideForGameTest(ForgeConfigSpec.ConfigValue<T> value, T override) {
        // A null override is the restore request, so null itself can never be set as an override
        // value.
        if (override == null) {
            // With no recorded override there is nothing to restore, and the call does nothing.
            if (OVERRIDDEN.containsKey(value)) {
                @SuppressWarnings("unchecked")
                T original = (T) OVERRIDDEN.remove(value);
                // Removing the recorded value here means a later override records the configured
                // value afresh.
                value.set(original);
            }
            return;
        }
        // Only the first override records the configured value: with a radius configured at 64,
        // overriding to 10 and then 20 keeps 64 in the map, and a null override then restores 64,
        // not 10.
        if (!OVERRIDDEN.containsKey(value)) {
            OVERRIDDEN.put(value, value.get());
        }
        // set writes through the entry itself, so each getter below sees the override while it
        // lasts.
        value.set(override);
    }

    /** Reads a config value of any spec, falling back to its default when it cannot be read. */
    public static double lootValue(ForgeConfigSpec.DoubleValue value) {
        // Same fallback as read, but public and limited to DoubleValue entries.
        try {
            Double v = value.get();
            // Checking for null before returning avoids unboxing a null Double into a
            // NullPointerException.
            return v == null ? value.getDefault() : v;
        } catch (RuntimeException e) {
            return value.getDefault();
        }
    }

    /**
     * Each getter below funnels through here, so a getter returns the entry's default rather than
     * failing when the entry cannot be read.
     */
    private static <T> T read(ForgeConfigSpec.ConfigValue<T> value) {
        try {
            T v = value.get();
            return v == null ? value.getDefault() : v;
        } catch (RuntimeException e) {
            return value.getDefault();
        }
    }

    // ---- spells ----
    public static boolean spellTerrainDestructionEnabled() { return read(SPELL_TERRAIN_DESTRUCTION_ENABLED); }
    /**
     * Reads the same entry as spellTerrainDestructionEnabled, so both getters return identical
     * values.
     */
    public static boolean spellTerrainDestructionDefaultEnabled() { return read(SPELL_TERRAIN_DESTRUCTION_ENABLED); }
    public static boolean spellTerrainDestructionForceDisabled() { return read(SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED); }
    /**
     * Setters write straight to the entry and record nothing in OVERRIDDEN; while an override is
     * active, a later null passed to overrideForGameTest restores the recorded value and discards
     * this write.
     */
    public static void setSpellTerrainDestructionEnabled(boolean enabled) { SPELL_TERRAIN_DESTRUCTION_ENABLED.set(enabled); }
    /**
     * Writes the same entry as setSpellTerrainDestructionEnabled.
     */
    public static void setSpellTerrainDestructionDefaultEnabled(boolean enabled) { SPELL_TERRAIN_DESTRUCTION_ENABLED.set(enabled); }
    public static void setSpellTerrainDestructionForceDisabled(boolean disabled) { SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED.set(disabled); }
    public static double spellDamageGlobalMultiplier() { return read(SPELL_DAMAGE_GLOBAL_MULTIPLIER); }
    public static double spellDamageExternalMobMultiplier() { return read(SPELL_DAMAGE_EXTERNAL_MOB_MULTIPLIER); }

    // ---- spawn terrain protection ----
    public static boolean spawnSpellTerrainProtectionEnabled() { return read(SPAWN_SPELL_TERRAIN_PROTECTION_ENABLED); }
    public static int spawnSpellTerrainProtectionRadius() { return read(SPAWN_SPELL_TERRAIN_PROTECTION_RADIUS); }
    public static String spawnSpellTerrainProtectionDimension() { return read(SPAWN_SPELL_TERRAIN_PROTECTION_DIMENSION); }
    public static boolean spawnSpellTerrainProtectionUseWorldSpawn() { return read(SPAWN_SPELL_TERRAIN_PROTECTION_USE_WORLD_SPAWN); }
    public static int spawnSpellTerrainProtectionCenterX() { return read(SPAWN_SPELL_TERRAIN_PROTECTION_CENTER_X); }
    public static int spawnSpellTerrainProtectionCenterZ() { return read(SPAWN_SPELL_TERRAIN_PROTECTION_CENTER_Z); }
    public static boolean spawnSpellTerrainProtectionNotifyCaster() { return read(SPAWN_SPELL_TERRAIN_PROTECTION_NOTIFY_CASTER); }
    public static void setSpawnSpellTerrainProtectionEnabled(boolean enabled) { SPAWN_SPELL_TERRAIN_PROTECTION_ENABLED.set(enabled); }
    public static void setSpawnSpellTerrainProtectionRadius(int radius) { SPAWN_SPELL_TERRAIN_PROTECTION_RADIUS.set(radius); }
    public static void setSpawnSpellTerrainProtectionDimension(String dimension) { SPAWN_SPELL_TERRAIN_PROTECTION_DIMENSION.set(dimension); }
    public static void setSpawnSpellTerrainProtectionUseWorldSpawn(boolean useWorldSpawn) { SPAWN_SPELL_TERRAIN_PROTECTION_USE_WORLD_SPAWN.set(useWorldSpawn); }
    /**
     * Writes X and then Z as two separate entries; there is no single entry holding the pair.
     */
    public static void setSpawnSpellTerrainProtectionCenter(int x, int z) {
        SPAWN_SPELL_TERRAIN_PROTECTION_CENTER_X.set(x);
        SPAWN_SPELL_TERRAIN_PROTECTION_CENTER_Z.set(z);
    }
    public static void setSpawnSpellTerrainProtectionNotifyCaster(boolean notify) { SPAWN_SPELL_TERRAIN_PROTECTION_NOTIFY_CASTER.set(notify); }

    // ---- server enforcement ----
    public static boolean forceRandomOrigin() { return read(FORCE_RANDOM_ORIGIN); }
    public static void setForceRandomOrigin(boolean force) { FORCE_RANDOM_ORIGIN.set(force); }
    public static boolean realmLearningRestrictionsForceEnabled() { return read(REALM_LEARNING_RESTRICTIONS_FORCE_ENABLED); }
    public static void setRealmLearningRestrictionsForceEnabled(boolean force) { REALM_LEARNING_RESTRICTIONS_FORCE_ENABLED.set(force); }
    /** The forced cultivation difficulty id, or "" when each player chooses. */
    public static String forcedCultivationDifficulty() {
        String forced = read(CULTIVATION_DIFFICULTY_FORCE);
        // A value of only spaces trims to "", which the contract above treats as no forced
        // difficulty.
        return forced == null ? "" : forced.trim();
    }
    /**
     * Returned untrimmed, unlike forcedCultivationDifficulty.
     */
    public static String deathRealmLossMode() { return read(DEATH_REALM_LOSS_MODE); }

    // ---- sects ----
    public static boolean sectJourneysEnabled() { return read(ENABLE_SECT_JOURNEYS); }
    public static void setSectJourneysEnabled(boolean enabled) { ENABLE_SECT_JOURNEYS.set(enabled); }
    public static double sectMaxWaterFraction() { return read(SECT_MAX_WATER_FRACTION); }
    public static double sectSettlementCellSpawnChance() { return read(SECT_SETTLEMENT_CELL_SPAWN_CHANCE); }
    /**
     * The list comes back as stored; an empty list, the default, blacklists no biome.
     */
    public static java.util.List<? extends String> sectBiomeBlacklist() { return read(SECT_BIOME_BLACKLIST); }

    // ---- world generation ----
    public static int rogueCaveWorldgenSlowLogMs() { return read(ROGUE_CAVE_WORLDGEN_SLOW_LOG_MS); }
    public static boolean rogueCaveHermitEnabled() { return read(ROGUE_CAVE_HERMIT_ENABLED); }
    public static double rogueCaveFruitChanceIntact() { return read(ROGUE_CAVE_FRUIT_CHANCE_INTACT); }
    public static double rogueCaveFruitChanceRuined() { return read(ROGUE_CAVE_FRUIT_CHANCE_RUINED); }
    public static double ruinRelicChance() { return read(RUIN_RELIC_CHANCE); }
    public static double ruinBoneChance() { return read(RUIN_BONE_CHANCE); }
    public static double ruinSkullChance() { return read(RUIN_SKULL_CHANCE); }
    public static double ruinFruitChance() { return read(RUIN_FRUIT_CHANCE); }
    public static boolean moyuanNaturalEnabled() { return read(MOYUAN_NATURAL_ENABLED); }
    public static int difuWarmSeconds() { return read(DIFU_WARM_SECONDS); }
    public static int difuWarmWindows() { return read(DIFU_WARM_WINDOWS); }

    // ---- natural respawn ----
    public static boolean naturalRespawnEnabled() { return read(NATURAL_RESPAWN_ENABLED); }
    public static double naturalRespawnChancePerSample() { return read(NATURAL_RESPAWN_CHANCE_PER_SAMPLE); }
    public static int naturalRespawnSampleRadiusChunks() { return read(NATURAL_RESPAWN_SAMPLE_RADIUS_CHUNKS); }
    public static int naturalRespawnDensityCap() { return read(NATURAL_RESPAWN_DENSITY_CAP); }
    /**
     * Unboxed from a Long; when the entry cannot be read, read supplies the 24_000 default.
     */
    public static long naturalRespawnChunkCooldownTicks() { return read(NATURAL_RESPAWN_CHUNK_COOLDOWN_TICKS); }
    public static double naturalRespawnNpcShare() { return read(NATURAL_RESPAWN_NPC_SHARE); }

    // ---- Xuanting lair ----
    public static boolean xuantingLairRespawnEnabled() { return read(XUANTING_LAIR_RESPAWN_ENABLED); }
    public static long xuantingLairRespawnDelayTicks() { return read(XUANTING_LAIR_RESPAWN_DELAY_TICKS); }
    public static long xuantingLairDeathRespawnDelayTicks() { return read(XUANTING_LAIR_DEATH_RESPAWN_DELAY_TICKS); }

    // ---- maid companions ----
    public static boolean maidAutoMajorBreakthroughAllowed() { return read(MAID_AUTO_MAJOR_BREAKTHROUGH_ALLOWED); }
    public static boolean maidTribulationPlayerMode() { return read(MAID_TRIBULATION_PLAYER_MODE); }
    public static boolean maidDecisionLogging() { return read(MAID_DECISION_LOGGING); }
}
