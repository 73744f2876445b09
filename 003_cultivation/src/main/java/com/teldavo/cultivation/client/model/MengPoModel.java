/*
 * Builds an entity model whose parts come from a shared bone table and draws it through a
 * separately loaded mesh. createBodyLayer turns each bone into an empty part with its rest offset
 * and rotation. The constructor finds those parts in the baked tree, in the same order, and hands
 * them to the mesh. Each frame, m_6973_ works out how long the entity's current action has run,
 * pose samples that action and writes every part's transform and visibility, and m_7695_ draws the
 * mesh through those parts.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.cultivation.mengpo.MengPoPose;
import com.teldavo.cultivation.cultivation.mengpo.MengPoPoseData;
import com.teldavo.cultivation.entity.npc.MengPoEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class MengPoModel extends EntityModel<MengPoEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "meng_po"), "main");
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/meng_po.png");

    /**
     * Indexed like MengPoPoseData.bones(); both the mesh and pose rely on that order.
     */
    private final List<ModelPart> parts = new ArrayList<>();
    private final MengPoAuthoredMesh mesh;

    public MengPoModel(ModelPart baked) {
        for (MengPoPoseData.Bone bone : MengPoPoseData.bones()) {
            // A parent index must point to an earlier bone, because parts.get needs that part
            // already added; a negative index attaches the part to the baked root.
            ModelPart parent = bone.parent() < 0 ? baked : parts.get(bone.parent());
            parts.add(parent.m_171324_(bone.name()));
        }
        this.mesh = new MengPoAuthoredMesh(parts);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        List<PartDefinition> parts = new ArrayList<>();
        for (MengPoPoseData.Bone bone : MengPoPoseData.bones()) {
            // The same parent rule applies here; the parts hold no cubes, since all geometry comes
            // from the loaded mesh.
            PartDefinition parent = bone.parent() < 0 ? mesh.m_171576_() : parts.get(bone.parent());
            // Rest rotations are converted from degrees to radians.
            Vec3 p = bone.position(), r = bone.rotation().m_82490_(Math.PI / 180.0);
            parts.add(parent.m_171599_(bone.name(), CubeListBuilder.m_171558_(),
                    PartPose.m_171423_((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_,
                            (float) r.f_82479_, (float) r.f_82480_, (float) r.f_82481_)));
        }
        return LayerDefinition.m_171565_(mesh, 512, 512);
    }

    public void pose(int action, double elapsedTicks) {
        // frame.bones() must hold one transform per part, in the same order as parts.
        MengPoPose.Frame frame = MengPoPose.sample(action, elapsedTicks);
        for (int i = 0; i < parts.size(); i++) {
            ModelPart part = parts.get(i);
            MengPoPose.Transform value = frame.bones().get(i);
            Vec3 p = value.position(), r = value.rotation(), s = value.scale();
            // Resetting first means any field not assigned below starts from the rest pose.
            part.m_233569_();
            part.f_104200_ = (float) p.f_82479_;
            part.f_104201_ = (float) p.f_82480_;
            part.f_104202_ = (float) p.f_82481_;
            part.f_104203_ = (float) r.f_82479_;
            part.f_104204_ = (float) r.f_82480_;
            part.f_104205_ = (float) r.f_82481_;
            part.f_233553_ = (float) s.f_82479_;
            part.f_233554_ = (float) s.f_82480_;
            part.f_233555_ = (float) s.f_82481_;
            // The mesh reads this flag and skips every cube under a hidden bone.
            part.f_104207_ = value.visible();
        }
    }

    @Override
    public void m_6973_(MengPoEntity entity, float limb, float amount, float age, float yaw, float pitch) {
        int action = entity.mengPoAction();
        // Game time minus the action start gives whole ticks, and with age equal to tickCount plus
        // partial ticks, age minus tickCount adds the partial tick; start 100, game time 130 and
        // partial 0.4 give 30.4.
        double ticks = entity.m_9236_().m_46467_() - entity.mengPoActionStartGameTime() + age - entity.f_19797_;
        pose(action, ticks);
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
        // All geometry comes from the mesh; the baked parts supply only transforms and visibility.
        mesh.render(pose, consumer, light, overlay, red, green, blue, alpha);
    }
}
