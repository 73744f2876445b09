// Stand-in for Forge's ForgeSpawnEggItem: a spawn egg of a registered entity type (looked up when used).
package net.minecraftforge.common;

import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;

public class ForgeSpawnEggItem extends net.minecraft.world.item.SpawnEggItem {
    private final Supplier<? extends EntityType<? extends Mob>> type;
    private final int backgroundColor;
    private final int highlightColor;

    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(properties);
        this.type = type;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    /** getType: the entity type the egg spawns (the tag may not override it here). */
    public EntityType<?> m_43228_(CompoundTag tag) {
        return type.get();
    }
}
