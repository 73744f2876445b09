// Stand-in for Forge's SleepingTimeCheckEvent: asks whether the time allows a player to sleep (ALLOW, DENY or DEFAULT for the game's own rule).
package net.minecraftforge.event.entity.player;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class SleepingTimeCheckEvent extends PlayerEvent {
    private final Optional<BlockPos> sleepingLocation;

    public SleepingTimeCheckEvent(Player player, Optional<BlockPos> sleepingLocation) {
        super(player);
        this.sleepingLocation = sleepingLocation;
    }

    /** Where the player sleeps (the bed), when known. */
    public Optional<BlockPos> getSleepingLocation() {
        return sleepingLocation;
    }
}
