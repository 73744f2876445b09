/*
 * Runs on a host started as the client. Interacting with a summoned wandering cultivator must open
 * its screen on the Minecraft client, the screen command must name that screen, and close must
 * clear the client screen and point the player's two menu fields at one menu again. Holding the
 * spell wheel key for two ticks must open the spell wheel.
 */
package com.teldavo.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.client.screen.SpellWheelScreen;
import com.teldavo.cultivation.client.screen.WanderingCultivatorScreen;
import host.Launcher;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** With --client: the server's menus open their screens on the client, the screen's buttons are listed, keys reach their handlers. */
class LauncherClientJobTest {
    @Test
    void interactOpensTheCultivatorScreenAndCloseClosesBothSides() {
        Launcher host = TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        // The client's local player and the host's server player must be the same entity, compared
        // by UUID, before anything is opened.
        assertEquals(host.player.m_20148_(), mc.f_91074_.m_20148_());
        host.run("/summon teldavo_cultivation:wandering_cultivator 3 65 3");
        host.run("interact");
        assertInstanceOf(WanderingCultivatorScreen.class, mc.f_91080_, TestHost.output());
        host.run("screen");
        assertTrue(TestHost.output().contains("screen: " + WanderingCultivatorScreen.class.getName()));
        host.run("close");
        assertNull(mc.f_91080_);
        // After close, the player's current menu must be the same object as its other menu field.
        assertSame(host.player.f_36095_, host.player.f_36096_);
    }

    @Test
    void heldWheelKeyOpensTheSpellWheel() {
        Launcher host = TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        try {
            host.run("key key.teldavo_cultivation.open_spell_wheel 2");
            // Either the printed output naming the screen or the client showing it is enough.
            assertTrue(TestHost.output().contains("SpellWheelScreen") || mc.f_91080_ instanceof SpellWheelScreen);
        } finally {
            // Clears the client screen whatever the assertion did, so later client tests start
            // with none.
            mc.m_91152_(null);
        }
    }
}
