// Stand-in for Touhou Little Maid's ICustomAnimation: code that poses a maid model's bones each frame.
package com.github.tartaricacid.touhoulittlemaid.api.animation;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoModel;
import java.util.HashMap;
import net.minecraft.world.entity.Mob;

public interface ICustomAnimation<T extends Mob> {
    /** Poses a native (bedrock) maid model. */
    default void setRotationAngles(T entity, HashMap<String, ? extends IModelRenderer> models, float limbSwing,
            float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    /** Poses a GeckoLib maid model. */
    default void setGeckoRotationAngles(T entity, AnimatedGeoModel model, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch) {
    }
}
