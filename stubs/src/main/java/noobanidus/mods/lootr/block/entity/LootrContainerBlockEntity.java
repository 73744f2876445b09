// Stand-in for Lootr's container block entity: a 27-slot container whose loot is rolled for each player (ILootBlockEntity).
package noobanidus.mods.lootr.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import noobanidus.mods.lootr.api.blockentity.ILootBlockEntity;

public class LootrContainerBlockEntity extends ChestBlockEntity implements ILootBlockEntity {
    /** The type of these block entities. */
    public static final BlockEntityType<LootrContainerBlockEntity> TYPE =
            new BlockEntityType<>(LootrContainerBlockEntity::new, java.util.Set.of());

    public LootrContainerBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }
}
