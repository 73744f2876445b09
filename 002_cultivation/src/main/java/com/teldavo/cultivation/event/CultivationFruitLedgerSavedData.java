/*
 * Keeps, per level, the tree anchors that have already fruited, stored as packed position longs in
 * a saved-data entry. get loads the entry or creates an empty one, and saving writes the set as a
 * long array. Each real change marks the data dirty so it is written again.
 */
package com.teldavo.cultivation.event;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists which trees have already consumed their one-time fruit roll. */
public final class CultivationFruitLedgerSavedData extends SavedData {
    private static final String DATA_NAME = "teldavo_cultivation_fruit_ledger";
    private static final String TAG_ANCHORS = "fruitedAnchors";

    private final LongOpenHashSet fruitedAnchors = new LongOpenHashSet();

    /**
     * Looks up the entry under DATA_NAME in the level's data storage, loading it or creating an
     * empty one on first use.
     */
    public static CultivationFruitLedgerSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                CultivationFruitLedgerSavedData::load, CultivationFruitLedgerSavedData::new, DATA_NAME);
    }

    private static CultivationFruitLedgerSavedData load(CompoundTag tag) {
        CultivationFruitLedgerSavedData data = new CultivationFruitLedgerSavedData();
        for (long anchor : tag.m_128467_(TAG_ANCHORS)) {
            data.fruitedAnchors.add(anchor);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128388_(TAG_ANCHORS, fruitedAnchors.toLongArray());
        return tag;
    }

    public boolean hasFruited(BlockPos treeAnchor) {
        return treeAnchor != null && fruitedAnchors.contains(treeAnchor.m_121878_());
    }

    /**
     * Marks dirty only when the anchor was newly added; null anchors are ignored.
     */
    public void markFruited(BlockPos treeAnchor) {
        if (treeAnchor != null && fruitedAnchors.add(treeAnchor.m_121878_())) {
            m_77762_();
        }
    }

    /** GameTest-only cleanup hook. */
    public void forgetForGameTest(BlockPos treeAnchor) {
        if (treeAnchor != null && fruitedAnchors.remove(treeAnchor.m_121878_())) {
            m_77762_();
        }
    }
}
