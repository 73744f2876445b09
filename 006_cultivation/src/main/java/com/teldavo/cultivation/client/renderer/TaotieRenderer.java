/*
 * Renders Taotie entities with one of two models built at construction, chosen for each entity
 * from its beast lineage. Before each draw it sets the shared model field f_115290_ and then
 * passes to the superclass. The texture is chosen by the same lineage test. When not in human
 * form, the body is tilted about a pivot by the entity's climb pitch. Entities for which m_6162_
 * is true are scaled down, and name-tag visibility and drawing are passed to
 * CultivatorOverheadRenderer.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.TaotieModel;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.entity.TaotieEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Selects the model and texture for either the ordinary beast or a Taotie King. */
public final class TaotieRenderer extends LivingEntityRenderer<LivingEntity, TaotieModel> {
    /**
     * Keeps the superclass's original model so it can be put back after a king has been drawn.
     */
    private final TaotieModel ordinary;
    private final TaotieModel king;

    public TaotieRenderer(EntityRendererProvider.Context context) {
        super(context, new TaotieModel(context.m_174023_(TaotieModel.LAYER)), 1.4F);
        this.ordinary = this.f_115290_;
        this.king = new TaotieModel(context.m_174023_(TaotieModel.KING_LAYER), true);
    }

    private boolean king(LivingEntity entity) {
        // Anything that is not a TaotieEntity is treated as ordinary.
        return entity instanceof TaotieEntity taotie && taotie.beastLineage() == BeastLineage.TAOTIE_KING;
    }

    @Override
    public void m_7392_(LivingEntity entity, float yaw, float partialTicks, PoseStack pose,
            MultiBufferSource buffer, int light) {
        // This must come before the superclass call so the superclass draws with the chosen model.
        // The field is reassigned on every call, so a king model never carries over to the next
        // entity.
        this.f_115290_ = this.king(entity) ? this.king : this.ordinary;
        super.m_7392_(entity, yaw, partialTicks, pose, buffer, light);
    }

    @Override
    protected void m_7523_(LivingEntity entity, PoseStack pose, float ageInTicks, float rotationYaw,
            float partialTick) {
        super.m_7523_(entity, pose, ageInTicks, rotationYaw, partialTick);
        // Entities in human form are never tilted.
        if (entity instanceof TaotieEntity taotie && !taotie.humanForm()) {
            float pitch = taotie.climbPitch(partialTick);
            // A pitch of zero or less leaves the pose unchanged.
            if (pitch > 0.0F) {
                // Translating up, rotating and translating back turns the body about a point
                // pivotY above the origin rather than at the feet. The pivot is lower (0.66
                // instead of 1.2) when m_6162_ is true.
                double pivotY = entity.m_6162_() ? 0.66 : 1.2;
                pose.m_85837_(0.0, pivotY, 0.0);
                pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
                pose.m_85837_(0.0, -pivotY, 0.0);
            }
        }
    }

    @Override
    protected void m_7546_(LivingEntity entity, PoseStack pose, float partialTick) {
        if (entity.m_6162_()) {
            // The same 0.55 factor is applied on all three axes, so proportions are kept.
            pose.m_85841_(0.55F, 0.55F, 0.55F);
        }
    }

    @Override
    protected float m_6441_(LivingEntity entity) {
        return 0.0F;
    }

    @Override
    public ResourceLocation m_5478_(LivingEntity entity) {
        return this.king(entity) ? TaotieModel.KING_TEXTURE : TaotieModel.TEXTURE;
    }

    @Override
    protected boolean m_6512_(LivingEntity entity) {
        return CultivatorOverheadRenderer.visible(entity);
    }

    @Override
    protected void m_7649_(LivingEntity entity, Component name, PoseStack pose,
            MultiBufferSource buffer, int light) {
        // Only TaotieEntity instances can take this path; any other entity type would throw
        // ClassCastException at this cast.
        CultivatorOverheadRenderer.render((TaotieEntity) entity, pose, buffer);
    }
}
