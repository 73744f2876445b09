/*
 * An immutable compiled talisman plan whose compact constructor rejects any inconsistent plan, so
 * every instance already passes these checks when the query methods run. The trigger and operation
 * lists are copied before they are checked. The checks cover the schema, an existing action, the
 * hash format, trigger rules per use mode, strictly rising operation slots and cost budgets.
 * acceptsTrigger and hasManifestationCapability then answer runtime questions from the validated
 * lists.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.List;
import java.util.Objects;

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
        // Copying means later changes to the caller's lists cannot alter a validated plan;
        // List.copyOf also throws on null elements.
        triggers = List.copyOf(triggers);
        operations = List.copyOf(operations);
        // Only schema 1 is accepted.
        if (schemaVersion != 1) {
            throw new IllegalArgumentException("Compiled plan schema is unsupported");
        }
        if (operations.isEmpty()) {
            throw new IllegalArgumentException("Compiled plan requires an executable action");
        }
        if (!TalismanPlanHasher.isCanonicalHash(canonicalHash)) {
            throw new IllegalArgumentException("Compiled plan hash is not SHA-256");
        }
        if (useMode == TalismanUseMode.ACTIVE && !triggers.isEmpty()) {
            throw new IllegalArgumentException("Active compiled plans cannot contain event triggers");
        }
        // A single attached interaction paper in slot 0 may carry no trigger
        boolean corpsePaper = useMode == TalismanUseMode.ATTACH && triggers.isEmpty()
                && operations.size() == 1
                && operations.get(0).slotIndex() == 0
                && operations.get(0).manifestationType().interactionPaper();
        // Any mode other than ACTIVE needs exactly one trigger, except a lone interaction-paper
        // operation in slot 0 under ATTACH; the same operation in slot 1 with no trigger throws.
        if (useMode != TalismanUseMode.ACTIVE && triggers.size() != 1 && !corpsePaper) {
            throw new IllegalArgumentException("Passive and attached compiled plans require exactly one trigger");
        }
        // Starting at -1 lets slot 0 come first, while equal or falling slots are rejected.
        int previousSlot = -1;
        int calculatedOperationCost = 0;
        for (CompiledTalismanOperation operation : operations) {
            if (operation.slotIndex() <= previousSlot) {
                throw new IllegalArgumentException("Compiled operations must preserve strict slot order");
            }
            previousSlot = operation.slotIndex();
            calculatedOperationCost += operation.estimatedOperationCost();
        }
        // The declared cost must equal the sum and lie between 1 and 160; operations costing 40
        // and 60 must declare exactly 100.
        if (estimatedOperationCost != calculatedOperationCost
                || estimatedOperationCost < 1
                || estimatedOperationCost > 160) {
            throw new IllegalArgumentException("Compiled plan operation cost is outside the budget");
        }
        if (complexityCost < 1) {
            throw new IllegalArgumentException("Compiled plan complexity cost must be positive");
        }
        if (qiCost < 1L) {
            throw new IllegalArgumentException("Compiled plan Qi cost must be positive");
        }
    }

    public boolean acceptsTrigger(TalismanTriggerType trigger) {
        // A null trigger is rejected before the lookup.
        return trigger != null && triggers.contains(trigger);
    }

    public boolean hasManifestationCapability(TalismanManifestationCapability capability) {
        if (capability == null) {
            return false;
        }
        // True as soon as any one operation's manifestation type supports the capability.
        for (CompiledTalismanOperation operation : operations) {
            if (operation.manifestationType().supports(capability)) {
                return true;
            }
        }
        return false;
    }
}
