package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.event.NatalSwordBondService;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NatalSwordV2GameTests {

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 300)
    public static void jinghongRetargetFoldsTowardsASecondHuskAtMostTwice(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 3, "NatalV2Fold");
        bind(player, 100L);
        Husk first = husk(helper, level, 8.5, 3, 14.5);
        Husk second = husk(helper, level, 13.5, 3, 16.5);
        tank(first);
        tank(second);
        face(player, 0.0F);
        helper.m_246336_(NatalSwordArtHandler.castPlayer(player, Spell.NATAL_SWORD_JINGHONG), "cast");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "entity");
        AtomicBoolean folded = new AtomicBoolean();
        helper.m_177423_(() -> {
            // The folds are requested once only, and only after the sword has spent at least 2
            // ticks of phase age in PURSUE, so they land mid-flight rather than on launch.
            if (!folded.get() && sword.serverPhase() == NatalSwordEntity.Phase.PURSUE
                    && sword.phaseAgeForGameTest() >= 2) {
                helper.m_246336_(sword.retarget(second, second.m_146892_()), "retarget accepted during pursue");
                helper.m_246336_(sword.retarget(second, second.m_146892_()), "second fold accepted");
                // The third fold passes either when retarget refuses it or when the count stays at
                // 2 or below, so the cap is checked without requiring the call itself to report
                // refusal.
                helper.m_246336_(!sword.retarget(second, second.m_146892_()) || sword.retargetsUsed() <= 2, "third fold is refused");
                folded.set(true);
            }
            // Final checks run only once the sword is gone; the finally block discards the husks
            // and cleans up the player even when a check throws.
            if (sword.m_213877_()) {
                try {
                    helper.m_246336_(folded.get(), "the fold request happened");
                    // Folds must come to 1 or 2 in total, even though two were requested above.
                    helper.m_246336_(sword.retargetsUsed() >= 1 && sword.retargetsUsed() <= 2, "folds used within 1..2, got "
                            + sword.retargetsUsed());
                    helper.m_246336_(second.m_21223_() < second.m_21233_(), "the second husk was reached by the fold (health "
                            + second.m_21223_() + ")");
                    helper.m_246336_(sword.endReason() == NatalSwordEntity.EndReason.DOCKED, "ends docked, not " + sword.endReason());
                    pass(helper, "jinghongretargetfoldstowardsasecondhuskatmosttwice");
                } finally {
                    discard(first, second);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 300)
    public static void splitRingsForTwentyTicksThenEveryBladeFliesToItsOwnPointAndTheTrueSwordDocks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 4, "NatalV2Split");
        // The 600 bond value is expected to give the high grade that the next check ties to 3
        // blades.
        bind(player, 600L);
        Husk a = husk(helper, level, 6.5, 3, 14.5);
        Husk b = husk(helper, level, 10.5, 3, 14.5);
        tank(a);
        tank(b);
        face(player, 0.0F);
        helper.m_246336_(NatalSwordArtHandler.castPlayer(player, Spell.NATAL_SWORD_SPLIT), "split casts at high grade");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null && sword.serverMode() == NatalSwordEntity.Mode.SPLIT && sword.bladeCount() == 3, "3 blades at high grade");
        AtomicBoolean flew = new AtomicBoolean();
        AtomicInteger ringTicks = new AtomicInteger();
        helper.m_177423_(() -> {
            if (sword.serverPhase() == NatalSwordEntity.Phase.RING) ringTicks.incrementAndGet();
            if (sword.serverPhase() == NatalSwordEntity.Phase.FLIGHT && !flew.get()) {
                flew.set(true);
                // With 3 blades, 3 frozen target points plus 2 shadow launch points make 5, one
                // point per blade and one per shadow.
                helper.m_246336_(sword.stagePoints().size() == 5, "one frozen target point per blade plus one launch point per shadow, got "
                        + sword.stagePoints().size());
                // At least 19 counted RING ticks are required, so the count may come up one short
                // of 20.
                helper.m_246336_(ringTicks.get() >= 19, "ring lasted ~20 ticks, got " + ringTicks.get());
            }
            if (sword.m_213877_()) {
                try {
                    helper.m_246336_(flew.get(), "flight phase reached");
                    helper.m_246336_(a.m_21223_() < a.m_21233_() || b.m_21223_() < b.m_21233_(), "at least one husk was hit by the volley (a="
                            + a.m_21223_() + " b=" + b.m_21223_() + ")");
                    helper.m_246336_(sword.endReason() == NatalSwordEntity.EndReason.DOCKED, "ends docked, not " + sword.endReason());
                    pass(helper, "splitringsfortwentytickstheneverybladefliestoitsownpointandthetruesworddocks");
                } finally {
                    discard(a, b);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 400)
    public static void cageRunsFiveStagesSlowsTheTargetAndBurstsAtTheSeal(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 5, "NatalV2Cage");
        // The 8000 bond value is expected to give the immortal grade that the cage check ties to 5
        // blades.
        bind(player, 8000L);
        Husk husk0 = husk(helper, level, 8.5, 3, 15.5);
        tank(husk0);
        face(player, 0.0F);
        helper.m_246336_(NatalSwordArtHandler.castPlayer(player, Spell.NATAL_SWORD_CAGE), "cage casts against the cone target");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null && sword.serverMode() == NatalSwordEntity.Mode.CAGE && sword.bladeCount() == 5, "cage with 5 blades at immortal grade");
        // A one-element array lets the callback write this value; the -1 means "never captured",
        // which fails the later > 0 check.
        float[] healthBeforeBurst = { -1F };
        AtomicBoolean slowed = new AtomicBoolean();
        helper.m_177423_(() -> {
            // t is the phase age minus one; the slow is only looked for while t is in 70..87.
            int t = sword.phaseAgeForGameTest() - 1;
            if (sword.serverPhase() == NatalSwordEntity.Phase.CAGE) {
                if (t >= 70 && t < 88 && husk0.m_21023_(MobEffects.f_19597_)) slowed.set(true);
                // capture the health one tick before the seal burst
                if (t == NatalSwordChoreography.cageBurstTick() - 1) healthBeforeBurst[0] = husk0.m_21223_();
            }
            if (sword.m_213877_()) {
                try {
                    helper.m_246336_(slowed.get(), "the cage stage slows the target");
                    helper.m_246336_(healthBeforeBurst[0] > 0.0F && husk0.m_21223_() < healthBeforeBurst[0], "the seal burst damaged the husk (before "
                            + healthBeforeBurst[0] + " after " + husk0.m_21223_() + ")");
                    helper.m_246336_(sword.endReason() == NatalSwordEntity.EndReason.DOCKED, "ends docked, not " + sword.endReason());
                    pass(helper, "cagerunsfivestagesslowsthetargetandburstsattheseal");
                } finally {
                    discard(husk0);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 320)
    public static void dharmaDescendsFromTheCloudAndHitsOnlyTheRealTipPath(GameTestHelper rawHelper) {
        GameTestHelper helper = centeredDharmaFixture(rawHelper);
        ServerLevel level = helper.m_177100_();
        dharmaSkyFloor(helper);
        ServerPlayer player = player(helper, level, 6, "NatalV2Sky");
        CultivationData data = bind(player, 8000L);
        // Full qi at this realm lets the charge begin. Terrain destruction is switched off, which
        // the carve count and floor checks below depend on.
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        data.setSpellTerrainDestructionEnabled(false);
        dharmaCaster(helper, player);
        dharmaPlane(helper, 14, Blocks.f_50069_);
        Vec3 target = dharmaRayAtY(helper, player, 0.0, 16.0);
        Husk husk = husk(helper, level, target.f_82479_, 15, target.f_82481_);
        husk.m_20242_(true);
        Husk bystander = husk(helper, level, 8.5, 15, 8.5);
        bystander.m_20242_(true);
        tank(husk);
        tank(bystander);
        helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data), "charge begins");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "charge entity");
        // distance of the bystander's eyes from the charge axis
        double bystanderRadius = bystander.m_146892_().m_82546_(
                sword.cloudBaseTip().m_82546_(sword.chargeDirection().m_82490_(5.0)))
                .m_82537_(sword.chargeDirection()).m_82553_();
        // The bystander must be clear of both ring radii, 20 and 30, by more than its own width
        // plus 0.35. For example, a radius of 25 is 5 away from each.
        helper.m_246336_(Math.abs(bystanderRadius - 20.0) > bystander.m_20205_() + 0.35
                && Math.abs(bystanderRadius - 30.0) > bystander.m_20205_() + 0.35,
                "zero-damage control is explicitly outside both newly physical sword-ring trajectories");
        // The charge is set to 100 before the first tick, so the release does not wait on a real
        // charge.
        sword.setCharge(100L);
        float healthBefore = husk.m_21223_();
        float bystanderBefore = bystander.m_21223_();
        AtomicInteger ticks = new AtomicInteger();
        AtomicBoolean rushed = new AtomicBoolean();
        AtomicBoolean held = new AtomicBoolean();
        AtomicBoolean surfaceSeen = new AtomicBoolean();
        AtomicBoolean contactHitSeen = new AtomicBoolean();
        helper.m_177423_(() -> {
            int tick = ticks.incrementAndGet();
            // Tick 66 is when the charge is released. The tip is the entity position plus half the
            // dharma length along the charge direction, and it must be over 33 blocks above the
            // player's eyes.
            if (tick == 66) {
                Vec3 tip = sword.m_20182_().m_82549_(sword.chargeDirection().m_82490_(
                        NatalSwordChoreography.dharmaLength(sword.renderScale()) * 0.5));
                helper.m_246336_(tip.f_82480_ > player.m_20188_() + 33.0, "the physical tip is in the cloud, not beside the player");
                helper.m_246336_(husk.m_21223_() == healthBefore, "cloud formation does not cause hidden ground damage");
                // The release pays the opener qi already spent plus 100.
                NatalSwordArtHandler.releaseDharma(player, sword.paidOpenerQi() + 100L);
                // Right after release the rush direction must match the fixture axis to within
                // 1e-8, so the descent keeps the frozen diagonal.
                helper.m_246336_(sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW
                        && sword.rushDirection().m_82554_(dharmaFixtureAxis()) < 1e-8,
                        "the frozen strike truly descends along the original diagonal axis");
                helper.m_246336_(sword.stagePoints().size() == 12, "late trackers receive the invariant cloud tip");
            }
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_FALL) rushed.set(true);
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD && !held.get()) {
                held.set(true);
                helper.m_246336_(sword.rushTravelledForGameTest() > 20.0,
                        "first living contact occurs on the descended ray before the lower platform ("
                                + sword.rushTravelledForGameTest() + ")");
                helper.m_246336_(sword.carvedBlocksForGameTest() == 0, "terrain off: no blocks carved");
                // On the first HOLD tick there must be 16 stage points, and index 15's x of 1.0
                // marks a living-contact start; it is printed as "kind" below.
                helper.m_246336_(sword.stagePoints().size() == 16
                        && sword.stagePoints().get(15).f_82479_ == 1.0,
                        "the living target starts the impact clock before any later solid surface");
            }
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD) {
                int contactAge = sword.phaseAgeForGameTest();
                // Contact age 0 is exempt; from the next tick on, the husk must already have lost
                // health.
                helper.m_246336_(contactAge == 0 || husk.m_21223_() < healthBefore,
                        "real living contact must deal positive damage by its next tick: age=" + contactAge
                                + ", kind=" + sword.stagePoints().get(15).f_82479_
                                + ", anchor=" + dharmaSnapshot(sword).anchor()
                                + ", tip=" + sword.dharmaTipForGameTest()
                                + ", target=" + husk.m_20182_()
                                + ", health=" + husk.m_21223_() + ", before=" + healthBefore);
                // getAndSet makes sure the damage source is checked only on the first health drop.
                if (husk.m_21223_() < healthBefore && !contactHitSeen.getAndSet(true)) {
                    DamageSource source = husk.m_21225_();
                    helper.m_246336_(contactAge <= 1 && source != null
                                    && source.m_276093_(SpellDamageSourceHelper.NATAL_SWORD_DAMAGE)
                                    && source.m_7640_() == sword && source.m_7639_() == player,
                            "the first real hit within one contact tick belongs to this sword and owner: age="
                                    + contactAge);
                }
            }
            // A non-negative z in stage point 14 marks a later solid contact. Anchor plus point 12
            // must then sit 15 above the template origin, which is the top of the plane laid at
            // layer 14.
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD
                    && sword.stagePoints().get(14).f_82481_ >= 0.0) {
                surfaceSeen.set(true);
                Vec3 surface = dharmaSnapshot(sword).anchor().m_82549_(sword.stagePoints().get(12));
                helper.m_246336_(Math.abs(surface.f_82480_ - helper.m_177227_(Vec3.f_82478_).f_82480_
                                - 15.0) < 1.0e-5,
                        "later solid contact records the real owned platform without relocating the earlier living-contact anchor: surface="
                                + surface + ", anchor=" + dharmaSnapshot(sword).anchor()
                                + ", relative=" + sword.stagePoints().get(12) + ", localY="
                                + (surface.f_82480_ - helper.m_177227_(Vec3.f_82478_).f_82480_)
                                + ", age=" + sword.phaseAgeForGameTest()
                                + ", metadata=" + sword.stagePoints().get(14));
            }
            if (sword.m_213877_()) {
                try {
                    helper.m_246336_(rushed.get() && held.get() && contactHitSeen.get()
                            && surfaceSeen.get(),
                            "complete descent, timely real living hit, later solid contact and moving fade");
                    helper.m_246336_(bystander.m_21223_() == bystanderBefore, "wide clouds have no hidden area damage");
                    // Terrain is off, so a block at layer 14 of the plane must still be the one
                    // laid at setup.
                    helper.m_246336_(level.m_8055_(helper.m_177449_(new BlockPos(28, 14, 28))).m_60713_(Blocks.f_50069_), "floor intact");
                    helper.m_246336_(sword.endReason() == NatalSwordEntity.EndReason.DOCKED,
                            "ends docked, not " + sword.endReason());
                    pass(helper, "dharmadescendsfromthecloudandhitsonlytherealtippath");
                } finally {
                    // The layer-14 plane is replaced whether or not the checks passed, before the
                    // entities are discarded.
                    dharmaPlane(helper, 14, Blocks.f_50016_);
                    discard(husk, bystander);
                    cleanup(level, player);
                }
            }
        });
    }
}
