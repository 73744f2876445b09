/*
 * Holds the three baked Qingxiao Yulin art models and draws the art effects. onAddLayers fills the
 * static model fields, which stay null until it runs, and the getters return whatever is stored at
 * the time. Each of the three render methods passes its art kind, the age, a fixed 1.35, a clip
 * length and the profile scale to BeastArtMeshRenderer.animated, and none of them uses
 * packedLight.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.model.QingxiaoYulinHaloEffectModel;
import com.teldavo.cultivation.client.model.QingxiaoYulinHowlEffectModel;
import com.teldavo.cultivation.client.model.QingxiaoYulinQuakeEffectModel;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Client holder and renderer for the three Qingxiao Yulin skill-art effects
 * (howl, halo and quake), drawn through {@link BeastArtMeshRenderer}.
 */
public final class QingxiaoYulinArtEffectRenderer {

    @Nullable private static QingxiaoYulinHowlEffectModel howl;
    @Nullable private static QingxiaoYulinHaloEffectModel halo;
    @Nullable private static QingxiaoYulinQuakeEffectModel quake;

    private QingxiaoYulinArtEffectRenderer() {
    }

    /** Bakes all three skill-art models. */
    public static void onAddLayers(EntityModelSet models) {
        howl = new QingxiaoYulinHowlEffectModel(models.m_171103_(QingxiaoYulinHowlEffectModel.LAYER_LOCATION));
        halo = new QingxiaoYulinHaloEffectModel(models.m_171103_(QingxiaoYulinHaloEffectModel.LAYER_LOCATION));
        quake = new QingxiaoYulinQuakeEffectModel(models.m_171103_(QingxiaoYulinQuakeEffectModel.LAYER_LOCATION));
    }

    /**
     * Returns null before onAddLayers has run, so callers must check; the other two getters behave
     * the same way.
     */
    @Nullable public static QingxiaoYulinHowlEffectModel howlModel() {
        return howl;
    }

    @Nullable public static QingxiaoYulinHaloEffectModel haloModel() {
        return halo;
    }

    @Nullable public static QingxiaoYulinQuakeEffectModel quakeModel() {
        return quake;
    }

    /** Howl art. */
    public static void renderHowl(PoseStack poseStack, MultiBufferSource buffer, float age,
                                  float profileScale, int packedLight) {
        // The clip length comes from the howl model's CLIP_SECONDS, as quake's does below; halo
        // passes 7.35 directly.
        BeastArtMeshRenderer.animated(poseStack, buffer, BeastArtMesh.Art.HOWL,
                age, 1.35F, QingxiaoYulinHowlEffectModel.CLIP_SECONDS, profileScale);
    }

    /** Halo art. */
    public static void renderHalo(PoseStack poseStack, MultiBufferSource buffer, float age,
                                  float profileScale, int packedLight) {
        BeastArtMeshRenderer.animated(poseStack, buffer, BeastArtMesh.Art.HALO,
                age, 1.35F, 7.35F, profileScale);
    }

    /** Quake art. */
    public static void renderQuake(PoseStack poseStack, MultiBufferSource buffer, float age,
                                   float profileScale, int packedLight) {
        BeastArtMeshRenderer.animated(poseStack, buffer, BeastArtMesh.Art.QUAKE,
                age, 1.35F, QingxiaoYulinQuakeEffectModel.CLIP_SECONDS, profileScale);
    }

    /**
     * Draws one model twice with one texture: first with the given light and bodyAlpha, then with
     * the fixed light 0x00F000F0 and glowAlpha, each in its own render type.
     */
    private static void draw(PoseStack poseStack, MultiBufferSource buffer,
                             HierarchicalModel<Entity> model, ResourceLocation texture,
                             float profileScale, int packedLight,
                             float bodyAlpha, float glowAlpha) {
        // NaN, infinite, zero and negative scales draw nothing, and this return comes before
        // m_85836_, so the stack stays balanced.
        if (!Float.isFinite(profileScale) || profileScale <= 0.0F) {
            return;
        }
        poseStack.m_85836_();
        poseStack.m_85841_(profileScale, profileScale, profileScale);

        // The body pass goes first and the glow pass second, both under the one scaled pose.
        VertexConsumer body = buffer.m_6299_(RenderType.m_110473_(texture));
        model.m_7695_(poseStack, body, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, bodyAlpha);

        VertexConsumer glow = buffer.m_6299_(RenderType.m_234338_(texture));
        // The fixed light value ignores packedLight, so the glow pass is drawn the same in dark
        // and bright places.
        model.m_7695_(poseStack, glow, 0x00F000F0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, glowAlpha);

        poseStack.m_85849_();
    }

}
