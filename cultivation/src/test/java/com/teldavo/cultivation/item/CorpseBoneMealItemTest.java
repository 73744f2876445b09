/*
 * Checks corpse bone meal on a stage-0 crop standing on tilled farmland, on a second crop standing
 * on plain dirt, and on a crop set to its last stage. The use helper calls the item's
 * onItemUseFirst hook directly with a hit on the top face of a chosen position. After each call
 * the test reads the returned result, the crop's stage and the count of the held stack. The
 * finally block puts the saved stack back in hand and resets the four positions the test changed,
 * so the shared host is left as it was found.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Corpse bone meal grows a crop on tilled field by exactly one stage per use, and nothing else. */
class CorpseBoneMealItemTest {
    /** Tilled farmland (the game's own; the mod's spirit fields refuse bone meal on purpose). */
    private static final FarmBlock FARMLAND = new FarmBlock(BlockBehaviour.Properties.m_284310_());

    /**
     * Builds a use context for the main hand that hits the centre of the clicked position from
     * above, then passes the held stack and that context to the item's onItemUseFirst.
     */
    private static InteractionResult use(Launcher host, BlockPos clicked) {
        ItemStack meal = host.player.m_21120_(InteractionHand.MAIN_HAND);
        UseOnContext context = new UseOnContext(host.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(clicked), Direction.UP, clicked, false));
        return meal.m_41720_().onItemUseFirst(meal, context);
    }

    @Test
    void aCropOnFieldGrowsOneStageAndTheMealIsSpent() {
        Launcher host = TestHost.get();
        // The far-off coordinates keep this test's blocks clear of other tests on the same host.
        // The crop stands on field, and a second crop stands on bare, two blocks further along x.
        BlockPos field = new BlockPos(6800, 69, 480);
        BlockPos crop = field.m_7494_();
        BlockPos bare = new BlockPos(6802, 69, 480);
        // The held stack is kept here so the finally block can hand it back.
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        CropBlock block = (CropBlock) ModBlocks.HERB_CROP.get();
        try {
            // Both crops start at stage 0, one over farmland and one over plain dirt, so the
            // ground is the only difference between the two cases.
            host.level.m_7731_(field, FARMLAND.m_49966_(), 3);
            host.level.m_7731_(crop, block.m_52289_(0), 3);
            host.level.m_7731_(bare, Blocks.f_50493_.m_49966_(), 3);
            host.level.m_7731_(bare.m_7494_(), block.m_52289_(0), 3);
            // Two meals: each of the first two uses spends one, and later counts show whether a
            // refused use took any.
            host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CORPSE_BONE_MEAL.get(), 2));
            assertEquals(InteractionResult.CONSUME, use(host, crop));
            assertEquals(1, block.m_52305_(host.level.m_8055_(crop)), "one stage, not a random jump");
            assertEquals(1, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
            // Clicking the farmland under the crop also works, lifting the crop from stage 1 to 2
            // and spending the second meal.
            assertEquals(InteractionResult.CONSUME, use(host, field), "clicking the field grows what stands on it");
            assertEquals(2, block.m_52305_(host.level.m_8055_(crop)));
            // A fresh stack of two, so the final count can show that neither refused use spent a
            // meal.
            host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CORPSE_BONE_MEAL.get(), 2));
            assertEquals(InteractionResult.PASS, use(host, bare.m_7494_()), "a crop on plain dirt is left alone");
            assertEquals(0, block.m_52305_(host.level.m_8055_(bare.m_7494_())));
            // The crop is set straight to its maximum age to test the ripe case.
            host.level.m_7731_(crop, block.m_52289_(block.m_7419_()), 3);
            assertEquals(InteractionResult.PASS, use(host, crop), "a ripe crop takes no more");
            // The count is still 2 after both PASS results, so refused uses leave the stack whole.
            assertEquals(2, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
        } finally {
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
            host.level.m_7731_(crop, Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(field, Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(bare.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(bare, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
