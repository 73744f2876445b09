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
import com.teldavo.cultivation.talisman.TalismanCarriedEvolutions;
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
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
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
 * Summoned guardian that lives in two phases. ACTIVE guards the owner; any other ReleaseReason
 * means it is winding down and is discarded RELEASE_TICKS later. Most state sits in synced entity
 * data, and every getter re-sanitizes what it reads.
 */
public final class WoodenGuardianEntity extends PathfinderMob implements OwnedSummon, IEntityAdditionalSpawnData {
    public static final float HITBOX_WIDTH = 1.9F;
    public static final float HITBOX_HEIGHT = 3.6F;
    public static final float MAX_HEALTH = 250.0F;
    /**
     * Active lifetime in ticks before the guardian expires. setDurationMultiplier scales it by 1
     * to 8, so the range is 1800 to 14400.
     */
    public static final int MAX_ACTIVE_AGE = 1800;
    public static final int ASSEMBLY_TICKS = 8;
    public static final int RELEASE_TICKS = 40;
    public static final int OWNER_RESOLVE_GRACE_TICKS = 40;
    public static final int WHIP_COOLDOWN_TICKS = 20;
    public static final double WHIP_REACH = 6.0D;
    public static final double OWNER_GUARD_RADIUS = 3.0D;
    public static final double MAX_RETALIATION_DISTANCE_FROM_OWNER = 12.0D;
    /**
     * A visual seed of zero is never stored. nonZeroSeed swaps it for this constant.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x57474744;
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

    private int maxActiveAge = MAX_ACTIVE_AGE;

    public void setDurationMultiplier(int multiplier) {
        // The multiplier is clamped to 1..8. A multiplier of 0 gives 1800, and 3 gives 5400.
        maxActiveAge = MAX_ACTIVE_AGE * Mth.m_14045_(multiplier, 1, 8);
    }

    private static final EntityDataAccessor<Float> DATA_VISUAL_SCALE =
            SynchedEntityData.m_135353_(WoodenGuardianEntity.class, EntityDataSerializers.f_135029_);

    public void setVisualScale(float scale) {
        // NaN or infinite scale falls back to 1.0. Otherwise it is clamped to 1.0..3.375.
        float bounded = Float.isFinite(scale) ? Mth.m_14036_(scale, 1.0F, 3.375F) : 1.0F;
        f_19804_.m_135381_(DATA_VISUAL_SCALE, bounded);
        this.m_6210_();
        AttributeInstance maxHealth = this.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            // Max health follows the scale, e.g. 250 * 3.375 = 843.75. Current health is only
            // lowered to fit the new max, never raised.
            maxHealth.m_22100_(MAX_HEALTH * bounded);
            if (this.m_21223_() > this.m_21233_()) this.m_21153_(this.m_21233_());
        }
    }
    public float visualScale() { return f_19804_.m_135370_(DATA_VISUAL_SCALE); }
    @Override public EntityDimensions m_6972_(@NotNull Pose pose) { return super.m_6972_(pose).m_20388_(visualScale()); }
    @Override public void m_7350_(@NotNull EntityDataAccessor<?> accessor) {
        super.m_7350_(accessor);
        // The dimensions override multiplies by visualScale, so a synced scale change must redo
        // the same call that setVisualScale makes.
        if (DATA_VISUAL_SCALE.equals(accessor)) this.m_6210_();
    }

    public enum ReleaseReason {
        /**
         * These network ids are also written to NBT, so renumbering breaks saved guardians. Only
         * DESTROYED and EXPIRED start a cooldown.
         */
        ACTIVE(0, false), DESTROYED(1, true), EXPIRED(2, true), REPLACED(3, false),
        OWNER_DIED(4, false), OWNER_LOST(5, false), TEST_CLEANUP(6, false);

        private final byte networkId;
        private final boolean startsCooldown;

        ReleaseReason(int networkId, boolean startsCooldown) {
            this.networkId = (byte) networkId;
            this.startsCooldown = startsCooldown;
        }

        public byte networkId() { return networkId; }
        public boolean startsCooldown() { return startsCooldown; }

        /**
         * An unknown id maps to TEST_CLEANUP, never ACTIVE. Corrupt data therefore ends in release
         * rather than a live guardian.
         */
        public static ReleaseReason fromNetworkId(int id) {
            for (ReleaseReason reason : values()) if (reason.networkId == id) return reason;
            return TEST_CLEANUP;
        }
    }

    public enum GuardMode {
        IDLE(0), RETALIATE(1), INTERCEPT(2), FOLLOW(3);

        private final byte networkId;
        GuardMode(int networkId) { this.networkId = (byte) networkId; }
        public byte networkId() { return networkId; }

        /**
         * An unknown id maps to IDLE.
         */
        public static GuardMode fromNetworkId(int id) {
            for (GuardMode mode : values()) if (mode.networkId == id) return mode;
            return IDLE;
        }
    }

    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(WoodenGuardianEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> DATA_OWNER_ENTITY_ID =
            SynchedEntityData.m_135353_(WoodenGuardianEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> DATA_GENERATION =
            SynchedEntityData.m_135353_(WoodenGuardianEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(WoodenGuardianEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_DAMAGE =
            SynchedEntityData.m_135353_(WoodenGuardianEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(WoodenGuardianEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_RELEASE_REASON =
            SynchedEntityData.m_135353_(WoodenGuardianEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_RELEASE_AGE =
            SynchedEntityData.m_135353_(WoodenGuardianEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_GUARD_MODE =
            SynchedEntityData.m_135353_(WoodenGuardianEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_ATTACK_SEQUENCE =
            SynchedEntityData.m_135353_(WoodenGuardianEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_ATTACK_START_AGE =
            SynchedEntityData.m_135353_(WoodenGuardianEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_HIT_SEQUENCE =
            SynchedEntityData.m_135353_(WoodenGuardianEntity.class, EntityDataSerializers.f_135028_);

    private int unresolvedOwnerTicks;
    private long ownerDeathEpoch;
    @Nullable private TalismanCarriedEvolutions carriedEvolutions;
    private int attackCooldown;
    @Nullable private LivingEntity ownerRef;
    @Nullable private UUID rememberedThreat;
    private int rememberedThreatTicks;
    /**
     * MIN_VALUE makes the first observed hurt timestamp count as new. These fields are not saved,
     * so a recorded attacker is picked up again after a reload.
     */
    private int observedOwnerHurtTimestamp = Integer.MIN_VALUE;
    private int observedGuardianHurtTimestamp = Integer.MIN_VALUE;

    public WoodenGuardianEntity(EntityType<? extends WoodenGuardianEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
        // Assigned right after super, so this value replaces whatever the parent constructor set.
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, MAX_HEALTH)
                .m_22268_(Attributes.f_22284_, 8.0D)
                .m_22268_(Attributes.f_22285_, 2.0D)
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22277_, WHIP_REACH + 14.0D)
                .m_22268_(Attributes.f_22278_, 0.65D)
                .m_22268_(Attributes.f_22281_, 1.0D);
    }

    @Override protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new WoodenGuardianRetaliateGoal(this));
        this.f_21345_.m_25352_(2, new WoodenGuardianInterceptGoal(this));
        this.f_21345_.m_25352_(3, new WoodenGuardianFollowGoal(this));
    }

    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(DATA_VISUAL_SCALE, 1.0F);
        f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        f_19804_.m_135372_(DATA_OWNER_ENTITY_ID, -1);
        f_19804_.m_135372_(DATA_GENERATION, 0L);
        f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        f_19804_.m_135372_(DATA_DAMAGE, (float) Spell.WOODEN_GUARDIAN.damage());
        f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        f_19804_.m_135372_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        f_19804_.m_135372_(DATA_RELEASE_AGE, 0);
        f_19804_.m_135372_(DATA_GUARD_MODE, GuardMode.IDLE.networkId());
        f_19804_.m_135372_(DATA_ATTACK_SEQUENCE, 0);
        // -1000 places the last attack animation far in the past, so no swing is shown at spawn.
        // Reads clamp to -1000..maxActiveAge.
        f_19804_.m_135372_(DATA_ATTACK_START_AGE, -1000);
        f_19804_.m_135372_(DATA_HIT_SEQUENCE, 0);
    }

    /**
     * Damage comes from the owner's scaling of the spell's base damage.
     */
    public void configure(LivingEntity owner, long generation, int visualSeed) {
        configure(owner, generation, visualSeed,
                SpellScalingHelper.scaledDamageFloat(owner, Spell.WOODEN_GUARDIAN, Spell.WOODEN_GUARDIAN.damage()));
    }

    public void configure(LivingEntity owner, long generation, int visualSeed, float attemptedDamage) {
        // A null owner is rejected. Without an owner the guardian could never resolve one and
        // would end as OWNER_LOST.
        if (owner == null) throw new IllegalArgumentException("Wooden Guardian requires an owner");
        this.ownerRef = owner;
        f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        // The death epoch is captured only on a server level. It stays 0 otherwise.
        ownerDeathEpoch = owner.m_9236_() instanceof ServerLevel server
                ? SummonOwnerLifecycleData.currentDeathEpoch(server.m_7654_(), owner.m_20148_()) : 0L;
        // A negative generation is stored as 0. Everything below resets the full per-summon state,
        // so a reused entity starts clean.
        f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, generation));
        f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        f_19804_.m_135381_(DATA_DAMAGE, sanitizeDamage(attemptedDamage));
        f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        f_19804_.m_135381_(DATA_GUARD_MODE, GuardMode.IDLE.networkId());
        f_19804_.m_135381_(DATA_ATTACK_SEQUENCE, 0);
        f_19804_.m_135381_(DATA_ATTACK_START_AGE, -1000);
        f_19804_.m_135381_(DATA_HIT_SEQUENCE, 0);
        unresolvedOwnerTicks = 0;
        attackCooldown = 0;
        rememberedThreat = null;
        rememberedThreatTicks = 0;
        this.m_21557_(false);
        this.m_20331_(false);
        this.m_21153_(MAX_HEALTH);
    }

    @Override public void m_8119_() {
        // The client runs only the base tick. All lifecycle logic below is server-only.
        if (m_9236_().f_46443_) {
            super.m_8119_();
            return;
        }
        if (!(m_9236_() instanceof ServerLevel level)) {
            m_146870_();
            return;
        }
        // The handler sees every server tick, including ticks during time stasis and the release
        // phase.
        WoodenGuardianHandler.onControllerTick(level, this);
        // While stopped, the base tick is skipped, so the guardian neither ages nor moves.
        if (TimeStasisHandler.isEntityStopped(this)) {
            m_21573_().m_26573_();
            m_20256_(Vec3.f_82478_);
            return;
        }
        if (!isActivePhase()) {
            m_21557_(true);
            m_21573_().m_26573_();
            m_20256_(Vec3.f_82478_);
            super.m_8119_();
            // Release age is capped below MAX_VALUE so it cannot overflow. At RELEASE_TICKS = 40
            // the entity is discarded, 2 seconds at 20 ticks per second.
            int next = Math.min(Integer.MAX_VALUE - 1, releaseAge() + 1);
            f_19804_.m_135381_(DATA_RELEASE_AGE, next);
            if (next >= RELEASE_TICKS) this.m_146870_();
            return;
        }

        LivingEntity owner = owner(level);
        if (owner == null) {
            unresolvedOwnerTicks++;
            m_21573_().m_26573_();
            setGuardMode(GuardMode.IDLE);
            // The owner gets 40 ticks of grace. Because the test is >, the 41st consecutive
            // unresolved tick ends the guardian with OWNER_LOST.
            if (unresolvedOwnerTicks > OWNER_RESOLVE_GRACE_TICKS) {
                WoodenGuardianHandler.finish(this, ReleaseReason.OWNER_LOST);
            }
            return;
        }
        // The owner's current entity id is pushed every tick so clientOwner can find it.
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        unresolvedOwnerTicks = 0;
        if (!owner.m_6084_() || owner.m_213877_()) {
            WoodenGuardianHandler.finish(this, ReleaseReason.OWNER_DIED);
            return;
        }

        updateRetaliationMemory(owner);

        if (m_21525_()) this.m_21557_(false);
        if (attackCooldown > 0) attackCooldown--;
        // The threat is forgotten on the tick its timer reaches 0. A timer already at 0 is left
        // alone.
        if (rememberedThreatTicks > 0 && --rememberedThreatTicks == 0) rememberedThreat = null;
        super.m_8119_();
        // Age is capped at maxActiveAge. Assembly steps are emitted for ages 1..8, completion at
        // exactly 8, and expiry when age reaches maxActiveAge (1800 by default).
        int nextAge = Math.min(maxActiveAge, activeAge() + 1);
        f_19804_.m_135381_(DATA_ACTIVE_AGE, nextAge);
        if (nextAge <= ASSEMBLY_TICKS) WoodenGuardianHandler.emitAssemblyStep(level, this, nextAge);
        if (nextAge == ASSEMBLY_TICKS) WoodenGuardianHandler.emitAssemblyComplete(level, this);
        if (nextAge >= maxActiveAge) {
            WoodenGuardianHandler.finish(this, ReleaseReason.EXPIRED);
            return;
        }
        // The ambient sound plays only after assembly, on ages divisible by 18 (18, 36, ...), and
        // only while the navigation check holds.
        if (nextAge > ASSEMBLY_TICKS && nextAge % 18 == 0 && !m_21573_().m_26571_()) {
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11992_, SoundSource.NEUTRAL,
                    0.22F, 0.72F + f_19796_.m_188501_() * 0.18F);
        }
    }

    /**
     * Uses changes in the hurt timestamps so that each new hit is recorded once. The owner's
     * attacker is held 100 ticks, the guardian's own attacker 80.
     */
    private void updateRetaliationMemory(LivingEntity owner) {
        int timestamp = owner.m_21213_();
        LivingEntity attacker = owner.m_21188_();
        if (timestamp != observedOwnerHurtTimestamp && attacker != null) {
            observedOwnerHurtTimestamp = timestamp;
            rememberThreat(attacker, 100);
        }
        int guardianTimestamp = this.m_21213_();
        LivingEntity guardianAttacker = this.m_21188_();
        if (guardianTimestamp != observedGuardianHurtTimestamp && guardianAttacker != null) {
            observedGuardianHurtTimestamp = guardianTimestamp;
            rememberThreat(guardianAttacker, 80);
        }
    }

    /**
     * Only server-side, living threats the owner can harm are kept. The timer only ever grows: 100
     * remaining plus a new 80 stays 100. The timer is shared, so a newly named threat inherits it.
     */
    public void rememberThreat(@Nullable LivingEntity threat, int ticks) {
        if (!(m_9236_() instanceof ServerLevel level) || threat == null || !threat.m_6084_()) return;
        LivingEntity owner = owner(level);
        if (owner == null || !SummonOwnerRules.canHarm(level, owner, threat)) return;
        rememberedThreat = threat.m_20148_();
        rememberedThreatTicks = Math.max(rememberedThreatTicks, Math.max(1, ticks));
        // Mob threats are passed this guardian, drawing them onto it.
        if (threat instanceof Mob mob) mob.m_6710_(this);
    }

    /**
     * The stored UUID is re-checked on every read. The entity must be loaded, alive and still
     * harmable, otherwise this returns null.
     */
    @Nullable public LivingEntity rememberedThreat(ServerLevel level) {
        if (rememberedThreat == null || rememberedThreatTicks <= 0) return null;
        Entity entity = level.m_8791_(rememberedThreat);
        if (!(entity instanceof LivingEntity living) || !living.m_6084_()) return null;
        LivingEntity owner = owner(level);
        return owner != null && SummonOwnerRules.canHarm(level, owner, living) ? living : null;
    }

    /**
     * A threat is only acted on within 12 blocks of the owner, compared squared against 144.
     */
    @Nullable public LivingEntity actionableRetaliationThreat(ServerLevel level) {
        LivingEntity owner = owner(level);
        LivingEntity threat = rememberedThreat(level);
        return owner != null && threat != null && owner.m_20280_(threat) <= MAX_RETALIATION_DISTANCE_FROM_OWNER * MAX_RETALIATION_DISTANCE_FROM_OWNER
                ? threat : null;
    }

    public boolean tryWhip(ServerLevel level, LivingEntity target) {
        LivingEntity owner = owner(level);
        // No whip until assembly is done (activeAge >= 8) or while releasing.
        if (!isActivePhase() || activeAge() < ASSEMBLY_TICKS || owner == null || target == null || !target.m_6084_()) return false;
        // Reach is compared squared: 6 blocks means 36.
        if (attackCooldown > 0 || m_20280_(target) > WHIP_REACH * WHIP_REACH) return false;
        if (!SummonOwnerRules.canHarm(level, owner, target)) return false;
        // The ray runs from 62% of the guardian's height to 55% of the target's height.
        Vec3 start = m_20182_().m_82520_(0.0D, m_20206_() * 0.62D, 0.0D);
        Vec3 end = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D);
        HitResult solid = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        SectProtectionDomeHandler.BarrierHit barrier =
                SectProtectionDomeHandler.findSpellBarrier(level, owner, start, end);
        double solidDistance = solid.m_6662_() == HitResult.Type.BLOCK ? solid.m_82450_().m_82557_(start) : Double.POSITIVE_INFINITY;
        double barrierDistance = barrier == null ? Double.POSITIVE_INFINITY : barrier.hitPos().m_82557_(start);
        // A barrier wins ties with a block within 1e-6. It absorbs the base attempted damage, not
        // the evolution-modified amount.
        if (barrier != null && barrierDistance <= solidDistance + 0.000001D) {
            SectProtectionDomeHandler.consumeSpellBarrierHit(level, barrier, attemptedDamage(), this);
            // A blocked swing still animates and still starts the 20-tick cooldown.
            triggerWhipAnimation();
            return false;
        }
        // Any block before the target's point also stops the whip.
        if (solidDistance + 0.000001D < end.m_82557_(start)) {
            triggerWhipAnimation();
            return false;
        }

        triggerWhipAnimation();
        float whipDamage = carriedEvolutions == null
                ? attemptedDamage()
                : carriedEvolutions.modifyOutgoingDamage(target, attemptedDamage());
        // Health is read before damage so afterDamage can compare. afterDamage runs even when the
        // hit did not land.
        float healthBeforeWhip = target.m_21223_();
        boolean hurt = target.m_6469_(SpellDamageSourceHelper.indirectSpell(this, owner), whipDamage);
        if (carriedEvolutions != null && m_9236_() instanceof ServerLevel whipLevel) {
            carriedEvolutions.afterDamage(whipLevel, owner, target, healthBeforeWhip, hurt,
                    target.m_20191_().m_82399_());
        }
        // Effects, knockback, retargeting and sounds apply only when the damage call reports
        // success.
        if (hurt) {
            rememberThreat(target, 80);
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 24, 0, false, true, true), owner);
            Vec3 push = target.m_20182_().m_82546_(m_20182_());
            target.m_147240_(0.35D, -push.f_82479_, -push.f_82481_);
            if (target instanceof Mob mob) {
                mob.m_6710_(this);
                mob.m_6703_(this);
            }
            WoodenGuardianHandler.emitWhipHit(level, this, target);
            level.m_6263_(null, m_20185_(), m_20186_() + 1.2D, m_20189_(), SoundEvents.f_144073_,
                    SoundSource.NEUTRAL, 0.75F, 0.72F);
        }
        return hurt;
    }

    /**
     * The sequence counter changes on every swing, so observers see a new swing even if the start
     * age repeats.
     */
    private void triggerWhipAnimation() {
        attackCooldown = WHIP_COOLDOWN_TICKS;
        f_19804_.m_135381_(DATA_ATTACK_SEQUENCE, f_19804_.m_135370_(DATA_ATTACK_SEQUENCE) + 1);
        f_19804_.m_135381_(DATA_ATTACK_START_AGE, activeAge());
    }

    public void moveToGuardPoint(ServerLevel level, Vec3 desired, double speedModifier) {
        // Destinations are first pulled back from movement barriers. The speed modifier is clamped
        // to 0.10..1.25.
        if (!isActivePhase() || desired == null) return;
        Vec3 destination = guardedDestination(level, desired);
        if (destination.m_82557_(m_20182_()) <= 0.000001D) {
            m_21573_().m_26573_();
            return;
        }
        m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, Mth.m_14008_(speedModifier, 0.10D, 1.25D));
    }

    /**
     * Takes one bounded, horizontal step toward the guarded destination.
     * Returns {@code true} only when this entity's actual position changed.
     */
    public boolean protectiveStepToward(ServerLevel level, Vec3 desired, double maxStep, double stopTolerance) {
        if (!isActivePhase() || level == null || desired == null || !Double.isFinite(maxStep) || maxStep <= 0.0D
                || !Double.isFinite(stopTolerance) || stopTolerance < 0.0D || !m_20096_() || m_20072_() || m_20077_()) {
            return false;
        }

        Vec3 destination = guardedDestination(level, desired);
        Vec3 horizontal = new Vec3(destination.f_82479_ - m_20185_(), 0.0D, destination.f_82481_ - m_20189_());
        double distance = horizontal.m_82553_();
        // The step is the smaller of maxStep and the distance left beyond stopTolerance. For
        // example, distance 2.0 with tolerance 0.5 and maxStep 0.4 steps 0.4; distance 0.7 steps
        // 0.2. Non-positive results do nothing.
        double allowed = Math.min(maxStep, distance - stopTolerance);
        if (!Double.isFinite(distance) || !Double.isFinite(allowed) || allowed <= 0.000001D) return false;

        Vec3 step = horizontal.m_82490_(allowed / distance);
        AABB nextBox = m_20191_().m_82383_(step);
        // The shifted box must pass the level checks and must not overlap another living, alive
        // entity that passes the same check this class overrides.
        if (!level.m_45756_(this, nextBox) || level.m_46855_(nextBox)
                || !level.m_6443_(LivingEntity.class, nextBox, living ->
                living != this && living.m_6084_() && living.m_5829_()).isEmpty()) {
            return false;
        }
        // The probe is a slab 0.08 below the shifted box, inset 0.05 per side. If that space is
        // free there is no floor, and the step is refused.
        AABB supportProbe = new AABB(nextBox.f_82288_ + 0.05D, nextBox.f_82289_ - 0.08D, nextBox.f_82290_ + 0.05D,
                nextBox.f_82291_ - 0.05D, nextBox.f_82289_, nextBox.f_82293_ - 0.05D);
        if (level.m_45756_(this, supportProbe)) return false;

        Vec3 before = m_20182_();
        m_6478_(MoverType.SELF, step);
        Vec3 moved = m_20182_().m_82546_(before);
        // Success means horizontal movement of more than 1e-4 blocks (squared 1e-8). Collision can
        // cancel the step.
        boolean succeeded = moved.f_82479_ * moved.f_82479_ + moved.f_82481_ * moved.f_82481_ > 1.0e-8D;
        if (succeeded) {
            // Navigation is stopped and the move target is pinned at the new position so pathing
            // does not pull the guardian back.
            m_21573_().m_26573_();
            m_21566_().m_6849_(m_20185_(), m_20186_(), m_20189_(), 0.0D);
            m_7910_(0.0F);
        }
        return succeeded;
    }

    /**
     * Returns the desired point, or, if a movement barrier lies on the way, a point 0.18 short of
     * it. When the hit is within the 0.12 threshold of the start, the guardian stays put.
     */
    private Vec3 guardedDestination(ServerLevel level, Vec3 desired) {
        Vec3 start = m_20182_();
        Vec3 destination = desired;
        SectProtectionDomeHandler.BarrierHit hit = SectProtectionDomeHandler.findLivingMovementBarrier(
                level, this, start, desired, this.m_20205_() * 0.5D);
        if (hit != null) {
            Vec3 toward = hit.hitPos().m_82546_(start);
            if (toward.m_82556_() <= 0.12D) return start;
            destination = hit.hitPos().m_82546_(toward.m_82541_().m_82490_(0.18D));
        }
        return destination;
    }
    @Override public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // No damage while releasing, and zero, negative or non-finite amounts are ignored.
        if (!isActivePhase() || !Float.isFinite(amount) || amount <= 0.0F) return false;
        if (!m_9236_().f_46443_ && m_9236_() instanceof ServerLevel level) {
            Entity attacker = source.m_7639_();
            // Attackers of the same faction cannot hurt the guardian.
            if (attacker instanceof LivingEntity livingAttacker
                    && SummonOwnerRules.sameFaction(level, this, livingAttacker)) return false;
        }
        float before = m_21223_();
        boolean hurt = super.m_6469_(source, amount);
        // Hit feedback and retaliation happen only when health actually dropped.
        if (!hurt || m_9236_().f_46443_ || m_21223_() >= before) return hurt;
        f_19804_.m_135381_(DATA_HIT_SEQUENCE, f_19804_.m_135370_(DATA_HIT_SEQUENCE) + 1);
        WoodenGuardianHandler.emitBarkHit((ServerLevel) m_9236_(), this);
        if (source.m_7639_() instanceof LivingEntity attacker) rememberThreat(attacker, 80);
        return hurt;
    }

    @Override public void m_6667_(@NotNull DamageSource source) {
        // Only runs on the server during the active phase. Health is left at 1 and the ending goes
        // to the handler as DESTROYED, which starts the cooldown.
        if (m_9236_().f_46443_ || !isActivePhase()) return;
        m_21153_(1.0F);
        WoodenGuardianHandler.finish(this, ReleaseReason.DESTROYED);
    }

    /**
     * Null or ACTIVE becomes TEST_CLEANUP, so a release never leaves the guardian active. Only the
     * first release takes effect; later calls return false.
     */
    public boolean beginRelease(@Nullable ReleaseReason reason) {
        ReleaseReason terminal = reason == null || reason == ReleaseReason.ACTIVE ? ReleaseReason.TEST_CLEANUP : reason;
        if (!isActivePhase()) return false;
        f_19804_.m_135381_(DATA_RELEASE_REASON, terminal.networkId());
        f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        f_19804_.m_135381_(DATA_GUARD_MODE, GuardMode.IDLE.networkId());
        m_21557_(true);
        m_6710_(null);
        m_21573_().m_26573_();
        m_20331_(true);
        m_20256_(Vec3.f_82478_);
        return true;
    }

    @Override public void m_142687_(Entity.RemovalReason reason) {
        if (!m_9236_().f_46443_ && m_9236_() instanceof ServerLevel level) {
            // The handler is told before the base removal runs.
            WoodenGuardianHandler.onEntityRemoved(level, this, reason);
        }
        super.m_142687_(reason);
    }

    @Override public boolean m_6785_(double distanceToClosestPlayer) { return false; }
    /**
     * These three return true only while active, so a releasing guardian is not treated as
     * present.
     */
    @Override public boolean m_6094_() { return isActivePhase(); }
    @Override public boolean m_6087_() { return isActivePhase(); }
    @Override public boolean m_5829_() { return isActivePhase(); }
    @Override public MobType m_6336_() { return MobType.f_21640_; }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }

    @Override public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        // These literal keys carry the duration multiplier's result, the scale and the evolutions
        // alongside the NBT_ keys.
        tag.m_128405_("EvolvedMaxActiveAge", maxActiveAge);
        tag.m_128350_("VisualScale", visualScale());
        if (carriedEvolutions != null) tag.m_128365_("CarriedEvolutions", carriedEvolutions.save());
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

    public void attachCarriedEvolutions(@Nullable TalismanCarriedEvolutions state) {
        this.carriedEvolutions = state;
    }

    @Override public void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // The scale is applied first because it also adjusts max health.
        setVisualScale(tag.m_128441_("VisualScale") ? tag.m_128457_("VisualScale") : 1.0F);
        // maxActiveAge must be restored before the active age below, which is clamped to it. The
        // range is 1800..14400.
        maxActiveAge = tag.m_128441_("EvolvedMaxActiveAge")
                ? Mth.m_14045_(tag.m_128451_("EvolvedMaxActiveAge"), MAX_ACTIVE_AGE, MAX_ACTIVE_AGE * 8)
                : MAX_ACTIVE_AGE;
        carriedEvolutions = tag.m_128441_("CarriedEvolutions")
                ? TalismanCarriedEvolutions.load(tag.m_128469_("CarriedEvolutions")) : null;
        // The cached owner is dropped and the entity id set to -1 until the owner resolves again.
        ownerRef = null;
        f_19804_.m_135381_(DATA_OWNER_UUID, tag.m_128403_(NBT_OWNER)
                ? Optional.of(tag.m_128342_(NBT_OWNER)) : Optional.empty());
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, -1);
        ownerDeathEpoch = Math.max(0L, tag.m_128454_(NBT_OWNER_DEATH_EPOCH));
        f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, tag.m_128454_(NBT_GENERATION)));
        f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_(NBT_VISUAL_SEED)));
        f_19804_.m_135381_(DATA_DAMAGE, sanitizeDamage(tag.m_128457_(NBT_DAMAGE)));
        f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(tag.m_128451_(NBT_ACTIVE_AGE), 0, maxActiveAge));
        ReleaseReason reason = ReleaseReason.fromNetworkId(tag.m_128445_(NBT_RELEASE_REASON));
        // An ownerless guardian saved as active is loaded as TEST_CLEANUP, so it winds down
        // instead of waiting out the grace period.
        if (ownerUuid() == null && reason == ReleaseReason.ACTIVE) reason = ReleaseReason.TEST_CLEANUP;
        f_19804_.m_135381_(DATA_RELEASE_REASON, reason.networkId());
        f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, tag.m_128451_(NBT_RELEASE_AGE)));
        f_19804_.m_135381_(DATA_GUARD_MODE, GuardMode.fromNetworkId(tag.m_128445_(NBT_GUARD_MODE)).networkId());
        f_19804_.m_135381_(DATA_ATTACK_SEQUENCE, Math.max(0, tag.m_128451_(NBT_ATTACK_SEQUENCE)));
        f_19804_.m_135381_(DATA_ATTACK_START_AGE, tag.m_128441_(NBT_ATTACK_START_AGE)
                ? Mth.m_14045_(tag.m_128451_(NBT_ATTACK_START_AGE), -1000, maxActiveAge) : -1000);
        f_19804_.m_135381_(DATA_HIT_SEQUENCE, Math.max(0, tag.m_128451_(NBT_HIT_SEQUENCE)));
        attackCooldown = Mth.m_14045_(tag.m_128451_(NBT_ATTACK_COOLDOWN), 0, WHIP_COOLDOWN_TICKS);
        rememberedThreat = tag.m_128403_(NBT_THREAT) ? tag.m_128342_(NBT_THREAT) : null;
        rememberedThreatTicks = Math.max(0, tag.m_128451_(NBT_THREAT_TICKS));
        // The owner grace period restarts after loading.
        unresolvedOwnerTicks = 0;
        // The flags follow the phase: both are on for any reason other than ACTIVE.
        this.m_21557_(reason != ReleaseReason.ACTIVE);
        this.m_20331_(reason != ReleaseReason.ACTIVE);
    }

    /**
     * The write order must match readSpawnData field for field. Guard mode and the sequence
     * counters are not sent here.
     */
    @Override public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.m_130130_(maxActiveAge);
        UUID owner = ownerUuid();
        buffer.writeBoolean(owner != null);
        if (owner != null) buffer.m_130077_(owner);
        buffer.m_130130_(f_19804_.m_135370_(DATA_OWNER_ENTITY_ID));
        buffer.m_130103_(generation());
        buffer.writeInt(visualSeed());
        buffer.writeFloat(attemptedDamage());
        buffer.m_130130_(activeAge());
        buffer.writeByte(releaseReason().networkId());
        buffer.m_130130_(releaseAge());
        buffer.m_130130_(attackAnimationStartAge());
    }

    @Override public void readSpawnData(FriendlyByteBuf buffer) {
        maxActiveAge = Mth.m_14045_(buffer.m_130242_(), MAX_ACTIVE_AGE, MAX_ACTIVE_AGE * 8);
        f_19804_.m_135381_(DATA_OWNER_UUID, buffer.readBoolean() ? Optional.of(buffer.m_130259_()) : Optional.empty());
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, buffer.m_130242_());
        f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, buffer.m_130258_()));
        f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        f_19804_.m_135381_(DATA_DAMAGE, sanitizeDamage(buffer.readFloat()));
        f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(buffer.m_130242_(), 0, maxActiveAge));
        f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.fromNetworkId(buffer.readByte()).networkId());
        f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, buffer.m_130242_()));
        f_19804_.m_135381_(DATA_ATTACK_START_AGE, Mth.m_14045_(buffer.m_130242_(), -1000, maxActiveAge));
    }

    @Nullable @Override public UUID ownerUuid() { return f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null); }
    @Override public long ownerDeathEpoch() { return Math.max(0L, ownerDeathEpoch); }
    /**
     * The cached owner is reused only if it is not removed, is in the same level and has the same
     * UUID. Otherwise it is looked up by UUID. Each success refreshes the synced entity id.
     */
    @Nullable @Override public LivingEntity owner(ServerLevel level) {
        UUID owner = ownerUuid();
        if (level == null || owner == null) return null;
        if (ownerRef != null && !ownerRef.m_213877_() && ownerRef.m_9236_() == level
                && owner.equals(ownerRef.m_20148_())) {
            f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, ownerRef.m_19879_());
            return ownerRef;
        }
        Entity loaded = level.m_8791_(owner);
        ownerRef = loaded instanceof LivingEntity living ? living : null;
        if (ownerRef != null) f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, ownerRef.m_19879_());
        return ownerRef;
    }

    /**
     * Client only. It resolves through the synced entity id, since the client has no UUID lookup
     * here.
     */
    @Nullable public LivingEntity clientOwner() {
        if (!m_9236_().f_46443_) return null;
        Entity loaded = m_9236_().m_6815_(f_19804_.m_135370_(DATA_OWNER_ENTITY_ID));
        return loaded instanceof LivingEntity living ? living : null;
    }

    public long generation() { return Math.max(0L, f_19804_.m_135370_(DATA_GENERATION)); }
    public int visualSeed() { return nonZeroSeed(f_19804_.m_135370_(DATA_VISUAL_SEED)); }
    public float attemptedDamage() { return sanitizeDamage(f_19804_.m_135370_(DATA_DAMAGE)); }
    public int activeAge() { return Mth.m_14045_(f_19804_.m_135370_(DATA_ACTIVE_AGE), 0, maxActiveAge); }
    public ReleaseReason releaseReason() {
        return ReleaseReason.fromNetworkId(f_19804_.m_135370_(DATA_RELEASE_REASON));
    }
    public boolean isActivePhase() { return releaseReason() == ReleaseReason.ACTIVE; }
    public int releaseAge() { return Math.max(0, f_19804_.m_135370_(DATA_RELEASE_AGE)); }
    public GuardMode guardMode() { return GuardMode.fromNetworkId(f_19804_.m_135370_(DATA_GUARD_MODE)); }
    public void setGuardMode(GuardMode mode) {
        f_19804_.m_135381_(DATA_GUARD_MODE, (mode == null ? GuardMode.IDLE : mode).networkId());
    }
    public int attackSequence() { return Math.max(0, f_19804_.m_135370_(DATA_ATTACK_SEQUENCE)); }
    public int attackAnimationStartAge() {
        return Mth.m_14045_(f_19804_.m_135370_(DATA_ATTACK_START_AGE), -1000, maxActiveAge);
    }
    public int hitSequence() { return Math.max(0, f_19804_.m_135370_(DATA_HIT_SEQUENCE)); }
    public int attackCooldown() { return attackCooldown; }
    /**
     * Ignored on the client. The age is clamped to 0..1800.
     */
    public void setActiveAgeForGameTest(int age) {
        if (!m_9236_().f_46443_) f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(age, 0, MAX_ACTIVE_AGE));
    }

    private static int nonZeroSeed(int value) {
        return value == 0 ? NON_ZERO_SEED_FALLBACK : value;
    }

    /**
     * NaN, infinite and negative damage all become 0.
     */
    private static float sanitizeDamage(float value) {
        return Float.isFinite(value) ? Math.max(0.0F, value) : 0.0F;
    }
}
