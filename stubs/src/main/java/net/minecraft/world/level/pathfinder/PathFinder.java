// Stand-in for Minecraft's PathFinder: finds paths with a node evaluator within a node budget (the stand-in runs straight to the nearest target).
package net.minecraft.world.level.pathfinder;

public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /** The evaluator this finder rates blocks with. */
    public NodeEvaluator evaluator() {
        return nodeEvaluator;
    }
}
