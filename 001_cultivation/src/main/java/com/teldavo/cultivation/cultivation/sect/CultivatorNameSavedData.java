/*
 * Keeps a server-wide set of reserved cultivator name keys in world save data, so that each newly
 * allocated name differs from every name already handed out or worn by a loaded NPC. get fetches
 * or creates the instance on the server thread. The first time it runs for an instance, it scans
 * every loaded level for WanderingCultivatorEntity NPCs and reserves their keys. allocate,
 * reserveAll and reserveExistingNpcName add keys and call m_77762_ only when the set actually
 * grew; the GameTest helpers inspect the set or roll back keys a test created. Every set access
 * holds the instance lock, and load and m_7176_ move the set to and from a string list under the
 * Names key.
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

/** Persistent cultivator-name reservation ledger. */
public final class CultivatorNameSavedData extends SavedData {
    private static final String DATA_NAME = "teldavo_cultivation_cultivator_names";
    private static final String NBT_NAMES = "Names";
    /**
     * Random draws tried before falling back to numbered suffixes on the first draw.
     */
    private static final int RANDOM_ALLOCATION_ATTEMPTS = 256;
    /**
     * Upper bound on suffixes 1..65536; past it allocate throws instead of looping without end.
     */
    private static final int SUFFIX_ALLOCATION_ATTEMPTS = 65_536;

    /**
     * Canonical name keys plus any externally reserved strings, matched by exact string equality
     * with no trimming or case folding.
     */
    private final Set<String> reservedNames = new LinkedHashSet<>();
    /** Set once the NPCs loaded at first access have been reserved; not persisted. */
    private transient boolean initialLoadedNpcScanComplete;

    public static CultivatorNameSavedData get(ServerLevel level) {
        // Resolves the owning server and defers to get(MinecraftServer), so both entry points
        // share the thread check and the one-time scan.
        return get(Objects.requireNonNull(level, "Cultivator names require a server level").m_7654_());
    }

    public static CultivatorNameSavedData get(MinecraftServer server) {
        Objects.requireNonNull(server, "Cultivator names require a server");
        // Checked before touching save storage, so a call from another thread throws
        // IllegalStateException naming that thread.
        requireServerThread(server, "load cultivator-name SavedData");
        // load reads existing data and the no-argument constructor serves when none is saved yet;
        // either way the scan flag starts false.
        CultivatorNameSavedData data = server.m_129783_().m_8895_().m_164861_(
                CultivatorNameSavedData::load,
                CultivatorNameSavedData::new,
                DATA_NAME);
        // Runs on every get but does work only once per instance, because the flag is set after
        // the first full scan.
        data.initializeLoadedNpcNames(server);
        return data;
    }

    /**
     * Allocate and persist one globally unique randomised name, including external/past reservations.
     */
    public synchronized CultivatorNames.NameRef allocate(RandomSource random, int gender) {
        // A null random falls back to a fresh source from m_216327_.
        RandomSource source = random == null ? RandomSource.m_216327_() : random;
        // The first draw is kept as the base for the suffix fallback, so every suffixed name
        // shares its pool, surname and given indices.
        CultivatorNames.NameRef fallback = CultivatorNames.randomCandidate(source, gender);
        for (int attempt = 0; attempt < RANDOM_ALLOCATION_ATTEMPTS; attempt++) {
            CultivatorNames.NameRef candidate = attempt == 0 ? fallback
                    : CultivatorNames.randomCandidate(source, gender);
            // add returns false for a key already present, so a collision moves on to the next
            // draw, while success reserves and marks the data in one step.
            if (reservedNames.add(candidate.canonical())) {
                m_77762_();
                return candidate;
            }
        }
        // Example: if all 256 draws collide and the base name with suffix 1 is taken, suffix 2 is
        // tried next, and so on up to 65536.
        for (int suffix = 1; suffix <= SUFFIX_ALLOCATION_ATTEMPTS; suffix++) {
            CultivatorNames.NameRef candidate = new CultivatorNames.NameRef(fallback.pool(),
                    fallback.surnameIdx(), fallback.givenIdx(), suffix);
            if (reservedNames.add(candidate.canonical())) {
                m_77762_();
                return candidate;
            }
        }
        throw new IllegalStateException("Cultivator name allocation exhausted 65536 bounded suffix attempts");
    }

    /** Reserve the given non-blank names without touching random allocation. */
    public synchronized void reserveAll(Iterable<String> names) {
        boolean changed = false;
        if (names != null) {
            for (String name : names) {
                // Null and blank entries are skipped; names already present leave changed false,
                // so an all-duplicate input does not mark the data.
                if (name != null && !name.isBlank()) changed |= reservedNames.add(name);
            }
        }
        if (changed) m_77762_();
    }

    /** Reserve a loaded/spawned NPC's keys: format 2+ stores its one key, older formats add the legacy key and its modern collisions. */
    public synchronized void reserveExistingNpcName(WanderingCultivatorEntity npc) {
        if (npc == null) return;
        // addAll reports true if any key was new, so re-reserving a known NPC changes nothing.
        if (reservedNames.addAll(reservationKeys(npc))) m_77762_();
    }

    private static Set<String> reservationKeys(WanderingCultivatorEntity npc) {
        Set<String> keys = new LinkedHashSet<>();
        if (npc == null) return keys;
        // Format 2 and above: the stored name string is the single key.
        if (npc.getCultivatorNameFormat() >= 2) {
            keys.add(npc.getCultivatorNameStorage());
            return keys;
        }
        int surname = npc.getSurnameIdx();
        int given = npc.getGivenIdx();
        // Older NPCs reserve both the legacy key built from their surname and given indices and
        // every modern key that collides with it, so new allocations cannot reproduce that name in
        // either form.
        keys.add(CultivatorNames.legacyCanonical(surname, given));
        keys.addAll(CultivatorNames.modernCollisionsForLegacy(surname, given));
        return keys;
    }

    private synchronized void initializeLoadedNpcNames(MinecraftServer server) {
        // The flag is not written by m_7176_, so a freshly constructed or loaded instance starts
        // unscanned.
        if (initialLoadedNpcScanComplete) return;
        for (ServerLevel level : server.m_129785_()) {
            level.m_8583_().forEach(entity -> {
                // reserveExistingNpcName takes the same lock again, which works because Java
                // monitors are reentrant.
                if (entity instanceof WanderingCultivatorEntity npc) reserveExistingNpcName(npc);
            });
        }
        initialLoadedNpcScanComplete = true;
    }

    /** Lets GameTests run the loaded-NPC scan directly. */
    public void initializeLoadedNpcNamesForGameTest(MinecraftServer server) {
        // Has no GameTest-server check, unlike the helpers below, and simply runs the one-time
        // scan.
        initializeLoadedNpcNames(server);
    }

    public synchronized boolean isReservedForGameTest(String canonical) {
        // A null key is reported as not reserved.
        return canonical != null && reservedNames.contains(canonical);
    }

    public synchronized Set<String> reservedNamesSnapshotForGameTest() {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Cultivator name snapshots are only available on the GameTest server");
        }
        // Returns a copy, so a test can hold it as a baseline while reservations keep changing.
        return new LinkedHashSet<>(reservedNames);
    }

    public static Set<String> reservationKeysForGameTest(WanderingCultivatorEntity npc) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Cultivator name keys are only available on the GameTest server");
        }
        return reservationKeys(npc);
    }

    /**
     * Remove only GameTest-created reservations which are absent from both the captured baseline and
     * every loaded entity. Ownership is explicit, so unrelated reservations survive.
     */
    public synchronized void rollbackReservationsForGameTest(MinecraftServer server, Set<String> baseline,
            Set<String> candidates) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Cultivator name rollback is only available on the GameTest server");
        }
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(baseline, "baseline");
        Objects.requireNonNull(candidates, "candidates");
        requireServerThread(server, "Cultivator name rollback");

        // Gathered from every loaded level first so that keys still worn by live NPCs survive even
        // when a test lists them as candidates.
        Set<String> stillVisible = new LinkedHashSet<>();
        for (ServerLevel level : server.m_129785_()) {
            level.m_8583_().forEach(entity -> {
                if (entity instanceof WanderingCultivatorEntity npc) stillVisible.addAll(reservationKeys(npc));
            });
        }
        boolean changed = false;
        // Example: baseline {A}, candidates {A, B, C} and a loaded NPC holding key C: only B is
        // removed.
        for (String candidate : candidates) {
            if (candidate == null || candidate.isBlank() || baseline.contains(candidate)
                    || stillVisible.contains(candidate)) {
                continue;
            }
            changed |= reservedNames.remove(candidate);
        }
        if (changed) m_77762_();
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
            // Blank saved entries are dropped, the same rule reserveAll applies.
            if (!name.isBlank()) data.reservedNames.add(name);
        }
        return data;
    }

    private static void requireServerThread(MinecraftServer server, String operation) {
        if (!server.m_18695_()) {
            throw new IllegalStateException(operation + " must run on the Minecraft server thread; got "
                    + Thread.currentThread().getName());
        }
    }

    @Override
    public synchronized @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        ListTag names = new ListTag();
        // Sorted so the written list is the same for the same set, whatever order names were
        // reserved in.
        reservedNames.stream().sorted().forEach(name -> names.add(StringTag.m_129297_(name)));
        tag.m_128365_(NBT_NAMES, names);
        return tag;
    }
}
