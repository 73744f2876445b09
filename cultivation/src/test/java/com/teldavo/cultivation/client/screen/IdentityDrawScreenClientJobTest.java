package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import host.Launcher;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** The reconfiguration token opens the origin screen, where the picked identity is chosen. */
class IdentityDrawScreenClientJobTest {
    @Test
    void thePickedIdentityIsChosenFromTheScreen() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        try {
            host.run("use teldavo_cultivation:origin_reconfiguration_token");
            host.run("tick 1");
            assertInstanceOf(IdentityDrawScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
            host.run("press screen.teldavo_cultivation.identity_draw.identity");
            host.run("press screen.teldavo_cultivation.identity_draw.choose");
            assertEquals(Identity.selectableOrigins(data.getRace()).get(1).id(), data.getIdentityId(), TestHost.output());
        } finally {
            Minecraft.m_91087_().m_91152_(null);
        }
    }
}
