/*
 * Enforces Dongtian rules for beds, sleep, spawn points and respawn. Forge event handlers decide
 * whether sleep is allowed at an island's own climate, and cancel spawn points set on islands the
 * player does not own. The public helpers canUseBed, prepareRespawn and wakeIslands are called
 * from elsewhere. Each check rests on the private island lookup, which turns a block position into
 * a terrain-ready island whose radius contains it.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import com.teldavo.cultivation.registry.ModDimensions;

import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraftforge.event.entity.player.PlayerSetSpawnEvent;
import net.minecraftforge.event.entity.player.SleepingTimeCheckEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the class on the Forge event bus for this mod id, so the annotated static methods
 * receive events.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DongtianSleep {
    private DongtianSleep() {
    }

    /**
     * Looks up the block centre (x + 0.5, z + 0.5). It returns null for a null position, an
     * unfinished island, or a point in the slot but outside the island's radius.
     */
    private static DongtianSavedData.Island island(final ServerPlayer player, final BlockPos pos) {
        if (pos == null) {
            return null;
        }
        final DongtianSavedData data = DongtianSavedData.get(player.f_8924_);
        final DongtianSavedData.Island found = data.at(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5);
        return found != null && found.terrainReady() && DongtianRules.inside(
                found.slot, found.radius, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5)
                ? found : null;
    }

    /**
     * Needs a Dongtian level, a position passing m_46805_, a BedBlock there, a containing island,
     * and admission by that island's owner at the current wall-clock time.
     */
    public static boolean canUseBed(final ServerPlayer player, final BlockPos pos) {
        if (!DongtianRules.isDongtian(player.m_9236_()) || !player.m_9236_().m_46805_(pos)
                || !(player.m_9236_().m_8055_(pos).m_60734_() instanceof BedBlock)) {
            return false;
        }
        final DongtianSavedData.Island island = island(player, pos);
        return island != null && DongtianSavedData.get(player.f_8924_).admitted(island.owner, player.m_20148_(), System.currentTimeMillis());
    }

    /**
     * Runs at LOWEST priority and acts only while the result is still DEFAULT, so a decision
     * another handler made stands.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void sleepingTime(final SleepingTimeCheckEvent event) {
        if (event.getResult() == Event.Result.DEFAULT
                && event.getEntity() instanceof ServerPlayer player
                && DongtianRules.isDongtian(player.m_9236_())) {
            final ServerLevel level = player.m_284548_();
            // Paired with leave in a finally block, so leave runs even if setting the result
            // throws.
            DongtianClimateRuntime.enter(level, event.getSleepingLocation().orElse(player.m_20183_()));
            try {
                // Sleep is denied when m_46461_ is true and allowed otherwise.
                event.setResult(level.m_46461_() ? Event.Result.DENY : Event.Result.ALLOW);
            } finally {
                DongtianClimateRuntime.leave(level);
            }
        }
    }

    @SubscribeEvent
    public static void setSpawn(final PlayerSetSpawnEvent event) {
        // Ignores other dimensions, null positions, forced spawns and non-server players.
        // Otherwise the spawn stands only if it lies on a ready island the player owns; if not,
        // the change is cancelled and the player is sent the sleep.owner_only message.
        if (!ModDimensions.SMALL_DONGTIAN.equals(event.getSpawnLevel())
                || event.getNewSpawn() == null || event.isForced()
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        final DongtianSavedData.Island island = island(player, event.getNewSpawn());
        if (island == null || !island.owner.equals(player.m_20148_())) {
            event.setCanceled(true);
            DongtianService.message(player, "sleep.owner_only");
        }
    }

    /**
     * Owners respawning on their own island keep a return point tied to it;
     * any other Dongtian respawn position is reset.
     */
    public static void prepareRespawn(final ServerPlayer player) {
        if (!ModDimensions.SMALL_DONGTIAN.equals(player.m_8963_()) || player.m_8964_()) {
            return;
        }
        final DongtianSavedData.Island island = island(player, player.m_8961_());
        if (island == null || !island.owner.equals(player.m_20148_())) {
            // Any non-owned or unfinished Dongtian respawn is replaced by Level.f_46428_ with no
            // position.
            player.m_9158_(Level.f_46428_, null, 0, false, false);
            return;
        }
        final DongtianSavedData data = DongtianSavedData.get(player.f_8924_);
        final DongtianSavedData.ReturnPoint back = data.returnPoint(player.m_20148_());
        // A return point already tied to this island needs nothing more.
        if (back != null && back.island().equals(island.owner)) {
            return;
        }
        // An existing point tied elsewhere keeps its coordinates but is re-tied to this island.
        // With no point at all, one is built from the m_220360_ position, centred on the block in
        // x and z, with zero rotation.
        if (back != null) {
            data.rememberReturn(player.m_20148_(), new DongtianSavedData.ReturnPoint(back.dimension(),
                    back.x(), back.y(), back.z(), back.yaw(), back.pitch(), island.owner));
        } else {
            final BlockPos spawn = player.f_8924_.m_129783_().m_220360_();
            data.rememberReturn(player.m_20148_(), new DongtianSavedData.ReturnPoint(
                    Level.f_46428_.m_135782_().toString(), spawn.m_123341_() + 0.5, spawn.m_123342_(),
                    spawn.m_123343_() + 0.5, 0f, 0f, island.owner));
        }
    }

    /**
     * Advances every island with a sleeping player to its next morning and
     * resyncs the climate of players standing on those islands.
     */
    public static void wakeIslands(final ServerLevel level) {
        if (!DongtianRules.isDongtian(level)) {
            return;
        }
        final DongtianSavedData data = DongtianSavedData.get(level.m_7654_());
        // Tracks slots already woken, so an island with several sleepers advances only once.
        final HashSet<Integer> visited = new HashSet<>();
        for (final ServerPlayer player : level.m_6907_()) {
            if (!player.m_5803_()) {
                continue;
            }
            final DongtianSavedData.Island island = island(player,
                    player.m_21257_().orElse(player.m_20183_()));
            if (island != null && visited.add(island.slot)) {
                final DongtianClimate climate = island.climate;
                // Rounds the island's time up to the next multiple of 24000. For example, 30500
                // gives floorDiv 1, so (1 + 1) × 24000 = 48000; exactly 24000 also becomes 48000.
                // anchor is then set to the current game time.
                climate.time = (Math.floorDiv(climate.time(level.m_46467_()), 24_000L) + 1) * 24_000L;
                climate.anchor = level.m_46467_();
                data.m_77762_();
            }
        }
        // Every player standing over a woken island's slot is resynced, sleeping or not. This
        // lookup uses at without a radius check.
        for (final ServerPlayer viewer : level.m_6907_()) {
            final DongtianSavedData.Island island = data.at(viewer.m_20185_(), viewer.m_20189_());
            if (island != null && visited.contains(island.slot)) {
                DongtianClimateRuntime.sync(viewer, island);
            }
        }
    }
}
