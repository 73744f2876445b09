/*
 * Checks a storage core placed with nothing under it. Using the block must return CONSUME, send
 * the player a message whose text ends with the inactive key, and leave the player's two menu
 * fields pointing at the same object. Forty calls to the block's own ticker must then leave the
 * position reporting empty through m_60795_. The block entity taken from the level is the one
 * passed to the ticker, so the instance that was used is the one ticked.
 */
package com.teldavo.cultivation.block.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlockEntities;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A storage core placed with no active storage formation under it. */
class StorageCoreBlockTest {
    @Test
    void aCoreWithoutAnActiveStorageFormationOpensNothingAndItsTickerRemovesIt() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(2070, 70, 70);
        BlockState core = ModBlocks.STORAGE_CORE.get().m_49966_();
        try {
            host.level.m_7731_(pos, core, 3);
            BlockEntity entity = host.level.m_7702_(pos);
            assertTrue(entity instanceof StorageCoreBlockEntity);
            // The hit is aimed at the centre of the core's position on its upper face, the same
            // shape a real click on the block would have.
            InteractionResult used = core.m_60734_().m_6227_(core, host.level, pos, host.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            assertEquals(InteractionResult.CONSUME, used);
            // Reads the newest recorded message. If the use sent nothing, the received list is
            // empty and get(size - 1) throws instead of failing the assertion.
            Component last = (Component) host.player.received().get(host.player.received().size() - 1);
            // Only the end of the text is matched, so any prefix in front of the key still passes.
            assertTrue(last.getString().endsWith("storage_core.inactive"));
            // The two fields are compared by reference. Any menu opened by the use would make them
            // differ.
            assertTrue(host.player.f_36096_ == host.player.f_36095_, "no storage network opens");

            BlockEntityTicker<StorageCoreBlockEntity> ticker = ((StorageCoreBlock) core.m_60734_())
                    .m_142354_(host.level, core, ModBlockEntities.STORAGE_CORE.get());
            // The assertion only runs after all 40 calls, so it does not fix which tick removes
            // the core, only that removal happens within 40.
            for (int tick = 0; tick < 40; tick++) {
                ticker.m_155252_(host.level, pos, core, (StorageCoreBlockEntity) entity);
            }
            assertTrue(host.level.m_8055_(pos).m_60795_(), "an unsupported core is taken away");
        } finally {
            // Runs even when an assertion fails, so the core's position is always reset.
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
