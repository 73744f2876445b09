/*
 * Draws the Qinglong entity through a host model that renders nothing, so the dragon body itself
 * comes from QinglongVisual. It skips the body when the client race-form cache marks the entity as
 * being in human form. It widens frustum culling for the long body and hands name-tag display to
 * CultivatorOverheadRenderer.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.ClientRaceFormCache;
import com.teldavo.cultivation.client.dragonplayer.QinglongVisual;
import com.teldavo.cultivation.entity.QinglongEntity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class QinglongRenderer extends MobRenderer<QinglongEntity, QinglongRenderer.Host> {
    /**
     * Both overrides are empty, so the base renderer's model pass draws nothing; the host exists
     * only to satisfy MobRenderer's model type.
     */
    public static final class Host extends EntityModel<QinglongEntity> {
        @Override
        public void m_6973_(QinglongEntity entity, float walk, float walkAmount, float age,
                              float head, float pitch) {
        }

        @Override
        public void m_7695_(PoseStack pose, VertexConsumer buffer, int light,
                                   int overlay, float red, float green, float blue, float alpha) {
        }
    }

    public QinglongRenderer(EntityRendererProvider.Context context) {
        // 0.9F is the shadow radius passed to MobRenderer.
        super(context, new Host(), 0.9F);
    }

    @Override
    public ResourceLocation m_5478_(QinglongEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
                "textures/entity/dongfang_long_player.png");
    }

    @Override
    public boolean m_5523_(QinglongEntity dragon, Frustum camera,
                                double x, double y, double z) {
        // The base test on the root box runs first, and the widened box is checked only when it
        // fails.
        if (super.m_5523_(dragon, camera, x, y, z)) {
            return true;
        }
        // The long body reaches far past the root hitbox, so also test a widened box.
        return camera.m_113029_(dragon.m_20191_().m_82400_(dragon.m_6162_() ? 12.0D : 27.0D));
    }

    @Override
    public void m_7392_(QinglongEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffer, int light) {
        ClientRaceFormCache.Entry form = ClientRaceFormCache.get(entity.m_20148_());
        // With no cache entry the dragon is drawn, so only a human-form entry hides it.
        if (form == null || !form.humanForm()) QinglongVisual.draw(entity, partialTick, pose, buffer, light);
        // The base render still runs after the body is drawn, which is where the name-tag hooks
        // below take effect.
        super.m_7392_(entity, entityYaw, partialTick, pose, buffer, light);
    }

    @Override
    protected boolean m_6512_(QinglongEntity dragon) {
        return CultivatorOverheadRenderer.visible(dragon);
    }

    @Override
    protected void m_7649_(QinglongEntity dragon, Component name, PoseStack pose,
                                 MultiBufferSource buffer, int light) {
        CultivatorOverheadRenderer.render(dragon, pose, buffer);
    }
}
