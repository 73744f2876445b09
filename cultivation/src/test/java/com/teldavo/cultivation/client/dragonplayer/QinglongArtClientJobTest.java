package com.teldavo.cultivation.client.dragonplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.spell.DragonOceanVortexPose;
import com.teldavo.cultivation.client.spell.DragonWaterBreathPose;
import com.teldavo.cultivation.client.spell.DragonWaterBreathRenderer;
import com.teldavo.cultivation.spell.water.FlyingWaterDragonMesh;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import org.junit.jupiter.api.Test;

/** The Qinglong casting art the client reads: the host's breath and vortex poses, the breath frames, the claw ribbons and the flying water dragon. */
class QinglongArtClientJobTest {
    @Test
    void theQinglongArtLoadsAndDraws() throws Exception {
        assertNotNull(TestHost.get());
        PlayerModel<?> host = new PlayerModel<>(LayerDefinition.m_171565_(
                PlayerModel.m_170825_(CubeDeformation.f_171458_, false), 64, 64).m_171564_(), false);
        DragonWaterBreathPose.beginFrame(host);
        new DragonWaterBreathPose().apply(host, 1.5F, 1F);
        DragonOceanVortexPose.beginFrame(host);
        new DragonOceanVortexPose().apply(host, 1.5F, 1F);
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        new DragonWaterBreathRenderer().render(new PoseStack(), buffers, 1.5F, 0.5F, 4F, true);
        // A claw strike reads the ribbons; the placeholder has no frames, so nothing is drawn.
        QinglongClaws.render("claw_strike", 1F, null, new PoseStack(), buffers, 0, 0, 0);
        buffers.m_109911_();
        // Three bodies of the one-bone, empty dragon: no body indices, no active splash.
        assertEquals(0, FlyingWaterDragonMesh.build(new float[348], 1.0, new FlyingWaterDragonMesh.Workspace()).indexCount());
    }
}
