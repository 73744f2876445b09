/*
 * Pulls nearby living entities toward a point, with a strength that grows with the number of
 * applications. Candidates are gathered in a box around the centre, filtered to a true sphere of
 * RADIUS and to targets the owner may affect, and ordered nearest first, with UUID as a tie-break
 * so the same scene always picks the same targets. The list is then capped at MAX_TARGETS. Each
 * chosen target must also pass a second combat check and a forced-movement immunity check before
 * its velocity is rewritten.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;

import java.util.Comparator;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class TalismanPullRuntime {
    static final double RADIUS = 10.0D;
    private static final int MAX_TARGETS = 32;

    private TalismanPullRuntime() {
    }

    static void pull(
            ServerLevel level,
            LivingEntity owner,
            Vec3 center,
            int applications) {
        pull(level, owner, center, applications, Set.of());
    }

    static void pull(
            ServerLevel level,
            LivingEntity owner,
            Vec3 center,
            int applications,
            Set<UUID> excludedTargetIds) {
        if (level == null
                || owner == null
                || center == null
                || applications <= 0) {
            return;
        }
        Set<UUID> excluded = excludedTargetIds == null ? Set.of() : excludedTargetIds;
        // One application gives 0.34, two give 0.52, and three or more reach the 0.70 cap.
        double strength = Mth.m_14008_(0.34D + (applications - 1) * 0.18D, 0.34D, 0.70D);
        // The box reaches beyond RADIUS at its corners, so the squared-distance test in the filter
        // trims it to a sphere.
        level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(RADIUS),
                        target -> target != owner
                                && target.m_6084_()
                                && !excluded.contains(target.m_20148_())
                                && target.m_20238_(center) <= RADIUS * RADIUS
                                && !SummonOwnerRules.isFriendlyTo(owner, target)
                                && SoulStateHandler.canOrdinaryAffect(owner, target)
                                && SectCombatHandler.canTargetOffensiveEffect(owner, target)
                                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner))
                .stream()
                .sorted(Comparator.comparingDouble((LivingEntity target) -> target.m_20238_(center))
                        .thenComparing((Function<LivingEntity, UUID>) Entity::m_20148_))
                .limit(MAX_TARGETS)
                .forEach(target -> {
                    // Targets rejected here or below still used up one of the MAX_TARGETS slots
                    // during the limit step.
                    if (!SectCombatHandler.canApplyOffensiveEffect(owner, target)) {
                        return;
                    }
                    if (DharmaBodyControlImmunityHandler.isImmune(
                            target,
                            DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)) {
                        return;
                    }
                    Vec3 delta = center.m_82546_(target.m_20182_());
                    // A target at the centre has no direction to be pulled in, so it is skipped
                    // instead of normalizing a zero vector.
                    if (delta.m_82556_() < 1.0E-6D) {
                        return;
                    }
                    Vec3 impulse = delta.m_82541_().m_82490_(strength)
                            .m_82520_(0.0D, Math.min(0.18D, delta.f_82480_ * 0.04D), 0.0D);
                    TalismanPassiveRouter.suppressTalismanObservableEdges(target);
                    // The target keeps only 35% of its current motion before the pull impulse is
                    // added.
                    target.m_20256_(target.m_20184_().m_82490_(0.35D).m_82549_(impulse));
                    target.f_19864_ = true;
                });
    }
}
