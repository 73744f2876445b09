// Stand-in for Minecraft's StandingSignBlock: a sign standing on the ground.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Unlike Minecraft's, this stub registers no rotation or waterlogged property.
 */
public class StandingSignBlock extends SignBlock {

    public StandingSignBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
