/*
 * Renders the soul reaper as a mob on the wide-armed player model, always with one fixed skin from
 * the mod's texture folder.
 */
package com.teldavo.cultivation.client.renderer;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.entity.npc.SoulReaperEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/** The underworld's soul reaper: a person-shaped figure in its own reaper skin. */
public class SoulReaperRenderer extends MobRenderer<SoulReaperEntity, PlayerModel<SoulReaperEntity>> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation(TeldavoCultivationMod.MODID, "textures/entity/soul_reaper.png");

    public SoulReaperRenderer(EntityRendererProvider.Context context) {
        // Uses the wide-armed player layer (false means not slim) and a shadow radius of 0.5.
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(SoulReaperEntity entity) {
        // Every reaper shares this texture, since nothing on the entity changes it.
        return TEXTURE;
    }
}
