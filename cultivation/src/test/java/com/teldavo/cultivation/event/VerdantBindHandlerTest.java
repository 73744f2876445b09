/*
 * Casts Verdant Bind from the player at a zombie 5 blocks away, first with a two-block stone wall
 * in between and then with the wall removed. The blocked cast must leave the target unbound and at
 * full health. The open cast must report BOUND for the target's UUID and must have damaged it. The
 * wall blocks, the target, the binding entity and the player's position and rotation are all
 * restored in the finally, so the area is left as it was found.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The Verdant Bind spell: vines fly at the target and bind it, unless a wall stands between. */
class VerdantBindHandlerTest {
    @Test
    void aTargetInTheOpenIsBoundAndOneBehindAWallIsNot() {
        Launcher host = TestHost.get();
        Vec3 savedPos = host.player.m_20182_();
        float savedYaw = host.player.m_146908_();
        float savedPitch = host.player.m_146909_();
        // Built directly with its constructor so the test controls where and when it enters the
        // level.
        Zombie target = new Zombie(EntityType.f_20501_, host.level);
        // At x 4062, between the player at 4060.5 and the target at 4065.5, on the same z; it and
        // the block above cover y 71 and 72.
        BlockPos wall = new BlockPos(4062, 71, 70);
        // Both original states are kept so the wall can be taken down mid-test and again in the
        // finally.
        BlockState savedWall = host.level.m_8055_(wall);
        BlockState savedWallUp = host.level.m_8055_(wall.m_7494_());
        VerdantBindHandler.CastResult bound = null;
        try {
            host.player.m_7678_(4060.5D, 70.0D, 70.5D, -90.0F, 0.0F);
            target.m_7678_(4065.5D, 70.0D, 70.5D, 0.0F, 0.0F);
            host.level.m_7967_(target);
            host.level.m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
            host.level.m_7731_(wall.m_7494_(), Blocks.f_50069_.m_49966_(), 3);
            VerdantBindHandler.CastResult blocked = VerdantBindHandler.cast(host.player, target);
            assertFalse(blocked.bound(), "a wall between caster and target stops the vines");
            // Full health proves the vines never reached the target, not merely that the cast
            // reported no binding.
            assertEquals(target.m_21233_(), target.m_21223_());

            // Restores both blocks before the second cast, so the path is clear and the only
            // difference between the casts is the wall.
            host.level.m_7731_(wall, savedWall, 3);
            host.level.m_7731_(wall.m_7494_(), savedWallUp, 3);
            bound = VerdantBindHandler.cast(host.player, target);
            assertEquals(VerdantBindHandler.StopReason.BOUND, bound.stopReason());
            assertTrue(bound.bound());
            assertEquals(target.m_20148_(), bound.targetId());
            assertTrue(target.m_21223_() < target.m_21233_(), "the vines strike the target");
        } finally {
            // The binding may be absent if the second cast failed, so it is discarded only when
            // the result holds one.
            if (bound != null && bound.binding() != null) {
                bound.binding().m_146870_();
            }
            target.m_146870_();
            host.level.m_7731_(wall, savedWall, 3);
            host.level.m_7731_(wall.m_7494_(), savedWallUp, 3);
            host.player.m_7678_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_, savedYaw, savedPitch);
        }
    }
}
