/*
 * Builds the mesh for a jade lance effect and poses it over time from keyframes. createBodyLayer
 * makes one root bone and hangs four sibling bones from it: a spear along the Z axis, a ring of 28
 * bars of radius 18 in the XY plane with four three-bar marks inside it, a ring of 20 bars of
 * radius 9 in the XZ plane with its own four marks, and one small tilted mote. The constructor
 * keeps only that root bone from the baked tree, and rendering, bone lookup and animation all
 * start from it. On each frame the entity's age in ticks becomes seconds, every part is reset, and
 * the CAST_JADE_LANCES keyframes are applied at that time in milliseconds.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

/**
 * Jade lance model: a spear, a glyph ring, an impact ring and a mote, each a
 * separate bone under {@code root}, posed by keyframe animation.
 *
 * <pre>
 *   root                            (y = 24)
 *   ├── spear                       shaft cuboids + spear_rot1..rot10
 *   ├── glyph                       glyph_rot0..rot39
 *   ├── impact_ring                 impact_ring_rot0..rot31
 *   └── mote                        mote_rot0
 * </pre>
 */
public final class JadeLanceModel extends HierarchicalModel<Entity> {

    /**
     * The jade_lance path in the teldavo_cultivation namespace, with layer name main, names the
     * mesh that createBodyLayer builds.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "jade_lance"), "main");

    /**
     * Base texture. It lives next to the emissive mask below in the same textures/entity folder.
     */
    public static final ResourceLocation TEXTURE = ResourceLocation
            .fromNamespaceAndPath("teldavo_cultivation", "textures/entity/jade_lance.png");

    /** Emissive mask texture. */
    public static final ResourceLocation EMISSIVE_TEXTURE = ResourceLocation
            .fromNamespaceAndPath("teldavo_cultivation", "textures/entity/jade_lance_emissive.png");

    /** Length of the animation clip in seconds. */
    public static final float CLIP_SECONDS = 3.6F;

    /** Scale for the beast profile. */
    public static final float BEAST_PROFILE_SCALE = 1.0F;

    /** Scale for the player profile. */
    public static final float PLAYER_PROFILE_SCALE = 0.6923F;

    /**
     * One vector shared by every instance and every setupAnim call, handed to the keyframe code so
     * no new vector is needed per frame.
     */
    private static final Vector3f ANIMATION_SCRATCH = new Vector3f();

    /**
     * Holds the bone named root, not the baked part passed to the constructor. The accessor, part
     * lookup, reset and rendering all go through this one field.
     */
    private final ModelPart root;

    /**
     * Expects the baked form of createBodyLayer's mesh, whose only top-level bone is named root.
     */
    public JadeLanceModel(final ModelPart bakedRoot) {
        // The lookup uses the same name that boneRoot gives its bone, so renaming either one alone
        // breaks this.
        this.root = bakedRoot.m_171324_("root");
    }

    /**
     * Builds the whole bone tree described in the class comment, in code-defined geometry only.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition tree = mesh.m_171576_();
        // mainPart is the root bone. Each builder below hangs its bone directly from it, so the
        // four effect bones are siblings and the order of these calls does not change the tree.
        PartDefinition mainPart = boneRoot(tree);
        boneSpear(mainPart);
        boneGlyph(mainPart);
        boneImpactRing(mainPart);
        boneMote(mainPart);
        // The 128 and 32 go with the mesh into the finished layer.
        return LayerDefinition.m_171565_(mesh, 128, 32);
    }

    // ----- bone: root --------------------------------------------------------
    // Empty root bone, offset 24 down; all other bones hang from it.

    private static PartDefinition boneRoot(final PartDefinition parent) {
        // Has no cuboids of its own, so only the pose matters here. The returned definition
        // becomes the parent of every effect bone.
        return parent.m_171599_("root", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));
    }

    // ----- bone: spear -------------------------------------------------------

    private static PartDefinition boneSpear(final PartDefinition parent) {
        // The shaft is centred on the origin and runs 19 long, from z = -9.5 to 9.5. The tail
        // cuboid is centred at (-2.2, 0, 8.5), so it is the unrolled fourth of the plates that
        // spear_rot8 to spear_rot10 place at the same z.
        PartDefinition spear = parent.m_171599_("spear",
                CubeListBuilder.m_171558_()
                        // shaft, running along Z
                        .m_171514_(0, 0).m_171481_(-0.55f, -0.55f, -9.5f, 1.1f, 1.1f, 19.0f)
                        // tail — (-2.6,-1.8,6)–(-1.8,1.8,11)
                        .m_171514_(71, 0).m_171481_(-2.6f, -1.8f, 6.0f, 0.8f, 3.6f, 5.0f),
                PartPose.m_171419_(0.0f, 0.0f, 0.0f));

        // pieces along the shaft, each turned about Z
        spear.m_171599_("spear_rot1", CubeListBuilder.m_171558_().m_171514_(54, 9)
                .m_171481_(-0.5f, -0.5f, -2.35f, 1.0f, 1.0f, 4.7f),
                PartPose.m_171423_(0.0f, 0.0f, -9.0f, 0.0f, 0.0f, 0.785398f));
        // Together with spear_rot1 these form a chain of square blocks rolled 45 degrees (0.785398
        // rad) into diamonds, centred at z = -9, -6, -2, 2 and 6 with widths 1, 3, 4, 3 and 1.8,
        // so the thickest section sits near the middle of the shaft.
        spear.m_171599_("spear_rot2", CubeListBuilder.m_171558_().m_171514_(107, 0)
                .m_171481_(-1.5f, -1.5f, -2.35f, 3.0f, 3.0f, 4.7f),
                PartPose.m_171423_(0.0f, 0.0f, -6.0f, 0.0f, 0.0f, 0.785398f));
        spear.m_171599_("spear_rot3", CubeListBuilder.m_171558_().m_171514_(41, 0)
                .m_171481_(-2.0f, -2.0f, -2.35f, 4.0f, 4.0f, 4.7f),
                PartPose.m_171423_(0.0f, 0.0f, -2.0f, 0.0f, 0.0f, 0.785398f));
        spear.m_171599_("spear_rot4", CubeListBuilder.m_171558_().m_171514_(107, 8)
                .m_171481_(-1.5f, -1.5f, -2.35f, 3.0f, 3.0f, 4.7f),
                PartPose.m_171423_(0.0f, 0.0f, 2.0f, 0.0f, 0.0f, 0.785398f));
        spear.m_171599_("spear_rot5", CubeListBuilder.m_171558_().m_171514_(41, 9)
                .m_171481_(-0.9f, -0.9f, -2.35f, 1.8f, 1.8f, 4.7f),
                PartPose.m_171423_(0.0f, 0.0f, 6.0f, 0.0f, 0.0f, 0.785398f));
        // A short collar, 3.4 wide and only 1.8 deep, centred at z = 5.5 just behind the last
        // diamond.
        spear.m_171599_("spear_rot6", CubeListBuilder.m_171558_().m_171514_(66, 9)
                .m_171481_(-1.7f, -1.7f, -0.9f, 3.4f, 3.4f, 1.8f),
                PartPose.m_171423_(0.0f, 0.0f, 5.5f, 0.0f, 0.0f, 0.785398f));
        // Three plates at z = 8.5, each 2.2 from the shaft axis, rolled by quarter turns: pi/2 at
        // (0, -2.2), pi at (2.2, 0) and 3pi/2 at (0, 2.2). With the tail cuboid at (-2.2, 0) and
        // no roll, this gives four plates at 90 degree steps, each thin along its own radial axis.
        spear.m_171599_("spear_rot8", CubeListBuilder.m_171558_().m_171514_(83, 0)
                .m_171481_(-0.4f, -1.8f, -2.5f, 0.8f, 3.6f, 5.0f),
                PartPose.m_171423_(0.0f, -2.2f, 8.5f, 0.0f, 0.0f, 1.570796f));
        spear.m_171599_("spear_rot9", CubeListBuilder.m_171558_().m_171514_(95, 0)
                .m_171481_(-0.4f, -1.8f, -2.5f, 0.8f, 3.6f, 5.0f),
                PartPose.m_171423_(2.2f, 0.0f, 8.5f, 0.0f, 0.0f, 3.141593f));
        spear.m_171599_("spear_rot10", CubeListBuilder.m_171558_().m_171514_(59, 0)
                .m_171481_(-0.4f, -1.8f, -2.5f, 0.8f, 3.6f, 5.0f),
                PartPose.m_171423_(0.0f, 2.2f, 8.5f, 0.0f, 0.0f, 4.712389f));
        // Returned to createBodyLayer, which does not use it.
        return spear;
    }

    // ----- bone: glyph -------------------------------------------------------

    private static PartDefinition boneGlyph(final PartDefinition parent) {
        // The bone's own three cuboids have centres at x = 1.5, 0 and -1.5, y = -16 and z = -0.5.
        // They form the mark at y = -16 without any rotation, the fourth of the marks that
        // glyph_rot28 to glyph_rot39 add at x = -16, x = 16 and y = 16.
        PartDefinition glyph = parent.m_171599_("glyph",
                CubeListBuilder.m_171558_()
                        .m_171514_(23, 24).m_171481_(1.15f, -16.8f, -1.15f, 0.7f, 1.6f, 1.3f)
                        .m_171514_(123, 5).m_171481_(-0.35f, -17.4f, -1.15f, 0.7f, 2.8f, 1.3f)
                        .m_171514_(27, 24).m_171481_(-1.85f, -16.8f, -1.15f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171419_(0.0f, 0.0f, 0.0f));

        // 28 segments around a circle of radius 18 in the XY plane
        glyph.m_171599_("glyph_rot0", CubeListBuilder.m_171558_().m_171514_(81, 14)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(-18.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.570796f));
        // Segments are 2pi/28 = 0.224399 rad apart, and each is rolled to lie along the tangent.
        // Example: segment 1 sits 0.224399 rad past segment 0, at (-18 cos 0.2244, -18 sin 0.2244)
        // = (-17.5487, -4.00538), with roll pi/2 + 0.224399 = 1.795196.
        glyph.m_171599_("glyph_rot1", CubeListBuilder.m_171558_().m_171514_(41, 19)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(-17.5487f, -4.00538f, 0.0f, 0.0f, 0.0f, 1.795196f));
        glyph.m_171599_("glyph_rot2", CubeListBuilder.m_171558_().m_171514_(30, 21)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(-16.21744f, -7.80991f, 0.0f, 0.0f, 0.0f, 2.019595f));
        glyph.m_171599_("glyph_rot3", CubeListBuilder.m_171558_().m_171514_(51, 21)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(-14.07297f, -11.22282f, 0.0f, 0.0f, 0.0f, 2.243995f));
        glyph.m_171599_("glyph_rot4", CubeListBuilder.m_171558_().m_171514_(61, 21)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(-11.22282f, -14.07297f, 0.0f, 0.0f, 0.0f, 2.468394f));
        glyph.m_171599_("glyph_rot5", CubeListBuilder.m_171558_().m_171514_(40, 22)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(-7.80991f, -16.21744f, 0.0f, 0.0f, 0.0f, 2.692794f));
        glyph.m_171599_("glyph_rot6", CubeListBuilder.m_171558_().m_171514_(71, 22)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(-4.00538f, -17.5487f, 0.0f, 0.0f, 0.0f, 2.917193f));
        // A quarter of the way round, at (0, -18), the roll has reached pi, so the bar lies along
        // X.
        glyph.m_171599_("glyph_rot7", CubeListBuilder.m_171558_().m_171514_(101, 22)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(0.0f, -18.0f, 0.0f, 0.0f, 0.0f, 3.141593f));
        glyph.m_171599_("glyph_rot8", CubeListBuilder.m_171558_().m_171514_(111, 22)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(4.00538f, -17.5487f, 0.0f, 0.0f, 0.0f, 3.365992f));
        glyph.m_171599_("glyph_rot9", CubeListBuilder.m_171558_().m_171514_(81, 23)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(7.80991f, -16.21744f, 0.0f, 0.0f, 0.0f, 3.590392f));
        glyph.m_171599_("glyph_rot10", CubeListBuilder.m_171558_().m_171514_(91, 14)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(11.22282f, -14.07297f, 0.0f, 0.0f, 0.0f, 3.814791f));
        glyph.m_171599_("glyph_rot11", CubeListBuilder.m_171558_().m_171514_(54, 15)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(14.07297f, -11.22282f, 0.0f, 0.0f, 0.0f, 4.039191f));
        glyph.m_171599_("glyph_rot12", CubeListBuilder.m_171558_().m_171514_(64, 15)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(16.21744f, -7.80991f, 0.0f, 0.0f, 0.0f, 4.26359f));
        glyph.m_171599_("glyph_rot13", CubeListBuilder.m_171558_().m_171514_(41, 16)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(17.5487f, -4.00538f, 0.0f, 0.0f, 0.0f, 4.48799f));
        // Halfway round, at (18, 0), the roll is 3pi/2, so the bar lies along Y again.
        glyph.m_171599_("glyph_rot14", CubeListBuilder.m_171558_().m_171514_(101, 16)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(18.0f, 0.0f, 0.0f, 0.0f, 0.0f, 4.712389f));
        glyph.m_171599_("glyph_rot15", CubeListBuilder.m_171558_().m_171514_(111, 16)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(17.5487f, 4.00538f, 0.0f, 0.0f, 0.0f, 4.936788f));
        glyph.m_171599_("glyph_rot16", CubeListBuilder.m_171558_().m_171514_(81, 17)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(16.21744f, 7.80991f, 0.0f, 0.0f, 0.0f, 5.161188f));
        glyph.m_171599_("glyph_rot17", CubeListBuilder.m_171558_().m_171514_(91, 17)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(14.07297f, 11.22282f, 0.0f, 0.0f, 0.0f, 5.385587f));
        glyph.m_171599_("glyph_rot18", CubeListBuilder.m_171558_().m_171514_(51, 18)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(11.22282f, 14.07297f, 0.0f, 0.0f, 0.0f, 5.609987f));
        glyph.m_171599_("glyph_rot19", CubeListBuilder.m_171558_().m_171514_(61, 18)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(7.80991f, 16.21744f, 0.0f, 0.0f, 0.0f, 5.834386f));
        glyph.m_171599_("glyph_rot20", CubeListBuilder.m_171558_().m_171514_(71, 19)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(4.00538f, 17.5487f, 0.0f, 0.0f, 0.0f, 6.058786f));
        // At (0, 18) the roll equals 2pi, which points the bar the same way as a roll of 0.
        glyph.m_171599_("glyph_rot21", CubeListBuilder.m_171558_().m_171514_(101, 19)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(0.0f, 18.0f, 0.0f, 0.0f, 0.0f, 6.283185f));
        // Rolls keep growing past 2pi instead of wrapping. 6.507585 gives the same orientation as
        // 6.507585 - 2pi = 0.2244, so every bar still meets the tangent.
        glyph.m_171599_("glyph_rot22", CubeListBuilder.m_171558_().m_171514_(111, 19)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(-4.00538f, 17.5487f, 0.0f, 0.0f, 0.0f, 6.507585f));
        glyph.m_171599_("glyph_rot23", CubeListBuilder.m_171558_().m_171514_(81, 20)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(-7.80991f, 16.21744f, 0.0f, 0.0f, 0.0f, 6.731984f));
        glyph.m_171599_("glyph_rot24", CubeListBuilder.m_171558_().m_171514_(91, 20)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(-11.22282f, 14.07297f, 0.0f, 0.0f, 0.0f, 6.956384f));
        glyph.m_171599_("glyph_rot25", CubeListBuilder.m_171558_().m_171514_(0, 21)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(-14.07297f, 11.22282f, 0.0f, 0.0f, 0.0f, 7.180783f));
        glyph.m_171599_("glyph_rot26", CubeListBuilder.m_171558_().m_171514_(10, 21)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(-16.21744f, 7.80991f, 0.0f, 0.0f, 0.0f, 7.405183f));
        glyph.m_171599_("glyph_rot27", CubeListBuilder.m_171558_().m_171514_(20, 21)
                .m_171481_(-1.73321f, -0.55f, -0.6f, 3.46642f, 1.1f, 1.2f),
                PartPose.m_171423_(-17.5487f, 4.00538f, 0.0f, 0.0f, 0.0f, 7.629582f));
        // three-piece marks inside the circle at x = -16, x = 16 and y = 16
        glyph.m_171599_("glyph_rot28", CubeListBuilder.m_171558_().m_171514_(15, 24)
                .m_171481_(-0.35f, -0.8f, -0.65f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171423_(-16.0f, -1.5f, -0.5f, 0.0f, 0.0f, -1.570796f));
        // The middle, longer bar of the x = -16 mark.
        glyph.m_171599_("glyph_rot29", CubeListBuilder.m_171558_().m_171514_(123, 0)
                .m_171481_(-0.35f, -1.4f, -0.65f, 0.7f, 2.8f, 1.3f),
                PartPose.m_171423_(-16.0f, 0.0f, -0.5f, 0.0f, 0.0f, -1.570796f));
        glyph.m_171599_("glyph_rot30", CubeListBuilder.m_171558_().m_171514_(19, 24)
                .m_171481_(-0.35f, -0.8f, -0.65f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171423_(-16.0f, 1.5f, -0.5f, 0.0f, 0.0f, -1.570796f));
        // The x = 16 mark uses a roll of +pi/2 instead. Its bars run radially as well, with the
        // 1.5 and -1.5 offsets listed in reverse order.
        glyph.m_171599_("glyph_rot34", CubeListBuilder.m_171558_().m_171514_(31, 24)
                .m_171481_(-0.35f, -0.8f, -0.65f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171423_(16.0f, 1.5f, -0.5f, 0.0f, 0.0f, 1.570796f));
        glyph.m_171599_("glyph_rot35", CubeListBuilder.m_171558_().m_171514_(123, 10)
                .m_171481_(-0.35f, -1.4f, -0.65f, 0.7f, 2.8f, 1.3f),
                PartPose.m_171423_(16.0f, 0.0f, -0.5f, 0.0f, 0.0f, 1.570796f));
        glyph.m_171599_("glyph_rot36", CubeListBuilder.m_171558_().m_171514_(35, 24)
                .m_171481_(-0.35f, -0.8f, -0.65f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171423_(16.0f, -1.5f, -0.5f, 0.0f, 0.0f, 1.570796f));
        // The y = 16 mark uses a roll of pi, so its bars keep running along Y, like the bone's own
        // unrolled mark at y = -16.
        glyph.m_171599_("glyph_rot37", CubeListBuilder.m_171558_().m_171514_(50, 24)
                .m_171481_(-0.35f, -0.8f, -0.65f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171423_(-1.5f, 16.0f, -0.5f, 0.0f, 0.0f, 3.141593f));
        glyph.m_171599_("glyph_rot38", CubeListBuilder.m_171558_().m_171514_(77, 14)
                .m_171481_(-0.35f, -1.4f, -0.65f, 0.7f, 2.8f, 1.3f),
                PartPose.m_171423_(0.0f, 16.0f, -0.5f, 0.0f, 0.0f, 3.141593f));
        glyph.m_171599_("glyph_rot39", CubeListBuilder.m_171558_().m_171514_(54, 24)
                .m_171481_(-0.35f, -0.8f, -0.65f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171423_(1.5f, 16.0f, -0.5f, 0.0f, 0.0f, 3.141593f));

        // Returned to createBodyLayer, which does not use it.
        return glyph;
    }

    // ----- bone: impact_ring / mote -----------------------------------------

    private static PartDefinition boneImpactRing(final PartDefinition parent) {
        // The bone's own cuboids span x = -7.35 to -6.65 and y = -1.1 to 0.2 (centre -0.45). Their
        // z centres are 1.5, 0 and -1.5. This is the fourth mark, at x = -7, laid without a yaw,
        // and it matches the y of -0.45 used by impact_ring_rot23 to impact_ring_rot31.
        PartDefinition ring = parent.m_171599_("impact_ring",
                CubeListBuilder.m_171558_()
                        .m_171514_(123, 15).m_171481_(-7.35f, -1.1f, 0.7f, 0.7f, 1.3f, 1.6f)
                        .m_171514_(77, 9).m_171481_(-7.35f, -1.1f, -1.4f, 0.7f, 1.3f, 2.8f)
                        .m_171514_(121, 18).m_171481_(-7.35f, -1.1f, -2.3f, 0.7f, 1.3f, 1.6f),
                PartPose.m_171419_(0.0f, 0.0f, 0.0f));

        // 20 segments around a circle of radius 9 in the XZ plane
        ring.m_171599_("impact_ring_rot0", CubeListBuilder.m_171558_().m_171514_(61, 24)
                .m_171481_(-1.21081f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(-9.0f, 0.0f, 0.0f, 0.0f, 1.570796f, 0.0f));
        // Bars are 2pi/20 = 0.314159 rad apart. Bar 1 is at (-9 cos 0.31416, 0, 9 sin 0.31416) =
        // (-8.55951, 0, 2.78115), with yaw pi/2 + 0.314159 = 1.884956, so the ring advances from
        // -X towards +Z.
        ring.m_171599_("impact_ring_rot1", CubeListBuilder.m_171558_().m_171514_(0, 27)
                .m_171481_(-1.21081f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(-8.55951f, 0.0f, 2.78115f, 0.0f, 1.884956f, 0.0f));
        ring.m_171599_("impact_ring_rot2", CubeListBuilder.m_171558_().m_171514_(7, 27)
                .m_171481_(-1.21081f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(-7.28115f, 0.0f, 5.29007f, 0.0f, 2.199115f, 0.0f));
        // The start of -1.21080 rather than -1.21081 comes from rounding half of 2.42161
        // (1.210805). This bar therefore runs from -1.21080 to 1.21081, 0.00001 off centre.
        ring.m_171599_("impact_ring_rot3", CubeListBuilder.m_171558_().m_171514_(14, 27)
                .m_171481_(-1.21080f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(-5.29007f, 0.0f, 7.28115f, 0.0f, 2.513274f, 0.0f));
        ring.m_171599_("impact_ring_rot4", CubeListBuilder.m_171558_().m_171514_(21, 27)
                .m_171481_(-1.21081f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(-2.78115f, 0.0f, 8.55951f, 0.0f, 2.827433f, 0.0f));
        // A quarter of the way round, at (0, 0, 9), the yaw is pi, so the bar runs along X.
        ring.m_171599_("impact_ring_rot5", CubeListBuilder.m_171558_().m_171514_(28, 27)
                .m_171481_(-1.21081f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(0.0f, 0.0f, 9.0f, 0.0f, 3.141593f, 0.0f));
        ring.m_171599_("impact_ring_rot6", CubeListBuilder.m_171558_().m_171514_(35, 27)
                .m_171481_(-1.21080f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(2.78115f, 0.0f, 8.55951f, 0.0f, 3.455752f, 0.0f));
        ring.m_171599_("impact_ring_rot7", CubeListBuilder.m_171558_().m_171514_(42, 27)
                .m_171481_(-1.21081f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(5.29007f, 0.0f, 7.28115f, 0.0f, 3.769911f, 0.0f));
        ring.m_171599_("impact_ring_rot8", CubeListBuilder.m_171558_().m_171514_(49, 27)
                .m_171481_(-1.21080f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(7.28115f, 0.0f, 5.29007f, 0.0f, 4.08407f, 0.0f));
        ring.m_171599_("impact_ring_rot9", CubeListBuilder.m_171558_().m_171514_(68, 27)
                .m_171481_(-1.21081f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(8.55951f, 0.0f, 2.78115f, 0.0f, 4.39823f, 0.0f));
        ring.m_171599_("impact_ring_rot10", CubeListBuilder.m_171558_().m_171514_(121, 24)
                .m_171481_(-1.21081f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(9.0f, 0.0f, 0.0f, 0.0f, 4.712389f, 0.0f));
        ring.m_171599_("impact_ring_rot11", CubeListBuilder.m_171558_().m_171514_(39, 25)
                .m_171481_(-1.21081f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(8.55951f, 0.0f, -2.78115f, 0.0f, 5.026548f, 0.0f));
        ring.m_171599_("impact_ring_rot12", CubeListBuilder.m_171558_().m_171514_(68, 25)
                .m_171481_(-1.21080f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(7.28115f, 0.0f, -5.29007f, 0.0f, 5.340708f, 0.0f));
        ring.m_171599_("impact_ring_rot13", CubeListBuilder.m_171558_().m_171514_(101, 25)
                .m_171481_(-1.21081f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(5.29007f, 0.0f, -7.28115f, 0.0f, 5.654867f, 0.0f));
        ring.m_171599_("impact_ring_rot14", CubeListBuilder.m_171558_().m_171514_(108, 25)
                .m_171481_(-1.21080f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(2.78115f, 0.0f, -8.55951f, 0.0f, 5.969026f, 0.0f));
        // At (0, 0, -9) the yaw equals 2pi, the same as no yaw.
        ring.m_171599_("impact_ring_rot15", CubeListBuilder.m_171558_().m_171514_(61, 26)
                .m_171481_(-1.21081f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(0.0f, 0.0f, -9.0f, 0.0f, 6.283185f, 0.0f));
        // Yaws keep growing past 2pi, up to 7.539822 for the last bar, which equals 7.539822 - 2pi
        // = 1.256637, still tangent at (-8.55951, 0, -2.78115).
        ring.m_171599_("impact_ring_rot16", CubeListBuilder.m_171558_().m_171514_(75, 26)
                .m_171481_(-1.21081f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(-2.78115f, 0.0f, -8.55951f, 0.0f, 6.597345f, 0.0f));
        ring.m_171599_("impact_ring_rot17", CubeListBuilder.m_171558_().m_171514_(82, 26)
                .m_171481_(-1.21080f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(-5.29007f, 0.0f, -7.28115f, 0.0f, 6.911504f, 0.0f));
        ring.m_171599_("impact_ring_rot18", CubeListBuilder.m_171558_().m_171514_(89, 26)
                .m_171481_(-1.21081f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(-7.28115f, 0.0f, -5.29007f, 0.0f, 7.225663f, 0.0f));
        ring.m_171599_("impact_ring_rot19", CubeListBuilder.m_171558_().m_171514_(115, 26)
                .m_171481_(-1.21081f, -0.5f, -0.5f, 2.42161f, 1.0f, 1.0f),
                PartPose.m_171423_(-8.55951f, 0.0f, -2.78115f, 0.0f, 7.539822f, 0.0f));
        // three-piece marks inside the ring at z = 7, x = 7 and z = -7
        ring.m_171599_("impact_ring_rot23", CubeListBuilder.m_171558_().m_171514_(121, 21)
                .m_171481_(-0.35f, -0.65f, -0.8f, 0.7f, 1.3f, 1.6f),
                PartPose.m_171423_(1.5f, -0.45f, 7.0f, 0.0f, 1.570796f, 0.0f));
        // Middle piece of the z = 7 mark. Yaw pi/2 turns its 2.8 length from Z onto X, the
        // direction in which the three pieces are spaced.
        ring.m_171599_("impact_ring_rot24", CubeListBuilder.m_171558_().m_171514_(84, 9)
                .m_171481_(-0.35f, -0.65f, -1.4f, 0.7f, 1.3f, 2.8f),
                PartPose.m_171423_(0.0f, -0.45f, 7.0f, 0.0f, 1.570796f, 0.0f));
        ring.m_171599_("impact_ring_rot25", CubeListBuilder.m_171558_().m_171514_(91, 23)
                .m_171481_(-0.35f, -0.65f, -0.8f, 0.7f, 1.3f, 1.6f),
                PartPose.m_171423_(-1.5f, -0.45f, 7.0f, 0.0f, 1.570796f, 0.0f));
        // The x = 7 mark uses yaw pi. Its pieces keep their length along Z and are spaced along Z,
        // like the bone's own mark at x = -7.
        ring.m_171599_("impact_ring_rot26", CubeListBuilder.m_171558_().m_171514_(96, 23)
                .m_171481_(-0.35f, -0.65f, -0.8f, 0.7f, 1.3f, 1.6f),
                PartPose.m_171423_(7.0f, -0.45f, -1.5f, 0.0f, 3.141593f, 0.0f));
        ring.m_171599_("impact_ring_rot27", CubeListBuilder.m_171558_().m_171514_(91, 9)
                .m_171481_(-0.35f, -0.65f, -1.4f, 0.7f, 1.3f, 2.8f),
                PartPose.m_171423_(7.0f, -0.45f, 0.0f, 0.0f, 3.141593f, 0.0f));
        ring.m_171599_("impact_ring_rot28", CubeListBuilder.m_171558_().m_171514_(0, 24)
                .m_171481_(-0.35f, -0.65f, -0.8f, 0.7f, 1.3f, 1.6f),
                PartPose.m_171423_(7.0f, -0.45f, 1.5f, 0.0f, 3.141593f, 0.0f));
        // The z = -7 mark uses yaw 3pi/2. Its pieces are mirrored from the z = 7 mark, with the
        // 1.5 and -1.5 offsets swapped.
        ring.m_171599_("impact_ring_rot29", CubeListBuilder.m_171558_().m_171514_(5, 24)
                .m_171481_(-0.35f, -0.65f, -0.8f, 0.7f, 1.3f, 1.6f),
                PartPose.m_171423_(-1.5f, -0.45f, -7.0f, 0.0f, 4.712389f, 0.0f));
        ring.m_171599_("impact_ring_rot30", CubeListBuilder.m_171558_().m_171514_(98, 9)
                .m_171481_(-0.35f, -0.65f, -1.4f, 0.7f, 1.3f, 2.8f),
                PartPose.m_171423_(0.0f, -0.45f, -7.0f, 0.0f, 4.712389f, 0.0f));
        ring.m_171599_("impact_ring_rot31", CubeListBuilder.m_171558_().m_171514_(10, 24)
                .m_171481_(-0.35f, -0.65f, -0.8f, 0.7f, 1.3f, 1.6f),
                PartPose.m_171423_(1.5f, -0.45f, -7.0f, 0.0f, 4.712389f, 0.0f));

        // Returned to createBodyLayer, which does not use it.
        return ring;
    }

    /**
     * The mote bone has no cuboids of its own, only the child below. This leaves its own pose at
     * the origin free to be moved, while the child keeps the fixed tilt.
     */
    private static PartDefinition boneMote(final PartDefinition parent) {
        PartDefinition mote = parent.m_171599_("mote", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0f, 0.0f, 0.0f));
        // A small bar, 0.7 by 1.8 by 0.7, centred on the bone and rolled 0.610865 rad (35 degrees)
        // about Z.
        mote.m_171599_("mote_rot0", CubeListBuilder.m_171558_().m_171514_(58, 24)
                .m_171481_(-0.35f, -0.9f, -0.35f, 0.7f, 1.8f, 0.7f),
                PartPose.m_171423_(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.610865f));
        return mote;
    }

    // ----- accessors & animation ---------------------------------------------

    @Override
    @NotNull
    public ModelPart m_142109_() {
        // Hands out the bone named root, not the baked tree above it. Code that works from this
        // part sees spear, glyph, impact_ring and mote as its direct children.
        return root;
    }

    /** Named-bone access below the root bone. */
    public ModelPart part(final String bone) {
        // The name is looked up on the root bone, the same way the constructor found root on the
        // baked part. Only spear, glyph, impact_ring and mote are reachable in one step. Bones
        // such as spear_rot1 need a further lookup on the part returned here.
        return root.m_171324_(bone);
    }

    /** Poses the model from {@code ageInTicks}, converted to seconds. */
    public void m_6973_(@NotNull final Entity entity, final float limbSwing, final float limbSwingAmount,
                        final float ageInTicks, final float netHeadYaw, final float headPitch) {
        // Only ageInTicks is used. Limb swing, head yaw and head pitch do not affect the pose.
        // Example: ageInTicks 45 gives 45 / 20 = 2.25 seconds.
        final float seconds = ageInTicks / 20.0F; // ticks → seconds
        // Goes through the same public entry point that callers can use with a time in seconds
        // directly.
        setupAnim(seconds);
    }

    /** Poses the bones from the keyframes; resets all parts first. */
    public void setupAnim(final float seconds) {
        // Every part is put back to its starting pose before the keyframes are applied. Each frame
        // then begins from the baked poses rather than from whatever the previous call left
        // behind.
        this.root.m_171331_().forEach(ModelPart::m_233569_);
        // The time is passed in whole milliseconds, truncated by the cast. 2.25 s becomes 2250,
        // and 1.0004 s becomes 1000. The 1.0F and the shared scratch vector go along with it.
        KeyframeAnimations.m_232319_(this, JadeLanceAnimations.CAST_JADE_LANCES,
                (long) (seconds * 1000.0F), 1.0F, ANIMATION_SCRATCH);
    }

    /**
     * Draws the model by handing everything to the root bone.
     */
    @Override
    public void m_7695_(@NotNull final PoseStack poseStack, @NotNull final VertexConsumer consumer,
                        final int packedLight, final int packedOverlay,
                        final float red, final float green, final float blue, final float alpha) {
        // The pose stack, light, overlay and colour values are passed through unchanged, so
        // tinting or fading is entirely up to the caller.
        this.root.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
