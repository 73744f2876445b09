/*
 * Builds and animates a client-side effect mesh whose clip is
 * TidalBurstEffectAnimations.CAST_TIDAL_BURST. createBodyLayer assembles six bones under one root
 * bone on a 128 by 64 texture grid, and the constructor keeps that root bone from the baked
 * result. On each call to m_6973_ the entity age in ticks becomes seconds, setupAnim resets every
 * part and samples the keyframe clip at that time in milliseconds, and m_7695_ then draws the tree
 * from root. The geometry is two upright rings of tangent segments with marks at four compass
 * points, a six-prism core, a tapering twisted projectile with eight fins, a flat ring and a
 * single small cube. Each helper returns the PartDefinition it adds so children can hang from it.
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
 * Combat vfx model for {@code CAST_TIDAL_BURST}.
 */
public final class TidalBurstEffectModel extends HierarchicalModel<Entity> {
    /**
     * Names this model's layer by the mod namespace, the path tidal_burst_effect and the layer
     * name "main"; a part given to the constructor has to come from createBodyLayer's definition,
     * because the constructor looks for its "root" child.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "tidal_burst_effect"), "main");
    /**
     * Every texture offset in the helpers falls inside the 128 by 64 grid passed to
     * LayerDefinition, so the image layout has to follow that grid.
     */
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/entity/tidal_burst_effect.png");
    /**
     * Shares the cube texture offsets with TEXTURE, so its pixels have to line up with the same
     * 128 by 64 layout.
     */
    public static final ResourceLocation EMISSIVE_TEXTURE = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/entity/tidal_burst_effect_emissive.png");

    /**
     * 68 ticks at 20 ticks per second, which is 3.4 seconds, in the same seconds unit that
     * setupAnim takes; 3.4 s becomes 3400 ms in the keyframe call.
     */
    public static final float CLIP_SECONDS = 68f / 20f;
    /** Root scale for the beast profile and for the player profile. */
    public static final float BEAST_PROFILE_SCALE = 1.000000f;

    /**
     * About 0.69 of the beast scale; applied at the root, it shrinks the 18-unit impact ring
     * radius to about 12.46 and the 12-unit outer charge ring to about 8.31.
     */
    public static final float PLAYER_PROFILE_SCALE = 0.692300f;

    /**
     * One vector reused by every keyframe evaluation instead of a new one per call; being static
     * it is shared by all instances, so setupAnim calls on different instances must not run at the
     * same time on different threads.
     */
    private static final Vector3f ANIMATION_SCRATCH = new Vector3f();

    /**
     * The "root" bone, not the baked mesh root; rendering and name lookups start here, and it
     * carries the 24-unit y offset set in boneRoot.
     */
    private final ModelPart root;

    /**
     * Takes the part baked from createBodyLayer and keeps its "root" child, one level down, so any
     * tree without a child of that name cannot be used here.
     */
    public TidalBurstEffectModel(ModelPart bakedRoot) {
        this.root = bakedRoot.m_171324_("root");
    }

    /**
     * Texture is {@code 128x64}.
     */
    public static LayerDefinition createBodyLayer() {
        // boneRoot must run before the other helpers, because each of them attaches to the part it
        // returns.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();

        // The six bones added next (charge_outer, charge_inner, charge_core, projectile,
        // impact_ring, mote) are siblings under root, and each has zero offset and rotation, so
        // all of them start at the root pivot.
        PartDefinition partRoot = boneRoot(parts);
        boneChargeOuter(partRoot);
        boneChargeInner(partRoot);
        boneChargeCore(partRoot);
        boneProjectile(partRoot);
        boneImpactRing(partRoot);
        boneMote(partRoot);

        // The 128 and 64 are the texture dimensions that every texture offset in the helpers is
        // measured against.
        return LayerDefinition.m_171565_(mesh, 128, 64);
    }

    /**
     * Holds no cubes; it only moves everything by 24 units on y and acts as parent of the six
     * bones, so with their zero offsets the whole effect pivots about this point.
     */
    private static PartDefinition boneRoot(PartDefinition parent) {
        return parent.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0f, 24.0f, 0.0f));
    }

    /**
     * Upright ring in the x-y plane at radius 12 with 24 tangent segments, rot0 to rot23, spaced
     * 15 degrees (0.261799 rad). Segment k sits at 12 times (-cos(k*15deg), -sin(k*15deg)) with z
     * rotation pi/2 plus k*15deg, so its 2.69406-long local x axis follows the circle. For example
     * rot2 at 30 degrees gives (-10.3923, -6.0) and 2.094395 rad. Neighbours are about 3.13 apart
     * along the chord, which leaves small gaps.
     */
    private static PartDefinition boneChargeOuter(PartDefinition parent) {
        // These three cubes form the top mark at radius 10: a 2.8-tall centre tick between two
        // 1.6-tall ticks centred 1.5 to either side in x, all 0.7 wide. They span z -1.15 to 0.15,
        // so they centre on z -0.5 like the other marks.
        PartDefinition part = parent.m_171599_("charge_outer",
                CubeListBuilder.m_171558_()
                        .m_171514_(116, 53).m_171481_(1.15f, -10.8f, -1.15f, 0.7f, 1.6f, 1.3f)
                        .m_171514_(64, 33).m_171481_(-0.35f, -11.4f, -1.15f, 0.7f, 2.8f, 1.3f)
                        .m_171514_(120, 53).m_171481_(-1.85f, -10.8f, -1.15f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171419_(0.0f, 0.0f, 0.0f));

        part.m_171599_("charge_outer_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(54, 47).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(-12.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.570796f));

        part.m_171599_("charge_outer_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 50).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(-11.59111f, -3.10583f, 0.0f, 0.0f, 0.0f, 1.832596f));

        part.m_171599_("charge_outer_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(94, 50).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(-10.3923f, -6.0f, 0.0f, 0.0f, 0.0f, 2.094395f));

        part.m_171599_("charge_outer_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(102, 50).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(-8.48528f, -8.48528f, 0.0f, 0.0f, 0.0f, 2.356194f));

        part.m_171599_("charge_outer_rot4",
                CubeListBuilder.m_171558_()
                        .m_171514_(110, 50).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(-6.0f, -10.3923f, 0.0f, 0.0f, 0.0f, 2.617994f));

        part.m_171599_("charge_outer_rot5",
                CubeListBuilder.m_171558_()
                        .m_171514_(118, 50).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(-3.10583f, -11.59111f, 0.0f, 0.0f, 0.0f, 2.879793f));

        // rot6 at (0, -12) with pi is the top of the ring, where the segment lies flat along x.
        part.m_171599_("charge_outer_rot6",
                CubeListBuilder.m_171558_()
                        .m_171514_(24, 51).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(0.0f, -12.0f, 0.0f, 0.0f, 0.0f, 3.141593f));

        part.m_171599_("charge_outer_rot7",
                CubeListBuilder.m_171558_()
                        .m_171514_(56, 51).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(3.10583f, -11.59111f, 0.0f, 0.0f, 0.0f, 3.403392f));

        part.m_171599_("charge_outer_rot8",
                CubeListBuilder.m_171558_()
                        .m_171514_(16, 52).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(6.0f, -10.3923f, 0.0f, 0.0f, 0.0f, 3.665191f));

        part.m_171599_("charge_outer_rot9",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 52).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(8.48528f, -8.48528f, 0.0f, 0.0f, 0.0f, 3.926991f));

        part.m_171599_("charge_outer_rot10",
                CubeListBuilder.m_171558_()
                        .m_171514_(96, 47).m_171481_(-1.34702f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(10.3923f, -6.0f, 0.0f, 0.0f, 0.0f, 4.18879f));

        part.m_171599_("charge_outer_rot11",
                CubeListBuilder.m_171558_()
                        .m_171514_(104, 47).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(11.59111f, -3.10583f, 0.0f, 0.0f, 0.0f, 4.45059f));

        part.m_171599_("charge_outer_rot12",
                CubeListBuilder.m_171558_()
                        .m_171514_(112, 47).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(12.0f, 0.0f, 0.0f, 0.0f, 0.0f, 4.712389f));

        part.m_171599_("charge_outer_rot13",
                CubeListBuilder.m_171558_()
                        .m_171514_(120, 47).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(11.59111f, 3.10583f, 0.0f, 0.0f, 0.0f, 4.974188f));

        part.m_171599_("charge_outer_rot14",
                CubeListBuilder.m_171558_()
                        .m_171514_(24, 48).m_171481_(-1.34702f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(10.3923f, 6.0f, 0.0f, 0.0f, 0.0f, 5.235988f));

        part.m_171599_("charge_outer_rot15",
                CubeListBuilder.m_171558_()
                        .m_171514_(62, 48).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(8.48528f, 8.48528f, 0.0f, 0.0f, 0.0f, 5.497787f));

        part.m_171599_("charge_outer_rot16",
                CubeListBuilder.m_171558_()
                        .m_171514_(16, 49).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(6.0f, 10.3923f, 0.0f, 0.0f, 0.0f, 5.759587f));

        part.m_171599_("charge_outer_rot17",
                CubeListBuilder.m_171558_()
                        .m_171514_(70, 49).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(3.10583f, 11.59111f, 0.0f, 0.0f, 0.0f, 6.021386f));

        // 6.283185 is a full turn, so rot18 at the bottom is oriented like an unrotated box.
        // Angles past 2*pi, up to 7.592182 on rot23, simply keep counting in 15-degree steps.
        part.m_171599_("charge_outer_rot18",
                CubeListBuilder.m_171558_()
                        .m_171514_(78, 49).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(0.0f, 12.0f, 0.0f, 0.0f, 0.0f, 6.283185f));

        part.m_171599_("charge_outer_rot19",
                CubeListBuilder.m_171558_()
                        .m_171514_(86, 49).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(-3.10583f, 11.59111f, 0.0f, 0.0f, 0.0f, 6.544985f));

        part.m_171599_("charge_outer_rot20",
                CubeListBuilder.m_171558_()
                        .m_171514_(8, 50).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(-6.0f, 10.3923f, 0.0f, 0.0f, 0.0f, 6.806784f));

        part.m_171599_("charge_outer_rot21",
                CubeListBuilder.m_171558_()
                        .m_171514_(32, 50).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(-8.48528f, 8.48528f, 0.0f, 0.0f, 0.0f, 7.068583f));

        part.m_171599_("charge_outer_rot22",
                CubeListBuilder.m_171558_()
                        .m_171514_(40, 50).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(-10.3923f, 6.0f, 0.0f, 0.0f, 0.0f, 7.330383f));

        part.m_171599_("charge_outer_rot23",
                CubeListBuilder.m_171558_()
                        .m_171514_(48, 50).m_171481_(-1.34703f, -0.675f, -0.575f, 2.69406f, 1.35f, 1.15f),
                PartPose.m_171423_(-11.59111f, 3.10583f, 0.0f, 0.0f, 0.0f, 7.592182f));

        // rot24 to rot26 repeat the top mark at the left (x -10), turned -pi/2 so the ticks point
        // along x and their 1.5 offsets run along y. rot30 to 32 do the same at the right with
        // +pi/2, and rot33 to 35 at the bottom with pi. Each tick is centred on z -0.5 by its pose
        // and a box from -0.65 to 0.65.
        part.m_171599_("charge_outer_rot24",
                CubeListBuilder.m_171558_()
                        .m_171514_(108, 53).m_171481_(-0.35f, -0.8f, -0.65f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171423_(-10.0f, -1.5f, -0.5f, 0.0f, 0.0f, -1.570796f));

        part.m_171599_("charge_outer_rot25",
                CubeListBuilder.m_171558_()
                        .m_171514_(60, 33).m_171481_(-0.35f, -1.4f, -0.65f, 0.7f, 2.8f, 1.3f),
                PartPose.m_171423_(-10.0f, 0.0f, -0.5f, 0.0f, 0.0f, -1.570796f));

        part.m_171599_("charge_outer_rot26",
                CubeListBuilder.m_171558_()
                        .m_171514_(112, 53).m_171481_(-0.35f, -0.8f, -0.65f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171423_(-10.0f, 1.5f, -0.5f, 0.0f, 0.0f, -1.570796f));

        part.m_171599_("charge_outer_rot30",
                CubeListBuilder.m_171558_()
                        .m_171514_(124, 53).m_171481_(-0.35f, -0.8f, -0.65f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171423_(10.0f, 1.5f, -0.5f, 0.0f, 0.0f, 1.570796f));

        part.m_171599_("charge_outer_rot31",
                CubeListBuilder.m_171558_()
                        .m_171514_(68, 33).m_171481_(-0.35f, -1.4f, -0.65f, 0.7f, 2.8f, 1.3f),
                PartPose.m_171423_(10.0f, 0.0f, -0.5f, 0.0f, 0.0f, 1.570796f));

        part.m_171599_("charge_outer_rot32",
                CubeListBuilder.m_171558_()
                        .m_171514_(24, 54).m_171481_(-0.35f, -0.8f, -0.65f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171423_(10.0f, -1.5f, -0.5f, 0.0f, 0.0f, 1.570796f));

        // The bottom mark uses a rotation of pi, so its ticks point along y again, with the 1.5
        // offsets set in x as in the top mark.
        part.m_171599_("charge_outer_rot33",
                CubeListBuilder.m_171558_()
                        .m_171514_(28, 54).m_171481_(-0.35f, -0.8f, -0.65f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171423_(-1.5f, 10.0f, -0.5f, 0.0f, 0.0f, 3.141593f));

        part.m_171599_("charge_outer_rot34",
                CubeListBuilder.m_171558_()
                        .m_171514_(72, 33).m_171481_(-0.35f, -1.4f, -0.65f, 0.7f, 2.8f, 1.3f),
                PartPose.m_171423_(0.0f, 10.0f, -0.5f, 0.0f, 0.0f, 3.141593f));

        part.m_171599_("charge_outer_rot35",
                CubeListBuilder.m_171558_()
                        .m_171514_(53, 54).m_171481_(-0.35f, -0.8f, -0.65f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171423_(1.5f, 10.0f, -0.5f, 0.0f, 0.0f, 3.141593f));
        return part;
    }

    /**
     * Same layout as boneChargeOuter at a smaller size: 20 tangent segments, rot0 to rot19, at
     * radius 9 spaced 18 degrees (0.314159 rad). Segment k sits at 9 times (-cos(k*18deg),
     * -sin(k*18deg)) with z rotation pi/2 plus k*18deg; for example rot1 lands at (-8.55951,
     * -2.78115) with 1.884956 rad. Segments are 2.42161 long, 0.9 thick and 1.4 deep, against 1.35
     * and 1.15 on the outer ring.
     */
    private static PartDefinition boneChargeInner(PartDefinition parent) {
        // Top mark at radius 7: the same three ticks as the outer bone's, with y centred on -7
        // instead of -10.
        PartDefinition part = parent.m_171599_("charge_inner",
                CubeListBuilder.m_171558_()
                        .m_171514_(45, 53).m_171481_(1.15f, -7.8f, -1.15f, 0.7f, 1.6f, 1.3f)
                        .m_171514_(113, 30).m_171481_(-0.35f, -8.4f, -1.15f, 0.7f, 2.8f, 1.3f)
                        .m_171514_(49, 53).m_171481_(-1.85f, -7.8f, -1.15f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171419_(0.0f, 0.0f, 0.0f));

        part.m_171599_("charge_inner_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(87, 43).m_171481_(-1.21081f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(-9.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.570796f));

        part.m_171599_("charge_inner_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 45).m_171481_(-1.21081f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(-8.55951f, -2.78115f, 0.0f, 0.0f, 0.0f, 1.884956f));

        part.m_171599_("charge_inner_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(16, 46).m_171481_(-1.21081f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(-7.28115f, -5.29007f, 0.0f, 0.0f, 0.0f, 2.199115f));

        part.m_171599_("charge_inner_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(72, 46).m_171481_(-1.2108f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(-5.29007f, -7.28115f, 0.0f, 0.0f, 0.0f, 2.513274f));

        part.m_171599_("charge_inner_rot4",
                CubeListBuilder.m_171558_()
                        .m_171514_(80, 46).m_171481_(-1.21081f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(-2.78115f, -8.55951f, 0.0f, 0.0f, 0.0f, 2.827433f));

        part.m_171599_("charge_inner_rot5",
                CubeListBuilder.m_171558_()
                        .m_171514_(88, 46).m_171481_(-1.21081f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(0.0f, -9.0f, 0.0f, 0.0f, 0.0f, 3.141593f));

        part.m_171599_("charge_inner_rot6",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 47).m_171481_(-1.2108f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(2.78115f, -8.55951f, 0.0f, 0.0f, 0.0f, 3.455752f));

        part.m_171599_("charge_inner_rot7",
                CubeListBuilder.m_171558_()
                        .m_171514_(8, 47).m_171481_(-1.21081f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(5.29007f, -7.28115f, 0.0f, 0.0f, 0.0f, 3.769911f));

        part.m_171599_("charge_inner_rot8",
                CubeListBuilder.m_171558_()
                        .m_171514_(38, 47).m_171481_(-1.2108f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(7.28115f, -5.29007f, 0.0f, 0.0f, 0.0f, 4.08407f));

        part.m_171599_("charge_inner_rot9",
                CubeListBuilder.m_171558_()
                        .m_171514_(46, 47).m_171481_(-1.21081f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(8.55951f, -2.78115f, 0.0f, 0.0f, 0.0f, 4.39823f));

        part.m_171599_("charge_inner_rot10",
                CubeListBuilder.m_171558_()
                        .m_171514_(95, 43).m_171481_(-1.21081f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(9.0f, 0.0f, 0.0f, 0.0f, 0.0f, 4.712389f));

        part.m_171599_("charge_inner_rot11",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 44).m_171481_(-1.21081f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(8.55951f, 2.78115f, 0.0f, 0.0f, 0.0f, 5.026548f));

        part.m_171599_("charge_inner_rot12",
                CubeListBuilder.m_171558_()
                        .m_171514_(8, 44).m_171481_(-1.2108f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(7.28115f, 5.29007f, 0.0f, 0.0f, 0.0f, 5.340708f));

        part.m_171599_("charge_inner_rot13",
                CubeListBuilder.m_171558_()
                        .m_171514_(40, 44).m_171481_(-1.21081f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(5.29007f, 7.28115f, 0.0f, 0.0f, 0.0f, 5.654867f));

        part.m_171599_("charge_inner_rot14",
                CubeListBuilder.m_171558_()
                        .m_171514_(48, 44).m_171481_(-1.2108f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(2.78115f, 8.55951f, 0.0f, 0.0f, 0.0f, 5.969026f));

        // rot15 at (0, 9) with a full turn of 6.283185 is the bottom of this ring; the angles
        // after it carry on past 2*pi in 18-degree steps.
        part.m_171599_("charge_inner_rot15",
                CubeListBuilder.m_171558_()
                        .m_171514_(56, 44).m_171481_(-1.21081f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(0.0f, 9.0f, 0.0f, 0.0f, 0.0f, 6.283185f));

        part.m_171599_("charge_inner_rot16",
                CubeListBuilder.m_171558_()
                        .m_171514_(103, 44).m_171481_(-1.21081f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(-2.78115f, 8.55951f, 0.0f, 0.0f, 0.0f, 6.597345f));

        part.m_171599_("charge_inner_rot17",
                CubeListBuilder.m_171558_()
                        .m_171514_(111, 44).m_171481_(-1.2108f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(-5.29007f, 7.28115f, 0.0f, 0.0f, 0.0f, 6.911504f));

        part.m_171599_("charge_inner_rot18",
                CubeListBuilder.m_171558_()
                        .m_171514_(119, 44).m_171481_(-1.21081f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(-7.28115f, 5.29007f, 0.0f, 0.0f, 0.0f, 7.225663f));

        part.m_171599_("charge_inner_rot19",
                CubeListBuilder.m_171558_()
                        .m_171514_(30, 45).m_171481_(-1.21081f, -0.45f, -0.7f, 2.42161f, 0.9f, 1.4f),
                PartPose.m_171423_(-8.55951f, 2.78115f, 0.0f, 0.0f, 0.0f, 7.539822f));

        // rot20 to 22 are the left mark at x -7, rot26 to 28 the right and rot29 to 31 the bottom.
        // They are posed exactly like the outer ring's marks, but 3 units closer in.
        part.m_171599_("charge_inner_rot20",
                CubeListBuilder.m_171558_()
                        .m_171514_(37, 53).m_171481_(-0.35f, -0.8f, -0.65f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171423_(-7.0f, -1.5f, -0.5f, 0.0f, 0.0f, -1.570796f));

        part.m_171599_("charge_inner_rot21",
                CubeListBuilder.m_171558_()
                        .m_171514_(88, 28).m_171481_(-0.35f, -1.4f, -0.65f, 0.7f, 2.8f, 1.3f),
                PartPose.m_171423_(-7.0f, 0.0f, -0.5f, 0.0f, 0.0f, -1.570796f));

        part.m_171599_("charge_inner_rot22",
                CubeListBuilder.m_171558_()
                        .m_171514_(41, 53).m_171481_(-0.35f, -0.8f, -0.65f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171423_(-7.0f, 1.5f, -0.5f, 0.0f, 0.0f, -1.570796f));

        part.m_171599_("charge_inner_rot26",
                CubeListBuilder.m_171558_()
                        .m_171514_(92, 53).m_171481_(-0.35f, -0.8f, -0.65f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171423_(7.0f, 1.5f, -0.5f, 0.0f, 0.0f, 1.570796f));

        part.m_171599_("charge_inner_rot27",
                CubeListBuilder.m_171558_()
                        .m_171514_(117, 30).m_171481_(-0.35f, -1.4f, -0.65f, 0.7f, 2.8f, 1.3f),
                PartPose.m_171423_(7.0f, 0.0f, -0.5f, 0.0f, 0.0f, 1.570796f));

        part.m_171599_("charge_inner_rot28",
                CubeListBuilder.m_171558_()
                        .m_171514_(96, 53).m_171481_(-0.35f, -0.8f, -0.65f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171423_(7.0f, -1.5f, -0.5f, 0.0f, 0.0f, 1.570796f));

        part.m_171599_("charge_inner_rot29",
                CubeListBuilder.m_171558_()
                        .m_171514_(100, 53).m_171481_(-0.35f, -0.8f, -0.65f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171423_(-1.5f, 7.0f, -0.5f, 0.0f, 0.0f, 3.141593f));

        part.m_171599_("charge_inner_rot30",
                CubeListBuilder.m_171558_()
                        .m_171514_(121, 30).m_171481_(-0.35f, -1.4f, -0.65f, 0.7f, 2.8f, 1.3f),
                PartPose.m_171423_(0.0f, 7.0f, -0.5f, 0.0f, 0.0f, 3.141593f));

        part.m_171599_("charge_inner_rot31",
                CubeListBuilder.m_171558_()
                        .m_171514_(104, 53).m_171481_(-0.35f, -0.8f, -0.65f, 0.7f, 1.6f, 1.3f),
                PartPose.m_171423_(1.5f, 7.0f, -0.5f, 0.0f, 0.0f, 3.141593f));
        return part;
    }

    /**
     * Six identical 2.1 by 7 by 2.1 prisms centred on the bone pivot, so each reaches 3.5 out both
     * ways along its own axis.
     */
    private static PartDefinition boneChargeCore(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("charge_core",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0f, 0.0f, 0.0f));

        // Every prism is tilted 0.610865 rad (35 degrees) about x, which is applied before the yaw.
        part.m_171599_("charge_core_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(119, 0).m_171481_(-1.05f, -3.5f, -1.05f, 2.1f, 7.0f, 2.1f),
                PartPose.m_171423_(0.0f, 0.0f, 0.0f, 0.610865f, 0.0f, 0.0f));

        // Yaw steps by -60 degrees (-1.047198 rad) per prism, from rot0 at 0 to rot5 at -300
        // degrees (-5.235988), so the tilted prisms spread evenly around the vertical axis. Each
        // one crosses the pivot, so its two ends point opposite ways, and together the six form a
        // double cone with a 35-degree half angle.
        part.m_171599_("charge_core_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(119, 10).m_171481_(-1.05f, -3.5f, -1.05f, 2.1f, 7.0f, 2.1f),
                PartPose.m_171423_(0.0f, 0.0f, 0.0f, 0.610865f, -1.047198f, 0.0f));

        part.m_171599_("charge_core_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(116, 20).m_171481_(-1.05f, -3.5f, -1.05f, 2.1f, 7.0f, 2.1f),
                PartPose.m_171423_(0.0f, 0.0f, 0.0f, 0.610865f, -2.094395f, 0.0f));

        part.m_171599_("charge_core_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 28).m_171481_(-1.05f, -3.5f, -1.05f, 2.1f, 7.0f, 2.1f),
                PartPose.m_171423_(0.0f, 0.0f, 0.0f, 0.610865f, -3.141593f, 0.0f));

        part.m_171599_("charge_core_rot4",
                CubeListBuilder.m_171558_()
                        .m_171514_(9, 28).m_171481_(-1.05f, -3.5f, -1.05f, 2.1f, 7.0f, 2.1f),
                PartPose.m_171423_(0.0f, 0.0f, 0.0f, 0.610865f, -4.18879f, 0.0f));

        part.m_171599_("charge_core_rot5",
                CubeListBuilder.m_171558_()
                        .m_171514_(18, 28).m_171481_(-1.05f, -3.5f, -1.05f, 2.1f, 7.0f, 2.1f),
                PartPose.m_171423_(0.0f, 0.0f, 0.0f, 0.610865f, -5.235988f, 0.0f));
        return part;
    }

    /**
     * A tapered, twisted stack running toward -z, followed by a ring of fins. The bone's own plate
     * is 9 by 9 and 4.2 deep, centred on the pivot.
     */
    private static PartDefinition boneProjectile(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("projectile",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-4.5f, -4.5f, -2.1f, 9.0f, 9.0f, 4.2f),
                PartPose.m_171419_(0.0f, 0.0f, 0.0f));

        // rot1 to rot4 each shrink the square by 1.5 (7.5, 6, 4.5, 3), step back 3 units in z (-3
        // to -12) and turn another 18 degrees (0.314159 rad) about z, so rot4 ends at 1.256637
        // rad, a 72-degree twist. All plates are 4.2 deep, so at 3-unit spacing neighbouring
        // plates overlap by 1.2, for example z -2.1 to -0.9 between the bone plate and rot1.
        part.m_171599_("projectile_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(92, 14).m_171481_(-3.75f, -3.75f, -2.1f, 7.5f, 7.5f, 4.2f),
                PartPose.m_171423_(0.0f, 0.0f, -3.0f, 0.0f, 0.0f, 0.314159f));

        part.m_171599_("projectile_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(92, 26).m_171481_(-3.0f, -3.0f, -2.1f, 6.0f, 6.0f, 4.2f),
                PartPose.m_171423_(0.0f, 0.0f, -6.0f, 0.0f, 0.0f, 0.628319f));

        part.m_171599_("projectile_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(27, 28).m_171481_(-2.25f, -2.25f, -2.1f, 4.5f, 4.5f, 4.2f),
                PartPose.m_171423_(0.0f, 0.0f, -9.0f, 0.0f, 0.0f, 0.942478f));

        part.m_171599_("projectile_rot4",
                CubeListBuilder.m_171558_()
                        .m_171514_(45, 28).m_171481_(-1.5f, -1.5f, -2.1f, 3.0f, 3.0f, 4.2f),
                PartPose.m_171423_(0.0f, 0.0f, -12.0f, 0.0f, 0.0f, 1.256637f));

        // rot5 to rot12 are eight fins at radius 6 around the z axis, 45 degrees apart. Fin k sits
        // at 6 times (-cos(k*45deg), -sin(k*45deg)) with z rotation pi/2 plus k*45deg; for example
        // rot6 is at (-4.24264, -4.24264) with 2.356194 rad. The 3.2 side then runs outward from
        // radius 4.4 to 7.6, the 1.3 side runs along the circle, and the 10-long side lies along z
        // from -8 to 2 after the -3 offset.
        part.m_171599_("projectile_rot5",
                CubeListBuilder.m_171558_()
                        .m_171514_(96, 0).m_171481_(-0.65f, -1.6f, -5.0f, 1.3f, 3.2f, 10.0f),
                PartPose.m_171423_(-6.0f, 0.0f, -3.0f, 0.0f, 0.0f, 1.570796f));

        part.m_171599_("projectile_rot6",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 14).m_171481_(-0.65f, -1.6f, -5.0f, 1.3f, 3.2f, 10.0f),
                PartPose.m_171423_(-4.24264f, -4.24264f, -3.0f, 0.0f, 0.0f, 2.356194f));

        part.m_171599_("projectile_rot7",
                CubeListBuilder.m_171558_()
                        .m_171514_(23, 14).m_171481_(-0.65f, -1.6f, -5.0f, 1.3f, 3.2f, 10.0f),
                PartPose.m_171423_(0.0f, -6.0f, -3.0f, 0.0f, 0.0f, 3.141593f));

        part.m_171599_("projectile_rot8",
                CubeListBuilder.m_171558_()
                        .m_171514_(46, 14).m_171481_(-0.65f, -1.6f, -5.0f, 1.3f, 3.2f, 10.0f),
                PartPose.m_171423_(4.24264f, -4.24264f, -3.0f, 0.0f, 0.0f, 3.926991f));

        part.m_171599_("projectile_rot9",
                CubeListBuilder.m_171558_()
                        .m_171514_(69, 14).m_171481_(-0.65f, -1.6f, -5.0f, 1.3f, 3.2f, 10.0f),
                PartPose.m_171423_(6.0f, 0.0f, -3.0f, 0.0f, 0.0f, 4.712389f));

        part.m_171599_("projectile_rot10",
                CubeListBuilder.m_171558_()
                        .m_171514_(27, 0).m_171481_(-0.65f, -1.6f, -5.0f, 1.3f, 3.2f, 10.0f),
                PartPose.m_171423_(4.24264f, 4.24264f, -3.0f, 0.0f, 0.0f, 5.497787f));

        // A full turn of 6.283185 on the bottom fin gives the same orientation as no rotation;
        // rot12 carries on to 7.068583 rather than wrapping.
        part.m_171599_("projectile_rot11",
                CubeListBuilder.m_171558_()
                        .m_171514_(50, 0).m_171481_(-0.65f, -1.6f, -5.0f, 1.3f, 3.2f, 10.0f),
                PartPose.m_171423_(0.0f, 6.0f, -3.0f, 0.0f, 0.0f, 6.283185f));

        part.m_171599_("projectile_rot12",
                CubeListBuilder.m_171558_()
                        .m_171514_(73, 0).m_171481_(-0.65f, -1.6f, -5.0f, 1.3f, 3.2f, 10.0f),
                PartPose.m_171423_(-4.24264f, 4.24264f, -3.0f, 0.0f, 0.0f, 7.068583f));

        return part;
    }

    /**
     * Flat ring in the x-z plane at radius 18 with 28 segments, rot0 to rot27, spaced 2*pi/28,
     * about 12.86 degrees (0.224399 rad). Segment k sits at 18 times (-cos(k*12.86deg), 0,
     * sin(k*12.86deg)) with y rotation pi/2 plus k times 0.224399; for example rot1 is at
     * (-17.5487, 0, 4.00538) with 1.795196 rad. Each segment is 3.46642 long against a chord of
     * about 4.03, so gaps remain between them.
     */
    private static PartDefinition boneImpactRing(PartDefinition parent) {
        // The bone's own cubes are the mark at x -16, centred on y -0.45: three 0.7 by 1.3 bars
        // along z, the middle one 2.8 long and the other two 1.6 long centred at z plus and minus
        // 1.5. Unlike the upright rings' separate ticks, they overlap into one 4.6-long dash from
        // z -2.3 to 2.3.
        PartDefinition part = parent.m_171599_("impact_ring",
                CubeListBuilder.m_171558_()
                        .m_171514_(72, 52).m_171481_(-16.35f, -1.1f, 0.7f, 0.7f, 1.3f, 1.6f)
                        .m_171514_(60, 28).m_171481_(-16.35f, -1.1f, -1.4f, 0.7f, 1.3f, 2.8f)
                        .m_171514_(77, 52).m_171481_(-16.35f, -1.1f, -2.3f, 0.7f, 1.3f, 1.6f),
                PartPose.m_171419_(0.0f, 0.0f, 0.0f));

        part.m_171599_("impact_ring_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(76, 33).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(-18.0f, 0.0f, 0.0f, 0.0f, 1.570796f, 0.0f));

        part.m_171599_("impact_ring_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(106, 38).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(-17.5487f, 0.0f, 4.00538f, 0.0f, 1.795196f, 0.0f));

        part.m_171599_("impact_ring_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(47, 41).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(-16.21744f, 0.0f, 7.80991f, 0.0f, 2.019595f, 0.0f));

        part.m_171599_("impact_ring_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(57, 41).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(-14.07297f, 0.0f, 11.22282f, 0.0f, 2.243995f, 0.0f));

        part.m_171599_("impact_ring_rot4",
                CubeListBuilder.m_171558_()
                        .m_171514_(105, 41).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(-11.22282f, 0.0f, 14.07297f, 0.0f, 2.468394f, 0.0f));

        part.m_171599_("impact_ring_rot5",
                CubeListBuilder.m_171558_()
                        .m_171514_(115, 41).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(-7.80991f, 0.0f, 16.21744f, 0.0f, 2.692794f, 0.0f));

        part.m_171599_("impact_ring_rot6",
                CubeListBuilder.m_171558_()
                        .m_171514_(30, 42).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(-4.00538f, 0.0f, 17.5487f, 0.0f, 2.917193f, 0.0f));

        // rot7 at (0, 0, 18) with pi is the quarter point of the ring, where the segment's long
        // side runs along x.
        part.m_171599_("impact_ring_rot7",
                CubeListBuilder.m_171558_()
                        .m_171514_(67, 42).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(0.0f, 0.0f, 18.0f, 0.0f, 3.141593f, 0.0f));

        part.m_171599_("impact_ring_rot8",
                CubeListBuilder.m_171558_()
                        .m_171514_(20, 43).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(4.00538f, 0.0f, 17.5487f, 0.0f, 3.365992f, 0.0f));

        part.m_171599_("impact_ring_rot9",
                CubeListBuilder.m_171558_()
                        .m_171514_(77, 43).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(7.80991f, 0.0f, 16.21744f, 0.0f, 3.590392f, 0.0f));

        part.m_171599_("impact_ring_rot10",
                CubeListBuilder.m_171558_()
                        .m_171514_(113, 35).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(11.22282f, 0.0f, 14.07297f, 0.0f, 3.814791f, 0.0f));

        part.m_171599_("impact_ring_rot11",
                CubeListBuilder.m_171558_()
                        .m_171514_(45, 36).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(14.07297f, 0.0f, 11.22282f, 0.0f, 4.039191f, 0.0f));

        part.m_171599_("impact_ring_rot12",
                CubeListBuilder.m_171558_()
                        .m_171514_(76, 36).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(16.21744f, 0.0f, 7.80991f, 0.0f, 4.26359f, 0.0f));

        part.m_171599_("impact_ring_rot13",
                CubeListBuilder.m_171558_()
                        .m_171514_(27, 37).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(17.5487f, 0.0f, 4.00538f, 0.0f, 4.48799f, 0.0f));

        part.m_171599_("impact_ring_rot14",
                CubeListBuilder.m_171558_()
                        .m_171514_(86, 37).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(18.0f, 0.0f, 0.0f, 0.0f, 4.712389f, 0.0f));

        part.m_171599_("impact_ring_rot15",
                CubeListBuilder.m_171558_()
                        .m_171514_(96, 37).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(17.5487f, 0.0f, -4.00538f, 0.0f, 4.936788f, 0.0f));

        part.m_171599_("impact_ring_rot16",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 38).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(16.21744f, 0.0f, -7.80991f, 0.0f, 5.161188f, 0.0f));

        part.m_171599_("impact_ring_rot17",
                CubeListBuilder.m_171558_()
                        .m_171514_(10, 38).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(14.07297f, 0.0f, -11.22282f, 0.0f, 5.385587f, 0.0f));

        part.m_171599_("impact_ring_rot18",
                CubeListBuilder.m_171558_()
                        .m_171514_(55, 38).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(11.22282f, 0.0f, -14.07297f, 0.0f, 5.609987f, 0.0f));

        part.m_171599_("impact_ring_rot19",
                CubeListBuilder.m_171558_()
                        .m_171514_(65, 38).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(7.80991f, 0.0f, -16.21744f, 0.0f, 5.834386f, 0.0f));

        part.m_171599_("impact_ring_rot20",
                CubeListBuilder.m_171558_()
                        .m_171514_(116, 38).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(4.00538f, 0.0f, -17.5487f, 0.0f, 6.058786f, 0.0f));

        // rot21 at (0, 0, -18) with a full turn points its long side along x like an unrotated
        // box; later angles keep growing past 2*pi.
        part.m_171599_("impact_ring_rot21",
                CubeListBuilder.m_171558_()
                        .m_171514_(37, 39).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(0.0f, 0.0f, -18.0f, 0.0f, 6.283185f, 0.0f));

        part.m_171599_("impact_ring_rot22",
                CubeListBuilder.m_171558_()
                        .m_171514_(75, 39).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(-4.00538f, 0.0f, -17.5487f, 0.0f, 6.507585f, 0.0f));

        part.m_171599_("impact_ring_rot23",
                CubeListBuilder.m_171558_()
                        .m_171514_(20, 40).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(-7.80991f, 0.0f, -16.21744f, 0.0f, 6.731984f, 0.0f));

        part.m_171599_("impact_ring_rot24",
                CubeListBuilder.m_171558_()
                        .m_171514_(85, 40).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(-11.22282f, 0.0f, -14.07297f, 0.0f, 6.956384f, 0.0f));

        part.m_171599_("impact_ring_rot25",
                CubeListBuilder.m_171558_()
                        .m_171514_(95, 40).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(-14.07297f, 0.0f, -11.22282f, 0.0f, 7.180783f, 0.0f));

        part.m_171599_("impact_ring_rot26",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 41).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(-16.21744f, 0.0f, -7.80991f, 0.0f, 7.405183f, 0.0f));

        part.m_171599_("impact_ring_rot27",
                CubeListBuilder.m_171558_()
                        .m_171514_(10, 41).m_171481_(-1.73321f, -0.5f, -0.7f, 3.46642f, 1.0f, 1.4f),
                PartPose.m_171423_(-17.5487f, 0.0f, -4.00538f, 0.0f, 7.629582f, 0.0f));

        // rot31 to 33 repeat that dash at z 16, turned pi/2 about y so it runs along x. rot34 to
        // 36 put it at x 16 (pi) and rot37 to 39 at z -16 (3*pi/2), all at y -0.45 like the bone's
        // own cubes.
        part.m_171599_("impact_ring_rot31",
                CubeListBuilder.m_171558_()
                        .m_171514_(82, 52).m_171481_(-0.35f, -0.65f, -0.8f, 0.7f, 1.3f, 1.6f),
                PartPose.m_171423_(1.5f, -0.45f, 16.0f, 0.0f, 1.570796f, 0.0f));

        part.m_171599_("impact_ring_rot32",
                CubeListBuilder.m_171558_()
                        .m_171514_(67, 28).m_171481_(-0.35f, -0.65f, -1.4f, 0.7f, 1.3f, 2.8f),
                PartPose.m_171423_(0.0f, -0.45f, 16.0f, 0.0f, 1.570796f, 0.0f));

        part.m_171599_("impact_ring_rot33",
                CubeListBuilder.m_171558_()
                        .m_171514_(87, 52).m_171481_(-0.35f, -0.65f, -0.8f, 0.7f, 1.3f, 1.6f),
                PartPose.m_171423_(-1.5f, -0.45f, 16.0f, 0.0f, 1.570796f, 0.0f));

        part.m_171599_("impact_ring_rot34",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 53).m_171481_(-0.35f, -0.65f, -0.8f, 0.7f, 1.3f, 1.6f),
                PartPose.m_171423_(16.0f, -0.45f, -1.5f, 0.0f, 3.141593f, 0.0f));

        part.m_171599_("impact_ring_rot35",
                CubeListBuilder.m_171558_()
                        .m_171514_(74, 28).m_171481_(-0.35f, -0.65f, -1.4f, 0.7f, 1.3f, 2.8f),
                PartPose.m_171423_(16.0f, -0.45f, 0.0f, 0.0f, 3.141593f, 0.0f));

        part.m_171599_("impact_ring_rot36",
                CubeListBuilder.m_171558_()
                        .m_171514_(5, 53).m_171481_(-0.35f, -0.65f, -0.8f, 0.7f, 1.3f, 1.6f),
                PartPose.m_171423_(16.0f, -0.45f, 1.5f, 0.0f, 3.141593f, 0.0f));

        part.m_171599_("impact_ring_rot37",
                CubeListBuilder.m_171558_()
                        .m_171514_(10, 53).m_171481_(-0.35f, -0.65f, -0.8f, 0.7f, 1.3f, 1.6f),
                PartPose.m_171423_(-1.5f, -0.45f, -16.0f, 0.0f, 4.712389f, 0.0f));

        part.m_171599_("impact_ring_rot38",
                CubeListBuilder.m_171558_()
                        .m_171514_(81, 28).m_171481_(-0.35f, -0.65f, -1.4f, 0.7f, 1.3f, 2.8f),
                PartPose.m_171423_(0.0f, -0.45f, -16.0f, 0.0f, 4.712389f, 0.0f));

        part.m_171599_("impact_ring_rot39",
                CubeListBuilder.m_171558_()
                        .m_171514_(32, 53).m_171481_(-0.35f, -0.65f, -0.8f, 0.7f, 1.3f, 1.6f),
                PartPose.m_171423_(1.5f, -0.45f, -16.0f, 0.0f, 4.712389f, 0.0f));
        return part;
    }

    /**
     * A single 1-unit cube centred on the pivot; the only bone with no child parts.
     */
    private static PartDefinition boneMote(PartDefinition parent) {
        return parent.m_171599_("mote",
                CubeListBuilder.m_171558_()
                        .m_171514_(57, 54).m_171481_(-0.5f, -0.5f, -0.5f, 1.0f, 1.0f, 1.0f),
                PartPose.m_171419_(0.0f, 0.0f, 0.0f));
    }

    /**
     * HierarchicalModel works from this part, so rendering and its name lookups of descendants see
     * the "root" bone and everything under it.
     */
    @Override
    public @NotNull ModelPart m_142109_() {
        return this.root;
    }

    /**
     * Lookup is one level deep from root. The six bone names added in createBodyLayer resolve,
     * while the rotN pieces are children of those bones and not direct children of root.
     */
    public ModelPart part(String boneName) {
        return this.root.m_171324_(boneName);
    }

    /**
     * Uses only ageInTicks and ignores the entity, limb and head arguments. Dividing by 20 turns
     * ticks into seconds; for example 34 ticks gives 1.7 s, and then 1700 ms in setupAnim.
     */
    @Override
    public void m_6973_(@NotNull Entity entity, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        setupAnim(ageInTicks / 20f);
    }

    /**
     * Can also be called directly with a time in seconds, without an entity.
     */
    public void setupAnim(float seconds) {
        // Every part is first passed through m_233569_ so that the keyframe pass starts from the
        // same state on each call. The keyframe values are added onto the current pose, so without
        // this step one frame's transforms would stack on the last.
        this.root.m_171331_().forEach(ModelPart::m_233569_);
        // Time goes in as whole milliseconds, and the cast truncates, so 1.2345 s becomes 1234 ms.
        // The 1.0 factor leaves the clip's keyframe values unscaled.
        KeyframeAnimations.m_232319_(
                this,
                TidalBurstEffectAnimations.CAST_TIDAL_BURST,
                (long) (seconds * 1000f),
                1.0f,
                ANIMATION_SCRATCH
        );
    }

    /**
     * Draws the whole tree from root with the light, overlay and colour multipliers passed through
     * unchanged; the root's 24-unit offset is applied on top of whatever the pose stack already
     * holds.
     */
    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer consumer,
                        int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        this.root.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
