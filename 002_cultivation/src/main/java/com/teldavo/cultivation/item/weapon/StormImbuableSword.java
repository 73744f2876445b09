/*
 * Declares each imbuable sword's storm-imbue timing, paralysis, ability and blade look.
 * StormImbueState reads imbueTagKey to find the sword's expiry stamp.
 */
package com.teldavo.cultivation.item.weapon;

import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;

/**
 * 可雷染剑的公共契约:各剑只声明自己的参数,雷染状态由 {@link StormImbueState} 统一读写。
 */
public interface StormImbuableSword {

    /**
     * NBT key under which StormImbueState reads and writes this sword's expiry.
     */
    String imbueTagKey();

    /** 一次雷染的持续 tick */
    int imbueDurationTicks();

    /** 雷染期间的雷法加成(%) */
    float spellLightningBonus();

    /** 一次触电的持续 tick */
    int paralysisTicks();

    int paralysisAmplifier();

    /** 本剑的雷染招式 */
    TreasureAbility stormImbueAbility();

    /** 剑身渲染外观 */
    BladeProfile bladeProfile();

    int coreRgb();

    int glowRgb();

    /** 雷染命中是否绘制雷光特效(默认关) */
    default boolean imbueHitDrawsBolt() {
        return false;
    }

    /** 雷染命中迸击的方块预算(默认关) */
    default int imbueHitBlockBudget() {
        return 0;
    }
}
