/*
 * Decides where a rune thunder trap may go and returns a PlacementResult holding either an anchor
 * block and a visual volume, or a failure reason. For a player, a ray from the eye reaching 8
 * blocks must strike the top face of a block. For an NPC, up to four spots 1.8 blocks away are
 * tried, facing the threat first, and at each one the code scans downward for ground. Every path
 * ends in buildPlacement, which checks ground, free space above it, overlapping active traps and
 * enemy domes, in that order.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.entity.RuneThunderTrapEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/** Placement admissibility rules for rune thunder traps. */
final class RuneThunderTrapPlacementRules {
    private RuneThunderTrapPlacementRules() {
    }

    /**
     * A null caster, or one not in a ServerLevel, fails as INVALID_GROUND, the same reason given
     * for a missed or side-face hit.
     */
    static RuneThunderTrapHandler.PlacementResult findPlayerPlacement(@Nullable ServerPlayer caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel level)) {
            return failure(RuneThunderTrapHandler.FailureReason.INVALID_GROUND);
        }
        final Vec3 eye = caster.m_146892_();
        final Vec3 end = eye.m_82549_(caster.m_20154_()
            .m_82490_(8.0));
        final BlockHitResult hit = level.m_45547_(new ClipContext(eye, end,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // Only a hit on a block's upper face counts, since the trap sits on the block above it; a
        // wall, a ceiling or empty air fails.
        if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_() != Direction.UP) {
            return failure(RuneThunderTrapHandler.FailureReason.INVALID_GROUND);
        }
        return buildPlacement(level, caster, hit.m_82425_());
    }

    static RuneThunderTrapHandler.PlacementResult findNpcPlacement(
        @Nullable LivingEntity caster,
        @Nullable LivingEntity threat
    ) {
        if (caster == null || threat == null
            || !(caster.m_9236_() instanceof ServerLevel level)) {
            return failure(RuneThunderTrapHandler.FailureReason.INVALID_GROUND);
        }
        // Offset toward the threat with its y part zeroed, so tries stay horizontal whatever the
        // height difference.
        Vec3 hostility = threat.m_20182_().m_82546_(caster.m_20182_())
            .m_82542_(1.0, 0.0, 1.0);
        // When the threat stands nearly on the caster, the caster's own m_20154_ vector,
        // flattened, is used instead; if that is also near zero, +z is used, so m_82541_ never
        // works on a near-zero vector.
        if (hostility.m_82556_() < 0.0625) {
            hostility = caster.m_20154_().m_82542_(1.0, 0.0, 1.0);
        }
        if (hostility.m_82556_() < 0.0625) {
            hostility = new Vec3(0.0, 0.0, 1.0);
        }
        final Vec3 forward = hostility.m_82541_();
        return findFirstGrounded(level, caster, forward);
    }

    private static RuneThunderTrapHandler.PlacementResult findFirstGrounded(
        ServerLevel level,
        LivingEntity caster,
        Vec3 forward
    ) {
        // Tries run toward the threat, then along its two perpendiculars, then away from it; for
        // forward (0,0,1) the order is (0,0,1), (-1,0,0), (1,0,0), (0,0,-1).
        final List<Vec3> directions = List.of(
            forward,
            new Vec3(-forward.f_82481_, 0.0, forward.f_82479_),
            new Vec3(forward.f_82481_, 0.0, -forward.f_82479_),
            forward.m_82490_(-1.0)
        );
        RuneThunderTrapHandler.FailureReason reason = RuneThunderTrapHandler.FailureReason.INVALID_GROUND;
        for (Vec3 direction : directions) {
            RuneThunderTrapHandler.PlacementResult result = findGroundedPlacement(
                level, caster, caster.m_20182_()
                    .m_82549_(direction.m_82490_(1.8)));
            if (result.success()) {
                return result;
            }
            // Failures are merged so the caller learns the most serious reason met on any side,
            // not just the last one.
            reason = preferFailure(reason, result.reason());
        }
        return failure(reason);
    }

    private static RuneThunderTrapHandler.PlacementResult findGroundedPlacement(
        ServerLevel level,
        LivingEntity caster,
        Vec3 desired
    ) {
        // The window runs from one block above the desired point down six more, clamped to the
        // level's height limits; if the top works out to 65, the bottom is 59 and seven heights
        // are tried.
        final int searchTop = Math.min(level.m_151558_() - 2,
            Mth.m_14107_(desired.f_82480_ + 1.0));
        final int searchBottom = Math.max(level.m_141937_(), searchTop - 6);
        // The scan goes top-down, so the first supporting block below the desired point wins.
        for (int y = searchTop; y >= searchBottom; y--) {
            final BlockPos ground = BlockPos.m_274561_(desired.f_82479_, y,
                desired.f_82481_);
            if (isSupportingGround(level, ground)) {
                return buildPlacement(level, caster, ground);
            }
        }
        return failure(RuneThunderTrapHandler.FailureReason.INVALID_GROUND);
    }

    static RuneThunderTrapHandler.PlacementResult buildPlacement(
        ServerLevel level,
        LivingEntity caster,
        BlockPos ground
    ) {
        // Ground is checked again here because the player path reaches this method without any
        // ground test on the hit block.
        if (level == null || caster == null || ground == null
            || !level.m_6857_().m_61937_(ground)
            || !isSupportingGround(level, ground)) {
            return failure(RuneThunderTrapHandler.FailureReason.INVALID_GROUND);
        }
        final BlockPos anchor = ground.m_7494_();
        if (!level.m_6857_().m_61937_(anchor)
            || blocksConstruct(level, caster, anchor)) {
            return failure(RuneThunderTrapHandler.FailureReason.INSUFFICIENT_SPACE);
        }
        // The box is grown slightly so that a trap merely touching this one still counts; only
        // traps in their active phase block placement.
        final AABB hitbox = hitboxAt(anchor).m_82406_(1.0E-4);
        if (!level.m_6443_(RuneThunderTrapEntity.class, hitbox,
            RuneThunderTrapEntity::isActivePhase).isEmpty()) {
            return failure(RuneThunderTrapHandler.FailureReason.INSUFFICIENT_SPACE);
        }
        final AABB visualVolume = visualVolumeAt(anchor);
        // The whole visual volume, not just the hitbox, must be allowed by the dome rules.
        if (!SectProtectionDomeHandler.canDeployAnchoredConstruct(level, caster,
            List.of(visualVolume))) {
            return failure(RuneThunderTrapHandler.FailureReason.ENEMY_DOME);
        }
        // The anchor is returned through m_7949_ together with the volume that was checked.
        return new RuneThunderTrapHandler.PlacementResult(
            RuneThunderTrapHandler.FailureReason.SUCCESS, anchor.m_7949_(), visualVolume);
    }

    /**
     * Priority is ENEMY_DOME over INSUFFICIENT_SPACE over INVALID_GROUND; for example, the results
     * INVALID_GROUND, INSUFFICIENT_SPACE, INVALID_GROUND report INSUFFICIENT_SPACE.
     */
    private static RuneThunderTrapHandler.FailureReason preferFailure(
        RuneThunderTrapHandler.FailureReason current,
        RuneThunderTrapHandler.FailureReason candidate
    ) {
        if (candidate == RuneThunderTrapHandler.FailureReason.ENEMY_DOME) {
            return candidate;
        }
        if (candidate == RuneThunderTrapHandler.FailureReason.INSUFFICIENT_SPACE
            && current != RuneThunderTrapHandler.FailureReason.ENEMY_DOME) {
            return candidate;
        }
        return current;
    }

    /**
     * Ground must not be air, must hold no fluid, and must pass m_60783_ for its upper face.
     */
    private static boolean isSupportingGround(ServerLevel level, BlockPos pos) {
        final BlockState state = level.m_8055_(pos);
        return !state.m_60795_()
            && state.m_60819_().m_76178_()
            && state.m_60783_(level, pos, Direction.UP);
    }

    /**
     * Sect protection and personal shield barrier blocks never obstruct; any other block obstructs
     * when its collision shape for the caster is not empty.
     */
    private static boolean blocksConstruct(
        ServerLevel level,
        LivingEntity caster,
        BlockPos pos
    ) {
        final BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof SectProtectionBarrierBlock
            || state.m_60734_() instanceof PersonalSpiritShieldBarrierBlock) {
            return false;
        }
        return !state.m_60742_(level, pos, CollisionContext.m_82750_(caster)).m_83281_();
    }

    /**
     * This is a 1.2-wide square, 0.25 tall, at the anchor's floor; for anchor (10,64,-3) it spans
     * x 9.9–11.1, y 64–64.25, z -3.1 to -1.9.
     */
    static AABB hitboxAt(BlockPos anchor) {
        final double radius = 0.6;
        final double centerX = anchor.m_123341_() + 0.5;
        final double centerZ = anchor.m_123343_() + 0.5;
        return new AABB(centerX - radius, anchor.m_123342_(), centerZ - radius,
            centerX + radius, anchor.m_123342_() + 0.25,
            centerZ + radius);
    }

    /**
     * This is a 4-by-4 footprint, 2.6 tall, centred on the anchor; for anchor (10,64,-3) it spans
     * x 8.5–12.5, y 64–66.6, z -4.5 to -0.5.
     */
    static AABB visualVolumeAt(BlockPos anchor) {
        final double centerX = anchor.m_123341_() + 0.5;
        final double centerZ = anchor.m_123343_() + 0.5;
        final double horizontalHalf = 2.0;
        final double verticalTop = 2.6;
        return new AABB(centerX - horizontalHalf, anchor.m_123342_(),
            centerZ - horizontalHalf, centerX + horizontalHalf,
            anchor.m_123342_() + verticalTop, centerZ + horizontalHalf);
    }

    /**
     * A failed result carries no anchor and no volume, so callers must test success() before
     * reading either.
     */
    private static RuneThunderTrapHandler.PlacementResult failure(
        RuneThunderTrapHandler.FailureReason reason
    ) {
        return new RuneThunderTrapHandler.PlacementResult(reason, null, null);
    }
}
