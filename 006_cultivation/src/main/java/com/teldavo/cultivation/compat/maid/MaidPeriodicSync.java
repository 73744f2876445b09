/*
 * Builds the client snapshot of a Maid's cultivation state and keeps, per state object, the last
 * snapshot that was sent. snapshot starts from saveForClient, adjusts a few entries, adds
 * PublicMaxQi and adds the medicine preview when there is one. remember stores an age-stripped
 * copy of a snapshot; needsFull builds a fresh snapshot and compares its age-stripped form with
 * that stored copy. The map is weak-keyed, so an entry lasts only while its state is reachable
 * elsewhere, and the two methods that touch it are synchronized.
 */
package com.teldavo.cultivation.compat.maid;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;

public final class MaidPeriodicSync {
    private static final Map<MaidCultivationState, CompoundTag> SENT = new WeakHashMap<>();

    private MaidPeriodicSync() {}

    public static CompoundTag snapshot(MaidCultivationState state) {
        CompoundTag tag = state.saveForClient();

        tag.m_128473_("ExtraEquipment");
        tag.m_128473_("ProgressState");
        tag.m_128473_("RewardLedger");
        tag.m_128356_("PublicMaxQi", state.data().getMaxQi());

        if (!state.medicinePreview().m_41619_()) {
            tag.m_128365_("MedicinePreview", state.medicinePreview().m_41739_(new CompoundTag()));
        }

        return tag;
    }

    public static synchronized void remember(MaidCultivationState state, CompoundTag snapshot) {
        SENT.put(state, withoutAges(snapshot));
    }

    public static synchronized boolean needsFull(MaidCultivationState state) {
        // Also true when nothing has been remembered for this state, because a built tag never
        // equals null.
        return !withoutAges(snapshot(state)).equals(SENT.get(state));
    }

    public static boolean sameExceptAges(CompoundTag before, CompoundTag after) {
        // A missing earlier snapshot always counts as a change.
        return before != null && withoutAges(before).equals(withoutAges(after));
    }

    /**
     * Copy of the snapshot with the bone and chronological age entries removed
     * from the cultivation data, so that the constantly drifting ages do not
     * count as a change when comparing snapshots.
     */
    private static CompoundTag withoutAges(CompoundTag snapshot) {
        CompoundTag out = new CompoundTag();
        CompoundTag data = new CompoundTag();

        for (String key : snapshot.m_128431_()) {
            if (!key.equals("Cultivation")) {
                out.m_128365_(key, snapshot.m_128423_(key));
            }
        }

        CompoundTag source = snapshot.m_128469_("Cultivation");
        for (String key : source.m_128431_()) {
            if (!key.equals("boneAge") && !key.equals("chronologicalAge")) {
                data.m_128365_(key, source.m_128423_(key));
            }
        }
        // The stripped Cultivation compound is always written back, so two snapshots match only
        // when every other Cultivation key matches as well.
        out.m_128365_("Cultivation", data);

        return out;
    }
}
