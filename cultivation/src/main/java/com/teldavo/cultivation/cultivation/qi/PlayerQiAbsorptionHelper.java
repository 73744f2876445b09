package com.teldavo.cultivation.cultivation.qi;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;

/**
 * The player's side of Qi absorption, on the same rules the sect NPCs use: a player absorbs at the
 * realm's base multiplier only with an equipped technique and a body that can cultivate.
 */
public final class PlayerQiAbsorptionHelper {
    private PlayerQiAbsorptionHelper() {
    }

    /** The player's base absorb multiplier: the shared rule on the realm, the technique and the physique. */
    public static double baseAbsorbMultiplier(CultivationData data) {
        if (data == null) return 0.0D;
        return CultivationProgressionRules.baseAbsorbMultiplier(data.getRealm(), data.hasEquippedTechnique(),
                PhysiqueBonusHelper.canCultivate(data.getPhysique()));
    }
}
