/*
 * Holds short-lived lightning bolts for tribulation strikes and draws each one as a jagged, seeded
 * chain of camera-facing ribbons with glow layers and three side branches.
 * TribulationCloudClientEffects adds bolts from packets, expires them on tick, clears them on
 * level change, and calls render during its cloud pass.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.renderer.DharmaSkyMesh;
import com.teldavo.cultivation.cultivation.TribulationSkyProfile;
import com.teldavo.cultivation.network.TribulationCloudPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class TribulationLightningVisual {
    private record Bolt(Vec3 origin, Vec3 target, TribulationSkyProfile profile, int seed, long start) {}
    private static final List<Bolt> BOLTS = new ArrayList<>();

    static void clear() { BOLTS.clear(); }
    static boolean active() { return !BOLTS.isEmpty(); }
    static void tick(long now) { BOLTS.removeIf(bolt -> now - bolt.start >= 10L); }

    static void add(TribulationCloudPacket packet, long now) {
        // At 64 bolts the oldest is dropped first, since bolts are appended in arrival order.
        if (BOLTS.size() >= 64) BOLTS.remove(0);
        TribulationSkyProfile profile = new TribulationSkyProfile(packet.palette(), packet.scale());
        // The bolt ends 0.8 blocks above the strike point and starts at the profile's
        // lightningOrigin for it.
        BOLTS.add(new Bolt(profile.lightningOrigin(packet.strikeFeet()), packet.strikeFeet().m_82520_(0.0, 0.8, 0.0), profile, packet.seed(), now));
    }

    static void render(Matrix4f view, Vec3 camera, double now, MultiBufferSource.BufferSource buffers) {
        // All bolts share one GLOW consumer, which is flushed once after the loop.
        if (BOLTS.isEmpty()) return; VertexConsumer vc = buffers.m_6299_(DharmaSkyMesh.GLOW);
        for (Bolt bolt : BOLTS) {
            double age = now - bolt.start; if (age < 0.0 || age >= 10.0 || bolt.target.m_82557_(camera) > 512.0 * 512.0) continue;
            // Full strength for the first 6 ticks, then linear to zero: age 8 gives (10 − 8) / 4 =
            // 0.5.
            float fade = (float) Math.min(1.0, (10.0 - age) / 4.0);
            float pulse = (0.55F + 0.45F * Math.abs(Mth.m_14089_((float) age * 1.7F))) * fade;
            // The seed changes only every 3 ticks, so the bolt keeps one shape across frames and
            // jumps to a new one at ages 3, 6 and 9.
            Random random = new Random(bolt.seed + (long) (age / 3.0) * 31L);
            Vec3[] nodes = new Vec3[19];
            for (int i = 0; i < nodes.length; i++) {
                // Jitter is sin(πt) times the spread, so both ends stay fixed and the middle moves
                // most: at scale 1 the spread is 3.5 blocks, applied only along x and z.
                double t = i / 18.0; double spread = Math.sin(Math.PI * t) * (1.5 + 2.0F * bolt.profile.scale());
                nodes[i] = bolt.origin.m_165921_(bolt.target, t).m_82520_((random.nextDouble() - 0.5) * spread, 0.0, (random.nextDouble() - 0.5) * spread);
            }
            double width = 0.18 + bolt.profile.scale() * 0.20;
            // Each of the 18 segments gets three layers: a wide faint glow, a narrower brighter
            // glow, and a full-strength core.
            for (int i = 0; i < 18; i++) {
                ribbon(vc, view, camera, nodes[i], nodes[i + 1], width * 4.0, bolt.profile.glowRgb(), pulse * 0.13F);
                ribbon(vc, view, camera, nodes[i], nodes[i + 1], width * 1.8, bolt.profile.glowRgb(), pulse * 0.38F);
                ribbon(vc, view, camera, nodes[i], nodes[i + 1], width, bolt.profile.coreRgb(), pulse);
                // Branches leave nodes 4, 8 and 12, reaching 5 to 11 blocks down and up to 6
                // sideways, bent through a shifted midpoint.
                if (i == 4 || i == 8 || i == 12) {
                    Vec3 branch = nodes[i].m_82520_((random.nextDouble() - 0.5) * 12.0, -5.0 - random.nextDouble() * 6.0, (random.nextDouble() - 0.5) * 12.0);
                    Vec3 middle = nodes[i].m_165921_(branch, 0.5).m_82520_(random.nextDouble() * 2.0, 0.0, random.nextDouble() * 2.0);
                    ribbon(vc, view, camera, nodes[i], middle, width * 0.45, bolt.profile.glowRgb(), pulse * 0.7F);
                    ribbon(vc, view, camera, middle, branch, width * 0.20, bolt.profile.coreRgb(), pulse * 0.5F);
                }
            }
        }
        buffers.m_109912_(DharmaSkyMesh.GLOW);
    }

    private static void ribbon(VertexConsumer vc, Matrix4f matrix, Vec3 camera, Vec3 a, Vec3 b, double width, int rgb, float alpha) {
        // Side is perpendicular to both the segment and the line to the camera, so the quad faces
        // the viewer; a near-zero cross product falls back to the x axis, and width is the
        // half-width.
        Vec3 side = b.m_82546_(a).m_82537_(camera.m_82546_(a)); if (side.m_82556_() < 1.0E-8) side = new Vec3(1.0, 0.0, 0.0); else side = side.m_82541_(); side = side.m_82490_(width);
        vertex(vc, matrix, a.m_82549_(side).m_82546_(camera), rgb, alpha); vertex(vc, matrix, b.m_82549_(side).m_82546_(camera), rgb, alpha); vertex(vc, matrix, b.m_82546_(side).m_82546_(camera), rgb, alpha); vertex(vc, matrix, a.m_82546_(side).m_82546_(camera), rgb, alpha);
    }

    private static void vertex(VertexConsumer vc, Matrix4f matrix, Vec3 p, int rgb, float alpha) {
        // Rgb is unpacked from its three bytes into 0 to 1 floats, and positions arrive already
        // relative to the camera.
        vc.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_85950_((rgb >> 16 & 255) / 255.0F, (rgb >> 8 & 255) / 255.0F, (rgb & 255) / 255.0F, alpha).m_5752_();
    }
}
