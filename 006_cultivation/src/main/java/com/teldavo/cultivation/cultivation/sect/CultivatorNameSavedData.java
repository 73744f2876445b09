/*
 * Keeps a server-wide registry of name keys already taken by wandering cultivator NPCs, so that
 * each newly allocated surname plus given-name combination is distinct. The canonical key strings
 * are the persisted state. A transient array of bitsets, one per pool and surname bucket, marks
 * which given-name indices appear in reserved keys and is rebuilt from the key set whenever it is
 * null. get fetches or creates the data and, once per instance, scans loaded entities to reserve
 * their names; allocate and allocateQingqiu then pick candidates, reserve their keys and flag the
 * change, while the release methods remove keys no loaded NPC holds and drop the bitset cache. All
 * public instance methods except the GameTest scan entry are synchronized on the instance, and
 * those that scan entities also require the server thread.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.entity.npc.CultivatorNames;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.AsyncSavedData;

import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.NotNull;

/**
 * 散修名号分配器 SavedData。
 *
 * <p>只持久化已占用的名字键，不存储名字库；名字库由
 * {@link com.teldavo.cultivation.entity.npc.CultivatorNames} 提供。</p>
 */
public final class CultivatorNameSavedData extends AsyncSavedData {
    /**
     * Storage name of the data file, and the tag under which the sorted key list is written.
     */
    private static final String DATA_NAME = "teldavo_cultivation_cultivator_names";
    private static final String NBT_NAMES = "Names";
    /**
     * Number of random draws allocate makes before it falls back to the deterministic surname
     * scan.
     */
    private static final int RANDOM_ALLOCATION_ATTEMPTS = 256;

    /** 后缀兜底路径的尝试上限，保证分配有界。 */
    private static final int SUFFIX_ALLOCATION_ATTEMPTS = 65536;

    /**
     * Authoritative set of reserved keys; add returning false on a duplicate is what reserve uses
     * to detect a collision.
     */
    private final Set<String> reservedNames = new LinkedHashSet<>();

    /** 按名字池与姓氏分桶的已占用名字位图缓存；为 null 时按需重建。 */
    private transient BitSet[] reservedBaseNames;

    /** 本实例是否已扫描过已加载实体并登记其名字。 */
    private transient boolean initialLoadedNpcScanComplete;

    /**
     * Delegates to the server overload, so level-based callers share the same instance and the
     * same one-time entity scan.
     */
    public static CultivatorNameSavedData get(ServerLevel level) {
        Objects.requireNonNull(level, "Cultivator names require a server level");
        return get(level.m_7654_());
    }

    /**
     * 读取服务器级分配器，并在首次读取时把已加载的散修名字列入名册。
     *
     * <p>调用方必须在服务器主线程；方法只遍历调用时已经加载的实体。</p>
     */
    public static CultivatorNameSavedData get(MinecraftServer server) {
        Objects.requireNonNull(server, "Cultivator names require a server");
        // Checked before loading because the first call goes on to walk loaded entities.
        requireServerThread(server, "load cultivator-name SavedData");
        // Fetches existing data, decoding stored tags with load, or creates an empty instance with
        // the no-argument constructor.
        CultivatorNameSavedData data = server.m_129783_().m_8895_()
                .m_164861_(CultivatorNameSavedData::load, CultivatorNameSavedData::new, DATA_NAME);
        // Runs on every get, but the scan flag limits the actual entity walk to once per instance.
        data.initializeLoadedNpcNames(server);
        return data;
    }

    /**
     * 分配唯一的姓+名。
     *
     * <p>先随机抽取不带后缀的名字；多次碰撞后在姓氏间扫描未占用的基础组合；
     * 仍无空位时才进入有界的后缀路径。</p>
     */
    public synchronized CultivatorNames.NameRef allocate(RandomSource random, int gender) {
        RandomSource source = random == null ? RandomSource.m_216327_() : random;
        // The first draw is kept: it is attempt 0, and its pool, surname and given index anchor
        // the scan and suffix paths below.
        CultivatorNames.NameRef fallback = CultivatorNames.randomCandidate(source, gender);
        for (int attempt = 0; attempt < RANDOM_ALLOCATION_ATTEMPTS; attempt++) {
            CultivatorNames.NameRef candidate = attempt == 0
                    ? fallback
                    : CultivatorNames.randomCandidate(source, gender);
            // A set bit in the candidate's bucket rejects it without touching the key set; reserve
            // must still succeed, since the key set is what decides uniqueness.
            if (!baseNames(candidate.pool(), candidate.surnameIdx()).get(candidate.givenIdx())
                    && reserve(candidate.canonical())) {
                m_77762_();
                return candidate;
            }
        }
        // 随机抽取持续碰撞时，在同一名字附近按姓氏扫描未被占用的基础组合。
        // 依次查找首个候选所在的池，以及性别池/中立池中的另一个。
        CultivatorNames.NamePool genderPool = gender == 2
                ? CultivatorNames.NamePool.FEMALE
                : CultivatorNames.NamePool.MALE;
        // If the first draw came from NEUTRAL, the second pool searched is the gender pool (FEMALE
        // for gender 2, MALE for any other value); otherwise it is NEUTRAL. For example, a MALE
        // fallback scans MALE, then NEUTRAL.
        CultivatorNames.NamePool otherPool = fallback.pool() == CultivatorNames.NamePool.NEUTRAL
                ? genderPool
                : CultivatorNames.NamePool.NEUTRAL;
        for (CultivatorNames.NamePool pool : new CultivatorNames.NamePool[]{fallback.pool(), otherPool}) {
            for (int surnameOffset = 0; surnameOffset < 110; surnameOffset++) {
                // Wraps around: with fallback surname 105 and offset 7, (105 + 7) % 110 = 2.
                int surnameIdx = (fallback.surnameIdx() + surnameOffset) % 110;
                // Each surname's bucket is searched from the fallback given index and wraps, so
                // one call checks the whole bucket.
                CultivatorNames.NameRef candidate = unusedName(pool, surnameIdx, fallback.givenIdx());
                if (candidate != null && reserve(candidate.canonical())) {
                    m_77762_();
                    return candidate;
                }
            }
        }
        // 基础组合全部占满时才进入后缀路径；仍然有界。
        for (int suffix = 1; suffix <= SUFFIX_ALLOCATION_ATTEMPTS; suffix++) {
            // Suffixed keys keep the fallback's pool, surname and given index and count the suffix
            // up from 1; reserve fails only when that exact key already exists.
            CultivatorNames.NameRef candidate = new CultivatorNames.NameRef(
                    fallback.pool(), fallback.surnameIdx(), fallback.givenIdx(), suffix);
            if (reserve(candidate.canonical())) {
                m_77762_();
                return candidate;
            }
        }
        // Reached only after all 65536 suffixed keys for the fallback name were already reserved.
        throw new IllegalStateException("Cultivator name allocation exhausted 65536 bounded suffix attempts");
    }

    /**
     * 青丘名号分配：在族对应的姓氏下按性别池查找未占用名字，
     * 满后退回有界的后缀路径。
     */
    public synchronized CultivatorNames.NameRef allocateQingqiu(RandomSource random, int gender, int clan) {
        // The clan fixes the surname; only FEMALE or MALE pools are used here, never NEUTRAL.
        int surnameIdx = CultivatorNames.qingqiuSurname(clan);
        CultivatorNames.NamePool pool = gender == 2
                ? CultivatorNames.NamePool.FEMALE : CultivatorNames.NamePool.MALE;
        RandomSource source = random == null ? RandomSource.m_216327_() : random;
        // Random start index in [0, 1024), so successive allocations do not all fill the bucket
        // from index 0.
        int start = source.m_188503_(1024);
        // Returns null only when every index below 1024 in this one bucket is set.
        CultivatorNames.NameRef free = unusedName(pool, surnameIdx, start);
        if (free != null && reserve(free.canonical())) {
            m_77762_();
            return free;
        }
        // 该姓氏下名字已满：退回有界的后缀路径。
        for (int suffix = 1; suffix <= SUFFIX_ALLOCATION_ATTEMPTS; suffix++) {
            // The suffix path reuses the random start as its given index.
            CultivatorNames.NameRef candidate = new CultivatorNames.NameRef(
                    pool, surnameIdx, start, suffix);
            if (reserve(candidate.canonical())) {
                m_77762_();
                return candidate;
            }
        }
        throw new IllegalStateException("Qingqiu name allocation exhausted");
    }

    /** 在目标池与姓氏中从 start 起查找未占用名字，到末尾后从 0 重新查找；无空位返回 null。 */
    private CultivatorNames.NameRef unusedName(CultivatorNames.NamePool pool, int surnameIdx, int start) {
        // Example: bits 0–9 and 500 set; start 500 gives 501. With bit 1023 set, start 1023 gives
        // 1024, so the search restarts at 0 and returns 10.
        BitSet occupied = baseNames(pool, surnameIdx);
        int given = occupied.nextClearBit(start);
        if (given >= 1024) {
            given = occupied.nextClearBit(0);
        }
        // A null result tells callers to move to another surname or to suffixes.
        return given >= 1024 ? null
                : new CultivatorNames.NameRef(pool, surnameIdx, given, 0);
    }

    /**
     * Builds the cache on first use, then returns the bucket for the pool and surname; the
     * caller's indices must be in range for the array.
     */
    private BitSet baseNames(CultivatorNames.NamePool pool, int surnameIdx) {
        if (reservedBaseNames == null) {
            // 懒建索引：由已登记的名字重建位图。
            reservedBaseNames = new BitSet[CultivatorNames.NamePool.values().length
                    * CultivatorNames.SURNAME_COUNT];
            // One empty bitset per pool ordinal and surname index.
            for (int i = 0; i < reservedBaseNames.length; i++) {
                reservedBaseNames[i] = new BitSet();
            }
            for (String canonical : reservedNames) {
                indexBaseName(canonical);
            }
        }
        // Bucket index is pool ordinal × SURNAME_COUNT + surname index, the same formula
        // indexBaseName uses.
        return reservedBaseNames[pool.ordinal() * CultivatorNames.SURNAME_COUNT + surnameIdx];
    }

    private void indexBaseName(String canonical) {
        // With no cache there is nothing to update; the next baseNames call rebuilds from
        // reservedNames, which already holds the key.
        if (reservedBaseNames == null) {
            return;
        }
        // Keys that parse rejects stay reserved by string but set no bit.
        CultivatorNames.parse(canonical).ifPresent(ref -> reservedBaseNames[
                ref.pool().ordinal() * CultivatorNames.SURNAME_COUNT + ref.surnameIdx()
        ].set(ref.givenIdx()));
    }

    private boolean reserve(String canonical) {
        // A duplicate returns false and leaves the bitsets untouched.
        if (!reservedNames.add(canonical)) {
            return false;
        }
        indexBaseName(canonical);
        return true;
    }

    /** 批量登记名字键，忽略 null 与空白。 */
    public synchronized void reserveAll(Iterable<String> canonicalNames) {
        // Changes are accumulated so the data is flagged at most once per batch.
        boolean changed = false;
        if (canonicalNames != null) {
            for (String canonical : canonicalNames) {
                if (canonical != null && !canonical.isBlank()) {
                    changed |= reserve(canonical);
                }
            }
        }
        if (changed) {
            m_77762_();
        }
    }

    /** 登记已有 NPC 的全部名字键。 */
    public synchronized void reserveExistingNpcName(WanderingCultivatorEntity npc) {
        if (npc == null) {
            return;
        }
        boolean changed = false;
        // Every key is tried; any one newly added makes the call flag a change.
        for (String canonical : reservationKeys(npc)) {
            changed |= reserve(canonical);
        }
        if (changed) {
            m_77762_();
        }
    }

    private static Set<String> reservationKeys(WanderingCultivatorEntity npc) {
        Set<String> out = new LinkedHashSet<>();
        if (npc == null) {
            return out;
        }
        // Format 2 or above stores its key directly, so that single string is the whole
        // reservation.
        if (npc.getCultivatorNameFormat() >= 2) {
            out.add(npc.getCultivatorNameStorage());
            return out;
        }
        // 旧格式：登记旧版规范名，以及新版中可能与之冲突的名字。
        int surnameIdx = npc.getSurnameIdx();
        int givenIdx = npc.getGivenIdx();
        // Older NPCs reserve their legacy key plus every modern key that could collide with it.
        out.add(CultivatorNames.legacyCanonical(surnameIdx, givenIdx));
        out.addAll(CultivatorNames.modernCollisionsForLegacy(surnameIdx, givenIdx));
        return out;
    }

    /** 返回 NPC 对应的名字键集合。 */
    public static Set<String> reservationKeysSnapshot(WanderingCultivatorEntity npc) {
        // Public wrapper; each call builds a new set.
        return reservationKeys(npc);
    }

    /** 释放未被任何已加载 NPC 使用的候选键。 */
    public synchronized void releaseProvisionalReservations(MinecraftServer server,
                                                            Set<String> provisionalKeys) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(provisionalKeys, "candidates");
        requireServerThread(server, "Cultivator name admission rollback");
        // Keys of every currently loaded NPC, so a provisional key an NPC still uses is never
        // released.
        Set<String> ownedNow = new LinkedHashSet<>();
        for (ServerLevel level : server.m_129785_()) {
            level.m_8583_().forEach(entity -> {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    ownedNow.addAll(reservationKeys(npc));
                }
            });
        }
        boolean changed = false;
        for (String candidate : provisionalKeys) {
            // Null, blank and in-use keys are skipped; the rest are removed if present.
            if (candidate != null && !candidate.isBlank() && !ownedNow.contains(candidate)) {
                changed |= reservedNames.remove(candidate);
            }
        }
        if (changed) {
            // Bits cannot simply be cleared, because other remaining keys may set the same bit, so
            // the cache is dropped and rebuilt lazily.
            reservedBaseNames = null;
            m_77762_();
        }
    }

    /** 每个实例只扫描一次已加载实体并登记其名字。 */
    private synchronized void initializeLoadedNpcNames(MinecraftServer server) {
        // The flag is set only after the walk finishes, so a walk that throws is retried on the
        // next get.
        if (initialLoadedNpcScanComplete) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            level.m_8583_().forEach(entity -> {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    // Each NPC goes through reserveExistingNpcName, which flags the data only when
                    // it adds new keys.
                    reserveExistingNpcName(npc);
                }
            });
        }
        initialLoadedNpcScanComplete = true;
    }

    /** 供 GameTest 调用的已加载实体扫描入口；同一个实例不会重复扫描。 */
    public void initializeLoadedNpcNamesForGameTest(MinecraftServer server) {
        // Shares the once-per-instance guard with get, so calling it after get does nothing.
        initializeLoadedNpcNames(server);
    }

    /** 只读查询名字键是否已登记。 */
    public synchronized boolean isReservedForGameTest(String canonical) {
        return canonical != null && reservedNames.contains(canonical);
    }

    /** 返回当前已登记名字的副本，仅限 GameTest 服务器。 */
    public synchronized Set<String> reservedNamesSnapshotForGameTest() {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Cultivator name snapshots are only available on the GameTest server");
        }
        // A copy, so callers cannot change the live set.
        return new LinkedHashSet<>(reservedNames);
    }

    /** 返回 NPC 对应的名字键集合，仅限 GameTest 服务器。 */
    public static Set<String> reservationKeysForGameTest(WanderingCultivatorEntity npc) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Cultivator name keys are only available on the GameTest server");
        }
        return reservationKeysSnapshot(npc);
    }

    /** 只按候选键释放，不批量清空；基线中已有的键与已加载 NPC 使用的键保留。 */
    public synchronized void rollbackReservationsForGameTest(
            final MinecraftServer server, final Set<String> before, final Set<String> candidates) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Cultivator name rollback is only available on the GameTest server");
        }
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(before, "baseline");
        Objects.requireNonNull(candidates, "candidates");
        requireServerThread(server, "Cultivator name rollback");
        Set<String> loadedNpcNames = new LinkedHashSet<>();
        for (ServerLevel level : server.m_129785_()) {
            level.m_8583_().forEach(entity -> {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    loadedNpcNames.addAll(reservationKeys(npc));
                }
            });
        }
        boolean changed = false;
        for (String candidate : candidates) {
            // A key is removed only if it is neither in the baseline nor used by a loaded NPC; for
            // example, a key present in before survives even when listed as a candidate.
            if (candidate != null && !candidate.isBlank() && !before.contains(candidate)
                    && !loadedNpcNames.contains(candidate)) {
                changed |= reservedNames.remove(candidate);
            }
        }
        if (changed) {
            // Same cache reset as in releaseProvisionalReservations.
            reservedBaseNames = null;
            m_77762_();
        }
    }

    public synchronized int size() {
        return reservedNames.size();
    }

    /**
     * A freshly loaded instance has a null cache and an unset scan flag, so both the index and the
     * entity scan happen later.
     */
    public static CultivatorNameSavedData load(CompoundTag tag) {
        CultivatorNameSavedData data = new CultivatorNameSavedData();
        // 8 = 字符串标签类型
        ListTag values = tag.m_128437_(NBT_NAMES, 8);
        for (int i = 0; i < values.size(); i++) {
            String name = values.m_128778_(i);
            // Blank entries are dropped, matching the filtering in reserveAll.
            if (!name.isBlank()) {
                data.reservedNames.add(name);
            }
        }
        return data;
    }

    private static void requireServerThread(MinecraftServer server, String operation) {
        // The thrown message includes the calling thread's name to identify where the off-thread
        // call came from.
        if (!server.m_18695_()) {
            throw new IllegalStateException(operation + " must run on the Minecraft server thread; got "
                    + Thread.currentThread().getName());
        }
    }

    @Override
    protected synchronized Snapshot captureSaveSnapshot() {
        // Names are copied while the lock is held, so later changes to the set do not affect this
        // snapshot.
        String[] names = reservedNames.toArray(String[]::new);
        // 在锁内复制名字，排序与序列化延后执行。
        return new Snapshot(() -> {
            // Sorting makes the written order independent of insertion order.
            Arrays.sort(names);
            ListTag values = new ListTag();
            for (String name : names) {
                values.add(StringTag.m_129297_(name));
            }
            CompoundTag tag = new CompoundTag();
            tag.m_128365_(NBT_NAMES, values);
            return tag;
        }, () -> { });
    }

    @Override
    @NotNull
    public synchronized CompoundTag m_7176_(@NotNull CompoundTag tag) {
        // The synchronous save sorts the same way, so both save paths write identical lists for
        // the same set.
        ListTag names = new ListTag();
        reservedNames.stream()
                .sorted()
                .forEach(name -> names.add(StringTag.m_129297_(name)));
        tag.m_128365_(NBT_NAMES, names);
        return tag;
    }
}
