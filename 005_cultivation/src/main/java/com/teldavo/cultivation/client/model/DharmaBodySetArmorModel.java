/*
 * Builds a jointed armor model whose skeleton splits each arm into upper arm, forearm and hand and
 * each leg into thigh and shin. The pieces come either from the spec's own cube list or, for the
 * "jianxian" external model, from an already baked humanoid root that is regrafted onto the
 * skeleton. In both paths each authored piece is hung on a joint segment chosen by how low the
 * piece starts, and its y is shifted by that segment's bind height so it keeps its authored place.
 * The constructor looks up the thirteen skeleton parts by the names both builders use;
 * copyPoseFrom copies a DharmaBodyModel's pose onto them before m_7695_ draws from the root.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.model.jianxian.JianxianArmorClient;
import com.teldavo.cultivation.item.armor.SetArmorVisualSpec;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
import org.joml.Vector3f;

public final class DharmaBodySetArmorModel extends Model {
    /**
     * The root and the twelve fields below are kept so copyPoseFrom can pair each one with the
     * same-named field of DharmaBodyModel.
     */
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
     * The child names read here must match those produced by both create and createExternal;
     * renaming a part in one place means renaming it in all three.
     */
    private DharmaBodySetArmorModel(final ModelPart bakedRoot) {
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

    /**
     * Throws IllegalStateException, prefixed with the spec id, for an external model other than
     * "jianxian" or for a custom part whose parent key is not one of the six limb keys.
     */
    public static DharmaBodySetArmorModel create(final SetArmorVisualSpec spec) {
        if (spec.isExternalModel()) {
            if (!"jianxian".equals(spec.externalModel()))
                throw new IllegalStateException(spec.id() + ": unsupported external Dharma armor");
            final ModelPart root = JianxianArmorClient.bakeRoot(spec.armorType().m_266308_());
            return createExternal(root);
        }

        final MeshDefinition mesh = new MeshDefinition();
        final PartDefinition root = mesh.m_171576_();
        // These y values nest: head sits 12 above the body's 12, arms start at -10 within the
        // body, forearm adds 3 and hand 4, and each shin sits 6 below its thigh.
        final PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 12.0F, 0.0F));
        final PartDefinition head = body.m_171599_("head", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, -12.0F, 0.0F));
        final PartDefinition leftUpperArm = body.m_171599_("left_upper_arm", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(5.0F, -10.0F, 0.0F));
        final PartDefinition rightUpperArm = body.m_171599_("right_upper_arm", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-5.0F, -10.0F, 0.0F));
        final PartDefinition leftForearm = leftUpperArm.m_171599_("left_forearm", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 3.0F, 0.0F));
        final PartDefinition rightForearm = rightUpperArm.m_171599_("right_forearm", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 3.0F, 0.0F));
        final PartDefinition leftHand = leftForearm.m_171599_("left_hand", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 4.0F, 0.0F));
        final PartDefinition rightHand = rightForearm.m_171599_("right_hand", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 4.0F, 0.0F));
        final PartDefinition leftThigh = root.m_171599_("left_thigh", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(1.9F, 12.0F, 0.0F));
        final PartDefinition rightThigh = root.m_171599_("right_thigh", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
        final PartDefinition leftShin = leftThigh.m_171599_("left_shin", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F));
        final PartDefinition rightShin = rightThigh.m_171599_("right_shin", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F));

        // Each bindY is the summed y of the chain below its limb key: forearm 3, hand 3 + 4 = 7,
        // shin 6, while body uses its own 12.
        final Map<String, CustomParent[]> parents = new HashMap<>();
        parents.put("body", new CustomParent[] { new CustomParent(body, 12.0F) });
        parents.put("head", new CustomParent[] { new CustomParent(head, 0.0F) });
        parents.put("left_arm", new CustomParent[] { new CustomParent(leftUpperArm, 0.0F),
                new CustomParent(leftForearm, 3.0F), new CustomParent(leftHand, 7.0F) });
        parents.put("right_arm", new CustomParent[] { new CustomParent(rightUpperArm, 0.0F),
                new CustomParent(rightForearm, 3.0F), new CustomParent(rightHand, 7.0F) });
        parents.put("left_leg", new CustomParent[] { new CustomParent(leftThigh, 0.0F), new CustomParent(leftShin, 6.0F) });
        parents.put("right_leg", new CustomParent[] { new CustomParent(rightThigh, 0.0F), new CustomParent(rightShin, 6.0F) });

        // Parts are added in the spec's list order, and each goes under exactly one skeleton
        // segment.
        for (final SetArmorVisualSpec.CustomPart part : spec.customParts()) {
            final CustomParent[] candidates = parents.get(part.parent());
            if (candidates == null)
                throw new IllegalStateException(spec.id() + ": unsupported Dharma armor parent " + part.parent());
            final SetArmorVisualSpec.TextureOffset uv = part.textureOffset();
            final SetArmorVisualSpec.Point origin = part.origin();
            final SetArmorVisualSpec.Dimensions size = part.dimensions();
            final SetArmorVisualSpec.Point pivot = part.pivot();
            final SetArmorVisualSpec.Point rotation = part.rotation();
            // The lowest y the cube reaches in limb space; for example, pivot y 2, origin y 3 and
            // deformation 0.5 give 4.5, which on an arm selects the forearm.
            final float authoredMinimumY = pivot.y() + origin.y() - part.deformation();
            final CustomParent parent = selectParent(candidates, authoredMinimumY);
            // Subtracting bindY from the pivot cancels the segment's own offset: with pivot y 2 on
            // the forearm (bindY 3), the pose y becomes -1, so the cube stays where it was
            // authored.
            parent.definition().m_171599_(part.name(),
                    CubeListBuilder.m_171558_().m_171514_(uv.u(), uv.v()).m_171555_(part.mirror())
                            .m_171488_(origin.x(), origin.y(), origin.z(), size.x(), size.y(), size.z(),
                                    new CubeDeformation(part.deformation())),
                    PartPose.m_171423_(pivot.x(), pivot.y() - parent.bindY(), pivot.z(),
                            rotation.x(), rotation.y(), rotation.z()));
        }
        // The atlas size from the spec sets the texture space the u and v offsets refer to.
        return new DharmaBodySetArmorModel(LayerDefinition.m_171565_(mesh, spec.atlasWidth(), spec.atlasHeight()).m_171564_());
    }

    /**
     * Rebuilds the same skeleton out of empty parts, then moves every direct child of each
     * humanoid bone onto the skeleton segment that matches its lowest point.
     */
    public static DharmaBodySetArmorModel createExternal(final ModelPart humanoidRoot) {
        // Keyed by skeleton node name, then by the prefixed child name, collecting the wrappers
        // that node later adds as children.
        final Map<String, Map<String, ModelPart>> attached = new HashMap<>();
        // A LinkedHashMap, so bones are visited in this fixed order, and each child lands in its
        // node's LinkedHashMap in that order.
        final Map<String, ExternalParent[]> parents = new LinkedHashMap<>();
        parents.put("body", new ExternalParent[] { new ExternalParent("body", 12.0F) });
        parents.put("head", new ExternalParent[] { new ExternalParent("head", 0.0F) });
        parents.put("left_arm", new ExternalParent[] { new ExternalParent("left_upper_arm", 0.0F),
                new ExternalParent("left_forearm", 3.0F), new ExternalParent("left_hand", 7.0F) });
        parents.put("right_arm", new ExternalParent[] { new ExternalParent("right_upper_arm", 0.0F),
                new ExternalParent("right_forearm", 3.0F), new ExternalParent("right_hand", 7.0F) });
        parents.put("left_leg", new ExternalParent[] { new ExternalParent("left_thigh", 0.0F),
                new ExternalParent("left_shin", 6.0F) });
        parents.put("right_leg", new ExternalParent[] { new ExternalParent("right_thigh", 0.0F),
                new ExternalParent("right_shin", 6.0F) });

        for (final Map.Entry<String, ExternalParent[]> bone : parents.entrySet()) {
            // Bones that the baked root lacks are skipped, so an external model may supply only
            // some limbs.
            if (!humanoidRoot.m_233562_(bone.getKey()))
                continue;
            final ModelPart bonePart = humanoidRoot.m_171324_(bone.getKey());
            bonePart.m_171322_(PartPose.f_171404_);
            // Lowest corner Y, in pixels, over all cubes below each direct child of the bone.
            final Map<String, float[]> minimumY = new TreeMap<>();
            // The callback receives a slash-separated path; segments[1] names the bone's direct
            // child, so every cube nested under that child counts toward one entry.
            bonePart.m_171309_(new PoseStack(), (pose, path, index, cube) -> {
                final String[] segments = path.split("/");
                // Cubes with no second path segment are not counted, so only cubes below a named
                // child can move.
                if (segments.length < 2 || segments[1].isEmpty()) return;
                final float[] lowest = minimumY.computeIfAbsent(segments[1], ignored -> new float[] {Float.POSITIVE_INFINITY});
                // Bits 0, 1 and 2 of the index pick the min or max bound on x, y and z, so the
                // eight values cover every box corner.
                for (int corner = 0; corner < 8; corner++) {
                    final float x = (corner & 1) == 0 ? cube.f_104335_ : cube.f_104338_;
                    final float y = (corner & 2) == 0 ? cube.f_104336_ : cube.f_104339_;
                    final float z = (corner & 4) == 0 ? cube.f_104337_ : cube.f_104340_;
                    // The bounds are divided by 16 before the matrix transform, and the resulting
                    // y is multiplied by 16 again, so the minimum is kept in the same pixel units
                    // the thresholds use.
                    final Vector3f point = pose.m_252922_().transformPosition(x / 16.0F, y / 16.0F, z / 16.0F, new Vector3f());
                    lowest[0] = Math.min(lowest[0], point.y() * 16.0F);
                }
            });
            final ExternalParent[] candidates = bone.getValue();
            final PartPose bonePose = bonePart.m_233566_();
            for (final Map.Entry<String, float[]> child : minimumY.entrySet()) {
                // Shoulder streamers on an arm bone are hung from the body instead of the arm.
                final boolean torsoHung = bone.getKey().endsWith("_arm") && child.getKey().contains("shoulder_streamer");
                // A torso-hung streamer always gets bindY 12, the body's value, whatever its
                // height.
                final ExternalParent target = torsoHung ? new ExternalParent("body", 12.0F)
                        : selectExternalParent(candidates, child.getValue()[0]);
                // The wrapper holds the humanoid child part itself as its only child, so the child
                // keeps its own pose and cubes beneath the new offset.
                final ModelPart wrapper = new ModelPart(List.of(),
                        Map.of(child.getKey(), bonePart.m_171324_(child.getKey())));
                // An arm child on the forearm gets y -3, cancelling the forearm's depth; a
                // torso-hung streamer instead takes the arm bone's pose x and z, with its y
                // lowered by 12.
                final PartPose offset = torsoHung ? PartPose.m_171419_(bonePose.f_171405_, bonePose.f_171406_ - target.bindY(), bonePose.f_171407_)
                        : PartPose.m_171419_(0.0F, -target.bindY(), 0.0F);
                wrapper.m_233560_(offset);
                wrapper.m_171322_(offset);
                // The "external_" prefix keeps these keys apart from skeleton names such as
                // left_hand, which node also puts in the same child map.
                attached.computeIfAbsent(target.node(), ignored -> new LinkedHashMap<>())
                        .put("external_" + child.getKey(), wrapper);
            }
        }

        // Parts are built leaves first because each node takes its finished children; the x, y, z
        // values match those in create.
        final ModelPart leftHand = node(attached, "left_hand", Map.of(), 0.0F, 4.0F, 0.0F);
        final ModelPart rightHand = node(attached, "right_hand", Map.of(), 0.0F, 4.0F, 0.0F);
        final ModelPart leftForearm = node(attached, "left_forearm", Map.of("left_hand", leftHand), 0.0F, 3.0F, 0.0F);
        final ModelPart rightForearm = node(attached, "right_forearm", Map.of("right_hand", rightHand), 0.0F, 3.0F, 0.0F);
        final ModelPart leftUpperArm = node(attached, "left_upper_arm", Map.of("left_forearm", leftForearm), 5.0F, -10.0F, 0.0F);
        final ModelPart rightUpperArm = node(attached, "right_upper_arm", Map.of("right_forearm", rightForearm), -5.0F, -10.0F, 0.0F);
        final ModelPart head = node(attached, "head", Map.of(), 0.0F, -12.0F, 0.0F);
        final ModelPart body = node(attached, "body", Map.of("head", head, "left_upper_arm", leftUpperArm,
                "right_upper_arm", rightUpperArm), 0.0F, 12.0F, 0.0F);
        final ModelPart leftShin = node(attached, "left_shin", Map.of(), 0.0F, 6.0F, 0.0F);
        final ModelPart rightShin = node(attached, "right_shin", Map.of(), 0.0F, 6.0F, 0.0F);
        final ModelPart leftThigh = node(attached, "left_thigh", Map.of("left_shin", leftShin), 1.9F, 12.0F, 0.0F);
        final ModelPart rightThigh = node(attached, "right_thigh", Map.of("right_shin", rightShin), -1.9F, 12.0F, 0.0F);
        // The root gets an empty attachment map, so no external piece hangs directly on it.
        final ModelPart root = node(Map.of(), "root", Map.of("body", body, "left_thigh", leftThigh, "right_thigh", rightThigh),
                0.0F, 0.0F, 0.0F);
        return new DharmaBodySetArmorModel(root);
    }

    private static ModelPart node(final Map<String, Map<String, ModelPart>> attached,
            final String name, final Map<String, ModelPart> skeletonChildren,
            final float x, final float y, final float z) {
        // Skeleton children go in first, then attachments; a repeated key would be overwritten by
        // the attachment.
        final Map<String, ModelPart> children = new LinkedHashMap<>(skeletonChildren);
        children.putAll(attached.getOrDefault(name, Map.of()));
        final ModelPart part = new ModelPart(List.of(), children);
        final PartPose pose = PartPose.m_171419_(x, y, z);
        part.m_233560_(pose);
        // The same pose is passed to both calls, as in the wrapper setup above.
        part.m_171322_(pose);
        return part;
    }

    /**
     * Same thresholds as selectParent: a two-entry limb (leg) moves to its second segment at 6 or
     * lower, and a three-entry limb (arm) moves to the hand at 7 and to the forearm from 3 up to
     * 7.
     */
    private static ExternalParent selectExternalParent(final ExternalParent[] candidates, final float authoredMinimumY) {
        if (candidates.length == 1) return candidates[0];
        if (candidates.length == 2) return authoredMinimumY >= 6.0F ? candidates[1] : candidates[0];
        if (authoredMinimumY >= 7.0F) return candidates[2];
        return authoredMinimumY >= 3.0F ? candidates[1] : candidates[0];
    }

    /**
     * Resets every part reached from the root first, then copies pose from the thirteen same-named
     * DharmaBodyModel parts, so source must expose those fields.
     */
    public void copyPoseFrom(final DharmaBodyModel source) {
        root.m_171331_().forEach(part -> {
            part.m_233569_();
            part.f_104207_ = true;
            part.f_233556_ = false;
        });
        // Only skeleton parts are copied; attached custom or external pieces move with the segment
        // they hang on.
        root.m_104315_(source.root);
        body.m_104315_(source.body);
        head.m_104315_(source.head);
        leftUpperArm.m_104315_(source.leftUpperArm);
        leftForearm.m_104315_(source.leftForearm);
        leftHand.m_104315_(source.leftHand);
        rightUpperArm.m_104315_(source.rightUpperArm);
        rightForearm.m_104315_(source.rightForearm);
        rightHand.m_104315_(source.rightHand);
        leftThigh.m_104315_(source.leftThigh);
        leftShin.m_104315_(source.leftShin);
        rightThigh.m_104315_(source.rightThigh);
        rightShin.m_104315_(source.rightShin);
    }

    /**
     * Thresholds match the bindY of each candidate: a value of 7 or more lands on the hand, 3 or
     * more on the forearm, and 6 or more on a shin.
     */
    private static CustomParent selectParent(final CustomParent[] candidates, final float authoredMinimumY) {
        if (candidates.length == 1) return candidates[0];
        if (candidates.length == 2) return authoredMinimumY >= 6.0F ? candidates[1] : candidates[0];
        if (authoredMinimumY >= 7.0F) return candidates[2];
        return authoredMinimumY >= 3.0F ? candidates[1] : candidates[0];
    }

    @Override
    public void m_7695_(final @NotNull PoseStack poseStack, final @NotNull VertexConsumer consumer,
            final int packedLight, final int packedOverlay, final float red, final float green,
            final float blue, final float alpha) {
        // All drawing goes through the root, so every skeleton segment and attached piece is drawn
        // in one pass with the same light, overlay and color.
        root.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * bindY is the height subtracted from a part's pivot y when it is hung on this definition.
     */
    private record CustomParent(PartDefinition definition, float bindY) {
    }

    /**
     * node names a skeleton part in the attached map; bindY is the y that the wrapper offset
     * cancels.
     */
    private record ExternalParent(String node, float bindY) {
    }
}
