// Stand-in for Minecraft's MultifaceBlock: a thin growth that may cover several faces of its space (lichen, vines).
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public abstract class MultifaceBlock extends Block {
    private static final Map<Direction, BooleanProperty> FACES = new EnumMap<>(Direction.class);
    static {
        for (Direction direction : Direction.values()) {
            FACES.put(direction, BooleanProperty.m_61465_(direction.name().toLowerCase(java.util.Locale.ROOT)));
        }
    }

    protected MultifaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACES.values().toArray(new BooleanProperty[0]));
    }

    /** getFaceProperty: the property saying whether the growth covers that face */
    public static BooleanProperty m_153933_(Direction face) {
        return FACES.get(face);
    }
}
