/*
 * Pure rules for beast zhenyuan points, held as five-slot int arrays indexed by the axis
 * constants. transition moves an array between realm/substage pairs: advancing adds the growth in
 * the automatic per-axis base plus newly earned free points on random axes, while falling back
 * rebases each axis and keeps the points above the old base. initial is a transition from zeros at
 * MORTAL EARLY. Every reader goes through normalize, so null, short or negative input becomes five
 * non-negative values. The remaining methods convert axes into health, attack, speed, spell, qi
 * and recovery bonuses, or into CSV for storage.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.BloodlineBonusHelper;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.RaceBonusHelper;
import com.teldavo.cultivation.cultivation.race.RaceForm;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.util.SpellBalanceTable;

import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/**
 * 妖兽真元属性纯规则。
 * <p>
 * 自动推演与自由点拆分。
 */
public final class BeastZhenyuanRules {

    /**
     * The index constants must stay within 0 to AXES-1, and toCsv writes the slots in this order.
     */
    public static final int AXES = 5;
    public static final int CONSTITUTION = 0;
    public static final int PHYSIQUE = 1;
    public static final int AGILITY = 2;
    public static final int SPELL_POWER = 3;
    public static final int QI_SEA = 4;

    private BeastZhenyuanRules() {
    }

    public static int[] initial(@Nullable Realm realm, @Nullable SubStage subStage, RandomSource random) {
        return transition(new int[AXES], Realm.MORTAL, SubStage.EARLY, realm, subStage, random);
    }

    public static int[] transition(int[] current, @Nullable Realm oldRealm, @Nullable SubStage oldSub,
                                    @Nullable Realm newRealm, @Nullable SubStage newSub, RandomSource random) {
        // normalize builds a new array, so the caller's array is never modified.
        int[] next = normalize(current);
        Realm from = oldRealm == null ? Realm.MORTAL : oldRealm;
        Realm to = newRealm == null ? Realm.MORTAL : newRealm;
        SubStage fromSub = oldSub == null ? SubStage.EARLY : oldSub;
        SubStage toSub = newSub == null ? SubStage.EARLY : newSub;
        // An unchanged stage returns the normalized copy with no random rolls.
        if (from == to && fromSub == toSub) {
            return next;
        }

        int oldBase = CultivationData.computeAutomaticZhenyuanAttrPerStat(from, fromSub);
        int newBase = CultivationData.computeAutomaticZhenyuanAttrPerStat(to, toSub);
        // A rollback means a lower realm, or the same realm at an earlier substage.
        boolean rollback = to.ordinal() < from.ordinal()
                || (to == from && toSub.ordinal() < fromSub.ordinal());

        if (rollback) {
            int target = newBase;
            for (int i = 0; i < AXES; i++) {
                // Points above the old base are kept as manual points on top of the new base. For
                // example, with an old base of 10 and a new base of 6, an axis at 14 keeps 4 and
                // becomes 10, and an axis at 8 becomes 6. Free points are not subtracted.
                int manual = Math.max(0, next[i] - oldBase);
                next[i] = target + manual;
            }
            return next;
        }

        // The base growth is clamped at zero, so a smaller new base never removes points when
        // advancing.
        int baseDelta = Math.max(0, newBase - oldBase);
        for (int i = 0; i < AXES; i++) {
            next[i] += baseDelta;
        }

        int oldFree = CultivationData.computeTotalZhenyuanEarned(from, fromSub, 0);
        int newFree = CultivationData.computeTotalZhenyuanEarned(to, toSub, 0);
        int freeDelta = Math.max(0, newFree - oldFree);
        for (int i = 0; i < freeDelta; i++) {
            // Each newly earned free point lands on a random axis. With a null random the points
            // go round-robin instead, as 0, 1, 2, 3, 4, 0 and so on.
            int axis = random == null ? i % AXES : random.m_188503_(AXES);
            next[axis]++;
        }
        return next;
    }

    public static int expectedTotal(@Nullable Realm realm, @Nullable SubStage subStage) {
        // The total is five times the automatic base plus the earned free points. Null and MORTAL
        // count as zero.
        if (realm == null || realm == Realm.MORTAL) {
            return 0;
        }
        SubStage safeSub = subStage == null ? SubStage.EARLY : subStage;
        return CultivationData.computeAutomaticZhenyuanAttrPerStat(realm, safeSub) * AXES
                + CultivationData.computeTotalZhenyuanEarned(realm, safeSub, 0);
    }

    /**
     * Extra entries are dropped, missing ones become 0 and negatives clamp to 0.
     */
    public static int[] normalize(@Nullable int[] attrs) {
        int[] out = new int[AXES];
        if (attrs == null) {
            return out;
        }
        for (int i = 0; i < Math.min(AXES, attrs.length); i++) {
            out[i] = Math.max(0, attrs[i]);
        }
        return out;
    }

    public static int[] parseCsv(@Nullable String raw) {
        int[] out = new int[AXES];
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        String[] parts = raw.split(",");
        for (int i = 0; i < Math.min(AXES, parts.length); i++) {
            try {
                // An unparsable entry becomes 0 and surrounding spaces are trimmed. For example,
                // "3, x,-2" parses to 3,0,0,0,0.
                out[i] = Math.max(0, Integer.parseInt(parts[i].trim()));
            } catch (NumberFormatException ignored) {
                out[i] = 0;
            }
        }
        return out;
    }

    public static String toCsv(@Nullable int[] attrs) {
        int[] safe = normalize(attrs);
        // The output always has exactly five comma-separated values, which parseCsv reads back in
        // the same order.
        return safe[0] + "," + safe[1] + "," + safe[2] + "," + safe[3] + "," + safe[4];
    }

    public static int[] withBloodline(@Nullable int[] attrs, @Nullable BeastLineage lineage) {
        // Bloodline points are added to a normalized copy under Race.DEMON.
        return BloodlineBonusHelper.addTo(normalize(attrs), lineage, Race.DEMON);
    }

    public static int sum(@Nullable int[] attrs) {
        int total = 0;
        for (int value : normalize(attrs)) {
            total += value;
        }
        return total;
    }

    /**
     * Every race-scaled bonus in this class uses this form.
     */
    public static final RaceForm FORM = RaceForm.DEMON_BEAST;

    public static double maxHealthBonus(@Nullable int[] attrs) {
        return RaceBonusHelper.constitutionHpBonus(FORM, normalize(attrs)[CONSTITUTION]);
    }

    public static double attackBonus(@Nullable int[] attrs) {
        return RaceBonusHelper.physiqueAttackBonus(FORM, normalize(attrs)[PHYSIQUE]);
    }

    public static double attackBonus(@Nullable int[] attrs, Realm realm, int looseImmortalTribulations) {
        return attackBonus(attrs) * SpellBalanceTable.meleeRealmFactor(realm, looseImmortalTribulations);
    }

    public static double moveSpeedMultiplyTotal(@Nullable int[] attrs) {
        int agility = normalize(attrs)[AGILITY];
        // Agility divides by 100 into a MULTIPLY_TOTAL amount, so 25 agility gives 0.25, which is
        // a quarter more speed.
        return agility * 1.0 / 100.0;
    }

    public static double spellDamageMultiplier(@Nullable int[] attrs) {
        int spellPower = normalize(attrs)[SPELL_POWER];
        // Each spell-power point adds 0.25 percent before bucketing, so 40 points give 1.10.
        double raw = 1.0 + (spellPower * 0.25) / 100.0;
        return SpellBalanceTable.bucket(raw);
    }

    public static int maxQiBonus(@Nullable int[] attrs) {
        int qiSea = normalize(attrs)[QI_SEA];
        // Qi sea is doubled in long arithmetic and the scaled result is capped at
        // Integer.MAX_VALUE before narrowing.
        return (int) Math.min(Integer.MAX_VALUE, RaceBonusHelper.scaleQiSea(FORM, qiSea * 2L));
    }

    public static int maxQiFor(@Nullable Realm realm, @Nullable SubStage subStage, @Nullable int[] attrs) {
        Realm r = realm == null ? Realm.MORTAL : realm;
        SubStage s = subStage == null ? SubStage.EARLY : subStage;
        // A null realm or substage defaults to MORTAL or EARLY, and a negative realm max qi counts
        // as zero.
        long base = RaceBonusHelper.scaleQiSea(FORM, Math.max(0L, r.maxQi(s)));
        return (int) Math.min(Integer.MAX_VALUE, base + maxQiBonus(attrs));
    }

    public static long qiRecoveryBonus(@Nullable int[] attrs) {
        int qiSea = normalize(attrs)[QI_SEA];
        // The recovery bonus is a tenth of qi sea, rounded half up, so 15 points give 2 before
        // scaling.
        return RaceBonusHelper.scaleQiRecovery(FORM, Math.round(qiSea * 0.1));
    }
}
