/*
 * Decides whether a block entity is an unlocked target for storing Qi, using two static predicates
 * that check the entity's concrete type. Tech blocks are judged only by their own needsQi(),
 * kind() and locked() state. Each other accepted type needs a non-null m_58904_() and passes it,
 * together with m_58899_(), to SpiritLockHandler.isBlockLocked.
 */
package com.teldavo.cultivation.util;

import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlockEntity;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.siege.SiegeBlockEntity;
import com.teldavo.cultivation.technology.TechBlockEntity;
import com.teldavo.cultivation.technology.TechKind;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Checks whether a block entity is an unlocked Qi storage target.
 */
public final class QiStorageBlocks {
    private QiStorageBlocks() {
    }

    public static boolean isUnlockedSpiritVeinCore(@Nullable BlockEntity be) {
        // The null check on m_58904_() runs first, so isBlockLocked is never called with a null
        // value; a null result counts as not unlocked.
        return be instanceof SpiritVeinCoreBlockEntity spiritVein
                && spiritVein.m_58904_() != null
                && !SpiritLockHandler.isBlockLocked(spiritVein.m_58904_(), spiritVein.m_58899_());
    }

    public static boolean isUnlockedStorageTarget(@Nullable BlockEntity be) {
        // Branches are tested in this order, so an entity matching several types gets the first
        // rule; null and all other types reach false.
        if (be instanceof TechBlockEntity tech) {
            // No spirit-lock lookup is made here; the tech block's own locked() flag decides.
            return (tech.needsQi() || tech.kind() == TechKind.RESERVOIR)
                    && !tech.locked();
        }
        if (be instanceof AlchemyCoreBlockEntity alchemy) {
            return alchemy.m_58904_() != null
                    && !SpiritLockHandler.isBlockLocked(alchemy.m_58904_(), alchemy.m_58899_());
        }
        if (be instanceof RefiningCoreBlockEntity refining) {
            return refining.m_58904_() != null
                    && !SpiritLockHandler.isBlockLocked(refining.m_58904_(), refining.m_58899_());
        }
        if (be instanceof FormationCorePlateBlockEntity formation) {
            return formation.m_58904_() != null
                    && !SpiritLockHandler.isBlockLocked(formation.m_58904_(), formation.m_58899_());
        }
        if (be instanceof SiegeBlockEntity siege) {
            // Only siege kinds with the spirit flag set qualify; otherwise short-circuiting skips
            // the lock lookup.
            return siege.kind().spirit && siege.m_58904_() != null
                    && !SpiritLockHandler.isBlockLocked(siege.m_58904_(), siege.m_58899_());
        }
        return false;
    }
}
