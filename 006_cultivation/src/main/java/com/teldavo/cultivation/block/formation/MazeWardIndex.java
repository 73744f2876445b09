/*
 * Level-saved index of active maze formations, stored under a fixed data name and backed by an
 * ActiveDomeIndex. register adds, updates or drops a core's dome from the core's current state and
 * flags the data as changed only when the stored dome differs or is removed. Saving takes a
 * snapshot of the dome list, so the write step works from a fixed copy.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.util.AsyncSavedData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

public final class MazeWardIndex extends AsyncSavedData {
    private final ActiveDomeIndex geometry;

    public MazeWardIndex() {
        this(new ActiveDomeIndex());
    }

    private MazeWardIndex(ActiveDomeIndex geometry) {
        this.geometry = geometry;
    }

    public static MazeWardIndex get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                tag -> new MazeWardIndex(ActiveDomeIndex.load(tag)),
                MazeWardIndex::new,
                "teldavo_maze_wards265");
    }

    public ActiveDomeIndex geometry() {
        return geometry;
    }

    /**
     * An inactive core, or one without a maze formation, is removed rather than stored. The sect
     * is looked up only the first time a core is registered; after that the stored sect is reused,
     * and it stays an empty string if that first lookup found no record.
     */
    public void register(ServerLevel level, FormationCorePlateBlockEntity core) {
        if (!core.isActive() || !core.hasActiveFormation(FormationType.MAZE)) {
            remove(core.m_58899_());
            return;
        }
        ActiveDomeIndex.Dome old = geometry.atCore(core.m_58899_());
        String sect = old == null ? "" : old.sect();
        if (old == null) {
            SectSavedData.SectRecord record = SectSavedData.get(level).findGeneratedSectByCore(level, core.m_58899_());
            if (record != null) sect = record.id;
        }
        ActiveDomeIndex.Dome next = new ActiveDomeIndex.Dome(core.m_58899_(), core.transportId(),
                core.activationOwner(), sect, core.getActiveFlagTier(FormationType.MAZE).id(),
                core.getActiveSpheres(FormationType.MAZE), core.getCustomName());
        // Comparing against the old dome avoids flagging the data as changed when a repeated
        // register call alters nothing.
        if (!next.equals(old)) {
            geometry.put(next);
            m_77762_();
        }
    }

    /**
     * Flags the data as changed only when a dome was actually removed.
     */
    public void remove(BlockPos core) {
        if (geometry.removeGeometry(core)) m_77762_();
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) { return geometry.m_7176_(tag); }

    @Override
    protected Snapshot captureSaveSnapshot() {
        // Copies the list now so the deferred writer serializes the domes present at capture time,
        // even if the index changes later; the second action does nothing.
        List<ActiveDomeIndex.Dome> snapshot = List.copyOf(geometry.all());
        return new Snapshot(() -> ActiveDomeIndex.write(new CompoundTag(), snapshot), () -> { });
    }
}
