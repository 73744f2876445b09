package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SoulHookProgressPacket;
import com.teldavo.cultivation.network.SoulHookVisualPacket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Soul Hook: a caster hooks a soul (a body in soul state) and reels it in.
 *
 * <p>While hooked (until the hook runs out, the caster is gone or someone frees it) the target is
 * action-locked (it may not cast, only unbind itself), it is drawn toward the caster each tick,
 * and a player's flying speed is held at half of what it was. The speed is handed back on release
 * only while it still equals the hook's own last write, so a newer speed set by someone else is
 * never overwritten.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class SoulHookHandler {
    /** How long a hook holds: 5 seconds of game time. */
    static final int HOOK_TICKS = 100;
    /** How fast the soul is reeled in, in blocks per tick. */
    static final double PULL_SPEED = 0.35D;
    /** The soul stops being pulled this close to the caster. */
    static final double PULL_STOP_DISTANCE = 1.5D;
    /** How far the cast reaches along the caster's line of sight. */
    static final double CAST_RANGE = 16.0D;
    /** A hook whose caster is farther than this (or in another level) snaps. */
    static final double MAX_RANGE = 32.0D;

    private static final class Hook {
        LivingEntity caster;
        LivingEntity target;
        long until;
        /** The player's flying speed before the hook (as last seen from outside); NaN for non-players. */
        float baselineFlyingSpeed = Float.NaN;
        float lastWrittenFlyingSpeed = Float.NaN;
    }

    /** Hooks by target UUID. */
    private static final Map<UUID, Hook> HOOKS = new HashMap<>();

    private SoulHookHandler() {
    }

    /** Starts a hook from the caster on the target; see {@link #start(LivingEntity, LivingEntity, boolean)}. */
    public static boolean start(LivingEntity caster, LivingEntity target) {
        return start(caster, target, true);
    }

    /**
     * Hooks the target soul for {@link #HOOK_TICKS}. Refused for a target that is not a soul, for
     * missing, dead or removed bodies, a caster hooking itself, bodies in different levels or out
     * of range, and on the client.
     * A new hook on a hooked target replaces the old one (the speed baseline carries over).
     *
     * @param presentation whether the hook is shown (sound and visuals); the rules do not depend on it
     */
    public static boolean start(LivingEntity caster, LivingEntity target, boolean presentation) {
        if (caster == null || target == null || caster == target
                || caster.m_213877_() || target.m_213877_() || !caster.m_6084_() || !target.m_6084_()
                || !SoulStateHandler.isSoulRealmEntity(target)) {
            return false;
        }
        Level level = target.m_9236_();
        if (level == null || level.f_46443_ || caster.m_9236_() != level
                || caster.m_20280_(target) > MAX_RANGE * MAX_RANGE
                || DharmaBodyControlImmunityHandler.isImmune(target, DharmaBodyControlImmunityHandler.ControlKind.SOUL_HOOK, caster)) {
            return false;
        }
        Hook hook = HOOKS.get(target.m_20148_());
        if (hook == null) {
            hook = new Hook();
            HOOKS.put(target.m_20148_(), hook);
        }
        hook.caster = caster;
        hook.target = target;
        hook.until = level.m_46467_() + HOOK_TICKS;
        if (target instanceof Player player) {
            suppressFlyingSpeed(hook, player);
        }
        if (presentation) {
            sendVisual(hook, true);
        }
        sendProgress(hook, 0, HOOK_TICKS);
        return true;
    }

    /** The clients that see the caster draw (or drop) the chain from caster to target. */
    private static void sendVisual(Hook hook, boolean active) {
        if (hook.caster == null || hook.target == null) return;
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> hook.caster),
                new SoulHookVisualPacket(hook.caster.m_19879_(), hook.target.m_19879_(), active));
    }

    /** The casting player's pull bar: ticks done of the total (a total of 0 ends it). */
    private static void sendProgress(Hook hook, int done, int total) {
        if (hook.caster instanceof ServerPlayer player) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SoulHookProgressPacket(done, total));
        }
    }

    /** Whether a soul the player could hook is under the player's crosshair. */
    public static boolean hasTarget(ServerPlayer player) {
        LivingEntity target = TimeStasisHandler.crosshairTarget(player, CAST_RANGE);
        return target != null && SoulStateHandler.isSoulRealmEntity(target);
    }

    /** The player's cast: hooks the soul under the crosshair; false when there is none to hook. */
    public static boolean cast(ServerPlayer player) {
        LivingEntity target = TimeStasisHandler.crosshairTarget(player, CAST_RANGE);
        return target != null && start(player, target, true);
    }

    /** Whether the entity is hooked now (and so may not act). */
    public static boolean isActionLocked(Entity entity) {
        return hasActiveTarget(entity);
    }

    /** Whether a live hook holds the entity as its target. */
    public static boolean hasActiveTarget(Entity entity) {
        if (entity == null) {
            return false;
        }
        Hook hook = HOOKS.get(entity.m_20148_());
        if (hook == null) {
            return false;
        }
        if (!holds(hook)) {
            end(entity.m_20148_(), hook);
            return false;
        }
        return true;
    }

    /** Frees the target from its hook; true when it was hooked. */
    public static boolean clearTargetRuntime(Entity target) {
        if (target == null) {
            return false;
        }
        Hook hook = HOOKS.get(target.m_20148_());
        if (hook == null) {
            return false;
        }
        boolean active = holds(hook);
        end(target.m_20148_(), hook);
        return active;
    }

    /** Drops every hook the entity is part of, as target or as caster. */
    public static void clearEntityRuntime(Entity entity) {
        if (entity == null) {
            return;
        }
        UUID id = entity.m_20148_();
        for (Map.Entry<UUID, Hook> entry : new ArrayList<>(HOOKS.entrySet())) {
            Hook hook = entry.getValue();
            if (entry.getKey().equals(id) || hook.caster != null && hook.caster.m_20148_().equals(id)) {
                end(entry.getKey(), hook);
            }
        }
    }

    /** Each tick a live hook reels its soul in and holds the player's flying speed down. */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.level.f_46443_ || HOOKS.isEmpty()) {
            return;
        }
        for (Map.Entry<UUID, Hook> entry : new ArrayList<>(HOOKS.entrySet())) {
            Hook hook = entry.getValue();
            if (hook.target == null || hook.target.m_9236_() != event.level) {
                continue;
            }
            if (!holds(hook)) {
                end(entry.getKey(), hook);
                continue;
            }
            pull(hook);
            sendProgress(hook, (int) (HOOK_TICKS - (hook.until - event.level.m_46467_())), HOOK_TICKS);
            if (hook.target instanceof Player player) {
                suppressFlyingSpeed(hook, player);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!event.getEntity().m_9236_().f_46443_) {
            clearEntityRuntime(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        clearEntityRuntime(event.getEntity());
    }

    private static boolean holds(Hook hook) {
        LivingEntity caster = hook.caster;
        LivingEntity target = hook.target;
        return caster != null && target != null
                && !caster.m_213877_() && !target.m_213877_() && caster.m_6084_() && target.m_6084_()
                && caster.m_9236_() == target.m_9236_()
                && target.m_9236_().m_46467_() < hook.until
                && caster.m_20280_(target) <= MAX_RANGE * MAX_RANGE;
    }

    private static void pull(Hook hook) {
        Vec3 toCaster = hook.caster.m_20182_().m_82546_(hook.target.m_20182_());
        double distance = toCaster.m_82553_();
        hook.target.f_19864_ = true;
        if (distance <= PULL_STOP_DISTANCE) {
            hook.target.m_20256_(Vec3.f_82478_);
            return;
        }
        hook.target.m_20256_(toCaster.m_82490_(Math.min(PULL_SPEED, distance - PULL_STOP_DISTANCE) / distance));
    }

    /**
     * Writes half the player's flying speed. A speed that differs from the hook's last write was
     * set by someone else: it becomes the new baseline.
     */
    private static void suppressFlyingSpeed(Hook hook, Player player) {
        float current = player.m_150110_().m_35942_();
        if (Float.isNaN(hook.lastWrittenFlyingSpeed) || current != hook.lastWrittenFlyingSpeed) {
            hook.baselineFlyingSpeed = current;
        }
        hook.lastWrittenFlyingSpeed = hook.baselineFlyingSpeed * 0.5F;
        player.m_150110_().m_35943_(hook.lastWrittenFlyingSpeed);
        if (current != hook.lastWrittenFlyingSpeed) player.m_6885_();
    }

    private static void end(UUID targetId, Hook hook) {
        HOOKS.remove(targetId);
        sendVisual(hook, false);
        sendProgress(hook, 0, 0);
        if (hook.target instanceof Player player && !Float.isNaN(hook.lastWrittenFlyingSpeed)
                && player.m_150110_().m_35942_() == hook.lastWrittenFlyingSpeed) {
            player.m_150110_().m_35943_(hook.baselineFlyingSpeed);
            player.m_6885_();
        }
    }
}
