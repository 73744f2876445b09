// Stand-in for Touhou Little Maid's IExtraMaidBrain: extra brain behaviours (with priorities) an extension adds to every maid.
package com.github.tartaricacid.touhoulittlemaid.api.entity.ai;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.datafixers.util.Pair;
import java.util.List;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;

public interface IExtraMaidBrain {
    /** Behaviours that always run. */
    default List<Pair<Integer, BehaviorControl<? super EntityMaid>>> getCoreBehaviors() {
        return List.of();
    }

    /** Behaviours for the idle schedule. */
    default List<Pair<Integer, BehaviorControl<? super EntityMaid>>> getIdleBehaviors() {
        return List.of();
    }

    /** Behaviours for the work schedule. */
    default List<Pair<Integer, BehaviorControl<? super EntityMaid>>> getWorkBehaviors() {
        return List.of();
    }
}
