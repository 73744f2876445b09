/*
 * Draws the descent effect of a Moyuan cast: a cloud high above the first shot's origin, the sword
 * at the first shot's current position, an ink funnel hanging from the sword, and up to fourteen
 * widening rings at recorded impacts. Every position is an offset from the cast entity's position.
 * Opacity is MoyuanDescent's time envelope times the cast's visibility. Buffers are flushed
 * between passes so that each pass draws before the next one starts. The funnel mesh FLOW is built
 * once, when the class loads.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.renderer.DharmaCloudPass;
import com.teldavo.cultivation.client.renderer.DharmaCloudShader;
import com.teldavo.cultivation.client.renderer.DharmaSkyMesh;
import com.teldavo.cultivation.client.renderer.DuanchenRenderer;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanDescent;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanDescentGeometry;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanHeaven;
import com.teldavo.cultivation.entity.MoyuanCastEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Descent VFX for a Moyuan cast: cloud, falling sword, ink flow and impact rings. */
public final class MoyuanDescentFx {
    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private MoyuanDescentFx() {
    }

    /**
     * view is used only for the cloud. The method draws nothing when the cast has no shots or the
     * envelope is at or below 0.001.
     */
    public static void render(MoyuanCastEntity cast, float renderTick, PoseStack pose, Matrix4f view,
                              MultiBufferSource.BufferSource buffers) {
        if (cast.shots().isEmpty()) {
            return;
        }
        float envelope = MoyuanDescent.opacity(renderTick);
        // Visibility is sampled at renderTick minus the entity age. The early return below tests
        // only the envelope, and of the later passes only the ink funnel checks the combined
        // opacity.
        float opacity = envelope * cast.visibility(renderTick - cast.age());
        if (envelope <= 0.001F) {
            return;
        }
        // Drop the first shot's origin, then raise the cloud well above it.
        Vec3 north = cast.shots().get(0).origin()
                .m_82520_(0.0, -64.0, 0.0);
        // Cloud anchor relative to the cast. Its height is reused later as the reference for
        // reentry heat.
        Vec3 sourceOffset = north.m_82546_(cast.m_20182_());
        pose.m_85836_();
        // The 360 lift is applied to the lowered origin, so the cloud sits 296 units above the
        // shot origin before the 3x scale applies.
        pose.m_85837_(sourceOffset.f_82479_, sourceOffset.f_82480_ + 360.0, sourceOffset.f_82481_);
        pose.m_85841_(3.0F, 3.0F, 3.0F);
        // Flushes earlier batched geometry so the cloud draws under its own state.
        buffers.m_109911_();
        // Prefer the dedicated cloud pass; otherwise draw with the cloud shader directly.
        if (!DharmaCloudPass.render(view, pose.m_85850_().m_252922_(),
                renderTick / 20.0F, 3.0F,
                5, opacity, buffers)) {
            ShaderInstance cloud = DharmaCloudShader.get();
            if (cloud != null) {
                try {
                    // DharmaInvView takes the inverse of the view's 3x3 part. Phase advances by
                    // one unit every 20 ticks.
                    cloud.m_173356_("DharmaInvView").m_200759_(new Matrix3f(view).invert());
                    cloud.m_173356_("Phase").m_5985_(renderTick / 20.0F);
                    cloud.m_173356_("CloudScale").m_5985_(3.0F);
                    cloud.m_173356_("CloudKind").m_5985_(5.0F);
                    cloud.m_173356_("CloudFeather").m_5985_(1.0F);
                    // SolidPass 1 selects the opaque layer for the first draw.
                    cloud.m_173356_("SolidPass").m_5985_(1.0F);
                    DharmaSkyMesh.cloud(buffers.m_6299_(DharmaSkyMesh.CLOUD),
                            pose.m_85850_().m_252922_(), Vec3.f_82478_, opacity, 0);
                    // Flushing here makes the solid mesh draw while SolidPass is still 1, before
                    // it is switched to 0 for the mist.
                    buffers.m_109911_();
                    // Mist is drawn once, after the solid cloud.
                    cloud.m_173356_("SolidPass").m_5985_(0.0F);
                    DharmaSkyMesh.cloud(buffers.m_6299_(DharmaSkyMesh.CLOUD_MIST),
                            pose.m_85850_().m_252922_(), Vec3.f_82478_, opacity, 0);
                    buffers.m_109911_();
                } finally {
                    // CloudKind and CloudFeather go back to 0 even if a draw throws, so later
                    // users of the shared cloud shader start from those values.
                    cloud.m_173356_("CloudKind").m_5985_(0.0F);
                    cloud.m_173356_("CloudFeather").m_5985_(0.0F);
                }
            }
        }
        pose.m_85849_();
        // The sword, ink and rings appear only from tick 20 onward. Before that only the cloud is
        // drawn.
        if (renderTick < 20.0F) {
            return;
        }

        // Falling sword at the first shot's current position.
        Vec3 tipOffset = cast.shotPosition(0, renderTick).m_82546_(cast.m_20182_());
        // Heat is driven by the tip's height relative to the cloud anchor. For example, a tip 200
        // units below the anchor passes -200.
        float reentry = MoyuanDescent.reentryHeat(
                tipOffset.f_82480_ - sourceOffset.f_82480_);
        pose.m_85836_();
        pose.m_85837_(tipOffset.f_82479_, tipOffset.f_82480_, tipOffset.f_82481_);
        pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));
        pose.m_85841_(192.0F, 192.0F, 192.0F);
        // This shift comes after the 192 scale, so it moves the model by 2.0315625 * 192 = 390.06
        // units in the flipped frame.
        pose.m_85837_(0.0, -2.0315625, 0.0);
        MoyuanMesh.sword(pose, buffers.m_6299_(RenderType.m_110473_(DuanchenRenderer.TEXTURE)),
                15728880, OverlayTexture.f_118083_, opacity);
        buffers.m_109911_();
        MoyuanMesh.descentHeat(pose, buffers.m_6299_(MoyuanFxShader.TIP_HEAT),
                opacity, reentry);
        pose.m_85849_();
        // Flush the sword before the ink pass.
        buffers.m_109911_();

        VertexConsumer ink = buffers.m_6299_(MoyuanFxShader.INK);
        // m is the cast-relative frame left after the sword frame was popped.
        Matrix4f m = pose.m_85850_().m_252922_();
        buffers.m_109911_();
        ink = buffers.m_6299_(MoyuanFxShader.INK);
        // Funnel vertices are local to the sword tip, so the funnel moves with the sword.
        Matrix4f flowMatrix = new Matrix4f(m).translate(
                (float) tipOffset.f_82479_, (float) tipOffset.f_82480_, (float) tipOffset.f_82481_);
        if (opacity > 0.001F) {
            // Ink flow trailing from the sword tip.
            for (int i = 0; i < 64; i++) {
                for (int j = 0; j < 48; j++) {
                    double u0 = i / 64.0, u1 = (i + 1) / 64.0, v0 = j / 48.0, v1 = (j + 1) / 48.0;
                    // The cell passes v0, u0, v1, u1 into quad's u and v slots, so texture u runs
                    // around the funnel and v runs along it. It uses seed 7, mode 11, and reentry
                    // as phase.
                    MoyuanInkFx.quad(ink, flowMatrix,
                            FLOW[i][j], FLOW[i][j + 1], FLOW[i + 1][j + 1], FLOW[i + 1][j], v0, u0, v1, u1,
                            7.0, opacity, 11, reentry);
                }
            }
        }

        // Impacts are read at indices -1 through -14, and absent ones are skipped.
        for (int i = 0; i < 14; ++i) {
            int index = -1 - i;
            if (cast.impact(index) == null) {
                continue;
            }
            // drop is the impact height minus the sword's current height.
            double drop = cast.impact(index).f_82480_ - cast.shotPosition(0, renderTick).f_82480_;
            // cloudAge is divided by 240 to give the ring's life. An ending cast also passes its
            // end age, while other casts pass 0. Only values strictly between 0 and 1 are drawn.
            double age = MoyuanDescent.cloudAge(renderTick - cast.impactTick(index), drop,
                    cast.ending() ? cast.endAge(renderTick - cast.age()) : 0.0) / 240.0;
            if (age <= 0.0 || age >= 1.0) {
                continue;
            }
            // Ease-out growth. At age 0.5, progress is 0.75, radius is 24 + 127.5 = 151.5, and
            // thickness is 33.
            double progress = 1.0 - Math.pow(1.0 - age, 2.0);
            double radius = 24.0 + progress * 170.0;
            double thickness = 18.0 + age * 30.0;
            double lift = 0.0;
            // Alpha reaches full over the first 1/12 of life and fades from age 0.35 through
            // smooth. It is scaled by the envelope and 0.65. The loop index i is the seed, and age
            // is the phase.
            Vec3 c = cast.impact(index).m_82546_(cast.m_20182_());
            // Half-size of the square quad. At age 0.5 it is 151.5 + 16.5 = 168.
            double outer = radius + thickness * 0.5;
            // Rings are flat in their own XZ plane at the impact height.
            MoyuanInkFx.quad(ink, m,
                    c.m_82520_(-outer, lift, -outer), c.m_82520_(outer, lift, -outer),
                    c.m_82520_(outer, lift, outer), c.m_82520_(-outer, lift, outer),
                    0, 0, 1, 1, i, envelope * Math.min(1.0, age * 12.0)
                            * (1.0 - MoyuanHeaven.smooth((age - 0.35) / 0.65)) * 0.65, 13, age);
        }
    }

    /**
     * Funnel length is 0.52 of one bound of MoyuanDescentGeometry.bounds().
     */
    private static final double LENGTH = MoyuanDescentGeometry.bounds().f_82292_ * 0.52;
    /**
     * Static fields initialize top to bottom, so LENGTH is set before flowMesh reads it.
     */
    private static final Vec3[][] FLOW = flowMesh();

    /**
     * Builds a 65 x 49 vertex grid (64 x 48 cells) for an elliptical funnel. Rows run along its
     * length and columns run around it, and the last column repeats angle 0 to close the seam.
     */
    private static Vec3[][] flowMesh() {
        Vec3[][] result = new Vec3[65][49];
        for (int row = 0; row <= 64; row++) {
            for (int column = 0; column <= 48; column++) {
                double v = row / 64.0;
                double angle = column * Math.PI * 2.0 / 48.0;
                // head grows as the square root of v / 0.035 and reaches 1 at 3.5% of the length.
                // Row 0 collapses to a single point at the tip.
                double head = Math.sqrt(Math.min(1.0, v / 0.035));
                // At v = 1 the semi-axes are 105 and 80.
                double ax = (5.0 + 100.0 * v) * head;
                double ay = (4.0 + 76.0 * v) * head;
                // Height starts at -8 and reaches -8 + LENGTH on the last row.
                result[row][column] = new Vec3(Math.cos(angle) * ax,
                        -8.0 + v * LENGTH, Math.sin(angle) * ay);
            }
        }
        return result;
    }
}
