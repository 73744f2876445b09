/*
 * Renders a corpse with one of two player models, both built once at construction and chosen each
 * frame by skin kind. The texture lookup below decides the skin and also feeds the draw call.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.NpcSkinPool;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.UUID;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * A corpse: the dead body lying on its back, player-shaped, in the skin it had — an NPC's pool
 * skin (slim arms for the female pool), otherwise the owner's default skin.
 */
public class CorpseRenderer extends EntityRenderer<CorpseEntity> {
    private final PlayerModel<LivingEntity> wide;
    private final PlayerModel<LivingEntity> slim;

    public CorpseRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.wide = new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false);
        this.slim = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
        this.f_114477_ = 0.3F;
    }

    @Override
    public void m_7392_(CorpseEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // Only NPC corpses with a female skin variant take the slim model; player corpses always
        // use the wide one.
        boolean slimArms = entity.isNpcCorpse()
                && WanderingCultivatorEntity.isFemaleSkinVariant(entity.getNpcSkinVariant());
        PlayerModel<LivingEntity> model = slimArms ? slim : wide;
        pose.m_85836_();
        // Lying on its back: turned to the body's facing, laid flat, raised a little off the ground.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.m_146908_()));
        pose.m_252880_(0.0F, 0.15F, 0.0F);
        pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        // Scaling by -1 on x and y flips the model, and the shift after it is measured in the
        // flipped space, so these two steps must stay in this order.
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        // The model is drawn in white at full opacity with the default overlay, so only the skin
        // texture sets its colours.
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(m_5478_(entity))), light, OverlayTexture.f_118083_,
                1.0F, 1.0F, 1.0F, 1.0F);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(CorpseEntity entity) {
        // NPC corpses use their pool skin. Others use a default player skin picked from the
        // owner's UUID, or from the corpse's own UUID when no owner is stored.
        if (entity.isNpcCorpse()) return NpcSkinPool.texture(entity.getNpcSkinVariant());
        UUID owner = entity.getOwnerUuid();
        return DefaultPlayerSkin.m_118627_(owner == null ? entity.m_20148_() : owner);
    }
}
