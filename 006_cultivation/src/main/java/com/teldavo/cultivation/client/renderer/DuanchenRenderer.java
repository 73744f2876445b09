/*
 * Draws the Duanchen item with the Moyuan sword mesh and a single texture, choosing placement
 * constants by ItemDisplayContext. m_108829_ has three paths. Item frames go through
 * FixedSwordFrame, and first-person hands go through DuanchenFirstPerson.grip with a hand sign.
 * All other contexts share one path with constants chosen per context. Each path opens with
 * m_85836_ and closes with m_85849_ before it leaves.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.DuanchenFirstPerson;
import com.teldavo.cultivation.client.model.MoyuanMesh;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/** Item renderer drawing the Duanchen sword with the Moyuan sword mesh. */
public final class DuanchenRenderer extends BlockEntityWithoutLevelRenderer {
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "moyuan/sword.png");
    private final Matrix4f[] bind = MoyuanPose.sample(MoyuanPose.sword(), "idle", 0f);

    public DuanchenRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack itemStack, ItemDisplayContext displayContext, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        /* Item frame display: place the sword in the positive-Y sword frame. */
        if (displayContext == ItemDisplayContext.FIXED) {
            // This path returns early, so none of the offsets in the shared path below are applied
            // on top of the frame placement.
            pose.m_85836_();
            FixedSwordFrame.fromPositiveY(pose, 0.0271875f, 2.0315626f);
            MoyuanMesh.sword(pose, buffers.m_6299_(RenderType.m_110458_(TEXTURE)),
                    light, overlay, 1f);
            pose.m_85849_();
            return;
        }
        if (displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
            /* First person: grip placement mirrored for the left hand. */
            pose.m_85836_();
            pose.m_85837_(.5, .5, .5);
            // The right hand passes 1 and the left hand passes -1, so grip gets a sign to mirror
            // the placement with. No other context reaches this call.
            DuanchenFirstPerson.grip(pose, displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND ? 1 : -1);
            pose.m_85841_(.55f, .55f, .55f);
            pose.m_85837_(0, -.3125, 0);
            MoyuanMesh.sword(pose, buffers.m_6299_(RenderType.m_110458_(TEXTURE)), light, overlay, 1f);
            pose.m_85849_();
            return;
        }
        pose.m_85836_();
        pose.m_85837_(.5, 0.15, .5);
        // GUI, GROUND and every remaining context share the opening m_85837_ call of .5, 0.15, .5.
        // They then differ only in these branch constants, with m_85841_ factors of .42, .45 and
        // .8.
        if (displayContext == ItemDisplayContext.GUI) {
            pose.m_85837_(0, .25, 0);
            pose.m_252781_(Axis.f_252403_.m_252977_(-35f));
            pose.m_85841_(.42f, .42f, .42f);
            pose.m_85837_(0, -.85, 0);
        } else if (displayContext == ItemDisplayContext.GROUND) {
            pose.m_85841_(.45f, .45f, .45f);
        } else {
            // This is the fallback for any context not matched above, including third person and
            // head display.
            pose.m_85837_(0, -.3, 0);
            pose.m_85841_(.8f, .80f, .80f);
        }
        // This single draw serves all three shared cases. The m_85849_ call after it must stay
        // paired with the m_85836_ that opened this path.
        MoyuanMesh.sword(pose, buffers.m_6299_(RenderType.m_110458_(TEXTURE)), light, overlay, 1f);
        pose.m_85849_();
    }
}
