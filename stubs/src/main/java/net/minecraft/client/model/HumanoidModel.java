// Stand-in for Minecraft's HumanoidModel: the head/hat/body/arms/legs part set of a humanoid, plain data.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends AgeableListModel<T> implements ArmedModel {
    /** head */
    public final ModelPart f_102808_;
    /** hat */
    public final ModelPart f_102809_;
    /** body */
    public final ModelPart f_102810_;
    /** rightArm */
    public final ModelPart f_102811_;
    /** leftArm */
    public final ModelPart f_102812_;
    /** rightLeg */
    public final ModelPart f_102813_;
    /** leftLeg */
    public final ModelPart f_102814_;
    /** leftArmPose */
    public ArmPose f_102815_ = ArmPose.EMPTY;
    /** rightArmPose */
    public ArmPose f_102816_ = ArmPose.EMPTY;
    /** crouching */
    public boolean f_102817_;

    public HumanoidModel(ModelPart root) {
        this(root, RenderType::m_110458_);
    }

    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
        this.f_102808_ = root.m_171324_("head");
        this.f_102809_ = root.m_171324_("hat");
        this.f_102810_ = root.m_171324_("body");
        this.f_102811_ = root.m_171324_("right_arm");
        this.f_102812_ = root.m_171324_("left_arm");
        this.f_102813_ = root.m_171324_("right_leg");
        this.f_102814_ = root.m_171324_("left_leg");
        this.head = f_102808_;
        this.hat = f_102809_;
        this.body = f_102810_;
        this.rightArm = f_102811_;
        this.leftArm = f_102812_;
        this.rightLeg = f_102813_;
        this.leftLeg = f_102814_;
    }

    /** createMesh: the seven humanoid parts, boxes grown by the deformation, lowered by yOffset. */
    public static MeshDefinition m_170681_(CubeDeformation deformation, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, deformation), PartPose.m_171419_(0.0F, yOffset, 0.0F));
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0)
                .m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, deformation.m_171469_(0.5F)), PartPose.m_171419_(0.0F, yOffset, 0.0F));
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 16)
                .m_171488_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, deformation), PartPose.m_171419_(0.0F, yOffset, 0.0F));
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16)
                .m_171488_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation), PartPose.m_171419_(-5.0F, 2.0F + yOffset, 0.0F));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171555_(true)
                .m_171488_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation), PartPose.m_171419_(5.0F, 2.0F + yOffset, 0.0F));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation), PartPose.m_171419_(-1.9F, 12.0F + yOffset, 0.0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171555_(true)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation), PartPose.m_171419_(1.9F, 12.0F + yOffset, 0.0F));
        return mesh;
    }

    /** setAllVisible */
    public void m_8009_(boolean visible) {
        for (ModelPart part : List.of(f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_)) {
            part.f_104207_ = visible;
        }
    }

    /** setupAnim: the stand-in keeps the parts as they are. */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                        float headPitch) {
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
                        float red, float green, float blue, float alpha) {
        for (ModelPart part : List.of(f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_)) {
            part.m_104306_(poseStack, consumer, light, overlay, red, green, blue, alpha);
        }
    }

    /** headParts: the parts that follow the head */
    @Override
    protected Iterable<ModelPart> m_5607_() {
        return List.of(f_102808_);
    }

    /** bodyParts: the other parts (body, arms, legs, hat) */
    @Override
    protected Iterable<ModelPart> m_5608_() {
        return List.of(f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_102809_);
    }

    /** translateToHand: moves the pose to the arm's part */
    @Override
    public void m_6002_(net.minecraft.world.entity.HumanoidArm arm, PoseStack pose) {
        (arm == net.minecraft.world.entity.HumanoidArm.LEFT ? f_102812_ : f_102811_).m_104299_(pose);
    }

    /** How an arm is held. */
    public enum ArmPose {
        EMPTY,
        ITEM,
        BLOCK,
        BOW_AND_ARROW,
        CROSSBOW_CHARGE;

        /** Forge create(name, twoHanded, transformer): a mod arm pose. Enum constants cannot be added at run time here,
         *  so the mod's pose is kept by name and EMPTY stands for it. */
        public static ArmPose create(String name, boolean twoHanded, net.minecraftforge.client.IArmPoseTransformer transformer) {
            CUSTOM.put(name, transformer);
            return EMPTY;
        }

        private static final java.util.Map<String, net.minecraftforge.client.IArmPoseTransformer> CUSTOM = new java.util.HashMap<>();

        /** isTwoHanded: poses that take both arms, so the other hand cannot hold its own use pose. */
        public boolean m_102897_() {
            return this == BOW_AND_ARROW || this == CROSSBOW_CHARGE;
        }
    }

    /** head (readable name) */
    public final ModelPart head;
    /** hat (readable name) */
    public final ModelPart hat;
    /** body (readable name) */
    public final ModelPart body;
    /** rightArm (readable name) */
    public final ModelPart rightArm;
    /** leftArm (readable name) */
    public final ModelPart leftArm;
    /** rightLeg (readable name) */
    public final ModelPart rightLeg;
    /** leftLeg (readable name) */
    public final ModelPart leftLeg;
}
