/*
 * Runs a timed summoned guardian on the server: one owner per guardian, a short assembly phase, a
 * capped active lifetime, then a release phase that ends in removal. Each server tick goes through
 * m_8119_, which resolves the owner by UUID, turns the owner's and its own recent attackers into a
 * remembered threat, advances the synced ages and hands release decisions to
 * WoodenGuardianHandler.finish. The AI goals call rememberedThreat, actionableRetaliationThreat,
 * tryWhip, moveToGuardPoint and protectiveStepToward to act, and guardedDestination keeps movement
 * short of sect barriers. Most state sits in synced entity data so clients can animate it; the
 * same values are clamped on every read, on NBT load and on spawn-buffer read. configure must run
 * before an active guardian can find its owner.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.entity.summon.SummonOwnerLifecycleData;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.entity.summon.ai.WoodenGuardianFollowGoal;
import com.teldavo.cultivation.entity.summon.ai.WoodenGuardianInterceptGoal;
import com.teldavo.cultivation.entity.summon.ai.WoodenGuardianRetaliateGoal;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WoodenGuardianHandler;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server-authored timed 儿木树妖 summon owned by a single living owner.
 */
public final class WoodenGuardianEntity extends PathfinderMob
        implements OwnedSummon, IEntityAdditionalSpawnData {

    /**
     * Hitbox size in blocks. MAX_HEALTH is also the max-health attribute and the health that
     * configure restores.
     */
    public static final float HITBOX_WIDTH = 1.9f;
    public static final float HITBOX_HEIGHT = 3.6f;
    public static final float MAX_HEALTH = 250f;
    /**
     * Durations in ticks: the active lifetime cap, the assembly steps at its start, the release
     * phase before discard, how long the owner may stay unresolved, and the gap between whip
     * attempts.
     */
    public static final int MAX_ACTIVE_AGE = 1800;
    public static final int ASSEMBLY_TICKS = 8;
    public static final int RELEASE_TICKS = 40;
    public static final int OWNER_RESOLVE_GRACE_TICKS = 40;
    public static final int WHIP_COOLDOWN_TICKS = 20;
    /**
     * Checked as squared distance, so a target is in reach when distanceToSqr is at most 36.
     */
    public static final double WHIP_REACH = 6.0D;
    public static final double OWNER_GUARD_RADIUS = 3.0D;
    /**
     * Compared squared against the owner-to-threat distance, so threats more than 144 squared
     * blocks (12 blocks) from the owner are not acted on.
     */
    public static final double MAX_RETALIATION_DISTANCE_FROM_OWNER = 12.0D;

    /**
     * Replaces a zero visual seed so the stored seed is never zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x57474744;
    /**
     * NBT keys read back in m_7378_; renaming one makes previously saved guardians load that value
     * as its default.
     */
    private static final String NBT_OWNER = "SummonOwner";
    private static final String NBT_OWNER_DEATH_EPOCH = "OwnerDeathEpoch";
    private static final String NBT_GENERATION = "SummonGeneration";
    private static final String NBT_VISUAL_SEED = "VisualSeed";
    private static final String NBT_DAMAGE = "AttemptedDamage";
    private static final String NBT_ACTIVE_AGE = "ActiveAge";
    private static final String NBT_RELEASE_REASON = "ReleaseReason";
    private static final String NBT_RELEASE_AGE = "ReleaseAge";
    private static final String NBT_GUARD_MODE = "GuardMode";
    private static final String NBT_ATTACK_SEQUENCE = "AttackSequence";
    private static final String NBT_ATTACK_START_AGE = "AttackAnimationStartAge";
    private static final String NBT_HIT_SEQUENCE = "HitSequence";
    private static final String NBT_ATTACK_COOLDOWN = "AttackCooldown";
    private static final String NBT_THREAT = "Threat";
    private static final String NBT_THREAT_TICKS = "ThreatTicks";

    /**
     * Synced to tracking clients. Each accessor gets a default in m_8097_, and the getters below
     * clamp whatever they read.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(
                    WoodenGuardianEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Runtime entity id of the owner, -1 when unknown; it is rewritten whenever the server
     * resolves the owner so clientOwner can look it up.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ENTITY_ID =
            SynchedEntityData.m_135353_(
                    WoodenGuardianEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> DATA_GENERATION =
            SynchedEntityData.m_135353_(
                    WoodenGuardianEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(
                    WoodenGuardianEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_DAMAGE =
            SynchedEntityData.m_135353_(
                    WoodenGuardianEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(
                    WoodenGuardianEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_RELEASE_REASON =
            SynchedEntityData.m_135353_(
                    WoodenGuardianEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_RELEASE_AGE =
            SynchedEntityData.m_135353_(
                    WoodenGuardianEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_GUARD_MODE =
            SynchedEntityData.m_135353_(
                    WoodenGuardianEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_ATTACK_SEQUENCE =
            SynchedEntityData.m_135353_(
                    WoodenGuardianEntity.class, EntityDataSerializers.f_135028_);
    /**
     * -1000 is far below any active age, so a fresh guardian reads as having no whip in progress.
     */
    private static final EntityDataAccessor<Integer> DATA_ATTACK_START_AGE =
            SynchedEntityData.m_135353_(
                    WoodenGuardianEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_HIT_SEQUENCE =
            SynchedEntityData.m_135353_(
                    WoodenGuardianEntity.class, EntityDataSerializers.f_135028_);

    /**
     * ACTIVE is the only live state; any other value makes isActivePhase false. Network ids are
     * written to NBT and to the spawn buffer, so changing them alters how existing data decodes.
     * Only DESTROYED and EXPIRED set startsCooldown.
     */
    public enum ReleaseReason {
        ACTIVE((byte) 0, false),
        DESTROYED((byte) 1, true),
        EXPIRED((byte) 2, true),
        REPLACED((byte) 3, false),
        OWNER_DIED((byte) 4, false),
        OWNER_LOST((byte) 5, false),
        TEST_CLEANUP((byte) 6, false);

        private final byte networkId;
        private final boolean startsCooldown;

        ReleaseReason(byte networkId, boolean startsCooldown) {
            this.networkId = networkId;
            this.startsCooldown = startsCooldown;
        }

        public byte networkId() { return networkId; }

        public boolean startsCooldown() { return startsCooldown; }

        /**
         * Unknown ids fall back to TEST_CLEANUP, so a corrupt value yields a released guardian
         * rather than an active one.
         */
        public static ReleaseReason fromNetworkId(int raw) {
            for (ReleaseReason reason : values()) {
                if (reason.networkId == raw) return reason;
            }
            return TEST_CLEANUP;
        }
    }

    /**
     * Behaviour state shown to clients; the ids are persisted and synced like ReleaseReason's.
     */
    public enum GuardMode {
        IDLE((byte) 0),
        RETALIATE((byte) 1),
        INTERCEPT((byte) 2),
        FOLLOW((byte) 3);

        private final byte networkId;

        GuardMode(byte networkId) {
            this.networkId = networkId;
        }

        public byte networkId() { return networkId; }

        /**
         * Unknown ids fall back to IDLE.
         */
        public static GuardMode fromNetworkId(int raw) {
            for (GuardMode mode : values()) {
                if (mode.networkId == raw) return mode;
            }
            return IDLE;
        }
    }

    /**
     * Cached owner entity, never saved; owner() checks it before each use and otherwise resolves
     * by UUID.
     */
    @Nullable private LivingEntity ownerRef;
    /**
     * UUID of the current threat, cleared when rememberedThreatTicks counts down to zero in
     * m_8119_.
     */
    @Nullable private UUID rememberedThreat;
    /**
     * Last hurt timestamps already handled, so each new hurt event is remembered once.
     * Integer.MIN_VALUE lets the first real timestamp count as new.
     */
    private int observedOwnerHurtTimestamp = Integer.MIN_VALUE;
    private int observedGuardianHurtTimestamp = Integer.MIN_VALUE;
    /**
     * Owner death epoch captured at configure time and saved to NBT; ownerDeathEpoch() never
     * returns a negative value.
     */
    private long ownerDeathEpoch;
    private int rememberedThreatTicks;
    /**
     * Ticks left before tryWhip may act again, set to WHIP_COOLDOWN_TICKS by every attempt that
     * reaches the ray check.
     */
    private int attackCooldown;
    /**
     * Consecutive active ticks with no resolvable owner; reset whenever the owner is found, on
     * configure and on load.
     */
    private int unresolvedOwnerTicks;

    /**
     * Marks the guardian persistent and gives it no experience reward.
     */
    public WoodenGuardianEntity(EntityType<? extends WoodenGuardianEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.f_21364_ = 0;
    }

    /**
     * Base attributes: 250 health, 8 armor, 2 toughness, 0.28 movement speed, 20 follow range,
     * 0.65 knockback resistance and 1 attack damage. Whip damage comes from attemptedDamage, not
     * from this attribute.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, MAX_HEALTH)
                .m_22268_(Attributes.f_22284_, 8d)
                .m_22268_(Attributes.f_22285_, 2d)
                .m_22268_(Attributes.f_22279_, 0.28d)
                .m_22268_(Attributes.f_22277_, 20d)
                .m_22268_(Attributes.f_22278_, 0.65d)
                .m_22268_(Attributes.f_22281_, 1d);
    }

    /**
     * Lower numbers win, so floating beats retaliation, retaliation beats interception and
     * following runs only when none of them apply.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new WoodenGuardianRetaliateGoal(this));
        this.f_21345_.m_25352_(2, new WoodenGuardianInterceptGoal(this));
        this.f_21345_.m_25352_(3, new WoodenGuardianFollowGoal(this));
    }

    /**
     * Defaults match what configure resets, so an unconfigured guardian starts active with no
     * owner and the base spell damage.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_ENTITY_ID, -1);
        this.f_19804_.m_135372_(DATA_GENERATION, 0L);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_DAMAGE, (float) Spell.WOODEN_GUARDIAN.damage());
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135372_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135372_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135372_(DATA_GUARD_MODE, GuardMode.IDLE.networkId());
        this.f_19804_.m_135372_(DATA_ATTACK_SEQUENCE, 0);
        this.f_19804_.m_135372_(DATA_ATTACK_START_AGE, -1000);
        this.f_19804_.m_135372_(DATA_HIT_SEQUENCE, 0);
    }

    /**
     * Scales the spell's base damage for this owner through SpellScalingHelper, then delegates to
     * the full configure.
     */
    public void configure(LivingEntity owner, long generation, int visualSeed) {
        configure(owner, generation, visualSeed,
                SpellScalingHelper.scaledDamageFloat(owner, Spell.WOODEN_GUARDIAN, Spell.WOODEN_GUARDIAN.damage()));
    }

    /**
     * Binds the owner and resets every combat, age and release field, so a guardian that is
     * configured again starts fresh. A null owner throws before any state changes.
     */
    public void configure(LivingEntity owner, long generation, int visualSeed, float attemptedDamage) {
        if (owner == null) throw new IllegalArgumentException("Wooden Guardian requires an owner");
        this.ownerRef = owner;
        this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        // The epoch can only be read from a server level; on a client it stays 0.
        this.ownerDeathEpoch = owner.m_9236_() instanceof ServerLevel ownerServer
                ? SummonOwnerLifecycleData.currentDeathEpoch(ownerServer.m_7654_(), owner.m_20148_())
                : 0L;
        // Negative generations become 0, a zero seed becomes the fallback, and non-finite or
        // negative damage becomes 0.
        this.f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, generation));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_DAMAGE, sanitizeDamage(attemptedDamage));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135381_(DATA_GUARD_MODE, GuardMode.IDLE.networkId());
        this.f_19804_.m_135381_(DATA_ATTACK_SEQUENCE, 0);
        this.f_19804_.m_135381_(DATA_ATTACK_START_AGE, -1000);
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, 0);
        this.unresolvedOwnerTicks = 0;
        this.attackCooldown = 0;
        this.rememberedThreat = null;
        this.rememberedThreatTicks = 0;
        // Turns AI back on, makes the guardian vulnerable again and sets full health, undoing what
        // a release switched off.
        this.m_21557_(false);
        this.m_20331_(false);
        this.m_21153_(MAX_HEALTH);
    }

    /**
     * Server-side order matters: the controller tick runs first, even while stopped or released;
     * then time stasis, then the release countdown, then owner checks, and only then the normal
     * tick and aging.
     */
    @Override
    public void m_8119_() {
        // Clients only run the base tick and draw the rest from synced data.
        if (this.m_9236_().f_46443_) { super.m_8119_(); return; }
        // A non-client level that is not a ServerLevel cannot run the owner logic, so the guardian
        // is discarded.
        if (!(this.m_9236_() instanceof ServerLevel server)) { this.m_146870_(); return; }
        WoodenGuardianHandler.onControllerTick(server, this);
        // While time is stopped, navigation and motion are zeroed and the base tick is skipped, so
        // neither active age nor release age advances.
        if (TimeStasisHandler.isEntityStopped(this)) {
            this.m_21573_().m_26573_();
            this.m_20256_(Vec3.f_82478_);
            return;
        }

        // Release phase: AI off, no motion, base tick still runs, and release age counts up to
        // RELEASE_TICKS, then the entity is discarded. For example, release age 39 becomes 40,
        // which reaches the limit.
        if (!isActivePhase()) {
            this.m_21557_(true);
            this.m_21573_().m_26573_();
            this.m_20256_(Vec3.f_82478_);
            super.m_8119_();
            // Capped below Integer.MAX_VALUE so the increment cannot overflow.
            int age = Math.min(Integer.MAX_VALUE - 1, releaseAge() + 1);
            this.f_19804_.m_135381_(DATA_RELEASE_AGE, age);
            if (age >= RELEASE_TICKS) this.m_146870_();
            return;
        }

        // The release check above runs first, so a released guardian never reaches the owner
        // checks.
        LivingEntity owner = owner(server);
        if (owner == null) {
            unresolvedOwnerTicks++;
            // The owner may be temporarily unresolvable; wait out a grace
            // period before releasing the guardian.
            this.m_21573_().m_26573_();
            setGuardMode(GuardMode.IDLE);
            // Strictly greater, so the release comes on the 41st consecutive tick without an
            // owner.
            if (unresolvedOwnerTicks > OWNER_RESOLVE_GRACE_TICKS) {
                WoodenGuardianHandler.finish(this, ReleaseReason.OWNER_LOST);
            }
            return;
        }
        // Refreshes the synced id each tick so clients can follow the owner even after its entity
        // id changes.
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        unresolvedOwnerTicks = 0;

        // A resolved owner that is dead or removed releases the guardian as OWNER_DIED, unlike an
        // unresolvable owner, which gets the grace period.
        if (!owner.m_6084_() || owner.m_213877_()) {
            WoodenGuardianHandler.finish(this, ReleaseReason.OWNER_DIED);
            return;
        }

        // Threat memory is refreshed before the countdowns so a hit seen this tick is not cut
        // short straight away.
        updateRetaliationMemory(owner);
        if (this.m_21525_()) this.m_21557_(false);
        if (attackCooldown > 0) attackCooldown--;
        // Pre-decrement clears the threat on the tick the counter reaches zero. A counter already
        // at zero with a threat still set keeps that UUID, but rememberedThreat then ignores it.
        if (rememberedThreatTicks > 0 && --rememberedThreatTicks == 0) rememberedThreat = null;

        super.m_8119_();
        // Age saturates at MAX_ACTIVE_AGE. Ticks 1 through 8 each emit an assembly step, tick 8
        // also emits completion, and reaching 1800 releases the guardian as EXPIRED.
        int next = Math.min(MAX_ACTIVE_AGE, activeAge() + 1);
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, next);
        if (next <= ASSEMBLY_TICKS) WoodenGuardianHandler.emitAssemblyStep(server, this, next);
        if (next == ASSEMBLY_TICKS) WoodenGuardianHandler.emitAssemblyComplete(server, this);
        if (next >= MAX_ACTIVE_AGE) WoodenGuardianHandler.finish(this, ReleaseReason.EXPIRED);
        else {
            // After assembly, a quiet sound with a slightly random pitch plays every 18 ticks
            // while navigation still has a path.
            if (next > ASSEMBLY_TICKS && next % 18 == 0 && !this.m_21573_().m_26571_()) {
                server.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        SoundEvents.f_11992_, SoundSource.NEUTRAL, 0.22f,
                        0.72f + this.f_19796_.m_188501_() * 0.18f);
            }
        }
    }

    /**
     * Compares each hurt timestamp with the last one seen; a change with a known attacker counts
     * as a new hit. Owner attackers are kept for 100 ticks and the guardian's own attackers for
     * 80. If no attacker is known the timestamp is not recorded, so a later tick can still pick it
     * up.
     */
    private void updateRetaliationMemory(LivingEntity owner) {
        int ownerHurt = owner.m_21213_();
        LivingEntity ownerThreat = owner.m_21188_();
        if (ownerHurt != observedOwnerHurtTimestamp && ownerThreat != null) {
            observedOwnerHurtTimestamp = ownerHurt;
            rememberThreat(ownerThreat, 100);
        }
        int selfHurt = this.m_21213_();
        LivingEntity selfThreat = this.m_21188_();
        if (selfHurt != observedGuardianHurtTimestamp && selfThreat != null) {
            observedGuardianHurtTimestamp = selfHurt;
            rememberThreat(selfThreat, 80);
        }
    }

    /**
     * Only live targets that the owner may harm under SummonOwnerRules are kept, and this needs a
     * server level and a resolvable owner.
     */
    public void rememberThreat(@Nullable LivingEntity threat, int ticks) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        if (threat == null || !threat.m_6084_()) return;
        LivingEntity owner = owner(server);
        if (owner == null || !SummonOwnerRules.canHarm(server, owner, threat)) return;
        rememberedThreat = threat.m_20148_();
        // The newest threat replaces the UUID, but the timer keeps the longer of the two and is at
        // least 1. Example: 70 ticks left on one threat, then a new one with 80, gives the new
        // threat 80; with 100 left it keeps 100.
        rememberedThreatTicks = Math.max(rememberedThreatTicks, Math.max(1, ticks));
        // A mob that is remembered as a threat is made to target the guardian, drawing it off the
        // owner.
        if (threat instanceof Mob mob) mob.m_6710_(this);
    }

    /**
     * Checks again on every call: the threat must still be loaded in this level, alive and
     * harmable by the current owner; otherwise null, while the stored UUID stays.
     */
    @Nullable
    public LivingEntity rememberedThreat(ServerLevel server) {
        if (rememberedThreat == null || rememberedThreatTicks <= 0) return null;
        Entity entity = server.m_8791_(rememberedThreat);
        if (!(entity instanceof LivingEntity living) || !living.m_6084_()) return null;
        LivingEntity owner = owner(server);
        return owner != null && SummonOwnerRules.canHarm(server, owner, living) ? living : null;
    }

    /**
     * Adds the owner-distance limit to rememberedThreat. A threat 13 blocks from the owner (169
     * squared) stays remembered but returns null here.
     */
    @Nullable
    public LivingEntity actionableRetaliationThreat(ServerLevel server) {
        LivingEntity owner = owner(server);
        LivingEntity threat = rememberedThreat(server);
        if (owner == null || threat == null) return null;
        // Only threats within the retaliation leash around the owner are acted on.
        return owner.m_20280_(threat) <= MAX_RETALIATION_DISTANCE_FROM_OWNER * MAX_RETALIATION_DISTANCE_FROM_OWNER
                ? threat : null;
    }

    /**
     * Returns true only when damage landed. Any failed precondition returns false with no
     * cooldown: a released or still assembling guardian, a missing owner or target, a dead target,
     * an active cooldown, a target beyond 6 blocks, or a target the owner may not harm.
     */
    public boolean tryWhip(ServerLevel server, LivingEntity target) {
        LivingEntity owner = owner(server);
        if (!isActivePhase() || activeAge() < ASSEMBLY_TICKS || owner == null
                || target == null || !target.m_6084_() || attackCooldown > 0
                || this.m_20280_(target) > WHIP_REACH * WHIP_REACH
                || !SummonOwnerRules.canHarm(server, owner, target)) return false;

        // The line of attack runs from 62% of the guardian's height to 55% of the target's height;
        // both the block ray and the barrier search use these same points.
        Vec3 shoulder = this.m_20182_().m_82520_(0.0, this.m_20206_() * 0.62, 0.0);
        Vec3 aim = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0);
        HitResult solid = server.m_45547_(new ClipContext(
                shoulder, aim, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        SectProtectionDomeHandler.BarrierHit barrier =
                SectProtectionDomeHandler.findSpellBarrier(server, owner, shoulder, aim);
        // Distances here are squared; a missed block or a missing barrier counts as infinitely
        // far.
        double solidDistance = solid.m_6662_() == HitResult.Type.BLOCK
                ? solid.m_82450_().m_82557_(shoulder) : Double.POSITIVE_INFINITY;
        double barrierDistance = barrier == null
                ? Double.POSITIVE_INFINITY : barrier.hitPos().m_82557_(shoulder);
        // A barrier wins ties with a block within 1e-6, so a barrier flush with a wall still takes
        // the hit.
        if (barrier != null && barrierDistance <= solidDistance + 1.0e-6) {
            // A sect barrier in front of any solid block absorbs the whip's
            // attempted damage.
            SectProtectionDomeHandler.consumeSpellBarrierHit(
                    server, barrier, attemptedDamage());
            triggerWhipAnimation();
            return false;
        } else if (solidDistance + 1.0e-6 < aim.m_82557_(shoulder)) {
            triggerWhipAnimation();
            return false;
        }

        // Only reached with a clear line.
        triggerWhipAnimation();

        // The damage source is an indirect spell source from this guardian on the owner's behalf,
        // so the target's own hurt rules decide whether it lands.
        boolean hit = target.m_6469_(
                SpellDamageSourceHelper.indirectSpell(this, owner), attemptedDamage());
        if (hit) {
            rememberThreat(target, 80);
            // A successful hit lets the owner apply a 24-tick effect at amplifier 0 and adds the
            // target to threat memory.
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 24, 0, false, true, true), owner);
            Vec3 knockback = target.m_20182_().m_82546_(this.m_20182_());
            // Passing the negated offset makes the knockback push the target away from the
            // guardian.
            target.m_147240_(0.35, -knockback.f_82479_, -knockback.f_82481_);
            if (target instanceof Mob mob) {
                mob.m_6710_(this);
                mob.m_6703_(this);
            }
            WoodenGuardianHandler.emitWhipHit(server, this, target);
            server.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(),
                    SoundEvents.f_144073_, SoundSource.NEUTRAL, 0.75f, 0.72f);
        }
        return hit;
    }

    /**
     * Bumping the sequence lets clients spot a new swing even when two swings start at the same
     * synced age.
     */
    private void triggerWhipAnimation() {
        attackCooldown = WHIP_COOLDOWN_TICKS;
        this.f_19804_.m_135381_(DATA_ATTACK_SEQUENCE, this.f_19804_.m_135370_(DATA_ATTACK_SEQUENCE) + 1);
        // Blocked and successful strikes share the same animation timing and cooldown.
        this.f_19804_.m_135381_(DATA_ATTACK_START_AGE, activeAge());
    }

    /**
     * Paths toward the target, clamped to stop short of sect barrier shells.
     */
    public void moveToGuardPoint(ServerLevel server, Vec3 target, double speed) {
        if (!isActivePhase() || target == null) return;
        Vec3 destination = guardedDestination(server, target);
        // Destinations within 0.001 blocks (1e-6 squared) stop navigation instead of starting a
        // path to where the guardian already stands.
        if (destination.m_82557_(this.m_20182_()) <= 1.0e-6) {
            this.m_21573_().m_26573_();
            return;
        }
        // Speed is clamped to 0.1 through 1.25 whatever the goal passes.
        this.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_,
                destination.f_82481_, Mth.m_14008_(speed, 0.1, 1.25));
    }

    /**
     * Moves the guardian one bounded horizontal step toward the target when the
     * step is free of blocks, fluids and living entities and has ground below it.
     */
    public boolean protectiveStepToward(
            ServerLevel server, Vec3 target, double maxStep, double arrivalBlocks) {
        // Refuses when released, when arguments are null, non-finite or out of range, or when the
        // guardian is airborne, in water or in lava.
        if (!isActivePhase() || server == null || target == null
                || !Double.isFinite(maxStep) || maxStep <= 0.0
                || !Double.isFinite(arrivalBlocks) || arrivalBlocks < 0.0
                || !this.m_20096_() || this.m_20072_() || this.m_20077_()) return false;
        Vec3 bounded = guardedDestination(server, target);
        double dx = bounded.f_82479_ - this.m_20185_();
        double dz = bounded.f_82481_ - this.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // The step stops arrivalBlocks short of the destination. Example: 3 blocks away with
        // arrival 1 and maxStep 0.5 gives a 0.5 step; 1.2 away gives 0.2; closer than arrival
        // gives a negative step and returns false.
        double step = Math.min(maxStep, distance - arrivalBlocks);
        if (!Double.isFinite(distance) || !Double.isFinite(step) || step <= 1.0e-6) return false;
        Vec3 movement = new Vec3(dx, 0.0, dz).m_82490_(step / distance);
        // The hitbox shifted by the planned step, used for the block, fluid and entity checks.
        AABB box = this.m_20191_().m_82383_(movement);
        // The support probe is inset slightly and reaches just below the box
        // to check for ground under the step.
        double clearance = 0.05;
        // The shifted box must hit no blocks and hold no fluid.
        if (!server.m_45756_(this, box) || server.m_46855_(box)) return false;
        // A thin slab 0.08 below the shifted feet, inset 0.05 on each side, so blocks at the edges
        // do not count as ground.
        AABB support = new AABB(
                box.f_82288_ + clearance,
                box.f_82289_ - 0.08,
                box.f_82290_ + clearance,
                box.f_82291_ - clearance,
                box.f_82289_,
                box.f_82293_ - clearance);
        // False when the slab is empty, meaning nothing to stand on, or when another live,
        // collidable living entity already fills the shifted box.
        if (server.m_45756_(this, support) || !server.m_6443_(LivingEntity.class, box,
                candidate -> candidate != this
                        && candidate.m_6084_() && candidate.m_5829_()).isEmpty()) return false;
        Vec3 before = this.m_20182_();
        // Movement goes through the normal collision move, so the actual displacement may be
        // shorter than planned.
        this.m_6478_(MoverType.SELF, movement);
        Vec3 actual = this.m_20182_().m_82546_(before);
        // Counts as taken only if the horizontal move exceeds 1e-8 squared (0.0001 blocks).
        boolean committed = actual.f_82479_ * actual.f_82479_
                + actual.f_82481_ * actual.f_82481_ > 1.0e-8;
        // After a step, navigation stops and the move control is pinned to the new position at
        // speed 0, so neither pulls the guardian back the same tick.
        if (committed) {
            this.m_21573_().m_26573_();
            this.m_21566_().m_6849_(
                    this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0);
            this.m_7910_(0.0f);
        }
        return committed;
    }

    /**
     * Returns the target unchanged unless a movement barrier lies on the way, searched with half
     * the hitbox width.
     */
    private Vec3 guardedDestination(ServerLevel server, Vec3 target) {
        Vec3 current = this.m_20182_();
        Vec3 conservativeTarget = target;
        SectProtectionDomeHandler.BarrierHit bounded =
                SectProtectionDomeHandler.findLivingMovementBarrier(
                        server, this, current, target, this.m_20205_() * 0.5);
        if (bounded != null) {
            // Stop a little short of the barrier hit, or stay put when already close.
            Vec3 retreat = bounded.hitPos().m_82546_(current);
            // Within sqrt 0.12 (about 0.35 blocks) of the hit, the guardian stays where it is.
            if (retreat.m_82556_() <= 0.12) return current;
            // Otherwise it stops 0.18 blocks before the hit along the approach. Example: from x 0
            // to a hit at x 2 gives x 1.82.
            conservativeTarget = bounded.hitPos()
                    .m_82546_(retreat.m_82541_().m_82490_(0.18));
        }
        return conservativeTarget;
    }

    // ---- combat / faction safety -------------------------------------------

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // Released guardians and non-finite or non-positive amounts take no damage and report
        // false.
        if (!isActivePhase() || !Float.isFinite(amount) || amount <= 0f) return false;
        if (!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel server) {
            // Attacks from the guardian's own faction are ignored.
            Entity attacker = source.m_7639_();
            if (attacker instanceof LivingEntity living
                    && SummonOwnerRules.sameFaction(server, this, living)) return false;
        }
        // Health is compared before and after, because the base hurt can report true without
        // lowering health.
        float before = this.m_21223_();
        boolean changed = super.m_6469_(source, amount);
        // Only a real health loss on the server bumps the synced hit sequence, emits the bark
        // effect and remembers the attacker for 80 ticks.
        if (changed && !this.m_9236_().f_46443_ && this.m_21223_() < before) {
            this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, this.f_19804_.m_135370_(DATA_HIT_SEQUENCE) + 1);
            WoodenGuardianHandler.emitBarkHit((ServerLevel) this.m_9236_(), this);
            if (source.m_7639_() instanceof LivingEntity attacker) rememberThreat(attacker, 80);
        }
        return changed;
    }

    @Override
    public void m_6667_(@NotNull DamageSource source) {
        // Vanilla death handling is skipped; destruction releases the guardian instead.
        if (this.m_9236_().f_46443_ || !isActivePhase()) return;
        // Health is set to 1 so the guardian stays a living entity while the handler finishes it
        // as DESTROYED. On clients or when already released nothing happens.
        this.m_21153_(1f);
        WoodenGuardianHandler.finish(this, ReleaseReason.DESTROYED);
    }

    /**
     * Null or ACTIVE is treated as TEST_CLEANUP, so a release always stores a terminal reason.
     */
    public boolean beginRelease(@Nullable ReleaseReason reason) {
        ReleaseReason terminal = reason == null || reason == ReleaseReason.ACTIVE
                ? ReleaseReason.TEST_CLEANUP : reason;
        // Only the first release counts; later calls return false and leave the first reason and
        // age unchanged.
        if (!isActivePhase()) return false;
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, terminal.networkId());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135381_(DATA_GUARD_MODE, GuardMode.IDLE.networkId());
        // Freezes the guardian for the release phase: AI off, no target, no path, invulnerable and
        // motionless.
        this.m_21557_(true);
        this.m_6710_(null);
        this.m_21573_().m_26573_();
        this.m_20331_(true);
        this.m_20256_(Vec3.f_82478_);
        return true;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // The handler hears about every server-side removal, including discard at the end of
        // release, before the base removal runs.
        if (!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel server) {
            WoodenGuardianHandler.onEntityRemoved(server, this, reason);
        }
        super.m_142687_(reason);
    }

    /**
     * Never despawns by distance; it can be pushed, picked and collided with only while active.
     */
    @Override
    public boolean m_6785_(double distanceToClosestPlayer) { return false; }
    @Override
    public boolean m_6094_() { return isActivePhase(); }
    @Override
    public boolean m_6087_() { return isActivePhase(); }
    @Override
    public boolean m_5829_() { return isActivePhase(); }
    @Override
    public MobType m_6336_() { return MobType.f_21640_; }

    /**
     * The Forge spawning packet carries the extra fields from writeSpawnData.
     */
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    // ---- persistence/sync --------------------------------------------------

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        // Saves the clamped getter values rather than raw synced data. The owner and threat UUIDs
        // are written only when set.
        super.m_7380_(tag);
        UUID owner = ownerUuid();
        if (owner != null) tag.m_128362_(NBT_OWNER, owner);
        tag.m_128356_(NBT_OWNER_DEATH_EPOCH, ownerDeathEpoch());
        tag.m_128356_(NBT_GENERATION, generation());
        tag.m_128405_(NBT_VISUAL_SEED, visualSeed());
        tag.m_128350_(NBT_DAMAGE, attemptedDamage());
        tag.m_128405_(NBT_ACTIVE_AGE, activeAge());
        tag.m_128344_(NBT_RELEASE_REASON, releaseReason().networkId());
        tag.m_128405_(NBT_RELEASE_AGE, releaseAge());
        tag.m_128344_(NBT_GUARD_MODE, guardMode().networkId());
        tag.m_128405_(NBT_ATTACK_SEQUENCE, attackSequence());
        tag.m_128405_(NBT_ATTACK_START_AGE, attackAnimationStartAge());
        tag.m_128405_(NBT_HIT_SEQUENCE, hitSequence());
        tag.m_128405_(NBT_ATTACK_COOLDOWN, attackCooldown);
        if (rememberedThreat != null) tag.m_128362_(NBT_THREAT, rememberedThreat);
        tag.m_128405_(NBT_THREAT_TICKS, rememberedThreatTicks);
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // Clears the cached owner so the next owner() call resolves by UUID. Entity ids do not
        // survive a reload, so the synced id starts at -1.
        ownerRef = null;
        f_19804_.m_135381_(DATA_OWNER_UUID, tag.m_128403_(NBT_OWNER)
                ? Optional.of(tag.m_128342_(NBT_OWNER)) : Optional.empty());
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, -1);
        // Every loaded value is clamped the same way the getters clamp, so bad NBT cannot push
        // ages, counters or damage out of range.
        ownerDeathEpoch = Math.max(0L, tag.m_128454_(NBT_OWNER_DEATH_EPOCH));
        f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, tag.m_128454_(NBT_GENERATION)));
        f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_(NBT_VISUAL_SEED)));
        f_19804_.m_135381_(DATA_DAMAGE, sanitizeDamage(tag.m_128457_(NBT_DAMAGE)));
        f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(tag.m_128451_(NBT_ACTIVE_AGE), 0, MAX_ACTIVE_AGE));
        ReleaseReason reason = ReleaseReason.fromNetworkId(tag.m_128445_(NBT_RELEASE_REASON));
        // An active guardian saved without an owner is released.
        if (ownerUuid() == null && reason == ReleaseReason.ACTIVE) {
            reason = ReleaseReason.TEST_CLEANUP;
        }
        f_19804_.m_135381_(DATA_RELEASE_REASON, reason.networkId());
        // Unknown guard mode ids load as IDLE through fromNetworkId.
        f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, tag.m_128451_(NBT_RELEASE_AGE)));
        f_19804_.m_135381_(DATA_GUARD_MODE, GuardMode.fromNetworkId(tag.m_128445_(NBT_GUARD_MODE)).networkId());
        f_19804_.m_135381_(DATA_ATTACK_SEQUENCE, Math.max(0, tag.m_128451_(NBT_ATTACK_SEQUENCE)));
        // A missing start age loads as -1000, the same as a fresh guardian.
        f_19804_.m_135381_(
                DATA_ATTACK_START_AGE,
                tag.m_128441_(NBT_ATTACK_START_AGE)
                        ? Mth.m_14045_(tag.m_128451_(NBT_ATTACK_START_AGE), -1000, MAX_ACTIVE_AGE)
                        : -1000);
        f_19804_.m_135381_(DATA_HIT_SEQUENCE, Math.max(0, tag.m_128451_(NBT_HIT_SEQUENCE)));
        // The cooldown is held between 0 and WHIP_COOLDOWN_TICKS.
        attackCooldown = Mth.m_14045_(
                tag.m_128451_(NBT_ATTACK_COOLDOWN), 0, WHIP_COOLDOWN_TICKS);
        rememberedThreat = tag.m_128403_(NBT_THREAT) ? tag.m_128342_(NBT_THREAT) : null;
        rememberedThreatTicks = Math.max(0, tag.m_128451_(NBT_THREAT_TICKS));
        unresolvedOwnerTicks = 0;
        // A guardian loaded in a released state gets its AI off and invulnerability back, matching
        // beginRelease.
        this.m_21557_(reason != ReleaseReason.ACTIVE);
        this.m_20331_(reason != ReleaseReason.ACTIVE);
    }

    /**
     * The field order must match readSpawnData exactly; the owner UUID carries a presence flag in
     * front, and ages and ids use variable-length ints.
     */
    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        UUID owner = ownerUuid();
        buffer.writeBoolean(owner != null);
        if (owner != null) buffer.m_130077_(owner);
        buffer.m_130130_((Integer) this.f_19804_.m_135370_(DATA_OWNER_ENTITY_ID));
        buffer.m_130103_(generation());
        buffer.writeInt(visualSeed());
        buffer.writeFloat(attemptedDamage());
        buffer.m_130130_(activeAge());
        buffer.writeByte(releaseReason().networkId());
        buffer.m_130130_(releaseAge());
        buffer.m_130130_(attackAnimationStartAge());
    }

    /**
     * Reads in writeSpawnData's order and clamps as in m_7378_. Guard mode, sequences, cooldown
     * and threat are not in this buffer.
     */
    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        f_19804_.m_135381_(DATA_OWNER_UUID, buffer.readBoolean()
                ? Optional.of(buffer.m_130259_()) : Optional.empty());
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, buffer.m_130242_());
        f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, buffer.m_130258_()));
        f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        f_19804_.m_135381_(DATA_DAMAGE, sanitizeDamage(buffer.readFloat()));
        f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(buffer.m_130242_(), 0, MAX_ACTIVE_AGE));
        f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.fromNetworkId(buffer.readByte()).networkId());
        f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, buffer.m_130242_()));
        f_19804_.m_135381_(
                DATA_ATTACK_START_AGE,
                Mth.m_14045_(buffer.m_130242_(), -1000, MAX_ACTIVE_AGE));
    }

    /**
     * Empty synced owner UUID reads as null.
     */
    @Nullable @Override public UUID ownerUuid() { return f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null); }
    @Override public long ownerDeathEpoch() { return Math.max(0L, ownerDeathEpoch); }

    @Nullable
    @Override
    public LivingEntity owner(ServerLevel level) {
        UUID uuid = ownerUuid();
        if (level == null || uuid == null) return null;
        // The cached entity is reused only while it is not removed, in the same level and still
        // has the owner's UUID; an owner in another level gives null.
        if (ownerRef != null && !ownerRef.m_213877_()
                && ownerRef.m_9236_() == level && uuid.equals(ownerRef.m_20148_())) {
            f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, ownerRef.m_19879_());
            return ownerRef;
        }
        // Otherwise looks the UUID up in this level and caches the result, or null if it is
        // missing or not a living entity.
        Entity resolved = level.m_8791_(uuid);
        ownerRef = resolved instanceof LivingEntity living ? living : null;
        if (ownerRef != null) {
            f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, ownerRef.m_19879_());
        }
        return ownerRef;
    }

    /**
     * Client-side owner lookup by the synced entity id; always null on the server.
     */
    @Nullable
    public LivingEntity clientOwner() {
        if (!this.m_9236_().f_46443_) return null;
        Entity candidate = this.m_9236_().m_6815_((Integer)
                f_19804_.m_135370_(DATA_OWNER_ENTITY_ID));
        return candidate instanceof LivingEntity living ? living : null;
    }

    /**
     * Every getter clamps or sanitises the raw synced value, so callers never see a negative
     * generation, a zero seed, bad damage or out-of-range ages.
     */
    public long generation() { return Math.max(0L, f_19804_.m_135370_(DATA_GENERATION)); }
    public int visualSeed() { return nonZeroSeed(f_19804_.m_135370_(DATA_VISUAL_SEED)); }
    public float attemptedDamage() { return sanitizeDamage(f_19804_.m_135370_(DATA_DAMAGE)); }
    public int activeAge() { return Mth.m_14045_(f_19804_.m_135370_(DATA_ACTIVE_AGE), 0, MAX_ACTIVE_AGE); }
    public ReleaseReason releaseReason() {
        return ReleaseReason.fromNetworkId(f_19804_.m_135370_(DATA_RELEASE_REASON));
    }
    /**
     * Any release reason other than ACTIVE, including ones decoded from unknown ids, means the
     * guardian is no longer active.
     */
    public boolean isActivePhase() { return releaseReason() == ReleaseReason.ACTIVE; }
    public int releaseAge() { return Math.max(0, f_19804_.m_135370_(DATA_RELEASE_AGE)); }
    public GuardMode guardMode() { return GuardMode.fromNetworkId(f_19804_.m_135370_(DATA_GUARD_MODE)); }
    /**
     * Null is stored as IDLE.
     */
    public void setGuardMode(GuardMode mode) {
        f_19804_.m_135381_(DATA_GUARD_MODE, (mode == null ? GuardMode.IDLE : mode).networkId());
    }
    public int attackSequence() { return Math.max(0, f_19804_.m_135370_(DATA_ATTACK_SEQUENCE)); }
    public int attackAnimationStartAge() {
        return Mth.m_14045_(f_19804_.m_135370_(DATA_ATTACK_START_AGE), -1000, MAX_ACTIVE_AGE);
    }
    public int hitSequence() { return Math.max(0, f_19804_.m_135370_(DATA_HIT_SEQUENCE)); }
    public int attackCooldown() { return attackCooldown; }

    /**
     * Sets the active age directly, clamped to 0 through MAX_ACTIVE_AGE; ignored on clients.
     */
    public void setActiveAgeForGameTest(int value) {
        if (!this.m_9236_().f_46443_) {
            this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(value, 0, MAX_ACTIVE_AGE));
        }
    }

    /**
     * Zero maps to NON_ZERO_SEED_FALLBACK; every other value passes through unchanged.
     */
    private static int nonZeroSeed(int value) {
        return value == 0 ? NON_ZERO_SEED_FALLBACK : value;
    }

    /**
     * NaN and infinities become 0, and negatives are raised to 0.
     */
    private static float sanitizeDamage(float value) {
        return Float.isFinite(value) ? Math.max(0f, value) : 0f;
    }
}
