// Stand-in for Minecraft's HierarchicalModel: an EntityModel drawn from one root ModelPart, with bones found by name.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class HierarchicalModel<E extends Entity> extends EntityModel<E> {
    public HierarchicalModel() {
        this(RenderType::m_110458_);
    }

    public HierarchicalModel(Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
    }

    /** root: the part the whole model hangs from. */
    public abstract ModelPart m_142109_();

    /** getAnyDescendantWithName: the part of that name under the root ("root" is the root itself). */
    public Optional<ModelPart> m_233393_(String name) {
        if (name.equals("root")) {
            return Optional.of(m_142109_());
        }
        return m_142109_().descendantNamed(name);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
                        float red, float green, float blue, float alpha) {
        m_142109_().m_104306_(poseStack, consumer, light, overlay, red, green, blue, alpha);
    }

    private static final org.joml.Vector3f ANIMATION_SCRATCH = new org.joml.Vector3f();

    /** animate(state, definition, ageInTicks, speed): plays the clip at the state's time while it is started */
    protected void m_233385_(net.minecraft.world.entity.AnimationState state,
            net.minecraft.client.animation.AnimationDefinition definition, float ageInTicks, float speed) {
        state.m_246774_(ageInTicks, speed);
        if (state.m_216984_()) {
            net.minecraft.client.animation.KeyframeAnimations.m_232319_(this, definition, state.m_216981_(), 1.0F,
                    ANIMATION_SCRATCH);
        }
    }
}
