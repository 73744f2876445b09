package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sword.NatalSwordArtRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.event.NatalSwordBondService;
import com.teldavo.cultivation.network.NatalSwordStagePacket;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NatalSwordV2GameTests {

    @GameTest(
            m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "natal_dharma_wide_empty",
            m_177047_ = 2L,
            m_177042_ = 360
    )
    public static void dharmaLivingContactPenetratesAndFadesWithoutRepeatingDamage(GameTestHelper rawHelper) {
        GameTestHelper helper = centeredDharmaFixture(rawHelper);
        ServerLevel level = helper.m_177100_();
        dharmaSkyFloor(helper);
        ServerPlayer player = player(helper, level, 43, "NatalV3Penetrate");
        CultivationData data = bind(player, 8_000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        // Terrain destruction is off, so this run measures full travel through the empty cell
        // rather than carving.
        data.setSpellTerrainDestructionEnabled(false);
        dharmaCaster(helper, player);
        // The pose is set before beginDharmaCharge, so the sword created there sees this position
        // and yaw.
        player.m_7678_(player.m_20185_() - 2.0, player.m_20186_(), player.m_20189_() - 2.0, -45.0F, player.m_146909_());
        // The real cultivation handler creates the server sword entity and its frozen ray.
        helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data),
                "real player channel creates the frozen ray");
        // This may be null. The assertion on the next line fails the test before chargeDirection
        // is used.
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "real sword exists");
        Vec3 axis = sword.chargeDirection();
        Vec3 origin = helper.m_177227_(Vec3.f_82478_);
        // Place the husk where the frozen ray crosses 30 blocks above the fixture origin.
        Vec3 initialTarget = sword.cloudBaseTip()
                .m_82549_(axis.m_82490_((origin.f_82480_ + 30.0 - sword.cloudBaseTip().f_82480_)
                        / axis.f_82480_));
        // The husk's feet are at 29, one block below the crossing height, so its body spans the
        // point where the ray crosses.
        Husk husk = husk(helper, level,
                initialTarget.f_82479_ - origin.f_82479_,
                29.0,
                initialTarget.f_82481_ - origin.f_82481_);
        husk.m_20242_(true);
        tank(husk);
        // Registered before ticking, so the sword, husk and player are removed whether the test
        // passes or fails.
        dharmaCleanupOnTerminal(helper, () -> {
            sword.finish();
            discard(husk);
            cleanup(level, player);
        });
        // Single-element arrays and atomics hold state across ticks, because the lambda can only
        // capture effectively final locals.
        float before = husk.m_21223_();
        float[] afterHit = new float[] {before};
        double[] fullScale = new double[1];
        double[] length = new double[1];
        Vec3[] contact = new Vec3[1];
        double[] maxTravel = new double[1];
        int[] lastAge = new int[] { -1 };
        AtomicInteger ticks = new AtomicInteger();
        AtomicInteger fadeSamples = new AtomicInteger();
        AtomicBoolean completePenetration = new AtomicBoolean();
        AtomicBoolean latePacketChecked = new AtomicBoolean();
        helper.m_177423_(() -> {
            int tick = ticks.incrementAndGet();
            if (tick == 66) {
                // Release the zero-charge cast, paying the opener qi.
                NatalSwordArtHandler.releaseDharma(player, sword.paidOpenerQi());
                fullScale[0] = NatalSwordArtRules.dharmaScale(0L, NatalSwordArtHandler.rankOf(player));
                length[0] = NatalSwordChoreography.dharmaLength(fullScale[0]);
                // Checked at release so the length bounds at 148 hold for the whole cast.
                helper.m_246336_(length[0] < 45.0,
                        "this zero-charge fixture bounds its complete post-impact ray inside its own cell");
            }
            if (husk.m_21223_() < before) {
                // afterHit still equal to before means no hit has been recorded yet. Only the
                // first drop is checked for attribution.
                if (afterHit[0] == before) {
                    DamageSource source = husk.m_21225_();
                    helper.m_246336_(source != null
                                    && source.m_276093_(SpellDamageSourceHelper.NATAL_SWORD_DAMAGE)
                                    && source.m_7640_() == sword
                                    && source.m_7639_() == player,
                            "first damage is attributed to this real sword and player");
                    afterHit[0] = husk.m_21223_();
                }
                // Continuous overlap must never hit the same living target again.
                helper.m_246336_(husk.m_21223_() == afterHit[0],
                        "continuous overlap across main/escort sweeps and the full fade must never re-hit the same living target");
            }
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD) {
                int age = sword.phaseAgeForGameTest();
                helper.m_246336_(sword.stagePoints().size() == 16
                                && sword.stagePoints().get(15).f_82479_ == 1.0,
                        "living contact starts one sixteen-point HOLD snapshot");
                if (contact[0] == null) {
                    contact[0] = dharmaSnapshot(sword).anchor();
                }
                // Age 0 may still be undamaged. From the next HOLD tick on, the first hit must
                // already have been recorded.
                helper.m_246336_(age == 0 || afterHit[0] < before,
                        "living contact must deal positive attributed damage by the next tick: age=" + age
                                + ", kind=" + sword.stagePoints().get(15).f_82479_
                                + ", anchor=" + contact[0]
                                + ", tip=" + sword.dharmaTipForGameTest()
                                + ", target=" + husk.m_20182_()
                                + ", health=" + husk.m_21223_()
                                + ", before=" + before);
                helper.m_246336_(
                        dharmaSnapshot(sword).anchor().m_82554_(contact[0]) < 1.0e-8
                                && sword.rushDirection().m_82554_(axis) < 1.0e-8,
                        "overlapping living contacts cannot restart the first contact anchor or redirect the axis: original="
                                + contact[0] + ", current=" + dharmaSnapshot(sword).anchor() + ", age=" + age);
                // lastAge starts at -1 so age 0 passes. Any repeat or drop in age means the impact
                // clock restarted.
                helper.m_246336_(age > lastAge[0],
                        "the impact clock never resets on the same overlapping target");
                lastAge[0] = age;
                helper.m_246336_(Math.abs(sword.renderScale() - fullScale[0]) < 1.0e-6,
                        "the original full blade length never shrinks during impact or fade");
                // The tip is taken as the entity position plus half the full length along the
                // axis. For example, a length of 30 puts the tip 15 blocks ahead of the position.
                Vec3 tip = sword.m_20182_().m_82549_(axis.m_82490_(length[0] * 0.5));
                Vec3 displacement = tip.m_82546_(contact[0]);
                double travelled = displacement.m_82526_(axis);
                // A near-zero cross product means the tip has moved only along the axis through
                // the first contact. The dot product at 135 must match the choreography distance
                // for this age.
                helper.m_246336_(displacement.m_82537_(axis).m_82553_() < 1.0e-5
                                && Math.abs(travelled
                                - NatalSwordChoreography.dharmaImpactDistance(age, length[0])) < 1.0e-5,
                        "real server movement follows the same reduced-speed ray throughout penetration and fade: age="
                                + age + ", tip=" + tip + ", anchor=" + contact[0]
                                + ", travelled=" + travelled
                                + ", expected=" + NatalSwordChoreography.dharmaImpactDistance(age, length[0]));
                // Both coordinates of point 14 must be negative, so completion cannot come from
                // stopping at a frontier.
                helper.m_246336_(sword.stagePoints().get(14).f_82479_ < 0.0
                                && sword.stagePoints().get(14).f_82480_ < 0.0,
                        "this complete-travel fixture must not secretly pass by hitting a world-height, cold-chunk or solid frontier");
                Vec3 local = tip.m_82546_(origin);
                double radius = NatalSwordArtRules.dharmaHitRadius(fullScale[0]);
                // The tip plus the hit radius must stay inside the 32 by 32 cell and more than 3
                // above its base. For example, a radius of 2 keeps the tip x within (2, 30).
                helper.m_246336_(local.f_82479_ - radius > 0.0
                                && local.f_82481_ - radius > 0.0
                                && local.f_82479_ + radius < 32.0
                                && local.f_82481_ + radius < 32.0
                                && local.f_82480_ - radius > 3.0,
                        "the complete moving tip capsule remains in this owned cell above its floor: " + local);
                maxTravel[0] = Math.max(maxTravel[0], travelled);
                int penetration = NatalSwordChoreography.dharmaPenetrationTicks(length[0]);
                // At the penetration tick the travel must equal a third of the length. For
                // example, a length of 30 gives exactly 10.
                if (age == penetration) {
                    // At the penetration boundary the blade has travelled exactly one third of its length.
                    helper.m_246336_(Math.abs(travelled - length[0] / 3.0) < 1.0e-5,
                            "the real blade reaches exactly one third of its full length before fading");
                    completePenetration.set(true);
                }
                if (age > penetration) {
                    fadeSamples.incrementAndGet();
                    helper.m_246336_(NatalSwordChoreography.dharmaImpactAlpha(age, length[0]) < 1.0,
                            "movement after the penetration boundary belongs to the slow fade");
                    // getAndSet ensures the late snapshot is inspected only once, on the first
                    // fade tick.
                    if (!latePacketChecked.getAndSet(true)) {
                        NatalSwordStagePacket snapshot = dharmaSnapshot(sword);
                        helper.m_246336_(snapshot.anchor().m_82554_(contact[0]) < 1.0e-8
                                        && snapshot.points().size() == 16
                                        && snapshot.points().get(15).f_82479_ == 1.0,
                                "late tracking retains the original double-precision contact and complete moving-impact metadata");
                    }
                }
                // After the hit, pin the husk to the moving tip so it keeps overlapping the blade.
                if (afterHit[0] < before) {
                    // Velocity is cleared and the husk is placed so its offset point sits on the
                    // tip. This keeps it overlapping the blade on every later tick.
                    husk.m_20256_(Vec3.f_82478_);
                    husk.m_7678_(tip.f_82479_, tip.f_82480_ - husk.m_20192_(), tip.f_82481_,
                            0.0F, 0.0F);
                }
            }
            if (sword.m_213877_()) {
                // At least 39 fade samples are required, and the travel must exceed a third of the
                // length plus 14. For example, a length of 30 needs more than 24.
                helper.m_246336_(completePenetration.get()
                                && latePacketChecked.get()
                                && fadeSamples.get() >= 39
                                && maxTravel[0] > length[0] / 3.0 + 14.0,
                        "all real penetration and forty fade ticks ran before return (samples="
                                + fadeSamples.get() + ", travel=" + maxTravel[0] + ")");
                // Exactly one hit, ended by docking, and the player is no longer away.
                helper.m_246336_(afterHit[0] < before
                                && husk.m_21223_() == afterHit[0]
                                && sword.endReason() == NatalSwordEntity.EndReason.DOCKED
                                && !NatalSwordBondService.isAway(player),
                        "the entire cast ends docked with exactly one attributed hit and no live controller");
                pass(helper, "dharmalivingcontactpenetratesandfadeswithoutrepeatingdamage");
            }
        });
    }

    @GameTest(
            m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "natal_dharma_wide_empty",
            m_177047_ = 2L,
            m_177042_ = 360
    )
    public static void dharmaBladeIncisionAndPressureWaveShareBudgetsAndRespectHardBoundaries(GameTestHelper rawHelper) {
        GameTestHelper helper = centeredDharmaFixture(rawHelper);
        ServerLevel level = helper.m_177100_();
        dharmaSkyFloor(helper);
        ServerPlayer player = player(helper, level, 45, "NatalV3CutWave");
        CultivationData data = bind(player, 8_000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        data.setSpellTerrainDestructionEnabled(true);
        // Lift the global terrain-destruction kill switch for this test.
        ModCommonConfig.overrideForGameTest(ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, false);
        dharmaCaster(helper, player);

        // Bedrock floor and walls contain the terrain work.
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
                helper.m_177245_(new BlockPos(x, 8, z), Blocks.f_50752_);
            }
        }
        for (int y = 9; y <= 68; y++) {
            for (int i = 0; i < 32; i++) {
                helper.m_177245_(new BlockPos(0, y, i), Blocks.f_50752_);
                helper.m_177245_(new BlockPos(31, y, i), Blocks.f_50752_);
                helper.m_177245_(new BlockPos(i, y, 0), Blocks.f_50752_);
                helper.m_177245_(new BlockPos(i, y, 31), Blocks.f_50752_);
            }
        }
        // A 24*24*25 destructible stone volume; the barrel inside it must survive.
        for (int x = 4; x <= 27; x++) {
            for (int z = 4; z <= 27; z++) {
                for (int y = 10; y <= 34; y++) {
                    helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50069_);
                }
            }
        }
        // The barrel sits in the top layer, where the surface cut and the pressure wave land.
        BlockPos barrel = new BlockPos(17, 34, 22);
        helper.m_177245_(barrel, Blocks.f_50618_);
        // The block entity must exist before the cast, or the survival check at 296 would prove
        // nothing.
        helper.m_246336_(level.m_7702_(helper.m_177449_(barrel)) != null,
                "the protected block-entity control is real");

        dharmaCleanupOnTerminal(helper, () -> {
            // The strike is looked up at cleanup time, since the sword local is assigned only
            // after this is registered.
            NatalSwordEntity active = NatalSwordBondService.activeStrike(player);
            if (active != null) {
                active.finish();
            }
            for (int x = 4; x <= 27; x++) {
                for (int z = 4; z <= 27; z++) {
                    for (int y = 10; y <= 34; y++) {
                        helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50016_);
                    }
                }
            }
            for (int x = 0; x < 32; x++) {
                for (int z = 0; z < 32; z++) {
                    helper.m_177245_(new BlockPos(x, 8, z), Blocks.f_50016_);
                }
            }
            for (int y = 9; y <= 68; y++) {
                for (int i = 0; i < 32; i++) {
                    helper.m_177245_(new BlockPos(0, y, i), Blocks.f_50016_);
                    helper.m_177245_(new BlockPos(31, y, i), Blocks.f_50016_);
                    helper.m_177245_(new BlockPos(i, y, 0), Blocks.f_50016_);
                    helper.m_177245_(new BlockPos(i, y, 31), Blocks.f_50016_);
                }
            }
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, null);
            cleanup(level, player);
        });

        helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data),
                "real impact cast begins above the owned solid volume");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "real terrain-work carrier exists");
        Vec3 axis = sword.chargeDirection();
        Vec3 rayOrigin = sword.cloudBaseTip(); // The ray source.
        // This is the horizontal direction perpendicular to the axis. It is used to measure the
        // sideways spread of both footprints. A vertical axis would make this cross product zero.
        Vec3 right = axis.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
        AtomicInteger ticks = new AtomicInteger();
        int[] previous = new int[] { 0 };
        Vec3[] firstSurface = new Vec3[1];
        helper.m_177423_(() -> {
            if (ticks.incrementAndGet() == 66) {
                NatalSwordArtHandler.releaseDharma(player, sword.paidOpenerQi());
            }
            int total = sword.carvedBlocksForGameTest();
            // Carving progress never goes backwards and adds at most 600 per tick. The scan and
            // ray counters stay at or under 4096 and 768 on every tick, not just on average.
            helper.m_246336_(total >= previous[0]
                            && total - previous[0] <= 600
                            && sword.carvedThisTickForGameTest() <= 600
                            && sword.terrainScansForGameTest() <= 4096
                            && sword.terrainRaysForGameTest() <= 768,
                    "leading tip, wide blade and pressure wave share one real tick's write and voxel-scan ceilings");
            previous[0] = total;
            helper.m_246336_(level.m_8055_(helper.m_177449_(barrel)).m_60713_(Blocks.f_50618_)
                            && level.m_7702_(helper.m_177449_(barrel)) != null,
                    "neither the direct incision nor delayed pressure work removes a block entity");

            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD) {
                helper.m_246336_(sword.stagePoints().size() == 16,
                        "surface work uses the complete moving-impact snapshot");
                Vec3 surface = dharmaSnapshot(sword).anchor().m_82549_(sword.stagePoints().get(12));
                if (firstSurface[0] == null) {
                    firstSurface[0] = surface;
                }
                // The stone fills relative y 10..34, so its top face sits at 35. The anchor plus
                // point 12 must stay on that face and never move while the cut deepens.
                helper.m_246336_(surface.m_82554_(firstSurface[0]) < 1.0e-8
                                && Math.abs(surface.f_82480_ - helper.m_177227_(Vec3.f_82478_).f_82480_ - 35.0) < 1.0e-5,
                        "the first stone surface stays fixed while the cut gets deeper: first="
                                + firstSurface[0] + ", current=" + surface
                                + ", anchor=" + dharmaSnapshot(sword).anchor()
                                + ", relative=" + sword.stagePoints().get(12)
                                + ", localY=" + (surface.f_82480_ - helper.m_177227_(Vec3.f_82478_).f_82480_)
                                + ", age=" + sword.phaseAgeForGameTest());
            }

            if (sword.m_213877_()) {
                // More than 600 removed blocks proves the work could not fit in one tick's write
                // cap.
                helper.m_246336_(firstSurface[0] != null
                                && total > 600
                                && sword.endReason() == NatalSwordEntity.EndReason.DOCKED,
                        "large bounded terrain work actually spans multiple ticks and completes with the cast (removed="
                                + total + ")");
                int pressureCells = 0;
                int broadBladeCells = 0;
                for (int x = 4; x <= 27; x++) {
                    for (int z = 4; z <= 27; z++) {
                        BlockPos top = new BlockPos(x, 34, z);
                        Vec3 topCenter = Vec3.m_82512_(helper.m_177449_(top));
                        // Pressure footprint: top-layer cells at least 5.5 sideways from the first
                        // surface that became air. At least 8 are required.
                        if (Math.abs(topCenter.m_82546_(firstSurface[0]).m_82526_(right)) >= 5.5
                                && helper.m_177232_(top).m_60795_()) {
                            pressureCells++;
                        }
                        for (int y = 14; y <= 28; y++) {
                            BlockPos point = new BlockPos(x, y, z);
                            Vec3 center = Vec3.m_82512_(helper.m_177449_(point));
                            // Blade footprint: deeper cells (y 14..28) more than 2.05 sideways
                            // from the ray source line that became air. At least 4 are required.
                            if (Math.abs(center.m_82546_(rayOrigin).m_82526_(right)) > 2.05
                                    && (helper.m_177232_(point).m_60795_())) {
                                broadBladeCells++;
                            }
                        }
                    }
                }
                helper.m_246336_(pressureCells >= 8 && broadBladeCells >= 4,
                        "the result contains both a wide surface pressure footprint and a deeper blade-shaped incision: pressure="
                                + pressureCells + ", blade=" + broadBladeCells);
                // The floor and walls are checked only after the sword is removed, so deferred
                // work has finished.
                for (int x = 0; x < 32; x++) {
                    for (int z = 0; z < 32; z++) {
                        helper.m_246336_(helper.m_177232_(new BlockPos(x, 8, z)).m_60713_(Blocks.f_50752_),
                                "entire containment floor survives");
                    }
                }
                for (int y = 9; y <= 68; y++) {
                    for (int i = 0; i < 32; i++) {
                        helper.m_246336_(helper.m_177232_(new BlockPos(0, y, i)).m_60713_(Blocks.f_50752_)
                                        && helper.m_177232_(new BlockPos(31, y, i)).m_60713_(Blocks.f_50752_)
                                        && helper.m_177232_(new BlockPos(i, y, 0)).m_60713_(Blocks.f_50752_)
                                        && helper.m_177232_(new BlockPos(i, y, 31)).m_60713_(Blocks.f_50752_),
                                "all owned boundary faces survive deferred work");
                    }
                }
                pass(helper, "dharmabladeincisionandpressurewavesharebudgetsandrespecthardboundaries");
            }
        });
    }

}
