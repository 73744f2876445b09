/*
 * Draws a transport portal only when TransportPortalBlock.plate finds a
 * FormationCorePlateBlockEntity for it, and picks one of two looks from the block state's LIFT
 * property. With LIFT set it draws a small spring disc from TransportVortexMesh. Otherwise it
 * draws the tall vortex and a camera-facing label naming the destination that
 * TransportRuntime.describe reports for the plate. Both looks go through drawMesh, which turns
 * each vertex TransportVortexMesh emits into a coloured vertex on one render type.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.transport.TransportPortalBlock;
import com.teldavo.cultivation.transport.TransportPortalBlockEntity;
import com.teldavo.cultivation.transport.TransportRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public final class TransportPortalRenderer
        implements BlockEntityRenderer<TransportPortalBlockEntity> {
    /**
     * Every mesh vertex samples this texture at the single point (0.5, 0.5), so the visible colour
     * comes from the per-vertex colours.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("teldavo_cultivation",
                    "textures/entity/spell_solid_white.png");

    public TransportPortalRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    public void m_6922_(TransportPortalBlockEntity blockEntity, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Without a level there is nothing to look up the plate or the time from.
        if (blockEntity.m_58904_() == null) {
            return;
        }
        BlockState state = blockEntity.m_58900_();
        FormationCorePlateBlockEntity plate =
                TransportPortalBlock.plate(blockEntity.m_58904_(), blockEntity.m_58899_(), state);
        // A portal with no plate draws nothing at all, not even the label.
        if (plate == null) {
            return;
        }
        boolean lift = state.m_61143_(TransportPortalBlock.LIFT);
        // The time wraps every 12000 ticks, which is exactly 50 cycles of the 240-tick phase in
        // TransportVortexMesh. Every sine there uses a whole multiple of that phase, so the wrap
        // does not make the animation jump.
        float time = blockEntity.m_58904_().m_46467_() % 12_000L + partialTick;
        pose.m_85836_();
        // The lift disc sits lower, at y -0.7, and is turned 90 degrees. The vortex is lifted 0.2,
        // and both are centred on the block.
        pose.m_85837_(0.5D, lift ? -0.7D : 0.2D, 0.5D);
        if (lift) {
            pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        }
        if (lift) {
            // Scales the unit mesh by 0.48 in both directions, so the disc stays inside one block.
            drawMesh(pose, buffers, time, 0.48F, 0.48F, true);
        } else {
            // A 0.65 by 1.0 scale makes the vortex 1.3 wide and span about y -0.8 to 1.2 relative
            // to the block, so the label at 1.47 sits above its top.
            drawVortex(pose, buffers, time, 0.65F, 1.0F);
        }
        pose.m_85849_();
        if (!lift) {
            // Billboarded destination label above the portal.
            pose.m_85836_();
            pose.m_85837_(0.5D, 1.47D, 0.5D);
            Minecraft client = Minecraft.m_91087_();
            pose.m_252781_(client.m_91290_().m_253208_());
            // Shrinks font units by 0.018, with x and y negated so the label reads upright once
            // turned toward the camera.
            pose.m_85841_(-0.018F, -0.018F, 0.018F);
            Component label = TransportRuntime.describe(plate).displayName();
            // Subtracting half the measured width centres the label on the portal axis. Colour,
            // background and light are fixed constants.
            client.f_91062_.m_272077_(label, -client.f_91062_.m_92852_(label) / 2.0F, 0.0F,
                    0xF5E9BB, false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL,
                    0x6011_1A2C, 15728880);
            pose.m_85849_();
        }
    }

    public static void drawVortex(PoseStack pose, MultiBufferSource buffers, float time,
                                  float width, float height) {
        drawMesh(pose, buffers, time, width, height, false);
    }

    /**
     * Applies the width and height scale inside its own push/pop pair, so the scale does not leak
     * into the caller's pose.
     */
    private static void drawMesh(PoseStack pose, MultiBufferSource buffers, float time,
                                 float width, float height, boolean lift) {
        pose.m_85836_();
        pose.m_85841_(width, height, 1.0F);
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_234338_(TEXTURE));
        PoseStack.Pose last = pose.m_85850_();
        // TransportVortexMesh.draw calls this lambda four times per quad. Each call is transformed
        // by the current pose matrix, given a fixed texture point, overlay, light and normal, and
        // ended as one vertex.
        TransportVortexMesh.draw((x, y, z, red, green, blue, alpha) -> consumer
                .m_252986_(last.m_252922_(), (float) x, (float) y, (float) z)
                .m_6122_(red, green, blue, alpha)
                .m_7421_(0.5F, 0.5F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(last.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_(), time, lift);
        pose.m_85849_();
    }

    @Override
    public int m_142163_() {
        return 64;
    }
}
