/*
 * Game tests checking that the talisman glyph catalog's drawing order contains exactly the
 * published glyphs, grouped into trigger, manifestation and then evolution segments, with atlas
 * order kept inside each segment. They also check that spell-context filtering keeps this layout.
 * Each test reads the catalog's static lists, passes conditions with messages to the helper, and
 * reports success at its end. The three private helpers reduce a list to its category runs, filter
 * it by category or count one category. All three tests share one batch, an empty structure
 * template and a 40-tick timeout.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCategory;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class GlyphOrderS2GameTests {
    private static final String BATCH = "glyphOrderS2Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final int TIMEOUT_TICKS = 40;
    /**
     * This is the expected segment order. It serves as the iteration order when building
     * expectations and as the exact value that categoryRuns must return.
     */
    private static final List<TalismanGlyphCategory> GLYPH_CATEGORIES = List.of(
            TalismanGlyphCategory.TRIGGER,
            TalismanGlyphCategory.MANIFESTATION,
            TalismanGlyphCategory.EVOLUTION
    );

    private GlyphOrderS2GameTests() {
    }

    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void drawingCatalogSegmentsModesThenGlyphCategories(GameTestHelper helper) {
        // values() returns constants in declaration order, so this check fixes that order and not
        // just the set of modes.
        helper.m_246336_(Arrays.equals(TalismanUseMode.values(), new TalismanUseMode[]{
                TalismanUseMode.ACTIVE,
                TalismanUseMode.PASSIVE,
                TalismanUseMode.ATTACH
        }), "Drawing modes must remain active, passive, then attach");
        List<TalismanGlyphDefinition> drawingOrder = TalismanGlyphCatalog.drawingOrder();
        List<ResourceLocation> drawingIds = drawingOrder.stream().map(TalismanGlyphDefinition::id).toList();
        List<ResourceLocation> publicationIds = TalismanGlyphCatalog.all().stream()
                .map(TalismanGlyphDefinition::id)
                .toList();

        // Equal sizes, no duplicates and equal sets together mean the drawing order is a
        // permutation of all(). If one id were doubled and another dropped, the sizes would still
        // match, but the HashSet would be one smaller.
        helper.m_246336_(drawingIds.size() == publicationIds.size()
                && drawingIds.size() == new HashSet<>(drawingIds).size()
                && new HashSet<>(drawingIds).equals(new HashSet<>(publicationIds)),
                "Drawing order must contain every published glyph exactly once");
        // Matching the three-element list means each category forms one contiguous block. An
        // interleaving like trigger, manifestation, trigger would yield four runs instead of
        // three.
        List<TalismanGlyphCategory> categoryRuns = categoryRuns(drawingOrder);
        helper.m_246336_(categoryRuns.equals(GLYPH_CATEGORIES),
                "Drawing glyphs must form trigger, manifestation, then evolution segments");
        // Together these require 85 glyphs in the drawing order.
        helper.m_246336_(count(drawingOrder, TalismanGlyphCategory.TRIGGER) == 28
                        && count(drawingOrder, TalismanGlyphCategory.MANIFESTATION) == 28
                        && count(drawingOrder, TalismanGlyphCategory.EVOLUTION) == 29,
                "Drawing glyph category counts must remain 28, 28, and 29");
        helper.m_177412_();
    }

    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void glyphCategoriesPreserveFrozenAtlasOrder(GameTestHelper helper) {
        for (TalismanGlyphCategory category : GLYPH_CATEGORIES) {
            // Filtering both lists by the same category lets one equality check compare each
            // segment slice against atlas order.
            List<TalismanGlyphDefinition> actual = inCategory(TalismanGlyphCatalog.drawingOrder(), category);
            List<TalismanGlyphDefinition> expected = inCategory(TalismanGlyphCatalog.atlasOrder(), category);

            helper.m_246336_(actual.equals(expected),
                    "Drawing category must preserve frozen atlas order: " + category);
            // Starting at 1 compares neighbouring pairs, so an empty or single-element category
            // makes no checks. The comparison is strict, which also rejects repeated indexes.
            for (int index = 1; index < actual.size(); index++) {
                helper.m_246336_(actual.get(index - 1).atlasIndex() < actual.get(index).atlasIndex(),
                        "Atlas indexes must increase inside drawing category " + category);
            }
        }
        helper.m_177412_();
    }

    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void spellContextFilteringPreservesDrawingOrder(GameTestHelper helper) {
        TalismanDrawingContext context = TalismanDrawingContext.SPELL;
        // The stream keeps enum order, so the result must be exactly active then passive, with
        // attach excluded.
        List<TalismanUseMode> spellModes = Arrays.stream(TalismanUseMode.values())
                .filter(context::allowsMode)
                .toList();
        helper.m_246336_(spellModes.equals(List.of(TalismanUseMode.ACTIVE, TalismanUseMode.PASSIVE)),
                "Spell drawing context must preserve active then passive mode order");

        List<TalismanGlyphDefinition> actual = TalismanGlyphCatalog.drawingOrder().stream()
                .filter(context::allowsDefinition)
                .toList();
        // The expected list is built segment by segment from atlas order with the same filter.
        // Equality with the filtered drawing order therefore proves filtering only removes glyphs.
        List<TalismanGlyphDefinition> expected = new ArrayList<>();
        for (TalismanGlyphCategory category : GLYPH_CATEGORIES) {
            TalismanGlyphCatalog.atlasOrder().stream()
                    .filter(definition -> definition.category() == category)
                    .filter(context::allowsDefinition)
                    .forEach(expected::add);
        }
        // 69 glyphs must survive, strictly fewer than the unfiltered list, so at least one glyph
        // is actually removed.
        helper.m_246336_(actual.equals(expected)
                        && actual.size() == 69
                        && actual.size() < TalismanGlyphCatalog.drawingOrder().size(),
                "Spell filtering must remove disallowed glyphs without reordering the catalog");
        helper.m_246336_(categoryRuns(actual).equals(GLYPH_CATEGORIES),
                "Spell filtering must retain the three ordered glyph category segments");
        helper.m_177412_();
    }

    /**
     * Collapses consecutive equal categories into one entry. For example, trigger, trigger,
     * manifestation, evolution, evolution becomes trigger, manifestation, evolution. An empty
     * input gives an empty list.
     */
    private static List<TalismanGlyphCategory> categoryRuns(List<TalismanGlyphDefinition> definitions) {
        List<TalismanGlyphCategory> result = new ArrayList<>();
        for (TalismanGlyphDefinition definition : definitions) {
            // Only the last recorded category is compared, so a category that reappears after
            // another one is added again.
            if (!result.isEmpty() && result.get(result.size() - 1) == definition.category()) {
                continue;
            }
            result.add(definition.category());
        }
        return List.copyOf(result);
    }

    private static List<TalismanGlyphDefinition> inCategory(
            List<TalismanGlyphDefinition> definitions,
            TalismanGlyphCategory category
    ) {
        return definitions.stream()
                .filter(definition -> definition.category() == category)
                .toList();
    }

    /**
     * Returns a long, which widens for the comparisons with the int literals above.
     */
    private static long count(List<TalismanGlyphDefinition> definitions, TalismanGlyphCategory category) {
        return definitions.stream()
                .filter(definition -> definition.category() == category)
                .count();
    }
}
