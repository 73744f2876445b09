// Stand-in for Minecraft's FollowParentGoal: a young animal walks after a grown one of its kind nearby.
package net.minecraft.world.entity.ai.goal;

import java.util.List;
import net.minecraft.world.entity.animal.Animal;

public class FollowParentGoal extends Goal {
    private final Animal animal;
    private final double speedModifier;
    private Animal parent;

    public FollowParentGoal(Animal animal, double speedModifier) {
        this.animal = animal;
        this.speedModifier = speedModifier;
    }

    @Override
    public boolean m_8036_() {
        if (!animal.m_6162_() || animal.m_9236_() == null) {
            return false;
        }
        List<? extends Animal> near = animal.m_9236_().m_6443_(animal.getClass(), animal.m_20191_().m_82400_(8.0),
                other -> other != animal && !other.m_6162_());
        // Takes the first adult found, where Minecraft picks the nearest and skips one closer than
        // three blocks.
        parent = near.isEmpty() ? null : near.get(0);
        return parent != null;
    }

    @Override
    public boolean m_8045_() {
        return parent != null && parent.m_6084_() && animal.m_6162_() && animal.m_20280_(parent) < 16.0 * 16.0;
    }

    @Override
    public void m_8037_() {
        if (parent != null) {
            animal.m_21573_().m_5624_(parent, speedModifier);
        }
    }

    @Override
    public void m_8041_() {
        parent = null;
    }
}
