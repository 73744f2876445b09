/*
 * Draws the Moyuan heaven effect: ink ribbons, three pulsing dome shells at the tip, flat squares
 * along the tip's path, drifting ink billboards, then the same ribbons in silver and silver
 * sparks. Ribbon and dome geometry are computed once at class load from MoyuanHeaven's growth and
 * origin curves, and heaven picks from them by time. Every vertex passes through quad and v, which
 * pack seed, alpha, mode and phase into the vertex color. Geometry is built in a frame turned to
 * the cast's yaw and scaled by 1/16, except billboards, which are placed through
 * MoyuanHeaven.world.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanHeaven;
import com.teldavo.cultivation.entity.MoyuanCastEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Shader-driven ink and silver effects for the Moyuan heaven, built from precomputed meshes. */
public final class MoyuanInkFx {
    private static final double TAU = Math.PI * 2.0;

    private MoyuanInkFx() {
    }

    /**
     * Indexed as [generation][strand][point along][edge]: 62 generations, 3 strands, 65 points and
     * 2 edges.
     */
    private static final Vec3[][][][] RIBBONS = buildRibbons();
    /**
     * 21 rings of 73 points, stored row-major at index j * 73 + k.
     */
    private static final double[][] DOME = buildDome();

    private static Vec3[][][][] buildRibbons() {
        Vec3[][][][] result = new Vec3[62][3][65][2];
        for (int i = 0; i < 62; i++) {
            // Generation i is born at 1.65 + 0.14 i seconds. For example, i = 61 is born at 10.19.
            double birth = 1.65 + i * 0.14;
            double g = MoyuanHeaven.grow(birth);
            Vec3 center = MoyuanHeaven.origin(birth);
            for (int strand = 0; strand < 3; strand++) {
                for (int k = 0; k <= 64; k++) {
                    for (int edge = 0; edge < 2; edge++) {
                        // Edge 0 lies on the -1 side of the ribbon width, and edge 1 on the +1
                        // side.
                        result[i][strand][k][edge] = ribbon(center, birth, g,
                                strand, k / 64.0, edge == 0 ? -1.0 : 1.0);
                    }
                }
            }
        }
        return result;
    }

    private static double[][] buildDome() {
        double[][] result = new double[21 * 73][3];
        int cursor = 0;
        for (int j = 0; j <= 20; j++) {
            for (int k = 0; k <= 72; k++, cursor++) {
                double u = j / 20.0, a = k * TAU / 72.0;
                // Cap point at polar angle u * 1.44 radians. The third value is normalized so the
                // pole gives 0 and the rim (j = 20) gives 1.
                result[cursor] = new double[]{Math.cos(a) * Math.sin(u * 1.44),
                        Math.sin(a) * Math.sin(u * 1.44), (1.0 - Math.cos(u * 1.44)) / (1.0 - Math.cos(1.44))};
            }
        }
        return result;
    }

    /**
     * tick becomes seconds at 20 ticks per second. Nothing is drawn before 1.65 or from 11.5
     * onward.
     */
    public static void heaven(MoyuanCastEntity cast, float tick, PoseStack pose,
                              MultiBufferSource buffers) {
        double t = tick / 20.0;
        if (t < 1.65 || t >= 11.5) {
            return;
        }
        double grow = MoyuanHeaven.grow(t);
        double alive = MoyuanHeaven.fade(t);
        Vec3 giant = MoyuanHeaven.origin(t);
        Vec3 tip = MoyuanHeaven.tip(t);
        VertexConsumer ink = buffers.m_6299_(MoyuanFxShader.INK);
        pose.m_85836_();
        // Turn to the cast's yaw and work in 1/16 units.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - cast.m_146908_()));
        pose.m_85841_(1.0F / 16.0F, 1.0F / 16.0F, 1.0F / 16.0F);
        Matrix4f m = pose.m_85850_().m_252922_();

        // Newest generation already born. For example, t = 2.0 gives floor(0.35 / 0.14) = 2.
        int latest = (int) Math.floor((t - 1.65) / 0.14);
        // Only the six newest generations are considered, and slots before generation 0 are
        // skipped.
        for (int slot = 0; slot < 6; slot++) {
            if (latest - slot < 0) {
                continue;
            }
            int cult = Math.max(0, latest - slot);
            double birth = 1.65 + cult * 0.14;
            double age = t - birth;
            double g = MoyuanHeaven.grow(birth);
            // vanish rises over 0.14 s and falls to zero by 0.60 s after birth, scaled by growth
            // at birth. Births at or after 10.1 never draw.
            double vanish = birth < 10.1 && age >= 0.0 && age < 0.60
                    ? g * MoyuanHeaven.smooth(age / 0.14)
                    * (1.0 - MoyuanHeaven.smooth(age / 0.60))
                    : 0.0;
            if (vanish < 0.001) {
                continue;
            }
            MoyuanHeaven.origin(birth);
            for (int strand = 0; strand < 3; strand++) {
                for (int k = 0; k < 64; k++) {
                    double u0 = k / 64.0, u1 = (k + 1) / 64.0, seed = (slot * 3 + strand) * 1.731;
                    // The clamp keeps the index inside the 62 precomputed generations, since
                    // latest can reach 70 before t hits 11.5.
                    Vec3[][] p = RIBBONS[Math.min(61, cult)][strand];
                    Vec3 a = p[k][0], b = p[k][1], c = p[k + 1][1], d = p[k + 1][0];
                    // Point order a, d, c, b makes u run along the ribbon and v run from edge 0 to
                    // edge 1.
                    quad(ink, m, a, d, c, b, u0, 0.0, u1, 1.0, seed, 0.26 * vanish, 0, 1.0);
                }
            }
        }

        if (alive > 0.001) {
            for (int i = 0; i < 3; i++) {
                // Each shell's phase wraps 1.65 times per second, offset by 0.34 per shell.
                double phase = fract((t - 1.65) * 1.65 + i * 0.34);
                double squash = 1.0 + 0.09 * phase, g = grow * 2.0;
                // Sizes scale with twice the growth. At grow 1, shell 0 has rx 54 times squash, ry
                // 68 and z -16.
                double rx = (i == 0 ? 27 : i == 1 ? 31 : 35) * g * squash;
                double ry = (i == 1 ? 32 : 34) * g, z = (i == 0 ? -8 : i == 1 ? 30 : 68) * g;
                for (int j = 0; j < 20; j++) {
                    for (int k = 0; k < 72; k++) {
                        double v0 = j / 20.0, v1 = (j + 1) / 20.0;
                        double u0 = k / 72.0, u1 = (k + 1) / 72.0;
                        // u and v lie on the 72 x 20 grid, so shell's rounding hits exact DOME
                        // entries.
                        quad(ink, m,
                                shell(tip, rx, ry, z, u0, v0), shell(tip, rx, ry, z, u1, v0),
                                shell(tip, rx, ry, z, u1, v1), shell(tip, rx, ry, z, u0, v1),
                                u0, v0, u1, v1, i * 2.31, grow * alive * (i == 0 ? 1.0 : 0.82), 5, phase);
                    }
                }
            }
        }

        // Squares are spaced 144 units along the tip path. Only the first 23 (below 3420) draw,
        // and each shows only within 0.65 s of the time the tip reached its distance.
        for (int i = 0; i < 24; i++) {
            double distance = (i + 1) * 144.0;
            double birth = MoyuanHeaven.timeAtDistance(distance);
            double age = t - birth;
            if (distance >= 3420.0 || age < 0.0 || age >= 0.65) {
                continue;
            }
            // Fades in over 0.035 s and out over 0.65 s, peaking near 0.75.
            double opacity = MoyuanHeaven.smooth(age / 0.035) * (1.0 - MoyuanHeaven.smooth(age / 0.65)) * 0.75;
            double baseRadius = 22.0 + age * 48.0;
            // Half-size is twice baseRadius, so at age 0 the square spans ±44.
            double xy = (baseRadius * 1.0) * (0.5 * 4.0);
            Vec3 c = MoyuanHeaven.tip(birth);
            pose.m_85836_();
            pose.m_85837_(c.f_82479_, c.f_82480_, c.f_82481_);
            // Each square is rolled a further 0.31 radians per index.
            pose.m_252781_(Axis.f_252403_.m_252961_((float) (i * 0.31)));
            quad(ink, pose.m_85850_().m_252922_(), new Vec3(-xy, -xy, 0), new Vec3(xy, -xy, 0),
                    new Vec3(xy, xy, 0), new Vec3(-xy, xy, 0), 0, 0, 1, 1, i * 3.7,
                    opacity, 4, 1.0);
            pose.m_85849_();
        }
        pose.m_85849_();

        // The remaining billboard, silver ribbon and spark passes need the shell to be alive.
        if (alive < 0.001) {
            return;
        }
        for (int i = 0; i < 96; i++) {
            // s and u are fixed per-index values in 0..1, and u drifts at 0.075 per second and
            // wraps.
            double s = Math.sin(i * 39.73 + 1.0) * 0.5 + 0.5;
            double a = i * 2.39996 + t * 0.33;
            double u = fract(fract(Math.sin(i * 17.131) * 43758.5) + t * 0.075);
            double radiusX = ((21.0 + s * 20.0) * 2.0);
            double c = Math.cos(a), s0 = Math.sin(a);
            // Centers circle around (-26, 78). Depth runs from 145 to -135, doubled, relative to
            // the giant origin as u goes from 0 to 1.
            Vec3 center = new Vec3(-26.0 + c * radiusX, 78.0 + s0 * radiusX,
                    giant.f_82481_ + (145.0 - u * 280.0) * 2.0);
            // The pose was popped back to the caller's unscaled frame, so the size is divided by
            // 16 here.
            billboard(cast, pose, ink, center, ((32.0 + s * 22.0) * 2.0) / 16.0,
                    i * 0.731, 0.18 * grow * alive, 2);
        }

        // The frame is rebuilt because it was popped above. This loop repeats the ink ribbons with
        // SILVER, alpha 0.22 and mode 1.
        VertexConsumer silver = buffers.m_6299_(MoyuanFxShader.SILVER);
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - cast.m_146908_()));
        pose.m_85841_(1.0F / 16.0F, 1.0F / 16.0F, 1.0F / 16.0F);
        m = pose.m_85850_().m_252922_();
        for (int slot = 0; slot < 6; slot++) {
            if (latest - slot < 0) {
                continue;
            }
            int cult = Math.max(0, latest - slot);
            double birth = 1.65 + cult * 0.14;
            double age = t - birth;
            double g = MoyuanHeaven.grow(birth);
            double vanish = birth < 10.1 && age >= 0.0 && age < 0.60
                    ? g * MoyuanHeaven.smooth(age / 0.14)
                    * (1.0 - MoyuanHeaven.smooth(age / 0.60))
                    : 0.0;
            if (vanish < 0.001) {
                continue;
            }
            MoyuanHeaven.origin(birth);
            for (int strand = 0; strand < 3; strand++) {
                for (int k = 0; k < 64; k++) {
                    double u0 = k / 64.0, u1 = (k + 1) / 64.0, seed = (slot * 3 + strand) * 1.731;
                    Vec3[][] p = RIBBONS[Math.min(61, cult)][strand];
                    Vec3 a = p[k][0], b = p[k][1], c = p[k + 1][1], d = p[k + 1][0];
                    quad(silver, m, a, d, c, b, u0, 0.0, u1, 1.0, seed, 0.22 * vanish, 1, 1.0);
                }
            }
        }
        pose.m_85849_();

        // Half-sine pulse from t = 8.15 to 9.15 that peaks at 1 at 8.65. It lengthens the sparks'
        // travel by up to 180.
        double eruption = Math.max(0.0, Math.sin(Math.min(1.0, Math.max(0.0, t - 8.15))
                * Math.PI));
        for (int i = 0; i < 180; i++) {
            double a = i * 2.39996 + t * 0.7;
            double s = Math.sin(i * 5.13) * 0.5 + 0.5;
            double u = fract(i * 0.618 + t * 0.22);
            double radiusX = ((22.0 + s * 28.0) * 2.0);
            double c = Math.cos(a), s0 = Math.sin(a);
            Vec3 center = new Vec3(-26.0 + c * radiusX, 78.0 + s0 * radiusX,
                    giant.f_82481_ + (160.0 - u * (310.0 + eruption * 180.0)) * 2.0);
            // Alpha follows sqrt(sin(u * pi)), so a spark is invisible at the moment u wraps from
            // 1 back to 0.
            billboard(cast, pose, silver, center, ((1.2 + s * 1.8) * 2.0) / 16.0, i,
                    grow * alive * Math.pow(Math.sin(u * Math.PI), 0.5), 3);
        }
    }

    /**
     * The angle twists 1.12 turns along u and is offset by a third turn per strand and by birth.
     * The radius bulges mid-ribbon, the width is zero at both ends, and depth runs from 140 to
     * -135. All of these are scaled by grow and by 2.
     */
    private static Vec3 ribbon(Vec3 center, double birth, double grow, int strand,
                               double u, double side) {
        double a = strand * TAU / 3.0
                + u * TAU * 1.12
                - birth * 0.9;
        double r = (23.0 + Math.sin(u * Math.PI) * 6.0) * grow;
        double w = 4.5 * Math.pow(Math.sin(u * Math.PI), 0.6) * grow;
        return center.m_82520_(Math.cos(a) * (r + side * w) * 2.0,
                Math.sin(a) * (r + side * w) * 2.0, (140.0 - u * 275.0) * grow * 2.0);
    }

    /**
     * Rounds u and v to the nearest DOME grid point. rx scales the cap's width and ry its depth
     * past z.
     */
    private static Vec3 shell(Vec3 tip, double rx, double ry, double z, double u, double v) {
        double[] d = DOME[(int) Math.round(v * 20) * 73 + (int) Math.round(u * 72)];
        return tip.m_82520_(d[0] * rx, d[1] * rx, z + d[2] * ry);
    }

    /**
     * Places the native center in world terms using the cast's yaw, then applies the main camera's
     * rotation so the quad faces the viewer.
     */
    private static void billboard(MoyuanCastEntity cast, PoseStack pose, VertexConsumer out,
                                   Vec3 nativeCenter, double size, double seed, double opacity, int mode) {
        Vec3 c = MoyuanHeaven.world(nativeCenter, Vec3.f_82478_, cast.m_146908_());
        pose.m_85836_();
        pose.m_85837_(c.f_82479_, c.f_82480_, c.f_82481_);
        pose.m_252781_(Minecraft.m_91087_().f_91063_.m_109153_().m_253121_());
        double s = size * 0.5;
        quad(out, pose.m_85850_().m_252922_(), new Vec3(-s, -s, 0), new Vec3(s, -s, 0),
                new Vec3(s, s, 0), new Vec3(-s, s, 0), 0, 0, 1, 1, seed, opacity, mode, 1.0);
        pose.m_85849_();
    }

    /**
     * Fractional part in [0, 1), including for negative input. For example, fract(-0.25) = 0.75.
     */
    private static double fract(double value) {
        return value - Math.floor(value);
    }

    /**
     * Emits a, b, c and d with corner UVs (u0,v0), (u1,v0), (u1,v1) and (u0,v1). Callers order the
     * points to set the winding and the UV direction.
     */
    public static void quad(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                            double u0, double v0, double u1, double v1, double seed, double alpha,
                            int mode, double phase) {
        v(out, m, a, u0, v0, seed, alpha, mode, phase);
        v(out, m, b, u1, v0, seed, alpha, mode, phase);
        v(out, m, c, u1, v1, seed, alpha, mode, phase);
        v(out, m, d, u0, v1, seed, alpha, mode, phase);
    }

    /**
     * The color carries effect parameters: red is fract(seed / 64), green is alpha clamped to
     * 0..1, blue is mode / 255, and the alpha channel is phase.
     */
    private static void v(VertexConsumer out, Matrix4f m, Vec3 p, double u, double v,
                          double seed, double alpha, int mode, double phase) {
        out.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_7421_((float) u, (float) v)
                .m_85950_((float) fract(seed / 64.0), (float) Math.min(1.0, Math.max(0.0, alpha)),
                        mode / 255.0F, (float) phase).m_5752_();
    }
}
