/*
 * Picks a homing target for a foxfire shot and decides whether a target is still acceptable.
 * acquire gathers living entities around the shot once, then makes up to two passes over them: the
 * first considers only candidates that are currently hostile, and the second considers the rest.
 * Each candidate must pass valid and have a clear line to its bounding-box centre, and the one
 * with the smallest squared distance is kept. valid applies the alliance, caster-hostility,
 * soul-state, sect and range gates, then a facing check against the given direction.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulStateHandler;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class QingqiuRainGuidance {
    private QingqiuRainGuidance() {}

    public static LivingEntity acquire(ServerLevel level, QingqiuFoxfireEntity shot, LivingEntity owner,
                                       Vec3 launch) {
        // First pass scans currently hostile candidates, second pass the rest; nearest visible wins.
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        List<LivingEntity> nearby = level.m_45976_(LivingEntity.class, shot.m_20191_().m_82400_(32.0D));
        for (int targetPass = 0; targetPass < 2; targetPass++) {
            // The counter restarts for each pass and counts every candidate matching the pass,
            // including ones later rejected, so at most 64 are examined per pass.
            int scanned = 0;
            for (LivingEntity candidate : nearby) {
                boolean currentHostilePass = targetPass == 0;
                boolean currentHostile = candidate instanceof Enemy
                    || candidate instanceof Mob mob && mob.m_5448_() == owner
                    || owner.m_21188_() == candidate || owner.m_21214_() == candidate;
                if (currentHostile != currentHostilePass) {
                    continue;
                }
                if (++scanned > 64) {
                    break;
                }
                if (!valid(shot, owner, candidate, launch)) {
                    continue;
                }
                // Any block hit between the shot and the candidate's box centre rejects it; fluids
                // are ignored.
                if (level.m_45547_(new ClipContext(shot.m_20182_(), candidate.m_20191_().m_82399_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shot)).m_6662_() != HitResult.Type.MISS) {
                    continue;
                }
                double score = shot.m_20280_(candidate);
                // A strict comparison keeps the earlier candidate on a tie.
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
            // The second pass runs only when no hostile candidate survived, and null is returned
            // if neither pass finds one.
            if (best != null) {
                break;
            }
        }
        return best;
    }

    public static boolean valid(QingqiuFoxfireEntity shot, LivingEntity owner, LivingEntity target, Vec3 direction) {
        // Dead, removed or other-level targets are rejected before the costlier rule checks.
        if (target == null || !target.m_6084_() || target.m_213877_() || target.m_9236_() != shot.m_9236_()) {
            return false;
        }
        if (owner.m_7307_(target) || !BeastPlayerAttackRules.hostileToCaster(owner, target)
            || !SoulStateHandler.canOrdinaryAffect(owner, target)
            || !SectCombatHandler.canTargetOffensiveEffect(owner, target)
            || shot.m_20280_(target) > 1600.0D) {
            return false;
        }
        Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(shot.m_20182_()).m_82541_();
        // With a unit-length direction, 0.1 accepts targets up to roughly 84 degrees off it, and a
        // target behind the shot gives a negative product and is rejected.
        return toTarget.m_82526_(direction) > 0.1D;
    }
}
