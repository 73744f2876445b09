/*
 * Splits a talisman projectile into three child projectiles fanned around its flight direction, or
 * reports why it could not. split first checks that the parent is in a server level and has a
 * living owner in the same level who may use ordinary talismans. It then builds the three spawn
 * specs, claims execution budget for them, creates every child through the runtime factory and
 * adds them to the level as one all-or-nothing batch. INVALID means this parent can never split,
 * while RETRY marks failures that leave the world unchanged. Only SUCCESS emits the particle and
 * sound burst at the parent's position.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class TalismanProjectileSplitRuntime {
    private TalismanProjectileSplitRuntime() {
    }

    static TalismanExecutor.SplitResult split(
            TalismanProjectileEntity parent,
            int remainingSplitApplications) {
        if (!(parent != null && parent.m_9236_() instanceof ServerLevel level)) {
            return TalismanExecutor.SplitResult.INVALID;
        }
        LivingEntity owner = parent.ownerLiving();
        if (!(owner != null
                && owner.m_6084_()
                && owner.m_9236_() == level
                && TalismanExecutor.canUseOrdinaryTalisman(owner))) {
            return TalismanExecutor.SplitResult.INVALID;
        }
        // Children inherit at most two further splits: a request of 5 becomes 2 and a negative one
        // becomes 0, which bounds how deep a chain of splits can go.
        int childSplits = Mth.m_14045_(remainingSplitApplications, 0, 2);
        List<ChildSpec> specs = childSpecs(parent);
        if (specs.isEmpty()) {
            return TalismanExecutor.SplitResult.RETRY;
        }
        // Budget is claimed per child, three here, before any entity is created, so a refused
        // claim costs nothing and can be retried.
        if (!TalismanExecutionGuard.tryClaimScheduledStep(level, specs.size())) {
            return TalismanExecutor.SplitResult.RETRY;
        }
        List<TalismanProjectileEntity> children = createChildren(
                level,
                parent,
                owner,
                childSplits,
                specs);
        if (children.isEmpty()) {
            return TalismanExecutor.SplitResult.RETRY;
        }
        if (!addChildren(level, children)) {
            return TalismanExecutor.SplitResult.RETRY;
        }
        emitSplitBurst(level, parent);
        return TalismanExecutor.SplitResult.SUCCESS;
    }

    private static void emitSplitBurst(ServerLevel level, TalismanProjectileEntity parent) {
        Vec3 position = parent.m_20182_();
        double x = position.f_82479_;
        double y = position.f_82480_;
        double z = position.f_82481_;
        level.m_8767_(ParticleTypes.f_123797_, x, y, z, 14, 0.35, 0.35, 0.35, 0.25);
        level.m_8767_(ParticleTypes.f_123815_, x, y, z, 8, 0.2, 0.2, 0.2, 0.08);
        level.m_6263_(
                null,
                x,
                y,
                z,
                SoundEvents.f_11874_,
                SoundSource.PLAYERS,
                0.5F,
                1.6F);
    }

    /**
     * Builds forward, side and vertical axes from the parent's motion, then offsets forward by
     * (index - 1) times spread along the side axis, giving left, centre and right children; for
     * generation 0, spread 0.42 gives side offsets of -0.42, 0 and +0.42.
     */
    private static List<ChildSpec> childSpecs(TalismanProjectileEntity parent) {
        Vec3 forward = TalismanExecutor.safeDirection(parent.m_20184_());
        Vec3 side = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        // When flight is straight up or down, crossing with the world up axis gives a near-zero
        // vector, so the X axis is used instead.
        if (side.m_82556_() < 1.0E-8D) {
            side = forward.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        side = TalismanExecutor.safeDirection(side);
        Vec3 vertical = TalismanExecutor.safeDirection(side.m_82537_(forward));
        double speed = Mth.m_14008_(parent.m_20184_().m_82553_(), 0.4D, 2.0D);
        double spread = parent.splitGeneration() == 0 ? 0.42D : 0.28D;
        List<ChildSpec> specs = new ArrayList<>(3);
        for (int index = 0; index < 3; index++) {
            double lateral = index - 1.0D;
            // Indices 0 and 2 tilt up by 0.06 and index 1 tilts down, so the outer children do not
            // share a plane with the centre one.
            double rise = (index & 1) == 0 ? 0.06D : -0.06D;
            Vec3 direction = forward
                    .m_82549_(side.m_82490_(lateral * spread))
                    .m_82549_(vertical.m_82490_(rise));
            direction = TalismanExecutor.safeDirection(direction);
            // Speeds scale by 0.90, 1.00 and 1.10 and stay within 0.4 to 2.0: a parent at 1.0
            // yields 0.9, 1.0 and 1.1, while one at 2.0 yields 1.8, 2.0 and 2.0.
            double childSpeed = Mth.m_14008_(speed * (0.90D + 0.10D * index), 0.4D, 2.0D);
            specs.add(new ChildSpec(parent.m_20182_(), direction, childSpeed));
        }
        return List.copyOf(specs);
    }

    private static List<TalismanProjectileEntity> createChildren(
            ServerLevel level,
            TalismanProjectileEntity parent,
            LivingEntity owner,
            int childSplits,
            List<ChildSpec> specs) {
        List<TalismanProjectileEntity> children = new ArrayList<>(specs.size());
        for (int index = 0; index < specs.size(); index++) {
            ChildSpec spec = specs.get(index);
            TalismanProjectileEntity child = TalismanRuntimeHooks.createProjectile(level);
            // One missing child abandons the whole batch, so a split never yields a partial fan.
            if (child == null) {
                return List.of();
            }
            child.configureSplitChildFrom(
                    parent,
                    owner,
                    childSplits,
                    parent.splitGeneration() + 1,
                    index,
                    spec.origin(),
                    spec.direction(),
                    spec.speed());
            GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(parent, child);
            children.add(child);
        }
        return children;
    }

    private static boolean addChildren(
            ServerLevel level,
            List<TalismanProjectileEntity> children) {
        List<TalismanProjectileEntity> admitted = new ArrayList<>(children.size());
        for (TalismanProjectileEntity child : children) {
            // If the level refuses a child, or the child is already removed right after being
            // added, every child admitted before it is discarded again, leaving the level as it
            // was before the split.
            if (level.m_7967_(child) && !child.m_213877_()) {
                admitted.add(child);
                continue;
            }
            admitted.forEach(Entity::m_146870_);
            return false;
        }
        return true;
    }

    private record ChildSpec(Vec3 origin, Vec3 direction, double speed) {
    }
}
