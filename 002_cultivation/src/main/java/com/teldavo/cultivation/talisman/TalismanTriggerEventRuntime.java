/*
 * Collects talisman trigger events from Forge events and from direct calls, and queues each one as
 * an envelope per server and dimension. At the end of each server tick, onServerTick drains every
 * level's queue and offers each envelope to talisman attachment entities near its origin, within
 * per-tick caps on events and offers. Envelopes are dropped when they are stale, when their chunk
 * is missing, or when they report a block break whose block is unchanged. Attachments are offered
 * in UUID order, and when the offer cap cuts a pass short, a continuation envelope resumes after
 * the last UUID reached. Offers made while a TalismanExecutionGuard context is active, or by
 * talisman descendants, are refused.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.util.ControlledLightningHelper;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * All state is static and guarded by the class monitor, which onServerStopped also takes because
 * it is static synchronized.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TalismanTriggerEventRuntime {
    /**
     * Once a level holds this many queued envelopes, further offers return false and the new event
     * is dropped; envelopes already queued are kept.
     */
    public static final int MAX_PENDING_EVENTS_PER_LEVEL = 1_024;
    /**
     * Counts every envelope polled in one drain, including continuations and envelopes then
     * discarded as stale, misplaced or in a missing chunk.
     */
    public static final int MAX_EVENTS_PER_LEVEL_TICK = 128;
    /**
     * Caps offerTriggerEvent calls per level per tick across all envelopes; when a pass hits it,
     * the remaining attachments are carried by a continuation envelope.
     */
    public static final int MAX_ATTACHMENT_OFFERS_PER_LEVEL_TICK = 256;
    /**
     * An envelope observed at 100 is still offered when drained at 120 but dropped at 121.
     * Continuations keep the original observedAt, so a long paged pass can expire midway.
     */
    public static final int MAX_EVENT_AGE_TICKS = 20;

    /**
     * Weak keys let a server that is never stopped through the event still be collected;
     * onServerStopped removes its entry directly.
     */
    private static final Map<MinecraftServer, ServerState> SERVERS = new WeakHashMap<>();

    private TalismanTriggerEventRuntime() {
    }

    /**
     * Producers only queue an event envelope per level; attachments are offered the event
     * later, when the queue is drained on the server tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // LOWEST priority lets this see cancellations made by other handlers; only the START
        // action with the main hand, by a server player in a server level, counts.
        if (event.isCanceled()
                || event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
                || event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer actor)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        offerAttachedEvent(level, TalismanTriggerType.LEFT_CLICK_SUPPORT,
                Vec3.m_82512_(event.getPos()), actor);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled()
                || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getPlayer() instanceof ServerPlayer actor)) {
            return;
        }
        // The broken block's state is reduced to an int through Block.m_49956_ and stored so the
        // drain can tell whether the block has actually changed.
        offerAttachedEvent(level, TalismanTriggerType.NEARBY_BLOCK_BREAK,
                Vec3.m_82512_(event.getPos()), actor, Block.m_49956_(event.getState()));
    }

    /**
     * Explosions caused by talisman descendants are ignored so that attachments cannot
     * trigger each other recursively.
     */
    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || TalismanPassiveRouter.isTalismanDescendant(event.getExplosion().m_46077_())) {
            return;
        }
        // The source may be null; NEARBY_EXPLOSION accepts any actor, including none.
        LivingEntity source = event.getExplosion().m_252906_();
        offerAttachedEvent(level, TalismanTriggerType.NEARBY_EXPLOSION,
                event.getExplosion().getPosition(), source);
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity joined = event.getEntity();
        // Runs for every joining entity, not only lightning: anything joining inside an execution
        // context, or a projectile whose m_19749_ is already a descendant, is marked so events it
        // causes later are ignored.
        if (TalismanExecutionGuard.currentContext() != null
                || joined instanceof Projectile projectile
                && TalismanPassiveRouter.isTalismanDescendantEntity(projectile.m_19749_())) {
            TalismanPassiveRouter.markTalismanDescendant(joined);
        }
        if (!(joined instanceof LightningBolt lightning)) {
            return;
        }
        // Lightning is treated as natural only if it is not controlled, has a null m_147158_,
        // passes the level's m_46470_ check and the m_45527_ check at its position, and arrives
        // outside any execution context.
        if (ControlledLightningHelper.isControlled(lightning)
                || lightning.m_147158_() != null
                || !level.m_46470_()
                || !level.m_45527_(lightning.m_20183_())
                || TalismanExecutionGuard.currentContext() != null) {
            return;
        }
        offerNaturalLightning(level, lightning.m_20182_());
    }

    public static void offerSpellcast(LivingEntity caster) {
        if (caster == null
                || !(caster.m_9236_() instanceof ServerLevel level)
                || TalismanExecutionGuard.currentContext() != null
                || TalismanPassiveRouter.isTalismanDescendantEntity(caster)) {
            return;
        }
        // Player casters also reach the passive router directly; the HOSTILE_SPELLCAST event is
        // queued for every caster, and its boolean result is not used.
        if (caster instanceof ServerPlayer player) {
            TalismanPassiveRouter.offerSpellcast(player);
        }
        offerAttachedEvent(level, TalismanTriggerType.HOSTILE_SPELLCAST, caster.m_146892_(), caster);
    }

    /**
     * Goes only to the passive router; no attachment event is queued for a broken shield.
     */
    public static void offerShieldBroken(ServerPlayer player, @Nullable LivingEntity attacker) {
        TalismanPassiveRouter.offerShieldBroken(player, attacker);
    }

    public static void offerNaturalLightning(ServerLevel level, Vec3 strikePosition) {
        offerAttachedEvent(level, TalismanTriggerType.NEARBY_NATURAL_LIGHTNING,
                strikePosition, null);
    }

    /**
     * Passes -1 as the block state value, so a NEARBY_BLOCK_BREAK offered through this overload is
     * always rejected; only onBlockBreak can queue one.
     */
    public static boolean offerAttachedEvent(ServerLevel level, TalismanTriggerType trigger,
                                             Vec3 origin, @Nullable LivingEntity actor) {
        return offerAttachedEvent(level, trigger, origin, actor, -1);
    }

    private static boolean offerAttachedEvent(ServerLevel level, TalismanTriggerType trigger,
                                              Vec3 origin, @Nullable LivingEntity actor,
                                              int replacedBlockStateId) {
        // Returns false without queuing for a null level or trigger, an origin failing
        // finiteWorldPosition, or a trigger whose primitive is not ATTACHMENT_EVENT. It also
        // refuses an actor that does not fit the trigger, a block break without a state value, a
        // call inside an execution context, a descendant actor, or a missing server or m_129783_
        // level.
        if (level == null || trigger == null || !finiteWorldPosition(origin)
                || trigger.runtimePrimitive() != TalismanTriggerType.RuntimePrimitive.ATTACHMENT_EVENT
                || !validProducerActor(trigger, actor)
                || trigger == TalismanTriggerType.NEARBY_BLOCK_BREAK
                && replacedBlockStateId < 0
                || TalismanExecutionGuard.currentContext() != null
                || TalismanPassiveRouter.isTalismanDescendantEntity(actor)
                || level.m_7654_() == null
                || level.m_7654_().m_129783_() == null) {
            return false;
        }
        // The observed time is read through the same m_129783_ level that onServerTick reads, so
        // the age check compares values from one clock.
        long now = level.m_7654_().m_129783_().m_46467_();
        // Only the actor's UUID is stored, together with a fresh root context; the continuation
        // marker starts null, so the first pass considers every attachment in range.
        AttachedEventEnvelope envelope = new AttachedEventEnvelope(level.m_46472_(),
                trigger, origin, actor == null ? null : actor.m_20148_(),
                TalismanExecutionGuard.Context.root(), now, replacedBlockStateId, null);
        // Held only for the lookup and the enqueue, because drain, this method and the tick
        // pruning all touch the same unsynchronized maps and queues.
        synchronized (TalismanTriggerEventRuntime.class) {
            LevelState state = state(level);
            if (state.pending.size() >= MAX_PENDING_EVENTS_PER_LEVEL) {
                return false;
            }
            state.pending.addLast(envelope);
            return true;
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase drains, so each queue is processed once per server tick.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null
                || event.getServer().m_129783_() == null) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.m_129783_().m_46467_();
        Set<ResourceKey<Level>> active = new HashSet<>();
        // Keys of all present levels are collected while draining, then level states for vanished
        // dimensions are discarded; drain itself creates a state for each level it visits.
        for (ServerLevel level : server.m_129785_()) {
            active.add(level.m_46472_());
            drain(level, now);
        }
        synchronized (TalismanTriggerEventRuntime.class) {
            ServerState serverState = SERVERS.get(server);
            if (serverState != null) {
                serverState.levels.keySet().removeIf(dimension -> !active.contains(dimension));
            }
        }
    }

    /**
     * Polls envelopes in FIFO order until the queue is empty or either cap is reached; the lock is
     * released before the offers, so attachment code runs outside it.
     */
    private static void drain(ServerLevel level, long now) {
        int events = 0;
        int offers = 0;
        while (events < MAX_EVENTS_PER_LEVEL_TICK && offers < MAX_ATTACHMENT_OFFERS_PER_LEVEL_TICK) {
            AttachedEventEnvelope envelope;
            synchronized (TalismanTriggerEventRuntime.class) {
                LevelState state = state(level);
                envelope = state.pending.pollFirst();
            }
            if (envelope == null) {
                return;
            }
            events++;
            // A mismatched dimension or an age over MAX_EVENT_AGE_TICKS discards the envelope,
            // which still counts toward the event cap.
            if (!level.m_46472_().equals(envelope.dimension())
                    || now - envelope.observedAt() > MAX_EVENT_AGE_TICKS) {
                continue;
            }
            BlockPos eventBlock = BlockPos.m_274446_(envelope.origin());
            // Shifting block x and z right by 4 gives chunk coordinates, so x = 35 gives 2 and x =
            // -1 gives -1; when m_7131_ returns null for that chunk, the envelope is dropped.
            if (level.m_7726_().m_7131_(eventBlock.m_123341_() >> 4,
                    eventBlock.m_123343_() >> 4) == null) {
                continue;
            }
            // A block break only counts once the original block state is actually gone.
            if (envelope.replacedBlockStateId() >= 0
                    && Block.m_49956_(level.m_8055_(eventBlock)) == envelope.replacedBlockStateId()) {
                continue;
            }
            // The radius is at least 0.75, even for triggers reporting a smaller or zero
            // proximityRadius.
            double radius = Math.max(0.75D, envelope.trigger().proximityRadius());
            AABB bounds = new AABB(envelope.origin(), envelope.origin()).m_82400_(radius);
            int remainingOffers = MAX_ATTACHMENT_OFFERS_PER_LEVEL_TICK - offers;
            // Candidates are filtered by m_213877_ and, for a continuation, by a UUID strictly
            // after the marker, then sorted by UUID. One extra beyond the remaining budget is kept
            // only to detect that more are waiting.
            List<TalismanAttachmentEntity> attachments = level.m_6443_(
                            TalismanAttachmentEntity.class, bounds,
                            candidate -> !candidate.m_213877_()
                                    && (envelope.afterAttachmentUuid() == null
                                    || candidate.m_20148_().compareTo(envelope.afterAttachmentUuid()) > 0)
                    ).stream()
                    .sorted(Comparator.comparing(Entity::m_20148_))
                    .limit(remainingOffers + 1L)
                    .toList();
            // With 300 attachments in range and 0 offers so far, 257 are listed and 256 are
            // offered, which brings offers to the cap.
            int offeredThisPass = Math.min(remainingOffers, attachments.size());
            for (int index = 0; index < offeredThisPass; index++) {
                TalismanAttachmentEntity attachment = attachments.get(index);
                offers++;
                attachment.offerTriggerEvent(envelope.trigger(), envelope.actorUuid(),
                        envelope.origin(), envelope.context(), envelope.observedAt());
            }
            // Because remainingOffers is at least 1 inside the loop, leftovers imply a full pass
            // and the loop then ends. In the example, the continuation rejoins the back of the
            // queue, and a later tick offers the remaining 44 unless the envelope has aged out.
            if (attachments.size() > offeredThisPass && offeredThisPass > 0) {
                AttachedEventEnvelope continuation = envelope.after(
                        attachments.get(offeredThisPass - 1).m_20148_());
                synchronized (TalismanTriggerEventRuntime.class) {
                    state(level).pending.addLast(continuation);
                }
            }
        }
    }

    @SubscribeEvent
    public static synchronized void onServerStopped(ServerStoppedEvent event) {
        if (event.getServer() != null) {
            SERVERS.remove(event.getServer());
        }
    }

    private static LevelState state(ServerLevel level) {
        // Creates the server and level entries on first use; callers must hold the class monitor
        // because neither HashMap nor WeakHashMap is synchronized.
        ServerState server = SERVERS.computeIfAbsent(level.m_7654_(), ignored -> new ServerState());
        return server.levels.computeIfAbsent(level.m_46472_(), ignored -> new LevelState());
    }

    private static boolean finiteWorldPosition(@Nullable Vec3 position) {
        // Rejects null, NaN and infinite coordinates, horizontal magnitudes above 6.0E7 and
        // vertical ones above 4096; y = 5000 fails even when x and z are finite.
        return position != null
                && Double.isFinite(position.f_82479_)
                && Double.isFinite(position.f_82480_)
                && Double.isFinite(position.f_82481_)
                && Math.abs(position.f_82479_) <= 6.0E7D
                && Math.abs(position.f_82481_) <= 6.0E7D
                && Math.abs(position.f_82480_) <= 4096.0D;
    }

    private static boolean validProducerActor(TalismanTriggerType trigger, @Nullable LivingEntity actor) {
        // Left click and block break need a server player, explosions accept any actor or none,
        // spellcasts need some actor, natural lightning must have none, and any other trigger is
        // refused.
        return switch (trigger) {
            case LEFT_CLICK_SUPPORT, NEARBY_BLOCK_BREAK -> actor instanceof ServerPlayer;
            case NEARBY_EXPLOSION -> true;
            case HOSTILE_SPELLCAST -> actor != null;
            case NEARBY_NATURAL_LIGHTNING -> actor == null;
            default -> false;
        };
    }

    private static final class ServerState {
        /**
         * Keyed by dimension; entries for dimensions no longer present are pruned every tick.
         */
        private final Map<ResourceKey<Level>, LevelState> levels = new HashMap<>();
    }

    /**
     * Queued event data; actorUuid may be null, and afterAttachmentUuid marks the UUID after which
     * a paged pass resumes. replacedBlockStateId is -1 for non-block events.
     */
    private record AttachedEventEnvelope(ResourceKey<Level> dimension,
                                         TalismanTriggerType trigger,
                                         Vec3 origin,
                                         @Nullable UUID actorUuid,
                                         TalismanExecutionGuard.Context context,
                                         long observedAt,
                                         int replacedBlockStateId,
                                         @Nullable UUID afterAttachmentUuid) {
        /**
         * Copies every field except the marker, so a continuation keeps the original observedAt
         * and context.
         */
        private AttachedEventEnvelope after(UUID attachmentUuid) {
            return new AttachedEventEnvelope(dimension, trigger, origin, actorUuid,
                    context, observedAt, replacedBlockStateId, attachmentUuid);
        }
    }

    private static final class LevelState {
        /**
         * Producers add at the back, drain polls from the front, and continuations rejoin at the
         * back behind newer events.
         */
        private final ArrayDeque<AttachedEventEnvelope> pending = new ArrayDeque<>();
    }
}
