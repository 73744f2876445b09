/*
 * Keeps per-level records of loaded sect structure cores and advances their construction through a
 * round-robin queue on each server tick. watch lists a core in LOADED and, when it has a kind,
 * queues it and indexes it under every chunk its blueprint bounds touch; forget undoes all three.
 * Block changes passed to changed, and chunk unloads, are routed through that chunk index only to
 * the cores covering the chunk. All three collections are static, shared across levels, and
 * emptied when the server stops.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.SectStructureCoreBlockEntity;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 事件驱动施工监视器：只监听已加载的结构核心，不扫描世界。
 * 世界变化只转发给蓝图范围覆盖该区块的结构核心，由其更新逐格记录。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SectConstructionMonitor {

    /**
     * Round-robin work list: tick takes cores from the head and appends live ones back to the
     * tail, so queued cores take turns in order.
     */
    private static final ArrayDeque<SectStructureCoreBlockEntity> QUEUE = new ArrayDeque<>();
    /**
     * Every watched core per level, including cores with no kind; read by forLoaded, which filters
     * out stale entries.
     */
    private static final Map<ServerLevel, Set<SectStructureCoreBlockEntity>> LOADED = new IdentityHashMap<>();
    /**
     * Per level, a chunk key from ChunkPos.m_45589_(chunkX, chunkZ) mapped to the cores whose
     * blueprint bounds reach that chunk; one core can sit under many keys.
     */
    private static final Map<ServerLevel, Map<Long, Set<SectStructureCoreBlockEntity>>> WATCH = new IdentityHashMap<>();

    /** 移除已经销毁或彻底卸载的方块实体。 */
    public static void forget(SectStructureCoreBlockEntity be) {
        if (!(be.m_58904_() instanceof ServerLevel level)) return;
        QUEUE.remove(be);
        Set<SectStructureCoreBlockEntity> loaded = LOADED.get(level);
        if (loaded != null) loaded.remove(be);
        Map<Long, Set<SectStructureCoreBlockEntity>> index = WATCH.get(level);
        if (index != null) {
            // After removing the core, empty chunk sets are pruned so changed and unloaded don't
            // find keys with no cores.
            index.values().forEach(set -> set.remove(be));
            index.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        }
    }

    /** 建立区块监听，但不扫描蓝图体积。 */
    public static void watch(SectStructureCoreBlockEntity be) {
        if (!(be.m_58904_() instanceof ServerLevel level)) return;
        // Clearing old entries first means re-watching never queues a core twice and leaves no
        // chunk keys from an earlier facing or kind.
        forget(be);
        LOADED.computeIfAbsent(level, ignored -> new HashSet<>()).add(be);
        // A core without a kind stays in LOADED but is neither stepped nor sent block changes.
        if (be.kind() == null) return;
        QUEUE.add(be);
        AABB bounds = be.plan().bounds(be.site(), be.facing());
        Map<Long, Set<SectStructureCoreBlockEntity>> index = WATCH.computeIfAbsent(level, ignored -> new HashMap<>());
        // Bounds maxima are exclusive, so ceil(max) - 1 is the last block column; subtraction
        // binds tighter than >>, and >> 4 floors negatives. Example: minX -3, maxX 16 gives chunk
        // x from -1 to 0.
        for (int x = (int) Math.floor(bounds.f_82288_) >> 4; x <= (int) Math.ceil(bounds.f_82291_) - 1 >> 4; x++) {
            for (int z = (int) Math.floor(bounds.f_82290_) >> 4; z <= (int) Math.ceil(bounds.f_82293_) - 1 >> 4; z++) {
                index.computeIfAbsent(ChunkPos.m_45589_(x, z), ignored -> new HashSet<>()).add(be);
            }
        }
    }

    /** 只更新相关结构的单个逐格记录，不移动或重复扫描体积。 */
    public static void changed(ServerLevel level, BlockPos pos, BlockState state) {
        Map<Long, Set<SectStructureCoreBlockEntity>> index = WATCH.get(level);
        if (index == null) return;
        // Only the changed block's chunk is looked up; each core covering it receives the update
        // and decides itself whether the position concerns it.
        Set<SectStructureCoreBlockEntity> set = index.get(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        if (set != null) set.forEach(be -> be.blockChanged(pos, state));
    }

    @SubscribeEvent
    public static void unloaded(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Map<Long, Set<SectStructureCoreBlockEntity>> index = WATCH.get(level);
        if (index == null) return;
        Set<SectStructureCoreBlockEntity> set = index.get(event.getChunk().m_7697_().m_45588_());
        // Cores are told to sleep but stay indexed and queued; only forget removes them.
        if (set != null) set.forEach(SectStructureCoreBlockEntity::sleeping);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Other construction services tick first, once per tick in the END phase.
        SectConstructionService.tickInputs();
        SectConstructionSurvey.tick();
        for (ServerLevel level : event.getServer().m_129785_()) PalmAbodeJobs.get(level).tick(level);
        long start = System.nanoTime();
        // count is fixed before the loop so cores re-appended this tick are not stepped twice;
        // with fewer than 8 queued, each gets at most one step.
        int count = Math.min(8, QUEUE.size());
        for (int i = 0; i < count; i++) {
            SectStructureCoreBlockEntity be = QUEUE.poll();
            if (be == null) break;
            // Removed cores, or those without a level, drop out of the queue because they are not
            // re-added.
            if (be.m_58901_() || be.m_58904_() == null) continue;
            QUEUE.add(be);
            // 每刻最多推进 8 个核心，每个以 64 为步长，并限制每刻约 2 毫秒的总预算。
            be.step(64);
            // The 2 ms budget is checked after each step, so one step may overrun it; the
            // remaining cores wait for later ticks in queue order.
            if (System.nanoTime() - start >= 2_000_000L) break;
        }
    }

    /** 枚举已加载且仍在世界中的结构核心位置。 */
    static void forLoaded(ServerLevel level, Consumer<BlockPos> visit) {
        for (SectStructureCoreBlockEntity core : LOADED.getOrDefault(level, Set.of())) {
            BlockPos pos = core.m_58899_();
            LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            // A position is visited only if its chunk is loaded and the block entity there is this
            // same instance, which skips stale LOADED entries.
            if (!core.m_58901_() && chunk != null && chunk.m_7702_(pos) == core) visit.accept(pos);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Static state outlives a server, so clearing here keeps levels and cores of one session
        // out of the next.
        QUEUE.clear();
        WATCH.clear();
        LOADED.clear();
        SectBuildOrder.stopped();
        SectConstructionService.clearInputs();
    }
}
