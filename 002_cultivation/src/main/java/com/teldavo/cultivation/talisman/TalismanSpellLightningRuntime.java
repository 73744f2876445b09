/*
 * Resolves a spell-cast lightning strike as an instant ray instead of a flying projectile. The ray
 * is cut to its loaded part, traced against blocks, then traced against targetable living entities
 * up to the block hit, and a projectile carrier is configured to describe the strike. A protection
 * dome barrier on the ray absorbs the strike; otherwise the carrier resolves its terminal effect
 * at the hit. Returns false whenever the strike did not go ahead, including when the execution
 * budget is refused.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanOperation;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileSupport;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Spell-cast lightning keeps only the ray segment that is inside already-loaded world space. */
public final class TalismanSpellLightningRuntime {
    public static final double RANGE = 48.0D;

    private TalismanSpellLightningRuntime() {
    }

    static boolean execute(
            ServerLevel level,
            LivingEntity caster,
            CompoundTag encodedPlan,
            CompiledTalismanOperation.Projectile operation,
            Vec3 origin,
            Vec3 direction,
            TalismanExecutionGuard.Context context) {
        Vec3 safe = TalismanExecutor.safeDirection(direction);
        // The end lies 48 blocks along the normalized direction before it is trimmed to loaded
        // space.
        Vec3 end = origin.m_82549_(safe.m_82490_(RANGE));
        Vec3 loadedEnd = TalismanProjectileSupport.loadedRayPrefixEnd(level, origin, end);
        if (loadedEnd == null) {
            return false;
        }
        end = loadedEnd;
        HitResult blockHit = level.m_45547_(new ClipContext(
                origin,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                caster));
        // Tracing entities only up to the block hit keeps targets behind a wall from being struck.
        Vec3 entityTraceEnd = blockHit.m_6662_() == HitResult.Type.MISS
                ? end
                : blockHit.m_82450_();
        // The search box is the traced segment grown by one block, and the last argument limits
        // hits to the squared length of that segment.
        EntityHitResult entityHit = ProjectileUtil.m_37287_(
                caster,
                origin,
                entityTraceEnd,
                new AABB(origin, entityTraceEnd).m_82400_(1.0D),
                candidate -> candidate instanceof LivingEntity living
                        && TalismanProjectileEntity.canAcquireHomingTarget(caster, living),
                origin.m_82557_(entityTraceEnd));
        // A living entity on the path takes precedence over the block behind it.
        HitResult finalHit = entityHit == null ? blockHit : entityHit;
        TalismanProjectileEntity carrier = TalismanRuntimeHooks.createProjectile(level);
        if (carrier == null) {
            return false;
        }
        // The slot is stored one-based, and the UUID of the hit entity, if there is one, is passed
        // as the strike's target.
        carrier.configureManifestation(
                caster,
                encodedPlan,
                operation.slotIndex() + 1,
                TalismanManifestationType.LIGHTNING_STRIKE,
                operation.modifiers(),
                origin,
                direction,
                0.05D,
                context,
                entityHit != null ? entityHit.m_82443_().m_20148_() : null,
                null,
                TalismanExecutionSource.SPELL);
        GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(caster, carrier);
        SectProtectionDomeHandler.BarrierHit barrier =
                SectProtectionDomeHandler.findSpellBarrier(level, caster, origin, finalHit.m_82450_());
        // Without a barrier, the terminal effect must be resolvable before any budget is claimed,
        // so a strike that cannot land never consumes budget.
        if (barrier == null
                && !TalismanProjectileManifestationRuntime.canResolveTerminal(carrier, finalHit)) {
            return false;
        }
        if (!TalismanExecutionGuard.tryClaimScheduledStep(
                level,
                CompiledTalismanOperation.projectileContactOperationCost(
                        TalismanManifestationType.LIGHTNING_STRIKE))) {
            return false;
        }
        // The launch visual plays as soon as budget is claimed, whether the strike then lands or
        // is absorbed by a barrier.
        TalismanProjectileManifestationRuntime.emitLaunchVisual(carrier);
        if (barrier != null) {
            // The barrier takes the carrier's projectile damage; if it refuses the hit, false is
            // returned even though the launch visual has already played.
            if (!SectProtectionDomeHandler.consumeSpellBarrierHit(
                    level,
                    barrier,
                    TalismanExecutor.projectileBarrierDamage(carrier),
                    carrier,
                    caster)) {
                return false;
            }
            // When a barrier absorbs the strike, the lightning visual appears at the barrier and
            // the terminal effect is never resolved.
            TalismanProjectileManifestationRuntime.emitLightningStrikeVisual(
                    level,
                    caster,
                    barrier.hitPos());
            return true;
        }
        return TalismanProjectileManifestationRuntime.resolveTerminal(carrier, finalHit);
    }
}
