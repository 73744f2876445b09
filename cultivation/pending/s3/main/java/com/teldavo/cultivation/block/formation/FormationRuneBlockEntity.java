package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.registry.ModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class FormationRuneBlockEntity extends BlockEntity {
    public FormationRuneBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FORMATION_RUNE.get(), pos, state);
    }
}
