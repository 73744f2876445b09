/*
 * Runs a hostile beast whose cultivation state (realm, sub-stage, Qi, Zhenyuan attributes, spell
 * and technique ids, king flag) is kept in a BeastCapability and mirrored into synced entity data,
 * where the getters and clients read it. On the server, each tick handles time stasis, initialises
 * the realm on first use, then runs TaotieBrain, the wall-climb state machine, the strike
 * cooldown, self-rescue every 5 ticks and the capability mirror every 20 ticks. Combat, marching
 * and climbing share the climb-phase value and the attack counters: each checks climbPhase() and
 * attackTicks before it moves the body. Animations are a synced track id, a sequence counter and a
 * start game time, and every duration check measures elapsed time from that start. The state is
 * saved to and restored from NBT.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.city.TaotieCityAssault;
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
import com.teldavo.cultivation.cultivation.beast.MowuTargets;
import com.teldavo.cultivation.cultivation.beast.TaotieAnimations;
import com.teldavo.cultivation.cultivation.beast.TaotieArts;
import com.teldavo.cultivation.cultivation.beast.TaotieBrain;
import com.teldavo.cultivation.cultivation.beast.TaotieFeeding;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueStackingRules;
import com.teldavo.cultivation.cultivation.yuling.BeastRiding;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.event.BeastCultivationHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.TimeAccelerated;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Most overrides here fulfil the BeastCombatant, BeastAnimationSource and TimeAccelerated
 * contracts, so other beast systems can read cultivation and animation state without knowing the
 * concrete type.
 */
public final class TaotieEntity extends Animal implements Enemy, BeastCombatant, BeastAnimationSource,
        TimeAccelerated {
    /**
     * Primary animation track id; 0 is idle, and the code uses 4 for a bite, 5 for a pounce, 6 for
     * casting and 9 for death.
     */
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_TRACK = SynchedEntityData.m_135353_(
            TaotieEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Incremented by every setTrack call, so re-setting the same track id still shows as a new
     * play.
     */
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_SEQUENCE = SynchedEntityData.m_135353_(
            TaotieEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Game time at which the current track started; durations and the strike's damage window are
     * measured from it.
     */
    private static final EntityDataAccessor<Long> DATA_PRIMARY_START_GAME_TIME = SynchedEntityData.m_135353_(
            TaotieEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Realm and sub-stage are stored as enum ordinals; getRealm and getSubStage clamp them into
     * range on read.
     */
    private static final EntityDataAccessor<Integer> DATA_REALM_ORD = SynchedEntityData.m_135353_(
            TaotieEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SUB_STAGE_ORD = SynchedEntityData.m_135353_(
            TaotieEntity.class, EntityDataSerializers.f_135028_);
    /**
     * DATA_MAX_QI holds the raw capacity from nativeQiCapacity, and getMaxQi passes it through
     * InfernoWorld.capacity before use.
     */
    private static final EntityDataAccessor<Integer> DATA_CURRENT_QI = SynchedEntityData.m_135353_(
            TaotieEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_MAX_QI = SynchedEntityData.m_135353_(
            TaotieEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_GENDER_MALE = SynchedEntityData.m_135353_(
            TaotieEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Comma-separated id lists; an empty string means no entries, and the getters turn it into an
     * empty list rather than one empty id.
     */
    private static final EntityDataAccessor<String> DATA_SPELL_IDS_CSV = SynchedEntityData.m_135353_(
            TaotieEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_TECHNIQUE_IDS_CSV = SynchedEntityData.m_135353_(
            TaotieEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_ZHENYUAN_CSV = SynchedEntityData.m_135353_(
            TaotieEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Climb phase: 0 walking, 1 lifting onto the wall, 2 scaling it, 3 cresting the top and
     * settling onto flat ground.
     */
    private static final EntityDataAccessor<Integer> DATA_CLIMB = SynchedEntityData.m_135353_(
            TaotieEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Body pitch in degrees while climbing, raised toward 90 on the wall and lowered back to 0
     * after.
     */
    private static final EntityDataAccessor<Float> DATA_CLIMB_PITCH = SynchedEntityData.m_135353_(
            TaotieEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Selects the king lineage in beastLineage, which changes the hitbox size and the melee
     * contact test.
     */
    private static final EntityDataAccessor<Boolean> DATA_KING = SynchedEntityData.m_135353_(
            TaotieEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Last tick's synced pitch, captured before super.m_8119_ so climbPitch can interpolate
     * between two ticks on the client.
     */
    private float previousClimbPitch;
    /** Mirrors the capability's king flag into synced entity data. */
    public void refreshTaotieKing() {
        BeastCapability.get(this).ifPresent(data -> f_19804_.m_135381_(DATA_KING, data.taotie.king()));
    }
    /** Adds the fed amount to the first two Zhenyuan attributes, saturating at Integer.MAX_VALUE. */
    public void addFeedingAttributes(int amount) {
        // Negative amounts add nothing; for example, an entry at Integer.MAX_VALUE - 7 fed 20
        // gains only 7, so it lands exactly on the maximum instead of wrapping negative.
        int[] attrs = getZhenyuanAttrs();
        for (int i = 0; i < 2; i++)
            attrs[i] += Math.min(Math.max(0, amount), Integer.MAX_VALUE - attrs[i]);
        // The whole array is written back, so entries past the first two keep their parsed values.
        f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(attrs));
    }
    /**
     * Horizontal side of the body that faces the wall; set from the aim or search direction and
     * used as the climb's forward vector.
     */
    private Direction climbFace = Direction.SOUTH;
    private int climbTicks;
    /**
     * Counts ticks in the current phase; climbPhase(int) resets it on every phase change.
     */
    private int climbPhaseTicks;
    /**
     * Consecutive phase-3 ticks on which broadLanding held; any failing tick resets it to 0.
     */
    private int flatClimbTicks;
    /**
     * Ticks with no more than 0.2 blocks of movement since lastClimbProgress; past 60 the climb is
     * abandoned.
     */
    private int climbStallTicks;
    private Vec3 lastClimbProgress = Vec3.f_82478_;
    /**
     * Waypoint currently being crawled to; the rest of the route waits in climbRoute, and
     * climbDetourTicks caps the whole detour at 400 ticks.
     */
    private Vec3 climbDetour;
    private int climbDetourTicks;
    private final ArrayDeque<Vec3> climbRoute = new ArrayDeque<>();
    /**
     * Game time before which surfaceDetour refuses to search, so route searches run at most once
     * per 100 ticks.
     */
    private long nextClimbSearch;
    /**
     * 60-tick window used to spot a body that has moved less than 1.5 blocks and so may need a
     * detour.
     */
    private Vec3 motionWindowOrigin = Vec3.f_82478_;
    private int motionWindowTicks;
    /**
     * Face to adopt once the last route waypoint is reached, taken from the wall found at the
     * route's end.
     */
    private Direction climbRouteFace;
    // Fixed UUIDs for the technique attribute modifiers, so reapplying replaces rather than duplicates.
    private static final UUID BEAST_TECHNIQUE_HP_UUID = UUID.nameUUIDFromBytes(
            "teldavo.beast.technique.hp".getBytes(StandardCharsets.UTF_8));
    private static final UUID BEAST_TECHNIQUE_SPEED_UUID = UUID.nameUUIDFromBytes(
            "teldavo.beast.technique.speed".getBytes(StandardCharsets.UTF_8));
    /**
     * Starts null so the first comparison in refreshKnowledge or aggregatedBeastBonus always
     * differs and forces an aggregation; both methods share this cache.
     */
    private String cachedTechniqueCsv;
    private Technique.Bonus cachedBeastBonus = Technique.Bonus.NONE;
    /**
     * Persisted as TaotieInitialized; while false, every server tick calls
     * initializeRealm(Realm.MORTAL), which sets it only when the capability is present.
     */
    private boolean initialized;
    private boolean pendingSubstitution;
    /**
     * Game time when time stasis began, or -1 when not frozen; used to shift the animation start
     * by the frozen span.
     */
    private long frozenAt = -1L;
    /**
     * Ticks left in the current bite or pounce; while non-zero the body holds still and the damage
     * window is checked.
     */
    private int attackTicks;
    /**
     * Ticks before a new strike may begin; set to 24 when a strike ends.
     */
    private int cooldown;
    /**
     * UUIDs already damaged during the current strike, so each target is hit at most once per
     * strike; endAttack clears it.
     */
    private final Set<UUID> hits = new HashSet<>();
    public TaotieEntity(EntityType<? extends TaotieEntity> type, Level level) { super(type, level); m_274367_(1.0F); }
    /**
     * Base attribute values for the type; applyBeastTechniqueModifiers and BeastZhenyuanEffects
     * adjust them at runtime.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22281_, 6.0).m_22268_(Attributes.f_22279_, 0.32)
                .m_22268_(Attributes.f_22277_, 32.0).m_22268_(Attributes.f_22278_, 0.1);
    }
    @Override @NotNull
    public EntityDimensions m_6972_(@NotNull Pose pose) {
        // The king size is fixed at 4.8 by 7.4451 whatever m_6162_ returns; other beasts use 1.2
        // by 1.5 when m_6162_ is true and 2.4 by 2.9 otherwise.
        return beastLineage() == BeastLineage.TAOTIE_KING
                ? EntityDimensions.m_20395_(4.8F, 7.4451F)
                : EntityDimensions.m_20395_(m_6162_() ? 1.2F : 2.4F, m_6162_() ? 1.5F : 2.9F);
    }
    /**
     * Eye height is 82% of the size's f_20378_ value.
     */
    @Override protected float m_6431_(@NotNull Pose pose, @NotNull EntityDimensions size) { return size.f_20378_ * 0.82F; }
    @Override public void m_7350_(@NotNull EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // A change to the realm, track or king key triggers m_6210_; of these, DATA_KING feeds
        // m_6972_ through beastLineage.
        if (key.equals(DATA_REALM_ORD) || key.equals(DATA_PRIMARY_TRACK) || key.equals(DATA_KING)) m_6210_();
    }
    /**
     * Every accessor declared above gets its default here, since synced data must be defined
     * before it is read; max Qi starts at the mortal early-stage capacity.
     */
    @Override protected void m_8097_() {
        super.m_8097_(); f_19804_.m_135372_(DATA_KING, false);
        f_19804_.m_135372_(DATA_CLIMB, 0); f_19804_.m_135372_(DATA_CLIMB_PITCH, 0F);
        f_19804_.m_135372_(DATA_PRIMARY_TRACK, 0); f_19804_.m_135372_(DATA_PRIMARY_SEQUENCE, 0);
        f_19804_.m_135372_(DATA_PRIMARY_START_GAME_TIME, 0L);
        f_19804_.m_135372_(DATA_REALM_ORD, 0); f_19804_.m_135372_(DATA_SUB_STAGE_ORD, 0);
        f_19804_.m_135372_(DATA_CURRENT_QI, 0); f_19804_.m_135372_(DATA_MAX_QI, Realm.MORTAL.maxQi(SubStage.EARLY));
        f_19804_.m_135372_(DATA_GENDER_MALE, true); f_19804_.m_135372_(DATA_SPELL_IDS_CSV, "");
        f_19804_.m_135372_(DATA_TECHNIQUE_IDS_CSV, ""); f_19804_.m_135372_(DATA_ZHENYUAN_CSV, "");
    }
    @Override protected void m_8099_() {
        // Registered at priority -1, so the humanoid-form goal outranks every other goal.
        f_21345_.m_25352_(-1, new NativeBeastHumanoidGoal(this));
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Combat goal: runs while the current target passes isValidThreat and calls tickCombat
        // each tick; when it stops it calls m_26573_ and endAttack, so a strike never outlives the
        // goal.
        f_21345_.m_25352_(2, new Goal() {{ m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP)); }
            @Override public boolean m_8036_() { return m_5448_() != null && isValidThreat(m_5448_()); }
            @Override public boolean m_183429_() { return true; }
            @Override public void m_8037_() { tickCombat(); }
            @Override public void m_8041_() { m_21573_().m_26573_(); endAttack(); }
        });
        // March goal: runs only while persistent data holds a TaotieMarch position and there is no
        // target, so combat always takes over from marching.
        f_21345_.m_25352_(4, new Goal() {{ m_7021_(EnumSet.of(Flag.MOVE)); }
            @Override public boolean m_8036_() { return getPersistentData().m_128441_("TaotieMarch") && m_5448_() == null; }
            @Override public boolean m_183429_() { return true; }
            @Override public void m_8037_() {
                // Once the march waypoint is reached (and no city assault is active), shift it onward.
                if (f_19797_ % 20 != 0 && !m_21573_().m_26571_()) return;
                BlockPos pos = BlockPos.m_122022_(getPersistentData().m_128454_("TaotieMarch"));
                if (!TaotieCityAssault.active(TaotieEntity.this)
                        && m_20182_().m_82546_(Vec3.m_82539_(pos)).m_165925_() < 100D) {
                    int dx = getPersistentData().m_128451_("TaotieMarchDX");
                    int dz = getPersistentData().m_128441_("TaotieMarchDZ")
                            ? getPersistentData().m_128451_("TaotieMarchDZ") : 1;
                    pos = pos.m_7918_(dx * 96, 0, dz * 96);
                    getPersistentData().m_128356_("TaotieMarch", pos.m_121878_());
                }
                // The next step lies at most 10 blocks toward the waypoint, and the body moves
                // only if that block passes isHaloResident with radius 2.
                Vec3 d = Vec3.m_82539_(pos).m_82546_(m_20182_());
                BlockPos next = BlockPos.m_274446_(m_20182_().m_82549_(d.m_82541_()
                        .m_82490_(Math.min(10D, d.m_82553_()))));
                if (m_9236_() instanceof ServerLevel sl
                        && ChunkResidency.isHaloResident(sl, next, 2)) {
                    advanceToward(Vec3.m_82539_(next), 1.15D);
                }
            }
        });
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.65D));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Retaliation targeting; m_6710_ below still drops any attacker that isValidThreat
        // rejects.
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Priority-1 goal with no tick: it only claims the MOVE, LOOK and JUMP flags while
        // TaotieBrain.controlsMovement holds, which blocks the lower-priority movement goals.
        f_21345_.m_25352_(1, new Goal() {
            { m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP)); }
            @Override public boolean m_8036_() { return TaotieBrain.controlsMovement(TaotieEntity.this); }
            @Override public boolean m_183429_() { return true; }
        });
    }
    /**
     * Path navigation is replaced with ResidentGroundPathNavigation.
     */
    @Override protected PathNavigation m_6037_(@NotNull Level level) { return new ResidentGroundPathNavigation(this, level); }
    @Override @Nullable public SpawnGroupData m_6518_(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty, @NotNull MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        // Sedimentation is marked before super runs, and the spawn reason is passed to it.
        NaturalSedimentation.mark(this, reason);
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, data, tag);
        f_19804_.m_135381_(DATA_GENDER_MALE, f_19796_.m_188499_()); pendingSubstitution = false;
        // A roll of 0 to 54 out of 100 starts the beast in the mortal realm (55%); 55 to 99 starts
        // it in Qi refining (45%).
        int roll = f_19796_.m_188503_(100);
        initializeRealm(roll < 55 ? Realm.MORTAL : Realm.QI_REFINING);
        return result;
    }
    public void initializeRealm(Realm realm) {
        // Client copies return at once. On the server, if the capability is absent, initialized
        // stays false and the tick retries.
        if (m_9236_().f_46443_) return;
        BeastCapability.get(this).ifPresent(data -> {
            data.enableTaotieProgression();
            data.promoteInnateRealm(realm);
            // The mirror is synced before health and Qi are filled, so the fill uses the new
            // realm's maximum values.
            initialized = true; syncCultivationMirror(false); m_21153_(m_21233_());
            f_19804_.m_135381_(DATA_CURRENT_QI, getMaxQi());
        });
    }
    @Override public boolean pendingNaturalSpawnSubstitution() { return pendingSubstitution; }
    @Override public void clearPendingNaturalSpawnSubstitution() { pendingSubstitution = false; }
    @Override public void m_8119_() {
        // The pitch is captured on both sides before super so climbPitch can interpolate;
        // everything after the early return runs on the server only.
        previousClimbPitch = f_19804_.m_135370_(DATA_CLIMB_PITCH); super.m_8119_(); if (m_9236_().f_46443_) return;
        if (humanForm() && attackTicks > 0) endAttack();
        // While stopped, only the freeze start is recorded and the rest of the tick is skipped, so
        // AI, climbing and cooldowns pause.
        if (TimeStasisHandler.isEntityStopped(this)) { if (frozenAt < 0L) frozenAt = m_9236_().m_46467_(); return; }
        if (frozenAt >= 0L) {
            // The start moves forward by the frozen span; for example, a track started at 1000,
            // frozen at 1005 and resumed at 1065 gets start 1060, so it is 5 ticks in, as it was
            // when frozen.
            f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME, animationStartGameTime() + m_9236_().m_46467_() - frozenAt);
            frozenAt = -1L;
        }
        if (!initialized) initializeRealm(Realm.MORTAL);
        TaotieBrain.tick(this);
        tickWallClimb();
        if (cooldown > 0) cooldown--;
        // Self-rescue is tried every 5 ticks; the mirror sync with Qi recovery runs every 20
        // ticks.
        if (f_19797_ % 5 == 0) BeastSpellCaster.trySelfRescue(this);
        if (f_19797_ % 20 == 0) syncCultivationMirror(true);
        // Once no strike is running, any one-shot track above 2 falls back to idle after its
        // duration; the death track 9 is left alone so it plays to the end.
        if (attackTicks == 0 && animationTrackNetworkId() > 2 && animationTrackNetworkId() != 9
                && m_9236_().m_46467_() - animationStartGameTime() >= TaotieAnimations.duration(animationTrackNetworkId()))
            setTrack(0);
    }
    private void tickCombat() {
        // Climbing and busy arts take priority; unlike the next guard, this one leaves navigation
        // untouched.
        if (climbPhase() > 0 || TaotieArts.busy(this)) return;
        // Human form, casting, stasis or restraint cancel any approach by calling m_26573_.
        if (humanForm() || casting() || TimeStasisHandler.isEntityStopped(this)
                || BeastSpellCaster.isRestrained(this)) { m_21573_().m_26573_(); return; }
        LivingEntity target = m_5448_();
        if (!isValidThreat(target)) return;
        m_21563_().m_24960_(target, 30F, 30F);
        if (attackTicks == 0) {
            if (cooldown > 0) return;
            double distance = m_20270_(target);
            Vec3 delta = target.m_20182_().m_82546_(m_20182_()).m_82542_(1D, 0D, 1D).m_82541_();
            // Outside a city assault the pounce is always allowed; during one it needs the target
            // no more than 1.25 blocks higher and no upper-band wall 0.8 blocks ahead.
            boolean pounceRoute = !TaotieCityAssault.active(this)
                    || target.m_20186_() <= m_20186_() + 1.25D && !wallCollision(delta.m_82490_(0.8D), true);
            // The pounce needs a clear line, a distance between 3.2 and 11 blocks and an m_20096_
            // check; its launch vector is 0.65 of the horizontal direction plus 0.45 up.
            if (pounceRoute && !meleeContact(target, 3.2D, 0.6D) && distance > 3.2D && distance < 11D
                    && m_20096_() && m_142582_(target)) {
                m_20256_(delta.m_82490_(0.65D).m_82520_(0D, 0.45D, 0D));
                setTrack(5);
                attackTicks = TaotieAnimations.duration(5);
            } else if (meleeContact(target, 3.2D, 0.6D)) {
                setTrack(4);
                attackTicks = TaotieAnimations.duration(4);
            } else {
                advanceToward(target.m_20182_(), 1.2D);
            }
        } else {
            // During a strike the body holds still; damage lands only 7 to 13 ticks after the
            // track started, with a wider reach (3.6 blocks or 0.85 padding) than the range that
            // starts the strike.
            m_21573_().m_26573_();
            int elapsed = (int) (m_9236_().m_46467_() - animationStartGameTime());
            if (elapsed >= 7 && elapsed <= 13 && meleeContact(target, 3.6D, 0.85D) && m_142582_(target) && hits.add(target.m_20148_())) {
                target.m_6469_(BeastStrikeKinds.mobStrike(this, false),
                        BeastPlayerAttackRules.attackDamage(this, 1F));
            }
            // The strike's last tick sets the 24-tick cooldown and clears the hit set through
            // endAttack.
            if (--attackTicks == 0) { cooldown = 24; endAttack(); }
        }
    }
    private boolean meleeContact(LivingEntity target, double ordinary, double padding) {
        // The king's 4.8-wide body makes a centre distance misleading, so it compares its bounding
        // box grown by the padding against the target's box; other beasts use m_20270_ below the
        // ordinary range.
        return beastLineage() == BeastLineage.TAOTIE_KING
                ? m_20191_().m_82400_(padding).m_82381_(target.m_20191_())
                : m_20270_(target) < ordinary;
    }
    private void advanceToward(Vec3 target, double speed) {
        if (climbPhase() > 0 || TaotieArts.busy(this)) return;
        // Targets more than 16 blocks away (squared 256) are replaced by a point 10 blocks along
        // the same line, keeping each path request short.
        if (m_20182_().m_82557_(target) > 256D)
            target = m_20182_().m_82549_(target.m_82546_(m_20182_()).m_82541_().m_82490_(10D));
        // Targets whose block fails isHaloResident with radius 3 are ignored entirely.
        if (m_9236_() instanceof ServerLevel level
                && !ChunkResidency.isHaloResident(level, BlockPos.m_274446_(target), 3)) return;
        // Between path requests, every 10 ticks, a path counts as present while m_26571_ is false.
        boolean path = !m_21573_().m_26571_();
        if (f_19797_ % 10 == 0) path = m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, speed);
        // When there is no path, only marching beasts fall back to a 1.5-block horizontal step,
        // and only if that step's block passes isHaloResident with radius 2.
        if (!path && getPersistentData().m_128441_("TaotieMarch")
                && m_9236_() instanceof ServerLevel level) {
            // Marching beasts steer locally when path search fails.
            Vec3 step = target.m_82546_(m_20182_()).m_82542_(1D, 0D, 1D).m_82541_().m_82490_(1.5D)
                    .m_82549_(m_20182_());
            if (ChunkResidency.isHaloResident(level, BlockPos.m_274446_(step), 2)) {
                m_21566_().m_6849_(step.f_82479_, m_20186_(), step.f_82481_, speed);
            }
        }
    }
    public int climbPhase() { return f_19804_.m_135370_(DATA_CLIMB); }
    public float climbPitch(float partial) {
        // For example, a previous pitch of 45, a current pitch of 56.25 and a partial of 0.5 give
        // 50.625.
        return Mth.m_14179_(partial, previousClimbPitch, f_19804_.m_135370_(DATA_CLIMB_PITCH));
    }
    private boolean wallCollision(Vec3 offset, boolean upperOnly) {
        // The box is grown by 0.02 so a flush wall registers as contact; with upperOnly it keeps
        // only the band 1.1 to 2.4 above the box's bottom, so a step under 1.1 blocks at the feet
        // is not treated as a wall.
        AABB box = m_20191_().m_82406_(0.02D).m_82383_(offset);
        if (upperOnly) box = new AABB(box.f_82288_, box.f_82289_ + 1.1D, box.f_82290_, box.f_82291_,
                box.f_82289_ + 2.4D, box.f_82293_);
        return m_9236_().m_186434_(this, box).iterator().hasNext();
    }
    private void stopWallClimb() {
        // Pitch is left as it is; callers that need it reset write it themselves, and otherwise
        // phase 0 lowers it by 9 degrees per tick.
        f_19804_.m_135381_(DATA_CLIMB, 0); m_20242_(false);
        climbStallTicks = flatClimbTicks = climbPhaseTicks = climbTicks = 0;
        climbDetour = null; climbDetourTicks = 0; climbRoute.clear();
    }
    /**
     * Changing phase always restarts the per-phase counter that the phase-1 and phase-3 timeouts
     * read.
     */
    private void climbPhase(int phase) { f_19804_.m_135381_(DATA_CLIMB, phase); climbPhaseTicks = 0; }
    private boolean steepFaceAhead(Vec3 toward) {
        // Six probes from half the body width plus 0.5 up to plus 3.0 ahead, each a 0.44-wide
        // column 1.1 to 3.6 above the feet; a 2.4-wide body probes from 1.7 to 4.2 blocks out.
        for (double distance = 0.5D; distance <= 3.0D; distance += 0.5D) {
            Vec3 c = m_20182_().m_82549_(toward.m_82490_(m_20205_() * 0.5D + distance));
            AABB probe = new AABB(c.f_82479_ - 0.22D, m_20186_() + 1.1D, c.f_82481_ - 0.22D,
                    c.f_82479_ + 0.22D, m_20186_() + 3.6D, c.f_82481_ + 0.22D);
            if (m_9236_().m_186434_(this, probe).iterator().hasNext()) return true;
        }
        return false;
    }
    /** True when the ground ahead offers footing and headroom across the body's width. */
    private boolean broadLanding(Vec3 toward) {
        if (!m_20096_()) return false;
        // Perpendicular to toward in the horizontal plane, so the samples span the body's width.
        Vec3 side = new Vec3(-toward.f_82481_, 0D, toward.f_82479_);
        // Twelve samples (4 distances by 3 lateral offsets); each needs something solid from 0.22
        // below to 0.02 above the feet and a clear column up to m_20206_, and any miss fails the
        // whole test.
        for (double along = 0D; along <= 3D; along += 1D)
            for (double across : new double[]{-0.65D, 0D, 0.65D}) {
                Vec3 c = m_20182_().m_82549_(toward.m_82490_(along)).m_82549_(side.m_82490_(across));
                AABB foot = new AABB(c.f_82479_ - 0.12D, m_20186_() - 0.22D, c.f_82481_ - 0.12D,
                        c.f_82479_ + 0.12D, m_20186_() + 0.02D, c.f_82481_ + 0.12D);
                AABB space = new AABB(c.f_82479_ - 0.12D, m_20186_() + 0.08D, c.f_82481_ - 0.12D,
                        c.f_82479_ + 0.12D, m_20186_() + m_20206_(), c.f_82481_ + 0.12D);
                if (!m_9236_().m_186434_(this, foot).iterator().hasNext()
                        || m_9236_().m_186434_(this, space).iterator().hasNext()) return false;
            }
        return true;
    }
    /**
     * Block offsets from the search origin, cost as step count from the origin, and a parent link
     * used to rebuild the route.
     */
    private record CrawlStep(int x, int y, int z, int cost, CrawlStep parent) {}
    /** Searches for a surface route that climbs around an overhang. */
    private Vec3 overhangDetour(ServerLevel level, Vec3 toward) {
        return surfaceDetour(level, toward, false);
    }
    /** Best-first search along surfaces for a route 4 blocks ahead (forwardGoal) or 4 blocks up. */
    private Vec3 surfaceDetour(ServerLevel level, Vec3 toward, boolean forwardGoal) {
        // Inside the 100-tick throttle this returns null without searching, even when a route
        // would exist.
        if (level.m_46467_() < nextClimbSearch) return null;
        nextClimbSearch = level.m_46467_() + 100L;
        // Priority is cost plus twice the shortfall from 4 blocks of progress, measured forward or
        // upward; for example, a node 2 steps deep at y 3 in upward mode scores 2 + 2 * 1 = 4.
        PriorityQueue<CrawlStep> queue = new PriorityQueue<>(Comparator.comparingDouble(s ->
                s.cost() + Math.max(0D, 4D - (forwardGoal
                        ? s.x() * toward.f_82479_ + s.z() * toward.f_82481_ : s.y())) * 2D));
        HashSet<String> visited = new HashSet<>();
        queue.add(new CrawlStep(0, 0, 0, 0, null)); visited.add("0,0,0");
        int[][] steps = {{0,1,0},{1,0,0},{-1,0,0},{0,0,1},{0,0,-1},{0,-1,0}};
        // At most 4096 nodes are expanded; an exhausted budget or queue returns null.
        for (int budget = 4096; !queue.isEmpty() && budget-- > 0;) {
            CrawlStep node = queue.poll();
            Vec3 offset = new Vec3(node.x(), node.y(), node.z());
            boolean reached = forwardGoal ? offset.m_82526_(toward) >= 4D : node.y() >= 4;
            Direction endFace = null;
            // A goal node must show a wall 0.55 off on some horizontal face or ground 0.3 below;
            // the wall face, when found, becomes the climb face after the route.
            if (reached) for (Direction face : Direction.Plane.HORIZONTAL) if (wallCollision(offset
                    .m_82549_(Vec3.m_82528_(face.m_122436_()).m_82490_(0.55D)), false)) {
                endFace = face; break;
            }
            if (reached && (endFace != null || wallCollision(offset.m_82520_(0D, -0.3D, 0D), false))) {
                climbRouteFace = endFace == null ? climbFace : endFace;
                climbRoute.clear();
                // The route is rebuilt from goal to start without the origin node, the first
                // waypoint is returned as the current detour, and the rest stay queued.
                for (CrawlStep at = node; at.parent() != null; at = at.parent())
                    climbRoute.addFirst(m_20182_().m_82520_(at.x(), at.y(), at.z()));
                return climbRoute.poll();
            }
            for (int[] s : steps) {
                int x = node.x() + s[0], y = node.y() + s[1], z = node.z() + s[2];
                String key = x + "," + y + "," + z;
                // The search is bounded to 16 blocks sideways and from 4 below to 6 above, and
                // each cell is enqueued at most once, since cells are marked on enqueue.
                if (Math.abs(x) > 16 || Math.abs(z) > 16 || y < -4 || y > 6 || visited.contains(key)) continue;
                Vec3 next = new Vec3(x, y, z);
                // Only search within resident chunks.
                if (!ChunkResidency.isHaloResident(level, BlockPos.m_274446_(m_20182_().m_82549_(next)), 2)
                        || wallCollision(next, false) || wallCollision(offset.m_82549_(next).m_82490_(0.5D), false)) continue;
                // A neighbour counts only if it keeps surface contact: something 0.6 below or a
                // block within 3 blocks along an axis.
                boolean contact = wallCollision(next.m_82520_(0D, -0.6D, 0D), false);
                for (Vec3 face : new Vec3[]{new Vec3(1,0,0), new Vec3(-1,0,0), new Vec3(0,0,1), new Vec3(0,0,-1)})
                    if (wallCollision(next.m_82549_(face.m_82490_(3D)), false)) { contact = true; break; }
                if (!contact) continue;
                visited.add(key); queue.add(new CrawlStep(x, y, z, node.cost() + 1, node));
            }
        }
        return null;
    }
    private void tickWallClimb() {
        // While BeastRiding.manual holds, the rider drives climbing through ridingClimbStep
        // instead.
        if (BeastRiding.manual(this)) return;
        tickWallClimb(null);
    }
    /** Runs one climb step toward a rider's direction; returns the climb motion, or null when not climbing. */
    public Vec3 ridingClimbStep(Vec3 direction, boolean hold) {
        // Holding still, or input of near-zero length, keeps an ongoing climb with zero motion and
        // otherwise reports not climbing.
        if (hold || direction.m_165925_() < 0.001D) return climbPhase() > 0 ? Vec3.f_82478_ : null;
        // Steering away ends the climb: input straight sideways to the climb face gives a dot of
        // 0, below 0.35.
        if (climbPhase() > 0 && direction.m_82526_(Vec3.m_82528_(climbFace.m_122436_())) < 0.35D) {
            stopWallClimb(); f_19804_.m_135381_(DATA_CLIMB_PITCH, 0F); return null;
        }
        tickWallClimb(direction);
        return climbPhase() > 0 ? m_20184_() : null;
    }
    private void tickWallClimb(@Nullable Vec3 rideDirection) {
    if (!(m_9236_() instanceof ServerLevel level)) return;
    int phase = climbPhase();
    // Human form, restraint, an m_6084_() false result, or a position that fails isHaloResident
    // all cancel the climb and reset pitch.
    if (humanForm() || !m_6084_() || BeastSpellCaster.isRestrained(this)) {
        stopWallClimb(); f_19804_.m_135381_(DATA_CLIMB_PITCH, 0F); return;
    }
    if (!ChunkResidency.isHaloResident(level, m_20183_(), 2)) {
        stopWallClimb(); f_19804_.m_135381_(DATA_CLIMB_PITCH, 0F); return;
    }
    // Every 60 ticks, a body that has barely moved looks for a surface detour.
    if (++motionWindowTicks >= 60) {
        // Less than 1.5 blocks moved (squared 2.25) over the 60-tick window counts as stalled; a
        // search is tried only for AI movement that is not striking, casting or already on a
        // detour.
        boolean stalled = m_20182_().m_82557_(motionWindowOrigin) < 2.25D;
        motionWindowOrigin = m_20182_(); motionWindowTicks = 0;
        if (rideDirection == null && stalled && climbDetour == null && attackTicks == 0 && !casting()
                && (phase > 0 || ((m_20096_() || m_20072_()) && getPersistentData().m_128441_("TaotieMarch")))) {
            Vec3 desired = phase > 0 ? Vec3.m_82528_(climbFace.m_122436_())
                    : Vec3.m_82512_(BlockPos.m_122022_(getPersistentData().m_128454_("TaotieMarch")))
                    .m_82546_(m_20182_()).m_82542_(1D, 0D, 1D).m_82541_();
            if (phase == 0) climbFace = Math.abs(desired.f_82479_) > Math.abs(desired.f_82481_)
                    ? (desired.f_82479_ > 0D ? Direction.EAST : Direction.WEST)
                    : (desired.f_82481_ > 0D ? Direction.SOUTH : Direction.NORTH);
            // Phase 0 searches for a route forward toward the march; phase 1 or higher searches
            // upward along the wall; a result goes straight to phase 2 with the first waypoint.
            Vec3 detour = surfaceDetour(level, desired, phase == 0);
            if (detour != null) {
                climbDetour = detour; climbDetourTicks = 0; climbPhase(2); phase = 2;
                m_20242_(true); m_21573_().m_26573_();
            }
        }
    }
    // While m_20072_ holds, pitch is zeroed and a climb without a detour ends; a detour may carry
    // on.
    if (m_20072_()) {
        f_19804_.m_135381_(DATA_CLIMB_PITCH, 0F);
        if (climbDetour == null) { stopWallClimb(); return; }
    }
    if (phase == 0) {
        f_19804_.m_135381_(DATA_CLIMB_PITCH, Math.max(0F, f_19804_.m_135370_(DATA_CLIMB_PITCH) - 9F));
        if (!m_20096_() || attackTicks > 0 || casting()) return;
        // The aim is picked in order: rider input, then the target, then the march waypoint, then
        // the current m_20184_ vector.
        Vec3 aim = rideDirection != null ? rideDirection
                : m_5448_() != null ? m_5448_().m_20182_().m_82546_(m_20182_())
                : getPersistentData().m_128441_("TaotieMarch")
                        ? Vec3.m_82512_(BlockPos.m_122022_(getPersistentData().m_128454_("TaotieMarch")))
                        .m_82546_(m_20182_()) : m_20184_();
        if (aim.m_165925_() < 1.0E-4D) return;
        // The dominant axis picks the face, and ties go to the z axis; for example, an aim of (3,
        // 0, -5) gives NORTH.
        climbFace = Math.abs(aim.f_82479_) > Math.abs(aim.f_82481_)
                ? (aim.f_82479_ > 0D ? Direction.EAST : Direction.WEST)
                : (aim.f_82481_ > 0D ? Direction.SOUTH : Direction.NORTH);
        Vec3 toward = Vec3.m_82528_(climbFace.m_122436_());
        // Only an upper-band wall 0.55 ahead starts a climb, so one-block steps are walked over,
        // not climbed.
        if (!wallCollision(toward.m_82490_(0.55D), true)) return;
        m_21573_().m_26573_(); climbPhase(1); climbTicks = 0; m_20242_(true);
        lastClimbProgress = m_20182_(); climbStallTicks = 0;
        // Initial lift is 0.32 forward and 0.44 up.
        m_20256_(toward.m_82490_(0.32D).m_82520_(0D, 0.44D, 0D)); f_19789_ = 0F;
        return;
    }
    climbTicks++; climbPhaseTicks++; m_21573_().m_26573_();
    // The body is turned to the climb face every tick, whatever the navigation or look control
    // set.
    float facing = climbFace.m_122435_(); m_146922_(facing); m_5616_(facing); m_5618_(facing);
    Vec3 toward = Vec3.m_82528_(climbFace.m_122436_());
    if (climbDetour != null) {
        Vec3 delta = climbDetour.m_82546_(m_20182_());
        // A detour longer than 400 ticks is abandoned.
        if (++climbDetourTicks > 400) { stopWallClimb(); return; }
        // A waypoint counts as reached within about 0.09 blocks (squared 0.008); each tick's
        // motion toward it is capped at 0.24 blocks.
        if (delta.m_82556_() < 0.008D) {
            climbDetour = climbRoute.poll();
            // At the route's end, the stall tracking restarts from here, so the normal phase logic
            // takes over next tick.
            if (climbDetour == null) {
                climbFace = climbRouteFace; climbDetourTicks = 0;
                lastClimbProgress = m_20182_(); climbStallTicks = 0;
                m_20256_(Vec3.f_82478_); return;
            }
            if (climbDetour != null) { m_20256_(Vec3.f_82478_); return; }
        } else {
            m_20256_(delta.m_82541_().m_82490_(Math.min(0.24D, delta.m_82553_())));
            f_19789_ = 0F; return;
        }
    }
    // More than 0.2 blocks moved (squared 0.04) resets the stall count; 60 ticks without that ends
    // the climb.
    if (m_20182_().m_82557_(lastClimbProgress) > 0.04D) {
        lastClimbProgress = m_20182_(); climbStallTicks = 0;
    } else if (++climbStallTicks > 60) { stopWallClimb(); return; }
    float angle = f_19804_.m_135370_(DATA_CLIMB_PITCH);
    if (phase == 1) {
        // Pitch rises 11.25 degrees per tick, so the 8 lift ticks reach exactly 90.
        f_19804_.m_135381_(DATA_CLIMB_PITCH, Math.min(90F, angle + 11.25F));
        m_20256_(toward.m_82490_(0.22D).m_82520_(0D, 0.32D, 0D));
        if (climbPhaseTicks >= 8) climbPhase(2);
        return;
    }
    if (phase == 2) {
        f_19789_ = 0F;
        // With no wall 0.45 ahead: a steep face further on keeps the climb creeping, ground 1.5
        // below means the top is reached (phase 3), and anything else ends the climb.
        if (!wallCollision(toward.m_82490_(0.45D), false)) {
            if (steepFaceAhead(toward)) {
                f_19804_.m_135381_(DATA_CLIMB_PITCH, Math.max(68F, angle - 3F));
                m_20256_(toward.m_82490_(0.3D).m_82520_(0D, m_20096_() ? 0.16D : -0.08D, 0D));
            } else if (wallCollision(toward.m_82490_(0.45D).m_82520_(0D, -1.5D, 0D), false)) {
                climbPhase(3);
            } else {
                stopWallClimb();
            }
        } else if (wallCollision(new Vec3(0D, 0.35D, 0D), false)) {
            climbDetour = overhangDetour(level, toward);
            climbDetourTicks = 0;
            if (climbDetour == null) stopWallClimb();
            else m_20256_(Vec3.f_82478_);
        } else {
            // Against a flush wall, climb with a periodic upward push.
            f_19804_.m_135381_(DATA_CLIMB_PITCH, Math.min(90F, angle + 5F));
            // An 18-tick cycle of which only the positive sine half pushes, so upward speed runs
            // from 0.15 up to 0.36, peaking 4.5 ticks into each cycle.
            double cycle = (level.m_46467_() % 18L) / 18.0D;
            double push = Math.max(0D, Math.sin(cycle * Math.PI * 2D));
            m_20256_(toward.m_82490_(0.2D).m_82520_(0D, 0.15D + push * 0.21D, 0D));
        }
        return;
    }
    // Phase 3 (cresting) when reached here; a steep face ahead restarts climbing with the pitch
    // held at 68 or more.
    if (steepFaceAhead(toward)) {
        // A steep face ahead sends the body back into climbing.
        flatClimbTicks = 0; climbPhase(2); f_19804_.m_135381_(DATA_CLIMB_PITCH, Math.max(68F, angle));
        m_20256_(toward.m_82490_(0.28D).m_82520_(0D, 0.16D, 0D)); return;
    }
    f_19804_.m_135381_(DATA_CLIMB_PITCH, Math.max(0F, angle - 6F));
    // The body rises 0.1 for the first 5 ticks to clear the edge, then sinks at 0.12 while pitch
    // falls 6 degrees per tick.
    m_20256_(toward.m_82490_(0.24D).m_82520_(0D, climbPhaseTicks < 5 ? 0.1D : -0.12D, 0D));
    flatClimbTicks = broadLanding(toward) ? flatClimbTicks + 1 : 0;
    // The climb ends after 6 consecutive broad-landing ticks, or after 45 ticks in this phase
    // without an m_20096_ result.
    if (flatClimbTicks >= 6 || climbPhaseTicks >= 45 && !m_20096_()) stopWallClimb();
}
    private void endAttack() {
        attackTicks = 0; hits.clear(); m_20242_(false);
        // Idle is set only when m_6084_() is true and no art is busy, so the death track and art
        // animations are not cut off.
        if (m_6084_() && !TaotieArts.busy(this)) setTrack(0);
    }
    public void setTrack(int track) {
        if (m_9236_().f_46443_) return;
        // Server only; the client sees the new track, the sequence bump and the start time
        // together.
        f_19804_.m_135381_(DATA_PRIMARY_TRACK, track); f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE, animationSequence() + 1);
        f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME, m_9236_().m_46467_());
    }
    @Override public void playSpellAnimation(Spell spell) { setTrack(6); }
    private boolean casting() { return animationTrackNetworkId() == 6
            && m_9236_().m_46467_() - animationStartGameTime() < TaotieAnimations.duration(6); }
    @Override public boolean isCastingPostureBlocked() { return attackTicks > 0 || casting() || BeastSpellCaster.isRestrained(this); }
    @Override public boolean isMovementLocked() { return attackTicks > 0 || casting(); }
    /**
     * Invalid targets are replaced by null; null itself passes through unchanged.
     */
    @Override public void m_6710_(@Nullable LivingEntity target) { super.m_6710_(target != null && !isValidThreat(target) ? null : target); }
    @Override public boolean isValidThreat(LivingEntity target) {
        // Feeding targets, ignored targets, players for whom m_7500_ or m_5833_ is true, and
        // anything that fails BeastPlayerAttackRules.hostileToCaster are never threats.
        return target != null && target != this && target.m_6084_() && !m_7307_(target)
                && !TaotieFeeding.applies(target)
                && !MowuTargets.ignored(target)
                && (!(target instanceof Player player) || !player.m_7500_() && !player.m_5833_())
                && BeastPlayerAttackRules.hostileToCaster(this, target);
    }
    @Override public void notifyShieldedHit(Entity attacker) {
        // A valid attacker hitting a shield becomes both the last attacker and the target.
        if (attacker instanceof LivingEntity living && isValidThreat(living)) { m_6703_(living); m_6710_(living); }
    }
    @Override public void m_6667_(@NotNull DamageSource source) {
        super.m_6667_(source);
        // After super, if m_21224_ holds, climbing and striking stop and the death track plays.
        if (m_21224_()) { stopWallClimb(); attackTicks = 0; m_20242_(false); setTrack(9); }
    }
    /**
     * Removal waits until the death counter reaches the death track's duration, so the death
     * animation finishes.
     */
    @Override protected void m_6153_() { ++f_20919_; if (f_20919_ >= TaotieAnimations.duration(9) && !m_9236_().f_46443_) m_142687_(Entity.RemovalReason.KILLED); }
    @Override @Nullable public AnimationState animationStateForNetworkId(int id) { return null; }
    @Override public int animationTrackNetworkId() { return f_19804_.m_135370_(DATA_PRIMARY_TRACK); }
    @Override public int animationSequence() { return f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE); }
    @Override public long animationStartGameTime() { return f_19804_.m_135370_(DATA_PRIMARY_START_GAME_TIME); }
    @Override public Entity animationOwner() { return this; }
    /**
     * Server-side spell-caster state keyed by this UUID is released when the entity leaves the
     * world.
     */
    @Override public void onRemovedFromWorld() { super.onRemovedFromWorld(); if (!m_9236_().f_46443_) BeastSpellCaster.forget(m_20148_()); }
    /**
     * Reports true in phase 2 in addition to the super result.
     */
    @Override public boolean m_6147_() { return climbPhase() == 2 || super.m_6147_(); }
    @Override public boolean m_6898_(ItemStack stack) { return stack.m_150930_(Items.f_42579_); }
    @Override @Nullable public AgeableMob m_142606_(@NotNull ServerLevel level, @NotNull AgeableMob other) { return null; }
    @Override public BeastLineage beastLineage() {
        return f_19804_.m_135370_(DATA_KING) ? BeastLineage.TAOTIE_KING : BeastLineage.TAOTIE;
    }
    @Override public LivingEntity asEntity() { return this; }
    /**
     * Progress is Qi accumulated beyond the current realm's advance cost, and the span is the cost
     * gap to the next realm (at least 1); for example, costs 1000 and 5000 with 2500 accumulated
     * give 1500 of 4000.
     */
    @Override public long currentCultivation() { return BeastCapability.get(this).map(d -> Math.max(0L,
            d.getQiAccumulated() - BeastProgressionRules.advanceCost(d.getRealm()))).orElse(0L); }
    @Override public long maxCultivation() { return BeastCapability.get(this).map(d -> Math.max(1L,
            BeastProgressionRules.advanceCost(BeastProgressionRules.nextBeastRealm(d.getRealm()))
            - BeastProgressionRules.advanceCost(d.getRealm()))).orElse(1L); }
    @Override public long currentQi() { return getCurrentQi(); }
    @Override public long maxQi() { return getMaxQi(); }
    @Override public int getLooseImmortalTribulations() { return 0; }
    @Override public List<String> getEquippedTechniqueIds() { return getTechniqueIds(); }
    @Override public Technique.Bonus getAggregatedTechniqueBonus() { return aggregatedBeastBonus(); }
    @Override public Component getCultivatorName() { return m_7755_(); }
    @Override public void m_7380_(@NotNull CompoundTag tag) { super.m_7380_(tag);
        // Effective max Qi and health are saved next to the raw values so restoreNativeVitals can
        // use them on load.
        tag.m_128405_("BeastEffectiveMaxQi303", getMaxQi()); tag.m_128350_("BeastEffectiveMaxHealth303", m_21233_());
        tag.m_128379_("TaotieInitialized", initialized);
        tag.m_128379_("TaotieMale", isGenderMale()); tag.m_128405_("TaotieQi", getCurrentQi());
        tag.m_128405_("TaotieRealm", getRealm().ordinal()); tag.m_128405_("TaotieStage", getSubStage().ordinal());
        tag.m_128359_("TaotieZhenyuan", f_19804_.m_135370_(DATA_ZHENYUAN_CSV)); }
    /**
     * Load clears strike state, clamps the ordinals, and floors Qi at 0.
     */
    @Override public void m_7378_(@NotNull CompoundTag tag) { super.m_7378_(tag);
        initialized = tag.m_128471_("TaotieInitialized"); m_20242_(false); attackTicks = 0; hits.clear();
        f_19804_.m_135381_(DATA_GENDER_MALE, tag.m_128471_("TaotieMale"));
        f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, tag.m_128451_("TaotieQi")));
        f_19804_.m_135381_(DATA_REALM_ORD, Mth.m_14045_(tag.m_128451_("TaotieRealm"), 0, Realm.values().length - 1));
        f_19804_.m_135381_(DATA_SUB_STAGE_ORD, Mth.m_14045_(tag.m_128451_("TaotieStage"), 0, SubStage.values().length - 1));
        f_19804_.m_135381_(DATA_ZHENYUAN_CSV, tag.m_128461_("TaotieZhenyuan"));
        // Max Qi is recomputed rather than loaded, and only after realm and Zhenyuan are set,
        // because the effective attributes read both.
        f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(getEffectiveZhenyuanAttrs()));
        restoreNativeVitals(tag); }
    /** Mirrors the capability's progression into the synced realm, Zhenyuan and Qi data. */
    public void syncCultivationMirror(boolean recoverQi) {
        BeastCapability.get(this).ifPresent(data -> {
            data.enableTaotieProgression();
            Realm realm = data.getRealm();
            SubStage subStage = BeastProgressionRules.subStageFor(realm, data.getQiAccumulated());
            // The old realm and stage come from synced data before it is overwritten, so
            // transition sees the values before the change.
            Realm previousRealm = getRealm(); SubStage previousSub = getSubStage();
            boolean realmChanged = realm.ordinal() != f_19804_.m_135370_(DATA_REALM_ORD);
            boolean stageChanged = realmChanged || subStage != previousSub;
            f_19804_.m_135381_(DATA_REALM_ORD, realm.ordinal()); f_19804_.m_135381_(DATA_SUB_STAGE_ORD, subStage.ordinal());
            int[] zhenyuan = getZhenyuanAttrs();
            // A zero total above the mortal realm means Zhenyuan has not been rolled yet.
            if (realm != Realm.MORTAL && BeastZhenyuanRules.sum(zhenyuan) == 0) {
                zhenyuan = BeastZhenyuanRules.initial(realm, subStage, m_217043_());
                f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            } else if (stageChanged) {
                zhenyuan = BeastZhenyuanRules.transition(zhenyuan, previousRealm, previousSub,
                        realm, subStage, m_217043_());
                f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            }
            int[] effectiveZhenyuan = getEffectiveZhenyuanAttrs();
            BeastZhenyuanEffects.apply(this, effectiveZhenyuan);
            // A realm change refills health after the effects are applied, so the refill uses the
            // new maximum.
            if (realmChanged && m_6084_() && !m_21224_()) m_21153_(m_21233_());
            f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(effectiveZhenyuan));
            int maxQi = getMaxQi(); int current = f_19804_.m_135370_(DATA_CURRENT_QI);
            // A realm change fills Qi; otherwise recovery applies only when requested and not
            // suppressed, for example current 190 plus 25 per second with max 200 gives 200.
            if (realmChanged) current = maxQi;
            else if (recoverQi && !BeastQiRecoveryRules.suppressed(this))
                current = (int) Math.min(maxQi, current + BeastQiRecoveryRules.perSecond(this));
            f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, Math.min(maxQi, current)));
            refreshKnowledge(realm);
        });
    }
    /** Advances cultivation by the extra ticks; Qi recovery scales with them on the 1s cadence. */
    @Override
    public void advanceAcceleratedTicks(int extraTicks) {
        if (!(m_9236_() instanceof ServerLevel) || extraTicks <= 0 || !m_6084_() || m_213877_() || TimeStasisHandler.isEntityStopped(this)) return;
        // Extra ticks are capped at 99 per call.
        int bounded = Math.min(99, extraTicks);
        TimeAccelerated cultivation = BeastCultivationHandler.acceleratedProgress(this);
        if (cultivation != null) cultivation.advanceAcceleratedTicks(bounded);
        // Sync and recovery stay on the real 20-tick cadence, each recovery multiplied by the
        // bounded tick count.
        if (f_19797_ % 20 != 0) return; // synchronization and recovery stay on the real 1s cadence.
        syncCultivationMirror(false);
        if (BeastQiRecoveryRules.suppressed(this)) return;
        long recovery = BeastQiRecoveryRules.perSecond(this);
        // The multiply saturates at Long.MAX_VALUE before the int cap; for example, 10 per second
        // over 99 extra ticks restores 990.
        long total = recovery > Long.MAX_VALUE / bounded ? Long.MAX_VALUE : recovery * bounded;
        restoreQi((int) Math.min(Integer.MAX_VALUE, total));
    }
    private void refreshKnowledge(Realm realm) {
        refreshTaotieKing();
        String spellCsv = String.join(",", BeastKnowledgeRules.spellIdsFor(beastLineage(), realm));
        // Synced strings are rewritten only when they differ.
        if (!spellCsv.equals(f_19804_.m_135370_(DATA_SPELL_IDS_CSV))) f_19804_.m_135381_(DATA_SPELL_IDS_CSV, spellCsv);
        // Technique selection is seeded by this beast's entity UUID.
        List<Technique> techniques = BeastKnowledgeRules.techniquesFor(realm,
                this.m_20148_().getLeastSignificantBits(), beastLineage());
        List<String> techniqueIds = new ArrayList<>();
        for (Technique t : techniques) techniqueIds.add(t.id());
        String techniqueCsv = String.join(",", techniqueIds);
        if (!techniqueCsv.equals(f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV))) {
            f_19804_.m_135381_(DATA_TECHNIQUE_IDS_CSV, techniqueCsv);
        }
        // Only re-derive (and re-apply attributes) when the equipped set actually changed.
        if (!techniqueCsv.equals(cachedTechniqueCsv)) {
            cachedTechniqueCsv = techniqueCsv;
            cachedBeastBonus = TechniqueStackingRules.aggregate(techniques);
            applyBeastTechniqueModifiers(cachedBeastBonus);
        }
    }
    /** Applies the technique bonus's max health and movement speed as attribute modifiers. */
    private void applyBeastTechniqueModifiers(Technique.Bonus bonus) {
        AttributeInstance hp =
                m_21051_(Attributes.f_22276_);
        if (hp != null) {
            AttributeModifier existing =
                    hp.m_22111_(BEAST_TECHNIQUE_HP_UUID);
            // Negative bonuses count as 0, and a value of 0 leaves no modifier at all once any old
            // one is removed.
            double value = Math.max(0, bonus.maxHp);
            // Reconcile only when the value actually changed.
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1.0E-9) {
                if (existing != null) hp.m_22120_(BEAST_TECHNIQUE_HP_UUID);
                if (value != 0.0) hp.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_HP_UUID,
                        "teldavo_beast_technique_hp", value, AttributeModifier.Operation.ADDITION));
            }
        }
        AttributeInstance speed =
                m_21051_(Attributes.f_22279_);
        if (speed != null) {
            AttributeModifier existing =
                    speed.m_22111_(BEAST_TECHNIQUE_SPEED_UUID);
            // Speed uses MULTIPLY_TOTAL, so the bonus scales the final speed, while health uses
            // ADDITION.
            double value = Math.max(0.0, bonus.moveSpeed);
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1.0E-9) {
                if (existing != null) speed.m_22120_(BEAST_TECHNIQUE_SPEED_UUID);
                if (value != 0.0) speed.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_SPEED_UUID,
                        "teldavo_beast_technique_speed", value,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
    }
    @Override public Realm getRealm() {
        // Out-of-range ordinals clamp; for example, a stored 99 maps to the last realm.
        Realm[] realms = Realm.values(); return realms[Mth.m_14045_(f_19804_.m_135370_(DATA_REALM_ORD), 0, realms.length - 1)];
    }

    @Override public SubStage getSubStage() {
        SubStage[] stages = SubStage.values(); return stages[Mth.m_14045_(f_19804_.m_135370_(DATA_SUB_STAGE_ORD), 0, stages.length - 1)];
    }

    @Override public int getCurrentQi() { return Math.max(0, f_19804_.m_135370_(DATA_CURRENT_QI)); }
    @Override public int getMaxQi() {
        // The stored capacity is floored at 0 before InfernoWorld.capacity adjusts it.
        return InfernoWorld.capacity(this, Math.max(0, f_19804_.m_135370_(DATA_MAX_QI)));
    }

    @Override public boolean tryConsumeQi(int amount) {
        // All or nothing: non-positive amounts succeed without change, and a shortfall leaves Qi
        // untouched.
        if (amount <= 0) return true; int current = getCurrentQi(); if (current < amount) return false;
        f_19804_.m_135381_(DATA_CURRENT_QI, current - amount); return true;
    }

    @Override public int drainQi(int amount) {
        // Partial drain: with 30 Qi, draining 50 takes 30 and returns 30.
        if (amount <= 0) return 0; int current = getCurrentQi(); int taken = Math.min(current, amount);
        f_19804_.m_135381_(DATA_CURRENT_QI, current - taken); return taken;
    }

    @Override public int restoreQi(int amount) {
        // Returns the amount actually added; at full, or when current exceeds the maximum, it adds
        // 0.
        if (amount <= 0) return 0; int current = getCurrentQi(); int restored = Math.min(getMaxQi() - current, amount);
        if (restored <= 0) return 0; f_19804_.m_135381_(DATA_CURRENT_QI, current + restored); return restored;
    }

    @Override public boolean isGenderMale() { return f_19804_.m_135370_(DATA_GENDER_MALE); }
    @Override public List<String> getSpellIds() { String csv = f_19804_.m_135370_(DATA_SPELL_IDS_CSV);
        // The synced spell ids are first passed through NativeBeastHumanoidGoal.visibleSpells and
        // then merged with learned arts.
        return BeastLearnedArts.union(this,
                NativeBeastHumanoidGoal.visibleSpells(this, csv.isEmpty() ? List.of() : List.of(csv.split(",")))); }
    @Override public boolean knowsSpell(Spell spell) { return spell != null && getSpellIds().contains(spell.id()); }
    @Override public List<String> getTechniqueIds() {
        String csv = f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
        return csv.isEmpty() ? List.of() : List.of(csv.split(","));
    }
    @Override public String getTechniqueId() {
        List<String> ids = getTechniqueIds(); return ids.isEmpty() ? "" : ids.get(0);
    }

    /** Cached aggregate bonus of the equipped techniques. */
    public Technique.Bonus aggregatedBeastBonus() {
        // Rebuilds from the synced ids when the CSV has changed, skipping ids that Technique.byId
        // does not resolve; refreshKnowledge fills the same cache from its own list.
        String csv = f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
        if (!csv.equals(cachedTechniqueCsv)) {
            cachedTechniqueCsv = csv;
            List<Technique> techniques = new ArrayList<>();
            for (String id : getTechniqueIds()) {
                Technique tech = Technique.byId(id);
                if (tech != null) techniques.add(tech);
            }
            cachedBeastBonus = TechniqueStackingRules.aggregate(techniques);
        }
        return cachedBeastBonus;
    }

    /** Body defense from the realm plus the equipped-technique defense bonus. */
    @Override
    public int getBodyDefense() {
        return BodyDefenseHelper.npcBodyDefense(
                getRealm(), aggregatedBeastBonus().defense);
    }

    @Override public int[] getEffectiveZhenyuanAttrs() {
        // Effective attributes combine the raw CSV with lineage and realm, and they are what
        // nativeQiCapacity and BeastZhenyuanEffects use.
        return BeastZhenyuanRules.effective(this, getZhenyuanAttrs(), beastLineage(), getRealm());
    }
    @Override public int beastAttackBonus() {
        return Math.max(0, aggregatedBeastBonus().attack);
    }

    @Override public float effectiveMaxHealth() { return m_21233_(); }
    @Override public Component realmDisplayName() {
        return BeastProgressionRules.beastDisplayName(getRealm());
    }

    /**
     * Parsed fresh on each call from the synced CSV.
     */
    @Override public int[] getZhenyuanAttrs() { return BeastZhenyuanRules.parseCsv(f_19804_.m_135370_(DATA_ZHENYUAN_CSV)); }
    @Override public long getNaturalQiRecoveryPerSecond() { return BeastQiRecoveryRules.perSecond(this); }

    @Override public @NotNull InteractionResult m_6071_(@NotNull Player player, @NotNull InteractionHand hand) {
        // An item accepted by m_6898_ goes to the default handling.
        if (m_6898_(player.m_21120_(hand))) return super.m_6071_(player, hand);
        // Only a living, idle beast without a target opens its loot screen.
        if (!m_6084_() || isMovementLocked() || m_5448_() != null) return InteractionResult.PASS;
        // The client only reports success; the server opens the menu.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            NetworkHooks.openScreen(sp, new SimpleMenuProvider((id, inventory, p) ->
                    new WanderingCultivatorMenu(id, inventory, this), m_5446_()),
                    (Consumer<FriendlyByteBuf>)
                            buf -> buf.m_130130_(m_19879_()));
            if (sp.f_36096_ instanceof WanderingCultivatorMenu menu
                    && menu.getEntityId() == m_19879_())
                BeastLootPreview.sendTo(this, sp, menu.f_38840_);
        }
        return InteractionResult.m_19078_(false);
    }
}
