/*
 * Keeps dome shell blocks in step with the active domes, and removes stale barrier blocks, using a
 * small slice of every server tick. Each level has a State with four kinds of work: personal
 * steps, region walks over dome spheres, a rolling audit of loaded chunks, and per-chunk scans
 * ordered by due tick. Chunk load, unload and level events fill or empty that state. runBudget
 * runs at the end of each tick and visits the levels in turn. It calls step, which picks one small
 * unit of work per call, until the time runs out or no level has work.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.PersonalBarrierBlockUpdates;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DomeShellScheduler {
    /**
     * Whole per-tick allowance in nanoseconds, shared with other work reported through
     * accountExternalWork.
     */
    public static final long BUDGET_NANOS = 1_000_000;
    /**
     * Upper limit on this scheduler's own slice, even when the tick has plenty of unused budget.
     */
    private static final long WORK_SLICE_NANOS = 300_000;
    private static final int FLAGS = 18;
    /**
     * Keyed by object identity, so each level instance gets its own State.
     */
    private static final Map<ServerLevel, State> LEVELS = new IdentityHashMap<>();
    /**
     * Counter that gives every new ChunkWork a rising serial, the last tie-breaker in the ready
     * queue.
     */
    private static long serial;
    private static long lastTickNanos;
    /**
     * Running estimate of the slowest recent step, used to avoid starting a step that would
     * overrun the deadline.
     */
    private static long largestStepNanos = 25_000;
    private static long externalTickNanos;
    /**
     * Kept across ticks, so the level that goes first rotates from one tick to the next.
     */
    private static int levelCursor;

    private DomeShellScheduler() {}

    private static State state(ServerLevel level) { return LEVELS.computeIfAbsent(level, k -> new State()); }

    private static final class State {
        /**
         * queued maps packed chunk keys to their pending scan; ready holds the same objects sorted
         * by retry tick, then distance, then serial.
         */
        final Map<Long, ChunkWork> queued = new HashMap<>();
        final PriorityQueue<ChunkWork> ready = new PriorityQueue<>(Comparator.comparingLong((ChunkWork w) -> w.retryTick)
                .thenComparingDouble(w -> w.distance).thenComparingLong(w -> w.serial));
        final ArrayDeque<RegionWork> regions = new ArrayDeque<>();
        /**
         * loaded records, for each loaded chunk, the game tick of its last full check, and audit
         * cycles through those keys.
         */
        final Map<Long, Long> loaded = new HashMap<>();
        final ArrayDeque<Long> audit = new ArrayDeque<>();
        final Map<Long, Integer> barrierCounts = new HashMap<>();
        final ArrayDeque<BooleanSupplier> personal = new ArrayDeque<>();
        long used, cleared;
        boolean regionTurn, personalTurn;
    }
    public record Statistics(long loadedBarriers, int domes, long lastTickNanos, long cleared, int queuedChunks) {}
    /**
     * Sums the per-chunk barrier counts, and reports the level's own step time from the last
     * budget run in the lastTickNanos slot.
     */
    public static Statistics statistics(ServerLevel level) { State s = state(level); long n = 0; for (int c : s.barrierCounts.values()) {
        n += c;
    } return new Statistics(n, ActiveDomeIndex.get(level).size(), s.used, s.cleared, s.queued.size()); }
    /**
     * A personal step returns true when finished; when it returns false it is put back at the tail
     * and run again later.
     */
    public static void personalWork(ServerLevel level, BooleanSupplier step) { state(level).personal.addLast(step); }
    public static long lastTickNanos() { return lastTickNanos; }

    /**
     * started must come from System.nanoTime, so the difference is the time the caller spent
     * during this tick.
     */
    public static void accountExternalWork(long started) { externalTickNanos += System.nanoTime() - started; }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beginTick(TickEvent.ServerTickEvent e) {
        // Runs at highest priority on START, so the total is reset before other handlers add to
        // it.
        if (e.phase == TickEvent.Phase.START) externalTickNanos = 0;
    }
    public static int pendingJobs() { int n=0; for (State s : LEVELS.values()){ n += s.queued.size() + s.regions.size(); } return n; }
    public static void barrierChanged(Level world, BlockPos pos, int delta) {
        if (!(world instanceof ServerLevel level)) return;
        State s = LEVELS.get(level); if (s==null) return;
        // The count is changed only for chunks that already have a finished count, and it is
        // clamped so it never drops below zero.
        long key = ChunkPos.m_45589_(pos.m_123341_()>>4,pos.m_123343_()>>4);
        s.barrierCounts.computeIfPresent(key,(k,n)->Math.max(0,n+delta));
        ChunkWork w=s.queued.get(key);
        // Only adjust the running count if the scan has already passed this block
        int ordinal=level.m_151564_(pos.m_123342_())*4096+((pos.m_123342_()&15)<<8)+((pos.m_123343_()&15)<<4)+(pos.m_123341_()&15);
        if(w!=null&&ordinal<w.section*4096+w.cell) w.count+=delta;
    }
    public static void geometryChanged(ServerLevel level, ActiveDomeIndex.Dome dome) { state(level).regions.addLast(new RegionWork(dome)); }
    public static void auditNear(ServerLevel level,BlockPos pos,int radius){geometryChanged(level,new ActiveDomeIndex.Dome(pos,new UUID(0,0),null,"","",List.of(new FormationCorePlateBlockEntity.FormationSphere(pos,radius))));}
    public static boolean hasPending(ServerLevel level) { State s = state(level); return !s.queued.isEmpty() || !s.regions.isEmpty(); }

    /**
     * A chunk already waiting is not queued twice. It is flagged instead, and after the current
     * scan ends it is queued once more.
     */
    public static void enqueue(ServerLevel level, ChunkPos pos) {
        State s=state(level); long key=pos.m_45588_();
        ChunkWork old=s.queued.get(key); if(old!=null){old.again=true;return;}
        double distance=Double.POSITIVE_INFINITY;
        // distance is the smallest x*x+z*z over the listed players, or infinity when there are
        // none. Among chunks due on the same tick, the nearer ones go first.
        for(ServerPlayer p:level.m_6907_()){double x=p.m_20185_()-pos.m_151390_(),z=p.m_20189_()-pos.m_151393_();distance=Math.min(distance,x*x+z*z);} 
        ChunkWork w=new ChunkWork(key,distance); s.queued.put(key,w); s.ready.add(w);
    }

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load e) {
        if (e.getLevel() instanceof ServerLevel level && e.getChunk() instanceof LevelChunk chunk) {
            // When the server check fails, the handling goes through the server's execute instead
            // of running inline.
            if (!level.m_7654_().m_18695_()) { level.m_7654_().execute(() -> loadedChunk(level, chunk.m_7697_())); return; }
            loadedChunk(level, chunk.m_7697_());
        }
    }
    /**
     * A chunk enters the audit rotation only on its first load record, and its load tick counts as
     * its last check.
     */
    private static void loadedChunk(ServerLevel level, ChunkPos pos) { State s=state(level); if(s.loaded.put(pos.m_45588_(),level.m_46467_())==null&&!s.audit.contains(pos.m_45588_())) s.audit.add(pos.m_45588_()); enqueue(level,pos); }

    @SubscribeEvent
    public static void unloaded(ChunkEvent.Unload e) {
        // The audit key is left in place, because step drops audit keys that no longer have a
        // loaded entry.
        if (e.getLevel() instanceof ServerLevel level){ State s=LEVELS.get(level); if(s==null) return; long key=e.getChunk().m_7697_().m_45588_(); s.loaded.remove(key); s.barrierCounts.remove(key); ChunkWork w=s.queued.remove(key); if(w!=null) s.ready.remove(w);}        
    }

    @SubscribeEvent public static void unload(LevelEvent.Unload e) { if (e.getLevel() instanceof ServerLevel level) LEVELS.remove(level); }
    /**
     * Resets the step estimate to its starting value, so a new server does not inherit a slow
     * estimate.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e){ LEVELS.clear(); lastTickNanos=0; largestStepNanos=25_000; }
    @SubscribeEvent public static void started(ServerStartedEvent e){ for(ServerLevel level:e.getServer().m_129785_()) ActiveDomeIndex.get(level).enrichMembership(level); }
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e) { if (e.phase == TickEvent.Phase.END) runBudget(); }

    /**
     * Example: if 600,000 ns of other work was reported, the slice is min(300,000,
     * 1,000,000-600,000-200,000) = 200,000 ns. If 800,000 ns or more was reported, the slice is
     * zero.
     */
    public static void runBudget() {
        // Work slice shrinks by whatever other tick work has already been accounted this tick
        long start=System.nanoTime(); long deadline=start+Math.min(WORK_SLICE_NANOS,Math.max(0,BUDGET_NANOS-externalTickNanos-200_000));
        if (LEVELS.isEmpty()) { lastTickNanos=System.nanoTime()-start; return; }
        // A navigation batch is opened for every level before any step and closed in reverse order
        // afterwards, even if a step throws.
        List<ServerLevel> levels=new ArrayList<>(LEVELS.keySet()); for(ServerLevel l:levels) state(l).used=0;
        List<PersonalBarrierBlockUpdates.NavigationBatch> batches=new ArrayList<>(); for(ServerLevel level:levels) batches.add(PersonalBarrierBlockUpdates.batch(level));
        try {
            // Round-robin over levels until the deadline or every level reports no work in a row
            for (int idle=0;System.nanoTime()+Math.min(100_000,Math.max(30_000,largestStepNanos))<deadline&&idle<levels.size();) {
                // The idle streak counts steps in a row that found no work. Because levels are
                // visited in turn, reaching levels.size() means every level came up empty once.
                ServerLevel level=levels.get(Math.floorMod(levelCursor++,levels.size())); State s=state(level);
                // The estimate decays by 0.1% per step unless a slower step raises it. For
                // example, 50,000 becomes 49,950.
                long before=System.nanoTime(); boolean work=step(level,s); long elapsed=System.nanoTime()-before; s.used+=elapsed; largestStepNanos=Math.max(elapsed,largestStepNanos*999/1000); idle=work?0:idle+1;
            }
        } finally { for(int i=batches.size()-1;i>=0;i--) batches.get(i).close(); lastTickNanos=System.nanoTime()-start; }
    }

    /**
     * Personal and region work each alternate turns, so neither one starves chunk scans. Each is
     * still taken on its off turn when nothing else is waiting.
     */
    private static boolean step(ServerLevel level, State s) {
        s.personalTurn = !s.personalTurn;
        if (!s.personal.isEmpty() && (s.personalTurn || (s.ready.isEmpty() && s.regions.isEmpty()))) {
            BooleanSupplier work=s.personal.removeFirst(); if(!work.getAsBoolean()) s.personal.addLast(work); return true;
        }
        s.regionTurn = !s.regionTurn;
        if (!s.regions.isEmpty() && (s.regionTurn || s.ready.isEmpty())) {
            // Each call yields one chunk of the region. Only chunks the chunk source returns
            // non-null for are queued, and an exhausted region is dropped.
            RegionWork r=s.regions.peek(); ChunkPos pos=r.next(); if(pos==null) s.regions.remove();
            else if(level.m_7726_().m_7131_(pos.f_45578_,pos.f_45579_)!=null) enqueue(level,pos); return true;
        }
        // One audit key is rotated per step. A chunk whose last check is 12,000 or more ticks old
        // gets a new check tick and a fresh scan.
        if(!s.audit.isEmpty()){long key=s.audit.removeFirst(); Long checked=s.loaded.get(key); if(checked!=null){s.audit.addLast(key); if(level.m_46467_()-checked>=12_000){s.loaded.put(key,level.m_46467_());enqueue(level,new ChunkPos(key));}}}
        // ready orders by due tick first, so if the head is not due, nothing is. This counts as
        // idle unless personal or region work is still waiting.
        ChunkWork w=s.ready.peek(); if(w==null||w.retryTick>level.m_46467_()) return !s.personal.isEmpty()||!s.regions.isEmpty();
        LevelChunk chunk=level.m_7726_().m_7131_(ChunkPos.m_45592_(w.key),ChunkPos.m_45602_(w.key));
        // A missing chunk that is still recorded as loaded is retried on the next tick. Otherwise
        // its work is discarded.
        if(chunk==null){if(s.loaded.containsKey(w.key)){s.ready.poll();w.retryTick=level.m_46467_()+1;s.ready.add(w);}else{s.ready.poll();s.queued.remove(w.key);} return true;}
        // A finished scan publishes its count. A chunk flagged during the scan is then queued
        // again as new work.
        if(w.advance(level,chunk,s)){s.ready.poll();s.queued.remove(w.key);s.barrierCounts.put(w.key,w.count);if(w.again)enqueue(level,chunk.m_7697_());} return true;
    }

    private static boolean barrier(BlockState b){return b.m_60734_() instanceof SectProtectionBarrierBlock||b.m_60734_() instanceof PersonalSpiritShieldBarrierBlock;}
    private static final class RegionWork {
        final List<FormationCorePlateBlockEntity.FormationSphere> spheres; int sphere,x,z; boolean begun;
        RegionWork(ActiveDomeIndex.Dome d){spheres=d.spheres();} 
        /**
         * The sphere's bounds are widened by one block, then shifted to chunk coordinates;
         * subtraction binds before the shift. Example: a center coordinate of 100 with radius 20
         * spans (79>>4)=4 to (121>>4)=7. The walk moves along x first, then z, then on to the next
         * sphere.
         */
        ChunkPos next(){if(sphere>=spheres.size())return null; var s=spheres.get(sphere); int r=s.radius()+1; if(!begun){x=s.center().m_123341_()-r>>4;z=s.center().m_123343_()-r>>4;begun=true;} ChunkPos out=new ChunkPos(x,z);if(++x>s.center().m_123341_()+r>>4){x=s.center().m_123341_()-r>>4;if(++z>s.center().m_123343_()+r>>4){sphere++;begun=false;}}return out;}
    }
    private static final class ChunkWork {
        /**
         * section and cell are the scan cursor for phase one. di, si and column track dome, sphere
         * and column in phase two, while y, top, inner and lower track the current column.
         */
        final long key, serial; final double distance; long retryTick; boolean again; int section, cell, count; int di, column, y, top, inner; boolean lower, started; List<ActiveDomeIndex.Dome> domes; int si; final BlockPos.MutableBlockPos cursor=new BlockPos.MutableBlockPos();
        ChunkWork(long key,double distance){this.key=key;this.distance=distance;serial=++DomeShellScheduler.serial;}
        // Phase one scans every section for stale barriers; phase two places shell blocks column by column
        boolean advance(ServerLevel level,LevelChunk chunk,State stats){ActiveDomeIndex index=ActiveDomeIndex.get(level);if(section<chunk.m_151559_()){LevelChunkSection sec=chunk.m_183278_(section); if(cell==0&&!sec.m_63019_().m_63109_(DomeShellScheduler::barrier)){section++;return false;}
            // A sect barrier that is not on a dome surface is replaced. A personal barrier is kept
            // or removed by PersonalSpiritShieldHandler. Only kept blocks add to count.
            int x=cell&15,z=cell>>4&15,yy=cell>>8&15;cursor.m_122178_(chunk.m_7697_().m_45604_()+x,chunk.m_151568_(section)*16+yy,chunk.m_7697_().m_45605_()+z);var b=sec.m_62982_(x,yy,z);if(b.m_60734_() instanceof SectProtectionBarrierBlock){if(index.onSurface(cursor,1)==null){level.m_7731_(cursor,Blocks.f_50016_.m_49966_(),18);stats.cleared++;}else count++;}else if(b.m_60734_() instanceof PersonalSpiritShieldBarrierBlock){if(PersonalSpiritShieldHandler.removeOrphanPersonalBarrier(level,cursor))stats.cleared++;else count++;}
            if(++cell==4096){cell=0;section++;}return false;}
            // Candidate domes are snapshotted once per scan, so later index changes do not shift
            // di.
            if(domes==null)domes=List.copyOf(index.candidates(chunk.m_7697_().m_151390_(),chunk.m_7697_().m_151393_()));
            // A dome is skipped if its core now holds a different identity or different spheres.
            if(di>=domes.size())return true;var dome=domes.get(di);var current=index.atCore(dome.core());if(current==null||!current.identity().equals(dome.identity())||!current.spheres().equals(dome.spheres())){di++;column=0;si=0;started=false;return false;}
            if(si>=dome.spheres().size()){di++;column=0;si=0;started=false;return false;}var s=dome.spheres().get(si);int r=s.radius();int x=chunk.m_7697_().m_45604_()+(column&15),z=chunk.m_7697_().m_45605_()+(column>>4);
            // top and inner are the column's half-heights within radius r and r-1. Example: r=10
            // and h=64 give top=6 and inner=4, so y runs -6, -5, then 5, 6. When inner is -1, the
            // whole column from -top to top is filled.
            if(!started){long dx=(long)x-s.center().m_123341_(),dz=(long)z-s.center().m_123343_(),h=dx*dx+dz*dz;if(h>(long)r*r){nextColumn();return false;}top=(int)Math.floor(Math.sqrt((long)r*r-h));long inside=(long)(r-1)*(r-1)-h;inner=inside<0?-1:(int)Math.floor(Math.sqrt(inside));y=-top;lower=true;started=true;}
            // Only positions inside the level's height bounds whose current state passes m_60795_
            // receive a barrier.
            int wy=s.center().m_123342_()+y;if(wy>=level.m_141937_()&&wy<level.m_151558_()){cursor.m_122178_(x,wy,z);if(chunk.m_8055_(cursor).m_60795_())level.m_7731_(cursor,ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(),18);}
            y++;if(lower&&y>=-inner){lower=false;y=Math.max(y,inner+1);}if(y>top)nextColumn();return false;}
        /**
         * After 256 columns the same chunk is swept again for the dome's next sphere.
         */
        void nextColumn(){started=false;if(++column==256){column=0;si++;}}
    }
}
