/*
 * Runs a delayed two-point lightning strike tied to an owning living entity. configure sets start
 * and end points, damage and a visual seed; each advancing server call of m_8119_ raises the age
 * by one. At age 10 it runs ThunderBlinkHandler.resolveDelayedStrikes once and stores its hit
 * counts, and at age 40 it expires. State the client needs (owner UUID and id, age, seed, flags,
 * expiration reason, hit counts) lives in SynchedEntityData. start, end and damage are plain
 * fields carried by the save tag and the spawn buffer. Optional lifecycle listeners observe age
 * advance, resolution and expiry, and are dropped on expire.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.ThunderBlinkHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.ArrayList;
import java.util.List;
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
 * 雷闪延迟落雷实体, 生命周期由服务端驱动:
 * <ul>
 *   <li>{@link #m_8119_()}: 检查 owner 有效性与时停状态, 推进 activeAge (上限 40),
 *       activeAge 达到 10 时调用 {@link ThunderBlinkHandler#resolveDelayedStrikes} 执行延迟落雷,
 *       达到 40 时 {@link #expire(ExpirationReason) expire(DURATION_COMPLETE)}。</li>
 *   <li>owner 失效 → {@link #expire(ExpirationReason) expire(OWNER_LOST)}。</li>
 * </ul>
 *
 * <h3>Owner 引用策略</h3>
 * Owner 的 UUID 存于 {@link SynchedEntityData}, 在 server 端解析并缓存到 {@link #ownerRef};
 * 每次访问时验证缓存 (同一 level、未移除、UUID 一致), 不一致 → 重新 lookup。
 */
public final class ThunderBlinkStrikeEntity extends Entity implements IEntityAdditionalSpawnData {
    /** Grace period (ticks) for owner re-resolution after a transient reference miss. */
    private static final int OWNER_RESOLVE_GRACE_TICKS = 20;
    /** Stable, non-zero visual seed fallback. */
    private static final int NON_ZERO_SEED_FALLBACK = 1413631051;

    // ===== SynchedEntityData accessors =====
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(ThunderBlinkStrikeEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Numeric id of the owner, rewritten on every advancing server call from the owner resolved by
     * UUID; lookups in this class use the UUID, not this id.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ENTITY_ID =
            SynchedEntityData.m_135353_(ThunderBlinkStrikeEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Clamped to 0..40 wherever it is read from the save tag or the spawn buffer, and read back
     * through activeAge with a lower bound of 0.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(ThunderBlinkStrikeEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Kept non-zero: every write from outside data and every read passes through nonZeroSeed.
     */
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(ThunderBlinkStrikeEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Set true only by configure or by loaded data; an entity whose flag is false is discarded on
     * its first server call.
     */
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE =
            SynchedEntityData.m_135353_(ThunderBlinkStrikeEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Latches true in recordStrikeResolution, so resolution happens at most once even though the
     * age stays at or above 10 afterwards.
     */
    private static final EntityDataAccessor<Boolean> DATA_STRIKES_RESOLVED =
            SynchedEntityData.m_135353_(ThunderBlinkStrikeEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Holds ExpirationReason.networkId; unknown ids decode to ACTIVE.
     */
    private static final EntityDataAccessor<Integer> DATA_EXPIRATION_REASON =
            SynchedEntityData.m_135353_(ThunderBlinkStrikeEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Hurt count of the start strike of the recorded DualStrikeResult; 0 until resolution.
     */
    private static final EntityDataAccessor<Integer> DATA_START_HIT_COUNT =
            SynchedEntityData.m_135353_(ThunderBlinkStrikeEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Hurt count of the end strike, recorded together with the start count.
     */
    private static final EntityDataAccessor<Integer> DATA_END_HIT_COUNT =
            SynchedEntityData.m_135353_(ThunderBlinkStrikeEntity.class, EntityDataSerializers.f_135028_);

    /**
     * 终止原因。值在 server 端设置, 经 SynchedEntityData 同步到客户端。
     */
    public enum ExpirationReason {
        /** 仍处于 active 状态, 任何 expire 路径都不会使用此值 */
        ACTIVE(0),
        /** 自然到达 40 tick 寿命上限 */
        DURATION_COMPLETE(1),
        /** Owner 失效 (无法解析 / 死亡 / 已移除 / 离开 level) */
        OWNER_LOST(2),
        /** 主动 expire, 或未给出有效终止原因 */
        MANUAL(3);

        private final int networkId;

        ExpirationReason(int networkId) {
            this.networkId = networkId;
        }

        public int networkId() {
            return networkId;
        }

        /**
         * Scans the constants in order; any id without a match, such as 7 or -1, decodes to
         * ACTIVE.
         */
        public static ExpirationReason fromNetworkId(int id) {
            for (ExpirationReason reason : values()) {
                if (reason.networkId == id) {
                    return reason;
                }
            }
            return ACTIVE;
        }
    }

    /**
     * 生命周期观察者, 便于 GameTest 监听生命周期关键事件。
     */
    public interface LifecycleListener {
        /** activeAge 推进 1 tick 后回调 */
        default void onActiveAgeAdvanced(ThunderBlinkStrikeEntity effect, int oldAge, int newAge) {}

        /** 延迟落雷 (start + end) 已执行完毕; result 已经记录到 SynchedEntityData */
        default void onStrikesResolved(ThunderBlinkStrikeEntity effect, int activeAge, ThunderBlinkHandler.DualStrikeResult result) {}

        /** 实体即将被 discard; reason 是终止原因 */
        default void onExpired(ThunderBlinkStrikeEntity effect, ExpirationReason reason, int finalActiveAge) {}
    }

    /**
     * Cache for owner(ServerLevel), refreshed from the synced UUID when stale; it is not saved or
     * sent, and loading clears it.
     */
    @Nullable private LivingEntity ownerRef;
    @Nullable private com.teldavo.cultivation.talisman.TalismanCarriedEvolutions carriedEvolutions;
    /**
     * Only this setter changes the carried evolutions; the value is not written to the save tag or
     * the spawn buffer.
     */
    public void attachCarriedEvolutions(@Nullable com.teldavo.cultivation.talisman.TalismanCarriedEvolutions carried) { this.carriedEvolutions = carried; }
    @Nullable public com.teldavo.cultivation.talisman.TalismanCarriedEvolutions carriedEvolutions() { return carriedEvolutions; }
    /**
     * Stays at the zero vector until configure or a load replaces it; the entity is placed at the
     * midpoint of start and end.
     */
    private Vec3 start = Vec3.f_82478_;
    private Vec3 end = Vec3.f_82478_;
    /**
     * Never negative: configure and both readers clamp it with Math.max(0, ...).
     */
    private float attemptedDamage;
    /**
     * Counts consecutive server calls in which the owner lookup returned null; reset whenever the
     * owner resolves, and on configure or load.
     */
    private int unresolvedOwnerTicks;
    private final List<LifecycleListener> lifecycleListeners = new ArrayList<>();

    public ThunderBlinkStrikeEntity(EntityType<? extends ThunderBlinkStrikeEntity> type, Level level) {
        super(type, level);
        f_19794_ = true; // noPhysics
        m_20242_(true);
    }

    /**
     * 写入生命周期字段到 SynchedEntityData 并把实体移动到 start/end 的中点。
     */
    public void configure(LivingEntity owner, Vec3 start, Vec3 end, int seed, float attemptedDamage) {
        // Any null argument returns early, leaving DATA_ACTIVE at its default false, so the next
        // server call discards the entity.
        if (owner == null || start == null || end == null) {
            return;
        }
        this.ownerRef = owner;
        this.start = start;
        this.end = end;
        // Negative damage, for example -3, is stored as 0.
        this.attemptedDamage = Math.max(0f, attemptedDamage);
        this.unresolvedOwnerTicks = 0;
        // Listeners from an earlier configuration are dropped, so a reconfigured entity starts
        // with no observers.
        this.lifecycleListeners.clear();

        this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        // A seed of 0 is replaced by NON_ZERO_SEED_FALLBACK; other values are kept.
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(seed));
        this.f_19804_.m_135381_(DATA_ACTIVE, true);
        this.f_19804_.m_135381_(DATA_STRIKES_RESOLVED, false);
        this.f_19804_.m_135381_(DATA_EXPIRATION_REASON, ExpirationReason.ACTIVE.networkId());
        this.f_19804_.m_135381_(DATA_START_HIT_COUNT, 0);
        this.f_19804_.m_135381_(DATA_END_HIT_COUNT, 0);

        // Midpoint example: start (0, 64, 0) and end (10, 64, 4) give (5, 64, 2).
        Vec3 center = start.m_82549_(end).m_82490_(0.5);
        m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
    }

    @Override
    protected void m_8097_() {
        // The defaults describe an inactive effect, so an entity that was neither configured nor
        // loaded is discarded on its first server call.
        f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        f_19804_.m_135372_(DATA_OWNER_ENTITY_ID, 0);
        f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        f_19804_.m_135372_(DATA_ACTIVE, false);
        f_19804_.m_135372_(DATA_STRIKES_RESOLVED, false);
        f_19804_.m_135372_(DATA_EXPIRATION_REASON, ExpirationReason.ACTIVE.networkId());
        f_19804_.m_135372_(DATA_START_HIT_COUNT, 0);
        f_19804_.m_135372_(DATA_END_HIT_COUNT, 0);
    }

    @Override
    public void m_8119_() {
        // On the client only the base update runs and motion stays zero; aging, owner checks and
        // expiry happen on the server and reach the client through synced data.
        if (m_9236_().f_46443_) {
            super.m_8119_();
            m_20256_(Vec3.f_82478_);
            return;
        }
        // The pattern also binds effectLevel, which is needed for the owner lookup and for
        // resolving the strikes.
        if (!(m_9236_() instanceof ServerLevel effectLevel)) {
            return;
        }
        // Covers an unconfigured entity, an already expired one and a loaded one whose age had
        // reached 40.
        if (!isEffectActive()) {
            m_146870_();
            return;
        }
        // A missing owner is tolerated for 20 consecutive calls and the 21st miss expires as
        // OWNER_LOST; the age does not advance while the owner is missing.
        LivingEntity owner = owner(effectLevel);
        if (owner == null) {
            unresolvedOwnerTicks++;
            if (unresolvedOwnerTicks > OWNER_RESOLVE_GRACE_TICKS) {
                expire(ExpirationReason.OWNER_LOST);
            }
            return;
        }
        unresolvedOwnerTicks = 0;
        // An owner that is resolved but fails the alive, removal or same-level check ends the
        // effect at once, with no grace period.
        if (!owner.m_6084_() || owner.m_213877_() || owner.m_9236_() != effectLevel) {
            expire(ExpirationReason.OWNER_LOST);
            return;
        }
        // 实体或 owner 处于时停 → 暂停推进; 仍然零速度。
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)
                || TimeStasisHandler.isEntityStopped(owner)) {
            // The age and the synced owner id are not touched here, so the strike delay and the
            // lifetime resume from the same age later.
            m_20256_(Vec3.f_82478_);
            return;
        }
        super.m_8119_();
        m_20256_(Vec3.f_82478_);
        // Keeps the synced numeric id matched to the owner found by UUID.
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        int oldAge = activeAge();
        // Age 39 becomes 40, which triggers DURATION_COMPLETE below; the cap keeps the value
        // within the 0..40 range that the readers also enforce.
        int newAge = Math.min(40, oldAge + 1);
        f_19804_.m_135381_(DATA_ACTIVE_AGE, newAge);
        // 通知 listener (iterate copy 以允许在回调中 add/remove)
        for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
            listener.onActiveAgeAdvanced(this, oldAge, newAge);
        }
        // Uses >= 10 together with the resolved flag rather than == 10, so a loaded entity that is
        // past 10 but unresolved still strikes on its next call. After configure, the tenth
        // advancing call reaches age 10 and resolves.
        if (!this.strikesResolved() && newAge >= 10) {
            ThunderBlinkHandler.DualStrikeResult result = ThunderBlinkHandler.resolveDelayedStrikes(effectLevel, this, owner);
            // Recorded before notifying, so listeners reading startHitCount or endHitCount already
            // see the new values.
            recordStrikeResolution(result);
            for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
                listener.onStrikesResolved(this, newAge, result);
            }
        }
        // Checked after resolution, so a strike still pending at age 40 resolves before expire
        // discards the entity.
        if (newAge >= 40) {
            expire(ExpirationReason.DURATION_COMPLETE);
        }
    }

    /**
     * Returns the cached owner only if it is in the requested level, not removed and has the
     * synced UUID. Otherwise it looks the UUID up in the level and caches the result, storing null
     * when nothing is found or the entity is not living.
     */
    @Nullable
    public LivingEntity owner(ServerLevel level) {
        UUID uuid = this.ownerUuid();
        if (level == null || uuid == null) {
            return null;
        }
        LivingEntity cached = ownerRef;
        if (cached != null
                && cached.m_9236_() == level
                && !cached.m_213877_()
                && uuid.equals(cached.m_20148_())) {
            return cached;
        }
        Entity resolved = level.m_8791_(uuid);
        ownerRef = resolved instanceof LivingEntity le ? le : null;
        return ownerRef;
    }

    @Nullable
    public UUID ownerUuid() {
        return this.f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null);
    }

    public int ownerEntityId() {
        return this.f_19804_.m_135370_(DATA_OWNER_ENTITY_ID);
    }

    public Vec3 start() {
        return this.start;
    }

    public Vec3 end() {
        return this.end;
    }

    public float attemptedDamage() {
        return this.attemptedDamage;
    }

    /**
     * Clamps a negative stored age to 0.
     */
    public int activeAge() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_ACTIVE_AGE));
    }

    /**
     * Passes the stored value through nonZeroSeed again, so callers never see 0.
     */
    public int visualSeed() {
        return nonZeroSeed(this.f_19804_.m_135370_(DATA_VISUAL_SEED));
    }

    public boolean strikesResolved() {
        return this.f_19804_.m_135370_(DATA_STRIKES_RESOLVED);
    }

    /**
     * True only before age 10: an unresolved effect at age 9 is pending, while one at age 10 is
     * not, even before this call has resolved it.
     */
    public boolean isStrikePending() {
        return isEffectActive()
                && !strikesResolved()
                && activeAge() < 10;
    }

    /**
     * All four conditions must hold; a cleared active flag, removal, a non-ACTIVE reason or age 40
     * each make the effect inactive.
     */
    public boolean isEffectActive() {
        return this.f_19804_.m_135370_(DATA_ACTIVE)
                && !m_213877_()
                && expirationReason() == ExpirationReason.ACTIVE
                && activeAge() < 40;
    }

    public int startHitCount() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_START_HIT_COUNT));
    }

    public int endHitCount() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_END_HIT_COUNT));
    }

    public ExpirationReason expirationReason() {
        return ExpirationReason.fromNetworkId(this.f_19804_.m_135370_(DATA_EXPIRATION_REASON));
    }

    /**
     * Writes only once; a null result is recorded as DualStrikeResult.EMPTY's counts and still
     * marks the strikes resolved.
     */
    private void recordStrikeResolution(ThunderBlinkHandler.DualStrikeResult result) {
        if (strikesResolved()) {
            return;
        }
        ThunderBlinkHandler.DualStrikeResult safe = result == null ? ThunderBlinkHandler.DualStrikeResult.EMPTY : result;
        f_19804_.m_135381_(DATA_START_HIT_COUNT, safe.start().hurtCount());
        f_19804_.m_135381_(DATA_END_HIT_COUNT, safe.end().hurtCount());
        f_19804_.m_135381_(DATA_STRIKES_RESOLVED, true);
    }

    /**
     * Terminal expiration. 记录 reason → 通知 listener → {@code discard()}。
     * 多次调用 (例如 listener 重入) 是幂等的: 第二次 no-op。
     */
    public void expire() {
        expire(ExpirationReason.MANUAL);
    }

    /**
     * Order matters: reason and inactive flag are written before listeners run, so a reentrant
     * expire from a callback returns early. Then the list is cleared and the entity discarded.
     */
    public void expire(ExpirationReason reason) {
        if (!this.f_19804_.m_135370_(DATA_ACTIVE) || m_213877_()) {
            return;
        }
        // 仅 active 状态允许 expire; 重复调用 (例如 listener 在 expire 回调中再 expire) 是 no-op。
        if (expirationReason() != ExpirationReason.ACTIVE) {
            return;
        }
        // Null or ACTIVE is stored as MANUAL, so an expired entity never holds ACTIVE as its
        // reason and isEffectActive stays false.
        ExpirationReason safeReason = reason == null || reason == ExpirationReason.ACTIVE ? ExpirationReason.MANUAL : reason;
        this.f_19804_.m_135381_(DATA_EXPIRATION_REASON, safeReason.networkId());
        this.f_19804_.m_135381_(DATA_ACTIVE, false);
        for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
            // Listeners receive the age at the moment of expiry, for example 40 for
            // DURATION_COMPLETE.
            listener.onExpired(this, safeReason, activeAge());
        }
        lifecycleListeners.clear();
        m_146870_();
    }

    /** GameTest API: 仅在效果仍 active 时注册 lifecycle observer。 */
    public void addLifecycleListenerForGameTest(LifecycleListener listener) {
        // Registration is refused once the effect is inactive, so nothing can be added after
        // onExpired has fired and the list was cleared.
        if (listener != null && isEffectActive()) {
            lifecycleListeners.add(listener);
        }
    }

    public void removeLifecycleListenerForGameTest(LifecycleListener listener) {
        // Works in any state; removing a listener that is not registered changes nothing.
        lifecycleListeners.remove(listener);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        // Clearing the cache makes the next owner() call resolve from the loaded UUID; a missing
        // "owner" key leaves the UUID empty, so owner() returns null and the grace counter starts.
        ownerRef = null;
        unresolvedOwnerTicks = 0;
        this.f_19804_.m_135381_(DATA_OWNER_UUID, tag.m_128403_("owner") ? Optional.of(tag.m_128342_("owner")) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, tag.m_128451_("ownerEntityId"));
        // A missing or non-finite vector falls back to the entity's current position.
        start = readVec3(tag, "start", m_20182_());
        end = readVec3(tag, "end", m_20182_());
        attemptedDamage = Math.max(0f, tag.m_128457_("attemptedDamage"));
        // Example: a stored age of 55 loads as 40 and -2 loads as 0.
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, Math.min(40, tag.m_128451_("activeAge"))));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visualSeed")));
        this.f_19804_.m_135381_(DATA_ACTIVE, tag.m_128471_("active"));
        this.f_19804_.m_135381_(DATA_STRIKES_RESOLVED, tag.m_128471_("strikesResolved"));
        // Round-tripping through fromNetworkId turns an unknown stored id into ACTIVE's id.
        this.f_19804_.m_135381_(DATA_EXPIRATION_REASON, ExpirationReason.fromNetworkId(tag.m_128451_("expirationReason")).networkId());
        this.f_19804_.m_135381_(DATA_START_HIT_COUNT, Math.max(0, tag.m_128451_("startHitCount")));
        this.f_19804_.m_135381_(DATA_END_HIT_COUNT, Math.max(0, tag.m_128451_("endHitCount")));
        // 反序列化后若 activeAge 已到上限, 直接标记为 DURATION_COMPLETE。
        if (activeAge() >= 40 && this.f_19804_.m_135370_(DATA_ACTIVE)) {
            this.f_19804_.m_135381_(DATA_ACTIVE, false);
            this.f_19804_.m_135381_(DATA_EXPIRATION_REASON, ExpirationReason.DURATION_COMPLETE.networkId());
        }
        // The position is recomputed from start and end; if both fell back to the current
        // position, the midpoint is that same position.
        Vec3 center = start.m_82549_(end).m_82490_(0.5);
        m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        // Keys mirror those read by m_7378_; leaving out "owner" when no UUID is set is what loads
        // back as an empty owner.
        UUID uuid = ownerUuid();
        if (uuid != null) {
            tag.m_128362_("owner", uuid);
        }
        tag.m_128405_("ownerEntityId", ownerEntityId());
        writeVec3(tag, "start", start);
        writeVec3(tag, "end", end);
        tag.m_128350_("attemptedDamage", attemptedDamage);
        tag.m_128405_("activeAge", activeAge());
        tag.m_128405_("visualSeed", visualSeed());
        tag.m_128379_("active", this.f_19804_.m_135370_(DATA_ACTIVE));
        tag.m_128379_("strikesResolved", strikesResolved());
        tag.m_128405_("expirationReason", expirationReason().networkId());
        tag.m_128405_("startHitCount", startHitCount());
        tag.m_128405_("endHitCount", endHitCount());
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        UUID uuid = ownerUuid();
        // Field order must match readSpawnData exactly: presence flag and UUID, owner id, start,
        // end, damage, age, seed, active, resolved, reason, then start and end hit counts.
        buffer.writeBoolean(uuid != null);
        if (uuid != null) {
            buffer.m_130077_(uuid);
        }
        buffer.m_130130_(ownerEntityId());
        writeVec3(buffer, start);
        writeVec3(buffer, end);
        buffer.writeFloat(attemptedDamage);
        buffer.m_130130_(activeAge());
        // The seed is written with writeInt, and readSpawnData reads it back with readInt.
        buffer.writeInt(visualSeed());
        buffer.writeBoolean(this.f_19804_.m_135370_(DATA_ACTIVE));
        buffer.writeBoolean(strikesResolved());
        buffer.m_130130_(expirationReason().networkId());
        buffer.m_130130_(startHitCount());
        buffer.m_130130_(endHitCount());
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        // Values go through the same clamps as loading; non-finite vectors become the zero vector
        // here, not the current position.
        this.f_19804_.m_135381_(DATA_OWNER_UUID, buffer.readBoolean() ? Optional.of(buffer.m_130259_()) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, buffer.m_130242_());
        start = readVec3(buffer);
        end = readVec3(buffer);
        attemptedDamage = Math.max(0f, buffer.readFloat());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, Math.min(40, buffer.m_130242_())));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        this.f_19804_.m_135381_(DATA_ACTIVE, buffer.readBoolean());
        this.f_19804_.m_135381_(DATA_STRIKES_RESOLVED, buffer.readBoolean());
        this.f_19804_.m_135381_(DATA_EXPIRATION_REASON, ExpirationReason.fromNetworkId(buffer.m_130242_()).networkId());
        this.f_19804_.m_135381_(DATA_START_HIT_COUNT, Math.max(0, buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_END_HIT_COUNT, Math.max(0, buffer.m_130242_()));
    }

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    // ===== Serialization helpers =====
    private static Vec3 readVec3(CompoundTag tag, String key, Vec3 fallback) {
        // 10 = compound tag type
        if (!tag.m_128425_(key, 10)) {
            // A missing key, or an entry that is not a compound, returns the fallback.
            return fallback;
        }
        CompoundTag vec = tag.m_128469_(key);
        Vec3 value = new Vec3(vec.m_128459_("x"), vec.m_128459_("y"), vec.m_128459_("z"));
        // One NaN or infinite component rejects the whole vector.
        return isFinite(value) ? value : fallback;
    }

    private static void writeVec3(CompoundTag tag, String key, Vec3 value) {
        CompoundTag vec = new CompoundTag();
        vec.m_128347_("x", value.f_82479_);
        vec.m_128347_("y", value.f_82480_);
        vec.m_128347_("z", value.f_82481_);
        tag.m_128365_(key, vec);
    }

    private static Vec3 readVec3(FriendlyByteBuf buffer) {
        Vec3 value = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        // A non-finite vector from the buffer becomes the zero vector.
        return isFinite(value) ? value : Vec3.f_82478_;
    }

    private static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }

    private static boolean isFinite(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    /**
     * Only 0 maps to the fallback; every other int, negatives included, passes through unchanged.
     */
    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }
}
