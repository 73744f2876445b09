/*
 * Builds and draws an overlay model made of two groups. A head group carries a crest and two
 * ear-feather fans. A body group carries two folded wings, a five-feather tail with tips, and a
 * chest ornament. createBodyLayer describes the whole part tree with fixed offsets, rotations in
 * radians and texture offsets on a 64×64 sheet. The constructor takes the baked tree, keeps the
 * two anchor parts and enlarges the crest and ear fans. headParts and bodyParts return those same
 * anchor instances, and the render override draws head then body with one shared pose stack,
 * light, overlay and colour, so a pose a caller sets on an anchor is used in the next draw.
 */
package com.teldavo.cultivation.client.model.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * 金羽血脉特征模型。
 *
 * <p>部件：
 * <ul>
 *   <li>凰焰花萼：crest + ear_feathers_l + ear_feathers_r（头锚）</li>
 *   <li>聚荣织涡：folded_wing_l + folded_wing_r + tail_root + tail_0..tail_4 + chest_ember（身锚）</li>
 * </ul>
 */
public final class JinYuFeatureModel extends Model implements BloodlineFeatureModel {
    /**
     * Public layer key for this model, made of the mod-namespace path "bloodline_feature_jin_yu"
     * and the layer name "main".
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "bloodline_feature_jin_yu"), "main");

    /**
     * Texture returned by texture(); the UV offsets in every cube below assume a 64×64 image, the
     * size given to the layer definition.
     */
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/feature/jin_yu.png");

    // 头锚 - 挂载凰焰花萼
    private final ModelPart headAnchor;
    // 身锚 - 挂载聚荣织涡
    private final ModelPart bodyAnchor;

    /**
     * Expects the baked form of createBodyLayer: a root with children head_anchor and body_anchor,
     * where the head anchor holds crest, ear_feathers_l and ear_feathers_r. Parts are looked up by
     * string name, so renaming a part in the builder but not here (or the reverse) breaks
     * construction.
     */
    public JinYuFeatureModel(ModelPart bakedRoot) {
        // The base Model receives a render-type factory as a method reference; it is applied to a
        // texture location to obtain the render type used for drawing.
        super(RenderType::m_110458_);
        // The child lookups return the baked parts, which are kept so that the scale changes below
        // and every later render act on the same instances.
        this.headAnchor = bakedRoot.m_171324_("head_anchor");
        this.bodyAnchor = bakedRoot.m_171324_("body_anchor");

        // Scale factors live on the parts themselves, so each one acts about that part's own pivot
        // when it is drawn and carries over to its children; 1.0 leaves the anchor's size
        // unchanged.
        uniformScale(headAnchor, 1.0F);

        // 放大冠羽与耳羽
        uniformScale(headAnchor.m_171324_("crest"), 1.25F);
        // The crest grows by 1.25 about its pivot at (0, -7.55, -0.9), and each ear fan by 1.2
        // about its pivot at (±4.5, -4.6, 1.15). A blade tip 2 units from an ear pivot therefore
        // ends up 2.4 units away. The wings, tail and chest piece keep their built size.
        uniformScale(headAnchor.m_171324_("ear_feathers_l"), 1.2F);
        uniformScale(headAnchor.m_171324_("ear_feathers_r"), 1.2F);
        // The body anchor is set to 1.0 like the head anchor, and none of the body's children are
        // rescaled here.
        uniformScale(bodyAnchor, 1.0F);
    }

    /**
     * Describes the full part tree. Each bone helper adds one named part under the parent it is
     * given and returns that part, so a parent must be built before its children. Each tip is
     * built on the definition its tail returned, which places the tip's offset in that tail's
     * space.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // Both anchors hang directly under the mesh root with zero offset and rotation, so they
        // coincide with the root until a caller poses them.
        PartDefinition root = mesh.m_171576_();

        PartDefinition head_anchor = boneHeadAnchor(root);
        boneCrest(head_anchor);
        boneEarFeathersR(head_anchor);
        boneEarFeathersL(head_anchor);

        // Wings and the chest ornament attach straight to the body anchor; only the five tails go
        // through tail_root.
        PartDefinition body_anchor = boneBodyAnchor(root);
        boneFoldedWingR(body_anchor);
        boneFoldedWingL(body_anchor);
        // tail_root sits 9 units along y and 2.65 along z in the body anchor. Tails 0 to 4 attach
        // to it at x 1.0, 0.5, 0, -0.5 and -1.0.
        PartDefinition tail_root = boneTailRoot(body_anchor);
        PartDefinition tail_0 = boneTail0(tail_root);
        // Offsets add along the chain because none of these groups is rotated. tail_tip_0 at (2.4,
        // 6.1, 5.2) on tail_0 at (1.0, 0.1, 0.4) on tail_root at (0, 9, 2.65) puts the tip pivot
        // at (3.4, 15.2, 8.25) in body-anchor space.
        boneTailTip0(tail_0);
        PartDefinition tail_1 = boneTail1(tail_root);
        boneTailTip1(tail_1);
        PartDefinition tail_2 = boneTail2(tail_root);
        boneTailTip2(tail_2);
        PartDefinition tail_3 = boneTail3(tail_root);
        boneTailTip3(tail_3);
        PartDefinition tail_4 = boneTail4(tail_root);
        boneTailTip4(tail_4);
        boneChestEmber(body_anchor);

        // The cubes' UV offsets are scaled against the 64×64 size given here, so the texture image
        // must be that size for them to line up.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Empty group with no offset or rotation; the crest and ear fans are positioned relative to
     * it.
     */
    private static PartDefinition boneHeadAnchor(PartDefinition root) {
        return root.m_171599_("head_anchor", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * Besides its flat base box, the crest has fifteen blades in five columns of three (long,
     * medium, short), with columns near x ±2.5, ±1.3 and 0. Side columns are mirrored pairs: rot0
     * sits at x 2.44 with roll 0.124861, and rot12 at x -2.44 with roll -0.124861. Further back
     * along a column the blades shorten and lean further back; for the centre column the pitch
     * goes -0.418819, -0.678154, -1.091277.
     */
    private static PartDefinition boneCrest(PartDefinition head_anchor) {
        // 凰焰花萼 16 片
        PartDefinition crest = head_anchor.m_171599_("crest", CubeListBuilder.m_171558_().m_171514_(0, 14).m_171481_(-2.7F, -0.43F, -0.5F, 5.4F, 0.38F, 0.9F), PartPose.m_171423_(0.0F, -7.55F, -0.9F, 0.0F, 0.0F, 0.0F));

        // Each blade box spans y from minus its height to 0, so it grows toward -y from its pivot
        // and then leans by the pose's pitch and roll. Every crest blade is 0.34 thick in z.
        crest.m_171599_("crest_rot0", CubeListBuilder.m_171558_().m_171514_(4, 6).m_171481_(-0.55F, -2.32404F, -0.17F, 1.1F, 2.32404F, 0.34F), PartPose.m_171423_(2.44F, -0.2F, 0.45F, -0.567892F, 0.0F, 0.124861F));

        crest.m_171599_("crest_rot1", CubeListBuilder.m_171558_().m_171514_(20, 6).m_171481_(-0.4235F, -2.04734F, -0.17F, 0.847F, 2.04734F, 0.34F), PartPose.m_171423_(2.684F, -2.144F, 1.7F, -0.858831F, 0.0F, 0.091337F));

        crest.m_171599_("crest_rot2", CubeListBuilder.m_171558_().m_171514_(32, 14).m_171481_(-0.198F, -0.95779F, -0.17F, 0.396F, 0.95779F, 0.34F), PartPose.m_171423_(2.806F, -3.476F, 3.25F, -1.221651F, 0.0F, 0.149494F));

        crest.m_171599_("crest_rot3", CubeListBuilder.m_171558_().m_171514_(24, 6).m_171481_(-0.55F, -2.68752F, -0.17F, 1.1F, 2.68752F, 0.34F), PartPose.m_171423_(1.22F, -0.2F, 0.2F, -0.483762F, 0.0F, 0.051302F));

        crest.m_171599_("crest_rot4", CubeListBuilder.m_171558_().m_171514_(28, 6).m_171481_(-0.4235F, -2.24869F, -0.17F, 0.847F, 2.24869F, 0.34F), PartPose.m_171423_(1.342F, -2.576F, 1.45F, -0.760509F, 0.0F, 0.037452F));

        crest.m_171599_("crest_rot5", CubeListBuilder.m_171558_().m_171514_(34, 14).m_171481_(-0.198F, -0.98357F, -0.17F, 0.396F, 0.98357F, 0.34F), PartPose.m_171423_(1.403F, -4.204F, 3.0F, -1.155591F, 0.0F, 0.061538F));

        crest.m_171599_("crest_rot6", CubeListBuilder.m_171558_().m_171514_(32, 6).m_171481_(-0.55F, -3.07366F, -0.17F, 1.1F, 3.07366F, 0.34F), PartPose.m_171423_(0.0F, -0.2F, -0.05F, -0.418819F, 0.0F, 0.0F));

        crest.m_171599_("crest_rot7", CubeListBuilder.m_171558_().m_171514_(36, 6).m_171481_(-0.4235F, -2.47068F, -0.17F, 0.847F, 2.47068F, 0.34F), PartPose.m_171423_(0.0F, -3.008F, 1.2F, -0.678154F, 0.0F, 0.0F));

        crest.m_171599_("crest_rot8", CubeListBuilder.m_171558_().m_171514_(36, 14).m_171481_(-0.198F, -1.01441F, -0.17F, 0.396F, 1.01441F, 0.34F), PartPose.m_171423_(0.0F, -4.932F, 2.75F, -1.091277F, 0.0F, 0.0F));

        crest.m_171599_("crest_rot9", CubeListBuilder.m_171558_().m_171514_(40, 6).m_171481_(-0.55F, -2.68752F, -0.17F, 1.1F, 2.68752F, 0.34F), PartPose.m_171423_(-1.22F, -0.2F, 0.2F, -0.483762F, 0.0F, -0.051302F));

        crest.m_171599_("crest_rot10", CubeListBuilder.m_171558_().m_171514_(8, 6).m_171481_(-0.4235F, -2.24869F, -0.17F, 0.847F, 2.24869F, 0.34F), PartPose.m_171423_(-1.342F, -2.576F, 1.45F, -0.760509F, 0.0F, -0.037452F));

        crest.m_171599_("crest_rot11", CubeListBuilder.m_171558_().m_171514_(28, 14).m_171481_(-0.198F, -0.98357F, -0.17F, 0.396F, 0.98357F, 0.34F), PartPose.m_171423_(-1.403F, -4.204F, 3.0F, -1.155591F, 0.0F, -0.061538F));

        crest.m_171599_("crest_rot12", CubeListBuilder.m_171558_().m_171514_(12, 6).m_171481_(-0.55F, -2.32404F, -0.17F, 1.1F, 2.32404F, 0.34F), PartPose.m_171423_(-2.44F, -0.2F, 0.45F, -0.567892F, 0.0F, -0.124861F));

        crest.m_171599_("crest_rot13", CubeListBuilder.m_171558_().m_171514_(16, 6).m_171481_(-0.4235F, -2.04734F, -0.17F, 0.847F, 2.04734F, 0.34F), PartPose.m_171423_(-2.684F, -2.144F, 1.7F, -0.858831F, 0.0F, -0.091337F));

        crest.m_171599_("crest_rot14", CubeListBuilder.m_171558_().m_171514_(30, 14).m_171481_(-0.198F, -0.95779F, -0.17F, 0.396F, 0.95779F, 0.34F), PartPose.m_171423_(-2.806F, -3.476F, 3.25F, -1.221651F, 0.0F, -0.149494F));

        return crest;
    }

    /**
     * Six blades in two rows of three. In each row, rot0 to rot2 and rot3 to rot5 run long,
     * medium, short, stepping outward in x and back in z. Roll rises along a row (0.982794,
     * 1.365401, 2.265535 in the first) so the blades spread into a fan.
     */
    private static PartDefinition boneEarFeathersR(PartDefinition head_anchor) {
        // 右耳羽 6 片
        PartDefinition ear_feathers_r = head_anchor.m_171599_("ear_feathers_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(4.5F, -4.6F, 1.15F, 0.0F, 0.0F, 0.0F));

        ear_feathers_r.m_171599_("ear_feathers_r_rot0", CubeListBuilder.m_171558_().m_171514_(18, 14).m_171481_(-0.41F, -1.58193F, -0.125F, 0.82F, 1.58193F, 0.25F), PartPose.m_171423_(0.03F, 0.1F, -0.45F, -0.96453F, 0.0F, 0.982794F));

        ear_feathers_r.m_171599_("ear_feathers_r_rot1", CubeListBuilder.m_171558_().m_171514_(46, 14).m_171481_(-0.3157F, -1.34272F, -0.125F, 0.6314F, 1.34272F, 0.25F), PartPose.m_171423_(0.78F, -0.4F, 0.85F, -1.196993F, 0.0F, 1.365401F));

        ear_feathers_r.m_171599_("ear_feathers_r_rot2", CubeListBuilder.m_171558_().m_171514_(48, 14).m_171481_(-0.1476F, -0.57175F, -0.125F, 0.2952F, 0.57175F, 0.25F), PartPose.m_171423_(1.26F, -0.5F, 2.1F, -1.294074F, 0.0F, 2.265535F));

        ear_feathers_r.m_171599_("ear_feathers_r_rot3", CubeListBuilder.m_171558_().m_171514_(22, 14).m_171481_(-0.41F, -1.70441F, -0.125F, 0.82F, 1.70441F, 0.25F), PartPose.m_171423_(0.03F, 0.9F, -0.15F, -0.914184F, 0.0F, 0.956133F));

        ear_feathers_r.m_171599_("ear_feathers_r_rot4", CubeListBuilder.m_171558_().m_171514_(50, 14).m_171481_(-0.3157F, -1.33694F, -0.125F, 0.6314F, 1.33694F, 0.25F), PartPose.m_171423_(0.88F, 0.3F, 1.2F, -1.208183F, 0.0F, 1.135443F));

        // A roll of 1.570796 rad is a quarter turn, which swings this last blade from pointing
        // along -y to pointing along the x axis.
        ear_feathers_r.m_171599_("ear_feathers_r_rot5", CubeListBuilder.m_171558_().m_171514_(52, 14).m_171481_(-0.1476F, -0.55444F, -0.125F, 0.2952F, 0.55444F, 0.25F), PartPose.m_171423_(1.31F, 0.1F, 2.45F, -1.444204F, 0.0F, 1.570796F));

        return ear_feathers_r;
    }

    /**
     * Mirror of the right fan. The pivot x, every blade's x offset and every roll change sign,
     * while y, z, pitch and sizes stay the same. Only the texture offsets differ, so each blade
     * samples its own texels.
     */
    private static PartDefinition boneEarFeathersL(PartDefinition head_anchor) {
        PartDefinition ear_feathers_l = head_anchor.m_171599_("ear_feathers_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(-4.5F, -4.6F, 1.15F, 0.0F, 0.0F, 0.0F));

        ear_feathers_l.m_171599_("ear_feathers_l_rot0", CubeListBuilder.m_171558_().m_171514_(60, 12).m_171481_(-0.41F, -1.58193F, -0.125F, 0.82F, 1.58193F, 0.25F), PartPose.m_171423_(-0.03F, 0.1F, -0.45F, -0.96453F, 0.0F, -0.982794F));

        ear_feathers_l.m_171599_("ear_feathers_l_rot1", CubeListBuilder.m_171558_().m_171514_(38, 14).m_171481_(-0.3157F, -1.34272F, -0.125F, 0.6314F, 1.34272F, 0.25F), PartPose.m_171423_(-0.78F, -0.4F, 0.85F, -1.196993F, 0.0F, -1.365401F));

        ear_feathers_l.m_171599_("ear_feathers_l_rot2", CubeListBuilder.m_171558_().m_171514_(40, 14).m_171481_(-0.1476F, -0.57175F, -0.125F, 0.2952F, 0.57175F, 0.25F), PartPose.m_171423_(-1.26F, -0.5F, 2.1F, -1.294074F, 0.0F, -2.265535F));

        ear_feathers_l.m_171599_("ear_feathers_l_rot3", CubeListBuilder.m_171558_().m_171514_(14, 14).m_171481_(-0.41F, -1.70441F, -0.125F, 0.82F, 1.70441F, 0.25F), PartPose.m_171423_(-0.03F, 0.9F, -0.15F, -0.914184F, 0.0F, -0.956133F));

        ear_feathers_l.m_171599_("ear_feathers_l_rot4", CubeListBuilder.m_171558_().m_171514_(42, 14).m_171481_(-0.3157F, -1.33694F, -0.125F, 0.6314F, 1.33694F, 0.25F), PartPose.m_171423_(-0.88F, 0.3F, 1.2F, -1.208183F, 0.0F, -1.135443F));

        ear_feathers_l.m_171599_("ear_feathers_l_rot5", CubeListBuilder.m_171558_().m_171514_(44, 14).m_171481_(-0.1476F, -0.55444F, -0.125F, 0.2952F, 0.55444F, 0.25F), PartPose.m_171423_(-1.31F, 0.1F, 2.45F, -1.444204F, 0.0F, -1.570796F));

        return ear_feathers_l;
    }

    /**
     * Empty group at the origin with no rotation; the wings, tail and chest ornament are offset
     * from it.
     */
    private static PartDefinition boneBodyAnchor(PartDefinition root) {
        return root.m_171599_("body_anchor", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * The right wing group sits at (2.55, 1.6, 2.45) unrotated. Its blades form four columns of
     * upper, middle and small blades, and each next column starts about 0.51 further in x, 0.26 in
     * y and 0.32 in z. Upper blades narrow from 1.12 to 0.88 wide, while middle blades lengthen
     * from 1.97 to 2.60.
     */
    private static PartDefinition boneFoldedWingR(PartDefinition body_anchor) {
        // 右翼 12 片
        PartDefinition folded_wing_r = body_anchor.m_171599_("folded_wing_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(2.55F, 1.6F, 2.45F));

        // A roll near a half turn flips the blade from growing toward -y to growing toward +y.
        // Upper blades use rolls just under +π (2.854311 here), while middle and small blades use
        // rolls just past -π (-2.934096 for rot1). The two rows therefore tilt slightly opposite
        // ways from the vertical.
        folded_wing_r.m_171599_("folded_wing_r_rot0", CubeListBuilder.m_171558_().m_171514_(12, 10).m_171481_(-0.56F, -2.33968F, -0.15F, 1.12F, 2.33968F, 0.3F), PartPose.m_171423_(-0.3F, 0.4F, 0.07F, -0.197897F, 0.0F, 2.854311F));

        folded_wing_r.m_171599_("folded_wing_r_rot1", CubeListBuilder.m_171558_().m_171514_(16, 10).m_171481_(-0.4312F, -1.96949F, -0.15F, 0.8624F, 1.96949F, 0.3F), PartPose.m_171423_(0.35F, 2.6F, 0.53F, -0.16835F, 0.0F, -2.934096F));

        folded_wing_r.m_171599_("folded_wing_r_rot2", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171481_(-0.2016F, -0.69239F, -0.15F, 0.4032F, 0.69239F, 0.3F), PartPose.m_171423_(-0.05F, 4.5F, 0.86F, -0.188877F, 0.0F, -2.843094F));

        folded_wing_r.m_171599_("folded_wing_r_rot3", CubeListBuilder.m_171558_().m_171514_(20, 10).m_171481_(-0.52F, -2.31154F, -0.15F, 1.04F, 2.31154F, 0.3F), PartPose.m_171423_(0.21F, 0.66F, 0.39F, -0.200339F, 0.0F, 2.900897F));

        folded_wing_r.m_171599_("folded_wing_r_rot4", CubeListBuilder.m_171558_().m_171514_(24, 10).m_171481_(-0.4004F, -2.1772F, -0.15F, 0.8008F, 2.1772F, 0.3F), PartPose.m_171423_(0.75F, 2.86F, 0.85F, -0.152157F, 0.0F, -2.968805F));

        folded_wing_r.m_171599_("folded_wing_r_rot5", CubeListBuilder.m_171558_().m_171514_(2, 16).m_171481_(-0.1872F, -0.75173F, -0.15F, 0.3744F, 0.75173F, 0.3F), PartPose.m_171423_(0.38F, 4.98F, 1.18F, -0.173808F, 0.0F, -2.854017F));

        folded_wing_r.m_171599_("folded_wing_r_rot6", CubeListBuilder.m_171558_().m_171514_(28, 10).m_171481_(-0.48F, -2.28834F, -0.15F, 0.96F, 2.28834F, 0.3F), PartPose.m_171423_(0.72F, 0.92F, 0.71F, -0.202398F, 0.0F, 2.948571F));

        folded_wing_r.m_171599_("folded_wing_r_rot7", CubeListBuilder.m_171558_().m_171514_(32, 10).m_171481_(-0.3696F, -2.38749F, -0.15F, 0.7392F, 2.38749F, 0.3F), PartPose.m_171423_(1.15F, 3.12F, 1.17F, -0.138664F, 0.0F, -2.997303F));

        folded_wing_r.m_171599_("folded_wing_r_rot8", CubeListBuilder.m_171558_().m_171514_(4, 16).m_171481_(-0.1728F, -0.8113F, -0.15F, 0.3456F, 0.8113F, 0.3F), PartPose.m_171423_(0.81F, 5.46F, 1.5F, -0.160931F, 0.0F, -2.863293F));

        folded_wing_r.m_171599_("folded_wing_r_rot9", CubeListBuilder.m_171558_().m_171514_(36, 10).m_171481_(-0.44F, -2.27024F, -0.15F, 0.88F, 2.27024F, 0.3F), PartPose.m_171423_(1.23F, 1.18F, 1.03F, -0.204034F, 0.0F, 2.997151F));

        folded_wing_r.m_171599_("folded_wing_r_rot10", CubeListBuilder.m_171558_().m_171514_(42, 10).m_171481_(-0.3388F, -2.59973F, -0.15F, 0.6776F, 2.59973F, 0.3F), PartPose.m_171423_(1.55F, 3.38F, 1.49F, -0.12728F, 0.0F, -3.021086F));

        folded_wing_r.m_171599_("folded_wing_r_rot11", CubeListBuilder.m_171558_().m_171514_(62, 14).m_171481_(-0.1584F, -0.87103F, -0.15F, 0.3168F, 0.87103F, 0.3F), PartPose.m_171423_(1.24F, 5.94F, 1.82F, -0.149808F, 0.0F, -2.871267F));

        return folded_wing_r;
    }

    /**
     * Each blade keeps its right-wing y, z, pitch and size but swaps the sign of its x offset and
     * roll. For example, rot0 moves from (-0.3, 0.4, 0.07) with roll 2.854311 to (0.3, 0.4, 0.07)
     * with roll -2.854311. Every blade has its own texture offset.
     */
    private static PartDefinition boneFoldedWingL(PartDefinition body_anchor) {
        // 左翼为右翼镜像（x 与 z 旋转取反）
        PartDefinition folded_wing_l = body_anchor.m_171599_("folded_wing_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(-2.55F, 1.6F, 2.45F));

        folded_wing_l.m_171599_("folded_wing_l_rot0", CubeListBuilder.m_171558_().m_171514_(44, 6).m_171481_(-0.56F, -2.33968F, -0.15F, 1.12F, 2.33968F, 0.3F), PartPose.m_171423_(0.3F, 0.4F, 0.07F, -0.197897F, 0.0F, -2.854311F));

        folded_wing_l.m_171599_("folded_wing_l_rot1", CubeListBuilder.m_171558_().m_171514_(48, 6).m_171481_(-0.4312F, -1.96949F, -0.15F, 0.8624F, 1.96949F, 0.3F), PartPose.m_171423_(-0.35F, 2.6F, 0.53F, -0.16835F, 0.0F, 2.934096F));

        folded_wing_l.m_171599_("folded_wing_l_rot2", CubeListBuilder.m_171558_().m_171514_(56, 14).m_171481_(-0.2016F, -0.69239F, -0.15F, 0.4032F, 0.69239F, 0.3F), PartPose.m_171423_(0.05F, 4.5F, 0.86F, -0.188877F, 0.0F, 2.843094F));

        folded_wing_l.m_171599_("folded_wing_l_rot3", CubeListBuilder.m_171558_().m_171514_(52, 6).m_171481_(-0.52F, -2.31154F, -0.15F, 1.04F, 2.31154F, 0.3F), PartPose.m_171423_(-0.21F, 0.66F, 0.39F, -0.200339F, 0.0F, -2.900897F));

        folded_wing_l.m_171599_("folded_wing_l_rot4", CubeListBuilder.m_171558_().m_171514_(56, 6).m_171481_(-0.4004F, -2.1772F, -0.15F, 0.8008F, 2.1772F, 0.3F), PartPose.m_171423_(-0.75F, 2.86F, 0.85F, -0.152157F, 0.0F, 2.968805F));

        folded_wing_l.m_171599_("folded_wing_l_rot5", CubeListBuilder.m_171558_().m_171514_(58, 14).m_171481_(-0.1872F, -0.75173F, -0.15F, 0.3744F, 0.75173F, 0.3F), PartPose.m_171423_(-0.38F, 4.98F, 1.18F, -0.173808F, 0.0F, 2.854017F));

        folded_wing_l.m_171599_("folded_wing_l_rot6", CubeListBuilder.m_171558_().m_171514_(60, 6).m_171481_(-0.48F, -2.28834F, -0.15F, 0.96F, 2.28834F, 0.3F), PartPose.m_171423_(-0.72F, 0.92F, 0.71F, -0.202398F, 0.0F, -2.948571F));

        folded_wing_l.m_171599_("folded_wing_l_rot7", CubeListBuilder.m_171558_().m_171514_(4, 10).m_171481_(-0.3696F, -2.38749F, -0.15F, 0.7392F, 2.38749F, 0.3F), PartPose.m_171423_(-1.15F, 3.12F, 1.17F, -0.138664F, 0.0F, 2.997303F));

        folded_wing_l.m_171599_("folded_wing_l_rot8", CubeListBuilder.m_171558_().m_171514_(60, 14).m_171481_(-0.1728F, -0.8113F, -0.15F, 0.3456F, 0.8113F, 0.3F), PartPose.m_171423_(-0.81F, 5.46F, 1.5F, -0.160931F, 0.0F, 2.863293F));

        folded_wing_l.m_171599_("folded_wing_l_rot9", CubeListBuilder.m_171558_().m_171514_(8, 10).m_171481_(-0.44F, -2.27024F, -0.15F, 0.88F, 2.27024F, 0.3F), PartPose.m_171423_(-1.23F, 1.18F, 1.03F, -0.204034F, 0.0F, -2.997151F));

        folded_wing_l.m_171599_("folded_wing_l_rot10", CubeListBuilder.m_171558_().m_171514_(40, 10).m_171481_(-0.3388F, -2.59973F, -0.15F, 0.6776F, 2.59973F, 0.3F), PartPose.m_171423_(-1.55F, 3.38F, 1.49F, -0.12728F, 0.0F, 3.021086F));

        folded_wing_l.m_171599_("folded_wing_l_rot11", CubeListBuilder.m_171558_().m_171514_(54, 14).m_171481_(-0.1584F, -0.87103F, -0.15F, 0.3168F, 0.87103F, 0.3F), PartPose.m_171423_(-1.24F, 5.94F, 1.82F, -0.149808F, 0.0F, 2.871267F));

        return folded_wing_l;
    }

    private static PartDefinition boneTailRoot(PartDefinition body_anchor) {
        // This is the only box on the tail: a bar 3.1 wide centred on x, from -1.55 to 1.55, which
        // spans the tail attachment points at x -1.0 to 1.0.
        return body_anchor.m_171599_("tail_root", CubeListBuilder.m_171558_().m_171514_(56, 10).m_171481_(-1.55F, -0.4F, -0.19F, 3.1F, 0.65F, 0.65F), PartPose.m_171419_(0.0F, 9.0F, 2.65F));
    }

    /**
     * Each tail group holds two broad segments (rot0, rot1) and two slim 0.13 by 0.12 boxes (rot2,
     * rot3). The slim boxes copy the broad segments' pitch and roll and sit slightly off their
     * pivots, laying a thin strip along each broad segment.
     */
    private static PartDefinition boneTail0(PartDefinition tail_root) {
        PartDefinition tail_0 = tail_root.m_171599_("tail_0", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.0F, 0.1F, 0.4F));

        // The first segment pivots at the group origin, and the second starts at (1.2, 3.4, 2.2).
        // Both are flipped by rolls near a half turn (2.8023, 2.723368), and the second leans
        // further back (pitch -0.793013 against -0.547864).
        tail_0.m_171599_("tail_0_rot0", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.575F, -4.22374F, -0.125F, 1.15F, 4.22374F, 0.25F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.547864F, 0.0F, 2.8023F));

        tail_0.m_171599_("tail_0_rot1", CubeListBuilder.m_171558_().m_171514_(4, 0).m_171481_(-0.5F, -4.2107F, -0.125F, 1.0F, 4.2107F, 0.25F), PartPose.m_171423_(1.2F, 3.4F, 2.2F, -0.793013F, 0.0F, 2.723368F));

        tail_0.m_171599_("tail_0_rot2", CubeListBuilder.m_171558_().m_171514_(40, 0).m_171481_(-0.065F, -4.22374F, -0.06F, 0.13F, 4.22374F, 0.12F), PartPose.m_171423_(-0.03987F, -0.11297F, 0.19634F, -0.547864F, 0.0F, 2.8023F));

        tail_0.m_171599_("tail_0_rot3", CubeListBuilder.m_171558_().m_171514_(42, 0).m_171481_(-0.065F, -4.2107F, -0.06F, 0.13F, 4.2107F, 0.12F), PartPose.m_171423_(1.13345F, 3.25026F, 2.36139F, -0.793013F, 0.0F, 2.723368F));

        return tail_0;
    }

    private static PartDefinition boneTailTip0(PartDefinition tail_0) {
        // The tip pivot is given in tail_0's space. Its three boxes are a broad blade, a small
        // blade and a slim strip that repeats the broad blade's rotation.
        PartDefinition tail_tip_0 = tail_0.m_171599_("tail_tip_0", CubeListBuilder.m_171558_(), PartPose.m_171419_(2.4F, 6.1F, 5.2F));

        tail_tip_0.m_171599_("tail_tip_0_rot0", CubeListBuilder.m_171558_().m_171514_(44, 10).m_171481_(-0.37F, -3.29351F, -0.125F, 0.74F, 3.29351F, 0.25F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.861882F, 0.0F, 2.828691F));

        tail_tip_0.m_171599_("tail_tip_0_rot1", CubeListBuilder.m_171558_().m_171514_(6, 16).m_171481_(-0.19F, -0.82256F, -0.125F, 0.38F, 0.82256F, 0.25F), PartPose.m_171423_(0.66F, 2.04F, 2.5F, -0.995163F, 0.0F, 2.727903F));

        tail_tip_0.m_171599_("tail_tip_0_rot2", CubeListBuilder.m_171558_().m_171514_(46, 10).m_171481_(-0.065F, -3.29351F, -0.06F, 0.13F, 3.29351F, 0.12F), PartPose.m_171423_(-0.05374F, -0.16611F, 0.14973F, -0.861882F, 0.0F, 2.828691F));

        return tail_tip_0;
    }

    /**
     * Same layout as tail_0 with half the x spread: the group sits at x 0.5 and the second segment
     * at x 0.6. Rolls are closer to a half turn (2.978666, 2.94094), and the blades are slightly
     * longer.
     */
    private static PartDefinition boneTail1(PartDefinition tail_root) {
        PartDefinition tail_1 = tail_root.m_171599_("tail_1", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.5F, 0.1F, 0.4F));

        tail_1.m_171599_("tail_1_rot0", CubeListBuilder.m_171558_().m_171514_(8, 0).m_171481_(-0.575F, -4.30378F, -0.125F, 1.15F, 4.30378F, 0.25F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.536556F, 0.0F, 2.978666F));

        tail_1.m_171599_("tail_1_rot1", CubeListBuilder.m_171558_().m_171514_(12, 0).m_171481_(-0.5F, -4.46682F, -0.125F, 1.0F, 4.46682F, 0.25F), PartPose.m_171423_(0.6F, 3.65F, 2.2F, -0.831259F, 0.0F, 2.94094F));

        tail_1.m_171599_("tail_1_rot2", CubeListBuilder.m_171558_().m_171514_(44, 0).m_171481_(-0.065F, -4.30378F, -0.06F, 0.13F, 4.30378F, 0.12F), PartPose.m_171423_(-0.01907F, -0.11601F, 0.19768F, -0.536556F, 0.0F, 2.978666F));

        tail_1.m_171599_("tail_1_rot3", CubeListBuilder.m_171558_().m_171514_(46, 0).m_171481_(-0.065F, -4.46682F, -0.06F, 0.13F, 4.46682F, 0.12F), PartPose.m_171423_(0.56613F, 3.48349F, 2.35501F, -0.831259F, 0.0F, 2.94094F));

        return tail_1;
    }

    private static PartDefinition boneTailTip1(PartDefinition tail_1) {
        PartDefinition tail_tip_1 = tail_1.m_171599_("tail_tip_1", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.2F, 6.6F, 5.5F));

        tail_tip_1.m_171599_("tail_tip_1_rot0", CubeListBuilder.m_171558_().m_171514_(60, 0).m_171481_(-0.37F, -3.76747F, -0.125F, 0.74F, 3.76747F, 0.25F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.899506F, 0.0F, 3.000299F));

        tail_tip_1.m_171599_("tail_tip_1_rot1", CubeListBuilder.m_171558_().m_171514_(8, 16).m_171481_(-0.19F, -0.84345F, -0.125F, 0.38F, 0.84345F, 0.25F), PartPose.m_171423_(0.33F, 2.32F, 2.95F, -1.022937F, 0.0F, 2.935269F));

        tail_tip_1.m_171599_("tail_tip_1_rot2", CubeListBuilder.m_171558_().m_171514_(48, 10).m_171481_(-0.065F, -3.76747F, -0.06F, 0.13F, 3.76747F, 0.12F), PartPose.m_171423_(-0.02536F, -0.1783F, 0.14306F, -0.899506F, 0.0F, 3.000299F));

        return tail_tip_1;
    }

    /**
     * Centre tail: every x offset is 0 and every roll is -3.141593, a full half turn, so it points
     * along +y with no sideways lean. Its segments, at 4.48 and 4.82, are the longest of the five
     * tails.
     */
    private static PartDefinition boneTail2(PartDefinition tail_root) {
        PartDefinition tail_2 = tail_root.m_171599_("tail_2", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.1F, 0.4F));

        tail_2.m_171599_("tail_2_rot0", CubeListBuilder.m_171558_().m_171514_(16, 0).m_171481_(-0.575F, -4.47772F, -0.125F, 1.15F, 4.47772F, 0.25F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.513606F, 0.0F, -3.141593F));

        tail_2.m_171599_("tail_2_rot1", CubeListBuilder.m_171558_().m_171514_(20, 0).m_171481_(-0.5F, -4.81664F, -0.125F, 1.0F, 4.81664F, 0.25F), PartPose.m_171423_(0.0F, 3.9F, 2.2F, -0.844154F, 0.0F, -3.141593F));

        tail_2.m_171599_("tail_2_rot2", CubeListBuilder.m_171558_().m_171514_(48, 0).m_171481_(-0.065F, -4.47772F, -0.06F, 0.13F, 4.47772F, 0.12F), PartPose.m_171423_(0.0F, -0.113F, 0.20033F, -0.513606F, 0.0F, -3.141593F));

        tail_2.m_171599_("tail_2_rot3", CubeListBuilder.m_171558_().m_171514_(50, 0).m_171481_(-0.065F, -4.81664F, -0.06F, 0.13F, 4.81664F, 0.12F), PartPose.m_171423_(0.0F, 3.7281F, 2.3528F, -0.844154F, 0.0F, -3.141593F));

        return tail_2;
    }

    /**
     * Centre tip at x 0 in tail_2's space; its three boxes use the same half-turn roll as the
     * tail.
     */
    private static PartDefinition boneTailTip2(PartDefinition tail_2) {
        PartDefinition tail_tip_2 = tail_2.m_171599_("tail_tip_2", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 7.1F, 5.8F));

        tail_tip_2.m_171599_("tail_tip_2_rot0", CubeListBuilder.m_171558_().m_171514_(62, 0).m_171481_(-0.37F, -4.28019F, -0.125F, 0.74F, 4.28019F, 0.25F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.91795F, 0.0F, -3.141593F));

        tail_tip_2.m_171599_("tail_tip_2_rot1", CubeListBuilder.m_171558_().m_171514_(10, 16).m_171481_(-0.19F, -0.87464F, -0.125F, 0.38F, 0.87464F, 0.25F), PartPose.m_171423_(0.0F, 2.6F, 3.4F, -1.030377F, 0.0F, -3.141593F));

        tail_tip_2.m_171599_("tail_tip_2_rot2", CubeListBuilder.m_171558_().m_171514_(0, 6).m_171481_(-0.065F, -4.28019F, -0.06F, 0.13F, 4.28019F, 0.12F), PartPose.m_171423_(0.0F, -0.1827F, 0.13971F, -0.91795F, 0.0F, -3.141593F));

        return tail_tip_2;
    }

    /**
     * Mirror of tail_1: the group x, the segment x offsets and the rolls are negated, while sizes
     * and pitches match.
     */
    private static PartDefinition boneTail3(PartDefinition tail_root) {
        PartDefinition tail_3 = tail_root.m_171599_("tail_3", CubeListBuilder.m_171558_(), PartPose.m_171419_(-0.5F, 0.1F, 0.4F));

        tail_3.m_171599_("tail_3_rot0", CubeListBuilder.m_171558_().m_171514_(24, 0).m_171481_(-0.575F, -4.30378F, -0.125F, 1.15F, 4.30378F, 0.25F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.536556F, 0.0F, -2.978666F));

        tail_3.m_171599_("tail_3_rot1", CubeListBuilder.m_171558_().m_171514_(28, 0).m_171481_(-0.5F, -4.46682F, -0.125F, 1.0F, 4.46682F, 0.25F), PartPose.m_171423_(-0.6F, 3.65F, 2.2F, -0.831259F, 0.0F, -2.94094F));

        tail_3.m_171599_("tail_3_rot2", CubeListBuilder.m_171558_().m_171514_(52, 0).m_171481_(-0.065F, -4.30378F, -0.06F, 0.13F, 4.30378F, 0.12F), PartPose.m_171423_(0.01907F, -0.11601F, 0.19768F, -0.536556F, 0.0F, -2.978666F));

        tail_3.m_171599_("tail_3_rot3", CubeListBuilder.m_171558_().m_171514_(54, 0).m_171481_(-0.065F, -4.46682F, -0.06F, 0.13F, 4.46682F, 0.12F), PartPose.m_171423_(-0.56613F, 3.48349F, 2.35501F, -0.831259F, 0.0F, -2.94094F));

        return tail_3;
    }

    /**
     * Mirror of tail_tip_1 at x -1.2, with the strip's x offset and every roll negated.
     */
    private static PartDefinition boneTailTip3(PartDefinition tail_3) {
        PartDefinition tail_tip_3 = tail_3.m_171599_("tail_tip_3", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.2F, 6.6F, 5.5F));

        tail_tip_3.m_171599_("tail_tip_3_rot0", CubeListBuilder.m_171558_().m_171514_(2, 6).m_171481_(-0.37F, -3.76747F, -0.125F, 0.74F, 3.76747F, 0.25F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.899506F, 0.0F, -3.000299F));

        tail_tip_3.m_171599_("tail_tip_3_rot1", CubeListBuilder.m_171558_().m_171514_(12, 16).m_171481_(-0.19F, -0.84345F, -0.125F, 0.38F, 0.84345F, 0.25F), PartPose.m_171423_(-0.33F, 2.32F, 2.95F, -1.022937F, 0.0F, -2.935269F));

        tail_tip_3.m_171599_("tail_tip_3_rot2", CubeListBuilder.m_171558_().m_171514_(50, 10).m_171481_(-0.065F, -3.76747F, -0.06F, 0.13F, 3.76747F, 0.12F), PartPose.m_171423_(0.02536F, -0.1783F, 0.14306F, -0.899506F, 0.0F, -3.000299F));

        return tail_tip_3;
    }

    /**
     * Mirror of tail_0 at x -1.0, so tails 0, 1, 3 and 4 fan out symmetrically around the centre
     * tail.
     */
    private static PartDefinition boneTail4(PartDefinition tail_root) {
        PartDefinition tail_4 = tail_root.m_171599_("tail_4", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.0F, 0.1F, 0.4F));

        tail_4.m_171599_("tail_4_rot0", CubeListBuilder.m_171558_().m_171514_(32, 0).m_171481_(-0.575F, -4.22374F, -0.125F, 1.15F, 4.22374F, 0.25F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.547864F, 0.0F, -2.8023F));

        tail_4.m_171599_("tail_4_rot1", CubeListBuilder.m_171558_().m_171514_(36, 0).m_171481_(-0.5F, -4.2107F, -0.125F, 1.0F, 4.2107F, 0.25F), PartPose.m_171423_(-1.2F, 3.4F, 2.2F, -0.793013F, 0.0F, -2.723368F));

        tail_4.m_171599_("tail_4_rot2", CubeListBuilder.m_171558_().m_171514_(56, 0).m_171481_(-0.065F, -4.22374F, -0.06F, 0.13F, 4.22374F, 0.12F), PartPose.m_171423_(0.03987F, -0.11297F, 0.19634F, -0.547864F, 0.0F, -2.8023F));

        tail_4.m_171599_("tail_4_rot3", CubeListBuilder.m_171558_().m_171514_(58, 0).m_171481_(-0.065F, -4.2107F, -0.06F, 0.13F, 4.2107F, 0.12F), PartPose.m_171423_(-1.13345F, 3.25026F, 2.36139F, -0.793013F, 0.0F, -2.723368F));

        return tail_4;
    }

    /**
     * Mirror of tail_tip_0; its pivot (-2.4, 6.1, 5.2) in tail_4's space works out to (-3.4, 15.2,
     * 8.25) in body-anchor space.
     */
    private static PartDefinition boneTailTip4(PartDefinition tail_4) {
        PartDefinition tail_tip_4 = tail_4.m_171599_("tail_tip_4", CubeListBuilder.m_171558_(), PartPose.m_171419_(-2.4F, 6.1F, 5.2F));

        tail_tip_4.m_171599_("tail_tip_4_rot0", CubeListBuilder.m_171558_().m_171514_(52, 10).m_171481_(-0.37F, -3.29351F, -0.125F, 0.74F, 3.29351F, 0.25F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.861882F, 0.0F, -2.828691F));

        tail_tip_4.m_171599_("tail_tip_4_rot1", CubeListBuilder.m_171558_().m_171514_(14, 16).m_171481_(-0.19F, -0.82256F, -0.125F, 0.38F, 0.82256F, 0.25F), PartPose.m_171423_(-0.66F, 2.04F, 2.5F, -0.995163F, 0.0F, -2.727903F));

        tail_tip_4.m_171599_("tail_tip_4_rot2", CubeListBuilder.m_171558_().m_171514_(54, 10).m_171481_(-0.065F, -3.29351F, -0.06F, 0.13F, 3.29351F, 0.12F), PartPose.m_171423_(0.05374F, -0.16611F, 0.14973F, -0.861882F, 0.0F, -2.828691F));

        return tail_tip_4;
    }

    /**
     * Adds one unrotated part at (0, 3.4, -2.1) in the body anchor. Both boxes are added to a
     * single builder, so they belong to that one part.
     */
    private static PartDefinition boneChestEmber(PartDefinition body_anchor) {
        // The first box spans z -0.21 to 0.02, and the second, smaller box spans -0.37 to -0.19.
        // The second box overlaps the first slightly and sticks out toward -z, and it lies inside
        // the first's y range (0.02 to 0.91 within -0.3 to 1.2).
        PartDefinition chest_ember = body_anchor.m_171599_("chest_ember", CubeListBuilder.m_171558_().m_171514_(56, 12).m_171481_(-0.54F, -0.3F, -0.21F, 1.08F, 1.5F, 0.23F).m_171514_(26, 14).m_171481_(-0.27F, 0.02F, -0.37F, 0.54F, 0.89F, 0.18F), PartPose.m_171419_(0.0F, 3.4F, -2.1F));

        return chest_ember;
    }

    /**
     * Returns the stored head anchor instance itself, so a pose a caller sets on it is the one the
     * render method draws with.
     */
    @Override
    @NotNull
    public ModelPart headParts() {
        return headAnchor;
    }

    /**
     * Returns the same instance the render method draws for the body; the wings, tail and chest
     * ornament follow whatever pose is set on it.
     */
    @Override
    @NotNull
    public ModelPart bodyParts() {
        return bodyAnchor;
    }

    /**
     * Returns the constant texture; render does not bind it, and only draws into the buffer it is
     * handed.
     */
    @Override
    @NotNull
    public ResourceLocation texture() {
        return TEXTURE;
    }

    /**
     * Draws both anchor trees into the given buffer with the same light, overlay and colour. Each
     * part applies its own pose and scale on the stack before drawing its children. The root has
     * no other children, so these two calls draw the whole model.
     */
    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer buffer,
                        int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Each part's render restores the pose stack when it finishes, so the body starts from the
        // same state as the head. Their order affects only draw order, not placement.
        headAnchor.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        bodyAnchor.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    // 统一设置部件三轴缩放
    private static void uniformScale(ModelPart part, float factor) {
        // Sets all three per-axis scale fields to one factor, so an enlarged part keeps its
        // proportions; the new scale applies from the part's next render.
        part.f_233553_ = factor;
        part.f_233554_ = factor;
        part.f_233555_ = factor;
    }

}
