package com.teldavo.cultivation.cultivation.talisman;

import com.teldavo.cultivation.cultivation.CultivationData;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * The glyph-usability view of Rune Insight. One exhaustive check at class-init: every catalogued glyph
 * belongs to exactly one of the three knowledge groups — the entry chapter, the manifestation linker's same-source
 * spells, or a Rune Insight chapter.
 */
public final class RuneInsightLocks {
    private static final Map<ResourceLocation, RuneInsightChapter> BY_GLYPH;

    static {
        // Insertion order follows the chapter declaration order. A glyph filed twice is caught as
        // it is inserted.
        Map<ResourceLocation, RuneInsightChapter> byGlyph = new LinkedHashMap<>();
        for (RuneInsightChapter chapter : RuneInsightChapter.values()) {
            for (ResourceLocation glyphId : chapter.glyphIds()) {
                // put returns the earlier mapping, so a non-null value means another chapter
                // already claimed this glyph.
                RuneInsightChapter previous = byGlyph.put(glyphId, chapter);
                if (previous != null) {
                    throw new IllegalStateException("Glyph filed into two Rune Insight chapters: "
                            + glyphId + " (" + previous + ", " + chapter + ")");
                }
            }
        }
        Set<ResourceLocation> entry = new HashSet<>();
        for (String path : RuneInsightChapter.ENTRY_GLYPH_PATHS) {
            entry.add(RuneInsightChapter.glyphId(path));
        }
        int sameSource = 0;
        for (TalismanGlyphDefinition definition : TalismanGlyphCatalog.all()) {
            ResourceLocation id = definition.id();
            boolean isEntry = entry.contains(id);
            boolean isSameSource = TalismanManifestationSpellLinks.find(id).isPresent();
            boolean isChaptered = byGlyph.containsKey(id);
            // Zero groups and two or more groups both fail class initialisation, so every
            // catalogued glyph has exactly one owner.
            int groups = (isEntry ? 1 : 0) + (isSameSource ? 1 : 0) + (isChaptered ? 1 : 0);
            if (groups != 1) {
                throw new IllegalStateException("Every glyph must belong to exactly one knowledge group "
                        + "(entry / same-source / rune-insight chapter): " + id + " entry=" + isEntry
                        + " sameSource=" + isSameSource + " chaptered=" + isChaptered);
            }
            if (isSameSource) {
                sameSource++;
            }
        }
        int catalogSize = TalismanGlyphCatalog.all().size();
        // Each catalogued glyph was counted once above. The sum therefore differs from the catalog
        // size when an entry path or chapter glyph is not in the catalog, or when the catalog
        // repeats an id.
        if (entry.size() + sameSource + byGlyph.size() != catalogSize) {
            throw new IllegalStateException("Knowledge groups must cover the catalog: entry=" + entry.size()
                    + " sameSource=" + sameSource + " chaptered=" + byGlyph.size()
                    + " catalog=" + catalogSize);
        }
        BY_GLYPH = Collections.unmodifiableMap(byGlyph);
    }

    private RuneInsightLocks() {
    }

    /** The chapter gating {@code glyphId}, or empty for an entry / same-source (ungated) glyph. */
    public static Optional<RuneInsightChapter> chapterFor(ResourceLocation glyphId) {
        // A null id gives empty, the same answer as an ungated glyph.
        return Optional.ofNullable(glyphId == null ? null : BY_GLYPH.get(glyphId));
    }

    /**
     * The first chapter locked for {@code cultivation} among {@code glyphIds}, or empty when every chaptered glyph is
     * comprehended.
     */
    public static Optional<RuneInsightChapter> firstMissing(
            CultivationData cultivation, Iterable<ResourceLocation> glyphIds) {
        if (glyphIds == null) {
            return Optional.empty();
        }
        for (ResourceLocation glyphId : glyphIds) {
            RuneInsightChapter chapter = BY_GLYPH.get(glyphId);
            // A null cultivation counts as knowing no chapter. The result depends on the iteration
            // order of glyphIds.
            if (chapter != null && (cultivation == null || !cultivation.hasRuneInsight(chapter))) {
                return Optional.of(chapter);
            }
        }
        return Optional.empty();
    }

    /** Whether {@code glyphId} may be used by {@code cultivation}; entry knowledge is always usable. */
    public static boolean canUse(CultivationData cultivation, ResourceLocation glyphId) {
        RuneInsightChapter chapter = glyphId == null ? null : BY_GLYPH.get(glyphId);
        // Ungated glyphs are usable even with a null cultivation. Gated ones never are.
        return chapter == null || (cultivation != null && cultivation.hasRuneInsight(chapter));
    }

    /** The number of glyphs gated by a Rune Insight chapter. */
    public static int chapteredGlyphCount() {
        return BY_GLYPH.size();
    }
}
