package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.model.MoyuanCrescent;
import com.teldavo.cultivation.entity.npc.MoyuanEntity;
import com.teldavo.cultivation.registry.ModEntities;
import net.minecraft.client.Minecraft;
import com.teldavo.cultivation.client.renderer.MoyuanRenderer;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import org.junit.jupiter.api.Test;

/** The Moyuan NPC is drawn with its hair motion (moyuan/hair.json), and a sword cast's crescent (moyuan/crescent.json). */
class MoyuanArtClientJobTest {
    @Test
    void moyuanAndHisCrescentAreDrawn() {
        assertNotNull(TestHost.get());
        Minecraft mc = Minecraft.m_91087_();
        MoyuanEntity moyuan = ModEntities.MOYUAN.get().m_20615_(mc.f_91073_);
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // The renderer as its registration builds it; two frames a tick apart: the first rests the hair, the second
        // steps its springs.
        MoyuanRenderer renderer = new MoyuanRenderer(new EntityRendererProvider.Context(new EntityModelSet()));
        renderer.m_7392_(moyuan, 0F, 0F, new PoseStack(), buffers, 15728880);
        moyuan.f_19797_++;
        renderer.m_7392_(moyuan, 0F, 0F, new PoseStack(), buffers, 15728880);
        MoyuanCrescent.draw(new PoseStack(), buffers, 1F);
        buffers.m_109911_();
    }
}
