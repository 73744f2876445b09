/*
 * Checks the talisman glyph catalog, locale files, packaged card manifest and attachment atlas
 * against a hand-written expectation built here rather than read from the catalog.
 * expectedNewGlyphs turns three fixed path lists into sixty ExpectedGlyph rows with computed atlas
 * slots. assertCatalogContract compares those rows with TalismanGlyphCatalog.all() and
 * atlasOrder(). assertLocaleTextureAndManifestContract reads the zh_tw, zh_cn and en_us locale
 * JSON, then hands the zh_tw object to assertT9CardManifest, which ties each manifest row to an
 * atlas slot, a texture hash, a card image and its pixels in the attachment atlas. Every check
 * passes a condition and a message to helper.m_246336_, while resource read failures throw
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
 * Independent talisman glyph oracle and resource checks for game tests.
 *
 * <p>The expected glyph matrix is duplicated here instead of read from the
 * production catalog, so that a catalog drift cannot validate itself.</p>
 */
final class TalismanSixtyGlyphGameTestSupport {
    /**
     * The first 25 catalog rows and atlas slots are legacy glyphs, so the sixty new rows start at
     * index 25 in both orders.
     */
    static final int LEGACY_GLYPH_COUNT = 25;
    static final int NEW_GLYPH_COUNT = 60;
    static final int EXECUTABLE_GLYPH_COUNT = LEGACY_GLYPH_COUNT + NEW_GLYPH_COUNT;
    /**
     * Counts drawing entries as use modes plus executable glyphs, so the catalog check needs 3 use
     * modes beside 85 glyphs to reach 88.
     */
    static final int UNIFIED_DRAWING_COUNT = 88;
    /**
     * These per-category totals cover the whole catalog: 28 + 28 + 29 = 85 matches
     * EXECUTABLE_GLYPH_COUNT. Each path list below supplies 20 of them, leaving 8, 8 and 9 to the
     * legacy rows.
     */
    static final int TRIGGER_COUNT = 28;
    static final int MANIFESTATION_COUNT = 28;
    static final int EVOLUTION_COUNT = 29;
    private static final int FIRST_NEW_ATLAS_INDEX = LEGACY_GLYPH_COUNT;
    /**
     * Manifest rows start at atlas slot 23, so its 62 rows cover slots 23 through 84: the last two
     * legacy slots plus all sixty new glyphs.
     */
    private static final int FIRST_T9_CARD_ATLAS_INDEX = 23;
    private static final int T9_CARD_COUNT = 62;
    /**
     * Number of manifest rows whose glyph has a TalismanManifestationSpellLinks entry and so must
     * be tagged t3_same_source.
     */
    private static final int T9_SAME_SOURCE_CATALOG_ICON_COUNT = 19;
    /**
     * In the attachment glyph grid, slot i sits at column i % 8 and row i / 8, offset from (64,
     * 40) by 8 pixels per column and 7 per row. Each 7x6 card therefore leaves a one-pixel gap on
     * its right and bottom.
     */
    private static final int ATTACHMENT_ATLAS_SIZE = 256;
    private static final int ATTACHMENT_GLYPH_ORIGIN_X = 64;
    private static final int ATTACHMENT_GLYPH_ORIGIN_Y = 40;
    private static final int ATTACHMENT_GLYPH_COLUMNS = 8;
    private static final int ATTACHMENT_GLYPH_COLUMN_STRIDE = 8;
    private static final int ATTACHMENT_GLYPH_ROW_STRIDE = 7;
    /**
     * Exact card size required of each texture; it is also the block compared inside the
     * attachment atlas.
     */
    private static final int GLYPH_CARD_WIDTH = 7;
    private static final int GLYPH_CARD_HEIGHT = 6;
    /**
     * Every locale must have exactly this many keys, and all three must share one key set.
     */
    private static final int EXPECTED_LOCALE_KEY_COUNT = 6027;
    /**
     * Hash that a card texture must never have; it is compared as lowercase hex against sha256
     * output.
     */
    private static final String PLACEHOLDER_SHA256 =
        "94f9fdcff4da824b73ea204b085ca27b075a11113691f55befff19a095a28c46";
    private static final String T9_MANIFEST_RESOURCE =
        "assets/teldavo_cultivation/talisman/glyph_card_t9_manifest.json";
    private static final String ATTACHMENT_ATLAS_RESOURCE =
        "assets/teldavo_cultivation/textures/gui/talisman/attachment_atlas.png";

    /**
     * Immutable copy of every use mode. Set equality compares contents, so it matches a catalog
     * set of any implementation.
     */
    private static final Set<TalismanUseMode> ALL_MODES =
        Set.copyOf(EnumSet.allOf(TalismanUseMode.class));
    private static final Set<TalismanUseMode> PASSIVE_ONLY =
        Set.of(TalismanUseMode.PASSIVE);
    private static final Set<TalismanUseMode> ATTACH_ONLY =
        Set.of(TalismanUseMode.ATTACH);

    /**
     * Order matters here. List position fixes each trigger's atlas slot, and the first ten
     * (melee_strike through shield_broken) are passive-only while the other ten are attach-only.
     */
    private static final List<String> TRIGGER_PATHS = List.of(
        "melee_strike", "ranged_strike", "successful_guard", "spellcast", "vanquish",
        "low_qi", "afflicted", "ignited", "hard_landing", "shield_broken",
        "left_click_support", "nearby_block_break", "hostile_projectile", "boundary_crossing",
        "hostile_gaze", "hostile_spellcast", "nearby_explosion", "redstone_falling_edge",
        "dawn", "nearby_natural_lightning"
    );
    /**
     * Twenty manifestation paths, in atlas order directly after the triggers; each path doubles as
     * its visual key.
     */
    private static final List<String> MANIFESTATION_PATHS = List.of(
        "stone_orb", "heaven_drill", "crimson_lotus_domain", "thunder_orb", "starfall",
        "swordmark", "surging_tide", "verdant_seed", "water_prison", "frost_wall",
        "polarity_field", "spellreturn_mirror", "flame_step", "blood_spike", "thunderstep",
        "mirrorwater_clone", "frostmirror_aegis", "wooden_dao_soldier", "rejuvenation_altar",
        "five_peaks_seal"
    );
    /**
     * Twenty evolution paths, in atlas order after the manifestations; each also uses its path as
     * visual key.
     */
    private static final List<String> EVOLUTION_PATHS = List.of(
        "area_plus_half", "range_plus_half", "projectile_speed_plus_half", "scale_plus_half",
        "echo", "repel", "lifedrain", "armorbreak", "meridian_seal", "barrier_damage_x2",
        "cleanse", "proliferate", "preserve_terrain", "relocate", "ignite", "chill",
        "execute", "knockup", "weakness", "glowing_mark"
    );

    private TalismanSixtyGlyphGameTestSupport() {
    }

    /**
     * Builds the sixty expected rows in trigger, manifestation, evolution order, with consecutive
     * atlas slots 25 to 84. For example, low_qi at trigger index 5 gets slot 25 + 5 = 30 and
     * PASSIVE_ONLY, stone_orb gets 25 + 20 = 45, and area_plus_half gets 25 + 20 + 20 = 65.
     */
    static List<ExpectedGlyph> expectedNewGlyphs() {
        List<ExpectedGlyph> result = new ArrayList<>(NEW_GLYPH_COUNT);
        for (int index = 0; index < TRIGGER_PATHS.size(); index++) {
            String path = TRIGGER_PATHS.get(index);
            // Trigger visual keys carry a trigger_ prefix, unlike the other two categories.
            result.add(new ExpectedGlyph(
                path, "trigger_" + path, FIRST_NEW_ATLAS_INDEX + index,
                TalismanGlyphCategory.TRIGGER, index < 10 ? PASSIVE_ONLY : ATTACH_ONLY));
        }
        for (int index = 0; index < MANIFESTATION_PATHS.size(); index++) {
            String path = MANIFESTATION_PATHS.get(index);
            result.add(new ExpectedGlyph(
                path, path, FIRST_NEW_ATLAS_INDEX + TRIGGER_PATHS.size() + index,
                TalismanGlyphCategory.MANIFESTATION, ALL_MODES));
        }
        for (int index = 0; index < EVOLUTION_PATHS.size(); index++) {
            String path = EVOLUTION_PATHS.get(index);
            result.add(new ExpectedGlyph(
                path, path, FIRST_NEW_ATLAS_INDEX + TRIGGER_PATHS.size() + MANIFESTATION_PATHS.size() + index,
                TalismanGlyphCategory.EVOLUTION, ALL_MODES));
        }
        // Returns an unmodifiable copy, so callers cannot alter the expectation.
        return List.copyOf(result);
    }

    /**
     * Looks up the catalog definition of each expected new glyph in the given category, in oracle
     * order. A missing id throws NoSuchElementException from orElseThrow, and START yields an
     * empty list because no oracle row uses it.
     */
    static List<TalismanGlyphDefinition> newDefinitions(TalismanGlyphCategory category) {
        return expectedNewGlyphs().stream()
            .filter(expected -> expected.category() == category)
            .map(expected -> TalismanGlyphCatalog.find(expected.id()).orElseThrow())
            .toList();
    }

    /**
     * Compares the catalog with the oracle in two orders. In publication order from all(), new row
     * i must sit at position 25 + i. In atlas order from atlasOrder(), slot numbers must equal
     * list positions.
     */
    static void assertCatalogContract(GameTestHelper helper) {
        List<TalismanGlyphDefinition> catalog = TalismanGlyphCatalog.all();
        List<ExpectedGlyph> expectedNew = expectedNewGlyphs();
        // Because the catalog must hold 85 glyphs, the second clause only holds when
        // TalismanUseMode has exactly three constants.
        helper.m_246336_(catalog.size() == EXECUTABLE_GLYPH_COUNT
            && TalismanUseMode.values().length + catalog.size() == UNIFIED_DRAWING_COUNT,
            "v0.1.1462 must expose 85 executable glyphs and 88 drawing entries");
        helper.m_246336_(count(TalismanGlyphCategory.TRIGGER) == TRIGGER_COUNT
            && count(TalismanGlyphCategory.MANIFESTATION) == MANIFESTATION_COUNT
            && count(TalismanGlyphCategory.EVOLUTION) == EVOLUTION_COUNT,
            "v0.1.1462 category cardinality must remain 28/28/29");
        // The legacy prefix is compared as an ordered id list, so reordering any of the first 25
        // rows fails, not only removing one.
        helper.m_246336_(catalog.subList(0, LEGACY_GLYPH_COUNT).stream()
                .map(TalismanGlyphDefinition::id).toList()
            .equals(frozenLegacyPublicationPrefix()),
            "The released 25-glyph publication prefix must not drift");
        helper.m_246336_(expectedNew.size() == NEW_GLYPH_COUNT,
            "The independent v0.1.1462 oracle must contain exactly sixty rows");

        // These sets collect values across the sixty new rows. Set.add returns false on a repeat,
        // which fails the uniqueness check below.
        Set<ResourceLocation> ids = new HashSet<>();
        Set<String> visualKeys = new HashSet<>();
        Set<Integer> atlasIndices = new HashSet<>();
        for (int index = 0; index < expectedNew.size(); index++) {
            ExpectedGlyph expected = expectedNew.get(index);
            // Publication position is 25 + index, which equals the oracle's atlas slot, so new
            // rows must appear in the same order in both lists.
            TalismanGlyphDefinition actual = catalog.get(FIRST_NEW_ATLAS_INDEX + index);
            helper.m_246336_(actual.id().equals(expected.id())
                    && actual.category() == expected.category()
                    && actual.visualKey().equals(expected.visualKey())
                    && actual.atlasIndex() == expected.atlasIndex()
                    && actual.supportedModes().equals(expected.modes()),
                "v0.1.1462 catalog row drifted at " + index + ": " + actual);
            // Each new row must carry the behavior subtype for its category, and each trigger must
            // also resolve through TalismanTriggerType.fromGlyph.
            helper.m_246336_(behaviorMatchesCategory(actual)
                    && (actual.category() != TalismanGlyphCategory.TRIGGER
                    || TalismanTriggerType.fromGlyph(actual.id()).isPresent()),
                "Glyph behavior/trigger mapping drifted for " + actual.id());
            helper.m_246336_(ids.add(actual.id())
                    && visualKeys.add(actual.visualKey())
                    && atlasIndices.add(actual.atlasIndex()),
                "New glyph id, visual key, and atlas index must each be unique: " + actual.id());
        }

        List<TalismanGlyphDefinition> atlas = TalismanGlyphCatalog.atlasOrder();
        helper.m_246336_(atlas.size() == EXECUTABLE_GLYPH_COUNT,
            "Atlas order must cover all executable glyphs");
        // Slot numbers must equal list positions, so the 85 slots run 0..84 with no gap or repeat.
        for (int index = 0; index < atlas.size(); index++) {
            helper.m_246336_(atlas.get(index).atlasIndex() == index,
                "Atlas indices must be contiguous at " + index);
        }
        // Legacy atlas slots follow a different order from publication. FIREBALL, for instance, is
        // fifth in publication but occupies atlas slot 6, after DIVINE_SENSE and ANTI_AIR.
        helper.m_246336_(atlas.subList(0, LEGACY_GLYPH_COUNT).stream()
                .map(TalismanGlyphDefinition::id).toList()
            .equals(frozenLegacyAtlasPrefix())
            && atlas.subList(LEGACY_GLYPH_COUNT, atlas.size()).stream()
                .map(TalismanGlyphDefinition::id).toList()
            .equals(expectedNew.stream().map(ExpectedGlyph::id).toList()),
            "Atlas slots 0..24 must remain frozen and 25..84 must match the new oracle");
    }

    /**
     * Checks that the three locale files agree on their key set and that every new glyph has
     * non-blank name, card and description strings in each file. It then checks the packaged card
     * manifest against zh_tw names.
     */
    static void assertLocaleTextureAndManifestContract(GameTestHelper helper) {
        List<ExpectedGlyph> expected = expectedNewGlyphs();
        List<JsonObject> locales = List.of(
            readLocale("zh_tw"), readLocale("zh_cn"), readLocale("en_us"));
        // zh_tw is the reference. Comparing every locale, itself included, with this key set and
        // the fixed count catches a key that only one file adds or drops.
        Set<String> referenceKeys = locales.get(0).keySet();
        for (JsonObject locale : locales) {
            helper.m_246336_(locale.size() == EXPECTED_LOCALE_KEY_COUNT
                    && locale.keySet().equals(referenceKeys),
                "All runtime locales must contain the same 6027 keys");
        }

        // Three keys per glyph: for low_qi, gui.teldavo_cultivation.talisman.glyph.low_qi plus its
        // .card and .description variants.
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
        // Requires 60 * 3 = 180 distinct keys; a repeated path in the oracle lists would collapse
        // keys and fail here.
        helper.m_246336_(expectedNewKeys.size() == NEW_GLYPH_COUNT * 3,
            "The batch must contribute exactly three distinct locale keys per glyph");

        // List index 0 is zh_tw, whose display names the manifest rows must match.
        assertT9CardManifest(helper, locales.get(0));
    }

    /**
     * Walks the manifest rows in order, with row r describing atlas slot 23 + r. For each row it
     * checks the identity fields against the catalog, the source filename, the hash and format of
     * the packaged card texture, the T3 relationship tag and the card's pixels inside the
     * attachment atlas.
     */
    private static void assertT9CardManifest(GameTestHelper helper, JsonObject zhTwLocale) {
        JsonObject manifest = readJsonResource(T9_MANIFEST_RESOURCE);
        JsonArray entries = manifest.getAsJsonArray("entries");
        helper.m_246336_(entries != null && entries.size() == T9_CARD_COUNT,
            "T9 packaged glyph card manifest must contain exactly 62 rows");
        // The summary must agree with the row count, report no remaining placeholders and declare
        // an exact byte copy.
        JsonObject summary = manifest.getAsJsonObject("summary");
        helper.m_246336_(summary != null
                && summary.get("entry_count").getAsInt() == T9_CARD_COUNT
                && summary.get("remaining_temporary_placeholders").getAsInt() == 0
                && summary.get("exact_byte_copy").getAsBoolean(),
            "T9 packaged manifest summary must prove exact-byte final cards and zero placeholders");

        List<TalismanGlyphDefinition> atlasOrder = TalismanGlyphCatalog.atlasOrder();
        // Each card hash must be new to this set, so two rows sharing one texture fail. The final
        // check also needs 62 entries here.
        Set<String> sourceHashes = new HashSet<>();
        int sameSourceCount = 0;
        // The atlas is decoded once and size-checked before the loop compares card pixels against
        // it.
        BufferedImage attachmentAtlas = readPng(ATTACHMENT_ATLAS_RESOURCE);
        helper.m_246336_(attachmentAtlas.getWidth() == ATTACHMENT_ATLAS_SIZE
                && attachmentAtlas.getHeight() == ATTACHMENT_ATLAS_SIZE,
            "Talisman attachment atlas must remain exactly 256x256");
        for (int rowIndex = 0; rowIndex < entries.size(); rowIndex++) {
            JsonObject row = entries.get(rowIndex).getAsJsonObject();
            // Row 0 maps to legacy slot 23, and row 2 maps to slot 25, the first new trigger,
            // melee_strike.
            int atlasIndex = FIRST_T9_CARD_ATLAS_INDEX + rowIndex;
            TalismanGlyphDefinition definition = atlasOrder.get(atlasIndex);
            // Takes the id path after its last slash, turning talisman/glyph/low_qi into low_qi,
            // which is also the locale key suffix.
            String registryName = definition.id().m_135815_().substring(
                definition.id().m_135815_().lastIndexOf('/') + 1);
            // Manifest categories are lower-case enum names such as trigger; Locale.ROOT keeps the
            // case mapping independent of the default locale.
            String expectedCategory = definition.category().name().toLowerCase(Locale.ROOT);
            String localeKey = "gui.teldavo_cultivation.talisman.glyph." + registryName;
            String displayName = zhTwLocale.get(localeKey).getAsString();
            helper.m_246336_(row.get("atlas_index").getAsInt() == atlasIndex
                    && row.get("registry_name").getAsString().equals(registryName)
                    && row.get("registry_id").getAsString().equals(definition.id().toString())
                    && row.get("visual_key").getAsString().equals(definition.visualKey())
                    && row.get("category").getAsString().equals(expectedCategory)
                    && row.get("display_name_zh_tw").getAsString().equals(displayName),
                "T9 packaged card identity drifted at atlas slot " + atlasIndex);
            String sourceFilename = row.get("source_filename").getAsString();
            // The first underscore splits the name. Before it there must be exactly one code
            // point, which may be two chars for a supplementary character. After it must come the
            // zh_tw display name plus .png. The test underscore > 0 rejects a missing or leading
            // underscore.
            int underscore = sourceFilename.indexOf('_');
            helper.m_246336_(underscore > 0
                    && sourceFilename.substring(0, underscore)
                        .codePointCount(0, underscore) == 1
                    && sourceFilename.substring(underscore + 1).equals(displayName + ".png"),
                "T9 source filename must be <one character>_<zh_tw display name>.png: "
                    + sourceFilename);
            String resource = "assets/teldavo_cultivation/textures/gui/talisman/glyph/"
                + definition.visualKey() + ".png";
            // The hash covers the raw packaged bytes, so re-encoding a visually identical image
            // changes it and fails the comparison with source_sha256.
            byte[] texture = readResource(resource);
            String textureHash = sha256(texture);
            helper.m_246336_(textureHash.equals(row.get("source_sha256").getAsString())
                    && !textureHash.equals(PLACEHOLDER_SHA256)
                    && sourceHashes.add(textureHash),
                "T9 card must be unique, exact-byte sourced, and non-placeholder: "
                    + definition.visualKey());
            // Decodes the same bytes that were hashed, so the format and pixel checks apply to
            // exactly the hashed file.
            BufferedImage card = readPng(texture, definition.visualKey());
            // Requires a 7x6 image with three colour components, 24 bits per pixel and no alpha
            // channel.
            helper.m_246336_(card.getWidth() == GLYPH_CARD_WIDTH
                    && card.getHeight() == GLYPH_CARD_HEIGHT
                    && !card.getColorModel().hasAlpha()
                    && card.getColorModel().getNumColorComponents() == 3
                    && card.getColorModel().getPixelSize() == 24,
                "T9 card must remain an exact 7x6 24-bit RGB PNG: " + definition.visualKey());
            // Glyphs with a manifestation spell link must be tagged t3_same_source, and every
            // other row must say independent_card.
            boolean sameSource = TalismanManifestationSpellLinks.find(definition.id()).isPresent();
            String expectedRelationship = sameSource
                ? "t3_same_source" : "independent_card";
            helper.m_246336_(row.get("catalog_icon_relationship").getAsString()
                    .equals(expectedRelationship),
                "T3 catalog-icon relationship drifted for " + definition.id());
            if (sameSource) {
                sameSourceCount++;
            }
            // Worked example: slot 23 is column 7, row 2, so its card starts at (64 + 56, 40 + 14)
            // = (120, 54). Slot 84 is column 4, row 10, so it starts at (96, 110).
            int atlasX = ATTACHMENT_GLYPH_ORIGIN_X
                + (atlasIndex % ATTACHMENT_GLYPH_COLUMNS) * ATTACHMENT_GLYPH_COLUMN_STRIDE;
            int atlasY = ATTACHMENT_GLYPH_ORIGIN_Y
                + (atlasIndex / ATTACHMENT_GLYPH_COLUMNS) * ATTACHMENT_GLYPH_ROW_STRIDE;
            // getRGB returns ARGB values. The card has no alpha, so its pixels read as opaque, and
            // each atlas pixel must therefore be opaque with the same colour.
            for (int y = 0; y < GLYPH_CARD_HEIGHT; y++) {
                for (int x = 0; x < GLYPH_CARD_WIDTH; x++) {
                    helper.m_246336_(attachmentAtlas.getRGB(atlasX + x, atlasY + y)
                            == card.getRGB(x, y),
                        "Attachment atlas pixel drifted for " + definition.visualKey()
                        + " at " + x + "," + y);
                }
            }
        }
        // After the loop, all 62 hashes must be distinct and exactly 19 rows must be linked to
        // spells.
        helper.m_246336_(sourceHashes.size() == T9_CARD_COUNT
                && sameSourceCount == T9_SAME_SOURCE_CATALOG_ICON_COUNT,
            "T9 must retain 62 unique cards and 19 T3 same-source catalog icons");
    }

    /**
     * Maps each category to the behavior subtype its definitions must carry. START has no matching
     * subtype here, so a START glyph never passes.
     */
    private static boolean behaviorMatchesCategory(TalismanGlyphDefinition definition) {
        return switch (definition.category()) {
            case TRIGGER -> definition.behavior() instanceof TalismanGlyphBehavior.Trigger;
            case MANIFESTATION -> definition.behavior()
                instanceof TalismanGlyphBehavior.Manifestation;
            case EVOLUTION -> definition.behavior()
                instanceof TalismanGlyphBehavior.Evolution;
            case START -> false;
        };
    }

    /**
     * Re-streams the full catalog on each call, counting legacy and new rows alike.
     */
    private static long count(TalismanGlyphCategory category) {
        return TalismanGlyphCatalog.all().stream()
            .filter(definition -> definition.category() == category)
            .count();
    }

    /**
     * Expected ids of the first 25 rows of TalismanGlyphCatalog.all(), in order.
     */
    private static List<ResourceLocation> frozenLegacyPublicationPrefix() {
        return List.of(TalismanGlyphCatalog.ON_HURT, TalismanGlyphCatalog.LOW_HEALTH,
            TalismanGlyphCatalog.NEARBY_LIVING, TalismanGlyphCatalog.CONTACT,
            TalismanGlyphCatalog.FIREBALL, TalismanGlyphCatalog.EXPLOSION,
            TalismanGlyphCatalog.DAMAGE_X2, TalismanGlyphCatalog.DESTRUCTION_X2,
            TalismanGlyphCatalog.SPLIT, TalismanGlyphCatalog.DIVINE_SENSE,
            TalismanGlyphCatalog.ANTI_AIR, TalismanGlyphCatalog.LIGHTNING_ARC,
            TalismanGlyphCatalog.LIGHTNING_STRIKE, TalismanGlyphCatalog.ICE_SWORD,
            TalismanGlyphCatalog.REGENERATION, TalismanGlyphCatalog.SWIFTNESS,
            TalismanGlyphCatalog.POISON, TalismanGlyphCatalog.DELAY,
            TalismanGlyphCatalog.HOMING, TalismanGlyphCatalog.PIERCE_PLUS_ONE,
            TalismanGlyphCatalog.POTENCY_PLUS_ONE, TalismanGlyphCatalog.DURATION_X2,
            TalismanGlyphCatalog.PULL, TalismanGlyphCatalog.MECHANISM,
            TalismanGlyphCatalog.TAMPER);
    }

    /**
     * Expected ids of atlas slots 0 to 24, in order: the same 25 glyphs as the publication prefix,
     * arranged differently.
     */
    private static List<ResourceLocation> frozenLegacyAtlasPrefix() {
        return List.of(TalismanGlyphCatalog.ON_HURT, TalismanGlyphCatalog.LOW_HEALTH,
            TalismanGlyphCatalog.NEARBY_LIVING, TalismanGlyphCatalog.CONTACT,
            TalismanGlyphCatalog.DIVINE_SENSE, TalismanGlyphCatalog.ANTI_AIR,
            TalismanGlyphCatalog.FIREBALL, TalismanGlyphCatalog.EXPLOSION,
            TalismanGlyphCatalog.LIGHTNING_ARC, TalismanGlyphCatalog.LIGHTNING_STRIKE,
            TalismanGlyphCatalog.ICE_SWORD, TalismanGlyphCatalog.REGENERATION,
            TalismanGlyphCatalog.SWIFTNESS, TalismanGlyphCatalog.POISON,
            TalismanGlyphCatalog.DAMAGE_X2, TalismanGlyphCatalog.DESTRUCTION_X2,
            TalismanGlyphCatalog.SPLIT, TalismanGlyphCatalog.DELAY,
            TalismanGlyphCatalog.HOMING, TalismanGlyphCatalog.PIERCE_PLUS_ONE,
            TalismanGlyphCatalog.POTENCY_PLUS_ONE, TalismanGlyphCatalog.DURATION_X2,
            TalismanGlyphCatalog.PULL, TalismanGlyphCatalog.MECHANISM,
            TalismanGlyphCatalog.TAMPER);
    }

    /**
     * Builds the teldavo_cultivation id talisman/glyph/<path> that both the catalog lookup and the
     * registry-name check rely on.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "talisman/glyph/" + path);
    }

    /**
     * Reads a lang file as UTF-8 and requires a top-level JSON object. Gson's own parse exceptions
     * are not caught here and pass to the caller.
     */
    private static JsonObject readLocale(String locale) {
        byte[] bytes = readResource("assets/teldavo_cultivation/lang/" + locale + ".json");
        try (Reader reader = new InputStreamReader(
            new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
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
     * Passes only for a present, string-typed, non-blank value; a JSON null, a number, an object
     * or a whitespace-only string all fail.
     */
    private static void assertNonBlankString(
        GameTestHelper helper, JsonObject locale, String key) {
        JsonElement value = locale.get(key);
        helper.m_246336_(value != null
                && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isString()
                && !value.getAsString().isBlank(),
            "Missing or blank talisman locale key: " + key);
    }

    /**
     * Applies the same parsing rules as readLocale to any packaged JSON path.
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

    /**
     * Reads the resource and uses its path as the error context.
     */
    private static BufferedImage readPng(String path) {
        return readPng(readResource(path), path);
    }

    /**
     * ImageIO.read returns null when no installed reader recognises the bytes, and that case
     * becomes an exception naming the context.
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
     * Loads through this class's loader using paths without a leading slash. A null stream means
     * the resource is absent and is reported as missing rather than as an I/O failure.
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
     * Returns the SHA-256 digest as lowercase hex, the form in which source_sha256 and
     * PLACEHOLDER_SHA256 are compared.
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
     * One expected oracle row. The path drives the id and locale keys, while visual key, atlas
     * slot, category and modes are compared field by field with the catalog.
     */
    record ExpectedGlyph(
        String path,
        String visualKey,
        int atlasIndex,
        TalismanGlyphCategory category,
        Set<TalismanUseMode> modes
    ) {
        /**
         * Derived from path on each call rather than stored, so it cannot disagree with the path.
         */
        ResourceLocation id() {
            return TalismanSixtyGlyphGameTestSupport.id(path);
        }
    }
}
