package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.registry.ModBlockEntities;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A formation rune's block entity. Loaded runes register with their level; once a second the
 * level's rune networks are traced: runes joined through their six neighbours form a network, and
 * every formation core plate touching a network is connected to every formation flag touching it.
 * The result is each core's table of connected flags.
 *
 * <p>A trace is incomplete when part of a network may lie in an unloaded chunk (a neighbour of a
 * rune is not loaded). An incomplete trace never shrinks a table, it only adds; a complete trace
 * replaces the tables, so a link that is really broken (or runes that are really gone, even the
 * last of them) takes its flags out.
 */
public class FormationRuneBlockEntity extends BlockEntity {
    public FormationRuneBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FORMATION_RUNE.get(), pos, state);
    }

    /** Loaded runes, per level. */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> RUNES = new ConcurrentHashMap<>();
    /** Each core's connected flags, per level. */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Set<BlockPos>>> TABLES = new ConcurrentHashMap<>();
    private static volatile boolean forceScanIncomplete;

    /** Ticks between two traces of a level's networks. */
    static final int TRACE_INTERVAL_TICKS = 20;

    @Override
    public void m_142339_(Level level) {
        super.m_142339_(level);
        if (level instanceof ServerLevel server) {
            RUNES.computeIfAbsent(server.m_46472_(), key -> ConcurrentHashMap.newKeySet()).add(m_58899_().m_7949_());
        }
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        if (f_58857_ instanceof ServerLevel server) unregister(server, m_58899_());
    }

    private static void unregister(ServerLevel level, BlockPos pos) {
        Set<BlockPos> runes = RUNES.get(level.m_46472_());
        if (runes != null) runes.remove(pos);
    }

    /** Traces every rune network of the level and publishes the cores' flag tables. */
    public static void tickNetworks(ServerLevel level) {
        Set<BlockPos> runes = RUNES.computeIfAbsent(level.m_46472_(), key -> ConcurrentHashMap.newKeySet());
        // A registered rune whose block is gone was destroyed.
        runes.removeIf(pos -> level.m_46805_(pos) && !(level.m_8055_(pos).m_60734_() instanceof FormationRuneBlock));
        boolean incomplete = forceScanIncomplete;
        Map<BlockPos, Set<BlockPos>> fresh = new HashMap<>();
        Set<BlockPos> visited = new HashSet<>();
        for (BlockPos start : runes) {
            if (!visited.add(start)) continue;
            Set<BlockPos> cores = new LinkedHashSet<>();
            Set<BlockPos> flags = new LinkedHashSet<>();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                BlockPos rune = queue.poll();
                for (Direction direction : Direction.values()) {
                    BlockPos next = rune.m_121945_(direction);
                    if (level.m_151570_(next)) continue;
                    if (!level.m_46805_(next)) {
                        incomplete = true;
                        continue;
                    }
                    if (runes.contains(next)) {
                        if (visited.add(next)) queue.add(next);
                    } else if (level.m_7702_(next) instanceof FormationCorePlateBlockEntity) {
                        cores.add(next.m_7949_());
                    } else if (level.m_8055_(next).m_60734_() instanceof FormationFlagBlock) {
                        flags.add(next.m_7949_());
                    }
                }
            }
            for (BlockPos core : cores) fresh.computeIfAbsent(core, key -> new LinkedHashSet<>()).addAll(flags);
        }
        Map<BlockPos, Set<BlockPos>> tables = TABLES.computeIfAbsent(level.m_46472_(), key -> new ConcurrentHashMap<>());
        if (incomplete) {
            for (Map.Entry<BlockPos, Set<BlockPos>> entry : fresh.entrySet()) {
                tables.computeIfAbsent(entry.getKey(), key -> ConcurrentHashMap.newKeySet()).addAll(entry.getValue());
            }
            return;
        }
        tables.clear();
        for (Map.Entry<BlockPos, Set<BlockPos>> entry : fresh.entrySet()) {
            if (entry.getValue().isEmpty()) continue;
            Set<BlockPos> flags = ConcurrentHashMap.newKeySet();
            flags.addAll(entry.getValue());
            tables.put(entry.getKey(), flags);
        }
    }

    /** The flags the rune networks connect to the core at the position (empty when none). */
    public static Set<BlockPos> connectedFormationFlags(ServerLevel level, BlockPos core) {
        Map<BlockPos, Set<BlockPos>> tables = TABLES.get(level.m_46472_());
        Set<BlockPos> flags = tables == null ? null : tables.get(core);
        return flags == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(flags));
    }

    /** Makes every trace count as incomplete (standing in for a network reaching unloaded chunks). */
    public static void setForceScanIncompleteForGameTest(boolean incomplete) {
        forceScanIncomplete = incomplete;
    }

    /** Drops the rune from its level's registry, as an unload would. */
    public static void unregisterForGameTest(ServerLevel level, BlockPos pos) {
        unregister(level, pos.m_7949_());
    }

    /** Runs the traces on the server, once every {@link #TRACE_INTERVAL_TICKS} per level. */
    @Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
    public static final class NetworkTicker {
        private NetworkTicker() {}

        @SubscribeEvent
        public static void onLevelTick(TickEvent.LevelTickEvent event) {
            if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level
                    && level.m_46467_() % TRACE_INTERVAL_TICKS == 0) {
                tickNetworks(level);
            }
        }
    }
}
