/*
 * Gates and runs realm sedimentation exchanges for a Maid, either on request or automatically
 * during ticks. available holds the entity and state checks that both paths share. manual performs
 * a single exchange and reports whether it happened. tick, when auto-sedimentation is on, runs
 * exchangeAll and syncs only if something was exchanged.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.RealmSedimentation;
import com.teldavo.cultivation.event.TimeStasisHandler;

import net.minecraft.world.entity.LivingEntity;

public final class MaidSedimentation {
    private MaidSedimentation() {
    }

    public static boolean available(LivingEntity maid, MaidCultivationState state) {
        // A null maid or state gives false before any member is read, so callers may pass either
        // unchecked.
        return maid != null
                && maid.m_6084_()
                && !maid.m_213877_()
                && state != null
                && !MaidCultivationProgression.busy(maid)
                && !TimeStasisHandler.isEntityStopped(maid)
                && RealmSedimentation.available(state.data());
    }

    public static boolean manual(LivingEntity maid, MaidCultivationState state) {
        // Both manual and tick stop early when the level's f_46443_ flag is set, so exchanges
        // happen only where it is clear.
        return !maid.m_9236_().f_46443_
                && available(maid, state)
                && RealmSedimentation.exchange(state.data());
    }

    public static void tick(LivingEntity maid, MaidCultivationState state) {
        if (maid.m_9236_().f_46443_ || !state.autoSedimentation()) {
            return;
        }
        if (!available(maid, state)) {
            return;
        }
        // Syncing only on a positive count avoids sending updates on ticks where nothing changed.
        if (RealmSedimentation.exchangeAll(state.data()) > 0) {
            MaidCultivationAccess.sync(maid);
        }
    }
}
