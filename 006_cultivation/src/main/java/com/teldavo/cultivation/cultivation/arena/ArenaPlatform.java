/*
 * Lays out a fixed block plan beside an arena row: a floor layer with air above it, a generated
 * gate frame and a north-facing generated return core. The constructor orders the plan and rejects
 * any cell that falls inside the arena's tiled volume. Each step call places cells from a cursor
 * until the shared budget runs out, so the build spreads across ticks. When the last cell is
 * placed, the core's block entity is linked to the row's gate, the row is marked ready, and the
 * ledger is told. close releases the chunk ticket that the steps keep adding.
 */
package com.teldavo.cultivation.cultivation.arena;

import com.teldavo.cultivation.realmgate.RealmGateBlock;
import com.teldavo.cultivation.realmgate.RealmGateContent;
import com.teldavo.cultivation.realmgate.RealmGateCore;
import com.teldavo.cultivation.realmgate.RealmGateShape;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/// Builds the floor, clearance and generated return gate outside an arena, a
/// budgeted number of cells per step. The return core is placed last.
final class ArenaPlatform implements AutoCloseable {
    private static final TicketType<UUID> TICKET = TicketType.m_9465_(
            "teldavo_arena_platform274", Comparator.comparing(UUID::toString), 100);
    private final ServerLevel level;
    private final ArenaLedger.Entry entry;
    /**
     * A fresh identifier per instance, so close releases only the ticket this platform added.
     */
    private final UUID lease = UUID.randomUUID();
    private final ChunkPos center;
    /**
     * Insertion-ordered plan entries; cursor is the index of the next cell to check, and it
     * persists between step calls.
     */
    private final ArrayList<Map.Entry<BlockPos, BlockState>> cells;
    private int cursor;

    ArenaPlatform(ServerLevel level, ArenaLedger.Entry entry) {
        this.level = level;
        this.entry = entry;
        center = new ChunkPos(entry.returnCore());
        java.util.LinkedHashMap<BlockPos, BlockState> plan = new java.util.LinkedHashMap<>();
        // Offsets span x 107..117 and z 225..236, with floor at y 4 and air at y 5..13. Because z
        // starts at 225, which equals WIDTH, tileAt returns -1 for every floor and air cell (for
        // example z 225 fails the z < WIDTH test).
        for (int x = 107; x <= 117; x++) for (int z = 225; z <= 236; z++) {
            plan.put(entry.origin().m_7918_(x, 4, z), Blocks.f_50222_.m_49966_());
            for (int y = 5; y <= 13; y++) plan.put(entry.origin().m_7918_(x, y, z), Blocks.f_50016_.m_49966_());
        }
        for (var cell : RealmGateShape.FRAME) plan.put(RealmGateShape.at(entry.returnCore(),
                Direction.NORTH, cell.x(), cell.y(), cell.z()),
                RealmGateContent.FRAME.get().m_49966_().m_61124_(RealmGateBlock.GENERATED, true));
        plan.put(entry.returnCore(), RealmGateContent.CORE.get().m_49966_()
                .m_61124_(RealmGateBlock.FACING, Direction.NORTH).m_61124_(RealmGateBlock.GENERATED, true));
        cells = new ArrayList<>(plan.entrySet());
        // Guards against the return gate's frame offsets reaching back into a template tile, where
        // the arena rebuild would overwrite them.
        for (var cell : cells) if (ArenaRuntime.tileAt(entry, cell.getKey()) >= 0) {
            throw new IllegalStateException("Platform inside template");
        }
    }

    /**
     * Returns true only once every cell is placed and the core is linked; false means call again
     * on a later tick with a new budget.
     */
    boolean step(TemplateBatchPlacer.Budget budget) {
        level.m_7726_().m_8387_(TICKET, center, 1, lease);
        // Nothing is written until the area around the center chunk is resident, and no budget is
        // spent on such a tick.
        if (!ChunkResidency.isHaloResident(level, center.m_151394_(64), 23)) return false;
        while (cursor < cells.size() && budget.take()) {
            var cell = cells.get(cursor++);
            // Cells already in the wanted state are skipped without counting a write, but each one
            // still takes a unit of budget.
            if (level.m_8055_(cell.getKey()) == cell.getValue()) continue;
            // A refused write is tolerated if the cell already holds the wanted state afterwards;
            // otherwise the whole preparation fails.
            if (!level.m_7731_(cell.getKey(), cell.getValue(), 50)
                    && level.m_8055_(cell.getKey()) != cell.getValue()) {
                throw new IllegalStateException("Platform write refused");
            }
            budget.writes++;
        }
        if (cursor < cells.size()) return false;
        // The core's block entity has to exist once all cells are placed; without it the row could
        // not get a return address.
        if (!(ChunkResidency.residentBlockEntity(level, entry.returnCore()) instanceof RealmGateCore core)) {
            throw new IllegalStateException("Missing exterior return core");
        }
        // The row stores the core's address before it turns ready, and the core is pointed back at
        // the row's gate and enabled.
        entry.back = core.address();
        entry.state = "ready";
        ArenaRuntime.ledger(level.m_7654_()).changed();
        core.returnTo = entry.gate;
        core.enabled = true;
        core.changed();
        return true;
    }

    @Override
    public void close() {
        level.m_7726_().m_8438_(TICKET, center, 1, lease);
    }
}
