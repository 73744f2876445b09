/*
 * Draws a player-shaped figure for a VoidTrialShadowEntity. It uses the owner's own skin when the
 * shadow is manifest and revealed and its client owner is an AbstractClientPlayer, and a fixed
 * shadow texture otherwise. Each draw picks the wide or slim PlayerModel, rewrites its visibility
 * and pose through configureModel using the world time, then transforms the pose stack and draws
 * with a fixed light value instead of packedLight. The texture override applies the same
 * three-part test, so the texture it reports matches the one drawn.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.VoidTrialShadowEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.jetbrains.annotations.NotNull;

public final class VoidTrialShadowRenderer extends EntityRenderer<VoidTrialShadowEntity> {
    private static final ResourceLocation SHADOW_TEXTURE = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
            "textures/entity/trial/void_trial_shadow.png");

    /**
     * Both models are built once per renderer and reused for every shadow. That is why
     * configureModel rewrites every visibility flag and pose field before each draw: otherwise
     * settings from one shadow's skin, such as a shown hat, would carry over to the next.
     */
    private final PlayerModel<AbstractClientPlayer> wideModel;
    private final PlayerModel<AbstractClientPlayer> slimModel;

    public VoidTrialShadowRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.wideModel = new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false);
        this.slimModel = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(@NotNull VoidTrialShadowEntity shadow, float entityYaw, float partialTick,
                       @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int packedLight) {
        Entity owner = shadow.clientOwner();
        AbstractClientPlayer player = owner instanceof AbstractClientPlayer clientPlayer ? clientPlayer : null;
        // If the owner is missing or not a client player, a revealed manifest shadow still gets
        // the shadow texture and the wide model.
        boolean wearingPlayerSkin = shadow.isManifest() && shadow.isRevealed() && player != null;
        // The slim model is chosen only when the skin is worn and the player's m_108564_ value
        // equals "slim". Calling equals on the literal cannot throw for a null value.
        PlayerModel<AbstractClientPlayer> model = wearingPlayerSkin && "slim".equals(player.m_108564_())
                ? slimModel
                : wideModel;
        // Time is world game time plus the partial tick, not entity age. So the bob here and the
        // drift in configureModel are in step for all shadows in one world.
        float time = shadow.m_9236_().m_46467_() + partialTick;
        configureModel(model, wearingPlayerSkin ? player : null, time);

        poseStack.m_85836_();
        poseStack.m_85837_(0.0D, Mth.m_14031_(time * 0.08F) * 0.08D, 0.0D);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entityYaw));
        poseStack.m_85841_(-0.9375F, -0.9375F, 0.9375F);
        poseStack.m_85837_(0.0D, -1.501D, 0.0D);
        ResourceLocation texture = wearingPlayerSkin ? player.m_108560_() : SHADOW_TEXTURE;
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(texture));
        // Both branches pass the same light and overlay. Only the last four arguments differ: 1,
        // 1, 1, 0.96 with the player skin, and 0.72, 0.78, 0.92, 0.88 with the shadow texture.
        if (wearingPlayerSkin) {
            model.m_7695_(poseStack, consumer, 0xF000F0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 0.96F);
        } else {
            model.m_7695_(poseStack, consumer, 0xF000F0, OverlayTexture.f_118083_, 0.72F, 0.78F, 0.92F, 0.88F);
        }
        poseStack.m_85849_();
        super.m_7392_(shadow, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * With a player, each overlay part is shown only when m_36170_ reports that part. Without one,
     * all overlay parts are hidden. The remaining flags and both arm poses are forced to fixed
     * values. Drift is added to one arm's first angle and subtracted from the other's, so the arms
     * move in opposition, while the legs get fixed small opposing values.
     */
    private static void configureModel(PlayerModel<AbstractClientPlayer> model, AbstractClientPlayer player, float time) {
        model.m_8009_(true);
        boolean wearing = player != null;
        // With player null, wearing is false and the && short-circuits, so m_36170_ is never
        // called on a null player.
        model.f_102809_.f_104207_ = wearing && player.m_36170_(PlayerModelPart.HAT);
        model.f_103378_.f_104207_ = wearing && player.m_36170_(PlayerModelPart.JACKET);
        model.f_103376_.f_104207_ = wearing && player.m_36170_(PlayerModelPart.LEFT_PANTS_LEG);
        model.f_103377_.f_104207_ = wearing && player.m_36170_(PlayerModelPart.RIGHT_PANTS_LEG);
        model.f_103374_.f_104207_ = wearing && player.m_36170_(PlayerModelPart.LEFT_SLEEVE);
        model.f_103375_.f_104207_ = wearing && player.m_36170_(PlayerModelPart.RIGHT_SLEEVE);
        model.f_102817_ = false;
        model.f_102609_ = false;
        model.f_102610_ = false;
        model.f_102608_ = 0.0F;
        model.f_102816_ = HumanoidModel.ArmPose.EMPTY;
        model.f_102815_ = HumanoidModel.ArmPose.EMPTY;
        float drift = Mth.m_14031_(time * 0.085F) * 0.075F;
        model.f_102808_.m_171327_(-0.07F, drift * 0.30F, 0.0F);
        model.f_102810_.m_171327_(0.0F, 0.0F, 0.0F);
        model.f_102811_.m_171327_(-0.48F + drift, 0.0F, 0.16F);
        model.f_102812_.m_171327_(-0.48F - drift, 0.0F, -0.16F);
        model.f_102813_.m_171327_(0.06F, 0.0F, 0.05F);
        model.f_102814_.m_171327_(-0.06F, 0.0F, -0.05F);
        // Each overlay part is passed its base part through m_104315_ only after all base parts
        // have been set above, so the overlays pick up this draw's values.
        model.f_102809_.m_104315_(model.f_102808_);
        model.f_103378_.m_104315_(model.f_102810_);
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_103377_.m_104315_(model.f_102813_);
        model.f_103376_.m_104315_(model.f_102814_);
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull VoidTrialShadowEntity entity) {
        Entity owner = entity.clientOwner();
        // Uses the same three conditions as the draw path, so a shadow whose owner is not a client
        // player reports SHADOW_TEXTURE even when revealed.
        return entity.isManifest() && entity.isRevealed() && owner instanceof AbstractClientPlayer player
                ? player.m_108560_()
                : SHADOW_TEXTURE;
    }
}
