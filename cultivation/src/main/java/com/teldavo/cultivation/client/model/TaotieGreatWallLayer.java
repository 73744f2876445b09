package com.teldavo.cultivation.client.model;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Geometry of the Great Wall taotie for {@link TaotieModel}: a heavy quadruped whose bones are the
 * ones its animations and climbing pose move — root, body (hind legs hind_l/hind_r), chest (front
 * legs front_l/front_r, head and jaw), each leg an upper part, a shin ("_shin") and a paw
 * ("_paw") — plus a tail. Feet rest on the ground (y 24 of the root).
 */
public final class TaotieGreatWallLayer {
    private TaotieGreatWallLayer() {
    }

    public static LayerDefinition create() {
        return build(1.0F, false);
    }

    /** The body at scale {@code s}; {@code crowned} adds the queen's horns and spine ridge. */
    static LayerDefinition build(float s, boolean crowned) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();
        PartDefinition root = parts.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-7 * s, -6 * s, -10 * s, 14 * s, 12 * s, 22 * s), PartPose.m_171419_(0.0F, -19 * s, 4 * s));
        PartDefinition chest = body.m_171599_("chest", CubeListBuilder.m_171558_().m_171514_(0, 34)
                .m_171481_(-8 * s, -7 * s, -12 * s, 16 * s, 14 * s, 12 * s), PartPose.m_171419_(0.0F, -1 * s, -10 * s));
        PartDefinition head = chest.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(56, 34)
                .m_171481_(-6 * s, -5 * s, -10 * s, 12 * s, 10 * s, 10 * s), PartPose.m_171419_(0.0F, -2 * s, -12 * s));
        head.m_171599_("jaw", CubeListBuilder.m_171558_().m_171514_(56, 54)
                .m_171481_(-5 * s, 0.0F, -9 * s, 10 * s, 3 * s, 9 * s), PartPose.m_171419_(0.0F, 3 * s, -1 * s));
        if (crowned) {
            head.m_171599_("horn_l", CubeListBuilder.m_171558_().m_171514_(100, 0)
                    .m_171481_(-1 * s, -8 * s, -1 * s, 2 * s, 8 * s, 2 * s), PartPose.m_171423_(3 * s, -5 * s, -4 * s, -0.35F, 0.0F, 0.3F));
            head.m_171599_("horn_r", CubeListBuilder.m_171558_().m_171514_(100, 0).m_171555_(true)
                    .m_171481_(-1 * s, -8 * s, -1 * s, 2 * s, 8 * s, 2 * s), PartPose.m_171423_(-3 * s, -5 * s, -4 * s, -0.35F, 0.0F, -0.3F));
            body.m_171599_("ridge", CubeListBuilder.m_171558_().m_171514_(72, 0)
                    .m_171481_(-1 * s, -3 * s, -9 * s, 2 * s, 3 * s, 20 * s), PartPose.m_171419_(0.0F, -6 * s, 0.0F));
        }
        body.m_171599_("tail", CubeListBuilder.m_171558_().m_171514_(72, 24)
                .m_171481_(-1.5F * s, -1.5F * s, 0.0F, 3 * s, 3 * s, 12 * s), PartPose.m_171423_(0.0F, -4 * s, 12 * s, -0.4F, 0.0F, 0.0F));
        leg(chest, "front_l", 5 * s, 4 * s, -6 * s, s, false);
        leg(chest, "front_r", -5 * s, 4 * s, -6 * s, s, true);
        leg(body, "hind_l", 5 * s, 3 * s, 8 * s, s, false);
        leg(body, "hind_r", -5 * s, 3 * s, 8 * s, s, true);
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /** One leg: upper part, shin and paw, 16 units long in all. */
    private static void leg(PartDefinition parent, String name, float x, float y, float z, float s, boolean mirror) {
        PartDefinition upper = parent.m_171599_(name, CubeListBuilder.m_171558_().m_171514_(0, 60).m_171555_(mirror)
                .m_171481_(-2 * s, 0.0F, -2 * s, 4 * s, 8 * s, 4 * s), PartPose.m_171419_(x, y, z));
        PartDefinition shin = upper.m_171599_(name + "_shin", CubeListBuilder.m_171558_().m_171514_(16, 60).m_171555_(mirror)
                .m_171481_(-1.5F * s, 0.0F, -1.5F * s, 3 * s, 6 * s, 3 * s), PartPose.m_171419_(0.0F, 8 * s, 0.0F));
        shin.m_171599_(name + "_paw", CubeListBuilder.m_171558_().m_171514_(28, 60).m_171555_(mirror)
                .m_171481_(-2 * s, 0.0F, -3 * s, 4 * s, 2 * s, 5 * s), PartPose.m_171419_(0.0F, 6 * s, 0.0F));
    }
}
