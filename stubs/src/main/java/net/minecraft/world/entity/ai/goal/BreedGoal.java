// Stand-in for Minecraft's BreedGoal: an animal seeks a mate to breed with (the stand-in keeps no love state, so it
// never starts on its own).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.animal.Animal;

public class BreedGoal extends Goal {
    private final Animal animal;
    private final double speedModifier;

    public BreedGoal(Animal animal, double speedModifier) {
        this.animal = animal;
        this.speedModifier = speedModifier;
    }

    @Override
    public boolean m_8036_() {
        return false;
    }
}
