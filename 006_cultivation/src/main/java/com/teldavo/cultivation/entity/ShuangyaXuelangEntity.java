/*
 * Runs a pack-living beast that cultivates through realms, holds qi and fights, split between
 * server logic and client animation. Cultivation state lives in BeastCapability and is copied by
 * syncCultivationMirror into synced data fields (realm, sub-stage, qi, zhenyuan, spell and
 * technique CSVs), which the getters and the NBT save read back. PackSpawnData is shared across
 * one group spawn so members get a common pack id and leader and a role set by spawn order. Each
 * server tick applies realm initialisation, then the combat controller, guardian state and frost
 * speed, and every 20 ticks rolls gender and runs the mirror with qi recovery. Animation state
 * travels as a track id, a sequence counter and a start game time, and time stasis shifts that
 * start time so playback resumes where it froze.
 */
package com.teldavo.cultivation.entity;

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
import com.teldavo.cultivation.cultivation.tower.TowerEnemyRules;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.event.BeastCultivationHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.registry.ModEntities;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Delegates attack timing to ShuangyaXuelangCombatController, client playback to
 * ShuangyaXuelangAnimationController and guarding to ShuangyaXuelangAi.GuardianState; this class
 * owns the synced state those helpers read and write.
 */
public class ShuangyaXuelangEntity extends Animal implements BeastCombatant, TimeAccelerated, BeastAnimationSource {
    public static final float HITBOX_WIDTH = 1.1f;
    public static final float HITBOX_HEIGHT = 1.35f;
    public static final int REST_IDLE_THRESHOLD_TICKS = 200;

    /**
     * Squared by maxRetaliationDistanceSqr, giving 24 * 24 = 576, so callers compare it with
     * squared distances.
     */
    private static final double MAX_RETALIATION_DISTANCE = 24.0D;

    private static final String NBT_INNATE_REALM_INITIALIZED = "InnateBeastRealmInitialized";
    private static final String NBT_ANIMATION_SEQUENCE = "AnimationSequence";
    /**
     * The track holds an AnimationTrack networkId; setPrimaryTrack bumps the sequence on every
     * call so a restart of the same track is still seen, and the start game time lets playback
     * work out how far into the track it is.
     */
    private static final EntityDataAccessor<Byte> DATA_PRIMARY_TRACK =
            SynchedEntityData.m_135353_(ShuangyaXuelangEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_SEQUENCE =
            SynchedEntityData.m_135353_(ShuangyaXuelangEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> DATA_PRIMARY_START_GAME_TIME =
            SynchedEntityData.m_135353_(ShuangyaXuelangEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Realm and sub-stage are stored as enum ordinals; getRealm, getSubStage and the NBT load
     * clamp them into range before use.
     */
    private static final EntityDataAccessor<Integer> DATA_REALM_ORD =
            SynchedEntityData.m_135353_(ShuangyaXuelangEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SUB_STAGE_ORD =
            SynchedEntityData.m_135353_(ShuangyaXuelangEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Current qi is kept within 0..getMaxQi by syncCultivationMirror and the consume, drain and
     * restore methods; max qi is the native capacity before InfernoWorld.capacity adjusts it.
     */
    private static final EntityDataAccessor<Integer> DATA_CURRENT_QI =
            SynchedEntityData.m_135353_(ShuangyaXuelangEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_MAX_QI =
            SynchedEntityData.m_135353_(ShuangyaXuelangEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_GENDER_MALE =
            SynchedEntityData.m_135353_(ShuangyaXuelangEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Comma-joined id lists; an empty string means no ids, and getSpellIds and getTechniqueIds
     * treat it that way.
     */
    private static final EntityDataAccessor<String> DATA_SPELL_IDS_CSV =
            SynchedEntityData.m_135353_(ShuangyaXuelangEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_TECHNIQUE_IDS_CSV =
            SynchedEntityData.m_135353_(ShuangyaXuelangEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_ZHENYUAN_CSV =
            SynchedEntityData.m_135353_(ShuangyaXuelangEntity.class, EntityDataSerializers.f_135030_);

    private static final String NBT_BEAST_CURRENT_QI = "BeastCurrentQi";
    private static final String NBT_BEAST_REALM_ORD = "BeastRealmOrd";
    private static final String NBT_BEAST_SUB_STAGE_ORD = "BeastSubStageOrd";
    private static final String NBT_BEAST_ZHENYUAN_CSV = "BeastZhenyuanCsv";
    private static final String NBT_BEAST_GENDER_ROLLED = "BeastGenderRolled";
    private static final String NBT_BEAST_GENDER_MALE = "BeastGenderMale";
    /**
     * nameUUIDFromBytes gives the same UUID for the same string on every run, so
     * applyBeastTechniqueModifiers can find and replace its own modifier after a reload.
     */
    private static final UUID BEAST_TECHNIQUE_HP_UUID = UUID.nameUUIDFromBytes("teldavo.beast.technique.hp".getBytes());
    private static final UUID BEAST_TECHNIQUE_SPEED_UUID = UUID.nameUUIDFromBytes("teldavo.beast.technique.speed".getBytes());

    private final ShuangyaXuelangAnimationController animations = new ShuangyaXuelangAnimationController(this);
    private final ShuangyaXuelangCombatController combat = new ShuangyaXuelangCombatController(this);

    public static final float JUVENILE_SCALE = 0.55f;
    public static final int JUVENILE_AGE_TICKS = -24000;
    public static final double PACK_ALERT_RADIUS = 24.0D;
    /**
     * Shared with BloodlineGiftRules, which adds the terrain speed modifier under this UUID;
     * m_6667_ removes it by the same UUID on death.
     */
    public static final UUID FROST_SPEED_UUID = BloodlineGiftRules.FROST_SPEED_UUID;
    public static final double FROST_SPEED_BONUS = 0.15D;
    private static final EntityDataAccessor<Boolean> DATA_GUARDING =
            SynchedEntityData.m_135353_(ShuangyaXuelangEntity.class, EntityDataSerializers.f_135035_);
    private final ShuangyaXuelangAi.GuardianState guardian = new ShuangyaXuelangAi.GuardianState(this);

    /**
     * Set once the adult realm step has run, so applyAdultRealmOnce acts at most once per entity;
     * saved under AdultRealmApplied.
     */
    private boolean adultRealmApplied;
    /**
     * True only while super.m_7378_ runs, so age hooks and realm initialisation triggered mid-load
     * don't act on half-restored state.
     */
    private boolean readingSave;
    @Nullable private UUID packId;
    @Nullable private UUID packLeaderUuid;
    private boolean innateRealmInitialized;
    private boolean genderRolled;
    /**
     * Game time at which time stasis began, or -1 when not frozen.
     */
    private long stasisStartedAt = -1L;
    /**
     * Null at start so the first refreshKnowledge always computes the bonus and applies modifiers,
     * even when the technique CSV is empty.
     */
    private String cachedTechniqueCsv = null;
    private Technique.Bonus cachedBeastBonus = Technique.Bonus.NONE;
    private boolean pendingRogueSubstitution;

    public ShuangyaXuelangEntity(EntityType<? extends ShuangyaXuelangEntity> type, Level level) {
        super(type, level);
        this.m_21441_(BlockPathTypes.POWDER_SNOW, 0.0F);
        this.m_21441_(BlockPathTypes.DANGER_POWDER_SNOW, 0.0F);
        this.m_274367_(1.0F);
    }

    /**
     * Adult values that match the adult branch of applyAgeBaseAttributes (40, 7, 0.32), so a new
     * entity starts with adult stats until that method runs for a juvenile.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0D)
                .m_22268_(Attributes.f_22281_, 7.0D)
                .m_22268_(Attributes.f_22279_, 0.32D)
                .m_22268_(Attributes.f_22278_, 0.20D)
                .m_22268_(Attributes.f_22277_, 32.0D);
    }

    public int m_5792_() {
        return 5;
    }

    protected boolean m_6125_() {
        return true;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_PRIMARY_TRACK, AnimationTrack.IDLE.networkId());
        this.f_19804_.m_135372_(DATA_PRIMARY_SEQUENCE, 0);
        this.f_19804_.m_135372_(DATA_PRIMARY_START_GAME_TIME, 0L);
        this.f_19804_.m_135372_(DATA_GUARDING, false);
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
        // Registered at priority -1, ahead of the goals ShuangyaXuelangAi adds.
        this.f_21345_.m_25352_(-1, new NativeBeastHumanoidGoal(this));
        ShuangyaXuelangAi.registerGoals(this, this.f_21345_, this.f_21346_);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        return new ResidentGroundPathNavigation(this, level);
    }

    @Override
    public boolean m_142582_(Entity target) {
        // Rejects targets that are null, in another level or where m_213877_ holds, before any
        // distance or chunk work.
        if (target == null || target.m_9236_() != this.m_9236_() || target.m_213877_()) return false;
        // Squared limit of 128 blocks, 16384, so no square root is taken.
        if (this.m_20280_(target) > 128.0 * 128.0) return false;
        if (this.m_9236_() instanceof ServerLevel server) {
            BlockPos from = this.m_20183_();
            BlockPos to = target.m_20183_();
            // Walks every chunk column in the rectangle spanned by both block positions (block
            // coordinate shifted right by 4); from x=5 to x=40 that is chunk x 0 through 2. One
            // non-resident chunk fails the check before super runs.
            for (int x = Math.min(from.m_123341_(), to.m_123341_()) >> 4; x <= Math.max(from.m_123341_(), to.m_123341_()) >> 4; x++)
                for (int z = Math.min(from.m_123343_(), to.m_123343_()) >> 4; z <= Math.max(from.m_123343_(), to.m_123343_()) >> 4; z++)
                    if (!ChunkResidency.isResident(server, x, z)) return false;
        }
        return super.m_142582_(target);
    }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
                                  @NotNull MobSpawnType reason, @Nullable SpawnGroupData spawnData,
                                  @Nullable CompoundTag dataTag) {
        // Reuses a PackSpawnData passed in by the spawner so a group shares one pack, otherwise
        // starts a new one; passing group to super keeps it as the group data that is returned.
        NaturalSedimentation.mark(this, reason);
        PackSpawnData group = spawnData instanceof PackSpawnData pack ? pack : new PackSpawnData();
        super.m_6518_(level, difficulty, reason, group, dataTag);
        // Spawn order sets the role: members 0 (the first) and 1 spawn with age 0, and the third
        // and later spawn at JUVENILE_AGE_TICKS.
        this.m_146762_(group.members < 2 ? 0 : JUVENILE_AGE_TICKS);
        if (group.leaderUuid == null) group.leaderUuid = this.m_20148_();
        this.packId = group.packId;
        this.packLeaderUuid = group.leaderUuid;
        // First member is always male, second always female (members is 1, so both tests fail),
        // later members roll randomly.
        this.f_19804_.m_135381_(DATA_GENDER_MALE, group.members == 0 || (group.members > 1 && this.m_217043_().m_188499_()));
        this.genderRolled = true;
        // Only the first member of a group can be flagged for rogue substitution, and only for
        // spawn reasons BeastRogueSubstitutionRules accepts.
        this.pendingRogueSubstitution = group.members == 0 && BeastRogueSubstitutionRules.isSubstitutableSpawn(reason);
        // Incremented after use, so the next member in the group sees the count of those already
        // spawned.
        group.members++;
        initializeInnateRealmIfPossible();
        return group;
    }

    @Override public boolean pendingNaturalSpawnSubstitution() { return pendingRogueSubstitution; }
    @Override public void clearPendingNaturalSpawnSubstitution() { pendingRogueSubstitution = false; }

    private void rollGenderIfNeeded() {
        // For entities that never went through m_6518_ or loaded without a rolled gender; the
        // server rolls once and the flag stops re-rolls.
        if (this.m_9236_().f_46443_ || this.genderRolled) return;
        this.f_19804_.m_135381_(DATA_GENDER_MALE, this.m_217043_().m_188499_());
        this.genderRolled = true;
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        // Server only: gives loners a pack, runs the realm step if spawn did not, then fills
        // synced fields without qi recovery so clients see current values at once.
        if (!this.m_9236_().f_46443_) {
            ensurePackIdentity();
            initializeInnateRealmIfPossible();
            syncCultivationMirror(false);
            updateFrostTerrainBonus();
        }
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        // Drops the spell caster's per-entity state, keyed by UUID, when the entity leaves the
        // world.
        if (!this.m_9236_().f_46443_) BeastSpellCaster.forget(this.m_20148_());
    }

    public static boolean checkShuangyaXuelangSpawnRules(EntityType<ShuangyaXuelangEntity> type, LevelAccessor level,
                                                         MobSpawnType reason, BlockPos pos, RandomSource random) {
        return ShuangyaXuelangSpawnRules.check(type, level, reason, pos, random);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // When f_46443_ is set only the client animation tick runs, through DistExecutor on
        // Dist.CLIENT; all server logic below is skipped.
        if (this.m_9236_().f_46443_) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAnimationTick.tick(this));
            return;
        }
        // While stopped, records the first frozen tick and skips all server logic, so combat,
        // cultivation and qi recovery pause too.
        if (TimeStasisHandler.isEntityStopped(this)) {
            if (this.stasisStartedAt < 0L) this.stasisStartedAt = this.m_9236_().m_46467_();
            return;
        }
        // On resume, pushes the animation start time forward by the paused span: stopped at 1000
        // and resumed at 1060, the start moves 60 ticks later, so playback continues from where it
        // froze.
        if (this.stasisStartedAt >= 0L) {
            long paused = Math.max(0L, this.m_9236_().m_46467_() - this.stasisStartedAt);
            this.f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME, primaryAnimationStartGameTime() + paused);
            this.stasisStartedAt = -1L;
        }
        initializeInnateRealmIfPossible();
        // A juvenile that has grown up gets its adult realm step here as well, in case m_30232_
        // did not trigger it.
        if (!this.m_6162_() && !this.adultRealmApplied) applyAdultRealmOnce();
        // Self-rescue is tried every 5 ticks; the mirror with qi recovery runs every 20 ticks, so
        // recovery is applied once per second of game time.
        if (this.f_19797_ % 5 == 0) BeastSpellCaster.trySelfRescue(this);
        combat.tickServer();
        guardian.tick();
        updateFrostTerrainBonus();
        if (this.f_19797_ % 20 == 0) {
            rollGenderIfNeeded();
            syncCultivationMirror(true);
        }
    }

    /** Mirrors BeastCapability into the synced data fields. */
    private void syncCultivationMirror(boolean recoverQi) {
        BeastCapability.get(this).ifPresent(data -> {
            Realm realm = data.getRealm();
            // Sub-stage comes from accumulated qi inside the current realm rather than from a
            // stored value.
            SubStage subStage = BeastProgressionRules.subStageFor(realm, data.getQiAccumulated());
            Realm previousRealm = getRealm();
            SubStage previousSub = getSubStage();
            // The previous realm, sub-stage and realm ordinal are read before the writes below;
            // moving these reads after the writes would make every change look like no change.
            boolean realmChanged = realm.ordinal() != this.f_19804_.m_135370_(DATA_REALM_ORD);
            boolean stageChanged = realmChanged || subStage != previousSub;
            this.f_19804_.m_135381_(DATA_REALM_ORD, realm.ordinal());
            this.f_19804_.m_135381_(DATA_SUB_STAGE_ORD, subStage.ordinal());
            int[] zhenyuan = getZhenyuanAttrs();
            // A non-mortal beast with all-zero zhenyuan gets an initial roll; otherwise zhenyuan
            // is only moved by transition when realm or sub-stage changed, so it is not rerolled
            // on each sync.
            if (realm != Realm.MORTAL && BeastZhenyuanRules.sum(zhenyuan) == 0) {
                zhenyuan = BeastZhenyuanRules.initial(realm, subStage, this.m_217043_());
                this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            } else if (stageChanged) {
                zhenyuan = BeastZhenyuanRules.transition(
                        zhenyuan, previousRealm, previousSub, realm, subStage, this.m_217043_());
                this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            }
            // Lineage and realm adjust the stored zhenyuan; the effects and max qi use this
            // effective set, while the CSV keeps the raw values.
            int[] effectiveZhenyuan = BeastZhenyuanRules.effective(this, zhenyuan, beastLineage(), realm);
            BeastZhenyuanEffects.apply(this, effectiveZhenyuan);
            // A realm change heals to the new maximum health when m_6084_ holds and m_21224_ does
            // not.
            if (realmChanged && this.m_6084_() && !this.m_21224_()) {
                this.m_21153_(this.m_21233_());
            }
            this.f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(effectiveZhenyuan));
            int maxQi = getMaxQi();
            int current = this.f_19804_.m_135370_(DATA_CURRENT_QI);
            // A realm change refills qi to the new maximum; otherwise recovery adds perSecond once
            // per call, e.g. max 100, current 95, perSecond 10 gives 100.
            if (realmChanged) {
                current = maxQi;
            } else if (recoverQi && !BeastQiRecoveryRules.suppressed(this)) {
                current = (int) Math.min(maxQi, current + BeastQiRecoveryRules.perSecond(this));
            }
            // Clamp covers a max that fell below current (lost capacity) as well as negative
            // values.
            this.f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, Math.min(maxQi, current)));
            refreshKnowledge(realm);
        });
    }

    @Override
    public void advanceAcceleratedTicks(int extraTicks) {
        // Server only, positive tick counts, and not for entities that are removed, where m_6084_
        // fails or time is stopped.
        if (!(this.m_9236_() instanceof ServerLevel) || extraTicks <= 0
                || !this.m_6084_() || this.m_213877_()
                || TimeStasisHandler.isEntityStopped(this)) return;
        // Caps one call at 99 extra ticks: a request for 250 advances cultivation by 99.
        int bounded = Math.min(99, extraTicks);
        TimeAccelerated cultivation = BeastCultivationHandler.acceleratedProgress(this);
        if (cultivation != null) cultivation.advanceAcceleratedTicks(bounded);
        // The mirror and qi restore only run when the entity's own tick count is a multiple of 20,
        // matching the normal once-per-second cadence.
        if (this.f_19797_ % 20 != 0) return;
        // Passing false avoids adding a second round of recovery on top of the scaled restore
        // below.
        syncCultivationMirror(false);
        if (BeastQiRecoveryRules.suppressed(this)) return;
        long recovery = BeastQiRecoveryRules.perSecond(this);
        // Guards the multiply against long overflow; with perSecond 5 and 99 ticks it restores
        // 495, which restoreQi then caps at the missing qi.
        long total = recovery > Long.MAX_VALUE / bounded ? Long.MAX_VALUE : recovery * bounded;
        this.restoreQi((int) Math.min(Integer.MAX_VALUE, total));
    }

    /**
     * Kept in its own nested class and reached only through DistExecutor on Dist.CLIENT, since
     * TimeStasisClientEffects is a client type.
     */
    private static final class ClientAnimationTick {
        private static void tick(ShuangyaXuelangEntity wolf) {
            // A visually frozen entity keeps its animation states where they are.
            if (!TimeStasisClientEffects.isEntityVisuallyFrozen(wolf)) wolf.animations.tickClient();
        }
    }

    private void refreshKnowledge(Realm realm) {
        String spellCsv = String.join(",",
                BeastKnowledgeRules.spellIdsFor(beastLineage(), realm));
        // Synced strings are written only when changed, so steady state sends no updates.
        if (!spellCsv.equals(this.f_19804_.m_135370_(DATA_SPELL_IDS_CSV))) {
            this.f_19804_.m_135381_(DATA_SPELL_IDS_CSV, spellCsv);
        }
        // Seeded with the low bits of this entity's UUID, so each beast gets the same technique
        // list every time for a given realm and lineage.
        List<Technique> techniques = BeastKnowledgeRules.techniquesFor(realm, this.m_20148_().getLeastSignificantBits(), beastLineage());
        List<String> techniqueIds = new ArrayList<>();
        for (Technique t : techniques) techniqueIds.add(t.id());
        String techniqueCsv = String.join(",", techniqueIds);
        if (!techniqueCsv.equals(this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV))) {
            this.f_19804_.m_135381_(DATA_TECHNIQUE_IDS_CSV, techniqueCsv);
        }
        // Cache aggregated bonus whenever techniques change so body defense and attack bonus
        // queries do not re-iterate techniques or re-apply attribute modifiers on every tick.
        if (!techniqueCsv.equals(cachedTechniqueCsv)) {
            cachedTechniqueCsv = techniqueCsv;
            cachedBeastBonus = TechniqueStackingRules.aggregate(techniques);
            applyBeastTechniqueModifiers(cachedBeastBonus);
        }
    }

    /**
     * Each of health and speed holds at most one modifier under its fixed UUID; the modifier is
     * replaced only when its value differs by at least 1e-9, and removed without replacement when
     * the new value is 0.
     */
    private void applyBeastTechniqueModifiers(Technique.Bonus bonus) {
        AttributeInstance hp = this.m_21051_(Attributes.f_22276_);
        if (hp != null) {
            AttributeModifier existing = hp.m_22111_(BEAST_TECHNIQUE_HP_UUID);
            // Negative bonuses are clamped to 0, so techniques can raise these attributes but
            // never lower them.
            double value = Math.max(0, bonus.maxHp);
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1.0E-9) {
                if (existing != null) hp.m_22120_(BEAST_TECHNIQUE_HP_UUID);
                if (value != 0.0D) {
                    hp.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_HP_UUID,
                            "teldavo_beast_technique_hp", value, AttributeModifier.Operation.ADDITION));
                }
            }
        }
        AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            AttributeModifier existing = speed.m_22111_(BEAST_TECHNIQUE_SPEED_UUID);
            double value = Math.max(0.0D, bonus.moveSpeed);
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1.0E-9) {
                if (existing != null) speed.m_22120_(BEAST_TECHNIQUE_SPEED_UUID);
                if (value != 0.0D) {
                    // MULTIPLY_TOTAL scales the final speed by 1 + value: a moveSpeed bonus of 0.1
                    // makes speed 1.1 times the total.
                    speed.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_SPEED_UUID,
                            "teldavo_beast_technique_speed", value, AttributeModifier.Operation.MULTIPLY_TOTAL));
                }
            }
        }
    }

    public void configureTowerEcho(Realm realm, SubStage stage) {
        // Setting both realm flags first keeps the innate and adult realm steps from overwriting
        // the tower profile later.
        TowerEnemyRules.initializeProfile(this, realm, stage);
        this.innateRealmInitialized = true;
        this.adultRealmApplied = true;
        // Forced to age 0 so a tower copy always fights with adult base stats, then fully healed
        // and refilled with qi after the mirror sets the new maxima.
        this.m_146762_(0);
        applyAgeBaseAttributes();
        syncCultivationMirror(false);
        this.m_21153_(this.m_21233_());
        this.restoreQi(this.getMaxQi());
    }

    private void initializeInnateRealmIfPossible() {
        // Skipped on the client, once done, and during NBT load, where the saved flag decides
        // instead.
        if (this.m_9236_().f_46443_ || this.innateRealmInitialized || readingSave) return;
        BeastCapability.get(this).ifPresent(data -> {
            applyAgeBaseAttributes();
            // Juveniles start at QI_REFINING, adults at GOLDEN_CORE; a beast already at or above
            // the target is left alone.
            Realm desired = this.m_6162_() ? Realm.QI_REFINING : Realm.GOLDEN_CORE;
            Realm before = data.getRealm();
            if (before.ordinal() < desired.ordinal()) {
                // Adds only the qi missing to reach advanceCost(desired), never a negative amount,
                // then calls advance once: with 300 accumulated and a cost of 1000 it adds 700.
                data.addQi(Math.max(0L,
                        BeastProgressionRules.advanceCost(desired) - data.getQiAccumulated()));
                data.advance();
            }
            this.innateRealmInitialized = true;
            // A juvenile leaves this false so applyAdultRealmOnce raises it to GOLDEN_CORE once it
            // grows up.
            this.adultRealmApplied = !this.m_6162_();
            BeastCultivationHandler.applyRealmAttributes(this, data.getRealm());
            syncCultivationMirror(false);
            if (data.getRealm() != before && this.m_6084_() && !this.m_21224_())
                this.m_21153_(this.m_21233_());
        });
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // Non-finite or non-positive damage and sources for which m_6673_ holds are refused before
        // super sees them.
        if (!Float.isFinite(amount) || amount <= 0.0F || this.m_6673_(source)) return false;
        boolean accepted = super.m_6469_(source, amount);
        if (accepted && !this.m_9236_().f_46443_) {
            // Sources tagged DamageTypeTags.f_268718_ cause no threat response; other living
            // attackers alert this beast and its pack.
            if (!source.m_269533_(DamageTypeTags.f_268718_)
                    && source.m_7639_() instanceof LivingEntity attacker) respondToThreat(attacker);
            if (this.m_6084_()) combat.playHurt();
        }
        return accepted;
    }

    @Override
    public void m_6667_(@NotNull DamageSource source) {
        // Comparing f_20890_ before and after super makes the cleanup run only on the transition,
        // so a repeated call does not run onDeath twice.
        boolean wasDead = this.f_20890_;
        super.m_6667_(source);
        if (!this.m_9236_().f_46443_ && !wasDead && this.f_20890_) {
            AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
            if (speed != null) speed.m_22120_(FROST_SPEED_UUID);
            combat.onDeath();
        }
    }

    @Override
    protected void m_6153_() {
        // After 24 ticks, the length of AnimationTrack.DEATH, the server sends entity event 60 and
        // removes the entity as KILLED.
        ++this.f_20919_;
        if (this.f_20919_ >= 24 && !this.m_9236_().f_46443_ && !this.m_213877_()) {
            this.m_9236_().m_7605_(this, (byte) 60);
            this.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public void m_7023_(@NotNull Vec3 input) {
        // On the server a lunge moves the body itself, so the normal movement step is skipped
        // entirely; a movement lock only zeroes the input.
        if (!this.m_9236_().f_46443_ && combat.controlsLungeMotion()) return;
        if (isMovementLocked()) input = Vec3.f_82478_;
        super.m_7023_(input);
    }

    @Nullable @Override protected SoundEvent m_7515_() { return SoundEvents.f_12617_; }
    @Nullable @Override protected SoundEvent m_7975_(@NotNull DamageSource source) { return SoundEvents.f_12621_; }
    @Nullable @Override protected SoundEvent m_5592_() { return SoundEvents.f_12618_; }
    @Override protected void m_7355_(@NotNull BlockPos pos, @NotNull BlockState state) {
        m_5496_(SoundEvents.f_12624_, 0.22F, 0.72F);
    }

    public boolean m_6094_() {
        return this.m_6084_();
    }

    @Override public boolean m_6898_(@NotNull ItemStack stack) {
        return stack.m_150930_(Items.f_42658_) || stack.m_150930_(Items.f_42579_) || stack.m_150930_(Items.f_42697_);
    }

    @Override
    public boolean m_7848_(@NotNull Animal other) {
        // Needs two different entities of this class, neither juvenile (m_6162_), both with
        // m_27593_.
        return other != this && other instanceof ShuangyaXuelangEntity wolf
                && !this.m_6162_() && !wolf.m_6162_() && this.m_27593_() && wolf.m_27593_();
    }

    @Nullable @Override
    public AgeableMob m_142606_(@NotNull ServerLevel level, @NotNull AgeableMob parent) {
        ShuangyaXuelangEntity child = ModEntities.SHUANGYA_XUELANG.get().m_20615_(level);
        if (child != null) {
            // Makes sure the parent has a pack so the child never inherits a null pack id or
            // leader.
            ensurePackIdentity();
            child.m_146762_(JUVENILE_AGE_TICKS);
            child.setPackIdentity(packId, packLeaderUuid);
        }
        return child;
    }

    /**
     * Juveniles render and size at 0.55 of adult scale, and eye height follows: 1.15 * 0.55 =
     * 0.6325 for a juvenile.
     */
    @Override public float m_6134_() {
        return this.m_6162_() ? JUVENILE_SCALE : 1.0f;
    }
    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        return 1.15F * this.m_6134_();
    }
    /**
     * One instance is passed to every member of a spawn group; packId is fixed per group,
     * leaderUuid is the first member's UUID, members counts those already spawned.
     */
    public static final class PackSpawnData extends AgeableMobGroupData {
        private final UUID packId = UUID.randomUUID();
        @Nullable private UUID leaderUuid;
        private int members;

        public PackSpawnData() {
            super(false);
        }
    }

    @Override
    protected void m_30232_() {
        super.m_30232_();
        // Only acts after the innate realm step and outside NBT load; a beast that has become
        // adult also gets its realm raised.
        if (!this.m_9236_().f_46443_ && !this.readingSave && this.innateRealmInitialized) {
            applyAgeBaseAttributes();
            if (!this.m_6162_()) applyAdultRealmOnce();
        }
    }

    private void applyAgeBaseAttributes() {
        // Base values only, so technique and realm modifiers stay on top: juvenile health,
        // f_22281_ and speed are 12, 2 and 0.30, adult 40, 7 and 0.32.
        this.m_21051_(Attributes.f_22276_).m_22100_(this.m_6162_() ? 12.0D : 40.0D);
        this.m_21051_(Attributes.f_22281_).m_22100_(this.m_6162_() ? 2.0D : 7.0D);
        this.m_21051_(Attributes.f_22279_).m_22100_(this.m_6162_() ? 0.30D : 0.32D);
        // When the maximum drops, current health is clamped: 30 health under a new maximum of 12
        // becomes 12.
        if (this.m_21223_() > this.m_21233_()) this.m_21153_(this.m_21233_());
    }

    private void applyAdultRealmOnce() {
        // Requires an adult that has had its innate step and isn't loading, and runs once.
        if (this.adultRealmApplied || this.m_6162_() || this.readingSave || !this.innateRealmInitialized) return;
        BeastCapability.get(this).ifPresent(data -> {
            Realm before = data.getRealm();
            // Raises a realm below GOLDEN_CORE the same way the innate step does; a beast already
            // there only gets its attributes refreshed.
            if (before.ordinal() < Realm.GOLDEN_CORE.ordinal()) {
                data.addQi(Math.max(0L,
                        BeastProgressionRules.advanceCost(Realm.GOLDEN_CORE) - data.getQiAccumulated()));
                data.advance();
            }
            this.adultRealmApplied = true;
            applyAgeBaseAttributes();
            BeastCultivationHandler.applyRealmAttributes(this, data.getRealm());
            syncCultivationMirror(false);
            if (data.getRealm() != before && this.m_6084_() && !this.m_21224_())
                this.m_21153_(this.m_21233_());
        });
    }

    @Override public boolean m_142079_() { return false; }

    @Override
    public void m_7601_(BlockState state, Vec3 multiplier) {
        // Skips the super call for Blocks.f_152499_, a block isFrostTerrain also accepts.
        if (!state.m_60713_(Blocks.f_152499_)) super.m_7601_(state, multiplier);
    }

    public static boolean isFrostTerrain(BlockState state) {
        return state.m_204336_(BlockTags.f_144279_) || state.m_204336_(BlockTags.f_13047_)
                || state.m_60713_(Blocks.f_152499_);
    }

    public void updateFrostTerrainBonus() {
        // Server only, run every tick and on joining the world; BloodlineGiftRules adds or removes
        // the 0.15 speed bonus under FROST_SPEED_UUID depending on the terrain underfoot.
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        boolean frost = BloodlineGiftRules.standsOnTerrain(server, this, BloodlineGiftRules::isFrostTerrain);
        BloodlineGiftRules.syncTerrainSpeed(this, FROST_SPEED_UUID, "teldavo_shuangya_frost_speed", FROST_SPEED_BONUS, frost);
    }

    private void respondToThreat(LivingEntity threat) {
        if (!isValidThreat(threat)) return;
        // Juveniles only record the threat through m_6703_; adults also target it.
        if (this.m_6084_()) {
            this.m_6703_(threat);
            if (!this.m_6162_()) this.m_6710_(threat);
        }
        // The box is inflated by 24, then a squared distance check (576) narrows it to a sphere;
        // only adult pack members where m_6084_ holds and that pass m_6779_ for the threat join
        // in, which can include this entity itself.
        for (ShuangyaXuelangEntity member : this.m_9236_().m_6443_(ShuangyaXuelangEntity.class,
                this.m_20191_().m_82400_(PACK_ALERT_RADIUS),
                wolf -> !wolf.m_6162_() && samePack(wolf) && wolf.m_6084_())) {
            if (this.m_20280_(member) <= PACK_ALERT_RADIUS * PACK_ALERT_RADIUS
                    && member.m_6779_(threat)) {
                member.m_6703_(threat);
                member.m_6710_(threat);
            }
        }
    }

    @Override
    public boolean isValidThreat(@Nullable LivingEntity threat) {
        // Rejects itself, null, threats where m_6084_ fails or m_5833_ holds, players where
        // m_7500_ holds, members of its own pack and entities for which m_7307_ holds.
        return threat != null && threat != this && threat.m_6084_() && !threat.m_5833_()
                && (!(threat instanceof Player player) || !player.m_7500_())
                && (!(threat instanceof ShuangyaXuelangEntity wolf) || !samePack(wolf))
                && !m_7307_(threat)
                && m_6779_(threat);
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // Juveniles can never hold a target; any request becomes null.
        super.m_6710_(this.m_6162_() ? null : target);
    }

    private void ensurePackIdentity() {
        // A beast without a pack becomes a pack of one, led by itself.
        if (packId == null) packId = UUID.randomUUID();
        if (packLeaderUuid == null) packLeaderUuid = this.m_20148_();
    }

    @Nullable
    public UUID getPackId() { return packId; }

    @Nullable
    public UUID getPackLeaderUuid() { return packLeaderUuid; }

    public boolean samePack(ShuangyaXuelangEntity other) {
        // A null packId matches only this entity, so two packless beasts are never pack mates.
        return other == this || (packId != null && packId.equals(other.packId));
    }

    public void setPackIdentity(UUID pack, UUID leader) {
        this.packId = pack;
        this.packLeaderUuid = leader;
    }

    /**
     * Network ids run 0 to 9 in declaration order; durations are in ticks, and only IDLE, WALK,
     * RUN and REST loop.
     */
    public enum AnimationTrack {
        IDLE(0, 80, true), WALK(1, 20, true), RUN(2, 12, true),
        REST(3, 60, true), SNIFF(4, 40, false), BITE(5, 12, false),
        LUNGE_BITE(6, 24, false), HOWL(7, 40, false), HURT(8, 8, false),
        DEATH(9, 24, false);

        private final byte networkId;
        private final int durationTicks;
        private final boolean looping;

        AnimationTrack(int id, int duration, boolean loop) {
            this.networkId = (byte) id;
            this.durationTicks = duration;
            this.looping = loop;
        }

        public byte networkId() { return networkId; }
        public int durationTicks() { return durationTicks; }
        public boolean looping() { return looping; }

        public static AnimationTrack fromNetworkId(int id) {
            for (AnimationTrack track : values()) {
                if (track.networkId == id) return track;
            }
            // Unknown ids, e.g. from a bad sync, fall back to IDLE instead of failing.
            return IDLE;
        }
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, @NotNull DamageSource source) {
        // While the combat controller suppresses fall damage, accumulated fall distance is cleared
        // so no damage is stored for later.
        if (combat.suppressesFallDamage()) {
            this.f_19789_ = 0.0F;
            return false;
        }
        return super.m_142535_(fallDistance, multiplier, source);
    }

    public int lungeCooldown() { return combat.lungeCooldown(); }
    @Override
    public boolean canStartHowl() {
        return combat.canBeginHowl();
    }

    @Override
    public void beginHowl() {
        combat.beginHowl();
    }

    @Override
    public boolean isHowling() {
        // Clients read the synced track; the server asks the combat controller, which owns the
        // howl timing.
        return this.m_9236_().f_46443_
                ? primaryAnimationTrack() == AnimationTrack.HOWL
                : combat.isHowling();
    }

    public boolean isGuarding() { return this.f_19804_.m_135370_(DATA_GUARDING); }
    void setGuarding(boolean value) {
        this.f_19804_.m_135381_(DATA_GUARDING, value);
    }
    public boolean adultRealmApplied() { return adultRealmApplied; }
    /**
     * Test hooks that drive the controllers directly, outside the normal tick and its stasis and
     * realm steps.
     */
    public void tickCombatForGameTest() { combat.tickServer(); }
    public void tickGuardingForGameTest() { guardian.tickForGameTest(); }
    public void syncCultivationForGameTest() { syncCultivationMirror(false); }
    public int settledAttackHitsForGameTest() { return combat.settledHits(); }
    public boolean lungeBlockedForGameTest() { return combat.lungeBlocked(); }
    public int guardingTicksForGameTest() { return guardian.dwellTicks(); }

    void setPrimaryTrack(AnimationTrack track) {
        setPrimaryTrack(track, 0);
    }

    /** Starts a track as if it had begun elapsedTicks ago. */
    void setPrimaryTrack(AnimationTrack track, int elapsedTicks) {
        // Server only; clients receive the track through synced data. A null track becomes IDLE.
        if (this.m_9236_().f_46443_) return;
        AnimationTrack safeTrack = track == null ? AnimationTrack.IDLE : track;
        this.f_19804_.m_135381_(DATA_PRIMARY_TRACK, safeTrack.networkId());
        this.f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE, this.f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE) + 1);
        // Backdates the start: at game time 500 with 10 elapsed ticks the start is 490; negative
        // elapsed counts as 0 and the result never goes below 0.
        this.f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME,
                Math.max(0L, this.m_9236_().m_46467_() - Math.max(0, elapsedTicks)));
    }
    void lockMovement() {
        // Stops navigation and clears horizontal motion, keeping only the vertical component so
        // the beast still falls.
        this.m_21573_().m_26573_();
        this.m_6858_(false);
        this.m_7910_(0.0F);
        this.m_20256_(new Vec3(0.0D, this.m_20184_().f_82480_, 0.0D));
    }
    @Override public boolean isMovementLocked() { return combat.isMovementLocked(); }
    void interruptPreyForGuarding() {
        // Cancels the active attack, drops the target and stops navigation before guarding takes
        // over.
        combat.interrupt();
        this.m_6710_(null);
        this.m_21573_().m_26573_();
        this.m_6858_(false);
    }
    boolean tryBeginAttack(AnimationTrack track, LivingEntity target) { return combat.beginAttack(track, target); }
    static double maxRetaliationDistanceSqr() { return MAX_RETALIATION_DISTANCE * MAX_RETALIATION_DISTANCE; }
    public AnimationState animationState(AnimationTrack track) {
        return animations.state(track);
    }

    /**
     * Decoded and clamped on every read, so callers always get a valid track, sequence and
     * non-negative time.
     */
    public AnimationTrack primaryAnimationTrack() { return AnimationTrack.fromNetworkId(this.f_19804_.m_135370_(DATA_PRIMARY_TRACK)); }

    public int primaryAnimationSequence() { return Math.max(0, this.f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE)); }
    public long primaryAnimationStartGameTime() { return Math.max(0L, this.f_19804_.m_135370_(DATA_PRIMARY_START_GAME_TIME)); }

    @Override
    public AnimationState animationStateForNetworkId(int networkId) {
        return animations.state(AnimationTrack.fromNetworkId(networkId));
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

    public int biteCooldown() { return combat.biteCooldown(); }

    /** True once the innate realm has been applied. */
    public boolean innateRealmInitialized() { return innateRealmInitialized; }

    public boolean hasActiveAttack() { return combat.hasActiveAttack(); }

    public int activeAttackTicks() { return combat.activeAttackTicks(); }

    public int stationaryIdleTicks() { return combat.stationaryIdleTicks(); }

    public boolean beginAttackForGameTest(AnimationTrack track, LivingEntity target) {
        return combat.beginAttack(track, target);
    }

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        // Writes the effective max qi and max health along with the synced mirror fields, so a
        // load can restore them before the capability is synced again.
        tag.m_128405_("BeastEffectiveMaxQi303", this.getMaxQi());
        tag.m_128350_("BeastEffectiveMaxHealth303", this.m_21233_());
        tag.m_128379_(NBT_INNATE_REALM_INITIALIZED, this.innateRealmInitialized);
        tag.m_128405_(NBT_ANIMATION_SEQUENCE, primaryAnimationSequence());
        tag.m_128405_(NBT_BEAST_CURRENT_QI, getCurrentQi());
        tag.m_128405_(NBT_BEAST_REALM_ORD, this.f_19804_.m_135370_(DATA_REALM_ORD));
        tag.m_128405_(NBT_BEAST_SUB_STAGE_ORD, this.f_19804_.m_135370_(DATA_SUB_STAGE_ORD));
        tag.m_128359_(NBT_BEAST_ZHENYUAN_CSV, this.f_19804_.m_135370_(DATA_ZHENYUAN_CSV));
        tag.m_128379_(NBT_BEAST_GENDER_ROLLED, this.genderRolled);
        tag.m_128379_(NBT_BEAST_GENDER_MALE, isGenderMale());
        tag.m_128379_("AdultRealmApplied", this.adultRealmApplied);
        // Pack ids are written only when set; a load without them leaves null, and onAddedToWorld
        // then makes a new pack.
        if (packId != null) tag.m_128362_("PackId", packId);
        if (packLeaderUuid != null) tag.m_128362_("PackLeaderUuid", packLeaderUuid);
        combat.writeNbt(tag);
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        // The finally block clears the flag even if super throws, so realm logic isn't left
        // disabled.
        readingSave = true;
        try {
            super.m_7378_(tag);
        } finally {
            readingSave = false;
        }
        this.adultRealmApplied = tag.m_128471_("AdultRealmApplied");
        this.packId = tag.m_128403_("PackId") ? tag.m_128342_("PackId") : null;
        this.packLeaderUuid = tag.m_128403_("PackLeaderUuid") ? tag.m_128342_("PackLeaderUuid") : null;
        // The saved flag keeps the innate realm step from running again on a loaded beast.
        this.innateRealmInitialized = tag.m_128471_(NBT_INNATE_REALM_INITIALIZED);
        this.f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE, Math.max(0, tag.m_128451_(NBT_ANIMATION_SEQUENCE)));
        this.f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, tag.m_128451_(NBT_BEAST_CURRENT_QI)));
        // Ordinals are clamped on load, so a save with too many or negative values maps to the
        // nearest valid realm or sub-stage.
        this.f_19804_.m_135381_(DATA_REALM_ORD, Mth.m_14045_(tag.m_128451_(NBT_BEAST_REALM_ORD),
                0, Realm.values().length - 1));
        this.f_19804_.m_135381_(DATA_SUB_STAGE_ORD, Mth.m_14045_(tag.m_128451_(NBT_BEAST_SUB_STAGE_ORD),
                0, SubStage.values().length - 1));
        // Parsing and re-joining normalises the zhenyuan CSV to the form BeastZhenyuanRules
        // writes.
        this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV,
                BeastZhenyuanRules.toCsv(BeastZhenyuanRules.parseCsv(tag.m_128461_(NBT_BEAST_ZHENYUAN_CSV))));
        this.genderRolled = tag.m_128471_(NBT_BEAST_GENDER_ROLLED);
        // A save without a rolled gender loads as male and keeps genderRolled false, so
        // rollGenderIfNeeded rolls it on a later tick.
        this.f_19804_.m_135381_(DATA_GENDER_MALE, !this.genderRolled || tag.m_128471_(NBT_BEAST_GENDER_MALE));
        // Base attributes and max qi are set before restoreNativeVitals so the saved vitals are
        // applied against the right maxima.
        applyAgeBaseAttributes();
        combat.readNbt(tag);
        guardian.reset();
        this.f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(getEffectiveZhenyuanAttrs()));
        restoreNativeVitals(tag);
    }

    @Override public Realm getRealm() {
        int ord = this.f_19804_.m_135370_(DATA_REALM_ORD);
        Realm[] realms = Realm.values();
        return realms[Mth.m_14045_(ord, 0, realms.length - 1)];
    }

    @Override public SubStage getSubStage() {
        SubStage[] stages = SubStage.values();
        return stages[Mth.m_14045_(this.f_19804_.m_135370_(DATA_SUB_STAGE_ORD), 0, stages.length - 1)];
    }
    @Override public int getLooseImmortalTribulations() { return 0; }

    @Override public boolean isCastingPostureBlocked() {
        return hasActiveAttack() || isHowling() || BeastSpellCaster.isRestrained(this);
    }

    @Override public int getCurrentQi() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_CURRENT_QI));
    }

    @Override public int getMaxQi() {
        // Native capacity passes through InfernoWorld.capacity, so the effective maximum can
        // differ from DATA_MAX_QI.
        return InfernoWorld.capacity(this, Math.max(0, this.f_19804_.m_135370_(DATA_MAX_QI)));
    }

    @Override public boolean tryConsumeQi(int amount) {
        // All or nothing: with 30 qi a request for 40 fails and nothing is spent; a request for 0
        // succeeds without change.
        if (this.m_9236_().f_46443_ || amount < 0) return false;
        int current = getCurrentQi();
        if (current < amount) return false;
        this.f_19804_.m_135381_(DATA_CURRENT_QI, current - amount);
        return true;
    }

    @Override public int drainQi(int amount) {
        if (this.m_9236_().f_46443_ || amount <= 0) return 0;
        int current = getCurrentQi();
        // Takes what is there: with 30 qi a drain of 40 removes 30 and returns 30.
        int drained = Math.min(current, amount);
        this.f_19804_.m_135381_(DATA_CURRENT_QI, current - drained);
        return drained;
    }

    @Override public int restoreQi(int amount) {
        if (this.m_9236_().f_46443_ || amount <= 0) return 0;
        int current = getCurrentQi();
        // Fills only up to the maximum: max 100, current 90, restore 25 adds 10 and returns 10.
        int restored = Math.min(amount, Math.max(0, getMaxQi() - current));
        this.f_19804_.m_135381_(DATA_CURRENT_QI, current + restored);
        return restored;
    }

    @Override public boolean isGenderMale() { return this.f_19804_.m_135370_(DATA_GENDER_MALE); }

    @Override public List<String> getSpellIds() {
        String csv = this.f_19804_.m_135370_(DATA_SPELL_IDS_CSV);
        // Realm spells pass through NativeBeastHumanoidGoal.visibleSpells and are merged with
        // learned arts; with no realm spells, learned arts alone are returned.
        if (csv == null || csv.isEmpty()) return BeastLearnedArts.union(this, List.of());
        return BeastLearnedArts.union(this,
                NativeBeastHumanoidGoal.visibleSpells(this, List.of(csv.split(","))));
    }

    @Override public boolean knowsSpell(Spell spell) {
        return spell != null && getSpellIds().contains(spell.id());
    }

    @Override public List<String> getTechniqueIds() {
        String csv = this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
        if (csv == null || csv.isEmpty()) return List.of();
        return List.of(csv.split(","));
    }

    @Override public List<String> getEquippedTechniqueIds() {
        return getTechniqueIds();
    }

    @Override public String getTechniqueId() {
        List<String> ids = getTechniqueIds();
        // The first known technique stands for the entity's technique id, or the empty string when
        // none is known.
        return ids.isEmpty() ? "" : ids.get(0);
    }

    /** Aggregated bonus of all known techniques; the server reuses the cached value while the techniques are unchanged. */
    public Technique.Bonus aggregatedBeastBonus() {
        // The server returns the cached bonus only while the cache matches the synced CSV; clients
        // rebuild it from ids, skipping ids Technique.byId doesn't resolve.
        if (!this.m_9236_().f_46443_ && cachedBeastBonus != null
                && Objects.equals(cachedTechniqueCsv, this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV))) {
            return cachedBeastBonus;
        }
        List<Technique> techniques = new ArrayList<>();
        for (String id : getTechniqueIds()) {
            Technique t = Technique.byId(id);
            if (t != null) techniques.add(t);
        }
        return TechniqueStackingRules.aggregate(techniques);
    }

    @Override
    public Technique.Bonus getAggregatedTechniqueBonus() {
        return aggregatedBeastBonus();
    }

    @Override public int getBodyDefense() {
        // Defense combines the realm with the technique bonus; attack is clamped so negative
        // bonuses count as 0.
        return BodyDefenseHelper.npcBodyDefense(getRealm(), aggregatedBeastBonus().defense);
    }

    @Override
    public int beastAttackBonus() {
        return Math.max(0, aggregatedBeastBonus().attack);
    }

    /** The max health attribute already includes the technique modifiers. */
    @Override public float effectiveMaxHealth() {
        return this.m_21233_();
    }

    @Override public BeastLineage beastLineage() {
        return BeastLineage.SHUANG_YA;
    }

    @Override public void notifyShieldedHit(@Nullable Entity attacker) {
        if (this.m_9236_().f_46443_) return;
        // A hit absorbed by a shield still counts as a threat, so the pack responds as if damaged.
        if (attacker instanceof LivingEntity living) respondToThreat(living);
    }

    @Override public LivingEntity asEntity() { return this; }

    @Override public boolean isBeastCultivator() { return true; }

    @Override public long currentQi() { return getCurrentQi(); }

    @Override public long maxQi() { return getMaxQi(); }

    @Override public Component realmDisplayName() {
        return BeastProgressionRules.beastDisplayName(getRealm());
    }

    @Override public int detailBodyAttack() { return beastAttackBonus(); }

    @Override public int[] getZhenyuanAttrs() {
        return BeastZhenyuanRules.parseCsv(this.f_19804_.m_135370_(DATA_ZHENYUAN_CSV));
    }

    @Override public long getNaturalQiRecoveryPerSecond() {
        return BeastQiRecoveryRules.perSecond(this);
    }

    @Override
    public @NotNull InteractionResult m_6071_(@NotNull Player player, @NotNull InteractionHand hand) {
        // Items accepted by m_6898_ go to the normal animal interaction; the menu opens only when
        // m_6084_ holds, movement isn't locked and m_5448_ is null.
        if (this.m_6898_(player.m_21120_(hand))) return super.m_6071_(player, hand);
        if (!this.m_6084_() || this.isMovementLocked() || this.m_5448_() != null)
            return InteractionResult.PASS;
        // The client reports success at once; the server side opens the menu.
        if (this.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer) {
            // The menu provider builds a WanderingCultivatorMenu bound to this entity, and the
            // entity's id is written to the open buffer so the client menu can find it.
            NetworkHooks.openScreen(serverPlayer,
                    new SimpleMenuProvider(
                            (id, inventory, p) -> new WanderingCultivatorMenu(id, inventory, this),
                            this.m_5446_()), buf -> buf.m_130130_(this.m_19879_()));
            // The loot preview is sent only if the menu now open for the player belongs to this
            // entity, using that menu's container id.
            if (serverPlayer.f_36096_ instanceof WanderingCultivatorMenu menu
                    && menu.getEntityId() == this.m_19879_()) {
                BeastLootPreview.sendTo(this, serverPlayer, menu.f_38840_);
            }
        }
        return InteractionResult.m_19078_(false);
    }
}
