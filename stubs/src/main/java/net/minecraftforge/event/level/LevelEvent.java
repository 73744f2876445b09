// Stand-in for Forge's LevelEvent: a level loads, unloads or saves.
package net.minecraftforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Event;

public class LevelEvent extends Event {
    private final LevelAccessor level;

    public LevelEvent(LevelAccessor level) {
        this.level = level;
    }

    /** The level (a full Level for loaded levels; handlers test with instanceof). */
    public LevelAccessor getLevel() {
        return level;
    }

    /** The level was loaded. */
    public static class Load extends LevelEvent {
        public Load(Level level) {
            super(level);
        }
    }

    /** The level is being unloaded. */
    public static class Unload extends LevelEvent {
        public Unload(Level level) {
            super(level);
        }
    }

    /** The level is being saved. */
    public static class Save extends LevelEvent {
        public Save(Level level) {
            super(level);
        }
    }
}
