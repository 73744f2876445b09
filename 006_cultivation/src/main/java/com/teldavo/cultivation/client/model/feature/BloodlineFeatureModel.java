/*
 * Defines what each lineage overlay model must provide: head and body part groups, a texture,
 * optional arm organs and an optional per-entity setup step. The layer calls setup, then draws
 * whichever group matches the host part through renderGroup.
 */
package com.teldavo.cultivation.client.model.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One shared client overlay model, drawn on the matching vanilla head or body
 * cube group.
 */
public interface BloodlineFeatureModel {

    @NotNull ModelPart headParts();

    @NotNull ModelPart bodyParts();

    /** Arm organs are true {@link ModelPart}s drawn in the vanilla arm pose. */
    default @Nullable ModelPart armParts(boolean leftArm) {
        return null;
    }

    @NotNull ResourceLocation texture();

    /**
     * Does nothing by default; models that need per-entity state override it, since the layer
     * calls it before every draw.
     */
    default void setup(LivingEntity living, float ageInTicks) {
    }

    default void renderGroup(PoseStack poseStack, VertexConsumer buffer, int packedLight,
                             int overlay, boolean head) {
        // Draws untinted by passing 1.0 for each color channel and for alpha.
        renderGroup(poseStack, buffer, packedLight, overlay, head, 1.0f, 1.0f, 1.0f, 1.0f);
    }

    default void renderGroup(PoseStack poseStack, VertexConsumer buffer, int packedLight,
                             int overlay, boolean head, float red, float green, float blue,
                             float alpha) {
        (head ? headParts() : bodyParts()).m_104306_(
                poseStack, buffer, packedLight, overlay, red, green, blue, alpha);
    }
}
