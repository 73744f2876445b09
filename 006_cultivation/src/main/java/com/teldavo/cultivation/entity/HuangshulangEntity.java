/*
 * Drives a cultivating beast mob whose realm, sub-stage, qi, zhenyuan attributes, spells and
 * techniques are kept in synced entity data, mirrored from its BeastCapability record. On spawn it
 * picks a starting realm. syncCultivationMirror then copies capability state into the synced
 * fields every 20 ticks and turns it into attribute modifiers, qi capacity and known spells or
 * techniques. Combat runs through a goal that calls tickCombat, which picks an attack track, deals
 * damage inside a fixed window and then starts a cooldown. Animation is a synced track id,
 * sequence and start time that setTrack rewrites together. Time stasis freezes the tick, and
 * accelerated ticks add batched recovery.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.BeastDaoBonuses;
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
import com.teldavo.cultivation.cultivation.beast.WeaselAnimations;
import com.teldavo.cultivation.cultivation.beast.WeaselPetition;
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
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;

/**
 * Qi, realm and animation state live in synced entity data rather than plain fields, so both sides
 * read the same values; only the server writes them, through setTrack and the cultivation methods.
 */
public final class HuangshulangEntity extends Animal implements BeastCombatant, BeastAnimationSource, TimeAccelerated {
    /**
     * The animation is described by three fields: track id, a sequence counter and the game time
     * the track started; elapsed time is always measured against the start time.
     */
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_TRACK = SynchedEntityData.m_135353_(HuangshulangEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_SEQUENCE = SynchedEntityData.m_135353_(HuangshulangEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> DATA_PRIMARY_START_GAME_TIME = SynchedEntityData.m_135353_(HuangshulangEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> DATA_REALM_ORD = SynchedEntityData.m_135353_(HuangshulangEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SUB_STAGE_ORD = SynchedEntityData.m_135353_(HuangshulangEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_CURRENT_QI = SynchedEntityData.m_135353_(HuangshulangEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_MAX_QI = SynchedEntityData.m_135353_(HuangshulangEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_GENDER_MALE = SynchedEntityData.m_135353_(HuangshulangEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<String> DATA_SPELL_IDS_CSV = SynchedEntityData.m_135353_(HuangshulangEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_TECHNIQUE_IDS_CSV = SynchedEntityData.m_135353_(HuangshulangEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_ZHENYUAN_CSV = SynchedEntityData.m_135353_(HuangshulangEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Each modifier UUID comes from a fixed string, so every call yields the same id and the
     * existing modifier can be found and replaced rather than stacked.
     */
    private static final UUID BEAST_TECHNIQUE_HP_UUID = UUID.nameUUIDFromBytes("teldavo.beast.technique.hp".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    private static final UUID BEAST_TECHNIQUE_SPEED_UUID = UUID.nameUUIDFromBytes("teldavo.beast.technique.speed".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    private static final UUID FOUNDATION_HP_UUID = UUID.nameUUIDFromBytes("teldavo.weasel.foundation.hp".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    private static final UUID FOUNDATION_ATTACK_UUID = UUID.nameUUIDFromBytes("teldavo.weasel.foundation.attack".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    /**
     * cachedTechniqueCsv holds the technique CSV that cachedBeastBonus was last aggregated from;
     * refreshKnowledge and aggregatedBeastBonus both rebuild the bonus when the synced CSV
     * differs.
     */
    private String cachedTechniqueCsv; private Technique.Bonus cachedBeastBonus = Technique.Bonus.NONE;
    /**
     * frozenAt is -1 while not frozen, otherwise the game time when stasis began;
     * pendingSubstitution is set at spawn and cleared through
     * clearPendingNaturalSpawnSubstitution.
     */
    private boolean initialized; private boolean pendingSubstitution; private long frozenAt = -1L;
    /**
     * attackTicks counts down the attack in progress (0 means none); cooldown counts down ticks
     * before a new attack may start.
     */
    private int attackTicks; private int cooldown;
    /**
     * Holds the UUIDs already damaged by the current attack, so each target takes at most one hit
     * per attack; endAttack and loading clear it.
     */
    private final java.util.Set<java.util.UUID> hits = new java.util.HashSet<>();

    public HuangshulangEntity(EntityType<? extends HuangshulangEntity> type, Level level) { super(type, level); this.m_274367_(1.0F); }
    public static AttributeSupplier.Builder createAttributes() { return Mob.m_21552_().m_22268_(Attributes.f_22276_, 24.0).m_22268_(Attributes.f_22281_, 5.0).m_22268_(Attributes.f_22279_, 0.32).m_22268_(Attributes.f_22277_, 32.0).m_22268_(Attributes.f_22278_, 0.10); }
    /**
     * Height depends on the synced track: track 11 gives 1.65, any other gives 0.85, at a constant
     * width of 0.65.
     */
    @Override public EntityDimensions m_6972_(Pose pose) { return EntityDimensions.m_20395_(0.65F, this.animationTrackNetworkId() == 11 ? 1.65F : 0.85F); }
    /**
     * Eye height is 0.82 of the current height, for example 0.85 × 0.82 ≈ 0.70, or about 1.35
     * while track 11 plays.
     */
    @Override protected float m_6431_(Pose pose, EntityDimensions size) { return size.f_20378_ * 0.82F; }
    /**
     * Because the dimension override reads the track, a synced change to the track or realm
     * re-runs m_6210_ on whichever side receives it.
     */
    @Override public void m_7350_(EntityDataAccessor<?> key) { super.m_7350_(key); if (key.equals(DATA_REALM_ORD) || key.equals(DATA_PRIMARY_TRACK)) this.m_6210_(); }

    /**
     * Defaults describe an uninitialized mortal: track 0, zero qi, max qi at Realm.MORTAL EARLY,
     * male, and empty spell, technique and zhenyuan CSVs until initializeRealm and
     * syncCultivationMirror fill them.
     */
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(DATA_PRIMARY_TRACK, 0); f_19804_.m_135372_(DATA_PRIMARY_SEQUENCE, 0); f_19804_.m_135372_(DATA_PRIMARY_START_GAME_TIME, 0L); f_19804_.m_135372_(DATA_REALM_ORD, 0); f_19804_.m_135372_(DATA_SUB_STAGE_ORD, 0); f_19804_.m_135372_(DATA_CURRENT_QI, 0); f_19804_.m_135372_(DATA_MAX_QI, Realm.MORTAL.maxQi(SubStage.EARLY)); f_19804_.m_135372_(DATA_GENDER_MALE, true); f_19804_.m_135372_(DATA_SPELL_IDS_CSV, ""); f_19804_.m_135372_(DATA_TECHNIQUE_IDS_CSV, ""); f_19804_.m_135372_(DATA_ZHENYUAN_CSV, ""); }
    /**
     * Goal order matters: the anonymous priority-1 goal claims MOVE and LOOK while a petition is
     * busy, or ready with no target, and stops navigation while busy. The priority-2 combat goal
     * runs while the target passes isValidThreat, asks for an update every tick and calls
     * tickCombat. On stop it halts navigation and ends any attack.
     */
    @Override protected void m_8099_() { f_21345_.m_25352_(-1, new NativeBeastHumanoidGoal(this)); f_21345_.m_25352_(0, new FloatGoal(this)); f_21345_.m_25352_(1, new Goal() { { this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); } public boolean m_8036_() { return WeaselPetition.busy(HuangshulangEntity.this) || HuangshulangEntity.this.m_5448_() == null && WeaselPetition.ready(HuangshulangEntity.this); } public void m_8037_() { if (WeaselPetition.busy(HuangshulangEntity.this)) HuangshulangEntity.this.m_21573_().m_26573_(); } }); f_21345_.m_25352_(2, new Goal() { { this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP)); } public boolean m_8036_() { return HuangshulangEntity.this.m_5448_() != null && HuangshulangEntity.this.isValidThreat(HuangshulangEntity.this.m_5448_()); } @Override public boolean m_183429_() { return true; } public void m_8037_() { HuangshulangEntity.this.tickCombat(); } public void m_8041_() { HuangshulangEntity.this.m_21573_().m_26573_(); HuangshulangEntity.this.endAttack(); } }); f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.65)); f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F)); f_21345_.m_25352_(7, new RandomLookAroundGoal(this)); f_21346_.m_25352_(1, new HurtByTargetGoal(this)); }
    @Override protected PathNavigation m_6037_(Level level) { return new ResidentGroundPathNavigation(this, level); }
    /**
     * Marks the spawn with NaturalSedimentation before the superclass runs, then rolls the gender
     * and whether this spawn reason allows substitution. A roll from 0 to 99 sets the realm: 0–54
     * (55 of 100) gives MORTAL, 55–99 gives QI_REFINING.
     */
    @Override public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        NaturalSedimentation.mark(this, reason);
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, data, tag); this.f_19804_.m_135381_(DATA_GENDER_MALE, this.f_19796_.m_188499_());
        this.pendingSubstitution = BeastRogueSubstitutionRules.isSubstitutableSpawn(reason); int roll = this.f_19796_.m_188503_(100); this.initializeRealm(roll < 55 ? Realm.MORTAL : Realm.QI_REFINING); return result;
    }
    /**
     * Server only, and only if the capability is present; otherwise initialized stays false and
     * every server tick retries with MORTAL. On success it promotes the capability realm, mirrors
     * it without natural recovery, enables petitions, then fills health and qi to their maxima.
     * The fill comes after the mirror so the new caps are used.
     */
    public void initializeRealm(Realm realm) {
        if (this.m_9236_().f_46443_) return;
        BeastCapability.get(this).ifPresent(data -> { data.promoteInnateRealm(realm); this.initialized = true; this.syncCultivationMirror(false); data.enableWeaselPetition(); this.m_21153_(this.m_21233_()); this.f_19804_.m_135381_(DATA_CURRENT_QI, this.getMaxQi()); });
    }
    @Override public boolean pendingNaturalSpawnSubstitution() { return this.pendingSubstitution; }
    @Override public void clearPendingNaturalSpawnSubstitution() { this.pendingSubstitution = false; }

    /**
     * All logic after the superclass call runs on the server only; human form ends any attack at
     * once.
     */
    @Override public void m_8119_() {
        super.m_8119_(); if (this.m_9236_().f_46443_) return;
        if (this.humanForm() && this.attackTicks > 0) this.endAttack();
        // While the entity is stopped, only the first stopped tick records frozenAt and every
        // stopped tick returns early, so counters, cooldowns and animation timeouts do not
        // advance.
        if (TimeStasisHandler.isEntityStopped(this)) { if (frozenAt < 0L) frozenAt = m_9236_().m_46467_(); return; }
        // Shift the animation start by the time spent frozen so playback resumes where it stopped.
        if (frozenAt >= 0L) { this.f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME, animationStartGameTime() + m_9236_().m_46467_() - frozenAt); frozenAt = -1L; }
        // Initializes lazily for entities that never went through spawn finalization, for example
        // those created by breeding.
        if (!initialized) this.initializeRealm(Realm.MORTAL);
        WeaselPetition.tickNative(this);
        if (cooldown > 0) cooldown--;
        // Every 5 ticks it tries a self-rescue spell; every 20 ticks (once per second) it mirrors
        // the capability with natural qi recovery enabled, which matches
        // BeastQiRecoveryRules.perSecond.
        if (f_19797_ % 5 == 0) BeastSpellCaster.trySelfRescue(this); if (f_19797_ % 20 == 0) this.syncCultivationMirror(true);
        // Returns to track 0 once a timed track has run its WeaselAnimations duration. Tracks 0–2,
        // 9 and 11 are never timed out here, and neither is any track while a petition is busy or
        // an attack is running. Example: track 6 started at time 1000 with duration 20 resets at
        // time 1020 or later.
        if (!WeaselPetition.busy(this) && attackTicks == 0 && animationTrackNetworkId() > 2 && animationTrackNetworkId() != 9 && animationTrackNetworkId() != 11 && m_9236_().m_46467_() - animationStartGameTime() >= WeaselAnimations.duration(animationTrackNetworkId())) this.setTrack(0);
    }

    /**
     * Any blocking state (human form, busy petition, stasis, restraint) halts navigation and skips
     * the tick without ending an attack already under way.
     */
    private void tickCombat() {
        if (this.humanForm() || WeaselPetition.busy(this) || TimeStasisHandler.isEntityStopped(this) || BeastSpellCaster.isRestrained(this)) { this.m_21573_().m_26573_(); return; }
        LivingEntity target = m_5448_(); if (!isValidThreat(target)) return;
        this.m_21563_().m_24960_(target, 30.0F, 30.0F);
        // With no attack running and no cooldown: at a distance between 2.2 and 8.0, on the ground
        // and with line of sight, it pushes toward the target. The push is the horizontal unit
        // direction × 0.65 plus 0.45 upward, with track 12 for 28 ticks. Within 2.2 it plays track
        // 5 for 19 ticks; otherwise it paths toward the target at 1.2. During an attack it stands
        // still and deals damage only when 7–13 ticks have passed since the track start, the
        // target is closer than 2.4 and visible, and hits.add accepts the target. When attackTicks
        // reaches 0, cooldown becomes 24. Example: a 28-tick attack followed by 24 ticks of
        // cooldown gives a new attack at most every 52 ticks.
        if (attackTicks == 0) { if (cooldown > 0) return; double distance = m_20270_(target); if (distance > 2.2 && distance < 8.0 && m_20096_() && m_142582_(target)) { Vec3 delta = target.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_(); this.m_20256_(delta.m_82490_(0.65).m_82520_(0.0, 0.45, 0.0)); this.setTrack(12); attackTicks = 28; } else if (distance <= 2.2) { this.setTrack(5); attackTicks = 19; } else this.m_21573_().m_5624_(target, 1.2); } else { this.m_21573_().m_26573_(); int elapsed = (int) (m_9236_().m_46467_() - animationStartGameTime()); if (elapsed >= 7 && elapsed <= 13 && m_20270_(target) < 2.4 && m_142582_(target) && hits.add(target.m_20148_())) target.m_6469_(BeastStrikeKinds.mobStrike(this, false), BeastPlayerAttackRules.attackDamage(this, 1.0F)); if (--attackTicks == 0) { cooldown = 24; this.endAttack(); } }
    }
    /**
     * Resets attack state and clears the m_20242_ flag; the track returns to 0 only while m_6084_
     * holds, so a track set when dying is kept.
     */
    private void endAttack() { attackTicks = 0; hits.clear(); m_20242_(false); if (m_6084_()) setTrack(0); }
    /**
     * Server-only writer of all three animation fields; bumping the sequence makes each call
     * visible even when the same track id is set twice, and the start time resets elapsed-time
     * checks to zero.
     */
    public void setTrack(int track) { if (this.m_9236_().f_46443_) return; f_19804_.m_135381_(DATA_PRIMARY_TRACK, track); f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE, animationSequence() + 1); f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME, m_9236_().m_46467_()); }
    @Override public void playSpellAnimation(Spell spell) { setTrack(spell == Spell.WEASEL_PETITION ? 11 : 6); }
    @Override public boolean isCastingPostureBlocked() { return attackTicks > 0 || BeastSpellCaster.isRestrained(this); }
    public boolean isMovementLocked() { return attackTicks > 0; }
    /**
     * Rejects null, itself, non-living targets, allies, players for whom m_7500_ or m_5833_ holds,
     * and anything BeastPlayerAttackRules does not mark hostile to this caster.
     */
    @Override public boolean isValidThreat(LivingEntity target) { return target != null && target != this && target.m_6084_() && !this.m_7307_(target) && !(target instanceof Player p && (p.m_7500_() || p.m_5833_())) && BeastPlayerAttackRules.hostileToCaster(this, target); }
    /**
     * A shielded hit from a valid threat records the attacker through m_6703_ and m_6710_ so the
     * combat goal can engage it.
     */
    @Override public void notifyShieldedHit(Entity attacker) { if (attacker instanceof LivingEntity target && isValidThreat(target)) { m_6703_(target); m_6710_(target); } }
    /**
     * On death it drops any running attack without calling endAttack and sets track 9, which
     * m_6153_ waits out.
     */
    @Override public void m_6667_(DamageSource source) { super.m_6667_(source); if (m_21224_()) { attackTicks = 0; m_20242_(false); setTrack(9); } }
    /**
     * The death counter rises each call, and the server removes the entity as KILLED once it
     * reaches the duration of track 9.
     */
    @Override protected void m_6153_() { if (++f_20919_ >= WeaselAnimations.duration(9) && !m_9236_().f_46443_) m_142687_(RemovalReason.KILLED); }
    @Override public AnimationState animationStateForNetworkId(int trackId) { return null; }
    @Override public int animationTrackNetworkId() { return f_19804_.m_135370_(DATA_PRIMARY_TRACK); }
    public int animationSequence() { return f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE); }
    @Override public long animationStartGameTime() { return f_19804_.m_135370_(DATA_PRIMARY_START_GAME_TIME); }
    @Override public Entity animationOwner() { return this; }
    /**
     * Drops BeastSpellCaster state keyed by this UUID when the server removes the entity.
     */
    @Override public void onRemovedFromWorld() { super.onRemovedFromWorld(); if (!m_9236_().f_46443_) BeastSpellCaster.forget(m_20148_()); }
    @Override public boolean m_6898_(ItemStack stack) { return stack.m_150930_(Items.f_42581_); }
    /**
     * Breeding yields a fresh entity of the same registered type; its realm comes from lazy
     * initialization in the tick.
     */
    @Override public AgeableMob m_142606_(ServerLevel level, AgeableMob mate) { return ModEntities.HUANGSHULANG.get().m_20615_(level); }
    @Override public BeastLineage beastLineage() { return BeastLineage.HUANGSHULANG; }
    @Override public LivingEntity asEntity() { return this; }
    /**
     * Progress inside the current realm is accumulated qi minus that realm's floor, clamped at 0.
     * Realm ordinals 0 and 1 use weaselFloor; higher realms use the realm's advance cost. Example:
     * accumulated 150 with floor 100 gives 50.
     */
    public long currentCultivation() { return BeastCapability.get(this).map(d -> Math.max(0L, d.getQiAccumulated() - (d.getRealm().ordinal() <= 1 ? d.weaselFloor() : BeastProgressionRules.advanceCost(d.getRealm())))).orElse(0L); }
    /**
     * Span of the current realm, at least 1 so callers can divide by it. The lower two realms use
     * ceiling minus floor, for example 300 − 100 = 200; higher realms use the gap between the next
     * realm's advance cost and this realm's.
     */
    public long maxCultivation() { return BeastCapability.get(this).map(d -> d.getRealm().ordinal() <= 1 ? Math.max(1L, d.weaselCeiling() - d.weaselFloor()) : Math.max(1L, BeastProgressionRules.advanceCost(BeastProgressionRules.nextBeastRealm(d.getRealm())) - BeastProgressionRules.advanceCost(d.getRealm()))).orElse(1L); }
    @Override public long currentQi() { return getCurrentQi(); } @Override public long maxQi() { return getMaxQi(); }
    @Override public int getLooseImmortalTribulations() { return 0; }
    @Override public List<String> getEquippedTechniqueIds() { return getTechniqueIds(); }
    @Override public Technique.Bonus getAggregatedTechniqueBonus() { return aggregatedBeastBonus(); }
    @Override public Component getCultivatorName() { return m_7755_(); }
    /**
     * Saves the synced cultivation fields under Weasel* keys, plus the effective max qi and max
     * health under their own keys.
     */
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("BeastEffectiveMaxQi303", getMaxQi()); tag.m_128350_("BeastEffectiveMaxHealth303", m_21233_()); tag.m_128379_("WeaselInitialized", initialized); tag.m_128379_("WeaselMale", isGenderMale()); tag.m_128405_("WeaselQi", getCurrentQi()); tag.m_128405_("WeaselRealm", getRealm().ordinal()); tag.m_128405_("WeaselStage", getSubStage().ordinal()); tag.m_128359_("WeaselZhenyuan", f_19804_.m_135370_(DATA_ZHENYUAN_CSV)); }
    /**
     * Loading discards any attack in progress, clamps realm and stage ordinals into enum range and
     * negative qi to 0, then recomputes max qi from the loaded zhenyuan. restoreNativeVitals runs
     * last, so it sees the rebuilt caps.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); initialized = tag.m_128471_("WeaselInitialized"); m_20242_(false); attackTicks = 0; hits.clear(); f_19804_.m_135381_(DATA_GENDER_MALE, tag.m_128471_("WeaselMale")); f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, tag.m_128451_("WeaselQi"))); f_19804_.m_135381_(DATA_REALM_ORD, Mth.m_14045_(tag.m_128451_("WeaselRealm"), 0, Realm.values().length - 1)); f_19804_.m_135381_(DATA_SUB_STAGE_ORD, Mth.m_14045_(tag.m_128451_("WeaselStage"), 0, SubStage.values().length - 1)); f_19804_.m_135381_(DATA_ZHENYUAN_CSV, tag.m_128461_("WeaselZhenyuan")); f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(this.getEffectiveZhenyuanAttrs())); this.restoreNativeVitals(tag); }

    /**
     * Mirrors the capability into synced data and attributes; naturalRecovery is true only from
     * the once-per-second tick, so other callers never add recovery.
     */
    public void syncCultivationMirror(boolean naturalRecovery) {
        BeastCapability.get(this).ifPresent(data -> {
            Realm realm = data.getRealm();
            // QI_REFINING maps layers three to a sub-stage, capped at index 3: layers 1–3 give 0,
            // 4–6 give 1, and 10 and above give 3. Other realms derive the stage from accumulated
            // qi.
            SubStage stage = realm == Realm.QI_REFINING ? SubStage.values()[Math.min(3, (data.weaselLayer() - 1) / 3)] : BeastProgressionRules.subStageFor(realm, data.getQiAccumulated());
            // realmChanged and changed are computed before the new ordinals are written, comparing
            // against the previously synced values.
            Realm previousR = getRealm(); SubStage previousS = getSubStage(); boolean realmChanged = realm.ordinal() != this.f_19804_.m_135370_(DATA_REALM_ORD); boolean changed = realmChanged || stage != previousS; this.f_19804_.m_135381_(DATA_REALM_ORD, realm.ordinal()); this.f_19804_.m_135381_(DATA_SUB_STAGE_ORD, stage.ordinal());
            // A non-mortal beast whose zhenyuan sums to 0 gets a fresh initial roll. Otherwise a
            // realm or stage change carries the old attributes through a transition; unchanged
            // attributes stay as they are.
            int[] attrs = this.getZhenyuanAttrs(); if (realm != Realm.MORTAL && BeastZhenyuanRules.sum(attrs) == 0) { attrs = BeastZhenyuanRules.initial(realm, stage, this.m_217043_()); this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(attrs)); } else if (changed) { attrs = BeastZhenyuanRules.transition(attrs, previousR, previousS, realm, stage, this.m_217043_()); this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(attrs)); }
            // Effects and max qi use the effective attributes, which include lineage rules and the
            // foundation bonus, not the raw stored ones.
            attrs = this.getEffectiveZhenyuanAttrs(); BeastZhenyuanEffects.apply(this, attrs);
            this.applyFoundationMultiplier(Attributes.f_22276_, FOUNDATION_HP_UUID, BeastDaoBonuses.health(data.weaselFoundation().ordinal(), false));
            this.applyFoundationMultiplier(Attributes.f_22281_, FOUNDATION_ATTACK_UUID, BeastDaoBonuses.damage(data.weaselFoundation().ordinal(), false, null));
            // A realm change heals a living beast to its new max health; both caps are already
            // updated at this point, so the fill uses the new values.
            if (realmChanged && this.m_6084_() && !this.m_21224_()) this.m_21153_(this.m_21233_());
            // A realm change refills qi to the new cap. Otherwise natural recovery adds perSecond
            // unless suppressed, and the result is clamped to 0 through cap. Example: cap 200, qi
            // 190, recovery 15 gives 200. Spells and techniques are refreshed last for the current
            // realm.
            this.f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(attrs)); int cap = getMaxQi(); int qi = this.f_19804_.m_135370_(DATA_CURRENT_QI); if (realmChanged) qi = cap; else if (naturalRecovery && !BeastQiRecoveryRules.suppressed(this)) qi = (int) Math.min(cap, qi + BeastQiRecoveryRules.perSecond(this)); this.f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, Math.min(cap, qi))); this.refreshKnowledge(realm);
        });
    }
    /**
     * Skips client levels, non-positive counts, dead or removed entities and stopped entities.
     */
    @Override public void advanceAcceleratedTicks(int extraTicks) {
        if (!(this.m_9236_() instanceof ServerLevel) || extraTicks <= 0 || !this.m_6084_() || this.m_213877_() || TimeStasisHandler.isEntityStopped(this)) return;
        // Extra ticks are capped at 99 per call before being passed to the capability's
        // accelerated progress.
        int bounded = Math.min(99, extraTicks);
        TimeAccelerated progress = BeastCultivationHandler.acceleratedProgress(this);
        if (progress != null) progress.advanceAcceleratedTicks(bounded);
        // The mirror sync and batched qi recovery happen only on ticks where the tick count is a
        // multiple of 20. On those ticks recovery is perSecond × bounded, saturating at
        // Long.MAX_VALUE and then at Integer.MAX_VALUE; restoreQi still caps it. Example: 5 per
        // second with 250 extra ticks gives 5 × 99 = 495.
        if (this.f_19797_ % 20 != 0) return;
        this.syncCultivationMirror(false);
        if (BeastQiRecoveryRules.suppressed(this)) return;
        long recovery = BeastQiRecoveryRules.perSecond(this); long total = recovery > Long.MAX_VALUE / bounded ? Long.MAX_VALUE : recovery * bounded; this.restoreQi((int) Math.min(Integer.MAX_VALUE, total));
    }
    /**
     * Synced CSVs are written only when the text differs. Techniques are chosen with the UUID's
     * least significant bits, which stay the same for this entity. Modifiers are reapplied only
     * when the technique CSV differs from the cached one.
     */
    private void refreshKnowledge(Realm realm) { String spellCsv = String.join(",", BeastKnowledgeRules.spellIdsFor(beastLineage(), realm)); if (!spellCsv.equals(f_19804_.m_135370_(DATA_SPELL_IDS_CSV))) f_19804_.m_135381_(DATA_SPELL_IDS_CSV, spellCsv); List<Technique> techniques = BeastKnowledgeRules.techniquesFor(realm, this.m_20148_().getLeastSignificantBits(), beastLineage()); List<String> ids = new java.util.ArrayList<>(); for (Technique technique : techniques) ids.add(technique.id()); String csv = String.join(",", ids); if (!csv.equals(f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV))) f_19804_.m_135381_(DATA_TECHNIQUE_IDS_CSV, csv); if (!csv.equals(cachedTechniqueCsv)) { cachedTechniqueCsv = csv; cachedBeastBonus = TechniqueStackingRules.aggregate(techniques); this.applyBeastTechniqueModifiers(cachedBeastBonus); } }
    /**
     * Negative HP or speed bonuses clamp to 0. A modifier is replaced only when its amount differs
     * by at least 1E-9, and a desired value of 0 just removes it. HP is added flat; speed
     * multiplies the total.
     */
    private void applyBeastTechniqueModifiers(Technique.Bonus bonus) {
        AttributeInstance health = m_21051_(Attributes.f_22276_);
        if (health != null) {
            AttributeModifier current = health.m_22111_(BEAST_TECHNIQUE_HP_UUID); double desired = Math.max(0, bonus.maxHp);
            if (current == null || Math.abs(current.m_22218_() - desired) >= 1E-9) {
                if (current != null) health.m_22120_(BEAST_TECHNIQUE_HP_UUID); if (desired != 0.0) health.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_HP_UUID, "teldavo_beast_technique_hp", desired, AttributeModifier.Operation.ADDITION));
            }
        }
        AttributeInstance speed = m_21051_(Attributes.f_22279_);
        if (speed != null) {
            AttributeModifier current = speed.m_22111_(BEAST_TECHNIQUE_SPEED_UUID); double desired = Math.max(0.0, bonus.moveSpeed);
            if (current == null || Math.abs(current.m_22218_() - desired) >= 1E-9) {
                if (current != null) speed.m_22120_(BEAST_TECHNIQUE_SPEED_UUID); if (desired != 0.0) speed.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_SPEED_UUID, "teldavo_beast_technique_speed", desired, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
    }

    /**
     * Out-of-range synced ordinals clamp to the first or last enum value instead of throwing.
     */
    @Override public Realm getRealm() { Realm[] values = Realm.values(); return values[Mth.m_14045_(this.f_19804_.m_135370_(DATA_REALM_ORD), 0, values.length - 1)]; }
    @Override public SubStage getSubStage() { SubStage[] values = SubStage.values(); return values[Mth.m_14045_(this.f_19804_.m_135370_(DATA_SUB_STAGE_ORD), 0, values.length - 1)]; }
    /**
     * The synced max qi is clamped at 0 and then passed through InfernoWorld.capacity, so callers
     * see the adjusted cap rather than the stored one.
     */
    @Override public int getCurrentQi() { return Math.max(0, this.f_19804_.m_135370_(DATA_CURRENT_QI)); } @Override public int getMaxQi() { return InfernoWorld.capacity(this, Math.max(0, this.f_19804_.m_135370_(DATA_MAX_QI))); }
    /**
     * All or nothing: an amount of 0 or less succeeds without change, and a shortfall changes
     * nothing and returns false.
     */
    @Override public boolean tryConsumeQi(int amount) { if (amount <= 0) return true; int current = getCurrentQi(); if (current < amount) return false; this.f_19804_.m_135381_(DATA_CURRENT_QI, current - amount); return true; }
    /**
     * Partial drain: with 30 qi, draining 50 removes 30 and returns 30.
     */
    @Override public int drainQi(int amount) { if (amount <= 0) return 0; int current = getCurrentQi(); int drained = Math.min(current, amount); this.f_19804_.m_135381_(DATA_CURRENT_QI, current - drained); return drained; }
    /**
     * Fills only up to the cap: max 100, current 90, amount 30 restores 10. When current already
     * meets or exceeds the cap, nothing changes and 0 is returned.
     */
    @Override public int restoreQi(int amount) { if (amount <= 0) return 0; int current = getCurrentQi(); int restored = Math.min(getMaxQi() - current, amount); if (restored <= 0) return 0; this.f_19804_.m_135381_(DATA_CURRENT_QI, current + restored); return restored; }
    @Override public boolean isGenderMale() { return this.f_19804_.m_135370_(DATA_GENDER_MALE); }
    /**
     * An empty CSV maps to an empty list, because splitting "" would give one empty id. Innate
     * spells are filtered by the humanoid goal's visibility and then joined with learned arts.
     */
    @Override public List<String> getSpellIds() { String csv = this.f_19804_.m_135370_(DATA_SPELL_IDS_CSV); return BeastLearnedArts.union(this, NativeBeastHumanoidGoal.visibleSpells(this, csv.isEmpty() ? List.of() : List.of(csv.split(",")))); }
    @Override public boolean knowsSpell(Spell spell) { return spell != null && this.getSpellIds().contains(spell.id()); }
    @Override public List<String> getTechniqueIds() { String csv = this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV); return csv.isEmpty() ? List.of() : List.of(csv.split(",")); }
    @Override public String getTechniqueId() { List<String> ids = getTechniqueIds(); return ids.isEmpty() ? "" : ids.get(0); }
    /**
     * Rebuilds from the synced CSV when it differs from the cache, skipping ids that
     * Technique.byId does not resolve. The client can therefore compute the bonus from synced data
     * alone.
     */
    public Technique.Bonus aggregatedBeastBonus() { String csv = this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV); if (!csv.equals(cachedTechniqueCsv)) { cachedTechniqueCsv = csv; var result = new java.util.ArrayList<Technique>(); for (String id : getTechniqueIds()) { Technique technique = Technique.byId(id); if (technique != null) result.add(technique); } cachedBeastBonus = TechniqueStackingRules.aggregate(result); } return cachedBeastBonus; }
    /**
     * Body defense combines the realm-and-technique value from BodyDefenseHelper with a foundation
     * protection bonus; without a capability the foundation ordinal defaults to 0.
     */
    @Override public int getBodyDefense() { int route = BeastCapability.get(this).map(d -> d.weaselFoundation().ordinal()).orElse(0); return BodyDefenseHelper.npcBodyDefense(this.getRealm(), this.aggregatedBeastBonus().defense) + BeastDaoBonuses.protection(route); }
    /**
     * Adds the same foundation bonus to every slot, for example [3, 5, 0] with bonus 2 gives [5,
     * 7, 2]; with no capability the bonus is 0.
     */
    @Override public int[] getEffectiveZhenyuanAttrs() { int[] attrs = BeastZhenyuanRules.effective(this, this.getZhenyuanAttrs(), this.beastLineage(), this.getRealm()); int bonus = BeastCapability.get(this).map(d -> BeastDaoBonuses.attributeBonus(d.weaselFoundation().ordinal())).orElse(0); for (int i = 0; i < attrs.length; i++) attrs[i] += bonus; return attrs; }
    /**
     * The modifier amount is multiplier − 1, for example 1.25 gives 0.25 and 1.0 gives no
     * modifier. Max health uses MULTIPLY_BASE, others MULTIPLY_TOTAL. An existing modifier with
     * the same amount and operation is left alone; otherwise it is removed and re-added.
     */
    private void applyFoundationMultiplier(net.minecraft.world.entity.ai.attributes.Attribute attr, UUID id, double multiplier) { var instance = m_21051_(attr); if (instance == null) return; var existing = instance.m_22111_(id); double desired = multiplier - 1.0; var operation = attr == Attributes.f_22276_ ? AttributeModifier.Operation.MULTIPLY_BASE : AttributeModifier.Operation.MULTIPLY_TOTAL; if (existing != null && Math.abs(existing.m_22218_() - desired) < 1E-9 && existing.m_22217_() == operation) return; if (existing != null) instance.m_22120_(id); if (desired != 0.0) instance.m_22125_(new AttributeModifier(id, "teldavo_weasel_foundation", desired, operation)); }
    @Override public int beastAttackBonus() { return Math.max(0, this.aggregatedBeastBonus().attack); }
    @Override public float effectiveMaxHealth() { return this.m_21233_(); }
    @Override public Component realmDisplayName() { return BeastProgressionRules.beastDisplayName(this.getRealm()); }
    @Override public int[] getZhenyuanAttrs() { return BeastZhenyuanRules.parseCsv(this.f_19804_.m_135370_(DATA_ZHENYUAN_CSV)); }
    @Override public long getNaturalQiRecoveryPerSecond() { return BeastQiRecoveryRules.perSecond(this); }

    @Override @NotNull public InteractionResult m_6071_(@NotNull Player player, @NotNull InteractionHand hand) {
        // Breeding items keep the vanilla animal interaction; otherwise an idle beast opens its menu.
        if (m_6898_(player.m_21120_(hand))) return super.m_6071_(player, hand);
        // A dead beast, one mid-attack or one with a target passes the interaction through; the
        // client reports success without opening anything.
        if (!m_6084_() || isMovementLocked() || m_5448_() != null) return InteractionResult.PASS;
        if (this.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            // The server opens the menu with this entity's network id written into the buffer. The
            // loot preview is sent only if the player's open container is that same menu, using
            // its container id.
            NetworkHooks.openScreen(sp, new SimpleMenuProvider((id, inv, p) -> new WanderingCultivatorMenu(id, inv, this), m_5446_()), buf -> buf.m_130130_(this.m_19879_()));
            if (sp.f_36096_ instanceof WanderingCultivatorMenu menu && menu.getEntityId() == this.m_19879_()) BeastLootPreview.sendTo(this, sp, menu.f_38840_);
        }
        return InteractionResult.m_19078_(false);
    }
}
