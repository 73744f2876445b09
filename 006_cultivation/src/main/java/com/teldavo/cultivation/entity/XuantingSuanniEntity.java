/*
 * Defines a large beast mob whose cultivation, combat and animation state are held in synced
 * entity data. On the server it picks an innate realm and sub-stage unless already initialized,
 * taking them from spawn data, saved NBT, a test override or a weighted roll, and writes them into
 * the beast capability. Every 20 ticks it copies that capability into the synced fields (realm,
 * sub-stage, qi, zhenyuan, spell and technique CSVs) that the getters and clients read. Combat
 * runs through a controller ticked on the server; a self-rescue check every 5 ticks can skip it,
 * and hurt or shielded hits feed retaliation, a short combat memory and the controller. Animation
 * uses a synced track, a sequence counter bumped on every change and a start game time, which the
 * client-side animation controller plays back.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.TeldavoCultivationMod;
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
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanEffects;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueStackingRules;
import com.teldavo.cultivation.cultivation.tower.TowerEnemyRules;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.event.BeastCultivationHandler;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.worldgen.XuantingArenaSavedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Also serves as the combatant and animation source for shared beast systems. Most behaviour is
 * split between this class and its two controllers, which receive `this` at construction and call
 * back into the package-private hooks below.
 */
public class XuantingSuanniEntity extends Animal implements BeastCombatant, BeastAnimationSource {
    /**
     * Returned for every pose by the dimensions override, so the box never shrinks or changes
     * shape.
     */
    public static final float HITBOX_WIDTH = 2.0F;
    public static final float HITBOX_HEIGHT = 2.6F;

    /**
     * Fixed for every pose, like the hitbox.
     */
    public static final float EYE_HEIGHT = 2.1F;

    /**
     * Caps the synced remaining armour ticks and sets the length of the JADE_ARMOR animation
     * track, so the two always agree.
     */
    public static final int JADE_ARMOR_DURATION_TICKS = 600;
    /**
     * Used when loading a save with no arena centre; setArenaAnchor still raises any radius below
     * 4 up to 4.
     */
    public static final int DEFAULT_ARENA_RADIUS = 28;
    /**
     * Compared in squared form through maxRetaliationDistanceSqr, which gives 4096.
     */
    public static final double MAX_RETALIATION_DISTANCE = 64.0D;

    // 近期交战记忆：约 10 秒内交过手的生物仍视为交战对象。
    public static final int COMBAT_MEMORY_TICKS = 200;
    /**
     * Pruning drops only entries older than twice the memory window, 400 ticks, so entries between
     * 201 and 400 ticks old stay in the map until then but already fail isRecentCombatant.
     */
    private static final int COMBAT_MEMORY_CLEANUP_INTERVAL_TICKS = 10;

    /**
     * Saved so that a reload does not roll a new innate realm.
     */
    private static final String NBT_INNATE_REALM_INITIALIZED = "InnateBeastRealmInitialized";

    private static final String NBT_INNATE_REALM_ORD = "InnateBeastRealmOrd";
    private static final String NBT_INNATE_SUB_STAGE_ORD = "InnateBeastSubStageOrd";

    /**
     * Spawn data string keys read by readForcedInnateRealm; a realm id only takes effect if it
     * names one of INNATE_REALMS.
     */
    public static final String DATA_TAG_FORCED_REALM = "forcedRealmId";

    /**
     * Any sub-stage id that parses is accepted, with no realm check.
     */
    public static final String DATA_TAG_FORCED_SUB_STAGE = "forcedSubStageId";

    // 可抽取的先天境界及其权重。
    public static final Realm[] INNATE_REALMS = {
            Realm.BODY_INTEGRATION,
            Realm.MAHAYANA,
            Realm.TRIBULATION_TRANSCENDENCE
    };
    /**
     * Parallel to INNATE_REALMS and summing to 100: a roll of 0–49 picks the first realm, 50–79
     * the second and 80–99 the third, giving 50%, 30% and 20%.
     */
    public static final int[] INNATE_WEIGHTS = {50, 30, 20};

    /**
     * Keys for the cultivation mirror values written in save and restored in load.
     */
    private static final String NBT_ANIMATION_SEQUENCE = "AnimationSequence";
    private static final String NBT_BEAST_CURRENT_QI = "BeastCurrentQi";

    private static final String NBT_BEAST_REALM_ORD = "BeastRealmOrd";

    private static final String NBT_BEAST_GENDER_ROLLED = "BeastGenderRolled";

    private static final String NBT_BEAST_GENDER_MALE = "BeastGenderMale";

    private static final String NBT_BEAST_ZHENYUAN_CSV = "BeastZhenyuanCsv";
    private static final String NBT_BEAST_SUB_STAGE_ORD = "BeastSubStageOrd";

    private static final String NBT_ARENA_CENTER = "ArenaCenter";
    private static final String NBT_ARENA_RADIUS = "ArenaRadius";

    /**
     * Primary animation track, stored as the track's network id byte.
     */
    private static final EntityDataAccessor<Byte> DATA_PRIMARY_TRACK =
            SynchedEntityData.m_135353_(XuantingSuanniEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Raised by one on every track change, so clients can tell a restart of the same track from a
     * track that is still playing.
     */
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_SEQUENCE =
            SynchedEntityData.m_135353_(XuantingSuanniEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Game time at which the current track is taken to have started; it can be backdated by
     * setPrimaryTrack.
     */
    private static final EntityDataAccessor<Long> DATA_PRIMARY_START_GAME_TIME =
            SynchedEntityData.m_135353_(XuantingSuanniEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Armour flag and remaining ticks, written only through syncJadeArmor, which clamps the ticks.
     */
    private static final EntityDataAccessor<Boolean> DATA_JADE_ARMOR =
            SynchedEntityData.m_135353_(XuantingSuanniEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_JADE_ARMOR_TICKS =
            SynchedEntityData.m_135353_(XuantingSuanniEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Realm and sub-stage ordinals; the getters clamp them into range before indexing the enum
     * arrays.
     */
    private static final EntityDataAccessor<Integer> DATA_REALM_ORD =
            SynchedEntityData.m_135353_(XuantingSuanniEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SUB_STAGE_ORD =
            SynchedEntityData.m_135353_(XuantingSuanniEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Qi values: current qi is changed by consume, drain, restore and the periodic mirror, and max
     * qi is recomputed from effective zhenyuan.
     */
    private static final EntityDataAccessor<Integer> DATA_CURRENT_QI =
            SynchedEntityData.m_135353_(XuantingSuanniEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_MAX_QI =
            SynchedEntityData.m_135353_(XuantingSuanniEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_GENDER_MALE =
            SynchedEntityData.m_135353_(XuantingSuanniEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Comma-joined ids; refreshKnowledge writes them only when they change, to avoid resending the
     * same value.
     */
    private static final EntityDataAccessor<String> DATA_SPELL_IDS_CSV =
            SynchedEntityData.m_135353_(XuantingSuanniEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_TECHNIQUE_IDS_CSV =
            SynchedEntityData.m_135353_(XuantingSuanniEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Zhenyuan attributes as CSV, parsed by BeastZhenyuanRules on every read.
     */
    private static final EntityDataAccessor<String> DATA_ZHENYUAN_CSV =
            SynchedEntityData.m_135353_(XuantingSuanniEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Name-based UUIDs are the same on every run, so the modifier already on the attribute, even
     * after a reload, can be found and replaced instead of stacked.
     */
    private static final UUID BEAST_TECHNIQUE_HP_UUID =
            UUID.nameUUIDFromBytes("teldavo.suanni.technique.hp".getBytes());
    private static final UUID BEAST_TECHNIQUE_SPEED_UUID =
            UUID.nameUUIDFromBytes("teldavo.suanni.technique.speed".getBytes());

    /**
     * Client-side animation playback; it is ticked only when the level is client-side.
     */
    private final XuantingSuanniAnimationController animations = new XuantingSuanniAnimationController(this);
    /**
     * Owns attack, channel, cooldown and movement-lock state, and is ticked on the server.
     */
    private final XuantingSuanniCombatController combat = new XuantingSuanniCombatController(this);
    /**
     * Maps combatant UUID to the world game time of the last exchange; it is filled only on the
     * server.
     */
    private final Map<UUID, Long> recentCombatants = new HashMap<>();

    /**
     * Once true, initializeInnateRealmIfPossible does nothing; reconcileInnateRealm is the only
     * path that sets it back to false.
     */
    private boolean innateRealmInitialized;

    /**
     * A preset realm and sub-stage used in place of random rolls. They come from spawn data, the
     * game-test setter, saved NBT or reconcileInnateRealm.
     */
    @Nullable

    private Realm innateRealmOverride;

    @Nullable
    private SubStage innateSubStageOverride;

    /**
     * Recorded innate realm and sub-stage, read back from the capability after initialization and
     * used by reconcileInnateRealm to detect a lost realm.
     */
    @Nullable
    private Realm innateRealm;
    @Nullable
    private SubStage innateSubStage;
    /**
     * Kept apart from the synced gender flag, whose default is true, so an entity that has not
     * rolled yet can still be told apart.
     */
    private boolean genderRolled;
    /**
     * Null at start so the first refreshKnowledge always aggregates and applies modifiers; the
     * cache also lets aggregatedBeastBonus skip rebuilding while the synced CSV is unchanged.
     */
    private String cachedTechniqueCsv = null;
    private Technique.Bonus cachedBeastBonus = Technique.Bonus.NONE;

    /**
     * Block position the mob is bound to; it is null when no arena anchor is set.
     */
    @Nullable
    private BlockPos arenaCenter;

    /**
     * Never below 4 once set through setArenaAnchor.
     */
    private int arenaRadius = DEFAULT_ARENA_RADIUS;

    /**
     * Base max health before realm attributes and technique HP modifiers are added.
     */
    public static final double BASE_MAX_HEALTH = 320.0D;

    // 斗兽场牢笼种子；为 0 时不记录击败。
    private static final String NBT_ARENA_CELL_SEED = "ArenaCellSeed";

    /**
     * Identifies the arena cell this mob belongs to; a value of 0 means it is not tracked.
     */
    private long arenaCellSeed;

    /**
     * Gives water and every door path type a cost of -1 so the navigator routes around them.
     */
    public XuantingSuanniEntity(EntityType<? extends XuantingSuanniEntity> type, Level level) {
        super(type, level);
        this.m_21441_(BlockPathTypes.WATER, -1.0F);
        this.m_21441_(BlockPathTypes.DOOR_IRON_CLOSED, -1.0F);
        this.m_21441_(BlockPathTypes.DOOR_WOOD_CLOSED, -1.0F);
        this.m_21441_(BlockPathTypes.DOOR_OPEN, -1.0F);
        this.m_274367_(1.5F);
        this.m_21530_();
    }

    /**
     * Max health starts at BASE_MAX_HEALTH; realm attributes and technique modifiers change it
     * later.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, BASE_MAX_HEALTH)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22281_, 26.0D)
                .m_22268_(Attributes.f_22284_, 18.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22277_, 64.0D);
    }

    /**
     * Defaults are a mortal realm at EARLY max qi, empty CSVs and male gender. On the server the
     * cultivation mirror overwrites them, and the gender roll overwrites the gender flag.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_PRIMARY_TRACK, AnimationTrack.IDLE.networkId());
        this.f_19804_.m_135372_(DATA_PRIMARY_SEQUENCE, 0);
        this.f_19804_.m_135372_(DATA_PRIMARY_START_GAME_TIME, 0L);
        this.f_19804_.m_135372_(DATA_JADE_ARMOR, false);
        this.f_19804_.m_135372_(DATA_JADE_ARMOR_TICKS, 0);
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
        // 原生战斗姿态目标占最高优先级，其余目标交给 XuantingSuanniAi 登记。
        this.f_21345_.m_25352_(-1, new NativeBeastHumanoidGoal(this));
        XuantingSuanniAi.registerGoals(this, this.f_21345_, this.f_21346_);
    }

    @NotNull
    @Override
    protected PathNavigation m_6037_(@NotNull Level level) {
        // A custom ground navigation is used for all path following.
        return new ResidentGroundPathNavigation(this, level);
    }

    /**
     * Natural, chunk-generation and spawner spawns are all rejected; any other spawn reason
     * passes.
     */
    public static boolean checkXuantingSuanniSpawnRules(EntityType<XuantingSuanniEntity> type, LevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        return reason != MobSpawnType.NATURAL
                && reason != MobSpawnType.CHUNK_GENERATION
                && reason != MobSpawnType.SPAWNER;
    }

    /**
     * Order matters here. The spawn is marked before the inherited setup runs, and forced-realm
     * data is read before initialization so that any override replaces the random roll. The gender
     * roll comes last.
     */
    @Nullable
    @Override
    public SpawnGroupData m_6518_(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
                                   @NotNull MobSpawnType reason, @Nullable SpawnGroupData spawnData,
                                   @Nullable CompoundTag dataTag) {
        NaturalSedimentation.mark(this, reason);
        SpawnGroupData data = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        this.m_21530_();
        readForcedInnateRealm(dataTag);
        initializeInnateRealmIfPossible();
        rollGenderIfNeeded();
        return data;
    }

    /**
     * Runs nothing once the realm is initialized. Unknown ids, and realm ids outside
     * INNATE_REALMS, are dropped without notice and leave the random roll in place.
     */
    private void readForcedInnateRealm(@Nullable CompoundTag dataTag) {
        if (dataTag == null || this.innateRealmInitialized) {
            return;
        }
        // 8 = 字符串标签类型
        if (dataTag.m_128425_(DATA_TAG_FORCED_REALM, 8)) {
            Realm forced = Realm.byId(dataTag.m_128461_(DATA_TAG_FORCED_REALM));
            if (forced != null && isInnateRealm(forced)) {
                this.innateRealmOverride = forced;
            }
        }
        if (dataTag.m_128425_(DATA_TAG_FORCED_SUB_STAGE, 8)) {
            SubStage forced = SubStage.byId(dataTag.m_128461_(DATA_TAG_FORCED_SUB_STAGE));
            if (forced != null) {
                this.innateSubStageOverride = forced;
            }
        }
    }

    /**
     * A non-innate or null realm clears the realm override. The sub-stage is stored as given, with
     * null meaning it will be rolled.
     */
    public void setInnateRealmOverrideForGameTest(@Nullable Realm realm, @Nullable SubStage subStage) {
        // 非先天境界会被忽略，之后改为随机抽取。
        this.innateRealmOverride = realm != null && isInnateRealm(realm) ? realm : null;
        this.innateSubStageOverride = subStage;
    }

    @Nullable
    public Realm innateRealm() {
        return this.innateRealm;
    }

    @Nullable
    public SubStage innateSubStage() {
        return this.innateSubStage;
    }

    /**
     * Because no entry of INNATE_REALMS is null, a null realm always returns false.
     */
    public static boolean isInnateRealm(@Nullable Realm realm) {
        for (Realm candidate : INNATE_REALMS) {
            if (candidate == realm) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the cumulative weights. With the total of 100 and a roll of 63, the running sum
     * reaches 50 (no match) and then 80 (63 < 80), so MAHAYANA is returned. Math.max keeps the
     * bound at 1 or more if the weights sum to zero, and the final return covers a roll that no
     * bucket catches.
     */
    public static Realm rollInnateRealm(RandomSource random) {
        int total = 0;
        for (int w : INNATE_WEIGHTS) total += w;
        int roll = random.m_188503_(Math.max(1, total));
        int acc = 0;
        for (int i = 0; i < INNATE_REALMS.length; i++) {
            acc += INNATE_WEIGHTS[i];
            if (roll < acc) return INNATE_REALMS[i];
        }
        return INNATE_REALMS[0];
    }

    /**
     * Each sub-stage has the same chance.
     */
    public static SubStage rollInnateSubStage(RandomSource random) {
        return SubStage.values()[random.m_188503_(SubStage.values().length)];
    }

    /**
     * Starts at the advance cost of this realm and moves a fixed fraction toward the next realm's
     * cost. For example, with costs of 1000 and 2000, LATE gives 1000 + (long) (1000 × 0.51) =
     * 1510, and EARLY gives exactly the floor.
     */
    public static long innateQiFor(Realm realm, SubStage subStage) {
        // 按小境界在本境与下一境的进阶花费之间插值。
        long floor = BeastProgressionRules.advanceCost(realm);
        long ceil = BeastProgressionRules.advanceCost(BeastProgressionRules.nextBeastRealm(realm));
        double f = switch (subStage) {
            case EARLY -> 0.00;
            case MIDDLE -> 0.26;
            case LATE -> 0.51;
            case PEAK -> 0.76;
        };
        return floor + (long) ((ceil - floor) * f);
    }

    /**
     * Always returns false for the distance check, so distance never causes a despawn.
     */
    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    /**
     * Server only and done once; genderRolled, once saved, keeps a reload from rolling again.
     */
    private void rollGenderIfNeeded() {
        if (this.m_9236_().f_46443_ || this.genderRolled) {
            return;
        }
        this.f_19804_.m_135381_(DATA_GENDER_MALE, this.m_217043_().m_188499_());
        this.genderRolled = true;
    }

    /**
     * Reconcile runs before initialize, so a realm lost from the capability is first turned back
     * into overrides and then re-applied in the same call. The server syncs at once instead of
     * waiting up to 20 ticks for the periodic sync.
     */
    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        reconcileInnateRealm();
        initializeInnateRealmIfPossible();
        if (!this.m_9236_().f_46443_) {
            syncCultivationMirror();
        }
    }

    /**
     * Clears the spell-caster scheduling kept under this UUID so it does not build up after the
     * entity is gone.
     */
    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        // 实体离场时清除对应的施法调度状态。
        if (!this.m_9236_().f_46443_) {
            BeastSpellCaster.forget(this.m_20148_());
        }
    }

    /**
     * Client ticks only advance animation playback. On the server, a successful self-rescue ends
     * the tick early, which skips that tick's combat step and any sync or pruning due on it.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            this.animations.tickClient();
            return;
        }
        // Called every tick so that an entity whose capability was not yet present keeps retrying
        // until initialization succeeds.
        initializeInnateRealmIfPossible();
        if (this.f_19797_ % 5 == 0
                && BeastSpellCaster.trySelfRescue(this)) {
            return;
        }
        this.combat.tickServer();
        // A 20-tick period makes each sync one second of qi recovery.
        if (this.f_19797_ % 20 == 0) {
            rollGenderIfNeeded();
            syncCultivationMirror();
        }
        if (this.f_19797_ % COMBAT_MEMORY_CLEANUP_INTERVAL_TICKS == 0) {
            pruneRecentCombatants();
        }
    }

    // ── 近期战斗记忆 ───────────────────────────────────────────

    /** 记录与其他生物交战的游戏时间。 */
    public void noteCombatWith(@Nullable Entity other) {
        if (!(other instanceof LivingEntity living) || living == this || this.m_9236_().f_46443_) {
            return;
        }
        this.recentCombatants.put(living.m_20148_(), this.m_9236_().m_46467_());
    }

    /** 目标是否在近期交战窗口内。 */
    public boolean isRecentCombatant(@Nullable LivingEntity candidate) {
        if (candidate == null || this.m_9236_().f_46443_) {
            return false;
        }
        Long lastTick = this.recentCombatants.get(candidate.m_20148_());
        return lastTick != null && this.m_9236_().m_46467_() - lastTick <= COMBAT_MEMORY_TICKS;
    }

    /**
     * Uses a window twice as long as COMBAT_MEMORY_TICKS so that pruning never removes an entry
     * isRecentCombatant would still accept.
     */
    private void pruneRecentCombatants() {
        long now = this.m_9236_().m_46467_();
        this.recentCombatants.values().removeIf(tick -> now - tick > COMBAT_MEMORY_TICKS * 2L);
    }

    public long arenaCellSeed() {
        return this.arenaCellSeed;
    }

    public void setArenaCellSeed(long seed) {
        this.arenaCellSeed = seed;
    }

    /** 死亡后把击败记录写入 {@link XuantingArenaSavedData}。 */
    private void recordArenaDefeat(DamageSource source) {
        if (this.arenaCellSeed == 0L || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        Entity killer = source == null ? null : source.m_7639_();
        String killerName = killer == null ? "" : killer.m_6302_();
        XuantingArenaSavedData data = XuantingArenaSavedData.get(serverLevel);
        data.markDefeatedIfCurrent(this.arenaCellSeed, this.m_20148_(), killerName, serverLevel.m_46467_());
    }

    /**
     * Runs only if the capability is present. The realm is projected through tower rules, and the
     * sub-stage is derived from accumulated qi.
     */
    private void syncCultivationMirror() {
        BeastCapability.get(this).ifPresent(data -> {
            Realm projectedRealm = TowerEnemyRules.projectedRealm(this, data.getRealm());
            SubStage subStage = BeastProgressionRules.subStageFor(projectedRealm, data.getQiAccumulated());
            // The previous realm and sub-stage are read before the synced fields are overwritten;
            // the zhenyuan transition needs the old values.
            Realm previousRealm = getRealm();
            SubStage previousSubStage = getSubStage();
            boolean realmChanged = projectedRealm.ordinal() != this.f_19804_.m_135370_(DATA_REALM_ORD);
            // A realm change counts as a sub-stage change, so a new realm always runs the zhenyuan
            // transition.
            boolean subStageChanged = realmChanged || subStage != previousSubStage;
            this.f_19804_.m_135381_(DATA_REALM_ORD, projectedRealm.ordinal());
            this.f_19804_.m_135381_(DATA_SUB_STAGE_ORD, subStage.ordinal());
            int[] livingZhenyuan = getZhenyuanAttrs();
            // An all-zero zhenyuan set on a non-mortal realm is seeded fresh rather than
            // transitioned. This covers a newly spawned beast and one whose CSV parsed to zeros.
            if (projectedRealm != Realm.MORTAL && BeastZhenyuanRules.sum(livingZhenyuan) == 0) {
                livingZhenyuan = BeastZhenyuanRules.initial(projectedRealm, subStage,
                        this.m_217043_());
                this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV,
                        BeastZhenyuanRules.toCsv(livingZhenyuan));
            } else if (subStageChanged) {
                livingZhenyuan = BeastZhenyuanRules.transition(
                        livingZhenyuan, previousRealm, previousSubStage,
                        projectedRealm, subStage, this.m_217043_());
                this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV,
                        BeastZhenyuanRules.toCsv(livingZhenyuan));
            }
            // Lineage and realm adjustments are applied to the living values before any effect is
            // applied; max qi is based on these adjusted values too.
            int[] effective = BeastZhenyuanRules.effective(
                    this, livingZhenyuan, beastLineage(), projectedRealm);
            BeastZhenyuanEffects.apply(this, effective);
            // A realm change heals to full only while the entity passes its alive checks, so a
            // dying mob is not revived.
            if (realmChanged && this.m_6084_() && !this.m_21224_()) {
                this.m_21153_(this.m_21233_());
            }
            this.f_19804_.m_135381_(DATA_MAX_QI,
                    nativeQiCapacity(effective));
            // Read back through getMaxQi so the clamp uses the capacity after InfernoWorld adjusts
            // it.
            int maxQi = getMaxQi();
            int current = this.f_19804_.m_135370_(DATA_CURRENT_QI);
            if (realmChanged) {
                // 境界变化时灵力回满；否则在未被压制时按每秒恢复量回复。
                current = maxQi;
            } else if (!BeastQiRecoveryRules.suppressed(this)) {
                current = (int) Math.min(maxQi, current + BeastQiRecoveryRules.perSecond(this));
            }
            // Clamped again in case max qi fell below the stored current value.
            this.f_19804_.m_135381_(DATA_CURRENT_QI,
                    Math.max(0, Math.min(maxQi, current)));
            refreshKnowledge(projectedRealm);
        });
    }

    /**
     * Spell ids depend only on lineage and realm. Technique choice is also seeded by the low bits
     * of the UUID, so the same entity gets the same techniques every time.
     */
    private void refreshKnowledge(Realm realm) {
        String spellCsv = String.join(",",
                BeastKnowledgeRules.spellIdsFor(beastLineage(), realm));
        if (!spellCsv.equals(this.f_19804_.m_135370_(DATA_SPELL_IDS_CSV))) {
            this.f_19804_.m_135381_(DATA_SPELL_IDS_CSV, spellCsv);
        }
        List<Technique> techniques = BeastKnowledgeRules.techniquesFor(
                realm, this.m_20148_().getLeastSignificantBits(), beastLineage());
        List<String> ids = new ArrayList<>();
        for (Technique technique : techniques) {
            ids.add(technique.id());
        }
        String techniqueCsv = String.join(",", ids);
        if (!techniqueCsv.equals(this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV))) {
            this.f_19804_.m_135381_(DATA_TECHNIQUE_IDS_CSV, techniqueCsv);
        }
        // Compares against the server-side cache rather than the synced value, so attribute
        // modifiers are reapplied only when the technique list changes.
        if (!techniqueCsv.equals(this.cachedTechniqueCsv)) {
            this.cachedTechniqueCsv = techniqueCsv;
            this.cachedBeastBonus = TechniqueStackingRules.aggregate(techniques);
            applyBeastTechniqueModifiers(this.cachedBeastBonus);
        }
    }

    /**
     * Each modifier is replaced only when its amount differs by at least 1e-9. Negative bonuses
     * are raised to 0, and an amount of 0 leaves the attribute with no modifier.
     */
    private void applyBeastTechniqueModifiers(Technique.Bonus bonus) {
        AttributeInstance health = this.m_21051_(Attributes.f_22276_);
        if (health != null) {
            var modifier = health.m_22111_(BEAST_TECHNIQUE_HP_UUID);
            double amount = Math.max(0, bonus.maxHp);
            if (modifier == null || Math.abs(modifier.m_22218_() - amount) >= 1.0e-9) {
                if (modifier != null) {
                    health.m_22120_(BEAST_TECHNIQUE_HP_UUID);
                }
                if (amount != 0.0) {
                    // Added flat: a bonus of 40 raises max health by 40.
                    health.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_HP_UUID,
                            "teldavo_suanni_technique_hp", amount,
                            AttributeModifier.Operation.ADDITION));
                }
            }
        }
        AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            var modifier = speed.m_22111_(BEAST_TECHNIQUE_SPEED_UUID);
            double amount = Math.max(0.0, bonus.moveSpeed);
            if (modifier == null || Math.abs(modifier.m_22218_() - amount) >= 1.0e-9) {
                if (modifier != null) {
                    speed.m_22120_(BEAST_TECHNIQUE_SPEED_UUID);
                }
                // With a bonus of 0.2, the 0.30 base speed becomes 0.30 × 1.2 = 0.36, applied
                // after other modifiers.
                if (amount != 0.0) {
                    // 功法移速加成按总值倍率生效。
                    speed.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_SPEED_UUID,
                            "teldavo_suanni_technique_speed", amount,
                            AttributeModifier.Operation.MULTIPLY_TOTAL));
                }
            }
        }
    }

    /**
     * Marking the realm initialized first stops a later random roll from overwriting the tower
     * profile. The sync runs before the heal and qi refill so both use the new maximums.
     */
    public void configureTowerEcho(Realm realm, SubStage subStage) {
        // 塔层投影：按给定境界初始化，并回满生命与灵力。
        TowerEnemyRules.initializeProfile(this, realm, subStage);
        this.innateRealmInitialized = true;
        this.innateRealm = realm;
        this.innateSubStage = subStage;
        syncCultivationMirror();
        this.m_21153_(this.m_21233_());
        restoreQi(getMaxQi());
    }

    /**
     * If the capability is absent, nothing happens and the flag stays false. The recorded innate
     * realm and sub-stage are read back from the capability after initialization rather than
     * copied from the targets.
     */
    private void initializeInnateRealmIfPossible() {
        if (this.m_9236_().f_46443_ || this.innateRealmInitialized) {
            return;
        }
        BeastCapability.get(this).ifPresent(data -> {
            Realm beforeRealm = data.getRealm();
            Realm targetRealm = this.innateRealmOverride != null
                    ? this.innateRealmOverride
                    : rollInnateRealm(this.m_217043_());
            SubStage targetSubStage = this.innateSubStageOverride != null
                    ? this.innateSubStageOverride
                    : rollInnateSubStage(this.m_217043_());
            data.initializeInnateStage(targetRealm, targetSubStage,
                    innateQiFor(targetRealm, targetSubStage));
            this.innateRealm = data.getRealm();
            this.innateSubStage = BeastProgressionRules.subStageFor(
                    this.innateRealm, data.getQiAccumulated());
            this.innateRealmInitialized = true;
            // When the capability already held the target realm, the attributes are not re-applied
            // and health is left as it is.
            if (data.getRealm() != beforeRealm) {
                // 只有境界实际变化时才刷新属性并回满生命。
                BeastCultivationHandler.applyRealmAttributes(this, data.getRealm());
                syncCultivationMirror();
                if (this.m_6084_() && !this.m_21224_()) {
                    this.m_21153_(this.m_21233_());
                }
            }
        });
    }

    /**
     * Runs only after initialization. A null recorded realm adopts the capability's current one. A
     * capability realm at or above the recorded power is left alone, so cultivation progress is
     * kept.
     */
    public void reconcileInnateRealm() {
        if (this.m_9236_().f_46443_ || !this.innateRealmInitialized) {
            return;
        }
        BeastCapability.get(this).ifPresent(data -> {
            if (this.innateRealm == null) {
                this.innateRealm = data.getRealm();
                this.innateSubStage = BeastProgressionRules.subStageFor(
                        this.innateRealm, data.getQiAccumulated());
                return;
            }
            if (data.getRealm().powerIndex() >= this.innateRealm.powerIndex()) {
                return;
            }
            TeldavoCultivationMod.LOGGER.warn(
                    "Xuanting Suanni {} lost its innate realm ({} < recorded {}); re-initialising",
                    this.m_20148_(), data.getRealm(), this.innateRealm);
            // The recorded values become overrides, so the re-initialization restores the same
            // realm and sub-stage rather than rolling new ones.
            this.innateRealmOverride = this.innateRealm;
            this.innateSubStageOverride = this.innateSubStage;
            this.innateRealmInitialized = false;
            initializeInnateRealmIfPossible();
        });
    }

    @Override
    public boolean isRealmLocked() {
        return true;
    }

    /**
     * Rejects non-finite, zero or negative damage and damage the entity is immune to, before the
     * inherited hurt logic runs. Health and absorption are captured first so that retaliation only
     * fires when damage actually landed, not just when the inherited call reports a hit.
     */
    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        if (!Float.isFinite(amount) || amount <= 0.0F || m_6673_(source)) return false;
        float before = m_21223_();
        float absorptionBefore = m_6103_();
        boolean hurt = super.m_6469_(source, amount);
        boolean applied = m_21223_() < before || m_6103_() < absorptionBefore;
        if (hurt && applied && !this.m_9236_().f_46443_ && this.m_6084_()) {
            Entity attacker = source.m_7639_();
            // Sources carrying the excluded damage-type tag, dead attackers and attackers that
            // fail the attack check are not targeted. Unlike notifyShieldedHit, this path replaces
            // any existing target.
            if (!source.m_269533_(DamageTypeTags.f_268718_)
                    && attacker instanceof LivingEntity living
                    && living != this && living.m_6084_() && this.m_6779_(living)) {
                this.m_6703_(living);
                this.m_6710_(living);
            }
            // Combat memory and the controller are notified even when no retaliation target was
            // set.
            noteCombatWith(attacker);
            this.combat.onHurt(attacker instanceof Player player ? player : null);
            return true;
        }
        return hurt;
    }

    /**
     * Always returns false, so falls do no damage to it.
     */
    @Override
    public boolean m_142535_(float fallDistance, float damageMultiplier, @NotNull DamageSource source) {
        return false;
    }

    /**
     * Comparing the dead flag before and after means the controller's death handling and the arena
     * record run only on the first transition into death.
     */
    @Override
    public void m_6667_(@NotNull DamageSource source) {
        boolean wasDeadOrDying = this.f_20890_;
        super.m_6667_(source);
        if (!this.m_9236_().f_46443_ && !wasDeadOrDying && this.f_20890_) {
            this.combat.onDeath();
            recordArenaDefeat(source);
        }
    }

    /**
     * Removal waits for 40 ticks, the same length as the DEATH animation track. The client only
     * counts ticks, and the server sends entity event 60 just before removing the entity as
     * killed.
     */
    @Override
    protected void m_6153_() {
        this.f_20919_++;
        if (this.f_20919_ < 40 || this.m_9236_().f_46443_ || m_213877_()) {
            return;
        }
        this.m_9236_().m_7605_(this, (byte) 60);
        this.m_142687_(Entity.RemovalReason.KILLED);
    }

    /**
     * While movement is locked, input is ignored. Velocity is kept in the air so a pounce arc
     * completes, and set to zero on the ground.
     */
    @Override
    public void m_7023_(@NotNull Vec3 movementInput) {
        if (isMovementLocked()) {
            this.m_20256_(this.combat.isAirborne() ? this.m_20184_() : Vec3.f_82478_);
            return;
        }
        super.m_7023_(movementInput);
    }

    /**
     * Returns false here, and the empty override below replaces the inherited behaviour with
     * nothing.
     */
    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_6138_() {
    }

    @Override
    @NotNull
    public EntityDimensions m_6972_(@NotNull Pose pose) {
        return EntityDimensions.m_20395_(HITBOX_WIDTH, HITBOX_HEIGHT);
    }

    @Override
    protected float m_6431_(@NotNull Pose pose, @NotNull EntityDimensions dimensions) {
        return EYE_HEIGHT;
    }

    @Nullable
    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12356_;
    }

    @Nullable
    @Override
    protected SoundEvent m_7975_(@NotNull DamageSource source) {
        return SoundEvents.f_12360_;
    }

    @Nullable
    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12359_;
    }

    /**
     * Plays one fixed step sound at volume 0.3 and pitch 0.85, whatever block is underfoot.
     */
    @Override
    protected void m_7355_(@NotNull BlockPos pos, @NotNull BlockState state) {
        this.m_5496_(SoundEvents.f_12361_, 0.3F, 0.85F);
    }

    /**
     * The food, mating and offspring hooks all refuse or return null, so this mob cannot be bred.
     */
    @Override
    public boolean m_6898_(@NotNull ItemStack stack) {
        return false;
    }

    @Override
    public boolean m_5957_() {
        return false;
    }

    @Override
    public boolean m_7848_(@NotNull Animal other) {
        return false;
    }

    @Nullable
    @Override
    public AgeableMob m_142606_(@NotNull ServerLevel level, @NotNull AgeableMob otherParent) {
        return null;
    }

    /**
     * The radius is raised to at least 4; a save without a radius tag reads 0 and gets 4. A centre
     * is passed with the radius to the inherited home-restriction call, and a null centre clears
     * it.
     */
    public void setArenaAnchor(@Nullable BlockPos center, int radius) {
        this.arenaCenter = center == null ? null : center.m_7949_();
        this.arenaRadius = Math.max(4, radius);
        if (this.arenaCenter != null) {
            this.m_21446_(this.arenaCenter, this.arenaRadius);
        } else {
            this.m_147271_();
        }
    }

    public boolean hasArenaAnchor() {
        return this.arenaCenter != null;
    }

    @Nullable
    public BlockPos arenaCenter() {
        return this.arenaCenter;
    }

    public int arenaRadius() {
        return this.arenaRadius;
    }

    /**
     * Measures horizontal distance from the centre of the anchor block and ignores height. Without
     * an anchor it returns 0.
     */
    public double distanceToArenaCenter() {
        if (this.arenaCenter == null) {
            return 0.0D;
        }
        double dx = this.m_20185_() - (this.arenaCenter.m_123341_() + 0.5D);
        double dz = this.m_20189_() - (this.arenaCenter.m_123343_() + 0.5D);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Writes the effective max qi and max health alongside the synced mirror values, so they can
     * be restored on load before the next periodic sync. A missing innate sub-stage is saved as
     * EARLY.
     */
    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("BeastEffectiveMaxQi303", getMaxQi());
        tag.m_128350_("BeastEffectiveMaxHealth303", this.m_21233_());
        tag.m_128379_(NBT_INNATE_REALM_INITIALIZED, this.innateRealmInitialized);
        if (this.innateRealm != null) {
            tag.m_128405_(NBT_INNATE_REALM_ORD, this.innateRealm.ordinal());
            tag.m_128405_(NBT_INNATE_SUB_STAGE_ORD,
                    (this.innateSubStage == null ? SubStage.EARLY : this.innateSubStage).ordinal());
        }
        tag.m_128405_(NBT_ANIMATION_SEQUENCE, primaryAnimationSequence());
        tag.m_128405_(NBT_BEAST_CURRENT_QI, getCurrentQi());
        tag.m_128356_(NBT_ARENA_CELL_SEED, this.arenaCellSeed);
        tag.m_128405_(NBT_BEAST_REALM_ORD, this.f_19804_.m_135370_(DATA_REALM_ORD));
        tag.m_128405_(NBT_BEAST_SUB_STAGE_ORD, this.f_19804_.m_135370_(DATA_SUB_STAGE_ORD));
        tag.m_128359_(NBT_BEAST_ZHENYUAN_CSV,
                this.f_19804_.m_135370_(DATA_ZHENYUAN_CSV));
        tag.m_128379_(NBT_BEAST_GENDER_ROLLED, this.genderRolled);
        tag.m_128379_(NBT_BEAST_GENDER_MALE, isGenderMale());
        if (this.arenaCenter != null) {
            tag.m_128365_(NBT_ARENA_CENTER, NbtUtils.m_129224_(this.arenaCenter));
            tag.m_128405_(NBT_ARENA_RADIUS, this.arenaRadius);
        }
        // The combat controller adds its own keys to the same tag.
        this.combat.writeNbt(tag);
    }

    /**
     * The recorded innate realm is accepted only if its ordinal is in range and names an innate
     * realm. It always becomes the override, so any later re-initialization reuses it, and it
     * becomes the live innate value only if the saved flag says initialization had happened.
     */
    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        this.innateRealmInitialized = tag.m_128471_(NBT_INNATE_REALM_INITIALIZED);
        // 3 = 整数标签类型
        if (tag.m_128425_(NBT_INNATE_REALM_ORD, 3)) {
            int realmOrdinal = tag.m_128451_(NBT_INNATE_REALM_ORD);
            Realm recordedRealm = realmOrdinal >= 0 && realmOrdinal < Realm.values().length
                    ? Realm.values()[realmOrdinal]
                    : null;
            if (isInnateRealm(recordedRealm)) {
                this.innateRealmOverride = recordedRealm;
                this.innateSubStageOverride = SubStage.values()[Mth.m_14045_(
                        tag.m_128451_(NBT_INNATE_SUB_STAGE_ORD), 0, SubStage.values().length - 1)];
                if (this.innateRealmInitialized) {
                    this.innateRealm = recordedRealm;
                    this.innateSubStage = this.innateSubStageOverride;
                }
            }
        }
        this.f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE,
                Math.max(0, tag.m_128451_(NBT_ANIMATION_SEQUENCE)));
        this.f_19804_.m_135381_(DATA_CURRENT_QI,
                Math.max(0, tag.m_128451_(NBT_BEAST_CURRENT_QI)));
        this.arenaCellSeed = tag.m_128454_(NBT_ARENA_CELL_SEED);
        this.f_19804_.m_135381_(DATA_REALM_ORD,
                Mth.m_14045_(tag.m_128451_(NBT_BEAST_REALM_ORD), 0, Realm.values().length - 1));
        this.f_19804_.m_135381_(DATA_SUB_STAGE_ORD,
                Mth.m_14045_(tag.m_128451_(NBT_BEAST_SUB_STAGE_ORD), 0,
                        SubStage.values().length - 1));
        // Parsing and re-serializing normalizes whatever CSV was stored; a missing key reads as an
        // empty string.
        this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(
                BeastZhenyuanRules.parseCsv(tag.m_128461_(NBT_BEAST_ZHENYUAN_CSV))));
        this.genderRolled = tag.m_128471_(NBT_BEAST_GENDER_ROLLED);
        // If the gender was never rolled, the flag loads as male. The next server tick then rolls
        // it at random because genderRolled is still false.
        this.f_19804_.m_135381_(DATA_GENDER_MALE,
                !this.genderRolled || tag.m_128471_(NBT_BEAST_GENDER_MALE));
        if (tag.m_128441_(NBT_ARENA_CENTER)) {
            BlockPos center = NbtUtils.m_129239_(tag.m_128469_(NBT_ARENA_CENTER));
            setArenaAnchor(center, tag.m_128451_(NBT_ARENA_RADIUS));
        } else {
            setArenaAnchor(null, DEFAULT_ARENA_RADIUS);
        }
        this.combat.readNbt(tag);
        // Max qi is recomputed from effective zhenyuan before vitals are restored, so restored
        // current qi is measured against the loaded capacity.
        this.f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(getEffectiveZhenyuanAttrs()));
        restoreNativeVitals(tag);
    }

    /**
     * The ordinal is clamped, so a bad synced value returns the nearest realm instead of throwing.
     */
    @Override
    public Realm getRealm() {
        Realm[] all = Realm.values();
        return all[Mth.m_14045_(this.f_19804_.m_135370_(DATA_REALM_ORD), 0, all.length - 1)];
    }

    @Override
    public SubStage getSubStage() {
        SubStage[] all = SubStage.values();
        return all[Mth.m_14045_(this.f_19804_.m_135370_(DATA_SUB_STAGE_ORD), 0, all.length - 1)];
    }

    @Override
    public int getLooseImmortalTribulations() {
        return 0;
    }

    @Override
    public int getCurrentQi() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_CURRENT_QI));
    }

    /**
     * The stored maximum is passed through InfernoWorld.capacity on every read, so callers always
     * see the adjusted cap.
     */
    @Override
    public int getMaxQi() {
        return InfernoWorld.capacity(
                this, Math.max(0, this.f_19804_.m_135370_(DATA_MAX_QI)));
    }

    /**
     * All or nothing: with 30 qi, a request for 50 fails and spends nothing. A request for 0
     * succeeds, and negative requests and client calls fail.
     */
    @Override
    public boolean tryConsumeQi(int amount) {
        if (this.m_9236_().f_46443_ || amount < 0) {
            return false;
        }
        int current = getCurrentQi();
        if (current < amount) {
            return false;
        }
        this.f_19804_.m_135381_(DATA_CURRENT_QI, current - amount);
        return true;
    }

    /**
     * Takes as much as is available: with 30 qi, draining 50 removes and returns 30.
     */
    @Override
    public int drainQi(int amount) {
        if (this.m_9236_().f_46443_ || amount <= 0) {
            return 0;
        }
        int current = getCurrentQi();
        int drained = Math.min(current, amount);
        this.f_19804_.m_135381_(DATA_CURRENT_QI, current - drained);
        return drained;
    }

    /**
     * Limited to the space left below max: with max 100 and current 90, restoring 50 adds and
     * returns 10. If current is already above max, nothing is added.
     */
    @Override
    public int restoreQi(int amount) {
        if (this.m_9236_().f_46443_ || amount <= 0) {
            return 0;
        }
        int current = getCurrentQi();
        int restored = Math.min(amount, Math.max(0, getMaxQi() - current));
        this.f_19804_.m_135381_(DATA_CURRENT_QI, current + restored);
        return restored;
    }

    @Override
    public boolean isGenderMale() {
        return this.f_19804_.m_135370_(DATA_GENDER_MALE);
    }

    /**
     * The synced base list is merged with arts learned at runtime through BeastLearnedArts; an
     * empty CSV gives an empty base list.
     */
    @Override
    public List<String> getSpellIds() {
        String csv = this.f_19804_.m_135370_(DATA_SPELL_IDS_CSV);
        List<String> base = csv == null || csv.isEmpty()
                ? List.of() : List.of(csv.split(","));
        return BeastLearnedArts.union(this, base);
    }

    @Override
    public boolean knowsSpell(Spell spell) {
        return spell != null && getSpellIds().contains(spell.id());
    }

    @Override
    public List<String> getTechniqueIds() {
        String csv = this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
        return csv == null || csv.isEmpty() ? List.of() : List.of(csv.split(","));
    }

    /**
     * Every known technique counts as equipped.
     */
    @Override
    public List<String> getEquippedTechniqueIds() {
        return getTechniqueIds();
    }

    /**
     * The first listed technique, or an empty string when none are known.
     */
    @Override
    public String getTechniqueId() {
        List<String> ids = getTechniqueIds();
        return ids.isEmpty() ? "" : ids.get(0);
    }

    /**
     * The cache is only filled by refreshKnowledge on the server. Where the CSV differs, including
     * on clients where the cache is null, the bonus is rebuilt from the synced ids and unknown ids
     * are skipped.
     */
    public Technique.Bonus aggregatedBeastBonus() {
        String csv = this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
        if (csv.equals(this.cachedTechniqueCsv)) {
            return this.cachedBeastBonus;
        }
        List<Technique> techniques = new ArrayList<>();
        for (String id : getTechniqueIds()) {
            Technique technique = Technique.byId(id);
            if (technique != null) {
                techniques.add(technique);
            }
        }
        return TechniqueStackingRules.aggregate(techniques);
    }

    @Override
    public Technique.Bonus getAggregatedTechniqueBonus() {
        return aggregatedBeastBonus();
    }

    /**
     * Defence from the realm's body defence plus the technique defence bonus.
     */
    @Override
    public int getBodyDefense() {
        return BodyDefenseHelper.npcBodyDefense(
                getRealm(), aggregatedBeastBonus().defense);
    }

    /**
     * Negative technique attack is reported as 0.
     */
    @Override
    public int beastAttackBonus() {
        return Math.max(0, aggregatedBeastBonus().attack);
    }

    @Override
    public float effectiveMaxHealth() {
        return this.m_21233_();
    }

    @Override
    public BeastLineage beastLineage() {
        return BeastLineage.XUAN_TING;
    }

    /**
     * Blocked while movement is locked or an attack is in progress.
     */
    @Override
    public boolean isCastingPostureBlocked() {
        return this.combat.isMovementLocked() || this.combat.hasActiveAttack();
    }

    /**
     * Applies the same retaliation checks as hurt, but keeps an existing target and only sets one
     * when there is none.
     */
    @Override
    public void notifyShieldedHit(@Nullable Entity attacker) {
        // 被护盾挡下的攻击同样触发还手。
        if (this.m_9236_().f_46443_ || !(attacker instanceof LivingEntity living)
                || living == this || !living.m_6084_() || !this.m_6779_(living)) {
            return;
        }
        this.m_6703_(living);
        if (this.m_5448_() == null) {
            this.m_6710_(living);
        }
        this.combat.onHurt(living instanceof Player player ? player : null);
    }

    @Override
    public LivingEntity asEntity() {
        return this;
    }

    @Override
    public boolean isBeastCultivator() {
        return true;
    }

    @Override
    public long currentQi() {
        return getCurrentQi();
    }

    @Override
    public long maxQi() {
        return getMaxQi();
    }

    @Override
    public Component realmDisplayName() {
        return BeastProgressionRules.beastDisplayName(getRealm());
    }

    @Override
    public int detailBodyAttack() {
        return beastAttackBonus();
    }

    @Override
    public int[] getZhenyuanAttrs() {
        return BeastZhenyuanRules.parseCsv(
                this.f_19804_.m_135370_(DATA_ZHENYUAN_CSV));
    }

    @Override
    public long getNaturalQiRecoveryPerSecond() {
        return BeastQiRecoveryRules.perSecond(this);
    }

    /**
     * On the client it reports success while alive. On the server it refuses while the mob has a
     * target, an active attack or a movement lock, and sends a busy message and sound. Otherwise
     * it opens the shared cultivator menu, writing this entity's id into the open-screen buffer.
     */
    @Override
    @NotNull
    public InteractionResult m_6071_(@NotNull Player player, @NotNull InteractionHand hand) {
        if (this.m_9236_().f_46443_) {
            return this.m_6084_() ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        if (!this.m_6084_()) {
            return InteractionResult.PASS;
        }
        if (this.m_5448_() != null || this.combat.hasActiveAttack() || this.combat.isMovementLocked()) {
            player.m_5661_(Component.m_237115_
                    ("message.teldavo_cultivation.xuanting_suanni.busy"), true);
            this.m_5496_(SoundEvents.f_12363_, 0.6F, 1.1F);
            return InteractionResult.CONSUME;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider(
                    (id, inv, p) -> new WanderingCultivatorMenu(id, inv, this),
                    this.m_5446_()), buf -> buf.m_130130_(this.m_19879_()));
            // 菜单打开后立即推送一次战利品预览。
            if (serverPlayer.f_36096_ instanceof WanderingCultivatorMenu menu
                    && menu.getEntityId() == this.m_19879_()) {
                BeastLootPreview.sendTo(
                        this, serverPlayer, menu.f_38840_);
            }
        }
        return InteractionResult.m_19078_(false);
    }

    void setPrimaryTrack(AnimationTrack track) {
        setPrimaryTrack(track, 0);
    }

    /**
     * A null track falls back to IDLE. The sequence is raised even when the same track is set
     * again, so clients restart it.
     */
    void setPrimaryTrack(AnimationTrack track, int elapsedTicks) {
        if (this.m_9236_().f_46443_) {
            return;
        }
        AnimationTrack safeTrack = track == null ? AnimationTrack.IDLE : track;
        this.f_19804_.m_135381_(DATA_PRIMARY_TRACK, safeTrack.networkId());
        this.f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE,
                this.f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE) + 1);
        // 起始游戏时间扣除已播放的刻数。
        long startGameTime = Math.max(0L, this.m_9236_().m_46467_() - Math.max(0, elapsedTicks));
        this.f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME, startGameTime);
    }

    public Vec3 mouthPosition() {
        // 口部施法原点。
        return BeastCastGeometry.castOrigin(this, null);
    }

    public boolean beginDivineArt(Spell spell) {
        return this.combat.beginDivineArt(spell);
    }

    // 玉甲剩余冷却刻数。
    public int jadeArmorCooldownTicks() {
        return this.combat.jadeArmorCooldown();
    }

    public int divineArtBoltsFiredForGameTest() {
        XuantingDivineArts.Session session = this.combat.channelSession();
        return session == null ? -1 : session.boltsFired();
    }

    public boolean hasDivineArtSessionForGameTest() {
        return this.combat.channelSession() != null;
    }

    /**
     * Server only. Remaining ticks are clamped to 0–600 before syncing.
     */
    public void syncJadeArmor(boolean active, int remainingTicks) {
        if (this.m_9236_().f_46443_) {
            return;
        }

        this.f_19804_.m_135381_(DATA_JADE_ARMOR, active);
        this.f_19804_.m_135381_(DATA_JADE_ARMOR_TICKS,
                Mth.m_14045_(remainingTicks, 0, JADE_ARMOR_DURATION_TICKS));
    }

    // 停止寻路与移动；在空中时保留当前速度。
    void lockMovement() {
        // Stops the current path and zeroes the movement speed. Horizontal velocity is cleared
        // only on the ground, matching the travel override.
        this.m_21573_().m_26573_();
        this.m_6858_(false);
        this.m_7910_(0.0F);
        if (!this.combat.isAirborne()) {
            this.m_20256_(Vec3.f_82478_);
        }
    }

    @Override
    public boolean isMovementLocked() {
        return this.combat.isMovementLocked();
    }

    public boolean movementLockedForGameTest() {
        return this.isMovementLocked();
    }

    boolean tryBeginAttack(AnimationTrack track, LivingEntity target) {
        return this.combat.beginAttack(track, target);
    }

    public boolean beginChannel(AnimationTrack track) {
        return this.combat.beginChannel(track);
    }

    /**
     * 64 squared, 4096, for comparing against squared distances without a square root.
     */
    static double maxRetaliationDistanceSqr() {
        return MAX_RETALIATION_DISTANCE * MAX_RETALIATION_DISTANCE;
    }

    public AnimationState animationState(AnimationTrack track) {
        return this.animations.state(track);
    }

    public AnimationTrack primaryAnimationTrack() {
        return AnimationTrack.fromNetworkId(this.f_19804_.m_135370_(DATA_PRIMARY_TRACK));
    }

    public int primaryAnimationSequence() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE));
    }

    public long primaryAnimationStartGameTime() {
        return Math.max(0L, this.f_19804_.m_135370_(DATA_PRIMARY_START_GAME_TIME));
    }

    @Override
    public AnimationState animationStateForNetworkId(int networkId) {
        return this.animations.state(AnimationTrack.fromNetworkId(networkId));
    }

    @Override
    public int animationTrackNetworkId() {
        return primaryAnimationTrack().networkId();
    }

    @Override
    public int animationSequence() {
        return primaryAnimationSequence();
    }

    @Override
    public long animationStartGameTime() {
        return primaryAnimationStartGameTime();
    }

    @Override
    public Entity animationOwner() {
        return this;
    }

    @Override
    public boolean tryTriggerJadeArmor(DamageSource source) {
        return XuantingDivineArts.tryTriggerJadeArmor(this, source);
    }

    @Override
    public float jadeArmorRiderCap() {
        return XuantingDivineArts.jadeArmorRiderCap(this);
    }

    @Override
    public boolean isJadeArmorActive() {
        return this.f_19804_.m_135370_(DATA_JADE_ARMOR);
    }

    public int jadeArmorTicksRemaining() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_JADE_ARMOR_TICKS));
    }

    /**
     * Works back from remaining ticks to the client tick at which the armour began. At client tick
     * 5000 with 450 ticks left, 600 − 450 = 150 have passed, so it returns 4850. Remaining is
     * clamped to 0–600 first.
     */
    public static int jadeArmorAnimationStartTickForRemaining(int clientTickCount, int remainingTicks) {
        int safeRemainingTicks = Mth.m_14045_(
                remainingTicks, 0, JADE_ARMOR_DURATION_TICKS);
        return clientTickCount - (JADE_ARMOR_DURATION_TICKS - safeRemainingTicks);
    }

    public boolean innateRealmInitialized() {
        return this.innateRealmInitialized;
    }

    public boolean hasActiveAttack() {
        return this.combat.hasActiveAttack();
    }

    public int activeAttackTicks() {
        return this.combat.activeAttackTicks();
    }

    public int rivingPeakCooldown() {
        return this.combat.rivingPeakCooldown();
    }

    public int pounceCooldown() {
        return this.combat.pounceCooldown();
    }

    XuantingSuanniCombatController combat() {
        return this.combat;
    }

    public boolean beginAttackForGameTest(AnimationTrack track, LivingEntity target) {
        return this.combat.beginAttack(track, target);
    }

    /**
     * Each track has a network id, a length in ticks, a looping flag and an overlay flag.
     * JADE_ARMOR is the only overlay track, and its length follows JADE_ARMOR_DURATION_TICKS.
     */
    public enum AnimationTrack {
        IDLE(0, 80, true, false),
        WALK(1, 24, true, false),
        RUN(2, 14, true, false),
        ROAR(3, 56, false, false),
        RIVING_PEAK(4, 26, false, false),
        THUNDER_CALL(5, 60, false, false),
        POUNCE(6, 44, false, false),
        DEATH(7, 40, false, false),
        JADE_ARMOR(8, JADE_ARMOR_DURATION_TICKS, true, true);

        private final byte networkId;
        private final int durationTicks;
        private final boolean looping;
        private final boolean overlay;

        AnimationTrack(int networkId, int durationTicks, boolean looping, boolean overlay) {
            this.networkId = (byte) networkId;
            this.durationTicks = durationTicks;
            this.looping = looping;
            this.overlay = overlay;
        }

        public byte networkId() {
            return this.networkId;
        }

        public int durationTicks() {
            return this.durationTicks;
        }

        public boolean looping() {
            return this.looping;
        }

        public boolean overlay() {
            return this.overlay;
        }

        /**
         * Both sides are compared as bytes, so an id of 264 wraps to 8 and returns JADE_ARMOR. Any
         * id that matches no track returns IDLE.
         */
        public static AnimationTrack fromNetworkId(int networkId) {
            for (AnimationTrack track : values()) {
                if (track.networkId == (byte) networkId) {
                    return track;
                }
            }
            return IDLE;
        }
    }
}
