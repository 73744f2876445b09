/*
 * Lists every grade with a unique string id, a numeric rank, a colour and the domain it belongs
 * to. Ranks repeat across domains, so appliesTo and rank(Domain) decide which grades can be
 * compared and how. Merit and item grades take their colour from an artifact grade through
 * paletteGrade, and merit grades also take their rank from it. find and byId look grades up by id,
 * filtered by domain, and legacy maps each ItemTier onto one of the five grades of the ALL domain.
 */
package com.teldavo.cultivation.cultivation.grade;

import com.teldavo.cultivation.cultivation.ItemTier;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Grade registry for ranked cultivation content. */
public enum CultivationGrade {
    /**
     * Ranks only order grades within a domain. For example, MERIT_TREASURE and
     * ACQUIRED_SUPREME_TREASURE both have 8, and MORTAL's -1 places it below LOW.
     */
    LOW("low", 0, 0x9BC9A8, Domain.ALL), MID("mid", 1, 0x5BA8E8, Domain.ALL),
    HIGH("high", 2, 0xC080F0, Domain.ALL), SUPREME("supreme", 3, 0xFFE680, Domain.ALL),
    IMMORTAL("immortal", 4, 0xE07028, Domain.ALL),
    ACQUIRED_LOW_TREASURE("acquired_low_treasure", 5, 0xC19B60, Domain.ARTIFACT),
    ACQUIRED_MID_TREASURE("acquired_mid_treasure", 6, 0xCCAC70, Domain.ARTIFACT),
    ACQUIRED_HIGH_TREASURE("acquired_high_treasure", 7, 0xD8BC7D, Domain.ARTIFACT),
    ACQUIRED_SUPREME_TREASURE("acquired_supreme_treasure", 8, 0xE3C783, Domain.ARTIFACT),
    ACQUIRED_SUPREME_ARTIFACT("acquired_supreme_artifact", 9, 0xF0D487, Domain.ARTIFACT),
    INNATE_LOW_TREASURE("innate_low_treasure", 10, 0x75C5CE, Domain.ARTIFACT),
    INNATE_MID_TREASURE("innate_mid_treasure", 11, 0x7ACDDD, Domain.ARTIFACT),
    INNATE_HIGH_TREASURE("innate_high_treasure", 12, 0x9BD9E3, Domain.ARTIFACT),
    INNATE_SUPREME_TREASURE("innate_supreme_treasure", 13, 0xB4E5EF, Domain.ARTIFACT),
    INNATE_SUPREME_ARTIFACT("innate_supreme_artifact", 14, 0xDAF4F7, Domain.ARTIFACT),
    CHAOS_TREASURE("chaos_treasure", 15, 0xD3B3ED, Domain.ARTIFACT),
    CHAOS_SUPREME_ARTIFACT("chaos_supreme_artifact", 16, 0xE4CBFC, Domain.ARTIFACT),
    /**
     * A merit grade's own rank is not what rank(Domain) reports, since that uses the palette
     * grade. MERIT_TREASURE reports 13 and ACQUIRED_MERIT_SUPREME_ARTIFACT reports 14.
     */
    MERIT_TREASURE("merit_treasure", 8, 0xF0D787, Domain.MERIT_ARTIFACT),
    ACQUIRED_MERIT_SUPREME_ARTIFACT("acquired_merit_supreme_artifact", 9, 0xFFEBAE, Domain.MERIT_ARTIFACT),
    HEAVENLY_DAO("heavenly_dao", 5, 0xF5C269, Domain.TECHNIQUE),
    CHAOS_GREAT_DAO("chaos_great_dao", 6, 0xD6BAED, Domain.TECHNIQUE),
    LESSER_DIVINE_ABILITY("lesser_divine_ability", 5, 0x85D3DC, Domain.SPELL),
    GREATER_DIVINE_ABILITY("greater_divine_ability", 6, 0xE6CA89, Domain.SPELL),
    SUPREME_DIVINE_ABILITY("supreme_divine_ability", 7, 0xDFC7F5, Domain.SPELL),
    MORTAL("mortal", -1, 0xA09384, Domain.ALL),
    MERIT_LOW_TREASURE("merit_low_treasure", 10, 0x75C5CE, Domain.MERIT_ARTIFACT),
    MERIT_MID_TREASURE("merit_mid_treasure", 11, 0x7ACDDD, Domain.MERIT_ARTIFACT),
    MERIT_HIGH_TREASURE("merit_high_treasure", 12, 0x9BD9E3, Domain.MERIT_ARTIFACT),
    ITEM_ACQUIRED_LOW("item_acquired_low", 5, 0xC19B60, Domain.ITEM),
    ITEM_ACQUIRED_MID("item_acquired_mid", 6, 0xCCAC70, Domain.ITEM),
    ITEM_ACQUIRED_HIGH("item_acquired_high", 7, 0xD8BC7D, Domain.ITEM),
    ITEM_ACQUIRED_SUPREME("item_acquired_supreme", 8, 0xE3C783, Domain.ITEM),
    ITEM_INNATE_LOW("item_innate_low", 9, 0x75C5CE, Domain.ITEM),
    ITEM_INNATE_MID("item_innate_mid", 10, 0x7ACDDD, Domain.ITEM),
    ITEM_INNATE_HIGH("item_innate_high", 11, 0x9BD9E3, Domain.ITEM),
    ITEM_INNATE_SUPREME("item_innate_supreme", 12, 0xB4E5EF, Domain.ITEM);

    public enum Domain { ALL, ARTIFACT, MERIT_ARTIFACT, TECHNIQUE, SPELL, ITEM }
    /**
     * Filled once from values() by the static block below, which throws during class
     * initialisation if two constants share an id.
     */
    private static final Map<String, CultivationGrade> BY_ID = new HashMap<>();
    static { for (CultivationGrade grade : values()) if (BY_ID.put(grade.id, grade) != null) throw new IllegalStateException("Duplicate grade " + grade.id); }

    private final String id; private final int rank; private final int rgb; private final Domain domain;
    CultivationGrade(String id, int rank, int rgb, Domain domain) { this.id = id; this.rank = rank; this.rgb = rgb; this.domain = domain; }
    public String id() { return id; }
    public int rank() { return rank; }

    /** Rank within the requested domain. Merit grades rank as their palette grade, and in the
     * item domain the two dao grades take the slots above the innate item grades. */
    public int rank(Domain category) {
        // For example, HEAVENLY_DAO with ARTIFACT throws here, because dao grades apply only to
        // TECHNIQUE and ITEM.
        if (!appliesTo(category)) {
            throw new IllegalArgumentException(id + " is not a grade for " + category);
        }
        if (isMerit()) return paletteGrade().rank;
        // ITEM_INNATE_SUPREME ranks 12, so the dao grades take 13 and 14 above it.
        if (category == Domain.ITEM && this == HEAVENLY_DAO) return 13;
        if (category == Domain.ITEM && this == CHAOS_GREAT_DAO) return 14;
        return rank;
    }
    /** The artifact grade whose colour this grade shares. */
    public CultivationGrade paletteGrade() {
        // Grades not listed, including those of the ALL, artifact, technique and spell domains,
        // are their own palette grade.
        return switch (this) {
            case MERIT_LOW_TREASURE, ITEM_INNATE_LOW -> INNATE_LOW_TREASURE;
            case MERIT_MID_TREASURE, ITEM_INNATE_MID -> INNATE_MID_TREASURE;
            case MERIT_HIGH_TREASURE, ITEM_INNATE_HIGH -> INNATE_HIGH_TREASURE;
            case MERIT_TREASURE, ITEM_INNATE_SUPREME -> INNATE_SUPREME_TREASURE;
            case ACQUIRED_MERIT_SUPREME_ARTIFACT -> INNATE_SUPREME_ARTIFACT;
            case ITEM_ACQUIRED_LOW -> ACQUIRED_LOW_TREASURE;
            case ITEM_ACQUIRED_MID -> ACQUIRED_MID_TREASURE;
            case ITEM_ACQUIRED_HIGH -> ACQUIRED_HIGH_TREASURE;
            case ITEM_ACQUIRED_SUPREME -> ACQUIRED_SUPREME_TREASURE;
            default -> this;
        };
    }
    /**
     * For example, MERIT_TREASURE shows the colour of INNATE_SUPREME_TREASURE.
     */
    public int rgb() { return paletteGrade().rgb; }
    public Domain domain() { return domain; }
    public boolean isMerit() { return domain == Domain.MERIT_ARTIFACT; }
    /**
     * A merit request accepts only merit grades, not grades of the ALL domain. Other requests
     * accept grades of the ALL domain and of the same domain. An artifact request also accepts
     * merit grades, and an item request also accepts the two dao grades. Example: LOW applies to
     * SPELL but not to MERIT_ARTIFACT.
     */
    public boolean appliesTo(Domain requested) {
        if (requested == null) return false;
        if (requested == Domain.MERIT_ARTIFACT) return isMerit();
        return domain == Domain.ALL || domain == requested
            || requested == Domain.ARTIFACT && domain == Domain.MERIT_ARTIFACT
            || (requested == Domain.ITEM && (this == HEAVENLY_DAO || this == CHAOS_GREAT_DAO));
    }
    public Component displayName() {
        // These are the two key prefixes that ArtifactGradeTooltips.replaceBadge recognises as a
        // badge label.
        return Component.m_237115_((domain == Domain.ALL ? "item_tier." : "cultivation_grade.") + "teldavo_cultivation." + id);
    }
    /**
     * Colours a copy of the name; the component passed in is left unchanged.
     */
    public Component styledName(Component name) { return name.m_6881_().m_130938_(style -> style.m_178520_(rgb())); }

    public static CultivationGrade legacy(ItemTier tier) {
        // Each ItemTier maps to the grade of the same name; a null tier throws.
        return switch (tier) { case LOW -> LOW; case MID -> MID; case HIGH -> HIGH; case SUPREME -> SUPREME; case IMMORTAL -> IMMORTAL; };
    }
    /** Same as {@link #legacy(ItemTier)}. */
    public static CultivationGrade fromLegacy(ItemTier tier) { return legacy(tier); }
    public static CultivationGrade byId(String id, Domain domain) {
        CultivationGrade grade = find(id, domain);
        // Falls back to LOW for an unknown id or a grade outside the requested domain.
        return grade == null ? LOW : grade;
    }
    @Nullable public static CultivationGrade find(String id, Domain domain) {
        CultivationGrade grade = BY_ID.get(id);
        // Null for an unknown id, a domain the grade doesn't apply to, or a null domain.
        return grade != null && grade.appliesTo(domain) ? grade : null;
    }
}
