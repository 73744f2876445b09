/*
 * Defines a small seed-shaped model built from fixed boxes and plays a keyframe flight clip on it.
 * createBodyLayer hangs a tapered core under root, two leaves under the core and three shards
 * directly under root, on a 64×64 texture. The constructor keeps the baked "root" part. Each
 * frame, m_6973_ first runs m_233569_ over parts from root and then applies
 * MossSeedFlightAnimations.FLIGHT using the entity's flightAnimationState. m_7695_ draws through
 * root.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.entity.MossSeedEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class MossSeedModel extends HierarchicalModel<MossSeedEntity> {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "moss_seed"), "main");

    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/moss_seed.png");

    public static final ResourceLocation EMISSIVE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/moss_seed_emissive.png");

    private final ModelPart root;

    public MossSeedModel(ModelPart bakedRoot) {
        // The name must match the one given in boneRoot.
        this.root = bakedRoot.m_171324_("root");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshDefinition = new MeshDefinition();
        PartDefinition partRoot = meshDefinition.m_171576_();
        // The core must be created before the leaves are attached to it. The shards hang from root
        // instead, so a pose on core carries both leaves but none of the shards.
        PartDefinition root = boneRoot(partRoot);
        PartDefinition core = boneCore(root);
        boneLeafL(core);
        boneLeafR(core);
        boneShardA(root);
        boneShardB(root);
        boneShardC(root);
        return LayerDefinition.m_171565_(meshDefinition, 64, 64);
    }

    private static PartDefinition boneRoot(PartDefinition parent) {
        // Root's pivot is at y = 24, and every other part is placed relative to it.
        return parent.m_171599_("root", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0f, 24.0f, 0.0f));
    }

    private static PartDefinition boneCore(PartDefinition root) {
        PartDefinition core = root.m_171599_("core", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0f, 0.0f, 0.0f));

        // In every m_171481_ call in this file, the first three numbers are minus half the last
        // three (here -0.83 with 1.66), which centres each box on its pose point. All seven core
        // boxes share the same 0.785398 (π/4) Z turn.
        core.m_171599_("core_rot0", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-0.83f, -0.83f, -0.725f, 1.66f, 1.66f, 1.45f), PartPose.m_171423_(0.0f, 0.0f, 0.15f, 0.0f,
                        0.0f, 0.785398f));

        // Along z, the core boxes sit at -2.23, -1.98, -1.5, -0.85, 0.15, 1.16 and 1.68. Their
        // widths run 0.23, 0.55, 0.95, 1.36, 1.66, 1.32 and 0.68, tapering toward both ends and
        // most toward negative z.
        core.m_171599_("core_rot1", CubeListBuilder.m_171558_().m_171514_(8, 0)
                .m_171481_(-0.68f, -0.68f, -0.425f, 1.36f, 1.36f, 0.85f),
                PartPose.m_171423_(0.0f, 0.0f, -0.85f, 0.0f, 0.0f, 0.785398f));

        core.m_171599_("core_rot2", CubeListBuilder.m_171558_().m_171514_(26, 0)
                .m_171481_(-0.475f, -0.475f, -0.325f, 0.95f, 0.95f, 0.65f),
                PartPose.m_171423_(0.0f, 0.0f, -1.5f, 0.0f, 0.0f, 0.785398f));

        core.m_171599_("core_rot3", CubeListBuilder.m_171558_().m_171514_(58, 0)
                .m_171481_(-0.275f, -0.275f, -0.175f, 0.55f, 0.55f, 0.35f),
                PartPose.m_171423_(0.0f, 0.0f, -1.98f, 0.0f, 0.0f, 0.785398f));

        core.m_171599_("core_rot4", CubeListBuilder.m_171558_().m_171514_(60, 0)
                .m_171481_(-0.115f, -0.115f, -0.1f, 0.23f, 0.23f, 0.2f),
                PartPose.m_171423_(0.0f, 0.0f, -2.23f, 0.0f, 0.0f, 0.785398f));

        core.m_171599_("core_rot5", CubeListBuilder.m_171558_().m_171514_(30, 0)
                .m_171481_(-0.66f, -0.66f, -0.325f, 1.32f, 1.32f, 0.65f),
                PartPose.m_171423_(0.0f, 0.0f, 1.16f, 0.0f, 0.0f, 0.785398f));

        core.m_171599_("core_rot6", CubeListBuilder.m_171558_().m_171514_(34, 0)
                .m_171481_(-0.34f, -0.34f, -0.25f, 0.68f, 0.68f, 0.5f),
                PartPose.m_171423_(0.0f, 0.0f, 1.68f, 0.0f, 0.0f, 0.785398f));
        return core;
    }

    private static PartDefinition boneLeafL(PartDefinition core) {
        // The leaf pivots mirror each other in x (0.76 vs -0.76) but not in y (-0.24 vs 0.24).
        PartDefinition leafL = core.m_171599_("leaf_l", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.76f, -0.24f, 0.62f));

        // All four leaf pieces share one rotation, and their positions step along one direction:
        // (0.29954, -0.31409, 0.74361) from piece 0 to 1 and from 1 to 2, then about half that to
        // piece 3. They line up as one blade whose widest piece is the second (0.95).
        leafL.m_171599_("leaf_l_rot0", CubeListBuilder.m_171558_().m_171514_(38, 0)
                .m_171481_(-0.16625f, -0.06f, -0.3675f, 0.3325f, 0.12f, 0.735f),
                PartPose.m_171423_(0.14663f, 0.15005f, -0.12243f, 0.20944f, 0.488692f, -0.383972f));

        leafL.m_171599_("leaf_l_rot1", CubeListBuilder.m_171558_().m_171514_(14, 0)
                .m_171481_(-0.475f, -0.06f, -0.5775f, 0.95f, 0.12f, 1.155f),
                PartPose.m_171423_(0.44617f, -0.16404f, 0.62118f, 0.20944f, 0.488692f, -0.383972f));

        leafL.m_171599_("leaf_l_rot2", CubeListBuilder.m_171558_().m_171514_(42, 0)
                .m_171481_(-0.247f, -0.06f, -0.315f, 0.494f, 0.12f, 0.63f),
                PartPose.m_171423_(0.7457f, -0.47813f, 1.36479f, 0.20944f, 0.488692f, -0.383972f));

        leafL.m_171599_("leaf_l_rot3", CubeListBuilder.m_171558_().m_171514_(62, 0)
                .m_171481_(-0.0855f, -0.06f, -0.168f, 0.171f, 0.12f, 0.336f),
                PartPose.m_171423_(0.89912f, -0.639f, 1.74566f, 0.20944f, 0.488692f, -0.383972f));
        return leafL;
    }

    private static PartDefinition boneLeafR(PartDefinition core) {
        PartDefinition leafR = core.m_171599_("leaf_r", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-0.76f, 0.24f, 0.62f));

        // The right leaf negates the left's x offsets and its Y and Z rotations. Each piece's y
        // offset, though, is 0.29 higher than its left counterpart's (0.44005 vs 0.15005), on top
        // of the parents' 0.48 gap, so the leaves are not exact mirrors.
        leafR.m_171599_("leaf_r_rot0", CubeListBuilder.m_171558_().m_171514_(46, 0)
                .m_171481_(-0.16625f, -0.06f, -0.3675f, 0.3325f, 0.12f, 0.735f),
                PartPose.m_171423_(-0.14663f, 0.44005f, -0.12243f, 0.20944f, -0.488692f, 0.383972f));

        leafR.m_171599_("leaf_r_rot1", CubeListBuilder.m_171558_().m_171514_(20, 0)
                .m_171481_(-0.475f, -0.06f, -0.5775f, 0.95f, 0.12f, 1.155f),
                PartPose.m_171423_(-0.44617f, 0.12596f, 0.62118f, 0.20944f, -0.488692f, 0.383972f));

        leafR.m_171599_("leaf_r_rot2", CubeListBuilder.m_171558_().m_171514_(50, 0)
                .m_171481_(-0.247f, -0.06f, -0.315f, 0.494f, 0.12f, 0.63f),
                PartPose.m_171423_(-0.7457f, -0.18813f, 1.36479f, 0.20944f, -0.488692f, 0.383972f));

        leafR.m_171599_("leaf_r_rot3", CubeListBuilder.m_171558_().m_171514_(14, 2)
                .m_171481_(-0.0855f, -0.06f, -0.168f, 0.171f, 0.12f, 0.336f),
                PartPose.m_171423_(-0.89912f, -0.349f, 1.74566f, 0.20944f, -0.488692f, 0.383972f));
        return leafR;
    }

    private static PartDefinition boneShardA(PartDefinition root) {
        // The three shard pivots all lie past the core's front box, at z 2.52, 2.95 and 3.55, and
        // each shard has its own tilt.
        PartDefinition shardA = root.m_171599_("shard_a", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-2.35f, -0.38f, 2.52f));

        // The four pieces share one rotation, and their offsets lie on one line through the
        // shard's pivot (x/z is 0.2284 for each). Piece 1 is largest at 0.58 × 0.5225 and the ends
        // taper; every piece has 0.12 as its middle size.
        shardA.m_171599_("shard_a_rot0", CubeListBuilder.m_171558_().m_171514_(16, 2)
                .m_171481_(-0.1015f, -0.06f, -0.16625f, 0.203f, 0.12f, 0.3325f),
                PartPose.m_171423_(-0.09658f, -0.10604f, -0.42283f, -0.139626f, 0.296706f, 0.383972f));

        shardA.m_171599_("shard_a_rot1", CubeListBuilder.m_171558_().m_171514_(54, 0)
                .m_171481_(-0.29f, -0.06f, -0.26125f, 0.58f, 0.12f, 0.5225f),
                PartPose.m_171423_(-0.01233f, -0.01354f, -0.05398f, -0.139626f, 0.296706f, 0.383972f));

        shardA.m_171599_("shard_a_rot2", CubeListBuilder.m_171558_().m_171514_(18, 2)
                .m_171481_(-0.1508f, -0.06f, -0.1425f, 0.3016f, 0.12f, 0.285f),
                PartPose.m_171423_(0.07192f, 0.07897f, 0.31488f, -0.139626f, 0.296706f, 0.383972f));

        shardA.m_171599_("shard_a_rot3", CubeListBuilder.m_171558_().m_171514_(20, 2)
                .m_171481_(-0.0522f, -0.06f, -0.076f, 0.1044f, 0.12f, 0.152f),
                PartPose.m_171423_(0.11508f, 0.12635f, 0.5038f, -0.139626f, 0.296706f, 0.383972f));
        return shardA;
    }

    private static PartDefinition boneShardB(PartDefinition root) {
        PartDefinition shardB = root.m_171599_("shard_b", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(1.95f, -1.22f, 2.95f));

        // Same pattern as shard A, again on one line through the pivot (x/z 0.4539), with widths
        // 0.182, 0.52, 0.2704 and 0.0936.
        shardB.m_171599_("shard_b_rot0", CubeListBuilder.m_171558_().m_171514_(22, 2)
                .m_171481_(-0.091f, -0.06f, -0.14525f, 0.182f, 0.12f, 0.2905f),
                PartPose.m_171423_(0.15922f, 0.06142f, -0.35079f, 0.331613f, -0.314159f, -0.471239f));

        shardB.m_171599_("shard_b_rot1", CubeListBuilder.m_171558_().m_171514_(24, 2)
                .m_171481_(-0.26f, -0.06f, -0.22825f, 0.52f, 0.12f, 0.4565f),
                PartPose.m_171423_(0.02033f, 0.00784f, -0.04478f, 0.331613f, -0.314159f, -0.471239f));

        shardB.m_171599_("shard_b_rot2", CubeListBuilder.m_171558_().m_171514_(26, 2)
                .m_171481_(-0.1352f, -0.06f, -0.1245f, 0.2704f, 0.12f, 0.249f),
                PartPose.m_171423_(-0.11856f, -0.04574f, 0.26123f, 0.331613f, -0.314159f, -0.471239f));

        shardB.m_171599_("shard_b_rot3", CubeListBuilder.m_171558_().m_171514_(28, 2)
                .m_171481_(-0.0468f, -0.06f, -0.0664f, 0.0936f, 0.12f, 0.1328f),
                PartPose.m_171423_(-0.1897f, -0.07318f, 0.41797f, 0.331613f, -0.314159f, -0.471239f));
        return shardB;
    }

    private static PartDefinition boneShardC(PartDefinition root) {
        PartDefinition shardC = root.m_171599_("shard_c", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.52f, 1.68f, 3.55f));

        // Same pattern again (x/z about 0.2856). This is the smallest shard, and its largest piece
        // is 0.41 wide.
        shardC.m_171599_("shard_c_rot0", CubeListBuilder.m_171558_().m_171514_(30, 2)
                .m_171481_(-0.07175f, -0.06f, -0.11725f, 0.1435f, 0.12f, 0.2345f),
                PartPose.m_171423_(0.08634f, -0.01692f, -0.30236f, -0.20944f, -0.191986f, 0.645772f));

        shardC.m_171599_("shard_c_rot1", CubeListBuilder.m_171558_().m_171514_(32, 2)
                .m_171481_(-0.205f, -0.06f, -0.18425f, 0.41f, 0.12f, 0.3685f),
                PartPose.m_171423_(0.01102f, -0.00216f, -0.0386f, -0.20944f, -0.191986f, 0.645772f));

        shardC.m_171599_("shard_c_rot2", CubeListBuilder.m_171558_().m_171514_(34, 2)
                .m_171481_(-0.1066f, -0.06f, -0.1005f, 0.2132f, 0.12f, 0.201f),
                PartPose.m_171423_(-0.0643f, 0.0126f, 0.22516f, -0.20944f, -0.191986f, 0.645772f));

        shardC.m_171599_("shard_c_rot3", CubeListBuilder.m_171558_().m_171514_(36, 2)
                .m_171481_(-0.0369f, -0.06f, -0.0536f, 0.0738f, 0.12f, 0.1072f),
                PartPose.m_171423_(-0.10287f, 0.02016f, 0.36026f, -0.20944f, -0.191986f, 0.645772f));
        return shardC;
    }

    @Override
    public @NotNull ModelPart m_142109_() {
        return root;
    }

    @Override
    public void m_6973_(@NotNull MossSeedEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // m_233569_ runs on every part from root.m_171331_() before the clip is applied. The clip
        // runs at ageInTicks with factor 1.0F, and the limb and head arguments are not used.
        root.m_171331_().forEach(ModelPart::m_233569_);
        this.m_233385_(entity.flightAnimationState(), MossSeedFlightAnimations.FLIGHT, ageInTicks, 1.0F);
    }

    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer consumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Draws through root with the caller's light, overlay, colour and alpha unchanged.
        root.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
