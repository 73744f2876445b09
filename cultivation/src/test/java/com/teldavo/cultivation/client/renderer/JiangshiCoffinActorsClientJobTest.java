/*
 * Renders the coffin ritual for each stage from 0 to 7 with the paper flag set, then flushes the
 * buffers; the test passes when no stage throws. Ritual models are reset before and after, so no
 * model cached by another test carries in or out.
 */
package com.teldavo.cultivation.client.renderer;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.TestHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The coffin ritual draws the coffin and the lying actor of each of the eight jiangshi stages (jiangshi/coffin_<stage>). */
class JiangshiCoffinActorsClientJobTest {
    @Test
    void everyStagesCoffinActorIsDrawn() {
        assertNotNull(TestHost.get());
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        JiangshiCoffinRenderer.resetRitualModels();
        try {
            for (int stage = 0; stage < 8; stage++) {
                CompoundTag ritual = new CompoundTag();
                ritual.m_128405_("Stage", stage);
                ritual.m_128379_("Paper", true);
                JiangshiCoffinRenderer.renderRitual(ritual, 10F, new PoseStack(), buffers);
            }
            // Flushing draws everything queued by the eight stages, so a fault there fails this
            // test too.
            buffers.m_109911_();
        } finally {
            JiangshiCoffinRenderer.resetRitualModels();
        }
    }
}
