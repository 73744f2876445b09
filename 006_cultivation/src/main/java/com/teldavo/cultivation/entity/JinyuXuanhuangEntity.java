/*
 * Runs a flying cultivator beast whose realm, sub-stage, Qi, zhenyuan attributes, gender and known
 * spells and techniques live in the beast capability and are mirrored into synced entity data. The
 * same synced data carries one primary animation track, given as a network id, a sequence counter
 * and a start game time. Each server tick goes in a fixed order: stasis bookkeeping, a one-time
 * innate realm roll, a one-time adult realm step, the combat controller, the flight model, then a
 * self-rescue check every five ticks and a mirror sync every twenty. Flight moves the body in
 * collision-checked steps against a cached floor height instead of using path navigation, and
 * combat and client animation state are handed to two controller objects that each instance owns.
 * Saving writes the mirrored values, and loading raises readingSave around the inherited read so
 * that no realm is rolled before the saved flags are back.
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
import com.teldavo.cultivation.cultivation.companion.CompanionOrders;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueStackingRules;
import com.teldavo.cultivation.entity.npc.ai.NpcFlightRoutePlanner;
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Jinyu Xuanhuang beast: a flying cultivator beast with synced animation tracks, a mirrored
 * realm/Qi state, and its own server-side flight model.
 *
 * <p>Realm attributes are applied through {@link BeastCultivationHandler}: this class defines
 * age-based base attributes, shared AI, and flight.</p>
 */
public class JinyuXuanhuangEntity extends Animal implements BeastCombatant, TimeAccelerated, BeastAnimationSource {

    /**
     * Adult hitbox width and height in blocks.
     */
    public static final float HITBOX_WIDTH = 2.4F;
    public static final float HITBOX_HEIGHT = 3.9F;
    /**
     * Size factor returned by the scale override for juveniles, so a juvenile's eye height is 3.2
     * × 0.60 = 1.92.
     */
    public static final float JUVENILE_SCALE = 0.60F;
    /**
     * The age the spawn and breeding paths give a juvenile.
     */
    public static final int JUVENILE_AGE_TICKS = -24000;
    /**
     * Cap on retaliation range in blocks, handed out squared (32 × 32 = 1024) by
     * maxRetaliationDistanceSqr so it can be compared against squared distances without a square
     * root.
     */
    private static final double MAX_RETALIATION_DISTANCE = 32.0D;
    /**
     * Save keys; each one is written by the save method m_7380_ and read back in m_7378_.
     */
    private static final String NBT_INNATE_REALM_INITIALIZED = "InnateBeastRealmInitialized";
    private static final String NBT_ANIMATION_SEQUENCE = "AnimationSequence";
    private static final String NBT_BEAST_CURRENT_QI = "BeastCurrentQi";
    private static final String NBT_BEAST_REALM_ORD = "BeastRealmOrd";
    private static final String NBT_BEAST_SUB_STAGE_ORD = "BeastSubStageOrd";
    /** 真元属性 CSV（见 {@link com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules}）。 */
    private static final String NBT_BEAST_ZHENYUAN_CSV = "BeastZhenyuanCsv";
    private static final String NBT_BEAST_GENDER_ROLLED = "BeastGenderRolled";
    private static final String NBT_BEAST_GENDER_MALE = "BeastGenderMale";
    private static final String NBT_FLYING = "Flying";
    private static final String NBT_LANDING = "Landing";
    /**
     * Byte network id of the current primary AnimationTrack; fromNetworkId maps an unknown value
     * back to IDLE.
     */
    private static final EntityDataAccessor<Byte> DATA_PRIMARY_TRACK =
            SynchedEntityData.m_135353_(JinyuXuanhuangEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Raised by one on every setPrimaryTrack call, so setting the same track twice still counts as
     * a fresh start.
     */
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_SEQUENCE =
            SynchedEntityData.m_135353_(JinyuXuanhuangEntity.class, EntityDataSerializers.f_135028_);
    /** Game time at which the primary track started. */
    private static final EntityDataAccessor<Long> DATA_PRIMARY_START_GAME_TIME =
            SynchedEntityData.m_135353_(JinyuXuanhuangEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Realm ordinal; getRealm clamps it into the Realm range before indexing.
     */
    private static final EntityDataAccessor<Integer> DATA_REALM_ORD =
            SynchedEntityData.m_135353_(JinyuXuanhuangEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Sub-stage ordinal, clamped the same way by getSubStage.
     */
    private static final EntityDataAccessor<Integer> DATA_SUB_STAGE_ORD =
            SynchedEntityData.m_135353_(JinyuXuanhuangEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Current Qi; the Qi methods read it floored at zero and keep writes between zero and the
     * effective maximum.
     */
    private static final EntityDataAccessor<Integer> DATA_CURRENT_QI =
            SynchedEntityData.m_135353_(JinyuXuanhuangEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Raw Qi capacity from nativeQiCapacity; getMaxQi passes it through InfernoWorld.capacity
     * before use.
     */
    private static final EntityDataAccessor<Integer> DATA_MAX_QI =
            SynchedEntityData.m_135353_(JinyuXuanhuangEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_GENDER_MALE =
            SynchedEntityData.m_135353_(JinyuXuanhuangEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Spell and technique ids joined with commas; an empty string means none.
     */
    private static final EntityDataAccessor<String> DATA_SPELL_IDS_CSV =
            SynchedEntityData.m_135353_(JinyuXuanhuangEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_TECHNIQUE_IDS_CSV =
            SynchedEntityData.m_135353_(JinyuXuanhuangEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Zhenyuan attribute values as CSV, parsed with BeastZhenyuanRules.parseCsv on every read.
     */
    private static final EntityDataAccessor<String> DATA_ZHENYUAN_CSV =
            SynchedEntityData.m_135353_(JinyuXuanhuangEntity.class, EntityDataSerializers.f_135030_);

    /**
     * Innate realm candidates for an adult wild Jinyu, weighted by {@link #INNATE_WEIGHTS}. Mortal
     * is absent from the roll.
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
     * One weight per entry of INNATE_REALMS, matched by index; the six add up to 100, so Qi
     * Refining comes up 40 times in 100 and Void Refining 4 times.
     */
    public static final int[] INNATE_WEIGHTS = {40, 25, 15, 10, 6, 4};

    /**
     * Both controllers are built with this entity; animations holds the client animation states,
     * and combat holds attack, cooldown and movement-lock state and writes its own save keys.
     */
    private final JinyuXuanhuangAnimationController animations = new JinyuXuanhuangAnimationController(this);
    private final JinyuXuanhuangCombatController combat = new JinyuXuanhuangCombatController(this);
    /**
     * A fresh instance starts airborne, and loading falls back to true when the Flying key is
     * absent.
     */
    private boolean flying = true;
    /**
     * Set by land() or by the automatic landing branch, cleared by takeoff and finishLanding;
     * while set, tickFlight only descends.
     */
    private boolean landing;
    /** Maximum distance below the phoenix within which terrain is considered its floor. */
    public static final int GROUND_SCAN_DEPTH = 40;
    /** Ground elevation cached from the resident chunk so airborne movement never loads terrain. */
    private double cachedGroundY = Double.NaN;
    /**
     * Game time at which time stasis first stopped this bird. {@code -1} means “not currently
     * frozen”.
     */
    private long stasisStartedAt = -1L;
    /**
     * One-shot flag: lockMovement sets it, and the next tickFlight clears it, zeroes velocity and
     * skips that tick's flight step.
     */
    private boolean flightInputLocked;
    /**
     * Autonomous long-range flight destination ({@code null} when idle). Companion orders and
     * threats take precedence over it.
     */
    @Nullable
    private Vec3 cruiseTarget;
    /**
     * True once adult base and realm attributes are in place, so growing up does not apply them a
     * second time.
     */
    private boolean adultRealmApplied;
    /**
     * True only while the inherited load runs; it stops realm initialization and the adult realm
     * step from acting on half-read state.
     */
    private boolean readingSave;
    /**
     * Saved flag that makes the innate realm roll happen once per entity over its whole life,
     * including reloads.
     */
    private boolean innateRealmInitialized;
    /**
     * When non-null, these GameTest values replace the random sub-stage and realm rolls; they only
     * count if set before initialization runs.
     */
    @Nullable
    private SubStage innateSubStageOverrideForGameTest;
    @Nullable
    private Realm innateRealmOverrideForGameTest;
    /**
     * Keeps rollGenderIfNeeded from rolling again after the spawn path or a loaded save has
     * already fixed the gender.
     */
    private boolean genderRolled;
    /** {@link #m_6518_} 标记：可替换的刷新方式待低境重构。 */
    private boolean pendingRogueSubstitution;
    /**
     * Technique CSV from which cachedBeastBonus was last built; null until the first
     * refreshKnowledge, which forces the first aggregate.
     */
    private String cachedTechniqueCsv;
    private Technique.Bonus cachedBeastBonus = Technique.Bonus.NONE;

    /**
     * The constructor makes three base settings; the second passes true, which matches flying's
     * default of true, and the third gives BlockPathTypes.WATER the value -1.
     */
    public JinyuXuanhuangEntity(EntityType<? extends JinyuXuanhuangEntity> type, Level level) {
        super(type, level);
        this.m_274367_(1.0F);
        this.m_20242_(true);
        this.m_21441_(BlockPathTypes.WATER, -1F);
    }

    /** Combat stats (health, damage, speed, follow range) — realm HP/speed modifiers stack on top. */
    public static AttributeSupplier.Builder createAttributes() {
        // Health 30, damage 6 and speed 0.30 on the first three attributes are the adult values
        // applyAgeBaseAttributes later sets on the same attributes; juveniles are lowered from
        // these.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22281_, 6.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22280_, 0.45D)
                .m_22268_(Attributes.f_22278_, 0.30D)
                .m_22268_(Attributes.f_22277_, 48.0D);
    }

    @Override
    public int m_5792_() {
        return 1;
    }

    @Override
    protected boolean m_6125_() {
        return true;
    }

    @Override
    protected void m_8097_() {
        // Every accessor gets a default here before anything reads or writes it: idle track,
        // sequence 0, start time 0, Mortal realm, sub-stage ordinal 0, Mortal EARLY Qi capacity,
        // male, and empty CSVs.
        super.m_8097_();
        f_19804_.m_135372_(DATA_PRIMARY_TRACK, AnimationTrack.IDLE.networkId());
        f_19804_.m_135372_(DATA_PRIMARY_SEQUENCE, 0);
        f_19804_.m_135372_(DATA_PRIMARY_START_GAME_TIME, 0L);
        f_19804_.m_135372_(DATA_REALM_ORD, Realm.MORTAL.ordinal());
        f_19804_.m_135372_(DATA_SUB_STAGE_ORD, 0);
        f_19804_.m_135372_(DATA_CURRENT_QI, 0);
        f_19804_.m_135372_(DATA_MAX_QI, Realm.MORTAL.maxQi(SubStage.EARLY));
        f_19804_.m_135372_(DATA_GENDER_MALE, true);
        f_19804_.m_135372_(DATA_SPELL_IDS_CSV, "");
        f_19804_.m_135372_(DATA_TECHNIQUE_IDS_CSV, "");
        f_19804_.m_135372_(DATA_ZHENYUAN_CSV, "");
    }

    @Override
    protected void m_8099_() {
        // The NativeBeastHumanoidGoal is added at priority -1, before the goals and target goals
        // that JinyuXuanhuangAi registers.
        this.f_21345_.m_25352_(-1, new NativeBeastHumanoidGoal(this));
        JinyuXuanhuangAi.registerGoals(this, this.f_21345_, this.f_21346_);
    }

    @NotNull
    @Override
    protected PathNavigation m_6037_(@NotNull Level level) {
        // Ground navigation only serves grounded movement; while airborne, tickFlight moves the
        // body directly.
        return new GroundPathNavigation(this, level);
    }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(@NotNull ServerLevelAccessor level,
                                  @NotNull DifficultyInstance difficulty, @NotNull MobSpawnType reason,
                                  @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        // Order matters: the age roll comes before initializeInnateRealmIfPossible, so a juvenile
        // reaches rollInnateRealm as a baby and gets QI_REFINING.
        NaturalSedimentation.mark(this, reason);
        SpawnGroupData group = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        // About 15% of spawns start as juveniles.
        this.m_146762_(this.m_217043_().m_188501_() < 0.15F ? JUVENILE_AGE_TICKS : 0);
        // The gender is rolled right here and genderRolled is set, so the periodic
        // rollGenderIfNeeded leaves it alone.
        this.f_19804_.m_135381_(DATA_GENDER_MALE, this.m_217043_().m_188499_());
        this.genderRolled = true;
        // 仅可替换的刷新方式才标记待低境重构。
        this.pendingRogueSubstitution = BeastRogueSubstitutionRules.isSubstitutableSpawn(reason);
        this.initializeInnateRealmIfPossible();
        return group;
    }

    /** 是否仍待低境重构。 */
    @Override
    public boolean pendingNaturalSpawnSubstitution() {
        return this.pendingRogueSubstitution;
    }

    /** 重构结束后清除待办标记。 */
    @Override
    public void clearPendingNaturalSpawnSubstitution() {
        this.pendingRogueSubstitution = false;
    }

    /** Rolls the gender once on the server if it has not been rolled yet. */
    private void rollGenderIfNeeded() {
        // Only entities still without a rolled gender get here, and the twenty-tick check in the
        // tick method reaches them.
        if (this.m_9236_().f_46443_ || this.genderRolled) {
            return;
        }
        this.f_19804_.m_135381_(DATA_GENDER_MALE, this.m_217043_().m_188499_());
        this.genderRolled = true;
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (!this.m_9236_().f_46443_) {
            // Initializes the realm if that has not happened yet, then syncs the mirror without Qi
            // recovery so synced values match the capability as soon as the beast enters the
            // world.
            this.initializeInnateRealmIfPossible();
            this.syncCultivationMirror(false);
        }
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (!this.m_9236_().f_46443_) {
            // Drops the per-UUID state that BeastSpellCaster keeps for this beast.
            BeastSpellCaster.forget(this.m_20148_());
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            // The client only advances animation through the nested ClientAnimationTick; all state
            // changes below happen on the server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAnimationTick.tick(this));
            return;
        }
        // While time stasis holds this bird, server ticking stops. On release the animation start
        // time is shifted by the paused span so the track resumes where it froze.
        if (TimeStasisHandler.isEntityStopped(this)) {
            // Only the first frozen tick records the start, so a long freeze keeps its original
            // start time.
            if (this.stasisStartedAt < 0L) {
                this.stasisStartedAt = this.m_9236_().m_46467_();
            }
            return;
        }
        if (this.stasisStartedAt >= 0L) {
            // Example: frozen at time 1000 and released at 1060 gives paused = 60, so a start time
            // of 500 becomes 560 and the animation's elapsed time is what it was at the freeze;
            // Math.max guards against a clock that moved backwards.
            long paused = Math.max(0L, this.m_9236_().m_46467_() - this.stasisStartedAt);
            this.f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME, this.primaryAnimationStartGameTime() + paused);
            this.stasisStartedAt = -1L;
        }
        // Called every tick because it does nothing until the beast capability is present and then
        // only once.
        this.initializeInnateRealmIfPossible();
        if (!this.m_6162_() && !this.adultRealmApplied) {
            this.applyAdultRealmOnce();
        }
        // Combat ticks before flight, so an attack that takes over motion this tick makes
        // tickFlight return early.
        this.combat.tickServer();
        this.tickFlight();
        // Self-rescue check every five ticks.
        if (this.f_19797_ % 5 == 0) {
            BeastSpellCaster.trySelfRescue(this);
        }
        if (this.f_19797_ % 20 == 0) {
            this.rollGenderIfNeeded();
            // With recoverQi true, this sync is the only regular path that credits one second of
            // natural Qi recovery, once per twenty ticks.
            this.syncCultivationMirror(true);
        }
    }

    /** Server flight model: companion orders, cruising, hovering over a target, and landing. */
    private void tickFlight() {
        // humanForm() turns off flying and the flag tied to it, and leaves the rest to grounded
        // movement.
        if (this.humanForm()) {
            this.flying = false;
            this.m_20242_(false);
            return;
        }
        // Collision checks and the floor scan need the concrete ServerLevel.
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Keeps the flag passed to m_20242_ equal to flying on every tick, including ticks that
        // later return early.
        this.m_20242_(this.flying);
        // Refreshed before any branch calls groundY, so each branch sees this tick's floor.
        this.refreshGroundY(serverLevel);
        if (this.flightInputLocked) {
            this.flightInputLocked = false;
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        // While the combat controller moves the body for an attack, flight adds no motion of its
        // own.
        if (this.combat.drivesOwnMotion()) {
            return;
        }
        // Companion orders take precedence over cruising and combat hovering.
        Vec3 companionAim = CompanionOrders.nativeFlightDestination(this);
        if (companionAim != null) {
            // A companion order also cancels any cruise and any landing in progress, because
            // takeoff clears landing.
            this.takeoff();
            this.cruiseTarget = null;
            // The ordered X/Z is kept; only Y is clamped to the flight ceiling.
            double desired = PhoenixAltitudeRules.clampToCeiling(this.groundY(), companionAim.f_82480_);
            // Hold position once within two blocks of the ordered point.
            Vec3 aim = new Vec3(companionAim.f_82479_, desired, companionAim.f_82481_);
            Vec3 step = this.m_20182_().m_82557_(aim) <= 4.0D
                    ? Vec3.f_82478_
                    : JinyuXuanhuangFlightMotion.step(this.m_20182_(), aim, desired, 0.45D);
            // If the planner finds the next step blocked, the bird simply holds still this tick
            // and does not try another route.
            if (NpcFlightRoutePlanner.isImmediateStepClear(this, step)) {
                this.applyFlightStep(serverLevel, step);
            }
            return;
        }
        // A grounded bird leaves movement to its ordinary AI.
        if (!this.flying) {
            return;
        }
        double ground = this.groundY();
        LivingEntity target = this.m_5448_();
        // target may be null or unusable; isValidThreat covers both, so threat is false in those
        // cases.
        boolean threat = this.isValidThreat(target);
        // Without a threat, follow the cruise destination.
        if (!threat && this.cruiseTarget != null && !this.landing) {
            this.tickCruise(serverLevel);
            return;
        }
        // Once landing is set it stays set until hasLanded accepts the height; each tick descends
        // by verticalStep toward the cached floor.
        if (this.landing || PhoenixAltitudeRules.shouldLand(threat, this.cruiseTarget != null)) {
            this.landing = true;
            if (PhoenixAltitudeRules.hasLanded(ground, this.m_20186_())) {
                this.finishLanding();
            } else {
                this.applyFlightStep(serverLevel, JinyuXuanhuangFlightMotion.verticalStep(this.m_20182_(), ground));
            }
            return;
        }
        // Hovering aims at the target's X and Z at the height hoverTargetY picks from the floor
        // and the target's Y.
        double desiredY = PhoenixAltitudeRules.hoverTargetY(ground, target.m_20186_());
        Vec3 aim = new Vec3(target.m_20185_(), desiredY, target.m_20189_());
        Vec3 step = JinyuXuanhuangFlightMotion.step(this.m_20182_(), aim, desiredY, 0.45D);
        // 6.760000000000001 is 2.6 × 2.6 in floating point; inside that range the horizontal part
        // of the step is dropped and only the height correction remains.
        if (this.m_20280_(target) <= 6.760000000000001D) {
            step = new Vec3(0.0D, step.f_82480_, 0.0D);
        }
        this.applyFlightStep(serverLevel, step);
        // Turns the head toward the target with a 60-degree limit on both axes.
        this.m_21563_().m_24960_(target, 60.0F, 60.0F);
    }

    /** Set or clear the autonomous cruise destination. */
    public void cruiseTo(@Nullable Vec3 destination) {
        this.cruiseTarget = destination;
    }

    /** Current cruise destination, or {@code null} when idle. */
    @Nullable
    public Vec3 cruiseTarget() {
        return this.cruiseTarget;
    }

    /** Step toward the cruise destination at cruise altitude; clears it on arrival. */
    private boolean tickCruise(ServerLevel serverLevel) {
        if (this.cruiseTarget == null) {
            return true;
        }
        // Cruise height is taken from the cached floor, not from the destination's Y.
        double desiredY = PhoenixAltitudeRules.cruiseY(this.groundY());
        Vec3 step = JinyuXuanhuangFlightMotion.step(this.m_20182_(), this.cruiseTarget, desiredY, JinyuXuanhuangFlightMotion.CRUISE_SPEED);
        this.applyFlightStep(serverLevel, step);
        if (JinyuXuanhuangFlightMotion.arrived(this.m_20182_(), this.cruiseTarget)) {
            this.cruiseTarget = null;
            return true;
        }
        return false;
    }

    /** Move one collision-checked step, clamped to the flight ceiling, without gravity. */
    private void applyFlightStep(ServerLevel serverLevel, Vec3 step) {
        // A step whose squared length is below 1.0E-10 only clears velocity and is not moved.
        if (step.m_82556_() < 1.0E-10D) {
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        double ground = this.groundY();
        // The ceiling clamp applies to the height the step would reach; for example, at Y 100 with
        // a step of +5, if clampToCeiling returned 102 the vertical part would become 2.
        double clampedY = PhoenixAltitudeRules.clampToCeiling(ground, this.m_20186_() + step.f_82480_);
        Vec3 bounded = new Vec3(step.f_82479_, clampedY - this.m_20186_(), step.f_82481_);
        // The box moved by the whole step is tried first; if it collides and there is vertical
        // motion, the box moved only vertically is tried; otherwise the bird does not move this
        // tick.
        if (serverLevel.m_45756_(this, this.m_20191_().m_82383_(bounded))) {
            this.m_6478_(MoverType.SELF, bounded);
        } else if (Math.abs(bounded.f_82480_) > 1.0E-6D
                && serverLevel.m_45756_(this, this.m_20191_().m_82386_(0.0D, bounded.f_82480_, 0.0D))) {
            this.m_6478_(MoverType.SELF, new Vec3(0.0D, bounded.f_82480_, 0.0D));
        }
        // Velocity is cleared after every step, so flight is fully described by the steps applied
        // here.
        this.m_20256_(Vec3.f_82478_);
        this.f_19789_ = 0.0F;
    }

    /**
     * Cache the solid floor within {@link #GROUND_SCAN_DEPTH} below the phoenix. Loaded columns use
     * the motion-blocking heightmap when the bird is above it, and a downward block scan otherwise.
     */
    private void refreshGroundY(ServerLevel serverLevel) {
        BlockPos column = this.m_20183_();
        // Reading the heightmap or blocks of a non-resident column could load terrain, so the
        // cache is left as it was.
        if (!ChunkResidency.isResident(serverLevel, column)) {
            // Unloaded column: keep the last cached floor without loading terrain.
            return;
        }
        int surface = serverLevel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                column.m_123341_(), column.m_123343_());
        // Example: a bird at Y 120 over a surface of 70 gets floor 70 without scanning.
        if (surface <= column.m_123342_()) {
            // Above the surface: the heightmap is the floor.
            this.cachedGroundY = surface;
            return;
        }
        // The scan never goes below the world's minimum height or more than GROUND_SCAN_DEPTH
        // below the bird.
        int limit = Math.max(serverLevel.m_141937_(), column.m_123342_() - GROUND_SCAN_DEPTH);
        BlockPos.MutableBlockPos probe = column.m_122032_();
        // Each pass probes the block under y and stores y, the top of that block; a bird at Y 50
        // under a cave roof with its first ground-like block at 44 gets floor 45, and probes run
        // from 49 down to the limit.
        for (int y = column.m_123342_(); y > limit; y--) {
            probe.m_142448_(y - 1);
            if (isGroundLike(serverLevel.m_8055_(probe))) {
                this.cachedGroundY = y;
                return;
            }
        }
        // No floor within the scan depth: use the scan limit.
        this.cachedGroundY = limit;
    }

    /**
     * A state counts as floor when either of its two state tests passes, unless it is in the block
     * tag BlockTags.f_13035_.
     */
    private static boolean isGroundLike(BlockState state) {
        return (state.m_280555_() || !state.m_60819_().m_76178_())
                && !state.m_204336_(BlockTags.f_13035_);
    }

    /** Resident-chunk floor height; falls back to live height only for an un-ticked fresh instance. */
    public double groundY() {
        return Double.isNaN(this.cachedGroundY) ? this.m_20186_() : this.cachedGroundY;
    }

    /** Begin flying (idempotent); plays the takeoff gesture on the transition. */
    public void takeoff() {
        // takeoff clears landing even when the bird is already flying, which cancels a descent
        // without replaying the takeoff track.
        if (this.m_9236_().f_46443_) {
            return;
        }
        this.landing = false;
        if (this.flying) {
            return;
        }
        this.flying = true;
        this.m_20242_(true);
        this.m_6853_(false);
        this.setPrimaryTrack(AnimationTrack.TAKEOFF);
    }

    /** Begin descending toward the ground below (idempotent while airborne). */
    public void land() {
        // land() only starts the descent; tickFlight moves the bird down and calls finishLanding
        // when hasLanded accepts.
        if (this.m_9236_().f_46443_ || !this.flying) {
            return;
        }
        this.landing = true;
        this.setPrimaryTrack(AnimationTrack.LAND);
    }

    private void finishLanding() {
        this.flying = false;
        this.landing = false;
        // Landing also forgets the cruise destination, so a landed bird does not lift off again on
        // its own to resume it.
        this.cruiseTarget = null;
        this.m_20242_(false);
        this.m_20256_(Vec3.f_82478_);
        // flying is already false here, so refreshLocomotionTrack picks IDLE or WALK.
        this.refreshLocomotionTrack();
    }

    /** {@code true} while airborne (including the final moments of a landing). */
    public boolean isFlying() {
        return this.flying;
    }

    public boolean isLanding() {
        return this.landing;
    }

    /** {@code true} when on the ground and nearly motionless. */
    public boolean isIdleOnGround() {
        // The threshold is squared velocity, so the bird counts as still below 0.01 blocks per
        // tick.
        return !this.flying && this.m_20184_().m_82556_() < 0.0001D;
    }

    /**
     * Pick the ambient locomotion track: {@code FLY} with a target or {@code GLIDE} while airborne,
     * {@code IDLE} or {@code WALK} on the ground.
     */
    void refreshLocomotionTrack() {
        if (this.m_9236_().f_46443_) {
            return;
        }
        if (!this.flying) {
            this.setPrimaryTrack(this.isIdleOnGround() ? AnimationTrack.IDLE : AnimationTrack.WALK);
            return;
        }
        this.setPrimaryTrack(this.m_5448_() != null ? AnimationTrack.FLY : AnimationTrack.GLIDE);
    }

    /** Mirror the beast capability's realm, sub-stage, zhenyuan, and Qi into synced data. */
    private void syncCultivationMirror(boolean recoverQi) {
        // Does nothing when the capability is absent; the sub-stage is worked out from accumulated
        // Qi, not read from the capability.
        BeastCapability.get(this).ifPresent(data -> {
            Realm realm = data.getRealm();
            SubStage subStage = BeastProgressionRules.subStageFor(realm, data.getQiAccumulated());
            // The previous realm and sub-stage are read from synced data before the writes below,
            // because the zhenyuan transition needs the old values.
            Realm previousRealm = this.getRealm();
            SubStage previousSub = this.getSubStage();
            boolean realmChanged = realm.ordinal() != this.f_19804_.m_135370_(DATA_REALM_ORD);
            boolean stageChanged = realmChanged || subStage != previousSub;
            this.f_19804_.m_135381_(DATA_REALM_ORD, realm.ordinal());
            this.f_19804_.m_135381_(DATA_SUB_STAGE_ORD, subStage.ordinal());
            // 真元：全为零则按境界掷初值；境界或小境变化时重构（见 {@link BeastZhenyuanRules}）。
            int[] zhenyuan = this.getZhenyuanAttrs();
            // Non-Mortal beasts whose zhenyuan values are all zero get a first roll; otherwise the
            // values are rebuilt only when the realm or sub-stage changed.
            if (realm != Realm.MORTAL && BeastZhenyuanRules.sum(zhenyuan) == 0) {
                zhenyuan = BeastZhenyuanRules.initial(realm, subStage, this.m_217043_());
                this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            } else if (stageChanged) {
                zhenyuan = BeastZhenyuanRules.transition(zhenyuan, previousRealm, previousSub, realm, subStage, this.m_217043_());
                this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            }
            // Effects and Qi capacity use the effective values from lineage and realm, while the
            // synced CSV keeps the base values.
            int[] effectiveZhenyuan = BeastZhenyuanRules.effective(this, zhenyuan, this.beastLineage(), realm);
            BeastZhenyuanEffects.apply(this, effectiveZhenyuan);
            // A realm change heals to full, but only for a living beast.
            if (realmChanged && this.m_6084_() && !this.m_21224_()) {
                this.m_21153_(this.m_21233_());
            }
            this.f_19804_.m_135381_(DATA_MAX_QI, this.nativeQiCapacity(effectiveZhenyuan));
            int maxQi = this.getMaxQi();
            int current = this.f_19804_.m_135370_(DATA_CURRENT_QI);
            // A realm change refills Qi to the new maximum; otherwise recovery is added when
            // requested and not suppressed, e.g. current 90, maximum 100 and 25 per second give
            // min(100, 115) = 100, with long arithmetic so the sum cannot overflow.
            if (realmChanged) {
                current = maxQi;
            } else if (recoverQi && !BeastQiRecoveryRules.suppressed(this)) {
                current = (int) Math.min(maxQi, (long) current + BeastQiRecoveryRules.perSecond(this));
            }
            // Clamping also pulls current Qi down when the maximum drops below it.
            this.f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, Math.min(maxQi, current)));
            this.refreshKnowledge(realm);
        });
    }

    /**
     * Accelerated ticking: advances cultivation by up to 99 extra ticks and, on every twentieth
     * tick, syncs the mirror and credits natural Qi recovery scaled by the extra ticks.
     */
    @Override
    public void advanceAcceleratedTicks(int extraTicks) {
        // Only a living server beast that is still in the world, not held by stasis and given a
        // positive count advances.
        if (!(this.m_9236_() instanceof ServerLevel) || extraTicks <= 0
                || !this.m_6084_() || this.m_213877_()
                || TimeStasisHandler.isEntityStopped(this)) {
            return;
        }
        // Example: 250 extra ticks are cut to 99; with 10 Qi of recovery per second, the
        // twentieth-tick credit is 10 × 99 = 990 Qi, capped by restoreQi to the free space.
        int bounded = Math.min(99, extraTicks);
        TimeAccelerated cultivation = BeastCultivationHandler.acceleratedProgress(this);
        if (cultivation != null) {
            cultivation.advanceAcceleratedTicks(bounded);
        }
        if (this.f_19797_ % 20 != 0) {
            return;
        }
        this.syncCultivationMirror(false);
        if (BeastQiRecoveryRules.suppressed(this)) {
            return;
        }
        long recovery = BeastQiRecoveryRules.perSecond(this);
        // If the product would overflow a long it saturates at Long.MAX_VALUE, and the cast below
        // is first capped at Integer.MAX_VALUE.
        long total = recovery > Long.MAX_VALUE / bounded ? Long.MAX_VALUE : recovery * bounded;
        this.restoreQi((int) Math.min(Integer.MAX_VALUE, total));
    }

    /**
     * Keeps the client-only calls in their own class, which is reached only through the
     * DistExecutor client branch of the tick.
     */
    private static final class ClientAnimationTick {
        private static void tick(JinyuXuanhuangEntity entity) {
            // While the client shows the bird as frozen, its animation states are not advanced.
            if (!TimeStasisClientEffects.isEntityVisuallyFrozen(entity)) {
                entity.animations.tickClient();
            }
        }
    }

    /** Recompute the synced spell and technique knowledge from realm and lineage. */
    private void refreshKnowledge(Realm realm) {
        String spellCsv = String.join(",", BeastKnowledgeRules.spellIdsFor(this.beastLineage(), realm));
        // The synced strings are written only when they differ, so an unchanged list causes no
        // data update.
        if (!spellCsv.equals(this.f_19804_.m_135370_(DATA_SPELL_IDS_CSV))) {
            this.f_19804_.m_135381_(DATA_SPELL_IDS_CSV, spellCsv);
        }
        // The low 64 bits of the UUID are passed in, so this input stays the same for a given
        // beast across syncs and reloads.
        List<Technique> techniques = BeastKnowledgeRules.techniquesFor(
                realm, this.m_20148_().getLeastSignificantBits(), this.beastLineage());
        List<String> techniqueIds = new ArrayList<>();
        for (Technique technique : techniques) {
            techniqueIds.add(technique.id());
        }
        String techniqueCsv = String.join(",", techniqueIds);
        if (!techniqueCsv.equals(this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV))) {
            this.f_19804_.m_135381_(DATA_TECHNIQUE_IDS_CSV, techniqueCsv);
        }
        // Recompute the cached aggregate and its HP/speed modifiers only when the technique list changes.
        if (!techniqueCsv.equals(this.cachedTechniqueCsv)) {
            this.cachedTechniqueCsv = techniqueCsv;
            this.cachedBeastBonus = TechniqueStackingRules.aggregate(techniques);
            this.applyBeastTechniqueModifiers(this.cachedBeastBonus);
        }
    }

    /** Two fixed-UUID modifiers, replaced whenever the aggregate bonus changes. */
    private void applyBeastTechniqueModifiers(Technique.Bonus bonus) {
        // A negative bonus counts as zero; the modifier is replaced only when its amount differs
        // by at least 1.0E-9, and a zero bonus just removes the old one.
        AttributeInstance hp = this.m_21051_(Attributes.f_22276_);
        if (hp != null) {
            AttributeModifier existing = hp.m_22111_(BEAST_TECHNIQUE_HP_UUID);
            double value = Math.max(0, bonus.maxHp);
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1.0E-9D) {
                if (existing != null) {
                    hp.m_22120_(BEAST_TECHNIQUE_HP_UUID);
                }
                if (value != 0.0D) {
                    hp.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_HP_UUID,
                            "teldavo_beast_technique_hp", value, AttributeModifier.Operation.ADDITION));
                }
            }
        }
        AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            AttributeModifier existing = speed.m_22111_(BEAST_TECHNIQUE_SPEED_UUID);
            // Speed uses MULTIPLY_TOTAL, so a bonus of 0.15 scales the final speed by 1.15 after
            // all other modifiers.
            double value = Math.max(0.0D, bonus.moveSpeed);
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1.0E-9D) {
                if (existing != null) {
                    speed.m_22120_(BEAST_TECHNIQUE_SPEED_UUID);
                }
                if (value != 0.0D) {
                    speed.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_SPEED_UUID,
                            "teldavo_beast_technique_speed", value, AttributeModifier.Operation.MULTIPLY_TOTAL));
                }
            }
        }
    }

    /** The aggregated-technique modifiers' fixed identities. */
    private static final UUID BEAST_TECHNIQUE_HP_UUID =
            UUID.nameUUIDFromBytes("teldavo.beast.technique.hp".getBytes());
    private static final UUID BEAST_TECHNIQUE_SPEED_UUID =
            UUID.nameUUIDFromBytes("teldavo.beast.technique.speed".getBytes());

    /**
     * Juveniles always get QI_REFINING; Mortal is never returned because INNATE_REALMS does not
     * contain it and the fallback is its first entry.
     */
    public static Realm rollInnateRealm(boolean baby, RandomSource random) {
        if (baby) {
            return Realm.QI_REFINING;
        }
        int total = 0;
        for (int weight : INNATE_WEIGHTS) {
            total += weight;
        }
        // With weights 40, 25, 15, 10, 6, 4, rolls 0–39 give Qi Refining, 40–64 Foundation
        // Building, 65–79 Golden Core, 80–89 Nascent Soul, 90–95 Soul Formation and 96–99 Void
        // Refining; Math.max keeps the bound at least 1.
        int roll = random.m_188503_(Math.max(1, total));
        int accumulated = 0;
        for (int i = 0; i < INNATE_REALMS.length; i++) {
            accumulated += INNATE_WEIGHTS[i];
            if (roll < accumulated) {
                return INNATE_REALMS[i];
            }
        }
        return INNATE_REALMS[0];
    }

    public static SubStage rollInnateSubStage(RandomSource random) {
        // Each sub-stage has the same chance.
        return SubStage.values()[random.m_188503_(SubStage.values().length)];
    }

    /**
     * Places the starting Qi at a fixed share of the gap between this realm's advance cost and the
     * next one's; the top realm uses twice its own cost as the ceiling.
     */
    public static long innateQiFor(Realm realm, SubStage subStage) {
        long floor = BeastProgressionRules.advanceCost(realm);
        Realm next = BeastProgressionRules.nextBeastRealm(realm);
        long ceil = next == null ? floor * 2L : BeastProgressionRules.advanceCost(next);
        double fraction = switch (subStage) {
            case EARLY -> 0.0D;
            case MIDDLE -> 0.26D;
            case LATE -> 0.51D;
            case PEAK -> 0.76D;
        };
        // Example: with costs 1000 and 3000, MIDDLE gives 1000 + 2000 × 0.26 = 1520 and PEAK gives
        // 1000 + 2000 × 0.76 = 2520; the cast drops fractions.
        return floor + (long) ((ceil - floor) * fraction);
    }

    private void initializeInnateRealmIfPossible() {
        if (this.m_9236_().f_46443_ || this.innateRealmInitialized) {
            return;
        }
        // During a load the saved initialized flag has not been read yet, so rolling here could
        // overwrite a saved realm.
        if (this.readingSave) {
            return;
        }
        // Roll and apply the innate realm exactly once; never while a save is being read.
        BeastCapability.get(this).ifPresent(data -> {
            // Age base attributes are set before the roll, so the realm attributes applied next
            // sit on the right juvenile or adult base.
            this.applyAgeBaseAttributes();
            Realm desired = this.innateRealmOverrideForGameTest != null
                    ? this.innateRealmOverrideForGameTest
                    : rollInnateRealm(this.m_6162_(), this.m_217043_());
            var subStage = this.innateSubStageOverrideForGameTest != null
                    ? this.innateSubStageOverrideForGameTest
                    : rollInnateSubStage(this.m_217043_());
            Realm before = data.getRealm();
            data.initializeInnateStage(desired, subStage, desired == Realm.MORTAL ? 0L : innateQiFor(desired, subStage));
            this.innateRealmInitialized = true;
            // Adults are marked as adult-applied right away, so applyAdultRealmOnce does not add
            // the realm attributes again; juveniles wait until they grow up.
            this.adultRealmApplied = !this.m_6162_();
            BeastCultivationHandler.applyRealmAttributes(this, data.getRealm());
            this.syncCultivationMirror(false);
            // A full heal happens only when initialization actually changed the realm, so the
            // raised maximum health starts full.
            if (data.getRealm() != before && this.m_6084_() && !this.m_21224_()) {
                this.m_21153_(this.m_21233_());
            }
        });
    }

    /** Reject non-finite or non-positive amounts before ordinary HP/armor mechanics. */
    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // NaN, infinite, zero and negative amounts are refused before any inherited damage
        // handling, as are sources for which m_6673_ returns true.
        if (!Float.isFinite(amount) || amount <= 0.0F || this.m_6673_(source)) {
            return false;
        }
        boolean accepted = super.m_6469_(source, amount);
        if (accepted && !this.m_9236_().f_46443_) {
            // Sources in this damage tag provoke no retaliation.
            if (!source.m_269533_(DamageTypeTags.f_268718_) && source.m_7639_() instanceof LivingEntity attacker) {
                this.respondToThreat(attacker);
                // Retaliation also lifts the phoenix into the air.
                this.takeoff();
            }
            // The hurt reaction is skipped when the hit was fatal, leaving the death track in
            // control.
            if (this.m_6084_()) {
                this.combat.playHurt();
            }
        }
        return accepted;
    }

    /** Keep the death track authoritative and trigger it only for a newly accepted kill. */
    @Override
    public void m_6667_(@NotNull DamageSource source) {
        // The flag is read before the inherited call so combat.onDeath runs only when it changes
        // from false to true on the server, not on repeated calls.
        boolean wasDead = this.f_20890_;
        super.m_6667_(source);
        if (!this.m_9236_().f_46443_ && !wasDead && this.f_20890_) {
            this.combat.onDeath();
        }
    }

    /** Remove the body once the death track has played out. */
    @Override
    protected void m_6153_() {
        // Removal waits until the counter reaches the DEATH track length of 48 ticks, so the
        // collapse animation can finish first.
        this.f_20919_++;
        if (this.f_20919_ >= AnimationTrack.DEATH.durationTicks()
                && !this.m_9236_().f_46443_ && !this.m_213877_()) {
            this.m_9236_().m_7605_(this, (byte) 60);
            this.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Nullable
    @Override
    protected SoundEvent m_7515_() {
        // Sounds on average one call in six and stays silent otherwise.
        return this.m_217043_().m_188503_(6) == 0 ? SoundEvents.f_12188_ : null;
    }

    @Nullable
    @Override
    protected SoundEvent m_7975_(@NotNull DamageSource source) {
        return SoundEvents.f_12192_;
    }

    @Nullable
    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12189_;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_5825_() {
        return true;
    }

    @Override
    public boolean m_6898_(@NotNull ItemStack stack) {
        return stack.m_150930_(Items.f_42593_) || stack.m_150930_(Items.f_42585_);
    }

    @Override
    public boolean m_7848_(@NotNull Animal other) {
        // Both partners must be adults, both must pass m_27593_, and a beast cannot pair with
        // itself.
        return other != this && other instanceof JinyuXuanhuangEntity mate
                && !this.m_6162_() && !mate.m_6162_() && this.m_27593_() && mate.m_27593_();
    }

    @Nullable
    @Override
    public AgeableMob m_142606_(@NotNull ServerLevel level, @NotNull AgeableMob parent) {
        // The child may come back null, in which case there is no age to set and null is returned.
        JinyuXuanhuangEntity child = ModEntities.JINYU_XUANHUANG.get().m_20615_(level);
        if (child != null) {
            // Bred young always start as juveniles.
            child.m_146762_(JUVENILE_AGE_TICKS);
        }
        return child;
    }

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        // Persist the effective maximum Qi and maximum health alongside the mirrored state.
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
        tag.m_128379_(NBT_FLYING, this.flying);
        tag.m_128379_(NBT_LANDING, this.landing);
        this.combat.writeNbt(tag);
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        // The try/finally clears readingSave even if the inherited read throws; otherwise
        // initialization would stay blocked for this instance.
        this.readingSave = true;
        try {
            super.m_7378_(tag);
        } finally {
            this.readingSave = false;
        }
        this.adultRealmApplied = tag.m_128471_("AdultRealmApplied");
        this.innateRealmInitialized = tag.m_128471_(NBT_INNATE_REALM_INITIALIZED);
        // Loaded sequence and Qi are floored at zero and ordinals are clamped, so a damaged save
        // cannot put out-of-range indexes into synced data.
        this.f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE, Math.max(0, tag.m_128451_(NBT_ANIMATION_SEQUENCE)));
        this.f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, tag.m_128451_(NBT_BEAST_CURRENT_QI)));
        this.f_19804_.m_135381_(DATA_REALM_ORD, Mth.m_14045_(tag.m_128451_(NBT_BEAST_REALM_ORD), 0, Realm.values().length - 1));
        this.f_19804_.m_135381_(DATA_SUB_STAGE_ORD, Mth.m_14045_(
                tag.m_128451_(NBT_BEAST_SUB_STAGE_ORD), 0,
                SubStage.values().length - 1));
        // Parsing then re-serializing puts the stored zhenyuan CSV into the form toCsv produces.
        this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(
                BeastZhenyuanRules.parseCsv(tag.m_128461_(NBT_BEAST_ZHENYUAN_CSV))));
        this.genderRolled = tag.m_128471_(NBT_BEAST_GENDER_ROLLED);
        // Saves without a rolled gender default to male.
        this.f_19804_.m_135381_(DATA_GENDER_MALE,
                !this.genderRolled || tag.m_128471_(NBT_BEAST_GENDER_MALE));
        // Saves without the Flying key load as flying, the same as a fresh instance.
        this.flying = !tag.m_128441_(NBT_FLYING) || tag.m_128471_(NBT_FLYING);
        this.landing = tag.m_128471_(NBT_LANDING);
        this.m_20242_(this.flying);
        this.combat.readNbt(tag);
        // Base attributes and the Qi capacity from the restored zhenyuan are set before
        // restoreNativeVitals runs.
        this.applyAgeBaseAttributes();
        this.f_19804_.m_135381_(DATA_MAX_QI, this.nativeQiCapacity(this.getEffectiveZhenyuanAttrs()));
        this.restoreNativeVitals(tag);
    }

    @Override
    public Realm getRealm() {
        Realm[] realms = Realm.values();
        // Example: a stored ordinal of 99 maps to the last Realm and -3 maps to the first.
        return realms[Mth.m_14045_(this.f_19804_.m_135370_(DATA_REALM_ORD), 0, realms.length - 1)];
    }

    @Override
    public SubStage getSubStage() {
        SubStage[] stages = SubStage.values();
        return stages[Mth.m_14045_(this.f_19804_.m_135370_(DATA_SUB_STAGE_ORD), 0, stages.length - 1)];
    }

    /** This beast never counts any loose-immortal tribulations. */
    @Override
    public int getLooseImmortalTribulations() {
        return 0;
    }

    @Override
    public boolean isCastingPostureBlocked() {
        // The posture counts as blocked during an attack, while channeling, or while
        // BeastSpellCaster reports the beast restrained.
        return this.combat.hasActiveAttack() || this.combat.isChanneling()
                || BeastSpellCaster.isRestrained(this);
    }

    boolean beginDivineArt(Spell spell) {
        return this.combat.beginDivineArt(spell);
    }

    boolean beginPeck(@Nullable LivingEntity target) {
        return this.combat.beginPeck(target);
    }

    boolean beginTalonDive(@Nullable LivingEntity target) {
        return this.combat.beginTalonDive(target);
    }

    boolean beginSpiralRam(@Nullable LivingEntity target) {
        return this.combat.beginSpiralRam(target);
    }

    /** Nirvana Plume takes off and plays the takeoff track; other spells play nothing here. */
    @Override
    public void playSpellAnimation(Spell spell) {
        if (this.m_9236_().f_46443_ || spell != Spell.NIRVANA_PLUME) {
            return;
        }
        // From the ground takeoff already starts TAKEOFF; the extra call below still restarts it
        // when the bird is already airborne and takeoff does nothing.
        this.takeoff();
        this.setPrimaryTrack(AnimationTrack.TAKEOFF);
    }

    @Override
    public int getCurrentQi() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_CURRENT_QI));
    }

    /** Effective maximum: the synced capacity adjusted by {@link InfernoWorld#capacity}. */
    @Override
    public int getMaxQi() {
        // Negative synced values count as zero before the InfernoWorld adjustment.
        return InfernoWorld.capacity(this, Math.max(0, this.f_19804_.m_135370_(DATA_MAX_QI)));
    }

    @Override
    public boolean tryConsumeQi(int amount) {
        // All or nothing: with 30 Qi a request for 50 fails and leaves Qi unchanged; a request for
        // 0 succeeds.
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
        // Partial: with 30 Qi a drain of 50 removes 30 and returns 30.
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
        // Only the free space is refilled: at 90 of 100, restoring 25 adds 10 and returns 10; if
        // current is above the maximum, nothing is added.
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
        // An empty CSV is turned into an empty list because splitting an empty string gives one
        // empty id; the result is joined with arts from BeastLearnedArts.
        return BeastLearnedArts.union(this, csv == null || csv.isEmpty() ? List.of() : List.of(csv.split(",")));
    }

    @Override
    public boolean knowsSpell(Spell spell) {
        // A null spell is never known.
        return spell != null && this.getSpellIds().contains(spell.id());
    }

    @Override
    public List<String> getTechniqueIds() {
        String csv = this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
        return csv == null || csv.isEmpty() ? List.of() : List.of(csv.split(","));
    }

    /** Every known technique counts as equipped. */
    @Override
    public List<String> getEquippedTechniqueIds() {
        return this.getTechniqueIds();
    }

    @Override
    public String getTechniqueId() {
        List<String> ids = this.getTechniqueIds();
        // The first id in the synced list, or an empty string when none is known.
        return ids.isEmpty() ? "" : ids.get(0);
    }

    /** Effective aggregate for the current synced knowledge, cached beside its CSV identity. */
    public Technique.Bonus aggregatedBeastBonus() {
        // The cached aggregate is used only on the server and only while its CSV matches the
        // synced one; otherwise the ids are parsed again and unknown ids skipped.
        if (!this.m_9236_().f_46443_
                && this.cachedBeastBonus != null
                && Objects.equals(this.cachedTechniqueCsv, this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV))) {
            return this.cachedBeastBonus;
        }
        List<Technique> techniques = new ArrayList<>();
        for (String id : this.getTechniqueIds()) {
            Technique technique = Technique.byId(id);
            if (technique != null) {
                techniques.add(technique);
            }
        }
        return TechniqueStackingRules.aggregate(techniques);
    }

    @Override
    public Technique.Bonus getAggregatedTechniqueBonus() {
        return this.aggregatedBeastBonus();
    }

    /** Body defense from realm and the aggregated technique defense. */
    @Override
    public int getBodyDefense() {
        // Realm and technique defense are combined by BodyDefenseHelper.npcBodyDefense.
        return BodyDefenseHelper.npcBodyDefense(
                this.getRealm(), this.aggregatedBeastBonus().defense);
    }

    /** Aggregated technique attack bonus, never negative. */
    @Override
    public int beastAttackBonus() {
        // A negative aggregated attack is reported as 0.
        return Math.max(0, this.aggregatedBeastBonus().attack);
    }

    /** Effective maximum HP. */
    @Override
    public float effectiveMaxHealth() {
        return this.m_21233_();
    }

    /** A shielded hit still provokes retaliation against a living attacker. */
    @Override
    public void notifyShieldedHit(@Nullable Entity attacker) {
        // A shield-blocked hit never reaches the damage path, so this answers it on the server
        // instead.
        if (!this.m_9236_().f_46443_ && attacker instanceof LivingEntity living) {
            this.respondToThreat(living);
        }
    }

    @Override
    public BeastLineage beastLineage() {
        return BeastLineage.JIN_YU;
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

    // ---- 真元属性（见 com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules）----
    @Override
    public int[] getZhenyuanAttrs() {
        return BeastZhenyuanRules.parseCsv(this.f_19804_.m_135370_(DATA_ZHENYUAN_CSV));
    }

    @Override
    public long getNaturalQiRecoveryPerSecond() {
        return BeastQiRecoveryRules.perSecond(this);
    }

    @NotNull
    @Override
    public InteractionResult m_6071_(@NotNull Player player, @NotNull InteractionHand hand) {
        // Accepted food goes to the inherited handling; anything else opens the menu, and only
        // when the beast is alive, not movement-locked and without a target.
        if (this.m_6898_(player.m_21120_(hand))) {
            return super.m_6071_(player, hand);
        }
        if (!this.m_6084_() || this.isMovementLocked() || this.m_5448_() != null) {
            return InteractionResult.PASS;
        }
        if (this.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sp) {
            // The buffer carries this entity's id so the client-side menu can find the beast.
            NetworkHooks.openScreen(sp, new SimpleMenuProvider(
                    (id, inventory, p) -> new WanderingCultivatorMenu(id, inventory, this),
                    this.m_5446_()), (Consumer<FriendlyByteBuf>) buf -> buf.m_130130_(this.m_19879_()));
            // Send the loot preview to the menu this player just opened for this beast.
            if (sp.f_36096_ instanceof WanderingCultivatorMenu menu
                    && menu.getEntityId() == this.m_19879_()) {
                BeastLootPreview.sendTo(this, sp, menu.f_38840_);
            }
        }
        return InteractionResult.m_19078_(false);
    }

    /** Start a primary track from its first tick. */
    public void setPrimaryTrack(AnimationTrack track) {
        this.setPrimaryTrack(track, 0);
    }

    /**
     * Start a primary track as if it had begun {@code elapsedTicks} ago; a {@code null} track falls
     * back to {@code IDLE}.
     */
    public void setPrimaryTrack(AnimationTrack track, int elapsedTicks) {
        // Only the server picks tracks; clients follow the synced id, sequence and start time.
        if (this.m_9236_().f_46443_) {
            return;
        }
        AnimationTrack safeTrack = track == null ? AnimationTrack.IDLE : track;
        this.f_19804_.m_135381_(DATA_PRIMARY_TRACK, safeTrack.networkId());
        // The sequence is raised even when the track is unchanged, so the same track set twice
        // starts over.
        this.f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE, this.f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE) + 1);
        // The start is moved back by elapsedTicks: at time 1000 with 10 elapsed it becomes 990;
        // negative elapsed counts as 0 and the result is never below 0.
        this.f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME,
                Math.max(0L, this.m_9236_().m_46467_() - Math.max(0, elapsedTicks)));
    }

    /**
     * Stop navigation and motion, drop the cruise target, and skip the next flight step so the body
     * holds still.
     */
    public void lockMovement() {
        this.m_21573_().m_26573_();
        this.m_6858_(false);
        this.m_7910_(0.0F);
        this.m_20256_(Vec3.f_82478_);
        this.cruiseTarget = null;
        // The flag makes the next tickFlight zero velocity and skip its step, covering the tick
        // after the lock.
        this.flightInputLocked = true;
    }

    @Override
    public boolean isMovementLocked() {
        return this.combat.isMovementLocked();
    }

    public boolean flightInputLockedForGameTest() {
        return this.flightInputLocked;
    }

    static double maxRetaliationDistanceSqr() {
        return MAX_RETALIATION_DISTANCE * MAX_RETALIATION_DISTANCE;
    }

    /** Client animation state for the given track. */
    public AnimationState animationState(AnimationTrack track) {
        return this.animations.state(track);
    }

    @Override
    public AnimationState animationStateForNetworkId(int networkId) {
        // An unknown network id gets the IDLE state.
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
        return AnimationTrack.fromNetworkId(this.f_19804_.m_135370_(DATA_PRIMARY_TRACK));
    }

    public int primaryAnimationSequence() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE));
    }

    public long primaryAnimationStartGameTime() {
        return Math.max(0L, this.f_19804_.m_135370_(DATA_PRIMARY_START_GAME_TIME));
    }

    /**
     * 当前动作的体表发光强度。
     * <p>
     * 「FLAME_BURST」「FIRE_RAIN_CAST」「SPIRAL_RAM」三个动作期间按正弦弧线从 0.6 升到 1.0 再回落到 0.6；
     * 其余动作恒为 0.6。
     */
    public float emberGlowAlpha(float partialTick) {
        AnimationTrack track = this.primaryAnimationTrack();
        if (track != AnimationTrack.FLAME_BURST
                && track != AnimationTrack.FIRE_RAIN_CAST
                && track != AnimationTrack.SPIRAL_RAM) {
            return 0.6F;
        }
        // Example: FLAME_BURST lasts 56 ticks, a span of 2.8 s; at 1.4 s the ramp is 0.5 and
        // sin(π/2) = 1 gives 1.0; past the span the ramp stays at 1 and the value falls back to
        // 0.6.
        float seconds = (Math.max(0L, this.m_9236_().m_46467_()
                - this.primaryAnimationStartGameTime()) + partialTick) / 20.0F;
        float span = track.durationTicks() / 20.0F;
        float ramp = span <= 0.0F ? 1.0F : Mth.m_14036_(seconds / span, 0.0F, 1.0F);
        return 0.6F + 0.4F * Mth.m_14031_(ramp * (float) Math.PI);
    }

    /** Juveniles are scaled down by {@link #JUVENILE_SCALE}. */
    @Override
    public float m_6134_() {
        return this.m_6162_() ? JUVENILE_SCALE : 1.0F;
    }

    /** Eye height scaled with age. */
    @Override
    protected float m_6431_(@NotNull Pose pose, @NotNull EntityDimensions dimensions) {
        // Adult eye height 3.2, juvenile 3.2 × 0.60 = 1.92.
        return 3.2F * this.m_6134_();
    }

    @Override
    protected void m_30232_() {
        super.m_30232_();
        // Does nothing during a load or before the innate roll, since the attributes for those
        // cases are set by m_7378_ and by initialization.
        if (this.m_9236_().f_46443_ || this.readingSave || !this.innateRealmInitialized) {
            return;
        }
        this.applyAgeBaseAttributes();
        // An entity that is no longer a juvenile gets its adult realm here, once.
        if (!this.m_6162_()) {
            this.applyAdultRealmOnce();
        }
    }

    private void applyAgeBaseAttributes() {
        // A juvenile gets 12 health, 2 damage and 0.28 speed as bases, an adult 30, 6 and 0.30;
        // modifiers from realm and techniques stay on top.
        this.m_21051_(Attributes.f_22276_).m_22100_(this.m_6162_() ? 12.0D : 30.0D);
        this.m_21051_(Attributes.f_22281_).m_22100_(this.m_6162_() ? 2.0D : 6.0D);
        this.m_21051_(Attributes.f_22279_).m_22100_(this.m_6162_() ? 0.28D : 0.30D);
        // Clamp current health to the new maximum.
        if (this.m_21223_() > this.m_21233_()) {
            this.m_21153_(this.m_21233_());
        }
    }

    private void applyAdultRealmOnce() {
        // Each guard stops a repeat or an early run: already applied, still juvenile, mid-load, or
        // realm not rolled yet.
        if (this.adultRealmApplied || this.m_6162_() || this.readingSave || !this.innateRealmInitialized) {
            return;
        }
        BeastCapability.get(this).ifPresent(data -> {
            this.adultRealmApplied = true;
            this.applyAgeBaseAttributes();
            BeastCultivationHandler.applyRealmAttributes(this, data.getRealm());
            this.syncCultivationMirror(false);
        });
    }

    /** Remember a valid attacker; adults also take it as their target. */
    private void respondToThreat(LivingEntity threat) {
        // Invalid attackers and a dead beast are ignored; every valid attacker goes to m_6703_,
        // but only adults also get it as target.
        if (!this.isValidThreat(threat) || !this.m_6084_()) {
            return;
        }
        this.m_6703_(threat);
        if (!this.m_6162_()) {
            this.m_6710_(threat);
        }
    }

    /** Shared usability predicate reused by autonomous hostility selection and attack-back. */
    @Override
    public boolean isValidThreat(@Nullable LivingEntity threat) {
        // Rejects null, itself, dead entities, any other JinyuXuanhuangEntity, players for whom
        // m_7500_ is true, and any entity failing the m_5833_, m_7307_ or m_6779_ checks.
        return threat != null
                && threat != this
                && threat.m_6084_()
                && !threat.m_5833_()
                && !(threat instanceof Player player && player.m_7500_())
                && !(threat instanceof JinyuXuanhuangEntity)
                && !this.m_7307_(threat)
                && this.m_6779_(threat);
    }

    /** Juveniles never take a target. */
    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // Juveniles always get null here, even from callers other than respondToThreat.
        super.m_6710_(this.m_6162_() ? null : target);
    }

    /**
     * Must be set before spawn or the first server tick, because initialization reads it only
     * once.
     */
    public void setInnateRealmOverrideForGameTest(@Nullable Realm realm) {
        this.innateRealmOverrideForGameTest = realm;
    }

    public void setInnateSubStageOverrideForGameTest(@Nullable SubStage subStage) {
        this.innateSubStageOverrideForGameTest = subStage;
    }

    public void syncCultivationForGameTest() {
        this.syncCultivationMirror(false);
    }

    public boolean innateRealmInitialized() {
        return this.innateRealmInitialized;
    }

    public void tickCombatForGameTest() {
        this.combat.tickServer();
    }

    public void tickFlightForGameTest() {
        this.tickFlight();
    }

    public boolean drivesOwnMotionForGameTest() {
        return this.combat.drivesOwnMotion();
    }

    public boolean hasActiveAttackForGameTest() {
        return this.combat.hasActiveAttack();
    }

    public boolean beginPeckForGameTest(@Nullable LivingEntity target) {
        return this.beginPeck(target);
    }

    public boolean beginTalonDiveForGameTest(@Nullable LivingEntity target) {
        return this.beginTalonDive(target);
    }

    public boolean beginSpiralRamForGameTest(@Nullable LivingEntity target) {
        return this.beginSpiralRam(target);
    }

    public int settledHitsForGameTest() {
        return this.combat.settledHits();
    }

    public int peckCooldownForGameTest() {
        return this.combat.peckCooldown();
    }

    public int talonCooldownForGameTest() {
        return this.combat.talonCooldown();
    }

    public int spiralCooldownForGameTest() {
        return this.combat.spiralCooldown();
    }

    /**
     * Sets flight state directly, with no takeoff or landing track.
     */
    public void setFlyingForGameTest(boolean value) {
        this.flying = value;
        this.landing = false;
        this.m_20242_(value);
    }

    /**
     * Any later refreshGroundY over a resident column replaces this value.
     */
    public void setGroundYForGameTest(double value) {
        this.cachedGroundY = value;
    }

    /** Primary animation tracks with their network id, duration in ticks, and looping flag. */
    public enum AnimationTrack {
        /** Grounded idle, looping. */
        IDLE(0, 80, true),
        /** Grounded walk gait, looping while moving on the ground. */
        WALK(1, 28, true),
        /** Flight gait used while the bird has a target. */
        FLY(2, 26, true),
        /** Glide gait used by ordinary flight without a target. */
        GLIDE(3, 80, true),
        /** Short aerial take-off gesture preceding the flying model state. */
        TAKEOFF(4, 48, false),
        /** Short landing or ground-contact settling gesture. */
        LAND(5, 48, false),
        /** One bounded flame eruption. */
        FLAME_BURST(6, 56, false),
        /** Talon dive strike. */
        TALON_DIVE(7, 44, false),
        /** Short hurt reaction. */
        HURT(8, 13, false),
        /** One-pass death collapse. */
        DEATH(9, 48, false),
        /** Authored spiral strike: a one-pass 飞扬/旋转/撞击 assault. */
        SPIRAL_RAM(10, 60, false),
        /** Fire-rain cast. */
        FIRE_RAIN_CAST(11, 92, false);

        /**
         * networkId travels as a byte, so ids above 127 would not survive the cast in the
         * constructor.
         */
        private final byte networkId;
        private final int durationTicks;
        private final boolean looping;

        AnimationTrack(int id, int durationTicks, boolean looping) {
            this.networkId = (byte) id;
            this.durationTicks = durationTicks;
            this.looping = looping;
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

        /**
         * Linear search over all tracks; an unknown id falls back to IDLE, matching the synced
         * default.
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
}
