/*
 * Decides whether moving an entity to a destination must be refused because it would enter a
 * formation dome or maze ward that does not permit it, and resets the entity after a refusal.
 * denies gathers domes from both indexes near the destination column. For same-level moves of at
 * most 512 blocks it also gathers domes along the path's bounding box, then treats landing inside
 * or passing through a sphere as entry. Riders are checked recursively. deniesTerrain applies the
 * same two indexes to block edits.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.util.CommandTeleportScope;

import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 镇域移动守卫：拒绝未获通行许可的生物经传送或直接落位进入阵域或迷阵（含沿途穿越），
 * 乘客一并检查；命令传送不受限制。
 */
public final class FormationMovementGuard {
    private FormationMovementGuard() {}

    /** 阵域或迷阵是否禁止该实体改动此处地形。 */
    public static boolean deniesTerrain(ServerLevel level, BlockPos position, Entity actor) {
        return ActiveDomeIndex.get(level).denies(level, position, actor)
                || MazeWardIndex.get(level).geometry().denies(level, position, actor);
    }

    public static boolean denies(Entity entity, ServerLevel level, Vec3 destination) {
        // Moves made under a command-teleport scope are never refused.
        if (CommandTeleportScope.permits(entity)) return false;
        // A non-living entity without riders is let through. A non-living vehicle carrying riders
        // is judged only through its riders, because the dome loop skips non-living entities.
        if (!(entity instanceof LivingEntity) && entity.m_20197_().isEmpty()) return false;
        // Non-finite coordinates skip every check and are allowed.
        if (!Double.isFinite(destination.f_82479_) || !Double.isFinite(destination.f_82480_)
                || !Double.isFinite(destination.f_82481_)) return false;
        boolean samePlane = entity.m_9236_() == level;
        Vec3 origin = entity.m_20182_();
        // A same-level move shorter than 1e-6 blocks (squared 1e-12) counts as no move.
        if (samePlane && origin.m_82557_(destination) < 1.0E-12D) return false;

        ActiveDomeIndex mortal = ActiveDomeIndex.get(level);
        ActiveDomeIndex maze = MazeWardIndex.get(level).geometry();
        if (mortal.size() == 0 && maze.size() == 0) return false;
        // The set removes domes found by more than one query, so each is tested once.
        HashSet<ActiveDomeIndex.Dome> candidates = new HashSet<>();
        candidates.addAll(mortal.candidates(destination.f_82479_, destination.f_82481_));
        candidates.addAll(maze.candidates(destination.f_82479_, destination.f_82481_));
        double distance = origin.m_82554_(destination);
        // Cross-level moves and moves over 512 blocks test only the destination, with no sweep
        // along the path.
        if (samePlane && distance <= 512.0D) {
            AABB path = new AABB(origin, destination);
            candidates.addAll(mortal.intersecting(path));
            candidates.addAll(maze.intersecting(path));
        }
        for (ActiveDomeIndex.Dome dome : candidates) {
            // 只检查未获许可、且起点不在该域内的生物
            if (!(entity instanceof LivingEntity) || dome.permits(level, entity)) continue;
            // A mover whose origin is already inside a dome may move freely within or out of it.
            if (samePlane && dome.contains(origin.f_82479_, origin.f_82480_, origin.f_82481_)) continue;
            boolean entering = dome.contains(destination.f_82479_, destination.f_82480_, destination.f_82481_);
            if (!entering && samePlane && distance <= 512.0D) {
                // 线段上离球心最近的点落在球内即视为穿越
                Vec3 delta = destination.m_82546_(origin);
                for (FormationCorePlateBlockEntity.FormationSphere sphere : dome.spheres()) {
                    Vec3 toCenter = Vec3.m_82512_(sphere.center()).m_82546_(origin);
                    // The closest-point parameter along the segment is clamped to 0..1. With
                    // origin (0,0,0), destination (10,0,0) and a centre at (4,3,0), along = 40/100
                    // = 0.4, the closest point is (4,0,0) and the squared distance is 9. Radius 4
                    // (16) therefore counts as crossing, while radius 3 (9) does not, since the
                    // test is strict.
                    double along = Math.max(0.0D, Math.min(1.0D, toCenter.m_82526_(delta) / delta.m_82556_()));
                    if (origin.m_82549_(delta.m_82490_(along)).m_82557_(Vec3.m_82512_(sphere.center()))
                            < (double) sphere.radius() * sphere.radius()) {
                        entering = true;
                        break;
                    }
                }
            }
            if (entering) return true;
        }
        // Each rider is checked against the same destination, and one refused rider refuses the
        // whole move.
        for (Entity passenger : entity.m_20197_()) {
            if (denies(passenger, level, destination)) return true;
        }
        return false;
    }

    /** 拒绝后清零速度，并把玩家校正回当前位置。 */
    public static void rejected(Entity entity) {
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19864_ = true;
        // Only a player with a live connection is sent the correction; other entities just lose
        // their velocity.
        if (entity instanceof ServerPlayer player && player.f_8906_ != null) {
            player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    player.m_146908_(), player.m_146909_());
        }
    }
}
