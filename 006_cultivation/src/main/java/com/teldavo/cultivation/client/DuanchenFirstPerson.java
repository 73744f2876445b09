/*
 * Draws the player's own arm holding a Duanchen in first person from a lowest-priority hand-render
 * handler. It builds a swing and equip transform on the event's pose stack and applies the shared
 * grip tilt. It then either lets Forge's per-arm hook draw the arm, or draws the renderer's arm
 * and sleeve parts directly and afterwards restores their pose and visibility. The pose stack is
 * pushed once and popped in a finally block, so every exit path leaves it balanced.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.item.weapon.DuanchenItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** First-person arm rendering while a Duanchen is held. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DuanchenFirstPerson {
    private DuanchenFirstPerson() {}
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hand(RenderHandEvent event) {
        var mc = Minecraft.m_91087_(); LocalPlayer player = mc.f_91074_;
        // Draws nothing extra when there is no player, when this player check is set, or when the
        // stack being rendered is not a Duanchen.
        if (player == null || player.m_20145_() || !(event.getItemStack().m_41720_() instanceof DuanchenItem)) return;
        if (!(mc.m_91290_().m_114382_(player) instanceof PlayerRenderer renderer)) return;
        InteractionHand hand = event.getHand();
        // The off hand uses the opposite arm to the main one, and side then mirrors every X offset
        // and every Y and Z rotation for the left arm.
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.m_5737_() : player.m_5737_().m_20828_();
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        var pose = event.getPoseStack();
        float sw = event.getSwingProgress();
        float root = Mth.m_14116_(sw);
        pose.m_85836_();
        try {
            pose.m_252880_(side * (-0.4F * Mth.m_14031_(root * (float) Math.PI)),
                    0.2F * Mth.m_14031_(root * (float) Math.PI * 2.0F),
                    -0.2F * Mth.m_14031_(sw * (float) Math.PI));
            // Equip progress lowers the arm: at 0 the base height is -0.52, and at 1 it is -1.12.
            pose.m_252880_(side * 0.56F, -0.52F - event.getEquipProgress() * 0.6F, -0.72F);
            pose.m_252781_(Axis.f_252436_.m_252977_(side * (45.0F - 20.0F * Mth.m_14031_(sw * sw * (float) Math.PI))));
            pose.m_252781_(Axis.f_252403_.m_252977_(side * -20 * Mth.m_14031_(root * (float) Math.PI)));
            pose.m_252781_(Axis.f_252529_.m_252977_(-80.0F * Mth.m_14031_(root * (float) Math.PI)));
            pose.m_252781_(Axis.f_252436_.m_252977_(side * -45));
            grip(pose, side);
            pose.m_252781_(Axis.f_252529_.m_252977_(-60.0F));
            pose.m_85841_(0.8F, 0.8F, 0.8F);
            // If the Forge hook reports that it drew the arm, nothing more is drawn here, and the
            // outer finally still pops the stack.
            if (ForgeHooksClient.renderSpecificFirstPersonArm(pose, event.getMultiBufferSource(), event.getPackedLight(), player, arm)) return;
            boolean slim = player.m_108564_().equals("slim");
            // Slim skins have narrower arms, so the shift is half a pixel instead of one, mirrored
            // by side.
            pose.m_85837_(side * (slim ? 0.5 : 1.0) / 16.0D, -0.5D, 0.0D);
            PlayerModel<AbstractClientPlayer> model = renderer.m_7200_();
            ModelPart limb = side > 0 ? model.f_102811_ : model.f_102812_;
            ModelPart sleeve = side > 0 ? model.f_103375_ : model.f_103374_;
            // The parts belong to the player renderer's model, so their pose and visibility are
            // saved here and restored in the finally below; this keeps the changes out of other
            // draws of that model.
            PartPose oldLimb = limb.m_171308_(), oldSleeve = sleeve.m_171308_();
            boolean oldLimbVisible = limb.f_104207_, oldSleeveVisible = sleeve.f_104207_;
            try {
                limb.f_104207_ = true; limb.m_104227_(0.0F, 0.0F, 0.0F); limb.m_171327_(0.0F, 0.0F, 0.0F);
                // The sleeve copies the limb's reset transform so that its overlay lines up with
                // the arm.
                sleeve.m_104315_(limb);
                // Sleeve visibility follows the player's sleeve model-part setting for that side.
                sleeve.f_104207_ = player.m_36170_(side > 0 ? PlayerModelPart.RIGHT_SLEEVE : PlayerModelPart.LEFT_SLEEVE);
                ResourceLocation skin = player.m_108560_();
                limb.m_104301_(pose, event.getMultiBufferSource().m_6299_(RenderType.m_110446_(skin)), event.getPackedLight(), OverlayTexture.f_118083_);
                sleeve.m_104301_(pose, event.getMultiBufferSource().m_6299_(RenderType.m_110473_(skin)), event.getPackedLight(), OverlayTexture.f_118083_);
            } finally {
                limb.m_171322_(oldLimb); sleeve.m_171322_(oldSleeve); limb.f_104207_ = oldLimbVisible; sleeve.f_104207_ = oldSleeveVisible;
            }
        } finally { pose.m_85849_(); }
    }

    /**
     * Called by hand after the swing rotations and before the final -60° X tilt; side must be 1 or
     * -1.
     */
    public static void grip(PoseStack pose, int side) {
        // Tilts the held item -20° about Z, then -15° about Y, mirrored for the left arm.
        pose.m_252781_(Axis.f_252403_.m_252977_(-20 * side));
        pose.m_252781_(Axis.f_252436_.m_252977_(-15 * side));
    }
}
