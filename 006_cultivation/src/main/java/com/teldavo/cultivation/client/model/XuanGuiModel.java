/*
 * Builds the mesh for a low, shelled four-legged beast and poses it every frame from the entity's
 * animation tracks. createBodyLayer defines a part tree: root, then body, which holds the shell, a
 * neck and head with two whiskers, four legs each with a foot, and a two-segment tail. The
 * constructor keeps the baked root and the head. setupAnimFrom runs every part through m_233569_,
 * then plays at most one primary track chosen by a fixed priority, may add a small head turn
 * toward the look angles, and layers SPIRIT_SHELL on top. A started DEATH track replaces all of
 * that.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.BeastRidingAnimations;
import com.teldavo.cultivation.entity.BeastAnimationSource;
import com.teldavo.cultivation.entity.XuanGuiEntity;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.AnimationState;

import org.jetbrains.annotations.NotNull;

/**
 * 玄龟 — 低重心四肢，厚重龟壳。
 *
 * <p>动画通道通过 {@link AnimationState} 播放。
 */
public final class XuanGuiModel extends HierarchicalModel<XuanGuiEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath(
                    "teldavo_cultivation",
                    "xuan_gui"),
            "main"
    );

    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "textures/entity/xuan_gui.png");

    /**
     * Passed to LayerDefinition at the end of createBodyLayer, so every texture offset used there
     * (the largest is x 105, y 50) has to fit inside this 128×64 sheet.
     */
    public static final int TEXTURE_WIDTH = 128;
    public static final int TEXTURE_HEIGHT = 64;

    /**
     * Only a fraction of the clamped look angle reaches the head. At the limits the head turns at
     * most 30 × 0.35 = 10.5 degrees of yaw and 20 × 0.25 = 5 degrees of pitch.
     */
    private static final float HEAD_YAW_WEIGHT = 0.35f;
    private static final float HEAD_PITCH_WEIGHT = 0.25f;
    private static final float MAX_HEAD_YAW = 30f;
    private static final float MAX_HEAD_PITCH = 20f;

    /**
     * The head is cached so the look offset can be applied without walking the part tree every
     * frame.
     */
    private final ModelPart root;
    private final ModelPart head;

    /**
     * The child names must match those in createBodyLayer: root, then body, neck and head. The
     * head is reached through the neck, which hangs off the body.
     */
    public XuanGuiModel(ModelPart bakedRoot) {
        this.root = bakedRoot.m_171324_("root");
        this.head = root.m_171324_("body").m_171324_("neck").m_171324_("head");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();

        // Offsets add down the tree. Body sits at 24 − 8 = 16, each 6-tall leg spans 16 to 22, and
        // each foot, offset 6 more, spans 22 to 24, so the feet end at the root's y.
        PartDefinition partRoot = parts.m_171599_("root",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0f, 24f, 0f));

        // The wide plate (11×2×12) forms the underside. The small 7×1×2 piece extends it forward
        // to z −8.
        PartDefinition partBody = partRoot.m_171599_("body",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 16).m_171481_(-5.5f, 1f, -6f, 11f, 2f, 12f)
                        .m_171514_(76, 50).m_171481_(-3.5f, 1f, -8f, 7f, 1f, 2f),
                PartPose.m_171419_(0f, -8f, -2f));

        // The shell has a zero pose, so it follows the body exactly. Its cubes step inward as they
        // rise: a 15-wide rim at y −1 to 1, a 13-wide layer at −4 to −1, a 9×2×9 layer at −6 to −4
        // and a 5×1×5 cap at −7. Small side and front pieces fill the gaps.
        partBody.m_171599_("shell",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-7.5f, -1f, -6f, 15f, 2f, 13f)
                        .m_171514_(105, 42).m_171481_(-7.5f, -1f, -8f, 4f, 2f, 2f)
                        .m_171514_(0, 50).m_171481_(3.5f, -1f, -8f, 4f, 2f, 2f)
                        .m_171514_(57, 0).m_171481_(-6.5f, -4f, -6f, 13f, 3f, 12f)
                        .m_171514_(83, 42).m_171481_(-6.5f, -4f, -8f, 3f, 3f, 2f)
                        .m_171514_(94, 42).m_171481_(3.5f, -4f, -8f, 3f, 3f, 2f)
                        .m_171514_(95, 50).m_171481_(-3.5f, -5f, -8f, 7f, 1f, 2f)
                        .m_171514_(47, 16).m_171481_(-4.5f, -6f, -4.5f, 9f, 2f, 9f)
                        .m_171514_(38, 42).m_171481_(-2.5f, -7f, -2f, 5f, 1f, 5f)
                        .m_171514_(13, 50).m_171481_(-6.5f, -5f, -3f, 2f, 1f, 3f)
                        .m_171514_(24, 50).m_171481_(-6.5f, -5f, 1f, 2f, 1f, 3f)
                        .m_171514_(35, 50).m_171481_(4.5f, -5f, -3f, 2f, 1f, 3f)
                        .m_171514_(46, 50).m_171481_(4.5f, -5f, 1f, 2f, 1f, 3f),
                PartPose.m_171419_(0f, 0f, 0f));

        // The neck is tilted +10 degrees, given in radians (≈ 0.1745). The head below is tilted
        // −10 degrees, so the two cancel and the head's own rotation starts level relative to the
        // body.
        PartDefinition partNeck = partBody.m_171599_("neck",
                CubeListBuilder.m_171558_()
                        .m_171514_(21, 42).m_171481_(-2.5f, -2f, -2.5f, 5f, 4f, 3f),
                PartPose.m_171423_(0f, -1.5f, -7f, 10f * (float) Math.PI / 180f, 0f, 0f));

        PartDefinition partHead = partNeck.m_171599_("head",
                CubeListBuilder.m_171558_()
                        .m_171514_(34, 31).m_171481_(-3f, -2.5f, -3f, 6f, 5f, 4f)
                        .m_171514_(72, 42).m_171481_(-1.5f, -1f, -5f, 3f, 3f, 2f),
                PartPose.m_171423_(0f, 0f, -2f, -10f * (float) Math.PI / 180f, 0f, 0f));

        // The whiskers mirror each other: x is ±2 and the z tilt is ±16 degrees, with the same −25
        // degree x tilt on both.
        partHead.m_171599_("whisker_L",
                CubeListBuilder.m_171558_()
                        .m_171514_(66, 50).m_171481_(-0.5f, 0f, -0.5f, 1f, 3f, 1f),
                PartPose.m_171423_(-2f, 2f, -3.5f, -25f * (float) Math.PI / 180f, 0f, -16f * (float) Math.PI / 180f));
        partHead.m_171599_("whisker_R",
                CubeListBuilder.m_171558_()
                        .m_171514_(71, 50).m_171481_(-0.5f, 0f, -0.5f, 1f, 3f, 1f),
                PartPose.m_171423_(2f, 2f, -3.5f, -25f * (float) Math.PI / 180f, 0f, 16f * (float) Math.PI / 180f));

        // All four legs share the same shape. Only x (±4.5) and z (−3.5 front, 4.5 back) differ,
        // so the hind pair sits further from centre than the front pair.
        PartDefinition partLegFL = partBody.m_171599_("leg_FL",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 31).m_171481_(-2f, 0f, -2f, 4f, 6f, 4f),
                PartPose.m_171419_(-4.5f, 0f, -3.5f));
        partLegFL.m_171599_("foot_FL",
                CubeListBuilder.m_171558_()
                        .m_171514_(97, 31).m_171481_(-2.5f, 0f, -2.5f, 5f, 2f, 5f),
                PartPose.m_171419_(0f, 6f, 0f));

        PartDefinition partLegFR = partBody.m_171599_("leg_FR",
                CubeListBuilder.m_171558_()
                        .m_171514_(17, 31).m_171481_(-2f, 0f, -2f, 4f, 6f, 4f),
                PartPose.m_171419_(4.5f, 0f, -3.5f));
        partLegFR.m_171599_("foot_FR",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 42).m_171481_(-2.5f, 0f, -2.5f, 5f, 2f, 5f),
                PartPose.m_171419_(0f, 6f, 0f));

        PartDefinition partLegBL = partBody.m_171599_("leg_BL",
                CubeListBuilder.m_171558_()
                        .m_171514_(84, 16).m_171481_(-2f, 0f, -2f, 4f, 6f, 4f),
                PartPose.m_171419_(-4.5f, 0f, 4.5f));
        partLegBL.m_171599_("foot_BL",
                CubeListBuilder.m_171558_()
                        .m_171514_(55, 31).m_171481_(-2.5f, 0f, -2.5f, 5f, 2f, 5f),
                PartPose.m_171419_(0f, 6f, 0f));

        PartDefinition partLegBR = partBody.m_171599_("leg_BR",
                CubeListBuilder.m_171558_()
                        .m_171514_(101, 16).m_171481_(-2f, 0f, -2f, 4f, 6f, 4f),
                PartPose.m_171419_(4.5f, 0f, 4.5f));
        partLegBR.m_171599_("foot_BR",
                CubeListBuilder.m_171558_()
                        .m_171514_(76, 31).m_171481_(-2.5f, 0f, -2.5f, 5f, 2f, 5f),
                PartPose.m_171419_(0f, 6f, 0f));

        // The tail is a chain. tail_2 is offset 2 along the first segment, and its −10 degrees
        // adds to tail_1's −8.
        PartDefinition partTail1 = partBody.m_171599_("tail_1",
                CubeListBuilder.m_171558_()
                        .m_171514_(59, 42).m_171481_(-2f, -1.5f, 0f, 4f, 3f, 2f),
                PartPose.m_171423_(0f, -0.5f, 6f, -8f * (float) Math.PI / 180f, 0f, 0f));
        partTail1.m_171599_("tail_2",
                CubeListBuilder.m_171558_()
                        .m_171514_(57, 50).m_171481_(-1f, -1f, 0f, 2f, 2f, 2f),
                PartPose.m_171423_(0f, 0f, 2f, -10f * (float) Math.PI / 180f, 0f, 0f));

        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * Returns the "root" child held by this model, not the baked part passed to the constructor.
     * The per-frame pass at the start of setupAnimFrom walks from here.
     */
    @Override
    @NotNull
    public ModelPart m_142109_() {
        return root;
    }

    /**
     * Passes the entity straight through as a BeastAnimationSource, so callers without a
     * XuanGuiEntity can drive the same pose logic through setupAnimFrom.
     */
    @Override
    public void m_6973_(@NotNull XuanGuiEntity entity,
                        float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        setupAnimFrom(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }

    /**
     * 由 {@link BeastAnimationSource} 驱动动画（骑乘时经 {@link BeastRidingAnimations} 包装）。
     */
    public void setupAnimFrom(@NotNull BeastAnimationSource ridingOriginal,
                              float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
        // From here on, every track lookup and the animation speed come from the wrapped source,
        // not from ridingOriginal.
        BeastAnimationSource entity = BeastRidingAnimations.wrap(ridingOriginal);
        // This must run before any track. The head look below adds to the head's rotation with +=,
        // so it builds on whatever pose this pass leaves.
        m_142109_().m_171331_().forEach(ModelPart::m_233569_);

        // Returning early means no primary track, head look or SPIRIT_SHELL applies while DEATH is
        // started.
        if (isStarted(entity, XuanGuiEntity.AnimationTrack.DEATH)) {
            animateTrack(entity, XuanGuiEntity.AnimationTrack.DEATH, XuanGuiAnimations.DEATH, ageInTicks);
            return;
        }

        // The head look applies only after a primary track that allows it, or when IDLE is the
        // running state. The offset then sits on top of that track's pose.
        boolean allowHeadLook = applyExclusivePrimaryAnimation(entity, ageInTicks);
        if (allowHeadLook) {
            applySubtleHeadLook(netHeadYaw, headPitch);
        }

        // SPIRIT_SHELL is checked on its own, outside the priority chain. It can play together
        // with any primary track and is applied last.
        if (isStarted(entity, XuanGuiEntity.AnimationTrack.SPIRIT_SHELL)) {
            animateTrack(entity, XuanGuiEntity.AnimationTrack.SPIRIT_SHELL,
                    XuanGuiAnimations.SPIRIT_SHELL, ageInTicks);
        }
    }

    /**
     * Tracks are tried in priority order, and the first started one is the only one applied. For
     * example, if BITE and WALK are both started, only BITE plays and the head look stays off. The
     * result says whether the head look may follow.
     */
    private boolean applyExclusivePrimaryAnimation(BeastAnimationSource entity, float ageInTicks) {
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.RETRACT, XuanGuiAnimations.RETRACT, ageInTicks)) {
            return false;
        }
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.EMERGE, XuanGuiAnimations.EMERGE, ageInTicks)) {
            return false;
        }
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.SLAM, XuanGuiAnimations.SLAM, ageInTicks)) {
            return false;
        }
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.CHARGE_IMPACT,
                XuanGuiAnimations.CHARGE_IMPACT, ageInTicks)) {
            return false;
        }
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.BITE, XuanGuiAnimations.BITE, ageInTicks)) {
            return false;
        }
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.HURT, XuanGuiAnimations.HURT, ageInTicks)) {
            return false;
        }
        // SWIM and WALK are the only moving tracks that keep the head look. SPRINT and REST turn
        // it off.
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.SWIM, XuanGuiAnimations.SWIM, ageInTicks)) {
            return true;
        }
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.SPRINT, XuanGuiAnimations.SPRINT, ageInTicks)) {
            return false;
        }
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.WALK, XuanGuiAnimations.WALK, ageInTicks)) {
            return true;
        }
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.REST, XuanGuiAnimations.REST, ageInTicks)) {
            return false;
        }
        // IDLE is the fallback. If no track at all is started, nothing is applied and the head
        // look is skipped as well.
        return applyIfStarted(entity, XuanGuiEntity.AnimationTrack.IDLE, XuanGuiAnimations.IDLE, ageInTicks);
    }

    /**
     * Returns true only when the track was actually animated, which lets the chain above stop at
     * the first match.
     */
    private boolean applyIfStarted(BeastAnimationSource entity,
                                   XuanGuiEntity.AnimationTrack track,
                                   AnimationDefinition animation,
                                   float ageInTicks) {
        if (!isStarted(entity, track)) {
            return false;
        }
        animateTrack(entity, track, animation, ageInTicks);
        return true;
    }

    private void animateTrack(BeastAnimationSource entity,
                              XuanGuiEntity.AnimationTrack track,
                              AnimationDefinition animation,
                              float ageInTicks) {
        // A track with no state on this source is skipped silently, so a missing network id leaves
        // the pose unchanged.
        AnimationState state = entity.animationStateForNetworkId(track.networkId());
        if (state != null) {
            m_233385_(state, animation, ageInTicks, entity.animationSpeed());
        }
    }

    /**
     * A null state counts as not started, so unknown tracks never win the priority chain.
     */
    private static boolean isStarted(BeastAnimationSource entity,
                                     XuanGuiEntity.AnimationTrack track) {
        AnimationState state = entity.animationStateForNetworkId(track.networkId());
        return state != null && state.m_216984_();
    }

    /**
     * Mth.m_14036_ is given the look angle with the ±MAX bounds. If netHeadYaw is 50, it is held
     * at 30, and 30 × π/180 × 0.35 ≈ 0.183 radians is added to the head.
     */
    private void applySubtleHeadLook(float netHeadYaw, float headPitch) {
        float yaw = Mth.m_14036_(netHeadYaw, -MAX_HEAD_YAW, MAX_HEAD_YAW);
        float pitch = Mth.m_14036_(headPitch, -MAX_HEAD_PITCH, MAX_HEAD_PITCH);
        head.f_104204_ += yaw * ((float) Math.PI / 180f) * HEAD_YAW_WEIGHT;
        head.f_104203_ += pitch * ((float) Math.PI / 180f) * HEAD_PITCH_WEIGHT;
    }

    /**
     * Draws only the root subtree with the given light, overlay and colour values.
     */
    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer vertexConsumer,
                        int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        root.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
