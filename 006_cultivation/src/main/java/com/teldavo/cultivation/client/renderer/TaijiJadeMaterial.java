/*
 * Builds a pale, banded texture from the vanilla stone texture and returns the location it is
 * stored under. The stone image is sampled on a 16x16 grid, and each sample is reduced to a
 * grayscale value. Each value is then sorted into one of five light tones, measured against the
 * darkest and brightest samples. The grid is tiled 2x2 into an opaque 32x32 image, wrapped in a
 * DynamicTexture and handed to the client under MATERIAL. On an IOException or
 * IllegalStateException, a warning is logged and the caller's fallback is returned instead.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import com.teldavo.cultivation.TeldavoCultivationMod;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/** Builds a banded grayscale jade texture from the luminance of the Stone texture. */
final class TaijiJadeMaterial {
    private static final ResourceLocation STONE = new ResourceLocation("minecraft", "textures/block/stone.png");
    private static final ResourceLocation MATERIAL = new ResourceLocation("teldavo_cultivation", "dynamic/taiji_jade_pixels");
    /**
     * Tones run from darkest to brightest band and are all 190 or higher, so even the darkest
     * stone pixel comes out light.
     */
    private static final int[] TONES = new int[] {190, 210, 232, 246, 255};

    private TaijiJadeMaterial() {
    }

    /**
     * Each call reads the stone texture again and stores a new texture under the same MATERIAL
     * location.
     */
    static ResourceLocation create(ResourceLocation fallback) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Both the stream and the decoded image are closed when the block exits, including when an
        // exception leaves it.
        try (InputStream resource = minecraft.m_91098_().m_215595_(STONE);
                NativeImage source = NativeImage.m_85058_(resource)) {
            int[] luminance = new int[16 * 16];
            // Starting at the opposite extremes means the first sample sets both bounds.
            int minimum = 255;
            int maximum = 0;
            // Sample a 16x16 grid of the stone texture, whatever its actual resolution.
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
                // Integer scaling maps grid cells onto any source size: for a 64-wide source, x =
                // 5 reads column 5 * 64 / 16 = 20, and a 16-wide source is read pixel for pixel.
                int color = source.m_84985_(x * source.m_84982_() / 16, y * source.m_85084_() / 16);
                // Weighted grayscale of the packed ABGR pixel.
                int gray = ((color & 255) * 30 + ((color >> 8) & 255) * 59 + ((color >> 16) & 255) * 11) / 100;
                luminance[y * 16 + x] = gray;
                minimum = Math.min(minimum, gray);
                maximum = Math.max(maximum, gray);
            }
            NativeImage material = new NativeImage(32, 32, false);
            for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) {
                // Taking y and x modulo 16 repeats the 16x16 grid twice across and twice down.
                int gray = luminance[(y % 16) * 16 + x % 16];
                // A flat source with no spread gets tone 246 everywhere. Otherwise, for minimum
                // 100 and maximum 199, a gray of 150 gives 50 * 5 / 100 = 2 (tone 232), and a gray
                // of 199 gives 99 * 5 / 100 = 4 (tone 255), because the +1 keeps the index below
                // 5.
                int tone = maximum == minimum ? 246 : TONES[Math.min(4,
                        (gray - minimum) * 5 / (maximum - minimum + 1))];
                // Alpha is fully opaque, and the tone is written into all three colour bytes, so
                // channel order makes no difference.
                material.m_84988_(x, y, 255 << 24 | tone << 16 | tone << 8 | tone);
            }
            DynamicTexture texture = new DynamicTexture(material);
            texture.m_117960_(false, false);
            minecraft.m_91097_().m_118495_(MATERIAL, texture);
            return MATERIAL;
        } catch (IOException | IllegalStateException exception) {
            TeldavoCultivationMod.LOGGER.warn("Unable to create Taiji jade pixel material; retaining solid tint", exception);
            return fallback;
        }
    }
}
