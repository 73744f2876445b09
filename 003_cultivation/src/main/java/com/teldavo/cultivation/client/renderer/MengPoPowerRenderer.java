/*
 * Renderer for the power entity whose own code only sets an inherited field to zero on
 * construction and returns one fixed texture for every entity.
 */
package com.teldavo.cultivation.client.renderer;

import com.teldavo.cultivation.entity.MengPoPowerEntity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Renderer for the power entity; it casts no shadow. */
public final class MengPoPowerRenderer extends EntityRenderer<MengPoPowerEntity> {
    /**
     * A single texture built once and returned for every entity, whatever its kind.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation(
                    "teldavo_cultivation", "textures/entity/spell_solid_white.png");

    public MengPoPowerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0f;
    }

    @Override
    public ResourceLocation m_5478_(MengPoPowerEntity entity) {
        return TEXTURE;
    }
}
