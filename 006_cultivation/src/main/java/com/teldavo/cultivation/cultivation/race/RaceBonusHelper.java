package com.teldavo.cultivation.cultivation.race;

import com.teldavo.cultivation.cultivation.AttributeGrowth;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.util.SpellBalanceTable;

import org.jetbrains.annotations.Nullable;

/**
 * Race-specific magnitudes. Form-based formulas take a {@link RaceForm}; forms using the human
 * scale take the human numbers.
 * <ul>
 *   <li>Constitution → max HP: Human 2.0 / Half-demon 3.0 / Demon 4.0 per point.</li>
 *   <li>Physique → melee bonus: Human 0.5 / Half-demon 1.0 / Demon 2.0 per point.</li>
 *   <li>Qi Sea multiplier: Human 1.0 / Half-demon 0.8 / Demon 0.5.</li>
 *   <li>Lifespan: Human 1× / Wu 1× / Half-demon 2× / Demon 5×.</li>
 * </ul>
 */
public final class RaceBonusHelper {
    // Flat constitution HP: full demon = 2 × human, half demon = 1.5 × human.
    public static final double HP_PER_POINT_HUMAN = 2.0;
    public static final double HP_PER_POINT_HALF_DEMON = 3.0;
    public static final double HP_PER_POINT_DEMON = 4.0;
    public static final double MELEE_PER_POINT_HUMAN = 0.5;
    public static final double MELEE_PER_POINT_HALF_DEMON = 1.0;
    public static final double MELEE_PER_POINT_DEMON = 2.0;
    public static final double QI_SEA_MULT_HUMAN = 1.0;
    public static final double QI_SEA_MULT_HALF_DEMON = 0.8;
    public static final double QI_SEA_MULT_DEMON = 0.5;
    public static final int LIFESPAN_MULT_HUMAN = 1;
    public static final int LIFESPAN_MULT_HALF_DEMON = 2;
    public static final int LIFESPAN_MULT_DEMON = 5;

    private RaceBonusHelper() {
    }

    /**
     * A null form reads as human, so it gets the human numbers.
     */
    private static RaceForm safe(@Nullable RaceForm form) {
        return form == null ? RaceForm.HUMAN : form;
    }

    private static Race safe(@Nullable Race race) {
        return race == null ? Race.HUMAN : race;
    }

    /** The effective body form these bonuses read. */
    public static RaceForm formOf(@Nullable CultivationData data) {
        return RaceForm.effectiveForm(data);
    }

    public static double hpPerPoint(@Nullable RaceForm form) {
        form = safe(form);
        // Any form on the human scale takes human values whatever its race. Among the others, only
        // HALF_DEMON gets the middle value and every remaining form gets the demon value.
        if (form.usesHumanScale()) {
            return HP_PER_POINT_HUMAN;
        }
        return form == RaceForm.HALF_DEMON ? HP_PER_POINT_HALF_DEMON : HP_PER_POINT_DEMON;
    }

    public static double constitutionHpBonus(@Nullable RaceForm form, int blueprintConstitution) {
        // The blueprint value passes through AttributeGrowth.body before the per-point rate is
        // applied.
        return AttributeGrowth.body(blueprintConstitution) * hpPerPoint(form);
    }

    public static double meleePerPoint(@Nullable RaceForm form) {
        form = safe(form);
        if (form.usesHumanScale()) {
            return MELEE_PER_POINT_HUMAN;
        }
        return form == RaceForm.HALF_DEMON ? MELEE_PER_POINT_HALF_DEMON : MELEE_PER_POINT_DEMON;
    }

    public static double physiqueAttackBonus(@Nullable RaceForm form, int blueprintPhysique) {
        return AttributeGrowth.body(blueprintPhysique) * meleePerPoint(form);
    }

    /** Physique melee bonus scaled by the realm's melee factor. */
    public static double physiqueAttackBonus(@Nullable RaceForm form, int blueprintPhysique,
            @Nullable Realm realm, int immortalLooseTribulation) {
        return physiqueAttackBonus(form, blueprintPhysique)
                * SpellBalanceTable.meleeRealmFactor(realm, immortalLooseTribulation);
    }

    /** Physique melee bonus scaled by the realm's melee factor, taking the qi layer into account. */
    public static double physiqueAttackBonus(@Nullable RaceForm form, int blueprintPhysique,
            @Nullable Realm realm, long qiLayers, int immortalLooseTribulation) {
        // Same as the three-argument overload, but the realm factor also reads qiLayers.
        return physiqueAttackBonus(form, blueprintPhysique)
                * SpellBalanceTable.meleeRealmFactor(realm, qiLayers, immortalLooseTribulation);
    }

    /** Qi Sea multiplier of an effective body form. */
    public static double qiSeaMultiplier(@Nullable RaceForm form) {
        form = safe(form);
        if (form.usesHumanScale()) {
            return QI_SEA_MULT_HUMAN;
        }
        return form == RaceForm.HALF_DEMON ? QI_SEA_MULT_HALF_DEMON : QI_SEA_MULT_DEMON;
    }

    /** Scales a Qi Sea gain by the form's multiplier; a positive value never drops below 1. */
    public static long scaleQiSea(@Nullable RaceForm form, long base) {
        double mult = qiSeaMultiplier(form);
        // A neutral multiplier or a non-positive base skips rounding, and a negative base clamps
        // to 0.
        if (mult == 1.0 || base <= 0L) {
            return Math.max(0L, base);
        }
        // For example, a demon (0.5) turns 3 into round(1.5) = 2, and a half demon (0.8) turns 1
        // into 1. A positive gain never becomes 0.
        return Math.max(1L, Math.round(base * mult));
    }

    /** Scales a realm payout by the mean of 1.0 and the form's multiplier; a full demon gets
     * 1000 → 750. */
    public static long scaleRealmQi(@Nullable RaceForm form, long base) {
        if (base <= 0L) {
            return 0L;
        }
        // The penalty is halved: a half demon gets 1000 → 900, and a null or human-scale form
        // keeps 1000.
        return Math.round(base * ((1.0 + qiSeaMultiplier(form)) * 0.5));
    }

    /** Scales qi recovery by the form's multiplier; the result may round down to 0. */
    public static long scaleQiRecovery(@Nullable RaceForm form, long base) {
        double mult = qiSeaMultiplier(form);
        if (mult == 1.0 || base <= 0L) {
            return Math.max(0L, base);
        }
        // For example, a demon turns 7 into round(3.5) = 4. There is no floor of 1 here, unlike
        // scaleQiSea.
        return Math.max(0L, Math.round(base * mult));
    }

    public static int lifespanMultiplier(@Nullable Race race) {
        race = safe(race);
        // This reads Race, not the effective form, so a demon in human form still gets 5×. WU
        // shares the human multiplier, and the switch must name every Race constant.
        return switch (race) {
            case HUMAN, WU -> LIFESPAN_MULT_HUMAN;
            case HALF_DEMON -> LIFESPAN_MULT_HALF_DEMON;
            case DEMON -> LIFESPAN_MULT_DEMON;
        };
    }
}
