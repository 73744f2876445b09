/*
 * Draws the dharma body for one wearer at a time and flushes the collected render types at the end
 * of a batch. render hands Qingqiu special-model NPCs to DharmaBodyQingqiuRenderer. For client
 * players and other WanderingCultivatorEntity NPCs it resolves a skin texture and slim flag,
 * resets and poses the matching model, and draws the skin core, then armour and features, with the
 * same anchor, camera, yaw and scale. beginBodyTransform is the shared placement step that each
 * body draw opens and its caller closes. endBatch must follow a batch of render calls so every
 * sub-renderer flushes and clears its recorded types.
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
 * Draws the dharma body: a single skin model with the wearer's outer-layer flags, followed by
 * armour and features. Qingqiu NPCs with a special model use their own rig instead.
 */
public final class DharmaBodyVisualRenderer {
    /**
     * Public base multiplier for the body; beginBodyTransform multiplies it by presentationScale
     * and shellScale.
     */
    public static final float BODY_SCALE = 12f;
    static final float MODEL_FLOOR_TRANSLATION = -1.501f;
    /**
     * Equals the literal threshold in DharmaBodyQingqiuRenderer.render.
     */
    private static final float MIN_VISIBLE_ALPHA = 0.002f;

    private final DharmaBodyModel classicModel;
    private final DharmaBodyModel slimModel;
    private final DharmaBodyArmorRenderer armorRenderer;
    private final DharmaBodyQingqiuRenderer qingqiuRenderer;
    private final DharmaBodyFeatureRenderer featureRenderer;
    /**
     * Each skin texture gets one entry however many wearers share it, flushed in first-use order.
     */
    private final Set<RenderType> usedSkinTypes = new LinkedHashSet<>();

    public DharmaBodyVisualRenderer(EntityModelSet models) {
        classicModel = new DharmaBodyModel(models.m_171103_(DharmaBodyModel.CLASSIC_LAYER_LOCATION));
        slimModel = new DharmaBodyModel(models.m_171103_(DharmaBodyModel.SLIM_LAYER_LOCATION));
        armorRenderer = new DharmaBodyArmorRenderer();
        qingqiuRenderer = new DharmaBodyQingqiuRenderer(models);
        featureRenderer = new DharmaBodyFeatureRenderer(models);
    }

    public void render(PoseStack poseStack, MultiBufferSource buffer, LivingEntity wearer, Vec3 anchor,
                       Vec3 camera, float bodyYaw, DharmaBodyAnimationTimeline.PoseFrame frame, float presentationScale,
                       int lodLevel, float partialTick, float transitionAlpha) {
        // Checked before skin resolution, so special-model NPCs never reach the skin, armour or
        // feature renderers.
        if (DharmaBodyQingqiuRenderer.supports(wearer)) {
            qingqiuRenderer.render(poseStack, buffer, (WanderingCultivatorEntity) wearer, anchor,
                    camera, bodyYaw, frame, presentationScale, partialTick, transitionAlpha);
            return;
        }
        SkinProjection skin = resolveSkinProjection(wearer, partialTick);
        // Entities that are neither client players nor WanderingCultivatorEntity yield null and
        // draw nothing.
        if (skin == null) return;

        // Only frame.alpha() gates this block; transitionAlpha scales the skin and feature alpha
        // but never skips the draw, and armour receives frame and transitionAlpha separately.
        if (frame.alpha() > MIN_VISIBLE_ALPHA) {
            DharmaBodyModel model = skin.slim ? slimModel : classicModel;
            configureModel(model, skin, frame);
            RenderType skinType = RenderType.m_110473_(skin.texture);
            usedSkinTypes.add(skinType);
            renderSkinCore(poseStack, buffer.m_6299_(skinType), model, anchor, camera, bodyYaw,
                    presentationScale, frame.alpha() * transitionAlpha);
            armorRenderer.render(poseStack, buffer, wearer, model, anchor, camera, bodyYaw, frame,
                    presentationScale, lodLevel, transitionAlpha);
            featureRenderer.render(poseStack, buffer, wearer, model, anchor, camera, bodyYaw,
                    presentationScale, frame.alpha() * transitionAlpha, partialTick);
        }
    }

    public void endBatch(MultiBufferSource.BufferSource buffer) {
        for (RenderType type : usedSkinTypes) buffer.m_109912_(type);
        usedSkinTypes.clear();
        // Sub-renderers flush after the skin types, in the order armour, Qingqiu, features.
        armorRenderer.endBatch(buffer);
        qingqiuRenderer.endBatch(buffer);
        featureRenderer.endBatch(buffer);
    }

    /**
     * modelPartsSource may be null for NPCs, and configureModel then shows every outer layer.
     */
    private record SkinProjection(net.minecraft.resources.ResourceLocation texture, boolean slim,
                                  AbstractClientPlayer modelPartsSource) {}

    private static void configureModel(DharmaBodyModel model, SkinProjection skin,
                                       DharmaBodyAnimationTimeline.PoseFrame frame) {
        // Reset first so rotations and visibility left by the previous wearer, which shares this
        // model instance, do not carry over.
        model.resetPose();
        AbstractClientPlayer parts = skin.modelPartsSource;
        // Without a player to read flags from, every outer layer is shown.
        model.setAllOuterLayersVisible(parts == null);
        if (parts != null) {
            // Each PlayerModelPart replaces the blanket setting with the player's own flag.
            for (PlayerModelPart part : PlayerModelPart.values()) {
                model.setOuterLayerVisible(part, parts.m_36170_(part));
            }
        }
        // Posing runs last, on the freshly reset model with its visibility already set.
        DharmaBodyPoseRig.apply(model, frame);
    }

    private static SkinProjection resolveSkinProjection(LivingEntity wearer, float partialTick) {
        if (wearer instanceof AbstractClientPlayer player) {
            // Any model name other than "slim", including null, selects the classic model, since
            // equals is called on the literal.
            return new SkinProjection(player.m_108560_(), "slim".equals(player.m_108564_()), player);
        }
        if (wearer instanceof WanderingCultivatorEntity npc) {
            WanderingCultivatorRenderer.DharmaAppearance npcSkin =
                    WanderingCultivatorRenderer.resolveDharmaAppearance(npc, partialTick);
            return new SkinProjection(npcSkin.texture(), npcSkin.slim(), npcSkin.modelPartsSource());
        }
        return null;
    }

    private static void renderSkinCore(PoseStack poseStack, VertexConsumer buffer, DharmaBodyModel model, Vec3 anchor,
                                       Vec3 camera, float bodyYaw, float presentationScale, float modelAlpha) {
        beginBodyTransform(poseStack, anchor, camera, bodyYaw, presentationScale, 1f);
        model.m_7695_(poseStack, buffer, 240 << 16 | 240, OverlayTexture.f_118083_,
                0.82f, 0.97f, 0.94f, modelAlpha);
        poseStack.m_85849_();
    }

    /**
     * Opens one pose stack entry with m_85836_, which the caller must balance with m_85849_ after
     * drawing, as renderSkinCore and the Qingqiu renderer do.
     */
    static void beginBodyTransform(PoseStack poseStack, Vec3 anchor, Vec3 camera, float bodyYaw,
                                   float presentationScale, float shellScale) {
        poseStack.m_85836_();
        // Offsets by anchor minus camera, so the body is placed relative to the camera position.
        poseStack.m_85837_(anchor.f_82479_ - camera.f_82479_, anchor.f_82480_ - camera.f_82480_,
                anchor.f_82481_ - camera.f_82481_);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180f - bodyYaw));
        // Negative X/Y scale turns the Y-down model space into world orientation.
        float scale = BODY_SCALE * presentationScale * shellScale;
        poseStack.m_85841_(-scale, -scale, scale);
        poseStack.m_252880_(0f, MODEL_FLOOR_TRANSLATION, 0f);
    }

}
