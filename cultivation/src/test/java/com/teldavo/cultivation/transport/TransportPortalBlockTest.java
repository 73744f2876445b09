/*
 * Builds two teleport formations far apart. Each is a core plate with a teleport flag three blocks
 * along x, linked, filled to maximum qi and activated. Server ticks then let a two-block portal
 * stand on the first plate. After the plates' transport ids are linked in the server's
 * TransportSavedData, the player is placed in the portal and must end up within 3 blocks of the
 * second plate after a few ticks.
 */
package com.teldavo.cultivation.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A raised teleport formation stands a portal on its plate; stepping into it sends the player to the linked plate. */
class TransportPortalBlockTest {
    /**
     * Writes the plate and the flag, links the flag's position and block to the plate's block
     * entity, and fills qi to getMaxQi() before tryActivate. Activation must report SUCCESS, and
     * the returned entity supplies the plate's transport id.
     */
    private static FormationCorePlateBlockEntity raise(Launcher host, BlockPos plate) {
        host.level.m_7731_(plate, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
        host.level.m_7731_(plate.m_7918_(3, 0, 0), ModBlocks.LOW_TELEPORT_FLAG.get().m_49966_(), 3);
        FormationCorePlateBlockEntity be = (FormationCorePlateBlockEntity) host.level.m_7702_(plate);
        be.linkFlag(plate.m_7918_(3, 0, 0), (FormationFlagBlock) ModBlocks.LOW_TELEPORT_FLAG.get());
        be.addQi(be.getMaxQi());
        assertEquals(FormationCorePlateBlockEntity.ActivationResultKind.SUCCESS, be.tryActivate().kind());
        return be;
    }

    @Test
    void theRaisedPlateGrowsATwoBlockPortalThatCarriesThePlayerToTheLinkedPlate() {
        Launcher host = TestHost.get();
        BlockPos a = new BlockPos(39400, 64, 200), b = new BlockPos(39440, 64, 260);
        Vec3 home = host.player.m_20182_();
        try {
            FormationCorePlateBlockEntity from = raise(host, a);
            FormationCorePlateBlockEntity to = raise(host, b);
            // The portal is looked for only after 40 ticks of server time have passed since both
            // plates were raised.
            host.tick(40);
            BlockState lower = host.level.m_8055_(a.m_7494_());
            assertTrue(lower.m_60713_(ModBlocks.TRANSPORT_PORTAL.get()), "the portal rises on the plate");
            assertTrue(host.level.m_8055_(a.m_6630_(2)).m_61143_(TransportPortalBlock.UPPER), "two blocks tall");
            // The link is written straight into the server's store, so the test does not depend on
            // any in-game way of pairing the plates.
            TransportSavedData.get(host.server).link(from.transportId(), to.transportId());

            host.player.m_6021_(a.m_123341_() + 0.5, a.m_123342_() + 1, a.m_123343_() + 0.5);
            host.tick(5);
            // Arrival means a distance under 3 from plate b's Vec3.m_82539_ point. On failure the
            // message shows the player's position and at most the last four messages the test
            // player received.
            assertTrue(host.player.m_20182_().m_82554_(Vec3.m_82539_(b)) < 3.0, "the player arrives at the linked plate: " + host.player.m_20182_() + " " + host.player.received().stream().skip(Math.max(0, host.player.received().size() - 4)).map(c -> c.getString()).toList());
        } finally {
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
            // For both formations the flag, the plate and the two positions over the plate are
            // cleared, covering every block the test or the portal may have written.
            for (BlockPos p : new BlockPos[]{a, b}) {
                host.level.m_7731_(p.m_7918_(3, 0, 0), Blocks.f_50016_.m_49966_(), 3);
                host.level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
                host.level.m_7731_(p.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
                host.level.m_7731_(p.m_6630_(2), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}
