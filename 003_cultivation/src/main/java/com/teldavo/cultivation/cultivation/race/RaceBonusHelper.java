/*
 * Turns attribute points into stat bonuses by race form: HP per constitution point, attack per
 * physique point, qi-sea and qi-recovery scaling, and a lifespan multiplier by race. Each rate
 * method maps a form to one of three constant tiers. Forms that use human scale get the human
 * value, HALF_DEMON gets the middle one, and any other form gets the demon one. Null forms and
 * races count as HUMAN throughout.
 */
package com.teldavo.cultivation.cultivation.race;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.util.SpellBalanceTable;

import org.jetbrains.annotations.Nullable;

/**
 * 按种族形态折算的属性加成：体质生命、体魄攻击、气海倍率与寿数倍率。
 *
 * <p>按人形尺度计算的形态一律使用人族数值；半妖介于人族与妖族之间。</p>
 */
public final class RaceBonusHelper {

    /** 每点体质增加的生命上限：人族、半妖、妖族。 */
    public static final double HP_PER_POINT_HUMAN = 2.0D;
    public static final double HP_PER_POINT_HALF_DEMON = 6.0D;
    public static final double HP_PER_POINT_DEMON = 12.0D;

    /** 每点体魄增加的基础攻击：人族、半妖、妖族。 */
    public static final double MELEE_PER_POINT_HUMAN = 0.5D;
    public static final double MELEE_PER_POINT_HALF_DEMON = 1.0D;
    public static final double MELEE_PER_POINT_DEMON = 2.0D;

    /** 气海倍率：人族、半妖、妖族。 */
    public static final double QI_SEA_MULT_HUMAN = 1.0D;
    public static final double QI_SEA_MULT_HALF_DEMON = 0.8D;
    public static final double QI_SEA_MULT_DEMON = 0.5D;

    /** 寿数倍率：人族与巫族 1×、半妖 2×、妖族 5×。 */
    public static final int LIFESPAN_MULT_HUMAN = 1;
    public static final int LIFESPAN_MULT_HALF_DEMON = 2;
    public static final int LIFESPAN_MULT_DEMON = 5;

    private RaceBonusHelper() {
    }

    // —— 空值按人族处理 ——
    private static RaceForm safe(@Nullable RaceForm form) {
        return form == null ? RaceForm.HUMAN : form;
    }

    private static Race safe(@Nullable Race race) {
        return race == null ? Race.HUMAN : race;
    }

    /** 角色当前的有效形态。 */
    public static RaceForm formOf(@Nullable CultivationData cdata) {
        // Form resolution is left entirely to RaceForm.effectiveForm.
        return RaceForm.effectiveForm(cdata);
    }

    /** 每点体质增加的生命上限。 */
    public static double hpPerPoint(@Nullable RaceForm form) {
        RaceForm f = safe(form);
        if (f.usesHumanScale()) {
            return HP_PER_POINT_HUMAN;
        }
        // Any form that is neither human-scale nor HALF_DEMON gets the demon rate.
        return f == RaceForm.HALF_DEMON ? HP_PER_POINT_HALF_DEMON : HP_PER_POINT_DEMON;
    }

    /** 体质带来的生命上限加成；负点数按 0 计。 */
    public static double constitutionHpBonus(@Nullable RaceForm form, int constitutionPoints) {
        // Example: 10 points as HALF_DEMON give 10 × 6 = 60, while -5 points give 0 for every
        // form.
        return Math.max(0, constitutionPoints) * hpPerPoint(form);
    }

    /** 每点体魄增加的基础攻击。 */
    public static double meleePerPoint(@Nullable RaceForm form) {
        RaceForm f = safe(form);
        if (f.usesHumanScale()) {
            return MELEE_PER_POINT_HUMAN;
        }
        return f == RaceForm.HALF_DEMON ? MELEE_PER_POINT_HALF_DEMON : MELEE_PER_POINT_DEMON;
    }

    /** 体魄带来的基础攻击加成；负点数按 0 计。 */
    public static double physiqueAttackBonus(@Nullable RaceForm form, int physiquePoints) {
        return Math.max(0, physiquePoints) * meleePerPoint(form);
    }

    /**
     * 体魄攻击加成再乘以境界近战系数。
     */
    public static double physiqueAttackBonus(@Nullable RaceForm form, int physiquePoints,
                                             @Nullable Realm realm,
                                             int looseImmortalTribulations) {
        // Example: 4 physique points in a demon-rate form give 8 before the realm factor.
        // SpellBalanceTable supplies that factor from the realm and the loose-immortal tribulation
        // count.
        return physiqueAttackBonus(form, physiquePoints)
                * SpellBalanceTable.meleeRealmFactor(realm, looseImmortalTribulations);
    }

    /** 气海倍率。 */
    public static double qiSeaMultiplier(@Nullable RaceForm form) {
        RaceForm f = safe(form);
        if (f.usesHumanScale()) {
            return QI_SEA_MULT_HUMAN;
        }
        return f == RaceForm.HALF_DEMON ? QI_SEA_MULT_HALF_DEMON : QI_SEA_MULT_DEMON;
    }

    /** 气海容量缩放：人形 1×、半妖 0.8×、妖族 0.5×；正值缩放后至少为 1。 */
    public static long scaleQiSea(@Nullable RaceForm form, long baseQiSea) {
        double m = qiSeaMultiplier(form);
        // A zero or negative base returns 0, and a human-scale form returns the base unchanged.
        if (m == 1.0D || baseQiSea <= 0L) {
            return Math.max(0L, baseQiSea);
        }
        // Example: base 3 in a demon-rate form gives round(1.5) = 2, and base 1 at 0.8 gives
        // round(0.8) = 1.
        return Math.max(1L, Math.round(baseQiSea * m));
    }

    /** 气海恢复按同一倍率缩放；倍率为 1 时原样返回。 */
    public static long scaleQiRecovery(@Nullable RaceForm form, long baseQiRecovery) {
        double m = qiSeaMultiplier(form);
        if (m == 1.0D || baseQiRecovery <= 0L) {
            return Math.max(0L, baseQiRecovery);
        }
        // Unlike scaleQiSea, the floor here is 0, not 1.
        return Math.max(0L, Math.round(baseQiRecovery * m));
    }

    /** 寿数倍率。 */
    public static int lifespanMultiplier(@Nullable Race race) {
        // WU shares the human multiplier. The switch has no default, so a new race needs a case
        // here.
        return switch (safe(race)) {
            case HUMAN, WU -> LIFESPAN_MULT_HUMAN;
            case HALF_DEMON -> LIFESPAN_MULT_HALF_DEMON;
            case DEMON -> LIFESPAN_MULT_DEMON;
        };
    }
}
