/*
 * Keeps damage amounts and an entity's stored absorption value finite. finite maps positive
 * infinity to Float.MAX_VALUE, and NaN or negative infinity to zero. beforeAbsorption repairs the
 * entity and then clamps the amount. healAbsorption writes zero through m_7911_ when m_6103_
 * returns a non-finite value, then reports the repair to logRepair, which throttles warnings with
 * static state shared by all callers. onEntityJoin applies the same repair when a living entity
 * joins a level whose m_5776_ is false, tagging it "load" or "join".
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FiniteDamageGuard {
    /** Repair warnings are logged at most once per 10 seconds. */
    private static final long REPAIR_LOG_INTERVAL_NANOS = 10_000_000_000L;
    /**
     * Throttle state for logRepair, changed only under its synchronized lock: whether any warning
     * has been written, when the last one was, and how many repairs were skipped since.
     */
    private static boolean repairLogged;
    private static long lastRepairLogNanos;
    private static int unloggedRepairs;

    private FiniteDamageGuard() {
    }

    public static float finite(float amount) {
        // Positive infinity becomes the largest finite float instead of zero, so an unbounded hit
        // still counts as huge; finite(+Inf) gives 3.4028235E38.
        if (amount == Float.POSITIVE_INFINITY) {
            return Float.MAX_VALUE;
        }
        return Float.isNaN(amount) || amount == Float.NEGATIVE_INFINITY ? 0.0F : amount;
    }

    public static float beforeAbsorption(LivingEntity entity, float amount, String seam) {
        healAbsorption(entity, seam);
        return finite(amount);
    }

    /**
     * Resets a non-finite absorption amount to zero and returns whether a repair was made.
     */
    public static boolean healAbsorption(LivingEntity entity, String seam) {
        if (entity == null) {
            return false;
        }
        float absorption = entity.m_6103_();
        if (Float.isFinite(absorption)) {
            return false;
        }
        entity.m_7911_(0.0F);
        logRepair(entity, absorption, seam);
        return true;
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof LivingEntity living) {
            healAbsorption(living, event.loadedFromDisk() ? "load" : "join");
        }
    }

    private static synchronized void logRepair(LivingEntity entity, float absorption, String seam) {
        long now = System.nanoTime();
        // A repair 3 s after a logged warning is only counted; the first repair at least 10 s
        // later logs and reports that count.
        if (repairLogged && now - lastRepairLogNanos < REPAIR_LOG_INTERVAL_NANOS) {
            unloggedRepairs++;
            return;
        }
        int earlier = unloggedRepairs;
        unloggedRepairs = 0;
        repairLogged = true;
        lastRepairLogNanos = now;
        TeldavoCultivationMod.LOGGER.warn(
                "[FiniteDamageGuard] repaired non-finite absorption {} on {} {} at {}{}",
                absorption, EntityType.m_20613_(entity.m_6095_()), entity.m_20148_(), seam,
                earlier > 0 ? " (" + earlier + " earlier repairs not logged)" : "");
    }
}
