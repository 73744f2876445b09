/*
 * Supplies the client-side rendering hooks for a Moyuan armor item: one shared Outfit model and a
 * lazily built item renderer. Each getGenericArmorModel call stores the wearer, slot and original
 * humanoid model on the Outfit. Its later draw call reads them to pick a rig and pose frame and
 * draw the mesh, so a draw must follow the get for the same wearer.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.model.MoyuanMesh;
import com.teldavo.cultivation.client.model.MoyuanPlayerPose;
import com.teldavo.cultivation.client.renderer.MoyuanArmorItemRenderer;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.joml.Matrix4f;

public final class MoyuanArmorExtension implements IClientItemExtensions {
    /**
     * One Outfit is reused for every wearer and slot, and its fields are overwritten on each
     * request.
     */
    private final Outfit model = new Outfit();
    private BlockEntityWithoutLevelRenderer itemRenderer;

    @Override
    public Model getGenericArmorModel(LivingEntity owner, ItemStack stack,
            EquipmentSlot slot, HumanoidModel<?> original) {
        // These fields are read by m_7695_, so they must be set before the model is handed back.
        model.owner = owner;
        model.slot = slot;
        model.original = original;
        return model;
    }

    @Override
    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // Created on first use and then cached, so each extension instance builds at most one
        // renderer.
        if (itemRenderer == null) itemRenderer = new MoyuanArmorItemRenderer();
        return itemRenderer;
    }

    private static final class Outfit extends Model {
        LivingEntity owner;
        EquipmentSlot slot;
        HumanoidModel<?> original;

        Outfit() { super(RenderType::m_110458_); }

        @Override
        public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay,
                float r, float g, float b, float alpha) {
            // The rig depends only on the slot and the frame on the wearer and original model. The
            // r, g and b tints go unused; only alpha reaches the mesh.
            MoyuanPose.Rig rig = MoyuanPose.armor(slot);
            Matrix4f[] frame = MoyuanPlayerPose.outfitFrame(owner, original);
            pose.m_85836_();
            // The mesh is shifted up by 1.501 and scaled by (-1, -1, 1), mirroring X and Y, before
            // drawing inside the paired stack calls.
            pose.m_85837_(0.0D, 1.501D, 0.0D);
            pose.m_85841_(-1.0F, -1.0F, 1.0F);
            MoyuanMesh.draw(rig, frame, pose, out, light, overlay, alpha);
            pose.m_85849_();
        }
    }
}
