/*
 * Builds a fixed, read-only catalog of talisman glyph definitions (triggers, manifestations and
 * evolutions) once, when the class is first initialized, and serves lookups from it. The static
 * block feeds every definition through the trigger, manifestation and evolution factories into an
 * insertion-ordered map via register, which rejects duplicate ids. It then derives three views:
 * registration order, atlas order (sorted by atlas slot and checked to run 0, 1, 2, … with no gaps
 * or repeats), and drawing order (grouped by category). Any broken invariant throws during class
 * initialization, so the catalog is either complete and consistent or the class cannot be used at
 * all.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class TalismanGlyphCatalog {
    /**
     * Trigger glyph ids are not built here but taken from TalismanTriggerType, so the catalog and
     * that enum share one id per trigger; these constants must stay declared above the static
     * block, because Java runs static initializers in textual order and a constant placed below it
     * would still be null when registered.
     */
    public static final ResourceLocation ON_HURT = TalismanTriggerType.ON_HURT.glyphId();
    public static final ResourceLocation LOW_HEALTH = TalismanTriggerType.LOW_HEALTH.glyphId();
    public static final ResourceLocation NEARBY_LIVING = TalismanTriggerType.NEARBY_LIVING.glyphId();
    public static final ResourceLocation CONTACT = TalismanTriggerType.CONTACT.glyphId();
    public static final ResourceLocation DIVINE_SENSE = TalismanTriggerType.DIVINE_SENSE.glyphId();
    public static final ResourceLocation ANTI_AIR = TalismanTriggerType.ANTI_AIR.glyphId();

    /**
     * Each id() call yields "teldavo_cultivation:talisman/glyph/<path>", e.g.
     * "teldavo_cultivation:talisman/glyph/fireball".
     */
    public static final ResourceLocation FIREBALL = id("fireball");
    public static final ResourceLocation EXPLOSION = id("explosion");
    public static final ResourceLocation LIGHTNING_ARC = id("lightning_arc");
    public static final ResourceLocation LIGHTNING_STRIKE = id("lightning_strike");
    public static final ResourceLocation ICE_SWORD = id("ice_sword");
    public static final ResourceLocation REGENERATION = id("regeneration");
    public static final ResourceLocation SWIFTNESS = id("swiftness");
    public static final ResourceLocation POISON = id("poison");

    /**
     * Evolution glyph ids from the first two registration groups; like every id(path) constant,
     * the string here is repeated separately as the path argument at registration, so renaming one
     * does not rename the other.
     */
    public static final ResourceLocation DAMAGE_X2 = id("damage_x2");
    public static final ResourceLocation DESTRUCTION_X2 = id("destruction_x2");
    public static final ResourceLocation SPLIT = id("split");

    public static final ResourceLocation DELAY = id("delay");
    public static final ResourceLocation HOMING = id("homing");
    public static final ResourceLocation PIERCE_PLUS_ONE = id("pierce_plus_one");
    public static final ResourceLocation POTENCY_PLUS_ONE = id("potency_plus_one");
    public static final ResourceLocation DURATION_X2 = id("duration_x2");
    public static final ResourceLocation PULL = id("pull");

    /**
     * Further trigger ids, again sourced from TalismanTriggerType rather than from id(path).
     */
    public static final ResourceLocation MECHANISM =
        TalismanTriggerType.MECHANISM.glyphId();
    public static final ResourceLocation TAMPER =
        TalismanTriggerType.TAMPER.glyphId();

    public static final ResourceLocation MELEE_STRIKE =
        TalismanTriggerType.MELEE_STRIKE.glyphId();
    public static final ResourceLocation RANGED_STRIKE =
        TalismanTriggerType.RANGED_STRIKE.glyphId();
    public static final ResourceLocation SUCCESSFUL_GUARD =
        TalismanTriggerType.SUCCESSFUL_GUARD.glyphId();
    public static final ResourceLocation SPELLCAST =
        TalismanTriggerType.SPELLCAST.glyphId();
    public static final ResourceLocation VANQUISH =
        TalismanTriggerType.VANQUISH.glyphId();
    public static final ResourceLocation LOW_QI =
        TalismanTriggerType.LOW_QI.glyphId();
    public static final ResourceLocation AFFLICTED =
        TalismanTriggerType.AFFLICTED.glyphId();
    public static final ResourceLocation IGNITED =
        TalismanTriggerType.IGNITED.glyphId();
    public static final ResourceLocation HARD_LANDING =
        TalismanTriggerType.HARD_LANDING.glyphId();
    public static final ResourceLocation SHIELD_BROKEN =
        TalismanTriggerType.SHIELD_BROKEN.glyphId();
    public static final ResourceLocation LEFT_CLICK_SUPPORT =
        TalismanTriggerType.LEFT_CLICK_SUPPORT.glyphId();
    public static final ResourceLocation NEARBY_BLOCK_BREAK =
        TalismanTriggerType.NEARBY_BLOCK_BREAK.glyphId();
    public static final ResourceLocation HOSTILE_PROJECTILE =
        TalismanTriggerType.HOSTILE_PROJECTILE.glyphId();
    public static final ResourceLocation BOUNDARY_CROSSING =
        TalismanTriggerType.BOUNDARY_CROSSING.glyphId();
    public static final ResourceLocation HOSTILE_GAZE =
        TalismanTriggerType.HOSTILE_GAZE.glyphId();
    public static final ResourceLocation HOSTILE_SPELLCAST =
        TalismanTriggerType.HOSTILE_SPELLCAST.glyphId();
    public static final ResourceLocation NEARBY_EXPLOSION =
        TalismanTriggerType.NEARBY_EXPLOSION.glyphId();
    public static final ResourceLocation REDSTONE_FALLING_EDGE =
        TalismanTriggerType.REDSTONE_FALLING_EDGE.glyphId();
    public static final ResourceLocation DAWN =
        TalismanTriggerType.DAWN.glyphId();
    public static final ResourceLocation NEARBY_NATURAL_LIGHTNING =
        TalismanTriggerType.NEARBY_NATURAL_LIGHTNING.glyphId();

    /**
     * Manifestation ids registered in atlas slots 45 to 64.
     */
    public static final ResourceLocation STONE_ORB =
        id("stone_orb");
    public static final ResourceLocation HEAVEN_DRILL =
        id("heaven_drill");
    public static final ResourceLocation CRIMSON_LOTUS_DOMAIN =
        id("crimson_lotus_domain");
    public static final ResourceLocation THUNDER_ORB =
        id("thunder_orb");
    public static final ResourceLocation STARFALL =
        id("starfall");
    public static final ResourceLocation SWORDMARK =
        id("swordmark");
    public static final ResourceLocation SURGING_TIDE =
        id("surging_tide");
    public static final ResourceLocation VERDANT_SEED =
        id("verdant_seed");
    public static final ResourceLocation WATER_PRISON =
        id("water_prison");
    public static final ResourceLocation FROST_WALL =
        id("frost_wall");
    public static final ResourceLocation POLARITY_FIELD =
        id("polarity_field");
    public static final ResourceLocation SPELLRETURN_MIRROR =
        id("spellreturn_mirror");
    public static final ResourceLocation FLAME_STEP =
        id("flame_step");
    public static final ResourceLocation BLOOD_SPIKE =
        id("blood_spike");
    public static final ResourceLocation THUNDERSTEP =
        id("thunderstep");
    public static final ResourceLocation MIRRORWATER_CLONE =
        id("mirrorwater_clone");
    public static final ResourceLocation FROSTMIRROR_AEGIS =
        id("frostmirror_aegis");
    public static final ResourceLocation WOODEN_DAO_SOLDIER =
        id("wooden_dao_soldier");
    public static final ResourceLocation REJUVENATION_ALTAR =
        id("rejuvenation_altar");
    public static final ResourceLocation FIVE_PEAKS_SEAL =
        id("five_peaks_seal");

    /**
     * Evolution ids registered in atlas slots 65 to 84.
     */
    public static final ResourceLocation AREA_PLUS_HALF =
        id("area_plus_half");
    public static final ResourceLocation RANGE_PLUS_HALF =
        id("range_plus_half");
    public static final ResourceLocation PROJECTILE_SPEED_PLUS_HALF =
        id("projectile_speed_plus_half");
    public static final ResourceLocation SCALE_PLUS_HALF =
        id("scale_plus_half");
    public static final ResourceLocation ECHO =
        id("echo");
    public static final ResourceLocation REPEL =
        id("repel");
    public static final ResourceLocation LIFEDRAIN =
        id("lifedrain");
    public static final ResourceLocation ARMORBREAK =
        id("armorbreak");
    public static final ResourceLocation MERIDIAN_SEAL =
        id("meridian_seal");
    public static final ResourceLocation BARRIER_DAMAGE_X2 =
        id("barrier_damage_x2");
    public static final ResourceLocation CLEANSE =
        id("cleanse");
    public static final ResourceLocation PROLIFERATE =
        id("proliferate");
    public static final ResourceLocation PRESERVE_TERRAIN =
        id("preserve_terrain");
    public static final ResourceLocation RELOCATE =
        id("relocate");
    public static final ResourceLocation IGNITE =
        id("ignite");
    public static final ResourceLocation CHILL =
        id("chill");
    public static final ResourceLocation EXECUTE =
        id("execute");
    public static final ResourceLocation KNOCKUP =
        id("knockup");
    public static final ResourceLocation WEAKNESS =
        id("weakness");
    public static final ResourceLocation GLOWING_MARK =
        id("glowing_mark");

    /**
     * Lookup by id; an unmodifiable view over a private copy of the registration map, so it keeps
     * registration order and no caller can change it.
     */
    private static final Map<ResourceLocation, TalismanGlyphDefinition> BY_ID;
    /**
     * Every definition in registration order, which is not atlas order: the first group alone
     * registers slots 0–3, then 6–7, then 14–16.
     */
    private static final List<TalismanGlyphDefinition> ALL;
    /**
     * Every definition sorted by atlas slot, so the element at position i has atlasIndex i, as the
     * static block enforces.
     */
    private static final List<TalismanGlyphDefinition> ATLAS_ORDER;
    /**
     * Atlas order regrouped as all triggers, then all manifestations, then all evolutions.
     */
    private static final List<TalismanGlyphDefinition> DRAWING_ORDER;

    static {
        // A LinkedHashMap keeps insertion order, which later becomes the order of ALL,
        // availableFor and inCategory results.
        Map<ResourceLocation, TalismanGlyphDefinition> definitions =
            new LinkedHashMap<>();
        // The groups may register in any order relative to atlas slots, since the slot check below
        // runs over a sorted copy; only the final set of slots matters.
        registerLegacyGlyphs(definitions);
        registerNewTriggersAndManifestations(definitions);
        registerNewEvolutions(definitions);
        registerExpansionCampaignGlyphs(definitions);
        registerSixtyGlyphExpansionTriggers(definitions);
        registerSixtyGlyphExpansionManifestations(definitions);
        registerSixtyGlyphExpansionEvolutions(definitions);
        // Snapshot of the 85 registered definitions in registration order; List.copyOf yields an
        // unmodifiable list.
        ALL = List.copyOf(definitions.values());

        // Sorting a copy leaves ALL in registration order while checking slots.
        List<TalismanGlyphDefinition> atlasOrder = new ArrayList<>(ALL);
        atlasOrder.sort(Comparator.comparingInt(
            TalismanGlyphDefinition::atlasIndex
        ));
        // After sorting, slots are valid only if each position equals its own slot number, which
        // proves they are unique and start at zero with no gaps. For example, if two glyphs both
        // used slot 5 and none used 84, position 6 would still hold 5 and the loop throws
        // "expected 6, got 5". A new glyph therefore has to take slot 85, the next free one.
        for (int index = 0; index < atlasOrder.size(); index++) {
            if (atlasOrder.get(index).atlasIndex() != index) {
                throw new IllegalStateException(
                    "Talisman atlas slots must be unique and contiguous from zero: "
                    + "expected " + index
                    + ", got " + atlasOrder.get(index).atlasIndex()
                );
            }
        }
        // The drawing order is derived from the checked atlas order, so it must be built after the
        // check succeeds.
        ATLAS_ORDER = List.copyOf(atlasOrder);
        // Depends on ATLAS_ORDER being assigned on the line above.
        DRAWING_ORDER = buildDrawingOrder(ATLAS_ORDER);
        // An exception anywhere in this block surfaces as ExceptionInInitializerError, and any
        // later use of the class then fails with NoClassDefFoundError.
        BY_ID = Collections.unmodifiableMap(new LinkedHashMap<>(definitions));
    }

    /**
     * First registration group: triggers in slots 0–3, manifestations in 6–7 and evolutions in
     * 14–16, which leaves slots 4–5 and 8–13 for the next group to fill.
     */
    private static void registerLegacyGlyphs(
        Map<ResourceLocation, TalismanGlyphDefinition> definitions
    ) {
        // Arguments are id, path for translation and visual keys, atlas slot, trigger type, the
        // single use mode this trigger allows, and qi cost; complexity is fixed at 1 inside
        // trigger().
        register(definitions, trigger(
            ON_HURT, "on_hurt", 0,
            TalismanTriggerType.ON_HURT,
            EnumSet.of(TalismanUseMode.PASSIVE), 11
        ));
        register(definitions, trigger(
            LOW_HEALTH, "low_health", 1,
            TalismanTriggerType.LOW_HEALTH,
            EnumSet.of(TalismanUseMode.PASSIVE), 11
        ));
        register(definitions, trigger(
            NEARBY_LIVING, "nearby_living", 2,
            TalismanTriggerType.NEARBY_LIVING,
            EnumSet.of(TalismanUseMode.ATTACH), 11
        ));
        register(definitions, trigger(
            CONTACT, "contact", 3,
            TalismanTriggerType.CONTACT,
            EnumSet.of(TalismanUseMode.ATTACH), 11
        ));

        // Manifestation arguments after the id, path and slot are category, element, function,
        // allowed modes, manifestation type, then complexity cost (4 here) and qi cost (17 here).
        register(definitions, manifestation(
            FIREBALL, "fireball", 6,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.FIRE,
            TalismanGlyphFunction.OFFENSE,
            allModes(),
            TalismanManifestationType.FIREBALL,
            4, 17
        ));
        register(definitions, manifestation(
            EXPLOSION, "explosion", 7,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.FIRE,
            TalismanGlyphFunction.OFFENSE,
            allModes(),
            TalismanManifestationType.EXPLOSION,
            3, 16
        ));
        // Evolution arguments are id, path, slot, function, evolution type and qi cost; element,
        // modes and a complexity of 2 are fixed by evolution().
        register(definitions, evolution(
            DAMAGE_X2, "damage_x2", 14,
            TalismanGlyphFunction.DAMAGE_BOOST,
            TalismanEvolutionType.DAMAGE_X2,
            15
        ));
        register(definitions, evolution(
            DESTRUCTION_X2, "destruction_x2", 15,
            TalismanGlyphFunction.DESTRUCTION,
            TalismanEvolutionType.DESTRUCTION_X2,
            16
        ));
        register(definitions, evolution(
            SPLIT, "split", 16,
            TalismanGlyphFunction.SPECIAL,
            TalismanEvolutionType.SPLIT,
            19
        ));
    }

    /**
     * Fills slots 4–5 with two ATTACH-only triggers and slots 8–13 with six manifestations that
     * allow every use mode.
     */
    private static void registerNewTriggersAndManifestations(
        Map<ResourceLocation, TalismanGlyphDefinition> definitions
    ) {
        register(definitions, trigger(
            DIVINE_SENSE, "divine_sense", 4,
            TalismanTriggerType.DIVINE_SENSE,
            EnumSet.of(TalismanUseMode.ATTACH), 13
        ));
        register(definitions, trigger(
            ANTI_AIR, "anti_air", 5,
            TalismanTriggerType.ANTI_AIR,
            EnumSet.of(TalismanUseMode.ATTACH), 16
        ));
        register(definitions, manifestation(
            LIGHTNING_ARC, "lightning_arc", 8,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.LIGHTNING,
            TalismanGlyphFunction.OFFENSE,
            allModes(),
            TalismanManifestationType.LIGHTNING_ARC,
            4, 24
        ));
        register(definitions, manifestation(
            LIGHTNING_STRIKE, "lightning_strike", 9,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.LIGHTNING,
            TalismanGlyphFunction.OFFENSE,
            allModes(),
            TalismanManifestationType.LIGHTNING_STRIKE,
            4, 28
        ));
        register(definitions, manifestation(
            ICE_SWORD, "ice_sword", 10,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.ICE,
            TalismanGlyphFunction.OFFENSE,
            allModes(),
            TalismanManifestationType.ICE_SWORD,
            4, 24
        ));
        register(definitions, manifestation(
            REGENERATION, "regeneration", 11,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.WOOD,
            TalismanGlyphFunction.DEFENSE,
            allModes(),
            TalismanManifestationType.REGENERATION,
            3, 18
        ));
        register(definitions, manifestation(
            SWIFTNESS, "swiftness", 12,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.NONE,
            TalismanGlyphFunction.DEFENSE,
            allModes(),
            TalismanManifestationType.SWIFTNESS,
            3, 16
        ));
        register(definitions, manifestation(
            POISON, "poison", 13,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.WOOD,
            TalismanGlyphFunction.OFFENSE,
            allModes(),
            TalismanManifestationType.POISON,
            3, 18
        ));
    }

    /**
     * Evolutions in slots 17–22, continuing directly after the first group's evolutions in 14–16.
     */
    private static void registerNewEvolutions(
        Map<ResourceLocation, TalismanGlyphDefinition> definitions
    ) {
        register(definitions, evolution(
            DELAY, "delay", 17,
            TalismanGlyphFunction.SPECIAL,
            TalismanEvolutionType.DELAY,
            13
        ));
        register(definitions, evolution(
            HOMING, "homing", 18,
            TalismanGlyphFunction.SPECIAL,
            TalismanEvolutionType.HOMING,
            18
        ));
        register(definitions, evolution(
            PIERCE_PLUS_ONE, "pierce_plus_one", 19,
            TalismanGlyphFunction.SPECIAL,
            TalismanEvolutionType.PIERCE_PLUS_ONE,
            20
        ));
        register(definitions, evolution(
            POTENCY_PLUS_ONE, "potency_plus_one", 20,
            TalismanGlyphFunction.SPECIAL,
            TalismanEvolutionType.POTENCY_PLUS_ONE,
            16
        ));
        register(definitions, evolution(
            DURATION_X2, "duration_x2", 21,
            TalismanGlyphFunction.SPECIAL,
            TalismanEvolutionType.DURATION_X2,
            15
        ));
        register(definitions, evolution(
            PULL, "pull", 22,
            TalismanGlyphFunction.SPECIAL,
            TalismanEvolutionType.PULL,
            19
        ));
    }

    /**
     * Two ATTACH-only triggers in slots 23 and 24.
     */
    private static void registerExpansionCampaignGlyphs(
        Map<ResourceLocation, TalismanGlyphDefinition> definitions
    ) {
        register(definitions, trigger(
            MECHANISM, "mechanism", 23,
            TalismanTriggerType.MECHANISM,
            EnumSet.of(TalismanUseMode.ATTACH), 12
        ));
        register(definitions, trigger(
            TAMPER, "tamper", 24,
            TalismanTriggerType.TAMPER,
            EnumSet.of(TalismanUseMode.ATTACH), 14
        ));
    }

    /**
     * Twenty triggers in slots 25–44; slots 25–34 allow only PASSIVE and slots 35–44 allow only
     * ATTACH.
     */
    private static void registerSixtyGlyphExpansionTriggers(
        Map<ResourceLocation, TalismanGlyphDefinition> definitions
    ) {
        register(definitions, trigger(
            MELEE_STRIKE, "melee_strike", 25,
            TalismanTriggerType.MELEE_STRIKE,
            EnumSet.of(TalismanUseMode.PASSIVE), 14
        ));
        register(definitions, trigger(
            RANGED_STRIKE, "ranged_strike", 26,
            TalismanTriggerType.RANGED_STRIKE,
            EnumSet.of(TalismanUseMode.PASSIVE), 15
        ));
        register(definitions, trigger(
            SUCCESSFUL_GUARD, "successful_guard", 27,
            TalismanTriggerType.SUCCESSFUL_GUARD,
            EnumSet.of(TalismanUseMode.PASSIVE), 16
        ));
        register(definitions, trigger(
            SPELLCAST, "spellcast", 28,
            TalismanTriggerType.SPELLCAST,
            EnumSet.of(TalismanUseMode.PASSIVE), 18
        ));
        register(definitions, trigger(
            VANQUISH, "vanquish", 29,
            TalismanTriggerType.VANQUISH,
            EnumSet.of(TalismanUseMode.PASSIVE), 17
        ));
        register(definitions, trigger(
            LOW_QI, "low_qi", 30,
            TalismanTriggerType.LOW_QI,
            EnumSet.of(TalismanUseMode.PASSIVE), 15
        ));
        register(definitions, trigger(
            AFFLICTED, "afflicted", 31,
            TalismanTriggerType.AFFLICTED,
            EnumSet.of(TalismanUseMode.PASSIVE), 16
        ));
        register(definitions, trigger(
            IGNITED, "ignited", 32,
            TalismanTriggerType.IGNITED,
            EnumSet.of(TalismanUseMode.PASSIVE), 12
        ));
        register(definitions, trigger(
            HARD_LANDING, "hard_landing", 33,
            TalismanTriggerType.HARD_LANDING,
            EnumSet.of(TalismanUseMode.PASSIVE), 12
        ));
        register(definitions, trigger(
            SHIELD_BROKEN, "shield_broken", 34,
            TalismanTriggerType.SHIELD_BROKEN,
            EnumSet.of(TalismanUseMode.PASSIVE), 20
        ));
        register(definitions, trigger(
            LEFT_CLICK_SUPPORT, "left_click_support", 35,
            TalismanTriggerType.LEFT_CLICK_SUPPORT,
            EnumSet.of(TalismanUseMode.ATTACH), 14
        ));
        register(definitions, trigger(
            NEARBY_BLOCK_BREAK, "nearby_block_break", 36,
            TalismanTriggerType.NEARBY_BLOCK_BREAK,
            EnumSet.of(TalismanUseMode.ATTACH), 16
        ));
        register(definitions, trigger(
            HOSTILE_PROJECTILE, "hostile_projectile", 37,
            TalismanTriggerType.HOSTILE_PROJECTILE,
            EnumSet.of(TalismanUseMode.ATTACH), 18
        ));
        register(definitions, trigger(
            BOUNDARY_CROSSING, "boundary_crossing", 38,
            TalismanTriggerType.BOUNDARY_CROSSING,
            EnumSet.of(TalismanUseMode.ATTACH), 16
        ));
        register(definitions, trigger(
            HOSTILE_GAZE, "hostile_gaze", 39,
            TalismanTriggerType.HOSTILE_GAZE,
            EnumSet.of(TalismanUseMode.ATTACH), 18
        ));
        register(definitions, trigger(
            HOSTILE_SPELLCAST, "hostile_spellcast", 40,
            TalismanTriggerType.HOSTILE_SPELLCAST,
            EnumSet.of(TalismanUseMode.ATTACH), 20
        ));
        register(definitions, trigger(
            NEARBY_EXPLOSION, "nearby_explosion", 41,
            TalismanTriggerType.NEARBY_EXPLOSION,
            EnumSet.of(TalismanUseMode.ATTACH), 18
        ));
        register(definitions, trigger(
            REDSTONE_FALLING_EDGE, "redstone_falling_edge", 42,
            TalismanTriggerType.REDSTONE_FALLING_EDGE,
            EnumSet.of(TalismanUseMode.ATTACH), 12
        ));
        register(definitions, trigger(
            DAWN, "dawn", 43,
            TalismanTriggerType.DAWN,
            EnumSet.of(TalismanUseMode.ATTACH), 11
        ));
        register(definitions, trigger(
            NEARBY_NATURAL_LIGHTNING, "nearby_natural_lightning", 44,
            TalismanTriggerType.NEARBY_NATURAL_LIGHTNING,
            EnumSet.of(TalismanUseMode.ATTACH), 13
        ));
    }

    /**
     * Twenty manifestations in slots 45–64, each allowing every use mode, with complexity cost 3
     * or 4 and qi cost between 18 and 34.
     */
    private static void registerSixtyGlyphExpansionManifestations(
        Map<ResourceLocation, TalismanGlyphDefinition> definitions
    ) {
        register(definitions, manifestation(
            STONE_ORB, "stone_orb", 45,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.EARTH,
            TalismanGlyphFunction.OFFENSE,
            allModes(),
            TalismanManifestationType.STONE_ORB,
            4, 21
        ));
        register(definitions, manifestation(
            HEAVEN_DRILL, "heaven_drill", 46,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.EARTH,
            TalismanGlyphFunction.OFFENSE,
            allModes(),
            TalismanManifestationType.HEAVEN_DRILL,
            4, 30
        ));
        register(definitions, manifestation(
            CRIMSON_LOTUS_DOMAIN, "crimson_lotus_domain", 47,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.FIRE,
            TalismanGlyphFunction.OFFENSE,
            allModes(),
            TalismanManifestationType.CRIMSON_LOTUS_DOMAIN,
            4, 32
        ));
        register(definitions, manifestation(
            THUNDER_ORB, "thunder_orb", 48,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.LIGHTNING,
            TalismanGlyphFunction.OFFENSE,
            allModes(),
            TalismanManifestationType.THUNDER_ORB,
            4, 25
        ));
        register(definitions, manifestation(
            STARFALL, "starfall", 49,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.FIRE,
            TalismanGlyphFunction.OFFENSE,
            allModes(),
            TalismanManifestationType.STARFALL,
            4, 34
        ));
        register(definitions, manifestation(
            SWORDMARK, "swordmark", 50,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.METAL,
            TalismanGlyphFunction.OFFENSE,
            allModes(),
            TalismanManifestationType.SWORDMARK,
            4, 27
        ));
        register(definitions, manifestation(
            SURGING_TIDE, "surging_tide", 51,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.WATER,
            TalismanGlyphFunction.OFFENSE,
            allModes(),
            TalismanManifestationType.SURGING_TIDE,
            4, 24
        ));
        register(definitions, manifestation(
            VERDANT_SEED, "verdant_seed", 52,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.WOOD,
            TalismanGlyphFunction.OFFENSE,
            allModes(),
            TalismanManifestationType.VERDANT_SEED,
            3, 23
        ));
        register(definitions, manifestation(
            WATER_PRISON, "water_prison", 53,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.WATER,
            TalismanGlyphFunction.OFFENSE,
            allModes(),
            TalismanManifestationType.WATER_PRISON,
            3, 26
        ));
        register(definitions, manifestation(
            FROST_WALL, "frost_wall", 54,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.ICE,
            TalismanGlyphFunction.DEFENSE,
            allModes(),
            TalismanManifestationType.FROST_WALL,
            3, 22
        ));
        register(definitions, manifestation(
            POLARITY_FIELD, "polarity_field", 55,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.METAL,
            TalismanGlyphFunction.DEFENSE,
            allModes(),
            TalismanManifestationType.POLARITY_FIELD,
            3, 24
        ));
        register(definitions, manifestation(
            SPELLRETURN_MIRROR, "spellreturn_mirror", 56,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.NONE,
            TalismanGlyphFunction.DEFENSE,
            allModes(),
            TalismanManifestationType.SPELLRETURN_MIRROR,
            3, 28
        ));
        register(definitions, manifestation(
            FLAME_STEP, "flame_step", 57,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.FIRE,
            TalismanGlyphFunction.SPECIAL,
            allModes(),
            TalismanManifestationType.FLAME_STEP,
            3, 18
        ));
        register(definitions, manifestation(
            BLOOD_SPIKE, "blood_spike", 58,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.NONE,
            TalismanGlyphFunction.OFFENSE,
            allModes(),
            TalismanManifestationType.BLOOD_SPIKE,
            4, 25
        ));
        register(definitions, manifestation(
            THUNDERSTEP, "thunderstep", 59,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.LIGHTNING,
            TalismanGlyphFunction.SPECIAL,
            allModes(),
            TalismanManifestationType.THUNDERSTEP,
            3, 30
        ));
        register(definitions, manifestation(
            MIRRORWATER_CLONE, "mirrorwater_clone", 60,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.WATER,
            TalismanGlyphFunction.DEFENSE,
            allModes(),
            TalismanManifestationType.MIRRORWATER_CLONE,
            3, 27
        ));
        register(definitions, manifestation(
            FROSTMIRROR_AEGIS, "frostmirror_aegis", 61,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.ICE,
            TalismanGlyphFunction.DEFENSE,
            allModes(),
            TalismanManifestationType.FROSTMIRROR_AEGIS,
            3, 26
        ));
        register(definitions, manifestation(
            WOODEN_DAO_SOLDIER, "wooden_dao_soldier", 62,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.WOOD,
            TalismanGlyphFunction.DEFENSE,
            allModes(),
            TalismanManifestationType.WOODEN_DAO_SOLDIER,
            4, 30
        ));
        register(definitions, manifestation(
            REJUVENATION_ALTAR, "rejuvenation_altar", 63,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.WOOD,
            TalismanGlyphFunction.DEFENSE,
            allModes(),
            TalismanManifestationType.REJUVENATION_ALTAR,
            3, 26
        ));
        register(definitions, manifestation(
            FIVE_PEAKS_SEAL, "five_peaks_seal", 64,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphElement.EARTH,
            TalismanGlyphFunction.OFFENSE,
            allModes(),
            TalismanManifestationType.FIVE_PEAKS_SEAL,
            4, 32
        ));
    }

    /**
     * Twenty evolutions in slots 65–84; slot 84 is the highest one in use, so the atlas check
     * expects exactly 85 definitions.
     */
    private static void registerSixtyGlyphExpansionEvolutions(
        Map<ResourceLocation, TalismanGlyphDefinition> definitions
    ) {
        register(definitions, evolution(
            AREA_PLUS_HALF, "area_plus_half", 65,
            TalismanGlyphFunction.SPECIAL,
            TalismanEvolutionType.AREA_PLUS_HALF,
            17
        ));
        register(definitions, evolution(
            RANGE_PLUS_HALF, "range_plus_half", 66,
            TalismanGlyphFunction.SPECIAL,
            TalismanEvolutionType.RANGE_PLUS_HALF,
            15
        ));
        register(definitions, evolution(
            PROJECTILE_SPEED_PLUS_HALF, "projectile_speed_plus_half", 67,
            TalismanGlyphFunction.SPECIAL,
            TalismanEvolutionType.PROJECTILE_SPEED_PLUS_HALF,
            16
        ));
        register(definitions, evolution(
            SCALE_PLUS_HALF, "scale_plus_half", 68,
            TalismanGlyphFunction.SPECIAL,
            TalismanEvolutionType.SCALE_PLUS_HALF,
            18
        ));
        register(definitions, evolution(
            ECHO, "echo", 69,
            TalismanGlyphFunction.SPECIAL,
            TalismanEvolutionType.ECHO,
            24
        ));
        register(definitions, evolution(
            REPEL, "repel", 70,
            TalismanGlyphFunction.SPECIAL,
            TalismanEvolutionType.REPEL,
            17
        ));
        register(definitions, evolution(
            LIFEDRAIN, "lifedrain", 71,
            TalismanGlyphFunction.DEFENSE,
            TalismanEvolutionType.LIFEDRAIN,
            22
        ));
        register(definitions, evolution(
            ARMORBREAK, "armorbreak", 72,
            TalismanGlyphFunction.OFFENSE,
            TalismanEvolutionType.ARMORBREAK,
            18
        ));
        register(definitions, evolution(
            MERIDIAN_SEAL, "meridian_seal", 73,
            TalismanGlyphFunction.OFFENSE,
            TalismanEvolutionType.MERIDIAN_SEAL,
            20
        ));
        register(definitions, evolution(
            BARRIER_DAMAGE_X2, "barrier_damage_x2", 74,
            TalismanGlyphFunction.DAMAGE_BOOST,
            TalismanEvolutionType.BARRIER_DAMAGE_X2,
            22
        ));
        register(definitions, evolution(
            CLEANSE, "cleanse", 75,
            TalismanGlyphFunction.DEFENSE,
            TalismanEvolutionType.CLEANSE,
            16
        ));
        register(definitions, evolution(
            PROLIFERATE, "proliferate", 76,
            TalismanGlyphFunction.SPECIAL,
            TalismanEvolutionType.PROLIFERATE,
            22
        ));
        register(definitions, evolution(
            PRESERVE_TERRAIN, "preserve_terrain", 77,
            TalismanGlyphFunction.DEFENSE,
            TalismanEvolutionType.PRESERVE_TERRAIN,
            8
        ));
        register(definitions, evolution(
            RELOCATE, "relocate", 78,
            TalismanGlyphFunction.SPECIAL,
            TalismanEvolutionType.RELOCATE,
            23
        ));
        register(definitions, evolution(
            IGNITE, "ignite", 79,
            TalismanGlyphFunction.OFFENSE,
            TalismanEvolutionType.IGNITE,
            14
        ));
        register(definitions, evolution(
            CHILL, "chill", 80,
            TalismanGlyphFunction.OFFENSE,
            TalismanEvolutionType.CHILL,
            14
        ));
        register(definitions, evolution(
            EXECUTE, "execute", 81,
            TalismanGlyphFunction.DAMAGE_BOOST,
            TalismanEvolutionType.EXECUTE,
            20
        ));
        register(definitions, evolution(
            KNOCKUP, "knockup", 82,
            TalismanGlyphFunction.SPECIAL,
            TalismanEvolutionType.KNOCKUP,
            16
        ));
        register(definitions, evolution(
            WEAKNESS, "weakness", 83,
            TalismanGlyphFunction.OFFENSE,
            TalismanEvolutionType.WEAKNESS,
            15
        ));
        register(definitions, evolution(
            GLOWING_MARK, "glowing_mark", 84,
            TalismanGlyphFunction.SPECIAL,
            TalismanEvolutionType.GLOWING_MARK,
            12
        ));
    }

    /**
     * Only static members exist, so instances are blocked.
     */
    private TalismanGlyphCatalog() {
    }

    /**
     * A null id yields empty without touching the map, and an id that was never registered also
     * yields empty because the map returns null for it.
     */
    public static Optional<TalismanGlyphDefinition> find(
        ResourceLocation id
    ) {
        return Optional.ofNullable(id == null ? null : BY_ID.get(id));
    }

    /**
     * Returns the same unmodifiable list on every call; attempts to change it throw
     * UnsupportedOperationException.
     */
    public static List<TalismanGlyphDefinition> all() {
        return ALL;
    }

    /**
     * Triggers come first, then manifestations, then evolutions, each group in ascending atlas
     * slot; for example, ANTI_AIR (slot 5) is followed directly by MECHANISM (slot 23).
     */
    public static List<TalismanGlyphDefinition> drawingOrder() {
        return DRAWING_ORDER;
    }

    /**
     * Position in this list equals the glyph's atlasIndex, so it can be indexed directly by slot.
     */
    public static List<TalismanGlyphDefinition> atlasOrder() {
        return ATLAS_ORDER;
    }

    /**
     * Filters ALL through the definition's own supports check, so results follow registration
     * order. Each call builds a new unmodifiable list, and a null mode gives an empty list rather
     * than an exception.
     */
    public static List<TalismanGlyphDefinition> availableFor(
        TalismanUseMode mode
    ) {
        if (mode == null) {
            return List.of();
        }

        List<TalismanGlyphDefinition> result = new ArrayList<>();
        for (TalismanGlyphDefinition definition : ALL) {
            if (definition.supports(mode)) {
                result.add(definition);
            }
        }
        return List.copyOf(result);
    }

    /**
     * START is answered with an empty list before scanning; no factory here produces a START
     * definition. Results keep registration order and are rebuilt on every call.
     */
    public static List<TalismanGlyphDefinition> inCategory(
        TalismanGlyphCategory category
    ) {
        if (category == null || category == TalismanGlyphCategory.START) {
            return List.of();
        }

        List<TalismanGlyphDefinition> result = new ArrayList<>();
        for (TalismanGlyphDefinition definition : ALL) {
            if (definition.category() == category) {
                result.add(definition);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Makes one pass over the atlas order per category, so within each category the atlas order is
     * preserved; the work is three times the glyph count.
     */
    private static List<TalismanGlyphDefinition> buildDrawingOrder(
        List<TalismanGlyphDefinition> atlasOrder
    ) {
        List<TalismanGlyphDefinition> result = new ArrayList<>(
            atlasOrder.size()
        );
        // Only these three categories are collected, so a definition in any other category, START
        // included, would be left out of the result.
        for (TalismanGlyphCategory category : List.of(
            TalismanGlyphCategory.TRIGGER,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphCategory.EVOLUTION
        )) {
            for (TalismanGlyphDefinition definition : atlasOrder) {
                if (definition.category() == category) {
                    result.add(definition);
                }
            }
        }
        // A size mismatch means some definition fell outside the three collected categories; the
        // throw stops a glyph from silently missing from the drawing order.
        if (result.size() != atlasOrder.size()) {
            throw new IllegalStateException(
                "Every executable talisman glyph must have a drawing category"
            );
        }
        return List.copyOf(result);
    }

    /**
     * Every trigger glyph gets element NONE, function SPECIAL and complexity cost 1; its behavior
     * wraps the given trigger type, and modes and qi cost are passed through unchanged.
     */
    private static TalismanGlyphDefinition trigger(
        ResourceLocation id, String path, int atlasIndex,
        TalismanTriggerType trigger, EnumSet<TalismanUseMode> modes,
        int qiCost
    ) {
        return definition(
            id, path, atlasIndex, TalismanGlyphCategory.TRIGGER,
            TalismanGlyphElement.NONE, TalismanGlyphFunction.SPECIAL,
            new TalismanGlyphBehavior.Trigger(trigger),
            modes, 1, qiCost
        );
    }

    /**
     * Every evolution glyph gets element NONE, all use modes and complexity cost 2; only the
     * function, evolution type and qi cost vary per glyph.
     */
    private static TalismanGlyphDefinition evolution(
        ResourceLocation id, String path, int atlasIndex,
        TalismanGlyphFunction function, TalismanEvolutionType evolution,
        int qiCost
    ) {
        return definition(
            id, path, atlasIndex, TalismanGlyphCategory.EVOLUTION,
            TalismanGlyphElement.NONE, function,
            new TalismanGlyphBehavior.Evolution(evolution),
            allModes(), 2, qiCost
        );
    }

    /**
     * Unlike trigger() and evolution(), the category is passed in rather than fixed, and the
     * complexity cost is supplied per glyph.
     */
    private static TalismanGlyphDefinition manifestation(
        ResourceLocation id, String path, int atlasIndex,
        TalismanGlyphCategory category, TalismanGlyphElement element,
        TalismanGlyphFunction function, EnumSet<TalismanUseMode> modes,
        TalismanManifestationType manifestation, int complexityCost,
        int qiCost
    ) {
        return definition(
            id, path, atlasIndex, category, element, function,
            new TalismanGlyphBehavior.Manifestation(manifestation),
            modes, complexityCost, qiCost
        );
    }

    /**
     * Shared by the three factories to derive the translation and visual keys from path and build
     * the definition; the atlas slot and the costs are passed through without validation here.
     */
    private static TalismanGlyphDefinition definition(
        ResourceLocation id, String path, int atlasIndex,
        TalismanGlyphCategory category, TalismanGlyphElement element,
        TalismanGlyphFunction function, TalismanGlyphBehavior behavior,
        EnumSet<TalismanUseMode> modes, int complexityCost, int qiCost
    ) {
        // For example, path "fireball" gives the name key
        // "gui.teldavo_cultivation.talisman.glyph.fireball" and the description key
        // "gui.teldavo_cultivation.talisman.glyph.fireball.description".
        String keyBase = "gui.teldavo_cultivation.talisman.glyph." + path;
        // Trigger visuals get a prefix while others use the bare path: "on_hurt" becomes
        // "trigger_on_hurt", but "fireball" stays "fireball".
        String visualKey = category == TalismanGlyphCategory.TRIGGER
            ? "trigger_" + path : path;
        return new TalismanGlyphDefinition(
            id, category, element, function, behavior, modes,
            visualKey, atlasIndex, keyBase, keyBase + ".description",
            complexityCost, qiCost
        );
    }

    /**
     * Returns a fresh EnumSet on each call, so no two definitions are handed the same mutable set
     * object.
     */
    private static EnumSet<TalismanUseMode> allModes() {
        return EnumSet.allOf(TalismanUseMode.class);
    }

    /**
     * fromNamespaceAndPath rejects characters not allowed in a resource location path, and since
     * these ids are built in static field initializers, a bad path would fail class
     * initialization.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "talisman/glyph/" + path
        );
    }

    /**
     * Definitions are keyed by id alone, so a trigger id from TalismanTriggerType that clashed
     * with an id(path) value would also be caught here.
     */
    private static void register(
        Map<ResourceLocation, TalismanGlyphDefinition> definitions,
        TalismanGlyphDefinition definition
    ) {
        // Map.put returns the previous value for the key, so a non-null result means the id was
        // already registered; the map has already been overwritten at that point, but the throw
        // aborts the whole initialization, so the overwritten map is never used.
        if (definitions.put(definition.id(), definition) != null) {
            throw new IllegalStateException(
                "Duplicate talisman glyph id: " + definition.id()
            );
        }
    }
}
