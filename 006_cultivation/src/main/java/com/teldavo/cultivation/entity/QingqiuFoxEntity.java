/*
 * A cultivating fox beast whose realm, sub-stage, qi, zhenyuan attributes, gender, and known spell
 * and technique ids are kept in entity data entries, while BeastCapability holds the realm data
 * those entries mirror. syncCultivationMirror copies the capability realm into the entries every
 * 20 counts of f_19797_, on initialization and during accelerated ticks, then rebuilds zhenyuan,
 * qi capacity and knowledge from it. Combat runs through an inner goal that calls tickCombat,
 * which picks a bite, tail sweep or pounce and drives it with beginAttack, settleAttack and
 * endAttack. Each attack plays through one animation track, whose id, sequence and start time
 * setTrack writes together.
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
import com.teldavo.cultivation.cultivation.beast.BeastRogueSubstitutionRules;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanEffects;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.beast.QingqiuBodySize;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxAnimations;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.beast.QingqiuTailState;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueStackingRules;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.event.BeastCultivationHandler;
import com.teldavo.cultivation.event.QingqiuBloodlineHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.TimeAccelerated;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
import net.minecraft.world.entity.MoverType;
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

public final class QingqiuFoxEntity extends Animal implements BeastCombatant, BeastAnimationSource, TimeAccelerated {
    /**
     * Animation trio: the track id, a sequence counter and the game time the track began. setTrack
     * writes all three together, and both the idle reset in m_8119_ and settleAttack measure
     * elapsed time from the start entry.
     */
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_TRACK =
            SynchedEntityData.m_135353_(QingqiuFoxEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_SEQUENCE =
            SynchedEntityData.m_135353_(QingqiuFoxEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> DATA_PRIMARY_START_GAME_TIME =
            SynchedEntityData.m_135353_(QingqiuFoxEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Realm and sub-stage are held as ordinals and read back through clamped lookups, so an
     * out-of-range stored value maps to the first or last constant instead of failing.
     */
    private static final EntityDataAccessor<Integer> DATA_REALM_ORD =
            SynchedEntityData.m_135353_(QingqiuFoxEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SUB_STAGE_ORD =
            SynchedEntityData.m_135353_(QingqiuFoxEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Current qi is bounded against getMaxQi. The max entry holds the raw capacity, which getMaxQi
     * then passes through InfernoWorld.capacity.
     */
    private static final EntityDataAccessor<Integer> DATA_CURRENT_QI =
            SynchedEntityData.m_135353_(QingqiuFoxEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_MAX_QI =
            SynchedEntityData.m_135353_(QingqiuFoxEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_GENDER_MALE =
            SynchedEntityData.m_135353_(QingqiuFoxEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Comma-joined id lists. An empty string means no ids, and readers split on commas only when
     * the string is non-empty.
     */
    private static final EntityDataAccessor<String> DATA_SPELL_IDS_CSV =
            SynchedEntityData.m_135353_(QingqiuFoxEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_TECHNIQUE_IDS_CSV =
            SynchedEntityData.m_135353_(QingqiuFoxEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Zhenyuan attribute values as CSV, parsed by BeastZhenyuanRules.parseCsv. It is saved and
     * loaded under the FoxZhenyuan key.
     */
    private static final EntityDataAccessor<String> DATA_ZHENYUAN_CSV =
            SynchedEntityData.m_135353_(QingqiuFoxEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Name-based UUIDs give the same id on every load, so applyBeastTechniqueModifiers can find
     * and replace its own modifier instead of stacking new ones.
     */
    private static final UUID BEAST_TECHNIQUE_HP_UUID =
            UUID.nameUUIDFromBytes("teldavo.beast.technique.hp".getBytes(StandardCharsets.UTF_8));
    private static final UUID BEAST_TECHNIQUE_SPEED_UUID =
            UUID.nameUUIDFromBytes("teldavo.beast.technique.speed".getBytes(StandardCharsets.UTF_8));

    /**
     * Cache key for cachedBeastBonus, shared by refreshKnowledge and aggregatedBeastBonus. It
     * starts null, so the first comparison against any CSV string misses and fills the cache.
     */
    private String cachedTechniqueCsv;
    private Technique.Bonus cachedBeastBonus = Technique.Bonus.NONE;

    /**
     * Set once initializeRealm reaches the capability and saved as FoxInitialized. While it is
     * false, m_8119_ calls initializeRealm(MORTAL) on every pass.
     */
    private boolean initialized;
    private boolean pendingSubstitution;
    /**
     * Game time at which stasis began, or -1 when not frozen. m_8119_ uses it to push the
     * animation start forward by the frozen span.
     */
    private long frozenAt = -1;
    /**
     * Zero means no attack is running. beginAttack sets it to 1 and each settleAttack call
     * post-increments it, so the first settle sees elapsed 0.
     */
    private int attackTicks;
    private int cooldown;
    /**
     * Horizontal unit direction toward the target, taken at attack start. For a pounce it is
     * shortened so the leap covers the distance.
     */
    private Vec3 heading = Vec3.f_82478_;
    /**
     * Y position at attack start. The pounce arc heights are measured from it.
     */
    private double launchY;
    /**
     * UUIDs already struck during the current attack. This limits each victim to one hit across
     * the multi-tick contact window.
     */
    private final Set<UUID> hits = new HashSet<>();

    public QingqiuFoxEntity(EntityType<? extends QingqiuFoxEntity> type, Level level) {
        super(type, level);
        m_274367_(1.0F);
    }

    /**
     * Base attribute values. f_22276_ and f_22279_ also receive the technique modifiers from
     * applyBeastTechniqueModifiers.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 24.0)
                .m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22279_, 0.32)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22278_, 0.10);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Width and height follow the tail count reported by QingqiuFoxRules, so the bounding box
        // grows as the fox gains tails.
        int tails = QingqiuFoxRules.tails(this);
        return EntityDimensions.m_20395_(QingqiuBodySize.width(tails), QingqiuBodySize.height(tails));
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions size) {
        // Eye height is 82% of f_20378_ of the current dimensions.
        return size.f_20378_ * 0.82F;
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Of all the entries, only a realm change triggers m_6210_. Tail count, and with it the
        // size from m_6972_, can follow the realm, as scaleNativeQi computes tails from
        // getRealm().
        if (key.equals(DATA_REALM_ORD)) m_6210_();
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults before any spawn or load: mortal early-stage qi capacity, zero current qi,
        // male, track 0, and empty id and zhenyuan lists.
        f_19804_.m_135372_(DATA_PRIMARY_TRACK, 0);
        f_19804_.m_135372_(DATA_PRIMARY_SEQUENCE, 0);
        f_19804_.m_135372_(DATA_PRIMARY_START_GAME_TIME, 0L);
        f_19804_.m_135372_(DATA_REALM_ORD, 0);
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
        // Priority -1 places NativeBeastHumanoidGoal ahead of every other movement goal here.
        f_21345_.m_25352_(-1, new NativeBeastHumanoidGoal(this));
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Combat goal holding the MOVE, LOOK and JUMP flags, so lower-priority strolling and
        // looking cannot run while it is active.
        f_21345_.m_25352_(2, new Goal() {
            {
                m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
            }

            @Override
            public boolean m_8036_() {
                // The goal can start only while a target is set and still passes isValidThreat.
                return QingqiuFoxEntity.this.m_5448_() != null && QingqiuFoxEntity.this.isValidThreat(QingqiuFoxEntity.this.m_5448_());
            }

            @Override
            public boolean m_183429_() {
                return true;
            }

            @Override
            public void m_8037_() {
                QingqiuFoxEntity.this.tickCombat();
            }

            @Override
            public void m_8041_() {
                // When the goal stops, navigation is halted and any running attack is ended.
                // Without this, a pounce interrupted mid-leap would keep m_20242_ set.
                QingqiuFoxEntity.this.m_21573_().m_26573_();
                QingqiuFoxEntity.this.endAttack();
            }
        });
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.65));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        return new ResidentGroundPathNavigation(this, level);
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  SpawnGroupData data, CompoundTag tag) {
        // The spawn is marked through NaturalSedimentation before the superclass handles the spawn
        // data.
        NaturalSedimentation.mark(this, reason);
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, data, tag);
        f_19804_.m_135381_(DATA_GENDER_MALE, f_19796_.m_188499_());
        // Only spawn reasons that BeastRogueSubstitutionRules accepts leave the substitution flag
        // set. The flag is read and cleared through the two methods below.
        pendingSubstitution = BeastRogueSubstitutionRules.isSubstitutableSpawn(reason);
        // Roll below 40 gives MORTAL, 40–74 QI_REFINING, 75–90 FOUNDATION_BUILDING, and 91 or more
        // GOLDEN_CORE. For example, roll 80 gives FOUNDATION_BUILDING.
        int roll = f_19796_.m_188503_(100);
        initializeRealm(roll < 40 ? Realm.MORTAL : roll < 75 ? Realm.QI_REFINING
                : roll < 91 ? Realm.FOUNDATION_BUILDING : Realm.GOLDEN_CORE);
        return result;
    }

    /**
     * Runs only when m_9236_().f_46443_ is false, and only if the capability is present; otherwise
     * initialized stays false and m_8119_ retries. The order matters: the mirror is synced first
     * so the bloodline, health and qi fills see the new realm's maxima, then health and current qi
     * are topped up to those maxima.
     */
    public void initializeRealm(Realm realm) {
        if (m_9236_().f_46443_) return;
        BeastCapability.get(this).ifPresent(data -> {
            data.promoteInnateRealm(realm);
            initialized = true;
            syncCultivationMirror(false);
            QingqiuBloodlineHandler.apply(this);
            m_21153_(m_21233_());
            f_19804_.m_135381_(DATA_CURRENT_QI, getMaxQi());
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
    public void m_8119_() {
        super.m_8119_();
        // The rest of this method runs only when f_46443_ is false.
        if (m_9236_().f_46443_) return;

        // A fox in human form cannot keep a beast attack running, so any active attack is
        // cancelled.
        if (humanForm() && attackTicks > 0) endAttack();
        // While stopped, only the first frozen call records frozenAt. Every later step is skipped,
        // including cooldown countdown and qi recovery.
        if (TimeStasisHandler.isEntityStopped(this)) {
            if (frozenAt < 0) frozenAt = m_9236_().m_46467_();
            return;
        }
        // Example: a track started at 1000, froze at 1100 and resumes at 1160. The start becomes
        // 1000 + 1160 − 1100 = 1060, so 100 ticks still count as elapsed, as before the freeze.
        if (frozenAt >= 0) {
            // Shift the animation start so time spent frozen doesn't count.
            f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME,
                    animationStartGameTime() + m_9236_().m_46467_() - frozenAt);
            frozenAt = -1;
        }

        if (!initialized) initializeRealm(Realm.MORTAL);
        if (cooldown > 0) cooldown--;
        // Self-rescue is attempted on every 5th count of f_19797_.
        if ((f_19797_ % 5) == 0) BeastSpellCaster.trySelfRescue(this);
        // Every 20th count syncs with recovery enabled, so BeastQiRecoveryRules.perSecond is
        // applied once per 20 counts.
        if ((f_19797_ % 20) == 0) syncCultivationMirror(true);

        // Return to idle once a one-shot animation (other than death) has played out.
        if (!QingqiuDivineArts.busy(this) && attackTicks == 0 && animationTrackNetworkId() > 2
                && animationTrackNetworkId() != 7
                && m_9236_().m_46467_() - animationStartGameTime() >= QingqiuFoxAnimations.duration(QingqiuFoxRules.tails(this), animationTrackNetworkId())) {
            // Tracks 0–2 are never reset here. For example, track 3 started at 500 with a duration
            // of 20 returns to track 0 on the first pass at time 520 or later.
            setTrack(0);
        }
    }

    /**
     * The guards are checked in a fixed order: human form, divine arts, stasis, restraint, then
     * target validity. Only after these can an attack be settled or a new one chosen.
     */
    private void tickCombat() {
        if (humanForm()) {
            endAttack();
            return;
        }
        if (QingqiuDivineArts.busy(this)) {
            m_21573_().m_26573_();
            return;
        }
        if (TimeStasisHandler.isEntityStopped(this)) return;

        if (BeastSpellCaster.isRestrained(this)) {
            endAttack();
            m_21573_().m_26573_();
            return;
        }
        LivingEntity target = m_5448_();
        // An invalid target is cleared so the combat goal stops at its next check.
        if (!isValidThreat(target)) {
            m_6710_(null);
            return;
        }
        // While an attack runs, no new decision is made; the attack is only advanced.
        if (attackTicks > 0) {
            settleAttack();
            return;
        }

        m_21563_().m_24960_(target, 35.0F, 35.0F);
        // Every 20 counts, the lineage-exclusive spells for the realm are tried in order, and the
        // first successful cast ends this call.
        if ((f_19797_ % 20) == 0) {
            for (Spell spell : BeastKnowledgeRules.beastExclusiveSpellsFor(beastLineage(), getRealm())) {
                if (BeastSpellCaster.tryCast(this, spell)) return;
            }
        }
        double distance = m_20270_(target);
        // Pounce (track 8) when beyond bite reach but under 10 blocks, m_20096_ holds and the fox
        // is not mortal. Otherwise a melee starts within reach plus half the target's width. For
        // example, with reach 2 and target width 0.6, melee starts at 2.3 or less.
        if (cooldown == 0 && m_142582_(target)) {
            if (distance > QingqiuCombatRules.bite().reach() && distance < 10
                    && m_20096_() && getRealm() != Realm.MORTAL) {
                beginAttack(8, target);
                return;
            }
            if (distance <= QingqiuCombatRules.bite().reach() + target.m_20205_() * 0.5) {
                // A tail sweep needs a non-zero tail mask and a non-mortal realm, then wins one
                // time in three; every other melee is a bite.
                boolean tail = QingqiuTailState.mask(this) != 0 && getRealm() != Realm.MORTAL
                        && f_19796_.m_188503_(3) == 0;
                beginAttack(tail ? 4 : 3, target);
                return;
            }
        }
        // Out of range, or still cooling down: keep chasing the target at speed factor 1.25.
        m_21573_().m_5624_(target, 1.25);
    }

    private void beginAttack(int track, LivingEntity target) {
        attackTicks = 1;
        hits.clear();
        launchY = m_20186_();
        // The offset to the target is flattened to the horizontal plane before normalising, so the
        // heading has no vertical part.
        heading = target.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1).m_82541_();
        if (track == 8) {
            // The leap shortens for close targets. At distance 4 the heading is scaled to 0.5, and
            // at 8 or more it stays at 1.0.
            heading = heading.m_82490_(Math.min(1.0, m_20270_(target) / 8.0));
        }
        // atan2(−x, z) in degrees: heading (0,0,1) gives 0, and (1,0,0) gives −90.
        float yaw = (float) Math.toDegrees(Math.atan2(-heading.f_82479_, heading.f_82481_));
        // The tail sweep is performed facing away from the target.
        if (track == 4) yaw += 180.0F;
        // All three yaw values are set so the body and head face the attack direction at once.
        m_146922_(yaw);
        f_20883_ = yaw;
        m_5616_(yaw);
        m_21573_().m_26573_();
        setTrack(track);
    }

    private void settleAttack() {
        // Post-increment: the first call after beginAttack yields elapsed 0 and leaves attackTicks
        // at 2.
        int elapsed = attackTicks++ - 1;
        int track = animationTrackNetworkId();
        // Track 4 uses the sweep timeline. Tracks 3 and 8 use the bite timeline, though the pounce
        // overrides its contact, reach and multiplier below.
        BeastPlayerAttackRules.Timeline timeline = track == 4
                ? QingqiuCombatRules.sweep() : QingqiuCombatRules.bite();
        int duration = QingqiuFoxAnimations.duration(QingqiuFoxRules.tails(this), track);
        int contact = timeline.hitTick();
        double reach = timeline.reach();
        float multiplier = timeline.damageMultiplier();

        if (track == 8) {
            // Pounce: follow the leap arc until the moment of contact.
            double phase = elapsed / (double) duration;
            // Horizontal step is the heading scaled by the forward progress gained since the
            // previous phase. The vertical step is whatever moves the fox from its current Y to
            // launchY plus the arc height at this phase.
            Vec3 step = heading.m_82490_(QingqiuPounceMotion.forward(phase)
                            - QingqiuPounceMotion.forward((elapsed - 1) / (double) duration))
                    .m_82520_(0, launchY + QingqiuPounceMotion.height(phase) - m_20186_(), 0);
            // Example: duration 20 gives contact at ceil(9.4) = 10, so the leap moves on elapsed
            // 0–10.
            contact = (int) Math.ceil(duration * 0.47);
            reach = 3.0;
            multiplier = 1.5F;
            // m_20242_ stays set during the rise and is cleared from the contact tick on.
            m_20242_(elapsed < contact);
            if (elapsed <= contact) {
                // The fox moves only when the area columns around the destination, with radius
                // half its width plus one, are resident. Otherwise it holds position for that
                // tick.
                if (m_9236_() instanceof ServerLevel server
                        && ChunkResidency.areaColumnsResident(server, m_20182_().m_82549_(step),
                        m_20205_() * 0.5 + 1.0)) {
                    m_6478_(MoverType.SELF, BeastPlayerAttackRules.clampStep(step, 1.0));
                }
                // Velocity and f_19789_ are zeroed on each leap tick, so the scripted step is the
                // only motion.
                m_20256_(Vec3.f_82478_);
                f_19789_ = 0.0F;
            }
        }

        // Hits land on elapsed contact through contact + 4, which is five evaluations. A sweep
        // with an empty tail mask deals nothing.
        if (elapsed >= contact && elapsed <= contact + 4
                && !(track == 4 && QingqiuTailState.mask(this) == 0)) {
            for (LivingEntity victim : m_9236_().m_6443_(LivingEntity.class,
                    m_20191_().m_82400_(reach), this::isValidThreat)) {
                // A victim is skipped when out of reach, not visible, already hit, outside the
                // bite cone for track 3, or outside the 150° sweep arc behind the fox for track 4.
                if (m_20270_(victim) > reach + victim.m_20205_() * 0.5
                        || !m_142582_(victim) || hits.contains(victim.m_20148_())
                        || track == 3 && !BeastPlayerAttackRules.insideMeleeCone(m_20182_(), m_20154_(), victim.m_20182_())
                        || track == 4 && !LongguiAquaticRules.tailSweepHits(victim.m_20185_() - m_20185_(),
                        victim.m_20189_() - m_20189_(), m_146908_(), reach, 150.0)) {
                    continue;
                }
                // The UUID is recorded before damage is applied, so a rejected hit is not retried
                // in later window ticks.
                hits.add(victim.m_20148_());
                if (victim.m_6469_(BeastStrikeKinds.mobStrike(this, track == 4),
                        BeastPlayerAttackRules.attackDamage(this, multiplier))) {
                    // Knockback applies only when m_6469_ accepts the damage.
                    victim.m_147240_(0.65, m_20185_() - victim.m_20185_(), m_20189_() - victim.m_20189_());
                }
            }
        }
        // Cooldown comes from the timeline, so a pounce takes the bite cooldown.
        if (elapsed >= duration) {
            cooldown = timeline.cooldownTicks();
            endAttack();
        }
    }

    private void endAttack() {
        attackTicks = 0;
        hits.clear();
        m_20242_(false);
        // The track resets only while m_6084_() returns true, so the death track 7 set in m_6667_
        // is not replaced.
        if (m_6084_()) setTrack(0);
    }

    public void setTrack(int track) {
        if (m_9236_().f_46443_) return;
        f_19804_.m_135381_(DATA_PRIMARY_TRACK, track);
        // The sequence increments even when the track is unchanged, so two starts of the same
        // track in a row still differ.
        f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE, animationSequence() + 1);
        f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME, m_9236_().m_46467_());
    }

    @Override
    public void playSpellAnimation(Spell spell) {
        // Every spell plays track 5, whatever the spell is.
        setTrack(5);
    }

    @Override
    public boolean isCastingPostureBlocked() {
        return attackTicks > 0 || BeastSpellCaster.isRestrained(this);
    }

    @Override
    public boolean isMovementLocked() {
        return attackTicks > 0;
    }

    @Override
    public boolean isValidThreat(LivingEntity target) {
        // A threat must be another live entity, not allied per m_7307_, hostile per
        // BeastPlayerAttackRules, and, for players, neither m_7500_ nor m_5833_.
        return target != null && target != this && target.m_6084_() && !m_7307_(target)
                && (!(target instanceof Player player) || (!player.m_7500_() && !player.m_5833_()))
                && BeastPlayerAttackRules.hostileToCaster(this, target);
    }

    @Override
    public void notifyShieldedHit(Entity attacker) {
        // A shielded hit from a valid threat makes the attacker both the recorded attacker and the
        // current target.
        if (attacker instanceof LivingEntity living && isValidThreat(living)) {
            m_6703_(living);
            m_6710_(living);
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // On death, attack state is cleared directly and track 7 plays.
        if (m_21224_()) {
            attackTicks = 0;
            m_20242_(false);
            setTrack(7);
        }
    }

    @Override
    protected void m_6153_() {
        // Removal waits until the f_20919_ counter reaches the death track's duration for the
        // current tail count, and happens only when f_46443_ is false.
        if (++f_20919_ >= QingqiuFoxAnimations.duration(QingqiuFoxRules.tails(this), 7)
                && !m_9236_().f_46443_) {
            m_142687_(RemovalReason.KILLED);
        }
    }

    @Override
    public AnimationState animationStateForNetworkId(int id) {
        return null;
    }

    @Override
    public int animationTrackNetworkId() {
        return f_19804_.m_135370_(DATA_PRIMARY_TRACK);
    }

    @Override
    public int animationSequence() {
        return f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE);
    }

    @Override
    public long animationStartGameTime() {
        return f_19804_.m_135370_(DATA_PRIMARY_START_GAME_TIME);
    }

    @Override
    public Entity animationOwner() {
        return this;
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        // Per-entity spell caster state is dropped by UUID when the fox leaves the world.
        if (!m_9236_().f_46443_) BeastSpellCaster.forget(m_20148_());
    }

    @Override
    public boolean m_6898_(ItemStack stack) {
        // Only the Items.f_42780_ stack counts as this fox's food item, which m_6071_ routes to
        // the superclass.
        return stack.m_150930_(Items.f_42780_);
    }

    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob other) {
        // Offspring are always a fresh QINGQIU_FOX instance, whatever the other parent is.
        return ModEntities.QINGQIU_FOX.get().m_20615_(level);
    }

    @Override
    public BeastLineage beastLineage() {
        return BeastLineage.QINGQIU_FOX;
    }

    @Override
    public LivingEntity asEntity() {
        return this;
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
        return QingqiuFoxRules.name(getRealm());
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // The effective maximum qi and health are saved alongside the fox state. m_7378_ hands the
        // tag to restoreNativeVitals after rebuilding the qi capacity.
        super.m_7380_(tag);
        tag.m_128405_("BeastEffectiveMaxQi303", getMaxQi());
        tag.m_128350_("BeastEffectiveMaxHealth303", m_21233_());
        tag.m_128379_("FoxInitialized", initialized);
        tag.m_128379_("FoxMale", isGenderMale());
        tag.m_128405_("FoxQi", getCurrentQi());
        tag.m_128405_("FoxRealm", getRealm().ordinal());
        tag.m_128405_("FoxStage", getSubStage().ordinal());
        tag.m_128359_("FoxZhenyuan", f_19804_.m_135370_(DATA_ZHENYUAN_CSV));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // On load, attack and leap state are reset, and stored ordinals are clamped into range.
        // The qi capacity is rebuilt from the effective zhenyuan before restoreNativeVitals runs,
        // and current qi is only floored at zero here; the next mirror sync bounds it by the
        // maximum.
        initialized = tag.m_128471_("FoxInitialized");
        m_20242_(false);
        attackTicks = 0;
        hits.clear();
        f_19804_.m_135381_(DATA_GENDER_MALE, tag.m_128471_("FoxMale"));
        f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, tag.m_128451_("FoxQi")));
        f_19804_.m_135381_(DATA_REALM_ORD, Mth.m_14045_(
                tag.m_128451_("FoxRealm"), 0, Realm.values().length - 1));
        f_19804_.m_135381_(DATA_SUB_STAGE_ORD, Mth.m_14045_(
                tag.m_128451_("FoxStage"), 0, SubStage.values().length - 1));
        f_19804_.m_135381_(DATA_ZHENYUAN_CSV, tag.m_128461_("FoxZhenyuan"));
        f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(getEffectiveZhenyuanAttrs()));
        restoreNativeVitals(tag);
    }

    /**
     * Mirrors the capability realm into the entries. The sub-stage is derived from accumulated qi.
     * Zhenyuan is rolled fresh the first time a non-mortal fox has an all-zero set, or
     * transitioned on any realm or stage change. Then effects, qi capacity, current qi and
     * knowledge are refreshed in that order.
     */
    private void syncCultivationMirror(boolean recoverQi) {
        BeastCapability.get(this).ifPresent(data -> {
            Realm realm = data.getRealm();
            SubStage subStage = BeastProgressionRules.subStageFor(realm, data.getQiAccumulated());
            Realm previousRealm = getRealm();
            SubStage previousSub = getSubStage();
            boolean realmChanged = realm.ordinal() != f_19804_.m_135370_(DATA_REALM_ORD);
            boolean stageChanged = realmChanged || subStage != previousSub;
            f_19804_.m_135381_(DATA_REALM_ORD, realm.ordinal());
            f_19804_.m_135381_(DATA_SUB_STAGE_ORD, subStage.ordinal());
            int[] zhenyuan = getZhenyuanAttrs();
            if (realm != Realm.MORTAL && BeastZhenyuanRules.sum(zhenyuan) == 0) {
                zhenyuan = BeastZhenyuanRules.initial(realm, subStage, m_217043_());
                f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            } else if (stageChanged) {
                zhenyuan = BeastZhenyuanRules.transition(zhenyuan, previousRealm, previousSub, realm, subStage, m_217043_());
                f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            }
            int[] effectiveZhenyuan = BeastZhenyuanRules.effective(this, zhenyuan, beastLineage(), realm);
            BeastZhenyuanEffects.apply(this, effectiveZhenyuan);
            // A realm change fully heals a living fox.
            if (realmChanged && m_6084_() && !m_21224_()) m_21153_(m_21233_());
            f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(effectiveZhenyuan));
            int maxQi = getMaxQi();
            int current = f_19804_.m_135370_(DATA_CURRENT_QI);
            // On a realm change, current qi refills to the new maximum. Otherwise it recovers by
            // perSecond when asked and not suppressed; for example, current 90, max 100 and
            // recovery 25 give 100.
            if (realmChanged) current = maxQi;
            else if (recoverQi && !BeastQiRecoveryRules.suppressed(this)) {
                current = (int) Math.min(maxQi, current + BeastQiRecoveryRules.perSecond(this));
            }
            f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, Math.min(maxQi, current)));
            refreshKnowledge(realm);
        });
    }

    @Override
    public void advanceAcceleratedTicks(int extraTicks) {
        // Accelerated time is skipped when not on a ServerLevel, when the count is not positive,
        // or for dead, removed or stopped foxes.
        if (!(m_9236_() instanceof ServerLevel) || extraTicks <= 0 || !m_6084_()
                || m_213877_() || TimeStasisHandler.isEntityStopped(this)) {
            return;
        }
        // Extra ticks are capped at 99. For example, 250 extra ticks with recovery 12 per second
        // restore up to 99 × 12 = 1188 qi, and the product saturates instead of overflowing.
        int bounded = Math.min(99, extraTicks);
        TimeAccelerated cultivation = BeastCultivationHandler.acceleratedProgress(this);
        if (cultivation != null) cultivation.advanceAcceleratedTicks(bounded);
        // The mirror sync and bulk recovery run only on every 20th count of f_19797_.
        if ((f_19797_ % 20) != 0) return;
        syncCultivationMirror(false);
        if (BeastQiRecoveryRules.suppressed(this)) return;
        long recovery = BeastQiRecoveryRules.perSecond(this);
        long total = recovery > Long.MAX_VALUE / bounded ? Long.MAX_VALUE : recovery * bounded;
        restoreQi((int) Math.min(Integer.MAX_VALUE, total));
    }

    private void refreshKnowledge(Realm realm) {
        String spellCsv = String.join(",", BeastKnowledgeRules.spellIdsFor(beastLineage(), realm));
        if (!spellCsv.equals(f_19804_.m_135370_(DATA_SPELL_IDS_CSV))) {
            f_19804_.m_135381_(DATA_SPELL_IDS_CSV, spellCsv);
        }
        // Seeding with the low bits of the UUID keeps each fox's technique selection the same
        // across reloads for a given realm.
        List<Technique> techniques = BeastKnowledgeRules.techniquesFor(
                realm, m_20148_().getLeastSignificantBits(), beastLineage());
        List<String> techniqueIds = new ArrayList<>();
        for (Technique t : techniques) techniqueIds.add(t.id());
        String techniqueCsv = String.join(",", techniqueIds);
        if (!techniqueCsv.equals(f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV))) {
            f_19804_.m_135381_(DATA_TECHNIQUE_IDS_CSV, techniqueCsv);
        }
        // Modifiers are rebuilt only when the technique list differs from the cached one.
        if (!techniqueCsv.equals(cachedTechniqueCsv)) {
            cachedTechniqueCsv = techniqueCsv;
            cachedBeastBonus = TechniqueStackingRules.aggregate(techniques);
            applyBeastTechniqueModifiers(cachedBeastBonus);
        }
    }

    /**
     * Each bonus is floored at zero. An existing modifier is replaced only if it differs by at
     * least 1e-9, and a zero bonus removes it without adding a new one. Health uses ADDITION;
     * speed uses MULTIPLY_TOTAL, so a bonus of 0.1 multiplies total speed by 1.1.
     */
    private void applyBeastTechniqueModifiers(Technique.Bonus bonus) {
        AttributeInstance hp = m_21051_(Attributes.f_22276_);
        if (hp != null) {
            AttributeModifier existing = hp.m_22111_(BEAST_TECHNIQUE_HP_UUID);
            double value = Math.max(0, bonus.maxHp);
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1.0e-9) {
                if (existing != null) hp.m_22120_(BEAST_TECHNIQUE_HP_UUID);
                if (value != 0) hp.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_HP_UUID,
                        "teldavo_beast_technique_hp", value, AttributeModifier.Operation.ADDITION));
            }
        }
        AttributeInstance speed = m_21051_(Attributes.f_22279_);
        if (speed != null) {
            AttributeModifier existing = speed.m_22111_(BEAST_TECHNIQUE_SPEED_UUID);
            double value = Math.max(0.0, bonus.moveSpeed);
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1.0e-9) {
                if (existing != null) speed.m_22120_(BEAST_TECHNIQUE_SPEED_UUID);
                if (value != 0) speed.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_SPEED_UUID,
                        "teldavo_beast_technique_speed", value, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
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
    public int getCurrentQi() {
        return Math.max(0, f_19804_.m_135370_(DATA_CURRENT_QI));
    }

    @Override
    public int getMaxQi() {
        return InfernoWorld.capacity(this, Math.max(0, f_19804_.m_135370_(DATA_MAX_QI)));
    }

    @Override
    public boolean tryConsumeQi(int amount) {
        // All-or-nothing: a non-positive amount succeeds with no change, and a shortfall consumes
        // nothing.
        if (amount <= 0) return true;
        int current = getCurrentQi();
        if (current < amount) return false;
        f_19804_.m_135381_(DATA_CURRENT_QI, current - amount);
        return true;
    }

    @Override
    public int drainQi(int amount) {
        // Partial: with current 30 and a request of 50, 30 is taken and qi drops to 0.
        if (amount <= 0) return 0;
        int current = getCurrentQi();
        int taken = Math.min(current, amount);
        f_19804_.m_135381_(DATA_CURRENT_QI, current - taken);
        return taken;
    }

    @Override
    public int restoreQi(int amount) {
        if (amount <= 0) return 0;
        int current = getCurrentQi();
        // Capped by the free capacity: with max 100, current 90 and amount 25, 10 is restored.
        int restored = Math.min(getMaxQi() - current, amount);
        if (restored <= 0) return 0;
        f_19804_.m_135381_(DATA_CURRENT_QI, current + restored);
        return restored;
    }

    @Override
    public boolean isGenderMale() {
        return f_19804_.m_135370_(DATA_GENDER_MALE);
    }

    @Override
    public List<String> getSpellIds() {
        String csv = f_19804_.m_135370_(DATA_SPELL_IDS_CSV);
        // Lineage spell ids are filtered through NativeBeastHumanoidGoal.visibleSpells, then
        // merged with learned arts by BeastLearnedArts.union.
        return BeastLearnedArts.union(this, NativeBeastHumanoidGoal.visibleSpells(this,
                csv.isEmpty() ? List.of() : List.of(csv.split(","))));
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
        // Returns the first technique id, or an empty string when none is listed.
        return ids.isEmpty() ? "" : ids.get(0);
    }

    /**
     * Rebuilds the bonus lazily when the technique entry differs from the cached CSV, skipping ids
     * that Technique.byId does not resolve. Unlike refreshKnowledge, this path does not reapply
     * attribute modifiers.
     */
    public Technique.Bonus aggregatedBeastBonus() {
        String csv = f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
        if (!csv.equals(cachedTechniqueCsv)) {
            cachedTechniqueCsv = csv;
            List<Technique> techniques = new ArrayList<>();
            for (String id : getTechniqueIds()) {
                Technique t = Technique.byId(id);
                if (t != null) techniques.add(t);
            }
            cachedBeastBonus = TechniqueStackingRules.aggregate(techniques);
        }
        return cachedBeastBonus;
    }

    @Override
    public int getBodyDefense() {
        // Body defense is the realm-based NPC value with the technique defense bonus, plus the
        // fox's own defense from QingqiuFoxRules.
        return BodyDefenseHelper.npcBodyDefense(getRealm(), aggregatedBeastBonus().defense)
                + QingqiuFoxRules.defense(this);
    }

    @Override
    public int beastAttackBonus() {
        // Negative attack bonuses are floored to zero.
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
        // Breeding food goes to the superclass. The menu opens only for a live fox that is not
        // mid-attack and has no target. When f_46443_ is set, the call reports success without
        // opening anything.
        if (m_6898_(player.m_21120_(hand))) return super.m_6071_(player, hand);
        if (!m_6084_() || isMovementLocked() || m_5448_() != null) return InteractionResult.PASS;
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            // The entity id is written to the buffer so the menu can be bound to this fox.
            NetworkHooks.openScreen(sp, new SimpleMenuProvider(
                            (id, inventory, p) -> new WanderingCultivatorMenu(id, inventory, this), m_5446_()),
                    (Consumer<FriendlyByteBuf>) buf -> buf.m_130130_(m_19879_()));
            // The loot preview is sent only if the player's open menu was built for this fox.
            if (sp.f_36096_ instanceof WanderingCultivatorMenu menu && menu.getEntityId() == m_19879_()) {
                BeastLootPreview.sendTo(this, sp, menu.f_38840_);
            }
        }
        return InteractionResult.m_19078_(false);
    }

    @Override
    public int scaleNativeQi(int base) {
        // Scales a base pool by the tail-count multiplier and caps the result at
        // Integer.MAX_VALUE; for example, base 100 with multiplier 3 gives 300.
        return (int) Math.min(Integer.MAX_VALUE,
                base * QingqiuFoxRules.poolMultiplier(QingqiuFoxRules.tails(getRealm())));
    }
}
