// Stand-in for Lootr's ILootrInventory: one player's own inventory of a Lootr container, tied to its position.
package noobanidus.mods.lootr.api.inventory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface ILootrInventory {
    /** Position of the container this inventory belongs to. */
    BlockPos getPos();

    /** The container's block entity in that level (null when it is gone). */
    BlockEntity getBlockEntity(Level level);
}
