/*
 * Draws the banner item as a static 3D mesh. It samples the banner rig's "idle" animation at time
 * 0 and rebases every bone onto the "banner" bone. It then hands the frame to MoyuanMesh with the
 * body texture, adjusting placement and scale per display context.
 */
package com.teldavo.cultivation.tianku;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.MoyuanMesh;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public final class BannerItemRenderer extends BlockEntityWithoutLevelRenderer {
    public BannerItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        pose.m_85836_();
        // The offset toward the middle of the item space comes before any per-context rotation or
        // scale, so those act around that point.
        pose.m_85837_(.5, .4, .5);
        if (context == ItemDisplayContext.GUI) {
            pose.m_252781_(Axis.f_252436_.m_252977_(-25f));
            pose.m_85841_(.23f, .23f, .23f);
        } else if (context == ItemDisplayContext.GROUND) {
            pose.m_85841_(.35f, .35f, .35f);
        } else if (context.m_269069_()) {
            pose.m_85837_(0, .55, 0);
        }
        var rig = TiankuRig.banner();
        var frame = MoyuanPose.sample(rig, "idle", 0);
        // Multiplying each bone by the inverse of the banner bone puts that bone at identity, so
        // the mesh sits on the item origin wherever the idle pose places it.
        var root = new Matrix4f(frame[TiankuRig.bone("banner")]).invert();
        for (int i = 0; i < frame.length; i++) frame[i] = new Matrix4f(root).mul(frame[i]);
        MoyuanMesh.draw(rig, frame, pose, buffers.m_6299_(RenderType.m_110458_(TiankuClient.BODY)),
                light, overlay, 1);
        pose.m_85849_();
    }
}
