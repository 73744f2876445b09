/*
 * Keeps a saved set of reserved cultivator name strings in the overworld's data storage, so
 * allocated canonical names do not repeat. The server lookup loads or creates the ledger, and on
 * the first lookup per instance it scans every loaded wandering cultivator and reserves its keys,
 * so NPCs already in the world are covered. New names come from allocate, existing ones from
 * reserveAll and reserveExistingNpcName, and the release paths drop only candidates that no loaded
 * NPC still carries. allocate, the reserve methods and the release paths synchronize on the
 * instance, and loading and release also insist on the server thread.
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
 * World-scoped reservation ledger for cultivator names, stored with the
 * overworld's saved data.
 */
public final class CultivatorNameSavedData extends SavedData {
    private static final String DATA_NAME = "teldavo_cultivation_cultivator_names";
    private static final String NBT_NAMES = "Names";
    /**
     * Bound on the random phase of allocate, with attempt 0 reusing the first candidate.
     */
    private static final int RANDOM_ALLOCATION_ATTEMPTS = 256;
    /**
     * Bound on the numbered-suffix phase; once it is used up, allocate throws instead of looping
     * forever.
     */
    private static final int SUFFIX_ALLOCATION_ATTEMPTS = 65_536;

    /**
     * Insertion-ordered, so snapshots list names in reservation order; saving sorts them anyway.
     */
    private final Set<String> reservedNames = new LinkedHashSet<>();
    /**
     * Transient and never written to NBT, so a freshly loaded instance starts unscanned and scans
     * loaded NPCs once.
     */
    private transient boolean initialLoadedNpcScanComplete;

    public CultivatorNameSavedData() {
    }

    public static CultivatorNameSavedData get(ServerLevel level) {
        Objects.requireNonNull(level, "Cultivator names require a server level");
        return get(level.m_7654_());
    }

    /** Loads the overworld ledger, then scans all loaded NPCs exactly once. */
    public static CultivatorNameSavedData get(MinecraftServer server) {
        Objects.requireNonNull(server, "Cultivator names require a server");
        requireServerThread(server, "load cultivator-name SavedData");
        // The load factory runs when stored data exists and the constructor otherwise; either way
        // the scan below is skipped once the instance's flag is set.
        CultivatorNameSavedData data = server.m_129783_().m_8895_()
                .m_164861_(CultivatorNameSavedData::load, CultivatorNameSavedData::new, DATA_NAME);
        data.initializeLoadedNpcNames(server);
        return data;
    }

    /**
     * Reserves one unused canonical name, first by random candidates and then
     * by numbered suffixes on the first candidate.
     */
    public synchronized CultivatorNames.NameRef allocate(RandomSource random, int gender) {
        // A null random is replaced by a fresh source rather than rejected.
        RandomSource source = random == null ? RandomSource.m_216327_() : random;
        // The first candidate is kept as the base for the suffix phase if every random try
        // collides.
        CultivatorNames.NameRef fallback = CultivatorNames.randomCandidate(source, gender);
        for (int attempt = 0; attempt < RANDOM_ALLOCATION_ATTEMPTS; attempt++) {
            CultivatorNames.NameRef candidate = attempt == 0
                    ? fallback
                    : CultivatorNames.randomCandidate(source, gender);
            // Set.add returns false for a taken name, so checking and reserving happen in one step
            // under the lock.
            if (reservedNames.add(candidate.canonical())) {
                // Marks the ledger changed only after a name was actually added.
                this.m_77762_();
                return candidate;
            }
        }
        // For example, if the fallback's canonical name and all 256 random tries are taken, suffix
        // 1 is tried on the same pool, surname and given indexes, then 2, up to 65536.
        for (int suffix = 1; suffix <= SUFFIX_ALLOCATION_ATTEMPTS; suffix++) {
            CultivatorNames.NameRef candidate = new CultivatorNames.NameRef(
                    fallback.pool(),
                    fallback.surnameIdx(),
                    fallback.givenIdx(),
                    suffix);
            if (reservedNames.add(candidate.canonical())) {
                this.m_77762_();
                return candidate;
            }
        }
        throw new IllegalStateException("Cultivator name allocation exhausted " + SUFFIX_ALLOCATION_ATTEMPTS + " bounded suffix attempts");
    }

    /** Reserves every non-blank name given. */
    public synchronized void reserveAll(Iterable<String> names) {
        boolean changed = false;
        if (names != null) {
            for (String name : names) {
                if (name != null && !name.isBlank()) {
                    // The OR keeps changed true once any add succeeds; duplicates and names
                    // already reserved leave it false, so no change is flagged.
                    changed |= reservedNames.add(name);
                }
            }
        }
        if (changed) {
            this.m_77762_();
        }
    }

    /** Idempotently reserves one NPC's reservation keys. */
    public synchronized void reserveExistingNpcName(WanderingCultivatorEntity npc) {
        if (npc == null) {
            return;
        }
        // addAll is true only if at least one key was new, so repeated calls for the same NPC
        // change nothing.
        if (reservedNames.addAll(reservationKeys(npc))) {
            this.m_77762_();
        }
    }

    /**
     * NPCs in name format 2 or later map to their stored canonical name; older
     * NPCs map to their legacy key plus the modern names colliding with it.
     */
    private static Set<String> reservationKeys(WanderingCultivatorEntity npc) {
        Set<String> keys = new LinkedHashSet<>();
        if (npc == null) {
            return keys;
        }
        // A format 2 or later NPC yields exactly one key, its stored name; a format 0 or 1 NPC
        // yields its legacy key plus every modern name colliding with that surname and given pair.
        if (npc.getCultivatorNameFormat() >= 2) {
            keys.add(npc.getCultivatorNameStorage());
            return keys;
        }
        int surname = npc.getSurnameIdx();
        int given = npc.getGivenIdx();
        keys.add(CultivatorNames.legacyCanonical(surname, given));
        keys.addAll(CultivatorNames.modernCollisionsForLegacy(surname, given));
        return keys;
    }

    /** Accessor for the NPC-to-reservation-key mapping. */
    public static Set<String> reservationKeysSnapshot(WanderingCultivatorEntity npc) {
        return reservationKeys(npc);
    }

    /**
     * Releases caller-supplied candidate reservations. A candidate still
     * carried by any loaded NPC is retained.
     */
    public synchronized void releaseProvisionalReservations(MinecraftServer server, Set<String> candidates) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(candidates, "candidates");
        requireServerThread(server, "Cultivator name admission rollback");
        Set<String> stillVisible = new LinkedHashSet<>();
        // Gathers the keys of every NPC loaded in any level, so a release cannot free a name still
        // in use.
        for (ServerLevel level : server.m_129785_()) {
            level.m_8583_().forEach(entity -> {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    stillVisible.addAll(reservationKeys(npc));
                }
            });
        }
        boolean changed = false;
        for (String candidate : candidates) {
            // With candidates {A, B} and a loaded NPC still carrying A, only B is removed.
            if (candidate != null && !candidate.isBlank() && !stillVisible.contains(candidate)) {
                changed |= reservedNames.remove(candidate);
            }
        }
        if (changed) {
            this.m_77762_();
        }
    }

    /** Reserves the names of all NPCs loaded in any level, once per instance. */
    private synchronized void initializeLoadedNpcNames(MinecraftServer server) {
        // The flag makes this a one-time catch-up per instance; later get calls return at once.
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
        // Set only after the loops finish, so if the scan throws, the next get retries it.
        initialLoadedNpcScanComplete = true;
    }

    /** GameTest entrypoint so catch-up scanning can be verified directly. */
    public void initializeLoadedNpcNamesForGameTest(MinecraftServer server) {
        initializeLoadedNpcNames(server);
    }

    /** GameTest read seam for a single reservation. */
    public synchronized boolean isReservedForGameTest(String canonical) {
        // A null name reports false instead of querying the set.
        return canonical != null && reservedNames.contains(canonical);
    }

    /** GameTest-only name ledger snapshot. */
    public synchronized Set<String> reservedNamesSnapshotForGameTest() {
        // Refuses outside the GameTest server; otherwise it returns a copy, so callers cannot
        // change the ledger through it.
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Cultivator name snapshots are only available on the GameTest server");
        }
        return new LinkedHashSet<>(reservedNames);
    }

    /** GameTest-only reservation mapping. */
    public static Set<String> reservationKeysForGameTest(WanderingCultivatorEntity npc) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Cultivator name keys are only available on the GameTest server");
        }
        return reservationKeysSnapshot(npc);
    }

    /** GameTest-only rollback for caller-created reservation candidates. */
    public synchronized void rollbackReservationsForGameTest(MinecraftServer server, Set<String> baseline,
            Set<String> candidates) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Cultivator name rollback is only available on the GameTest server");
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
            // A candidate survives if it was in the baseline or is still carried by a loaded NPC;
            // with baseline {A}, candidates {A, B, C} and C loaded, only B is removed.
            if (candidate != null && !candidate.isBlank()
                    && !baseline.contains(candidate) && !stillVisible.contains(candidate)) {
                changed |= reservedNames.remove(candidate);
            }
        }
        if (changed) {
            this.m_77762_();
        }
    }

    public synchronized int size() {
        return reservedNames.size();
    }

    public static CultivatorNameSavedData load(CompoundTag tag) {
        CultivatorNameSavedData data = new CultivatorNameSavedData();
        // 8 is the NBT string tag type
        ListTag names = tag.m_128437_(NBT_NAMES, 8);
        for (int index = 0; index < names.size(); index++) {
            String name = names.m_128778_(index);
            // Blank entries are dropped on load, matching reserveAll, which never reserves them.
            if (!name.isBlank()) {
                data.reservedNames.add(name);
            }
        }
        return data;
    }

    private static void requireServerThread(MinecraftServer server, String operation) {
        // Called before any world lookup, so a call from another thread fails fast and names the
        // offending thread.
        if (!server.m_18695_()) {
            throw new IllegalStateException(operation + " must run on the Minecraft server thread; got "
                    + Thread.currentThread().getName());
        }
    }

    @Override
    @NotNull
    public synchronized CompoundTag m_7176_(@NotNull CompoundTag tag) {
        ListTag names = new ListTag();
        // Sorting writes the same list for the same set, whatever order names were reserved in.
        reservedNames.stream().sorted().forEach(name -> names.add(StringTag.m_129297_(name)));
        tag.m_128365_(NBT_NAMES, names);
        return tag;
    }
}
