/*
 * Builds a banner item inscribed with text, lets the block work out its placement state from a
 * click, places it, and runs the placement hook that raises the other pieces. Then the player
 * breaks piece 0. Exactly one banner item must drop within four blocks of the origin, still
 * carrying its BannerText tag. Finally every piece the state reports is cleared.
 */
package com.teldavo.cultivation.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A player who breaks one piece of an inscribed Qingqiu banner gets the one banner back, inscription and all. */
class QingqiuBannerBlockTest {
    @Test
    void breakingOnePieceDropsTheOneInscribedBanner() {
        Launcher host = TestHost.get();
        QingqiuBannerBlock block = ModBlocks.QINGQIU_BANNER.get();
        BlockPos clicked = new BlockPos(150_200, 73, 20);
        ItemStack item = new ItemStack(block);
        // The inscription is stored on the item's tag and read back from the dropped stack.
        item.m_41784_().m_128359_("BannerText", "Drop");
        BlockState state = block.m_5573_(new BlockPlaceContext(host.level, host.player, InteractionHand.MAIN_HAND, item,
                new BlockHitResult(Vec3.m_82512_(clicked), Direction.UP, clicked, false)));
        // The origin can differ from the clicked cell; pieces are numbered from it along the
        // facing.
        BlockPos base = QingqiuBannerBlock.origin(clicked, state);
        Direction facing = state.m_61143_(QingqiuBannerBlock.f_54117_);
        try {
            host.level.m_7731_(clicked, state, 3);
            block.m_6402_(host.level, clicked, state, host.player, item);
            // The player breaks piece 0, the first piece counted from the origin.
            host.player.f_8941_.m_9280_(QingqiuBannerBlock.piece(base, facing, 0));
            // Every item entity within four blocks counts, so the sum must be exactly 1 for the
            // whole frame.
            List<ItemEntity> drops = host.level.m_6443_(ItemEntity.class, new AABB(base).m_82400_(4.0D), e -> true);
            assertEquals(1, drops.stream().mapToInt(e -> e.m_32055_().m_41613_()).sum(), "one banner for the whole frame");
            assertEquals("Drop", drops.get(0).m_32055_().m_41783_().m_128461_("BannerText"), "the inscription goes with it");
        } finally {
            // Clears every piece, in case the break left some standing.
            for (int i = 0; i < QingqiuBannerBlock.pieces(state); i++) {
                host.level.m_7731_(QingqiuBannerBlock.piece(base, facing, i), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}
