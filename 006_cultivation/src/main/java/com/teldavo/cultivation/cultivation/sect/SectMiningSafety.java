/*
 * Keeps a sect cultivator's mining work from harming the world or itself. Checks decide which
 * blocks may be edited and which must be kept, where the cultivator can stand, and whether fluid,
 * gaps or unsupported plan pieces must first be plugged with rubble from the cultivator's own
 * containers. When rubble or torches run out, a need is written into the cultivator's labor state
 * tag. resupply then serves that need from the marker's toolbox or the sect's labor storage, or by
 * crafting torches inside a serialized treasury mutation. Other methods place wall torches along
 * the spine, spot hazards and stuck cultivators, and steer them back to a safe spine tread through
 * Recover274 and reenter. Phase changes go through status, which writes the same string to the
 * cultivator's state and to the marker.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.block.mining.SectMiningMarkerBlockEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectTreasuryHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

import org.slf4j.Logger;

final class SectMiningSafety {
    /**
     * Delay in game ticks before resupply tries again after finding nothing. It is stored as an
     * absolute time in Retry274, so at game time 1000 the next attempt waits until 1200.
     */
    static final int RETRY_TICKS = 200;

    /**
     * Ticks a cultivator may stay on one block position, tracked through StillPos274 and
     * StillAt274, before stuck starts a recovery. It is also the wait before stuck switches to
     * another recovery tread.
     */
    static final int STUCK_TICKS = 400;

    // Block items a cultivator may place to plug gaps and fluids around the shaft.
    private static final Item[] RUBBLE = {Items.f_42594_, Items.f_151035_, Items.f_41905_, Items.f_151034_, Items.f_42170_, Items.f_42064_,
            Items.f_41958_, Items.f_151048_, Items.f_42329_, Items.f_42382_, Items.f_151064_};

    /**
     * Used only to warn when a torch craft is aborted after a positive storage check.
     */
    private static final Logger LOG = LogUtils.getLogger();

    private SectMiningSafety() {
    }

    /**
     * True for a block entity that is a Container, or one that offers the Forge item-handler
     * capability. An empty position has no block entity and gives false.
     */
    static boolean inventory(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity instanceof Container || blockEntity != null && blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER)
                .isPresent();
    }

    /**
     * Marks positions that mining must leave alone: blocks whose m_60800_ value is below zero,
     * inventories, and f_220863_. Terrain whose 2-block halo is not loaded returns false here.
     * Callers such as editable check loading on their own.
     */
    static boolean keep(ServerLevel level, BlockPos pos) {
        if (!SectLabor.loadedHalo(level, pos, 2)) {
            return false;
        }
        return level.m_8055_(pos).m_60800_(level, pos) < 0.0F
                || inventory(level, pos)
                || level.m_8055_(pos).m_60713_(Blocks.f_220863_);
    }

    /**
     * A feet position is unstandable when the block below it is kept, so it cannot be dug away,
     * and yet does not count as a solid floor. Example: an inventory block that is not solidFloor.
     * obstruction uses this.
     */
    static boolean unstandable(ServerLevel level, BlockPos feet) {
        BlockPos under = feet.m_7495_();
        return SectLabor.loadedHalo(level, under, 2)
                && keep(level, under)
                && !solidFloor(level, under);
    }

    /**
     * Every condition must hold. The position test lets the cultivator edit blocks inside the
     * marker, and also the two layers just below targetY when the column above them at targetY
     * lies inside the marker. Example with targetY=20: y=18 and y=19 pass if (x,20,z) is
     * contained, but y=17 fails. Blocks placed by journey players and kept blocks are never
     * editable.
     */
    static boolean editable(WanderingCultivatorEntity cultivator,
                            ServerLevel level,
                            SectSavedData data,
                            SectMiningMarkerBlockEntity marker,
                            BlockPos pos) {
        return cultivator.m_6084_()
                && cultivator.getSectId().equals(marker.sect)
                && data.laborMemberLiving(marker.sect, cultivator.m_20148_())
                && SectLabor.loadedHalo(level, pos, 2)
                && data.facilities.allowsWork(level, marker.sect, cultivator.m_20148_(), marker.m_58899_())
                && (marker.contains(pos) || pos.m_123342_() >= marker.targetY - 2 && pos.m_123342_() < marker.targetY
                                && marker.contains(new BlockPos(pos.m_123341_(), marker.targetY, pos.m_123343_())))
                && data.miningInside(level, marker.sect, pos)
                && SectTerritoryProtection.allowsBuild(level, pos, cultivator)
                && !data.isJourneyPlayerPlacedBlock(level, pos)
                && !keep(level, pos);
    }

    /**
     * Writes the phase string both into the cultivator's saved labor state and onto the marker,
     * then marks the marker changed and syncs its notice, so both views stay the same.
     */
    static void status(WanderingCultivatorEntity cultivator, SectMiningMarkerBlockEntity marker, String value) {
        SectMiningLabor.state(cultivator).m_128359_("Phase", value);
        marker.status = value;
        marker.m_6596_();
        marker.syncNotice();
    }

    /**
     * The position must hold no fluid, and its block must either have a sturdy upward face or be
     * f_50086_. This lets f_50086_ count as a floor even without a sturdy top.
     */
    static boolean solidFloor(ServerLevel level, BlockPos pos) {
        return level.m_6425_(pos).m_76178_()
                && (level.m_8055_(pos).m_60783_(level, pos, net.minecraft.core.Direction.UP)
                        || level.m_8055_(pos).m_60713_(Blocks.f_50086_));
    }

    /**
     * Needs a two-block-tall gap: loaded terrain, a solidFloor under the feet, and no fluid and an
     * empty collision shape at both the feet and the head.
     */
    static boolean safeStand(ServerLevel level, BlockPos feet) {
        return SectLabor.loadedHalo(level, feet, 2)
                && solidFloor(level, feet.m_7495_())
                && level.m_6425_(feet).m_76178_()
                && level.m_6425_(feet.m_7494_()).m_76178_()
                && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_();
    }

    /**
     * Fills at most one fluid cell per call and returns false after it, so the caller tries again
     * on a later tick. It checks the six neighbours first and then the position itself, and
     * returns true only when none of the seven holds fluid.
     */
    static boolean seal(WanderingCultivatorEntity cultivator,
                        ServerLevel level,
                        SectSavedData data,
                        SectMiningMarkerBlockEntity marker,
                        BlockPos pos) {
        if (!SectLabor.loadedHalo(level, pos, 2)) {
            status(cultivator, marker, "terrain_asleep");
            return false;
        }
        for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.values()) {
            BlockPos neighbor = pos.m_121945_(dir);
            if (!level.m_6425_(neighbor).m_76178_()) {
                fill(cultivator, level, data, marker, neighbor);
                return false;
            }
        }
        if (!level.m_6425_(pos).m_76178_()) {
            fill(cultivator, level, data, marker, pos);
            return false;
        }
        return true;
    }

    static boolean rim(WanderingCultivatorEntity cultivator,
                       ServerLevel level,
                       SectSavedData data,
                       SectMiningMarkerBlockEntity marker,
                       BlockPos feet) {
        // Rim checks only apply while the feet are inside the shaft outline; anywhere else the rim
        // counts as secured.
        if (!SectMiningPlan.inShaft(marker.m_58899_(), marker.shaftRotation, feet)) {
            return true;
        }
        // The protected set is rebuilt from the marker's current width, targetY and rotation on
        // every call.
        Set<BlockPos> pieces =
                SectMiningPlan.layout(marker.m_58899_(), marker.width, marker.targetY, marker.shaftRotation).protectedBlocks();
        for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            BlockPos neighbor = feet.m_121945_(dir);
            // A neighbour that is also inside the shaft is a column of the shaft itself. pillar
            // only plugs gaps under planned pieces there, instead of walling the column off.
            if (SectMiningPlan.inShaft(marker.m_58899_(), marker.shaftRotation, neighbor)) {
                if (!pillar(cultivator, level, data, marker, pieces, neighbor)) {
                    return false;
                }
                continue;
            }
            // For a neighbour outside the shaft, the three cells from its base up to head height
            // are walled. Only cells below the marker's own Y are plugged, and the first air or
            // fluid cell found is filled before returning false.
            for (int dy = 0; dy < 3; dy++) {
                BlockPos target = neighbor.m_6630_(dy);
                if (target.m_123342_() < marker.m_58899_().m_123342_()) {
                    if (!SectLabor.loadedHalo(level, target, 2)) {
                        status(cultivator, marker, "terrain_asleep");
                        return false;
                    }
                    if (level.m_46859_(target) || !level.m_6425_(target).m_76178_()) {
                        fill(cultivator, level, data, marker, target);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Looks for the lowest protected piece in the column's three-cell window, then plugs air or
     * fluid beneath it. Example: column base y=10 with a piece at y=12 checks y=10 and y=11. With
     * no piece in the window the column is left alone. As in rim, cells at or above the marker's Y
     * are skipped.
     */
    private static boolean pillar(WanderingCultivatorEntity cultivator,
                                  ServerLevel level,
                                  SectSavedData data,
                                  SectMiningMarkerBlockEntity marker,
                                  Set<BlockPos> pieces,
                                  BlockPos column) {
        int lowest = Integer.MAX_VALUE;
        for (int dy = 0; dy < 3; dy++) {
            if (pieces.contains(column.m_6630_(dy))) {
                lowest = Math.min(lowest, column.m_123342_() + dy);
            }
        }
        if (lowest == Integer.MAX_VALUE) {
            return true;
        }
        for (int y = column.m_123342_(); y < lowest; y++) {
            BlockPos cell = new BlockPos(column.m_123341_(), y, column.m_123343_());
            if (cell.m_123342_() < marker.m_58899_().m_123342_()) {
                if (!SectLabor.loadedHalo(level, cell, 2)) {
                    status(cultivator, marker, "terrain_asleep");
                    return false;
                }
                if (level.m_46859_(cell) || !level.m_6425_(cell).m_76178_()) {
                    fill(cultivator, level, data, marker, cell);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Makes sure each piece at this depth rests on something. Pieces of f_50086_ are skipped.
     * Pieces whose block below is itself protected, or lies at or above the marker's Y, are also
     * skipped. The first block below that is air or holds fluid gets filled, and the method
     * returns false. Terrain that is not loaded sets terrain_asleep.
     */
    static boolean support(WanderingCultivatorEntity cultivator,
                           ServerLevel level,
                           SectSavedData data,
                           SectMiningMarkerBlockEntity marker,
                           SectMiningPlan.Layout plan,
                           int depth) {
        for (SectMiningPlan.Build piece : plan.construction().get(depth)) {
            if (piece.state().m_60713_(Blocks.f_50086_)) {
                continue;
            }
            BlockPos under = piece.pos().m_7495_();
            if (plan.protectedBlocks().contains(under) || under.m_123342_() >= marker.m_58899_().m_123342_()) {
                continue;
            }
            if (!SectLabor.loadedHalo(level, under, 2)) {
                status(cultivator, marker, "terrain_asleep");
                return false;
            }
            if (!level.m_46859_(under) && level.m_6425_(under).m_76178_()) {
                continue;
            }
            fill(cultivator, level, data, marker, under);
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the block below the feet is already a solidFloor. A dry block with
     * m_247087_ false is dug out first, so a later call can fill the space. Any other block is
     * filled straight away. Either way the call returns false, and the caller waits for a later
     * tick.
     */
    static boolean floor(WanderingCultivatorEntity cultivator,
                         ServerLevel level,
                         SectSavedData data,
                         SectMiningMarkerBlockEntity marker,
                         BlockPos feet) {
        BlockPos under = feet.m_7495_();
        if (solidFloor(level, under)) {
            return true;
        }
        BlockState state = level.m_8055_(under);
        if (!state.m_247087_() && state.m_60819_().m_76178_()) {
            if (!SectMiningLabor.dig(cultivator, level, data, marker, under, SectMiningLabor.bag(cultivator))) {
                status(cultivator, marker, "blocked");
            }
            return false;
        }
        fill(cultivator, level, data, marker, under);
        return false;
    }

    /**
     * Checks the head cell before the step cell. The first one that has collision or is a fire
     * block is dug. A true result means an attempt was made this tick, even a failed dig that set
     * "blocked". False means both cells are clear.
     */
    static boolean clearPassage(WanderingCultivatorEntity cultivator,
                                ServerLevel level,
                                SectSavedData data,
                                SectMiningMarkerBlockEntity marker,
                                BlockPos step,
                                SimpleContainer bag) {
        for (BlockPos pos : List.of(step.m_7494_(), step)) {
            BlockState state = level.m_8055_(pos);
            if (!state.m_60812_(level, pos).m_83281_() || state.m_60734_() instanceof net.minecraft.world.level.block.BaseFireBlock) {
                if (!SectMiningLabor.dig(cultivator, level, data, marker, pos, bag)) {
                    status(cultivator, marker, "blocked");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Works only while m_5830_ is true. It scans block positions at eye level across 80% of the
     * cultivator's width. Air, and blocks that fail the m_60828_ check, are skipped. Unloaded
     * terrain ends the scan with false.
     */
    static boolean unwedge(WanderingCultivatorEntity cultivator,
                           ServerLevel level,
                           SectSavedData data,
                           SectMiningMarkerBlockEntity marker,
                           SimpleContainer bag) {
        if (!cultivator.m_5830_()) {
            return false;
        }
        float width = cultivator.m_20205_() * 0.8F;
        for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274446_(cultivator.m_146892_()
                        .m_82520_(-width / 2.0F, 0.0, -width / 2.0F)), BlockPos.m_274446_(cultivator.m_146892_()
                        .m_82520_(width / 2.0F, 0.0, width / 2.0F)))) {
            if (!SectLabor.loadedHalo(level, pos, 2)) {
                return false;
            }
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || !state.m_60828_(level, pos)) {
                continue;
            }
            // The iterator returned by m_121940_ reuses one mutable position, so an immutable copy
            // is handed to dig.
            if (SectMiningLabor.dig(cultivator, level, data, marker, pos.m_7949_(), bag)) {
                status(cultivator, marker, "recovering");
                return true;
            }
        }
        return false;
    }

    /**
     * Points at one slot in one container. savedKey names the labor state entry that must be
     * rewritten after an item is taken; an empty key means the cultivator's own inventory, which
     * is not serialized here.
     */
    private record Stock(Container container, int slot, String savedKey) {
    }

    /**
     * Searches supplies, then the cultivator's own inventory, then the bag. In each container it
     * tries the items in array order, so any rubble in supplies wins over rubble carried in the
     * inventory. Stacks with a tag are ignored. Returns null when nothing matches.
     */
    private static Stock local(WanderingCultivatorEntity cultivator, Item[] items) {
        Container[] sources = {SectMiningLabor.supplies(cultivator), cultivator.m_35311_(), SectMiningLabor.bag(cultivator)};
        String[] keys = {"Supplies", "", "Bag"};
        for (int c = 0; c < sources.length; c++) {
            for (Item item : items) {
                for (int i = 0; i < sources[c].m_6643_(); i++) {
                    ItemStack stack = sources[c].m_8020_(i);
                    if (stack.m_150930_(item) && !stack.m_41782_()) {
                        return new Stock(sources[c], i, keys[c]);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Removes one item, then writes the whole container back into the labor state under savedKey.
     * The cast holds because supplies and the bag are both SimpleContainers.
     */
    private static void consume(WanderingCultivatorEntity cultivator, Stock stock) {
        stock.container.m_7407_(stock.slot, 1);
        stock.container.m_6596_();
        if (!stock.savedKey.isEmpty()) {
            SectMiningLabor.state(cultivator).m_128365_(stock.savedKey, ((SimpleContainer) stock.container).m_7927_());
        }
    }

    /**
     * Plugs a cell with one rubble block from the cultivator's own containers. It returns true
     * only when a block was actually placed; every refusal returns false, and only some refusals
     * set a status.
     */
    static boolean fill(WanderingCultivatorEntity cultivator,
                        ServerLevel level,
                        SectSavedData data,
                        SectMiningMarkerBlockEntity marker,
                        BlockPos pos) {
        if (!editable(cultivator, level, data, marker, pos)) {
            status(cultivator, marker, "blocked");
            return false;
        }
        BlockState old = level.m_8055_(pos);
        // A dry block with m_247087_ false needs no plug.
        if (!old.m_247087_() && old.m_60819_().m_76178_()) {
            return false;
        }
        // Squared distance, so 16 means within 4 blocks of the cell's centre.
        if (cultivator.m_20238_(Vec3.m_82512_(pos)) > 16.0) {
            return false;
        }
        // A block is never placed onto a living entity or into the cultivator's own bounding box.
        if (!level.m_6249_(cultivator, new AABB(pos), entity -> entity instanceof LivingEntity).isEmpty()
                || cultivator.m_20191_().m_82381_(new AABB(pos))) {
            return false;
        }
        Stock stock = local(cultivator, RUBBLE);
        if (stock == null) {
            request(cultivator, marker, "rubble");
            return false;
        }
        // A block that got past the dry-solid check above yet has m_247087_ false must be holding
        // fluid. It is dug out first, and the method stops if the cell is still not air
        // afterwards.
        boolean wetObstacle = !old.m_247087_();
        if (wetObstacle) {
            SectMiningLabor.digWithMode(cultivator, level, data, marker, pos, SectMiningLabor.bag(cultivator), true);
            if (!level.m_46859_(pos)) {
                return false;
            }
            // The dig may have changed the bag, so the stock slot is looked up again before it is
            // used.
            stock = local(cultivator, RUBBLE);
            if (stock == null) {
                request(cultivator, marker, "rubble");
                return false;
            }
        }
        // Places the default state of the stack's block. This needs every RUBBLE entry to be a
        // block item.
        BlockState placed = ((net.minecraft.world.item.BlockItem) stock.container.m_8020_(stock.slot).m_41720_()).m_40614_().m_49966_();
        if (!level.m_7731_(pos, placed, 3)) {
            return false;
        }
        // The item is consumed only after placement succeeds, so a failed placement costs nothing.
        consume(cultivator, stock);
        if (wetObstacle) {
            // Remember plan depths whose built piece was replaced so they get repaired.
            SectMiningPlan.Layout plan =
                    SectMiningPlan.layout(marker.m_58899_(), marker.width, marker.targetY, marker.shaftRotation);
            // A wet block replaced at a planned piece position records that depth in repairDepths
            // once, growing the array by one.
            for (int depth = 0; depth < plan.construction().size(); depth++) {
                for (SectMiningPlan.Build piece : plan.construction().get(depth)) {
                    // Copies depth into an effectively final variable for the lambda below.
                    int at = depth;
                    if (piece.pos().equals(pos) && old.m_60713_(piece.state().m_60734_())
                            && Arrays.stream(marker.repairDepths).noneMatch(value -> value == at)) {
                        marker.repairDepths = Arrays.copyOf(marker.repairDepths, marker.repairDepths.length + 1);
                        marker.repairDepths[marker.repairDepths.length - 1] = depth;
                        marker.m_6596_();
                    }
                }
            }
        }
        cultivator.m_21011_(InteractionHand.OFF_HAND, true);
        status(cultivator, marker, "securing");
        return true;
    }

    /**
     * Need274 tells resupply what to fetch, and Returning sends the cultivator back from the face
     * while the phase shows materials_missing.
     */
    private static void request(WanderingCultivatorEntity cultivator, SectMiningMarkerBlockEntity marker, String need) {
        CompoundTag tag = SectMiningLabor.state(cultivator);
        tag.m_128359_("Need274", need);
        tag.m_128379_("Returning", true);
        status(cultivator, marker, "materials_missing");
    }

    /**
     * Returns false when nothing is needed, or when the need is already met locally, in which case
     * Need274 and Retry274 are cleared. True means the cultivator is busy getting supplies. The
     * sources are tried in order: the marker's toolbox, the sect's labor storage, and then, for
     * torches only, crafting. If all of them fail, a torch need turns into no_light, and a rubble
     * need waits RETRY_TICKS.
     */
    static boolean resupply(WanderingCultivatorEntity cultivator,
                            ServerLevel level,
                            SectSavedData data,
                            SectMiningMarkerBlockEntity marker) {
        CompoundTag tag = SectMiningLabor.state(cultivator);
        if (!tag.m_128441_("Need274")) {
            return false;
        }
        // Any need other than "rubble" is served as the torch item.
        Item[] items = tag.m_128461_("Need274").equals("rubble") ? RUBBLE : new Item[] {Items.f_42000_};
        if (local(cultivator, items) != null) {
            tag.m_128473_("Need274");
            tag.m_128473_("Retry274");
            return false;
        }
        // Still inside the retry window: report the shortage again without searching.
        if (tag.m_128454_("Retry274") > level.m_46467_()) {
            status(cultivator, marker, "materials_missing");
            return true;
        }
        if (marker.toolbox != null
                && SectLabor.loadedHalo(level, marker.toolbox, 2)
                && data.laborInside(level, marker.sect, marker.toolbox)
                && level.m_7702_(marker.toolbox) instanceof Container box) {
            for (Item item : items) {
                for (int i = 0; i < box.m_6643_(); i++) {
                    if (box.m_8020_(i).m_150930_(item) && !box.m_8020_(i).m_41782_()) {
                        // If no stand spot is found next to the toolbox, the loop moves on to the
                        // next slot.
                        BlockPos stand = SectLabor.standAt(level, marker.toolbox);
                        if (stand != null) {
                            if (SectLabor.approach(cultivator, stand)) {
                                // Takes at most 64 items, and only once approach reports arrival.
                                // Whatever does not fit into the cultivator's inventory is put
                                // back into that slot.
                                ItemStack taken = box.m_7407_(i, Math.min(64, box.m_8020_(i).m_41613_()));
                                ItemStack rest = cultivator.m_35311_().m_19173_(taken);
                                if (!rest.m_41619_()) {
                                    box.m_6836_(i, rest);
                                }
                                box.m_6596_();
                            }
                            // Returns true while still walking too, so the caller keeps this task
                            // until the items are taken.
                            return true;
                        }
                    }
                }
            }
        }
        // SupplyFetch marks that the fetch was started for a missing supply. The first item found
        // in storage is fetched, up to 64.
        List<net.minecraftforge.items.IItemHandler> storage = data.laborStorage(level, marker.sect);
        for (Item item : items) {
            if (count(storage, item) > 0) {
                tag.m_128379_("SupplyFetch", true);
                SectLabor.fetch(cultivator, level, data, new ItemStack(item), 64);
                return true;
            }
        }
        // A torch need with no torches anywhere: try crafting before giving up on light.
        if (items[0] == Items.f_42000_) {
            if (craftTorches(cultivator, level, data, storage)) {
                return true;
            }
            // Need274 is dropped and the current cursor depth is stored as CheckedLight274, so
            // light does not ask again until four depths deeper.
            tag.m_128473_("Need274");
            tag.m_128379_("NoLight274", true);
            tag.m_128405_("CheckedLight274", SectMiningPlan.layout(marker.m_58899_(), marker.width, marker.targetY,
                    marker.shaftRotation).depthAt(marker.cursor));
            status(cultivator, marker, "no_light");
            return false;
        }
        tag.m_128356_("Retry274", level.m_46467_() + RETRY_TICKS);
        status(cultivator, marker, "materials_missing");
        return true;
    }

    /**
     * Runs a simulated extraction of up to 64 items from each handler and adds up the results.
     * Example: three handlers holding 100 each give 192. Callers only test this against small
     * thresholds.
     */
    static int count(List<net.minecraftforge.items.IItemHandler> storage, Item item) {
        int count = 0;
        for (net.minecraftforge.items.IItemHandler handler : storage) {
            count += SectStock.extract(handler, new ItemStack(item), 64, true).m_41613_();
        }
        return count;
    }

    /**
     * Extracts for real, handler by handler, until amount is reached or the handlers run out.
     * Returns how many were actually taken, which can be less than amount.
     */
    private static int take(List<net.minecraftforge.items.IItemHandler> storage, Item item, int amount) {
        int got = 0;
        for (net.minecraftforge.items.IItemHandler handler : storage) {
            if (got >= amount) {
                break;
            }
            got += SectStock.extract(handler, new ItemStack(item), amount - got, false).m_41613_();
        }
        return got;
    }

    /**
     * Puts items back into storage first, then into the cultivator's inventory. Anything still
     * left over is passed to m_19983_.
     */
    private static void restore(WanderingCultivatorEntity cultivator,
                                List<net.minecraftforge.items.IItemHandler> storage,
                                Item item,
                                int amount) {
        ItemStack rest = new ItemStack(item, amount);
        for (net.minecraftforge.items.IItemHandler handler : storage) {
            if (rest.m_41619_()) {
                break;
            }
            rest = SectStock.insert(handler, rest, false);
        }
        if (!rest.m_41619_()) {
            rest = cultivator.m_35311_().m_19173_(rest);
        }
        if (!rest.m_41619_()) {
            cultivator.m_19983_(rest);
        }
    }

    /**
     * Returns the first tag-free item in the ItemTags.f_13168_ tag that storage holds at least two
     * of, or null.
     */
    private static Item planks(List<net.minecraftforge.items.IItemHandler> storage) {
        for (net.minecraftforge.items.IItemHandler handler : storage) {
            for (int slot : SectStock.slots(handler)) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (stack.m_204117_(ItemTags.f_13168_) && !stack.m_41782_() && count(storage, stack.m_41720_()) >= 2) {
                    return stack.m_41720_();
                }
            }
        }
        return null;
    }

    /**
     * Crafting needs one of the two fuel items, plus either the handle item f_42398_ or a planks
     * item from planks().
     */
    private static boolean canCraft(List<net.minecraftforge.items.IItemHandler> storage) {
        return (count(storage, Items.f_42413_) > 0 || count(storage, Items.f_42414_) > 0)
                && (count(storage, Items.f_42398_) > 0 || planks(storage) != null);
    }

    /**
     * Walks to a stand spot next to the first positioned storage handler that has one. It returns
     * false if there is none, and true while still walking. At the spot, the craft runs inside the
     * sect's serialized authority mutation, and null or false from that mutation counts as false.
     */
    private static boolean craftTorches(WanderingCultivatorEntity cultivator,
                                        ServerLevel level,
                                        SectSavedData data,
                                        List<net.minecraftforge.items.IItemHandler> storage) {
        if (!canCraft(storage)) {
            return false;
        }
        BlockPos stand = null;
        for (net.minecraftforge.items.IItemHandler handler : storage) {
            BlockPos pos = StorageNetwork.positionOf(handler);
            if (pos == null) {
                continue;
            }
            stand = SectLabor.standAt(level, pos);
            if (stand != null) {
                break;
            }
        }
        if (stand == null) {
            return false;
        }
        if (!SectLabor.approach(cultivator, stand)) {
            return true;
        }
        return java.lang.Boolean.TRUE.equals(SectTreasuryHandler.runSerializedAuthorityMutation(level, data,
                cultivator.getSectId(), () -> {
                    // Storage may have changed while the cultivator walked, so the craft is
                    // checked again inside the serialized block.
                    if (!canCraft(storage)) {
                        return false;
                    }
                    Item fuel = count(storage, Items.f_42413_) > 0 ? Items.f_42413_ : Items.f_42414_;
                    // A null wood means the handle item itself is used; otherwise two of the
                    // chosen planks stand in for it.
                    Item wood = count(storage, Items.f_42398_) > 0 ? null : planks(storage);
                    SimpleContainer stock = SectMiningLabor.supplies(cultivator);
                    // trial is a 9-slot copy of the saved supplies, and spare is a copy of the
                    // cultivator's inventory. Outputs go into these copies, so nothing real
                    // changes until the takes succeed.
                    SimpleContainer trial = new SimpleContainer(9);
                    trial.m_7797_(stock.m_7927_());
                    SimpleContainer own = cultivator.m_35311_();
                    SimpleContainer spare = new SimpleContainer(own.m_6643_());
                    for (int i = 0; i < own.m_6643_(); i++) {
                        spare.m_6836_(i, own.m_8020_(i).m_41777_());
                    }
                    // Dry run on copies: the crafted output must fit before storage is touched.
                    if (!spare.m_19173_(trial.m_19173_(new ItemStack(Items.f_42000_, 4))).m_41619_()
                            || wood != null && !spare.m_19173_(trial.m_19173_(new ItemStack(Items.f_42398_, 3))).m_41619_()) {
                        return false;
                    }
                    Item handle = wood == null ? Items.f_42398_ : wood;
                    int need = wood == null ? 1 : 2;
                    int fuelTaken = take(storage, fuel, 1);
                    // Handles are only taken once the fuel was obtained, so a failed fuel take
                    // leaves the handles in storage.
                    int handleTaken = fuelTaken < 1 ? 0 : take(storage, handle, need);
                    if (fuelTaken < 1 || handleTaken < need) {
                        restore(cultivator, storage, fuel, fuelTaken);
                        restore(cultivator, storage, handle, handleTaken);
                        LOG.warn("0.3.274 M1 torch craft aborted: storage returned fuel={} {}={} after a positive simulation",
                                fuelTaken, handle, handleTaken);
                        return false;
                    }
                    // Commits the copies: the trial supplies are saved back into the labor state,
                    // and the spare slots overwrite the cultivator's inventory.
                    SectMiningLabor.state(cultivator).m_128365_("Supplies", trial.m_7927_());
                    for (int i = 0; i < own.m_6643_(); i++) {
                        own.m_6836_(i, spare.m_8020_(i));
                    }
                    cultivator.m_21011_(InteractionHand.MAIN_HAND, true);
                    return true;
                }));
    }

    /**
     * Lights the spine at this depth. It returns true when a torch or a wall plug was placed, or
     * when the cultivator is returning for torches.
     */
    static boolean light(WanderingCultivatorEntity cultivator,
                         ServerLevel level,
                         SectSavedData data,
                         SectMiningMarkerBlockEntity marker,
                         SectMiningPlan.Layout plan,
                         int depth) {
        CompoundTag tag = SectMiningLabor.state(cultivator);
        BlockPos feet = plan.spine().get(depth);
        // Skips when block light at the feet is already 8 or more, or when a torch was lit fewer
        // than four depths earlier. Example: with LitDepth274 at 10, depths 11 to 13 are skipped
        // and depth 14 may get a torch.
        if (level.m_45517_(LightLayer.BLOCK, feet) >= 8
                || tag.m_128441_("LitDepth274") && depth - tag.m_128451_("LitDepth274") < 4) {
            return false;
        }
        Stock torch = local(cultivator, new Item[] {Items.f_42000_});
        if (torch == null) {
            // Without a torch, the sect's stock is checked again only every four depths. A torch
            // request is made when the toolbox or labor storage has torches, or when one can be
            // crafted; otherwise the cultivator records NoLight274 and reports no_light.
            boolean retry = !tag.m_128441_("CheckedLight274")
                    || depth - tag.m_128451_("CheckedLight274") >= 4;
            if (retry) {
                tag.m_128405_("CheckedLight274", depth);
                boolean toolbox = marker.toolbox != null
                        && SectLabor.loadedHalo(level, marker.toolbox, 2)
                        && data.laborInside(level, marker.sect, marker.toolbox)
                        && level.m_7702_(marker.toolbox) instanceof Container box
                        && box.m_18947_(Items.f_42000_) > 0;
                if (toolbox || count(data.laborStorage(level, marker.sect), Items.f_42000_) > 0
                        || canCraft(data.laborStorage(level, marker.sect))) {
                    request(cultivator, marker, "torch");
                } else {
                    tag.m_128379_("NoLight274", true);
                    status(cultivator, marker, "no_light");
                }
            } else if (tag.m_128471_("NoLight274")) {
                status(cultivator, marker, "no_light");
            }
            return tag.m_128471_("Returning");
        }
        // The torch goes at head height above the spine position. The cell must have m_247087_
        // true and be editable.
        BlockPos at = feet.m_7494_();
        if (!level.m_8055_(at).m_247087_() || !editable(cultivator, level, data, marker, at)) {
            return false;
        }
        for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            BlockPos wall = at.m_121945_(dir);
            // Walls that belong to the shaft are not used. A wall without a sturdy face toward the
            // torch cell is plugged with rubble first. If that fails and no resupply is pending,
            // the next direction is tried.
            if (SectMiningPlan.inShaft(marker.m_58899_(), marker.shaftRotation, wall)) {
                continue;
            }
            if (!level.m_8055_(wall).m_60783_(level, wall, dir.m_122424_())) {
                if (!fill(cultivator, level, data, marker, wall) && !tag.m_128471_("Returning")) {
                    continue;
                }
                return true;
            }
            // The wall torch faces away from its wall, the opposite of dir. It is placed only
            // within 4 blocks (a squared distance of 16) and only where m_60710_ holds for the
            // cell, and the torch item is used up only after placement succeeds.
            BlockState state = Blocks.f_50082_.m_49966_().m_61124_(WallTorchBlock.f_58119_, dir.m_122424_());
            if (cultivator.m_20238_(Vec3.m_82512_(at)) <= 16.0 && state.m_60710_(level, at)
                    && level.m_7731_(at, state, 3)) {
                consume(cultivator, torch);
                tag.m_128405_("LitDepth274", depth);
                tag.m_128473_("NoLight274");
                cultivator.m_21011_(InteractionHand.OFF_HAND, true);
                return true;
            }
        }
        return false;
    }

    /**
     * True when the feet are not at the spine position of the current cursor depth and the three
     * cells from the feet upward are all air, so there is nothing there to dig.
     */
    static boolean skip(SectMiningPlan.Layout plan, int cursor, ServerLevel level, BlockPos feet) {
        if (feet.equals(plan.spine().get(plan.depthAt(cursor)))) {
            return false;
        }
        for (int dy = 0; dy < 3; dy++) {
            if (!level.m_46859_(feet.m_6630_(dy))) {
                return false;
            }
        }
        return true;
    }

    static void floorReached(WanderingCultivatorEntity cultivator,
                             SectMiningMarkerBlockEntity marker,
                             int y) {
        marker.reachedFloor = true;
        // Stored one above y. For example, feet at y=12 give floorY=13.
        marker.floorY = y + 1;
        marker.m_6596_();
        SectMiningLabor.state(cultivator).m_128379_("Returning", true);
        status(cultivator, marker, "floor_reached");
    }

    /**
     * Finds a kept block that would stop work here: an unstandable base, or a kept block in any of
     * the three cells from the feet upward. At the current spine position this ends the dig as
     * floor reached at the feet's y. Elsewhere the cursor just moves past this work position. True
     * means one of these was done.
     */
    static boolean obstruction(WanderingCultivatorEntity cultivator,
                               ServerLevel level,
                               SectSavedData data,
                               SectMiningMarkerBlockEntity marker,
                               SectMiningPlan.Layout plan,
                               BlockPos feet) {
        boolean kept = unstandable(level, feet);
        for (int dy = 0; dy < 3 && !kept; dy++) {
            kept = keep(level, feet.m_6630_(dy));
        }
        if (!kept) {
            return false;
        }
        if (feet.equals(plan.spine().get(plan.depthAt(marker.cursor)))) {
            floorReached(cultivator, marker, feet.m_123342_());
        } else {
            marker.cursor++;
            marker.m_6596_();
        }
        return true;
    }

    static boolean hazard(WanderingCultivatorEntity cultivator,
                          SectMiningMarkerBlockEntity marker,
                          SectMiningPlan.Layout plan) {
        CompoundTag tag = SectMiningLabor.state(cultivator);
        ServerLevel level = (ServerLevel) cultivator.m_9236_();
        // Hazard274 is sticky: it is set when any of m_20069_, m_20077_ or m_6060_ is true, and
        // stays set after the condition ends.
        if (cultivator.m_20069_() || cultivator.m_20077_() || cultivator.m_6060_()) {
            tag.m_128379_("Hazard274", true);
        }
        if (!tag.m_128471_("Hazard274")) {
            return false;
        }
        // Clearing requires reaching a safe tread with both m_20069_ and m_20077_ false. While the
        // flag is set the method returns true on every call.
        BlockPos stair = plan.spine().get(nearest(plan, cultivator));
        if (safeStand(level, stair) && SectMiningLabor.walk(cultivator, stair)
                && !cultivator.m_20069_() && !cultivator.m_20077_()) {
            tag.m_128473_("Hazard274");
        }
        status(cultivator, marker, "recovering");
        return true;
    }

    /**
     * Returns true while a recovery or re-entry is in progress. The stillness timer restarts
     * whenever the long-encoded block position changes.
     */
    static boolean stuck(WanderingCultivatorEntity cultivator,
                         SectMiningMarkerBlockEntity marker,
                         SectMiningPlan.Layout plan) {
        CompoundTag tag = SectMiningLabor.state(cultivator);
        long now = cultivator.m_9236_().m_46467_();
        long pos = cultivator.m_20183_().m_121878_();
        if (!tag.m_128441_("StillPos274") || tag.m_128454_("StillPos274") != pos) {
            tag.m_128356_("StillPos274", pos);
            tag.m_128356_("StillAt274", now);
        }
        // A cultivator that is past access step 2, on the ground, at most one block below the
        // marker's Y and outside the shaft has left the shaft during entry. It restarts entering
        // from step 0.
        if (!tag.m_128441_("Recover274")
                && tag.m_128451_("AccessStep") >= 2
                && cultivator.m_20096_()
                && cultivator.m_20186_() >= marker.m_58899_().m_123342_() - 1
                && !SectMiningPlan.inShaft(marker.m_58899_(), marker.shaftRotation, cultivator.m_20183_())) {
            reenter(tag, 0, 0);
            tag.m_128356_("StillAt274", now);
            tag.m_128473_("Breaking");
            status(cultivator, marker, "recovering");
            return true;
        }
        // During recovery, reaching the tread resumes entry at the next step, with the walk index
        // that plan.depth() gives for that depth. If the tread is not a spine position, the
        // nearest tread is used.
        if (tag.m_128441_("Recover274")) {
            BlockPos tread = BlockPos.m_122022_(tag.m_128454_("Recover274"));
            if (SectMiningLabor.walk(cultivator, tread)) {
                int depth = plan.spine().indexOf(tread);
                if (depth < 0) {
                    depth = nearest(plan, cultivator);
                }
                reenter(tag, depth + 1, plan.depth().indexOf(depth));
                tag.m_128473_("Recover274");
                tag.m_128473_("RecoverTries274");
                tag.m_128356_("StillAt274", now);
            } else if (now - tag.m_128454_("StillAt274") >= STUCK_TICKS) {
                int tries = tag.m_128451_("RecoverTries274") + 1;
                tag.m_128405_("RecoverTries274", tries);
                tag.m_128356_("Recover274", plan.spine().get(nearest(plan, cultivator, tries)).m_121878_());
                tag.m_128356_("StillAt274", now);
            }
            return true;
        }
        if (now - tag.m_128454_("StillAt274") < STUCK_TICKS) {
            return false;
        }
        int depth = nearest(plan, cultivator);
        BlockPos stair = plan.spine().get(depth);
        // Recovery starts only if the nearest tread is a safe stand. The timer is reset either
        // way, so the next attempt comes another STUCK_TICKS later.
        if (safeStand((ServerLevel) cultivator.m_9236_(), stair)) {
            tag.m_128356_("Recover274", stair.m_121878_());
            tag.m_128473_("RecoverTries274");
            tag.m_128473_("Breaking");
            status(cultivator, marker, "recovering");
        }
        tag.m_128356_("StillAt274", now);
        return tag.m_128441_("Recover274");
    }

    /**
     * Puts the state into entering at the given access step and walk index, and clears AccessWalk
     * and DirectSince so those restart.
     */
    private static void reenter(CompoundTag tag, int step, int walk) {
        tag.m_128379_("Entering", true);
        tag.m_128405_("AccessStep", step);
        tag.m_128405_("Walk", walk);
        tag.m_128473_("AccessWalk");
        tag.m_128473_("DirectSince");
    }

    /**
     * True only for a block of one of the three listed kinds that sits at a protected position and
     * matches the block of a construction piece at that exact position.
     */
    static boolean builtPiece(SectMiningMarkerBlockEntity marker, BlockPos pos, BlockState state) {
        if (!state.m_60713_(Blocks.f_50086_) && !state.m_60713_(Blocks.f_50705_)
                && !state.m_60713_(Blocks.f_50132_)) {
            return false;
        }
        SectMiningPlan.Layout plan =
                SectMiningPlan.layout(marker.m_58899_(), marker.width, marker.targetY, marker.shaftRotation);
        if (!plan.protectedBlocks().contains(pos)) {
            return false;
        }
        for (List<SectMiningPlan.Build> pieces : plan.construction()) {
            for (SectMiningPlan.Build piece : pieces) {
                if (piece.pos().equals(pos) && state.m_60713_(piece.state().m_60734_())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The cultivator may step over a position when the block below it is a work position already
     * behind the cursor. It may also do so when that block is a built piece, loaded and not a
     * solidFloor.
     */
    static boolean passOver(ServerLevel level, SectMiningPlan.Layout plan, SectMiningMarkerBlockEntity marker, BlockPos step) {
        BlockPos under = step.m_7495_();
        int i = plan.work().indexOf(under);
        if (i >= 0 && i < marker.cursor) {
            return true;
        }
        return SectLabor.loadedHalo(level, under, 2)
                && !solidFloor(level, under)
                && builtPiece(marker, under, level.m_8055_(under));
    }

    static int nearest(SectMiningPlan.Layout plan, WanderingCultivatorEntity cultivator) {
        return nearest(plan, cultivator, 0);
    }

    /**
     * Candidate treads are loaded spine positions that stand on f_50086_ and pass safeStand. They
     * are sorted by squared distance from the cultivator. skip picks the next-nearest one and
     * wraps around through floorMod. The result is a spine index, and 0 is returned when there are
     * no candidates.
     */
    static int nearest(SectMiningPlan.Layout plan, WanderingCultivatorEntity cultivator, int skip) {
        ServerLevel level = (ServerLevel) cultivator.m_9236_();
        java.util.ArrayList<Integer> treads = new java.util.ArrayList<>();
        for (int i = 0; i < plan.spine().size(); i++) {
            BlockPos pos = plan.spine().get(i);
            if (SectLabor.loadedHalo(level, pos, 2)
                    && level.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50086_)
                    && safeStand(level, pos)) {
                treads.add(i);
            }
        }
        if (treads.isEmpty()) {
            return 0;
        }
        treads.sort(java.util.Comparator.comparingDouble(index -> cultivator.m_20238_(Vec3.m_82539_(plan.spine().get(index)))));
        return treads.get(Math.floorMod(skip, treads.size()));
    }

}
