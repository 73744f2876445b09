/*
 * Draws the mist that links two seated companions as two passes of camera-facing puffs moving on
 * looping paths around their midpoint, using a shader supplied at shader registration. Twelve
 * lanes each carry a chain of puffs. Lanes 0 to 5 sweep past both partners along the line between
 * them, with even and odd lanes moving in opposite directions, while lanes 6 to 11 orbit both. The
 * first pass (Mode 1) draws 96 larger, fainter trail puffs and the second (Mode 2) 288 small
 * tapering body puffs, each pass sorted back to front.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CompanionMist {
    /**
     * Set by the registration callback; while it is null, render draws nothing.
     */
    private static ShaderInstance shader;

    private CompanionMist() {}

    @SubscribeEvent
    public static void register(RegisterShadersEvent e) throws IOException {
        OptionalShaders.register(e, new ResourceLocation("teldavo_cultivation", "companion_mist"),
            DefaultVertexFormat.POSITION_TEX_COLOR, s -> shader = s);
    }

    public static void render(PoseStack ps, Vec3 a, Vec3 b, Vec3 camera, Quaternionf view,
                              long ticks, float partial, int progress) {
        if (shader == null) return;
        Vec3 mid = a.add(b).scale(.5D);
        // Skips pairs whose midpoint is more than 64 blocks from the camera.
        if (mid.distanceToSqr(camera) > 64D * 64D) return;
        // Phase runs from 0 to 2π once every 6000 ticks, with the partial tick added for smooth
        // motion.
        float phase = (float) (((ticks % 6000L) + partial) / 6000F * Math.PI * 2D);
        // The mist fades in as progress goes from 0 to 24, then stays at full strength.
        float intensity = Math.min(1F, progress / 24F);
        RenderSystem.setShader(() -> shader);
        shader.getUniform("Phase").set(phase);
        // axis is the horizontal unit direction from a to b, side is that direction turned 90° in
        // the horizontal plane, and span is half the 3D distance.
        Vec3 axis = b.subtract(a).multiply(1D, 0D, 1D).normalize();
        Vec3 side = new Vec3(-axis.z, 0D, axis.x);
        double span = a.distanceTo(b) * .5D;
        BufferBuilder buffer = Tesselator.getInstance().getBuilder();
        List<Puff> particles = new ArrayList<>(96);
        for (int lane = 0; lane < 12; lane++) {
            for (int tail = 0; tail < 8; tail++) {
                int speed = 37 + lane * 3;
                // Lane l makes 37+3l loops per phase cycle, and each tail puff lags .033 of a loop
                // behind the one before. At phase 0, lane 0, tail 7 gives raw -0.231, which fract
                // maps to 0.769.
                double raw = phase * speed / (Math.PI * 2D) + lane * .173D - tail * .033D;
                double age = fract(raw);
                // Tail 0 keeps the full envelope and tail 7 keeps 2/9 of it; the head puff is also
                // about three times as opaque (.240 against .075).
                double pulse = envelope(age) * (1D - tail / 9D);
                particles.add(new Puff(path(mid, axis, side, span, age, phase, lane),
                    .22F + .035F * (float) Math.sin(age * 8D + lane), (tail == 0 ? .240F : .075F) * (float) pulse * intensity,
                    lane % 2 == 0 ? 0xB9EBF3 : 0xD6EED3, (float) (age * 3D + phase * 7F)));
            }
        }
        // back-to-front so translucent puffs blend correctly
        particles.sort(Comparator.comparingDouble((Puff p) -> p.p.distanceToSqr(camera)).reversed());
        shader.getUniform("Mode").set(1F);
        buffer.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (Puff p : particles) {
            ps.pushPose();
            // Each puff is positioned relative to the camera and turned by the view rotation to
            // face it, then spun about its own Z.
            ps.translate(p.p.x - camera.x, p.p.y - camera.y, p.p.z - camera.z);
            ps.mulPose(view);
            ps.mulPose(new Quaternionf().rotationZ(p.spin));
            quad(buffer, ps.last().pose(), p.size, false, p.tint, p.alpha);
            ps.popPose();
        }
        BufferUploader.drawWithShader(buffer.end());
        List<Puff> bodies = new ArrayList<>(12 * 24);
        for (int lane = 0; lane < 12; lane++) {
            for (int tail = 0; tail < 24; tail++) {
                int speed = 37 + lane * 3;
                double raw = phase * speed / (Math.PI * 2D) + lane * .173D - tail * .014D;
                double age = fract(raw);
                // open falls from 1 at the head toward 1/24. Tail 0 gives diameter .195; tail 18
                // gives open .25, diameter .1375 and alpha .34 times envelope times .125.
                double open = 1D - tail / 24D;
                float diameter = (float) (.08D + .115D * Math.sqrt(open));
                float alpha = (float) (.34D * envelope(age) * Math.pow(open, 1.5D)) * intensity;
                bodies.add(new Puff(path(mid, axis, side, span, age, phase, lane),
                    diameter, alpha, lane % 2 == 0 ? 0xAFE8F1 : 0xDDEBC8, (float) (age * 3D + phase * 7F)));
            }
        }
        bodies.sort(Comparator.comparingDouble((Puff p) -> p.p.distanceToSqr(camera)).reversed());
        // The Mode uniform differs per pass: 1 for the trails above, 2 for these bodies.
        shader.getUniform("Mode").set(2F);
        buffer.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (Puff p : bodies) {
            ps.pushPose();
            ps.translate(p.p.x - camera.x, p.p.y - camera.y, p.p.z - camera.z);
            ps.mulPose(view);
            ps.mulPose(new Quaternionf().rotationZ(p.spin));
            quad(buffer, ps.last().pose(), p.size, false, p.tint, p.alpha);
            ps.popPose();
        }
        BufferUploader.drawWithShader(buffer.end());
    }

    private record Puff(Vec3 p, float size, float alpha, int tint, float spin) {}

    private static double fract(double x) {
        // Uses floor, so negative inputs wrap into [0,1): -0.25 gives 0.75.
        return x - Math.floor(x);
    }

    private static double envelope(double t) {
        // Gives 0 at t = 0 and t = 1 and 1 at t = .5; the .65 power widens the bright middle, so t
        // = .25 gives about .80 instead of .71.
        return Math.pow(Math.sin(Math.PI * t), .65D);
    }

    private static Vec3 path(Vec3 mid, Vec3 axis, Vec3 side, double span, double t, float phase, int lane) {
        // Gives each lane its own phase offset so no two lanes wiggle alike.
        double offset = lane * 2.399963D;
        double direction = lane % 2 == 0 ? 1D : -1D;
        // coil is 0 at both ends and 1 halfway, so the sideways and vertical swing peaks between
        // the partners.
        double coil = Math.sin(Math.PI * t);
        double pair = Math.sin(phase * (5 + lane) + offset);
        double undulation = Math.sin(t * Math.PI * 2D + phase * 11F + offset);
        // Runs from -(span+.38) to +(span+.38) along the axis, overshooting each partner by .38;
        // odd lanes run the opposite way.
        double along = (2D * t - 1D) * direction * (span + .38D)
            + .17D * coil * Math.sin(t * 5D + phase * 7F + offset);
        double across = .12D * Math.cos(offset) + coil * (.66D * pair + .38D * undulation);
        double rise = .52D + coil * (.42D + .22D * Math.sin(phase * 13F + offset))
            + .11D * Math.sin(t * 5D + phase * 7F + offset);
        // upper lanes circle around both partners instead of flowing between them
        if (lane >= 6) {
            double around = t * Math.PI * 2D * direction + offset + phase * 3F;
            // An ellipse around the midpoint, span+.70 along the axis and about .88 across,
            // centred higher at about .72.
            along = (span + .70D) * Math.sin(around) + .13D * Math.sin(around * 3D + phase * 7F);
            across = (.88D + .20D * Math.sin(phase * 9F + offset)) * Math.cos(around)
                + .16D * Math.sin(around * 2D + phase * 5F);
            rise = .72D + .24D * Math.sin(around * 2D + phase * 7F + offset)
                + .10D * Math.sin(phase * 11F + around);
        }
        return mid.add(axis.scale(along)).add(side.scale(across)).add(0D, rise, 0D);
    }

    private static void quad(BufferBuilder b, Matrix4f m, float size, boolean flat, int color, float alpha) {
        for (int i = 0; i < 4; i++) {
            // The corners go (-s,-s), (s,-s), (s,s), (-s,s), and uv maps them onto 0 to 1.
            float x = i == 0 || i == 3 ? -size : size;
            float y = i < 2 ? -size : size;
            // flat would lay the square in the XZ plane, but both calls pass false for an upright
            // XY square; color is 0xRRGGBB and alpha comes in separately.
            b.vertex(m, x, flat ? 0F : y, flat ? y : 0F)
                .uv((x / size + 1F) * .5F, (y / size + 1F) * .5F)
                .color((color >> 16 & 255) / 255F, (color >> 8 & 255) / 255F, (color & 255) / 255F, alpha)
                .endVertex();
        }
    }

}
