/*
 * Moves loot from dead settlement NPCs' corpses into their site's warehouse containers, keeping
 * every step in a persistent recovery row under the site's Recoveries list. collect records the
 * items and releases the corpse's loot only after the data file is written. cargo then leases a
 * released row to one collector for 200 ticks, and deliver plans the deposit as Before/After
 * snapshots per container, saves that plan, and applies it. Containers are stamped with an id and
 * a list of received corpses, so a plan is applied at most once per container even if it is
 * retried after an interruption. tick periodically releases rows from committed corpses and
 * reapplies plans of delivered rows.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.EarthOriginRevivalHandler;
import com.teldavo.cultivation.util.AtomicSavedDataFile;
import com.teldavo.cultivation.util.ChunkResidency;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/** Per-site persistent corpse recovery and container delivery. */
public final class QingqiuWarehouse {
    /**
     * Corpse persistent-data key holding the site id as a long (NBT type 4).
     */
    public static final String CORPSE_SITE = "QingqiuOwnerSite";
    /**
     * Container block-entity key listing, as strings, the corpse ids whose deposit that container
     * has already received.
     */
    private static final String RECEIVED = "QingqiuWarehouseDeliveries";
    /**
     * UUID stamped on a container block entity, so a stored plan can tell it still addresses the
     * same container.
     */
    private static final String CONTAINER_ID = "QingqiuWarehouseContainerId";

    private QingqiuWarehouse() {}

    /**
     * Refreshes corpse-to-site association and releases the corpse's loot when its recovery is already released.
     */
    public static void identify(CorpseEntity corpse) {
        if (!(corpse.m_9236_() instanceof ServerLevel level) || !corpse.isNpcCorpse()) return;
        QingqiuSettlementData data = QingqiuSettlementData.get(level);
        // Corpses without a site are linked through the owner's membership record, if that record
        // carries a Site.
        if (!corpse.getPersistentData().m_128425_(CORPSE_SITE, 4)) {
            CompoundTag member = data.siteForMember(corpse.getOwnerUuid());
            if (member.m_128425_("Site", 4)) {
                corpse.getPersistentData().m_128356_(CORPSE_SITE, member.m_128454_("Site"));
            }
        }
        if (!corpse.getPersistentData().m_128425_(CORPSE_SITE, 4)) return;
        CompoundTag site = data.site(corpse.getPersistentData().m_128454_(CORPSE_SITE));
        if (site == null) return;
        CompoundTag row = find(site.m_128437_("Recoveries", 10), corpse.m_20148_());
        // Once a row is released, any loot still on the corpse is handed over with a callback that
        // accepts unconditionally.
        if (row != null && row.m_128471_("Released") && corpse.hasLoot()) {
            corpse.transferLootToSettlement(ignored -> true);
        }
    }

    /** Checks that a looted NPC corpse belongs to the same settlement site as the collector. */
    public static boolean belongs(CorpseEntity corpse, WanderingCultivatorEntity npc) {
        identify(corpse);
        CompoundTag member = npc.getPersistentData().m_128469_("QingqiuSettlement");
        // Corpses holding earth-origin remains are never collected here.
        return corpse.isNpcCorpse() && corpse.hasLoot() && !corpse.m_213877_()
                && !EarthOriginRevivalHandler.hasEarthRemains(corpse)
                && member.m_128425_("Site", 4)
                && corpse.getPersistentData().m_128425_(CORPSE_SITE, 4)
                && member.m_128454_("Site") == corpse.getPersistentData().m_128454_(CORPSE_SITE);
    }

    /** Returns and leases the first released, undelivered cargo available to this collector. */
    public static CompoundTag cargo(WanderingCultivatorEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return new CompoundTag();
        CompoundTag site = QingqiuSettlementData.get(level).site(npc.getPersistentData().m_128469_("QingqiuSettlement").m_128454_("Site"));
        if (site == null) return new CompoundTag();
        // A row is free when its lease is this NPC's or has lapsed, and a missing CarrierUntil
        // reads 0. Example: with a lease until 1150, another NPC asking at tick 1000 skips the
        // row, and at tick 1150 it takes it.
        long now = level.m_46467_();
        for (Tag raw : site.m_128437_("Recoveries", 10)) {
            CompoundTag row = (CompoundTag) raw;
            if (row.m_128471_("Delivered") || !row.m_128471_("Released")) continue;
            boolean own = row.m_128403_("Carrier") && row.m_128342_("Carrier").equals(npc.m_20148_());
            if (!own && now < row.m_128454_("CarrierUntil")) continue;
            row.m_128362_("Carrier", npc.m_20148_());
            // The lease lasts 200 ticks and is renewed each time its holder asks again.
            row.m_128356_("CarrierUntil", now + 200L);
            QingqiuSettlementData.get(level).m_77762_();
            // A copy is returned, so the caller cannot edit the stored row.
            return row.m_6426_();
        }
        return new CompoundTag();
    }

    public static boolean collect(WanderingCultivatorEntity npc, CorpseEntity corpse) {
        // A squared distance above 16 means the corpse is farther than 4 blocks away.
        if (!(npc.m_9236_() instanceof ServerLevel level) || npc.m_20280_(corpse) > 16.0 || !belongs(corpse, npc)) return false;
        QingqiuSettlementData data = QingqiuSettlementData.get(level);
        CompoundTag site = data.site(corpse.getPersistentData().m_128454_(CORPSE_SITE));
        if (site == null || !site.m_128441_("WarehousePlate")) return false;
        ListTag rows = site.m_128437_("Recoveries", 10);
        CompoundTag found = find(rows, corpse.m_20148_());
        // A new corpse is refused while 512 or more undelivered rows exist; corpses that already
        // have a row are let through.
        if (found == null && rows.stream().filter(t -> !((CompoundTag) t).m_128471_("Delivered")).count() >= 512L) return false;
        CompoundTag row = found == null ? new CompoundTag() : found;
        // The callback decides whether the loot is released. It returns the result of writing the
        // data file, so the items stay on the corpse when saving fails.
        boolean released = corpse.transferLootToSettlement(stacks -> {
            if (!row.m_128403_("Corpse")) {
                row.m_128362_("Corpse", corpse.m_20148_());
                row.m_128362_("Owner", corpse.getOwnerUuid());
                if (corpse.hasNpcDeathReceipt()) row.m_128362_("Receipt", corpse.getNpcDeathReceiptId());
                row.m_128362_("Carrier", npc.m_20148_());
                row.m_128356_("CarrierUntil", level.m_46467_() + 200L);
                row.m_128365_("Items", saveStacks(stacks));
                rows.add(row);
                // Putting the list back attaches it when Recoveries did not yet exist on the site.
                site.m_128365_("Recoveries", rows);
                data.m_77762_();
            } else if (!sameStacks(loadStacks(row.m_128437_("Items", 10)), stacks)) {
                // A released or already planned record keeps its recorded items.
                if (row.m_128471_("Released") || row.m_128441_("DepositPlan")) return false;
                row.m_128365_("Items", saveStacks(stacks));
                data.m_77762_();
            }
            return flush(level, data);
        });
        // Released is set after the transfer and the file is written again; tick can also set it
        // from the corpse's commit marker.
        if (released) {
            row.m_128379_("Released", true);
            data.m_77762_();
            flush(level, data);
        }
        return released;
    }

    public static BlockPos deliveryPost(WanderingCultivatorEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return null;
        CompoundTag site = QingqiuSettlementData.get(level).site(npc.getPersistentData().m_128469_("QingqiuSettlement").m_128454_("Site"));
        // The post is the block above the stored door position, or null when the site or its door
        // is unknown.
        return site == null || !site.m_128441_("WarehouseDoor") ? null : BlockPos.m_122022_(site.m_128454_("WarehouseDoor")).m_121945_(Direction.UP);
    }

    public static boolean deliver(WanderingCultivatorEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        BlockPos post = deliveryPost(npc);
        // Delivery requires being within 5 blocks of the post (squared distance 25).
        if (post == null || npc.m_20238_(Vec3.m_82539_(post)) > 25.0) return false;
        QingqiuSettlementData data = QingqiuSettlementData.get(level);
        CompoundTag site = data.site(npc.getPersistentData().m_128469_("QingqiuSettlement").m_128454_("Site"));
        if (site == null) return false;
        for (Tag raw : site.m_128437_("Recoveries", 10)) {
            CompoundTag row = (CompoundTag) raw;
            if (!row.m_128471_("Released") || row.m_128471_("Delivered")) continue;
            if (!row.m_128403_("Carrier") || !npc.m_20148_().equals(row.m_128342_("Carrier"))) continue;
            // A stored plan is dropped only when its containers were changed by hand and none has
            // received this corpse yet; see canReplan.
            if (row.m_128441_("DepositPlan") && canReplan(level, row)) {
                row.m_128473_("DepositPlan");
                data.m_77762_();
            }
            if (!row.m_128441_("DepositPlan")) {
                ListTag plan = planDeposit(level, site, loadStacks(row.m_128437_("Items", 10)));
                if (plan == null) return false;
                row.m_128365_("DepositPlan", plan);
                data.m_77762_();
                // The plan is written to disk before any container changes, so an interrupted
                // apply resumes from the same plan. If that write fails, the plan is dropped.
                if (!flush(level, data)) {
                    row.m_128473_("DepositPlan");
                    data.m_77762_();
                    return false;
                }
            }
            // When applying fails, the loop goes on to this NPC's next leased row.
            if (applyDeposit(level, row)) {
                row.m_128379_("Delivered", true);
                data.m_77762_();
                return true;
            }
        }
        return false;
    }

    /**
     * Simulates the deposit on copies of each listed container and returns Before/After snapshots
     * per changed container. It returns null if a container's chunk is not resident or if some
     * items do not fit.
     */
    private static ListTag planDeposit(ServerLevel level, CompoundTag site, List<ItemStack> incoming) {
        ListTag plan = new ListTag();
        List<ItemStack> pending = copy(incoming);
        for (Tag raw : site.m_128437_("WarehouseContainers", 4)) {
            BlockPos pos = BlockPos.m_122022_(((LongTag) raw).m_7046_());
            // A single unloaded container aborts the whole plan, since its contents are unknown.
            if (!ChunkResidency.isResident(level, pos)) return null;
            if (!(level.m_7702_(pos) instanceof Container container)) continue;
            BlockEntity entity = level.m_7702_(pos);
            if (!entity.getPersistentData().m_128403_(CONTAINER_ID)) {
                entity.getPersistentData().m_128362_(CONTAINER_ID, UUID.randomUUID());
                entity.m_6596_();
            }
            List<ItemStack> before = snapshot(container), after = copy(before);
            // Fill existing compatible stacks before opening an empty slot.
            for (ItemStack stack : pending) {
                // Pass 0 only tops up non-empty matching slots, and pass 1 then uses empty slots.
                for (int pass = 0; pass < 2 && !stack.m_41619_(); ++pass) {
                    for (int slot = 0; slot < after.size() && !stack.m_41619_(); ++slot) {
                        ItemStack current = after.get(slot);
                        if (!container.m_7013_(slot, stack) || (pass == 0 ? current.m_41619_() : !current.m_41619_())) continue;
                        if (!current.m_41619_() && !ItemStack.m_150942_(current, stack)) continue;
                        // Example: with a container limit of 64, an item maximum of 16, 10 already
                        // in the slot and 20 incoming, moved = min(20, 16-10) = 6.
                        int moved = Math.min(stack.m_41613_(), Math.min(container.m_6893_(), stack.m_41741_()) - current.m_41613_());
                        if (moved <= 0) continue;
                        // An empty slot gets a copy of the stack with the moved count. The pending
                        // stack shrinks, so leftovers carry on to the next container.
                        if (current.m_41619_()) after.set(slot, stack.m_255036_(moved));
                        else current.m_41769_(moved);
                        stack.m_41774_(moved);
                    }
                }
            }
            // Containers the simulation left untouched are not part of the plan.
            if (sameStacks(before, after)) continue;
            CompoundTag row = new CompoundTag();
            row.m_128356_("Pos", pos.m_121878_());
            row.m_128362_("Container", entity.getPersistentData().m_128342_(CONTAINER_ID));
            row.m_128365_("Before", saveStacks(before));
            row.m_128365_("After", saveStacks(after));
            plan.add(row);
        }
        return pending.stream().anyMatch(s -> !s.m_41619_()) ? null : plan;
    }

    /**
     * Every entry is checked before any is written, so containers change only when each one either
     * still matches its Before snapshot or already holds this corpse's deposit.
     */
    private static boolean applyDeposit(ServerLevel level, CompoundTag row) {
        if (!row.m_128403_("Corpse") || !row.m_128441_("DepositPlan")) return false;
        String corpse = row.m_128342_("Corpse").toString();
        for (Tag raw : row.m_128437_("DepositPlan", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            BlockPos pos = BlockPos.m_122022_(entry.m_128454_("Pos"));
            if (!ChunkResidency.isResident(level, pos)) return false;
            BlockEntity entity = level.m_7702_(pos);
            if (!(entity instanceof Container container)) return false;
            if (!sameContainer(entity, entry)) return false;
            // Containers that already received this corpse are skipped, so a repeated apply after
            // a partial one finishes only the rest.
            if (entity.getPersistentData().m_128437_(RECEIVED, 8).contains(StringTag.m_129297_(corpse))) continue;
            if (!sameStacks(snapshot(container), loadStacks(entry.m_128437_("Before", 10)))) return false;
        }
        for (Tag raw : row.m_128437_("DepositPlan", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            BlockEntity entity = level.m_7702_(BlockPos.m_122022_(entry.m_128454_("Pos")));
            Container container = (Container) entity;
            ListTag received = entity.getPersistentData().m_128437_(RECEIVED, 8);
            if (received.contains(StringTag.m_129297_(corpse))) continue;
            List<ItemStack> after = loadStacks(entry.m_128437_("After", 10));
            // Each slot is overwritten with the planned After contents rather than having the
            // items added.
            for (int slot = 0; slot < after.size(); ++slot) container.m_6836_(slot, after.get(slot).m_41777_());
            received.add(StringTag.m_129297_(corpse));
            entity.getPersistentData().m_128365_(RECEIVED, received);
            entity.m_6596_();
            container.m_6596_();
        }
        return true;
    }

    private static boolean sameContainer(BlockEntity entity, CompoundTag entry) {
        return entry.m_128403_("Container") && entity.getPersistentData().m_128403_(CONTAINER_ID)
                && entry.m_128342_("Container").equals(entity.getPersistentData().m_128342_(CONTAINER_ID));
    }

    /**
     * Returns true only if every planned container is resident, keeps its id, and has not received
     * this corpse, and at least one no longer matches its Before snapshot.
     */
    private static boolean canReplan(ServerLevel level, CompoundTag row) {
        boolean manual = false;
        StringTag corpse = StringTag.m_129297_(row.m_128342_("Corpse").toString());
        for (Tag raw : row.m_128437_("DepositPlan", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            BlockPos pos = BlockPos.m_122022_(entry.m_128454_("Pos"));
            if (!ChunkResidency.isResident(level, pos)) return false;
            BlockEntity entity = level.m_7702_(pos);
            if (!(entity instanceof Container container) || !sameContainer(entity, entry)
                    || entity.getPersistentData().m_128437_(RECEIVED, 8).contains(corpse)) return false;
            manual |= !sameStacks(snapshot(container), loadStacks(entry.m_128437_("Before", 10)));
        }
        return manual;
    }

    /** Polls a budgeted batch of recovery records, checking only corpse entities that are loaded. */
    static void tick(ServerLevel level, QingqiuSettlementData data) {
        for (CompoundTag site : data.warehouseSites()) {
            int budget = 8;
            ListTag rows = site.m_128437_("Recoveries", 10);
            // The cursor rotates, so each call resumes where the last one stopped, and floorMod
            // keeps it in range. Example: with 20 rows and cursor 18, rows 18, 19 and 0 to 5 are
            // inspected and 26 is stored; on the next call floorMod gives 6.
            int cursor = rows.isEmpty() ? 0 : Math.floorMod(site.m_128451_("RecoveryCursor"), rows.size());
            int inspected = 0;
            while (inspected < rows.size() && budget > 0) {
                CompoundTag row = (CompoundTag) rows.get((cursor + inspected) % rows.size());
                inspected++;
                budget--;
                // A row is released when its loaded corpse has no loot left and carries a commit
                // marker equal to the row's corpse id.
                if (!row.m_128471_("Released") && row.m_128403_("Corpse")) {
                    Entity entity = level.m_8791_(row.m_128342_("Corpse"));
                    if (entity instanceof CorpseEntity corpse && !corpse.hasLoot()
                            && corpse.getPersistentData().m_128403_("QingqiuRecoveryCommitted")
                            && corpse.getPersistentData().m_128342_("QingqiuRecoveryCommitted").equals(row.m_128342_("Corpse"))) {
                        row.m_128379_("Released", true);
                        data.m_77762_();
                    }
                }
                // Delivered rows with a plan are reapplied, and containers that already received
                // the corpse are skipped.
                if (row.m_128471_("Delivered") && row.m_128441_("DepositPlan")) applyDeposit(level, row);
            }
            if (inspected > 0) site.m_128405_("RecoveryCursor", cursor + inspected);
        }
    }

    /** Writes the settlement data file atomically; returns false if writing fails. */
    public static boolean flush(ServerLevel level, QingqiuSettlementData data) {
        try {
            // The file lives in the data subfolder of this dimension's folder under the world
            // root.
            File file = DimensionType.m_196975_(level.m_46472_(), level.m_7654_().m_129843_(LevelResource.f_78182_))
                    .resolve("data").resolve("teldavo_cultivation_qingqiu_settlements.dat").toFile();
            AtomicSavedDataFile.write(data, file);
            return true;
        } catch (IOException | RuntimeException error) {
            LogUtils.getLogger().error("Cannot commit Qingqiu warehouse; source items retained", error);
            return false;
        }
    }

    /**
     * Linear search by corpse id; returns null when no row matches.
     */
    private static CompoundTag find(ListTag rows, UUID corpse) {
        for (Tag raw : rows) {
            CompoundTag tag = (CompoundTag) raw;
            if (tag.m_128403_("Corpse") && tag.m_128342_("Corpse").equals(corpse)) return tag;
        }
        return null;
    }

    private static List<ItemStack> snapshot(Container container) {
        List<ItemStack> out = new ArrayList<>();
        // Copies are stored, so later container changes do not alter the snapshot.
        for (int i = 0; i < container.m_6643_(); ++i) out.add(container.m_8020_(i).m_41777_());
        return out;
    }

    private static List<ItemStack> copy(List<ItemStack> source) {
        return new ArrayList<>(source.stream().map(ItemStack::m_41777_).toList());
    }

    /**
     * Compares slot by slot in order, so the same items in different slots count as different.
     */
    private static boolean sameStacks(List<ItemStack> left, List<ItemStack> right) {
        if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); ++i) if (!ItemStack.m_41728_(left.get(i), right.get(i))) return false;
        return true;
    }

    /**
     * Writes one entry per stack, in order, so slot positions survive a round trip through
     * loadStacks.
     */
    private static ListTag saveStacks(List<ItemStack> stacks) {
        ListTag out = new ListTag();
        for (ItemStack stack : stacks) out.add(stack.m_41739_(new CompoundTag()));
        return out;
    }

    private static List<ItemStack> loadStacks(ListTag tags) {
        List<ItemStack> out = new ArrayList<>();
        for (Tag tag : tags) out.add(ItemStack.m_41712_((CompoundTag) tag));
        return out;
    }
}
