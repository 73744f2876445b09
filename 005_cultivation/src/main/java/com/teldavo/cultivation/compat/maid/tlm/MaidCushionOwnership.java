/*
 * Lets maids meditate on cushions. They find one or place their own, walk to it and sit on a new
 * seat entity there, and can later take back cushions they placed. Placements live in per-level
 * saved data that maps a packed position to a random token. A matching receipt with token,
 * position, dimension and item is kept in the maid's command tag under Cushion. meditate calls
 * place only when no free, reachable cushion is nearby. reclaim checks the receipt against the
 * saved token before breaking the block and returning the item. removed drops the saved entry for
 * a position.
 */
package com.teldavo.cultivation.compat.maid.tlm;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.teldavo.cultivation.block.CushionBlock;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.entity.SeatEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * One instance is shared by every maid in a level. Each change to placements is followed by
 * m_77762_ so that it gets saved.
 */
public final class MaidCushionOwnership extends SavedData {
    // Cushions placed by maids, keyed by packed block position, mapped to the placement token.
    private final Map<Long, UUID> placements = new HashMap<>();

    /**
     * Fetches the level's instance under the key teldavo_maid_cushions. Existing data goes through
     * load, and a fresh instance comes from the no-argument constructor.
     */
    private static MaidCushionOwnership get(ServerLevel level) {
        return level.m_8895_().m_164861_(MaidCushionOwnership::load,
            MaidCushionOwnership::new, "teldavo_maid_cushions");
    }

    /**
     * Marks the data dirty only when an entry was actually removed, so an untracked position
     * triggers no save.
     */
    public static void removed(ServerLevel level, BlockPos pos) {
        MaidCushionOwnership data = get(level);
        if (data.placements.remove(pos.m_121878_()) != null) data.m_77762_();
    }

    private static MaidCushionOwnership load(CompoundTag nbt) {
        MaidCushionOwnership data = new MaidCushionOwnership();
        // Type 10 keeps only compound entries. Entries failing the Token check are skipped, so a
        // broken record drops just that placement.
        for (Tag tag : nbt.m_128437_("Places", 10)) {
            CompoundTag entry = (CompoundTag) tag;
            if (entry.m_128403_("Token")) {
                data.placements.put(entry.m_128454_("Pos"), entry.m_128342_("Token"));
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        ListTag list = new ListTag();
        // Each placement becomes one compound with Pos and Token, the keys that load reads back.
        placements.forEach((pos, token) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Pos", pos);
            entry.m_128362_("Token", token);
            list.add(entry);
        });
        nbt.m_128365_("Places", list);
        return nbt;
    }

    // True when no occupied seat sits on the cushion at this position.
    private static boolean empty(ServerLevel level, BlockPos pos) {
        // Only seats whose own cushion position equals pos count, so a seat on a neighbouring
        // cushion inside the grown box doesn't mark this one taken.
        return level.m_6443_(SeatEntity.class, new AABB(pos).m_82400_(.6),
            s -> s.cushionPosition().equals(pos) && !s.m_20197_().isEmpty()).isEmpty();
    }

    /**
     * Keeps the receipt for a later try when the level, dimension, chunk, occupancy, range,
     * inventory room, break event or block removal stops it. Drops the receipt when the token or
     * block no longer match or the stored item is empty.
     */
    public static void reclaim(EntityMaid maid, MaidCultivationState state) {
        CompoundTag command = state.command();
        if (!command.m_128425_("Cushion", 10)) return;
        CompoundTag receipt = command.m_128469_("Cushion");
        if (!(maid.m_9236_() instanceof ServerLevel level)
            || !receipt.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())) return;
        BlockPos pos = BlockPos.m_122022_(receipt.m_128454_("Pos"));
        if (!level.m_46805_(pos)) return;
        MaidCushionOwnership world = get(level);
        // A missing or different saved token means the position was removed or reused, so the
        // stale receipt is discarded instead of breaking a cushion the maid no longer owns.
        if (!receipt.m_128403_("Token") || !receipt.m_128342_("Token").equals(world.placements.get(pos.m_121878_()))
            || !(level.m_8055_(pos).m_60734_() instanceof CushionBlock)) {
            command.m_128473_("Cushion");
            return;
        }
        // The maid leaves her own seat on this cushion first so that empty doesn't report it
        // occupied by her.
        if (maid.m_20202_() instanceof SeatEntity seat && seat.cushionPosition().equals(pos)) maid.m_8127_();
        if (!empty(level, pos) || maid.m_20238_(Vec3.m_82512_(pos)) > 256) return;
        ItemStack stack = ItemStack.m_41712_(receipt.m_128469_("Item"));
        if (stack.m_41619_()) {
            command.m_128473_("Cushion");
            return;
        }
        IItemHandler inventory = MaidCultivationAccess.inventory(maid);
        // Simulated insert first. If anything would be left over, the cushion stays in place until
        // the item fits.
        if (!ItemHandlerHelper.insertItemStacked(inventory, stack.m_41777_(), true).m_41619_()) return;
        // With a Player owner, a BreakEvent is posted in the owner's name, and cancelling it stops
        // the reclaim.
        if (maid.m_269323_() instanceof Player owner && MinecraftForge.EVENT_BUS.post(
            new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), owner))) return;
        // Receipt and saved entry are cleared only after the block removal succeeds.
        if (!level.m_7471_(pos, false)) return;
        command.m_128473_("Cushion");
        world.placements.remove(pos.m_121878_());
        world.m_77762_();
        // Whatever the real insert leaves over goes to m_19983_ on the maid.
        ItemStack rest = ItemHandlerHelper.insertItemStacked(inventory, stack, false);
        if (!rest.m_41619_()) maid.m_19983_(rest);
    }

    /**
     * The command tag keeps CushionGoal, CushionSearch and CushionDeadline across calls as the
     * target, the next search time and the give-up time, all compared with time.
     */
    public static void meditate(EntityMaid maid, MaidCultivationState state, long time) {
        if (!(maid.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag command = state.command();
        // Already riding a seat means meditation is under way, so the maid just halts.
        if (maid.m_20202_() instanceof SeatEntity) {
            TlmMaidCommands.halt(maid);
            return;
        }
        BlockPos goal = command.m_128441_("CushionGoal") ? BlockPos.m_122022_(command.m_128454_("CushionGoal")) : null;
        // A stored goal that is no longer a loaded, free cushion is dropped so a new search can
        // start.
        if (goal != null && (!level.m_46805_(goal) || !(level.m_8055_(goal).m_60734_() instanceof CushionBlock) || !empty(level, goal))) {
            command.m_128473_("CushionGoal");
            goal = null;
        }
        if (goal == null && time >= command.m_128454_("CushionSearch")) {
            // The next search waits 100 plus 0 to 19 taken from the entity id, which spreads maids
            // apart. For example, id 45 gives time + 105.
            command.m_128356_("CushionSearch", time + 100 + Math.floorMod(maid.m_19879_(), 20));
            double nearest = Double.MAX_VALUE;
            // Scans a 17 by 7 by 17 box around the maid.
            for (BlockPos p : BlockPos.m_121940_(maid.m_20183_().m_7918_(-8, -3, -8),
                maid.m_20183_().m_7918_(8, 3, 8))) {
                if (level.m_46805_(p) && level.m_8055_(p).m_60734_() instanceof CushionBlock && empty(level, p)) {
                    double dist = maid.m_20238_(Vec3.m_82512_(p));
                    // A cushion wins if it beats the best so far and is either within 2.25 or gets
                    // a non-null path from m_21573_. The copy from m_7949_ is stored because the
                    // iterated position is reused.
                    if (dist < nearest && (dist < 2.25 || maid.m_21573_().m_7864_(p, 1) != null)) {
                        nearest = dist;
                        goal = p.m_7949_();
                    }
                }
            }
            // Placing her own cushion is the fallback only when nothing nearby qualifies.
            if (goal == null) goal = place(maid, state, level);
            if (goal != null) {
                command.m_128356_("CushionGoal", goal.m_121878_());
                // The deadline is 300 after the search. For example, a goal found at 1000 is
                // abandoned after 1300.
                command.m_128356_("CushionDeadline", time + 300);
            }
        }
        if (goal == null) {
            TlmMaidCommands.halt(maid);
        } else if (time > command.m_128454_("CushionDeadline")) {
            command.m_128473_("CushionGoal");
        } else if (maid.m_20238_(Vec3.m_82539_(goal)) > 2.25) {
            // Farther than 2.25 away, the maid walks toward the block centre at speed 0.7.
            TlmMaidCommands.walk(maid, Vec3.m_82539_(goal), time, 0.7);
        } else if (!empty(level, goal)) {
            command.m_128473_("CushionGoal");
        } else {
            // Within reach, a seat is spawned on the cushion. If mounting fails, the seat is
            // discarded so no empty seat lingers.
            SeatEntity seat = new SeatEntity(level, goal);
            if (level.m_7967_(seat)) {
                if (!maid.m_7998_(seat, true)) seat.m_146870_();
                else TlmMaidCommands.halt(maid);
            }
        }
    }

    // Places a cushion from the maid's inventory next to her and records a receipt so it can be reclaimed later.
    private static BlockPos place(EntityMaid maid, MaidCultivationState state, ServerLevel level) {
        // An existing receipt blocks a second placed cushion, and the mob-griefing event must
        // allow placing.
        if (state.command().m_128441_("Cushion") || !ForgeEventFactory.getMobGriefingEvent(level, maid)) return null;
        IItemHandler inventory = MaidCultivationAccess.inventory(maid);
        int slot = -1;
        for (int i = 0; i < inventory.getSlots(); i++) {
            if (inventory.getStackInSlot(i).m_41720_() instanceof BlockItem item && item.m_40614_() instanceof CushionBlock) {
                slot = i;
                break;
            }
        }
        if (slot < 0) return null;
        // Simulated extract confirms an item exists before the world is touched.
        ItemStack stack = inventory.extractItem(slot, 1, true);
        if (stack.m_41619_()) return null;
        BlockState block = ((BlockItem) stack.m_41720_()).m_40614_().m_49966_();
        BlockPos pos = null;
        double best = Double.MAX_VALUE;
        // Candidates are the 3 by 3 square at the maid's level. Each must be inside the border,
        // have air at the spot and above, and a face below that passes the Direction.UP check. The
        // closest wins.
        for (BlockPos candidate : BlockPos.m_121940_(maid.m_20183_().m_7918_(-1, 0, -1), maid.m_20183_().m_7918_(1, 0, 1))) {
            if (level.m_46805_(candidate) && level.m_6857_().m_61937_(candidate) && level.m_8055_(candidate).m_60795_()
                && level.m_8055_(candidate.m_7494_()).m_60795_() && level.m_8055_(candidate.m_7495_())
                .m_60783_(level, candidate.m_7495_(), Direction.UP)) {
                double distance = maid.m_20238_(Vec3.m_82539_(candidate));
                if (distance < best) {
                    best = distance;
                    pos = candidate.m_7949_();
                }
            }
        }
        if (pos == null) return null;
        // Snapshot taken before setting so that a cancelled place event can restore the previous
        // block.
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        if (!level.m_7731_(pos, block, 3)) return null;
        if (ForgeEventFactory.onBlockPlace(maid, snapshot, Direction.UP)) {
            snapshot.restore(true, false);
            return null;
        }
        // If the block didn't stay as placed, nothing is taken or recorded.
        if (!level.m_8055_(pos).equals(block)) return null;
        ItemStack taken = inventory.extractItem(slot, 1, false);
        // A failed real extract turns the spot back to air so no free cushion appears.
        if (taken.m_41619_()) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            return null;
        }
        // The random token ties this receipt to the saved entry, and reclaim requires both to
        // match.
        UUID token = UUID.randomUUID();
        CompoundTag receipt = new CompoundTag();
        receipt.m_128362_("Token", token);
        receipt.m_128356_("Pos", pos.m_121878_());
        receipt.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        // The receipt stores the extracted stack itself, so reclaim hands back that same item.
        receipt.m_128365_("Item", taken.m_41739_(new CompoundTag()));
        state.command().m_128365_("Cushion", receipt);
        MaidCushionOwnership data = get(level);
        data.placements.put(pos.m_121878_(), token);
        data.m_77762_();
        return pos;
    }
}
