/*
 * Defines a hidden maid task built on TaskIdle, with the id teldavo_cultivation:maid_command. Its
 * icon is the command banner item, and it turns off looking around, random walking and panic.
 */
package com.teldavo.cultivation.compat.maid.tlm;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskIdle;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class MaidCommandTask extends TaskIdle {
    public static final MaidCommandTask INSTANCE = new MaidCommandTask();
    /**
     * MaidCommandMovementMixin compares the current task's uid with this ID to stop brain
     * movement.
     */
    public static final ResourceLocation ID =
        new ResourceLocation("teldavo_cultivation", "maid_command");

    @Override
    public ResourceLocation getUid() {
        return ID;
    }

    @Override
    public ItemStack getIcon() {
        return ModItems.MAID_COMMAND_BANNER.get().m_7968_();
    }

    @Override
    public boolean isHidden(EntityMaid maid) {
        return true;
    }

    @Override
    public boolean enableLookAndRandomWalk(EntityMaid maid) {
        return false;
    }

    @Override
    public boolean enablePanic(EntityMaid maid) {
        return false;
    }
}
