// Stand-in for Minecraft's ItemRenderer: finds an item's model and draws it; no models are loaded, so it draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    /** The model every item gets here: flat, with no faces. */
    private static final BakedModel EMPTY = () -> false;

    /** getModel */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return EMPTY;
    }

    /** render: draws the model of the stack in the display context (no output here). */
    public void m_115143_(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay, BakedModel model) {
    }

    /** ENCHANTED_GLINT_ITEM: the glint texture */
    public static final net.minecraft.resources.ResourceLocation f_273833_ =
            new net.minecraft.resources.ResourceLocation("minecraft", "textures/misc/enchanted_glint_item.png");

    private final net.minecraft.client.renderer.ItemModelShaper itemModelShaper = new net.minecraft.client.renderer.ItemModelShaper(EMPTY);

    /** getItemModelShaper */
    public net.minecraft.client.renderer.ItemModelShaper m_115103_() {
        return itemModelShaper;
    }

    /** renderStatic(stack, context, light, overlay, pose, buffers, level, seed): no output here */
    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
            MultiBufferSource buffers, Level level, int seed) {
    }

    /** renderModelLists(model, stack, light, overlay, pose, consumer): emits the model's quads (none here) */
    public void m_115189_(BakedModel model, ItemStack stack, int light, int overlay, PoseStack pose,
            com.mojang.blaze3d.vertex.VertexConsumer consumer) {
    }

    /** getFoilBuffer(buffers, type, noEntity, withGlint): the consumer for the type (the glint is not layered here) */
    public static com.mojang.blaze3d.vertex.VertexConsumer m_115222_(MultiBufferSource buffers,
            net.minecraft.client.renderer.RenderType type, boolean noEntity, boolean withGlint) {
        return buffers.m_6299_(type);
    }

    /** renderStatic(entity, stack, context, leftHand, pose, buffers, level, light, overlay, seed): no output here */
    public void m_269491_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
            MultiBufferSource buffers, Level level, int light, int overlay, int seed) {
    }
}
