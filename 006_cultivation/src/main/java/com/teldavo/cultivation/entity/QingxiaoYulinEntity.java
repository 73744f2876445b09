/*
 * Runs one cultivating beast whose realm, Qi and Zhenyuan live in a BeastCapability and are copied
 * into synced entity data so clients can read them. The server fills that mirror in
 * syncCultivationMirror, which runs when the beast is added to the world, every 20 ticks, after
 * innate-realm setup and after accelerated ticks; Qi, realm, spell and technique getters read only
 * the mirrored values. Spawning rolls gender, the innate realm and sometimes a juvenile calf, and
 * loading from a save sets readingSave so those setup paths stay idle until the saved state is
 * back. Combat and animation playback go to two controllers. Animation is shared with clients as a
 * track id, a change counter and a start time written by setPrimaryTrack.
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
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.event.BeastCultivationHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.TimeAccelerated;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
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
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Qingxiao Yulin beast. Cultivation state comes from the {@link BeastCapability} and is
 * mirrored into synced entity data.
 */
public class QingxiaoYulinEntity extends Animal implements BeastCombatant, TimeAccelerated, BeastAnimationSource {

    public static final float HITBOX_WIDTH = 2.0F;
    public static final float HITBOX_HEIGHT = 2.7F;
    public static final float JUVENILE_SCALE = 0.6F;
    /**
     * Negative age given to a new calf and to a bred child; -24,000 ticks is twenty minutes at 20
     * ticks per second.
     */
    public static final int JUVENILE_AGE_TICKS = -24_000;
    /**
     * Chance out of 100 that rollsJuvenileCompanion allows: rolls 0 to 9 pass, 10 to 99 fail.
     */
    public static final int JUVENILE_COMPANION_PERCENT = 10;
    public static final float EYE_HEIGHT_BLOCKS = 2.5F;
    /**
     * Adult and juvenile bases; applyAgeBaseAttributes picks a pair by age and overwrites the base
     * values that createAttributes registers.
     */
    public static final double ADULT_MAX_HEALTH = 44.0D;
    public static final double ADULT_ATTACK_DAMAGE = 9.0D;
    public static final double BABY_MAX_HEALTH = 16.0D;
    public static final double BABY_ATTACK_DAMAGE = 3.0D;
    public static final double KNOCKBACK_RESISTANCE = 0.30D;
    /**
     * Same length as the DEATH clip, 36 / 20 = 1.8 seconds; m_6153_ removes the body once this
     * many ticks have been counted.
     */
    public static final int DEATH_DURATION_TICKS = 36;
    /**
     * Compared squared, so the limit is 64 × 64 = 4096 in m_142582_ and isValidThreat.
     */
    private static final double MAX_RETALIATION_DISTANCE = 64.0D;

    /**
     * Save keys; m_7380_ writes each of them and m_7378_ reads each back.
     */
    private static final String NBT_INNATE_REALM_INITIALIZED = "InnateBeastRealmInitialized";
    private static final String NBT_ANIMATION_SEQUENCE = "AnimationSequence";
    private static final String NBT_BEAST_CURRENT_QI = "BeastCurrentQi";
    private static final String NBT_BEAST_REALM_ORD = "BeastRealmOrd";
    private static final String NBT_BEAST_SUB_STAGE_ORD = "BeastSubStageOrd";
    private static final String NBT_BEAST_ZHENYUAN_CSV = "BeastZhenyuanCsv";
    private static final String NBT_BEAST_GENDER_ROLLED = "BeastGenderRolled";
    private static final String NBT_BEAST_GENDER_MALE = "BeastGenderMale";

    /**
     * Track byte, change counter and start time together let clients rebuild which clip plays and
     * how far into it they are.
     */
    private static final EntityDataAccessor<Byte> DATA_PRIMARY_TRACK = SynchedEntityData.m_135353_(
            QingxiaoYulinEntity.class,
            EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_SEQUENCE = SynchedEntityData.m_135353_(
            QingxiaoYulinEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> DATA_PRIMARY_START_GAME_TIME = SynchedEntityData.m_135353_(
            QingxiaoYulinEntity.class,
            EntityDataSerializers.f_244073_);
    /**
     * Realm and sub-stage are synced as ordinals; getRealm and getSubStage clamp them before they
     * index the enum arrays.
     */
    private static final EntityDataAccessor<Integer> DATA_REALM_ORD = SynchedEntityData.m_135353_(
            QingxiaoYulinEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SUB_STAGE_ORD = SynchedEntityData.m_135353_(
            QingxiaoYulinEntity.class,
            EntityDataSerializers.f_135028_);
    /**
     * Max Qi holds the capacity before InfernoWorld.capacity is applied; getMaxQi applies it on
     * every read.
     */
    private static final EntityDataAccessor<Integer> DATA_CURRENT_QI = SynchedEntityData.m_135353_(
            QingxiaoYulinEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_MAX_QI = SynchedEntityData.m_135353_(
            QingxiaoYulinEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_GENDER_MALE = SynchedEntityData.m_135353_(
            QingxiaoYulinEntity.class,
            EntityDataSerializers.f_135035_);
    /**
     * Spell ids, technique ids and Zhenyuan values are each synced as one comma-separated string;
     * an empty string means none.
     */
    private static final EntityDataAccessor<String> DATA_SPELL_IDS_CSV = SynchedEntityData.m_135353_(
            QingxiaoYulinEntity.class,
            EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_TECHNIQUE_IDS_CSV = SynchedEntityData.m_135353_(
            QingxiaoYulinEntity.class,
            EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_ZHENYUAN_CSV = SynchedEntityData.m_135353_(
            QingxiaoYulinEntity.class,
            EntityDataSerializers.f_135030_);

    /**
     * Name-based UUIDs come out the same on every run, so applyBeastTechniqueModifiers can find
     * its own earlier modifier by id and replace it.
     */
    private static final UUID BEAST_TECHNIQUE_HP_UUID = UUID.nameUUIDFromBytes(
            "teldavo.beast.technique.hp".getBytes());
    private static final UUID BEAST_TECHNIQUE_SPEED_UUID = UUID.nameUUIDFromBytes(
            "teldavo.beast.technique.speed".getBytes());

    /**
     * The animation controller is ticked only on the client and the combat controller only on the
     * server; both hold this entity.
     */
    private final QingxiaoYulinAnimationController animations = new QingxiaoYulinAnimationController(this);
    private final QingxiaoYulinCombatController combat = new QingxiaoYulinCombatController(this);
    /**
     * Set once the adult realm attributes are applied, either at innate setup for an adult or
     * after a juvenile grows up; persisted.
     */
    private boolean adultRealmApplied;
    /**
     * True only while super.m_7378_ runs, so realm and age hooks fired during loading do nothing.
     */
    private boolean readingSave;
    private boolean innateRealmInitialized;
    private boolean genderRolled;
    /**
     * Set during spawn finalization from the spawn reason; another handler reads it and clears it
     * through the two methods below.
     */
    private boolean pendingRogueSubstitution;
    /**
     * Game time when time stasis first stopped this beast, or -1 when it is not stopped.
     */
    private long stasisStartedAt = -1L;
    /**
     * Starts null so the first technique string never matches and the bonus is computed once;
     * refreshKnowledge and aggregatedBeastBonus share it.
     */
    private String cachedTechniqueCsv;
    private Technique.Bonus cachedBeastBonus = Technique.Bonus.NONE;
    @Nullable
    private Realm innateRealmOverrideForGameTest;

    public QingxiaoYulinEntity(EntityType<? extends QingxiaoYulinEntity> type, Level level) {
        super(type, level);
        m_274367_(1.0F);
    }

    /**
     * Registers the adult health and attack constants with the other base values; juveniles get
     * theirs from applyAgeBaseAttributes.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, ADULT_MAX_HEALTH)
                .m_22268_(Attributes.f_22281_, ADULT_ATTACK_DAMAGE)
                .m_22268_(Attributes.f_22279_, 0.36D)
                .m_22268_(Attributes.f_22278_, KNOCKBACK_RESISTANCE)
                .m_22268_(Attributes.f_22277_, 64.0D);
    }

    @Override
    public int m_5792_() {
        return 1;
    }

    @Override
    protected boolean m_6125_() {
        return true;
    }

    /**
     * Defaults make a beast that has not been synced yet read as IDLE, Mortal at the early
     * sub-stage, zero Qi, male and with no spells, techniques or Zhenyuan.
     */
    @Override
    protected void m_8097_() {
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
        // The humanoid goal is registered at priority -1 before QingxiaoYulinAi adds the remaining
        // goals and targeting.
        f_21345_.m_25352_(-1, new NativeBeastHumanoidGoal(this));
        QingxiaoYulinAi.registerGoals(this, f_21345_, f_21346_);
    }

    @Override
    @NotNull
    protected PathNavigation m_6037_(@NotNull Level level) {
        return new ResidentGroundPathNavigation(this, level);
    }

    /**
     * A target is refused when it is null, in another level, removed, beyond 64 blocks, or when on
     * a server any chunk in the rectangle between the two positions is not resident; only then
     * does super decide.
     */
    @Override
    public boolean m_142582_(Entity target) {
        if (target == null || target.m_9236_() != m_9236_() || target.m_213877_()
                || m_20280_(target) > maxRetaliationDistanceSqr()) {
            return false;
        }
        if (m_9236_() instanceof ServerLevel server
                && !residentBetween(server, m_20183_(), target.m_20183_())) {
            return false;
        }
        return super.m_142582_(target);
    }

    /**
     * Shifting block coordinates right by 4 gives chunk coordinates, flooring negatives: x from 15
     * to 40 covers chunks 0 to 2, and z from -3 to 5 covers chunks -1 to 0, so six chunks are
     * checked, stopping at the first one that is not resident.
     */
    static boolean residentBetween(ServerLevel server, BlockPos from, BlockPos to) {
        for (int x = Math.min(from.m_123341_(), to.m_123341_()) >> 4;
                x <= Math.max(from.m_123341_(), to.m_123341_()) >> 4; ++x) {
            for (int z = Math.min(from.m_123343_(), to.m_123343_()) >> 4;
                    z <= Math.max(from.m_123343_(), to.m_123343_()) >> 4; ++z) {
                if (!ChunkResidency.isResident(server, x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void m_7023_(@NotNull Vec3 input) {
        // A locked beast still runs the super movement step, but with a zero input vector, so it
        // cannot steer itself.
        if (isMovementLocked()) {
            input = Vec3.f_82478_;
        }
        super.m_7023_(input);
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(@NotNull ServerLevelAccessor level,
            @NotNull DifficultyInstance difficulty,
            @NotNull MobSpawnType reason,
            @Nullable SpawnGroupData spawnData,
            @Nullable CompoundTag dataTag) {
        // Order matters: the sedimentation mark comes first, then super, then gender and the
        // substitution flag, and the innate realm is set before the calf roll.
        NaturalSedimentation.mark(this, reason);
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        rollGenderIfNeeded();
        pendingRogueSubstitution = BeastRogueSubstitutionRules.isSubstitutableSpawn(reason);
        initializeInnateRealmIfPossible();
        // m_188503_(100) yields 0 to 99, the range rollsJuvenileCompanion accepts.
        if (rollsJuvenileCompanion(reason, m_6162_(), m_217043_().m_188503_(100))) {
            spawnJuvenileCompanion(level, difficulty, reason);
        }
        return result;
    }

    /**
     * Pure check: an adult with a NATURAL or CHUNK_GENERATION reason and roll 7 gives true; roll
     * 10, a baby, a null reason or a roll outside 0 to 99 gives false.
     */
    public static boolean rollsJuvenileCompanion(@Nullable MobSpawnType reason,
            boolean baby,
            int roll) {
        return !baby
                && reason != null
                && roll >= 0
                && roll < 100
                && (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION)
                && roll < JUVENILE_COMPANION_PERCENT;
    }

    /**
     * The calf is placed within 1.5 blocks on x and z, since (0..1 − 0.5) × 3 spans -1.5 to 1.5,
     * and is dropped when that chunk is not resident.
     */
    private void spawnJuvenileCompanion(ServerLevelAccessor level,
            DifficultyInstance difficulty,
            MobSpawnType reason) {
        QingxiaoYulinEntity calf = ModEntities.QINGXIAO_YULIN.get().m_20615_(level.m_6018_());
        if (calf == null) {
            return;
        }
        double dx = (m_217043_().m_188500_() - 0.5D) * 3.0D;
        double dz = (m_217043_().m_188500_() - 0.5D) * 3.0D;
        calf.m_7678_(m_20185_() + dx, m_20186_(), m_20189_() + dz, m_146908_(), 0.0F);
        if (!ChunkResidency.isResident(level.m_6018_(), calf.m_20183_())) {
            return;
        }
        // Age is set before the calf's own finalization runs, so its innate-realm and companion
        // checks read its m_6162_ result after the age change.
        calf.m_146762_(JUVENILE_AGE_TICKS);
        calf.m_6518_(level, difficulty, reason, null, null);
        level.m_7967_(calf);
    }

    @Override
    public boolean pendingNaturalSpawnSubstitution() {
        return pendingRogueSubstitution;
    }

    @Override
    public void clearPendingNaturalSpawnSubstitution() {
        pendingRogueSubstitution = false;
    }

    /**
     * Server only and at most once; the result goes into synced data and genderRolled stops later
     * rerolls.
     */
    private void rollGenderIfNeeded() {
        if (m_9236_().f_46443_ || genderRolled) {
            return;
        }
        f_19804_.m_135381_(DATA_GENDER_MALE, m_217043_().m_188499_());
        genderRolled = true;
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        // A beast loaded from a save gets its gender and innate realm here when they are still
        // missing, and its mirror is refreshed without Qi recovery.
        if (!m_9236_().f_46443_) {
            rollGenderIfNeeded();
            initializeInnateRealmIfPossible();
            syncCultivationMirror(false);
        }
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (!m_9236_().f_46443_) {
            // Forgets any per-beast state BeastSpellCaster keeps under this UUID.
            BeastSpellCaster.forget(m_20148_());
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            // DistExecutor keeps client-only classes from loading on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAnimationTick.tick(this));
            return;
        }
        // While stopped the whole server tick is skipped, so combat, Qi recovery and syncing pause
        // too.
        if (TimeStasisHandler.isEntityStopped(this)) {
            if (stasisStartedAt < 0L) {
                stasisStartedAt = m_9236_().m_46467_();
            }
            return;
        }
        // On resume the clip's start time moves forward by the paused time: stopped at 1000,
        // resumed at 1100, start 950 becomes 1050, so the clip continues where it froze.
        if (stasisStartedAt >= 0L) {
            long paused = Math.max(0L, m_9236_().m_46467_() - stasisStartedAt);
            f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME, primaryAnimationStartGameTime() + paused);
            stasisStartedAt = -1L;
        }
        // Retried every tick, because initialization waits for the capability to be present.
        initializeInnateRealmIfPossible();
        combat.tickServer();
        // A juvenile that has grown up gets its adult realm attributes once.
        if (!m_6162_() && !adultRealmApplied) {
            applyAdultRealmOnce();
        }
        // Every 5 ticks BeastSpellCaster may cast a rescue spell; every 20 ticks (one second) Qi
        // recovers through the mirror sync.
        if (f_19797_ % 5 == 0) {
            BeastSpellCaster.trySelfRescue(this);
        }
        if (f_19797_ % 20 == 0) {
            rollGenderIfNeeded();
            syncCultivationMirror(true);
        }
    }

    /**
     * Copies capability state into synced data, deriving the sub-stage from accumulated Qi, moving
     * Zhenyuan on a stage change, applying its effects, and setting max and current Qi; recoverQi
     * adds one second of recovery.
     */
    private void syncCultivationMirror(boolean recoverQi) {
        BeastCapability.get(this).ifPresent(data -> {
            Realm realm = data.getRealm();
            SubStage subStage = BeastProgressionRules.subStageFor(realm, data.getQiAccumulated());
            // Previous realm and sub-stage must be read before the synced ordinals are overwritten
            // below, because the Zhenyuan transition needs the old stage.
            Realm previousRealm = getRealm();
            SubStage previousSub = getSubStage();
            boolean realmChanged = realm.ordinal() != f_19804_.m_135370_(DATA_REALM_ORD);
            boolean stageChanged = realmChanged || subStage != previousSub;
            f_19804_.m_135381_(DATA_REALM_ORD, realm.ordinal());
            f_19804_.m_135381_(DATA_SUB_STAGE_ORD, subStage.ordinal());

            int[] zhenyuan = getZhenyuanAttrs();
            // A non-Mortal beast whose Zhenyuan values sum to zero gets fresh initial values
            // instead of a transition.
            if (realm != Realm.MORTAL && BeastZhenyuanRules.sum(zhenyuan) == 0) {
                zhenyuan = BeastZhenyuanRules.initial(realm, subStage, m_217043_());
                f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            } else if (stageChanged) {
                zhenyuan = BeastZhenyuanRules.transition(
                        zhenyuan,
                        previousRealm,
                        previousSub,
                        realm,
                        subStage,
                        m_217043_());
                f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            }
            int[] effectiveZhenyuan = BeastZhenyuanRules.effective(
                    this,
                    zhenyuan,
                    beastLineage(),
                    realm);
            BeastZhenyuanEffects.apply(this, effectiveZhenyuan);
            // A realm change heals the living beast to its m_21233_ value.
            if (realmChanged && m_6084_() && !m_21224_()) {
                m_21153_(m_21233_());
            }
            // Max Qi follows the effective Zhenyuan attributes.
            f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(effectiveZhenyuan));
            int maxQi = getMaxQi();
            int current = f_19804_.m_135370_(DATA_CURRENT_QI);
            // A realm change refills Qi; otherwise one second of recovery is added when requested
            // and not suppressed.
            if (realmChanged) {
                current = maxQi;
            } else if (recoverQi && !BeastQiRecoveryRules.suppressed(this)) {
                current = (int) Math.min(
                        maxQi,
                        current + BeastQiRecoveryRules.perSecond(this));
            }
            // Clamped to 0..max: if max drops to 500 while current is 520, current becomes 500.
            f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, Math.min(maxQi, current)));
            refreshKnowledge(realm);
        });
    }

    /**
     * Server-side catch-up for time acceleration: cultivation progress advances by the extra
     * ticks, and on ticks divisible by 20 the mirror syncs and Qi recovers for all of them at
     * once.
     */
    @Override
    public void advanceAcceleratedTicks(int extraTicks) {
        if (!(m_9236_() instanceof ServerLevel) || extraTicks <= 0
                || !m_6084_() || m_213877_()
                || TimeStasisHandler.isEntityStopped(this)) {
            return;
        }
        // Capped at 99: a request for 250 extra ticks counts as 99.
        int bounded = Math.min(99, extraTicks);
        TimeAccelerated cultivation = BeastCultivationHandler.acceleratedProgress(this);
        if (cultivation != null) {
            cultivation.advanceAcceleratedTicks(bounded);
        }
        if (f_19797_ % 20 != 0) {
            return;
        }
        syncCultivationMirror(false);
        if (BeastQiRecoveryRules.suppressed(this)) {
            return;
        }
        long recovery = BeastQiRecoveryRules.perSecond(this);
        // Recovery 12 per second × 99 ticks gives 1188; when the product would pass Long.MAX_VALUE
        // it is capped there, then cut to Integer.MAX_VALUE before restoreQi also caps it at max
        // Qi.
        long total = recovery > Long.MAX_VALUE / bounded ? Long.MAX_VALUE : recovery * bounded;
        restoreQi((int) Math.min(Integer.MAX_VALUE, total));
    }

    /**
     * Only this nested class names the client-side stasis effects, so they are referenced only
     * inside the DistExecutor call in the tick.
     */
    private static final class ClientAnimationTick {
        private static void tick(QingxiaoYulinEntity entity) {
            if (!TimeStasisClientEffects.isEntityVisuallyFrozen(entity)) {
                entity.animations.tickClient();
            }
        }
    }

    /**
     * Synced strings are written only when they differ; technique modifiers are reapplied only
     * when the technique string differs from the cache.
     */
    private void refreshKnowledge(Realm realm) {
        String spellCsv = String.join(",", BeastKnowledgeRules.spellIdsFor(beastLineage(), realm));
        if (!spellCsv.equals(f_19804_.m_135370_(DATA_SPELL_IDS_CSV))) {
            f_19804_.m_135381_(DATA_SPELL_IDS_CSV, spellCsv);
        }
        // Techniques are picked by realm and lineage, seeded with the low 64 bits of this beast's
        // UUID.
        List<Technique> techniques = BeastKnowledgeRules.techniquesFor(
                realm,
                m_20148_().getLeastSignificantBits(),
                beastLineage());
        List<String> techniqueIds = new ArrayList<>();
        for (Technique t : techniques) techniqueIds.add(t.id());
        String techniqueCsv = String.join(",", techniqueIds);
        if (!techniqueCsv.equals(f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV))) {
            f_19804_.m_135381_(DATA_TECHNIQUE_IDS_CSV, techniqueCsv);
        }
        if (!techniqueCsv.equals(cachedTechniqueCsv)) {
            cachedTechniqueCsv = techniqueCsv;
            cachedBeastBonus = TechniqueStackingRules.aggregate(techniques);
            applyBeastTechniqueModifiers(cachedBeastBonus);
        }
    }

    /**
     * Health bonus is an additive modifier and speed a MULTIPLY_TOTAL one (moveSpeed 0.15
     * multiplies total speed by 1.15); negatives clamp to zero, a value within 1e-9 of the current
     * one is left alone, and zero removes the modifier without adding one.
     */
    private void applyBeastTechniqueModifiers(Technique.Bonus bonus) {
        AttributeInstance hp = m_21051_(Attributes.f_22276_);
        if (hp != null) {
            AttributeModifier existing = hp.m_22111_(BEAST_TECHNIQUE_HP_UUID);
            double value = Math.max(0, bonus.maxHp);
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1.0e-9) {
                if (existing != null) {
                    hp.m_22120_(BEAST_TECHNIQUE_HP_UUID);
                }
                if (value != 0.0) {
                    hp.m_22125_(new AttributeModifier(
                            BEAST_TECHNIQUE_HP_UUID,
                            "teldavo_beast_technique_hp",
                            value,
                            AttributeModifier.Operation.ADDITION));
                }
            }
        }
        AttributeInstance speed = m_21051_(Attributes.f_22279_);
        if (speed != null) {
            AttributeModifier existing = speed.m_22111_(BEAST_TECHNIQUE_SPEED_UUID);
            double value = Math.max(0.0, bonus.moveSpeed);
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1.0e-9) {
                if (existing != null) {
                    speed.m_22120_(BEAST_TECHNIQUE_SPEED_UUID);
                }
                if (value != 0.0) {
                    speed.m_22125_(new AttributeModifier(
                            BEAST_TECHNIQUE_SPEED_UUID,
                            "teldavo_beast_technique_speed",
                            value,
                            AttributeModifier.Operation.MULTIPLY_TOTAL));
                }
            }
        }
    }

    /**
     * Sets up the innate realm once on the server, never while a save is being read, and only once
     * the capability is present; otherwise the tick tries again.
     */
    private void initializeInnateRealmIfPossible() {
        if (m_9236_().f_46443_ || innateRealmInitialized || readingSave) {
            return;
        }
        // Juveniles start at Golden Core; adults roll their innate realm.
        BeastCapability.get(this).ifPresent(data -> {
            applyAgeBaseAttributes();
            // A game-test override comes first; otherwise the adult roll takes a number from 0 to
            // 99.
            Realm desired = innateRealmOverrideForGameTest != null
                    ? innateRealmOverrideForGameTest
                    : (m_6162_() ? Realm.GOLDEN_CORE : YulinMotionRules.rollInnateRealm(m_217043_().m_188503_(100)));
            Realm before = data.getRealm();
            data.promoteInnateRealm(desired);
            innateRealmInitialized = true;
            // An adult finishes both setup steps here; a juvenile waits for applyAdultRealmOnce
            // after it grows up.
            adultRealmApplied = !m_6162_();
            BeastCultivationHandler.applyRealmAttributes(this, data.getRealm());
            syncCultivationMirror(false);
            // Heals to m_21233_ only when promotion actually changed the realm.
            if (data.getRealm() != before && m_6084_() && !m_21224_()) {
                m_21153_(m_21233_());
            }
        });
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // Non-finite amounts such as NaN or infinity, zero or negative damage, and sources m_6673_
        // rejects fail before super runs.
        if (!Float.isFinite(amount) || amount <= 0.0F || m_6673_(source)) {
            return false;
        }
        boolean accepted = super.m_6469_(source, amount);
        if (accepted && !m_9236_().f_46443_) {
            if (m_6084_()) {
                combat.playHurt();
            }
            // Hits from sources tagged with the DamageTypeTags f_268718_ tag get no response;
            // otherwise a living attacker becomes the threat.
            if (!source.m_269533_(DamageTypeTags.f_268718_) && source.m_7639_() instanceof LivingEntity attacker) {
                respondToThreat(attacker);
            }
        }
        return accepted;
    }

    @Override
    public void m_6667_(@NotNull DamageSource source) {
        // Checks the dead flag before and after super, so combat.onDeath runs once, on the first
        // transition into death.
        boolean wasDead = f_20890_;
        super.m_6667_(source);
        if (!m_9236_().f_46443_ && !wasDead && f_20890_) {
            combat.onDeath();
        }
    }

    @Override
    protected void m_6153_() {
        // The counter advances on both sides; only the server ends the death, at 36 ticks, by
        // broadcasting entity event 60 and removing the beast as KILLED.
        f_20919_++;
        if (f_20919_ >= DEATH_DURATION_TICKS
                && !m_9236_().f_46443_
                && !m_213877_()) {
            m_9236_().m_7605_(this, (byte) 60);
            m_142687_(RemovalReason.KILLED);
        }
    }

    @Override
    @Nullable
    protected SoundEvent m_7515_() {
        // m_188503_(6) gives 0 to 5, so a sound is chosen one time in six and otherwise none
        // plays.
        return m_217043_().m_188503_(6) == 0 ? SoundEvents.f_11971_ : null;
    }

    @Nullable
    @Override
    protected SoundEvent m_7975_(@NotNull DamageSource source) {
        return SoundEvents.f_11978_;
    }

    @Nullable
    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11975_;
    }

    @Override
    protected void m_7355_(@NotNull BlockPos pos, @NotNull BlockState state) {
        m_5496_(SoundEvents.f_12035_, 0.35F, 0.8F);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6898_(@NotNull ItemStack stack) {
        return stack.m_150930_(Items.f_42405_) || stack.m_150930_(Items.f_42129_);
    }

    /**
     * Mating needs another Qingxiao Yulin, neither one a juvenile, and both reporting m_27593_.
     */
    @Override
    public boolean m_7848_(@NotNull Animal other) {
        return other != this
                && other instanceof QingxiaoYulinEntity mate
                && !m_6162_()
                && !mate.m_6162_()
                && m_27593_()
                && mate.m_27593_();
    }

    @Nullable
    @Override
    public AgeableMob m_142606_(@NotNull ServerLevel level, @NotNull AgeableMob parent) {
        // A bred child starts at JUVENILE_AGE_TICKS; a null from the entity type is returned as
        // is.
        QingxiaoYulinEntity child = ModEntities.QINGXIAO_YULIN.get().m_20615_(level);
        if (child != null) {
            child.m_146762_(JUVENILE_AGE_TICKS);
        }
        return child;
    }

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        // Effective max Qi and max health are written as they stand at save time, besides the
        // mirrored values.
        tag.m_128405_("BeastEffectiveMaxQi303", getMaxQi());
        tag.m_128350_("BeastEffectiveMaxHealth303", m_21233_());
        tag.m_128379_(NBT_INNATE_REALM_INITIALIZED, innateRealmInitialized);
        tag.m_128405_(NBT_ANIMATION_SEQUENCE, primaryAnimationSequence());
        tag.m_128405_(NBT_BEAST_CURRENT_QI, getCurrentQi());
        tag.m_128405_(NBT_BEAST_REALM_ORD, f_19804_.m_135370_(DATA_REALM_ORD));
        tag.m_128405_(NBT_BEAST_SUB_STAGE_ORD, f_19804_.m_135370_(DATA_SUB_STAGE_ORD));
        tag.m_128359_(NBT_BEAST_ZHENYUAN_CSV, f_19804_.m_135370_(DATA_ZHENYUAN_CSV));
        tag.m_128379_(NBT_BEAST_GENDER_ROLLED, genderRolled);
        tag.m_128379_(NBT_BEAST_GENDER_MALE, isGenderMale());
        tag.m_128379_("AdultRealmApplied", adultRealmApplied);
        combat.writeNbt(tag);
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        // The finally block clears readingSave even when super throws, so later age changes and
        // setup are not blocked for good.
        readingSave = true;
        try {
            super.m_7378_(tag);
        } finally {
            readingSave = false;
        }
        adultRealmApplied = tag.m_128471_("AdultRealmApplied");
        innateRealmInitialized = tag.m_128471_(NBT_INNATE_REALM_INITIALIZED);
        f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE, Math.max(0, tag.m_128451_(NBT_ANIMATION_SEQUENCE)));
        f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, tag.m_128451_(NBT_BEAST_CURRENT_QI)));
        // Ordinals are clamped: a saved realm ordinal of 99 becomes the last realm, and a missing
        // key reads 0.
        f_19804_.m_135381_(DATA_REALM_ORD, Mth.m_14045_(
                tag.m_128451_(NBT_BEAST_REALM_ORD),
                0,
                Realm.values().length - 1));
        f_19804_.m_135381_(DATA_SUB_STAGE_ORD, Mth.m_14045_(
                tag.m_128451_(NBT_BEAST_SUB_STAGE_ORD),
                0,
                SubStage.values().length - 1));
        // Parsing and re-serializing the saved string normalizes the Zhenyuan values before they
        // are synced.
        f_19804_.m_135381_(
                DATA_ZHENYUAN_CSV,
                BeastZhenyuanRules.toCsv(
                        BeastZhenyuanRules.parseCsv(tag.m_128461_(NBT_BEAST_ZHENYUAN_CSV))));
        genderRolled = tag.m_128471_(NBT_BEAST_GENDER_ROLLED);
        // A beast never rolled gets male as a placeholder and keeps genderRolled false, so
        // rollGenderIfNeeded rolls it later.
        f_19804_.m_135381_(DATA_GENDER_MALE, !genderRolled || tag.m_128471_(NBT_BEAST_GENDER_MALE));
        // Age bases are applied before the combat state and vitals are restored, and max Qi is
        // rebuilt from Zhenyuan, not taken from the save.
        applyAgeBaseAttributes();
        combat.readNbt(tag);
        // Max Qi is recalculated from the effective Zhenyuan attributes.
        f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(getEffectiveZhenyuanAttrs()));
        restoreNativeVitals(tag);
    }

    @Override
    public Realm getRealm() {
        Realm[] realms = Realm.values();
        return realms[Mth.m_14045_(f_19804_.m_135370_(DATA_REALM_ORD), 0, realms.length - 1)];
    }

    @Override
    public SubStage getSubStage() {
        SubStage[] stages = SubStage.values();
        return stages[Mth.m_14045_(f_19804_.m_135370_(DATA_SUB_STAGE_ORD), 0, stages.length - 1)];
    }

    @Override
    public int getLooseImmortalTribulations() {
        return 0;
    }

    /**
     * Casting posture is blocked during an attack, while channeling, or while BeastSpellCaster
     * reports the beast restrained.
     */
    @Override
    public boolean isCastingPostureBlocked() {
        return combat.hasActiveAttack()
                || combat.isChanneling()
                || BeastSpellCaster.isRestrained(this);
    }

    /**
     * Starts the combat performance for a spell.
     */
    boolean beginDivineArt(Spell spell) {
        return combat.beginDivineArt(spell);
    }

    /**
     * Attack starters used by the AI goals; each result comes from the combat controller.
     */
    boolean beginAntlerStrike(@Nullable LivingEntity target) {
        return combat.beginAntlerStrike(target);
    }

    boolean beginRearStomp(@Nullable LivingEntity target) {
        return combat.beginRearStomp(target);
    }

    boolean beginTailSweep(@Nullable LivingEntity target) {
        return combat.beginTailSweep(target);
    }

    boolean beginLongLeap(@Nullable LivingEntity target) {
        return combat.beginLongLeap(target);
    }

    boolean beginAlert(boolean roar) {
        return combat.beginAlert(roar);
    }

    /**
     * A move is ready once its controller cooldown is zero or less.
     */
    boolean rearStompReady() {
        return combat.rearStompCooldown() <= 0;
    }

    boolean tailSweepReady() {
        return combat.tailSweepCooldown() <= 0;
    }

    boolean longLeapReady() {
        return combat.longLeapCooldown() <= 0;
    }

    /**
     * The rules method takes reach before the arc, the reverse of this method's parameters;
     * threats are filtered through isValidThreat.
     */
    boolean hasThreatBehind(double halfArcDegrees, double reach) {
        return BeastPlayerAttackRules.anyThreatBehind(this, reach, halfArcDegrees, this::isValidThreat);
    }

    boolean drivesOwnMotion() {
        return combat.drivesOwnMotion();
    }

    /**
     * Stops navigation and horizontal velocity but keeps the vertical part of m_20184_, so a
     * locked beast still falls.
     */
    public void lockMovement() {
        m_21573_().m_26573_();
        m_6858_(false);
        m_7910_(0.0F);
        m_20256_(new Vec3(0.0D, m_20184_().f_82480_, 0.0D));
    }

    @Override
    public boolean isMovementLocked() {
        return combat.isMovementLocked();
    }

    /**
     * Locomotion always goes back to IDLE here, and like every track change it raises the
     * sequence.
     */
    void refreshLocomotionTrack() {
        if (m_9236_().f_46443_) {
            return;
        }
        setPrimaryTrack(AnimationTrack.IDLE);
    }

    @Override
    public void playSpellAnimation(Spell spell) {
        // Intentionally empty: spell postures are driven by the combat controller.
    }

    @Override
    public int getCurrentQi() {
        return Math.max(0, f_19804_.m_135370_(DATA_CURRENT_QI));
    }

    /**
     * The synced capacity goes through InfernoWorld.capacity on each read, so this may differ from
     * the raw synced max.
     */
    @Override
    public int getMaxQi() {
        return InfernoWorld.capacity(this, Math.max(0, f_19804_.m_135370_(DATA_MAX_QI)));
    }

    /**
     * All or nothing: with 30 Qi a cost of 40 returns false and takes nothing; a cost of zero or
     * less succeeds for free.
     */
    @Override
    public boolean tryConsumeQi(int amount) {
        if (amount <= 0) {
            return true;
        }
        int current = getCurrentQi();
        if (current < amount) {
            return false;
        }
        f_19804_.m_135381_(DATA_CURRENT_QI, current - amount);
        return true;
    }

    /**
     * Takes what is there: with 30 Qi a drain of 40 removes 30 and returns 30.
     */
    @Override
    public int drainQi(int amount) {
        if (amount <= 0) {
            return 0;
        }
        int current = getCurrentQi();
        int taken = Math.min(current, amount);
        f_19804_.m_135381_(DATA_CURRENT_QI, current - taken);
        return taken;
    }

    /**
     * Fills only up to max: at 90 of 100, restoring 25 adds 10; a full beast, or one above max,
     * gets 0.
     */
    @Override
    public int restoreQi(int amount) {
        if (amount <= 0) {
            return 0;
        }
        int current = getCurrentQi();
        int restored = Math.min(getMaxQi() - current, amount);
        if (restored <= 0) {
            return 0;
        }
        f_19804_.m_135381_(DATA_CURRENT_QI, current + restored);
        return restored;
    }

    @Override
    public boolean isGenderMale() {
        return f_19804_.m_135370_(DATA_GENDER_MALE);
    }

    @Override
    public List<String> getSpellIds() {
        // Known spells are the lineage spells plus learned additions.
        String csv = f_19804_.m_135370_(DATA_SPELL_IDS_CSV);
        // An empty string is turned into an empty list because splitting "" yields one empty id.
        return BeastLearnedArts.union(this, NativeBeastHumanoidGoal.visibleSpells(
                this,
                csv.isEmpty() ? List.of() : List.of(csv.split(","))));
    }

    @Override
    public boolean knowsSpell(Spell spell) {
        return spell != null && getSpellIds().contains(spell.id());
    }

    @Override
    public List<String> getTechniqueIds() {
        String csv = f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
        // Same empty-string guard as getSpellIds; ids keep their synced order.
        return csv.isEmpty() ? List.of() : List.of(csv.split(","));
    }

    @Override
    public List<String> getEquippedTechniqueIds() {
        return getTechniqueIds();
    }

    @Override
    public String getTechniqueId() {
        List<String> ids = getTechniqueIds();
        return ids.isEmpty() ? "" : ids.get(0);
    }

    /**
     * Rebuilds the bonus from the synced ids whenever they differ from the cache, skipping ids
     * Technique.byId does not resolve; it shares the cache with refreshKnowledge, so on the server
     * it is usually already current.
     */
    public Technique.Bonus aggregatedBeastBonus() {
        String csv = f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
        if (!csv.equals(cachedTechniqueCsv)) {
            cachedTechniqueCsv = csv;
            List<Technique> techniques = new ArrayList<>();
            for (String id : getTechniqueIds()) {
                Technique technique = Technique.byId(id);
                if (technique != null) techniques.add(technique);
            }
            cachedBeastBonus = TechniqueStackingRules.aggregate(techniques);
        }
        return cachedBeastBonus;
    }

    @Override
    public Technique.Bonus getAggregatedTechniqueBonus() {
        return aggregatedBeastBonus();
    }

    @Override
    public int getBodyDefense() {
        // Body defense combines the realm with the technique defense bonus; attack bonus is
        // floored at zero.
        return BodyDefenseHelper.npcBodyDefense(getRealm(), aggregatedBeastBonus().defense);
    }

    @Override
    public int beastAttackBonus() {
        return Math.max(0, aggregatedBeastBonus().attack);
    }

    @Override
    public float effectiveMaxHealth() {
        return m_21233_();
    }

    @Override
    public BeastLineage beastLineage() {
        return BeastLineage.QINGXIAO_YULIN;
    }

    /**
     * A hit stopped by a shield still makes the beast respond to a living attacker.
     */
    @Override
    public void notifyShieldedHit(@Nullable Entity attacker) {
        if (attacker instanceof LivingEntity living) {
            respondToThreat(living);
        }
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
        return BeastZhenyuanRules.parseCsv(f_19804_.m_135370_(DATA_ZHENYUAN_CSV));
    }

    @Override
    public long getNaturalQiRecoveryPerSecond() {
        return BeastQiRecoveryRules.perSecond(this);
    }

    @Override
    @NotNull
    public InteractionResult m_6071_(@NotNull Player player, @NotNull InteractionHand hand) {
        // Food items go to super; other clicks do nothing on a dead, locked or targeting beast,
        // meaning non-null m_5448_.
        if (m_6898_(player.m_21120_(hand))) {
            return super.m_6071_(player, hand);
        }
        if (!m_6084_() || isMovementLocked() || m_5448_() != null) {
            return InteractionResult.PASS;
        }
        if (m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sp) {
            // The entity id is written into the open-screen buffer so the client menu can find
            // this beast.
            NetworkHooks.openScreen(sp, new SimpleMenuProvider(
                    (id, inv, p) -> new WanderingCultivatorMenu(id, inv, this),
                    m_5446_()), (Consumer<FriendlyByteBuf>) buf -> buf.m_130130_(m_19879_())
            );
            // Loot preview is sent only when the player's open container really is the menu just
            // opened for this beast, using that menu's container id.
            if (sp.f_36096_ instanceof WanderingCultivatorMenu menu
                    && menu.getEntityId() == m_19879_()) {
                BeastLootPreview.sendTo(
                        this, sp, menu.f_38840_);
            }
        }
        return InteractionResult.m_19078_(false);
    }

    void setPrimaryTrack(AnimationTrack track) {
        setPrimaryTrack(track, 0);
    }

    /**
     * Server only; null falls back to IDLE, and the sequence rises even when the track is
     * unchanged so clients restart a repeated clip.
     */
    void setPrimaryTrack(AnimationTrack track, int elapsedTicks) {
        if (m_9236_().f_46443_) {
            return;
        }
        AnimationTrack safeTrack = track == null ? AnimationTrack.IDLE : track;
        f_19804_.m_135381_(DATA_PRIMARY_TRACK, safeTrack.networkId());
        f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE, f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE) + 1);
        // Backdate the start time so the clip begins elapsedTicks into playback.
        f_19804_.m_135381_(
                DATA_PRIMARY_START_GAME_TIME,
                Math.max(0L, m_9236_().m_46467_() - Math.max(0, elapsedTicks)));
    }

    public AnimationState animationState(AnimationTrack track) {
        return animations.state(track);
    }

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

    public AnimationTrack primaryAnimationTrack() {
        // An unknown synced id reads as IDLE through fromNetworkId; sequence and start time are
        // floored at zero.
        return AnimationTrack.fromNetworkId(f_19804_.m_135370_(DATA_PRIMARY_TRACK));
    }

    public int primaryAnimationSequence() {
        return Math.max(0, f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE));
    }

    public long primaryAnimationStartGameTime() {
        return Math.max(0L, f_19804_.m_135370_(DATA_PRIMARY_START_GAME_TIME));
    }

    public boolean innateRealmInitialized() {
        return innateRealmInitialized;
    }

    @Override
    public float m_6134_() {
        return m_6162_() ? JUVENILE_SCALE : 1.0F;
    }

    @Override
    protected float m_6431_(@NotNull Pose pose, @NotNull EntityDimensions dimensions) {
        // Eye height scales with age: 2.5 blocks for an adult, 2.5 × 0.6 = 1.5 for a juvenile.
        return EYE_HEIGHT_BLOCKS * m_6134_();
    }

    @Override
    protected void m_30232_() {
        super.m_30232_();
        // After super, server only and not during loading or before innate setup: age bases are
        // reapplied, and an adult also gets its realm once.
        if (!m_9236_().f_46443_ && !readingSave && innateRealmInitialized) {
            applyAgeBaseAttributes();
            if (!m_6162_()) {
                applyAdultRealmOnce();
            }
        }
    }

    /**
     * Rewrites health and attack bases for the current age, and lowers health that now exceeds the
     * max, for example 30 becoming 16 under a juvenile base.
     */
    private void applyAgeBaseAttributes() {
        m_21051_(Attributes.f_22276_).m_22100_(m_6162_() ? BABY_MAX_HEALTH : ADULT_MAX_HEALTH);
        m_21051_(Attributes.f_22281_).m_22100_(m_6162_() ? BABY_ATTACK_DAMAGE : ADULT_ATTACK_DAMAGE);
        if (m_21223_() > m_21233_()) {
            m_21153_(m_21233_());
        }
    }

    private void applyAdultRealmOnce() {
        // The flag is set only inside the capability branch, so with no capability it stays false
        // and the tick tries again.
        if (adultRealmApplied || m_6162_() || readingSave || !innateRealmInitialized) {
            return;
        }
        BeastCapability.get(this).ifPresent(data -> {
            adultRealmApplied = true;
            applyAgeBaseAttributes();
            BeastCultivationHandler.applyRealmAttributes(this, data.getRealm());
            syncCultivationMirror(false);
        });
    }

    private void respondToThreat(LivingEntity threat) {
        if (!isValidThreat(threat) || !m_6084_()) {
            return;
        }
        // Every beast records the threat through m_6703_, but only adults pass it to m_6710_.
        m_6703_(threat);
        if (!m_6162_()) {
            m_6710_(threat);
        }
    }

    @Override
    public boolean isValidThreat(@Nullable LivingEntity threat) {
        // Threats must be alive and must not be the beast itself, another Qingxiao Yulin, an
        // m_7307_ ally, a player reporting m_7500_, or anything m_6779_ rejects, and must be
        // within 64 blocks.
        return threat != null
                && threat != this
                && threat.m_6084_()
                && !threat.m_5833_()
                && (!(threat instanceof Player player) || !player.m_7500_())
                && !(threat instanceof QingxiaoYulinEntity)
                && !m_7307_(threat)
                && m_6779_(threat)
                && m_20280_(threat) <= maxRetaliationDistanceSqr();
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // A juvenile's target is always cleared, whoever calls this.
        super.m_6710_(m_6162_() ? null : target);
    }

    static double maxRetaliationDistanceSqr() {
        return MAX_RETALIATION_DISTANCE * MAX_RETALIATION_DISTANCE;
    }

    /**
     * Hooks for game tests; the override is read only by initializeInnateRealmIfPossible, so set
     * it before the beast is added or finalized.
     */
    public void setInnateRealmOverrideForGameTest(@Nullable Realm realm) {
        this.innateRealmOverrideForGameTest = realm;
    }

    public void syncCultivationForGameTest() {
        syncCultivationMirror(false);
    }

    public void setPrimaryTrackForGameTest(AnimationTrack track) {
        setPrimaryTrack(track);
    }

    /**
     * Runs the combat tick directly, without the client, stasis and realm steps of the main tick.
     */
    public void tickCombatForGameTest() {
        combat.tickServer();
    }

    public boolean beginAntlerStrikeForGameTest(@Nullable LivingEntity target) {
        return beginAntlerStrike(target);
    }

    public boolean beginRearStompForGameTest(@Nullable LivingEntity target) {
        return beginRearStomp(target);
    }

    public boolean beginTailSweepForGameTest(@Nullable LivingEntity target) {
        return beginTailSweep(target);
    }

    public boolean beginLongLeapForGameTest(@Nullable LivingEntity target) {
        return beginLongLeap(target);
    }

    boolean beginAerialLeap(@Nullable LivingEntity target) {
        return combat.beginAerialLeap(target);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // A landing the combat controller claims from an aerial leap skips super's fall handling
        // and returns false.
        if (combat.consumeAerialLanding()) {
            return false;
        }
        return super.m_142535_(distance, multiplier, source);
    }

    public boolean beginAlertForGameTest(boolean roar) {
        return beginAlert(roar);
    }

    public boolean beginDivineArtForGameTest(Spell spell) {
        return beginDivineArt(spell);
    }

    public boolean hasActiveAttackForGameTest() {
        return combat.hasActiveAttack();
    }

    public boolean isChannelingForGameTest() {
        return combat.isChanneling();
    }

    public int activeAttackTicksForGameTest() {
        return combat.activeAttackTicks();
    }

    public int settledHitsForGameTest() {
        return combat.settledHits();
    }

    public double leapAppliedBlocksForGameTest() {
        return combat.leapAppliedBlocks();
    }

    public boolean drivesOwnMotionForGameTest() {
        return combat.drivesOwnMotion();
    }

    public boolean hasThreatBehindForGameTest(double halfArcDegrees, double reach) {
        return hasThreatBehind(halfArcDegrees, reach);
    }

    public int antlerCooldownForGameTest() {
        return combat.antlerCooldown();
    }

    /** Game-test hook that fixes the gender. */
    public void setGenderForGameTest(boolean male) {
        // Marking it rolled stops rollGenderIfNeeded from replacing the fixed value on a later
        // 20-tick pass.
        f_19804_.m_135381_(DATA_GENDER_MALE, male);
        genderRolled = true;
    }

    /**
     * Clips with a byte network id, authored length in seconds and a loop flag; durationTicks
     * comes from YulinMotionRules.clipTicks, for example RUN at 18 / 25 = 0.72 seconds and DEATH
     * at 1.8 seconds.
     */
    public enum AnimationTrack {
        IDLE(0, 4.0D, true),
        WALK(1, 1.2D, true),
        RUN(2, 18.0D / 25.0D, true),
        GRAZE(3, 3.0D, true),
        REST(4, 4.0D, true),
        REST_ENTER(5, 1.6D, false),
        REST_EXIT(6, 1.6D, false),
        ALERT(7, 1.8D, false),
        ROAR(8, 2.2D, false),
        ANTLER_STRIKE(9, 1.25D, false),
        REAR_STOMP(10, 2.1D, false),
        TAIL_SWEEP(11, 1.779487D, false),
        QI_CAST(12, 2.6D, false),
        LONG_LEAP(13, 2.6D, false),
        HURT(14, 0.5D, false),
        DEATH(15, 36.0D / 20.0D, false);

        private final byte networkId;
        private final double authoredSeconds;
        private final int durationTicks;
        private final boolean looping;

        AnimationTrack(int id, double seconds, boolean loop) {
            this.networkId = (byte) id;
            this.authoredSeconds = seconds;
            this.durationTicks = YulinMotionRules.clipTicks(seconds);
            this.looping = loop;
        }

        public byte networkId() {
            return networkId;
        }

        public double authoredSeconds() {
            return authoredSeconds;
        }

        public int durationTicks() {
            return durationTicks;
        }

        public boolean looping() {
            return looping;
        }

        /**
         * Linear scan over all tracks returning the first matching id, so ids must stay unique;
         * unknown ids give IDLE.
         */
        public static AnimationTrack fromNetworkId(int id) {
            for (AnimationTrack track : values()) {
                if (track.networkId == id) return track;
            }
            return IDLE;
        }
    }
}
