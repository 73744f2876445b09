/*
 * Finds which hover display the player is looking at: it scans every block near the view ray, up
 * to 8 blocks, and keeps the nearest HOVER tech block with an item whose floating box the ray hits
 * without a solid block in the way. It returns null when none qualifies.
 */
package com.teldavo.cultivation.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

public final class HoverPicking {
    public static BlockPos pick(Player player, float partial) {
        Level level = player.m_9236_();
        Vec3 eye = player.m_20299_(partial);
        double range = Math.min(8.0, player.m_21133_(ForgeMod.BLOCK_REACH.get()));
        Vec3 end = eye.m_82549_(player.m_20252_(partial).m_82490_(range));
        // Squared, so it can be compared with squared hit distances; it shrinks as closer hits are
        // found.
        double reach = range * range;
        BlockPos result = null;
        // Scans the ray's bounding box grown by 0.5 and extended 2 down, because a display box
        // floats 1.12–1.85 above its block, so a block below the ray can still own a box the ray
        // crosses.
        for (BlockPos position : BlockPos.m_121940_(BlockPos.m_274561_(new AABB(eye, end).m_82400_(0.5).f_82288_, new AABB(eye, end).m_82400_(0.5).f_82289_ - 2.0, new AABB(eye, end).m_82400_(0.5).f_82290_), BlockPos.m_274561_(new AABB(eye, end).m_82400_(0.5).f_82291_, new AABB(eye, end).m_82400_(0.5).f_82292_, new AABB(eye, end).m_82400_(0.5).f_82293_))) {
            if (!level.m_46805_(position) || !(level.m_7702_(position) instanceof TechBlockEntity technology) || technology.kind() != TechKind.HOVER || technology.items.getStackInSlot(0).m_41619_()) continue;
            // The box is inset 0.18 on each side and sits in the space just above the block.
            var hit = new AABB(position.m_123341_() + 0.18, position.m_123342_() + 1.12, position.m_123343_() + 0.18, position.m_123341_() + 0.82, position.m_123342_() + 1.85, position.m_123343_() + 0.82).m_82371_(eye, end);
            if (hit.isEmpty()) continue;
            double distance = hit.get().m_82557_(eye);
            if (distance >= reach) continue;
            var block = level.m_45547_(new ClipContext(eye, hit.get(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // Skips the box if a solid block is hit closer, with 0.01 of slack so a hit at nearly
            // the same distance still counts.
            if (block.m_6662_() != HitResult.Type.MISS && block.m_82450_().m_82557_(eye) + 0.01 < distance) continue;
            // The scanned position is mutable and reused, so an immutable copy is kept.
            reach = distance; result = position.m_7949_();
        }
        return result;
    }

    private HoverPicking() {}
}
