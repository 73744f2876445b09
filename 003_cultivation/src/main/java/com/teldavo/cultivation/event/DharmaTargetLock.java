/*
 * Holds living targets in place for as long as a sword cast keeps a lease on them. Leases are
 * stored by cast UUID. acquire records a lease and pins the target at once. At the end of every
 * server level tick, invalid leases are dropped and the remaining targets in that level are pinned
 * again. Knockback, cancelable teleports and dimension travel are cancelled for locked targets,
 * and all leases are dropped when the server stops. Calls made on the client side change nothing.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.NatalSwordEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Pins targets locked by a sword cast in place, with zero motion. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DharmaTargetLock {
    /**
     * Keyed by the cast's UUID, so a new acquire from the same cast replaces its earlier lease.
     */
    private record Lease(NatalSwordEntity cast, LivingEntity target, Vec3 point) {}

    /**
     * Insertion order makes the oldest valid lease on a target decide the point later leases
     * reuse.
     */
    private static final Map<UUID, Lease> LEASES = new LinkedHashMap<>();

    private DharmaTargetLock() {}

    public static void acquire(NatalSwordEntity cast, LivingEntity target, Vec3 point) {
        if (cast.m_9236_().f_46443_ || target == null || !target.m_6084_()
                || SpiritUnbindingHandler.isWarded(target)) return;
        // If the target is already held by a valid lease, its existing point is reused so that
        // several casts do not pull it to different spots.
        for (Lease l : LEASES.values()) {
            if (l.target() == target && valid(l)) { point = l.point(); break; }
        }
        Lease lease = new Lease(cast, target, point);
        LEASES.put(cast.m_20148_(), lease);
        pin(lease);
    }

    public static void release(NatalSwordEntity cast) {
        if (!cast.m_9236_().f_46443_) LEASES.remove(cast.m_20148_());
    }

    public static boolean locked(LivingEntity target) {
        if (target.m_9236_().f_46443_) return false;
        for (Lease l : LEASES.values()) {
            if (l.target() == target && valid(l)) return true;
        }
        return false;
    }

    /** Immediately removes every lease aimed at {@code target}. */
    public static boolean clearTarget(LivingEntity target) {
        return target != null && !target.m_9236_().f_46443_
                && LEASES.values().removeIf(l -> l.target() == target);
    }

    /**
     * A lease holds only while the cast is present, the target is alive and in the cast's level,
     * and the bond owner is a living entity that is alive in that same level.
     */
    private static boolean valid(Lease l) {
        return !l.cast().m_213877_() && l.target().m_6084_()
                && !l.target().m_213877_()
                && l.cast().m_9236_() == l.target().m_9236_()
                && l.cast().resolveBondOwnerEntity() instanceof LivingEntity owner
                && owner.m_6084_() && owner.m_9236_() == l.cast().m_9236_();
    }

    /**
     * Dismounts the target, stops a mob's navigation, and clears motion and fall state. It moves
     * the target only if it has drifted more than 1.0E-4 blocks (squared 1.0E-8); players are
     * moved through their connection.
     */
    private static void pin(Lease l) {
        LivingEntity t = l.target();
        Vec3 p = l.point();
        if (t.m_20159_()) t.m_8127_();
        if (t instanceof Mob mob) mob.m_21573_().m_26573_();
        t.m_20256_(Vec3.f_82478_);
        t.f_19789_ = 0.0F;
        t.f_19812_ = true;
        if (t.m_20182_().m_82557_(p) > 1.0E-8) {
            if (t instanceof ServerPlayer player) {
                player.f_8906_.m_9774_(p.f_82479_, p.f_82480_, p.f_82481_,
                        player.m_146908_(), player.m_146909_());
            } else {
                t.m_6021_(p.f_82479_, p.f_82480_, p.f_82481_);
            }
        }
    }

    /**
     * LOWEST priority at the END phase lets the pin override movement made earlier in the tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.LevelTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.level instanceof ServerLevel)) return;
        // Pruning first means pin only ever runs on valid leases.
        LEASES.values().removeIf(l -> !valid(l));
        for (Lease l : LEASES.values()) if (l.cast().m_9236_() == e.level) pin(l);
    }

    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent e) {
        if (locked(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void teleport(EntityTeleportEvent e) {
        // Some teleport events cannot be cancelled, so cancelling is tried only when allowed.
        if (e.isCancelable() && e.getEntity() instanceof LivingEntity living && locked(living)) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void dimension(EntityTravelToDimensionEvent e) {
        if (e.getEntity() instanceof LivingEntity living && locked(living)) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        // The map is static, so without this it would keep entity references after the server
        // stops.
        LEASES.clear();
    }
}
