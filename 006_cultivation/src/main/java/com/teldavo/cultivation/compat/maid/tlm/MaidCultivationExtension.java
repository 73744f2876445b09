/*
 * Connects the cultivation mod to the maid mod. TLM creates this annotated class, whose
 * constructor installs TlmMaidBridge as the shared access point and event listener. TLM then calls
 * each register method to add tasks, task data, the extra brain and casting animations.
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

/** Registers the mod's maid tasks, task data, brain behaviors and animations with TLM. */
@LittleMaidExtension
public final class MaidCultivationExtension implements ILittleMaid {

    /**
     * The bridge is in place before any registration hook runs, because TLM can only call those
     * methods on a constructed instance.
     */
    public MaidCultivationExtension() {
        MaidCultivationAccess.install(TlmMaidBridge.INSTANCE);
        MinecraftForge.EVENT_BUS.register(TlmMaidBridge.INSTANCE);
    }

    @Override public void addMaidTask(TaskManager manager) {
        manager.add(MaidCommandTask.INSTANCE);
        // Native command tasks come from a collection, so their number is decided there rather
        // than here.
        MaidNativeCommandTask.TASKS.forEach(manager::add);
        manager.add(MaidCraftingTask.ALCHEMY);
        manager.add(MaidCraftingTask.REFINING);
        manager.add(MaidHarvestTask.INSTANCE);
    }

    @Override public void registerTaskData(TaskDataRegister register) {
        register.register(TlmMaidBridge.DATA);
    }

    @Override public void addExtraMaidBrain(ExtraMaidBrainManager manager) {
        manager.addExtraMaidBrain(new MaidCultivationBrain());
    }

    /**
     * The casting animation is registered with TLM's manager and is also set up on the client side
     * through a static call.
     */
    @Override public void registerMagicCastingAnimation(MagicCastingAnimationManager manager) {
        manager.register(new MaidCastingAnimations());
        MaidCastingAnimations.registerClient();
    }

    @Override public void addHardcodeAnimation(HardcodedAnimationManger manager) {
        manager.addMaidAnimation(new MaidCastingAnimations());
    }
}
