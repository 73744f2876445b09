// Stand-in for Minecraft's BlockBehaviour: the shared base of blocks (properties, rotate/mirror hooks) and of block states.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** rotate: the state turned by a rotation (unchanged unless a block says otherwise). */
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state;
    }

    /** mirror: the state flipped by a mirror (unchanged unless a block says otherwise). */
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state;
    }

    /** How a block is built. */
    public static class Properties {
        /** of: fresh default properties. */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** copy: the properties of an existing block. */
        public static Properties m_60926_(BlockBehaviour block) {
            return new Properties();
        }
    }

    /** The behaviour shared by every block state. */
    public abstract static class BlockStateBase {
        private final Block owner;

        protected BlockStateBase(Block owner) {
            this.owner = owner;
        }

        /** getBlock */
        public Block m_60734_() {
            return owner;
        }

        /** is: whether this is a state of the block. */
        public boolean m_60713_(Block block) {
            return owner == block;
        }

        /** isAir */
        public boolean m_60795_() {
            return owner instanceof AirBlock;
        }

        /** rotate */
        public BlockState m_60717_(Rotation rotation) {
            return owner.m_6843_((BlockState) this, rotation);
        }
    }
}
