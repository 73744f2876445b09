/*
 * Defines a selectable herb-harvest maid task that reuses TaskIdle but reports its own uid, icon
 * and description and adds no brain tasks of its own.
 */
package com.teldavo.cultivation.compat.maid.tlm;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskIdle;
import com.mojang.datafixers.util.Pair;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.item.ItemStack;

/** Herb harvest task; supplies only its name, icon and description and adds no brain tasks. */
public final class MaidHarvestTask extends TaskIdle {
    public static final MaidHarvestTask INSTANCE = new MaidHarvestTask();
    public static final ResourceLocation ID = new ResourceLocation(
        "teldavo_cultivation", "maid_herb_harvest");
    private MaidHarvestTask() {}

    /**
     * Because this uid differs from TaskIdle.UID, a maid on this task fails canMeditate's idle
     * check and will not seek cushions.
     */
    @Override public ResourceLocation getUid() { return ID; }
    @Override public ItemStack getIcon() {
        return new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER.get());
    }
    @Override public boolean isHidden(EntityMaid maid) { return false; }
    /**
     * Random wandering and looking are turned off, and the task is flagged as one that uses a work
     * point.
     */
    @Override public boolean enableLookAndRandomWalk(EntityMaid maid) { return false; }
    @Override public boolean workPointTask(EntityMaid maid) { return true; }
    @Override public List<Pair<Integer, BehaviorControl<? super EntityMaid>>> createBrainTasks(EntityMaid maid) {
        return List.of();
    }
    @Override public List<String> getDescription(EntityMaid maid) {
        return List.of("task.teldavo_cultivation.maid_herb_harvest.desc");
    }
}
