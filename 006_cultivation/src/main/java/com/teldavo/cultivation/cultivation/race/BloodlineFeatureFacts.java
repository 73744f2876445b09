/*
 * Looks up fixed per-lineage feature construction facts. A private EnumMap is filled once in the
 * static initializer and only read afterwards. of() returns a row or null, and
 * lineagesWithFeatures() reports how many lineages have rows, eleven as filled here.
 */
package com.teldavo.cultivation.cultivation.race;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;

import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** Per-lineage construction facts of the beast render features: cube, bone and atlas counts plus
 * head and body scales. */
public final class BloodlineFeatureFacts {
    /**
     * One row per lineage; cubes() totals head and body cubes, for example JIN_YU 28 + 62 = 90.
     */
    public record Facts(int headCubes, int bodyCubes, int bones, int atlasPixels,
                        float headScale, float bodyScale) {
        public int cubes() { return headCubes + bodyCubes; }
    }

    private static final Map<BeastLineage, Facts> TABLE = new EnumMap<>(BeastLineage.class);

    static {
        TABLE.put(BeastLineage.XUAN_WU, new Facts(2, 9, 5, 128, 1.30f, 0.66f));
        TABLE.put(BeastLineage.XUAN_TING, new Facts(14, 10, 10, 256, 0.50f, 0.32f));
        TABLE.put(BeastLineage.SHUANG_YA, new Facts(6, 14, 10, 128, 0.816f, 0.816f));
        TABLE.put(BeastLineage.TAI_BEI, new Facts(9, 4, 8, 128, 0.70f, 0.70f));
        TABLE.put(BeastLineage.JIN_YU, new Facts(28, 62, 19, 128, 1.00f, 1.00f));
        TABLE.put(BeastLineage.XUAN_YUAN, new Facts(12, 37, 9, 128, 1.00f, 1.00f));
        TABLE.put(BeastLineage.JIAO_REN, new Facts(6, 5, 9, 64, 1.00f, 1.00f));
        TABLE.put(BeastLineage.QINGXIAO_YULIN, new Facts(8, 5, 8, 64, 1.00f, 1.00f));
        TABLE.put(BeastLineage.QINGQIU_FOX, new Facts(10, 144, 59, 1024, 1.00f, 1.00f));
        TABLE.put(BeastLineage.HUANGSHULANG, new Facts(6, 5, 9, 512, 1.00f, 1.00f));
        TABLE.put(BeastLineage.MAOYAO, new Facts(32, 6, 10, 128, 1.00f, 1.00f));
    }

    private BloodlineFeatureFacts() {
    }

    public static @Nullable Facts of(@Nullable BeastLineage lineage) {
        // Null for a null lineage or for one with no row, such as QINGLONG or TAOTIE, so callers
        // must handle a missing entry.
        return lineage == null ? null : TABLE.get(lineage);
    }

    public static int lineagesWithFeatures() {
        return TABLE.size();
    }
}
