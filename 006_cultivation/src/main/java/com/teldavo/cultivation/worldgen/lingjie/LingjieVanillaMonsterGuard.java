/*
 * Stops monsters from the minecraft namespace from spawning for world-driven reasons in the level
 * whose key equals LingjieContent.WORLD. blocks combines three tests: the level key, the mob
 * category plus namespace, and the spawn reason. Two high-priority Forge handlers apply it: one
 * denies the placement check, the other cancels finalization.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.raid.Raider;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class LingjieVanillaMonsterGuard {
    private LingjieVanillaMonsterGuard() {}

    /**
     * A null reason returns false. EVENT counts as world-driven only for non-raiders, so raid
     * spawns pass. Reasons not listed, for example spawn eggs or commands, are never blocked.
     */
    public static boolean worldDriven(MobSpawnType reason, boolean raider) {
        if (reason == null) return false;
        return switch (reason) {
            case NATURAL, CHUNK_GENERATION, SPAWNER, STRUCTURE, PATROL,
                    REINFORCEMENT, JOCKEY, TRIGGERED -> true;
            case EVENT -> !raider;
            default -> false;
        };
    }

    public static boolean vanillaMonster(EntityType<?> type) {
        return type.m_20674_() == MobCategory.MONSTER
                && "minecraft".equals(EntityType.m_20613_(type).m_135827_());
    }

    public static boolean blocks(ServerLevel level, EntityType<?> type, MobSpawnType reason, boolean raider) {
        return level != null
                && level.m_46472_().equals(LingjieContent.WORLD)
                && vanillaMonster(type)
                && worldDriven(reason, raider);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void placement(MobSpawnEvent.SpawnPlacementCheck event) {
        // EVENT spawns are skipped here because the raider flag is not known at placement and is
        // passed as false, which would otherwise block raiders too; finalizeSpawn handles EVENT
        // with the real flag.
        if (event.getSpawnType() != MobSpawnType.EVENT
                && blocks(event.getLevel().m_6018_(), event.getEntityType(), event.getSpawnType(), false)) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void finalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        Mob mob = event.getEntity();
        // Both the spawn-cancelled flag and the event's own cancel flag are set when the spawn is
        // blocked.
        if (!blocks(event.getLevel().m_6018_(), mob.m_6095_(), event.getSpawnType(), mob instanceof Raider)) return;
        event.setSpawnCancelled(true);
        event.setCanceled(true);
    }
}
