/*
 * Runs a sect worker's herb-field labor, one call of tick per step. Each call chooses one of three
 * modes: keep gathering ripe crops, use what the worker carries on its saved target field, or
 * survey the sect's fields to harvest, fetch seeds, expand or tend. Progress between calls lives
 * in the CompoundTag from SectLabor.state, under keys such as Phase, Field, Cargo, Deposit,
 * Gathering, Expand, Harvest, FieldCursor and ExpandAfter. A claim table per level, shared by
 * every worker in that level, stops two workers from targeting the same empty field and marks
 * refused harvests so they are skipped for a while.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.HerbCropBlock;
import com.teldavo.cultivation.block.SpiritFieldBlock;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.SpiritSeedItem;
import com.teldavo.cultivation.registry.ModBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.IItemHandler;

public final class SectHerbalLabor {

    private SectHerbalLabor() {
    }

    /**
     * A claim records which worker holds a field and the level time (now, as claim calls it) after
     * which the claim no longer counts.
     */
    private record Claim(UUID worker, long until) {
    }

    /**
     * Claims are keyed per level and then by the long from the field position's m_121878_. The
     * weak map lets an unloaded level's table be dropped with the level.
     */
    private static final Map<ServerLevel, Map<Long, Claim>> CLAIMS = new WeakHashMap<>();
    /**
     * Squared radius for gather mode: 144 means crops within 12 blocks of the worker.
     */
    private static final double GATHER_RADIUS_SQ = 144.0;
    /**
     * Caps the queued Harvest list and the number of drops that one harvest may produce.
     */
    private static final int GATHER_MAX_QUEUE = 16;
    /**
     * Upper bound on seeds fetched for one planting trip.
     */
    private static final int SEED_BATCH = 16;
    /**
     * Holder of claims on ripe crops whose harvest was refused, so workers pass them over while
     * the claim lasts.
     */
    private static final UUID REFUSED = new UUID(0L, 0L);

    /**
     * True only while a REFUSED claim on this field is still live. Ordinary worker claims do not
     * count here.
     */
    private static boolean refused(ServerLevel level, BlockPos pos) {
        Claim claim = CLAIMS.getOrDefault(level, Map.of()).get(pos.m_121878_());
        return claim != null && claim.worker().equals(REFUSED) && level.m_46467_() < claim.until();
    }

    /**
     * Any live claim held by a different worker, including a REFUSED one, blocks this worker. Its
     * own claims and expired ones do not.
     */
    private static boolean claimedByOther(ServerLevel level, BlockPos pos, UUID worker) {
        Claim claim = CLAIMS.getOrDefault(level, Map.of()).get(pos.m_121878_());
        return claim != null && !claim.worker().equals(worker) && level.m_46467_() < claim.until();
    }

    /**
     * Each claim lasts 2400 time units from now and overwrites any earlier claim on the same
     * field.
     */
    private static void claim(ServerLevel level, BlockPos pos, UUID worker) {
        Map<Long, Claim> map = CLAIMS.computeIfAbsent(level, key -> new HashMap<>());
        long now = level.m_46467_();
        // Expired entries are pruned only once the table passes 4096, so it can grow freely until
        // then. Live claims are never removed here.
        if (map.size() > 4096) {
            map.values().removeIf(c -> now >= c.until());
        }
        map.put(pos.m_121878_(), new Claim(worker, now + 2400L));
    }

    /**
     * Returns the block only when it is one of the two herb crop types this labor tends, otherwise
     * null. Callers use it both as a test and, with instanceof CropBlock, as a cast.
     */
    public static Block fieldCrop(Block block) {
        return block instanceof SpiritPlantCropBlock || block instanceof HerbCropBlock ? block : null;
    }

    /**
     * Picks the stored seed whose crop is least planted across the fields, so the garden stays
     * varied. Ties go to the larger stock. Returns null when storage holds no seed that accepts
     * allows. Example: seed A has 10 in stock and 3 planted, seed B has 4 in stock and 0 planted,
     * so B is chosen. With both at 0 planted, A wins on stock.
     */
    public static Item chooseSeed(ServerLevel level, List<IItemHandler> storage, List<BlockPos> fields,
                                   Predicate<SpiritSeedItem> accepts) {
        Map<Item, Integer> stock = new LinkedHashMap<>();
        for (IItemHandler handler : storage) {
            for (int slot : SectStock.slots(handler)) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (stack.m_41720_() instanceof SpiritSeedItem seed && accepts.test(seed)) {
                    stock.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
                }
            }
        }
        if (stock.isEmpty()) {
            return null;
        }
        // Counts crops on at most the first 256 fields in list order, skipping fields without
        // loaded surroundings, so a large garden is only sampled.
        Map<Block, Integer> planted = new HashMap<>();
        int looked = 0;
        for (BlockPos field : fields) {
            if (++looked > 256) break;
            if (!SectLabor.loadedHalo(level, field, 1)) {
                continue;
            }
            Block crop = level.m_8055_(field.m_7494_()).m_60734_();
            if (fieldCrop(crop) != null) {
                planted.merge(crop, 1, Integer::sum);
            }
        }
        // bestPlanted starts at the maximum, so the first seed is always taken. Because the
        // comparison is strict, the earlier entry in storage order keeps a full tie.
        Item best = null;
        int bestPlanted = Integer.MAX_VALUE;
        int bestStock = -1;
        for (Map.Entry<Item, Integer> entry : stock.entrySet()) {
            SpiritSeedItem seed = (SpiritSeedItem) entry.getKey();
            int count = planted.getOrDefault(seed.m_40614_(), 0);
            if (count < bestPlanted || (count == bestPlanted && entry.getValue() > bestStock)) {
                best = entry.getKey();
                bestPlanted = count;
                bestStock = entry.getValue();
            }
        }
        return best;
    }

    /**
     * A field can be planted when its surroundings are loaded, it is still a SpiritFieldBlock, and
     * its crop position is air.
     */
    private static boolean plantable(ServerLevel level, BlockPos pos) {
        return SectLabor.loadedHalo(level, pos, 2)
                && level.m_8055_(pos).m_60734_() instanceof SpiritFieldBlock
                && level.m_8055_(pos.m_7494_()).m_60795_();
    }

    /**
     * Result of one scan: the nearest ripe field, the nearest free empty field, how many free
     * empty fields were seen, and the first growing field with its unwrapped index.
     */
    private record Survey(BlockPos mature, BlockPos empty, int empties, BlockPos growing, int growingIndex) {
    }

    /**
     * Scans up to 256 fields, starting at cursor and wrapping around the list. With 64 fields and
     * cursor 6, it visits indexes 6 to 63 and then 0 to 5.
     */
    private static Survey survey(ServerLevel level, WanderingCultivatorEntity npc, List<BlockPos> fields, int cursor) {
        BlockPos mature = null, empty = null, growing = null;
        int empties = 0, growingIndex = 0;
        double dm = Double.MAX_VALUE, de = Double.MAX_VALUE;
        int n = Math.min(fields.size(), 256);
        for (int i = 0; i < n; i++) {
            BlockPos pos = fields.get((cursor + i) % fields.size());
            if (!SectLabor.loadedHalo(level, pos, 2)) {
                continue;
            }
            // The block is no longer a field, so the site registry is told to drop it.
            if (!(level.m_8055_(pos).m_60734_() instanceof SpiritFieldBlock)) {
                SectLaborSites.changed(level, pos, false);
                continue;
            }
            BlockState state = level.m_8055_(pos.m_7494_());
            double d = npc.m_20238_(Vec3.m_82512_(pos));
            if (fieldCrop(state.m_60734_()) instanceof CropBlock plant) {
                if (plant.m_52307_(state)) {
                    // Ripe crops under a REFUSED claim, or with no standing spot, are never
                    // chosen. The nearest remaining one wins.
                    if (d < dm && !refused(level, pos) && SectLabor.standAt(level, pos.m_7494_()) != null) {
                        dm = d;
                        mature = pos;
                    }
                } else if (growing == null && SectLabor.standAt(level, pos.m_7494_()) != null) {
                    growing = pos;
                    growingIndex = cursor + i;
                }
            } else if (state.m_60795_() && !claimedByOther(level, pos, npc.m_20148_())) {
                empties++;
                if (d < de && SectLabor.standAt(level, pos.m_7494_()) != null) {
                    de = d;
                    empty = pos;
                }
            }
        }
        return new Survey(mature, empty, empties, growing, growingIndex);
    }

    /**
     * Finds the nearest ripe, unrefused, reachable crop within radiusSq of the worker, checking
     * only the first 256 fields in list order.
     */
    private static BlockPos nearestMature(ServerLevel level, WanderingCultivatorEntity npc, List<BlockPos> fields, double radiusSq) {
        BlockPos best = null;
        // Starting the best distance at radiusSq makes the radius the cut-off. The distance test
        // runs first so that far fields skip the block lookups.
        double bd = radiusSq;
        int looked = 0;
        for (BlockPos pos : fields) {
            if (++looked > 256) {
                break;
            }
            double d = npc.m_20238_(Vec3.m_82512_(pos));
            if (d > bd || !SectLabor.loadedHalo(level, pos, 2) || !(level.m_8055_(pos).m_60734_() instanceof SpiritFieldBlock)) {
                continue;
            }
            BlockState state = level.m_8055_(pos.m_7494_());
            if (fieldCrop(state.m_60734_()) instanceof CropBlock plant
                    && plant.m_52307_(state) && !refused(level, pos) && SectLabor.standAt(level, pos.m_7494_()) != null) {
                bd = d;
                best = pos;
            }
        }
        return best;
    }

    /**
     * Finds the plantable, unclaimed, reachable field nearest to near, the field just planted, not
     * nearest to the worker. Near itself is excluded.
     */
    private static BlockPos nearestPlantable(ServerLevel level, WanderingCultivatorEntity npc, List<BlockPos> fields, BlockPos near) {
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        int looked = 0;
        for (BlockPos pos : fields) {
            if (++looked > 256) {
                break;
            }
            if (!pos.equals(near) && plantable(level, pos) && !claimedByOther(level, pos, npc.m_20148_())
                    && SectLabor.standAt(level, pos.m_7494_()) != null) {
                double d = pos.m_123331_(near);
                if (d < bd) {
                    bd = d;
                    best = pos;
                }
            }
        }
        return best;
    }

    /**
     * Harvests the crop on field pos and always returns true. A step that cannot finish yet
     * returns early, so the same field can be tried on a later call.
     */
    private static boolean harvest(WanderingCultivatorEntity npc, ServerLevel level, SectSavedData data,
                                   CompoundTag tag, BlockPos pos) {
        BlockPos crop = pos.m_7494_();
        BlockState state = level.m_8055_(crop);
        BlockPos stand = SectLabor.standAt(level, crop);
        // A missing stand, a non-herb block or an unripe crop all end the harvest. Cargo already
        // held is then routed to storage.
        if (stand == null || !(fieldCrop(state.m_60734_()) instanceof CropBlock plant) || !plant.m_52307_(state)) {
            // Nothing ripe to harvest here; carried goods go to storage.
            if (SectLabor.hasCargo(npc)) {
                tag.m_128379_("Gathering", false);
                tag.m_128379_("Deposit", true);
            }
            return true;
        }
        tag.m_128359_("Phase", "walk_harvest");
        // The worker has not reached the standing spot yet, so nothing else happens on this call.
        if (!SectLabor.approach(npc, stand)) {
            return true;
        }
        // Upkeep is paid before the sect's garden rules are asked, so a refused harvest has
        // already paid.
        if (!data.payLaborUpkeep(level, npc.getSectId(), pos)) {
            return true;
        }
        if (!SectGardenCare.harvestEvent(level, data, npc.getSectId(), data.facilities.at(level, npc.getSectId(), pos),
                npc, crop, state)) {
            // Claiming the field for REFUSED keeps survey and nearestMature from picking it for
            // 2400 time units.
            claim(level, pos, REFUSED);
            tag.m_128359_("Phase", "protected");
            return true;
        }
        List<ItemStack> drops = new ArrayList<>(Block.m_49874_(state, level, crop, null, npc, ItemStack.f_41583_));
        // A harvest with more than 16 drops is abandoned before the crop is removed, so no items
        // are lost.
        if (drops.size() > GATHER_MAX_QUEUE) {
            return true;
        }
        // If the crop cannot be cleared to air, its drops are thrown away and the crop stays.
        if (!level.m_7731_(crop, Blocks.f_50016_.m_49966_(), 3)) {
            return true;
        }
        boolean replanted = false;
        // Replants from the first drop that is a seed of the harvested crop and uses one of its
        // items. The loop stops at that seed even if replanting fails, and later seeds are not
        // tried.
        for (ItemStack drop : drops) {
            if (drop.m_41720_() instanceof SpiritSeedItem seed && seed.m_40614_() == state.m_60734_()) {
                BlockState sow = seed.plantingState();
                if (sow.m_60710_(level, crop) && level.m_7731_(crop, sow, 3)) {
                    drop.m_41774_(1);
                    replanted = true;
                }
                break;
            }
        }
        drops.removeIf(ItemStack::m_41619_);
        ListTag queue = tag.m_128437_("Harvest", 10);
        // Each drop goes into the worker's hands if it carries nothing at that point. Otherwise it
        // is saved as a tag in the Harvest queue.
        for (ItemStack drop : drops) {
            if (!SectLabor.hasCargo(npc)) {
                SectLabor.carryProduct(npc, drop);
            } else {
                queue.add(drop.m_41739_(new CompoundTag()));
            }
        }
        tag.m_128365_("Harvest", queue);
        tag.m_128356_("Field", pos.m_121878_());
        // Switch into gather mode so nearby ripe crops are collected before depositing
        if (SectLabor.hasCargo(npc)) {
            tag.m_128379_("Deposit", false);
            tag.m_128379_("Gathering", true);
        } else {
            tag.m_128379_("Gathering", false);
        }
        tag.m_128359_("Phase", replanted ? "harvested_replanted" : "harvested_crop");
        npc.m_21011_(InteractionHand.MAIN_HAND, true);
        return true;
    }

    /**
     * Performs one labor step and always returns true. Mode order: gather when carrying with
     * Gathering set, use the carried item when carrying, otherwise survey. In survey mode the
     * order is harvest, fetch seeds for an empty field, expand the garden, tend, then wait.
     */
    public static boolean tick(WanderingCultivatorEntity npc, ServerLevel level, SectSavedData data) {
        CompoundTag tag = SectLabor.state(npc);
        boolean assigned = data.facilityAssignment(npc.getSectId(), npc.m_20148_()) != null;
        // Workers with a facility assignment may use every allowed field. Unassigned workers are
        // also limited to fields that herbalCommute accepts.
        List<BlockPos> fields = SectLaborSites.fields(level, npc.getSectId()).stream()
                .filter(candidate -> data.facilities.allowsWork(level, npc.getSectId(), npc.m_20148_(), candidate)
                        && (assigned || data.herbalCommute(npc.getSectId(), candidate)))
                .toList();
        if (fields.isEmpty()) {
            tag.m_128359_("Phase", "no_fields");
            if (SectLabor.hasCargo(npc)) {
                tag.m_128379_("Deposit", true);
            }
            return true;
        }

        // Gather mode keeps harvesting ripe crops within 12 blocks until the Harvest queue reaches
        // 16 entries or none are left, then switches to depositing.
        if (SectLabor.hasCargo(npc) && tag.m_128471_("Gathering")) {
            BlockPos next = tag.m_128437_("Harvest", 10).size() < GATHER_MAX_QUEUE
                    ? nearestMature(level, npc, fields, GATHER_RADIUS_SQ) : null;
            if (next != null) {
                return harvest(npc, level, data, tag, next);
            }
            tag.m_128379_("Gathering", false);
            tag.m_128379_("Deposit", true);
            return true;
        }

        // Cargo mode: the saved Field is re-checked each call, because the block, the sect area or
        // permissions may have changed since it was chosen.
        if (SectLabor.hasCargo(npc)) {
            BlockPos target = BlockPos.m_122022_(tag.m_128454_("Field"));
            if (!SectLabor.loadedHalo(level, target, 2) || !data.laborInside(level, npc.getSectId(), target)
                    || !data.facilities.allowsWork(level, npc.getSectId(), npc.m_20148_(), target)
                    || !SectTerritoryProtection.allowsBuild(level, target.m_7494_(), npc)) {
                tag.m_128379_("Deposit", true);
                return true;
            }
            BlockPos stand = SectLabor.standAt(level, target.m_7494_());
            if (stand == null) {
                return true;
            }
            if (!SectLabor.approach(npc, stand)) {
                return true;
            }
            ItemStack held = npc.m_21206_();
            // Expand trips carry a spirit field block and place it at target itself. target is
            // still a valid expansion spot with air at its crop position.
            if (tag.m_128471_("Expand")) {
                if (!(held.m_41720_() instanceof BlockItem blockItem)
                        || !(blockItem.m_40614_() instanceof SpiritFieldBlock)
                        || !expandable(level, data, npc.getSectId(), target)) {
                    tag.m_128379_("Deposit", true);
                    return true;
                }
                if (!SectTerritoryProtection.allowsBuild(level, target, npc)) {
                    tag.m_128379_("Deposit", true);
                    return true;
                }
                if (!data.payLaborUpkeep(level, npc.getSectId(), target)) {
                    tag.m_128379_("Deposit", true);
                    return true;
                }
                if (!level.m_7731_(target, blockItem.m_40614_().m_49966_(), 3)) {
                    return true;
                }
                held.m_41774_(1);
                tag.m_128359_("Phase", "expanded_field");
            } else {
                // If a seed trip's target was taken or filled, the worker retargets the first
                // other plantable, unclaimed field within squared distance 256, which is 16
                // blocks. It claims that field and walks there on a later call.
                if (held.m_41720_() instanceof SpiritSeedItem && !plantable(level, target)) {
                    for (BlockPos other : fields) {
                        if (other.m_123331_(target) <= 256.0D && plantable(level, other)
                                && !claimedByOther(level, other, npc.m_20148_())) {
                            tag.m_128356_("Field", other.m_121878_());
                            claim(level, other, npc.m_20148_());
                            return true;
                        }
                    }
                }
                if (!(level.m_8055_(target).m_60734_() instanceof SpiritFieldBlock)
                        || !level.m_8055_(target.m_7494_()).m_60795_()) {
                    tag.m_128379_("Deposit", true);
                    return true;
                }
                if (!(held.m_41720_() instanceof SpiritSeedItem seed)) {
                    tag.m_128379_("Deposit", true);
                    return true;
                }
                BlockState plant = seed.plantingState();
                if (fieldCrop(plant.m_60734_()) == null || !plant.m_60710_(level, target.m_7494_())) {
                    tag.m_128379_("Deposit", true);
                    return true;
                }
                if (!data.payLaborUpkeep(level, npc.getSectId(), target)) {
                    tag.m_128379_("Deposit", true);
                    return true;
                }
                if (!level.m_7731_(target.m_7494_(), plant, 3)) {
                    return true;
                }
                held.m_41774_(1);
                tag.m_128359_("Phase", "planted_seed");
                // Seeds remain after planting, so the worker moves on to the nearest plantable
                // field from this one. It keeps its cargo instead of depositing.
                if (!held.m_41619_()) {
                    BlockPos next = nearestPlantable(level, npc, fields, target);
                    if (next != null) {
                        npc.m_21011_(InteractionHand.OFF_HAND, true);
                        npc.m_21008_(InteractionHand.OFF_HAND, held);
                        tag.m_128356_("Field", next.m_121878_());
                        claim(level, next, npc.m_20148_());
                        tag.m_128379_("Cargo", true);
                        tag.m_128379_("Deposit", false);
                        return true;
                    }
                }
            }
            // The changed stack is written back to the off hand. Cargo and Deposit are both set
            // from whether anything is left, so leftovers are carried back to storage.
            npc.m_21011_(InteractionHand.OFF_HAND, true);
            npc.m_21008_(InteractionHand.OFF_HAND, held);
            tag.m_128379_("Cargo", !held.m_41619_());
            tag.m_128379_("Deposit", !held.m_41619_());
            return true;
        }

        // floorMod keeps the saved cursor in range even after the field list shrinks. A cursor of
        // 70 with 64 fields starts the scan at 6.
        int cursor = Math.floorMod(tag.m_128451_("FieldCursor"), fields.size());
        Survey view = survey(level, npc, fields, cursor);

        if (view.mature() != null) {
            return harvest(npc, level, data, tag, view.mature());
        }

        // A seed fetch happens only when chooseSeed finds a seed and a stored stack of it is
        // found. Otherwise the call moves on to expansion.
        if (view.empty() != null) {
            List<IItemHandler> storage = data.laborStorage(level, npc.getSectId());
            Item rarest = chooseSeed(level, storage, fields, candidate -> fieldCrop(candidate.m_40614_()) != null);
            for (IItemHandler handler : storage) {
                for (int slot : SectStock.slots(handler)) {
                    ItemStack stack = handler.getStackInSlot(slot);
                    if (rarest != null && stack.m_150930_(rarest) && stack.m_41720_() instanceof SpiritSeedItem seedItem
                            && fieldCrop(seedItem.m_40614_()) != null) {
                        // The fetch size is the count of free empty fields, bounded by 1 and
                        // SEED_BATCH. For example, 5 empties fetch 5 seeds and 40 empties fetch
                        // 16.
                        int amount = Math.max(1, Math.min(SEED_BATCH, view.empties()));
                        tag.m_128356_("Field", view.empty().m_121878_());
                        tag.m_128379_("Expand", false);
                        claim(level, view.empty(), npc.m_20148_());
                        SectLabor.fetch(npc, level, data, stack.m_255036_(1), amount);
                        return true;
                    }
                }
            }
        }

        // The garden grows only while it has fewer than 256 fields, the ExpandAfter cooldown has
        // passed, and storage holds the low spirit field block.
        if (fields.size() < 256
                && level.m_46467_() >= tag.m_128454_("ExpandAfter")
                && hasFieldMaterial(level, data, npc.getSectId())) {
            // Checks at most 8 fields from the cursor, without wrapping, and their horizontal
            // neighbours as new field spots.
            for (BlockPos pos : fields.stream().skip(cursor).limit(8L).toList()) {
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    BlockPos q = pos.m_121945_(dir);
                    if (expandable(level, data, npc.getSectId(), q)
                            && data.facilities.allowsWork(level, npc.getSectId(), npc.m_20148_(), q)) {
                        // A 200-unit cooldown is set before fetching, so a failed trip is not
                        // retried on the very next call.
                        tag.m_128356_("ExpandAfter", level.m_46467_() + 200L);
                        tag.m_128356_("Field", q.m_121878_());
                        tag.m_128379_("Expand", true);
                        SectLabor.fetch(npc, level, data, new ItemStack((ItemLike) ModBlocks.LOW_SPIRIT_FIELD.get()), 1);
                        return true;
                    }
                }
            }
        }

        if (view.growing() != null) {
            tag.m_128359_("Phase", "walk_tend");
            BlockPos stand = SectLabor.standAt(level, view.growing().m_7494_());
            if (stand != null && SectLabor.approach(npc, stand)) {
                tag.m_128359_("Phase",
                        data.gardenCare.tend(npc, level, view.growing()) ? "tending_crop" : "waiting_growth");
                // Moving the cursor past the tended crop makes the next survey start with the
                // fields after it, so tending rotates through the garden.
                tag.m_128405_("FieldCursor", view.growingIndex() + 1);
            }
            return true;
        }
        tag.m_128359_("Phase", "waiting_growth");
        // With nothing to do, the next survey starts 32 fields further on.
        tag.m_128405_("FieldCursor", cursor + 32);
        return true;
    }

    /**
     * True as soon as any labor storage slot holds the low spirit field item.
     */
    private static boolean hasFieldMaterial(ServerLevel level, SectSavedData data, String id) {
        int inspected = 0;
        for (IItemHandler handler : data.laborStorage(level, id)) {
            for (int slot : SectStock.slots(handler)) {
                if (handler.getStackInSlot(slot).m_150930_(ModBlocks.LOW_SPIRIT_FIELD.get().m_5456_())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A spot can become a new field when it is loaded, inside the sect's labor area and has air at
     * its crop position. Its block must be one of two vanilla blocks, not a journey player-placed
     * block, and next to an existing field.
     */
    private static boolean expandable(ServerLevel level, SectSavedData data, String sect, BlockPos pos) {
        if (!SectLabor.loadedHalo(level, pos, 2) || !data.laborInside(level, sect, pos)
                || !level.m_8055_(pos.m_7494_()).m_60795_()) {
            return false;
        }
        BlockState state = level.m_8055_(pos);
        if (!state.m_60713_(Blocks.f_50440_) && !state.m_60713_(Blocks.f_50493_)) {
            return false;
        }
        if (data.isJourneyPlayerPlacedBlock(level, pos)) {
            return false;
        }
        // Requiring a horizontal spirit field neighbour makes new fields grow out from existing
        // ones, so the garden stays connected.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (level.m_8055_(pos.m_121945_(dir)).m_60734_() instanceof SpiritFieldBlock) {
                return true;
            }
        }
        return false;
    }
}
