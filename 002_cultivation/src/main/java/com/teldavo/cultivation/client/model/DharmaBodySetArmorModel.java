/*
 * Builds, for one armor spec, a jointed model whose segments copy the Dharma body skeleton but
 * have no cubes of their own, then hangs the spec's custom cubes on those segments. create lays
 * out the fixed skeleton, picks a segment for each custom part from its authored height, and bakes
 * the mesh with the spec's atlas size. Before each draw, copyPoseFrom resets every part and copies
 * the live body's segment poses, so the armor follows the body. The render method then draws
 * everything from the root.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.item.armor.SetArmorVisualSpec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;

import org.jetbrains.annotations.NotNull;

/// Armor model that mirrors the DharmaBodyModel part hierarchy.
//
// Custom parts from the spec are attached to the body segment that covers their lowest authored
// point, and the pose is copied from a live DharmaBodyModel before rendering.
public final class DharmaBodySetArmorModel extends Model {

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart leftUpperArm;
    private final ModelPart leftForearm;
    private final ModelPart leftHand;
    private final ModelPart rightUpperArm;
    private final ModelPart rightForearm;
    private final ModelPart rightHand;
    private final ModelPart leftThigh;
    private final ModelPart leftShin;
    private final ModelPart rightThigh;
    private final ModelPart rightShin;

    /**
     * Each name looked up here matches one defined in create under the same parent, so renaming a
     * segment in one place means renaming it in the other. Legs hang from root rather than body,
     * so a body rotation does not carry them.
     */
    private DharmaBodySetArmorModel(ModelPart bakedRoot) {
        super(RenderType::m_110473_);
        this.root = bakedRoot;
        this.body = this.root.m_171324_("body");
        this.head = this.body.m_171324_("head");
        this.leftUpperArm = this.body.m_171324_("left_upper_arm");
        this.rightUpperArm = this.body.m_171324_("right_upper_arm");
        this.leftForearm = this.leftUpperArm.m_171324_("left_forearm");
        this.rightForearm = this.rightUpperArm.m_171324_("right_forearm");
        this.leftHand = this.leftForearm.m_171324_("left_hand");
        this.rightHand = this.rightForearm.m_171324_("right_hand");
        this.leftThigh = this.root.m_171324_("left_thigh");
        this.rightThigh = this.root.m_171324_("right_thigh");
        this.leftShin = this.leftThigh.m_171324_("left_shin");
        this.rightShin = this.rightThigh.m_171324_("right_shin");
    }

    public static DharmaBodySetArmorModel create(SetArmorVisualSpec spec) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Pivots chain down the hierarchy: body at y 12, head at 12 - 12 = 0, upper arms at 12 -
        // 10 = 2 with x ±5, forearms at 2 + 3 = 5, hands at 5 + 4 = 9, thighs at 12 with x ±1.9,
        // and shins at 12 + 6 = 18. No segment gets a cube, so only custom parts show.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 12.0F, 0.0F));
        PartDefinition head = body.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -12.0F, 0.0F));
        PartDefinition leftUpperArm = body.m_171599_("left_upper_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.0F, -10.0F, 0.0F));
        PartDefinition rightUpperArm = body.m_171599_("right_upper_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.0F, -10.0F, 0.0F));
        PartDefinition leftForearm = leftUpperArm.m_171599_("left_forearm", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 3.0F, 0.0F));
        PartDefinition rightForearm = rightUpperArm.m_171599_("right_forearm", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 3.0F, 0.0F));
        PartDefinition leftHand = leftForearm.m_171599_("left_hand", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 4.0F, 0.0F));
        PartDefinition rightHand = rightForearm.m_171599_("right_hand", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 4.0F, 0.0F));
        PartDefinition leftThigh = root.m_171599_("left_thigh", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.9F, 12.0F, 0.0F));
        PartDefinition rightThigh = root.m_171599_("right_thigh", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
        PartDefinition leftShin = leftThigh.m_171599_("left_shin", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 6.0F, 0.0F));
        PartDefinition rightShin = rightThigh.m_171599_("right_shin", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 6.0F, 0.0F));

        // Maps each parent name a spec may use to its candidate segments, top to bottom. Any other
        // name makes create throw. For limbs, bindY is the segment's offset from the limb's top
        // segment (forearm 3, hand 3 + 4 = 7, shin 6). Body and head use their y in root space (12
        // and 0).
        Map<String, CustomParent[]> parents = new HashMap<>();
        parents.put("body", new CustomParent[] {new CustomParent(body, 12.0F)});
        parents.put("head", new CustomParent[] {new CustomParent(head, 0.0F)});
        parents.put("left_arm", new CustomParent[] {
                new CustomParent(leftUpperArm, 0.0F),
                new CustomParent(leftForearm, 3.0F),
                new CustomParent(leftHand, 7.0F)
        });
        parents.put("right_arm", new CustomParent[] {
                new CustomParent(rightUpperArm, 0.0F),
                new CustomParent(rightForearm, 3.0F),
                new CustomParent(rightHand, 7.0F)
        });
        parents.put("left_leg", new CustomParent[] {new CustomParent(leftThigh, 0.0F), new CustomParent(leftShin, 6.0F)});
        parents.put("right_leg", new CustomParent[] {new CustomParent(rightThigh, 0.0F), new CustomParent(rightShin, 6.0F)});

        for (SetArmorVisualSpec.CustomPart part : spec.customParts()) {
            CustomParent[] candidates = parents.get(part.parent());
            if (candidates == null) {
                throw new IllegalStateException(spec.id() + ": unsupported Dharma armor parent " + part.parent());
            }
            SetArmorVisualSpec.TextureOffset uv = part.textureOffset();
            SetArmorVisualSpec.Point origin = part.origin();
            SetArmorVisualSpec.Dimensions size = part.dimensions();
            SetArmorVisualSpec.Point pivot = part.pivot();
            SetArmorVisualSpec.Point rotation = part.rotation();
            // The smallest y the inflated cube reaches in the limb's frame: pivot plus origin,
            // less the deformation it grows by, with rotation ignored. Example: pivot y 0, origin
            // y 8, deformation 0.5 gives 7.5.
            float authoredMinimumY = pivot.y() + origin.y() - part.deformation();
            CustomParent parent = selectParent(candidates, authoredMinimumY);
            // Subtracting bindY re-expresses the pivot relative to the chosen segment. For the 7.5
            // example on left_arm, the hand is chosen and the pivot y becomes 0 - 7 = -7. Since
            // the hand sits 7 below the upper arm, the cube keeps its authored place at rest but
            // moves with the hand.
            parent.definition().m_171599_(part.name(), CubeListBuilder.m_171558_()
                            .m_171514_(uv.u(), uv.v())
                            .m_171555_(part.mirror())
                            .m_171488_(origin.x(), origin.y(), origin.z(), size.x(), size.y(), size.z(),
                                    new CubeDeformation(part.deformation())),
                    PartPose.m_171423_(pivot.x(), pivot.y() - parent.bindY(), pivot.z(), rotation.x(), rotation.y(), rotation.z()));
        }
        // The spec's atlas width and height set the texture space that every custom part's offset
        // is read in.
        return new DharmaBodySetArmorModel(LayerDefinition.m_171565_(mesh, spec.atlasWidth(), spec.atlasHeight()).m_171564_());
    }

    /// Copies the current pose of the given body model onto the matching armor parts.
    public void copyPoseFrom(DharmaBodyModel source) {
        // Reset every part to its initial pose and make it visible and drawn before copying.
        this.root.m_171331_().forEach(part -> {
            part.m_233569_();
            part.f_104207_ = true;
            part.f_233556_ = false;
        });
        // Copying comes after the reset so the body's pose wins for the thirteen shared parts.
        // Custom parts have no counterpart in the body and keep their reset pose, following
        // whatever segment they hang from.
        this.root.m_104315_(source.root);
        this.body.m_104315_(source.body);
        this.head.m_104315_(source.head);
        this.leftUpperArm.m_104315_(source.leftUpperArm);
        this.leftForearm.m_104315_(source.leftForearm);
        this.leftHand.m_104315_(source.leftHand);
        this.rightUpperArm.m_104315_(source.rightUpperArm);
        this.rightForearm.m_104315_(source.rightForearm);
        this.rightHand.m_104315_(source.rightHand);
        this.leftThigh.m_104315_(source.leftThigh);
        this.leftShin.m_104315_(source.leftShin);
        this.rightThigh.m_104315_(source.rightThigh);
        this.rightShin.m_104315_(source.rightShin);
    }

    /**
     * Thresholds equal the candidates' bindY values, and a tie goes to the lower segment. Two
     * candidates (legs) split at 6, and three (arms) split at 3 and 7. For example, an arm part
     * reaching y 2.9 goes to the upper arm, 3.0 to the forearm and 7.5 to the hand, while a leg
     * part at 6.0 goes to the shin.
     */
    private static CustomParent selectParent(CustomParent[] candidates, float authoredMinimumY) {
        if (candidates.length == 1) {
            return candidates[0];
        }
        if (candidates.length == 2) {
            return authoredMinimumY >= 6.0F ? candidates[1] : candidates[0];
        }
        if (authoredMinimumY >= 7.0F) {
            return candidates[2];
        }
        return authoredMinimumY >= 3.0F ? candidates[1] : candidates[0];
    }

    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer consumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Drawing starts at root, so each segment and custom part uses the pose left by the latest
        // copyPoseFrom call. Light, overlay and color are handed on unchanged.
        this.root.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Pairs a segment with the y that is subtracted from a custom part's pivot when the part is
     * attached there.
     */
    private record CustomParent(PartDefinition definition, float bindY) {
    }
}
