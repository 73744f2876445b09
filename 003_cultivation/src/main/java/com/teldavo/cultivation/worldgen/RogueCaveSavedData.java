/*
 * Keeps a per-save registry of generated caves, each a CaveRecord keyed by its caveKey, and
 * answers "which cave contains this position" through a chunk index built from each record's
 * bounds. Records enter through registerIfAbsent or load; both index them, so lookups only see
 * indexed records. Mutators look a record up by key, return quietly when the key, player or state
 * does not qualify, and call m_77762_ only after an actual change. Records serialise to a "Caves"
 * list and are rebuilt by load, which drops malformed entries and rebuilds the index.
 */
package com.teldavo.cultivation.worldgen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 已生成洞府的持久化登记表，按区块建立索引以便按坐标查询。
 *
 * <p>{@link #caveAt}/{@link #ownerAt} 用于按坐标快速判定所在洞府。</p>
 *
 * <p>每个洞府的待扣款玩家数上限 {@value #MAX_PENDING_DEBIT_PLAYERS}；开门扣费节流表行数上限
 * {@value #MAX_OPEN_CHARGE_ROWS}，超出时丢弃最旧的行。</p>
 */
public final class RogueCaveSavedData extends SavedData {

  /**
   * Passed to the lookup in get together with load and the no-argument constructor.
   */
  private static final String NAME = "teldavo_cultivation_rogue_cave";
  public static final int MAX_REANCHORS = 1;
  /**
   * Enforced by trimOldest in queuePendingDebit: when a 65th player is queued, the row inserted
   * earliest is dropped.
   */
  public static final int MAX_PENDING_DEBIT_PLAYERS = 64;
  public static final int MAX_OPEN_CHARGE_ROWS = 64;

  /** 洞府主人状态。 */
  public enum OwnerState {
    /** 从未有过主人（废址）。 */
    NEVER_HAD_OWNER,
    /** 主人尚未生成。 */
    OWNER_PENDING,
    /** 主人已生成并存活。 */
    OWNER_ALIVE,
    /** 主人已死亡。 */
    OWNER_DEAD;

    /** 按名字解析，未知名字回落为 NEVER_HAD_OWNER。 */
    static OwnerState byName(String name) {
      // Linear scan over the constants; any stored name that matches none falls back, so a bad
      // OwnerState string never makes load fail.
      for (OwnerState state : values()) {
        if (state.name().equals(name)) return state;
      }
      return NEVER_HAD_OWNER;
    }
  }

  /** 一条已生成洞府的档案. */
  public static final class CaveRecord {
    /**
     * Identity of the record in the caves map; registerIfAbsent refuses a second record with the
     * same key.
     */
    public final long caveKey;
    /**
     * Compared by string equality in caveAt, so it must match the string the ServerLevel overload
     * builds from the level.
     */
    public final String dimension;
    /**
     * Drives both contains and the chunk index; being final keeps the index built in index() valid
     * for the record's lifetime.
     */
    public final BoundingBox bounds;
    public final ResourceLocation templateId;
    public final boolean ruined;
    /** 坐垫位置（无则 null）。 */
    @Nullable public final BlockPos cushionPos;
    /** 牌位置（无则 null）。 */
    @Nullable public final BlockPos platePos;

    /**
     * Moves from OWNER_PENDING or NEVER_HAD_OWNER to OWNER_ALIVE in markSpawned and to OWNER_DEAD
     * in markOwnerDead; adoptOwner acts only while it is OWNER_ALIVE.
     */
    public OwnerState ownerState;
    /** 主人 uuid（未知则 null）。 */
    @Nullable public UUID ownerId;
    public String ownerName = "";

    /** 废址守卫 uuid（无则 null）。 */
    @Nullable public UUID ruinGuardId;

    /** 重新锚定次数。 */
    public int reanchors;

    /** 主人死亡时的游戏时间。 */
    public long ownerDiedGameTime;

    /** 主人缺失检查计数（不存盘）。 */
    public int missingChecks;

    /** 阵法方块坐标。 */
    final Set<BlockPos> formationBlocks = new HashSet<>();

    /** 破坏过阵法的玩家。 */
    final Set<UUID> formationSaboteurs = new HashSet<>();

    /** 待扣好感：玩家 → 累计增量，上限 {@link #MAX_PENDING_DEBIT_PLAYERS}，超出丢弃最旧行。 */
    final LinkedHashMap<UUID, Integer> pendingFavorDebits = new LinkedHashMap<>();

    /** 开门扣费节流表：(玩家,容器)键 → 上次扣费时间，按插入顺序修剪。 */
    final LinkedHashMap<Long, Long> openCharges = new LinkedHashMap<>();

    CaveRecord(
        long caveKey,
        String dimension,
        BoundingBox bounds,
        ResourceLocation templateId,
        boolean ruined,
        @Nullable BlockPos cushionPos,
        @Nullable BlockPos platePos,
        OwnerState ownerState) {
      this.caveKey = caveKey;
      this.dimension = dimension;
      this.bounds = bounds;
      this.templateId = templateId;
      this.ruined = ruined;
      this.cushionPos = cushionPos == null ? null : cushionPos.m_7949_();
      this.platePos = platePos == null ? null : platePos.m_7949_();
      this.ownerState = ownerState;
    }

    /** 新生成洞府的初始档案. */
    public static CaveRecord fresh(
        long caveKey,
        String dimension,
        BoundingBox bounds,
        ResourceLocation templateId,
        boolean ruined,
        @Nullable BlockPos cushionPos,
        @Nullable BlockPos platePos,
        Collection<BlockPos> formationBlocks) {
      // 非废址洞府等待主人生成；废址无主。
      CaveRecord r = new CaveRecord(
          caveKey, dimension, bounds, templateId, ruined, cushionPos, platePos,
          ruined ? OwnerState.NEVER_HAD_OWNER : OwnerState.OWNER_PENDING);
      for (BlockPos p : formationBlocks) r.formationBlocks.add(p.m_7949_());
      return r;
    }

    /**
     * Exact set lookup, so only positions listed when the record was created or loaded match.
     */
    public boolean isFormationBlock(BlockPos pos) {
      return formationBlocks.contains(pos);
    }
    public Set<BlockPos> formationBlocks() {
      return Collections.unmodifiableSet(formationBlocks);
    }

    public boolean contains(BlockPos pos) {
      return bounds.m_71051_(pos);
    }

    /**
     * Both conditions are required; an OWNER_ALIVE record whose ownerId is still null counts as
     * having no living owner.
     */
    public boolean hasLivingOwner() {
      return ownerState == OwnerState.OWNER_ALIVE && ownerId != null;
    }

    /** 洞府中心：坐垫坐标，无则包围盒中心。 */
    public BlockPos homeCenter() {
      return cushionPos != null ? cushionPos : bounds.m_162394_();
    }

    public Set<UUID> formationSaboteurs() { return Collections.unmodifiableSet(formationSaboteurs); }
    public Map<UUID, Integer> pendingFavorDebits() {
      return Collections.unmodifiableMap(pendingFavorDebits);
    }

    /**
     * Writes every field except missingChecks; the nullable positions and uuids are omitted rather
     * than written empty, and load checks for their presence.
     */
    CompoundTag save() {
      CompoundTag t = new CompoundTag();
      t.m_128356_("CaveKey", caveKey);
      t.m_128359_("Dimension", dimension);
      // Six ints in the order load hands to the BoundingBox constructor; reordering either side
      // corrupts bounds on reload.
      t.m_128385_(
          "Bounds",
          new int[] {
            bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_(),
            bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_()
          });
      t.m_128359_("Template", templateId.toString());
      t.m_128379_("Ruined", ruined);
      if (cushionPos != null) t.m_128365_("Cushion", NbtUtils.m_129224_(cushionPos));
      if (platePos != null) t.m_128365_("Plate", NbtUtils.m_129224_(platePos));
      t.m_128359_("OwnerState", ownerState.name());
      if (ownerId != null) t.m_128362_("Owner", ownerId);
      t.m_128359_("OwnerName", ownerName);
      if (ruinGuardId != null) t.m_128362_("RuinGuard", ruinGuardId);
      t.m_128405_("Reanchors", reanchors);
      t.m_128356_("OwnerDiedGameTime", ownerDiedGameTime);
      long[] formations = new long[formationBlocks.size()];
      int fi = 0;
      // Each position is packed into one long; load unpacks with BlockPos.m_122022_, so the two
      // calls must stay paired.
      for (BlockPos p : formationBlocks) formations[fi++] = p.m_121878_();
      t.m_128388_("Formation", formations);
      ListTag saboteurs = new ListTag();
      for (UUID s : formationSaboteurs) saboteurs.add(NbtUtils.m_129226_(s));
      t.m_128365_("Saboteurs", saboteurs);
      ListTag debits = new ListTag();
      // Rows are written in map order, so the insertion order that trimOldest relies on survives a
      // save and reload; the same holds for OpenCharges below.
      for (Map.Entry<UUID, Integer> e : pendingFavorDebits.entrySet()) {
        CompoundTag row = new CompoundTag();
        row.m_128362_("Player", e.getKey());
        row.m_128405_("Delta", e.getValue());
        debits.add(row);
      }
      t.m_128365_("PendingDebits", debits);
      ListTag charges = new ListTag();
      for (Map.Entry<Long, Long> e : openCharges.entrySet()) {
        CompoundTag row = new CompoundTag();
        row.m_128356_("Key", e.getKey());
        row.m_128356_("Time", e.getValue());
        charges.add(row);
      }
      t.m_128365_("OpenCharges", charges);
      return t;
    }

    // 标签类型：10 = 复合标签，11 = int 数组
    @Nullable
    static CaveRecord load(CompoundTag t) {
      // A record whose bounds are not exactly six ints or whose template id does not parse yields
      // null, and the outer load skips it.
      int[] b = t.m_128465_("Bounds");
      ResourceLocation template =
          ResourceLocation.m_135820_(t.m_128461_("Template"));
      if (b.length != 6 || template == null) return null;
      CaveRecord r = new CaveRecord(
          t.m_128454_("CaveKey"),
          t.m_128461_("Dimension"),
          new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]),
          template,
          t.m_128471_("Ruined"),
          t.m_128425_("Cushion", 10)
              ? NbtUtils.m_129239_(t.m_128469_("Cushion")) : null,
          t.m_128425_("Plate", 10)
              ? NbtUtils.m_129239_(t.m_128469_("Plate")) : null,
          OwnerState.byName(t.m_128461_("OwnerState")));
      // Presence is checked first so an absent owner loads as null rather than as some default
      // uuid.
      r.ownerId = t.m_128403_("Owner") ? t.m_128342_("Owner") : null;
      r.ownerName = t.m_128461_("OwnerName");
      r.ruinGuardId = t.m_128403_("RuinGuard") ? t.m_128342_("RuinGuard") : null;
      r.reanchors = t.m_128451_("Reanchors");
      r.ownerDiedGameTime = t.m_128454_("OwnerDiedGameTime");
      for (long pack : t.m_128467_("Formation")) {
        r.formationBlocks.add(BlockPos.m_122022_(pack));
      }
      // The list is read with element type 11, which must agree with what save writes for each
      // saboteur uuid.
      ListTag saboteurs = t.m_128437_("Saboteurs", 11);
      for (int i = 0; i < saboteurs.size(); i++) {
        r.formationSaboteurs.add(NbtUtils.m_129233_(saboteurs.get(i)));
      }
      ListTag debits = t.m_128437_("PendingDebits", 10);
      for (int i = 0; i < debits.size(); i++) {
        CompoundTag row = debits.m_128728_(i);
        // Rows without a Player uuid are skipped instead of producing a null key.
        if (row.m_128403_("Player")) {
          r.pendingFavorDebits.put(row.m_128342_("Player"), row.m_128451_("Delta"));
        }
      }
      ListTag charges = t.m_128437_("OpenCharges", 10);
      for (int i = 0; i < charges.size(); i++) {
        CompoundTag row = charges.m_128728_(i);
        r.openCharges.put(row.m_128454_("Key"), row.m_128454_("Time"));
      }
      return r;
    }
  }

  /**
   * Insertion-ordered, so records() and saving iterate caves in the order they were registered or
   * loaded.
   */
  private final Map<Long, CaveRecord> caves = new LinkedHashMap<>();
  /** 区块 → 洞府索引（由 bounds 推导，不存盘）。 */
  private final Map<Long, List<CaveRecord>> chunkIndex = new HashMap<>();

  public static RogueCaveSavedData get(ServerLevel overworld) {
    return overworld.m_7654_().m_129783_().m_8895_().m_164861_(
        RogueCaveSavedData::load, RogueCaveSavedData::new, NAME);
  }

  /** 首次注册（幂等：已登记则不动）. */
  public boolean registerIfAbsent(CaveRecord rec) {
    // A null record or an already-used key changes nothing and returns false; an existing record
    // is never replaced, even by one with different bounds.
    if (rec == null || caves.containsKey(rec.caveKey)) return false;
    caves.put(rec.caveKey, rec);
    index(rec);
    m_77762_();
    return true;
  }

  @Nullable
  public CaveRecord peek(long caveKey) {
    return caves.get(caveKey);
  }

  /**
   * A read-only live view: later registrations show through it, and the records themselves remain
   * mutable.
   */
  public Collection<CaveRecord> records() {
    return Collections.unmodifiableCollection(caves.values());
  }

  /** 已登记洞府数。 */
  public int size() { return caves.size(); }

  @Nullable
  public CaveRecord caveAt(ServerLevel level, BlockPos pos) {
    return caveAt(level.m_46472_().m_135782_().toString(), pos);
  }

  /** 按维度 id 字符串查询所在洞府. */
  @Nullable
  public CaveRecord caveAt(String dimensionId, BlockPos pos) {
    // The shift floors toward negative infinity, so x = -1 falls in chunk -1 and x = 17 in chunk
    // 1; the chunk list spans dimensions and whole chunks, hence the dimension and bounds check,
    // and the first match in list order wins where caves overlap.
    List<CaveRecord> here =
        chunkIndex.get(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
    if (here == null) return null;
    for (CaveRecord rec : here) {
      if (rec.dimension.equals(dimensionId) && rec.contains(pos)) return rec;
    }
    return null;
  }

  /** 主人存活的洞府，无则 null。 */
  @Nullable
  public CaveRecord ownerAt(ServerLevel level, BlockPos pos) {
    CaveRecord rec = caveAt(level, pos);
    return rec != null && rec.hasLivingOwner() ? rec : null;
  }

  /** 主人生成：记为存活，记录 uuid 与名字，并清零缺失计数。 */
  public void markSpawned(long caveKey, UUID ownerId, String ownerName) {
    // Unknown keys are ignored; any other state, including OWNER_DEAD, is overwritten to
    // OWNER_ALIVE.
    CaveRecord rec = caves.get(caveKey);
    if (rec == null) return;
    rec.ownerState = OwnerState.OWNER_ALIVE;
    rec.ownerId = ownerId;
    rec.ownerName = ownerName == null ? "" : ownerName;
    rec.missingChecks = 0;
    m_77762_();
  }

  /** 更换存活主人的 uuid. */
  public void adoptOwner(long caveKey, UUID ownerId) {
    // Only the uuid changes; ownerName keeps the value set by markSpawned.
    CaveRecord rec = caves.get(caveKey);
    if (rec == null || rec.ownerState != OwnerState.OWNER_ALIVE) return;
    rec.ownerId = ownerId;
    rec.missingChecks = 0;
    m_77762_();
  }

  /** 主人死亡：记录死亡时间并清空待扣款. */
  public void markOwnerDead(long caveKey, long gameTime) {
    CaveRecord rec = caves.get(caveKey);
    // A second death report is ignored, so ownerDiedGameTime keeps the first reported time;
    // ownerId is left in place.
    if (rec == null || rec.ownerState == OwnerState.OWNER_DEAD) return;
    rec.ownerState = OwnerState.OWNER_DEAD;
    rec.ownerDiedGameTime = gameTime;
    rec.pendingFavorDebits.clear();
    m_77762_();
  }

  /** 该玩家是否破坏过此洞府的阵法. */
  public boolean isFormationSaboteur(long caveKey, @Nullable UUID player) {
    if (player == null) return false;
    CaveRecord rec = caves.get(caveKey);
    return rec != null && rec.formationSaboteurs.contains(player);
  }

  /** 记录阵法破坏者，新加入时返回 true。 */
  public boolean addFormationSaboteur(long caveKey, UUID player) {
    CaveRecord rec = caves.get(caveKey);
    // Set.add returns false for a player already recorded, so duplicates return false and nothing
    // is marked changed.
    if (rec == null || player == null || !rec.formationSaboteurs.add(player)) return false;
    m_77762_();
    return true;
  }

  /** 累计待扣款（仅主人存活时），超上限丢弃最旧的玩家行. */
  public void queuePendingDebit(long caveKey, UUID player, int delta) {
    CaveRecord rec = caves.get(caveKey);
    // Debits are dropped outright, not deferred, while the owner is pending, dead or has no uuid.
    if (rec == null || player == null || delta == 0 || !rec.hasLivingOwner()) return;
    // A player already present keeps their original position, so "oldest" means first queued, not
    // least recently updated. Sums wrap on int overflow, and +2 then -2 leaves a row holding 0
    // rather than removing it.
    rec.pendingFavorDebits.merge(player, delta, Integer::sum);
    trimOldest(rec.pendingFavorDebits, MAX_PENDING_DEBIT_PLAYERS);
    m_77762_();
  }

  /** 有待扣款的玩家列表。 */
  public List<UUID> pendingDebitPlayers(long caveKey) {
    CaveRecord rec = caves.get(caveKey);
    // A copy, so callers can call takePendingDebit for each player without disturbing the
    // iteration.
    return rec == null || rec.pendingFavorDebits.isEmpty()
        ? List.of() : List.copyOf(rec.pendingFavorDebits.keySet());
  }

  /** 取出并移除某玩家的待扣款，无则 0。 */
  public int takePendingDebit(long caveKey, UUID player) {
    CaveRecord rec = caves.get(caveKey);
    if (rec == null || player == null) return 0;
    // Returns 0 both when there is no row and when the stored sum is 0, but only the latter marks
    // the data changed.
    Integer d = rec.pendingFavorDebits.remove(player);
    if (d == null) return 0;
    m_77762_();
    return d;
  }

  /**
   * 开门扣费节流闸：同（玩家,容器）{@code cooldownTicks} 内只扣第一次。
   * 过闸时写入节流表并返 true。
   */
  public boolean tryChargeOpen(long caveKey, UUID player, BlockPos pos, long gameTime,
      long cooldownTicks) {
    CaveRecord rec = caves.get(caveKey);
    if (rec == null || player == null || pos == null) return false;
    long key = openChargeKey(player, pos);
    Long last = rec.openCharges.get(key);
    // With last = 100 and cooldownTicks = 20, time 119 is refused and 120 passes. A time earlier
    // than last gives a negative difference and passes, and cooldownTicks of 0 or less never
    // refuses.
    if (last != null && gameTime - last >= 0L && gameTime - last < cooldownTicks) {
      return false;
    }
    rec.openCharges.remove(key); // LRU 刷新（重新插尾）
    rec.openCharges.put(key, gameTime);
    trimOldest(rec.openCharges, MAX_OPEN_CHARGE_ROWS);
    m_77762_();
    return true;
  }

  static long openChargeKey(UUID player, BlockPos pos) {
    // Folds the uuid's two halves and the packed position into one long; distinct (player,
    // position) pairs that land on the same value share one throttle row.
    long a = player.getMostSignificantBits() * 0x9E3779B97F4A7C15L
        ^ player.getLeastSignificantBits();
    return a ^ pos.m_121878_() * 0xC2B2AE3D27D4EB4FL;
  }

  /**
   * Removes from the head in insertion order until size is at most max; a max of 0 or less empties
   * the map.
   */
  private static <K, V> void trimOldest(LinkedHashMap<K, V> map, int max) {
    Iterator<K> it = map.keySet().iterator();
    while (map.size() > max && it.hasNext()) {
      it.next();
      it.remove();
    }
  }

  /** 移除登记并重建索引（测试用）. */
  public void removeForGameTest(long caveKey) {
    // The record may sit in several chunk lists, so the whole index is rebuilt rather than
    // patched.
    CaveRecord rec = caves.remove(caveKey);
    if (rec == null) return;
    rebuildIndex();
    m_77762_();
  }

  private void index(CaveRecord rec) {
    // Every chunk the bounds touch, inclusive at both ends: x from 10 to 40 covers chunk columns
    // 0, 1 and 2.
    int cx0 = rec.bounds.m_162395_() >> 4, cx1 = rec.bounds.m_162399_() >> 4;
    int cz0 = rec.bounds.m_162398_() >> 4, cz1 = rec.bounds.m_162401_() >> 4;
    for (int cx = cx0; cx <= cx1; cx++) {
      for (int cz = cz0; cz <= cz1; cz++) {
        chunkIndex.computeIfAbsent(ChunkPos.m_45589_(cx, cz), k -> new ArrayList<>(1)).add(rec);
      }
    }
  }

  private void rebuildIndex() {
    // The index is derived state, cleared first so removed records leave no stale entries.
    chunkIndex.clear();
    for (CaveRecord rec : caves.values()) index(rec);
  }

  @Override
  public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
    ListTag list = new ListTag();
    // Records are written in caves order; chunkIndex is not saved because load rebuilds it.
    for (CaveRecord rec : caves.values()) list.add(rec.save());
    tag.m_128365_("Caves", list);
    return tag;
  }

  public static RogueCaveSavedData load(CompoundTag tag) {
    RogueCaveSavedData data = new RogueCaveSavedData();
    ListTag list = tag.m_128437_("Caves", 10);
    for (int i = 0; i < list.size(); i++) {
      CaveRecord rec = CaveRecord.load(list.m_128728_(i));
      // A repeated caveKey in the list overwrites the earlier record, since put replaces; indexing
      // waits until every record is read.
      if (rec != null) data.caves.put(rec.caveKey, rec);
    }
    data.rebuildIndex();
    return data;
  }
}
