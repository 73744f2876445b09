/*
 * Renders an animated colour overlay over a block model. There are 54 seeded colour drifters, nine
 * per cube face, each gliding between random cyan-blue colours. Each of 1176 cells (6 faces of 14
 * x 14) mixes its face's nine drifters with fixed Gaussian weights. Two authored images map every
 * overlay pixel to a cell id and to a mask whose alpha and channel bytes are scaled by that cell's
 * colour. Draw calls update, which loads the assets on first use and rebuilds the texture at most
 * once per tick; reset clears everything so the next draw reloads.
 */
package com.teldavo.cultivation.client.technology;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

final class TechCoreFlow {
    private static final String ROOT = "teldavo_cultivation";
    /**
     * One drifting colour: from is where the current blend started, target is where it ends, and
     * current is the value cells read.
     */
    private static final class Flow {
        final Random random;
        final float[] from = new float[3], target = new float[3], current = new float[3];
        float elapsed, duration;
        /**
         * A fixed per-index seed makes every run produce the same colour sequence. Choose draws a
         * hue of 180 to 210 degrees, saturation 0.6 to 0.8 and lightness 0.64 to 0.78. For
         * example, hue 180, saturation 0.6 and lightness 0.7 give a = 0.18 and RGB (0.52, 0.88,
         * 0.88).
         */
        Flow(int index) { random = new Random(127961728772213L + index * 331L); choose(current); next(); }
        // Picks a random cyan-to-blue colour (HSL converted to RGB)
        void choose(float[] out) { double h = (180 + 30 * random.nextDouble()) / 30.0, s = .6 + random.nextDouble() * .2, l = .64 + random.nextDouble() * .14, a = s * Math.min(l, 1 - l); int[] n = {0, 8, 4}; for (int i = 0; i < 3; i++) { double k = (n[i] + h) % 12; out[i] = (float) (l - a * Math.max(-1, Math.min(Math.min(k - 3, 9 - k), 1))); } }
        /**
         * Starts a new leg from the current colour, lasting 3 to 6 seconds of dt. The smoothstep
         * in update maps u = 0.25 to 0.15625 and u = 0.5 to 0.5. At the end of a leg current
         * equals target, so the next leg starts without a jump.
         */
        void next() { System.arraycopy(current, 0, from, 0, 3); choose(target); duration = 3 + random.nextFloat() * 3; elapsed = 0; }
        // Smoothstep blend towards the target colour, then pick a new one
        void update(float dt) { elapsed += dt; float u = Math.min(1, elapsed / duration), s = u * u * (3 - 2 * u); for (int i = 0; i < 3; i++) current[i] = from[i] + (target[i] - from[i]) * s; if (elapsed >= duration) { next(); } }
    }
    /**
     * Cell id = face * 196 + row * 14 + column; weights holds the nine anchor weights for each
     * cell and colors holds its blended colour.
     */
    private static final float[][] weights = new float[1176][9], colors = new float[1176][3];
    /**
     * Flow index = face * 9 + anchor, matching the order of anchors in the JSON.
     */
    private static final Flow[] flows = new Flow[54];
    private static DynamicTexture texture;
    private static ResourceLocation location;
    /**
     * MIN_VALUE means no tick has been seen yet, so the first update uses dt 0.
     */
    private static long lastTick = Long.MIN_VALUE;
    private static int width, height;
    private static int[] ids, masks;

    /**
     * Clearing texture makes the next update call initialize again.
     */
    static void reset() { if (location != null) { Minecraft.m_91087_().m_91097_().m_118513_(location); } texture = null; location = null; lastTick = Long.MIN_VALUE; ids = null; masks = null; }
    private static InputStream open(String path) throws IOException { return Minecraft.m_91087_().m_91098_().m_215595_(new ResourceLocation(ROOT, path)); }
    private static void initialize() {
        try (InputStream meta = open("tech/core_color_regions.json"); InputStreamReader reader = new InputStreamReader(meta, StandardCharsets.UTF_8);
             InputStream idStream = open("textures/block/tech/f7/core_region_ids.png");
             InputStream maskStream = open("textures/block/tech/f7/core_color_mask.png");
             NativeImage ids = NativeImage.m_85058_(idStream); NativeImage mask = NativeImage.m_85058_(maskStream)) {
            JsonArray anchors = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("anchors");
            // Flows are rebuilt from their seeds, so colours restart on each initialize.
            for (int i = 0; i < 54; ++i) { flows[i] = new Flow(i); }
            // Each 14x14 face cell gets normalized Gaussian weights towards the nine anchors of its face
            for (int face = 0; face < 6; ++face) for (int y = 1; y <= 14; ++y) for (int x = 1; x <= 14; ++x) {
                // The x and y loops are 1-based to match the anchor coordinates; for example, face
                // 1, x 3, y 2 gives id 196 + 14 + 2 = 212.
                int id = face * 196 + (y - 1) * 14 + x - 1; float sum = 0;
                // A point on an anchor gets weight 1, and one at squared distance 5.12 gets e^-1,
                // about 0.37. The JSON must hold at least 54 anchors in face order.
                for (int n = 0; n < 9; ++n) { JsonObject anchor = anchors.get(face * 9 + n).getAsJsonObject(); double dx = x - anchor.get("x").getAsDouble(), dy = y - anchor.get("y").getAsDouble(); weights[id][n] = (float) Math.exp(-(dx * dx + dy * dy) / 5.12); sum += weights[id][n]; }
                // With the weights summing to 1, each blended channel stays within the range of
                // the flow colours.
                for (int n = 0; n < 9; ++n) { weights[id][n] /= sum; }
            }
            width = ids.m_84982_(); height = ids.m_85084_(); TechCoreFlow.ids = new int[width * height]; masks = new int[TechCoreFlow.ids.length];
            // Only the two lowest bytes of an id pixel count, as low + next * 256; for example,
            // 0x10 and 0x02 give 528. The mask image must be at least as large as the id image.
            for (int y = 0; y < height; ++y) for (int x = 0; x < width; ++x) { int index = y * width + x, value = ids.m_84985_(x, y); TechCoreFlow.ids[index] = (value & 255) + ((value >>> 8 & 255) << 8); masks[index] = mask.m_84985_(x, y); }
            texture = new DynamicTexture(new NativeImage(width, height, false));
            location = Minecraft.m_91087_().m_91097_().m_118490_("taichu_v7_flow", texture);
        } catch (IOException e) { throw new IllegalStateException("Missing authored Taichu v7 flow assets", e); }
    }
    private static void update(long tick) {
        if (texture == null) { initialize(); }
        // Several draws in the same tick share one rebuild.
        if (tick == lastTick) { return; }
        // Each tick counts as 0.05 of a second, capped at 0.1; a 40-tick gap gives 0.1 instead of
        // 2, and a tick that goes backwards gives 0.
        float dt = lastTick == Long.MIN_VALUE ? 0 : Math.min(.1f, Math.max(0, tick - lastTick) * .05f); lastTick = tick;
        for (Flow flow : flows) { flow.update(dt); }
        for (int id = 0; id < 1176; ++id) for (int channel = 0; channel < 3; ++channel) {
            // The id divided by 196 selects the face, so id 400 reads flows 18 to 26.
            float sum = 0; for (int n = 0; n < 9; ++n) { sum += weights[id][n] * flows[id / 196 * 9 + n].current[channel]; }
            colors[id][channel] = sum;
        }
        NativeImage image = texture.m_117991_();
        for (int index = 0; index < ids.length; ++index) {
            int source = masks[index], id = ids[index], rgba;
            // Pixels with zero mask alpha, or with ids of 1176 and above, become fully
            // transparent. Otherwise the mask alpha is kept and each lower byte is scaled, for
            // example 200 * 0.88 rounds to 176.
            if (source >>> 24 <= 0 || id >= 1176) { rgba = 0; } else { rgba = source & 0xff000000; for (int channel = 0; channel < 3; ++channel) { rgba |= Math.round((source >>> channel * 8 & 255) * colors[id][channel]) << channel * 8; } }
            image.m_84988_(index % width, index / width, rgba);
        }
        texture.m_117985_();
    }
    static void draw(BlockState state, BakedModel model, PoseStack pose, MultiBufferSource buffers, long tick, int overlay) {
        update(tick); VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(location));
        // Scaling by 1.0006 about the block centre puts the overlay just outside the model's own
        // faces.
        pose.m_85836_(); pose.m_85837_(.5, .5, .5); pose.m_85841_(1.0006f, 1.0006f, 1.0006f); pose.m_85837_(-.5, -.5, -.5);
        // Index -1 fetches the quads with no direction, and 0 to 5 fetch each face; the fixed seed
        // 0 keeps the quad choice stable.
        for (int i = -1; i < 6; ++i) for (BakedQuad quad : model.m_213637_(state, i < 0 ? null : Direction.values()[i], RandomSource.m_216335_(0L))) {
            // Each quad holds four vertices of stride ints; offsets 0 to 2 are the position and 4
            // and 5 are the atlas UV, stored as float bits.
            int[] data = quad.m_111303_(); int stride = data.length / 4; TextureAtlasSprite sprite = quad.m_173410_(); Vec3i normal = quad.m_111306_().m_122436_();
            // Remap atlas UVs to the 0..1 range of the flow texture
            for (int v = 0; v < 4; ++v) { int o = v * stride; float u = (Float.intBitsToFloat(data[o + 4]) - sprite.m_118409_()) / (sprite.m_118410_() - sprite.m_118409_()), w = (Float.intBitsToFloat(data[o + 5]) - sprite.m_118411_()) / (sprite.m_118412_() - sprite.m_118411_());
                consumer.m_252986_(pose.m_85850_().m_252922_(), Float.intBitsToFloat(data[o]), Float.intBitsToFloat(data[o + 1]), Float.intBitsToFloat(data[o + 2])).m_6122_(255, 255, 255, 255).m_7421_(u, w).m_86008_(overlay).m_85969_(15728880).m_252939_(pose.m_85850_().m_252943_(), normal.m_123341_(), normal.m_123342_(), normal.m_123343_()).m_5752_(); }
        }
        pose.m_85849_();
    }
    private TechCoreFlow() {}
}
