// Stand-in for Touhou Little Maid's GeckoLib AnimationBuilder: an ordered list of animations to play, once or looping.
package com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder;

import java.util.ArrayList;
import java.util.List;

public class AnimationBuilder {
    /** One queued animation by name, and whether it loops. */
    public record Entry(String name, boolean loop) {
    }

    private final List<Entry> animations = new ArrayList<>();

    public AnimationBuilder playOnce(String name) {
        animations.add(new Entry(name, false));
        return this;
    }

    public AnimationBuilder loop(String name) {
        animations.add(new Entry(name, true));
        return this;
    }

    public List<Entry> getRawAnimationList() {
        return animations;
    }
}
