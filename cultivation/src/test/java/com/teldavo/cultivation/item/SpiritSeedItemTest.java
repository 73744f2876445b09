/*
 * Places a low spirit field and, two blocks east of it, a second block. It then tries flame pepper
 * seeds on the second block's top, on the field's north face and on the field's top. Only the last
 * may succeed, taking one seed and putting the seed item's planting state above the field. All
 * four positions are set back to air and the held stack is restored at the end.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SpiritSeedItemTest {
    /**
     * Puts the stack in the main hand, then calls m_6225_ with a hit at the centre of the given
     * block on the given face. The item therefore works on the same stack object the test counts
     * afterwards.
     */
    private static InteractionResult plant(Launcher host, ItemStack seeds, BlockPos on, Direction face) {
        host.player.m_21008_(InteractionHand.MAIN_HAND, seeds);
        return seeds.m_41720_().m_6225_(new UseOnContext(host.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(on), face, on, false)));
    }

    @Test
    void seedsTakeOnlyOnTheTopOfASpiritField() {
        Launcher host = TestHost.get();
        ItemStack held = host.player.m_21120_(InteractionHand.MAIN_HAND);
        BlockPos field = new BlockPos(12100, 69, 110);
        BlockPos dirt = new BlockPos(12102, 69, 110);
        try {
            host.level.m_7731_(field, ModBlocks.LOW_SPIRIT_FIELD.get().m_49966_(), 3);
            host.level.m_7731_(dirt, Blocks.f_50493_.m_49966_(), 3);
            ItemStack seeds = new ItemStack(ModItems.FLAME_PEPPER_SEEDS.get(), 4);

            assertEquals(InteractionResult.FAIL, plant(host, seeds, dirt, Direction.UP));
            assertEquals(InteractionResult.FAIL, plant(host, seeds, field, Direction.NORTH));
            // The two FAIL results must not have taken any seeds, so the count is still the four
            // it started with.
            assertEquals(4, seeds.m_41613_());
            assertTrue(plant(host, seeds, field, Direction.UP).m_19077_());
            assertEquals(3, seeds.m_41613_());
            assertSame(ModBlocks.FLAME_PEPPER.get(), host.level.m_8055_(field.m_7494_()).m_60734_());
            assertEquals(((SpiritSeedItem) ModItems.FLAME_PEPPER_SEEDS.get()).plantingState(), host.level.m_8055_(field.m_7494_()));
        } finally {
            for (BlockPos pos : new BlockPos[] {field, dirt, field.m_7494_(), dirt.m_7494_()}) {
                host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
            host.player.m_21008_(InteractionHand.MAIN_HAND, held);
        }
    }
}
