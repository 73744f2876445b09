/*
 * Builds the baked part tree for a winged, taloned beast and poses that tree each frame from
 * keyframe clips. createBodyLayer describes the hierarchy: root, then flight_heading, then
 * charge_roll, then body. Off the body hang a neck with head, jaw, crest and mantle, two
 * three-segment wings, two three-segment legs and a five-feather tail. The constructor looks those
 * same names back up from the baked part. setupAnimFrom resets every part, picks the
 * highest-priority started track, plays its clip and then enlarges the head of young beasts.
 * beakInRenderSpace reads the resulting poses, so it only gives a current answer after
 * setupAnimFrom has run for that frame.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.BeastRidingAnimations;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.entity.BeastAnimationSource;
import com.teldavo.cultivation.entity.JinyuXuanhuangEntity;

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
import org.joml.Vector3f;

/**
 * The final class holds only the handles the per-frame code needs: the root, the head and the beak
 * chain. Every other part is reached through root, either by the reset loop or by clip playback.
 */
public final class JinyuXuanhuangModel extends HierarchicalModel<JinyuXuanhuangEntity> {
    /**
     * Layer key under the teldavo_cultivation namespace. It must be the key under which
     * createBodyLayer is registered, because the baked part handed to the constructor comes from
     * that registration.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "jinyu_xuanhuang"), "main");
    /**
     * Main texture. Its UV layout must match the texOffs pairs in the bone methods, which assume a
     * 256 by 128 sheet.
     */
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
            "textures/entity/jinyu_xuanhuang.png");
    /**
     * Second texture location kept beside the main one. This class only publishes it and never
     * binds or draws it itself.
     */
    public static final ResourceLocation EMISSIVE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/jinyu_xuanhuang_emissive.png");

    /**
     * Multiplier applied to all three head scale axes after the clip has run. A head that the clip
     * leaves at scale 1.0 ends at 1.25, and one the clip set to 1.1 ends at 1.375, because the
     * value multiplies rather than replaces.
     */
    public static final float JUVENILE_HEAD_SCALE = 1.25F;
    /**
     * Beak tip offset in model units, measured in the jaw's space because the jaw is the last part
     * of beakChain. beakInRenderSpace divides each axis by 16, so z of -4.2 becomes a translation
     * of -0.2625 forward along the jaw's local axis.
     */
    private static final Vector3f BEAK_SOCKET = new Vector3f(0.0F, -1.2F, -4.2F);
    // Highest priority first; the first active track is the one shown.
    private static final JinyuXuanhuangEntity.AnimationTrack[] VISUAL_PRIORITY = {
            JinyuXuanhuangEntity.AnimationTrack.DEATH,
            JinyuXuanhuangEntity.AnimationTrack.HURT,
            JinyuXuanhuangEntity.AnimationTrack.FIRE_RAIN_CAST,
            JinyuXuanhuangEntity.AnimationTrack.SPIRAL_RAM,
            JinyuXuanhuangEntity.AnimationTrack.FLAME_BURST,
            JinyuXuanhuangEntity.AnimationTrack.TALON_DIVE,
            JinyuXuanhuangEntity.AnimationTrack.TAKEOFF,
            JinyuXuanhuangEntity.AnimationTrack.LAND,
            JinyuXuanhuangEntity.AnimationTrack.GLIDE,
            JinyuXuanhuangEntity.AnimationTrack.FLY,
            JinyuXuanhuangEntity.AnimationTrack.WALK,
            JinyuXuanhuangEntity.AnimationTrack.IDLE
    };

    /**
     * The child named "root", not the baked part given to the constructor. Rendering, the
     * per-frame reset and beakChain all start here, so the baked part's own pose never reaches the
     * drawn mesh.
     */
    private final ModelPart root;
    /**
     * Kept so the juvenile scaling can reach the head directly after animation, without searching
     * the tree by name each frame.
     */
    private final ModelPart head;
    /**
     * Parts ordered from the outermost parent down to the jaw. beakInRenderSpace applies their
     * transforms in this order, so reordering them or skipping a level would compose the matrices
     * wrongly and move the computed beak point.
     */
    private final ModelPart[] beakChain;

    /**
     * Each lookup takes a child by one of the names added in createBodyLayer. Renaming a bone
     * there without changing it here breaks construction. Only the parts on the way to the jaw are
     * fetched; the locals are needed just to reach the next level down.
     */
    public JinyuXuanhuangModel(final ModelPart bakedRoot) {
        this.root = bakedRoot.m_171324_("root");

        final ModelPart heading = root.m_171324_("flight_heading");
        final ModelPart roll = heading.m_171324_("charge_roll");
        final ModelPart body = roll.m_171324_("body");
        final ModelPart neck = body.m_171324_("neck");
        this.head = neck.m_171324_("head");
        // All seven links from root to jaw are listed, including the pure pivots flight_heading
        // and charge_roll. Any rotation an animation puts on those pivots must be replayed when
        // locating the beak.
        this.beakChain = new ModelPart[] { root, heading, roll, body, neck, head, head.m_171324_("jaw") };
    }

    /**
     * Each bone helper adds its part under the parent it is given and returns the new part.
     * Children can therefore only be added after their parent exists, which is why the calls run
     * from the root outward. The tree built here is the one the constructor and the clips look up
     * by name.
     */
    public static LayerDefinition createBodyLayer() {
        final MeshDefinition mesh = new MeshDefinition();
        // Top of the mesh. The baked form of this part is what the constructor receives as
        // bakedRoot, and "root" is added under it.
        final PartDefinition parts = mesh.m_171576_();
        final PartDefinition partRoot = boneRoot(parts);
        final PartDefinition partFlightHeading = boneFlightHeading(partRoot);
        final PartDefinition partChargeRoll = boneChargeRoll(partFlightHeading);
        final PartDefinition partBody = boneBody(partChargeRoll);
        final PartDefinition partNeck = boneNeck(partBody);
        final PartDefinition partHead = boneHead(partNeck);
        // The jaw and crest hang from the head, so they follow head rotation and the juvenile head
        // scale. The mantle is placed under the neck instead, so it follows neck motion but not
        // head motion or head scaling.
        boneJaw(partHead);
        boneCrest(partHead);
        boneMantle(partNeck);
        // Each wing is a three-level chain of wing, forewing and handwing. At rest the pivots add
        // up along x: 6.4 + 18.1 + 15.5 places handwing_l at x 40 from the body pivot, and the
        // right side mirrors this to x -40.
        final PartDefinition partWingL = boneWingL(partBody);
        final PartDefinition partForewingL = boneForewingL(partWingL);
        boneHandwingL(partForewingL);
        // Each leg chains thigh, shin and foot. At rest the offsets add up to (4.7+0.8+0,
        // 1.5+9.1+11.4, 3+2.5-5.4), which puts the left foot pivot at (5.5, 22.0, 0.1) relative to
        // body.
        final PartDefinition partThighL = boneThighL(partBody);
        final PartDefinition partShinL = boneShinL(partThighL);
        boneFootL(partShinL);
        final PartDefinition partWingR = boneWingR(partBody);
        final PartDefinition partForewingR = boneForewingR(partWingR);
        boneHandwingR(partForewingR);
        final PartDefinition partThighR = boneThighR(partBody);
        final PartDefinition partShinR = boneShinR(partThighR);
        boneFootR(partShinR);
        // All five tail feathers share tail_base as their parent, so rotating tail_base swings the
        // whole fan. Each feather also has its own tip part, which can bend independently.
        final PartDefinition partTailBase = boneTailBase(partBody);
        final PartDefinition partTail1 = boneTail1(partTailBase);
        boneTailTip1(partTail1);
        final PartDefinition partTail2 = boneTail2(partTailBase);
        boneTailTip2(partTail2);
        final PartDefinition partTail3 = boneTail3(partTailBase);
        boneTailTip3(partTail3);
        final PartDefinition partTail4 = boneTail4(partTailBase);
        boneTailTip4(partTail4);
        final PartDefinition partTail5 = boneTail5(partTailBase);
        boneTailTip5(partTail5);
        // The sheet size passed here, 256 wide and 128 tall, is the space all texOffs pairs below
        // are measured in. A cube whose UV box runs past it would sample outside the texture.
        return LayerDefinition.m_171565_(mesh, 256, 128);
    }

    /**
     * Cubeless pivot 24 units down from the mesh top. Combined with flight_heading's -25, the
     * heading pivot ends at y -1 and z 1 in the baked part's space, and the body pivot sits at the
     * same point because charge_roll and body add no offset.
     */
    private static PartDefinition boneRoot(final PartDefinition parent) {
        return parent.m_171599_("root", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));
    }

    /**
     * Empty pivot with no cubes. Its only job is to carry a rotation that turns everything below
     * it, so a clip can tilt the whole bird about a point near the body centre.
     */
    private static PartDefinition boneFlightHeading(final PartDefinition parent) {
        return parent.m_171599_("flight_heading", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, -25.0F, 1.0F));
    }

    /**
     * Zero-offset pivot nested inside flight_heading. Its rotation is applied in the
     * already-turned heading frame, so a roll here composes after the heading turn rather than
     * about the world axes.
     */
    private static PartDefinition boneChargeRoll(final PartDefinition parent) {
        return parent.m_171599_("charge_roll", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));
    }

    /**
     * body itself holds no cubes. Each body_rotN child carries one cuboid at a fixed x tilt. When
     * a clip rotates or moves body, all six pieces go with it while each keeps its own tilt. The
     * same child-per-cube pattern is used by every bone below.
     */
    private static PartDefinition boneBody(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("body", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // Largest torso block, 13 by 18 by 17, at texture origin 0,0. The -6.5, -9, -8.5 corner
        // makes it centred on its own pivot, which sits at (0, -4, 1) inside body.
        part.m_171599_("body_rot0", CubeListBuilder.m_171558_()
                .m_171514_(0, 0)
                .m_171481_(-6.5F, -9.0F, -8.5F, 13.0F, 18.0F, 17.0F), PartPose.m_171423_(0.0F, -4.0F, 1.0F, 0.20944F,
                0.0F, 0.0F));

        // Smaller front block moved forward to z -6.4 and tilted slightly less than body_rot0, so
        // it fills the upper chest ahead of the main block.
        part.m_171599_("body_rot1", CubeListBuilder.m_171558_()
                .m_171514_(187, 0)
                .m_171481_(-5.85F, -7.5F, -4.5F, 11.7F, 15.0F, 9.0F), PartPose.m_171423_(0.0F, -7.0F, -6.4F, 0.174533F,
                0.0F, 0.0F));

        // Rear block at z 9 with the steepest tilt of the torso pieces. It closes the back end
        // where tail_base attaches at z 12.
        part.m_171599_("body_rot2", CubeListBuilder.m_171558_()
                .m_171514_(142, 0)
                .m_171481_(-5.25F, -6.0F, -6.0F, 10.5F, 12.0F, 12.0F), PartPose.m_171423_(0.0F, 0.0F, 9.0F, 0.366519F,
                0.0F, 0.0F));

        // Flat 5-unit-high slab placed at y -12, across the top of the torso.
        part.m_171599_("body_rot3", CubeListBuilder.m_171558_()
                .m_171514_(162, 24)
                .m_171481_(-5.5F, -2.5F, -8.0F, 11.0F, 5.0F, 16.0F), PartPose.m_171423_(0.0F, -12.0F, 2.0F, 0.15708F,
                0.0F, 0.0F));

        // Thin plate 1 unit deep at z -11.3 on the chest front. body_rot5 sits 0.65 further
        // forward at z -11.95 and is smaller in every axis, so the two stack as layered plates
        // with the same tilt.
        part.m_171599_("body_rot4", CubeListBuilder.m_171558_()
                .m_171514_(169, 100)
                .m_171481_(-1.9F, -2.8F, -0.5F, 3.8F, 5.6F, 1.0F), PartPose.m_171423_(0.0F, -7.0F, -11.3F, 0.174533F,
                0.0F, 0.0F));

        part.m_171599_("body_rot5", CubeListBuilder.m_171558_()
                .m_171514_(94, 108)
                .m_171481_(-1.15F, -1.85F, -0.3F, 2.3F, 3.7F, 0.6F), PartPose.m_171423_(0.0F, -7.1F, -11.95F, 0.174533F,
                0.0F, 0.0F));

        return part;
    }

    /**
     * Neck pivot sits 8 up and 6 forward of body. Its three cuboids shrink and move further
     * forward in turn, from z -1.6 to -5.9 to -7.3, tapering toward the head.
     */
    private static PartDefinition boneNeck(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("neck", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, -8.0F, -6.0F));

        part.m_171599_("neck_rot0", CubeListBuilder.m_171558_()
                .m_171514_(216, 24)
                .m_171481_(-3.75F, -6.5F, -4.0F, 7.5F, 13.0F, 8.0F), PartPose.m_171423_(0.0F, -7.0F, -1.6F, 0.244346F,
                0.0F, 0.0F));

        part.m_171599_("neck_rot1", CubeListBuilder.m_171558_()
                .m_171514_(71, 65)
                .m_171481_(-2.75F, -5.0F, -1.6F, 5.5F, 10.0F, 3.2F), PartPose.m_171423_(0.0F, -7.0F, -5.9F, 0.244346F,
                0.0F, 0.0F));

        // Last neck segment, tilted more than the other two and raised to y -3, so the taper bends
        // up toward the head pivot.
        part.m_171599_("neck_rot2", CubeListBuilder.m_171558_()
                .m_171514_(202, 80)
                .m_171481_(-2.25F, -4.0F, -1.1F, 4.5F, 8.0F, 2.2F), PartPose.m_171423_(0.0F, -3.0F, -7.3F, 0.314159F,
                0.0F, 0.0F));

        return part;
    }

    /**
     * Unlike the other bones, head carries a cube of its own: a thin plate reaching to z -11.8 on
     * the underside. That plate is moved by head's pose and the juvenile scale just like the
     * head_rotN children.
     */
    private static PartDefinition boneHead(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(232, 91)
                .m_171481_(-2.25F, 1.525F, -11.8F, 4.5F, 1.15F, 6.2F), PartPose.m_171419_(0.0F, -10.0F, -5.0F));

        // Main skull block, 8.6 by 9 by 11, offset 3 up from the head pivot with a small forward
        // tilt.
        part.m_171599_("head_rot0", CubeListBuilder.m_171558_()
                .m_171514_(0, 35)
                .m_171481_(-4.3F, -4.5F, -5.5F, 8.6F, 9.0F, 11.0F), PartPose.m_171423_(0.0F, -3.0F, -1.0F, 0.087266F,
                0.0F, 0.0F));

        part.m_171599_("head_rot1", CubeListBuilder.m_171558_()
                .m_171514_(171, 80)
                .m_171481_(-3.7F, -1.4F, -4.0F, 7.4F, 2.8F, 8.0F), PartPose.m_171423_(0.0F, -7.0F, 0.0F, 0.139626F,
                0.0F, 0.0F));

        part.m_171599_("head_rot2", CubeListBuilder.m_171558_()
                .m_171514_(145, 91)
                .m_171481_(-2.9F, -2.1F, -2.15F, 5.8F, 4.2F, 4.3F), PartPose.m_171423_(0.0F, -1.8F, -7.3F, 0.122173F,
                0.0F, 0.0F));

        // head_rot3 and head_rot4 step further forward and downward, to z -10.5 and then -13.1,
        // with tilt growing from about 0.24 to 0.44. They form the tapering front of the head
        // ahead of the jaw.
        part.m_171599_("head_rot3", CubeListBuilder.m_171558_()
                .m_171514_(101, 81)
                .m_171481_(-2.35F, -1.85F, -3.05F, 4.7F, 3.7F, 6.1F), PartPose.m_171423_(0.0F, -0.7F, -10.5F, 0.244346F,
                0.0F, 0.0F));

        part.m_171599_("head_rot4", CubeListBuilder.m_171558_()
                .m_171514_(157, 100)
                .m_171481_(-1.6F, -2.05F, -1.35F, 3.2F, 4.1F, 2.7F), PartPose.m_171423_(0.0F, 1.1F, -13.1F, 0.436332F,
                0.0F, 0.0F));

        // head_rot6 to head_rot12 sit on the +x side. head_rot13 to head_rot19 repeat them with x
        // negated and the y and z rotations negated, giving a mirror image. Editing one side needs
        // the matching edit on the other to stay symmetric.
        part.m_171599_("head_rot6", CubeListBuilder.m_171558_()
                .m_171514_(52, 108)
                .m_171481_(-1.95F, -1.8F, -0.7F, 3.9F, 3.6F, 1.4F), PartPose.m_171423_(4.07F, -3.55F, -5.84F, 0.0F,
                -0.628319F, -0.174533F));

        part.m_171599_("head_rot7", CubeListBuilder.m_171558_()
                .m_171514_(169, 113)
                .m_171481_(-1.7F, -1.2F, -0.09F, 3.4F, 2.4F, 0.18F), PartPose.m_171423_(4.4F, -3.61F, -6.67F, 0.0F,
                -0.628319F, -0.174533F));

        part.m_171599_("head_rot8", CubeListBuilder.m_171558_()
                .m_171514_(10, 113)
                .m_171481_(-2.2F, -0.55F, -1.05F, 4.4F, 1.1F, 2.1F), PartPose.m_171423_(4.18F, -5.65F, -6.1F, 0.0F,
                -0.558505F, -0.20944F));

        // Long plate paired with the small piece head_rot10 that follows. Both share the same
        // three rotations, and head_rot10 is placed further out along that orientation, so the
        // pair reads as one plume ending in a tip. head_rot11 with head_rot12 form a second such
        // pair.
        part.m_171599_("head_rot9", CubeListBuilder.m_171558_()
                        .m_171514_(50, 100)
                        .m_171481_(-1.45F, -3.06449F, -0.65F, 2.9F, 6.12899F, 1.3F),
                PartPose.m_171423_(5.3405F, -2.8815F, 4.6465F, -1.532118F, -0.527146F, 3.141593F));

        part.m_171599_("head_rot10", CubeListBuilder.m_171558_()
                        .m_171514_(161, 116)
                        .m_171481_(-0.841F, -0.91159F, -0.494F, 1.682F, 1.82318F, 0.988F),
                PartPose.m_171423_(7.24175F, -2.73525F, 7.91275F, -1.532118F, -0.527146F, 3.141593F));

        part.m_171599_("head_rot11", CubeListBuilder.m_171558_()
                        .m_171514_(179, 100)
                        .m_171481_(-1.55F, -2.52336F, -0.725F, 3.1F, 5.04673F, 1.45F),
                PartPose.m_171423_(4.785F, 0.443F, 1.2775F, -1.009569F, -0.588003F, 3.141593F));

        part.m_171599_("head_rot12", CubeListBuilder.m_171558_()
                        .m_171514_(167, 116)
                        .m_171481_(-0.899F, -0.75062F, -0.551F, 1.798F, 1.50124F, 1.102F),
                PartPose.m_171423_(6.2475F, 2.1005F, 3.47125F, -1.009569F, -0.588003F, 3.141593F));

        // Mirror of head_rot6: same box and offsets with x negated, and the y and z rotations
        // flipped in sign.
        part.m_171599_("head_rot13", CubeListBuilder.m_171558_()
                .m_171514_(41, 108)
                .m_171481_(-1.95F, -1.8F, -0.7F, 3.9F, 3.6F, 1.4F), PartPose.m_171423_(-4.07F, -3.55F, -5.84F, 0.0F,
                0.628319F, 0.174533F));

        part.m_171599_("head_rot14", CubeListBuilder.m_171558_()
                .m_171514_(161, 113)
                .m_171481_(-1.7F, -1.2F, -0.09F, 3.4F, 2.4F, 0.18F), PartPose.m_171423_(-4.4F, -3.61F, -6.67F, 0.0F,
                0.628319F, 0.174533F));

        part.m_171599_("head_rot15", CubeListBuilder.m_171558_()
                .m_171514_(27, 109)
                .m_171481_(-2.2F, -0.55F, -1.05F, 4.4F, 1.1F, 2.1F), PartPose.m_171423_(-4.18F, -5.65F, -6.1F, 0.0F,
                0.558505F, 0.20944F));

        part.m_171599_("head_rot16", CubeListBuilder.m_171558_()
                        .m_171514_(41, 100)
                        .m_171481_(-1.45F, -3.06449F, -0.65F, 2.9F, 6.12899F, 1.3F),
                PartPose.m_171423_(-5.3405F, -2.8815F, 4.6465F, -1.532118F, 0.527146F, 3.141593F));

        part.m_171599_("head_rot17", CubeListBuilder.m_171558_()
                        .m_171514_(173, 116)
                        .m_171481_(-0.841F, -0.91159F, -0.494F, 1.682F, 1.82318F, 0.988F),
                PartPose.m_171423_(-7.24175F, -2.73525F, 7.91275F, -1.532118F, 0.527146F, 3.141593F));

        part.m_171599_("head_rot18", CubeListBuilder.m_171558_()
                        .m_171514_(189, 100)
                        .m_171481_(-1.55F, -2.52336F, -0.725F, 3.1F, 5.04673F, 1.45F),
                PartPose.m_171423_(-4.785F, 0.443F, 1.2775F, -1.009569F, 0.588003F, 3.141593F));

        part.m_171599_("head_rot19", CubeListBuilder.m_171558_()
                        .m_171514_(179, 116)
                        .m_171481_(-0.899F, -0.75062F, -0.551F, 1.798F, 1.50124F, 1.102F),
                PartPose.m_171423_(-6.2475F, 2.1005F, 3.47125F, -1.009569F, 0.588003F, 3.141593F));

        return part;
    }

    /**
     * Jaw pivot sits 3 below and 7 forward of the head pivot, so a clip rotating the jaw opens it
     * from that point. It is the final link in beakChain, which is why BEAK_SOCKET is expressed
     * relative to it.
     */
    private static PartDefinition boneJaw(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("jaw", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 3.0F, -7.0F));

        // Single lower-beak cuboid, 7 long in z, pushed 1.2 further forward than the jaw pivot and
        // tilted slightly.
        part.m_171599_("jaw_rot0", CubeListBuilder.m_171558_()
                .m_171514_(123, 91)
                .m_171481_(-1.85F, -0.9F, -3.5F, 3.7F, 1.8F, 7.0F), PartPose.m_171423_(0.0F, 0.3F, -1.2F, 0.087266F,
                0.0F, 0.0F));

        return part;
    }

    /**
     * Crest pivot sits 4 up and 2 back on the head. It holds three plume pairs, each a long piece
     * plus a short tip sharing one rotation: crest_rot0/1 on +x, crest_rot2/3 mirrored on -x, and
     * crest_rot4/5 on the centre line.
     */
    private static PartDefinition boneCrest(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("crest", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, -4.0F, 2.0F));

        part.m_171599_("crest_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(85, 81)
                        .m_171481_(-1.3F, -4.92151F, -0.55F, 2.6F, 9.84303F, 1.1F),
                PartPose.m_171423_(3.864F, -4.16F, 4.555F, -2.268003F, -0.341616F, 3.141593F));

        part.m_171599_("crest_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(151, 113)
                        .m_171481_(-0.754F, -1.46399F, -0.418F, 1.508F, 2.92799F, 0.836F),
                PartPose.m_171423_(5.424F, -8.06F, 8.9425F, -2.268003F, -0.341616F, 3.141593F));

        part.m_171599_("crest_rot2", CubeListBuilder.m_171558_()
                        .m_171514_(93, 81)
                        .m_171481_(-1.3F, -4.92151F, -0.55F, 2.6F, 9.84303F, 1.1F),
                PartPose.m_171423_(-3.864F, -4.16F, 4.555F, -2.268003F, 0.341616F, 3.141593F));

        part.m_171599_("crest_rot3", CubeListBuilder.m_171558_()
                        .m_171514_(156, 113)
                        .m_171481_(-0.754F, -1.46399F, -0.418F, 1.508F, 2.92799F, 0.836F),
                PartPose.m_171423_(-5.424F, -8.06F, 8.9425F, -2.268003F, 0.341616F, 3.141593F));

        // Centre plume, longest of the crest at 11.2 units. With a y rotation of zero and x of
        // zero it stays on the middle plane, while the side plumes are angled outward by ±0.34
        // about y.
        part.m_171599_("crest_rot4", CubeListBuilder.m_171558_()
                        .m_171514_(0, 72)
                        .m_171481_(-1.575F, -5.61401F, -0.7F, 3.15F, 11.22801F, 1.4F),
                PartPose.m_171423_(0.0F, -6.555F, 5.345F, -2.256526F, 0.0F, 3.141593F));

        part.m_171599_("crest_rot5", CubeListBuilder.m_171558_()
                        .m_171514_(121, 108)
                        .m_171481_(-0.9135F, -1.66999F, -0.532F, 1.827F, 3.33998F, 1.064F),
                PartPose.m_171423_(0.0F, -10.9425F, 10.7075F, -2.256526F, 0.0F, 3.141593F));

        return part;
    }

    /**
     * Mantle is parented to the neck, not the head. Its fourteen pieces form six mirrored
     * long-plus-tip pairs, rot0 to rot5 on +x and rot6 to rot11 on -x with x and y rotation
     * negated, plus one centre pair rot12/rot13.
     */
    private static PartDefinition boneMantle(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("mantle", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, -2.0F, 1.0F));

        part.m_171599_("mantle_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(47, 80)
                        .m_171481_(-2.05F, -4.81123F, -0.8F, 4.1F, 9.62245F, 1.6F),
                PartPose.m_171423_(5.912F, -3.63F, 3.555F, -1.055723F, -0.556599F, 3.141593F));

        part.m_171599_("mantle_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(78, 108)
                        .m_171481_(-1.189F, -1.43118F, -0.608F, 2.378F, 2.86237F, 1.216F),
                PartPose.m_171423_(8.642F, -0.705F, 7.9425F, -1.055723F, -0.556599F, 3.141593F));

        // Middle pair of the +x side. The three +x long pieces step down the neck from y -3.63 to
        // 0.36 to 3.95, and their x tilts ease from about -1.06 to -0.71 to -0.53, so the layers
        // flatten as they go lower.
        part.m_171599_("mantle_rot2", CubeListBuilder.m_171558_()
                        .m_171514_(216, 80)
                        .m_171481_(-2.15F, -4.42312F, -0.75F, 4.3F, 8.84624F, 1.5F),
                PartPose.m_171423_(6.1035F, 0.3575F, 1.0675F, -0.708898F, -0.469782F, 3.141593F));

        part.m_171599_("mantle_rot3", CubeListBuilder.m_171558_()
                        .m_171514_(23, 113)
                        .m_171481_(-1.247F, -1.31574F, -0.57F, 2.494F, 2.63148F, 1.14F),
                PartPose.m_171423_(7.71225F, 4.50125F, 4.23625F, -0.708898F, -0.469782F, 3.141593F));

        part.m_171599_("mantle_rot4", CubeListBuilder.m_171558_()
                        .m_171514_(240, 80)
                        .m_171481_(-1.9F, -4.57245F, -0.65F, 3.8F, 9.14491F, 1.3F),
                PartPose.m_171423_(5.085F, 3.95F, -2.025F, -0.527897F, -0.54042F, 3.141593F));

        part.m_171599_("mantle_rot5", CubeListBuilder.m_171558_()
                        .m_171514_(46, 113)
                        .m_171481_(-1.102F, -1.36016F, -0.494F, 2.204F, 2.72032F, 0.988F),
                PartPose.m_171423_(6.5475F, 8.825F, 0.4125F, -0.527897F, -0.54042F, 3.141593F));

        part.m_171599_("mantle_rot6", CubeListBuilder.m_171558_()
                        .m_171514_(59, 80)
                        .m_171481_(-2.05F, -4.81123F, -0.8F, 4.1F, 9.62245F, 1.6F),
                PartPose.m_171423_(-5.912F, -3.63F, 3.555F, -1.055723F, 0.556599F, 3.141593F));

        part.m_171599_("mantle_rot7", CubeListBuilder.m_171558_()
                        .m_171514_(86, 108)
                        .m_171481_(-1.189F, -1.43118F, -0.608F, 2.378F, 2.86237F, 1.216F),
                PartPose.m_171423_(-8.642F, -0.705F, 7.9425F, -1.055723F, 0.556599F, 3.141593F));

        part.m_171599_("mantle_rot8", CubeListBuilder.m_171558_()
                        .m_171514_(228, 80)
                        .m_171481_(-2.15F, -4.42312F, -0.75F, 4.3F, 8.84624F, 1.5F),
                PartPose.m_171423_(-6.1035F, 0.3575F, 1.0675F, -0.708898F, 0.469782F, 3.141593F));

        part.m_171599_("mantle_rot9", CubeListBuilder.m_171558_()
                        .m_171514_(31, 113)
                        .m_171481_(-1.247F, -1.31574F, -0.57F, 2.494F, 2.63148F, 1.14F),
                PartPose.m_171423_(-7.71225F, 4.50125F, 4.23625F, -0.708898F, 0.469782F, 3.141593F));

        part.m_171599_("mantle_rot10", CubeListBuilder.m_171558_()
                        .m_171514_(24, 72)
                        .m_171481_(-1.9F, -4.57245F, -0.65F, 3.8F, 9.14491F, 1.3F),
                PartPose.m_171423_(-5.085F, 3.95F, -2.025F, -0.527897F, 0.54042F, 3.141593F));

        part.m_171599_("mantle_rot11", CubeListBuilder.m_171558_()
                        .m_171514_(39, 113)
                        .m_171481_(-1.102F, -1.36016F, -0.494F, 2.204F, 2.72032F, 0.988F),
                PartPose.m_171423_(-6.5475F, 8.825F, 0.4125F, -0.527897F, 0.54042F, 3.141593F));

        // Centre pair with zero y rotation, placed behind the others at z 6.3 and longer than any
        // side piece, at 11.7 units.
        part.m_171599_("mantle_rot12", CubeListBuilder.m_171558_()
                        .m_171514_(35, 71)
                        .m_171481_(-2.1F, -5.87209F, -0.8F, 4.2F, 11.74419F, 1.6F),
                PartPose.m_171423_(0.0F, -4.05F, 6.345F, -0.832981F, 0.0F, 3.141593F));

        part.m_171599_("mantle_rot13", CubeListBuilder.m_171558_()
                        .m_171514_(63, 108)
                        .m_171481_(-1.218F, -1.74677F, -0.608F, 2.436F, 3.49353F, 1.216F),
                PartPose.m_171423_(0.0F, 0.825F, 11.7075F, -0.832981F, 0.0F, 3.141593F));

        return part;
    }

    /**
     * Left wing root pivot, 6.4 out and 10 up from body. wing_l_rot0 is the arm bone block. The
     * remaining 24 pieces are twelve long-plus-tip pairs, alternating long feathers with shorter
     * coverts, stepping outward 3.05 units in x per feather.
     */
    private static PartDefinition boneWingL(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("wing_l", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(6.4F, -10.0F, -1.0F));

        part.m_171599_("wing_l_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(94, 0)
                        .m_171481_(-3.5F, -9.51315F, -2.5F, 7.0F, 19.0263F, 5.0F),
                PartPose.m_171423_(9.1F, 0.0F, 0.5F, -1.570796F, -1.518213F, 3.141593F));

        // First long feather, paired with wing_l_rot2 as its tip. The next long feather is
        // wing_l_rot5 at x 5.835, exactly 3.05 further out, and the long lengths grow by about
        // 0.45 each step: 13.74, 14.19, 14.64 and so on up to 15.98 for wing_l_rot21.
        part.m_171599_("wing_l_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(171, 64)
                        .m_171481_(-2.025F, -6.86902F, -0.65F, 4.05F, 13.73805F, 1.3F),
                PartPose.m_171423_(2.785F, 1.5295F, 7.715F, -1.449741F, -0.174672F, 3.141593F));

        // The tip shares rot1's three rotations and is offset from it by (1.4625, 1.02375,
        // 8.2875). Every long pair on this wing keeps that same offset, so moving a long feather
        // means moving its tip by the same amount.
        part.m_171599_("wing_l_rot2", CubeListBuilder.m_171558_()
                        .m_171514_(157, 107)
                        .m_171481_(-1.1745F, -2.04332F, -0.494F, 2.349F, 4.08664F, 0.988F),
                PartPose.m_171423_(4.2475F, 2.55325F, 16.0025F, -1.449741F, -0.174672F, 3.141593F));

        // First covert, a shorter feather lying higher (y -1.734) and further forward than the
        // long row. It is paired with wing_l_rot4 as its tip. Coverts repeat at the same 3.05 x
        // spacing, one per long feather.
        part.m_171599_("wing_l_rot3", CubeListBuilder.m_171558_()
                        .m_171514_(188, 91)
                        .m_171481_(-1.975F, -3.88407F, -0.56F, 3.95F, 7.76815F, 1.12F),
                PartPose.m_171423_(2.153F, -1.734F, 3.6315F, -1.489348F, -0.14334F, 3.141593F));

        part.m_171599_("wing_l_rot4", CubeListBuilder.m_171558_()
                        .m_171514_(95, 113)
                        .m_171481_(-1.1455F, -1.15539F, -0.4256F, 2.291F, 2.31078F, 0.8512F),
                PartPose.m_171423_(2.8355F, -1.344F, 8.36025F, -1.489348F, -0.14334F, 3.141593F));

        part.m_171599_("wing_l_rot5", CubeListBuilder.m_171558_()
                        .m_171514_(182, 64)
                        .m_171481_(-2.025F, -7.09316F, -0.65F, 4.05F, 14.18631F, 1.3F),
                PartPose.m_171423_(5.835F, 1.5295F, 8.0641F, -1.453584F, -0.16902F, 3.141593F));

        part.m_171599_("wing_l_rot6", CubeListBuilder.m_171558_()
                        .m_171514_(164, 107)
                        .m_171481_(-1.1745F, -2.10999F, -0.494F, 2.349F, 4.21998F, 0.988F),
                PartPose.m_171423_(7.2975F, 2.55325F, 16.63435F, -1.453584F, -0.16902F, 3.141593F));

        part.m_171599_("wing_l_rot7", CubeListBuilder.m_171558_()
                        .m_171514_(24, 83)
                        .m_171481_(-1.975F, -3.99322F, -0.56F, 3.95F, 7.98644F, 1.12F),
                PartPose.m_171423_(5.203F, -1.734F, 3.8621F, -1.491579F, -0.139371F, 3.141593F));

        part.m_171599_("wing_l_rot8", CubeListBuilder.m_171558_()
                        .m_171514_(102, 113)
                        .m_171481_(-1.1455F, -1.18785F, -0.4256F, 2.291F, 2.37571F, 0.8512F),
                PartPose.m_171423_(5.8855F, -1.344F, 8.72735F, -1.491579F, -0.139371F, 3.141593F));

        part.m_171599_("wing_l_rot9", CubeListBuilder.m_171558_()
                        .m_171514_(193, 64)
                        .m_171481_(-2.025F, -7.31759F, -0.65F, 4.05F, 14.63518F, 1.3F),
                PartPose.m_171423_(8.885F, 1.5295F, 8.4132F, -1.457195F, -0.16372F, 3.141593F));

        part.m_171599_("wing_l_rot10", CubeListBuilder.m_171558_()
                        .m_171514_(129, 107)
                        .m_171481_(-1.1745F, -2.17675F, -0.494F, 2.349F, 4.3535F, 0.988F),
                PartPose.m_171423_(10.3475F, 2.55325F, 17.2662F, -1.457195F, -0.16372F, 3.141593F));

        part.m_171599_("wing_l_rot11", CubeListBuilder.m_171558_()
                        .m_171514_(123, 81)
                        .m_171481_(-1.975F, -4.10245F, -0.56F, 3.95F, 8.20489F, 1.12F),
                PartPose.m_171423_(8.253F, -1.734F, 4.0927F, -1.493693F, -0.135615F, 3.141593F));

        part.m_171599_("wing_l_rot12", CubeListBuilder.m_171558_()
                        .m_171514_(67, 113)
                        .m_171481_(-1.1455F, -1.22034F, -0.4256F, 2.291F, 2.44069F, 0.8512F),
                PartPose.m_171423_(8.9355F, -1.344F, 9.09445F, -1.493693F, -0.135615F, 3.141593F));

        part.m_171599_("wing_l_rot13", CubeListBuilder.m_171558_()
                        .m_171514_(91, 64)
                        .m_171481_(-2.025F, -7.54231F, -0.65F, 4.05F, 15.08461F, 1.3F),
                PartPose.m_171423_(11.935F, 1.5295F, 8.7623F, -1.460594F, -0.158739F, 3.141593F));

        part.m_171599_("wing_l_rot14", CubeListBuilder.m_171558_()
                        .m_171514_(136, 107)
                        .m_171481_(-1.1745F, -2.24359F, -0.494F, 2.349F, 4.48719F, 0.988F),
                PartPose.m_171423_(13.3975F, 2.55325F, 17.89805F, -1.460594F, -0.158739F, 3.141593F));

        part.m_171599_("wing_l_rot15", CubeListBuilder.m_171558_()
                        .m_171514_(134, 81)
                        .m_171481_(-1.975F, -4.21173F, -0.56F, 3.95F, 8.42347F, 1.12F),
                PartPose.m_171423_(11.303F, -1.734F, 4.3233F, -1.495697F, -0.132054F, 3.141593F));

        part.m_171599_("wing_l_rot16", CubeListBuilder.m_171558_()
                        .m_171514_(74, 113)
                        .m_171481_(-1.1455F, -1.25286F, -0.4256F, 2.291F, 2.50572F, 0.8512F),
                PartPose.m_171423_(11.9855F, -1.344F, 9.46155F, -1.495697F, -0.132054F, 3.141593F));

        part.m_171599_("wing_l_rot17", CubeListBuilder.m_171558_()
                        .m_171514_(102, 64)
                        .m_171481_(-2.025F, -7.76727F, -0.65F, 4.05F, 15.53455F, 1.3F),
                PartPose.m_171423_(14.985F, 1.5295F, 9.1114F, -1.463798F, -0.154049F, 3.141593F));

        part.m_171599_("wing_l_rot18", CubeListBuilder.m_171558_()
                        .m_171514_(143, 107)
                        .m_171481_(-1.1745F, -2.31052F, -0.494F, 2.349F, 4.62104F, 0.988F),
                PartPose.m_171423_(16.4475F, 2.55325F, 18.5299F, -1.463798F, -0.154049F, 3.141593F));

        part.m_171599_("wing_l_rot19", CubeListBuilder.m_171558_()
                        .m_171514_(145, 81)
                        .m_171481_(-1.975F, -4.3211F, -0.56F, 3.95F, 8.6422F, 1.12F),
                PartPose.m_171423_(14.353F, -1.734F, 4.5539F, -1.497601F, -0.128675F, 3.141593F));

        part.m_171599_("wing_l_rot20", CubeListBuilder.m_171558_()
                        .m_171514_(81, 113)
                        .m_171481_(-1.1455F, -1.28539F, -0.4256F, 2.291F, 2.57078F, 0.8512F),
                PartPose.m_171423_(15.0355F, -1.344F, 9.82865F, -1.497601F, -0.128675F, 3.141593F));

        part.m_171599_("wing_l_rot21", CubeListBuilder.m_171558_()
                        .m_171514_(51, 47)
                        .m_171481_(-2.025F, -7.99248F, -0.65F, 4.05F, 15.98496F, 1.3F),
                PartPose.m_171423_(18.035F, 1.5295F, 9.4605F, -1.466824F, -0.149627F, 3.141593F));

        part.m_171599_("wing_l_rot22", CubeListBuilder.m_171558_()
                        .m_171514_(150, 107)
                        .m_171481_(-1.1745F, -2.37751F, -0.494F, 2.349F, 4.75502F, 0.988F),
                PartPose.m_171423_(19.4975F, 2.55325F, 19.16175F, -1.466824F, -0.149627F, 3.141593F));

        part.m_171599_("wing_l_rot23", CubeListBuilder.m_171558_()
                        .m_171514_(156, 81)
                        .m_171481_(-1.975F, -4.43052F, -0.56F, 3.95F, 8.86104F, 1.12F),
                PartPose.m_171423_(17.403F, -1.734F, 4.7845F, -1.499412F, -0.125464F, 3.141593F));

        part.m_171599_("wing_l_rot24", CubeListBuilder.m_171558_()
                        .m_171514_(88, 113)
                        .m_171481_(-1.1455F, -1.31794F, -0.4256F, 2.291F, 2.63588F, 0.8512F),
                PartPose.m_171423_(18.0855F, -1.344F, 10.19575F, -1.499412F, -0.125464F, 3.141593F));

        return part;
    }

    /**
     * Forewing pivot 18.1 further out in x from wing_l. forewing_l_rot0 is the bone block. The
     * other pieces form five long pairs and five covert pairs, stepping 3.08 outward in x each
     * time. The long feathers also move 0.82 forward in z per step, so the row angles slightly
     * toward the front.
     */
    private static PartDefinition boneForewingL(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("forewing_l", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(18.1F, 0.0F, 1.0F));

        part.m_171599_("forewing_l_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(94, 25)
                        .m_171481_(-2.9F, -8.79276F, -1.7F, 5.8F, 17.58551F, 3.4F),
                PartPose.m_171423_(8.0F, 0.0F, -2.25F, 1.570796F, -1.312025F, 0.0F));

        // First long forewing feather with tip forewing_l_rot2. Unlike the wing row, these get
        // slightly shorter outward, from 16.98 down to 16.82 by forewing_l_rot17.
        part.m_171599_("forewing_l_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(40, 35)
                        .m_171481_(-2.075F, -8.48875F, -0.575F, 4.15F, 16.97751F, 1.15F),
                PartPose.m_171423_(2.875F, 1.55975F, 7.416F, -1.47526F, -0.235909F, 3.141593F));

        part.m_171599_("forewing_l_rot2", CubeListBuilder.m_171558_()
                        .m_171514_(107, 101)
                        .m_171481_(-1.2035F, -2.52513F, -0.437F, 2.407F, 5.05027F, 0.874F),
                PartPose.m_171423_(5.3125F, 2.55912F, 17.556F, -1.47526F, -0.235909F, 3.141593F));

        // First covert of the forewing, paired with tip forewing_l_rot4. Covert length grows
        // outward, from 6.37 up to 6.97 by forewing_l_rot19, while the y rotation eases from -0.33
        // to -0.30.
        part.m_171599_("forewing_l_rot3", CubeListBuilder.m_171558_()
                        .m_171514_(82, 92)
                        .m_171481_(-1.9F, -3.18319F, -0.525F, 3.8F, 6.36637F, 1.05F),
                PartPose.m_171423_(1.927F, -1.39325F, 1.402F, -1.49005F, -0.329624F, 3.141593F));

        part.m_171599_("forewing_l_rot4", CubeListBuilder.m_171558_()
                        .m_171514_(198, 113)
                        .m_171481_(-1.102F, -0.9469F, -0.399F, 2.204F, 1.89379F, 0.798F),
                PartPose.m_171423_(3.1945F, -1.07637F, 5.107F, -1.49005F, -0.329624F, 3.141593F));

        part.m_171599_("forewing_l_rot5", CubeListBuilder.m_171558_()
                        .m_171514_(162, 45)
                        .m_171481_(-2.075F, -8.46964F, -0.575F, 4.15F, 16.93928F, 1.15F),
                PartPose.m_171423_(5.955F, 1.55975F, 6.59625F, -1.475044F, -0.236456F, 3.141593F));

        part.m_171599_("forewing_l_rot6", CubeListBuilder.m_171558_()
                        .m_171514_(114, 101)
                        .m_171481_(-1.2035F, -2.51944F, -0.437F, 2.407F, 5.0389F, 0.874F),
                PartPose.m_171423_(8.3925F, 2.55912F, 16.71187F, -1.475044F, -0.236456F, 3.141593F));

        part.m_171599_("forewing_l_rot7", CubeListBuilder.m_171558_()
                        .m_171514_(21, 93)
                        .m_171481_(-1.9F, -3.25779F, -0.525F, 3.8F, 6.51558F, 1.05F),
                PartPose.m_171423_(5.007F, -1.39325F, 0.681F, -1.491903F, -0.321751F, 3.141593F));

        part.m_171599_("forewing_l_rot8", CubeListBuilder.m_171558_()
                        .m_171514_(205, 113)
                        .m_171481_(-1.102F, -0.96909F, -0.399F, 2.204F, 1.93818F, 0.798F),
                PartPose.m_171423_(6.2745F, -1.07637F, 4.4835F, -1.491903F, -0.321751F, 3.141593F));

        part.m_171599_("forewing_l_rot9", CubeListBuilder.m_171558_()
                        .m_171514_(173, 45)
                        .m_171481_(-2.075F, -8.45053F, -0.575F, 4.15F, 16.90106F, 1.15F),
                PartPose.m_171423_(9.035F, 1.55975F, 5.7765F, -1.474827F, -0.237006F, 3.141593F));

        part.m_171599_("forewing_l_rot10", CubeListBuilder.m_171558_()
                        .m_171514_(20, 101)
                        .m_171481_(-1.2035F, -2.51376F, -0.437F, 2.407F, 5.02753F, 0.874F),
                PartPose.m_171423_(11.4725F, 2.55912F, 15.86775F, -1.474827F, -0.237006F, 3.141593F));

        part.m_171599_("forewing_l_rot11", CubeListBuilder.m_171558_()
                        .m_171514_(46, 92)
                        .m_171481_(-1.9F, -3.33261F, -0.525F, 3.8F, 6.66521F, 1.05F),
                PartPose.m_171423_(8.087F, -1.39325F, -0.04F, -1.493678F, -0.314232F, 3.141593F));

        part.m_171599_("forewing_l_rot12", CubeListBuilder.m_171558_()
                        .m_171514_(177, 113)
                        .m_171481_(-1.102F, -0.99135F, -0.399F, 2.204F, 1.98269F, 0.798F),
                PartPose.m_171423_(9.3545F, -1.07637F, 3.86F, -1.493678F, -0.314232F, 3.141593F));

        part.m_171599_("forewing_l_rot13", CubeListBuilder.m_171558_()
                        .m_171514_(60, 28)
                        .m_171481_(-2.075F, -8.43143F, -0.575F, 4.15F, 16.86285F, 1.15F),
                PartPose.m_171423_(12.115F, 1.55975F, 4.95675F, -1.474609F, -0.237559F, 3.141593F));

        part.m_171599_("forewing_l_rot14", CubeListBuilder.m_171558_()
                        .m_171514_(71, 101)
                        .m_171481_(-1.2035F, -2.50807F, -0.437F, 2.407F, 5.01616F, 0.874F),
                PartPose.m_171423_(14.5525F, 2.55912F, 15.02362F, -1.474609F, -0.237559F, 3.141593F));

        part.m_171599_("forewing_l_rot15", CubeListBuilder.m_171558_()
                        .m_171514_(56, 92)
                        .m_171481_(-1.9F, -3.40761F, -0.525F, 3.8F, 6.81521F, 1.05F),
                PartPose.m_171423_(11.167F, -1.39325F, -0.761F, -1.495379F, -0.307046F, 3.141593F));

        part.m_171599_("forewing_l_rot16", CubeListBuilder.m_171558_()
                        .m_171514_(184, 113)
                        .m_171481_(-1.102F, -1.01366F, -0.399F, 2.204F, 2.02731F, 0.798F),
                PartPose.m_171423_(12.4345F, -1.07637F, 3.2365F, -1.495379F, -0.307046F, 3.141593F));

        part.m_171599_("forewing_l_rot17", CubeListBuilder.m_171558_()
                        .m_171514_(94, 46)
                        .m_171481_(-2.075F, -8.41232F, -0.575F, 4.15F, 16.82464F, 1.15F),
                PartPose.m_171423_(15.195F, 1.55975F, 4.137F, -1.474389F, -0.238114F, 3.141593F));

        part.m_171599_("forewing_l_rot18", CubeListBuilder.m_171558_()
                        .m_171514_(100, 101)
                        .m_171481_(-1.2035F, -2.5024F, -0.437F, 2.407F, 5.0048F, 0.874F),
                PartPose.m_171423_(17.6325F, 2.55912F, 14.1795F, -1.474389F, -0.238114F, 3.141593F));

        part.m_171599_("forewing_l_rot19", CubeListBuilder.m_171558_()
                        .m_171514_(0, 85)
                        .m_171481_(-1.9F, -3.48278F, -0.525F, 3.8F, 6.96556F, 1.05F),
                PartPose.m_171423_(14.247F, -1.39325F, -1.482F, -1.49701F, -0.300171F, 3.141593F));

        part.m_171599_("forewing_l_rot20", CubeListBuilder.m_171558_()
                        .m_171514_(191, 113)
                        .m_171481_(-1.102F, -1.03603F, -0.399F, 2.204F, 2.07204F, 0.798F),
                PartPose.m_171423_(15.5145F, -1.07637F, 2.613F, -1.49701F, -0.300171F, 3.141593F));

        return part;
    }

    /**
     * Handwing pivot 15.5 further out and 4.5 forward of forewing_l. It is the outermost wing
     * segment. handwing_l_rot0 is the bone block, seven long feathers with tips fan around it, and
     * handwing_l_rot15/16 point forward.
     */
    private static PartDefinition boneHandwingL(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("handwing_l", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(15.5F, 0.0F, -4.5F));

        part.m_171599_("handwing_l_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(10, 72)
                        .m_171481_(-2.0F, -4.36606F, -1.3F, 4.0F, 8.73212F, 2.6F),
                PartPose.m_171423_(4.0F, 0.0F, 1.75F, -1.570796F, -1.158386F, 3.141593F));

        // The seven long feathers, rot1 to rot13 in odd steps, move about 0.35 in x and 2.09 in z
        // each. Their y rotation falls from -1.36 toward -0.37, which swings them from pointing
        // sideways to pointing back and produces a fan. Lengths grow to 22.0 for the last one.
        part.m_171599_("handwing_l_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(135, 64)
                        .m_171481_(-1.75F, -7.57919F, -0.475F, 3.5F, 15.15838F, 0.95F),
                PartPose.m_171423_(7.3075F, 1.59425F, 2.08F, -1.405883F, -1.357858F, 3.141593F));

        part.m_171599_("handwing_l_rot2", CubeListBuilder.m_171558_()
                        .m_171514_(21, 107)
                        .m_171481_(-1.015F, -2.25457F, -0.361F, 2.03F, 4.50914F, 0.722F),
                PartPose.m_171423_(16.32625F, 3.12987F, 4.03F, -1.405883F, -1.357858F, 3.141593F));

        part.m_171599_("handwing_l_rot3", CubeListBuilder.m_171558_()
                        .m_171514_(237, 64)
                        .m_171481_(-1.75F, -7.48775F, -0.475F, 3.5F, 14.9755F, 0.95F),
                PartPose.m_171423_(7.6545F, 1.4955F, 4.17175F, -1.41721F, -1.150133F, 3.141593F));

        part.m_171599_("handwing_l_rot4", CubeListBuilder.m_171558_()
                        .m_171514_(213, 107)
                        .m_171481_(-1.015F, -2.22737F, -0.361F, 2.03F, 4.45474F, 0.722F),
                PartPose.m_171423_(15.99075F, 2.90925F, 7.90113F, -1.41721F, -1.150133F, 3.141593F));

        part.m_171599_("handwing_l_rot5", CubeListBuilder.m_171558_()
                        .m_171514_(144, 64)
                        .m_171481_(-1.75F, -7.71214F, -0.475F, 3.5F, 15.42428F, 0.95F),
                PartPose.m_171423_(8.0015F, 1.39675F, 6.2635F, -1.434649F, -0.946941F, 3.141593F));

        part.m_171599_("handwing_l_rot6", CubeListBuilder.m_171558_()
                        .m_171514_(219, 107)
                        .m_171481_(-1.015F, -2.29413F, -0.361F, 2.03F, 4.58824F, 0.722F),
                PartPose.m_171423_(15.65525F, 2.68863F, 11.77225F, -1.434649F, -0.946941F, 3.141593F));

        part.m_171599_("handwing_l_rot7", CubeListBuilder.m_171558_()
                        .m_171514_(73, 47)
                        .m_171481_(-1.75F, -8.22655F, -0.475F, 3.5F, 16.45311F, 0.95F),
                PartPose.m_171423_(8.3485F, 1.298F, 8.35525F, -1.455303F, -0.76318F, 3.141593F));

        part.m_171599_("handwing_l_rot8", CubeListBuilder.m_171558_()
                        .m_171514_(225, 107)
                        .m_171481_(-1.015F, -2.44714F, -0.361F, 2.03F, 4.89428F, 0.722F),
                PartPose.m_171423_(15.31975F, 2.468F, 15.64337F, -1.455303F, -0.76318F, 3.141593F));

        part.m_171599_("handwing_l_rot9", CubeListBuilder.m_171558_()
                        .m_171514_(228, 45)
                        .m_171481_(-1.9F, -8.9813F, -0.475F, 3.8F, 17.9626F, 0.95F),
                PartPose.m_171423_(8.6955F, 1.19925F, 10.447F, -1.476097F, -0.606383F, 3.141593F));

        part.m_171599_("handwing_l_rot10", CubeListBuilder.m_171558_()
                        .m_171514_(206, 100)
                        .m_171481_(-1.102F, -2.67166F, -0.361F, 2.204F, 5.34331F, 0.722F),
                PartPose.m_171423_(14.98425F, 2.24738F, 19.5145F, -1.476097F, -0.606383F, 3.141593F));

        part.m_171599_("handwing_l_rot11", CubeListBuilder.m_171558_()
                        .m_171514_(132, 25)
                        .m_171481_(-1.9F, -9.92167F, -0.475F, 3.8F, 19.84335F, 0.95F),
                PartPose.m_171423_(9.0425F, 1.1005F, 12.53875F, -1.495082F, -0.47704F, 3.141593F));

        part.m_171599_("handwing_l_rot12", CubeListBuilder.m_171558_()
                        .m_171514_(212, 100)
                        .m_171481_(-1.102F, -2.95138F, -0.36101F, 2.204F, 5.90277F, 0.722F),
                PartPose.m_171423_(14.64875F, 2.02675F, 23.38563F, -1.495082F, -0.47704F, 3.141593F));

        part.m_171599_("handwing_l_rot13", CubeListBuilder.m_171558_()
                        .m_171514_(142, 24)
                        .m_171481_(-1.9F, -11.00019F, -0.475F, 3.8F, 22.00037F, 0.95F),
                PartPose.m_171423_(9.3895F, 1.00175F, 14.6305F, -1.511513F, -0.371823F, 3.141593F));

        part.m_171599_("handwing_l_rot14", CubeListBuilder.m_171558_()
                        .m_171514_(94, 100)
                        .m_171481_(-1.102F, -3.27221F, -0.361F, 2.204F, 6.54441F, 0.722F),
                PartPose.m_171423_(14.31325F, 1.80613F, 27.25675F, -1.511513F, -0.371823F, 3.141593F));

        // The only handwing pair with a positive x rotation and zero z rotation. It sits at
        // negative z, ahead of the pivot, so it points forward instead of joining the trailing
        // fan. handwing_l_rot16 is its tip.
        part.m_171599_("handwing_l_rot15", CubeListBuilder.m_171558_()
                .m_171514_(92, 92)
                .m_171481_(-1.6F, -3.33488F, -0.625F, 3.2F, 6.66977F, 1.25F), PartPose.m_171423_(1.975F, -1.279F,
                        -3.386F, 1.547105F, -0.634023F, 0.0F));

        part.m_171599_("handwing_l_rot16", CubeListBuilder.m_171558_()
                        .m_171514_(247, 113)
                        .m_171481_(-0.928F, -0.99203F, -0.475F, 1.856F, 1.98405F, 0.95F),
                PartPose.m_171423_(4.4125F, -1.3765F, -6.701F, 1.547105F, -0.634023F, 0.0F));

        return part;
    }

    /**
     * Left thigh pivot 4.7 out, 1.5 down and 3 back from body. One thick block plus a feather and
     * its tip. The thigh has no animation state of its own here; a clip moves it by name.
     */
    private static PartDefinition boneThighL(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("thigh_l", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(4.7F, 1.5F, 3.0F));

        part.m_171599_("thigh_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(138, 47)
                .m_171481_(-2.95F, -5.31248F, -3.05F, 5.9F, 10.62497F, 6.1F), PartPose.m_171423_(0.4F, 4.5F, 0.75F,
                -0.335681F, 0.0F, 3.061763F));

        part.m_171599_("thigh_l_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(166, 91)
                        .m_171481_(-1.9F, -3.64943F, -0.75F, 3.8F, 7.29885F, 1.5F),
                PartPose.m_171423_(2.137F, 5.055F, -1.21F, -0.2182F, 0.0F, 3.075025F));

        part.m_171599_("thigh_l_rot2", CubeListBuilder.m_171558_()
                        .m_171514_(53, 113)
                        .m_171481_(-1.102F, -1.08559F, -0.57F, 2.204F, 2.17118F, 1.14F),
                PartPose.m_171423_(2.4295F, 9.4425F, -0.235F, -0.2182F, 0.0F, 3.075025F));

        return part;
    }

    /**
     * Shin pivot 9.1 below the thigh, holding one long cuboid tilted forward by 0.45 about x.
     */
    private static PartDefinition boneShinL(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("shin_l", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.8F, 9.1F, 2.5F));

        part.m_171599_("shin_l_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(51, 65)
                        .m_171481_(-1.125F, -6.26199F, -1.2F, 2.25F, 12.52398F, 2.4F),
                PartPose.m_171423_(0.0F, 5.55F, -2.7F, 0.445792F, 0.0F, -3.141593F));

        return part;
    }

    /**
     * The foot carries its own 3.4-unit cube at its pivot. Three front toes are made as
     * segment-plus-claw pairs: rot1/2 at +x, rot3/4 centred, rot5/6 at -x. rot7/8 form a rear toe
     * behind the pivot at positive z.
     */
    private static PartDefinition boneFootL(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("foot_l", CubeListBuilder.m_171558_()
                .m_171514_(129, 100)
                .m_171481_(-1.7F, -1.0F, -1.8F, 3.4F, 3.4F, 3.4F), PartPose.m_171419_(0.0F, 11.4F, -5.4F));

        part.m_171599_("foot_l_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(59, 100)
                        .m_171481_(-0.6F, -3.03093F, -0.675F, 1.2F, 6.06185F, 1.35F),
                PartPose.m_171423_(1.61875F, 1.65F, -3.75F, 1.686531F, -0.20106F, 0.0F));

        part.m_171599_("foot_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(6, 114)
                .m_171481_(-0.525F, -1.08424F, -0.39F, 1.05F, 2.16848F, 0.78F), PartPose.m_171423_(2.294F, 2.26F,
                        -7.75F, 1.812956F, -0.07036F, 0.0F));

        // Centre front toe, longer than the side toes (7.03 against 6.06), with zero y rotation,
        // so it points straight ahead.
        part.m_171599_("foot_l_rot3", CubeListBuilder.m_171558_()
                        .m_171514_(220, 91)
                        .m_171481_(-0.6F, -3.51745F, -0.675F, 1.2F, 7.03491F, 1.35F),
                PartPose.m_171423_(0.0F, 1.65F, -4.3F, 1.670465F, 0.0F, 0.0F));

        part.m_171599_("foot_l_rot4", CubeListBuilder.m_171558_()
                .m_171514_(185, 116)
                .m_171481_(-0.525F, -1.08171F, -0.39F, 1.05F, 2.16342F, 0.78F), PartPose.m_171423_(0.0F, 2.26F, -8.85F,
                        1.813533F, 0.0F, 0.0F));

        part.m_171599_("foot_l_rot5", CubeListBuilder.m_171558_()
                        .m_171514_(65, 100)
                        .m_171481_(-0.6F, -3.03093F, -0.675F, 1.2F, 6.06185F, 1.35F),
                PartPose.m_171423_(-1.61875F, 1.65F, -3.75F, 1.686531F, 0.20106F, 0.0F));

        part.m_171599_("foot_l_rot6", CubeListBuilder.m_171558_()
                .m_171514_(189, 116)
                .m_171481_(-0.525F, -1.08424F, -0.39F, 1.05F, 2.16848F, 0.78F), PartPose.m_171423_(-2.294F, 2.26F,
                        -7.75F, 1.812956F, 0.07036F, 0.0F));

        // Rear toe, rotated past the vertical to point back, with its claw at z 5.35.
        part.m_171599_("foot_l_rot7", CubeListBuilder.m_171558_()
                        .m_171514_(0, 108)
                        .m_171481_(-0.65F, -2.36855F, -0.55F, 1.3F, 4.73709F, 1.1F),
                PartPose.m_171423_(0.4F, 1.6F, 2.2F, -1.401103F, -0.172191F, 3.141593F));

        part.m_171599_("foot_l_rot8", CubeListBuilder.m_171558_()
                        .m_171514_(193, 116)
                        .m_171481_(-0.475F, -0.9206F, -0.4F, 0.95F, 1.8412F, 0.8F),
                PartPose.m_171423_(1.05F, 2.25F, 5.35F, -1.29578F, -0.286051F, 3.141593F));

        return part;
    }

    /**
     * Mirror of wing_l: every x offset and every y rotation carries the opposite sign, and x and z
     * rotations are unchanged. Only the texture offsets differ, so each side maps to its own
     * region of the sheet. A shape change on one wing needs the mirrored change here.
     */
    private static PartDefinition boneWingR(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("wing_r", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-6.4F, -10.0F, -1.0F));

        // Mirror of wing_l_rot0, with x -9.1 and y rotation +1.518 instead of -1.518.
        part.m_171599_("wing_r_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(118, 0)
                        .m_171481_(-3.5F, -9.51315F, -2.5F, 7.0F, 19.0263F, 5.0F),
                PartPose.m_171423_(-9.1F, 0.0F, 0.5F, -1.570796F, 1.518213F, 3.141593F));

        part.m_171599_("wing_r_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(204, 64)
                        .m_171481_(-2.025F, -6.86902F, -0.65F, 4.05F, 13.73805F, 1.3F),
                PartPose.m_171423_(-2.785F, 1.5295F, 7.715F, -1.449741F, 0.174672F, 3.141593F));

        part.m_171599_("wing_r_rot2", CubeListBuilder.m_171558_()
                        .m_171514_(199, 107)
                        .m_171481_(-1.1745F, -2.04332F, -0.494F, 2.349F, 4.08664F, 0.988F),
                PartPose.m_171423_(-4.2475F, 2.55325F, 16.0025F, -1.449741F, 0.174672F, 3.141593F));

        part.m_171599_("wing_r_rot3", CubeListBuilder.m_171558_()
                        .m_171514_(199, 91)
                        .m_171481_(-1.975F, -3.88407F, -0.56F, 3.95F, 7.76815F, 1.12F),
                PartPose.m_171423_(-2.153F, -1.734F, 3.6315F, -1.489348F, 0.14334F, 3.141593F));

        part.m_171599_("wing_r_rot4", CubeListBuilder.m_171558_()
                        .m_171514_(137, 113)
                        .m_171481_(-1.1455F, -1.15539F, -0.4256F, 2.291F, 2.31078F, 0.8512F),
                PartPose.m_171423_(-2.8355F, -1.344F, 8.36025F, -1.489348F, 0.14334F, 3.141593F));

        part.m_171599_("wing_r_rot5", CubeListBuilder.m_171558_()
                        .m_171514_(215, 64)
                        .m_171481_(-2.025F, -7.09316F, -0.65F, 4.05F, 14.18631F, 1.3F),
                PartPose.m_171423_(-5.835F, 1.5295F, 8.0641F, -1.453584F, 0.16902F, 3.141593F));

        part.m_171599_("wing_r_rot6", CubeListBuilder.m_171558_()
                        .m_171514_(206, 107)
                        .m_171481_(-1.1745F, -2.10999F, -0.494F, 2.349F, 4.21998F, 0.988F),
                PartPose.m_171423_(-7.2975F, 2.55325F, 16.63435F, -1.453584F, 0.16902F, 3.141593F));

        part.m_171599_("wing_r_rot7", CubeListBuilder.m_171558_()
                        .m_171514_(112, 91)
                        .m_171481_(-1.975F, -3.99322F, -0.56F, 3.95F, 7.98644F, 1.12F),
                PartPose.m_171423_(-5.203F, -1.734F, 3.8621F, -1.491579F, 0.139371F, 3.141593F));

        part.m_171599_("wing_r_rot8", CubeListBuilder.m_171558_()
                        .m_171514_(144, 113)
                        .m_171481_(-1.1455F, -1.18785F, -0.4256F, 2.291F, 2.37571F, 0.8512F),
                PartPose.m_171423_(-5.8855F, -1.344F, 8.72735F, -1.491579F, 0.139371F, 3.141593F));

        part.m_171599_("wing_r_rot9", CubeListBuilder.m_171558_()
                        .m_171514_(226, 64)
                        .m_171481_(-2.025F, -7.31759F, -0.65F, 4.05F, 14.63518F, 1.3F),
                PartPose.m_171423_(-8.885F, 1.5295F, 8.4132F, -1.457195F, 0.16372F, 3.141593F));

        part.m_171599_("wing_r_rot10", CubeListBuilder.m_171558_()
                        .m_171514_(171, 107)
                        .m_171481_(-1.1745F, -2.17675F, -0.494F, 2.349F, 4.3535F, 0.988F),
                PartPose.m_171423_(-10.3475F, 2.55325F, 17.2662F, -1.457195F, 0.16372F, 3.141593F));

        part.m_171599_("wing_r_rot11", CubeListBuilder.m_171558_()
                        .m_171514_(10, 84)
                        .m_171481_(-1.975F, -4.10245F, -0.56F, 3.95F, 8.20489F, 1.12F),
                PartPose.m_171423_(-8.253F, -1.734F, 4.0927F, -1.493693F, 0.135615F, 3.141593F));

        part.m_171599_("wing_r_rot12", CubeListBuilder.m_171558_()
                        .m_171514_(109, 113)
                        .m_171481_(-1.1455F, -1.22034F, -0.4256F, 2.291F, 2.44069F, 0.8512F),
                PartPose.m_171423_(-8.9355F, -1.344F, 9.09445F, -1.493693F, 0.135615F, 3.141593F));

        part.m_171599_("wing_r_rot13", CubeListBuilder.m_171558_()
                        .m_171514_(113, 64)
                        .m_171481_(-2.025F, -7.54231F, -0.65F, 4.05F, 15.08461F, 1.3F),
                PartPose.m_171423_(-11.935F, 1.5295F, 8.7623F, -1.460594F, 0.158739F, 3.141593F));

        part.m_171599_("wing_r_rot14", CubeListBuilder.m_171558_()
                        .m_171514_(178, 107)
                        .m_171481_(-1.1745F, -2.24359F, -0.494F, 2.349F, 4.48719F, 0.988F),
                PartPose.m_171423_(-13.3975F, 2.55325F, 17.89805F, -1.460594F, 0.158739F, 3.141593F));

        part.m_171599_("wing_r_rot15", CubeListBuilder.m_171558_()
                        .m_171514_(35, 85)
                        .m_171481_(-1.975F, -4.21173F, -0.56F, 3.95F, 8.42347F, 1.12F),
                PartPose.m_171423_(-11.303F, -1.734F, 4.3233F, -1.495697F, 0.132054F, 3.141593F));

        part.m_171599_("wing_r_rot16", CubeListBuilder.m_171558_()
                        .m_171514_(116, 113)
                        .m_171481_(-1.1455F, -1.25286F, -0.4256F, 2.291F, 2.50572F, 0.8512F),
                PartPose.m_171423_(-11.9855F, -1.344F, 9.46155F, -1.495697F, 0.132054F, 3.141593F));

        part.m_171599_("wing_r_rot17", CubeListBuilder.m_171558_()
                        .m_171514_(124, 64)
                        .m_171481_(-2.025F, -7.76727F, -0.65F, 4.05F, 15.53455F, 1.3F),
                PartPose.m_171423_(-14.985F, 1.5295F, 9.1114F, -1.463798F, 0.154049F, 3.141593F));

        part.m_171599_("wing_r_rot18", CubeListBuilder.m_171558_()
                        .m_171514_(185, 107)
                        .m_171481_(-1.1745F, -2.31052F, -0.494F, 2.349F, 4.62104F, 0.988F),
                PartPose.m_171423_(-16.4475F, 2.55325F, 18.5299F, -1.463798F, 0.154049F, 3.141593F));

        part.m_171599_("wing_r_rot19", CubeListBuilder.m_171558_()
                        .m_171514_(71, 91)
                        .m_171481_(-1.975F, -4.3211F, -0.56F, 3.95F, 8.6422F, 1.12F),
                PartPose.m_171423_(-14.353F, -1.734F, 4.5539F, -1.497601F, 0.128675F, 3.141593F));

        part.m_171599_("wing_r_rot20", CubeListBuilder.m_171558_()
                        .m_171514_(123, 113)
                        .m_171481_(-1.1455F, -1.28539F, -0.4256F, 2.291F, 2.57078F, 0.8512F),
                PartPose.m_171423_(-15.0355F, -1.344F, 9.82865F, -1.497601F, 0.128675F, 3.141593F));

        part.m_171599_("wing_r_rot21", CubeListBuilder.m_171558_()
                        .m_171514_(62, 47)
                        .m_171481_(-2.025F, -7.99248F, -0.65F, 4.05F, 15.98496F, 1.3F),
                PartPose.m_171423_(-18.035F, 1.5295F, 9.4605F, -1.466824F, 0.149627F, 3.141593F));

        part.m_171599_("wing_r_rot22", CubeListBuilder.m_171558_()
                        .m_171514_(192, 107)
                        .m_171481_(-1.1745F, -2.37751F, -0.494F, 2.349F, 4.75502F, 0.988F),
                PartPose.m_171423_(-19.4975F, 2.55325F, 19.16175F, -1.466824F, 0.149627F, 3.141593F));

        part.m_171599_("wing_r_rot23", CubeListBuilder.m_171558_()
                        .m_171514_(101, 91)
                        .m_171481_(-1.975F, -4.43052F, -0.56F, 3.95F, 8.86104F, 1.12F),
                PartPose.m_171423_(-17.403F, -1.734F, 4.7845F, -1.499412F, 0.125464F, 3.141593F));

        part.m_171599_("wing_r_rot24", CubeListBuilder.m_171558_()
                        .m_171514_(130, 113)
                        .m_171481_(-1.1455F, -1.31794F, -0.4256F, 2.291F, 2.63588F, 0.8512F),
                PartPose.m_171423_(-18.0855F, -1.344F, 10.19575F, -1.499412F, 0.125464F, 3.141593F));

        return part;
    }

    /**
     * Mirror of forewing_l with x and y rotation negated. The pivot at x -18.1 brings the right
     * forewing to x -24.5 from body at rest.
     */
    private static PartDefinition boneForewingR(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("forewing_r", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-18.1F, 0.0F, 1.0F));

        // Mirror of forewing_l_rot0. Its non-zero x rotation keeps the same sign on both sides,
        // and only y flips.
        part.m_171599_("forewing_r_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(113, 25)
                        .m_171481_(-2.9F, -8.79276F, -1.7F, 5.8F, 17.58551F, 3.4F),
                PartPose.m_171423_(-8.0F, 0.0F, -2.25F, 1.570796F, 1.312025F, 0.0F));

        part.m_171599_("forewing_r_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(195, 45)
                        .m_171481_(-2.075F, -8.48875F, -0.575F, 4.15F, 16.97751F, 1.15F),
                PartPose.m_171423_(-2.875F, 1.55975F, 7.416F, -1.47526F, 0.235909F, 3.141593F));

        part.m_171599_("forewing_r_rot2", CubeListBuilder.m_171558_()
                        .m_171514_(34, 103)
                        .m_171481_(-1.2035F, -2.52513F, -0.437F, 2.407F, 5.05027F, 0.874F),
                PartPose.m_171423_(-5.3125F, 2.55912F, 17.556F, -1.47526F, 0.235909F, 3.141593F));

        part.m_171599_("forewing_r_rot3", CubeListBuilder.m_171558_()
                        .m_171514_(31, 95)
                        .m_171481_(-1.9F, -3.18319F, -0.525F, 3.8F, 6.36637F, 1.05F),
                PartPose.m_171423_(-1.927F, -1.39325F, 1.402F, -1.49005F, 0.329624F, 3.141593F));

        part.m_171599_("forewing_r_rot4", CubeListBuilder.m_171558_()
                        .m_171514_(233, 113)
                        .m_171481_(-1.102F, -0.9469F, -0.399F, 2.204F, 1.89379F, 0.798F),
                PartPose.m_171423_(-3.1945F, -1.07637F, 5.107F, -1.49005F, 0.329624F, 3.141593F));

        part.m_171599_("forewing_r_rot5", CubeListBuilder.m_171558_()
                        .m_171514_(206, 45)
                        .m_171481_(-2.075F, -8.46964F, -0.575F, 4.15F, 16.93928F, 1.15F),
                PartPose.m_171423_(-5.955F, 1.55975F, 6.59625F, -1.475044F, 0.236456F, 3.141593F));

        part.m_171599_("forewing_r_rot6", CubeListBuilder.m_171558_()
                        .m_171514_(14, 107)
                        .m_171481_(-1.2035F, -2.51944F, -0.437F, 2.407F, 5.0389F, 0.874F),
                PartPose.m_171423_(-8.3925F, 2.55912F, 16.71187F, -1.475044F, 0.236456F, 3.141593F));

        part.m_171599_("forewing_r_rot7", CubeListBuilder.m_171558_()
                        .m_171514_(232, 99)
                        .m_171481_(-1.9F, -3.25779F, -0.525F, 3.8F, 6.51558F, 1.05F),
                PartPose.m_171423_(-5.007F, -1.39325F, 0.681F, -1.491903F, 0.321751F, 3.141593F));

        part.m_171599_("forewing_r_rot8", CubeListBuilder.m_171558_()
                        .m_171514_(240, 113)
                        .m_171481_(-1.102F, -0.96909F, -0.399F, 2.204F, 1.93818F, 0.798F),
                PartPose.m_171423_(-6.2745F, -1.07637F, 4.4835F, -1.491903F, 0.321751F, 3.141593F));

        part.m_171599_("forewing_r_rot9", CubeListBuilder.m_171558_()
                        .m_171514_(217, 45)
                        .m_171481_(-2.075F, -8.45053F, -0.575F, 4.15F, 16.90106F, 1.15F),
                PartPose.m_171423_(-9.035F, 1.55975F, 5.7765F, -1.474827F, 0.237006F, 3.141593F));

        part.m_171599_("forewing_r_rot10", CubeListBuilder.m_171558_()
                        .m_171514_(0, 102)
                        .m_171481_(-1.2035F, -2.51376F, -0.437F, 2.407F, 5.02753F, 0.874F),
                PartPose.m_171423_(-11.4725F, 2.55912F, 15.86775F, -1.474827F, 0.237006F, 3.141593F));

        part.m_171599_("forewing_r_rot11", CubeListBuilder.m_171558_()
                        .m_171514_(0, 94)
                        .m_171481_(-1.9F, -3.33261F, -0.525F, 3.8F, 6.66521F, 1.05F),
                PartPose.m_171423_(-8.087F, -1.39325F, -0.04F, -1.493678F, 0.314232F, 3.141593F));

        part.m_171599_("forewing_r_rot12", CubeListBuilder.m_171558_()
                        .m_171514_(212, 113)
                        .m_171481_(-1.102F, -0.99135F, -0.399F, 2.204F, 1.98269F, 0.798F),
                PartPose.m_171423_(-9.3545F, -1.07637F, 3.86F, -1.493678F, 0.314232F, 3.141593F));

        part.m_171599_("forewing_r_rot13", CubeListBuilder.m_171558_()
                        .m_171514_(184, 45)
                        .m_171481_(-2.075F, -8.43143F, -0.575F, 4.15F, 16.86285F, 1.15F),
                PartPose.m_171423_(-12.115F, 1.55975F, 4.95675F, -1.474609F, 0.237559F, 3.141593F));

        part.m_171599_("forewing_r_rot14", CubeListBuilder.m_171558_()
                        .m_171514_(7, 102)
                        .m_171481_(-1.2035F, -2.50807F, -0.437F, 2.407F, 5.01616F, 0.874F),
                PartPose.m_171423_(-14.5525F, 2.55912F, 15.02362F, -1.474609F, 0.237559F, 3.141593F));

        part.m_171599_("forewing_r_rot15", CubeListBuilder.m_171558_()
                        .m_171514_(10, 94)
                        .m_171481_(-1.9F, -3.40761F, -0.525F, 3.8F, 6.81521F, 1.05F),
                PartPose.m_171423_(-11.167F, -1.39325F, -0.761F, -1.495379F, 0.307046F, 3.141593F));

        part.m_171599_("forewing_r_rot16", CubeListBuilder.m_171558_()
                        .m_171514_(219, 113)
                        .m_171481_(-1.102F, -1.01366F, -0.399F, 2.204F, 2.02731F, 0.798F),
                PartPose.m_171423_(-12.4345F, -1.07637F, 3.2365F, -1.495379F, 0.307046F, 3.141593F));

        part.m_171599_("forewing_r_rot17", CubeListBuilder.m_171558_()
                        .m_171514_(105, 46)
                        .m_171481_(-2.075F, -8.41232F, -0.575F, 4.15F, 16.82464F, 1.15F),
                PartPose.m_171423_(-15.195F, 1.55975F, 4.137F, -1.474389F, 0.238114F, 3.141593F));

        part.m_171599_("forewing_r_rot18", CubeListBuilder.m_171558_()
                        .m_171514_(27, 103)
                        .m_171481_(-1.2035F, -2.5024F, -0.437F, 2.407F, 5.0048F, 0.874F),
                PartPose.m_171423_(-17.6325F, 2.55912F, 14.1795F, -1.474389F, 0.238114F, 3.141593F));

        part.m_171599_("forewing_r_rot19", CubeListBuilder.m_171558_()
                        .m_171514_(210, 91)
                        .m_171481_(-1.9F, -3.48278F, -0.525F, 3.8F, 6.96556F, 1.05F),
                PartPose.m_171423_(-14.247F, -1.39325F, -1.482F, -1.49701F, 0.300171F, 3.141593F));

        part.m_171599_("forewing_r_rot20", CubeListBuilder.m_171558_()
                        .m_171514_(226, 113)
                        .m_171481_(-1.102F, -1.03603F, -0.399F, 2.204F, 2.07204F, 0.798F),
                PartPose.m_171423_(-15.5145F, -1.07637F, 2.613F, -1.49701F, 0.300171F, 3.141593F));

        return part;
    }

    /**
     * Mirror of handwing_l, with the pivot at x -15.5, which places the right handwing pivot at x
     * -40 from body at rest.
     */
    private static PartDefinition boneHandwingR(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("handwing_r", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-15.5F, 0.0F, -4.5F));

        part.m_171599_("handwing_r_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(71, 79)
                        .m_171481_(-2.0F, -4.36606F, -1.3F, 4.0F, 8.73212F, 2.6F),
                PartPose.m_171423_(-4.0F, 0.0F, 1.75F, -1.570796F, 1.158386F, 3.141593F));

        part.m_171599_("handwing_r_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(153, 64)
                        .m_171481_(-1.75F, -7.57919F, -0.475F, 3.5F, 15.15838F, 0.95F),
                PartPose.m_171423_(-7.3075F, 1.59425F, 2.08F, -1.405883F, 1.357858F, 3.141593F));

        part.m_171599_("handwing_r_rot2", CubeListBuilder.m_171558_()
                        .m_171514_(231, 107)
                        .m_171481_(-1.015F, -2.25457F, -0.361F, 2.03F, 4.50914F, 0.722F),
                PartPose.m_171423_(-16.32625F, 3.12987F, 4.03F, -1.405883F, 1.357858F, 3.141593F));

        part.m_171599_("handwing_r_rot3", CubeListBuilder.m_171558_()
                        .m_171514_(246, 64)
                        .m_171481_(-1.75F, -7.48775F, -0.475F, 3.5F, 14.9755F, 0.95F),
                PartPose.m_171423_(-7.6545F, 1.4955F, 4.17175F, -1.41721F, 1.150133F, 3.141593F));

        part.m_171599_("handwing_r_rot4", CubeListBuilder.m_171558_()
                        .m_171514_(237, 107)
                        .m_171481_(-1.015F, -2.22737F, -0.361F, 2.03F, 4.45474F, 0.722F),
                PartPose.m_171423_(-15.99075F, 2.90925F, 7.90113F, -1.41721F, 1.150133F, 3.141593F));

        part.m_171599_("handwing_r_rot5", CubeListBuilder.m_171558_()
                        .m_171514_(162, 64)
                        .m_171481_(-1.75F, -7.71214F, -0.475F, 3.5F, 15.42428F, 0.95F),
                PartPose.m_171423_(-8.0015F, 1.39675F, 6.2635F, -1.434649F, 0.946941F, 3.141593F));

        part.m_171599_("handwing_r_rot6", CubeListBuilder.m_171558_()
                        .m_171514_(243, 107)
                        .m_171481_(-1.015F, -2.29413F, -0.361F, 2.03F, 4.58824F, 0.722F),
                PartPose.m_171423_(-15.65525F, 2.68863F, 11.77225F, -1.434649F, 0.946941F, 3.141593F));

        part.m_171599_("handwing_r_rot7", CubeListBuilder.m_171558_()
                        .m_171514_(82, 47)
                        .m_171481_(-1.75F, -8.22655F, -0.475F, 3.5F, 16.45311F, 0.95F),
                PartPose.m_171423_(-8.3485F, 1.298F, 8.35525F, -1.455303F, 0.76318F, 3.141593F));

        part.m_171599_("handwing_r_rot8", CubeListBuilder.m_171558_()
                        .m_171514_(249, 107)
                        .m_171481_(-1.015F, -2.44714F, -0.361F, 2.03F, 4.89428F, 0.722F),
                PartPose.m_171423_(-15.31975F, 2.468F, 15.64337F, -1.455303F, 0.76318F, 3.141593F));

        part.m_171599_("handwing_r_rot9", CubeListBuilder.m_171558_()
                        .m_171514_(238, 45)
                        .m_171481_(-1.9F, -8.9813F, -0.475F, 3.8F, 17.9626F, 0.95F),
                PartPose.m_171423_(-8.6955F, 1.19925F, 10.447F, -1.476097F, 0.606383F, 3.141593F));

        part.m_171599_("handwing_r_rot10", CubeListBuilder.m_171558_()
                        .m_171514_(218, 100)
                        .m_171481_(-1.102F, -2.67166F, -0.361F, 2.204F, 5.34331F, 0.722F),
                PartPose.m_171423_(-14.98425F, 2.24738F, 19.5145F, -1.476097F, 0.606383F, 3.141593F));

        part.m_171599_("handwing_r_rot11", CubeListBuilder.m_171558_()
                        .m_171514_(84, 26)
                        .m_171481_(-1.9F, -9.92167F, -0.475F, 3.8F, 19.84335F, 0.95F),
                PartPose.m_171423_(-9.0425F, 1.1005F, 12.53875F, -1.495082F, 0.47704F, 3.141593F));

        part.m_171599_("handwing_r_rot12", CubeListBuilder.m_171558_()
                        .m_171514_(224, 100)
                        .m_171481_(-1.102F, -2.95138F, -0.36101F, 2.204F, 5.90277F, 0.722F),
                PartPose.m_171423_(-14.64875F, 2.02675F, 23.38563F, -1.495082F, 0.47704F, 3.141593F));

        part.m_171599_("handwing_r_rot13", CubeListBuilder.m_171558_()
                        .m_171514_(152, 24)
                        .m_171481_(-1.9F, -11.00019F, -0.475F, 3.8F, 22.00037F, 0.95F),
                PartPose.m_171423_(-9.3895F, 1.00175F, 14.6305F, -1.511513F, 0.371823F, 3.141593F));

        part.m_171599_("handwing_r_rot14", CubeListBuilder.m_171558_()
                        .m_171514_(123, 100)
                        .m_171481_(-1.102F, -3.27221F, -0.361F, 2.204F, 6.54441F, 0.722F),
                PartPose.m_171423_(-14.31325F, 1.80613F, 27.25675F, -1.511513F, 0.371823F, 3.141593F));

        // Mirror of handwing_l_rot15, the forward-pointing piece. Its x rotation keeps its sign
        // and y flips to +0.634.
        part.m_171599_("handwing_r_rot15", CubeListBuilder.m_171558_()
                .m_171514_(242, 99)
                .m_171481_(-1.6F, -3.33488F, -0.625F, 3.2F, 6.66977F, 1.25F), PartPose.m_171423_(-1.975F, -1.279F, -3.386F,
                        1.547105F, 0.634023F, 0.0F));

        part.m_171599_("handwing_r_rot16", CubeListBuilder.m_171558_()
                .m_171514_(0, 114)
                .m_171481_(-0.928F, -0.99203F, -0.475F, 1.856F, 1.98405F, 0.95F), PartPose.m_171423_(-4.4125F, -1.3765F,
                        -6.701F, 1.547105F, 0.634023F, 0.0F));

        return part;
    }

    /**
     * Mirror of thigh_l. Here the z rotations flip sign (-3.06 and -3.08) as well as x offsets,
     * because the thigh pieces are rotated mainly about z.
     */
    private static PartDefinition boneThighR(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("thigh_r", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-4.7F, 1.5F, 3.0F));

        part.m_171599_("thigh_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(0, 55)
                .m_171481_(-2.95F, -5.31248F, -3.05F, 5.9F, 10.62497F, 6.1F), PartPose.m_171423_(-0.4F, 4.5F, 0.75F,
                -0.335681F, 0.0F, -3.061763F));

        part.m_171599_("thigh_r_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(177, 91)
                        .m_171481_(-1.9F, -3.64943F, -0.75F, 3.8F, 7.29885F, 1.5F),
                PartPose.m_171423_(-2.137F, 5.055F, -1.21F, -0.2182F, 0.0F, -3.075025F));

        part.m_171599_("thigh_r_rot2", CubeListBuilder.m_171558_()
                        .m_171514_(60, 113)
                        .m_171481_(-1.102F, -1.08559F, -0.57F, 2.204F, 2.17118F, 1.14F),
                PartPose.m_171423_(-2.4295F, 9.4425F, -0.235F, -0.2182F, 0.0F, -3.075025F));

        return part;
    }

    /**
     * Same shin as shin_l apart from x -0.8. The cuboid is centred on x and uses the same
     * rotation, so no other sign change is needed.
     */
    private static PartDefinition boneShinR(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("shin_r", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-0.8F, 9.1F, 2.5F));

        part.m_171599_("shin_r_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(61, 65)
                        .m_171481_(-1.125F, -6.26199F, -1.2F, 2.25F, 12.52398F, 2.4F),
                PartPose.m_171423_(0.0F, 5.55F, -2.7F, 0.445792F, 0.0F, -3.141593F));

        return part;
    }

    /**
     * The front toes keep the same offsets as foot_l because the three front toes already mirror
     * each other about x = 0. Only the rear toe pair, rot7 and rot8, flips its x offset and y
     * rotation.
     */
    private static PartDefinition boneFootR(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("foot_r", CubeListBuilder.m_171558_()
                .m_171514_(143, 100)
                .m_171481_(-1.7F, -1.0F, -1.8F, 3.4F, 3.4F, 3.4F), PartPose.m_171419_(0.0F, 11.4F, -5.4F));

        part.m_171599_("foot_r_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(82, 100)
                        .m_171481_(-0.6F, -3.03093F, -0.675F, 1.2F, 6.06185F, 1.35F),
                PartPose.m_171423_(1.61875F, 1.65F, -3.75F, 1.686531F, -0.20106F, 0.0F));

        part.m_171599_("foot_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(197, 116)
                .m_171481_(-0.525F, -1.08424F, -0.39F, 1.05F, 2.16848F, 0.78F), PartPose.m_171423_(2.294F, 2.26F,
                        -7.75F, 1.812956F, -0.07036F, 0.0F));

        part.m_171599_("foot_r_rot3", CubeListBuilder.m_171558_()
                        .m_171514_(226, 91)
                        .m_171481_(-0.6F, -3.51745F, -0.675F, 1.2F, 7.03491F, 1.35F),
                PartPose.m_171423_(0.0F, 1.65F, -4.3F, 1.670465F, 0.0F, 0.0F));

        part.m_171599_("foot_r_rot4", CubeListBuilder.m_171558_()
                .m_171514_(201, 116)
                .m_171481_(-0.525F, -1.08171F, -0.39F, 1.05F, 2.16342F, 0.78F), PartPose.m_171423_(0.0F, 2.26F, -8.85F,
                        1.813533F, 0.0F, 0.0F));

        part.m_171599_("foot_r_rot5", CubeListBuilder.m_171558_()
                        .m_171514_(88, 100)
                        .m_171481_(-0.6F, -3.03093F, -0.675F, 1.2F, 6.06185F, 1.35F),
                PartPose.m_171423_(-1.61875F, 1.65F, -3.75F, 1.686531F, 0.20106F, 0.0F));

        part.m_171599_("foot_r_rot6", CubeListBuilder.m_171558_()
                .m_171514_(205, 116)
                .m_171481_(-0.525F, -1.08424F, -0.39F, 1.05F, 2.16848F, 0.78F), PartPose.m_171423_(-2.294F, 2.26F,
                        -7.75F, 1.812956F, 0.07036F, 0.0F));

        // Mirrored rear toe: x -0.4 and y rotation +0.172, against +0.4 and -0.172 on the left.
        part.m_171599_("foot_r_rot7", CubeListBuilder.m_171558_()
                        .m_171514_(5, 108)
                        .m_171481_(-0.65F, -2.36855F, -0.55F, 1.3F, 4.73709F, 1.1F),
                PartPose.m_171423_(-0.4F, 1.6F, 2.2F, -1.401103F, 0.172191F, 3.141593F));

        part.m_171599_("foot_r_rot8", CubeListBuilder.m_171558_()
                        .m_171514_(209, 116)
                        .m_171481_(-0.475F, -0.9206F, -0.4F, 0.95F, 1.8412F, 0.8F),
                PartPose.m_171423_(-1.05F, 2.25F, 5.35F, -1.29578F, 0.286051F, 3.141593F));

        return part;
    }

    /**
     * Cubeless pivot 1 below and 12 behind body, near the back of body_rot2. The five tail
     * feathers attach here at x 3.3, 1.65, 0, -1.65 and -3.3.
     */
    private static PartDefinition boneTailBase(final PartDefinition parent) {
        return parent.m_171599_("tail_base", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, -1.0F, 12.0F));
    }

    /**
     * Outermost +x tail feather. Its y rotation of -0.379 is the widest angle of the fan; tail_2
     * uses -0.174 and tail_3 uses 0. The lengths follow the same pattern: 22.3 here, 23.8 for
     * tail_2, 26.2 for the centre.
     */
    private static PartDefinition boneTail1(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("tail_1", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(3.3F, 0.0F, 0.0F));

        part.m_171599_("tail_1_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(229, 0)
                        .m_171481_(-2.0F, -11.15093F, -0.625F, 4.0F, 22.30185F, 1.25F),
                PartPose.m_171423_(4.05F, 2.1F, 10.175F, -1.38134F, -0.378811F, 3.141593F));

        return part;
    }

    /**
     * The tip pivot sits at (8.1, 4.2, 20.35) inside tail_1, toward the far end of its feather, so
     * a clip can bend the end of the feather separately.
     */
    private static PartDefinition boneTailTip1(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("tail_tip_1", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(8.1F, 4.2F, 20.35F));

        // Tip feather plus a smaller end piece, tail_tip_1_rot1, sharing one rotation. The x tilt
        // of -1.23 is less steep than the parent feather's -1.38, so the tip curves away from the
        // feather's line.
        part.m_171599_("tail_tip_1_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(40, 54)
                        .m_171481_(-2.0F, -7.58227F, -0.6F, 4.0F, 15.16455F, 1.2F),
                PartPose.m_171423_(2.765F, 2.5675F, 6.57675F, -1.225348F, -0.397985F, 3.141593F));

        part.m_171599_("tail_tip_1_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(71, 107)
                        .m_171481_(-1.16F, -2.25548F, -0.456F, 2.32F, 4.51097F, 0.912F),
                PartPose.m_171423_(6.1775F, 5.73625F, 14.69362F, -1.225348F, -0.397985F, 3.141593F));

        return part;
    }

    /**
     * Inner +x feather at x 1.65, angled 0.174 about y, between the outer feather and the centre
     * one.
     */
    private static PartDefinition boneTail2(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("tail_2", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(1.65F, 0.0F, 0.0F));

        part.m_171599_("tail_2_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(72, 0)
                        .m_171481_(-2.125F, -11.91273F, -0.625F, 4.25F, 23.82546F, 1.25F),
                PartPose.m_171423_(2.025F, 2.1F, 11.55F, -1.393588F, -0.173561F, 3.141593F));

        return part;
    }

    /**
     * The tip pivot is at z 23.1, further back than tail_tip_1's 20.35, following the longer
     * parent feather.
     */
    private static PartDefinition boneTailTip2(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("tail_tip_2", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(4.05F, 4.2F, 23.1F));

        part.m_171599_("tail_tip_2_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(116, 46)
                        .m_171481_(-2.1F, -8.36683F, -0.6F, 4.2F, 16.73365F, 1.2F),
                PartPose.m_171423_(1.3825F, 3.5155F, 7.4655F, -1.137162F, -0.183111F, 3.141593F));

        part.m_171599_("tail_tip_2_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(100, 107)
                        .m_171481_(-1.218F, -2.48886F, -0.456F, 2.436F, 4.97773F, 0.912F),
                PartPose.m_171423_(3.08875F, 7.85425F, 16.67925F, -1.137162F, -0.183111F, 3.141593F));

        return part;
    }

    /**
     * Centre feather with no x offset and zero y rotation. At 26.2 units it is the longest of the
     * five.
     */
    private static PartDefinition boneTail3(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("tail_3", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_3_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(60, 0)
                        .m_171481_(-2.25F, -13.09449F, -0.625F, 4.5F, 26.18898F, 1.25F),
                PartPose.m_171423_(0.0F, 2.1F, 12.925F, -1.409728F, 0.0F, 3.141593F));

        return part;
    }

    /**
     * The centre tip pivot at z 25.85 is the furthest back of the five tips, matching the longest
     * feather.
     */
    private static PartDefinition boneTailTip3(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("tail_tip_3", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 4.2F, 25.85F));

        part.m_171599_("tail_tip_3_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(72, 26)
                        .m_171481_(-2.2F, -9.47187F, -0.6F, 4.4F, 18.94374F, 1.2F),
                PartPose.m_171423_(0.0F, 4.4635F, 8.35425F, -1.080103F, 0.0F, 3.141593F));

        part.m_171599_("tail_tip_3_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(199, 100)
                        .m_171481_(-1.276F, -2.81758F, -0.456F, 2.552F, 5.63516F, 0.912F),
                PartPose.m_171423_(0.0F, 9.97225F, 18.66488F, -1.080103F, 0.0F, 3.141593F));

        return part;
    }

    /**
     * Mirror of tail_2, with x offset and y rotation negated.
     */
    private static PartDefinition boneTail4(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("tail_4", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-1.65F, 0.0F, 0.0F));

        part.m_171599_("tail_4_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(83, 0)
                        .m_171481_(-2.125F, -11.91273F, -0.625F, 4.25F, 23.82546F, 1.25F),
                PartPose.m_171423_(-2.025F, 2.1F, 11.55F, -1.393588F, 0.173561F, 3.141593F));

        return part;
    }

    /**
     * Mirror of tail_tip_2, with x offsets and y rotations negated on the pivot and both pieces.
     */
    private static PartDefinition boneTailTip4(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("tail_tip_4", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-4.05F, 4.2F, 23.1F));

        part.m_171599_("tail_tip_4_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(127, 46)
                        .m_171481_(-2.1F, -8.36683F, -0.6F, 4.2F, 16.73365F, 1.2F),
                PartPose.m_171423_(-1.3825F, 3.5155F, 7.4655F, -1.137162F, 0.183111F, 3.141593F));

        part.m_171599_("tail_tip_4_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(107, 107)
                        .m_171481_(-1.218F, -2.48886F, -0.456F, 2.436F, 4.97773F, 0.912F),
                PartPose.m_171423_(-3.08875F, 7.85425F, 16.67925F, -1.137162F, 0.183111F, 3.141593F));

        return part;
    }

    /**
     * Mirror of tail_1 at x -3.3, with y rotation +0.379.
     */
    private static PartDefinition boneTail5(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("tail_5", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-3.3F, 0.0F, 0.0F));

        part.m_171599_("tail_5_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(240, 0)
                        .m_171481_(-2.0F, -11.15093F, -0.625F, 4.0F, 22.30185F, 1.25F),
                PartPose.m_171423_(-4.05F, 2.1F, 10.175F, -1.38134F, 0.378811F, 3.141593F));

        return part;
    }

    /**
     * Mirror of tail_tip_1, with every x offset and y rotation negated.
     */
    private static PartDefinition boneTailTip5(final PartDefinition parent) {
        final PartDefinition part = parent.m_171599_("tail_tip_5", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-8.1F, 4.2F, 20.35F));

        part.m_171599_("tail_tip_5_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(24, 55)
                        .m_171481_(-2.0F, -7.58227F, -0.6F, 4.0F, 15.16455F, 1.2F),
                PartPose.m_171423_(-2.765F, 2.5675F, 6.57675F, -1.225348F, 0.397985F, 3.141593F));

        part.m_171599_("tail_tip_5_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(114, 107)
                        .m_171481_(-1.16F, -2.25548F, -0.456F, 2.32F, 4.51097F, 0.912F),
                PartPose.m_171423_(-6.1775F, 5.73625F, 14.69362F, -1.225348F, 0.397985F, 3.141593F));

        return part;
    }

    /**
     * Returns the "root" child, so animation lookups by part name, the reset in setupAnimFrom and
     * rendering all start one level below the baked part.
     */
    @Override
    public @NotNull
    ModelPart m_142109_() {
        return root;
    }

    /**
     * The entity is passed on directly as the animation source, so an entity and any other
     * BeastAnimationSource are posed by the same code.
     */
    @Override
    public void m_6973_(final @NotNull JinyuXuanhuangEntity entity, final float limbSwing, final float limbSwingAmount,
                        final float ageInTicks, final float netHeadYaw, final float headPitch) {
        this.setupAnimFrom(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }

    /**
     * Public so callers with a source other than the entity itself can pose this model. The steps
     * must stay in order: reset, pick track, animate, then scale the head. Scaling before the
     * reset would be wiped out, and scaling before the animation would be overwritten by any scale
     * keys in the clip.
     */
    public void setupAnimFrom(final @NotNull BeastAnimationSource ridingOriginal, final float limbSwing,
                              final float limbSwingAmount, final float ageInTicks, final float netHeadYaw,
                              final float headPitch) {
        // From here on every read goes through the wrapped source, not the argument. Track
        // selection, timing, speed and the baby flag all come from what wrap returns.
        final BeastAnimationSource source = BeastRidingAnimations.wrap(ridingOriginal);
        // Puts every part below and including root back to its baked pose. Clip playback and the
        // head scaling build on the current pose, so without this reset last frame's offsets and
        // the 1.25 head factor would pile up frame after frame.
        root.m_171331_().forEach(ModelPart::m_233569_);

        // Exactly one clip plays per frame. When both a hurt and a walk track are running, only
        // the hurt clip is shown.
        final JinyuXuanhuangEntity.AnimationTrack track = visibleTrack(source);
        // The switch expression covers all twelve tracks with no default branch. Adding a track to
        // the entity's enum stops this from compiling until a clip is chosen for it here, and it
        // must also be placed in VISUAL_PRIORITY to ever be picked.
        final AnimationDefinition clip = switch (track) {
            case IDLE -> JinyuXuanhuangIdleAnimations.IDLE;
            case WALK -> JinyuXuanhuangWalkAnimations.WALK;
            case FLY -> JinyuXuanhuangFlyAnimations.FLY;
            case GLIDE -> JinyuXuanhuangGlideAnimations.GLIDE;
            case TAKEOFF -> JinyuXuanhuangTakeoffAnimations.TAKEOFF;
            case LAND -> JinyuXuanhuangLandAnimations.LAND;
            case FLAME_BURST -> JinyuXuanhuangFlameBurstAnimations.FLAME_BURST;
            case TALON_DIVE -> JinyuXuanhuangTalonDiveAnimations.TALON_DIVE;
            case HURT -> JinyuXuanhuangHurtAnimations.HURT;
            case DEATH -> JinyuXuanhuangDeathAnimations.DEATH;
            case SPIRAL_RAM -> JinyuXuanhuangSpiralRamAnimations.SPIRAL_RAM;
            case FIRE_RAIN_CAST -> JinyuXuanhuangFireRainCastAnimations.FIRE_RAIN_CAST;
        };

        // A visually frozen entity is posed at its tick count instead of the interpolated age.
        final float visualAge = TimeStasisClientEffects.isEntityVisuallyFrozen(source.animationOwner())
                ? source.animationOwner().f_19797_ : ageInTicks;
        // The state is looked up again for the chosen track. When the source has no state for it,
        // which includes the IDLE fallback from a source without an idle state, nothing is
        // animated and the parts keep the baked pose from the reset.
        final AnimationState state = source.animationStateForNetworkId(track.networkId());
        if (state != null) {
            // Playback uses visualAge, not ageInTicks, so a frozen entity holds a whole-tick pose
            // instead of moving between ticks. The source's speed scales how fast the clip runs.
            this.m_233385_(state, clip, visualAge, source.animationSpeed());
        }
        // Applied after the clip so the factor multiplies whatever head scale the clip set on each
        // axis. Jaw and crest are children of the head and grow with it; the mantle hangs from the
        // neck and keeps its size.
        if (source.animationBaby()) {
            head.f_233553_ *= JUVENILE_HEAD_SCALE;
            head.f_233554_ *= JUVENILE_HEAD_SCALE;
            head.f_233555_ *= JUVENILE_HEAD_SCALE;
        }
    }

    /**
     * Walks VISUAL_PRIORITY from the top and returns the first track whose state exists and has
     * started. DEATH therefore beats everything, and a started TAKEOFF outranks a started FLY.
     * When nothing has started, IDLE is returned even if its own state is absent.
     */
    private static JinyuXuanhuangEntity.AnimationTrack visibleTrack(final BeastAnimationSource source) {
        for (final JinyuXuanhuangEntity.AnimationTrack track : VISUAL_PRIORITY) {
            final AnimationState state = source.animationStateForNetworkId(track.networkId());
            // A null state means the source does not provide this track, so it is skipped rather
            // than treated as an error.
            if (state != null && state.m_216984_()) {
                return track;
            }
        }
        return JinyuXuanhuangEntity.AnimationTrack.IDLE;
    }

    // Walks the part chain down to the jaw and returns the beak tip position in render space.
    public Vector3f beakInRenderSpace(final PoseStack poseStack) {
        // Push a new matrix entry first, so the part transforms and the socket offset below are
        // undone by the matching pop and the caller's stack comes back unchanged.
        poseStack.m_85836_();
        // Each part adds its own pivot offset, rotation and scale in parent-to-child order from
        // root to jaw. This replays the posed transforms that rendering applies, so the parts must
        // already be posed for this frame.
        for (final ModelPart part : beakChain) {
            part.m_104299_(poseStack);
        }
        // The divisions by 16 turn model units into the stack's units. The socket (0, -1.2, -4.2)
        // becomes a translation of (0, -0.075, -0.2625) in the jaw's frame.
        poseStack.m_252880_(BEAK_SOCKET.x() / 16.0F, BEAK_SOCKET.y() / 16.0F, BEAK_SOCKET.z() / 16.0F);
        // Transforming the origin by the current pose matrix gives the matrix's translation. This
        // is where the beak point lands in the space the caller's stack started in, with every
        // rotation and scale from the chain already applied.
        final Vector3f position = poseStack.m_85850_().m_252922_().transformPosition(new Vector3f());
        // Matches the push at the start. Leaving it out would leave the chain's transforms on the
        // caller's stack for everything drawn afterward.
        poseStack.m_85849_();
        return position;
    }

    /**
     * Draws from the "root" child with the given light, overlay and tint. This is the same
     * starting point as beakChain, so the computed beak position lines up with the drawn jaw.
     */
    @Override
    public void m_7695_(final @NotNull PoseStack poseStack, final @NotNull VertexConsumer consumer,
                        final int packedLight, final int packedOverlay, final float red, final float green,
                        final float blue, final float alpha) {
        root.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
