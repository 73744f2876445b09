/*
 * Keeps an index of block-anchored talisman attachments that act as block-interaction triggers,
 * grouped per server and dimension and keyed by the packed position of their support block.
 * Main-hand right-clicks on those blocks become queued dispatches, and later server ticks hand
 * them out to attachments. register and unregister keep each support's bucket of attachments
 * ordered by a registration epoch. The right-click handler enqueues one dispatch per support and
 * actor, and the end-of-tick handler drains a bounded number of offers per level, taking supports
 * in round-robin order. Every read or write of the index happens under the class lock, and empty
 * level and server entries are pruned as they drain.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TalismanBlockInteractionTriggerRuntime {
  /**
   * Caps loop steps per level per tick. A step counts even when it only retires a finished
   * dispatch or skips a stale attachment, so the number of real offers can be lower.
   */
  public static final int MAX_ATTACHMENT_OFFERS_PER_LEVEL_TICK = 128;
  /**
   * Once a level holds this many queued dispatches, enqueue refuses new ones. A matching dispatch
   * that has not started is still reported as covering the click.
   */
  public static final int MAX_PENDING_INTERACTIONS_PER_LEVEL = 4096;

  /**
   * Weak keys let a discarded server instance drop out of this map. onServerStopped also removes
   * it explicitly.
   */
  private static final Map<MinecraftServer, ServerIndex> SERVERS = new WeakHashMap<>();

  private TalismanBlockInteractionTriggerRuntime() {}

  /**
   * Ignores attachments that are removed, live outside a server level, are not block-anchored, or
   * are not interaction triggers.
   */
  public static synchronized void register(TalismanAttachmentEntity attachment) {
    if (attachment == null || attachment.m_213877_()) {
      return;
    }
    if (!(attachment.m_9236_() instanceof ServerLevel level)
        || attachment.anchorKind() != TalismanAttachmentEntity.AnchorKind.BLOCK
        || !attachment.isBlockInteractionTrigger()) {
      return;
    }
    LevelIndex index = levelIndex(level);
    SupportBucket bucket =
        index.supports.computeIfAbsent(
            attachment.anchorBlockPos().m_121878_(), ignored -> new SupportBucket());
    // Registering the same UUID again keeps its first epoch, so the attachment keeps its place in
    // the visiting order.
    if (!bucket.registrationEpochByAttachment.containsKey(attachment.m_20148_())) {
      long epoch = bucket.claimRegistrationEpoch();
      bucket.registrationEpochByAttachment.put(attachment.m_20148_(), epoch);
      bucket.attachmentByRegistrationEpoch.put(epoch, attachment.m_20148_());
    }
  }

  /**
   * Only looks up existing indexes and never creates one. The bucket is found from the
   * attachment's current anchor position.
   */
  public static synchronized void unregister(TalismanAttachmentEntity attachment) {
    if (attachment == null || !(attachment.m_9236_() instanceof ServerLevel level)) {
      return;
    }
    ServerIndex server = SERVERS.get(level.m_7654_());
    if (server == null) {
      return;
    }
    LevelIndex index = server.levels.get(level.m_46472_());
    if (index == null) {
      return;
    }
    long supportKey = attachment.anchorBlockPos().m_121878_();
    SupportBucket bucket = index.supports.get(supportKey);
    if (bucket == null) {
      return;
    }
    Long epoch = bucket.registrationEpochByAttachment.remove(attachment.m_20148_());
    if (epoch != null) {
      bucket.attachmentByRegistrationEpoch.remove(epoch);
    }
    // The bucket stays while dispatches for this support are queued, which keeps its epoch counter
    // running. If the bucket were recreated, epochs would restart at 1 and could fall inside an
    // in-flight dispatch's cutoff.
    if (bucket.registrationEpochByAttachment.isEmpty()
        && !index.dispatchesBySupport.containsKey(supportKey)) {
      index.supports.remove(supportKey);
    }
    pruneEmpty(level.m_7654_(), server, level.m_46472_(), index);
  }

  /**
   * Lowest priority and receiving canceled events let this handler see the final outcome left by
   * other handlers. It then drops canceled or denied uses, spectators, dead players and off-hand
   * events, so one click is queued once.
   */
  @SubscribeEvent(
      priority = EventPriority.LOWEST,
      receiveCanceled = true)
  public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
    if (event.getHand() != InteractionHand.MAIN_HAND
        || event.isCanceled()
        || event.getUseBlock() == Event.Result.DENY
        || event.getUseItem() == Event.Result.DENY
        || !(event.getLevel() instanceof ServerLevel level)
        || !(event.getEntity() instanceof ServerPlayer actor)
        || actor.m_5833_()
        || !actor.m_6084_()) {
      return;
    }
    TalismanExecutionGuard.Context active = TalismanExecutionGuard.currentContext();
    // A click made while a talisman is already executing becomes a child of that context. Chains
    // nested deeper than 3 are dropped to bound recursion.
    TalismanExecutionGuard.Context signalContext =
        active == null ? TalismanExecutionGuard.Context.root() : active.child();
    if (signalContext.depth() > 3) {
      return;
    }
    enqueue(
        level,
        event.getPos(),
        actor.m_20148_(),
        signalContext,
        level.m_7654_().m_129783_().m_46467_());
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onServerTick(TickEvent.ServerTickEvent event) {
    // Tick events fire in both START and END phases, so filtering to END drains each level exactly
    // once per server tick.
    if (event.phase != TickEvent.Phase.END || event.getServer() == null) {
      return;
    }
    for (ServerLevel level : event.getServer().m_129785_()) {
      drainLevel(level);
    }
  }

  @SubscribeEvent
  public static synchronized void onServerStopped(ServerStoppedEvent event) {
    if (event.getServer() != null) {
      SERVERS.remove(event.getServer());
    }
  }

  /**
   * Returns true when the click is queued or already covered, and false on null input, when the
   * support has no registered attachments, or when the level's queue limit is reached.
   */
  private static synchronized boolean enqueue(
      ServerLevel level,
      BlockPos supportPos,
      UUID actorUuid,
      TalismanExecutionGuard.Context context,
        long offeredAt) {
    if (level == null || supportPos == null || actorUuid == null || context == null) {
      return false;
    }
    ServerIndex server = SERVERS.get(level.m_7654_());
    LevelIndex index = server == null ? null : server.levels.get(level.m_46472_());
    SupportBucket bucket =
        index == null ? null : index.supports.get(supportPos.m_121878_());
    if (bucket == null || bucket.registrationEpochByAttachment.isEmpty()) {
      return false;
    }
    DispatchKey key = new DispatchKey(supportPos.m_121878_(), actorUuid);
    // Attachments registered after this click are not offered it. For example, with epochs 1 to 3
    // claimed the cutoff is 3, so a later registration gets epoch 4 and is never visited by this
    // dispatch.
    long registrationCutoff = bucket.latestRegistrationEpoch();
    // Only the newest dispatch per support and actor is tracked, so merging is checked against
    // that tail alone.
    InteractionDispatch queuedTail = index.lastDispatchByKey.get(key);
    // An identical, not yet started dispatch already covers this interaction.
    if (queuedTail != null
        && !queuedTail.started
        && queuedTail.registrationCutoff >= registrationCutoff
        && queuedTail.offeredAt == Math.max(0L, offeredAt)
        && queuedTail.context.equals(context)) {
      return true;
    }
    if (index.pendingDispatchCount >= MAX_PENDING_INTERACTIONS_PER_LEVEL) {
      return false;
    }
    // offeredAt is clamped to zero or more, matching the clamped value compared in the merge check
    // above.
    InteractionDispatch dispatch =
        new InteractionDispatch(key, registrationCutoff, context, Math.max(0L, offeredAt));
    SupportDispatchQueue supportQueue = index.dispatchesBySupport.get(key.supportPos());
    // A support joins the round-robin ring only when its queue is created. Afterwards draining
    // re-appends it.
    if (supportQueue == null) {
      supportQueue = new SupportDispatchQueue();
      index.dispatchesBySupport.put(key.supportPos(), supportQueue);
      index.pendingSupports.addLast(key.supportPos());
    }
    supportQueue.dispatches.addLast(dispatch);
    index.pendingDispatchCount++;
    index.lastDispatchByKey.put(key, dispatch);
    return true;
  }

  private static int drainLevel(ServerLevel level) {
    return drainLevel(level, MAX_ATTACHMENT_OFFERS_PER_LEVEL_TICK);
  }

  /**
   * Each step takes a support from the ring and removes its first dispatch. It offers that
   * dispatch to the next attachment after the last one visited, then rotates the dispatch to the
   * back of its support queue and the support to the back of the ring. For example, support A has
   * attachments with epochs 1 and 2, support B has one with epoch 1, and each has one dispatch.
   * The steps run A→1, B→1, A→2, B retires, A retires, which is 5 units of work.
   */
  private static synchronized int drainLevel(ServerLevel level, int requestedWork) {
    if (level == null || level.m_7654_() == null) {
      return 0;
    }
    ServerIndex server = SERVERS.get(level.m_7654_());
    LevelIndex index = server == null ? null : server.levels.get(level.m_46472_());
    if (index == null) {
      return 0;
    }
    // requestedWork is clamped into the range 0 to 128, so callers can ask for less work but never
    // more.
    int workLimit = Math.max(0, Math.min(MAX_ATTACHMENT_OFFERS_PER_LEVEL_TICK, requestedWork));
    int work = 0;
    // Round-robin over supports; each step offers one dispatch to one attachment.
    while (work < workLimit && index.pendingDispatchCount > 0 && !index.pendingSupports.isEmpty()) {
      long supportKey = index.pendingSupports.removeFirst();
      SupportDispatchQueue supportQueue = index.dispatchesBySupport.get(supportKey);
      // Stale ring entries, whose queue is gone or empty, are discarded without counting as work.
      if (supportQueue == null || supportQueue.dispatches.isEmpty()) {
        index.dispatchesBySupport.remove(supportKey);
        continue;
      }
      InteractionDispatch dispatch = supportQueue.dispatches.removeFirst();
      // Marking the dispatch started stops enqueue from merging a newer click into one that has
      // already reached some attachments.
      dispatch.started = true;
      SupportBucket bucket = index.supports.get(supportKey);
      // lastVisitedRegistrationEpoch starts at 0 and epochs start at 1, so the first lookup finds
      // the oldest registration.
      Map.Entry<Long, UUID> next =
          bucket == null
              ? null
              : bucket.attachmentByRegistrationEpoch.higherEntry(dispatch.lastVisitedRegistrationEpoch);
      work++;
      // No entry, or only entries above the cutoff, means every eligible attachment has been
      // visited, so the dispatch retires.
      if (next != null && next.getKey() <= dispatch.registrationCutoff) {
        dispatch.lastVisitedRegistrationEpoch = next.getKey();
        Entity entity = level.m_8791_(next.getValue());
        // The index can still hold UUIDs of entities that were unloaded, removed, re-anchored or
        // no longer triggers. Those are skipped, but the dispatch still advances past them.
        if (entity instanceof TalismanAttachmentEntity attachment
            && !attachment.m_213877_()
            && attachment.isBlockInteractionTrigger()
            && attachment.anchorBlockPos().m_121878_() == supportKey) {
          attachment.offerBlockInteraction(
              dispatch.key.actorUuid(),
              dispatch.context,
              dispatch.offeredAt);
        }
        supportQueue.dispatches.addLast(dispatch);
      } else {
        index.pendingDispatchCount--;
        // The two-argument remove keeps a newer dispatch queued under the same key from losing its
        // tail entry.
        index.lastDispatchByKey.remove(dispatch.key, dispatch);
      }
      // When a support's queue empties, its bucket is dropped only if no attachments remain
      // registered there.
      if (supportQueue.dispatches.isEmpty()) {
        index.dispatchesBySupport.remove(supportKey, supportQueue);
        SupportBucket retainedBucket = index.supports.get(supportKey);
        if (retainedBucket != null && retainedBucket.registrationEpochByAttachment.isEmpty()) {
          index.supports.remove(supportKey, retainedBucket);
        }
      } else {
        index.pendingSupports.addLast(supportKey);
      }
    }
    pruneEmpty(level.m_7654_(), server, level.m_46472_(), index);
    return work;
  }

  /**
   * Read-only probe for game tests. It never creates index entries.
   */
  public static synchronized boolean isIndexedForGameTest(
      ServerLevel level, BlockPos supportPos, UUID attachmentUuid) {
    if (level == null || supportPos == null || attachmentUuid == null) {
      return false;
    }
    ServerIndex server = SERVERS.get(level.m_7654_());
    LevelIndex index = server == null ? null : server.levels.get(level.m_46472_());
    SupportBucket bucket =
        index == null ? null : index.supports.get(supportPos.m_121878_());
    return bucket != null && bucket.registrationEpochByAttachment.containsKey(attachmentUuid);
  }

  public static synchronized int pendingDispatchesForGameTest(ServerLevel level) {
    if (level == null) {
      return 0;
    }
    ServerIndex server = SERVERS.get(level.m_7654_());
    LevelIndex index = server == null ? null : server.levels.get(level.m_46472_());
    return index == null ? 0 : index.pendingDispatchCount;
  }

  /**
   * Draining through these hooks does nothing outside a game-test server.
   */
  public static int drainLevelForGameTest(ServerLevel level) {
    if (!ForgeGameTestHooks.isGametestServer()) {
      return 0;
    }
    return drainLevel(level);
  }

  public static int drainLevelForGameTest(ServerLevel level, int requestedWork) {
    if (!ForgeGameTestHooks.isGametestServer()) {
      return 0;
    }
    return drainLevel(level, requestedWork);
  }

  public static boolean enqueueForGameTest(
      ServerLevel level, BlockPos supportPos, UUID actorUuid) {
    if (!ForgeGameTestHooks.isGametestServer() || level == null) {
      return false;
    }
    return enqueue(
        level,
        supportPos,
        actorUuid,
        TalismanExecutionGuard.Context.root(),
        level.m_7654_().m_129783_().m_46467_());
  }

  public static boolean enqueueForGameTest(
      ServerLevel level,
      BlockPos supportPos,
      UUID actorUuid,
      TalismanExecutionGuard.Context context,
      long offeredAt) {
    if (!ForgeGameTestHooks.isGametestServer()) {
      return false;
    }
    return enqueue(level, supportPos, actorUuid, context, offeredAt);
  }

  /**
   * Creates missing server and level entries on demand. Only register calls it, so clicks and
   * lookups never grow the index.
   */
  private static LevelIndex levelIndex(ServerLevel level) {
    ServerIndex server =
        SERVERS.computeIfAbsent(level.m_7654_(), ignored -> new ServerIndex());
    return server.levels.computeIfAbsent(level.m_46472_(), ignored -> new LevelIndex());
  }

  /**
   * Drops a level index once it holds no supports and no pending dispatches, and drops the server
   * entry once no levels remain.
   */
  private static void pruneEmpty(
      MinecraftServer minecraftServer,
      ServerIndex server,
      ResourceKey<Level> dimension,
      LevelIndex index) {
    if (!index.supports.isEmpty() || index.pendingDispatchCount > 0) {
      return;
    }
    server.levels.remove(dimension);
    if (server.levels.isEmpty()) {
      SERVERS.remove(minecraftServer);
    }
  }

  /**
   * Identifies one dispatch chain per support position and actor, which is the unit used for
   * merging clicks.
   */
  private record DispatchKey(long supportPos, UUID actorUuid) {}

  private static final class InteractionDispatch {
    private final DispatchKey key;
    /**
     * The highest registration epoch this dispatch may visit, fixed when it is queued.
     */
    private final long registrationCutoff;
    private final TalismanExecutionGuard.Context context;
    private final long offeredAt;
    /**
     * Epoch of the last attachment offered this dispatch. Draining resumes from the entry after
     * it.
     */
    private long lastVisitedRegistrationEpoch;
    private boolean started;

    private InteractionDispatch(
        DispatchKey key,
        long registrationCutoff,
        TalismanExecutionGuard.Context context,
        long offeredAt) {
      this.key = key;
      this.registrationCutoff = registrationCutoff;
      this.context = context;
      this.offeredAt = offeredAt;
    }
  }

  private static final class SupportBucket {
    private final Map<UUID, Long> registrationEpochByAttachment = new HashMap<>();
    private final NavigableMap<Long, UUID> attachmentByRegistrationEpoch = new TreeMap<>();
    /**
     * Starts at 1 so a dispatch's initial last-visited value of 0 comes before every registration.
     */
    private long nextRegistrationEpoch = 1L;

    /**
     * The counter stops increasing once it reaches Long.MAX_VALUE.
     */
    private long claimRegistrationEpoch() {
      long claimed = nextRegistrationEpoch;
      if (nextRegistrationEpoch < Long.MAX_VALUE) {
        nextRegistrationEpoch++;
      }
      return claimed;
    }

    /**
     * The highest epoch claimed so far, or 0 before any claim, and Long.MAX_VALUE once the counter
     * has saturated.
     */
    private long latestRegistrationEpoch() {
      return nextRegistrationEpoch == Long.MAX_VALUE
          ? Long.MAX_VALUE
          : Math.max(0L, nextRegistrationEpoch - 1L);
    }
  }

  private static final class SupportDispatchQueue {
    private final Deque<InteractionDispatch> dispatches = new ArrayDeque<>();
  }

  private static final class LevelIndex {
    private final Map<Long, SupportBucket> supports = new HashMap<>();
    /**
     * A round-robin ring of support keys with queued dispatches. It may briefly hold keys whose
     * queues are gone; the drain loop drops those.
     */
    private final Deque<Long> pendingSupports = new ArrayDeque<>();
    private final Map<Long, SupportDispatchQueue> dispatchesBySupport = new HashMap<>();
    private final Map<DispatchKey, InteractionDispatch> lastDispatchByKey = new HashMap<>();
    /**
     * Counts dispatches across all support queues in this level. It is checked against the
     * per-level cap and by pruning.
     */
    private int pendingDispatchCount;
  }

  private static final class ServerIndex {
    private final Map<ResourceKey<Level>, LevelIndex> levels = new HashMap<>();
  }
}
