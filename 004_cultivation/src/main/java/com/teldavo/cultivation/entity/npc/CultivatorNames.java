/*
 * Builds cultivator names as index references into localized name pools, not as literal text.
 * randomCandidate chooses a pool from gender and a name length, then draws indices from the
 * matching index ranges. NameRef wraps indices into range, encode and parse move a reference to
 * and from a "$cultivator:v2:" token string, and display turns it into translatable components.
 * The older v1 format uses a 20 by 20 index space; legacyCanonical writes its token, and
 * modernCollisionsForLegacy lists v2 tokens tied to a v1 name through LEGACY_SURNAME_TO_V2. In
 * index order, surnames below COMPOUND_SURNAME_COUNT are two characters and givens below
 * SINGLE_GIVEN_COUNT are one character.
 */
package com.teldavo.cultivation.entity.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.RandomSource;

/** 散修名字池与名字的存储编码。 */
public final class CultivatorNames {

    /**
     * The legacy counts bound only the v1 helpers: randomSurnameIdx, randomGivenIdx, the two-index
     * display, legacyCanonical and modernCollisionsForLegacy.
     */
    public static final int LEGACY_SURNAME_COUNT = 20;
    public static final int LEGACY_GIVEN_COUNT = 20;
    /**
     * Surname indices 0..19 are compound and 20..109 single; given indices 0..23 are single and
     * 24..119 are two characters.
     */
    public static final int SURNAME_COUNT = 110;
    public static final int GIVEN_COUNT = 120;
    public static final int COMPOUND_SURNAME_COUNT = 20;
    public static final int SINGLE_GIVEN_COUNT = 24;
    public static final int FORMAT_LEGACY = 1;
    public static final int FORMAT_GENDERED = 2;

    private static final String TOKEN_PREFIX = "$cultivator:v2:";
    private static final String LEGACY_TOKEN_PREFIX = "$cultivator:v1:";

    /**
     * Indexed by the v1 surname index, giving the v2 surname index, where -1 means no v2
     * counterpart and modernCollisionsForLegacy then returns an empty list.
     */
    private static final int[] LEGACY_SURNAME_TO_V2 = {
            27, 23, 43, -1, 29,
            35, 20, -1, 24, 25,
            -1, 22, 36, 71, -1,
            -1, 40, -1, -1, -1
    };

    private CultivatorNames() {}

    /**
     * Draws from the v1 range 0..19, not from the v2 pools.
     */
    public static int randomSurnameIdx(RandomSource random) {
        return random.m_188503_(LEGACY_SURNAME_COUNT);
    }

    public static int randomGivenIdx(RandomSource random) {
        return random.m_188503_(LEGACY_GIVEN_COUNT);
    }

    public enum NamePool {
        MALE("male"), FEMALE("female"), NEUTRAL("neutral");

        private final String id;

        NamePool(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Matching ignores case. Null or unknown ids fall back to NEUTRAL, so a stored token never
         * fails on its pool field.
         */
        public static NamePool byId(String value) {
            if (value != null) {
                for (NamePool pool : values()) {
                    if (pool.id.equals(value.toLowerCase(Locale.ROOT))) {
                        return pool;
                    }
                }
            }
            return NEUTRAL;
        }
    }

    public record NameRef(NamePool pool, int surnameIdx, int givenIdx, int suffix) {
        /**
         * floorMod also wraps negative values: surnameIdx -1 becomes 109 and givenIdx 125 becomes
         * 5. A negative suffix becomes 0 and a null pool becomes NEUTRAL.
         */
        public NameRef normalized() {
            return new NameRef(pool == null ? NamePool.NEUTRAL : pool,
                    Math.floorMod(surnameIdx, SURNAME_COUNT),
                    Math.floorMod(givenIdx, GIVEN_COUNT),
                    Math.max(0, suffix));
        }

        public String canonical() {
            return encode(normalized());
        }
    }

    public static NameRef randomCandidate(RandomSource random, int gender) {
        NamePool pool;
        // One roll in five gives NEUTRAL; otherwise gender 2 gives FEMALE and any other value
        // gives MALE.
        int poolRoll = random.m_188503_(5);
        if (poolRoll == 0) {
            pool = NamePool.NEUTRAL;
        } else if (gender == 2) {
            pool = NamePool.FEMALE;
        } else {
            pool = NamePool.MALE;
        }

        int syllableRoll = random.m_188503_(100);
        // Rolls 0..19 give length 2 (20%), 20..79 give 3 (60%) and 80..99 give 4 (20%).
        int targetLength = syllableRoll < 20 ? 2 : syllableRoll < 80 ? 3 : 4;
        boolean compoundSurname;
        boolean singleGiven;
        if (targetLength == 2) {
            compoundSurname = false;
            singleGiven = true;
        } else if (targetLength == 4) {
            compoundSurname = true;
            singleGiven = false;
        } else {
            // For length 3, one time in four a compound surname takes a single given (2+1);
            // otherwise a single surname takes a two-character given (1+2).
            compoundSurname = random.m_188503_(4) == 0;
            singleGiven = compoundSurname;
        }
        // The draw covers only the part of the index range that matches the chosen shape, so
        // hanLength of the result equals targetLength.
        int surname = compoundSurname
                ? random.m_188503_(COMPOUND_SURNAME_COUNT)
                : COMPOUND_SURNAME_COUNT + random.m_188503_(SURNAME_COUNT - COMPOUND_SURNAME_COUNT);
        int given = singleGiven
                ? random.m_188503_(SINGLE_GIVEN_COUNT)
                : SINGLE_GIVEN_COUNT + random.m_188503_(GIVEN_COUNT - SINGLE_GIVEN_COUNT);
        return new NameRef(pool, surname, given, 0);
    }

    public static MutableComponent display(int surnameIdx, int givenIdx) {
        int s = Math.floorMod(surnameIdx, LEGACY_SURNAME_COUNT);
        int g = Math.floorMod(givenIdx, LEGACY_GIVEN_COUNT);
        return Component.m_237110_(key("name.format"),
                new Object[]{Component.m_237115_(key("surname." + s)), Component.m_237115_(key("given." + g))});
    }

    public static MutableComponent display(NameRef ref) {
        // A null reference shows as the neutral name at indices 0 and 0.
        NameRef safe = ref == null ? new NameRef(NamePool.NEUTRAL, 0, 0, 0) : ref.normalized();
        MutableComponent base = Component.m_237110_(key("name.format.v2"),
                new Object[]{Component.m_237115_(key("surname.v2." + safe.surnameIdx)),
                        Component.m_237115_(key("given." + safe.pool.id + "." + safe.givenIdx))});
        // A positive suffix wraps the base name in the suffixed format together with the number.
        return safe.suffix <= 0
                ? base
                : Component.m_237110_(key("name.suffixed"), new Object[]{base, safe.suffix});
    }

    /**
     * Strings that are not v2 tokens are shown literally, and null shows as empty text.
     */
    public static MutableComponent displayStored(String stored) {
        return parse(stored).map(CultivatorNames::display)
                .orElseGet(() -> Component.m_237113_(stored == null ? "" : stored));
    }

    public static String encode(NameRef ref) {
        NameRef safe = ref.normalized();
        return TOKEN_PREFIX + safe.pool.id + ":" + safe.surnameIdx + ":" + safe.givenIdx + ":" + safe.suffix;
    }

    /**
     * Needs exactly four fields. Because split uses -1, trailing empty fields are kept, so a
     * trailing colon gives five fields and is rejected. For example,
     * "$cultivator:v2:female:3:130:0" parses to FEMALE, 3, 10, 0 after normalizing.
     */
    public static Optional<NameRef> parse(String stored) {
        if (stored == null || !stored.startsWith(TOKEN_PREFIX)) {
            return Optional.empty();
        }
        String[] parts = stored.substring(TOKEN_PREFIX.length()).split(":", -1);
        if (parts.length != 4) {
            return Optional.empty();
        }
        try {
            return Optional.of(new NameRef(NamePool.byId(parts[0]),
                    Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                    Math.max(0, Integer.parseInt(parts[3]))).normalized());
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    /**
     * v1 tokens carry only the two wrapped indices and no pool.
     */
    public static String legacyCanonical(int surnameIdx, int givenIdx) {
        return LEGACY_TOKEN_PREFIX + Math.floorMod(surnameIdx, LEGACY_SURNAME_COUNT)
                + ":" + Math.floorMod(givenIdx, LEGACY_GIVEN_COUNT);
    }

    /**
     * Returns an immutable list that is empty unless the v1 surname has a v2 counterpart and the
     * v1 given index is one of the three handled below.
     */
    public static List<String> modernCollisionsForLegacy(int surnameIdx, int givenIdx) {
        int legacySurname = Math.floorMod(surnameIdx, LEGACY_SURNAME_COUNT);
        int legacyGiven = Math.floorMod(givenIdx, LEGACY_GIVEN_COUNT);
        int modernSurname = LEGACY_SURNAME_TO_V2[legacySurname];
        if (modernSurname < 0) {
            return List.of();
        }
        List<String> collisions = new ArrayList<>(1);
        if (legacyGiven == 8) {
            collisions.add(encode(new NameRef(NamePool.MALE, modernSurname, 26, 0)));
        } else if (legacyGiven == 15) {
            collisions.add(encode(new NameRef(NamePool.NEUTRAL, modernSurname, 48, 0)));
        } else if (legacyGiven == 16) {
            collisions.add(encode(new NameRef(NamePool.FEMALE, modernSurname, 82, 0)));
        }
        return List.copyOf(collisions);
    }

    /**
     * For example, surname 5 (compound) with given 30 gives 2 + 2 = 4.
     */
    public static int hanLength(NameRef ref) {
        NameRef safe = ref.normalized();
        int surnameLength = safe.surnameIdx < COMPOUND_SURNAME_COUNT ? 2 : 1;
        int givenLength = safe.givenIdx < SINGLE_GIVEN_COUNT ? 1 : 2;
        return surnameLength + givenLength;
    }

    public static boolean poolMatchesGender(NamePool pool, int gender) {
        // Uses the same gender rule as randomCandidate, so every name it generates passes this
        // check.
        return pool == NamePool.NEUTRAL || (gender == 2 ? pool == NamePool.FEMALE : pool == NamePool.MALE);
    }

    private static String key(String suffix) {
        return "cultivator.teldavo_cultivation." + suffix;
    }
}
