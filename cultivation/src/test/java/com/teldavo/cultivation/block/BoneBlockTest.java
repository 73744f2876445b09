/*
 * Places bone remains at a far-off cell, puts five of one item in slot 0, then checks three
 * things: using the block opens a menu, turning the block to face east keeps the stack, and
 * replacing the block with air spills exactly those five items nearby. The finally block closes
 * any open menu, discards the spilled item entities and clears the cell, so later tests on the
 * shared host start clean.
 */
package com.teldavo.cultivation.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Bone remains placed in the world. */
class BoneBlockTest {
    @Test
    void bonesOpenTheirRemainsToThePlayerAndSpillThemWhenReplaced() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(2080, 70, 80);
        BlockState bones = ModBlocks.BONE_BLOCK.get().m_49966_();
        // Starts as an empty list so the finally block can still iterate it when an assertion
        // fails before the spill is collected.
        List<ItemEntity> spilled = List.of();
        try {
            // The default state must face north, so the east-facing state set later is a real
            // change of facing.
            assertEquals(Direction.NORTH, bones.m_61143_(HorizontalDirectionalBlock.f_54117_));
            host.level.m_7731_(pos, bones, 3);
            BoneRemainsBlockEntity remains = (BoneRemainsBlockEntity) host.level.m_7702_(pos);
            remains.m_6836_(0, new ItemStack(Items.f_42500_, 5));
            InteractionResult used = bones.m_60734_().m_6227_(bones, host.level, pos, host.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            assertEquals(InteractionResult.CONSUME, used);
            // The open container is a different object from the player's own inventory menu only
            // while the remains' menu is open.
            assertTrue(host.player.f_36096_ != host.player.f_36095_, "the remains open as a menu");
            // Closes the menu before the block is changed, so the turn and the removal are not
            // checked against an open view.
            host.player.m_6915_();

            host.level.m_7731_(pos, bones.m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.EAST), 3);
            assertEquals(5, ((BoneRemainsBlockEntity) host.level.m_7702_(pos)).m_8020_(0).m_41613_(), "turning keeps the remains");
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            // Collects item entities within two blocks of the cell on every side.
            spilled = host.level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(2.0D));
            // Counts only stacks of the stocked item, so any other drop from breaking the block
            // cannot change the expected 5.
            assertEquals(5, spilled.stream().mapToInt(item -> item.m_32055_().m_150930_(Items.f_42500_) ? item.m_32055_().m_41613_() : 0).sum());
        } finally {
            host.player.m_6915_();
            // The spilled entities are discarded before the cell is cleared.
            spilled.forEach(ItemEntity::m_146870_);
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
