/*
 * Builds the turtle's part tree as a layer definition and, each frame, poses it from the animation
 * states an entity exposes. The constructor keeps the root and reaches the head through body and
 * neck, so those part names must match the ones createBodyLayer defines. Each frame, every part is
 * reset first. A started death track then overrides everything else; otherwise one primary track
 * is chosen by fixed priority, a damped head turn may be added, and a spirit-shell track is
 * applied last. Rendering draws the root, which carries every child part.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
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
 * Java-authored geometry for the Xuan Gui turtle entity.
 *
 * <p>Every part is an axis-aligned box with a baked rest rotation; animations are applied per track.</p>
 */
public final class XuanGuiModel extends HierarchicalModel<XuanGuiEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "xuan_gui"),
            "main"
    );
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "textures/entity/xuan_gui.png"
    );

    /**
     * Size in pixels handed with the mesh at the end of createBodyLayer; every UV offset in the
     * part definitions is read against this 128 by 64 texture.
     */
    public static final int TEXTURE_WIDTH = 128;
    public static final int TEXTURE_HEIGHT = 64;

    /**
     * Fractions of the clamped look angle the head follows: a full 30° yaw turns the head 30 ×
     * π/180 × 0.35 ≈ 0.183 rad (about 10.5°).
     */
    private static final float HEAD_YAW_WEIGHT = 0.35F;
    private static final float HEAD_PITCH_WEIGHT = 0.25F;
    /**
     * Look angles in degrees are clamped to these bounds before weighting, so any yaw past 30° or
     * pitch past 20° gives the same turn.
     */
    private static final float MAX_HEAD_YAW = 30.0F;
    private static final float MAX_HEAD_PITCH = 20.0F;

    private final ModelPart root;
    /**
     * Cached once in the constructor so the per-frame head look needs no name lookups.
     */
    private final ModelPart head;

    /**
     * Walks the tree by the names given in createBodyLayer; renaming root, body, neck or head
     * there without changing this chain breaks construction.
     */
    public XuanGuiModel(ModelPart bakedRoot) {
        this.root = bakedRoot.m_171324_("root");
        this.head = root
                .m_171324_("body")
                .m_171324_("neck")
                .m_171324_("head");
    }

    /**
     * Child poses are offsets from the parent's pivot, and model y grows downward, so negative y
     * values below stack parts upward.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();

        // The root holds no boxes; its y of 24 is the baseline that the feet reach.
        PartDefinition partRoot = parts.m_171599_(
                "root",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F)
        );

        // The body pivot sits 8 px above the root (y 16) and 2 px toward the head side (negative
        // z). Legs hang from it: a 6 px leg spans 16 to 22 and its 2 px foot spans 22 to 24, so
        // the soles land on the root's baseline.
        PartDefinition partBody = partRoot.m_171599_(
                "body",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 16)
                        .m_171481_(-5.5F, 1.0F, -6.0F, 11.0F, 2.0F, 12.0F)
                        .m_171514_(76, 50)
                        .m_171481_(-3.5F, 1.0F, -8.0F, 7.0F, 1.0F, 2.0F),
                PartPose.m_171419_(0.0F, -8.0F, -2.0F)
        );

        // With a zero pose the shell moves exactly with the body; its slabs rise in negative y and
        // narrow upward, from 15 px wide at y -1 to 5 px at y -7.
        partBody.m_171599_(
                "shell",
                CubeListBuilder.m_171558_()
                        // Carapace built from stacked scute slabs.
                        .m_171514_(0, 0)
                        .m_171481_(-7.5F, -1.0F, -6.0F, 15.0F, 2.0F, 13.0F)
                        .m_171514_(105, 42)
                        .m_171481_(-7.5F, -1.0F, -8.0F, 4.0F, 2.0F, 2.0F)
                        .m_171514_(0, 50)
                        .m_171481_(3.5F, -1.0F, -8.0F, 4.0F, 2.0F, 2.0F)
                        .m_171514_(57, 0)
                        .m_171481_(-6.5F, -4.0F, -6.0F, 13.0F, 3.0F, 12.0F)
                        .m_171514_(83, 42)
                        .m_171481_(-6.5F, -4.0F, -8.0F, 3.0F, 3.0F, 2.0F)
                        .m_171514_(94, 42)
                        .m_171481_(3.5F, -4.0F, -8.0F, 3.0F, 3.0F, 2.0F)
                        .m_171514_(95, 50)
                        .m_171481_(-3.5F, -5.0F, -8.0F, 7.0F, 1.0F, 2.0F)
                        .m_171514_(47, 16)
                        .m_171481_(-4.5F, -6.0F, -4.5F, 9.0F, 2.0F, 9.0F)
                        .m_171514_(38, 42)
                        .m_171481_(-2.5F, -7.0F, -2.0F, 5.0F, 1.0F, 5.0F)
                        // Side braces on both flanks of the shell.
                        .m_171514_(13, 50)
                        .m_171481_(-6.5F, -5.0F, -3.0F, 2.0F, 1.0F, 3.0F)
                        .m_171514_(24, 50)
                        .m_171481_(-6.5F, -5.0F, 1.0F, 2.0F, 1.0F, 3.0F)
                        .m_171514_(35, 50)
                        .m_171481_(4.5F, -5.0F, -3.0F, 2.0F, 1.0F, 3.0F)
                        .m_171514_(46, 50)
                        .m_171481_(4.5F, -5.0F, 1.0F, 2.0F, 1.0F, 3.0F),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F)
        );

        // The neck tilts 0.174533 rad (10°) about x, and the head below undoes it with -10°, so
        // the head rests level with the body while still following neck motion.
        PartDefinition partNeck = partBody.m_171599_(
                "neck",
                CubeListBuilder.m_171558_()
                        .m_171514_(21, 42)
                        .m_171481_(-2.5F, -2.0F, -2.5F, 5.0F, 4.0F, 3.0F),
                PartPose.m_171423_(0.0F, -1.5F, -7.0F, 0.174533F, 0.0F, 0.0F)
        );

        // This is the part cached as head. After the per-frame reset its baked -10° pitch is the
        // base that applySubtleHeadLook adds to.
        PartDefinition partHead = partNeck.m_171599_(
                "head",
                CubeListBuilder.m_171558_()
                        .m_171514_(34, 31)
                        .m_171481_(-3.0F, -2.5F, -3.0F, 6.0F, 5.0F, 4.0F)
                        .m_171514_(72, 42)
                        // Snout protruding 2 px in front of the head.
                        .m_171481_(-1.5F, -1.0F, -5.0F, 3.0F, 3.0F, 2.0F),
                PartPose.m_171423_(0.0F, 0.0F, -2.0F, -0.174533F, 0.0F, 0.0F)
        );

        // Short whiskers splay downward and outward below the snout.
        partHead.m_171599_(
                "whisker_L",
                CubeListBuilder.m_171558_()
                        .m_171514_(66, 50)
                        .m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 3.0F, 1.0F),
                PartPose.m_171423_(-2.0F, 2.0F, -3.5F, -0.436332F, 0.0F, -0.279253F)
        );
        // Mirrors whisker_L: the x offset and the 0.279253 rad (16°) z tilt flip sign, while both
        // whiskers dip 0.436332 rad (25°) about x.
        partHead.m_171599_(
                "whisker_R",
                CubeListBuilder.m_171558_()
                        .m_171514_(71, 50)
                        .m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 3.0F, 1.0F),
                PartPose.m_171423_(2.0F, 2.0F, -3.5F, -0.436332F, 0.0F, 0.279253F)
        );

        // Legs sit at x ±4.5, the front pair at z -3.5 and the back pair at z 4.5. Each foot is a
        // child offset by the leg's full 6 px height, so it moves with its leg.
        PartDefinition partLegFL = partBody.m_171599_(
                "leg_FL",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 31)
                        .m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F),
                PartPose.m_171419_(-4.5F, 0.0F, -3.5F)
        );
        partLegFL.m_171599_(
                "foot_FL",
                CubeListBuilder.m_171558_()
                        .m_171514_(97, 31)
                        .m_171481_(-2.5F, 0.0F, -2.5F, 5.0F, 2.0F, 5.0F),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F)
        );

        PartDefinition partLegFR = partBody.m_171599_(
                "leg_FR",
                CubeListBuilder.m_171558_()
                        .m_171514_(17, 31)
                        .m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F),
                PartPose.m_171419_(4.5F, 0.0F, -3.5F)
        );
        partLegFR.m_171599_(
                "foot_FR",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 42)
                        .m_171481_(-2.5F, 0.0F, -2.5F, 5.0F, 2.0F, 5.0F),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F)
        );

        PartDefinition partLegBL = partBody.m_171599_(
                "leg_BL",
                CubeListBuilder.m_171558_()
                        .m_171514_(84, 16)
                        .m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F),
                PartPose.m_171419_(-4.5F, 0.0F, 4.5F)
        );
        partLegBL.m_171599_(
                "foot_BL",
                CubeListBuilder.m_171558_()
                        .m_171514_(55, 31)
                        .m_171481_(-2.5F, 0.0F, -2.5F, 5.0F, 2.0F, 5.0F),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F)
        );

        PartDefinition partLegBR = partBody.m_171599_(
                "leg_BR",
                CubeListBuilder.m_171558_()
                        .m_171514_(101, 16)
                        .m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F),
                PartPose.m_171419_(4.5F, 0.0F, 4.5F)
        );
        partLegBR.m_171599_(
                "foot_BR",
                CubeListBuilder.m_171558_()
                        .m_171514_(76, 31)
                        .m_171481_(-2.5F, 0.0F, -2.5F, 5.0F, 2.0F, 5.0F),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F)
        );

        // The tail starts at the body box's rear face (z 6) and droops 0.139626 rad (8°). tail_2
        // is offset by tail_1's 2 px depth so the segments join end to end, and it droops a
        // further 10°.
        PartDefinition partTail1 = partBody.m_171599_(
                "tail_1",
                CubeListBuilder.m_171558_()
                        .m_171514_(59, 42)
                        .m_171481_(-2.0F, -1.5F, 0.0F, 4.0F, 3.0F, 2.0F),
                PartPose.m_171423_(0.0F, -0.5F, 6.0F, -0.139626F, 0.0F, 0.0F)
        );
        partTail1.m_171599_(
                "tail_2",
                CubeListBuilder.m_171558_()
                        .m_171514_(57, 50)
                        .m_171481_(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 2.0F),
                PartPose.m_171423_(0.0F, 0.0F, 2.0F, -0.174533F, 0.0F, 0.0F)
        );

        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * Returns the root cached by the constructor, which is the same tree the per-frame reset
     * walks.
     */
    @Override
    @NotNull
    public ModelPart m_142109_() {
        return root;
    }

    /**
     * Only forwards to setupAnimFrom, where all posing happens.
     */
    @Override
    public void m_6973_(@NotNull XuanGuiEntity entity, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        setupAnimFrom(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }

    /**
     * Takes any BeastAnimationSource rather than the entity type, so any source that maps track
     * network ids to animation states can pose this model.
     */
    public void setupAnimFrom(@NotNull BeastAnimationSource entity,
                              float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
        // Every part returns to its baked pose first; without this the += in applySubtleHeadLook
        // would pile up frame after frame.
        m_142109_().m_171331_().forEach(ModelPart::m_233569_);

        // While the death track runs, no primary track, head look or spirit shell is applied.
        if (isStarted(entity, XuanGuiEntity.AnimationTrack.DEATH)) {
            animateTrack(entity, XuanGuiEntity.AnimationTrack.DEATH, XuanGuiAnimations.DEATH, ageInTicks);
            return;
        }

        // False when the chosen track keeps the head on its animated pose, and also when no track
        // is started.
        boolean allowHeadLook = applyExclusivePrimaryAnimation(entity, ageInTicks);
        if (allowHeadLook) {
            applySubtleHeadLook(netHeadYaw, headPitch);
        }
        // Applied after the primary track and head look, on top of whatever pose they produced.
        if (isStarted(entity, XuanGuiEntity.AnimationTrack.SPIRIT_SHELL)) {
            animateTrack(entity, XuanGuiEntity.AnimationTrack.SPIRIT_SHELL, XuanGuiAnimations.SPIRIT_SHELL, ageInTicks);
        }
    }

    /**
     * Applies only the first started track in priority order.
     *
     * @return whether the head may additionally follow the look direction
     */
    private boolean applyExclusivePrimaryAnimation(BeastAnimationSource entity, float ageInTicks) {
        // Example: with both WALK and BITE started, BITE wins and returns false. Only SWIM, WALK
        // and IDLE let the head follow the look direction.
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.RETRACT, XuanGuiAnimations.RETRACT, ageInTicks)) return false;
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.EMERGE, XuanGuiAnimations.EMERGE, ageInTicks)) return false;
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.SLAM, XuanGuiAnimations.SLAM, ageInTicks)) return false;
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.CHARGE_IMPACT, XuanGuiAnimations.CHARGE_IMPACT, ageInTicks)) return false;
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.BITE, XuanGuiAnimations.BITE, ageInTicks)) return false;
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.HURT, XuanGuiAnimations.HURT, ageInTicks)) return false;
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.SWIM, XuanGuiAnimations.SWIM, ageInTicks)) return true;
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.SPRINT, XuanGuiAnimations.SPRINT, ageInTicks)) return false;
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.WALK, XuanGuiAnimations.WALK, ageInTicks)) return true;
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.REST, XuanGuiAnimations.REST, ageInTicks)) return false;
        // Idle is the last fallback; if it is not started either, nothing is animated and the head
        // look is skipped.
        return applyIfStarted(entity, XuanGuiEntity.AnimationTrack.IDLE, XuanGuiAnimations.IDLE, ageInTicks);
    }

    /**
     * Checks and applies in one step so the priority chain can stop at the first match; a missing
     * or stopped state reports false.
     */
    private boolean applyIfStarted(BeastAnimationSource entity,
                                   XuanGuiEntity.AnimationTrack track,
                                   AnimationDefinition animation,
                                   float ageInTicks) {
        if (!isStarted(entity, track)) return false;
        animateTrack(entity, track, animation, ageInTicks);
        return true;
    }

    private void animateTrack(BeastAnimationSource entity,
                              XuanGuiEntity.AnimationTrack track,
                              AnimationDefinition animation,
                              float ageInTicks) {
        // The state is looked up by the track's network id. A null state is skipped, and the
        // source's own speed scales playback.
        AnimationState state = entity.animationStateForNetworkId(track.networkId());
        if (state != null) {
            m_233385_(state, animation, ageInTicks, entity.animationSpeed());
        }
    }

    /**
     * Null counts as not started, matching the skip in animateTrack.
     */
    private static boolean isStarted(BeastAnimationSource entity, XuanGuiEntity.AnimationTrack track) {
        AnimationState state = entity.animationStateForNetworkId(track.networkId());
        return state != null && state.m_216984_();
    }

    private void applySubtleHeadLook(float netHeadYaw, float headPitch) {
        float yaw = Mth.m_14036_(netHeadYaw, -MAX_HEAD_YAW, MAX_HEAD_YAW);
        float pitch = Mth.m_14036_(headPitch, -MAX_HEAD_PITCH, MAX_HEAD_PITCH);
        // Degrees are converted to radians before weighting; for example, pitch 40 clamps to 20
        // and adds 20 × π/180 × 0.25 ≈ 0.087 rad to the head's rest pitch.
        head.f_104204_ += yaw * ((float) Math.PI / 180.0F) * HEAD_YAW_WEIGHT;
        head.f_104203_ += pitch * ((float) Math.PI / 180.0F) * HEAD_PITCH_WEIGHT;
    }

    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer vertexConsumer,
                        int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Rendering from root draws every child part with the given light, overlay and colour.
        root.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
