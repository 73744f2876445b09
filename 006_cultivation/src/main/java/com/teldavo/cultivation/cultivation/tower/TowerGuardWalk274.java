/*
 * Moves a wandering cultivator toward a target block. It either delegates to SectLabor.approach or
 * makes throttled hops of at most ten blocks, and a hop is taken only when a radius-2 halo around
 * it is loaded.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.cultivation.sect.SectLabor;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

final class TowerGuardWalk274 {
    private TowerGuardWalk274() {}

    static boolean walk(WanderingCultivatorEntity walker, BlockPos target) {
        return SectLabor.approach(walker, target);
    }

    static void step(WanderingCultivatorEntity walker, BlockPos target) {
        // Acts only when the walker's counter is a multiple of 10.
        if (walker.f_19797_ % 10 != 0) return; var level = (ServerLevel) walker.m_9236_();
        var delta = Vec3.m_82539_(target).m_82546_(walker.m_20182_());
        // A squared distance below 4, meaning within two blocks, stops navigation instead of
        // hopping.
        if (delta.m_82556_() < 4) { walker.m_21573_().m_26573_(); return; }
        // The step is the unit direction scaled by min(10, distance). A target 25 blocks away
        // gives a point 10 blocks along the way, while a target 6 blocks away gives the target
        // itself.
        var next = BlockPos.m_274446_(walker.m_20182_().m_82549_(delta.m_82541_().m_82490_(Math.min(10, delta.m_82553_()))));
        if (SectLabor.loadedHalo(level, next, 2))
            walker.navigateToResidentBlock(next.m_123341_() + .5, next.m_123342_(), next.m_123343_() + .5, 1.05);
    }
}
