/*
 * Declares four model layer locations that share one model id and differ only by layer name, and
 * registers a mesh definition for each. The two body layers use the player mesh on 64x64 textures,
 * and the two armor layers use the humanoid mesh, inflated, on 64x32 textures.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;

public final class CultivatorModelLayers {
    public static final ModelLayerLocation WIDE = layer("main");
    public static final ModelLayerLocation SLIM = layer("slim");
    public static final ModelLayerLocation INNER_ARMOR = layer("inner_armor");
    public static final ModelLayerLocation OUTER_ARMOR = layer("outer_armor");

    private CultivatorModelLayers() {}

    /**
     * Every location uses the same "cultivator_humanoid" path, so the part name alone tells layers
     * apart and must stay unique.
     */
    private static ModelLayerLocation layer(String part) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "cultivator_humanoid"), part);
    }

    /**
     * Must be handed the layer registration event; the suppliers are lazy and only build meshes
     * when the layers are baked.
     */
    public static void register(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The boolean chooses the slim arm mesh: false for WIDE, true for SLIM.
        event.registerLayerDefinition(WIDE,
                () -> LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, false), 64, 64));
        event.registerLayerDefinition(SLIM,
                () -> LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, true), 64, 64));
        // The inner armor is inflated by 0.5 and the outer by 1.0, so the outer shell sits outside
        // the inner one.
        event.registerLayerDefinition(INNER_ARMOR,
                () -> LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(0.5F), 0.0F), 64, 32));
        event.registerLayerDefinition(OUTER_ARMOR,
                () -> LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(1.0F), 0.0F), 64, 32));
    }
}
