// Stand-in for Minecraft's GameEvent: a world event that listeners (sculk sensors, wardens) can hear.
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public class GameEvent {
    /** A block was placed (as the mod's planting callers send it). */
    public static final GameEvent f_157797_ = new GameEvent("block_place");

    private final String name;

    public GameEvent(String name) {
        this.name = name;
    }

    /** getName */
    public String m_157821_() {
        return name;
    }

    /** Who caused the event and the block state it concerns. */
    public record Context(Entity sourceEntity, BlockState affectedState) {
        /** of(entity, state) */
        public static Context m_223719_(Entity sourceEntity, BlockState affectedState) {
            return new Context(sourceEntity, affectedState);
        }
    }
}
