/*
 * Decides whether a block entity can serve as a world-qi storage block by matching its concrete
 * type. It also requires that the block entity has a level and that SpiritLockHandler does not
 * report its position locked. Spirit-vein cores are checked by one predicate; alchemy, refining
 * and formation cores share the other.
 */
package com.teldavo.cultivation.util;

import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlockEntity;
import com.teldavo.cultivation.event.SpiritLockHandler;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Predicates telling whether a block entity is an unlocked world-qi storage block.
 * Locked blocks never qualify.
 */
public final class QiStorageBlocks {
    private QiStorageBlocks() {}

    /**
     * Returns false for null, for any other type, for a core with no level, and for a locked
     * position.
     */
    public static boolean isUnlockedSpiritVeinCore(@Nullable BlockEntity be) {
        if (be instanceof SpiritVeinCoreBlockEntity core) {
            Level level = core.m_58904_();
            return level != null && !SpiritLockHandler.isBlockLocked(level, core.m_58899_());
        }
        return false;
    }

    /**
     * Spirit-vein cores don't qualify here. In each branch the null-level check runs first, so
     * isBlockLocked is never called with a null level.
     */
    public static boolean isUnlockedStorageTarget(@Nullable BlockEntity be) {
        if (be instanceof AlchemyCoreBlockEntity alchemyCore) {
            return alchemyCore.m_58904_() != null && !SpiritLockHandler.isBlockLocked(alchemyCore.m_58904_(), alchemyCore.m_58899_());
        }
        if (be instanceof RefiningCoreBlockEntity refiningCore) {
            return refiningCore.m_58904_() != null && !SpiritLockHandler.isBlockLocked(refiningCore.m_58904_(), refiningCore.m_58899_());
        }
        if (be instanceof FormationCorePlateBlockEntity formationCore) {
            return formationCore.m_58904_() != null && !SpiritLockHandler.isBlockLocked(formationCore.m_58904_(), formationCore.m_58899_());
        }
        return false;
    }
}
