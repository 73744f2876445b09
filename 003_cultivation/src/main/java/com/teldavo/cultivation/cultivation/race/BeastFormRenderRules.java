/*
 * Turns a beast lineage into render numbers and decides which renderer owns the whole body. A
 * lineage's native model height in units feeds renderScale, which shrinks tall models toward the
 * 1.8-block cap. Height times scale gives the world height in blocks, and the name tag sits a gap
 * above that. wholeBodyOwner checks four special-state flags in a fixed order, and only then asks
 * isBeastShaped whether a demon in beast form with a known lineage takes over; rendersAsBeast just
 * compares that result. All methods are static, and a null lineage counts as a one-block model.
 */
package com.teldavo.cultivation.cultivation.race;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;

import org.jetbrains.annotations.Nullable;

/**
 * 兽形呈现规则。
 *
 * <p>这些规则只负责模型缩放、整体渲染归属和名牌高度，不涉及属性计算。</p>
 */
public final class BeastFormRenderRules {

    /**
     * 整体渲染的归属。
     *
     * <p>枚举顺序就是优先级：遁空、魂体、元婴出窍和法身都先于兽形接管全身。</p>
     */
    public enum WholeBodyOwner {
        VOID_ESCAPE,
        SOUL_STATE,
        NASCENT_SOUL_PROJECTION,
        DHARMA_BODY,
        BEAST_FORM,
        VANILLA
    }

    /** 模型逻辑单位。16 单位对应一个 Minecraft 方块。 */
    public static final float MODEL_UNITS_PER_BLOCK = 16.0F;

    /** 兽形模型的身高上限（方块）；超过此高度的模型会被整体缩小。 */
    public static final float MAX_BEAST_HEIGHT_BLOCKS = 1.8F;

    /**
     * 各血脉兽形模型的原始身高（模型单位）。
     *
     * <p>无血脉时按一格高处理。</p>
     */
    public static float nativeHeightUnits(@Nullable BeastLineage lineage) {
        // A null lineage yields 16 units, so beastHeightBlocks gives exactly 1.0 block and the
        // default name tag sits at 1.5.
        if (lineage == null) {
            return MODEL_UNITS_PER_BLOCK; // 无物种按一格处理
        }
        // The switch has no default, so adding a lineage constant without a height here stops
        // compilation.
        return switch (lineage) {
            case TAI_BEI -> 15.9339F;
            case SHUANG_YA -> 25.2603F;
            case XUAN_TING -> 55.0F;
            case XUAN_WU -> 15.0F;
            case JIN_YU -> 59.3104F;
            case XUAN_YUAN -> 51.8769F;
            case JIAO_REN -> 56.482F;
            case QINGXIAO_YULIN -> 71.1817F;
            case QINGQIU_FOX -> 18.444136F;
            case HUANGSHULANG -> 14.0F;
        };
    }

    /** 整体渲染缩放：未超过身高上限时为 1.0，否则按上限缩小。 */
    public static float renderScale(@Nullable BeastLineage lineage) {
        if (lineage == null) {
            return 1.0F;
        }
        // 这两个血脉始终保持原始尺寸，不受身高上限约束。
        if (lineage == BeastLineage.JIAO_REN || lineage == BeastLineage.QINGQIU_FOX) {
            // JIAO_REN therefore renders at its full 56.482 units, about 3.53 blocks, which is
            // above the cap.
            return 1.0F;
        }
        // Example for XUAN_TING: the cap is 1.8 × 16 = 28.8 units, and 28.8 / 55 ≈ 0.5236, which
        // floors to 0.52. TAI_BEI at 15.93 units gives a ratio above 1 and keeps scale 1.0.
        float nativeHeight = nativeHeightUnits(lineage);
        float capScale = (MAX_BEAST_HEIGHT_BLOCKS * MODEL_UNITS_PER_BLOCK) / nativeHeight;
        if (capScale >= 1.0F) {
            return 1.0F;
        }
        // 向下取整到两位小数，保证缩放后不超过上限。
        return (float) (Math.floor(capScale * 100.0D) / 100.0D);
    }

    /** 是否有单独的雌性模型。 */
    public static boolean hasFemaleVariant(@Nullable BeastLineage lineage) {
        return lineage == BeastLineage.JIAO_REN;
    }

    /** 兽形在世界中的最终身高（方块）。 */
    public static float beastHeightBlocks(@Nullable BeastLineage lineage) {
        // Uses the same floored scale as rendering, so XUAN_TING comes out at 55 × 0.52 / 16 =
        // 1.7875 blocks, not exactly 1.8.
        return (nativeHeightUnits(lineage) * renderScale(lineage)) / MODEL_UNITS_PER_BLOCK;
    }

    /** 名牌的本地 Y（方块）：兽形顶部加上给定的间隙。 */
    public static float nameTagHeightBlocks(@Nullable BeastLineage lineage, float gapBlocks) {
        // The gap is added in blocks after scaling, so it does not shrink with the model.
        return beastHeightBlocks(lineage) + gapBlocks;
    }

    /** 名牌与兽形顶部之间的默认间隙（方块）。 */
    public static final float NAME_TAG_GAP_BLOCKS = 0.5F;

    /** 使用默认间隙的名牌高度。 */
    public static float nameTagHeightBlocks(@Nullable BeastLineage lineage) {
        return nameTagHeightBlocks(lineage, NAME_TAG_GAP_BLOCKS);
    }

    private BeastFormRenderRules() {
    }

    /** 特殊状态依次优先；都不在时才区分兽形与原版整体渲染。 */
    public static WholeBodyOwner wholeBodyOwner(
            @Nullable Race race,
            boolean humanForm,
            @Nullable BeastLineage lineage,
            boolean voidEscape,
            boolean soulState,
            boolean nascentSoulProjection,
            boolean dharmaBody) {
        // The first true flag wins, so with both voidEscape and dharmaBody set the result is
        // VOID_ESCAPE; the checks follow the enum's declaration order.
        if (voidEscape) {
            return WholeBodyOwner.VOID_ESCAPE;
        }
        if (soulState) {
            return WholeBodyOwner.SOUL_STATE;
        }
        if (nascentSoulProjection) {
            return WholeBodyOwner.NASCENT_SOUL_PROJECTION;
        }
        if (dharmaBody) {
            return WholeBodyOwner.DHARMA_BODY;
        }
        // Reached only when all four flags are false.
        return isBeastShaped(race, humanForm, lineage)
                ? WholeBodyOwner.BEAST_FORM : WholeBodyOwner.VANILLA;
    }

    /** 是否由兽形模型接管整体渲染。 */
    public static boolean rendersAsBeast(@Nullable Race race, boolean humanForm,
            @Nullable BeastLineage lineage, boolean voidEscape, boolean soulState,
            boolean nascentSoulProjection, boolean dharmaBody) {
        return wholeBodyOwner(race, humanForm, lineage, voidEscape, soulState,
                nascentSoulProjection, dharmaBody) == WholeBodyOwner.BEAST_FORM;
    }

    /** 以血脉 id 字符串为参数的重载。 */
    public static boolean rendersAsBeast(@Nullable Race race, boolean humanForm,
            @Nullable String bloodlineId, boolean voidEscape, boolean soulState,
            boolean nascentSoulProjection, boolean dharmaBody) {
        // The id goes through BeastLineage.byId; a null result makes the answer false, the same as
        // a null lineage.
        return rendersAsBeast(race, humanForm, BeastLineage.byId(bloodlineId),
                voidEscape, soulState, nascentSoulProjection, dharmaBody);
    }

    public static boolean isBeastShaped(@Nullable Race race, boolean humanForm, @Nullable BeastLineage lineage) {
        // Needs all three conditions: race DEMON, beast form and a resolved lineage. A half-demon
        // is never beast-shaped here.
        return race == Race.DEMON && !humanForm && lineage != null;
    }

    public static boolean isBeastShaped(@Nullable Race race, boolean humanForm, @Nullable String bloodlineId) {
        return isBeastShaped(race, humanForm, BeastLineage.byId(bloodlineId));
    }
}
