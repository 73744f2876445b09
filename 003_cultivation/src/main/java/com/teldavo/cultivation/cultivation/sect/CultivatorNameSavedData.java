/*
 * Keeps a saved set of canonical cultivator-name keys so that an allocated name is handed out only
 * while its key is absent from the set. Callers reach the one instance through get, which loads or
 * creates it from the overworld's data storage and, once per loaded instance, reserves the keys of
 * every cultivator NPC already loaded in any level. Allocation methods add new keys, the reserve
 * methods add keys of existing NPCs, and the release and rollback methods remove keys that no
 * loaded NPC still uses. Every mutating method is synchronized and marks the data dirty only when
 * the set actually changed.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.entity.npc.CultivatorNames;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.NotNull;

/**
 * Authoritative occupancy index for the virtual cultivator-name catalog, so
 * that every allocated cultivator name stays unique across the server.
 */
public final class CultivatorNameSavedData extends SavedData {

    private static final String DATA_NAME = "teldavo_cultivation_cultivator_names";
    private static final String NBT_NAMES = "Names";
    /**
     * Number of random candidates tried before allocate falls back to the suffix sequence of its
     * first candidate.
     */
    private static final int RANDOM_ALLOCATION_ATTEMPTS = 256;
    /**
     * Highest suffix tried; it bounds both allocation methods before they throw.
     */
    private static final int SUFFIX_ALLOCATION_ATTEMPTS = 65536;

    private final Set<String> reservedNames = new LinkedHashSet<>();
    /**
     * Not written to NBT, so a freshly loaded instance starts false and runs the loaded-NPC scan
     * once on its first get.
     */
    private transient boolean initialLoadedNpcScanComplete;

    public static CultivatorNameSavedData get(ServerLevel level) {
        Objects.requireNonNull(level, "Cultivator names require a server level");
        return get(level.m_7654_());
    }

    public static CultivatorNameSavedData get(MinecraftServer server) {
        Objects.requireNonNull(server, "Cultivator names require a server");
        requireServerThread(server, "load cultivator-name SavedData");
        // Always reads the overworld's storage, so every level and the server overload share one
        // instance.
        CultivatorNameSavedData data = server.m_129783_()
                .m_8895_()
                .m_164861_(CultivatorNameSavedData::load, CultivatorNameSavedData::new, DATA_NAME);
        // Runs on every get, but the flag makes only the first call scan the levels.
        data.initializeLoadedNpcNames(server);
        return data;
    }

    public synchronized CultivatorNames.NameRef allocate(RandomSource random, int gender) {
        // A null random source is replaced by a newly created one rather than failing.
        RandomSource source = random == null ? RandomSource.m_216327_() : random;
        // The first random candidate is kept both as attempt 0 and as the base for the suffix
        // phase.
        CultivatorNames.NameRef fallback = CultivatorNames.randomCandidate(source, gender);

        // First try random candidates.
        for (int attempt = 0; attempt < RANDOM_ALLOCATION_ATTEMPTS; attempt++) {
            CultivatorNames.NameRef candidate = attempt == 0
                    ? fallback
                    : CultivatorNames.randomCandidate(source, gender);
            // Set.add returns false on a collision, so the check and the reservation happen in one
            // step.
            if (reservedNames.add(candidate.canonical())) {
                m_77762_();
                return candidate;
            }
        }

        // Then continue with the bounded suffix sequence of the random base.
        for (int suffix = 1; suffix <= SUFFIX_ALLOCATION_ATTEMPTS; suffix++) {
            // Pool, surname and given index stay those of the fallback; only the suffix climbs
            // from 1 to 65536.
            CultivatorNames.NameRef candidate = new CultivatorNames.NameRef(
                    fallback.pool(), fallback.surnameIdx(), fallback.givenIdx(), suffix);
            if (reservedNames.add(candidate.canonical())) {
                m_77762_();
                return candidate;
            }
        }

        // Reached only after 256 random candidates and 65536 suffixed ones all collided.
        throw new IllegalStateException("Cultivator name allocation exhausted "
                + SUFFIX_ALLOCATION_ATTEMPTS + " bounded suffix attempts");
    }

    /**
     * Allocates a Qingqiu-clan junior.  The fixed surname is the only vocabulary
     * constraint; the given name walks a bounded 120-entry table before extending
     * into collision suffixes.
     */
    public synchronized CultivatorNames.NameRef allocateQingqiu(RandomSource random, int gender, int clan) {
        int surname = CultivatorNames.qingqiuSurname(clan);
        // Gender 2 selects the female pool; every other value, including out-of-range ones,
        // selects the male pool.
        CultivatorNames.NamePool pool = gender == 2
                ? CultivatorNames.NamePool.FEMALE : CultivatorNames.NamePool.MALE;
        // The walk starts at a random given index and wraps, so a start of 117 tries 117, 118,
        // 119, 0, 1 and so on.
        int start = random.m_188503_(120);
        // Suffix 0 comes first, so all 120 plain given names are tried before any suffixed form.
        for (int suffix = 0; suffix <= SUFFIX_ALLOCATION_ATTEMPTS; suffix++) {
            for (int i = 0; i < 120; i++) {
                CultivatorNames.NameRef candidate = new CultivatorNames.NameRef(
                        pool, surname, (start + i) % 120, suffix);
                if (reservedNames.add(candidate.canonical())) {
                    m_77762_();
                    return candidate;
                }
            }
        }
        throw new IllegalStateException("Qingqiu name allocation exhausted");
    }

    public synchronized void reserveAll(Iterable<String> names) {
        boolean changed = false;
        if (names != null) {
            for (String name : names) {
                if (name != null && !name.isBlank()) {
                    // Null and blank names are skipped; the or-assignment keeps changed true once
                    // any name was new.
                    changed |= reservedNames.add(name);
                }
            }
        }
        if (changed) {
            m_77762_();
        }
    }

    /** Reserves the names of one already-loaded modern/legacy NPC without scanning the world. */
    public synchronized void reserveExistingNpcName(WanderingCultivatorEntity npc) {
        if (npc == null) {
            return;
        }
        // addAll reports true if at least one key was new, which is the only case that marks the
        // data dirty.
        if (reservedNames.addAll(reservationKeys(npc))) {
            m_77762_();
        }
    }

    /**
     * Every key that can make another allocation ambiguous: the stored name of
     * a modern NPC, or a legacy name together with its possible modern collisions.
     */
    private static Set<String> reservationKeys(WanderingCultivatorEntity npc) {
        Set<String> keys = new LinkedHashSet<>();
        if (npc == null) {
            return keys;
        }
        // Format 2 or higher counts as modern and reserves only the stored name key.
        if (npc.getCultivatorNameFormat() >= 2) {
            keys.add(npc.getCultivatorNameStorage());
            return keys;
        }

        // Reserve both the legacy key and all of its possible modern collision
        // neighbours, so another NPC cannot claim them.
        int surname = npc.getSurnameIdx();
        int given = npc.getGivenIdx();
        // Older NPCs reserve the legacy key plus every modern key it could collide with.
        keys.add(CultivatorNames.legacyCanonical(surname, given));
        keys.addAll(CultivatorNames.modernCollisionsForLegacy(surname, given));
        return keys;
    }

    /** Reservation keys of the given NPC, derived at the time of the call. */
    public static Set<String> reservationKeysSnapshot(WanderingCultivatorEntity npc) {
        // Builds a fresh set on each call, so later changes to the NPC do not alter a snapshot
        // already taken.
        return reservationKeys(npc);
    }

    /**
     * Releases the given provisional reservations unless an NPC loaded in any
     * level still uses them.
     */
    public synchronized void releaseProvisionalReservations(MinecraftServer server, Set<String> candidates) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(candidates, "candidates");
        requireServerThread(server, "Cultivator name admission rollback");

        // Keys of every loaded NPC in all levels are gathered first, so a candidate is freed only
        // if no loaded NPC still produces it.
        Set<String> stillVisible = new LinkedHashSet<>();
        for (ServerLevel level : server.m_129785_()) {
            level.m_8583_().forEach(entity -> {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    stillVisible.addAll(reservationKeys(npc));
                }
            });
        }

        boolean changed = false;
        for (String candidate : candidates) {
            // Null, blank and still-used candidates are left reserved; unknown candidates simply
            // make remove return false.
            if (candidate == null || candidate.isBlank() || stillVisible.contains(candidate)) {
                continue;
            }
            changed |= reservedNames.remove(candidate);
        }
        if (changed) {
            m_77762_();
        }
    }

    private synchronized void initializeLoadedNpcNames(MinecraftServer server) {
        // Guards against rescanning on later get calls for this instance.
        if (initialLoadedNpcScanComplete) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            level.m_8583_().forEach(entity -> {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    reserveExistingNpcName(npc);
                }
            });
        }
        initialLoadedNpcScanComplete = true;
    }

    /**
     * Delegates to the same once-only scan, so a second call has no effect.
     */
    public void initializeLoadedNpcNamesForGameTest(MinecraftServer server) {
        initializeLoadedNpcNames(server);
    }

    public synchronized boolean isReservedForGameTest(String canonical) {
        return canonical != null && reservedNames.contains(canonical);
    }

    public synchronized Set<String> reservedNamesSnapshotForGameTest() {
        // Throws unless the running server is a GameTest server.
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException(
                    "Cultivator name snapshots are only available on the GameTest server");
        }
        // Returns a copy, so callers cannot change the reservations through it.
        return new LinkedHashSet<>(reservedNames);
    }

    public static Set<String> reservationKeysForGameTest(WanderingCultivatorEntity npc) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException(
                    "Cultivator name keys are only available on the GameTest server");
        }
        return reservationKeysSnapshot(npc);
    }

    /**
     * GameTest-only rollback: releases candidates that are neither in the
     * baseline nor still used by a loaded NPC.
     */
    public synchronized void rollbackReservationsForGameTest(MinecraftServer server,
            Set<String> baseline, Set<String> candidates) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException(
                    "Cultivator name rollback is only available on the GameTest server");
        }
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(baseline, "baseline");
        Objects.requireNonNull(candidates, "candidates");
        requireServerThread(server, "Cultivator name rollback");

        Set<String> stillVisible = new LinkedHashSet<>();
        for (ServerLevel level : server.m_129785_()) {
            level.m_8583_().forEach(entity -> {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    stillVisible.addAll(reservationKeys(npc));
                }
            });
        }

        boolean changed = false;
        for (String candidate : candidates) {
            // Candidates in the baseline stay reserved even when no loaded NPC uses them.
            if (candidate == null || candidate.isBlank() || baseline.contains(candidate)
                    || stillVisible.contains(candidate)) {
                continue;
            }
            changed |= reservedNames.remove(candidate);
        }
        if (changed) {
            m_77762_();
        }
    }

    public synchronized int size() {
        return reservedNames.size();
    }

    public static CultivatorNameSavedData load(CompoundTag tag) {
        CultivatorNameSavedData data = new CultivatorNameSavedData();
        // Reads the Names list as string tags (NBT type id 8).
        ListTag names = tag.m_128437_(NBT_NAMES, 8);
        for (int index = 0; index < names.size(); index++) {
            String name = names.m_128778_(index);
            // Blank entries are dropped on load, matching the blank check in reserveAll.
            if (!name.isBlank()) {
                data.reservedNames.add(name);
            }
        }
        return data;
    }

    private static void requireServerThread(MinecraftServer server, String operation) {
        // Throws with the current thread's name when called from any thread other than the server
        // thread.
        if (!server.m_18695_()) {
            throw new IllegalStateException(operation + " must run on the Minecraft server thread; got "
                    + Thread.currentThread().getName());
        }
    }

    @Override
    public synchronized @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        ListTag names = new ListTag();
        // Keys are written sorted, so the saved order does not depend on insertion order.
        reservedNames.stream().sorted().forEach(name -> names.add(StringTag.m_129297_(name)));
        tag.m_128365_(NBT_NAMES, names);
        return tag;
    }
}
