/*
 * Queues inner-world cell preparation jobs and runs them one step per server tick, oldest first,
 * with each step bounded by a CPU time slice. A job warms the 7x7 chunk area around its cell's
 * centre, waits until those chunks are resident, runs a staged CellReset, then the prepare
 * callback, and finally ready. Cancel runs instead if validity fails, the job times out, an
 * exception escapes, the server stops, or any participant logs out, changes dimension, leaves a
 * level or dies. The static JOBS and PARTICIPANTS collections are shared across all calls, and a
 * player may belong to only one job at a time.
 */
package com.teldavo.cultivation.cultivation.trial;

import com.teldavo.cultivation.TeldavoCultivationMod;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class InnerWorldPreparation {
    private static final TicketType<UUID> WARM = TicketType.m_9465_("teldavo_heart_prepare", UUID::compareTo, 100);
    private static final ThreadMXBean CPU = ManagementFactory.getThreadMXBean();
    /**
     * Insertion order makes the first value the oldest job, which is the only one advance touches.
     */
    private static final Map<UUID, Job> JOBS = new LinkedHashMap<>();
    /**
     * Union of participants over all queued jobs, kept in step with JOBS by submit and finish.
     */
    private static final Set<UUID> PARTICIPANTS = new HashSet<>();
    /**
     * SLICE_NANOS is 8 ms: the reset must stop at start plus this, measured in cpuTime units.
     */
    private static final int MAX_JOBS = 128; private static final long SLICE_NANOS = 8_000_000L;
    /**
     * Worst single-tick cost seen so far, in CPU and wall nanoseconds; never reset here.
     */
    private static long maxSliceCpu, maxSliceWall;
    private InnerWorldPreparation() {}

    /**
     * True while the actor belongs to any queued job.
     */
    public static boolean pending(UUID actor) { return PARTICIPANTS.contains(actor); }

    static boolean hasJob(UUID cell) { return JOBS.containsKey(cell); }
    public static boolean submit(ServerLevel level, UUID cell, UUID owner, Entity retained,
                                 List<UUID> participants, BooleanSupplier valid, Runnable ready,
                                 Runnable cancel) {
        // Same as the full overload with an empty prepare step.
        return submit(level,cell,owner,retained,participants,valid,()->{},ready,cancel);
    }
    public static boolean submit(ServerLevel level, UUID cell, UUID owner, Entity retained,
                                 List<UUID> participants, BooleanSupplier valid, Runnable prepare,
                                 Runnable ready, Runnable cancel) {
        // Refuses a second job for the same cell, a 129th queued job, or a participant who is
        // already queued elsewhere.
        if (JOBS.containsKey(cell) || JOBS.size() >= MAX_JOBS || participants.stream().anyMatch(PARTICIPANTS::contains)) return false;
        JOBS.put(cell, new Job(level, cell, owner, retained, List.copyOf(participants), valid, prepare, ready, cancel));
        PARTICIPANTS.addAll(participants); return true;
    }
    public static boolean awaitResident(ServerLevel level, BlockPos p, UUID actor, int radius) {
        // Places the WARM ticket around p, then reports whether the area is already resident;
        // callers poll until it returns true.
        ChunkPos c = new ChunkPos(p); level.m_7726_().m_8387_(WARM, c, radius, actor); return resident(level,c,radius);
    }
    static boolean resident(ServerLevel level, ChunkPos c, int radius) {
        // Scans the square of side 2*radius+1 (radius 3 gives 49 chunks) and fails as soon as any
        // chunk lookup yields null.
        for (int x=c.f_45578_-radius; x<=c.f_45578_+radius; x++) for (int z=c.f_45579_-radius; z<=c.f_45579_+radius; z++)
            if (level.m_7726_().m_7131_(x,z)==null) return false; return true;
    }
    static long cpuTime() {
        // Falls back to wall time when thread CPU timing is unavailable or disabled, so slice
        // deadlines still work.
        return CPU.isCurrentThreadCpuTimeSupported() && CPU.isThreadCpuTimeEnabled() ? CPU.getCurrentThreadCpuTime() : System.nanoTime();
    }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e) { if (e.phase == TickEvent.Phase.END) advance(e.getServer()); }
    // Advances only the oldest job by one step per tick, bounded by a CPU time slice.
    private static void advance(MinecraftServer server) {
        if (JOBS.isEmpty()) return;
        long start = cpuTime(), wall = System.nanoTime(); var it = JOBS.values().iterator(); Job j = it.next();
        // A job from another server stays queued and blocks this server's queue.
        if (j.level.m_7654_()!=server) return;
        try {
            // A job whose enqueue counter is more than 6000 behind the server's current value is
            // cancelled.
            if (!j.valid.getAsBoolean() || server.m_129921_()-j.enqueuedAt>6000) { finish(j,false); return; }
            if (j.center==null) j.center=InnerWorldCellSavedData.get(server).centerOf(j.cell);
            // Block to chunk by shifting right 4: x=100 gives chunk 6, x=-1 gives chunk -1. The
            // ticket is renewed every tick the job is active.
            ChunkPos c=new ChunkPos(j.center.x()>>4,j.center.z()>>4); j.level.m_7726_().m_8387_(WARM,c,3,j.cell);
            if (!resident(j.level,c,3)) return;
            // Building the reset uses up this tick; its work begins on the next.
            if (j.reset==null) { j.reset=new InnerWorldTrialManager.CellReset(j.level,j.center,j.owner,j.retained); return; }
            // Resumes the reset until it reports completion; it gets the CPU deadline for this
            // tick.
            if (!j.resetDone) { j.resetDone=j.reset.advance(start+SLICE_NANOS); return; }
            if (!j.prepared) { j.prepare.run(); j.prepared=true; return; }
            finish(j,true);
        } catch (RuntimeException ex) { TeldavoCultivationMod.LOGGER.error("Inner-world preparation failed for {}", j.cell, ex);
            // finish may already have removed the job before ready or cancel threw, so cancel runs
            // only if it is still queued.
            if (JOBS.get(j.cell)==j) finish(j,false);
        } finally { maxSliceCpu=Math.max(maxSliceCpu,cpuTime()-start); maxSliceWall=Math.max(maxSliceWall,System.nanoTime()-wall); }
    }
    private static void finish(Job j, boolean ok) {
        // Bookkeeping is cleared before callbacks run, so a callback may submit a new job for the
        // same cell or players.
        JOBS.remove(j.cell); PARTICIPANTS.removeAll(j.participants);
        try { if (ok) j.ready.run(); else j.cancel.run(); }
        finally { if (j.center!=null) j.level.m_7726_().m_8438_(WARM,new ChunkPos(j.center.x()>>4,j.center.z()>>4),3,j.cell); }
    }
    /**
     * Iterates over a copy because finish removes entries from JOBS.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent e) { for (Job j : List.copyOf(JOBS.values())) if (j.level.m_7654_()==e.getServer()) finish(j,false); InnerWorldTrialManager.clearPreparationRuntime(); }
    private static void cancelParticipant(UUID actor) { if(!PARTICIPANTS.contains(actor))return; for(Job j:List.copyOf(JOBS.values())) if(j.participants.contains(actor)) finish(j,false); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { cancelParticipant(e.getEntity().m_20148_()); }
    @SubscribeEvent public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent e) { cancelParticipant(e.getEntity().m_20148_()); }
    /**
     * Client-side levels are ignored.
     */
    @SubscribeEvent public static void leaveLevel(EntityLeaveLevelEvent e) { if(!e.getLevel().m_5776_()) cancelParticipant(e.getEntity().m_20148_()); }
    /**
     * Lowest priority lets handlers at higher priorities see the death first.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void death(LivingDeathEvent e) { if(!e.getEntity().m_9236_().m_5776_()) cancelParticipant(e.getEntity().m_20148_()); }
    /**
     * Order is max CPU slice, max wall slice, queued job count.
     */
    public static long[] metricsForGameTest() { return new long[]{maxSliceCpu,maxSliceWall,JOBS.size()}; }

    private static final class Job {
        final ServerLevel level; final UUID cell,owner; final Entity retained; final List<UUID> participants;
        final BooleanSupplier valid; final Runnable prepare; final Runnable ready,cancel; final int enqueuedAt;
        InnerWorldCellAllocator.CellCenter center; InnerWorldTrialManager.CellReset reset; boolean resetDone, prepared;
        Job(ServerLevel l,UUID c,UUID owner,Entity r,List<UUID> p,BooleanSupplier v,Runnable pr,Runnable rd,Runnable cc) {
            // The server counter at construction is the baseline for the timeout in advance.
            level=l; cell=c; this.owner=owner; retained=r; participants=p; valid=v; prepare=pr; ready=rd; cancel=cc; enqueuedAt=l.m_7654_().m_129921_();
        }
    }
}
