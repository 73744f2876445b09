/*
 * Keeps a saved ledger of NPC corpse loot handed down to a floating sect's living members, and
 * drives the NPC and player side of that hand-off. seek steers a sect cultivator to an eligible
 * corpse and calls collect when close. collect records a transfer row holding each member's share,
 * and lets the corpse give up its loot only after that row is durable on disk. observe resumes or
 * unlocks corpses that already have a row, and deliver moves each released share into a member's
 * inventory once. Shared state is the transfers map, the durable copies confirmed by saves, and
 * per-recipient markers under RECEIVED.
 */
package com.teldavo.cultivation.worldgen.floating;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.EarthOriginRevivalHandler;
import com.teldavo.cultivation.util.AsyncSavedData;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FloatingSectInheritance extends AsyncSavedData {
    private static final String NAME = "teldavo_cultivation_floating_inheritance";
    /**
     * Flag set on a corpse's persistent data once a transfer row exists for it; observe removes it
     * when the row is released and the corpse has no loot left.
     */
    public static final String LOCK = "FloatingRecoveryLock";
    /**
     * Compound in a recipient's persistent data whose boolean entries, keyed by corpse UUID
     * string, mark transfers already delivered to that recipient.
     */
    private static final String RECEIVED = "FloatingInheritanceReceived";
    /**
     * Live transfer rows keyed by corpse UUID in insertion order; rows are edited in place, for
     * example when Released is set.
     */
    private final Map<UUID, CompoundTag> transfers = new LinkedHashMap<>();
    /**
     * Copies of rows as last committed by a save, or as loaded; persisted compares a live row
     * against its copy here to learn whether that exact version is on disk.
     */
    private final Map<UUID, CompoundTag> durable = new LinkedHashMap<>();

    public static FloatingSectInheritance get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(FloatingSectInheritance::load, FloatingSectInheritance::new, NAME);
    }

    /**
     * Rows without a Corpse UUID are dropped, and each loaded row goes into both maps, so rows
     * read from disk count as durable at once.
     */
    private static FloatingSectInheritance load(CompoundTag tag) {
        FloatingSectInheritance data = new FloatingSectInheritance();
        for (Tag element : tag.m_128437_("Transfers", 10)) {
            CompoundTag row = (CompoundTag) element;
            if (row.m_128403_("Corpse")) {
                data.transfers.put(row.m_128342_("Corpse"), row.m_6426_());
                data.durable.put(row.m_128342_("Corpse"), row.m_6426_());
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Writes a copy of every row under Transfers, in the map's insertion order.
        ListTag rows = new ListTag();
        transfers.values().forEach(row -> rows.add(row.m_6426_()));
        tag.m_128365_("Transfers", rows);
        return tag;
    }

    @Override
    protected Snapshot captureSaveSnapshot() {
        // The save tag and the row copies are captured together; the Snapshot's second action puts
        // exactly those copies into durable, so a row edited after capture stays non-durable until
        // a later snapshot includes it.
        CompoundTag frozen = m_7176_(new CompoundTag());
        Map<UUID, CompoundTag> committed = new LinkedHashMap<>();
        transfers.forEach((id, row) -> committed.put(id, row.m_6426_()));
        return new Snapshot(() -> frozen, () -> durable.putAll(committed));
    }

    private boolean persisted(ServerLevel level, CompoundTag row) {
        // Folds in any finished async save first, so durable is as current as possible before
        // comparing.
        pollCompletedSave();
        // Equality is on the whole tag: a row whose Released flag was set after the last snapshot
        // differs from its durable copy and fails here.
        if (row.equals(durable.get(row.m_128342_("Corpse")))) return true;
        // Otherwise passes the ledger's .dat file under the overworld's data folder to m_77757_
        // and reports false; callers bail out and try again on a later call.
        File file = DimensionType.m_196975_(Level.f_46428_, level.m_7654_().m_129843_(LevelResource.f_78182_))
                .resolve("data").resolve(NAME + ".dat").toFile();
        m_77757_(file);
        return false;
    }

    /**
     * Resumes a transfer that already has a ledger row. The corpse stays locked, and its loot
     * moves only when the row is durable and any lifecycle relics are retired; then Released is
     * set and another write is started.
     */
    public static void observe(CorpseEntity corpse) {
        if (!(corpse.m_9236_() instanceof ServerLevel level) || !corpse.isNpcCorpse()) return;
        FloatingSectInheritance ledger = get(level);
        CompoundTag transfer = ledger.transfers.get(corpse.m_20148_());
        if (transfer == null) return;
        if (transfer.m_128471_("Released") && !corpse.hasLoot()) {
            corpse.getPersistentData().m_128473_(LOCK);
            return;
        }
        corpse.getPersistentData().m_128379_(LOCK, true);
        if (!ledger.persisted(level, transfer)) return;
        // A row without LifecycleOwner needs no relic retirement; otherwise the sect must retire
        // that owner's relics before any loot moves.
        boolean sourceReady = !transfer.m_128403_("LifecycleOwner")
                || SectSavedData.get(level).retireFloatingLifecycleRelics(level, transfer.m_128461_("Sect"),
                transfer.m_128342_("LifecycleOwner"));
        // The row is checked again just before the loot moves; the callback accepts
        // unconditionally because the shares were fixed when the row was first written.
        if (ledger.persisted(level, transfer) && sourceReady && corpse.transferLootToFloatingSect(stacks -> true)) {
            // Released is set only once, so a repeat pass after it is set doesn't mark the ledger
            // dirty again.
            if (!transfer.m_128471_("Released")) {
                transfer.m_128379_("Released", true);
                ledger.m_77762_();
            }
            // Starts a write for the row now carrying Released; deliver skips the row until that
            // write is confirmed.
            ledger.persisted(level, transfer);
        }
    }

    /**
     * Per-tick corpse recovery for a sect cultivator; returns true while it is busy with a target,
     * whose UUID is kept in the NPC's persistent data between ticks.
     */
    public static boolean seek(WanderingCultivatorEntity npc, SectSavedData.SectRecord record) {
        if (!SkySectPlan.sharedInheritance(record.floatingIsland)) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level) || npc.isTradingFreeze()) return false;
        // FloatingCorpseRetry holds a game time before which the NPC won't seek; when absent it
        // reads as 0, so there is no wait.
        if (level.m_46467_() < npc.getPersistentData().m_128454_("FloatingCorpseRetry")) return false;
        UUID target = npc.getPersistentData().m_128403_("FloatingCorpseTarget")
                ? npc.getPersistentData().m_128342_("FloatingCorpseTarget") : null;
        // The stored target is used only if that UUID currently resolves to a corpse in this
        // level.
        CorpseEntity corpse = target != null && level.m_8791_(target) instanceof CorpseEntity c ? c : null;
        // A fresh search runs once every 40 ticks per NPC, phased by entity id: an NPC with id 85
        // searches when its tick count mod 40 is 5, spreading searches across NPCs.
        if (corpse == null && npc.f_19797_ % 40 == Math.floorMod(npc.m_19879_(), 40)) {
            // Candidates lie in the NPC's box grown by 128 horizontally and 256 vertically, pass
            // belongs, are within 32 blocks or recoverable by flight, and are not claimed by
            // another live sect member whose claim tick is under 40 ticks old; the nearest one
            // wins.
            corpse = level.m_6443_(CorpseEntity.class,
                            npc.m_20191_().m_82377_(128.0, 256.0, 128.0),
                            candidate -> belongs(level, record, candidate)
                                    && (npc.m_20280_(candidate) <= 32.0 * 32.0
                                    || FloatingSectFlight.canRecoverCorpse(npc, candidate))
                                    && level.m_6443_(WanderingCultivatorEntity.class,
                                            new AABB(record.center).m_82377_(160.0, 256.0, 160.0),
                                            other -> other != npc && other.m_6084_() && !other.isNpcSoulState()
                                                    && record.id.equals(other.getSectId())
                                                    && other.getPersistentData().m_128403_("FloatingCorpseTarget")
                                                    && level.m_46467_() - other.getPersistentData().m_128454_("FloatingCorpseClaimTick") < 40L
                                                    && candidate.m_20148_().equals(other.getPersistentData().m_128342_("FloatingCorpseTarget")))
                                    .isEmpty())
                    .stream().min(Comparator.comparingDouble(npc::m_20280_)).orElse(null);
            if (corpse != null) npc.getPersistentData().m_128362_("FloatingCorpseTarget", corpse.m_20148_());
        }
        // A target that no longer passes belongs is dropped along with the flight flag.
        if (corpse == null || !belongs(level, record, corpse)) {
            npc.getPersistentData().m_128473_("FloatingCorpseTarget");
            npc.getPersistentData().m_128473_("FloatingCorpseFlight");
            return false;
        }
        // Refreshed on every busy tick, so the 40-tick claim window in other NPCs' searches keeps
        // excluding this corpse.
        npc.getPersistentData().m_128356_("FloatingCorpseClaimTick", level.m_46467_());
        // 9.0 is 3 blocks squared; at that range the NPC stops navigating, holds still in flight
        // when m_20068_ is set, and tries collect every 10 ticks.
        if (npc.m_20280_(corpse) <= 9.0) {
            npc.m_21573_().m_26573_();
            if (npc.m_20068_()) {
                npc.maintainFloatingSectFlight();
                npc.m_20256_(Vec3.f_82478_);
            }
            if (npc.f_19797_ % 10 == 0) collect(npc, record, corpse);
        } else if (npc.getPersistentData().m_128441_("FloatingCorpseFlight")
                || Math.abs(npc.m_20186_() - corpse.m_20186_()) > 12.0) {
            // Flight is used once the flight flag is present or the height gap exceeds 12 blocks;
            // if approachCorpse fails, both the target and the flight flag are cleared.
            if (!FloatingSectFlight.approachCorpse(npc, record, corpse)) {
                npc.getPersistentData().m_128473_("FloatingCorpseTarget");
                npc.getPersistentData().m_128473_("FloatingCorpseFlight");
                return false;
            }
        } else if (npc.f_19797_ % 20 == 0) {
            // Ground pathing is retried every 20 ticks; with no path, or m_20068_-style reach
            // failing via m_77403_, flight is tried instead, and failure there clears only the
            // target.
            Path path = npc.m_21573_().m_6570_(corpse, 1);
            if (path == null || !path.m_77403_()) {
                if (!FloatingSectFlight.approachCorpse(npc, record, corpse)) {
                    npc.getPersistentData().m_128473_("FloatingCorpseTarget");
                    return false;
                }
            } else npc.m_21573_().m_26536_(path, 0.8);
        }
        return true;
    }

    /**
     * A corpse qualifies only if it is an NPC corpse, passes m_6084_, still has loot or the island
     * holds lifecycle relics under its owner's UUID, has no earth remains, and its owner is a
     * floating member corpse of this sect.
     */
    private static boolean belongs(ServerLevel level, SectSavedData.SectRecord record, CorpseEntity corpse) {
        return corpse.isNpcCorpse() && corpse.m_6084_() && (corpse.hasLoot()
                || record.floatingIsland.m_128469_("LifecycleRelics").m_128441_(corpse.getOwnerUuid().toString()))
                && !EarthOriginRevivalHandler.hasEarthRemains(corpse)
                && SectSavedData.get(level).isFloatingMemberCorpse(record.id, corpse.getOwnerUuid());
    }

    /**
     * Acts only within 3 blocks and only while belongs holds.
     */
    public static boolean collect(WanderingCultivatorEntity npc, SectSavedData.SectRecord record, CorpseEntity corpse) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || npc.m_20280_(corpse) > 9.0
                || !belongs(level, record, corpse)) return false;
        FloatingSectInheritance ledger = get(level);
        // The callback decides whether the corpse gives up its loot; a false return leaves the
        // loot on the corpse for a later attempt.
        boolean committed = corpse.transferLootToFloatingSect(stacks -> {
            CompoundTag pendingTransfer = ledger.transfers.get(corpse.m_20148_());
            // Shares are computed only on the first attempt; later attempts reuse the stored row,
            // so the split never changes between retries.
            if (pendingTransfer == null) {
                // The dead member is excluded; with no other living member, nothing is recorded
                // and the loot stays.
                List<UUID> recipients = SectSavedData.get(level).livingFloatingMembers(record.id).stream()
                        .filter(id -> !id.equals(corpse.getOwnerUuid())).toList();
                if (recipients.isEmpty()) return false;
                pendingTransfer = new CompoundTag();
                pendingTransfer.m_128362_("Corpse", corpse.m_20148_());
                pendingTransfer.m_128359_("Sect", record.id);
                List<ItemStack> combined = new ArrayList<>(stacks);
                // Relics stored for the owner join the corpse's stacks and are split too;
                // LifecycleOwner records that they must be retired before the loot moves.
                ListTag lifecycle = record.floatingIsland.m_128469_("LifecycleRelics")
                        .m_128437_(corpse.getOwnerUuid().toString(), 10);
                if (!lifecycle.isEmpty()) {
                    pendingTransfer.m_128362_("LifecycleOwner", corpse.getOwnerUuid());
                    lifecycle.forEach(relic -> combined.add(ItemStack.m_41712_((CompoundTag) relic)));
                }
                // The start cursor comes from the corpse UUID hash, so the first item's recipient
                // differs per corpse but stays stable for the same corpse; floorMod keeps it
                // non-negative for negative hashes.
                pendingTransfer.m_128365_("Grants", divide(combined, recipients,
                        Math.floorMod(corpse.m_20148_().hashCode(), recipients.size())));
                ledger.transfers.put(corpse.m_20148_(), pendingTransfer);
                ledger.m_77762_();
            }
            // The lock is set as soon as a row exists, even when this attempt bails out below.
            corpse.getPersistentData().m_128379_(LOCK, true);
            // Loot leaves the corpse only after the row is durable, so the shares are on disk
            // before the items move; a newly created row always fails here on its first pass and
            // starts the write.
            if (!ledger.persisted(level, pendingTransfer)) return false;
            return !pendingTransfer.m_128403_("LifecycleOwner")
                    || SectSavedData.get(level).retireFloatingLifecycleRelics(level, record.id,
                    pendingTransfer.m_128342_("LifecycleOwner"));
        });
        // Released is set only after the loot has moved, so deliver never hands out shares of loot
        // still on the corpse.
        if (committed) {
            CompoundTag transfer = ledger.transfers.get(corpse.m_20148_());
            if (transfer != null) {
                transfer.m_128379_("Released", true);
                ledger.m_77762_();
                ledger.persisted(level, transfer);
            }
        }
        return committed;
    }

    /**
     * Deals items one at a time round-robin from cursor. Example: 5 arrows, recipients A and B,
     * cursor 1 gives B, A, B, A, B, so B gets 3 and A gets 2. Every recipient gets a grant entry,
     * with empty Items if nothing fell to it.
     */
    private static ListTag divide(List<ItemStack> stacks, List<UUID> recipients, int cursor) {
        Map<UUID, List<ItemStack>> portions = new LinkedHashMap<>();
        recipients.forEach(id -> portions.put(id, new ArrayList<>()));
        for (ItemStack stack : stacks) for (int i = 0; i < stack.m_41613_(); i++) {
            UUID recipient = recipients.get(cursor++ % recipients.size());
            List<ItemStack> portion = portions.get(recipient);
            // An item merges only into a stack matching by ItemStack.m_150942_ that is below its
            // max size; otherwise a new one-item copy starts, so no share exceeds a stack limit.
            ItemStack existing = portion.stream()
                    .filter(placed -> ItemStack.m_150942_(placed, stack)
                            && placed.m_41613_() < placed.m_41741_()).findFirst().orElse(null);
            if (existing == null) portion.add(stack.m_255036_(1));
            else existing.m_41769_(1);
        }
        ListTag grants = new ListTag();
        portions.forEach((id, grantStacks) -> {
            CompoundTag grant = new CompoundTag();
            grant.m_128362_("Member", id);
            ListTag items = new ListTag();
            grantStacks.forEach(stack -> items.add(stack.m_41739_(new CompoundTag())));
            grant.m_128365_("Items", items);
            grants.add(grant);
        });
        return grants;
    }

    public static void deliver(WanderingCultivatorEntity npc, SectSavedData.SectRecord record) {
        // Runs every 20 ticks per NPC, phased by entity id, and syncs the NPC inventory snapshot
        // only when something was delivered.
        if (!(npc.m_9236_() instanceof ServerLevel level) || npc.f_19797_ % 20 != Math.floorMod(npc.m_19879_(), 20)) return;
        if (deliver(level, npc.m_20148_(), npc.getPersistentData(), npc.m_35311_(), record))
            SectSavedData.syncNpcInventorySnapshot(npc);
    }

    public static void deliverPlayer(ServerPlayer player, SectSavedData.SectRecord record) {
        // Only a player who passes m_6084_ and is still listed as a living floating member of the
        // sect receives shares.
        if (!player.m_6084_() || !SectSavedData.get(player.m_284548_()).livingFloatingMembers(record.id).contains(player.m_20148_())) return;
        // Works on copies of the first 36 inventory slots, so the player's inventory changes only
        // when at least one grant fully fits.
        SimpleContainer main = new SimpleContainer(36);
        for (int i = 0; i < 36; i++) main.m_6836_(i, player.m_150109_().m_8020_(i).m_41777_());
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        if (deliver(player.m_284548_(), player.m_20148_(), persisted, main, record)) {
            for (int i = 0; i < 36; i++) player.m_150109_().m_6836_(i, main.m_8020_(i).m_41777_());
            // The received markers live inside PlayerPersisted, so that compound is stored back
            // after a delivery.
            player.getPersistentData().m_128365_("PlayerPersisted", persisted);
            player.m_150109_().m_6596_();
        }
    }

    /**
     * Gives the recipient each released, durable transfer of this sect not yet marked received,
     * all-or-nothing per grant: items are added to a copy of the inventory, and the real one is
     * overwritten only if every item fits with no remainder. A grant that doesn't fit stays
     * pending for a later call.
     */
    private static boolean deliver(ServerLevel level, UUID recipient, CompoundTag persistent,
                                   Container inventory, SectSavedData.SectRecord record) {
        boolean changed = false;
        FloatingSectInheritance ledger = get(level);
        ledger.pollCompletedSave();
        CompoundTag received = persistent.m_128469_(RECEIVED);
        for (Map.Entry<UUID, CompoundTag> entry : ledger.transfers.entrySet()) {
            CompoundTag transfer = entry.getValue();
            if (!transfer.m_128471_("Released") || !record.id.equals(transfer.m_128461_("Sect"))
                    || received.m_128471_(entry.getKey().toString())
                    || !ledger.persisted(level, transfer)) continue;
            for (Tag value : transfer.m_128437_("Grants", 10)) {
                CompoundTag grant = (CompoundTag) value;
                if (!recipient.equals(grant.m_128342_("Member"))) continue;
                SimpleContainer staged = new SimpleContainer(inventory.m_6643_());
                for (int slot = 0; slot < staged.m_6643_(); slot++)
                    staged.m_6836_(slot, inventory.m_8020_(slot).m_41777_());
                boolean fits = true;
                for (Tag item : grant.m_128437_("Items", 10))
                    if (!staged.m_19173_(ItemStack.m_41712_((CompoundTag) item)).m_41619_()) { fits = false; break; }
                if (fits) {
                    for (int slot = 0; slot < staged.m_6643_(); slot++)
                        inventory.m_6836_(slot, staged.m_8020_(slot).m_41777_());
                    received.m_128379_(entry.getKey().toString(), true);
                    // Put back into persistent, so the markers are kept even when no RECEIVED
                    // compound existed before.
                    persistent.m_128365_(RECEIVED, received);
                    changed = true;
                }
            }
        }
        return changed;
    }
}
