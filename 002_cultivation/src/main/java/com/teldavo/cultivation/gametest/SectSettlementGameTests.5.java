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

/**
 * Game tests for sect settlements: same-UUID NPC bodies arriving by chunk load must not disturb
 * the admitted body, and deferred sect work must stay bounded in saved NBT.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {
    /**
     * Holds the pending-entity-storage fixture until its cleanup finishes without failure; a
     * failed cleanup leaves it set so the whole sequence can run again.
     */
    private static PendingEntityStorageFixture pendingEntityStorageFixture;

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_uuid_duplicate_admission", m_177047_ = 1L, m_177042_ = 100)
    public static void duplicateChunkNpcAdmissionHasNoDetachedBodySideEffects(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        String fixtureSectId = sectIdFor(level, center);
        SectSavedData data = SectSavedData.get(level);
        CultivatorNameSavedData names = CultivatorNameSavedData.get(level);
        // Baseline taken before any reservation, so the test can compare against it and roll back
        // to it at the end.
        Set<String> nameBaseline = names.reservedNamesSnapshotForGameTest();
        Set<String> touchedNameKeys = new LinkedHashSet<>();
        SectSavedData.SectRecord sect = null;
        WanderingCultivatorEntity canonical = null;
        WanderingCultivatorEntity duplicate = null;
        WanderingCultivatorEntity crossDimensionDuplicate = null;
        try {
            // Drops any record left by an earlier run, so getOrCreateGeneratedSect builds a fresh
            // sect instead of reusing stale members.
            data.removeGeneratedSectRecordForGameTest(fixtureSectId);
            sect = data.getOrCreateGeneratedSect(level, 104209113677826L, center, false, 32);
            canonical = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(canonical != null, "Canonical sect NPC fixture must be creatable");
            CultivatorNames.NameRef canonicalName = firstUnreservedCultivatorName(names, 7, 11, 1);
            touchedNameKeys.add(canonicalName.canonical());
            canonical.setCultivatorName(canonicalName);
            BlockPos canonicalPos = center.m_7918_(1, 0, 0);
            canonical.m_7678_(canonicalPos.m_123341_() + 0.5, canonicalPos.m_123342_(), canonicalPos.m_123343_() + 0.5,
                    0.0F, 0.0F);
            canonical.assignSectMembership(sect.id, sect.name, SectRole.GUARD_DISCIPLE, canonicalPos,
                    null, null, null, false);
            prepareArrayAlertGuardForGameTest(canonical);
            canonical.m_21530_();
            helper.m_246336_(level.m_7967_(canonical),
                    "Canonical sect NPC must pass fresh-entity admission");
            data.registerNpcMember(canonical, sect.id, SectRole.GUARD_DISCIPLE, canonicalPos, null, null, null);
            // Production admission may reserve more keys than the one canonical name, so the
            // expected set is the baseline plus whatever the admitted body actually holds.
            Set<String> canonicalNameKeys = CultivatorNameSavedData.reservationKeysForGameTest(canonical);
            touchedNameKeys.addAll(canonicalNameKeys);
            Set<String> canonicalNameAuthority = new LinkedHashSet<>(nameBaseline);
            canonicalNameAuthority.addAll(canonicalNameKeys);
            UUID canonicalId = canonical.m_20148_();
            assertNameReservations(helper, names, canonicalNameAuthority,
                    "Canonical admission must reserve exactly its production name keys");

            // An inventory item is synced into the member row so the row holds heldItems; an
            // unchanged row later shows the duplicates did not rewrite it.
            canonical.m_35311_().m_6836_(0, new ItemStack(Items.f_41837_, 7));
            canonical.m_35311_().m_6596_();
            SectSavedData.syncNpcInventorySnapshot(canonical);
            helper.m_246336_(canonical.hasLevelCallbackAttached() && canonical.isAddedToWorld()
                            && persistentEntityManager(level).m_157550_(canonical.m_20148_()),
                    "Canonical fixture must own its UUID before the duplicate chunk body arrives");
            // Time Stasis is keyed by UUID, so a same-UUID duplicate could take it over; the later
            // checks require that it never does.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(canonical, 80)
                            && TimeStasisHandler.isEntityStopped(canonical),
                    "Canonical NPC must begin with UUID-keyed Time Stasis authority");
            CompoundTag memberBefore = requireSectMemberRow(data, sect.id, canonical.m_20148_());
            helper.m_246336_(!memberBefore.m_128437_("heldItems", 10).isEmpty(),
                    "Canonical member snapshot must contain inventory evidence for side-effect audit");
            // Snapshots of position, motion, tick count and the two flags, compared after each
            // re-add to prove nothing was replayed or reset.
            Vec3 positionBefore = canonical.m_20182_();
            Vec3 motionBefore = canonical.m_20184_();
            int tickBefore = canonical.f_19797_;
            boolean noAiBefore = canonical.m_21525_();
            boolean noGravityBefore = canonical.m_20068_();

            // Hides the canonical body while it keeps its manager callback, mimicking a section
            // that is unloaded but still owned.
            canonical.onRemovedFromWorld();
            helper.m_246336_(!canonical.m_213877_() && !canonical.isAddedToWorld()
                            && canonical.hasLevelCallbackAttached(),
                    "Legacy callback fixture must be hidden while retaining manager ownership");
            persistentEntityManager(level).m_157552_(Stream.of(canonical));
            Entity indexedCanonical = level.m_8791_(canonical.m_20148_());
            // The lookup may return null because a hidden body need not be indexed; it must never
            // return another instance.
            helper.m_246336_((indexedCanonical == null || indexedCanonical == canonical)
                            && persistentEntityManager(level).m_157550_(canonical.m_20148_())
                            && canonical.hasLevelCallbackAttached() && !canonical.isAddedToWorld(),
                    "Same-instance legacy re-add must preserve the hidden canonical admission flag");
            helper.m_246336_(requireSectMemberRow(data, sect.id, canonical.m_20148_()).equals(memberBefore)
                            && names.reservedNamesSnapshotForGameTest().equals(canonicalNameAuthority)
                            && TimeStasisHandler.isEntityStopped(canonical)
                            && canonical.m_20182_().equals(positionBefore)
                            && canonical.m_20184_().equals(motionBefore)
                            && canonical.f_19797_ == tickBefore
                            && canonical.m_21525_() == noAiBefore
                            && canonical.m_20068_() == noGravityBefore,
                    "Same-instance legacy re-add must not replay name, sect, or Time Stasis effects");

            CompoundTag duplicateImage = new CompoundTag();
            canonical.m_20240_(duplicateImage);
            // The duplicate image gets an empty ExtInventory list in place of the canonical's
            // saved one.
            duplicateImage.m_128365_("ExtInventory", new ListTag());
            // Searching from the canonical suffix plus one with the same surname and given indexes
            // yields a name that differs from the canonical one and is not yet reserved.
            CultivatorNames.NameRef alternateName = firstUnreservedCultivatorName(names,
                    canonical.getSurnameIdx(), canonical.getGivenIdx(), canonicalName.suffix() + 1);
            helper.m_246336_(!names.isReservedForGameTest(alternateName.canonical()),
                    "Duplicate alternate name must be unoccupied before NBT decoding");
            touchedNameKeys.add(alternateName.canonical());
            // These overwrite the saved name fields so that decoding the image produces the
            // alternate name, not the canonical one.
            duplicateImage.m_128405_("cultivatorNameFormat", 2);
            duplicateImage.m_128405_("cultivatorNamePool", alternateName.pool().ordinal());
            duplicateImage.m_128405_("surnameIdx", alternateName.surnameIdx());
            duplicateImage.m_128405_("givenIdx", alternateName.givenIdx());
            duplicateImage.m_128405_("cultivatorNameSuffix", alternateName.suffix());

            duplicate = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(duplicate != null, "Duplicate chunk NPC fixture must be creatable");
            // Decoding the image gives the duplicate the canonical UUID while it has no level
            // callback, which is the detached chunk body under test.
            duplicate.m_20258_(duplicateImage);
            Set<String> alternateNameKeys = CultivatorNameSavedData.reservationKeysForGameTest(duplicate);
            touchedNameKeys.addAll(alternateNameKeys);
            helper.m_246336_(alternateNameKeys.equals(Set.of(alternateName.canonical()))
                            && !names.isReservedForGameTest(alternateName.canonical()),
                    "Decoded duplicate must carry one proven-unoccupied alternate name");
            // Placed three blocks from center, inside the eight-block search box used below.
            duplicate.m_7678_(center.m_123341_() + 3.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0F, 0.0F);
            helper.m_246336_(canonical.m_20148_().equals(duplicate.m_20148_())
                            && !duplicate.hasLevelCallbackAttached(),
                    "Detached chunk body must carry the canonical UUID before admission");

            persistentEntityManager(level).m_157552_(Stream.of(duplicate));
            // 可达区块可以按 UUID 暂时隐藏原身体，但重复的区块体既不能取代它，也不能让它脱离。
            indexedCanonical = level.m_8791_(canonical.m_20148_());
            helper.m_246336_((indexedCanonical == null || indexedCanonical == canonical)
                            && persistentEntityManager(level).m_157550_(canonical.m_20148_())
                            && canonical.hasLevelCallbackAttached() && !canonical.isAddedToWorld(),
                    "Rejected duplicate must never displace or detach the canonical body");
            List<WanderingCultivatorEntity> admittedBodies = level.m_6443_(
                    WanderingCultivatorEntity.class, new AABB(center).m_82400_(8.0),
                    npc -> canonicalId.equals(npc.m_20148_()));
            // && binds tighter than ||, so this accepts either no visible body or exactly one that
            // is the canonical instance.
            helper.m_246336_(admittedBodies.isEmpty() || admittedBodies.size() == 1
                            && admittedBodies.get(0) == canonical,
                    "Accessible sections may hide the canonical body but must never expose a duplicate");
            helper.m_246336_(duplicate.m_213877_() && !duplicate.isAddedToWorld()
                            && !duplicate.hasLevelCallbackAttached(),
                    "Rejected chunk body must retire without an attached section callback");
            helper.m_246336_(!names.isReservedForGameTest(alternateName.canonical())
                            && names.reservedNamesSnapshotForGameTest().equals(canonicalNameAuthority),
                    "Detached duplicate must not reserve its alternate cultivator name");
            helper.m_246336_(requireSectMemberRow(data, sect.id, canonical.m_20148_()).equals(memberBefore)
                            && TimeStasisHandler.isEntityStopped(canonical)
                            && canonical.m_20182_().equals(positionBefore)
                            && canonical.m_20184_().equals(motionBefore)
                            && canonical.f_19797_ == tickBefore
                            && canonical.m_21525_() == noAiBefore
                            && canonical.m_20068_() == noGravityBefore
                            && !TimeStasisHandler.isEntityStopped(duplicate),
                    "Detached duplicate must not rewrite the sect row or Time Stasis owner");

            // 另一维度中同一 UUID 的裸持久化体没有转移租约：它既不能进入目标维度的索引，
            // 也不能附着到 section，名字/sect 行/Time Stasis 必须保持原 owner 的状态。
            ServerLevel difu = level.m_7654_().m_129880_(ModDimensions.DIFU);
            // The cross-dimension step needs the Difu level loaded; if it is not, the assertion
            // fails and the finally block still cleans up.
            helper.m_246336_(difu != null,
                    "Cross-dimension duplicate regression requires the loaded Difu level");
            crossDimensionDuplicate = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(difu);
            helper.m_246336_(crossDimensionDuplicate != null,
                    "Cross-dimension duplicate chunk NPC fixture must be creatable");
            crossDimensionDuplicate.m_20258_(duplicateImage.m_6426_());
            touchedNameKeys.addAll(CultivatorNameSavedData.reservationKeysForGameTest(crossDimensionDuplicate));
            crossDimensionDuplicate.m_7678_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5,
                    0.0F, 0.0F);
            helper.m_246336_(canonical.m_20148_().equals(crossDimensionDuplicate.m_20148_())
                            && !crossDimensionDuplicate.hasAuthorizedDimensionTransferAdmission(),
                    "Bare cross-dimension legacy body must not possess a transfer lease");
            // This body has no transfer lease, so admission in Difu must leave nothing indexed
            // there under the canonical UUID.
            persistentEntityManager(difu).m_157552_(Stream.of(crossDimensionDuplicate));
            helper.m_246336_(crossDimensionDuplicate.m_213877_() && !crossDimensionDuplicate.isAddedToWorld()
                            && !crossDimensionDuplicate.hasLevelCallbackAttached()
                            && difu.m_8791_(canonical.m_20148_()) == null
                            && !persistentEntityManager(difu).m_157550_(canonical.m_20148_()),
                    "Unauthorized cross-dimension same-UUID body must fail legacy admission");
            indexedCanonical = level.m_8791_(canonical.m_20148_());
            helper.m_246336_((indexedCanonical == null || indexedCanonical == canonical)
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
            // Time Stasis runtime is cleared before the bodies are discarded. discardNpcBody skips
            // null and retired bodies, so a partly built fixture is cleaned without extra checks.
            if (canonical != null) {
                TimeStasisHandler.clearEntityRuntime(canonical);
            }
            discardNpcBody(crossDimensionDuplicate);
            discardNpcBody(duplicate);
            discardNpcBody(canonical);
            data.removeGeneratedSectRecordForGameTest(fixtureSectId);
            // Name rollback runs last and covers only touchedNameKeys, so reservations made
            // elsewhere survive.
            names.rollbackReservationsForGameTest(level.m_7654_(), nameBaseline, touchedNameKeys);
        }
        // Reached only when the try block finished without throwing; it checks that the rollback
        // restored the exact baseline.
        assertNameReservations(helper, names, nameBaseline,
                "Duplicate admission cleanup must roll back only test-touched name keys");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_n_deferred_nbt_bound", m_177047_ = 1L, m_177042_ = 400)
    public static void sectNRealHistoryKeepsGlobalDeferredNbtKeyBounded(GameTestHelper helper) {
        SectSavedData data = SectSavedData.get(helper.m_177100_());
        // Runtime and prefixed rows are cleared first so the audit counts only this run's jobs;
        // they are cleared again at the end.
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        data.clearDeferredSectWorkForGameTest("sect_n_scale_");
        int generated = 4096;
        int revisited = 1024;
        SectSettlementFeature.SectNScaleAudit audit =
                SectSettlementFeature.exerciseSectNScaleHistoryForGameTest(
                        helper.m_177100_(), data, generated, revisited);
        helper.m_246336_(audit.generated() == generated
                        && audit.revisited() == revisited,
                "Scale path must generate all jobs and partially revisit the requested subset");
        // With 4096 generated and 1024 revisited, 3072 never-revisited keys must stay indexed,
        // each with one payload and one journal row.
        helper.m_246336_(audit.remainingGlobalRows() == generated - revisited,
                "Only never-revisited COMPLETED keys should remain globally indexed, got "
                        + audit.remainingGlobalRows());
        helper.m_246336_(audit.payloadRows() == generated - revisited
                        && audit.journalRows() == generated - revisited,
                "Every unverified global row must retain one recovery payload/journal");

        // Per-key cost: the completed image is divided by all 4096 keys and the partial image by
        // the 3072 left, so 3,145,728 bytes gives 768 per key. Math.max keeps a tiny image at 1
        // rather than 0.
        int completedBytes = serializedNbtBytes(audit.completedGlobalImage());
        int partialBytes = serializedNbtBytes(audit.partialRevisitGlobalImage());
        int completedPerKey = Math.max(1, completedBytes / generated);
        int partialPerKey = Math.max(1, partialBytes
                / (generated - revisited));
        helper.m_246336_(completedPerKey <= 1024 && partialPerKey <= 1024,
                "Global recovery outbox must remain O(key) with <=1024 bytes/key; completed="
                        + completedPerKey + ", partial=" + partialPerKey);
        // A gap over 64 bytes per key means the surviving rows grew when the others were
        // revisited.
        helper.m_246336_(Math.abs(completedPerKey - partialPerKey) <= 64,
                "Never-revisited recovery rows must not grow after restart; completed=" + completedPerKey
                        + ", partial=" + partialPerKey);
        data.clearDeferredSectWorkForGameTest("sect_n_scale_");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        helper.m_177412_();
    }

    private static void assertNameReservations(GameTestHelper helper,
                                               CultivatorNameSavedData names,
                                               Set<String> expected,
                                               String message) {
        Set<String> actual = names.reservedNamesSnapshotForGameTest();
        helper.m_246336_(actual.equals(expected),
                message + "; expected " + expected.size() + " keys but found " + actual.size());
    }

    // 从 firstSuffix 起逐个尝试 NEUTRAL 姓名池的后缀，返回第一个 canonical 键未被占用的名字。
    private static CultivatorNames.NameRef firstUnreservedCultivatorName(CultivatorNameSavedData names,
                                                                         int surname,
                                                                         int given,
                                                                         int firstSuffix) {
        // The start is clamped to at least 1, and the suffix is computed as a long so the search
        // stops at Integer.MAX_VALUE instead of wrapping to negative suffixes.
        long start = Math.max(1L, firstSuffix);
        // At most one million candidates are tried before giving up with an exception.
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

    // 把区块延迟工作列表中指定 key 的行改写为给定状态；找不到该行时抛出异常。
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

    private static void discardNpcBody(WanderingCultivatorEntity npc) {
        // Null bodies and bodies already flagged by m_213877_ are skipped, so cleanup can call
        // this on fixtures that were never created or were already rejected.
        if (npc != null && !npc.m_213877_()) {
            npc.m_146870_();
        }
    }

    // 每个清理步骤都独立执行，异常被收集后在最后统一抛出；只有全部成功才清空夹具引用。
    private static void cleanupPendingEntityStorageFixture() {
        PendingEntityStorageFixture context = pendingEntityStorageFixture;
        if (context == null) {
            return;
        }
        RuntimeException failure = null;
        // 先解除强制的实体存储挂起，再重置延迟生成运行时。
        failure = runCleanupStep(failure,
                () -> SectSettlementFeature.DeferredSectNpcSpawner.forceEntityStoragePendingForGameTest(
                        context.level, context.npcPos, false));
        failure = runCleanupStep(failure, SectSettlementFeature.DeferredSectNpcSpawner::resetRuntimeForGameTest);
        failure = runCleanupStep(failure, () -> discardPendingEntityStorageBodies(context));
        failure = runCleanupStep(failure,
                () -> context.data.clearDeferredSectWorkForGameTest(context.deferredPrefix));
        failure = runCleanupStep(failure,
                () -> context.data.removeGeneratedSectRecordForGameTest(context.sectId));
        failure = runCleanupStep(failure, () -> {
            // Blocks are restored only if the fixture changed them; otherwise the saved states are
            // not written back.
            if (!context.blocksMutated) {
                return;
            }
            context.level.m_7731_(context.piecePos, context.pieceStateBefore, 3);
            context.level.m_7731_(context.npcSupportPos, context.npcSupportStateBefore, 3);
        });
        // Name rollback comes last so that bodies discarded in earlier steps no longer hold the
        // keys being released.
        failure = runCleanupStep(failure,
                () -> context.names.rollbackReservationsForGameTest(context.level.m_7654_(),
                        context.nameBaseline, context.touchedNameKeys));
        if (failure == null) {
            pendingEntityStorageFixture = null;
            return;
        }
        throw failure;
    }

    /**
     * The first failure is returned and kept as the primary one; later failures are attached to it
     * as suppressed. Only RuntimeException is caught, so an Error stops the remaining steps.
     */
    private static RuntimeException runCleanupStep(RuntimeException previousFailure, Runnable cleanup) {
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

    private static void discardPendingEntityStorageBodies(PendingEntityStorageFixture context) {
        // Starts from the tracked bodies; the LinkedHashSet collapses the same instance found by
        // several routes into one entry.
        Set<WanderingCultivatorEntity> bodies = new LinkedHashSet<>(context.trackedBodies);
        // Every level is scanned because a body with the fixture UUID or sect id may have been
        // admitted in another dimension.
        for (ServerLevel candidateLevel : context.level.m_7654_().m_129785_()) {
            if (candidateLevel.m_8791_(context.npcId) instanceof WanderingCultivatorEntity indexed) {
                bodies.add(indexed);
            }
            for (Entity entity : candidateLevel.m_8583_()) {
                if (entity instanceof WanderingCultivatorEntity npc
                        && (context.npcId.equals(npc.m_20148_()) || context.sectId.equals(npc.getSectId()))) {
                    bodies.add(npc);
                }
            }
        }
        // Each body is recorded through trackTouchedBody before its Time Stasis runtime is cleared
        // and it is discarded.
        for (WanderingCultivatorEntity body : bodies) {
            context.trackTouchedBody(body);
            TimeStasisHandler.clearEntityRuntime(body);
            discardNpcBody(body);
        }
    }

}
