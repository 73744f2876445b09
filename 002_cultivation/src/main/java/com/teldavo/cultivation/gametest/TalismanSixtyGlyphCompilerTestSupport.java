/*
 * Game-test checks for the talisman compiler's handling of trigger, manifestation and evolution
 * glyphs, each taken from a category list supplied by TalismanSixtyGlyphGameTestSupport. The
 * public entry points build plans, compile them through TalismanCompiler and pass each condition
 * with a failure message to the GameTestHelper. The pair matrix crosses every trigger with every
 * manifestation, and the capability matrix adds every evolution, predicting the expected outcome
 * from the manifestation's capabilities. A third entry point covers single-glyph Advanced
 * operations, the triple-Echo layout, constructor bounds on compiled operations and bundles, and
 * the low-Qi hysteresis of TalismanPassiveRouter.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanOperation;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileError;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileResult;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphBehavior;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCategory;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.talisman.TalismanPassiveRouter;

import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTestHelper;

/**
 * Static holder only; the private constructor keeps it from being instantiated.
 */
final class TalismanSixtyGlyphCompilerTestSupport {
    private TalismanSixtyGlyphCompilerTestSupport() {
    }

    /**
     * Crosses the trigger list with the manifestation list, compiling each two-glyph plan in that
     * trigger's single legal mode.
     */
    static void assertTriggerManifestationMatrix(GameTestHelper helper) {
        List<TalismanGlyphDefinition> triggers = definitions(TalismanGlyphCategory.TRIGGER);
        List<TalismanGlyphDefinition> manifestations = definitions(TalismanGlyphCategory.MANIFESTATION);
        // The size check runs first because the later count of 400 only holds for twenty triggers
        // by twenty manifestations.
        helper.m_246336_(
                triggers.size() == 20
                && manifestations.size() == 20,
                "The pair matrix requires exactly twenty new triggers and manifestations"
        );
        int combinations = 0;
        for (TalismanGlyphDefinition trigger : triggers) {
            for (TalismanGlyphDefinition manifestation : manifestations) {
                assertTriggerManifestationPair(helper, trigger, manifestation);
                combinations++;
            }
        }
        helper.m_246336_(
            combinations == 400,
                "The legal-mode pair matrix must evaluate all 400 combinations"
        );
    }

    /**
     * Every compatible triple must compile and every incompatible one must be rejected. The final
     * check also needs at least one of each outcome, so a capability rule that accepts or rejects
     * everything fails even when each triple is individually consistent.
     */
    static void assertCapabilityMatrix(GameTestHelper helper) {
        List<TalismanGlyphDefinition> triggers = definitions(TalismanGlyphCategory.TRIGGER);
        List<TalismanGlyphDefinition> manifestations = definitions(TalismanGlyphCategory.MANIFESTATION);
        List<TalismanGlyphDefinition> evolutions = definitions(TalismanGlyphCategory.EVOLUTION);
        int combinations = 0;
        int compatibleCount = 0;
        for (TalismanGlyphDefinition trigger : triggers) {
            for (TalismanGlyphDefinition manifestation : manifestations) {
                for (TalismanGlyphDefinition evolution : evolutions) {
                    if (assertCapabilityTriple(helper, trigger, manifestation, evolution)) {
                        compatibleCount++;
                    }
                    combinations++;
                }
            }
        }
        // 8000 is 20 × 20 × 20, so with the twenty triggers and manifestations checked by the pair
        // matrix, this also requires exactly twenty evolutions.
        helper.m_246336_(
            combinations == 8000
                && compatibleCount > 0 && compatibleCount < combinations,
                "The matrix must evaluate all 8000 compatible/incompatible triples"
        );
    }

    /**
     * A plan of STONE_ORB followed by three ECHO glyphs fills all four slots. It serves as the
     * base for the Echo layout, immutability and constructor-bound checks below.
     */
    static void assertAdvancedAndEchoContracts(GameTestHelper helper) {
        for (TalismanGlyphDefinition definition : definitions(TalismanGlyphCategory.MANIFESTATION)) {
            assertAdvancedManifestation(helper, definition);
        }
        CompiledTalismanPlan tripleEcho = compileSuccess(helper, TalismanPlan.current(
            TalismanUseMode.ACTIVE,
            List.of(
                TalismanGlyphCatalog.STONE_ORB,
                TalismanGlyphCatalog.ECHO,
                TalismanGlyphCatalog.ECHO,
                TalismanGlyphCatalog.ECHO
            )
        ));
        // The manifestation sits at index 0 and each Echo replay follows it at indices 1 to 3.
        CompiledTalismanOperation base = tripleEcho.operations().get(0);
        assertTripleEcho(helper, tripleEcho, base);
        assertExtraApplicationsImmutable(helper, base);
        // The bundle carries four ECHO extra applications, one more than the three reached by the
        // full four-slot plan above.
        assertIllegal(helper, TalismanSixtyGlyphCompilerTestSupport::overBoundedBundle,
                "extraApplications must reject values above the shared bound");
        CompiledTalismanOperation.Echo firstEcho = (CompiledTalismanOperation.Echo) tripleEcho.operations().get(1);
        // Echo's delegate is an Echo here instead of a manifestation operation, so construction
        // must throw IllegalArgumentException.
        assertIllegal(helper,
                () -> new CompiledTalismanOperation.Echo(firstEcho.slotIndex() + 1, firstEcho, 40),
                "Echo must reject recursive Echo delegates");
        // The source slot equals the base's own slot instead of following it, so construction must
        // throw IllegalArgumentException.
        assertIllegal(helper,
                () -> new CompiledTalismanOperation.Echo(base.slotIndex(), base, 40),
                "Echo must reject a source slot that does not follow its manifestation");
        // A delay of 121 ticks is expected to be rejected, while the compiler emits 40.
        assertIllegal(helper,
                () -> new CompiledTalismanOperation.Echo(base.slotIndex() + 1, base, 121),
                "Echo delay must reject values above the compiler bound");
        assertLowQiHysteresis(helper);

    }

    /**
     * Trace of the expected behaviour: at login, 20 of 100 Qi does not arm the trigger but 21
     * does, and a zero maximum never arms. In the transition sequence, armed at 20 triggers and
     * disarms; 34 stays disarmed without triggering; 35 rearms without triggering; a later 20
     * triggers again. The gap between 20 and 35 keeps small oscillations from firing repeatedly.
     */
    private static void assertLowQiHysteresis(GameTestHelper helper) {
        helper.m_246336_(
                !TalismanPassiveRouter.initialLowQiArmed(20, 100)
                        && TalismanPassiveRouter.initialLowQiArmed(21, 100)
                        && !TalismanPassiveRouter.initialLowQiArmed(0, 0),
                "Qi exhaustion login observation must arm only above the inclusive 20% band");

        // Each call feeds the previous result's armed flag forward, so the four steps must run in
        // this order.
        TalismanPassiveRouter.LowQiTransition first = TalismanPassiveRouter.evaluateLowQiTransition(true, 20, 100);
        TalismanPassiveRouter.LowQiTransition oscillation = TalismanPassiveRouter.evaluateLowQiTransition(first.armed(), 34, 100);
        TalismanPassiveRouter.LowQiTransition rearmed = TalismanPassiveRouter.evaluateLowQiTransition(oscillation.armed(), 35, 100);
        TalismanPassiveRouter.LowQiTransition second = TalismanPassiveRouter.evaluateLowQiTransition(rearmed.armed(), 20, 100);
        helper.m_246336_(
                first.triggered() && !first.armed()
                        && !oscillation.triggered() && !oscillation.armed()
                        && !rearmed.triggered() && rearmed.armed()
                        && second.triggered() && !second.armed(),
                "Qi exhaustion must trigger at 20%, ignore sub-35% oscillation, then rearm at 35%");
    }

    private static void assertTriggerManifestationPair(
        GameTestHelper helper,
        TalismanGlyphDefinition triggerDefinition,
        TalismanGlyphDefinition manifestationDefinition
    ) {
        // The trigger's legal mode is read from its definition, so each trigger must declare
        // exactly one mode.
        helper.m_246336_(triggerDefinition.supportedModes().size() == 1,
                "Each new trigger must declare one legal mode: " + triggerDefinition.id());
        TalismanUseMode mode = triggerDefinition.supportedModes().iterator().next();
        // Slot 0 holds the trigger and slot 1 the manifestation.
        TalismanPlan plan = TalismanPlan.current(mode, List.of(triggerDefinition.id(), manifestationDefinition.id()));
        helper.m_246336_(plan.glyphs().size() <= 4, "Pair matrix exceeded the four physical glyph slots");
        CompiledTalismanPlan compiled = compileSuccess(helper, plan);
        // The casts assume the list categories match the behavior types; a mismatch would throw
        // ClassCastException.
        TalismanTriggerType trigger = ((TalismanGlyphBehavior.Trigger) triggerDefinition.behavior()).type();
        TalismanManifestationType manifestation =
                ((TalismanGlyphBehavior.Manifestation) manifestationDefinition.behavior()).type();
        // A correct pair yields exactly the trigger's type as the only trigger and one operation
        // of the manifestation's type.
        helper.m_246336_(
                compiled.triggers().equals(List.of(trigger))
                        && compiled.operations().size() == 1
                        && compiled.operations().get(0).manifestationType() == manifestation,
                "Trigger/manifestation pair compiled incorrectly: "
                        + triggerDefinition.id() + " + " + manifestationDefinition.id()
        );
    }

    /**
     * Returns whether the manifestation supports the evolution's required capability. That
     * prediction, not the compile result, decides which branch of checks runs and what the caller
     * counts as compatible.
     */
    private static boolean assertCapabilityTriple(
        GameTestHelper helper,
        TalismanGlyphDefinition triggerDefinition,
        TalismanGlyphDefinition manifestationDefinition,
        TalismanGlyphDefinition evolutionDefinition
    ) {
        // Uses the first declared mode, which the pair matrix has already checked is the only one.
        TalismanUseMode mode = triggerDefinition.supportedModes().iterator().next();
        TalismanManifestationType manifestation = ((TalismanGlyphBehavior.Manifestation)
                manifestationDefinition.behavior()).type();
        TalismanEvolutionType evolution = ((TalismanGlyphBehavior.Evolution)
                evolutionDefinition.behavior()).type();
        boolean compatible = manifestation.supports(evolution.requiredCapability());
        // Slot order is trigger, manifestation, evolution, so the evolution always sits at slot 2.
        TalismanPlan plan = TalismanPlan.current(
            mode,
            List.of(triggerDefinition.id(), manifestationDefinition.id(), evolutionDefinition.id())
        );
        helper.m_246336_(plan.glyphs().size() <= 4, "Capability matrix exceeded the four physical glyph slots");
        TalismanCompileResult result = TalismanCompiler.compile(plan);
        if (compatible) {
            assertCompatibleEvolution(helper, result, manifestationDefinition, evolutionDefinition,
                    manifestation, evolution);
        } else {
            assertRejectedEvolution(helper, result, manifestationDefinition, evolutionDefinition);
        }
        return compatible;
    }

    /**
     * A bound evolution appears as exactly one application on the base operation's modifiers.
     */
    private static void assertCompatibleEvolution(
        GameTestHelper helper,
        TalismanCompileResult result,
        TalismanGlyphDefinition manifestationDefinition,
        TalismanGlyphDefinition evolutionDefinition,
        TalismanManifestationType manifestation,
        TalismanEvolutionType evolution
    ) {
        helper.m_246336_(result.isSuccess(), "Compatible capability rejected for "
                + manifestationDefinition.id() + " + " + evolutionDefinition.id() + ": " + result.issues());
        CompiledTalismanPlan compiled = result.compiledPlan().orElseThrow();
        CompiledTalismanOperation base = compiled.operations().get(0);
        helper.m_246336_(
                base.manifestationType() == manifestation
                        && base.modifiers().applications(evolution) == 1,
                "Compatible evolution did not bind: "
                        + manifestationDefinition.id() + " + " + evolutionDefinition.id()
        );
        // Only ECHO adds a second operation: an Echo whose delegate is the same base instance,
        // checked by reference with ==, delayed 40 ticks.
        if (evolution == TalismanEvolutionType.ECHO) {
            helper.m_246336_(
                    compiled.operations().size() == 2
                            && compiled.operations().get(1) instanceof CompiledTalismanOperation.Echo echo
                            && echo.delegate() == base && echo.delayTicks() == 40,
                    "Echo must append one delayed replay of the exact base operation"
            );
        } else {
            helper.m_246336_(compiled.operations().size() == 1,
                    "A non-Echo modifier must not synthesize another operation");
        }
    }

    /**
     * The rejection must name ORPHAN_MODIFIER at slot 2 with the evolution's own id. Any other
     * issue, or a success, fails the check.
     */
    private static void assertRejectedEvolution(
        GameTestHelper helper,
        TalismanCompileResult result,
        TalismanGlyphDefinition manifestationDefinition,
        TalismanGlyphDefinition evolutionDefinition
    ) {
        helper.m_246336_(!result.isSuccess() && result.issues().stream().anyMatch(issue ->
            issue.error() == TalismanCompileError.ORPHAN_MODIFIER
                    && issue.slotIndex() == 2
                    && issue.glyphId().filter(evolutionDefinition.id()::equals).isPresent()
        ), "Incompatible evolution must report ORPHAN_MODIFIER at slot 2: "
                + manifestationDefinition.id() + " + " + evolutionDefinition.id() + ": " + result.issues());
    }

    /**
     * Each manifestation is compiled alone in ACTIVE mode. It must come out as an Advanced
     * operation at slot 0 with the NONE bundle and equal immediate and estimated costs.
     */
    private static void assertAdvancedManifestation(
        GameTestHelper helper,
        TalismanGlyphDefinition manifestationDefinition
    ) {
        TalismanManifestationType expected = ((TalismanGlyphBehavior.Manifestation)
                manifestationDefinition.behavior()).type();
        CompiledTalismanOperation operation = compileSuccess(helper,
                TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(manifestationDefinition.id())))
            .operations().get(0);
        helper.m_246336_(
                operation instanceof CompiledTalismanOperation.Advanced advanced
                        && advanced.type() == expected
                        && advanced.slotIndex() == 0
                        && advanced.modifiers().equals(TalismanEvolutionBundle.NONE)
                        && advanced.immediateOperationCost() == advanced.estimatedOperationCost(),
                "New manifestation must compile to one immutable Advanced operation: "
                        + manifestationDefinition.id()
        );
    }

    /**
     * Each Echo's slotIndex must equal its position in the operation list, so the three replays
     * sit in slots 1, 2 and 3. Each must also share the base's immediate cost and 40-tick delay.
     */
    private static void assertTripleEcho(
        GameTestHelper helper,
        CompiledTalismanPlan tripleEcho,
        CompiledTalismanOperation base
    ) {
        helper.m_246336_(
                tripleEcho.operations().size() == 4
                        && base.modifiers().applications(TalismanEvolutionType.ECHO) == 3
                        && tripleEcho.operations().subList(1, tripleEcho.operations().size()).stream().allMatch(operation ->
                        operation instanceof CompiledTalismanOperation.Echo echo
                                && echo.delegate() == base
                                && echo.slotIndex() == tripleEcho.operations().indexOf(echo)
                                && echo.immediateOperationCost() == echo.delegate().immediateOperationCost()
                                && echo.delayTicks() == 40
                ),
                "Three Echo glyphs must remain the natural four-slot bounded maximum"
        );
    }

    /**
     * Writing to the map returned by extraApplications() must throw UnsupportedOperationException.
     * The ECHO count must still read 3 afterwards, so the failed put leaves the compiled state
     * unchanged.
     */
    private static void assertExtraApplicationsImmutable(GameTestHelper helper, CompiledTalismanOperation base) {
        boolean immutable = false;
        try {
            base.modifiers().extraApplications().put(TalismanEvolutionType.ECHO, 1);
        } catch (UnsupportedOperationException expected) {
            immutable = true;
        }
        helper.m_246336_(immutable && base.modifiers().applications(TalismanEvolutionType.ECHO) == 3,
                "Compiled extraApplications must be an immutable defensive copy");
    }

    /**
     * Used as a Runnable through a method reference, so only the constructor's
     * IllegalArgumentException matters; the returned bundle is discarded.
     */
    private static TalismanEvolutionBundle overBoundedBundle() {
        return new TalismanEvolutionBundle(1, 1, 0, 0, false, 0, 0, 1, 0,
                Map.of(TalismanEvolutionType.ECHO, 4));
    }

    private static List<TalismanGlyphDefinition> definitions(TalismanGlyphCategory category) {
        return TalismanSixtyGlyphGameTestSupport.newDefinitions(category);
    }

    /**
     * The success check comes before orElseThrow, so the issues list appears in the message.
     * orElseThrow still throws if no compiled plan is present.
     */
    private static CompiledTalismanPlan compileSuccess(GameTestHelper helper, TalismanPlan plan) {
        TalismanCompileResult result = TalismanCompiler.compile(plan);
        helper.m_246336_(result.isSuccess(), "Expected compile success, got " + result.issues());
        return result.compiledPlan().orElseThrow();
    }

    /**
     * Only IllegalArgumentException counts as rejection. Any other exception propagates out of the
     * test, and normal completion fails the check.
     */
    private static void assertIllegal(GameTestHelper helper, Runnable action, String message) {
        boolean rejected = false;
        try {
            action.run();
        } catch (IllegalArgumentException expected) {
            rejected = true;
        }
        helper.m_246336_(rejected, message);
    }
}
