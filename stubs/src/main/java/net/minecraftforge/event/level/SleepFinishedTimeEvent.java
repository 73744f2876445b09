// Stand-in for Forge's SleepFinishedTimeEvent: fired when everyone has slept; carries the day time the level moves to.
package net.minecraftforge.event.level;

import net.minecraft.server.level.ServerLevel;

public class SleepFinishedTimeEvent extends LevelEvent {
    private final long newTime;

    public SleepFinishedTimeEvent(ServerLevel level, long newTime) {
        super(level);
        this.newTime = newTime;
    }

    /** The day time the level will be set to. */
    public long getNewTime() {
        return newTime;
    }
}
