/*
 * Builds a lift column: an activated core plate at the base, linked to a lift flag a short way off
 * that stands on a stone block, a second plate four blocks up and a third beside that floor. It
 * checks that the upper plate sees the base's flag without storing a link, that the neighbouring
 * plate sees none, and that one lift packet carries the player from the base plate to the upper
 * plate's surface while charging the base plate. Removing the flag then ends the upper plate's
 * lift. All placed blocks and the player's position are reset afterwards.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The lift key sent on a lift plate: the player rides to the nearest floor of the column above. */
class TransportLiftPacketTest {
    @Test
    void aFloorWithoutAFlagSharesTheColumnsLiftAndThePlayerLandsOnItsSurface() {
        Launcher host = TestHost.get();
        // Every position is derived from base, and the finally loop clears each one.
        BlockPos base = new BlockPos(58010, 70, 10), floor = base.m_6630_(4), beside = floor.m_122029_(), flag = base.m_122030_(2);
        Vec3 home = host.player.m_20182_();
        try {
            host.level.m_7731_(base, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            // The block under the flag is filled first, so the flag has something to stand on.
            host.level.m_7731_(flag.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            host.level.m_7731_(flag, ModBlocks.LOW_LIFT_FLAG.get().m_49966_(), 3);
            // The block entity exists because the plate was just placed; the cast holds for that
            // block.
            FormationCorePlateBlockEntity source = (FormationCorePlateBlockEntity) host.level.m_7702_(base);
            source.linkFlag(flag, (FormationFlagBlock) ModBlocks.LOW_LIFT_FLAG.get());
            // Filled to its maximum so activation is not refused for lack of qi.
            source.addQi(source.getMaxQi());
            assertEquals(FormationCorePlateBlockEntity.ActivationResultKind.SUCCESS, source.tryActivate().kind());
            // The upper plates are placed only after the base is active, so they find a running
            // formation below them.
            host.level.m_7731_(floor, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            host.level.m_7731_(beside, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            FormationCorePlateBlockEntity upper = (FormationCorePlateBlockEntity) host.level.m_7702_(floor);
            // The floor borrows the source's flag without linking it; the next column borrows nothing.
            assertEquals(1, upper.getConnectedFlagViews().size());
            assertFalse(upper.hasStoredLinkedFlags());
            assertTrue(((FormationCorePlateBlockEntity) host.level.m_7702_(beside)).getConnectedFlagViews().isEmpty());
            // The borrowed flag does not spare the upper plate its own qi; it still needs filling
            // and activating.
            upper.addQi(upper.getMaxQi());
            assertEquals(FormationCorePlateBlockEntity.ActivationResultKind.SUCCESS, upper.tryActivate().kind());

            // Read after both activations, so the comparison below isolates the cost of one ride.
            long qi = source.getCurrentQi();
            // 0.2075 is the plate's 3/16 (0.1875) plus 0.02, the same height the arrival check
            // expects above the floor.
            host.player.m_6021_(base.m_123341_() + 0.5D, base.m_123342_() + 0.2075D, base.m_123343_() + 0.5D);
            ModNetwork.CHANNEL.sendToServer(new TransportLiftPacket(1));
            // The plate is 3/16 of a block high: the rider stands on it, not on a full block.
            assertEquals(floor.m_123342_() + 0.2075D, host.player.m_20186_(), 0.01D);
            // The ride is paid by the base plate, the one holding the flag, at the cost for that
            // flag's tier.
            assertEquals(qi - FormationType.liftTravelCost(source.getActiveFlagTier(FormationType.LIFT)), source.getCurrentQi());

            // Without the source's standing flag the floor has nothing left to borrow.
            host.level.m_7731_(flag, Blocks.f_50016_.m_49966_(), 3);
            // Checked straight after the flag is removed, with no tick in between.
            assertFalse(upper.hasActiveFormation(FormationType.LIFT));
        } finally {
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
            // The flag is cleared before the block it stands on.
            for (BlockPos p : new BlockPos[]{flag, flag.m_7495_(), base, floor, beside}) {
                host.level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}
