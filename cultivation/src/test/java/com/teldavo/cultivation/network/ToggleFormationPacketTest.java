/*
 * Places a formation core plate and a storage flag three blocks apart, then sends
 * ToggleFormationPacket through the channel. The plate activates only when its FormationMenu is
 * open, a flag is linked and qi is stored; otherwise a failure message is sent. Each refusal is
 * read from the last chat message the player received. Taking the formation down turns it off and
 * reports it. The menu, position and both blocks are restored in finally.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.inventory.FormationMenu;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Raising and taking down a formation from its plate's screen: it needs a linked flag and qi, and the open menu. */
class ToggleFormationPacketTest {
    /**
     * Returns the text of the newest message the player received; it throws if nothing has been
     * received yet.
     */
    private static String last(Launcher host) {
        return host.player.received().get(host.player.received().size() - 1).getString();
    }

    @Test
    void aPlateRisesOnlyWithAFlagAndQiAndComesDownAgain() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(39300, 64, 150), flagPos = pos.m_7918_(3, 0, 0);
        AbstractContainerMenu previous = host.player.f_36096_;
        Vec3 home = host.player.m_20182_();
        try {
            host.level.m_7731_(pos, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            host.level.m_7731_(flagPos, ModBlocks.LOW_STORAGE_FLAG.get().m_49966_(), 3);
            FormationCorePlateBlockEntity plate = (FormationCorePlateBlockEntity) host.level.m_7702_(pos);
            host.player.m_6021_(pos.m_123341_() + 1.5, 64, pos.m_123343_() + 1.5);
            ModNetwork.CHANNEL.sendToServer(new ToggleFormationPacket(true));
            // No message is checked here, because last() reflects only what earlier tests left.
            assertFalse(plate.isActivated(), "without the plate's menu open nothing happens");

            // The menu is tied to pos, so requests now reach this plate.
            host.player.f_36096_ = new FormationMenu(7, host.player.m_150109_(), pos);
            ModNetwork.CHANNEL.sendToServer(new ToggleFormationPacket(true));
            // A menu is open but no flag is linked, so the flag check fails first.
            assertTrue(last(host).endsWith("fail.no_flags"), last(host));
            plate.linkFlag(flagPos, (FormationFlagBlock) ModBlocks.LOW_STORAGE_FLAG.get());
            ModNetwork.CHANNEL.sendToServer(new ToggleFormationPacket(true));
            // With a flag linked, the missing qi is what stops activation now.
            assertTrue(last(host).endsWith("fail.no_qi"), last(host));
            assertFalse(plate.isActivated());
            // 1000 qi is enough for this plate to activate.
            plate.addQi(1000L);
            ModNetwork.CHANNEL.sendToServer(new ToggleFormationPacket(true));
            assertTrue(plate.isActivated());
            // The whole list is searched instead of only the last entry, so the check still passes
            // if other messages follow the activation.
            assertTrue(host.player.received().stream().anyMatch(c -> c.getString().contains("formation.teldavo_cultivation.activated")));

            // Taking it down needs neither flags nor qi, only the open menu.
            ModNetwork.CHANNEL.sendToServer(new ToggleFormationPacket(false));
            assertFalse(plate.isActivated());
            assertTrue(last(host).endsWith("deactivated"), last(host));
        } finally {
            host.player.f_36096_ = previous;
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
            // The flag is cleared before the plate, the reverse of the order they were placed in.
            host.level.m_7731_(flagPos, Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
