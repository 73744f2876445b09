/*
 * Numeric rules for a demon beast's five persisted zhenyuan attribute counters, stored as an int
 * array indexed by the axis constants. The counters are built from zero with initial, and each
 * realm or sub-stage change goes through transition. Both return a normalized copy, which callers
 * persist in the comma form made by toCsv and read back with parseCsv. At read time, effective
 * stacks the art, sedimentation, bloodline, immortal-body and yuling bonuses on top without
 * writing them back. The bonus getters then each read one axis of the result and scale it for the
 * demon-beast race form.
 */
package com.teldavo.cultivation.cultivation.beast;

import org.jetbrains.annotations.Nullable;

/**
 * Pure numeric rules for demon-beast zhenyuan attribute counters.
 *
 * <p>Beast attribute counters are persisted and grow with realm and
 * sub-stage transitions. Bloodline, sedimentation and art modifiers are
 * applied at read time only and are not persisted.</p>
 */
public final class BeastZhenyuanRules {
    /**
     * Length of every counter array this class returns; normalize pads or truncates input to this
     * size.
     */
    public static final int AXES = 5;
    public static final int CONSTITUTION = 0; // 体魄
    public static final int PHYSIQUE = 1;     // 筋骨
    public static final int AGILITY = 2;      // 敏捷
    public static final int SPELL_POWER = 3;  // 术力
    public static final int QI_SEA = 4;       // 气量

    /**
     * Only static helpers, so no instances.
     */
    private BeastZhenyuanRules() {
    }

    /** Apply all run-time modifiers in one place: arts augment, sedimentation, bloodline, yuling empowerment. */
    public static int[] effective(net.minecraft.world.entity.Entity entity, int[] base,
                                  BeastLineage lineage, com.teldavo.cultivation.cultivation.realm.Realm realm) {
        // Art augment runs first and sedimentation sees its output; bloodline and immortal body
        // are applied next, and yuling empowerment runs last on the full sum. Reordering changes
        // any step that scales rather than adds.
        int[] merged = com.teldavo.cultivation.cultivation.NaturalSedimentation
                .augment(entity, com.teldavo.cultivation.cultivation.beast
                        .BeastArtResources.augment(entity, base));
        return com.teldavo.cultivation.cultivation.yuling
                .YulingArts.empower(entity, withBloodline(merged, lineage, realm));
    }

    /**
     * Builds counters as a promotion from mortal/early with nothing allocated. A null or
     * mortal/early arrival therefore hits the same-stage exit in transition and yields all zeros.
     */
    public static int[] initial(@Nullable com.teldavo.cultivation.cultivation.realm.Realm arrivalRealm,
             @Nullable com.teldavo.cultivation.cultivation.realm.SubStage arrivalSubStage,
             net.minecraft.util.RandomSource random) {
        int[] zero = new int[]{0, 0, 0, 0, 0};
        return transition(zero,
                com.teldavo.cultivation.cultivation.realm.Realm.MORTAL,
                com.teldavo.cultivation.cultivation.realm.SubStage.EARLY,
                arrivalRealm, arrivalSubStage, random);
    }

    /**
     * Advance counters along a (realm, sub-stage) transition.
     *
     * <ul>
     *   <li>Promotion: add max(0, target auto - old auto) per stat to keep
     *       the automatic part in lock-step, then distribute the free-points
     *       delta randomly (round-robin when no random is given).</li>
     *   <li>Demotion: apply the new auto and keep the persisted excess
     *       above the old auto.</li>
     * </ul>
     *
     * @param current existing attrs (not mutated; a normalized copy is returned)
     */
    public static int[] transition(int[] current,
                                   @Nullable com.teldavo.cultivation.cultivation.realm.Realm oldRealm,
                                   @Nullable com.teldavo.cultivation.cultivation.realm.SubStage oldSubStage,
                                   @Nullable com.teldavo.cultivation.cultivation.realm.Realm newRealm,
                                   @Nullable com.teldavo.cultivation.cultivation.realm.SubStage newSubStage,
                                   net.minecraft.util.RandomSource random) {
        // Work on a fresh clamped copy so the caller's array is never changed, even on the early
        // return.
        int[] out = normalize(current);
        // Null realms and sub-stages count as mortal and early, so a missing stage compares equal
        // to mortal/early.
        com.teldavo.cultivation.cultivation.realm.Realm or = oldRealm == null ? com.teldavo.cultivation.cultivation.realm.Realm.MORTAL : oldRealm;
        com.teldavo.cultivation.cultivation.realm.Realm nr = newRealm == null ? com.teldavo.cultivation.cultivation.realm.Realm.MORTAL : newRealm;
        com.teldavo.cultivation.cultivation.realm.SubStage os = oldSubStage == null ? com.teldavo.cultivation.cultivation.realm.SubStage.EARLY : oldSubStage;
        com.teldavo.cultivation.cultivation.realm.SubStage ns = newSubStage == null ? com.teldavo.cultivation.cultivation.realm.SubStage.EARLY : newSubStage;
        if (or == nr && os == ns) return out;

        int oldAuto = com.teldavo.cultivation.cultivation.CultivationData
                .computeAutomaticZhenyuanAttrPerStat(or, os);
        int newAuto = com.teldavo.cultivation.cultivation.CultivationData
                .computeAutomaticZhenyuanAttrPerStat(nr, ns);
        // Demotion means a lower realm power, or the same realm with an earlier sub-stage; every
        // other change takes the promotion path below.
        boolean demote = nr.powerIndex() < or.powerIndex()
                || (nr == or && ns.ordinal() < os.ordinal());
        if (demote) {
            // Keep persisted excess above old auto but never below new auto.
            for (int i = 0; i < AXES; i++) {
                // Example: with old auto 10 and new auto 6, a stored 13 keeps excess 3 and becomes
                // 9. A stored 8 has no excess and becomes 6.
                int excess = Math.max(0, out[i] - oldAuto);
                out[i] = newAuto + excess;
            }
            return out;
        }

        // Clamped so a promotion never lowers the automatic part, even if the new stage's per-stat
        // auto is smaller.
        int autoDelta = Math.max(0, newAuto - oldAuto);
        for (int i = 0; i < AXES; i++) out[i] += autoDelta;

        // Free points come from the earned total at each stage with a zero extra argument. Only
        // the positive difference is handed out, one point at a time.
        int oldFree = com.teldavo.cultivation.cultivation.CultivationData
                .computeTotalZhenyuanEarned(or, os, 0);
        int newFree = com.teldavo.cultivation.cultivation.CultivationData
                .computeTotalZhenyuanEarned(nr, ns, 0);
        int delta = Math.max(0, newFree - oldFree);
        for (int i = 0; i < delta; i++) {
            // Without a random source points go round-robin. A delta of 7 adds 2 to constitution
            // and physique and 1 to each other axis. With a source, each point goes to the axis
            // index that m_188503_ returns for AXES.
            int idx = random == null ? (i % AXES)
                    : random.m_188503_(AXES);
            out[idx]++;
        }
        return out;
    }

    /** Expected total for a fresh beast before any in-game growth. */
    public static int expectedTotal(@Nullable com.teldavo.cultivation.cultivation.realm.Realm realm,
                                    @Nullable com.teldavo.cultivation.cultivation.realm.SubStage sub) {
        // A null or mortal realm short-circuits to 0 without asking CultivationData.
        if (realm == null || realm == com.teldavo.cultivation.cultivation.realm.Realm.MORTAL) return 0;
        com.teldavo.cultivation.cultivation.realm.SubStage s = sub == null
                ? com.teldavo.cultivation.cultivation.realm.SubStage.EARLY : sub;
        // Per-stat automatic value is multiplied by five to cover every axis, then the stage's
        // free points are added.
        int auto = com.teldavo.cultivation.cultivation.CultivationData
                .computeAutomaticZhenyuanAttrPerStat(realm, s) * AXES;
        int free = com.teldavo.cultivation.cultivation.CultivationData
                .computeTotalZhenyuanEarned(realm, s, 0);
        return auto + free;
    }

    /**
     * Always returns a new array of exactly five entries with negatives clamped to 0. For example
     * {3, -2} becomes {3, 0, 0, 0, 0}, and entries past the fifth are dropped.
     */
    public static int[] normalize(@Nullable int[] raw) {
        int[] safe = new int[AXES];
        if (raw == null) return safe;
        for (int i = 0; i < Math.min(AXES, raw.length); i++) safe[i] = Math.max(0, raw[i]);
        return safe;
    }

    /**
     * Reads at most five comma-separated fields. Blank or unparsable fields become 0 and negatives
     * are clamped, so "4, x,-7" gives {4, 0, 0, 0, 0}.
     */
    public static int[] parseCsv(@Nullable String csv) {
        int[] out = new int[AXES];
        if (csv == null || csv.isEmpty()) return out;
        String[] parts = csv.split(",");
        for (int i = 0; i < Math.min(AXES, parts.length); i++) {
            try {
                out[i] = Math.max(0, Integer.parseInt(parts[i].trim()));
            } catch (NumberFormatException ignored) {
                out[i] = 0;
            }
        }
        return out;
    }

    /**
     * Writes the axes in index order. For non-negative values the result parses back to the same
     * array with parseCsv.
     */
    public static String toCsv(@Nullable int[] attrs) {
        int[] safe = normalize(attrs);
        return safe[CONSTITUTION] + "," + safe[PHYSIQUE] + ","
                + safe[AGILITY] + "," + safe[SPELL_POWER] + "," + safe[QI_SEA];
    }

    /** Applies the demon-race bloodline bonus of the lineage to the normalized attrs. */
    public static int[] withBloodline(@Nullable int[] raw, @Nullable BeastLineage lineage) {
        // The counters are normalized before the bonus is added, so a null or short array still
        // reaches the helper as five entries.
        return com.teldavo.cultivation.cultivation.race.BloodlineBonusHelper
                .addTo(normalize(raw), lineage, com.teldavo.cultivation.cultivation.race.Race.DEMON);
    }

    /** Bloodline variant that also adds the realm's immortal-body zhenyuan. */
    public static int[] withBloodline(@Nullable int[] raw, @Nullable BeastLineage lineage,
                                      @Nullable com.teldavo.cultivation.cultivation.realm.Realm realm) {
        // The bloodline bonus is applied first, then the realm's immortal-body zhenyuan is added
        // to that result.
        return com.teldavo.cultivation.cultivation.ImmortalBody.of(realm)
                .addZhenyuan(withBloodline(raw, lineage));
    }

    /**
     * Sums the normalized copy, so negative or surplus entries do not count.
     */
    public static int sum(@Nullable int[] attrs) {
        int total = 0;
        for (int v : normalize(attrs)) total += v;
        return total;
    }

    // Getters return race-scaled values for the demon-beast form.
    public static final com.teldavo.cultivation.cultivation.race.RaceForm FORM =
            com.teldavo.cultivation.cultivation.race.RaceForm.DEMON_BEAST;

    /**
     * Each getter normalizes first, so a null array reads 0 on its axis; this one scales
     * constitution into health.
     */
    public static double maxHealthBonus(@Nullable int[] attrs) {
        return com.teldavo.cultivation.cultivation.race.RaceBonusHelper
                .constitutionHpBonus(FORM, normalize(attrs)[CONSTITUTION]);
    }

    /**
     * Physique feeds the melee attack bonus before any realm weighting.
     */
    public static double attackBonus(@Nullable int[] attrs) {
        return com.teldavo.cultivation.cultivation.race.RaceBonusHelper
                .physiqueAttackBonus(FORM, normalize(attrs)[PHYSIQUE]);
    }

    /** Realm-weighted variant. */
    public static double attackBonus(@Nullable int[] attrs,
            com.teldavo.cultivation.cultivation.realm.Realm realm, int looseImmortalTribulations) {
        // The plain physique bonus is multiplied by the balance table's melee factor for the realm
        // and loose-immortal tribulation count.
        return attackBonus(attrs) * com.teldavo.cultivation.util.SpellBalanceTable
                .meleeRealmFactor(realm, looseImmortalTribulations);
    }

    /**
     * The agility growth value is divided by 100, so a growth of 25 yields 0.25.
     */
    public static double moveSpeedMultiplyTotal(@Nullable int[] attrs) {
        return com.teldavo.cultivation.cultivation.AttributeGrowth
                .agility(normalize(attrs)[AGILITY])
                * 1.0 / 100.0;
    }

    public static double spellDamageMultiplier(@Nullable int[] attrs) {
        // Raw spell multiplier is snapped to a balance-table bucket.
        double raw = com.teldavo.cultivation.cultivation.AttributeGrowth.spellMultiplier(
                normalize(attrs)[SPELL_POWER]);
        return com.teldavo.cultivation.util.SpellBalanceTable.bucket(raw);
    }

    /**
     * The flat qi from the qi-sea axis is scaled for the form in a long, then capped at
     * Integer.MAX_VALUE before narrowing.
     */
    public static int maxQiBonus(@Nullable int[] attrs) {
        long bonus = com.teldavo.cultivation.cultivation.race.RaceBonusHelper
                .scaleQiSea(FORM, com.teldavo.cultivation.cultivation.AttributeGrowth
                        .qiFlat(normalize(attrs)[QI_SEA]));
        return (int) Math.min(Integer.MAX_VALUE, bonus);
    }

    /** Max qi for a beast, with null realm/sub-stage defaulting to mortal/early and no tribulations. */
    public static int maxQiFor(@Nullable com.teldavo.cultivation.cultivation.realm.Realm realm,
                                @Nullable com.teldavo.cultivation.cultivation.realm.SubStage subStage,
                                @Nullable int[] attrs) {
        com.teldavo.cultivation.cultivation.realm.Realm r = realm == null
                ? com.teldavo.cultivation.cultivation.realm.Realm.MORTAL : realm;
        com.teldavo.cultivation.cultivation.realm.SubStage s = subStage == null
                ? com.teldavo.cultivation.cultivation.realm.SubStage.EARLY : subStage;
        // Delegates with zero tribulations after defaulting the stage.
        return maxQiFor(r, s, 0, attrs);
    }

    public static int maxQiFor(com.teldavo.cultivation.cultivation.realm.Realm realm,
                                com.teldavo.cultivation.cultivation.realm.SubStage subStage,
                                int looseImmortalTribulations,
                                @Nullable int[] attrs) {
        // Realm base qi is scaled for the form, then the attribute bonus is added and the sum is
        // capped to fit an int.
        long base = com.teldavo.cultivation.cultivation.race.RaceBonusHelper
                .scaleRealmQi(FORM, com.teldavo.cultivation.cultivation.CombatQi
                        .base(realm, subStage, looseImmortalTribulations));
        return (int) Math.min(Integer.MAX_VALUE, base + maxQiBonus(attrs));
    }

    /** Qi-sub-layer-aware overload. */
    public static int maxQiFor(com.teldavo.cultivation.cultivation.realm.Realm realm,
                                com.teldavo.cultivation.cultivation.realm.SubStage subStage,
                                long qiLayer,
                                int looseImmortalTribulations, @Nullable int[] attrs) {
        // Same as the overload above, except the base also depends on the qi layer.
        long base = com.teldavo.cultivation.cultivation.race.RaceBonusHelper
                .scaleRealmQi(FORM, com.teldavo.cultivation.cultivation.CombatQi
                        .base(realm, subStage, qiLayer, looseImmortalTribulations));
        return (int) Math.min(Integer.MAX_VALUE, base + maxQiBonus(attrs));
    }

    public static long qiRecoveryBonus(@Nullable int[] attrs) {
        // Recovery also reads the qi-sea axis, scaled for the form and returned uncapped as a
        // long.
        return com.teldavo.cultivation.cultivation.race.RaceBonusHelper
                .scaleQiRecovery(FORM, com.teldavo.cultivation.cultivation.AttributeGrowth
                        .qiRecovery(normalize(attrs)[QI_SEA]));
    }
}
