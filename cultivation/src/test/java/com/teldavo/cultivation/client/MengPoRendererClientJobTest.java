package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.model.MengPoModel;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** With --client, the Meng Po renderer's model is built: its authored mesh reads the (placeholder) mengpo/mesh.json. */
class MengPoRendererClientJobTest {
    @Test
    void theMengPoModelIsBuiltFromItsMesh() {
        assertNotNull(TestHost.get());
        assertNotNull(Minecraft.m_91087_().f_91074_);
        assertDoesNotThrow(() -> new MengPoModel(MengPoModel.createBodyLayer().m_171564_()));
    }
}
