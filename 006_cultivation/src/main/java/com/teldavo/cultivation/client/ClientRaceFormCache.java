/*
 * Holds client-side race, bloodline, form and animation state per entity UUID in a
 * ConcurrentHashMap, so any thread can read or write it. Entry normalises its inputs: a null race
 * becomes HUMAN, a null bloodline id becomes empty, and the growth stage passes through
 * BeastBodyGrowth.safeStage. The four-argument put changes only identity and copies every other
 * field from the previous entry. The longer puts replace the whole entry, and omitted trailing
 * fields fall back to growth 0, halfForm false and humanSkin -1.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.beast.BeastBodyGrowth;
import com.teldavo.cultivation.cultivation.race.Race;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public final class ClientRaceFormCache {
	public record Entry(Race race, String bloodlineId, boolean humanForm,
			boolean male, int animTrack, int animSequence, long animStartGameTime,
			int growthStage, boolean halfForm, int humanSkin) {
		public Entry(Race race, String bloodlineId, boolean humanForm,
				boolean male, int animTrack, int animSequence, long animStartGameTime) {
			this(race, bloodlineId, humanForm, male, animTrack, animSequence, animStartGameTime, 0, false, -1);
		}

		public Entry(Race race, String bloodlineId, boolean humanForm,
				boolean male, int animTrack, int animSequence, long animStartGameTime,
				int growthStage) {
			this(race, bloodlineId, humanForm, male, animTrack, animSequence, animStartGameTime, growthStage, false, -1);
		}

		public Entry(Race race, String bloodlineId, boolean humanForm,
				boolean male, int animTrack, int animSequence, long animStartGameTime,
				int growthStage, boolean halfForm) {
			this(race, bloodlineId, humanForm, male, animTrack, animSequence, animStartGameTime, growthStage, halfForm, -1);
		}

		public Entry {
			// safeStage gets the raw bloodlineId, before the null-to-empty replacement two lines
			// below, so it can receive null.
			growthStage = BeastBodyGrowth.safeStage(bloodlineId, growthStage);
			race = race == null ? Race.HUMAN : race;
			bloodlineId = bloodlineId == null ? "" : bloodlineId;
		}

		public boolean sameIdentity(Race race, String bloodlineId, boolean humanForm) {
			// The arguments are normalised the same way as the constructor does it, so a null race
			// matches a stored HUMAN and a null id matches "".
			return this.race == (race == null ? Race.HUMAN : race)
				&& this.bloodlineId.equals(bloodlineId == null ? "" : bloodlineId)
				&& this.humanForm == humanForm;
		}
	}

	private static final Map<UUID, Entry> ENTRIES = new ConcurrentHashMap<>();

	private ClientRaceFormCache() {}

	public static void put(UUID owner, Race race, String bloodlineId, boolean humanForm) {
		if (owner == null) return;
		Entry old = ENTRIES.get(owner);
		// With no previous entry the defaults are male true, animation track, sequence and start
		// 0, growth 0, halfForm false and humanSkin -1.
		ENTRIES.put(owner, new Entry(race, bloodlineId, humanForm,
			old == null || old.male(), old == null ? 0 : old.animTrack(),
			old == null ? 0 : old.animSequence(), old == null ? 0L : old.animStartGameTime(),
			old == null ? 0 : old.growthStage(), old != null && old.halfForm(),
			old == null ? -1 : old.humanSkin()));
	}

	public static void put(UUID owner, Race race, String bloodlineId, boolean humanForm,
			boolean male, int animTrack, int animSequence, long animStartGameTime) {
		// This overload does not preserve the growth stage: it forwards 0, so an existing stage is
		// reset.
		put(owner, race, bloodlineId, humanForm, male, animTrack, animSequence, animStartGameTime, 0);
	}

	public static void put(UUID owner, Race race, String bloodlineId, boolean humanForm,
			boolean male, int animTrack, int animSequence, long animStartGameTime,
			int growthStage) {
		put(owner, race, bloodlineId, humanForm, male, animTrack, animSequence, animStartGameTime, growthStage, false);
	}

	public static void put(UUID owner, Race race, String bloodlineId, boolean humanForm,
			boolean male, int animTrack, int animSequence, long animStartGameTime,
			int growthStage, boolean halfForm) {
		put(owner, race, bloodlineId, humanForm, male, animTrack, animSequence, animStartGameTime, growthStage, halfForm, -1);
	}

	public static void put(UUID owner, Race race, String bloodlineId, boolean humanForm,
			boolean male, int animTrack, int animSequence, long animStartGameTime,
			int growthStage, boolean halfForm, int humanSkin) {
		if (owner == null) return;
		ENTRIES.put(owner, new Entry(race, bloodlineId, humanForm, male,
			animTrack, animSequence, animStartGameTime, growthStage, halfForm, humanSkin));
	}

	@Nullable
	public static Entry get(UUID owner) {
		// A null owner returns null without a lookup, since ConcurrentHashMap throws on null keys.
		return owner == null ? null : ENTRIES.get(owner);
	}

	public static void remove(UUID owner) {
		if (owner != null) ENTRIES.remove(owner);
	}

	public static void clear() {
		ENTRIES.clear();
	}

	public static int size() {
		return ENTRIES.size();
	}
}
