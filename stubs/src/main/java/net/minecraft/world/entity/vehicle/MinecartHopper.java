// Stand-in for Minecraft's MinecartHopper: the minecart that carries a hopper.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MinecartHopper extends Entity {
    public MinecartHopper(EntityType<? extends MinecartHopper> type, Level level) {
        super(type, level);
    }
}
