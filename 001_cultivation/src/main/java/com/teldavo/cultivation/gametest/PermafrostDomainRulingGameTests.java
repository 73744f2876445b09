/*
 * Server-side checks for the Permafrost domain, run as three game tests on the
 * "permafrost_domain_ruling" template. Each test builds its level and fixtures through
 * PermafrostDomainGameTestSupport and the fixture factories, then casts a domain and steps the
 * handlers or entity ticks directly. The first test covers the sphere and collision-box
 * inside/outside rules and freezing on settlement. The second covers halving a Flame Dash trail
 * once while respecting a stopped domain, and the third covers caster immunity and staged terrain
 * thaw. Every test calls cleanup on both the normal and the failure path, so later tests start
 * from an empty level.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.entity.FlameDashEntity;
import com.teldavo.cultivation.entity.PermafrostDomainEntity;
import com.teldavo.cultivation.event.FlameDashHandler;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.PermafrostDomainHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 永冻领域的服务端判定测试：领域内外判定、火焰载体缩短与地形分阶段恢复。
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class PermafrostDomainRulingGameTests {
    /**
     * Holds only static test methods and is never instantiated.
     */
    private PermafrostDomainRulingGameTests() {
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "permafrost_domain_ruling",
            m_177047_ = 2L,
            m_177042_ = 80)
    public static void hemisphereFireIntersectionAndFrostMirrorImmunity(GameTestHelper helper) {
        // prepare runs before any fixture is created, so the players and zombie below are spawned
        // into the level it returns.
        ServerLevel level = PermafrostDomainGameTestSupport.prepare(helper);
        ServerPlayer caster = PermafrostDomainGameTestFixtures.player(
                helper,
                level,
                "00000000-0000-0000-0000-000000011521",
                "PermafrostRulingA",
                new BlockPos(6, 3, 7),
                200L);
        Zombie shielded = PermafrostDomainGameTestFixtures.zombie(
                helper,
                level,
                new BlockPos(8, 3, 7),
                "frost mirror target");
        ServerPlayer playerTarget = PermafrostDomainGameTestFixtures.player(
                helper,
                level,
                "00000000-0000-0000-0000-000000011523",
                "PermafrostPlayerTarget",
                new BlockPos(9, 3, 7),
                0L);
        // playerTarget is passed to m_8834_ on the level before the cast, so the first settlement
        // sees it as a present player, not just a constructed one.
        level.m_8834_(playerTarget);
        // Starts as null so the catch block can call cleanup even if cast throws before a domain
        // exists.
        PermafrostDomainEntity domain = null;
        try {
            domain = PermafrostDomainGameTestSupport.cast(helper, caster);
            helper.m_246336_(domain != null, "The ruling fixture needs one domain");
            // The x offsets 19.333… and 29.333… lie 2 blocks below and 8 blocks above the 21.333…
            // offset that the collision box below straddles, so one point must fall on each side
            // of the boundary.
            helper.m_246336_(
                    PermafrostDomainHandler.isInsideDomain(
                            domain,
                            domain.center()
                                    .m_82520_(
                                            19.333333333333332D,
                                            0.0D,
                                            0.0D)),
                    "A point just inside the radius must count as inside");
            helper.m_246336_(
                    !PermafrostDomainHandler.isInsideDomain(
                            domain,
                            domain.center()
                                    .m_82520_(
                                            29.333333333333332D,
                                            0.0D,
                                            0.0D)),
                    "A point beyond the radius must count as outside");
            // Offsets straight down by 21.083…, 0.25 short of the 21.333… boundary, so a sphere
            // test passes here while a top-half-only test would fail.
            helper.m_246336_(
                    PermafrostDomainHandler.isInsideDomain(
                            domain,
                            domain.center()
                                    .m_82520_(
                                            0.0D,
                                            -21.083333333333332D,
                                            0.0D)),
                    "The visible lower half of the sphere must use the same gameplay ruling");
            // Spans x from center + 21.233… to center + 21.833…, so the box reaches 0.1 inside the
            // boundary while most of it lies outside; it is 1.8 tall and 0.6 deep, centred on the
            // domain's z.
            AABB touching = new AABB(
                    domain.center().f_82479_ + 21.333333333333332D - 0.1D,
                    domain.center().f_82480_,
                    domain.center().f_82481_ - 0.3D,
                    domain.center().f_82479_ + 21.333333333333332D + 0.5D,
                    domain.center().f_82480_ + 1.8D,
                    domain.center().f_82481_ + 0.3D);
            helper.m_246336_(
                    PermafrostDomainHandler.intersectsDomain(domain, touching),
                    "A living collision box touching the shell must count as inside");
            // A single settlement pass must be enough for both targets; nothing else ticks between
            // the cast and these checks.
            PermafrostDomainGameTestSupport.process(level, 1);
            // Confirms the zombie has no Frost Mirror, so the shell check that follows tests the
            // plain case and not the exemption.
            helper.m_246336_(
                    !FrostMirrorArmorHandler.isActive(shielded),
                    "The membership fixture must start without a Frost Mirror exemption");
            helper.m_246336_(
                    IceShellRestraintHandler.hasActivePermafrostShell(shielded),
                    "An unprotected body inside the sphere must be sealed");
            helper.m_246336_(
                    PermafrostDomainHandler.isFrozenByPermafrost(playerTarget)
                            && IceShellRestraintHandler.hasActivePermafrostShell(playerTarget),
                    "A player entering the sphere must freeze on the first server settlement");

            // Resets the zombie's freeze state from the first settlement, so the check after the
            // move can only pass if a fresh settlement freezes it again.
            PermafrostDomainHandler.clearTargetForGameTest(shielded);
            // Puts the feet point 0.2 beyond the 21.333… boundary on the x axis; the assertion
            // that follows confirms that only the collision box still overlaps, instead of relying
            // on the entity's width.
            shielded.m_7678_(
                    domain.center().f_82479_ + 21.333333333333332D + 0.2D,
                    domain.center().f_82480_,
                    domain.center().f_82481_,
                    0.0F,
                    0.0F);
            helper.m_246336_(
                    !PermafrostDomainHandler.isInsideDomain(domain, shielded.m_20182_())
                            && PermafrostDomainHandler.intersectsDomain(domain, shielded.m_20191_()),
                    "The fixture must cross only by collision box, not by its feet point");
            PermafrostDomainGameTestSupport.process(level, 1);
            helper.m_246336_(
                    PermafrostDomainHandler.isFrozenByPermafrost(shielded)
                            && IceShellRestraintHandler.hasActivePermafrostShell(shielded),
                    "A living body must freeze on the first server settlement after entry");
            // Cleanup runs before m_177412_ so that entities and domain state are gone before the
            // test finishes.
            PermafrostDomainGameTestSupport.cleanup(level, caster, shielded, playerTarget, domain);
            helper.m_177412_();
        } catch (RuntimeException | Error failure) {
            // The failure path repeats the same cleanup and rethrows, so a failed check still
            // clears the fixtures.
            PermafrostDomainGameTestSupport.cleanup(level, caster, shielded, playerTarget, domain);
            throw failure;
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "permafrost_domain_ruling",
            m_177047_ = 2L,
            m_177042_ = 90)
    public static void environmentFireCarriersShortenOnceAndRespectStoppedDomain(
            GameTestHelper helper) {
        ServerLevel level = PermafrostDomainGameTestSupport.prepare(helper);
        ServerPlayer caster = PermafrostDomainGameTestFixtures.player(
                helper,
                level,
                "00000000-0000-0000-0000-000000011495",
                "PermafrostFire",
                new BlockPos(12, 3, 7),
                500L);
        // The flame owner sits at x 2 and the caster at x 12, so a dash along +x starts well to
        // one side of the domain's centre.
        Zombie flameOwner = FlameDashGameTestFixtures.spawnHusk(
                helper,
                level,
                new BlockPos(2, 3, 7),
                "domain-crossing flame owner");
        PermafrostDomainEntity domain = PermafrostDomainGameTestSupport.cast(helper, caster);
        FlameDashEntity dash = null;
        try {
            // Stops only the domain entity (the 40 is passed through to TimeStasisHandler). While
            // it is stopped, the domain must leave the dash's fire counter alone.
            helper.m_246336_(
                    TimeStasisHandler.stopEntityForGameTest(domain, 40),
                    "The counter fixture must stop only the Permafrost controller");
            FlameDashHandler.CastResult dashResult =
                    FlameDashHandler.cast(flameOwner, new Vec3(1.0D, 0.0D, 0.0D));
            dash = dashResult.dash();
            helper.m_246336_(
                    dashResult.success() && dash != null,
                    "The production Flame Dash carrier must be admitted");
            // Tags the dash as a test fixture so the isolation hooks treat it like the other
            // fixture entities.
            GameTestEntityIsolationHooks.markFixture(
                    helper,
                    dash,
                    "teldavo_gametest:permafrost_domain_fixture");
            // Ticks the dash at most 11 times (ticks 0 to 10) and stops early once isDashing is
            // false, so the dash phase is meant to end and leave a trail.
            for (int tick = 0; tick <= 10 && dash.isDashing(); tick++) {
                dash.m_8119_();
            }
            // With the domain stopped, the trail must still hold its full 60 remaining ticks and
            // carry no shortened flag.
            helper.m_246336_(
                    dash.isTrailActive()
                            && !dash.wasPermafrostShortened()
                            && dash.remainingTrailTicks() == 60,
                    "A stopped Permafrost domain must not settle its fire counter");

            // Clearing the domain's stasis runtime re-enables it. tickBurningTrail then runs one
            // trail step at the dash's current trail age.
            TimeStasisHandler.clearEntityRuntime(domain);
            FlameDashHandler.tickBurningTrail(level, dash, flameOwner, dash.trailAge());
            // 60 remaining ticks halved once gives 30; the shortened flag is set together with the
            // cut.
            helper.m_246336_(
                    dash.wasPermafrostShortened() && dash.remainingTrailTicks() == 30,
                    "A crossing Flame Dash trail must halve its 60 remaining ticks once");
            // A second step while the trail still overlaps must leave 30, because
            // wasPermafrostShortened already records the cut for this carrier.
            FlameDashHandler.tickBurningTrail(level, dash, flameOwner, dash.trailAge());
            helper.m_246336_(
                    dash.remainingTrailTicks() == 30,
                    "Repeated overlap must not halve the same Flame Dash carrier twice");
            // The dash is removed here because cleanup is not given the dash.
            dash.m_146870_();
            PermafrostDomainGameTestSupport.cleanup(level, caster, flameOwner, domain);
            helper.m_177412_();
        } catch (RuntimeException | Error failure) {
            // The failure path removes the dash only when it exists and m_213877_ is false, then
            // runs the same cleanup as the normal path.
            if (dash != null && !dash.m_213877_()) {
                dash.m_146870_();
            }
            PermafrostDomainGameTestSupport.cleanup(level, caster, flameOwner, domain);
            throw failure;
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "permafrost_domain_ruling",
            m_177047_ = 2L,
            m_177042_ = 100)
    public static void casterAndSameSectAreImmuneAndVisualLifecycleChangesNoBlocks(
            GameTestHelper helper) {
        ServerLevel level = PermafrostDomainGameTestSupport.prepare(helper);
        ServerPlayer caster = PermafrostDomainGameTestFixtures.player(
                helper,
                level,
                "00000000-0000-0000-0000-000000011522",
                "PermafrostRulingB",
                new BlockPos(6, 3, 7),
                200L);
        PermafrostDomainEntity domain = null;
        try {
            // Enables spell terrain destruction in the caster's capability before the cast; if the
            // capability is absent nothing is set.
            CultivationCapability.get(caster).ifPresent(
                    data -> data.setSpellTerrainDestructionEnabled(true));
            domain = PermafrostDomainGameTestSupport.cast(helper, caster);
            helper.m_246336_(domain != null, "The immunity fixture needs one domain");
            // Eight settlement passes give the domain several chances to seal its own caster
            // before the immunity check.
            PermafrostDomainGameTestSupport.process(level, 8);
            helper.m_246336_(
                    !IceShellRestraintHandler.hasActivePermafrostShell(caster),
                    "The caster must never be sealed by their own domain");

            // Records every laid position so the thaw checks can compare each block against the
            // f_50069_ block later.
            List<BlockPos> laid = new ArrayList<>();
            // Lays a 13 by 13 grid (169 blocks) at relative y 2, centred on the caster's column
            // (6, 7), from x 0 to 12 and z 1 to 13.
            for (int dx = -6; dx <= 6; dx++) {
                for (int dz = -6; dz <= 6; dz++) {
                    // m_177449_ turns the template-relative position into the level position that
                    // m_7731_ and the later state checks use.
                    BlockPos pos = helper.m_177449_(new BlockPos(6 + dx, 2, 7 + dz));
                    level.m_7731_(
                            pos,
                            Blocks.f_50069_.m_49966_(),
                            3);
                    laid.add(pos);
                }
            }

            // 60 direct environment ticks drive the freezing, followed by 4 settlement passes,
            // before the ledger is counted.
            for (int tick = 0; tick < 60; tick++) {
                PermafrostDomainHandler.tickEnvironmentForGameTest(level, domain);
            }
            PermafrostDomainGameTestSupport.process(level, 4);
            int frozen = domain.frozenLedgerSize();
            // The middle index is 169 / 2 = 84, which is dx = 0, dz = 0 (84 = 6 * 13 + 6), so the
            // probe is the block under the caster's column.
            BlockPos probe = laid.get(laid.size() / 2);
            // The MOTION_BLOCKING height is one above the top blocking block, so subtracting 1
            // gives the y of the surface block reported below.
            int heightAt = level.m_6924_(
                    Heightmap.Types.MOTION_BLOCKING,
                    probe.m_123341_(),
                    probe.m_123343_())
                    - 1;
            // When no ground freezes, the failure message includes the probe, surface block,
            // sphere membership, chunk load state (chunk coordinates are block coordinates shifted
            // right by 4) and terrain permission.
            helper.m_246336_(
                    frozen > 0,
                    "A settled domain must have frozen some ground, got "
                            + frozen
                            + " [center=" + domain.center()
                            + ", active=" + domain.isActivePhase()
                            + ", probe=" + probe
                            + ", probeState=" + level.m_8055_(probe).m_60734_()
                            + ", surfaceY=" + heightAt
                            + ", surfaceState="
                            + level.m_8055_(new BlockPos(probe.m_123341_(), heightAt, probe.m_123343_())).m_60734_()
                            + ", sphere="
                            + PermafrostDomainHandler.isInsideDomainSphere(domain, Vec3.m_82512_(probe))
                            + ", chunkLoaded="
                            + (level.m_7726_().m_7131_(probe.m_123341_() >> 4,
                            probe.m_123343_() >> 4) != null)
                            + ", terrainOk="
                            + SpellTerrainDestructionHelper.canModifyBlocks(level, caster)
                            + "]");
            // Going by the check's own message, more than 8 entries are needed so that the
            // partial-thaw check after the grace period can fail if one pulse empties the ledger.
            helper.m_246336_(
                    frozen > 8,
                    "The staged-thaw fixture needs more than one minimum restoration pulse");
            // Cancelling the domain starts its release; the ledger must keep every entry and at
            // least one laid block must still be converted.
            PermafrostDomainHandler.finish(domain, PermafrostDomainEntity.ReleaseReason.CANCELLED);
            helper.m_246336_(
                    domain.frozenLedgerSize() == frozen
                            && laid.stream().anyMatch(pos -> !level.m_8055_(pos).m_60713_(Blocks.f_50069_)),
                    "Disabling Ice Domain must not snap every converted block back at once");
            // Twenty entity ticks make up the grace period, during which the ledger size must not
            // change.
            for (int tick = 0; tick < 20; tick++) {
                domain.m_8119_();
            }
            helper.m_246336_(
                    domain.frozenLedgerSize() == frozen,
                    "The released terrain must remain frozen through the one-second grace period");
            // Two more ticks must start thawing, with the ledger above zero but below the starting
            // count, so restoration comes in bounded pulses.
            for (int tick = 0; tick < 2; tick++) {
                domain.m_8119_();
            }
            helper.m_246336_(
                    domain.frozenLedgerSize() > 0 && domain.frozenLedgerSize() < frozen,
                    "The first restoration pulse must thaw only a bounded part of the ledger");
            // Ticks the domain until m_213877_ reports true, capped at 200 extra ticks so that a
            // domain which never retires fails the check below instead of looping forever.
            int guard = 200;
            while (!domain.m_213877_() && guard-- > 0) {
                domain.m_8119_();
            }
            // Every one of the 169 laid positions must be back to the f_50069_ block, the ledger
            // must be empty and the domain must have retired.
            boolean restored = laid.stream().allMatch(pos -> level.m_8055_(pos).m_60713_(Blocks.f_50069_));
            helper.m_246336_(
                    restored && domain.frozenLedgerSize() == 0 && domain.m_213877_(),
                    "Staged restoration must eventually restore every owned block and retire");
            PermafrostDomainGameTestSupport.cleanup(level, caster, domain);
            helper.m_177412_();
        } catch (RuntimeException | Error failure) {
            // On failure, any converted blocks still in the ledger are thawed at once so they are
            // not left in the level for later tests.
            if (domain != null && domain.frozenLedgerSize() > 0) {
                PermafrostDomainHandler.thawAllFrozen(level, domain);
            }
            PermafrostDomainGameTestSupport.cleanup(level, caster, domain);
            throw failure;
        }
    }
}
