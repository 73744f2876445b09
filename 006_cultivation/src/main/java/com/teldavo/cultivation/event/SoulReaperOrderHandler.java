/*
 * Decides what happens when a wandering cultivator NPC dies on the server, and makes sure its
 * death loot ends up in a corpse, a sect warehouse or nowhere. At HIGHEST priority, onLivingDeath
 * runs a chain of save hooks. If none cancels the death, it either dissolves a soul-state NPC or
 * moves the body's loot into a corpse and puts the NPC into soul state. Deaths that a Hantian last
 * stand might still prevent are parked in a weak set and finished by the LOWEST handler on the
 * same event, and Difu Reapers are committed by their own LOWEST handler. NPCs carrying a pending
 * death receipt are reconciled against the saved receipt journal; when destination chunks are not
 * loaded, a chunk ticket is added and a job is queued, which onServerTick retries with backoff
 * under a per-tick budget. Join, leave and server-stop handlers keep the soul registry, the Difu
 * rules and the static queues consistent.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.BoneRemainsBlockEntity;
import com.teldavo.cultivation.cultivation.arena.SparRuntime;
import com.teldavo.cultivation.cultivation.beast.JiangshiStorage;
import com.teldavo.cultivation.cultivation.beast.MaoyaoRules;
import com.teldavo.cultivation.cultivation.beast.WeaselGratitude;
import com.teldavo.cultivation.cultivation.faction.FactionSurvival;
import com.teldavo.cultivation.cultivation.mengpo.MengPoStaffBlessing;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.JinyuDivineArts;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.entity.npc.SoulReaperEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.hantian.HantianLastStand;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.tianku.BannerProjections;
import com.teldavo.cultivation.tianku.BannerSouls;
import com.teldavo.cultivation.tianku.TiankuWorld;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

/**
 * All handlers and all state here are static, so the retry queue and the in-flight set are shared
 * by every level and persist until onServerStopped clears them.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SoulReaperOrderHandler {
    /**
     * Ticket type that reconcileCorpseReceipt uses to ask a destination chunk source to load
     * chunks. The ticket value is a ChunkPos, and tickets are ordered by the long key from
     * ChunkPos::m_45588_, which is the same key the destination presence check passes to
     * m_143319_.
     */
    private static final TicketType<ChunkPos> RECEIPT_TICKET = TicketType.m_9465_(
            "teldavo_death_receipt", Comparator.comparingLong(ChunkPos::m_45588_), 100
    );
    /**
     * Retry delay in ticks. A job enqueued at tick 1000 first becomes due at 1005, and each failed
     * retry moves it to now + 5.
     */
    private static final int RECEIPT_RETRY_BACKOFF_TICKS = 5;
    /**
     * Caps how many due jobs are attempted per server tick. With six due jobs, the oldest four run
     * and the other two wait for the next tick; jobs that are not yet due never use up budget.
     */
    private static final int MAX_RECEIPT_RETRIES_PER_TICK = 4;
    // Insertion order is oldest-first. Every receipt id has at most one
    // pending job, so repeated deferrals do not create independent retry loops.
    private static final Map<UUID, PendingReconcile> PENDING_RECONCILES = new LinkedHashMap<>();
    /**
     * Receipt ids currently being processed by reconcileCorpseReceipt. A nested call for the same
     * id returns false instead of reconciling the receipt twice.
     */
    private static final Set<UUID> IN_FLIGHT_RECEIPTS = new HashSet<>();

    /**
     * One queued retry for a receipt id. enqueuedAt is fixed when the job is created and is not
     * refreshed by later deferrals; nextAttemptAt moves only after a failed retry in onServerTick.
     */
    private static final class PendingReconcile {
        private final UUID receiptId;
        private final long enqueuedAt;
        private long nextAttemptAt;
        /**
         * Replaced on every queueDeferredReconcile call, so a retry always uses the NPC instance
         * that was handed in most recently for this receipt.
         */
        private WanderingCultivatorEntity npc;

        private PendingReconcile(UUID receiptId, long enqueuedAt, long nextAttemptAt) {
            this.receiptId = receiptId;
            this.enqueuedAt = enqueuedAt;
            this.nextAttemptAt = nextAttemptAt;
        }
    }

    /**
     * Lookup is keyed by the NPC's current pending receipt id, not by the NPC, so it returns false
     * for a null NPC, for an NPC with no pending id, or when no job exists for that id.
     */
    public static boolean hasPendingReconcile(WanderingCultivatorEntity npc) {
        if (npc == null) {
            return false;
        }
        UUID receiptId = npc.getPendingNpcDeathReceiptId();
        return receiptId != null && PENDING_RECONCILES.containsKey(receiptId);
    }

    /**
     * computeIfAbsent keeps the existing job for a repeated receipt id, so that job's schedule is
     * left untouched and only its NPC reference is refreshed. A new job first becomes due
     * RECEIPT_RETRY_BACKOFF_TICKS after now.
     */
    private static void queueDeferredReconcile(
            UUID receiptId, WanderingCultivatorEntity npc, long now
    ) {
        PendingReconcile job = PENDING_RECONCILES.computeIfAbsent(receiptId,
                id -> new PendingReconcile(id, now, now + RECEIPT_RETRY_BACKOFF_TICKS));
        job.npc = npc;
    }

    /**
     * Uses the NPC's own level clock as the enqueue time. The NPC must be non-null because it is
     * dereferenced right away.
     */
    public static void deferSectReceiptReconcile(
            UUID receiptId, WanderingCultivatorEntity npc
    ) {
        queueDeferredReconcile(receiptId, npc, npc.m_9236_().m_46467_());
    }

    /**
     * Throws on any non-GameTest server, so this removal path cannot trim the queue during normal
     * play.
     */
    public static void removePendingReconcileForGameTest(UUID receiptId) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Receipt retry cleanup is GameTest-only");
        }
        PENDING_RECONCILES.remove(receiptId);
    }

    /**
     * Retry pump that runs once per server tick in the END phase and works through the queue
     * oldest-first.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Returns early in the START phase and when the queue is empty, which is the common case,
        // before touching the server.
        if (event.phase != TickEvent.Phase.END || PENDING_RECONCILES.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Uses the same m_130010_ gate that reconcileCorpseReceipt checks before adding chunk
        // tickets.
        if (server == null || !server.m_130010_()) {
            return;
        }
        // Every job in this pass is compared against one time value, read from the level returned
        // by m_129783_.
        long now = server.m_129783_().m_46467_();
        int budget = MAX_RECEIPT_RETRIES_PER_TICK;
        Iterator<PendingReconcile> iterator =
                PENDING_RECONCILES.values().iterator();
        // Jobs that are not yet due are skipped without spending budget, so a long queue of
        // waiting jobs cannot starve a due job further back.
        while (budget > 0 && iterator.hasNext()) {
            PendingReconcile job = iterator.next();
            if (now < job.nextAttemptAt) {
                continue;
            }
            budget--;
            WanderingCultivatorEntity npc = job.npc;
            boolean drop;
            // The NPC must still be live (not flagged by m_213877_), belong to this same server
            // and sit in a server level; otherwise the job is dropped without a retry.
            if (npc != null && !npc.m_213877_()
                    && npc.m_20194_() == server
                    && npc.m_9236_() instanceof ServerLevel sourceLevel) {
                // A failed reconcile may re-enter queueDeferredReconcile or
                // deferSectReceiptReconcile for the same id. Because the job already exists, that
                // only refreshes npc, and this branch sets the next attempt time.
                if (reconcilePendingDeathReceipt(sourceLevel, npc)) {
                    drop = true;
                } else {
                    drop = false;
                    // Keeps the job for another try five ticks after this pass.
                    job.nextAttemptAt = now + RECEIPT_RETRY_BACKOFF_TICKS;
                }
            } else {
                // The NPC is gone or belongs to another server; nothing left to retry.
                drop = true;
            }
            // Removing through the iterator keeps the iteration over the LinkedHashMap valid.
            if (drop) {
                iterator.remove();
            }
        }
    }

    // Same-callstack rendezvous between the HIGHEST and LOWEST death handlers;
    // weak keys keep finished events from lingering.
    private static final Set<LivingDeathEvent> DEFERRED_LAST_STANDS =
            Collections.newSetFromMap(new WeakHashMap<>());

    private SoulReaperOrderHandler() {
    }

    /**
     * The save hooks run in a fixed order, and the first one that succeeds cancels the event and
     * ends the handler, so earlier hooks take precedence. An event that is already canceled is
     * ignored.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.isCanceled()) {
            return;
        }
        // Only server-side deaths of WanderingCultivatorEntity are handled here; the pattern
        // bindings supply npc and level to the rest of the method.
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc)
                || !(npc.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // These three checks run for every cultivator, including soul-state NPCs and Difu Reapers,
        // before any state-specific rule.
        if (WuCultivationHandler.tryPreventDeath(npc, event.getSource())
                || MengPoStaffBlessing.tryPreventDeath(npc, event.getSource())
                || TaijiAltarBenefits.tryPreventDeath(npc, event.getSource())) {
            event.setCanceled(true);
            return;
        }

        // BannerSouls gets the first chance, and TiankuWorld.soulEscape runs only if BannerSouls
        // did not cancel. A cancel from either one ends processing.
        if (!npc.isNpcSoulState()) {
            BannerSouls.preventDeath(event);
            if (!event.isCanceled()) {
                TiankuWorld.soulEscape(event);
            }
            if (event.isCanceled()) {
                return;
            }
        }

        // Qingdi rebirth applies only to NPCs that still have a body.
        if (!npc.isNpcSoulState()
                && QingdiLongevityHandler.tryRebirthFromDeath(npc, event.getSource())) {
            event.setCanceled(true);
            return;
        }

        // Difu Reapers only record the snapshot here; their death is committed at LOWEST.
        if (npc.isDifuReaper()) {
            // Difu Reapers return before every later hook and before the commit in this handler.
            // onDifuReaperDeathCommitted applies its own FactionSurvival and HantianLastStand
            // checks.
            CommittedDeathLedger.recordDeathTimeSnapshot(event, npc);
            return;
        }

        // The bloodthirst fallback is consulted only for damage sources that LethalSaveDamageRules
        // accepts.
        if (!npc.isNpcSoulState() && LethalSaveDamageRules.canPrevent(event.getSource())
                && BloodthirstBladeHandler.arbitrateDeathFallback(npc).prevented()) {
            event.setCanceled(true);
            return;
        }

        // Tried in the order Weasel, Qingqiu, Maoyao; the first success short-circuits the others.
        if (!npc.isNpcSoulState()
                && (WeaselGratitude.trySave(npc, event.getSource())
                        || QingqiuTailHandler.trySave(npc, event.getSource())
                        || MaoyaoRules.trySave(npc, event.getSource()))) {
            event.setCanceled(true);
            return;
        }

        if (!npc.isNpcSoulState() && JinyuDivineArts.tryNirvanaPlume(npc, event.getSource())) {
            event.setCanceled(true);
            return;
        }

        // DemonBurst is tried before FactionSurvival, so a successful burst means the faction save
        // is not consulted for this death.
        if (!npc.isNpcSoulState()
                && (DemonBurstHandler.tryBurst(npc, event.getSource())
                        || FactionSurvival.trySave(npc, event.getSource()))) {
            event.setCanceled(true);
            return;
        }

        // A ready last stand postpones the commit instead of preventing the death. The event is
        // stored so that finishDeferredLastStand, at LOWEST priority, can try the save after the
        // other listeners and commit if the save fails. Soul-state NPCs reach this check too.
        if (HantianLastStand.ready(npc, event.getSource())) {
            DEFERRED_LAST_STANDS.add(event);
            return;
        }

        commitNpcBodyOrSoul(event, npc, level);
    }

    /**
     * receiveCanceled is set so the set entry is always removed, even when a later listener
     * canceled the event. A canceled event is then dropped with no commit. Only events stored by
     * onLivingDeath, which has already checked both types, are in the set, so the two casts hold.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void finishDeferredLastStand(LivingDeathEvent event) {
        if (!DEFERRED_LAST_STANDS.remove(event) || event.isCanceled()) {
            return;
        }
        WanderingCultivatorEntity npc = (WanderingCultivatorEntity) event.getEntity();
        // The last-stand save is tried only here, after every other listener has had its turn; if
        // it fails, the death is committed as usual.
        if (HantianLastStand.trySave(npc, event.getSource())) {
            event.setCanceled(true);
            return;
        }
        commitNpcBodyOrSoul(event, npc, (ServerLevel) npc.m_9236_());
    }

    /**
     * Commits a death that no hook prevented. A soul NPC dissolves, a banner projection is left to
     * vanilla, and a body hands its loot to a corpse and then becomes a soul.
     */
    private static void commitNpcBodyOrSoul(
            LivingDeathEvent event,
            WanderingCultivatorEntity npc,
            ServerLevel level
    ) {
        // A soul that dies is not killed: the event is canceled, health is set from m_21233_(),
        // and dissolveNpcSoul ends the soul instead.
        if (npc.isNpcSoulState()) {
            event.setCanceled(true);
            npc.m_21153_(npc.m_21233_());
            npc.dissolveNpcSoul();
            return;
        }
        // Returns without canceling, so a banner projection dies as a normal entity, with no
        // snapshot, corpse or soul state.
        if (BannerProjections.isProjection(npc)) {
            return;
        }

        // The snapshot is taken before the event is canceled. The event stays canceled whatever
        // the outcome, so a body never goes through the vanilla death path here.
        CommittedDeathLedger.recordDeathTimeSnapshot(event, npc);
        event.setCanceled(true);
        boolean deathOwnershipCommitted;
        // This branch places no corpse. The loot is wiped, so ownership counts as committed.
        if (npc.m_20186_() < level.m_141937_()) {
            npc.clearDeathLootWithoutDrop();
            deathOwnershipCommitted = true;
        } else {
            deathOwnershipCommitted = commitNpcDeathToExistingOrNewCorpse(level, npc);
        }
        // If the loot could not be placed, the NPC stays alive in body form with health max(1.0F,
        // m_21233_()), so at least 1, and it does not become a soul. It can die again later and
        // retry the commit.
        if (!deathOwnershipCommitted) {
            npc.m_21153_(Math.max(1.0F, npc.m_21233_()));
            return;
        }
        // Soul state is entered before the morality mark and before the sound and particles, which
        // play only once the commit has succeeded.
        npc.enterNpcSoulState();
        MoralityEventHandler.markAuthoritativeDeathCommitted(event);
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12404_,
                SoundSource.NEUTRAL, 0.9F, 0.52F);
        level.m_8767_(ParticleTypes.f_123746_,
                npc.m_20185_(), npc.m_20186_() + npc.m_20206_() * 0.5, npc.m_20189_(),
                24, 0.4, 0.55, 0.4, 0.02);
    }

    // Difu Reaper death commits its loot to a corpse but does not enter soul
    // state; its projectiles and runtime hooks are cleared instead.
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDifuReaperDeathCommitted(LivingDeathEvent event) {
        // This handler receives canceled events but ignores them, so it acts only when no listener
        // saved the Difu Reaper. Ordinary cultivators are skipped because onLivingDeath has
        // already committed them.
        if (event.isCanceled() || !(event.getEntity()
                instanceof WanderingCultivatorEntity npc) || !npc.isDifuReaper()
                || !(npc.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Final save chance for a reaper: a successful FactionSurvival or HantianLastStand save
        // cancels the death before any loot moves.
        if (FactionSurvival.trySave(npc, event.getSource())
                || HantianLastStand.trySave(npc, event.getSource())) {
            event.setCanceled(true);
            return;
        }

        // If the reaper is already a soul or its loot has already moved, the commit is skipped, so
        // a repeated pass never moves the loot twice; the cleanup below still runs.
        if (!npc.isNpcSoulState()
                && !npc.hasTransferredDeathLootToCorpse()) {
            boolean deathOwnershipCommitted;
            // Unlike the body path in commitNpcBodyOrSoul, clearing the loot counts as committed
            // here only if hasTransferredDeathLootToCorpse reports true afterwards.
            if (npc.m_20186_() < level.m_141937_()) {
                npc.clearDeathLootWithoutDrop();
                deathOwnershipCommitted =
                    npc.hasTransferredDeathLootToCorpse();
            } else {
                deathOwnershipCommitted =
                    commitNpcDeathToExistingOrNewCorpse(level, npc);
            }
            // A failed commit cancels the reaper's death and sets its health to at least 1, so it
            // lives on with its loot unchanged.
            if (!deathOwnershipCommitted) {
                event.setCanceled(true);
                npc.m_21153_(Math.max(1.0F, npc.m_21233_()));
                return;
            }
        }
        // The event is left uncanceled, so the reaper then dies through the vanilla path with its
        // projectiles and runtime hooks already cleared.
        MoralityEventHandler.markAuthoritativeDeathCommitted(event);
        discardOwnedProjectiles(level, npc.m_20148_());
        SoulHookHandler.clearEntityRuntime(npc);
    }

    /**
     * A pending receipt takes precedence over the corpse scan. The scan covers corpses of this
     * owner inside the NPC's bounding box inflated by 8, in sorted order. A markerless non-empty
     * corpse aborts, a receipt-bearing corpse takes the loot, and otherwise the first empty legacy
     * corpse is used, or a new corpse is spawned. Example: A is a legacy empty corpse at distance
     * 2 and B a receipt corpse at distance 5; A is remembered, but B receives the loot.
     */
    private static boolean commitNpcDeathToExistingOrNewCorpse(
            ServerLevel level, WanderingCultivatorEntity npc
    ) {
        if (npc.getPendingNpcDeathReceiptId() != null) {
            return reconcilePendingDeathReceipt(level, npc);
        }
        List<CorpseEntity> existing = level.m_6443_(CorpseEntity.class,
            npc.m_20191_().m_82400_(8.0D), corpse -> !corpse.m_213877_()
                && npc.m_20148_().equals(corpse.getOwnerUuid()));
        // Nearest first, ties broken by UUID for a stable choice.
        existing.sort(Comparator
            .comparingDouble((CorpseEntity corpse) -> corpse.m_20280_(npc))
            .thenComparing((Function<CorpseEntity, UUID>) Entity::m_20148_));
        CorpseEntity emptyLegacy = null;
        for (CorpseEntity corpse : existing) {
            if (corpse.isMarkerlessAndNonEmpty()) {
                return false;
            }
            if (corpse.hasNpcDeathReceipt()) {
                return npc.moveDeathLootToCorpse(corpse);
            }
            if (emptyLegacy == null) {
                emptyLegacy = corpse;
            }
        }
        if (emptyLegacy != null) {
            return npc.moveDeathLootToCorpse(emptyLegacy);
        }
        return spawnNpcCorpse(level, npc);
    }

    /**
     * Returns true only when the receipt is resolved: reanimated, committed to a sect warehouse,
     * or finished through the corpse path. A false result leaves the receipt pending so that
     * callers can retry. Null arguments and client-side levels give false.
     */
    public static boolean reconcilePendingDeathReceipt(
            ServerLevel sourceLevel, WanderingCultivatorEntity npc
    ) {
        if (sourceLevel == null || npc == null || sourceLevel.m_5776_()) {
            return false;
        }
        NpcDeathReceiptSavedData journal =
            NpcDeathReceiptSavedData.get(sourceLevel.m_7654_());
        NpcDeathReceiptSavedData.Receipt receipt = journal.find(
            npc.getPendingNpcDeathReceiptId());
        // The owner and snapshot fallback is skipped once the loot has already been transferred,
        // so a stale snapshot cannot match a receipt a second time.
        if (receipt == null && !npc.hasTransferredDeathLootToCorpse()) {
            // Fallback when the pending receipt id is unknown: look the receipt
            // up by owner UUID and the current death-ownership snapshot.
            receipt = journal.findCorpseReceipt(npc.m_20148_(),
                npc.currentDeathOwnershipSnapshot());
            if (receipt == null) {
                receipt = journal.findSectReceipt(npc.m_20148_(),
                    npc.currentDeathOwnershipSnapshot());
            }
        }
        // A REANIMATED receipt needs no loot placement: the NPC's pending id is cleared and the
        // receipt counts as done.
        if (receipt != null && receipt.state()
                == NpcDeathReceiptSavedData.State.REANIMATED) {
            npc.clearPendingNpcDeathReceipt(receipt.receiptId());
            return true;
        }
        // An unknown receipt or a CONFLICT receipt stays pending; no further state change is made
        // here.
        if (receipt == null || receipt.state()
                == NpcDeathReceiptSavedData.State.CONFLICT) {
            return false;
        }
        // The receipt is attached to the NPC before the sect store is asked to commit it. If the
        // commit fails, the receipt is re-queued, and an existing job keeps its schedule.
        if (receipt.kind() == NpcDeathReceiptSavedData.Kind.SECT_WAREHOUSE) {
            if (!npc.attachPendingDeathReceipt(receipt)) {
                return false;
            }
            boolean committed = SectSavedData.get(sourceLevel)
                .reconcileNpcDeathReceipt(sourceLevel, npc, receipt);
            if (!committed) {
                deferSectReceiptReconcile(receipt.receiptId(), npc);
            }
            return committed;
        }
        // Only CORPSE receipts go on to corpse placement; any other kind is left unresolved.
        if (receipt.kind() != NpcDeathReceiptSavedData.Kind.CORPSE) {
            return false;
        }
        // Guards against re-entrant reconciliation of the same receipt.
        if (!IN_FLIGHT_RECEIPTS.add(receipt.receiptId())) {
            return false;
        }
        // The finally block releases the id even if reconcileCorpseReceipt throws, so the receipt
        // is not blocked for good.
        try {
            return reconcileCorpseReceipt(sourceLevel, npc, journal, receipt);
        } finally {
            IN_FLIGHT_RECEIPTS.remove(receipt.receiptId());
        }
    }

    /**
     * Places or adopts the receipt's corpse in its destination dimension. Missing dimensions,
     * owner mismatches and unloaded chunks return false without marking a conflict, so the receipt
     * can be retried. Contradictory world state marks the receipt as CONFLICT in the journal.
     */
    private static boolean reconcileCorpseReceipt(
        ServerLevel sourceLevel, WanderingCultivatorEntity npc,
        NpcDeathReceiptSavedData journal,
        NpcDeathReceiptSavedData.Receipt receipt
    ) {
        ServerLevel destination = null;
        // The destination level is matched by comparing each level's dimension key string with the
        // receipt's destinationDimension.
        for (ServerLevel candidate : sourceLevel.m_7654_()
                .m_129785_()) {
            if (candidate.m_46472_().m_135782_().toString()
                    .equals(receipt.destinationDimension())) {
                destination = candidate;
                break;
            }
        }
        if (destination == null) {
            return false;
        }
        // A receipt owned by another entity is left alone without a conflict mark; a null owner
        // passes this check.
        if (receipt.ownerUuid() != null
            && !receipt.ownerUuid().equals(npc.m_20148_())) {
            return false;
        }
        // A spar relocation counts as proof only for APPLIED or EXTERNALIZED receipts, so the NPC
        // is retired without the world being checked.
        if ((receipt.state() == NpcDeathReceiptSavedData.State.APPLIED
            || receipt.state() == NpcDeathReceiptSavedData.State.EXTERNALIZED)
            && SparRuntime.relocated(sourceLevel.m_7654_(),
            receipt.destinationUuid())) {
            // The destination was relocated by a spar; the receipt alone is enough.
            return finishRecoveredCorpseSource(sourceLevel, npc, receipt);
        }
        BlockPos destinationPos = BlockPos.m_274561_(
                receipt.x(), receipt.y(), receipt.z());
        ChunkPos destinationChunk = new ChunkPos(destinationPos);
        // If the destination chunk is not present or fails the m_143319_ check, a ticket with
        // level 2 is added for it and the job is queued, so onServerTick retries once the backoff
        // has passed.
        if (destination.m_7726_().m_7131_(destinationChunk.f_45578_,
                destinationChunk.f_45579_) == null
                || !destination.m_143319_(destinationChunk.m_45588_())) {
            // Without the m_130010_ gate, no ticket is added and nothing is queued; the call just
            // fails.
            if (!destination.m_7654_().m_130010_()) {
                return false;
            }
            // Load the destination chunk and retry later.
            destination.m_7726_().m_8387_(RECEIPT_TICKET, destinationChunk,
                    2, destinationChunk);
            queueDeferredReconcile(receipt.receiptId(), npc,
                    sourceLevel.m_46467_());
            return false;
        }
        // Every chunk touched by the 5x5x5 remains search around the
        // destination must be loaded before the search runs.
        int minChunkX = destinationPos.m_123341_() - 2 >> 4;
        int maxChunkX = destinationPos.m_123341_() + 2 >> 4;
        int minChunkZ = destinationPos.m_123343_() - 2 >> 4;
        int maxChunkZ = destinationPos.m_123343_() + 2 >> 4;
        // Shift binds more loosely than + and -, so each bound is (coordinate ± 2) >> 4. For
        // example, x = 15 spans chunks 0..1, x = 8 only chunk 0, and x = -1 spans chunks -1..0.
        // Missing chunks are requested with destinationChunk as the ticket value.
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                if (destination.m_7726_().m_7131_(cx, cz) == null) {
                    if (!destination.m_7654_().m_130010_()) {
                        return false;
                    }
                    destination.m_7726_().m_8387_(RECEIPT_TICKET,
                            new ChunkPos(cx, cz), 2, destinationChunk);
                    queueDeferredReconcile(receipt.receiptId(), npc,
                            sourceLevel.m_46467_());
                    return false;
                }
            }
        }
        // Bone remains that match the receipt mean the loot was turned into remains. That is
        // consistent only with an EXTERNALIZED receipt, and any other state is a conflict.
        BoneRemainsBlockEntity relocatedRemains = findReceiptRemains(destination,
                destinationPos, receipt.receiptId(), receipt.ownerUuid());
        Entity destinationEntity = destination.m_8791_(receipt.destinationUuid());
        if (relocatedRemains != null) {
            if (receipt.state() == NpcDeathReceiptSavedData.State.EXTERNALIZED
                    && relocatedRemains.matchesNpcDeathReceipt(receipt)) {
                // A live entity holding the destination UUID must be a corpse that agrees to
                // discard itself as a duplicate; a non-corpse, or a corpse that refuses, marks a
                // conflict.
                if (destinationEntity != null
                        && (!(destinationEntity instanceof CorpseEntity staleCorpse)
                            || !staleCorpse.discardDuplicateAfterBoneExternalization(
                                receipt))) {
                    journal.markConflict(sourceLevel.m_7654_(),
                            receipt.receiptId());
                    return false;
                }
                return finishRecoveredCorpseSource(sourceLevel, npc, receipt);
            }
            journal.markConflict(sourceLevel.m_7654_(), receipt.receiptId());
            return false;
        }
        // An EXTERNALIZED receipt with no remaining loot needs no corpse. A matching stale corpse
        // is discarded, while any other entity under that UUID is a conflict.
        if (receipt.state() == NpcDeathReceiptSavedData.State.EXTERNALIZED
                && receipt.remainingLoot().isEmpty()) {
            // Nothing left to place: drop a matching stale corpse and finish.
            if (destinationEntity instanceof CorpseEntity staleCorpse
                    && staleCorpse.matchesReceiptRemainder(receipt)) {
                staleCorpse.discardDuplicateAfterBoneExternalization(receipt);
            } else if (destinationEntity != null) {
                journal.markConflict(sourceLevel.m_7654_(), receipt.receiptId());
                return false;
            }
            return finishRecoveredCorpseSource(sourceLevel, npc, receipt);
        }
        // A corpse held in JiangshiStorage under the destination UUID counts as already placed, so
        // the NPC is simply retired.
        if (destinationEntity == null && JiangshiStorage.get(destination)
                .containsEntity(receipt.destinationUuid())) {
            return finishRecoveredCorpseSource(sourceLevel, npc, receipt);
        }
        CorpseEntity corpse;
        // The corpse is recreated under the receipt's destination UUID, so later lookups of that
        // UUID find it. If it is not admitted into the level and reachable by UUID, it is
        // discarded and the call fails without a conflict.
        if (destinationEntity == null) {
            corpse = ModEntities.CORPSE.get().m_20615_(destination);
            if (corpse == null) {
                return false;
            }
            corpse.m_20084_(receipt.destinationUuid());
            corpse.m_7678_(receipt.x(), receipt.y(), receipt.z(),
                    receipt.yaw(), 0);
            corpse.setupNpcCorpse(receipt);
            boolean admitted = destination.m_7967_(corpse)
                && corpse.isAddedToWorld()
                && !corpse.m_213877_()
                && destination.m_8791_(corpse.m_20148_()) == corpse;
            if (!admitted) {
                if (!corpse.m_213877_()) {
                    corpse.m_146870_();
                }
                return false;
            }
        } else if (destinationEntity instanceof CorpseEntity existing) {
            corpse = existing;
        } else {
            journal.markConflict(sourceLevel.m_7654_(), receipt.receiptId());
            return false;
        }
        // A markerless non-empty corpse, or a receipt-bearing corpse whose remainder differs from
        // this receipt, cannot take this loot without clashing, so both are conflicts.
        if (corpse.isMarkerlessAndNonEmpty()) {
            journal.markConflict(sourceLevel.m_7654_(), receipt.receiptId());
            return false;
        }
        if (corpse.hasNpcDeathReceipt()) {
            if (!corpse.matchesReceiptRemainder(receipt)) {
                journal.markConflict(sourceLevel.m_7654_(), receipt.receiptId());
                return false;
            }
        }
        // The check runs before any loot is committed, so the corpse is never filled when the NPC
        // then could not retire its ownership.
        if (!npc.canRetireDeathOwnershipFromReceipt(receipt)) {
            return false;
        }
        CorpseEntity.NpcDeathLootCommitResult commit =
                corpse.commitNpcDeathLoot(receipt);
        // Only REJECTED is treated as a conflict; every other commit result continues.
        if (commit == CorpseEntity.NpcDeathLootCommitResult.REJECTED) {
            journal.markConflict(sourceLevel.m_7654_(), receipt.receiptId());
            return false;
        }
        // EXTERNALIZED receipts keep their state; every other state is recorded as APPLIED before
        // the source NPC is retired.
        if (receipt.state() != NpcDeathReceiptSavedData.State.EXTERNALIZED) {
            journal.markApplied(sourceLevel.m_7654_(),
                    receipt.receiptId());
        }
        return finishRecoveredCorpseSource(sourceLevel, npc, receipt);
    }

    private static boolean finishRecoveredCorpseSource(
        ServerLevel sourceLevel, WanderingCultivatorEntity npc,
            NpcDeathReceiptSavedData.Receipt receipt
    ) {
        // Every corpse-path success goes through this method, so nothing counts as resolved until
        // the NPC has given up its death ownership for this receipt.
        if (!npc.retireDeathOwnershipFromReceipt(receipt)) {
            return false;
        }
        // A reaper's projectiles and runtime hooks are cleared and it leaves the soul registry
        // before removal, so nothing it owned outlives it.
        if (receipt.difuReaper()) {
            // Difu Reapers are removed outright instead of entering soul state.
            discardOwnedProjectiles(sourceLevel, npc.m_20148_());
            SoulHookHandler.clearEntityRuntime(npc);
            WanderingCultivatorEntity.untrackNpcSoul(npc);
            npc.m_146870_();
            return true;
        }
        // The check keeps the call idempotent when the NPC is already a soul.
        if (!npc.isNpcSoulState()) {
            npc.enterNpcSoulState();
        }
        return true;
    }

    private static BoneRemainsBlockEntity findReceiptRemains(
        ServerLevel level, BlockPos center, UUID receiptId, UUID ownerUuid
    ) {
        // Scans the 5x5x5 cube (125 positions) around center and returns the first matching
        // remains in iteration order, or null if there is none.
        for (BlockPos candidate : BlockPos.m_121940_(
            center.m_7918_(-2, -2, -2),
            center.m_7918_(2, 2, 2))) {
            // Only blocks in resident chunks are probed.
            if (!ChunkResidency.isResident(level, candidate)
                    || !(level.m_7702_(candidate) instanceof
                        BoneRemainsBlockEntity remains)
                    || !remains.matchesNpcDeathReceipt(receiptId, ownerUuid)) {
                continue;
            }
            return remains;
        }
        return null;
    }

    /**
     * Discards every live projectile in the level whose living owner has the given UUID.
     */
    private static int discardOwnedProjectiles(ServerLevel level, UUID ownerUuid) {
        // A null level or owner discards nothing and returns 0. Matches are collected first and
        // discarded afterwards, so the level's entity iteration is not changed while it is
        // running.
        if (level == null || ownerUuid == null) {
            return 0;
        }
        List<Entity> owned = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity.m_213877_()
                    || !ProjectileCountermeasureRules.isEntityProjectile(entity)) {
                continue;
            }
            LivingEntity owner = ProjectileCountermeasureRules.resolveLivingOwner(
                entity, level);
            if (owner == null || !ownerUuid.equals(owner.m_20148_())) {
                continue;
            }
            owned.add(entity);
        }
        owned.forEach(Entity::m_146870_);
        return owned.size();
    }

    /**
     * Spawns a new corpse at the NPC's position and rotation, set up from the NPC itself.
     */
    private static boolean spawnNpcCorpse(ServerLevel level, WanderingCultivatorEntity npc) {
        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(level);
        if (corpse == null) {
            return false;
        }
        corpse.m_7678_(npc.m_20185_(), npc.m_20186_(), npc.m_20189_(),
                npc.m_146908_(), npc.m_146909_());
        corpse.setupNpcCorpse(npc);
        // The corpse must actually be in this level before loot moves into it.
        boolean admitted = level.m_7967_(corpse)
            && !corpse.m_213877_() && corpse.isAddedToWorld()
            && corpse.m_9236_() == level
            && level.m_8791_(corpse.m_20148_()) == corpse;
        if (!admitted) {
            if (!corpse.m_213877_()) {
                corpse.m_146870_();
            }
            return false;
        }
        // If the loot move fails, the corpse that was just added is discarded, so no empty corpse
        // is left behind and the caller sees failure.
        if (!npc.moveDeathLootToCorpse(corpse)) {
            corpse.m_146870_();
            return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Client-side joins are ignored.
        if (event.getLevel().m_5776_()) {
            return;
        }
        // Every SoulReaperEntity is refused on joining: the event is canceled, its runtime hooks
        // are cleared and it is removed.
        if (event.getEntity() instanceof SoulReaperEntity reaper) {
            event.setCanceled(true);
            SoulHookHandler.clearEntityRuntime(reaper);
            reaper.m_146870_();
            return;
        }
        if (event.getEntity() instanceof WanderingCultivatorEntity npc) {
            // A Difu Reaper never exists in soul form.
            if (npc.isDifuReaper() && npc.isNpcSoulState()) {
                // Cancelling the join, clearing runtime hooks, leaving the soul registry and
                // removing the entity together keep a reaper soul from reaching the level.
                event.setCanceled(true);
                SoulHookHandler.clearEntityRuntime(npc);
                WanderingCultivatorEntity.untrackNpcSoul(npc);
                npc.m_146870_();
                return;
            }
            // The checks below apply to soul-state NPCs joining a server level.
            if (npc.isNpcSoulState()
                    && event.getLevel() instanceof ServerLevel sourceLevel) {
                // Souls may only enter Difu when they are awaiting a corpse revival.
                if (sourceLevel.m_46472_() == ModDimensions.DIFU
                        && !EarthOriginRevivalHandler.awaitsCorpse(npc)) {
                    event.setCanceled(true);
                    SoulHookHandler.clearEntityRuntime(npc);
                    WanderingCultivatorEntity.untrackNpcSoul(npc);
                    npc.m_146870_();
                    return;
                }
                // Registers the soul, then marks the NPC as a dead journey actor in the sect data
                // of every level, using each level's own clock.
                WanderingCultivatorEntity.trackNpcSoulIfApplicable(npc);
                // A soul NPC has died: close any sect journey it was part of.
                for (ServerLevel serverLevel :
                        sourceLevel.m_7654_().m_129785_()) {
                    SectSavedData.get(serverLevel).markJourneyActorDead(
                            serverLevel, npc.m_20148_(),
                            serverLevel.m_46467_());
                }
                SoulHookHandler.clearEntityRuntime(npc);
            }
            return;
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Any cultivator that leaves a level is untracked, whatever its state; onEntityJoinLevel
        // tracks a soul again when it rejoins.
        if (event.getEntity() instanceof WanderingCultivatorEntity npc) {
            WanderingCultivatorEntity.untrackNpcSoul(npc);
        }
    }

    /**
     * Static collections would otherwise carry over into the next server started in the same JVM.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        WanderingCultivatorEntity.clearNpcSoulRegistry();
        PENDING_RECONCILES.clear();
        IN_FLIGHT_RECEIPTS.clear();
    }

    /**
     * Returns a constant 0; no per-tick handler count is kept in this class.
     */
    public static int retiredPerTickHandlerCountForTest() {
        return 0;
    }
}
