/*
 * Implements a spell entity that holds one living target at the anchor point taken from that
 * target when cast, for a limited number of active ticks, while keeping its own synced health.
 * Each server tick resolves the target by UUID, checks immunity and status admission through
 * BindingControlStatus, pulls the target back to the anchor, advances the active age, schedules
 * burn damage and finally times out. Once DATA_RELEASE_REASON leaves ACTIVE, the entity runs a
 * short release phase whose length depends on the reason, then removes itself. Values read on both
 * sides live in synced data, while UUIDs and the anchor travel in spawn data and save tags.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.BindingControlStatus;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellOriginCarrier;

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

public final class VerdantBindEntity extends Entity implements IEntityAdditionalSpawnData, SpellOriginCarrier {
    @Override public Spell originatingSpell() { return Spell.VERDANT_BIND; }
    public static final float MAX_HEALTH = 60.0F;
    public static final int MAX_ACTIVE_TICKS = 160;
    private int maxActiveTicks = MAX_ACTIVE_TICKS;
    /**
     * The multiplier is bounded by 1 and 8 before scaling, so for example a multiplier of 3 gives
     * 160 * 3 = 480 active ticks. The load path in m_7378_ uses the matching upper bound of
     * MAX_ACTIVE_TICKS * 8.
     */
    public void setDurationMultiplier(int multiplier) { maxActiveTicks = MAX_ACTIVE_TICKS * Mth.m_14045_(multiplier, 1, 8); }
    /**
     * Keeping at least 1 means the timeout check age >= maxActiveTicks can still end the bind, at
     * the latest on its first advancing tick.
     */
    public void setMaxActiveTicks(int ticks) { maxActiveTicks = Math.max(1, ticks); }
    public int maxActiveTicks() { return maxActiveTicks; }
    public static final int BURN_INTERVAL_TICKS = 20;
    public static final float BURN_TICK_DAMAGE = 4.0F;
    /**
     * TIMEOUT_RELEASE_TICKS and the two constants below are the release-phase lengths returned by
     * releaseLifetimeTicks for each reason; tickReleased removes the entity once stateAge reaches
     * them.
     */
    public static final int TIMEOUT_RELEASE_TICKS = 12;
    public static final int BROKEN_RELEASE_TICKS = 14;
    public static final int BURNED_RELEASE_TICKS = 16;
    /**
     * Countdown given to a bind that loads while active, so a target that is not loaded yet does
     * not get it discarded at once.
     */
    public static final int LOAD_TARGET_GRACE_TICKS = 40;

    /**
     * Default synced seed, and the substitute that nonZeroSeed uses when a seed of zero is
     * supplied or loaded.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1447184718;

    /**
     * Squared distance, so the real threshold is 1.0E-4 blocks; rootTarget only uses the
     * player-specific move when the player is farther than this from the anchor.
     */
    private static final double ROOT_POSITION_EPSILON_SQR = 1.0E-8D;

    private static final EntityDataAccessor<Byte> DATA_RELEASE_REASON = SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Game time at which the current state began. The value -1 marks it unset, and stateAge then
     * falls back to the active age.
     */
    private static final EntityDataAccessor<Long> DATA_STATE_START_GAME_TIME = SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED = SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_TARGET_ENTITY_ID = SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_HEALTH = SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_BIND_HEIGHT = SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_BIND_RADIUS = SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Counts only ticks that actually advanced the bind; grace, stasis and released ticks leave it
     * unchanged.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE = SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> DATA_LAST_HIT_GAME_TIME = SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Incremented once per applied hit, so two hits in the same game tick still give distinct
     * values even though DATA_LAST_HIT_GAME_TIME matches.
     */
    private static final EntityDataAccessor<Integer> DATA_HIT_SEQUENCE = SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_LAST_HIT_KIND = SynchedEntityData.m_135353_(VerdantBindEntity.class, EntityDataSerializers.f_135027_);

    @Nullable private UUID targetUuid;
    @Nullable private UUID casterUuid;
    /**
     * Live caster reference, set only by initialize and never saved or sent, so after a load
     * controlSource falls back to looking up casterUuid.
     */
    @Nullable private LivingEntity casterRef;
    /**
     * The anchor comes from the target's position in initialize and is saved and sent in spawn
     * data; both this entity and the target are pulled back to it every active tick.
     */
    private double anchorX;
    private double anchorY;
    private double anchorZ;
    /**
     * Active age at which the next burn hit is due, always moved forward in whole
     * BURN_INTERVAL_TICKS steps.
     */
    private int nextBurnActiveTick = BURN_INTERVAL_TICKS;
    /**
     * Non-zero only after loading an active bind; resolveServerTarget clears it as soon as the
     * target is found.
     */
    private int targetResolveGraceTicks;

    public VerdantBindEntity(EntityType<? extends VerdantBindEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * Server-side constructor that also runs initialize, so the entity is ready before it is added
     * to the level.
     */
    public VerdantBindEntity(ServerLevel level, LivingEntity caster, LivingEntity target, int visualSeed) {
        this(ModEntities.VERDANT_BIND.get(), level);
        initialize(caster, target, visualSeed);
    }

    /**
     * Resets every synced value and the burn schedule, so calling it again restarts the bind from
     * age 0 with full health.
     */
    public void initialize(@Nullable LivingEntity caster, LivingEntity target, int visualSeed) {
        this.targetUuid = target.m_20148_();
        this.casterUuid = caster == null ? null : caster.m_20148_();
        this.casterRef = caster;
        this.anchorX = target.m_20185_();
        this.anchorY = target.m_20186_();
        this.anchorZ = target.m_20189_();
        this.targetResolveGraceTicks = 0;
        this.nextBurnActiveTick = BURN_INTERVAL_TICKS;
        this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, target.m_19879_());
        this.f_19804_.m_135381_(DATA_HEALTH, MAX_HEALTH);
        // Height is 0.55 of the target's height, bounded by 0.65 and 1.45; a target 1.8 tall gives
        // 0.99.
        this.f_19804_.m_135381_(DATA_BIND_HEIGHT, Mth.m_14036_(target.m_20206_() * 0.55F, 0.65F, 1.45F));
        // Radius is 0.72 of the target's width plus 0.18, bounded by 0.48 and 1.05; a width of 0.6
        // gives 0.612.
        this.f_19804_.m_135381_(DATA_BIND_RADIUS, Mth.m_14036_(target.m_20205_() * 0.72F + 0.18F, 0.48F, 1.05F));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        // Starting the state clock at the current game time makes stateAge measure elapsed game
        // time instead of the -1 fallback.
        this.f_19804_.m_135381_(DATA_STATE_START_GAME_TIME, m_9236_().m_46467_());
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_LAST_HIT_GAME_TIME, -1L);
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, 0);
        this.f_19804_.m_135381_(DATA_LAST_HIT_KIND, HitKind.NONE.networkId());
        m_6034_(anchorX, anchorY, anchorZ);
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        // Holds the target as soon as the entity joins a server level, instead of waiting for its
        // first tick. A null target is left to the grace logic in m_8119_.
        if (!(m_9236_() instanceof ServerLevel server) || !isBindingActive()) return;
        LivingEntity target = resolveServerTarget(server);
        // If admission fails, admitStatus has already begun a TIMEOUT release, so rooting is
        // skipped.
        if (target != null && admitStatus(target)) rootTarget(target);
    }

    @Nullable
    private Entity controlSource() {
        // Prefers the live caster unless it has been removed; otherwise looks it up by UUID, which
        // gives null on the client or when no caster was recorded.
        if (casterRef != null && !casterRef.m_213877_()) return casterRef;
        return casterUuid == null || !(m_9236_() instanceof ServerLevel server) ? null : server.m_8791_(casterUuid);
    }

    /**
     * Passes the remaining active ticks to BindingControlStatus.maintain; for example, at age 40
     * of 160 it passes 120. Both immunity and a failed maintain end the bind with a TIMEOUT
     * release and return false.
     */
    private boolean admitStatus(LivingEntity target) {
        if (DharmaBodyControlImmunityHandler.isImmune(
                target, DharmaBodyControlImmunityHandler.ControlKind.VERDANT_BIND, controlSource()
        ) || !BindingControlStatus.maintain(
                this,
                target,
                ModEffects.VERDANT_BIND.get(),
                maxActiveTicks - activeAge()
        )) {
            beginRelease(ReleaseReason.TIMEOUT);
            return false;
        }
        return true;
    }

    @Override
    protected void m_8097_() {
        // Defaults before any initialize or load: an unset state clock (-1), no target id (0),
        // full health and mid-sized bind dimensions.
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

    @Override
    public void m_8119_() {
        // On the f_46443_ side only the base tick runs; all state changes happen on the server.
        if (m_9236_().f_46443_) {
            super.m_8119_();
            return;
        }
        if (!(m_9236_() instanceof ServerLevel server)) {
            m_146870_();
            return;
        }
        if (!isBindingActive()) {
            tickReleased(server);
            return;
        }

        LivingEntity target = resolveServerTarget(server);
        if (target == null) {
            // While the grace countdown lasts, the visual timeline is frozen and the age does not
            // advance, so a target that loads late sees the bind as it was saved.
            if (targetResolveGraceTicks > 0) {
                targetResolveGraceTicks--;
                freezeVisualTimelineOneTick();
                return;
            }
            m_146870_();
            return;
        }
        // These removals go through m_146870_ without beginRelease, so no release phase plays;
        // status release then depends on m_142687_.
        if (!target.m_6084_() || target.m_213877_() || target.m_9236_() != m_9236_()) {
            m_146870_();
            return;
        }
        // Checked before admitStatus so that immunity removes the entity at once; admitStatus
        // would instead start a TIMEOUT release phase.
        if (DharmaBodyControlImmunityHandler.isImmune(
                target, DharmaBodyControlImmunityHandler.ControlKind.VERDANT_BIND, controlSource()
        )) {
            discardImmediately();
            return;
        }
        // A failed admission has already switched the bind into release, and the next tick runs
        // tickReleased.
        if (!admitStatus(target)) return;
        // When either this entity or the target is stopped in time, the status is paused with the
        // remaining ticks, and the tick ends before the age advances or the target is rooted.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)
                || TimeStasisHandler.isEntityStopped(target)) {
            BindingControlStatus.pause(
                    target,
                    ModEffects.VERDANT_BIND.get(),
                    maxActiveTicks - activeAge()
            );
            freezeVisualTimelineOneTick();
            return;
        }

        super.m_8119_();
        // The entity is placed back at the anchor after the base tick, so any drift from that tick
        // does not build up.
        m_6034_(anchorX, anchorY, anchorZ);
        rootTarget(target);
        int age = activeAge() + 1;
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, age);
        // Feedback fires once, on the tick the age first reaches 4; a bind loaded at a higher age
        // never triggers it.
        if (age == 4) {
            VerdantBindFeedback.tighten(server, this);
        }

        // The loop jumps the schedule past the current age, so only one burn hit is dealt even if
        // several intervals were missed. For example, next=20 and age=45 becomes next=60 with one
        // 4-point hit. Burning alone needs 15 hits (60 / 4), the last at age 300, so it breaks the
        // bind only if maxActiveTicks exceeds 300 and nothing else has done damage.
        if (target.m_6060_() && age >= nextBurnActiveTick) {
            while (nextBurnActiveTick <= age) nextBurnActiveTick += BURN_INTERVAL_TICKS;
            applyVineDamage(server, BURN_TICK_DAMAGE, HitKind.BURN_TICK, true);
            // A lethal burn has already begun a BURNED release; returning keeps the timeout check
            // from running, and beginRelease would ignore it anyway.
            if (!isBindingActive()) return;
        }

        if (age >= maxActiveTicks) {
            beginRelease(ReleaseReason.TIMEOUT);
        }
    }

    /**
     * Stopped time freezes the release timeline instead of ending it. Otherwise, a bind BROKEN at
     * game time 1000 is removed on the first tick where the elapsed time reaches 14.
     */
    private void tickReleased(ServerLevel server) {
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            freezeVisualTimelineOneTick();
            return;
        }
        super.m_8119_();
        if (stateAge(0.0F) >= releaseLifetimeTicks()) m_146870_();
    }

    private void rootTarget(LivingEntity target) {
        // The anchor is first passed through PersonalSpiritShieldHandler.clampDharmaLivingMovement
        // from the target's current position, so the target may be pulled only part of the way.
        // Outside a ServerLevel the target's own position is used, which means no movement.
        Vec3 safeAnchor = target.m_9236_() instanceof ServerLevel level
                ? PersonalSpiritShieldHandler.clampDharmaLivingMovement(
                        level, target, target.m_20182_(), new Vec3(anchorX, anchorY, anchorZ))
                : target.m_20182_();
        double dx = target.m_20185_() - safeAnchor.f_82479_;
        double dy = target.m_20186_() - safeAnchor.f_82480_;
        double dz = target.m_20189_() - safeAnchor.f_82481_;
        // Players beyond the epsilon are moved through their f_8906_ with their current rotations
        // kept; players already at the anchor, and all other entities, use m_6034_.
        if (target instanceof ServerPlayer player && dx * dx + dy * dy + dz * dz > ROOT_POSITION_EPSILON_SQR) {
            player.f_8906_.m_9774_(safeAnchor.f_82479_, safeAnchor.f_82480_, safeAnchor.f_82481_,
                    target.m_146908_(), target.m_146909_());
        } else {
            target.m_6034_(safeAnchor.f_82479_, safeAnchor.f_82480_, safeAnchor.f_82481_);
        }
        target.m_20334_(0.0D, 0.0D, 0.0D);
        target.f_19864_ = true;
        if (target instanceof Mob mob) mob.m_21573_().m_26573_();
    }

    /**
     * Pushes the state and last-hit timestamps forward by one, so elapsed game time minus these
     * stays the same over a paused tick. For example, start 1000 at time 1010 gives 10, and start
     * 1001 at time 1011 still gives 10. The -1 sentinels are left untouched.
     */
    private void freezeVisualTimelineOneTick() {
        long stateStart = stateStartGameTime();
        if (stateStart >= 0L) this.f_19804_.m_135381_(DATA_STATE_START_GAME_TIME, stateStart + 1L);
        long lastHit = lastHitGameTime();
        if (lastHit >= 0L) this.f_19804_.m_135381_(DATA_LAST_HIT_GAME_TIME, lastHit + 1L);
    }

    @Nullable
    private LivingEntity resolveServerTarget(ServerLevel server) {
        // Lookup is by UUID. Each success re-syncs the numeric entity id, which can differ after a
        // reload, and clears the load grace.
        if (targetUuid == null) return null;
        Entity entity = server.m_8791_(targetUuid);
        if (!(entity instanceof LivingEntity living)) return null;
        this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, living.m_19879_());
        targetResolveGraceTicks = 0;
        return living;
    }

    @Nullable
    public LivingEntity target() {
        // The server resolves through the UUID, while the client can only use the synced numeric
        // id, which is 0 until a server value arrives.
        if (!m_9236_().f_46443_ && m_9236_() instanceof ServerLevel server) return resolveServerTarget(server);
        Entity entity = m_9236_().m_6815_(this.f_19804_.m_135370_(DATA_TARGET_ENTITY_ID));
        return entity instanceof LivingEntity living ? living : null;
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // On the f_46443_ side this only reports whether the bind is still active; health changes
        // only on the server.
        if (m_9236_().f_46443_) return isBindingActive();
        if (!(m_9236_() instanceof ServerLevel server)
                || !isBindingActive() || amount <= 0.0F || !Float.isFinite(amount)) return false;
        boolean fire = VerdantBindFeedback.isFireDamage(source);
        Entity attacker = source.m_7639_();
        Entity direct = source.m_7640_();
        // Damage that is not fire counts only when its m_7639_ or m_7640_ entity is living; fire
        // from any source counts.
        if (!fire && !(attacker instanceof LivingEntity) && !(direct instanceof LivingEntity)) return false;
        // Fire is tripled, so a 5-point fire hit removes 15 health and a lethal fire hit gives a
        // BURNED release.
        float applied = fire ? amount * 3.0F : amount;
        applyVineDamage(server, applied, fire ? HitKind.FIRE : HitKind.NORMAL, fire);
        return true;
    }

    private void applyVineDamage(ServerLevel server, float amount, HitKind kind, boolean burnedRelease) {
        if (!isBindingActive() || amount <= 0.0F) return;
        // Health is floored at 0, and the release triggers on the hit that reaches it; the flag
        // picks BURNED over BROKEN.
        float nextHealth = Math.max(0.0F, health() - amount);
        this.f_19804_.m_135381_(DATA_HEALTH, nextHealth);
        this.f_19804_.m_135381_(DATA_LAST_HIT_GAME_TIME, server.m_46467_());
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, hitSequence() + 1);
        this.f_19804_.m_135381_(DATA_LAST_HIT_KIND, kind.networkId());
        VerdantBindFeedback.hit(server, this, kind);
        if (nextHealth <= 0.0F) beginRelease(burnedRelease ? ReleaseReason.BURNED : ReleaseReason.BROKEN);
    }

    public void beginRelease(ReleaseReason reason) {
        // Acts only once, on the server, and only while active; null or ACTIVE reasons are
        // ignored, so a bind cannot be reset to active through this path.
        if (m_9236_().f_46443_ || !isBindingActive() || reason == null || reason == ReleaseReason.ACTIVE)
            return;
        releaseStatus();
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, reason.networkId());
        // Restarting the state clock makes stateAge count from the moment of release, and
        // releaseLifetimeTicks is measured against that.
        this.f_19804_.m_135381_(DATA_STATE_START_GAME_TIME, m_9236_().m_46467_());
        if (m_9236_() instanceof ServerLevel server) VerdantBindFeedback.release(server, this, reason);
    }

    private void releaseStatus() {
        if (m_9236_() instanceof ServerLevel server) {
            // The target may resolve to null here, and the null is passed on as it is.
            BindingControlStatus.release(this, resolveServerTarget(server), ModEffects.VERDANT_BIND.get());
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Status is released only when reason.m_146965_() holds; other removal reasons leave it
        // untouched.
        if (reason.m_146965_()) releaseStatus();
        super.m_142687_(reason);
    }

    public void discardImmediately() { m_146870_(); }
    /**
     * A removed entity always reads as inactive, whatever its stored release reason.
     */
    public boolean isBindingActive() { return !m_213877_() && releaseReason() == ReleaseReason.ACTIVE; }
    public float health() { return this.f_19804_.m_135370_(DATA_HEALTH); }
    public float healthFraction() { return Mth.m_14036_(health() / MAX_HEALTH, 0.0F, 1.0F); }
    public int activeAge() { return this.f_19804_.m_135370_(DATA_ACTIVE_AGE); }
    public int visualSeed() { return this.f_19804_.m_135370_(DATA_VISUAL_SEED); }
    public long stateStartGameTime() { return this.f_19804_.m_135370_(DATA_STATE_START_GAME_TIME); }
    /**
     * With start unset (-1), the age comes from activeAge plus the partial tick; otherwise it is
     * game time minus start plus the partial tick. Both results are floored at 0.
     */
    public float stateAge(float partialTick) {
        long start = stateStartGameTime();
        return start < 0L
                ? Math.max(0.0F, activeAge() + partialTick)
                : Math.max(0.0F, (float) (m_9236_().m_46467_() - start) + partialTick);
    }
    public float bindHeight() { return this.f_19804_.m_135370_(DATA_BIND_HEIGHT); }
    public float bindRadius() { return this.f_19804_.m_135370_(DATA_BIND_RADIUS); }
    public long lastHitGameTime() { return this.f_19804_.m_135370_(DATA_LAST_HIT_GAME_TIME); }
    public int hitSequence() { return this.f_19804_.m_135370_(DATA_HIT_SEQUENCE); }
    public HitKind lastHitKind() { return HitKind.fromNetworkId(this.f_19804_.m_135370_(DATA_LAST_HIT_KIND)); }
    public ReleaseReason releaseReason() { return ReleaseReason.fromNetworkId(this.f_19804_.m_135370_(DATA_RELEASE_REASON)); }
    public int releaseLifetimeTicks() {
        return switch (releaseReason()) {
            // ACTIVE never reaches the removal check in tickReleased, because that method only
            // runs once the bind has left ACTIVE.
            case ACTIVE -> Integer.MAX_VALUE;
            case TIMEOUT -> TIMEOUT_RELEASE_TICKS;
            case BROKEN -> BROKEN_RELEASE_TICKS;
            case BURNED -> BURNED_RELEASE_TICKS;
        };
    }
    @Nullable public UUID targetUuid() { return targetUuid; }
    @Nullable public UUID casterUuid() { return casterUuid; }
    /**
     * Picking and attacking are allowed only while active, so a releasing bind cannot take more
     * hits.
     */
    @Override public boolean m_6087_() { return isBindingActive(); }
    @Override public boolean m_6097_() { return isBindingActive(); }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_5829_() { return false; }
    @Override public float m_6143_() { return 0.25F; }

    @Override protected void m_7378_(@NotNull CompoundTag tag) {
        // Read first because active_age below is bounded by maxActiveTicks, so an age saved under
        // a longer duration cannot exceed the loaded limit.
        maxActiveTicks = tag.m_128441_("EvolvedMaxActiveTicks")
                ? Mth.m_14045_(tag.m_128451_("EvolvedMaxActiveTicks"), 1, MAX_ACTIVE_TICKS * 8)
                : MAX_ACTIVE_TICKS;
        if (tag.m_128403_("target")) targetUuid = tag.m_128342_("target");
        if (tag.m_128403_("caster")) casterUuid = tag.m_128342_("caster");
        anchorX = tag.m_128441_("anchor_x") ? tag.m_128459_("anchor_x") : m_20185_();
        anchorY = tag.m_128441_("anchor_y") ? tag.m_128459_("anchor_y") : m_20186_();
        anchorZ = tag.m_128441_("anchor_z") ? tag.m_128459_("anchor_z") : m_20189_();
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, tag.m_128441_("release_reason")
                ? tag.m_128445_("release_reason") : ReleaseReason.ACTIVE.networkId());
        // A missing state time falls back to the current game time, not to -1.
        this.f_19804_.m_135381_(DATA_STATE_START_GAME_TIME, tag.m_128441_("state_start_game_time")
                ? tag.m_128454_("state_start_game_time") : m_9236_().m_46467_());
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128441_("visual_seed")
                ? tag.m_128451_("visual_seed") : 0));
        this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, tag.m_128441_("target_entity_id")
                ? tag.m_128451_("target_entity_id") : 0);
        this.f_19804_.m_135381_(DATA_HEALTH, Mth.m_14036_(tag.m_128441_("health")
                ? tag.m_128457_("health") : MAX_HEALTH, 0.0F, MAX_HEALTH));
        this.f_19804_.m_135381_(DATA_BIND_HEIGHT, tag.m_128441_("bind_height")
                ? tag.m_128457_("bind_height") : 1.0F);
        this.f_19804_.m_135381_(DATA_BIND_RADIUS, tag.m_128441_("bind_radius")
                ? tag.m_128457_("bind_radius") : 0.62F);
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(tag.m_128441_("active_age")
                ? tag.m_128451_("active_age") : 0, 0, maxActiveTicks));
        this.f_19804_.m_135381_(DATA_LAST_HIT_GAME_TIME, tag.m_128441_("last_hit_game_time")
                ? tag.m_128454_("last_hit_game_time") : -1L);
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, Math.max(0, tag.m_128441_("hit_sequence")
                ? tag.m_128451_("hit_sequence") : 0));
        this.f_19804_.m_135381_(DATA_LAST_HIT_KIND, tag.m_128441_("last_hit_kind")
                ? tag.m_128445_("last_hit_kind") : HitKind.NONE.networkId());
        // A missing schedule resumes at the next multiple of 20 above the age, so age 45 gives 60;
        // a stored value is kept at 20 or more.
        this.nextBurnActiveTick = tag.m_128441_("next_burn_active_tick")
                ? Math.max(BURN_INTERVAL_TICKS, tag.m_128451_("next_burn_active_tick"))
                : (activeAge() / BURN_INTERVAL_TICKS + 1) * BURN_INTERVAL_TICKS;
        // The target may not be loaded yet right after loading; wait for it before discarding.
        targetResolveGraceTicks = isBindingActive() ? LOAD_TARGET_GRACE_TICKS : 0;
    }

    @Override protected void m_7380_(@NotNull CompoundTag tag) {
        // Keys and types here must match the reads in m_7378_; casterRef is not stored.
        tag.m_128405_("EvolvedMaxActiveTicks", maxActiveTicks);
        if (targetUuid != null) tag.m_128362_("target", targetUuid);
        if (casterUuid != null) tag.m_128362_("caster", casterUuid);
        tag.m_128347_("anchor_x", anchorX);
        tag.m_128347_("anchor_y", anchorY);
        tag.m_128347_("anchor_z", anchorZ);
        tag.m_128344_("release_reason", releaseReason().networkId());
        tag.m_128356_("state_start_game_time", stateStartGameTime());
        tag.m_128405_("visual_seed", visualSeed());
        tag.m_128405_("target_entity_id", this.f_19804_.m_135370_(DATA_TARGET_ENTITY_ID));
        tag.m_128350_("health", health());
        tag.m_128350_("bind_height", bindHeight());
        tag.m_128350_("bind_radius", bindRadius());
        tag.m_128405_("active_age", activeAge());
        tag.m_128405_("next_burn_active_tick", nextBurnActiveTick);
        tag.m_128356_("last_hit_game_time", lastHitGameTime());
        tag.m_128405_("hit_sequence", hitSequence());
        tag.m_128344_("last_hit_kind", lastHitKind().networkId());
    }

    @Override public void writeSpawnData(FriendlyByteBuf buffer) {
        // A presence flag precedes each UUID, and readSpawnData must read fields in exactly this
        // order.
        buffer.writeBoolean(targetUuid != null);
        if (targetUuid != null) buffer.m_130077_(targetUuid);
        buffer.writeBoolean(casterUuid != null);
        if (casterUuid != null) buffer.m_130077_(casterUuid);
        buffer.writeDouble(anchorX);
        buffer.writeDouble(anchorY);
        buffer.writeDouble(anchorZ);
    }

    @Override public void readSpawnData(FriendlyByteBuf buffer) {
        targetUuid = buffer.readBoolean() ? buffer.m_130259_() : null;
        casterUuid = buffer.readBoolean() ? buffer.m_130259_() : null;
        anchorX = buffer.readDouble();
        anchorY = buffer.readDouble();
        anchorZ = buffer.readDouble();
    }

    @Override @NotNull
    public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }

    private static int nonZeroSeed(int seed) { return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed; }

    /**
     * Network ids are the bytes stored in synced data and save tags; an unknown byte decodes to
     * ACTIVE.
     */
    public enum ReleaseReason {
        ACTIVE(0), TIMEOUT(1), BROKEN(2), BURNED(3);
        private final byte networkId;
        ReleaseReason(int networkId) { this.networkId = (byte) networkId; }
        public byte networkId() { return networkId; }
        public static ReleaseReason fromNetworkId(byte id) {
            for (ReleaseReason reason : values()) if (reason.networkId == id) return reason;
            return ACTIVE;
        }
    }

    /**
     * Unknown bytes decode to NONE; NONE is the default before any hit.
     */
    public enum HitKind {
        NONE(0), NORMAL(1), FIRE(2), BURN_TICK(3);
        private final byte networkId;
        HitKind(int networkId) { this.networkId = (byte) networkId; }
        public byte networkId() { return networkId; }
        public static HitKind fromNetworkId(byte id) {
            for (HitKind kind : values()) if (kind.networkId == id) return kind;
            return NONE;
        }
    }
}
