// Stand-in for Minecraft's ProjectileUtil: finds the first entity a moving shot or a look ray passes through.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /**
     * getEntityHitResult: the nearest entity (not the shooter) in the area whose grown box the segment crosses; the hit
     * is reported at the entity's position.
     */
    public static EntityHitResult m_37304_(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        EntityHitResult hit = nearest(level, shooter, from, to, area, filter, Double.MAX_VALUE, 0.3);
        return hit == null ? null : new EntityHitResult(hit.m_82443_());
    }

    /** getEntityHitResult: the nearest entity within the squared distance whose box the segment crosses. */
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter,
            double maxDistanceSqr) {
        return nearest(shooter.m_9236_(), shooter, from, to, area, filter, maxDistanceSqr, 0.0);
    }

    /**
     * getHitResultOnMoveVector: what the projectile hits moving one step along its velocity: an entity before the
     * first block in the way, else that block, else a miss.
     */
    public static HitResult m_278158_(Entity projectile, Predicate<Entity> filter) {
        Vec3 from = projectile.m_20182_();
        Vec3 to = from.m_82549_(projectile.m_20184_());
        BlockHitResult block = projectile.m_9236_() == null ? null : projectile.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, projectile));
        if (block != null && block.m_6662_() != HitResult.Type.MISS) {
            to = block.m_82450_();
        }
        EntityHitResult hit = m_37304_(projectile.m_9236_(), projectile, from, to,
                projectile.m_20191_().m_82369_(projectile.m_20184_()).m_82400_(1.0), filter);
        if (hit != null) {
            return hit;
        }
        return block != null && block.m_6662_() != HitResult.Type.MISS ? block : BlockHitResult.m_82426_(to, Direction.UP, BlockPos.m_274446_(to));
    }

    private static EntityHitResult nearest(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area,
            Predicate<Entity> filter, double maxDistanceSqr, double grow) {
        if (level == null) {
            return null;
        }
        Entity best = null;
        Vec3 bestAt = null;
        double bestDist = maxDistanceSqr;
        for (Entity candidate : level.m_6443_(Entity.class, area, e -> e != shooter && filter.test(e))) {
            AABB box = candidate.m_20191_().m_82400_(grow);
            Optional<Vec3> at = box.m_82371_(from, to);
            if (at.isPresent()) {
                double d = from.m_82557_(at.get());
                if (d < bestDist) {
                    best = candidate;
                    bestAt = at.get();
                    bestDist = d;
                }
            }
        }
        return best == null ? null : new EntityHitResult(best, bestAt);
    }

    /** getEntityHitResult (readable name) */
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        return m_37304_(level, shooter, from, to, area, filter);
    }

    /** getMobArrow(shooter, ammo, power): an arrow shot by the mob, at its eyes, owned by it */
    public static AbstractArrow m_37300_(net.minecraft.world.entity.LivingEntity shooter, net.minecraft.world.item.ItemStack ammo, float power) {
        Arrow arrow = new Arrow(net.minecraft.world.entity.EntityType.f_20548_, shooter.m_9236_());
        arrow.m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_());
        arrow.m_5602_(shooter);
        return arrow;
    }
}
