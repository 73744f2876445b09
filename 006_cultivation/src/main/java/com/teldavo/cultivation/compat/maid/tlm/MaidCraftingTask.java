/*
 * Defines two maid tasks, alchemy and refining, which differ only in id, icon and the job kind
 * they start, and which switch off idle looking, random walking and panic. observe() compares the
 * maid's current task id with the one recorded under CraftTask146 in the progress tag, so its work
 * runs only when the task changes. Entering either crafting task calls prepare() and, when no job
 * is active, configures one for the owner.
 */
package com.teldavo.cultivation.compat.maid.tlm;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskIdle;
import com.teldavo.cultivation.compat.maid.MaidCraftingJobs;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.registry.ModBlocks;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class MaidCraftingTask extends TaskIdle {
    public static final MaidCraftingTask ALCHEMY = new MaidCraftingTask(true);
    public static final MaidCraftingTask REFINING = new MaidCraftingTask(false);

    private final boolean alchemy;

    private MaidCraftingTask(boolean alchemy) { this.alchemy = alchemy; }
    public boolean alchemy() { return alchemy; }

    @Override public ResourceLocation getUid() {
        return new ResourceLocation("teldavo_cultivation", alchemy ? "maid_alchemy" : "maid_refining");
    }
    @Override public ItemStack getIcon() {
        return new ItemStack(alchemy ? (ItemLike) ModBlocks.ALCHEMY_CORE.get() : (ItemLike) ModBlocks.REFINING_CORE.get());
    }
    @Override public boolean isHidden(EntityMaid maid) { return false; }
    @Override public boolean enableLookAndRandomWalk(EntityMaid maid) { return false; }
    @Override public boolean enablePanic(EntityMaid maid) { return false; }

    public static boolean ownsMovement(EntityMaid maid) { return maid.getTask() instanceof MaidCraftingTask; }

    /**
     * Reclaims the cushion, stops flight and movement, then sets Order to NATIVE and removes the
     * NativeTask, Target and ReturnNative keys.
     */
    public static void prepare(EntityMaid maid, MaidCultivationState state) {
        MaidCushionOwnership.reclaim(maid, state);
        maid.m_8127_();
        TlmMaidCommands.stopFlight(maid, state);
        TlmMaidCommands.halt(maid);
        state.command().m_128359_("Order", "NATIVE");
        state.command().m_128473_("NativeTask");
        state.command().m_128473_("Target");
        state.command().m_128473_("ReturnNative");
    }

    public static void observe(EntityMaid maid) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        if (state == null) return;
        String id = maid.getTask().getUid().toString();
        CompoundTag progress = state.progressState();
        // A missing key reads as an empty string, so the first call for any maid gets past this
        // check.
        if (id.equals(progress.m_128461_("CraftTask146"))) return;
        // Leaving a crafting task: drop its navigation and walk target
        if (progress.m_128461_("CraftTask146").endsWith("maid_alchemy")
                || progress.m_128461_("CraftTask146").endsWith("maid_refining")) {
            maid.m_21573_().m_26573_();
            maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
        }
        // Stored before the new task is set up, so later calls for the same task return at the
        // check above.
        progress.m_128359_("CraftTask146", id);
        if (maid.getTask() instanceof MaidCraftingTask task) {
            prepare(maid, state);
            // Switches the state to this task's job profile before checking whether that profile
            // has an active job.
            MaidCraftingJobs.activateProfile(state, task.alchemy);
            // Needs the owner to be a server player. It reuses the stored Selection, using random
            // when that is blank, along with the stored Requested count.
            if (!MaidCraftingJobs.active(state) && maid.m_269323_() instanceof ServerPlayer owner) {
                CompoundTag job = MaidCraftingJobs.job(state);
                String selection = job.m_128461_("Selection");
                MaidCraftingJobs.configure(owner, maid, task.alchemy ? "craft_alchemy" : "craft_refining",
                        selection.isBlank() ? "random" : selection, job.m_128451_("Requested"));
            }
        }
    }
}
