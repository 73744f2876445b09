/*
 * Checks a TalismanPlan in stages and turns it into either a CompiledTalismanPlan or a failure
 * carrying every issue the failing stage found. compile runs structural checks, resolves each
 * glyph id through TalismanGlyphCatalog, then checks mode support, trigger placement and the
 * presence of a manifestation while binding each evolution glyph to earlier manifestation slots.
 * Binding fills one MutableEvolutionBundle per manifestation slot. buildCompiledPlan freezes those
 * bundles into operations, adds Echo operations, sorts everything by slot and enforces the
 * explosion radius and the operation budget.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Pure, deterministic compatibility and evolution compiler for authored glyph plans. */
public final class TalismanCompiler {
    private TalismanCompiler() {}

    /**
     * Mode checks and evolution binding share one check point, so a plan with a mode error still
     * reports its evolution errors as well. The earlier returns matter: later stages index
     * definitions by slot, which lines up only once every glyph has resolved, and they read
     * definitions.get(0), which needs a non-empty list.
     */
    public static TalismanCompileResult compile(TalismanPlan plan) {
        List<TalismanCompileIssue> issues = validateStructure(plan);
        if (!issues.isEmpty()) return TalismanCompileResult.failure(issues);

        List<TalismanGlyphDefinition> definitions = resolveDefinitions(plan, issues);
        if (!issues.isEmpty()) return TalismanCompileResult.failure(issues);

        validateModeAndRequiredRoles(plan, definitions, issues);
        Map<Integer, MutableEvolutionBundle> manifestationModifiers =
                bindEvolutions(plan, definitions, issues);
        if (!issues.isEmpty()) return TalismanCompileResult.failure(issues);

        return buildCompiledPlan(plan, definitions, manifestationModifiers, issues);
    }

    /**
     * Gathers every plan-level problem rather than stopping at the first. The exception is a null
     * plan, which returns at once because every other check reads it.
     */
    private static List<TalismanCompileIssue> validateStructure(TalismanPlan plan) {
        List<TalismanCompileIssue> issues = new ArrayList<>();
        if (plan == null) {
            issues.add(TalismanCompileIssue.global(TalismanCompileError.NULL_PLAN));
            return issues;
        }
        if (plan.schemaVersion() != 1) {
            issues.add(TalismanCompileIssue.global(TalismanCompileError.UNSUPPORTED_SCHEMA));
        }
        if (plan.useMode() == null) {
            issues.add(TalismanCompileIssue.global(TalismanCompileError.MISSING_USE_MODE));
        }
        if (plan.glyphs().isEmpty()) {
            issues.add(TalismanCompileIssue.global(TalismanCompileError.EMPTY_GLYPH_LIST));
        }
        if (plan.glyphs().size() > 4) {
            issues.add(TalismanCompileIssue.global(TalismanCompileError.TOO_MANY_SLOTS));
        }
        // Null checks stop at four slots; a longer list already carries TOO_MANY_SLOTS, so the
        // plan fails either way.
        int checkedSlots = Math.min(plan.glyphs().size(), 4);
        for (int slotIndex = 0; slotIndex < checkedSlots; slotIndex++) {
            if (plan.glyphs().get(slotIndex) == null) {
                issues.add(TalismanCompileIssue.atSlot(
                        TalismanCompileError.NULL_GLYPH_ID, slotIndex, null));
            }
        }
        return issues;
    }

    /**
     * An unknown id is reported and skipped, so on failure this list is shorter than the glyph
     * list; compile returns before that mismatch can be used.
     */
    private static List<TalismanGlyphDefinition> resolveDefinitions(
            TalismanPlan plan, List<TalismanCompileIssue> issues) {
        List<TalismanGlyphDefinition> definitions =
                new ArrayList<>(plan.glyphs().size());
        for (int slotIndex = 0; slotIndex < plan.glyphs().size(); slotIndex++) {
            ResourceLocation glyphId = plan.glyphs().get(slotIndex);
            Optional<TalismanGlyphDefinition> definition = TalismanGlyphCatalog.find(glyphId);
            if (definition.isEmpty()) {
                issues.add(TalismanCompileIssue.atSlot(
                        TalismanCompileError.UNKNOWN_GLYPH, slotIndex, glyphId));
            } else {
                definitions.add(definition.get());
            }
        }
        return definitions;
    }

    private static void validateModeAndRequiredRoles(
            TalismanPlan plan, List<TalismanGlyphDefinition> definitions,
            List<TalismanCompileIssue> issues) {
        // hasAction turns true if any slot holds a Manifestation behavior. Mode support is checked
        // for every slot, so each unsupported glyph gets its own issue.
        boolean hasAction = false;
        for (int slotIndex = 0; slotIndex < definitions.size(); slotIndex++) {
            TalismanGlyphDefinition definition = definitions.get(slotIndex);
            if (!definition.supports(plan.useMode())) {
                issues.add(TalismanCompileIssue.atSlot(
                        TalismanCompileError.MODE_INCOMPATIBLE_GLYPH, slotIndex,
                        definition.id()));
            }
            hasAction |= definition.behavior() instanceof TalismanGlyphBehavior.Manifestation;
        }

        // Outside ACTIVE mode, unless slot 0 is an interaction paper, a Trigger must sit in slot 0
        // and nowhere else. For example, [Trigger, Manifestation, Trigger] reports
        // TRIGGER_NOT_FIRST at slot 2.
        if (plan.useMode() != TalismanUseMode.ACTIVE && !TalismanGlyphCatalog.isInteractionPaper(definitions.get(0).id())) {
            TalismanGlyphDefinition first = definitions.get(0);
            if (!(first.behavior() instanceof TalismanGlyphBehavior.Trigger)) {
                issues.add(TalismanCompileIssue.atSlot(
                        TalismanCompileError.TRIGGER_REQUIRED, 0, first.id()));
            }
            for (int slotIndex = 1; slotIndex < definitions.size(); slotIndex++) {
                TalismanGlyphDefinition definition = definitions.get(slotIndex);
                if (definition.behavior() instanceof TalismanGlyphBehavior.Trigger) {
                    issues.add(TalismanCompileIssue.atSlot(
                            TalismanCompileError.TRIGGER_NOT_FIRST, slotIndex, definition.id()));
                }
            }
        }
        if (!hasAction) {
            issues.add(TalismanCompileIssue.global(TalismanCompileError.ACTION_REQUIRED));
        }
    }

    /**
     * An empty bundle is created for every manifestation slot up front, so buildCompiledPlan finds
     * a bundle even for manifestations that no evolution targets. An evolution with no compatible
     * earlier manifestation becomes ORPHAN_MODIFIER and applies nowhere.
     */
    private static Map<Integer, MutableEvolutionBundle> bindEvolutions(
            TalismanPlan plan, List<TalismanGlyphDefinition> definitions,
            List<TalismanCompileIssue> issues) {
        Map<Integer, MutableEvolutionBundle> byManifestationSlot = new HashMap<>();
        for (int slot = 0; slot < definitions.size(); slot++) {
            if (definitions.get(slot).behavior() instanceof TalismanGlyphBehavior.Manifestation) {
                byManifestationSlot.put(slot, new MutableEvolutionBundle());
            }
        }

        for (int evolutionSlot = 0; evolutionSlot < definitions.size(); evolutionSlot++) {
            TalismanGlyphDefinition definition =
                    definitions.get(evolutionSlot);
            if (!(definition.behavior() instanceof TalismanGlyphBehavior.Evolution evolution)) continue;

            List<Integer> targets = matchingManifestationSlots(
                    definitions, evolutionSlot, evolution.type());
            if (targets.isEmpty()) {
                issues.add(TalismanCompileIssue.atSlot(
                        TalismanCompileError.ORPHAN_MODIFIER, evolutionSlot,
                        plan.glyphs().get(evolutionSlot)));
                continue;
            }
            for (int target : targets) {
                // This lookup cannot miss, because matchingManifestationSlots returns only
                // Manifestation slots, and each of those got a bundle above.
                byManifestationSlot.get(target).apply(evolution.type(), evolutionSlot, definition.id(), issues);
            }
        }
        return byManifestationSlot;
    }

    /**
     * Scans backwards from the slot just before the evolution, so only earlier manifestations can
     * be targets, and the nearest one comes first. Example: an evolution at slot 3 with compatible
     * manifestations at slots 1 and 2 yields [2] under NEAREST_PREVIOUS_COMPATIBLE and [2, 1]
     * under any other scope.
     */
    private static List<Integer> matchingManifestationSlots(
            List<TalismanGlyphDefinition> definitions, int evolutionSlot,
            TalismanEvolutionType evolution) {
        List<Integer> matches = new ArrayList<>();
        for (int slot = evolutionSlot - 1; slot >= 0; slot--) {
            if (definitions.get(slot).behavior() instanceof TalismanGlyphBehavior.Manifestation manifestation
                    && manifestation.type().supports(evolution.requiredCapability())) {
                matches.add(slot);
                if (evolution.scope() == TalismanEvolutionScope.NEAREST_PREVIOUS_COMPATIBLE) break;
            }
        }
        return List.copyOf(matches);
    }

    private static TalismanCompileResult buildCompiledPlan(
            TalismanPlan plan, List<TalismanGlyphDefinition> definitions,
            Map<Integer, MutableEvolutionBundle> manifestationModifiers,
            List<TalismanCompileIssue> issues) {
        List<TalismanTriggerType> triggers = new ArrayList<>();
        List<CompiledTalismanOperation> operations = new ArrayList<>();
        // The complexity cost sums the complexityCost of every glyph, including triggers and
        // evolutions.
        int complexityCost = 0;

        for (int slot = 0; slot < definitions.size(); slot++) {
            TalismanGlyphDefinition definition =
                    definitions.get(slot);
            complexityCost += definition.complexityCost();
            if (definition.behavior() instanceof TalismanGlyphBehavior.Trigger trigger) {
                triggers.add(trigger.type());
            } else if (definition.behavior() instanceof TalismanGlyphBehavior.Manifestation manifestation) {
                MutableEvolutionBundle mutableModifiers = manifestationModifiers.get(slot);
                TalismanEvolutionBundle modifiers = mutableModifiers.freeze();
                CompiledTalismanOperation operation = switch (manifestation.type()) {
                    case FIREBALL -> new CompiledTalismanOperation.Fireball(slot, modifiers);
                    case EXPLOSION -> {
                        // The radius starts at 2.0 and is scaled by AREA_PLUS_HALF applications in
                        // evolvedAreaRadius.
                        float radius = evolvedAreaRadius(2.0F, modifiers);
                        if (!Float.isFinite(radius) || radius > 7.0F) {
                            issues.add(TalismanCompileIssue.atSlot(
                                    TalismanCompileError.EXPLOSION_RADIUS_LIMIT,
                                    slot, definition.id()));
                            yield null;
                        }
                        yield new CompiledTalismanOperation.Explosion(slot, radius, modifiers);
                    }
                    case LIGHTNING_ARC, LIGHTNING_STRIKE, ICE_SWORD ->
                            new CompiledTalismanOperation.Projectile(
                                    slot, manifestation.type(), modifiers);
                    case REGENERATION, SWIFTNESS, POISON ->
                            new CompiledTalismanOperation.StatusEffect(
                                    slot, manifestation.type(), modifiers);
                    default ->
                            new CompiledTalismanOperation.Advanced(
                                    slot, manifestation.type(), modifiers);
                };
                // A rejected explosion adds neither an operation nor its echoes. The loop still
                // continues, so later slots report their own issues.
                if (operation == null) continue;
                operations.add(operation);
                // Each ECHO evolution adds an Echo that wraps this operation, and it counts toward
                // the operation budget.
                for (int echoSlot : mutableModifiers.echoSlots()) {
                    operations.add(new CompiledTalismanOperation.Echo(echoSlot, operation, 40));
                }
            }
        }
        // An Echo stands at its own slot: past a manifestation it cannot repeat, not right after its target.
        operations.sort(java.util.Comparator.comparingInt(CompiledTalismanOperation::slotIndex));
        if (!issues.isEmpty()) return TalismanCompileResult.failure(issues);
        // Echo entries count toward this sum too; a total above 160 fails the whole plan.
        int operationCost = operations.stream()
                .mapToInt(CompiledTalismanOperation::estimatedOperationCost).sum();
        if (operationCost > 160) {
            issues.add(TalismanCompileIssue.global(
                    TalismanCompileError.OPERATION_BUDGET_EXCEEDED));
            return TalismanCompileResult.failure(issues);
        }
        // The hash and the qi cost come from the authored plan, not from the compiled operations.
        return TalismanCompileResult.success(new CompiledTalismanPlan(
                plan.schemaVersion(), plan.useMode(), triggers, operations,
                TalismanPlanHasher.sha256Hex(plan), operationCost, complexityCost,
                TalismanQiCost.total(plan)));
    }

    /** Mutable build state owned by exactly one manifestation slot during compilation. */
    private static final class MutableEvolutionBundle {
        /**
         * Multipliers start at 1 and double with each application; the plain counters start at
         * zero.
         */
        private int damageMultiplier = 1;
        private int destructionMultiplier = 1;
        private int splitApplications;
        private int delayTicks;
        private boolean homing;
        private int pierceCount;
        private int potencyBonus;
        private int durationMultiplier = 1;
        private int pullApplications;
        /**
         * Holds the slot of each ECHO evolution applied to this manifestation, in application
         * order; buildCompiledPlan turns each one into an Echo operation.
         */
        private final List<Integer> echoSlots = new ArrayList<>();
        /**
         * Counts ECHO and every type that has no field of its own, such as AREA_PLUS_HALF, which
         * evolvedAreaRadius later reads from the frozen bundle.
         */
        private final EnumMap<TalismanEvolutionType, Integer> extraApplications =
                new EnumMap<>(TalismanEvolutionType.class);

        /**
         * Counters keep growing past their limits, and each over-limit application adds its own
         * issue. Any such issue makes compile fail before the bundle is frozen.
         */
        private void apply(
                TalismanEvolutionType type, int slot, ResourceLocation glyphId,
                List<TalismanCompileIssue> issues) {
            switch (type) {
                // A limit of 8 allows three doublings (1, 2, 4, 8); a fourth gives 16 and reports
                // DAMAGE_MULTIPLIER_LIMIT.
                case DAMAGE_X2 -> damageMultiplier = multiplyBounded(
                        damageMultiplier, 8,
                        TalismanCompileError.DAMAGE_MULTIPLIER_LIMIT, slot, glyphId, issues);
                case DESTRUCTION_X2 -> destructionMultiplier = multiplyBounded(
                        destructionMultiplier, 8,
                        TalismanCompileError.DESTRUCTION_MULTIPLIER_LIMIT,
                        slot, glyphId, issues);
                case SPLIT -> {
                    splitApplications++;
                    if (splitApplications > 3) {
                        issues.add(TalismanCompileIssue.atSlot(
                                TalismanCompileError.SPLIT_LIMIT, slot, glyphId));
                    }
                }
                // Each DELAY adds 100 ticks, so three reach the 300 limit, and a fourth, at 400,
                // is reported.
                case DELAY -> {
                    delayTicks += 100;
                    requireLimit(delayTicks <= 300,
                            slot, glyphId, issues);
                }
                case HOMING -> homing = true;
                case PIERCE_PLUS_ONE -> {
                    pierceCount++;
                    requireLimit(pierceCount <= 3, slot, glyphId, issues);
                }
                case POTENCY_PLUS_ONE -> {
                    potencyBonus++;
                    requireLimit(potencyBonus <= 3, slot, glyphId, issues);
                }
                case DURATION_X2 -> {
                    durationMultiplier *= 2;
                    requireLimit(durationMultiplier <= 8, slot, glyphId, issues);
                }
                case PULL -> {
                    pullApplications++;
                    requireLimit(pullApplications <= 3, slot, glyphId, issues);
                }
                // The slot is recorded even past the limit, because the limit issue alone stops
                // compilation.
                case ECHO -> {
                    int applications = extraApplications.getOrDefault(type, 0) + 1;
                    extraApplications.put(type, applications);
                    echoSlots.add(slot);
                    requireLimit(applications <= 3, slot, glyphId, issues);
                }
                default -> {
                    int applications = extraApplications.getOrDefault(type, 0) + 1;
                    extraApplications.put(type, applications);
                    requireLimit(applications <= 3, slot, glyphId, issues);
                }
            }
        }

        private List<Integer> echoSlots() {
            return List.copyOf(echoSlots);
        }

        private TalismanEvolutionBundle freeze() {
            return new TalismanEvolutionBundle(
                    damageMultiplier, destructionMultiplier, splitApplications,
                    delayTicks, homing, pierceCount, potencyBonus,
                    durationMultiplier, pullApplications, Map.copyOf(extraApplications));
        }

        /**
         * Returns the doubled value even when it exceeds the maximum; the added issue is what
         * rejects it.
         */
        private static int multiplyBounded(
                int current, int maximum, TalismanCompileError error,
                int slot, ResourceLocation glyphId, List<TalismanCompileIssue> issues) {
            int next = current * 2;
            if (next > maximum) {
                issues.add(TalismanCompileIssue.atSlot(error, slot, glyphId));
            }
            return next;
        }

        private static void requireLimit(
                boolean condition, int slot, ResourceLocation glyphId,
                List<TalismanCompileIssue> issues) {
            if (!condition) {
                issues.add(TalismanCompileIssue.atSlot(
                        TalismanCompileError.EVOLUTION_LIMIT, slot, glyphId));
            }
        }
    }

    /**
     * Multiplies by 1.5 once per AREA_PLUS_HALF, then caps the result at 7.0. From 2.0, one
     * application gives 3.0, two give 4.5 and three give 6.75; a fourth would give 10.125 and be
     * capped to 7.0.
     */
    private static float evolvedAreaRadius(float base, TalismanEvolutionBundle modifiers) {
        double result = base;
        int applications = modifiers.applications(TalismanEvolutionType.AREA_PLUS_HALF);
        for (int index = 0; index < applications; index++) result *= 1.5D;
        return (float) Math.min(7.0D, result);
    }
}
