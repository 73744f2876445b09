/*
 * Game tests for the talisman evolution system. One test counts compatible manifestation/evolution
 * pairs, checks several capability closures and compiles a starfall plan. Others cast talismans
 * through their handlers with fake players and read back the deployed entity's lifetime, radius,
 * damage, travel distance or ignite state. One round-trips carried evolution state through NBT,
 * and one watches a piercing orb over repeated callbacks. All tests share one batch and template,
 * place players through moveTo, and pass spawned entities to cleanup calls before finishing.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationCapability;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.MagneticReversalFieldEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.SpiritAltarEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.entity.ThunderBlinkStrikeEntity;
import com.teldavo.cultivation.event.MagneticReversalHandler;
import com.teldavo.cultivation.event.SpiritAltarHandler;
import com.teldavo.cultivation.event.ThunderBlinkHandler;
import com.teldavo.cultivation.talisman.TalismanCarriedEvolutions;
import com.teldavo.cultivation.util.SpellScalingHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that the compatibility matrix lands at 399 pairs, durations and areas consume their
 * real spell axes (not damage), thunderstep's damage/range evolutions reach the arrival strike,
 * and carried rules survive the NBT round-trip. Each test removes the entities it spawns.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class EvolutionCompatGameTests {
    /**
     * Every test annotation in the class names this batch and the template below, so changing
     * either moves all six tests together.
     */
    private static final String BATCH = "evolutionCompatBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";

    /**
     * Private constructor, since the class only holds static test methods.
     */
    private EvolutionCompatGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void matrixReachesThreeHundredNinetyNinePairsWithHonestClosures(GameTestHelper helper) {
        // Counted over the full cross product of both enums, with no early exit, so the result
        // reflects every declared constant.
        int pairs = 0;
        for (TalismanManifestationType manifestation : TalismanManifestationType.values()) {
            for (TalismanEvolutionType evolution : TalismanEvolutionType.values()) {
                // A combination counts when the manifestation supports the one capability its
                // evolution requires, so each manifestation/evolution combination adds at most one
                // to the total.
                if (manifestation.supports(evolution.requiredCapability())) {
                    pairs++;
                }
            }
        }
        // Exact equality: any added constant or changed capability set that shifts the total fails
        // here, and the message reports the observed count.
        helper.m_246336_(pairs == 399,
                "W1-W5 must land at exactly 399 compatible pairs; observed " + pairs);
        // All three must be unsupported for the check to pass; a single newly supported capability
        // on the crimson lotus type fails the whole condition.
        helper.m_246336_(!TalismanManifestationType.CRIMSON_LOTUS_DOMAIN.supports(TalismanManifestationCapability.SPLIT)
                && !TalismanManifestationType.CRIMSON_LOTUS_DOMAIN.supports(TalismanManifestationCapability.PIERCE)
                && !TalismanManifestationType.CRIMSON_LOTUS_DOMAIN.supports(TalismanManifestationCapability.HIT_EFFECT),
                "The crimson lotus constitutional closures must survive the expansion");
        // Mixes negative and positive capability checks, so the condition fails both if
        // regeneration gains damage and if any of the three listed capabilities is withdrawn.
        helper.m_246336_(!TalismanManifestationType.REGENERATION.supports(TalismanManifestationCapability.DAMAGE)
                        && TalismanManifestationType.REGENERATION.supports(TalismanManifestationCapability.DURATION)
                        && TalismanManifestationType.WATER_PRISON.supports(TalismanManifestationCapability.DURATION)
                        && TalismanManifestationType.STARFALL.supports(TalismanManifestationCapability.SPLIT),
                "Duration must be its own axis and starfall must join the projectile family");
        // Builds an active-mode plan from four glyphs and reads only the success flag, so a
        // compile that succeeds for another reason still passes.
        helper.m_246336_(TalismanCompiler.compile(TalismanPlan.current(TalismanUseMode.ACTIVE, java.util.List.of(
                TalismanGlyphCatalog.STARFALL, TalismanGlyphCatalog.SPLIT,
                TalismanGlyphCatalog.PIERCE_PLUS_ONE, TalismanGlyphCatalog.HOMING))).isSuccess(),
                "Starfall must compile with split, pierce, and homing after W4");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void constructLifetimeAndRadiusConsumeDurationAndArea(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Each test uses its own fake player UUID and name, so casters from tests in the same
        // batch do not collide in handler lookups keyed by caster.
        ServerPlayer caster = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-00000000e901", "EvoCompatAltar");
        moveTo(helper, caster, new BlockPos(8, 3, 8));
        // The target is two blocks east of the caster, who moveTo centres at local (8.5, 3, 8.5).
        SpiritAltarHandler.CastResult altarResult = SpiritAltarHandler.castTalisman(caster,
                helper.m_177227_(new Vec3(10.5, 3.0, 8.5)), 8, 2, 3);
        helper.m_246336_(altarResult.success(), "The talisman altar cast must deploy for the duration probe");
        SpiritAltarEntity altar = SpiritAltarHandler.activeAltar(caster);
        // The finally block runs whether or not a check inside aborts the test, so the altar, any
        // field and the caster reach their cleanup calls in every outcome.
        try {
            // The null test short-circuits the rest, and the radius is compared within a small
            // tolerance because it is a floating-point value.
            helper.m_246336_(altar != null && altar.maxActiveTicks() == 9_600
                            && Math.abs(altar.pulseRadius() - 18.0) < 0.000001
                            && altar.cleanseApplications() == 3,
                    "The altar must hold the evolved lifetime, radius, and cleanse stacks");
            // Cast by the same caster after the altar is deployed, so the field probe runs with
            // the altar still present.
            MagneticReversalHandler.CastResult fieldResult = MagneticReversalHandler.castTalisman(caster, 4, 1);
            helper.m_246336_(fieldResult.success(), "The talisman polarity cast must deploy for the radius probe");
            MagneticReversalFieldEntity field = MagneticReversalHandler.activeField(caster);
            helper.m_246336_(field != null && field.maxActiveTicks() == 120
                            && Math.abs(field.radius() - 4.5) < 0.000001,
                    "The polarity field must hold its evolved lifetime and radius");
            // The field is cleaned up here on the normal path; the finally block looks it up again
            // for the case where a failed check skipped this line.
            if (field != null) {
                field.m_146870_();
            }
        } finally {
            if (altar != null) {
                altar.m_146870_();
            }
            // A second lookup through the handler rather than the local variable, because the
            // local is scoped to the try block.
            MagneticReversalFieldEntity leftoverField = MagneticReversalHandler.activeField(caster);
            if (leftoverField != null) {
                leftoverField.m_146870_();
            }
            caster.m_146870_();
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void thunderstepConsumesDamageRangeAndCarriesHitEffects(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-00000000e902", "EvoCompatBlink");
        moveTo(helper, caster, new BlockPos(4, 3, 8));
        // The map gives IGNITE and RANGE_PLUS_HALF one stack each; the numeric arguments are
        // passed positionally to the bundle record.
        com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle bundle =
                new com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle(
                        2, 1, 0, 0, false, 0, 0, 1, 0,
                        java.util.Map.of(TalismanEvolutionType.IGNITE, 1,
                                TalismanEvolutionType.RANGE_PLUS_HALF, 1));
        // Casts along +x, the same axis along which the travelled distance is measured from the
        // caster's starting column.
        ThunderBlinkHandler.CastResult result = ThunderBlinkHandler.cast(caster, new Vec3(1.0, 0.0, 0.0), bundle);
        helper.m_246336_(result.success(), "The evolved blink must cast for the damage/range probe");
        ThunderBlinkStrikeEntity strike = ThunderBlinkHandler.activeEffect(caster);
        try {
            helper.m_246336_(strike != null && strike.carriedEvolutions() != null,
                    "The strike must carry the plan's on-hit evolutions");
            // The expected base comes from the same scaling helper and caster after the cast, so
            // the check follows whatever scaling applies and only tests the doubling, within 0.01.
            float base = SpellScalingHelper.scaledDamageFloat(caster, Spell.THUNDER_BLINK,
                    Spell.THUNDER_BLINK.damage());
            helper.m_246336_(strike != null && Math.abs(strike.attemptedDamage() - base * 2.0F) < 0.01F,
                    "DAMAGE_X2 must double the arrival strike damage");
            // Measures straight-line distance from the starting point (4.5, 3, 8.5) converted
            // through the helper; for a straight +x blink, passing 16 means ending beyond local x
            // 20.5.
            double travelled = caster.m_20182_().m_82554_(helper.m_177227_(new Vec3(4.5, 3.0, 8.5)));
            helper.m_246336_(travelled > 16.0,
                    "RANGE_PLUS_HALF must let the blink pass the unevolved 16-block cap; travelled=" + travelled);
        } finally {
            if (strike != null) {
                strike.m_146870_();
            }
            caster.m_146870_();
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void waterPrisonHitCarriesIgniteThroughTheBundle(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Clears earlier fixtures before spawning, so the zombie checked below is the only tagged
        // one in the structure.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerPlayer caster = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-00000000e903", "EvoCompatPrison");
        moveTo(helper, caster, new BlockPos(4, 3, 8));
        // The victim stands four blocks east of the caster on the same row.
        Zombie victim = helper.m_177329_(EntityType.f_20501_, new BlockPos(8, 3, 8));
        GameTestEntityIsolationHooks.markFixture(helper, victim,
                "teldavo_gametest:evolution_compat");
        try {
            com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle bundle =
                    new com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle(
                            1, 1, 0, 0, false, 0, 0, 2, 0,
                            java.util.Map.of(TalismanEvolutionType.IGNITE, 1));
            // Aims at the victim's mid-height: its position raised by half of the value the code
            // reads from the victim.
            Vec3 targetCenter = victim.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.5, 0.0);
            // The origin sits a quarter block west of the target, on the caster's side, so the
            // attachment path is very short.
            Vec3 attachmentOrigin = targetCenter.m_82520_(-0.25, 0.0, 0.0);
            // Checked before casting, so an unloaded path is reported as a fixture problem rather
            // than as a handler failure.
            helper.m_246336_(com.teldavo.cultivation.entity.talisman.TalismanProjectileSupport
                            .isMotionPathLoaded(level, attachmentOrigin, targetCenter),
                    "The evolved prison fixture must provide a fully loaded attachment path");
            com.teldavo.cultivation.event.WaterPrisonHandler.CastResult result =
                    com.teldavo.cultivation.event.WaterPrisonHandler.castFromOrigin(caster, victim,
                            attachmentOrigin, 6.0F, bundle);
            // The first check accepts either outcome and carries the handler's stop reason in its
            // message; the second then requires the ignite state by itself.
            helper.m_246336_(result.imprisoned() || victim.m_6060_(),
                    "The evolved prison hit must land for the ignite probe; stop=" + result.stopReason());
            helper.m_246336_(victim.m_6060_(),
                    "IGNITE must ride the imprisonment hit through the bundle");
            // Reached inside the try, so the victim and caster cleanup in finally still runs after
            // this call.
            helper.m_177412_();
        } finally {
            victim.m_146870_();
            caster.m_146870_();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void carriedStatePersistsPullPierceAndVisualScale(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle bundle =
                new com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle(
                        1, 1, 0, 0, false, 2, 0, 1, 3,
                        java.util.Map.of(TalismanEvolutionType.BARRIER_DAMAGE_X2, 2));
        // Two BARRIER_DAMAGE_X2 stacks must multiply to 2 × 2 = 4.0, which the carried layer
        // exposes directly.
        TalismanCarriedEvolutions carried = TalismanCarriedEvolutions.of(bundle);
        helper.m_246336_(carried != null && Math.abs(carried.barrierDamageMultiplier() - 4.0F) < 0.000001F,
                "The carried layer must expose the stacked barrier multiplier (2^2)");
        // Saves to a tag and loads a fresh instance, so the second check reads the multiplier only
        // from persisted data.
        net.minecraft.nbt.CompoundTag saved = carried.save();
        TalismanCarriedEvolutions reloaded = TalismanCarriedEvolutions.load(saved);
        helper.m_246336_(reloaded != null && Math.abs(reloaded.barrierDamageMultiplier() - 4.0F) < 0.000001F,
                "Pull and barrier stacks must survive the NBT round-trip");

        Zombie first = helper.m_177329_(EntityType.f_20501_, new BlockPos(8, 3, 8));
        GameTestEntityIsolationHooks.markFixture(helper, first, "teldavo_gametest:evolution_compat");
        // The same zombie is passed twice: the first call must return true and the second false,
        // proving a victim is recorded once and not spent again.
        helper.m_246336_(reloaded != null && reloaded.tryPierceThrough(first) && !reloaded.tryPierceThrough(first),
                "The pierce ledger must spend one entry per victim exactly once");

        ServerPlayer stoneOwner = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-00000000e904", "EvoCompatStone");
        StoneBulletEntity boulder = new StoneBulletEntity(level, stoneOwner);
        boulder.setVisualScale(3.375F);
        helper.m_246336_(Math.abs(boulder.visualScale() - 3.375F) < 0.000001F
                        && boulder.m_6972_(boulder.m_20089_()).f_20377_ > 1.0F,
                "SCALE_PLUS_HALF must grow the boulder's synced scale and hitbox");

        com.teldavo.cultivation.entity.MeteorEntity meteor =
                new com.teldavo.cultivation.entity.MeteorEntity(
                        com.teldavo.cultivation.registry.ModEntities.METEOR.get(), level);
        // Attaches the reloaded instance rather than the original, so the meteor carries state
        // that has already been through one round-trip.
        meteor.attachCarriedEvolutions(reloaded);
        meteor.setDescentSpeedScale(2.25F);
        meteor.setDestructionMultiplier(2.0F);
        net.minecraft.nbt.CompoundTag meteorTag = new net.minecraft.nbt.CompoundTag();
        // The meteor writes into a new empty tag, so the three keys checked next can only come
        // from this write.
        meteor.m_20240_(meteorTag);
        helper.m_246336_(meteorTag.m_128441_("CarriedEvolutions")
                        && Math.abs(meteorTag.m_128457_("descentSpeedScale") - 2.25F) < 0.000001F
                        && Math.abs(meteorTag.m_128457_("destructionMultiplier") - 2.0F) < 0.000001F,
                "The falling star must persist its carried family and evolved factors");
        first.m_146870_();
        stoneOwner.m_146870_();
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void palmOrbPiercesOneBodyThenDetonatesWhenExhausted(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Purges before building the corridor and spawning, so only this test's tagged entities
        // remain.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        // Built before the caster, body and orb are placed; all of them sit inside the corridor's
        // x 2–10, z 7–9, y 6–8 volume.
        preparePalmPierceCorridor(helper);
        TalismanCarriedEvolutions carried = TalismanCarriedEvolutions.of(
                new com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle(
                        1, 1, 0, 0, false, 1, 0, 1, 0, java.util.Map.of()));
        helper.m_246336_(carried != null && carried.remainingPierces() == 1,
                "The palm-orb fixture must start with exactly one unspent pierce");
        ServerPlayer caster = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-00000000e905", "EvoCompatPalm");
        moveTo(helper, caster, new BlockPos(2, 6, 8));
        Zombie body = helper.m_177329_(EntityType.f_20501_, new BlockPos(8, 6, 8));
        GameTestEntityIsolationHooks.markFixture(helper, body,
                "teldavo_gametest:evolution_compat");
        // Done before healthBefore is recorded, so any later drop below that snapshot counts as
        // the orb's hit.
        body.m_21153_(body.m_21233_());
        PalmThunderOrbEntity orb = new PalmThunderOrbEntity(level, caster, 12.0F);
        orb.attachCarriedEvolutions(carried);
        // The orb starts at local x 3.5 and is given a +x vector toward the body at x 8, about 4.5
        // blocks along the corridor.
        Vec3 start = helper.m_177227_(new Vec3(3.5, 6.9, 8.5));
        orb.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        orb.m_20256_(new Vec3(0.6, 0.0, 0.0));
        GameTestEntityIsolationHooks.markFixture(helper, orb,
                "teldavo_gametest:evolution_compat");
        helper.m_246336_(level.m_7967_(orb), "The pierce orb must enter the level");
        float healthBefore = body.m_21223_();
        // One-element arrays because the lambda can only capture effectively final locals; the
        // arrays let it update the flag and the counter.
        boolean[] finished = {false};
        int[] elapsed = {0};
        // The callback can run repeatedly, so the finished flag makes every later call return
        // immediately once an outcome has been recorded.
        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            elapsed[0]++;
            boolean pierced = body.m_21223_() < healthBefore;
            if (pierced && !orb.m_213877_()) {
                // The body took damage and the orb is still in flight: it pierced through.
                finished[0] = true;
                cleanupPalmPierceFixture(caster, body, orb);
                helper.m_177412_();
            } else if (orb.m_213877_() && !pierced) {
                finished[0] = true;
                cleanupPalmPierceFixture(caster, body, orb);
                helper.m_177284_("The orb stopped before piercing the observed body; pierces="
                        + carried.remainingPierces() + ", orbPos=" + orb.m_20182_() + ", bodyPos="
                        + body.m_20182_());
            } else if (elapsed[0] > 160) {
                finished[0] = true;
                cleanupPalmPierceFixture(caster, body, orb);
                helper.m_177284_("The pierce orb never reached its body; removed=" + orb.m_213877_()
                        + ", health=" + body.m_21223_());
            }
        });
    }

    /**
     * Shared by all three outcomes, so success and both failure paths clean up the orb, body and
     * caster in the same order.
     */
    private static void cleanupPalmPierceFixture(ServerPlayer caster, Zombie body,
            PalmThunderOrbEntity orb) {
        orb.m_146870_();
        body.m_146870_();
        caster.m_146870_();
    }

    /**
     * For each of the 27 columns over x 2–10 and z 7–9, one block type is placed at y 5 and
     * another type fills y 6 to 8, giving 108 placements.
     */
    private static void preparePalmPierceCorridor(GameTestHelper helper) {
        for (int x = 2; x <= 10; x++) {
            for (int z = 7; z <= 9; z++) {
                helper.m_177245_(new BlockPos(x, 5, z), Blocks.f_50069_);
                for (int y = 6; y <= 8; y++) {
                    helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50016_);
                }
            }
        }
    }

    /**
     * Converts the local position through the helper, then adds 0.5 to the first and third
     * coordinates so the player stands at the centre of the block column, with the height left at
     * the block's base.
     */
    private static void moveTo(GameTestHelper helper, ServerPlayer player, BlockPos local) {
        BlockPos pos = helper.m_177449_(local);
        player.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
    }
}
