/*
 * Spirit-beast animal whose cultivation state (realm, sub-stage, qi, zhenyuan, spells,
 * techniques), gender and body animation live in synchronized entity data, so clients can read
 * them without separate packets. On the server, the authoritative cultivation data comes from
 * BeastCapability; syncCultivationMirror copies it into the synced fields once per second, and
 * also on spawn, load, foraging and realm changes, then refreshes knowledge and technique
 * modifiers. Combat and client animation are handed to two controllers that call back through
 * package-private commands such as setPrimaryTrack and lockMovement. The readingSave flag and the
 * innateRealmInitialized and adultRealmApplied flags keep the one-time innate-realm roll and adult
 * promotion from repeating across saves and age changes.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.cultivation.BodyDefenseHelper;
import com.teldavo.cultivation.cultivation.InfernoWorld;
import com.teldavo.cultivation.cultivation.NaturalSedimentation;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLearnedArts;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastLootPreview;
import com.teldavo.cultivation.cultivation.beast.BeastProgressionRules;
import com.teldavo.cultivation.cultivation.beast.BeastQiRecoveryRules;
import com.teldavo.cultivation.cultivation.beast.BeastRogueSubstitutionRules;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanEffects;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueStackingRules;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.event.AmberEyeSeekHandler;
import com.teldavo.cultivation.event.BeastCultivationHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.TimeAccelerated;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Taibei Linghe is a natively cultivating spirit beast.
 */
public class TaibeiLingheEntity extends Animal implements BeastCombatant, TimeAccelerated, BeastAnimationSource {
  public static final float HITBOX_WIDTH = 0.65F;
  public static final float HITBOX_HEIGHT = 0.75F;
  public static final float JUVENILE_SCALE = 0.6F;
  /**
   * Starting age given to juveniles rolled at spawn and to children from breeding.
   */
  public static final int JUVENILE_AGE_TICKS = -24000;
  public static final double FORAGE_RANGE = 6.0D;
  public static final int RETREAT_TICKS = 40;
  /**
   * Shared with BloodlineGiftRules, so the modifier that updateMossTerrainBonus adds there is the
   * same one removed by UUID on death here.
   */
  public static final UUID MOSS_SPEED_UUID = BloodlineGiftRules.MOSS_SPEED_UUID;
  public static final double MOSS_SPEED_BONUS = 0.12D;
  /**
   * rollInnateRealm compares a uniform double against this value, so roughly 45% of non-juvenile
   * spawns start at Foundation Building and the rest at Qi Refining.
   */
  public static final double ADULT_FOUNDATION_CHANCE = 0.45D;
  /**
   * Only used squared, through maxRetaliationDistanceSqr, which gives 400.
   */
  private static final double MAX_RETALIATION_DISTANCE = 20.0D;

  /**
   * NBT keys for the state this class persists itself; the combat controller writes its own keys
   * into the same tag.
   */
  private static final String NBT_INNATE_REALM_INITIALIZED = "InnateBeastRealmInitialized";
  private static final String NBT_ANIMATION_SEQUENCE = "AnimationSequence";
  private static final String NBT_BEAST_CURRENT_QI = "BeastCurrentQi";
  private static final String NBT_BEAST_REALM_ORD = "BeastRealmOrd";
  private static final String NBT_BEAST_SUB_STAGE_ORD = "BeastSubStageOrd";
  private static final String NBT_BEAST_ZHENYUAN_CSV = "BeastZhenyuanCsv";
  private static final String NBT_BEAST_GENDER_ROLLED = "BeastGenderRolled";
  private static final String NBT_BEAST_GENDER_MALE = "BeastGenderMale";
  private static final String NBT_FORAGED_PLANTS = "ForagedPlants";

  /**
   * The animation track is synced as a byte network id, with a sequence counter and a start game
   * time, so clients can restart and time the same clip.
   */
  private static final EntityDataAccessor<Byte> DATA_PRIMARY_TRACK = SynchedEntityData.m_135353_(
      TaibeiLingheEntity.class, EntityDataSerializers.f_135027_);
  private static final EntityDataAccessor<Integer> DATA_PRIMARY_SEQUENCE = SynchedEntityData.m_135353_(
      TaibeiLingheEntity.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<Long> DATA_PRIMARY_START_GAME_TIME = SynchedEntityData.m_135353_(
      TaibeiLingheEntity.class, EntityDataSerializers.f_244073_);
  private static final EntityDataAccessor<Integer> DATA_REALM_ORD = SynchedEntityData.m_135353_(
      TaibeiLingheEntity.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<Integer> DATA_SUB_STAGE_ORD = SynchedEntityData.m_135353_(
      TaibeiLingheEntity.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<Integer> DATA_CURRENT_QI = SynchedEntityData.m_135353_(
      TaibeiLingheEntity.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<Integer> DATA_MAX_QI = SynchedEntityData.m_135353_(
      TaibeiLingheEntity.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<Boolean> DATA_GENDER_MALE = SynchedEntityData.m_135353_(
      TaibeiLingheEntity.class, EntityDataSerializers.f_135035_);
  /**
   * Spell and technique id lists are stored as comma-joined strings; an empty string means no
   * entries, and the getters return an empty list for it.
   */
  private static final EntityDataAccessor<String> DATA_SPELL_IDS_CSV = SynchedEntityData.m_135353_(
      TaibeiLingheEntity.class, EntityDataSerializers.f_135030_);
  private static final EntityDataAccessor<String> DATA_TECHNIQUE_IDS_CSV = SynchedEntityData.m_135353_(
      TaibeiLingheEntity.class, EntityDataSerializers.f_135030_);
  private static final EntityDataAccessor<String> DATA_ZHENYUAN_CSV = SynchedEntityData.m_135353_(
      TaibeiLingheEntity.class, EntityDataSerializers.f_135030_);

  /** Fixed UUIDs for native-beast technique HP and speed modifiers. */
  private static final UUID BEAST_TECHNIQUE_HP_UUID = UUID.nameUUIDFromBytes(
      "teldavo.beast.technique.hp".getBytes());
  private static final UUID BEAST_TECHNIQUE_SPEED_UUID = UUID.nameUUIDFromBytes(
      "teldavo.beast.technique.speed".getBytes());

  /**
   * Both controllers receive this entity at construction and call back into it; combat state is
   * server-side, animation state is ticked on the client.
   */
  private final TaibeiLingheAnimationController animations = new TaibeiLingheAnimationController(this);
  private final TaibeiLingheCombatController combat = new TaibeiLingheCombatController(this);
  /**
   * Persisted; becomes true once adult realm attributes have been applied, so applyAdultRealmOnce
   * runs at most once per beast across reloads.
   */
  private boolean adultRealmApplied;
  /**
   * True only while the parent save reader runs; the realm initializers and age hook skip their
   * work while it is set, so age values restored from NBT don't trigger a fresh roll or attribute
   * reset.
   */
  private boolean readingSave;
  private boolean innateRealmInitialized;
  private boolean genderRolled;
  /**
   * Game time at which time stasis began, or -1 when the beast is not in stasis.
   */
  private long stasisStartedAt = -1L;
  /** Cached aggregate bonus keyed by the synced technique CSV to avoid per-tick rebuilds. */
  private String cachedTechniqueCsv;
  private Technique.Bonus cachedBeastBonus = Technique.Bonus.NONE;
  /**
   * Set to RETREAT_TICKS when a seed lands and counted down once per unfrozen server tick;
   * isRetreating reads it.
   */
  private int retreatTicks;
  private int foragedPlants;
  @Nullable
  private BlockPos foragePlantPos;
  @Nullable
  private Realm innateRealmOverrideForGameTest;
  /**
   * Set only for the first member of a spawn group whose spawn reason BeastRogueSubstitutionRules
   * accepts; callers read and clear it through the two methods below.
   */
  private boolean pendingRogueSubstitution;

  public TaibeiLingheEntity(EntityType<? extends TaibeiLingheEntity> type, Level level) {
    super(type, level);
    // Makes WATER path nodes cost nothing for this mob's pathfinding.
    this.m_21441_(BlockPathTypes.WATER, 0.0F);
    this.m_274367_(1.0F);
  }

  public static AttributeSupplier.Builder createAttributes() {
    // These adult values must match the adult branch of applyAgeBaseAttributes (24 health, 3.5
    // attack, 0.28 speed), which overwrites the base values after spawn and load.
    return Mob.m_21552_()
        .m_22268_(Attributes.f_22276_, 24.0D)
        .m_22268_(Attributes.f_22281_, 3.5D)
        .m_22268_(Attributes.f_22279_, 0.28D)
        .m_22268_(Attributes.f_22278_, 0.05D)
        .m_22268_(Attributes.f_22277_, 24.0D);
  }

  @Override
  public int m_5792_() {
    return 3;
  }

  @Override
  protected boolean m_6125_() {
    return true;
  }

  @Override
  protected void m_8097_() {
    // Defaults for every synced field; max qi starts at the Mortal early capacity and the gender
    // defaults to male until the server rolls it.
    super.m_8097_();
    this.f_19804_.m_135372_(DATA_PRIMARY_TRACK, AnimationTrack.IDLE.networkId());
    this.f_19804_.m_135372_(DATA_PRIMARY_SEQUENCE, 0);
    this.f_19804_.m_135372_(DATA_PRIMARY_START_GAME_TIME, 0L);
    this.f_19804_.m_135372_(DATA_REALM_ORD, Realm.MORTAL.ordinal());
    this.f_19804_.m_135372_(DATA_SUB_STAGE_ORD, 0);
    this.f_19804_.m_135372_(DATA_CURRENT_QI, 0);
    this.f_19804_.m_135372_(DATA_MAX_QI, Realm.MORTAL.maxQi(SubStage.EARLY));
    this.f_19804_.m_135372_(DATA_GENDER_MALE, true);
    this.f_19804_.m_135372_(DATA_SPELL_IDS_CSV, "");
    this.f_19804_.m_135372_(DATA_TECHNIQUE_IDS_CSV, "");
    this.f_19804_.m_135372_(DATA_ZHENYUAN_CSV, "");
  }

  @Override
  protected void m_8099_() {
    // The humanoid goal gets priority -1 so it sorts ahead of the goals TaibeiLingheAi registers.
    this.f_21345_.m_25352_(-1, new NativeBeastHumanoidGoal(this));
    TaibeiLingheAi.registerGoals(this, this.f_21345_, this.f_21346_);
  }

  @Override
  protected PathNavigation m_6037_(Level level) {
    return new ResidentGroundPathNavigation(this, level);
  }

  @Override
  public boolean m_142582_(Entity target) {
    // Rejects a null or removed target, one in another level, or one farther than 64 blocks
    // (squared distance over 4096) before doing any chunk checks.
    if (target == null
        || target.m_9236_() != this.m_9236_()
        || target.m_213877_()
        || this.m_20280_(target) > 64.0D * 64.0D) {
      return false;
    }
    // On the server, a target also counts as unseen unless every chunk between the two positions
    // is resident.
    if (this.m_9236_() instanceof ServerLevel server
        && !residentBetween(server, this.m_20183_(), target.m_20183_())) {
      return false;
    }
    return super.m_142582_(target);
  }

  /**
   * Checks every chunk in the axis-aligned rectangle spanned by both block positions, not just the
   * chunks on the line between them. Example: from (5, _, 5) to (40, _, -3) gives chunk x 0..2 and
   * chunk z -1..0, so six chunks are checked, and a single non-resident chunk returns false.
   */
  static boolean residentBetween(ServerLevel server, BlockPos from, BlockPos to) {
    for (int chunkX = Math.min(from.m_123341_(), to.m_123341_()) >> 4;
        chunkX <= Math.max(from.m_123341_(), to.m_123341_()) >> 4;
        chunkX++) {
      for (int chunkZ = Math.min(from.m_123343_(), to.m_123343_()) >> 4;
          chunkZ <= Math.max(from.m_123343_(), to.m_123343_()) >> 4;
          chunkZ++) {
        if (!ChunkResidency.isResident(server, chunkX, chunkZ)) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  @Nullable
  public SpawnGroupData m_6518_(
      @NotNull ServerLevelAccessor level,
      @NotNull DifficultyInstance difficulty,
      @NotNull MobSpawnType reason,
      @Nullable SpawnGroupData spawnData,
      @Nullable CompoundTag dataTag) {
    // The FamilySpawnData instance is reused across every member of one spawn group, so its
    // members counter tells each call its position in the group.
    NaturalSedimentation.mark(this, reason);
    FamilySpawnData group = spawnData instanceof FamilySpawnData family ? family : new FamilySpawnData();
    super.m_6518_(level, difficulty, reason, group, dataTag);
    // The first member (members == 0) is never a juvenile; each later member becomes one with a
    // 60% chance.
    boolean baby = group.members != 0 && this.m_217043_().m_188501_() < 0.6F;
    this.m_146762_(baby ? JUVENILE_AGE_TICKS : 0);
    this.f_19804_.m_135381_(DATA_GENDER_MALE, this.m_217043_().m_188499_());
    // Gender was just rolled in this branch; suppress the deferred server-tick fallback.
    this.genderRolled = true;
    // Only the first member of a group can be marked for rogue substitution.
    this.pendingRogueSubstitution = group.members == 0
        && BeastRogueSubstitutionRules.isSubstitutableSpawn(reason);
    group.members++;
    // Runs after the age is set, so rollInnateRealm sees whether this beast is a juvenile.
    this.initializeInnateRealmIfPossible();
    return group;
  }

  @Override
  public boolean pendingNaturalSpawnSubstitution() {
    return this.pendingRogueSubstitution;
  }

  @Override
  public void clearPendingNaturalSpawnSubstitution() {
    this.pendingRogueSubstitution = false;
  }

  /**
   * Fallback for beasts that never went through the spawn-finalize path; the server tick calls it
   * every 20 ticks, and the genderRolled flag makes the roll happen once.
   */
  private void rollGenderIfNeeded() {
    if (!this.m_9236_().f_46443_ && !this.genderRolled) {
      this.f_19804_.m_135381_(DATA_GENDER_MALE, this.m_217043_().m_188499_());
      this.genderRolled = true;
    }
  }

  @Override
  public void onAddedToWorld() {
    super.onAddedToWorld();
    if (!this.m_9236_().f_46443_) {
      // Covers beasts added without the spawn-finalize path; the initializer returns early if the
      // realm was already rolled or restored from save.
      this.initializeInnateRealmIfPossible();
      this.syncCultivationMirror(false);
      this.updateMossTerrainBonus();
    }
  }

  @Override
  public void onRemovedFromWorld() {
    super.onRemovedFromWorld();
    if (!this.m_9236_().f_46443_) {
      // Drops the spell caster's per-beast state, keyed by this entity's UUID.
      BeastSpellCaster.forget(this.m_20148_());
    }
  }

  public static boolean checkTaibeiLingheSpawnRules(
      EntityType<TaibeiLingheEntity> type,
      LevelAccessor level,
      MobSpawnType reason,
      BlockPos pos,
      RandomSource random) {
    return TaibeiLingheSpawnRules.check(type, level, reason, pos, random);
  }

  @Override
  public void m_8119_() {
    super.m_8119_();

    if (this.m_9236_().f_46443_) {
      // The client branch only ticks animations, through a nested class so dedicated servers never
      // load client code; all logic below is server-only.
      DistExecutor.unsafeRunWhenOn(
          Dist.CLIENT,
          () -> () -> ClientAnimationTick.tick(this));
      return;
    }

    // While frozen, only the stasis start time is recorded and all server logic is skipped,
    // including combat, regen and retreat countdown.
    if (TimeStasisHandler.isEntityStopped(this)) {
      if (this.stasisStartedAt < 0L) {
        this.stasisStartedAt = this.m_9236_().m_46467_();
      }
      return;
    }
    // Shifts the animation start time forward by the paused span so the clip resumes where it
    // froze. Example: stasis from game time 1000 to 1100 moves a start time of 980 to 1080.
    if (this.stasisStartedAt >= 0L) {
      long paused = Math.max(0L, this.m_9236_().m_46467_() - this.stasisStartedAt);
      this.f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME, this.primaryAnimationStartGameTime() + paused);
      this.stasisStartedAt = -1L;
    }

    // Retried every tick because the capability may not be available yet at spawn or on add.
    this.initializeInnateRealmIfPossible();
    if (!this.m_6162_() && !this.adultRealmApplied) {
      this.applyAdultRealmOnce();
    }
    // Self-rescue is checked every 5 ticks rather than every tick.
    if (this.f_19797_ % 5 == 0) {
      BeastSpellCaster.trySelfRescue(this); // innate native arts: defensive AI
    }
    this.combat.tickServer();
    if (this.retreatTicks > 0) {
      this.retreatTicks--;
    }
    this.updateMossTerrainBonus();
    // Once per second the gender fallback runs and the mirror sync also applies natural qi
    // regeneration.
    if (this.f_19797_ % 20 == 0) {
      this.rollGenderIfNeeded();
      this.syncCultivationMirror(true); // once-per-second regen owned by BeastQiRecoveryRules
    }
  }

  /**
   * Copies capability data into the synced fields in a fixed order: realm and sub-stage (derived
   * from accumulated qi), then zhenyuan, then effective zhenyuan effects and healing, then max qi,
   * then current qi, and finally known spells and techniques. A realm change refills both health
   * and qi to their new maximums; otherwise qi grows by one second of regeneration only when
   * recoverQi is set and regeneration is not suppressed.
   */
  private void syncCultivationMirror(boolean recoverQi) {
    BeastCapability.get(this).ifPresent(data -> {
      Realm realm = data.getRealm();
      SubStage subStage = BeastProgressionRules.subStageFor(realm, data.getQiAccumulated());
      Realm previousRealm = this.getRealm();
      SubStage previousSub = this.getSubStage();
      // Compares against the raw synced ordinal, while previousRealm is the clamped value, so
      // previousRealm must be read before the synced ordinal is overwritten below.
      boolean realmChanged = realm.ordinal() != this.f_19804_.m_135370_(DATA_REALM_ORD);
      boolean stageChanged = realmChanged || subStage != previousSub;
      this.f_19804_.m_135381_(DATA_REALM_ORD, realm.ordinal());
      this.f_19804_.m_135381_(DATA_SUB_STAGE_ORD, subStage.ordinal());
      int[] zhenyuan = this.getZhenyuanAttrs();
      // A non-Mortal beast with all-zero zhenyuan gets fresh initial values; otherwise existing
      // values are transitioned only when the realm or sub-stage moved.
      if (realm != Realm.MORTAL && BeastZhenyuanRules.sum(zhenyuan) == 0) {
        zhenyuan = BeastZhenyuanRules.initial(realm, subStage, this.m_217043_());
        this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
      } else if (stageChanged) {
        zhenyuan = BeastZhenyuanRules.transition(zhenyuan, previousRealm, previousSub, realm, subStage, this.m_217043_());
        this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
      }
      int[] effectiveZhenyuan = BeastZhenyuanRules.effective(this, zhenyuan, this.beastLineage(), realm);
      BeastZhenyuanEffects.apply(this, effectiveZhenyuan);
      // Heals to the new max health after effects are applied, so a promotion grants the raised
      // maximum in full.
      if (realmChanged && this.m_6084_() && !this.m_21224_()) {
        this.m_21153_(this.m_21233_());
      }
      // Max qi is derived from the effective zhenyuan, so it must be written before current qi is
      // clamped to it.
      this.f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(effectiveZhenyuan));
      int maxQi = this.getMaxQi();
      int current = this.f_19804_.m_135370_(DATA_CURRENT_QI);
      if (realmChanged) {
        current = maxQi;
      } else if (recoverQi && !BeastQiRecoveryRules.suppressed(this)) {
        current = (int) Math.min(maxQi, current + BeastQiRecoveryRules.perSecond(this));
      }
      // Clamps into [0, maxQi], which also trims stored qi when the capacity shrank.
      this.f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, Math.min(maxQi, current)));
      this.refreshKnowledge(realm);
    });
  }

  @Override
  public void advanceAcceleratedTicks(int extraTicks) {
    // Only runs on the server for a living, present, unfrozen beast with a positive tick count.
    if (!(this.m_9236_() instanceof ServerLevel)
        || extraTicks <= 0
        || !this.m_6084_()
        || this.m_213877_()
        || TimeStasisHandler.isEntityStopped(this)) {
      return;
    }
    // Caps one call at 99 extra ticks for both cultivation progress and qi recovery.
    int bounded = Math.min(99, extraTicks);
    TimeAccelerated cultivation = BeastCultivationHandler.acceleratedProgress(this);
    if (cultivation != null) {
      cultivation.advanceAcceleratedTicks(bounded);
    }
    // Recovery is applied only on whole-second ticks, so extra ticks granted on other ticks
    // advance cultivation but add no qi.
    if (this.f_19797_ % 20 != 0) {
      return;
    }
    this.syncCultivationMirror(false);
    if (BeastQiRecoveryRules.suppressed(this)) {
      return;
    }
    long recovery = BeastQiRecoveryRules.perSecond(this);
    // Multiplies one second of recovery by the bounded tick count, saturating instead of
    // overflowing. Example: 12 qi per second and 150 extra ticks gives 12 × 99 = 1188, which
    // restoreQi then caps at the remaining capacity.
    long total = recovery > Long.MAX_VALUE / bounded ? Long.MAX_VALUE : recovery * bounded;
    this.restoreQi((int) Math.min(Integer.MAX_VALUE, total));
  }

  /** Client-only animation ticking; nested so dedicated servers never classload it. */
  private static final class ClientAnimationTick {
    /**
     * Skips animation advance while the client shows this beast as visually frozen.
     */
    private static void tick(TaibeiLingheEntity entity) {
      if (!TimeStasisClientEffects.isEntityVisuallyFrozen(entity)) {
        entity.animations.tickClient();
      }
    }
  }

  /** Synchronize the lineage's innate spells, then its techniques. */
  private void refreshKnowledge(Realm realm) {
    String spellCsv = String.join(",", BeastKnowledgeRules.spellIdsFor(this.beastLineage(), realm));
    if (!spellCsv.equals(this.f_19804_.m_135370_(DATA_SPELL_IDS_CSV))) {
      this.f_19804_.m_135381_(DATA_SPELL_IDS_CSV, spellCsv);
    }
    List<Technique> techniques = BeastKnowledgeRules.techniquesFor(
        realm,
        this.m_20148_().getLeastSignificantBits(),
        this.beastLineage());
    List<String> techniqueIds = new ArrayList<>();
    for (Technique t : techniques) {
      techniqueIds.add(t.id());
    }
    String techniqueCsv = String.join(",", techniqueIds);
    if (!techniqueCsv.equals(this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV))) {
      this.f_19804_.m_135381_(DATA_TECHNIQUE_IDS_CSV, techniqueCsv);
    }
    // Cache the aggregate bonus; recompute only when the technique set actually changed.
    if (!techniqueCsv.equals(this.cachedTechniqueCsv)) {
      this.cachedTechniqueCsv = techniqueCsv;
      this.cachedBeastBonus = TechniqueStackingRules.aggregate(techniques);
      this.applyBeastTechniqueModifiers(this.cachedBeastBonus);
    }
  }

  /**
   * Sync technique HP/speed bonuses onto the mob's attributes. A modifier is replaced only when
   * its value changed, and removed when the bonus drops to zero.
   */
  private void applyBeastTechniqueModifiers(Technique.Bonus bonus) {
    AttributeInstance hp = this.m_21051_(Attributes.f_22276_);
    if (hp != null) {
      AttributeModifier existing = hp.m_22111_(BEAST_TECHNIQUE_HP_UUID);
      double value = Math.max(0, bonus.maxHp);
      if (existing == null || Math.abs(existing.m_22218_() - value) >= 1e-9) {
        if (existing != null) {
          hp.m_22120_(BEAST_TECHNIQUE_HP_UUID);
        }
        if (value != 0) {
          hp.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_HP_UUID,
              "teldavo_beast_technique_hp", value, AttributeModifier.Operation.ADDITION));
        }
      }
    }
    AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
    if (speed != null) {
      AttributeModifier existing = speed.m_22111_(BEAST_TECHNIQUE_SPEED_UUID);
      double value = Math.max(0.0D, bonus.moveSpeed);
      if (existing == null || Math.abs(existing.m_22218_() - value) >= 1e-9) {
        if (existing != null) {
          speed.m_22120_(BEAST_TECHNIQUE_SPEED_UUID);
        }
        if (value != 0) {
          speed.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_SPEED_UUID,
              "teldavo_beast_technique_speed", value,
              AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
      }
    }
  }

  /** Innate-realm roll: juveniles start at Qi Refining, adults may start at Foundation Building. */
  public static Realm rollInnateRealm(boolean baby, RandomSource random) {
    // Juveniles always start at Qi Refining, whatever the random source yields.
    if (baby) {
      return Realm.QI_REFINING;
    }
    return random.m_188500_() < ADULT_FOUNDATION_CHANCE
        ? Realm.FOUNDATION_BUILDING
        : Realm.QI_REFINING;
  }

  private void initializeInnateRealmIfPossible() {
    // Does nothing on the client, after the first successful run, or while a save is being read; a
    // loaded beast relies on the persisted flag instead.
    if (this.m_9236_().f_46443_ || this.innateRealmInitialized || this.readingSave) {
      return;
    }
    BeastCapability.get(this).ifPresent(data -> {
      // Base attributes are set before the realm attributes, so the realm bonuses are applied on
      // top of age-correct values.
      this.applyAgeBaseAttributes();
      // The GameTest override, when set, replaces the random roll entirely.
      Realm desired = this.innateRealmOverrideForGameTest != null
          ? this.innateRealmOverrideForGameTest
          : rollInnateRealm(this.m_6162_(), this.m_217043_());
      Realm before = data.getRealm();
      data.promoteInnateRealm(desired);
      this.innateRealmInitialized = true;
      // An adult initialized here counts as already promoted, so applyAdultRealmOnce won't
      // reapply; a juvenile leaves this false and is promoted when it grows up.
      this.adultRealmApplied = !this.m_6162_();
      BeastCultivationHandler.applyRealmAttributes(this, data.getRealm());
      this.syncCultivationMirror(false);
      // Heals to full only if the promotion actually changed the stored realm.
      if (data.getRealm() != before && this.m_6084_() && !this.m_21224_()) {
        this.m_21153_(this.m_21233_());
      }
    });
  }

  // --- Survival behavior ---

  @Override
  public boolean m_6469_(@NotNull DamageSource source, float amount) {
    // Non-finite, zero or negative damage and invulnerable sources are rejected before the parent
    // sees them.
    if (!Float.isFinite(amount) || amount <= 0F || this.m_6673_(source)) {
      return false;
    }
    boolean accepted = super.m_6469_(source, amount);
    if (accepted && !this.m_9236_().f_46443_) {
      // Sources in the excluded damage-type tag, and sources without a living attacker, cause no
      // retaliation.
      if (!source.m_269533_(DamageTypeTags.f_268718_) && source.m_7639_() instanceof LivingEntity attacker) {
        this.respondToThreat(attacker);
      }
      // The hurt reaction plays only if the hit was not fatal.
      if (this.m_6084_()) {
        this.combat.playHurt();
      }
    }
    return accepted;
  }

  @Override
  public void m_6667_(@NotNull DamageSource source) {
    // Comparing the death flag before and after the parent call makes the cleanup run exactly
    // once, on the transition into death.
    boolean wasDead = this.f_20890_;
    super.m_6667_(source);
    if (!this.m_9236_().f_46443_ && !wasDead && this.f_20890_) {
      AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
      if (speed != null) {
        // Removes the moss speed modifier so a dead beast does not keep terrain speed.
        speed.m_22120_(MOSS_SPEED_UUID);
      }
      this.combat.onDeath();
    }
  }

  @Override
  protected void m_6153_() {
    // The 30-tick removal delay matches the DEATH animation track's duration of 30 ticks; entity
    // event 60 is broadcast just before removal as killed.
    this.f_20919_++;
    if (this.f_20919_ >= 30 && !this.m_9236_().f_46443_ && !this.m_213877_()) {
      this.m_9236_().m_7605_(this, (byte) 60);
      this.m_142687_(Entity.RemovalReason.KILLED);
    }
  }

  @Override
  public void m_7023_(@NotNull Vec3 input) {
    // While a combat animation owns the body, swallow locomotion input.
    if (this.isMovementLocked()) {
      input = Vec3.f_82478_;
    }
    super.m_7023_(input);
  }

  // --- Audio ---

  @Nullable
  @Override
  protected SoundEvent m_7515_() {
    // Ambient sound plays on average one call in four; the other three return null.
    return this.m_217043_().m_188503_(4) == 0 ? SoundEvents.f_11944_ : null;
  }

  @Nullable
  @Override
  protected SoundEvent m_7975_(@NotNull DamageSource source) {
    return SoundEvents.f_11948_;
  }

  @Nullable
  @Override
  protected SoundEvent m_5592_() {
    return SoundEvents.f_11946_;
  }

  @Override
  protected void m_7355_(@NotNull BlockPos pos, @NotNull BlockState state) {
    // The first step sound plays at zero volume; only the second, at 0.12 volume and 1.35 pitch,
    // is audible.
    this.m_5496_(SoundEvents.f_11953_, 0.0F, 1.0F);
    this.m_5496_(SoundEvents.f_11992_, 0.12F, 1.35F);
  }

  // --- Breeding ---

  @Override
  public boolean m_6094_() {
    return this.m_6084_();
  }

  @Override
  public boolean m_6898_(@NotNull ItemStack stack) {
    // One vanilla item plus every registered spirit-plant good counts as food for breeding.
    if (stack.m_150930_(Items.f_42780_)) {
      return true;
    }
    for (RegistryObject<Item> good : ModItems.SPIRIT_PLANT_GOODS) {
      if (stack.m_150930_(good.get())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean m_7848_(@NotNull Animal other) {
    // Requires another Taibei Linghe; both must be adults and both must pass m_27593_.
    return other != this
        && other instanceof TaibeiLingheEntity mate
        && !this.m_6162_()
        && !mate.m_6162_()
        && this.m_27593_()
        && mate.m_27593_();
  }

  @Nullable
  @Override
  public AgeableMob m_142606_(@NotNull ServerLevel level, @NotNull AgeableMob parent) {
    // A child that fails to be created is returned as null without an age being set.
    TaibeiLingheEntity child = ModEntities.TAIBEI_LINGHE.get().m_20615_(level);
    if (child != null) {
      child.m_146762_(JUVENILE_AGE_TICKS);
    }
    return child;
  }

  // --- Persistence ---

  @Override
  public void m_7380_(@NotNull CompoundTag tag) {
    super.m_7380_(tag);
    // The two effective-maximum entries are written from the current values; the loader below does
    // not read them.
    tag.m_128405_("BeastEffectiveMaxQi303", this.getMaxQi());
    tag.m_128350_("BeastEffectiveMaxHealth303", this.m_21233_());
    tag.m_128379_(NBT_INNATE_REALM_INITIALIZED, this.innateRealmInitialized);
    tag.m_128405_(NBT_ANIMATION_SEQUENCE, this.primaryAnimationSequence());
    tag.m_128405_(NBT_BEAST_CURRENT_QI, this.getCurrentQi());
    tag.m_128405_(NBT_BEAST_REALM_ORD, this.f_19804_.m_135370_(DATA_REALM_ORD));
    tag.m_128405_(NBT_BEAST_SUB_STAGE_ORD, this.f_19804_.m_135370_(DATA_SUB_STAGE_ORD));
    tag.m_128359_(NBT_BEAST_ZHENYUAN_CSV, this.f_19804_.m_135370_(DATA_ZHENYUAN_CSV));
    tag.m_128379_(NBT_BEAST_GENDER_ROLLED, this.genderRolled);
    tag.m_128379_(NBT_BEAST_GENDER_MALE, this.isGenderMale());
    tag.m_128379_("AdultRealmApplied", this.adultRealmApplied);
    tag.m_128405_(NBT_FORAGED_PLANTS, this.foragedPlants);
    // The combat controller appends its own keys to the same tag.
    this.combat.writeNbt(tag);
  }

  @Override
  public void m_7378_(@NotNull CompoundTag tag) {
    // The flag is cleared in finally, so a failing parent read can't leave the initializers
    // disabled forever.
    this.readingSave = true;
    try {
      super.m_7378_(tag);
    } finally {
      this.readingSave = false;
    }
    this.adultRealmApplied = tag.m_128471_("AdultRealmApplied");
    this.innateRealmInitialized = tag.m_128471_(NBT_INNATE_REALM_INITIALIZED);
    // Negative stored values are raised to zero, and realm and sub-stage ordinals are clamped into
    // the enum ranges so bad saves can't index out of bounds.
    this.f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE, Math.max(0, tag.m_128451_(NBT_ANIMATION_SEQUENCE)));
    this.f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, tag.m_128451_(NBT_BEAST_CURRENT_QI)));
    this.f_19804_.m_135381_(DATA_REALM_ORD,
        Mth.m_14045_(tag.m_128451_(NBT_BEAST_REALM_ORD), 0, Realm.values().length - 1));
    this.f_19804_.m_135381_(DATA_SUB_STAGE_ORD,
        Mth.m_14045_(tag.m_128451_(NBT_BEAST_SUB_STAGE_ORD), 0, SubStage.values().length - 1));
    // Parsing then re-serializing normalizes the stored zhenyuan CSV into the form the parser
    // accepts.
    this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV,
        BeastZhenyuanRules.toCsv(BeastZhenyuanRules.parseCsv(tag.m_128461_(NBT_BEAST_ZHENYUAN_CSV))));
    this.genderRolled = tag.m_128471_(NBT_BEAST_GENDER_ROLLED);
    // A beast saved before its gender was rolled defaults to male here, and the server-tick
    // fallback rolls it later.
    this.f_19804_.m_135381_(DATA_GENDER_MALE,
        !this.genderRolled || tag.m_128471_(NBT_BEAST_GENDER_MALE));
    this.foragedPlants = Math.max(0, tag.m_128451_(NBT_FORAGED_PLANTS));
    // Age-based base attributes are reapplied after the combat state is read and before max qi is
    // recomputed from the restored zhenyuan.
    this.applyAgeBaseAttributes();
    this.combat.readNbt(tag);
    this.f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(this.getEffectiveZhenyuanAttrs()));
    this.restoreNativeVitals(tag);
  }

  // --- BeastCultivator contract ---

  @Override
  public Realm getRealm() {
    Realm[] realms = Realm.values();
    // Clamped lookup, so a corrupt synced ordinal yields the nearest valid realm instead of
    // throwing.
    return realms[Mth.m_14045_(this.f_19804_.m_135370_(DATA_REALM_ORD), 0, realms.length - 1)];
  }

  @Override
  public SubStage getSubStage() {
    SubStage[] stages = SubStage.values();
    return stages[Mth.m_14045_(this.f_19804_.m_135370_(DATA_SUB_STAGE_ORD), 0, stages.length - 1)];
  }

  @Override
  public int getLooseImmortalTribulations() {
    return 0;
  }

  @Override
  public boolean isCastingPostureBlocked() {
    // Casting posture is blocked during an attack, while channeling, or while the spell caster
    // reports the beast restrained.
    return this.hasActiveAttack() || this.combat.isChanneling() || BeastSpellCaster.isRestrained(this);
  }

  @Override
  public int getCurrentQi() {
    return Math.max(0, this.f_19804_.m_135370_(DATA_CURRENT_QI));
  }

  @Override
  public int getMaxQi() {
    // The synced capacity is floored at zero and then passed through InfernoWorld.capacity, so the
    // reported maximum can differ from the raw synced value.
    return InfernoWorld.capacity(this, Math.max(0, this.f_19804_.m_135370_(DATA_MAX_QI)));
  }

  @Override
  public boolean tryConsumeQi(int amount) {
    // All-or-nothing: fails on the client, for negative amounts or when qi is short; an amount of
    // zero succeeds and changes nothing.
    if (this.m_9236_().f_46443_ || amount < 0) {
      return false;
    }
    int current = this.getCurrentQi();
    if (current < amount) {
      return false;
    }
    this.f_19804_.m_135381_(DATA_CURRENT_QI, current - amount);
    return true;
  }

  @Override
  public int drainQi(int amount) {
    // Partial drain: takes whatever is available up to the amount. Example: 30 qi with a request
    // of 50 drains 30 and leaves 0.
    if (this.m_9236_().f_46443_ || amount <= 0) {
      return 0;
    }
    int current = this.getCurrentQi();
    int drained = Math.min(current, amount);
    this.f_19804_.m_135381_(DATA_CURRENT_QI, current - drained);
    return drained;
  }

  @Override
  public int restoreQi(int amount) {
    // Fills only up to the effective max. Example: max 100, current 90, amount 25 restores 10 and
    // returns 10.
    if (this.m_9236_().f_46443_ || amount <= 0) {
      return 0;
    }
    int current = this.getCurrentQi();
    int restored = Math.min(amount, Math.max(0, this.getMaxQi() - current));
    this.f_19804_.m_135381_(DATA_CURRENT_QI, current + restored);
    return restored;
  }

  @Override
  public boolean isGenderMale() {
    return this.f_19804_.m_135370_(DATA_GENDER_MALE);
  }

  @Override
  public List<String> getSpellIds() {
    String csv = this.f_19804_.m_135370_(DATA_SPELL_IDS_CSV);
    // Stored innate spells merged with learned arts.
    return BeastLearnedArts.union(this, csv == null || csv.isEmpty() ? List.of() : List.of(csv.split(",")));
  }

  @Override
  public boolean knowsSpell(Spell spell) {
    return spell != null && this.getSpellIds().contains(spell.id());
  }

  @Override
  public List<String> getTechniqueIds() {
    String csv = this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
    // Returns an empty list for an empty CSV, because splitting an empty string would otherwise
    // yield a single empty id.
    return csv == null || csv.isEmpty() ? List.of() : List.of(csv.split(","));
  }

  @Override
  public List<String> getEquippedTechniqueIds() {
    return this.getTechniqueIds();
  }

  @Override
  public String getTechniqueId() {
    List<String> ids = this.getTechniqueIds();
    // The first technique in the synced order stands in for the single-technique contract; it is
    // empty when none are known.
    return ids.isEmpty() ? "" : ids.get(0);
  }

  /** Stacked aggregate of this beast's technique bonuses. */
  public Technique.Bonus aggregatedBeastBonus() {
    // Server reads use the synced CSV-keyed cache; client reads always rebuild (the cache is
    // maintained server-side in refreshKnowledge).
    if (!this.m_9236_().f_46443_ && this.cachedBeastBonus != null
        && Objects.equals(this.cachedTechniqueCsv,
            this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV))) {
      return this.cachedBeastBonus;
    }
    List<Technique> techniques = new ArrayList<>();
    for (String id : this.getTechniqueIds()) {
      Technique t = Technique.byId(id);
      if (t != null) {
        techniques.add(t);
      }
    }
    return TechniqueStackingRules.aggregate(techniques);
  }

  @Override
  public Technique.Bonus getAggregatedTechniqueBonus() {
    return this.aggregatedBeastBonus();
  }

  /** Realm base body defense plus the learned technique defense bonus. */
  @Override
  public int getBodyDefense() {
    // Defense comes from realm base defense plus the aggregated technique defense bonus, which is
    // not clamped here.
    return BodyDefenseHelper.npcBodyDefense(
        this.getRealm(), this.aggregatedBeastBonus().defense);
  }

  /** Learned technique attack bonus, never negative. */
  @Override
  public int beastAttackBonus() {
    return Math.max(0, this.aggregatedBeastBonus().attack);
  }

  @Override
  public float effectiveMaxHealth() {
    return this.m_21233_();
  }

  @Override
  public BeastLineage beastLineage() {
    return BeastLineage.TAI_BEI;
  }

  /** Respond to the attacker when the guard shield soaks a hit. */
  @Override
  public void notifyShieldedHit(@Nullable Entity attacker) {
    // Shield-absorbed hits still trigger retaliation, but only on the server and only against
    // living attackers.
    if (!this.m_9236_().f_46443_ && attacker instanceof LivingEntity living) {
      this.respondToThreat(living);
    }
  }

  @Override
  public LivingEntity asEntity() {
    return this;
  }

  // --- Unified cultivation contract ---

  @Override
  public boolean isBeastCultivator() {
    return true;
  }

  @Override
  public long currentQi() {
    return this.getCurrentQi();
  }

  @Override
  public long maxQi() {
    return this.getMaxQi();
  }

  @Override
  public Component realmDisplayName() {
    return BeastProgressionRules.beastDisplayName(this.getRealm());
  }

  @Override
  public int detailBodyAttack() {
    return this.beastAttackBonus();
  }

  @Override
  public int[] getZhenyuanAttrs() {
    return BeastZhenyuanRules.parseCsv(this.f_19804_.m_135370_(DATA_ZHENYUAN_CSV));
  }

  @Override
  public long getNaturalQiRecoveryPerSecond() {
    return BeastQiRecoveryRules.perSecond(this);
  }

  @Override
  @NotNull
  public InteractionResult m_6071_(@NotNull Player player, @NotNull InteractionHand hand) {
    // Food stacks go to the parent handler for breeding and feeding before any menu check.
    if (this.m_6898_(player.m_21120_(hand))) {
      return super.m_6071_(player, hand);
    }
    // Do not open the menu while the beast is attacking, casting, guarding or has a target.
    if (!this.m_6084_()
        || this.combat.hasActiveAttack()
        || this.combat.isCastingSeed()
        || this.combat.isGuarding()
        || this.m_5448_() != null) {
      return InteractionResult.PASS;
    }
    // The client answers SUCCESS without opening anything; the server opens the menu and writes
    // this entity's id into the open buffer.
    if (this.m_9236_().f_46443_) {
      return InteractionResult.SUCCESS;
    }
    if (player instanceof ServerPlayer sp) {
      NetworkHooks.openScreen(
          sp,
          new SimpleMenuProvider(
              (id, inventory, p) -> new WanderingCultivatorMenu(id, inventory, this),
              this.m_5446_()),
          buf -> buf.m_130130_(this.m_19879_()));
      // The loot preview is sent only if the player's open menu is the one just created for this
      // entity.
      if (sp.f_36096_ instanceof WanderingCultivatorMenu menu
          && menu.getEntityId() == this.m_19879_()) {
        BeastLootPreview.sendTo(this, sp, menu.f_38840_);
      }
    }
    return InteractionResult.m_19078_(false);
  }

  // --- Controller-only authority ---

  /**
   * Change the player-visible body action. The sequence counter lets the same animation be
   * requested again and still restart on clients.
   */
  void setPrimaryTrack(AnimationTrack track) {
    this.setPrimaryTrack(track, 0);
  }

  /**
   * Server-only. A null track becomes IDLE. The sequence always increments, so requesting the same
   * track again still restarts it on clients. The start time is backdated by elapsedTicks: at game
   * time 500 with 10 elapsed ticks it becomes 490, floored at zero.
   */
  void setPrimaryTrack(AnimationTrack track, int elapsedTicks) {
    if (this.m_9236_().f_46443_) {
      return;
    }
    AnimationTrack safeTrack = track == null ? AnimationTrack.IDLE : track;
    this.f_19804_.m_135381_(DATA_PRIMARY_TRACK, safeTrack.networkId());
    this.f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE,
        this.f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE) + 1);
    this.f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME,
        Math.max(0L, this.m_9236_().m_46467_() - Math.max(0, elapsedTicks)));
  }

  /** Freeze whole-body locomotion while attack gestures override the full beast model. */
  void lockMovement() {
    // Stops pathing and clears horizontal velocity but keeps vertical velocity, so the beast still
    // falls while locked.
    this.m_21573_().m_26573_();
    this.m_6858_(false);
    this.m_7910_(0.0F);
    this.m_20256_(new Vec3(0.0D, this.m_20184_().f_82480_, 0.0D));
  }

  @Override
  public boolean isMovementLocked() {
    return this.combat.isMovementLocked();
  }

  /* --- Combat commands used by the natural AI goals --- */

  boolean tryBeginBite(LivingEntity target) {
    return this.combat.beginBite(target);
  }

  @Override
  public boolean tryBeginSeedCast(LivingEntity target) {
    return this.combat.beginSeedCast(target);
  }

  @Override
  public boolean tryBeginGuard() {
    return this.combat.beginGuard();
  }

  boolean tryBeginSpiritSense() {
    return this.combat.beginSpiritSense();
  }

  boolean tryBeginForage() {
    return this.combat.beginForage();
  }

  /** Squared maximum distance at which the beast retaliates. */
  static double maxRetaliationDistanceSqr() {
    return MAX_RETALIATION_DISTANCE * MAX_RETALIATION_DISTANCE;
  }

  // --- Client animation facade ---

  public AnimationState animationState(AnimationTrack track) {
    return this.animations.state(track);
  }

  @Override
  public AnimationState animationStateForNetworkId(int networkId) {
    return this.animations.state(AnimationTrack.fromNetworkId(networkId));
  }

  @Override
  public int animationTrackNetworkId() {
    return this.primaryAnimationTrack().networkId();
  }

  @Override
  public int animationSequence() {
    return this.primaryAnimationSequence();
  }

  @Override
  public long animationStartGameTime() {
    return this.primaryAnimationStartGameTime();
  }

  @Override
  public Entity animationOwner() {
    return this;
  }

  public AnimationTrack primaryAnimationTrack() {
    // Unknown network ids map to IDLE.
    return AnimationTrack.fromNetworkId(this.f_19804_.m_135370_(DATA_PRIMARY_TRACK));
  }

  public int primaryAnimationSequence() {
    return Math.max(0, this.f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE));
  }

  public long primaryAnimationStartGameTime() {
    return Math.max(0L, this.f_19804_.m_135370_(DATA_PRIMARY_START_GAME_TIME));
  }

  /** Client presentation queries use synchronized state; server-only combat toggles would never reach other viewers. */
  public boolean isCastingSeed() {
    // On the client these read the synced track, because the combat controller's flags are only
    // updated on the server.
    return this.m_9236_().f_46443_
        ? this.primaryAnimationTrack() == AnimationTrack.CAST_SEED
        : this.combat.isCastingSeed();
  }

  public boolean isGuarding() {
    return this.m_9236_().f_46443_
        ? this.primaryAnimationTrack() == AnimationTrack.GUARD
        : this.combat.isGuarding();
  }

  public boolean isSensing() {
    return this.m_9236_().f_46443_
        ? this.primaryAnimationTrack() == AnimationTrack.SPIRIT_SENSE
        : this.combat.isSensing();
  }

  /** Trapezoidal alpha curve for the spirit-eye gesture (fade-in 0.45-0.7s, hold 0.7-2.65s, fade-out 2.65-3.2s). */
  public float eyeGlowAlpha(float partialTick) {
    // Alpha is zero outside the SPIRIT_SENSE track. Example: 0.575 s into the track gives 0.8 ×
    // 0.125 / 0.25 = 0.4 while fading in, and 3.0 s gives 0.8 × 0.2 / 0.55 ≈ 0.29 while fading
    // out.
    if (this.primaryAnimationTrack() != AnimationTrack.SPIRIT_SENSE) {
      return 0.0F;
    }
    // Elapsed seconds include the partial tick for smooth rendering; a start time later than the
    // current time counts as zero elapsed.
    float seconds = (Math.max(0L, this.m_9236_().m_46467_() - this.primaryAnimationStartGameTime())
        + partialTick) / 20.0F;
    if (seconds < 0.45F || seconds > 3.20F) {
      return 0.0F;
    }
    if (seconds < 0.70F) {
      return 0.8F * (seconds - 0.45F) / 0.25F;
    }
    if (seconds > 2.65F) {
      return 0.8F * (3.20F - seconds) / 0.55F;
    }
    return 0.8F;
  }

  /** Incoming damage multiplier from the combat controller. */
  public float incomingDamageMultiplier() {
    return this.combat.incomingDamageMultiplier();
  }

  @Override
  public boolean isGuardWindowActive() {
    return this.combat.isGuardWindowActive();
  }

  @Override
  public int guardCooldown() {
    return this.combat.guardCooldown();
  }

  public int biteCooldown() {
    return this.combat.biteCooldown();
  }

  /** True only after this beast's innate realm has been rolled. */
  public boolean innateRealmInitialized() {
    return this.innateRealmInitialized;
  }

  public boolean hasActiveAttack() {
    return this.combat.hasActiveAttack();
  }

  public int activeAttackTicks() {
    return this.combat.activeAttackTicks();
  }

  public boolean isRetreating() {
    return this.retreatTicks > 0;
  }

  /** Number of plants this beast has eaten while foraging. */
  public int foragedPlants() {
    return this.foragedPlants;
  }

  /** Plant position locked by the forage controller until the bite keyframe. */
  @Nullable
  public BlockPos foragePlantPos() {
    return this.foragePlantPos;
  }

  void setForagePlantPos(@Nullable BlockPos pos) {
    this.foragePlantPos = pos == null ? null : pos.m_7949_();
  }

  @Override
  public void onSeedLanded() {
    if (!this.m_9236_().f_46443_) {
      this.retreatTicks = RETREAT_TICKS;
    }
  }

  /** Called only by the forage controller at the bite keyframe with its originally locked plant. */
  void consumeForagePlant() {
    // The locked position is cleared before any checks, so one bite keyframe consumes at most once
    // even if it is out of reach or the block is gone.
    if (!(this.m_9236_() instanceof ServerLevel server) || this.foragePlantPos == null) {
      return;
    }
    BlockPos pos = this.foragePlantPos;
    this.foragePlantPos = null;
    // Squared distance 6.25 limits the bite to 2.5 blocks from the plant's center.
    if (this.m_20238_(Vec3.m_82512_(pos)) > 6.25D) {
      return;
    }
    // The block state is captured before consumption so the spirit-crop check below sees the plant
    // that was eaten.
    BlockState state = server.m_8055_(pos);
    if (!AmberEyeSeekHandler.consumePlantBlock(server, this, pos)) {
      return;
    }
    this.foragedPlants++;
    // Qi is restored first from the current capacity; cultivation progress is then added
    // separately to the capability.
    int qiGain = AmberEyeSeekHandler.qiGain(this.getMaxQi(), this.m_217043_());
    this.restoreQi(qiGain);
    BeastCapability.get(this).ifPresent(data -> {
      Realm next = BeastProgressionRules.nextBeastRealm(data.getRealm());
      long cost = next == null ? 0L : BeastProgressionRules.advanceCost(next);
      // Eating grants 0.5%-2% of the next realm's advance cost, at least 1.
      long gain = Math.max(1L, Math.round(cost * (0.005D + this.m_217043_().m_188500_() * 0.015D)));
      data.addQi(gain);
    });
    // Spirit plant crops sync the realm mirror immediately instead of waiting for the next second.
    if (state.m_60734_() instanceof SpiritPlantCropBlock) {
      this.syncCultivationMirror(false);
    }
  }

  /** Juveniles are scaled to 60%. */
  @Override
  public float m_6134_() {
    // Eye height below scales with this too: a juvenile's is 0.62 × 0.6 = 0.372.
    return this.m_6162_() ? JUVENILE_SCALE : 1.0F;
  }

  @Override
  protected float m_6431_(@NotNull Pose pose, @NotNull EntityDimensions dimensions) {
    return 0.62F * this.m_6134_();
  }

  @Override
  protected void m_30232_() {
    super.m_30232_();
    // Reapplies age-based attributes after the parent's handling, but only on the server, outside
    // save loading, and once the innate realm exists; an adult then gets the one-time realm
    // promotion.
    if (!this.m_9236_().f_46443_ && !this.readingSave && this.innateRealmInitialized) {
      this.applyAgeBaseAttributes();
      if (!this.m_6162_()) {
        this.applyAdultRealmOnce();
      }
    }
  }

  private void applyAgeBaseAttributes() {
    // Juvenile values are 10 health, 1.5 attack and 0.27 speed; adult values match
    // createAttributes.
    this.m_21051_(Attributes.f_22276_).m_22100_(this.m_6162_() ? 10.0D : 24.0D);
    this.m_21051_(Attributes.f_22281_).m_22100_(this.m_6162_() ? 1.5D : 3.5D);
    // Adult taibei 0.28, juvenile slightly slower (0.27)
    this.m_21051_(Attributes.f_22279_).m_22100_(this.m_6162_() ? 0.27D : 0.28D);
    // Current health is trimmed when a lower base maximum would leave it above the cap.
    if (this.m_21223_() > this.m_21233_()) {
      this.m_21153_(this.m_21233_());
    }
  }

  private void applyAdultRealmOnce() {
    // Does nothing for juveniles, during loads, before the innate realm roll, or after it has
    // already run once.
    if (this.adultRealmApplied || this.m_6162_() || this.readingSave || !this.innateRealmInitialized) {
      return;
    }
    BeastCapability.get(this).ifPresent(data -> {
      // The flag is set inside the capability callback, so if the capability is absent the call
      // has no effect and the next tick retries it.
      this.adultRealmApplied = true;
      this.applyAgeBaseAttributes();
      BeastCultivationHandler.applyRealmAttributes(this, data.getRealm());
      this.syncCultivationMirror(false);
    });
  }

  // --- Environmental adaptation: moss terrain speed ---

  /** Moss-like terrain blocks. */
  public static boolean isMossTerrain(BlockState state) {
    // Matches six specific blocks plus one block tag.
    return state.m_60713_(Blocks.f_152544_)
        || state.m_60713_(Blocks.f_152543_)
        || state.m_60713_(Blocks.f_220864_)
        || state.m_60713_(Blocks.f_220834_)
        || state.m_60713_(Blocks.f_50599_)
        || state.m_60713_(Blocks.f_50440_)
        || state.m_204336_(BlockTags.f_144274_);
  }

  /**
   * Bloodline-gift terrain-speed bonus, applied while standing on moss terrain and removed
   * otherwise.
   */
  public void updateMossTerrainBonus() {
    if (!(this.m_9236_() instanceof ServerLevel server)) {
      return;
    }
    // The bonus is synced through the shared helper each server tick, which adds or removes the
    // MOSS_SPEED_UUID modifier depending on the terrain under the beast.
    boolean moss = BloodlineGiftRules.standsOnTerrain(server, this, BloodlineGiftRules::isMossTerrain);
    BloodlineGiftRules.syncTerrainSpeed(this, MOSS_SPEED_UUID,
        "teldavo_taibei_moss_speed", MOSS_SPEED_BONUS, moss);
  }

  // --- Threat response ---

  private void respondToThreat(LivingEntity threat) {
    // Juveniles still record the attacker through m_6703_, but only adults take it as a combat
    // target.
    if (!this.isValidThreat(threat) || !this.m_6084_()) {
      return;
    }
    this.m_6703_(threat);
    if (!this.m_6162_()) {
      // Only adults take the attacker as a target.
      this.m_6710_(threat);
    }
  }

  @Override
  public boolean isValidThreat(@Nullable LivingEntity threat) {
    // Excludes self, dead or m_5833_ entities, players for whom m_7500_ is true, other Taibei
    // Linghe, allies, and anything m_6779_ rejects.
    return threat != null
        && threat != this
        && threat.m_6084_()
        && !threat.m_5833_()
        && (!(threat instanceof Player player) || !player.m_7500_())
        && !(threat instanceof TaibeiLingheEntity)
        && !this.m_7307_(threat)
        && this.m_6779_(threat);
  }

  @Override
  public void m_6710_(@Nullable LivingEntity target) {
    // Juveniles can never hold a target; any target set while young is replaced with null.
    super.m_6710_(this.m_6162_() ? null : target);
  }

  // --- GameTest hooks ---

  public void setInnateRealmOverrideForGameTest(@Nullable Realm realm) {
    // Hooks for GameTests; they drive the controllers and mirror sync directly, without AI goals
    // or the tick loop.
    this.innateRealmOverrideForGameTest = realm;
  }

  public void tickCombatForGameTest() {
    this.combat.tickServer();
  }

  public void syncCultivationForGameTest() {
    this.syncCultivationMirror(false);
  }

  public int settledAttackHitsForGameTest() {
    return this.combat.settledHits();
  }

  public boolean beginBiteForGameTest(LivingEntity target) {
    return this.combat.beginBite(target);
  }

  public boolean beginSeedCastForGameTest(LivingEntity target) {
    return this.combat.beginSeedCast(target);
  }

  public boolean beginForageForGameTest(BlockPos plant) {
    // Locks the plant first, as the AI does, before starting the forage action.
    this.setForagePlantPos(plant);
    return this.combat.beginForage();
  }

  public boolean seedLaunchedForGameTest() {
    return this.combat.seedLaunched();
  }

  public int guardActivationsForGameTest() {
    return this.combat.guardActivations();
  }

  public int channelElapsedForGameTest() {
    return this.combat.channelElapsed();
  }

  public boolean isForagingForGameTest() {
    return this.combat.isForaging();
  }

  /**
   * Shared across one spawn group; members counts how many beasts have been finalized with this
   * instance so far.
   */
  public static final class FamilySpawnData extends AgeableMob.AgeableMobGroupData {
    private int members;

    public FamilySpawnData() {
      super(false);
    }
  }

  /** Stable animation IDs synced to clients. */
  public enum AnimationTrack {
    IDLE(0, 80, true),
    WALK(1, 24, true),
    RUN(2, 14, true),
    SNIFF(3, 56, false),
    BITE(4, 18, false),
    FORAGE(5, 64, false),
    HURT(6, 11, false),
    DEATH(7, 30, false),
    CAST_SEED(8, 27, false),
    GUARD(9, 72, false),
    SPIRIT_SENSE(10, 64, false);

    private final byte networkId;
    private final int durationTicks;
    private final boolean looping;

    AnimationTrack(int id, int duration, boolean loop) {
      this.networkId = (byte) id;
      this.durationTicks = duration;
      this.looping = loop;
    }

    public byte networkId() { return this.networkId; }
    public int durationTicks() { return this.durationTicks; }
    public boolean looping() { return this.looping; }

    public static AnimationTrack fromNetworkId(int id) {
      // Linear scan over the eleven tracks; any unmatched id falls back to IDLE instead of
      // failing.
      for (AnimationTrack track : values()) {
        if (track.networkId == id) {
          return track;
        }
      }
      return IDLE;
    }
  }
}
