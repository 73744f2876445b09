/*
 * Keeps a cultivating beast's realm, sub-stage, qi pool, zhenyuan attributes, spell list and
 * technique list in synced entity data, copied from the BeastCapability record that spawn setup
 * and initializeRealm write. syncCultivationMirror does that copying every 20 ticks, and also on
 * accelerated ticks. In the same pass it re-derives zhenyuan, max qi, health on realm change, and
 * the technique attribute modifiers. Qi is spent and refilled only through tryConsumeQi, drainQi
 * and restoreQi, each bounded by the synced current value and getMaxQi. NBT keeps its own copy of
 * the mirrored fields. Interaction opens a cultivator menu with a loot preview when
 * canOpenCultivatorMenu allows it.
 */
package com.teldavo.cultivation.entity;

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
import com.teldavo.cultivation.cultivation.yuling.BeastCare;
import com.teldavo.cultivation.cultivation.yuling.BeastPacts;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.event.BeastCultivationHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.qinglong.QinglongActions;
import com.teldavo.cultivation.qinglong.QinglongPose;
import com.teldavo.cultivation.qinglong.QinglongWanderGoal;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.TimeAccelerated;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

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
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;

/**
 * Writes to cultivation state return early whenever m_9236_().f_46443_ is true. Most synced fields
 * are only read through getters that clamp or floor them.
 */
public final class QinglongEntity extends Animal implements BeastCombatant, BeastAnimationSource, TimeAccelerated {
    /**
     * setTrack rewrites track, sequence and start time together. The sequence lets a repeat of the
     * same track number still read as a new start.
     */
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_TRACK = SynchedEntityData.m_135353_(QinglongEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_SEQUENCE = SynchedEntityData.m_135353_(QinglongEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> DATA_PRIMARY_START_GAME_TIME = SynchedEntityData.m_135353_(QinglongEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Stored as raw ordinals. getRealm and getSubStage clamp them into the enum range, so a stored
     * 99 reads as the last constant.
     */
    private static final EntityDataAccessor<Integer> DATA_REALM_ORD = SynchedEntityData.m_135353_(QinglongEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SUB_STAGE_ORD = SynchedEntityData.m_135353_(QinglongEntity.class, EntityDataSerializers.f_135028_);
    /**
     * DATA_MAX_QI holds the uncapped capacity. getMaxQi passes it through InfernoWorld.capacity on
     * every read.
     */
    private static final EntityDataAccessor<Integer> DATA_CURRENT_QI = SynchedEntityData.m_135353_(QinglongEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_MAX_QI = SynchedEntityData.m_135353_(QinglongEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_GENDER_MALE = SynchedEntityData.m_135353_(QinglongEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Comma-joined id lists. The getters turn an empty string into an empty list instead of
     * splitting it.
     */
    private static final EntityDataAccessor<String> DATA_SPELL_IDS_CSV = SynchedEntityData.m_135353_(QinglongEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_TECHNIQUE_IDS_CSV = SynchedEntityData.m_135353_(QinglongEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_ZHENYUAN_CSV = SynchedEntityData.m_135353_(QinglongEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Name-based UUIDs give the same fixed ids on every run. An HP or speed modifier added earlier
     * can then be found and replaced rather than stacked.
     */
    private static final UUID BEAST_TECHNIQUE_HP_UUID = UUID.nameUUIDFromBytes("teldavo.beast.technique.hp".getBytes(StandardCharsets.UTF_8));
    private static final UUID BEAST_TECHNIQUE_SPEED_UUID = UUID.nameUUIDFromBytes("teldavo.beast.technique.speed".getBytes(StandardCharsets.UTF_8));

    /**
     * Holds the technique CSV that cachedBeastBonus was computed from. It starts null, so the
     * first comparison in refreshKnowledge or aggregatedBeastBonus always recomputes.
     */
    private String cachedTechniqueCsv;
    private Technique.Bonus cachedBeastBonus = Technique.Bonus.NONE;
    /**
     * Set once a realm has been promoted into the capability. The tick falls back to MORTAL while
     * this is false.
     */
    private boolean initialized;
    /**
     * Assigned during goal registration. Save, load and the reserved landing and body getters all
     * call into it.
     */
    private QinglongWanderGoal wanderGoal;
    /**
     * Only meaningful in LOOSE_IMMORTAL. Spawn clamps it to 1..81, load clamps it to 0..81, and
     * getLooseImmortalTribulations reports 0 in any other realm.
     */
    private static final EntityDataAccessor<Integer> LOOSE_TRIBULATIONS = SynchedEntityData.m_135353_(QinglongEntity.class, EntityDataSerializers.f_135028_);

    public QinglongEntity(EntityType<? extends QinglongEntity> type, Level level) {
        super(type, level);
        this.m_274367_(1.0F);
        this.m_21441_(BlockPathTypes.WATER, 0.0F);
    }

    /**
     * Base values only. applyBeastTechniqueModifiers adds its HP bonus on f_22276_ (base 52) and
     * its speed bonus on f_22279_ (base 0.29).
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 52.0D)
                .m_22268_(Attributes.f_22281_, 9.0D)
                .m_22268_(Attributes.f_22279_, 0.29D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22278_, 0.1D);
    }

    /**
     * Full size is 1.85 by 3.95. When m_6162_() is true both axes shrink by 0.42, to about 0.777
     * by 1.659.
     */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Babies use a reduced hitbox
        return EntityDimensions.m_20395_(1.85F * (this.m_6162_() ? 0.42F : 1.0F), 3.95F * (this.m_6162_() ? 0.42F : 1.0F));
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions size) {
        // Eye height is 0.8810127 of the box height, so about 3.48 at full size and about 1.46 at
        // the 1.659 reduced height.
        return size.f_20378_ * 0.88101270f;
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        // m_6210_ runs only when the realm ordinal or primary track changes. Every other key gets
        // just the superclass handling.
        super.m_7350_(key);
        if (key.equals(DATA_REALM_ORD) || key.equals(DATA_PRIMARY_TRACK)) {
            this.m_6210_();
        }
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults hold until spawn setup, load or the first mirror sync. Max qi starts at the
        // MORTAL EARLY capacity and gender starts male until it is rolled at spawn.
        this.f_19804_.m_135372_(LOOSE_TRIBULATIONS, 0);
        this.f_19804_.m_135372_(DATA_PRIMARY_TRACK, 0);
        this.f_19804_.m_135372_(DATA_PRIMARY_SEQUENCE, 0);
        this.f_19804_.m_135372_(DATA_PRIMARY_START_GAME_TIME, 0L);
        this.f_19804_.m_135372_(DATA_REALM_ORD, 0);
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
        // Priority -1 ranks NativeBeastHumanoidGoal ahead of the wander goal at 2.
        // HurtByTargetGoal goes to the separate f_21346_ selector.
        this.f_21345_.m_25352_(-1, new NativeBeastHumanoidGoal(this));
        this.f_21345_.m_25352_(2, this.wanderGoal = new QinglongWanderGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        return new ResidentGroundPathNavigation(this, level);
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        NaturalSedimentation.mark(this, reason);
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, data, tag);
        // Gender is rolled after the superclass setup, and each spawn picks it independently.
        this.f_19804_.m_135381_(DATA_GENDER_MALE, this.f_19796_.m_188499_());
        // A tag with QinglongBirthRealm pins realm and stage instead of the random roll. Both
        // ordinals are clamped into their enum ranges first.
        if (tag != null && tag.m_128441_("QinglongBirthRealm")) {
            Realm realm = Realm.values()[Mth.m_14045_(tag.m_128451_("QinglongBirthRealm"), 0, Realm.values().length - 1)];
            SubStage stage = SubStage.values()[Mth.m_14045_(tag.m_128451_("QinglongBirthStage"), 0, SubStage.values().length - 1)];
            long base = BeastProgressionRules.advanceCost(realm);
            long next = BeastProgressionRules.advanceCost(BeastProgressionRules.nextBeastRealm(realm));
            // Place accumulated qi at the requested sub-stage, a quarter of the realm span per stage
            long qi = base + Math.max(0L, next - base) / 4L * stage.ordinal();
            BeastCapability.get(this).ifPresent(d -> d.initializeInnateStage(realm, stage, qi));
            // Only LOOSE_IMMORTAL keeps a tribulation count. It is clamped to 1..81, so a tag
            // value of 0 becomes 1.
            this.f_19804_.m_135381_(LOOSE_TRIBULATIONS, realm == Realm.LOOSE_IMMORTAL ? Mth.m_14045_(tag.m_128451_("QinglongBirthTribulations"), 1, 81) : 0);
            // Runs after initializeInnateStage so that promoteInnateRealm, the mirror sync and the
            // health and qi fill all see the pinned stage.
            this.initializeRealm(realm);
            return result;
        }
        // The roll covers 0..99, giving MORTAL 16%, QI_REFINING 33%, FOUNDATION_BUILDING 28%,
        // GOLDEN_CORE 15% and NASCENT_SOUL 8%. For example, a roll of 80 gives GOLDEN_CORE.
        int roll = this.f_19796_.m_188503_(100);
        this.initializeRealm(roll < 16 ? Realm.MORTAL
                : roll < 49 ? Realm.QI_REFINING
                : roll < 77 ? Realm.FOUNDATION_BUILDING
                : roll < 92 ? Realm.GOLDEN_CORE : Realm.NASCENT_SOUL);
        return result;
    }

    /**
     * Does nothing when the capability is absent. initialized then stays false, and the tick calls
     * this again with MORTAL on each tick that reaches it.
     */
    public void initializeRealm(Realm realm) {
        if (this.m_9236_().f_46443_) {
            return;
        }
        BeastCapability.get(this).ifPresent(data -> {
            data.promoteInnateRealm(realm);
            this.initialized = true;
            // The mirror sync runs before the fills, so m_21233_ and getMaxQi already reflect the
            // promoted realm when health and current qi are set to them.
            this.syncCultivationMirror(false);
            this.m_21153_(this.m_21233_());
            this.f_19804_.m_135381_(DATA_CURRENT_QI, this.getMaxQi());
        });
    }

    /**
     * Never reports a pending substitution, so clearPendingNaturalSpawnSubstitution has nothing to
     * clear.
     */
    @Override
    public boolean pendingNaturalSpawnSubstitution() {
        return false;
    }

    @Override
    public void clearPendingNaturalSpawnSubstitution() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            return;
        }
        // Stasis is checked before initialization, so a stopped beast skips the late MORTAL
        // promotion, the mirror sync and self-rescue alike.
        if (TimeStasisHandler.isEntityStopped(this)) {
            return;
        }
        if (!this.initialized) {
            this.initializeRealm(Realm.MORTAL);
        }
        // Every 20 ticks, matching the per-second unit of BeastQiRecoveryRules.perSecond. Only
        // this periodic call passes recoverQi = true.
        if (this.f_19797_ % 20 == 0) {
            this.syncCultivationMirror(true);
        }
        if (this.f_19797_ % 5 == 0) {
            // Self-rescue attempts run every 5 ticks, independent of the mirror cadence.
            BeastSpellCaster.trySelfRescue(this);
        }
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Returns false without reaching the superclass unless humanForm() is true.
        return !this.humanForm() ? false : super.m_142535_(distance, multiplier, source);
    }

    public void setTrack(int track) {
        // The sequence is read and incremented on the same side it is written, so each call raises
        // it by exactly one.
        if (this.m_9236_().f_46443_) return;
        this.f_19804_.m_135381_(DATA_PRIMARY_TRACK, track);
        this.f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE, this.animationSequence() + 1);
        this.f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME, this.m_9236_().m_46467_());
    }

    @Override
    public void playSpellAnimation(Spell spell) {
        // A spell never interrupts a running action. It starts the 26-tick roar only when
        // QinglongActions reports the beast idle.
        if (!QinglongActions.busy(this)) {
            QinglongActions.start(this, "roar", 26);
        }
    }

    @Override
    public boolean isCastingPostureBlocked() {
        return QinglongActions.busy(this) || BeastSpellCaster.isRestrained(this);
    }

    @Override
    public boolean isMovementLocked() {
        return !this.m_6084_() || QinglongActions.sleeping(this);
    }

    @Override
    public boolean isValidThreat(LivingEntity target) {
        // Players qualify only when m_7500_ and m_5833_ are both false.
        // BeastPlayerAttackRules.hostileToCaster gets the final say for every target type.
        return target != null && target != this && target.m_6084_() && !this.m_7307_(target)
                && (!(target instanceof Player p) || (!p.m_7500_() && !p.m_5833_()))
                && BeastPlayerAttackRules.hostileToCaster(this, target);
    }

    @Override
    public void notifyShieldedHit(Entity attacker) {
        // Attackers that fail isValidThreat are ignored. Valid ones are passed to both m_6703_ and
        // m_6710_.
        if (attacker instanceof LivingEntity living && this.isValidThreat(living)) {
            this.m_6703_(living);
            this.m_6710_(living);
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // The 70-tick death action starts only when m_21224_ holds after the superclass handling.
        // Its length matches the removal threshold in m_6153_.
        if (this.m_21224_()) {
            QinglongActions.start(this, "death", 70);
            this.m_20242_(false);
        }
    }

    @Override
    protected void m_6153_() {
        // Removed once the 70-tick death animation has played
        if (++this.f_20919_ >= 70 && !this.m_9236_().f_46443_) {
            // f_20919_ advances on every call, but removal with KILLED happens only where f_46443_
            // is false.
            this.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public AnimationState animationStateForNetworkId(int id) {
        // Exposes no AnimationState for any id. Animation is described by the track, sequence and
        // start-time getters instead.
        return null;
    }

    @Override
    public int animationTrackNetworkId() {
        return this.f_19804_.m_135370_(DATA_PRIMARY_TRACK);
    }

    @Override
    public int animationSequence() {
        return this.f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE);
    }

    @Override
    public long animationStartGameTime() {
        return this.f_19804_.m_135370_(DATA_PRIMARY_START_GAME_TIME);
    }

    @Override
    public Entity animationOwner() {
        return this;
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        // Pose state and the spell caster's per-UUID record are dropped together, so nothing keyed
        // to this entity outlives it on that side.
        if (!this.m_9236_().f_46443_) {
            QinglongPose.clear(this);
            BeastSpellCaster.forget(this.m_20148_());
        }
    }

    @Override
    public boolean m_6040_() {
        return true;
    }

    public boolean m_6898_(ItemStack stack) {
        return stack.m_150930_(Items.f_42526_);
    }

    /**
     * The offspring is a fresh entity from the registered type and takes nothing from either
     * parent.
     */
    public AgeableMob m_142606_(ServerLevel level, AgeableMob other) {
        return ModEntities.QINGLONG.get().m_20615_(level);
    }

    @Override
    public BeastLineage beastLineage() {
        return BeastLineage.QINGLONG;
    }

    @Override
    public LivingEntity asEntity() {
        return this;
    }

    @Override
    public long currentCultivation() {
        // Progress inside the current realm: accumulated qi minus the realm's advance cost,
        // floored at 0. For example, 3000 accumulated against a cost of 1000 gives 2000. Without
        // the capability it reports 0.
        return BeastCapability.get(this)
                .map(d -> Math.max(0, d.getQiAccumulated() - BeastProgressionRules.advanceCost(d.getRealm())))
                .orElse(0L);
    }

    @Override
    public long maxCultivation() {
        // Span from this realm's advance cost to the next realm's, never below 1. For example,
        // costs 1000 and 5000 give 4000, while a span of 0 or less reports 1.
        return BeastCapability.get(this)
                .map(d -> Math.max(1, BeastProgressionRules.advanceCost(BeastProgressionRules.nextBeastRealm(d.getRealm())) - BeastProgressionRules.advanceCost(d.getRealm())))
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
        return getRealm() == Realm.LOOSE_IMMORTAL ? this.f_19804_.m_135370_(LOOSE_TRIBULATIONS) : 0;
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
    public net.minecraft.network.chat.Component getCultivatorName() {
        return m_7755_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // getMaxQi here is the InfernoWorld-capped value, not the raw DATA_MAX_QI.
        // QinglongTribulations stores the getter result, which is 0 outside LOOSE_IMMORTAL.
        tag.m_128405_("BeastEffectiveMaxQi303", getMaxQi());
        tag.m_128350_("BeastEffectiveMaxHealth303", m_21233_());
        tag.m_128405_("QinglongTribulations", getLooseImmortalTribulations());
        // The wander goal writes its own keys into the same tag, so they must not collide with the
        // Qinglong keys.
        this.wanderGoal.save(tag);
        tag.m_128379_("QinglongInitialized", this.initialized);
        tag.m_128379_("QinglongMale", this.isGenderMale());
        tag.m_128405_("QinglongQi", getCurrentQi());
        tag.m_128405_("QinglongRealm", getRealm().ordinal());
        tag.m_128405_("QinglongStage", getSubStage().ordinal());
        tag.m_128359_("QinglongZhenyuan", this.f_19804_.m_135370_(DATA_ZHENYUAN_CSV));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.initialized = tag.m_128471_("QinglongInitialized");
        // The count is restored without a realm check; getLooseImmortalTribulations hides it in
        // any other realm.
        this.f_19804_.m_135381_(LOOSE_TRIBULATIONS, Mth.m_14045_(tag.m_128451_("QinglongTribulations"), 0, 81));
        this.m_20242_(false);
        QinglongPose.clear(this);
        this.wanderGoal.load(tag);
        this.f_19804_.m_135381_(DATA_GENDER_MALE, tag.m_128471_("QinglongMale"));
        // Negative saved qi loads as 0. The upper bound is left to later syncs and to restoreQi.
        this.f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, tag.m_128451_("QinglongQi")));
        this.f_19804_.m_135381_(DATA_REALM_ORD, Mth.m_14045_(tag.m_128451_("QinglongRealm"), 0, Realm.values().length - 1));
        this.f_19804_.m_135381_(DATA_SUB_STAGE_ORD, Mth.m_14045_(tag.m_128451_("QinglongStage"), 0, SubStage.values().length - 1));
        this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV, tag.m_128461_("QinglongZhenyuan"));
        // Max qi is recomputed rather than read back. This must follow the realm and zhenyuan
        // writes above, because getEffectiveZhenyuanAttrs reads both.
        this.f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(this.getEffectiveZhenyuanAttrs()));
        this.restoreNativeVitals(tag);
    }

    /**
     * Copies capability progress into the synced fields, then rebuilds everything derived from
     * them in order: zhenyuan, its effects, health on realm change, max qi, current qi and finally
     * spells and techniques.
     */
    public void syncCultivationMirror(boolean recoverQi) {
        BeastCapability.get(this).ifPresent(data -> {
            Realm realm = data.getRealm();
            // The sub-stage is always derived from accumulated qi, never read from the capability
            // directly.
            SubStage subStage = BeastProgressionRules.subStageFor(realm, data.getQiAccumulated());
            // The previous realm and stage are captured before the overwrite because transition
            // needs both the old and new positions.
            Realm previousRealm = this.getRealm();
            SubStage previousSub = this.getSubStage();
            boolean realmChanged = realm.ordinal() != this.f_19804_.m_135370_(DATA_REALM_ORD);
            boolean stageChanged = realmChanged || subStage != previousSub;
            this.f_19804_.m_135381_(DATA_REALM_ORD, realm.ordinal());
            this.f_19804_.m_135381_(DATA_SUB_STAGE_ORD, subStage.ordinal());
            int[] zhenyuan = this.getZhenyuanAttrs();
            // A non-MORTAL beast with an all-zero zhenyuan sum gets a fresh initial roll. That
            // roll takes precedence over a stage transition in the same pass.
            if (realm != Realm.MORTAL && BeastZhenyuanRules.sum(zhenyuan) == 0) {
                zhenyuan = BeastZhenyuanRules.initial(realm, subStage, this.m_217043_());
                this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            } else if (stageChanged) {
                zhenyuan = BeastZhenyuanRules.transition(zhenyuan, previousRealm, previousSub, realm, subStage, this.m_217043_());
                this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            }
            int[] effectiveZhenyuan = this.getEffectiveZhenyuanAttrs();
            BeastZhenyuanEffects.apply(this, effectiveZhenyuan);
            // A realm change refills health to the new maximum, but only for a beast that is alive
            // and not dying.
            if (realmChanged && this.m_6084_() && !this.m_21224_()) {
                this.m_21153_(this.m_21233_());
            }
            this.f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(effectiveZhenyuan));
            int maxQi = getMaxQi();
            int current = this.f_19804_.m_135370_(DATA_CURRENT_QI);
            if (realmChanged) {
                // A realm change refills qi to the new maximum. Otherwise the periodic sync adds
                // one second of recovery unless recovery is suppressed. For example, 40 plus 15
                // against a maximum of 50 gives 50.
                current = maxQi;
            } else if (recoverQi && !BeastQiRecoveryRules.suppressed(this)) {
                current = (int) Math.min(maxQi, current + BeastQiRecoveryRules.perSecond(this));
            }
            // The final clamp also handles a shrunken maximum. For example, current 80 against a
            // new maximum of 60 is stored as 60.
            this.f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, Math.min(maxQi, current)));
            this.refreshKnowledge(realm);
        });
    }

    @Override
    public void advanceAcceleratedTicks(int extraTicks) {
        // Runs only in a ServerLevel, for a positive tick count, on a living, unremoved and
        // unstopped beast.
        if (!(this.m_9236_() instanceof ServerLevel) || extraTicks <= 0 || !this.m_6084_() || this.m_213877_()
                || TimeStasisHandler.isEntityStopped(this)) {
            return;
        }
        // Extra ticks are capped at 99, both for the cultivation delegate and for the qi
        // multiplier below.
        int bounded = Math.min(99, extraTicks);
        TimeAccelerated cultivation = BeastCultivationHandler.acceleratedProgress(this);
        if (cultivation != null) {
            cultivation.advanceAcceleratedTicks(bounded);
        }
        // Qi catch-up is added only when f_19797_ is a multiple of 20, so intermediate calls
        // advance cultivation alone.
        if (this.f_19797_ % 20 != 0) {
            return;
        }
        this.syncCultivationMirror(false);
        if (BeastQiRecoveryRules.suppressed(this)) {
            return;
        }
        long recovery = BeastQiRecoveryRules.perSecond(this);
        // Guard against overflow when scaling recovery by the extra ticks
        long total = recovery > Long.MAX_VALUE / bounded ? Long.MAX_VALUE : recovery * bounded;
        // For example, recovery 12 with 99 extra ticks restores 1188. The total is narrowed to int
        // and restoreQi then limits it to the headroom.
        this.restoreQi((int) Math.min(Integer.MAX_VALUE, total));
    }

    /**
     * Synced CSVs are written only when their content changes. The technique bonus and attribute
     * modifiers are recomputed only when the CSV differs from cachedTechniqueCsv.
     */
    private void refreshKnowledge(Realm realm) {
        String spellCsv = String.join(",", BeastKnowledgeRules.spellIdsFor(this.beastLineage(), realm));
        if (!spellCsv.equals(this.f_19804_.m_135370_(DATA_SPELL_IDS_CSV))) {
            this.f_19804_.m_135381_(DATA_SPELL_IDS_CSV, spellCsv);
        }
        // The technique roll is fed the UUID's low bits, so the same beast in the same realm and
        // lineage gets the same list across reloads.
        List<Technique> techniques = BeastKnowledgeRules.techniquesFor(realm, this.m_20148_().getLeastSignificantBits(), this.beastLineage());
        List<String> techniqueIds = new ArrayList<>();
        for (Technique t : techniques) {
            techniqueIds.add(t.id());
        }
        String techniqueCsv = String.join(",", techniqueIds);
        if (!techniqueCsv.equals(this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV))) {
            this.f_19804_.m_135381_(DATA_TECHNIQUE_IDS_CSV, techniqueCsv);
        }
        // aggregatedBeastBonus refreshes the same cache from the synced CSV but never touches
        // attribute modifiers.
        if (!techniqueCsv.equals(this.cachedTechniqueCsv)) {
            this.cachedTechniqueCsv = techniqueCsv;
            this.cachedBeastBonus = TechniqueStackingRules.aggregate(techniques);
            this.applyBeastTechniqueModifiers(this.cachedBeastBonus);
        }
    }

    /**
     * Both attributes follow the same rule. Negative bonuses floor to 0, and an existing modifier
     * within 1e-9 of the target is left alone. Otherwise it is removed and re-added, and a zero
     * target just removes it.
     */
    private void applyBeastTechniqueModifiers(Technique.Bonus bonus) {
        AttributeInstance hp = this.m_21051_(Attributes.f_22276_);
        if (hp != null) {
            AttributeModifier existing = hp.m_22111_(BEAST_TECHNIQUE_HP_UUID);
            double value = Math.max(0, bonus.maxHp);
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1.0E-9) {
                if (existing != null) {
                    hp.m_22120_(BEAST_TECHNIQUE_HP_UUID);
                }
                if (value != 0.0) {
                    hp.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_HP_UUID, "teldavo_beast_technique_hp", value, AttributeModifier.Operation.ADDITION));
                }
            }
        }
        AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            AttributeModifier existing = speed.m_22111_(BEAST_TECHNIQUE_SPEED_UUID);
            double value = Math.max(0.0, bonus.moveSpeed);
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1.0E-9) {
                if (existing != null) {
                    speed.m_22120_(BEAST_TECHNIQUE_SPEED_UUID);
                }
                if (value != 0.0) {
                    // MULTIPLY_TOTAL scales the final value. A 0.1 bonus on the base 0.29 speed
                    // gives about 0.319 when no other modifiers apply.
                    speed.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_SPEED_UUID, "teldavo_beast_technique_speed", value, AttributeModifier.Operation.MULTIPLY_TOTAL));
                }
            }
        }
    }

    @Override
    public Realm getRealm() {
        Realm[] realms = Realm.values();
        return realms[Mth.m_14045_(this.f_19804_.m_135370_(DATA_REALM_ORD), 0, realms.length - 1)];
    }

    @Override
    public SubStage getSubStage() {
        SubStage[] stages = SubStage.values();
        return stages[Mth.m_14045_(this.f_19804_.m_135370_(DATA_SUB_STAGE_ORD), 0, stages.length - 1)];
    }

    @Override
    public int getCurrentQi() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_CURRENT_QI));
    }

    @Override
    public int getMaxQi() {
        // Raw negative values floor to 0 before the InfernoWorld cap, so callers always see a
        // non-negative bound.
        return InfernoWorld.capacity(this, Math.max(0, this.f_19804_.m_135370_(DATA_MAX_QI)));
    }

    @Override
    public boolean tryConsumeQi(int amount) {
        // All or nothing. A non-positive amount succeeds with no change, and current 30 asked for
        // 50 returns false and leaves 30.
        if (amount <= 0) {
            return true;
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
        // Partial drain. Current 30 asked for 50 takes 30 and leaves 0, while a non-positive
        // amount takes nothing.
        if (amount <= 0) {
            return 0;
        }
        int current = this.getCurrentQi();
        int taken = Math.min(current, amount);
        this.f_19804_.m_135381_(DATA_CURRENT_QI, current - taken);
        return taken;
    }

    @Override
    public int restoreQi(int amount) {
        if (amount <= 0) {
            return 0;
        }
        int current = this.getCurrentQi();
        // The restore is limited to the headroom: maximum 100, current 90 and amount 25 restore
        // 10. If current already exceeds the maximum, the result is 0 and current is left
        // unchanged.
        int restored = Math.min(this.getMaxQi() - current, amount);
        if (restored <= 0) {
            return 0;
        }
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
        // Rebuilt on every call: the realm spell CSV is filtered by visibleSpells, then merged
        // with arts this beast has learned. knowsSpell pays this cost on each check.
        return BeastLearnedArts.union(this, NativeBeastHumanoidGoal.visibleSpells(this, csv.isEmpty() ? List.of() : List.of(csv.split(","))));
    }

    @Override
    public boolean knowsSpell(Spell spell) {
        return spell != null && this.getSpellIds().contains(spell.id());
    }

    @Override
    public List<String> getTechniqueIds() {
        String csv = this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
        // List.of returns an unmodifiable list, so callers must copy it before editing.
        return csv.isEmpty() ? List.of() : List.of(csv.split(","));
    }

    @Override
    public String getTechniqueId() {
        List<String> ids = this.getTechniqueIds();
        // The first listed technique stands in as the single id, or an empty string when none are
        // equipped.
        return ids.isEmpty() ? "" : ids.get(0);
    }

    public Technique.Bonus aggregatedBeastBonus() {
        String csv = this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
        if (!csv.equals(this.cachedTechniqueCsv)) {
            this.cachedTechniqueCsv = csv;
            List<Technique> techniques = new ArrayList<>();
            for (String id : this.getTechniqueIds()) {
                // Ids that Technique.byId cannot resolve are skipped rather than failing the
                // aggregation.
                Technique technique = Technique.byId(id);
                if (technique != null) techniques.add(technique);
            }
            this.cachedBeastBonus = TechniqueStackingRules.aggregate(techniques);
        }
        return this.cachedBeastBonus;
    }

    @Override
    public int getBodyDefense() {
        return BodyDefenseHelper.npcBodyDefense(this.getRealm(), this.aggregatedBeastBonus().defense);
    }

    @Override
    public int[] getEffectiveZhenyuanAttrs() {
        return BeastZhenyuanRules.effective(this, this.getZhenyuanAttrs(), this.beastLineage(), this.getRealm());
    }

    @Override
    public int beastAttackBonus() {
        // Negative aggregated attack reports as 0.
        return Math.max(0, this.aggregatedBeastBonus().attack);
    }

    @Override
    public float effectiveMaxHealth() {
        return m_21233_();
    }

    @Override
    public net.minecraft.network.chat.Component realmDisplayName() {
        return BeastProgressionRules.beastDisplayName(this.getRealm());
    }

    @Override
    public int[] getZhenyuanAttrs() {
        return BeastZhenyuanRules.parseCsv(this.f_19804_.m_135370_(DATA_ZHENYUAN_CSV));
    }

    @Override
    public long getNaturalQiRecoveryPerSecond() {
        return BeastQiRecoveryRules.perSecond(this);
    }

    public Vec3 reservedWildLanding() {
        return this.wanderGoal.reservedLanding();
    }

    public AABB reservedWildBody() {
        return this.wanderGoal.reservedBody();
    }

    public boolean canOpenCultivatorMenu() {
        // The menu needs m_6084_() true, no m_5448_() target, and the beast neither sleeping under
        // BeastCare nor restrained by the spell caster.
        return this.m_6084_() && this.m_5448_() == null && !BeastCare.sleeping(this) && !BeastSpellCaster.isRestrained(this);
    }

    @Override
    public @NotNull InteractionResult m_6071_(@NotNull Player player, @NotNull InteractionHand hand) {
        // Stacks accepted by m_6898_ go to the superclass handler before any menu check.
        if (this.m_6898_(player.m_21120_(hand))) {
            return super.m_6071_(player, hand);
        }
        if (!this.canOpenCultivatorMenu()) {
            return InteractionResult.PASS;
        }
        // Where f_46443_ is true the result is SUCCESS without opening anything. Only the
        // ServerPlayer branch opens the screen.
        if (this.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sp) {
            // The pact owner receives the ride hint as well as the menu.
            if (sp.m_20148_().equals(BeastPacts.owner(this))) {
                sp.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.teldavo_cultivation.qinglong.ride_hint"), false);
            }
            // The open-screen buffer carries this entity's m_19879_ id, the same id compared
            // against the opened menu just below.
            NetworkHooks.openScreen(sp, new SimpleMenuProvider((id, inventory, p) -> new WanderingCultivatorMenu(id, inventory, this), this.m_5446_()), (Consumer<FriendlyByteBuf>)(buf -> buf.m_130130_(this.m_19879_())));
            // The loot preview is sent only when the player's current menu is the one just opened
            // for this entity.
            if (sp.f_36096_ instanceof WanderingCultivatorMenu menu && menu.getEntityId() == this.m_19879_()) {
                BeastLootPreview.sendTo(this, sp, menu.f_38840_);
            }
        }
        return InteractionResult.m_19078_(false);
    }
}
