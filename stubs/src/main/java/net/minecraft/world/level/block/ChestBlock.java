// Stand-in for Minecraft's ChestBlock: a chest, facing a way, single or one half of a double chest.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock extends Block implements EntityBlock {
    /** FACING: the way the chest's front faces. */
    public static final DirectionProperty f_51478_ = DirectionProperty.m_156003_("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    /** TYPE: single, or which half of a double chest. */
    public static final EnumProperty<ChestType> f_51479_ = EnumProperty.m_61587_("type", ChestType.class);

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_51478_, f_51479_);
    }

    /** getConnectedDirection: from one half of a double chest towards the other half (a left half's partner lies
     * clockwise of its facing, a right half's counter-clockwise). */
    public static Direction m_51584_(BlockState state) {
        Direction facing = state.m_61143_(f_51478_);
        return state.m_61143_(f_51479_) == ChestType.LEFT ? facing.m_122427_() : facing.m_122428_();
    }

    /** FACING (readable name). */
    public static final DirectionProperty FACING = f_51478_;
    /** TYPE (readable name). */
    public static final EnumProperty<ChestType> TYPE = f_51479_;

    /** getConnectedDirection (readable name). */
    public static Direction getConnectedDirection(BlockState state) {
        return m_51584_(state);
    }

    /** newBlockEntity: a chest holds its items in a chest block entity. */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos pos, BlockState state) {
        return new net.minecraft.world.level.block.entity.ChestBlockEntity(pos, state);
    }
}
