/*
 * Places a training dummy block, runs its block-entity ticker by hand once, and checks the one
 * dummy entity that call produces. The dummy must be owned by the block entity, count only
 * accepted hits, lose no health, feed DummyDps, and be discarded when the block is removed. The
 * DPS reading is checked again after the cleanup has ticked the server past the end of the
 * session.
 */
package com.teldavo.cultivation.training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class TrainingDummyBlockTest {
    @Test
    void thePlacedDummySpawnsItsTargetWhichRecordsHitsWithoutDyingAndGoesWithTheBlock() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(16200, 64, 40);
        BlockState bottom = ModBlocks.TRAINING_DUMMY.get().m_49966_();
        host.level.m_7731_(pos, bottom, 3);
        bottom.m_60734_().m_6402_(host.level, pos, bottom, host.player, net.minecraft.world.item.ItemStack.f_41583_);
        List<TrainingDummyEntity> dummies = List.of();
        try {
            assertTrue(host.level.m_8055_(pos.m_7494_()).m_61143_(TrainingDummyBlock.UPPER), "the top half stands above");
            TrainingDummyBlockEntity block = assertInstanceOf(TrainingDummyBlockEntity.class, host.level.m_7702_(pos));
            // The server ticks until the level's game time modulo 20 is zero before the manual
            // ticker call. The test expects that single call to produce exactly one dummy.
            while (host.level.m_46467_() % 20 != 0) {
                host.tick(1);
            }
            // The ticker is taken from the block itself for the mod's TRAINING_DUMMY block entity
            // type and invoked once directly, instead of waiting for the level to tick it.
            net.minecraft.world.level.block.entity.BlockEntityTicker<TrainingDummyBlockEntity> ticker =
                    ((TrainingDummyBlock) bottom.m_60734_()).m_142354_(host.level, bottom, com.teldavo.cultivation.registry.ModBlockEntities.TRAINING_DUMMY.get());
            ticker.m_155252_(host.level, pos, bottom, block);
            // Dummies are searched in the block's box grown by one block on each side. The list
            // lives outside the try so that finally can discard any found dummy even if an
            // assertion fails.
            dummies = host.level.m_6443_(TrainingDummyEntity.class, new AABB(pos).m_82400_(1.0), d -> true);
            assertEquals(1, dummies.size());
            TrainingDummyEntity dummy = dummies.get(0);
            assertTrue(block.owns(dummy.m_20148_()));
            float health = dummy.m_21223_();
            // The 7.5 hit is accepted and the NaN hit refused. Only the accepted hit counts, which
            // gives hits() of 1 and a current DPS of exactly 7.5.
            assertTrue(dummy.m_6469_(host.level.m_269111_().m_269075_(host.player), 7.5F));
            assertFalse(dummy.m_6469_(host.level.m_269111_().m_269075_(host.player), Float.NaN), "a non-finite hit is refused");
            assertEquals(health, dummy.m_21223_(), "the dummy takes no damage");
            assertEquals(1, dummy.hits());
            assertEquals(7.5, DummyDps.current(host.player), 1e-6);
            // Clearing only the lower position is enough to discard the dummy.
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            assertTrue(dummy.m_213877_(), "breaking the block discards its dummy");
        } finally {
            dummies.forEach(d -> d.m_146870_());
            host.level.m_7731_(pos.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            host.tick(61); // the DPS session ends 60 ticks after the last hit
        }
        // This check sits after the finally block, so it runs only once the 61 cleanup ticks have
        // passed.
        assertEquals(0.0, DummyDps.current(host.player));
    }
}
