// Stand-in for Minecraft's BedBlock: a two-block bed (facing, head or foot, occupied).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BedBlock extends Block {
    /** FACING: the way from the foot to the head */
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty f_54117_ =
            net.minecraft.world.level.block.state.properties.DirectionProperty.m_156003_("facing",
                    net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.SOUTH,
                    net.minecraft.core.Direction.WEST, net.minecraft.core.Direction.EAST);
    /** PART: head or foot */
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.BedPart> f_49440_ =
            net.minecraft.world.level.block.state.properties.EnumProperty.m_61587_("part",
                    net.minecraft.world.level.block.state.properties.BedPart.class);
    /** OCCUPIED: someone lies in the bed */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty f_49441_ =
            net.minecraft.world.level.block.state.properties.BooleanProperty.m_61465_("occupied");

    public BedBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new bed is empty.
        m_49959_(m_49966_().m_61124_(f_49441_, false));
    }

    @Override
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(f_54117_, f_49440_, f_49441_);
    }
}
