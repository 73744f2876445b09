package com.teldavo.cultivation.worldgen.lingjie;

import com.teldavo.cultivation.util.ChunkResidency;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Owns the spawn-exclusion and heat rules for 岩浆幽谷: environmental spawns in
 * the biome are denied and entities standing in it are set on fire. Breeding,
 * buckets, dispensers, spawn eggs, commands and conversion remain normal - only
 * the environmental spawner paths are pruned.
 */
public final class LingjieVolcanicRules {
    public static final String PATH = "lingjie_volcanic_badlands";

    /**
     * The biome is sampled at y=80 whatever the position's height, so caves count by their
     * column's biome.
     */
    public static boolean contains(LevelAccessor level, BlockPos pos) {
        if (level instanceof ServerLevel server) {
            // Chunks that are not resident are treated as outside the biome instead of being loaded.
            if (!ChunkResidency.isResident(server, pos)) {
                return false;
            }
        } else if (!level.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
            return false;
        }
        return level.m_204166_(new BlockPos(pos.m_123341_(), 80, pos.m_123343_()))
                .m_203373_(LingjieContent.id(PATH));
    }

    /** External spawn inputs that the 岩浆幽谷 generation preference should suppress. */
    public static boolean environmental(MobSpawnType reason) {
        // A null reason counts as non-environmental. Every type not listed here is treated as
        // environmental.
        return reason != null && reason != MobSpawnType.COMMAND && reason != MobSpawnType.SPAWN_EGG
                && reason != MobSpawnType.DISPENSER && reason != MobSpawnType.BUCKET
                && reason != MobSpawnType.BREEDING && reason != MobSpawnType.CONVERSION;
    }

    /**
     * LOWEST runs after other handlers, so this DENY is the final result.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void position(MobSpawnEvent.PositionCheck event) {
        if (environmental(event.getSpawnType()) && contains(event.getLevel(), event.getEntity().m_20183_())) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        // Both spawn stages are hooked, so a spawn that passes the position check is still
        // cancelled here.
        if (environmental(event.getSpawnType()) && contains(event.getLevel(), event.getEntity().m_20183_())) {
            event.setSpawnCancelled(true);
        }
    }

    @SubscribeEvent
    public static void heat(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_ || !entity.m_9236_().m_46472_().equals(LingjieContent.WORLD) || !entity.m_6084_()) {
            return;
        }
        if (entity.m_5825_()
                || (entity instanceof Player player && (player.m_7500_() || player.m_5833_()))) {
            return;
        }
        // Players are checked every tick, other entities only every 10 ticks.
        if (entity instanceof Player || Math.floorMod(entity.f_19797_ + entity.m_19879_(), 10) == 0) {
            // The value test comes first, so the biome lookup runs only when it passes.
            if (entity.m_20094_() < 40 && contains(entity.m_9236_(), entity.m_20183_())) {
                entity.m_20254_(4);
            }
        }
    }

    private LingjieVolcanicRules() {
    }
}
