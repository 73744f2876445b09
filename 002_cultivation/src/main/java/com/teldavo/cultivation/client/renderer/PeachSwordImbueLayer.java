/*
 * Draws an extra overlay on a living entity's main-hand sword while that sword is storm-imbued at
 * the current game time, and does nothing when there is no client level. The pose stack is
 * positioned and turned to the holder's main arm before the work is handed to
 * PeachSwordImbueRenderer. The same game time and partial tick feed both the imbue check and the
 * animation age.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.item.weapon.StormImbueState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class PeachSwordImbueLayer<T extends LivingEntity, M extends EntityModel<T> & ArmedModel>
        extends RenderLayer<T, M> {

    public PeachSwordImbueLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                       T entity, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;
        ItemStack peachSword = entity.m_21205_();
        if (!StormImbueState.isImbued(peachSword, level.m_46467_())) {
            return;
        }
        // The camera entity is skipped while the view is first person, so its own third-person arm
        // effect does not show.
        if (entity == minecraft.m_91288_() && minecraft.f_91066_.m_92176_().m_90612_()) {
            return;
        }

        // The entity's main arm picks the display context and mirrors the sideways offset below.
        HumanoidArm arm = entity.m_5737_();
        boolean leftHanded = arm == HumanoidArm.LEFT;
        ItemDisplayContext displayContext = leftHanded
                ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        // Pushed here and popped after rendering, so the arm and baby transforms stay inside this
        // layer.
        poseStack.m_85836_();
        // Young models render at half scale and lowered, so the effect is shrunk and shifted the
        // same way to stay on the small hand.
        if (this.m_117386_().f_102610_) {
            poseStack.m_252880_(0.0F, 0.75F, 0.0F);
            poseStack.m_85841_(0.5F, 0.5F, 0.5F);
        }
        this.m_117386_().m_6002_(arm, poseStack);
        // These two turns and the offset below move the pose from the arm pivot to the grip, with
        // the 1/16 sideways step flipped for a left hand.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        poseStack.m_252880_((leftHanded ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);
        PeachSwordImbueRenderer.render(minecraft, poseStack, buffer, entity, peachSword, displayContext, leftHanded,
                PeachSwordImbueRenderer.age(level.m_46467_(), partialTick, entity));
        poseStack.m_85849_();
    }
}
