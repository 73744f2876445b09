/*
 * Runs the work loop of sect residents. All per-resident labour state is kept in a compound tag
 * inside the entity's persistent data. Each call to tick either hands off to mining support, rest,
 * build orders, mining or herbal labour, or advances one step of an alchemy or refining cycle.
 * That cycle claims a core, chooses a recipe that storage can cover, fetches and loads the inputs,
 * feeds Qi, starts the craft, then unloads products back to storage. Walking goes through
 * approach, which tracks progress, sidesteps, waypoints and avoided containers in weak maps keyed
 * by NPC. Work steps share a per-level limit of eight per game tick.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectTreasuryHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.IItemHandler;

/**
 * Sect-owned NPC labour. Residents fetch materials from sect storage, feed Qi
 * into an alchemy or refining core, start a recipe and return the products to
 * storage.
 */
public final class SectLabor {
    /**
     * The class holds only static members, so no instance is ever created.
     */
    private SectLabor() {}

    /**
     * Name of the sub-compound in the NPC's persistent data that holds every labour key such as
     * Cargo, Core, WorkPos and Phase. Changing it makes previously saved residents start with
     * empty labour state.
     */
    public static final String KEY = "SectLaborV1";

    /**
     * Per-level step counters. The keys are weak, so an unloaded level can be collected without
     * explicit cleanup.
     */
    private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();

    /**
     * The tick field records which game time the used count belongs to. Its initial value of -1
     * makes the first call for a level reset the counter.
     */
    private static final class Budget {
        long tick = -1L;
        int used;
    }

    /**
     * Creates and attaches an empty compound on first access, so callers can read keys without
     * null checks. Callers write straight into the returned tag, and those writes persist with the
     * entity.
     */
    public static CompoundTag state(WanderingCultivatorEntity npc) {
        CompoundTag root = npc.getPersistentData();
        if (!root.m_128441_(KEY)) {
            root.m_128365_(KEY, new CompoundTag());
        }
        return root.m_128469_(KEY);
    }

    /**
     * An absent Cargo flag reads as false, so a fresh resident carries nothing.
     */
    public static boolean hasCargo(WanderingCultivatorEntity npc) {
        return state(npc).m_128471_("Cargo");
    }

    /**
     * A resident is occupied while it carries cargo, is busy mining or holds a
     * work core.
     */
    public static boolean assignmentBusy(WanderingCultivatorEntity npc) {
        // The Core key is present from the moment a core is claimed until its slots have been
        // emptied and released.
        return hasCargo(npc) || SectMiningLabor.busy(npc)
                || state(npc).m_128441_("Core");
    }

    /**
     * Winds down the current labour step by step: finishes mining, returns cargo
     * and empties an owned core. Returns true while there is still work to unwind.
     */
    public static boolean finishForReassignment(WanderingCultivatorEntity npc) {
        // Only server levels hold labour state, so a client-side entity reports nothing left to
        // unwind.
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        SectSavedData data = SectSavedData.get(level);
        CompoundTag s = state(npc);
        // When this tick's shared budget is spent, the method reports work remaining so the caller
        // retries on a later tick.
        if (!budget(level)) return true;
        // Each call performs at most one unwinding step: mining first, then cargo, then the owned
        // core.
        if (SectMiningLabor.busy(npc)) {
            SectMiningLabor.tick(npc, level, data, false);
            return true;
        }
        if (hasCargo(npc)) {
            // Forcing Deposit makes the held cargo go back to storage instead of into a core.
            s.m_128379_("Deposit", true);
            deposit(npc, level, data);
            return true;
        }
        // With no core recorded there is nothing left, so reassignment can proceed.
        if (!s.m_128441_("Core")) return false;
        BlockPos pos = BlockPos.m_122022_(s.m_128454_("Core"));
        // The core's surroundings must be loaded before its block entity can be inspected, so the
        // resident waits.
        if (!loadedHalo(level, pos, 5)) return true;
        Work core = work(level, pos);
        // A core that vanished or now belongs to another resident is simply forgotten rather than
        // unloaded.
        if (core == null || !core.owner.ownedBy(npc)) {
            s.m_128473_("Core");
            return false;
        }
        // A running craft is left to finish, since its slots cannot be emptied mid-craft.
        if (core.crafting()) return true;
        // Cancelling the plan first stops the core from expecting further inputs while it is being
        // emptied.
        core.owner.cancel();
        // The stand falls back to the stored WorkPos when no exterior cell around the core
        // currently fits the NPC.
        BlockPos stand = exteriorWorkStand(npc, level, core);
        if (stand == null && s.m_128441_("WorkPos")) stand = BlockPos.m_122022_(s.m_128454_("WorkPos"));
        if (stand == null || !approach(npc, stand)) return true;
        // Only one non-empty slot is taken per call. It becomes deposit cargo, which the next call
        // returns to storage before the following slot is taken.
        for (int slot = 0; slot < core.io.m_6643_(); slot++) {
            if (!core.io.m_8020_(slot).m_41619_()) {
                carry(npc, core.io.m_8016_(slot), true);
                core.io.m_6596_();
                core.owner.changed();
                return true;
            }
        }
        // The core is released only once every slot is empty, and the labour keys are then
        // cleared.
        core.owner.releaseIfEmpty(core.io, false);
        s.m_128473_("Core");
        s.m_128473_("ReadyAt");
        return false;
    }

    /**
     * Mining cargo is dropped first. The off-hand cargo is only cleared after its drop call
     * returns non-null; otherwise the method returns early and the stack stays held with Cargo
     * still set.
     */
    public static void dropCargo(WanderingCultivatorEntity npc) {
        SectMiningLabor.drop(npc);
        if (!hasCargo(npc)) return;
        ItemStack stack = npc.m_21206_();
        if (!stack.m_41619_() && npc.m_19983_(stack.m_41777_()) == null) return;
        npc.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        state(npc).m_128379_("Cargo", false);
        // Queued harvest stacks are dropped as item entities too, so clearing the list afterwards
        // loses nothing.
        ListTag extra = state(npc).m_128437_("Harvest", 10);
        for (int i = 0; i < extra.size(); i++) {
            npc.m_19983_(ItemStack.m_41712_(extra.m_128728_(i)));
        }
        state(npc).m_128473_("Harvest");
    }

    /**
     * Converts the block bounds to chunk coordinates with an arithmetic shift, which floors
     * negatives. For example, x=-3 with radius 5 spans blocks -8..2 and therefore chunks -1..0. A
     * null chunk counts as not loaded.
     */
    public static boolean loadedHalo(ServerLevel level, BlockPos p, int radius) {
        for (int x = (p.m_123341_() - radius) >> 4; x <= (p.m_123341_() + radius) >> 4; x++)
            for (int z = (p.m_123343_() - radius) >> 4; z <= (p.m_123343_() + radius) >> 4; z++)
                if (level.m_7726_().m_7131_(x, z) == null) return false;
        return true;
    }

    /**
     * Grants at most eight steps per level per game tick. The post-increment makes calls one to
     * eight return true and the ninth return false. The counter resets once the level's game time
     * moves on.
     */
    private static boolean budget(ServerLevel level) {
        Budget b = BUDGETS.computeIfAbsent(level, l -> new Budget());
        if (b.tick != level.m_46467_()) {
            b.tick = level.m_46467_();
            b.used = 0;
        }
        return b.used++ < 8;
    }

    public static boolean tick(WanderingCultivatorEntity npc, SectDepartmentType type) {
        // Non-server entities do no labour and report idle.
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // Mining support takes precedence over every department assignment for this tick.
        if (SectMiningSupport.tick(npc, level, SectSavedData.get(level))) return true;
        // A resident that needs rest only winds down its current assignment.
        if (SectSavedData.get(level).workSkills.needsRest(npc.m_20148_())) {
            return finishForReassignment(npc);
        }
        // Construction residents work their build orders first.
        if (type == SectDepartmentType.CONSTRUCTION && SectBuildOrder.work(npc, level, SectSavedData.get(level))) return true;
        // From here on, a return of true means the resident stays engaged in labour, while false
        // lets other behaviour take over.
        CompoundTag s = state(npc);
        boolean worker = type == SectDepartmentType.ALCHEMY || type == SectDepartmentType.REFINING
                || type == SectDepartmentType.HERBAL;
        boolean miner = type == SectDepartmentType.MINING || SectMiningLabor.busy(npc);
        // Residents outside the crafting, herbal and mining departments only act when they still
        // hold cargo to return.
        if (!worker && !miner && !hasCargo(npc)) return false;
        // Herbal and mining residents derive their step interval from their skill level; everyone
        // else uses 20 ticks. The interval is then scaled by the facility speed at the current
        // work site.
        int interval = type == SectDepartmentType.HERBAL ? SectGardenCare.workerInterval(SectSavedData.get(level).workSkills
                .level(npc.m_20148_(), SectWorkSkills.Skill.HERBAL))
                : miner ? SectMiningLabor.workerInterval(SectSavedData.get(level).workSkills
                .level(npc.m_20148_(), SectWorkSkills.Skill.MINING)) : 20;
        interval = SectFacilities.scaled(interval, SectSavedData.get(level).facilities.speedPercent(
                level, npc.getSectId(), workSite(npc, miner, type)));
        // Offsetting game time by the UUID hash staggers residents across ticks. floorMod keeps
        // the result non-negative even for negative hashes. A skipped tick still returns true, so
        // the resident remains committed.
        if (Math.floorMod(level.m_46467_() + npc.m_20148_().hashCode(), interval) != 0 || !budget(level)) return true;
        SectSavedData data = SectSavedData.get(level);
        // Experience is collected only on ticks where a step actually runs.
        data.collectLaborExperience(npc);
        // A pending maintenance phase is reported as an unavailable site.
        if ("maintenance_due".equals(s.m_128461_("Phase"))) s.m_128359_("Phase", "site_unavailable");
        // Miners report their phase from the mining state, so skill tracking judges them by mining
        // progress.
        String phase = miner ? SectMiningLabor.state(npc).m_128461_("Phase") : s.m_128461_("Phase");
        // Blocked or idle phases do not count as work.
        if (!Set.of("materials_missing", "storage_full", "qi_low", "site_unavailable",
                "tool_missing", "fuel_missing", "furnace_missing", "blocked", "resting",
                "waiting_growth", "no_fields", "protected", "order_paused", "recipe_missing",
                "rank_low", "recipe_locked").contains(phase)) data.workSkills.markWork(npc);
        // Miners never fall through to the core logic below.
        if (miner) {
            // Only mining-department residents without a pending facility may take new mining work.
            return SectMiningLabor.tick(npc, level, data,
                    type == SectDepartmentType.MINING && !data.facilities.pending(npc.getSectId(), npc.m_20148_()));
        }

        // Cargo flagged for deposit, or held by a non-worker, goes back to storage.
        if (hasCargo(npc) && (s.m_128471_("Deposit") || !worker)) {
            // Deposit takes one step per tick and returns true until the cargo is stored or a
            // later step resolves it.
            deposit(npc, level, data);
            return true;
        }
        // An off-hand holding something that is not labour cargo blocks crafting work.
        if (!hasCargo(npc) && !npc.m_21206_().m_41619_()) return false;

        // Herbal residents have their own cycle and never use cores.
        if (type == SectDepartmentType.HERBAL) return SectHerbalLabor.tick(npc, level, data);

        // The stored core is re-resolved each step, because block entities are not held between
        // ticks.
        Work core = null;
        if (s.m_128441_("Core")) core = work(level, BlockPos.m_122022_(s.m_128454_("Core")));
        // Ownership is rechecked, since another resident may have taken the core over.
        if (core != null && !core.owner.ownedBy(npc)) core = null;
        // Touching the owner with the current time marks the claim as live.
        if (core != null) core.owner.touch(level.m_46467_());
        if (core == null) {
            // Held cargo is returned before new work is taken.
            if (hasCargo(npc)) { s.m_128379_("Deposit", true); return true; }
            // A new core is taken only when the resident holds no cargo and the department assigns
            // one.
            var assignment = data.departmentWorkAssignment(
                    level, npc.getSectId(), npc.m_20148_(), level.m_46468_());
            if (assignment == null) return false;
            // The assigned position may no longer hold a core, or its site may be invalid; either
            // ends this step idle.
            core = work(level, assignment.corePos());
            if (core == null || !validSite(npc, level, data, core)) return false;
            if (core.owner.active()) {
                // An active core is taken over rather than restarted.
                if (!core.owner.takeOver(npc)) return false;
            } else {
                // An idle core is only claimed when it is not crafting and its IO container is
                // completely empty.
                if (core.crafting() || !core.io.m_7983_()) return false;
                List<IItemHandler> storage = data.laborStorage(level, npc.getSectId());
                // A failed recipe choice still returns true, keeping the resident busy; no Core
                // key is stored, so the next step asks for an assignment again.
                if (!chooseRecipe(npc, level, core, storage)) return true;
            }
            // The assignment's work position is the fallback when no exterior cell fits.
            BlockPos stand = exteriorWorkStand(npc, level, core);
            if (stand == null) stand = assignment.workPos();
            // Positions are stored as packed longs and decoded again on each later step.
            s.m_128356_("Core", core.pos.m_121878_());
            s.m_128356_("WorkPos", stand.m_121878_());
        }
        // Site validity is rechecked every step, so a broken structure or a changed sect boundary
        // pauses work.
        if (!validSite(npc, level, data, core)) {
            s.m_128359_("Phase", "site_unavailable");
            return true;
        }
        // While crafting, the resident only stands at its work position.
        if (core.crafting()) {
            s.m_128359_("Phase", "crafting");
            approach(npc, BlockPos.m_122022_(s.m_128454_("WorkPos")));
            return true;
        }
        // Upkeep is paid every cycle; unpaid work that is not yet complete is cancelled.
        if (!data.payLaborUpkeep(level, npc.getSectId(), core.pos) && !core.owner.complete())
            core.owner.cancel();
        // Unfinished work is cancelled once its recipe is gone or no longer permitted
        // by the workshop orders.
        if (!core.owner.complete() && (!core.recipeExists(level) || !data.workshopOrders.permits(
                level, npc.getSectId(), core.pos, core.owner.recipe())))
            core.owner.cancel();
        // A completed core is unloaded before anything else, but any held cargo is first sent to
        // storage.
        if (core.owner.complete()) {
            if (hasCargo(npc)) {
                s.m_128379_("Deposit", true);
                return true;
            }
            s.m_128359_("Phase", "finished");
            // Products stay in the core for 40 ticks after completion before unloading starts.
            if (level.m_46467_() - core.owner.completedAt() < 40L) return true;
            if (!approach(npc, BlockPos.m_122022_(s.m_128454_("WorkPos")))) return true;
            for (int slot = 0; slot < core.io.m_6643_(); slot++) {
                if (!core.io.m_8020_(slot).m_41619_()) {
                    ItemStack product = core.io.m_8016_(slot);
                    // Only output slots earn credit: slots 6 to 11 on an alchemy core and slot 6
                    // on a refining core. For example, a leftover in refining slot 7 is carried
                    // back as plain cargo.
                    boolean realOutput = slot >= 6
                            && slot < 6 + (core.alchemy != null ? 6 : 1);
                    if (realOutput) carryProduct(npc, product);
                    else carry(npc, product, true);
                    core.io.m_6596_();
                    core.owner.changed();
                    return true;
                }
            }
            // Once the core is empty it is released and the resident drops its claim, so the next
            // step seeks a new assignment.
            core.owner.releaseIfEmpty(core.io, false);
            s.m_128473_("Core");
            s.m_128473_("ReadyAt");
            return true;
        }
        // Held cargo here is an input fetched for the slot recorded in Slot.
        if (hasCargo(npc)) {
            s.m_128359_("Phase", "carry_input");
            if (!approach(npc, BlockPos.m_122022_(s.m_128454_("WorkPos")))) return true;
            // The Slot key was written by the fetch loop just before the material was taken.
            int slot = s.m_128451_("Slot");
            ItemStack target = core.io.m_8020_(slot);
            ItemStack held = npc.m_21206_();
            ItemStack planned = core.owner.input(slot);
            // Loading requires three things: the held stack matches the planned item, the target
            // slot is empty or matches, and the combined count does not exceed the plan. For
            // example, with 8 planned, 5 present and 4 held, the total of 9 sends the cargo back
            // to storage.
            if (!ItemStack.m_150942_(held, planned)
                    || (!target.m_41619_() && !ItemStack.m_150942_(target, held))
                    || target.m_41613_() + held.m_41613_() > planned.m_41613_()) {
                s.m_128379_("Deposit", true); // never overfill a planned recipe slot
                return true;
            }
            // The held stack is copied and grown by the slot's current count, so the slot ends
            // with the sum.
            ItemStack merged = held.m_41777_();
            merged.m_41769_(target.m_41613_());
            core.io.m_6836_(slot, merged);
            npc.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
            s.m_128379_("Cargo", false);
            core.owner.changed();
            npc.m_21011_(InteractionHand.OFF_HAND, true);
            s.m_128359_("Phase", "loaded_input");
            return true;
        }
        // Checks the six input slots in order and fetches the shortfall of the first one below
        // plan. For example, 8 planned and 3 present fetches 5.
        for (int slot = 0; slot < 6; slot++) {
            ItemStack plan = core.owner.input(slot);
            ItemStack present = core.io.m_8020_(slot);
            if (!plan.m_41619_() && plan.m_41613_() - present.m_41613_() > 0) {
                s.m_128405_("Slot", slot);
                fetch(npc, level, data, plan, plan.m_41613_() - present.m_41613_());
                return true;
            }
        }
        // Every input matches its plan here, so the resident returns to the core to start it.
        if (!approach(npc, BlockPos.m_122022_(s.m_128454_("WorkPos")))) return true;
        // The first step with all ingredients only records ReadyAt. The craft can start no earlier
        // than 40 ticks later.
        if (!s.m_128441_("ReadyAt")) {
            s.m_128356_("ReadyAt", level.m_46467_());
            s.m_128359_("Phase", "ingredients_ready");
            return true;
        }
        if (level.m_46467_() - s.m_128454_("ReadyAt") < 40L) return true;
        // Upkeep is charged again just before starting, so the craft cannot begin unpaid.
        if (!data.payLaborUpkeep(level, npc.getSectId(), core.pos)) {
            s.m_128359_("Phase", "site_unavailable");
            return true;
        }
        // The resident tops the core up from its own Qi. For example, a need of 100 with 30 stored
        // and 50 available adds 50, leaving 80, so the phase becomes qi_low and the remaining 20
        // is added on later steps.
        long qi = core.qiNeeded(level);
        long add = Math.max(0L, qi - core.currentQi());
        long give = Math.min(add, npc.getCurrentQi());
        if (give > 0L) {
            npc.deductQi(give);
            core.addQi(give);
        }
        if (core.currentQi() < qi) {
            s.m_128359_("Phase", "qi_low");
            return true;
        }
        // When the start fails, ReadyAt stays set and the start is retried on the next step
        // without another 40-tick wait.
        if (core.start(npc, level)) {
            s.m_128473_("ReadyAt");
            s.m_128359_("Phase", "crafting");
        }
        return true;
    }

    /**
     * Picks the position whose facilities scale the work speed: the mining site for miners,
     * otherwise the claimed core, otherwise a herbal field. It returns null when none is recorded.
     */
    private static BlockPos workSite(
            WanderingCultivatorEntity npc, boolean miner, SectDepartmentType type) {
        if (miner) {
            CompoundTag m = SectMiningLabor.state(npc);
            return m.m_128441_("Site") ? BlockPos.m_122022_(m.m_128454_("Site")) : null;
        }
        CompoundTag s = state(npc);
        if (s.m_128441_("Core")) return BlockPos.m_122022_(s.m_128454_("Core"));
        return type == SectDepartmentType.HERBAL && s.m_128441_("Field")
                ? BlockPos.m_122022_(s.m_128454_("Field")) : null;
    }

    /**
     * Overwrites the off-hand with the stack, so callers must ensure the hand held nothing worth
     * keeping. Both credit flags are cleared here, so a stack only earns credit when its caller
     * sets the flag again afterwards.
     */
    static void carry(
            WanderingCultivatorEntity npc, ItemStack stack, boolean deposit) {
        npc.m_21008_(InteractionHand.OFF_HAND, stack);
        CompoundTag s = state(npc);
        s.m_128379_("Cargo", true);
        s.m_128379_("Deposit", deposit);
        s.m_128473_("Gathering");
        s.m_128379_("Produced272", false);
        s.m_128379_("MiningProduct272", false);
        npc.m_21011_(InteractionHand.OFF_HAND, true);
    }

    /**
     * The Produced flag is set after carry, because carry clears it.
     */
    static void carryProduct(
            WanderingCultivatorEntity npc, ItemStack stack) {
        carry(npc, stack, true);
        state(npc).m_128379_("Produced272", true);
    }

    /**
     * Runs inside the sect's serialized treasury mutation, so two residents cannot draw the same
     * stock at the same time. A simulated extract skips containers lacking the item before
     * walking. It returns false while the resident is still walking or when nothing could be
     * taken.
     */
    static boolean fetch(WanderingCultivatorEntity npc, ServerLevel level, SectSavedData data,
                         ItemStack expected, int amount) {
        CompoundTag s = state(npc);
        s.m_128359_("Phase", "fetch_input");
        return SectTreasuryHandler.runSerializedAuthorityMutation(level, data, npc.getSectId(), () -> {
            for (IItemHandler h : data.laborStorage(level, npc.getSectId())) {
                BlockPos p = StorageNetwork.positionOf(h);
                // The simulation leaves storage untouched; only the real extract below, after
                // arrival, removes items.
                if (SectStock.extract(h, expected, amount, true).m_41619_()) continue;
                BlockPos stand = standAt(level, p);
                if (stand == null || avoided(npc, p)) continue;
                s.m_128356_("Container", p.m_121878_());
                // A resident that has sidestepped three times toward this container avoids it for
                // 1200 ticks, so the next call tries other storage.
                if (!approach(npc, stand)) {
                    if (stalled(npc, stand)) avoid(npc, p);
                    return false;
                }
                // Extraction is repeated for real on arrival, because the stock may have changed
                // during the walk.
                ItemStack taken = SectStock.extract(h, expected, amount, false);
                if (taken.m_41619_()) return false;
                carry(npc, taken, false);
                s.m_128359_("Phase", "took_material");
                return true;
            }
            s.m_128359_("Phase", "materials_missing");
            return false;
        });
    }

    /**
     * Walks the held stack to the first container that accepts any part of it, inserts what fits
     * and keeps the remainder in hand. The returned value is not used by the callers in this
     * class; progress is read from Cargo and Phase instead.
     */
    static void deposit(
            WanderingCultivatorEntity npc, ServerLevel level, SectSavedData data) {
        CompoundTag s = state(npc);
        s.m_128359_("Phase", "carry_output");
        SectTreasuryHandler.runSerializedAuthorityMutation(level, data, npc.getSectId(), () -> {
            ItemStack held = npc.m_21206_();
            // An empty hand means the cargo is already gone, so only the flag is cleared.
            if (held.m_41619_()) {
                s.m_128379_("Cargo", false);
                return false;
            }
            for (IItemHandler h : data.laborStorage(level, npc.getSectId())) {
                BlockPos p = StorageNetwork.positionOf(h);
                if (SectStock.insert(h, held, true).m_41613_() < held.m_41613_()) {
                    BlockPos stand = standAt(level, p);
                    if (stand == null || avoided(npc, p)) continue;
                    s.m_128356_("Container", p.m_121878_());
                    if (!approach(npc, stand)) {
                        if (stalled(npc, stand)) avoid(npc, p);
                        return false;
                    }
                    // Inserting a copy keeps held intact for the credit calls below, which need
                    // the original item and count.
                    ItemStack rest = SectStock.insert(h, held.m_41777_(), false);
                    int delivered = held.m_41613_() - rest.m_41613_();
                    // Crafted products earn credit for the number actually delivered, not the
                    // number carried.
                    if (delivered > 0 && s.m_128471_("Produced272")) {
                        data.creditDeliveredWork(npc, held, delivered);
                    }
                    // Delivered mining products pay off their outstanding uncredited value.
                    if (delivered > 0 && s.m_128471_("MiningProduct272")) {
                        CompoundTag mine = SectMiningLabor.state(npc);
                        int pending = mine.m_128451_("UncreditedValue272");
                        int paid = data.creditDeliveredWork(
                                npc, held, delivered, pending);
                        // Clamping at zero keeps the outstanding value from going negative when
                        // the credit paid exceeds it.
                        mine.m_128405_("UncreditedValue272", Math.max(0, pending - paid));
                    }
                    npc.m_21008_(InteractionHand.OFF_HAND, rest);
                    npc.m_21011_(InteractionHand.OFF_HAND, true);
                    // Only a fully stored stack counts as finished work. The next queued harvest
                    // stack then becomes credited cargo for the following trip.
                    if (rest.m_41619_()) {
                        s.m_128379_("Cargo", false);
                        s.m_128379_("Deposit", false);
                        s.m_128359_("Phase", "stored_product");
                        data.workforce.worked(npc);
                        ListTag more = s.m_128437_("Harvest", 10);
                        if (!more.isEmpty()) {
                            ItemStack next = ItemStack.m_41712_(more.m_128728_(0));
                            more.remove(0);
                            carryProduct(npc, next);
                        }
                    }
                    return true;
                }
            }
            // No container accepted the stack, or all of them lacked a stand or were being
            // avoided.
            s.m_128359_("Phase", "storage_full");
            return false;
        });
    }

    /**
     * Per-NPC walking progress toward the current target, including sidestep
     * detours and waypoint legs.
     */
    private static final class Walk {
        /**
         * best is the smallest squared distance reached so far and since is the tick it was last
         * improved; together they detect lack of progress.
         */
        BlockPos target; double best = Double.MAX_VALUE; long since;
        /**
         * detours counts sidestep attempts toward the current target and also feeds the sidestep
         * start angle.
         */
        long detourUntil; int detours; BlockPos detour;
        /**
         * via is a temporary waypoint with its expiry tick; note names the last navigation
         * outcome.
         */
        BlockPos via; long viaUntil; String note = "";
        /**
         * Tick of the most recent approach call, which pursuing uses to tell whether walking is
         * still active.
         */
        long lastCall;
    }

    public static BlockPos walkTarget(WanderingCultivatorEntity npc) {
        Walk w = WALKS.get(npc);
        return w == null ? null : w.target;
    }

    /**
     * True only when approach was called within the last 40 ticks and the NPC is still more than 3
     * blocks from the target (squared distance 9).
     */
    public static boolean pursuing(WanderingCultivatorEntity npc) {
        Walk w = WALKS.get(npc);
        return w != null && w.target != null
                && npc.m_9236_().m_46467_() - w.lastCall < 40L
                && npc.m_20238_(Vec3.m_82539_(w.target)) > 9.0D;
    }

    public static String walkNote(WanderingCultivatorEntity npc) {
        Walk w = WALKS.get(npc);
        return w == null ? "none" : w.note;
    }

    /**
     * Both maps use weak keys, so entries disappear with their NPCs.
     */
    private static final Map<WanderingCultivatorEntity, Walk> WALKS = new WeakHashMap<>();
    /**
     * Maps each container position to the game tick until which it is skipped.
     */
    private static final Map<WanderingCultivatorEntity, Map<BlockPos, Long>> AVOID = new WeakHashMap<>();

    /**
     * Returns true only once the NPC is within 1.5 blocks of the target centre (squared distance
     * 2.25), which also stops navigation and clears the walk state. Otherwise it steers and
     * returns false, so callers call it again each step until arrival.
     */
    public static boolean approach(WanderingCultivatorEntity npc, BlockPos target) {
        ServerLevel l = (ServerLevel) npc.m_9236_();
        // An unloaded target never counts as reached, and the NPC is not moved toward it.
        if (!SectLabor.loadedHalo(l, target, 2)) return false;
        Vec3 v = Vec3.m_82539_(target);
        npc.m_21563_().m_24946_(v.f_82479_, v.f_82480_ + .5D, v.f_82481_);
        if (npc.m_20238_(v) <= 2.25D) {
            npc.m_21573_().m_26573_();
            WALKS.remove(npc);
            return true;
        }
        long now = l.m_46467_();
        Walk w = WALKS.computeIfAbsent(npc, k -> new Walk());
        w.lastCall = now;
        // A new target resets all progress, detour and waypoint tracking.
        if (!target.equals(w.target)) {
            w.target = target.m_7949_();
            w.best = Double.MAX_VALUE;
            w.since = now;
            w.detourUntil = 0L;
            w.detours = 0;
            w.detour = null;
            w.via = null;
        }
        // Progress only counts when the NPC gets measurably closer.
        double d = npc.m_20238_(v);
        // An improvement must exceed 0.25 squared blocks, so jitter in place does not count as
        // progress.
        if (d < w.best - 0.25D) {
            w.best = d;
            w.since = now;
        }
        // While a detour is active, the NPC walks to the detour cell, re-issuing the move whenever
        // navigation has finished.
        if (now < w.detourUntil && w.detour != null) {
            if (npc.m_21573_().m_26571_())
                npc.m_21573_().m_26519_(w.detour.m_123341_() + .5D, w.detour.m_123342_(),
                        w.detour.m_123343_() + .5D, 0.9D);
            w.note = "detour";
            return false;
        }
        // After 100 ticks without progress a sidestep is tried. detours increments even when no
        // cell is found, which lets stalled trip after three attempts.
        if (now - w.since > 100L) {
            BlockPos side = sidestep(l, npc, w.detours++);
            if (side != null) {
                w.detour = side;
                w.detourUntil = now + 60L;
                w.since = now; // judge whether the detour helped
                w.best = Double.MAX_VALUE;
                return false;
            }
        }
        // While a waypoint is active, walk legs toward it.
        if (w.via != null && now < w.viaUntil
                && npc.m_20238_(Vec3.m_82539_(w.via)) > 4.0D) {
            if (npc.m_21573_().m_26571_()) {
                Path leg = npc.m_21573_().m_7864_(w.via, 1);
                if (leg != null) {
                    npc.m_21573_().m_26536_(leg, 0.9D);
                    w.note = "via_leg";
                } else {
                    // No path to the waypoint: drop it.
                    w.via = null;
                    w.note = "via_leg_null";
                }
            }
            return false;
        }
        // Reaching or expiring the waypoint clears it before pathing to the real target.
        w.via = null;
        // Resident navigation has its own path search for sect work.
        var sectWorkPath = npc.m_21573_() instanceof ResidentGroundPathNavigation nav
                ? nav.createSectWorkPath(target) : npc.m_21573_().m_7864_(target, 0);
        // 576 is 24 squared. A target that is unreachable and farther than 24 blocks gets a
        // waypoint; a nearer unreachable target only records the note.
        if (sectWorkPath == null && d > 576.0D) {
            // 24+ blocks and unreachable now: plant a checkpoint to walk to.
            BlockPos via = waypoint(l, npc, target);
            if (via != null) {
                w.via = via;
                w.viaUntil = now + 60L;
            }
            w.note = via == null ? "no_path_no_waypoint" : "no_path_waypoint";
        } else {
            w.note = sectWorkPath == null ? "no_path_near"
                    : sectWorkPath.m_77403_() ? "direct" : "partial";
        }
        // A partial path is still followed, bringing the NPC nearer so that a later call may find
        // a full path.
        if (sectWorkPath != null) npc.m_21573_().m_26536_(sectWorkPath, 0.9D);
        return false;
    }

    /** First standable ground point up to 20 blocks toward `target`, also trying
     *  headings turned up to one radian to either side. */
    static BlockPos waypoint(ServerLevel l, WanderingCultivatorEntity n, BlockPos target) {
        double dx = target.m_123341_() + .5D - n.m_20185_();
        double dz = target.m_123343_() + .5D - n.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Within one block horizontally there is no heading to walk along.
        if (len < 1.0D) return null;
        double base = Math.atan2(dz, dx);
        // Headings are tried straight first, then alternating half-radian and one-radian turns.
        // Within each heading the longest distance is tried first, so the farthest usable point
        // wins.
        for (double turn : new double[]{0.0D, 0.5D, -0.5D, 1.0D, -1.0D}) {
            for (int dist : new int[]{20, 14, 8}) {
                int x = (int) Math.floor(n.m_20185_() + Math.cos(base + turn) * dist);
                int z = (int) Math.floor(n.m_20189_() + Math.sin(base + turn) * dist);
                if (l.m_7726_().m_7131_(x >> 4, z >> 4) == null) continue;
                int y = SectGround.feetY(l, x, z, n.m_146904_());
                BlockPos q = new BlockPos(x, y, z);
                // Points more than 4 blocks above or below the NPC's feet are rejected.
                if (Math.abs(y - n.m_146904_()) > 4) continue;
                // The block below must hold no fluid.
                if (!l.m_6425_(q.m_7495_()).m_76178_()) continue;
                // Needs a sturdy top face to stand on.
                if (!l.m_8055_(q.m_7495_()).m_60783_(l, q.m_7495_(), Direction.UP))
                    continue;
                return q;
            }
        }
        return null;
    }

    /**
     * Used by fetch and deposit to give up on a container that sidesteps have not reached.
     */
    public static boolean stalled(WanderingCultivatorEntity npc, BlockPos target) {
        Walk w = WALKS.get(npc);
        // Three sidestep attempts toward this target have been made.
        return w != null && target.equals(w.target) && w.detours >= 3;
    }

    /**
     * An entry still at or before the current tick has expired and no longer blocks the container.
     */
    static boolean avoided(WanderingCultivatorEntity npc, BlockPos container) {
        Map<BlockPos, Long> m = AVOID.get(npc);
        if (m == null) return false;
        Long until = m.get(container);
        return until != null && until > npc.m_9236_().m_46467_();
    }

    /**
     * The immutable key copy keeps a later mutable position from changing the map entry.
     */
    static void avoid(WanderingCultivatorEntity npc, BlockPos container) {
        AVOID.computeIfAbsent(npc, k -> new HashMap<>())
                .put(container.m_7949_(), npc.m_9236_().m_46467_() + 1200L);
        WALKS.remove(npc); // choose another storage afresh
    }

    /** Collects standable cells on rings of radius 3 to 5 around the NPC, the start
     *  angle rotating per attempt, and walks to one only if the navigator can reach it. */
    static BlockPos sidestep(ServerLevel l, WanderingCultivatorEntity n, int attempt) {
        BlockPos from = n.m_20183_();
        Set<BlockPos> candidates = new LinkedHashSet<>();
        for (int i = 0; i < 8; i++) {
            double angle = (i + attempt * 3) % 8 * (Math.PI / 4.0D);
            for (int r = 3; r <= 5; r++)
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos p = from.m_7918_(
                            (int) Math.round(Math.cos(angle) * r), dy,
                            (int) Math.round(Math.sin(angle) * r));
                    // Skip cells whose surroundings are not loaded.
                    if (!loadedHalo(l, p, 1)) continue;
                    // A cell needs empty collision at feet and head, a sturdy floor, no fluid and
                    // no hazardous floor block.
                    if (l.m_8055_(p).m_60812_(l, p).m_83281_()
                            && l.m_8055_(p.m_7494_()).m_60812_(l, p.m_7494_()).m_83281_()
                            && l.m_8055_(p.m_7495_()).m_60783_(l, p.m_7495_(),
                            Direction.UP)
                            && l.m_6425_(p).m_76178_()
                            && !SectJourneyRules.isHazard(l.m_8055_(p.m_7495_())))
                        candidates.add(p); // footing AND air: the feet must fit
                }
        }
        if (candidates.isEmpty()) return null;
        // A single path search covers all candidates; the result is used only when it fully
        // reaches one of them.
        Path path = n.m_21573_().m_26548_(candidates, 0);
        if (path != null && path.m_77403_() && candidates.contains(path.m_77406_())) {
            n.m_21573_().m_26536_(path, 0.9D);
            return path.m_77406_();
        }
        return null;
    }

    /**
     * Checks the four horizontal neighbours at heights -1, 0 and +1, in that order, and returns
     * the first standable cell. It returns null when none qualifies.
     */
    static BlockPos standAt(ServerLevel l, BlockPos p) {
        // Workers stand beside a storage block.
        for (int dy = -1; dy <= 1; dy++) for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos q = p.m_121945_(d).m_7918_(0, dy, 0);
            if (!loadedHalo(l, q, 2)) continue;
            // The floor test rejects low blocks. For example, a half slab tops out at 0.5, below
            // the 0.875 threshold.
            if (l.m_8055_(q).m_60812_(l, q).m_83281_()
                    && l.m_8055_(q.m_7494_()).m_60812_(l, q.m_7494_()).m_83281_()
                    && !l.m_8055_(q.m_7495_()).m_60812_(l, q.m_7495_()).m_83281_()
                    // The floor must reach nearly full block height.
                    && l.m_8055_(q.m_7495_()).m_60812_(l, q.m_7495_())
                            .m_83297_(Direction.Axis.Y) >= 0.875D)
                return q;
        }
        return null;
    }

    /** Standable cells just outside the department footprint around the core. */
    static List<BlockPos> exteriorStands(ServerLevel level, BlockPos core,
                                         SectDepartmentType type) {
        List<BlockPos> out = new ArrayList<>();
        int radius = type.footprintRadius() + 1;
        for (int dy = -2; dy <= 0; dy++) for (Direction direction :
                Direction.Plane.HORIZONTAL) {
            BlockPos p = core.m_5484_(direction, radius).m_7918_(0, dy, 0);
            if (!loadedHalo(level, p, 2)) continue;
            BlockState floor = level.m_8055_(p.m_7495_());
            BlockState feet = level.m_8055_(p);
            BlockState head = level.m_8055_(p.m_7494_());
            if (floor.m_60783_(level, p.m_7495_(), Direction.UP)
                    && feet.m_60812_(level, p).m_83281_()
                    && head.m_60812_(level, p.m_7494_()).m_83281_()
                    && feet.m_60819_().m_76178_() && head.m_60819_().m_76178_()
                    && !SectJourneyRules.isHazard(floor)
                    && !SectJourneyRules.isHazard(feet)
                    && !SectJourneyRules.isHazard(head))
                out.add(p);
        }
        return out;
    }

    /** The nearest cell outside the core's footprint where the NPC's bounding box
     *  fits without collision. */
    private static BlockPos exteriorWorkStand(
            WanderingCultivatorEntity npc, ServerLevel level, Work core) {
        int radius = core.alchemy != null ? SectDepartmentType.ALCHEMY.footprintRadius() + 1
                : SectDepartmentType.REFINING.footprintRadius() + 1;
        BlockPos best = null;
        double distance = Double.MAX_VALUE;
        for (int dy = -2; dy <= 0; dy++) for (Direction direction :
                Direction.Plane.HORIZONTAL) {
            BlockPos p = core.pos.m_5484_(direction, radius).m_7918_(0, dy, 0);
            if (!loadedHalo(level, p, 2)) continue;
            BlockState floor = level.m_8055_(p.m_7495_());
            BlockState feet = level.m_8055_(p);
            BlockState head = level.m_8055_(p.m_7494_());
            if (!floor.m_60783_(level, p.m_7495_(), Direction.UP)
                    || !feet.m_60819_().m_76178_() || !head.m_60819_().m_76178_()
                    || SectJourneyRules.isHazard(floor)
                    || SectJourneyRules.isHazard(feet)
                    || SectJourneyRules.isHazard(head)) continue;
            Vec3 center = Vec3.m_82539_(p);
            if (!level.m_45756_(npc, npc.m_20191_().m_82383_(
                    center.m_82546_(npc.m_20182_())))) continue;
            // Among the fitting cells, the nearest by squared distance to the NPC wins.
            double d = npc.m_20238_(center);
            if (d < distance) {
                distance = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * The core kind decides the department type. The core and each of its required offsets must
     * lie inside the sect's labour area, and the structure must be complete.
     */
    private static boolean validSite(WanderingCultivatorEntity npc, ServerLevel l, SectSavedData data, Work w) {
        SectDepartmentType type = w.alchemy != null ? SectDepartmentType.ALCHEMY : SectDepartmentType.REFINING;
        if (!loadedHalo(l, w.pos, 5)
                || !data.laborInside(l, npc.getSectId(), w.pos)) return false;
        for (BlockPos o : type.requiredOffsets(l.m_8055_(w.pos)))
            if (!data.laborInside(l, npc.getSectId(), w.pos.m_121955_(o))) return false;
        return type.structureComplete(l, w.pos);
    }

    /**
     * One ingredient requirement: a matching test and the number of items needed.
     */
    private record Need(Predicate<ItemStack> test, int count) {}

    /**
     * Returns true only after a recipe has been claimed and its input plan stored on the core.
     * Otherwise it sets a phase explaining why and returns false.
     */
    private static boolean chooseRecipe(WanderingCultivatorEntity npc, ServerLevel l, Work w, List<IItemHandler> hs) {
        List<?> recipes = w.alchemy != null ? AlchemyRecipes.all(l) : RefiningRecipes.all(l);
        // Workshop orders may pause the core or pin it to a single recipe.
        CompoundTag policy = SectSavedData.get(l).workshopOrders.policy(
                l, npc.getSectId(), w.pos);
        String mode = SectWorkshopOrders.mode(policy);
        if (mode.equals("paused")) {
            state(npc).m_128359_("Phase", "order_paused");
            return false;
        }
        if (mode.equals("repeat")) {
            // The upgrade filter is applied only to the refining lookup; the alchemy lookup is
            // used as found.
            Optional<?> selected = w.alchemy != null
                    ? AlchemyRecipes.byId(l, policy.m_128461_("Recipe"))
                    : RefiningRecipes.byId(l, policy.m_128461_("Recipe"))
                            .filter(r -> !r.isUpgradeRecipe());
            if (selected.isEmpty()) {
                state(npc).m_128359_("Phase", "recipe_missing");
                return false;
            }
            recipes = List.of(selected.get());
        }
        if (recipes.isEmpty()) return false;
        CompoundTag s = state(npc);
        // The cursor rotates the starting recipe between calls so that every recipe gets a turn.
        // floorMod keeps it in range after the recipe list shrinks.
        int cursor = Math.floorMod(s.m_128451_("RecipeCursor"), recipes.size());
        // One bounded scan keeps a large registry from monopolising the server.
        for (int i = 0; i < Math.min(16, recipes.size()); i++) {
            Object recipe = recipes.get((cursor + i) % recipes.size());
            String id; List<Need> needs;
            if (recipe instanceof AlchemyRecipe a) {
                id = a.id();
                needs = a.ingredientList().stream()
                        .map(n -> new Need(n::test, n.count())).toList();
            } else {
                RefiningRecipe r = (RefiningRecipe) recipe;
                if (r.isUpgradeRecipe()) continue;
                // Only recipes within the resident's refining rank that it knows are used.
                boolean rank = r.canRefineAtRank(npc.getRefiningRank());
                boolean known = SectSavedData.get(l).laborKnowsRecipe(npc, r);
                if (!rank || !known) {
                    // In repeat mode the pinned recipe is the only candidate, so the reason is
                    // reported instead of skipping on.
                    if (SectWorkshopOrders.mode(SectSavedData.get(l).workshopOrders.policy(
                            l, npc.getSectId(), w.pos)).equals("repeat")) {
                        s.m_128359_("Phase", rank ? "recipe_locked" : "rank_low");
                        return false;
                    }
                    continue;
                }
                id = r.id();
                needs = r.ingredientList().stream().map(n ->
                        new Need(n.ingredient()::test, n.count())).toList();
            }
            List<ItemStack> plan = plan(needs, hs);
            // The core is claimed only when storage covers the whole plan.
            if (plan != null && w.owner.claim(npc, id, w.io, w.crafting())) {
                w.owner.setInputs(plan);
                // The cursor moves past the claimed recipe, so the next claim starts at the
                // following one.
                s.m_128405_("RecipeCursor", cursor + i + 1);
                return true;
            }
        }
        // After a failed scan the cursor moves on by 16. For example, with 40 recipes and cursor
        // 10, recipes 10 to 25 are scanned and the next scan starts at 26.
        s.m_128405_("RecipeCursor", cursor + 16);
        s.m_128359_("Phase", "materials_missing");
        return false;
    }

    /**
     * Takes a simulated snapshot of up to 64 items per storage slot and greedily assigns stock to
     * each need in order. The copies are shrunk as they are used, so one item never serves two
     * needs. It returns null when a need is short or the plan exceeds the six input slots.
     */
    private static List<ItemStack> plan(List<Need> needs, List<IItemHandler> hs) {
        List<ItemStack> stock = new ArrayList<>();
        for (IItemHandler h : hs) for (int i : SectStock.slots(h)) {
            ItemStack a = h.extractItem(i, 64, true);
            if (!a.m_41619_()) stock.add(a.m_41777_());
        }
        List<ItemStack> out = new ArrayList<>();
        for (Need need : needs) {
            int left = need.count;
            for (ItemStack a : stock) {
                if (a.m_41619_() || !need.test.test(a)) continue;
                int count = Math.min(left, a.m_41613_());
                ItemStack part = a.m_255036_(count); a.m_41774_(count); left -= count;
                boolean merged = false;
                // Parts join an existing planned stack of the same item while it stays within max
                // stack size. For example, a need of 10 met by stock stacks of 7 and 5 becomes a
                // single planned stack of 10.
                for (ItemStack b : out) if (ItemStack.m_150942_(b, part)
                        && b.m_41613_() + count <= b.m_41741_()) {
                    b.m_41769_(count); merged = true; break;
                }
                if (!merged) out.add(part);
                if (left == 0) break;
            }
            if (left > 0 || out.size() > 6) return null;
        }
        return out;
    }

    /**
     * Returns null when the area is unloaded or the block is neither core type, which callers
     * treat as a missing or invalid core.
     */
    private static Work work(ServerLevel l, BlockPos p) {
        if (!loadedHalo(l, p, 2)) return null;
        BlockEntity b = l.m_7702_(p);
        if (b instanceof AlchemyCoreBlockEntity a)
            return new Work(p, a, null, a.npcWork(), a.getIoContainer());
        if (b instanceof RefiningCoreBlockEntity r)
            return new Work(p, null, r, r.npcWork(), r.getIoContainer());
        return null;
    }

    /**
     * Exactly one of alchemy and refining is non-null, and every method branches on which one it
     * is.
     */
    private record Work(
            BlockPos pos,
            AlchemyCoreBlockEntity alchemy,
            RefiningCoreBlockEntity refining,
            SectFurnaceWork owner,
            SimpleContainer io) {
        /**
         * Used to cancel unfinished work whose recipe has left the registry.
         */
        boolean recipeExists(ServerLevel l) {
            return alchemy != null ? AlchemyRecipes.byId(l, owner.recipe()).isPresent()
                    : RefiningRecipes.byId(l, owner.recipe()).isPresent();
        }
        boolean crafting() { return alchemy != null ? alchemy.isCrafting() : refining.isCrafting(); }
        long currentQi() { return alchemy != null ? alchemy.getCurrentQi() : refining.getCurrentQi(); }
        /**
         * Adds to the core's current Qi by reading the value and writing back the sum.
         */
        void addQi(long n) { if (alchemy != null) alchemy.setCurrentQi(currentQi() + n); else refining.setCurrentQi(currentQi() + n); }
        /**
         * A recipe that can no longer be found needs zero Qi.
         */
        long qiNeeded(ServerLevel l) {
            return alchemy != null ? AlchemyRecipes.byId(l, owner.recipe())
                    .map(AlchemyRecipe::qiCostPerPill).orElse(0)
                    : RefiningRecipes.byId(l, owner.recipe()).map(RefiningRecipe::qiCostPerItem).orElse(0);
        }
        /**
         * A missing recipe makes the start fail. Refining counts as started only on a SUCCESS
         * result.
         */
        boolean start(WanderingCultivatorEntity npc, ServerLevel l) {
            if (alchemy != null) return AlchemyRecipes.byId(l, owner.recipe())
                    .map(r -> alchemy.tryStartNpc(npc, r)).orElse(false);
            return RefiningRecipes.byId(l, owner.recipe()).map(r ->
                    refining.tryStartNpc(npc, r)
                            == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS)
                    .orElse(false);
        }
    }
}
