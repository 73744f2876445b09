/*
 * Holds a talisman plan after compilation, which cannot change once built. The constructor copies
 * both lists and rejects the plan on any of these failures: schema other than 1, no operations, a
 * badly formed hash, a trigger count wrong for the use mode, slots out of order, a stated cost
 * different from the operations' sum, a cost outside 1 to 160, or a complexity or Qi cost that is
 * not positive. Callers then ask whether a trigger fires the plan and whether any operation offers
 * a capability.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.List;
import java.util.Objects;

/**
 * Canonical compact execution plan. It contains no ItemStack, Entity,
 * ServerPlayer, or BlockPos, and records the use mode it was compiled for.
 */
public record CompiledTalismanPlan(
        int schemaVersion,
        TalismanUseMode useMode,
        List<TalismanTriggerType> triggers,
        List<CompiledTalismanOperation> operations,
        String canonicalHash,
        int estimatedOperationCost,
        int complexityCost,
        long qiCost
) {
    public CompiledTalismanPlan {
        Objects.requireNonNull(useMode, "useMode");
        Objects.requireNonNull(triggers, "triggers");
        Objects.requireNonNull(operations, "operations");
        Objects.requireNonNull(canonicalHash, "canonicalHash");
        // List.copyOf gives unmodifiable copies and throws on null elements, so later edits to the
        // caller's lists cannot change the plan.
        triggers = List.copyOf(triggers);
        operations = List.copyOf(operations);
        if (schemaVersion != 1) {
            throw new IllegalArgumentException(
                    "Compiled plan schema is unsupported");
        }
        if (operations.isEmpty()) {
            throw new IllegalArgumentException(
                    "Compiled plan requires an executable action");
        }
        if (!TalismanPlanHasher.isCanonicalHash(canonicalHash)) {
            throw new IllegalArgumentException(
                    "Compiled plan hash is not SHA-256");
        }
        // ACTIVE plans take no triggers, and every other mode needs exactly one.
        if (useMode == TalismanUseMode.ACTIVE && !triggers.isEmpty()) {
            throw new IllegalArgumentException(
                    "Active compiled plans cannot contain event triggers");
        }
        if (useMode != TalismanUseMode.ACTIVE && triggers.size() != 1) {
            throw new IllegalArgumentException(
                    "Passive and attached compiled plans require exactly one trigger");
        }
        // Each variant limits slots to 0–3, and this loop requires them to rise strictly, so a
        // plan holds at most four operations.
        int previousSlot = -1;
        int calculatedOperationCost = 0;
        for (CompiledTalismanOperation operation : operations) {
            if (operation.slotIndex() <= previousSlot) {
                throw new IllegalArgumentException(
                        "Compiled operations must preserve strict slot order");
            }
            previousSlot = operation.slotIndex();
            calculatedOperationCost += operation.estimatedOperationCost();
        }
        // Example: a Fireball with split 1 (cost 7) followed by an Explosion with split 0 (cost 1)
        // requires a stated cost of exactly 8.
        if (estimatedOperationCost != calculatedOperationCost
                || estimatedOperationCost < 1
                || estimatedOperationCost
                > 160) {
            throw new IllegalArgumentException(
                    "Compiled plan operation cost is outside the budget");
        }
        if (complexityCost < 1) {
            throw new IllegalArgumentException(
                    "Compiled plan complexity cost must be positive");
        }
        if (qiCost < 1L) {
            throw new IllegalArgumentException(
                    "Compiled plan Qi cost must be positive");
        }
    }

    /**
     * A null trigger is never accepted.
     */
    public boolean acceptsTrigger(TalismanTriggerType trigger) {
        return trigger != null && triggers.contains(trigger);
    }

    /**
     * Returns true as soon as any operation's type supports the capability. An Echo answers with
     * its delegate's type.
     */
    public boolean hasManifestationCapability(
            TalismanManifestationCapability capability) {
        if (capability == null) {
            return false;
        }
        for (CompiledTalismanOperation operation : operations) {
            if (operation.manifestationType().supports(capability)) {
                return true;
            }
        }
        return false;
    }
}
