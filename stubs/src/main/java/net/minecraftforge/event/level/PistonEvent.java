// Stand-in for Forge's PistonEvent: a piston is about to move (Pre, cancelable) or has moved (Post).
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.eventbus.api.Cancelable;

public class PistonEvent extends BlockEvent {
    private final Direction direction;
    private final PistonMoveType moveType;

    public PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
        super(level, pos, level.m_8055_(pos));
        this.direction = direction;
        this.moveType = moveType;
    }

    public Direction getDirection() {
        return direction;
    }

    /** The block right in front of the piston face. */
    public BlockPos getFaceOffsetPos() {
        return getPos().m_121945_(direction);
    }

    /** A resolver for the blocks this move affects (null when the level is not a full Level). */
    public PistonStructureResolver getStructureHelper() {
        if (getLevel() instanceof Level level) {
            return new PistonStructureResolver(level, getPos(), direction, moveType == PistonMoveType.EXTEND);
        }
        return null;
    }

    /** The piston is about to move; cancel to stop it. */
    @Cancelable
    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
            super(level, pos, direction, moveType);
        }
    }

    /** Whether the piston pushes out or pulls back. */
    public enum PistonMoveType {
        EXTEND, RETRACT
    }
}
