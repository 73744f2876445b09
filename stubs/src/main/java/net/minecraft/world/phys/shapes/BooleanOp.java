// Stand-in for Minecraft's BooleanOp: how two shapes are combined, cell by cell (inside the first, inside the second).
package net.minecraft.world.phys.shapes;

@FunctionalInterface
public interface BooleanOp {
    /** NOT_SAME: inside exactly one of the two shapes */
    BooleanOp f_82687_ = (first, second) -> first != second;

    /** AND: inside both shapes */
    BooleanOp f_82689_ = (first, second) -> first && second;

    /** Whether a cell inside (or outside) the first and the second shape belongs to the result. */
    boolean apply(boolean first, boolean second);
}
