/*
 * Loads claw-strike ribbon meshes once from a gzipped resource and draws the frame that matches a
 * claw action's elapsed ticks. Each ribbon's authored points are warped through the dragon mesh's
 * authoredPoint and shifted by clawVisualOffset, so the ribbons follow the current body pose. They
 * are then emitted as quads at full light.
 */
package com.teldavo.cultivation.client.dragonplayer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.dragonplayer.DragonMesh;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Decodes and renders the claw-strike ribbons. */
final class QinglongClaws {
    private static final ResourceLocation WHITE = new ResourceLocation("teldavo_cultivation",
            "textures/effect/dragon_water_white.png");
    /**
     * Indexed by side (0 for claw_strike, 1 for claw_strike_right), then by frame, then by ribbon;
     * filled when the class initializes.
     */
    private static final Ribbon[][][] sides = load();

    private QinglongClaws() {
    }

    /**
     * Stream layout per side: an unsigned short frame count. Per frame: an unsigned byte ribbon
     * count. Per ribbon: an int color, an unsigned short point count followed by three floats per
     * point, and an unsigned short quad count followed by four index bytes per quad.
     */
    private static Ribbon[][][] load() {
        Ribbon[][][] out = new Ribbon[2][][];
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(
                QinglongClaws.class.getResourceAsStream("/assets/teldavo_cultivation/dongfang_long_player/claw.bin.gz"))))) {
            for (int side = 0; side < 2; side++) {
                out[side] = new Ribbon[in.readUnsignedShort()][];
                for (int frame = 0; frame < out[side].length; frame++) {
                    Ribbon[] rows = new Ribbon[in.readUnsignedByte()];
                    out[side][frame] = rows;
                    for (int k = 0; k < rows.length; k++) {
                        int color = in.readInt();
                        float[][] points = new float[in.readUnsignedShort()][3];
                        for (float[] p : points) {
                            for (int i = 0; i < 3; i++) p[i] = in.readFloat();
                        }
                        byte[] indices = new byte[in.readUnsignedShort() * 4];
                        in.readFully(indices);
                        rows[k] = new Ribbon(color, points, indices);
                    }
                }
            }
        } catch (IOException ex) {
            // Any read failure, including a truncated stream, surfaces as an IllegalStateException
            // during class initialization.
            throw new IllegalStateException("Reading v63 dragon claw ribbons", ex);
        }
        return out;
    }

    static void render(String action, float ticks, DragonMesh mesh, PoseStack pose,
                       MultiBufferSource buffers, double x, double y, double z) {
        if (!action.equals("claw_strike") && !action.equals("claw_strike_right")) {
            return;
        }
        Ribbon[][] frames = sides[action.endsWith("right") ? 1 : 0];
        // Three frames per tick, so ticks 2.5 gives frame 7. Negative ticks and frames past the
        // side's last frame draw nothing.
        int frame = (int) (ticks * 3);
        if (frame < 0 || frame >= frames.length || frames[frame].length == 0) {
            return;
        }
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(WHITE));
        double[] lead = mesh.clawVisualOffset();
        for (Ribbon row : frames[frame]) {
            double[][] warped = new double[row.points.length][];
            for (int i = 0; i < warped.length; i++) warped[i] = mesh.authoredPoint(row.points[i]);
            // Indices are read unsigned, so one ribbon can address up to 256 points.
            for (byte index : row.indices) {
                double[] p = warped[Byte.toUnsignedInt(index)];
                int c = row.color;
                // The color's highest byte is passed first to m_6122_, then the next three bytes
                // in order. UV is fixed at .5, .5 and the normal at 0, 1, 0.
                out.m_252986_(pose.m_85850_().m_252922_(), (float) (p[0] + lead[0] - x), (float) (p[1] + lead[1] - y),
                                (float) (p[2] + lead[2] - z))
                        .m_6122_(c >>> 24, (c >>> 16) & 255, (c >>> 8) & 255, c & 255).m_7421_(.5F, .5F)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(0x00F000F0)
                        .m_252939_(pose.m_85850_().m_252943_(), 0, 1, 0).m_5752_();
            }
        }
    }

    private record Ribbon(int color, float[][] points, byte[] indices) {
    }
}
