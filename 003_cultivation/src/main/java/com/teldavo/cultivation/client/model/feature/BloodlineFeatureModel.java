package com.teldavo.cultivation.client.model.feature;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

/**
 * 现实兽形态: the rendering interface for one lineage's animal feature — a head part, a body
 * part and one texture. {@link BloodlineFeatureLayer} parents the head part to the model's head
 * and the body part to the model's body.
 */
public interface BloodlineFeatureModel {
    /**
     * Per-render animation hook, called before rendering with the entity's age. Default no-op.
     */
    default void setup(LivingEntity entity, float age) {
    }

    /** The part rendered under the model's head. */
    @NotNull
    ModelPart headParts();

    /** The part rendered under the model's body. */
    @NotNull
    ModelPart bodyParts();

    /** The texture bound for both parts. */
    @NotNull
    ResourceLocation texture();
}
