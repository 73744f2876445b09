// Stand-in for Minecraft's AgeableListModel: a model drawn as a list of head parts then body parts.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class AgeableListModel<E extends Entity> extends EntityModel<E> {
    protected AgeableListModel() {
        super();
    }

    protected AgeableListModel(Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
    }

    /** headParts */
    protected abstract Iterable<ModelPart> m_5607_();

    /** bodyParts */
    protected abstract Iterable<ModelPart> m_5608_();

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float red, float green,
            float blue, float alpha) {
        // Draws both lists unscaled, ignoring the young flag; Minecraft shrinks and shifts the
        // head and body of young models.
        for (ModelPart part : m_5607_()) {
            part.m_104306_(poseStack, consumer, light, overlay, red, green, blue, alpha);
        }
        for (ModelPart part : m_5608_()) {
            part.m_104306_(poseStack, consumer, light, overlay, red, green, blue, alpha);
        }
    }
}
