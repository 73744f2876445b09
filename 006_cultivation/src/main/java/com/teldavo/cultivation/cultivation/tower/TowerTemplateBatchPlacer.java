/*
 * Restores a fixed 93x36x93 block structure from a compressed NBT template, a bounded batch of
 * cells per call. read loads the template, install validates it and publishes a Blueprint, and
 * step compares cells with the level and rewrites those that differ until its Budget is spent or a
 * cell's chunks are not resident. step returns the cursor to resume from, so the caller keeps it
 * between calls. Until install has succeeded, step returns the cursor unchanged.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.util.ChunkResidency;

import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.state.BlockState;

/** Bounded, template-based recovery for the large seal barrier. */
public final class TowerTemplateBatchPlacer
{
    /**
     * VOLUME is the product of the extents, 93 * 36 * 93 = 311364, and it sizes both the per-cell
     * array and the full sweep in step.
     */
    public static final int X = 93, Y = 36, Z = 93;
    public static final int VOLUME = 311364;
    public static final ResourceLocation RESOURCE = new ResourceLocation("teldavo_cultivation",
            "structures/tower/sealed_beast_realm.nbt");
    /**
     * Volatile so that a Blueprint published by install is visible to later callers; step reads it
     * into a local once, so a single call never mixes two blueprints.
     */
    private static volatile Blueprint blueprint;
    private static boolean writing;

    public record Blueprint(BlockState[] palette, int[] states)
    {
        public BlockState state(int index)
        {
            return this.palette[this.states[index]];
        }
    }

    public static final class Budget
    {
        public int writes;
        public int visits;
        public final long deadline;

        public Budget()
        {
            this(2_048, 8_192, 3_000_000L);
        }

        public Budget(int writes, int visits, long nanos)
        {
            this.writes = writes;
            this.visits = visits;
            this.deadline = System.nanoTime() + nanos;
        }

        public boolean spent()
        {
            // Any one count reaching zero, or the deadline passing, ends the batch; the deadline
            // is fixed at construction, so time that passes before step is called also counts.
            return this.writes <= 0 || this.visits <= 0 || System.nanoTime() >= this.deadline;
        }
    }

    private TowerTemplateBatchPlacer()
    {
    }
    public static CompoundTag read(ResourceManager manager) throws IOException
    {
        try (InputStream stream = manager.m_215593_(RESOURCE).m_215507_())
        {
            return NbtIo.m_128939_(stream);
        }
    }

    public static void install(CompoundTag root)
    {
        // 3 = int tag, 10 = compound tag
        ListTag size = root.m_128437_("size", 3);
        if (size.size() != 3 || size.m_128763_(0) != X || size.m_128763_(1) != Y || size.m_128763_(2) != Z)
            throw new IllegalArgumentException("Sealed realm must be " + X + "x" + Y + "x" + Z);
        ListTag tags = root.m_128437_("palette", 10);
        BlockState[] palette = new BlockState[tags.size()];
        for (int i = 0; i < palette.length; i++)
            palette[i] = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), tags.m_128728_(i));
        int[] states = new int[VOLUME];
        BitSet seen = new BitSet(VOLUME);
        ListTag blocks = root.m_128437_("blocks", 10);
        // Exactly VOLUME entries, each in range and none repeated, means every cell is assigned
        // exactly once.
        if (blocks.size() != VOLUME)
            throw new IllegalArgumentException("Sealed realm must describe all " + VOLUME + " cells");
        for (int i = 0; i < blocks.size(); i++)
        {
            CompoundTag entry = blocks.m_128728_(i);
            ListTag posList = entry.m_128437_("pos", 3);
            if (entry.m_128425_("nbt", 10))
                throw new IllegalArgumentException("Unexpected block entity at " + posList);
            int x = posList.m_128763_(0), y = posList.m_128763_(1), z = posList.m_128763_(2), state = entry.m_128451_("state");
            if (x < 0 || x >= X || y < 0 || y >= Y || z < 0 || z >= Z || state < 0 || state >= palette.length)
                throw new IllegalArgumentException("Invalid realm cell " + posList);
            int cell = index(x, y, z);
            if (seen.get(cell))
                throw new IllegalArgumentException("Duplicate realm cell " + posList);
            seen.set(cell);
            states[cell] = state;
        }
        // Published only after every check passes; an exception leaves the previous blueprint, or
        // none, in place.
        blueprint = new Blueprint(palette, states);
    }

    public static boolean ready()
    {
        return blueprint != null;
    }

    public static Blueprint blueprint()
    {
        return blueprint;
    }

    public static boolean writing()
    {
        return writing;
    }

    public static int index(int x, int y, int z)
    {
        // Y varies fastest, then x, then z: index(1, 2, 3) = 2 + 36 * (1 + 93 * 3) = 10082.
        return y + Y * (x + X * z);
    }

    public static BlockPos local(int index)
    {
        // Inverts index: for 10082, x = 10082 / 36 % 93 = 1, y = 10082 % 36 = 2, z = 10082 / 3348
        // = 3.
        return new BlockPos(index / Y % X, index % Y, index / (X * Y));
    }

    /** Positions are sealed-shell-local. Null indices deliberately restore every cell. */
    public static int step(ServerLevel level, BlockPos origin, int cursor, int[] dirty, Budget budget)
    {
        Blueprint data = blueprint;
        if (data == null)
            return cursor;
        // Without a dirty list the sweep covers every cell in index order; with one, cursor walks
        // the list and each element names a cell.
        int length = dirty == null ? VOLUME : dirty.length;
        for (; cursor < length && !budget.spent(); cursor++)
        {
            int index = dirty == null ? cursor : dirty[cursor];
            BlockPos pos = origin.m_121955_(local(index));
            // Never force a colossal seal area to generate; stop at the first non-resident cell.
            if (!ChunkResidency.isHaloResident(level, pos, 2))
                return cursor;
            budget.visits--;
            BlockState state = data.state(index);
            if (!level.m_8055_(pos).equals(state))
            {
                writing = true;
                try
                {
                    // Flag 2 sends the change to clients and flag 16 skips neighbour shape
                    // updates; the writing flag is true only during this write, and the finally
                    // block clears it even if the write fails.
                    TowerRuntime.authorizedWrite(() -> level.m_7731_(pos, state, 2 | 16));
                }
                finally
                {
                    writing = false;
                }
                budget.writes--;
            }
        }
        // Equals the list length, or VOLUME, once the work is done; otherwise it is where the next
        // call should resume.
        return cursor;
    }
}
