/*
 * Builds and animates six blades that orbit a shared root; nothing is shown until OPEN_SECONDS
 * into the clip. createBodyLayer defines the part tree, and the constructor collects the blades by
 * the same names. Each frame, m_6973_ turns entity ticks into seconds for setupAnim, which places
 * every blade from QingxiaoYulinDivineArts.haloBladeAngle and one shared scale. m_7695_ then draws
 * the whole tree from root.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.entity.QingxiaoYulinDivineArts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;

public final class QingxiaoYulinHaloEffectModel extends HierarchicalModel<Entity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "qingxiao_yulin_halo_effect"),
            "main"
    );
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "textures/entity/qingxiao_yulin_halo_effect.png"
    );
    /**
     * The constructor and createBodyLayer both loop over this count, so the "blade" + index names
     * they use stay in step.
     */
    public static final int BLADES = 6;
    /**
     * Orbit radius in model units, used as the pivot x in the layer definition and as the circle
     * radius in setupAnim.
     */
    public static final float RADIUS_UNITS = 40.0F;
    public static final int TEXTURE_WIDTH = 32;
    public static final int TEXTURE_HEIGHT = 32;
    /**
     * Seconds before any part is shown; setupAnim measures the blade timeline, including the tick
     * count passed to haloBladeAngle, from this point.
     */
    public static final float OPEN_SECONDS = 1.35F;
    /**
     * Upper bound passed with the age to Mth.m_14036_; the release fade starts one second earlier,
     * at the literal 6.35.
     */
    public static final float CLIP_SECONDS = 7.35F;

    private final ModelPart root;
    private final List<ModelPart> blades = new ArrayList<>();

    /**
     * Collects "blade" + n under "root" in index order, so blades.get(n) lines up with the index n
     * that setupAnim passes to haloBladeAngle.
     */
    public QingxiaoYulinHaloEffectModel(ModelPart root) {
        this.root = root.m_171324_("root");
        for (int blade = 0; blade < BLADES; blade++) {
            this.blades.add(this.root.m_171324_("blade" + blade));
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition partDefinition = mesh.m_171576_();
        PartDefinition root = partDefinition.m_171599_(
                "root",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F)
        );
        // Each blade pivot starts at x = RADIUS_UNITS with waist and tip children under it;
        // setupAnim rewrites several pivot fields every frame, so this pose only matters before
        // the first animation call.
        for (int blade = 0; blade < BLADES; blade++) {
            PartDefinition pivot = root.m_171599_(
                    "blade" + blade,
                    CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-5.0F, -1.0F, -1.0F, 10.0F, 2.0F, 2.0F),
                    PartPose.m_171419_(RADIUS_UNITS, 0.0F, 0.0F)
            );
            pivot.m_171599_(
                    "waist",
                    CubeListBuilder.m_171558_().m_171514_(0, 6).m_171481_(-3.0F, -0.5F, -3.5F, 6.0F, 1.0F, 3.0F),
                    PartPose.f_171404_
            );
            pivot.m_171599_(
                    "tip",
                    CubeListBuilder.m_171558_().m_171514_(0, 12).m_171481_(-1.5F, -0.5F, -6.0F, 3.0F, 1.0F, 3.0F),
                    PartPose.f_171404_
            );
        }
        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    @Override
    public @NotNull ModelPart m_142109_() {
        return this.root;
    }

    @Override
    public void m_6973_(@NotNull Entity entity, float walkAnimationPos, float walkAnimationSpeed,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        this.setupAnim(ageInTicks / 20.0F);
    }

    public void setupAnim(float seconds) {
        // livingSeconds stays negative until OPEN_SECONDS has passed; the root flag is then false
        // and the method returns before touching any blade.
        float age = Mth.m_14036_(seconds, 0.0F, CLIP_SECONDS);
        float livingSeconds = age - OPEN_SECONDS;
        this.root.f_104207_ = livingSeconds >= 0.0F;
        if (!this.root.f_104207_) {
            return;
        }

        // open ramps over 0.40 s after opening (livingSeconds 0.2 gives 0.5), and release falls
        // over the last second before CLIP_SECONDS (age 6.85 gives 0.5). Their product scales both
        // the orbit distance and all three blade size fields.
        float open = Mth.m_14036_(livingSeconds / 0.40F, 0.0F, 1.0F);
        float release = age > 6.35F
                ? Mth.m_14036_(CLIP_SECONDS - age, 0.0F, 1.0F)
                : 1.0F;
        float activeScale = open * release;
        // Seconds since opening become whole ticks at 20 per second, truncated toward zero; 1.0 s
        // gives 20.
        long ticksSinceOpen = (long) (livingSeconds * 20.0F);

        for (int index = 0; index < this.blades.size(); index++) {
            ModelPart blade = this.blades.get(index);
            // One angle feeds both horizontal offsets at RADIUS_UNITS * activeScale and, negated,
            // f_104204_. The f_104201_ term gives each blade the phase index * 1.05 so neighbours
            // bob out of step, with amplitude 1.5.
            float angle = (float) QingxiaoYulinDivineArts.haloBladeAngle(index, ticksSinceOpen);
            blade.f_104200_ = Mth.m_14089_(angle) * RADIUS_UNITS * activeScale;
            blade.f_104202_ = Mth.m_14031_(angle) * RADIUS_UNITS * activeScale;
            blade.f_104204_ = -angle;
            blade.f_104201_ = Mth.m_14031_(livingSeconds * 3.0F + index * 1.05F) * 1.5F;
            blade.f_233553_ = activeScale;
            blade.f_233554_ = activeScale;
            blade.f_233555_ = activeScale;
        }
    }

    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer buffer, int packedLight,
                        int packedOverlay, float red, float green, float blue, float alpha) {
        this.root.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
