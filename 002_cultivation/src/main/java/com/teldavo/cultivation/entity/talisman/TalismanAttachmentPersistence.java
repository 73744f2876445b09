/*
 * Saves and restores an attachment entity's state in two forms: a compound tag for world saves and
 * a byte buffer for the spawn packet. readAdditional rebuilds the plan and anchor identity on the
 * entity first, then fills the runtime controller's fields, clamping counters and resetting
 * transient scan state. writeAdditional writes the same keys that readAdditional reads, leaving
 * out empty or absent parts so the read side falls back to its defaults. writeSpawn and readSpawn
 * must keep the same field order, and both pass the plan through
 * TalismanAttachmentPlanSync.canonicalSpawnPlan.
 */
package com.teldavo.cultivation.entity.talisman;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;

/// NBT and spawn-buffer persistence for one runtime-backed attachment.
///
/// Reads and writes the talisman plan, anchor identity (kind / pos / face / living UUID),
/// runtime counters (owner, lineage, cursor, depth, orphan ticks) and trigger sub-states
/// (mechanism, polling, pending events), plus the spawn-buffer framing.
final class TalismanAttachmentPersistence {
    private TalismanAttachmentPersistence() {}

    static void readAdditional(TalismanAttachmentEntity entity,
            TalismanAttachmentRuntimeController runtime,
            CompoundTag output) {
        // Plan and anchor identity are restored before the runtime state.
        CompoundTag planTag = output.m_128425_("TalismanPlan", 10)
                ? output.m_128469_("TalismanPlan").m_6426_()
                : new CompoundTag();
        // A missing or unrecognised kind name falls back to BLOCK inside readAnchorKind rather
        // than failing the load.
        TalismanAttachmentEntity.AnchorKind anchorKind = readAnchorKind(output);
        // Without a stored position the anchor starts at the origin constant.
        BlockPos anchorBlockPos = output.m_128441_("AnchorBlockPos")
                ? BlockPos.m_122022_(output.m_128454_("AnchorBlockPos"))
                : BlockPos.f_121853_;
        Direction anchorFace = Direction.m_122402_(
                output.m_128461_("AnchorFace"));
        // A face name that matches no Direction yields null and is treated as UP.
        if (anchorFace == null) {
            anchorFace = Direction.UP;
        }
        UUID anchorLivingUuid = output.m_128403_("AnchorLiving")
                ? output.m_128342_("AnchorLiving")
                : null;
        // Identity is handed to the entity before readRuntimeState, so the plan is in place when
        // the runtime classifies it.
        entity.restorePersistentIdentity(
                planTag, anchorKind, anchorBlockPos, anchorFace, anchorLivingUuid);
        readRuntimeState(runtime, output);
    }

    private static TalismanAttachmentEntity.AnchorKind readAnchorKind(CompoundTag tag) {
        // Any name that matches no enum constant makes valueOf throw, and the catch maps that to
        // BLOCK.
        try {
            return TalismanAttachmentEntity.AnchorKind.valueOf(
                    tag.m_128461_("AnchorKind"));
        } catch (IllegalArgumentException ignored) {
            return TalismanAttachmentEntity.AnchorKind.BLOCK;
        }
    }

    private static void readRuntimeState(TalismanAttachmentRuntimeController runtime,
            CompoundTag tag) {
        runtime.ownerUuid = tag.m_128403_("Owner")
                ? tag.m_128342_("Owner") : null;
        // A save with no lineage gets a fresh random id; writeRuntimeState always writes it, so
        // the id is stable from the next save on.
        runtime.lineageId = tag.m_128403_("Lineage")
                ? tag.m_128342_("Lineage")
                : UUID.randomUUID();
        // Negative cursors are lifted to zero, e.g. -5 becomes 0.
        runtime.cursor = Math.max(0, tag.m_128451_("Cursor"));
        // Depth is clamped to the range 0 to 3, so a stored 7 loads as 3.
        runtime.depth = Mth.m_14045_(
                tag.m_128451_("Depth"),
                0, 3);
        runtime.resolved = tag.m_128471_("Resolved");
        // Orphan ticks are clamped to 0 to 100, so 250 loads as 100.
        runtime.orphanTicks = Mth.m_14045_(
                tag.m_128451_("OrphanTicks"), 0, 100);
        // Classification runs after the plan-bearing fields and before readMechanismState, which
        // asks isMechanismTrigger.
        runtime.classifyPlan();
        // A missing scan time loads as Long.MIN_VALUE, the lowest possible tick value.
        runtime.nextTriggerScanAt = tag.m_128425_("NextTriggerScanAt", 4)
                ? tag.m_128454_("NextTriggerScanAt")
                : Long.MIN_VALUE;
        runtime.pendingDivineSense = false;
        readMechanismState(runtime, tag);
        // Both sub-states receive null when their key is absent or not a compound.
        runtime.restorePendingEventSignal(
                tag.m_128425_("PendingEventSignal", 10)
                        ? tag.m_128469_("PendingEventSignal") : null);
        runtime.restorePollingState(
                tag.m_128425_("TriggerPollingState", 10)
                        ? tag.m_128469_("TriggerPollingState") : null);
        // Transient scan state is reset after load.
        runtime.missingSupportScans = 0;
        // The retry counter restarts at 1 on every load instead of being read from the tag.
        runtime.executionRetryTicks = 1;
        runtime.clearAntiAirObservations();
    }

    private static void readMechanismState(TalismanAttachmentRuntimeController runtime,
            CompoundTag tag) {
        runtime.mechanismStateInitialized =
                tag.m_128471_("MechanismStateInitialized");
        // Powered and pending-edge flags count only when the state was marked initialized;
        // otherwise both load as false.
        runtime.mechanismPowered = runtime.mechanismStateInitialized
                && tag.m_128471_("MechanismPowered");
        runtime.pendingMechanismEdge = runtime.mechanismStateInitialized
                && tag.m_128471_("PendingMechanismEdge");
        // For a non-mechanism plan all mechanism state is reset, whatever the tag held.
        if (!runtime.isMechanismTrigger()) {
            runtime.resetMechanismState();
        } else if (runtime.pendingMechanismEdge) {
            // A loaded pending edge turns maintenanceScan off.
            runtime.maintenanceScan = false;
        }
    }

    // ------------------------------------------------------------------
    // Final persistence
    // ------------------------------------------------------------------

    static void writeAdditional(TalismanAttachmentEntity entity,
            TalismanAttachmentRuntimeController runtime,
            CompoundTag output) {
        CompoundTag planTag = entity.encodedPlanInternal();
        // An empty plan is not written, and readAdditional then substitutes an empty tag, so the
        // round trip matches.
        if (!planTag.m_128456_()) {
            output.m_128365_("TalismanPlan", planTag.m_6426_());
        }
        output.m_128359_("AnchorKind",
                entity.configuredAnchorKind().name());
        output.m_128356_("AnchorBlockPos",
                entity.anchorBlockPos().m_121878_());
        output.m_128359_("AnchorFace",
                entity.configuredAnchorFace().m_122433_());
        UUID anchorLivingUuid = entity.anchorLivingUuidInternal();
        // The living UUID key is written only when present, matching the presence check on read.
        if (anchorLivingUuid != null) {
            output.m_128362_("AnchorLiving", anchorLivingUuid);
        }
        writeRuntimeState(runtime, output);
    }

    private static void writeRuntimeState(TalismanAttachmentRuntimeController runtime,
            CompoundTag tag) {
        if (runtime.ownerUuid != null) {
            tag.m_128362_("Owner", runtime.ownerUuid);
        }
        // Lineage is always written, so later loads keep the same id instead of generating a new
        // one.
        tag.m_128362_("Lineage", runtime.lineageId);
        tag.m_128405_("Cursor", runtime.cursor);
        tag.m_128405_("Depth", runtime.depth);
        tag.m_128379_("Resolved", runtime.resolved);
        tag.m_128405_("OrphanTicks", runtime.orphanTicks);
        tag.m_128356_("NextTriggerScanAt", runtime.nextTriggerScanAt);
        // Mechanism keys are stored only for mechanism triggers; for other plans they are absent
        // on read, so initialized loads as false.
        if (runtime.isMechanismTrigger()) {
            tag.m_128379_("MechanismStateInitialized",
                    runtime.mechanismStateInitialized);
            tag.m_128379_("MechanismPowered", runtime.mechanismPowered);
            tag.m_128379_("PendingMechanismEdge",
                    runtime.pendingMechanismEdge);
        }
        CompoundTag pendingEvent = runtime.savePendingEventSignal();
        if (pendingEvent != null) {
            tag.m_128365_("PendingEventSignal", pendingEvent);
        }
        CompoundTag pollingState = runtime.savePollingState();
        // An empty polling state is omitted, and the read side then passes null to
        // restorePollingState.
        if (!pollingState.m_128456_()) {
            tag.m_128365_("TriggerPollingState", pollingState);
        }
    }

    // ------------------------------------------------------------------
    // Spawn codec: canonicalized plan, anchor position, optional owner UUID
    // and optional anchor living UUID.
    // ------------------------------------------------------------------

    static void writeSpawn(TalismanAttachmentEntity entity,
            TalismanAttachmentRuntimeController runtime,
            FriendlyByteBuf output) {
        // The plan is canonicalized before sending, so a plan that fails to decode, is not in
        // attach mode or does not compile goes out as an empty tag.
        output.m_130079_(TalismanAttachmentPlanSync.canonicalSpawnPlan(entity.encodedPlanInternal()));
        output.m_130064_(entity.anchorBlockPos());
        // Each optional UUID is preceded by a presence flag; readSpawn reads flag then UUID in
        // this same order.
        output.writeBoolean(runtime.ownerUuid != null);
        if (runtime.ownerUuid != null) {
            output.m_130077_(runtime.ownerUuid);
        }
        UUID anchorLivingUuid = entity.anchorLivingUuidInternal();
        output.writeBoolean(anchorLivingUuid != null);
        if (anchorLivingUuid != null) {
            output.m_130077_(anchorLivingUuid);
        }
    }

    static void readSpawn(TalismanAttachmentEntity entity,
            TalismanAttachmentRuntimeController runtime,
            FriendlyByteBuf input) {
        // The received plan is canonicalized again, so the client gets only an attach-mode plan
        // that compiles, or an empty tag.
        CompoundTag planTag =
                TalismanAttachmentPlanSync.canonicalSpawnPlan(input.m_130260_());
        BlockPos pos = input.m_130135_();
        UUID ownerUuid = input.readBoolean() ? input.m_130259_() : null;
        UUID anchorLivingUuid = input.readBoolean() ? input.m_130259_() : null;
        // The spawn frame carries no anchor kind or face; only plan, position and living UUID
        // reach restoreSpawnIdentity.
        entity.restoreSpawnIdentity(planTag, pos, anchorLivingUuid);
        runtime.setOwnerUuid(ownerUuid);
    }
}
