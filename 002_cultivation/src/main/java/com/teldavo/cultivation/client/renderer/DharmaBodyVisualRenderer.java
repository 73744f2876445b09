/*
 * Draws the posed Dharma body for a player or wandering cultivator and queues its companion
 * layers. render first resolves a skin. When the pose is visible, it configures the shared slim or
 * classic model and queues internal stars, the tinted skin and armor. It then queues the aura, and
 * last an enlarged emissive shell with an optional afterimage. Both models serve every wearer, so
 * each visible render resets and reposes them. Skin render types are remembered until endBatch
 * flushes them with the glow, armor and aura buffers; it must run once after all wearers are
 * queued.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.DharmaBodyAnimationTimeline;
import com.teldavo.cultivation.client.model.DharmaBodyModel;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.phys.Vec3;

/**
 * Shared skin-shaped Dharma body used by both players and wandering cultivators. Its
 * root transform is also the coordinate system for {@link DharmaBodyAuraRenderer}.
 */
public final class DharmaBodyVisualRenderer {
    /**
     * Model-to-world multiplier applied in beginBodyTransform, combined with presentation and
     * shell scale, e.g. 12 × 0.05 × 1.024 ≈ 0.614.
     */
    public static final float BODY_SCALE = 12.0F;
    /**
     * Enlarges the emissive shell by 2.4% so it draws just outside the skin core.
     */
    private static final float OUTLINE_SCALE = 1.024F;
    static final float MODEL_FLOOR_TRANSLATION = -1.501F;
    /**
     * At or below this pose alpha, the skin, stars, armor and shell are skipped, but the aura
     * still renders.
     */
    private static final float MIN_VISIBLE_ALPHA = 0.002F;

    private final DharmaBodyModel classicModel;
    private final DharmaBodyModel slimModel;
    private final DharmaBodyArmorRenderer armorRenderer;
    /**
     * Skin types collected across wearers; the set stores each distinct type once, so wearers
     * sharing a texture flush one buffer, in first-use order.
     */
    private final Set<RenderType> usedSkinTypes = new LinkedHashSet<>();

    public DharmaBodyVisualRenderer(EntityModelSet models) {
        this.classicModel = new DharmaBodyModel(models.m_171103_(DharmaBodyModel.CLASSIC_LAYER_LOCATION));
        this.slimModel = new DharmaBodyModel(models.m_171103_(DharmaBodyModel.SLIM_LAYER_LOCATION));
        this.armorRenderer = new DharmaBodyArmorRenderer();
    }

    public void render(PoseStack poseStack, MultiBufferSource buffers, LivingEntity wearer, Vec3 bodyAnchor,
                       Vec3 cameraPosition, float bodyYaw, DharmaBodyAnimationTimeline.PoseFrame pose,
                       float ageTicks, int preparationOrdinal, float presentationScale, int lodLevel,
                       float partialTick, float bodyAlphaMultiplier, float auraAlphaMultiplier) {
        SkinProjection skin = resolveSkinProjection(wearer, partialTick);
        if (skin == null) {
            // Wearers without a skin source draw nothing.
            return;
        }

        // Stays null when the pose is invisible, which later suppresses the emissive shell.
        DharmaBodyModel body = null;
        if (pose.alpha() > MIN_VISIBLE_ALPHA) {
            body = skin.slim ? slimModel : classicModel;
            configureModel(body, skin, pose);
            // Stars are queued before the skin, and the skin before armor; the glow shell is
            // queued only after the aura.
            DharmaBodyAuraRenderer.renderInternalBodyStars(poseStack, buffers, bodyAnchor, cameraPosition,
                    bodyYaw, pose, ageTicks, preparationOrdinal, lodLevel, presentationScale,
                    bodyAlphaMultiplier);
            RenderType skinType = RenderType.m_110473_(skin.texture);
            // Recorded so endBatch can flush this texture's buffer; otherwise it would stay open.
            usedSkinTypes.add(skinType);
            renderSkinCore(poseStack, buffers.m_6299_(skinType), body, bodyAnchor, cameraPosition, bodyYaw,
                    presentationScale, pose.alpha() * bodyAlphaMultiplier);
            armorRenderer.render(poseStack, buffers, wearer, body, bodyAnchor, cameraPosition, bodyYaw,
                    pose, presentationScale, lodLevel, bodyAlphaMultiplier);
        }

        DharmaBodyAuraRenderer.render(poseStack, buffers, bodyAnchor, cameraPosition, bodyYaw, pose,
                ageTicks, preparationOrdinal, presentationScale, lodLevel, auraAlphaMultiplier);
        if (body != null) {
            VertexConsumer glow = buffers.m_6299_(DharmaBodyAuraRenderer.GLOW_TYPE);
            renderEmissiveShell(poseStack, glow, body, bodyAnchor, cameraPosition, bodyYaw, pose,
                    presentationScale, lodLevel, bodyAlphaMultiplier);
        }
    }

    /** Must be called once after every wearer has queued its Dharma body and aura. */
    public void endBatch(MultiBufferSource.BufferSource buffers) {
        // Flush order is internal star glow, then skins, then armor, then aura, so the aura is
        // drawn over the body and equipment.
        buffers.m_109912_(DharmaBodyAuraRenderer.INTERNAL_GLOW_TYPE);
        for (RenderType skinType : usedSkinTypes) {
            buffers.m_109912_(skinType);
        }
        // Cleared so the next frame records only the types it uses.
        usedSkinTypes.clear();
        // Equipment uses other render-type buffers; keep it closed before the aura draws on top.
        armorRenderer.endBatch(buffers);
        DharmaBodyAuraRenderer.endBatch(buffers);
    }

    private static void configureModel(DharmaBodyModel model, SkinProjection skin,
                                       DharmaBodyAnimationTimeline.PoseFrame pose) {
        // Both models are shared between wearers, so rotations and layer visibility from the
        // previous wearer are cleared before posing.
        model.resetPose();
        AbstractClientPlayer skinRoot = skin.modelPartsSource;
        // Without a player to read model-part settings from, every outer layer is shown.
        model.setAllOuterLayersVisible(skinRoot == null);
        if (skinRoot != null) {
            for (PlayerModelPart part : PlayerModelPart.values()) {
                // Each player model-part setting overrides the blanket visibility set above.
                model.setOuterLayerVisible(part, skinRoot.m_36170_(part));
            }
        }
        DharmaBodyPoseRig.apply(model, pose);
    }

    /**
     * Resolve the texture, proportion and model-part source for a wearer: players use their own
     * skin, wandering cultivators use their resolved Dharma appearance.
     */
    private static SkinProjection resolveSkinProjection(LivingEntity wearer, float partialTick) {
        if (wearer instanceof AbstractClientPlayer player) {
            // Only the exact model name "slim" selects the slim model; any other value falls back
            // to classic.
            return new SkinProjection(player.m_108560_(), "slim".equals(player.m_108564_()), player);
        }
        if (wearer instanceof WanderingCultivatorEntity npc) {
            WanderingCultivatorRenderer.DharmaAppearance appearance =
                    WanderingCultivatorRenderer.resolveDharmaAppearance(npc, partialTick);
            return new SkinProjection(appearance.texture(), appearance.slim(), appearance.modelPartsSource());
        }
        // Other entity types get no projection, which makes render return early.
        return null;
    }

    private record SkinProjection(ResourceLocation texture, boolean slim,
                                  AbstractClientPlayer modelPartsSource) {
    }

    private static void renderSkinCore(PoseStack poseStack, VertexConsumer consumer, DharmaBodyModel model,
                                       Vec3 bodyAnchor, Vec3 cameraPosition, float bodyYaw,
                                       float presentationScale, float alpha) {
        beginBodyTransform(poseStack, bodyAnchor, cameraPosition, bodyYaw, presentationScale, 1.0F);
        model.m_7695_(poseStack, consumer, 15728880, OverlayTexture.f_118083_,
                0.82F, 0.97F, 0.94F, alpha);
        poseStack.m_85849_();
    }

    private static void renderEmissiveShell(PoseStack poseStack, VertexConsumer consumer, DharmaBodyModel model,
                                            Vec3 bodyAnchor, Vec3 cameraPosition, float bodyYaw,
                                            DharmaBodyAnimationTimeline.PoseFrame pose,
                                            float presentationScale, int lodLevel,
                                            float bodyAlphaMultiplier) {
        // Shell alpha adds 0.08 per unit of settle intensity to a 0.25 base, e.g. alpha 1,
        // multiplier 1 and settle 0.5 give 0.29.
        float shellAlpha = pose.alpha() * bodyAlphaMultiplier * (0.25F + pose.settleIntensity() * 0.08F);
        beginBodyTransform(poseStack, bodyAnchor, cameraPosition, bodyYaw, presentationScale, OUTLINE_SCALE);
        model.m_7695_(poseStack, consumer, 15728880, OverlayTexture.f_118083_,
                0.68F, 1.0F, 0.94F, shellAlpha);
        poseStack.m_85849_();

        // The afterimage is drawn only at lodLevel 0 and while the rise is below 98% complete.
        if (lodLevel != 0 || pose.riseProgress() >= 0.98F) {
            return;
        }
        // Fades linearly as the rise completes, e.g. alpha 1 and rise 0.5 give 0.05.
        float afterimageAlpha = pose.alpha() * bodyAlphaMultiplier * (1.0F - pose.riseProgress()) * 0.10F;
        double radians = Math.toRadians(bodyYaw);
        // Offsets the afterimage 0.26 horizontally along the yaw direction and 0.12 up, both
        // scaled by presentation scale; at yaw 0 this is (0, 0.12, -0.26) × scale.
        Vec3 afterimageAnchor = bodyAnchor.m_82520_(
                Math.sin(radians) * 0.26D * presentationScale,
                0.12D * presentationScale,
                -Math.cos(radians) * 0.26D * presentationScale);
        beginBodyTransform(poseStack, afterimageAnchor, cameraPosition, bodyYaw,
                presentationScale, 1.012F);
        model.m_7695_(poseStack, consumer, 15728880, OverlayTexture.f_118083_,
                0.40F, 0.92F, 0.88F, afterimageAlpha);
        poseStack.m_85849_();
    }

    static void beginBodyTransform(PoseStack poseStack, Vec3 bodyAnchor, Vec3 cameraPosition,
                                   float bodyYaw, float presentationScale, float shellScale) {
        // Pushes a pose entry; every call in this file is followed by poseStack.m_85849_ after its
        // draw to keep the stack balanced.
        poseStack.m_85836_();
        // Translating by anchor minus camera keeps coordinates camera-relative, as the buffers
        // expect.
        poseStack.m_85837_(
                bodyAnchor.f_82479_ - cameraPosition.f_82479_,
                bodyAnchor.f_82480_ - cameraPosition.f_82480_,
                bodyAnchor.f_82481_ - cameraPosition.f_82481_);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        float scaledBody = BODY_SCALE * presentationScale * shellScale;
        // Negative X and Y scale flip the model into world orientation; the same factor on all
        // axes keeps proportions.
        poseStack.m_85841_(-scaledBody, -scaledBody, scaledBody);
        // Applied after scaling, so this floor offset is in model units and shrinks or grows with
        // the body.
        poseStack.m_252880_(0.0F, MODEL_FLOOR_TRANSLATION, 0.0F);
    }

}
