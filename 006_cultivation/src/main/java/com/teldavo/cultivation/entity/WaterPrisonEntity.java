/*
 * Holds a living target inside a water sphere on the server: the sphere pins the target to an
 * anchor point, suppresses its movement, item use and mob AI, and pulses drowning damage while its
 * own health drains. Health falls from struggle pulses every 20 active ticks, from living
 * attackers outside the sphere and from lightning. When health reaches zero or active age reaches
 * maxActiveTicks, the sphere leaves ACTIVE for a release state that runs a fixed number of ticks
 * before the entity is discarded. Release state, timing, health, geometry and last-hit data are
 * synced entity data so clients can draw the sphere, while anchor, UUIDs and AI bookkeeping are
 * plain fields saved to NBT and spawn data. When the hold ends, restoreTargetControl hands back
 * the status effect, the control marker and the mob's earlier no-AI flag, at most once per prison.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BindingControlStatus;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.MobNoAiBaseline;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ElementalSpellCarrier;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Server-authoritative Water Prison spiritual sphere linked to its captive. */
public final class WaterPrisonEntity extends Entity implements IEntityAdditionalSpawnData , ElementalSpellCarrier {
    @Override public Spell originatingSpell() { return Spell.WATER_PRISON; }
    @Override public SpellElement spellElement() { return SpellElement.WATER; }

    /**
     * Starting health of the sphere and the upper bound when saved health is loaded;
     * healthFraction divides by it.
     */
    public static final float MAX_HEALTH = 90.0F;
    public static final int MAX_ACTIVE_TICKS = 120;
    /**
     * Active lifetime in ticks. It also bounds active_age on load, and maxActiveTicks minus
     * activeAge is the remaining duration handed to the binding status.
     */
    private int maxActiveTicks = MAX_ACTIVE_TICKS;
    public static final int PULSE_INTERVAL_TICKS = 20;
    public static final float STRUGGLE_DAMAGE = 15.0F;
    public static final float DROWNING_DAMAGE = 4.0F;
    public static final int AMBIENT_SOUND_INTERVAL_TICKS = 40;
    /**
     * The first ambient sound plays at active age 12, then every 40 ticks after that.
     */
    private static final int FIRST_AMBIENT_SOUND_TICK = 12;
    /**
     * Number of ticks an active prison loaded from disk keeps waiting for its target to resolve
     * before discarding itself.
     */
    public static final int LOAD_TARGET_GRACE_TICKS = 40;
    /**
     * How long each release state plays out before discard; releaseLifetimeTicks maps each reason
     * to one of these three values.
     */
    public static final int DRAINED_RELEASE_TICKS = 18;
    public static final int BROKEN_RELEASE_TICKS = 14;
    public static final int LIGHTNING_RELEASE_TICKS = 18;

    /**
     * Used in place of a zero visual seed and as the default synced seed, so the synced seed is
     * not zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1464881747;
    /**
     * Squared drift limit: a player farther than 1e-4 blocks from the anchor is teleported back
     * through its connection, and anything closer is simply repositioned.
     */
    private static final double ROOT_EPSILON_SQR = 1.0E-8D;

    /**
     * Scales the base 120 ticks by the multiplier clamped to 1..8. For example, 3 gives 360 ticks,
     * while 0 becomes 1 (120 ticks) and 10 becomes 8 (960 ticks).
     */
    public void setDurationMultiplier(int multiplier) {
        this.maxActiveTicks = MAX_ACTIVE_TICKS * Mth.m_14045_(multiplier, 1, 8);
    }

    /**
     * Floors the duration at 1 tick with no upper bound here, though a later load clamps the saved
     * value to 1..960.
     */
    public void setMaxActiveTicks(int ticks) { this.maxActiveTicks = Math.max(1, ticks); }
    public int maxActiveTicks() { return maxActiveTicks; }

    /**
     * Prison lifecycle state, sent as a byte in synced data and NBT. Any byte that matches no id
     * decodes to ACTIVE.
     */
    public enum ReleaseReason {
        ACTIVE(0),
        DRAINED(1),
        BROKEN(2),
        LIGHTNING_BROKEN(3);

        private final byte networkId;
        ReleaseReason(int networkId) { this.networkId = (byte) networkId; }
        public byte networkId() { return this.networkId; }

        public static ReleaseReason fromNetworkId(byte id) {
            for (ReleaseReason reason : values()) {
                if (reason.networkId == id) return reason;
            }
            return ACTIVE;
        }
    }

    /**
     * Kind of the most recent hit, sent as a byte for client effects. Unknown ids decode to NONE,
     * and only NORMAL and LIGHTNING play a hit sound.
     */
    public enum HitKind {
        NONE(0),
        NORMAL(1),
        LIGHTNING(2),
        STRUGGLE(3);

        private final byte networkId;
        HitKind(int networkId) { this.networkId = (byte) networkId; }
        public byte networkId() { return this.networkId; }

        public static HitKind fromNetworkId(byte id) {
            for (HitKind kind : values()) {
                if (kind.networkId == id) return kind;
            }
            return NONE;
        }
    }

    /**
     * Synced state read by clients. The release reason and state start time drive the release
     * animation, the hit fields describe the last impact, and the sphere geometry fields also
     * rebuild the bounding box.
     */
    private static final EntityDataAccessor<Byte> DATA_RELEASE_REASON =
            SynchedEntityData.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Long> DATA_STATE_START_GAME_TIME =
            SynchedEntityData.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_TARGET_ENTITY_ID =
            SynchedEntityData.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_HEALTH =
            SynchedEntityData.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_SPHERE_RADIUS =
            SynchedEntityData.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_CENTER_OFFSET_Y =
            SynchedEntityData.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> DATA_LAST_HIT_GAME_TIME =
            SynchedEntityData.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> DATA_HIT_SEQUENCE =
            SynchedEntityData.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_LAST_HIT_KIND =
            SynchedEntityData.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Float> DATA_LAST_HIT_DIR_X =
            SynchedEntityData.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_LAST_HIT_DIR_Y =
            SynchedEntityData.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_LAST_HIT_DIR_Z =
            SynchedEntityData.m_135353_(WaterPrisonEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Server-side links to the participants. The UUIDs are authoritative and saved; casterRef and
     * cachedTarget are fast paths that are checked for removal or a level change before use.
     */
    @Nullable private UUID targetUuid;
    @Nullable private UUID casterUuid;
    @Nullable private LivingEntity casterRef;
    @Nullable private LivingEntity cachedTarget;
    /**
     * The captured position that rootTarget pulls the target back to and that tick resets the
     * sphere to each active tick.
     */
    private double anchorX;
    private double anchorY;
    private double anchorZ;
    /**
     * Active age at which the next struggle and drowning pulse fires; it advances in steps of 20.
     */
    private int nextPulseActiveTick = PULSE_INTERVAL_TICKS;
    /**
     * Counts down ticks while the target UUID cannot be resolved. It is reset to 0 whenever
     * resolution succeeds, and set to 40 only on load.
     */
    private int targetResolveGraceTicks;
    /**
     * mobWasNoAi is captured once, before the first time this prison forces no-AI on, so that the
     * restore returns the mob's original flag and not this prison's value.
     */
    private boolean mobAiStateCaptured;
    private boolean mobWasNoAi;
    /**
     * Guards restoreTargetControl so that control is handed back at most once.
     */
    private boolean targetControlRestored;

    /**
     * Turns off physics for the sphere; instead, its position is reset to the anchor every active
     * tick.
     */
    public WaterPrisonEntity(EntityType<? extends WaterPrisonEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public WaterPrisonEntity(ServerLevel level, @Nullable LivingEntity caster, LivingEntity target, int visualSeed) {
        this(ModEntities.WATER_PRISON.get(), level);
        initialize(caster, target, visualSeed);
    }

    /**
     * Sets every synced and plain field for a new prison and places the entity at the target's
     * feet, which become the anchor. It must run before the entity is added so that onAddedToWorld
     * sees ACTIVE state and a target UUID.
     */
    public void initialize(@Nullable LivingEntity caster, LivingEntity target, int visualSeed) {
        this.targetUuid = target.m_20148_();
        this.cachedTarget = target;
        this.casterUuid = caster == null ? null : caster.m_20148_();
        this.casterRef = caster;
        this.anchorX = target.m_20185_();
        this.anchorY = target.m_20186_();
        this.anchorZ = target.m_20189_();
        // Sizes follow the target's box. For a 0.6 by 1.8 target, the offset is 0.9 and the radius
        // is max(0.492, 0.99) + 0.36 = 1.35, both within the clamp ranges 0.65..1.25 and
        // 1.15..1.75.
        float centerOffset = Mth.m_14036_(target.m_20206_() * 0.50F, 0.65F, 1.25F);
        float radius = Mth.m_14036_(Math.max(target.m_20205_() * 0.82F, target.m_20206_() * 0.55F) + 0.36F, 1.15F, 1.75F);
        this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, target.m_19879_());
        this.f_19804_.m_135381_(DATA_HEALTH, MAX_HEALTH);
        this.f_19804_.m_135381_(DATA_SPHERE_RADIUS, radius);
        this.f_19804_.m_135381_(DATA_CENTER_OFFSET_Y, centerOffset);
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        // The state start is the game time of creation; stateAge counts from here until a release
        // resets it.
        this.f_19804_.m_135381_(DATA_STATE_START_GAME_TIME, this.m_9236_().m_46467_());
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_LAST_HIT_GAME_TIME, -1L);
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, 0);
        this.f_19804_.m_135381_(DATA_LAST_HIT_KIND, HitKind.NONE.networkId());
        setLastHitDirection(Vec3.f_82478_);
        this.nextPulseActiveTick = PULSE_INTERVAL_TICKS;
        this.targetResolveGraceTicks = 0;
        this.mobAiStateCaptured = false;
        this.mobWasNoAi = false;
        this.targetControlRestored = false;
        this.m_6034_(anchorX, anchorY, anchorZ);
    }

    /**
     * Roots the target as soon as the prison enters a server level, so the target does not get a
     * tick of free movement before the first prison tick.
     */
    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (!(this.m_9236_() instanceof ServerLevel level) || !isPrisonActive()) return;
        LivingEntity target = resolveServerTarget(level);
        if (target != null && admitStatus(target)) rootTarget(target);
    }

    /**
     * Prefers the live caster reference and falls back to a UUID lookup in the server level; the
     * result is null on the client or when there is no caster.
     */
    @Nullable
    public Entity controlSource() {
        if (casterRef != null && !casterRef.m_213877_()) return casterRef;
        return casterUuid != null && m_9236_() instanceof ServerLevel level
                ? level.m_8791_(casterUuid) : null;
    }

    /**
     * Returns false, after starting a DRAINED release, when the target is immune to this control
     * or when BindingControlStatus.maintain refuses the remaining duration.
     */
    private boolean admitStatus(LivingEntity target) {
        if (DharmaBodyControlImmunityHandler.isImmune(
                target, DharmaBodyControlImmunityHandler.ControlKind.WATER_PRISON, controlSource())
                || !BindingControlStatus.maintain(this, target, ModEffects.WATER_PRISON.get(),
                maxActiveTicks - activeAge())) {
            beginRelease(ReleaseReason.DRAINED);
            return false;
        }
        return true;
    }

    /**
     * Defaults for synced data. Radius 1.45 and offset 0.90 match the fallbacks used on load, and
     * -1 times mean "not set", which stateAge and freezeVisualTimelineOneTick check for.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135372_(DATA_STATE_START_GAME_TIME, -1L);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_TARGET_ENTITY_ID, 0);
        this.f_19804_.m_135372_(DATA_HEALTH, MAX_HEALTH);
        this.f_19804_.m_135372_(DATA_SPHERE_RADIUS, 1.45F);
        this.f_19804_.m_135372_(DATA_CENTER_OFFSET_Y, 0.90F);
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135372_(DATA_LAST_HIT_GAME_TIME, -1L);
        this.f_19804_.m_135372_(DATA_HIT_SEQUENCE, 0);
        this.f_19804_.m_135372_(DATA_LAST_HIT_KIND, HitKind.NONE.networkId());
        this.f_19804_.m_135372_(DATA_LAST_HIT_DIR_X, 0F);
        this.f_19804_.m_135372_(DATA_LAST_HIT_DIR_Y, 0F);
        this.f_19804_.m_135372_(DATA_LAST_HIT_DIR_Z, 0F);
    }

    @Override
    public void m_8119_() {
        // Clients only run the base tick, because all prison logic is server-side.
        if (this.m_9236_().f_46443_) { super.m_8119_(); return; }
        if (!(this.m_9236_() instanceof ServerLevel level)) { this.m_146870_(); return; }
        if (!isPrisonActive()) { tickReleased(level); return; }

        LivingEntity target = resolveServerTarget(level);
        if (target == null) {
            // Post-decrement means a grace value of 40 gives 40 frozen waiting ticks; on the 41st
            // tick without a target, the prison is discarded.
            if (targetResolveGraceTicks-- > 0) freezeVisualTimelineOneTick(); else this.m_146870_();
            return;
        }
        // A dead or removed target, or one that moved to another level, ends the prison at once,
        // with no release animation.
        if (!target.m_6084_() || target.m_213877_() || target.m_9236_() != this.m_9236_()) {
            this.m_146870_();
            return;
        }
        // Immunity found while the prison is running discards it outright. Because of that, the
        // immunity branch inside admitStatus only produces a DRAINED release when reached from
        // onAddedToWorld.
        if (DharmaBodyControlImmunityHandler.isImmune(
                target, DharmaBodyControlImmunityHandler.ControlKind.WATER_PRISON, controlSource())) {
            discardImmediately();
            return;
        }
        if (!admitStatus(target)) return;
        // If either the prison or the target is frozen in stopped time, the status duration is
        // paused, the target is held in place, and the visual clocks are shifted so no aging
        // happens this tick.
        boolean prisonStopped = TimeStasisHandler.pauseEntityTickInStoppedTime(this);
        boolean targetStopped = TimeStasisHandler.isEntityStopped(target);
        if (prisonStopped || targetStopped) {
            BindingControlStatus.pause(
                    target, ModEffects.WATER_PRISON.get(), maxActiveTicks - activeAge());
            rootTarget(target);
            freezeVisualTimelineOneTick();
            return;
        }

        // Only unfrozen ticks run the base tick, snap the sphere back to its anchor and re-root
        // the target.
        super.m_8119_();
        m_6034_(anchorX, anchorY, anchorZ);
        rootTarget(target);

        int age = activeAge() + 1;
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, age);
        // With the offset of 12 and interval of 40, the ambient sound plays at ages 12, 52, 92 and
        // so on.
        if (age >= FIRST_AMBIENT_SOUND_TICK
                && (age - FIRST_AMBIENT_SOUND_TICK) % AMBIENT_SOUND_INTERVAL_TICKS == 0) {
            Vec3 center = sphereCenter();
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                    SoundEvents.f_11822_, SoundSource.NEUTRAL, 0.20F, 0.68F);
        }
        // The loop moves the pulse marker past the current age, so a lagging marker fires only one
        // pulse. For example, a loaded marker of 20 at age 46 jumps to 60 after a single pulse.
        if (age >= nextPulseActiveTick) {
            while (nextPulseActiveTick <= age) nextPulseActiveTick += PULSE_INTERVAL_TICKS;
            applyDrowningPressure(target);
            // The drowning hit can trigger handlers that release this prison, so the state is
            // checked again before the sphere takes struggle damage.
            if (!isPrisonActive()) return;
            // Struggle damage is 15 against 90 health at the base duration, so six pulses empty the
            // sphere at age 120. A longer duration scales the damage down so the sphere lasts as
            // long as the duration does.
            applyPrisonDamage(level,
                    STRUGGLE_DAMAGE * MAX_ACTIVE_TICKS / Math.max(MAX_ACTIVE_TICKS, maxActiveTicks),
                    HitKind.STRUGGLE, Vec3.f_82478_,
                    ReleaseReason.DRAINED);
            if (!isPrisonActive()) return;
        }
        // Reaching the duration starts a DRAINED release, even if health remains.
        if (age >= maxActiveTicks) beginRelease(ReleaseReason.DRAINED);
    }

    /**
     * Runs the release phase. The entity is discarded once the time since release started reaches
     * the lifetime for its reason, for example 14 ticks for BROKEN.
     */
    private void tickReleased(ServerLevel level) {
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            // Keep the release phase synchronized with the stopped world
            // without letting it decay.
            freezeVisualTimelineOneTick();
            return;
        }
        super.m_8119_();
        if (stateAge(0F) >= releaseLifetimeTicks()) this.m_146870_();
    }

    /**
     * Each pulse deals 4 damage, tagged with the spell origin and the water element.
     */
    private void applyDrowningPressure(LivingEntity target) {
        // Water-breathing targets are spared the drowning pulse.
        if (MobEffectUtil.m_19588_(target)) {
            return;
        }
        // Clearing this counter before the hit lets the pulse land even if the target was just
        // hurt by something else.
        target.f_19802_ = 0;
        DamageSource source = SpellDamageSourceHelper.markElement(SpellDamageSourceHelper.markOrigin(
                new DamageSource(this.m_9236_().m_269111_().m_269063_().m_269150_()), Spell.WATER_PRISON
        ), SpellElement.WATER);
        target.m_6469_(source, DROWNING_DAMAGE);
    }

    /**
     * Applied every active tick. It dismounts the target, cancels item use that the prison effect
     * does not list as curative, marks the target as controlled, pulls it to the anchor clamped by
     * the spirit shield handler, and clears motion and fall tracking.
     */
    private void rootTarget(LivingEntity target) {
        target.m_8127_();
        MobEffectInstance effect = target.m_21124_(ModEffects.WATER_PRISON.get());
        if (target.m_6117_() && (effect == null || !effect.isCurativeItem(target.m_21211_()))) {
            target.m_5810_();
        }
        WaterPrisonHandler.establishControlMarker(this, target);
        // The anchor is passed through the shield clamp so the pull-back cannot move the target
        // past whatever limit that handler enforces; outside a server level the target stays where
        // it is.
        Vec3 safeAnchor = target.m_9236_() instanceof ServerLevel level
                ? PersonalSpiritShieldHandler.clampDharmaLivingMovement(
                level, target, target.m_20182_(), new Vec3(anchorX, anchorY, anchorZ))
                : target.m_20182_();
        double dx = target.m_20185_() - safeAnchor.f_82479_;
        double dy = target.m_20186_() - safeAnchor.f_82480_;
        double dz = target.m_20189_() - safeAnchor.f_82481_;
        // Server players are moved through their connection so their client accepts the position.
        // Other entities, and players within the drift limit, are set in place directly.
        if (target instanceof ServerPlayer player
                && dx * dx + dy * dy + dz * dz > ROOT_EPSILON_SQR) {
            player.f_8906_.m_9774_(
                    safeAnchor.f_82479_, safeAnchor.f_82480_, safeAnchor.f_82481_,
                    target.m_146908_(), target.m_146909_()
            );
        } else {
            target.m_6034_(safeAnchor.f_82479_, safeAnchor.f_82480_, safeAnchor.f_82481_);
        }
        target.m_20256_(Vec3.f_82478_);
        target.f_19789_ = 0F;
        target.f_19864_ = true;
        // Mobs lose AI, their combat target, aggression and current path every tick. The wandering
        // cultivator uses its own suspend call instead of a plain target clear.
        if (target instanceof Mob mob) {
            if (!mobAiStateCaptured) {
                mobAiStateCaptured = true;
                mobWasNoAi = MobNoAiBaseline.resolve(mob);
            }
            mob.m_21557_(true);
            if (mob instanceof WanderingCultivatorEntity npc) npc.suspendCombatTargetForControl();
            else mob.m_6710_(null);
            mob.m_21561_(false);
            mob.m_21573_().m_26573_();
            // Keep a captured creeper from igniting and let its fuse wind down.
            if (mob instanceof Creeper creeper) {
                creeper.m_20088_().m_135381_(Creeper.f_32275_, false);
                creeper.m_32283_(-1);
            }
        }
    }

    /**
     * Moving both start times forward by one keeps game time minus start unchanged across a tick
     * in which game time advances by one, so client timelines hold still while frozen or waiting.
     */
    private void freezeVisualTimelineOneTick() {
        long stateStart = stateStartGameTime();
        if (stateStart >= 0L) this.f_19804_.m_135381_(
                DATA_STATE_START_GAME_TIME, stateStart + 1L);
        long lastHit = lastHitGameTime();
        if (lastHit >= 0L) this.f_19804_.m_135381_(
                DATA_LAST_HIT_GAME_TIME, lastHit + 1L);
    }

    /**
     * Uses the cached target only if it is not removed, is in this level and still has the saved
     * UUID; otherwise it looks the UUID up. Each success refreshes the synced entity id and
     * cancels the grace countdown.
     */
    @Nullable
    private LivingEntity resolveServerTarget(ServerLevel level) {
        if (targetUuid == null) return null;
        if (cachedTarget != null && !cachedTarget.m_213877_()
                && cachedTarget.m_9236_() == level && targetUuid.equals(cachedTarget.m_20148_())) {
            this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, cachedTarget.m_19879_());
            this.targetResolveGraceTicks = 0;
            return cachedTarget;
        }
        Entity entity = level.m_8791_(targetUuid);
        if (entity instanceof LivingEntity living) {
            cachedTarget = living;
            this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, living.m_19879_());
            this.targetResolveGraceTicks = 0;
            return living;
        }
        return null;
    }

    /**
     * The server resolves the target by UUID, while clients only have the synced entity id, so the
     * client result depends on that entity being loaded there.
     */
    @Nullable
    public LivingEntity target() {
        if (!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel level) {
            return resolveServerTarget(level);
        }
        Entity entity = this.m_9236_().m_6815_(this.f_19804_.m_135370_(DATA_TARGET_ENTITY_ID));
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * On the client this reports a hit while active without changing anything. On the server, only
     * finite positive damage to an active prison is handled.
     */
    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        if (this.m_9236_().f_46443_) return isPrisonActive();
        if (!(this.m_9236_() instanceof ServerLevel level)) return false;
        if (!isPrisonActive() || amount <= 0F || !Float.isFinite(amount)) return false;
        Entity actor = SoulStateHandler.resolveDamageActor(source);
        boolean lightning = source.m_276093_(DamageTypes.f_268450_)
                || SpellDamageSourceHelper.isLightningSpell(source);
        // The captive itself, or any entity that is imprisoned, cannot damage a prison from the
        // inside.
        if (actor != null && ((targetUuid != null && targetUuid.equals(actor.m_20148_()))
                || WaterPrisonHandler.isImprisoned(actor))) {
            return false;
        }
        // Non-lightning damage needs a living actor. A living actor must stand at least 78% of the
        // radius from the center, so a neighbour pressed into the sphere cannot hit it.
        if (!lightning && !(actor instanceof LivingEntity)) return false;
        if (actor instanceof LivingEntity living && !isOutsideSphere(living)) return false;
        Vec3 incoming = incomingDirection(actor, source.m_7640_());
        // Lightning, whether vanilla or a lightning spell, deals double damage and breaks the
        // sphere with the lightning release; for example, 5 damage removes 10 health.
        float applied = lightning ? amount * 2F : amount;
        applyPrisonDamage(level, applied, lightning ? HitKind.LIGHTNING : HitKind.NORMAL, incoming,
                lightning ? ReleaseReason.LIGHTNING_BROKEN : ReleaseReason.BROKEN);
        return true;
    }

    /**
     * Compares squared distances between the actor's mid-height point and the sphere center. With
     * radius 1.35, an actor closer than 1.053 blocks counts as inside.
     */
    private boolean isOutsideSphere(LivingEntity actor) {
        Vec3 center = sphereCenter();
        Vec3 actorCenter = actor.m_20182_().m_82520_(0D, actor.m_20206_() * 0.5D, 0D);
        double minimum = sphereRadius() * 0.78D;
        return actorCenter.m_82557_(center) >= minimum * minimum;
    }

    /**
     * Direction from the sphere center toward the direct source, or the actor if there is none. It
     * falls back to straight up when both are missing or the source sits on the center.
     */
    private Vec3 incomingDirection(@Nullable Entity actor, @Nullable Entity direct) {
        Entity origin = direct != null ? direct : actor;
        if (origin == null) return new Vec3(0D, 1D, 0D);
        Vec3 from = origin.m_20191_().m_82399_();
        Vec3 direction = from.m_82546_(sphereCenter());
        return direction.m_82556_() < 1.0E-10D ? new Vec3(0D, 1D, 0D) : direction.m_82541_();
    }

    /**
     * Records the hit data before any release, so clients get the final hit along with the state
     * change. For example, 60 health taking 15 leaves 45, and 10 taking 15 clamps to 0 and starts
     * the given release.
     */
    private void applyPrisonDamage(
            ServerLevel level, float amount, HitKind kind, Vec3 direction, ReleaseReason releaseReason
    ) {
        if (!isPrisonActive() || amount <= 0F) return;
        float next = Math.max(0F, health() - amount);
        this.f_19804_.m_135381_(DATA_HEALTH, next);
        this.f_19804_.m_135381_(DATA_LAST_HIT_GAME_TIME, level.m_46467_());
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, hitSequence() + 1);
        this.f_19804_.m_135381_(DATA_LAST_HIT_KIND, kind.networkId());
        setLastHitDirection(direction);
        playHitFeedback(level, kind);
        if (next <= 0F) beginRelease(releaseReason);
    }

    /**
     * Bolt damage is doubled like other lightning. The bolt is marked as absorbed for this target
     * before the sphere takes the hit.
     */
    public void m_8038_(@NotNull ServerLevel level, @NotNull LightningBolt lightning) {
        if (!isPrisonActive() || lightning.getDamage() <= 0F) return;
        WaterPrisonHandler.markVanillaLightningAbsorbed(lightning, targetUuid);
        Vec3 direction = lightning.m_20191_().m_82399_().m_82546_(sphereCenter());
        if (direction.m_82556_() < 1.0E-10D) direction = new Vec3(0D, 1D, 0D);
        applyPrisonDamage(level, lightning.getDamage() * 2F, HitKind.LIGHTNING, direction,
                ReleaseReason.LIGHTNING_BROKEN);
    }

    private void playHitFeedback(ServerLevel level, HitKind kind) {
        Vec3 center = sphereCenter();
        if (kind == HitKind.LIGHTNING) {
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                    SoundEvents.f_12089_, SoundSource.NEUTRAL, 0.72F, 1.65F);
        } else if (kind == HitKind.NORMAL) {
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                    SoundEvents.f_12277_, SoundSource.NEUTRAL, 0.44F, 1.18F);
        }
    }

    /**
     * Ignored on the client, when already released, or for a null or ACTIVE reason, so only the
     * first release reason sticks. It resets the state start for the release animation and hands
     * back control right away.
     */
    public void beginRelease(ReleaseReason reason) {
        if (this.m_9236_().f_46443_ || !isPrisonActive()
                || reason == null || reason == ReleaseReason.ACTIVE) return;
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, reason.networkId());
        this.f_19804_.m_135381_(DATA_STATE_START_GAME_TIME, this.m_9236_().m_46467_());
        restoreTargetControl();
        if (this.m_9236_() instanceof ServerLevel level) {
            Vec3 center = sphereCenter();
            if (reason == ReleaseReason.LIGHTNING_BROKEN) {
                level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                        SoundEvents.f_12090_, SoundSource.NEUTRAL, 0.68F, 1.75F);
            } else {
                level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                        SoundEvents.f_12278_, SoundSource.NEUTRAL,
                        reason == ReleaseReason.DRAINED ? 0.62F : 0.82F,
                        reason == ReleaseReason.DRAINED ? 0.72F : 1.08F);
            }
        }
    }

    /**
     * Ends the prison with no release animation, handing back control before removal.
     */
    public void discardImmediately() {
        restoreTargetControl();
        this.m_146870_();
    }

    public boolean isPrisonActive() {
        return !this.m_213877_() && releaseReason() == ReleaseReason.ACTIVE;
    }

    public float health() { return this.f_19804_.m_135370_(DATA_HEALTH); }
    /**
     * For example, 45 health gives 0.5; the clamp keeps out-of-range values within 0..1.
     */
    public float healthFraction() {
        return Mth.m_14036_(health() / MAX_HEALTH, 0F, 1F);
    }
    public float sphereRadius() { return this.f_19804_.m_135370_(DATA_SPHERE_RADIUS); }
    public float centerOffsetY() { return this.f_19804_.m_135370_(DATA_CENTER_OFFSET_Y); }
    public Vec3 sphereCenter() { return this.m_20182_().m_82520_(0D, centerOffsetY(), 0D); }
    public int activeAge() { return this.f_19804_.m_135370_(DATA_ACTIVE_AGE); }
    public int visualSeed() { return this.f_19804_.m_135370_(DATA_VISUAL_SEED); }
    public long stateStartGameTime() { return this.f_19804_.m_135370_(DATA_STATE_START_GAME_TIME); }

    /**
     * Counts ticks since the current state began, including the partial tick. When no start time
     * is set, it falls back to active age; it never goes below zero.
     */
    public float stateAge(float partialTick) {
        long start = stateStartGameTime();
        if (start < 0L) return Math.max(0F, activeAge() + partialTick);
        return Math.max(0F, this.m_9236_().m_46467_() - start + partialTick);
    }

    public long lastHitGameTime() { return this.f_19804_.m_135370_(DATA_LAST_HIT_GAME_TIME); }
    public int hitSequence() { return this.f_19804_.m_135370_(DATA_HIT_SEQUENCE); }
    public HitKind lastHitKind() {
        return HitKind.fromNetworkId(this.f_19804_.m_135370_(DATA_LAST_HIT_KIND));
    }
    public Vec3 lastHitDirection() {
        return new Vec3(
                this.f_19804_.m_135370_(DATA_LAST_HIT_DIR_X),
                this.f_19804_.m_135370_(DATA_LAST_HIT_DIR_Y),
                this.f_19804_.m_135370_(DATA_LAST_HIT_DIR_Z)
        );
    }
    /**
     * Stores a unit vector as three floats. A missing or near-zero direction is stored as zero.
     */
    private void setLastHitDirection(Vec3 direction) {
        Vec3 safe = direction == null || direction.m_82556_() < 1.0E-10D
                ? Vec3.f_82478_ : direction.m_82541_();
        this.f_19804_.m_135381_(DATA_LAST_HIT_DIR_X, (float) safe.f_82479_);
        this.f_19804_.m_135381_(DATA_LAST_HIT_DIR_Y, (float) safe.f_82480_);
        this.f_19804_.m_135381_(DATA_LAST_HIT_DIR_Z, (float) safe.f_82481_);
    }

    public ReleaseReason releaseReason() {
        return ReleaseReason.fromNetworkId(this.f_19804_.m_135370_(DATA_RELEASE_REASON));
    }

    /**
     * ACTIVE has no end, so tickReleased never discards an active prison on time alone.
     */
    public int releaseLifetimeTicks() {
        return switch (releaseReason()) {
            case ACTIVE -> Integer.MAX_VALUE;
            case DRAINED -> DRAINED_RELEASE_TICKS;
            case BROKEN -> BROKEN_RELEASE_TICKS;
            case LIGHTNING_BROKEN -> LIGHTNING_RELEASE_TICKS;
        };
    }

    @Nullable public UUID targetUuid() { return targetUuid; }
    @Nullable public UUID casterUuid() { return casterUuid; }

    /**
     * The sphere can be picked and attacked only while active, and it neither pushes nor collides.
     */
    @Override public boolean m_6087_() { return isPrisonActive(); }
    @Override public boolean m_6097_() { return isPrisonActive(); }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_5829_() { return false; }
    @Override public float m_6143_() { return 0.05F; }

    /**
     * A cube fitted around the sphere center, not the feet. With radius 1.35, feet at y 64 and
     * offset 0.9, it spans y 63.55 to 66.25; a floor of 0.10 keeps the box from collapsing.
     */
    @Override
    protected AABB m_142242_() {
        double radius = Math.max(0.10D, sphereRadius());
        double centerY = this.m_20186_() + centerOffsetY();
        return new AABB(this.m_20185_() - radius, centerY - radius, this.m_20189_() - radius,
                this.m_20185_() + radius, centerY + radius, this.m_20189_() + radius);
    }

    /**
     * Rebuilds the box when synced geometry arrives, so client boxes follow the server's size.
     */
    @Override
    public void m_7350_(@NotNull EntityDataAccessor<?> accessor) {
        super.m_7350_(accessor);
        if (accessor == DATA_SPHERE_RADIUS || accessor == DATA_CENTER_OFFSET_Y) {
            this.m_20011_(this.m_142242_());
        }
    }

    /**
     * Unloading with the chunk keeps the hold in place so it can resume after reload; every other
     * removal reason hands control back first.
     */
    @Override
    public void m_142687_(@NotNull Entity.RemovalReason reason) {
        if (reason != Entity.RemovalReason.UNLOADED_TO_CHUNK) restoreTargetControl();
        super.m_142687_(reason);
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        // The saved duration is clamped to 1..960, matching the 8× multiplier cap; active_age is
        // later clamped to it.
        this.maxActiveTicks = tag.m_128441_("EvolvedMaxActiveTicks")
                ? Mth.m_14045_(tag.m_128451_("EvolvedMaxActiveTicks"), 1, MAX_ACTIVE_TICKS * 8)
                : MAX_ACTIVE_TICKS;
        if (tag.m_128403_("target")) this.targetUuid = tag.m_128342_("target");
        if (tag.m_128403_("caster")) this.casterUuid = tag.m_128342_("caster");
        this.anchorX = tag.m_128441_("anchor_x") ? tag.m_128459_("anchor_x") : this.m_20185_();
        this.anchorY = tag.m_128441_("anchor_y") ? tag.m_128459_("anchor_y") : this.m_20186_();
        this.anchorZ = tag.m_128441_("anchor_z") ? tag.m_128459_("anchor_z") : this.m_20189_();
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, tag.m_128441_("release_reason")
                ? tag.m_128445_("release_reason") : ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135381_(DATA_STATE_START_GAME_TIME,
                tag.m_128441_("state_start_game_time")
                        ? tag.m_128454_("state_start_game_time")
                        : this.m_9236_().m_46467_());
        // Saved geometry and health are clamped to the same ranges initialize uses, and a zero
        // seed is replaced.
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visual_seed")));
        this.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, tag.m_128451_("target_entity_id"));
        this.f_19804_.m_135381_(DATA_HEALTH, Mth.m_14036_(
                tag.m_128441_("health") ? tag.m_128457_("health") : MAX_HEALTH, 0F, MAX_HEALTH));
        this.f_19804_.m_135381_(DATA_SPHERE_RADIUS, Mth.m_14036_(
                tag.m_128441_("sphere_radius") ? tag.m_128457_("sphere_radius") : 1.45F, 1.15F, 1.75F));
        this.f_19804_.m_135381_(DATA_CENTER_OFFSET_Y, Mth.m_14036_(
                tag.m_128441_("center_offset_y") ? tag.m_128457_("center_offset_y") : 0.90F, 0.65F, 1.25F));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE,
                Mth.m_14045_(tag.m_128451_("active_age"), 0, this.maxActiveTicks));
        this.f_19804_.m_135381_(DATA_LAST_HIT_GAME_TIME,
                tag.m_128441_("last_hit_game_time") ? tag.m_128454_("last_hit_game_time") : -1L);
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, Math.max(0, tag.m_128451_("hit_sequence")));
        this.f_19804_.m_135381_(DATA_LAST_HIT_KIND, tag.m_128441_("last_hit_kind")
                ? tag.m_128445_("last_hit_kind") : HitKind.NONE.networkId());
        this.f_19804_.m_135381_(DATA_LAST_HIT_DIR_X, tag.m_128457_("last_hit_dir_x"));
        this.f_19804_.m_135381_(DATA_LAST_HIT_DIR_Y, tag.m_128457_("last_hit_dir_y"));
        this.f_19804_.m_135381_(DATA_LAST_HIT_DIR_Z, tag.m_128457_("last_hit_dir_z"));
        // Without a saved marker, the next pulse is the next multiple of 20 above active age; for
        // example, age 45 gives 60.
        this.nextPulseActiveTick = tag.m_128441_("next_pulse_active_tick")
                ? Math.max(PULSE_INTERVAL_TICKS, tag.m_128451_("next_pulse_active_tick"))
                : (activeAge() / PULSE_INTERVAL_TICKS + 1) * PULSE_INTERVAL_TICKS;
        this.mobAiStateCaptured = tag.m_128471_("mob_ai_state_captured");
        this.mobWasNoAi = tag.m_128471_("mob_was_no_ai");
        // A released prison has already handed control back; an active one
        // gets a grace period to find its target again after loading.
        this.targetControlRestored = !isPrisonActive();
        this.targetResolveGraceTicks = isPrisonActive() ? LOAD_TARGET_GRACE_TICKS : 0;
    }

    /**
     * Writes every field that the load method reads, using the same keys.
     */
    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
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
        tag.m_128350_("sphere_radius", sphereRadius());
        tag.m_128350_("center_offset_y", centerOffsetY());
        tag.m_128405_("active_age", activeAge());
        tag.m_128405_("next_pulse_active_tick", nextPulseActiveTick);
        tag.m_128356_("last_hit_game_time", lastHitGameTime());
        tag.m_128405_("hit_sequence", hitSequence());
        tag.m_128344_("last_hit_kind", lastHitKind().networkId());
        tag.m_128379_("mob_ai_state_captured", mobAiStateCaptured);
        tag.m_128379_("mob_was_no_ai", mobWasNoAi);
        Vec3 hit = lastHitDirection();
        tag.m_128350_("last_hit_dir_x", (float) hit.f_82479_);
        tag.m_128350_("last_hit_dir_y", (float) hit.f_82480_);
        tag.m_128350_("last_hit_dir_z", (float) hit.f_82481_);
    }

    /**
     * The field order must match readSpawnData exactly: a presence flag before each UUID, then the
     * three anchor doubles.
     */
    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.writeBoolean(targetUuid != null);
        if (targetUuid != null) buffer.m_130077_(targetUuid);
        buffer.writeBoolean(casterUuid != null);
        if (casterUuid != null) buffer.m_130077_(casterUuid);
        buffer.writeDouble(anchorX);
        buffer.writeDouble(anchorY);
        buffer.writeDouble(anchorZ);
    }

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
        // Uses the Forge spawning packet so the extra spawn data written above reaches clients.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * When the cached target is missing, removed or elsewhere, it looks the target up by UUID. If
     * none is found, the method returns without setting the flag, so a later call can try again.
     */
    private void restoreTargetControl() {
        if (this.m_9236_().f_46443_ || targetControlRestored) return;
        LivingEntity target = cachedTarget;
        if ((target == null || target.m_213877_() || target.m_9236_() != this.m_9236_())
                && this.m_9236_() instanceof ServerLevel level && targetUuid != null) {
            Entity resolved = level.m_8791_(targetUuid);
            if (resolved instanceof LivingEntity living) {
                target = living;
            }
        }
        if (target == null) return;
        BindingControlStatus.release(
                this, target, ModEffects.WATER_PRISON.get());
        WaterPrisonHandler.releaseControlMarker(this, target);
        // The mob's no-AI flag is put back only if this prison captured it and no other active
        // prison holds the same target. A time-stopped mob gets the value queued for when the stop
        // ends.
        if (target instanceof Mob mob && mobAiStateCaptured && !hasOtherActivePrison()) {
            if (TimeStasisHandler.isEntityStopped(mob)) {
                TimeStasisHandler.overrideFrozenMobNoAiRestore(mob, mobWasNoAi);
            } else {
                mob.m_21557_(mobWasNoAi);
            }
        }
        targetControlRestored = true;
    }

    /**
     * Whether another active prison holds the same target, so that only the
     * last prison on a target restores its no-AI state.
     */
    private boolean hasOtherActivePrison() {
        // Scans every entity in the server level for another active prison with the same target
        // UUID.
        if (!(this.m_9236_() instanceof ServerLevel level) || targetUuid == null) {
            return false;
        }
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof WaterPrisonEntity prison
                    && prison != this
                    && prison.isPrisonActive()
                    && targetUuid.equals(prison.targetUuid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zero is replaced by the fallback seed, and any other value passes through unchanged.
     */
    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }
}
