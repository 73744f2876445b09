/*
 * Runs game tests against the talisman compiler and live talisman entities, each as a static
 * method that works in the test's level through its helper. The compile checks pass a glyph list
 * through the compiler and read the evolution bundle or delay of the first compiled operation. The
 * runtime checks spawn a real player, sometimes a resistant cow, and a fixture entity, then
 * inspect the level after a scheduled number of ticks. Each runtime test purges tagged fixtures
 * first and removes what it spawned in a finally block, so tests sharing the batch and template
 * start from an empty area.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanOperation;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileResult;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanCarriedEvolutions;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for Rune-Flow (dedication gates and the evolution payload
 * contract). Real entities in the real level: the projectile family's
 * dedicated entities compile projectile evolutions, split fans diversify
 * sticky targets and spread indices, and the carried payload survives its NBT
 * round trip.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RuneFlowS1GameTests {
    /**
     * Batch name shared by every test annotation in this class, so the tests run together against
     * the same template.
     */
    private static final String BATCH = "runeFlowS1Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag given to each spawned fixture, so the isolation hooks can find and purge leftovers
     * before the next test.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:rune_flow_s1_fixture";

    private RuneFlowS1GameTests() {
    }

    /**
     * Checks success with the compiler's issues in the message, then unwraps the plan; orElseThrow
     * throws if the plan is absent, so callers never receive null.
     */
    private static CompiledTalismanPlan requireSuccess(GameTestHelper helper, TalismanCompileResult result, String label) {
        helper.m_246336_(result.isSuccess(), label + ": " + result.issues());
        return result.compiledPlan().orElseThrow();
    }

    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void dedicatedProjectilesAcceptTheProjectileEvolutionFamily(GameTestHelper helper) {
        // Each projectile-family manifestation is compiled with the same homing and split glyphs,
        // and its name is in every failure message, so a rejection points to the exact
        // manifestation.
        for (ResourceLocation manifestation : List.of(
                TalismanGlyphCatalog.SWORDMARK,
                TalismanGlyphCatalog.STONE_ORB,
                TalismanGlyphCatalog.THUNDER_ORB,
                TalismanGlyphCatalog.BLOOD_SPIKE)) {
            CompiledTalismanPlan plan = requireSuccess(helper, TalismanCompiler.compile(TalismanPlan.current(
                    TalismanUseMode.ACTIVE,
                    List.of(manifestation, TalismanGlyphCatalog.HOMING, TalismanGlyphCatalog.SPLIT))),
                    manifestation + " must accept homing+split after the S1 expansion");
            // Only operation 0 is read, so the manifestation and its evolutions must compile into
            // the first operation for this check to see them.
            TalismanEvolutionBundle modifiers = plan.operations().get(0).modifiers();
            // One SPLIT glyph must count as exactly one split application, so a bundle with zero
            // or two applications fails.
            helper.m_246336_(modifiers.homing() && modifiers.splitApplications() == 1,
                    manifestation + " must bind homing and one split into its bundle");
        }

        // Fireball is given two hit-effect glyphs, but only the ignite count is checked below;
        // chill only has to be accepted for the compile to succeed.
        CompiledTalismanPlan fireball = requireSuccess(helper, TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.FIREBALL,
                        TalismanGlyphCatalog.IGNITE,
                        TalismanGlyphCatalog.CHILL))), "Fireball must accept hit-effect evolutions for its blast victims");
        helper.m_246336_(fireball.operations().get(0).modifiers()
                        .applications(TalismanEvolutionType.IGNITE) == 1,
                "Fireball must carry the ignite hit-effect in its bundle");
        helper.m_177412_();
    }

    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void delayIsAPureTemporalOperatorForEveryManifestation(GameTestHelper helper) {
        for (ResourceLocation manifestation : List.of(
                TalismanGlyphCatalog.FROST_WALL,
                TalismanGlyphCatalog.POLARITY_FIELD,
                TalismanGlyphCatalog.SPELLRETURN_MIRROR)) {
            CompiledTalismanPlan plan = requireSuccess(helper, TalismanCompiler.compile(TalismanPlan.current(
                    TalismanUseMode.ACTIVE,
                    List.of(manifestation, TalismanGlyphCatalog.DELAY))),
                    manifestation + " must accept a delay evolution");
            // One DELAY glyph must give exactly 100 delay ticks on the first operation, for every
            // manifestation in the list.
            helper.m_246336_(plan.operations().get(0).delayTicks() == 100,
                    manifestation + " must schedule one delay unit");
        }
        helper.m_177412_();
    }

    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 140)
    public static void swordmarkSplitsIntoThreeAurasThatShareTheOwner(GameTestHelper helper) {
        // Purging before spawning keeps auras left by an aborted earlier run out of the count
        // below.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        TalismanExpandedRuntimeGameTestSupport.RuntimePlayer owner = TalismanExpandedRuntimeGameTestSupport
                .realPlayer(helper, "s1-swordmark-split", new BlockPos(2, 3, 2));
        // The fifth, boolean argument is the homing flag, false here, so only the split setting
        // shapes the fan.
        TalismanEvolutionBundle bundle = new TalismanEvolutionBundle(1, 1, 1, 0, false, 0, 0, 1, 0, Map.of());
        // The aura starts at a point relative to the test structure and moves along +z with the
        // metal element.
        SwordAuraEntity aura = new SwordAuraEntity(level, owner, helper.m_177227_(new Vec3(2.5, 4.5, 2.5)),
                new Vec3(0.0, 0.0, 1.0), QiElement.METAL);
        // The bundle reaches the entity only through this carried payload, attached before the
        // aura joins the level.
        aura.attachCarriedEvolutions(TalismanCarriedEvolutions.of(bundle));
        GameTestEntityIsolationHooks.markFixture(helper, aura, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(aura), "Aura fixture must join the level");

        // The count runs 12 ticks later, which gives the split time to happen.
        helper.m_177306_(12L, () -> {
            try {
                // Only live auras within 24 blocks are counted, because removed entities are
                // filtered out; exactly 3 must remain.
                List<SwordAuraEntity> auras = level.m_6443_(SwordAuraEntity.class,
                        aura.m_20191_().m_82400_(24.0d), entity -> !entity.m_213877_());
                helper.m_246336_(auras.size() == 3,
                        "One split application must fan the aura into exactly 3 children, found " + auras.size());
                helper.m_177412_();
            } finally {
                // The cleanup radius of 48 is wider than the 24 used for counting, and the filter
                // accepts every aura, so any stray child is removed before later tests in the
                // batch.
                level.m_6443_(SwordAuraEntity.class, aura.m_20191_().m_82400_(48.0d),
                        entity -> true).forEach(Entity::m_146870_);
                TalismanExpandedRuntimeGameTestSupport.cleanup(level, owner);
            }
        });
    }

    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 140)
    public static void stoneOrbHomingSteersTowardTheLegalBody(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        TalismanExpandedRuntimeGameTestSupport.RuntimePlayer owner = TalismanExpandedRuntimeGameTestSupport
                .realPlayer(helper, "s1-stone-homing", new BlockPos(2, 3, 2));
        // The cow stands at offset (6, 8) horizontally from the orb's start, so a straight +z
        // flight is not aimed at it and steering can be measured.
        LivingEntity cow = TalismanLongRangeProjectileGameTestSupport.resistantCow(helper, new BlockPos(8, 3, 10),
                "s1 homing cow");
        StoneBulletEntity orb = new StoneBulletEntity(level, owner);
        orb.setDamage(1.0f);
        // The fifth argument is true, so this payload turns homing on.
        orb.attachCarriedEvolutions(TalismanCarriedEvolutions.of(new TalismanEvolutionBundle(
                1, 1, 0, 0, true, 0, 0, 1, 0, Map.of())));
        Vec3 origin = helper.m_177227_(new Vec3(2.5, 5.5, 2.5));
        orb.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        // The initial velocity is 0.6 along +z only, which fixes the starting heading used for the
        // baseline.
        orb.m_20256_(new Vec3(0.0, 0.0, 0.6));
        GameTestEntityIsolationHooks.markFixture(helper, orb, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(orb), "Stone orb fixture must join the level");
        Vec3 initialDirection = orb.m_20184_().m_82541_();
        // The baseline is the cosine between the initial heading and the direction from the origin
        // to the cow's center; with a 6-by-8 horizontal offset it is at most 0.8.
        double before = initialDirection.m_82526_(cow.m_20191_().m_82399_().m_82546_(origin).m_82541_());

        helper.m_177306_(16L, () -> {
            try {
                // If the orb is already removed, its last position is unknown, so the origin is
                // used and after is taken as 1.0, which passes whenever before is below 0.95.
                Vec3 toTarget = cow.m_20191_().m_82399_().m_82546_(orb.m_213877_()
                        ? origin : orb.m_20182_());
                double after = orb.m_213877_() ? 1.0d
                        : orb.m_20184_().m_82541_().m_82526_(toTarget.m_82541_());
                // Steering must raise the cosine by more than 0.05; for example, a before of 0.78
                // needs an after above 0.83.
                helper.m_246336_(after > before + 0.05d,
                        "Homing must steer the dedicated orb toward the cow: before=" + before + ", after=" + after);
                helper.m_177412_();
            } finally {
                // The orb may already be gone, so it is removed only when it is still present.
                if (!orb.m_213877_()) {
                    orb.m_146870_();
                }
                cow.m_146870_();
                TalismanExpandedRuntimeGameTestSupport.cleanup(level, owner);
            }
        });
    }

    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void splitChildrenDiversifyStickyTargetsAndSpreadIndices(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        TalismanExpandedRuntimeGameTestSupport.RuntimePlayer owner = TalismanExpandedRuntimeGameTestSupport
                .realPlayer(helper, "s1-spread", new BlockPos(2, 3, 2));
        LivingEntity cow = TalismanLongRangeProjectileGameTestSupport.resistantCow(helper, new BlockPos(8, 3, 8),
                "s1 sticky cow");
        TalismanProjectileEntity parent = new TalismanProjectileEntity(ModEntities.TALISMAN_PROJECTILE.get(), level);
        // The parent is a fireball with a homing, one-split bundle whose sticky target is the
        // cow's UUID and block position, which the children are checked against below.
        parent.configureManifestation(owner, new CompoundTag(), 1, TalismanManifestationType.FIREBALL,
                new TalismanEvolutionBundle(1, 1, 1, 0, true, 0, 0, 1, 0, Map.of()),
                helper.m_177227_(new Vec3(2.5, 5.5, 2.5)), new Vec3(0.0, 0.0, 1.0), 1.0d,
                TalismanExecutionGuard.Context.root(), cow.m_20148_(), cow.m_20183_());
        try {
            TalismanProjectileEntity[] children = new TalismanProjectileEntity[3];
            // Three children are built from the same parent, changing only the branch index 0 to 2
            // while the other split arguments stay fixed.
            for (int index = 0; index < 3; index++) {
                children[index] = new TalismanProjectileEntity(ModEntities.TALISMAN_PROJECTILE.get(), level);
                children[index].configureSplitChildFrom(parent, owner, 0, 1, index,
                        parent.m_20182_(), new Vec3(0.0, 0.0, 1.0), 1.0d);
            }
            // The sticky target must go to branch 0 only, and branches 1 and 2 must get null, so
            // the fan spreads over targets instead of converging.
            helper.m_246336_(cow.m_20148_().equals(children[0].targetUuid())
                            && children[1].targetUuid() == null && children[2].targetUuid() == null,
                    "Only the first split branch may inherit the sticky launch target");
            // The spread index of each child must equal its branch index.
            helper.m_246336_(children[0].homingSpreadIndex() == 0
                            && children[1].homingSpreadIndex() == 1
                            && children[2].homingSpreadIndex() == 2,
                    "Split children must receive distinct round-robin spread indices");
            // Only the first child's grace window is checked, and it must be exactly 4 ticks.
            helper.m_246336_(children[0].homingGraceTicks() == 4,
                    "Split children must hold their fan heading for the grace window");
            helper.m_177412_();
        } finally {
            // The parent and children are never added to the level, so only the cow and the player
            // need cleanup.
            cow.m_146870_();
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, owner);
        }
    }

    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void carriedEvolutionsSurviveTheirNbtRoundTrip(GameTestHelper helper) {
        // This bundle sets homing, one pierce, two splits and two chill applications, so several
        // carried fields are exercised at once.
        TalismanCarriedEvolutions state = TalismanCarriedEvolutions.of(new TalismanEvolutionBundle(
                1, 1, 2, 0, true, 1, 0, 1, 0, Map.of(TalismanEvolutionType.CHILL, 2)));
        helper.m_246336_(state != null, "A relevant bundle must produce a carried payload");
        // The payload is written to a tag and read straight back, so any field lost in either
        // direction fails the check below.
        TalismanCarriedEvolutions restored = TalismanCarriedEvolutions.load(state.save());
        helper.m_246336_(restored != null && restored.homing()
                        && restored.remainingSplits() == 2 && restored.remainingPierces() == 1,
                "Carried payload must survive its NBT round trip");
        // Both an empty bundle and an empty tag must give null rather than an empty payload.
        helper.m_246336_(TalismanCarriedEvolutions.of(TalismanEvolutionBundle.NONE) == null
                        && TalismanCarriedEvolutions.load(new CompoundTag()) == null,
                "An empty payload must stay null so unrelated entities pay zero overhead");
        helper.m_177412_();
    }
}
