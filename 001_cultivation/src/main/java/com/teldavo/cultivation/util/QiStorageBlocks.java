/*
 * Both checks apply one rule: the block entity must be of an accepted type, be attached to a
 * level, and have its position reported as not locked by SpiritLockHandler. The two methods accept
 * disjoint sets of types. A spirit vein core is not a storage target here, and the storage cores
 * do not pass as a spirit vein core.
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
 * Checks whether qi storage block entities are placed in a level and not spirit-locked.
 */
public final class QiStorageBlocks {
    private QiStorageBlocks() {
    }

    /**
     * A null or other-type argument gives false, as does a core with no level.
     */
    public static boolean isUnlockedSpiritVeinCore(@Nullable BlockEntity be) {
        if (be instanceof SpiritVeinCoreBlockEntity core) {
            Level level = core.m_58904_();
            return level != null && !SpiritLockHandler.isBlockLocked(level, core.m_58899_());
        }
        return false;
    }

    /**
     * Accepts only alchemy, refining and formation cores, each checked the same way. Anything
     * else, including null, gives false.
     */
    public static boolean isUnlockedStorageTarget(@Nullable BlockEntity be) {
        if (be instanceof AlchemyCoreBlockEntity core) {
            Level level = core.m_58904_();
            return level != null && !SpiritLockHandler.isBlockLocked(level, core.m_58899_());
        }
        if (be instanceof RefiningCoreBlockEntity refiningCore) {
            Level level = refiningCore.m_58904_();
            return level != null && !SpiritLockHandler.isBlockLocked(level, refiningCore.m_58899_());
        }
        if (be instanceof FormationCorePlateBlockEntity formationCore) {
            Level level = formationCore.m_58904_();
            return level != null && !SpiritLockHandler.isBlockLocked(level, formationCore.m_58899_());
        }
        return false;
    }
}
