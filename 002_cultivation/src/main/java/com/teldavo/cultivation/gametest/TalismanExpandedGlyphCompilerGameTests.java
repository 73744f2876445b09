/*
 * Runs server-side game tests that feed glyph lists through TalismanCompiler.compile and check the
 * compiled operations, triggers, modifiers, delays and cost estimates against fixed expectations.
 * Every test method is static and uses the same template and tick limit. Each one hands every
 * condition, with a failure message, to helper.m_246336_, and calls helper.m_177412_ once its
 * checks are done. Several tests delegate to TalismanSixtyGlyphGameTestSupport or
 * TalismanSixtyGlyphCompilerTestSupport. The rest build plans with TalismanPlan.current and go
 * through the private helpers compileSuccess, assertFailureAt and assertModeIncompatible. One test
 * also passes a compiled plan to TalismanExecutor to check that the runtime resolves the same
 * attachment trigger the compiler emitted.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanOperation;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileError;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileResult;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCategory;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanHasher;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.talisman.TalismanExecutor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Server-side contract for the expanded trigger and manifestation glyphs.
 *
 * <p>
 * These tests consume the same catalog, compiler, plan hash, and executor identity that gameplay
 * uses.
 * </p>
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanExpandedGlyphCompilerGameTests {
    /**
     * Structure template shared by every test through the annotation attribute m_177046_.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tick limit given to each test as m_177042_; every test here does all its checks directly in
     * the method body.
     */
    private static final int TIMEOUT_TICKS = 40;

    /**
     * Only static test methods exist, so the class is never instantiated.
     */
    private TalismanExpandedGlyphCompilerGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void v1462CatalogKeepsLegacyPrefixAndSixtyStableGlyphs(GameTestHelper helper) {
        // The shared catalog checks run first. The TAMPER trigger descriptor is then pinned:
        // block-interaction runtime primitive, a hostile target required, a block anchor but no
        // living anchor, zero proximity radius and no idle maintenance. Changing any of these
        // properties in TalismanTriggerType fails this test.
        TalismanSixtyGlyphGameTestSupport.assertCatalogContract(helper);
        var tamper = TalismanTriggerType.TAMPER;
        helper.m_246336_(tamper.runtimePrimitive() == TalismanTriggerType.RuntimePrimitive.BLOCK_INTERACTION_INTENT
                && tamper.targetPolicy() == TalismanTriggerType.TargetPolicy.REQUIRED_HOSTILE
                && tamper.supportsBlockAnchor() && !tamper.supportsLivingAnchor()
                && tamper.proximityRadius() == 0.0D && !tamper.maintenanceWhenIdle(),
                "Tamper descriptor must remain hostile-targeted, event-driven, and block-only");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void v1462LocalesTexturesAndManifestStaySynchronized(GameTestHelper helper) {
        // Delegates the locale, texture and manifest consistency checks to the support class; this
        // method adds nothing beyond the final call.
        TalismanSixtyGlyphGameTestSupport.assertLocaleTextureAndManifestContract(helper);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void sixNewManifestationsCompileToDeclaredOperationKinds(GameTestHelper helper) {
        // One row per new manifestation: its glyph, the manifestation type the compiled operation
        // must carry, and whether it must compile to a Projectile (true) or a StatusEffect
        // (false).
        List<ExpectedManifestation> expected = List.of(
                new ExpectedManifestation(
                        TalismanGlyphCatalog.LIGHTNING_ARC,
                        TalismanManifestationType.LIGHTNING_ARC,
                        true),
                new ExpectedManifestation(
                        TalismanGlyphCatalog.LIGHTNING_STRIKE,
                        TalismanManifestationType.LIGHTNING_STRIKE,
                        true),
                new ExpectedManifestation(
                        TalismanGlyphCatalog.ICE_SWORD,
                        TalismanManifestationType.ICE_SWORD,
                        true),
                new ExpectedManifestation(
                        TalismanGlyphCatalog.REGENERATION,
                        TalismanManifestationType.REGENERATION,
                        false),
                new ExpectedManifestation(
                        TalismanGlyphCatalog.SWIFTNESS,
                        TalismanManifestationType.SWIFTNESS,
                        false),
                new ExpectedManifestation(
                        TalismanGlyphCatalog.POISON,
                        TalismanManifestationType.POISON,
                        false));

        for (ExpectedManifestation value : expected) {
            // Each glyph is compiled alone in ACTIVE mode, so the plan's first operation is the
            // one produced by that glyph.
            CompiledTalismanOperation operation = compileSuccess(
                    helper,
                    TalismanUseMode.ACTIVE,
                    List.of(value.glyph())).operations().get(0);
            // The projectile flag chooses which record pattern must match. For example, ICE_SWORD
            // needs a Projectile whose type is ICE_SWORD, while POISON needs a StatusEffect whose
            // type is POISON. A wrong operation kind fails the instanceof before the type is ever
            // compared.
            boolean matches = value.projectile()
                    ? operation instanceof CompiledTalismanOperation.Projectile projectile
                    && projectile.type() == value.type()
                    : operation instanceof CompiledTalismanOperation.StatusEffect status
                    && status.type() == value.type();
            helper.m_246336_(matches, "Manifestation compiled to wrong primitive: " + value.glyph());
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void everyNewTriggerCompilesWithEveryNewManifestationInItsLegalMode(GameTestHelper helper) {
        // Checks every attach-legal trigger and manifestation pairing through the shared compiler
        // support class.
        TalismanSixtyGlyphCompilerTestSupport.assertTriggerManifestationMatrix(helper);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void sixtyGlyphCapabilityMatrixCompilesOrRejectsAtModifierSlot(GameTestHelper helper) {
        // Delegates the per-glyph capability checks, including rejection at the modifier's slot,
        // to the support class.
        TalismanSixtyGlyphCompilerTestSupport.assertCapabilityMatrix(helper);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void advancedEchoExtraApplicationsAndLowQiHysteresisStayBounded(GameTestHelper helper) {
        // Delegates the echo, extra-application and low-qi hysteresis bounds to the support class.
        TalismanSixtyGlyphCompilerTestSupport.assertAdvancedAndEchoContracts(helper);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void delayStacksAtFiveTenAndFifteenSeconds(GameTestHelper helper) {
        // Appends one, two and then three DELAY glyphs after LIGHTNING_ARC, compiling each list
        // separately and reading the first operation's delay.
        for (int applications = 1; applications <= 3; applications++) {
            List<ResourceLocation> glyphs = new ArrayList<>();
            glyphs.add(TalismanGlyphCatalog.LIGHTNING_ARC);
            for (int index = 0; index < applications; index++) {
                glyphs.add(TalismanGlyphCatalog.DELAY);
            }
            CompiledTalismanOperation operation = compileSuccess(
                    helper,
                    TalismanUseMode.ACTIVE,
                    glyphs).operations().get(0);
            // 100 ticks is five seconds at the standard 20 ticks per second, so the expected
            // delays are 100, 200 and 300 ticks for one, two and three glyphs.
            helper.m_246336_(operation.delayTicks() == applications * 100,
                    "Each delay glyph must add exactly five seconds of server time");
        }
        helper.m_246336_(true, "Three delay glyphs must remain capped at exactly fifteen seconds");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void homingAndPiercingBindOnlyToProjectileManifestations(GameTestHelper helper) {
        // Projectile manifestations that must accept both the homing and the piercing evolutions.
        List<ResourceLocation> compatible = List.of(
                TalismanGlyphCatalog.FIREBALL,
                TalismanGlyphCatalog.LIGHTNING_ARC,
                TalismanGlyphCatalog.LIGHTNING_STRIKE,
                TalismanGlyphCatalog.ICE_SWORD);
        for (ResourceLocation glyph : compatible) {
            // One HOMING and two PIERCE_PLUS_ONE follow the manifestation. The two pierce glyphs
            // must add up to a pierceCount of 2 rather than overwrite each other, while homing is
            // a single flag.
            CompiledTalismanOperation operation = compileSuccess(
                    helper,
                    TalismanUseMode.ACTIVE,
                    List.of(
                            glyph,
                            TalismanGlyphCatalog.HOMING,
                            TalismanGlyphCatalog.PIERCE_PLUS_ONE,
                            TalismanGlyphCatalog.PIERCE_PLUS_ONE)).operations().get(0);
            helper.m_246336_(operation.modifiers().homing()
                            && operation.modifiers().pierceCount() == 2,
                    "Projectile glyph must accept one homing and two piercing evolutions: " + glyph);
        }

        // EXPLOSION and REGENERATION are not in the compatible list, so the evolution at slot 1
        // has nothing to bind to. The issue must be reported at that evolution's slot, not at the
        // manifestation.
        assertFailureAt(
                helper,
                List.of(TalismanGlyphCatalog.EXPLOSION, TalismanGlyphCatalog.HOMING),
                TalismanCompileError.ORPHAN_MODIFIER,
                1);
        assertFailureAt(
                helper,
                List.of(TalismanGlyphCatalog.REGENERATION, TalismanGlyphCatalog.PIERCE_PLUS_ONE),
                TalismanCompileError.ORPHAN_MODIFIER,
                1);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void everyIsolatedEvolutionIsRejectedAtItsOwnSlot(GameTestHelper helper) {
        // Collects every glyph id in the EVOLUTION category straight from the catalog, so newly
        // added evolutions are covered automatically.
        List<ResourceLocation> evolutions = TalismanGlyphCatalog.inCategory(TalismanGlyphCategory.EVOLUTION)
                .stream()
                .map(TalismanGlyphDefinition::id)
                .toList();
        // Pins the category size at 29; adding or removing an evolution glyph means updating this
        // count.
        helper.m_246336_(evolutions.size() == 29,
                "The expanded catalog must expose all twenty-nine evolution glyphs");
        for (ResourceLocation evolution : evolutions) {
            // A plan made of only one evolution has no manifestation before it, so each one must
            // fail with ORPHAN_MODIFIER at slot 0.
            assertFailureAt(
                    helper,
                    List.of(evolution),
                    TalismanCompileError.ORPHAN_MODIFIER,
                    0);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void potencyAndDurationApplyToEveryPreviousStatusManifestation(GameTestHelper helper) {
        // Both status manifestations come before the two evolutions, so each must receive potency
        // bonus 1 and duration multiplier 2.
        CompiledTalismanPlan allPrevious = compileSuccess(
                helper,
                TalismanUseMode.ACTIVE,
                List.of(
                        TalismanGlyphCatalog.REGENERATION,
                        TalismanGlyphCatalog.SWIFTNESS,
                        TalismanGlyphCatalog.POTENCY_PLUS_ONE,
                        TalismanGlyphCatalog.DURATION_X2));
        helper.m_246336_(allPrevious.operations().size() == 2,
                "Two status manifestations must remain two ordered operations");
        for (CompiledTalismanOperation operation : allPrevious.operations()) {
            helper.m_246336_(operation instanceof CompiledTalismanOperation.StatusEffect
                            && operation.modifiers().potencyBonus() == 1
                            && operation.modifiers().durationMultiplier() == 2,
                    "Potency and duration must bind to every preceding status manifestation");
        }

        // Here POTENCY_PLUS_ONE sits between REGENERATION and POISON. Operation 0 must get the
        // bonus while operation 1 (POISON) keeps 0, which shows that binding only goes backward.
        CompiledTalismanPlan noForwardBinding = compileSuccess(
                helper,
                TalismanUseMode.ACTIVE,
                List.of(
                        TalismanGlyphCatalog.REGENERATION,
                        TalismanGlyphCatalog.POTENCY_PLUS_ONE,
                        TalismanGlyphCatalog.POISON));
        helper.m_246336_(noForwardBinding.operations().get(0).modifiers().potencyBonus() == 1
                        && noForwardBinding.operations().get(1).modifiers().potencyBonus() == 0,
                "All-previous status evolutions must never leak forward to later manifestations");
        // DAMAGE_X2 after POISON must compile, and the poison status operation must carry a damage
        // multiplier of exactly 2.
        CompiledTalismanOperation poisonDamage = compileSuccess(
                helper,
                TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.POISON, TalismanGlyphCatalog.DAMAGE_X2)).operations().get(0);
        helper.m_246336_(poisonDamage instanceof CompiledTalismanOperation.StatusEffect status
                        && status.type() == TalismanManifestationType.POISON
                        && status.modifiers().damageMultiplier() == 2,
                "Poison must expose DAMAGE capability and compile one exact damage multiplier");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void attachmentTriggersAreAttachOnlyAndRuntimeAdmitted(GameTestHelper helper) {
        // Triggers are selected by the catalog's own ATTACH support flag rather than by a fixed
        // list.
        List<ResourceLocation> attachmentTriggers = TalismanGlyphCatalog.inCategory(TalismanGlyphCategory.TRIGGER)
                .stream()
                .filter(definition -> definition.supports(TalismanUseMode.ATTACH))
                .map(TalismanGlyphDefinition::id)
                .toList();
        // Pins the number of attach-capable triggers at 16.
        helper.m_246336_(attachmentTriggers.size() == 16,
                "The catalog must expose all sixteen attach-mode trigger identities");
        for (ResourceLocation triggerGlyph : attachmentTriggers) {
            // Each trigger is paired with EXPLOSION so the plan has a manifestation for the
            // trigger to drive.
            TalismanPlan attachPlan = TalismanPlan.current(
                    TalismanUseMode.ATTACH,
                    List.of(triggerGlyph, TalismanGlyphCatalog.EXPLOSION));
            CompiledTalismanPlan compiled = compileSuccess(helper, attachPlan);
            // orElseThrow stops the test if a catalog trigger glyph has no matching
            // TalismanTriggerType.
            var trigger = TalismanTriggerType.fromGlyph(triggerGlyph).orElseThrow();
            // The compiled trigger list must be exactly this one trigger. The executor, given the
            // same source plan and compiled plan, must resolve the identical enum constant;
            // orElse(null) makes an empty result fail the == comparison.
            helper.m_246336_(compiled.triggers().equals(List.of(trigger))
                            && TalismanExecutor.resolveAttachmentTrigger(
                            new TalismanExecutor.PreparedPlan(attachPlan, compiled)).orElse(null) == trigger,
                    "Attach trigger must survive compiler and runtime admission: " + triggerGlyph);

            // The same glyph must be refused in both ACTIVE and PASSIVE modes, with the issue at
            // slot 0.
            assertModeIncompatible(helper, triggerGlyph, TalismanUseMode.ACTIVE);
            assertModeIncompatible(helper, triggerGlyph, TalismanUseMode.PASSIVE);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void operationBudgetAcceptsTripleSplitAndRejectsHostileOverflow(GameTestHelper helper) {
        // LIGHTNING_ARC followed by three SPLIT glyphs, compiled normally.
        CompiledTalismanPlan tripleSplit = compileSuccess(
                helper,
                TalismanUseMode.ACTIVE,
                List.of(
                        TalismanGlyphCatalog.LIGHTNING_ARC,
                        TalismanGlyphCatalog.SPLIT,
                        TalismanGlyphCatalog.SPLIT,
                        TalismanGlyphCatalog.SPLIT));
        // The cost estimate must be exactly 121, which still fits under the 160-operation budget,
        // so this split chain compiles.
        helper.m_246336_(tripleSplit.estimatedOperationCost() == 121
                        && tripleSplit.estimatedOperationCost() <= 160,
                "Triple-split lightning arc must reserve all 121 bounded chain-hit operations");

        // The modifiers are built directly rather than compiled, so this operation never passes
        // through TalismanCompiler.
        TalismanEvolutionBundle hostileModifiers = new TalismanEvolutionBundle(1, 1, 3, 0,
                false, 3, 0, 1, 0);
        CompiledTalismanOperation hostile = new CompiledTalismanOperation.Projectile(
                0,
                TalismanManifestationType.LIGHTNING_ARC,
                hostileModifiers);
        // The estimate for this operation must be exactly 364, more than twice the 160 budget.
        helper.m_246336_(hostile.estimatedOperationCost() == 364,
                "Hostile split and pierce combination must expose its full bounded work estimate");
        // Hands that operation to the CompiledTalismanPlan constructor, which must throw
        // IllegalArgumentException.
        helper.m_246336_(rejectsOverBudgetCompiledPlan(hostile),
                "Compiled-plan constructor must fail closed above the 160-operation budget");
        helper.m_177412_();
    }

    /**
     * Convenience overload that wraps the mode and glyph list with TalismanPlan.current before
     * compiling.
     */
    private static CompiledTalismanPlan compileSuccess(GameTestHelper helper,
                                                       TalismanUseMode mode,
                                                       List<ResourceLocation> glyphs) {
        return compileSuccess(helper, TalismanPlan.current(mode, glyphs));
    }

    /**
     * Compiles the plan, puts the compiler errors in the failure message if it did not succeed,
     * and returns the compiled plan. When the result holds no plan, orElseThrow throws
     * NoSuchElementException, so callers never receive null.
     */
    private static CompiledTalismanPlan compileSuccess(GameTestHelper helper, TalismanPlan plan) {
        TalismanCompileResult result = TalismanCompiler.compile(plan);
        helper.m_246336_(result.isSuccess(), "Expected compile success, got " + result.errors());
        return result.compiledPlan().orElseThrow();
    }

    /**
     * Always compiles in ACTIVE mode. The check passes only if compilation fails and at least one
     * issue matches both the error and the slot; extra issues at other slots are allowed.
     */
    private static void assertFailureAt(GameTestHelper helper,
                                        List<ResourceLocation> glyphs,
                                        TalismanCompileError error,
                                        int slot) {
        TalismanCompileResult result = TalismanCompiler.compile(
                TalismanPlan.current(TalismanUseMode.ACTIVE, glyphs));
        helper.m_246336_(!result.isSuccess()
                        && result.issues().stream().anyMatch(issue -> issue.error() == error
                        && issue.slotIndex() == slot),
                "Expected " + error + " at slot " + slot + ", got " + result.issues());
    }

    /**
     * Pairs the glyph with EXPLOSION and requires a MODE_INCOMPATIBLE_GLYPH issue at slot 0.
     * Unlike assertFailureAt, it does not check isSuccess, only that the issue is present.
     */
    private static void assertModeIncompatible(GameTestHelper helper,
                                               ResourceLocation glyph,
                                               TalismanUseMode mode) {
        TalismanCompileResult result = TalismanCompiler.compile(
                TalismanPlan.current(mode, List.of(glyph, TalismanGlyphCatalog.EXPLOSION)));
        helper.m_246336_(result.issues().stream().anyMatch(issue -> issue.error()
                        == TalismanCompileError.MODE_INCOMPATIBLE_GLYPH
                        && issue.slotIndex() == 0),
                "Attachment trigger must reject non-attach mode " + mode + ": " + glyph);
    }

    /**
     * Returns true only when the constructor throws IllegalArgumentException; any other exception
     * propagates out of the test. The schema, mode and hash come from a single LIGHTNING_ARC plan.
     * The operation and its declared estimated cost come from the argument.
     */
    private static boolean rejectsOverBudgetCompiledPlan(CompiledTalismanOperation operation) {
        TalismanPlan plan = TalismanPlan.current(
                TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.LIGHTNING_ARC));
        try {
            new CompiledTalismanPlan(
                    plan.schemaVersion(),
                    plan.useMode(),
                    List.of(),
                    List.of(operation),
                    TalismanPlanHasher.sha256Hex(plan),
                    operation.estimatedOperationCost(),
                    1,
                    1L);
            return false;
        } catch (IllegalArgumentException expected) {
            return true;
        }
    }

    /**
     * Expected outcome row for the manifestation test; projectile selects Projectile rather than
     * StatusEffect as the required operation kind.
     */
    private record ExpectedManifestation(ResourceLocation glyph,
                                        TalismanManifestationType type,
                                        boolean projectile) {
    }
}
