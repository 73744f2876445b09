/*
 * These game tests fix the talisman system's contract: how ordered glyph plans compile into
 * operations, how each use mode restricts triggers, how Qi costs are derived, and how plans
 * survive NBT, canonical hashing and the completion packet. Most tests build a plan with
 * TalismanPlan.current from catalog ids, then run TalismanCompiler.compile or a TalismanPlanCodec
 * call and check the result. Each check passes a condition and a failure message to
 * helper.m_246336_, and each test ends with helper.m_177412_. The tests share only static
 * constants and a few private helpers, so they can run in any order. The literal ids, base costs,
 * totals and hash are exact expected values, so changing catalog order, cost tables or the
 * encoding makes these checks fail.
 */
package com.teldavo.cultivation.cultivation.talisman;

import com.teldavo.cultivation.network.CompleteTalismanPacket;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With PrefixGameTestTemplate(false), Forge uses the template name as written rather than
 * prefixing it with the class name, so every test below loads the shared TEMPLATE structure
 * directly.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanCompilerGameTests {

    /**
     * Every test uses this one structure and tick limit, and none touches the world, so the
     * structure only hosts checks on pure compiler, codec and packet code.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final int TIMEOUT_TICKS = 40;
    private static final int EXPECTED_FIREBALL_COUNT = 2;
    private static final int EXPECTED_EXPLOSION_COUNT = 3;
    /**
     * FIREBALL sits at slot index 2 in the plan FIREBALL, DAMAGE_X2, FIREBALL, DAMAGE_X2, so the
     * second compiled fireball must report that slot.
     */
    private static final int SECOND_FIREBALL_SLOT = 2;
    /**
     * The name uses slashes because class files store type references in this internal form, which
     * is what the raw classfile scan below searches for.
     */
    private static final String CATALOG_INTERNAL_NAME =
            "com/teldavo/cultivation/cultivation/talisman/TalismanGlyphCatalog";

    private TalismanCompilerGameTests() {
    }

    /**
     * Checks two things: the trigger enum's class file holds no reference to the catalog class,
     * and each enum constant, by position, keeps its released glyph id, which the catalog maps
     * back to the same constant.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void triggerTypeBootstrapGraphIsAcyclicAndIdsStayStable(GameTestHelper helper) {
        // Classfile inspection catches any constant-pool reference to the catalog, even one that never runs.
        String triggerClassConstants = new String(classBytes(TalismanTriggerType.class), StandardCharsets.ISO_8859_1);
        helper.m_246336_(!triggerClassConstants.contains(CATALOG_INTERNAL_NAME),
                "TriggerType must be safe as the first class touched by a Forge event and must never reference the catalog during static initialization");

        // The list order must match the enum's declaration order, because index i here is compared
        // with values()[i]; reordering constants fails the check even if the set of ids is
        // unchanged.
        List<String> expectedPaths = List.of(
                "on_hurt", "low_health", "nearby_living", "contact", "divine_sense", "anti_air", "mechanism",
                "tamper", "melee_strike", "ranged_strike", "successful_guard", "spellcast", "vanquish", "low_qi",
                "afflicted", "ignited", "hard_landing", "shield_broken", "left_click_support",
                "nearby_block_break", "hostile_projectile", "boundary_crossing", "hostile_gaze",
                "hostile_spellcast", "nearby_explosion", "redstone_falling_edge", "dawn",
                "nearby_natural_lightning");
        TalismanTriggerType[] triggerTypes = TalismanTriggerType.values();
        // The length check catches added or removed constants; without it, the loop would compare
        // only the overlapping prefix, or throw on a missing list entry.
        helper.m_246336_(triggerTypes.length == expectedPaths.size(),
                "The bootstrap contract must enumerate every released trigger identity");
        for (int index = 0; index < triggerTypes.length; index++) {
            TalismanTriggerType type = triggerTypes[index];
            // For example, enum index 3 must yield the path "talisman/glyph/contact" under the
            // "teldavo_cultivation" namespace.
            String expectedPath = "talisman/glyph/" + expectedPaths.get(index);
            ResourceLocation glyphId = type.glyphId();
            helper.m_246336_("teldavo_cultivation".equals(glyphId.m_135827_())
                            && expectedPath.equals(glyphId.m_135815_()),
                    "Trigger stable ID drifted at enum index " + index + ": " + glyphId);
            // orElseThrow makes a trigger whose id has no catalog entry throw here rather than
            // reach the agreement check below.
            TalismanGlyphDefinition definition = TalismanGlyphCatalog.find(glyphId).orElseThrow();
            // The pattern binding requires both that the catalog entry is a Trigger behavior and
            // that it points back to this very constant, so the enum and catalog cannot drift
            // apart in either direction.
            helper.m_246336_(definition.behavior() instanceof TalismanGlyphBehavior.Trigger trigger
                            && trigger.type() == type,
                    "Catalog and trigger identity authority disagree for " + glyphId);
        }
        helper.m_177412_();
    }

    /**
     * Reads the compiled class file of the given type from the classpath as raw bytes; any failure
     * becomes an IllegalStateException, so the calling test errors out rather than silently
     * passing.
     */
    private static byte[] classBytes(Class<?> type) {
        // The leading slash makes getResourceAsStream resolve from the classpath root instead of
        // relative to the class's own package; getName uses '$' for nested classes, which matches
        // their class file names.
        String resourcePath = "/" + type.getName().replace('.', '/') + ".class";
        try (InputStream input = type.getResourceAsStream(resourcePath)) {
            // getResourceAsStream returns null when the resource is absent, so that case is turned
            // into an explicit error before readAllBytes.
            if (input == null) {
                throw new IllegalStateException("Missing class resource " + resourcePath);
            }
            return input.readAllBytes();
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to inspect class resource " + resourcePath, exception);
        }
    }

    /**
     * Verifies that modifiers bind backwards to the nearest preceding carrier: FIREBALL,
     * DAMAGE_X2, FIREBALL, DAMAGE_X2 must yield two fireballs in slot order, each doubled once,
     * not one fireball at x4.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void repeatedFireballsKeepOrderAndBindPreviousModifiers(GameTestHelper helper) {
        TalismanCompileResult result = TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.ACTIVE, List.of(
                        TalismanGlyphCatalog.FIREBALL,
                        TalismanGlyphCatalog.DAMAGE_X2,
                        TalismanGlyphCatalog.FIREBALL,
                        TalismanGlyphCatalog.DAMAGE_X2)));
        helper.m_246336_(result.isSuccess(), "Two independently modified fireballs must compile");
        List<CompiledTalismanOperation> operations = result.compiledPlan().orElseThrow().operations();
        helper.m_246336_(operations.size() == EXPECTED_FIREBALL_COUNT,
                "Repeated fireballs must remain two ordered operations");
        // The first fireball keeps slot 0 and takes only the DAMAGE_X2 at slot 1; the second takes
        // only the one at slot 3.
        helper.m_246336_(operations.get(0) instanceof CompiledTalismanOperation.Fireball first
                        && first.slotIndex() == 0 && first.damageMultiplier() == 2,
                "A modifier must bind to the nearest previous fireball");
        helper.m_246336_(operations.get(1) instanceof CompiledTalismanOperation.Fireball second
                        && second.slotIndex() == SECOND_FIREBALL_SLOT && second.damageMultiplier() == 2,
                "The final modifier must bind to the second fireball");
        helper.m_177412_();
    }

    /**
     * Checks both directions of binding: modifiers placed before any carrier are rejected, and
     * consecutive modifiers after one carrier multiply onto it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void modifiersOnlyBindPreviousManifestationsAndStackToEight(GameTestHelper helper) {
        TalismanCompileResult leading = TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.ACTIVE,
                List.of(
                        TalismanGlyphCatalog.DAMAGE_X2,
                        TalismanGlyphCatalog.DAMAGE_X2,
                        TalismanGlyphCatalog.FIREBALL)));
        // Only the presence of ORPHAN_MODIFIER is checked; other errors may also be reported in
        // the list.
        helper.m_246336_(leading.errors().contains(TalismanCompileError.ORPHAN_MODIFIER),
                "A modifier before every carrier must fail instead of binding forward");

        TalismanCompileResult stacked = TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.ACTIVE,
                List.of(
                        TalismanGlyphCatalog.FIREBALL,
                        TalismanGlyphCatalog.DAMAGE_X2,
                        TalismanGlyphCatalog.DAMAGE_X2)));
        // The stacked plan's success is not checked separately; if it failed to compile,
        // orElseThrow would throw and the test would error out. The multipliers give 2 × 2 = 4.
        CompiledTalismanOperation operation = stacked.compiledPlan().orElseThrow().operations().get(0);
        helper.m_246336_(operation instanceof CompiledTalismanOperation.Fireball fireball
                        && fireball.damageMultiplier() == 4,
                "Two following damage modifiers must stack on the previous manifestation to x4");
        helper.m_177412_();
    }

    /**
     * Damage, destruction and split modifiers after one FIREBALL must all fold into that single
     * operation, and the plan's estimated cost must equal the split formula for one application.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void fireballDamageDestructionAndSplitCompileAsOneCarrier(GameTestHelper helper) {
        TalismanCompileResult result = TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.ACTIVE,
                List.of(
                        TalismanGlyphCatalog.FIREBALL,
                        TalismanGlyphCatalog.DESTRUCTION_X2,
                        TalismanGlyphCatalog.DAMAGE_X2,
                        TalismanGlyphCatalog.SPLIT)));
        helper.m_246336_(result.isSuccess(), "The four-slot strengthened split-fireball example must compile");
        CompiledTalismanPlan compiled = result.compiledPlan().orElseThrow();
        // With one split application, the expected cost is the entity count of a one-level split
        // tree plus its terminal branch count, both taken from CompiledTalismanOperation's own
        // static formulas rather than a literal.
        helper.m_246336_(compiled.operations().size() == 1
                        && compiled.operations().get(0) instanceof CompiledTalismanOperation.Fireball fireball
                        && fireball.damageMultiplier() == 2
                        && fireball.destructionMultiplier() == 2
                        && fireball.splitApplications() == 1
                        && compiled.estimatedOperationCost()
                        == CompiledTalismanOperation.splitTreeEntityCount(1)
                        + CompiledTalismanOperation.terminalBranchCount(1),
                "All three modifiers must fold into one bounded complete fireball primitive");
        helper.m_177412_();
    }

    /**
     * Unlike modifiers, repeated carriers never merge: three EXPLOSION glyphs must give exactly
     * three Explosion operations.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void repeatedImmediateExplosionsRemainIndependent(GameTestHelper helper) {
        TalismanCompileResult result = TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.ACTIVE,
                List.of(
                        TalismanGlyphCatalog.EXPLOSION,
                        TalismanGlyphCatalog.EXPLOSION,
                        TalismanGlyphCatalog.EXPLOSION)));
        helper.m_246336_(result.isSuccess(), "Three repeated explosion glyphs must be legal");
        List<CompiledTalismanOperation> operations = result.compiledPlan().orElseThrow().operations();
        helper.m_246336_(operations.size() == EXPECTED_EXPLOSION_COUNT
                        && operations.stream().allMatch(CompiledTalismanOperation.Explosion.class::isInstance),
                "Each explosion glyph must compile to its own immediate operation");
        helper.m_177412_();
    }

    /**
     * Covers the trigger rules per mode: PASSIVE needs a trigger at slot zero only, ATTACH accepts
     * NEARBY_LIVING, and ATTACH rejects the health-based LOW_HEALTH trigger.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void passiveAndAttachPlansRequireCompatibleTriggers(GameTestHelper helper) {
        TalismanCompileResult missing = TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.PASSIVE, List.of(TalismanGlyphCatalog.EXPLOSION)));
        helper.m_246336_(missing.errors().contains(TalismanCompileError.TRIGGER_REQUIRED),
                "A passive talisman without a trigger must fail closed");

        TalismanCompileResult passive = TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.PASSIVE,
                List.of(TalismanGlyphCatalog.ON_HURT, TalismanGlyphCatalog.EXPLOSION,
                        TalismanGlyphCatalog.EXPLOSION, TalismanGlyphCatalog.EXPLOSION)));
        helper.m_246336_(passive.isSuccess()
                        && passive.compiledPlan().orElseThrow().acceptsTrigger(TalismanTriggerType.ON_HURT),
                "On-hurt plus three explosions must compile as a passive talisman");

        // A trigger placed after slot zero counts as misplaced and also leaves the plan without a
        // leading trigger, so both TRIGGER_REQUIRED and TRIGGER_NOT_FIRST are expected together.
        TalismanCompileResult lateTrigger = TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.PASSIVE,
                List.of(TalismanGlyphCatalog.EXPLOSION, TalismanGlyphCatalog.ON_HURT)));
        helper.m_246336_(lateTrigger.errors().contains(TalismanCompileError.TRIGGER_REQUIRED)
                        && lateTrigger.errors().contains(TalismanCompileError.TRIGGER_NOT_FIRST),
                "Passive triggers must occupy slot zero and no later slot");

        // Here slot zero holds a valid trigger, so only the second trigger at slot 1 should
        // produce TRIGGER_NOT_FIRST.
        TalismanCompileResult extraTrigger = TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.PASSIVE,
                List.of(TalismanGlyphCatalog.ON_HURT, TalismanGlyphCatalog.LOW_HEALTH,
                        TalismanGlyphCatalog.EXPLOSION)));
        helper.m_246336_(extraTrigger.errors().contains(TalismanCompileError.TRIGGER_NOT_FIRST),
                "Only the first passive slot may contain a trigger");

        TalismanCompileResult attach = TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.ATTACH,
                List.of(TalismanGlyphCatalog.NEARBY_LIVING, TalismanGlyphCatalog.EXPLOSION,
                        TalismanGlyphCatalog.EXPLOSION, TalismanGlyphCatalog.EXPLOSION)));
        helper.m_246336_(attach.isSuccess()
                        && attach.compiledPlan().orElseThrow().acceptsTrigger(TalismanTriggerType.NEARBY_LIVING),
                "Nearby-living plus three explosions must compile as an attached talisman");

        // The error for LOW_HEALTH in ATTACH mode is MODE_INCOMPATIBLE_GLYPH, not a
        // trigger-position error, since the trigger is in slot zero.
        TalismanCompileResult incompatibleAttachTrigger = TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.ATTACH,
                List.of(TalismanGlyphCatalog.LOW_HEALTH, TalismanGlyphCatalog.EXPLOSION)));
        helper.m_246336_(incompatibleAttachTrigger.errors()
                        .contains(TalismanCompileError.MODE_INCOMPATIBLE_GLYPH),
                "Attached talismans must use nearby-living rather than passive health triggers");
        helper.m_177412_();
    }

    /**
     * A plan using NEARBY_LIVING must keep its id string and SHA-256 plan hash exactly, and must
     * still decode from its own encoding and compile in ATTACH mode.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void legacyNearbyTriggerIdentityHashAndDecodeRemainStable(GameTestHelper helper) {
        TalismanPlan legacy = TalismanPlan.current(TalismanUseMode.ATTACH,
                List.of(TalismanGlyphCatalog.NEARBY_LIVING, TalismanGlyphCatalog.EXPLOSION));
        // This fixed hex digest is the expected value; any change to the canonical hashing input
        // or the glyph id alters it and fails the check.
        String expectedHash = "70963564314d061d07f0f7c9368f49ae79eeeb17603b8ef4b930e30a6ed75aaa";

        TalismanPlanCodec.DecodeResult decoded =
                TalismanPlanCodec.decode(TalismanPlanCodec.encode(legacy));
        // If decoding fails, compilation falls back to the original plan, so the later check
        // relies on decoded.isSuccess() to report a decode failure.
        TalismanCompileResult compiled = TalismanCompiler.compile(decoded.plan().orElse(legacy));
        helper.m_246336_(TalismanGlyphCatalog.NEARBY_LIVING.toString()
                        .equals("teldavo_cultivation:talisman/glyph/nearby_living")
                        && TalismanPlanHasher.sha256Hex(legacy).equals(expectedHash),
                "The renamed Surroundings Trigger must retain its legacy id and plan hash");
        helper.m_246336_(decoded.isSuccess() && compiled.isSuccess()
                        && compiled.compiledPlan().orElseThrow()
                        .acceptsTrigger(TalismanTriggerType.NEARBY_LIVING),
                "A pre-existing nearby_living attachment plan must still decode and compile");
        helper.m_177412_();
    }

    /**
     * CONTACT must behave as a separate trigger: it compiles and round-trips only in ATTACH mode,
     * and the compiled plan accepts CONTACT but not NEARBY_LIVING.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void contactTriggerCompilesOnlyForAttachedPlans(GameTestHelper helper) {
        TalismanPlan contactPlan = TalismanPlan.current(TalismanUseMode.ATTACH,
                List.of(TalismanGlyphCatalog.CONTACT, TalismanGlyphCatalog.EXPLOSION));
        TalismanCompileResult attached = TalismanCompiler.compile(contactPlan);
        TalismanPlanCodec.DecodeResult roundTrip =
                TalismanPlanCodec.decode(TalismanPlanCodec.encode(contactPlan));
        helper.m_246336_(attached.isSuccess() && roundTrip.isSuccess()
                        && roundTrip.plan().orElseThrow().equals(contactPlan)
                        && attached.compiledPlan().orElseThrow()
                        .acceptsTrigger(TalismanTriggerType.CONTACT)
                        && !attached.compiledPlan().orElseThrow()
                        .acceptsTrigger(TalismanTriggerType.NEARBY_LIVING),
                "Contact must round-trip as its own attached-only trigger identity");

        // The same glyph list is reused with the other two modes so that only the mode differs
        // between the accepted and the rejected plans.
        TalismanCompileResult active = TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.ACTIVE, contactPlan.glyphs()));
        TalismanCompileResult passive = TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.PASSIVE, contactPlan.glyphs()));
        helper.m_246336_(active.errors().contains(TalismanCompileError.MODE_INCOMPATIBLE_GLYPH)
                        && passive.errors().contains(TalismanCompileError.MODE_INCOMPATIBLE_GLYPH)
                        && TalismanTriggerType.fromGlyph(TalismanGlyphCatalog.CONTACT).orElse(null)
                        == TalismanTriggerType.CONTACT,
                "Contact must be rejected outside Attach mode and map to its runtime trigger");
        helper.m_177412_();
    }

    /**
     * Each of three invalid inputs must show its own error code: a passive trigger in ACTIVE mode,
     * an id absent from the catalog, and a modifier with no preceding carrier.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void incompatibleUnknownAndOrphanGlyphsFailClosed(GameTestHelper helper) {
        TalismanCompileResult activeTrigger = TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.ON_HURT, TalismanGlyphCatalog.EXPLOSION)));
        helper.m_246336_(activeTrigger.errors().contains(TalismanCompileError.MODE_INCOMPATIBLE_GLYPH),
                "Active talismans must reject passive trigger glyphs");

        // The id is well formed, so only a catalog lookup, not parsing, can reject it.
        ResourceLocation unknown = ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "talisman/glyph/not_registered");
        TalismanCompileResult unknownResult = TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.ACTIVE, List.of(unknown)));
        helper.m_246336_(unknownResult.errors().contains(TalismanCompileError.UNKNOWN_GLYPH),
                "Unknown glyph ids must never compile");

        TalismanCompileResult orphan = TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.DAMAGE_X2, TalismanGlyphCatalog.EXPLOSION)));
        helper.m_246336_(orphan.errors().contains(TalismanCompileError.ORPHAN_MODIFIER),
                "Evolution glyphs must not bind forward to a later manifestation");
        helper.m_177412_();
    }

    /**
     * Three modifiers fill the four slots after one carrier: three DAMAGE_X2 give 2 × 2 × 2 = 8,
     * and three SPLITs give splitApplications 3 with a fixed estimated cost.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void threeEvolutionGlyphsStackWithinTheFourSlotDesignLimit(GameTestHelper helper) {
        TalismanCompileResult stackedDamage = TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.ACTIVE,
                List.of(
                        TalismanGlyphCatalog.FIREBALL,
                        TalismanGlyphCatalog.DAMAGE_X2,
                        TalismanGlyphCatalog.DAMAGE_X2,
                        TalismanGlyphCatalog.DAMAGE_X2)));
        helper.m_246336_(stackedDamage.isSuccess()
                        && stackedDamage.compiledPlan().orElseThrow().operations().get(0)
                        instanceof CompiledTalismanOperation.Fireball fireball
                        && fireball.damageMultiplier() == 8,
                "Three x2 damage glyphs must produce the natural four-slot maximum x8");

        TalismanCompileResult repeatedSplit = TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.ACTIVE,
                List.of(
                        TalismanGlyphCatalog.FIREBALL,
                        TalismanGlyphCatalog.SPLIT,
                        TalismanGlyphCatalog.SPLIT,
                        TalismanGlyphCatalog.SPLIT)));
        // The expected estimated cost, 67, is the sum the message gives, 40 carrier entities plus
        // 27 terminal impacts; the fireball's immediate cost stays 1 however many splits it
        // carries.
        helper.m_246336_(repeatedSplit.isSuccess()
                        && repeatedSplit.compiledPlan().orElseThrow().operations().get(0)
                        instanceof CompiledTalismanOperation.Fireball splitFireball
                        && splitFireball.splitApplications() == 3
                        && repeatedSplit.compiledPlan().orElseThrow().estimatedOperationCost() == 67
                        && splitFireball.immediateOperationCost() == 1,
                "Three split glyphs must reserve 40 carrier entities plus 27 terminal impacts");
        helper.m_177412_();
    }

    /**
     * EXPLOSION takes the same three modifiers as FIREBALL; with one split, its estimated and
     * immediate costs are both 3, unlike the fireball, whose immediate cost stays 1.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void explosionAcceptsDamageDestructionAndSplitEvolution(GameTestHelper helper) {
        TalismanCompileResult result = TalismanCompiler.compile(TalismanPlan.current(TalismanUseMode.ACTIVE,
                List.of(
                        TalismanGlyphCatalog.EXPLOSION,
                        TalismanGlyphCatalog.DAMAGE_X2,
                        TalismanGlyphCatalog.DESTRUCTION_X2,
                        TalismanGlyphCatalog.SPLIT)));
        helper.m_246336_(result.isSuccess()
                        && result.compiledPlan().orElseThrow().operations().get(0)
                        instanceof CompiledTalismanOperation.Explosion explosion
                        && explosion.damageMultiplier() == 2
                        && explosion.destructionMultiplier() == 2
                        && explosion.splitApplications() == 1
                        && explosion.estimatedOperationCost() == 3
                        && explosion.immediateOperationCost() == 3,
                "Every evolution glyph must bind to the nearest preceding explosion manifestation");
        helper.m_177412_();
    }

    /**
     * Checks catalog metadata through the shared support helper, then the flat 8 Qi mode cost,
     * every glyph's base cost and doubling, and several whole-plan totals.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void glyphCategoriesAndEscalatingQiCostsStayStable(GameTestHelper helper) {
        TalismanVisualContractTestSupport.assertCatalogMetadataAndScroll(helper);
        helper.m_246336_(TalismanUseMode.ACTIVE.qiCost() == 8
                        && TalismanUseMode.PASSIVE.qiCost() == 8
                        && TalismanUseMode.ATTACH.qiCost() == 8,
                "All three talisman opening forms must retain the balanced eight-Qi cost");
        assertEveryGlyphQiCostAndEscalation(helper);

        TalismanPlan oneExplosion = TalismanPlan.current(TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.EXPLOSION));
        // The plan holds one EXPLOSION, and DAMAGE_X2 has not yet been used, so its next cost is
        // its unescalated base of 15; a repeat count shared across glyphs would have doubled it to
        // 30.
        helper.m_246336_(TalismanQiCost.nextGlyphCost(oneExplosion, TalismanGlyphCatalog.DAMAGE_X2) == 15L,
                "Catalog metadata must show the actual next glyph cost without sharing repeat escalation between different glyphs");
        assertRepresentativeQiTotals(helper);
        helper.m_177412_();
    }

    /**
     * Pins the base Qi cost of the first 25 catalog entries, then checks, for every catalog glyph,
     * that each repeat in a plan doubles its cost.
     */
    private static void assertEveryGlyphQiCostAndEscalation(GameTestHelper helper) {
        List<ResourceLocation> legacyGlyphIds = List.of(
                TalismanGlyphCatalog.ON_HURT, TalismanGlyphCatalog.LOW_HEALTH,
                TalismanGlyphCatalog.NEARBY_LIVING, TalismanGlyphCatalog.CONTACT,
                TalismanGlyphCatalog.FIREBALL, TalismanGlyphCatalog.EXPLOSION,
                TalismanGlyphCatalog.DAMAGE_X2, TalismanGlyphCatalog.DESTRUCTION_X2,
                TalismanGlyphCatalog.SPLIT, TalismanGlyphCatalog.DIVINE_SENSE,
                TalismanGlyphCatalog.ANTI_AIR, TalismanGlyphCatalog.LIGHTNING_ARC,
                TalismanGlyphCatalog.LIGHTNING_STRIKE, TalismanGlyphCatalog.ICE_SWORD,
                TalismanGlyphCatalog.REGENERATION, TalismanGlyphCatalog.SWIFTNESS,
                TalismanGlyphCatalog.POISON, TalismanGlyphCatalog.DELAY, TalismanGlyphCatalog.HOMING,
                TalismanGlyphCatalog.PIERCE_PLUS_ONE, TalismanGlyphCatalog.POTENCY_PLUS_ONE,
                TalismanGlyphCatalog.DURATION_X2, TalismanGlyphCatalog.PULL,
                TalismanGlyphCatalog.MECHANISM, TalismanGlyphCatalog.TAMPER);
        // Costs align with legacyGlyphIds by index, for example FIREBALL at index 4 costs 17 and
        // SPLIT at index 8 costs 19.
        long[] expectedBases = {11L, 11L, 11L, 11L, 17L, 16L, 15L, 16L, 19L, 13L, 16L, 24L, 28L, 24L, 18L,
                16L, 18L, 13L, 18L, 20L, 16L, 15L, 19L, 12L, 14L};
        // subList requires the catalog to hold at least 25 entries, otherwise it throws; the
        // comparison then requires those ids to come first and in this exact order.
        helper.m_246336_(legacyGlyphIds.size() == expectedBases.length
                        && TalismanGlyphCatalog.all().subList(0, legacyGlyphIds.size()).stream()
                        .map(TalismanGlyphDefinition::id).toList().equals(legacyGlyphIds),
                "The exact Qi oracle must retain the released 25-glyph prefix");
        for (int index = 0; index < legacyGlyphIds.size(); index++) {
            ResourceLocation glyphId = legacyGlyphIds.get(index);
            long expectedBase = expectedBases[index];
            helper.m_246336_(TalismanGlyphCatalog.find(glyphId).orElseThrow().baseQiCost() == expectedBase,
                    "Unexpected base Qi cost for " + glyphId);
        }

        // Each repetition of the same glyph must double its cost, for every current glyph.
        helper.m_246336_(TalismanGlyphCatalog.all().size() == 85,
                "Qi escalation audit must cover all 85 executable glyphs");
        // Each glyph starts with a fresh empty list, so one glyph's repeats never affect another's
        // expected cost.
        for (TalismanGlyphDefinition definition : TalismanGlyphCatalog.all()) {
            ResourceLocation glyphId = definition.id();
            long expectedBase = definition.baseQiCost();
            List<ResourceLocation> selected = new ArrayList<>();
            // At occurrence k the plan already holds k copies, so the expected cost is base << k;
            // for FIREBALL that is 17, 34, 68 and 136.
            for (int occurrence = 0; occurrence < 4; occurrence++) {
                long actual = TalismanQiCost.nextGlyphCost(
                        TalismanPlan.current(TalismanUseMode.ACTIVE, selected), glyphId);
                helper.m_246336_(actual == expectedBase << occurrence,
                        "Unexpected repeat Qi cost for " + glyphId + " at " + occurrence);
                selected.add(glyphId);
            }
        }
    }

    /**
     * Each total is the flat 8 Qi mode cost plus each glyph's cost, with repeats of the same glyph
     * doubling; the lines below trace the sums.
     */
    private static void assertRepresentativeQiTotals(GameTestHelper helper) {
        // 8 + 17 + 15 + 16 + 19 = 75: four distinct glyphs, so none escalate.
        assertQi(helper, 75L, TalismanUseMode.ACTIVE, TalismanGlyphCatalog.FIREBALL, TalismanGlyphCatalog.DAMAGE_X2,
                TalismanGlyphCatalog.DESTRUCTION_X2, TalismanGlyphCatalog.SPLIT);
        // 8 + 16 + 32 + 64 = 120: the second and third explosion cost double and quadruple the
        // base.
        assertQi(helper, 120L, TalismanUseMode.ACTIVE, TalismanGlyphCatalog.EXPLOSION,
                TalismanGlyphCatalog.EXPLOSION, TalismanGlyphCatalog.EXPLOSION);
        // A fourth explosion adds 128, so 8 + 16 + 32 + 64 + 128 = 248.
        assertQi(helper, 248L, TalismanUseMode.ACTIVE, TalismanGlyphCatalog.EXPLOSION,
                TalismanGlyphCatalog.EXPLOSION, TalismanGlyphCatalog.EXPLOSION, TalismanGlyphCatalog.EXPLOSION);
        // 8 + 17 + 34 + 68 + 136 = 263 for four fireballs.
        assertQi(helper, 263L, TalismanUseMode.ACTIVE, TalismanGlyphCatalog.FIREBALL, TalismanGlyphCatalog.FIREBALL,
                TalismanGlyphCatalog.FIREBALL, TalismanGlyphCatalog.FIREBALL);
        // 8 + 11 for CONTACT + 16 + 32 + 64 = 131; the trigger's cost does not change the
        // escalation of the explosions.
        assertQi(helper, 131L, TalismanUseMode.ATTACH, TalismanGlyphCatalog.CONTACT,
                TalismanGlyphCatalog.EXPLOSION, TalismanGlyphCatalog.EXPLOSION, TalismanGlyphCatalog.EXPLOSION);
        // 8 + 11 + 16 + 15 + 16 = 66, with all four glyphs distinct.
        assertQi(helper, 66L, TalismanUseMode.ATTACH, TalismanGlyphCatalog.NEARBY_LIVING,
                TalismanGlyphCatalog.EXPLOSION, TalismanGlyphCatalog.DAMAGE_X2,
                TalismanGlyphCatalog.DESTRUCTION_X2);
    }

    /**
     * Round-trips the completion packet with the trailing craftMaximum flag set to true and to
     * false, confirms the five-argument constructor defaults it to false, and requires a payload
     * missing its last byte to be rejected.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void craftMaximumPacketFlagRoundTripsWithoutTrustingClientCosts(GameTestHelper helper) {
        CompleteTalismanPacket request = new CompleteTalismanPacket(
                17, 3, 91L, TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.FIREBALL, TalismanGlyphCatalog.SPLIT,
                        TalismanGlyphCatalog.SPLIT, TalismanGlyphCatalog.SPLIT),
                true);
        // Each packet is written to its own buffer so that leftover bytes from one decode cannot
        // mask or disturb another, and readableBytes can show that each decode consumed exactly
        // what was written.
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
        FriendlyByteBuf singleWire = new FriendlyByteBuf(Unpooled.buffer());
        FriendlyByteBuf truncatedWire = new FriendlyByteBuf(Unpooled.buffer());
        try {
            CompleteTalismanPacket.encode(request, wire);
            CompleteTalismanPacket decoded = CompleteTalismanPacket.decode(wire);
            CompleteTalismanPacket single = new CompleteTalismanPacket(
                    17, 3, 91L, TalismanUseMode.ATTACH,
                    List.of(TalismanGlyphCatalog.CONTACT, TalismanGlyphCatalog.EXPLOSION), false);
            CompleteTalismanPacket.encode(single, singleWire);
            CompleteTalismanPacket decodedSingle = CompleteTalismanPacket.decode(singleWire);

            // readableBytes() == 0 shows the decoder read every written byte, so a field written
            // but not read back would fail even if equals matched.
            helper.m_246336_(decoded.equals(request)
                            && wire.readableBytes() == 0
                            && decodedSingle.equals(single)
                            && singleWire.readableBytes() == 0
                            && !new CompleteTalismanPacket(
                            17, 3, 91L, TalismanUseMode.ACTIVE, request.glyphIds()).craftMaximum(),
                    "Protocol 14 must preserve both Shift and single-craft intents while the compatibility constructor remains single-craft");

            // A protocol-13 payload lacks the craftMaximum tail, so it is modeled as a truncated
            // current packet and must be rejected.
            CompleteTalismanPacket.encode(request, truncatedWire);
            // Moving the writer index back by one drops the final byte written, which the comment
            // above identifies as the craftMaximum tail.
            truncatedWire.writerIndex(truncatedWire.writerIndex() - 1);
            boolean rejectedTruncatedProtocol = false;
            try {
                CompleteTalismanPacket.decode(truncatedWire);
            } catch (RuntimeException expected) {
                rejectedTruncatedProtocol = true;
            }
            helper.m_246336_(rejectedTruncatedProtocol,
                    "A protocol-13 payload without the craftMaximum tail must fail closed");
        } finally {
            // The Netty buffers are reference counted, so the finally block releases all three
            // even when an encode, decode or check throws.
            truncatedWire.release();
            singleWire.release();
            wire.release();
        }
        helper.m_177412_();
    }

    /**
     * Writes a plan with repeated glyphs into an item tag and reads it back, then checks that the
     * hash is reproducible and changes when the same glyphs are reordered.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void planNbtRoundTripsAndCanonicalHashPreservesOrder(GameTestHelper helper) {
        TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(
                TalismanGlyphCatalog.FIREBALL,
                TalismanGlyphCatalog.DAMAGE_X2,
                TalismanGlyphCatalog.FIREBALL,
                TalismanGlyphCatalog.DAMAGE_X2));
        CompoundTag itemTag = new CompoundTag();
        TalismanPlanCodec.write(itemTag, plan);
        TalismanPlanCodec.DecodeResult decoded = TalismanPlanCodec.read(itemTag);
        helper.m_246336_(decoded.isSuccess() && decoded.plan().orElseThrow().equals(plan),
                "Plan NBT must round-trip without losing duplicate ordered glyphs");

        String originalHash = TalismanPlanHasher.sha256Hex(plan);
        String roundTripHash = TalismanPlanHasher.sha256Hex(decoded.plan().orElseThrow());
        // The reordered plan holds the same multiset of glyphs, two of each, so a differing hash
        // shows that slot order, not just content, feeds the hash.
        TalismanPlan reordered = TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(
                TalismanGlyphCatalog.DAMAGE_X2,
                TalismanGlyphCatalog.FIREBALL,
                TalismanGlyphCatalog.FIREBALL,
                TalismanGlyphCatalog.DAMAGE_X2));
        helper.m_246336_(originalHash.equals(roundTripHash)
                        && !originalHash.equals(TalismanPlanHasher.sha256Hex(reordered)),
                "Canonical plan hashes must be deterministic and order-sensitive");
        helper.m_177412_();
    }

    /**
     * Each case starts from a freshly encoded single-EXPLOSION tag and overwrites only its
     * "Glyphs" list, so each decode error can be traced to that one change.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void nbtDecoderRejectsOversizedAndMalformedInput(GameTestHelper helper) {
        CompoundTag tooMany = baseEncodedTag();
        ListTag oversized = new ListTag();
        // The loop runs for indexes 0 through 4, adding five entries, one more than the four slots
        // the other tests fill.
        for (int index = 0; index <= 4; index++) {
            oversized.add(StringTag.m_129297_(TalismanGlyphCatalog.EXPLOSION.toString()));
        }
        tooMany.m_128365_("Glyphs", oversized);
        TalismanPlanCodec.DecodeResult oversizedResult = TalismanPlanCodec.decode(tooMany);
        helper.m_246336_(!oversizedResult.isSuccess() && oversizedResult.issues().stream().anyMatch(
                issue -> issue.error() == TalismanPlanCodec.DecodeError.TOO_MANY_GLYPHS),
                "Oversized NBT glyph lists must fail before plan construction");

        CompoundTag malformed = baseEncodedTag();
        ListTag malformedGlyphs = new ListTag();
        // The string contains spaces and capitals, so it cannot parse as a resource location and
        // must give MALFORMED_GLYPH_ID rather than UNKNOWN_GLYPH.
        malformedGlyphs.add(StringTag.m_129297_("Not A Resource Location"));
        malformed.m_128365_("Glyphs", malformedGlyphs);
        TalismanPlanCodec.DecodeResult malformedResult = TalismanPlanCodec.decode(malformed);
        helper.m_246336_(!malformedResult.isSuccess() && malformedResult.issues().stream().anyMatch(
                issue -> issue.error() == TalismanPlanCodec.DecodeError.MALFORMED_GLYPH_ID),
                "Malformed glyph ids must fail closed");

        // FIREBALL is a valid id, but the tag keeps the other fields encoded for the EXPLOSION
        // plan, so only the stored-hash comparison can detect the change.
        CompoundTag tampered = baseEncodedTag();
        ListTag changedGlyphs = new ListTag();
        changedGlyphs.add(StringTag.m_129297_(TalismanGlyphCatalog.FIREBALL.toString()));
        tampered.m_128365_("Glyphs", changedGlyphs);
        TalismanPlanCodec.DecodeResult tamperedResult = TalismanPlanCodec.decode(tampered);
        helper.m_246336_(!tamperedResult.isSuccess() && tamperedResult.issues().stream().anyMatch(
                issue -> issue.error() == TalismanPlanCodec.DecodeError.HASH_MISMATCH),
                "A syntactically valid plan altered without a new canonical hash must fail closed");
        helper.m_177412_();
    }

    /**
     * Checks that a plan does not share the caller's mutable list and that the compiled operations
     * list cannot be modified.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = TIMEOUT_TICKS)
    public static void plansAndCompiledCollectionsAreDefensiveCopies(GameTestHelper helper) {
        List<ResourceLocation> mutable = new ArrayList<>();
        mutable.add(TalismanGlyphCatalog.EXPLOSION);
        TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE, mutable);
        // This mutation happens after construction; the plan must still report one glyph, showing
        // it holds its own copy of the list.
        mutable.add(TalismanGlyphCatalog.EXPLOSION);
        helper.m_246336_(plan.glyphs().size() == 1,
                "A plan must not retain a caller-owned mutable glyph list");

        CompiledTalismanPlan compiled = TalismanCompiler.compile(plan).compiledPlan().orElseThrow();
        boolean immutable = false;
        try {
            // clear() on an unmodifiable list throws UnsupportedOperationException, which is the
            // only path that sets immutable to true.
            compiled.operations().clear();
        } catch (UnsupportedOperationException expected) {
            immutable = true;
        }
        helper.m_246336_(immutable, "Compiled operations must be immutable");
        helper.m_177412_();
    }

    /**
     * Builds a new encoded tag for a one-EXPLOSION ACTIVE plan on every call, so tests that mutate
     * the result never share a tag.
     */
    private static CompoundTag baseEncodedTag() {
        return TalismanPlanCodec.encode(TalismanPlan.current(
                TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.EXPLOSION)));
    }

    /**
     * Compiles the given glyphs in the given mode and compares the plan's total Qi cost; a plan
     * that fails to compile throws from orElseThrow instead of reporting a cost mismatch.
     */
    private static void assertQi(GameTestHelper helper, long expected, TalismanUseMode mode,
                                 ResourceLocation... glyphs) {
        CompiledTalismanPlan compiled = TalismanCompiler.compile(TalismanPlan.current(mode, List.of(glyphs)))
                .compiledPlan().orElseThrow();
        helper.m_246336_(compiled.qiCost() == expected,
                "Unexpected talisman Qi cost: expected " + expected + ", got " + compiled.qiCost());
    }
}
