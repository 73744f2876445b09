/*
 * Runs a server-side command mode for a player's natal sword. Each Session in SESSIONS ties a
 * player UUID to the entity id of a leader sword that start spawns; stop removes it and either
 * finishes or recalls that sword. Client intents enter through handle, which re-checks the session
 * and control locks before it locks, holds a dash or guards. The player tick charges upkeep and
 * per-pass qi, enforces the leash, continues held dashes, deflects projectiles and syncs the
 * client. Yielding to another sword art parks the player in two resume sets, and tickResume then
 * feeds them back into start.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.sword.NatalSwordArtRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.cultivation.sword.NatalSwordCommandRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordItemData;
import com.teldavo.cultivation.cultivation.sword.NatalSwordOwnerPose;
import com.teldavo.cultivation.cultivation.sword.NatalSwordRules;
import com.teldavo.cultivation.cultivation.technique.NatalSwordTechnique;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.NatalSwordCommandSyncPacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.GameTimeSentinel;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * 本命飞剑操控：主动术 {@link Spell#NATAL_SWORD_COMMAND}，念剑诀开关指令模式。
 *
 * 指令模式下可锁定目标、方向冲刺、格挡与反击；会话状态由服务端维护，客户端只发意图。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class NatalSwordCommandHandler {

    /**
     * Prefix for every translation key sent from here; each message appends a suffix such as
     * command_start, so a renamed suffix needs a matching language entry.
     */
    public static final String KEY = "message.teldavo_cultivation.natal_sword.";

    /**
     * Why a session ended. stop finishes the sword outright for ULTIMATE, BOND_LOST and LOGOUT and
     * unlocks and recalls it otherwise; only TOGGLE, QI, LEASH and PAUSED show an overlay message.
     */
    public enum StopReason {
        TOGGLE, QI, LEASH, PAUSED, ULTIMATE, BOND_LOST, LOGOUT
    }

    /**
     * Client intents routed through handle. GUARD_START, GUARD_STOP, UNLOCK and ATTACK_RELEASE
     * count as edges that bypass the per-tick cap, and TOGGLE is diverted before any session
     * lookup.
     */
    public enum Action {
        TOGGLE, LOCK, UNLOCK, GUARD_START, GUARD_STOP, ATTACK_HELD, ATTACK_RELEASE
    }

    /** 一名玩家的指令会话。 */
    public static final class Session {
        /**
         * Entity id of the leader sword, resolved by lookup in the player's level on each use, so
         * a removed or unloaded sword simply fails to resolve.
         */
        int leaderId;
        /**
         * While true, ATTACK_HELD is ignored, ordinary locking is refused, upkeepPerSecond is
         * asked for the guard rate, and both guardDeflect and the hurt-time parry are active.
         */
        boolean guard;
        /** 左键按住的最近时刻。 */
        long attackHeldTick = Long.MIN_VALUE;
        /** 当前锁定目标。 */
        @Nullable UUID lockedId;
        /** 上次按秒扣除维持灵力的时刻。 */
        long lastUpkeepTick = Long.MIN_VALUE;
        /** 上次格挡的时刻（10 tick 节流）。 */
        long lastParryTick = Long.MIN_VALUE;
        /** 最近一次格挡的攻击者，即反击目标。 */
        @Nullable UUID lastParryAttacker;
        /**
         * Last game tick of the riposte window, inclusive, with Long.MIN_VALUE meaning disarmed.
         * armRiposte sets now + 4, so a parry at tick 100 keeps riposteArmed true for ticks 100
         * through 104.
         */
        long riposteArmedUntil = Long.MIN_VALUE;
        /**
         * Limits the deflect overlay to one per 60-tick interval; deflects themselves are limited
         * separately through lastParryTick.
         */
        long lastDeflectMessageTick = Long.MIN_VALUE;
        /** 灵力不足提示的节流时刻。 */
        long lastNoQiMessageTick = Long.MIN_VALUE;
        /**
         * Non-edge actions accepted during verbTick; reset when the first action of a new tick
         * arrives.
         */
        int verbsThisTick;
        long verbTick = Long.MIN_VALUE;
        /** 周期同步倒计时。 */
        int syncCountdown;
        /**
         * Base thrust damage given to start. A riposte temporarily sets the leader's strike damage
         * to riposteDamage of this value, and endRiposte or tick's pass accounting puts this value
         * back.
         */
        float thrustDamage;
        /** 反击冲刺仍在途——结束时恢复原伤害。 */
        boolean riposteInFlight;
        /** 上次下发的状态——变化时立即下发。 */
        boolean syncedRiposteArmed;
        /**
         * Dashing state last sent in a packet; tick compares it with the leader's held-or-DASH
         * state to push a sync as soon as it changes.
         */
        boolean syncedDashing;

        public boolean guard() {
            return guard;
        }

        public int leaderId() {
            return leaderId;
        }

        @Nullable
        public UUID lockedId() {
            return lockedId;
        }

        /**
         * The MIN_VALUE test keeps a never-armed session false, whatever the current tick is.
         */
        public boolean riposteArmed(long now) {
            return riposteArmedUntil != Long.MIN_VALUE && now <= riposteArmedUntil;
        }
    }

    /**
     * Active sessions keyed by player UUID; isCommanding is true exactly when the player has an
     * entry here.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /** 因其它剑术让出的会话，稍后恢复。 */
    private static final Set<UUID> RESUME_AFTER_ULTIMATE = ConcurrentHashMap.newKeySet();
    /**
     * Players due for a resume attempt; tickResume removes the entry before trying and re-adds it
     * only while the sword is still away.
     */
    private static final Set<UUID> RESUME_PENDING = ConcurrentHashMap.newKeySet();
    /** 让出时刻——至少间隔 2 tick 后才恢复。 */
    private static final Map<UUID, Long> YIELDED_AT = new ConcurrentHashMap<>();

    private NatalSwordCommandHandler() {
    }

    // ==================== 查询 ====================

    public static boolean isCommanding(@Nullable LivingEntity entity) {
        // Decided by the map alone; the leader sword is not checked, which is what leader is for.
        return entity != null && SESSIONS.containsKey(entity.m_20148_());
    }

    @Nullable
    public static Session session(UUID playerId) {
        return SESSIONS.get(playerId);
    }

    /** 按会话解析领路剑——找不到/不在指令态返回 null。 */
    @Nullable
    public static NatalSwordEntity leader(ServerPlayer player) {
        // Null when there is no session, the player is not on a server level, or the id no longer
        // resolves to a live sword in COMMAND mode; this lookup never clears the session itself.
        Session session = SESSIONS.get(player.m_20148_());
        if (session == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        Entity e = level.m_6815_(session.leaderId);
        return e instanceof NatalSwordEntity sword
                && !sword.m_213877_()
                && sword.serverMode() == NatalSwordEntity.Mode.COMMAND
                ? sword : null;
    }

    /**
     * True from a yield until a resume attempt has consumed the pending entry.
     */
    public static boolean resumePendingForGameTest(UUID playerId) {
        return RESUME_PENDING.contains(playerId) || RESUME_AFTER_ULTIMATE.contains(playerId);
    }

    // ==================== 开始 / 停止 ====================

    public static boolean start(ServerLevel level, ServerPlayer player, UUID bondId,
                                ItemStack treasure, int tier, int blades, float thrustDamage) {
        // A second session, or a sword the bond service reports as away, is refused before any
        // state changes.
        UUID id = player.m_20148_();
        if (SESSIONS.containsKey(id) || NatalSwordBondService.isAway(player)) {
            return false;
        }
        // The spawn point is the back anchor computed from position, body rotation and pose
        // offset; if its chunk is not resident, start fails before an entity is created.
        Vec3 home = NatalSwordChoreography.backAnchor(player.m_20182_(),
                player.f_20883_, NatalSwordOwnerPose.extraBack(player));
        if (!ChunkResidency.isResident(level, BlockPos.m_274446_(home))) {
            return false;
        }
        Session session = new Session();
        session.thrustDamage = thrustDamage;
        NatalSwordEntity leader = NatalSwordEntity.command(level, player, bondId,
                treasure, tier, blades, home, thrustDamage);
        // If the level rejects the entity, the new Session is dropped unregistered, so no map or
        // bond state changes.
        if (!level.m_7967_(leader)) {
            return false;
        }
        // 先召回出击中的剑，再登记领路剑。
        NatalSwordSortieHandler.recallForCommand(player);
        NatalSwordBondService.registerStrike(player, leader);
        // Upkeep timing starts now, so the first charge waits a full 20-tick interval; a countdown
        // of 1 makes the next tick send a periodic sync on top of the one sent below.
        session.leaderId = leader.m_19879_();
        session.lastUpkeepTick = level.m_46467_();
        session.syncCountdown = 1;
        SESSIONS.put(id, session);
        // A successful start clears any pending yield, so tickResume will not start a second time.
        RESUME_AFTER_ULTIMATE.remove(id);
        YIELDED_AT.remove(id);
        player.m_5661_(Component.m_237115_(KEY + "command_start").m_130940_(ChatFormatting.GOLD), true);
        sound(player, SoundEvents.f_144243_, 0.9F, 1.3F);
        level.m_8767_(ParticleTypes.f_123809_, home.f_82479_, home.f_82480_, home.f_82481_,
                16, 0.3, 0.3, 0.3, 0.05);
        sync(player, session);
        return true;
    }

    public static void stop(ServerPlayer player, StopReason reason) {
        // Removing first makes stop idempotent: a later call, for example from logout after a
        // toggle, finds nothing and sends no message or packet.
        Session session = SESSIONS.remove(player.m_20148_());
        if (session == null) {
            return;
        }
        if (player.m_9236_() instanceof ServerLevel level) {
            Entity e = level.m_6815_(session.leaderId);
            if (e instanceof NatalSwordEntity sword && !sword.m_213877_()) {
                if (reason == StopReason.ULTIMATE || reason == StopReason.BOND_LOST || reason == StopReason.LOGOUT) {
                    // 直接结束剑实体
                    sword.finish();
                } else {
                    // 解锁并召回
                    sword.unlock();
                    sword.recall(true);
                }
            }
        }
        // ULTIMATE, BOND_LOST and LOGOUT map to null and end silently; yieldForUltimate sends its
        // own message after calling stop.
        String msg = switch (reason) {
            case TOGGLE -> "command_stop";
            case QI -> "command_stop_qi";
            case LEASH -> "command_stop_leash";
            case PAUSED -> "command_stop_paused";
            default -> null;
        };
        if (msg != null) {
            player.m_5661_(Component.m_237115_(KEY + msg)
                    .m_130940_(reason == StopReason.TOGGLE ? ChatFormatting.GRAY : ChatFormatting.YELLOW), true);
            sound(player, SoundEvents.f_12516_, 0.7F, 1.2F);
        }
        // Sent even when the sword could not be found, so the client always leaves command mode.
        syncInactive(player);
    }

    /**
     * 施放其它主动本命剑术时让出指令会话，之后自动恢复。
     *
     * @return 是否让出了会话
     */
    public static boolean yieldForUltimate(ServerPlayer player, Spell spell) {
        // Only another active natal sword art yields; passive arts, other spells and the command
        // spell itself return false and leave the session running.
        if (spell == null || !isCommanding(player)) {
            return false;
        }
        if (!spell.isNatalSwordArt()
                || spell == Spell.NATAL_SWORD_COMMAND
                || spell.type() != SpellType.ACTIVE) {
            return false;
        }
        stop(player, StopReason.ULTIMATE);
        // Recorded after stop, along with the game tick, so tickResume can wait at least 2 ticks
        // before queueing the resume.
        RESUME_AFTER_ULTIMATE.add(player.m_20148_());
        YIELDED_AT.put(player.m_20148_(), player.m_9236_().m_46467_());
        player.m_5661_(Component.m_237115_(KEY + "command_yield").m_130940_(ChatFormatting.GRAY), true);
        return true;
    }

    // ==================== 输入入口 ====================

    /** 念剑诀——开关指令模式。 */
    public static void toggleRequested(ServerPlayer player) {
        // Turning off needs no gate, so a restrained or charging player can still leave command
        // mode.
        if (isCommanding(player)) {
            stop(player, StopReason.TOGGLE);
            return;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return;
        }
        if (!data.hasSpell(Spell.NATAL_SWORD_COMMAND)) {
            player.m_5661_(Component.m_237115_(KEY + "command_not_learned"), true);
            return;
        }
        // 受控制效果时拒绝开启。
        String denied = controlLockKey(player, data);
        if (denied != null) {
            if (!denied.isEmpty()) {
                player.m_5661_(Component.m_237115_(denied), true);
            }
            return;
        }
        // Opening goes through the art admission check and then the shared active-spell path, not
        // through start directly.
        if (!NatalSwordArtHandler.admitPlayerCast(player, data, Spell.NATAL_SWORD_COMMAND)) {
            return;
        }
        CastSpellPacket.tryExecutePlayerActiveSpell(player, Spell.NATAL_SWORD_COMMAND, null);
    }

    /**
     * 指令会话的控制门禁（开关与动作共用）。
     *
     * @return null=放行；空串=静默拒绝；其余=待发的 OVERLAY key
     */
    @Nullable
    static String controlLockKey(ServerPlayer player, CultivationData data) {
        // Checks run in a fixed order, so when several restraints apply at once, the first match
        // decides which message is shown.
        if (IceShellRestraintHandler.isRestrained(player)) {
            return "message.teldavo_cultivation.ice_shell.action_locked";
        }
        if (SoulHookHandler.isActionLocked(player)) {
            return "message.teldavo_cultivation.soul_hook_spell.action_locked";
        }
        if (WaterPrisonHandler.isImprisoned(player)) {
            return "message.teldavo_cultivation.water_prison.caster_locked";
        }
        if (player.m_21023_(ModEffects.MERIDIAN_FROZEN.get())) {
            return "message.teldavo_cultivation.meridian_frozen.caster_locked";
        }
        if (SpiritLockHandler.isEntityLocked(player)) {
            return "message.teldavo_cultivation.spirit_lock.caster_locked";
        }
        if (TimeStasisHandler.isEntityStopped(player)) {
            return "";
        }
        // Charging yields an empty string, not null; tick tests isCharging separately so that
        // charging does not end a session that is already running.
        if (data.isCharging()) {
            return "";
        }
        return null;
    }

    /**
     * 指令动作。服务端重验会话与门禁，客户端只发意图。
     */
    public static void handle(ServerPlayer player, Action action, int value) {
        // Handled before the session lookup because it is the only action that can open a session.
        if (action == Action.TOGGLE) {
            toggleRequested(player);
            return;
        }
        Session session = SESSIONS.get(player.m_20148_());
        if (session == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        long now = level.m_46467_();
        // Example: three LOCK packets in one tick reach counts 1, 2 and 3, and the third is
        // dropped; a GUARD_STOP in that same tick still runs.
        if (session.verbTick != now) {
            session.verbTick = now;
            session.verbsThisTick = 0;
        }
        // 边沿动作不限流；其余动作每 tick 最多处理 2 次。
        boolean edge = action == Action.GUARD_START
                || action == Action.GUARD_STOP
                || action == Action.UNLOCK
                || action == Action.ATTACK_RELEASE;
        if (!edge && ++session.verbsThisTick > 2) {
            return;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return;
        }
        // Input is ignored while the leader cannot be resolved; tick is what removes such a
        // session.
        NatalSwordEntity leader = leader(player);
        if (leader == null) {
            return;
        }
        switch (action) {
            case ATTACK_HELD -> {
                // Guard or any control lock, charging included, ignores the press and leaves the
                // existing hold untouched.
                if (session.guard || controlLockKey(player, data) != null) {
                    break;
                }
                // Refreshes the hold; tick drops it when no refresh has arrived within 30 ticks.
                session.attackHeldTick = now;
                // 按住冲刺时先松开旧锁定，并结束在途反击。
                session.lockedId = null;
                endRiposte(session, leader);
                leader.setCommandHeld(true);
            }
            case ATTACK_RELEASE -> {
                session.attackHeldTick = Long.MIN_VALUE;
                leader.setCommandHeld(false);
            }
            // value carries the client's proposed entity id; a negative value means none was
            // given.
            case LOCK -> lock(level, player, data, session, leader, value, now);
            case UNLOCK -> {
                endRiposte(session, leader);
                session.lockedId = null;
                leader.unlock();
                sync(player, session);
            }
            case GUARD_START -> {
                // Only the transition into guard does work, so repeated GUARD_START packets do not
                // replay the sound or the sync.
                if (!session.guard) {
                    // 进入格挡：结束反击、松开按住、撤锁。
                    endRiposte(session, leader);
                    session.attackHeldTick = Long.MIN_VALUE;
                    leader.setCommandHeld(false);
                    session.guard = true;
                    session.lockedId = null;
                    leader.setGuard(true);
                    sound(player, SoundEvents.f_11672_, 0.8F, 1.4F);
                    sync(player, session);
                }
            }
            case GUARD_STOP -> {
                if (session.guard) {
                    session.guard = false;
                    leader.setGuard(false);
                    sync(player, session);
                }
            }
        }
    }

    // ==================== 锁定 ====================

    /** 锁定：优先客户端给出的目标（服务端重验），否则取准星锥内目标；无目标时撤锁或方向冲刺。 */
    private static void lock(ServerLevel level, ServerPlayer player, CultivationData data,
                             Session session, NatalSwordEntity leader, int requestedId, long now) {
        // 格挡后的反击窗口内锁定即反击攻击者。
        if (session.guard && session.riposteArmed(now)
                && session.lastParryAttacker != null) {
            // The attacker is found by UUID and must be alive and harmable; otherwise control
            // falls to the guard check below, which returns without locking.
            Entity attacker = level.m_8791_(session.lastParryAttacker);
            if (attacker instanceof LivingEntity living && living.m_6084_()
                    && NatalSwordHitBeams.canHarm(level, player, living)) {
                // The window and guard are cleared before the attempt, so a failed riposte still
                // uses them up and then continues into normal target selection.
                session.riposteArmedUntil = Long.MIN_VALUE;
                session.guard = false;
                session.riposteInFlight = true;
                // Raised for this one pass only; endRiposte or the pass accounting in tick
                // restores thrustDamage.
                leader.setStrikeDamage(NatalSwordCommandRules.riposteDamage(session.thrustDamage));
                if (leader.riposte(living)) {
                    session.lockedId = living.m_20148_();
                    NatalSwordSortieHandler.focus(player, living);
                    player.m_5661_(Component.m_237115_(KEY + "command_riposte")
                            .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD), true);
                    sound(player, SoundEvents.f_12313_, 1.0F, 1.2F);
                    sync(player, session);
                    return;
                }
                session.riposteInFlight = false;
                leader.setStrikeDamage(session.thrustDamage);
            }
        }
        // 格挡中不锁定。
        if (session.guard) {
            return;
        }
        LivingEntity target = null;
        // The client's pick is kept only if it is alive, inside the aim cone at mid-height, within
        // the rank's leash, harmable, in a resident chunk and in line of sight; failing any one
        // falls back to the server's own cone search.
        Entity requested = requestedId >= 0 ? level.m_6815_(requestedId) : null;
        if (requested instanceof LivingEntity living && living.m_6084_()
                && NatalSwordArtHandler.withinCone(player.m_146892_(), player.m_20154_(),
                living.m_20182_().m_82520_(0.0, living.m_20206_() * 0.5, 0.0))
                && living.m_20270_(player) <= NatalSwordArtRules.commandLeash(
                        NatalSwordArtHandler.rankOf(player))
                && NatalSwordHitBeams.canHarm(level, player, living)
                && ChunkResidency.isResident(level, living.m_20183_())
                && NatalSwordArtHandler.hasLineOfSight(level, player,
                        player.m_146892_(), living)) {
            target = living;
        }
        if (target == null) {
            target = NatalSwordArtHandler.coneTarget(level, player,
                    NatalSwordArtRules.commandLeash(NatalSwordArtHandler.rankOf(player)), null);
        }
        // With no target, the same click clears an existing lock or, when unlocked and the sword
        // is in SEEK, dashes toward the aim point at distance 24.
        if (target == null) {
            // 无目标右键——有锁则撤锁，无锁则方向冲刺
            if (session.lockedId != null) {
                session.lockedId = null;
                leader.unlock();
                player.m_5661_(Component.m_237115_(KEY + "command_unlock")
                        .m_130940_(ChatFormatting.GRAY), true);
                sync(player, session);
            } else if (leader.serverPhase() == NatalSwordEntity.Phase.SEEK) {
                // A dash needs at least 2 qi, the per-pass price, but nothing is deducted here;
                // tick charges passes after they happen, and the warning shows at most once per 40
                // ticks.
                if (data.getCurrentQi() < 2L) {
                    if (!GameTimeSentinel.withinInterval(session.lastNoQiMessageTick, now, 40L)) {
                        session.lastNoQiMessageTick = now;
                        player.m_5661_(Component.m_237115_(KEY + "command_thrust_no_qi")
                                .m_130940_(ChatFormatting.RED), true);
                    }
                    return;
                }
                Vec3 aim = NatalSwordArtHandler.aimPoint(level, player, 24.0);
                if (leader.dash(aim)) {
                    sync(player, session);
                }
            }
            return;
        }
        // Locking has the same 2-qi floor and the same throttled warning.
        if (data.getCurrentQi() < 2L) {
            if (!GameTimeSentinel.withinInterval(session.lastNoQiMessageTick, now, 40L)) {
                session.lastNoQiMessageTick = now;
                player.m_5661_(Component.m_237115_(KEY + "command_thrust_no_qi")
                        .m_130940_(ChatFormatting.RED), true);
            }
            return;
        }
        // 重锁同一目标且剑仍处于锁定状态时忽略。
        if (target.m_20148_().equals(session.lockedId) && leader.hasFlag(8)) {
            return;
        }
        // 换靶前结束在途反击
        endRiposte(session, leader);
        // Session, focus, sound and message change only if the sword accepts the lock.
        if (leader.lockTarget(target)) {
            session.lockedId = target.m_20148_();
            NatalSwordSortieHandler.focus(player, target);
            sound(player, SoundEvents.f_144052_, 0.9F, 1.3F);
            player.m_5661_(Component.m_237110_(KEY + "command_lock", target.m_5446_())
                    .m_130940_(ChatFormatting.GOLD), true);
            sync(player, session);
        }
    }

    // ==================== 服务端 tick ====================

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick for each server player, at the END phase only.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return;
        }
        tick(player, data);
    }

    /**
     * Without a session, the only work is advancing the resume path.
     */
    public static void tick(ServerPlayer player, CultivationData data) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        UUID playerId = player.m_20148_();
        Session session = SESSIONS.get(playerId);
        if (session == null) {
            tickResume(level, player, data);
            return;
        }
        Entity entity = level.m_6815_(session.leaderId);
        // A vanished, removed or no-longer-COMMAND leader ends the session quietly, with no
        // message and no call on the sword.
        if (!(entity instanceof NatalSwordEntity leader)
                || leader.m_213877_()
                || leader.serverMode() != NatalSwordEntity.Mode.COMMAND) {
            // 领路剑已不存在——会话随之结束
            SESSIONS.remove(playerId);
            syncInactive(player);
            return;
        }
        // Nothing else runs while the sword returns: no upkeep, leash check, pass charge or sync.
        if (leader.isReturning()) {
            // 收剑中
            return;
        }
        long now = level.m_46467_();

        String upkeepLock;
        // Any of these ends the session as PAUSED before qi is spent this tick.
        if (NatalSwordBondService.paused(player)
                || !NatalSwordRules.techniqueActive(data)
                || !NatalSwordRules.slotHasBoundSword(data)) {
            stop(player, StopReason.PAUSED);
            return;
        }
        // 受控制效果时停止（蓄力中除外）。
        upkeepLock = controlLockKey(player, data);
        // Because charging returns an empty key, it passes here, while time stasis and every other
        // restraint stop the session.
        if (upkeepLock != null && !data.isCharging()) {
            stop(player, StopReason.PAUSED);
            return;
        }
        // 剑超出牵引距离自动取消。
        double leash = NatalSwordArtRules.commandLeash(NatalSwordArtHandler.rankOf(player));
        // Squared comparison with no square root: with a leash of 16, the session stops once the
        // squared distance exceeds 256.
        if (player.m_20280_(leader) > leash * leash) {
            stop(player, StopReason.LEASH);
            return;
        }
        // 维持灵力按秒结算
        if (GameTimeSentinel.due(session.lastUpkeepTick, now, 20L)) {
            int upkeep = NatalSwordCommandRules.upkeepPerSecond(session.guard);
            if (data.getCurrentQi() < upkeep) {
                stop(player, StopReason.QI);
                return;
            }
            data.setCurrentQi(data.getCurrentQi() - upkeep);
            session.lastUpkeepTick = now;
            CapabilityEvents.syncToClient(player);
        }
        // 每次冲刺扣 2 灵力；在途反击的那一次不扣。
        int passes = leader.consumePassesToCharge();
        if (passes > 0) {
            if (session.riposteInFlight) {
                session.riposteInFlight = false;
                leader.setStrikeDamage(session.thrustDamage);
                passes--;
            }
            int cost = passes * 2;
            if (cost > 0) {
                // If qi cannot cover the whole cost, nothing is deducted; the lock is dropped and
                // a warning is shown.
                if (data.getCurrentQi() < cost) {
                    // 灵力不足——撤锁并提示
                    leader.unlock();
                    session.lockedId = null;
                    player.m_5661_(Component.m_237115_(KEY + "command_thrust_no_qi")
                            .m_130940_(ChatFormatting.RED), true);
                } else {
                    data.setCurrentQi(data.getCurrentQi() - cost);
                }
                CapabilityEvents.syncToClient(player);
            }
        }
        // 剑已不再锁定时清除锁定目标
        if (session.lockedId != null && !leader.hasFlag(8)) {
            session.lockedId = null;
            sync(player, session);
        }
        // 按住左键持续冲刺——准星取敌，落空则冲向瞄准点；30 tick 内无按住信号即松开。
        if (leader.commandHeld()) {
            // The hold ends after 30 ticks without a refresh, when qi falls below 2, or once guard
            // is on; otherwise a new dash starts only when the sword is back in SEEK.
            if (!GameTimeSentinel.withinInterval(session.attackHeldTick, now, 30L)
                    || data.getCurrentQi() < 2L || session.guard) {
                session.attackHeldTick = Long.MIN_VALUE;
                leader.setCommandHeld(false);
            } else if (leader.serverPhase() == NatalSwordEntity.Phase.SEEK) {
                // Held dashes use a fixed range of 24 and aim at 55% of the target's height, while
                // lock uses the rank leash and mid-height.
                LivingEntity target = NatalSwordArtHandler.coneTarget(level, player,
                        24.0, null);
                Vec3 aim = target != null
                        ? target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0)
                        : NatalSwordArtHandler.aimPoint(level, player, 24.0);
                if (leader.dash(aim) && target != null) {
                    NatalSwordSortieHandler.focus(player, target);
                }
            }
        }
        if (session.guard) {
            guardDeflect(level, player, data, session, leader, now);
        }
        // 状态变化立即下发，否则每 20 tick 周期下发一次。
        if (session.riposteArmed(now) != session.syncedRiposteArmed
                || ((leader.commandHeld() || leader.serverPhase() == NatalSwordEntity.Phase.DASH) != session.syncedDashing)) {
            sync(player, session);
            session.syncCountdown = 20;
        }
        if (--session.syncCountdown <= 0) {
            sync(player, session);
            session.syncCountdown = 20;
        }
    }

    /** 让出后恢复会话。 */
    private static void tickResume(ServerLevel level, ServerPlayer player, CultivationData data) {
        UUID playerId = player.m_20148_();
        // First stage: once the sword is not away and at least 2 ticks have passed since the
        // yield, or no yield tick exists, the player moves to RESUME_PENDING.
        if (RESUME_AFTER_ULTIMATE.contains(playerId)) {
            Long since = YIELDED_AT.get(playerId);
            if (!NatalSwordBondService.isAway(player)
                    && (since == null || GameTimeSentinel.due(since, level.m_46467_(), 2L))) {
                RESUME_AFTER_ULTIMATE.remove(playerId);
                YIELDED_AT.remove(playerId);
                RESUME_PENDING.add(playerId);
            }
        }
        // The second stage runs in the same call, and removing the entry makes each pending resume
        // a single attempt.
        if (!RESUME_PENDING.remove(playerId)) {
            return;
        }
        if (NatalSwordBondService.isAway(player)) {
            // 剑尚未归来——稍后再试
            RESUME_PENDING.add(playerId);
            return;
        }
        NatalSwordRules.CastDenial denial = NatalSwordBondService.castDenial(
                player, data, Spell.NATAL_SWORD_COMMAND);
        // A cast denial drops the resume for good, because the player is not queued again.
        if (denial != NatalSwordRules.CastDenial.NONE) {
            return;
        }
        ItemStack treasure = data.getNatalTreasure();
        // Rank is the technique tier's ordinal and sets the blade count; damage is the
        // spell-scaled base of 12 times the treasure multiplier, so a scaled 12 with multiplier
        // 1.5 gives 18.
        int rank = NatalSwordTechnique.tier(data).ordinal();
        float damage = SpellScalingHelper.scaledDamageFloat(player,
                Spell.NATAL_SWORD_COMMAND, 12.0F) * (float) NatalSwordItemData.damageMultiplier(treasure);
        if (start(level, player, data.getNatalSwordBondId(),
                treasure, rank, NatalSwordArtRules.bladeCount(rank), damage)) {
            player.m_5661_(Component.m_237115_(KEY + "command_resume")
                    .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    // ==================== 格挡 ====================

    /** 格挡：反弹近身来袭的投射物，每 10 tick 最多一次。 */
    private static void guardDeflect(ServerLevel level, ServerPlayer player, CultivationData data,
                                     Session session, NatalSwordEntity leader, long now) {
        // Shares lastParryTick with onLivingHurt, so a deflect and a melee parry cannot both land
        // within 10 ticks.
        if (!GameTimeSentinel.due(session.lastParryTick, now, 10L)) {
            return;
        }
        // Projectiles are searched in a box grown by 4 around the player; the reference point sits
        // 1.1 above the player's position.
        Vec3 eye = player.m_20182_().m_82520_(0.0, 1.1, 0.0);
        AABB shield = player.m_20191_().m_82400_(4.0);
        for (Entity projectile : level.m_6249_(null, shield, ProjectileCountermeasureRules::isEntityProjectile)) {
            // Each deflect costs 6 qi, and the scan stops once qi is below that.
            if (data.getCurrentQi() < 6L) {
                break;
            }
            if (!ProjectileCountermeasureRules.canCounter(level, player, projectile)) {
                continue;
            }
            Vec3 incoming = projectile.m_20184_();
            // Skips nearly still projectiles and those whose velocity has a non-positive dot
            // product with the vector to the reference point, meaning they travel away from it or
            // across it.
            if (incoming.m_82556_() < 1.0E-6
                    || incoming.m_82526_(eye.m_82546_(projectile.m_20182_())) <= 0.0) {
                continue;
            }
            // The claim stops other countermeasures from handling the same projectile; it is
            // released below if reflection fails.
            if (!ProjectileCountermeasureRules.tryClaim(projectile, "teldavo_cultivation:natal_sword_guard")) {
                continue;
            }
            LivingEntity owner = ProjectileCountermeasureRules.resolveLivingOwner(projectile, level);
            // Aims back at the owner's eyes when an owner is found, otherwise straight back along
            // the incoming path; a zero-length aim falls back to the reversed velocity.
            Vec3 aim = owner != null
                    ? owner.m_146892_().m_82546_(projectile.m_20182_())
                    : incoming.m_82490_(-1.0);
            if (aim.m_82556_() < 1.0E-6) {
                aim = incoming.m_82490_(-1.0).m_82541_();
            } else {
                aim = aim.m_82541_();
            }
            // The weights sum to 1, so the reflected speed equals the incoming speed.
            double speed = incoming.m_82553_() * 0.35
                    + incoming.m_82553_() * 0.65;
            boolean won = ProjectileReflectionSupport.release(projectile, player, aim, speed,
                    ProjectileReflectionSupport.accelerationMagnitude(projectile));
            if (!won) {
                // 反弹失败——释放认领，不扣灵力
                ProjectileCountermeasureRules.releaseClaim(projectile, "teldavo_cultivation:natal_sword_guard");
                continue;
            }
            // Qi, the cooldown, the lunge and the riposte window change only after a successful
            // reflection, and the return below limits each call to one deflect.
            data.setCurrentQi(data.getCurrentQi() - 6L);
            session.lastParryTick = now;
            leader.guardLunge(projectile.m_20182_().m_82546_(player.m_20182_()));
            armRiposte(session, owner, now);
            sync(player, session);
            level.m_8767_(ParticleTypes.f_123797_, projectile.m_20185_(),
                    projectile.m_20186_(), projectile.m_20189_(), 8, 0.2, 0.2, 0.2, 0.05);
            level.m_6263_(null, projectile.m_20185_(), projectile.m_20186_(), projectile.m_20189_(),
                    SoundEvents.f_12346_, SoundSource.PLAYERS, 0.9F, 0.92F + level.f_46441_.m_188501_() * 0.16F);
            if (!GameTimeSentinel.withinInterval(session.lastDeflectMessageTick, now, 60L)) {
                session.lastDeflectMessageTick = now;
                player.m_5661_(Component.m_237110_(KEY + "command_guard_deflect", projectile.m_5446_())
                        .m_130940_(ChatFormatting.AQUA), true);
            }
            CapabilityEvents.syncToClient(player);
            return;
        }
    }

    /** 记录反击目标，开启短暂的反击窗口。 */
    private static void armRiposte(Session session, @Nullable LivingEntity owner, long now) {
        // Without an owner, the window is left as it was, so an earlier armed window is neither
        // extended nor cleared.
        if (owner == null) {
            return;
        }
        session.lastParryAttacker = owner.m_20148_();
        session.riposteArmedUntil = now + 4L;
    }

    /** 格挡受到的伤害：扣灵力减伤 30%，并开启反击窗口。 */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        // HIGH priority runs this before normal-priority listeners, so they see the reduced
        // amount.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Session session = SESSIONS.get(player.m_20148_());
        if (session == null || !session.guard) {
            return;
        }
        if (!NatalSwordCommandRules.parryApplies(player, event.getSource())) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        long now = level.m_46467_();
        // A second hit within 10 ticks of a parry takes full damage and costs no qi.
        if (!GameTimeSentinel.due(session.lastParryTick, now, 10L)) {
            return;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.getCurrentQi() < 6L) {
            return;
        }
        data.setCurrentQi(data.getCurrentQi() - 6L);
        session.lastParryTick = now;
        // Example: a 10-damage hit becomes 7 once 6 qi is paid.
        event.setAmount(event.getAmount() * 0.7F);

        LivingEntity attacker = (LivingEntity) event.getSource().m_7640_();
        NatalSwordEntity leader = leader(player);
        // The lunge needs both a resolved leader and an attacker; the qi and the reduction above
        // apply even without them.
        if (leader != null && attacker != null) {
            leader.guardLunge(attacker.m_20182_().m_82546_(player.m_20182_()));
        }
        armRiposte(session, attacker, now);
        if (attacker != null) {
            level.m_8767_(ParticleTypes.f_123797_, attacker.m_20185_(),
                    attacker.m_20227_(1.0), attacker.m_20189_(), 8, 0.2, 0.2, 0.2, 0.05);
        }
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12346_, SoundSource.PLAYERS, 0.9F, 1.05F);
        player.m_5661_(Component.m_237115_(KEY + "command_parry_window")
                .m_130940_(ChatFormatting.AQUA), true);
        CapabilityEvents.syncToClient(player);
        sync(player, session);
    }

    // ==================== 生命周期 ====================

    /** 剑实体移除时：领路剑则结束会话，否则让出中的会话转入待恢复。 */
    public static void onEntityRemoved(NatalSwordEntity sword) {
        // Called for removed natal swords; a sword with no bond owner is ignored.
        UUID owner = sword.bondOwner();
        if (owner == null) {
            return;
        }
        if (sword.serverMode() == NatalSwordEntity.Mode.COMMAND) {
            Session session = SESSIONS.get(owner);
            // Only the recorded leader ends a session, so removing some other COMMAND-mode sword
            // of the same owner changes nothing.
            if (session == null || session.leaderId != sword.m_19879_()) {
                return;
            }
            SESSIONS.remove(owner);
            if (sword.m_9236_() instanceof ServerLevel level
                    && level.m_8791_(owner) instanceof ServerPlayer player) {
                syncInactive(player);
            }
        } else if (RESUME_AFTER_ULTIMATE.remove(owner)) {
            // 让出期间的剑已移除——直接转入待恢复
            YIELDED_AT.remove(owner);
            // A non-command sword removed while its owner waits after a yield skips the 2-tick
            // wait and goes straight to RESUME_PENDING.
            RESUME_PENDING.add(owner);
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // LOGOUT finishes the sword, and clearing both resume stages keeps a session from
        // restarting on a later tick.
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player, StopReason.LOGOUT);
            RESUME_AFTER_ULTIMATE.remove(player.m_20148_());
            RESUME_PENDING.remove(player.m_20148_());
            YIELDED_AT.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // This state is static and would outlive a server in the same process, so it is cleared on
        // every stop.
        SESSIONS.clear();
        RESUME_AFTER_ULTIMATE.clear();
        RESUME_PENDING.clear();
        YIELDED_AT.clear();
    }

    // ==================== GameTest ====================

    public static void forgetForGameTest(UUID playerId) {
        SESSIONS.remove(playerId);
        RESUME_AFTER_ULTIMATE.remove(playerId);
        RESUME_PENDING.remove(playerId);
        YIELDED_AT.remove(playerId);
    }

    public static void forceUpkeepDueForGameTest(UUID playerId) {
        Session session = SESSIONS.get(playerId);
        if (session != null) {
            // Back to the Long.MIN_VALUE sentinel that a fresh Session starts with.
            session.lastUpkeepTick = Long.MIN_VALUE;
        }
    }

    // ==================== 下发 ====================

    private static void sync(ServerPlayer player, Session session) {
        // With no connection nothing is sent, and the synced flags stay unchanged too.
        if (player.f_8906_ == null) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        // Stores exactly what is sent, so tick can detect when the live state drifts from it.
        session.syncedRiposteArmed = session.riposteArmed(now);
        NatalSwordEntity leader = leader(player);
        // Reports one blade when the leader cannot be resolved.
        int blades = leader == null ? 1 : leader.bladeCount();
        session.syncedDashing = leader != null && (leader.commandHeld() || leader.serverPhase() == NatalSwordEntity.Phase.DASH);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new NatalSwordCommandSyncPacket(true, session.syncedDashing,
                        session.lockedId != null, session.guard,
                        session.syncedRiposteArmed,
                        NatalSwordCommandRules.upkeepPerSecond(session.guard),
                        blades));
    }

    /** 结束在途反击，恢复原伤害。 */
    private static void endRiposte(Session session, NatalSwordEntity leader) {
        // A no-op unless a riposte is in flight, so callers may invoke it unconditionally before
        // any retarget, hold or guard.
        if (session.riposteInFlight) {
            session.riposteInFlight = false;
            leader.setStrikeDamage(session.thrustDamage);
        }
    }

    private static void syncInactive(ServerPlayer player) {
        // Same connection check as sync; nothing is sent to a player without one.
        if (player.f_8906_ == null) {
            return;
        }
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                NatalSwordCommandSyncPacket.inactive());
    }

    private static void sound(ServerPlayer player, SoundEvent sound,
                              float volume, float pitch) {
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    sound, SoundSource.PLAYERS, volume, pitch);
        }
    }

}
