/*
 * Draws an armour item stack as the cultivator mesh, posed by the rig for the armour's equipment
 * slot and sampled at the start of the idle animation. Stacks whose item is not an ArmorItem draw
 * nothing. The slot picks a vertical origin and a base scale, so that the matching part of the
 * body ends up at the centre of the item's cube.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.MoyuanMesh;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws moyuan armour items with the cultivator mesh. */
public final class MoyuanArmorItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "moyuan/body.png");

    public MoyuanArmorItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffer,
                          int light, int overlay) {
        if (!(stack.m_41720_() instanceof ArmorItem armor)) return;
        MoyuanPose.Rig rig = MoyuanPose.armor(armor.m_40402_());
        // Height on the mesh of the slot's body part, in mesh units. Any slot other than HEAD,
        // CHEST or LEGS falls to 0.15.
        float origin = switch (armor.m_40402_()) {
            case HEAD -> 2.12f;
            case CHEST -> 1.12f;
            case LEGS -> 0.65f;
            default -> 0.15f;
        };
        float baseScale = switch (armor.m_40402_()) {
            case HEAD -> 1.25f;
            case CHEST -> 0.7f;
            case LEGS -> 0.8f;
            default -> 1.5f;
        };
        float scale = baseScale;
        // Only chest pieces shown in the GUI shrink, from 0.7 to 0.44. Every other slot and
        // context keeps the slot's base scale.
        if (context == ItemDisplayContext.GUI
                && armor.m_40402_() == EquipmentSlot.CHEST) scale = 0.44f;
        pose.m_85836_();
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(155f));
        pose.m_85841_(scale, scale, scale);
        // Applied after the scale, so the offset is scaled too. For HEAD the mesh drops 2.12 ×
        // 1.25 = 2.65 below the cube centre.
        pose.m_252880_(0f, -origin, 0f);
        MoyuanMesh.draw(rig, MoyuanPose.sample(rig, "idle", 0f), pose,
                buffer.m_6299_(RenderType.m_110458_(TEXTURE)), light, overlay, 1f);
        pose.m_85849_();
    }
}
