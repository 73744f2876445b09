/*
 * Builds a fixed table of talisman glyph definitions once, during class initialization, and
 * answers lookups over it. The static block runs eight registration methods in a set sequence.
 * Each one passes the trigger, manifestation or evolution helper through the shared definition
 * builder into register, which rejects a repeated id in a LinkedHashMap. From that map it derives
 * four views: an immutable list in registration order, an immutable atlas-order list checked to be
 * contiguous from zero, a drawing-order list grouped by category, and an unmodifiable id map. The
 * public queries only read these final fields, and any broken invariant makes class initialization
 * fail.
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

/**
 * Immutable registry of every talisman glyph definition, looked up by id or listed in atlas or
 * drawing order.
 *
 * <p>Atlas indices must be unique and contiguous from zero; this is checked when the class loads.</p>
 */
public final class TalismanGlyphCatalog {
    /**
     * Trigger glyph ids are taken from the trigger type's own glyphId rather than built by the
     * local id helper. The constant and the id that the trigger type reports are therefore the
     * same value, and the trigger helper is always given this constant together with its matching
     * type.
     */
    public static final ResourceLocation ON_HURT =
            TalismanTriggerType.ON_HURT.glyphId();

    public static final ResourceLocation LOW_HEALTH =
            TalismanTriggerType.LOW_HEALTH.glyphId();

    public static final ResourceLocation NEARBY_LIVING =
            TalismanTriggerType.NEARBY_LIVING.glyphId();

    public static final ResourceLocation CONTACT =
            TalismanTriggerType.CONTACT.glyphId();

    public static final ResourceLocation DIVINE_SENSE =
            TalismanTriggerType.DIVINE_SENSE.glyphId();

    public static final ResourceLocation ANTI_AIR =
            TalismanTriggerType.ANTI_AIR.glyphId();

    /**
     * Non-trigger ids are built by the id helper from a bare path. Registration passes the same
     * path again as a separate string argument for the localization and visual keys, and nothing
     * compares the two.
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
     * Evolution glyph ids; DAMAGE_X2, DESTRUCTION_X2 and SPLIT take atlas slots 14 to 16 in
     * registerLegacyGlyphs, and DELAY through PULL take slots 17 to 22 in registerNewEvolutions.
     */
    public static final ResourceLocation DAMAGE_X2 =
            id("damage_x2");

    public static final ResourceLocation DESTRUCTION_X2 =
            id("destruction_x2");

    public static final ResourceLocation SPLIT =
            id("split");

    public static final ResourceLocation DELAY =
            id("delay");

    public static final ResourceLocation HOMING =
            id("homing");

    public static final ResourceLocation PIERCE_PLUS_ONE =
            id("pierce_plus_one");

    public static final ResourceLocation POTENCY_PLUS_ONE =
            id("potency_plus_one");

    public static final ResourceLocation DURATION_X2 =
            id("duration_x2");

    public static final ResourceLocation PULL =
            id("pull");

    /**
     * Static field initializers and the static block run in source order. Every id constant must
     * therefore sit above the static block, wherever it falls among the other fields. A constant
     * declared below it would still be null when the registration methods read it.
     */
    public static final ResourceLocation MECHANISM =
            TalismanTriggerType.MECHANISM.glyphId();

    public static final ResourceLocation TAMPER =
            TalismanTriggerType.TAMPER.glyphId();

	    /**
	     * Trigger ids registered at slots 25 through 44 by registerSixtyGlyphExpansionTriggers,
	     * again taken from the trigger types' glyphId.
	     */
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
	     * Manifestation ids registered at slots 45 through 64 by
	     * registerSixtyGlyphExpansionManifestations.
	     */
	    public static final ResourceLocation STONE_ORB = id("stone_orb");
	    public static final ResourceLocation HEAVEN_DRILL = id("heaven_drill");
	    public static final ResourceLocation CRIMSON_LOTUS_DOMAIN = id("crimson_lotus_domain");
	    public static final ResourceLocation THUNDER_ORB = id("thunder_orb");
	    public static final ResourceLocation STARFALL = id("starfall");
	    public static final ResourceLocation SWORDMARK = id("swordmark");
	    public static final ResourceLocation SURGING_TIDE = id("surging_tide");
	    public static final ResourceLocation VERDANT_SEED = id("verdant_seed");
	    public static final ResourceLocation WATER_PRISON = id("water_prison");
	    public static final ResourceLocation FROST_WALL = id("frost_wall");
	    public static final ResourceLocation POLARITY_FIELD = id("polarity_field");
	    public static final ResourceLocation SPELLRETURN_MIRROR = id("spellreturn_mirror");
	    public static final ResourceLocation FLAME_STEP = id("flame_step");
	    public static final ResourceLocation BLOOD_SPIKE = id("blood_spike");
	    public static final ResourceLocation THUNDERSTEP = id("thunderstep");
	    public static final ResourceLocation MIRRORWATER_CLONE = id("mirrorwater_clone");
	    public static final ResourceLocation FROSTMIRROR_AEGIS = id("frostmirror_aegis");
	    public static final ResourceLocation WOODEN_DAO_SOLDIER = id("wooden_dao_soldier");
	    public static final ResourceLocation REJUVENATION_ALTAR = id("rejuvenation_altar");
	    public static final ResourceLocation FIVE_PEAKS_SEAL = id("five_peaks_seal");

	    /**
	     * Evolution ids registered at slots 65 through 85 by
	     * registerSixtyGlyphExpansionEvolutions.
	     */
	    public static final ResourceLocation AREA_PLUS_HALF = id("area_plus_half");
	    public static final ResourceLocation RANGE_PLUS_HALF = id("range_plus_half");
	    public static final ResourceLocation PROJECTILE_SPEED_PLUS_HALF =
	            id("projectile_speed_plus_half");
	    public static final ResourceLocation SCALE_PLUS_HALF = id("scale_plus_half");
	    public static final ResourceLocation ECHO = id("echo");
	    public static final ResourceLocation REPEL = id("repel");
	    public static final ResourceLocation LIFEDRAIN = id("lifedrain");
	    public static final ResourceLocation ARMORBREAK = id("armorbreak");
	    public static final ResourceLocation MERIDIAN_SEAL = id("meridian_seal");
	    public static final ResourceLocation BARRIER_DAMAGE_X2 =
	            id("barrier_damage_x2");
	    public static final ResourceLocation CLEANSE = id("cleanse");
	    public static final ResourceLocation PROLIFERATE = id("proliferate");
	    public static final ResourceLocation PRESERVE_TERRAIN =
	            id("preserve_terrain");
	    public static final ResourceLocation RELOCATE = id("relocate");
	    public static final ResourceLocation IGNITE = id("ignite");
	    public static final ResourceLocation CHILL = id("chill");
	    public static final ResourceLocation EXECUTE = id("execute");
	    public static final ResourceLocation KNOCKUP = id("knockup");
	    public static final ResourceLocation WEAKNESS = id("weakness");
	    public static final ResourceLocation GLOWING_MARK = id("glowing_mark");
	    public static final ResourceLocation BLAST = id("blast");

	    /**
	     * Id lookup map, assigned last in the static block as an unmodifiable wrapper over a
	     * private LinkedHashMap copy, so callers cannot add or remove glyphs and iteration keeps
	     * registration order.
	     */
	    private static final Map<ResourceLocation, TalismanGlyphDefinition> BY_ID;

	    /**
	     * Every definition in registration order, meaning the order in which the static block's
	     * methods and their register calls run, not atlas order. For example, FIREBALL at slot 6
	     * comes straight after CONTACT at slot 3, because slots 4 and 5 are registered by the
	     * second method.
	     */
	    private static final List<TalismanGlyphDefinition> ALL;

	    /**
	     * Transport manifestation ids; with the ids declared further down they fill slots 86
	     * through 97 in registerTransportGlyphs.
	     */
	    public static final ResourceLocation SELECT_TELEPORT =
	            id("select_teleport");

	    public static final ResourceLocation BOUND_TELEPORT =
	            id("bound_teleport");

			    public static final ResourceLocation SWORD_RING =
			            id("sword_ring");

			    public static final ResourceLocation INK_SEAL =
			            id("ink_seal");

	    public static final ResourceLocation FIRE_LOTUS_SHIELD =
	            id("fire_lotus_shield");

	    public static final ResourceLocation WARD_DOMAIN =
	            id("ward_domain");

		    public static final ResourceLocation FIRE_LOTUS_PROTECTION =
		            id("fire_lotus_protection");

		    public static final ResourceLocation LOTUS_STEPS =
		            id("lotus_steps");

			    public static final ResourceLocation BEAST_STORAGE =
			            id("beast_storage");

	    /**
	     * True only when find resolves the id to a definition whose behavior is a Manifestation
	     * and whose manifestation type reports interactionPaper(). A null id, an unknown id, a
	     * trigger or an evolution all give false, through the empty Optional or the failed
	     * instanceof.
	     */
	    public static boolean isInteractionPaper(ResourceLocation id) {
        return find(id).map(definition -> definition.behavior() instanceof TalismanGlyphBehavior.Manifestation manifestation
                && manifestation.type().interactionPaper())
                .orElse(false);
    }

	    /**
	     * Compares the id with the two corpse constants directly instead of going through find, so
	     * no lookup happens. A null id gives false, because equals on a non-null constant returns
	     * false for a null argument.
	     */
	    public static boolean isCorpsePaper(ResourceLocation id) {
	        return CONTROL_CORPSE.equals(id) || SEAL_CORPSE.equals(id);
	    }

    /**
     * Declared below the two query methods but still above the static block, which is what
     * initialization order requires. The methods read it only when called, after initialization
     * has finished.
     */
    public static final ResourceLocation CONTROL_CORPSE =
            id("control_corpse");

	    public static final ResourceLocation SEAL_CORPSE =
            id("seal_corpse");

				    /**
				     * Registered at slot 92 in registerTransportGlyphs as a WOOD offense
				     * manifestation.
				     */
				    public static final ResourceLocation WIND_BLADES =
				            id("wind_blades");

				    /**
				     * Definitions sorted by atlasIndex. After the static block's check, position i
				     * holds the glyph whose atlasIndex is i, so callers can index this list
				     * directly by atlas slot.
				     */
				    private static final List<TalismanGlyphDefinition> ATLAS_ORDER;

				    /**
				     * Triggers, then manifestations, then evolutions, each group in ascending
				     * atlas index. It is derived from ATLAS_ORDER, so it must be assigned after
				     * that field.
				     */
				    private static final List<TalismanGlyphDefinition> DRAWING_ORDER;

	    static {
	        // This map's insertion order becomes the registration order exposed by all(). Because
	        // register throws on a repeated id, the map ends up with exactly one entry per glyph.
	        Map<ResourceLocation, TalismanGlyphDefinition> definitions =
	                new LinkedHashMap<>();

            // The sequence of these eight calls alone sets the order of all(), availableFor and
            // inCategory results. Atlas and drawing order come only from atlasIndex and category,
            // so reordering these calls changes the first three outputs but neither the atlas
            // check nor the drawing order.
            registerLegacyGlyphs(definitions);
            registerNewTriggersAndManifestations(definitions);
            registerNewEvolutions(definitions);
            registerExpansionCampaignGlyphs(definitions);
            registerSixtyGlyphExpansionTriggers(definitions);
            registerSixtyGlyphExpansionManifestations(definitions);
            registerSixtyGlyphExpansionEvolutions(definitions);
            registerTransportGlyphs(definitions);

	        // Snapshot of the values in insertion order, taken before any sorting so that ALL
	        // keeps registration order.
	        ALL = List.copyOf(definitions.values());

	        // A separate mutable list is needed because ALL comes from List.copyOf, and sorting it
	        // in place would throw UnsupportedOperationException.
	        List<TalismanGlyphDefinition> atlasOrder = new ArrayList<>(ALL);
	        // Sorting by atlasIndex lets a single linear pass check uniqueness and contiguity
	        // together.
	        atlasOrder.sort(Comparator.comparingInt(
	                TalismanGlyphDefinition::atlasIndex
	        ));

	        // After sorting, position i must hold exactly index i, so duplicates, gaps and
	        // negatives all show up as a mismatch. Indices 0, 1, 1, 2 fail at position 2 (expected
	        // 2, got 1); 0, 1, 3 fail at position 2 (expected 2, got 3); a -1 fails at position 0.
	        // The registrations below use each index from 0 through 97 once, 98 glyphs in all, so
	        // one more glyph needs index 98.
	        for (int index = 0; index < atlasOrder.size(); index++) {
	            if (atlasOrder.get(index).atlasIndex() != index) {
	                // An exception in a static block aborts class initialization. The first use
	                // raises ExceptionInInitializerError and later uses raise
	                // NoClassDefFoundError, so a bad index shows up as soon as anything touches
	                // the class.
	                throw new IllegalStateException(
	                        "Talisman atlas slots must be unique and contiguous "
	                                + "from zero: expected " + index
	                                + ", got " + atlasOrder.get(index)
	                                .atlasIndex()
	                );
	            }
	        }
	        ATLAS_ORDER = List.copyOf(atlasOrder);
	        // Runs only after the check, because buildDrawingOrder relies on its input already
	        // being sorted by atlas index to order each category group.
	        DRAWING_ORDER = buildDrawingOrder(ATLAS_ORDER);

		        // Built from a fresh copy of the working map, so the map the registration methods
		        // filled is no longer reachable, and the wrapper rejects writes.
		        BY_ID = Collections.unmodifiableMap(
		                new LinkedHashMap<>(definitions)
		        );
	    }

    /**
     * Registers nine glyphs: four triggers at slots 0 to 3, two fire manifestations at 6 and 7,
     * and three evolutions at 14 to 16. Slots 4, 5 and 8 to 13 are filled by
     * registerNewTriggersAndManifestations; the atlas check requires only that all methods
     * together cover every slot.
     */
    private static void registerLegacyGlyphs(
            Map<ResourceLocation, TalismanGlyphDefinition> definitions
    ) {
            // For triggers the last number is the qi cost (11 here); complexity is fixed at 1
            // inside the trigger helper. The use-mode set here is PASSIVE alone.
            register(definitions, trigger(
                            ON_HURT,
                            "on_hurt",
                            0,
                            TalismanTriggerType.ON_HURT,
                            EnumSet.of(TalismanUseMode.PASSIVE),
                            11
            ));

            register(definitions, trigger(
                            LOW_HEALTH,
                            "low_health",
                            1,
                            TalismanTriggerType.LOW_HEALTH,
                            EnumSet.of(TalismanUseMode.PASSIVE),
                            11
            ));

            // Uses ATTACH instead of PASSIVE. The mode set passes unchanged into the definition,
            // and availableFor filters on the definition's supports check.
            register(definitions, trigger(
                            NEARBY_LIVING,
                            "nearby_living",
                            2,
                            TalismanTriggerType.NEARBY_LIVING,
                            EnumSet.of(TalismanUseMode.ATTACH),
                            11
            ));

            register(definitions, trigger(
                            CONTACT,
                            "contact",
                            3,
                            TalismanTriggerType.CONTACT,
                            EnumSet.of(TalismanUseMode.ATTACH),
                            11
            ));

            // For manifestations the two trailing numbers are complexityCost and then qiCost, here
            // 4 and 17. The category argument goes straight into the definition; every call in
            // this class passes MANIFESTATION, which decides the glyph's drawing group.
            register(definitions, manifestation(
                            FIREBALL,
                            "fireball",
                            6,
                            TalismanGlyphCategory.MANIFESTATION,
                            TalismanGlyphElement.FIRE,
                            TalismanGlyphFunction.OFFENSE,
                            allModes(),
                            TalismanManifestationType.FIREBALL,
                            4,
                            17
            ));

            register(definitions, manifestation(
                            EXPLOSION,
                            "explosion",
                            7,
                            TalismanGlyphCategory.MANIFESTATION,
                            TalismanGlyphElement.FIRE,
                            TalismanGlyphFunction.OFFENSE,
                            allModes(),
                            TalismanManifestationType.EXPLOSION,
                            3,
                            16
            ));

            // The evolution helper takes a function but fixes element NONE, all use modes and
            // complexity 2, so only the function and qi cost (15 here) vary per evolution.
            register(definitions, evolution(
                            DAMAGE_X2,
                            "damage_x2",
                            14,
                            TalismanGlyphFunction.DAMAGE_BOOST,
                            TalismanEvolutionType.DAMAGE_X2,
                            15
            ));

            // The only glyph in the catalog with function DESTRUCTION.
            register(definitions, evolution(
                            DESTRUCTION_X2,
                            "destruction_x2",
                            15,
                            TalismanGlyphFunction.DESTRUCTION,
                            TalismanEvolutionType.DESTRUCTION_X2,
                            16
            ));

            // Slot 16 is the highest index this method uses; the evolution sequence continues at
            // 17 in registerNewEvolutions.
            register(definitions, evolution(
                            SPLIT,
                            "split",
                            16,
                            TalismanGlyphFunction.SPECIAL,
                            TalismanEvolutionType.SPLIT,
                            19
            ));
    }

    /**
     * Fills slots 4 and 5 with ATTACH triggers and 8 through 13 with manifestations usable in
     * every mode, covering the slots registerLegacyGlyphs skips.
     */
    private static void registerNewTriggersAndManifestations(
	            Map<ResourceLocation, TalismanGlyphDefinition> definitions
		    ) {
		        register(definitions, trigger(
	                        DIVINE_SENSE,
	                        "divine_sense",
	                        4,
	                        TalismanTriggerType.DIVINE_SENSE,
	                        EnumSet.of(TalismanUseMode.ATTACH),
	                        13
		        ));

		        register(definitions, trigger(
	                        ANTI_AIR,
	                        "anti_air",
	                        5,
	                        TalismanTriggerType.ANTI_AIR,
	                        EnumSet.of(TalismanUseMode.ATTACH),
	                        16
		        ));

		        // Lightning manifestation at slot 8 with complexityCost 4 and qiCost 24.
		        register(definitions, manifestation(
	                        LIGHTNING_ARC,
	                        "lightning_arc",
	                        8,
	                        TalismanGlyphCategory.MANIFESTATION,
	                        TalismanGlyphElement.LIGHTNING,
	                        TalismanGlyphFunction.OFFENSE,
	                        allModes(),
	                        TalismanManifestationType.LIGHTNING_ARC,
	                        4,
	                        24
		        ));

		        register(definitions, manifestation(
	                        LIGHTNING_STRIKE,
	                        "lightning_strike",
	                        9,
	                        TalismanGlyphCategory.MANIFESTATION,
	                        TalismanGlyphElement.LIGHTNING,
	                        TalismanGlyphFunction.OFFENSE,
	                        allModes(),
	                        TalismanManifestationType.LIGHTNING_STRIKE,
	                        4,
	                        28
		        ));

		        register(definitions, manifestation(
	                        ICE_SWORD,
	                        "ice_sword",
	                        10,
	                        TalismanGlyphCategory.MANIFESTATION,
	                        TalismanGlyphElement.ICE,
	                        TalismanGlyphFunction.OFFENSE,
	                        allModes(),
	                        TalismanManifestationType.ICE_SWORD,
	                        4,
	                        24
		        ));

		        register(definitions, manifestation(
	                        REGENERATION,
	                        "regeneration",
	                        11,
	                        TalismanGlyphCategory.MANIFESTATION,
	                        TalismanGlyphElement.WOOD,
	                        TalismanGlyphFunction.DEFENSE,
	                        allModes(),
	                        TalismanManifestationType.REGENERATION,
	                        3,
	                        18
		        ));

		        // Element NONE with function DEFENSE. The manifestation helper passes both through
		        // unchanged, so these two arguments alone decide how this glyph is tagged.
		        register(definitions, manifestation(
	                        SWIFTNESS,
	                        "swiftness",
	                        12,
	                        TalismanGlyphCategory.MANIFESTATION,
	                        TalismanGlyphElement.NONE,
	                        TalismanGlyphFunction.DEFENSE,
	                        allModes(),
	                        TalismanManifestationType.SWIFTNESS,
	                        3,
	                        16
		        ));

			        register(definitions, manifestation(
		                        POISON,
		                        "poison",
		                        13,
		                        TalismanGlyphCategory.MANIFESTATION,
		                        TalismanGlyphElement.WOOD,
		                        TalismanGlyphFunction.OFFENSE,
		                        allModes(),
		                        TalismanManifestationType.POISON,
		                        3,
		                        18
			        ));
			    }

    private static void registerNewEvolutions(
	            Map<ResourceLocation, TalismanGlyphDefinition> definitions
		    ) {
		        // Six evolutions at slots 17 through 22, all with function SPECIAL and qi costs
		        // from 13 to 20; DELAY, at 13, is the cheapest of them.
		        register(definitions, evolution(
	                        DELAY,
	                        "delay",
	                        17,
	                        TalismanGlyphFunction.SPECIAL,
	                        TalismanEvolutionType.DELAY,
	                        13
		        ));

			        register(definitions, evolution(
		                        HOMING,
		                        "homing",
		                        18,
		                        TalismanGlyphFunction.SPECIAL,
		                        TalismanEvolutionType.HOMING,
		                        18
			        ));

			        register(definitions, evolution(
		                        PIERCE_PLUS_ONE,
		                        "pierce_plus_one",
		                        19,
		                        TalismanGlyphFunction.SPECIAL,
		                        TalismanEvolutionType.PIERCE_PLUS_ONE,
		                        20
			        ));

			        register(definitions, evolution(
		                        POTENCY_PLUS_ONE,
		                        "potency_plus_one",
		                        20,
		                        TalismanGlyphFunction.SPECIAL,
		                        TalismanEvolutionType.POTENCY_PLUS_ONE,
		                        16
			        ));

			        register(definitions, evolution(
		                        DURATION_X2,
		                        "duration_x2",
		                        21,
		                        TalismanGlyphFunction.SPECIAL,
		                        TalismanEvolutionType.DURATION_X2,
		                        15
			        ));

			        register(definitions, evolution(
		                        PULL,
		                        "pull",
		                        22,
		                        TalismanGlyphFunction.SPECIAL,
		                        TalismanEvolutionType.PULL,
		                        19
			        ));
			    }

    /**
     * Two ATTACH triggers at slots 23 and 24, with qi 12 and 14. As triggers they fall in the
     * first drawing group, directly after ANTI_AIR at slot 5.
     */
    private static void registerExpansionCampaignGlyphs(
            Map<ResourceLocation, TalismanGlyphDefinition> definitions
    ) {
        register(definitions, trigger(
                MECHANISM,
                "mechanism",
                23,
                TalismanTriggerType.MECHANISM,
                EnumSet.of(TalismanUseMode.ATTACH),
                12
        ));
        register(definitions, trigger(
                TAMPER,
                "tamper",
                24,
                TalismanTriggerType.TAMPER,
                EnumSet.of(TalismanUseMode.ATTACH),
                14
        ));
    }

    /**
     * Twenty triggers at slots 25 through 44. The first ten (MELEE_STRIKE to SHIELD_BROKEN) are
     * PASSIVE and the last ten (LEFT_CLICK_SUPPORT to NEARBY_NATURAL_LIGHTNING) are ATTACH, with
     * qi costs from 11 to 20.
     */
    private static void registerSixtyGlyphExpansionTriggers(
	            Map<ResourceLocation, TalismanGlyphDefinition> definitions
	    ) {
	        register(definitions, trigger(
	                MELEE_STRIKE,
	                "melee_strike",
	                25,
	                TalismanTriggerType.MELEE_STRIKE,
	                EnumSet.of(TalismanUseMode.PASSIVE),
	                14
	        ));
	        register(definitions, trigger(
	                RANGED_STRIKE,
	                "ranged_strike",
	                26,
	                TalismanTriggerType.RANGED_STRIKE,
	                EnumSet.of(TalismanUseMode.PASSIVE),
	                15
	        ));
	        register(definitions, trigger(
	                SUCCESSFUL_GUARD,
	                "successful_guard",
	                27,
	                TalismanTriggerType.SUCCESSFUL_GUARD,
	                EnumSet.of(TalismanUseMode.PASSIVE),
	                16
	        ));
	        register(definitions, trigger(
	                SPELLCAST,
	                "spellcast",
	                28,
	                TalismanTriggerType.SPELLCAST,
	                EnumSet.of(TalismanUseMode.PASSIVE),
	                18
	        ));
	        register(definitions, trigger(
	                VANQUISH,
	                "vanquish",
	                29,
	                TalismanTriggerType.VANQUISH,
	                EnumSet.of(TalismanUseMode.PASSIVE),
	                17
	        ));
	        register(definitions, trigger(
	                LOW_QI,
	                "low_qi",
	                30,
	                TalismanTriggerType.LOW_QI,
	                EnumSet.of(TalismanUseMode.PASSIVE),
	                15
	        ));
	        register(definitions, trigger(
	                AFFLICTED,
	                "afflicted",
	                31,
	                TalismanTriggerType.AFFLICTED,
	                EnumSet.of(TalismanUseMode.PASSIVE),
	                16
	        ));
	        register(definitions, trigger(
	                IGNITED,
	                "ignited",
	                32,
	                TalismanTriggerType.IGNITED,
	                EnumSet.of(TalismanUseMode.PASSIVE),
	                12
	        ));
	        register(definitions, trigger(
	                HARD_LANDING,
	                "hard_landing",
	                33,
	                TalismanTriggerType.HARD_LANDING,
	                EnumSet.of(TalismanUseMode.PASSIVE),
	                12
	        ));
	        register(definitions, trigger(
	                SHIELD_BROKEN,
	                "shield_broken",
	                34,
	                TalismanTriggerType.SHIELD_BROKEN,
	                EnumSet.of(TalismanUseMode.PASSIVE),
	                20
	        ));
	        register(definitions, trigger(
	                LEFT_CLICK_SUPPORT,
	                "left_click_support",
	                35,
	                TalismanTriggerType.LEFT_CLICK_SUPPORT,
	                EnumSet.of(TalismanUseMode.ATTACH),
	                14
	        ));
	        register(definitions, trigger(
	                NEARBY_BLOCK_BREAK,
	                "nearby_block_break",
	                36,
	                TalismanTriggerType.NEARBY_BLOCK_BREAK,
	                EnumSet.of(TalismanUseMode.ATTACH),
	                16
	        ));
	        register(definitions, trigger(
	                HOSTILE_PROJECTILE,
	                "hostile_projectile",
	                37,
	                TalismanTriggerType.HOSTILE_PROJECTILE,
	                EnumSet.of(TalismanUseMode.ATTACH),
	                18
	        ));
	        register(definitions, trigger(
	                BOUNDARY_CROSSING,
	                "boundary_crossing",
	                38,
	                TalismanTriggerType.BOUNDARY_CROSSING,
	                EnumSet.of(TalismanUseMode.ATTACH),
	                16
	        ));
	        register(definitions, trigger(
	                HOSTILE_GAZE,
	                "hostile_gaze",
	                39,
	                TalismanTriggerType.HOSTILE_GAZE,
	                EnumSet.of(TalismanUseMode.ATTACH),
	                18
	        ));
	        register(definitions, trigger(
	                HOSTILE_SPELLCAST,
	                "hostile_spellcast",
	                40,
	                TalismanTriggerType.HOSTILE_SPELLCAST,
	                EnumSet.of(TalismanUseMode.ATTACH),
	                20
	        ));
	        register(definitions, trigger(
	                NEARBY_EXPLOSION,
	                "nearby_explosion",
	                41,
	                TalismanTriggerType.NEARBY_EXPLOSION,
	                EnumSet.of(TalismanUseMode.ATTACH),
	                18
	        ));
	        register(definitions, trigger(
	                REDSTONE_FALLING_EDGE,
	                "redstone_falling_edge",
	                42,
	                TalismanTriggerType.REDSTONE_FALLING_EDGE,
	                EnumSet.of(TalismanUseMode.ATTACH),
	                12
	        ));
	        register(definitions, trigger(
	                DAWN,
	                "dawn",
	                43,
	                TalismanTriggerType.DAWN,
	                EnumSet.of(TalismanUseMode.ATTACH),
	                11
	        ));
	        register(definitions, trigger(
	                NEARBY_NATURAL_LIGHTNING,
	                "nearby_natural_lightning",
	                44,
	                TalismanTriggerType.NEARBY_NATURAL_LIGHTNING,
	                EnumSet.of(TalismanUseMode.ATTACH),
	                13
	        ));
	    }

    /**
     * Twenty manifestations at slots 45 through 64, all usable in every mode, with complexityCost
     * 3 or 4 and qiCost from 18 to 34.
     */
    private static void registerSixtyGlyphExpansionManifestations(
	            Map<ResourceLocation, TalismanGlyphDefinition> definitions
	    ) {
	        register(definitions, manifestation(
	                STONE_ORB,
	                "stone_orb",
	                45,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.EARTH,
	                TalismanGlyphFunction.OFFENSE,
	                allModes(),
	                TalismanManifestationType.STONE_ORB,
	                4,
	                21
	        ));
	        register(definitions, manifestation(
	                HEAVEN_DRILL,
	                "heaven_drill",
	                46,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.EARTH,
	                TalismanGlyphFunction.OFFENSE,
	                allModes(),
	                TalismanManifestationType.HEAVEN_DRILL,
	                4,
	                30
	        ));
	        register(definitions, manifestation(
	                CRIMSON_LOTUS_DOMAIN,
	                "crimson_lotus_domain",
	                47,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.FIRE,
	                TalismanGlyphFunction.OFFENSE,
	                allModes(),
	                TalismanManifestationType.CRIMSON_LOTUS_DOMAIN,
	                4,
	                32
	        ));
	        register(definitions, manifestation(
	                THUNDER_ORB,
	                "thunder_orb",
	                48,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.LIGHTNING,
	                TalismanGlyphFunction.OFFENSE,
	                allModes(),
	                TalismanManifestationType.THUNDER_ORB,
	                4,
	                25
	        ));
	        register(definitions, manifestation(
	                STARFALL,
	                "starfall",
	                49,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.FIRE,
	                TalismanGlyphFunction.OFFENSE,
	                allModes(),
	                TalismanManifestationType.STARFALL,
	                4,
	                34
	        ));
	        register(definitions, manifestation(
	                SWORDMARK,
	                "swordmark",
	                50,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.METAL,
	                TalismanGlyphFunction.OFFENSE,
	                allModes(),
	                TalismanManifestationType.SWORDMARK,
	                4,
	                27
	        ));
	        register(definitions, manifestation(
	                SURGING_TIDE,
	                "surging_tide",
	                51,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.WATER,
	                TalismanGlyphFunction.OFFENSE,
	                allModes(),
	                TalismanManifestationType.SURGING_TIDE,
	                4,
	                24
	        ));
	        register(definitions, manifestation(
	                VERDANT_SEED,
	                "verdant_seed",
	                52,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.WOOD,
	                TalismanGlyphFunction.OFFENSE,
	                allModes(),
	                TalismanManifestationType.VERDANT_SEED,
	                3,
	                23
	        ));
	        register(definitions, manifestation(
	                WATER_PRISON,
	                "water_prison",
	                53,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.WATER,
	                TalismanGlyphFunction.OFFENSE,
	                allModes(),
	                TalismanManifestationType.WATER_PRISON,
	                3,
	                26
	        ));
	        register(definitions, manifestation(
	                FROST_WALL,
	                "frost_wall",
	                54,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.ICE,
	                TalismanGlyphFunction.DEFENSE,
	                allModes(),
	                TalismanManifestationType.FROST_WALL,
	                3,
	                22
	        ));
	        register(definitions, manifestation(
	                POLARITY_FIELD,
	                "polarity_field",
	                55,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.METAL,
	                TalismanGlyphFunction.DEFENSE,
	                allModes(),
	                TalismanManifestationType.POLARITY_FIELD,
	                3,
	                24
	        ));
	        register(definitions, manifestation(
	                SPELLRETURN_MIRROR,
	                "spellreturn_mirror",
	                56,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.NONE,
	                TalismanGlyphFunction.DEFENSE,
	                allModes(),
	                TalismanManifestationType.SPELLRETURN_MIRROR,
	                3,
	                28
	        ));
	        // Fire manifestation with function SPECIAL rather than OFFENSE or DEFENSE; the
	        // function comes only from this argument.
	        register(definitions, manifestation(
	                FLAME_STEP,
	                "flame_step",
	                57,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.FIRE,
	                TalismanGlyphFunction.SPECIAL,
	                allModes(),
	                TalismanManifestationType.FLAME_STEP,
	                3,
	                18
	        ));
	        register(definitions, manifestation(
	                BLOOD_SPIKE,
	                "blood_spike",
	                58,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.NONE,
	                TalismanGlyphFunction.OFFENSE,
	                allModes(),
	                TalismanManifestationType.BLOOD_SPIKE,
	                4,
	                25
	        ));
	        register(definitions, manifestation(
	                THUNDERSTEP,
	                "thunderstep",
	                59,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.LIGHTNING,
	                TalismanGlyphFunction.SPECIAL,
	                allModes(),
	                TalismanManifestationType.THUNDERSTEP,
	                3,
	                30
	        ));
	        register(definitions, manifestation(
	                MIRRORWATER_CLONE,
	                "mirrorwater_clone",
	                60,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.WATER,
	                TalismanGlyphFunction.DEFENSE,
	                allModes(),
	                TalismanManifestationType.MIRRORWATER_CLONE,
	                3,
	                27
	        ));
	        register(definitions, manifestation(
	                FROSTMIRROR_AEGIS,
	                "frostmirror_aegis",
	                61,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.ICE,
	                TalismanGlyphFunction.DEFENSE,
	                allModes(),
	                TalismanManifestationType.FROSTMIRROR_AEGIS,
	                3,
	                26
	        ));
	        register(definitions, manifestation(
	                WOODEN_DAO_SOLDIER,
	                "wooden_dao_soldier",
	                62,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.WOOD,
	                TalismanGlyphFunction.DEFENSE,
	                allModes(),
	                TalismanManifestationType.WOODEN_DAO_SOLDIER,
	                4,
	                30
	        ));
	        register(definitions, manifestation(
	                REJUVENATION_ALTAR,
	                "rejuvenation_altar",
	                63,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.WOOD,
	                TalismanGlyphFunction.DEFENSE,
	                allModes(),
	                TalismanManifestationType.REJUVENATION_ALTAR,
	                3,
	                26
	        ));
	        register(definitions, manifestation(
	                FIVE_PEAKS_SEAL,
	                "five_peaks_seal",
	                64,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.EARTH,
	                TalismanGlyphFunction.OFFENSE,
	                allModes(),
	                TalismanManifestationType.FIVE_PEAKS_SEAL,
	                4,
	                32
	        ));
	    }

    /**
     * Twenty-one evolutions at slots 65 through 85. Their functions vary across SPECIAL, DEFENSE,
     * OFFENSE and DAMAGE_BOOST, while the helper still fixes element, modes and complexity. Qi
     * costs run from 8 (PRESERVE_TERRAIN) to 24 (ECHO and BLAST).
     */
    private static void registerSixtyGlyphExpansionEvolutions(
	            Map<ResourceLocation, TalismanGlyphDefinition> definitions
	    ) {
	        register(definitions, evolution(
	                AREA_PLUS_HALF,
	                "area_plus_half",
	                65,
	                TalismanGlyphFunction.SPECIAL,
	                TalismanEvolutionType.AREA_PLUS_HALF,
	                17
	        ));
	        register(definitions, evolution(
	                RANGE_PLUS_HALF,
	                "range_plus_half",
	                66,
	                TalismanGlyphFunction.SPECIAL,
	                TalismanEvolutionType.RANGE_PLUS_HALF,
	                15
	        ));
	        register(definitions, evolution(
	                PROJECTILE_SPEED_PLUS_HALF,
	                "projectile_speed_plus_half",
	                67,
	                TalismanGlyphFunction.SPECIAL,
	                TalismanEvolutionType.PROJECTILE_SPEED_PLUS_HALF,
	                16
	        ));
	        register(definitions, evolution(
	                SCALE_PLUS_HALF,
	                "scale_plus_half",
	                68,
	                TalismanGlyphFunction.SPECIAL,
	                TalismanEvolutionType.SCALE_PLUS_HALF,
	                18
	        ));
	        register(definitions, evolution(
	                ECHO,
	                "echo",
	                69,
	                TalismanGlyphFunction.SPECIAL,
	                TalismanEvolutionType.ECHO,
	                24
	        ));
	        register(definitions, evolution(
	                REPEL,
	                "repel",
	                70,
	                TalismanGlyphFunction.SPECIAL,
	                TalismanEvolutionType.REPEL,
	                17
	        ));
	        register(definitions, evolution(
	                LIFEDRAIN,
	                "lifedrain",
	                71,
	                TalismanGlyphFunction.DEFENSE,
	                TalismanEvolutionType.LIFEDRAIN,
	                22
	        ));
	        register(definitions, evolution(
	                ARMORBREAK,
	                "armorbreak",
	                72,
	                TalismanGlyphFunction.OFFENSE,
	                TalismanEvolutionType.ARMORBREAK,
	                18
	        ));
	        register(definitions, evolution(
	                MERIDIAN_SEAL,
	                "meridian_seal",
	                73,
	                TalismanGlyphFunction.OFFENSE,
	                TalismanEvolutionType.MERIDIAN_SEAL,
	                20
	        ));
	        register(definitions, evolution(
	                BARRIER_DAMAGE_X2,
	                "barrier_damage_x2",
	                74,
	                TalismanGlyphFunction.DAMAGE_BOOST,
	                TalismanEvolutionType.BARRIER_DAMAGE_X2,
	                22
	        ));
	        register(definitions, evolution(
	                CLEANSE,
	                "cleanse",
	                75,
	                TalismanGlyphFunction.DEFENSE,
	                TalismanEvolutionType.CLEANSE,
	                16
	        ));
	        register(definitions, evolution(
	                PROLIFERATE,
	                "proliferate",
	                76,
	                TalismanGlyphFunction.SPECIAL,
	                TalismanEvolutionType.PROLIFERATE,
	                22
	        ));
	        register(definitions, evolution(
	                PRESERVE_TERRAIN,
	                "preserve_terrain",
	                77,
	                TalismanGlyphFunction.DEFENSE,
	                TalismanEvolutionType.PRESERVE_TERRAIN,
	                8
	        ));
	        register(definitions, evolution(
	                RELOCATE,
	                "relocate",
	                78,
	                TalismanGlyphFunction.SPECIAL,
	                TalismanEvolutionType.RELOCATE,
	                23
	        ));
	        register(definitions, evolution(
	                IGNITE,
	                "ignite",
	                79,
	                TalismanGlyphFunction.OFFENSE,
	                TalismanEvolutionType.IGNITE,
	                14
	        ));
	        register(definitions, evolution(
	                CHILL,
	                "chill",
	                80,
	                TalismanGlyphFunction.OFFENSE,
	                TalismanEvolutionType.CHILL,
	                14
	        ));
	        register(definitions, evolution(
	                EXECUTE,
	                "execute",
	                81,
	                TalismanGlyphFunction.DAMAGE_BOOST,
	                TalismanEvolutionType.EXECUTE,
	                20
	        ));
	        register(definitions, evolution(
	                KNOCKUP,
	                "knockup",
	                82,
	                TalismanGlyphFunction.SPECIAL,
	                TalismanEvolutionType.KNOCKUP,
	                16
	        ));
	        register(definitions, evolution(
	                WEAKNESS,
	                "weakness",
	                83,
	                TalismanGlyphFunction.OFFENSE,
	                TalismanEvolutionType.WEAKNESS,
	                15
	        ));
	        register(definitions, evolution(
	                GLOWING_MARK,
	                "glowing_mark",
	                84,
	                TalismanGlyphFunction.SPECIAL,
	                TalismanEvolutionType.GLOWING_MARK,
	                12
	        ));
	        register(definitions, evolution(
	                BLAST,
	                "blast",
	                85,
	                TalismanGlyphFunction.OFFENSE,
	                TalismanEvolutionType.BLAST,
	                24
	        ));
	    }

	    /**
	     * Twelve manifestations at slots 86 through 97. Nine accept every mode; the last three
	     * (CONTROL_CORPSE, SEAL_CORPSE, BEAST_STORAGE) are ATTACH only, with complexityCost 1 and
	     * qiCost 10. The two teleport glyphs are the only ones with element SPACE.
	     */
	    private static void registerTransportGlyphs(
	            Map<ResourceLocation, TalismanGlyphDefinition> definitions
	    ) {
	        // complexityCost 2 is lower than that of any other manifestation except the three
	        // ATTACH-only glyphs at the end of this method, which use 1.
	        register(definitions, manifestation(
	                SELECT_TELEPORT,
	                "select_teleport",
	                86,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.SPACE,
	                TalismanGlyphFunction.SPECIAL,
	                allModes(),
	                TalismanManifestationType.SELECT_TELEPORT,
	                2,
	                30
	        ));

	        register(definitions, manifestation(
	                BOUND_TELEPORT,
	                "bound_teleport",
	                87,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.SPACE,
	                TalismanGlyphFunction.SPECIAL,
	                allModes(),
	                TalismanManifestationType.BOUND_TELEPORT,
	                2,
	                30
	        ));

	        register(definitions, manifestation(
	                SWORD_RING,
	                "sword_ring",
	                88,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.METAL,
	                TalismanGlyphFunction.OFFENSE,
	                allModes(),
	                TalismanManifestationType.SWORD_RING,
	                4,
	                18
	        ));

		        register(definitions, manifestation(
	                INK_SEAL,
	                "ink_seal",
	                89,
	                TalismanGlyphCategory.MANIFESTATION,
				                TalismanGlyphElement.NONE,
				                TalismanGlyphFunction.SPECIAL,
				                allModes(),
				                TalismanManifestationType.INK_SEAL,
				                4,
				                4
			        ));

        register(definitions, manifestation(
                FIRE_LOTUS_SHIELD,
                "fire_lotus_shield",
                90,
                TalismanGlyphCategory.MANIFESTATION,
                TalismanGlyphElement.FIRE,
                TalismanGlyphFunction.SPECIAL,
                allModes(),
                TalismanManifestationType.FIRE_LOTUS_SHIELD,
                4,
                20
        ));

	        // qiCost 60 is the highest of any glyph registered here.
	        register(definitions, manifestation(
	                WARD_DOMAIN,
	                "ward_domain",
	                91,
	                TalismanGlyphCategory.MANIFESTATION,
	                TalismanGlyphElement.EARTH,
	                TalismanGlyphFunction.SPECIAL,
	                allModes(),
	                TalismanManifestationType.WARD_DOMAIN,
	                4,
	                60
	        ));

		        register(definitions, manifestation(
			                WIND_BLADES,
			                "wind_blades",
		                92,
		                TalismanGlyphCategory.MANIFESTATION,
		                TalismanGlyphElement.WOOD,
		                TalismanGlyphFunction.OFFENSE,
		                allModes(),
		                TalismanManifestationType.WIND_BLADES,
		                4,
		                8
			        ));

			        register(definitions, manifestation(
			                FIRE_LOTUS_PROTECTION,
			                "fire_lotus_protection",
			                93,
			                TalismanGlyphCategory.MANIFESTATION,
			                TalismanGlyphElement.FIRE,
			                TalismanGlyphFunction.SPECIAL,
			                allModes(),
			                TalismanManifestationType.FIRE_LOTUS_PROTECTION,
			                4,
			                30
			        ));

			        register(definitions, manifestation(
			                LOTUS_STEPS,
			                "lotus_steps",
			                94,
			                TalismanGlyphCategory.MANIFESTATION,
			                TalismanGlyphElement.NONE,
			                TalismanGlyphFunction.SPECIAL,
			                allModes(),
			                TalismanManifestationType.LOTUS_STEPS,
			                4,
			                40
			        ));

			        // The mode set holds only ATTACH and is passed in place of allModes().
			        // isCorpsePaper recognizes this id and SEAL_CORPSE by comparing them directly.
			        register(definitions, manifestation(
			                CONTROL_CORPSE,
		                "control_corpse",
		                95,
		                TalismanGlyphCategory.MANIFESTATION,
		                TalismanGlyphElement.NONE,
		                TalismanGlyphFunction.SPECIAL,
		                EnumSet.of(TalismanUseMode.ATTACH),
		                TalismanManifestationType.CONTROL_CORPSE,
		                1,
		                10
		        ));

	            register(definitions, manifestation(
	                    SEAL_CORPSE,
	                    "seal_corpse",
	                    96,
	                    TalismanGlyphCategory.MANIFESTATION,
	                    TalismanGlyphElement.NONE,
	                    TalismanGlyphFunction.SPECIAL,
	                    EnumSet.of(TalismanUseMode.ATTACH),
	                    TalismanManifestationType.SEAL_CORPSE,
	                    1,
	                    10
	            ));

		        // Slot 97 is the highest atlas index in use, so the contiguity check expects the
		        // next glyph at 98.
		        register(definitions, manifestation(
			                BEAST_STORAGE,
			                "beast_storage",
			                97,
			                TalismanGlyphCategory.MANIFESTATION,
			                TalismanGlyphElement.NONE,
			                TalismanGlyphFunction.SPECIAL,
			                EnumSet.of(TalismanUseMode.ATTACH),
			                TalismanManifestationType.BEAST_STORAGE,
			                1,
		                10
		        ));
	    }

	    /**
	     * Private and empty, so the class is used only through its static members.
	     */
	    private TalismanGlyphCatalog() {}

	    /**
	     * Returns empty for a null id without touching the map, and empty for an unknown id
	     * because get returns null, so callers never receive null.
	     */
	    public static Optional<TalismanGlyphDefinition> find(
	            ResourceLocation id
	    ) {
	        return Optional.ofNullable(
	                id == null ? null : BY_ID.get(id)
	        );
	    }

	    /**
	     * Returns the same unmodifiable list on every call, in registration order rather than
	     * atlas order; mutating calls on it throw UnsupportedOperationException.
	     */
	    public static List<TalismanGlyphDefinition> all() {
	        return ALL;
	    }

		    /**
		     * Starts ON_HURT, LOW_HEALTH, NEARBY_LIVING, CONTACT, DIVINE_SENSE, ANTI_AIR,
		     * MECHANISM, and the manifestation group begins with FIREBALL at slot 6. The evolution
		     * group begins with DAMAGE_X2 at slot 14.
		     */
		    public static List<TalismanGlyphDefinition> drawingOrder() {
		        return DRAWING_ORDER;
		    }

	    /**
	     * Position equals atlasIndex for every element; for example, atlasOrder().get(14) is
	     * DAMAGE_X2.
	     */
	    public static List<TalismanGlyphDefinition> atlasOrder() {
	        return ATLAS_ORDER;
	    }

		    /**
		     * Scans ALL, so results come in registration order. A null mode returns an empty list
		     * instead of being passed to supports, and every call builds a fresh immutable list
		     * with one pass over all definitions.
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
	     * START is treated like null and gives an empty list; as called here, the helpers produce
	     * only TRIGGER, EVOLUTION and MANIFESTATION definitions. Other categories are filtered
	     * from ALL in registration order, so inCategory(TRIGGER) begins ON_HURT, LOW_HEALTH,
	     * NEARBY_LIVING, CONTACT, DIVINE_SENSE.
	     */
	    public static List<TalismanGlyphDefinition> inCategory(
	            TalismanGlyphCategory category
	    ) {
	        if (category == null
	                || category == TalismanGlyphCategory.START) {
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
	     * Makes one pass over the atlas-ordered list per category, which keeps atlas order inside
	     * each group. A definition whose category is none of the three listed is skipped by every
	     * pass.
	     */
	    private static List<TalismanGlyphDefinition> buildDrawingOrder(
	            List<TalismanGlyphDefinition> atlasOrder
	    ) {
	        List<TalismanGlyphDefinition> result =
	                new ArrayList<>(atlasOrder.size());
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
	        // Comparing sizes is enough because each definition has one category and is appended
	        // at most once, so a shortfall can only come from a category outside the three. Thrown
	        // here, the exception fails class initialization.
	        if (result.size() != atlasOrder.size()) {
	            throw new IllegalStateException(
	                    "Every executable talisman glyph must have a "
	                            + "drawing category"
	            );
	        }
	        return List.copyOf(result);
	    }

    /**
     * Fixes category TRIGGER, element NONE, function SPECIAL and complexityCost 1, and wraps the
     * trigger type in a Trigger behavior. The id and the trigger type arrive separately and are
     * not compared here; every call in this class pairs a type with the constant built from that
     * type's glyphId.
     */
    private static TalismanGlyphDefinition trigger(
            ResourceLocation id,
            String path,
            int atlasIndex,
            TalismanTriggerType trigger,
            EnumSet<TalismanUseMode> modes,
            int qiCost
    ) {
        return definition(
                id,
                path,
                atlasIndex,
                TalismanGlyphCategory.TRIGGER,
                TalismanGlyphElement.NONE,
                TalismanGlyphFunction.SPECIAL,
                new TalismanGlyphBehavior.Trigger(trigger),
                modes,
                1,
                qiCost
        );
    }

	    /**
	     * Fixes category EVOLUTION, element NONE, every use mode and complexityCost 2, so only
	     * function and qi cost vary; the behavior is an Evolution wrapping the given type.
	     */
	    private static TalismanGlyphDefinition evolution(
	            ResourceLocation id,
	            String path,
	            int atlasIndex,
	            TalismanGlyphFunction function,
	            TalismanEvolutionType evolution,
	            int qiCost
	    ) {
	        return definition(
	                id,
	                path,
	                atlasIndex,
	                TalismanGlyphCategory.EVOLUTION,
	                TalismanGlyphElement.NONE,
	                function,
	                new TalismanGlyphBehavior.Evolution(evolution),
	                allModes(),
	                2,
	                qiCost
	        );
	    }

    /**
     * Passes everything straight to definition and only wraps the type in a Manifestation
     * behavior. Unlike the other two helpers it lets the caller choose category, element, modes
     * and complexityCost, and the category argument directly sets the drawing group.
     */
    private static TalismanGlyphDefinition manifestation(
            ResourceLocation id,
            String path,
            int atlasIndex,
            TalismanGlyphCategory category,
            TalismanGlyphElement element,
            TalismanGlyphFunction function,
            EnumSet<TalismanUseMode> modes,
            TalismanManifestationType manifestation,
            int complexityCost,
            int qiCost
    ) {
        return definition(
                id,
                path,
                atlasIndex,
                category,
                element,
                function,
                new TalismanGlyphBehavior.Manifestation(manifestation),
                modes,
                complexityCost,
                qiCost
        );
    }

    /**
     * Builder that every helper goes through. It derives the two localization keys and the visual
     * key from path and stores id exactly as given, so path affects only those keys.
     */
    private static TalismanGlyphDefinition definition(
            ResourceLocation id,
            String path,
            int atlasIndex,
            TalismanGlyphCategory category,
            TalismanGlyphElement element,
            TalismanGlyphFunction function,
            TalismanGlyphBehavior behavior,
            EnumSet<TalismanUseMode> modes,
            int complexityCost,
            int qiCost
    ) {
        // With path "on_hurt", the name key is gui.teldavo_cultivation.talisman.glyph.on_hurt
        // and the description key is the same string with ".description" appended.
        String keyBase = "gui.teldavo_cultivation.talisman.glyph." + path;
        // Triggers get a "trigger_" prefix on the visual key: path "on_hurt" gives
        // "trigger_on_hurt", while "fireball" stays "fireball".
        String visualKey =
                category == TalismanGlyphCategory.TRIGGER
                        ? "trigger_" + path
                        : path;

        return new TalismanGlyphDefinition(
                id,
                category,
                element,
                function,
                behavior,
                modes,
                visualKey,
                atlasIndex,
                keyBase,
                keyBase + ".description",
                complexityCost,
                qiCost
        );
    }

    /**
     * EnumSet.allOf builds a new set on each call, so each definition that uses it is handed its
     * own set instance rather than one shared mutable set.
     */
    private static EnumSet<TalismanUseMode> allModes() {
        return EnumSet.allOf(TalismanUseMode.class);
    }

    private static ResourceLocation id(String path) {
        // id("fireball") gives teldavo_cultivation:talisman/glyph/fireball. A path with
        // characters that ResourceLocation rejects throws here during class initialization.
        return ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation",
                "talisman/glyph/" + path
        );
    }

    /**
     * Map.put returns the value previously mapped to the key, so a non-null return means the id
     * was already registered. The exception then aborts class initialization, and the map that put
     * has just overwritten is discarded along with it.
     */
    private static void register(
            Map<ResourceLocation, TalismanGlyphDefinition> definitions,
            TalismanGlyphDefinition definition
    ) {
        if (definitions.put(definition.id(), definition) != null) {
            throw new IllegalStateException(
                    "Duplicate talisman glyph id: "
                            + definition.id()
            );
        }
    }

}
