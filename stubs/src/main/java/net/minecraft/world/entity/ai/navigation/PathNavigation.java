// Stand-in for Minecraft's PathNavigation: a mob's current path; the stand-in has no pathfinder, so paths run straight to the target.
package net.minecraft.world.entity.ai.navigation;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

public abstract class PathNavigation {
    /** mob */
    protected final Mob f_26494_;
    /** level */
    protected final Level f_26495_;
    /** path: the path being followed, or null */
    protected Path f_26496_;

    protected PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    /** createPath(target, accuracy): a straight path from the mob's block to the target */
    public Path m_7864_(BlockPos target, int accuracy) {
        if (target == null) {
            return null;
        }
        return new Path(List.of(f_26494_.m_20183_(), target), target);
    }

    /** moveTo(x, y, z, speed): follows a new path to the block there; true when there is one */
    public boolean m_26519_(double x, double y, double z, double speed) {
        f_26496_ = m_7864_(BlockPos.m_274446_(new net.minecraft.world.phys.Vec3(x, y, z)), 1);
        return f_26496_ != null;
    }

    /** getTargetPos: the target of the current path, or null */
    public BlockPos m_26567_() {
        return f_26496_ == null ? null : f_26496_.target();
    }

    /** isDone */
    public boolean m_26571_() {
        return f_26496_ == null || f_26496_.m_77392_();
    }

    /** stop */
    public void m_26573_() {
        f_26496_ = null;
    }

    /** moveTo(entity, speed): follows a new path to the entity's block; true when there is one */
    public boolean m_5624_(net.minecraft.world.entity.Entity target, double speed) {
        f_26496_ = target == null ? null : m_7864_(target.m_20183_(), 1);
        return f_26496_ != null;
    }

    /** moveTo(path, speed): follows the given path; true when there is one */
    public boolean m_26536_(Path path, double speed) {
        f_26496_ = path;
        return path != null;
    }
}
