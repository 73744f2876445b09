// Stand-in for Forge's IClientItemExtensions: per-item client hooks (armor model, custom renderer); the defaults change nothing.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    /** The model drawn for this armor item; by default the vanilla one passed in. */
    default Model getGenericArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot,
            HumanoidModel<?> original) {
        return original;
    }

    /** The renderer that draws this item in hand and inventory; none by default. */
    default net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }

    /** The arm pose while the entity holds the item; null leaves the vanilla pose. */
    default net.minecraft.client.model.HumanoidModel.ArmPose getArmPose(LivingEntity entityLiving,
            net.minecraft.world.InteractionHand hand, ItemStack itemStack) {
        return null;
    }

    /** Moves the first-person hand holding the item; false leaves the vanilla transform. */
    default boolean applyForgeHandTransform(com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.player.LocalPlayer player, net.minecraft.world.entity.HumanoidArm arm, ItemStack itemInHand,
            float partialTick, float equipProcess, float swingProcess) {
        return false;
    }
}
