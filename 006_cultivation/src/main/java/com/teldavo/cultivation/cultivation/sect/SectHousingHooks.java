/*
 * Maps each server level and chunk key to the housing censuses that watch that chunk, and forwards
 * block changes and chunk loads and unloads to them. The server tick handler also drives the sect
 * data's housing, garden and mining updates at the end of each tick.
 */
package com.teldavo.cultivation.cultivation.sect;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Routes block changes and chunk loads/unloads to the housing censuses watching those chunks. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SectHousingHooks {
    /**
     * Keyed by level identity; the inner map goes from chunk key to the watching censuses.
     */
    private static final Map<ServerLevel,Map<Long,Set<SectHousing>>> WATCH=new IdentityHashMap<>();
    /**
     * Replaces the housing's whole watch set: it is removed from every chunk, chunks left with no
     * watchers are dropped, then it is added to each given chunk.
     */
    static void watch(ServerLevel level,SectHousing housing,Set<Long> chunks){Map<Long,Set<SectHousing>>map=WATCH.computeIfAbsent(level,ignored->new HashMap<>());for(Set<SectHousing>set:map.values())set.remove(housing);map.entrySet().removeIf(e->e.getValue().isEmpty());for(long key:chunks)map.computeIfAbsent(key,ignored->new HashSet<>()).add(housing);}
    /**
     * Finds the chunk from block coordinates shifted right by 4; changes whose old and new states
     * are room-equivalent are not forwarded.
     */
    public static void changed(ServerLevel level,BlockPos pos,BlockState old,BlockState state){Map<Long,Set<SectHousing>>map=WATCH.get(level);if(map==null)return;Set<SectHousing>set=map.get(ChunkPos.m_45589_(pos.m_123341_()>>4,pos.m_123343_()>>4));if(set==null)return;if(old!=null&&SectHousing.roomEquivalent(level,pos,old,state))return;set.forEach(h->h.changed(pos,state));}
    @SubscribeEvent public static void chunkGone(ChunkEvent.Unload event){if(event.getLevel()instanceof ServerLevel level){Map<Long,Set<SectHousing>>map=WATCH.get(level);if(map==null)return;Set<SectHousing>set=map.get(event.getChunk().m_7697_().m_45588_());if(set!=null)set.forEach(h->h.unloaded(event.getChunk().m_7697_().m_45588_()));}}
    @SubscribeEvent public static void chunkHere(ChunkEvent.Load event){if(event.getLevel()instanceof ServerLevel level){Map<Long,Set<SectHousing>>map=WATCH.get(level);if(map==null)return;long key=event.getChunk().m_7697_().m_45588_();Set<SectHousing>set=map.get(key);if(set!=null)set.forEach(h->h.loaded(key));}}
    /**
     * Runs the four sect-data updates in fixed order, once per tick, at the END phase.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event){if(event.phase==TickEvent.Phase.END){SectSavedData data=SectSavedData.get(event.getServer().m_129783_());data.tickHousing(event.getServer());data.tickLaborGardens(event.getServer());data.tickMiningConstruction(event.getServer());data.tickGardenCare(event.getServer());}}
    /**
     * Clears all watches when the server stops, so no level references survive.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event){WATCH.clear();}
}
