/*
 * Draws an inscribed talisman item as a flat sheet of paper with image layers stacked on both
 * faces. The paper comes either from a paper model held inside InscribedTalismanBakedModel or from
 * a hand-built quad using PAPER_TEXTURE. Each layer that TalismanVisualAssets lists for the stack
 * is then emitted as a two-sided quad, placed slightly further from the paper plane than the one
 * before. renderLayer maps a rectangle on a 64-pixel grid to model space and takes its UVs either
 * from the shared attachment atlas or from the layer's own texture. A static entry point reuses
 * the same layering for callers that have a layer list but no stack.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.model.InscribedTalismanBakedModel;
import com.teldavo.cultivation.client.talisman.TalismanVisualAssets;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class InscribedTalismanItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Depth of the paper plane; front layers sit at PAPER_Z plus an offset and back layers at
     * PAPER_Z minus it.
     */
    private static final float PAPER_Z = 0.5F;
    /**
     * Depth step between layers: layer index i sits at plus or minus LAYER_GAP*(i+1). Index 0
     * lands at 0.5002/0.4998 and index 2 at 0.5006/0.4994, so no layer shares a depth with the
     * paper or with its neighbours.
     */
    private static final float LAYER_GAP = 0.0002F;
    /**
     * Covers the whole 64 by 64 grid, which renderLayer turns into the full 0..1 quad.
     */
    private static final TalismanVisualAssets.PixelRect FULL_PAPER =
            new TalismanVisualAssets.PixelRect(0, 0, 64, 64);

    /**
     * Kept for the model lookup in renderPaper and for the item renderer used by renderFlatModel.
     */
    private final Minecraft minecraft;

    /**
     * Builds from the client instance returned by Minecraft.m_91087_(); the private constructor
     * passes two of its members to the superclass.
     */
    public InscribedTalismanItemRenderer() {
        this(Minecraft.m_91087_());
    }

    private InscribedTalismanItemRenderer(Minecraft minecraft) {
        super(minecraft.m_167982_(), minecraft.m_167973_());
        this.minecraft = minecraft;
    }

    @Override
    public void m_108829_(@NotNull ItemStack stack, @NotNull ItemDisplayContext displayContext, @NotNull PoseStack pose,
                          @NotNull MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Paper goes first so the layer quads that follow stack on top of it.
        renderPaper(stack, pose, buffers, packedLight, packedOverlay);

        List<TalismanVisualAssets.Layer> layers = TalismanVisualAssets.layersFor(stack);
        for (int index = 0; index < layers.size(); index++) {
            TalismanVisualAssets.Layer layer = layers.get(index);
            // The offset grows with the index, so later layers sit further out on both faces.
            float offset = LAYER_GAP * (index + 1);
            renderLayer(pose, buffers, layer.texture(), layer.rect(), PAPER_Z + offset, PAPER_Z - offset,
                    packedLight, packedOverlay);
        }
    }

    /**
     * Draws the same stack as the item path for callers that have only a layer list. Here the
     * paper is always the flat PAPER_TEXTURE quad rather than a model, and the overlay is fixed to
     * OverlayTexture.f_118083_ because none is passed in.
     */
    public static void renderAttachmentLayers(
            List<TalismanVisualAssets.Layer> layers,
            PoseStack pose,
            MultiBufferSource buffers,
            int packedLight) {
        int overlay = OverlayTexture.f_118083_;
        renderLayer(pose, buffers, TalismanVisualAssets.PAPER_TEXTURE, FULL_PAPER,
                PAPER_Z, PAPER_Z, packedLight, overlay);
        // A null list is treated as empty, so only the paper is drawn.
        List<TalismanVisualAssets.Layer> safeLayers = layers == null ? List.of() : layers;
        for (int index = 0; index < safeLayers.size(); index++) {
            TalismanVisualAssets.Layer layer = safeLayers.get(index);
            float offset = LAYER_GAP * (index + 1);
            renderLayer(pose, buffers, layer.texture(), layer.rect(), PAPER_Z + offset, PAPER_Z - offset,
                    packedLight, overlay);
        }
    }

    private void renderPaper(ItemStack stack, PoseStack pose, MultiBufferSource buffers,
                             int packedLight, int packedOverlay) {
        // Resolves the model the item renderer would use for this stack.
        BakedModel current = minecraft.m_91291_().m_115103_().m_109406_(stack);
        // Only a wrapped model whose paperModel answers false to m_7521_() is drawn through the
        // item renderer; any other model falls back to the flat quad below.
        if (current instanceof InscribedTalismanBakedModel wrapped && !wrapped.paperModel().m_7521_()) {
            renderFlatModel(wrapped.paperModel(), stack, pose, buffers, packedLight, packedOverlay);
            // Returning here keeps the flat paper from being drawn over the model.
            return;
        }
        renderLayer(pose, buffers, TalismanVisualAssets.PAPER_TEXTURE, FULL_PAPER, PAPER_Z, PAPER_Z,
                packedLight, packedOverlay);
    }

    private void renderFlatModel(BakedModel model, ItemStack stack, PoseStack pose,
                                 MultiBufferSource buffers, int packedLight, int packedOverlay) {
        ItemRenderer itemRenderer = minecraft.m_91291_();
        // Renders each pass once per render type it reports, fetching a fresh consumer each time
        // and passing along the stack's m_41790_() result.
        for (BakedModel pass : model.getRenderPasses(stack, true)) {
            for (net.minecraft.client.renderer.RenderType renderType : pass.getRenderTypes(stack, true)) {
                VertexConsumer consumer = ItemRenderer.m_115222_(buffers, renderType, true, stack.m_41790_());
                itemRenderer.m_115189_(pass, stack, packedLight, packedOverlay, pose, consumer);
            }
        }
    }

    private static void renderLayer(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture,
                                    TalismanVisualAssets.PixelRect rect, float frontZ, float backZ,
                                    int packedLight, int packedOverlay) {
        // A non-null AtlasRect means the texture is packed into the shared attachment atlas, so
        // the atlas texture is bound instead and the UVs are narrowed to that region.
        TalismanVisualAssets.AtlasRect atlasRect = TalismanVisualAssets.attachmentAtlasRect(texture);
        ResourceLocation renderTexture = atlasRect == null ? texture : TalismanVisualAssets.ATTACHMENT_ATLAS_TEXTURE;
        VertexConsumer consumer = buffers.m_6299_(net.minecraft.client.renderer.RenderType.m_110452_(renderTexture));
        // Converts pixel rect to 0..1 model units, with y flipped so that grid row 0 is the top:
        // rect (16, 8, 32, 16) gives left 0.25, right 0.75, top 0.875, bottom 0.625.
        float left = rect.x() / 64.0F;
        float right = (rect.x() + rect.width()) / 64.0F;
        float top = 1.0F - rect.y() / 64.0F;
        float bottom = 1.0F - (rect.y() + rect.height()) / 64.0F;
        PoseStack.Pose current = pose.m_85850_();
        // Atlas coordinates are divided by 256, so a region at x 64 with width 32 gives U from
        // 0.25 to 0.375. Without an atlas rect the whole texture (0..1) is used, and either way
        // the image is stretched over the layer's rect.
        float minU = atlasRect == null ? 0.0F : atlasRect.x() / 256.0F;
        float maxU = atlasRect == null ? 1.0F : (atlasRect.x() + atlasRect.width())
                / 256.0F;
        float minV = atlasRect == null ? 0.0F : atlasRect.y() / 256.0F;
        float maxV = atlasRect == null ? 1.0F : (atlasRect.y() + atlasRect.height())
                / 256.0F;
        // Both faces get the same rectangle and UVs but their own depth, so one call yields a
        // two-sided layer.
        emitFront(consumer, current.m_252922_(), current.m_252943_(), left, right, bottom, top,
                frontZ, minU, maxU, minV, maxV, packedLight, packedOverlay);
        emitBack(consumer, current.m_252922_(), current.m_252943_(), left, right, bottom, top,
                backZ, minU, maxU, minV, maxV, packedLight, packedOverlay);
    }

    /**
     * Front face: counter-clockwise from the bottom-left as seen from +z, with normal +z and U
     * running left to right.
     */
    private static void emitFront(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                  float left, float right, float bottom, float top, float z,
                                  float minU, float maxU, float minV, float maxV,
                                  int light, int overlay) {
        vertex(consumer, matrix, normal, left, bottom, z, minU, maxV, light, overlay, 1.0F);
        vertex(consumer, matrix, normal, right, bottom, z, maxU, maxV, light, overlay, 1.0F);
        vertex(consumer, matrix, normal, right, top, z, maxU, minV, light, overlay, 1.0F);
        vertex(consumer, matrix, normal, left, top, z, minU, minV, light, overlay, 1.0F);
    }

    /**
     * Back face: the x order is mirrored so the winding faces -z, and U is flipped against x so
     * that, seen from behind, the image reads the same way round as on the front.
     */
    private static void emitBack(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                 float left, float right, float bottom, float top, float z,
                                 float minU, float maxU, float minV, float maxV,
                                 int light, int overlay) {
        vertex(consumer, matrix, normal, right, bottom, z, minU, maxV, light, overlay, -1.0F);
        vertex(consumer, matrix, normal, left, bottom, z, maxU, maxV, light, overlay, -1.0F);
        vertex(consumer, matrix, normal, left, top, z, maxU, minV, light, overlay, -1.0F);
        vertex(consumer, matrix, normal, right, top, z, minU, minV, light, overlay, -1.0F);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                               float x, float y, float z, float u, float v,
                               int light, int overlay, float normalZ) {
        // Colour is fixed at opaque white so texture colours pass through unchanged; the normal
        // has only a z part and goes through the pose's normal matrix.
        consumer.m_252986_(matrix, x, y, z).m_6122_(255, 255, 255, 255)
                .m_7421_(u, v).m_86008_(overlay).m_85969_(light)
                .m_252939_(normal, 0.0F, 0.0F, normalZ).m_5752_();
    }
}
