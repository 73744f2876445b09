// Stand-in for Touhou Little Maid's maid schedule positions: where a maid in home mode works.
package com.github.tartaricacid.touhoulittlemaid.entity.passive;

import net.minecraft.core.BlockPos;

public class SchedulePos {
    private BlockPos workPos;

    public SchedulePos(BlockPos workPos) {
        this.workPos = workPos;
    }

    public BlockPos getWorkPos() {
        return workPos;
    }

    public void setWorkPos(BlockPos workPos) {
        this.workPos = workPos;
    }
}
