package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.teldavo.cultivation.TestHost;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** A half-form Baishe's waist texture is built from the wearer's skin over the waist atlas and its skin map. */
class BaisheSkinClientJobTest {
    @Test
    void theWaistTextureResolvesForThePlayersSkin() {
        assertNotNull(TestHost.get());
        try {
            assertNotNull(BaisheSkins.resolve(Minecraft.m_91087_().f_91074_.m_108560_(), true));
        } finally {
            BaisheSkins.reload();
        }
    }
}
