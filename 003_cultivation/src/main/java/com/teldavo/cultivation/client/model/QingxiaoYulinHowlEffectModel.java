/*
 * Builds and animates a cone of five spoked rings stepping away along negative z, plus three rings
 * of motes that travel along it. createBodyLayer fixes each ring's depth and radius from
 * coneRadiusUnits, and the constructor gathers the ring and wind parts by the same names.
 * setupAnim, fed seconds by m_6973_, decides how many rings are shown and where each wind ring
 * sits. The ring count grows over RELEASE_SECONDS and then falls to zero by CLIP_SECONDS, and the
 * wind rings are shown whenever any ring fill remains.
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

/**
 * A sound cone assembled from spoked wave rings that tunnel away from the caster.
 */
public final class QingxiaoYulinHowlEffectModel extends HierarchicalModel<Entity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "qingxiao_yulin_howl_effect"),
            "main"
    );
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "textures/entity/qingxiao_yulin_howl_effect.png"
    );
    public static final int UNITS_PER_BLOCK = 16;
    public static final int SEGMENT_LENGTH_UNITS = 32;
    /**
     * This evaluates to 5 rings. At SEGMENT_LENGTH_UNITS of 32 the cone reaches 160 units, which
     * is ten blocks at UNITS_PER_BLOCK.
     */
    public static final int SEGMENTS =
            (int) Math.round(5.0);
    public static final int SPOKES = 8;
    public static final int WIND_RINGS = 3;
    public static final int WIND_POINTS = 10;
    public static final int TEXTURE_WIDTH = 128;
    public static final int TEXTURE_HEIGHT = 64;
    /**
     * Clip length in seconds, from the tick count in QingxiaoYulinDivineArts at 20 ticks per
     * second.
     */
    public static final float CLIP_SECONDS =
            QingxiaoYulinDivineArts.ART_DURATION_TICKS / 20.0F;
    public static final float RELEASE_SECONDS = 1.35F;

    private final ModelPart root;
    private final List<ModelPart> rings = new ArrayList<>();
    private final List<ModelPart> wind = new ArrayList<>();

    /**
     * Looks parts up in the same order and under the same "ring" + i and "wind" + i names that
     * createBodyLayer uses, so list index i matches ring i.
     */
    public QingxiaoYulinHowlEffectModel(ModelPart root) {
        this.root = root.m_171324_("root");
        for (int i = 0; i < SEGMENTS; i++) {
            this.rings.add(this.root.m_171324_("ring" + i));
        }
        for (int i = 0; i < WIND_RINGS; i++) {
            this.wind.add(this.root.m_171324_("wind" + i));
        }
    }

    /**
     * Radius of the 30-degree cone, in model units, at the given distance along its axis.
     */
    public static float coneRadiusUnits(float distanceUnits) {
        // tan 30 degrees is about 0.577, so 32 units out the radius is about 18.5, and at the far
        // end, 160 units, about 92.4.
        return distanceUnits * (float) Math.tan(Math.toRadians(30.0));
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition partDefinition = mesh.m_171576_();
        PartDefinition root = partDefinition.m_171599_(
                "root",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F)
        );
        for (int segment = 0; segment < SEGMENTS; segment++) {
            // Ring n sits at z = -(n + 1) * 32, from -32 to -160. Its spokes are placed at the
            // cone radius for that same depth, so the rings widen with distance.
            float z = -((segment + 1) * (float) SEGMENT_LENGTH_UNITS);
            float radius = coneRadiusUnits((segment + 1) * (float) SEGMENT_LENGTH_UNITS);
            PartDefinition ring = root.m_171599_(
                    "ring" + segment,
                    CubeListBuilder.m_171558_(),
                    PartPose.m_171419_(0.0F, 0.0F, z)
            );
            for (int spoke = 0; spoke < SPOKES; spoke++) {
                // Eight spokes are set 45 degrees apart, each posed at Math.cos and Math.sin of
                // its angle times the ring radius and turned by that angle in its last pose
                // argument.
                double angle = spoke * (Math.PI * 2.0 / SPOKES);
                ring.m_171599_(
                        "spoke" + spoke,
                        CubeListBuilder.m_171558_().m_171514_(0, 0)
                                .m_171481_(-4.0F, -1.0F, -SEGMENT_LENGTH_UNITS, 8.0F, 2.0F, SEGMENT_LENGTH_UNITS),
                        PartPose.m_171423_(
                                (float) (Math.cos(angle) * radius),
                                (float) (Math.sin(angle) * radius),
                                0.0F,
                                0.0F,
                                0.0F,
                                (float) angle
                        )
                );
            }
        }
        // Wind roots start at pose f_171404_ and their motes lie on a circle of radius 1, so the
        // values setupAnim writes from coneRadiusUnits each frame give them their real spread.
        for (int ring = 0; ring < WIND_RINGS; ring++) {
            PartDefinition windRoot = root.m_171599_(
                    "wind" + ring,
                    CubeListBuilder.m_171558_(),
                    PartPose.f_171404_
            );
            for (int point = 0; point < WIND_POINTS; point++) {
                double angle = point * (Math.PI * 2.0 / WIND_POINTS);
                windRoot.m_171599_(
                        "mote" + point,
                        CubeListBuilder.m_171558_().m_171514_(0, 40)
                                .m_171481_(-1.5F, -1.5F, -1.5F, 3.0F, 3.0F, 3.0F),
                        PartPose.m_171423_(
                                (float) Math.cos(angle),
                                (float) Math.sin(angle),
                                0.0F,
                                0.0F,
                                0.0F,
                                (float) angle
                        )
                );
            }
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
        float age = Mth.m_14036_(seconds, 0.0F, CLIP_SECONDS);
        // tunnelFill grows linearly to 1 over RELEASE_SECONDS. With five rings, age 0.675 gives
        // shownSegments 2.5, which shows rings 0, 1 and 2. The 0.0001 floor keeps the divisor
        // non-zero.
        float tunnelFill = Mth.m_14036_(age / Math.max(0.0001F, RELEASE_SECONDS), 0.0F, 1.0F);
        float shownSegments = SEGMENTS * tunnelFill;

        /* After release the cone shrinks back as the clip runs out. */
        if (age > RELEASE_SECONDS) {
            // close runs from 0 at release to 1 at CLIP_SECONDS, and the min lets this falling
            // count cap the fill, so at the clip end no ring is shown. The floor avoids dividing
            // by zero if both times are equal.
            float close = (age - RELEASE_SECONDS)
                    / Math.max(0.0001F, CLIP_SECONDS - RELEASE_SECONDS);
            shownSegments = Math.min(shownSegments, SEGMENTS * (1.0F - close));
        }
        float spin = age * 1.10F;
        for (int segment = 0; segment < this.rings.size(); segment++) {
            ModelPart ring = this.rings.get(segment);
            boolean visible = shownSegments > segment;
            ring.f_104207_ = visible;
            if (!visible) {
                continue;
            }
            // Even rings take +spin and odd rings -spin, so neighbours turn against each other at
            // 1.10 per second of age.
            ring.f_104205_ = spin * (segment % 2 == 0 ? 1.0F : -1.0F);
            /* A slight pulse in ring size. */
            float breath = 1.0F + 0.08F * Mth.m_14031_(age * 7.0F + segment * 0.70F);
            ring.f_233553_ = breath;
            ring.f_233554_ = breath;
        }

        for (int ring = 0; ring < this.wind.size(); ring++) {
            ModelPart windRoot = this.wind.get(ring);
            // Each wind ring sweeps the full 160-unit cone once every 1 / 1.40 seconds, and ring /
            // 3.0 spaces the three rings a third apart; at age 0 they sit at 0, about 53.3 and
            // about 106.7 units.
            float travel = (age * 1.40F + ring / 3.0F) % 1.0F;
            float distance = travel * SEGMENTS * (float) SEGMENT_LENGTH_UNITS;
            // Wind rings hide only when shownSegments is 0, which happens at age 0 and at
            // CLIP_SECONDS.
            windRoot.f_104207_ = shownSegments > 0.0F;
            windRoot.f_104202_ = -distance;
            float width = coneRadiusUnits(distance);
            // The cone radius at the ring's depth is floored at 0.05, since at distance 0 it is
            // exactly 0.
            windRoot.f_233553_ = Math.max(0.05F, width);
            windRoot.f_233554_ = Math.max(0.05F, width);
            windRoot.f_104205_ = spin * 2.0F + ring;
        }
    }

    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer buffer, int packedLight,
                        int packedOverlay, float red, float green, float blue, float alpha) {
        this.root.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
