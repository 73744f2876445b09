/*
 * Teaches a technique to a Maid when she has not learned it yet and both the prerequisite check
 * and the realm, spirit root and physique check allow it. After learning, the technique is
 * equipped automatically only if nothing is equipped yet. It then goes into the lowest slot that
 * is unlocked, empty and accepts the placement.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniquePrerequisites;

/** Teaching techniques to a Maid; equips the first one into a free slot. */
public final class MaidTechniqueTeaching {
    private MaidTechniqueTeaching() {}

    public static boolean canLearn(MaidCultivationState state, Technique technique) {
        CultivationData data = state.data();
        return technique != null
                && !data.getLearnedTechniques().contains(technique.id())
                && TechniquePrerequisites.learnBlocker(data, technique).isEmpty()
                && SpiritRootBonusHelper.canLearnTechnique(
                        data.getRealm(), data.getSpiritRoot(), data.getPhysique(), technique);
    }

    public static void learn(MaidCultivationState state, Technique technique) {
        // A refused technique is ignored without any signal; canLearn reports the same decision
        // beforehand.
        if (!canLearn(state, technique)) return;
        CultivationData data = state.data();
        data.learnTechnique(technique.id());
        // With any technique already equipped, the new one stays learned but unequipped.
        if (data.hasEquippedTechnique()) return;
        for (int slot = 0; slot < data.humanTechniqueCapacity(); slot++) {
            if (!state.techniqueLocked(slot)
                    && data.getEquippedTechniqueSlots().get(slot).isEmpty()
                    && MaidTechniqueLoadout.place(state, technique.id(), slot)) {
                return;
            }
        }
    }
}
