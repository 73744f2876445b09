/*
 * Acts only on Forge's finalize-spawn event for NATURAL and CHUNK_GENERATION spawns, comparing the
 * level's dimension key with the mojie key.
 */
package com.teldavo.cultivation.worldgen.mojie;

import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.registry.ModDimensions;

import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Limits natural spawns in the mojie dimension to mowu and keeps mowu out of every other dimension. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MojieSpawnRules {
    @SubscribeEvent
    public static void natural(MobSpawnEvent.FinalizeSpawn e) {
        // Spawns of other types, such as spawners, spawn eggs or commands, are never cancelled
        // here.
        boolean natural = e.getSpawnType() == MobSpawnType.NATURAL
                || e.getSpawnType() == MobSpawnType.CHUNK_GENERATION;
        if (natural && e.getLevel().m_6018_().m_46472_() == ModDimensions.MOJIE
                && !(e.getEntity() instanceof MowuEntity)) e.setSpawnCancelled(true);
        if (natural && e.getLevel().m_6018_().m_46472_() != ModDimensions.MOJIE
                && e.getEntity() instanceof MowuEntity) e.setSpawnCancelled(true);
    }
}
