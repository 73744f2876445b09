/*
 * Builds and animates a ground burst: two flat rings of radial cracks, the inner at half the outer
 * radius, and a stack of five dust shafts above the centre. Nothing is shown until IMPACT_SECONDS.
 * After that, setupAnim, fed seconds by m_6973_, grows the crack rings over 0.35 s, with the inner
 * one 0.12 s behind, and raises the shafts one after another. It also fades everything linearly
 * toward CLIP_SECONDS. The constructor fetches parts by the names createBodyLayer gives them, and
 * m_7695_ draws the tree from root.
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

public final class QingxiaoYulinQuakeEffectModel extends HierarchicalModel<Entity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "qingxiao_yulin_quake_effect"),
            "main"
    );
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "textures/entity/qingxiao_yulin_quake_effect.png"
    );
    public static final float OUTER_RADIUS_UNITS = 112.0F;
    /**
     * The inner crack ring uses OUTER_RADIUS_UNITS * INNER_RATIO, which is 56 units.
     */
    public static final float INNER_RATIO = 0.50F;
    public static final int OUTER_CRACKS = 16;
    public static final int INNER_CRACKS = 10;
    public static final int DUST_SEGMENTS = 5;
    public static final int TEXTURE_WIDTH = 128;
    public static final int TEXTURE_HEIGHT = 64;
    public static final float IMPACT_SECONDS = 1.35F;
    public static final float CLIP_SECONDS = QingxiaoYulinDivineArts.ART_DURATION_TICKS / 20.0F;

    private final ModelPart root;
    private final ModelPart outer;
    private final ModelPart inner;
    private final List<ModelPart> dust = new ArrayList<>();

    /**
     * Part names here must match those in createBodyLayer, including "dust" + segment for each of
     * the DUST_SEGMENTS shafts in order.
     */
    public QingxiaoYulinQuakeEffectModel(ModelPart root) {
        this.root = root.m_171324_("root");
        this.outer = this.root.m_171324_("outer");
        this.inner = this.root.m_171324_("inner");
        for (int segment = 0; segment < DUST_SEGMENTS; segment++) {
            this.dust.add(this.root.m_171324_("dust" + segment));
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
        PartDefinition outer = root.m_171599_("outer", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        PartDefinition inner = root.m_171599_("inner", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // Outer cracks are 32 long with texture y 0; inner cracks are 20 long with texture y 8.
        addCracks(outer, OUTER_CRACKS, OUTER_RADIUS_UNITS, 32.0F, 0);
        addCracks(inner, INNER_CRACKS, OUTER_RADIUS_UNITS * INNER_RATIO, 20.0F, 8);
        // Each shaft's pose y steps by -12 per segment, from 0 for shaft 0 to -48 for shaft 4.
        for (int segment = 0; segment < DUST_SEGMENTS; segment++) {
            root.m_171599_(
                    "dust" + segment,
                    CubeListBuilder.m_171558_().m_171514_(0, 16)
                            .m_171481_(-6.0F, -12.0F, -6.0F, 12.0F, 12.0F, 12.0F),
                    PartPose.m_171419_(0.0F, -segment * 12.0F, 0.0F)
            );
        }
        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * Spreads count cracks evenly on a circle of the given radius in the x-z plane, 22.5 degrees
     * apart for 16 and 36 for 10. Each crack is centred on its length and turned by -angle in the
     * second rotation argument. A count of 0 adds nothing.
     */
    private static void addCracks(PartDefinition parent, int count, float radius, float length, int yTexture) {
        for (int crack = 0; crack < count; crack++) {
            double angle = crack * (Math.PI * 2.0 / count);
            parent.m_171599_(
                    "crack" + crack,
                    CubeListBuilder.m_171558_().m_171514_(0, yTexture)
                            .m_171481_(-length * 0.5F, -0.5F, -2.0F, length, 1.0F, 4.0F),
                    PartPose.m_171423_(
                            (float) (Math.cos(angle) * radius),
                            0.0F,
                            (float) (Math.sin(angle) * radius),
                            0.0F,
                            (float) -angle,
                            0.0F
                    )
            );
        }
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
        float age = Mth.m_14036_(seconds, 0.0F, CLIP_SECONDS);
        // livingSeconds is negative before IMPACT_SECONDS; the root flag is then false and no part
        // is updated.
        float livingSeconds = age - IMPACT_SECONDS;
        this.root.f_104207_ = livingSeconds >= 0.0F;
        if (!this.root.f_104207_) {
            return;
        }

        // impact reaches 1 after 0.35 s, so 0.175 s gives 0.5. fade falls linearly from 1 at
        // impact to 0 at CLIP_SECONDS, with the 0.0001 floor guarding the divisor. Their product
        // drives the outer ring.
        float impact = Mth.m_14036_(livingSeconds / 0.35F, 0.0F, 1.0F);
        float fade = Mth.m_14036_(
                1.0F - livingSeconds / Math.max(0.0001F, CLIP_SECONDS - IMPACT_SECONDS),
                0.0F,
                1.0F
        );
        float scale = impact * fade;
        this.outer.f_233553_ = scale;
        this.outer.f_233555_ = scale;
        /* Vertical scale never drops below 0.05. */
        this.outer.f_233554_ = Mth.m_14036_(scale, 0.05F, 1.0F);
        // The outer ring turns at 0.25 per second of livingSeconds, while the inner ring below
        // turns the other way at 0.45.
        this.outer.f_104204_ = livingSeconds * 0.25F;

        // The inner ring starts 0.12 s after the outer one and ramps over the same 0.35 s, so at
        // livingSeconds 0.295 it is half grown before fade.
        float innerImpact = Mth.m_14036_((livingSeconds - 0.12F) / 0.35F, 0.0F, 1.0F) * fade;
        this.inner.f_233553_ = innerImpact;
        this.inner.f_233555_ = innerImpact;
        this.inner.f_233554_ = Mth.m_14036_(innerImpact, 0.05F, 1.0F);
        this.inner.f_104204_ = -livingSeconds * 0.45F;

        for (int segment = 0; segment < this.dust.size(); segment++) {
            ModelPart shaft = this.dust.get(segment);
            // Each shaft reaches full rise 1 / 2.4 s after it starts, and each starts 0.075 s
            // (0.18 / 2.4) after the one below it. Shaft 4 begins at livingSeconds 0.3 and is full
            // near 0.717.
            float rise = Mth.m_14036_(livingSeconds * 2.4F - segment * 0.18F, 0.0F, 1.0F);
            shaft.f_104207_ = rise > 0.0F;
            if (!shaft.f_104207_) {
                continue;
            }
            // Higher shafts are narrower by 0.12 per step, down to 0.52 for shaft 4, and they also
            // shrink with fade, while the middle factor follows rise alone.
            shaft.f_233553_ = rise * fade * (1.0F - segment * 0.12F);
            shaft.f_233555_ = shaft.f_233553_;
            shaft.f_233554_ = rise;
            shaft.f_104204_ = livingSeconds * (segment % 2 == 0 ? 0.80F : -0.80F);
        }
    }

    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer buffer, int packedLight,
                        int packedOverlay, float red, float green, float blue, float alpha) {
        this.root.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
