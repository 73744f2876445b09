/*
 * Holds one thunder strike's fixed facts (owner, domain and target UUIDs, damage, threat tier,
 * sequence, visual seed) in synched entity data, pins itself to a locked position, and advances a
 * synched active age. On the server, each pass through m_8119_ first checks TimeStasisHandler and
 * whether the prison domain and owner still resolve. Once the age reaches WARNING_TICKS it asks
 * NineHeavensThunderPrisonHandler.tryResolveStrike for the hit, records the resolved flag and hit
 * count, then counts on to VISUAL_TICKS before discarding itself. The same fields round-trip
 * through the CompoundTag save and load and the spawn packet, and are clamped on every read.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.NineHeavensThunderPrisonHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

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
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gravity-free companion for 九天雷霆 strikes.
 * It stores the facts handed to it in {@link #configure}; the strike itself is resolved by
 * {@link NineHeavensThunderPrisonHandler}.
 */
public final class NineHeavensThunderStrikeEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Active age at which resolution is attempted; ages 0 to 9 form the warning lead-in.
     */
    public static final int WARNING_TICKS = 10;
    /**
     * Upper clamp for the active age, and the age at which a resolved strike discards itself.
     */
    public static final int VISUAL_TICKS = 26;
    public static final double SKY_STRIKE_HEIGHT = 16.0D;

    /**
     * Used wherever a visual seed of zero would otherwise be stored or read, so visualSeed() never
     * returns 0.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1313363027;

    /**
     * Each fact lives in a synched entry registered for this class; m_8097_ gives every entry its
     * default before configure or a load overwrites it.
     */
    private static final EntityDataAccessor<java.util.Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(NineHeavensThunderStrikeEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<java.util.Optional<UUID>> DATA_DOMAIN_UUID =
            SynchedEntityData.m_135353_(NineHeavensThunderStrikeEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<java.util.Optional<UUID>> DATA_TARGET_UUID =
            SynchedEntityData.m_135353_(NineHeavensThunderStrikeEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Float> DATA_DAMAGE =
            SynchedEntityData.m_135353_(NineHeavensThunderStrikeEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(NineHeavensThunderStrikeEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_THREAT_TIER =
            SynchedEntityData.m_135353_(NineHeavensThunderStrikeEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SEQUENCE =
            SynchedEntityData.m_135353_(NineHeavensThunderStrikeEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Clamped to 0..VISUAL_TICKS; while resolution keeps failing it stays at WARNING_TICKS.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(NineHeavensThunderStrikeEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Set once tryResolveStrike returns a result; after that only the visual countdown runs, and
     * no further resolution is attempted.
     */
    private static final EntityDataAccessor<Boolean> DATA_RESOLVED =
            SynchedEntityData.m_135353_(NineHeavensThunderStrikeEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_HIT_COUNT =
            SynchedEntityData.m_135353_(NineHeavensThunderStrikeEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Rewritten on server passes; true while the strike is paused by stasis, waiting on an
     * unresolved domain or owner, or waiting on a resolution that returned null.
     */
    private static final EntityDataAccessor<Boolean> DATA_VISUALLY_HELD =
            SynchedEntityData.m_135353_(NineHeavensThunderStrikeEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Not synched: the server sets it in configure or from the saved tag, and the client gets it
     * only through readSpawnData.
     */
    private Vec3 lockedPosition = Vec3.f_82478_;
    /**
     * Cached lookups that owner() and domain() revalidate on each call; m_7378_ clears both so
     * they are found again by UUID.
     */
    @Nullable private LivingEntity ownerRef;
    @Nullable private NineHeavensThunderPrisonEntity domainRef;
    /** Server guard; after 40 ticks without a resolvable domain or owner the strike discards itself. */
    private int authorityResolutionGraceAge;

    /**
     * Both flags are set here rather than in configure, so client copies built from the spawn
     * packet get them too.
     */
    public NineHeavensThunderStrikeEntity(EntityType<? extends NineHeavensThunderStrikeEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Rejects any null fact or a non-finite centre before changing any state, so a throwing call
     * leaves the entity as it was. Damage is floored at 0, tier clamped to 0..2 (5 becomes 2),
     * sequence floored at 0 and a zero seed replaced. Age, resolved flag, hit count, held flag and
     * grace counter are reset, so calling it again restarts the strike. Without any call, the
     * domain UUID stays empty and the grace path below discards the strike after 40 passes.
     */
    public void configure(LivingEntity owner, NineHeavensThunderPrisonEntity domain, UUID targetUuid,
                          Vec3 broadcastCenter, float attemptedDamage, int threatTier, int sequence, int visualSeed) {
        if (owner == null || domain == null || targetUuid == null || broadcastCenter == null || !finite(broadcastCenter)) {
            throw new IllegalArgumentException("Thunder strike requires fixed authoritative facts");
        }
        this.ownerRef = owner;
        this.domainRef = domain;
        this.lockedPosition = broadcastCenter;
        this.f_19804_.m_135381_(DATA_OWNER_UUID, java.util.Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_DOMAIN_UUID, java.util.Optional.of(domain.m_20148_()));
        this.f_19804_.m_135381_(DATA_TARGET_UUID, java.util.Optional.of(targetUuid));
        this.f_19804_.m_135381_(DATA_DAMAGE, Math.max(0F, attemptedDamage));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_THREAT_TIER, Mth.m_14045_(threatTier, 0, 2));
        this.f_19804_.m_135381_(DATA_SEQUENCE, Math.max(0, sequence));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_RESOLVED, false);
        this.f_19804_.m_135381_(DATA_HIT_COUNT, 0);
        this.f_19804_.m_135381_(DATA_VISUALLY_HELD, false);
        this.authorityResolutionGraceAge = 0;
        keepAnchored();
    }

    /**
     * Defaults for every synched entry: empty UUIDs, zero counts and flags, and the fallback seed
     * instead of 0, so even an unconfigured entity keeps the non-zero seed rule.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_OWNER_UUID, java.util.Optional.empty());
        this.f_19804_.m_135372_(DATA_DOMAIN_UUID, java.util.Optional.empty());
        this.f_19804_.m_135372_(DATA_TARGET_UUID, java.util.Optional.empty());
        this.f_19804_.m_135372_(DATA_DAMAGE, 0F);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_THREAT_TIER, 0);
        this.f_19804_.m_135372_(DATA_SEQUENCE, 0);
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135372_(DATA_RESOLVED, false);
        this.f_19804_.m_135372_(DATA_HIT_COUNT, 0);
        this.f_19804_.m_135372_(DATA_VISUALLY_HELD, false);
    }

    @Override
    public void m_8119_() {
        // With f_46443_ set, the method only runs the base update and re-anchors, changing no
        // synched state. Any other level must be a ServerLevel, or the strike discards itself.
        if (this.m_9236_().f_46443_) {
            super.m_8119_();
            keepAnchored();
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            this.m_146870_();
            return;
        }
        keepAnchored();
        // After resolution only the visual countdown runs. It pauses while the strike, its domain,
        // owner or target is stopped. Otherwise age rises by one, capped at VISUAL_TICKS, and at
        // 26 the strike discards itself: after resolving at age 10, that takes 16 more unpaused
        // passes.
        if (resolved()) {
            NineHeavensThunderPrisonEntity resolvedDomain = domain(serverLevel);
            LivingEntity resolvedOwner = owner(serverLevel);
            UUID resolvedTargetUuid = targetUuid();
            Entity resolvedTarget = resolvedTargetUuid == null ? null : serverLevel.m_8791_(resolvedTargetUuid);
            boolean visuallyHeld = TimeStasisHandler.pauseEntityTickInStoppedTime(this)
                    || (resolvedDomain != null && TimeStasisHandler.isEntityStopped(resolvedDomain))
                    || (resolvedOwner != null && TimeStasisHandler.isEntityStopped(resolvedOwner))
                    || (resolvedTarget != null && TimeStasisHandler.isEntityStopped(resolvedTarget));
            this.f_19804_.m_135381_(DATA_VISUALLY_HELD, visuallyHeld);
            if (visuallyHeld) return;
            super.m_8119_();
            keepAnchored();
            int age = Math.min(VISUAL_TICKS, activeAge() + 1);
            this.f_19804_.m_135381_(DATA_ACTIVE_AGE, age);
            if (age >= VISUAL_TICKS) this.m_146870_();
            return;
        }
        NineHeavensThunderPrisonEntity domain = domain(serverLevel);
        if (domain != null) {
            NineHeavensThunderPrisonEntity.ReleaseReason domainReason = domain.releaseReason();
            // A domain released for REPLACED, OWNER_LOST or TEST_CLEANUP ends an unresolved strike
            // at once; any other release reason lets it continue.
            if (domainReason == NineHeavensThunderPrisonEntity.ReleaseReason.REPLACED
                    || domainReason == NineHeavensThunderPrisonEntity.ReleaseReason.OWNER_LOST
                    || domainReason == NineHeavensThunderPrisonEntity.ReleaseReason.TEST_CLEANUP) {
                this.m_146870_();
                return;
            }
        }
        // Stasis on the strike or its domain holds it without advancing the age or the grace
        // counter.
        boolean visuallyHeld = TimeStasisHandler.pauseEntityTickInStoppedTime(this)
                || (domain != null && TimeStasisHandler.isEntityStopped(domain));
        this.f_19804_.m_135381_(DATA_VISUALLY_HELD, visuallyHeld);
        if (visuallyHeld) return;
        // A domain UUID that does not resolve, or was never set, marks the strike held and spends
        // grace. The counter is shared with the owner check below and is clamped at 40. It resets
        // only on a pass where both resolve, so 40 such passes since then, not counting stasis
        // pauses, discard the strike.
        if (domain == null) {
            this.f_19804_.m_135381_(DATA_VISUALLY_HELD, true);
            this.authorityResolutionGraceAge = Math.min(40, this.authorityResolutionGraceAge + 1);
            if (this.authorityResolutionGraceAge >= 40) this.m_146870_();
            return;
        }
        LivingEntity owner = owner(serverLevel);
        // Checked before the owner-validity test, so a stopped owner holds the strike without
        // spending grace.
        if (owner != null && TimeStasisHandler.isEntityStopped(owner)) {
            this.f_19804_.m_135381_(DATA_VISUALLY_HELD, true);
            return;
        }
        // An owner that does not resolve, reports m_213877_, or sits in another level spends the
        // same grace counter as a missing domain.
        if (owner == null || owner.m_213877_() || owner.m_9236_() != serverLevel) {
            this.f_19804_.m_135381_(DATA_VISUALLY_HELD, true);
            this.authorityResolutionGraceAge = Math.min(40, this.authorityResolutionGraceAge + 1);
            if (this.authorityResolutionGraceAge >= 40) this.m_146870_();
            return;
        }
        this.authorityResolutionGraceAge = 0;
        // An owner that resolves but fails m_6084_ ends the strike at once, with no grace period.
        if (!owner.m_6084_()) {
            this.m_146870_();
            return;
        }
        UUID uuid = targetUuid();
        Entity target = uuid == null ? null : serverLevel.m_8791_(uuid);
        // A stopped target holds the strike. A target that cannot be found does not block it;
        // resolution is left to the handler.
        if (target != null && TimeStasisHandler.isEntityStopped(target)) {
            this.f_19804_.m_135381_(DATA_VISUALLY_HELD, true);
            return;
        }
        // Reached when the age is already at or past WARNING_TICKS on entry, for example after an
        // earlier failed attempt pinned it at 10. Resolution is retried without advancing the age,
        // and a null result keeps the strike held until the next pass.
        if (activeAge() >= WARNING_TICKS) {
            NineHeavensThunderPrisonHandler.StrikeResult result =
                    NineHeavensThunderPrisonHandler.tryResolveStrike(serverLevel, this, owner);
            if (result == null) {
                this.f_19804_.m_135381_(DATA_VISUALLY_HELD, true);
                return;
            }
            this.f_19804_.m_135381_(DATA_RESOLVED, true);
            this.f_19804_.m_135381_(DATA_HIT_COUNT, Math.max(0, result.hurtTargets()));
            return;
        }
        // Warning lead-in: the age climbs by one on each unheld pass. Entering with age 9, the age
        // becomes 10 and tryResolveStrike runs in this same pass. On success, resolved is set
        // while the age stays 10; on null, the age is written back as WARNING_TICKS and the strike
        // stays held.
        super.m_8119_();
        keepAnchored();
        int age = Math.min(VISUAL_TICKS, activeAge() + 1);
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, age);
        if (!resolved() && age >= WARNING_TICKS) {
            NineHeavensThunderPrisonHandler.StrikeResult result = NineHeavensThunderPrisonHandler.tryResolveStrike(serverLevel, this, owner);
            if (result == null) {
                this.f_19804_.m_135381_(DATA_ACTIVE_AGE, WARNING_TICKS);
                this.f_19804_.m_135381_(DATA_VISUALLY_HELD, true);
                return;
            }
            this.f_19804_.m_135381_(DATA_RESOLVED, true);
            this.f_19804_.m_135381_(DATA_HIT_COUNT, Math.max(0, result.hurtTargets()));
        }
        if (age >= VISUAL_TICKS) this.m_146870_();
    }

    /**
     * Sets motion to Vec3.f_82478_ on every call, and moves the entity back to lockedPosition
     * whenever m_82557_ against it exceeds 1e-12, so drift from the base update cannot build up.
     */
    private void keepAnchored() {
        this.m_20256_(Vec3.f_82478_);
        if (this.m_20182_().m_82557_(lockedPosition) > 1.0E-12D) {
            this.m_6034_(lockedPosition.f_82479_, lockedPosition.f_82480_, lockedPosition.f_82481_);
        }
    }

    /**
     * Returns the cached owner only while it does not report m_213877_, is in this level and
     * carries the stored UUID. Otherwise it looks the UUID up again and caches null when the
     * entity is missing or not a LivingEntity. A null level or empty owner UUID gives null and
     * leaves the cache untouched.
     */
    @Nullable public LivingEntity owner(ServerLevel level) {
        UUID id = ownerUuid();
        if (id == null || level == null) return null;
        if (ownerRef != null && !ownerRef.m_213877_() && ownerRef.m_9236_() == level && id.equals(ownerRef.m_20148_())) return ownerRef;
        Entity entity = level.m_8791_(id);
        ownerRef = entity instanceof LivingEntity living ? living : null;
        return ownerRef;
    }

    /**
     * Same caching rule as owner(), but only a NineHeavensThunderPrisonEntity counts as a match.
     */
    @Nullable public NineHeavensThunderPrisonEntity domain(ServerLevel level) {
        UUID id = domainUuid();
        if (id == null || level == null) return null;
        if (domainRef != null && !domainRef.m_213877_() && domainRef.m_9236_() == level && id.equals(domainRef.m_20148_())) return domainRef;
        Entity entity = level.m_8791_(id);
        domainRef = entity instanceof NineHeavensThunderPrisonEntity prison ? prison : null;
        return domainRef;
    }

    /**
     * The getters repeat the floors and clamps the writers use, so any value reaching synched data
     * by another path still reads in range; a stored tier of -1 reads as 0.
     */
    @Nullable public UUID ownerUuid() { return this.f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null); }
    @Nullable public UUID domainUuid() { return this.f_19804_.m_135370_(DATA_DOMAIN_UUID).orElse(null); }
    @Nullable public UUID targetUuid() { return this.f_19804_.m_135370_(DATA_TARGET_UUID).orElse(null); }
    public Vec3 lockedPosition() { return lockedPosition; }
    public float attemptedDamage() { return Math.max(0F, this.f_19804_.m_135370_(DATA_DAMAGE)); }
    public int visualSeed() { return nonZeroSeed(this.f_19804_.m_135370_(DATA_VISUAL_SEED)); }
    public int threatTier() { return Mth.m_14045_(this.f_19804_.m_135370_(DATA_THREAT_TIER), 0, 2); }
    public int sequence() { return Math.max(0, this.f_19804_.m_135370_(DATA_SEQUENCE)); }
    public int activeAge() { return Mth.m_14045_(this.f_19804_.m_135370_(DATA_ACTIVE_AGE), 0, VISUAL_TICKS); }
    public boolean resolved() { return this.f_19804_.m_135370_(DATA_RESOLVED); }
    public int hitCount() { return Math.max(0, this.f_19804_.m_135370_(DATA_HIT_COUNT)); }
    public boolean isVisuallyHeld() { return this.f_19804_.m_135370_(DATA_VISUALLY_HELD); }

    /**
     * Answers false for every source and amount, as do the three overrides after it.
     */
    @Override public boolean m_6469_(@NotNull DamageSource source, float amount) { return false; }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_5829_() { return false; }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        this.ownerRef = null;
        this.domainRef = null;
        this.lockedPosition = readVec3(tag, "locked", m_20182_());
        this.f_19804_.m_135381_(DATA_OWNER_UUID, tag.m_128403_("owner") ? java.util.Optional.of(tag.m_128342_("owner")) : java.util.Optional.empty());
        this.f_19804_.m_135381_(DATA_DOMAIN_UUID, tag.m_128403_("domain") ? java.util.Optional.of(tag.m_128342_("domain")) : java.util.Optional.empty());
        this.f_19804_.m_135381_(DATA_TARGET_UUID, tag.m_128403_("target") ? java.util.Optional.of(tag.m_128342_("target")) : java.util.Optional.empty());
        this.f_19804_.m_135381_(DATA_DAMAGE, Math.max(0F, tag.m_128457_("damage")));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visual_seed")));
        this.f_19804_.m_135381_(DATA_THREAT_TIER, Mth.m_14045_(tag.m_128451_("threat_tier"), 0, 2));
        this.f_19804_.m_135381_(DATA_SEQUENCE, Math.max(0, tag.m_128451_("sequence")));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(tag.m_128451_("active_age"), 0, VISUAL_TICKS));
        this.f_19804_.m_135381_(DATA_RESOLVED, tag.m_128471_("resolved"));
        this.f_19804_.m_135381_(DATA_HIT_COUNT, Math.max(0, tag.m_128451_("hit_count")));
        this.authorityResolutionGraceAge = Mth.m_14045_(
                tag.m_128451_("authority_resolution_grace_age"), 0, 40);
        keepAnchored();
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        UUID owner = ownerUuid();
        UUID domain = domainUuid();
        UUID target = targetUuid();
        if (owner != null) tag.m_128362_("owner", owner);
        if (domain != null) tag.m_128362_("domain", domain);
        if (target != null) tag.m_128362_("target", target);
        writeVec3(tag, "locked", lockedPosition);
        tag.m_128350_("damage", attemptedDamage());
        tag.m_128405_("visual_seed", visualSeed());
        tag.m_128405_("threat_tier", threatTier());
        tag.m_128405_("sequence", sequence());
        tag.m_128405_("active_age", activeAge());
        tag.m_128379_("resolved", resolved());
        tag.m_128405_("hit_count", hitCount());
        tag.m_128405_("authority_resolution_grace_age", authorityResolutionGraceAge);
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        writeOptionalUuid(buffer, ownerUuid());
        writeOptionalUuid(buffer, domainUuid());
        writeOptionalUuid(buffer, targetUuid());
        writeVec3(buffer, lockedPosition);
        buffer.writeFloat(attemptedDamage());
        buffer.writeInt(visualSeed());
        buffer.m_130130_(threatTier());
        buffer.m_130130_(sequence());
        buffer.m_130130_(activeAge());
        buffer.writeBoolean(resolved());
        buffer.m_130130_(hitCount());
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        this.f_19804_.m_135381_(DATA_OWNER_UUID, readOptionalUuid(buffer));
        this.f_19804_.m_135381_(DATA_DOMAIN_UUID, readOptionalUuid(buffer));
        this.f_19804_.m_135381_(DATA_TARGET_UUID, readOptionalUuid(buffer));
        Vec3 packedLock = readVec3(buffer);
        lockedPosition = finite(packedLock) ? packedLock : Vec3.f_82478_;
        this.f_19804_.m_135381_(DATA_DAMAGE, Math.max(0F, buffer.readFloat()));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        this.f_19804_.m_135381_(DATA_THREAT_TIER, Mth.m_14045_(buffer.m_130242_(), 0, 2));
        this.f_19804_.m_135381_(DATA_SEQUENCE, Math.max(0, buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(buffer.m_130242_(), 0, VISUAL_TICKS));
        this.f_19804_.m_135381_(DATA_RESOLVED, buffer.readBoolean());
        this.f_19804_.m_135381_(DATA_HIT_COUNT, Math.max(0, buffer.m_130242_()));
        keepAnchored();
    }

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /** Server-side only; ignored on the client. */
    public void setActiveAgeForGameTest(int age) {
        // The age is clamped to 0..VISUAL_TICKS; 40 is stored as 26.
        if (!m_9236_().f_46443_) {
            this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(age, 0, VISUAL_TICKS));
        }
    }

    /**
     * A leading boolean says whether a UUID follows; writeOptionalUuid writes the same layout.
     */
    private static java.util.Optional<UUID> readOptionalUuid(FriendlyByteBuf buffer) {
        return buffer.readBoolean() ? java.util.Optional.of(buffer.m_130259_()) : java.util.Optional.empty();
    }

    private static void writeOptionalUuid(FriendlyByteBuf buffer, @Nullable UUID id) {
        buffer.writeBoolean(id != null);
        if (id != null) buffer.m_130077_(id);
    }

    private static Vec3 readVec3(CompoundTag tag, String key, Vec3 fallback) {
        // 10 is the compound tag type id
        if (!tag.m_128425_(key, 10)) return fallback;
        CompoundTag v = tag.m_128469_(key);
        Vec3 value = new Vec3(v.m_128459_("x"), v.m_128459_("y"), v.m_128459_("z"));
        return finite(value) ? value : fallback;
    }

    private static void writeVec3(CompoundTag tag, String key, Vec3 v) {
        CompoundTag sub = new CompoundTag();
        sub.m_128347_("x", v.f_82479_);
        sub.m_128347_("y", v.f_82480_);
        sub.m_128347_("z", v.f_82481_);
        tag.m_128365_(key, sub);
    }

    /**
     * Reads three raw doubles with no checks; readSpawnData checks that they are finite.
     */
    private static Vec3 readVec3(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static void writeVec3(FriendlyByteBuf buffer, Vec3 v) {
        buffer.writeDouble(v.f_82479_);
        buffer.writeDouble(v.f_82480_);
        buffer.writeDouble(v.f_82481_);
    }

    private static boolean finite(Vec3 v) {
        // Null counts as not finite, so a null position fails the same test as NaN or infinity.
        return v != null && Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
    }

    /**
     * Only 0 maps to the fallback; every other int, negatives included, passes through unchanged.
     */
    private static int nonZeroSeed(int seed) { return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed; }
}
