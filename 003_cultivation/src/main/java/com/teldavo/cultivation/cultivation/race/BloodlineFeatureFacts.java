/*
 * Holds fixed model data for each beast lineage in an enum-keyed table that is filled once at
 * class load and read by lineage. Callers get a Facts record or null, and can ask how many
 * lineages are registered.
 */
package com.teldavo.cultivation.cultivation.race;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;

import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * 各血脉特征模型的固定数据——cube 数、骨骼数、贴图尺寸和缩放，不随份额变化。
 */
public final class BloodlineFeatureFacts {

    /**
     * 单个血脉的模型数据。
     *
     * @param headCubes    head 部分的 cube 数
     * @param bodyCubes    body 部分的 cube 数
     * @param bones        骨骼数
     * @param atlasPixels  贴图边长（像素）
     * @param headScale    head 缩放
     * @param bodyScale    body 缩放
     */
    public record Facts(int headCubes, int bodyCubes, int bones, int atlasPixels,
                        float headScale, float bodyScale) {

        /** 头身 cube 总数。 */
        public int cubes() {
            // Summed on each call rather than stored; for example QINGQIU_FOX gives 10 + 144 =
            // 154.
            return headCubes + bodyCubes;
        }
    }

    /**
     * Private and written only by the static block, so the ten entries there make up the whole
     * table.
     */
    private static final Map<BeastLineage, Facts> TABLE = new EnumMap<>(BeastLineage.class);

    static {
        TABLE.put(BeastLineage.XUAN_WU,         new Facts(2, 9, 5, 128, 1.3F, 0.66F));
        TABLE.put(BeastLineage.XUAN_TING,       new Facts(14, 10, 10, 256, 0.5F, 0.32F));
        TABLE.put(BeastLineage.SHUANG_YA,       new Facts(6, 14, 10, 128, 0.816F, 0.816F));
        TABLE.put(BeastLineage.TAI_BEI,         new Facts(9, 4, 8, 128, 0.7F, 0.7F));
        TABLE.put(BeastLineage.JIN_YU,          new Facts(28, 62, 19, 128, 1.0F, 1.0F));
        TABLE.put(BeastLineage.XUAN_YUAN,       new Facts(12, 37, 9, 128, 1.0F, 1.0F));
        TABLE.put(BeastLineage.JIAO_REN,        new Facts(6, 5, 9, 64, 1.0F, 1.0F));
        TABLE.put(BeastLineage.QINGXIAO_YULIN,  new Facts(8, 5, 8, 64, 1.0F, 1.0F));
        TABLE.put(BeastLineage.QINGQIU_FOX,     new Facts(10, 144, 59, 1024, 1.0F, 1.0F));
        TABLE.put(BeastLineage.HUANGSHULANG,    new Facts(6, 5, 9, 512, 1.0F, 1.0F));
    }

    private BloodlineFeatureFacts() {
    }

    @Nullable
    public static Facts of(@Nullable BeastLineage lineage) {
        // Returns null both for a null lineage and for a lineage with no entry, so callers must
        // check before reading fields.
        return lineage == null ? null : TABLE.get(lineage);
    }

    /** 已登记特征数据的血脉数。 */
    public static int lineagesWithFeatures() {
        // Counts the registered entries, which is ten with the block above.
        return TABLE.size();
    }
}
