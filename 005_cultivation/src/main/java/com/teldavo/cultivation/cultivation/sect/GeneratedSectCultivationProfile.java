/*
 * Derives a fixed realm and sub-stage for generated sect members from the sect id, the sect's
 * power score and the member's role. The id is hashed into a seed. Salted remixes of that seed
 * pick the master's realm, sub-stage and the ancestor's random choices, so the same inputs always
 * give the same profile. Every ordinary role is placed a scaled number of progress steps below the
 * master. Ancestors may instead become immortals. Wanderers reuse the ordinary ladder shifted
 * upward.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import java.util.Objects;

/** Stable, role-aware cultivation assigned to generated sect residents and wanderers. */
public final class GeneratedSectCultivationProfile {
    /** Generated sect members are placed at cultivator progression slots and above only. */
    private static final int MIN_CULTIVATOR_PROGRESS = Realm.QI_REFINING.progressIndex(SubStage.EARLY);
    /**
     * This is the highest progress index a mortal-realm ancestor can reach.
     */
    private static final int MAX_MORTAL_REALM_PROGRESS =
            Realm.TRIBULATION_TRANSCENDENCE.progressIndex(SubStage.PEAK);
    private static final int MAX_POWER_SCORE = 4;
    private static final int MIN_ORDINARY_ROLE_SPAN = 7; // Master -> Servant.
    private static final int MAX_ORDINARY_ROLE_SPAN = 20;
    /**
     * Keeping the master at least seven steps above the lowest cultivator slot leaves room for the
     * full Master-to-Servant ladder.
     */
    private static final int MIN_MASTER_PROGRESS = MIN_CULTIVATOR_PROGRESS + MIN_ORDINARY_ROLE_SPAN;

    /** Indexed by clamped sect power score. */
    private static final double[] ANCESTOR_IMMORTAL_CHANCE_BY_POWER = {0.02D, 0.05D, 0.12D, 0.24D, 0.38D};
    /**
     * Once an ancestor is immortal, this is the chance of becoming a Loose Immortal rather than a
     * True Immortal.
     */
    private static final double ANCESTOR_LOOSE_IMMORTAL_CHANCE = 0.24D;
    /**
     * Together with the maximum array, this gives the inclusive tribulation range for each clamped
     * power score. Every value lies within the 1..9 range the Profile record accepts.
     */
    private static final int[] ANCESTOR_LOOSE_MIN_TRIBULATIONS = {1, 1, 2, 3, 5};
    private static final int[] ANCESTOR_LOOSE_MAX_TRIBULATIONS = {3, 4, 6, 8, 9};

    private GeneratedSectCultivationProfile() {
    }

    public static Profile forRole(String sectId, int powerScore, SectRole role) {
        Objects.requireNonNull(sectId, "sectId");
        Objects.requireNonNull(role, "role");
        // Power is clamped to 0..4 so that it can safely index the five-entry arrays above.
        int power = Math.max(0, Math.min(MAX_POWER_SCORE, powerScore));
        long seed = stableSectSeed(sectId);
        int masterProgress = masterProgress(seed, power);
        if (role == SectRole.ANCESTOR) return ancestorProfile(seed, power, masterProgress);
        // Roles sit below the master anchor; their offsets widen with the room between the master
        // and the lowest cultivator stage.
        int roleSpan = Math.min(MAX_ORDINARY_ROLE_SPAN, masterProgress - MIN_CULTIVATOR_PROGRESS);
        // Because masterProgress is at least MIN_MASTER_PROGRESS, roleSpan is at least 7. The
        // servant's offset never exceeds roleSpan, so ordinary roles never fall below the first
        // cultivator slot.
        int progress = masterProgress - scaledRoleOffset(role, roleSpan);
        return fromProgressIndex(progress);
    }

    /**
     * A wanderer keeps their ordinary role's relative position, shifted up so that even the servant slot
     * reaches Foundation Building. Immortal profiles are returned unchanged.
     */
    public static Profile forFloatingRole(String sectId, int powerScore, SectRole role) {
        Profile ordinary = forRole(sectId, powerScore, role);
        // The shift is how far this sect's servant sits below Foundation Building's early stage,
        // or zero if it already reaches it. Every role in the sect is moved by the same amount.
        int floatingOffset = Math.max(0,
                Realm.FOUNDATION_BUILDING.progressIndex(SubStage.EARLY)
                - forRole(sectId, powerScore, SectRole.SERVANT).progressIndex());
        if (ordinary.realm().ordinal() >= Realm.TRUE_IMMORTAL.ordinal()) return ordinary;
        return fromProgressIndex(ordinary.progressIndex() + floatingOffset);
    }

    private static int masterProgress(long seed, int power) {
        // Stronger sects centre their master one realm higher per power point. Power 4, the
        // clamp's maximum, takes the default branch.
        int centerRealm = switch (power) {
            case 0 -> Realm.GOLDEN_CORE.ordinal();
            case 1 -> Realm.NASCENT_SOUL.ordinal();
            case 2 -> Realm.SOUL_FORMATION.ordinal();
            case 3 -> Realm.VOID_REFINING.ordinal();
            default -> Realm.MAHAYANA.ordinal();
        };
        // Stable per-sect jitter of up to one realm either way.
        int realmJitter = Math.floorMod((int) mix64(seed ^ 0x4d4553544552L), 3) - 1;
        // The jittered realm is clamped between Foundation Building and Tribulation Transcendence,
        // and the sub-stage is drawn from its own salted hash.
        int masterRealm = Math.max(Realm.FOUNDATION_BUILDING.ordinal(),
                Math.min(Realm.TRIBULATION_TRANSCENDENCE.ordinal(), centerRealm + realmJitter));
        SubStage subStage = SubStage.values()[Math.floorMod((int) mix64(seed ^ 0x51b57a6ed00dL), SubStage.values().length)];
        return Math.max(MIN_MASTER_PROGRESS, Realm.values()[masterRealm].progressIndex(subStage));
    }

    private static Profile ancestorProfile(long seed, int power, int masterProgress) {
        // A master already at Tribulation Transcendence forces an immortal ancestor. Otherwise the
        // power-indexed chance decides.
        boolean alreadyImmortal = masterProgress >= Realm.TRIBULATION_TRANSCENDENCE.progressIndex(SubStage.EARLY)
                || unitInterval(mix64(seed ^ 0xa11ce5701234L)) < ANCESTOR_IMMORTAL_CHANCE_BY_POWER[power];
        if (!alreadyImmortal) {
            // A mortal ancestor sits four to seven progress steps above the master, capped at the last
            // mortal stage.
            int extra = 4 + Math.floorMod((int) mix64(seed ^ 0xaace57005eedL), 4);
            return fromProgressIndex(Math.min(MAX_MORTAL_REALM_PROGRESS, masterProgress + extra));
        }
        boolean loose = unitInterval(mix64(seed ^ 0x1005e1a1ca7eL)) < ANCESTOR_LOOSE_IMMORTAL_CHANCE;
        if (loose) {
            return new Profile(Realm.LOOSE_IMMORTAL, SubStage.EARLY, looseImmortalTribulations(seed, power));
        }
        return new Profile(Realm.TRUE_IMMORTAL, SubStage.EARLY, 0);
    }

    private static int looseImmortalTribulations(long seed, int power) {
        int min = ANCESTOR_LOOSE_MIN_TRIBULATIONS[power];
        int max = ANCESTOR_LOOSE_MAX_TRIBULATIONS[power];
        double sample = unitInterval(mix64(seed ^ 0xaace57b107L));
        // The sample lies in [0,1), so the cast yields 0..max-min. The min guards the top edge.
        // For example, power 2 spans 2..6: the sample times 5 gives 0..4, so the count is 2..6.
        return min + Math.min(max - min, (int) (sample * (max - min + 1)));
    }

    /**
     * The offset moves linearly from a role's minimum slot at span 7 to its maximum slot at span
     * 20, using integer division that rounds down. For example, a servant at span 13 gets 7 + (13
     * * 6) / 13 = 13.
     */
    private static int scaledRoleOffset(SectRole role, int roleSpan) {
        int minSlot = switch (role) {
            case MASTER -> 0;
            case GRAND_ELDER -> 1;
            case ELDER -> 2;
            case DIRECT_DISCIPLE -> 3;
            case INNER_DISCIPLE -> 4;
            case OUTER_DISCIPLE -> 5;
            case GUARD_DISCIPLE -> 6;
            case SERVANT -> 7;
            // Ancestors and role-less members have no slot, so they fail fast here instead of
            // receiving an offset.
            case ANCESTOR, NONE -> throw new IllegalArgumentException(
                    "Role has no ordinary generated-cultivation slot: " + role);
        };
        int maxSlot = switch (role) {
            case MASTER -> 0;
            case GRAND_ELDER -> 2;
            case ELDER -> 4;
            case DIRECT_DISCIPLE -> 6;
            case INNER_DISCIPLE -> 8;
            case OUTER_DISCIPLE -> 12;
            case GUARD_DISCIPLE -> 16;
            case SERVANT -> 20;
            case ANCESTOR, NONE -> throw new IllegalArgumentException(
                    "Role has no ordinary generated-cultivation slot: " + role);
        };
        int extraSpan = Math.max(0, roleSpan - MIN_ORDINARY_ROLE_SPAN);
        int maxExtraSpan = MAX_ORDINARY_ROLE_SPAN - MIN_ORDINARY_ROLE_SPAN;
        return minSlot + (((maxSlot - minSlot) * extraSpan) / maxExtraSpan);
    }

    private static Profile fromProgressIndex(int progressIndex) {
        // The input is clamped between the first cultivator slot and the Loose Immortal entry
        // index. Indices above that map to a Loose Immortal with one tribulation.
        int clamped = Math.max(MIN_CULTIVATOR_PROGRESS,
                Math.min(Realm.LOOSE_IMMORTAL.progressIndex(SubStage.EARLY), progressIndex));
        if (clamped == Realm.LOOSE_IMMORTAL.progressIndex(SubStage.EARLY)) {
            return new Profile(Realm.LOOSE_IMMORTAL, SubStage.EARLY, 1);
        }
        if (clamped == Realm.TRUE_IMMORTAL.progressIndex(SubStage.EARLY)) {
            return new Profile(Realm.TRUE_IMMORTAL, SubStage.EARLY, 0);
        }
        // Other indices map to realms by counting sub-stages. Index 1 is the first sub-stage of
        // realm ordinal 1, so the realm and stage layout must match Realm.progressIndex.
        int zeroBased = clamped - 1;
        Realm realm = Realm.values()[1 + (zeroBased / SubStage.values().length)];
        SubStage subStage = SubStage.values()[zeroBased % SubStage.values().length];
        return new Profile(realm, subStage, 0);
    }

    /**
     * The FNV-1a offset basis and prime hash the id's characters, and the result is then passed
     * through mix64. The seed depends only on the string's contents.
     */
    private static long stableSectSeed(String sectId) {
        long hash = 0xcbf29ce484222325L;
        for (int index = 0; index < sectId.length(); index++) {
            hash ^= sectId.charAt(index);
            hash *= 0x100000001b3L;
        }
        return mix64(hash);
    }

    /**
     * The SplitMix64 finalizer spreads every input bit across the output, so nearby salted seeds
     * give unrelated values.
     */
    private static long mix64(long value) {
        long mixed = value;
        mixed ^= mixed >>> 30;
        mixed *= 0xbf58476d1ce4e5b9L;
        mixed ^= mixed >>> 27;
        mixed *= 0x94d049bb133111ebL;
        return mixed ^ (mixed >>> 31);
    }

    private static double unitInterval(long value) {
        // The top 53 bits are scaled by 2^-53, giving a double uniformly spaced in [0,1).
        return (value >>> 11) * (1.0D / (1L << 53));
    }

    public record Profile(Realm realm, SubStage subStage, int looseImmortalTribulations) {
        /**
         * The constructor rejects mortals. It also requires a Loose Immortal to carry 1..9
         * tribulations and every other realm to carry 0.
         */
        public Profile {
            Objects.requireNonNull(realm, "realm");
            Objects.requireNonNull(subStage, "subStage");
            if (realm == Realm.MORTAL) throw new IllegalArgumentException("Generated sect members must be cultivators");
            if (realm == Realm.LOOSE_IMMORTAL) {
                if (looseImmortalTribulations < 1 || looseImmortalTribulations > 9) {
                    throw new IllegalArgumentException(
                            "Loose Immortal tribulations must be within 1..9");
                }
            } else if (looseImmortalTribulations != 0) {
                throw new IllegalArgumentException("Only Loose Immortals may carry tribulation levels");
            }
        }

        public int progressIndex() {
            return realm.progressIndex(subStage);
        }
    }
}
