package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.CultivatorNames;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {
    /**
     * Context for cleanupPendingEntityStorageFixture. It stays non-null after a failed cleanup so
     * the next cleanup call retries it.
     */
    private static PendingEntityStorageFixture pendingEntityStorageFixture;

    /**
     * Feeds same-UUID bodies through the legacy chunk-load path, first in this level and then in
     * Difu. Each must be rejected without changing the canonical NPC's sect row, name
     * reservations, Time Stasis state, position, motion, tick count or AI and gravity flags.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_uuid_duplicate_admission",
            m_177047_ = 1L,
            m_177042_ = 100)
    public static void duplicateChunkNpcAdmissionHasNoDetachedBodySideEffects(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        // The id is taken before anything is created, so the finally block can remove the record
        // even when a later step throws.
        String fixtureSectId = sectIdFor(level, center);
        SectSavedData data = SectSavedData.get(level);
        CultivatorNameSavedData names = CultivatorNameSavedData.get(level);
        // Baseline taken before any reservation. Cleanup rolls back only touchedNameKeys to it,
        // leaving names reserved by other content alone.
        Set<String> nameBaseline = names.reservedNamesSnapshotForGameTest();
        Set<String> touchedNameKeys = new LinkedHashSet<>();
        SectSavedData.SectRecord sect = null;
        WanderingCultivatorEntity canonical = null;
        WanderingCultivatorEntity duplicate = null;
        WanderingCultivatorEntity crossDimensionDuplicate = null;
        try {
            // Drops any leftover record so the sect is built fresh, not reused from an earlier
            // run.
            data.removeGeneratedSectRecordForGameTest(fixtureSectId);
            sect = data.getOrCreateGeneratedSect(
                    level,
                    104_209_113_677_826L,
                    center,
                    false,
                    32);
            canonical = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(canonical != null, "Canonical sect NPC fixture must be creatable");
            // Recorded in touchedNameKeys before use, so rollback covers it even if admission
            // fails.
            CultivatorNames.NameRef canonicalName = firstUnreservedCultivatorName(names, 7, 11, 1);
            touchedNameKeys.add(canonicalName.canonical());
            canonical.setCultivatorName(canonicalName);
            BlockPos canonicalPos = center.m_7918_(1, 0, 0);
            canonical.m_7678_(
                    canonicalPos.m_123341_() + 0.5D,
                    canonicalPos.m_123342_(),
                    canonicalPos.m_123343_() + 0.5D,
                    0.0F,
                    0.0F);
            canonical.assignSectMembership(
                    sect.id,
                    sect.name,
                    SectRole.GUARD_DISCIPLE,
                    canonicalPos,
                    null,
                    null,
                    null,
                    false);
            prepareArrayAlertGuardForGameTest(canonical);
            canonical.m_21530_();
            helper.m_246336_(
                    level.m_7967_(canonical),
                    "Canonical sect NPC must pass fresh-entity admission");
            data.registerNpcMember(canonical, sect.id, SectRole.GUARD_DISCIPLE, canonicalPos, null, null, null);
            Set<String> canonicalNameKeys = CultivatorNameSavedData.reservationKeysForGameTest(canonical);
            touchedNameKeys.addAll(canonicalNameKeys);
            // Baseline plus exactly the canonical's keys. Any later difference means a rejected
            // body reserved or released a name.
            Set<String> canonicalNameAuthority = new LinkedHashSet<>(nameBaseline);
            canonicalNameAuthority.addAll(canonicalNameKeys);
            UUID canonicalId = canonical.m_20148_();
            assertNameReservations(
                    helper,
                    names,
                    canonicalNameAuthority,
                    "Canonical admission must reserve exactly its production name keys");

            // A non-empty slot makes the member row's heldItems non-empty. The duplicate's
            // ExtInventory is emptied, so an unchanged row proves the duplicate did not overwrite
            // it.
            canonical.m_35311_().m_6836_(0, new ItemStack(Items.f_41837_, 7));
            canonical.m_35311_().m_6596_();
            SectSavedData.syncNpcInventorySnapshot(canonical);
            helper.m_246336_(
                    canonical.hasLevelCallbackAttached() && canonical.isAddedToWorld()
                            && persistentEntityManager(level).m_157550_(canonical.m_20148_()),
                    "Canonical fixture must own its UUID before the duplicate chunk body arrives");
            // Stasis is keyed by UUID, so the later checks that the duplicate is not stopped show
            // it gained no stasis state from sharing the UUID.
            helper.m_246336_(
                    TimeStasisHandler.stopEntityForGameTest(canonical, 80)
                            && TimeStasisHandler.isEntityStopped(canonical),
                    "Canonical NPC must begin with UUID-keyed Time Stasis authority");

            CompoundTag memberBefore = requireSectMemberRow(data, sect.id, canonical.m_20148_());
            helper.m_246336_(
                    !memberBefore.m_128437_("heldItems", 10).isEmpty(),
                    "Canonical member snapshot must contain inventory evidence for side-effect audit");
            // Captured so the later equality checks detect any replayed tick, movement or flag
            // change.
            Vec3 positionBefore = canonical.m_20182_();
            Vec3 motionBefore = canonical.m_20184_();
            int tickBefore = canonical.f_19797_;
            boolean noAiBefore = canonical.m_21525_();
            boolean noGravityBefore = canonical.m_20068_();
            // Hide the canonical body from the world while the manager keeps its ownership.
            canonical.onRemovedFromWorld();
            helper.m_246336_(
                    !canonical.m_213877_() && !canonical.isAddedToWorld()
                            && canonical.hasLevelCallbackAttached(),
                    "Legacy callback fixture must be hidden while retaining manager ownership");
            // Re-add the same instance through the legacy chunk-load path.
            persistentEntityManager(level).m_157552_(Stream.of(canonical));
            Entity indexedCanonical = level.m_8791_(canonical.m_20148_());
            helper.m_246336_(
                    (indexedCanonical == null || indexedCanonical == canonical)
                            && persistentEntityManager(level).m_157550_(canonical.m_20148_())
                            && canonical.hasLevelCallbackAttached() && !canonical.isAddedToWorld(),
                    "Same-instance legacy re-add must preserve the hidden canonical admission flag");
            helper.m_246336_(
                    requireSectMemberRow(data, sect.id, canonical.m_20148_()).equals(memberBefore)
                            && names.reservedNamesSnapshotForGameTest().equals(canonicalNameAuthority)
                            && TimeStasisHandler.isEntityStopped(canonical)
                            && canonical.m_20182_().equals(positionBefore)
                            && canonical.m_20184_().equals(motionBefore)
                            && canonical.f_19797_ == tickBefore
                            && canonical.m_21525_() == noAiBefore
                            && canonical.m_20068_() == noGravityBefore,
                    "Same-instance legacy re-add must not replay name, sect, or Time Stasis effects");

            // The duplicate image copies the canonical body, with an emptied
            // extended inventory and a different, unreserved cultivator name.
            CompoundTag duplicateImage = new CompoundTag();
            canonical.m_20240_(duplicateImage);
            duplicateImage.m_128365_("ExtInventory", new ListTag());
            // Same surname and given index with a higher suffix, so only the suffix differs from
            // the canonical name.
            CultivatorNames.NameRef alternateName = firstUnreservedCultivatorName(
                    names,
                    canonical.getSurnameIdx(),
                    canonical.getGivenIdx(),
                    canonicalName.suffix() + 1);
            helper.m_246336_(
                    !names.isReservedForGameTest(alternateName.canonical()),
                    "Duplicate alternate name must be unoccupied before NBT decoding");
            touchedNameKeys.add(alternateName.canonical());
            // These keys overwrite the name fields copied from the canonical, so decoding yields
            // the alternate name.
            duplicateImage.m_128405_("cultivatorNameFormat", 2);
            duplicateImage.m_128405_("cultivatorNamePool", alternateName.pool().ordinal());
            duplicateImage.m_128405_("surnameIdx", alternateName.surnameIdx());
            duplicateImage.m_128405_("givenIdx", alternateName.givenIdx());
            duplicateImage.m_128405_("cultivatorNameSuffix", alternateName.suffix());
            duplicate = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(duplicate != null, "Duplicate chunk NPC fixture must be creatable");
            duplicate.m_20258_(duplicateImage);
            // Decoding alone must produce exactly the alternate key and must not reserve it.
            Set<String> alternateNameKeys = CultivatorNameSavedData.reservationKeysForGameTest(duplicate);
            touchedNameKeys.addAll(alternateNameKeys);
            helper.m_246336_(
                    alternateNameKeys.equals(Set.of(alternateName.canonical()))
                            && !names.isReservedForGameTest(alternateName.canonical()),
                    "Decoded duplicate must carry one proven-unoccupied alternate name");
            // Placed away from the canonical spot (x+3 vs x+1), so an admitted duplicate could not
            // pass as the canonical by position.
            duplicate.m_7678_(
                    center.m_123341_() + 3.5D,
                    center.m_123342_(),
                    center.m_123343_() + 0.5D,
                    0.0F,
                    0.0F);
            helper.m_246336_(
                    canonical.m_20148_().equals(duplicate.m_20148_()) && !duplicate.hasLevelCallbackAttached(),
                    "Detached chunk body must carry the canonical UUID before admission");
            // Feed the detached same-UUID body through the legacy chunk-load admission path.
            persistentEntityManager(level).m_157552_(Stream.of(duplicate));
            indexedCanonical = level.m_8791_(canonical.m_20148_());
            helper.m_246336_(
                    (indexedCanonical == null || indexedCanonical == canonical)
                            && persistentEntityManager(level).m_157550_(canonical.m_20148_())
                            && canonical.hasLevelCallbackAttached() && !canonical.isAddedToWorld(),
                    "Rejected duplicate must never displace or detach the canonical body");
            // The canonical body may be hidden from accessible sections, but no duplicate may show up there.
            List<WanderingCultivatorEntity> admittedBodies = level.m_6443_(
                    WanderingCultivatorEntity.class,
                    new AABB(center).m_82400_(8.0D),
                    npc -> canonicalId.equals(npc.m_20148_()));
            helper.m_246336_(
                    admittedBodies.isEmpty()
                            || admittedBodies.size() == 1 && admittedBodies.get(0) == canonical,
                    "Accessible sections may hide the canonical body but must never expose a duplicate");
            helper.m_246336_(
                    duplicate.m_213877_() && !duplicate.isAddedToWorld()
                            && !duplicate.hasLevelCallbackAttached(),
                    "Rejected chunk body must retire without an attached section callback");
            helper.m_246336_(
                    !names.isReservedForGameTest(alternateName.canonical())
                            && names.reservedNamesSnapshotForGameTest().equals(canonicalNameAuthority),
                    "Detached duplicate must not reserve its alternate cultivator name");
            helper.m_246336_(
                    requireSectMemberRow(data, sect.id, canonical.m_20148_()).equals(memberBefore)
                            && TimeStasisHandler.isEntityStopped(canonical)
                            && canonical.m_20182_().equals(positionBefore)
                            && canonical.m_20184_().equals(motionBefore)
                            && canonical.f_19797_ == tickBefore
                            && canonical.m_21525_() == noAiBefore
                            && canonical.m_20068_() == noGravityBefore
                            && !TimeStasisHandler.isEntityStopped(duplicate),
                    "Detached duplicate must not rewrite the sect row or Time Stasis owner");

            // A missing Difu level fails the test instead of skipping the cross-dimension case.
            ServerLevel difu = level.m_7654_().m_129880_(ModDimensions.DIFU);
            helper.m_246336_(
                    difu != null, "Cross-dimension duplicate regression requires the loaded Difu level");
            crossDimensionDuplicate = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(difu);
            helper.m_246336_(
                    crossDimensionDuplicate != null,
                    "Cross-dimension duplicate chunk NPC fixture must be creatable");
            crossDimensionDuplicate.m_20258_(duplicateImage.m_6426_());
            // Recorded so rollback covers any key the cross-dimension body might reserve.
            touchedNameKeys.addAll(CultivatorNameSavedData.reservationKeysForGameTest(crossDimensionDuplicate));
            crossDimensionDuplicate.m_7678_(
                    center.m_123341_() + 0.5D,
                    center.m_123342_(),
                    center.m_123343_() + 0.5D,
                    0.0F,
                    0.0F);
            // Without a transfer lease the Difu manager must reject it and must not index the UUID
            // there.
            helper.m_246336_(
                    canonical.m_20148_().equals(crossDimensionDuplicate.m_20148_())
                            && !crossDimensionDuplicate.hasAuthorizedDimensionTransferAdmission(),
                    "Bare cross-dimension legacy body must not possess a transfer lease");
            persistentEntityManager(difu).m_157552_(Stream.of(crossDimensionDuplicate));
            helper.m_246336_(
                    crossDimensionDuplicate.m_213877_()
                            && !crossDimensionDuplicate.isAddedToWorld()
                            && !crossDimensionDuplicate.hasLevelCallbackAttached()
                            && difu.m_8791_(canonical.m_20148_()) == null
                            && !persistentEntityManager(difu).m_157550_(canonical.m_20148_()),
                    "Unauthorized cross-dimension same-UUID body must fail legacy admission");
            indexedCanonical = level.m_8791_(canonical.m_20148_());
            helper.m_246336_(
                    (indexedCanonical == null || indexedCanonical == canonical)
                            && persistentEntityManager(level).m_157550_(canonical.m_20148_())
                            && canonical.hasLevelCallbackAttached() && !canonical.isAddedToWorld()
                            && requireSectMemberRow(data, sect.id, canonical.m_20148_()).equals(memberBefore)
                            && names.reservedNamesSnapshotForGameTest().equals(canonicalNameAuthority)
                            && !names.isReservedForGameTest(alternateName.canonical())
                            && TimeStasisHandler.isEntityStopped(canonical)
                            && !TimeStasisHandler.isEntityStopped(crossDimensionDuplicate)
                            && canonical.m_20182_().equals(positionBefore)
                            && canonical.m_20184_().equals(motionBefore)
                            && canonical.f_19797_ == tickBefore
                            && canonical.m_21525_() == noAiBefore
                            && canonical.m_20068_() == noGravityBefore,
                    "Cross-dimension rejection must leave one canonical body and no detached side effects");
        } finally {
            // Null checks and discardNpcBody tolerate fixtures that were never created because an
            // earlier step threw.
            if (canonical != null) {
                TimeStasisHandler.clearEntityRuntime(canonical);
            }
            discardNpcBody(crossDimensionDuplicate);
            discardNpcBody(duplicate);
            discardNpcBody(canonical);
            data.removeGeneratedSectRecordForGameTest(fixtureSectId);
            // Rolls back only keys this test touched, restoring them to the baseline.
            names.rollbackReservationsForGameTest(
                    level.m_7654_(), nameBaseline, touchedNameKeys);
        }

        // Runs only when the try block completed, and proves cleanup restored the exact baseline.
        assertNameReservations(
                helper,
                names,
                nameBaseline,
                "Duplicate admission cleanup must roll back only test-touched name keys");

        helper.m_177412_();
    }

    /**
     * 大规模延迟宗门 NPC 历史：全局恢复 NBT 的每个 key 的字节数必须保持有界。
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_n_deferred_nbt_bound",
            m_177047_ = 1L,
            m_177042_ = 400)
    public static void sectNRealHistoryKeepsGlobalDeferredNbtKeyBounded(GameTestHelper helper) {
        SectSavedData data = SectSavedData.get(helper.m_177100_());
        // Resets runtime and clears rows with this prefix so leftovers from earlier runs do not
        // change the row counts.
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        data.clearDeferredSectWorkForGameTest("sect_n_scale_");
        // 4096 jobs with 1024 revisited leaves 4096 - 1024 = 3072 rows that must stay globally
        // indexed, each with one payload and one journal row.
        int generated = 4096;
        int revisited = 1024;
        SectSettlementFeature.SectNScaleAudit audit =
                SectSettlementFeature.exerciseSectNScaleHistoryForGameTest(
                        helper.m_177100_(), data, generated, revisited);
        helper.m_246336_(
                audit.generated() == generated && audit.revisited() == revisited,
                "Scale path must generate all jobs and partially revisit the requested subset");
        helper.m_246336_(
                audit.remainingGlobalRows() == generated - revisited,
                "Only never-revisited COMPLETED keys should remain globally indexed, got "
                        + audit.remainingGlobalRows());
        helper.m_246336_(
                audit.payloadRows() == generated - revisited
                        && audit.journalRows() == generated - revisited,
                "Every unverified global row must retain one recovery payload/journal");

        int completedBytes = serializedNbtBytes(audit.completedGlobalImage());
        int partialBytes = serializedNbtBytes(audit.partialRevisitGlobalImage());
        // Integer division, floored at 1. For example, a 2,097,152-byte completed image gives
        // 2,097,152 / 4096 = 512 bytes per key.
        int completedPerKey = Math.max(1, completedBytes / generated);
        // Divided by the 3072 remaining rows, because revisited keys leave the global index.
        int partialPerKey = Math.max(1, partialBytes / (generated - revisited));
        helper.m_246336_(
                completedPerKey <= 1024 && partialPerKey <= 1024,
                "Global recovery outbox must remain O(key) with <=1024 bytes/key; completed="
                        + completedPerKey + ", partial=" + partialPerKey);
        // Per-key sizes may differ by at most 64 bytes. For example, 512 vs 560 passes and 512 vs
        // 600 fails.
        helper.m_246336_(
                Math.abs(completedPerKey - partialPerKey) <= 64,
                "Never-revisited recovery rows must not grow after restart; completed="
                        + completedPerKey + ", partial=" + partialPerKey);
        // Runs only if every assertion passed.
        data.clearDeferredSectWorkForGameTest("sect_n_scale_");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        helper.m_177412_();
    }

    private static void assertNameReservations(
            GameTestHelper helper,
            CultivatorNameSavedData names,
            Set<String> expected,
            String message) {
        // The message reports only the two set sizes, not which keys differ.
        Set<String> actual = names.reservedNamesSnapshotForGameTest();
        helper.m_246336_(
                actual.equals(expected),
                message + "; expected " + expected.size() + " keys but found " + actual.size());
    }

    /**
     * Always uses the NEUTRAL pool. Suffixes below 1 start at 1. Search is capped at one million
     * candidates and never past Integer.MAX_VALUE; the long arithmetic keeps start + offset from
     * overflowing. For example, a firstSuffix of Integer.MAX_VALUE - 1 tries two suffixes, then
     * throws.
     */
    private static CultivatorNames.NameRef firstUnreservedCultivatorName(
            CultivatorNameSavedData names,
            int surname,
            int given,
            int firstSuffix) {
        long start = Math.max(1L, firstSuffix);
        for (int offset = 0; offset < 1_000_000; offset++) {
            long suffix = start + offset;
            if (suffix > Integer.MAX_VALUE) {
                break;
            }
            CultivatorNames.NameRef candidate = new CultivatorNames.NameRef(
                    CultivatorNames.NamePool.NEUTRAL, surname, given, (int) suffix).normalized();
            if (!names.isReservedForGameTest(candidate.canonical())) {
                return candidate;
            }
        }
        throw new IllegalStateException("Could not find an unreserved cultivator name for UUID admission GameTest");
    }

    private static void rewriteChunkIntentState(CompoundTag image, String key, String state) {
        ListTag rows = image.m_128437_("teldavoSectDeferredWork", 10);
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag row = rows.m_128728_(index);
            if (key.equals(row.m_128461_("key"))) {
                row.m_128359_("state", state);
                return;
            }
        }
        throw new IllegalStateException("Missing chunk intent for split-save fixture " + key);
    }

    /**
     * Null-safe, so cleanup can pass fixtures that were never created.
     */
    private static void discardNpcBody(WanderingCultivatorEntity npc) {
        if (npc != null && !npc.m_213877_()) {
            npc.m_146870_();
        }
    }

    /**
     * 清理是按不变量逐项独立执行的。否则一个释放层面的异常会中止其余步骤，
     * 例如第一项失败时，方块、生成器状态或 UUID 回滚都不会再执行。
     */
    private static void cleanupPendingEntityStorageFixture() {
        PendingEntityStorageFixture context = pendingEntityStorageFixture;
        if (context == null) {
            return;
        }
        RuntimeException failure = null;
        failure = runCleanupStep(failure, () -> SectSettlementFeature.DeferredSectNpcSpawner.forceEntityStoragePendingForGameTest(
                context.level, context.npcPos, false));
        failure = runCleanupStep(failure, SectSettlementFeature.DeferredSectNpcSpawner::resetRuntimeForGameTest);
        failure = runCleanupStep(failure, () -> discardPendingEntityStorageBodies(context));
        failure = runCleanupStep(failure, () -> context.data.clearDeferredSectWorkForGameTest(context.deferredPrefix));
        // Sect record removal runs even if body discard or deferred-work clearing threw.
        failure = runCleanupStep(failure, () -> context.data.removeGeneratedSectRecordForGameTest(context.sectId));
        // 只有测试真正改动过方块后，才恢复原始方块。
        failure = runCleanupStep(failure, () -> {
            if (!context.blocksMutated) {
                return;
            }
            context.level.m_7731_(context.piecePos, context.pieceStateBefore, 3);
            context.level.m_7731_(context.npcSupportPos, context.npcSupportStateBefore, 3);
        });
        // Name rollback runs last, after bodies that might hold reservations have been discarded.
        failure = runCleanupStep(failure, () -> context.names.rollbackReservationsForGameTest(
                context.level.m_7654_(), context.nameBaseline, context.touchedNameKeys));

        // The field is cleared only when every step succeeded, so a later call repeats all steps,
        // including ones that already passed once.
        if (failure == null) {
            pendingEntityStorageFixture = null;
            return;
        }

        // 失败时保留 fixture，供下一次清理重试。
        throw failure;
    }

    /**
     * Keeps the first failure and attaches later ones to it as suppressed, so every step runs and
     * no failure is lost. Only RuntimeException is caught; an Error still stops the remaining
     * steps.
     */
    private static RuntimeException runCleanupStep(
            RuntimeException previousFailure,
            Runnable cleanup) {
        try {
            cleanup.run();
        } catch (RuntimeException exception) {
            if (previousFailure == null) {
                return exception;
            }
            previousFailure.addSuppressed(exception);
        }
        return previousFailure;
    }

    /**
     * Bodies are collected from the tracked set and from every level the server returns, by UUID
     * index and by scanning for either the NPC id or the sect id. A body that ended up in another
     * dimension is caught this way too. The LinkedHashSet keeps each instance once.
     */
    private static void discardPendingEntityStorageBodies(PendingEntityStorageFixture context) {
        Set<WanderingCultivatorEntity> bodies = new LinkedHashSet<>(context.trackedBodies);
        for (ServerLevel candidateLevel : context.level.m_7654_().m_129785_()) {
            if (candidateLevel.m_8791_(context.npcId) instanceof WanderingCultivatorEntity indexed) {
                bodies.add(indexed);
            }
            for (Entity entity : candidateLevel.m_8583_()) {
                if (entity instanceof WanderingCultivatorEntity npc
                        && (context.npcId.equals(npc.m_20148_())
                        || context.sectId.equals(npc.getSectId()))) {
                    bodies.add(npc);
                }
            }
        }
        // Time Stasis runtime is cleared before discard so UUID-keyed stasis state does not
        // outlive the body.
        for (WanderingCultivatorEntity body : bodies) {
            context.trackTouchedBody(body);
            TimeStasisHandler.clearEntityRuntime(body);
            discardNpcBody(body);
        }
    }

}
