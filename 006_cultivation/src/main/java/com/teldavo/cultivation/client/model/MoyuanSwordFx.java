/*
 * Draws the ink-coloured sword effects of a MoyuanCastEntity: a ground formation of rings, spokes
 * and trailing streaks, bursting shards for broken-guard events, and a sword rain with shot
 * trails, impact ripples, debris and layered ink vapor. Every shape is built from flat quads sent
 * through v, quad, line and cube into vertex consumers, with positions taken relative to the
 * entity's own position. Timing comes from the ticks argument, divided by 20 to give seconds, and
 * most fades pass through MoyuanHeaven.smooth.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanHeaven;
import com.teldavo.cultivation.entity.MoyuanCastEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MoyuanSwordFx {
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private MoyuanSwordFx() {}

    /**
     * Emits one vertex holding a position transformed by m and an RGBA colour; quad calls this
     * four times per face.
     */
    private static void v(VertexConsumer out, Matrix4f m, Vec3 p, float r, float g, float b, float a) {
        out.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Corners are emitted in the order a, b, c, d, so callers must pass them going around the
     * outline, not crosswise.
     */
    private static void quad(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            float r, float g, float blue, float alpha) {
        v(out, m, a, r, g, blue, alpha); v(out, m, b, r, g, blue, alpha);
        v(out, m, c, r, g, blue, alpha); v(out, m, d, r, g, blue, alpha);
    }

    /**
     * Draws a segment as a flat ribbon: n is the unit direction crossed with UP and scaled to
     * width, and the quad spans width on each side of the segment. Example: a to b along +X with
     * width 0.18 gives n = (0, 0, 0.18), so the ribbon is 0.36 wide along Z.
     */
    private static void line(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double width,
            float r, float g, float blue, float alpha) {
        Vec3 n = b.m_82546_(a).m_82541_().m_82537_(UP).m_82541_().m_82490_(width);
        // A vertical or zero-length segment makes the cross product vanish, so an X offset is used
        // to keep the ribbon visible.
        if (n.m_82556_() < 1.0e-8) n = new Vec3(width, 0.0, 0.0);
        quad(out, m, a.m_82549_(n), b.m_82549_(n), b.m_82546_(n), a.m_82546_(n), r, g, blue, alpha);
    }

    /**
     * Draws the ground ring, which grows in once the cast is under way, followed by the streaks
     * that trail each formation position.
     */
    public static void formation(MoyuanCastEntity e, float ticks, PoseStack pose, MultiBufferSource buffers) {
        double t = ticks / 20.0;
        // The smooth input runs from 0 at 24 ticks (1.20 s) to 1 at 37 ticks (1.85 s), and the
        // result is scaled by the entity's visibility.
        double grow = MoyuanHeaven.smooth((t - 1.20) / 0.65) * e.visibility(ticks - e.age());
        VertexConsumer out = buffers.m_6299_(RenderType.m_269166_());
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0f - e.m_146908_()));
        // Scaling by 0.0625 makes each unit one sixteenth of a block, after the turn by the
        // entity's yaw.
        pose.m_85841_(0.0625f, 0.0625f, 0.0625f);
        Matrix4f m = pose.m_85850_().m_252922_();
        if (!e.airborne() && grow > 0.0) {
            // Example: grow 0 gives 60 units (3.75 blocks) and grow 1 gives 320 units (20 blocks).
            double radius = (30.0 + 130.0 * grow) * 2.0;
            // Three concentric rings at 100%, 98.5% and 83% of the radius, each made of 96 chords.
            for (double factor : new double[]{1.0, 0.985, 0.830}) {
                for (int i = 0; i < 96; i++) {
                    double a = i * Math.PI * 2 / 96, b = (i + 1) * Math.PI * 2 / 96;
                    line(out, m, new Vec3(Math.cos(a) * radius * factor, 0.12, Math.sin(a) * radius * factor),
                            new Vec3(Math.cos(b) * radius * factor, 0.12, Math.sin(b) * radius * factor),
                            0.18f, 0.130f, 0.150f, 0.190f, (float) (0.30 * grow));
                }
            }
            // Sixteen spokes run from 0.88 of the radius out to the rim, at y 0.15, just above the
            // rings at 0.12.
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI * 2 / 16;
                line(out, m, new Vec3(Math.cos(a) * radius * 0.880, 0.15, Math.sin(a) * radius * 0.880),
                        new Vec3(Math.cos(a) * radius, 0.15, Math.sin(a) * radius), 0.25,
                        0.130f, 0.150f, 0.190f, (float) (0.30 * grow));
            }
        }
        pose.m_85849_();

        pose.m_85836_();
        // This matrix has no yaw turn or 1/16 scale, because formationPosition minus the entity
        // position is already in blocks.
        m = pose.m_85850_().m_252922_();
        // Indices 24 to 47 give 24 trails. Each trail has 16 segments stepping back 0.4 ticks
        // each, 6.4 ticks in all, and width and alpha taper linearly toward the tail.
        for (int i = 24; i < 48; i++) {
            for (int j = 0; j < 16; j++) {
                Vec3 a = e.formationPosition(i, ticks - j * 0.4f).m_82546_(e.m_20182_());
                Vec3 b = e.formationPosition(i, ticks - (j + 1) * 0.4f).m_82546_(e.m_20182_());
                line(out, m, a, b, 0.05 * (1.0 - j / 16.0), 0.235f, 0.267f, 0.333f,
                        (float) (0.240 * (1.0 - j / 16.0) * e.visibility(ticks - e.age())));
            }
        }
        pose.m_85849_();
    }

    /**
     * Each broken-guard event makes eight tumbling shards, drawn for only 0.65 s after its tick.
     */
    public static void guard(MoyuanCastEntity e, float ticks, PoseStack pose, MultiBufferSource buffers) {
        VertexConsumer out = buffers.m_6299_(RenderType.m_269166_());
        for (MoyuanCastEntity.BrokenGuard event : e.brokenGuard()) {
            double age = (ticks - event.tick()) / 20.0;
            if (age < 0.0 || age >= 0.65) continue;
            for (int j = 0; j < 8; j++) {
                // A step of 2.399963 rad, about the golden angle, spreads the eight shards around
                // the circle, and the event index turns each event's pattern.
                double a = j * 2.399963 + event.index();
                double k = 1.0 - MoyuanHeaven.smooth(age / 0.65);
                // Shards move outward at 19 units per second and start stacked from -10.5 (j = 0)
                // to +10.5 (j = 7). The upward speed of 8 + j is pulled back by 30·age², and the
                // whole offset is scaled to blocks by 1/16.
                Vec3 offset = new Vec3(Math.cos(a) * age * 19.0,
                        (j - 3.5) * 3.0 + age * (8 + j) - 30.0 * age * age,
                        Math.sin(a) * age * 19.0).m_82490_(1.0 / 16.0);
                Vec3 p = event.origin().m_82546_(e.m_20182_()).m_82549_(offset);
                pose.m_85836_();
                pose.m_85837_(p.f_82479_, p.f_82480_, p.f_82481_);
                pose.m_252781_(Axis.f_252529_.m_252961_((float) (age * (j + 3))));
                pose.m_252781_(Axis.f_252436_.m_252961_((float) (age * 7.0)));
                pose.m_252781_(Axis.f_252403_.m_252961_((float) a));
                // k falls to 0 at 0.65 s, shrinking each shard away, and j % 3 gives heights of
                // 2.5, 3.5 or 4.5.
                pose.m_85841_((float) (1.6 * k), (float) ((2.5 + j % 3) * k), (float) (1.2 * k));
                cube(out, pose.m_85850_().m_252922_(), Vec3.f_82478_, 1.0 / 32.0, 1.0f);
                pose.m_85849_();
            }
        }
    }

    /**
     * Draws every shot's trail and impact burst, then the ink layers, all faded out from 20.5 s
     * over 0.9 s; nothing is drawn once the fade reaches zero.
     */
    public static void rain(MoyuanCastEntity e, float ticks, PoseStack pose, MultiBufferSource buffers) {
        double t = ticks / 20.0;
        double fade = 1.0 - MoyuanHeaven.smooth((t - 20.50) / 0.9);
        if (fade <= 0.0) return;
        VertexConsumer out = buffers.m_6299_(RenderType.m_269166_());
        Matrix4f m = pose.m_85850_().m_252922_();
        for (int i = 0; i < e.shots().size(); i++) {
            MoyuanCastEntity.Shot s = e.shots().get(i);
            // A shot before its form tick draws nothing, neither trail nor impact.
            if (ticks < s.form()) continue;
            Vec3 tip = e.impact(i) != null ? e.impact(i) : e.shotPosition(i, ticks);
            if (e.impact(i) == null) {
                double age = (ticks - s.release()) / 20.0;
                // Hides the trail once distance along the path, speed·age + gravity·age²/2, passes
                // the range. Example: speed 40, gravity 0, range 30 hides it after 0.75 s.
                if (age >= 0.0 && s.speed() * age + s.gravity() * age * age / 2.0 > s.range()) continue;
                double formationAge = (ticks - s.form()) / 20.0;
                // Before release, every shot except the first swells on a half sine over 1.20 s,
                // peaking at 0.6 s. This sets a tail of up to 80 units and a width of up to 1.10.
                double forming = i > 0 && formationAge >= 0.0 && formationAge < 1.20
                        ? Math.sin(Math.PI * formationAge / 1.20) : 0.0;
                // After release the tail grows from 26 to 54 units over the first 0.25 s, while
                // the width stays at 0.70.
                double tail = age >= 0.0 ? 26.0 + Math.min(1.0, age * 4.0) * 28.0 : forming * 80.0;
                double width = age >= 0.0 ? 0.70 : forming * 1.10;
                // The head sits half a block behind the tip, and the end lies a further tail/16
                // blocks back along the direction.
                Vec3 relative = tip.m_82546_(e.m_20182_()).m_82546_(s.direction().m_82490_(0.50));
                Vec3 end = relative.m_82546_(s.direction().m_82490_(tail / 16.0));
                if (tail > 0.001) {
                    line(out, m, relative, end, width / 16.0, 0.090f, 0.075f, 0.120f,
                            (float) (0.420 * fade));
                }
            }
            // A negative impact tick means the shot has not hit anything, so there is no burst.
            if (e.impactTick(i) < 0.0f) continue;
            double age = (ticks - e.impactTick(i)) / 20.0;
            if (age < 0.0 || age >= 0.65) continue;
            Vec3 normal = e.impactNormal(i);
            // The burst origin is lifted 0.012 along the surface normal so its shapes sit just off
            // the hit surface.
            Vec3 origin = tip.m_82546_(e.m_20182_()).m_82549_(normal.m_82490_(0.012));
            pose.m_85836_();
            pose.m_85837_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            // Turns local +Y onto the normal, so the ripple and debris lie in the plane of the hit
            // surface.
            pose.m_252781_(new Quaternionf().rotationTo(new Vector3f(0, 1, 0),
                    new Vector3f((float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)));
            Matrix4f im = pose.m_85850_().m_252922_();
            if (age < 0.50) {
                // The ripple radius grows from 3/16 to 25/16 of a block over 0.5 s while its alpha
                // falls linearly to zero.
                double radius = (3.0 + 22.0 * MoyuanHeaven.smooth(age / 0.50)) / 16.0;
                for (int j = 0; j < 32; j++) {
                    double a = j * Math.PI * 2 / 32, b = (j + 1) * Math.PI * 2 / 32;
                    line(out, im, new Vec3(Math.cos(a) * radius, 0, Math.sin(a) * radius),
                            new Vec3(Math.cos(b) * radius, 0, Math.sin(b) * radius), 1.4 / 64.0,
                            0.090f, 0.075f, 0.120f, (float) (0.450 * (1.0 - age / 0.50) * fade));
                }
            }
            for (int j = 0; j < 5; j++) {
                // Angles depend on both the shot index and j, so neighbouring impacts scatter
                // differently. Debris size shrinks linearly to zero at 0.65 s, and the max with 0
                // keeps each cube from going below the surface.
                double a = i * 1.618 + j * 2.4, speed = 12 + j * 4;
                double size = (1.4 + j * 0.18) * (1.0 - age / 0.65) / 32.0;
                Vec3 c = new Vec3(Math.cos(a) * speed * age / 16.0,
                        Math.max(0.0, (26 + j * 5) * age - 45.0 * age * age) / 16.0,
                        Math.sin(a) * speed * age / 16.0);
                cube(out, im, c, size, (float) fade);
            }
            pose.m_85849_();
        }

        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0f - e.m_146908_()));
        pose.m_85841_(0.0625f, 0.0625f, 0.0625f);
        VertexConsumer ink = buffers.m_6299_(MoyuanFxShader.INK);
        // Vapor rises from 6.3 s, fades out over 1.8 s from 16.4 s, and peaks at 0.45.
        double vapor = MoyuanHeaven.smooth(t - 6.30) * (1.0 - MoyuanHeaven.smooth((t - 16.40) / 1.80)) * 0.45;
        if (vapor > 0.001) {
            pose.m_85836_();
            pose.m_252880_(0f, 356f, -280f);
            // Undoes the yaw turn and applies the rotation read from the Minecraft client
            // instance, so this sheet follows that rotation rather than the entity's facing.
            pose.m_252781_(Axis.f_252436_.m_252977_(e.m_146908_() - 180f));
            pose.m_252781_(Minecraft.m_91087_().f_91063_.m_109153_().m_253121_());
            MoyuanInkFx.quad(ink, pose.m_85850_().m_252922_(),
                    new Vec3(-610, -80, 0), new Vec3(610, -80, 0),
                    new Vec3(610, 80, 0), new Vec3(-610, 80, 0),
                    0, 0, 1, 1, 0, vapor, 6, 1);
            pose.m_85849_();
        }
        // Three horizontal sheets, 9 units apart, each start 0.42 s after the one before and last
        // 4.2 s. The last argument passes their progress from 0 to 1.
        for (int i = 0; i < 3; i++) {
            double age = t - 6.25 - i * 0.42;
            if (age < 0.0 || age > 4.20) continue;
            pose.m_85836_();
            pose.m_252880_(0f, 335f + i * 9f, -280f);
            MoyuanInkFx.quad(ink, pose.m_85850_().m_252922_(),
                    new Vec3(-610, 0, -610), new Vec3(610, 0, -610),
                    new Vec3(610, 0, 610), new Vec3(-610, 0, 610),
                    0, 0, 1, 1, i, fade, 7, age / 4.20);
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    /**
     * Bits 0, 1 and 2 of a corner index choose -s or +s on x, y and z; for example, 5 gives (+s,
     * -s, +s). Each face entry walks four corners around one face.
     */
    private static void cube(VertexConsumer out, Matrix4f m, Vec3 c, double s, float alpha) {
        Vec3[] p = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            p[i] = c.m_82520_((i & 1) == 0 ? -s : s, (i & 2) == 0 ? -s : s, (i & 4) == 0 ? -s : s);
        }
        for (int[] f : new int[][]{{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}}) {
            quad(out, m, p[f[0]], p[f[1]], p[f[2]], p[f[3]], 0.224f, 0.200f, 0.243f, alpha);
        }
    }
}
