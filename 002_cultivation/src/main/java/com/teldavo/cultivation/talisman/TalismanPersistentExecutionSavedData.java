/*
 * Keeps a server-wide journal of talisman plans whose compiled operations run one stage at a time
 * across ticks, stored as a list of rows under DATA_NAME. Admission checks the caller's inputs,
 * stores a row with a fixed expiry, and runs the first stage at once when it has no delay. At the
 * END phase of each server tick, processDue prunes expired rows and passes up to
 * MAX_ATTEMPTS_PER_TICK due rows to attempt. attempt resolves the dimension, owner and plan again,
 * then reschedules the row, drops it, or claims it and runs the next operation through
 * executeClaimed. Every change to the pending map is followed by m_77762_, and load and save apply
 * the same size cap and the same due-then-id ordering.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanOperation;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Authoritative server-side journal for arbitrary-delay charm continuations.
 *
 * <p>The record snapshots the complete compiled derivation and every invocation-time capability,
 * including guidance/source, so a partially executed charm survives a world save in every dimension
 * until its immutable deadline.</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TalismanPersistentExecutionSavedData extends SavedData {
    /**
     * Cap on journal rows: admission fails once pending reaches it, and load and save keep at most
     * this many rows.
     */
    public static final int MAX_PENDING_EXECUTIONS = 1024;
    /**
     * Upper bound on rows attempted in one processDue pass; further due rows wait for the
     * following ticks, earliest due first.
     */
    public static final int MAX_ATTEMPTS_PER_TICK = 96;
    /**
     * Lifetime window in game ticks. Admission sets expiry to now plus this value, and a row whose
     * expiry lies more than this far ahead of the current time is dropped.
     */
    public static final int MAX_DORMANT_TICKS = 6000;

    /**
     * Single storage name, so one journal serves every dimension; each row carries its own
     * dimension string.
     */
    private static final String DATA_NAME = "teldavo_cultivation_talisman_pending_executions";
    /**
     * NBT keys shared by encode and decode; renaming any of them stops existing saved rows from
     * decoding.
     */
    private static final String NBT_EXECUTIONS = "Executions";
    private static final String NBT_ID = "Id";
    private static final String NBT_PLAN = "Plan";
    private static final String NBT_NEXT_OPERATION = "NextOperation";
    private static final String NBT_DUE = "Due";
    private static final String NBT_EXPIRES = "Expires";
    private static final String NBT_OWNER = "Owner";
    private static final String NBT_TARGET = "Target";
    private static final String NBT_HOMING_TARGET_SANITIZED = "HomingTargetSanitized";
    private static final String NBT_HOMING_TARGET = "HomingTarget";
    private static final String NBT_HOMING_TARGET_POS = "HomingTargetPos";
    private static final String NBT_DIMENSION = "Dimension";
    private static final String NBT_ORIGIN_X = "OriginX";
    private static final String NBT_ORIGIN_Y = "OriginY";
    private static final String NBT_ORIGIN_Z = "OriginZ";
    private static final String NBT_DIRECTION_X = "DirectionX";
    private static final String NBT_DIRECTION_Y = "DirectionY";
    private static final String NBT_DIRECTION_Z = "DirectionZ";
    private static final String NBT_LINEAGE = "Lineage";
    private static final String NBT_DEPTH = "Depth";
    private static final String NBT_SOURCE = "Source";

    /**
     * Rows keyed by their own id. Insertion order is kept, so the test helpers' findFirst sees an
     * owner's earliest inserted row, while processing and saving sort by due time instead.
     */
    private final Map<UUID, PendingExecution> pending = new LinkedHashMap<>();

    private TalismanPersistentExecutionSavedData() {
    }

    /**
     * Obtains the journal from the m_8895_ storage of server.m_129783_(), using load for saved
     * data and the private constructor otherwise.
     */
    private static TalismanPersistentExecutionSavedData get(MinecraftServer server) {
        Objects.requireNonNull(server, "Talisman execution journal requires a server");
        return server.m_129783_().m_8895_()
                .m_164861_(TalismanPersistentExecutionSavedData::load,
                        TalismanPersistentExecutionSavedData::new,
                        DATA_NAME);
    }

    /**
     * Admits a full derivation into the journal. A first stage without delay is run immediately;
     * a delayed first stage is left for a later tick.
     */
    public static boolean admitAndExecuteFirst(ServerLevel level, LivingEntity owner,
                                               CompoundTag encodedPlan, Vec3 origin, Vec3 direction,
                                               TalismanExecutionGuard.Context context) {
        // Admits with no target, which also leaves the homing target and its position null.
        return admitAndExecuteFirst(level, owner, encodedPlan, origin, direction, context, null);
    }

    public static boolean admitAndExecuteFirst(ServerLevel level, LivingEntity owner,
                                               CompoundTag encodedPlan, Vec3 origin, Vec3 direction,
                                               TalismanExecutionGuard.Context context,
                                               @Nullable UUID targetUuid) {
        // The homing target defaults to the plain target with no last known position, which passes
        // the rule that a homing target must equal the target.
        return admitAndExecuteFirst(level, owner, encodedPlan, origin, direction, context,
                targetUuid, targetUuid, null);
    }

    static boolean admitAndExecuteFirst(ServerLevel level, LivingEntity owner,
                                        CompoundTag encodedPlan, Vec3 origin, Vec3 direction,
                                        TalismanExecutionGuard.Context context,
                                        @Nullable UUID targetUuid,
                                        @Nullable UUID homingTargetUuid,
                                        @Nullable BlockPos homingTargetLastKnownPos) {
        // The source defaults to TALISMAN.
        return admitAndExecuteFirst(level, owner, encodedPlan, origin, direction, context,
                targetUuid, homingTargetUuid, homingTargetLastKnownPos,
                TalismanExecutionSource.TALISMAN);
    }

    /**
     * Returns true when the row was stored with a delayed first stage or when the first stage ran.
     * Returns false for invalid input, a full journal, or a first stage that did not run.
     */
    static boolean admitAndExecuteFirst(ServerLevel level, LivingEntity owner,
                                        CompoundTag encodedPlan, Vec3 origin, Vec3 direction,
                                        TalismanExecutionGuard.Context context,
                                        @Nullable UUID targetUuid,
                                        @Nullable UUID homingTargetUuid,
                                        @Nullable BlockPos homingTargetLastKnownPos,
                                        TalismanExecutionSource source) {
        // Rejects: a dead owner or one in another level; an empty plan; non-finite vectors; a
        // direction whose m_82556_ is under 1.0E-8; depth above 3; a homing target that differs
        // from the target; and a last known position that has no homing target or lies outside the
        // level's height range or m_6857_ bounds.
        if (level == null || owner == null || !owner.m_6084_() || owner.m_9236_() != level
                || encodedPlan == null || encodedPlan.m_128456_()
                || !finite(origin) || !finite(direction) || direction.m_82556_() < 1.0E-8D
                || source == null
                || context == null || context.depth() > 3
                || homingTargetUuid != null && !homingTargetUuid.equals(targetUuid)
                || homingTargetLastKnownPos != null && (homingTargetUuid == null
                || homingTargetLastKnownPos.m_123342_() < level.m_141937_()
                || homingTargetLastKnownPos.m_123342_() >= level.m_151558_()
                || !level.m_6857_().m_61937_(homingTargetLastKnownPos))) {
            return false;
        }
        // The plan is compiled here only to validate it and read the first delay. The row stores
        // the encoded form, and attempt compiles it again for every stage.
        Optional<TalismanExecutor.PreparedPlan> prepared =
                TalismanExecutor.prepareEncoded(encodedPlan);
        if (prepared.isEmpty() || prepared.get().compiled().operations().isEmpty()
                || !TalismanExecutor.isInvocationCompatible(prepared.get(), source)) {
            return false;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null || server.m_129783_() == null) {
            return false;
        }
        // All journal times come from server.m_129783_().m_46467_() rather than from the caster's
        // level, so rows in every dimension share one clock.
        long now = server.m_129783_().m_46467_();
        TalismanPersistentExecutionSavedData data = get(server);
        // Pruning before the capacity check frees slots that expired rows still hold.
        data.pruneExpired(now);
        if (data.pending.size() >= MAX_PENDING_EXECUTIONS) {
            return false;
        }

        // Draws new ids until one is unused, so put never overwrites another row.
        UUID id = UUID.randomUUID();
        while (data.pending.containsKey(id)) {
            id = UUID.randomUUID();
        }
        // Example: now 1000 and a first delay of 40 give due 1040 and expiry 7000. withNext and
        // withDue keep that expiry, so every later stage must fall before tick 7000.
        int initialDelay = prepared.get().compiled().operations().get(0).delayTicks();
        PendingExecution record = new PendingExecution(
                id, encodedPlan.m_6426_(), 0,
                safeAdd(now, initialDelay), safeAdd(now, MAX_DORMANT_TICKS),
                owner.m_20148_(), targetUuid, homingTargetUuid, homingTargetLastKnownPos,
                level.m_46472_().m_135782_().toString(), origin, direction.m_82541_(),
                context.lineageId(), context.depth(), source);
        data.pending.put(id, record);
        data.m_77762_();

        // The delayed first stage waits until processDue finds the row due.
        if (initialDelay > 0) {
            return true;
        }
        // If the first stage fails, executeClaimed has already removed this row or its successor;
        // a dormant first attempt has its row removed here.
        AttemptResult result = data.attempt(server, id, true);
        // remove returns null when attempt already dropped the row, so m_77762_ is not called a
        // second time.
        if (result == AttemptResult.DORMANT && data.pending.remove(id) != null) {
            data.m_77762_();
        }
        // Only EXECUTED counts as success; a DORMANT or REJECTED first attempt reports failure to
        // the caller.
        return result == AttemptResult.EXECUTED;
    }

    /**
     * Capacity check; expired entries are pruned first.
     */
    public static boolean canAdmit(ServerLevel level) {
        // Checks capacity only after pruning, so expired rows never block admission. A null level,
        // server or m_129783_() reports no room.
        if (level == null || level.m_7654_() == null || level.m_7654_().m_129783_() == null) {
            return false;
        }
        MinecraftServer server = level.m_7654_();
        TalismanPersistentExecutionSavedData data = get(server);
        data.pruneExpired(server.m_129783_().m_46467_());
        return data.pending.size() < MAX_PENDING_EXECUTIONS;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Works only in the END phase, once per server tick, and skips ticks where the server or
        // m_129783_() is null.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null
                || event.getServer().m_129783_() == null) {
            return;
        }
        get(event.getServer()).processDue(event.getServer());
    }

    private void processDue(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        pruneExpired(now);
        if (pending.isEmpty()) {
            return;
        }
        // Due rows are copied into a list first because attempt adds and removes map entries while
        // the loop runs. Each attempt looks its row up again by id, so a row removed earlier in
        // the same pass returns REJECTED. Sorting by due then id makes the 96 chosen rows
        // deterministic.
        List<PendingExecution> due = pending.values().stream()
                .filter(record -> record.dueGameTime() <= now)
                .sorted(Comparator.comparingLong(PendingExecution::dueGameTime)
                        .thenComparing(PendingExecution::id))
                .limit(MAX_ATTEMPTS_PER_TICK)
                .toList();
        for (PendingExecution record : due) {
            attempt(server, record.id(), false);
        }
    }

    /**
     * initialTickAlreadyClaimed is true only on the admission path. It skips the continuation
     * claim, and it turns a blocked explosion into removal instead of a retry.
     */
    private AttemptResult attempt(MinecraftServer server, UUID id, boolean initialTickAlreadyClaimed) {
        PendingExecution record = pending.get(id);
        if (record == null) {
            return AttemptResult.REJECTED;
        }
        long now = server.m_129783_().m_46467_();
        // Example: at now 1000, a row expiring at 1000 is dropped, and so is one expiring at 7001,
        // because that is beyond 1000 + 6000.
        if (record.expiresGameTime() <= now || record.expiresGameTime() > safeAdd(now, MAX_DORMANT_TICKS)) {
            pending.remove(id);
            m_77762_();
            return AttemptResult.REJECTED;
        }
        if (record.dueGameTime() > now) {
            return AttemptResult.DORMANT;
        }

        // A dimension string that does not parse can never resolve, so the row is dropped instead
        // of retried.
        ResourceLocation dimensionId = ResourceLocation.m_135820_(record.dimension());
        if (dimensionId == null) {
            pending.remove(id);
            m_77762_();
            return AttemptResult.REJECTED;
        }
        ResourceKey<Level> dimension =
                ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
        ServerLevel level = server.m_129880_(dimension);
        // A missing level or an unloaded origin keeps the row and retries 20 ticks later.
        // reschedule caps that retry at the row's expiry.
        if (level == null || !isLoaded(level, record.origin())) {
            reschedule(record, safeAdd(now, 20L));
            return AttemptResult.DORMANT;
        }

        // An owner that cannot be found, for example because it is not loaded, is treated as
        // temporary and gets the same 20-tick retry.
        LivingEntity owner = resolveLiving(level, record.ownerUuid());
        if (owner == null) {
            reschedule(record, safeAdd(now, 20L));
            return AttemptResult.DORMANT;
        }
        // An owner that is found but fails m_6084_ or canUseOrdinaryTalisman ends the plan for
        // good.
        if (!owner.m_6084_() || !TalismanExecutor.canUseOrdinaryTalisman(owner)) {
            pending.remove(id);
            m_77762_();
            return AttemptResult.REJECTED;
        }

        Optional<TalismanExecutor.PreparedPlan> prepared =
                TalismanExecutor.prepareEncoded(record.encodedPlan());
        // The stored plan is compiled again; if it no longer compiles or no longer matches the
        // stored source, the row is dropped.
        if (prepared.isEmpty() || !TalismanExecutor.isInvocationCompatible(
                prepared.get(), record.source())) {
            pending.remove(id);
            m_77762_();
            return AttemptResult.REJECTED;
        }
        List<CompiledTalismanOperation> operations =
                prepared.get().compiled().operations();
        // Guards the index before get, since a stored index could point past the compiled
        // operations.
        if (record.nextOperationIndex() < 0 || record.nextOperationIndex() >= operations.size()) {
            pending.remove(id);
            m_77762_();
            return AttemptResult.REJECTED;
        }
        CompiledTalismanOperation operation = operations.get(record.nextOperationIndex());
        // A blocked explosion stage is retried 20 ticks later, except on the admission path, where
        // the row is removed at once.
        if (operation instanceof CompiledTalismanOperation.Explosion explosion
                && !TalismanImmediateExplosionRuntime.canExecute(
                level, owner, record.origin(), record.direction(), explosion)) {
            if (initialTickAlreadyClaimed) {
                pending.remove(record.id());
                m_77762_();
                return AttemptResult.REJECTED;
            }
            reschedule(record, safeAdd(now, 20L));
            return AttemptResult.DORMANT;
        }
        // The reservation covers this stage and every later one. Example: costs [3, 5, 2] with the
        // next index 1 reserve 5 + 2 = 7.
        int remainingReservation = operations.subList(record.nextOperationIndex(), operations.size()).stream()
                .mapToInt(CompiledTalismanOperation::estimatedOperationCost)
                .sum();
        TalismanExecutionGuard.Context context = new TalismanExecutionGuard.Context(
                record.lineageId(), record.depth());
        // Later ticks must claim the continuation against the lineage context. If the claim fails,
        // the row is retried one tick later, bounded by expiry.
        if (!initialTickAlreadyClaimed && !TalismanExecutionGuard.tryClaimContinuation(
                level, context, remainingReservation, operation.immediateOperationCost())) {
            // The continuation could not be claimed this tick. Retry on a later tick without
            // changing the record's expiry.
            reschedule(record, safeAdd(now, 1L));
            return AttemptResult.DORMANT;
        }

        // The same now is passed on, so the successor's due time counts from this tick.
        return executeClaimed(level, owner, record, operations, operation, context, now);
    }

    /**
     * Advances or removes the row before running the operation, so the index being run is never
     * stored again. If the operation fails or throws, the successor is also removed and the rest
     * of the plan ends.
     */
    private AttemptResult executeClaimed(ServerLevel level, LivingEntity owner,
                                         PendingExecution record,
                                         List<CompiledTalismanOperation> operations,
                                         CompiledTalismanOperation operation,
                                         TalismanExecutionGuard.Context context,
                                         long now) {
        int next = record.nextOperationIndex() + 1;
        // Example: now 500 and a next-stage delay of 10 give due 500 + 4 + 10 = 514. After the
        // last operation there is no successor and the row is removed.
        PendingExecution successor = next < operations.size()
                ? record.withNext(next, safeAdd(now,
                4 + operations.get(next).delayTicks()))
                : null;
        if (successor == null) {
            pending.remove(record.id());
        } else {
            pending.put(record.id(), successor);
        }
        m_77762_();

        boolean executed = false;
        // try-with-resources closes the guard scope even when the operation throws.
        try (TalismanExecutionGuard.Scope ignored = TalismanExecutionGuard.enter(context)) {
            executed = TalismanExecutor.executePersistentOperation(
                    level, owner, record.encodedPlan(), operation, record.origin(),
                    record.direction(), context, record.targetUuid(),
                    record.homingTargetUuid(), record.homingTargetLastKnownPos(),
                    record.source());
        } finally {
            // Two-argument remove drops the row only if it still equals the successor written
            // above, so a row that the operation itself replaced in the meantime stays.
            if (!executed && successor != null && pending.remove(record.id(), successor)) {
                m_77762_();
            }
        }
        return executed ? AttemptResult.EXECUTED : AttemptResult.REJECTED;
    }

    private void reschedule(PendingExecution record, long retryAt) {
        // Does nothing for a row that has already been removed.
        if (record == null || !pending.containsKey(record.id())) {
            return;
        }
        // Example: current due 50, expiry 200 and a requested 30 give max(51, 30) = 51. A
        // requested 300 is capped to 200.
        long bounded = boundedRetryDue(
                record.dueGameTime(), record.expiresGameTime(), retryAt);
        PendingExecution updated = record.withDue(bounded);
        // replace succeeds only while the stored row still equals record, so a row changed during
        // this attempt is not overwritten.
        if (pending.replace(record.id(), record, updated)) {
            m_77762_();
        }
    }

    private void pruneExpired(long now) {
        // Applies the same two expiry tests as attempt to every row; m_77762_ runs only when
        // something was removed.
        if (pending.entrySet().removeIf(entry -> entry.getValue().expiresGameTime() <= now
                || entry.getValue().expiresGameTime() > safeAdd(now, MAX_DORMANT_TICKS))) {
            m_77762_();
        }
    }

    private static TalismanPersistentExecutionSavedData load(CompoundTag tag) {
        TalismanPersistentExecutionSavedData data = new TalismanPersistentExecutionSavedData();
        // Reads at most MAX_PENDING_EXECUTIONS rows. Extra rows, rows that fail decode, and
        // duplicate ids set normalized, which triggers m_77762_ once loading ends.
        ListTag rows = tag.m_128437_(NBT_EXECUTIONS, 10);
        int limit = Math.min(rows.size(), MAX_PENDING_EXECUTIONS);
        boolean normalized = rows.size() > limit;
        for (int index = 0; index < limit; index++) {
            CompoundTag row = rows.m_128728_(index);
            PendingExecution record = decode(row);
            // putIfAbsent keeps the first row for a duplicated id and discards the later one.
            if (record == null || data.pending.putIfAbsent(record.id(), record) != null) {
                normalized = true;
            }
        }
        if (normalized) {
            data.m_77762_();
        }
        return data;
    }

    @Nullable
    private static PendingExecution decode(CompoundTag row) {
        // Returns null for any invalid row, and load then skips it. Id, Owner and Lineage must
        // pass m_128403_, and Plan must have tag type 10.
        if (!row.m_128403_(NBT_ID) || !row.m_128403_(NBT_OWNER)
                || !row.m_128403_(NBT_LINEAGE) || !row.m_128425_(NBT_PLAN, 10)) {
            return null;
        }
        String dimension = row.m_128461_(NBT_DIMENSION);
        if (ResourceLocation.m_135820_(dimension) == null) {
            return null;
        }
        Vec3 origin = new Vec3(row.m_128459_(NBT_ORIGIN_X), row.m_128459_(NBT_ORIGIN_Y),
                row.m_128459_(NBT_ORIGIN_Z));
        Vec3 direction = new Vec3(row.m_128459_(NBT_DIRECTION_X), row.m_128459_(NBT_DIRECTION_Y),
                row.m_128459_(NBT_DIRECTION_Z));
        if (!finite(origin) || !finite(direction) || direction.m_82556_() < 1.0E-8D) {
            return null;
        }
        int next = row.m_128451_(NBT_NEXT_OPERATION);
        int depth = row.m_128451_(NBT_DEPTH);
        long due = row.m_128454_(NBT_DUE);
        long expires = row.m_128454_(NBT_EXPIRES);
        // Example: depth 4, a negative due, or an expiry equal to due (due 100, expires 100)
        // rejects the row.
        if (next < 0 || depth < 0 || depth > 3
                || due < 0L || expires <= due) {
            return null;
        }

        CompoundTag encodedPlan = row.m_128469_(NBT_PLAN).m_6426_();
        Optional<TalismanExecutor.PreparedPlan> prepared =
                TalismanExecutor.prepareEncoded(encodedPlan);
        // A missing Source defaults to TALISMAN. A Source of the wrong tag type or with an unknown
        // name rejects the row instead of falling back.
        TalismanExecutionSource source = TalismanExecutionSource.TALISMAN;
        if (row.m_128441_(NBT_SOURCE)) {
            if (!row.m_128425_(NBT_SOURCE, 8)) {
                return null;
            }
            source = TalismanExecutionSource.bySerializedName(row.m_128461_(NBT_SOURCE))
                    .orElse(null);
            if (source == null) {
                return null;
            }
        }
        // The stored index must address a real operation in the recompiled plan, and the plan must
        // still accept the source.
        if (prepared.isEmpty() || next >= prepared.get().compiled().operations().size()
                || !TalismanExecutor.isInvocationCompatible(prepared.get(), source)) {
            return null;
        }
        // A Target key that does not read as a UUID rejects the row rather than silently losing
        // the target.
        if (row.m_128441_(NBT_TARGET) && !row.m_128403_(NBT_TARGET)) {
            return null;
        }
        UUID targetUuid = row.m_128403_(NBT_TARGET) ? row.m_128342_(NBT_TARGET) : null;
        boolean hasSanitizedHomingState = row.m_128441_(NBT_HOMING_TARGET_SANITIZED);
        // When HomingTargetSanitized is present it must be type 1 and true, and a HomingTarget key
        // must read as a UUID.
        if (hasSanitizedHomingState
                && (!row.m_128425_(NBT_HOMING_TARGET_SANITIZED, 1)
                || !row.m_128471_(NBT_HOMING_TARGET_SANITIZED))
                || row.m_128441_(NBT_HOMING_TARGET) && !row.m_128403_(NBT_HOMING_TARGET)) {
            return null;
        }
        // Without the flag, the homing target falls back to Target. With the flag, it comes only
        // from HomingTarget and may be null even when Target is set.
        UUID homingTargetUuid = hasSanitizedHomingState
                ? (row.m_128403_(NBT_HOMING_TARGET) ? row.m_128342_(NBT_HOMING_TARGET) : null)
                : targetUuid;
        if (homingTargetUuid != null && !homingTargetUuid.equals(targetUuid)
                || row.m_128441_(NBT_HOMING_TARGET_POS)
                && !row.m_128425_(NBT_HOMING_TARGET_POS, 4)) {
            return null;
        }
        // The position is read back from the long that encode writes with m_121878_, and it needs
        // a homing target to be kept.
        BlockPos homingTargetLastKnownPos = row.m_128425_(NBT_HOMING_TARGET_POS, 4)
                ? BlockPos.m_122022_(row.m_128454_(NBT_HOMING_TARGET_POS)) : null;
        if (homingTargetLastKnownPos != null && homingTargetUuid == null) {
            return null;
        }
        // The direction goes through m_82541_ again, matching what admission stores.
        return new PendingExecution(row.m_128342_(NBT_ID), encodedPlan, next, due, expires,
                row.m_128342_(NBT_OWNER), targetUuid, homingTargetUuid, homingTargetLastKnownPos,
                dimension, origin, direction.m_82541_(), row.m_128342_(NBT_LINEAGE), depth,
                source);
    }

    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        // Writes rows in due-then-id order with the same cap, so a save followed by a load keeps
        // at most MAX_PENDING_EXECUTIONS rows.
        ListTag rows = new ListTag();
        pending.values().stream()
                .sorted(Comparator.comparingLong(PendingExecution::dueGameTime)
                        .thenComparing(PendingExecution::id))
                .limit(MAX_PENDING_EXECUTIONS)
                .forEach(record -> rows.add(encode(record)));
        tag.m_128365_(NBT_EXECUTIONS, rows);
        return tag;
    }

    private static CompoundTag encode(PendingExecution record) {
        // Always writes HomingTargetSanitized as true, so decode reads reloaded rows' homing
        // target only from HomingTarget. Target and the homing keys are omitted when null, and the
        // position is written only alongside a homing target.
        CompoundTag row = new CompoundTag();
        row.m_128362_(NBT_ID, record.id());
        row.m_128365_(NBT_PLAN, record.encodedPlan().m_6426_());
        row.m_128405_(NBT_NEXT_OPERATION, record.nextOperationIndex());
        row.m_128356_(NBT_DUE, record.dueGameTime());
        row.m_128356_(NBT_EXPIRES, record.expiresGameTime());
        row.m_128362_(NBT_OWNER, record.ownerUuid());
        if (record.targetUuid() != null) {
            row.m_128362_(NBT_TARGET, record.targetUuid());
        }
        row.m_128379_(NBT_HOMING_TARGET_SANITIZED, true);
        if (record.homingTargetUuid() != null) {
            row.m_128362_(NBT_HOMING_TARGET, record.homingTargetUuid());
            if (record.homingTargetLastKnownPos() != null) {
                row.m_128356_(NBT_HOMING_TARGET_POS, record.homingTargetLastKnownPos().m_121878_());
            }
        }
        row.m_128359_(NBT_DIMENSION, record.dimension());
        row.m_128347_(NBT_ORIGIN_X, record.origin().f_82479_);
        row.m_128347_(NBT_ORIGIN_Y, record.origin().f_82480_);
        row.m_128347_(NBT_ORIGIN_Z, record.origin().f_82481_);
        row.m_128347_(NBT_DIRECTION_X, record.direction().f_82479_);
        row.m_128347_(NBT_DIRECTION_Y, record.direction().f_82480_);
        row.m_128347_(NBT_DIRECTION_Z, record.direction().f_82481_);
        row.m_128362_(NBT_LINEAGE, record.lineageId());
        row.m_128405_(NBT_DEPTH, record.depth());
        row.m_128359_(NBT_SOURCE, record.source().serializedName());
        return row;
    }

    @Nullable
    private static LivingEntity resolveLiving(ServerLevel level, UUID uuid) {
        // Returns null unless the entity is a LivingEntity whose m_9236_ is this same level.
        Entity entity = level.m_8791_(uuid);
        return entity instanceof LivingEntity living && living.m_9236_() == level ? living : null;
    }

    private static boolean isLoaded(ServerLevel level, Vec3 position) {
        // Needs y inside [m_141937_, m_151558_), m_6857_ bounds, and a non-null chunk lookup.
        // Example: x = -1 shifts to chunk -1 and x = 17 to chunk 1, since >> rounds toward
        // negative infinity.
        BlockPos pos = BlockPos.m_274446_(position);
        return pos.m_123342_() >= level.m_141937_() && pos.m_123342_() < level.m_151558_()
                && level.m_6857_().m_61937_(pos)
                && level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    private static boolean finite(@Nullable Vec3 value) {
        // Null, NaN and infinite components all fail.
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    private static long safeAdd(long base, long delta) {
        // Negative deltas count as 0, and a sum past Long.MAX_VALUE saturates. Example:
        // safeAdd(100, -5) = 100, and safeAdd(Long.MAX_VALUE - 2, 10) = Long.MAX_VALUE.
        return base > Long.MAX_VALUE - Math.max(0L, delta) ? Long.MAX_VALUE : base + Math.max(0L, delta);
    }

    /**
     * EXECUTED means the stage ran. DORMANT means the row was kept for a later tick. REJECTED
     * means the stage did not run and the row is gone, apart from one the operation itself
     * replaced.
     */
    private enum AttemptResult { EXECUTED, DORMANT, REJECTED }

    /** Immutable public snapshot of a pending row, used by the GameTests. */
    public record PendingAudit(UUID id, int nextOperationIndex,
                               long dueGameTime, long expiresGameTime) {
    }

    public static TalismanPersistentExecutionSavedData loadForGameTest(CompoundTag tag) {
        // Normalize on a private clone: callers must not observe or mutate the caller's compound.
        return load(tag == null ? new CompoundTag() : tag.m_6426_());
    }

    public CompoundTag saveForGameTest() {
        // Uses the same encoding path as a normal save.
        return m_7176_(new CompoundTag());
    }

    public List<PendingAudit> pendingSnapshotForGameTest() {
        // Uses the same due-then-id order as save, and exposes only the scheduling fields.
        return pending.values().stream()
                .sorted(Comparator.comparingLong(PendingExecution::dueGameTime)
                        .thenComparing(PendingExecution::id))
                .map(record -> new PendingAudit(record.id(), record.nextOperationIndex(),
                        record.dueGameTime(), record.expiresGameTime()))
                .toList();
    }

    public static int pendingForOwnerForGameTest(MinecraftServer server, UUID ownerUuid) {
        if (server == null || ownerUuid == null) {
            return 0;
        }
        // Counts every row whose owner matches, whatever its dimension or stage.
        return (int) get(server).pending.values().stream()
                .filter(record -> record.ownerUuid().equals(ownerUuid))
                .count();
    }

    public static Optional<TalismanExecutionSource> pendingSourceForOwnerForGameTest(
            MinecraftServer server, UUID ownerUuid) {
        if (server == null || ownerUuid == null) {
            return Optional.empty();
        }
        // Returns the source of the owner's first row in map insertion order.
        return get(server).pending.values().stream()
                .filter(record -> record.ownerUuid().equals(ownerUuid))
                .map(PendingExecution::source)
                .findFirst();
    }

    public static void clearOwnerForGameTest(MinecraftServer server, UUID ownerUuid) {
        if (server == null || ownerUuid == null) {
            return;
        }
        TalismanPersistentExecutionSavedData data = get(server);
        // Removes all of the owner's rows, and calls m_77762_ only when at least one was removed.
        if (data.pending.entrySet().removeIf(entry -> entry.getValue().ownerUuid().equals(ownerUuid))) {
            data.m_77762_();
        }
    }

    /**
     * Forces the owner's first pending row to be due now and attempts it, so GameTests can
     * advance a persisted boundary without waiting for elapsed ticks.
     */
    public static boolean attemptOwnerNowForGameTest(MinecraftServer server, UUID ownerUuid) {
        if (server == null || ownerUuid == null || server.m_129783_() == null) {
            return false;
        }
        TalismanPersistentExecutionSavedData data = get(server);
        PendingExecution record = data.pending.values().stream()
                .filter(row -> row.ownerUuid().equals(ownerUuid))
                .findFirst()
                .orElse(null);
        if (record == null) {
            return false;
        }
        // Overwrites due with the current time, bypassing boundedRetryDue. The attempt then passes
        // false, so the continuation claim and the retry rules of a normal tick apply.
        PendingExecution due = record.withDue(server.m_129783_().m_46467_());
        data.pending.put(record.id(), due);
        data.m_77762_();
        return data.attempt(server, due.id(), false) == AttemptResult.DORMANT;
    }

    /**
     * Test-visible access to the retry bound applied by rescheduling.
     */
    public static long boundedRetryDueForGameTest(long currentDue, long expires, long requestedRetry) {
        return boundedRetryDue(currentDue, expires, requestedRetry);
    }

    /**
     * Keeps a retry at least one tick after the current due and never past expiry.
     */
    private static long boundedRetryDue(long currentDue, long expires, long requestedRetry) {
        return Math.min(Math.max(safeAdd(currentDue, 1L), requestedRetry), expires);
    }

    /**
     * Stored as one row per admitted plan; nextOperationIndex is the operation the next attempt
     * runs, and expiresGameTime stays fixed from admission.
     */
    private record PendingExecution(UUID id, CompoundTag encodedPlan, int nextOperationIndex,
                                      long dueGameTime, long expiresGameTime, UUID ownerUuid,
                                    @Nullable UUID targetUuid, @Nullable UUID homingTargetUuid,
                                    @Nullable BlockPos homingTargetLastKnownPos,
                                      String dimension, Vec3 origin, Vec3 direction,
                                      UUID lineageId, int depth,
                                      TalismanExecutionSource source) {
        /**
         * Stores the plan through m_6426_ and clamps depth into 0..3, so 5 becomes 3 and -1
         * becomes 0. A null source throws.
         */
        private PendingExecution {
            encodedPlan = encodedPlan.m_6426_();
            depth = Mth.m_14045_(depth, 0, 3);
            source = Objects.requireNonNull(source, "source");
        }

        /**
         * Moves to another operation index with a new due time while keeping the admission expiry
         * and every other field.
         */
        private PendingExecution withNext(int next, long due) {
            return new PendingExecution(id, encodedPlan, next, due, expiresGameTime, ownerUuid,
                    targetUuid, homingTargetUuid, homingTargetLastKnownPos, dimension,
                    origin, direction, lineageId, depth, source);
        }

        /**
         * Changes only the due time, so a retry never extends expiry.
         */
        private PendingExecution withDue(long due) {
            return new PendingExecution(id, encodedPlan, nextOperationIndex, due, expiresGameTime,
                    ownerUuid, targetUuid, homingTargetUuid, homingTargetLastKnownPos,
                    dimension, origin, direction, lineageId, depth, source);
        }
    }
}
