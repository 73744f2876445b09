// Stand-in for Touhou Little Maid's ILittleMaid: an extension that adds tasks, task data, brain behaviours and animations.
package com.github.tartaricacid.touhoulittlemaid.api;

import com.github.tartaricacid.touhoulittlemaid.client.animation.HardcodedAnimationManger;
import com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.magic.MagicCastingAnimationManager;
import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.ExtraMaidBrainManager;
import com.github.tartaricacid.touhoulittlemaid.entity.data.TaskDataRegister;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;

public interface ILittleMaid {
    default void addMaidTask(TaskManager manager) {
    }

    default void registerTaskData(TaskDataRegister register) {
    }

    default void addExtraMaidBrain(ExtraMaidBrainManager manager) {
    }

    default void registerMagicCastingAnimation(MagicCastingAnimationManager manager) {
    }

    default void addHardcodeAnimation(HardcodedAnimationManger manager) {
    }
}
