/*
 * Draws an extra imbue effect over the item held in the main hand, in first person, when
 * StormImbueState reports the stack imbued at the current level time. onRenderHand filters the
 * event, then picks the first-person display context from the player's main arm. It then pushes
 * the pose stack and applies applyHeldItemArmTransform so the effect follows the item through
 * swing and equip. Finally it hands off to PeachSwordImbueRenderer and pops the stack, so the
 * transform does not leak into the rest of hand rendering.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.renderer.PeachSwordImbueRenderer;
import com.teldavo.cultivation.item.weapon.StormImbueState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class PeachSwordImbueFirstPersonOverlay {

    /**
     * Only static event handlers live here, so instances are never needed.
     */
    private PeachSwordImbueFirstPersonOverlay() {
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // Off-hand passes are skipped, so only a main-hand stack gets the effect.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        ClientLevel level = minecraft.f_91073_;
        if (player == null || level == null) {
            return;
        }

        ItemStack stack = event.getItemStack();
        if (!StormImbueState.isImbued(stack, level.m_46467_())) {
            return;
        }

        // The && binds tighter than ||, so the last two calls count only together, needing a
        // positive value from m_21212_.
        if (player.m_150108_() || player.m_21209_() || player.m_6117_() && player.m_21212_() > 0) {
            return;
        }

        HumanoidArm arm = player.m_5737_();
        boolean rightHand = arm == HumanoidArm.RIGHT;
        // A left main arm gives the left-hand context, and !rightHand is passed as the renderer's
        // left-hand flag.
        ItemDisplayContext displayContext = rightHand
                ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        PoseStack poseStack = event.getPoseStack();

        poseStack.m_85836_();
        applyHeldItemArmTransform(poseStack, rightHand, event.getSwingProgress(), event.getEquipProgress());
        PeachSwordImbueRenderer.render(
                minecraft,
                poseStack,
                event.getMultiBufferSource(),
                player,
                stack,
                displayContext,
                !rightHand,
                PeachSwordImbueRenderer.age(level.m_46467_(), event.getPartialTick(), player)
        );
        poseStack.m_85849_();
    }

    private static void applyHeldItemArmTransform(PoseStack poseStack, boolean rightHand, float swingProgress, float equipProgress) {
        // side mirrors every offset and rotation for a left arm, except the rotation driven by bob
        // * -80.
        int side = rightHand ? 1 : -1;
        float sqrtSwing = Mth.m_14116_(swingProgress);
        float swingX = -0.4F * Mth.m_14031_(sqrtSwing * (float) Math.PI);
        float swingY = 0.2F * Mth.m_14031_(sqrtSwing * ((float) Math.PI * 2F));
        float swingZ = -0.2F * Mth.m_14031_(swingProgress * (float) Math.PI);

        poseStack.m_252880_(side * swingX, swingY, swingZ);
        // equipProgress 0 leaves y at -0.52; equipProgress 1 lowers it to -1.12.
        poseStack.m_252880_(
                side * 0.56F,
                -0.52F + equipProgress * -0.6F,
                -0.72F
        );
        // At swingProgress 0.5, pullBack is sin(0.25π) ≈ 0.707, so the next rotation is 45 - 14.1
        // ≈ 30.9 degrees times side.
        float pullBack = Mth.m_14031_(swingProgress * swingProgress * (float) Math.PI);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(side * (45.0F + pullBack * -20.0F)));
        float bob = Mth.m_14031_(sqrtSwing * (float) Math.PI);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(side * bob * -20.0F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(bob * -80.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(side * -45.0F));
    }

}
