/*
 * Looks up body dimensions for a given tail count from three parallel tables: width, height and
 * the top of the visual body. Any int tail count is clamped to 1–9 first, so every lookup hits a
 * valid row.
 */
package com.teldavo.cultivation.cultivation.beast;

public final class QingqiuBodySize {
    private QingqiuBodySize() {
    }

    // Indexed by tails - 1.
    private static final float[] WIDTH = {0.610262f, 0.770237f, 0.934561f, 1.079512f,
            1.201046f, 1.403569f, 1.539425f, 1.707093f, 3.313797f};
    private static final float[] HEIGHT = {0.835629f, 1.109390f, 1.422979f, 1.747814f,
            2.082269f, 2.424722f, 2.700686f, 2.987915f, 6.218993f};
    private static final float[] TOP = {1.152758f, 1.472295f, 2.168810f, 2.637357f,
            3.447787f, 4.030499f, 4.350838f, 4.486305f, 8.593832f};

    /**
     * Clamps and then shifts to zero-based: 0 or negative reads the one-tail row, and 12 reads the
     * nine-tail row.
     */
    private static int index(int tails) {
        return Math.max(1, Math.min(9, tails)) - 1;
    }

    public static float width(int tails) {
        return WIDTH[index(tails)];
    }

    public static float height(int tails) {
        return HEIGHT[index(tails)];
    }

    /** Top of the visual body. */
    public static float visualTop(int tails) {
        return TOP[index(tails)];
    }
}
