/*
 * Reports the block position a storage belongs to.
 */
package com.teldavo.cultivation.technology;

import net.minecraft.core.BlockPos;

public interface LocatedStorage {
    BlockPos storagePosition();
}
