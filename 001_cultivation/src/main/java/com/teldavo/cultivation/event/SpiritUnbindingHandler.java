/*
 * Detects and strips the six Binding kinds a target can be held by, and keeps a short-lived
 * per-UUID ward for casters. hasAnyBinding and dispelAllBindings consult the same sources:
 * SpiritLockHandler, the MERIDIAN_FROZEN effect, PermafrostDomainHandler, IceShellRestraintHandler
 * controller shells, glacier shells near the target and VerdantBindHandler. Dispel reports only
 * the kinds it actually found and cleared. Wards are stored in the static WARDS map as an expiry
 * tick on sharedClock; grantWard writes them, isWarded and wardRemainingTicks read them, and
 * death, cloning and server stop remove them.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.IceShellEntity;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SpiritUnbindingHandler {
    /**
     * Ward lifetime added to sharedClock by grantWard; at a clock of 5000 the stored expiry is
     * 6200.
     */
    public static final int WARD_TICKS = 1200;

    /**
     * Kinds reported back by dispelAllBindings; MERIDIAN_FROZEN is the only one backed by a mob
     * effect rather than a handler or shell entity.
     */
    public enum Binding {
        SPIRIT_LOCK,
        ICE_LANCE_SHELL,
        PERMAFROST_DOMAIN,
        GLACIER_BURIAL,
        VERDANT_BIND,
        MERIDIAN_FROZEN
    }

    /**
     * Caster UUID to the absolute sharedClock tick at which the ward ends; concurrent map, static,
     * so it outlives any one server until onServerStopped clears it.
     */
    private static final Map<UUID, Long> WARDS = new ConcurrentHashMap<>();

    private SpiritUnbindingHandler() {}

    /**
     * Returns false when the target is null, its level has f_46443_ set, or the level is not a
     * ServerLevel; otherwise the first source that reports a restraint short-circuits the rest.
     */
    public static boolean hasAnyBinding(@Nullable LivingEntity target) {
        if (target == null || target.m_9236_().f_46443_ || !(target.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }
        return SpiritLockHandler.isEntityLocked(target)
                || target.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                || PermafrostDomainHandler.isFrozenByPermafrost(target)
                || hasControllerShell(serverLevel, target, ShellKind.ICE_LANCE)
                || hasControllerShell(serverLevel, target, ShellKind.PERMAFROST)
                || hasShell(serverLevel, target, ShellKind.GLACIER)
                || !VerdantBindHandler.activeBindingsForTarget(serverLevel, target).isEmpty();
    }

    /**
     * Returns an empty set when the target is not in exactly the given level, so callers can use
     * an empty result as "nothing to clear".
     */
    public static Set<Binding> dispelAllBindings(@Nullable ServerLevel level, @Nullable LivingEntity target) {
        Set<Binding> cleared = EnumSet.noneOf(Binding.class);
        if (level == null || target == null || target.m_9236_().f_46443_ || target.m_9236_() != level) {
            return cleared;
        }

        // Ice lance shells are discarded outright, and the kind is reported only if at least one
        // matching shell was removed.
        if (SpiritLockHandler.unlockEntity(target)) {
            cleared.add(Binding.SPIRIT_LOCK);
        }
        if (discardShells(level, target, ShellKind.ICE_LANCE) > 0) {
            cleared.add(Binding.ICE_LANCE_SHELL);
        }
        // Permafrost is detected before any clearing so that either the runtime freeze or a
        // surviving controller shell alone is enough to trigger both cleanups.
        boolean permafrost = PermafrostDomainHandler.isFrozenByPermafrost(target)
                || hasControllerShell(level, target, ShellKind.PERMAFROST);
        if (permafrost) {
            PermafrostDomainHandler.clearTargetRuntime(target);
            IceShellRestraintHandler.clearPermafrostForTarget(target);
            cleared.add(Binding.PERMAFROST_DOMAIN);
        }
        boolean glacier = hasShell(level, target, ShellKind.GLACIER);
        // Leftover freeze ticks are cleared even when no glacier shell remains.
        if (glacier || target.m_146888_() > 0) {
            GlacierBurialHandler.clearTargetRuntime(target);
            if (glacier) {
                cleared.add(Binding.GLACIER_BURIAL);
            }
        }
        // Verdant bindings are found by target UUID, and the count of discarded bindings decides
        // whether VERDANT_BIND is reported.
        if (VerdantBindHandler.discardBindingsForTarget(level, target.m_20148_()) > 0) {
            cleared.add(Binding.VERDANT_BIND);
        }
        // The effect is removed only when present, so MERIDIAN_FROZEN in the result always means
        // something was actually removed.
        if (target.m_21023_(ModEffects.MERIDIAN_FROZEN.get())) {
            target.m_21195_(ModEffects.MERIDIAN_FROZEN.get());
            cleared.add(Binding.MERIDIAN_FROZEN);
        }
        return cleared;
    }

    /**
     * Fails for a null caster, a caster whose level has f_46443_ set, or one with no server; a
     * repeat grant overwrites the old expiry rather than extending it.
     */
    public static boolean grantWard(@Nullable LivingEntity caster) {
        if (caster == null || caster.m_9236_().f_46443_) {
            return false;
        }
        MinecraftServer server = caster.m_20194_();
        if (server == null) {
            return false;
        }
        WARDS.put(caster.m_20148_(), sharedClock(server) + WARD_TICKS);
        return true;
    }

    /**
     * Expired entries are dropped lazily here: with expiry 6200, a check at tick 6199 is warded,
     * while one at 6200 removes the entry and returns false.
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
        if (until <= sharedClock(server)) {
            WARDS.remove(entity.m_20148_());
            return false;
        }
        return true;
    }

    /**
     * Read-only counterpart of isWarded that never removes entries; expiry 6200 checked at 6000
     * gives 200, and past expiry gives 0.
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
        // Clamped so an expiry far ahead cannot overflow the int cast.
        return remaining <= 0L ? 0 : (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    public static void clearWard(@Nullable Entity entity) {
        if (entity != null) {
            WARDS.remove(entity.m_20148_());
        }
    }

    /**
     * Reads the tick from the server's m_129783_() level rather than the entity's own level, so
     * wards compare against one counter wherever the entity is.
     */
    private static long sharedClock(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    /** GameTest-only backdating without waiting for the real ward lifetime. */
    public static void expireWardForGameTest(@Nullable Entity entity) {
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
        // Setting expiry to the current tick makes the next isWarded call see until <= clock,
        // remove the entry and report unwarded.
        WARDS.put(entity.m_20148_(), sharedClock(server));
    }

    /**
     * Checks raw presence in WARDS without expiring anything, so a test can observe whether
     * isWarded has already pruned the entry.
     */
    public static boolean hasWardEntryForGameTest(@Nullable Entity entity) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Ward probing is GameTest-only");
        }
        return entity != null && WARDS.containsKey(entity.m_20148_());
    }

    /**
     * Both the old and new player UUIDs are cleared, so no ward carries across a respawn or
     * dimension clone.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original
                && event.getEntity() instanceof ServerPlayer clone) {
            WARDS.remove(original.m_20148_());
            WARDS.remove(clone.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!event.getEntity().m_9236_().f_46443_) {
            WARDS.remove(event.getEntity().m_20148_());
        }
    }

    /**
     * Clears the static map so entries keyed to one server's clock are not compared against the
     * clock of a later server in the same JVM.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        WARDS.clear();
    }

    /**
     * Amount passed to m_82400_ on the target's m_20191_() box when searching for glacier shells,
     * which are not tracked as controller shells.
     */
    private static final double SHELL_QUERY_INFLATION = 8.0;

    private enum ShellKind {
        ICE_LANCE,
        PERMAFROST,
        GLACIER
    }

    /**
     * Stops at the first controller shell that matches, unlike shellsFor which collects them all.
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
     * Ice lance and permafrost shells come from the target's controller shell list; glacier shells
     * are found by an entity query around the target. Both results are fresh lists the caller may
     * iterate while discarding.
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
        return new ArrayList<>(level.m_6443_(
                IceShellEntity.class, target.m_20191_().m_82400_(SHELL_QUERY_INFLATION),
                shell -> matches(shell, target, ShellKind.GLACIER)));
    }

    /**
     * Calls m_146870_ on every matching shell and returns how many there were, which
     * dispelAllBindings uses to decide whether ICE_LANCE_SHELL is reported.
     */
    private static int discardShells(ServerLevel level, LivingEntity target, ShellKind kind) {
        List<IceShellEntity> shells = shellsFor(level, target, kind);
        shells.forEach(Entity::m_146870_);
        return shells.size();
    }

    private static boolean matches(IceShellEntity shell, LivingEntity target, ShellKind kind) {
        // Shells reporting m_213877_() or not active never count, so a shell already discarded
        // earlier in the same dispel is not found again.
        if (shell.m_213877_() || !shell.isActiveShell()) {
            return false;
        }
        return switch (kind) {
            // Ice lance and permafrost shells must name this target's UUID; glacier shells decide
            // the match themselves.
            case ICE_LANCE -> shell.isIceLanceShell() && target.m_20148_().equals(shell.targetUuid());
            case PERMAFROST -> shell.isPermafrostShell() && target.m_20148_().equals(shell.targetUuid());
            case GLACIER -> shell.isGlacierBurialShellFor(target);
        };
    }
}
