/*
 * Builds the terrain for dongtian islands a little at a time on each server tick. Islands wait in
 * a FIFO queue from request. At most two become jobs at once, and tick serves the oldest job and
 * then moves it to the back so the jobs take turns. A job with a decoration version first plans
 * its garden on a two-thread pool and stores the result back into the island. It then fills chunks
 * from the centre outward, either from prebuilt per-chunk plans or cell by cell under time and
 * write budgets, while chunk tickets keep each chunk and its neighbours loaded. Fluid positions
 * are handled last, one chunk at a time, and then the island is completed.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.util.ModThreads;
import com.teldavo.cultivation.worldgen.CultivationChestLoot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.material.FluidState;

public final class DongtianPreparation {
    /**
     * All jobs share this one ticket type, but each job keys its tickets with its own random UUID,
     * so releasing them removes only that job's tickets.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_("teldavo_dongtian_build", UUID::compareTo, 100);
    /**
     * Insertion order is the turn order: tick reinserts the job it serves, which moves that job to
     * the end.
     */
    private static final LinkedHashMap<UUID,Job> JOBS = new LinkedHashMap<>();
    /**
     * Holds islands waiting to become jobs, keyed by owner. Once MAX_WAITING entries are held,
     * request drops new islands without any signal.
     */
    private static final LinkedHashMap<UUID,DongtianSavedData.Island> WAITING = new LinkedHashMap<>();
    private static final int MAX_ACTIVE = 2;
    private static final int MAX_WAITING = 256;
    /**
     * Counts units of work: finished chunk plans, harvested chunks, slices that moved the cursor,
     * fluid positions and completions. Only clear resets it.
     */
    private static long progress;
    private static final ExecutorService PLANNER =
            Executors.newFixedThreadPool(2, ModThreads.factory("Teldavo-Dongtian-Gardens"));
    /**
     * This flag is true only while blocks are being placed, and the finally blocks reset it even
     * when placement throws.
     */
    private static boolean writing;
    private record GardenBuild(DongtianGardens.Plan plan,Map<Long,BlockState> blocks,
            int[] halfHeights,List<Integer> lifts,Map<Integer,List<BlockPos>> fluids,
            Map<Long,Long> loot,List<DongtianChunkPlan> fast){}
    private static GardenBuild build(DongtianGardens.Plan plan,Map<Long,BlockState> blocks,
            int[] heights,List<Integer> lifts){
        return build(plan,blocks,heights,lifts,Map.of());
    }
    private static GardenBuild build(DongtianGardens.Plan plan,Map<Long,BlockState> blocks,
            int[] heights,List<Integer> lifts,Map<Long,Long> loot){
        // Groups fluid positions by their logical chunk index, with z as the row and x as the
        // column. Example: local x=5, z=-20 gives (108>>4)*16 + (133>>4) = 96 + 8 = 104.
        TreeMap<Integer,List<BlockPos>> fluids=new TreeMap<>();
        for(Map.Entry<Long,BlockState> entry:blocks.entrySet())
            if(!entry.getValue().m_60819_().m_76178_()){
                BlockPos p=BlockPos.m_122022_(entry.getKey());
                fluids.computeIfAbsent((p.m_123343_()+128>>4)*16+(p.m_123341_()+128>>4),
                        ignored->new ArrayList<>()).add(p);
            }
        // TreeMap keys are kept in ascending order, so fluidChunks is later walked in index order.
        fluids.replaceAll((chunk,list)->List.copyOf(list));
        return new GardenBuild(plan,blocks,heights,lifts,Collections.unmodifiableMap(fluids),loot,List.of());
    }
    /**
     * Holds one island's progress. index points into chunks, and cursor counts cells in the chunk
     * being built on the slow path. age counts ticks spent waiting on the warm chunk, while
     * fluidIndex and fluidCursor track the fluid pass. pipeline maps ticketed chunks to their wait
     * counts, and lighting holds placements that are still in flight.
     */
    private static final class Job {final DongtianSavedData.Island island;final UUID ticket=UUID.randomUUID();
        final List<Integer> chunks=new ArrayList<>();int index,cursor,age,fluidIndex,fluidCursor;ChunkPos warm;
        CompletableFuture<GardenBuild> future;GardenBuild garden;Map<Integer,List<BlockPos>> fluids=Map.of();List<Integer> fluidChunks=List.of();
        final Map<ChunkPos,Integer> pipeline=new LinkedHashMap<>();
        final Map<Integer,CompletableFuture<ChunkAccess>> lighting=new LinkedHashMap<>();
        /**
         * Only jobs with this exact version combination carry per-chunk plans in garden.fast.
         */
        boolean fast(){return island.decorationVersion==3&&island.terrainVersion==2&&island.legacyRadius==0;}
        /**
         * Gives the number of y levels written per column, starting at y=8. Version 2 or above
         * gives 114 levels (y 8 to 121), version 1 gives 109 and version 0 gives 97.
         */
        int height(){return(island.decorationVersion>=2?121:island.decorationVersion==1?116:104)-8+1;}
        Job(DongtianSavedData.Island island){this.island=island;for(int i=0;i<DongtianRules.TERRAIN_CHUNKS;i++)
            if(!island.terrainChunks.get(i))chunks.add(i);
            // Orders unfinished chunks by Chebyshev distance from logical chunk (7,7). Index 119
            // comes first at distance 0, and index 0 sorts at distance 7.
            chunks.sort(Comparator.comparingInt(i->Math.max(Math.abs(i%16-7),Math.abs(i/16-7))));}}
    public static boolean isWriting(){return writing;}
    private DongtianPreparation(){}
    /**
     * Ignores islands that are already ready, already active, already queued, or that arrive when
     * the queue is full.
     */
    public static void request(DongtianSavedData.Island island){if(!island.terrainReady()&&!JOBS.containsKey(island.owner)&&!WAITING.containsKey(island.owner)&&WAITING.size()<MAX_WAITING)WAITING.put(island.owner,island);}
    public static int activeJobs(){return JOBS.size();} public static int queuedJobs(){return WAITING.size();}public static long progress(){return progress;}public static boolean ready(ServerLevel level,ChunkPos c){
        // A chunk counts as ready only when it and all eight of its neighbours return non-null
        // from the chunk source.
        for(int x=c.f_45578_-1;x<=c.f_45578_+1;x++)for(int z=c.f_45579_-1;z<=c.f_45579_+1;z++)if(level.m_7726_().m_7131_(x,z)==null)return false;return true;
    }
    public static void tickets(ServerLevel level,ChunkPos c,UUID id,boolean add){
        for(int x=c.f_45578_-1;x<=c.f_45578_+1;x++)for(int z=c.f_45579_-1;z<=c.f_45579_+1;z++)
            if(add)level.m_7726_().m_8387_(TICKET,new ChunkPos(x,z),0,id);else level.m_7726_().m_8438_(TICKET,new ChunkPos(x,z),0,id);
    }
    /**
     * Maps logical index 0 to 255 onto a 16×16 grid of chunks whose (8,8) cell holds the slot
     * centre. Index 0 is (cx-8, cz-8) and index 255 is (cx+7, cz+7).
     */
    private static ChunkPos chunk(Job j,int index){BlockPos c=DongtianRules.center(j.island.slot);return new ChunkPos((c.m_123341_()>>4)-8+index%16,
        (c.m_123343_()>>4)-8+index/16);}
    private static void releasePipeline(ServerLevel level,Job j){for(ChunkPos c:j.pipeline.keySet())level.m_7726_().m_8438_(TICKET,c,0,j.ticket);j.pipeline.clear();}
    /**
     * Tickets the 3×3 area around each of the next 12 chunks and releases pipeline chunks that are
     * no longer needed. If a chunk is still unloaded after being ticketed more than 600 times, the
     * job is dropped and false is returned.
     */
    private static boolean warmPipeline(ServerLevel level,Job j){
        Set<ChunkPos> needed=new LinkedHashSet<>();
        for(int index=j.index;index<Math.min(j.index+12,j.chunks.size());index++){ChunkPos c=chunk(j,j.chunks.get(index));
            for(int dx=-1;dx<=1;dx++)for(int dz=-1;dz<=1;dz++)needed.add(new ChunkPos(c.f_45578_+dx,c.f_45579_+dz));}
        for(Iterator<ChunkPos> iterator=j.pipeline.keySet().iterator();iterator.hasNext();){ChunkPos c=iterator.next();
            if(!needed.contains(c)){level.m_7726_().m_8438_(TICKET,c,0,j.ticket);iterator.remove();}}
        for(ChunkPos c:needed){int age=j.pipeline.getOrDefault(c,0)+1;j.pipeline.put(c,age);
            level.m_7726_().m_8387_(TICKET,c,0,j.ticket);
            if(age>600&&level.m_7726_().m_7131_(c.f_45578_,c.f_45579_)==null){releasePipeline(level,j);JOBS.remove(j.island.owner);return false;}}
        return true;
    }
    private static void fastSlice(ServerLevel level,DongtianSavedData data,Job j){
        // Harvests placements that have finished. join rethrows a failed placement into tick's
        // catch, and only a finished chunk is marked done and published.
        for(Iterator<Map.Entry<Integer,CompletableFuture<ChunkAccess>>> iterator=j.lighting.entrySet().iterator();iterator.hasNext();){
            var completed=iterator.next();if(!completed.getValue().isDone())continue;
            completed.getValue().join();data.terrainChunk(j.island,completed.getKey());
            DongtianChunkPlan.publish(level,chunk(j,completed.getKey()));iterator.remove();progress++;}
        while(j.index<j.chunks.size()&&j.island.terrainChunks.get(j.chunks.get(j.index)))j.index++;
        if(!warmPipeline(level,j))return;
        // The 12 ms deadline is checked after each placement, so every slice starts at least one
        // placement.
        long deadline=System.nanoTime()+12_000_000L;writing=true;
        try{
            for(int index=j.index;index<Math.min(j.index+12,j.chunks.size());index++){
                int logical=j.chunks.get(index);ChunkPos pos=chunk(j,logical);
                // Skips chunks that are done, still in flight, or whose neighbourhood is not
                // loaded.
                if(j.island.terrainChunks.get(logical)||j.lighting.containsKey(logical)||!ready(level,pos))continue;
                j.lighting.put(logical,j.garden.fast.get(logical).place(level,level.m_7726_().m_7131_(pos.f_45578_,pos.f_45579_)));
                progress++;if(System.nanoTime()>=deadline)return;
            }
        }finally{writing=false;}
    }
    public static void tick(MinecraftServer server){
        ServerLevel level=server.m_129880_(ModDimensions.SMALL_DONGTIAN);if(level==null)return;
        // Islands that became ready while they waited are dropped here instead of becoming jobs.
        while(JOBS.size()<MAX_ACTIVE&&!WAITING.isEmpty()){
            var it=WAITING.values().iterator();var island=it.next();it.remove();
            if(!island.terrainReady())JOBS.put(island.owner,new Job(island));
        }
        if(JOBS.isEmpty())return;
        // Removing and reinserting the job moves it to the end of JOBS, so two jobs alternate
        // between ticks.
        Job j=JOBS.values().iterator().next();JOBS.remove(j.island.owner);JOBS.put(j.island.owner,j);
        DongtianSavedData data=DongtianSavedData.get(server);
        // Fast jobs keep their pipeline warm even while the garden is still being planned.
        if(j.fast()&&j.index<j.chunks.size()&&!warmPipeline(level,j))return;
        if(j.island.decorationVersion>0&&j.garden==null){
            if(j.future==null){
                // The seed is drawn only once, then persisted so that replanning gives the same
                // result.
                if(!j.island.decorationPlanned){j.island.decorationSeed=DongtianGardens.seed(j.island.owner,server.m_129783_().m_7328_());data.m_77762_();}
                // Values are copied into locals so the async task never reads the job or the
                // island.
                long seed=j.island.decorationSeed;DongtianGardens.Plan saved=j.island.decorationPlanned?j.island.gardenPlan:null;
                int version=j.island.decorationVersion;List<Integer> savedLifts=j.island.terraceLifts;boolean fast=j.fast();
                j.future=CompletableFuture.supplyAsync(()->{DongtianGardens.Plan plan=saved==null?DongtianGardens.plan(seed):saved;
                    // Version 1 has no height map or lifts, so the slow path uses only base
                    // terrain plus overlays.
                    if(version==1)return build(plan,DongtianGardens.compile(plan),null,List.of());
                    List<Integer> lifts=saved==null?DongtianLandscape.lifts(plan,seed):savedLifts;
                    // Fast jobs also precompile per-chunk plans, and other version-3 jobs leave
                    // fast empty.
                    if(version==3){var result=DongtianHabitat.compile(plan,lifts,seed);GardenBuild built=build(plan,result.blocks(),result.heights(),result.lifts(),result.loot());return fast?new GardenBuild(built.plan,built.blocks,built.halfHeights,built.lifts,built.fluids,built.loot,DongtianChunkPlan.compile(built.halfHeights,built.blocks,built.loot)):built;}
                    var result=DongtianLandscape.compile(plan,lifts,seed);return build(plan,result.blocks(),result.halfHeights(),result.lifts());},PLANNER);
                return;
            }
            if(!j.future.isDone())return;
            // join wraps a planning failure in a RuntimeException, and the job is then dropped and
            // is not requeued.
            try{j.garden=j.future.join();}catch(RuntimeException failed){releasePipeline(level,j);JOBS.remove(j.island.owner);
                TeldavoCultivationMod.LOGGER.error("Dongtian garden planning failed for {}",j.island.owner,failed);return;}
            // Saving the plan and lifts on the island lets a later job skip planning.
            j.island.gardenPlan=j.garden.plan;j.island.terraceLifts=j.garden.lifts;j.island.decorationPlanned=true;data.m_77762_();progress++;j.fluids=j.garden.fluids;j.fluidChunks=List.copyOf(j.fluids.keySet());return;
        }
        if(j.index>=j.chunks.size()){
            releasePipeline(level,j);
            // Runs once all terrain chunks are done, handling one fluid chunk per tick. It works
            // out the same chunk as chunk() does.
            if(j.fluidIndex<j.fluidChunks.size()){int logical=j.fluidChunks.get(j.fluidIndex);BlockPos center=DongtianRules.center(j.island.slot);ChunkPos pos=new ChunkPos((center.m_123341_()>>4)-8+logical%16,(center.m_123343_()>>4)-8+logical/16);
                // A fluid chunk that stays unloaded for more than 600 ticks ends the job without
                // calling complete.
                if(j.warm==null){j.warm=pos;j.age=0;}tickets(level,pos,j.ticket,true);if(++j.age>600){tickets(level,pos,j.ticket,false);JOBS.remove(j.island.owner);return;}
                if(!ready(level,pos))return;List<BlockPos> positions=j.fluids.get(logical);int budget=256;long deadline=System.nanoTime()+4_000_000L;
                // Local positions are offset by the centre's x and z only, so y is already
                // absolute. Each position that still holds fluid is passed to the level with that
                // fluid's type and a delay of 5.
                while(j.fluidCursor<positions.size()&&budget-->0){BlockPos local=positions.get(j.fluidCursor++);progress++;BlockPos p=local.m_7918_(center.m_123341_(),0,center.m_123343_());FluidState fluid=level.m_6425_(p);if(!fluid.m_76178_())level.m_186469_(p,fluid.m_76152_(),5);if(System.nanoTime()>deadline)break;}
                if(j.fluidCursor==positions.size()){tickets(level,pos,j.ticket,false);j.warm=null;j.fluidCursor=0;j.fluidIndex++;}
                return;
            }
            // Completion happens only after every terrain chunk and every fluid chunk is done.
            data.complete(j.island,j.island.desiredRadius);JOBS.remove(j.island.owner);progress++;return;
        }
        if(j.fast()){
            try{fastSlice(level,data,j);}catch(RuntimeException failed){releasePipeline(level,j);JOBS.remove(j.island.owner);
                TeldavoCultivationMod.LOGGER.error("Dongtian chunk preparation failed for {}",j.island.owner,failed);return;}
            return;
        }
        // The slow path builds one chunk per call, with the cursor carried across ticks.
        int logical=j.chunks.get(j.index);BlockPos center=DongtianRules.center(j.island.slot);ChunkPos pos=new ChunkPos(
                (center.m_123341_()>>4)-8+logical%16,(center.m_123343_()>>4)-8+logical/16);
        if(j.warm==null){j.warm=pos;j.age=0;tickets(level,pos,j.ticket,true);}
        // The ticket is renewed every tick, and the job is given up after 600 ticks without the
        // area loading.
        j.age++;tickets(level,pos,j.ticket,true);if(j.age>600){tickets(level,pos,j.ticket,false);JOBS.remove(j.island.owner);return;}
        if(!ready(level,pos))return;
        // Each call is limited to 4 ms, 8192 visited cells and 2048 attempted writes. A chunk has
        // 256 columns times height() cells, for example 256 × 114 = 29184.
        long deadline=System.nanoTime()+4_000_000L;int cells=8_192,writes=2_048;int total=DongtianRules.TERRAIN_CHUNKS*j.height(),startCursor=j.cursor;writing=true;
        // the time budget is only checked every 32 cells
        try{ do{if(j.cursor>=total||cells--<=0||writes<=0)break;int localX=j.cursor/j.height(),y=8+j.cursor%j.height();j.cursor++;
            // Columns inside the island's legacy radius are never written.
            int x=pos.m_45604_()+localX%16,z=pos.m_45605_()+localX/16;if(DongtianRules.inside(j.island.slot,j.island.legacyRadius,x+0.5,z+0.5))continue;
            BlockState state=j.island.terrainVersion==1?DongtianLegacyTerrain.state(x-center.m_123341_(),y,z-center.m_123343_()):DongtianTerrain.state(x-center.m_123341_(),y,z-center.m_123343_());
            // When a height map exists it replaces the base terrain, and the garden overlay then
            // takes priority over both.
            if(j.garden!=null&&j.garden.halfHeights!=null)state=j.island.decorationVersion==3?DongtianHabitat.terrain(j.garden.halfHeights,x-center.m_123341_(),y,z-center.m_123343_()):DongtianLandscape.terrain(j.garden.halfHeights,x-center.m_123341_(),y,z-center.m_123343_());
            if(j.garden!=null){BlockState overlay=j.garden.blocks.get(BlockPos.m_121882_(x-center.m_123341_(),y,z-center.m_123343_()));if(overlay!=null)state=overlay;}
            // A cell is written only when the computed state is not air and the world block is
            // still air, so existing blocks are never overwritten.
            if(state.m_60795_())continue;BlockPos target=new BlockPos(x,y,z);if(!level.m_8055_(target).m_60795_())continue;
            // An attempt counts against the write budget even when placement fails.
            boolean placed=level.m_7731_(target,state,2|16);writes--;Long lootSeed=j.garden==null?null:j.garden.loot.get(BlockPos.m_121882_(x-center.m_123341_(),y,z-center.m_123343_()));
            // The loot seed makes each container's contents reproducible.
            if(placed&&lootSeed!=null&&level.m_7702_(target) instanceof RandomizableContainerBlockEntity box)CultivationChestLoot.fillFloatingSectContainer(box,RandomSource.m_216335_(lootSeed),false);
            }while((j.cursor&31)!=0||System.nanoTime()<=deadline); }
        finally{writing=false; if(j.cursor!=startCursor)progress++;}
        // The chunk is finished only after every cell has been visited.
        if(j.cursor==total){data.terrainChunk(j.island,logical);tickets(level,pos,j.ticket,false);j.warm=null;j.cursor=0;j.index++;}
    }
    /**
     * Releases every job's tickets and cancels planning futures, then empties both queues and
     * resets progress.
     */
    public static void clear(MinecraftServer server){
        DongtianArrival.clear();
        ServerLevel level=server.m_129880_(ModDimensions.SMALL_DONGTIAN);
        for(Job j:JOBS.values()){
            if(level!=null){if(j.warm!=null)tickets(level,j.warm,j.ticket,false);releasePipeline(level,j);}
            if(j.future!=null)j.future.cancel(true);
        }
        JOBS.clear();WAITING.clear();progress=0;
    }
}
