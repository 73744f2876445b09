// Stand-in for Forge's ForgeHooksClient: client helper hooks the mod calls.
package net.minecraftforge.client;

import net.minecraft.client.model.HumanoidModel;

public final class ForgeHooksClient {
    private ForgeHooksClient() {
    }

    /** Copies pose and flags from the vanilla armor model to a replacement, part by part. */
    public static void copyModelProperties(HumanoidModel<?> original, HumanoidModel<?> replacement) {
        replacement.f_102808_.m_104315_(original.f_102808_);
        replacement.f_102809_.m_104315_(original.f_102809_);
        replacement.f_102810_.m_104315_(original.f_102810_);
        replacement.f_102811_.m_104315_(original.f_102811_);
        replacement.f_102812_.m_104315_(original.f_102812_);
        replacement.f_102813_.m_104315_(original.f_102813_);
        replacement.f_102814_.m_104315_(original.f_102814_);
        replacement.f_102815_ = original.f_102815_;
        replacement.f_102816_ = original.f_102816_;
        replacement.f_102817_ = original.f_102817_;
    }

    /** whether an effect shows in the HUD and inventory lists (always here) */
    public static boolean shouldRenderEffect(net.minecraft.world.effect.MobEffectInstance effect) {
        return true;
    }

    /** the armor texture path: the item's own when it names one, else the default */
    public static String getArmorTexture(net.minecraft.world.entity.Entity entity, net.minecraft.world.item.ItemStack stack,
            String defaultTexture, net.minecraft.world.entity.EquipmentSlot slot, String type) {
        String own = stack.m_41720_().getArmorTexture(stack, entity, slot, type);
        return own != null ? own : defaultTexture;
    }

    /** posts RenderArmEvent for one first-person arm; true when a listener cancelled it (the arm is not drawn) */
    public static boolean renderSpecificFirstPersonArm(com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.renderer.MultiBufferSource multiBufferSource, int packedLight,
            net.minecraft.client.player.AbstractClientPlayer player, net.minecraft.world.entity.HumanoidArm arm) {
        return net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.client.event.RenderArmEvent(poseStack, multiBufferSource, packedLight, player, arm));
    }
}
