/*
 * Decides how a beast-shaped cultivator is drawn and sized. wholeBodyOwner picks one renderer for
 * the whole body by a fixed priority, and rendersAsBeast and the String overloads reduce to it or
 * to isBeastShaped. Sizing runs nativeHeightUnits through renderScale into beastHeightBlocks,
 * which sets the name tag height. Tall models shrink toward a 1.8-block height, while the listed
 * lineages keep their native size.
 */
package com.teldavo.cultivation.cultivation.race;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.JiangshiRules;
import com.teldavo.cultivation.cultivation.beast.MowuRules;

import org.jetbrains.annotations.Nullable;

public final class BeastFormRenderRules {
    /**
     * Model units per block; nativeHeightUnits values are divided by this to get blocks, and a
     * null lineage counts as exactly one block.
     */
    public static final float MODEL_UNITS_PER_BLOCK = 16.0F;
    /**
     * The height renderScale shrinks tall models toward; its literal 28.8 equals this value times
     * 16 model units.
     */
    public static final float MAX_BEAST_HEIGHT_BLOCKS = 1.8F;
    public static final float NAME_TAG_GAP_BLOCKS = 0.5F;
    /**
     * wholeBodyOwner tests the first four owners in declared order, so an earlier active state
     * wins over any later one.
     */
    public enum WholeBodyOwner {
        VOID_ESCAPE,
        SOUL_STATE,
        NASCENT_SOUL_PROJECTION,
        DHARMA_BODY,
        BEAST_FORM,
        VANILLA
    }

    private BeastFormRenderRules() {
    }

    public static WholeBodyOwner wholeBodyOwner(
            @Nullable Race race,
            boolean humanForm,
            @Nullable BeastLineage lineage,
            boolean voidEscapeActive,
            boolean pureSoulState,
            boolean nascentSoulProjection,
            boolean dharmaBodyActive
    ) {
        // Beast form is checked last, so a demon in beast form with Void Escape active gets
        // VOID_ESCAPE; VANILLA is the fallback.
        if (voidEscapeActive) return WholeBodyOwner.VOID_ESCAPE;
        if (pureSoulState) return WholeBodyOwner.SOUL_STATE;
        if (nascentSoulProjection) return WholeBodyOwner.NASCENT_SOUL_PROJECTION;
        if (dharmaBodyActive) return WholeBodyOwner.DHARMA_BODY;
        return isBeastShaped(race, humanForm, lineage) ? WholeBodyOwner.BEAST_FORM : WholeBodyOwner.VANILLA;
    }

    /**
     * Whether the beast model replaces the whole body. Void Escape, soul states, nascent-soul
     * projection and the Dharma body take precedence over a beast model.
     */
    public static boolean rendersAsBeast(
            @Nullable Race race,
            boolean humanForm,
            @Nullable BeastLineage lineage,
            boolean voidEscapeActive,
            boolean pureSoulState,
            boolean nascentSoulProjection,
            boolean dharmaBodyActive
    ) {
        return wholeBodyOwner(
                race,
                humanForm,
                lineage,
                voidEscapeActive,
                pureSoulState,
                nascentSoulProjection,
                dharmaBodyActive
        ) == WholeBodyOwner.BEAST_FORM;
    }

    public static boolean rendersAsBeast(
            @Nullable Race race,
            boolean humanForm,
            @Nullable String bloodlineId,
            boolean voidEscapeActive,
            boolean pureSoulState,
            boolean nascentSoulProjection,
            boolean dharmaBodyActive
    ) {
        // If byId yields null, isBeastShaped rejects it and this returns false.
        return rendersAsBeast(
                race,
                humanForm,
                BeastLineage.byId(bloodlineId),
                voidEscapeActive,
                pureSoulState,
                nascentSoulProjection,
                dharmaBodyActive
        );
    }

    public static boolean isBeastShaped(@Nullable Race race, boolean humanForm, @Nullable BeastLineage lineage) {
        // Only a full demon outside human form with a known lineage is beast shaped; half demons
        // and any null argument give false.
        return race == Race.DEMON && !humanForm && lineage != null;
    }

    public static boolean isBeastShaped(@Nullable Race race, boolean humanForm, @Nullable String bloodlineId) {
        return isBeastShaped(race, humanForm, BeastLineage.byId(bloodlineId));
    }

    public static float renderScale(@Nullable BeastLineage lineage) {
        // Mowu and jiangshi families render at their native scale.
        if (MowuRules.family(lineage) || JiangshiRules.family(lineage)) return 1.0F;
        // These lineages keep scale 1.0 even when taller than 28.8 units; for example, QINGLONG at
        // 97.14 units renders about 6.07 blocks tall.
        if (lineage == null
                || lineage == BeastLineage.JIAO_REN
                || lineage == BeastLineage.QINGQIU_FOX
                || lineage == BeastLineage.BAISHE
                || lineage == BeastLineage.QINGLONG) return 1.0F;
        // Exact, unrounded scale so this very large model lands at 1.8 blocks; rounding to two
        // decimals would give 0.02, about 1.45 blocks.
        if (lineage == BeastLineage.SHIYUAN_GUYAN) return 28.8F / nativeHeightUnits(lineage);
        // Shrink only, rounded down to two decimals.
        double rawScale = (28.8F / nativeHeightUnits(lineage));
        if (rawScale >= 1.0) return 1.0F;
        // Flooring keeps the height at or under 1.8 blocks. For XUAN_TING, 28.8 / 55 = 0.5236
        // becomes 0.52, so 55 × 0.52 / 16 = 1.7875 blocks; XUAN_WU's 1.92 is capped at 1.0.
        return (float) (Math.floor(rawScale * 100.0) / 100.0);
    }

    public static float nativeHeightUnits(@Nullable BeastLineage lineage) {
        if (lineage == null) return MODEL_UNITS_PER_BLOCK;
        // A switch expression over an enum must be exhaustive, so adding a lineage requires a
        // height here or compilation fails.
        return switch (lineage) {
            case XUAN_WU -> 15.0F;
            case XUAN_TING -> 55.0F;
            case SHUANG_YA -> 25.2603F;
            case TAI_BEI -> 15.9339F;
            case JIN_YU -> 59.3104F;
            case XUAN_YUAN -> 51.8769F;
            case JIAO_REN -> 56.482F;
            case QINGXIAO_YULIN -> 71.1817F;
            case QINGQIU_FOX -> 18.444136F;
            case HUANGSHULANG -> 14.0F;
            case SHIYUAN_GUYAN -> 1158.6625F;
            case TAOTIE -> 46.69772F;
            case TAOTIE_KING -> 119.12184F;
            case QINGLONG -> 97.13857F;
            case BAISHE -> 8.66661F;
            case JIANGSHI_ZI, JIANGSHI_BAI, JIANGSHI_LV, JIANGSHI_MAO,
                    JIANGSHI_FEI, JIANGSHI_YOU, JIANGSHI_FU, JIANGSHI_BU -> 39.65F;
            case MOWU_NIE_NANG_RUSHOU -> 19.307783F;
            case MOWU_JIE_LIEZHUA -> 32.5956F;
            case MAOYAO -> 19.731220F;
            case MOWU_YANYI_LIAOMO -> 33.51675F;
            case MOWU_FUE_JITAI -> 54.364582F;
            case MOWU_SHIXUE_HUANCHONG -> 74.61226F;
            case MOWU_YUANHAI_JUMO -> 103.11593F;
            case MOWU_XUGUAN_YANMU -> 154.88388F;
            case MOWU_MINGZHONG_FUHAI -> 245.7799F;
            case MOWU_LIEJI_FUYUE -> 237.6871F;
            case MOWU_CHUILU_CHAOYAN -> 841.841F;
        };
    }

    public static boolean hasFemaleVariant(@Nullable BeastLineage lineage) {
        return lineage == BeastLineage.JIAO_REN;
    }

    public static float beastHeightBlocks(@Nullable BeastLineage lineage) {
        return nativeHeightUnits(lineage) * renderScale(lineage) / MODEL_UNITS_PER_BLOCK;
    }

    public static float nameTagHeightBlocks(@Nullable BeastLineage lineage, float gapBlocks) {
        // The name tag sits gap blocks above the scaled model top; for example, XUAN_TING gives 55
        // × 0.52 / 16 + 0.5 = 2.2875.
        return beastHeightBlocks(lineage) + gapBlocks;
    }

    public static float nameTagHeightBlocks(@Nullable BeastLineage lineage) {
        return nameTagHeightBlocks(lineage, NAME_TAG_GAP_BLOCKS);
    }
}
