// Stand-in for Minecraft's BlockStateProperties: the shared block state properties the mod reads (named by field).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    /** WATERLOGGED */
    public static final BooleanProperty f_61362_ = BooleanProperty.m_61465_("waterlogged");
    /** A facing (the mod sets it to a side's direction). */
    public static final DirectionProperty f_61372_ = DirectionProperty.m_156003_("facing", Direction.values());
    /** HORIZONTAL_FACING: one of the four horizontal directions. */
    public static final DirectionProperty f_61374_ = DirectionProperty.m_156003_("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    /** DOUBLE_BLOCK_HALF */
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class);
    /** A 0-15 level (positive while the block holds something). */
    public static final IntegerProperty f_61426_ = IntegerProperty.m_61631_("f_61426_", 0, 15);
    /** HANGING */
    public static final BooleanProperty f_61435_ = BooleanProperty.m_61465_("hanging");
    /** LIT */
    public static final BooleanProperty f_61443_ = BooleanProperty.m_61465_("lit");
    /** POWERED */
    public static final BooleanProperty f_61448_ = BooleanProperty.m_61465_("powered");

    private BlockStateProperties() {
    }

    /** ATTACH_FACE: whether the block hangs from the floor, a wall or the ceiling */
    public static final EnumProperty<AttachFace> f_61376_ = EnumProperty.m_61587_("face", AttachFace.class);

    /** AGE_15: an age from 0 to 15 (fire, cactus, sugar cane) */
    public static final IntegerProperty f_61410_ = IntegerProperty.m_61631_("age", 0, 15);
}
