// Stand-in for Touhou Little Maid's IMagicCastingState: the casting a maid is doing, for its casting animation.
package com.github.tartaricacid.touhoulittlemaid.api.animation;

public interface IMagicCastingState {
    /** The stage of a cast. */
    enum CastingPhase {
        NONE,
        CHARGING,
        CASTING,
        INSTANT
    }

    CastingPhase getCurrentPhase();

    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
