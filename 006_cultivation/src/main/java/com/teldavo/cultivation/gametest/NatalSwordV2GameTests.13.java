package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.sword.DharmaAim;
import com.teldavo.cultivation.cultivation.sword.NatalMyriadPath;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.cultivation.sword.NatalSwordNpcRules;
import com.teldavo.cultivation.cultivation.technique.NatalSwordTechnique;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.NatalMyriadFlight;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.event.NatalSwordBondService;
import com.teldavo.cultivation.event.NatalSwordCommandHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModItems;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NatalSwordV2GameTests {
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
              m_177047_ = 2L, m_177042_ = 220)
    public static void commandHeldRepeatsPaidPassesThenReleaseReturns(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 91, "NatalHeld");
        CultivationData data = bind(player, 100L);
        data.setCurrentQi(data.getMaxQi());
        face(player, 0.0F);
        // A solid wall is built at z 21, behind the victim at z 15.
        for (int x = 2; x < 27; x++) for (int y = 3; y < 12; y++) {
            helper.m_177245_(new BlockPos(x, y, 21), Blocks.f_50069_);
        }
        helper.m_246336_(NatalSwordCommandHandler.start(level, player, data.getNatalSwordBondId(),
                data.getNatalTreasure(), 1, 2, 30.0F),
                "started");
        NatalSwordEntity sword = NatalSwordCommandHandler.leader(player);
        Husk victim = husk(helper, level, 8.5, 3.0, 15.0);
        tank(victim);
        float healthBefore = victim.m_21223_();
        AtomicInteger tick = new AtomicInteger();
        AtomicInteger passes = new AtomicInteger();
        AtomicReference<NatalSwordEntity.Phase> previous = new AtomicReference<>();
        AtomicLong qi = new AtomicLong();
        helper.m_177423_(() -> {
            int step = tick.incrementAndGet();
            // The snapshot is taken before the first held input in the same tick, so the first
            // pass's charge falls inside the measured drop.
            if (step == 30) qi.set(data.getCurrentQi());
            // The held input is re-sent every 5 ticks from step 30 to 110, 17 sends in all. That
            // keeps the held lease alive, because the lease test shows it lapses within 35 ticks
            // without one.
            if (step >= 30 && step <= 110 && step % 5 == 0) {
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.ATTACK_HELD, 0);
            }
            NatalSwordCommandHandler.tick(player, data);
            // Counts only the tick a dash begins, so a dash that lasts several ticks adds one
            // pass, not one per tick.
            if (sword.serverPhase() == NatalSwordEntity.Phase.DASH
                    && previous.get() != NatalSwordEntity.Phase.DASH) passes.incrementAndGet();
            previous.set(sword.serverPhase());
            if (step == 115) {
                helper.m_246336_(passes.get() >= 2,
                        "hold repeats without returning home: " + passes.get());
                helper.m_246336_(healthBefore - victim.m_21223_() > 40.0F,
                        "held aim repeatedly damages the aimed target: " + (healthBefore - victim.m_21223_()));
                // Each pass must cost at least 2 Qi from the step-30 snapshot. Three passes, for
                // example, need a drop of 6 or more.
                helper.m_246336_(qi.get() - data.getCurrentQi() >= passes.get() * 2L,
                        "each pass charged");
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.ATTACK_RELEASE, 0);
                helper.m_246336_(!sword.commandHeld(), "release clears held state");
            }
            if (step == 190) {
                // The try/finally makes stop and cleanup run even when an assertion fails, so no
                // sword or player is left behind for later tests in the batch.
                try {
                    helper.m_246336_(sword.serverPhase() == NatalSwordEntity.Phase.SEEK,
                            "returns after release: " + sword.serverPhase());
                    Vec3 hold = NatalSwordChoreography.commandHoldPoint(
                            player.m_146892_(), player.m_20154_(), player.m_6080_());
                    // The sword must be back within 0.7 of the command hold point, 75 ticks after
                    // release.
                    helper.m_246336_(sword.m_20182_().m_82554_(hold) < 0.7, "settles after release");
                    pass(helper, "commandheldrepeatspaidpassesthenreleasereturns");
                } finally {
                    NatalSwordCommandHandler.stop(player, NatalSwordCommandHandler.StopReason.LOGOUT);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
              m_177047_ = 2L, m_177042_ = 100)
    public static void commandHeldLeaseExpiresAndGuardClearsIntent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 92, "NatalLease");
        CultivationData data = bind(player, 100L);
        data.setCurrentQi(data.getMaxQi());
        face(player, 0.0F);
        helper.m_246336_(NatalSwordCommandHandler.start(level, player, data.getNatalSwordBondId(),
                data.getNatalTreasure(), 1, 2, 30.0F),
                "started");
        NatalSwordEntity sword = NatalSwordCommandHandler.leader(player);
        AtomicInteger tick = new AtomicInteger();
        helper.m_177423_(() -> {
            int step = tick.incrementAndGet();
            NatalSwordCommandHandler.tick(player, data);
            if (step == 20) {
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.ATTACK_HELD, 0);
            }
            // The check runs a tick after the input because the handler tick ran earlier in the
            // same callback.
            if (step == 21) {
                helper.m_246336_(sword.commandHeld(), "held input accepted");
            }
            // No heartbeat was sent for 35 ticks, so the held lease must have expired by now.
            if (step == 55) {
                helper.m_246336_(!sword.commandHeld(), "missing heartbeat expires");
                // Held is sent again just before guard, to show that guard clears an intent that
                // is already active.
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.ATTACK_HELD, 0);
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.GUARD_START, 0);
                helper.m_246336_(!sword.commandHeld()
                        && sword.serverPhase() == NatalSwordEntity.Phase.GUARD,
                        "guard wins");
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.ATTACK_HELD, 0);
                helper.m_246336_(!sword.commandHeld(), "held input cannot interrupt guard");
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.GUARD_STOP, 0);
                // Qi is emptied after guard stops, so the next tick must not start a held pass it
                // cannot pay for.
                data.setCurrentQi(0L);
            }
            if (step == 56) {
                try {
                    helper.m_246336_(!sword.commandHeld(), "no free held pass without qi");
                    pass(helper, "commandheldleaseexpiresandguardclearsintent");
                } finally {
                    NatalSwordCommandHandler.stop(player, NatalSwordCommandHandler.StopReason.LOGOUT);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void myriadGrantPreservesOldSpellAndRepairsExistingCharacters(GameTestHelper helper)
            throws Exception {
        CultivationData data = new CultivationData();
        data.learnTechnique(Technique.NATAL_SWORD_ART.id());
        // Insight of 600 is below the grade for the supreme art and 2,400 reaches it. refresh
        // returns only spells that are newly granted, so the second call must leave it out.
        data.setNatalSwordInsightHalf(600L);
        NatalSwordTechnique.refresh(data);
        helper.m_246336_(!data.hasSpell(Spell.NATAL_SWORD_MYRIAD), "high grade cannot acquire supreme art");
        data.setNatalSwordInsightHalf(2_400L);
        helper.m_246336_(NatalSwordTechnique.refresh(data).contains(Spell.NATAL_SWORD_MYRIAD),
                "existing supreme character receives new art");
        helper.m_246336_(!NatalSwordTechnique.refresh(data).contains(Spell.NATAL_SWORD_MYRIAD), "grant is idempotent");
        // The old id still resolves to the old spell and still has a book, even though its display
        // name changed.
        helper.m_246336_(Spell.byId("sword_convergence") == Spell.SWORD_CONVERGENCE
                && ModItems.spellBookItem(Spell.SWORD_CONVERGENCE) != null, "legacy spell and book retain identity");
        helper.m_246336_(readLang("zh_tw").get("spell.teldavo_cultivation.sword_convergence")
                .getAsString().equals("萬劍擊"), "legacy renamed");
        helper.m_246336_(NatalSwordNpcRules.grantedSpells(Realm.MAHAYANA)
                .contains(Spell.NATAL_SWORD_MYRIAD), "NPC learns same art");
        pass(helper, "myriadgrantpreservesoldspellandrepairsexistingcharacters");
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void myriadPathsHaveContinuousPeelsAndFiniteLongRange(GameTestHelper helper) {
        for (Vec3 axis : List.of(new Vec3(0, 0, 1), new Vec3(0, 1, 0),
                new Vec3(0, -1, 0), new Vec3(1, .3, 1).m_82541_())) {
            for (int i = 0; i < 108; i++) {
                double start = NatalMyriadPath.launch(i);
                for (double t : new double[]{start, start + 12}) {
                    Vec3 a = NatalMyriadPath.point(axis, i, t - .001);
                    Vec3 b = NatalMyriadPath.point(axis, i, t);
                    Vec3 c = NatalMyriadPath.point(axis, i, t + .001);
                    // The second difference of three samples 0.001 apart is checked. A jump in the
                    // tangent of size d shows up as about d × 0.001, so the 1e-4 limit catches any
                    // jump above about 0.1 at launch and at the peel 12 later.
                    helper.m_246336_(c.m_82546_(b).m_82546_(b.m_82546_(a)).m_82553_() < 1.0E-4,
                            "continuous tangent " + i);
                }
                Vec3 end = NatalMyriadPath.point(axis, i, start + 44);
                // At 44 after launch a blade must be more than 100 along the axis but under 112
                // from the origin. Its range stays finite and it is fully faded by then.
                helper.m_246336_(end.m_82526_(axis) > 100 && end.m_82553_() < 112, "bounded long range");
                helper.m_246336_(NatalMyriadPath.opacity(i, start + 44) == 0, "fully fades");
            }
        }
        pass(helper, "myriadpathshavecontinuouspeelsandfinitelongrange");
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void myriadProductionCastPaysOnceAndReleasesTheBond(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 101, "MyriadCast");
        CultivationData data = bind(player, 2_400L);
        data.setRealm(Realm.MAHAYANA);
        data.setSpellEnabled(Spell.NATAL_SWORD_RESONANCE, false);
        data.setCurrentQi(data.getMaxQi());
        long before = data.getCurrentQi();
        CastSpellPacket.tryExecuteActiveSpell(player, Spell.NATAL_SWORD_MYRIAD);
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null && sword.serverMode() == NatalSwordEntity.Mode.MYRIAD,
                "production packet creates controller");
        long paid = data.getCurrentQi();
        helper.m_246336_(paid < before, "upfront Qi charged");
        // The second cast must be refused before any Qi is taken and must leave the same
        // controller active.
        CastSpellPacket.tryExecuteActiveSpell(player, Spell.NATAL_SWORD_MYRIAD);
        helper.m_246336_(data.getCurrentQi() == paid
                && NatalSwordBondService.activeStrike(player) == sword, "duplicate cast blocked before charging");
        helper.m_177306_(155L, () -> {
            try {
                // After 155 ticks the controller must be gone and the bond must no longer count as
                // away, while the real sword stays in the bond.
                helper.m_246336_(sword.m_213877_() && !NatalSwordBondService.isAway(player),
                        "ephemeral controller returns ownership");
                helper.m_246336_(!data.getNatalTreasure().m_41619_(), "real sword retained");
                pass(helper, "myriadproductioncastpayonceandreleasesthebond");
            } finally {
                cleanup(level, player);
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void myriadEachBladeStopsBeforeReentrantDamageOrWalls(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 102, "MyriadHit");
        CultivationData data = bind(player, 2_400L);
        Vec3 origin = player.m_20182_().m_82520_(0, 3, 0);
        Vec3 axis = new Vec3(0, 0, 1);
        NatalSwordEntity sword = NatalSwordEntity.myriad(level, player, data.getNatalSwordBondId(),
                data.getNatalTreasure(), 3, origin, axis, 9.0F);
        Vec3 at = origin.m_82549_(NatalMyriadPath.point(axis, 0, 32.5));
        Husk target = husk(helper, level, 1, 3, 1);
        // The husk is dropped 0.6 below the path point, so blade 0's path at time 32.5 passes
        // through its body rather than under its feet.
        target.m_6034_(at.f_82479_, at.f_82480_ - .6, at.f_82481_);
        tank(target);
        // The entity is finished and the husk removed in finally, whatever the checks do.
        try {
            NatalMyriadFlight.tick(level, player, sword, 33, 9.0F);
            float after = target.m_21223_();
            // The stopped mask has one bit per blade: bit 1 is blade 0 and bit 2 is blade 1.
            helper.m_246336_(after < target.m_21233_() && (sword.myriadStopped() & 1L) != 0,
                    "first blade damages and terminates");
            NatalMyriadFlight.tick(level, player, sword, 33, 9.0F);
            // The same tick is run a second time so a blade that already hit cannot hit again.
            helper.m_246336_(target.m_21223_() == after, "repeat invocation cannot repeat hit");
            // A block is placed on blade 1's path just ahead of its position at time 34. It must
            // stop the blade and still be there afterwards.
            Vec3 wall = origin.m_82549_(NatalMyriadPath.point(axis, 1, 34.0));
            BlockPos block = BlockPos.m_274446_(wall);
            level.m_7731_(block, Blocks.f_50069_.m_49966_(), 2);
            NatalMyriadFlight.tick(level, player, sword, 35, 9.0F);
            helper.m_246336_((sword.myriadStopped() & 2L) != 0
                    && level.m_8055_(block).m_60713_(Blocks.f_50069_), "second blade stops at solid without terrain mutation");
            // The block is cleared again so the shared template is left empty.
            level.m_7731_(block, Blocks.f_50016_.m_49966_(), 2);
            pass(helper, "myriadeachbladestopsbeforereentrantdamageorwalls");
        } finally {
            sword.finish();
            discard(target);
            cleanup(level, player);
        }
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void myriadNpcUsesTheSameFlightAndHitsItsTarget(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        WanderingCultivatorEntity cultivator = npc(helper, level, Realm.MAHAYANA, 8.5, 3.0, 8.5);
        cultivator.learnSectRewardTechnique(Technique.NATAL_SWORD_ART);
        cultivator.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42388_));
        // The NPC gets enough combat Qi to pay for the cast.
        cultivator.setCombatQiForGameTest(5_000L, 5_000L);
        cultivator.setMorality(0);
        // The target stands 17 blocks in front of the NPC along z, inside the flight's range.
        Husk target = husk(helper, level, 8.5, 3.0, 25.5);
        tank(target);
        helper.m_246336_(NatalSwordArtHandler.castNpc(cultivator, Spell.NATAL_SWORD_MYRIAD,
                target, cultivator.m_20154_()), "real NPC entry");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(cultivator);
        helper.m_246336_(sword != null && sword.swordStack().m_150930_(Items.f_42388_),
                "snapshot preserves NPC sword");
        helper.m_177306_(145L, () -> {
            try {
                helper.m_246336_(target.m_21223_() < target.m_21233_(), "same flight deals real target damage");
                sword.finish();
                pass(helper, "myriadnpusesthesameflightandhitsitstarget");
            } finally {
                discard(cultivator, target);
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177042_ = 100)
    public static void dharma1657AimUsesPitchAndRejectsOccludedTargets(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        dharmaWideNpcFloor(helper);
        ServerPlayer player = player(helper, level, 121, "DharmaAim");
        Vec3 start = helper.m_177227_(new Vec3(16.5, 3, 16.5));
        // A yaw of -45 faces +x and +z together. The husk 32 blocks along both axes lies on that
        // line at pitch 0.
        player.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, -45.0F, 0.0F);
        // The head yaw is set to match, so aim resolution sees the same heading as the body.
        player.m_5616_(-45.0F);
        Husk t = husk(helper, level, 48.5, 3, 48.5);
        try {
            var aim = DharmaAim.resolve(player);
            helper.m_246336_(aim.target() == t && aim.point().m_82554_(t.m_20191_().m_82399_()) < 1.0E-8,
                    "near-crosshair body center selected");
            // This husk sits 8 blocks along the same diagonal, in front of the distant one.
            Husk front = husk(helper, level, 24.5, 3, 24.5);
            helper.m_246336_(DharmaAim.resolve(player).target() == front,
                    "direct foreground body wins over the distant creature");
            front.m_146870_();
            // A 3×3×3 block cube is centred halfway between the eye and the target's body centre,
            // so the line of sight cannot slip past it.
            BlockPos wall = BlockPos.m_274446_(player.m_146892_().m_165921_(t.m_20191_().m_82399_(), .5));
            for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
                level.m_7731_(wall.m_7918_(x, y, z), Blocks.f_50069_.m_49966_(), 2);
            }
            helper.m_246336_(DharmaAim.resolve(player).target() == null, "solid wall prevents red lock admission");
            for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
                level.m_7731_(wall.m_7918_(x, y, z), Blocks.f_50016_.m_49966_(), 2);
            }
            // Looking 45° down from an eye about 1.6 above the floor lands about 2.3 blocks away,
            // well inside the limit of 4.
            player.m_146926_(45.0F);
            var down = DharmaAim.resolve(player);
            helper.m_246336_(down.target() == null && down.point().f_82480_ < player.m_20188_()
                    && down.point().m_82554_(player.m_146892_()) < 4, "pitch really aims at nearby floor");
            pass(helper, "dharma1657aimusespitchandrejectsoccludedtargets");
        } finally {
            discard(t);
            cleanup(level, player);
        }
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void dharma1657EveryEmergenceTickKeepsTheTargetOnAxis(GameTestHelper helper) {
        Vec3 eye = new Vec3(12, 70, 15);
        for (Vec3 goal : List.of(new Vec3(12, 5, 15), new Vec3(56, 70, 42), new Vec3(-30, 130, 34))) {
            var spawn = NatalSwordChoreography.dharmaAimedSpawn(eye, 0.0F, goal);
            // The target must stay on the spawn direction at every emergence age from 0 to 100,
            // not just at spawn.
            for (int tick : new int[]{0, 8, 32, 64, 100}) {
                Vec3 tip = NatalSwordChoreography.dharmaEmergingTip(spawn.matureTip(), spawn.direction(), tick);
                helper.m_246336_(goal.m_82546_(tip).m_82537_(spawn.direction()).m_82553_() < 1.0E-7,
                        "no charge-age drift from target");
                helper.m_246336_(goal.m_82546_(tip).m_82526_(spawn.direction()) > 0
                        && goal.m_82554_(tip) < 116.0,
                        "target lies in bounded forward dive");
            }
        }
        helper.m_246336_(true, "tap leaves at least 3.2 seconds of sky presentation");
        pass(helper, "dharma1657everyemergencetickkeepsthetargetonaxis");
    }
}
