package com.teldavo.cultivation.cultivation.qi.field;

import net.minecraft.core.BlockPos;

/**
 * A Qi field laid over an area (for example an active formation core plate). Fields are listed
 * in the level's {@link QiFieldRegistry} while active.
 */
public interface IQiFieldEffect {
    /** True when {@code pos} lies inside this field; by default a field covers every position. */
    default boolean covers(BlockPos pos) {
        return true;
    }
}
