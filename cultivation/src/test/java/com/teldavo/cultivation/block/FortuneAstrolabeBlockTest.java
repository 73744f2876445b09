/*
 * Places the lower half of the two-block astrolabe and runs its placement hook, which raises the
 * upper half. It then uses the upper half and checks that a FortuneAstrolabeMenu opens and stays
 * valid only while the viewer is close. Finally it asks the lower half how it reacts to a
 * neighbour turning to air: air above makes it fall, air to the north does not. A separate
 * ServerPlayer acts as viewer, so the shared test player's menu is left alone.
 */
package com.teldavo.cultivation.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.inventory.FortuneAstrolabeMenu;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The fortune astrolabe stands two blocks tall; using either half opens its board, which closes when the viewer walks off. */
class FortuneAstrolabeBlockTest {
    @Test
    void bothHalvesOpenTheBoardOfTheLowerCellAndAHalfWithoutItsPartnerFalls() {
        Launcher host = TestHost.get();
        // The UUID is built from a fixed string, so every run uses the same viewer profile.
        ServerPlayer viewer = new ServerPlayer(host.server, host.level, new GameProfile(UUID.nameUUIDFromBytes("astrolabe-viewer".getBytes()), "Viewer"));
        BlockPos base = new BlockPos(12_100, 70, 100);
        // Two blocks east of the base, well inside the distance limit.
        viewer.m_6034_(12_102, 70, 100);
        BlockState lower = ModBlocks.FORTUNE_ASTROLABE.get().m_49966_();
        try {
            host.level.m_7731_(base, lower, 3);
            // The placement hook raises the upper half; the cell above is checked only after it
            // runs.
            lower.m_60734_().m_6402_(host.level, base, lower, viewer, new ItemStack(ModBlocks.FORTUNE_ASTROLABE.get()));
            BlockState upper = host.level.m_8055_(base.m_7494_());
            assertTrue(upper.m_60713_(ModBlocks.FORTUNE_ASTROLABE.get()));
            assertTrue(upper.m_61143_(FortuneAstrolabeBlock.HALF) == DoubleBlockHalf.UPPER);

            upper.m_60734_().m_6227_(upper, host.level, base.m_7494_(), viewer, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(base.m_7494_()), Direction.UP, base.m_7494_(), false));
            // Using the upper half opens the board that belongs to the lower cell.
            assertTrue(viewer.f_36096_ instanceof FortuneAstrolabeMenu);
            assertTrue(viewer.f_36096_.m_6875_(viewer));
            // Moves the viewer twenty blocks east of the base, past the eight-block limit given in
            // the message.
            viewer.m_6034_(12_120, 70, 100);
            assertFalse(viewer.f_36096_.m_6875_(viewer), "more than eight blocks away");

            BlockState air = Blocks.f_50016_.m_49966_();
            // Calls the neighbour-update hook directly with air above. The result it returns must
            // be air.
            assertTrue(lower.m_60734_().m_7417_(lower, Direction.UP, air, host.level, base, base.m_7494_()).m_60795_(),
                    "the lower half falls without its upper half");
            // Air to the north is not the partner half, so the lower half keeps its state.
            assertFalse(lower.m_60734_().m_7417_(lower, Direction.NORTH, air, host.level, base, base.m_122012_()).m_60795_());
        } finally {
            // Clears the upper half first, then the base.
            host.level.m_7731_(base.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(base, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
