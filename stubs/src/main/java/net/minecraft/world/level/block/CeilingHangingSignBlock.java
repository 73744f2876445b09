// Stand-in for Minecraft's CeilingHangingSignBlock: a hanging sign under a ceiling.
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
 * Adds no block state properties, unlike Minecraft's, which adds rotation and attached properties.
 */
public class CeilingHangingSignBlock extends SignBlock {

    public CeilingHangingSignBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
