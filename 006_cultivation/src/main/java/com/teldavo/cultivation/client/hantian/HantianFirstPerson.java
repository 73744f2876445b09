/*
 * Replaces the first-person hand render for eligible players with the arms of a full player model
 * posed by HantianPose. hand cancels the event for both hands but draws only on the main-hand
 * pass, so the arms are drawn once per frame. The classic and slim models are built lazily on
 * first use and cached in static fields until clear drops them.
 */
package com.teldavo.cultivation.client.hantian;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.hantian.HantianRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class HantianFirstPerson {
    /**
     * Built together on first render, so both are null or both are set.
     */
    private static PlayerModel<AbstractClientPlayer> classic;
    private static PlayerModel<AbstractClientPlayer> slim;

    private HantianFirstPerson() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hand(RenderHandEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Any failed check returns before cancelling, leaving the normal hand render in place.
        if (player == null || player.m_20145_() || !HantianRules.eligible(player)
                || HantianClient.state(player) == null) {
            return;
        }
        // Cancelled before the hand check so the off-hand pass is suppressed too.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (classic == null) {
            classic = new PlayerModel<>(mc.m_167973_().m_171103_(ModelLayers.f_171162_), false);
            slim = new PlayerModel<>(mc.m_167973_().m_171103_(ModelLayers.f_171166_), true);
        }
        // The slim model is used only when m_108564_ returns exactly "slim".
        PlayerModel<AbstractClientPlayer> model = player.m_108564_().equals("slim") ? slim : classic;
        model.f_102610_ = false;
        model.f_102609_ = false;
        // Resets before m_6973_ so a pose left over from another render does not carry in; the age
        // argument is ticks plus the partial tick.
        HantianPose.reset(model);
        model.m_6973_(
                player,
                0.0F,
                0.0F,
                player.f_19797_ + event.getPartialTick(),
                0.0F,
                0.0F
        );
        // Hides every part, then re-shows only the arms and the sleeves the player has enabled.
        // The finally block makes the whole model visible again.
        model.m_8009_(false);
        ModelPart rightArm = model.f_102811_;
        model.f_102812_.f_104207_ = true;
        rightArm.f_104207_ = true;
        model.f_103375_.f_104207_ = player.m_36170_(PlayerModelPart.RIGHT_SLEEVE);
        model.f_103374_.f_104207_ = player.m_36170_(PlayerModelPart.LEFT_SLEEVE);
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // The finally block pops the pose and resets the shared model even if drawing throws,
        // keeping the pose stack balanced.
        try {
            pose.m_252781_(Axis.f_252529_.m_252977_(player.m_146909_()));
            pose.m_252781_(Axis.f_252436_.m_252977_(player.f_20883_ - player.m_146908_()));
            pose.m_85837_(0.0D, 1.40625D - player.m_20192_(), -0.06D);
            // The negative y flips the model's downward y axis into world orientation.
            pose.m_85841_(0.9375F, -0.9375F, 0.9375F);
            model.m_7695_(
                    pose,
                    event.getMultiBufferSource().m_6299_(
                            RenderType.m_110473_(player.m_108560_())
                    ),
                    event.getPackedLight(),
                    OverlayTexture.f_118083_,
                    1.0F,
                    1.0F,
                    1.0F,
                    1.0F
            );
        } finally {
            pose.m_85849_();
            HantianPose.reset(model);
            model.m_8009_(true);
        }
    }

    /**
     * Drops both models so they are rebuilt on the next frame.
     */
    public static void clear() {
        classic = null;
        slim = null;
    }
}
