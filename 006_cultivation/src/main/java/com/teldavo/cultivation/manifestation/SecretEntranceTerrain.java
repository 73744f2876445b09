/*
 * Keeps a saved record of every block a manifestation event overwrites, so the terrain can be put
 * back and no two events claim one position. remember logs each cell under its event UUID and
 * reserves the position, complete and restore set flags on the loan, and recover flags each loan
 * unless it is complete and its event is still open. tick then reverts flagged cells in bounded
 * batches, but only where the block still appears to be what was placed. A single instance in
 * overworld storage holds all of this.
 */
package com.teldavo.cultivation.manifestation;

import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.realmgate.RealmGateEcho;
import com.teldavo.cultivation.realmgate.RealmGateRuinPlan;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

public final class SecretEntranceTerrain extends SavedData {
    /**
     * Persistent-data key whose UUID value tells tick that a block entity was placed by this event
     * and not by anyone later.
     */
    private static final String OWNER = "SecretTerrain365";
    private record Cell(ResourceKey<Level> world, BlockPos pos, BlockState before, BlockState placed) {}
    /**
     * All cells one event borrowed; the two flags are saved, while cursor only steers tick's
     * round-robin walk and restarts at zero after a load.
     */
    private static final class Loan {
        final List<Cell> cells = new ArrayList<>();
        boolean complete;
        boolean restoring;
        int cursor;
    }

    /**
     * Insertion order lets tick move each loan it serves to the back, so the other loans go first
     * on the next call.
     */
    private final Map<UUID, Loan> loans = new LinkedHashMap<>();
    /**
     * Maps dimension and position to the event that reserved it, so replaceable can reject a
     * claimed spot without scanning loans; read rebuilds it from the saved cells.
     */
    private final Map<ResourceKey<Level>, Map<BlockPos, UUID>> reserved = new HashMap<>();

    public static SecretEntranceTerrain get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                SecretEntranceTerrain::read, SecretEntranceTerrain::new, "teldavo_secret_terrain365");
    }

    /**
     * Adds three air blocks above each plan position at local y 0, never replacing a position the
     * plan already fills: for plan blocks at (2,0,3) and (2,2,3), air is added at (2,1,3) and
     * (2,3,3) only.
     */
    static Map<BlockPos, BlockState> layout(RealmGateRuinPlan plan) {
        LinkedHashMap<BlockPos, BlockState> result = new LinkedHashMap<>(plan.blocks());
        for (var entry : plan.blocks().entrySet()) {
            if (entry.getKey().m_123342_() != 0) continue;
            for (int y = 1; y <= 3; y++) {
                result.putIfAbsent(entry.getKey().m_6630_(y), Blocks.f_50016_.m_49966_());
            }
        }
        return result;
    }

    /** Includes short plant cover above ground. */
    static Map<BlockPos, BlockState> layout(ServerLevel level, BlockPos root, RealmGateRuinPlan plan) {
        Map<BlockPos, BlockState> result = layout(plan);
        // The key set is copied because the loop adds to the map; positions added here are not
        // scanned again, though the air from the plain layout is.
        for (BlockPos local : java.util.List.copyOf(result.keySet())) {
            for (int y = 1; y <= 3; y++) {
                BlockPos above = local.m_6630_(y);
                if (result.containsKey(above)) continue;
                BlockPos pos = root.m_121955_(above);
                // Climbing stops at the first unloaded position or the first block that is neither
                // a bush nor in the tag, so only an unbroken stack of cover is cleared.
                if (!ChunkResidency.isResident(level, pos)) break;
                BlockState state = level.m_8055_(pos);
                if (!(state.m_60734_() instanceof BushBlock)
                        && !state.m_204336_(BlockTags.f_144279_)) break;
                result.put(above, Blocks.f_50016_.m_49966_());
            }
        }
        return result;
    }

    /**
     * False when the chunk is not resident, the position is outside the world border or build
     * height, it is sect territory, it holds a block entity, its destroy speed is negative, it is
     * a personal shield barrier, or any loan has reserved it.
     */
    static boolean replaceable(ServerLevel level, BlockPos pos) {
        if (!ChunkResidency.isResident(level, pos)) return false;
        if (!level.m_6857_().m_61937_(pos) || level.m_151570_(pos)
                || SectTerritoryProtection.protectedAt(level, pos)
                || level.m_7702_(pos) != null) return false;
        var state = level.m_8055_(pos);
        if (state.m_60800_(level, pos) < 0.0F || PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(state)) return false;
        return !get(level.m_7654_()).reserved.getOrDefault(level.m_46472_(), Map.of()).containsKey(pos);
    }
    static boolean pending(MinecraftServer server, UUID event) { return get(server).loans.containsKey(event); }
    /**
     * Stores an immutable copy of the position in both the loan and the index; if another event
     * had reserved it, the index now names this event while the older loan keeps its cell.
     */
    static void remember(ServerLevel level, UUID event, BlockPos pos, BlockState before, BlockState placed) {
        SecretEntranceTerrain data = get(level.m_7654_());
        data.loans.computeIfAbsent(event, id -> new Loan()).cells.add(
                new Cell(level.m_46472_(), pos.m_7949_(), before, placed));
        data.reserved.computeIfAbsent(level.m_46472_(), key -> new HashMap<>()).put(pos.m_7949_(), event);
        data.m_77762_();
    }

    /**
     * Stamps the event UUID so tick can later confirm ownership; does nothing where there is no
     * block entity.
     */
    static void markBlockEntity(ServerLevel level, UUID event, BlockPos pos) {
        BlockEntity entity = level.m_7702_(pos);
        if (entity != null) {
            entity.getPersistentData().m_128362_(OWNER, event);
            entity.m_6596_();
        }
    }

    static void complete(MinecraftServer server, UUID event) {
        SecretEntranceTerrain data = get(server);
        Loan loan = data.loans.get(event);
        if (loan != null) { loan.complete = true; data.m_77762_(); }
    }

    static void restore(MinecraftServer server, UUID event) {
        SecretEntranceTerrain data = get(server);
        Loan loan = data.loans.get(event);
        if (loan != null) { loan.restoring = true; data.m_77762_(); }
    }

    /**
     * Only a loan that is complete and whose event is still recorded and open at the current time
     * escapes; an incomplete loan is always flagged.
     */
    static void recover(MinecraftServer server) {
        SecretEntranceTerrain data = get(server);
        ManifestationData events = ManifestationData.get(server);
        for (var entry : data.loans.entrySet()) {
            ManifestationData.Event event = events.events.get(entry.getKey());
            Loan loan = entry.getValue();
            if (loan.complete && event != null && event.open(ManifestationEvents.now(server))) continue;
            loan.restoring = true;
        }
        data.m_77762_();
    }

    /**
     * Manhattan distance below 48 in the same dimension counts: pos (10,64,10) against a cell at
     * (40,70,20) gives 30+6+10 = 46, so it returns true.
     */
    static boolean restoringNear(ServerLevel level, BlockPos pos) {
        for (Loan loan : get(level.m_7654_()).loans.values()) {
            if (!loan.restoring) continue;
            for (Cell cell : loan.cells) {
                if (cell.world.equals(level.m_46472_()) && cell.pos.m_123333_(pos) < 48) return true;
            }
        }
        return false;
    }

    /**
     * At most 256 cells are restored and 4096 probed per call, shared across restoring loans in
     * map order.
     */
    static void tick(MinecraftServer server) {
        SecretEntranceTerrain data = get(server);
        int budget = 256;
        int probes = 4096;
        for (UUID id : java.util.List.copyOf(data.loans.keySet())) {
            if (budget <= 0 || probes <= 0) break;
            Loan loan = data.loans.get(id);
            if (!loan.restoring) continue;
            data.loans.remove(id);
            data.loans.put(id, loan);
            // A single loan gets at most 512 probes per call, so one large loan cannot use the
            // whole budget.
            int visits = Math.min(512, loan.cells.size());
            while (visits-- > 0 && !loan.cells.isEmpty() && budget > 0 && probes-- > 0) {
                int i = Math.floorMod(loan.cursor++, loan.cells.size());
                Cell cell = loan.cells.get(i);
                ServerLevel level = server.m_129880_(cell.world);
                // A cell in a missing dimension or unloaded chunk stays in the list; only a probe
                // is spent and the cursor moves past it.
                if (level == null || !ChunkResidency.isResident(level, cell.pos)) continue;
                BlockState current = level.m_8055_(cell.pos);
                BlockEntity entity = level.m_7702_(cell.pos);
                // The cell counts as owned only if there is no block entity or it carries this
                // event's UUID, and the block is air or the same block as placed; otherwise it is
                // left as found.
                boolean ownedEntity = entity == null || (entity.getPersistentData().m_128403_(OWNER)
                        && entity.getPersistentData().m_128342_(OWNER).equals(id));
                boolean owned = ownedEntity && (current.m_60795_() || current.m_60713_(cell.placed.m_60734_()));
                if (owned && !current.equals(cell.before)) {
                    level.m_46747_(cell.pos);
                    RealmGateEcho.quietSet(level, cell.pos, cell.before, 18);
                }
                // The cell is dropped whether or not it was reverted. Resetting the cursor to i
                // aims the next probe at the element that slid into that index: with cells A, B, C
                // and cursor 1, B is removed and C comes next.
                loan.cells.remove(i);
                loan.cursor = i;
                data.reserved.getOrDefault(cell.world, Map.of()).remove(cell.pos);
                budget--;
                data.m_77762_();
            }
            if (loan.cells.isEmpty()) {
                data.loans.remove(id);
                data.m_77762_();
            }
        }
    }

    /**
     * Skips rows without an Event UUID and cells whose World string does not parse as a resource
     * location; block states are read against the block registry.
     */
    public static SecretEntranceTerrain read(CompoundTag tag) {
        SecretEntranceTerrain data = new SecretEntranceTerrain();
        for (Tag raw : tag.m_128437_("Loans", 10)) {
            CompoundTag row = (CompoundTag) raw;
            if (!row.m_128403_("Event")) continue;
            Loan loan = new Loan();
            loan.complete = row.m_128471_("Complete");
            loan.restoring = row.m_128471_("Restoring");
            for (Tag rawCell : row.m_128437_("Cells", 10)) {
                CompoundTag cell = (CompoundTag) rawCell;
                ResourceLocation id = ResourceLocation.m_135820_(cell.m_128461_("World"));
                if (id == null) continue;
                loan.cells.add(new Cell(ResourceKey.m_135785_(Registries.f_256858_, id),
                        BlockPos.m_122022_(cell.m_128454_("Pos")),
                        NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), cell.m_128469_("Before")),
                        NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), cell.m_128469_("Placed"))));
            }
            data.loans.put(row.m_128342_("Event"), loan);
            for (Cell cell : loan.cells) data.reserved.computeIfAbsent(cell.world, key -> new HashMap<>())
                    .put(cell.pos, row.m_128342_("Event"));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag rows = new ListTag();
        loans.forEach((id, loan) -> {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Event", id);
            row.m_128379_("Complete", loan.complete);
            row.m_128379_("Restoring", loan.restoring);
            ListTag cells = new ListTag();
            for (Cell cell : loan.cells) {
                CompoundTag value = new CompoundTag();
                value.m_128359_("World", cell.world.m_135782_().toString());
                value.m_128356_("Pos", cell.pos.m_121878_());
                value.m_128365_("Before", NbtUtils.m_129202_(cell.before));
                value.m_128365_("Placed", NbtUtils.m_129202_(cell.placed));
                cells.add(value);
            }
            row.m_128365_("Cells", cells);
            rows.add(row);
        });
        tag.m_128365_("Loans", rows);
        return tag;
    }
}
