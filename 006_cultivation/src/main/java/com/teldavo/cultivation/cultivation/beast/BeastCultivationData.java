/*
 * Holds a beast's cultivation progress: its realm, its absolute qi total, and the NBT form of
 * both. advanceCost(realm) marks where each realm starts. addQi raises the total up to a
 * world-imposed boundary, and advance climbs realms while qi covers the next cost, pausing at
 * golden core until metamorphosis is complete. Three modes change this: weasel petition caps qi at
 * per-layer ceilings through qi refining, Taotie progression moves one realm per call, and a
 * sealed tower profile freezes realm and qi. deserializeNBT rebuilds the realm from qi only when
 * none of these modes and no innate loose-dragon flag applies.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.NaturalSedimentation;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.world.WorldCultivationState;
import com.teldavo.cultivation.cultivation.world.WorldRealmRules;
import com.teldavo.cultivation.entity.QinglongEntity;
import com.teldavo.cultivation.entity.npc.NpcSkinPool;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.INBTSerializable;

public class BeastCultivationData implements INBTSerializable<CompoundTag> {

  /**
   * Saved under its own key; its chance is reset after each Taotie advance.
   */
  public final TaotieState taotie = new TaotieState();
  private boolean taotieProgression;
  private boolean weaselPetitionMode;

  /** 从当前阶段已积累的灵气中扣除，最多扣到阶段起点。 */
  public long spendCultivation(long amount) {
    long available = currentStageProgress();
    long taken = Math.min(Math.max(0L, amount), available);
    qiAccumulated -= taken;
    return taken;
  }

  public long currentStageProgress() {
    // In petition mode the stage start is weaselFloor instead of the realm's advance cost.
    return Math.max(0L,
        qiAccumulated - (weaselPetitionMode ? weaselFloor : BeastProgressionRules.advanceCost(realm)));
  }

  public void enableTaotieProgression() { taotieProgression = true; }

  /**
   * Moves at most one realm per call and still stops at the golden-core metamorphosis gate.
   */
  public void advanceTaotieOnce() {
    if (canAdvance() && !needsMetamorphosis()) {
      realm = BeastProgressionRules.nextBeastRealm(realm);
      taotie.resetChance();
    }
  }

  private int weaselLayer = 1;
  private long weaselFloor;
  private FoundationDao weaselFoundation = FoundationDao.NONE;
  private boolean sealedTower, innateLooseDragon; // 镇塔固定档 / 青龙天生散仙

  public FoundationDao weaselFoundation() { return weaselFoundation; }

  /**
   * Enabling a second time does nothing. The floor is taken from the current realm's start when
   * the mode is first switched on.
   */
  public void enableWeaselPetition() {
    if (weaselPetitionMode) return;
    weaselPetitionMode = true;
    weaselFloor = BeastProgressionRules.advanceCost(realm);
  }

  public int weaselLayer() { return weaselLayer; }

  public long weaselFloor() { return weaselFloor; }

  /**
   * Mortal caps at 500. Qi-refining ceilings rise toward 5,000 over 13 layers with integer
   * division: layer 1 gives 500 + 4500/13 = 846, and layer 13 gives exactly 5,000. Higher realms
   * are uncapped.
   */
  public long weaselCeiling() {
    if (realm == Realm.MORTAL) return 500;
    if (realm == Realm.QI_REFINING) return 500 + 4_500L * weaselLayer / 13;
    return Long.MAX_VALUE;
  }

  public boolean weaselReady() {
    return weaselPetitionMode && realm.ordinal() <= Realm.QI_REFINING.ordinal()
        && qiAccumulated >= weaselCeiling();
  }

  public void clearWeaselProgress() { qiAccumulated = weaselFloor; }

  public void advanceWeaselNormally() {
    if (!weaselReady()) return;
    // The floor moves up to the ceiling just reached before the layer or realm changes, so
    // clearWeaselProgress cannot drop below it.
    weaselFloor = weaselCeiling();
    if (realm == Realm.MORTAL) realm = Realm.QI_REFINING;
    else if (weaselLayer < 13) weaselLayer++;
    else realm = Realm.FOUNDATION_BUILDING;
  }

  public void grantWeaselFoundation(FoundationDao dao) {
    weaselFoundation = dao;
    realm = Realm.FOUNDATION_BUILDING;
    // 5,000 equals the layer-13 ceiling, so the floor and the total sit at the top of qi refining.
    qiAccumulated = weaselFloor = 5_000;
  }

  /** 镇塔固定档：按给定大境与小阶写入境界和灵气，此后不再变动。 */
  public void sealTowerProfile(Realm value, SubStage stage) {
    realm = value; sealedTower = metamorphosisComplete = true;
    // The sub-stage ordinal maps to layers 1, 4, 7 and so on.
    weaselLayer = 1 + 3 * stage.ordinal();
    long start = BeastProgressionRules.advanceCost(value);
    long next = BeastProgressionRules.advanceCost(BeastProgressionRules.nextBeastRealm(value));
    // Qi goes a quarter of the realm span past the start for each sub-stage ordinal. For example,
    // a start of 1,000, a next cost of 5,000 and ordinal 2 give 1,000 + 1,000 × 2 = 3,000. An
    // unbounded start gives 0.
    qiAccumulated = start == Long.MAX_VALUE ? 0L : start + (next > start ? (next - start) / 4 * stage.ordinal() : 0L);
  }

  private final WorldCultivationState worldCultivation = new WorldCultivationState();
  public WorldCultivationState worldCultivation() { return worldCultivation; }

  private Realm realm = Realm.MORTAL;
  private long qiAccumulated = 0L;
  private boolean metamorphosisComplete;

  /**
   * -1 means no skin has been picked yet. -2 marks a save without a HumanSkin tag and is passed to
   * the seeded pick as its flag.
   */
  private static final int UNASSIGNED_SKIN = -1;
  private static final int LEGACY_SKIN = -2;

  private int humanSkin = UNASSIGNED_SKIN;

  /** 兽族人形皮首次访问时按种子分配并保存；已有值按性别校正。 */
  public int humanSkin(boolean male, long seed) {
    if (humanSkin == UNASSIGNED_SKIN || humanSkin == LEGACY_SKIN)
      humanSkin = NpcSkinPool.seeded(!male, seed, humanSkin == LEGACY_SKIN);
    else humanSkin = NpcSkinPool.normalize(humanSkin, !male);
    return humanSkin;
  }

  public boolean needsMetamorphosis() {
    // advance and advanceTaotieOnce stop here until completeMetamorphosis is called.
    return realm == Realm.GOLDEN_CORE && canAdvance() && !metamorphosisComplete;
  }

  public void completeMetamorphosis() {
    metamorphosisComplete = true;
    // Setting the flag first is what lets the following advance get past the golden-core gate.
    if (taotieProgression) advanceTaotieOnce(); else advance();
  }

  // ===== 行为 =====

  public Realm getRealm() {
    return realm;
  }

  public void setRealm(Realm realm) {
    // A sealed tower ignores this call. A null realm becomes MORTAL, and leaving LOOSE_IMMORTAL
    // clears the innate dragon flag.
    if (sealedTower) return;
    this.realm = realm == null ? Realm.MORTAL : realm;
    if (this.realm != Realm.LOOSE_IMMORTAL) innateLooseDragon = false;
    // 元婴及以上视为已完成蜕变。
    if (this.realm.ordinal() >= Realm.NASCENT_SOUL.ordinal()) metamorphosisComplete = true;
  }

  public void promoteInnateRealm(Realm desired) {
    LivingEntity owner = worldCultivation.owner();
    // 待出生时先按世界规则校正；天生境界只升不降。
    if (desired != null && owner != null && NaturalSedimentation.pendingBirth(owner))
      desired = WorldRealmRules.natural(owner.m_9236_().m_46472_(), desired, SubStage.EARLY, 0).realm();
    // Compared by power index. Equal or lower realms are ignored, and so is a sealed tower profile.
    if (sealedTower || desired == null || desired.powerIndex() <= realm.powerIndex()) return;
    // This lifts qi to at least the new realm's start. Without it, normalizeRealmFromAccumulatedQi
    // on the next load could drop the realm back.
    qiAccumulated = Math.max(qiAccumulated, BeastProgressionRules.advanceCost(desired));
    setRealm(desired);
  }

  /** 设置天生境界与小阶；待出生时先经世界规则校正。 */
  public void initializeInnateStage(Realm desired, SubStage stage, long initialQi) {
    if (sealedTower || desired == null || stage == null) return;
    LivingEntity owner = worldCultivation.owner();
    if (owner != null && NaturalSedimentation.pendingBirth(owner)) {
      WorldRealmRules.Profile birth =
          WorldRealmRules.natural(owner.m_9236_().m_46472_(), desired, stage, 0);
      // If world rules changed the realm or the stage, the caller's initialQi is replaced by the
      // start of the corrected realm.
      if (birth.realm() != desired || birth.stage() != stage)
        initialQi = BeastProgressionRules.advanceCost(birth.realm());
      desired = birth.realm();
    }
    // 青龙天生散仙：灵气从零起算。
    if (desired == Realm.LOOSE_IMMORTAL && owner instanceof QinglongEntity) {
      // The flag makes deserializeNBT skip the qi-based rebuild, which would otherwise turn a
      // zero-qi loose immortal back into a mortal.
      innateLooseDragon = true;
      setRealm(desired); qiAccumulated = 0L; return;
    }
    promoteInnateRealm(desired);
    // initialQi is applied only when the realm ends up equal to desired. If an existing realm was
    // already higher, its qi is kept.
    if (realm == desired) qiAccumulated = Math.max(qiAccumulated, initialQi);
  }

  public long getQiAccumulated() {
    return qiAccumulated;
  }

  /**
   * Room left under the smaller of two caps: the world boundary and, in petition mode up to qi
   * refining, the weasel ceiling.
   */
  public long remainingGainRoom() {
    if (sealedTower) return 0L;
    long cap = worldProgressBoundary();
    if (weaselPetitionMode && realm.ordinal() <= Realm.QI_REFINING.ordinal()) cap = Math.min(cap, weaselCeiling());
    return Math.max(0L, cap - qiAccumulated);
  }

  public void addQi(long amount) {
    if (sealedTower || amount <= 0) return;
    // The requested amount is replaced by whatever worldCultivation.gain returns for this realm,
    // and only that value is clamped below.
    amount = worldCultivation.gain(realm, 0L, amount);
    long boundary = worldProgressBoundary();
    amount = Math.min(amount, Math.max(0L, boundary - qiAccumulated));
    if (amount <= 0) return;
    if (weaselPetitionMode && realm.ordinal() <= Realm.QI_REFINING.ordinal()) {
      qiAccumulated += Math.min(amount, Math.max(0L, weaselCeiling() - qiAccumulated));
      return;
    }
    // Saturates at Long.MAX_VALUE instead of overflowing when the boundary is unbounded.
    qiAccumulated = Long.MAX_VALUE - qiAccumulated < amount ? Long.MAX_VALUE : qiAccumulated + amount;
  }

  public boolean canAdvance() {
    if (sealedTower) return false;
    // World rules are checked first, using the sub-stage derived from qi and the next realm at
    // EARLY.
    if (!WorldRealmRules.mayAdvance(worldCultivation.world(), realm,
        BeastProgressionRules.subStageFor(realm, qiAccumulated),
        BeastProgressionRules.nextBeastRealm(realm), SubStage.EARLY)) return false;
    if (realm.ordinal() >= Realm.TRUE_IMMORTAL.ordinal()) return false;
    return qiAccumulated >= BeastProgressionRules.advanceCost(BeastProgressionRules.nextBeastRealm(realm));
  }

  /** 连续爬升：累计灵气可一次跨多个境界，直到无法突破或需要蜕变。 */
  public void advance() {
    // A full weasel ceiling is handled by advanceWeaselNormally, so this method does nothing while
    // weaselReady is true.
    if (weaselReady()) return;
    while (canAdvance() && !needsMetamorphosis()) {
      realm = BeastProgressionRules.nextBeastRealm(realm);
    }
  }

  private long worldProgressBoundary() {
    // 世界境界上限：灵气最多积累到所限小阶的末尾。
    if (!worldCultivation.serverBound()) return Long.MAX_VALUE;
    Realm cap = WorldRealmRules.ceiling(worldCultivation.world(), realm);
    if (cap == null || cap == Realm.TRUE_IMMORTAL) return Long.MAX_VALUE;
    // Below the world cap, the span of the cap realm is used with sub-stage 0. Otherwise the
    // current realm's span and its qi-derived sub-stage are used.
    Realm held = realm.majorRank() < cap.majorRank() ? cap : realm;
    long floor = BeastProgressionRules.advanceCost(held);
    long next = BeastProgressionRules.advanceCost(BeastProgressionRules.nextBeastRealm(held));
    if (next <= floor || next == Long.MAX_VALUE) return Long.MAX_VALUE;
    int stage = realm.majorRank() < cap.majorRank() ? 0
        : BeastProgressionRules.subStageFor(realm, qiAccumulated).ordinal();
    // The bound is the last qi value of the allowed sub-stage. For example, a floor of 1,000, a
    // next cost of 5,000 and stage 1 give 1,000 + 1,000 × 2 − 1 = 2,999.
    long bound = floor + (next - floor) / 4L * (stage + 1) - 1;
    // Never below current qi, so qi already held above the bound is kept.
    return Math.max(qiAccumulated, bound);
  }

  // ===== 持久化 =====

  @Override
  public CompoundTag serializeNBT() {
    CompoundTag tag = new CompoundTag();
    tag.m_128405_("HumanSkin", humanSkin);
    tag.m_128365_("WorldCultivation277", worldCultivation.save());
    tag.m_128365_("Taotie158", taotie.save());
    tag.m_128379_("TaotieProgression158", taotieProgression);
    tag.m_128379_("WeaselPetitionMode", weaselPetitionMode);
    tag.m_128405_("WeaselFoundation", weaselFoundation.ordinal());
    tag.m_128405_("WeaselLayer", weaselLayer);
    tag.m_128356_("WeaselFloor", weaselFloor);
    // These two flags are written only when they are true.
    if (sealedTower) tag.m_128379_("SealedTower274", true);
    if (innateLooseDragon) tag.m_128379_("QinglongLoose278", true);
    tag.m_128359_("realm", realm.id());
    tag.m_128356_("qiAccumulated", qiAccumulated);
    tag.m_128379_("MetamorphosisComplete", metamorphosisComplete);
    return tag;
  }

  @Override
  public void deserializeNBT(CompoundTag tag) {
    // A save without an int HumanSkin tag (NBT type 3) is marked LEGACY_SKIN, so the next
    // humanSkin call seeds a new skin.
    humanSkin = tag.m_128425_("HumanSkin", 3) ? tag.m_128451_("HumanSkin") : LEGACY_SKIN;
    worldCultivation.load(tag.m_128469_("WorldCultivation277"));
    taotie.load(tag.m_128469_("Taotie158"));
    taotieProgression = tag.m_128471_("TaotieProgression158");
    // The realm is replaced only when a string tag (type 8) is present. Otherwise the current
    // value stays.
    if (tag.m_128425_("realm", 8))
      realm = BeastProgressionRules.fromLegacyBeastId(tag.m_128461_("realm"));
    qiAccumulated = Math.max(0L, tag.m_128454_("qiAccumulated"));
    // Saves without the flag count as metamorphosed from nascent soul upward.
    metamorphosisComplete = tag.m_128441_("MetamorphosisComplete")
        ? tag.m_128471_("MetamorphosisComplete") : realm.ordinal() >= Realm.NASCENT_SOUL.ordinal();
    weaselPetitionMode = tag.m_128471_("WeaselPetitionMode");
    // The stored ordinal is clamped to 0–4 before indexing FoundationDao values.
    weaselFoundation = FoundationDao.values()[Math.max(0, Math.min(4, tag.m_128451_("WeaselFoundation")))];
    weaselLayer = Math.max(1, Math.min(13, tag.m_128451_("WeaselLayer")));
    weaselFloor = Math.max(0L, tag.m_128454_("WeaselFloor"));
    sealedTower = tag.m_128471_("SealedTower274");
    innateLooseDragon = realm == Realm.LOOSE_IMMORTAL && tag.m_128471_("QinglongLoose278");
    // 特殊模式下的境界不由累计灵气推算。
    if (!sealedTower && !weaselPetitionMode && !taotieProgression
        && !innateLooseDragon) normalizeRealmFromAccumulatedQi();
  }

  /**
   * Walks realms in declaration order, skipping mortal, loose immortal and extended immortal
   * realms, and keeps the last one whose advance cost the qi covers. It stops at the first
   * unaffordable realm, or at nascent soul while metamorphosis is incomplete.
   */
  private void normalizeRealmFromAccumulatedQi() {
    Realm r = Realm.MORTAL;
    for (Realm candidate : Realm.values()) {
      if (candidate == Realm.MORTAL || candidate == Realm.LOOSE_IMMORTAL
          || candidate.isExtendedImmortal()) continue;
      if (qiAccumulated < BeastProgressionRules.advanceCost(candidate)) break;
      if (candidate == Realm.NASCENT_SOUL && !metamorphosisComplete) break;
      r = candidate;
    }
    realm = r;
  }
}
