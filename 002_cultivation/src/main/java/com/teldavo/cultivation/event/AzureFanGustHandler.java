/*
 * Carries living entities horizontally for a limited number of server ticks. launch checks the
 * target and immunity, turns a distance into a tick count and records a Ride in the shared RIDES
 * map. It also applies the first velocity step at once. On each server tick end, every ride is
 * re-validated, counted down and given another step; it is dropped when the entity is gone,
 * stopped, immune or out of ticks. Level unload, server stop and game tests clear the map.
 */
package com.teldavo.cultivation.event;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class AzureFanGustHandler {
    public static final double RIDE_SPEED_PER_TICK = 3.2D;
    public static final double RIDE_LIFT = 0.62D;
    public static final int MAX_RIDE_TICKS = 40;
    public static final int MAX_ACTIVE_RIDES = 64;
    /**
     * Keyed by entity UUID, so one entity has at most one ride; the stored dimension key lets the
     * tick find the entity again.
     */
    private static final Map<UUID, Ride> RIDES = new ConcurrentHashMap<>();

    private AzureFanGustHandler() {
    }

    /**
     * Returns the number of ride ticks granted, or 0 when nothing was launched.
     */
    public static int launch(ServerLevel level, LivingEntity target, Vec3 direction, double launchBlocks) {
        if (level == null || target == null || !target.m_6084_() || target.m_9236_() != level
                || direction == null || !finite(direction) || launchBlocks <= 0.0D) {
            return 0;
        }
        if (DharmaBodyControlImmunityHandler.isImmune(
                target,
                DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)
                || TimeStasisHandler.isEntityStopped(target)) {
            return 0;
        }
        // Only the horizontal part of direction is kept, and lift comes from applyRideStep; a
        // straight up or down direction gives 0.
        Vec3 horizontal = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        if (horizontal.m_82556_() < 1.0E-6D) {
            return 0;
        }
        Vec3 unit = horizontal.m_82541_();
        // Ticks round up and are capped: 10 blocks gives ceil(10/3.2) = 4, and 200 blocks gives
        // 63, capped at MAX_RIDE_TICKS (40).
        int ticks = Math.max(1, Math.min(MAX_RIDE_TICKS,
                (int) Math.ceil(launchBlocks / RIDE_SPEED_PER_TICK)));
        // At the cap, new targets are refused, but an entity already riding may be relaunched,
        // since put replaces its ride and restarts the countdown.
        if (RIDES.size() >= MAX_ACTIVE_RIDES && !RIDES.containsKey(target.m_20148_())) {
            return 0;
        }
        RIDES.put(target.m_20148_(), new Ride(level.m_46472_(), unit, ticks));
        // The launch tick moves the entity at once, so the tick handler only adds the remaining
        // steps.
        applyRideStep(target, unit, true);
        return ticks;
    }

    public static boolean isRiding(Entity entity) {
        return entity != null && RIDES.containsKey(entity.m_20148_());
    }

    public static int remainingRideTicks(Entity entity) {
        Ride ride = entity == null ? null : RIDES.get(entity.m_20148_());
        return ride == null ? 0 : ride.remainingTicks;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || RIDES.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Ride>> rides = RIDES.entrySet().iterator();
        while (rides.hasNext()) {
            Map.Entry<UUID, Ride> entry = rides.next();
            Ride ride = entry.getValue();
            ServerLevel level = event.getServer().m_129880_(ride.dimension);
            Entity entity = level == null ? null : level.m_8791_(entry.getKey());
            // The ride ends when the entity is missing, dead, m_213877_, in another level, stopped
            // or immune.
            if (!(entity instanceof LivingEntity target)
                    || !target.m_6084_() || target.m_213877_() || target.m_9236_() != level
                    || TimeStasisHandler.isEntityStopped(target)
                    || DharmaBodyControlImmunityHandler.isImmune(
                    target,
                    DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)) {
                rides.remove();
                continue;
            }
            // With 4 ticks, the countdown reaches 3, 2 and 1 with a step each, then 0 with
            // removal: four steps in all, counting the launch.
            if (--ride.remainingTicks <= 0) {
                rides.remove();
                continue;
            }
            applyRideStep(target, ride.direction, false);
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Only rides recorded in the unloading level's dimension are dropped.
            RIDES.entrySet().removeIf(entry -> entry.getValue().dimension.equals(level.m_46472_()));
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        RIDES.clear();
    }

    public static void clearForGameTest() {
        RIDES.clear();
    }

    private static void applyRideStep(LivingEntity target, Vec3 unit, boolean initial) {
        Vec3 carried = unit.m_82490_(RIDE_SPEED_PER_TICK);
        // Later steps keep part of the entity's own vertical speed: falling at -1.0 is floored to
        // -0.35 and raised by 0.08 to -0.27. Any lift is capped at RIDE_LIFT.
        double lift = initial ? RIDE_LIFT : Math.max(target.m_20184_().f_82480_, -0.35D) + 0.08D;
        target.m_20334_(carried.f_82479_, Math.min(lift, RIDE_LIFT), carried.f_82481_);
        target.f_19812_ = true;
        target.f_19864_ = true;
        target.f_19789_ = 0.0F;
        if (target instanceof Mob mob) {
            // Mobs also get m_26573_ called on their m_21573_() each step.
            mob.m_21573_().m_26573_();
        }
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    private static final class Ride {
        private final ResourceKey<Level> dimension;
        private final Vec3 direction;
        private int remainingTicks;

        private Ride(ResourceKey<Level> dimension, Vec3 direction, int remainingTicks) {
            this.dimension = dimension;
            this.direction = direction;
            this.remainingTicks = remainingTicks;
        }
    }
}
