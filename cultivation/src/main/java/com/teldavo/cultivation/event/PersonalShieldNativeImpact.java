package com.teldavo.cultivation.event;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A projectile the generic shield sweep stopped still lands the way the game would land it: the
 * struck barrier block receives the projectile hit, and the block's own rules (pass, charge the
 * shield, discard the projectile) decide what happens.
 */
public final class PersonalShieldNativeImpact {
    private PersonalShieldNativeImpact() {}

    public static void deliver(Projectile projectile, BlockHitResult hit) {
        if (projectile == null || hit == null || projectile.m_213877_()) return;
        BlockState state = projectile.m_9236_().m_8055_(hit.m_82425_());
        state.m_60734_().m_5581_(projectile.m_9236_(), state, hit, projectile);
    }
}
