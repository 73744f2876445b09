/*
 * Runs a cultivating beast mob whose realm, sub-stage, qi, zhenyuan attributes, known spells and
 * techniques live in synced entity data, so both sides read the same values. The server-side
 * BeastCapability data is the source of truth, and syncCultivationMirror copies it into the synced
 * fields every 20 ticks, on initialization and during accelerated time. The tick also drives one
 * primary animation track, spell casting through BeastSpellCaster, and melee through BaisheCombat,
 * whose state is cancelled on target loss, death, load and removal. Qi is spent and refilled
 * through the qi methods and clamped to a capacity derived from effective zhenyuan. Interacting
 * with a non-food item opens a WanderingCultivatorMenu and sends a loot preview.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.BodyDefenseHelper;
import com.teldavo.cultivation.cultivation.InfernoWorld;
import com.teldavo.cultivation.cultivation.NaturalSedimentation;
import com.teldavo.cultivation.cultivation.beast.BaisheAnimations;
import com.teldavo.cultivation.cultivation.beast.BaisheArts;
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
import com.teldavo.cultivation.util.TimeAccelerated;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;

public final class BaisheEntity extends Animal implements BeastCombatant, BeastAnimationSource, TimeAccelerated {
    /**
     * The track, sequence and start-time fields together describe the one primary animation; the
     * sequence is bumped on every setTrack so a repeat of the same track still reads as a new
     * start.
     */
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_TRACK =
            SynchedEntityData.m_135353_(BaisheEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_SEQUENCE =
            SynchedEntityData.m_135353_(BaisheEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> DATA_PRIMARY_START_GAME_TIME =
            SynchedEntityData.m_135353_(BaisheEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> DATA_REALM_ORD =
            SynchedEntityData.m_135353_(BaisheEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SUB_STAGE_ORD =
            SynchedEntityData.m_135353_(BaisheEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_CURRENT_QI =
            SynchedEntityData.m_135353_(BaisheEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_MAX_QI =
            SynchedEntityData.m_135353_(BaisheEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_GENDER_MALE =
            SynchedEntityData.m_135353_(BaisheEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Spell and technique ids are kept as comma-joined strings; the empty string means none, and
     * readers must special-case it because splitting it yields one empty id.
     */
    private static final EntityDataAccessor<String> DATA_SPELL_IDS_CSV =
            SynchedEntityData.m_135353_(BaisheEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_TECHNIQUE_IDS_CSV =
            SynchedEntityData.m_135353_(BaisheEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_ZHENYUAN_CSV =
            SynchedEntityData.m_135353_(BaisheEntity.class, EntityDataSerializers.f_135030_);

    /**
     * Name-based UUIDs come out the same on every run, so the lookup in
     * applyBeastTechniqueModifiers finds the modifier added earlier instead of stacking a second
     * one.
     */
    private static final UUID BEAST_TECHNIQUE_HP_UUID =
            UUID.nameUUIDFromBytes("teldavo.beast.technique.hp".getBytes(StandardCharsets.UTF_8));
    private static final UUID BEAST_TECHNIQUE_SPEED_UUID =
            UUID.nameUUIDFromBytes("teldavo.beast.technique.speed".getBytes(StandardCharsets.UTF_8));

    /**
     * Starts null so the first comparison against any technique csv, even an empty one, counts as
     * a change and computes the bonus.
     */
    private String cachedTechniqueCsv;
    private Technique.Bonus cachedBeastBonus = Technique.Bonus.NONE;
    private boolean initialized;
    private boolean pendingSubstitution;
    /**
     * A value of -1 means not currently frozen; otherwise it holds the m_46467_ value at which
     * time stasis began.
     */
    private long frozenAt = -1L;
    private int cooldown;

    public BaisheEntity(EntityType<? extends BaisheEntity> type, Level level) {
        super(type, level);
        m_274367_(1.0F);
        m_21441_(BlockPathTypes.WATER, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // f_22276_ is the attribute the technique HP modifier targets and f_22279_ the one the
        // technique speed modifier targets, so those bonuses add to the base values set here.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22281_, 6.0D)
                .m_22268_(Attributes.f_22279_, 0.29D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22278_, 0.1D);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Gives a 0.42 by 0.8 box when m_6162_ is true and 1.0 by 1.9 otherwise.
        return EntityDimensions.m_20395_(m_6162_() ? 0.42F : 1.0F, m_6162_() ? 0.8F : 1.9F);
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions size) {
        // Eye level sits at 82 percent of the box height, e.g. 1.9 × 0.82 = 1.558.
        return size.f_20378_ * 0.82F;
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Only realm and primary track changes trigger the m_6210_ refresh; other synced keys are
        // ignored here.
        if (key.equals(DATA_REALM_ORD) || key.equals(DATA_PRIMARY_TRACK)) {
            m_6210_();
        }
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(DATA_PRIMARY_TRACK, 0);
        f_19804_.m_135372_(DATA_PRIMARY_SEQUENCE, 0);
        f_19804_.m_135372_(DATA_PRIMARY_START_GAME_TIME, 0L);
        f_19804_.m_135372_(DATA_REALM_ORD, 0);
        f_19804_.m_135372_(DATA_SUB_STAGE_ORD, 0);
        f_19804_.m_135372_(DATA_CURRENT_QI, 0);
        // The initial capacity is the mortal early-stage value until the first
        // syncCultivationMirror replaces it with the zhenyuan-based value.
        f_19804_.m_135372_(DATA_MAX_QI, Realm.MORTAL.maxQi(SubStage.EARLY));
        f_19804_.m_135372_(DATA_GENDER_MALE, true);
        f_19804_.m_135372_(DATA_SPELL_IDS_CSV, "");
        f_19804_.m_135372_(DATA_TECHNIQUE_IDS_CSV, "");
        f_19804_.m_135372_(DATA_ZHENYUAN_CSV, "");
    }

    @Override
    protected void m_8099_() {
        // Registered at priority -1 so it is considered ahead of every other goal in this
        // selector.
        f_21345_.m_25352_(-1, new NativeBeastHumanoidGoal(this));
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(2, new Goal() {
            {
                // Claiming move, look and jump keeps the lower-priority stroll and look goals from
                // steering the body while a fight is under way.
                m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
            }

            @Override
            public boolean m_8036_() {
                // Runs only while the current target exists and still passes isValidThreat, so a
                // target that dies or turns into a creative player ends the goal.
                return m_5448_() != null && isValidThreat(m_5448_());
            }

            @Override
            public boolean m_183429_() {
                // Returning true asks for the tick on every game tick, which BaisheCombat.tickAi
                // needs for its timing.
                return true;
            }

            @Override
            public void m_8037_() {
                tickCombat();
            }

            @Override
            public void m_8041_() {
                // On stop, the path is halted and any attack in progress is cancelled so the beast
                // does not keep walking or striking a lost target.
                m_21573_().m_26573_();
                endAttack();
            }
        });
        f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.65D));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        return new ResidentGroundPathNavigation(this, level);
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        // The spawn is marked before the super call, and gender, substitution and realm are set
        // after it so they are not overwritten by the parent setup.
        NaturalSedimentation.mark(this, reason);
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, data, tag);
        f_19804_.m_135381_(DATA_GENDER_MALE, f_19796_.m_188499_());
        pendingSubstitution = BeastRogueSubstitutionRules.isSubstitutableSpawn(reason);
        int roll = f_19796_.m_188503_(100);
        // A roll below 55 gives MORTAL and anything else QI_REFINING; e.g. 54 gives MORTAL and 55
        // gives QI_REFINING.
        initializeRealm(roll < 55 ? Realm.MORTAL : Realm.QI_REFINING);
        return result;
    }

    public void initializeRealm(Realm realm) {
        // Returns early when f_46443_ is set, since the capability and synced values are written
        // only on the other side.
        if (m_9236_().f_46443_) return;
        BeastCapability.get(this).ifPresent(data -> {
            data.promoteInnateRealm(realm);
            // Set only when the capability is present, so a beast without it keeps retrying from
            // the tick until it shows up.
            initialized = true;
            syncCultivationMirror(false);
            // Health and qi are filled after the sync so they use the newly computed maxima for
            // the promoted realm.
            m_21153_(m_21233_());
            f_19804_.m_135381_(DATA_CURRENT_QI, getMaxQi());
        });
    }

    @Override
    public boolean pendingNaturalSpawnSubstitution() { return pendingSubstitution; }

    @Override
    public void clearPendingNaturalSpawnSubstitution() { pendingSubstitution = false; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        // Combat ticks before the stasis check, so BaisheCombat still sees every tick even while
        // the entity is stopped.
        BaisheCombat.tick(this);
        if (TimeStasisHandler.isEntityStopped(this)) {
            // Records only the first frozen tick; later frozen ticks keep the original value.
            if (frozenAt < 0) frozenAt = m_9236_().m_46467_();
            return;
        }
        if (frozenAt >= 0) {
            // Shift the animation start so the time spent frozen does not count.
            f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME,
                    animationStartGameTime() + m_9236_().m_46467_() - frozenAt);
            frozenAt = -1;
        }
        // Fallback for beasts that never went through the spawn path, such as ones created without
        // m_6518_.
        if (!initialized) initializeRealm(Realm.MORTAL);
        if (cooldown > 0) cooldown--;
        if (f_19797_ % 5 == 0) BeastSpellCaster.trySelfRescue(this);
        if (f_19797_ % 20 == 0) {
            // Passing true lets this once-per-20-ticks sync also add one second of natural qi
            // recovery.
            syncCultivationMirror(true);
            if (!m_21525_() && m_5448_() != null && !BaisheCombat.active(this)) {
                List<BaisheArts.Art> arts = BaisheArts.ACTIVE;
                // A random start index spreads casts across arts; e.g. with three arts and offset
                // 2 the order tried is 2, 0, 1, and the loop stops at the first art that is
                // available for the realm and casts.
                int offset = f_19796_.m_188503_(arts.size());
                for (int i = 0; i < arts.size(); i++) {
                    BaisheArts.Art art = arts.get((i + offset) % arts.size());
                    if (art.available(getRealm()) && BeastSpellCaster.tryCast(this, art.spell())) break;
                }
            }
        }
        // Tracks 0 to 2 and the death track 16 are left alone; any other track returns to 0 once
        // its duration has passed and no combat move owns the animation.
        if (!BaisheCombat.active(this) && animationTrackNetworkId() > 2 && animationTrackNetworkId() != 16
                && m_9236_().m_46467_() - animationStartGameTime() >= BaisheAnimations.duration(animationTrackNetworkId())) {
            setTrack(0);
        }
    }

    private void tickCombat() { BaisheCombat.tickAi(this); }
    private void endAttack() { BaisheCombat.cancel(this); }

    public void setTrack(int track) {
        if (m_9236_().f_46443_) return;
        f_19804_.m_135381_(DATA_PRIMARY_TRACK, track);
        // Reading the current sequence and adding one guarantees a change even when the track
        // number is the same.
        f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE, animationSequence() + 1);
        f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME, m_9236_().m_46467_());
    }

    @Override
    public void playSpellAnimation(Spell spell) {
        // Spell tracks are never below 14, so an unmapped spell still falls into the casting range
        // checked by casting().
        setTrack(Math.max(14, BaisheAnimations.spell(spell)));
    }

    private boolean casting() {
        // Tracks 14 and 17 upward count as casting only until their duration ends; 15 and 16 never
        // do.
        return (animationTrackNetworkId() == 14 || animationTrackNetworkId() >= 17)
                && (m_9236_().m_46467_() - animationStartGameTime()) < BaisheAnimations.duration(animationTrackNetworkId());
    }

    @Override
    public boolean isCastingPostureBlocked() {
        return BaisheCombat.active(this) || casting() || BeastSpellCaster.isRestrained(this);
    }

    @Override
    public boolean isMovementLocked() { return BaisheCombat.locksMovement(this) || casting(); }

    @Override
    public boolean isValidThreat(LivingEntity target) {
        // Creative and spectator players are never threats; all other living targets must also
        // pass m_7307_ being false and the attack rules for this caster.
        return target != null && target != this && target.m_6084_()
                && !m_7307_(target)
                && (!(target instanceof Player p) || (!p.m_7500_() && !p.m_5833_()))
                && BeastPlayerAttackRules.hostileToCaster(this, target);
    }

    @Override
    public void notifyShieldedHit(Entity attacker) {
        // Sets both m_6703_ and m_6710_ to the attacker so a hit absorbed by a shield still
        // provokes retaliation.
        if (attacker instanceof LivingEntity living && isValidThreat(living)) {
            m_6703_(living);
            m_6710_(living);
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // The death track is started only when m_21224_ confirms the death, after combat is
        // cancelled so no attack track overrides it.
        if (m_21224_()) {
            BaisheCombat.cancel(this);
            m_20242_(false);
            setTrack(16);
        }
    }

    @Override
    protected void m_6153_() {
        // The counter rises every tick on both sides, but removal happens only where f_46443_ is
        // false, once the death animation duration has played out.
        ++f_20919_;
        if (f_20919_ >= BaisheAnimations.duration(16) && !m_9236_().f_46443_) {
            m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public AnimationState animationStateForNetworkId(int id) { return null; }
    @Override
    public int animationTrackNetworkId() { return f_19804_.m_135370_(DATA_PRIMARY_TRACK); }
    @Override
    public int animationSequence() { return f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE); }
    @Override
    public long animationStartGameTime() { return f_19804_.m_135370_(DATA_PRIMARY_START_GAME_TIME); }
    @Override
    public Entity animationOwner() { return this; }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        // Drops per-entity combat and caster state, keyed by this entity and its UUID, so nothing
        // lingers after removal.
        if (!m_9236_().f_46443_) {
            BaisheCombat.cancel(this);
            BeastSpellCaster.forget(m_20148_());
        }
    }

    @Override
    public boolean m_6040_() { return true; }
    @Override
    public boolean m_6898_(ItemStack stack) { return stack.m_150930_(Items.f_42526_); }
    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob other) {
        // Offspring are always a fresh BAISHE, whatever the other parent is.
        return ModEntities.BAISHE.get().m_20615_(level);
    }

    @Override
    public BeastLineage beastLineage() {
        return BeastLineage.BAISHE;
    }
    @Override
    public LivingEntity asEntity() {
        return this;
    }
    @Override
    public long currentCultivation() {
        // Progress is counted from the current realm's advance cost; e.g. with costs 1000 and 3000
        // and 1800 accumulated, current is 800 and max is 2000.
        return BeastCapability.get(this)
                .map(d -> Math.max(0L, d.getQiAccumulated() - BeastProgressionRules.advanceCost(d.getRealm())))
                .orElse(0L);
    }
    @Override
    public long maxCultivation() {
        return BeastCapability.get(this)
                .map(d -> Math.max(1L, BeastProgressionRules.advanceCost(BeastProgressionRules.nextBeastRealm(d.getRealm()))
                        - BeastProgressionRules.advanceCost(d.getRealm())))
                .orElse(1L);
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
    public int getLooseImmortalTribulations() {
        return 0;
    }
    @Override
    public List<String> getEquippedTechniqueIds() {
        return getTechniqueIds();
    }
    @Override
    public Technique.Bonus getAggregatedTechniqueBonus() {
        return aggregatedBeastBonus();
    }
    @Override
    public Component getCultivatorName() {
        return m_7755_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The effective maximum qi and health are written alongside the raw fields so
        // restoreNativeVitals can read them back on load.
        tag.m_128405_("BeastEffectiveMaxQi303", getMaxQi());
        tag.m_128350_("BeastEffectiveMaxHealth303", m_21233_());
        tag.m_128379_("BaisheInitialized", initialized);
        tag.m_128379_("BaisheMale", isGenderMale());
        tag.m_128405_("BaisheQi", getCurrentQi());
        tag.m_128405_("BaisheRealm", getRealm().ordinal());
        tag.m_128405_("BaisheStage", getSubStage().ordinal());
        tag.m_128359_("BaisheZhenyuan", f_19804_.m_135370_(DATA_ZHENYUAN_CSV));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        initialized = tag.m_128471_("BaisheInitialized");
        // Load resets m_20242_ to false and cancels combat, so no half-finished attack survives a
        // save.
        m_20242_(false);
        BaisheCombat.cancel(this);
        f_19804_.m_135381_(DATA_GENDER_MALE, tag.m_128471_("BaisheMale"));
        f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, tag.m_128451_("BaisheQi")));
        // Ordinals are clamped, so a saved value out of range maps to the first or last Realm
        // instead of failing.
        f_19804_.m_135381_(DATA_REALM_ORD, Mth.m_14045_(tag.m_128451_("BaisheRealm"), 0, Realm.values().length - 1));
        f_19804_.m_135381_(DATA_SUB_STAGE_ORD, Mth.m_14045_(tag.m_128451_("BaisheStage"), 0, SubStage.values().length - 1));
        f_19804_.m_135381_(DATA_ZHENYUAN_CSV, tag.m_128461_("BaisheZhenyuan"));
        // Maximum qi is recomputed from the loaded zhenyuan, not read from the saved number, so it
        // follows the current capacity rules.
        f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(getEffectiveZhenyuanAttrs()));
        restoreNativeVitals(tag);
    }

    public void syncCultivationMirror(boolean recoverQi) {
        BeastCapability.get(this).ifPresent(data -> {
            Realm realm = data.getRealm();
            // The sub-stage is derived from accumulated qi rather than stored, so it moves as qi
            // builds up within a realm.
            SubStage subStage = BeastProgressionRules.subStageFor(realm, data.getQiAccumulated());
            Realm previousRealm = getRealm();
            SubStage previousSub = getSubStage();
            // Compared against the synced ordinal before it is overwritten; previousRealm and
            // previousSub are read for the same reason.
            boolean realmChanged = realm.ordinal() != f_19804_.m_135370_(DATA_REALM_ORD);
            boolean stageChanged = realmChanged || subStage != previousSub;
            f_19804_.m_135381_(DATA_REALM_ORD, realm.ordinal());
            f_19804_.m_135381_(DATA_SUB_STAGE_ORD, subStage.ordinal());

            int[] zhenyuan = getZhenyuanAttrs();
            // A non-mortal beast with all-zero zhenyuan gets a freshly rolled set; otherwise the
            // existing set is only transformed when realm or sub-stage changed.
            if (realm != Realm.MORTAL && BeastZhenyuanRules.sum(zhenyuan) == 0) {
                zhenyuan = BeastZhenyuanRules.initial(realm, subStage, m_217043_());
                f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            } else if (stageChanged) {
                zhenyuan = BeastZhenyuanRules
                        .transition(zhenyuan, previousRealm, previousSub, realm, subStage, m_217043_());
                f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            }
            int[] effectiveZhenyuan = getEffectiveZhenyuanAttrs();
            BeastZhenyuanEffects.apply(this, effectiveZhenyuan);
            // Health is refilled only on a realm change and only for a living beast, so the new
            // maximum from the zhenyuan effects is filled right away.
            if (realmChanged && m_6084_() && !m_21224_()) {
                m_21153_(m_21233_());
            }
            // Capacity is updated after the effects are applied, and current qi is clamped to it
            // afterwards, so a shrinking capacity also trims current qi.
            f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(effectiveZhenyuan));
            int maxQi = getMaxQi();
            int current = f_19804_.m_135370_(DATA_CURRENT_QI);
            // A realm change refills qi completely; otherwise recovery adds one second's worth
            // unless suppressed, e.g. 90 of 100 plus 15 per second gives 100.
            if (realmChanged) {
                current = maxQi;
            } else if (recoverQi && !BeastQiRecoveryRules.suppressed(this)) {
                current = (int) Math.min(maxQi, current + BeastQiRecoveryRules.perSecond(this));
            }
            f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, Math.min(maxQi, current)));
            // Runs on every sync; it writes synced strings and modifiers only when they actually
            // differ.
            refreshKnowledge(realm);
        });
    }

    @Override
    public void advanceAcceleratedTicks(int extraTicks) {
        if (!(m_9236_() instanceof ServerLevel) || extraTicks <= 0 || !m_6084_() || m_213877_()
                || TimeStasisHandler.isEntityStopped(this)) {
            return;
        }
        // At most 99 extra ticks are applied per call, whatever the caller asks for.
        int bounded = Math.min(99, extraTicks);
        TimeAccelerated cultivation = BeastCultivationHandler.acceleratedProgress(this);
        if (cultivation != null) {
            cultivation.advanceAcceleratedTicks(bounded);
        }
        // The sync and qi recovery below run only when f_19797_ is a multiple of 20, matching the
        // regular tick's once-per-second cadence.
        if (f_19797_ % 20 != 0) return;
        syncCultivationMirror(false);
        if (BeastQiRecoveryRules.suppressed(this)) return;
        long recovery = BeastQiRecoveryRules.perSecond(this);
        // Guards the multiplication against overflow; e.g. 5 per second over 99 ticks gives 495,
        // then restoreQi caps it to the room left below maximum.
        long total = recovery > Long.MAX_VALUE / bounded ? Long.MAX_VALUE : recovery * bounded;
        restoreQi((int) Math.min(Integer.MAX_VALUE, total));
    }

    private void refreshKnowledge(Realm realm) {
        String spellCsv = String.join(",", BeastKnowledgeRules.spellIdsFor(beastLineage(), realm));
        // Writing only on change avoids resending an identical synced string every second.
        if (!spellCsv.equals(f_19804_.m_135370_(DATA_SPELL_IDS_CSV))) f_19804_.m_135381_(DATA_SPELL_IDS_CSV, spellCsv);

        List<Technique> techniques = BeastKnowledgeRules
                .techniquesFor(realm, m_20148_().getLeastSignificantBits(), beastLineage());
        List<String> techniqueIds = new ArrayList<>();
        for (Technique t : techniques) techniqueIds.add(t.id());
        String techniqueCsv = String.join(",", techniqueIds);
        if (!techniqueCsv.equals(f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV))) f_19804_.m_135381_(DATA_TECHNIQUE_IDS_CSV, techniqueCsv);
        // The bonus is recomputed and the attribute modifiers reapplied only when the technique
        // list differs from the cached one.
        if (!techniqueCsv.equals(cachedTechniqueCsv)) {
            cachedTechniqueCsv = techniqueCsv;
            cachedBeastBonus = TechniqueStackingRules.aggregate(techniques);
            applyBeastTechniqueModifiers(cachedBeastBonus);
        }
    }

    private void applyBeastTechniqueModifiers(Technique.Bonus bonus) {
        AttributeInstance hp = m_21051_(Attributes.f_22276_);
        if (hp != null) {
            AttributeModifier existing = hp.m_22111_(BEAST_TECHNIQUE_HP_UUID);
            // Negative bonuses are clamped to zero, so techniques can raise HP but never lower it
            // here.
            double value = Math.max(0, bonus.maxHp);
            // A modifier is replaced only when absent or off by at least 1e-9; e.g. existing 4
            // with value 4 does nothing, 6 swaps in 6, and 0 removes it without adding one.
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1.0e-9) {
                if (existing != null) hp.m_22120_(BEAST_TECHNIQUE_HP_UUID);
                if (value != 0.0) hp.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_HP_UUID,
                        "teldavo_beast_technique_hp", value, AttributeModifier.Operation.ADDITION));
            }
        }
        AttributeInstance speed = m_21051_(Attributes.f_22279_);
        if (speed != null) {
            AttributeModifier existing = speed.m_22111_(BEAST_TECHNIQUE_SPEED_UUID);
            double value = Math.max(0.0, bonus.moveSpeed);
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1.0e-9) {
                if (existing != null) speed.m_22120_(BEAST_TECHNIQUE_SPEED_UUID);
                if (value != 0.0) speed.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_SPEED_UUID,
                        "teldavo_beast_technique_speed", value, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
    }

    @Override
    public Realm getRealm() {
        Realm[] realms = Realm.values();
        // Clamping the synced ordinal keeps the array index in range even if a bad value arrives.
        return realms[Mth.m_14045_(f_19804_.m_135370_(DATA_REALM_ORD), 0, realms.length - 1)];
    }
    @Override
    public SubStage getSubStage() {
        SubStage[] stages = SubStage.values();
        return stages[Mth.m_14045_(f_19804_.m_135370_(DATA_SUB_STAGE_ORD), 0, stages.length - 1)];
    }
    @Override
    public int getCurrentQi() {
        return Math.max(0, f_19804_.m_135370_(DATA_CURRENT_QI));
    }
    @Override
    public int getMaxQi() {
        // The stored capacity is passed through InfernoWorld.capacity, so the reported maximum can
        // differ from DATA_MAX_QI.
        return InfernoWorld.capacity(this, Math.max(0, f_19804_.m_135370_(DATA_MAX_QI)));
    }
    @Override
    public boolean tryConsumeQi(int amount) {
        // Non-positive amounts succeed without spending; otherwise the spend is all or nothing,
        // e.g. 30 from 20 fails and leaves 20.
        if (amount <= 0) return true;
        int current = getCurrentQi();
        if (current < amount) return false;
        f_19804_.m_135381_(DATA_CURRENT_QI, current - amount);
        return true;
    }
    @Override
    public int drainQi(int amount) {
        if (amount <= 0) return 0;
        int current = getCurrentQi();
        // Takes what is there, e.g. draining 30 from 20 takes 20 and leaves 0.
        int taken = Math.min(current, amount);
        f_19804_.m_135381_(DATA_CURRENT_QI, current - taken);
        return taken;
    }
    @Override
    public int restoreQi(int amount) {
        if (amount <= 0) return 0;
        int current = getCurrentQi();
        // Restores only up to the maximum, e.g. 50 into 80 of 100 restores 20; a full or overfull
        // pool restores nothing.
        int restored = Math.min(getMaxQi() - current, amount);
        if (restored <= 0) return 0;
        f_19804_.m_135381_(DATA_CURRENT_QI, current + restored);
        return restored;
    }
    @Override
    public boolean isGenderMale() { return f_19804_.m_135370_(DATA_GENDER_MALE); }

    @Override
    public List<String> getSpellIds() {
        String csv = f_19804_.m_135370_(DATA_SPELL_IDS_CSV);
        return BeastLearnedArts.union(this, NativeBeastHumanoidGoal
                .visibleSpells(this, csv.isEmpty() ? List.of() : List.of(csv.split(","))));
    }

    @Override
    public boolean knowsSpell(Spell spell) {
        return spell != null && getSpellIds().contains(spell.id());
    }
    @Override
    public List<String> getTechniqueIds() {
        String csv = f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
        return csv.isEmpty() ? List.of() : List.of(csv.split(","));
    }
    @Override
    public String getTechniqueId() {
        List<String> ids = getTechniqueIds();
        return ids.isEmpty() ? "" : ids.get(0);
    }
    public Technique.Bonus aggregatedBeastBonus() {
        String csv = f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
        // Rebuilds the cache from the synced ids when they differ from it, which covers copies
        // where refreshKnowledge has not run; unknown ids are skipped.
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
    public int getBodyDefense() {
        // Defense comes from the realm plus the technique defense bonus.
        return BodyDefenseHelper.npcBodyDefense(
                getRealm(), aggregatedBeastBonus().defense);
    }
    @Override
    public int[] getEffectiveZhenyuanAttrs() {
        return BeastZhenyuanRules.effective(
                this, getZhenyuanAttrs(), beastLineage(), getRealm());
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
    public Component realmDisplayName() {
        return BeastProgressionRules.beastDisplayName(getRealm());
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
        // Items accepted by m_6898_ go to the parent interaction first, before any of the checks
        // below.
        if (m_6898_(player.m_21120_(hand))) return super.m_6071_(player, hand);
        // Dead, locked or targeting beasts pass, so a fight or cast is never interrupted by
        // opening a menu.
        if (!m_6084_() || isMovementLocked() || m_5448_() != null) {
            return InteractionResult.PASS;
        }
        // With f_46443_ set it only reports success; the menu is opened by the ServerPlayer
        // branch.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            NetworkHooks.openScreen(sp,
                    new SimpleMenuProvider((id, inv, p) -> new WanderingCultivatorMenu(id, inv, this),
                            m_5446_()), buf -> buf.m_130130_(m_19879_()));
            // The preview is sent only if the open container is the menu for this exact entity,
            // using that menu's container id.
            if (sp.f_36096_ instanceof WanderingCultivatorMenu menu && menu.getEntityId() == m_19879_()) {
                BeastLootPreview.sendTo(this, sp, menu.f_38840_);
            }
        }
        return InteractionResult.m_19078_(false);
    }
}
