/*
 * Moves talisman projectile state between a CompoundTag save, a FriendlyByteBuf spawn packet and
 * the entity's fields, then checks loaded state against the projectile's encoded plan. read clears
 * serializedStateMalformed, then runs the core, manifestation, evolution and authority readers in
 * that order; each reader may set the flag but none clears it. validateSavedPlan refuses a
 * projectile in any of these cases: the flag is set, its plan fails to prepare or to match its
 * execution source, or its fields disagree with the compiled manifestation whose slot is cursor
 * minus one. normalizeExpiry later fills in or caps expiresAtGameTime against the current game
 * time.
 */
package com.teldavo.cultivation.entity.talisman;

import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanOperation;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.event.ProjectileReflectionSupport;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanExecutionSource;
import com.teldavo.cultivation.talisman.TalismanExecutor;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** NBT, spawn-packet, saved-plan validation and expiry normalization for talisman projectiles; malformed saves are flagged and fail validation. */
final class TalismanProjectilePersistence {
    /**
     * Key names shared by the reader and the writer, so both sides spell them the same way.
     */
    private static final String NBT_PLAN = "Plan";
    private static final String NBT_TARGET_LAST_KNOWN_POS = "TargetLastKnownPos";
    private static final String NBT_EXECUTION_SOURCE = "ExecutionSource";

    private TalismanProjectilePersistence() {
    }

    /**
     * The flag is reset here because every sub-reader only ever sets it, so a stale true from an
     * earlier load would otherwise survive. readExtraEvolutions and readPiercedEntities run inside
     * readManifestation. The generic damage multiplier is cleared only after every field is
     * loaded.
     */
    static void read(TalismanProjectileEntity projectile, CompoundTag tag) {
        projectile.serializedStateMalformed = false;
        readCore(projectile, tag);
        readManifestation(projectile, tag);
        readEvolutionState(projectile, tag);
        readAuthorityState(projectile, tag);
        ProjectileReflectionSupport.clearGenericDamageMultiplier(projectile);
    }

    private static void readCore(TalismanProjectileEntity projectile, CompoundTag tag) {
        // A missing Plan key gives an empty CompoundTag. writeCore only writes Plan when the
        // m_128456_ check on the plan fails, so such a plan is not written back.
        projectile.encodedPlan = tag.m_128425_(NBT_PLAN, 10) ? tag.m_128469_(NBT_PLAN).m_6426_() : new CompoundTag();
        // Math.max keeps the cursor at zero or above. validateSavedPlan compares it with a
        // compiled slot index plus one.
        projectile.cursor = Math.max(0, tag.m_128451_("Cursor"));
        projectile.depth = Mth.m_14045_(tag.m_128451_("Depth"), 0, 3);
        projectile.resolved = tag.m_128471_("Resolved");
        projectile.lifetimeTicks = Mth.m_14045_(tag.m_128451_("Lifetime"), 0, 600);
        projectile.travelledDistance = Mth.m_14008_(tag.m_128459_("Travelled"), 0.0D, 256.0D);
        projectile.damageMultiplier = TalismanProjectileSupport.clampDamageMultiplier(tag.m_128457_("DamageMultiplier"));
        projectile.destructionMultiplier = TalismanProjectileSupport.clampDestructionMultiplier(tag.m_128457_("DestructionMultiplier"));
        // An absent ExecutionSource quietly means TALISMAN. If the key is present but fails the
        // second tag check, or bySerializedName finds no match, the source still falls back to
        // TALISMAN but the save is flagged malformed.
        if (!tag.m_128441_(NBT_EXECUTION_SOURCE)) {
            projectile.executionSource = TalismanExecutionSource.TALISMAN;
        } else if (!tag.m_128425_(NBT_EXECUTION_SOURCE, 8)) {
            projectile.executionSource = TalismanExecutionSource.TALISMAN;
            projectile.serializedStateMalformed = true;
        } else {
            java.util.Optional<TalismanExecutionSource> decoded = TalismanExecutionSource.bySerializedName(tag.m_128461_(NBT_EXECUTION_SOURCE));
            projectile.executionSource = decoded.orElse(TalismanExecutionSource.TALISMAN);
            if (decoded.isEmpty()) {
                projectile.serializedStateMalformed = true;
            }
        }
    }

    private static void readManifestation(TalismanProjectileEntity projectile, CompoundTag tag) {
        boolean hasType = tag.m_128441_("ManifestationType");
        TalismanManifestationType decoded = hasType ? readManifestationType(tag.m_128461_("ManifestationType"))
            : TalismanManifestationType.FIREBALL;
        // Absence alone is not an error and yields FIREBALL. A present value is flagged if it
        // fails the tag check or if readManifestationType returns null, for example a valid enum
        // name that isProjectileType rejects. In that case the type still falls back to FIREBALL.
        projectile.serializedStateMalformed |= hasType && (!tag.m_128425_("ManifestationType", 8) || decoded == null);
        projectile.manifestationType = decoded == null ? TalismanManifestationType.FIREBALL : decoded;
        projectile.homing = tag.m_128471_("Homing");
        projectile.remainingPierces = Mth.m_14045_(tag.m_128451_("RemainingPierces"), 0, 3);
        projectile.pullApplications = Mth.m_14045_(tag.m_128451_("PullApplications"), 0, 3);
        readExtraEvolutions(projectile, tag);
        // A Target entry that exists but fails the m_128403_ check is flagged, and targetUuid is
        // then left null. targetReference is cleared on every load.
        if (tag.m_128441_("Target") && !tag.m_128403_("Target")) {
            projectile.serializedStateMalformed = true;
        }
        projectile.targetUuid = tag.m_128403_("Target") ? tag.m_128342_("Target") : null;
        projectile.targetReference = null;
        boolean hasLastKnownPos = tag.m_128441_(NBT_TARGET_LAST_KNOWN_POS);
        if (hasLastKnownPos && !tag.m_128425_(NBT_TARGET_LAST_KNOWN_POS, 4)) {
            projectile.serializedStateMalformed = true;
        }
        projectile.targetLastKnownBlockPos = hasLastKnownPos && tag.m_128425_(NBT_TARGET_LAST_KNOWN_POS, 4) ? BlockPos.m_122022_(tag.m_128454_(NBT_TARGET_LAST_KNOWN_POS)) : null;
        // A last known position without a target is contradictory and is flagged.
        // writeManifestation only writes the position inside its targetUuid check, so a clean
        // round trip never produces this case.
        if (projectile.targetUuid == null && projectile.targetLastKnownBlockPos != null) {
            projectile.serializedStateMalformed = true;
        }
        readPiercedEntities(projectile, tag);
    }

    private static void readPiercedEntities(TalismanProjectileEntity projectile, CompoundTag tag) {
        // The set is cleared first so that repeated reads into the same entity never accumulate
        // UUIDs.
        projectile.piercedEntityUuids.clear();
        if (tag.m_128441_("PiercedEntities") && !tag.m_128425_("PiercedEntities", 12)) {
            projectile.serializedStateMalformed = true;
        }
        long[] pierced = tag.m_128467_("PiercedEntities");
        // Each UUID is stored as a most-significant/least-significant pair, so a valid array has
        // an even length of at most 6 longs. With 7 longs the save is flagged, the loop still
        // loads the first three pairs, and the last long is ignored.
        if ((pierced.length & 1) != 0 || pierced.length > 6) {
            projectile.serializedStateMalformed = true;
        }
        // The loop only consumes whole pairs and stops at three UUIDs, however long the array is.
        for (int index = 0; index + 1 < pierced.length && projectile.piercedEntityUuids.size() < 3; index += 2) {
            projectile.piercedEntityUuids.add(new UUID(pierced[index], pierced[index + 1]));
        }
    }

    private static void readEvolutionState(TalismanProjectileEntity projectile, CompoundTag tag) {
        // A missing InheritedReflectionMultiplier means 1.0F. A present one is clamped through
        // TalismanProjectileSupport.
        projectile.inheritedReflectionMultiplier = tag.m_128441_("InheritedReflectionMultiplier")
            ? TalismanProjectileSupport.clampReflectionMultiplier(tag.m_128457_("InheritedReflectionMultiplier"))
            : 1.0F;
        if (tag.m_128425_("RemainingSplitApplications", 3)) {
            projectile.remainingSplitApplications = Mth.m_14045_(
                tag.m_128451_("RemainingSplitApplications"),
                0,
                3
            );
        } else {
            // Saves without RemainingSplitApplications derive it from SplitConsumed and
            // SplitChildren. If SplitConsumed is false and SplitChildren is above zero, one
            // application remains; otherwise none remain.
            projectile.remainingSplitApplications = !tag.m_128471_("SplitConsumed")
                && tag.m_128451_("SplitChildren") > 0 ? 1 : 0;
        }
        if (tag.m_128425_("SplitGeneration", 3)) {
            projectile.splitGeneration = tag.m_128451_("SplitGeneration");
            projectile.legacySplitGeneration = false;
        } else {
            // A missing SplitGeneration is marked with -1 and legacySplitGeneration.
            // validatedGeneration then derives a generation, and a successful validateSavedPlan
            // overwrites both fields.
            projectile.splitGeneration = -1;
            projectile.legacySplitGeneration = true;
        }
        // Math.max keeps the spread index from going negative.
        projectile.homingSpreadIndex = Math.max(0, tag.m_128451_("HomingSpreadIndex"));
        projectile.homingGraceTicks = Mth.m_14045_(
            tag.m_128451_("HomingGraceTicks"),
            0,
            4
        );
    }

    private static void readAuthorityState(TalismanProjectileEntity projectile, CompoundTag tag) {
        // planValidated is reset so that every loaded projectile must pass validateSavedPlan
        // again.
        projectile.planValidated = false;
        // A missing Lineage gets a fresh random UUID. SoundGroup falls back to that lineage id, so
        // the two are equal unless SoundGroup was saved.
        projectile.lineageId = tag.m_128403_("Lineage") ? tag.m_128342_("Lineage") : UUID.randomUUID();
        projectile.soundGroupId = tag.m_128403_("SoundGroup") ? tag.m_128342_("SoundGroup") : projectile.lineageId;
        projectile.ownerUuid = tag.m_128403_("TalismanOwner") ? tag.m_128342_("TalismanOwner") : null;
        projectile.ownerMissingTicks = Mth.m_14045_(tag.m_128451_("OwnerMissingTicks"), 0, 100);
        // Long.MIN_VALUE marks an unset expiry, and normalizeExpiry replaces it.
        projectile.expiresAtGameTime = tag.m_128425_("ExpiresAtGameTime", 4)
            ? tag.m_128454_("ExpiresAtGameTime")
            : Long.MIN_VALUE;
    }

    /**
     * The evolution fields that readEvolutionState consumes are written by writeManifestation, so
     * this is not a mirror of read's call order.
     */
    static void write(TalismanProjectileEntity projectile, CompoundTag tag) {
        writeCore(projectile, tag);
        writeManifestation(projectile, tag);
        writeAuthorityState(projectile, tag);
    }

    private static void writeCore(TalismanProjectileEntity projectile, CompoundTag tag) {
        if (!projectile.encodedPlan.m_128456_()) {
            tag.m_128365_(NBT_PLAN, projectile.encodedPlan.m_6426_());
        }
        tag.m_128405_("Cursor", projectile.cursor);
        tag.m_128405_("Depth", projectile.depth);
        tag.m_128379_("Resolved", projectile.resolved);
        tag.m_128405_("Lifetime", projectile.lifetimeTicks);
        tag.m_128347_("Travelled", projectile.travelledDistance);
        tag.m_128350_("DamageMultiplier", projectile.damageMultiplier);
        tag.m_128350_("DestructionMultiplier", projectile.destructionMultiplier);
        // serializedName pairs with bySerializedName in readCore. manifestationType is written
        // with name(), which pairs with valueOf in readManifestationType.
        tag.m_128359_(NBT_EXECUTION_SOURCE, projectile.executionSource.serializedName());
    }

    private static void writeManifestation(TalismanProjectileEntity projectile, CompoundTag tag) {
        tag.m_128359_("ManifestationType", projectile.manifestationType.name());
        tag.m_128379_("Homing", projectile.homing);
        tag.m_128405_("RemainingPierces", projectile.remainingPierces);
        tag.m_128405_("PullApplications", projectile.pullApplications);
        CompoundTag extras = new CompoundTag();
        // Every entry is written as an int under its enum name, the layout readExtraEvolutions
        // parses.
        for (Map.Entry<TalismanEvolutionType, Integer> entry : projectile.extraApplications.entrySet()) {
            extras.m_128405_(entry.getKey().name(), entry.getValue());
        }
        tag.m_128365_("ExtraEvolutions", extras);
        if (projectile.targetUuid != null) {
            tag.m_128362_("Target", projectile.targetUuid);
            if (projectile.targetLastKnownBlockPos != null) {
                tag.m_128356_(NBT_TARGET_LAST_KNOWN_POS, projectile.targetLastKnownBlockPos.m_121878_());
            }
        }
        // Two longs per UUID, most significant first, matching what readPiercedEntities expects.
        long[] pierced = new long[projectile.piercedEntityUuids.size() * 2];
        int piercedIndex = 0;
        for (UUID uuid : projectile.piercedEntityUuids) {
            pierced[piercedIndex++] = uuid.getMostSignificantBits();
            pierced[piercedIndex++] = uuid.getLeastSignificantBits();
        }
        tag.m_128388_("PiercedEntities", pierced);
        tag.m_128350_("InheritedReflectionMultiplier", projectile.inheritedReflectionMultiplier);
        tag.m_128405_("RemainingSplitApplications", projectile.remainingSplitApplications);
        tag.m_128405_("SplitGeneration", projectile.splitGeneration);
        tag.m_128405_("HomingSpreadIndex", projectile.homingSpreadIndex);
        tag.m_128405_("HomingGraceTicks", projectile.homingGraceTicks);
    }

    private static void writeAuthorityState(TalismanProjectileEntity projectile, CompoundTag tag) {
        tag.m_128362_("Lineage", projectile.lineageId);
        tag.m_128362_("SoundGroup", projectile.soundGroupId);
        if (projectile.ownerUuid != null) {
            tag.m_128362_("TalismanOwner", projectile.ownerUuid);
        }
        tag.m_128405_("OwnerMissingTicks", projectile.ownerMissingTicks);
        // An unset Long.MIN_VALUE expiry is written as is, and readAuthorityState reads it back as
        // the same unset marker.
        tag.m_128356_("ExpiresAtGameTime", projectile.expiresAtGameTime);
    }

    /**
     * The spawn data is positional, so readSpawn must read exactly these values in exactly this
     * order. Any added field needs a matching read at the same position.
     */
    static void writeSpawn(TalismanProjectileEntity projectile, FriendlyByteBuf buffer) {
        buffer.m_130079_(projectile.encodedPlan);
        buffer.m_130068_(projectile.manifestationType);
        buffer.m_130068_(projectile.executionSource);
        buffer.writeFloat(projectile.damageMultiplier);
        buffer.writeFloat(projectile.destructionMultiplier);
        buffer.m_130130_(projectile.remainingSplitApplications);
        buffer.m_130130_(projectile.splitGeneration);
        buffer.writeBoolean(projectile.homing);
        buffer.m_130130_(projectile.remainingPierces);
        buffer.m_130130_(projectile.pullApplications);
    }

    /**
     * Only the plan, types, multipliers and evolution counters travel in spawn data. Target,
     * pierced entities, lineage and expiry are not carried, and readSpawn does not touch them.
     */
    static void readSpawn(TalismanProjectileEntity projectile, FriendlyByteBuf buffer) {
        CompoundTag spawnPlan = buffer.m_130260_();
        // A null plan from the buffer becomes an empty CompoundTag, so encodedPlan is never null
        // afterwards.
        projectile.encodedPlan = spawnPlan == null ? new CompoundTag() : spawnPlan.m_6426_();
        projectile.manifestationType = buffer.m_130066_(TalismanManifestationType.class);
        projectile.executionSource = buffer.m_130066_(TalismanExecutionSource.class);
        // readSpawn trusts the enum values it reads and clears the malformed flag. Multipliers are
        // clamped like the NBT path.
        projectile.serializedStateMalformed = false;
        projectile.damageMultiplier = TalismanProjectileSupport.clampDamageMultiplier(buffer.readFloat());
        projectile.destructionMultiplier = TalismanProjectileSupport.clampDestructionMultiplier(buffer.readFloat());
        projectile.remainingSplitApplications = Mth.m_14045_(
            buffer.m_130242_(),
            0,
            3
        );
        // splitGeneration is bounded here but legacySplitGeneration is left unchanged.
        projectile.splitGeneration = Mth.m_14045_(
            buffer.m_130242_(),
            0,
            3
        );
        projectile.homing = buffer.readBoolean();
        projectile.remainingPierces = Mth.m_14045_(buffer.m_130242_(), 0, 3);
        projectile.pullApplications = Mth.m_14045_(buffer.m_130242_(), 0, 3);
    }

    /**
     * The checks run cheapest first: the malformed flag, then the target position on a server,
     * then plan preparation and compatibility with the execution source, then the per-operation
     * match.
     */
    static boolean validateSavedPlan(TalismanProjectileEntity projectile) {
        if (projectile.serializedStateMalformed) {
            return false;
        }
        if (projectile.m_9236_() instanceof ServerLevel server && !projectile.hasValidTargetLastKnownPosition(server)) {
            return false;
        }
        java.util.Optional<TalismanExecutor.PreparedPlan> prepared = TalismanExecutor.prepareEncoded(projectile.encodedPlan);
        if (prepared.isEmpty() || !TalismanExecutor.isInvocationCompatible(prepared.get(), projectile.executionSource)) {
            return false;
        }
        for (CompiledTalismanOperation operation : prepared.get().compiled().operations()) {
            ValidatedManifestation compiled = validatedManifestation(operation);
            // cursor is one past the slot of this projectile's manifestation. For example, cursor
            // 3 matches an operation with slotIndex 2 of the same type. The first such operation
            // decides the result, and a state mismatch returns false without trying later
            // operations.
            if (compiled != null && compiled.slot() + 1 == projectile.cursor && compiled.type() == projectile.manifestationType) {
                if (!matchesCompiledState(projectile, compiled.modifiers())) {
                    return false;
                }
                // Validation only succeeds on a server level that grants the lineage reservation.
                if (!(projectile.m_9236_() instanceof ServerLevel lineageServer)
                    || !TalismanExecutionGuard.ensureLineageReservation(
                    lineageServer,
                    projectile.executionContext(),
                    prepared.get().compiled().estimatedOperationCost()
                )) {
                    return false;
                }
                // On success a derived generation replaces any -1 marker, so the next write stores
                // a real SplitGeneration.
                projectile.splitGeneration = validatedGeneration(projectile, compiled.modifiers());
                projectile.legacySplitGeneration = false;
                projectile.planValidated = true;
                return true;
            }
        }

        // If no operation has both the cursor's slot and this manifestation type, the save fails.
        return false;
    }

    /**
     * Fireball operations always map to FIREBALL. Other non-Projectile operations return null and
     * validateSavedPlan skips them.
     */
    @Nullable
    private static ValidatedManifestation validatedManifestation(CompiledTalismanOperation operation) {
        if (operation instanceof CompiledTalismanOperation.Fireball fireball) {
            return new ValidatedManifestation(
                TalismanManifestationType.FIREBALL,
                fireball.modifiers(),
                fireball.slotIndex()
            );
        }
        if (operation instanceof CompiledTalismanOperation.Projectile projectile) {
            return new ValidatedManifestation(projectile.type(), projectile.modifiers(), projectile.slotIndex());
        }
        return null;
    }

    /**
     * Every runtime counter must be consistent with the compiled modifiers. Example: with
     * splitApplications 2 and generation 1, remainingSplitApplications must be exactly 1. With
     * pierceCount 3 and remainingPierces 1, exactly two pierced UUIDs must be stored.
     * Float.compare requires the clamped multipliers to equal the compiled ones exactly.
     */
    private static boolean matchesCompiledState(TalismanProjectileEntity projectile, TalismanEvolutionBundle modifiers) {
        int generation = validatedGeneration(projectile, modifiers);
        return generation >= 0
            && generation <= modifiers.splitApplications()
            && projectile.remainingSplitApplications == modifiers.splitApplications() - generation
            && Float.compare(projectile.damageMultiplier, modifiers.damageMultiplier()) == 0
            && Float.compare(projectile.destructionMultiplier, modifiers.destructionMultiplier()) == 0
            && projectile.homing == modifiers.homing()
            && projectile.remainingPierces >= 0
            && projectile.remainingPierces <= modifiers.pierceCount()
            && projectile.piercedEntityUuids.size() == modifiers.pierceCount() - projectile.remainingPierces
            && projectile.pullApplications == modifiers.pullApplications()
            && projectile.extraApplications.equals(modifiers.extraApplications());
    }

    /**
     * For a marked save, any remaining split means generation 0, otherwise the full count.
     * Example: with splitApplications 1, remaining 1 gives generation 0 and remaining 0 gives
     * generation 1, both satisfying remaining == splitApplications - generation.
     */
    private static int validatedGeneration(TalismanProjectileEntity projectile, TalismanEvolutionBundle modifiers) {
        if (!projectile.legacySplitGeneration) {
            return projectile.splitGeneration;
        }
        return projectile.remainingSplitApplications > 0 ? 0 : modifiers.splitApplications();
    }

    /**
     * latest is now plus 600, computed through safeAdd. An unset expiry becomes now plus whatever
     * lifetime is left: now 1000 with lifetime 150 gives 1450, and a lifetime of 600 or more gives
     * 1000. An expiry beyond latest is capped, and earlier expiries are kept.
     */
    static void normalizeExpiry(TalismanProjectileEntity projectile, long now) {
        long latest = TalismanProjectileSupport.safeAdd(now, 600L);
        if (projectile.expiresAtGameTime == Long.MIN_VALUE) {
            projectile.expiresAtGameTime = TalismanProjectileSupport.safeAdd(
                now,
                Math.max(0, 600 - projectile.lifetimeTicks)
            );
        } else if (projectile.expiresAtGameTime > latest) {
            projectile.expiresAtGameTime = latest;
        }
    }

    /**
     * Four manifestation types count as projectiles, and null returns false.
     */
    static boolean isProjectileType(@Nullable TalismanManifestationType type) {
        return type == TalismanManifestationType.FIREBALL
            || type == TalismanManifestationType.LIGHTNING_ARC
            || type == TalismanManifestationType.LIGHTNING_STRIKE
            || type == TalismanManifestationType.ICE_SWORD;
    }

    /**
     * valueOf throws for unknown names, which is caught as null. A known name that
     * isProjectileType rejects is also null, and readManifestation flags both cases.
     */
    @Nullable
    private static TalismanManifestationType readManifestationType(String name) {
        try {
            TalismanManifestationType value = TalismanManifestationType.valueOf(name);
            return isProjectileType(value) ? value : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Each key must name a TalismanEvolutionType that isLegacyEvolution rejects, with a count from
     * 1 to 3. A bad entry is skipped and flags the save, while good entries are still loaded. A
     * present ExtraEvolutions that fails the tag check flags the save and loads nothing.
     */
    private static void readExtraEvolutions(TalismanProjectileEntity projectile, CompoundTag tag) {
        projectile.extraApplications.clear();
        if (!tag.m_128441_("ExtraEvolutions")) {
            return;
        }
        if (!tag.m_128425_("ExtraEvolutions", 10)) {
            projectile.serializedStateMalformed = true;
            return;
        }
        CompoundTag extras = tag.m_128469_("ExtraEvolutions");
        for (String key : extras.m_128431_()) {
            try {
                TalismanEvolutionType type = TalismanEvolutionType.valueOf(key);
                int count = extras.m_128451_(key);
                if (count < 1 || count > 3 || isLegacyEvolution(type)) {
                    projectile.serializedStateMalformed = true;
                    continue;
                }
                projectile.extraApplications.put(type, count);
            } catch (IllegalArgumentException ignored) {
                projectile.serializedStateMalformed = true;
            }
        }
    }

    /**
     * The nine listed types may not appear in ExtraEvolutions, and any other type may.
     */
    private static boolean isLegacyEvolution(TalismanEvolutionType type) {
        return switch (type) {
            case DAMAGE_X2,
                 DESTRUCTION_X2,
                 SPLIT,
                 DELAY,
                 HOMING,
                 PIERCE_PLUS_ONE,
                 POTENCY_PLUS_ONE,
                 DURATION_X2,
                 PULL -> true;
            default -> false;
        };
    }

    /**
     * Pairs the manifestation type, modifiers and slot index taken from either a Fireball or a
     * Projectile operation, so validateSavedPlan can treat both kinds the same way.
     */
    private record ValidatedManifestation(
        TalismanManifestationType type,
        TalismanEvolutionBundle modifiers,
        int slot
    ) {
    }
}
