// Stand-in for Touhou Little Maid's GeckoLib AnimatedGeoModel: a Gecko maid model's bones by name.
package com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnimatedGeoModel {
    private final Map<String, AnimatedGeoBone> bones = new LinkedHashMap<>();

    /** The model's bones by name. */
    public Map<String, AnimatedGeoBone> bones() {
        return bones;
    }
}
