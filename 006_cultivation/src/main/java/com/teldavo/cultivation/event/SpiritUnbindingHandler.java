/*
 * Detects and breaks the control effects that other handlers place on a living entity, and keeps a
 * short in-memory ward that exempts a freed entity from the wither grip. Detection and dispelling
 * come in two tiers. The standard tier covers spirit lock, meridian freeze, verdant bindings and
 * the three ice-shell restraints. The advanced tier queries each controlling subsystem and a set
 * of control effects. dispelAllBindings runs the standard pass first, then releases each advanced
 * hold and reports which Binding kinds it actually removed. Wards live in a concurrent map from
 * entity UUID to an expiry tick on a shared server clock, and are dropped on an expired query, on
 * death, on player cloning and when the server stops.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.beast.JiangshiArts;
import com.teldavo.cultivation.entity.BaisheCombat;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.hantian.HantianGrip;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.Nullable;

/** Owns spirit/zhenyuan break and the short control/feedback ward. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SpiritUnbindingHandler {
    /**
     * Kinds reported back by the dispel methods. CONTROL_EFFECT stands for a whole group: palm
     * thunder control plus four plain mob effects, all removed in one pass.
     */
    public enum Binding {
        SPIRIT_LOCK,
        ICE_LANCE_SHELL,
        PERMAFROST_DOMAIN,
        GLACIER_BURIAL,
        VERDANT_BIND,
        MERIDIAN_FROZEN,
        WATER_PRISON,
        SOUL_HOOK,
        WITHER_TOUCH,
        LIFE_BALANCE,
        MENGPO_FORCE,
        DHARMA_TARGET,
        TIME_STASIS,
        CONTROL_EFFECT,
        INK_SEAL,
        JIANGSHI_DRAIN,
        HANTIAN_GRIP,
        BAISHE_GRIP
    }

    /**
     * Default and upper bound for a ward's length. grantWard clamps any requested length into
     * 1..WARD_TICKS, so 1200 ticks is the longest possible ward.
     */
    public static final int WARD_TICKS = 1_200;
    /**
     * Maps a UUID to its absolute expiry tick on sharedClock. Stale entries stay until isWarded
     * sees them expired, or until a clear, death, clone or server-stop event removes them.
     */
    private static final Map<UUID, Long> WARDS = new ConcurrentHashMap<>();
    /**
     * Growth applied to the search area around the target when scanning for glacier burial shells.
     * Ice lance and permafrost shells are found through the restraint handler instead.
     */
    private static final double SHELL_QUERY_INFLATION = 8.0D;

    private SpiritUnbindingHandler() {}

    /** 目标身上是否存在任何可被破禁解除的控制关系。 */
    public static boolean hasAnyBinding(@Nullable LivingEntity target) {
        // The standard tier is checked first, so the longer advanced list runs only when no
        // standard binding is found.
        return hasStandardBinding(target) || hasAdvancedBinding(target);
    }

    /** 普通真元可破开的常规困禁；不包含必须由更高兑现路径权衡的持续控制。 */
    public static boolean hasStandardBinding(@Nullable LivingEntity target) {
        // Bails out unless m_9236_ is a ServerLevel and its f_46443_ flag is unset. A null target
        // also counts as unbound.
        if (target == null || target.m_9236_().f_46443_
                || !(target.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // Ice lance and permafrost shells are matched from the restraint handler's controller list
        // by target UUID, while glacier shells come from an area scan (see shellsFor).
        return SpiritLockHandler.isEntityLocked(target)
            || target.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
            || PermafrostDomainHandler.isFrozenByPermafrost(target)
            || hasControllerShell(level, target, ShellKind.ICE_LANCE)
            || hasControllerShell(level, target, ShellKind.PERMAFROST)
            || hasShell(level, target, ShellKind.GLACIER)
            || !VerdantBindHandler.activeBindingsForTarget(level, target).isEmpty();
    }

    /** 其余持续控制：各子系统各自持有的控制状态以及控制类效果。 */
    public static boolean hasAdvancedBinding(@Nullable LivingEntity target) {
        // Unlike the standard check, this one does not require a ServerLevel, only that f_46443_
        // is unset. The ward exempts only the wither grip; every other hold still counts while the
        // target is warded.
        return target != null && !target.m_9236_().f_46443_
            && (BaisheCombat.isRestrained(target)
                || HantianGrip.isRestrained(target)
                || JiangshiArts.held(target)
                || InkSealHandler.isSealed(target)
                || WaterPrisonHandler.hasPrisonAuthority(target)
                || SoulHookHandler.hasActiveTarget(target)
                // 处于守护期的目标不再算作被死气握持。
                || !isWarded(target) && WitherTouchHandler.hasIncomingGrip(target)
                || LifeBalanceHandler.hasTargetControl(target)
                || MengPoForceHandler.isControlled(target)
                || DharmaTargetLock.locked(target)
                || TimeStasisHandler.isEntityStopped(target)
                || target.m_21023_(ModEffects.WATER_PRISON.get())
                || target.m_21023_(ModEffects.VERDANT_BIND.get())
                || target.m_21023_(ModEffects.ROOTED.get())
                || target.m_21023_(ModEffects.GRAVITY_SUPPRESSION.get())
                || target.m_21023_(ModEffects.PALM_THUNDER_STUN.get()));
    }

    /** 清除所有可解除的控制关系，返回实际解除的种类。 */
    public static Set<Binding> dispelAllBindings(@Nullable ServerLevel level,
            @Nullable LivingEntity target) {
        // The standard pass runs first and its set is reused. With a null or mismatched level it
        // is already empty, because the standard pass applies the same guard.
        Set<Binding> cleared = dispelStandardBindings(level, target);
        if (level == null || target == null || target.m_9236_() != level) {
            return cleared;
        }
        // Each release call reports whether it actually held the target, so only kinds that were
        // really removed get added.
        if (BaisheCombat.releaseTarget(target)) {
            cleared.add(Binding.BAISHE_GRIP);
        }
        if (HantianGrip.releaseTarget(target)) {
            cleared.add(Binding.HANTIAN_GRIP);
        }
        if (JiangshiArts.release(target)) {
            cleared.add(Binding.JIANGSHI_DRAIN);
        }
        // Prisons are discarded by target UUID, and any positive count marks WATER_PRISON.
        if (WaterPrisonHandler.discardPrisonsForTarget(level, target.m_20148_()) > 0) {
            cleared.add(Binding.WATER_PRISON);
        }
        if (SoulHookHandler.clearTargetRuntime(target)) {
            cleared.add(Binding.SOUL_HOOK);
        }
        // 守护期内的目标不解除死气控制。
        if (WitherTouchHandler.hasIncomingGrip(target) && !isWarded(target)) {
            WitherTouchHandler.clearTargetControl(target);
            cleared.add(Binding.WITHER_TOUCH);
        }
        if (LifeBalanceHandler.clearTargetControl(target)) {
            cleared.add(Binding.LIFE_BALANCE);
        }
        // MengPo, like the wither grip above, is tested for presence first because its clear call
        // returns nothing the set could be built from.
        if (MengPoForceHandler.isControlled(target)) {
            MengPoForceHandler.clear(target);
            cleared.add(Binding.MENGPO_FORCE);
        }
        if (InkSealHandler.clearTarget(target)) {
            cleared.add(Binding.INK_SEAL);
        }
        if (DharmaTargetLock.clearTarget(target)) {
            cleared.add(Binding.DHARMA_TARGET);
        }
        if (TimeStasisHandler.dispelStoppedEntity(target)) {
            cleared.add(Binding.TIME_STASIS);
        }
        // Palm thunder's result is folded in with the four effect removals. Because |= does not
        // short-circuit, m_21195_ still runs for every effect after an earlier success, and any
        // success yields one CONTROL_EFFECT entry.
        boolean effectCleared = PalmThunderHandler.clearTargetControl(target);
        for (MobEffect effect : List.of(ModEffects.WATER_PRISON.get(), ModEffects.VERDANT_BIND.get(),
                ModEffects.ROOTED.get(), ModEffects.GRAVITY_SUPPRESSION.get())) {
            effectCleared |= target.m_21195_(effect);
        }
        if (effectCleared) {
            cleared.add(Binding.CONTROL_EFFECT);
        }
        // 解除这些控制后授予短时守护。
        if (cleared.contains(Binding.LIFE_BALANCE)
                || cleared.contains(Binding.WITHER_TOUCH)
                || cleared.contains(Binding.MENGPO_FORCE)
                || cleared.contains(Binding.TIME_STASIS)) {
            // The ward follows only the life balance, wither, MengPo or time stasis releases. For
            // up to 1200 ticks afterwards, hasAdvancedBinding and this method ignore the wither
            // grip on this target.
            grantWard(target);
        }
        return cleared;
    }

    /** 普通真元破禁：只解除常规困禁。 */
    public static Set<Binding> dispelStandardBindings(@Nullable ServerLevel level,
            @Nullable LivingEntity target) {
        // EnumSet gives declaration order and a mutable set that dispelAllBindings keeps adding
        // to.
        Set<Binding> cleared = EnumSet.noneOf(Binding.class);
        if (level == null || target == null || target.m_9236_().f_46443_ || target.m_9236_() != level) {
            return cleared;
        }
        if (SpiritLockHandler.unlockEntity(target)) {
            cleared.add(Binding.SPIRIT_LOCK);
        }
        // Freeze handling is delegated so the three ice restraints can also be cleared on their
        // own through dispelFreezeBindings.
        cleared.addAll(dispelFreezeBindings(level, target));
        // Verdant bindings are discarded by target UUID; any positive count marks VERDANT_BIND.
        if (VerdantBindHandler.discardBindingsForTarget(level, target.m_20148_()) > 0) {
            cleared.add(Binding.VERDANT_BIND);
        }
        // The effect is tested before removal so MERIDIAN_FROZEN is reported only when it was
        // actually present.
        if (target.m_21023_(ModEffects.MERIDIAN_FROZEN.get())) {
            target.m_21195_(ModEffects.MERIDIAN_FROZEN.get());
            cleared.add(Binding.MERIDIAN_FROZEN);
        }
        return cleared;
    }

    /** 只解除冰晶穿体、寒域冰冻与冰川葬。 */
    public static Set<Binding> dispelFreezeBindings(@Nullable ServerLevel level,
            @Nullable LivingEntity target) {
        Set<Binding> cleared = EnumSet.noneOf(Binding.class);
        if (level == null || target == null || target.m_9236_().f_46443_ || target.m_9236_() != level) {
            return cleared;
        }
        // Each matching ice lance shell gets m_146870_ and is counted; any count above zero marks
        // ICE_LANCE_SHELL.
        if (discardShells(level, target, ShellKind.ICE_LANCE) > 0) {
            cleared.add(Binding.ICE_LANCE_SHELL);
        }
        // Permafrost counts as present if either the domain handler reports a freeze or an active
        // permafrost shell names this target. Both runtimes are then cleared together so neither
        // side keeps holding the target.
        boolean permafrostFrozen = PermafrostDomainHandler.isFrozenByPermafrost(target)
            || hasControllerShell(level, target, ShellKind.PERMAFROST);
        if (permafrostFrozen) {
            PermafrostDomainHandler.clearTargetRuntime(target);
            IceShellRestraintHandler.clearPermafrostForTarget(target);
            cleared.add(Binding.PERMAFROST_DOMAIN);
        }
        boolean glacierBound = hasShell(level, target, ShellKind.GLACIER);
        // Glacier runtime is cleared even without a live shell when m_146888_ is above zero, but
        // GLACIER_BURIAL is reported only when a shell was found. For example, a target with
        // m_146888_ of 40 and no shell has its runtime cleared and adds nothing to the set.
        if (glacierBound || target.m_146888_() > 0) {
            GlacierBurialHandler.clearTargetRuntime(target);
            if (glacierBound) {
                cleared.add(Binding.GLACIER_BURIAL);
            }
        }
        return cleared;
    }

    /**
     * Grants the full 1200-tick ward.
     */
    public static boolean grantWard(@Nullable LivingEntity caster) {
        return grantWard(caster, WARD_TICKS);
    }

    /**
     * Fails when f_46443_ is set or there is no server. Otherwise it overwrites any earlier entry,
     * so a regrant can shorten a ward. The length is clamped: 0 or -5 become 1, 5000 becomes 1200,
     * and 300 stays 300, then it is added to the shared clock.
     */
    public static boolean grantWard(@Nullable LivingEntity caster, int ticks) {
        if (caster == null || caster.m_9236_().f_46443_) {
            return false;
        }
        MinecraftServer server = caster.m_20194_();
        if (server == null) {
            return false;
        }
        WARDS.put(caster.m_20148_(),
                sharedClock(server) + Math.max(1, Math.min(WARD_TICKS, ticks)));
        return true;
    }

    /**
     * Prunes as it reads: an expired entry is removed here. An expiry equal to the current tick
     * already counts as expired.
     */
    public static boolean isWarded(@Nullable Entity entity) {
        if (entity == null || entity.m_9236_().f_46443_) {
            return false;
        }
        Long until = WARDS.get(entity.m_20148_());
        if (until == null) {
            return false;
        }
        MinecraftServer server = entity.m_20194_();
        if (server == null) {
            return false;
        }
        // With expiry 1500 and clock 1500 the entry is removed and false returned; at clock 1499
        // the entity is still warded.
        if (until <= sharedClock(server)) {
            WARDS.remove(entity.m_20148_());
            return false;
        }
        return true;
    }

    /**
     * Reads without pruning. The result is never negative and is capped to int; for example,
     * expiry 1500 gives 100 at clock 1400 and 0 at clock 1600.
     */
    public static int wardRemainingTicks(@Nullable Entity entity) {
        if (entity == null || entity.m_9236_().f_46443_) {
            return 0;
        }
        Long until = WARDS.get(entity.m_20148_());
        MinecraftServer server = entity.m_20194_();
        if (until == null || server == null) {
            return 0;
        }
        long remaining = until - sharedClock(server);
        return remaining <= 0L ? 0 : (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    /**
     * Removes the entry regardless of side or whether it has expired.
     */
    public static void clearWard(@Nullable Entity entity) {
        if (entity != null) {
            WARDS.remove(entity.m_20148_());
        }
    }

    // 守护到期统一按主世界游戏时间计算，跨维度一致。
    private static long sharedClock(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    /** GameTest-only: stages an already-expired ward entry for the entity. */
    public static void expireWardForGameTest(@Nullable Entity entity) {
        // Throws rather than silently doing nothing outside a GameTest server.
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Ward expiry staging is GameTest-only");
        }
        if (entity == null || entity.m_9236_().f_46443_) {
            throw new IllegalArgumentException("Ward expiry staging requires a server entity");
        }
        MinecraftServer server = entity.m_20194_();
        if (server == null) {
            throw new IllegalStateException("Ward expiry staging requires a running server");
        }
        // Stores an expiry equal to the current shared tick, which isWarded treats as already
        // expired, so the next query prunes it.
        WARDS.put(entity.m_20148_(), sharedClock(server));
    }

    /** GameTest-only: 查询登记表中是否有该实体的守护记录。 */
    public static boolean hasWardEntryForGameTest(@Nullable Entity entity) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Ward probing is GameTest-only");
        }
        // Checks raw presence, expired or not, so a test can observe whether pruning happened.
        return entity != null && WARDS.containsKey(entity.m_20148_());
    }

    /**
     * Drops both the old and the new player's UUIDs, so no ward carries across the clone.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original
                && event.getEntity() instanceof ServerPlayer replacement) {
            WARDS.remove(original.m_20148_());
            WARDS.remove(replacement.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Only entities whose level has f_46443_ unset touch the map.
        if (!event.getEntity().m_9236_().f_46443_) {
            WARDS.remove(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // 守护只存在于内存中，服务器停止即清空。
        WARDS.clear();
    }

    /**
     * Selects how shells are matched: ice lance and permafrost through the restraint handler's
     * controller shells, glacier through an area scan.
     */
    private enum ShellKind {
        ICE_LANCE,
        PERMAFROST,
        GLACIER
    }

    /**
     * Stops at the first matching shell, whereas shellsFor collects all of them.
     */
    private static boolean hasControllerShell(ServerLevel level, LivingEntity target, ShellKind kind) {
        for (IceShellEntity shell : IceShellRestraintHandler.controllerShellsForTarget(level, target)) {
            if (matches(shell, target, kind)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasShell(ServerLevel level, LivingEntity target, ShellKind kind) {
        return !shellsFor(level, target, kind).isEmpty();
    }

    /**
     * Non-glacier kinds filter the controller list. Glacier queries IceShellEntity within the
     * inflated area. Both paths return a fresh mutable list.
     */
    private static List<IceShellEntity> shellsFor(ServerLevel level, LivingEntity target, ShellKind kind) {
        if (kind != ShellKind.GLACIER) {
            List<IceShellEntity> found = new ArrayList<>();
            for (IceShellEntity shell : IceShellRestraintHandler.controllerShellsForTarget(level, target)) {
                if (matches(shell, target, kind)) {
                    found.add(shell);
                }
            }
            return found;
        }
        // 冰川葬按目标周围范围内的壳体查找。
        return new ArrayList<>(level.m_6443_(IceShellEntity.class,
                target.m_20191_().m_82400_(SHELL_QUERY_INFLATION),
                shell -> matches(shell, target, ShellKind.GLACIER)));
    }

    /**
     * The returned count decides whether ICE_LANCE_SHELL is reported.
     */
    private static int discardShells(ServerLevel level, LivingEntity target, ShellKind kind) {
        List<IceShellEntity> shells = shellsFor(level, target, kind);
        shells.forEach(Entity::m_146870_);
        return shells.size();
    }

    private static boolean matches(IceShellEntity shell, LivingEntity target, ShellKind kind) {
        // Shells with m_213877_ set, or that are not active, never match any kind.
        if (shell.m_213877_() || !shell.isActiveShell()) {
            return false;
        }
        return switch (kind) {
            // 冰晶穿体与寒域壳按目标 UUID 匹配，冰川葬由壳体自行判定。
            case ICE_LANCE -> shell.isIceLanceShell() && target.m_20148_().equals(shell.targetUuid());
            case PERMAFROST -> shell.isPermafrostShell() && target.m_20148_().equals(shell.targetUuid());
            case GLACIER -> shell.isGlacierBurialShellFor(target);
        };
    }
}
