/*
 * Renders the Qingxiao Yulin mount from one model and texture, with juveniles at 0.6 scale and a
 * second glow pass for its seal. Culling first drops mounts more than 96 units from the camera
 * position, then tests a bounding box inflated less for juveniles. Both the name check and the
 * name drawing go to CultivatorOverheadRenderer.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.model.QingxiaoYulinModel;
import com.teldavo.cultivation.entity.QingxiaoYulinEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class QingxiaoYulinRenderer extends MobRenderer<QingxiaoYulinEntity, QingxiaoYulinModel> {

    /** Maximum client render distance from the camera. */
    public static final double RENDER_DISTANCE = 96.0D;
    /** Render scale of a juvenile Qingxiao. */
    public static final float JUVENILE_SCALE = 0.6F;
    /** Alpha of the emissive seal pass. */
    public static final float SEAL_EMISSIVE_ALPHA = 1.0F;

    /** The seal glow is skipped beyond this distance from the player. */
    private static final double EMISSIVE_DISTANCE = 48.0D;
    /** Frustum-culling box inflation for adults; juveniles use it scaled down. */
    private static final double FRUSTUM_INFLATE = 2.5D;

    public QingxiaoYulinRenderer(EntityRendererProvider.Context context) {
        super(context, new QingxiaoYulinModel(context.m_174023_(QingxiaoYulinModel.LAYER_LOCATION)), 1.0F);
        this.f_114478_ = 0.7F;
        // The seal layer runs as part of each draw of the mount and applies its own invisibility
        // and distance checks.
        this.m_115326_(new SealGlowLayer(this));
    }

    /** Shrinks juveniles and scales the shadow to match. */
    @Override
    protected void m_7546_(@NotNull QingxiaoYulinEntity mount, @NotNull PoseStack pose, float partialTick) {
        float scale = mount.m_6162_() ? JUVENILE_SCALE : 1.0F;
        pose.m_85841_(scale, scale, scale);
        // This field lives on the shared renderer, so it is rewritten on every call: an adult
        // drawn after a juvenile gets 1.0 back.
        this.f_114477_ = 1.0F * scale;
    }

    @Override
    public boolean m_5523_(@NotNull QingxiaoYulinEntity mount, @NotNull Frustum frustum, double x, double y, double z) {
        double d = mount.m_20185_() - x;
        double e = mount.m_20186_() - y;
        double f = mount.m_20189_() - z;
        // Squared distances avoid a square root: 96² = 9216, so a mount at offset (60, 0, 80),
        // squared distance 10000, is culled before the frustum test.
        if (d * d + e * e + f * f > RENDER_DISTANCE * RENDER_DISTANCE) {
            return false;
        }
        // Adults inflate the bounding box by 2.5, juveniles by 2.5 * 0.6 = 1.5.
        double inflate = mount.m_6162_() ? FRUSTUM_INFLATE * JUVENILE_SCALE : FRUSTUM_INFLATE;
        return frustum.m_113029_(mount.m_20191_().m_82400_(inflate));
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull QingxiaoYulinEntity mount) {
        return QingxiaoYulinModel.TEXTURE;
    }

    /** No death flip. */
    @Override
    protected float m_6441_(@NotNull QingxiaoYulinEntity mount) {
        return 0.0F;
    }

    @Override
    protected boolean m_6512_(@NotNull QingxiaoYulinEntity entity) {
        // CultivatorOverheadRenderer decides whether the name shows, and the method below draws it
        // through the same helper, ignoring the given display name and packedLight.
        return CultivatorOverheadRenderer.visible(entity);
    }

    @Override
    protected void m_7649_(@NotNull QingxiaoYulinEntity entity, @NotNull Component displayName,
                          @NotNull PoseStack pose, @NotNull MultiBufferSource buffer, int packedLight) {
        CultivatorOverheadRenderer.render(entity, pose, buffer);
    }

    /**
     * Fullbright second pass of the body mesh with the emissive seal texture,
     * skipped while invisible or far from the player.
     */
    private static final class SealGlowLayer extends RenderLayer<QingxiaoYulinEntity, QingxiaoYulinModel> {

        private SealGlowLayer(QingxiaoYulinRenderer parent) {
            super(parent);
        }

        @Override
        public void m_6494_(@NotNull PoseStack pose, @NotNull MultiBufferSource buffer, int packedLight,
                           @NotNull QingxiaoYulinEntity entity, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            Minecraft mc = Minecraft.m_91087_();
            // Distance is measured from the local player, not the camera, with 48² = 2304 as the
            // squared cutoff; when there is no local player the glow still draws.
            if (entity.m_20145_() || (mc.f_91074_ != null && mc.f_91074_.m_20280_(entity) > EMISSIVE_DISTANCE * EMISSIVE_DISTANCE)) {
                return;
            }
            VertexConsumer glow = buffer.m_6299_(RenderType.m_234338_(QingxiaoYulinModel.EMISSIVE_TEXTURE));
            // Draws the model returned by m_117386_ with the fixed light 0x00F000F0 and alpha 1.0,
            // so the seal's brightness does not follow packedLight.
            this.m_117386_().m_7695_(pose, glow, 0x00F000F0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }
}
