/*
 * Keeps one wall segment entity pinned to a block, ages it, melts it down and removes it, while
 * pushing unauthorized living entities out of its box. Nearly all state lives in synced entity
 * data, which configure fills on the server, the save-tag methods persist and the spawn buffer
 * sends once; only the anchor is a plain field. The tick override runs the active phase (repel,
 * age, drip, melt damage) until health reaches zero or age reaches 600. Then release records a
 * reason and a start time, and the released phase discards the entity after 16 or 18 ticks. Damage
 * arrives through the damage-source override or applyBarrierDamage and funnels into
 * applyDamageInternal, while isAuthorized's owner and sect checks gate both damage and repelling.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.util.IceSpellVisualEffects;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A single 1×3×1 segment of a glacial wall. Segments of one wall share a wall
 * id and carry their own segment index; each segment melts away over time.
 */
public final class GlacialWallSegmentEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Lifecycle state shared through one synced byte. ACTIVE means the segment is standing; every
     * other value is the reason it was released and chooses the release effect and lifetime.
     */
    public enum ReleaseReason {
        ACTIVE(0),
        MELTED(1),
        BROKEN(2),
        FIRE_BROKEN(3),
        REPLACED(4);

        private final byte networkId;

        ReleaseReason(int networkId) {
            this.networkId = (byte) networkId;
        }

        public byte networkId() {
            return networkId;
        }

        /**
         * Linear search over the values. An unknown byte falls back to ACTIVE, so a stray id read
         * from a save tag or buffer yields a standing segment.
         */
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
     * Kind of the most recent hit, synced as a byte alongside the hit time, counter and direction.
     */
    public enum HitKind {
        NONE(0),
        NORMAL(1),
        FIRE(2),
        MELT(3);

        private final byte networkId;

        HitKind(int networkId) {
            this.networkId = (byte) networkId;
        }

        public byte networkId() {
            return networkId;
        }

        /**
         * Unknown bytes map to NONE.
         */
        public static HitKind fromNetworkId(byte id) {
            for (HitKind kind : values()) {
                if (kind.networkId == id) {
                    return kind;
                }
            }
            return NONE;
        }
    }

    /**
     * Health and timing in ticks of active age. Melt damage starts after tick 500 and repeats
     * every 20 ticks, so ticks 520, 540, 560, 580 and 600 each remove 4 health, 20 in all. The
     * segment is released as MELTED at tick 600 whatever health is left.
     */
    public static final float MAX_HEALTH = 120.0F;
    public static final int MAX_ACTIVE_TICKS = 600;
    public static final int MELT_START_TICK = 500;
    public static final int MELT_DAMAGE_INTERVAL_TICKS = 20;
    public static final float MELT_DAMAGE = 4.0F;
    /**
     * Lifetimes of the released phase, counted from the game time of the release.
     */
    public static final int BROKEN_RELEASE_TICKS = 16;
    public static final int MELTED_RELEASE_TICKS = 18;

    /**
     * Box size in blocks; the box stays axis aligned on x and z whatever the wall normal is.
     */
    public static final double WALL_WIDTH = 1.0D;
    public static final double WALL_HEIGHT = 3.0D;
    public static final double WALL_THICKNESS = 1.0D;

    /**
     * Substituted whenever a visual seed of zero is given.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x474C574C;
    /**
     * Extra gap left between a pushed entity and the wall face.
     */
    private static final double PUSH_EPSILON = 0.04D;
    /**
     * Horizontal reach of the per-tick sweep for entities to repel.
     */
    private static final double SWEEP_SCAN_RADIUS = 2.5D;
    /**
     * Owner and wall ids are optional; wallId() falls back to this entity's own UUID when the wall
     * id is empty.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(GlacialWallSegmentEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_WALL_UUID =
            SynchedEntityData.m_135353_(GlacialWallSegmentEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Sect id captured at configure time, empty when the owner has none; isAuthorized compares
     * against it after the live owner check fails.
     */
    private static final EntityDataAccessor<String> DATA_OWNER_SECT_ID =
            SynchedEntityData.m_135353_(GlacialWallSegmentEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Long> DATA_CREATED_GAME_TIME =
            SynchedEntityData.m_135353_(GlacialWallSegmentEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> DATA_NORMAL_X =
            SynchedEntityData.m_135353_(GlacialWallSegmentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_NORMAL_Z =
            SynchedEntityData.m_135353_(GlacialWallSegmentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_SEGMENT_INDEX =
            SynchedEntityData.m_135353_(GlacialWallSegmentEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(GlacialWallSegmentEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Mutable state: health, active age, release reason and the game time the current state began.
     */
    private static final EntityDataAccessor<Float> DATA_HEALTH =
            SynchedEntityData.m_135353_(GlacialWallSegmentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(GlacialWallSegmentEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_RELEASE_REASON =
            SynchedEntityData.m_135353_(GlacialWallSegmentEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Long> DATA_STATE_START_GAME_TIME =
            SynchedEntityData.m_135353_(GlacialWallSegmentEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Last-hit record: game time (-1 before any hit), a counter bumped on each hit, kind and unit
     * direction.
     */
    private static final EntityDataAccessor<Long> DATA_LAST_HIT_GAME_TIME =
            SynchedEntityData.m_135353_(GlacialWallSegmentEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> DATA_HIT_SEQUENCE =
            SynchedEntityData.m_135353_(GlacialWallSegmentEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_LAST_HIT_KIND =
            SynchedEntityData.m_135353_(GlacialWallSegmentEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Float> DATA_LAST_HIT_DIR_X =
            SynchedEntityData.m_135353_(GlacialWallSegmentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_LAST_HIT_DIR_Y =
            SynchedEntityData.m_135353_(GlacialWallSegmentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_LAST_HIT_DIR_Z =
            SynchedEntityData.m_135353_(GlacialWallSegmentEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Block the segment is pinned to. It is not synced data and reaches the client only through
     * the spawn buffer.
     */
    private BlockPos anchor = BlockPos.f_121853_;

    public GlacialWallSegmentEntity(EntityType<? extends GlacialWallSegmentEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * Fills every synced field for a new segment and places it. A null owner, wall id or anchor is
     * rejected with an exception.
     */
    public void configure(LivingEntity owner, UUID wallId, long createdGameTime, BlockPos anchor,
                          Vec3 wallNormal, int segmentIndex, int visualSeed) {
        if (owner == null || wallId == null || anchor == null) {
            throw new IllegalArgumentException("Glacial Wall requires owner, wall id, and anchor");
        }
        // Stores an immutable copy, so later changes to a mutable position passed in cannot move
        // the anchor.
        this.anchor = anchor.m_7949_();
        Vec3 normal = safeHorizontalNormal(wallNormal);
        this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_WALL_UUID, Optional.of(wallId));
        this.f_19804_.m_135381_(DATA_CREATED_GAME_TIME, createdGameTime);
        this.f_19804_.m_135381_(DATA_NORMAL_X, (float) normal.f_82479_);
        this.f_19804_.m_135381_(DATA_NORMAL_Z, (float) normal.f_82481_);
        // Index clamped to 0..4; it staggers drip timing and breaks ties when choosing a push
        // side.
        this.f_19804_.m_135381_(DATA_SEGMENT_INDEX, Mth.m_14045_(segmentIndex, 0, 4));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_HEALTH, MAX_HEALTH);
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        // State start is the current game time, not createdGameTime, so time in state counts from
        // this call.
        this.f_19804_.m_135381_(DATA_STATE_START_GAME_TIME, this.m_9236_().m_46467_());
        this.f_19804_.m_135381_(DATA_LAST_HIT_GAME_TIME, -1L);
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, 0);
        this.f_19804_.m_135381_(DATA_LAST_HIT_KIND, HitKind.NONE.networkId());
        setLastHitDirection(Vec3.f_82478_);
        // Sect id is resolved once, on the server. A null result is stored as an empty string, so
        // isAuthorized always reads a non-null value.
        if (this.m_9236_() instanceof ServerLevel server) {
            String sectId = SectSavedData.get(server).sectIdOf(owner);
            this.f_19804_.m_135381_(DATA_OWNER_SECT_ID, sectId == null ? "" : sectId);
        } else {
            this.f_19804_.m_135381_(DATA_OWNER_SECT_ID, "");
        }
        // Centred on the block in x and z, standing on its bottom face; the box is then rebuilt
        // from the new position.
        this.m_6034_(anchor.m_123341_() + 0.5D, anchor.m_123342_(), anchor.m_123343_() + 0.5D);
        this.m_20011_(m_142242_());
    }

    /**
     * Defaults for every synced field before configure or a load runs: no owner, normal +Z, full
     * health, active, and times of -1.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_WALL_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_SECT_ID, "");
        this.f_19804_.m_135372_(DATA_CREATED_GAME_TIME, -1L);
        this.f_19804_.m_135372_(DATA_NORMAL_X, 0.0F);
        this.f_19804_.m_135372_(DATA_NORMAL_Z, 1.0F);
        this.f_19804_.m_135372_(DATA_SEGMENT_INDEX, 0);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_HEALTH, MAX_HEALTH);
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135372_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135372_(DATA_STATE_START_GAME_TIME, -1L);
        this.f_19804_.m_135372_(DATA_LAST_HIT_GAME_TIME, -1L);
        this.f_19804_.m_135372_(DATA_HIT_SEQUENCE, 0);
        this.f_19804_.m_135372_(DATA_LAST_HIT_KIND, HitKind.NONE.networkId());
        this.f_19804_.m_135372_(DATA_LAST_HIT_DIR_X, 0.0F);
        this.f_19804_.m_135372_(DATA_LAST_HIT_DIR_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_LAST_HIT_DIR_Z, 0.0F);
    }

    /**
     * Each call advances the segment one tick. The client only runs the inherited update, and a
     * non-client level that is not a ServerLevel discards the segment. Released segments take the
     * short released path.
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
        if (!isWallActive()) {
            tickReleased();
            return;
        }

        // Repelling runs before the stasis check, so the wall still blocks movement while time is
        // stopped.
        repelUnauthorizedLiving(server);
        // While paused, age does not advance and the synced timestamps are pushed forward one
        // tick, so elapsed times stay frozen.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            freezeVisualTimelineOneTick();
            return;
        }

        super.m_8119_();
        // Velocity is zeroed and the position snapped back before aging.
        keepAnchored();
        int age = activeAge() + 1;
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, age);
        emitAcceleratingMeltDrip(server, age);

        // Example: at age 520, (520-500)%20 is 0, so 4 melt damage lands with no impact effects.
        // If that empties health, the segment is released as MELTED inside applyDamageInternal and
        // the hiss sound below is skipped.
        if (age > MELT_START_TICK && (age - MELT_START_TICK) % MELT_DAMAGE_INTERVAL_TICKS == 0) {
            applyDamageInternal(MELT_DAMAGE, false, HitKind.MELT, Vec3.f_82478_,
                    ReleaseReason.MELTED, false);
            if (!isWallActive()) {
                return;
            }
            server.m_6263_(null, m_20185_(), m_20186_() + 0.16D, m_20189_(), SoundEvents.f_144130_,
                    SoundSource.NEUTRAL, 0.28F, 1.30F);
        }

        // Reached only while still active, because a release by melt damage returned above.
        if (age >= MAX_ACTIVE_TICKS) {
            release(ReleaseReason.MELTED);
        }
    }

    /**
     * Drip particles speed up through the melt window: one every 10 ticks for the first 40 melt
     * ticks, then every 5, and every 2 from melt tick 80. Adding segmentIndex*3 shifts each
     * segment's phase; for index 1 at melt tick 7, (7+3)%10 is 0, so a drip spawns.
     */
    private void emitAcceleratingMeltDrip(ServerLevel server, int age) {
        if (age < MELT_START_TICK || age > MAX_ACTIVE_TICKS) {
            return;
        }
        int meltAge = age - MELT_START_TICK;
        int interval = meltAge >= 80 ? 2 : meltAge >= 40 ? 5 : 10;
        if ((meltAge + segmentIndex() * 3) % interval != 0) {
            return;
        }

        // Deterministic mix of seed and age, whose three low bytes pick the spot. A low byte of
        // 255 gives an x offset of (1-0.5)*0.72 = 0.36, and 0 gives -0.36. The third byte puts the
        // height between 0.38 and 2.60 above the base.
        int sample = visualSeed() ^ (age * 0x9E3779B9);
        sample ^= sample >>> 16;
        double offsetX = (((sample) & 0xFF) / 255.0D - 0.5D) * 0.72D;
        double offsetZ = (((sample >>> 8) & 0xFF) / 255.0D - 0.5D) * 0.72D;
        double height = 0.38D + (((sample >>> 16) & 0xFF) / 255.0D) * 2.22D;
        server.m_8767_(ParticleTypes.f_123803_, m_20185_() + offsetX, m_20186_() + height,
                m_20189_() + offsetZ, 1, 0.015D, 0.025D, 0.015D, 0.0D);
    }

    /**
     * Released phase: no repelling or damage, only the lifetime count. Example: a segment released
     * as MELTED at game time 1000 is discarded on the first tick where game time is 1018 or later.
     */
    private void tickReleased() {
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            freezeVisualTimelineOneTick();
            return;
        }
        super.m_8119_();
        keepAnchored();
        if (stateAge(0.0F) >= releaseLifetimeTicks()) {
            this.m_146870_();
        }
    }

    /**
     * Zeroes motion and snaps back to the anchor centre once it has drifted more than 1e-5 blocks
     * (squared distance 1e-10).
     */
    private void keepAnchored() {
        this.m_20256_(Vec3.f_82478_);
        double x = anchor.m_123341_() + 0.5D;
        double y = anchor.m_123342_();
        double z = anchor.m_123343_() + 0.5D;
        if (this.m_20275_(x, y, z) > 1.0E-10D) {
            this.m_6034_(x, y, z);
        }
    }

    /**
     * Shifting both start times by one keeps game time minus start constant across a paused tick.
     * The -1 marker for "never" is left untouched.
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
     * Damage-source override. On the client it changes nothing and only reports whether the wall
     * is active. Zero, negative or non-finite amounts are refused, and an authorized living actor
     * (owner or sect member) deals no damage.
     */
    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        if (this.m_9236_().f_46443_) {
            return isWallActive();
        }
        if (!isWallActive() || amount <= 0.0F || !Float.isFinite(amount)) {
            return false;
        }

        Entity actor = SoulStateHandler.resolveDamageActor(source);
        if (actor instanceof LivingEntity living && isAuthorized(living)) {
            return false;
        }

        // Hit direction points from the wall centre to the direct source's box centre, and is zero
        // when there is no direct entity. Sources tagged as fire take the doubled fire path.
        Entity direct = source.m_7640_();
        Vec3 direction = direct == null
                ? Vec3.f_82478_
                : direct.m_20191_().m_82399_().m_82546_(hitbox().m_82399_());
        return applyBarrierDamage(amount, source.m_269533_(DamageTypeTags.f_268745_), direction);
    }

    /**
     * Overload for callers without a hit direction; impact effects then face along the wall
     * normal.
     */
    public boolean applyBarrierDamage(float amount, boolean fire) {
        return applyBarrierDamage(amount, fire, Vec3.f_82478_);
    }

    /**
     * Public damage entry that skips the authorization check. Fire doubles the amount and breaks
     * as FIRE_BROKEN: 60 fire damage empties the 120 health in one hit, while 60 plain damage
     * needs two.
     */
    public boolean applyBarrierDamage(float amount, boolean fire, @Nullable Vec3 hitDirection) {
        if (this.m_9236_().f_46443_ || !isWallActive() || amount <= 0.0F || !Float.isFinite(amount)) {
            return false;
        }
        return applyDamageInternal(fire ? amount * 2.0F : amount, fire,
                fire ? HitKind.FIRE : HitKind.NORMAL, hitDirection,
                fire ? ReleaseReason.FIRE_BROKEN : ReleaseReason.BROKEN, true);
    }

    /**
     * Shared damage path for hits and melt. Health floors at 0, and every accepted hit updates the
     * hit time, counter, kind and unit direction; the counter lets two hits in the same tick still
     * differ. A hit that empties health releases with breakReason instead of playing impact
     * effects. Surviving hits play effects only when impactFeedback is set, with steam added for
     * fire.
     */
    private boolean applyDamageInternal(float amount, boolean fire, HitKind kind,
                                        @Nullable Vec3 hitDirection, ReleaseReason breakReason,
                                        boolean impactFeedback) {
        if (!isWallActive() || amount <= 0.0F || !Float.isFinite(amount)) {
            return false;
        }
        float next = Math.max(0.0F, health() - amount);
        this.f_19804_.m_135381_(DATA_HEALTH, next);
        this.f_19804_.m_135381_(DATA_LAST_HIT_GAME_TIME, this.m_9236_().m_46467_());
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, hitSequence() + 1);
        this.f_19804_.m_135381_(DATA_LAST_HIT_KIND, kind.networkId());
        setLastHitDirection(hitDirection);
        if (next <= 0.0F) {
            release(breakReason);
        } else if (impactFeedback && this.m_9236_() instanceof ServerLevel server) {
            Vec3 impact = impactPosition(hitDirection);
            IceSpellVisualEffects.spawnImpact(server, impact, soundSource(), false);
            if (fire) {
                IceSpellVisualEffects.spawnSteamHit(server, impact);
            }
        }
        return true;
    }

    /**
     * Moves an active segment into a released state once. Later calls, client calls, null and
     * ACTIVE are ignored, so the first reason wins. The game time recorded here starts the
     * released lifetime.
     */
    public void release(ReleaseReason reason) {
        if (this.m_9236_().f_46443_ || !isWallActive() || reason == null
                || reason == ReleaseReason.ACTIVE) {
            return;
        }
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, reason.networkId());
        this.f_19804_.m_135381_(DATA_STATE_START_GAME_TIME, this.m_9236_().m_46467_());
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        Vec3 center = hitbox().m_82399_();
        // Broken reasons shatter at the box centre; MELTED and REPLACED collapse at the base.
        if (reason == ReleaseReason.BROKEN || reason == ReleaseReason.FIRE_BROKEN) {
            IceSpellVisualEffects.spawnShatter(server, center, soundSource(),
                    reason == ReleaseReason.FIRE_BROKEN);
        } else {
            IceSpellVisualEffects.spawnMeltCollapse(server,
                    new Vec3(m_20185_(), m_20186_() + 0.08D, m_20189_()), soundSource());
        }
    }

    /**
     * Removes the segment at once, skipping release effects and the released lifetime.
     */
    public void discardImmediately() {
        this.m_146870_();
    }

    /**
     * Sound category follows the owner. A player owner gives PLAYERS and another living owner
     * HOSTILE. An owner not found on this server, or not living, gives NEUTRAL.
     */
    private SoundSource soundSource() {
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return SoundSource.NEUTRAL;
        }
        UUID ownerId = ownerUuid();
        Entity owner = ownerId == null ? null : server.m_8791_(ownerId);
        if (owner instanceof Player) {
            return SoundSource.PLAYERS;
        }
        return owner instanceof LivingEntity ? SoundSource.HOSTILE : SoundSource.NEUTRAL;
    }

    /**
     * Point 0.46 blocks from the box centre along the hit direction, or along the normal when the
     * direction is missing or near zero. Example: centre (10.5, 65.5, 20.5), no direction and
     * normal +Z give (10.5, 65.5, 20.96).
     */
    private Vec3 impactPosition(@Nullable Vec3 direction) {
        Vec3 safe = direction == null || direction.m_82556_() < 1.0E-10D
                ? normal() : direction.m_82541_();
        return hitbox().m_82399_().m_82549_(safe.m_82490_(0.46D));
    }

    /**
     * A UUID match with the owner always passes. On the server, a loaded owner is then checked for
     * live shared sect membership. Failing that, the sect id stored at configure time is compared
     * with the entity's current sect. A blank stored id never matches, so two entities without a
     * sect are not treated as allies.
     */
    public boolean isAuthorized(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        UUID ownerId = ownerUuid();
        if (ownerId != null && ownerId.equals(entity.m_20148_())) {
            return true;
        }
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return false;
        }
        SectSavedData sects = SectSavedData.get(server);
        Entity owner = ownerId == null ? null : server.m_8791_(ownerId);
        if (owner != null && sects.sameSect(owner, entity)) {
            return true;
        }
        String ownerSect = ownerSectId();
        String entitySect = sects.sectIdOf(entity);
        return !ownerSect.isBlank() && ownerSect.equals(entitySect);
    }

    private void repelUnauthorizedLiving(ServerLevel server) {
        // Scan box is the wall box widened 2.5 blocks horizontally and 0.25 vertically. Only live,
        // non-spectator, unauthorized entities are considered.
        AABB scan = hitbox().m_82377_(SWEEP_SCAN_RADIUS, 0.25D, SWEEP_SCAN_RADIUS);
        for (LivingEntity living : server.m_6443_(LivingEntity.class, scan,
                entity -> entity.m_6084_() && !entity.m_5833_() && !isAuthorized(entity))) {
            if (shouldRepel(living)) {
                pushLivingOutside(living);
            }
        }
    }

    /**
     * Repels when the entity's box touches the wall box grown by 0.015. It also repels when the
     * straight path from the entity's previous centre to its current centre crosses the wall box
     * grown by the entity's half size, which catches an entity that passed fully through in one
     * tick.
     */
    private boolean shouldRepel(LivingEntity living) {
        AABB wall = hitbox();
        if (living.m_20191_().m_82381_(wall.m_82400_(0.015D))) {
            return true;
        }
        double halfWidth = living.m_20205_() * 0.5D;
        double halfHeight = living.m_20206_() * 0.5D;
        AABB expanded = wall.m_82377_(halfWidth, halfHeight, halfWidth);
        Vec3 previousCenter = new Vec3(living.f_19854_, living.f_19855_ + halfHeight, living.f_19856_);
        Vec3 currentCenter = living.m_20191_().m_82399_();
        return expanded.m_82371_(previousCenter, currentCenter).isPresent();
    }

    /**
     * Chooses a side, then sets the entity's distance along the normal. The side comes first from
     * where the entity was last tick, then from where it is now. Next comes the opposite of its
     * motion, since moving along +normal means it came from the -normal side. Last is the parity
     * of entity id xor segment index.
     */
    private void pushLivingOutside(LivingEntity living) {
        Vec3 normal = normal();
        Vec3 wallCenter = hitbox().m_82399_();
        Vec3 currentCenter = living.m_20191_().m_82399_();
        Vec3 previousCenter = new Vec3(living.f_19854_, living.f_19855_ + living.m_20206_() * 0.5D,
                living.f_19856_);
        double currentProjection = horizontalProjection(currentCenter.m_82546_(wallCenter), normal);
        double previousProjection = horizontalProjection(previousCenter.m_82546_(wallCenter), normal);
        double velocityProjection = horizontalProjection(living.m_20184_(), normal);

        double side;
        if (Math.abs(previousProjection) > 1.0E-4D) {
            side = Math.signum(previousProjection);
        } else if (Math.abs(currentProjection) > 1.0E-4D) {
            side = Math.signum(currentProjection);
        } else if (Math.abs(velocityProjection) > 1.0E-4D) {
            side = -Math.signum(velocityProjection);
        } else {
            side = ((living.m_19879_() ^ segmentIndex()) & 1) == 0 ? 1.0D : -1.0D;
        }

        // An axis-aligned square reaches half-size times |nx|+|nz| along the normal. For normal +Z
        // and entity width 0.6 this gives 0.5 + 0.3 + 0.04 = 0.84, so an entity at projection 0.2
        // on the + side moves 0.64 along the normal.
        double axisSupport = Math.abs(normal.f_82479_) + Math.abs(normal.f_82481_);
        double wallSupport = WALL_THICKNESS * 0.5D * axisSupport;
        double livingSupport = living.m_20205_() * 0.5D * axisSupport;
        double desiredProjection = side * (wallSupport + livingSupport + PUSH_EPSILON);
        double correction = desiredProjection - currentProjection;
        living.m_6478_(MoverType.SHULKER, normal.m_82490_(correction));

        // Removes any velocity still pointing back into the wall; motion along the face is kept.
        Vec3 velocity = living.m_20184_();
        double afterProjection = horizontalProjection(velocity, normal);
        if (afterProjection * side < 0.0D) {
            living.m_20256_(velocity.m_82546_(normal.m_82490_(afterProjection)));
        }
        // Marks the moved entity's motion as changed and caps its accumulated fall distance at
        // 0.5.
        living.f_19864_ = true;
        living.f_19812_ = true;
        living.f_19789_ = Math.min(living.f_19789_, 0.5F);
    }

    /**
     * Dot product on x and z only; y is ignored.
     */
    private static double horizontalProjection(Vec3 vector, Vec3 normal) {
        return vector.f_82479_ * normal.f_82479_ + vector.f_82481_ * normal.f_82481_;
    }

    /**
     * Collision override: an unauthorized living entity touching an active segment gets the same
     * push-out, without the crossing test the sweep uses.
     */
    @Override
    public void m_7334_(@NotNull Entity entity) {
        if (this.m_9236_().f_46443_ || !isWallActive()) {
            return;
        }
        if (entity instanceof LivingEntity living
                && living.m_6084_() && !living.m_5833_() && !isAuthorized(living)) {
            pushLivingOutside(living);
        }
    }

    @Override
    public void m_5997_(double x, double y, double z) {
        // Segments ignore external push impulses.
    }

    /**
     * Every velocity set on the segment is stored as zero.
     */
    @Override
    public void m_20256_(@NotNull Vec3 movement) {
        super.m_20256_(Vec3.f_82478_);
    }

    /**
     * These engine-query overrides answer true only while the wall is active, so a released
     * segment stops taking part while it plays out.
     */
    @Override
    public boolean m_6087_() {
        return isWallActive();
    }

    public boolean m_6097_() {
        return isWallActive();
    }

    public boolean m_6094_() {
        return isWallActive();
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_271807_() {
        return isWallActive();
    }

    @Override
    public float m_6143_() {
        return 0.05F;
    }

    /**
     * Box built from the current position: 1 wide in x, 3 high and 1 deep in z. At position (10.5,
     * 64, 20.5) it spans (10, 64, 20) to (11, 67, 21).
     */
    @Override
    protected AABB m_142242_() {
        return new AABB(m_20185_() - WALL_WIDTH * 0.5D, m_20186_(), m_20189_() - WALL_THICKNESS * 0.5D,
                m_20185_() + WALL_WIDTH * 0.5D, m_20186_() + WALL_HEIGHT, m_20189_() + WALL_THICKNESS * 0.5D);
    }

    /**
     * Active means not removed and the synced reason is ACTIVE, so client and server read the same
     * answer.
     */
    public boolean isWallActive() {
        return !m_213877_() && releaseReason() == ReleaseReason.ACTIVE;
    }

    public AABB wallHitbox() {
        return this.m_20191_();
    }

    public AABB hitbox() {
        return wallHitbox();
    }

    public BlockPos anchor() {
        return anchor;
    }

    public @Nullable UUID ownerUuid() {
        return this.f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null);
    }

    /**
     * Falls back to this entity's own UUID when no wall id is stored.
     */
    public UUID wallId() {
        return this.f_19804_.m_135370_(DATA_WALL_UUID).orElse(this.m_20148_());
    }

    public String ownerSectId() {
        return this.f_19804_.m_135370_(DATA_OWNER_SECT_ID);
    }

    public long createdGameTime() {
        return this.f_19804_.m_135370_(DATA_CREATED_GAME_TIME);
    }

    /**
     * Cleaned up again on each read, so a stored zero pair yields +Z.
     */
    public Vec3 normal() {
        return safeHorizontalNormal(new Vec3(this.f_19804_.m_135370_(DATA_NORMAL_X), 0.0D,
                this.f_19804_.m_135370_(DATA_NORMAL_Z)));
    }

    public int segmentIndex() {
        return this.f_19804_.m_135370_(DATA_SEGMENT_INDEX);
    }

    public int visualSeed() {
        return this.f_19804_.m_135370_(DATA_VISUAL_SEED);
    }

    public float health() {
        return this.f_19804_.m_135370_(DATA_HEALTH);
    }

    public float maxHealth() {
        return MAX_HEALTH;
    }

    /**
     * Example: health 30 gives 30/120 = 0.25; the result is clamped to 0..1.
     */
    public float healthFraction() {
        return Mth.m_14036_(health() / MAX_HEALTH, 0.0F, 1.0F);
    }

    public int activeAge() {
        return this.f_19804_.m_135370_(DATA_ACTIVE_AGE);
    }

    public ReleaseReason releaseReason() {
        return ReleaseReason.fromNetworkId(this.f_19804_.m_135370_(DATA_RELEASE_REASON));
    }

    public long stateStartGameTime() {
        return this.f_19804_.m_135370_(DATA_STATE_START_GAME_TIME);
    }

    /**
     * While active, this is the synced active age plus the partial tick; once released, it is the
     * game time since release. A negative start yields just the partial tick, and the result is
     * never below 0.
     */
    public float stateAge(float partialTick) {
        if (isWallActive()) {
            return Math.max(0.0F, activeAge() + partialTick);
        }
        long start = stateStartGameTime();
        if (start < 0L) {
            return Math.max(0.0F, partialTick);
        }
        return Math.max(0.0F, this.m_9236_().m_46467_() - start + partialTick);
    }

    /**
     * ACTIVE uses Integer.MAX_VALUE, so no lifetime limit applies. Melted and replaced segments
     * last 18 ticks, broken ones 16.
     */
    public int releaseLifetimeTicks() {
        return switch (releaseReason()) {
            case ACTIVE -> Integer.MAX_VALUE;
            case MELTED, REPLACED -> MELTED_RELEASE_TICKS;
            case BROKEN, FIRE_BROKEN -> BROKEN_RELEASE_TICKS;
        };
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

    public Vec3 lastHitDirection() {
        return new Vec3(this.f_19804_.m_135370_(DATA_LAST_HIT_DIR_X), this.f_19804_.m_135370_(DATA_LAST_HIT_DIR_Y),
                this.f_19804_.m_135370_(DATA_LAST_HIT_DIR_Z));
    }

    /**
     * Stores a unit vector, or zero for a missing or near-zero direction; (0, 3, 4) is stored as
     * (0, 0.6, 0.8).
     */
    private void setLastHitDirection(@Nullable Vec3 direction) {
        Vec3 safe = direction == null || direction.m_82556_() < 1.0E-10D
                ? Vec3.f_82478_ : direction.m_82541_();
        this.f_19804_.m_135381_(DATA_LAST_HIT_DIR_X, (float) safe.f_82479_);
        this.f_19804_.m_135381_(DATA_LAST_HIT_DIR_Y, (float) safe.f_82480_);
        this.f_19804_.m_135381_(DATA_LAST_HIT_DIR_Z, (float) safe.f_82481_);
    }

    /**
     * Loads saved state. Missing keys take defaults: anchor from the current block position, wall
     * id from this entity's UUID, health 120, ACTIVE, state start now and last hit -1. Index,
     * health and age are clamped, and a zero seed is replaced. The position is then snapped to the
     * anchor and the box rebuilt.
     */
    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        anchor = tag.m_128441_("anchor")
                ? BlockPos.m_122022_(tag.m_128454_("anchor")) : this.m_20183_();
        this.f_19804_.m_135381_(DATA_OWNER_UUID, tag.m_128403_("owner")
                ? Optional.of(tag.m_128342_("owner")) : Optional.empty());
        this.f_19804_.m_135381_(DATA_WALL_UUID, tag.m_128403_("wall")
                ? Optional.of(tag.m_128342_("wall")) : Optional.of(this.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_SECT_ID, tag.m_128461_("owner_sect_id"));
        this.f_19804_.m_135381_(DATA_CREATED_GAME_TIME,
                tag.m_128441_("created_game_time") ? tag.m_128454_("created_game_time") : -1L);
        Vec3 normal = safeHorizontalNormal(new Vec3(tag.m_128457_("normal_x"), 0.0D,
                tag.m_128457_("normal_z")));
        this.f_19804_.m_135381_(DATA_NORMAL_X, (float) normal.f_82479_);
        this.f_19804_.m_135381_(DATA_NORMAL_Z, (float) normal.f_82481_);
        this.f_19804_.m_135381_(DATA_SEGMENT_INDEX, Mth.m_14045_(tag.m_128451_("segment_index"), 0, 4));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visual_seed")));
        this.f_19804_.m_135381_(DATA_HEALTH, Mth.m_14036_(tag.m_128441_("health")
                ? tag.m_128457_("health") : MAX_HEALTH, 0.0F, MAX_HEALTH));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(tag.m_128451_("active_age"), 0, MAX_ACTIVE_TICKS));
        this.f_19804_.m_135381_(DATA_RELEASE_REASON,
                tag.m_128441_("release_reason") ? tag.m_128445_("release_reason")
                        : ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135381_(DATA_STATE_START_GAME_TIME,
                tag.m_128441_("state_start_game_time")
                        ? tag.m_128454_("state_start_game_time") : this.m_9236_().m_46467_());
        this.f_19804_.m_135381_(DATA_LAST_HIT_GAME_TIME,
                tag.m_128441_("last_hit_game_time") ? tag.m_128454_("last_hit_game_time") : -1L);
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, Math.max(0, tag.m_128451_("hit_sequence")));
        this.f_19804_.m_135381_(DATA_LAST_HIT_KIND,
                tag.m_128441_("last_hit_kind") ? tag.m_128445_("last_hit_kind")
                        : HitKind.NONE.networkId());
        setLastHitDirection(new Vec3(tag.m_128457_("last_hit_dir_x"),
                tag.m_128457_("last_hit_dir_y"), tag.m_128457_("last_hit_dir_z")));
        keepAnchored();
        this.m_20011_(m_142242_());
    }

    /**
     * Writes every synced field, plus the anchor as a packed long. The owner key is left out when
     * there is no owner, which reads back as empty.
     */
    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        tag.m_128356_("anchor", anchor.m_121878_());
        UUID ownerId = ownerUuid();
        if (ownerId != null) {
            tag.m_128362_("owner", ownerId);
        }
        tag.m_128362_("wall", wallId());
        tag.m_128359_("owner_sect_id", ownerSectId());
        tag.m_128356_("created_game_time", createdGameTime());
        Vec3 normal = normal();
        tag.m_128350_("normal_x", (float) normal.f_82479_);
        tag.m_128350_("normal_z", (float) normal.f_82481_);
        tag.m_128405_("segment_index", segmentIndex());
        tag.m_128405_("visual_seed", visualSeed());
        tag.m_128350_("health", health());
        tag.m_128405_("active_age", activeAge());
        tag.m_128344_("release_reason", releaseReason().networkId());
        tag.m_128356_("state_start_game_time", stateStartGameTime());
        tag.m_128356_("last_hit_game_time", lastHitGameTime());
        tag.m_128405_("hit_sequence", hitSequence());
        tag.m_128344_("last_hit_kind", lastHitKind().networkId());
        Vec3 hitDirection = lastHitDirection();
        tag.m_128350_("last_hit_dir_x", (float) hitDirection.f_82479_);
        tag.m_128350_("last_hit_dir_y", (float) hitDirection.f_82480_);
        tag.m_128350_("last_hit_dir_z", (float) hitDirection.f_82481_);
    }

    /**
     * Field order here must match readSpawnData exactly. The sect id is capped at 128 characters,
     * and index and age use variable-length ints. Hit time, counter, kind and direction are not
     * sent.
     */
    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        UUID ownerId = ownerUuid();
        buffer.writeBoolean(ownerId != null);
        if (ownerId != null) {
            buffer.m_130077_(ownerId);
        }
        buffer.m_130077_(wallId());
        buffer.m_130072_(ownerSectId(), 128);
        buffer.writeLong(createdGameTime());
        buffer.m_130064_(anchor);
        Vec3 normal = normal();
        buffer.writeFloat((float) normal.f_82479_);
        buffer.writeFloat((float) normal.f_82481_);
        buffer.m_130130_(segmentIndex());
        buffer.writeInt(visualSeed());
        buffer.writeFloat(health());
        buffer.m_130130_(activeAge());
        buffer.writeByte(releaseReason().networkId());
        buffer.writeLong(stateStartGameTime());
    }

    /**
     * Reads in the write order and applies the same clamps and normal cleanup. It then places the
     * segment at the anchor and rebuilds its box.
     */
    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        this.f_19804_.m_135381_(DATA_OWNER_UUID, buffer.readBoolean()
                ? Optional.of(buffer.m_130259_()) : Optional.empty());
        this.f_19804_.m_135381_(DATA_WALL_UUID, Optional.of(buffer.m_130259_()));
        this.f_19804_.m_135381_(DATA_OWNER_SECT_ID, buffer.m_130136_(128));
        this.f_19804_.m_135381_(DATA_CREATED_GAME_TIME, buffer.readLong());
        this.anchor = buffer.m_130135_().m_7949_();
        Vec3 normal = safeHorizontalNormal(new Vec3(buffer.readFloat(), 0.0D, buffer.readFloat()));
        this.f_19804_.m_135381_(DATA_NORMAL_X, (float) normal.f_82479_);
        this.f_19804_.m_135381_(DATA_NORMAL_Z, (float) normal.f_82481_);
        this.f_19804_.m_135381_(DATA_SEGMENT_INDEX, Mth.m_14045_(buffer.m_130242_(), 0, 4));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        this.f_19804_.m_135381_(DATA_HEALTH, Mth.m_14036_(buffer.readFloat(), 0.0F, MAX_HEALTH));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(buffer.m_130242_(), 0, MAX_ACTIVE_TICKS));
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, buffer.readByte());
        this.f_19804_.m_135381_(DATA_STATE_START_GAME_TIME, buffer.readLong());
        this.m_6034_(anchor.m_123341_() + 0.5D, anchor.m_123342_(), anchor.m_123343_() + 0.5D);
        this.m_20011_(m_142242_());
    }

    /**
     * Forge spawn packet, so the extra spawn data above is written and read.
     */
    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Returns a unit horizontal vector, defaulting to +Z for null, non-finite or near-zero input.
     * Example: (3, 5, 4) drops y and becomes (0.6, 0, 0.8).
     */
    private static Vec3 safeHorizontalNormal(@Nullable Vec3 normal) {
        if (normal == null || !Double.isFinite(normal.f_82479_) || !Double.isFinite(normal.f_82481_)) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        Vec3 horizontal = new Vec3(normal.f_82479_, 0.0D, normal.f_82481_);
        if (horizontal.m_82556_() < 1.0E-8D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return horizontal.m_82541_();
    }

    /**
     * Zero is replaced by the fallback constant; any other seed passes through unchanged.
     */
    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }
}
