/*
 * Keeps, for each server level, an index of the spirit field block positions found in loaded
 * chunks. Chunk loads queue scans of matching sections, the tick handler walks those sections
 * within a per-tick budget and adds the fields it finds, and chunk unloads drop both the positions
 * and any pending scans for that chunk. fields then filters the index by sect labor area.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.SpiritFieldBlock;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Per-level index of loaded spirit field blocks, filled by budgeted chunk section scans. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SectLaborSites {
    /**
     * Insertion-ordered per level, and capped at 16,384 positions by changed.
     */
    private static final Map<ServerLevel,LinkedHashSet<BlockPos>> FIELDS=new IdentityHashMap<>();
    private static final ArrayDeque<Scan> QUEUE=new ArrayDeque<>();
    /**
     * One pending scan of a single chunk section; cursor is the next of the section's 4096
     * positions to check.
     */
    private static final class Scan{final ServerLevel level;final int x,z,section;int cursor;Scan(ServerLevel level,int x,int z,int section){this.level=level;this.x=x;this.z=z;this.section=section;}}

    /**
     * Adding stops at 16,384 entries, but removal always applies.
     */
    public static void changed(ServerLevel level,BlockPos pos,boolean field){LinkedHashSet<BlockPos>set=FIELDS.computeIfAbsent(level,k->new LinkedHashSet<>());if(field){if(set.size()<16_384)set.add(pos.m_7949_());}else set.remove(pos);}
    /**
     * Returns at most 512 positions inside the sect's labor area, in insertion order, and an empty
     * list for a level that was never indexed.
     */
    public static List<BlockPos> fields(ServerLevel level,String sect){LinkedHashSet<BlockPos>set=FIELDS.get(level);if(set==null)return List.of();SectSavedData data=SectSavedData.get(level);return set.stream().filter(pos->data.laborInside(level,sect,pos)).limit(512).toList();}

    /**
     * Queues only sections that pass the spirit field predicate, and stops adding once the queue
     * holds 2048 scans.
     */
    @SubscribeEvent public static void loaded(ChunkEvent.Load event){if(!(event.getLevel()instanceof ServerLevel level)||!(event.getChunk()instanceof LevelChunk chunk))return;for(int section=0;section<chunk.m_151559_();section++)if(chunk.m_183278_(section).m_63002_(state->state.m_60734_()instanceof SpiritFieldBlock)&&QUEUE.size()<2048)QUEUE.add(new Scan(level,chunk.m_7697_().f_45578_,chunk.m_7697_().f_45579_,section));}
    @SubscribeEvent public static void unloaded(ChunkEvent.Unload event){if(event.getLevel()instanceof ServerLevel level){ChunkPos pos=event.getChunk().m_7697_();LinkedHashSet<BlockPos>set=FIELDS.get(level);if(set!=null)set.removeIf(b->b.m_123341_()>>4==pos.f_45578_&&b.m_123343_()>>4==pos.f_45579_);QUEUE.removeIf(scan->scan.level==level&&scan.x==pos.f_45578_&&scan.z==pos.f_45579_);}}
    /**
     * Checks at most 1024 positions per tick across the queue, so a full section takes four ticks
     * when scanned alone. Index i decodes as x=i&15, z=(i>>4)&15, y=i>>8; for example, i=300 gives
     * x=12, z=2, y=1. A scan whose chunk is not loaded is dropped.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event){if(event.phase!=TickEvent.Phase.END)return;int budget=1024;while(budget>0&&!QUEUE.isEmpty()){Scan scan=QUEUE.peek();LevelChunk chunk=scan.level.m_7726_().m_7131_(scan.x,scan.z);if(chunk==null){QUEUE.remove();continue;}LevelChunkSection section=chunk.m_183278_(scan.section);int end=Math.min(4096,scan.cursor+budget);for(int i=scan.cursor;i<end;i++){int x=i&15,z=(i>>4)&15,y=i>>8;if(section.m_62982_(x,y,z).m_60734_()instanceof SpiritFieldBlock)changed(scan.level,new BlockPos(scan.x*16+x,chunk.m_151568_(scan.section)*16+y,scan.z*16+z),true);}budget-=end-scan.cursor;scan.cursor=end;if(end==4096)QUEUE.remove();}}
    @SubscribeEvent public static void stop(ServerStoppedEvent event){FIELDS.clear();QUEUE.clear();}
}
