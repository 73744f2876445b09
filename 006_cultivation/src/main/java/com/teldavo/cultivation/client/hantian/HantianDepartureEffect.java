/*
 * Draws a short ground-deformation and dust-ring effect from timing and tile values in a JSON
 * resource, which is parsed once and cached in a static field. emit first turns the effect's age
 * into a deform amount. It then redraws the real block state under each listed tile, sunk and
 * tilted by that amount, and finally emits a ring of camera-facing dust quads until the dust
 * lifetime runs out. Tile and dust offsets are local, so the caller must already have moved the
 * pose to the effect origin. clear drops the cache so the next emit parses the resource again.
 */
package com.teldavo.cultivation.client.hantian;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class HantianDepartureEffect {
    /**
     * Parsed resource cache; null means not loaded yet or cleared.
     */
    private static JsonObject data;

    private HantianDepartureEffect() {
    }

    /**
     * Parses the resource on first use and caches it. A missing resource or a read error throws
     * IllegalStateException and leaves the cache null, so the next call tries again.
     */
    private static JsonObject data() {
        if (data == null) {
            try (InputStream in = HantianDepartureEffect.class.getResourceAsStream(
                    "/assets/teldavo_cultivation/effects/flashdash_landing.json")) {
                if (in == null) {
                    throw new IllegalStateException("Missing departure effect");
                }
                data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return data;
    }

    public static void emit(
            PoseStack pose,
            MultiBufferSource buffers,
            Vec3 origin,
            Vec3 forward,
            float age,
            Vector3f right,
            Vector3f up
    ) {
        Minecraft mc = Minecraft.m_91087_();
        // Age is in seconds, and nothing is drawn outside 0 to 0.85.
        if (mc.f_91073_ == null || age < 0.0F || age > 0.85F) {
            return;
        }
        float rise = data().get("deform_rise_seconds").getAsFloat();
        float recover = data().get("recover_start_seconds").getAsFloat();
        float end = data().get("recover_end_seconds").getAsFloat();
        // Ramps up linearly to 1 over the rise time, then down to 0 between recover and end.
        // Example with rise 0.1, recover 0.4, end 0.7 at age 0.55: min(1, 5.5) = 1, times (1 -
        // 0.5), gives 0.5.
        float amount = Math.min(1.0F, age / rise)
                * (1.0F - Math.max(0.0F, Math.min(1.0F, (age - recover) / (end - recover))));
        // Horizontal axis built from forward's other two components, with y zeroed, so tile x runs
        // sideways and tile z runs along forward.
        Vec3 side = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        for (JsonElement element : data().getAsJsonArray("tiles")) {
            JsonObject tile = element.getAsJsonObject();
            // Tile values are stored in sixteenths of a block.
            float x = tile.get("x").getAsFloat() / 16.0F;
            float z = tile.get("z").getAsFloat() / 16.0F;
            float sink = tile.get("sink").getAsFloat() / 16.0F;
            // Tiles that do not sink are skipped entirely.
            if (sink == 0.0F) {
                continue;
            }
            BlockPos pos = BlockPos.m_274446_(origin.m_82549_(side.m_82490_(x)).m_82549_(forward.m_82490_(z)))
                    .m_7495_();
            if (!mc.f_91073_.m_46805_(pos)) {
                continue;
            }
            BlockState state = mc.f_91073_.m_8055_(pos);
            // A tile is drawn only if its block state passes all three checks.
            if (state.m_155947_() || !state.m_60838_(mc.f_91073_, pos) || !state.m_60819_().m_76178_()) {
                continue;
            }
            pose.m_85836_();
            // The sink and both tilts scale with amount, so at amount 0 the tile sits at -0.5 with
            // no tilt.
            pose.m_85837_(x, -0.5D - sink * amount, z);
            pose.m_252781_(Axis.f_252529_.m_252977_(tile.get("tilt_x_degrees").getAsFloat() * amount));
            pose.m_252781_(Axis.f_252403_.m_252977_(tile.get("tilt_z_degrees").getAsFloat() * amount));
            // Applied after the rotations so the block's centre, not its corner, is the pivot.
            pose.m_85837_(-0.5D, -0.5D, -0.5D);
            mc.m_91289_().m_110912_(
                    state,
                    pose,
                    buffers,
                    mc.m_91290_().m_114394_(mc.f_91074_, 0.0F),
                    OverlayTexture.f_118083_
            );
            pose.m_85849_();
        }
        float life = data().get("dust_lifetime").getAsFloat();
        // Dust stops at dust_lifetime, which can be earlier than the 0.85 cutoff.
        if (age >= life) {
            return;
        }
        int count = data().get("dust_count").getAsInt();
        float radius = data().get("dust_radius_pixels").getAsFloat() / 16.0F;
        VertexConsumer out = buffers.m_6299_(HantianGrabImpactMesh.renderType());
        for (int i = 0; i < count; i++) {
            // Evenly spaced on a circle; a count of 0 draws no dust.
            double angle = i * Math.PI * 2.0D / count;
            // The ring widens by a factor of (1 + age) and rises 0.30 per second.
            Vector3f center = new Vector3f(
                    (float) Math.cos(angle) * radius * (1.0F + age),
                    0.04F + age * 0.30F,
                    (float) Math.sin(angle) * radius * (1.0F + age)
            );
            float size = 0.12F + age * 0.25F;
            // Fades in over 0.06 s, then linearly out to 0 at life. At age 0.03 with life 0.5: 100
            // * 0.5 * 0.94 gives 47.
            int alpha = (int) (100.0F * Math.min(1.0F, age / 0.06F) * (1.0F - age / life));
            for (int v = 0; v < 4; v++) {
                // Corners go (-s, +s), (+s, +s), (+s, -s), (-s, -s) along right and up, forming
                // one quad facing the camera.
                Vector3f point = new Vector3f(center)
                        .fma(v == 0 || v == 3 ? -size : size, right)
                        .fma(v < 2 ? size : -size, up);
                out.m_252986_(pose.m_85850_().m_252922_(), point.x, point.y, point.z)
                        .m_6122_(255, 255, 255, alpha)
                        .m_7421_(v == 0 || v == 3 ? 0.0F : 0.25F, v < 2 ? 0.5F : 0.0F)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(0x00C000C0)
                        .m_252939_(pose.m_85850_().m_252943_(), 0.0F, 1.0F, 0.0F)
                        .m_5752_();
            }
        }
    }

    /**
     * Forces the resource to be re-read on the next emit.
     */
    public static void clear() {
        data = null;
    }
}
