/*
 * Keeps, per player UUID, the last known race, bloodline id, human-form flag, gender and animation
 * timing in one static map shared by all callers. The four-argument put replaces only the identity
 * and carries the other fields over from any earlier entry, while the eight-argument put sets
 * every field. Methods taking an id ignore a null id. The Entry constructor maps a null race to
 * HUMAN and a null bloodline id to an empty string, and sameIdentity maps its arguments the same
 * way before comparing.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.race.Race;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side cache of player identities, UUID → race + bloodline + current
 * human-form state, plus gender and animation state.
 *
 * <p>Thread-safe via ConcurrentHashMap.
 */
public final class ClientRaceFormCache {

    public record Entry(Race race, String bloodlineId, boolean humanForm,
                        boolean male, int animTrack, int animSequence, long animStartGameTime) {
        public Entry {
            race = race == null ? Race.HUMAN : race;
            bloodlineId = bloodlineId == null ? "" : bloodlineId;
        }

        /**
         * Example: an entry built with a null race and a null id matches sameIdentity(null, null,
         * humanForm) because both sides become HUMAN and an empty id; gender and animation fields
         * are not compared.
         */
        public boolean sameIdentity(Race otherRace, String otherBloodlineId, boolean otherHumanForm) {
            return race == (otherRace == null ? Race.HUMAN : otherRace)
                    && bloodlineId.equals(otherBloodlineId == null ? "" : otherBloodlineId)
                    && humanForm == otherHumanForm;
        }
    }

    private static final Map<UUID, Entry> ENTRIES = new ConcurrentHashMap<>();

    private ClientRaceFormCache() {}

    /** Updates the identity, keeping gender and animation state from any previous entry (male by default). */
    public static void put(UUID id, Race race, String bloodlineId, boolean humanForm) {
        if (id == null) return;
        // With no previous entry the defaults are male true, animation track and sequence 0, and
        // start time 0.
        Entry previous = ENTRIES.get(id);
        ENTRIES.put(id, new Entry(race, bloodlineId, humanForm,
                previous == null || previous.male(),
                previous == null ? 0 : previous.animTrack(),
                previous == null ? 0 : previous.animSequence(),
                previous == null ? 0L : previous.animStartGameTime()));
    }

    public static void put(UUID id, Race race, String bloodlineId, boolean humanForm,
                           boolean male, int animTrack, int animSequence, long animStartGameTime) {
        if (id == null) return;
        ENTRIES.put(id, new Entry(race, bloodlineId, humanForm, male,
                animTrack, animSequence, animStartGameTime));
    }

    @Nullable
    public static Entry get(UUID id) {
        // A null id returns null without reaching the map, since ConcurrentHashMap rejects null
        // keys.
        return id == null ? null : ENTRIES.get(id);
    }

    public static void remove(UUID id) {
        if (id != null) ENTRIES.remove(id);
    }

    /** Drops all cached identities. */
    public static void clear() {
        ENTRIES.clear();
    }

    /** Total cached identities. */
    public static int size() {
        return ENTRIES.size();
    }
}
