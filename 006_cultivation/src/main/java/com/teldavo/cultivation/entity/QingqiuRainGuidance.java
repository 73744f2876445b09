/*
 * Picks a homing target for a foxfire shot. acquire queries living entities in a box around the
 * shot grown by 32 and scans them in two passes: first the priority targets, then the rest, the
 * second pass running only if the first found nothing. A candidate counts only if valid accepts it
 * and a block raycast from the shot to its box centre hits nothing; the lowest score wins. valid
 * checks liveness, same level, alliance, the mod's hostility, soul-state and sect rules, a range
 * limit and the flight direction. No state is kept between calls.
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

    public static LivingEntity acquire(ServerLevel level, QingqiuFoxfireEntity shot, LivingEntity owner, Vec3 flight) {
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        List<LivingEntity> candidates = level.m_45976_(LivingEntity.class, shot.m_20191_().m_82400_(32.0));
        // First pass: hostile / engaged targets only; second pass: everything else.
        for (int pass = 0; pass < 2; pass++) {
            int checked = 0;
            for (LivingEntity candidate : candidates) {
                // Priority means an Enemy, a mob whose target is the owner, or an entity the owner
                // itself references.
                boolean priorityTarget = candidate instanceof Enemy
                    || (candidate instanceof Mob mob && mob.m_5448_() == owner)
                    || owner.m_21188_() == candidate
                    || owner.m_21214_() == candidate;
                if (priorityTarget != (pass == 0)) {
                    continue;
                }
                // The cap counts every candidate of this pass, rejected ones included, and resets
                // each pass, so at most 64 per pass are tested.
                if (++checked > 64) {
                    break;
                }
                if (!valid(shot, owner, candidate, flight)) {
                    continue;
                }
                ClipContext clip = new ClipContext(
                    shot.m_20182_(),
                    candidate.m_20191_().m_82399_(),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    shot
                );
                // Any block hit, not just a miss, means the view is blocked and the candidate is
                // skipped.
                if (level.m_45547_(clip).m_6662_() != HitResult.Type.MISS) {
                    continue;
                }
                double score = shot.m_20280_(candidate);
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
            // A hit from the priority pass stops the search; if neither pass finds one, null is
            // returned.
            if (best != null) {
                break;
            }
        }
        return best;
    }

    public static boolean valid(QingqiuFoxfireEntity shot, LivingEntity owner, LivingEntity target, Vec3 flight) {
        if (
            target == null ||
            !target.m_6084_() ||
            target.m_213877_() ||
            target.m_9236_() != shot.m_9236_() ||
            owner.m_7307_(target) ||
            !BeastPlayerAttackRules.hostileToCaster(owner, target) ||
            !SoulStateHandler.canOrdinaryAffect(owner, target) ||
            !SectCombatHandler.canTargetOffensiveEffect(owner, target) ||
            shot.m_20280_(target) > 1600.0
        ) {
            return false;
        }
        Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(shot.m_20182_()).m_82541_();
        // Threshold example: with flight of unit length, 0.1 rejects targets beside or behind the
        // shot, roughly beyond 84° off the flight line.
        return toTarget.m_82526_(flight) > 0.1;
    }
}
