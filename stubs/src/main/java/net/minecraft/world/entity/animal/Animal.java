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
        return isFood(stack);
    }

    /** canMate */
    public boolean m_7848_(Animal other) {
        return other != this && other.getClass() == getClass();
    }

    private int inLove;

    /** isInLove */
    public boolean m_27593_() {
        return inLove > 0;
    }

    /** setInLoveTime */
    public void m_27601_(int ticks) {
        this.inLove = ticks;
    }

    /** canFallInLove: grown and not already in love */
    public boolean m_5957_() {
        return inLove <= 0;
    }

    /** checkAnimalSpawnRules: animals may spawn on any ground in the stand-in */
    public static boolean m_218104_(net.minecraft.world.entity.EntityType<? extends Animal> type,
                                    net.minecraft.world.level.LevelAccessor level, net.minecraft.world.entity.MobSpawnType reason,
                                    net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
        return true;
    }

    /** isFood (readable name; reached through m_6898_): nothing feeds a plain animal */
    public boolean isFood(net.minecraft.world.item.ItemStack stack) {
        return false;
    }

    public boolean isInLove() { return m_27593_(); }
}
