// Stand-in for Touhou Little Maid's HardcodedAnimationManger: the code-driven maid animations extensions add.
package com.github.tartaricacid.touhoulittlemaid.client.animation;

import com.github.tartaricacid.touhoulittlemaid.api.animation.ICustomAnimation;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Mob;

public class HardcodedAnimationManger {
    private final List<ICustomAnimation<Mob>> maidAnimations = new ArrayList<>();

    public void addMaidAnimation(ICustomAnimation<Mob> animation) {
        maidAnimations.add(animation);
    }

    public List<ICustomAnimation<Mob>> getMaidAnimations() {
        return maidAnimations;
    }
}
