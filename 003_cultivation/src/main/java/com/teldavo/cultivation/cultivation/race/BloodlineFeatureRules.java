/*
 * Decides whether a bloodline's feature parts are shown for a given race and form; the string
 * overload first resolves the id through BeastLineage.byId.
 */
package com.teldavo.cultivation.cultivation.race;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;

import org.jetbrains.annotations.Nullable;

/**
 * 血脉特征的可见性规则。
 */
public final class BloodlineFeatureRules {

    private BloodlineFeatureRules() {
    }

    /**
     * 是否显示该血脉特征。
     *
     * <p>只有带兽血脉的种族（半妖、妖族）才有血脉特征；半妖总是显示，妖族只在人形时显示。</p>
     */
    public static boolean visibleFor(@Nullable Race race, boolean humanForm, @Nullable String bloodlineId) {
        return visibleFor(race, humanForm, BeastLineage.byId(bloodlineId));
    }

    /** 以血脉枚举为参数的重载。 */
    public static boolean visibleFor(@Nullable Race race, boolean humanForm, @Nullable BeastLineage lineage) {
        if (race == null || lineage == null || !race.hasBeastBloodline()) {
            return false;
        }
        if (race == Race.HALF_DEMON) {
            return true;
        }
        // Only DEMON gets here. With a non-null lineage this is exactly the inverse of
        // BeastFormRenderRules.isBeastShaped, so features show precisely when the full beast model
        // is not used.
        return humanForm;
    }
}
