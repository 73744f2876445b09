package com.teldavo.cultivation.cultivation.race;

import com.teldavo.cultivation.cultivation.CultivationData;
import javax.annotation.Nullable;

/**
 * The body form a cultivator's stats are read in. Race alone gives HUMAN, HALF_DEMON, DEMON_BEAST
 * or WU; a demon that has taken human form reads as HUMAN_FORM_DEMON (human scale, bloodline
 * mechanics dormant, points kept). Lookups fail open to HUMAN.
 */
public enum RaceForm {
    HUMAN(true, false),
    HALF_DEMON(false, true),
    HUMAN_FORM_DEMON(true, false),
    DEMON_BEAST(false, true),
    WU(true, false);

    private final boolean humanScale;
    private final boolean bloodlineMechanics;

    RaceForm(boolean humanScale, boolean bloodlineMechanics) {
        this.humanScale = humanScale;
        this.bloodlineMechanics = bloodlineMechanics;
    }

    /** True when stats and size follow the human scale. */
    public boolean usesHumanScale() {
        return humanScale;
    }

    /** True when bloodline (beast lineage) mechanics are active in this form. */
    public boolean bloodlineMechanicsActive() {
        return bloodlineMechanics;
    }

    /** The form a race has by itself; null gives HUMAN. */
    public static RaceForm of(@Nullable Race race) {
        if (race == null) return HUMAN;
        return switch (race) {
            case HALF_DEMON -> HALF_DEMON;
            case DEMON -> DEMON_BEAST;
            case WU -> WU;
            default -> HUMAN;
        };
    }

    /**
     * The form the data is in now: a demon with the human-form flag is HUMAN_FORM_DEMON (a
     * half-demon keeps HALF_DEMON whatever the flag); null data gives HUMAN.
     */
    public static RaceForm effectiveForm(@Nullable CultivationData data) {
        if (data == null) return HUMAN;
        Race race = data.getRace();
        if (race == Race.DEMON && data.isHumanForm()) return HUMAN_FORM_DEMON;
        return of(race);
    }
}
