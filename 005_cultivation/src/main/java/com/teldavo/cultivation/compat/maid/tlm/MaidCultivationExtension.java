/*
 * Connects the cultivation mod to Touhou Little Maid, which loads this class through its extension
 * annotation. The constructor installs the shared TlmMaidBridge behind MaidCultivationAccess and
 * subscribes it to Forge events, so the bridge is in place before the registration callbacks use
 * it. The overrides then register the command task, the bridge's task data, the extra maid brain
 * and the casting animations.
 */
package com.teldavo.cultivation.compat.maid.tlm;

import com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension;
import com.github.tartaricacid.touhoulittlemaid.client.animation.HardcodedAnimationManger;
import com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.magic.MagicCastingAnimationManager;
import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.ExtraMaidBrainManager;
import com.github.tartaricacid.touhoulittlemaid.entity.data.TaskDataRegister;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;

import net.minecraftforge.common.MinecraftForge;

@LittleMaidExtension
public final class MaidCultivationExtension implements ILittleMaid {
    public MaidCultivationExtension() {
        // The bridge is installed before any callback, so brain and task code calling
        // MaidCultivationAccess finds it.
        MaidCultivationAccess.install(TlmMaidBridge.INSTANCE);
        MinecraftForge.EVENT_BUS.register(TlmMaidBridge.INSTANCE);
    }

    @Override
    public void addMaidTask(TaskManager manager) {
        manager.add(MaidCommandTask.INSTANCE);
    }

    @Override
    public void registerTaskData(TaskDataRegister register) {
        register.register(TlmMaidBridge.DATA);
    }

    @Override
    public void addExtraMaidBrain(ExtraMaidBrainManager manager) {
        manager.addExtraMaidBrain(new MaidCultivationBrain());
    }

    @Override
    public void registerMagicCastingAnimation(MagicCastingAnimationManager manager) {
        manager.register(new MaidCastingAnimations());
        // Client-side registration happens here as well, next to the casting animation manager.
        MaidCastingAnimations.registerClient();
    }

    @Override
    public void addHardcodeAnimation(HardcodedAnimationManger manager) {
        // A separate MaidCastingAnimations instance is used for the hardcoded animations.
        manager.addMaidAnimation(new MaidCastingAnimations());
    }
}
