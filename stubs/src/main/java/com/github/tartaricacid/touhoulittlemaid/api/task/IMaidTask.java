// Stand-in for Touhou Little Maid's IMaidTask: a job a maid can be set to (id, icon, brain behaviours, switches).
package com.github.tartaricacid.touhoulittlemaid.api.task;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.datafixers.util.Pair;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.item.ItemStack;

public interface IMaidTask {
    ResourceLocation getUid();

    ItemStack getIcon();

    /** The behaviours, with priorities, this task adds to the maid's brain. */
    List<Pair<Integer, BehaviorControl<? super EntityMaid>>> createBrainTasks(EntityMaid maid);

    /** Hidden tasks are left out of the task list shown to the player. */
    default boolean isHidden(EntityMaid maid) {
        return false;
    }

    default boolean enableLookAndRandomWalk(EntityMaid maid) {
        return true;
    }

    default boolean enablePanic(EntityMaid maid) {
        return true;
    }

    /** Whether the maid works around her work point rather than following. */
    default boolean workPointTask(EntityMaid maid) {
        return false;
    }

    /** Translation keys of the task's description lines. */
    default List<String> getDescription(EntityMaid maid) {
        return List.of();
    }
}
