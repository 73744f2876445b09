/*
 * Runs production talisman execution against live entities inside a game test and checks the
 * effects that follow. Each public entry purges the test area and prepares ground through begin,
 * then runs its sub-checks in a fixed order, and purges again in a finally block even when a check
 * fails. Most sub-checks build a StatusFixture: a real player at OWNER_POS aimed at a cow at
 * TARGET_POS. They then inscribe an ACTIVE plan from a glyph list, execute it once through
 * TalismanExecutor, compare entity state before and after, and remove both entities. The execute
 * check first measures a baseline loss with a separate fixture, so the evolved loss has a
 * reference.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.talisman.TalismanExecutor;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

final class TalismanEvolutionLivingRuntimeGameTestSupport {
    /**
     * Owner and target stand six blocks apart along z at the same height; the proliferate
     * neighbours are placed beside TARGET_POS on x.
     */
    private static final BlockPos OWNER_POS = new BlockPos(16, 3, 8);
    private static final BlockPos TARGET_POS = new BlockPos(16, 3, 14);
    /**
     * Tolerance in allPoisonedAndDamaged: health must fall by more than 0.0001 to count as damage,
     * so float rounding alone never passes.
     */
    private static final float EPSILON = 0.0001F;

    private TalismanEvolutionLivingRuntimeGameTestSupport() {
    }

    /**
     * The four sub-checks share one begin and purge pair, and each removes its own entities in its
     * own finally. The first failing check stops the rest, but the outer finally still purges the
     * area.
     */
    static void assertAllHitEffects(GameTestHelper helper) {
        begin(helper);
        try {
            assertRepelLifedrainArmorbreak(helper);
            assertMeridianIgniteChill(helper);
            assertExecuteKnockupWeakness(helper);
            assertGlowingMark(helper);
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Cleanse runs before proliferate, and each creates its own owner rather than sharing a
     * fixture.
     */
    static void assertCleanseAndProliferate(GameTestHelper helper) {
        begin(helper);
        try {
            assertCleanse(helper);
            assertProliferate(helper);
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    private static void assertRepelLifedrainArmorbreak(GameTestHelper helper) {
        StatusFixture fixture = statusFixture(helper, "hit-repel-drain-armor");
        // Sets the owner to a known 10.0 so that the later m_21223_ comparison above 10.0 can show
        // the lifedrain heal.
        fixture.owner().m_21153_(10.0F);
        // Motion starts as Vec3.f_82478_, so any nonzero squared length afterwards comes from this
        // hit.
        fixture.target().m_20256_(Vec3.f_82478_);
        float targetBefore = fixture.target().m_21223_();
        try {
            execute(helper, fixture.owner(), List.of(
                TalismanGlyphCatalog.POISON, TalismanGlyphCatalog.REPEL,
                TalismanGlyphCatalog.LIFEDRAIN, TalismanGlyphCatalog.ARMORBREAK));
            // All four conditions must hold after the single execution above, not across several
            // casts.
            helper.m_246336_(fixture.target().m_21223_() < targetBefore
                && fixture.target().m_20184_().m_82556_() > 0.0D
                && fixture.owner().m_21223_() > 10.0F
                && fixture.target().m_21023_(ModEffects.SHATTER_ARMOR.get()),
                "One accepted hit must repel, heal its owner, and apply armor break");
        } finally {
            cleanup(fixture);
        }
    }

    private static void assertMeridianIgniteChill(GameTestHelper helper) {
        StatusFixture fixture = statusFixture(helper, "hit-meridian-fire-chill");
        try {
            execute(helper, fixture.owner(), List.of(
                TalismanGlyphCatalog.POISON, TalismanGlyphCatalog.MERIDIAN_SEAL,
                TalismanGlyphCatalog.IGNITE, TalismanGlyphCatalog.CHILL));
            // The m_20094_ value above zero is the ignite part of the message; the other two
            // conditions are effect checks.
            helper.m_246336_(fixture.target().m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                && fixture.target().m_20094_() > 0
                && fixture.target().m_21023_(MobEffects.f_19597_),
                "One accepted hit must seal meridians, ignite, and chill its target");
        } finally {
            cleanup(fixture);
        }
    }

    private static void assertExecuteKnockupWeakness(GameTestHelper helper) {
        // Baseline: POISON alone against a target set to the same 30% level. Its loss is the
        // yardstick for the EXECUTE multiplier.
        float baselineLoss = lowHealthLoss(helper, "execute-baseline", List.of(TalismanGlyphCatalog.POISON));
        StatusFixture evolved = statusFixture(helper, "execute-evolved");
        // Uses the same 30% of m_21233_ that lowHealthLoss uses, so the two losses are measured
        // from equal starting points.
        evolved.target().m_21153_(evolved.target().m_21233_() * 0.30F);
        evolved.target().m_20256_(Vec3.f_82478_);
        float before = evolved.target().m_21223_();
        try {
            execute(helper, evolved.owner(), List.of(
                TalismanGlyphCatalog.POISON, TalismanGlyphCatalog.EXECUTE,
                TalismanGlyphCatalog.KNOCKUP, TalismanGlyphCatalog.WEAKNESS));
            float evolvedLoss = before - evolved.target().m_21223_();
            // 1.49 rather than 1.5 leaves slack for float rounding. For example, a baseline loss
            // of 2.0 needs an evolved loss above 2.98. The y component of m_20184_ must also reach
            // 0.63.
            helper.m_246336_(evolvedLoss > baselineLoss * 1.49F
                && evolved.target().m_20184_().f_82480_ >= 0.63D
                && evolved.target().m_21023_(MobEffects.f_19613_),
                "Low-health contact must execute for 1.5x, knock up, and weaken");
        } finally {
            cleanup(evolved);
        }
    }

    private static void assertGlowingMark(GameTestHelper helper) {
        StatusFixture fixture = statusFixture(helper, "hit-glowing");
        try {
            execute(helper, fixture.owner(), List.of(
                TalismanGlyphCatalog.POISON, TalismanGlyphCatalog.GLOWING_MARK));
            helper.m_246336_(fixture.target().m_21023_(MobEffects.f_19619_),
                "An accepted marked hit must make the target glow");
        } finally {
            cleanup(fixture);
        }
    }

    /**
     * The loss is computed inside try before the finally runs cleanup, so the entity is read while
     * it still exists.
     */
    private static float lowHealthLoss(
        GameTestHelper helper,
        String identity,
        List<ResourceLocation> glyphs
    ) {
        StatusFixture fixture = statusFixture(helper, identity);
        fixture.target().m_21153_(fixture.target().m_21233_() * 0.30F);
        float before = fixture.target().m_21223_();
        try {
            execute(helper, fixture.owner(), glyphs);
            return before - fixture.target().m_21223_();
        } finally {
            cleanup(fixture);
        }
    }

    private static void assertCleanse(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TalismanExpandedRuntimeGameTestSupport.RuntimePlayer owner =
            TalismanExpandedRuntimeGameTestSupport.realPlayer(helper, "cleanse-owner", OWNER_POS);
        // m_7292_ reports whether the effect was added. Asserting it guarantees the owner really
        // starts with the 200-tick, amplifier-0 effect the message calls poisoned before cleanse
        // runs.
        helper.m_246336_(owner.m_7292_(
                new MobEffectInstance(MobEffects.f_19614_, 200, 0, false, false, false)),
            "Cleanse fixture must begin poisoned");
        // Aimed at no entity, because both glyphs are judged on the owner itself.
        TalismanAdvancedManifestationRuntimeGameTestSupport.aim(owner, null);
        try {
            execute(helper, owner, List.of(
                TalismanGlyphCatalog.REGENERATION, TalismanGlyphCatalog.CLEANSE));
            // Passes only if the f_19605_ effect is present and the f_19614_ effect added above is
            // gone.
            helper.m_246336_(owner.m_21023_(MobEffects.f_19605_)
                && !owner.m_21023_(MobEffects.f_19614_),
                "Cleanse must remove one harmful effect while regeneration remains");
        } finally {
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, owner);
        }
    }

    private static void assertProliferate(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TalismanExpandedRuntimeGameTestSupport.RuntimePlayer owner =
            TalismanExpandedRuntimeGameTestSupport.realPlayer(helper, "proliferate-owner", OWNER_POS);
        // The primary stands where the owner aims; the two neighbours sit two blocks to either
        // side on x.
        Cow primary = cow(helper, TARGET_POS, "proliferate primary");
        Cow left = cow(helper, new BlockPos(14, 3, 14), "proliferate left");
        Cow right = cow(helper, new BlockPos(18, 3, 14), "proliferate right");
        List<Cow> targets = List.of(primary, left, right);
        // Snapshots follow the same order as targets, because allPoisonedAndDamaged pairs them by
        // index.
        float[] health = { primary.m_21223_(), left.m_21223_(), right.m_21223_() };
        TalismanAdvancedManifestationRuntimeGameTestSupport.aim(owner, primary);
        try {
            execute(helper, owner, List.of(
                TalismanGlyphCatalog.POISON, TalismanGlyphCatalog.PROLIFERATE));
            // The primary is checked too, so all three cows must end poisoned and damaged.
            helper.m_246336_(allPoisonedAndDamaged(targets, health),
                "Proliferate must apply the real poison effect and damage to two neighbors");
        } finally {
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, primary, left, right, owner);
        }
    }

    /**
     * Returns false at the first target that lacks the effect or whose health did not drop past
     * EPSILON. For example, 10.0 before and 9.99995 after fails. An empty list returns true.
     */
    private static boolean allPoisonedAndDamaged(List<Cow> targets, float[] before) {
        for (int index = 0; index < targets.size(); index++) {
            Cow target = targets.get(index);
            if (!target.m_21023_(MobEffects.f_19614_)
                || !(target.m_21223_() < before[index] - EPSILON)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Entity labels derive from identity, so each sub-check's owner and target are distinguishable
     * in failures.
     */
    private static StatusFixture statusFixture(GameTestHelper helper, String identity) {
        TalismanExpandedRuntimeGameTestSupport.RuntimePlayer owner =
            TalismanExpandedRuntimeGameTestSupport.realPlayer(helper, identity + " owner", OWNER_POS);
        Cow target = cow(helper, TARGET_POS, identity + " target");
        TalismanAdvancedManifestationRuntimeGameTestSupport.aim(owner, target);
        return new StatusFixture(helper.m_177100_(), owner, target);
    }

    private static Cow cow(GameTestHelper helper, BlockPos pos, String label) {
        return TalismanExpandedRuntimeGameTestSupport.mob(helper, EntityType.f_20557_, pos, label);
    }

    /**
     * && short-circuits, so executeActive never runs on an empty stack. Either an empty stack or a
     * false result fails the test, and the glyph list is named in the message.
     */
    private static void execute(GameTestHelper helper, TalismanExpandedRuntimeGameTestSupport.RuntimePlayer owner,
        List<ResourceLocation> glyphs) {
        ItemStack stack = InscribedTalismanItem.create(TalismanPlan.current(
            TalismanUseMode.ACTIVE, glyphs));
        helper.m_246336_(!stack.m_41619_() && TalismanExecutor.executeActive(owner, stack),
            "Production living-effect execution failed for " + glyphs);
    }

    /**
     * Removes the fixture's target and owner through the shared helper in that order.
     */
    private static void cleanup(StatusFixture fixture) {
        TalismanExpandedRuntimeGameTestSupport.cleanup(
            fixture.level(), fixture.target(), fixture.owner());
    }

    /**
     * Purges before preparing ground so that entities left by earlier tests cannot sit in the area
     * during these checks.
     */
    private static void begin(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        TalismanAdvancedManifestationRuntimeGameTestSupport.prepareGround(helper);
    }

    /**
     * Keeps the level with the pair so that cleanup needs only the fixture.
     */
    private record StatusFixture(ServerLevel level, TalismanExpandedRuntimeGameTestSupport.RuntimePlayer owner,
        Cow target) {
    }
}
