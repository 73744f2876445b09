/*
 * Sets a low formation core plate at a fixed position and sends naming packets through
 * ModNetwork.CHANNEL. The name reaches the plate only while the player's open menu is a
 * FormationMenu for that position. The player's menu field and the block are restored in finally
 * so that later tests start from the same world.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.inventory.FormationMenu;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Naming a formation from its plate's screen: only with the plate's menu open. */
class SetFormationNamePacketTest {
    @Test
    void theOpenPlateTakesTheNameAndARequestWithoutTheMenuIsDropped() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(7300, 70, 150);
        // The player's current menu is kept so it can be put back afterwards.
        AbstractContainerMenu previous = host.player.f_36096_;
        try {
            // The plate's block entity is fetched right after placing it, and the name checks read
            // it directly.
            host.level.m_7731_(pos, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            FormationCorePlateBlockEntity plate = (FormationCorePlateBlockEntity) host.level.m_7702_(pos);
            // No plate menu is open, so "Stray" is dropped.
            ModNetwork.CHANNEL.sendToServer(new SetFormationNamePacket("Stray"));
            assertEquals("", plate.getCustomName(), "no menu open, nothing named");
            // A FormationMenu for the plate's position is set straight into the player's open menu
            // field, with no block interaction.
            host.player.f_36096_ = new FormationMenu(7, host.player.m_150109_(), pos);
            ModNetwork.CHANNEL.sendToServer(new SetFormationNamePacket("Nine Gates"));
            assertEquals("Nine Gates", plate.getCustomName());
            ModNetwork.CHANNEL.sendToServer(new SetFormationNamePacket(""));
            assertEquals("", plate.getCustomName(), "an empty name clears it");
        } finally {
            host.player.f_36096_ = previous;
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
