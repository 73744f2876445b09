package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.sword.NatalSwordArtRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.event.NatalSwordBondService;
import com.teldavo.cultivation.event.NatalSwordCommandHandler;
import com.teldavo.cultivation.event.NatalSwordSortieHandler;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NatalSwordV2GameTests {

    /** A stone roof at y=22..23 over a bedrock layer at y=17, with stone behind the bedrock at y=16. */
    private static void dharmaWallFixture(GameTestHelper helper, int index, String name,
            boolean terrain) {
        ServerLevel level = helper.m_177100_();
        dharmaSkyFloor(helper);
        ServerPlayer player = player(helper, level, index, name);
        CultivationData data = bind(player, 8000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        data.setSpellTerrainDestructionEnabled(terrain);
        // The forced-disable override is set only when terrain destruction is wanted. cleanupWall
        // clears it under the same condition, so the two must stay paired.
        if (terrain) {
            ModCommonConfig.overrideForGameTest(
                    ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, false);
        }
        dharmaCaster(helper, player);
        for (int x = 6; x < 32; x++) {
            for (int z = 6; z < 32; z++) {
                helper.m_177245_(new BlockPos(x, 22, z), Blocks.f_50069_);
                helper.m_177245_(new BlockPos(x, 23, z), Blocks.f_50069_);
                helper.m_177245_(new BlockPos(x, 17, z), Blocks.f_50752_);
                helper.m_177245_(new BlockPos(x, 16, z), Blocks.f_50069_);
            }
        }
        // The bedrock ring boxes in the fixture layers at the sides.
        dharmaWallSideGuard(helper, Blocks.f_50752_);
        // Cleanup is registered before the charge begins, so the fixture and config are restored
        // whatever outcome ends the test.
        dharmaCleanupOnTerminal(helper, () -> cleanupWall(helper, level, player, terrain));

        helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data), "charge begins");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "charge entity");
        AtomicInteger ticks = new AtomicInteger();
        AtomicBoolean held = new AtomicBoolean();
        AtomicBoolean frontierSeen = new AtomicBoolean();
        // Single-element arrays serve as mutable holders, because the tick lambda can only capture
        // effectively final locals.
        Vec3[] firstContact = { null };
        double[] greatestVisualTravel = { 0.0 };
        int[] previousCarved = { 0 };
        helper.m_177423_(() -> {
            // This block runs exactly once, on the 66th tick. incrementAndGet returns 66 only that
            // one time, so the launch and release happen once, after the charge has had 65 ticks.
            if (ticks.incrementAndGet() == 66) {
                double scale = NatalSwordArtRules.dharmaScale(0L,
                        NatalSwordArtHandler.rankOf(player));
                NatalSwordChoreography.DharmaLaunch launch = NatalSwordArtHandler.dharmaLaunch(
                        level, player, sword, scale);
                // The launch must come from the resolver on its own. It fails unless the resolved
                // rush direction is within 1.0e-8 of the fixture axis, so the test checks the aim
                // rather than forcing it.
                helper.m_246336_(launch != null
                        && launch.rushDir().m_82554_(dharmaFixtureAxis()) < 1.0e-8,
                        "the production resolver finds the owned roof on the fixed axis");
                helper.m_246336_(sword.releaseDharma(launch, 0L, 200.0F),
                        "release real celestial path");
            }
            int carved = sword.carvedBlocksForGameTest();
            // The carved count may never decrease and may grow by at most 600 in any single tick.
            // Deferred impact removals count toward the same per-tick cap.
            helper.m_246336_(carved >= previousCarved[0] && carved - previousCarved[0] <= 600,
                    "all terrain work in a tick shares one bounded removal budget, including delayed impact work");
            previousCarved[0] = carved;
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD) {
                held.set(true);
                // While the sword holds, stagePoints must carry 16 entries. Index 12 is the
                // surface offset from the anchor, 13 is the surface normal and 14 holds the combat
                // stop in its y component.
                helper.m_246336_(sword.stagePoints().size() == 16,
                        "moving impact broadcasts both frontiers");
                if (firstContact[0] == null) {
                    firstContact[0] = dharmaSnapshot(sword).anchor();
                }
                // Once the first anchor is recorded it must never move, even as carving goes
                // deeper.
                helper.m_246336_(dharmaSnapshot(sword).anchor()
                        .m_82554_(firstContact[0]) < 1.0e-8,
                        "carving deeper cannot move the original contact anchor");
                Vec3 surface = dharmaSnapshot(sword).anchor()
                        .m_82549_(sword.stagePoints().get(12));
                // The roof's top stone layer is y=23, so its top face sits at local y 24.0. The
                // surface point must stay there with an upward normal, even after carving passes
                // below it.
                helper.m_246336_(Math.abs(surface.f_82480_
                        - helper.m_177227_(Vec3.f_82478_).f_82480_ - 24.0) < 1.0e-4
                        && sword.stagePoints().get(13).equals(new Vec3(0.0, 1.0, 0.0)),
                        "the first stone top face remains the surface-effect authority after deeper carving: surface="
                                + surface + ", anchor=" + firstContact[0] + ", relative="
                                + sword.stagePoints().get(12) + ", localY="
                                + (surface.f_82480_ - helper.m_177227_(Vec3.f_82478_).f_82480_)
                                + ", normal=" + sword.stagePoints().get(13));
                double length = NatalSwordChoreography.dharmaLength(sword.renderScale());
                // The tip lies half the dharma length ahead of the sword's position along the rush
                // direction. Travel is the tip's offset from the first contact, projected onto
                // that direction. It must end above 1.2 for the test to pass.
                Vec3 tip = sword.m_20182_()
                        .m_82549_(sword.rushDirection().m_82490_(length * 0.5));
                greatestVisualTravel[0] = Math.max(greatestVisualTravel[0],
                        tip.m_82546_(firstContact[0]).m_82526_(sword.rushDirection()));
                double combatStop = sword.stagePoints().get(14).f_82480_;
                // A negative combat stop means no frontier has been reported yet. Only a value of
                // zero or more is checked, and it latches frontierSeen.
                if (combatStop >= 0.0) {
                    frontierSeen.set(true);
                    double frontierY = firstContact[0].m_82549_(
                            sword.rushDirection().m_82490_(combatStop)).f_82480_
                            - helper.m_177227_(Vec3.f_82478_).f_82480_;
                    // With terrain on, the frontier must be local y 18.0, the top face of the
                    // bedrock at y=17. With terrain off it must be 24.0, the intact roof's top
                    // face.
                    helper.m_246336_(Math.abs(frontierY - (terrain ? 18.0 : 24.0)) < 1.0e-4,
                            "combat hard frontier stays at the first unbreakable/intact face: terrain="
                                    + terrain + ", y=" + frontierY + ", anchor=" + firstContact[0]
                                    + ", stop=" + combatStop + ", axis=" + sword.rushDirection()
                                    + ", age=" + sword.phaseAgeForGameTest() + ", tip="
                                    + sword.dharmaTipForGameTest());
                }
            }
            // Every tick, each of the 26 by 26 columns must keep its bedrock at y=17 and its stone
            // at y=16. A failure lists swarm stops within 4 blocks of the damaged block, since the
            // filter compares squared distance with 16.0.
            for (int x = 6; x < 32; x++) {
                for (int z = 6; z < 32; z++) {
                    helper.m_246336_(level.m_8055_(helper.m_177449_(new BlockPos(x, 17, z)))
                            .m_60713_(Blocks.f_50752_), "all bedrock survives");
                    if (!level.m_8055_(helper.m_177449_(new BlockPos(x, 16, z)))
                            .m_60713_(Blocks.f_50069_)) {
                        net.minecraft.world.phys.Vec3 center = net.minecraft.world.phys.Vec3
                                .m_82512_(helper.m_177449_(new BlockPos(x, 16, z)));
                        helper.m_177284_("no deferred cut or shockwave may destroy the stone behind bedrock at "
                                + x + ",16," + z + "; nearby real terminals=" + sword
                                        .dharmaSwarmForGameTest().snapshot().stream()
                                        .filter(stop -> stop.point().m_82557_(center) < 16.0)
                                        .toList());
                    }
                }
            }
            // With destruction off, the carved count must be zero on every tick, not only at the
            // end.
            if (!terrain) {
                helper.m_246336_(carved == 0, "terrain off: no immediate or delayed removal");
            }
            // The final checks run only once the sword has been removed. Ending in any way other
            // than DOCKED, or without a hold and a frontier, fails the test.
            if (sword.m_213877_()) {
                helper.m_246336_(held.get() && frontierSeen.get()
                        && greatestVisualTravel[0] > 1.2
                        && sword.endReason() == NatalSwordEntity.EndReason.DOCKED,
                        "visible penetration and fade finish normally beyond the sealed combat face");
                if (terrain) {
                    // At least 8 removed blocks shows the roof was really cut and not only grazed.
                    helper.m_246336_(carved >= 8,
                            "the owned stone roof was really cut before the hard frontier ("
                                    + carved + ")");
                }
                pass(helper, terrain
                        ? "dharmarushcarvesthroughstoneandstopsatbedrock"
                        : "dharmarushnevertouchesterrainwhendestructionisoff");
            }
        });
    }

    private static void cleanupWall(GameTestHelper helper, ServerLevel level, ServerPlayer player,
            boolean terrain) {
        // The override is reset to null only in the terrain case, matching the only case that set
        // it.
        if (terrain) {
            ModCommonConfig.overrideForGameTest(
                    ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, null);
        }
        for (int x = 6; x < 32; x++) {
            for (int z = 6; z < 32; z++) {
                // These are the four layers the fixture wrote: stone at 16, bedrock at 17 and the
                // roof at 22 and 23.
                for (int y : new int[] { 16, 17, 22, 23 }) {
                    helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50016_);
                }
            }
        }
        dharmaWallSideGuard(helper, Blocks.f_50016_);
        cleanup(level, player);
    }

    /** Geometry-isolation walls are owned fixture blocks, not optional decoration. */
    private static void dharmaWallSideGuard(GameTestHelper helper, Block block) {
        // The ring runs along x=5, x=32, z=5 and z=32 from 5 to 32 inclusive, just outside the
        // 6..31 square. It spans y 15..18, which covers the stone at 16 and the bedrock at 17.
        for (int y = 15; y <= 18; y++) {
            for (int edge = 5; edge <= 32; edge++) {
                helper.m_177245_(new BlockPos(5, y, edge), block);
                helper.m_177245_(new BlockPos(32, y, edge), block);
                helper.m_177245_(new BlockPos(edge, y, 5), block);
                helper.m_177245_(new BlockPos(edge, y, 32), block);
            }
        }
    }

    @GameTest(m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 300)
    public static void dipperSweepCirclesTheTargetAndDocks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 7, "NatalV2Dipper");
        CultivationData data = bind(player, 100L);
        Husk husk = husk(helper, level, 8.5, 3.0, 12.5);
        tank(husk);
        face(player, 0.0F);
        Vec3 origin = NatalSwordChoreography.backAnchor(player.m_20182_(), player.f_20883_);
        NatalSwordEntity sweep = NatalSwordEntity.dipper(level, player, data.getNatalSwordBondId(),
                data.getNatalTreasure(), 1, 2, origin, husk, 40.0F);
        level.m_7967_(sweep);
        NatalSwordBondService.registerStrike(player, sweep);

        helper.m_177423_(() -> {
            // The test ends only when the sweep entity has been removed. The finally block cleans
            // up even when an assertion throws.
            if (sweep.m_213877_()) {
                try {
                    helper.m_246336_(husk.m_21223_() < husk.m_21233_(),
                            "the 120° sweep hit the husk (health " + husk.m_21223_() + ")");
                    helper.m_246336_(sweep.endReason() == NatalSwordEntity.EndReason.DOCKED,
                            "ends docked, not " + sweep.endReason());
                    pass(helper, "dippersweepcirclesthetargetanddocks");
                } finally {
                    discard(husk);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 200)
    public static void loseTheOwnerAndTheSwordEndsThroughTheOwnerLostExit(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 8, "NatalV2Orphan");
        CultivationData data = bind(player, 100L);
        face(player, 0.0F);
        helper.m_246336_(NatalSwordArtHandler.castPlayer(player, Spell.NATAL_SWORD_JINGHONG),
                "cast at nothing = aim point");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "entity");
        // A fresh random bond id no longer matches the sword's bond, so the sword must end through
        // BOND_INVALID.
        data.setNatalSwordBondId(UUID.randomUUID());   // the bond is gone

        helper.m_177423_(() -> {
            if (sword.m_213877_()) {
                try {
                    helper.m_246336_(sword.endReason() == NatalSwordEntity.EndReason.BOND_INVALID,
                            "ends through BOND_INVALID, got " + sword.endReason());
                    pass(helper, "losetheownerandtheswordendsthroughtheownerlostexit");
                } finally {
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 300)
    public static void resonanceSortiesFromAReadySlotAgainstAHuskTargetingThePlayer(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 9, "NatalV2Sortie");
        CultivationData data = bind(player, 100L);
        data.setSpellEnabled(Spell.NATAL_SWORD_RESONANCE, true);
        data.setCurrentQi(data.getMaxQi());
        Husk husk = husk(helper, level, 8.5, 3.0, 13.5);
        tank(husk);
        husk.m_6710_(player);
        face(player, 0.0F);
        NatalSwordSortieHandler.forceReadyForGameTest(player, 1);

        java.util.concurrent.atomic.AtomicBoolean launched = new java.util.concurrent.atomic.AtomicBoolean();
        java.util.concurrent.atomic.AtomicInteger ticks = new java.util.concurrent.atomic.AtomicInteger();
        helper.m_177423_(() -> {
            long now = level.m_46467_();
            // The sortie handler is driven by hand each tick with the current game time.
            NatalSwordSortieHandler.tickPlayer(player, data, now);
            // Launch is latched as soon as any sortie is active, because a sortie may already have
            // finished by tick 60.
            if (NatalSwordSortieHandler.activeSortieCount(player) > 0) {
                launched.set(true);
            }
            int t = ticks.incrementAndGet();
            // The checks run on tick 61. Every tick until then only drives the handler.
            if (t > 60) {
                try {
                    helper.m_246336_(launched.get(), "a sortie launched from the ready shadow slot");
                    helper.m_246336_(husk.m_21223_() < husk.m_21233_(),
                            "the sortie hit the husk (health " + husk.m_21223_() + ")");
                    helper.m_246336_(data.getCurrentQi() < data.getMaxQi(), "each sortie costs Qi");
                    pass(helper, "resonancesortiesfromareadyslotagainstahusktargetingtheplayer");
                } finally {
                    discard(husk);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 120)
    public static void fiveBladesStaggerTheirCooldownsSoOneLaunchesEverySecond(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, 10, "NatalV2Cadence");
        CultivationData data = bind(player, 8000L);
        data.setSpellEnabled(Spell.NATAL_SWORD_RESONANCE, true);
        try {
            // This test runs synchronously on its first tick and needs no floor or target.
            long now = level.m_46467_();
            NatalSwordSortieHandler.tickPlayer(player, data, now);
            int[] cd = NatalSwordSortieHandler.cooldownsForHud(player, 5, now);
            helper.m_246336_(cd.length == 5, "five slots");
            for (int i = 0; i < 5; i++) {
                // With a stagger of 100/5 = 20 ticks, the slots are ready in 0, 20, 40, 60 and 80
                // ticks.
                helper.m_246336_(cd[i] == i * 20,
                        "slot " + i + " ready in " + (i * 20) + " ticks (100/5 stagger), got " + cd[i]);
            }
            pass(helper, "fivebladesstaggertheircooldownssoonelauncheseverysecond");
        } finally {
            cleanup(level, player);
        }
    }

    @GameTest(m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 120)
    public static void neutralAnimalsAreNeverAutoAttacked(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 11, "NatalV2Neutral");
        CultivationData data = bind(player, 100L);
        data.setSpellEnabled(Spell.NATAL_SWORD_RESONANCE, true);
        Cow cow = EntityType.f_20557_.m_20615_(level);
        helper.m_246336_(cow != null, "cow");
        Vec3 pos = helper.m_177227_(new Vec3(8.5, 3.0, 12.5));
        cow.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0F, 0.0F);
        cow.m_21557_(true);
        GameTestEntityIsolationHooks.markFixture(helper, cow, "teldavo_gametest:natal_sword_v2_fixture");
        level.m_7967_(cow);
        face(player, 0.0F);
        NatalSwordSortieHandler.forceReadyForGameTest(player, 1);

        java.util.concurrent.atomic.AtomicInteger ticks = new java.util.concurrent.atomic.AtomicInteger();
        helper.m_177423_(() -> {
            NatalSwordSortieHandler.tickPlayer(player, data, level.m_46467_());
            // Forty-one ticks of a forced-ready slot pass before the check, leaving time for a
            // wrongful sortie to appear.
            if (ticks.incrementAndGet() > 40) {
                try {
                    helper.m_246336_(NatalSwordSortieHandler.activeSortieCount(player) == 0,
                            "no sortie against a neutral cow");
                    helper.m_246336_(NatalSwordSortieHandler.currentTarget(level, player) == null,
                            "a cow is never a passive target");
                    pass(helper, "neutralanimalsareneverautoattacked");
                } finally {
                    discard(cow);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 400)
    public static void commandLocksThrustsRepeatedlyThenGuardsAndSheathes(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 12, "NatalV2Command");
        CultivationData data = bind(player, 100L);
        data.setCurrentQi(data.getMaxQi());
        Husk husk = husk(helper, level, 8.5, 3.0, 14.5);
        tank(husk);
        face(player, 0.0F);

        helper.m_246336_(NatalSwordCommandHandler.start(level, player, data.getNatalSwordBondId(),
                data.getNatalTreasure(), 1, 2, 30.0F), "command starts");
        NatalSwordEntity leader = NatalSwordCommandHandler.leader(player);
        helper.m_246336_(leader != null && leader.serverMode() == NatalSwordEntity.Mode.COMMAND,
                "leader entity");

        java.util.concurrent.atomic.AtomicInteger ticks = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicBoolean locked = new java.util.concurrent.atomic.AtomicBoolean();
        java.util.concurrent.atomic.AtomicBoolean guarded = new java.util.concurrent.atomic.AtomicBoolean();
        java.util.concurrent.atomic.AtomicBoolean stopped = new java.util.concurrent.atomic.AtomicBoolean();
        helper.m_177423_(() -> {
            NatalSwordCommandHandler.tick(player, data);
            int t = ticks.incrementAndGet();
            // LOCK is sent on tick 12. The leader's flag 8 is read right after the call to record
            // whether it was accepted.
            if (t == 12) {
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.LOCK, husk.m_19879_());
                locked.set(leader.hasFlag(8));
            }
            // By tick 120 the lock must have produced at least one completed thrust pass and
            // damage on the husk. Guard starts here.
            if (t == 120) {
                helper.m_246336_(locked.get(), "LOCK accepted the husk in the cone");
                helper.m_246336_(leader.thrustPasses() >= 1,
                        "relentless pierce completed at least one pass (" + leader.thrustPasses() + ")");
                helper.m_246336_(husk.m_21223_() < husk.m_21233_(),
                        "the husk was pierced (health " + husk.m_21223_() + ")");
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.GUARD_START, 0);
            }
            if (t == 126) {
                guarded.set(leader.isGuarding()
                        && leader.serverPhase() == NatalSwordEntity.Phase.GUARD);
                helper.m_246336_(guarded.get(), "GUARD_START puts the sword into the guard orbit");
                // Distance is measured from a point 1.05 above the player's position. The 2.15
                // limit leaves 0.6 of slack over the 1.55 orbit radius.
                double dist = leader.m_20182_().m_82554_(
                        player.m_20182_().m_82520_(0.0, 1.05, 0.0));
                helper.m_246336_(dist < 2.15, "guard orbit radius ~1.55 (got " + dist + ")");
                // TOGGLE must end the session at once, but the sword is checked for docking only
                // after it is removed, after tick 130.
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.TOGGLE, 0);
                stopped.set(!NatalSwordCommandHandler.isCommanding(player));
            }
            if (t > 130 && leader.m_213877_()) {
                try {
                    helper.m_246336_(stopped.get(), "TOGGLE stops the session");
                    helper.m_246336_(leader.endReason() == NatalSwordEntity.EndReason.DOCKED,
                            "the sword sheathes through the corridor, got " + leader.endReason());
                    pass(helper, "commandlocksthrustsrepeatedlythenguardsandsheathes");
                } finally {
                    discard(husk);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 200)
    public static void castingAnUltimateWhileCommandingYieldsAndResumesAfterwards(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 13, "NatalV2Yield");
        CultivationData data = bind(player, 100L);
        data.setCurrentQi(data.getMaxQi());
        face(player, 0.0F);

        helper.m_246336_(NatalSwordCommandHandler.start(level, player, data.getNatalSwordBondId(),
                data.getNatalTreasure(), 1, 2, 30.0F), "command starts");
        // Admitting the ultimate must end the command session and schedule a resume. All three
        // checks run synchronously before the test passes.
        helper.m_246336_(NatalSwordArtHandler.admitPlayerCast(player, data,
                Spell.NATAL_SWORD_JINGHONG), "ultimate is admitted while commanding (command yields)");
        helper.m_246336_(!NatalSwordCommandHandler.isCommanding(player), "session yielded");
        helper.m_246336_(NatalSwordCommandHandler.resumePendingForGameTest(player.m_20148_()),
                "resume is scheduled after the ultimate");
        try {
            pass(helper, "castinganultimatewhilecommandingyieldsandresumesafterwards");
        } finally {
            cleanup(level, player);
        }
    }

}
