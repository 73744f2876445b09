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

    /**
     * A path through the nodes toward the target; {@code reached} says whether it ends at the
     * target, which the stand-in reads from the last node (see canReach).
     */
    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this(nodes.stream().map(Node::m_77288_).toList(), target);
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

    /** canReach: the last node is the target */
    public boolean m_77403_() {
        return !nodes.isEmpty() && nodes.get(nodes.size() - 1).equals(target);
    }

    /** canReach (readable name) */
    public boolean canReach() {
        return m_77403_();
    }

    /** getEndNode: the last node, or null for an empty path */
    public Node m_77395_() {
        if (nodes.isEmpty()) {
            return null;
        }
        BlockPos last = nodes.get(nodes.size() - 1);
        return new Node(last.m_123341_(), last.m_123342_(), last.m_123343_());
    }

    /** getNextNodeIndex */
    public int m_77399_() {
        return nextNodeIndex;
    }

    /** setNextNodeIndex */
    public void m_77393_(int index) {
        this.nextNodeIndex = index;
    }

    /** getNodeCount */
    public int m_77398_() {
        return nodes.size();
    }

    /** getNode(index) */
    public Node m_77375_(int index) {
        BlockPos pos = nodes.get(index);
        return new Node(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** getNextNodePos */
    public BlockPos m_77400_() {
        return nodes.get(Math.min(nextNodeIndex, nodes.size() - 1));
    }

    /** getTarget */
    public BlockPos m_77406_() {
        return target;
    }

    /** getNextEntityPos: the centre of the next node at its floor */
    public net.minecraft.world.phys.Vec3 m_77380_(net.minecraft.world.entity.Entity entity) {
        BlockPos next = m_77400_();
        return new net.minecraft.world.phys.Vec3(next.m_123341_() + 0.5D, next.m_123342_(), next.m_123343_() + 0.5D);
    }

    /** advance: the next node is reached */
    public void m_77374_() {
        nextNodeIndex++;
    }
}
