/*
 * Keeps a living target pinned where the bind was created. Gameplay runs only on the server, and
 * the state used for rendering sits in synced entity data: health, age, release reason, hit info,
 * size and seed. initialize records the target, caster and anchor and seeds the synced fields.
 * Each server tick then resolves the target by UUID, re-pins it and counts the active age, while
 * hits and the target burning lower the vine's health. beginRelease moves the bind into a TIMEOUT,
 * BROKEN or BURNED state and restarts the state clock, after which the entity lasts only that
 * reason's release lifetime; time stops and an unresolved target shift the synced timestamps
 * forward so the visuals hold still.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Vine bind that roots a living target in place until it times out, is broken or burns away.
 *
 * The server drives all gameplay; the state used for rendering lives in synced entity data.
 */
public final class VerdantBindEntity extends Entity implements IEntityAdditionalSpawnData {

    /**
     * Starting and upper health: healthFraction divides by it, and loaded health is bounded to
     * 0..this value.
     */
    public static final float MAX_HEALTH = 60.0F;
    /**
     * Base active lifetime in ticks; the per-tick timeout check uses the scaled maxActiveTicks,
     * not this constant.
     */
    public static final int MAX_ACTIVE_TICKS = 160;
    private int maxActiveTicks = MAX_ACTIVE_TICKS;

    /**
     * A burning target takes BURN_TICK_DAMAGE once per this many active ticks. With 60 health that
     * is 15 hits, so a bind burning from the start would break at active age 300, past the default
     * 160-tick timeout unless the duration is scaled.
     */
    public static final int BURN_INTERVAL_TICKS = 20;
    public static final float BURN_TICK_DAMAGE = 4.0F;
    /**
     * Release lifetimes: how long each reason keeps the entity alive after beginRelease, measured
     * against stateAge in tickReleased.
     */
    public static final int TIMEOUT_RELEASE_TICKS = 12;
    public static final int BROKEN_RELEASE_TICKS = 14;
    public static final int BURNED_RELEASE_TICKS = 16;

    /**
     * Ticks a freshly loaded active bind waits for its target UUID to resolve before ending; each
     * waiting tick freezes the visual timeline.
     */
    public static final int LOAD_TARGET_GRACE_TICKS = 40;
    /**
     * Substituted for a visual seed of zero, so the synced seed is never zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1447184718;
    /**
     * Squared distance, 1e-4 blocks, at or below which a player is placed directly instead of
     * being moved through the player's connection handler.
     */
    private static final double ROOT_POSITION_EPSILON_SQR = 1.0E-8D;

    /**
     * Scales the active lifetime by a whole multiplier bounded to 1..8; for example, 3 gives 480
     * ticks. The value is not synced and is kept only through NBT.
     */
    public void setDurationMultiplier(int multiplier) {
        this.maxActiveTicks = MAX_ACTIVE_TICKS * Mth.m_14045_(multiplier, 1, 8);
    }

    public int maxActiveTicks() { return this.maxActiveTicks; }

    /**
     * Synced release state as the enum's network byte: ACTIVE while binding, otherwise the reason
     * for release.
     */
    private static final EntityDataAccessor<Byte> DATA_RELEASE_REASON =
            SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Game time at which the current state began, set by initialize and again by beginRelease; -1
     * means unset, and stateAge then falls back to activeAge.
     */
    private static final EntityDataAccessor<Long> DATA_STATE_START_GAME_TIME =
            SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_TARGET_ENTITY_ID =
            SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_HEALTH =
            SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_BIND_HEIGHT =
            SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_BIND_RADIUS =
            SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Game time of the latest vine hit, -1 before any hit; the sequence below counts hits one by
     * one, so two hits in the same tick still differ.
     */
    private static final EntityDataAccessor<Long> DATA_LAST_HIT_GAME_TIME =
            SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> DATA_HIT_SEQUENCE =
            SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_LAST_HIT_KIND =
            SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_135027_);

    @Nullable
    private UUID targetUuid;
    @Nullable
    private UUID casterUuid;
    private double anchorX;
    private double anchorY;
    private double anchorZ;
    /**
     * Active age at which the next burn hit is due, advanced in steps of BURN_INTERVAL_TICKS.
     */
    private int nextBurnActiveTick = BURN_INTERVAL_TICKS;
    /**
     * Remaining ticks the server tick tolerates an unresolved target; only loading sets it, and
     * any successful resolve clears it.
     */
    private int targetResolveGraceTicks;

    public VerdantBindEntity(EntityType<? extends VerdantBindEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * Server-side constructor that uses the registered entity type and then runs initialize.
     */
    public VerdantBindEntity(ServerLevel level, LivingEntity caster, LivingEntity target,
                             int visualSeed) {
        this(ModEntities.VERDANT_BIND.get(), level);
        initialize(caster, target, visualSeed);
    }

    /**
     * Needs a target, while the caster may be null. The anchor is the target's position at this
     * moment, and the bind is placed on it. An immune target is not rooted here; the next server
     * tick sees the immunity and ends the bind.
     */
    public void initialize(@Nullable LivingEntity caster, LivingEntity target, int visualSeed) {
        this.targetUuid = target.m_20148_();
        this.casterUuid = caster == null ? null : caster.m_20148_();
        this.anchorX = target.m_20185_();
        this.anchorY = target.m_20186_();
        this.anchorZ = target.m_20189_();
        this.targetResolveGraceTicks = 0;
        this.nextBurnActiveTick = BURN_INTERVAL_TICKS;

        this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, target.m_19879_());
        this.f_19804_.m_135381_(DATA_HEALTH, MAX_HEALTH);
        // Size follows the target: height 1.8 gives 1.8*0.55=0.99, and width 0.6 gives
        // 0.6*0.72+0.18=0.612, both inside the bounds passed alongside.
        this.f_19804_.m_135381_(DATA_BIND_HEIGHT, Mth.m_14036_(target.m_20206_() * 0.55F, 0.65F, 1.45F));
        this.f_19804_.m_135381_(DATA_BIND_RADIUS, Mth.m_14036_(target.m_20205_() * 0.72F + 0.18F, 0.48F, 1.05F));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        // The state clock starts at creation, so stateAge counts active time from here.
        this.f_19804_.m_135381_(DATA_STATE_START_GAME_TIME, this.m_9236_().m_46467_());
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_LAST_HIT_GAME_TIME, -1L);
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, 0);
        this.f_19804_.m_135381_(DATA_LAST_HIT_KIND, HitKind.NONE.networkId());

        this.m_6034_(this.anchorX, this.anchorY, this.anchorZ);
        if (!DharmaBodyControlImmunityHandler.isImmune(target,
                DharmaBodyControlImmunityHandler.ControlKind.VERDANT_BIND)) {
            rootTarget(target);
        }
    }

    /**
     * Registers every synced field. The size, seed and hit defaults here match the fallbacks the
     * NBT reader uses for missing keys.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135372_(DATA_STATE_START_GAME_TIME, -1L);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_TARGET_ENTITY_ID, 0);
        this.f_19804_.m_135372_(DATA_HEALTH, MAX_HEALTH);
        this.f_19804_.m_135372_(DATA_BIND_HEIGHT, 1.0F);
        this.f_19804_.m_135372_(DATA_BIND_RADIUS, 0.62F);
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135372_(DATA_LAST_HIT_GAME_TIME, -1L);
        this.f_19804_.m_135372_(DATA_HIT_SEQUENCE, 0);
        this.f_19804_.m_135372_(DATA_LAST_HIT_KIND, HitKind.NONE.networkId());
    }

    /**
     * Only the base tick runs on the client. On the server an active tick goes: resolve the target
     * (with load grace), end on a dead, removed or other-level target, end on immunity, pause on
     * stopped time, then base tick, re-anchor, root, age, burn and timeout.
     */
    @Override
    public void m_8119_() {
        if (this.m_9236_().f_46443_) {
            super.m_8119_();
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            this.m_146870_();
            return;
        }
        if (!isBindingActive()) {
            tickReleased(server);
            return;
        }

        LivingEntity target = resolveServerTarget(server);
        if (target == null) {
            // Grace is set only by loading: hold here, shifting the timestamps, so nothing
            // advances while the target is still missing.
            if (this.targetResolveGraceTicks > 0) {
                --this.targetResolveGraceTicks;
                freezeVisualTimelineOneTick();
                return;
            }
            this.m_146870_();
            return;
        }
        if (!target.m_6084_() || target.m_213877_() || target.m_9236_() != this.m_9236_()) {
            this.m_146870_();
            return;
        }
        if (DharmaBodyControlImmunityHandler.isImmune(target,
                DharmaBodyControlImmunityHandler.ControlKind.VERDANT_BIND)) {
            discardImmediately();
            return;
        }

        // If TimeStasisHandler reports this entity paused or the target stopped, the base tick,
        // rooting and aging are all skipped and the timestamps are shifted so the animation holds.
        boolean targetFrozen = TimeStasisHandler.pauseEntityTickInStoppedTime(this)
                || TimeStasisHandler.isEntityStopped(target);
        if (targetFrozen) {
            freezeVisualTimelineOneTick();
            return;
        }

        super.m_8119_();
        // Reset the bind's own position to the anchor each tick so the base tick cannot drift it.
        this.m_6034_(this.anchorX, this.anchorY, this.anchorZ);
        rootTarget(target);

        // Age lives in synced data so clients read the same count; it drives the tighten cue, the
        // burn schedule and the timeout.
        int age = activeAge() + 1;
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, age);

        // Runs on exactly one increment, the fourth active tick.
        if (age == 4) {
            VerdantBindFeedback.tighten(server, this);
        }

        // Burn hits follow active age, not game time, so paused ticks never count. If burning
        // starts at age 35 with the next hit due at 20, the loop moves the due age to 40: one hit
        // lands now and the next at 40, rather than a burst for missed intervals.
        if (target.m_6060_() && age >= this.nextBurnActiveTick) {
            while (this.nextBurnActiveTick <= age) {
                this.nextBurnActiveTick += BURN_INTERVAL_TICKS;
            }
            applyVineDamage(server, BURN_TICK_DAMAGE, HitKind.BURN_TICK, true);
            // The burn hit may have broken the bind; stop so the timeout check does not follow a
            // release.
            if (!isBindingActive()) {
                return;
            }
        }

        // With a multiplier of 1, release by timeout begins at age 160.
        if (age >= this.maxActiveTicks) {
            beginRelease(ReleaseReason.TIMEOUT);
        }
    }

    /**
     * A released bind only plays out its release: the state clock started by beginRelease runs
     * until the reason's lifetime (12 ticks for TIMEOUT), then the entity ends. Stopped time
     * shifts the clock instead of advancing it.
     */
    private void tickReleased(ServerLevel server) {
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            freezeVisualTimelineOneTick();
            return;
        }
        super.m_8119_();
        if (stateAge(0.0F) >= releaseLifetimeTicks()) {
            this.m_146870_();
        }
    }

    /**
     * On a server, the move to the anchor first goes through PersonalSpiritShieldHandler, which
     * may adjust the position; otherwise the target keeps its current position. Players more than
     * the epsilon away are moved through their f_8906_ handler with their current rotation, and
     * everyone else is placed directly. Velocity is then zeroed, f_19864_ set, and for mobs
     * m_26573_ is called on m_21573_().
     */
    private void rootTarget(LivingEntity target) {
        Vec3 safeAnchor = target.m_9236_() instanceof ServerLevel level
                ? PersonalSpiritShieldHandler.clampDharmaLivingMovement(
                        level, target, target.m_20182_(),
                        new Vec3(this.anchorX, this.anchorY, this.anchorZ))
                : target.m_20182_();
        double dx = target.m_20185_() - safeAnchor.f_82479_;
        double dy = target.m_20186_() - safeAnchor.f_82480_;
        double dz = target.m_20189_() - safeAnchor.f_82481_;
        if (target instanceof ServerPlayer player && dx * dx + dy * dy + dz * dz > ROOT_POSITION_EPSILON_SQR) {
            player.f_8906_.m_9774_(safeAnchor.f_82479_, safeAnchor.f_82480_, safeAnchor.f_82481_,
                    target.m_146908_(), target.m_146909_());
        } else {
            target.m_6034_(safeAnchor.f_82479_, safeAnchor.f_82480_, safeAnchor.f_82481_);
        }
        target.m_20334_(0.0D, 0.0D, 0.0D);
        target.f_19864_ = true;
        if (target instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Adds one tick to both stored timestamps, so game time minus start stays the same and neither
     * stateAge nor hit-age visuals advance on a skipped tick. Unset (-1) values are left alone.
     */
    private void freezeVisualTimelineOneTick() {
        long stateStart = stateStartGameTime();
        if (stateStart >= 0L) {
            this.f_19804_.m_135381_(DATA_STATE_START_GAME_TIME, stateStart + 1L);
        }
        long lastHit = lastHitGameTime();
        if (lastHit >= 0L) {
            this.f_19804_.m_135381_(DATA_LAST_HIT_GAME_TIME, lastHit + 1L);
        }
    }

    /**
     * Looks the target up by UUID in the server level. On success it refreshes the synced entity
     * id for clients and ends any load grace; a missing or non-living entity gives null.
     */
    @Nullable
    private LivingEntity resolveServerTarget(ServerLevel server) {
        if (this.targetUuid == null) {
            return null;
        }
        Entity entity = server.m_8791_(this.targetUuid);
        if (entity instanceof LivingEntity living) {
            this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, living.m_19879_());
            this.targetResolveGraceTicks = 0;
            return living;
        }
        return null;
    }

    /**
     * The server resolves by UUID; clients have only the synced entity id, which initialize and
     * each server resolve keep current.
     */
    @Nullable
    public LivingEntity target() {
        if (!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel server) {
            return resolveServerTarget(server);
        }
        Entity entity = this.m_9236_().m_6815_(this.f_19804_.m_135370_(DATA_TARGET_ENTITY_ID));
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * On the client this just reports whether the bind is active. On the server, damage that is
     * non-positive, non-finite or after release is refused, as is damage with no fire and neither
     * a living attacker nor a living direct source. Fire hits triple: a 5-point fire hit applies
     * 15, so four break a full bind, and such a break counts as BURNED.
     */
    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        if (this.m_9236_().f_46443_) {
            return isBindingActive();
        }
        if (!(this.m_9236_() instanceof ServerLevel server) || !isBindingActive()
                || amount <= 0.0F || !Float.isFinite(amount)) {
            return false;
        }
        boolean fire = VerdantBindFeedback.isFireDamage(source);
        Entity attacker = source.m_7639_();
        Entity direct = source.m_7640_();
        boolean livingHit = fire || attacker instanceof LivingEntity || direct instanceof LivingEntity;
        if (!livingHit) {
            return false;
        }
        float applied = fire ? amount * 3.0F : amount;
        applyVineDamage(server, applied, fire ? HitKind.FIRE : HitKind.NORMAL, fire);
        return true;
    }

    /**
     * Health floors at 0. Every applied hit stamps the time, increments the sequence and records
     * the kind before the feedback plays. The last argument chooses BURNED over BROKEN when health
     * reaches 0.
     */
    private void applyVineDamage(ServerLevel server, float amount, HitKind kind, boolean burnedRelease) {
        if (!isBindingActive() || amount <= 0.0F) {
            return;
        }
        float nextHealth = Math.max(0.0F, health() - amount);
        this.f_19804_.m_135381_(DATA_HEALTH, nextHealth);
        this.f_19804_.m_135381_(DATA_LAST_HIT_GAME_TIME, server.m_46467_());
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, hitSequence() + 1);
        this.f_19804_.m_135381_(DATA_LAST_HIT_KIND, kind.networkId());
        VerdantBindFeedback.hit(server, this, kind);
        if (nextHealth <= 0.0F) {
            beginRelease(burnedRelease ? ReleaseReason.BURNED : ReleaseReason.BROKEN);
        }
    }

    /**
     * Runs only on the server and only once: it ignores released binds and null or ACTIVE reasons,
     * so the first reason wins. The restarted state clock is what tickReleased times against.
     */
    public void beginRelease(ReleaseReason reason) {
        if (this.m_9236_().f_46443_ || !isBindingActive() || reason == null
                || reason == ReleaseReason.ACTIVE) {
            return;
        }
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, reason.networkId());
        this.f_19804_.m_135381_(DATA_STATE_START_GAME_TIME, this.m_9236_().m_46467_());
        if (this.m_9236_() instanceof ServerLevel server) {
            VerdantBindFeedback.release(server, this, reason);
        }
    }

    public void discardImmediately() {
        this.m_146870_();
    }

    /**
     * A released bind still exists until its lifetime ends, so this check, not presence alone,
     * gates the overrides below, damage and the server tick.
     */
    public boolean isBindingActive() {
        return !this.m_213877_() && releaseReason() == ReleaseReason.ACTIVE;
    }

    public float health() {
        return this.f_19804_.m_135370_(DATA_HEALTH);
    }

    public float healthFraction() {
        return Mth.m_14036_(health() / MAX_HEALTH, 0.0F, 1.0F);
    }

    public int activeAge() {
        return this.f_19804_.m_135370_(DATA_ACTIVE_AGE);
    }

    public int visualSeed() {
        return this.f_19804_.m_135370_(DATA_VISUAL_SEED);
    }

    public long stateStartGameTime() {
        return this.f_19804_.m_135370_(DATA_STATE_START_GAME_TIME);
    }

    /**
     * Ticks since the current state began, plus the partial tick for smooth rendering, never below
     * 0; with the start unset, active age stands in.
     */
    public float stateAge(float partialTick) {
        long start = stateStartGameTime();
        if (start < 0L) {
            return Math.max(0.0F, activeAge() + partialTick);
        }
        return Math.max(0.0F, this.m_9236_().m_46467_() - start + partialTick);
    }

    public float bindHeight() {
        return this.f_19804_.m_135370_(DATA_BIND_HEIGHT);
    }

    public float bindRadius() {
        return this.f_19804_.m_135370_(DATA_BIND_RADIUS);
    }

    public long lastHitGameTime() {
        return this.f_19804_.m_135370_(DATA_LAST_HIT_GAME_TIME);
    }

    public int hitSequence() {
        return this.f_19804_.m_135370_(DATA_HIT_SEQUENCE);
    }

    public HitKind lastHitKind() {
        return HitKind.fromNetworkId(this.f_19804_.m_135370_(DATA_LAST_HIT_KIND));
    }

    public ReleaseReason releaseReason() {
        return ReleaseReason.fromNetworkId(this.f_19804_.m_135370_(DATA_RELEASE_REASON));
    }

    /**
     * ACTIVE maps to MAX_VALUE, so a lifetime check would never expire it.
     */
    public int releaseLifetimeTicks() {
        return switch (releaseReason()) {
            case ACTIVE -> Integer.MAX_VALUE;
            case TIMEOUT -> TIMEOUT_RELEASE_TICKS;
            case BROKEN -> BROKEN_RELEASE_TICKS;
            case BURNED -> BURNED_RELEASE_TICKS;
        };
    }

    @Nullable
    public UUID targetUuid() { return this.targetUuid; }

    @Nullable
    public UUID casterUuid() { return this.casterUuid; }

    /**
     * This override and the next follow isBindingActive, so both turn false once the bind is
     * released.
     */
    @Override
    public boolean m_6087_() { return isBindingActive(); }

    @Override
    public boolean m_6097_() { return isBindingActive(); }

    @Override
    public boolean m_6094_() { return false; }

    @Override
    public boolean m_5829_() { return false; }

    @Override
    public float m_6143_() { return 0.25F; }

    /**
     * maxActiveTicks is read first because the active-age bound below depends on it. Loaded values
     * are bounded: lifetime 160..1280, health 0..60, age 0..lifetime, hit sequence at least 0. A
     * missing state start uses the current game time. A missing burn schedule becomes the next
     * multiple of 20 above the age (age 47 gives 60). An active bind gets 40 grace ticks to find
     * its target.
     */
    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        this.maxActiveTicks = tag.m_128441_("EvolvedMaxActiveTicks") ? Mth.m_14045_(tag.m_128451_("EvolvedMaxActiveTicks"), MAX_ACTIVE_TICKS, MAX_ACTIVE_TICKS * 8) : MAX_ACTIVE_TICKS;
        if (tag.m_128403_("target")) {
            this.targetUuid = tag.m_128342_("target");
        }
        if (tag.m_128403_("caster")) {
            this.casterUuid = tag.m_128342_("caster");
        }
        this.anchorX = tag.m_128441_("anchor_x") ? tag.m_128459_("anchor_x") : this.m_20185_();
        this.anchorY = tag.m_128441_("anchor_y") ? tag.m_128459_("anchor_y") : this.m_20186_();
        this.anchorZ = tag.m_128441_("anchor_z") ? tag.m_128459_("anchor_z") : this.m_20189_();

        this.f_19804_.m_135381_(DATA_RELEASE_REASON,
                tag.m_128441_("release_reason") ? tag.m_128445_("release_reason") : ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135381_(DATA_STATE_START_GAME_TIME,
                tag.m_128441_("state_start_game_time") ? tag.m_128454_("state_start_game_time") : this.m_9236_().m_46467_());
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(
                tag.m_128441_("visual_seed") ? tag.m_128451_("visual_seed") : 0));
        this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID,
                tag.m_128441_("target_entity_id") ? tag.m_128451_("target_entity_id") : 0);
        this.f_19804_.m_135381_(DATA_HEALTH, Mth.m_14036_(
                tag.m_128441_("health") ? tag.m_128457_("health") : MAX_HEALTH, 0.0F, MAX_HEALTH));
        this.f_19804_.m_135381_(DATA_BIND_HEIGHT,
                tag.m_128441_("bind_height") ? tag.m_128457_("bind_height") : 1.0F);
        this.f_19804_.m_135381_(DATA_BIND_RADIUS,
                tag.m_128441_("bind_radius") ? tag.m_128457_("bind_radius") : 0.62F);
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(
                tag.m_128441_("active_age") ? tag.m_128451_("active_age") : 0, 0, this.maxActiveTicks));
        this.f_19804_.m_135381_(DATA_LAST_HIT_GAME_TIME,
                tag.m_128441_("last_hit_game_time") ? tag.m_128454_("last_hit_game_time") : -1L);
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, Math.max(0,
                tag.m_128441_("hit_sequence") ? tag.m_128451_("hit_sequence") : 0));
        this.f_19804_.m_135381_(DATA_LAST_HIT_KIND,
                tag.m_128441_("last_hit_kind") ? tag.m_128445_("last_hit_kind") : HitKind.NONE.networkId());
        this.nextBurnActiveTick = tag.m_128441_("next_burn_active_tick")
                ? Math.max(BURN_INTERVAL_TICKS, tag.m_128451_("next_burn_active_tick"))
                : ((activeAge() / BURN_INTERVAL_TICKS) + 1) * BURN_INTERVAL_TICKS;
        this.targetResolveGraceTicks = isBindingActive() ? LOAD_TARGET_GRACE_TICKS : 0;
    }

    /**
     * Writes every field the reader reads back, under the same keys; target and caster are left
     * out when null.
     */
    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        tag.m_128405_("EvolvedMaxActiveTicks", this.maxActiveTicks);
        if (this.targetUuid != null) {
            tag.m_128362_("target", this.targetUuid);
        }
        if (this.casterUuid != null) {
            tag.m_128362_("caster", this.casterUuid);
        }
        tag.m_128347_("anchor_x", this.anchorX);
        tag.m_128347_("anchor_y", this.anchorY);
        tag.m_128347_("anchor_z", this.anchorZ);
        tag.m_128344_("release_reason", releaseReason().networkId());
        tag.m_128356_("state_start_game_time", stateStartGameTime());
        tag.m_128405_("visual_seed", visualSeed());
        tag.m_128405_("target_entity_id", this.f_19804_.m_135370_(DATA_TARGET_ENTITY_ID));
        tag.m_128350_("health", health());
        tag.m_128350_("bind_height", bindHeight());
        tag.m_128350_("bind_radius", bindRadius());
        tag.m_128405_("active_age", activeAge());
        tag.m_128405_("next_burn_active_tick", this.nextBurnActiveTick);
        tag.m_128356_("last_hit_game_time", lastHitGameTime());
        tag.m_128405_("hit_sequence", hitSequence());
        tag.m_128344_("last_hit_kind", lastHitKind().networkId());
    }

    /**
     * Sends target, caster and anchor to new clients, with each UUID behind a presence flag;
     * readSpawnData must read in this exact order.
     */
    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.writeBoolean(this.targetUuid != null);
        if (this.targetUuid != null) {
            buffer.m_130077_(this.targetUuid);
        }
        buffer.writeBoolean(this.casterUuid != null);
        if (this.casterUuid != null) {
            buffer.m_130077_(this.casterUuid);
        }
        buffer.writeDouble(this.anchorX);
        buffer.writeDouble(this.anchorY);
        buffer.writeDouble(this.anchorZ);
    }

    /**
     * Mirror of writeSpawnData; the field order has to match.
     */
    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        this.targetUuid = buffer.readBoolean() ? buffer.m_130259_() : null;
        this.casterUuid = buffer.readBoolean() ? buffer.m_130259_() : null;
        this.anchorX = buffer.readDouble();
        this.anchorY = buffer.readDouble();
        this.anchorZ = buffer.readDouble();
    }

    @Override
    @NotNull
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    /**
     * Release state carried as one byte in synced data and NBT; fromNetworkId reads an unknown
     * byte as ACTIVE.
     */
    public enum ReleaseReason {
        ACTIVE(0), TIMEOUT(1), BROKEN(2), BURNED(3);

        private final byte networkId;

        ReleaseReason(int networkId) {
            this.networkId = (byte) networkId;
        }

        public byte networkId() { return this.networkId; }

        public static ReleaseReason fromNetworkId(byte id) {
            for (ReleaseReason reason : values()) {
                if (reason.networkId == id) {
                    return reason;
                }
            }
            return ACTIVE;
        }
    }

    /**
     * Kind of the most recent vine hit, NONE before any hit; an unknown byte reads back as NONE.
     */
    public enum HitKind {
        NONE(0), NORMAL(1), FIRE(2), BURN_TICK(3);

        private final byte networkId;

        HitKind(int networkId) {
            this.networkId = (byte) networkId;
        }

        public byte networkId() { return this.networkId; }

        public static HitKind fromNetworkId(byte id) {
            for (HitKind kind : values()) {
                if (kind.networkId == id) {
                    return kind;
                }
            }
            return NONE;
        }
    }
}
