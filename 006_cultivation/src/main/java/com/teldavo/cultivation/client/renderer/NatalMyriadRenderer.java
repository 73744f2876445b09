/*
 * Draws the myriad-swords effect of a NatalSwordEntity: up to 108 blades, each placed from a
 * NatalMyriadMotion sample or, when none exists, from NatalMyriadPath at the cast's stage time.
 * Blades within 112 units are drawn immediately as the sword item stack. Every blade within 176
 * units also has its aura and trail recorded. The callback it stores in NatalSwordGlowQueue under
 * the entity id draws those later from that list.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.cultivation.sword.NatalMyriadMotion;
import com.teldavo.cultivation.cultivation.sword.NatalMyriadPath;
import com.teldavo.cultivation.cultivation.sword.NatalSwordSteering;
import com.teldavo.cultivation.entity.NatalSwordEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

public final class NatalMyriadRenderer {
    /**
     * Glow data for one blade, captured for the deferred pass. Points are relative to the camera,
     * and alpha is kept both for the blade and per trail point.
     */
    private record Blade(Vec3 center, Vec3 direction, Vec3 face, float alpha, List<Vec3> trail, List<Float> opacity) {}

    private NatalMyriadRenderer() {}

    public static void render(NatalSwordEntity cast, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn or queued when the client field is null, the stack is empty, or the
        // cast is returning.
        if (mc.f_91073_ == null || cast.swordStack().m_41619_() || cast.isReturning()) return;
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        Vec3 origin = cast.m_20318_(partial);
        Vec3 axis = cast.myriadAxis();
        double t = cast.stageTick(partial);
        float[] main = NatalSwordGlow.mainColor(cast.tierIndex());
        float[] glow = NatalSwordGlow.haloColor(cast.tierIndex());
        NatalMyriadMotion motion = cast.myriadMotion();
        List<Blade> blades = new ArrayList<>(108);
        for (int i = 0; i < 108; i++) {
            // Stopped blades and blades whose path opacity has fallen to zero are skipped before
            // any sampling.
            if (cast.isMyriadStopped(i)) continue;
            float fade = (float) NatalMyriadPath.opacity(i, t);
            if (fade <= 0) continue;
            Vec3 simulated = motion.sample(i, 0, cast.f_19797_, partial);
            // A simulated sample is used when available, otherwise the analytic path; the same
            // choice is repeated for direction and trail.
            Vec3 local = simulated != null ? simulated : NatalMyriadPath.point(axis, i, t);
            Vec3 relative = origin.m_82549_(local).m_82546_(camera);
            double dist = relative.m_82553_();
            // Beyond 176 units a blade is dropped entirely; between 112 and 176 it keeps only its
            // glow.
            if (dist > 176.0) continue;
            Vec3 direction = simulated != null
                    ? NatalSwordSteering.normalizeOr(local.m_82546_(motion.sample(i, 1, cast.f_19797_, partial)), axis)
                    : NatalMyriadPath.direction(axis, i, t);
            Vec3 face = NatalSwordGlow.faceTowardCamera(relative, direction);
            // near ramps from 0 at 0.8 units to 1 at 2.2, so blades right at the camera fade out;
            // at 1.5 units it is 0.5.
            float near = (float) Math.min(1, Math.max(0, (dist - 0.8) / 1.4));
            // Fewer trail samples for hovering or distant blades.
            int trailFrames = t <= NatalMyriadPath.launch(i) ? 5 : dist < 48 ? 9 : dist < 96 ? 5 : 3;
            List<Vec3> trail = new ArrayList<>(9);
            List<Float> fades = new ArrayList<>(9);
            for (int k = 0; k < trailFrames; k++) {
                // On the path branch, age is clamped to i*0.15, and steps are 0.38 before
                // launch(i) and 0.65 after. The simulated branch always steps back k*0.65.
                double age = Math.max(i * 0.15, t - k * (t <= NatalMyriadPath.launch(i) ? 0.38 : 0.65));
                Vec3 historical = simulated != null ? motion.sample(i, k * 0.65, cast.f_19797_, partial)
                        : NatalMyriadPath.point(axis, i, age);
                trail.add(origin.m_82549_(historical).m_82546_(camera));
                // Trail opacity falls linearly with k: with 9 frames the last point keeps 1/9 of
                // the head's value. Before launch, trails are also scaled by 0.38.
                fades.add(fade * near * (t <= NatalMyriadPath.launch(i) ? 0.38F : 1) * (1 - (float) k / trailFrames));
            }
            blades.add(new Blade(relative, direction, face, fade * near, trail, fades));
            if (dist > 112.0) continue;
            pose.m_85836_();
            pose.m_85837_(local.f_82479_, local.f_82480_, local.f_82481_);
            NatalSwordEntityRenderer.orientItem(pose, direction, face);
            float scale = 1.15F * fade * near;
            pose.m_85841_(scale, scale, scale);
            // The item uses the constant light 15728880 instead of the light parameter, and its
            // scale shrinks with both fade and near.
            mc.m_91291_().m_269128_(cast.swordStack(), ItemDisplayContext.FIXED, 15728880,
                    OverlayTexture.f_118083_, pose, buffers, cast.m_9236_(), cast.m_19879_());
            pose.m_85849_();
        }
        // The callback captures this frame's finished blade list and draws an aura at 0.65 of each
        // blade's alpha plus its trail.
        NatalSwordGlowQueue.put(cast.m_19879_(), (vertices, matrix) -> {
            for (Blade b : blades) {
                NatalSwordGlow.bladeAura(vertices, matrix, b.center(), b.direction(), b.face(),
                        0.71, main, glow, 0.65F * b.alpha(), false);
                NatalSwordGlow.trail(vertices, matrix, b.trail(), b.opacity(), main, glow, 0.7F, 0.8, 2.2);
            }
        });
    }
}
