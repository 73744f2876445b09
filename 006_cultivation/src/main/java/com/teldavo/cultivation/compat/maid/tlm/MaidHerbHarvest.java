/*
 * Runs a maid's harvest task. When the task starts, the maid's progress state records an anchor, a
 * dimension and an owner. On later ticks the maid sweeps outward from the anchor for mature herb
 * and spirit-plant crops, walks to one and breaks it into her inventory. When her inventory is
 * full of cargo she unloads into a nearby chest or barrel. observe must set up the saved entry
 * before tick can act, because tick pauses the maid unless the entry's Owner and Dimension match.
 * Per-maid progress is held in a weakly keyed Work record, and a per-level Budget caps block
 * checks and path requests across all maids within one game tick.
 */
package com.teldavo.cultivation.compat.maid.tlm;

import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.teldavo.cultivation.block.HerbBlock;
import com.teldavo.cultivation.block.HerbCropBlock;
import com.teldavo.cultivation.block.SpiritFieldBlock;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.compat.maid.MaidCraftingJobs;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationProgression;
import com.teldavo.cultivation.compat.maid.MaidHeartTrial;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.item.SpiritPlantItem;
import com.teldavo.cultivation.item.SpiritSeedItem;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public final class MaidHerbHarvest {
    /**
     * Name of the compound entry in the maid's progress state; its presence marks that the harvest
     * task has already been set up.
     */
    private static final String KEY = "HerbHarvest208";
    /**
     * Horizontal reach around the anchor for both the crop sweep and the container search; both
     * compare squared distances against RADIUS * RADIUS.
     */
    private static final int RADIUS = 24;
    /**
     * Built once and shared by every maid. It holds every column within the radius-24 disc,
     * repeated across seven heights.
     */
    private static final List<BlockPos> OFFSETS = offsets();
    /**
     * Weak keys let a maid's Work disappear once the maid object is no longer referenced
     * elsewhere, with no explicit cleanup needed.
     */
    private static final Map<EntityMaid, Work> WORK = new WeakHashMap<>();
    private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();

    private MaidHerbHarvest() {
    }

    /**
     * Keeps a column when x² + z² ≤ 576. For example, (24, 0) gives 576 and is kept, while (17,
     * 17) gives 578 and is dropped.
     */
    private static List<BlockPos> offsets() {
        var out = new ArrayList<BlockPos>();
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                if (x * x + z * z <= RADIUS * RADIUS) {
                    // Seven layers from -3 to 3, so crops slightly above or below the anchor
                    // height are still found.
                    for (int y = -3; y <= 3; y++)
                        out.add(new BlockPos(x, y, z));
                }
            }
        }
        // nearest offsets first, so scanning finds close crops before far ones
        out.sort(Comparator.comparingDouble(p -> p.m_123331_(BlockPos.f_121853_)));
        // Returns an unmodifiable list, so the shared static sweep order cannot be altered by a
        // caller.
        return List.copyOf(out);
    }

    /**
     * tick records which game tick the counters belong to; callers decrement scans and paths
     * directly.
     */
    private static final class Budget {
        long tick;
        int scans;
        int paths;
    }

    // shared per-level, per-tick allowance for block scans and path requests
    private static Budget budget(ServerLevel level, long time) {
        var b = BUDGETS.computeIfAbsent(level, key -> new Budget());
        // The first caller in a new tick refills the allowance to 2048 scans and 8 path requests;
        // every later maid in the same tick draws on whatever is left.
        if (b.tick != time) {
            b.tick = time;
            b.scans = 2048;
            b.paths = 8;
        }
        return b;
    }

    /**
     * cursor resumes the sweep through OFFSETS across work ticks. target is either the crop being
     * harvested or the container being filled, depending on deposit. nextScan and nextPath are
     * cooldown ticks. lastProgress and distance detect stalls. notice throttles the chat bubble.
     * skipped maps positions to the tick at which they expire.
     */
    private static final class Work {
        int cursor;
        BlockPos target;
        boolean deposit;
        long nextScan;
        long nextPath;
        long lastProgress;
        /**
         * Starting at MAX_VALUE makes the first measured distance always count as progress.
         */
        double distance = Double.MAX_VALUE;
        long notice;
        final Map<BlockPos, Long> skipped = new HashMap<>();
    }

    /**
     * Has three outcomes. If the harvest task is inactive, it tears down any saved entry. If the
     * entry already exists, it keeps the anchor in step with the home work position. Otherwise it
     * creates the entry for a newly started task.
     */
    public static void observe(EntityMaid maid) {
        var state = MaidCultivationAccess.find(maid);
        if (state == null)
            return;
        var saved = state.progressState();
        boolean active = maid.getTask() instanceof MaidHarvestTask;
        if (!active) {
            // Teardown happens only when an entry exists, so halting happens once at the switch
            // rather than for every idle maid on each call.
            if (saved.m_128441_(KEY)) {
                saved.m_128473_(KEY);
                WORK.remove(maid);
                TlmMaidCommands.halt(maid);
            }
            return;
        }
        if (saved.m_128441_(KEY)) {
            var current = saved.m_128469_(KEY);
            // Re-anchors only in home mode and within the recorded dimension. Discarding Work
            // makes the sweep restart from the nearest offsets around the new anchor.
            if (maid.isHomeModeEnable() && current.m_128461_("Dimension")
                    .equals(maid.m_9236_().m_46472_().m_135782_().toString())
                    && current.m_128454_("Anchor") != maid.getSchedulePos().getWorkPos().m_121878_()) {
                current.m_128356_("Anchor", maid.getSchedulePos().getWorkPos().m_121878_());
                WORK.remove(maid);
                TlmMaidCommands.halt(maid);
            }
            return;
        }
        MaidCraftingTask.prepare(maid, state);
        var tag = new net.minecraft.nbt.CompoundTag();
        // The anchor is the schedule's work position in home mode and the maid's current block
        // otherwise; it is stored packed into a long.
        tag.m_128356_("Anchor",
                (maid.isHomeModeEnable() ? maid.getSchedulePos().getWorkPos() : maid.m_20183_()).m_121878_());
        tag.m_128359_("Dimension", maid.m_9236_().m_46472_().m_135782_().toString());
        // Owner is written only when present. Without it, tick's Owner check fails and the maid
        // stays paused.
        if (maid.m_21805_() != null)
            tag.m_128362_("Owner", maid.m_21805_());
        saved.m_128365_(KEY, tag);
    }

    /**
     * Returns false only when the harvest task is not active; otherwise it reports the tick as
     * handled, even when idle. A single call does at most one of these: pause, one deposit step,
     * one step toward a crop target, or one batch of the sweep.
     */
    public static boolean tick(ServerLevel level, EntityMaid maid, long time) {
        if (!(maid.getTask() instanceof MaidHarvestTask))
            return false;
        var state = MaidCultivationAccess.find(maid);
        if (state == null)
            return true;
        var tag = state.progressState().m_128469_(KEY);
        // The owner must be an online ServerPlayer in this level and must match the saved UUID,
        // and the saved dimension must match this level. Many busy states of the maid or of other
        // cultivation systems also pause the work.
        if (!(maid.m_269323_() instanceof ServerPlayer owner) || !owner.m_6084_() || owner.m_9236_() != level
                || !tag.m_128403_("Owner") || !tag.m_128342_("Owner").equals(owner.m_20148_())
                || !tag.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString()) || maid.guiOpening
                || maid.m_5803_() || maid.isMaidInSittingPose() || maid.m_21523_() || TlmMaidCommands.blocked(maid)
                || MaidCultivationProgression.busy(maid) || MaidHeartTrial.hasSession(state)
                || MaidCultivationAccess.hooks().busy(maid) || maid.m_5448_() != null
                || maid.m_21188_() != null && maid.f_19797_ - maid.m_21213_() < 100) {
            // Pausing resets stall tracking so paused time does not count toward approach's
            // 160-tick give-up, and clears the path cooldown so pathing resumes immediately.
            var paused = WORK.get(maid);
            if (paused != null) {
                paused.lastProgress = time;
                paused.distance = Double.MAX_VALUE;
                paused.nextPath = 0L;
            }
            TlmMaidCommands.halt(maid);
            return true;
        }
        maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
        // each maid only works on its own slot of every 10 ticks
        if (time % 10 != Math.floorMod(maid.m_19879_(), 10))
            return true;
        // Example: a maid with id 23 works at ticks 3, 13, 23 and so on; floorMod keeps negative
        // ids within 0..9.
        var work = WORK.computeIfAbsent(maid, key -> new Work());
        var anchor = BlockPos.m_122022_(tag.m_128454_("Anchor"));
        // Expired skip entries are pruned so those positions become eligible again after their
        // 600-tick timeout.
        work.skipped.entrySet().removeIf(entry -> entry.getValue() <= time);

        var own = MaidCultivationAccess.inventory(maid);
        // Switches to deposit mode only when unreserved cargo is held and no slot is empty. A full
        // inventory without cargo keeps harvesting, and harvest's fits check can still force
        // deposit later.
        if (!work.deposit && hasCargo(maid, own) && !hasEmptySlot(own)) {
            work.deposit = true;
            work.target = null;
            work.nextScan = 0L;
        }
        if (work.deposit) {
            deposit(level, maid, owner, own, anchor, work, time);
            return true;
        }

        if (work.target != null) {
            var pos = work.target;
            // The target is revalidated on every work tick. If its chunk is gone, it is no longer
            // mature, territory forbids it, or it fails m_21444_, the target is dropped and the
            // sweep resumes on a later work tick.
            if (!resident(level, pos) || !mature(level.m_8055_(pos)) || !allowed(level, pos, owner)
                    || !maid.m_21444_(pos)) {
                work.target = null;
                return true;
            }
            // false means the maid is still walking or has given up; harvesting needs reach and a
            // clear line of sight.
            if (!approach(level, maid, pos, work, time))
                return true;
            harvest(level, maid, owner, own, pos, work, time);
            return true;
        }
        if (time < work.nextScan)
            return true;

        var b = budget(level, time);
        // A batch checks at most 384 offsets, and only rejected positions consume the shared scan
        // budget. The first acceptable position is targeted immediately, and the cursor persists
        // so the next work tick continues where this one stopped.
        for (int n = 0; n < 384 && b.scans > 0; n++) {
            // After a full sweep finds nothing, the next sweep waits 100 ticks.
            if (work.cursor >= OFFSETS.size()) {
                work.cursor = 0;
                work.nextScan = time + 100L;
                return true;
            }
            var pos = anchor.m_121955_(OFFSETS.get(work.cursor++));
            // Cheap checks (skip set, residency) run before reading the block state.
            if (work.skipped.containsKey(pos) || !resident(level, pos) || !maid.m_21444_(pos)
                    || !mature(level.m_8055_(pos)) || !allowed(level, pos, owner)) {
                b.scans--;
                continue;
            }
            target(work, pos, time);
            return true;
        }
        return true;
    }

    private static boolean resident(ServerLevel level, BlockPos pos) {
        return ChunkResidency.isResident(level, pos);
    }

    private static boolean allowed(ServerLevel level, BlockPos pos, ServerPlayer owner) {
        return SectTerritoryProtection.allowsBuild(level, pos, owner);
    }

    /**
     * Crop blocks count only when their m_52307_ check passes on this state; any HerbBlock counts
     * regardless of state.
     */
    private static boolean mature(BlockState state) {
        return state.m_60734_() instanceof SpiritPlantCropBlock plant && plant.m_52307_(state)
                || state.m_60734_() instanceof HerbCropBlock herb && herb.m_52307_(state)
                || state.m_60734_() instanceof HerbBlock;
    }

    /**
     * Only these items are carried to storage; hasCargo, accepts and deposit ignore everything
     * else.
     */
    private static boolean cargo(ItemStack stack) {
        return stack.m_150930_(ModItems.HERB.get()) || stack.m_150930_(ModItems.HERB_SEEDS.get())
                || stack.m_41720_() instanceof SpiritPlantItem || stack.m_41720_() instanceof SpiritSeedItem;
    }

    /**
     * Resets stall tracking and allows a path request on the very next step.
     */
    private static void target(Work work, BlockPos pos, long time) {
        work.target = pos;
        work.lastProgress = time;
        work.distance = Double.MAX_VALUE;
        work.nextPath = 0L;
    }

    /**
     * The target is excluded for 600 ticks. At 64 entries the map is cleared wholesale to bound
     * its size, which can also lift earlier skips before they expire.
     */
    private static void skip(Work work, long time) {
        if (work.target != null) {
            if (work.skipped.size() >= 64) {
                work.skipped.clear();
            }
            work.skipped.put(work.target, time + 600L);
        }
        work.target = null;
    }

    // returns true once the maid is close enough to act on pos; otherwise keeps pathing towards it
    private static boolean approach(ServerLevel level, EntityMaid maid, BlockPos pos, Work work, long time) {
        // Squared distance to the block centre; every threshold below is squared to match.
        double distance = maid.m_20238_(Vec3.m_82512_(pos));
        // Progress means getting at least 0.25 closer in squared distance, so small jitter does
        // not reset the stall timer.
        if (distance < work.distance - 0.25) {
            work.distance = distance;
            work.lastProgress = time;
        }
        // More than 160 ticks without progress, about 16 work ticks, abandons the target via skip.
        if (time - work.lastProgress > 160L) {
            skip(work, time);
            TlmMaidCommands.halt(maid);
            return false;
        }
        // Reach is 2.5 blocks, compared as 6.25 squared.
        if (distance <= 2.5 * 2.5 && clearSight(level, maid, pos)) {
            TlmMaidCommands.halt(maid);
            maid.m_21563_().m_24946_(pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5);
            return true;
        }
        if (time < work.nextPath)
            return false;
        // Path requests are limited to one per 20 ticks per maid.
        work.nextPath = time + 20L;
        var from = maid.m_20183_();
        // Example: a squared distance of 100 gives 10 + 4 = 14, which is raised to 16; a squared
        // distance of 3600 gives 64. The range is always clamped to 16..64.
        int pathRange = Math.min(64, Math.max(16, (int) Math.ceil(Math.sqrt(distance)) + 4));
        // Skips pathfinding unless the area around the maid, pathRange + 8 out, is loaded.
        if (!ChunkResidency.isHaloResident(level, from, pathRange + 8))
            return false;
        var b = budget(level, time);
        if (b.paths <= 0)
            return false;
        // standable spots around the target: two free blocks above a solid one
        var stands = new ArrayList<BlockPos>();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = -1; y <= 1; y++) {
                    var p = pos.m_7918_(x, y, z);
                    if (maid.m_21444_(p) && level.m_8055_(p).m_60812_(level, p).m_83281_()
                            && level.m_8055_(p.m_7494_()).m_60812_(level, p.m_7494_()).m_83281_()
                            && !level.m_8055_(p.m_7495_()).m_60812_(level, p.m_7495_()).m_83281_()) {
                        stands.add(p);
                    }
                }
            }
        }
        // Nearest stand spots are tried first.
        stands.sort(Comparator.comparingDouble(stand -> maid.m_20238_(Vec3.m_82539_(stand))));
        for (var p : stands) {
            // Each attempt, successful or not, consumes one request from the shared per-level
            // budget.
            if (b.paths-- <= 0)
                break;
            var path = maid.m_21573_().m_148218_(p, 0, pathRange);
            // Only a path passing m_77403_ is followed, and the first such path ends the loop.
            if (path != null && path.m_77403_()) {
                maid.m_21573_().m_26536_(path, 1.0);
                break;
            }
        }
        // Returns false even after starting a path; arrival is detected on a later work tick.
        return false;
    }

    /**
     * The ray from the maid's m_146892_ point to the block centre must lie wholly in loaded chunks
     * before clipping. It passes if it hits nothing, or if the first collider it hits is the
     * target block itself.
     */
    private static boolean clearSight(ServerLevel level, EntityMaid maid, BlockPos pos) {
        var start = maid.m_146892_();
        var end = Vec3.m_82512_(pos);
        if (!ChunkResidency.residentRayPrefixEnd(level, start, end).equals(end))
            return false;
        var hit = level.m_45547_(
                new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, maid));
        return hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS || hit.m_82425_().equals(pos);
    }

    // simulates inserting all drops into a copy of the maid's inventory
    private static boolean fits(net.minecraftforge.items.IItemHandler own, java.util.List<ItemStack> drops) {
        // Mirrors the real handler's slot limits and validity rules so the simulation agrees with
        // the real insert.
        var shadow = new net.minecraftforge.items.ItemStackHandler(own.getSlots()) {
            @Override
            public int getSlotLimit(int slot) {
                return own.getSlotLimit(slot);
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return own.isItemValid(slot, stack);
            }
        };
        for (int i = 0; i < own.getSlots(); i++) {
            // Copies keep the simulated inserts from touching the maid's real stacks.
            shadow.setStackInSlot(i, own.getStackInSlot(i).m_41777_());
        }
        for (var stack : drops) {
            // Drops are inserted in order, so earlier drops take space from later ones; any
            // remainder fails the check.
            if (!net.minecraftforge.items.ItemHandlerHelper.insertItemStacked(shadow, stack.m_41777_(), false)
                    .m_41619_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Order of steps: check residency, recheck maturity, compute drops and replant, check fit,
     * post the break event, check fit again, set the block, then store the drops. Returning early
     * before the block is set leaves the world and the inventory untouched.
     */
    private static void harvest(ServerLevel level, EntityMaid maid, ServerPlayer owner,
            net.minecraftforge.items.IItemHandler own, BlockPos pos, Work work, long time) {
        // Checking the four corners two blocks out covers every chunk the 5×5 area around the crop
        // can touch.
        if (!ChunkResidency.isResident(level, pos.m_7918_(-2, 0, -2))
                || !ChunkResidency.isResident(level, pos.m_7918_(2, 0, 2))
                || !ChunkResidency.isResident(level, pos.m_7918_(-2, 0, 2))
                || !ChunkResidency.isResident(level, pos.m_7918_(2, 0, -2))) {
            return;
        }
        var before = level.m_8055_(pos);
        if (!mature(before))
            return;
        var drops = new java.util.ArrayList<ItemStack>(net.minecraft.world.level.block.Block.m_49874_(before, level, pos,
                null, maid, ItemStack.f_41583_));
        // The default replacement is used unless a matching seed is found among the drops.
        var replacement = net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        // on a spirit field, one seed from the drops is used to replant the crop
        if (level.m_8055_(pos.m_7495_()).m_60734_() instanceof SpiritFieldBlock
                && before.m_60734_() instanceof CropBlock crop) {
            var seed = before.m_60734_() instanceof SpiritPlantCropBlock plant
                    ? plant.seedStack()
                    : new ItemStack(ModItems.HERB_SEEDS.get());
            for (var stack : drops) {
                // Takes one item from the first drop stack matching the seed. If no drop matches,
                // nothing is replanted.
                if (ItemStack.m_150942_(stack, seed) && !stack.m_41619_()) {
                    stack.m_41774_(1);
                    replacement = crop.m_52289_(0);
                    break;
                }
            }
        }
        // Removes any stack emptied by taking the seed.
        drops.removeIf(ItemStack::m_41619_);
        // If the drops will not fit, the crop is left standing and the maid switches to deposit
        // mode.
        if (!fits(own, drops)) {
            work.deposit = true;
            work.target = null;
            work.nextScan = 0L;
            return;
        }
        // The break event is posted as the owner. If it is cancelled or a listener changes the
        // block, the crop is skipped for 600 ticks.
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, before, owner)) || level.m_8055_(pos) != before) {
            skip(work, time);
            return;
        }
        // Repeated because listeners ran since the first check; the inventory is rechecked before
        // anything changes.
        if (!fits(own, drops)) {
            work.deposit = true;
            work.target = null;
            work.nextScan = 0L;
            return;
        }
        // If the block changed, territory now forbids it, or m_7731_ fails, nothing is stored and
        // the target is kept for a retry on the next work tick.
        if (level.m_8055_(pos) != before || !allowed(level, pos, owner)
                || !level.m_7731_(pos, replacement, 3)) {
            return;
        }
        for (var stack : drops) {
            // The fits checks normally leave no remainder; any leftover is dropped at the crop.
            var left = net.minecraftforge.items.ItemHandlerHelper.insertItemStacked(own, stack, false);
            if (!left.m_41619_()) {
                recover(level, pos, left);
            }
        }
        // Level event 2001 with the old state's id plays the block-break effect.
        level.m_46796_(2001, pos, net.minecraft.world.level.block.Block.m_49956_(before));
        maid.m_6674_(InteractionHand.MAIN_HAND);
        // The cursor is not reset, so the sweep continues from where it found this crop.
        work.target = null;
    }

    /**
     * Returns the container's item handler, or null. The container must be a loaded chest or
     * barrel that is not Lootr-personal and that the owner can open with m_7525_. A double chest
     * also needs its other half loaded, and both the sect and warehouse rules must permit it.
     */
    private static net.minecraftforge.items.IItemHandler storage(ServerLevel level, BlockPos pos, ServerPlayer owner,
            BlockPos anchor) {
        if (!ChunkResidency.isHaloResident(level, pos, 2))
            return null;
        var blockEntity = level.m_7702_(pos);
        if (!(blockEntity instanceof ChestBlockEntity) && !(blockEntity instanceof BarrelBlockEntity)
                || LootrCompat.personal(blockEntity)) {
            return null;
        }
        if (blockEntity instanceof net.minecraft.world.level.block.entity.BaseContainerBlockEntity container
                && !container.m_7525_(owner)) {
            return null;
        }
        // a double chest also needs its other half loaded
        if (blockEntity instanceof ChestBlockEntity
                && level.m_8055_(pos).m_61138_(net.minecraft.world.level.block.ChestBlock.f_51479_)
                && level.m_8055_(pos).m_61143_(net.minecraft.world.level.block.ChestBlock.f_51479_)
                        != net.minecraft.world.level.block.state.properties.ChestType.SINGLE
                && !ChunkResidency
                        .isHaloResident(level,
                                pos.m_121945_(net.minecraft.world.level.block.ChestBlock
                                        .m_51584_(level.m_8055_(pos))),
                                2)) {
            return null;
        }
        if (!SectTerritoryProtection.containerAllows(level, pos, owner)
                || !com.teldavo.cultivation.event.QingqiuWarehouseSecurity.allowWarehouseLink(level, anchor, pos)) {
            return null;
        }
        return blockEntity
                .getCapability(net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER)
                .orElse(null);
    }

    /**
     * Stacks reserved by crafting jobs are not counted as cargo.
     */
    private static boolean hasCargo(EntityMaid maid, net.minecraftforge.items.IItemHandler own) {
        for (int i = 0; i < own.getSlots(); i++) {
            if (cargo(own.getStackInSlot(i)) && !MaidCraftingJobs.reserved(maid, own.getStackInSlot(i)))
                return true;
        }
        return false;
    }

    private static boolean hasEmptySlot(net.minecraftforge.items.IItemHandler own) {
        for (int i = 0; i < own.getSlots(); i++) {
            if (own.getStackInSlot(i).m_41619_())
                return true;
        }
        return false;
    }

    private static void recover(ServerLevel level, BlockPos pos, ItemStack stack) {
        var item = new ItemEntity(level, pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5, stack);
        item.m_32060_();
        level.m_7967_(item);
    }

    /**
     * Simulates taking up to 64 items from each slot and inserting them. It returns true if any
     * unreserved cargo stack would at least partly fit in dest.
     */
    private static boolean accepts(EntityMaid maid, net.minecraftforge.items.IItemHandler own,
            net.minecraftforge.items.IItemHandler dest) {
        for (int i = 0; i < own.getSlots(); i++) {
            var stack = own.extractItem(i, 64, true);
            if (cargo(stack) && !MaidCraftingJobs.reserved(maid, stack)
                    && net.minecraftforge.items.ItemHandlerHelper.insertItemStacked(dest, stack, true)
                            .m_41613_() < stack.m_41613_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves cargo into the chosen container. If no target is set, it picks one at most once per
     * 100 ticks. It leaves deposit mode once a slot is free or no cargo remains.
     */
    private static void deposit(ServerLevel level, EntityMaid maid, ServerPlayer owner,
            net.minecraftforge.items.IItemHandler own, BlockPos anchor, Work work, long time) {
        // With no cargo left, the maid returns to harvesting after 100 ticks.
        if (!hasCargo(maid, own)) {
            notice(maid, work, time);
            work.deposit = false;
            work.nextScan = time + 100L;
            return;
        }
        if (work.target == null) {
            if (time < work.nextScan)
                return;
            work.nextScan = time + 100L;
            var positions = new ArrayList<BlockPos>();
            // Chunk coordinates use >> 4 after the subtraction. Example: anchor x = 100 covers
            // chunks 76>>4 = 4 through 124>>4 = 7.
            for (int x = anchor.m_123341_() - RADIUS >> 4; x <= anchor.m_123341_() + RADIUS >> 4; x++) {
                for (int z = anchor.m_123343_() - RADIUS >> 4; z <= anchor.m_123343_() + RADIUS >> 4; z++) {
                    var chunk = level.m_7726_().m_7131_(x, z);
                    // Chunks for which this lookup returns null are skipped.
                    if (chunk == null)
                        continue;
                    for (var be : chunk.m_62954_().values()) {
                        if ((be instanceof ChestBlockEntity || be instanceof BarrelBlockEntity)
                                && be.m_58899_().m_123331_(anchor) <= RADIUS * RADIUS && maid.m_21444_(be.m_58899_())) {
                            positions.add(be.m_58899_());
                        }
                    }
                }
            }
            // Nearest to the maid first; the first usable container that accepts cargo becomes the
            // target.
            positions
                    .sort(Comparator.comparingDouble(pos -> maid.m_20238_(Vec3.m_82512_(pos))));
            for (var p : positions) {
                if (work.skipped.containsKey(p))
                    continue;
                var dest = storage(level, p, owner, anchor);
                if (dest != null && accepts(maid, own, dest)) {
                    target(work, p, time);
                    break;
                }
            }
            // If no container accepts cargo, the maid stays in deposit mode, shows the throttled
            // notice and retries after 100 ticks.
            if (work.target == null) {
                notice(maid, work, time);
                return;
            }
        }
        // Rechecked every work tick in case the container was removed, filled or locked in the
        // meantime.
        var dest = storage(level, work.target, owner, anchor);
        if (dest == null || !accepts(maid, own, dest)) {
            work.target = null;
            return;
        }
        if (!approach(level, maid, work.target, work, time))
            return;
        // move at most four stacks per work tick
        int moved = 0;
        for (int i = 0; i < own.getSlots() && moved < 4; i++) {
            var sample = own.extractItem(i, 64, true);
            if (!cargo(sample) || MaidCraftingJobs.reserved(maid, sample))
                continue;
            // n is the amount dest would take from this slot in a simulated insert.
            int n = sample.m_41613_()
                    - net.minecraftforge.items.ItemHandlerHelper.insertItemStacked(dest, sample, true).m_41613_();
            if (n <= 0)
                continue;
            var taken = own.extractItem(i, n, false);
            var left = net.minecraftforge.items.ItemHandlerHelper.insertItemStacked(dest, taken, false);
            // Anything dest refused goes back into the maid's inventory; if even that fails, it is
            // dropped at the maid's feet.
            if (!left.m_41619_()) {
                left = net.minecraftforge.items.ItemHandlerHelper.insertItemStacked(own, left, false);
                if (!left.m_41619_()) {
                    recover(level, maid.m_20183_(), left);
                }
            }
            moved++;
        }
        if (moved > 0) {
            maid.m_6674_(InteractionHand.MAIN_HAND);
        }
        boolean stillFull = true;
        for (int i = 0; i < own.getSlots(); i++) {
            if (own.getStackInSlot(i).m_41619_()) {
                stillFull = false;
                break;
            }
        }
        // Once a slot is free, harvesting resumes after 10 ticks, and the cursor is reset so the
        // sweep restarts from the nearest crops.
        if (!stillFull) {
            work.deposit = false;
            work.target = null;
            work.cursor = 0;
            work.nextScan = time + 10L;
        }
        // Running out of cargo also ends deposit mode, with the longer 100-tick wait.
        if (!hasCargo(maid, own)) {
            work.deposit = false;
            work.target = null;
            work.nextScan = time + 100L;
        }
    }

    /**
     * The chat bubble appears at most once every 1200 ticks per maid.
     */
    private static void notice(EntityMaid maid, Work work, long time) {
        if (time < work.notice)
            return;
        work.notice = time + 1200L;
        maid.getChatBubbleManager().addChatBubble(TextChatBubbleData.type1(
                Component.m_237115_("maid.teldavo_cultivation.harvest.full")));
    }
}
