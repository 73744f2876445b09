/*
 * Runs a fixed series of game-test checks on the talisman glyph catalog, the filter enums, the
 * catalog scrollbar arithmetic and one packaged PNG texture. assertCatalogMetadataAndScroll is the
 * only entry point: it checks catalog counts and orderings, then the enum taxonomy and constructor
 * validation, then per-glyph element and function pairs, then scroll geometry, and finally the
 * texture bytes and pixels. Every check hands a boolean and a message to helper.m_246336_. The
 * class holds no state beyond two constants, so the checks share nothing but the static catalog
 * they read.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;

/**
 * Shared game-test support for talisman catalog metadata, scrollbar geometry and packaged textures.
 */
final class TalismanVisualContractTestSupport {
    /**
     * Classpath-relative path with no leading slash, because readResource resolves it through a
     * ClassLoader rather than through Class.getResourceAsStream.
     */
    private static final String PASSIVE_TEXTURE =
        "assets/teldavo_cultivation/textures/gui/talisman/glyph/mode_passive.png";
    /**
     * Lowercase hex, which matches HexFormat.of() output in sha256, so a plain String.equals
     * works; changing even one byte of the PNG breaks the match.
     */
    private static final String PASSIVE_TEXTURE_SHA256 =
        "90b8754946f4ba15dee6d1316b088582969a1c31f164bb991998eb688161b20b";

    /**
     * Private and empty, so the class cannot be instantiated; every member is static.
     */
    private TalismanVisualContractTestSupport() {
    }

    /**
     * Verifies the stable 85-glyph metadata, custom scrollbar geometry, and clean packaged pixels.
     */
    static void assertCatalogMetadataAndScroll(GameTestHelper helper) {
        // Structural checks run first, so a count or ordering drift is reported before any
        // individual metadata mismatch.
        assertCatalogShape(helper);
        assertFilterTaxonomy(helper);

        // These 25 calls cover exactly the glyphs in the stable prefix checked in
        // assertCatalogShape; glyphs appended later have no element or function pinned here.
        assertMetadata(helper, TalismanGlyphCatalog.ON_HURT, TalismanGlyphElement.NONE,
            TalismanGlyphFunction.SPECIAL);
        assertMetadata(helper, TalismanGlyphCatalog.LOW_HEALTH, TalismanGlyphElement.NONE,
            TalismanGlyphFunction.SPECIAL);
        assertMetadata(helper, TalismanGlyphCatalog.NEARBY_LIVING, TalismanGlyphElement.NONE,
            TalismanGlyphFunction.SPECIAL);
        assertMetadata(helper, TalismanGlyphCatalog.CONTACT, TalismanGlyphElement.NONE,
            TalismanGlyphFunction.SPECIAL);
        assertMetadata(helper, TalismanGlyphCatalog.FIREBALL, TalismanGlyphElement.FIRE,
            TalismanGlyphFunction.OFFENSE);
        assertMetadata(helper, TalismanGlyphCatalog.EXPLOSION, TalismanGlyphElement.FIRE,
            TalismanGlyphFunction.OFFENSE);
        assertMetadata(helper, TalismanGlyphCatalog.DAMAGE_X2, TalismanGlyphElement.NONE,
            TalismanGlyphFunction.DAMAGE_BOOST);
        assertMetadata(helper, TalismanGlyphCatalog.DESTRUCTION_X2, TalismanGlyphElement.NONE,
            TalismanGlyphFunction.DESTRUCTION);
        assertMetadata(helper, TalismanGlyphCatalog.SPLIT, TalismanGlyphElement.NONE,
            TalismanGlyphFunction.SPECIAL);
        assertMetadata(helper, TalismanGlyphCatalog.DIVINE_SENSE, TalismanGlyphElement.NONE,
            TalismanGlyphFunction.SPECIAL);
        assertMetadata(helper, TalismanGlyphCatalog.ANTI_AIR, TalismanGlyphElement.NONE,
            TalismanGlyphFunction.SPECIAL);
        assertMetadata(helper, TalismanGlyphCatalog.LIGHTNING_ARC, TalismanGlyphElement.LIGHTNING,
            TalismanGlyphFunction.OFFENSE);
        assertMetadata(helper, TalismanGlyphCatalog.LIGHTNING_STRIKE, TalismanGlyphElement.LIGHTNING,
            TalismanGlyphFunction.OFFENSE);
        assertMetadata(helper, TalismanGlyphCatalog.ICE_SWORD, TalismanGlyphElement.ICE,
            TalismanGlyphFunction.OFFENSE);
        assertMetadata(helper, TalismanGlyphCatalog.REGENERATION, TalismanGlyphElement.WOOD,
            TalismanGlyphFunction.DEFENSE);
        assertMetadata(helper, TalismanGlyphCatalog.SWIFTNESS, TalismanGlyphElement.NONE,
            TalismanGlyphFunction.DEFENSE);
        assertMetadata(helper, TalismanGlyphCatalog.POISON, TalismanGlyphElement.WOOD,
            TalismanGlyphFunction.OFFENSE);
        assertMetadata(helper, TalismanGlyphCatalog.DELAY, TalismanGlyphElement.NONE,
            TalismanGlyphFunction.SPECIAL);
        assertMetadata(helper, TalismanGlyphCatalog.HOMING, TalismanGlyphElement.NONE,
            TalismanGlyphFunction.SPECIAL);
        assertMetadata(helper, TalismanGlyphCatalog.PIERCE_PLUS_ONE, TalismanGlyphElement.NONE,
            TalismanGlyphFunction.SPECIAL);
        assertMetadata(helper, TalismanGlyphCatalog.POTENCY_PLUS_ONE, TalismanGlyphElement.NONE,
            TalismanGlyphFunction.SPECIAL);
        assertMetadata(helper, TalismanGlyphCatalog.DURATION_X2, TalismanGlyphElement.NONE,
            TalismanGlyphFunction.SPECIAL);
        assertMetadata(helper, TalismanGlyphCatalog.PULL, TalismanGlyphElement.NONE,
            TalismanGlyphFunction.SPECIAL);
        assertMetadata(helper, TalismanGlyphCatalog.MECHANISM, TalismanGlyphElement.NONE,
            TalismanGlyphFunction.SPECIAL);
        assertMetadata(helper, TalismanGlyphCatalog.TAMPER, TalismanGlyphElement.NONE,
            TalismanGlyphFunction.SPECIAL);

        // Scroll checks use literal sizes (88 entries, 4 columns, 4 visible rows) instead of
        // reading the live catalog, so they stay tied to the count asserted in assertCatalogShape.
        assertScrollGeometry(helper);
        assertPassiveTexture(helper);
    }

    private static void assertCatalogShape(GameTestHelper helper) {
        // The three categories must together account for all 85 glyphs: 28 + 28 + 29.
        final long triggers = countCategory(TalismanGlyphCategory.TRIGGER);
        final long manifestations = countCategory(TalismanGlyphCategory.MANIFESTATION);
        final long evolutions = countCategory(TalismanGlyphCategory.EVOLUTION);
        // Use modes and glyphs share one grid, so the displayed count is 3 modes plus 85 glyphs,
        // giving 88.
        final int unifiedCount = TalismanUseMode.values().length + TalismanGlyphCatalog.all().size();
        helper.m_246336_(unifiedCount == 88 && triggers == 28L
            && manifestations == 28L
            && evolutions == 29L, "Unified talisman catalog must remain 3 modes plus 85 classified glyphs");
        // The first 25 catalog ids in release order; new glyphs may only be appended after this
        // prefix.
        final List<ResourceLocation> expectedOrder = List.of(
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
            TalismanGlyphCatalog.TAMPER);
        // subList throws IndexOutOfBoundsException rather than reporting through the helper if the
        // catalog ever holds fewer than 25 entries.
        helper.m_246336_(TalismanGlyphCatalog.all().subList(0, expectedOrder.size()).stream()
                .map(TalismanGlyphDefinition::id).toList().equals(expectedOrder),
            "The released 25-glyph catalog prefix must remain stable before later appends");

        // Duplicate visual keys collapse under distinct(), so any shared key makes the count
        // smaller than the catalog size.
        helper.m_246336_(TalismanGlyphCatalog.all().stream()
                .map(TalismanGlyphDefinition::visualKey).distinct().count()
                == TalismanGlyphCatalog.all().size(),
            "Every logical glyph must retain one unique visual key even during placeholder art");
        // Atlas order differs from catalog order: DIVINE_SENSE and ANTI_AIR come right after the
        // first four entries here. These 23 ids fill atlas slots 0 to 22.
        final List<ResourceLocation> frozenAtlasPrefix = List.of(
            TalismanGlyphCatalog.ON_HURT, TalismanGlyphCatalog.LOW_HEALTH,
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
            TalismanGlyphCatalog.PULL);
        // Maps atlasOrder() definitions to ids so they can be compared with the fixed list by
        // value.
        final List<ResourceLocation> atlasOrder = TalismanGlyphCatalog.atlasOrder().stream()
            .map(TalismanGlyphDefinition::id).toList();
        // Slots 23 and 24 are pinned on their own, so MECHANISM and TAMPER must follow the
        // 23-entry frozen prefix directly, in that order.
        helper.m_246336_(atlasOrder.subList(0, frozenAtlasPrefix.size()).equals(frozenAtlasPrefix)
            && atlasOrder.get(23).equals(TalismanGlyphCatalog.MECHANISM)
            && atlasOrder.get(24).equals(TalismanGlyphCatalog.TAMPER),
            "Attachment atlas slots 0..22 must preserve the frozen v0.1.1451 release "
                + "prefix and append mechanism/tamper at slots 23/24");
    }

    /**
     * Filters by reference equality, which is correct for enum constants; a category with no
     * glyphs counts as 0.
     */
    private static long countCategory(TalismanGlyphCategory category) {
        return TalismanGlyphCatalog.all().stream()
            .filter(definition -> definition.category() == category).count();
    }

    private static void assertFilterTaxonomy(GameTestHelper helper) {
        // Arrays.equals on values() fixes both the set of constants and their declaration order,
        // so reordering an enum fails here even if no constant is added or removed.
        helper.m_246336_(Arrays.equals(TalismanGlyphElement.values(),
            new TalismanGlyphElement[] {
                TalismanGlyphElement.METAL, TalismanGlyphElement.WOOD,
                TalismanGlyphElement.WATER, TalismanGlyphElement.FIRE,
                TalismanGlyphElement.EARTH, TalismanGlyphElement.ICE,
                TalismanGlyphElement.LIGHTNING, TalismanGlyphElement.NONE,
                TalismanGlyphElement.SPACE, TalismanGlyphElement.TIME
            })
            && Arrays.equals(TalismanGlyphFunction.values(), new TalismanGlyphFunction[] {
                TalismanGlyphFunction.OFFENSE, TalismanGlyphFunction.DAMAGE_BOOST,
                TalismanGlyphFunction.DEFENSE, TalismanGlyphFunction.DESTRUCTION,
                TalismanGlyphFunction.SPECIAL
            }), "Talisman filter taxonomy and stable display order must not drift");
        // FIREBALL serves as a valid template; each case below copies every field and changes
        // exactly one, so a rejection can only come from that field.
        final TalismanGlyphDefinition sample =
            TalismanGlyphCatalog.find(TalismanGlyphCatalog.FIREBALL).orElseThrow();
        // START is swapped in as the category, and the constructor must throw
        // IllegalArgumentException for it.
        assertIllegal(helper, () -> new TalismanGlyphDefinition(sample.id(),
            TalismanGlyphCategory.START, sample.element(), sample.function(),
            sample.behavior(), sample.supportedModes(), sample.visualKey(), sample.atlasIndex(),
            sample.displayNameKey(), sample.descriptionKey(), sample.complexityCost(),
            sample.baseQiCost()), "Executable glyph definitions must reject the opening-form category");
        // A visual key containing a parent-directory segment must be rejected at construction.
        assertIllegal(helper, () -> new TalismanGlyphDefinition(sample.id(), sample.category(),
            sample.element(), sample.function(), sample.behavior(), sample.supportedModes(),
            "../hostile", sample.atlasIndex(), sample.displayNameKey(), sample.descriptionKey(),
            sample.complexityCost(), sample.baseQiCost()),
            "Glyph visual keys must stay inside the allow-listed glyph directory");
        // Atlas index -1 must be rejected; only the lower bound is tested, with no upper limit
        // checked.
        assertIllegal(helper, () -> new TalismanGlyphDefinition(sample.id(), sample.category(),
            sample.element(), sample.function(), sample.behavior(), sample.supportedModes(),
            sample.visualKey(), -1, sample.displayNameKey(), sample.descriptionKey(),
            sample.complexityCost(), sample.baseQiCost()),
            "Glyph atlas indices must not be negative");
    }

    /**
     * orElseThrow raises NoSuchElementException, outside the helper's message path, if the id is
     * not in the catalog at all.
     */
    private static void assertMetadata(GameTestHelper helper, ResourceLocation glyphId,
            TalismanGlyphElement element, TalismanGlyphFunction function) {
        final TalismanGlyphDefinition definition =
            TalismanGlyphCatalog.find(glyphId).orElseThrow();
        // The message carries both expected and actual pairs so a failure names the drifted field.
        helper.m_246336_(definition.element() == element
                && definition.function() == function,
            "Unexpected talisman metadata for " + glyphId + ": expected " + element
                + "/" + function + ", got " + definition.element() + "/" + definition.function());
    }

    private static void assertScrollGeometry(GameTestHelper helper) {
        // The expected values equal the row count, rounded up, minus 4 visible rows, floored at 0.
        // For example, 17 entries gives 5 rows, so 1; 88 gives 22 rows, so 18; 0, 12 and 16 all
        // fit on one page.
        helper.m_246336_(TalismanCatalogScrollGeometry.maxScrollRow(0, 4, 4) == 0
                && TalismanCatalogScrollGeometry.maxScrollRow(12, 4, 4) == 0
                && TalismanCatalogScrollGeometry.maxScrollRow(16, 4, 4) == 0
                && TalismanCatalogScrollGeometry.maxScrollRow(17, 4, 4) == 1
                && TalismanCatalogScrollGeometry.maxScrollRow(27, 4, 4) == 3
                && TalismanCatalogScrollGeometry.maxScrollRow(40, 4, 4) == 6
                && TalismanCatalogScrollGeometry.maxScrollRow(88, 4, 4) == 18,
            "Unified catalog scroll rows must cover empty, full, tail, and overflow pages");
        // The expected 14 follows from track 78 times 16 visible cells over 88 entries, which is
        // 14.18, truncated, and above the minimum of 10.
        final int currentThumb =
            TalismanCatalogScrollGeometry.thumbHeight(78, 88, 4, 4, 10);
        // With max row 18, row 18 must land at track top plus free travel: 58 + (78 − 14) = 122.
        // Rows 0 to 18 give the nineteen positions.
        helper.m_246336_(currentThumb == 14
                && TalismanCatalogScrollGeometry.thumbTop(58, 78, currentThumb, 18, 18) == 122,
            "The current 88-entry catalog must expose nineteen exact scroll positions");
        // With 16 entries and 16 visible cells, the thumb must fill the whole 78-pixel track.
        helper.m_246336_(TalismanCatalogScrollGeometry.thumbHeight(78, 16, 4, 4, 10) == 78,
            "A catalog that fits one page must expose a full-height disabled thumb");

        // 78 × 16 / 40 = 31.2, truncated to 31; the resulting travel is 78 − 31 = 47 pixels.
        final int thumb = TalismanCatalogScrollGeometry.thumbHeight(78, 40, 4, 4, 10);
        helper.m_246336_(thumb == 31
                && TalismanCatalogScrollGeometry.thumbTop(58, 78, thumb, 0, 6) == 58
                && TalismanCatalogScrollGeometry.thumbTop(58, 78, thumb, 6, 6) == 105,
            "Catalog scrollbar thumb must span the exact track endpoints");
        // Pointer 87 minus grab offset 5 minus track top 58 gives 24 of 47 pixels of travel; 24 /
        // 47 × 6 is about 3.06, which gives row 3.
        final int held = TalismanCatalogScrollGeometry.rowForPointer(87.0, 58, 78, thumb, 5.0, 6);
        final int above = TalismanCatalogScrollGeometry.rowForPointer(-100.0, 58, 78, thumb, 5.0, 6);
        final int below = TalismanCatalogScrollGeometry.rowForPointer(500.0, 58, 78, thumb, 5.0, 6);
        // Pointers far outside the track must clamp to row 0 and the max row 6 instead of being
        // rejected.
        helper.m_246336_(held == 3 && above == 0 && below == 6,
            "Catalog drag must preserve grab offset and clamp outside the track");
        assertIllegalScrollInputs(helper);
    }

    private static void assertIllegalScrollInputs(GameTestHelper helper) {
        // A count of -1 must throw even though 4 columns and 4 rows are valid.
        assertIllegal(helper, () -> TalismanCatalogScrollGeometry.maxScrollRow(-1, 4, 4),
            "Negative catalog counts must be rejected");
        assertIllegal(helper, () -> TalismanCatalogScrollGeometry.maxScrollRow(1, 0, 4),
            "Zero catalog columns must be rejected");
        // A minimum thumb height of 9 cannot fit an 8-pixel track, so this must throw rather than
        // clip.
        assertIllegal(helper, () -> TalismanCatalogScrollGeometry.thumbHeight(8, 40, 4, 4, 9),
            "Scrollbar minimum thumb height must fit its track");
        // For 40 entries the max row is 6, so row 7 is out of range.
        assertIllegal(helper, () -> TalismanCatalogScrollGeometry
            .thumbTop(0, 78, 31, 7, 6), "Scrollbar rows beyond the maximum must be rejected");
        // NaN must be rejected rather than clamped the way out-of-track finite pointers are.
        assertIllegal(helper, () -> TalismanCatalogScrollGeometry
            .rowForPointer(Double.NaN, 0, 78, 31, 0.0, 6),
            "Non-finite scrollbar pointers must be rejected");
    }

    /**
     * Only IllegalArgumentException counts as rejection: any other exception propagates out of the
     * test, and a normal return records a failure.
     */
    private static void assertIllegal(GameTestHelper helper, Runnable action,
            String message) {
        boolean rejected = false;
        try {
            action.run();
        } catch (IllegalArgumentException expected) {
            rejected = true;
        }
        // Reported after the try block, so both the rejected and accepted outcomes pass through
        // the helper with the same message.
        helper.m_246336_(rejected, message);
    }

    private static void assertPassiveTexture(GameTestHelper helper) {
        // The bytes are read once and reused for both the digest and the decode, so both checks
        // see the same content.
        final byte[] bytes = readResource(PASSIVE_TEXTURE);
        // The digest is checked before decoding; a mismatch is reported, but the size and alpha
        // checks still run.
        helper.m_246336_(PASSIVE_TEXTURE_SHA256.equals(sha256(bytes)),
            "Packaged passive-mode texture must be the clean player-supplied source");
        try {
            // ImageIO.read returns null when no registered reader recognizes the bytes, which the
            // null check below accounts for.
            final BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            helper.m_246336_(image != null && image.getWidth() == 13
                    && image.getHeight() == 8,
                "Passive-mode texture must remain exactly 13x8");
            // 13 × 8 gives 104 pixel checks, each reported separately with its coordinates.
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    // getRGB returns packed ARGB; an unsigned shift by 24 isolates alpha as 0 to
                    // 255, so only fully opaque pixels pass.
                    helper.m_246336_((image.getRGB(x, y) >>> 24) == 255,
                        "Passive-mode texture must preserve hard alpha at " + x + "," + y);
                }
            }
        } catch (IOException exception) {
            // A decoding IOException is rethrown unchecked rather than reported through the
            // helper.
            throw new IllegalStateException("Cannot decode passive-mode texture", exception);
        }
    }

    /**
     * Missing resources and read errors both surface as IllegalStateException, never as a null or
     * empty array.
     */
    private static byte[] readResource(String path) {
        final ClassLoader loader = TalismanVisualContractTestSupport.class.getClassLoader();
        // try-with-resources closes the stream on every path, including the null check's throw,
        // since closing a null resource is skipped.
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
     * Returns 64 lowercase hex characters for any input, including an empty array.
     */
    private static String sha256(byte[] bytes) {
        try {
            // Every Java platform must support SHA-256, so the catch below is not expected to run.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}
