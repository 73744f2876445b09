/*
 * Runs the dun guang dash-and-cruise flight on the server for players, wandering cultivator NPCs
 * and maids, keeping one State per caster UUID in a shared map from cast until stop. The cast
 * methods validate the caster, resolve a settled landing point by clipping a block ray, and
 * register a State. The tick handlers then advance that State once per server tick through dash,
 * hover and cruise, checking arrival, stalls, timeouts, locks and cruise qi upkeep. Player hold
 * input arrives through the hold-session and heartbeat methods, and a lease must confirm the hold
 * before a dash can turn into a cruise. Every exit goes through stop, which records the reason,
 * opens a short fall-damage grace window and tells clients; lifecycle events and GameTest helpers
 * clear or drive the same static maps.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.compat.maid.MaidKnowledge;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.BeastFlightRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeArmy;
import com.teldavo.cultivation.cultivation.spell.DunGuangRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.DunGuangStatePacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * A static event subscriber with no instances. All flight bookkeeping lives in static structures
 * keyed by entity UUID: the active states, landing grace deadlines, last stop reasons and the
 * player hold lease.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DunGuangHandler {
    /**
     * Ordinal order doubles as the network id that byNetworkId decodes, so reordering the
     * constants changes how ids map to phases.
     */
    public enum Phase { // 飞行阶段枚举
        DASH,
        HOVER,
        CRUISE;

        /**
         * Cached once because values() returns a fresh array on every call.
         */
        private static final Phase[] VALUES = values();

        /**
         * Any id outside 0..2 decodes as DASH instead of throwing; for example both -1 and 3 yield
         * DASH.
         */
        public static Phase byNetworkId(int id) {
            return id >= 0 && id < VALUES.length ? VALUES[id] : DASH;
        }
    }

    /**
     * stop records this in LAST_STOP_REASON. LIFECYCLE is the only reason that skips the motion
     * reset, the landing grace and the stop sound.
     */
    public enum StopReason { // 飞行停止原因
        ARRIVED,           // 到达目标
        MANUAL,            // 手动停止
        RELEASED,          // 悬停时松开按键
        BLOCKED,           // 路径被阻挡
        TIMEOUT,            // 超时
        NO_QI,            // 灵气耗尽
        LOCKED,            // 被控制锁定
        REALM_LOST,        // 境界丢失
        LIFECYCLE          // 生命周期事件
    }

    /**
     * Per-caster flight state, created by a cast method and mutated field by field by the tick and
     * hold methods here. The public accessors expose it read-only.
     */
    public static final class State { // 飞行状态
        Phase phase = Phase.DASH;
        @Nullable
        Vec3 target;
        Vec3 direction;
        Vec3 velocity = Vec3.f_82478_;
        final double speed;
        final float scale;
        final boolean npc;
        /**
         * Game time the current hold started. It is set at cast and again by
         * beginPlayerHoldSession, and the arming window counts from it.
         */
        long pressedGameTime;
        /**
         * Last game time the lease accepted a heartbeat. Starting at Long.MIN_VALUE means no hold
         * counts as confirmed until the first accepted heartbeat.
         */
        long confirmedHoldGameTime = Long.MIN_VALUE;
        /**
         * Set once the hold is confirmed long enough. An armed state enters CRUISE from a dash
         * tick, on arrival or from hover, and releaseHold no longer affects it.
         */
        boolean armed;
        /**
         * Set when the hold ends before arming, and preset for NPC and maid casts. A released
         * state can never arm, and it stops on arrival instead of hovering.
         */
        boolean released;
        /**
         * Ticks spent in the current phase, reset on entering HOVER or CRUISE. It is compared with
         * timeoutTicks and with the stall grace period.
         */
        int phaseTicks;
        /**
         * Count of consecutive ticks with too little movement, maintained by detectStall.
         */
        int stallTicks;
        /**
         * Dash tick budget computed at cast from the start-to-target distance and the speed.
         */
        int timeoutTicks;
        /**
         * Position recorded on the previous tick, used as the baseline for measuring stall
         * progress.
         */
        Vec3 lastPosition;
        /**
         * Game time when the next cruise qi payment is due, first set by enterCruise.
         */
        long nextUpkeepGameTime;
        /**
         * Game time of the next periodic resend of this state to clients. Each tick that sends it
         * pushes this forward by one interval.
         */
        long nextResyncGameTime;

        /**
         * Stores the vectors as given and schedules the first resync one interval after the cast
         * time.
         */
        State(Vec3 target, Vec3 direction, double speed, float scale,
              boolean npc, long now, Vec3 position, int timeoutTicks) {
            this.target = target;
            this.direction = direction;
            this.speed = speed;
            this.scale = scale;
            this.npc = npc;
            this.pressedGameTime = now;
            this.lastPosition = position;
            this.timeoutTicks = timeoutTicks;
            this.nextResyncGameTime = now + DunGuangRules.RESYNC_INTERVAL_TICKS;
        }

        public Phase phase() { return phase; } // 获取当前飞行阶段
        @Nullable
        public Vec3 target() { return target; } // 获取目标位置
        public Vec3 direction() { return direction; } // 获取飞行方向
        public double speed() { return speed; } // 获取飞行速度
        public float scale() { return scale; } // 获取渲染缩放比例
        public boolean armed() { return armed; } // 获取是否已武装(可巡航)
        public boolean released() { return released; } // 获取是否已释放按键
        public Vec3 velocity() { return velocity; } // 获取当前速度向量
    }
    /** 所有活跃的遁光状态 */
    private static final Map<UUID, State> ACTIVE = new ConcurrentHashMap<>();
    /** 落地缓冲期 (UUID -> 截止游戏时间) */
    private static final Map<UUID, Long> LANDING_GRACE_UNTIL = new ConcurrentHashMap<>();
    /** 上次停止原因 */
    private static final Map<UUID, StopReason> LAST_STOP_REASON = new ConcurrentHashMap<>();
    /** 玩家按键租约 (20 tick) */
    private static final EscapeHoldLease HOLD_LEASE = new EscapeHoldLease(DunGuangRules.HOLD_LEASE_TTL_TICKS);

    /** 最小冲刺距离 */
    private static final double MIN_DASH_DISTANCE = 1.5;
    /** 落点向上抬升的步数上限 (每步 0.5) */
    private static final int SETTLE_STEPS = 4;
    /**
     * With SETTLE_STEPS at 4 this gives five candidate lifts: 0, 0.5, 1.0, 1.5 and 2.0 blocks
     * above the computed landing point.
     */
    private static final double SETTLE_STEP = 0.5;

    private DunGuangHandler() {}

    /**
     * 检查实体是否正在施放遁光
     */
    public static boolean isActive(@Nullable LivingEntity e) {
        // True from the moment a cast puts a State into ACTIVE until that entry is removed.
        return e != null && ACTIVE.containsKey(e.m_20148_());
    }

    @Nullable
    public static State stateOf(@Nullable LivingEntity e) {
        return e == null ? null : ACTIVE.get(e.m_20148_());
    }

    @Nullable
    public static StopReason lastStopReason(@Nullable LivingEntity e) {
        // Kept after the flight ends so callers can ask why it ended; a new cast clears it.
        return e == null ? null : LAST_STOP_REASON.get(e.m_20148_());
    }

    @Nullable
    public static Vec3 currentVelocity(@Nullable LivingEntity e) {
        State state = stateOf(e);
        return state == null ? null : state.velocity;
    }

    // ===== 施放入口 =====

    /**
     * 玩家施放遁光：目标由服务器按玩家视线方向做方块射线求交得出。
     */
    public static boolean castPlayer(ServerPlayer player) {
        // Rejects non-server levels and repeated casts; a caster already flying must stop before
        // casting again.
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return false;
        if (isActive(player)) return false;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return false;
        // The realm gate runs before the runtime checks, so this is the only cast failure that
        // shows the player a message.
        if (!Spell.canCastAtRealm(Spell.DUN_GUANG, data.getRealm())) {
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.spell.realm_locked",
                    Spell.DUN_GUANG.displayNameForRealm(data.getRealm()),
                    Spell.requiredCastRealmName(Spell.DUN_GUANG)), true);
            return false;
        }
        // Reuses the per-tick validity check, so a cast is refused under conditions that would
        // stop the flight on its first tick.
        if (!isValidPlayerRuntime(player, data)) return false;
        Realm realm = data.getRealm();
        int tribs = data.getLooseImmortalTribulations();
        double range = DunGuangRules.range(realm, tribs);
        // Null when the clear path ahead is shorter than MIN_DASH_DISTANCE or no free landing spot
        // is found; the cast then fails with nothing changed.
        Vec3 target = resolveTarget(level, player, range);
        if (target == null) return false;
        double speed = DunGuangRules.speedPerTick(realm, tribs);
        float scale = DunGuangRules.presentationScale(realm, tribs);
        // Points from the feet to the settled target, so it can have a vertical component from
        // settling even when the player looks level.
        Vec3 direction = DunGuangRules.safeNormalize(target.m_82546_(player.m_20182_()));
        if (direction == null) return false;
        // 先停止御剑飞行
        SwordFlightHandler.stopIfActive(player, data, false);
        player.m_8127_(); // 离开坐骑
        if (player.m_21255_()) player.m_36321_(); // 停止鞘翅滑翔
        long now = level.m_46467_();
        // The timeout comes from the straight-line distance at cast time; the target never moves
        // afterwards.
        State state = new State(target, direction, speed, scale, false, now,
                player.m_20182_(),
                DunGuangRules.dashTimeoutTicks(target.m_82554_(player.m_20182_()), speed));
        // Seeds velocity with the first dash step rather than leaving it zero until the first
        // tick.
        state.velocity = DunGuangRules.dashStep(player.m_20182_(), target, speed);
        // Registered before the flight-ability reconcile and the client packet. Any stale stop
        // reason is dropped so lastStopReason reports null while flying.
        ACTIVE.put(player.m_20148_(), state);
        LAST_STOP_REASON.remove(player.m_20148_());
        // Resets motion and accumulated fall distance so neither carries over into the dash.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        FlightAbilityLeaseHandler.reconcile(player, data, false, true);
        DunGuangStatePacket.sendActive(player, state);
        playStartSound(level, player);
        return true;
    }

    /**
     * 手动停止：时停中不停止，但仍视为已处理。
     */
    public static boolean tryManualStop(@Nullable ServerPlayer player) {
        if (player == null || !isActive(player)) return false;
        if (TimeStasisHandler.isEntityStopped(player)) return true;
        stop(player, StopReason.MANUAL);
        return true;
    }

    // ===== 保持按键（服务器裁决租约）=====

    public static void beginPlayerHoldSession(ServerPlayer player, byte directionMask) {
        // Hold packets for an entity without an active flight are ignored.
        State state = stateOf(player);
        if (state == null) return;
        HOLD_LEASE.begin(player, directionMask);
        // Restarting pressedGameTime means a new hold must again last the full arming window,
        // counted from this tick.
        state.pressedGameTime = player.m_284548_().m_46467_();
    }

    public static void handleHoldHeartbeat(ServerPlayer player, byte directionMask) {
        State state = stateOf(player);
        if (state == null) return;
        // Heartbeats the lease rejects leave confirmedHoldGameTime unchanged, so they can never
        // arm the flight.
        if (!HOLD_LEASE.heartbeat(player, directionMask)) return;
        state.confirmedHoldGameTime = player.m_284548_().m_46467_();
        armIfHeldLongEnough(player, state);
    }

    public static void releaseHold(@Nullable ServerPlayer player) {
        if (player == null) return;
        // The lease is cleared even when no flight is active.
        HOLD_LEASE.clear(player);
        State state = stateOf(player);
        // An armed cruise ignores release and keeps flying until some other stop reason ends it.
        if (state == null || state.armed) return;
        state.released = true;
        // 悬停阶段松键即收束；冲刺阶段继续飞到目标。
        if (state.phase == Phase.HOVER) stop(player, StopReason.RELEASED);
    }

    // ===== NPC 施放 =====

    /**
     * NPC 是否可以对目标施放遁光 (追击用)
     */
    public static boolean canNpcCastAtTarget(@Nullable WanderingCultivatorEntity npc, @Nullable LivingEntity target) {
        // Null or dead targets are rejected before any level access.
        if (npc == null || target == null || !target.m_6084_()) return false;
        // A caster already in dun guang, sword flight or void escape cannot start another
        // movement.
        if (isActive(npc) || npc.isNpcSwordFlightActive() || npc.isNpcVoidEscapeActiveForRendering()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        double d = npc.m_20270_(target);
        double range = DunGuangRules.range(npc.getRealm(), npc.getLooseImmortalTribulations());
        if (d < DunGuangRules.NPC_MIN_PURSUIT_DISTANCE || d > range) return false; // 太近无需遁光，超程不飞
        // The target's block must be in a resident chunk, so the NPC never dashes toward unloaded
        // terrain.
        return ChunkResidency.isResident(level, target.m_20183_());
    }

    /**
     * NPC 对目标释放遁光
     */
    public static boolean castNpc(@Nullable WanderingCultivatorEntity npc, @Nullable LivingEntity target) {
        // canNpcCastAtTarget has already ruled out null arguments, so npc and target are
        // dereferenced freely below.
        if (!canNpcCastAtTarget(npc, target) || !(npc.m_9236_() instanceof ServerLevel level)) return false;
        Vec3 toTarget = target.m_20182_().m_82546_(npc.m_20182_());
        Vec3 direction = DunGuangRules.safeNormalize(toTarget);
        if (direction == null) return false;
        double distance = Math.max(0.0, toTarget.m_82553_() - DunGuangRules.NPC_PURSUIT_STANDOFF); // 在靶前停住，不贴脸
        // For example, a target 12 blocks away with a standoff of S gives a clip length of 12 − S,
        // shortened further by any block in the way. A null settle result makes startNpc fail.
        Vec3 feet = clipPath(level, npc, direction, distance);
        return startNpc(npc, level, feet);
    }

    /**
     * NPC 闪避遁光：沿给定方向固定位移 8 格。
     */
    public static boolean castNpcDodge(@Nullable WanderingCultivatorEntity npc, @Nullable Vec3 direction) {
        // A dodge skips the target and range checks and only needs a direction that can be
        // normalised.
        if (npc == null || !(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (isActive(npc) || npc.isNpcSwordFlightActive() || npc.isNpcVoidEscapeActiveForRendering()) return false;
        Vec3 unit = DunGuangRules.safeNormalize(direction);
        if (unit == null) return false;
        // A block in the way may shorten the dodge; startNpc then rejects anything under 1.5
        // blocks.
        Vec3 feet = clipPath(level, npc, unit, DunGuangRules.NPC_DODGE_DISTANCE);
        return startNpc(npc, level, feet);
    }

    public static boolean castMaid(LivingEntity maid, LivingEntity target) {
        MaidCultivationState data = MaidCultivationAccess.find(maid);
        if (data == null || !(maid.m_9236_() instanceof ServerLevel level) || target == null
                || !target.m_6084_() || target.m_9236_() != level || isActive(maid)
                || !MaidKnowledge.usable(data, Spell.DUN_GUANG)) {
            return false;
        }
        Vec3 delta = target.m_20182_().m_82546_(maid.m_20182_());
        // Targets closer than 6 blocks do not warrant a dash.
        if (delta.m_82553_() < 6.0) return false;
        // Stops 2.5 blocks short of the target, capped by range. For example, a target 10 blocks
        // away with a range of 30 gives a 7.5-block clip.
        double distance = Math.min(delta.m_82553_() - 2.5,
                DunGuangRules.range(data.data().getRealm(), data.data().getLooseImmortalTribulations()));
        Vec3 feet = clipPath(level, maid, delta.m_82541_(), distance);
        // Also rejects clipped paths that leave under 1.5 blocks of travel, the same threshold
        // startNpc uses.
        if (feet == null || feet.m_82554_(maid.m_20182_()) < 1.5) return false;
        double speed = DunGuangRules.speedPerTick(data.data().getRealm(),
                data.data().getLooseImmortalTribulations());
        // Unlike startNpc, velocity keeps its initial value and navigation is not stopped here;
        // the maid branch of onLivingTick sets both on its first tick.
        State cast = new State(feet, feet.m_82546_(maid.m_20182_()).m_82541_(), speed,
                DunGuangRules.presentationScale(data.data().getRealm(),
                        data.data().getLooseImmortalTribulations()),
                true, level.m_46467_(), maid.m_20182_(),
                DunGuangRules.dashTimeoutTicks(feet.m_82554_(maid.m_20182_()), speed));
        // Maids never hold a key, so the flight starts released and ends on arrival.
        cast.released = true;
        ACTIVE.put(maid.m_20148_(), cast);
        LAST_STOP_REASON.remove(maid.m_20148_());
        DunGuangStatePacket.sendActive(maid, cast);
        playStartSound(level, maid);
        return true;
    }

    /**
     * 攻城路线遁光：校验参与者状态与灵气，成功起飞后扣除灵气。
     */
    public static boolean castSiegeRoute(WanderingCultivatorEntity npc, Vec3 destination) {
        // The route is refused if the caster is already moving, channeling, trading, breaking
        // through or under control, or if it lacks the spell or the realm.
        if (npc == null || destination == null || !(npc.m_9236_() instanceof ServerLevel level)
                || !DemonSiegeArmy.isParticipant(npc) || isActive(npc)
                || npc.isNpcSwordFlightActive()
                || npc.isNpcCombatChanneling() || npc.isTradingFreeze()
                || npc.isNpcBreakingThrough() || npc.isCombatActionSuppressedByControl()
                || npc.blocksRealResourceSpendForSectAmbientPresentation()
                || !NpcSpellCaster.knows(npc, Spell.DUN_GUANG)
                || !Spell.canCastAtRealm(Spell.DUN_GUANG, npc.getRealm())) return false;
        Vec3 delta = destination.m_82546_(npc.m_20182_());
        // Routes shorter than 2 blocks (squared length under 4) or ending in a non-resident chunk
        // are refused.
        if (delta.m_82556_() < 4.0 || !ChunkResidency.isResident(level, BlockPos.m_274446_(destination))) {
            return false;
        }
        // Qi is checked before takeoff but deducted only after startNpc succeeds, so a failed
        // start costs nothing.
        long cost = NpcSpellCaster.spellCost(npc, Spell.DUN_GUANG);
        if (npc.getCurrentQi() < cost) return false;
        // Destinations beyond range are not refused; the route is cut to range along the same
        // direction.
        double distance = Math.min(delta.m_82553_(),
                DunGuangRules.range(npc.getRealm(), npc.getLooseImmortalTribulations()));
        Vec3 feet = clipPath(level, npc, delta.m_82541_(), distance);
        if (!startNpc(npc, level, feet)) return false;
        npc.deductQi(cost);
        npc.syncCombatQiNow();
        return true;
    }

    private static boolean startNpc(WanderingCultivatorEntity npc, ServerLevel level, @Nullable Vec3 feet) {
        // Runtime validity is checked here so every NPC entry point shares the same check.
        if (feet == null || !isValidNpcRuntime(npc)) return false;
        Vec3 direction = DunGuangRules.safeNormalize(feet.m_82546_(npc.m_20182_()));
        // Trips shorter than 1.5 blocks are refused, the same threshold as MIN_DASH_DISTANCE.
        if (direction == null || feet.m_82554_(npc.m_20182_()) < 1.5) return false;
        Realm realm = npc.getRealm();
        int tribs = npc.getLooseImmortalTribulations();
        double speed = DunGuangRules.speedPerTick(realm, tribs);
        float scale = DunGuangRules.presentationScale(realm, tribs);
        long now = level.m_46467_();
        State state = new State(feet, direction, speed, scale, true, now, npc.m_20182_(),
                DunGuangRules.dashTimeoutTicks(feet.m_82554_(npc.m_20182_()), speed));
        state.released = true; // NPC always release-dashes
        // tickNpc later recomputes this step each tick and hands it to the NPC as motion.
        state.velocity = DunGuangRules.dashStep(npc.m_20182_(), feet, speed);
        ACTIVE.put(npc.m_20148_(), state);
        LAST_STOP_REASON.remove(npc.m_20148_());
        // Navigation is stopped so pathfinding does not pull against the dash.
        npc.m_21573_().m_26573_();
        npc.m_20256_(Vec3.f_82478_);
        npc.f_19789_ = 0.0F;
        DunGuangStatePacket.sendActive(npc, state);
        playStartSound(level, npc);
        return true;
    }

    // ===== 目标解析（方块射线求交）=====

    @Nullable
    static Vec3 resolveTarget(ServerLevel level, LivingEntity caster, double range) {
        // The ray starts at the eyes along the look vector, so the stop point is measured from eye
        // height and later shifted down to the feet.
        Vec3 eye = caster.m_146892_();
        Vec3 look = DunGuangRules.safeNormalize(caster.m_20154_());
        if (look == null) return null;
        Vec3 end = eye.m_82549_(look.m_82490_(range));
        // Colliding blocks stop the ray, while fluids do not.
        BlockHitResult hit = ChunkResidency.residentClip(level, eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster);
        // For example, a wall hit 10 blocks from the eyes gives a distance of 9.25. A hit 2 blocks
        // away gives 1.25, below MIN_DASH_DISTANCE, so the cast is refused.
        double travelled = hit.m_82450_().m_82554_(eye);
        double distance = Math.max(0.0, travelled - 0.75); // 在命中点前停住
        if (distance < MIN_DASH_DISTANCE) return null;
        Vec3 eyeTarget = eye.m_82549_(look.m_82490_(distance));
        // Subtracting eye height turns the eye-level point into a feet position for the
        // bounding-box test.
        Vec3 feet = eyeTarget.m_82492_(0.0, caster.m_20192_(), 0.0);
        return settleFeet(level, caster, feet);
    }

    /**
     * 按给定距离裁剪路径，仍然做方块阻断求交，避免穿方块。
     */
    @Nullable
    private static Vec3 clipPath(ServerLevel level, LivingEntity caster, Vec3 direction, double distance) {
        // Unlike resolveTarget, the clipped length is applied from the feet rather than the eyes,
        // so no eye-height correction is needed.
        Vec3 eye = caster.m_146892_();
        Vec3 end = eye.m_82549_(direction.m_82490_(Math.max(0.0, distance)));
        BlockHitResult hit = ChunkResidency.residentClip(level, eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster);
        // The 0.75 back-off keeps the landing point off the block face, and the min stops an open
        // path from exceeding the request. For example, a distance of 8 with a block 5 ahead gives
        // 4.25.
        double travelled = Math.max(0.0, hit.m_82450_().m_82554_(eye) - 0.75);
        travelled = Math.min(travelled, distance);
        Vec3 feet = caster.m_20182_().m_82549_(direction.m_82490_(travelled));
        return settleFeet(level, caster, feet);
    }

    /**
     * 落点修正：从目标点起逐步向上抬升，取第一个无碰撞的位置；
     * 区块未加载或全部被占据则取消本次终点。
     */
    @Nullable
    private static Vec3 settleFeet(ServerLevel level, LivingEntity caster, Vec3 feet) {
        // A landing point in a non-resident chunk is cancelled before any collision test.
        if (!ChunkResidency.isResident(level, BlockPos.m_274446_(feet))) return null;
        AABB box = caster.m_20191_();
        // The caster's current box is translated by the same offset as the feet, so the test uses
        // the entity's real size.
        Vec3 offset = feet.m_82546_(caster.m_20182_());
        for (int i = 0; i <= SETTLE_STEPS; i++) {
            Vec3 candidate = feet.m_82520_(0.0, i * SETTLE_STEP, 0.0);
            AABB moved = box.m_82383_(offset.m_82520_(0.0, i * SETTLE_STEP, 0.0));
            // Returns the lowest free lift; if all five lifts collide, the result is null and the
            // caller aborts.
            if (level.m_45756_(caster, moved)) return candidate;
        }
        return null;
    }

    // ===== 服务器每 tick 积分 =====

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the server END phase drives flight, so it runs after the player's own tick for that
        // tick.
        if (event.phase != TickEvent.Phase.END || event.side.isClient()) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        State state = ACTIVE.get(sp.m_20148_());
        if (state == null) return;
        tickPlayer(sp, state);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Maids are recognised by having maid cultivation state, not by class.
        LivingEntity maid = event.getEntity();
        MaidCultivationState maidState = MaidCultivationAccess.find(maid);
        // Server-side maids are handled entirely in this branch and always return, so they never
        // reach the NPC branch even when not flying.
        if (!maid.m_9236_().f_46443_ && maidState != null) {
            State flying = ACTIVE.get(maid.m_20148_());
            if (flying == null) return;
            // Time-stopped maids are frozen without counting ticks.
            if (TimeStasisHandler.isEntityStopped(maid)) return;
            if (!maid.m_6084_() || maid.m_213877_() || !maidState.autoCast()
                    || !maidState.configured(Spell.DUN_GUANG)
                    || !MaidKnowledge.usable(maidState, Spell.DUN_GUANG)
                    || SpiritLockHandler.isEntityLocked(maid)
                    || WaterPrisonHandler.isImprisoned(maid)
                    || IceShellRestraintHandler.isRestrained(maid)
                    || SoulHookHandler.isActionLocked(maid)
                    || maid.m_21023_(ModEffects.MERIDIAN_FROZEN.get())) {
                stop(maid, StopReason.LOCKED);
                return;
            }
            if (reachedTarget(maid.m_20182_(), flying)) {
                stop(maid, StopReason.ARRIVED);
                return;
            }
            // phaseTicks is incremented before detectStall reads it. For maids a timeout is
            // reported as BLOCKED rather than TIMEOUT.
            if (++flying.phaseTicks > flying.timeoutTicks || detectStall(maid.m_20182_(), flying)) {
                stop(maid, StopReason.BLOCKED);
                return;
            }
            // Navigation is cleared every tick so pathing cannot steer against the dash.
            if (maid instanceof Mob mob) mob.m_21573_().m_26573_();
            // lastPosition is taken before this tick's move, so the next stall check measures
            // exactly this move.
            flying.lastPosition = maid.m_20182_();
            flying.velocity = DunGuangRules.dashStep(maid.m_20182_(), flying.target, flying.speed);
            // Maids are moved directly on the server. Their motion and fall distance are then
            // reset so regular physics adds nothing on top.
            maid.m_6478_(MoverType.SELF, flying.velocity);
            maid.m_20256_(Vec3.f_82478_);
            maid.f_19789_ = 0.0F;
            if (maid.m_9236_().m_46467_() >= flying.nextResyncGameTime) {
                flying.nextResyncGameTime = maid.m_9236_().m_46467_() + DunGuangRules.RESYNC_INTERVAL_TICKS;
                DunGuangStatePacket.sendActive(maid, flying);
            }
            return;
        }
        // The remaining server-side entities fly only if they are wandering cultivators with an
        // active state.
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc) || npc.m_9236_().f_46443_) return;
        State state = ACTIVE.get(npc.m_20148_());
        if (state == null) return;
        tickNpc(npc, state);
    }

    private static void tickPlayer(ServerPlayer player, State state) {
        // Losing the server level ends the flight as a lifecycle stop, with no grace and no sound.
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            stop(player, StopReason.LIFECYCLE);
            return;
        }
        // Time stasis pauses the flight: velocity is zeroed and no tick, timeout or stall counter
        // advances.
        if (TimeStasisHandler.isEntityStopped(player)) {
            state.velocity = Vec3.f_82478_;
            return;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            stop(player, StopReason.LIFECYCLE);
            return;
        }
        if (!isValidPlayerRuntime(player, data)) {
            // 境界不足报 REALM_LOST，否则视为被锁定
            stop(player, Spell.canCastAtRealm(Spell.DUN_GUANG, data.getRealm())
                    ? StopReason.LOCKED : StopReason.REALM_LOST);
            return;
        }
        long now = level.m_46467_();
        // Fall distance is cleared on every flight tick so landing afterwards does not count the
        // height flown.
        player.f_19789_ = 0.0F;
        // 按键租约确认按住满 6 tick 后进入武装状态。
        armIfHeldLongEnough(player, state);
        // A lapsed lease without a release packet counts as a release. In DASH the flight still
        // continues to the target.
        if (!state.armed && !state.released && !HOLD_LEASE.isHolding(player)) {
            state.released = true;
            if (state.phase == Phase.HOVER) { stop(player, StopReason.RELEASED); return; }
        }
        // An armed dash switches to cruise at once and skips the rest of this tick, including the
        // resync and the movement.
        if (state.armed && state.phase == Phase.DASH) {
            enterCruise(player, state, now, data);
            return;
        }
        Vec3 position = player.m_20182_();
        // Counted once per unpaused tick in every phase, before the phase checks read it.
        state.phaseTicks++;
        switch (state.phase) {
            case DASH -> {
                // Arrival is tested before stall and timeout, so reaching the target on the last
                // allowed tick still counts as arriving.
                if (state.target == null) { stop(player, StopReason.BLOCKED); return; }
                if (reachedTarget(position, state)) { onArrived(player, state, now, data); return; }
                if (detectStall(position, state)) { stop(player, StopReason.BLOCKED); return; }
                if (state.phaseTicks > state.timeoutTicks) { stop(player, StopReason.TIMEOUT); return; }
                state.velocity = DunGuangRules.dashStep(position, state.target, state.speed);
                // Direction follows the velocity when it has usable length and otherwise keeps its
                // previous value.
                state.direction = DunGuangRules.safeNormalize(state.velocity) == null ? state.direction
                        : state.velocity.m_82541_();
            }
            case HOVER -> {
                state.velocity = Vec3.f_82478_; // 悬停
                if (state.armed) { enterCruise(player, state, now, data); return; }
            }
            case CRUISE -> {
                // enterCruise already paid the first upkeep, so the first payment here falls one
                // interval later.
                if (now >= state.nextUpkeepGameTime) {
                    if (!payCruiseUpkeep(player, data)) { stop(player, StopReason.NO_QI); return; }
                    state.nextUpkeepGameTime = now + DunGuangRules.CRUISE_UPKEEP_INTERVAL_TICKS;
                }
                if (detectStall(position, state)) { stop(player, StopReason.BLOCKED); return; }
                // The new direction comes from the current direction and the player's look through
                // DunGuangRules.steer; speed stays at the cast value.
                state.direction = DunGuangRules.steer(state.direction, player.m_20154_());
                state.velocity = state.direction.m_82490_(state.speed);
            }
        }
        state.lastPosition = position;
        if (now >= state.nextResyncGameTime) {
            state.nextResyncGameTime = now + DunGuangRules.RESYNC_INTERVAL_TICKS;
            DunGuangStatePacket.sendActive(player, state);
        }
        // Runs last, after this tick's state and any resync are settled.
        integrateIfServerDriven(player, state);
    }

    private static void tickNpc(WanderingCultivatorEntity npc, State state) {
        if (!(npc.m_9236_() instanceof ServerLevel level)) {
            stop(npc, StopReason.LIFECYCLE);
            return;
        }
        if (TimeStasisHandler.isEntityStopped(npc)) {
            state.velocity = Vec3.f_82478_;
            return;
        }
        // Any runtime block, or a missing target, stops the NPC as LOCKED.
        if (!isValidNpcRuntime(npc) || state.target == null) {
            stop(npc, StopReason.LOCKED);
            return;
        }
        long now = level.m_46467_();
        npc.f_19789_ = 0.0F;
        npc.m_21573_().m_26573_(); // 积分期间取消寻路

        Vec3 position = npc.m_20182_();
        state.phaseTicks++;
        // Arrival is tested before stall and timeout. The target's chunk must stay resident or the
        // flight ends as BLOCKED.
        if (reachedTarget(position, state)) { stop(npc, StopReason.ARRIVED); return; }
        if (!ChunkResidency.isResident(level, BlockPos.m_274446_(state.target))
                || detectStall(position, state)) { stop(npc, StopReason.BLOCKED); return; }
        if (state.phaseTicks > state.timeoutTicks) { stop(npc, StopReason.TIMEOUT); return; }
        state.velocity = DunGuangRules.dashStep(position, state.target, state.speed);
        // 目标点在施放时固定，不追踪移动目标。
        Vec3 seg = DunGuangRules.safeNormalize(state.velocity);
        if (seg != null) state.direction = seg;
        state.lastPosition = position;
        if (now >= state.nextResyncGameTime) {
            state.nextResyncGameTime = now + DunGuangRules.RESYNC_INTERVAL_TICKS;
            DunGuangStatePacket.sendActive(npc, state);
        }
        // The step is set as the NPC's motion rather than applied with a move call here.
        npc.m_20256_(state.velocity);
    }

    private static boolean reachedTarget(Vec3 position, State state) {
        if (state.target == null) return false;
        Vec3 delta = state.target.m_82546_(position);
        // There are two ways to arrive: being within ARRIVAL_RADIUS, or having just passed the
        // target, so that it lies behind the travel direction and closer than one tick's step.
        if (delta.m_82556_() <= DunGuangRules.ARRIVAL_RADIUS * DunGuangRules.ARRIVAL_RADIUS) return true;
        // For example, heading +x at speed 1.2, a target 0.5 blocks behind gives a negative dot
        // product and a distance under 1.2, so it counts as reached instead of turning back.
        return delta.m_82526_(state.direction) < 0.0 && delta.m_82553_() < state.speed;
    }

    /**
     * 卡死判定：阶段前 12 tick 不计；之后连续 20 tick 每 tick 位移不足速度的 0.2 倍即视为卡住。
     */
    private static boolean detectStall(Vec3 position, State state) {
        // Inside the grace period the counter is reset, so slow early ticks never carry over.
        if (state.phaseTicks <= DunGuangRules.STALL_GRACE_TICKS) { state.stallTicks = 0; return false; }
        double progress = position.m_82554_(state.lastPosition);
        // For example, at speed 2.0 a tick must cover at least 0.4 blocks; a single such tick
        // resets the count to zero.
        if (progress < state.speed * DunGuangRules.STALL_FRACTION) state.stallTicks++; else state.stallTicks = 0;
        return state.stallTicks >= DunGuangRules.STALL_TICKS;
    }

    private static void onArrived(ServerPlayer player, State state, long now, CultivationData data) {
        // An armed flight never hovers or stops on arrival; it goes straight into cruise.
        if (state.armed) { enterCruise(player, state, now, data); return; }
        if (!state.released && HOLD_LEASE.isHolding(player)) {
            // 仍按住按键：在终点悬停
            state.phase = Phase.HOVER;
            state.phaseTicks = 0;
            state.stallTicks = 0;
            state.velocity = Vec3.f_82478_;
            // Clearing the target keeps reachedTarget false for the rest of the hover.
            state.target = null;
            DunGuangStatePacket.sendActive(player, state);
            return;
        }
        // The hold was released or is no longer held, so the flight ends here.
        stop(player, StopReason.ARRIVED);
    }

    private static void enterCruise(ServerPlayer player, State state, long now, CultivationData data) {
        // Pays the first upkeep immediately; without enough qi the flight stops as NO_QI instead
        // of cruising.
        if (!payCruiseUpkeep(player, data)) { stop(player, StopReason.NO_QI); return; }
        state.phase = Phase.CRUISE;
        state.phaseTicks = 0;
        state.stallTicks = 0;
        // Cruise has no target, so the arrival test no longer applies to it.
        state.target = null;
        // 巡航方向取当前视线，视线无效则保留原方向
        Vec3 look = DunGuangRules.safeNormalize(player.m_20154_());
        state.direction = look == null ? state.direction : look;
        state.velocity = state.direction.m_82490_(state.speed);
        state.nextUpkeepGameTime = now + DunGuangRules.CRUISE_UPKEEP_INTERVAL_TICKS;
        // lastPosition is reset so the next stall check measures from the cruise start.
        state.lastPosition = player.m_20182_();
        DunGuangStatePacket.sendActive(player, state);
    }

    private static void armIfHeldLongEnough(ServerPlayer player, State state) {
        // Nothing arms once released or already armed, or while the lease is not holding.
        if (state.armed || state.released || !HOLD_LEASE.isHolding(player)) return;
        // Only confirmed renewals count.
        if (state.confirmedHoldGameTime < state.pressedGameTime + DunGuangRules.HOLD_ARM_TICKS) return;
        // For example, with a 6-tick threshold and a press at tick 100, a heartbeat confirmed at
        // 105 does not arm but one at 106 does, since both checks then see 6 ticks.
        long held = player.m_284548_().m_46467_() - state.pressedGameTime;
        if (held >= DunGuangRules.HOLD_ARM_TICKS) state.armed = true;
    }

    private static boolean payCruiseUpkeep(ServerPlayer player, CultivationData data) {
        // The base cost is 5 qi per payment, scaled by the player's technique multiplier for this
        // spell.
        long cost = TechniqueBonusHelper.applySpellQiCostMultiplier(player, Spell.DUN_GUANG, 5L);
        // Insufficient qi shows an overlay message and leaves qi untouched.
        if (data.getCurrentQi() < cost) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.dun_guang.cruise_no_qi"), true);
            return false;
        }
        data.setCurrentQi(data.getCurrentQi() - cost);
        // The new qi value is synced to the client right after each deduction.
        CapabilityEvents.syncToClient(player);
        return true;
    }

    private static void integrateIfServerDriven(ServerPlayer player, State state) {
        // 真实玩家由客户端积分，仅假玩家由服务器移动。
        if (!(player instanceof FakePlayer)) return;
        moveServerDriven(player, state.velocity);
    }

    private static void moveServerDriven(LivingEntity entity, Vec3 velocity) {
        // Skips near-zero steps (squared length below 1e-10), so a hovering caster is not moved.
        if (velocity.m_82556_() < 1e-10) return;
        entity.m_20256_(velocity);
        entity.m_6478_(MoverType.SELF, velocity);
        entity.f_19789_ = 0.0F; // 清除 move() 按位移累积的下落距离
    }

    // ===== 统一停止 =====

    public static void stop(LivingEntity entity, StopReason reason) {
        // Removing first makes stop idempotent: a second call for the same entity finds no state
        // and does nothing.
        State state = ACTIVE.remove(entity.m_20148_());
        if (state == null) return;
        LAST_STOP_REASON.put(entity.m_20148_(), reason);
        // The hold lease is cleared for every reason, so a later cast starts without a stale hold.
        HOLD_LEASE.clear(entity.m_20148_());
        entity.f_19789_ = 0.0F;
        // Lifecycle stops (death, logout, dimension change, lost level) leave motion alone and
        // grant no landing grace.
        if (reason != StopReason.LIFECYCLE) {
            entity.m_20256_(Vec3.f_82478_);
            if (entity.m_9236_() instanceof ServerLevel sl) {
                // Fall damage is waived until this game time; onLivingFall consumes the entry.
                LANDING_GRACE_UNTIL.put(entity.m_20148_(), sl.m_46467_() + DunGuangRules.LANDING_GRACE_TICKS);
                playStopSound(sl, entity);
            }
        }
        if (entity instanceof Mob mob) mob.m_21573_().m_26573_();
        if (entity instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            // Flight abilities are reconciled on every player stop, even when capability data is
            // missing.
            FlightAbilityLeaseHandler.reconcile(player, data, false, true);
            // 境界丢失时提示玩家
            if (reason == StopReason.REALM_LOST && data != null) {
                player.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.spell.realm_lost_stopped",
                        Spell.DUN_GUANG.displayNameForRealm(data.getRealm())), true);
            }
        }
        // The flag sent to clients is false only for lifecycle stops.
        DunGuangStatePacket.sendInactive(entity, reason != StopReason.LIFECYCLE);
    }

    /**
     * 境界降级时停止遁光。
     */
    public static void stopForRealmLoss(ServerPlayer player) {
        if (isActive(player)) stop(player, StopReason.REALM_LOST);
    }

    // ===== 有效性 =====

    private static boolean isValidPlayerRuntime(ServerPlayer player, CultivationData data) {
        // Checked both at cast and on every player tick. The realm term lets tickPlayer tell realm
        // loss apart from the other locks.
        return player.m_6084_()
                && !player.m_213877_()
                && !player.m_5833_()
                && player.m_9236_() instanceof ServerLevel
                && Spell.canCastAtRealm(Spell.DUN_GUANG, data.getRealm())
                && !BeastFlightRules.blocksCultivatedFlight(data)
                && !data.isVoidEscapeActive()
                && !SpiritLockHandler.isEntityLocked(player)
                && !SoulHookHandler.isActionLocked(player)
                && !WaterPrisonHandler.isImprisoned(player)
                && !IceShellRestraintHandler.isRestrained(player)
                && !NascentSoulOutOfBodyHandler.blocksSpellCasting(player)
                && !player.m_21023_(ModEffects.MERIDIAN_FROZEN.get());
    }

    private static boolean isValidNpcRuntime(WanderingCultivatorEntity npc) {
        // The NPC counterpart has no realm check and is evaluated at start and on every NPC tick.
        return npc.m_6084_()
                && !npc.m_213877_()
                && npc.m_9236_() instanceof ServerLevel
                && !BeastFlightRules.blocksNpc(npc)
                && !npc.isNpcSoulState()
                && !npc.isNpcVoidEscapeActiveForRendering()
                && !SpiritLockHandler.isEntityLocked(npc)
                && !SoulHookHandler.isActionLocked(npc)
                && !WaterPrisonHandler.isImprisoned(npc)
                && !IceShellRestraintHandler.isRestrained(npc)
                && !npc.m_21023_(ModEffects.MERIDIAN_FROZEN.get());
    }

    private static void playStartSound(ServerLevel level, LivingEntity entity) {
        // Maids and NPCs alike use the hostile category; only server players use the player
        // category.
        SoundSource source = entity instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_144243_, source, 1.0F, 1.6F);
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_11932_, source, 0.5F, 1.4F);
    }

    private static void playStopSound(ServerLevel level, LivingEntity entity) {
        SoundSource source = entity instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_276532_, source, 0.8F, 1.3F);
    }

    // ===== 落地缓冲：停止后 3 秒内无摔落伤害 =====

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        // 飞行中取消摔落
        if (isActive(entity)) { event.setCanceled(true); entity.f_19789_ = 0.0F; return; }
        Long until = LANDING_GRACE_UNTIL.get(entity.m_20148_());
        if (until == null) return;
        // The first fall after a stop consumes the entry whether or not it has expired. For
        // example, with a stop at tick 1000 and 60 grace ticks, a fall at 1030 is cancelled and
        // one at 1100 is not, and both remove the entry.
        LANDING_GRACE_UNTIL.remove(entity.m_20148_());
        if (entity.m_9236_().m_46467_() < until) { event.setCanceled(true); entity.f_19789_ = 0.0F; }
    }

    // ===== 生命周期清理 =====

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Uses LIFECYCLE, so dying mid-flight grants no landing grace.
        if (!event.getEntity().m_9236_().f_46443_ && isActive(event.getEntity())) {
            stop(event.getEntity(), StopReason.LIFECYCLE);
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Non-player casters that die, despawn or unload drop their leftover entries.
        if (event.getEntity().m_9236_().f_46443_ || event.getEntity() instanceof ServerPlayer) return;
        // Players are skipped because the logout and dimension-change handlers cover them.
        LANDING_GRACE_UNTIL.remove(event.getEntity().m_20148_());
        LAST_STOP_REASON.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) {
            stop(player, StopReason.LIFECYCLE);
        }
        // Grace is dropped even when no flight was active, so a stale deadline cannot reach a
        // later login.
        LANDING_GRACE_UNTIL.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change ends the flight, because its target and collision checks were
        // computed in the old level.
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) {
            stop(player, StopReason.LIFECYCLE);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        if (!(event.getTarget() instanceof LivingEntity target)) return;
        // A player who starts tracking a flying entity gets its current state at once instead of
        // waiting for the next resync.
        State state = stateOf(target);
        if (state != null) DunGuangStatePacket.sendActiveTo(viewer, target, state);
    }

    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        // Only active flights send an inactive packet to the departing viewer.
        if (!(event.getTarget() instanceof LivingEntity target) || !isActive(target)) return;
        DunGuangStatePacket.sendInactiveTo(viewer, target);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static and outlive a server stop within the same process, so they are
        // emptied here.
        ACTIVE.clear();
        LANDING_GRACE_UNTIL.clear();
        LAST_STOP_REASON.clear();
        HOLD_LEASE.clearAll();
    }

    // ===== GameTest 驱动（逐 tick 显式调用）=====

    public static void tickPlayerForGameTest(ServerPlayer player) {
        State state = stateOf(player);
        if (state == null) return;
        tickPlayer(player, state);
        State afterTick = stateOf(player);
        // tickPlayer already moves FakePlayers itself, so only other players are moved here,
        // performing the movement a client would otherwise do.
        if (afterTick != null && !(player instanceof FakePlayer)) {
            moveServerDriven(player, afterTick.velocity);
        }
    }

    public static void tickNpcForGameTest(WanderingCultivatorEntity npc) {
        State state = stateOf(npc);
        if (state == null) return;
        tickNpc(npc, state);
        State afterTick = stateOf(npc);
        // NPCs normally apply this velocity as entity motion; the test moves them explicitly
        // instead.
        if (afterTick != null) moveServerDriven(npc, afterTick.velocity);
    }

    public static boolean isHoldingForGameTest(ServerPlayer player) {
        return HOLD_LEASE.isHolding(player);
    }

    public static void clearForGameTest(ServerLevel level) {
        // Copies the keys before removing them. Entries are dropped directly without stop, so no
        // packets, sounds or landing grace result.
        List<UUID> ids = new ArrayList<>(ACTIVE.keySet());
        for (UUID id : ids) {
            ACTIVE.remove(id);
            HOLD_LEASE.clear(id);
        }
        LANDING_GRACE_UNTIL.clear();
        LAST_STOP_REASON.clear();
    }
}
