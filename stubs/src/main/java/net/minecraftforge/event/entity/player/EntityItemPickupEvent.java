// Stand-in for Forge's EntityItemPickupEvent: a player is about to pick up an item entity; cancel to leave it lying.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

@net.minecraftforge.eventbus.api.Cancelable
public class EntityItemPickupEvent extends PlayerEvent {
    private final ItemEntity item;

    public EntityItemPickupEvent(Player player, ItemEntity item) {
        super(player);
        this.item = item;
    }

    /** The item entity being picked up. */
    public ItemEntity getItem() {
        return item;
    }
}
