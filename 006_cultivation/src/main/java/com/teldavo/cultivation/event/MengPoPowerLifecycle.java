/*
 * Tracks every Meng Po power entity on each server level, adding it when it joins and removing it
 * when it leaves. At the end of each level tick it calls tickLoadedFront on each tracked power.
 * Level unload and server stop drop the tracked entries without per-entity leave handling.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.MengPoPowerEntity;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MengPoPowerLifecycle {
    /**
     * Keys and set members are compared by reference, so entities that are equal but distinct, or
     * levels that are equal but distinct, never merge.
     */
    private static final Map<ServerLevel, Set<MengPoPowerEntity>> ACTIVE = new IdentityHashMap<>();

    private MengPoPowerLifecycle() {}

    /**
     * Runs after other join listeners; a canceled join is not delivered by default, so a power
     * whose join is canceled is never tracked.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof MengPoPowerEntity power) {
            ACTIVE.computeIfAbsent(level,
                    key -> Collections.newSetFromMap(new IdentityHashMap<>())).add(power);
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof MengPoPowerEntity power) {
            Set<MengPoPowerEntity> set = ACTIVE.get(level);
            if (set != null) {
                set.remove(power);
                // Empty sets are dropped so tick can skip levels with no powers; join recreates
                // the set when needed.
                if (set.isEmpty()) ACTIVE.remove(level);
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        Set<MengPoPowerEntity> set = ACTIVE.get(level);
        if (set == null) return;
        // Copy first: ticking may add or remove powers.
        for (MengPoPowerEntity power : List.copyOf(set)) {
            // Skips powers no longer in the world, such as one removed earlier in this same loop.
            if (power.isAddedToWorld()) power.tickLoadedFront();
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Discards the level's whole set at once; no leave handling runs for its powers.
        ACTIVE.remove(event.getLevel());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        ACTIVE.clear();
    }
}
