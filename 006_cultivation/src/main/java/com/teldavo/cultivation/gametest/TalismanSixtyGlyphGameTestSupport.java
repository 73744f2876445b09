/*
 * Static assertions used by game tests to pin down the talisman glyph catalog, its atlas order,
 * the runtime locale files, the packaged card manifest and the card textures, all checked against
 * lists written out in this class rather than read from the catalog. expectedNewGlyphs builds the
 * sixty-row oracle from three path lists of twenty. assertCatalogContract compares that oracle,
 * row by row, with TalismanGlyphCatalog.all() and atlasOrder().
 * assertLocaleTextureAndManifestContract loads the zh_tw, zh_cn and en_us files and checks their
 * keys, then hands the zh_tw object to assertT9CardManifest, which ties each manifest row to an
 * atlas slot, a texture file hash and a region of the attachment atlas PNG. Every check is passed
 * to helper.m_246336_ with a message, while resource read or parse problems surface as
 * IllegalStateException instead.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphBehavior;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCategory;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds no state: every member is static, the lists and sets are unmodifiable, and the private
 * constructor keeps the class from being instantiated.
 */
final class TalismanSixtyGlyphGameTestSupport {
    /**
     * Totals checked against the catalog: 25 legacy plus 60 new plus the 10-entry tail gives the
     * 95 executable glyphs, and 95 plus the number of TalismanUseMode values must equal 98, so the
     * drawing check only passes with three use modes.
     */
    static final int LEGACY_GLYPH_COUNT = 25;
    static final int NEW_GLYPH_COUNT = 60;
    static final int EXECUTABLE_GLYPH_COUNT = 95;
    static final int UNIFIED_DRAWING_COUNT = 98;
    /**
     * Per-category totals across the whole catalog, with legacy and tail glyphs included; 28 + 37
     * + 30 = 95.
     */
    static final int TRIGGER_COUNT = 28;
    static final int MANIFESTATION_COUNT = 37;
    static final int EVOLUTION_COUNT = 30;
    /**
     * Catalog positions 0..24 hold the legacy glyphs, so the sixty new rows start at position 25
     * in both the catalog list and the atlas order.
     */
    private static final int FIRST_NEW_ATLAS_INDEX = LEGACY_GLYPH_COUNT;
    /**
     * Manifest rows map to consecutive atlas slots starting here; with 62 rows they cover slots 23
     * through 84, which is the last two legacy slots plus all sixty new ones.
     */
    private static final int FIRST_T9_CARD_ATLAS_INDEX = 23;
    private static final int T9_CARD_COUNT = 62;
    /**
     * How many of those 62 rows must be marked as sharing a source with a manifestation spell
     * link.
     */
    private static final int T9_SAME_SOURCE_CATALOG_ICON_COUNT = 19;
    /**
     * Geometry of the 256x256 attachment atlas: card slot n sits at x = 64 + (n % 8) * 8 and y =
     * 40 + (n / 8) * 7, so each 7x6 card leaves a one-pixel gap to its right and below.
     */
    private static final int ATTACHMENT_ATLAS_SIZE = 256;
    private static final int ATTACHMENT_GLYPH_ORIGIN_X = 64;
    private static final int ATTACHMENT_GLYPH_ORIGIN_Y = 40;
    private static final int ATTACHMENT_GLYPH_COLUMNS = 8;
    private static final int ATTACHMENT_GLYPH_COLUMN_STRIDE = 8;
    private static final int ATTACHMENT_GLYPH_ROW_STRIDE = 7;
    private static final int GLYPH_CARD_WIDTH = 7;
    private static final int GLYPH_CARD_HEIGHT = 6;
    /**
     * Every runtime locale file must have exactly this many top-level keys.
     */
    private static final int EXPECTED_LOCALE_KEY_COUNT = 16069;
    /**
     * No packaged card texture may have this hash; it is compared against the lowercase hex
     * produced by sha256.
     */
    private static final String PLACEHOLDER_SHA256 =
            "94f9fdcff4da824b73ea204b085ca27b075a11113691f55befff19a095a28c46";
    private static final String T9_MANIFEST_RESOURCE =
            "assets/teldavo_cultivation/talisman/glyph_card_t9_manifest.json";
    private static final String ATTACHMENT_ATLAS_RESOURCE =
            "assets/teldavo_cultivation/textures/gui/talisman/attachment_atlas.png";

    /**
     * An unmodifiable copy of every TalismanUseMode; Set.equals compares contents, so
     * supportedModes() matches it whatever set implementation the catalog uses.
     */
    private static final Set<TalismanUseMode> ALL_MODES =
            Set.copyOf(EnumSet.allOf(TalismanUseMode.class));
    private static final Set<TalismanUseMode> PASSIVE_ONLY =
            Set.of(TalismanUseMode.PASSIVE);
    private static final Set<TalismanUseMode> ATTACH_ONLY =
            Set.of(TalismanUseMode.ATTACH);

    // Independent oracle for trigger, payload, and evolution composition. It
    // contains exact ids rather than being derived from TalismanGlyphCatalog.
    private static final List<String> TRIGGER_PATHS = List.of(
            "melee_strike", "ranged_strike", "successful_guard", "spellcast",
            "vanquish", "low_qi", "afflicted", "ignited",
            "hard_landing", "shield_broken", "left_click_support",
            "nearby_block_break", "hostile_projectile", "boundary_crossing",
            "hostile_gaze", "hostile_spellcast", "nearby_explosion",
            "redstone_falling_edge", "dawn", "nearby_natural_lightning"
    );

    /**
     * Manifestation oracle rows take atlas indices 45..64, in this order.
     */
    private static final List<String> MANIFESTATION_PATHS = List.of(
            "stone_orb", "heaven_drill", "crimson_lotus_domain", "thunder_orb",
            "starfall", "swordmark", "surging_tide", "verdant_seed",
            "water_prison", "frost_wall", "polarity_field", "spellreturn_mirror",
            "flame_step", "blood_spike", "thunderstep", "mirrorwater_clone",
            "frostmirror_aegis", "wooden_dao_soldier", "rejuvenation_altar",
            "five_peaks_seal"
    );

    /**
     * Path part of the ids expected in atlas slots 85 to 94, after the sixty new glyphs; the first
     * of them, blast, is also checked to be an evolution glyph with all modes.
     */
    private static final List<String> POST_SIXTY_ATLAS_TAIL = List.of(
            "talisman/glyph/blast",
            "talisman/glyph/select_teleport",
            "talisman/glyph/bound_teleport",
            "talisman/glyph/sword_ring",
            "talisman/glyph/ink_seal",
            "talisman/glyph/fire_lotus_shield",
            "talisman/glyph/ward_domain",
            "talisman/glyph/wind_blades",
            "talisman/glyph/fire_lotus_protection",
            "talisman/glyph/lotus_steps"
    );

    /**
     * Evolution oracle rows take atlas indices 65..84, in this order.
     */
    private static final List<String> EVOLUTION_PATHS = List.of(
            "area_plus_half", "range_plus_half", "projectile_speed_plus_half",
            "scale_plus_half", "echo", "repel", "lifedrain", "armorbreak",
            "meridian_seal", "barrier_damage_x2", "cleanse", "proliferate",
            "preserve_terrain", "relocate", "ignite", "chill",
            "execute", "knockup", "weakness", "glowing_mark"
    );

    private TalismanSixtyGlyphGameTestSupport() {
    }

    /**
     * Builds the oracle in a fixed order: twenty triggers at indices 25..44, then twenty
     * manifestations at 45..64, then twenty evolutions at 65..84. A row's list index plus 25
     * therefore equals both its expected catalog position and its atlas index.
     */
    static List<ExpectedGlyph> expectedNewGlyphs() {
        List<ExpectedGlyph> result = new ArrayList<>(NEW_GLYPH_COUNT);
        // Trigger rows get a trigger_ prefix on the visual key. The first ten (melee_strike
        // through ignited) are passive only and the other ten are attach only; for example, index
        // 10, hard_landing, gets ATTACH_ONLY at atlas index 35.
        for (int index = 0; index < TRIGGER_PATHS.size(); index++) {
            String path = TRIGGER_PATHS.get(index);
            result.add(new ExpectedGlyph(
                    path,
                    "trigger_" + path,
                    FIRST_NEW_ATLAS_INDEX + index,
                    TalismanGlyphCategory.TRIGGER,
                    index < 10 ? PASSIVE_ONLY : ATTACH_ONLY
            ));
        }
        for (int index = 0; index < MANIFESTATION_PATHS.size(); index++) {
            String path = MANIFESTATION_PATHS.get(index);
            result.add(new ExpectedGlyph(
                    path,
                    path,
                    45 + index,
                    TalismanGlyphCategory.MANIFESTATION,
                    ALL_MODES
            ));
        }
        for (int index = 0; index < EVOLUTION_PATHS.size(); index++) {
            String path = EVOLUTION_PATHS.get(index);
            result.add(new ExpectedGlyph(
                    path,
                    path,
                    65 + index,
                    TalismanGlyphCategory.EVOLUTION,
                    ALL_MODES
            ));
        }
        // The returned list is unmodifiable, and a fresh oracle is built on each call.
        return List.copyOf(result);
    }

    /**
     * Looks up the real catalog definitions for one category's oracle rows, in oracle order.
     * orElseThrow throws if any expected id is missing from the catalog, and START yields an empty
     * list because no oracle row has that category.
     */
    static List<TalismanGlyphDefinition> newDefinitions(TalismanGlyphCategory category) {
        return expectedNewGlyphs().stream()
                .filter(expected -> expected.category() == category)
                .map(expected -> TalismanGlyphCatalog.find(expected.id()).orElseThrow())
                .toList();
    }

    /**
     * Checks run in order: totals, category counts, the first 25 ids, the oracle size, each new
     * row, then the atlas order and its tail.
     */
    static void assertCatalogContract(GameTestHelper helper) {
        List<TalismanGlyphDefinition> catalog = TalismanGlyphCatalog.all();
        List<ExpectedGlyph> expectedNew = expectedNewGlyphs();
        // The second clause depends on TalismanUseMode: 98 − 95 leaves room for exactly three mode
        // values.
        helper.m_246336_(catalog.size() == EXECUTABLE_GLYPH_COUNT
                        && TalismanUseMode.values().length + catalog.size()
                        == UNIFIED_DRAWING_COUNT,
                "v0.1.1502 must expose 95 executable glyphs and 98 drawing entries");
        helper.m_246336_(count(TalismanGlyphCategory.TRIGGER) == TRIGGER_COUNT
                        && count(TalismanGlyphCategory.MANIFESTATION) == MANIFESTATION_COUNT
                        && count(TalismanGlyphCategory.EVOLUTION) == EVOLUTION_COUNT,
                "v0.1.1502 category cardinality must remain 28/37/30");
        // The catalog's own order must start with the legacy publication prefix, which differs
        // from the legacy atlas prefix checked later.
        helper.m_246336_(catalog.subList(0, LEGACY_GLYPH_COUNT).stream()
                        .map(TalismanGlyphDefinition::id).toList()
                        .equals(frozenLegacyPublicationPrefix()),
                "The released 25-glyph publication prefix must not drift");
        helper.m_246336_(expectedNew.size() == NEW_GLYPH_COUNT,
                "The independent v0.1.1462 oracle must contain exactly sixty rows");

        Set<ResourceLocation> ids = new HashSet<>();
        Set<String> visualKeys = new HashSet<>();
        Set<Integer> atlasIndices = new HashSet<>();
        // Oracle row i is compared with catalog position 25 + i, so the new glyphs must be stored
        // in the catalog in oracle order, not merely be present.
        for (int index = 0; index < expectedNew.size(); index++) {
            ExpectedGlyph expected = expectedNew.get(index);
            TalismanGlyphDefinition actual = catalog.get(FIRST_NEW_ATLAS_INDEX + index);
            helper.m_246336_(actual.id().equals(expected.id())
                            && actual.category() == expected.category()
                            && actual.visualKey().equals(expected.visualKey())
                            && actual.atlasIndex() == expected.atlasIndex()
                            && actual.supportedModes().equals(expected.modes()),
                    "v0.1.1462 catalog row drifted at " + index + ": " + actual);
            // Trigger glyphs must also resolve to a TalismanTriggerType; for other categories the
            // second clause is skipped.
            helper.m_246336_(behaviorMatchesCategory(actual)
                            && (actual.category() != TalismanGlyphCategory.TRIGGER
                            || TalismanTriggerType.fromGlyph(actual.id()).isPresent()),
                    "Glyph behavior/trigger mapping drifted for " + actual.id());
            // HashSet.add returns false for a value already seen, so a repeated id, visual key or
            // atlas index among the sixty fails here. Because && short-circuits, the later sets
            // are not filled for that row.
            helper.m_246336_(ids.add(actual.id())
                            && visualKeys.add(actual.visualKey())
                            && atlasIndices.add(actual.atlasIndex()),
                    "New glyph id, visual key, and atlas index must each be unique: "
                            + actual.id());
        }

        List<TalismanGlyphDefinition> atlas = TalismanGlyphCatalog.atlasOrder();
        helper.m_246336_(atlas.size() == EXECUTABLE_GLYPH_COUNT,
                "Atlas order must cover all executable glyphs");
        // Slot i of the atlas order must report atlasIndex i, which rules out gaps and duplicates
        // across all 95 entries.
        for (int index = 0; index < atlas.size(); index++) {
            helper.m_246336_(atlas.get(index).atlasIndex() == index,
                    "Atlas indices must be contiguous at " + index);
        }
        // sixtyEnd is 25 + 60 = 85, the first slot after the new glyphs.
        int sixtyEnd = FIRST_NEW_ATLAS_INDEX + NEW_GLYPH_COUNT;
        helper.m_246336_(atlas.subList(0, LEGACY_GLYPH_COUNT).stream()
                        .map(TalismanGlyphDefinition::id).toList()
                        .equals(frozenLegacyAtlasPrefix())
                        && atlas.subList(FIRST_NEW_ATLAS_INDEX, sixtyEnd).stream()
                        .map(TalismanGlyphDefinition::id).toList()
                        .equals(expectedNew.stream()
                                .map(ExpectedGlyph::id).toList()),
                "Atlas slots 0..24 must remain frozen and 25..84 must match the new oracle");
        // Only the path part of each id is kept, so the tail comparison ignores the namespace.
        List<String> tail = atlas.subList(sixtyEnd, atlas.size()).stream()
                .map(definition -> definition.id().m_135815_())
                .toList();
        // Since atlasOrder has 95 entries, the tail spans slots 85..94 and must equal the ten
        // listed paths, in order.
        helper.m_246336_(tail.equals(POST_SIXTY_ATLAS_TAIL)
                        && atlas.get(sixtyEnd).category()
                        == TalismanGlyphCategory.EVOLUTION
                        && atlas.get(sixtyEnd).visualKey().equals("blast")
                        && atlas.get(sixtyEnd).supportedModes().equals(ALL_MODES),
                "Atlas slots after 84 must be exactly the v0.1.1502 tail: " + tail);
    }

    /**
     * All three locales must share one key set. The keys for the new glyphs must hold non-blank
     * strings in each locale, and then the zh_tw object feeds the card manifest check.
     */
    static void assertLocaleTextureAndManifestContract(GameTestHelper helper) {
        List<ExpectedGlyph> expected = expectedNewGlyphs();
        List<JsonObject> locales = List.of(
                readLocale("zh_tw"),
                readLocale("zh_cn"),
                readLocale("en_us")
        );
        // zh_tw is the reference; comparing every locale, itself included, with both its key set
        // and the fixed count catches missing and extra keys alike.
        Set<String> referenceKeys = locales.get(0).keySet();
        for (JsonObject locale : locales) {
            helper.m_246336_(locale.size() == EXPECTED_LOCALE_KEY_COUNT
                            && locale.keySet().equals(referenceKeys),
                    "All runtime locales must contain the same 16069 keys");
        }

        Set<String> expectedNewKeys = new HashSet<>();
        for (ExpectedGlyph glyph : expected) {
            String base = "gui.teldavo_cultivation.talisman.glyph." + glyph.path();
            expectedNewKeys.add(base);
            expectedNewKeys.add(base + ".card");
            expectedNewKeys.add(base + ".description");
            for (JsonObject locale : locales) {
                assertNonBlankString(helper, locale, base);
                assertNonBlankString(helper, locale, base + ".card");
                assertNonBlankString(helper, locale, base + ".description");
            }
        }
        // Three keys per oracle path means 60 distinct paths give 180; a path repeated across
        // categories would shrink the set and fail here.
        helper.m_246336_(expectedNewKeys.size() == NEW_GLYPH_COUNT * 3,
                "The batch must contribute exactly three distinct locale keys per glyph");

        // The zh_tw display names are what the manifest rows and source file names are compared
        // to.
        assertT9CardManifest(helper, locales.get(0));
    }

    /**
     * Walks the 62 manifest rows in step with atlas slots 23..84. For each row it checks the
     * identity fields, the source file name, the texture hash, the card image format, the
     * catalog-icon relationship and the matching pixels in the attachment atlas, then it checks
     * the totals collected across rows.
     */
    private static void assertT9CardManifest(
            GameTestHelper helper,
            JsonObject zhTwLocale
    ) {
        JsonObject manifest = readJsonResource(T9_MANIFEST_RESOURCE);
        JsonArray entries = manifest.getAsJsonArray("entries");
        helper.m_246336_(entries != null && entries.size() == T9_CARD_COUNT,
                "T9 packaged glyph card manifest must contain exactly 62 rows");
        JsonObject summary = manifest.getAsJsonObject("summary");
        // The summary must be present, report 62 entries and zero remaining placeholders, and set
        // exact_byte_copy to true.
        helper.m_246336_(summary != null
                        && summary.get("entry_count").getAsInt() == T9_CARD_COUNT
                        && summary.get("remaining_temporary_placeholders").getAsInt() == 0
                        && summary.get("exact_byte_copy").getAsBoolean(),
                "T9 packaged manifest summary must prove exact-byte final cards and zero placeholders");

        List<TalismanGlyphDefinition> atlasOrder =
                TalismanGlyphCatalog.atlasOrder();
        // sourceHashes collects each card's hash so that two slots sharing one texture are
        // detected; sameSourceCount tallies the rows that have a manifestation spell link.
        Set<String> sourceHashes = new HashSet<>();
        int sameSourceCount = 0;
        BufferedImage attachmentAtlas = readPng(ATTACHMENT_ATLAS_RESOURCE);
        helper.m_246336_(attachmentAtlas.getWidth() == ATTACHMENT_ATLAS_SIZE
                        && attachmentAtlas.getHeight() == ATTACHMENT_ATLAS_SIZE,
                "Talisman attachment atlas must remain exactly 256x256");
        for (int rowIndex = 0; rowIndex < entries.size(); rowIndex++) {
            JsonObject row = entries.get(rowIndex).getAsJsonObject();
            // Row 0 maps to slot 23 and row 61 maps to slot 84.
            int atlasIndex = FIRST_T9_CARD_ATLAS_INDEX + rowIndex;
            TalismanGlyphDefinition definition =
                    atlasOrder.get(atlasIndex);
            // Keeps the text after the last slash of the id path; for example,
            // talisman/glyph/stone_orb gives stone_orb. A path without a slash is used whole.
            String registryName = definition.id().m_135815_().substring(
                    definition.id().m_135815_().lastIndexOf('/') + 1
            );
            // Category names are compared in lower case, so MANIFESTATION is compared as
            // manifestation.
            String expectedCategory =
                    definition.category().name().toLowerCase(Locale.ROOT);
            String localeKey =
                    "gui.teldavo_cultivation.talisman.glyph." + registryName;
            // The zh_tw string for this glyph's base key; the same value is checked against the
            // row's display name and its source file name.
            String displayName = zhTwLocale.get(localeKey).getAsString();
            helper.m_246336_(row.get("atlas_index").getAsInt() == atlasIndex
                            && row.get("registry_name").getAsString()
                            .equals(registryName)
                            && row.get("registry_id").getAsString()
                            .equals(definition.id().toString())
                            && row.get("visual_key").getAsString()
                            .equals(definition.visualKey())
                            && row.get("category").getAsString()
                            .equals(expectedCategory)
                            && row.get("display_name_zh_tw").getAsString()
                            .equals(displayName),
                    "T9 packaged card identity drifted at atlas slot "
                            + atlasIndex);
            String sourceFilename =
                    row.get("source_filename").getAsString();
            // The first underscore splits the name. Everything before it must be a single code
            // point, so a one-character prefix outside the Basic Multilingual Plane still counts
            // as one, and everything after it must be the display name plus .png. For example,
            // with display name Foo, A_Foo.png passes and AB_Foo.png fails.
            int underscore = sourceFilename.indexOf('_');
            helper.m_246336_(underscore > 0
                            && sourceFilename.substring(0, underscore)
                            .codePointCount(0, underscore) == 1
                            && sourceFilename.substring(underscore + 1)
                            .equals(displayName + ".png"),
                    "T9 source filename must be <one character>_<zh_tw display name>.png: "
                            + sourceFilename);

            // The texture is loaded by visual key, not registry name, so for the new trigger rows
            // the file name carries the trigger_ prefix.
            String resource =
                    "assets/teldavo_cultivation/textures/gui/talisman/glyph/"
                            + definition.visualKey() + ".png";
            byte[] texture = readResource(resource);
            String textureHash = sha256(texture);
            // The file's hash must equal the manifest's source_sha256, differ from the placeholder
            // hash, and not have been seen in an earlier row.
            helper.m_246336_(textureHash.equals(row.get("source_sha256")
                                    .getAsString())
                            && !textureHash.equals(PLACEHOLDER_SHA256)
                            && sourceHashes.add(textureHash),
                    "T9 card must be unique, exact-byte sourced, and non-placeholder: "
                            + definition.visualKey());
            // The same bytes that were hashed are decoded, so the image checked is exactly the
            // file whose hash matched.
            BufferedImage card = readPng(texture, definition.visualKey());
            // Requires a 7x6 image with three colour components, 24 bits per pixel and no alpha
            // channel.
            helper.m_246336_(card.getWidth() == GLYPH_CARD_WIDTH
                            && card.getHeight() == GLYPH_CARD_HEIGHT
                            && !card.getColorModel().hasAlpha()
                            && card.getColorModel().getNumColorComponents() == 3
                            && card.getColorModel().getPixelSize() == 24,
                    "T9 card must remain an exact 7x6 24-bit RGB PNG: "
                            + definition.visualKey());
            // A glyph that has an entry in TalismanManifestationSpellLinks must be marked
            // t3_same_source; any other glyph must be marked independent_card.
            boolean sameSource = TalismanManifestationSpellLinks
                    .find(definition.id())
                    .isPresent();
            String expectedRelationship = sameSource
                    ? "t3_same_source" : "independent_card";
            helper.m_246336_(row.get("catalog_icon_relationship").getAsString()
                            .equals(expectedRelationship),
                    "T3 catalog-icon relationship drifted for " + definition.id());
            if (sameSource) {
                sameSourceCount++;
            }

            // Worked example: slot 23 gives x = 64 + 7 * 8 = 120 and y = 40 + 2 * 7 = 54; slot 84
            // gives x = 64 + 4 * 8 = 96 and y = 40 + 10 * 7 = 110.
            int atlasX = ATTACHMENT_GLYPH_ORIGIN_X
                    + atlasIndex % ATTACHMENT_GLYPH_COLUMNS
                    * ATTACHMENT_GLYPH_COLUMN_STRIDE;
            int atlasY = ATTACHMENT_GLYPH_ORIGIN_Y
                    + atlasIndex / ATTACHMENT_GLYPH_COLUMNS
                    * ATTACHMENT_GLYPH_ROW_STRIDE;
            // getRGB returns packed ARGB, and because the card has no alpha its pixels read as
            // fully opaque. The atlas pixel must therefore be opaque as well and have the same
            // colour.
            for (int y = 0; y < GLYPH_CARD_HEIGHT; y++) {
                for (int x = 0; x < GLYPH_CARD_WIDTH; x++) {
                    helper.m_246336_(attachmentAtlas.getRGB(atlasX + x, atlasY + y)
                                    == card.getRGB(x, y),
                            "Attachment atlas pixel drifted for " + definition.visualKey()
                                    + " at " + x + "," + y);
                }
            }
        }
        // 62 distinct hashes means no two rows shared a texture.
        helper.m_246336_(sourceHashes.size() == T9_CARD_COUNT
                        && sameSourceCount == T9_SAME_SOURCE_CATALOG_ICON_COUNT,
                "T9 must retain 62 unique cards and 19 T3 same-source catalog icons");
    }

    /**
     * Checks that the behavior object's type matches the category. A START glyph never passes, and
     * the switch covers the four categories with no default.
     */
    private static boolean behaviorMatchesCategory(TalismanGlyphDefinition definition) {
        return switch (definition.category()) {
            case START -> false;
            case TRIGGER -> definition.behavior() instanceof TalismanGlyphBehavior.Trigger;
            case MANIFESTATION -> definition.behavior() instanceof TalismanGlyphBehavior.Manifestation;
            case EVOLUTION -> definition.behavior() instanceof TalismanGlyphBehavior.Evolution;
        };
    }

    /**
     * Counts across the whole catalog, not just the new rows, so legacy and tail glyphs are
     * included.
     */
    private static long count(TalismanGlyphCategory category) {
        return TalismanGlyphCatalog.all().stream()
                .filter(definition -> definition.category() == category)
                .count();
    }

    /**
     * Expected order of the first 25 entries of TalismanGlyphCatalog.all().
     */
    private static List<ResourceLocation> frozenLegacyPublicationPrefix() {
        return List.of(
                TalismanGlyphCatalog.ON_HURT,
                TalismanGlyphCatalog.LOW_HEALTH,
                TalismanGlyphCatalog.NEARBY_LIVING,
                TalismanGlyphCatalog.CONTACT,
                TalismanGlyphCatalog.FIREBALL,
                TalismanGlyphCatalog.EXPLOSION,
                TalismanGlyphCatalog.DAMAGE_X2,
                TalismanGlyphCatalog.DESTRUCTION_X2,
                TalismanGlyphCatalog.SPLIT,
                TalismanGlyphCatalog.DIVINE_SENSE,
                TalismanGlyphCatalog.ANTI_AIR,
                TalismanGlyphCatalog.LIGHTNING_ARC,
                TalismanGlyphCatalog.LIGHTNING_STRIKE,
                TalismanGlyphCatalog.ICE_SWORD,
                TalismanGlyphCatalog.REGENERATION,
                TalismanGlyphCatalog.SWIFTNESS,
                TalismanGlyphCatalog.POISON,
                TalismanGlyphCatalog.DELAY,
                TalismanGlyphCatalog.HOMING,
                TalismanGlyphCatalog.PIERCE_PLUS_ONE,
                TalismanGlyphCatalog.POTENCY_PLUS_ONE,
                TalismanGlyphCatalog.DURATION_X2,
                TalismanGlyphCatalog.PULL,
                TalismanGlyphCatalog.MECHANISM,
                TalismanGlyphCatalog.TAMPER
        );
    }

    /**
     * Expected order of atlas slots 0..24. It holds the same 25 glyphs as the publication prefix,
     * arranged differently; for example, DIVINE_SENSE and ANTI_AIR move up to slots 4 and 5.
     */
    private static List<ResourceLocation> frozenLegacyAtlasPrefix() {
        return List.of(
                TalismanGlyphCatalog.ON_HURT,
                TalismanGlyphCatalog.LOW_HEALTH,
                TalismanGlyphCatalog.NEARBY_LIVING,
                TalismanGlyphCatalog.CONTACT,
                TalismanGlyphCatalog.DIVINE_SENSE,
                TalismanGlyphCatalog.ANTI_AIR,
                TalismanGlyphCatalog.FIREBALL,
                TalismanGlyphCatalog.EXPLOSION,
                TalismanGlyphCatalog.LIGHTNING_ARC,
                TalismanGlyphCatalog.LIGHTNING_STRIKE,
                TalismanGlyphCatalog.ICE_SWORD,
                TalismanGlyphCatalog.REGENERATION,
                TalismanGlyphCatalog.SWIFTNESS,
                TalismanGlyphCatalog.POISON,
                TalismanGlyphCatalog.DAMAGE_X2,
                TalismanGlyphCatalog.DESTRUCTION_X2,
                TalismanGlyphCatalog.SPLIT,
                TalismanGlyphCatalog.DELAY,
                TalismanGlyphCatalog.HOMING,
                TalismanGlyphCatalog.PIERCE_PLUS_ONE,
                TalismanGlyphCatalog.POTENCY_PLUS_ONE,
                TalismanGlyphCatalog.DURATION_X2,
                TalismanGlyphCatalog.PULL,
                TalismanGlyphCatalog.MECHANISM,
                TalismanGlyphCatalog.TAMPER
        );
    }

    /**
     * Builds teldavo_cultivation:talisman/glyph/<path>.
     */
    private static ResourceLocation id(String path) {
        // Used only by ExpectedGlyph.id(), so every oracle id shares this namespace and prefix.
        return ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "talisman/glyph/" + path);
    }

    /**
     * Reads the whole file first, then parses it as UTF-8; a JSON document whose root is not an
     * object is rejected rather than returned.
     */
    private static JsonObject readLocale(String locale) {
        byte[] bytes = readResource("assets/teldavo_cultivation/lang/" + locale + ".json");
        try (Reader reader = new InputStreamReader(
                new ByteArrayInputStream(bytes),
                StandardCharsets.UTF_8
        )) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (!parsed.isJsonObject()) {
                throw new IllegalStateException("Locale is not an object");
            }
            return parsed.getAsJsonObject();
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot parse locale " + locale, exception);
        }
    }

    /**
     * Passes only when the key exists and holds a JSON string with at least one non-whitespace
     * character; a number, object or JSON null fails.
     */
    private static void assertNonBlankString(
            GameTestHelper helper,
            JsonObject locale,
            String key
    ) {
        JsonElement value = locale.get(key);
        helper.m_246336_(value != null
                        && value.isJsonPrimitive()
                        && value.getAsJsonPrimitive().isString()
                        && !value.getAsString().isBlank(),
                "Missing or blank talisman locale key: " + key);
    }

    /**
     * Same read-then-parse steps as readLocale, with the resource path in the error messages.
     */
    private static JsonObject readJsonResource(String path) {
        byte[] bytes = readResource(path);
        try (Reader reader = new InputStreamReader(
                new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (!parsed.isJsonObject()) {
                throw new IllegalStateException("JSON resource is not an object: " + path);
            }
            return parsed.getAsJsonObject();
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot parse JSON resource: " + path, exception);
        }
    }

    private static BufferedImage readPng(String path) {
        return readPng(readResource(path), path);
    }

    /**
     * ImageIO.read returns null when no installed reader recognises the bytes, and that case is
     * turned into an exception here; context only labels the messages.
     */
    private static BufferedImage readPng(byte[] bytes, String context) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) {
                throw new IllegalStateException("Resource is not a PNG: " + context);
            }
            return image;
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot decode PNG resource: " + context, exception);
        }
    }

    /**
     * Resolves the path against this class's class loader, so the path has no leading slash. The
     * stream is closed by try-with-resources, and the whole content is returned.
     */
    private static byte[] readResource(String path) {
        ClassLoader loader = TalismanSixtyGlyphGameTestSupport.class.getClassLoader();
        try (InputStream stream = loader.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Missing resource: " + path);
            }
            return stream.readAllBytes();
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read resource: " + path, exception);
        }
    }

    /**
     * Returns the digest as 64 lowercase hex characters, which is the form PLACEHOLDER_SHA256 and
     * the manifest hashes are compared in.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * One oracle row. The id is always derived from path under the teldavo_cultivation namespace
     * and the talisman/glyph/ prefix.
     */
    record ExpectedGlyph(
            String path,
            String visualKey,
            int atlasIndex,
            TalismanGlyphCategory category,
            Set<TalismanUseMode> modes
    ) {
        /**
         * Built on each call from path, so two rows with the same path give equal ids.
         */
        ResourceLocation id() {
            return TalismanSixtyGlyphGameTestSupport.id(path);
        }
    }
}
