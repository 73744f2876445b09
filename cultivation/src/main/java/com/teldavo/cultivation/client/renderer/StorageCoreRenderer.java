package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.block.formation.StorageCoreBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;

/**
 * The storage core's spirit: a small cyan orb turning and bobbing above the block. It burns
 * bright while the core is linked to an active formation plate and dims to a faint glow when not.
 */
public class StorageCoreRenderer implements BlockEntityRenderer<StorageCoreBlockEntity> {
    public StorageCoreRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(StorageCoreBlockEntity core, float partialTick, PoseStack pose, MultiBufferSource buffers,
                        int light, int overlay) {
        float time = (core.m_58904_() == null ? 0L : core.m_58904_().m_46467_() % 3600L) + partialTick;
        float alpha = core.activePlate() != null ? 0.9F : 0.3F;
        VertexConsumer c = GlowShapes.glow(buffers);
        pose.m_85836_();
        pose.m_252880_(0.5F, 1.25F + 0.06F * Mth.m_14031_(time * ((float) Math.PI / 30.0F)), 0.5F);
        pose.m_252781_(Axis.f_252436_.m_252977_(time * 3.0F));
        GlowShapes.orb(pose, c, 0.14F, 0.45F, 0.95F, 1.0F, alpha);
        GlowShapes.orb(pose, c, 0.24F, 0.30F, 0.75F, 1.0F, alpha * 0.3F);
        pose.m_85849_();
    }
}
