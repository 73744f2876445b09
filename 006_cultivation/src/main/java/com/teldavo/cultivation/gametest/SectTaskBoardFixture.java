/*
 * Arranges a real six-cell sect task board inside a game test and later undoes it, reaching into
 * sect territory fields by reflection. place snapshots the sect's territory revision and chunk set
 * into a static map keyed by sect id, claims the board's chunks and builds the cells. It then
 * validates the board and opens board sessions for the given players. arrive and remove read that
 * snapshot, so place must run first for the same sect; remove consumes the snapshot and restores
 * the territory. The other helpers total escrowed task rewards, clear a gate area and format NPC
 * admission state for assertion messages.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.SectTaskBoardBlock;
import com.teldavo.cultivation.block.SectTaskBoardBlockEntity;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Real-board arrange/undo for game tests. */
public final class SectTaskBoardFixture {
    /**
     * Snapshot taken by place: the anchor and board id needed to break the board later, the
     * territory object itself, and copies of its revision and chunk set so remove can put them
     * back.
     */
    private record Previous(BlockPos anchor, UUID board, Object territory, long revision, Set<Long> chunks) {}
    /**
     * Static and keyed by sect id, so it lasts across calls. A second place for the same sect
     * before remove replaces the entry, and remove then restores the state seen by that second
     * call.
     */
    private static final Map<String, Previous> PREVIOUS = new HashMap<>();

    private SectTaskBoardFixture() {}

    public static void place(GameTestHelper helper, SectSavedData data, SectSavedData.SectRecord sect,
                      BlockPos anchor, ServerPlayer... players) {
        ServerLevel level = helper.m_177100_();
        // A fresh id is stamped on every cell's block entity and passed to validate, tying the six
        // cells to one board.
        UUID id = UUID.randomUUID();
        try {
            Field territoryField = SectSavedData.SectRecord.class.getDeclaredField("territory");
            territoryField.setAccessible(true);
            Object territory = territoryField.get(sect);
            Field revision = territory.getClass().getDeclaredField("revision");
            revision.setAccessible(true);
            Field chunksField = territory.getClass().getDeclaredField("chunks");
            chunksField.setAccessible(true);
            @SuppressWarnings("unchecked") Set<Long> chunks = (Set<Long>) chunksField.get(territory);
            // The chunk set is copied before it is changed below; storing the live set would let
            // the added chunks leak into the snapshot.
            PREVIOUS.put(sect.id, new Previous(anchor, id, territory, revision.getLong(territory),
                    new HashSet<>(chunks)));

            // Claim every board cell's chunk for the sect territory.
            revision.setLong(territory, 1L);
            // Three columns by two rows gives six cells. cell maps each column and row to a
            // position relative to the anchor facing north, and the same column and row go into
            // the block state.
            for (int c = 0; c < 3; ++c) {
                for (int r = 0; r < 2; ++r) {
                    BlockPos pos = SectTaskBoardBlock.cell(anchor, Direction.NORTH, c, r);
                    // Shifting by 4 turns block coordinates into chunk coordinates, e.g. a block
                    // at 37 falls in chunk 2 and one at -1 in chunk -1. Cells that share a chunk
                    // add it only once, since chunks is a set.
                    chunks.add(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
                    BlockState state = ModBlocks.SECT_TASK_BOARD.get().m_49966_()
                            .m_61124_(SectTaskBoardBlock.FACING, Direction.NORTH)
                            .m_61124_(SectTaskBoardBlock.COLUMN, c)
                            .m_61124_(SectTaskBoardBlock.ROW, r);
                    // The block entity is fetched right after the state is set, so the cast on the
                    // next line assumes that placing this state created a SectTaskBoardBlockEntity
                    // at pos.
                    level.m_7731_(pos, state, 18);
                    ((SectTaskBoardBlockEntity) level.m_7702_(pos)).boardId = id;
                }
            }
            // Invalidate the cached territory index.
            Field index = SectSavedData.class.getDeclaredField("territoryIndex");
            index.setAccessible(true);
            // Nulling the index after the chunk edits makes territory lookups rebuild from the
            // updated chunk set instead of a cached one.
            index.set(data, null);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Legacy task fixture territory", exception);
        }

        // Validation runs only after the territory and cells exist. The assertions fail the test
        // if the board is not enabled for the sect or if any player lacks a session.
        data.taskBoards.validate(level, anchor, level.m_8055_(anchor), id);
        helper.m_246336_(data.taskBoards.enabled(level, sect.id),
                "Economic fixture requires a real valid task board");
        for (ServerPlayer player : players) {
            // Each player is moved 1.5 blocks from the anchor on two axes before open is called
            // with that player and the anchor.
            player.m_6034_(anchor.m_123341_() + 1.5D, anchor.m_123342_(), anchor.m_123343_() - 1.5D);
            data.taskBoards.open(player, anchor);
            helper.m_246336_(data.taskBoards.authorized(player, sect.id),
                    "Economic actor must hold a real board session");
        }
    }

    public static void remove(SectSavedData data, SectSavedData.SectRecord sect, ServerLevel level) {
        // Removing the entry makes a second remove for the same sect a no-op, and a sect that was
        // never placed is ignored.
        Previous old = PREVIOUS.remove(sect.id);
        if (old == null) return;
        data.taskBoards.breakBoard(level, old.anchor, Direction.NORTH, old.board, false, old.anchor);
        try {
            Field revision = old.territory.getClass().getDeclaredField("revision");
            revision.setAccessible(true);
            revision.setLong(old.territory, old.revision);
            Field chunks = old.territory.getClass().getDeclaredField("chunks");
            chunks.setAccessible(true);
            @SuppressWarnings("unchecked") Set<Long> values = (Set<Long>) chunks.get(old.territory);
            // The live set is cleared and refilled in place, not replaced, so the territory keeps
            // the same set object while its contents go back to the snapshot.
            values.clear();
            values.addAll(old.chunks);
            Field index = SectSavedData.class.getDeclaredField("territoryIndex");
            index.setAccessible(true);
            index.set(data, null);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static void arrive(GameTestHelper helper, SectSavedData data, SectSavedData.SectRecord sect,
                       WanderingCultivatorEntity npc) {
        // Requires an earlier place for this sect with no remove since; otherwise get returns null
        // and this line throws.
        BlockPos anchor = PREVIOUS.get(sect.id).anchor;
        BlockPos stand = anchor.m_122012_().m_122029_();
        // A 3 by 3 area around the standing spot: each of the 9 columns gets stone underneath and
        // air at foot and head height.
        for (int x = -1; x <= 1; ++x) {
            for (int z = -1; z <= 1; ++z) {
                BlockPos p = stand.m_7918_(x, 0, z);
                // Stone footing with clear headroom, leaving board cells in place.
                helper.m_177100_().m_7731_(p.m_7495_(), Blocks.f_50069_.m_49966_(), 18);
                for (BlockPos clear : List.of(p, p.m_7494_())) {
                    // Board cells inside the area are skipped, so the clearing never breaks the
                    // board that the return check depends on.
                    if (!helper.m_177100_().m_8055_(clear).m_60713_(ModBlocks.SECT_TASK_BOARD.get())) {
                        helper.m_177100_().m_7731_(clear, Blocks.f_50016_.m_49966_(), 18);
                    }
                }
            }
        }
        // Adding 0.5 centers the NPC on the stand block. A single expedition tick then runs, and
        // the assertion expects the NPC to be no longer busy afterward.
        npc.m_7678_(stand.m_123341_() + 0.5D, stand.m_123342_(), stand.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.expedition.tick(npc);
        helper.m_246336_(!data.expedition.busy(npc.m_20148_()),
                "The real return callback must commit only at the valid board");
    }

    /**
     * Sums the stack counts of item across the escrowRewards of every task whose issuerUuid equals
     * issuer; e.g. tasks escrowing 3 and 5 of the item give 8, and no matching task gives 0.
     * issuer must not be null, since equals is called on it.
     */
    public static int escrowedBy(SectSavedData.SectRecord sect, UUID issuer, Item item) {
        try {
            Field tasks = sect.getClass().getDeclaredField("tasks");
            tasks.setAccessible(true);
            Map<?, ?> values = (Map<?, ?>) tasks.get(sect);
            int total = 0;
            for (Object task : values.values()) {
                // Fields are looked up on each task's runtime class, so every task object must
                // declare issuerUuid and escrowRewards itself.
                Field owner = task.getClass().getDeclaredField("issuerUuid");
                owner.setAccessible(true);
                if (!issuer.equals(owner.get(task))) continue;
                Field rewards = task.getClass().getDeclaredField("escrowRewards");
                rewards.setAccessible(true);
                @SuppressWarnings("unchecked") List<ItemStack> stacks = (List<ItemStack>) rewards.get(task);
                for (ItemStack stack : stacks) if (stack.m_150930_(item)) total += stack.m_41613_();
            }
            return total;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static void prepareExit(GameTestHelper helper, SectSavedData data, SectSavedData.SectRecord sect,
                            BlockPos center) {
        // Clear a floored area east of the center and register it as the sect gate.
        BlockPos exit = center.m_122030_(7);
        ServerLevel level = helper.m_177100_();
        for (int x = -3; x <= 3; ++x) {
            for (int z = -3; z <= 3; ++z) {
                BlockPos p = exit.m_7918_(x, 0, z);
                level.m_7731_(p.m_7495_(), Blocks.f_50069_.m_49966_(), 18);
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 18);
                level.m_7731_(p.m_7494_(), Blocks.f_50016_.m_49966_(), 18);
            }
        }
        // The cleared center position is registered as the sect_gate building for this sect.
        data.registerBuilding(sect.id, "sect_gate", exit, 1, 1);
    }

    public static String admissionState(SectSavedData data, SectSavedData.SectRecord sect,
                                 WanderingCultivatorEntity npc) {
        try {
            // getDeclaredMethod matches parameter types exactly, so the lookup uses
            // npc.getClass(); if the private method does not declare that exact type,
            // NoSuchMethodException is thrown and wrapped below.
            Method gate = SectSavedData.class.getDeclaredMethod(
                    "expeditionGate272", ServerLevel.class, String.class, npc.getClass());
            gate.setAccessible(true);
            // Returns a bracketed, comma-separated line of realm, stored member realm, gate
            // result, target, trade freeze, tick count and expedition busy flag, for appending to
            // assertion messages.
            return " [realm=" + npc.getRealm()
                    + ", record=" + data.memberRealmIdForGameTest(sect.id, npc.m_20148_())
                    + ", gate=" + gate.invoke(data, npc.m_9236_(), sect.id, npc)
                    + ", target=" + npc.m_5448_()
                    + ", trade=" + npc.isTradingFreeze()
                    + ", tick=" + npc.f_19797_ + ", busy=" + data.expedition.busy(npc.m_20148_()) + "]";
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
