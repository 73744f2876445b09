/*
 * Defines a breedable beast mob whose cultivation data lives in a capability and is copied into
 * synced entity data, so clients can read realm, qi, spells and techniques without that
 * capability. The server tick handles time stasis, initializes the realm if that has not yet
 * happened, counts down the attack cooldown and every 20 ticks calls syncCultivationMirror. That
 * method derives stage, zhenyuan, max qi, current qi and learned arts, then reapplies technique
 * attribute modifiers. Combat runs through an anonymous goal that calls tickCombat, which picks a
 * leap, a melee swing or a path toward the target. Animations are driven by a track id, sequence
 * counter and start time that setTrack writes together.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.BodyDefenseHelper;
import com.teldavo.cultivation.cultivation.InfernoWorld;
import com.teldavo.cultivation.cultivation.NaturalSedimentation;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLearnedArts;
import com.teldavo.cultivation.cultivation.beast.BeastProgressionRules;
import com.teldavo.cultivation.cultivation.beast.BeastQiRecoveryRules;
import com.teldavo.cultivation.cultivation.beast.BeastRogueSubstitutionRules;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanEffects;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.beast.MaoyaoAnimations;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueStackingRules;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.event.BeastCultivationHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.TimeAccelerated;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

public final class MaoyaoEntity extends Animal
        implements BeastCombatant, BeastAnimationSource, TimeAccelerated {

    /**
     * Animation state: the track id, a counter bumped on every setTrack so replaying the same
     * track still yields a new value, and the game time the track began.
     */
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_TRACK = SynchedEntityData.defineId(MaoyaoEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_SEQUENCE = SynchedEntityData.defineId(MaoyaoEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> DATA_PRIMARY_START_GAME_TIME = SynchedEntityData.defineId(MaoyaoEntity.class, EntityDataSerializers.LONG);

    /**
     * Realm and sub-stage are synced as enum ordinals, and their getters clamp them into range
     * before indexing values().
     */
    private static final EntityDataAccessor<Integer> DATA_REALM_ORD = SynchedEntityData.defineId(MaoyaoEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SUB_STAGE_ORD = SynchedEntityData.defineId(MaoyaoEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CURRENT_QI = SynchedEntityData.defineId(MaoyaoEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_MAX_QI = SynchedEntityData.defineId(MaoyaoEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_GENDER_MALE = SynchedEntityData.defineId(MaoyaoEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Spell and technique ids are synced as comma-joined strings. The getters treat an empty
     * string as no entries.
     */
    private static final EntityDataAccessor<String> DATA_SPELL_IDS_CSV = SynchedEntityData.defineId(MaoyaoEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_TECHNIQUE_IDS_CSV = SynchedEntityData.defineId(MaoyaoEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_ZHENYUAN_CSV = SynchedEntityData.defineId(MaoyaoEntity.class, EntityDataSerializers.STRING);

    /**
     * nameUUIDFromBytes is deterministic, so these ids are the same on every run and
     * applyBeastTechniqueModifiers can find and replace its own modifiers instead of stacking new
     * ones.
     */
    private static final java.util.UUID BEAST_TECHNIQUE_HP_UUID = java.util.UUID.nameUUIDFromBytes(
            "teldavo.beast.technique.hp".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    private static final java.util.UUID BEAST_TECHNIQUE_SPEED_UUID = java.util.UUID.nameUUIDFromBytes(
            "teldavo.beast.technique.speed".getBytes(java.nio.charset.StandardCharsets.UTF_8));

    /**
     * Shared by refreshKnowledge and aggregatedBeastBonus. It starts null, so the first comparison
     * against any CSV misses and forces an aggregate.
     */
    private String cachedTechniqueCsv;
    private Technique.Bonus cachedBeastBonus = Technique.Bonus.NONE;
    /**
     * Becomes true only when initializeRealm finds the capability. While false, every server tick
     * retries initialization as MORTAL. It is persisted in save data.
     */
    private boolean initialized;
    /** Set on spawn when the spawn reason allows a later natural-spawn substitution. */
    private boolean pendingSubstitution;
    /**
     * Game time at which stasis began, or -1 while the entity is not frozen.
     */
    private long frozenAt = -1L;
    /**
     * Ticks left in the current leap or swing; 0 means no attack is running.
     */
    private int attackTicks;
    /**
     * Ticks remaining before tickCombat may start another attack.
     */
    private int cooldown;
    /**
     * UUIDs already damaged during the current attack, so each target takes at most one hit per
     * swing. endAttack clears it.
     */
    private final Set<UUID> hits = new HashSet<>();

    public MaoyaoEntity(EntityType<? extends MaoyaoEntity> type, Level level) {
        super(type, level);
        // A step height of 1.0 lets it walk up full-block rises without jumping.
        setMaxUpStep(1.0F);
    }

    /**
     * Base values only. Technique bonuses are added on top of MAX_HEALTH and MOVEMENT_SPEED as
     * permanent modifiers.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.1);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.scalable(isBaby() ? 0.42F : 0.65F, isBaby() ? 0.78F : 1.23F);
    }

    @Override
    protected float getStandingEyeHeight(Pose pose, EntityDimensions size) {
        return size.height * 0.82F;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Synced realm or track changes recompute the bounding box from getDimensions.
        if (key.equals(DATA_REALM_ORD) || key.equals(DATA_PRIMARY_TRACK)) refreshDimensions();
    }

    @Override
    protected void defineSynchedData() {
        super.defineSynchedData();
        entityData.define(DATA_PRIMARY_TRACK, 0);
        entityData.define(DATA_PRIMARY_SEQUENCE, 0);
        entityData.define(DATA_PRIMARY_START_GAME_TIME, 0L);
        entityData.define(DATA_REALM_ORD, 0);
        entityData.define(DATA_SUB_STAGE_ORD, 0);
        entityData.define(DATA_CURRENT_QI, 0);
        // Max qi starts at the mortal early-stage capacity until the first mirror sync replaces
        // it.
        entityData.define(DATA_MAX_QI, Realm.MORTAL.maxQi(SubStage.EARLY));
        entityData.define(DATA_GENDER_MALE, true);
        entityData.define(DATA_SPELL_IDS_CSV, "");
        entityData.define(DATA_TECHNIQUE_IDS_CSV, "");
        entityData.define(DATA_ZHENYUAN_CSV, "");
    }

    @Override
    protected void registerGoals() {
        // Priority -1 ranks this goal ahead of every other goal registered here.
        goalSelector.addGoal(-1, new NativeBeastHumanoidGoal(this));
        goalSelector.addGoal(0, new FloatGoal(this));
        // Combat goal, active while the target passes isValidThreat. Claiming MOVE, LOOK and JUMP
        // keeps the stroll and look goals from running at the same time.
        goalSelector.addGoal(2, new Goal() {
            {
                setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
            }

            @Override
            public boolean canUse() {
                return getTarget() != null && isValidThreat(getTarget());
            }

            @Override
            public boolean requiresUpdateEveryTick() {
                // Ticking every game tick keeps attackTicks and the 7 to 13 tick hit window in
                // step with game time.
                return true;
            }

            @Override
            public void tick() {
                tickCombat();
            }

            @Override
            public void stop() {
                // Clearing attack state here means an interrupted swing cannot leave attackTicks
                // nonzero or gravity disabled.
                getNavigation().stop();
                endAttack();
            }
        });
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.65));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Sets the attacker as target, which then activates the combat goal above.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        return new ResidentGroundPathNavigation(this, level);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        NaturalSedimentation.mark(this, reason);
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, data, tag);
        // Gender is rolled on spawn and persisted. Loading restores it rather than rolling again.
        entityData.set(DATA_GENDER_MALE, random.nextBoolean());
        pendingSubstitution = BeastRogueSubstitutionRules.isSubstitutableSpawn(reason);
        // nextInt(100) gives 0 to 99. Rolls 0 to 54 (55%) start at MORTAL and 55 to 99 (45%) at
        // QI_REFINING.
        int roll = random.nextInt(100);
        initializeRealm(roll < 55 ? Realm.MORTAL : Realm.QI_REFINING);
        return result;
    }

    /**
     * Server-only. If the capability is absent nothing changes and initialized stays false. Health
     * and qi are filled only after syncCultivationMirror, so they use the maxima of the new realm.
     */
    public void initializeRealm(Realm realm) {
        if (level().isClientSide) {
            return;
        }
        BeastCapability.get(this).ifPresent(data -> {
            data.promoteInnateRealm(realm);
            initialized = true;
            syncCultivationMirror(false);
            setHealth(getMaxHealth());
            entityData.set(DATA_CURRENT_QI, getMaxQi());
        });
    }

    @Override
    public boolean pendingNaturalSpawnSubstitution() {
        return pendingSubstitution;
    }

    @Override
    public void clearPendingNaturalSpawnSubstitution() {
        pendingSubstitution = false;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            return;
        }
        // While humanForm() is true, an attack in progress is cancelled on every tick.
        if (humanForm() && attackTicks > 0) {
            endAttack();
        }
        // During stasis, the first frozen tick is recorded and all later server logic is skipped,
        // so cooldown, casting and track resets pause too.
        if (TimeStasisHandler.isEntityStopped(this)) {
            if (frozenAt < 0) {
                frozenAt = level().getGameTime();
            }
            return;
        }
        // Example: a track started at 100 and stasis ran from 200 to 260. The start becomes 160,
        // so elapsed time at 260 is 100, the same as at 200.
        if (frozenAt >= 0) {
            // Shift the animation start by the time spent frozen so it resumes where it stopped.
            entityData.set(DATA_PRIMARY_START_GAME_TIME, animationStartGameTime() + level().getGameTime() - frozenAt);
            frozenAt = -1L;
        }
        // Covers entities that never went through finalizeSpawn, and cases where the capability
        // was missing at spawn.
        if (!initialized) {
            initializeRealm(Realm.MORTAL);
        }
        if (cooldown > 0) {
            cooldown--;
        }
        // Tries a self-rescue every 5 ticks; the checks are in BeastSpellCaster.
        if (tickCount % 5 == 0) {
            BeastSpellCaster.trySelfRescue(this);
        }
        // Every 20 ticks the mirror syncs with qi recovery enabled. Ghostfire is attempted only
        // while a target is set.
        if (tickCount % 20 == 0) {
            syncCultivationMirror(true);
            if (getTarget() != null) {
                BeastSpellCaster.tryCast(this, Spell.MAOYAO_GHOSTFIRE);
            }
        }
        // Returns finished one-shot tracks to idle. Tracks 0 to 2 and the death track 10 are never
        // reset here. Nothing is reset while an attack runs, because endAttack handles that.
        if (attackTicks == 0 && animationTrackNetworkId() > 2
                && animationTrackNetworkId() != 10
                && level().getGameTime() - animationStartGameTime() >= MaoyaoAnimations.duration(animationTrackNetworkId())) {
            setTrack(0);
        }
    }

    /**
     * Restraint, casting, stasis and humanForm() all stop pathing and skip the attack logic for
     * this tick.
     */
    private void tickCombat() {
        if (humanForm() || casting() || TimeStasisHandler.isEntityStopped(this)
                || BeastSpellCaster.isRestrained(this)) {
            getNavigation().stop();
            return;
        }
        LivingEntity target = getTarget();
        if (!isValidThreat(target)) {
            return;
        }
        getLookControl().setLookAt(target, 30.0F, 30.0F);
        // With no attack running, distance picks the action. Between 2.2 and 8 blocks, on the
        // ground and with line of sight, it leaps. At 2.2 or less it swings. Otherwise it paths to
        // the target, including mid-range targets out of sight or while airborne.
        if (attackTicks == 0) {
            if (cooldown > 0) {
                return;
            }
            double distance = distanceTo(target);
            if (distance > 2.2 && distance < 8.0 && onGround() && hasLineOfSight(target)) {
                // The horizontal unit vector toward the target is scaled to 0.65 with 0.45 upward.
                // A target due east gives a velocity of (0.65, 0.45, 0).
                Vec3 delta = target.position().subtract(position()).multiply(1, 0, 1).normalize();
                setDeltaMovement(delta.scale(0.65).add(0, 0.45, 0));
                setTrack(6);
                attackTicks = MaoyaoAnimations.duration(6);
            } else if (distance <= 2.2) {
                setTrack(5);
                attackTicks = MaoyaoAnimations.duration(5);
            } else {
                getNavigation().moveTo(target, 1.2);
            }
        } else {
            // During an attack it stands still, and damage can land only 7 to 13 ticks after the
            // track start.
            getNavigation().stop();
            int elapsed = (int) (level().getGameTime() - animationStartGameTime());
            if (elapsed >= 7 && elapsed <= 13
                    && distanceTo(target) < 2.4 && hasLineOfSight(target)
                    && hits.add(target.getUUID())) {
                target.hurt(BeastStrikeKinds.mobStrike(this, false),
                        BeastPlayerAttackRules.attackDamage(this, 1.0F));
            }
            // When the attack counter reaches 0, a 24-tick cooldown starts before the next attack
            // can begin.
            if (--attackTicks == 0) {
                cooldown = 24;
                endAttack();
            }
        }
    }

    /**
     * Resets every piece of attack state. The track returns to 0 only while alive, so the death
     * track 10 set in die is not overwritten.
     */
    private void endAttack() {
        attackTicks = 0;
        hits.clear();
        setNoGravity(false);
        if (isAlive()) {
            setTrack(0);
        }
    }

    /**
     * Server-only. All three animation fields are written together, and the sequence increment
     * marks a restart even when the track id is unchanged.
     */
    public void setTrack(int track) {
        if (level().isClientSide) {
            return;
        }
        entityData.set(DATA_PRIMARY_TRACK, track);
        entityData.set(DATA_PRIMARY_SEQUENCE, animationSequence() + 1);
        entityData.set(DATA_PRIMARY_START_GAME_TIME, level().getGameTime());
    }

    @Override
    public void playSpellAnimation(Spell spell) {
        setTrack(8);
    }

    /**
     * True while track 8, set by playSpellAnimation, is still within its duration.
     */
    private boolean casting() {
        return animationTrackNetworkId() == 8
                && level().getGameTime() - animationStartGameTime() < MaoyaoAnimations.duration(8);
    }

    @Override
    public boolean isCastingPostureBlocked() {
        return attackTicks > 0 || casting() || BeastSpellCaster.isRestrained(this);
    }

    @Override
    public boolean isMovementLocked() {
        // Restraint blocks casting posture but does not lock movement through this check.
        return attackTicks > 0 || casting();
    }

    /**
     * Rejects null, self, dead and allied entities, and creative or spectator players.
     * BeastPlayerAttackRules.hostileToCaster has the final say.
     */
    @Override
    public boolean isValidThreat(LivingEntity target) {
        return target != null && target != this && target.isAlive() && !isAlliedTo(target)
                && (!(target instanceof Player p) || (!p.isCreative() && !p.isSpectator()))
                && BeastPlayerAttackRules.hostileToCaster(this, target);
    }

    @Override
    public void notifyShieldedHit(Entity attacker) {
        // A hit blocked by a shield still makes a valid attacker the last hurt-by mob and the
        // current target.
        if (attacker instanceof LivingEntity living && isValidThreat(living)) {
            setLastHurtByMob(living);
            setTarget(living);
        }
    }

    @Override
    public void die(DamageSource source) {
        // Runs after super.die, and switches to the death track only if the entity did die,
        // clearing any leap state.
        super.die(source);
        if (isDeadOrDying()) {
            attackTicks = 0;
            setNoGravity(false);
            setTrack(10);
        }
    }

    @Override
    protected void tickDeath() {
        // Replaces the default death countdown. deathTime rises on both sides, but only the server
        // removes the entity, once the track 10 duration has elapsed.
        if (++deathTime >= MaoyaoAnimations.duration(10) && !level().isClientSide) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public AnimationState animationStateForNetworkId(int id) {
        // Returns null for every id.
        return null;
    }

    @Override
    public int animationTrackNetworkId() {
        return entityData.get(DATA_PRIMARY_TRACK);
    }

    @Override
    public int animationSequence() {
        return entityData.get(DATA_PRIMARY_SEQUENCE);
    }

    @Override
    public long animationStartGameTime() {
        return entityData.get(DATA_PRIMARY_START_GAME_TIME);
    }

    @Override
    public Entity animationOwner() {
        return this;
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (!level().isClientSide) {
            // Drops the per-entity state BeastSpellCaster keeps under this UUID.
            BeastSpellCaster.forget(getUUID());
        }
    }

    @Override
    public boolean isFood(ItemStack stack) {
        // Cod is the breeding item, and mobInteract hands it to the superclass.
        return stack.is(Items.COD);
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        // The child is created without finalizeSpawn, so initialized is false and its first server
        // tick initializes it as MORTAL.
        return ModEntities.MAOYAO.get().create(level);
    }

    @Override public com.teldavo.cultivation.cultivation.beast.BeastLineage beastLineage() {
        return com.teldavo.cultivation.cultivation.beast.BeastLineage.MAOYAO;
    }

    @Override public net.minecraft.world.entity.LivingEntity asEntity() { return this; }

    /**
     * Progress within the current realm: accumulated qi minus the cost of reaching this realm,
     * floored at 0. If that cost is 1000 and accumulated qi is 1500, the result is 500.
     */
    @Override
    public long currentCultivation() {
        return BeastCapability.get(this).map(data ->
                Math.max(0L, data.getQiAccumulated() - BeastProgressionRules.advanceCost(data.getRealm()))).orElse(0L);
    }

    @Override
    public long maxCultivation() {
        // Size of the current realm's span, which is the next realm's cost minus this one's,
        // floored at 1. With costs 1000 and 3000 it is 2000. Without the capability it is 1.
        return BeastCapability.get(this).map(data ->
                Math.max(1L, BeastProgressionRules.advanceCost(BeastProgressionRules.nextBeastRealm(data.getRealm()))
                        - BeastProgressionRules.advanceCost(data.getRealm()))).orElse(1L);
    }

    @Override public long currentQi() { return getCurrentQi(); }
    @Override public long maxQi() { return getMaxQi(); }

    @Override
    public int getLooseImmortalTribulations() {
        // Always 0.
        return 0;
    }

    @Override
    public java.util.List<String> getEquippedTechniqueIds() {
        return getTechniqueIds();
    }

    @Override
    public com.teldavo.cultivation.cultivation.technique.Technique.Bonus getAggregatedTechniqueBonus() {
        return aggregatedBeastBonus();
    }

    @Override
    public net.minecraft.network.chat.Component getCultivatorName() {
        return getName();
    }

    /**
     * Spell and technique CSVs are not saved. refreshKnowledge rebuilds them on the next mirror
     * sync.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Stores the effective maxima alongside the mirror values, and the tag is later passed to
        // restoreNativeVitals.
        tag.putInt("BeastEffectiveMaxQi303", getMaxQi());
        tag.putFloat("BeastEffectiveMaxHealth303", getMaxHealth());
        tag.putBoolean("MaoyaoInitialized", initialized);
        tag.putBoolean("MaoyaoMale", isGenderMale());
        tag.putInt("MaoyaoQi", getCurrentQi());
        tag.putInt("MaoyaoRealm", getRealm().ordinal());
        tag.putInt("MaoyaoStage", getSubStage().ordinal());
        tag.putString("MaoyaoZhenyuan", entityData.get(DATA_ZHENYUAN_CSV));
    }

    /**
     * Clears attack state on load. Negative qi becomes 0, and out-of-range ordinals are clamped to
     * the first or last enum value.
     */
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        initialized = tag.getBoolean("MaoyaoInitialized");
        setNoGravity(false);
        attackTicks = 0;
        hits.clear();
        entityData.set(DATA_GENDER_MALE, tag.getBoolean("MaoyaoMale"));
        entityData.set(DATA_CURRENT_QI, Math.max(0, tag.getInt("MaoyaoQi")));
        entityData.set(DATA_REALM_ORD, Mth.clamp(tag.getInt("MaoyaoRealm"), 0, Realm.values().length - 1));
        entityData.set(DATA_SUB_STAGE_ORD, Mth.clamp(tag.getInt("MaoyaoStage"), 0, SubStage.values().length - 1));
        // Zhenyuan has to be restored before max qi, because nativeQiCapacity uses the effective
        // attributes derived from this CSV. Max qi is recomputed rather than read from the saved
        // value.
        entityData.set(DATA_ZHENYUAN_CSV, tag.getString("MaoyaoZhenyuan"));
        entityData.set(DATA_MAX_QI, nativeQiCapacity(getEffectiveZhenyuanAttrs()));
        restoreNativeVitals(tag);
    }

    /**
     * realmChanged compares the capability realm with the synced ordinal, and stageChanged also
     * covers a realm change. The previous realm and stage are read before the new ordinals are
     * written, because transition needs both ends.
     */
    public void syncCultivationMirror(boolean recoverQi) {
        BeastCapability.get(this).ifPresent(data -> {
            Realm realm = data.getRealm();
            SubStage subStage = BeastProgressionRules.subStageFor(realm, data.getQiAccumulated());
            Realm previousRealm = getRealm();
            SubStage previousSub = getSubStage();
            boolean realmChanged = realm.ordinal() != entityData.get(DATA_REALM_ORD);
            boolean stageChanged = realmChanged || subStage != previousSub;
            entityData.set(DATA_REALM_ORD, realm.ordinal());
            entityData.set(DATA_SUB_STAGE_ORD, subStage.ordinal());
            int[] zhenyuan = getZhenyuanAttrs();
            // A non-mortal beast whose zhenyuan sums to 0 gets fresh initial values. This takes
            // precedence over a stage transition.
            if (realm != Realm.MORTAL && BeastZhenyuanRules.sum(zhenyuan) == 0) {
                zhenyuan = BeastZhenyuanRules.initial(realm, subStage, random);
                entityData.set(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            } else if (stageChanged) {
                zhenyuan = BeastZhenyuanRules.transition(zhenyuan, previousRealm, previousSub, realm, subStage, random);
                entityData.set(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            }
            int[] effectiveZhenyuan = getEffectiveZhenyuanAttrs();
            // Zhenyuan effects are applied before healing, so the realm-change heal fills the new
            // max health.
            BeastZhenyuanEffects.apply(this, effectiveZhenyuan);
            if (realmChanged && isAlive() && !isDeadOrDying()) setHealth(getMaxHealth());
            entityData.set(DATA_MAX_QI, nativeQiCapacity(effectiveZhenyuan));
            int maxQi = getMaxQi();
            int current = entityData.get(DATA_CURRENT_QI);
            // On a realm change, qi is filled to the new max. Otherwise it recovers one per-second
            // amount when requested and not suppressed, and the result is clamped to the range 0
            // to max.
            if (realmChanged) current = maxQi;
            else if (recoverQi && !BeastQiRecoveryRules.suppressed(this)) {
                current = (int) Math.min(maxQi, current + BeastQiRecoveryRules.perSecond(this));
            }
            entityData.set(DATA_CURRENT_QI, Math.max(0, Math.min(maxQi, current)));
            refreshKnowledge(realm);
        });
    }

    @Override
    public void advanceAcceleratedTicks(int extraTicks) {
        // Returns early on the client, for a non-positive count, or when the entity is dead,
        // removed or in stasis.
        if (!(level() instanceof ServerLevel) || extraTicks <= 0 || !isAlive()
                || isRemoved() || TimeStasisHandler.isEntityStopped(this)) return;
        // Caps extra ticks at 99 per call, and that capped value is passed on to the cultivation
        // progress.
        int bounded = Math.min(99, extraTicks);
        TimeAccelerated cultivation = BeastCultivationHandler.acceleratedProgress(this);
        if (cultivation != null) cultivation.advanceAcceleratedTicks(bounded);
        // Qi sync and recovery happen only on calls where tickCount is a multiple of 20.
        if (tickCount % 20 != 0) return;
        syncCultivationMirror(false);
        if (BeastQiRecoveryRules.suppressed(this)) return;
        long recovery = BeastQiRecoveryRules.perSecond(this);
        // Saturating multiply. bounded is at least 1 here, so the division is safe. With recovery
        // 5 and extraTicks 150, the result is 5 × 99 = 495, and restoreQi caps that at the qi
        // still missing.
        long total = recovery > Long.MAX_VALUE / bounded ? Long.MAX_VALUE : recovery * bounded;
        restoreQi((int) Math.min(Integer.MAX_VALUE, total));
    }

    /**
     * Spells come from lineage and realm. Techniques are also given the UUID's low 64 bits, a
     * per-entity value that persists with the entity.
     */
    private void refreshKnowledge(Realm realm) {
        String spellCsv = String.join(",", BeastKnowledgeRules.spellIdsFor(beastLineage(), realm));
        // Synced strings are written only when they change.
        if (!spellCsv.equals(entityData.get(DATA_SPELL_IDS_CSV))) {
            entityData.set(DATA_SPELL_IDS_CSV, spellCsv);
        }
        var techniques = BeastKnowledgeRules.techniquesFor(realm, getUUID().getLeastSignificantBits(), beastLineage());
        java.util.List<String> techniqueIds = new java.util.ArrayList<>();
        for (Technique t : techniques) techniqueIds.add(t.id());
        String techniqueCsv = String.join(",", techniqueIds);
        if (!techniqueCsv.equals(entityData.get(DATA_TECHNIQUE_IDS_CSV))) {
            entityData.set(DATA_TECHNIQUE_IDS_CSV, techniqueCsv);
        }
        // Aggregation and modifier updates run only when the technique list differs from the
        // cached one.
        if (!techniqueCsv.equals(cachedTechniqueCsv)) {
            cachedTechniqueCsv = techniqueCsv;
            cachedBeastBonus = TechniqueStackingRules.aggregate(techniques);
            applyBeastTechniqueModifiers(cachedBeastBonus);
        }
    }

    /**
     * HP is a flat addition and speed is MULTIPLY_TOTAL, so a moveSpeed of 0.1 gives 1.1 times the
     * total. Negative bonuses count as 0.
     */
    private void applyBeastTechniqueModifiers(Technique.Bonus bonus) {
        AttributeInstance hp = getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            AttributeModifier existing = hp.getModifier(BEAST_TECHNIQUE_HP_UUID);
            double value = Math.max(0, bonus.maxHp);
            // A modifier is replaced only if it is missing or its amount differs by at least 1e-9.
            // A value of 0 removes the modifier without adding a new one.
            if (existing == null || Math.abs(existing.getAmount() - value) >= 1e-9) {
                if (existing != null) hp.removeModifier(BEAST_TECHNIQUE_HP_UUID);
                if (value != 0) hp.addPermanentModifier(new AttributeModifier(
                        BEAST_TECHNIQUE_HP_UUID, "teldavo_beast_technique_hp",
                        value, AttributeModifier.Operation.ADDITION));
            }
        }
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            AttributeModifier existing = speed.getModifier(BEAST_TECHNIQUE_SPEED_UUID);
            double value = Math.max(0.0, bonus.moveSpeed);
            if (existing == null || Math.abs(existing.getAmount() - value) >= 1e-9) {
                if (existing != null) speed.removeModifier(BEAST_TECHNIQUE_SPEED_UUID);
                if (value != 0) speed.addPermanentModifier(new AttributeModifier(
                        BEAST_TECHNIQUE_SPEED_UUID, "teldavo_beast_technique_speed",
                        value, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
    }

    @Override public Realm getRealm() { Realm[] v = Realm.values(); return v[Mth.clamp(entityData.get(DATA_REALM_ORD), 0, v.length - 1)]; }
    @Override public SubStage getSubStage() { SubStage[] v = SubStage.values(); return v[Mth.clamp(entityData.get(DATA_SUB_STAGE_ORD), 0, v.length - 1)]; }
    @Override public int getCurrentQi() { return Math.max(0, entityData.get(DATA_CURRENT_QI)); }
    /**
     * Max qi is the stored capacity passed through InfernoWorld.capacity, so it can differ from
     * the synced field.
     */
    @Override public int getMaxQi() { return InfernoWorld.capacity(this, Math.max(0, entityData.get(DATA_MAX_QI))); }
    /**
     * All or nothing. Non-positive amounts succeed without change, and if current qi is too low
     * nothing is taken.
     */
    @Override public boolean tryConsumeQi(int amount) {
        if (amount <= 0) return true;
        int current = getCurrentQi();
        if (current < amount) return false;
        entityData.set(DATA_CURRENT_QI, current - amount);
        return true;
    }

    /**
     * Takes as much as is available and returns that amount. Asking for 30 with 12 stored drains
     * 12.
     */
    @Override public int drainQi(int amount) {
        if (amount <= 0) return 0;
        int current = getCurrentQi();
        int taken = Math.min(current, amount);
        entityData.set(DATA_CURRENT_QI, current - taken);
        return taken;
    }

    /**
     * Returns the qi actually added. With max 100 and current 90, restoring 25 adds 10.
     */
    @Override public int restoreQi(int amount) {
        if (amount <= 0) return 0;
        int current = getCurrentQi();
        int restored = Math.min(getMaxQi() - current, amount);
        if (restored <= 0) return 0;
        entityData.set(DATA_CURRENT_QI, current + restored);
        return restored;
    }
    @Override public boolean isGenderMale() { return entityData.get(DATA_GENDER_MALE); }
    /**
     * The isEmpty check avoids split yielding a single "" id. The synced ids are filtered by
     * visibleSpells and then merged with learned arts.
     */
    @Override public java.util.List<String> getSpellIds() {
        String csv = entityData.get(DATA_SPELL_IDS_CSV);
        return BeastLearnedArts.union(this,
                NativeBeastHumanoidGoal.visibleSpells(this,
                        csv.isEmpty() ? java.util.List.of() : java.util.List.of(csv.split(","))));
    }

    @Override public boolean knowsSpell(Spell spell) {
        return spell != null && getSpellIds().contains(spell.id());
    }

    @Override public java.util.List<String> getTechniqueIds() {
        String csv = entityData.get(DATA_TECHNIQUE_IDS_CSV);
        // Returns an unmodifiable list. An empty CSV gives an empty list.
        return csv.isEmpty() ? java.util.List.of() : java.util.List.of(csv.split(","));
    }

    /**
     * Returns the first technique id, or "" if there is none.
     */
    @Override public String getTechniqueId() {
        java.util.List<String> ids = getTechniqueIds();
        return ids.isEmpty() ? "" : ids.get(0);
    }

    /**
     * Rebuilds the bonus from the synced ids whenever the CSV differs from the cache. Ids that
     * Technique.byId cannot resolve are skipped. It shares the cache with refreshKnowledge but
     * never touches attribute modifiers.
     */
    public Technique.Bonus aggregatedBeastBonus() {
        String csv = entityData.get(DATA_TECHNIQUE_IDS_CSV);
        if (!csv.equals(cachedTechniqueCsv)) {
            cachedTechniqueCsv = csv;
            java.util.List<Technique> techniques = new java.util.ArrayList<>();
            for (String id : getTechniqueIds()) {
                Technique technique = Technique.byId(id);
                if (technique != null) techniques.add(technique);
            }
            cachedBeastBonus = TechniqueStackingRules.aggregate(techniques);
        }
        return cachedBeastBonus;
    }
    /**
     * Body defense uses the realm and the defense from the aggregated technique bonus.
     */
    @Override public int getBodyDefense() { return BodyDefenseHelper.npcBodyDefense(getRealm(), aggregatedBeastBonus().defense); }
    @Override public int[] getEffectiveZhenyuanAttrs() {
        return BeastZhenyuanRules.effective(this, getZhenyuanAttrs(), beastLineage(), getRealm());
    }
    /**
     * The technique attack bonus is floored at 0.
     */
    @Override public int beastAttackBonus() { return Math.max(0, aggregatedBeastBonus().attack); }
    @Override public float effectiveMaxHealth() { return getMaxHealth(); }
    @Override public net.minecraft.network.chat.Component realmDisplayName() {
        return BeastProgressionRules.beastDisplayName(getRealm());
    }
    @Override public int[] getZhenyuanAttrs() {
        return BeastZhenyuanRules.parseCsv(entityData.get(DATA_ZHENYUAN_CSV));
    }
    @Override public long getNaturalQiRecoveryPerSecond() { return BeastQiRecoveryRules.perSecond(this); }

    @Override
    @org.jetbrains.annotations.NotNull
    public net.minecraft.world.InteractionResult mobInteract(@org.jetbrains.annotations.NotNull Player player,
                                                             @org.jetbrains.annotations.NotNull net.minecraft.world.InteractionHand hand) {
        // Food goes to the superclass breeding logic. Any other item is refused while dead,
        // attacking, casting or targeting.
        if (isFood(player.getItemInHand(hand))) return super.mobInteract(player, hand);
        if (!isAlive() || isMovementLocked() || getTarget() != null) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        if (level().isClientSide) return net.minecraft.world.InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            // The entity id is written to the open-screen buffer, so the client side can find
            // which entity the menu belongs to.
            net.minecraftforge.network.NetworkHooks.openScreen(sp,
                    new net.minecraft.world.SimpleMenuProvider((id, inv, p) ->
                            new com.teldavo.cultivation.inventory.WanderingCultivatorMenu(id, inv, this),
                            getDisplayName()),
                    (java.util.function.Consumer<net.minecraft.network.FriendlyByteBuf>) buf -> buf.writeVarInt(getId()));
            // The preview is sent only if the menu now open is the one for this entity, using that
            // menu's container id.
            if (sp.containerMenu instanceof com.teldavo.cultivation.inventory.WanderingCultivatorMenu menu
                    && menu.getEntityId() == getId()) {
                com.teldavo.cultivation.cultivation.beast.BeastLootPreview.sendTo(this, sp, menu.containerId);
            }
        }
        return net.minecraft.world.InteractionResult.sidedSuccess(false);
    }
}
