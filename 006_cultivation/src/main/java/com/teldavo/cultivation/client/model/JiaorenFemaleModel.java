/*
 * Defines the bone tree, the per-frame animation choice and the draw call for a tailed, finned
 * humanoid entity model. createBodyLayer calls one static helper per bone, and each helper
 * attaches its part to the parent returned by an earlier helper. The result is a root → body →
 * chest → neck → head spine, with arms, mantles and a chest socket on the chest, and sashes plus a
 * four-segment tail carrying fins and flukes on the body. Each animation step wraps the source
 * through BeastRidingAnimations, picks the highest-priority started track from VISUAL_PRIORITY,
 * maps it to its clip and applies it, using the owner's tick count as the age while time stasis
 * freezes it. chestInRenderSpace reuses the stored root-body-chest chain to locate the chest
 * socket, and rendering draws everything from the stored "root" part.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.BeastRidingAnimations;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.entity.BeastAnimationSource;
import com.teldavo.cultivation.entity.JiaorenEntity;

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
 * Suppresses removal warnings for the whole class, so calls to APIs marked for removal anywhere in
 * it compile without them; narrowing the annotation would bring those warnings back.
 */
@SuppressWarnings("removal")
public final class JiaorenFemaleModel extends HierarchicalModel<JiaorenEntity> {
    /**
     * Key for the layer built by createBodyLayer; the constructor expects the part baked from this
     * layer, because it reads the "root", "body" and "chest" bones by name.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "jiaoren_female"), "main");
    /**
     * Texture path in the same "teldavo_cultivation" namespace as LAYER_LOCATION.
     */
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
            "textures/entity/jiaoren_female.png");
    /**
     * Must equal the offset given to "socket_chest" in boneSocketChest, (0, -2, -3.2).
     * chestInRenderSpace applies this constant instead of reading that part, so changing one
     * without the other moves the reported chest point away from the socket bone.
     */
    private static final Vector3f CHEST_SOCKET = new Vector3f(0.0F, -2.0F, -3.2F);
    /**
     * Earlier entries win when several tracks are started at once: a started DEATH beats
     * everything, and a started HURT beats TIDAL_CAST and every movement track. It holds the same
     * eleven tracks as the switch in setupAnimFrom. A track left out of this array is never
     * returned by visibleTrack, so its clip would never play.
     */
    private static final JiaorenEntity.AnimationTrack[] VISUAL_PRIORITY = {
            JiaorenEntity.AnimationTrack.DEATH,
            JiaorenEntity.AnimationTrack.HURT,
            JiaorenEntity.AnimationTrack.TIDAL_CAST,
            JiaorenEntity.AnimationTrack.DASH,
            JiaorenEntity.AnimationTrack.TAIL_SWEEP,
            JiaorenEntity.AnimationTrack.STRIKE,
            JiaorenEntity.AnimationTrack.GREET,
            JiaorenEntity.AnimationTrack.SWIM_FAST,
            JiaorenEntity.AnimationTrack.SWIM,
            JiaorenEntity.AnimationTrack.GLIDE,
            JiaorenEntity.AnimationTrack.IDLE
    };

    /**
     * Holds the "root" child, not the baked part handed to the constructor; the reset walk, the
     * animation and rendering all start from this part.
     */
    private final ModelPart root;

    /**
     * Root, body and chest in parent-to-child order; chestInRenderSpace composes their transforms
     * in this order, and reordering the array would produce a different, wrong point.
     */
    private final ModelPart[] chestChain;

    /**
     * bakedRoot must contain a child named "root", with "body" under it and "chest" under that,
     * exactly as createBodyLayer builds them; renaming any of those three bones breaks these
     * lookups.
     */
    public JiaorenFemaleModel(ModelPart bakedRoot) {
        this.root = bakedRoot.m_171324_("root");
        ModelPart partBody = root.m_171324_("body");
        ModelPart partChest = partBody.m_171324_("chest");
        // The chain is built once here, so chestInRenderSpace does not repeat the three name
        // lookups on each call.
        this.chestChain = new ModelPart[]{root, partBody, partChest};
    }

    /**
     * Each helper returns its new PartDefinition so later calls can attach children to it. This
     * fixes part of the call order: a parent's helper has to run before any helper that takes its
     * result.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();

        // Everything below hangs from "root", which carries no boxes and sits at (0, 24, 0) under
        // the mesh's top part.
        PartDefinition partRoot = boneRoot(parts);
        // Rest positions along the spine use plain offsets. Worked through: body pivot at 24 - 29
        // = -5 on y, chest 8 higher at -13, neck at -20 and head at -22, all on the centre line.
        PartDefinition partBody = boneBody(partRoot);
        PartDefinition partChest = boneChest(partBody);
        // Neck hangs on the chest and head on the neck; the jaw, both hair groups, the front locks
        // and both ears all hang from the head.
        PartDefinition partNeck = boneNeck(partChest);
        PartDefinition partHead = boneHead(partNeck);
        boneJaw(partHead);
        PartDefinition partHair1 = boneHair1(partHead);
        boneHair2(partHair1);
        // socket_chest is a box-less pose marker on the chest, and CHEST_SOCKET repeats its
        // offset.
        boneSocketChest(partChest);
        boneHairFrontL(partHead);
        boneHairFrontR(partHead);
        boneEarL(partHead);
        // Each arm is a three-link chain from the chest: upper arm, forearm, hand. The hand result
        // is kept so the thumb-web fold and hand socket can be attached to it later.
        PartDefinition partArmL = boneArmL(partChest);
        PartDefinition partForearmL = boneForearmL(partArmL);
        PartDefinition partHandL = boneHandL(partForearmL);
        boneMantleL(partChest);
        boneEarR(partHead);
        PartDefinition partArmR = boneArmR(partChest);
        PartDefinition partForearmR = boneForearmR(partArmR);
        PartDefinition partHandR = boneHandR(partForearmR);
        boneMantleR(partChest);
        // These hand extras have to come after boneHandL and boneHandR, whose results they take as
        // parents.
        boneThumbWebFoldL(partHandL);
        boneSocketHandL(partHandL);
        boneThumbWebFoldR(partHandR);
        boneSocketHandR(partHandR);
        // Sashes and the tail hang from the body rather than the chest, so chest-only motion does
        // not carry them along.
        boneSashL(partBody);
        boneSashR(partBody);
        // Tail segments chain 1 → 2 → 3 → 4. At rest tail_2 sits 8 below tail_1, tail_3 sits 8
        // below tail_2 and tail_4 sits 5.5 below that, pushed back by 1.6, 3.1 and 4.5. That puts
        // tail_4 21.5 down and 9.2 back from the body pivot.
        PartDefinition partTail1 = boneTail1(partBody);
        PartDefinition partTail2 = boneTail2(partTail1);
        PartDefinition partTail3 = boneTail3(partTail2);
        PartDefinition partTail4 = boneTail4(partTail3);
        // Fins attach to the second segment and flukes to the fourth, so they inherit the motion
        // of every segment above them.
        boneFinL(partTail2);
        boneFlukeL(partTail4);
        boneFinR(partTail2);
        boneFlukeR(partTail4);

        // The integer pairs chained before each box above reach at most 255 and 29, inside the 256
        // and 32 passed here with the mesh.
        return LayerDefinition.m_171565_(mesh, 256, 32);
    }

    /**
     * Bone with no boxes of its own; only its offset matters, and the constructor depends on its
     * name "root".
     */
    private static PartDefinition boneRoot(PartDefinition parent) {
        return parent.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 24.0F, 0.0F));
    }

    /**
     * Torso bone under root; the constructor also looks up its name "body", and the sashes and
     * tail hang from it.
     */
    private static PartDefinition boneBody(PartDefinition parent) {
        return parent.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(139, 0).m_171481_(-3.0F, -8.55F, -1.95F, 6.0F, 7.9F, 4.3F).m_171514_(187, 12).m_171481_(-3.85F, -1.8F, -2.425F, 7.7F, 4.7F, 5.25F).m_171514_(131, 22).m_171481_(-3.86F, -1.6F, -2.625F, 7.72F, 1.3F, 5.35F).m_171514_(64, 28).m_171481_(-0.75F, -1.525F, -2.76F, 1.5F, 1.15F, 0.16F), PartPose.m_171419_(0.0F, -29.0F, 0.0F));
    }

    /**
     * Chest with four boxes and two small rotated children at x 3.45 and -3.45, whose last pose
     * values 0.15708 and -0.15708 mirror each other; the constructor looks up the name "chest".
     */
    private static PartDefinition boneChest(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("chest", CubeListBuilder.m_171558_().m_171514_(113, 0).m_171481_(-4.1F, -6.3F, -2.05F, 8.2F, 7.6F, 4.5F).m_171514_(131, 13).m_171481_(-3.5F, -1.3F, -2.075F, 7.0F, 3.6F, 4.45F).m_171514_(160, 12).m_171481_(-4.15F, -4.95F, -2.395F, 8.3F, 4.8F, 4.75F).m_171514_(158, 22).m_171481_(-3.75F, -1.0F, -2.405F, 7.5F, 2.0F, 4.65F), PartPose.m_171419_(0.0F, -8.0F, 0.0F));
        part.m_171599_("chest_rot4", CubeListBuilder.m_171558_().m_171514_(203, 22).m_171481_(-1.4F, -0.825F, -2.0F, 2.8F, 1.65F, 4.0F), PartPose.m_171423_(3.45F, -5.4F, 0.2F, 0.0F, 0.0F, 0.15708F));
        part.m_171599_("chest_rot5", CubeListBuilder.m_171558_().m_171514_(217, 22).m_171481_(-1.4F, -0.825F, -2.0F, 2.8F, 1.65F, 4.0F), PartPose.m_171423_(-3.45F, -5.4F, 0.2F, 0.0F, 0.0F, -0.15708F));
        return part;
    }

    /**
     * Short neck bone 7 above the chest pivot; it is the head's only parent.
     */
    private static PartDefinition boneNeck(PartDefinition parent) {
        return parent.m_171599_("neck", CubeListBuilder.m_171558_().m_171514_(49, 23).m_171481_(-1.4F, -2.1F, -1.3F, 2.8F, 3.0F, 3.0F), PartPose.m_171419_(0.0F, -7.0F, 0.0F));
    }

    /**
     * Head with four boxes and five small rotated children that all share the last pose value
     * 0.785398. head_rot3 sits at x -2.75, y -7.05. head_rot4 and head_rot5 sit 0.51 to either
     * side of it on x (-2.24 and -3.26), and head_rot6 and head_rot7 sit 0.51 above and below it
     * on y (-7.56 and -6.54).
     */
    private static PartDefinition boneHead(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(34, 0).m_171481_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F).m_171514_(0, 0).m_171481_(-4.2F, -8.2F, -4.2F, 8.4F, 8.4F, 8.4F).m_171514_(92, 14).m_171481_(-3.825F, -7.8F, 3.525F, 7.65F, 7.3F, 1.35F).m_171514_(230, 28).m_171481_(-2.9F, -7.2F, -4.55F, 0.3F, 0.3F, 0.18F), PartPose.m_171419_(0.0F, -2.0F, 0.0F));
        part.m_171599_("head_rot3", CubeListBuilder.m_171558_().m_171514_(220, 28).m_171481_(-0.25F, -0.25F, -0.12F, 0.5F, 0.5F, 0.24F), PartPose.m_171423_(-2.75F, -7.05F, -4.22F, 0.0F, 0.0F, 0.785398F));
        part.m_171599_("head_rot4", CubeListBuilder.m_171558_().m_171514_(222, 28).m_171481_(-0.275F, -0.275F, -0.05F, 0.55F, 0.55F, 0.1F), PartPose.m_171423_(-2.24F, -7.05F, -4.38F, 0.0F, 0.0F, 0.785398F));
        part.m_171599_("head_rot5", CubeListBuilder.m_171558_().m_171514_(224, 28).m_171481_(-0.275F, -0.275F, -0.05F, 0.55F, 0.55F, 0.1F), PartPose.m_171423_(-3.26F, -7.05F, -4.38F, 0.0F, 0.0F, 0.785398F));
        part.m_171599_("head_rot6", CubeListBuilder.m_171558_().m_171514_(226, 28).m_171481_(-0.275F, -0.275F, -0.05F, 0.55F, 0.55F, 0.1F), PartPose.m_171423_(-2.75F, -7.56F, -4.38F, 0.0F, 0.0F, 0.785398F));
        part.m_171599_("head_rot7", CubeListBuilder.m_171558_().m_171514_(228, 28).m_171481_(-0.275F, -0.275F, -0.05F, 0.55F, 0.55F, 0.1F), PartPose.m_171423_(-2.75F, -6.54F, -4.38F, 0.0F, 0.0F, 0.785398F));
        return part;
    }

    /**
     * Box-less bone placed at z -1 from the head pivot, with no children added.
     */
    private static PartDefinition boneJaw(PartDefinition parent) {
        return parent.m_171599_("jaw", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, -1.0F));
    }

    /**
     * Back hair is split into two levels. hair_1 on the head holds three tilted strands, and
     * hair_2 under it holds six more, so the lower strands follow any motion given to the upper
     * group.
     */
    private static PartDefinition boneHair1(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hair_1", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -0.7F, 4.6F));
        part.m_171599_("hair_1_rot0", CubeListBuilder.m_171558_().m_171514_(34, 16).m_171481_(-1.325F, -3.6F, -0.85F, 2.65F, 7.2F, 1.7F), PartPose.m_171423_(2.6F, 2.6F, 0.4F, 0.10472F, 0.0F, -0.069813F));
        part.m_171599_("hair_1_rot1", CubeListBuilder.m_171558_().m_171514_(237, 11).m_171481_(-1.475F, -3.85F, -0.875F, 2.95F, 7.7F, 1.75F), PartPose.m_171423_(-2.35F, 2.9F, 0.55F, 0.069813F, 0.0F, 0.05236F));
        part.m_171599_("hair_1_rot2", CubeListBuilder.m_171558_().m_171514_(213, 12).m_171481_(-1.575F, -4.1F, -0.8F, 3.15F, 8.2F, 1.6F), PartPose.m_171423_(0.2F, 2.0F, 0.8F, 0.05236F, 0.0F, 0.017453F));
        return part;
    }

    /**
     * hair_2's pivot is 3.7 below and 0.2 behind hair_1. Its strand children hang at y offsets
     * from 4.6 to 10.28, lower than hair_1's 2.0 to 2.9.
     */
    private static PartDefinition boneHair2(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hair_2", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 3.7F, 0.2F));
        part.m_171599_("hair_2_rot0", CubeListBuilder.m_171558_().m_171514_(84, 15).m_171481_(-1.1F, -3.65F, -0.75F, 2.2F, 7.3F, 1.5F), PartPose.m_171423_(2.8F, 5.2F, 1.0F, 0.122173F, 0.0F, -0.087266F));
        part.m_171599_("hair_2_rot1", CubeListBuilder.m_171558_().m_171514_(123, 13).m_171481_(-1.15F, -3.85F, -0.75F, 2.3F, 7.7F, 1.5F), PartPose.m_171423_(-2.6F, 6.0F, 1.1F, 0.10472F, 0.0F, 0.087266F));
        part.m_171599_("hair_2_rot2", CubeListBuilder.m_171558_().m_171514_(247, 11).m_171481_(-1.45F, -4.05F, -0.8F, 2.9F, 8.1F, 1.6F), PartPose.m_171423_(-0.05F, 4.6F, 1.45F, 0.087266F, 0.0F, 0.034907F));
        part.m_171599_("hair_2_rot3", CubeListBuilder.m_171558_().m_171514_(39, 25).m_171481_(-0.69F, -1.0F, -0.525F, 1.38F, 2.0F, 1.05F), PartPose.m_171423_(3.05F, 9.25F, 1.51F, 0.15708F, 0.0F, -0.15708F));
        part.m_171599_("hair_2_rot4", CubeListBuilder.m_171558_().m_171514_(44, 25).m_171481_(-0.64F, -0.925F, -0.55F, 1.28F, 1.85F, 1.1F), PartPose.m_171423_(-2.96F, 10.28F, 1.58F, 0.139626F, 0.0F, 0.15708F));
        part.m_171599_("hair_2_rot5", CubeListBuilder.m_171558_().m_171514_(33, 25).m_171481_(-0.825F, -1.325F, -0.55F, 1.65F, 2.65F, 1.1F), PartPose.m_171423_(-0.19F, 9.75F, 1.82F, 0.139626F, 0.0F, 0.05236F));
        return part;
    }

    /**
     * Box-less marker that serves as the chest attachment point; CHEST_SOCKET duplicates its
     * offset.
     */
    private static PartDefinition boneSocketChest(PartDefinition parent) {
        return parent.m_171599_("socket_chest", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -2.0F, -3.2F));
    }

    /**
     * Left front lock at x 3.95. Its two children step downward (y 1.25, then 3.3), and their last
     * pose value grows from -0.069813 to -0.191986.
     */
    private static PartDefinition boneHairFrontL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hair_front_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(3.95F, -3.0F, -3.7F));
        part.m_171599_("hair_front_l_rot0", CubeListBuilder.m_171558_().m_171514_(61, 21).m_171481_(-0.32F, -1.7F, -0.39F, 0.64F, 3.4F, 0.78F), PartPose.m_171423_(0.08F, 1.25F, 0.0F, -0.05236F, 0.0F, -0.069813F));
        part.m_171599_("hair_front_l_rot1", CubeListBuilder.m_171558_().m_171514_(68, 28).m_171481_(-0.23F, -0.65F, -0.295F, 0.46F, 1.3F, 0.59F), PartPose.m_171423_(0.28F, 3.3F, 0.19F, -0.122173F, 0.0F, -0.191986F));
        return part;
    }

    /**
     * Right front lock flips the left one's x signs but is not an exact mirror: its pivot sits at
     * y -2.5 and z -3.65 against the left's -3.0 and -3.7, and its pieces are a little shorter.
     */
    private static PartDefinition boneHairFrontR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hair_front_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(-3.95F, -2.5F, -3.65F));
        part.m_171599_("hair_front_r_rot0", CubeListBuilder.m_171558_().m_171514_(252, 21).m_171481_(-0.305F, -1.4F, -0.375F, 0.61F, 2.8F, 0.75F), PartPose.m_171423_(-0.09F, 1.0F, 0.0F, -0.069813F, 0.0F, 0.087266F));
        part.m_171599_("hair_front_r_rot1", CubeListBuilder.m_171558_().m_171514_(250, 27).m_171481_(-0.215F, -0.575F, -0.28F, 0.43F, 1.15F, 0.56F), PartPose.m_171423_(-0.24F, 2.75F, 0.19F, -0.139626F, 0.0F, 0.174533F));
        return part;
    }

    /**
     * Left ear on the head at x 3.7; boneEarR repeats it with the pivot at -3.7 and the children's
     * x offsets and last pose values negated.
     */
    private static PartDefinition boneEarL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ear_l", CubeListBuilder.m_171558_().m_171514_(252, 25).m_171481_(0.075F, -0.7F, -0.025F, 0.55F, 1.9F, 0.75F).m_171514_(102, 23).m_171481_(-0.025F, -2.65F, 0.47F, 3.15F, 4.7F, 0.14F).m_171514_(212, 28).m_171481_(0.1F, 0.975F, -0.26F, 0.4F, 0.45F, 0.28F), PartPose.m_171419_(3.7F, -3.35F, 0.1F));
        part.m_171599_("ear_l_rot2", CubeListBuilder.m_171558_().m_171514_(255, 21).m_171481_(-0.08F, -1.910177F, -0.08F, 0.16F, 3.820347F, 0.16F), PartPose.m_171423_(1.3F, -1.155F, 0.32F, 0.0F, 0.0F, 0.657389F));
        part.m_171599_("ear_l_rot4", CubeListBuilder.m_171558_().m_171514_(255, 25).m_171481_(-0.055F, -0.485934F, -0.055F, 0.11F, 0.971864F, 0.11F), PartPose.m_171423_(0.39F, 1.735F, -0.06F, 0.0F, 0.0F, 2.89984F));
        part.m_171599_("ear_l_rot5", CubeListBuilder.m_171558_().m_171514_(214, 28).m_171481_(-0.19F, -0.265F, -0.145F, 0.38F, 0.53F, 0.29F), PartPose.m_171423_(0.5F, 2.32F, -0.06F, 0.0F, 0.0F, -0.314159F));
        return part;
    }

    /**
     * The upper-arm pivot is a box-less bone 5.6 out from the chest centre, and the drawn box sits
     * on the child arm_l_rot0. Turning arm_l therefore swings the box about the shoulder point
     * rather than about the box's own centre.
     */
    private static PartDefinition boneArmL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("arm_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.6F, -4.2F, 0.0F));
        part.m_171599_("arm_l_rot0", CubeListBuilder.m_171558_().m_171514_(229, 0).m_171481_(-1.35F, -3.514772F, -1.5F, 2.7F, 7.029552F, 3.0F), PartPose.m_171423_(0.6F, 3.05F, -0.1F, 0.029375F, 0.0F, 2.964367F));
        return part;
    }

    /**
     * Forearm pivot sits 6.2 below the shoulder pivot and 1.2 farther out, and the hand hangs 5.5
     * below it.
     */
    private static PartDefinition boneForearmL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("forearm_l", CubeListBuilder.m_171558_().m_171514_(64, 24).m_171481_(-0.835F, 4.1F, -1.36F, 2.25F, 0.8F, 2.48F), PartPose.m_171419_(1.2F, 6.2F, -0.2F));
        part.m_171599_("forearm_l_rot0", CubeListBuilder.m_171558_().m_171514_(66, 15).m_171481_(-1.06F, -3.066135F, -1.175F, 2.12F, 6.132275F, 2.35F), PartPose.m_171423_(0.175F, 2.75F, -0.075F, 0.025374F, 0.0F, 3.08234F));
        part.m_171599_("forearm_l_rot2", CubeListBuilder.m_171558_().m_171514_(231, 22).m_171481_(-1.275F, -2.125F, -0.065F, 2.55F, 4.25F, 0.13F), PartPose.m_171423_(1.9F, 1.5F, 0.65F, 0.0F, 0.244346F, 0.0F));
        return part;
    }

    /**
     * Hand with two boxes and ten small rotated children numbered 2 to 11. boneHandR repeats them
     * with every child's x offset negated.
     */
    private static PartDefinition boneHandL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hand_l", CubeListBuilder.m_171558_().m_171514_(231, 27).m_171481_(-0.86275F, -0.085F, -0.833F, 1.7255F, 1.003F, 1.666F).m_171514_(122, 23).m_171481_(-0.95625F, 0.4335F, -0.799F, 1.9125F, 1.683F, 1.598F), PartPose.m_171419_(0.35F, 5.5F, -0.15F));
        part.m_171599_("hand_l_rot2", CubeListBuilder.m_171558_().m_171514_(77, 28).m_171481_(-0.17F, -0.429589F, -0.459F, 0.34F, 0.859179F, 0.918F), PartPose.m_171423_(-0.62118F, 2.22275F, 0.01275F, 0.066541F, 0.0F, -3.112801F));
        part.m_171599_("hand_l_rot3", CubeListBuilder.m_171558_().m_171514_(80, 28).m_171481_(-0.1615F, -0.396797F, -0.408F, 0.323F, 0.793587F, 0.816F), PartPose.m_171423_(-0.63954F, 2.81775F, -0.085F, 0.270011F, 0.0F, -3.108374F));
        part.m_171599_("hand_l_rot4", CubeListBuilder.m_171558_().m_171514_(83, 28).m_171481_(-0.1785F, -0.459145F, -0.459F, 0.357F, 0.918295F, 0.918F), PartPose.m_171423_(-0.1275F, 2.2525F, 0.01275F, 0.0609F, 0.0F, -3.141593F));
        part.m_171599_("hand_l_rot5", CubeListBuilder.m_171558_().m_171514_(86, 28).m_171481_(-0.17F, -0.433671F, -0.408F, 0.34F, 0.867341F, 0.816F), PartPose.m_171423_(-0.1275F, 2.9155F, -0.085F, 0.238609F, 0.0F, -3.141593F));
        part.m_171599_("hand_l_rot6", CubeListBuilder.m_171558_().m_171514_(89, 28).m_171481_(-0.17F, -0.429535F, -0.459F, 0.34F, 0.859075F, 0.918F), PartPose.m_171423_(0.36414F, 2.22275F, 0.01275F, 0.066552F, 0.0F, 3.119196F));
        part.m_171599_("hand_l_rot7", CubeListBuilder.m_171558_().m_171514_(92, 28).m_171481_(-0.1615F, -0.41308F, -0.408F, 0.323F, 0.82617F, 0.816F), PartPose.m_171423_(0.37485F, 2.83475F, -0.085F, 0.255164F, 0.0F, 3.129419F));
        part.m_171599_("hand_l_rot8", CubeListBuilder.m_171558_().m_171514_(95, 28).m_171481_(-0.152995F, -0.382937F, -0.459F, 0.306F, 0.765877F, 0.918F), PartPose.m_171423_(0.781235F, 2.176F, 0.01275F, 0.077935F, 0.0F, 3.113163F));
        part.m_171599_("hand_l_rot9", CubeListBuilder.m_171558_().m_171514_(98, 28).m_171481_(-0.144504F, -0.335858F, -0.408F, 0.289F, 0.671718F, 0.816F), PartPose.m_171423_(0.790904F, 2.6605F, -0.085F, 0.345542F, 0.0F, 3.132493F));
        part.m_171599_("hand_l_rot10", CubeListBuilder.m_171558_().m_171514_(71, 28).m_171481_(-0.272F, -0.436199F, -0.3145F, 0.544F, 0.872399F, 0.629F), PartPose.m_171423_(-0.84575F, 1.27075F, -0.39525F, 0.170195F, 0.0F, -2.719341F));
        part.m_171599_("hand_l_rot11", CubeListBuilder.m_171558_().m_171514_(74, 28).m_171481_(-0.2465F, -0.405738F, -0.2975F, 0.493F, 0.811468F, 0.595F), PartPose.m_171423_(-1.08375F, 1.836F, -0.49725F, 0.158747F, 0.0F, -2.769194F));
        return part;
    }

    /**
     * Box-less bone on the chest at (4.15, -5.8, 0.8); boneMantleR places its twin at x -4.15.
     */
    private static PartDefinition boneMantleL(PartDefinition parent) {
        return parent.m_171599_("mantle_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(4.15F, -5.8F, 0.8F));
    }

    /**
     * Right ear, mirroring boneEarL by sign: pivot at -3.7 against 3.7, and rot2's last pose value
     * is -0.657389 against 0.657389.
     */
    private static PartDefinition boneEarR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ear_r", CubeListBuilder.m_171558_().m_171514_(61, 26).m_171481_(-0.625F, -0.7F, -0.025F, 0.55F, 1.9F, 0.75F).m_171514_(109, 23).m_171481_(-3.125F, -2.65F, 0.47F, 3.15F, 4.7F, 0.14F).m_171514_(216, 28).m_171481_(-0.5F, 0.975F, -0.26F, 0.4F, 0.45F, 0.28F), PartPose.m_171419_(-3.7F, -3.35F, 0.1F));
        part.m_171599_("ear_r_rot2", CubeListBuilder.m_171558_().m_171514_(130, 23).m_171481_(-0.08F, -1.910177F, -0.08F, 0.16F, 3.820347F, 0.16F), PartPose.m_171423_(-1.3F, -1.155F, 0.32F, 0.0F, 0.0F, -0.657389F));
        part.m_171599_("ear_r_rot4", CubeListBuilder.m_171558_().m_171514_(130, 27).m_171481_(-0.055F, -0.485934F, -0.055F, 0.11F, 0.971864F, 0.11F), PartPose.m_171423_(-0.39F, 1.735F, -0.06F, 0.0F, 0.0F, -2.89984F));
        part.m_171599_("ear_r_rot5", CubeListBuilder.m_171558_().m_171514_(218, 28).m_171481_(-0.19F, -0.265F, -0.145F, 0.38F, 0.53F, 0.29F), PartPose.m_171423_(-0.5F, 2.32F, -0.06F, 0.0F, 0.0F, 0.314159F));
        return part;
    }

    /**
     * Mirror of boneArmL: the pivot is at x -5.6, and the child's x offset and last pose value are
     * negated while its middle values stay the same.
     */
    private static PartDefinition boneArmR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("arm_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.6F, -4.2F, 0.0F));
        part.m_171599_("arm_r_rot0", CubeListBuilder.m_171558_().m_171514_(241, 0).m_171481_(-1.35F, -3.514772F, -1.5F, 2.7F, 7.029552F, 3.0F), PartPose.m_171423_(-0.6F, 3.05F, -0.1F, 0.029375F, 0.0F, -2.964367F));
        return part;
    }

    /**
     * Mirror of boneForearmL. The flat panel child negates its fifth pose value (-0.244346),
     * because that is the only angle it sets.
     */
    private static PartDefinition boneForearmR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("forearm_r", CubeListBuilder.m_171558_().m_171514_(74, 24).m_171481_(-1.415F, 4.1F, -1.36F, 2.25F, 0.8F, 2.48F), PartPose.m_171419_(-1.2F, 6.2F, -0.2F));
        part.m_171599_("forearm_r_rot0", CubeListBuilder.m_171558_().m_171514_(75, 15).m_171481_(-1.06F, -3.066135F, -1.175F, 2.12F, 6.132275F, 2.35F), PartPose.m_171423_(-0.175F, 2.75F, -0.075F, 0.025374F, 0.0F, -3.08234F));
        part.m_171599_("forearm_r_rot2", CubeListBuilder.m_171558_().m_171514_(116, 23).m_171481_(-1.275F, -2.125F, -0.065F, 2.55F, 4.25F, 0.13F), PartPose.m_171423_(-1.9F, 1.5F, 0.65F, 0.0F, -0.244346F, 0.0F));
        return part;
    }

    /**
     * Mirror of boneHandL with x offsets negated. Children rot4 and rot5 keep -3.141593 as their
     * last pose value on both sides, while the other children flip its sign.
     */
    private static PartDefinition boneHandR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hand_r", CubeListBuilder.m_171558_().m_171514_(238, 27).m_171481_(-0.86275F, -0.085F, -0.833F, 1.7255F, 1.003F, 1.666F).m_171514_(84, 24).m_171481_(-0.95625F, 0.4335F, -0.799F, 1.9125F, 1.683F, 1.598F), PartPose.m_171419_(-0.35F, 5.5F, -0.15F));
        part.m_171599_("hand_r_rot2", CubeListBuilder.m_171558_().m_171514_(107, 28).m_171481_(-0.17F, -0.429589F, -0.459F, 0.34F, 0.859179F, 0.918F), PartPose.m_171423_(0.62118F, 2.22275F, 0.01275F, 0.066541F, 0.0F, 3.112801F));
        part.m_171599_("hand_r_rot3", CubeListBuilder.m_171558_().m_171514_(110, 28).m_171481_(-0.1615F, -0.396797F, -0.408F, 0.323F, 0.793587F, 0.816F), PartPose.m_171423_(0.63954F, 2.81775F, -0.085F, 0.270011F, 0.0F, 3.108374F));
        part.m_171599_("hand_r_rot4", CubeListBuilder.m_171558_().m_171514_(113, 28).m_171481_(-0.1785F, -0.459145F, -0.459F, 0.357F, 0.918295F, 0.918F), PartPose.m_171423_(0.1275F, 2.2525F, 0.01275F, 0.0609F, 0.0F, -3.141593F));
        part.m_171599_("hand_r_rot5", CubeListBuilder.m_171558_().m_171514_(116, 28).m_171481_(-0.17F, -0.433671F, -0.408F, 0.34F, 0.867341F, 0.816F), PartPose.m_171423_(0.1275F, 2.9155F, -0.085F, 0.238609F, 0.0F, -3.141593F));
        part.m_171599_("hand_r_rot6", CubeListBuilder.m_171558_().m_171514_(119, 28).m_171481_(-0.17F, -0.429535F, -0.459F, 0.34F, 0.859075F, 0.918F), PartPose.m_171423_(-0.36414F, 2.22275F, 0.01275F, 0.066552F, 0.0F, -3.119196F));
        part.m_171599_("hand_r_rot7", CubeListBuilder.m_171558_().m_171514_(203, 28).m_171481_(-0.1615F, -0.41308F, -0.408F, 0.323F, 0.82617F, 0.816F), PartPose.m_171423_(-0.37485F, 2.83475F, -0.085F, 0.255164F, 0.0F, -3.129419F));
        part.m_171599_("hand_r_rot8", CubeListBuilder.m_171558_().m_171514_(206, 28).m_171481_(-0.153005F, -0.382937F, -0.459F, 0.306F, 0.765877F, 0.918F), PartPose.m_171423_(-0.781235F, 2.176F, 0.01275F, 0.077935F, 0.0F, -3.113163F));
        part.m_171599_("hand_r_rot9", CubeListBuilder.m_171558_().m_171514_(209, 28).m_171481_(-0.144496F, -0.335858F, -0.408F, 0.289F, 0.671718F, 0.816F), PartPose.m_171423_(-0.790904F, 2.6605F, -0.085F, 0.345542F, 0.0F, -3.132493F));
        part.m_171599_("hand_r_rot10", CubeListBuilder.m_171558_().m_171514_(101, 28).m_171481_(-0.272F, -0.436199F, -0.3145F, 0.544F, 0.872399F, 0.629F), PartPose.m_171423_(0.84575F, 1.27075F, -0.39525F, 0.170195F, 0.0F, 2.719341F));
        part.m_171599_("hand_r_rot11", CubeListBuilder.m_171558_().m_171514_(104, 28).m_171481_(-0.2465F, -0.405738F, -0.2975F, 0.493F, 0.811468F, 0.595F), PartPose.m_171423_(1.08375F, 1.836F, -0.49725F, 0.158747F, 0.0F, 2.769194F));
        return part;
    }

    /**
     * Twin of mantle_l at x -4.15 on the chest.
     */
    private static PartDefinition boneMantleR(PartDefinition parent) {
        return parent.m_171599_("mantle_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(-4.15F, -5.8F, 0.8F));
    }

    /**
     * Four thin boxes on the left hand that share one pivot, 1.989 below the hand pivot at z
     * -0.391; boneThumbWebFoldR uses the same pivot with different box positions.
     */
    private static PartDefinition boneThumbWebFoldL(PartDefinition parent) {
        return parent.m_171599_("thumb_web_fold_l", CubeListBuilder.m_171558_().m_171514_(252, 28).m_171481_(-0.66079F, 0.0F, -0.02975F, 0.5525F, 0.7905F, 0.0595F).m_171514_(254, 28).m_171481_(-0.15691F, 0.0F, -0.02975F, 0.5525F, 0.7905F, 0.0595F).m_171514_(0, 29).m_171481_(0.34561F, 0.0F, -0.02975F, 0.4845F, 0.612F, 0.0595F).m_171514_(2, 29).m_171481_(-1.16025F, -0.0765F, -0.01275F, 0.527F, 0.578F, 0.0595F), PartPose.m_171419_(0.0F, 1.989F, -0.391F));
    }

    /**
     * Box-less marker on the left hand at (0, 1.53, -0.85); the right socket uses the identical
     * offset because x is 0.
     */
    private static PartDefinition boneSocketHandL(PartDefinition parent) {
        return parent.m_171599_("socket_hand_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 1.53F, -0.85F));
    }

    /**
     * Same pivot as the left fold; only the positions of the four boxes change.
     */
    private static PartDefinition boneThumbWebFoldR(PartDefinition parent) {
        return parent.m_171599_("thumb_web_fold_r", CubeListBuilder.m_171558_().m_171514_(4, 29).m_171481_(0.10829F, 0.0F, -0.02975F, 0.5525F, 0.7905F, 0.0595F).m_171514_(6, 29).m_171481_(-0.39559F, 0.0F, -0.02975F, 0.5525F, 0.7905F, 0.0595F).m_171514_(8, 29).m_171481_(-0.83011F, 0.0F, -0.02975F, 0.4845F, 0.612F, 0.0595F).m_171514_(10, 29).m_171481_(0.63325F, -0.0765F, -0.01275F, 0.527F, 0.578F, 0.0595F), PartPose.m_171419_(0.0F, 1.989F, -0.391F));
    }

    /**
     * Same offset as socket_hand_l, placed on the right hand.
     */
    private static PartDefinition boneSocketHandR(PartDefinition parent) {
        return parent.m_171599_("socket_hand_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 1.53F, -0.85F));
    }

    /**
     * Sash bones on the body at x 3 and -3, each with one thin rotated child.
     */
    private static PartDefinition boneSashL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("sash_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(3.0F, -0.5F, -2.0F));
        part.m_171599_("sash_l_rot0", CubeListBuilder.m_171558_().m_171514_(223, 12).m_171481_(-1.275F, -3.95F, -0.065F, 2.55F, 7.9F, 0.13F), PartPose.m_171423_(0.45F, 3.7F, -0.28F, 0.069813F, 0.0F, 0.139626F));
        return part;
    }

    /**
     * Mirror of boneSashL: the pivot and child x offsets and the child's last pose value are
     * negated.
     */
    private static PartDefinition boneSashR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("sash_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(-3.0F, -0.5F, -2.0F));
        part.m_171599_("sash_r_rot0", CubeListBuilder.m_171558_().m_171514_(154, 13).m_171481_(-1.275F, -3.95F, -0.065F, 2.55F, 7.9F, 0.13F), PartPose.m_171423_(-0.45F, 3.7F, -0.28F, 0.069813F, 0.0F, -0.139626F));
        return part;
    }

    /**
     * First tail segment sits exactly on the body pivot (0, 0, 0). Its rot3 child, and the rot3
     * and rot4 children on later segments, are all turned by the same fifth pose value, -1.570796.
     */
    private static PartDefinition boneTail1(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_1", CubeListBuilder.m_171558_().m_171514_(0, 17).m_171481_(-3.478F, -1.1F, -2.5145F, 6.956F, 2.2F, 5.029F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_1_rot0", CubeListBuilder.m_171558_().m_171514_(66, 0).m_171481_(-3.7F, -4.449137F, -2.675F, 7.4F, 8.898277F, 5.35F), PartPose.m_171423_(0.0F, 4.25F, 0.875F, -0.203045F, 0.0F, 3.141593F));
        part.m_171599_("tail_1_rot1", CubeListBuilder.m_171558_().m_171514_(113, 13).m_171481_(-1.924F, -4.44914F, -0.347753F, 3.848F, 8.898277F, 0.6955F), PartPose.m_171423_(0.0F, 4.778633F, -1.692647F, -0.203045F, 0.0F, -3.141593F));
        part.m_171599_("tail_1_rot3", CubeListBuilder.m_171558_().m_171514_(0, 25).m_171481_(-1.75F, -1.6F, -0.065F, 3.5F, 3.2F, 0.13F), PartPose.m_171423_(0.0F, 3.2F, 4.85F, 0.0F, -1.570796F, 0.0F));
        return part;
    }

    /**
     * Second segment, 8 below and 1.6 behind tail_1. It carries the fins and has two panel
     * children (rot3 and rot4), where each other segment has at most one.
     */
    private static PartDefinition boneTail2(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_2", CubeListBuilder.m_171558_().m_171514_(183, 22).m_171481_(-2.773F, -1.6F, -2.115F, 5.546F, 2.2F, 4.23F), PartPose.m_171419_(0.0F, 8.0F, 1.6F));
        part.m_171599_("tail_2_rot0", CubeListBuilder.m_171558_().m_171514_(92, 0).m_171481_(-2.95F, -4.744924F, -2.25F, 5.9F, 9.489844F, 4.5F), PartPose.m_171423_(0.0F, 3.85F, 1.6F, -0.352458F, 0.0F, 3.141593F));
        part.m_171599_("tail_2_rot1", CubeListBuilder.m_171558_().m_171514_(229, 11).m_171481_(-1.534F, -4.744922F, -0.292498F, 3.068F, 9.489844F, 0.585F), PartPose.m_171423_(0.0F, 4.611178F, -0.469452F, -0.352458F, 0.0F, -3.141593F));
        part.m_171599_("tail_2_rot3", CubeListBuilder.m_171558_().m_171514_(8, 25).m_171481_(-1.75F, -1.85F, -0.065F, 3.5F, 3.7F, 0.13F), PartPose.m_171423_(0.0F, -0.4F, 4.65F, 0.0F, -1.570796F, 0.0F));
        part.m_171599_("tail_2_rot4", CubeListBuilder.m_171558_().m_171514_(16, 25).m_171481_(-1.75F, -1.7F, -0.065F, 3.5F, 3.4F, 0.13F), PartPose.m_171423_(0.0F, 4.2F, 6.35F, 0.0F, -1.570796F, 0.0F));
        return part;
    }

    /**
     * Third segment, 8 below and 3.1 behind tail_2. The first angle of the rot0/rot1 pair grows in
     * magnitude down the chain: -0.203045, -0.352458, then -0.676658 here, then -0.847266 on
     * tail_4.
     */
    private static PartDefinition boneTail3(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_3", CubeListBuilder.m_171558_().m_171514_(237, 21).m_171481_(-1.9975F, -1.6F, -1.754F, 3.995F, 2.2F, 3.008F), PartPose.m_171419_(0.0F, 8.0F, 3.1F));
        part.m_171599_("tail_3_rot0", CubeListBuilder.m_171558_().m_171514_(214, 0).m_171481_(-2.125F, -4.182237F, -1.6F, 4.25F, 8.364477F, 3.2F), PartPose.m_171423_(0.0F, 2.675F, 2.3F, -0.676658F, 0.0F, 3.141593F));
        part.m_171599_("tail_3_rot1", CubeListBuilder.m_171558_().m_171514_(43, 16).m_171481_(-1.105F, -4.182235F, -0.207998F, 2.21F, 8.364477F, 0.416F), PartPose.m_171423_(0.0F, 3.656868F, 1.077478F, -0.676658F, 0.0F, -3.141593F));
        part.m_171599_("tail_3_rot3", CubeListBuilder.m_171558_().m_171514_(122, 27).m_171481_(-1.75F, -1.35F, -0.065F, 3.5F, 2.7F, 0.13F), PartPose.m_171423_(0.0F, 1.3F, 5.25F, 0.0F, -1.570796F, 0.0F));
        return part;
    }

    /**
     * Last segment and parent of both flukes; unlike the segments above, it has no panel child.
     */
    private static PartDefinition boneTail4(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_4", CubeListBuilder.m_171558_().m_171514_(92, 23).m_171481_(-1.1985F, -1.6F, -1.281F, 2.397F, 2.2F, 2.162F), PartPose.m_171419_(0.0F, 5.5F, 4.5F));
        part.m_171599_("tail_4_rot0", CubeListBuilder.m_171558_().m_171514_(49, 16).m_171481_(-1.275F, -2.111402F, -1.15F, 2.55F, 4.222812F, 2.3F), PartPose.m_171423_(0.0F, 0.825F, 1.3F, -0.847266F, 0.0F, 3.141593F));
        part.m_171599_("tail_4_rot1", CubeListBuilder.m_171558_().m_171514_(61, 16).m_171481_(-0.663F, -2.111408F, -0.149497F, 1.326F, 4.222812F, 0.299F), PartPose.m_171423_(0.0F, 1.669656F, 0.553887F, -0.847266F, 0.0F, -3.141593F));
        return part;
    }

    /**
     * Left fin on tail_2 at x 2.7; boneFinR mirrors it at -2.7 and negates the child's x offset
     * and last pose value.
     */
    private static PartDefinition boneFinL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("fin_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(2.7F, 1.0F, 0.4F));
        part.m_171599_("fin_l_rot0", CubeListBuilder.m_171558_().m_171514_(24, 17).m_171481_(-2.0F, -2.85F, -0.065F, 4.0F, 5.7F, 0.13F), PartPose.m_171423_(1.65F, 3.1F, 3.25F, 0.296706F, 0.0F, -0.10472F));
        return part;
    }

    /**
     * Left fluke on tail_4 at x 0.8. Its broad child box lists 0.0 then 13.1 for x, where
     * boneFlukeR lists -13.1 then 13.1, mirroring it across the centre line.
     */
    private static PartDefinition boneFlukeL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("fluke_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.8F, 1.7F, 2.0F));
        part.m_171599_("fluke_l_rot0", CubeListBuilder.m_171558_().m_171514_(160, 0).m_171481_(0.0F, -4.5F, -0.08F, 13.1F, 11.4F, 0.16F), PartPose.m_171423_(-0.8F, 0.0F, 1.0F, 0.314159F, 0.0F, 0.0F));
        part.m_171599_("fluke_l_rot1", CubeListBuilder.m_171558_().m_171514_(245, 27).m_171481_(-0.825F, -0.4F, -0.3F, 1.65F, 0.8F, 0.6F), PartPose.m_171423_(0.0F, 0.0F, 0.95F, 0.314159F, 0.0F, 0.0F));
        return part;
    }

    /**
     * Mirror of boneFinL on the same parent segment.
     */
    private static PartDefinition boneFinR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("fin_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(-2.7F, 1.0F, 0.4F));
        part.m_171599_("fin_r_rot0", CubeListBuilder.m_171558_().m_171514_(24, 23).m_171481_(-2.0F, -2.85F, -0.065F, 4.0F, 5.7F, 0.13F), PartPose.m_171423_(-1.65F, 3.1F, 3.25F, 0.296706F, 0.0F, 0.10472F));
        return part;
    }

    /**
     * Mirror of boneFlukeL on tail_4.
     */
    private static PartDefinition boneFlukeR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("fluke_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(-0.8F, 1.7F, 2.0F));
        part.m_171599_("fluke_r_rot0", CubeListBuilder.m_171558_().m_171514_(187, 0).m_171481_(-13.1F, -4.5F, -0.08F, 13.1F, 11.4F, 0.16F), PartPose.m_171423_(0.8F, 0.0F, 1.0F, 0.314159F, 0.0F, 0.0F));
        part.m_171599_("fluke_r_rot1", CubeListBuilder.m_171558_().m_171514_(44, 28).m_171481_(-0.825F, -0.4F, -0.3F, 1.65F, 0.8F, 0.6F), PartPose.m_171423_(0.0F, 0.0F, 0.95F, 0.314159F, 0.0F, 0.0F));
        return part;
    }

    /**
     * Returns the stored "root" child; the reset walk in setupAnimFrom and rendering both start
     * from the same part.
     */
    @Override
    public @NotNull ModelPart m_142109_() {
        return root;
    }

    /**
     * The entity is handed on as a BeastAnimationSource, so all posing logic lives in
     * setupAnimFrom and is shared with any other source.
     */
    @Override
    public void m_6973_(@NotNull JiaorenEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        setupAnimFrom(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }

    /**
     * Public so callers holding a source other than the entity can pose the model. The resulting
     * pose depends on the wrapped source's animation states and speed plus the age argument.
     */
    public void setupAnimFrom(@NotNull BeastAnimationSource ridingOriginal, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Every later read goes through the wrapped source, so BeastRidingAnimations decides which
        // states, owner and speed are seen; ridingOriginal itself is not queried again.
        BeastAnimationSource source = BeastRidingAnimations.wrap(ridingOriginal);
        // Walks the root and all its descendants before any clip is applied, so this step always
        // comes before the clip's changes in each call.
        root.m_171331_().forEach(ModelPart::m_233569_);
        // Only one track is shown per frame; other started tracks of lower priority are not
        // blended in.
        JiaorenEntity.AnimationTrack track = visibleTrack(source);
        // A switch expression over the enum with no default: adding a track constant without a
        // case here stops compilation, which keeps this mapping complete.
        AnimationDefinition clip = switch (track) {
            case IDLE -> JiaorenFemaleIdleAnimations.IDLE;
            case SWIM -> JiaorenFemaleSwimAnimations.SWIM;
            case SWIM_FAST -> JiaorenFemaleSwimFastAnimations.SWIM_FAST;
            case GLIDE -> JiaorenFemaleGlideAnimations.GLIDE;
            case STRIKE -> JiaorenFemaleStrikeAnimations.STRIKE;
            case TAIL_SWEEP -> JiaorenFemaleTailSweepAnimations.TAIL_SWEEP;
            case TIDAL_CAST -> JiaorenFemaleTidalCastAnimations.TIDAL_CAST;
            case HURT -> JiaorenFemaleHurtAnimations.HURT;
            case DEATH -> JiaorenFemaleDeathAnimations.DEATH;
            case GREET -> JiaorenFemaleGreetAnimations.GREET;
            case DASH -> JiaorenFemaleDashAnimations.DASH;
        };
        // While time-frozen, animate from the entity's tick count instead of the partial-tick age
        float visualAge = TimeStasisClientEffects.isEntityVisuallyFrozen(source.animationOwner())
                ? source.animationOwner().f_19797_
                : ageInTicks;
        // The state is fetched again for the chosen track. When visibleTrack fell back to IDLE,
        // this may be a state that has not been started.
        AnimationState state = source.animationStateForNetworkId(track.networkId());
        // A source with no state for this track leaves every part as the reset walk left it.
        if (state != null) {
            // Plays the chosen clip against its own state at visualAge, scaled by the source's
            // animation speed.
            this.m_233385_(state, clip, visualAge, source.animationSpeed());
        }
    }

    // First started track in VISUAL_PRIORITY order wins; falls back to IDLE
    private static JiaorenEntity.AnimationTrack visibleTrack(BeastAnimationSource source) {
        // Checks at most eleven entries, asking the source for each state by network id. Worked
        // example: DEATH not started, HURT started and SWIM started returns HURT on the second
        // check, and SWIM is never reached.
        for (JiaorenEntity.AnimationTrack track : VISUAL_PRIORITY) {
            AnimationState state = source.animationStateForNetworkId(track.networkId());
            // A null state is skipped the same way as one that fails the m_216984_ check.
            if (state != null && state.m_216984_()) {
                return track;
            }
        }
        // IDLE is returned whether or not its own state passed the check, so setupAnimFrom still
        // fetches the IDLE state, and applies it if non-null, when nothing is running.
        return JiaorenEntity.AnimationTrack.IDLE;
    }

    /**
     * Returns the chest socket's position under the stack's current transform and the chain's
     * current poses. Because it reads the parts as they are, call it after the model has been
     * posed for the frame if the point must match what is drawn.
     */
    public Vector3f chestInRenderSpace(PoseStack poseStack) {
        // Pairs with the call just before the return, so the transforms added in between stay
        // inside this method and the caller's stack ends as it began.
        poseStack.m_85836_();
        // Parent before child, in chestChain order, so each part's transform is composed on top of
        // its parent's.
        for (ModelPart part : chestChain) {
            part.m_104299_(poseStack);
        }
        // Divides the socket offset by 16 before translating; worked through, (0, -2, -3.2)
        // becomes (0, -0.125, -0.2).
        poseStack.m_252880_(CHEST_SOCKET.x() / 16.0F, CHEST_SOCKET.y() / 16.0F, CHEST_SOCKET.z() / 16.0F);
        // Transforms a new zero vector, so the result is just the translation of the composed
        // matrix; that fresh vector is what the caller receives.
        Vector3f position = poseStack.m_85850_().m_252922_().transformPosition(new Vector3f());
        poseStack.m_85849_();
        return position;
    }

    /**
     * Draws the whole tree from the stored root with the given light, overlay and colour values.
     */
    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer consumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        this.root.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
