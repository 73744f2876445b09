/*
 * Runs an amphibious beast that cultivates. It keeps its realm, sub-stage, Qi, zhenyuan
 * allocation, spells, techniques, gender and current animation in synced entity data, so client
 * render and UI code can read them without the server capability. On the server it rolls an innate
 * realm once, then mirrors the BeastCapability into that data once a second and recovers Qi at the
 * same time. It rebuilds technique attribute modifiers only when the technique list changes.
 * Combat and animation playback go to two controllers, which call back into the package-private
 * begin* and setPrimaryTrack methods. During a save load a readingSave flag holds off realm
 * initialization until the saved fields are restored.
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
import com.teldavo.cultivation.entity.ai.ResidentAmphibiousPathNavigation;
import com.teldavo.cultivation.event.BeastCultivationHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.TimeAccelerated;

import java.util.ArrayList;
import java.util.List;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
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
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XuanyuanLongguiEntity extends Animal implements BeastCombatant, TimeAccelerated, BeastAnimationSource {

    public static final float HITBOX_WIDTH = 2.6f;
    public static final float HITBOX_HEIGHT = 2.2f;
    /**
     * Returned by m_6134_ while m_6162_ is true, and the eye height follows it: 1.4 × 0.6 gives
     * 0.84 blocks for a juvenile against 1.4 for an adult.
     */
    public static final float JUVENILE_SCALE = 0.6f;
    /**
     * Value passed to m_146762_ on each offspring made in m_142606_.
     */
    public static final int JUVENILE_AGE_TICKS = -24000;
    public static final float EYE_HEIGHT_BLOCKS = 1.4f;
    /**
     * Used both as the registered base in createAttributes and by applyAgeBaseAttributes, which
     * swaps between these adult values and the BABY_* values below whenever the age state is
     * reapplied.
     */
    public static final double ADULT_MAX_HEALTH = 48.0;
    public static final double ADULT_ATTACK_DAMAGE = 8.0;
    public static final double BABY_MAX_HEALTH = 18.0;
    public static final double BABY_ATTACK_DAMAGE = 3.0;
    public static final double KNOCKBACK_RESISTANCE = 0.6;

    /**
     * Each track has a byte id carried in DATA_PRIMARY_TRACK, a length in ticks and a looping
     * flag. The ids run 0 to 13 and must stay unique, because fromNetworkId returns the first
     * match. DEATH's 56 ticks matches the removal delay in m_6153_.
     */
    public enum AnimationTrack {
        IDLE(0, 100, true),
        WALK(1, 48, true),
        SWIM(2, 60, true),
        BITE(3, 24, false),
        TAIL_SWEEP(4, 76, false),
        SHELL_GUARD(5, 48, false),
        TIDAL_ROAR(6, 64, false),
        HEAVY_STOMP(7, 60, false),
        HURT(8, 13, false),
        DEATH(9, 56, false),
        CAST_TIDAL_BURST(10, 68, false),
        CAST_MOUNTAIN_SEAL(11, 80, false),
        CAST_JADE_LANCES(12, 72, false),
        FORWARD_LEAP(13, 52, false);

        private final byte networkId;
        private final int durationTicks;
        private final boolean looping;

        /**
         * The int id is narrowed to a byte for the synced field, so ids must stay within byte
         * range to survive the round trip.
         */
        AnimationTrack(int networkId, int durationTicks, boolean looping) {
            this.networkId = (byte) networkId;
            this.durationTicks = durationTicks;
            this.looping = looping;
        }

        public byte networkId() { return networkId; }

        public int durationTicks() { return durationTicks; }

        public boolean looping() { return looping; }

        /**
         * A linear scan over the 14 values. An id that matches no track, such as 99, resolves to
         * IDLE rather than throwing, so stale or bad synced data just plays idle.
         */
        public static AnimationTrack fromNetworkId(int id) {
            for (AnimationTrack track : values()) {
                if (track.networkId == id) {
                    return track;
                }
            }
            return IDLE;
        }
    }

    /**
     * Paired by index with INNATE_WEIGHTS. rollInnateRealm walks this array's length and indexes
     * the weights with it, so the two arrays must keep the same length and order.
     */
    public static final Realm[] INNATE_REALMS = {
            Realm.QI_REFINING,
            Realm.FOUNDATION_BUILDING,
            Realm.GOLDEN_CORE,
            Realm.NASCENT_SOUL,
            Realm.SOUL_FORMATION,
            Realm.VOID_REFINING
    };

    /**
     * The weights sum to 100, so each reads as a percentage: Qi Refining 40%, Foundation Building
     * 25%, down to Void Refining 4%.
     */
    public static final int[] INNATE_WEIGHTS = {40, 25, 15, 10, 6, 4};

    /**
     * Compared squared (24 × 24 = 576) against squared distance in isValidThreat, so no square
     * root is taken.
     */
    private static final double MAX_RETALIATION_DISTANCE = 24.0;
    /**
     * Save keys read back in m_7378_. Renaming one makes existing saves load without that value.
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
     * The three DATA_PRIMARY_* fields together describe the playing animation: the track id, a
     * counter bumped on every setPrimaryTrack call so replaying the same track is still a visible
     * change, and the game time the track started.
     */
    private static final EntityDataAccessor<Byte> DATA_PRIMARY_TRACK =
            SynchedEntityData.m_135353_(XuanyuanLongguiEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_SEQUENCE =
            SynchedEntityData.m_135353_(XuanyuanLongguiEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> DATA_PRIMARY_START_GAME_TIME =
            SynchedEntityData.m_135353_(XuanyuanLongguiEntity.class, EntityDataSerializers.f_244073_);
    /**
     * The realm, sub-stage and Qi fields hold the server capability's state as mirrored by
     * syncCultivationMirror. They are stored as ordinals and read back through clamping getters.
     */
    private static final EntityDataAccessor<Integer> DATA_REALM_ORD =
            SynchedEntityData.m_135353_(XuanyuanLongguiEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SUB_STAGE_ORD =
            SynchedEntityData.m_135353_(XuanyuanLongguiEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_CURRENT_QI =
            SynchedEntityData.m_135353_(XuanyuanLongguiEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_MAX_QI =
            SynchedEntityData.m_135353_(XuanyuanLongguiEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_GENDER_MALE =
            SynchedEntityData.m_135353_(XuanyuanLongguiEntity.class, EntityDataSerializers.f_135035_);
    /**
     * These hold comma-joined ids, and an empty string means none. The getters test for empty
     * before splitting, because splitting an empty string gives one empty id.
     */
    private static final EntityDataAccessor<String> DATA_SPELL_IDS_CSV =
            SynchedEntityData.m_135353_(XuanyuanLongguiEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_TECHNIQUE_IDS_CSV =
            SynchedEntityData.m_135353_(XuanyuanLongguiEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_ZHENYUAN_CSV =
            SynchedEntityData.m_135353_(XuanyuanLongguiEntity.class, EntityDataSerializers.f_135030_);

    // Fixed UUIDs so the technique modifiers can be found and replaced.
    private static final UUID BEAST_TECHNIQUE_HP_UUID =
            UUID.nameUUIDFromBytes("teldavo.beast.technique.hp".getBytes());
    private static final UUID BEAST_TECHNIQUE_SPEED_UUID =
            UUID.nameUUIDFromBytes("teldavo.beast.technique.speed".getBytes());

    /**
     * Both controllers receive this entity during field initialization, before the constructor
     * body runs, and keep the per-attack and per-animation state that this class delegates to.
     */
    private final XuanyuanLongguiAnimationController animations = new XuanyuanLongguiAnimationController(this);
    private final XuanyuanLongguiCombatController combat = new XuanyuanLongguiCombatController(this);
    /**
     * Set once the adult realm attributes have been applied, and saved as "AdultRealmApplied". It
     * keeps applyAdultRealmOnce from repeating on later ticks or age changes.
     */
    private boolean adultRealmApplied;
    /**
     * True only while super.m_7378_ reads a save. Callbacks reached during that read (realm
     * initialization, m_30232_, applyAdultRealmOnce) return early instead of rolling a fresh realm
     * over data not yet restored.
     */
    private boolean readingSave;
    /**
     * Saved with the entity, so a loaded beast never re-rolls its innate realm.
     */
    private boolean innateRealmInitialized;
    /**
     * Set when gender is rolled at spawn or later by rollGenderIfNeeded. It is saved so the roll
     * happens at most once per beast.
     */
    private boolean genderRolled;
    // Set for substitutable spawns; the substitution itself is carried out elsewhere.
    private boolean pendingRogueSubstitution;
    // Game time at which the current freeze began, or -1 while the entity ticks normally.
    // On release the animation start is shifted forward by the whole paused span.
    private long stasisStartedAt = -1L;
    // Cached so the bonus and attribute modifiers are only rebuilt when the technique set changes.
    private String cachedTechniqueCsv;
    /**
     * Shared between refreshKnowledge and aggregatedBeastBonus. It starts with no cached csv, so
     * the first call to either one always aggregates.
     */
    private Technique.Bonus cachedBeastBonus = Technique.Bonus.NONE;
    /**
     * When non-null, this realm replaces the random innate roll in
     * initializeInnateRealmIfPossible.
     */
    @Nullable
    private Realm innateRealmOverrideForGameTest;

    /**
     * Water is given 0 through m_21441_, and the default movement and look controls are replaced
     * with smooth-swimming ones, so the beast paths and turns through water as well as on land.
     */
    public XuanyuanLongguiEntity(EntityType<? extends XuanyuanLongguiEntity> type, Level level) {
        super(type, level);
        this.m_21441_(BlockPathTypes.WATER, 0.0F);
        this.m_274367_(1.0f);
        this.f_21342_ = new SmoothSwimmingMoveControl(this, 85, 10, 0.10F, 0.50F, false);
        this.f_21365_ = new SmoothSwimmingLookControl(this, 20);
    }

    /**
     * Registered base values. Health and attack start at the adult figures, and
     * applyAgeBaseAttributes later overwrites them for babies; swim speed takes its base from
     * LongguiAquaticRules.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, ADULT_MAX_HEALTH)
                .m_22268_(Attributes.f_22281_, ADULT_ATTACK_DAMAGE)
                .m_22268_(Attributes.f_22279_, 0.22)
                .m_22268_(Attributes.f_22278_, KNOCKBACK_RESISTANCE)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(ForgeMod.SWIM_SPEED.get(),
                        LongguiAquaticRules.beastSwimSpeedAttributeBase());
    }

    public int m_5792_() { return 1; }

    protected boolean m_6125_() { return true; }

    /**
     * Starting values seen before the first server sync: the mortal realm at the early sub-stage
     * with its Qi capacity, no Qi, male, empty id lists, and IDLE at sequence 0.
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

    protected void m_8099_() {
        // The humanoid goal takes the highest priority; the rest come from the AI setup.
        this.f_21345_.m_25352_(-1, new NativeBeastHumanoidGoal(this));
        XuanyuanLongguiAi.registerGoals(this, this.f_21345_, this.f_21346_);
    }

    /**
     * Path planning goes through ResidentAmphibiousPathNavigation instead of the default
     * navigator.
     */
    protected PathNavigation m_6037_(Level level) { return new ResidentAmphibiousPathNavigation(this, level); }

    /**
     * Cheap checks run first: a null target, a different level, a target flagged by m_213877_, or
     * one beyond 64 blocks (squared 4096). Only then comes the chunk loop in residentBetween,
     * whose cost grows with the area between the two positions.
     */
    @Override
    public boolean m_142582_(Entity target) {
        if (target == null || target.m_9236_() != this.m_9236_() || target.m_213877_() || this.m_20280_(target) > 64.0 * 64.0) {
            return false;
        }
        // Targets across non-resident chunks are not visible.
        if (this.m_9236_() instanceof ServerLevel server
                && !residentBetween(server, this.m_20183_(), target.m_20183_())) {
            return false;
        }
        return super.m_142582_(target);
    }

    /**
     * Every chunk in the rectangle spanned by the two positions is resident.
     */
    static boolean residentBetween(ServerLevel server, BlockPos from, BlockPos to) {
        for (int cx = Math.min(from.m_123341_(), to.m_123341_()) >> 4;
                     cx <= Math.max(from.m_123341_(), to.m_123341_()) >> 4; cx++) {
            for (int cz = Math.min(from.m_123343_(), to.m_123343_()) >> 4;
                         cz <= Math.max(from.m_123343_(), to.m_123343_()) >> 4; cz++) {
                if (!ChunkResidency.isResident(server, cx, cz)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean m_6040_() { return true; }

    public boolean m_6063_() { return false; }

    @Override
    @NotNull
    public MobType m_6336_() { return MobType.f_21644_; }

    /**
     * While the combat controller locks movement, the steering input is replaced by the zero
     * vector, but super still runs with it, so only the input is suppressed, not the call.
     */
    @Override
    public void m_7023_(@NotNull Vec3 input) {
        if (this.isMovementLocked()) {
            input = Vec3.f_82478_;
        }
        super.m_7023_(input);
    }

    /**
     * Spawn-time setup. The sedimentation mark gets the spawn reason before super. Gender is
     * rolled and flagged here, so rollGenderIfNeeded never rolls again. The substitution flag
     * records the reason, and realm setup is tried now but does nothing if the capability is not
     * available yet.
     */
    @Nullable
    @Override
    public SpawnGroupData m_6518_(@NotNull ServerLevelAccessor level,
                                  @NotNull DifficultyInstance difficulty,
                                  @NotNull MobSpawnType reason,
                                  @Nullable SpawnGroupData spawnData,
                                  @Nullable CompoundTag dataTag) {
        NaturalSedimentation.mark(this, reason);
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        this.f_19804_.m_135381_(DATA_GENDER_MALE, this.m_217043_().m_188499_());
        this.genderRolled = true;
        // Only flagged here by spawn reason; the swap itself happens elsewhere.
        this.pendingRogueSubstitution = BeastRogueSubstitutionRules.isSubstitutableSpawn(reason);
        this.initializeInnateRealmIfPossible();
        return result;
    }

    @Override
    public boolean pendingNaturalSpawnSubstitution() {
        return this.pendingRogueSubstitution;
    }

    /**
     * The code that carries out the substitution calls this, so the spawn is not handed over
     * twice.
     */
    @Override
    public void clearPendingNaturalSpawnSubstitution() {
        this.pendingRogueSubstitution = false;
    }

    /**
     * This roll reaches beasts that skipped m_6518_ or loaded from a save without a rolled gender.
     * The male default set during loading therefore lasts only until the next whole-second server
     * tick.
     */
    private void rollGenderIfNeeded() {
        if (this.m_9236_().f_46443_ || this.genderRolled) {
            return;
        }
        this.f_19804_.m_135381_(DATA_GENDER_MALE, this.m_217043_().m_188499_());
        this.genderRolled = true;
    }

    /**
     * On the server, joining the world retries realm setup and fills the synced mirror right away,
     * without waiting for the next whole-second tick. Qi recovery is left off for this sync.
     */
    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (!this.m_9236_().f_46443_) {
            this.initializeInnateRealmIfPossible();
            this.syncCultivationMirror(false);
        }
    }

    /**
     * Server-side, leaving the world passes this entity's UUID to BeastSpellCaster.forget.
     */
    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (!this.m_9236_().f_46443_) {
            BeastSpellCaster.forget(this.m_20148_());
        }
    }

    /**
     * The order matters. The client only advances visuals. A stopped beast returns before anything
     * else. Realm setup is retried until it succeeds. Combat ticks every call, self-rescue every
     * 5th and the cultivation mirror every 20th, all keyed off f_19797_.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAnimationTick.tick(this));
            return;
        }
        // While stopped by time stasis the beast does nothing server-side; on release the
        // animation start time is shifted by the paused span.
        if (TimeStasisHandler.isEntityStopped(this)) {
            // Only the first stopped tick is recorded. Later stopped ticks keep it, so the paused
            // span covers the whole freeze.
            if (this.stasisStartedAt < 0L) {
                this.stasisStartedAt = this.m_9236_().m_46467_();
            }
            return;
        }
        // Example: stopped at game time 1000 and released at 1060 gives paused = 60. An animation
        // that started at 500 is moved to 560, so the client resumes at the same frame instead of
        // jumping 60 ticks ahead.
        if (this.stasisStartedAt >= 0L) {
            long paused = Math.max(0L, this.m_9236_().m_46467_() - this.stasisStartedAt);
            this.f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME, this.primaryAnimationStartGameTime() + paused);
            this.stasisStartedAt = -1L;
        }
        // Retried every tick because the capability may not have been available at spawn or when
        // added. Once the flag is set it returns at the first check.
        this.initializeInnateRealmIfPossible();
        // This catches adults whose realm was not yet applied, for example when initialization had
        // not run when m_30232_ fired. applyAdultRealmOnce rechecks every guard itself.
        if (!this.m_6162_() && !this.adultRealmApplied) {
            this.applyAdultRealmOnce();
        }
        this.combat.tickServer();
        // Self-rescue is checked every 5 ticks.
        if (this.f_19797_ % 5 == 0) {
            BeastSpellCaster.trySelfRescue(this);
        }
        // Cultivation mirroring and Qi recovery run once per second.
        if (this.f_19797_ % 20 == 0) {
            this.rollGenderIfNeeded();
            this.syncCultivationMirror(true);
        }
    }

    /**
     * Mirrors the beast cultivation capability into the synced entity data read by client
     * UI and render code, optionally recovering one second of Qi.
     */
    private void syncCultivationMirror(boolean recoverQi) {
        BeastCapability.get(this).ifPresent(beastData -> {
            Realm beastRealm = beastData.getRealm();
            SubStage beastSubStage = BeastProgressionRules.subStageFor(
                    beastRealm, beastData.getQiAccumulated());
            Realm previousRealm = this.getRealm();
            SubStage previousSubStage = this.getSubStage();
            boolean realmChanged = beastRealm.ordinal()
                    != this.f_19804_.m_135370_(DATA_REALM_ORD);
            // A realm change counts as a stage change even when the sub-stage ordinal stays the
            // same, for example early stage of one realm to early stage of the next.
            boolean stageChanged = realmChanged || beastSubStage != previousSubStage;
            this.f_19804_.m_135381_(DATA_REALM_ORD, beastRealm.ordinal());
            this.f_19804_.m_135381_(DATA_SUB_STAGE_ORD, beastSubStage.ordinal());

            int[] rawZhenyuan = this.getZhenyuanAttrs();
            // Beasts without an allocation get an initial one; stage changes transition the existing one.
            if (beastRealm != Realm.MORTAL
                    && BeastZhenyuanRules.sum(rawZhenyuan) == 0) {
                rawZhenyuan = BeastZhenyuanRules.initial(
                        beastRealm, beastSubStage, this.m_217043_());
                this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(rawZhenyuan));
            } else if (stageChanged) {
                rawZhenyuan = BeastZhenyuanRules.transition(rawZhenyuan,
                        previousRealm, previousSubStage, beastRealm, beastSubStage, this.m_217043_());
                this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(rawZhenyuan));
            }
            // Effects and capacity use the effective values. DATA_ZHENYUAN_CSV keeps the raw
            // allocation, so a new effective adjustment is not written back into it.
            int[] zhenyuan = BeastZhenyuanRules.effective(this, rawZhenyuan, this.beastLineage(), beastRealm);
            BeastZhenyuanEffects.apply(this, zhenyuan);
            // A realm change refills health.
            if (realmChanged && this.m_6084_() && !this.m_21224_()) {
                this.m_21153_(this.m_21233_());
            }
            this.f_19804_.m_135381_(DATA_MAX_QI, this.nativeQiCapacity(zhenyuan));

            // getMaxQi passes the raw capacity just written through InfernoWorld.capacity, so max
            // can differ from the value set on the line above.
            int max = this.getMaxQi();
            int current = this.f_19804_.m_135370_(DATA_CURRENT_QI);
            // A realm change refills Qi to the new max instead of recovering, matching the health
            // refill above.
            if (realmChanged) {
                current = max;
            } else if (recoverQi && !BeastQiRecoveryRules.suppressed(this)) {
                // The sum is taken as a long so a large current plus a large per-second rate
                // cannot wrap. For example, 2,000,000,000 + 500,000,000 stays positive and is then
                // capped at max.
                current = (int) Math.min(max, (long) current + BeastQiRecoveryRules.perSecond(this));
            }
            // The final clamp also lowers current Qi when the capacity has shrunk, for example
            // after a zhenyuan change or a value loaded from a save.
            this.f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, Math.min(max, current)));
            this.refreshKnowledge(beastRealm);
        });
    }

    /**
     * Applies extra ticks from time acceleration: advances cultivation and, on whole-second
     * ticks, recovers Qi for the whole batch.
     */
    @Override
    public void advanceAcceleratedTicks(int extraTicks) {
        if (!(this.m_9236_() instanceof ServerLevel) || extraTicks <= 0
                || !this.m_6084_() || this.m_213877_() || TimeStasisHandler.isEntityStopped(this)) {
            return;
        }
        int bounded = Math.min(99, extraTicks);
        TimeAccelerated cultivation = BeastCultivationHandler.acceleratedProgress(this);
        if (cultivation != null) {
            cultivation.advanceAcceleratedTicks(bounded);
        }
        // Qi recovery is applied only on whole-second ticks.
        if (this.f_19797_ % 20 != 0) {
            return;
        }
        this.syncCultivationMirror(false);
        if (BeastQiRecoveryRules.suppressed(this)) {
            return;
        }
        long recovery = BeastQiRecoveryRules.perSecond(this);
        // If the product would pass Long.MAX_VALUE it saturates there, and it is narrowed to
        // Integer.MAX_VALUE before the cast, so the amount handed to restoreQi is never negative.
        long total = recovery > Long.MAX_VALUE / bounded ? Long.MAX_VALUE : recovery * bounded;
        this.restoreQi((int) Math.min(Integer.MAX_VALUE, total));
    }

    /** Keeps client-only classes out of the common entity code. */
    private static final class ClientAnimationTick {
        /**
         * While TimeStasisClientEffects reports the beast frozen, the client animation controller
         * is not ticked, so the visible pose holds for the whole freeze.
         */
        private static void tick(XuanyuanLongguiEntity beast) {
            if (!TimeStasisClientEffects.isEntityVisuallyFrozen(beast)) {
                beast.animations.tickClient();
            }
        }
    }

    /**
     * Spells depend on lineage and realm. Techniques are also seeded with this entity's UUID bits,
     * so the same beast gets the same technique set on every refresh. Each synced string is
     * written only when it differs. Attribute modifiers are rebuilt only when the cached csv
     * differs, and it starts out unset, so the first call always applies them.
     */
    private void refreshKnowledge(Realm realm) {
        String spellCsv = String.join(",", BeastKnowledgeRules.spellIdsFor(this.beastLineage(), realm));
        if (!spellCsv.equals(this.f_19804_.m_135370_(DATA_SPELL_IDS_CSV))) {
            this.f_19804_.m_135381_(DATA_SPELL_IDS_CSV, spellCsv);
        }
        List<Technique> techniques = BeastKnowledgeRules.techniquesFor(realm,
                this.m_20148_().getLeastSignificantBits(), this.beastLineage());
        List<String> techniqueIds = new ArrayList<>();
        for (Technique technique : techniques) {
            techniqueIds.add(technique.id());
        }
        String techniqueCsv = String.join(",", techniqueIds);
        if (!techniqueCsv.equals(this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV))) {
            this.f_19804_.m_135381_(DATA_TECHNIQUE_IDS_CSV, techniqueCsv);
        }
        if (!techniqueCsv.equals(this.cachedTechniqueCsv)) {
            this.cachedTechniqueCsv = techniqueCsv;
            this.cachedBeastBonus = TechniqueStackingRules.aggregate(techniques);
            this.applyBeastTechniqueModifiers(this.cachedBeastBonus);
        }
    }

    /**
     * Each modifier has a fixed UUID. An existing one is removed before the new one is added, so
     * at most one modifier per UUID is present. The 1e-9 tolerance skips the rebuild when the
     * value is unchanged, and negative bonuses are clamped to 0, which leaves no modifier at all.
     */
    private void applyBeastTechniqueModifiers(Technique.Bonus bonus) {
        AttributeInstance health = this.m_21051_(Attributes.f_22276_);
        if (health != null) {
            AttributeModifier existing = health.m_22111_(BEAST_TECHNIQUE_HP_UUID);
            double target = Math.max(0, bonus.maxHp);
            if (existing == null || Math.abs(existing.m_22218_() - target) >= 1e-9) {
                if (existing != null) {
                    health.m_22120_(BEAST_TECHNIQUE_HP_UUID);
                }
                if (target != 0.0) {
                    health.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_HP_UUID,
                            "teldavo_beast_technique_hp", target, AttributeModifier.Operation.ADDITION));
                }
            }
        }
        AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            AttributeModifier existing = speed.m_22111_(BEAST_TECHNIQUE_SPEED_UUID);
            double target = Math.max(0.0, bonus.moveSpeed);
            if (existing == null || Math.abs(existing.m_22218_() - target) >= 1e-9) {
                if (existing != null) {
                    speed.m_22120_(BEAST_TECHNIQUE_SPEED_UUID);
                }
                if (target != 0.0) {
                    // MULTIPLY_TOTAL scales the final value by 1 + amount. A moveSpeed bonus of
                    // 0.15 on the 0.22 base gives 0.22 × 1.15 = 0.253.
                    speed.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_SPEED_UUID,
                            "teldavo_beast_technique_speed", target, AttributeModifier.Operation.MULTIPLY_TOTAL));
                }
            }
        }
    }

    /**
     * A weighted draw over INNATE_WEIGHTS. With a total of 100 and roll = 70: 70-40=30, 30-25=5,
     * 5-15=-10, which lands on GOLDEN_CORE. The top roll 99 runs down through every weight to -1
     * and lands on VOID_REFINING. The zero-total check and the final return cover weights that sum
     * to nothing.
     */
    public static Realm rollInnateRealm(boolean baby, RandomSource random) {
        if (baby) {
            // Babies always start at Qi Refining.
            return Realm.QI_REFINING;
        }
        int total = 0;
        for (int weight : INNATE_WEIGHTS) {
            total += weight;
        }
        if (total <= 0) {
            return Realm.QI_REFINING;
        }

        int roll = random.m_188503_(total);
        for (int i = 0; i < INNATE_REALMS.length; i++) {
            roll -= INNATE_WEIGHTS[i];
            if (roll < 0) {
                return INNATE_REALMS[i];
            }
        }
        return Realm.QI_REFINING;
    }

    /**
     * Runs only on the server, once, and not during a load. The age base attributes are set before
     * the realm attributes so the realm is applied on top of the right base. adultRealmApplied is
     * set for an adult here, so its realm is not applied a second time; a baby picks it up when it
     * grows. Health is refilled only when the promotion changed the realm.
     */
    private void initializeInnateRealmIfPossible() {
        if (this.m_9236_().f_46443_ || this.innateRealmInitialized || this.readingSave) {
            return;
        }
        BeastCapability.get(this).ifPresent(beast -> {
            this.applyAgeBaseAttributes();

            Realm bloodlineRealm = this.innateRealmOverrideForGameTest != null
                    ? this.innateRealmOverrideForGameTest
                    : rollInnateRealm(this.m_6162_(), this.m_217043_());
            Realm previousRealm = beast.getRealm();
            beast.promoteInnateRealm(bloodlineRealm);
            this.innateRealmInitialized = true;
            this.adultRealmApplied = !this.m_6162_();
            BeastCultivationHandler.applyRealmAttributes(this, beast.getRealm());
            this.syncCultivationMirror(false);
            if (beast.getRealm() != previousRealm && this.m_6084_() && !this.m_21224_()) {
                this.m_21153_(this.m_21233_());
            }
        });
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // Non-finite, non-positive and ignored damage is rejected outright.
        if (!Float.isFinite(amount) || amount <= 0.0f || this.m_6673_(source)) {
            return false;
        }
        // Retaliation and the hurt animation come after super, so rejected damage triggers
        // neither. The threat response needs a living attacker and a source outside the f_268718_
        // tag.
        boolean accepted = super.m_6469_(source, amount);
        if (accepted && !this.m_9236_().f_46443_) {
            if (!source.m_269533_(DamageTypeTags.f_268718_)
                    && source.m_7639_() instanceof LivingEntity attacker) {
                this.respondToThreat(attacker);
            }
            // Lethal hits leave the animation to the death sequence.
            if (this.m_6084_()) {
                this.combat.playHurt();
            }
        }
        return accepted;
    }

    /**
     * justDied is captured before super, so combat.onDeath fires only on the call that flips
     * f_20890_ from false to true; a repeat call when already flagged does nothing.
     */
    @Override
    public void m_6667_(@NotNull DamageSource source) {
        boolean justDied = !this.f_20890_;
        super.m_6667_(source);
        if (!this.m_9236_().f_46443_ && justDied && this.f_20890_) {
            this.combat.onDeath();
        }
    }

    /**
     * The counter is advanced on every call. At 56, which is the DEATH track's length, the server
     * broadcasts entity event 60 and removes the entity as KILLED. Changing the track length
     * without this threshold would cut the animation short or hold the body after it ends.
     */
    protected void m_6153_() {
        ++this.f_20919_;
        if (this.f_20919_ >= 56 && !this.m_9236_().f_46443_ && !this.m_213877_()) {
            this.m_9236_().m_7605_(this, (byte) 60);
            this.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Nullable
    protected SoundEvent m_7515_() {
        // m_188503_(6) gives 0 to 5, so a sound plays on about one call in six; otherwise null is
        // returned and nothing plays.
        return this.m_217043_().m_188503_(6) == 0 ? SoundEvents.f_12530_ : null;
    }

    @Nullable
    protected SoundEvent m_7975_(@NotNull DamageSource source) { return SoundEvents.f_12536_; }

    @Nullable
    protected SoundEvent m_5592_() { return SoundEvents.f_12531_; }

    protected void m_7355_(@NotNull BlockPos pos, @NotNull BlockState state) {
        this.m_5496_(SoundEvents.f_12487_, 0.3f, 0.55f);
    }

    public boolean m_6094_() { return false; }

    /**
     * The same item test routes these two items to breeding in m_6071_ instead of opening the
     * menu.
     */
    public boolean m_6898_(@NotNull ItemStack stack) {
        return stack.m_150930_(Items.f_41867_) || stack.m_150930_(Items.f_41910_);
    }

    /**
     * Both partners must be adults of this class, distinct instances, and both must have m_27593_
     * true.
     */
    public boolean m_7848_(@NotNull Animal other) {
        return other != this
                && other instanceof XuanyuanLongguiEntity mate
                && !this.m_6162_()
                && !mate.m_6162_()
                && this.m_27593_()
                && mate.m_27593_();
    }

    /**
     * The other parent is not used. The child gets only its age here, and its realm is rolled
     * later when it initializes, taking the baby branch of rollInnateRealm.
     */
    @Nullable
    public AgeableMob m_142606_(@NotNull ServerLevel level, @NotNull AgeableMob parent) {
        XuanyuanLongguiEntity child = ModEntities.XUANYUAN_LONGGUI.get().m_20615_(level);
        if (child != null) {
            child.m_146762_(JUVENILE_AGE_TICKS);
        }
        return child;
    }

    /**
     * The effective capacity and health are written next to the raw fields. These are the values
     * after InfernoWorld.capacity and after attribute modifiers. The combat controller's state is
     * written last.
     */
    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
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
        this.combat.writeNbt(tag);
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        // The try/finally clears readingSave even if super throws. Otherwise realm initialization
        // and the age callbacks would stay blocked for this entity's lifetime.
        this.readingSave = true;
        try {
            super.m_7378_(tag);
        } finally {
            this.readingSave = false;
        }
        this.adultRealmApplied = tag.m_128471_("AdultRealmApplied");
        this.innateRealmInitialized = tag.m_128471_(NBT_INNATE_REALM_INITIALIZED);
        // Negative saved counters are raised to 0. Realm and sub-stage ordinals are clamped to the
        // current enum sizes, so a saved realm of 99 loads as the last realm instead of breaking
        // the getters.
        this.f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE, Math.max(0, tag.m_128451_(NBT_ANIMATION_SEQUENCE)));
        // Current Qi is restored without comparing it to capacity. The clamp in the next mirror
        // sync brings it down if it exceeds the recomputed max.
        this.f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, tag.m_128451_(NBT_BEAST_CURRENT_QI)));
        this.f_19804_.m_135381_(DATA_REALM_ORD,
                Mth.m_14045_(tag.m_128451_(NBT_BEAST_REALM_ORD), 0, Realm.values().length - 1));
        this.f_19804_.m_135381_(DATA_SUB_STAGE_ORD,
                Mth.m_14045_(tag.m_128451_(NBT_BEAST_SUB_STAGE_ORD), 0, SubStage.values().length - 1));
        // A missing key parses to an empty allocation, which the next mirror sync initializes.
        this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV,
                BeastZhenyuanRules.toCsv(BeastZhenyuanRules.parseCsv(tag.m_128461_(NBT_BEAST_ZHENYUAN_CSV))));
        this.genderRolled = tag.m_128471_(NBT_BEAST_GENDER_ROLLED);
        // Saves without a rolled gender default to male.
        this.f_19804_.m_135381_(DATA_GENDER_MALE,
                !this.genderRolled || tag.m_128471_(NBT_BEAST_GENDER_MALE));
        // The age base attributes are reapplied after super, because the callbacks that would
        // normally do this were skipped while readingSave was true.
        this.applyAgeBaseAttributes();
        this.combat.readNbt(tag);
        // Recompute the Qi capacity before restoring the saved vitals.
        this.f_19804_.m_135381_(DATA_MAX_QI, this.nativeQiCapacity(this.getEffectiveZhenyuanAttrs()));
        this.restoreNativeVitals(tag);
    }

    /**
     * The ordinal is clamped before indexing, so an out-of-range synced value picks the nearest
     * valid realm instead of throwing.
     */
    @Override public Realm getRealm() {
        Realm[] realms = Realm.values();
        return realms[Mth.m_14045_(this.f_19804_.m_135370_(DATA_REALM_ORD), 0, realms.length - 1)];
    }
    @Override public SubStage getSubStage() {
        SubStage[] stages = SubStage.values();
        return stages[Mth.m_14045_(this.f_19804_.m_135370_(DATA_SUB_STAGE_ORD), 0, stages.length - 1)];
    }
    @Override public int getLooseImmortalTribulations() { return 0; }
    /**
     * The beast cannot take a casting posture while an attack is active, while it is channeling,
     * or while BeastSpellCaster reports it restrained.
     */
    @Override public boolean isCastingPostureBlocked() { return this.combat.hasActiveAttack() || this.combat.isChanneling() || BeastSpellCaster.isRestrained(this); }
    /**
     * Package-private entry points for starting attacks. Each returns the combat controller's
     * answer, so false means the attack was refused and nothing started.
     */
    boolean beginDivineArt(Spell spell) { return this.combat.beginDivineArt(spell); }
    public void playShellGuard() { if (!this.m_9236_().f_46443_) this.combat.playShellGuard(); }
    boolean beginBite(@Nullable LivingEntity target) { return this.combat.beginBite(target); }
    boolean beginTailSweep(@Nullable LivingEntity target) { return this.combat.beginTailSweep(target); }
    boolean beginHeavyStomp(@Nullable LivingEntity target) { return this.combat.beginHeavyStomp(target); }
    boolean beginForwardLeap(@Nullable LivingEntity target) { return this.combat.beginForwardLeap(target); }
    boolean tailSweepReady() { return this.combat.tailSweepCooldown() <= 0; }
    /**
     * A threat counts only if it is within 4.5 blocks behind the beast and also passes
     * isValidThreat.
     */
    boolean hasThreatBehind() { return BeastPlayerAttackRules.anyThreatBehind(this, 4.5, this::isValidThreat); }

    /**
     * Whether the beast should head for water, based on its target and its own position.
     */
    public boolean prefersWater() {
        LivingEntity target = this.m_5448_();
        return LongguiAquaticRules.preferWater(target != null, target != null && target.m_20069_(), this.m_20069_());
    }

    boolean drivesOwnMotion() { return this.combat.drivesOwnMotion(); }
    /**
     * Navigation is stopped and the horizontal velocity zeroed while the vertical part is kept, so
     * a locked beast still falls or sinks but stops sliding.
     */
    public void lockMovement() {
        this.m_21573_().m_26573_();
        this.m_6858_(false);
        this.m_7910_(0.0f);
        this.m_20256_(new Vec3(0.0, this.m_20184_().f_82480_, 0.0));
    }
    @Override public boolean isMovementLocked() { return this.combat.isMovementLocked(); }
    /**
     * Server only. It always selects IDLE, and because setPrimaryTrack bumps the sequence, this
     * restarts IDLE even when it is already playing.
     */
    void refreshLocomotionTrack() {
        if (this.m_9236_().f_46443_) return;
        this.setPrimaryTrack(AnimationTrack.IDLE);
    }
    /** Spells play no separate animation on this beast. */
    @Override
    public void playSpellAnimation(Spell spell) { }

    @Override public int getCurrentQi() { return Math.max(0, this.f_19804_.m_135370_(DATA_CURRENT_QI)); }
    /**
     * The raw synced capacity is floored at 0, then passed through InfernoWorld.capacity on every
     * read, so callers always see the adjusted maximum.
     */
    @Override public int getMaxQi() {
        return InfernoWorld.capacity(this, Math.max(0, this.f_19804_.m_135370_(DATA_MAX_QI)));
    }
    /**
     * All or nothing. With 30 Qi, a cost of 50 returns false and leaves Qi unchanged. Amounts of
     * zero or less succeed without spending anything.
     */
    @Override public boolean tryConsumeQi(int amount) {
        if (amount <= 0) return true;
        int current = this.getCurrentQi();
        if (current < amount) return false;
        this.f_19804_.m_135381_(DATA_CURRENT_QI, current - amount);
        return true;
    }
    @Override
    public int drainQi(int amount) {
        if (amount <= 0) return 0;
        int current = this.getCurrentQi();
        int taken = Math.min(current, amount);
        this.f_19804_.m_135381_(DATA_CURRENT_QI, current - taken);
        return taken;
    }
    @Override
    public int restoreQi(int amount) {
        if (amount <= 0) return 0;
        int current = this.getCurrentQi();
        int restored = Math.min(this.getMaxQi() - current, amount);
        if (restored <= 0) return 0;
        this.f_19804_.m_135381_(DATA_CURRENT_QI, current + restored);
        return restored;
    }

    @Override public boolean isGenderMale() { return this.f_19804_.m_135370_(DATA_GENDER_MALE); }

    /**
     * Built from synced data, so it also works on the client. The lineage and realm spells are
     * filtered by NativeBeastHumanoidGoal.visibleSpells and then unioned with BeastLearnedArts.
     * The list is rebuilt on every call, including from knowsSpell.
     */
    @Override
    public List<String> getSpellIds() {
        String csv = this.f_19804_.m_135370_(DATA_SPELL_IDS_CSV);
        return BeastLearnedArts.union(this, NativeBeastHumanoidGoal.visibleSpells(
                this, csv.isEmpty() ? List.of() : List.of(csv.split(","))));
    }

    @Override
    public boolean knowsSpell(Spell spell) {
        return spell != null && this.getSpellIds().contains(spell.id());
    }

    @Override
    public List<String> getTechniqueIds() {
        String csv = this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
        return csv.isEmpty() ? List.of() : List.of(csv.split(","));
    }

    @Override
    public List<String> getEquippedTechniqueIds() {
        return this.getTechniqueIds();
    }

    /**
     * The first listed technique stands as the single technique id, or "" when there are none.
     */
    @Override public String getTechniqueId() {
        List<String> ids = this.getTechniqueIds();
        return ids.isEmpty() ? "" : ids.get(0);
    }

    /**
     * This path resolves ids through Technique.byId and skips any id that returns null. It shares
     * its cache with refreshKnowledge, but unlike that method it never touches attribute
     * modifiers. On the client it is the only path that fills the cache.
     */
    public Technique.Bonus aggregatedBeastBonus() {
        // Rebuild the cached bonus only when the synced technique set has changed.
        String currentTechniqueCsv = this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
        if (!currentTechniqueCsv.equals(this.cachedTechniqueCsv)) {
            this.cachedTechniqueCsv = currentTechniqueCsv;
            List<Technique> equipped = new ArrayList<>();
            for (String id : this.getTechniqueIds()) {
                Technique technique = Technique.byId(id);
                if (technique != null) {
                    equipped.add(technique);
                }
            }
            this.cachedBeastBonus = TechniqueStackingRules.aggregate(equipped);
        }
        return this.cachedBeastBonus;
    }

    @Override
    public Technique.Bonus getAggregatedTechniqueBonus() {
        return this.aggregatedBeastBonus();
    }

    /**
     * Body defense combines the current realm with the aggregated technique defense. The attack
     * bonus below floors a negative aggregate at 0.
     */
    @Override public int getBodyDefense() { return BodyDefenseHelper.npcBodyDefense(this.getRealm(), this.aggregatedBeastBonus().defense); }
    @Override public int beastAttackBonus() { return Math.max(0, this.aggregatedBeastBonus().attack); }
    @Override public float effectiveMaxHealth() { return this.m_21233_(); }
    @Override public BeastLineage beastLineage() { return BeastLineage.XUAN_YUAN; }
    @Override
    public void notifyShieldedHit(@Nullable Entity attacker) {
        // Fully shielded hits still count as threats.
        if (attacker instanceof LivingEntity living) {
            this.respondToThreat(living);
        }
    }
    @Override public LivingEntity asEntity() { return this; }
    @Override public boolean isBeastCultivator() { return true; }
    @Override public long currentQi() { return this.getCurrentQi(); }
    @Override public long maxQi() { return this.getMaxQi(); }
    @Override public Component realmDisplayName() { return BeastProgressionRules.beastDisplayName(this.getRealm()); }
    @Override public int detailBodyAttack() { return this.beastAttackBonus(); }
    /**
     * Parsed from the synced csv on every call, so callers get the raw allocation, not the
     * effective one.
     */
    @Override public int[] getZhenyuanAttrs() {
        return BeastZhenyuanRules.parseCsv(this.f_19804_.m_135370_(DATA_ZHENYUAN_CSV));
    }

    @Override public long getNaturalQiRecoveryPerSecond() { return BeastQiRecoveryRules.perSecond(this); }

    /**
     * The order is breeding food, then the state checks, then the client short-circuit, then
     * opening the menu on the server. The entity id is written into the open buffer so the
     * client-side menu can find this beast. The loot preview is sent only if the player's open
     * container is that menu for this same entity.
     */
    @Override
    @NotNull
    public InteractionResult m_6071_(@NotNull Player player, @NotNull InteractionHand hand) {
        // Food goes to the default breeding interaction.
        if (this.m_6898_(player.m_21120_(hand))) {
            return super.m_6071_(player, hand);
        }
        // Only a living, unlocked beast without a target opens its menu.
        if (!this.m_6084_() || this.isMovementLocked() || this.m_5448_() != null) {
            return InteractionResult.PASS;
        }
        if (this.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) ->
                            new WanderingCultivatorMenu(containerId, inventory, this),
                    this.m_5446_()), buffer -> buffer.m_130130_(this.m_19879_()));
            // Send the loot preview to the menu that was just opened for this beast.
            if (serverPlayer.f_36096_ instanceof WanderingCultivatorMenu cultivatorMenu
                    && cultivatorMenu.getEntityId() == this.m_19879_()) {
                BeastLootPreview.sendTo(this, serverPlayer, cultivatorMenu.f_38840_);
            }
        }
        return InteractionResult.m_19078_(false);
    }

    void setPrimaryTrack(AnimationTrack track) {
        this.setPrimaryTrack(track, 0);
    }

    /**
     * A null track falls back to IDLE. The start time is back-dated by elapsedTicks so the client
     * begins mid-track: at game time 5000 with 12 elapsed, the start is 4988. It is floored at 0,
     * so game time 5 with 12 elapsed gives 0.
     */
    void setPrimaryTrack(AnimationTrack track, int elapsedTicks) {
        if (this.m_9236_().f_46443_) return;
        AnimationTrack nextTrack = track == null ? AnimationTrack.IDLE : track;
        this.f_19804_.m_135381_(DATA_PRIMARY_TRACK, nextTrack.networkId());
        this.f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE, this.f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE) + 1);
        this.f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME,
                Math.max(0L, this.m_9236_().m_46467_() - Math.max(0, elapsedTicks)));
    }

    /**
     * Each track's AnimationState lives in the animation controller. The network-id overload below
     * resolves unknown ids to IDLE first.
     */
    public AnimationState animationState(AnimationTrack track) {
        return this.animations.state(track);
    }

    @Override
    public AnimationState animationStateForNetworkId(int networkId) {
        return this.animations.state(AnimationTrack.fromNetworkId(networkId));
    }

    @Override public int animationTrackNetworkId() { return this.primaryAnimationTrack().networkId(); }
    @Override public int animationSequence() { return this.primaryAnimationSequence(); }
    @Override public long animationStartGameTime() { return this.primaryAnimationStartGameTime(); }
    @Override public Entity animationOwner() { return this; }

    public AnimationTrack primaryAnimationTrack() {
        return AnimationTrack.fromNetworkId(this.f_19804_.m_135370_(DATA_PRIMARY_TRACK));
    }

    /**
     * Negative values read back from synced data are floored at 0 here and in the start-time
     * getter.
     */
    public int primaryAnimationSequence() { return Math.max(0, this.f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE)); }

    public long primaryAnimationStartGameTime() {
        return Math.max(0L, this.f_19804_.m_135370_(DATA_PRIMARY_START_GAME_TIME));
    }

    public boolean innateRealmInitialized() { return this.innateRealmInitialized; }

    @Override
    public float m_6134_() { return this.m_6162_() ? JUVENILE_SCALE : 1.0f; }

    @Override
    protected float m_6431_(@NotNull Pose pose, @NotNull EntityDimensions dimensions) {
        return EYE_HEIGHT_BLOCKS * this.m_6134_();
    }

    /**
     * Server only, skipped during loading and before the innate realm exists. It resets the age
     * base attributes, and once the beast is no longer a baby it applies the adult realm, at most
     * once.
     */
    @Override
    protected void m_30232_() {
        super.m_30232_();
        if (this.m_9236_().f_46443_ || this.readingSave || !this.innateRealmInitialized) {
            return;
        }

        this.applyAgeBaseAttributes();
        if (!this.m_6162_()) {
            this.applyAdultRealmOnce();
        }
    }

    /**
     * Health is trimmed when the new maximum is lower. For example, a beast at 40 health whose
     * base drops to 18 ends at the new maximum. Raising the maximum does not heal.
     */
    private void applyAgeBaseAttributes() {
        this.m_21051_(Attributes.f_22276_).m_22100_(this.m_6162_() ? BABY_MAX_HEALTH : ADULT_MAX_HEALTH);
        this.m_21051_(Attributes.f_22281_).m_22100_(this.m_6162_() ? BABY_ATTACK_DAMAGE : ADULT_ATTACK_DAMAGE);
        if (this.m_21223_() > this.m_21233_()) {
            this.m_21153_(this.m_21233_());
        }
    }

    /**
     * The flag is set inside the capability callback, so if the capability is absent nothing is
     * marked and a later tick retries.
     */
    private void applyAdultRealmOnce() {
        if (this.adultRealmApplied || this.m_6162_() || this.readingSave || !this.innateRealmInitialized) {
            return;
        }
        BeastCapability.get(this).ifPresent(beast -> {
            this.adultRealmApplied = true;
            this.applyAgeBaseAttributes();
            BeastCultivationHandler.applyRealmAttributes(this, beast.getRealm());
            this.syncCultivationMirror(false);
        });
    }

    // Babies only remember the attacker; adults also target it.
    private void respondToThreat(LivingEntity threat) {
        // m_6703_ is called for every valid threat, and m_6710_ only for non-babies, which is the
        // split the comment above describes.
        if (!this.isValidThreat(threat) || !this.m_6084_()) {
            return;
        }
        this.m_6703_(threat);
        if (!this.m_6162_()) {
            this.m_6710_(threat);
        }
    }

    /**
     * Other beasts of this class never count as threats, so they do not fight each other. Players
     * with m_7500_ true are excluded, as are allies under m_7307_ and targets further than 24
     * blocks away.
     */
    @Override
    public boolean isValidThreat(@Nullable LivingEntity threat) {
        return threat != null
                && threat != this
                && threat.m_6084_()
                && !threat.m_5833_()
                && (!(threat instanceof Player player) || !player.m_7500_())
                && !(threat instanceof XuanyuanLongguiEntity)
                && !this.m_7307_(threat)
                && this.m_6779_(threat)
                && this.m_20280_(threat) <= maxRetaliationDistanceSqr();
    }

    /**
     * Babies are forced to a null target here, so no goal or other caller can give a baby a
     * target.
     */
    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        super.m_6710_(this.m_6162_() ? null : target);
    }

    static double maxRetaliationDistanceSqr() {
        return MAX_RETALIATION_DISTANCE * MAX_RETALIATION_DISTANCE;
    }

    /**
     * The hooks below let game tests drive the same private and package-private paths that normal
     * play uses. None of them adds behaviour of its own.
     */
    public void setInnateRealmOverrideForGameTest(@Nullable Realm realm) {
        this.innateRealmOverrideForGameTest = realm;
    }

    /**
     * Runs a mirror sync without Qi recovery, the same kind used when the beast is added to the
     * world.
     */
    public void syncCultivationForGameTest() {
        this.syncCultivationMirror(false);
    }

    public void setPrimaryTrackForGameTest(AnimationTrack track) {
        this.setPrimaryTrack(track);
    }

    /**
     * Advances combat by one server step without the stasis, realm or mirror work of the full
     * tick.
     */
    public void tickCombatForGameTest() {
        this.combat.tickServer();
    }

    public boolean beginBiteForGameTest(@Nullable LivingEntity target) {
        return this.beginBite(target);
    }

    public boolean beginTailSweepForGameTest(@Nullable LivingEntity target) {
        return this.beginTailSweep(target);
    }

    public boolean beginHeavyStompForGameTest(@Nullable LivingEntity target) {
        return this.beginHeavyStomp(target);
    }

    public boolean beginForwardLeapForGameTest(@Nullable LivingEntity target) {
        return this.beginForwardLeap(target);
    }

    public boolean beginDivineArtForGameTest(Spell spell) {
        return this.beginDivineArt(spell);
    }

    public boolean hasActiveAttackForGameTest() {
        return this.combat.hasActiveAttack();
    }

    public boolean isChannelingForGameTest() {
        return this.combat.isChanneling();
    }

    public int activeAttackTicksForGameTest() {
        return this.combat.activeAttackTicks();
    }

    public int settledHitsForGameTest() {
        return this.combat.settledHits();
    }

    public double leapAppliedBlocksForGameTest() {
        return this.combat.leapAppliedBlocks();
    }

    public boolean drivesOwnMotionForGameTest() {
        return this.combat.drivesOwnMotion();
    }

    public boolean hasThreatBehindForGameTest() {
        return this.hasThreatBehind();
    }

    public boolean tailSweepReadyForGameTest() {
        return this.tailSweepReady();
    }

    public int beginBiteCooldownRemainingForGameTest() {
        return this.combat.biteCooldown();
    }

    /**
     * Calls m_20073_ directly so a test can refresh fluid contact without waiting for a tick.
     */
    public void refreshFluidStateForGameTest() {
        this.m_20073_();
    }

    // The spawn position must be free of colliding entities.
    public boolean m_6914_(LevelReader level) { return level.m_45784_(this); }

    // Chunk generation always passes. Natural spawns need a resident waterside spot and may
    // not start inside water; other reasons use the default rules.
    @Override
    public boolean m_5545_(LevelAccessor level, MobSpawnType reason) {
        if (reason == MobSpawnType.CHUNK_GENERATION) {
            return true;
        }
        if (reason == MobSpawnType.NATURAL) {
            // Residency is checked before the fluid test. A natural spawn in a non-resident chunk
            // fails without looking at the block's fluid.
            if (!WatersideSpawnRules.resident(level, this.m_20183_())) {
                return false;
            }
            if (level.m_6425_(this.m_20183_()).m_205070_(FluidTags.f_13131_)) {
                return false;
            }
        }
        return super.m_5545_(level, reason);
    }

}
