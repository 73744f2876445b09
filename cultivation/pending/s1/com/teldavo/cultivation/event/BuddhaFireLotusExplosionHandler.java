package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Buddha fire lotus bursts in stages: each pending burst waits for its tick and then goes
 * off at its point. Pending bursts can be dropped for an area, so one that was scheduled before
 * a place was reset never reshapes it afterwards.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class BuddhaFireLotusExplosionHandler {
    private BuddhaFireLotusExplosionHandler() {}

    private record Burst(ResourceKey<Level> dimension, Vec3 center, float power, long dueTick) {}

    private static final List<Burst> PENDING = new ArrayList<>();

    public static synchronized void schedule(ServerLevel level, Vec3 center, float power, int delayTicks) {
        PENDING.add(new Burst(level.m_46472_(), center, power, level.m_46467_() + Math.max(0, delayTicks)));
    }

    /** Drops every pending burst within radius of center in this level; returns how many. */
    public static synchronized int clearRuntimeInArea(ServerLevel level, Vec3 center, double radius) {
        int before = PENDING.size();
        PENDING.removeIf(b -> b.dimension().equals(level.m_46472_()) && b.center().m_82557_(center) <= radius * radius);
        return before - PENDING.size();
    }

    public static synchronized int pendingCount() {
        return PENDING.size();
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        List<Burst> due = new ArrayList<>();
        synchronized (BuddhaFireLotusExplosionHandler.class) {
            PENDING.removeIf(b -> {
                boolean ready = b.dimension().equals(level.m_46472_()) && b.dueTick() <= level.m_46467_();
                if (ready) due.add(b);
                return ready;
            });
        }
        for (Burst b : due) {
            level.m_255391_(null, b.center().f_82479_, b.center().f_82480_, b.center().f_82481_, b.power(),
                    Level.ExplosionInteraction.NONE);
        }
    }
}
