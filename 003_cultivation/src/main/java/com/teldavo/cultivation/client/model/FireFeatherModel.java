/*
 * Builds and animates a small hierarchical entity model whose geometry all hangs under one child
 * named "root". createBodyLayer assembles the mesh through one helper per bone, each attaching its
 * parts beneath the shared root definition, and packs the result against a 64 by 32 texture sheet.
 * The constructor takes the baked tree and keeps its "root" child, which the render override draws
 * and m_142109_ returns. Each animation call picks one clip from the entity's visual stage and
 * applies it through the entity's own AnimationState.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.entity.FireFeatherEntity;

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
import net.minecraft.world.entity.AnimationState;

import org.jetbrains.annotations.NotNull;

public final class FireFeatherModel extends HierarchicalModel<FireFeatherEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "fire_feather"), "main");
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/entity/fire_feather.png");
    public static final ResourceLocation EMISSIVE_TEXTURE = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/entity/fire_feather_emissive.png");
    private final ModelPart root;

    public FireFeatherModel(final ModelPart bakedRoot) {
        // The literal must match the name boneRoot registers, since that is the only top-level
        // part createBodyLayer adds.
        this.root = bakedRoot.m_171324_("root");
    }

    public static LayerDefinition createBodyLayer() {
        final MeshDefinition mesh = new MeshDefinition();
        final PartDefinition parts = mesh.m_171576_();
        // Every later helper receives partRoot, not parts, so all bones become siblings beneath
        // root and inherit its offset; their return values are not used here.
        final PartDefinition partRoot = boneRoot(parts);
        boneCore(partRoot);
        boneFeatherL(partRoot);
        boneFeatherR(partRoot);
        boneTail(partRoot);
        boneBurst(partRoot);
        boneScatter(partRoot);
        boneFlame(partRoot);
        boneFlash(partRoot);
        // The texture offsets in the helpers are laid out against this 64 by 32 sheet.
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    private static PartDefinition boneRoot(final PartDefinition parent) {
        // Root carries no cubes and is offset 24 units on y, an offset every bone below inherits.
        return parent.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 24.0F, 0.0F));
    }

    private static PartDefinition boneCore(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("core", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // Both core cubes share a turn of 0.785398, a quarter of pi, about z; the second is
        // smaller and sits further back, spanning z -4.1 to -0.4 against -2.8 to 3.4 for the
        // first.
        part.m_171599_("core_rot0", CubeListBuilder.m_171558_().m_171514_(22, 0).m_171481_(-1.8F, -1.8F, -2.8F, 3.6F, 3.6F, 6.2F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.785398F));
        part.m_171599_("core_rot1", CubeListBuilder.m_171558_().m_171514_(38, 16).m_171481_(-1.1F, -1.1F, -4.1F, 2.2F, 2.2F, 3.7F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.785398F));
        return part;
    }

    private static PartDefinition boneFeatherL(final PartDefinition parent) {
        // boneFeatherR mirrors this bone: pivot x, cube x ranges and both rotation signs are
        // negated, so this cube spans x 0.05 to 1.15 while its counterpart spans -1.15 to -0.05.
        final PartDefinition part = parent.m_171599_("feather_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.4F, 0.0F, 1.2F));
        part.m_171599_("feather_l_rot0", CubeListBuilder.m_171558_().m_171514_(42, 0).m_171481_(0.05F, -0.6F, -0.6F, 1.1F, 1.1F, 6.5F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.296706F, -0.314159F));
        // The thinner cube starts at z 3.6, overlapping the end of the first cube (z -0.6 to 5.9)
        // and reaching on to z 7.6.
        part.m_171599_("feather_l_rot1", CubeListBuilder.m_171558_().m_171514_(50, 16).m_171481_(0.68F, -0.35F, 3.6F, 0.64F, 0.7F, 4.0F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.296706F, -0.314159F));
        return part;
    }

    private static PartDefinition boneFeatherR(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("feather_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.4F, 0.0F, 1.2F));
        part.m_171599_("feather_r_rot0", CubeListBuilder.m_171558_().m_171514_(42, 8).m_171481_(-1.15F, -0.6F, -0.6F, 1.1F, 1.1F, 6.5F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.296706F, 0.314159F));
        part.m_171599_("feather_r_rot1", CubeListBuilder.m_171558_().m_171514_(15, 18).m_171481_(-1.32F, -0.35F, 3.6F, 0.64F, 0.7F, 4.0F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.296706F, 0.314159F));
        return part;
    }

    private static PartDefinition boneTail(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("tail", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 2.0F));
        // The tail pivot sits 2.0 along z; its three cubes fan in pitch, this one by 0.087266 (pi
        // over 36), the next two by plus and minus 0.20944 (pi over 15), placed on opposite sides
        // in y.
        part.m_171599_("tail_rot0", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.6F, -0.6F, 0.1F, 1.2F, 1.2F, 9.7F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.087266F, 0.0F, 0.0F));
        part.m_171599_("tail_rot1", CubeListBuilder.m_171558_().m_171514_(0, 11).m_171481_(-0.38F, -1.36F, 1.0F, 0.76F, 0.76F, 6.5F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.20944F, 0.0F, 0.0F));
        part.m_171599_("tail_rot2", CubeListBuilder.m_171558_().m_171514_(22, 10).m_171481_(-0.32F, 0.36F, 1.8F, 0.64F, 0.64F, 7.1F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.20944F, 0.0F, 0.0F));
        return part;
    }

    private static PartDefinition boneBurst(final PartDefinition parent) {
        // burst and scatter add named parts with no cubes at the root's origin, so they add places
        // in the part tree but no geometry.
        return parent.m_171599_("burst", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition boneScatter(final PartDefinition parent) {
        return parent.m_171599_("scatter", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition boneFlame(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("flame", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // Unlike the other bones, the flame cubes carry their own pivot offsets, spreading three
        // small flat cubes around the centre at different headings, turned about y by 0.488692,
        // -0.279253 and -0.733038.
        part.m_171599_("flame_rot0", CubeListBuilder.m_171558_().m_171514_(60, 0).m_171481_(-0.325F, -0.11F, -0.475F, 0.65F, 0.22F, 0.95F), PartPose.m_171423_(0.625F, -0.145F, 0.125F, 0.0F, 0.488692F, 0.0F));
        part.m_171599_("flame_rot1", CubeListBuilder.m_171558_().m_171514_(60, 2).m_171481_(-0.45F, -0.09F, -0.3F, 0.9F, 0.18F, 0.6F), PartPose.m_171423_(-0.5F, -0.125F, -0.3F, 0.0F, -0.279253F, 0.0F));
        part.m_171599_("flame_rot2", CubeListBuilder.m_171558_().m_171514_(60, 3).m_171481_(-0.225F, -0.1F, -0.35F, 0.45F, 0.2F, 0.7F), PartPose.m_171423_(-0.975F, -0.135F, 0.45F, 0.0F, -0.733038F, 0.0F));
        return part;
    }

    private static PartDefinition boneFlash(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("flash", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        part.m_171599_("flash_rot0", CubeListBuilder.m_171558_().m_171514_(63, 2).m_171481_(-0.1F, -0.1F, -0.1F, 0.2F, 0.2F, 0.2F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.401426F, 0.296706F, 0.191986F));
        return part;
    }

    @Override
    @NotNull
    public ModelPart m_142109_() {
        return this.root;
    }

    @Override
    public void m_6973_(@NotNull final FireFeatherEntity entity, final float limbSwing, final float limbSwingAmount, final float ageInTicks, final float netHeadYaw, final float headPitch) {
        // This runs on every part before the clip is chosen, so it still happens when the stage's
        // AnimationState turns out null below.
        this.root.m_171331_().forEach(ModelPart::m_233569_);
        // The switch expression has no default, so it lists every stage; each maps to the clip of
        // the same name, and a new stage needs a case here before the code compiles.
        final AnimationDefinition clip = switch (entity.visualStage()) {
            case SPAWN -> FireFeatherAnimations.SPAWN;
            case FLIGHT -> FireFeatherAnimations.FLIGHT;
            case IMPACT_ENTITY -> FireFeatherAnimations.IMPACT_ENTITY;
            case IMPACT_BLOCK -> FireFeatherAnimations.IMPACT_BLOCK;
            case BURN -> FireFeatherAnimations.BURN;
            case RESIDUAL_FLAME -> FireFeatherAnimations.RESIDUAL_FLAME;
            case FADE -> FireFeatherAnimations.FADE;
        };
        final AnimationState state = entity.stageAnimationState();
        // With no AnimationState no clip is applied; otherwise the clip is driven by ageInTicks
        // with 1.0 as the last factor.
        if (state != null) {
            m_233385_(state, clip, ageInTicks, 1.0F);
        }
    }

    @Override
    public void m_7695_(@NotNull final PoseStack poseStack, @NotNull final VertexConsumer consumer, final int packedLight, final int packedOverlay, final float red, final float green, final float blue, final float alpha) {
        // Draws the whole tree from root with the caller's light, overlay and colour values passed
        // through unchanged.
        this.root.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
