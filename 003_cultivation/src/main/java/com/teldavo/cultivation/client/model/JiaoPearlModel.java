/*
 * Defines a two-cube model, a larger shell and a smaller core, both children of one root part,
 * along with its layer and texture locations. The constructor's part lookups depend on the names
 * createBodyLayer adds. m_6973_ sets per-frame rotation and offset from the age value, and m_7695_
 * draws the root together with both children.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.entity.JiaoPearlEntity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

public final class JiaoPearlModel extends EntityModel<JiaoPearlEntity> {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "jiao_pearl"),
            "main"
    );

    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "textures/entity/jiao_pearl.png"
    );

    private final ModelPart root;
    private final ModelPart shell;
    private final ModelPart core;

    /**
     * The child names must match those added in createBodyLayer, or the lookups fail.
     */
    public JiaoPearlModel(ModelPart root) {
        this.root = root.m_171324_("root");
        this.shell = this.root.m_171324_("shell");
        this.core = this.root.m_171324_("core");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshDefinition = new MeshDefinition();
        PartDefinition partDefinition = meshDefinition.m_171576_();

        // The root sits 24 units down, where standard entity models place their base, and both
        // cubes are centred on it.
        PartDefinition modelRoot = partDefinition.m_171599_(
                "root",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F)
        );

        // A 4-unit cube centred on the root, whose box UV at (0, 0) uses a 16 by 8 area of the
        // texture.
        modelRoot.m_171599_(
                "shell",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F),
                PartPose.f_171404_
        );

        // A 2-unit cube inside the shell; its 8 by 4 UV area starts at v 8, below the shell's
        // area, so the two do not overlap.
        modelRoot.m_171599_(
                "core",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 8)
                        .m_171481_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F),
                PartPose.f_171404_
        );

        // A 32 by 16 texture holds both UV areas, which together take 16 by 12.
        return LayerDefinition.m_171565_(meshDefinition, 32, 16);
    }

    @Override
    public void m_6973_(
            @NotNull JiaoPearlEntity entity,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        // Every part goes back to its baked pose first, so fields this method does not set carry
        // nothing over from an earlier frame.
        root.m_171331_().forEach(ModelPart::m_233569_);

        // 只做轻量原型动画：外壳缓慢旋转，内核轻微上下浮动。
        shell.f_104204_ = ageInTicks * 0.12F;
        // Yaw, set above, grows 0.12 rad per tick and turns once about every 52 ticks; pitch
        // swings ±0.25 rad with a period near 70 ticks.
        shell.f_104203_ = Mth.m_14031_(ageInTicks * 0.09F) * 0.25F;
        // The core moves up and down by up to 0.35 units at twice the pitch rate, a period near 35
        // ticks.
        core.f_104201_ = Mth.m_14031_(ageInTicks * 0.18F) * 0.35F;
    }

    @Override
    public void m_7695_(
            @NotNull PoseStack poseStack,
            @NotNull VertexConsumer buffer,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // The root draws its children under its own transform, so the shell and core share its
        // offset.
        root.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
