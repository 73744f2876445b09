/*
 * Ages a maid's cultivation data on the server by a fixed amount per server tick, adding the same
 * years to bone age and chronological age. A weak map keyed by entity remembers the last server
 * tick counted for each maid. Repeated calls within one server tick therefore add age only once.
 */
package com.teldavo.cultivation.compat.maid;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

public final class MaidLongevity {
    private static final Map<LivingEntity, Integer> LAST_TICK = new WeakHashMap<>();

    private MaidLongevity() {
    }

    public static void tick(LivingEntity maid, MaidCultivationState state) {
        if (maid.m_9236_().f_46443_ || !maid.m_6084_() || maid.m_213877_()) {
            return;
        }
        int tick = maid.m_20194_().m_129921_();
        // The previous value returned by put is compared with the current server tick. A match
        // means this tick was already counted.
        Integer last = LAST_TICK.put(maid, tick);
        if (last != null && last == tick) {
            return;
        }
        // 1/24000 of a year per server tick
        double years = 4.1666666666666665e-05;
        state.data().addBoneAge(years);
        state.data().advanceChronologicalAge(years);
    }
}
