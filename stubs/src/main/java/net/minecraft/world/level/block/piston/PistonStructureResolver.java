// Stand-in for Minecraft's PistonStructureResolver: works out which blocks a piston would push (a straight line of non-air blocks in front of it, at most 12) and which it would break (none here: the stand-in blocks have no push reaction).
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class PistonStructureResolver {
    /** The most blocks one piston moves. */
    public static final int MAX_PUSH_DEPTH = 12;

    private final Level level;
    private final BlockPos pistonPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction facing, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.pushDirection = extending ? facing : facing.m_122424_();
    }

    /** resolve: true when the line can move (it ends in air within MAX_PUSH_DEPTH blocks) */
    public boolean m_60422_() {
        toPush.clear();
        toDestroy.clear();
        BlockPos at = pistonPos.m_121945_(pushDirection);
        for (int i = 0; i <= MAX_PUSH_DEPTH; i++) {
            if (level.m_8055_(at).m_60795_()) {
                return true;
            }
            if (i == MAX_PUSH_DEPTH) {
                break;
            }
            toPush.add(at);
            at = at.m_121945_(pushDirection);
        }
        toPush.clear();
        return false;
    }

    /** getToPush */
    public List<BlockPos> m_60436_() {
        return toPush;
    }

    /** getToDestroy */
    public List<BlockPos> m_60437_() {
        return toDestroy;
    }

    // Readable names (newer part files call these).
    public boolean resolve() {
        return m_60422_();
    }

    public List<BlockPos> getToPush() {
        return m_60436_();
    }

    public List<BlockPos> getToDestroy() {
        return m_60437_();
    }

    /** getPushDirection */
    public Direction m_155942_() {
        return pushDirection;
    }
}
