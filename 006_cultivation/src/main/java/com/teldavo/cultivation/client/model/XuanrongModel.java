/*
 * Builds and poses layered armour meshes for a humanoid. create turns one of four id strings into
 * a mesh definition: it adds many small offset cubes under the "head", "body", arm or leg parts of
 * a base made by HumanoidArmorModel.m_269566_, and it throws for any other id. prepare is called
 * with an EquipmentSlot. It calls m_8009_(false) and sets f_104207_ true only on the parts that
 * slot uses. For CHEST it also tilts four skirt holders from the difference between leg and body
 * f_104203_ values. The skirt holder names tie the two methods together, since prepare asks for
 * names that only the chestplate case creates.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * Subclasses HumanoidArmorModel for LivingEntity and declares no fields of its own, so every value
 * prepare reads or writes lives on the parts handed to the constructor.
 */
public final class XuanrongModel extends HumanoidArmorModel<LivingEntity> {
    /**
     * Hands the part tree straight to the superclass. prepare's CHEST branch later asks f_102810_
     * for skirt_front, skirt_back, skirt_right and skirt_left, and only the xuanrong_chestplate
     * case of create adds those names.
     */
    public XuanrongModel(ModelPart root) {
        super(root);
    }

    /**
     * Picks one of four fixed part sets by exact, case-sensitive string match on id and adds it to
     * a fresh mesh, so each call returns an independent definition. An unknown id reaches the
     * default branch and throws IllegalArgumentException with the id as its message. A null id
     * throws NullPointerException from the String switch itself, before any case is tried.
     */
    public static LayerDefinition create(String id) {
        // Starts from the base humanoid armour mesh built with a CubeDeformation of 1.0. Every
        // case passes one of "head", "body", "right_arm", "left_arm", "right_leg" or "left_leg" to
        // m_171597_ on this root and hangs its cubes there.
        MeshDefinition mesh = HumanoidArmorModel.m_269566_(new CubeDeformation(1.0F));
        PartDefinition root = mesh.m_171576_();
        // Each case only adds children under its own group of parts: head for the helmet, body and
        // both arms for the chestplate, both legs for leggings and boots. A helmet definition
        // therefore carries no body cubes, and so on.
        switch (id) {
            // The helmet stacks three dome tiers that narrow from 8 to 7 to 5 wide and overlap.
            // The lower tier spans y -8.45 to -5.45, the mid tier -9.7 to -7.7 and the upper tier
            // -10.55 to -9.55, so each tier's bottom sits inside the tier below. Every head piece
            // uses an all-zero pose except the last three plume pieces.
            case "xuanrong_helmet" -> {
                root.m_171597_("head").m_171599_("helmet_dome_lower", CubeListBuilder.m_171558_().m_171514_(0, 32).m_171555_(false).m_171488_(-4.0F, -8.45F, -4.0F, 8.0F, 3.0F, 8.0F, new CubeDeformation(0.35F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("head").m_171599_("helmet_dome_mid", CubeListBuilder.m_171558_().m_171514_(63, 32).m_171555_(false).m_171488_(-3.5F, -9.7F, -3.5F, 7.0F, 2.0F, 7.0F, new CubeDeformation(0.1F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("head").m_171599_("helmet_dome_upper", CubeListBuilder.m_171558_().m_171514_(65, 44).m_171555_(false).m_171488_(-2.5F, -10.55F, -2.5F, 5.0F, 1.0F, 5.0F, new CubeDeformation(0.08F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("head").m_171599_("helmet_brow", CubeListBuilder.m_171558_().m_171514_(93, 52).m_171555_(false).m_171488_(-4.48F, -6.45F, -4.58F, 9.0F, 1.0F, 1.0F, new CubeDeformation(0.04F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("head").m_171599_("helmet_ridge", CubeListBuilder.m_171558_().m_171514_(92, 32).m_171555_(false).m_171488_(-0.5F, -10.7F, -3.1F, 1.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("head").m_171599_("plume_socket", CubeListBuilder.m_171558_().m_171514_(83, 52).m_171555_(false).m_171488_(-0.5F, -11.55F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(0.18F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("head").m_171599_("plume_root", CubeListBuilder.m_171558_().m_171514_(97, 44).m_171555_(false).m_171488_(-1.0F, -13.1F, -0.8F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // Unlike the other head parts, plume_sweep, plume_tip and plume_tail put their
                // placement in the m_171423_ arguments and keep the cube corner near zero. For
                // plume_tip those arguments are 0, -12.1, 4.05 with -0.26 in the fourth place.
                // Moving one of these means editing the pose numbers, not the cube numbers.
                root.m_171597_("head").m_171599_("plume_sweep", CubeListBuilder.m_171558_().m_171514_(86, 44).m_171555_(false).m_171488_(-1.0F, -0.7F, -0.5F, 2.0F, 2.0F, 3.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, -12.7F, 1.0F, -0.2F, 0.0F, 0.0F));
                root.m_171597_("head").m_171599_("plume_tip", CubeListBuilder.m_171558_().m_171514_(106, 44).m_171555_(false).m_171488_(-0.5F, -0.5F, -0.5F, 1.0F, 2.0F, 2.0F, new CubeDeformation(0.08F)), PartPose.m_171423_(0.0F, -12.1F, 4.05F, -0.26F, 0.0F, 0.0F));
                root.m_171597_("head").m_171599_("plume_tail", CubeListBuilder.m_171558_().m_171514_(88, 52).m_171555_(false).m_171488_(-0.5F, 0.0F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(0.02F)), PartPose.m_171423_(0.0F, -10.6F, 5.3F, -0.15F, 0.0F, 0.0F));
                // right_temple spans x -4.7 to -3.7 and left_temple spans 3.7 to 4.7, so the pair
                // is mirrored across x = 0 with equal height, depth and inflation.
                root.m_171597_("head").m_171599_("right_temple", CubeListBuilder.m_171558_().m_171514_(33, 32).m_171555_(false).m_171488_(-4.7F, -5.5F, -2.85F, 1.0F, 4.0F, 6.0F, new CubeDeformation(0.14F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("head").m_171599_("right_cheek_trim", CubeListBuilder.m_171558_().m_171514_(113, 44).m_171555_(false).m_171488_(-4.74F, -5.42F, -3.08F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.08F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // The three side nape plates each step down 0.8 in y, out 0.16 in x and up 0.06 in
                // CubeDeformation, so every lower plate sits outside and around the one above. The
                // left set mirrors these across x = 0: row 0 spans -4.7 to -3.7 here and 3.7 to
                // 4.7 on the left.
                root.m_171597_("head").m_171599_("right_nape_lamella_0", CubeListBuilder.m_171558_().m_171514_(107, 32).m_171555_(false).m_171488_(-4.7F, -2.8F, -0.8F, 1.0F, 2.0F, 5.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("head").m_171599_("right_nape_lamella_1", CubeListBuilder.m_171558_().m_171514_(0, 44).m_171555_(false).m_171488_(-4.86F, -2.0F, -0.8F, 1.0F, 2.0F, 5.0F, new CubeDeformation(0.12F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("head").m_171599_("right_nape_lamella_2", CubeListBuilder.m_171558_().m_171514_(13, 44).m_171555_(false).m_171488_(-5.02F, -1.2F, -0.8F, 1.0F, 2.0F, 5.0F, new CubeDeformation(0.18F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("head").m_171599_("left_temple", CubeListBuilder.m_171558_().m_171514_(48, 32).m_171555_(false).m_171488_(3.7F, -5.5F, -2.85F, 1.0F, 4.0F, 6.0F, new CubeDeformation(0.14F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("head").m_171599_("left_cheek_trim", CubeListBuilder.m_171558_().m_171514_(118, 44).m_171555_(false).m_171488_(3.66F, -5.42F, -3.08F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.08F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("head").m_171599_("left_nape_lamella_0", CubeListBuilder.m_171558_().m_171514_(26, 44).m_171555_(false).m_171488_(3.7F, -2.8F, -0.8F, 1.0F, 2.0F, 5.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("head").m_171599_("left_nape_lamella_1", CubeListBuilder.m_171558_().m_171514_(39, 44).m_171555_(false).m_171488_(3.86F, -2.0F, -0.8F, 1.0F, 2.0F, 5.0F, new CubeDeformation(0.12F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("head").m_171599_("left_nape_lamella_2", CubeListBuilder.m_171558_().m_171514_(52, 44).m_171555_(false).m_171488_(4.02F, -1.2F, -0.8F, 1.0F, 2.0F, 5.0F, new CubeDeformation(0.18F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // The four rear plates step 0.12 further out in z (4.1 to 4.46) and 0.06 up in
                // CubeDeformation per row, with y corners at -4.5, -3.6, -2.655 and -1.8. Each
                // plate is 2 tall and every y step is under 2, so neighbouring rows overlap.
                root.m_171597_("head").m_171599_("rear_nape_lamella_0", CubeListBuilder.m_171558_().m_171514_(0, 52).m_171555_(false).m_171488_(-4.0F, -4.5F, 4.1F, 8.0F, 2.0F, 1.0F, new CubeDeformation(0.04F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("head").m_171599_("rear_nape_lamella_1", CubeListBuilder.m_171558_().m_171514_(19, 52).m_171555_(false).m_171488_(-4.0F, -3.6F, 4.22F, 8.0F, 2.0F, 1.0F, new CubeDeformation(0.10F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("head").m_171599_("rear_nape_lamella_2", CubeListBuilder.m_171558_().m_171514_(38, 52).m_171555_(false).m_171488_(-4.0F, -2.655F, 4.34F, 8.0F, 2.0F, 1.0F, new CubeDeformation(0.16F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("head").m_171599_("rear_nape_lamella_3", CubeListBuilder.m_171558_().m_171514_(57, 52).m_171555_(false).m_171488_(-4.0F, -1.8F, 4.46F, 8.0F, 2.0F, 1.0F, new CubeDeformation(0.22F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // forehead_seal starts at z -4.77, further toward negative z than helmet_brow's
                // -4.58 corner even after the brow's 0.04 inflation. The seal is 2 wide and
                // centred on x = 0.
                root.m_171597_("head").m_171599_("forehead_seal", CubeListBuilder.m_171558_().m_171514_(76, 52).m_171555_(false).m_171488_(-1.0F, -7.8F, -4.77F, 2.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
            }
            // The chestplate first adds four holders from m_171558_ with no cube chained, placed
            // only by m_171419_. It then adds the torso layers, arm pieces and belt, and finally
            // the tassets under the holders. The holders stay ahead of the later lines that pass
            // their names to m_171597_ on "body".
            case "xuanrong_chestplate" -> {
                // skirt_front and skirt_back sit at y 11.35 with z -2.78 and 3.22. skirt_right and
                // skirt_left sit at x -4.8 and 4.8. prepare reads these same four names through
                // m_171324_, so renaming one means changing it in both methods.
                root.m_171597_("body").m_171599_("skirt_front", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 11.35F, -2.78F));
                root.m_171597_("body").m_171599_("skirt_back", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 11.35F, 3.22F));
                root.m_171597_("body").m_171599_("skirt_right", CubeListBuilder.m_171558_(), PartPose.m_171419_(-4.8F, 11.35F, 0.0F));
                root.m_171597_("body").m_171599_("skirt_left", CubeListBuilder.m_171558_(), PartPose.m_171419_(4.8F, 11.35F, 0.0F));
                // body_quilt is the torso's base layer: 8 by 11 by 4 from y 0.517, with 0.12
                // inflation. The plates added after it sit at more negative or more positive z
                // than its -2.0 to 2.0 depth.
                root.m_171597_("body").m_171599_("body_quilt", CubeListBuilder.m_171558_().m_171514_(0, 32).m_171555_(false).m_171488_(-4.0F, 0.517F, -2.0F, 8.0F, 11.0F, 4.0F, new CubeDeformation(0.12F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // The four front rows step 1.85 down in y (2.1, 3.95, 5.8, 7.65), 0.07 out in z
                // (-3.05 to -3.26) and 0.06 up in CubeDeformation (0.1 to 0.28). With 2-tall boxes
                // this leaves a 0.15 overlap between rows before inflation.
                root.m_171597_("body").m_171599_("front_lamella_0", CubeListBuilder.m_171558_().m_171514_(9, 74).m_171555_(false).m_171488_(-4.0F, 2.1F, -3.05F, 8.0F, 2.0F, 1.0F, new CubeDeformation(0.1F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171599_("front_lamella_1", CubeListBuilder.m_171558_().m_171514_(28, 74).m_171555_(false).m_171488_(-4.0F, 3.95F, -3.12F, 8.0F, 2.0F, 1.0F, new CubeDeformation(0.16F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171599_("front_lamella_2", CubeListBuilder.m_171558_().m_171514_(47, 74).m_171555_(false).m_171488_(-4.0F, 5.8F, -3.19F, 8.0F, 2.0F, 1.0F, new CubeDeformation(0.22F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171599_("front_lamella_3", CubeListBuilder.m_171558_().m_171514_(66, 74).m_171555_(false).m_171488_(-4.0F, 7.65F, -3.26F, 8.0F, 2.0F, 1.0F, new CubeDeformation(0.28F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // The upper plates sit at y 0.18, above the first lamella row at 2.1, and use zero
                // inflation. front_upper_plate is at z -3.3 and back_upper_plate at 2.55.
                root.m_171597_("body").m_171599_("front_upper_plate", CubeListBuilder.m_171558_().m_171514_(85, 74).m_171555_(false).m_171488_(-4.0F, 0.18F, -3.3F, 8.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // The back rows reuse the front y values and deformation steps but step toward
                // positive z, from 2.3 to 2.51, mirroring the front rows' outward drift.
                root.m_171597_("body").m_171599_("back_lamella_0", CubeListBuilder.m_171558_().m_171514_(104, 74).m_171555_(false).m_171488_(-4.0F, 2.1F, 2.3F, 8.0F, 2.0F, 1.0F, new CubeDeformation(0.10F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171599_("back_lamella_1", CubeListBuilder.m_171558_().m_171514_(0, 79).m_171555_(false).m_171488_(-4.0F, 3.95F, 2.37F, 8.0F, 2.0F, 1.0F, new CubeDeformation(0.16F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171599_("back_lamella_2", CubeListBuilder.m_171558_().m_171514_(19, 79).m_171555_(false).m_171488_(-4.0F, 5.8F, 2.44F, 8.0F, 2.0F, 1.0F, new CubeDeformation(0.22F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171599_("back_lamella_3", CubeListBuilder.m_171558_().m_171514_(38, 79).m_171555_(false).m_171488_(-4.0F, 7.65F, 2.51F, 8.0F, 2.0F, 1.0F, new CubeDeformation(0.28F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171599_("back_upper_plate", CubeListBuilder.m_171558_().m_171514_(57, 79).m_171555_(false).m_171488_(-4.0F, 0.18F, 2.55F, 8.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // right_side_lacing spans x -4.55 to -3.55 and left_side_lacing spans 3.55 to
                // 4.55, a mirrored pair over the quilt's -4 to 4 width.
                root.m_171597_("body").m_171599_("right_side_lacing", CubeListBuilder.m_171558_().m_171514_(81, 32).m_171555_(false).m_171488_(-4.55F, 2.2F, -2.0F, 1.0F, 7.0F, 4.0F, new CubeDeformation(0.04F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // The collars carry their tilt in the last m_171423_ argument: 0.23 here and -0.23
                // on left_collar. Their cubes are mirrored as well, x -3.9 to -0.9 against 0.9 to
                // 3.9.
                root.m_171597_("body").m_171599_("right_collar", CubeListBuilder.m_171558_().m_171514_(18, 87).m_171555_(false).m_171488_(-3.9F, -0.12F, -3.2F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.23F));
                // Right-arm cubes are offset toward negative x (the sleeve spans -3 to 1) and
                // left-arm ones toward positive x (-1 to 3), so each side is the other mirrored
                // across x = 0 within its own arm.
                root.m_171597_("right_arm").m_171599_("right_sleeve", CubeListBuilder.m_171558_().m_171514_(25, 32).m_171555_(false).m_171488_(-3.0F, -1.5F, -2.0F, 4.0F, 8.0F, 4.0F, new CubeDeformation(0.18F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // The three pauldron rows rise by 1.2 in y (-2.42, -1.22, -0.02) and push 0.1
                // further out in x each time. Their CubeDeformation shrinks from 0.20 to 0.08, so
                // the topmost row is the most inflated, the reverse of the lamella and tasset
                // rows.
                root.m_171597_("right_arm").m_171599_("right_pauldron_0", CubeListBuilder.m_171558_().m_171514_(77, 48).m_171555_(false).m_171488_(-3.5F, -2.42F, -2.5F, 5.0F, 2.0F, 5.0F, new CubeDeformation(0.20F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("right_arm").m_171599_("right_pauldron_1", CubeListBuilder.m_171558_().m_171514_(98, 48).m_171555_(false).m_171488_(-3.6F, -1.22F, -2.5F, 5.0F, 2.0F, 5.0F, new CubeDeformation(0.14F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("right_arm").m_171599_("right_pauldron_2", CubeListBuilder.m_171558_().m_171514_(0, 58).m_171555_(false).m_171488_(-3.7F, -0.02F, -2.5F, 5.0F, 2.0F, 5.0F, new CubeDeformation(0.08F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // right_wrist_band starts at y 8.0, inside the bracer's 5.25 to 8.25 span. It is
                // inflated more than the bracer (0.28 against 0.25), so it reaches slightly past
                // the bracer on every side. right_bracer_ridge starts at z -2.48, beyond the
                // bracer's -2.0 corner.
                root.m_171597_("right_arm").m_171599_("right_bracer", CubeListBuilder.m_171558_().m_171514_(84, 58).m_171555_(false).m_171488_(-3.0F, 5.25F, -2.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.25F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("right_arm").m_171599_("right_wrist_band", CubeListBuilder.m_171558_().m_171514_(78, 66).m_171555_(false).m_171488_(-3.0F, 8.0F, -2.0F, 4.0F, 1.0F, 4.0F, new CubeDeformation(0.28F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("right_arm").m_171599_("right_bracer_ridge", CubeListBuilder.m_171558_().m_171514_(112, 66).m_171555_(false).m_171488_(-2.5F, 5.3F, -2.48F, 3.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171599_("left_side_lacing", CubeListBuilder.m_171558_().m_171514_(92, 32).m_171555_(false).m_171488_(3.55F, 2.2F, -2.0F, 1.0F, 7.0F, 4.0F, new CubeDeformation(0.04F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171599_("left_collar", CubeListBuilder.m_171558_().m_171514_(27, 87).m_171555_(false).m_171488_(0.9F, -0.12F, -3.2F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.23F));
                root.m_171597_("left_arm").m_171599_("left_sleeve", CubeListBuilder.m_171558_().m_171514_(42, 32).m_171555_(false).m_171488_(-1.0F, -1.5F, -2.0F, 4.0F, 8.0F, 4.0F, new CubeDeformation(0.18F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("left_arm").m_171599_("left_pauldron_0", CubeListBuilder.m_171558_().m_171514_(21, 58).m_171555_(false).m_171488_(-1.5F, -2.42F, -2.5F, 5.0F, 2.0F, 5.0F, new CubeDeformation(0.20F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("left_arm").m_171599_("left_pauldron_1", CubeListBuilder.m_171558_().m_171514_(42, 58).m_171555_(false).m_171488_(-1.4F, -1.22F, -2.5F, 5.0F, 2.0F, 5.0F, new CubeDeformation(0.14F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("left_arm").m_171599_("left_pauldron_2", CubeListBuilder.m_171558_().m_171514_(63, 58).m_171555_(false).m_171488_(-1.3F, -0.02F, -2.5F, 5.0F, 2.0F, 5.0F, new CubeDeformation(0.08F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("left_arm").m_171599_("left_bracer", CubeListBuilder.m_171558_().m_171514_(101, 58).m_171555_(false).m_171488_(-1.0F, 5.25F, -2.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.25F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("left_arm").m_171599_("left_wrist_band", CubeListBuilder.m_171558_().m_171514_(95, 66).m_171555_(false).m_171488_(-1.0F, 8.0F, -2.0F, 4.0F, 1.0F, 4.0F, new CubeDeformation(0.28F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("left_arm").m_171599_("left_bracer_ridge", CubeListBuilder.m_171558_().m_171514_(0, 74).m_171555_(false).m_171488_(-0.5F, 5.3F, -2.48F, 3.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // belt_leather spans y 9.5 to 11.5 and is 9 wide and 7 deep from x -4.44 and z
                // -3.45. The buckle and studs start at more negative z (-3.72 and -3.58), past the
                // belt's edge.
                root.m_171597_("body").m_171599_("belt_leather", CubeListBuilder.m_171558_().m_171514_(0, 48).m_171555_(false).m_171488_(-4.44F, 9.5F, -3.45F, 9.0F, 2.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171599_("belt_buckle", CubeListBuilder.m_171558_().m_171514_(11, 87).m_171555_(false).m_171488_(-1.0F, 9.55F, -3.72F, 2.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // The stud names carry their x corner, -3.3 and 2.3. The right stud spans -3.3 to
                // -2.3 and the left spans 2.3 to 3.3, mirrored across x = 0.
                root.m_171597_("body").m_171599_("belt_stud_-3.3", CubeListBuilder.m_171558_().m_171514_(36, 87).m_171555_(false).m_171488_(-3.3F, 9.85F, -3.58F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171599_("belt_stud_2.3", CubeListBuilder.m_171558_().m_171514_(41, 87).m_171555_(false).m_171488_(2.3F, 9.85F, -3.58F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // Children of the skirt holders take the holder's offset negated: 0, -11.35, 2.78
                // against the holder's 0, 11.35, -2.78. Their cube numbers can therefore be
                // written in the same frame as the body cubes above; for example, this lining
                // starts at y 11.7, just under the belt's 11.5 bottom. skirt_back's children use z
                // -3.22, skirt_right's use x 4.8 and skirt_left's use x -4.8, each again the
                // negation of its holder.
                root.m_171597_("body").m_171597_("skirt_front").m_171599_("right_front_panel_lining", CubeListBuilder.m_171558_().m_171514_(33, 48).m_171555_(false).m_171488_(-4.02F, 11.7F, -2.4F, 4.0F, 8.0F, 1.0F, new CubeDeformation(0.02F)), PartPose.m_171423_(0.0F, -11.35F, 2.78F, 0.0F, 0.0F, 0.0F));
                // The front tasset rows step 1.65 down in y (11.8 to 16.75), 0.06 outward in x,
                // 0.1 outward in z and 0.06 up in CubeDeformation (0.04 to 0.22). The left column
                // mirrors x: row 0 spans -4.04 to -0.04 on the right and 0.04 to 4.04 on the left.
                root.m_171597_("body").m_171597_("skirt_front").m_171599_("right_front_tasset_0", CubeListBuilder.m_171558_().m_171514_(76, 79).m_171555_(false).m_171488_(-4.04F, 11.8F, -3.12F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.04F)), PartPose.m_171423_(0.0F, -11.35F, 2.78F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_front").m_171599_("right_front_tasset_1", CubeListBuilder.m_171558_().m_171514_(87, 79).m_171555_(false).m_171488_(-4.1F, 13.45F, -3.22F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.10F)), PartPose.m_171423_(0.0F, -11.35F, 2.78F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_front").m_171599_("right_front_tasset_2", CubeListBuilder.m_171558_().m_171514_(98, 79).m_171555_(false).m_171488_(-4.16F, 15.1F, -3.32F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.16F)), PartPose.m_171423_(0.0F, -11.35F, 2.78F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_front").m_171599_("right_front_tasset_3", CubeListBuilder.m_171558_().m_171514_(109, 79).m_171555_(false).m_171488_(-4.22F, 16.75F, -3.42F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.22F)), PartPose.m_171423_(0.0F, -11.35F, 2.78F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_front").m_171599_("left_front_panel_lining", CubeListBuilder.m_171558_().m_171514_(44, 48).m_171555_(false).m_171488_(0.02F, 11.7F, -2.4F, 4.0F, 8.0F, 1.0F, new CubeDeformation(0.02F)), PartPose.m_171423_(0.0F, -11.35F, 2.78F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_front").m_171599_("left_front_tasset_0", CubeListBuilder.m_171558_().m_171514_(0, 83).m_171555_(false).m_171488_(0.04F, 11.8F, -3.12F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.04F)), PartPose.m_171423_(0.0F, -11.35F, 2.78F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_front").m_171599_("left_front_tasset_1", CubeListBuilder.m_171558_().m_171514_(11, 83).m_171555_(false).m_171488_(0.1F, 13.45F, -3.22F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.10F)), PartPose.m_171423_(0.0F, -11.35F, 2.78F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_front").m_171599_("left_front_tasset_2", CubeListBuilder.m_171558_().m_171514_(22, 83).m_171555_(false).m_171488_(0.16F, 15.1F, -3.32F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.16F)), PartPose.m_171423_(0.0F, -11.35F, 2.78F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_front").m_171599_("left_front_tasset_3", CubeListBuilder.m_171558_().m_171514_(33, 83).m_171555_(false).m_171488_(0.22F, 16.75F, -3.42F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.22F)), PartPose.m_171423_(0.0F, -11.35F, 2.78F, 0.0F, 0.0F, 0.0F));
                // The back tassets reuse the front y, x and deformation steps but move z from 2.4
                // to 2.7, toward positive z. The back linings start at z 1.8 rather than the
                // front's -2.4.
                root.m_171597_("body").m_171597_("skirt_back").m_171599_("right_back_panel_lining", CubeListBuilder.m_171558_().m_171514_(55, 48).m_171555_(false).m_171488_(-4.02F, 11.7F, 1.8F, 4.0F, 8.0F, 1.0F, new CubeDeformation(0.02F)), PartPose.m_171423_(0.0F, -11.35F, -3.22F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_back").m_171599_("right_back_tasset_0", CubeListBuilder.m_171558_().m_171514_(44, 83).m_171555_(false).m_171488_(-4.04F, 11.8F, 2.4F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.04F)), PartPose.m_171423_(0.0F, -11.35F, -3.22F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_back").m_171599_("right_back_tasset_1", CubeListBuilder.m_171558_().m_171514_(55, 83).m_171555_(false).m_171488_(-4.1F, 13.45F, 2.5F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.10F)), PartPose.m_171423_(0.0F, -11.35F, -3.22F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_back").m_171599_("right_back_tasset_2", CubeListBuilder.m_171558_().m_171514_(66, 83).m_171555_(false).m_171488_(-4.16F, 15.1F, 2.6F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.16F)), PartPose.m_171423_(0.0F, -11.35F, -3.22F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_back").m_171599_("right_back_tasset_3", CubeListBuilder.m_171558_().m_171514_(77, 83).m_171555_(false).m_171488_(-4.22F, 16.75F, 2.7F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.22F)), PartPose.m_171423_(0.0F, -11.35F, -3.22F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_back").m_171599_("left_back_panel_lining", CubeListBuilder.m_171558_().m_171514_(66, 48).m_171555_(false).m_171488_(0.02F, 11.7F, 1.8F, 4.0F, 8.0F, 1.0F, new CubeDeformation(0.02F)), PartPose.m_171423_(0.0F, -11.35F, -3.22F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_back").m_171599_("left_back_tasset_0", CubeListBuilder.m_171558_().m_171514_(88, 83).m_171555_(false).m_171488_(0.04F, 11.8F, 2.4F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.04F)), PartPose.m_171423_(0.0F, -11.35F, -3.22F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_back").m_171599_("left_back_tasset_1", CubeListBuilder.m_171558_().m_171514_(99, 83).m_171555_(false).m_171488_(0.1F, 13.45F, 2.5F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.10F)), PartPose.m_171423_(0.0F, -11.35F, -3.22F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_back").m_171599_("left_back_tasset_2", CubeListBuilder.m_171558_().m_171514_(110, 83).m_171555_(false).m_171488_(0.16F, 15.1F, 2.6F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.16F)), PartPose.m_171423_(0.0F, -11.35F, -3.22F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_back").m_171599_("left_back_tasset_3", CubeListBuilder.m_171558_().m_171514_(0, 87).m_171555_(false).m_171488_(0.22F, 16.75F, 2.7F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.22F)), PartPose.m_171423_(0.0F, -11.35F, -3.22F, 0.0F, 0.0F, 0.0F));
                // The side skirts use tassets 1 wide and 5 deep that step 1.9 in y (11.9, 13.8,
                // 15.7), 0.1 outward in x and 0.06 in CubeDeformation. They have three rows
                // instead of the four on front and back. The right rows start at x -5.65 and the
                // left at 4.65, mirrored.
                root.m_171597_("body").m_171597_("skirt_right").m_171599_("right_panel_lining", CubeListBuilder.m_171558_().m_171514_(59, 32).m_171555_(false).m_171488_(-5.5F, 11.7F, -2.0F, 1.0F, 8.0F, 4.0F, new CubeDeformation(0.025F)), PartPose.m_171423_(4.8F, -11.35F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_right").m_171599_("right_outer_tasset_0", CubeListBuilder.m_171558_().m_171514_(0, 66).m_171555_(false).m_171488_(-5.65F, 11.9F, -2.3F, 1.0F, 2.0F, 5.0F, new CubeDeformation(0.08F)), PartPose.m_171423_(4.8F, -11.35F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_right").m_171599_("right_outer_tasset_1", CubeListBuilder.m_171558_().m_171514_(13, 66).m_171555_(false).m_171488_(-5.75F, 13.8F, -2.3F, 1.0F, 2.0F, 5.0F, new CubeDeformation(0.14F)), PartPose.m_171423_(4.8F, -11.35F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_right").m_171599_("right_outer_tasset_2", CubeListBuilder.m_171558_().m_171514_(26, 66).m_171555_(false).m_171488_(-5.85F, 15.7F, -2.3F, 1.0F, 2.0F, 5.0F, new CubeDeformation(0.20F)), PartPose.m_171423_(4.8F, -11.35F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_left").m_171599_("left_panel_lining", CubeListBuilder.m_171558_().m_171514_(70, 32).m_171555_(false).m_171488_(4.5F, 11.7F, -2.0F, 1.0F, 8.0F, 4.0F, new CubeDeformation(0.025F)), PartPose.m_171423_(-4.8F, -11.35F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_left").m_171599_("left_outer_tasset_0", CubeListBuilder.m_171558_().m_171514_(39, 66).m_171555_(false).m_171488_(4.65F, 11.9F, -2.3F, 1.0F, 2.0F, 5.0F, new CubeDeformation(0.08F)), PartPose.m_171423_(-4.8F, -11.35F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_left").m_171599_("left_outer_tasset_1", CubeListBuilder.m_171558_().m_171514_(52, 66).m_171555_(false).m_171488_(4.75F, 13.8F, -2.3F, 1.0F, 2.0F, 5.0F, new CubeDeformation(0.14F)), PartPose.m_171423_(-4.8F, -11.35F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("body").m_171597_("skirt_left").m_171599_("left_outer_tasset_2", CubeListBuilder.m_171558_().m_171514_(65, 66).m_171555_(false).m_171488_(4.85F, 15.7F, -2.3F, 1.0F, 2.0F, 5.0F, new CubeDeformation(0.20F)), PartPose.m_171423_(-4.8F, -11.35F, 0.0F, 0.0F, 0.0F, 0.0F));
            }
            // Right knee pieces start at x -2.467 and left ones at -1.533. With width 4 they span
            // -2.467 to 1.533 and -1.533 to 2.467, mirrored across x = 0. The boots use the same
            // pair of corners.
            case "xuanrong_leggings" -> {
                root.m_171597_("right_leg").m_171599_("right_trouser", CubeListBuilder.m_171558_().m_171514_(0, 32).m_171555_(false).m_171488_(-2.0F, -0.1F, -2.0F, 4.0F, 9.0F, 4.0F, new CubeDeformation(0.05F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // right_knee_rim starts 0.15 above right_knee (7.3 against 7.45) and 0.07 further
                // out in z, with twice the inflation, so it edges the top of the knee plate.
                // right_knee_tie then wraps the full 4 by 4 leg at y 8.1.
                root.m_171597_("right_leg").m_171599_("right_knee", CubeListBuilder.m_171558_().m_171514_(68, 32).m_171555_(false).m_171488_(-2.467F, 7.45F, -2.6F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("right_leg").m_171599_("right_knee_rim", CubeListBuilder.m_171558_().m_171514_(90, 32).m_171555_(false).m_171488_(-2.467F, 7.3F, -2.67F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.12F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("right_leg").m_171599_("right_knee_tie", CubeListBuilder.m_171558_().m_171514_(34, 32).m_171555_(false).m_171488_(-2.467F, 8.1F, -2.0F, 4.0F, 1.0F, 4.0F, new CubeDeformation(0.17F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // left_trouser's corner is shifted by 0.027 in y and z from right_trouser (-0.073
                // and -1.973 against -0.1 and -2.0). left_boot_leather carries the same shift:
                // 9.127 and -1.973.
                root.m_171597_("left_leg").m_171599_("left_trouser", CubeListBuilder.m_171558_().m_171514_(17, 32).m_171555_(false).m_171488_(-2.0F, -0.073F, -1.973F, 4.0F, 9.0F, 4.0F, new CubeDeformation(0.05F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("left_leg").m_171599_("left_knee", CubeListBuilder.m_171558_().m_171514_(79, 32).m_171555_(false).m_171488_(-1.533F, 7.45F, -2.6F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("left_leg").m_171599_("left_knee_rim", CubeListBuilder.m_171558_().m_171514_(101, 32).m_171555_(false).m_171488_(-1.533F, 7.3F, -2.67F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.12F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("left_leg").m_171599_("left_knee_tie", CubeListBuilder.m_171558_().m_171514_(51, 32).m_171555_(false).m_171488_(-1.533F, 8.1F, -2.0F, 4.0F, 1.0F, 4.0F, new CubeDeformation(0.17F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
            }
            // The boot pieces sit low on the leg, from the shin at y 9.05 down to the sole's 10.85
            // to 11.85 span. The toe, toe rim and sole reach toward negative z past the boot
            // leather (-3.05, -3.28 and -3.3 against -2.0).
            case "xuanrong_boots" -> {
                root.m_171597_("right_leg").m_171599_("right_boot_leather", CubeListBuilder.m_171558_().m_171514_(38, 32).m_171555_(false).m_171488_(-2.0F, 9.1F, -2.0F, 4.0F, 2.0F, 4.0F, new CubeDeformation(0.10F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("right_leg").m_171599_("right_shin", CubeListBuilder.m_171558_().m_171514_(98, 32).m_171555_(false).m_171488_(-2.467F, 9.05F, -2.55F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.18F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("right_leg").m_171599_("right_toe", CubeListBuilder.m_171558_().m_171514_(72, 32).m_171555_(false).m_171488_(-2.467F, 10.6F, -3.05F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.16F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("right_leg").m_171599_("right_toe_rim", CubeListBuilder.m_171558_().m_171514_(0, 39).m_171555_(false).m_171488_(-2.467F, 10.57F, -3.28F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.23F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("right_leg").m_171599_("right_sole", CubeListBuilder.m_171558_().m_171514_(0, 32).m_171555_(false).m_171488_(-2.467F, 10.85F, -3.3F, 4.0F, 1.0F, 5.0F, new CubeDeformation(0.12F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // The heels start at z 1.8, just past the sole's 1.7 back edge before inflation.
                // The right heel starts at x -2.267 and the left at -1.333.
                root.m_171597_("right_leg").m_171599_("right_heel", CubeListBuilder.m_171558_().m_171514_(11, 39).m_171555_(false).m_171488_(-2.267F, 10.8F, 1.8F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("left_leg").m_171599_("left_boot_leather", CubeListBuilder.m_171558_().m_171514_(55, 32).m_171555_(false).m_171488_(-2.0F, 9.127F, -1.973F, 4.0F, 2.0F, 4.0F, new CubeDeformation(0.10F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("left_leg").m_171599_("left_shin", CubeListBuilder.m_171558_().m_171514_(109, 32).m_171555_(false).m_171488_(-1.533F, 9.05F, -2.55F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.18F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("left_leg").m_171599_("left_toe", CubeListBuilder.m_171558_().m_171514_(85, 32).m_171555_(false).m_171488_(-1.533F, 10.6F, -3.05F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.16F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("left_leg").m_171599_("left_toe_rim", CubeListBuilder.m_171558_().m_171514_(22, 39).m_171555_(false).m_171488_(-1.533F, 10.57F, -3.28F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.23F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("left_leg").m_171599_("left_sole", CubeListBuilder.m_171558_().m_171514_(19, 32).m_171555_(false).m_171488_(-1.533F, 10.85F, -3.3F, 4.0F, 1.0F, 5.0F, new CubeDeformation(0.12F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                root.m_171597_("left_leg").m_171599_("left_heel", CubeListBuilder.m_171558_().m_171514_(33, 39).m_171555_(false).m_171488_(-1.333F, 10.8F, 1.8F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
            }
            // Reaching here means no geometry was added, so the throw keeps an unknown id from
            // silently yielding a bare base mesh.
            default -> throw new IllegalArgumentException(id);
        }
        // Wraps the mesh with the pair 128, 128. Every m_171514_ pair in the four cases stays
        // below 128 on both axes, with 118 and 87 the largest values. Pairs repeat across cases,
        // such as (0, 32) in each, because each id yields a separate definition.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /**
     * Writes only flags and skirt values on parts and returns nothing. The skirt values come from
     * the f_104203_ values present at call time, so they follow whatever those fields hold when
     * prepare runs.
     */
    public void prepare(EquipmentSlot slot) {
        // m_8009_(false) comes before the switch, so the true flags set for this slot are the last
        // writes to them. f_102809_ gets false, and no case sets it back.
        this.m_8009_(false);
        this.f_102809_.f_104207_ = false;
        // Slots with no case, such as the hand slots, match nothing here and get only the writes
        // above. LEGS and FEET share one case and enable the same two parts.
        switch (slot) {
            case HEAD -> this.f_102808_.f_104207_ = true;
            case CHEST -> {
                this.f_102810_.f_104207_ = true;
                this.f_102811_.f_104207_ = true;
                this.f_102812_.f_104207_ = true;
            }
            case LEGS, FEET -> {
                this.f_102813_.f_104207_ = true;
                this.f_102814_.f_104207_ = true;
            }
        }
        // Only the CHEST slot reaches the m_171324_ lookups of the skirt names, and those names
        // exist only in the xuanrong_chestplate definition. The HEAD, LEGS and FEET paths never
        // ask for them.
        if (slot == EquipmentSlot.CHEST) {
            // Swing the skirt panels with the legs relative to the torso
            float right = this.f_102813_.f_104203_ - this.f_102810_.f_104203_;
            float left = this.f_102814_.f_104203_ - this.f_102810_.f_104203_;
            // skirt_front follows whichever difference is most negative and skirt_back whichever
            // is most positive. Each is clamped at 0 from below, scaled by 1.2 and capped at 1.4;
            // the cap is reached once a difference passes 1.4 / 1.2, about 1.17. When both
            // differences are positive the front gets 0, and only the front value is negated.
            this.f_102810_.m_171324_("skirt_front").f_104203_ = -Math.min(1.4F, 1.2F * Math.max(0.0F, Math.max(-right, -left)));
            this.f_102810_.m_171324_("skirt_back").f_104203_ = Math.min(1.4F, 1.2F * Math.max(0.0F, Math.max(right, left)));
            // The side holders use the absolute difference of their own side only, scaled by 0.18
            // and capped at 0.18, which is reached at a difference of 1.0. With right = 0.5 and
            // left = -0.5 they get 0.09 and -0.09. They write f_104205_, a different field from
            // the f_104203_ written for front and back.
            this.f_102810_.m_171324_("skirt_right").f_104205_ = Math.min(0.18F, 0.18F * Math.abs(right));
            this.f_102810_.m_171324_("skirt_left").f_104205_ = -Math.min(0.18F, 0.18F * Math.abs(left));
        }
    }
}
