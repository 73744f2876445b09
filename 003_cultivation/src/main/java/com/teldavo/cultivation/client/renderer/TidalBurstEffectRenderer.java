/*
 * Keeps one baked TidalBurstEffectModel in a static field set by onAddLayers. render draws that
 * model scaled by profileScale and animated to seconds, first as a textured pass and then as a
 * glow pass. After that it draws the tide art mesh through BeastArtMeshRenderer. Until onAddLayers
 * has run, render draws nothing.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.model.TidalBurstEffectModel;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.jetbrains.annotations.Nullable;

/**
 * Draws the tidal burst effect model with its emissive pass, then the tide art mesh.
 * Both use the profile's scale.
 */
public final class TidalBurstEffectRenderer {
    @Nullable
    private static TidalBurstEffectModel model;

    private TidalBurstEffectRenderer() {}

    /**
     * Replaces any earlier model each time it is called.
     */
    public static void onAddLayers(EntityModelSet models) {
        model = new TidalBurstEffectModel(models.m_171103_(TidalBurstEffectModel.LAYER_LOCATION));
    }

    @Nullable
    public static TidalBurstEffectModel model() {
        return model;
    }

    public static void render(PoseStack pose, MultiBufferSource buffers,
            float seconds, float profileScale, int packedLight) {
        // Read once into a local, so the null check and the drawing both use the same model.
        TidalBurstEffectModel baked = model;
        // Non-finite time or scale, or a scale of zero or less, skips everything, including the
        // art mesh.
        if (baked == null
                || !Float.isFinite(seconds)
                || !Float.isFinite(profileScale)
                || profileScale <= 0F) {
            return;
        }

        pose.m_85836_();
        pose.m_85841_(profileScale, profileScale, profileScale);
        // The pose is set once and shared by both passes below.
        baked.setupAnim(seconds);
        VertexConsumer body =
                buffers.m_6299_(RenderType.m_110473_(TidalBurstEffectModel.TEXTURE));
        baked.m_7695_(pose, body, packedLight, OverlayTexture.f_118083_,
                1F, 1F, 1F, 1F);
        VertexConsumer glow = buffers.m_6299_(
                RenderType.m_234338_(TidalBurstEffectModel.EMISSIVE_TEXTURE));
        // The glow pass uses a fixed light constant instead of packedLight, over the same pose.
        baked.m_7695_(pose, glow, 15728880, OverlayTexture.f_118083_,
                1F, 1F, 1F, 1F);
        pose.m_85849_();

        // Drawn after the model, outside its scaled pose; the art mesh applies the scale itself.
        BeastArtMeshRenderer.animated(pose, buffers, BeastArtMesh.Art.TIDE,
                seconds, 1.3F, 3.4F, profileScale);
    }
}
