/*
 * Draws an animated warm sheen over immortal bone blocks by re-emitting the block's own baked
 * quads with a moving per-vertex alpha. The render callback draws only when the block entity sits
 * on the immortal bone block. It turns level time plus the partial tick into a time value and
 * hands off to the static draw method. draw can also be called directly with any state and time.
 * It walks every quad of the model, lifts each vertex slightly along its face normal and tints it
 * with a fixed warm colour whose alpha follows a travelling sine band.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.block.BoneRemainsBlockEntity;
import com.teldavo.cultivation.registry.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class ImmortalBoneRenderer implements BlockEntityRenderer<BoneRemainsBlockEntity> {

    public ImmortalBoneRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(BoneRemainsBlockEntity bones, float partial, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        // Block entities of this type on any other block draw nothing here.
        if (!bones.m_58900_().m_60713_(ModBlocks.IMMORTAL_BONE_BLOCK.get())) return;
        // Game time is reduced modulo 24000 before the partial tick is added, so the float keeps
        // fractional precision; with no level, time is just the partial tick. Example: game time
        // 48,150 with partial 0.5 gives t = 150.5.
        float t = (bones.m_58904_() == null ? 0L : bones.m_58904_().m_46467_() % 24_000L) + partial;
        draw(bones.m_58900_(), t, pose, buffers);
    }

    public static void draw(BlockState state, float t, PoseStack pose, MultiBufferSource buffers) {
        BakedModel model = Minecraft.m_91087_().m_91289_().m_110910_(state);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(InventoryMenu.f_39692_));
        RandomSource random = RandomSource.m_216335_(42L);
        // Indices 0 to 5 pick a Direction for the face-culled quad lists, and index 6 passes null
        // for the unculled list, so the seven passes cover every quad of the model.
        for (int face = 0; face < 7; face++) {
            // Reseeding before each query gives every face the same random sequence, so a model
            // with random parts returns the same quads each frame.
            random.m_188584_(42L);
            for (BakedQuad quad : model.m_213637_(state, face == 6 ? null : Direction.values()[face], random)) {
                int[] data = quad.m_111303_();
                Vec3i normal = quad.m_111306_().m_122436_();
                for (int vertex = 0; vertex < 4; vertex++) {
                    // Each vertex takes a quarter of the packed int array; the reads below take
                    // position from offsets 0 to 2 and texture coordinates from offsets 4 and 5 of
                    // each vertex.
                    int o = vertex * (data.length / 4);
                    float x = Float.intBitsToFloat(data[o]);
                    float y = Float.intBitsToFloat(data[o + 1]);
                    float z = Float.intBitsToFloat(data[o + 2]);
                    // The sine of a diagonal coordinate minus time is mapped to 0..1 and raised to
                    // the fifth power, which makes narrow bright bands. A sine of 1 gives flow 1
                    // and alpha 0.75; a sine of 0 gives flow about 0.031 and alpha about 0.12.
                    float flow = (float) Math.pow(0.5 + 0.5 * Math.sin(
                            (y + z * 0.7 + x * 0.25) * 15.0 - t * 0.09), 5);
                    // Each vertex is pushed 0.002 out along the quad normal so the overlay sits
                    // just above the block faces. It uses a fixed light value rather than world
                    // light.
                    out.m_252986_(pose.m_85850_().m_252922_(),
                            x + normal.m_123341_() * 0.002F, y + normal.m_123342_() * 0.002F,
                            z + normal.m_123343_() * 0.002F)
                            .m_85950_(1.0F, 0.91F, 0.62F, 0.10F + 0.65F * flow)
                            .m_7421_(Float.intBitsToFloat(data[o + 4]), Float.intBitsToFloat(data[o + 5]))
                            .m_86008_(OverlayTexture.f_118083_).m_85969_(15_728_880)
                            .m_252939_(pose.m_85850_().m_252943_(), normal.m_123341_(),
                                    normal.m_123342_(), normal.m_123343_()).m_5752_();
                }
            }
        }
    }
}
