/*
 * A bare block is given an overridden projectile-hit hook that records whatever projectile it
 * receives, and it is set into the level. PersonalShieldNativeImpact.deliver is then handed a bare
 * projectile with a hit result on that block. The test checks that the very same projectile
 * instance reached the block's hook.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class PersonalShieldNativeImpactTest {
    @Test
    void theStruckBarrierBlockReceivesTheProjectile() {
        Launcher host = TestHost.get();
        // A one-slot array lets the anonymous block below record a value, since a captured local
        // variable cannot be reassigned.
        Projectile[] received = new Projectile[1];
        Block barrier = new Block(BlockBehaviour.Properties.m_284310_()) {
            @Override
            public void m_5581_(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {
                received[0] = projectile;
            }
        };
        BlockPos pos = new BlockPos(3, 90, 3);
        host.level.m_7731_(pos, barrier.m_49966_(), 3);
        Projectile arrow = new Projectile(new EntityType<Projectile>(), host.level) {
        };
        PersonalShieldNativeImpact.deliver(arrow, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        // assertSame checks identity rather than equality, so the deliver call must pass the
        // original projectile, not a copy.
        assertSame(arrow, received[0]);
    }
}
