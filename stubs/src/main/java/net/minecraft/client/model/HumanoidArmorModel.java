// Stand-in for Minecraft's HumanoidArmorModel: a HumanoidModel for worn armour layers.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidArmorModel<T extends LivingEntity> extends HumanoidModel<T> {
    public HumanoidArmorModel(ModelPart root) {
        super(root);
    }

    /** createBodyLayer: the humanoid mesh with boxes grown by the deformation. */
    public static net.minecraft.client.model.geom.builders.MeshDefinition m_269566_(
            net.minecraft.client.model.geom.builders.CubeDeformation deformation) {
        return HumanoidModel.m_170681_(deformation, 0.0F);
    }
}
