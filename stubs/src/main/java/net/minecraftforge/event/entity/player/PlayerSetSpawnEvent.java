// Stand-in for Forge's PlayerSetSpawnEvent: fired before a player's respawn point changes; cancel to keep the old one.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class PlayerSetSpawnEvent extends PlayerEvent {
    private final ResourceKey<Level> spawnLevel;
    private final BlockPos newSpawn;
    private final boolean forced;

    public PlayerSetSpawnEvent(Player player, ResourceKey<Level> spawnLevel, BlockPos newSpawn, boolean forced) {
        super(player);
        this.spawnLevel = spawnLevel;
        this.newSpawn = newSpawn;
        this.forced = forced;
    }

    /** The dimension of the new spawn. */
    public ResourceKey<Level> getSpawnLevel() {
        return spawnLevel;
    }

    /** The new spawn position, or null when the spawn is being cleared. */
    public BlockPos getNewSpawn() {
        return newSpawn;
    }

    /** Whether the spawn is forced (kept even without a bed or anchor there). */
    public boolean isForced() {
        return forced;
    }
}
