// Stand-in for Minecraft's Animal: an ageable mob that breeds.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /** isFood: whether the stack can feed (and breed) this animal. */
    public boolean m_6898_(net.minecraft.world.item.ItemStack stack) {
        return false;
    }

    /** canMate */
    public boolean m_7848_(Animal other) {
        return other != this && other.getClass() == getClass();
    }
}
