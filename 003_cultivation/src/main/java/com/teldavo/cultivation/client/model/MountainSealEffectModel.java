/*
 * Builds the geometry of a ground seal effect and poses it from one keyframe clip. createBodyLayer
 * assembles a single mesh on a 256 by 96 texture. A root bone pivoted 24 units down Y carries five
 * child bones: a stepped square seal with corner posts and spire stacks, two dashed rings of
 * radius 23 and 22 with small markers, a tilted stone and a one-unit mote. The constructor keeps
 * the baked "root" child. Each animation call resets every bone under it and then samples
 * MountainSealEffectAnimations.CAST_MOUNTAIN_SEAL at a time in milliseconds, and drawing renders
 * only that root subtree.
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

public final class MountainSealEffectModel extends HierarchicalModel<Entity> {
    /**
     * Layer key under the "teldavo_cultivation" namespace with layer name "main"; the part baked
     * for this key must carry the "root" child that the constructor looks up.
     */
    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
                    "mountain_seal_effect"), "main");

    /**
     * Base texture path; the model keeps no texture of its own, so whichever of these two textures
     * the caller bound to the VertexConsumer is what gets drawn.
     */
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/mountain_seal_effect.png");
    public static final ResourceLocation EMISSIVE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/mountain_seal_effect_emissive.png");

    /**
     * Clip length in seconds; at the 20 ticks per second used in m_6973_ this is 80 ticks.
     */
    public static final float CLIP_SECONDS = 4.0F;
    public static final float BEAST_PROFILE_SCALE = 1.0F;
    /**
     * Scale set beside the beast value of 1.0, so a player profile is drawn at about 69 percent of
     * that size.
     */
    public static final float PLAYER_PROFILE_SCALE = 0.6923F;

    /**
     * A single Vector3f shared by every instance and reused on each sampling call, so no vector is
     * allocated per frame; setupAnim therefore must not run on two threads at once.
     */
    private static final Vector3f ANIMATION_SCRATCH = new Vector3f();

    /**
     * Bone under which all five effect bones hang; both the reset and the drawing start here.
     */
    private final ModelPart root;

    /**
     * Expects a part baked from createBodyLayer's mesh, because it keeps only the child named
     * "root" and never holds the outer baked part.
     */
    public MountainSealEffectModel(final ModelPart bakedRoot) {
        this.root = bakedRoot.m_171324_("root");
    }

    /**
     * Root goes first because every other bone is attached to the PartDefinition it returns, and
     * the later calls only add siblings, so their order changes nothing. The 256 by 96 size bounds
     * every UV offset below. For example, the mote's 1x1x1 box at (252, 77) spans 2·(1+1)=4 texels
     * across, reaching exactly 256.
     */
    public static LayerDefinition createBodyLayer() {
        final MeshDefinition mesh = new MeshDefinition();
        final PartDefinition parts = mesh.m_171576_();
        final PartDefinition partRoot = boneRoot(parts);
        boneSeal(partRoot);
        boneGlyph(partRoot);
        boneImpactRing(partRoot);
        boneStone(partRoot);
        boneMote(partRoot);
        return LayerDefinition.m_171565_(mesh, 256, 96);
    }

    /**
     * Empty bone holding no cubes, used only as a shared pivot. Its Y of 24 moves every child, so
     * the children's negative Y values measure height up from this point, since model Y grows
     * downward.
     */
    private static PartDefinition boneRoot(final PartDefinition parent) {
        return parent.m_171599_("root", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));
    }

    /**
     * The seal bone has no offset or rotation, so its cubes and child offsets are measured from
     * the root pivot.
     */
    private static PartDefinition boneSeal(final PartDefinition parent) {
        // Four slabs stack upward, 33, 30, 27 and 23 wide, and each slightly overlaps the one
        // below: the first spans Y -1.5 to 1.5, the second -3.7 to -0.7. Four 3.4-wide posts stand
        // at X and Z ±13, for example 11.3 + 3.4/2 = 13, each with a 4.2-wide cap centred on the
        // same spot. Three boxes 7, 5.2 and 3.4 wide share the centre X 6, Z 1 and taper upward.
        // Four 0.9-thick strips lie on the top slab.
        final PartDefinition part = parent.m_171599_("seal", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-16.5F, -1.5F, -16.5F, 33.0F, 3.0F, 33.0F)
                .m_171514_(132, 0).m_171481_(-15.0F, -3.7F, -15.0F, 30.0F, 3.0F, 30.0F)
                .m_171514_(132, 33).m_171481_(-13.5F, -5.2F, -13.5F, 27.0F, 2.0F, 27.0F)
                .m_171514_(0, 36).m_171481_(-11.5F, -6.35F, -11.5F, 23.0F, 1.3F, 23.0F)
                .m_171514_(240, 45).m_171481_(11.3F, -9.0F, -14.7F, 3.4F, 8.0F, 3.4F)
                .m_171514_(92, 63).m_171481_(10.9F, -10.35F, -15.1F, 4.2F, 1.5F, 4.2F)
                .m_171514_(113, 50).m_171481_(11.3F, -9.0F, 11.3F, 3.4F, 8.0F, 3.4F)
                .m_171514_(215, 68).m_171481_(10.9F, -10.35F, 10.9F, 4.2F, 1.5F, 4.2F)
                .m_171514_(240, 57).m_171481_(-14.7F, -9.0F, -14.7F, 3.4F, 8.0F, 3.4F)
                .m_171514_(92, 69).m_171481_(-15.1F, -10.35F, -15.1F, 4.2F, 1.5F, 4.2F)
                .m_171514_(240, 33).m_171481_(-14.7F, -9.0F, 11.3F, 3.4F, 8.0F, 3.4F)
                .m_171514_(215, 62).m_171481_(-15.1F, -10.35F, 10.9F, 4.2F, 1.5F, 4.2F)
                .m_171514_(0, 61).m_171481_(2.5F, -8.83334F, -2.5F, 7.0F, 3.66667F, 7.0F)
                .m_171514_(113, 62).m_171481_(3.4F, -11.5F, -1.6F, 5.2F, 3.66667F, 5.2F)
                .m_171514_(175, 62).m_171481_(4.3F, -14.16667F, -0.7F, 3.4F, 3.66667F, 3.4F)
                .m_171514_(70, 61).m_171481_(6.0F, -7.15F, -13.5F, 2.0F, 0.9F, 9.0F)
                .m_171514_(42, 71).m_171481_(-6.0F, -7.15F, -10.0F, 12.0F, 0.9F, 2.0F)
                .m_171514_(155, 62).m_171481_(-6.0F, -7.15F, -10.0F, 2.0F, 0.9F, 8.0F)
                .m_171514_(70, 71).m_171481_(-1.0F, -7.15F, -4.0F, 8.0F, 0.9F, 2.0F),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // Second tapering spire: boxes 7, 5.2 and 3.4 wide, each 7 tall, pivoted at their own
        // centres Y -7, -13 and -19 at X -1. Each box therefore spans its pivot ±3.5, so
        // neighbours overlap by 1 unit (-10.5 to -3.5, then -16.5 to -9.5). All three are yawed
        // -0.244346 rad, which is -14 degrees.
        part.m_171599_("seal_rot15", CubeListBuilder.m_171558_()
                .m_171514_(92, 36).m_171481_(-3.5F, -3.5F, -3.5F, 7.0F, 7.0F, 7.0F),
                PartPose.m_171423_(-1.0F, -7.0F, 0.0F, 0.0F, -0.244346F, 0.0F));
        part.m_171599_("seal_rot16", CubeListBuilder.m_171558_()
                .m_171514_(92, 50).m_171481_(-2.6F, -3.5F, -2.6F, 5.2F, 7.0F, 5.2F),
                PartPose.m_171423_(-1.0F, -13.0F, 0.0F, 0.0F, -0.244346F, 0.0F));
        part.m_171599_("seal_rot17", CubeListBuilder.m_171558_()
                .m_171514_(28, 61).m_171481_(-1.7F, -3.5F, -1.7F, 3.4F, 7.0F, 3.4F),
                PartPose.m_171423_(-1.0F, -19.0F, 0.0F, 0.0F, -0.244346F, 0.0F));
        // Shorter stack at X -7, Z 3: boxes 3 tall pivoted 2 apart (Y -7, -9, -11), so each
        // overlaps the next by 1. Its yaw of -0.488692 rad is -28 degrees, twice the spire's turn.
        part.m_171599_("seal_rot18", CubeListBuilder.m_171558_()
                .m_171514_(42, 61).m_171481_(-3.5F, -1.5F, -3.5F, 7.0F, 3.0F, 7.0F),
                PartPose.m_171423_(-7.0F, -7.0F, 3.0F, 0.0F, -0.488692F, 0.0F));
        part.m_171599_("seal_rot19", CubeListBuilder.m_171558_()
                .m_171514_(134, 62).m_171481_(-2.6F, -1.5F, -2.6F, 5.2F, 3.0F, 5.2F),
                PartPose.m_171423_(-7.0F, -9.0F, 3.0F, 0.0F, -0.488692F, 0.0F));
        part.m_171599_("seal_rot20", CubeListBuilder.m_171558_()
                .m_171514_(201, 62).m_171481_(-1.7F, -1.5F, -1.7F, 3.4F, 3.0F, 3.4F),
                PartPose.m_171423_(-7.0F, -11.0F, 3.0F, 0.0F, -0.488692F, 0.0F));
        // Returned so a caller could attach more parts; createBodyLayer discards it.
        return part;
    }

    /**
     * Bone for the outer dashed ring of radius 23 and its four markers of three boxes each.
     */
    private static PartDefinition boneGlyph(final PartDefinition parent) {
        // These three unrotated cubes form the -X marker, centred at X -21 (-21.35 + 0.7/2) and
        // spanning Z -2.3 to 2.3. That matches the rotated markers added at the other three
        // compass points further down.
        final PartDefinition part = parent.m_171599_("glyph", CubeListBuilder.m_171558_()
                .m_171514_(187, 79).m_171481_(-21.35F, -1.1F, 0.7F, 0.7F, 1.3F, 1.6F)
                .m_171514_(232, 62).m_171481_(-21.35F, -1.1F, -1.4F, 0.7F, 1.3F, 2.8F)
                .m_171514_(192, 79).m_171481_(-21.35F, -1.1F, -2.3F, 0.7F, 1.3F, 1.6F),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // 32 segments arranged in a circle of radius 23
        part.m_171599_("glyph_rot0", CubeListBuilder.m_171558_().m_171514_(189, 70).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(-23.0F, 0.0F, 0.0F, 0.0F, 1.570796F, 0.0F));
        // Segment k sits at angle θ = k·π/16, at X = -23·cos θ, Z = 23·sin θ, with yaw π/2 + θ,
        // which keeps its long X edge along the ring's tangent. For k = 1, θ = 0.19635 gives X =
        // -23·0.98079 = -22.55806, Z = 23·0.19509 = 4.48708 and yaw 1.570796 + 0.19635 = 1.767146.
        // The box is centred on its pivot, so it spins about its own middle. Its 3.87756 length is
        // 86 percent of the 4.5088 chord between neighbours (2·23·sin(π/32)), which leaves a gap.
        part.m_171599_("glyph_rot1", CubeListBuilder.m_171558_().m_171514_(33, 74).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(-22.55806F, 0.0F, 4.48708F, 0.0F, 1.767146F, 0.0F));
        part.m_171599_("glyph_rot2", CubeListBuilder.m_171558_().m_171514_(200, 74).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(-21.24923F, 0.0F, 8.80172F, 0.0F, 1.963495F, 0.0F));
        part.m_171599_("glyph_rot3", CubeListBuilder.m_171558_().m_171514_(233, 74).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(-19.1238F, 0.0F, 12.77812F, 0.0F, 2.159845F, 0.0F));
        part.m_171599_("glyph_rot4", CubeListBuilder.m_171558_().m_171514_(244, 74).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(-16.26346F, 0.0F, 16.26346F, 0.0F, 2.356194F, 0.0F));
        part.m_171599_("glyph_rot5", CubeListBuilder.m_171558_().m_171514_(0, 75).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(-12.77812F, 0.0F, 19.1238F, 0.0F, 2.552544F, 0.0F));
        part.m_171599_("glyph_rot6", CubeListBuilder.m_171558_().m_171514_(11, 75).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(-8.80172F, 0.0F, 21.24923F, 0.0F, 2.748894F, 0.0F));
        part.m_171599_("glyph_rot7", CubeListBuilder.m_171558_().m_171514_(22, 75).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(-4.48708F, 0.0F, 22.55806F, 0.0F, 2.945243F, 0.0F));
        part.m_171599_("glyph_rot8", CubeListBuilder.m_171558_().m_171514_(88, 75).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(0.0F, 0.0F, 23.0F, 0.0F, 3.141593F, 0.0F));
        part.m_171599_("glyph_rot9", CubeListBuilder.m_171558_().m_171514_(175, 75).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(4.48708F, 0.0F, 22.55806F, 0.0F, 3.337942F, 0.0F));
        part.m_171599_("glyph_rot10", CubeListBuilder.m_171558_().m_171514_(109, 71).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(8.80172F, 0.0F, 21.24923F, 0.0F, 3.534292F, 0.0F));
        part.m_171599_("glyph_rot11", CubeListBuilder.m_171558_().m_171514_(120, 71).m_171481_(-1.93879F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(12.77812F, 0.0F, 19.1238F, 0.0F, 3.730641F, 0.0F));
        part.m_171599_("glyph_rot12", CubeListBuilder.m_171558_().m_171514_(131, 71).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(16.26346F, 0.0F, 16.26346F, 0.0F, 3.926991F, 0.0F));
        part.m_171599_("glyph_rot13", CubeListBuilder.m_171558_().m_171514_(142, 71).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(19.1238F, 0.0F, 12.77812F, 0.0F, 4.12334F, 0.0F));
        part.m_171599_("glyph_rot14", CubeListBuilder.m_171558_().m_171514_(153, 71).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(21.24923F, 0.0F, 8.80172F, 0.0F, 4.31969F, 0.0F));
        part.m_171599_("glyph_rot15", CubeListBuilder.m_171558_().m_171514_(164, 71).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(22.55806F, 0.0F, 4.48708F, 0.0F, 4.516039F, 0.0F));
        part.m_171599_("glyph_rot16", CubeListBuilder.m_171558_().m_171514_(0, 72).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(23.0F, 0.0F, 0.0F, 0.0F, 4.712389F, 0.0F));
        part.m_171599_("glyph_rot17", CubeListBuilder.m_171558_().m_171514_(11, 72).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(22.55806F, 0.0F, -4.48708F, 0.0F, 4.908739F, 0.0F));
        part.m_171599_("glyph_rot18", CubeListBuilder.m_171558_().m_171514_(22, 72).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(21.24923F, 0.0F, -8.80172F, 0.0F, 5.105088F, 0.0F));
        part.m_171599_("glyph_rot19", CubeListBuilder.m_171558_().m_171514_(189, 73).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(19.1238F, 0.0F, -12.77812F, 0.0F, 5.301438F, 0.0F));
        part.m_171599_("glyph_rot20", CubeListBuilder.m_171558_().m_171514_(44, 74).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(16.26346F, 0.0F, -16.26346F, 0.0F, 5.497787F, 0.0F));
        part.m_171599_("glyph_rot21", CubeListBuilder.m_171558_().m_171514_(55, 74).m_171481_(-1.93879F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(12.77812F, 0.0F, -19.1238F, 0.0F, 5.694137F, 0.0F));
        part.m_171599_("glyph_rot22", CubeListBuilder.m_171558_().m_171514_(66, 74).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(8.80172F, 0.0F, -21.24923F, 0.0F, 5.890486F, 0.0F));
        part.m_171599_("glyph_rot23", CubeListBuilder.m_171558_().m_171514_(77, 74).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(4.48708F, 0.0F, -22.55806F, 0.0F, 6.086836F, 0.0F));
        // Yaw here reaches 2π and keeps rising to 7.657632 for segment 31 without wrapping. A turn
        // of 2π + a draws the same as a, so these segments still continue the circle.
        part.m_171599_("glyph_rot24", CubeListBuilder.m_171558_().m_171514_(109, 74).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(0.0F, 0.0F, -23.0F, 0.0F, 6.283185F, 0.0F));
        part.m_171599_("glyph_rot25", CubeListBuilder.m_171558_().m_171514_(120, 74).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(-4.48708F, 0.0F, -22.55806F, 0.0F, 6.479535F, 0.0F));
        part.m_171599_("glyph_rot26", CubeListBuilder.m_171558_().m_171514_(131, 74).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(-8.80172F, 0.0F, -21.24923F, 0.0F, 6.675884F, 0.0F));
        part.m_171599_("glyph_rot27", CubeListBuilder.m_171558_().m_171514_(142, 74).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(-12.77812F, 0.0F, -19.1238F, 0.0F, 6.872234F, 0.0F));
        part.m_171599_("glyph_rot28", CubeListBuilder.m_171558_().m_171514_(153, 74).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(-16.26346F, 0.0F, -16.26346F, 0.0F, 7.068583F, 0.0F));
        part.m_171599_("glyph_rot29", CubeListBuilder.m_171558_().m_171514_(164, 74).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(-19.1238F, 0.0F, -12.77812F, 0.0F, 7.264933F, 0.0F));
        part.m_171599_("glyph_rot30", CubeListBuilder.m_171558_().m_171514_(211, 74).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(-21.24923F, 0.0F, -8.80172F, 0.0F, 7.461283F, 0.0F));
        part.m_171599_("glyph_rot31", CubeListBuilder.m_171558_().m_171514_(222, 74).m_171481_(-1.93878F, -0.45F, -0.7F, 3.87756F, 0.9F, 1.4F),
                PartPose.m_171423_(-22.55806F, 0.0F, -4.48708F, 0.0F, 7.657632F, 0.0F));
        // Markers numbered 35 to 43 sit at radius 21, inside the dashes. Each group holds a
        // 2.8-long middle box between two 1.6-long ones, placed 1.5 apart. This group lies at +Z
        // with yaw π/2, so the boxes' long Z edges turn along X.
        part.m_171599_("glyph_rot35", CubeListBuilder.m_171558_().m_171514_(143, 80).m_171481_(-0.35F, -0.65F, -0.8F, 0.7F, 1.3F, 1.6F), PartPose.m_171423_(1.5F, -0.45F, 21.0F, 0.0F, 1.570796F, 0.0F));
        part.m_171599_("glyph_rot36", CubeListBuilder.m_171558_().m_171514_(232, 67).m_171481_(-0.35F, -0.65F, -1.4F, 0.7F, 1.3F, 2.8F), PartPose.m_171423_(0.0F, -0.45F, 21.0F, 0.0F, 1.570796F, 0.0F));
        part.m_171599_("glyph_rot37", CubeListBuilder.m_171558_().m_171514_(148, 80).m_171481_(-0.35F, -0.65F, -0.8F, 0.7F, 1.3F, 1.6F), PartPose.m_171423_(-1.5F, -0.45F, 21.0F, 0.0F, 1.570796F, 0.0F));
        // Marker at +X: yaw π with Z offsets -1.5, 0 and 1.5 across the three boxes.
        part.m_171599_("glyph_rot38", CubeListBuilder.m_171558_().m_171514_(153, 80).m_171481_(-0.35F, -0.65F, -0.8F, 0.7F, 1.3F, 1.6F), PartPose.m_171423_(21.0F, -0.45F, -1.5F, 0.0F, 3.141593F, 0.0F));
        part.m_171599_("glyph_rot39", CubeListBuilder.m_171558_().m_171514_(201, 69).m_171481_(-0.35F, -0.65F, -1.4F, 0.7F, 1.3F, 2.8F), PartPose.m_171423_(21.0F, -0.45F, 0.0F, 0.0F, 3.141593F, 0.0F));
        part.m_171599_("glyph_rot40", CubeListBuilder.m_171558_().m_171514_(158, 80).m_171481_(-0.35F, -0.65F, -0.8F, 0.7F, 1.3F, 1.6F), PartPose.m_171423_(21.0F, -0.45F, 1.5F, 0.0F, 3.141593F, 0.0F));
        // Marker at -Z, yaw 3π/2. Together with the unrotated cubes on the glyph bone itself, this
        // gives markers at all four compass points.
        part.m_171599_("glyph_rot41", CubeListBuilder.m_171558_().m_171514_(197, 80).m_171481_(-0.35F, -0.65F, -0.8F, 0.7F, 1.3F, 1.6F), PartPose.m_171423_(-1.5F, -0.45F, -21.0F, 0.0F, 4.712389F, 0.0F));
        part.m_171599_("glyph_rot42", CubeListBuilder.m_171558_().m_171514_(208, 69).m_171481_(-0.35F, -0.65F, -1.4F, 0.7F, 1.3F, 2.8F), PartPose.m_171423_(0.0F, -0.45F, -21.0F, 0.0F, 4.712389F, 0.0F));
        part.m_171599_("glyph_rot43", CubeListBuilder.m_171558_().m_171514_(202, 80).m_171481_(-0.35F, -0.65F, -0.8F, 0.7F, 1.3F, 1.6F), PartPose.m_171423_(1.5F, -0.45F, -21.0F, 0.0F, 4.712389F, 0.0F));
        return part;
    }

    /**
     * Same layout as the glyph bone but one unit smaller. The dashes sit at radius 22 and the
     * markers at radius 20, with dashes 1.6 deep and 1.0 tall instead of 1.4 and 0.9.
     */
    private static PartDefinition boneImpactRing(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("impact_ring", CubeListBuilder.m_171558_()
                .m_171514_(207, 80).m_171481_(-20.35F, -1.1F, 0.7F, 0.7F, 1.3F, 1.6F)
                .m_171514_(239, 69).m_171481_(-20.35F, -1.1F, -1.4F, 0.7F, 1.3F, 2.8F)
                .m_171514_(212, 80).m_171481_(-20.35F, -1.1F, -2.3F, 0.7F, 1.3F, 1.6F),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // 32 segments arranged in a circle of radius 22
        part.m_171599_("impact_ring_rot0", CubeListBuilder.m_171558_().m_171514_(186, 76).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(-22.0F, 0.0F, 0.0F, 0.0F, 1.570796F, 0.0F));
        // The same formula as the outer ring with radius 22: for k = 1, 22·0.98079 = 21.57728 and
        // 22·0.19509 = 4.29199. The length 3.70897 is again 86 percent of the 4.3128 chord
        // (2·22·sin(π/32)).
        part.m_171599_("impact_ring_rot1", CubeListBuilder.m_171558_().m_171514_(154, 77).m_171481_(-1.85448F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(-21.57728F, 0.0F, 4.29199F, 0.0F, 1.767146F, 0.0F));
        part.m_171599_("impact_ring_rot2", CubeListBuilder.m_171558_().m_171514_(176, 79).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(-20.32535F, 0.0F, 8.41904F, 0.0F, 1.963495F, 0.0F));
        part.m_171599_("impact_ring_rot3", CubeListBuilder.m_171558_().m_171514_(55, 80).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(-18.29233F, 0.0F, 12.22255F, 0.0F, 2.159845F, 0.0F));
        part.m_171599_("impact_ring_rot4", CubeListBuilder.m_171558_().m_171514_(66, 80).m_171481_(-1.85448F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(-15.55635F, 0.0F, 15.55635F, 0.0F, 2.356194F, 0.0F));
        part.m_171599_("impact_ring_rot5", CubeListBuilder.m_171558_().m_171514_(77, 80).m_171481_(-1.85448F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(-12.22255F, 0.0F, 18.29233F, 0.0F, 2.552544F, 0.0F));
        part.m_171599_("impact_ring_rot6", CubeListBuilder.m_171558_().m_171514_(99, 80).m_171481_(-1.85448F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(-8.41904F, 0.0F, 20.32535F, 0.0F, 2.748894F, 0.0F));
        part.m_171599_("impact_ring_rot7", CubeListBuilder.m_171558_().m_171514_(110, 80).m_171481_(-1.85448F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(-4.29199F, 0.0F, 21.57728F, 0.0F, 2.945243F, 0.0F));
        part.m_171599_("impact_ring_rot8", CubeListBuilder.m_171558_().m_171514_(121, 80).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(0.0F, 0.0F, 22.0F, 0.0F, 3.141593F, 0.0F));
        part.m_171599_("impact_ring_rot9", CubeListBuilder.m_171558_().m_171514_(132, 80).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(4.29199F, 0.0F, 21.57728F, 0.0F, 3.337942F, 0.0F));
        part.m_171599_("impact_ring_rot10", CubeListBuilder.m_171558_().m_171514_(33, 77).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(8.41904F, 0.0F, 20.32535F, 0.0F, 3.534292F, 0.0F));
        part.m_171599_("impact_ring_rot11", CubeListBuilder.m_171558_().m_171514_(44, 77).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(12.22255F, 0.0F, 18.29233F, 0.0F, 3.730641F, 0.0F));
        part.m_171599_("impact_ring_rot12", CubeListBuilder.m_171558_().m_171514_(55, 77).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(15.55635F, 0.0F, 15.55635F, 0.0F, 3.926991F, 0.0F));
        part.m_171599_("impact_ring_rot13", CubeListBuilder.m_171558_().m_171514_(66, 77).m_171481_(-1.85448F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(18.29233F, 0.0F, 12.22255F, 0.0F, 4.12334F, 0.0F));
        part.m_171599_("impact_ring_rot14", CubeListBuilder.m_171558_().m_171514_(77, 77).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(20.32535F, 0.0F, 8.41904F, 0.0F, 4.31969F, 0.0F));
        part.m_171599_("impact_ring_rot15", CubeListBuilder.m_171558_().m_171514_(99, 77).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(21.57728F, 0.0F, 4.29199F, 0.0F, 4.516039F, 0.0F));
        part.m_171599_("impact_ring_rot16", CubeListBuilder.m_171558_().m_171514_(110, 77).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(22.0F, 0.0F, 0.0F, 0.0F, 4.712389F, 0.0F));
        part.m_171599_("impact_ring_rot17", CubeListBuilder.m_171558_().m_171514_(121, 77).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(21.57728F, 0.0F, -4.29199F, 0.0F, 4.908739F, 0.0F));
        part.m_171599_("impact_ring_rot18", CubeListBuilder.m_171558_().m_171514_(132, 77).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(20.32535F, 0.0F, -8.41904F, 0.0F, 5.105088F, 0.0F));
        part.m_171599_("impact_ring_rot19", CubeListBuilder.m_171558_().m_171514_(143, 77).m_171481_(-1.85448F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(18.29233F, 0.0F, -12.22255F, 0.0F, 5.301438F, 0.0F));
        part.m_171599_("impact_ring_rot20", CubeListBuilder.m_171558_().m_171514_(197, 77).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(15.55635F, 0.0F, -15.55635F, 0.0F, 5.497787F, 0.0F));
        part.m_171599_("impact_ring_rot21", CubeListBuilder.m_171558_().m_171514_(208, 77).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(12.22255F, 0.0F, -18.29233F, 0.0F, 5.694137F, 0.0F));
        part.m_171599_("impact_ring_rot22", CubeListBuilder.m_171558_().m_171514_(219, 77).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(8.41904F, 0.0F, -20.32535F, 0.0F, 5.890486F, 0.0F));
        part.m_171599_("impact_ring_rot23", CubeListBuilder.m_171558_().m_171514_(230, 77).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(4.29199F, 0.0F, -21.57728F, 0.0F, 6.086836F, 0.0F));
        part.m_171599_("impact_ring_rot24", CubeListBuilder.m_171558_().m_171514_(241, 77).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(0.0F, 0.0F, -22.0F, 0.0F, 6.283185F, 0.0F));
        part.m_171599_("impact_ring_rot25", CubeListBuilder.m_171558_().m_171514_(0, 78).m_171481_(-1.85448F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(-4.29199F, 0.0F, -21.57728F, 0.0F, 6.479535F, 0.0F));
        part.m_171599_("impact_ring_rot26", CubeListBuilder.m_171558_().m_171514_(11, 78).m_171481_(-1.85448F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(-8.41904F, 0.0F, -20.32535F, 0.0F, 6.675884F, 0.0F));
        part.m_171599_("impact_ring_rot27", CubeListBuilder.m_171558_().m_171514_(22, 78).m_171481_(-1.85448F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(-12.22255F, 0.0F, -18.29233F, 0.0F, 6.872234F, 0.0F));
        part.m_171599_("impact_ring_rot28", CubeListBuilder.m_171558_().m_171514_(88, 78).m_171481_(-1.85448F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(-15.55635F, 0.0F, -15.55635F, 0.0F, 7.068583F, 0.0F));
        part.m_171599_("impact_ring_rot29", CubeListBuilder.m_171558_().m_171514_(165, 78).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(-18.29233F, 0.0F, -12.22255F, 0.0F, 7.264933F, 0.0F));
        part.m_171599_("impact_ring_rot30", CubeListBuilder.m_171558_().m_171514_(33, 80).m_171481_(-1.85449F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(-20.32535F, 0.0F, -8.41904F, 0.0F, 7.461283F, 0.0F));
        part.m_171599_("impact_ring_rot31", CubeListBuilder.m_171558_().m_171514_(44, 80).m_171481_(-1.85448F, -0.5F, -0.8F, 3.70897F, 1.0F, 1.6F),
                PartPose.m_171423_(-21.57728F, 0.0F, -4.29199F, 0.0F, 7.657632F, 0.0F));
        // Inner-ring markers at radius 20, placed one unit inside the glyph markers and with the
        // same yaw per compass point.
        part.m_171599_("impact_ring_rot35", CubeListBuilder.m_171558_().m_171514_(217, 80).m_171481_(-0.35F, -0.65F, -0.8F, 0.7F, 1.3F, 1.6F), PartPose.m_171423_(1.5F, -0.45F, 20.0F, 0.0F, 1.570796F, 0.0F));
        part.m_171599_("impact_ring_rot36", CubeListBuilder.m_171558_().m_171514_(246, 69).m_171481_(-0.35F, -0.65F, -1.4F, 0.7F, 1.3F, 2.8F), PartPose.m_171423_(0.0F, -0.45F, 20.0F, 0.0F, 1.570796F, 0.0F));
        part.m_171599_("impact_ring_rot37", CubeListBuilder.m_171558_().m_171514_(222, 80).m_171481_(-0.35F, -0.65F, -0.8F, 0.7F, 1.3F, 1.6F), PartPose.m_171423_(-1.5F, -0.45F, 20.0F, 0.0F, 1.570796F, 0.0F));
        part.m_171599_("impact_ring_rot38", CubeListBuilder.m_171558_().m_171514_(227, 80).m_171481_(-0.35F, -0.65F, -0.8F, 0.7F, 1.3F, 1.6F), PartPose.m_171423_(20.0F, -0.45F, -1.5F, 0.0F, 3.141593F, 0.0F));
        part.m_171599_("impact_ring_rot39", CubeListBuilder.m_171558_().m_171514_(175, 70).m_171481_(-0.35F, -0.65F, -1.4F, 0.7F, 1.3F, 2.8F), PartPose.m_171423_(20.0F, -0.45F, 0.0F, 0.0F, 3.141593F, 0.0F));
        part.m_171599_("impact_ring_rot40", CubeListBuilder.m_171558_().m_171514_(232, 80).m_171481_(-0.35F, -0.65F, -0.8F, 0.7F, 1.3F, 1.6F), PartPose.m_171423_(20.0F, -0.45F, 1.5F, 0.0F, 3.141593F, 0.0F));
        part.m_171599_("impact_ring_rot41", CubeListBuilder.m_171558_().m_171514_(237, 80).m_171481_(-0.35F, -0.65F, -0.8F, 0.7F, 1.3F, 1.6F), PartPose.m_171423_(-1.5F, -0.45F, -20.0F, 0.0F, 4.712389F, 0.0F));
        part.m_171599_("impact_ring_rot42", CubeListBuilder.m_171558_().m_171514_(182, 70).m_171481_(-0.35F, -0.65F, -1.4F, 0.7F, 1.3F, 2.8F), PartPose.m_171423_(0.0F, -0.45F, -20.0F, 0.0F, 4.712389F, 0.0F));
        part.m_171599_("impact_ring_rot43", CubeListBuilder.m_171558_().m_171514_(242, 80).m_171481_(-0.35F, -0.65F, -0.8F, 0.7F, 1.3F, 1.6F), PartPose.m_171423_(1.5F, -0.45F, -20.0F, 0.0F, 4.712389F, 0.0F));
        return part;
    }

    /**
     * The stone bone itself is empty and unrotated, so its single child's pose alone sets the
     * stone's tilt, and the clip can move the bone without undoing that tilt.
     */
    private static PartDefinition boneStone(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("stone", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // A 3x5x3 box centred on its pivot and tilted on all three axes: -0.122173 rad on X (-7
        // degrees), -0.314159 on Y (-18 degrees) and 0.15708 on Z (9 degrees).
        part.m_171599_("stone_rot0", CubeListBuilder.m_171558_().m_171514_(189, 62).m_171481_(-1.5F, -2.5F, -1.5F, 3.0F, 5.0F, 3.0F),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.122173F, -0.314159F, 0.15708F));
        return part;
    }

    /**
     * A single 1x1x1 cube at the root pivot, with no child bones, so any movement has to come from
     * the clip posing this bone directly.
     */
    private static PartDefinition boneMote(final PartDefinition parent) {
        return parent.m_171599_("mote", CubeListBuilder.m_171558_().m_171514_(252, 77).m_171481_(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));
    }

    /**
     * Gives the stored "root" child, not the outer baked part, so code that walks this model
     * starts at the 24-unit pivot bone.
     */
    @Override
    @NotNull
    public ModelPart m_142109_() {
        return this.root;
    }

    /** Direct child bone of the root part, looked up by name. */
    public ModelPart part(final String bone) {
        // Only one level is searched: "seal", "glyph", "impact_ring", "stone" and "mote" are
        // reachable, but a name such as "seal_rot15" is a grandchild, so a lookup for it has to
        // start from the "seal" part.
        return this.root.m_171324_(bone);
    }

    /**
     * Only ageInTicks is used; the entity and the limb and head values have no effect on the pose.
     * For example, 30 ticks become 1.5 seconds and then 1500 ms in setupAnim.
     */
    public void m_6973_(@NotNull final Entity entity, final float limbSwing, final float limbSwingAmount,
                        final float ageInTicks, final float netHeadYaw, final float headPitch) {
        // Converts ticks to seconds (20 ticks per second).
        setupAnim(ageInTicks / 20.0F);
    }

    /**
     * Can be called without an entity; the pose depends only on the time given.
     */
    public void setupAnim(final float seconds) {
        // Reset every bone before sampling the clip at the given time.
        this.root.m_171331_().forEach(ModelPart::m_233569_);
        // Seconds are turned into milliseconds and then truncated by the long cast: 2.5 s becomes
        // 2500 ms, and 0.0015 s becomes 1 ms. ANIMATION_SCRATCH is passed in as the shared work
        // vector.
        KeyframeAnimations.m_232319_(this, MountainSealEffectAnimations.CAST_MOUNTAIN_SEAL,
                (long) (seconds * 1000.0F), 1.0F, ANIMATION_SCRATCH);
    }

    /**
     * Every cube in the root subtree receives the same light, overlay and RGBA values; the model
     * never picks a texture and writes into whatever VertexConsumer it is given.
     */
    @Override
    public void m_7695_(@NotNull final PoseStack poseStack, @NotNull final VertexConsumer consumer,
                        final int packedLight, final int packedOverlay, final float red, final float green,
                        final float blue, final float alpha) {
        // Drawing starts at the stored root, so the pose last set by setupAnim, and the 24-unit
        // root offset, apply to everything drawn.
        this.root.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
