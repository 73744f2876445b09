/*
 * Reads a binary pixel map and uses it to paint a 64×64 player skin onto a copy of an atlas.
 * Plan.read validates the header and each record and turns a source column and row into a skin
 * index. apply averages four horizontal slices of skin rows 29 to 31, then writes each mapped
 * pixel. Bit 0 copies the pixel directly; otherwise it is blended by coverage and, on those rows,
 * pulled toward the slice mean.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** 按BLS4映射把玩家皮肤混合到图集上。 */
public final class BaisheLamiaSkinBlend {
    private BaisheLamiaSkinBlend() { }
    public static final int VERSION = 1;

    public record Pixel(int destination, int source, int weight, int flags) {}

    public record Plan(int width, int height, Pixel[] pixels) {
        /**
         * The header is a magic number, width, height and count. Each record is a four-byte
         * destination, then source column, source row, weight and flags bytes.
         */
        public static Plan read(InputStream in0) throws IOException {
            DataInputStream in = new DataInputStream(in0);
            if (in.readInt() != 0x424C5334) throw new IOException("Invalid BLS4 map");
            int width = in.readInt(), height = in.readInt(), count = in.readInt();
            if (width <= 0 || height <= 0 || width > 1024 || height > 1024 || count < 0
                    || count > width * height) throw new IOException("Invalid map dimensions");
            Pixel[] pixels = new Pixel[count];
            for (int i = 0; i < count; i++) {
                int destination = in.readInt();
                int source = in.readUnsignedByte();
                int target = in.readUnsignedByte();
                int weight = in.readUnsignedByte();
                int flags = in.readUnsignedByte();
                // Only flag bits 0 and 1 are allowed. Blended pixels need a row of 31 or less,
                // since apply also reads the jacket layer 16 rows below.
                if (destination < 0 || destination >= width * height || source >= 64
                        || target >= 64 || (flags & ~3) != 0
                        || ((flags & 1) == 0 && target > 31))
                    throw new IOException("Invalid map pixel");
                pixels[i] = new Pixel(destination, target * 64 + source, weight, flags);
            }
            return new Plan(width, height, pixels);
        }
    }

    /** Blends the skin into a copy of the atlas according to the plan. */
    public static int[] apply(int[] atlas, int[] skin, Plan plan, boolean jacket, boolean enabled) {
        if (atlas.length != plan.width * plan.height || skin.length != 64 * 64)
            throw new IllegalArgumentException("Atlas / normalized Skin dimensions");
        int[] result = atlas.clone();
        // Slices sit at columns 16 to 19, 20 to 27, 28 to 31 and 32 to 39. Only pixels with alpha
        // of 128 or more count, and an opaque jacket pixel replaces the base one. A slice with
        // none keeps a null mean.
        int[][] means = new int[12][];
        int[] x0 = {16, 20, 28, 32}, widths = {4, 8, 4, 8};
        for (int y = 29; y <= 31; y++) {
            for (int face = 0; face < 4; face++) {
                int[] sum = new int[3]; int count = 0;
                for (int x = x0[face]; x < x0[face] + widths[face]; x++) {
                    int index = y * 64 + x, color = skin[index];
                    if (jacket && (skin[index + 64 * 16] >>> 24 & 255) >= 128) color = skin[index + 64 * 16];
                    if ((color >>> 24 & 255) >= 128) {
                        for (int channel = 0; channel < 3; channel++) sum[channel] += color >>> channel * 8 & 255;
                        count++;
                    }
                }
                if (count > 0) {
                    for (int channel = 0; channel < 3; channel++)
                        sum[channel] = (int)Math.floor((sum[channel] + count / 2.0) / count);
                    means[(y - 29) * 4 + face] = sum;
                }
            }
        }
        for (Pixel pixel : plan.pixels) {
            int destination = pixel.destination, source = pixel.source, coverage = pixel.weight;
            int sampled = skin[source];
            // With bit 1 and no jacket, the copied pixel's alpha is cleared.
            if ((pixel.flags & 1) != 0) { result[destination] = (pixel.flags & 2) != 0 && !jacket ? sampled & 0xFFFFFF : sampled; }
            else if (enabled) {
                if (jacket && (skin[source + 64 * 16] >>> 24 & 255) >= 128) sampled = skin[source + 64 * 16];
                if ((sampled >>> 24 & 255) >= 128) {
                    int sx = source % 64, sy = source / 64;
                    // Picks the slice from the source column, and columns below 16 count as the
                    // first.
                    int face = sx < 20 ? 0 : sx < 28 ? 1 : sx < 32 ? 2 : 3;
                    // Low coverage pulls harder toward the mean: 255 gives 0, 200 gives 165, and
                    // 170 or less gives 255.
                    int limit = Math.min(255, (255 - coverage) * 3);
                    int[] mean = sy >= 29 && sy <= 31 ? means[(sy - 29) * 4 + face] : null;
                    // Atlas alpha is kept, and each colour channel blends by coverage/255 with
                    // rounding. For example, background 0, colour 255 and coverage 128 give 128.
                    int out = atlas[destination] & 0xFF000000;
                    for (int shift = 0; shift < 24; shift += 8) {
                        int background = atlas[destination] >>> shift & 255, color = sampled >>> shift & 255;
                        if (mean != null) color = (color * (255 - limit) + mean[shift / 8] * limit + 127) / 255;
                        out |= ((background * (255 - coverage) + color * coverage + 127) / 255) << shift;
                    }
                    result[destination] = out;
                }
            }
        }
        return result;
    }
}
