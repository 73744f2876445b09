/*
 * Carries living targets along the ground for a limited number of server ticks. launch checks the
 * target and direction, stores a Ride under the target's UUID in a shared map and applies the
 * first step at once. onServerTick then counts each ride down and applies another step until its
 * ticks run out or the target no longer qualifies. Level unload and server stop drop the stored
 * rides.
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

import org.jetbrains.annotations.Nullable;

/** Forced carriage only: each target is pushed by a sequence of limited steps, never edited to an endpoint. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class AzureFanGustHandler {
    /**
     * Horizontal speed of each step; launchBlocks is divided by it to get the ride length, e.g. 10
     * blocks gives ceil(10 / 3.2) = 4 ticks.
     */
    public static final double RIDE_SPEED_PER_TICK = 3.2D;
    public static final double RIDE_LIFT = 0.62D;
    /**
     * Any launch beyond 40 * 3.2 = 128 blocks still lasts only 40 ticks.
     */
    public static final int MAX_RIDE_TICKS = 40;
    public static final int MAX_ACTIVE_RIDES = 64;
    /**
     * Keyed by target UUID, so a second launch on the same target replaces its ride rather than
     * adding one.
     */
    private static final Map<UUID, Ride> RIDES = new ConcurrentHashMap<>();

    private AzureFanGustHandler() {}

    /**
     * Returns the ride length in ticks, or 0 when nothing was started; every rejection returns
     * before the map is touched.
     */
    public static int launch(ServerLevel level, @Nullable LivingEntity owner, LivingEntity target, Vec3 direction,
            double launchBlocks) {
        if (level == null || target == null || !target.m_6084_() || target.m_9236_() != level
                || direction == null || !finite(direction) || launchBlocks <= 0.0D) return 0;
        if (DharmaBodyControlImmunityHandler.isImmune(target,
                DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, owner)) return 0;
        if (TimeStasisHandler.isEntityStopped(target)) return 0;
        // Only the horizontal part of direction counts, so a straight-up vector fails the next
        // check.
        Vec3 horizontal = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        if (horizontal.m_82556_() < 1.0e-6D) return 0;
        Vec3 unit = horizontal.m_82541_();
        // Clamped to 1..40: 0.5 blocks still gives one tick, 200 blocks gives 40.
        int ticks = Math.max(1, Math.min(MAX_RIDE_TICKS,
                (int) Math.ceil(launchBlocks / RIDE_SPEED_PER_TICK)));
        // A full map still accepts a target that is already riding, since the put below only
        // replaces its entry.
        if (RIDES.size() >= MAX_ACTIVE_RIDES && !RIDES.containsKey(target.m_20148_())) return 0;
        RIDES.put(target.m_20148_(), new Ride(level.m_46472_(), unit, ticks,
                owner == null ? null : owner.m_20148_()));
        // The first step uses the full lift and moves the target on the launch tick itself.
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
        // Only the END phase is used; an empty map skips the level lookups.
        if (event.phase != TickEvent.Phase.END || RIDES.isEmpty()) return;
        Iterator<Map.Entry<UUID, Ride>> cursor = RIDES.entrySet().iterator();
        while (cursor.hasNext()) {
            Map.Entry<UUID, Ride> entry = cursor.next();
            Ride ride = entry.getValue();
            // Target and owner are looked up in the ride's stored dimension; a missing level or
            // target, a dead or removed target, time stasis or newly gained immunity ends the ride
            // early.
            ServerLevel level = event.getServer().m_129880_(ride.dimension);
            Entity entity = level == null ? null : level.m_8791_(entry.getKey());
            Entity rideOwner = level == null || ride.owner == null ? null : level.m_8791_(ride.owner);
            if (!(entity instanceof LivingEntity living) || !living.m_6084_()
                    || living.m_213877_() || living.m_9236_() != level
                    || TimeStasisHandler.isEntityStopped(living)
                    || DharmaBodyControlImmunityHandler.isImmune(living,
                    DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, rideOwner)) {
                cursor.remove();
                continue;
            }
            // The launch step counts as the first tick, so a ride of n ticks gets n - 1 steps
            // here: with 4, the counts 3, 2 and 1 step and 0 removes.
            ride.remainingTicks--;
            if (ride.remainingTicks <= 0) {
                cursor.remove();
                continue;
            }
            applyRideStep(living, ride.direction, false);
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            RIDES.entrySet().removeIf(entry -> entry.getValue().dimension.equals(level.m_46472_()));
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        RIDES.clear();
    }

    /** Test-only: releases all carriage state. */
    public static void clearForGameTest() {
        RIDES.clear();
    }

    /** Refresh the vanilla physics velocity on every tick; maximum natural lift is hard-capped. */
    private static void applyRideStep(LivingEntity target, Vec3 unit, boolean initial) {
        Vec3 carried = unit.m_82490_(RIDE_SPEED_PER_TICK);
        double naturalLift = initial
                ? RIDE_LIFT
                : Math.max(target.m_20184_().f_82480_, -0.35D) + 0.08D;
        target.m_20334_(carried.f_82479_, Math.min(naturalLift, RIDE_LIFT), carried.f_82481_);
        target.f_19812_ = true;
        target.f_19864_ = true;
        target.f_19789_ = 0.0F;
        if (target instanceof Mob mob) mob.m_21573_().m_26573_();
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    /**
     * Only remainingTicks changes after creation, and only in the tick handler.
     */
    private static final class Ride {
        private final ResourceKey<Level> dimension;
        private final Vec3 direction;
        private int remainingTicks;
        @Nullable private final UUID owner;

        private Ride(ResourceKey<Level> dimension,
                Vec3 direction, int remainingTicks, @Nullable UUID owner) {
            this.dimension = dimension;
            this.direction = direction;
            this.remainingTicks = remainingTicks;
            this.owner = owner;
        }
    }
}
