/*
 * Draws a water-coloured copy of the player model for a mirror clone. Each frame, stateFor turns
 * the clone's phase, age and seed into a RenderState. configureModel then poses the shared model
 * from that state, and renderStatue scales and draws it. While active, the clone rises over
 * FORM_TICKS with a slight breathing width. Once released, it shrinks and widens according to its
 * release reason. Its animation stops interpolating between ticks while the clone or its owner is
 * visually frozen.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;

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

import org.jetbrains.annotations.NotNull;

/**
 * The single model instance is re-posed before every draw, so configureModel must always run
 * before renderStatue.
 */
public final class MirrorWaterCloneRenderer extends EntityRenderer<MirrorWaterCloneEntity> {
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
    /**
     * The body is drawn with a white texture, so the colour comes only from the per-part tints in
     * renderBodyParts.
     */
    private static final RenderType WATER_BODY = RenderType.m_110473_(WHITE_TEXTURE);
    private static final int FORM_TICKS = 6;

    private final PlayerModel<AbstractClientPlayer> model;

    public MirrorWaterCloneRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(@NotNull MirrorWaterCloneEntity clone, float entityYaw, float partialTick, @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int packedLight) {
        // The state is computed first so that a nearly flat clone is skipped before any model
        // work. This covers age 0 of formation and the end of an EXPIRED release, where height
        // reaches 0. In those frames the superclass render is skipped as well.
        RenderState state = stateFor(clone, partialTick);
        if (state.verticalScale <= 0.01f) {
            return;
        }

        configureModel(state.age, state.phase, state.release);
        renderStatue(clone, pose, buffers, packedLight, state);
        super.m_7392_(clone, entityYaw, partialTick, pose, buffers, packedLight);
    }

    private RenderState stateFor(MirrorWaterCloneEntity clone, float partialTick) {
        Entity owner = clone.clientOwner();
        boolean frozen = TimeStasisClientEffects.isEntityVisuallyFrozen(clone)
                || (owner != null && TimeStasisClientEffects.isEntityVisuallyFrozen(owner));
        // When frozen, partialTick is dropped so the age holds at the whole-tick value instead of
        // creeping forward between ticks.
        float age = clone.isActivePhase()
                ? clone.activeAge() + (frozen ? 0.0f : partialTick)
                : clone.releaseAge() + (frozen ? 0.0f : partialTick);
        // Maps the 16-bit seed onto a full turn (2*PI / 65536 per step)
        float phase = (clone.visualSeed() & 0xffff) * 9.58738e-05f;
        // Breathing varies width by at most 1.2% either side of 1. The seed's phase keeps separate
        // clones out of step.
        float breath = 1.0f + Mth.m_14031_(age * 0.17f + phase) * 0.012f;
        // For example, at age 3 of 6 ticks, smooth(0.5) gives 0.5, so the clone is half height and
        // width is 0.97 × breath.
        float formation = clone.isActivePhase() ? smooth(Mth.m_14036_(age / (float) FORM_TICKS, 0.0f, 1.0f)) : 1.0f;
        // The release lifetime is floored at 1 tick to avoid dividing by zero when a reason has no
        // visual lifetime.
        float release = clone.isActivePhase() ? 0.0f : smooth(Mth.m_14036_(age / Math.max(1.0f, clone.releaseReason().visualLifetimeTicks()), 0.0f, 1.0f));
        float verticalScale = formation;
        float widthScale = breath * (0.94f + formation * 0.06f);
        // In release, height and width come only from the release curves, and breathing is
        // dropped.
        if (!clone.isActivePhase()) {
            verticalScale = releaseHeight(clone, release);
            widthScale = releaseWidth(clone, release);
        }
        return new RenderState(age, phase, release, verticalScale, widthScale);
    }

    /**
     * At full release, a TRIGGERED clone keeps 0.28 of its height and other non-EXPIRED reasons
     * keep 0.12. An EXPIRED clone falls to 0, which hides it.
     */
    private float releaseHeight(MirrorWaterCloneEntity clone, float release) {
        return switch (clone.releaseReason()) {
            case TRIGGERED -> 1.0f - release * 0.72f;
            case EXPIRED -> 1.0f - release;
            default -> 1.0f - release * 0.88f;
        };
    }

    /**
     * At full release, width grows to 1.20 for TRIGGERED, 1.10 for EXPIRED and 1.08 otherwise.
     */
    private float releaseWidth(MirrorWaterCloneEntity clone, float release) {
        return switch (clone.releaseReason()) {
            case TRIGGERED -> 1.0f + release * 0.20f;
            case EXPIRED -> 1.0f + release * 0.10f;
            default -> 1.0f + release * 0.08f;
        };
    }

    private void renderStatue(MirrorWaterCloneEntity clone, PoseStack pose, MultiBufferSource buffers, int packedLight, RenderState state) {
        pose.m_85836_();
        // The rotation follows the owner's yaw rather than the clone's, so the statue faces the
        // way its owner faced.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - clone.ownerYRot()));
        // The same width factor goes to x and z, so the body swells evenly around its vertical
        // axis.
        pose.m_85841_(state.widthScale, state.verticalScale, state.widthScale);
        // The flip and the following shift are applied after the size scaling. This keeps them
        // fixed in model units whatever the clone's scale is.
        pose.m_85841_(-1.0f, -1.0f, 1.0f);
        pose.m_85837_(0.0, -1.501, 0.0);
        VertexConsumer body = buffers.m_6299_(WATER_BODY);
        renderBodyParts(pose, body, packedLight);
        pose.m_85849_();
    }

    /**
     * Tints grade from darker blue on the lower parts to paler cyan toward the top.
     */
    private void renderBodyParts(PoseStack pose, VertexConsumer body, int packedLight) {
        int overlay = OverlayTexture.f_118083_;
        float alpha = 0.98f;
        model.f_102813_.m_104306_(pose, body, packedLight, overlay, 0.05f, 0.49f, 0.70f, alpha);
        model.f_102814_.m_104306_(pose, body, packedLight, overlay, 0.07f, 0.56f, 0.76f, alpha);
        model.f_102810_.m_104306_(pose, body, packedLight, overlay, 0.10f, 0.68f, 0.84f, alpha);
        model.f_102811_.m_104306_(pose, body, packedLight, overlay, 0.12f, 0.72f, 0.87f, alpha);
        model.f_102812_.m_104306_(pose, body, packedLight, overlay, 0.15f, 0.76f, 0.89f, alpha);
        model.f_102808_.m_104306_(pose, body, packedLight, overlay, 0.27f, 0.87f, 0.95f, alpha);
        // This part uses a fixed packed light value instead of the world light passed in. Its
        // alpha is lower than the body's, so it stands out from it.
        model.f_102809_.m_104306_(pose, body, 0xF000F0, overlay, 0.58f, 0.97f, 1.00f, 0.92f);
    }

    private void configureModel(float age, float phase, float release) {
        model.m_8009_(true);
        model.f_102817_ = false;
        model.f_102610_ = false;
        model.f_102609_ = false;
        model.f_102608_ = 0.0F;
        model.f_102816_ = HumanoidModel.ArmPose.EMPTY;
        model.f_102815_ = HumanoidModel.ArmPose.EMPTY;
        // Sway fades linearly to zero as release approaches 1, so a released clone stops moving.
        float sway = Mth.m_14031_(age * 0.12f + phase) * 0.035f * (1.0f - release);
        model.f_102808_.m_171327_(-0.025f + sway * 0.25f, sway * 0.35f, 0.0f);
        model.f_102810_.m_171327_(0.0f, -sway * 0.12f, 0.0f);
        model.f_102811_.m_171327_(sway, 0.0f, 0.055f);
        model.f_102812_.m_171327_(-sway, 0.0f, -0.055f);
        model.f_102813_.m_171327_(-sway * 0.30f, 0.0f, 0.0f);
        model.f_102814_.m_171327_(sway * 0.30f, 0.0f, 0.0f);
        model.f_102809_.m_104315_(model.f_102808_);
    }

    /**
     * This is a smoothstep curve: 0 and 1 map to themselves, with a flat slope at both ends. For
     * example, 0.25 gives 0.15625.
     */
    private static float smooth(float value) {
        return value * value * (3.0f - 2.0f * value);
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull MirrorWaterCloneEntity entity) {
        return WHITE_TEXTURE;
    }

    /**
     * Holds the per-frame values so that stateFor computes them once and both the early-exit test
     * and the drawing use the same numbers.
     */
    private record RenderState(float age, float phase, float release, float verticalScale, float widthScale) {
    }
}
