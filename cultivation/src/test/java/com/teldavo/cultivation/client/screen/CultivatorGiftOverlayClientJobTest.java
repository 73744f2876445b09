package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** The cultivator screen's gift button opens the gift overlay; a stack clicked in it and the confirm clicked give one item. */
class CultivatorGiftOverlayClientJobTest {
    @Test
    void aStackClickedInTheGiftOverlayIsGiven() {
        Launcher host = TestHost.get();
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            host.player.m_6021_(3.5, 65, 6.5);
            host.run("/summon teldavo_cultivation:wandering_cultivator 3 65 3");
            WanderingCultivatorEntity npc = null;
            for (Entity entity : host.level.m_8583_()) {
                if (entity instanceof WanderingCultivatorEntity found && (npc == null || found.m_19879_() > npc.m_19879_())) npc = found;
            }
            host.run("/give Dev teldavo_cultivation:low_spirit_stone 5");
            int slot = 0;
            while (!host.player.m_150109_().m_8020_(slot).m_150930_(ModItems.LOW_SPIRIT_STONE.get())) slot++;
            host.run("interact " + npc.m_19879_());
            host.run("tick 1");
            // The gift button (left of the menu), then the overlay's inventory cell of the stones and its confirm button.
            host.run("mouse 81 60 click");
            host.run("mouse " + (137 + slot % 9 * 19) + " " + (120 + slot / 9 * 19) + " click");
            host.run("tick 2");
            host.run("mouse 169 217 click");
            host.run("tick 2");
            assertEquals(4, host.player.m_150109_().m_8020_(slot).m_41613_(), TestHost.output());
        } finally {
            host.run("mouse 0 0");
            host.run("close");
            host.player.m_6021_(x, y, z);
        }
    }
}
