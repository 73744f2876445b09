package com.teldavo.cultivation.client.model.bingyong;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The skeleton of the 仙金兵俑 ward. It has no boxes of its own: BingyongWardMesh draws the
 * ward's faces from its mesh file, each bone's faces under that bone, along root > ward_anchor >
 * bone. The clips (ward_form, ward_hold, ward_hit, ward_break) move and scale these bones.
 */
public final class XianjinWardLayer {
    private XianjinWardLayer() {}

    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        // The root sits at the model origin like the soldier's (y 24 is the ground).
        PartDefinition root = mesh.m_171576_().m_171599_("root", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0, 24, 0, 0, 0, 0));
        PartDefinition anchor = root.m_171599_("ward_anchor", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // The translucent shell, its rim and the cracks shown while it breaks.
        anchor.m_171599_("ward_surface", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        anchor.m_171599_("ward_rim", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        anchor.m_171599_("ward_cracks", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }
}
