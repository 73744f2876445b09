// Stand-in for Minecraft's Path: the block positions a mob walks through toward a target.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;

public class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private int nextNodeIndex;

    public Path(List<BlockPos> nodes, BlockPos target) {
        this.nodes = new ArrayList<>(nodes);
        this.target = target;
    }

    /** isDone: every node has been walked */
    public boolean m_77392_() {
        return nextNodeIndex >= nodes.size();
    }

    /** Host use: the next node is reached. */
    public void advance() {
        nextNodeIndex++;
    }

    /** The block the path leads to. */
    public BlockPos target() {
        return target;
    }
}
