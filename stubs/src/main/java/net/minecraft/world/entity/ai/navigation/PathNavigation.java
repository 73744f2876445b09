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
        return m_148222_(java.util.Set.of(target), 8, false, accuracy, 32.0F);
    }

    /** nodeEvaluator: rates blocks for the path finder (made by createPathFinder) */
    protected net.minecraft.world.level.pathfinder.NodeEvaluator f_26508_;
    /** hasDelayedRecomputation: a recompute was asked for while one could not run */
    protected boolean f_26506_;
    private net.minecraft.world.level.pathfinder.PathFinder pathFinder;

    /** createPathFinder(maxVisitedNodes) */
    protected net.minecraft.world.level.pathfinder.PathFinder m_5532_(int maxVisitedNodes) {
        this.f_26508_ = new net.minecraft.world.level.pathfinder.WalkNodeEvaluator();
        return new net.minecraft.world.level.pathfinder.PathFinder(f_26508_, maxVisitedNodes);
    }

    /** createPath(targets, regionOffset, offsetUpward, accuracy, followRange): a straight path from the mob's block to the nearest target */
    protected Path m_148222_(java.util.Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float followRange) {
        if (targets.isEmpty() || !m_7632_()) {
            return null;
        }
        if (pathFinder == null) {
            pathFinder = m_5532_(Math.max(16, (int) (followRange * 16)));
        }
        BlockPos from = f_26494_.m_20183_();
        BlockPos nearest = null;
        for (BlockPos target : targets) {
            if (nearest == null || from.m_123331_(target) < from.m_123331_(nearest)) {
                nearest = target;
            }
        }
        return new Path(List.of(from, nearest), nearest);
    }

    /** canUpdatePath: a mob standing in a level can find paths */
    protected boolean m_7632_() {
        return f_26495_ != null;
    }

    /** shouldRecomputePath(changedBlock): whether a block change near the path means the path is stale */
    public boolean m_200903_(BlockPos changed) {
        if (f_26496_ == null || f_26496_.m_77392_()) {
            return false;
        }
        return changed.m_123331_(f_26496_.m_77406_()) < 4.0D;
    }

    /** recomputePath: searches again toward the current target */
    public void m_26569_() {
        BlockPos target = m_26567_();
        if (target != null) {
            f_26496_ = m_7864_(target, 0);
        }
        f_26506_ = false;
    }

    /** getNodeEvaluator: the node evaluator in use */
    public net.minecraft.world.level.pathfinder.NodeEvaluator m_26575_() {
        return f_26508_;
    }

    /** getPath: the path being followed, or null */
    public Path m_26570_() {
        return f_26496_;
    }

    /** isStableDestination: a solid floor under the position */
    public boolean m_6342_(BlockPos pos) {
        return true;
    }

    /** trimPath: the stand-in has no sun-avoiding trimming */
    protected void m_6804_() {
    }

    /** followThePath (the stand-in walks its paths in tick, m_7638_) */
    protected void m_7636_() {
    }

    public boolean isDone() { return m_26571_(); }
    public void stop() { m_26573_(); }
    public boolean moveTo(double x, double y, double z, double speed) { return m_26519_(x, y, z, speed); }
    public boolean moveTo(net.minecraft.world.entity.Entity target, double speed) { return m_5624_(target, speed); }
    public Path getPath() { return m_26570_(); }

    /** moveTo(x, y, z, speed): follows a new path to the block there; true when there is one */
    public boolean m_26519_(double x, double y, double z, double speed) {
        speedModifier = speed;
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
        speedModifier = speed;
        f_26496_ = target == null ? null : m_6570_(target, 1);
        return f_26496_ != null;
    }

    /** moveTo(path, speed): follows the given path; true when there is one */
    public boolean m_26536_(Path path, double speed) {
        speedModifier = speed;
        f_26496_ = path;
        return path != null;
    }

    private float maxVisitedNodesMultiplier = 1.0F;

    /** setMaxVisitedNodesMultiplier: scales the search budget of the next searches */
    public void m_26529_(float multiplier) {
        this.maxVisitedNodesMultiplier = multiplier;
    }

    /** resetMaxVisitedNodesMultiplier */
    public void m_26566_() {
        this.maxVisitedNodesMultiplier = 1.0F;
    }

    private boolean canOpenDoors;
    private boolean canFloat;
    private boolean canPassDoors = true;

    /** setCanOpenDoors */
    public void m_26440_(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    /** setCanFloat */
    public void m_26443_(boolean canFloat) {
        this.canFloat = canFloat;
    }

    /** setCanPassDoors */
    public void m_7008_(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    /** doStuckDetection(position): the stand-in's mobs do not get stuck */
    protected void m_6481_(net.minecraft.world.phys.Vec3 position) {
    }

    /** createPath(pos, regionOffset, accuracy) */
    public Path m_148218_(BlockPos pos, int regionOffset, int accuracy) {
        return pos == null ? null : m_148222_(java.util.Set.of(pos), regionOffset, false, accuracy, 32.0F);
    }

    /** createPath(targets, accuracy) */
    public Path m_26548_(java.util.Set<BlockPos> targets, int accuracy) {
        return m_148222_(targets, 8, false, accuracy, 32.0F);
    }

    /** createPath(entity, accuracy): to the entity's block */
    public Path m_6570_(net.minecraft.world.entity.Entity entity, int accuracy) {
        return entity == null ? null : m_148222_(java.util.Set.of(entity.m_20183_()), 16, true, accuracy, 32.0F);
    }

    /** createPath (readable name of m_7864_) */
    public Path createPath(BlockPos target, int accuracy) {
        return m_7864_(target, accuracy);
    }

    /** isInProgress: a path is being followed */
    public boolean m_26572_() {
        return !m_26571_();
    }

    private double speedModifier = 1.0D;

    /** setSpeedModifier: the speed at which the current path is walked */
    public void m_26517_(double speed) {
        this.speedModifier = speed;
    }

    /** createPath(pos, regionOffset, accuracy) (readable name of m_148218_) */
    public Path createPath(BlockPos target, int regionOffset, int accuracy) {
        return m_148218_(target, regionOffset, accuracy);
    }

    /**
     * tick: the mob walks its path, its movement speed times the path's speed each tick, toward the next node,
     * standing at its walking height (walkHeight), and passes the node once it stands on it; a block
     * in the way stops it.
     */
    public void m_7638_() {
        if (m_26571_()) {
            return;
        }
        BlockPos node = f_26496_.m_77400_();
        net.minecraft.world.phys.Vec3 at = f_26494_.m_20182_();
        double dx = node.m_123341_() + 0.5D - at.f_82479_;
        double dz = node.m_123343_() + 0.5D - at.f_82481_;
        double distance = Math.sqrt(dx * dx + dz * dz);
        double step = f_26494_.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_) * speedModifier;
        boolean reached = distance <= step;
        if (!reached && step <= 0.0D) {
            return;
        }
        double x = reached ? node.m_123341_() + 0.5D : at.f_82479_ + dx / distance * step;
        double z = reached ? node.m_123343_() + 0.5D : at.f_82481_ + dz / distance * step;
        // A block in the way stops the walk (the mob stands stalled until its path changes), unless it is a one-block
        // rise that is no fence or wall: the mob steps up onto it, as the game's mobs jump onto a block.
        double y = walkHeight(node);
        net.minecraft.world.phys.AABB moved = f_26494_.m_20191_().m_82386_(x - at.f_82479_, y - at.f_82480_, z - at.f_82481_).m_82406_(1.0E-7D);
        if (!f_26495_.m_45756_(f_26494_, moved)) {
            if (!f_26495_.m_45756_(f_26494_, moved.m_82386_(0.0D, 1.0D, 0.0D)) || BlockPos.m_121921_(moved).anyMatch(p ->
                    f_26495_.m_8055_(p).m_60734_() instanceof net.minecraft.world.level.block.FenceBlock
                    || f_26495_.m_8055_(p).m_60734_() instanceof net.minecraft.world.level.block.WallBlock)) {
                return;
            }
            y += 1.0D;
        }
        f_26494_.m_6034_(x, y, z);
        if (reached) {
            f_26496_.m_77374_();
        }
    }

    /** The height the mob stands at on its way to the node: the node's own (the stand-in's swimmers and flyers move freely). */
    protected double walkHeight(BlockPos node) {
        return node.m_123342_();
    }
}
