/*
 * Pins a living target to a fixed point on behalf of a cast entity, using leases keyed by the
 * cast's UUID in one static, insertion-ordered map shared by all server levels. acquire creates or
 * replaces a lease and pins at once, and move shifts its point. At each server level's end of
 * tick, invalid leases are dropped and the rest in that level are re-pinned. While a target holds
 * a valid lease, knockback, cancelable teleports and dimension travel are cancelled. The map is
 * emptied when the server stops.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.entity.MoyuanCastEntity;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.entity.ShiyuanArtEntity;
import com.teldavo.cultivation.hantian.HantianLastStand;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DharmaTargetLock {

    /**
     * One pin: the cast holding it, the target, and the world point the target is held at.
     */
    private record Lease(Entity cast, LivingEntity target, Vec3 point) {
    }

    private static final Map<UUID, Lease> LEASES = new LinkedHashMap<>();

    private DharmaTargetLock() {
    }

    public static void acquire(Entity cast, LivingEntity target, Vec3 point) {
        // Client-side calls, dead, warded, last-stand or refusing targets are never locked.
        if (cast.m_9236_().f_46443_ || target == null || !target.m_6084_()
                || SpiritUnbindingHandler.isWarded(target)
                || HantianLastStand.active(target)) return;
        if (ImmortalBodyEffects.refuses(target, cast)) return;
        // A Shiyuan cast does not take over a target that is already locked.
        if (cast instanceof ShiyuanArtEntity && locked(target)) return;
        // An already locked target keeps its existing pin point.
        for (Lease l : LEASES.values())
            if (l.target() == target && valid(l)) {
                point = l.point();
                break;
            }
        Lease lease = new Lease(cast, target, point);
        // Keyed by the cast, so each cast holds at most one lease and a repeated acquire replaces
        // its previous target.
        LEASES.put(cast.m_20148_(), lease);
        pin(lease);
    }

    public static void release(Entity cast) {
        // Leases exist only on the server, so client-side calls are ignored.
        if (!cast.m_9236_().f_46443_) LEASES.remove(cast.m_20148_());
    }

    public static boolean ownedBy(Entity cast) {
        Lease l = LEASES.get(cast.m_20148_());
        return l != null && valid(l);
    }

    public static boolean locked(LivingEntity target) {
        if (target.m_9236_().f_46443_) return false;
        for (Lease l : LEASES.values())
            if (l.target() == target && valid(l)) return true;
        return false;
    }

    /** Drops every lease held on the target. */
    public static boolean clearTarget(LivingEntity target) {
        // Removes leases from every cast, valid or not, and returns whether any were removed.
        return target != null && !target.m_9236_().f_46443_
                && LEASES.values().removeIf(l -> l.target() == target);
    }

    private static boolean valid(Lease l) {
        // The owner must be a living entity that is alive; casts of types owner() does not
        // recognise resolve to null and are never valid.
        return !l.cast().m_213877_() && l.target().m_6084_() && !l.target().m_213877_()
                && l.cast().m_9236_() == l.target().m_9236_()
                && owner(l.cast()) instanceof LivingEntity owner && owner.m_6084_()
                && owner.m_9236_() == l.cast().m_9236_();
    }

    /**
     * Moves the pin point of the cast's lease and re-pins the target. Ignores non-finite points
     * and casts without a valid lease.
     */
    public static void move(Entity cast, Vec3 point) {
        if (point == null || !Double.isFinite(point.f_82479_) || !Double.isFinite(point.f_82480_)
                || !Double.isFinite(point.f_82481_)) return;
        Lease l = LEASES.get(cast.m_20148_());
        if (l == null || !valid(l)) return;
        Lease moved = new Lease(cast, l.target(), point);
        LEASES.put(cast.m_20148_(), moved);
        pin(moved);
    }

    private static Entity owner(Entity cast) {
        return cast instanceof ShiyuanArtEntity abyss ? abyss.owner()
                : cast instanceof NatalSwordEntity sword ? sword.resolveBondOwnerEntity()
                : cast instanceof MoyuanCastEntity ink ? ink.owner() : null;
    }

    /**
     * Resets the target's riding, navigation, motion and fall state each time, then moves it only
     * when its squared distance exceeds 1e-8 (about 1e-4 away), so a target already on the point
     * is not repositioned every tick. Server players are moved through a separate call that keeps
     * their current rotation.
     */
    private static void pin(Lease l) {
        LivingEntity t = l.target();
        Vec3 p = l.point();
        if (t.m_20159_()) t.m_8127_();
        if (t instanceof Mob mob) mob.m_21573_().m_26573_();
        t.m_20256_(Vec3.f_82478_);
        t.f_19789_ = 0F;
        t.f_19812_ = true;
        if (t.m_20182_().m_82557_(p) > 1.0E-8D) {
            if (t instanceof ServerPlayer player)
                player.f_8906_.m_9774_(p.f_82479_, p.f_82480_, p.f_82481_, player.m_146908_(), player.m_146909_());
            else t.m_6021_(p.f_82479_, p.f_82480_, p.f_82481_);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.LevelTickEvent e) {
        // Invalid leases in every level are pruned on each level's tick, but pinning applies only
        // to casts in the level being ticked.
        if (e.phase != TickEvent.Phase.END || !(e.level instanceof ServerLevel)) return;
        LEASES.values().removeIf(l -> !valid(l));
        for (Lease l : LEASES.values())
            if (l.cast().m_9236_() == e.level) pin(l);
    }

    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent e) {
        if (locked(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void teleport(EntityTeleportEvent e) {
        // Only cancelable teleports are stopped; others pass through even for a locked target.
        if (e.isCancelable() && e.getEntity() instanceof LivingEntity living && locked(living))
            e.setCanceled(true);
    }

    @SubscribeEvent
    public static void dimension(EntityTravelToDimensionEvent e) {
        if (e.getEntity() instanceof LivingEntity living && locked(living)) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        // Leases hold entity references, so the static map is emptied once the server stops.
        LEASES.clear();
    }
}
