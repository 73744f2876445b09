/*
 * Client-side extension for Tianku armor, supplying both the worn-armor model and the inventory
 * item renderer; both draw MoyuanPose rigs through MoyuanMesh. Rigs are loaded from JSON once per
 * set and slot key, then cached in a static map shared by all instances. getGenericArmorModel
 * reconfigures one reused Outfit per extension, so the rig, owner and slot it renders are the ones
 * set by the latest call. The item renderer samples the idle pose at time 0 and fits the mesh
 * bounds inside the item cell.
 */
package com.teldavo.cultivation.tianku;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.MoyuanMesh;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class TiankuArmorExtension implements IClientItemExtensions {
    private static final Map<String, MoyuanPose.Rig> RIGS = new HashMap<>();

    /**
     * The key is the set prefix plus the slot's m_20751_ string. A leader with string s gets
     * "tianku_s" and loads /assets/teldavo_cultivation/tianku/tianku_s.json; the result is cached
     * under that key.
     */
    public static MoyuanPose.Rig rig(boolean leader, EquipmentSlot slot) {
        return RIGS.computeIfAbsent((leader ? "tianku" : "yinluo") + "_" + slot.m_20751_(),
            key -> MoyuanPose.loadResource("/assets/teldavo_cultivation/tianku/" + key + ".json"));
    }

    /**
     * A single Outfit is shared across calls; its fields are overwritten each time the model is
     * requested.
     */
    private final Outfit model = new Outfit();
    private BlockEntityWithoutLevelRenderer itemRenderer;

    @Override public Model getGenericArmorModel(
        LivingEntity entity,
        ItemStack stack,
        EquipmentSlot slot,
        HumanoidModel<?> original
    ) {
        // The cast assumes the stack holds a TiankuArmorItem, which owns this extension.
        model.rig = rig(((TiankuArmorItem) stack.m_41720_()).leader(), slot);
        // A chest piece on an entity using its skin arms gets a rig with the lower arms stripped,
        // so those arms are not drawn twice.
        if (slot == EquipmentSlot.CHEST && TiankuSkinArms.usesSkin(entity))
            model.rig = TiankuSkinArms.withoutLowerArms(model.rig);
        model.owner = entity;
        model.slot = slot;
        return model;
    }

    private static final class Outfit extends Model {
        MoyuanPose.Rig rig;
        LivingEntity owner;
        EquipmentSlot slot;

        /**
         * This is the same render-type factory the item renderer uses with TiankuClient.BODY.
         */
        Outfit() { super(RenderType::m_110458_); }

        @Override public void m_7695_(
            PoseStack poseStack,
            VertexConsumer buffer,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha
        ) {
            // Push and pop bracket every transform, so the caller's pose stack comes back
            // unchanged.
            poseStack.m_85836_();
            poseStack.m_85837_(0.0D, 1.501D, 0.0D);
            float scale = TiankuPlayerPose.appearanceScale(owner);
            // Negating x and y flips the rig's axes into model space, and the owner's appearance
            // scale is applied uniformly.
            poseStack.m_85841_(-scale, -scale, scale);
            // A hood worn without a Tianku chest piece is lowered by 0.16.
            if (slot == EquipmentSlot.HEAD && !(owner.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof TiankuArmorItem))
                poseStack.m_85837_(0.0D, -0.16D, 0.0D);
            MoyuanMesh.draw(rig, TiankuPlayerPose.outfitFrame(owner), poseStack, buffer,
                light, overlay, alpha);
            poseStack.m_85849_();
        }
    }

    @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        if (itemRenderer == null) itemRenderer = new ItemRender();
        return itemRenderer;
    }

    private static final class ItemRender extends BlockEntityWithoutLevelRenderer {
        ItemRender() {
            super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
        }

        @Override public void m_108829_(
            ItemStack stack,
            ItemDisplayContext context,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int light,
            int overlay
        ) {
            if (!(stack.m_41720_() instanceof TiankuArmorItem armor)) return;
            EquipmentSlot slot = armor.m_40402_();
            MoyuanPose.Rig rig = rig(armor.leader(), slot);
            // Bounds are measured from the idle pose at time 0, so the icon framing does not move.
            Matrix4f[] transforms = MoyuanPose.sample(rig, "idle", 0.0F);
            Vector3f minimum = new Vector3f(Float.POSITIVE_INFINITY);
            Vector3f maximum = new Vector3f(Float.NEGATIVE_INFINITY);
            for (MoyuanPose.Mesh mesh : rig.meshes()) {
                for (MoyuanPose.Vertex vertex : mesh.vertices()) {
                    // Each vertex is moved by its bone's matrix before it widens the bounding box,
                    // which starts at +/- infinity.
                    Vector3f position = transforms[mesh.bone()].transformPosition(
                        new Vector3f(vertex.x(), vertex.y(), vertex.z()));
                    minimum.min(position);
                    maximum.max(position);
                }
            }
            Vector3f center = new Vector3f(minimum).add(maximum).mul(0.5F);
            Vector3f size = new Vector3f(maximum).sub(minimum);
            // The largest extent is scaled to 0.76 of the cell; an extent of 2.0 gives a scale of
            // 0.38.
            float scale = 0.76F / Math.max(size.y, Math.max(size.x, size.z));
            poseStack.m_85836_();
            // Transforms apply to vertices in reverse order: recenter on the bounds midpoint,
            // scale, rotate 155 degrees about f_252436_, then move to the cell centre at 0.5.
            poseStack.m_85837_(0.5D, 0.5D, 0.5D);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(155.0F));
            poseStack.m_85841_(scale, scale, scale);
            poseStack.m_252880_(-center.x, -center.y, -center.z);
            MoyuanMesh.draw(rig, transforms, poseStack,
                buffers.m_6299_(RenderType.m_110458_(TiankuClient.BODY)), light, overlay, 1.0F);
            poseStack.m_85849_();
        }
    }
}
