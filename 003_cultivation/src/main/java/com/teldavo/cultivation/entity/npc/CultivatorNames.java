/*
 * Generates, stores and displays cultivator names as translation-key components. A version 1 name
 * is a pair of indices into 20 surnames and 20 given names. A version 2 name is a NameRef of pool,
 * surname index, given index and suffix, stored as a $cultivator:v2: token. randomCandidate rolls
 * new references, and encode and parse convert them to and from stored text. The legacy helpers
 * give the canonical v1 token and the v2 tokens that collide with a v1 name.
 */
package com.teldavo.cultivation.entity.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.RandomSource;

/** Generated cultivator names: legacy v1 indices and gendered v2 name references. */
public final class CultivatorNames {
	public static final int LEGACY_SURNAME_COUNT = 20;
	public static final int LEGACY_GIVEN_COUNT = 20;
	/**
	 * Surname indices 0–19 are the compound surnames and 20–109 the ordinary ones. 110–112 lie
	 * outside what randomCandidate draws and are reached through qingqiuSurname, and hanLength
	 * counts 110 as two characters.
	 */
	public static final int SURNAME_COUNT = 113;
	/** End of the ordinary single-character surname range (starting after the compound surnames). */
	private static final int ORDINARY_SURNAME_COUNT = 110;
	/**
	 * Given indices below SINGLE_GIVEN_COUNT count as one character and the rest, up to 119, as
	 * two.
	 */
	public static final int GIVEN_COUNT = 120;
	public static final int COMPOUND_SURNAME_COUNT = 20;
	public static final int SINGLE_GIVEN_COUNT = 24;

	public static final int FORMAT_LEGACY = 1;
	public static final int FORMAT_GENDERED = 2;

	private static final String TOKEN_PREFIX = "$cultivator:v2:";
	private static final String LEGACY_TOKEN_PREFIX = "$cultivator:v1:";

	public static int qingqiuSurname(int bloodline) {
		// floorMod maps any bloodline value, negatives included, onto one of four surnames; for
		// example, 5 and -3 both give index 61.
		return (new int[] {110, 61, 111, 112})[Math.floorMod(bloodline, 4)];
	}

	/** v1 surnameIdx -> v2 surnameIdx. -1 means v1 had no generated-name collision. */
	private static final int[] LEGACY_SURNAME_TO_V2 = {
			27, 23, 43, -1, 29, 35, 20, -1, 24, 25, -1, 22, 36, 71, -1, -1, 40, -1, -1, -1
	};

	private CultivatorNames() {}

	/** Legacy v1 surname index; new names use randomCandidate. */
	public static int randomSurnameIdx(RandomSource random) {
		return random.m_188503_(LEGACY_SURNAME_COUNT);
	}

	public static int randomGivenIdx(RandomSource random) {
		return random.m_188503_(LEGACY_GIVEN_COUNT);
	}

	public static NameRef randomCandidate(RandomSource random, int gender) {
		// 20% neutral; otherwise match the gender.
		NamePool pool = random.m_188503_(5) == 0 ? NamePool.NEUTRAL
				: gender == 2 ? NamePool.FEMALE : NamePool.MALE;
		// Length roll: 0–19 gives two characters (20%), 20–79 three (60%) and 80–99 four (20%).
		int hanLength = random.m_188503_(100);
		hanLength = hanLength < 20 ? 2
				: hanLength < 80 ? 3
				: 4;
		// Length is composed from a surname half and a given-name half.
		boolean compoundSurname;
		boolean singleGiven;
		if (hanLength == 2) {
			compoundSurname = false;
			singleGiven = true;
		} else if (hanLength == 4) {
			compoundSurname = true;
			singleGiven = false;
		} else {
			// A three-character name is a compound surname with a single given name a quarter of
			// the time, and otherwise a single surname with a two-character given name.
			compoundSurname = random.m_188503_(4) == 0;
			singleGiven = compoundSurname;
		}
		// Ordinary surnames are drawn from 20..109, so indices 110–112 never come from this
		// method.
		int surname = compoundSurname
				? random.m_188503_(COMPOUND_SURNAME_COUNT)
				: COMPOUND_SURNAME_COUNT + random.m_188503_(ORDINARY_SURNAME_COUNT - COMPOUND_SURNAME_COUNT);
		int given = singleGiven
				? random.m_188503_(SINGLE_GIVEN_COUNT)
				: SINGLE_GIVEN_COUNT + random.m_188503_(GIVEN_COUNT - SINGLE_GIVEN_COUNT);
		return new NameRef(pool, surname, given, 0);
	}

	public static MutableComponent display(int surnameIdx, int givenIdx) {
		// Legacy indices wrap modulo 20, so surname 23 shows as surname 3.
		int s = Math.floorMod(surnameIdx, LEGACY_SURNAME_COUNT);
		int g = Math.floorMod(givenIdx, LEGACY_GIVEN_COUNT);
		return Component.m_237110_(key("name.format"),
				Component.m_237115_(key("surname." + s)),
				Component.m_237115_(key("given." + g)));
	}

	public static MutableComponent display(NameRef ref) {
		// A null ref renders as neutral pool, surname 0 and given 0, and a suffix of 0 adds no
		// suffix wrapper.
		NameRef safe = ref == null ? new NameRef(NamePool.NEUTRAL, 0, 0, 0) : ref.normalized();
		MutableComponent base = Component.m_237110_(key("name.format.v2"),
				Component.m_237115_(key("surname.v2." + safe.surnameIdx())),
				Component.m_237115_(key("given." + safe.pool().id() + "." + safe.givenIdx())));
		return safe.suffix() <= 0 ? base
				: Component.m_237110_(key("name.suffixed"), base, safe.suffix());
	}

	public static MutableComponent displayStored(String stored) {
		// Strings that aren't v2 tokens, v1 tokens among them, are shown as literal text, and null
		// shows as empty.
		return parse(stored).map(CultivatorNames::display)
				.orElseGet(() -> Component.m_237113_(stored == null ? "" : stored));
	}

	public static String encode(NameRef ref) {
		NameRef safe = ref.normalized();
		return TOKEN_PREFIX + safe.pool().id() + ":" + safe.surnameIdx() + ":" + safe.givenIdx()
				+ ":" + safe.suffix();
	}

	public static Optional<NameRef> parse(String stored) {
		if (stored == null || !stored.startsWith(TOKEN_PREFIX)) return Optional.empty();
		String[] p = stored.substring(TOKEN_PREFIX.length()).split(":", -1);
		// Needs exactly pool, surname, given and suffix. An unknown pool id becomes NEUTRAL, a
		// negative suffix becomes 0 and out-of-range indices wrap through normalized.
		if (p.length != 4) return Optional.empty();
		try {
			return Optional.of(new NameRef(NamePool.byId(p[0]), Integer.parseInt(p[1]),
					Integer.parseInt(p[2]), Math.max(0, Integer.parseInt(p[3]))).normalized());
		} catch (NumberFormatException ignored) {
			return Optional.empty();
		}
	}

	/** Canonical v1 token for a legacy surname/given index pair. */
	public static String legacyCanonical(int surnameIdx, int givenIdx) {
		return LEGACY_TOKEN_PREFIX + Math.floorMod(surnameIdx, LEGACY_SURNAME_COUNT) + ":"
				+ Math.floorMod(givenIdx, LEGACY_GIVEN_COUNT);
	}

	/** v2 tokens that collide with the given legacy v1 name. */
	public static List<String> modernCollisionsForLegacy(int surnameIdx, int givenIdx) {
		int x = Math.floorMod(surnameIdx, LEGACY_SURNAME_COUNT);
		int y = Math.floorMod(givenIdx, LEGACY_GIVEN_COUNT);
		// Only legacy given indices 8, 15 and 16 have a v2 counterpart, each in a fixed pool with
		// a fixed given index, and only for surnames whose table entry isn't -1. For example,
		// legacy (0, 8) yields the male token for surname 27 with given 26.
		int modernSurname = LEGACY_SURNAME_TO_V2[x];
		if (modernSurname < 0) return List.of();
		List<String> ids = new ArrayList<>(1);
		if (y == 8) {
			ids.add(encode(new NameRef(NamePool.MALE, modernSurname, 26, 0)));
		} else if (y == 15) {
			ids.add(encode(new NameRef(NamePool.NEUTRAL, modernSurname, 48, 0)));
		} else if (y == 16) {
			ids.add(encode(new NameRef(NamePool.FEMALE, modernSurname, 82, 0)));
		}
		return List.copyOf(ids);
	}

	public static int hanLength(NameRef ref) {
		NameRef safe = ref.normalized();
		// Compound surnames (below 20) and index 110 count as two characters, so surname 110 with
		// given 30 gives four.
		int surname = safe.surnameIdx() >= COMPOUND_SURNAME_COUNT && safe.surnameIdx() != 110 ? 1 : 2;
		int given = safe.givenIdx() < SINGLE_GIVEN_COUNT ? 1 : 2;
		return surname + given;
	}

	public static boolean poolMatchesGender(NamePool pool, int gender) {
		return pool == NamePool.NEUTRAL
				|| (gender == 2 ? pool == NamePool.FEMALE : pool == NamePool.MALE);
	}

	private static String key(String suffix) {
		return "cultivator.teldavo_cultivation." + suffix;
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

		public static NamePool byId(String id) {
			if (id != null) for (NamePool value : values()) {
				// The id is lowercased before matching, and a null or unknown id falls back to
				// NEUTRAL.
				if (value.id.equals(id.toLowerCase(Locale.ROOT))) return value;
			}
			return NEUTRAL;
		}
	}

	/** Display identity; suffix tells apart otherwise identical names. */
	public record NameRef(NamePool pool, int surnameIdx, int givenIdx, int suffix) {
		/**
		 * A null pool becomes NEUTRAL, indices wrap into 0..112 and 0..119, and a negative suffix
		 * becomes 0; for example, surname -1 becomes 112.
		 */
		public NameRef normalized() {
			return new NameRef(pool == null ? NamePool.NEUTRAL : pool,
					Math.floorMod(surnameIdx, SURNAME_COUNT),
					Math.floorMod(givenIdx, GIVEN_COUNT), Math.max(0, suffix));
		}

		public String canonical() {
			return CultivatorNames.encode(normalized());
		}
	}
}
