// Stand-in for Minecraft's VineBlock: vines hanging on the sides (and under the top) of their space.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class VineBlock extends Block {
    private static final Map<Direction, BooleanProperty> FACES = new EnumMap<>(Direction.class);
    static {
        for (Direction direction : Direction.values()) {
            if (direction != Direction.DOWN) {
                FACES.put(direction, BooleanProperty.m_61465_(direction.name().toLowerCase(java.util.Locale.ROOT)));
            }
        }
    }

    public VineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACES.values().toArray(new BooleanProperty[0]));
    }

    /** getPropertyForFace: the property saying whether vines cover that side (none for the bottom) */
    public static BooleanProperty m_57883_(Direction face) {
        return FACES.get(face);
    }
}
