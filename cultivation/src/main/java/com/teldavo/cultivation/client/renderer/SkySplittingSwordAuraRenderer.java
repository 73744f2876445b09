/*
 * Draws the sky-splitting sword aura through the shared sword aura drawing, using a metal-element
 * style whose length and width come from this entity's sweep and charge. The crescent faces along
 * the entity's motion and is drawn with its trail.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.util.SwordAuraStyle;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the sky-splitting sword aura as a huge metal-qi crescent with its trail, as wide as the
 * entity's sweep: twice as wide once charged.
 */
public class SkySplittingSwordAuraRenderer extends EntityRenderer<SkySplittingSwordAuraEntity> {
    public SkySplittingSwordAuraRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(SkySplittingSwordAuraEntity entity, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        Vec3 direction = entity.m_20184_();
        // When the entity barely moves, its velocity gives no direction, so the crescent faces
        // horizontally along the entity's yaw instead.
        if (direction.m_82556_() < 1.0E-8) direction = Vec3.m_82498_(0.0F, entity.m_146908_());
        SwordAuraStyle base = SwordAuraStyle.forSpell(Spell.SKY_SPLITTING_SWORD_AURA, QiElement.METAL, false);
        // The crescent spans the sweep: its length is twice the half width.
        SwordAuraStyle style = new SwordAuraStyle(base.rgb(), (float) entity.halfWidth() * 2.0F,
                base.width() * (entity.isCharged() ? 2.0F : 1.0F), false);
        // In the shared drawing, width sets both the bow depth and how far back the two trail
        // copies sit. A charged aura therefore bows twice as deep and trails twice as far back. A
        // half width of 4 gives an 8 block crescent.
        SwordAuraRenderer.drawAura(direction, 0.0F, style, true, pose, buffers);
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(SkySplittingSwordAuraEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
