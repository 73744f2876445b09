// Stand-in for Minecraft's PlayerModel: a HumanoidModel with the player's outer layers (sleeves, pants, jacket).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    private final boolean slim;
    /** leftSleeve */
    public final ModelPart f_103374_;
    /** rightSleeve */
    public final ModelPart f_103375_;
    /** leftPants */
    public final ModelPart f_103376_;
    /** rightPants */
    public final ModelPart f_103377_;
    /** jacket */
    public final ModelPart f_103378_;
    /** leftSleeve (readable name) */
    public final ModelPart leftSleeve;
    /** rightSleeve (readable name) */
    public final ModelPart rightSleeve;
    /** leftPants (readable name) */
    public final ModelPart leftPants;
    /** rightPants (readable name) */
    public final ModelPart rightPants;
    /** jacket (readable name) */
    public final ModelPart jacket;

    public PlayerModel(ModelPart root, boolean slim) {
        // No ear or cloak part is read here or added by the mesh below, unlike Minecraft's
        // PlayerModel, which takes both from the root.
        super(root, RenderType::m_110473_);
        this.slim = slim;
        this.f_103374_ = root.m_171324_("left_sleeve");
        this.f_103375_ = root.m_171324_("right_sleeve");
        this.f_103376_ = root.m_171324_("left_pants");
        this.f_103377_ = root.m_171324_("right_pants");
        this.f_103378_ = root.m_171324_("jacket");
        this.leftSleeve = f_103374_;
        this.rightSleeve = f_103375_;
        this.leftPants = f_103376_;
        this.rightPants = f_103377_;
        this.jacket = f_103378_;
    }

    /** createMesh: the humanoid mesh plus sleeves, pants and jacket; slim arms are 3 wide. */
    public static MeshDefinition m_170825_(CubeDeformation deformation, boolean slim) {
        MeshDefinition mesh = HumanoidModel.m_170681_(deformation, 0.0F);
        PartDefinition root = mesh.m_171576_();
        float arm = slim ? 3.0F : 4.0F;
        float rightArmX = slim ? -2.0F : -3.0F;
        float armPivotY = slim ? 2.5F : 2.0F;
        CubeDeformation outer = deformation.m_171469_(0.25F);
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(32, 48)
                .m_171488_(-1.0F, -2.0F, -2.0F, arm, 12.0F, 4.0F, deformation), PartPose.m_171419_(5.0F, armPivotY, 0.0F));
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16)
                .m_171488_(rightArmX, -2.0F, -2.0F, arm, 12.0F, 4.0F, deformation), PartPose.m_171419_(-5.0F, armPivotY, 0.0F));
        root.m_171599_("left_sleeve", CubeListBuilder.m_171558_().m_171514_(48, 48)
                .m_171488_(-1.0F, -2.0F, -2.0F, arm, 12.0F, 4.0F, outer), PartPose.m_171419_(5.0F, armPivotY, 0.0F));
        root.m_171599_("right_sleeve", CubeListBuilder.m_171558_().m_171514_(40, 32)
                .m_171488_(rightArmX, -2.0F, -2.0F, arm, 12.0F, 4.0F, outer), PartPose.m_171419_(-5.0F, armPivotY, 0.0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(16, 48)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation), PartPose.m_171419_(1.9F, 12.0F, 0.0F));
        root.m_171599_("left_pants", CubeListBuilder.m_171558_().m_171514_(0, 48)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, outer), PartPose.m_171419_(1.9F, 12.0F, 0.0F));
        root.m_171599_("right_pants", CubeListBuilder.m_171558_().m_171514_(0, 32)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, outer), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
        root.m_171599_("jacket", CubeListBuilder.m_171558_().m_171514_(16, 32)
                .m_171488_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, outer), PartPose.f_171404_);
        return mesh;
    }

    /** bodyParts: the humanoid body parts plus sleeves, pants and jacket */
    @Override
    protected Iterable<ModelPart> m_5608_() {
        // Drawing in this stub goes through HumanoidModel's own list of seven parts, so these
        // extra layers are never drawn by it, unlike Minecraft, whose renderToBuffer draws every
        // part listed here.
        java.util.List<ModelPart> parts = new java.util.ArrayList<>();
        super.m_5608_().forEach(parts::add);
        parts.addAll(java.util.List.of(f_103374_, f_103375_, f_103376_, f_103377_, f_103378_));
        return parts;
    }
}
