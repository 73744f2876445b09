/*
 * Single list of grades shared by artifacts, techniques and spells. Each grade carries an id, a
 * rank, an RGB colour and a domain. appliesTo decides which contexts accept a grade. displayName
 * chooses its translation key prefix by domain, and legacy maps each ItemTier onto the five
 * ALL-domain grades. Ranks are not unique across domains: the merit, technique and spell grades
 * reuse numbers from the artifact range, so comparing ranks only makes sense within a domain.
 */
package com.teldavo.cultivation.cultivation.grade;

import com.teldavo.cultivation.cultivation.ItemTier;

import net.minecraft.network.chat.Component;

/**
 * Single user-facing taxonomy shared by items, techniques, weaponry and spells.
 */
public enum CultivationGrade {
    // First five values intentionally retain their legacy ItemTier ordinals.
    LOW("low", 0, 0x9BC9A8, Domain.ALL),
    MID("mid", 1, 0x5BA8E8, Domain.ALL),
    HIGH("high", 2, 0xC080F0, Domain.ALL),
    SUPREME("supreme", 3, 0xFFE680, Domain.ALL),
    IMMORTAL("immortal", 4, 0xE07028, Domain.ALL),

    /**
     * Artifact-only grades continue the ranks from 5 to 16.
     */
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
     * Merit grades reuse ranks 8 and 9, the same as ACQUIRED_SUPREME_TREASURE and
     * ACQUIRED_SUPREME_ARTIFACT.
     */
    MERIT_TREASURE("merit_treasure", 8, 0xF0D787, Domain.MERIT_ARTIFACT),
    ACQUIRED_MERIT_SUPREME_ARTIFACT("acquired_merit_supreme_artifact", 9, 0xFFEBAE,
            Domain.MERIT_ARTIFACT),

    /**
     * Technique and spell ranks start again at 5 within their own domains.
     */
    HEAVENLY_DAO("heavenly_dao", 5, 0xF5C269, Domain.TECHNIQUE),
    CHAOS_GREAT_DAO("chaos_great_dao", 6, 0xD6BAED, Domain.TECHNIQUE),
    LESSER_DIVINE_ABILITY("lesser_divine_ability", 5, 0x85D3DC, Domain.SPELL),
    GREATER_DIVINE_ABILITY("greater_divine_ability", 6, 0xE6CA89, Domain.SPELL),
    SUPREME_DIVINE_ABILITY("supreme_divine_ability", 7, 0xDFC7F5, Domain.SPELL);

    public enum Domain {
        ALL, ARTIFACT, MERIT_ARTIFACT, TECHNIQUE, SPELL
    }

    private final String id;
    private final int rank;
    private final int rgb;
    private final Domain domain;

    CultivationGrade(String id, int rank, int rgb, Domain domain) {
        this.id = id;
        this.rank = rank;
        this.rgb = rgb;
        this.domain = domain;
    }

    public String id() {
        return id;
    }

    public int rank() {
        return rank;
    }

    public int rgb() {
        return rgb;
    }

    public Domain domain() {
        return domain;
    }

    public boolean isMerit() {
        return domain == Domain.MERIT_ARTIFACT;
    }

    /**
     * ALL-domain grades apply to every request, and a MERIT_ARTIFACT grade also answers ARTIFACT
     * requests, but not the reverse. For example, MERIT_TREASURE.appliesTo(ARTIFACT) is true,
     * while CHAOS_TREASURE.appliesTo(MERIT_ARTIFACT) is false.
     */
    public boolean appliesTo(Domain requested) {
        return domain == Domain.ALL || domain == requested
                || (requested == Domain.ARTIFACT && domain == Domain.MERIT_ARTIFACT);
    }

    /**
     * MID yields "item_tier.teldavo_cultivation.mid" and CHAOS_TREASURE yields
     * "cultivation_grade.teldavo_cultivation.chaos_treasure". These are the two prefixes the
     * tooltip code recognises as tier keys.
     */
    public Component displayName() {
        return Component.m_237115_((domain == Domain.ALL ? "item_tier." : "cultivation_grade.")
                + "teldavo_cultivation." + id);
    }

    /** Returns a copy of the name coloured with this grade's colour. */
    public Component styledName(Component name) {
        return name.m_6881_().m_130938_(style -> style.m_178520_(rgb));
    }

    public static CultivationGrade legacy(ItemTier tier) {
        // The switch covers every ItemTier constant and has no default. A null tier throws
        // NullPointerException.
        return switch (tier) {
            case LOW -> LOW;
            case MID -> MID;
            case HIGH -> HIGH;
            case SUPREME -> SUPREME;
            case IMMORTAL -> IMMORTAL;
        };
    }

    public static CultivationGrade fromLegacy(ItemTier tier) {
        return legacy(tier);
    }

    /**
     * Returns the first match in declaration order. An unknown id or a domain mismatch yields LOW
     * rather than null, so callers cannot tell a miss from a real LOW.
     */
    public static CultivationGrade byId(String id, Domain domain) {
        for (CultivationGrade grade : values()) {
            if (grade.id.equals(id) && grade.appliesTo(domain)) return grade;
        }
        return LOW;
    }
}
