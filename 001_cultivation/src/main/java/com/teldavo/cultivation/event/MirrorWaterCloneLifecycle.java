/*
 * Keeps the clone bookkeeping held in MirrorWaterCloneHandler and MirrorWaterCloneEffects in step
 * with server-side events. A clone joining a server level is registered as an effect if it is in
 * its active phase, and it always asks for a forced chunk; a clone leaving is unregistered. Each
 * level tick prunes that level's effect set and drops expired knockback-suppression and swap
 * records. Owner logout, dimension change and any living death go through finishOwner with a
 * matching release reason. A level unload finishes the clones tracked for that level, and server
 * shutdown first finishes every owner's clone and then, once stopped, empties all the shared maps.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MirrorWaterCloneLifecycle {
    private MirrorWaterCloneLifecycle() {}

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)
                || !(event.getEntity() instanceof MirrorWaterCloneEntity clone)) {
            return;
        }

        // Only active-phase clones enter the effect set, but the forced chunk below is requested
        // whatever the phase.
        if (clone.isActivePhase()) {
            MirrorWaterCloneHandler.registerEffect(serverLevel, clone, null);
        }
        MirrorWaterCloneEffects.ensureForcedChunk(serverLevel, clone);
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)
                || !(event.getEntity() instanceof MirrorWaterCloneEntity clone)) {
            return;
        }
        MirrorWaterCloneHandler.unregisterEffect(serverLevel, clone);
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Only the START phase of a server level goes on, so pruning runs once per level per tick,
        // before that tick's other work.
        if (event.phase != TickEvent.Phase.START
                || event.level.f_46443_
                || !(event.level instanceof ServerLevel level)) {
            return;
        }

        // computeIfAbsent gives every ticking level a set, even when no clone has joined it yet.
        Set<MirrorWaterCloneEntity> effects = MirrorWaterCloneHandler.ACTIVE_EFFECTS.computeIfAbsent(
                level.m_46472_(),
                ignored -> ConcurrentHashMap.newKeySet()
        );
        // A clone is dropped when m_213877_ is true, when it has left its active phase, or when
        // m_9236_ no longer returns this level.
        effects.removeIf(effect -> effect.m_213877_() || !effect.isActivePhase() || effect.m_9236_() != level);

        long now = level.m_46467_();
        // Stored values are compared against the current tick, so an entry survives through the
        // tick equal to its value: a value of 100 stays while now is 100 and is removed when now
        // reaches 101.
        MirrorWaterCloneHandler.KNOCKBACK_SUPPRESSION_TICK.entrySet()
                .removeIf(entry -> entry.getValue() < now);
        MirrorWaterCloneHandler.SUCCESSFUL_SWAP_TICK.entrySet()
                .removeIf(entry -> entry.getValue() < now);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            MirrorWaterCloneHandler.finishOwner(player, MirrorWaterCloneEntity.ReleaseReason.LOGOUT);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        MirrorWaterCloneHandler.finishOwner(event.getEntity(), MirrorWaterCloneEntity.ReleaseReason.DIMENSION_CHANGE);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity living = event.getEntity();
        MirrorWaterCloneHandler.finishOwner(living, MirrorWaterCloneEntity.ReleaseReason.DEATH);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // The set is taken out of the map first, so the per-tick pruning no longer sees this
        // level; only clones that were in this set are finished here.
        Set<MirrorWaterCloneEntity> effects = MirrorWaterCloneHandler.ACTIVE_EFFECTS.remove(level.m_46472_());
        if (effects == null) {
            return;
        }

        // The loop walks a copy, so it does not depend on the set staying unchanged while each
        // clone is finished and its chunk released.
        for (MirrorWaterCloneEntity clone : new ArrayList<>(effects)) {
            MirrorWaterCloneHandler.finish(clone, MirrorWaterCloneEntity.ReleaseReason.LEVEL_UNLOAD);
            MirrorWaterCloneEffects.releaseForcedChunk(clone);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Goes through every owner's active clone, not one level's set, and works on a copy of the
        // values.
        for (MirrorWaterCloneEntity clone : new ArrayList<>(MirrorWaterCloneHandler.ACTIVE_BY_OWNER.values())) {
            MirrorWaterCloneHandler.finish(clone, MirrorWaterCloneEntity.ReleaseReason.SERVER_STOPPING);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Runs after the stopping pass, so anything left in these maps is discarded rather than
        // finished.
        MirrorWaterCloneHandler.ACTIVE_EFFECTS.clear();
        MirrorWaterCloneHandler.ACTIVE_BY_OWNER.clear();
        MirrorWaterCloneHandler.ACTIVE_OWNERS.clear();
        MirrorWaterCloneHandler.KNOCKBACK_SUPPRESSION_TICK.clear();
        MirrorWaterCloneHandler.SUCCESSFUL_SWAP_TICK.clear();
        MirrorWaterCloneEffects.clearForcedState();
    }
}
