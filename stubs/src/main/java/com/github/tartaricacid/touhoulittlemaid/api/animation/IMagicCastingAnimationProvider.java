// Stand-in for Touhou Little Maid's IMagicCastingAnimationProvider: tells whether a maid is casting and which animation plays.
package com.github.tartaricacid.touhoulittlemaid.api.animation;

import com.github.tartaricacid.touhoulittlemaid.api.entity.IMaid;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.AnimationBuilder;

public interface IMagicCastingAnimationProvider {
    /** The maid's casting now, or null when this provider has nothing to play. */
    IMagicCastingState getMagicCastingState(IMaid maid);

    AnimationBuilder getAnimationBuilder(IMaid maid, IMagicCastingState state);

    /** Providers with a higher priority are asked first. */
    default int getPriority() {
        return 0;
    }
}
