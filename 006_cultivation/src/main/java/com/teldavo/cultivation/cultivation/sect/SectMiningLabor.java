/*
 * Drives a sect worker through one mining job. It claims a marker site, gets a pickaxe (equipping,
 * fetching or crafting one) and stocks building supplies. It then descends a planned shaft and
 * digs timed breaks into an 18-slot bag, then climbs out, smelts and deposits the output. All job
 * state lives in the worker's persistent MiningV1 compound, so each call to tick reads flags such
 * as Site, Entering and Returning and advances at most one step. walk records short final steps in
 * the shared FINISH274 map, which WorkGoal's tick drives through finish. Each dig posts a break
 * event while the static permit is set, so permitsExcavation can confirm the break to listeners.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.block.mining.SectMiningMarkerBlockEntity;
import com.teldavo.cultivation.block.mining.SectSmelterBlockEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectTreasuryHandler;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.mojie.MojieContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.InfestedBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.Tags;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.items.IItemHandler;

public final class SectMiningLabor {
    /**
     * Holds the one dig in progress while its break event is posted; digWithMode sets it and restores
     * the previous value in a finally block, so nested posts get the outer permit back.
     */
    private static DigPermit permit;
    private SectMiningLabor() {}
    /**
     * The skill is clamped to 0..5, so the interval runs from 20 down to 10: skill 3 gives 20 - 6
     * = 14, and skill 9 is treated as 5 and gives 10.
     */
    public static int workerInterval(int skill) { return 20 - 2 * Math.max(0, Math.min(5, skill)); }
    /**
     * Uses the same 0..5 clamp, giving 100 at skill 0 up to 200 at skill 5; skill 3 gives 160.
     */
    public static int speedPercent(int skill) { return 100 + 20 * Math.max(0, Math.min(5, skill)); }
    /**
     * The base is hardness times 30 over the tool speed (a speed under 1 counts as 1), truncated
     * and raised to at least 20. It is then scaled by 100 over speedPercent, rounded up and
     * floored at 10. Example: hardness 1.5, speed 6, skill 3 gives 7.5, truncated to 7, raised to
     * 20, then 20 * 100 / 160 = 12.5, rounded up to 13 ticks. Hardness 50, speed 8, skill 0 gives
     * 187 ticks.
     */
    public static long breakTicks(float hardness, float toolSpeed, int skill) {
        long base = Math.max(20L, (long) (hardness * 30F / Math.max(1F, toolSpeed)));
        return Math.max(10L, (long) Math.ceil(base * 100D / speedPercent(skill)));
    }
    /**
     * Ties the level, position and fake-player actor of the one break being posted to the worker
     * and marker behind it, so permitsExcavation can recheck that worker.
     */
    private record DigPermit(ServerLevel level, BlockPos pos, Entity actor, WanderingCultivatorEntity worker,
            SectMiningMarkerBlockEntity marker) {}
    /** A capability alone is never an ability: mining requires a living, current sect order. */
    public static boolean permitsExcavation(ServerLevel l, BlockPos pos, Entity actor) {
        // Reads the static field once so every comparison below uses the same snapshot.
        DigPermit p = permit;
        // Only a query for the same level instance, the same actor instance and an equal position
        // matches the break in flight; with no break in flight, or any other query, the answer is
        // false. The server's m_18695_ check must also hold.
        if (p == null || p.level != l || p.actor != actor || !p.pos.equals(pos)
                || !l.m_7654_().m_18695_()) return false;
        WanderingCultivatorEntity n = p.worker; SectSavedData d = SectSavedData.get(l);
        // Repeats the gate digWithMode applies before breaking, so listeners are allowed the break only
        // while the worker still passes it when the event runs.
        return n.m_6084_() && n.getSectId().equals(p.marker.sect)
                && d.laborMemberLiving(n.getSectId(), n.m_20148_())
                && d.facilities.allowsWork(l, n.getSectId(), n.m_20148_(), p.marker.m_58899_())
                && d.territoryAllowsBuild(l.m_46472_().m_135782_().toString(), pos, n);
    }
    /**
     * An AI goal that takes movement and look control while the worker has mining work. Its
     * per-tick body only calls finish to steer the final step that walk recorded; the mining step
     * itself is the static tick method.
     */
    public static final class WorkGoal extends Goal {
        private final WanderingCultivatorEntity npc;
        public WorkGoal(WanderingCultivatorEntity n) { this.npc = n; this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        /**
         * Runs while busy is true and, on a server level, while memberOrders does not own the
         * worker. The sect id must be non-empty, the siege home routine must not be suppressed,
         * and the listed entity checks must all pass.
         */
        @Override public boolean m_8036_() {
            return busy(npc) && (!(npc.m_9236_() instanceof ServerLevel level)
                    || !SectSavedData.get(level).memberOrders.owns(npc.m_20148_()))
                    && npc.m_5448_() == null && !npc.getSectId().isEmpty() && !npc.m_5803_()
                    && npc.m_7962_() == null && !npc.isSiegeHomeRoutineSuppressed();
        }
        /**
         * Continues under exactly its start conditions, so an emptied job or a new member order
         * ends the goal.
         */
        @Override public boolean m_8045_() { return m_8036_(); }
        /**
         * Removing the FINISH274 entry on stop means finish stops steering this worker toward a
         * stale target.
         */
        @Override public void m_8041_() {
            FINISH274.remove(npc);
            if (npc.m_5448_() != null) { returnBuildSupply(npc); restoreTool(npc); }
        }
        @Override public boolean m_183429_() { return true; }
        @Override public void m_8037_() { finish(npc); }
    }
    /**
     * Creates and stores an empty MiningV1 compound on first use, so later writes to the returned
     * compound land in the entity's persistent data.
     */
    public static CompoundTag state(WanderingCultivatorEntity n) {
        CompoundTag root = n.getPersistentData();
        if (!root.m_128441_("MiningV1")) root.m_128365_("MiningV1", new CompoundTag());
        return root.m_128469_("MiningV1");
    }
    /**
     * Unlike state, this reads MiningV1 without inserting it, so checking an idle worker leaves
     * its data untouched. The worker counts as busy while supporting, while holding a Site, or
     * while the Bag list has entries.
     */
    public static boolean busy(WanderingCultivatorEntity n) {
        CompoundTag s = n.getPersistentData().m_128469_("MiningV1");
        return SectMiningSupport.supporting(n) || s.m_128441_("Site") || !s.m_128437_("Bag", 10).isEmpty();
    }
    /**
     * A fresh 18-slot container is rebuilt from the Bag list on every call, so changes persist
     * only when the caller passes the same container to saveBag.
     */
    public static SimpleContainer bag(WanderingCultivatorEntity n) {
        SimpleContainer b = new SimpleContainer(18); b.m_7797_(state(n).m_128437_("Bag", 10)); return b;
    }
    /**
     * Replaces the whole Bag list with the container's current contents.
     */
    private static void saveBag(WanderingCultivatorEntity n, SimpleContainer b) { state(n).m_128365_("Bag", b.m_7927_()); }
    /**
     * Winds down any job. It forgets the uncredited value, puts an off-hand build block back, and
     * releases the marker claim when the site is loaded. It then offers each supply and bag stack
     * to m_19983_, clearing a slot only where that returns non-null, and finally restores the
     * original tool.
     */
    public static void drop(WanderingCultivatorEntity n) {
        state(n).m_128473_("UncreditedValue272");
        returnBuildSupply(n);
        CompoundTag work = state(n);
        // The claim is released only when the area around the site is loaded and still holds a
        // marker; otherwise the marker keeps its claim.
        if (work.m_128441_("Site") && n.m_9236_() instanceof ServerLevel level) {
            BlockPos site = BlockPos.m_122022_(work.m_128454_("Site"));
            if (SectLabor.loadedHalo(level, site, 2)
                    && level.m_7702_(site) instanceof SectMiningMarkerBlockEntity marker)
                marker.release(n.m_20148_());
        }
        SimpleContainer supply = supplies(n);
        for (int i = 0; i < supply.m_6643_(); i++) { ItemStack item = supply.m_8020_(i);
            if (!item.m_41619_() && n.m_19983_(item.m_41777_()) != null) supply.m_6836_(i, ItemStack.f_41583_); }
        saveSupplies(n, supply);
        SimpleContainer b = bag(n);
        for (int i = 0; i < b.m_6643_(); i++) { ItemStack s = b.m_8020_(i);
            if (!s.m_41619_() && n.m_19983_(s.m_41777_()) != null) b.m_6836_(i, ItemStack.f_41583_); }
        saveBag(n, b); restoreTool(n);
    }
    /**
     * Puts the saved OriginalHand stack back into the main hand and moves the tool into the
     * worker's container; any overflow goes to m_19983_. Without OriginalHand this does nothing.
     */
    public static void restoreTool(WanderingCultivatorEntity n) {
        CompoundTag s = state(n); if (!s.m_128441_("OriginalHand")) return;
        ItemStack tool = n.m_21205_(); ItemStack old = ItemStack.m_41712_(s.m_128469_("OriginalHand"));
        s.m_128473_("OriginalHand"); n.m_21008_(InteractionHand.MAIN_HAND, old);
        ItemStack rest = n.m_35311_().m_19173_(tool); if (!rest.m_41619_()) n.m_19983_(rest);
    }
    /**
     * OriginalHand is written only the first time, so repeated equips during one job keep the very
     * first main-hand item as the one restoreTool returns.
     */
    private static void equip(WanderingCultivatorEntity n, ItemStack tool) {
        if (!state(n).m_128441_("OriginalHand"))
            state(n).m_128365_("OriginalHand", n.m_21205_().m_41739_(new CompoundTag()));
        n.m_21008_(InteractionHand.MAIN_HAND, tool);
    }
    /**
     * Returns true only when a pickaxe is already in the main hand or is equipped this call from
     * the worker's container or off-hand cargo. Every other path (storage fetch, toolbox walk,
     * toolbox repair, crafting) starts an errand and returns false, so the caller waits and
     * retries next tick.
     */
    private static boolean tool(WanderingCultivatorEntity n, ServerLevel l, SectSavedData d) {
        if (n.m_21205_().m_41720_() instanceof PickaxeItem) return true;
        SimpleContainer inv = n.m_35311_();
        for (int i = 0; i < inv.m_6643_(); i++) if (inv.m_8020_(i).m_41720_() instanceof PickaxeItem) {
            equip(n, inv.m_7407_(i, 1)); return true;
        }
        // A pickaxe carried as off-hand cargo is taken out and the Cargo flag cleared; tick skips
        // its deposit branch for such cargo, so this is where a fetched pickaxe is equipped.
        if (SectLabor.hasCargo(n) && n.m_21206_().m_41720_() instanceof PickaxeItem) {
            ItemStack pick = n.m_21206_();
            n.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
            SectLabor.state(n).m_128379_("Cargo", false); equip(n, pick); return true;
        }
        // Finding a pickaxe in sect storage only requests one; the call returns false, and
        // equipping happens on a later tick through the cargo branch above.
        for (IItemHandler h : d.laborStorage(l, n.getSectId()))
            for (int i : SectStock.slots(h)) if (h.getStackInSlot(i).m_41720_() instanceof PickaxeItem) {
                SectLabor.fetch(n, l, d, h.getStackInSlot(i).m_255036_(1), 1); return false;
            }
        CompoundTag st = state(n);
        BlockPos site = st.m_128441_("Site") ? BlockPos.m_122022_(st.m_128454_("Site")) : null;
        // The marker's toolbox is used only when both the site and the toolbox are loaded and the
        // toolbox lies in the sect's labour area. The first pickaxe slot found makes the worker
        // walk to a stand spot and equip on arrival. Either way this returns false; the main-hand
        // check passes on the next call.
        if (site != null && SectLabor.loadedHalo(l, site, 2)
                && l.m_7702_(site) instanceof SectMiningMarkerBlockEntity marker && marker.toolbox != null
                && SectLabor.loadedHalo(l, marker.toolbox, 2) && d.laborInside(l, n.getSectId(), marker.toolbox)
                && l.m_7702_(marker.toolbox) instanceof Container box) {
            for (int i = 0; i < box.m_6643_(); i++) if (box.m_8020_(i).m_41720_() instanceof PickaxeItem) {
                BlockPos stand = SectLabor.standAt(l, marker.toolbox);
                if (stand != null && SectLabor.approach(n, stand)) { equip(n, box.m_7407_(i, 1)); box.m_6596_(); }
                return false;
            }
        }
        // A marker without a toolbox asks the sect data to repair the mining hall toolbox; on
        // success the worker waits a tick before looking again.
        if (site != null && SectLabor.loadedHalo(l, site, 2)
                && l.m_7702_(site) instanceof SectMiningMarkerBlockEntity repairable
                && (repairable.toolbox == null
                && d.repairMiningHallToolbox(l, n.getSectId(), repairable))) return false;
        if (craftPickaxe(n, l, d)) return false;
        // With every source exhausted, the phase records tool_missing and the check keeps failing
        // until something changes.
        state(n).m_128359_("Phase", "tool_missing"); return false;
    }
    /**
     * Returns true while crafting occupies the worker (walking to storage, or done) and false when
     * materials or a stand spot are missing. The head is the first of three materials with at
     * least 3 counted units. The handle is 2 of one item, else a stack from the first tag, else
     * from the second tag, else one unit of that build item from the worker's own supplies.
     */
    private static boolean craftPickaxe(WanderingCultivatorEntity n, ServerLevel l, SectSavedData d) {
        List<IItemHandler> storage = d.laborStorage(l, n.getSectId());
        if (storage.isEmpty()) return false;
        Item head = stocked(storage, Items.f_42416_) >= 3 ? Items.f_42416_
                : stocked(storage, Items.f_42594_) >= 3 ? Items.f_42594_
                : stocked(storage, Items.f_151035_) >= 3 ? Items.f_151035_ : null;
        if (head == null) return false;
        Item handle = stocked(storage, Items.f_42398_) >= 2 ? Items.f_42398_
                : tagged(storage, ItemTags.f_13168_);
        if (handle == null) handle = tagged(storage, ItemTags.f_13182_);
        SimpleContainer own = supplies(n);
        // Fallback when storage has no handle: one unit of that build item from the worker's
        // supplies serves as the handle, and only the 3 head units come from storage.
        if (handle == null && own.m_18947_(Items.f_42647_) > 0) {
            BlockPos at = null;
            // The worker goes to the first container, in storage order, that holds a head-material
            // slot; without one, or without a stand spot beside it, crafting is not attempted.
            for (IItemHandler h : storage) {
                for (int i : SectStock.slots(h))
                    if (h.getStackInSlot(i).m_150930_(head)) { at = StorageNetwork.positionOf(h); break; }
                if (at != null) break;
            }
            BlockPos stand = at == null ? null : SectLabor.standAt(l, at);
            if (stand == null) return false;
            state(n).m_128359_("Phase", "making_tool");
            // Still walking: the phase stays making_tool and true tells tool to wait.
            if (!SectLabor.approach(n, stand)) return true;
            Item h = head;
            boolean made = Boolean.TRUE.equals(SectTreasuryHandler.runSerializedAuthorityMutation(
                    l, d, n.getSectId(), () -> {
                // Counts are rechecked inside the serialized mutation because storage may have
                // changed during the walk; a shortfall yields false and nothing is consumed or
                // made.
                if (stocked(storage, h) < 3 || own.m_18947_(Items.f_42647_) < 1) return false;
                take(storage, h, 3); own.m_19170_(Items.f_42647_, 1); saveSupplies(n, own); return true;
            }));
            // The first head material yields one pickaxe item and either other material yields
            // another; equip records the original main-hand item first.
            if (made) { equip(n, new ItemStack(h == Items.f_42416_ ? Items.f_42385_ : Items.f_42427_));
                n.m_21011_(InteractionHand.MAIN_HAND, true);
                d.countSectActivity(n.getSectId(), "PickaxesMade272"); }
            return true;
        }
        if (handle == null) return false;
        // The plain handle item is used 2 at a time, while a tagged handle counts as 1.
        int handleCount = handle == Items.f_42398_ ? 2 : 1;
        BlockPos at = null;
        for (IItemHandler h : storage) {
            for (int i : SectStock.slots(h))
                if (h.getStackInSlot(i).m_150930_(head)) { at = StorageNetwork.positionOf(h); break; }
            if (at != null) break;
        }
        BlockPos stand = at == null ? null : SectLabor.standAt(l, at);
        if (stand == null) return false;
        state(n).m_128359_("Phase", "making_tool");
        if (!SectLabor.approach(n, stand)) return true;
        Item h = head, hd = handle;
        boolean made = Boolean.TRUE.equals(SectTreasuryHandler.runSerializedAuthorityMutation(
                l, d, n.getSectId(), () -> {
            if (stocked(storage, h) < 3 || stocked(storage, hd) < handleCount) return false;
            take(storage, h, 3); take(storage, hd, handleCount); return true;
        }));
        if (made) { equip(n, new ItemStack(h == Items.f_42416_ ? Items.f_42385_ : Items.f_42427_));
            n.m_21011_(InteractionHand.MAIN_HAND, true);
            d.countSectActivity(n.getSectId(), "PickaxesMade272"); }
        return true;
    }
    /**
     * Matches a fixed list of items; digWithMode discards these drops once sect storage already
     * counts 64 or more of the same item.
     */
    public static boolean junk(ItemStack s) {
        return s.m_150930_(Items.f_42329_) || s.m_150930_(Items.f_42382_) || s.m_150930_(Items.f_151064_)
                || s.m_150930_(Items.f_42594_) || s.m_150930_(Items.f_41905_)
                || s.m_150930_(Items.f_42170_) || s.m_150930_(Items.f_42064_)
                || s.m_150930_(Items.f_41958_) || s.m_150930_(Items.f_41832_)
                || s.m_150930_(Items.f_41830_) || s.m_150930_(Items.f_41831_)
                || s.m_150930_(Items.f_151048_) || s.m_150930_(Items.f_151035_)
                || s.m_150930_(Items.f_151034_) || s.m_150930_(Items.f_151047_)
                || s.m_150930_(Items.f_42048_);
    }
    /**
     * Sums the counts of matching stacks over every slot SectStock.slots lists, skipping stacks
     * for which m_41782_ holds, so those never count toward the 3-unit or 64-unit thresholds.
     */
    private static int stocked(List<IItemHandler> storage, Item item) {
        int n = 0;
        for (IItemHandler h : storage) for (int i : SectStock.slots(h)) {
            ItemStack st = h.getStackInSlot(i);
            if (st.m_150930_(item) && !st.m_41782_()) n += st.m_41613_();
        }
        return n;
    }
    /**
     * Returns the item of the first tagged stack in storage order, or null when none passes the
     * same m_41782_ filter as stocked.
     */
    private static Item tagged(List<IItemHandler> storage, TagKey<Item> tag) {
        for (IItemHandler h : storage) for (int i : SectStock.slots(h)) {
            ItemStack st = h.getStackInSlot(i);
            if (st.m_204117_(tag) && !st.m_41782_()) return st.m_41720_();
        }
        return null;
    }
    /**
     * Asks each handler in turn for the amount still missing and stops once it is reached. For
     * example, with 3 wanted and 2 yielded by the first handler, the second is asked for 1. The
     * result is not reported back to the caller.
     */
    private static void take(List<IItemHandler> storage, Item item, int amount) {
        int got = 0;
        for (IItemHandler h : storage) { if (got >= amount) break;
            got += SectStock.extract(h, new ItemStack(item), amount - got, false).m_41613_(); }
    }
    /**
     * Nine-slot container rebuilt from the Supplies list; like bag, changes persist only through
     * saveSupplies.
     */
    public static SimpleContainer supplies(WanderingCultivatorEntity n) {
        SimpleContainer b = new SimpleContainer(9);
        b.m_7797_(state(n).m_128437_("Supplies", 10));
        return b;
    }
    private static void saveSupplies(WanderingCultivatorEntity n, SimpleContainer b) {
        state(n).m_128365_("Supplies", b.m_7927_());
    }
    /** Puts a building block carried in the off hand back into the supplies. */
    private static void returnBuildSupply(WanderingCultivatorEntity n) {
        // BuildCarry marks that the off hand holds a block taken from supplies. The flag is
        // cleared only when the whole off-hand stack fits back; otherwise the rest stays in the
        // off hand and the flag remains.
        CompoundTag s = state(n); if (!s.m_128471_("BuildCarry")) return;
        SimpleContainer stock = supplies(n);
        ItemStack rest = stock.m_19173_(n.m_21206_());
        n.m_21008_(InteractionHand.OFF_HAND, rest); saveSupplies(n, stock);
        if (rest.m_41619_()) s.m_128473_("BuildCarry");
    }
    /**
     * stockSupplies keeps at least one of each of these three items in supplies before a descent;
     * the middle one is also the last-resort pickaxe handle.
     */
    private static final Item[] BUILD_ITEMS = {Items.f_42008_, Items.f_42647_, Items.f_42038_};
    /**
     * finish drops a final-step target that walk has not renewed within the last 60 level ticks.
     */
    private static final int FINISH_LEASE_TICKS = 60;
    /**
     * The final direct step allows the worker to stand up to 0.6 below the target cell's y, as
     * well as up to 1.0 above it.
     */
    private static final double STEP_UP274 = 0.6;
    /**
     * Returns true only when supplies already hold each BUILD_ITEMS item. For the first missing
     * item it moves up to 64 from the worker's container, else from the marker's toolbox after
     * walking there, else starts a storage fetch. Each of these returns false, so at most one item
     * is handled per call.
     */
    private static boolean stockSupplies(WanderingCultivatorEntity n, ServerLevel l, SectSavedData d,
            SectMiningMarkerBlockEntity marker) {
        SimpleContainer stock = supplies(n);
        for (Item item : BUILD_ITEMS) {
            if (stock.m_18947_(item) > 0) continue;
            SimpleContainer own = n.m_35311_();
            for (int j = 0; j < own.m_6643_(); j++) if (own.m_8020_(j).m_150930_(item)) {
                // Whatever does not fit into supplies goes back into the worker's own container.
                ItemStack extra = stock.m_19173_(own.m_7407_(j, Math.min(64, own.m_8020_(j).m_41613_())));
                if (!extra.m_41619_()) own.m_19173_(extra);
                saveSupplies(n, stock); return false;
            }
            if (marker.toolbox != null && SectLabor.loadedHalo(l, marker.toolbox, 2)
                    && d.laborInside(l, n.getSectId(), marker.toolbox)
                    && l.m_7702_(marker.toolbox) instanceof Container box) {
                for (int j = 0; j < box.m_6643_(); j++) if (box.m_8020_(j).m_150930_(item)) {
                    BlockPos stand = SectLabor.standAt(l, marker.toolbox);
                    if (stand != null && SectLabor.approach(n, stand)) {
                        ItemStack extra = stock.m_19173_(box.m_7407_(j, Math.min(64, box.m_8020_(j).m_41613_())));
                        if (!extra.m_41619_()) box.m_6836_(j, extra);
                        box.m_6596_(); saveSupplies(n, stock); n.m_21011_(InteractionHand.OFF_HAND, true);
                    }
                    return false;
                }
            }
            // SupplyFetch tells tick to pour the arriving off-hand cargo into supplies instead of
            // depositing it.
            state(n).m_128379_("SupplyFetch", true);
            SectLabor.fetch(n, l, d, new ItemStack(item), 64);
            state(n).m_128359_("Phase", "materials_missing");
            marker.status = "materials_missing";
            return false;
        }
        return true;
    }
    /**
     * Removes route, walking, breaking and recovery keys, including Site. Bag, Supplies, the plan
     * size and rotation, OriginalHand, BuildCarry, FuelFetch, Furnace, DoneDay and Mined survive,
     * which is why callers return the build block and restore the tool around it.
     */
    private static void clearJourney(CompoundTag s) {
        for (String key : List.of("Site", "Returning", "Surfaced", "SmeltDone", "Walk", "Entering",
                "AccessStep", "AccessWalk", "ReturnAt", "ReturnStart", "ReturnStep",
                "SupplyFetch", "Breaking", "BreakAt", "BreakState", "BreakTool",
                "BreakSkill", "BreakDuration", "DirectSince", "AccessStepwise",
                "ReturnStepwise", "StillPos274", "StillAt274", "Recover274",
                "RecoverTries274", "Hazard274", "LitDepth274", "NoLight274",
                "CheckedLight274", "Retreat274", "RetreatStep274", "RestHeal274",
                "Hurt274")) s.m_128473_(key);
    }
    /** Rebuilds the layout from the plan saved in the worker's state. */
    private static SectMiningPlan.Layout savedPlan(CompoundTag s) {
        return SectMiningPlan.layout(BlockPos.m_122022_(s.m_128454_("Site")),
                s.m_128451_("PlanWidth"), s.m_128451_("PlanY"), planRotation(s));
    }
    /**
     * Reads the rotation name saved at claim time and turns it back into a Rotation through the
     * marker class.
     */
    static Rotation planRotation(CompoundTag s) {
        return SectMiningMarkerBlockEntity.rotationOf(s.m_128461_("PlanRotation390"));
    }
    /**
     * Returns true while still climbing out and false once Surfaced is set. The first call
     * snapshots the route index for Walk into ReturnAt, with its stage start and depth into
     * ReturnStart and ReturnStep. The worker then retraces the work cells to the stage start and
     * climbs the spine from ReturnStep back to index 0.
     */
    private static boolean returnHome(WanderingCultivatorEntity n, CompoundTag s, SectMiningPlan.Layout plan) {
        if (s.m_128471_("Surfaced")) return false;
        // Standing, per m_20096_, no lower than one block below the first spine cell already
        // counts as out.
        if (!plan.spine().isEmpty() && n.m_20186_() >= plan.spine().get(0).m_123342_() - 1 && n.m_20096_()) {
            s.m_128379_("Surfaced", true); return false;
        }
        // AccessStep 0 with no return in progress means the worker never started down the spine,
        // so there is nothing to climb.
        if (s.m_128451_("AccessStep") == 0 && !s.m_128441_("ReturnAt")) {
            s.m_128379_("Surfaced", true); return false;
        }
        if (!s.m_128441_("ReturnAt")) {
            int at = plan.at(s.m_128451_("Walk"));
            s.m_128405_("ReturnAt", at); s.m_128405_("ReturnStart", plan.stageAt(at));
            s.m_128405_("ReturnStep", plan.depthAt(at));
        }
        int at = s.m_128451_("ReturnAt"), start = s.m_128451_("ReturnStart");
        // Walk straight to the stage start; once that stalls, step back one cell at a time.
        if (at > start) {
            if (!s.m_128471_("ReturnStepwise")) {
                if (walk(n, plan.work().get(start))) { s.m_128405_("ReturnAt", start);
                    s.m_128473_("DirectSince"); }
                else if (directStalled(n, s)) s.m_128379_("ReturnStepwise", true);
                return true;
            }
            // Stepwise retreat moves one cell per arrival: with ReturnAt 7 and ReturnStart 4 the
            // worker targets cells 6, 5 and then 4, and reaching 4 hands over to the spine climb.
            if (walk(n, plan.work().get(at - 1))) s.m_128405_("ReturnAt", at - 1);
            return true;
        }
        // Each arrival lowers ReturnStep by one; after spine index 0 is reached the value becomes
        // -1 and the next call reports surfaced.
        int stair = s.m_128451_("ReturnStep");
        if (stair >= 0) {
            if (walk(n, plan.spine().get(stair))) s.m_128405_("ReturnStep", stair - 1);
            return true;
        }
        s.m_128379_("Surfaced", true); return false;
    }
    /**
     * Returns true while descending and false once the cell before cursor is reached, clearing
     * Entering. It first walks spine steps 0 through that cell's depth, then the work cells from
     * the stage start (or the saved AccessWalk) up to that cell. Each leg goes direct first and
     * switches to stepwise after a 200-tick stall.
     */
    private static boolean enter(WanderingCultivatorEntity n, CompoundTag s, SectMiningPlan.Layout plan, int cursor) {
        int last = plan.at(cursor - 1), depth = plan.depthAt(last), step = s.m_128451_("AccessStep");
        if (step <= depth) {
            if (walk(n, plan.spine().get(step))) {
                s.m_128405_("AccessStep", step + 1);
                // Walk becomes the first route index whose depth equals this step, or -1 when no
                // route index has that depth.
                s.m_128405_("Walk", plan.depth().indexOf(step));
            }
            return true;
        }
        // Without a saved AccessWalk the stage walk begins at the start of the stage holding the
        // last cell.
        int at = s.m_128441_("AccessWalk") ? s.m_128451_("AccessWalk") : plan.stageAt(last);
        if (at <= last) {
            if (!s.m_128471_("AccessStepwise")) {
                if (walk(n, plan.work().get(last))) { s.m_128405_("AccessWalk", last + 1);
                    s.m_128405_("Walk", last); s.m_128473_("DirectSince"); }
                else if (directStalled(n, s)) s.m_128379_("AccessStepwise", true);
                return true;
            }
            if (walk(n, plan.work().get(at))) { s.m_128405_("AccessWalk", at + 1);
                s.m_128405_("Walk", at); }
            return true;
        }
        s.m_128473_("Entering"); return false;
    }
    /**
     * The first call stamps the current level time and returns false. Calls return true once 200
     * or more ticks have passed since that stamp, then drop it so a new window begins. Callers
     * drop the stamp themselves on arrival, so only an unbroken 200-tick miss counts as a stall.
     */
    private static boolean directStalled(WanderingCultivatorEntity n, CompoundTag s) {
        long now = n.m_9236_().m_46467_();
        if (!s.m_128441_("DirectSince")) { s.m_128356_("DirectSince", now); return false; }
        if (now - s.m_128454_("DirectSince") < 200L) return false;
        s.m_128473_("DirectSince"); return true;
    }
    /**
     * Returns true once every construction piece at this depth holds its target block, false while
     * work remains; each call performs at most one action. The order is: loaded check, completion
     * check, walk and rim, keep and seal checks, clearing foreign blocks, support, then placing
     * pieces one at a time through the off hand.
     */
    private static boolean buildStep(WanderingCultivatorEntity n, ServerLevel l, SectSavedData d,
            SectMiningMarkerBlockEntity m, SectMiningPlan.Layout plan, int depth, SimpleContainer bag) {
        for (SectMiningPlan.Build piece : plan.construction().get(depth))
            if (!SectLabor.loadedHalo(l, piece.pos(), 2)) return false;
        if (plan.construction().get(depth).stream().allMatch(part -> l.m_8055_(part.pos())
                .m_60713_(part.state().m_60734_()))) return true;
        // The top stage is built from the landing beside the marker; deeper stages are built from
        // the spine cell one depth above.
        BlockPos stand = depth == 0 ? SectMiningPlan.landing(m.m_58899_(), m.shaftRotation)
                : plan.spine().get(depth - 1);
        if (!walk(n, stand) || !SectMiningSafety.rim(n, l, d, m, plan.spine().get(depth).m_6625_(2))) return false;
        for (SectMiningPlan.Build piece : plan.construction().get(depth)) {
            // A kept position among the pieces marks the floor as reached at that height and
            // abandons the stage.
            if (SectMiningSafety.keep(l, piece.pos())) {
                SectMiningSafety.floorReached(n, m, piece.pos().m_123342_()); return false;
            }
            if (!SectMiningSafety.seal(n, l, d, m, piece.pos())) return false;
        }
        // blocked records that a piece cell held a foreign block; a dig returning true means the
        // break is under way, so the call just waits.
        boolean blocked = false;
        for (SectMiningPlan.Build piece : plan.construction().get(depth)) {
            if (l.m_8055_(piece.pos()).m_60795_() || l.m_8055_(piece.pos()).m_60713_(piece.state().m_60734_())) continue;
            blocked = true;
            if (dig(n, l, d, m, piece.pos(), bag)) return false;
        }
        if (blocked) { m.status = "blocked"; return false; }
        if (!SectMiningSafety.support(n, l, d, m, plan, depth)) return false;
        for (SectMiningPlan.Build piece : plan.construction().get(depth)) {
            BlockPos p = piece.pos();
            if (!SectLabor.loadedHalo(l, p, 2) || !d.miningInside(l, n.getSectId(), p)
                    || !SectTerritoryProtection.allowsBuild(l, p, n)
                    || d.isJourneyPlayerPlacedBlock(l, p)) { m.status = "blocked"; return false; }
            if (l.m_8055_(p).m_60713_(piece.state().m_60734_())) continue;
            if (!l.m_8055_(p).m_60795_()) {
                dig(n, l, d, m, p, bag);
                return false;
            }
            // Placement needs the worker within 4 blocks of the cell centre (16 is the squared
            // distance).
            if (n.m_20238_(Vec3.m_82512_(p)) > 16D) return false;
            Item required = piece.state().m_60734_().m_5456_();
            SimpleContainer stock = supplies(n);
            int slot = -1;
            for (int i = 0; i < stock.m_6643_(); i++) if (stock.m_8020_(i).m_150930_(required)) { slot = i; break; }
            // With no matching supply and nothing being carried, the worker is sent home to
            // restock and the marker reports materials_missing.
            if (slot < 0 && !state(n).m_128471_("BuildCarry")) {
                state(n).m_128379_("Returning", true);
                m.status = "materials_missing";
                return false;
            }
            // Only place into a cell that neither the worker nor another entity occupies.
            if (n.m_20191_().m_82381_(new AABB(p))
                    || !l.m_6249_(n, new AABB(p),
                    e -> !(e instanceof ItemEntity) && !(e instanceof ExperienceOrb)).isEmpty())
                return false;
            CompoundTag state = state(n);
            // Carrying and placing take separate calls: one moves a single block into the off hand
            // and sets BuildCarry, and a later call places it.
            if (!state.m_128471_("BuildCarry")) {
                // The off hand must be free to carry the block.
                if (!n.m_21206_().m_41619_()) return false;
                n.m_21008_(InteractionHand.OFF_HAND, stock.m_7407_(slot, 1));
                saveSupplies(n, stock);
                state.m_128379_("BuildCarry", true);
                state.m_128359_("Phase", "building");
                return false;
            }
            // The off hand holds some other block, such as one taken for a different piece, so it
            // goes back to supplies before trying again.
            if (!n.m_21206_().m_150930_(required)) {
                returnBuildSupply(n); return false;
            }
            // The carried block is consumed and BuildCarry cleared only when m_7731_ reports the
            // block was set; otherwise the worker keeps holding it for the next call.
            if (l.m_7731_(p, piece.state(), 3)) {
                n.m_21206_().m_41774_(1); state.m_128473_("BuildCarry");
                n.m_21011_(InteractionHand.OFF_HAND, true);
                state.m_128359_("Phase", "building"); m.status = "building";
            }
            // Returning false after every placement makes the next call recheck all pieces from
            // the start.
            return false;
        }
        return true;
    }
    /** Runs one mining step; returns false when the worker has no mining work right now. */
    public static boolean tick(WanderingCultivatorEntity n, ServerLevel l, SectSavedData d, boolean assigned) {
        // Support duty replaces mining entirely while it lasts.
        if (SectMiningSupport.supporting(n)) { SectMiningSupport.tick(n, l, d); return true; }
        CompoundTag s = state(n); SimpleContainer b = bag(n);
        if (!assigned && !busy(n)) return false;
        // An idle worker (no site, empty bag, no cargo) declines new work from tick 12000 of the
        // day onward, or when DoneDay equals today's day index, floorDiv of the day time by
        // DAY_TICKS.
        if (!s.m_128441_("Site") && b.m_7983_() && !SectLabor.hasCargo(n)
                && (Math.floorMod(l.m_46468_(), SectSavedData.DAY_TICKS) >= 12000
                || s.m_128441_("DoneDay") && s.m_128454_("DoneDay")
                == Math.floorDiv(l.m_46468_(), SectSavedData.DAY_TICKS))) return false;
        // During a supply fetch the arriving cargo goes into supplies; with Need274 set, overflow
        // goes into the worker's own container. The fetch ends once nothing is left in the off
        // hand.
        if (s.m_128471_("SupplyFetch") && SectLabor.hasCargo(n)) {
            ItemStack held = n.m_21206_();
            SimpleContainer stock = supplies(n);
            if (Arrays.stream(BUILD_ITEMS).anyMatch(held::m_150930_) || s.m_128441_("Need274")) {
                ItemStack rest = stock.m_19173_(held);
                if (s.m_128441_("Need274") && !rest.m_41619_())
                    rest = n.m_35311_().m_19173_(rest);
                n.m_21008_(InteractionHand.OFF_HAND, rest); saveSupplies(n, stock);
                if (rest.m_41619_()) { SectLabor.state(n).m_128379_("Cargo", false);
                    s.m_128473_("SupplyFetch"); }
                return true;
            }
            // The carried item is not a building supply, so the fetch is over.
            s.m_128473_("SupplyFetch");
        }
        // Any other cargo is deposited first, except a pickaxe (tool equips it) and fuel during a
        // fuel fetch.
        if (SectLabor.hasCargo(n) && !(n.m_21206_().m_41720_() instanceof PickaxeItem)
                && !s.m_128471_("FuelFetch")) {
            SectLabor.deposit(n, l, d); return true;
        }
        // Fetched fuel goes into the bag, where process later takes it for the smelter; anything
        // else ends the fuel fetch.
        if (s.m_128471_("FuelFetch") && SectLabor.hasCargo(n)) {
            ItemStack held = n.m_21206_();
            if (held.m_150930_(Items.f_42413_) || held.m_150930_(Items.f_42414_)) {
                ItemStack rest = b.m_19173_(held); n.m_21008_(InteractionHand.OFF_HAND, rest);
                if (rest.m_41619_()) { SectLabor.state(n).m_128379_("Cargo", false);
                    s.m_128473_("FuelFetch"); }
                saveBag(n, b);
            } else s.m_128473_("FuelFetch");
            return true;
        }
        // The fuel fetch is still pending with no cargo yet, so one unit is requested again.
        if (s.m_128471_("FuelFetch")) {
            SectLabor.fetch(n, l, d, new ItemStack(Items.f_42413_), 1);
            s.m_128359_("Phase", "fuel_missing");
            return true;
        }
        SectMiningMarkerBlockEntity marker = null;
        // An unloaded site makes the worker wait with its state unchanged. A loaded marker is used
        // only if it belongs to the worker's sect; otherwise marker stays null and the journey
        // unwinds below.
        if (s.m_128441_("Site")) {
            BlockPos p = BlockPos.m_122022_(s.m_128454_("Site"));
            if (!SectLabor.loadedHalo(l, p, 2)) return true;
            if (l.m_7702_(p) instanceof SectMiningMarkerBlockEntity m && m.sect.equals(n.getSectId())) marker = m;
        }
        // Output left over without a site is deposited before new work is taken.
        if (!s.m_128441_("Site") && !b.m_7983_()) { depositOne(n, b); return true; }
        // Claims the first listed site that the facilities allow, that is loaded, not paused, not
        // at its floor, past its danger time, and whose acquire succeeds. Width, target y and
        // rotation are snapshotted so later marker changes can be detected.
        if (marker == null && assigned && !s.m_128441_("Site")) for (BlockPos p : d.miningSites(n.getSectId())) {
            if (d.facilities.allowsWork(l, n.getSectId(), n.m_20148_(), p) && SectLabor.loadedHalo(l, p, 2)
                    && l.m_7702_(p) instanceof SectMiningMarkerBlockEntity m && !m.paused && !m.reachedFloor
                    && m.dangerUntil <= l.m_46467_()
                    && m.acquire(n.m_20148_(), l.m_46467_())) {
                marker = m; s.m_128356_("Site", p.m_121878_());
                s.m_128405_("PlanWidth", m.width); s.m_128405_("PlanY", m.targetY);
                s.m_128359_("PlanRotation390", m.shaftRotation.name());
                s.m_128405_("Walk", 0); s.m_128379_("Entering", true);
                s.m_128405_("AccessStep", 0); s.m_128473_("AccessWalk"); break;
            }
        }
        if (marker == null) {
            // The site is gone: climb out along the saved plan, then wind the journey down.
            if (s.m_128441_("Site") && s.m_128441_("PlanWidth")
                    && returnHome(n, s, savedPlan(s))) return true;
            if (!b.m_7983_()) depositOne(n, b);
            else { returnBuildSupply(n); clearJourney(s); restoreTool(n); }
            return true;
        }
        // A marker whose width, target y or rotation changed, or whose acquire now fails, ends the
        // job. The worker first climbs out along the old saved plan and only then releases and
        // clears.
        if ((s.m_128441_("PlanWidth") && (s.m_128451_("PlanWidth") != marker.width
                || s.m_128451_("PlanY") != marker.targetY
                || planRotation(s) != marker.shaftRotation))
                || !marker.acquire(n.m_20148_(), l.m_46467_())) {
            if (returnHome(n, s, savedPlan(s))) return true;
            marker.release(n.m_20148_()); returnBuildSupply(n);
            clearJourney(s);
            if (!b.m_7983_()) depositOne(n, b); else restoreTool(n);
            return true;
        }
        // Writes the plan keys again so a journey that lacked PlanWidth picks up the marker's
        // current plan.
        s.m_128405_("PlanWidth", marker.width); s.m_128405_("PlanY", marker.targetY);
        s.m_128359_("PlanRotation390", marker.shaftRotation.name());
        SectMiningPlan.Layout plan = savedPlan(s);
        List<BlockPos> route = plan.work();
        // pause, hazard and unwedge each return true when they used this tick.
        if (SectMiningSupport.pause(n, l, marker, plan)) return true;
        if (SectMiningSafety.hazard(n, marker, plan)) return true;
        if (SectMiningSafety.unwedge(n, l, d, marker, b)) return true;
        // The bag counts as full when every one of the 18 slots is non-empty, even if those stacks
        // could still grow.
        boolean full = IntStream.range(0, 18).allMatch(i -> !b.m_8020_(i).m_41619_());
        // A finished route is extended downwards unless the worker is already heading back.
        if (!s.m_128471_("Returning") && marker.cursor >= route.size()
                && deepen(l, marker)) {
            d.countSectActivity(n.getSectId(), "MineDeepened272"); return true;
        }
        // Evening is day time 12000 and later within each DAY_TICKS day.
        boolean evening = Math.floorMod(l.m_46468_(), SectSavedData.DAY_TICKS) >= 12000;
        // Returning is only ever set here and elsewhere, never cleared; clearJourney is what
        // removes it once the trip ends.
        if (!assigned || !d.facilities.allowsWork(l, n.getSectId(), n.m_20148_(), marker.m_58899_())
                || evening || marker.paused || marker.reachedFloor || full
                || marker.cursor >= route.size()) s.m_128379_("Returning", true);
        if (s.m_128471_("Returning")) {
            returnBuildSupply(n);
            s.m_128359_("Phase", marker.reachedFloor ? "floor_reached" : "returning"); marker.status = s.m_128461_("Phase");
            // Climbs out first, then process smelts and deposits; only when both report nothing
            // left is the claim released.
            if (returnHome(n, s, plan)) return true;
            if (process(n, l, d, marker, b)) return true;
            marker.release(n.m_20148_()); restoreTool(n);
            returnBuildSupply(n);
            clearJourney(s);
            // The day counts as done when it is evening or the marker has no more route or is
            // paused or at its floor. Otherwise the worker returned only to restock and the marker
            // shows ready.
            if (evening || marker.paused || marker.reachedFloor
                    || marker.cursor >= route.size()) {
                s.m_128356_("DoneDay", Math.floorDiv(l.m_46468_(), SectSavedData.DAY_TICKS));
                s.m_128359_("Phase", marker.reachedFloor ? "floor_reached" : "resting");
                marker.status = s.m_128461_("Phase");
            } else { s.m_128359_("Phase", "restocked"); marker.status = "ready"; }
            return true;
        }
        // OriginalHand is set but the main hand is empty, so the equipped tool is gone and the
        // worker heads home.
        if (s.m_128441_("OriginalHand") && n.m_21205_().m_41619_()) {
            s.m_128379_("Returning", true); return true;
        }
        // Resupply is tried only while the worker has not started down the spine.
        if (s.m_128451_("AccessStep") == 0 && SectMiningSafety.resupply(n, l, d, marker)) return true;
        if (!tool(n, l, d)) return true;
        // Supplies are stocked once before the descent; with cursor 0 there is no earlier cell to
        // walk to, so Entering is simply dropped.
        if (s.m_128471_("Entering")) {
            if (s.m_128451_("AccessStep") == 0 && !stockSupplies(n, l, d, marker)) return true;
            if (marker.cursor == 0) s.m_128473_("Entering");
            else if (enter(n, s, plan, marker.cursor)) return true;
        }
        BlockPos feet = route.get(marker.cursor);
        if (!SectLabor.loadedHalo(l, feet, 2)) { marker.status = "terrain_asleep"; return true; }
        if (SectMiningSafety.stuck(n, marker, plan)) return true;
        // Queued repair depths come first, one buildStep call per tick. A depth outside the
        // construction list, or one just completed, is removed along with every duplicate of that
        // value.
        int[] repairs = marker.repairDepths;
        if (repairs.length > 0) {
            int repair = repairs[0];
            if (repair < 0 || repair >= plan.construction().size()
                    || buildStep(n, l, d, marker, plan, repair, b)) {
                marker.repairDepths = Arrays.stream(marker.repairDepths)
                        .filter(v -> v != repair).toArray();
                marker.m_6596_();
            }
            return true;
        }
        if (SectMiningSafety.obstruction(n, l, d, marker, plan, feet)) return true;
        // stair is true when the cursor cell is the spine cell of its depth, where the stage's
        // construction and lighting happen.
        int depth = plan.depthAt(marker.cursor);
        boolean stair = feet.equals(plan.spine().get(depth));
        // skip advances the cursor past a cell without work, except on the shaft's boundary.
        if (SectMiningSafety.skip(plan, marker.cursor, l, feet)
                && !shaftBoundary(marker, feet)) { marker.cursor++; marker.m_6596_(); return true; }
        // Far from the cursor cell: first walk the route up to it one cell at a time.
        if (s.m_128451_("Walk") + 1 < marker.cursor || n.m_20238_(Vec3.m_82512_(feet)) > 12.25D) {
            // The next step is one past Walk, capped at cursor - 1. For example, Walk 2 with
            // cursor 9 targets index 3, mapped through plan.at to a route cell.
            int next = Math.min(marker.cursor - 1, s.m_128451_("Walk") + 1);
            BlockPos step = route.get(plan.at(next));
            // Cells that must be kept, that cannot be stood on, or that passOver covers are passed
            // by advancing Walk without walking there.
            if (!SectMiningSafety.keep(l, step) && !SectMiningSafety.keep(l, step.m_7494_())
                    && !SectMiningSafety.unstandable(l, step)
                    && !SectMiningSafety.passOver(l, plan, marker, step)) {
                // Before stepping, the rim is checked, the cell and the one above are sealed, the
                // passage is cleared (true means busy), and the floor is checked; any failure
                // waits a tick.
                if (!SectMiningSafety.rim(n, l, d, marker, step)
                        || !SectMiningSafety.seal(n, l, d, marker, step)
                        || !SectMiningSafety.seal(n, l, d, marker, step.m_7494_())
                        || SectMiningSafety.clearPassage(n, l, d, marker, step, b)
                        || !SectMiningSafety.floor(n, l, d, marker, step)) return true;
                if (walk(n, step)) s.m_128405_("Walk", next);
                return true;
            }
            s.m_128405_("Walk", next);
            return true;
        }
        if (!SectMiningSafety.rim(n, l, d, marker, feet)) return true;
        // The column is cleared from two above the feet down to the feet cell; air and two
        // specific blocks are left in place.
        for (BlockPos target : List.of(feet.m_6630_(2), feet.m_7494_(), feet)) {
            if (!SectMiningSafety.seal(n, l, d, marker, target)) return true;
            BlockState b0 = l.m_8055_(target);
            if (b0.m_60795_() || b0.m_60713_(Blocks.f_50081_) || b0.m_60713_(Blocks.f_50082_)) continue;
            // dig returning true means the break is under way; false means the block cannot be
            // dug, so the marker reports blocked.
            if (dig(n, l, d, marker, target, b)) return true;
            SectMiningSafety.status(n, marker, "blocked"); return true;
        }
        if (stair && !buildStep(n, l, d, marker, plan, depth, b)) return true;
        if (stair && SectMiningSafety.light(n, l, d, marker, plan, depth)) return true;
        if (!SectMiningSafety.floor(n, l, d, marker, feet)) return true;
        // Ores in the four horizontal neighbours at foot and head height, if inside the marker,
        // are mined before the worker moves on.
        for (Direction dir : Direction.Plane.HORIZONTAL) for (int dy = 0; dy < 2; dy++) {
            BlockPos ore = feet.m_121945_(dir).m_6630_(dy);
            if (l.m_8055_(ore).m_204336_(Tags.Blocks.ORES) && marker.contains(ore)) {
                if (dig(n, l, d, marker, ore, b)) return true;
            }
        }
        // Arriving at the cursor cell records it in Walk and advances the cursor.
        if (walk(n, feet)) { s.m_128405_("Walk", marker.cursor); ++marker.cursor; marker.status = s.m_128471_("NoLight274") ? "no_light" : "mining"; marker.m_6596_(); s.m_128359_("Phase", marker.status); }
        return true;
    }
    /** Lowers the target depth by up to 16 blocks and resumes the route below the old bottom. */
    static boolean deepen(ServerLevel l, SectMiningMarkerBlockEntity m) {
        // The lowest allowed target is 6 blocks above the level's minimum height.
        int floor = l.m_141937_() + 6;
        int count = m.m_58899_().m_123342_() - m.targetY;
        // count is how far below the marker the current target lies; deepening needs at least 2
        // and less than 384.
        if (m.paused || m.reachedFloor || m.targetY <= floor || count < 2 || count >= 384) return false;
        // Example: marker at y 70 with target 40 gives count 30 and a new target of 24, unless the
        // floor is higher.
        int target = Math.max(floor, m.targetY - 16);
        SectMiningPlan.Layout next = SectMiningPlan.layout(
                m.m_58899_(), m.width, target, m.shaftRotation);
        // The route resumes at the first index of the new layout whose depth is count + 1 (31 in
        // the example); with no such depth nothing changes.
        int start = next.depth().indexOf(count + 1);
        if (start < 0) return false;
        // Bumping revision and sending the notice marks the plan change; workers holding the old
        // target then see a mismatch in tick and climb out.
        m.targetY = target; m.cursor = start; ++m.revision;
        m.m_6596_(); m.syncNotice(); return true;
    }
    /**
     * Returns true only on arrival, within 0.35 horizontally (0.1225 squared) and under 0.7
     * vertically. Otherwise it steers or paths and returns false, so callers repeat it each tick
     * until it reports arrival.
     */
    static boolean walk(WanderingCultivatorEntity n, BlockPos p) {
        if (!(n.m_9236_() instanceof ServerLevel l) || !SectLabor.loadedHalo(l, p, 2)) return false;
        double dx = n.m_20185_() - p.m_123341_() - 0.5D;
        double dz = n.m_20189_() - p.m_123343_() - 0.5D;
        if (dx * dx + dz * dz < 0.1225D && Math.abs(n.m_20186_() - p.m_123342_()) < 0.7D) {
            FINISH274.remove(n); n.m_21573_().m_26573_(); return true;
        }
        // Within 1.5 blocks (2.25) the worker is steered straight instead of pathing; finish
        // keeps steering on later goal ticks.
        if (dx * dx + dz * dz < 2.25D && n.m_20186_() - p.m_123342_() >= -STEP_UP274
                && n.m_20186_() - p.m_123342_() <= 1.0D && n.m_20096_()
                && SectMiningSafety.safeStand(l, p)
                && dryLastStep(n, l, p)) {
            // Each call from within range renews the lease with the current level time.
            FINISH274.put(n, new Finish274(p.m_7949_(), l.m_46467_()));
            n.m_21573_().m_26573_();
            n.m_21566_().m_6849_(p.m_123341_() + 0.5D, p.m_123342_(),
                    p.m_123343_() + 0.5D, 0.9D);
            return false;
        }
        FINISH274.remove(n);
        // Pathing needs a 24-block loaded halo around the worker.
        if (!SectLabor.loadedHalo(l, n.m_20183_(), 24)) return false;
        // Distant targets are only approached directly while both the worker and
        // the target are at the site's surface level.
        if (n.m_20238_(Vec3.m_82512_(p)) > 196.0D) {
            CompoundTag work = state(n);
            int surface = work.m_128441_("Site")
                    ? BlockPos.m_122022_(work.m_128454_("Site")).m_123342_() : p.m_123342_();
            if (n.m_20186_() >= surface - 1 && p.m_123342_() >= surface - 1)
                SectLabor.approach(n, p);
            return false;
        }
        // A new path of up to 16 is built only when the worker passes m_20096_, m_20069_ or
        // m_20077_. A path that safePath rejects is not started.
        if (n.m_20096_() || n.m_20069_() || n.m_20077_()) {
            Path path = n.m_21573_().m_148218_(p, 0, 16);
            if (safePath(l, path, n.m_146904_()))
                n.m_21573_().m_26536_(path, 0.9D);
        }
        return false;
    }
    /** Stone-like blocks that count as natural rock outside the overworld and Lingjie. */
    static boolean otherWorldRock(ServerLevel l, BlockState b) {
        ResourceKey<Level> world = l.m_46472_();
        // The overworld key and Lingjie never count, so there only the tags and ranges in
        // digWithMode decide.
        if (world.equals(Level.f_46428_) || world.equals(ModDimensions.LINGJIE)) return false;
        return b.m_204336_(BlockTags.f_13062_) || b.m_204336_(BlockTags.f_13077_)
                || b.m_60713_(Blocks.f_50135_) || b.m_60713_(Blocks.f_50136_)
                || b.m_60713_(Blocks.f_50259_)
                || b.m_60713_(MojieContent.SHALE.get()) || b.m_60713_(MojieContent.LOAM.get())
                || b.m_60713_(MojieContent.MOSS.get());
    }
    public static boolean dig(WanderingCultivatorEntity n, ServerLevel l, SectSavedData d,
            SectMiningMarkerBlockEntity m, BlockPos p, SimpleContainer bag) {
        return digWithMode(n, l, d, m, p, bag, false);
    }
    /**
     * Returns true while a timed break is under way or has just completed, and false when the dig
     * is refused. Sealing mode changes which blocks qualify.
     */
    static boolean digWithMode(WanderingCultivatorEntity n, ServerLevel l, SectSavedData d,
            SectMiningMarkerBlockEntity m, BlockPos p, SimpleContainer bag, boolean sealing) {
        // Outside the marker only the two layers below the target y are allowed, and only under a
        // column that is inside the marker at the target y. With target 20, only y 18 and 19
        // qualify.
        if (!n.m_6084_() || !n.getSectId().equals(m.sect) || !d.laborMemberLiving(n.getSectId(), n.m_20148_())
                || !d.facilities.allowsWork(l, n.getSectId(), n.m_20148_(), m.m_58899_())
                || !SectLabor.loadedHalo(l, p, 2)
                || (!m.contains(p) && (p.m_123342_() < m.targetY - 2 || p.m_123342_() >= m.targetY
                || !m.contains(new BlockPos(p.m_123341_(), m.targetY, p.m_123343_()))))
                || !d.miningInside(l, n.getSectId(), p)
                || !SectTerritoryProtection.allowsBuild(l, p, n)
                || d.isJourneyPlayerPlacedBlock(l, p)
                || SectMiningSafety.inventory(l, p)) return false;
        BlockState b = l.m_8055_(p); ItemStack pick = n.m_21205_();
        if (sealing && (b.m_247087_() || b.m_60819_().m_76178_())) return false;
        // Outside sealing mode, blocks the plan built are never taken back out.
        if (!sealing && SectMiningSafety.builtPiece(m, p, b)) return false;
        if (!(pick.m_41720_() instanceof PickaxeItem) || SectMiningSafety.keep(l, p) || b.m_60795_()
                || (!sealing && !b.m_60819_().m_76178_()) || !pick.m_41735_(b) && b.m_60834_()
                && !b.m_60713_(Blocks.f_50033_)) return false;
        // Stone-like tags, ores and other-world rock count anywhere in range. A wider set counts
        // only inside the marker, and in sealing mode one more block counts where it is in the
        // plan's protected set.
        boolean natural = b.m_204336_(BlockTags.f_13061_) || b.m_204336_(BlockTags.f_144274_)
                || b.m_60713_(Blocks.f_49994_) || b.m_60713_(Blocks.f_50129_)
                || b.m_204336_(Tags.Blocks.ORES) || otherWorldRock(l, b) || m.contains(p)
                && (b.m_204336_(BlockTags.f_13091_) || b.m_204336_(BlockTags.f_13029_)
                || b.m_60713_(Blocks.f_50652_) || b.m_60713_(Blocks.f_50079_)
                || b.m_60713_(Blocks.f_152551_) || b.m_204336_(BlockTags.f_13090_)
                || b.m_204336_(BlockTags.f_13039_) || b.m_204336_(BlockTags.f_13034_)
                || b.m_60713_(Blocks.f_50033_) || b.m_60713_(Blocks.f_50085_)
                || b.m_60734_() instanceof InfestedBlock || b.m_60713_(Blocks.f_220855_)
                || b.m_60713_(Blocks.f_220856_) || b.m_60713_(Blocks.f_220857_)
                || b.m_60713_(Blocks.f_152500_) || b.m_60713_(Blocks.f_276595_)
                || b.m_60713_(Blocks.f_220858_)
                || b.m_247087_() || sealing && b.m_60713_(Blocks.f_50086_)
                && SectMiningPlan.layout(m.m_58899_(), m.width, m.targetY, m.shaftRotation)
                .protectedBlocks().contains(p));
        // The block must be within 4 blocks of the worker and must not be the block under the
        // worker's feet.
        if (!natural || n.m_20238_(Vec3.m_82512_(p)) > 16D || p.equals(n.m_20183_().m_7495_())) return false;
        // Outside sealing mode, all six neighbours must also pass the dryness test that
        // dryLastStep uses.
        if (!sealing) for (Direction direction : Direction.values())
            if (!l.m_6425_(p.m_121945_(direction)).m_76178_()) return false;
        // A falling block above the worker's own column is dug out first.
        if (l.m_8055_(p.m_7494_()).m_60734_() instanceof FallingBlock
                && n.m_146903_() == p.m_123341_() && n.m_146907_() == p.m_123343_())
            return dig(n, l, d, m, p.m_7494_(), bag);
        // The worker must be able to see the block before any timer starts.
        if (!visible(n, l, p)) return false;
        CompoundTag s = state(n);
        n.m_21563_().m_24946_(p.m_123341_() + 0.5D, p.m_123342_() + 0.5D, p.m_123343_() + 0.5D);
        n.m_21573_().m_26573_(); n.m_21011_(InteractionHand.MAIN_HAND, true);
        // The duration is breakTicks for this block, tool and mining skill, scaled by the facility
        // speed percent at the site.
        int skill = d.workSkills.level(n.m_20148_(), SectWorkSkills.Skill.MINING);
        CompoundTag mine = state(n);
        long duration = SectFacilities.scaled(breakTicks(b.m_60800_(l, p), pick.m_41691_(b), skill),
                d.facilities.speedPercent(l, n.getSectId(), mine.m_128441_("Site")
                ? BlockPos.m_122022_(mine.m_128454_("Site")) : null));
        CompoundTag block = NbtUtils.m_129202_(b);
        String tool = BuiltInRegistries.f_257033_.m_7981_(pick.m_41720_()).toString();
        // The timer restarts when the position, block state, tool, skill or duration differs from
        // the stored one, or when BreakAt lies beyond now plus duration. Example: first call at
        // time 1000 with duration 13 stores BreakAt 1013 and returns true; calls before 1013 also
        // return true, and the one at 1013 breaks.
        if (!s.m_128441_("Breaking") || s.m_128454_("Breaking") != p.m_121878_()
                || !block.equals(s.m_128469_("BreakState")) || !tool.equals(s.m_128461_("BreakTool"))
                || skill != s.m_128451_("BreakSkill") || duration != s.m_128454_("BreakDuration")
                || s.m_128454_("BreakAt") > l.m_46467_() + duration) {
            s.m_128356_("Breaking", p.m_121878_());
            s.m_128365_("BreakState", block); s.m_128359_("BreakTool", tool);
            s.m_128405_("BreakSkill", skill); s.m_128356_("BreakDuration", duration);
            s.m_128356_("BreakAt", l.m_46467_() + duration);
            return true;
        }
        if (l.m_46467_() < s.m_128454_("BreakAt")) return true;
        // The fake player carries the worker's UUID and a copy of the pickaxe, so listeners see an
        // actor with the real tool.
        FakePlayer actor = FakePlayerFactory.get(l, new GameProfile(n.m_20148_(), "SectMiner"));
        actor.m_6034_(n.m_20185_(), n.m_20186_(), n.m_20189_());
        actor.m_21008_(InteractionHand.MAIN_HAND, pick.m_41777_());
        // The previous permit is kept and restored afterwards, so a break posted from inside a
        // listener cannot leave this permit set.
        DigPermit previous = permit;
        permit = new DigPermit(l, p, actor, n, m);
        boolean canceled;
        try {
            canceled = MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(l, p, b, actor));
        } finally {
            permit = previous;
        }
        // A cancelled event, or a block state that changed during the post, abandons the break
        // without touching the bag.
        if (canceled || l.m_8055_(p) != b) return false;
        ArrayList<ItemStack> drops = new ArrayList<>(Block.m_49874_(b, l, p, null, actor, pick));
        List<IItemHandler> storage = d.laborStorage(l, n.getSectId());
        // Junk drops are discarded once storage already counts 64 of that item.
        drops.removeIf(drop -> junk(drop) && stocked(storage, drop.m_41720_()) >= 64);
        // Only break the block when every kept drop fits into the bag.
        SimpleContainer preview = new SimpleContainer(18); preview.m_7797_(bag.m_7927_());
        // On overflow the worker is sent home and the block stays in place, so nothing is lost.
        for (ItemStack drop : drops) if (!preview.m_19173_(drop.m_41777_()).m_41619_()) {
            s.m_128379_("Returning", true);
            return false;
        }
        if (!l.m_7731_(p, Blocks.f_50016_.m_49966_(), 3))
            return false;
        l.m_46796_(2001, p, Block.m_49956_(b));
        for (ItemStack drop : drops) {
            // The credited value is summed as a long and capped at Integer.MAX_VALUE so it cannot
            // wrap.
            s.m_128405_("UncreditedValue272", (int) Math.min(Integer.MAX_VALUE,
                    (long) s.m_128451_("UncreditedValue272")
                    + SectShopPricing.sellContribution(drop, drop.m_41613_())));
            bag.m_19173_(drop);
        }
        saveBag(n, bag);
        // The pickaxe takes 1 damage; the callback handles the case where it breaks in the main
        // hand.
        pick.m_41622_(1, n, e -> e.m_21190_(InteractionHand.MAIN_HAND));
        // Clearing Breaking makes the next dig start a fresh timer.
        s.m_128473_("Breaking"); s.m_128405_("Mined", s.m_128451_("Mined") + 1);
        d.workforce.worked(n); return true;
    }
    /**
     * True when any of nine rays to points just under the block's top face (x and z at 0.12, 0.5
     * and 0.88) first hits this block; otherwise a ray to the centre decides.
     */
    static boolean visible(WanderingCultivatorEntity n, ServerLevel l, BlockPos p) {
        for (double x : new double[]{0.12D, 0.5D, 0.88D})
            for (double z : new double[]{0.12D, 0.5D, 0.88D}) {
            BlockHitResult hit = ChunkResidency.residentClip(
                    l, n.m_146892_(), new Vec3(p.m_123341_() + x, p.m_123342_() + 0.99D,
                            p.m_123343_() + z), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, n);
            if (hit.m_82425_().equals(p)) return true;
        }
        BlockHitResult hit = ChunkResidency.residentClip(l, n.m_146892_(), Vec3.m_82512_(p),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, n);
        return hit.m_82425_().equals(p);
    }
    /**
     * An item counts as smeltable only if a smelting recipe exists and the input carries the ores
     * tag or the result carries the ingots tag.
     */
    private static boolean smeltable(ServerLevel l, ItemStack input) {
        Optional<SmeltingRecipe> recipe = l.m_7465_().m_44015_(RecipeType.f_44108_,
                new SimpleContainer(input), l);
        return recipe.isPresent() && (input.m_204117_(Tags.Items.ORES)
                || recipe.get().m_8043_(l.m_9598_()).m_204117_(Tags.Items.INGOTS));
    }
    /**
     * Returns true while the smelting and deposit errand still needs ticks, and false only when
     * nothing is left to deposit.
     */
    private static boolean process(WanderingCultivatorEntity n, ServerLevel l, SectSavedData d,
            SectMiningMarkerBlockEntity marker, SimpleContainer bag) {
        CompoundTag s = state(n);
        // Once smelting is finished, each call just deposits one bag stack.
        if (s.m_128471_("SmeltDone")) return depositOne(n, bag);
        SectSmelterBlockEntity furnace = null;
        // A remembered smelter is used if it is still loaded, still a smelter and inside the
        // labour area; an unloaded one makes the worker wait.
        if (s.m_128441_("Furnace")) {
            BlockPos p = BlockPos.m_122022_(s.m_128454_("Furnace"));
            if (!SectLabor.loadedHalo(l, p, 2)) return true;
            if (l.m_7702_(p) instanceof SectSmelterBlockEntity f && d.laborInside(l, n.getSectId(), p)) furnace = f;
        }
        if (furnace == null) {
            // Scan a 25 x 7 x 25 box around the marker, 128 cells per call.
            BlockPos origin = marker.m_58899_(); int scan = s.m_128451_("FurnaceScan");
            for (int i = 0; i < 128; i++, scan++) {
                // The index covers 25 x 25 x 7 = 4375 cells. For example, k 650 gives x offset
                // -12, z offset -11 and y offset -2; at 128 cells per call a full sweep takes 35
                // calls.
                int k = Math.floorMod(scan, 4375);
                BlockPos p = origin.m_7918_(k % 25 - 12, k / 625 - 3, k / 25 % 25 - 12);
                if (!SectLabor.loadedHalo(l, p, 2) || !(l.m_7702_(p) instanceof SectSmelterBlockEntity f)
                        || !d.laborInside(l, n.getSectId(), p)) continue;
                // Accepts a smelter owned by the worker's sect, or an unowned one for which
                // m_7983_ holds.
                if (f.owner.equals(n.getSectId()) || f.owner.isEmpty() && f.m_7983_()) {
                    furnace = f; s.m_128356_("Furnace", p.m_121878_()); break;
                }
            }
            // The scan position is saved so the next call continues where this one stopped.
            s.m_128405_("FurnaceScan", scan);
        }
        int raw = -1;
        for (int i = 0; i < 18; i++) if (!bag.m_8020_(i).m_41619_() && smeltable(l, bag.m_8020_(i)))
        { raw = i; break; }
        if (furnace == null) {
            if (raw >= 0) { s.m_128359_("Phase", "furnace_missing"); return true; }
            return depositOne(n, bag);
        }
        // A smelter that cannot be claimed is forgotten, and scanning resumes on the next call.
        if (!furnace.claim(n.getSectId())) { s.m_128473_("Furnace"); return true; }
        BlockPos stand = SectLabor.standAt(l, furnace.m_58899_());
        if (stand == null || !SectLabor.approach(n, stand)) return true;
        // Slot 2 is emptied into the bag first; if the bag cannot take it all, the rest stays in
        // the smelter and the worker deposits to make room.
        if (!furnace.m_8020_(2).m_41619_()) {
            ItemStack rest = bag.m_19173_(furnace.m_8020_(2).m_41777_());
            furnace.m_6836_(2, rest); furnace.m_6596_(); saveBag(n, bag);
            n.m_21011_(InteractionHand.MAIN_HAND, true);
            s.m_128359_("Phase", "smelted");
            return rest.m_41619_() ? true : depositOne(n, bag);
        }
        // One raw stack moves from the bag into an empty slot 0.
        if (furnace.m_8020_(0).m_41619_() && raw >= 0) {
            furnace.m_6836_(0, bag.m_8016_(raw)); saveBag(n, bag); furnace.m_6596_();
            s.m_128359_("Phase", "loaded_furnace"); return true;
        }
        // While slot 0 is occupied, an empty slot 1 with the block's furnace property false gets
        // one fuel unit from the bag, or starts a fuel fetch; otherwise the worker waits and the
        // marker reports smelting.
        if (!furnace.m_8020_(0).m_41619_()) {
            if (furnace.m_8020_(1).m_41619_() && !l.m_8055_(furnace.m_58899_())
                    .m_61143_(AbstractFurnaceBlock.f_48684_)) {
                for (int i = 0; i < 18; i++) if (bag.m_8020_(i).m_150930_(Items.f_42413_)
                        || bag.m_8020_(i).m_150930_(Items.f_42414_)) {
                    furnace.m_6836_(1, bag.m_7407_(i, 1)); saveBag(n, bag); furnace.m_6596_();
                    return true;
                }
                s.m_128379_("FuelFetch", true);
                SectLabor.fetch(n, l, d, new ItemStack(Items.f_42413_), 1);
                s.m_128359_("Phase", "fuel_missing");
                return true;
            }
            s.m_128359_("Phase", "smelting"); marker.status = "smelting"; return true;
        }
        // With slot 0 empty and no raw items left, leftover fuel in slot 1 goes back into the bag.
        if (!furnace.m_8020_(1).m_41619_()) {
            ItemStack rest = bag.m_19173_(furnace.m_8020_(1).m_41777_());
            furnace.m_6836_(1, rest); saveBag(n, bag); furnace.m_6596_();
            if (!rest.m_41619_()) return depositOne(n, bag);
        }
        // The smelter is released and SmeltDone set, so later calls only deposit.
        furnace.release(); s.m_128379_("SmeltDone", true);
        return depositOne(n, bag);
    }
    /**
     * Hands over one bag stack per call through SectLabor.carry. It returns true while cargo or an
     * off-hand item blocks the hand, or after handing a stack, and false only when the bag is
     * empty.
     */
    private static boolean depositOne(WanderingCultivatorEntity n, SimpleContainer bag) {
        if (SectLabor.hasCargo(n)) return true;
        if (!n.m_21206_().m_41619_()) return true;
        for (int i = 0; i < 18; i++) if (!bag.m_8020_(i).m_41619_()) {
            ItemStack item = bag.m_8016_(i); saveBag(n, bag);
            SectLabor.carry(n, item, true);
            SectLabor.state(n).m_128379_("MiningProduct272", true);
            state(n).m_128359_("Phase", "depositing"); return true;
        }
        return false;
    }
    /**
     * A final-step target and the level time at which walk last renewed it.
     */
    private record Finish274(BlockPos pos, long renewed) { }
    /**
     * Shared by every worker and used by walk, finish and WorkGoal's stop. Weak keys let entries
     * vanish with their worker entity.
     */
    private static final Map<WanderingCultivatorEntity, Finish274> FINISH274 =
            new WeakHashMap<>();
    /**
     * Exposes the current final-step target, or null when none is held.
     */
    static BlockPos finishTarget(WanderingCultivatorEntity n) {
        Finish274 f = FINISH274.get(n);
        return f == null ? null : f.pos();
    }
    /**
     * Called every goal tick. It drops the target when the worker has left a server level, fails
     * m_6084_, let the lease lapse past 60 ticks, or the target area is unloaded.
     */
    static void finish(WanderingCultivatorEntity n) {
        Finish274 f = FINISH274.get(n); if (f == null) return;
        BlockPos p = f.pos();
        if (!(n.m_9236_() instanceof ServerLevel l) || !n.m_6084_()
                || l.m_46467_() - f.renewed() > FINISH_LEASE_TICKS
                || !SectLabor.loadedHalo(l, p, 2)) { FINISH274.remove(n); return; }
        // While m_20096_ is false the target is kept but not steered toward.
        if (!n.m_20096_()) return;
        double dx = n.m_20185_() - p.m_123341_() - 0.5D;
        double dz = n.m_20189_() - p.m_123343_() - 0.5D;
        double dy = n.m_20186_() - p.m_123342_();
        // Stop once arrived or once the worker has left the short final-step range.
        if ((dx * dx + dz * dz < 0.1225D && Math.abs(dy) < 0.7D)
                || dx * dx + dz * dz >= 2.25D
                || dy < -STEP_UP274 || dy > 1.0D) { FINISH274.remove(n); return; }
        // The target is dropped if the spot is no longer safe to stand on or the straight line to
        // it stops being dry.
        if (!SectMiningSafety.safeStand(l, p) || !dryLastStep(n, l, p)) {
            FINISH274.remove(n); return;
        }
        // Steer straight onto the target without starting a new path.
        n.m_21566_().m_6849_(p.m_123341_() + 0.5D, p.m_123342_(),
                p.m_123343_() + 0.5D, 0.9D);
    }
    /** True when every sampled point on the line to the target is loaded, dry and has a solid floor. */
    private static boolean dryLastStep(WanderingCultivatorEntity n, ServerLevel l, BlockPos p) {
        // Samples 7 points along the line to the target, at fractions 0, 1/6 up to 1. The worker's
        // own cell is excused from the floor test so a start on an edge does not fail.
        Vec3 start = n.m_20182_(), end = Vec3.m_82539_(p);
        for (int i = 0; i <= 6; i++) {
            BlockPos q = BlockPos.m_274446_(start.m_165921_(end, i / 6D));
            if (!SectLabor.loadedHalo(l, q, 2)
                    || !l.m_6425_(q).m_76178_() || !l.m_6425_(q.m_7494_()).m_76178_()
                    || !l.m_6425_(q.m_7495_()).m_76178_()
                    || !SectMiningSafety.solidFloor(l, q.m_7495_())
                            && !q.equals(n.m_20183_())) return false;
        }
        return true;
    }
    /** Rejects paths that leave loaded chunks, pass through fluids or drop more than one block per node. */
    private static boolean safePath(ServerLevel l, Path path, int previousY) {
        // previousY starts at the value passed in and follows each node, so any single drop over 1
        // fails: nodes at 64, 63, 61 fail on the 63 to 61 step.
        if (path == null) return false;
        for (int i = 0; i < path.m_77398_(); i++) {
            Node node = path.m_77375_(i);
            BlockPos p = new BlockPos(node.f_77271_, node.f_77272_, node.f_77273_);
            // The first node is the starting position, so its fluids are not checked.
            if (!SectLabor.loadedHalo(l, p, 2) || previousY - node.f_77272_ > 1
                    || i > 0 && (
                            !l.m_6425_(p).m_76178_() || !l.m_6425_(p.m_7494_()).m_76178_()
                            || !l.m_6425_(p.m_7495_()).m_76178_())) return false;
            previousY = node.f_77272_;
        }
        return true;
    }
    /**
     * True for a cell inside the shaft with at least one horizontal neighbour outside it.
     */
    private static boolean shaftBoundary(SectMiningMarkerBlockEntity m, BlockPos p) {
        if (!SectMiningPlan.inShaft(m.m_58899_(), m.shaftRotation, p)) return false;
        for (Direction dir : Direction.Plane.HORIZONTAL)
            if (!SectMiningPlan.inShaft(m.m_58899_(), m.shaftRotation, p.m_121945_(dir))) return true;
        return false;
    }
    /**
     * Waits (returns true) while the next spine step is not a safe stand. Otherwise it forces
     * stepwise walking and enters toward last, passing last + 1 because enter targets the cell
     * before its cursor.
     */
    static boolean enterSupport(WanderingCultivatorEntity n, CompoundTag travel,
            SectMiningPlan.Layout plan, int last) {
        int step = travel.m_128451_("AccessStep");
        int depth = plan.depthAt(last);
        if (step <= depth && !SectMiningSafety.safeStand((ServerLevel) n.m_9236_(),
                plan.spine().get(step))) return true;
        travel.m_128379_("AccessStepwise", true);
        return enter(n, travel, plan, last + 1);
    }
    /**
     * Forces stepwise retreat before climbing out, so no direct walk to the stage start is tried.
     */
    static boolean returnSupport(WanderingCultivatorEntity n, CompoundTag travel, SectMiningPlan.Layout plan) {
        travel.m_128379_("ReturnStepwise", true);
        return returnHome(n, travel, plan);
    }
}
