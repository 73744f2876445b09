// Stand-in for Forge's BlockEvent: events about one block in a level (broken, placed, neighbours told, fluid, trampled).
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /** A player is about to break the block; cancel to keep it. */
    @Cancelable
    public static class BreakEvent extends BlockEvent {
        private final Player player;

        public BreakEvent(LevelAccessor level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }
    }

    /** An entity placed the block; cancel to undo the placing. */
    @Cancelable
    public static class EntityPlaceEvent extends BlockEvent {
        private final Entity entity;

        public EntityPlaceEvent(LevelAccessor level, BlockPos pos, BlockState placed, Entity entity) {
            super(level, pos, placed);
            this.entity = entity;
        }

        /** The state that was placed. */
        public BlockState getPlacedBlock() {
            return getState();
        }

        public Entity getEntity() {
            return entity;
        }
    }

    /** The block told its neighbours that it changed; cancel to keep them from hearing. */
    @Cancelable
    public static class NeighborNotifyEvent extends BlockEvent {
        public NeighborNotifyEvent(LevelAccessor level, BlockPos pos, BlockState state) {
            super(level, pos, state);
        }
    }

    /** A fluid is about to put a block here; cancel to stop it. */
    @Cancelable
    public static class FluidPlaceBlockEvent extends BlockEvent {
        public FluidPlaceBlockEvent(LevelAccessor level, BlockPos pos, BlockState newState) {
            super(level, pos, newState);
        }
    }

    /** An entity is about to trample farmland; cancel to keep it. */
    @Cancelable
    public static class FarmlandTrampleEvent extends BlockEvent {
        private final Entity entity;

        public FarmlandTrampleEvent(LevelAccessor level, BlockPos pos, BlockState state, Entity entity) {
            super(level, pos, state);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }
    }

    /** A player is about to change a block with a tool (strip, till, flatten); cancel to stop it. */
    @Cancelable
    public static class BlockToolModificationEvent extends BlockEvent {
        private final Player player;

        public BlockToolModificationEvent(LevelAccessor level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }
    }

    /** An entity placed a block that fills several positions (a bed, a door); cancel to undo it. */
    @Cancelable
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final java.util.List<net.minecraftforge.common.util.BlockSnapshot> replaced;

        public EntityMultiPlaceEvent(java.util.List<net.minecraftforge.common.util.BlockSnapshot> replaced, BlockState placed, Entity entity) {
            super(replaced.get(0).getLevel(), replaced.get(0).getPos(), placed, entity);
            this.replaced = java.util.List.copyOf(replaced);
        }

        /** One snapshot per position the placement fills. */
        public java.util.List<net.minecraftforge.common.util.BlockSnapshot> getReplacedBlockSnapshots() {
            return replaced;
        }
    }
}
