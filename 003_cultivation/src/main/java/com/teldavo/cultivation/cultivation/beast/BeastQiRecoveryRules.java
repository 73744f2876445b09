/*
 * Computes a beast's natural qi recovery per second. It takes one part in BASE_DIVISOR of max qi,
 * with a minimum of 1, and adds the qi-sea zhenyuan bonus. It then applies the realm-pressure
 * penalty followed by the bloodline bonus, and floors the result at zero. suppressed reports when
 * a sustained domain blocks recovery.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.event.BloodlineTraitHandler;
import com.teldavo.cultivation.event.RealmPressureHandler;
import com.teldavo.cultivation.event.SustainedDomainCoordinator;

import net.minecraft.world.entity.LivingEntity;

/**
 * 妖兽真元回复规则。
 */
public final class BeastQiRecoveryRules {

    /**
     * Max qi is divided by this value, so 3,000 max qi yields a base of 20 per second.
     */
    public static final long BASE_DIVISOR = 150L;

    private BeastQiRecoveryRules() {
    }

    public static long perSecond(BeastCombatant beast) {
        return perSecond((CultivatorLike) beast);
    }

    public static long perSecond(CultivatorLike beast) {
        if (beast == null) {
            return 0L;
        }
        long maxQi = beast.maxQi();
        // A zero or negative max qi yields no recovery at all, rather than the minimum of 1.
        if (maxQi <= 0) {
            return 0L;
        }

        long base = Math.max(1L, maxQi / BASE_DIVISOR);
        long qiSeaBonus = BeastZhenyuanRules.qiRecoveryBonus(beast.getEffectiveZhenyuanAttrs());
        LivingEntity owner = beast.asEntity();
        // The penalty is applied before the bloodline bonus, so the bonus works on the
        // already-penalized amount.
        long penalized = RealmPressureHandler.applyQiRecoveryPenalty(owner, base + qiSeaBonus);
        return Math.max(0L, BloodlineTraitHandler.applyQiRecoveryBonus(owner, penalized));
    }

    public static boolean suppressed(BeastCombatant beast) {
        // A null beast counts as suppressed.
        return beast == null || SustainedDomainCoordinator.blocksNaturalQiRecovery(beast.asEntity());
    }
}
