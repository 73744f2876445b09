// Stand-in for Minecraft's TickingBlockEntity: one block entity's ticker as the level runs it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public interface TickingBlockEntity {
    /** tick */
    void m_142224_();

    /** isRemoved */
    boolean m_142220_();

    /** getPos */
    BlockPos m_142689_();

    /** getType: a name for the ticker's block entity type */
    String m_142280_();
}
