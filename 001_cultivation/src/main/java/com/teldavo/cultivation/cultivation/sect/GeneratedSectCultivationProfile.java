/*
 * Derives a fixed realm and sub-stage for each sect role from the sect id and a power score, so
 * the same sect always yields the same hierarchy without storing any random state. forRole hashes
 * the id to a seed and picks the master's progress index from the power score with seeded jitter.
 * From there it either builds the ancestor profile or lowers the master's index by a role offset
 * scaled to the room above the lowest cultivator index. Each random choice mixes the seed with its
 * own constant, giving separate draws from one seed, and fromProgressIndex turns indices back into
 * Profile records.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import java.util.Objects;

/**
 * Deterministic cultivation assignment for sect NPCs.
 */
public final class GeneratedSectCultivationProfile {
    /**
     * Lowest progress index any generated member can have.
     */
    private static final int MIN_CULTIVATOR_PROGRESS =
            Realm.QI_REFINING.progressIndex(SubStage.EARLY);
    private static final int MAX_MORTAL_REALM_PROGRESS =
            Realm.TRIBULATION_TRANSCENDENCE.progressIndex(SubStage.PEAK);
    private static final int MAX_POWER_SCORE = 4;
    private static final int MIN_ORDINARY_ROLE_SPAN = 7;
    private static final int MAX_ORDINARY_ROLE_SPAN = 20;
    /**
     * Keeping the master at least seven steps above the lowest cultivator index makes every
     * ordinary role span at least MIN_ORDINARY_ROLE_SPAN.
     */
    private static final int MIN_MASTER_PROGRESS =
            MIN_CULTIVATOR_PROGRESS + MIN_ORDINARY_ROLE_SPAN;
    /** Small, fixed ratios, indexed by the clamped 0..4 power score. */
    private static final double[] ANCESTOR_IMMORTAL_CHANCE_BY_POWER =
            {0.02D, 0.05D, 0.12D, 0.24D, 0.38D};
    /** Conditional probability that the already rare immortal branch becomes a Loose Immortal. */
    private static final double ANCESTOR_LOOSE_IMMORTAL_CHANCE = 0.24D;
    /**
     * Inclusive tribulation bounds for Loose Immortal ancestors, indexed by clamped power score
     * like the chance table.
     */
    private static final int[] ANCESTOR_LOOSE_MIN_TRIBULATIONS = {1, 1, 2, 3, 5};
    private static final int[] ANCESTOR_LOOSE_MAX_TRIBULATIONS = {3, 4, 6, 8, 9};

    private GeneratedSectCultivationProfile() {
    }

    public record Profile(Realm realm, SubStage subStage, int looseImmortalTribulations) {
        public Profile {
            Objects.requireNonNull(realm, "realm");
            Objects.requireNonNull(subStage, "subStage");
            if (realm == Realm.MORTAL) {
                throw new IllegalArgumentException("Generated sect members must be cultivators");
            }
            if (realm == Realm.LOOSE_IMMORTAL) {
                if (looseImmortalTribulations < 1 || looseImmortalTribulations > 9) {
                    throw new IllegalArgumentException("Loose Immortal tribulations must be within 1..9");
                }
            } else if (looseImmortalTribulations != 0) {
                throw new IllegalArgumentException("Only Loose Immortals may carry tribulation levels");
            }
        }

        public int progressIndex() {
            return realm.progressIndex(subStage);
        }
    }

    public static Profile forRole(String sectId, int powerScore, SectRole role) {
        Objects.requireNonNull(sectId, "sectId");
        Objects.requireNonNull(role, "role");
        // Keeps every table lookup in bounds: 7 becomes 4 and -2 becomes 0.
        int clampedPower = Math.max(0, Math.min(MAX_POWER_SCORE, powerScore));
        long sectSeed = stableSectSeed(sectId);
        int masterProgress = masterProgress(sectSeed, clampedPower);
        if (role == SectRole.ANCESTOR) {
            // Ancestors get their own profile, derived from the master's progress and the power score.
            return ancestorProfile(sectSeed, clampedPower, masterProgress);
        }

        // Smaller sects compress their hierarchy into fewer progress levels.
        int span = Math.min(MAX_ORDINARY_ROLE_SPAN, masterProgress - MIN_CULTIVATOR_PROGRESS);
        // Example: with span 13, an OUTER_DISCIPLE sits 8 steps below the master;
        // fromProgressIndex still clamps the result into the valid range.
        return fromProgressIndex(masterProgress - scaledRoleOffset(role, span));
    }

    /** A power-based centre realm, jittered by up to one realm either way, with a seeded sub-stage. */
    private static int masterProgress(long sectSeed, int powerScore) {
        Realm centerRealm = switch (powerScore) {
            case 0 -> Realm.GOLDEN_CORE;
            case 1 -> Realm.NASCENT_SOUL;
            case 2 -> Realm.SOUL_FORMATION;
            case 3 -> Realm.VOID_REFINING;
            default -> Realm.MAHAYANA;
        };
        // floorMod keeps a negative mixed value in 0..2, so the jitter is -1, 0 or +1.
        int realmJitter = Math.floorMod((int) mix64(sectSeed ^ 0x4D4553544552L), 3) - 1;
        // The jittered realm is clamped by ordinal between FOUNDATION_BUILDING and
        // TRIBULATION_TRANSCENDENCE before the sub-stage is applied.
        int realmOrdinal = Math.max(Realm.FOUNDATION_BUILDING.ordinal(),
                Math.min(Realm.TRIBULATION_TRANSCENDENCE.ordinal(),
                        centerRealm.ordinal() + realmJitter));
        SubStage subStage = SubStage.values()[
                Math.floorMod((int) mix64(sectSeed ^ 0x51B57A6ED00DL), SubStage.values().length)];
        // The floor at MIN_MASTER_PROGRESS guarantees room for the minimum role span.
        return Math.max(MIN_MASTER_PROGRESS, Realm.values()[realmOrdinal].progressIndex(subStage));
    }

    /** Immortality is the rare branch; other ancestors stay mortal, a few steps above the master. */
    private static Profile ancestorProfile(long sectSeed, int powerScore, int masterProgress) {
        // A master already at or past early TRIBULATION_TRANSCENDENCE forces the immortal branch;
        // otherwise at power 2 the chance is 0.12, and the Loose Immortal sub-branch then takes
        // 0.12 * 0.24, about 2.9 percent of such sects.
        boolean immortal = masterProgress >= Realm.TRIBULATION_TRANSCENDENCE.progressIndex(SubStage.EARLY)
                || unitInterval(mix64(sectSeed ^ 0xA11C_E570_1234L))
                < ANCESTOR_IMMORTAL_CHANCE_BY_POWER[powerScore];
        if (immortal) {
            // A second independent rare draw selects the Loose Immortal subbranch.
            // Its tribulation tier is then drawn from a range set by the sect's scored power.
            boolean looseImmortal = unitInterval(mix64(sectSeed ^ 0x1005E1A1CA7EL))
                    < ANCESTOR_LOOSE_IMMORTAL_CHANCE;
            if (looseImmortal) {
                return new Profile(Realm.LOOSE_IMMORTAL, SubStage.EARLY,
                        looseImmortalTribulations(sectSeed, powerScore));
            }
            return new Profile(Realm.TRUE_IMMORTAL, SubStage.EARLY, 0);
        }

        // Four to seven steps above the master, capped at the mortal peak.
        int extraProgress = 4 + Math.floorMod((int) mix64(sectSeed ^ 0xAACE_5700_5EEDL), 4);
        return fromProgressIndex(Math.min(MAX_MORTAL_REALM_PROGRESS, masterProgress + extraProgress));
    }

    private static int looseImmortalTribulations(long sectSeed, int powerScore) {
        int min = ANCESTOR_LOOSE_MIN_TRIBULATIONS[powerScore];
        int max = ANCESTOR_LOOSE_MAX_TRIBULATIONS[powerScore];
        double sample = unitInterval(mix64(sectSeed ^ 0xAACE_57B1_07L));
        // sample lies in [0, 1), so the product floors into 0..max-min; example at power 2 with
        // sample 0.5: 2 + floor(0.5 * 5) = 4.
        return min + Math.min(max - min, (int) (sample * (max - min + 1)));
    }

    private static int scaledRoleOffset(SectRole role, int span) {
        // slot is the offset at the minimum span of 7, and targetOffset the offset at the full
        // span of 20.
        int slot = switch (role) {
            case MASTER -> 0;
            case GRAND_ELDER -> 1;
            case ELDER -> 2;
            case DIRECT_DISCIPLE -> 3;
            case INNER_DISCIPLE -> 4;
            case OUTER_DISCIPLE -> 5;
            case GUARD_DISCIPLE -> 6;
            case SERVANT -> 7;
            case ANCESTOR, NONE -> throw new IllegalArgumentException("Role has no ordinary generated-cultivation slot: " + role);
        };
        int targetOffset = switch (role) {
            case MASTER -> 0;
            case GRAND_ELDER -> 2;
            case ELDER -> 4;
            case DIRECT_DISCIPLE -> 6;
            case INNER_DISCIPLE -> 8;
            case OUTER_DISCIPLE -> 12;
            case GUARD_DISCIPLE -> 16;
            case SERVANT -> 20;
            case ANCESTOR, NONE -> throw new IllegalArgumentException("Role has no ordinary generated-cultivation slot: " + role);
        };
        // Example: OUTER_DISCIPLE at span 13 gives extraSpan 6 and offset 5 + 7 * 6 / 13 = 8 in
        // integer division, and 12 at span 20; a SERVANT's offset always equals the span, placing
        // it at the lowest cultivator index whenever the span is below 20.
        int extraSpan = Math.max(0, span - MIN_ORDINARY_ROLE_SPAN);
        int maxExtraSpan = MAX_ORDINARY_ROLE_SPAN - MIN_ORDINARY_ROLE_SPAN;
        // At the minimum span each role sits its slot below the master; at the full span it reaches its target offset.
        return slot + (targetOffset - slot) * extraSpan / maxExtraSpan;
    }

    private static Profile fromProgressIndex(int progressIndex) {
        // Clamped between the lowest cultivator index and the early Loose Immortal index before
        // decoding.
        int progress = Math.max(MIN_CULTIVATOR_PROGRESS,
                Math.min(Realm.LOOSE_IMMORTAL.progressIndex(SubStage.EARLY), progressIndex));
        // Both immortal realms are returned directly rather than through the arithmetic below; a
        // clamped Loose Immortal gets the minimum tribulation count of 1.
        if (progress == Realm.LOOSE_IMMORTAL.progressIndex(SubStage.EARLY)) {
            return new Profile(Realm.LOOSE_IMMORTAL, SubStage.EARLY, 1);
        }
        if (progress == Realm.TRUE_IMMORTAL.progressIndex(SubStage.EARLY)) {
            return new Profile(Realm.TRUE_IMMORTAL, SubStage.EARLY, 0);
        }
        // Otherwise index p decodes to realm ordinal 1 + (p - 1) / n and sub-stage (p - 1) % n,
        // where n is the number of sub-stages.
        int zeroBased = progress - 1;
        Realm realm = Realm.values()[1 + zeroBased / SubStage.values().length];
        SubStage subStage = SubStage.values()[zeroBased % SubStage.values().length];
        return new Profile(realm, subStage, 0);
    }

    /** Stable across server restarts and JVM string-hash implementations. */
    private static long stableSectSeed(String sectId) {
        // FNV-1a over the UTF-16 chars, then mixed, so the seed depends only on the id text and
        // not on String.hashCode.
        long hash = 0xCBF29CE484222325L;
        for (int i = 0; i < sectId.length(); i++) {
            hash ^= sectId.charAt(i);
            hash *= 0x100000001B3L;
        }
        return mix64(hash);
    }

    private static long mix64(long value) {
        // Shift-xor-multiply rounds spread each input bit across the whole result, so salts or ids
        // differing slightly give unrelated draws.
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    private static double unitInterval(long value) {
        // Keeps the top 53 bits and scales by 2^-53, giving an exactly representable double in [0,
        // 1).
        return (value >>> 11) * 0x1.0p-53D;
    }
}
