/*
 * Game tests for a personal Dharma shell that a FakePlayer shield owner activates and that a
 * hostile Zombie caster attacks with queries and area spells. Each test snapshots the owner's
 * cultivation data as NBT and places both entities relative to the test structure. It then clears
 * the handler state, sets realm, spells and Qi, activates the manifestation and refreshes the
 * barrier lease, in that order. Only after that does it record shield value, Qi, health and
 * effects around one spell or query. The finally blocks clear handler state again and restore the
 * snapshot, so a later run with the same profile starts from the saved data.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.DharmaBodyProtectionGeometry;
import com.teldavo.cultivation.event.PalmThunderHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.network.CastSpellPacket;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * In-world fixtures for personal Dharma shell area and annulus queries and
 * for area spells that settle against a FakePlayer-owned physical shell.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class PersonalSpiritShieldAreaGameTests {

    /**
     * Shared batch name that all three tests pass in their annotations, so they run as one batch.
     */
    private static final String BATCH = "personalSpiritShieldAreaBatch";
    /**
     * Tolerance for comparing doubles and floats (shield values, distances, health, velocity), so
     * exact values compare equal despite rounding.
     */
    private static final double EPSILON = 1.0E-5;

    /**
     * Only the static test methods are used, so the class is never instantiated.
     */
    private PersonalSpiritShieldAreaGameTests() {
    }

    /**
     * Builds a large shell and derives an annulus from measured cell distances. It then checks
     * that the annulus finds a far cell while skipping nearer ones, and that the query leaves out
     * the querying owner's own shell. Both queries must have no side effects. Last come two
     * settlements over the whole shell: one whose predicate rejects every owner and must charge
     * nothing, and one default settlement that must debit the shield once by 5.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 300)
    public static void annulusAndAreaSettlementUseThePhysicalDharmaShell(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The protected player is a FakePlayer, so it never enters PlayerList.
        ServerPlayer shieldOwner = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-0000000d1470"),
                        "AreaShieldOwner"));
        // orElseThrow stops the test at once if the FakePlayer carries no cultivation capability,
        // since every later step reads or writes this data.
        CultivationData data = CultivationCapability.get(shieldOwner).orElseThrow();
        // Snapshot taken before any mutation, so the finally block can put realm, spells and Qi
        // back exactly.
        CompoundTag original = data.serializeNBT();
        // Created before the try so the finally block can reach the attacker even if placement or
        // spawning fails.
        Zombie attacker = new Zombie(level);
        try {
            // Positions are relative to the test structure: the owner at (24,40,24) and the
            // attacker at (4,40,4), 20 blocks apart on both horizontal axes. The 0.5 offsets put
            // each entity on its block's center.
            BlockPos ownerBase = helper.m_177449_(new BlockPos(24, 40, 24));
            shieldOwner.m_7678_(ownerBase.m_123341_() + 0.5D, ownerBase.m_123342_(),
                    ownerBase.m_123343_() + 0.5D, 0.0F, 0.0F);
            // The attacker is a separate entity so the shell-exclusion query can
            // be run both against it and against the shield owner itself.
            attacker.m_21557_(true);
            BlockPos attackerBase = helper.m_177449_(new BlockPos(4, 40, 4));
            attacker.m_7678_(attackerBase.m_123341_() + 0.5D, attackerBase.m_123342_(),
                    attackerBase.m_123343_() + 0.5D, 0.0F, 0.0F);
            // The attacker has to be in the level before the queries and settlements below use it
            // as the source entity.
            helper.m_246336_(level.m_7967_(attacker),
                    "The area-settlement attacker must enter the level");

            // Both handlers are cleared first so leftovers from an earlier run cannot count as
            // this run's shell. Realm, spells and full Qi are then set before activate, the only
            // call here that builds the shell.
            DharmaBodyManifestationHandler.clearForGameTest(shieldOwner);
            PersonalSpiritShieldHandler.clearShieldForTest(shieldOwner);
            data.setRealm(Realm.BODY_INTEGRATION);
            data.ensureSpellsForRealm();
            data.setCurrentQi(data.getMaxQi());
            helper.m_246336_(DharmaBodyManifestationHandler.activate(shieldOwner),
                    "The area-settlement fixture must activate a real physical Dharma shell");
            // The returned lease must be non-null; the block set and all queries below read the
            // barrier that this refresh produces.
            helper.m_246336_(PersonalSpiritShieldHandler.refreshBarrierForGameTest(shieldOwner) != null,
                    "The never-indexed FakePlayer must lease its activated shell to physical queries");

            // More than 100 cells gives enough spread in distances to place a band beyond the
            // nearest cell.
            Set<BlockPos> shellBlocks = PersonalSpiritShieldHandler.activeBarrierBlocksForTest(shieldOwner);
            helper.m_246336_(shellBlocks.size() > 100,
                    "The focused fixture must expose a large multi-cell Dharma ellipsoid");
            // Put the two boundaries on observed cells of the same real
            // surface instead of relying on an arbitrary ray.
            Vec3 waveCenter = shieldOwner.m_20191_().m_82399_().m_82520_(-40.0D, 0.0D, 0.0D);
            // Distances are measured from the wave center, 40 blocks in -X from the owner's box
            // center, to each cell's cube, then sorted ascending. Index 0 is the nearest cell and
            // the last index is the farthest.
            List<Double> cellDistances = shellBlocks.stream()
                    .map(pos -> distanceToUnitBlock(waveCenter, pos))
                    .sorted(Comparator.naturalOrder())
                    .toList();
            double nearestDistance = cellDistances.get(0);
            // The inner radius is the first cell at least two blocks beyond the
            // nearest cell, so the shell already has cells inside the annulus.
            double bandInner = cellDistances.stream()
                    .filter(distance -> distance >= nearestDistance + 2.0D)
                    .findFirst().orElseThrow();
            // Band width is 0.20. For example, with a nearest cell at 30.00 and sorted distances
            // 31.50, 32.30, 32.40, bandInner is 32.30 and bandOuter is 32.50. The cells at 32.30
            // and 32.40 fall in the band, while the ones at 30.00 and 31.50 lie inside it.
            double bandOuter = bandInner + 0.20D;
            // Baselines are taken before either query, so the check below proves that querying
            // alone changed nothing.
            long qiBeforeQuery = data.getCurrentQi();
            double shieldBeforeQuery = PersonalSpiritShieldHandler.shieldValueForTest(shieldOwner);
            Vec3 contactBeforeQuery = PersonalSpiritShieldHandler.lastBarrierContactForTest(shieldOwner);

            // The query is run with the attacker as source and filtered down to this owner's hit;
            // null means the annulus missed the shell.
            PersonalSpiritShieldHandler.PersonalBarrierHit shellHit = PersonalSpiritShieldHandler.findPersonalBarriersTouchedByShell(
                            level, waveCenter, bandInner, bandOuter, attacker).stream()
                    .filter(hit -> hit.shieldOwnerId().equals(shieldOwner.m_20148_()))
                    .findFirst()
                    .orElse(null);
            // The same annulus is run with the owner as source; the expected result contains no
            // hit for the owner's own UUID.
            boolean ownShieldExcluded = PersonalSpiritShieldHandler
                    .findPersonalBarriersTouchedByShell(level, waveCenter, bandInner, bandOuter, shieldOwner)
                    .stream()
                    .noneMatch(hit -> hit.shieldOwnerId().equals(shieldOwner.m_20148_()));
            // Read after both queries, for comparison with the contact recorded before them.
            Vec3 contactAfterQuery = PersonalSpiritShieldHandler.lastBarrierContactForTest(shieldOwner);
            // The hit point's distance to the wave center must lie in [bandInner, bandOuter] with
            // EPSILON slack on both sides. The nearest cell must lie strictly inside bandInner,
            // proving that closer cells were skipped rather than merely absent.
            helper.m_246336_(shellHit != null
                            && shellHit.hitPos().m_82554_(waveCenter) + EPSILON >= bandInner
                            && shellHit.hitPos().m_82554_(waveCenter) <= bandOuter + EPSILON
                            && nearestDistance + EPSILON < bandInner,
                    "An annulus must find the farther wave-front cell even while "
                            + "the same giant ellipsoid already has cells behind its inner radius");
            helper.m_246336_(ownShieldExcluded,
                    "An attacker's own physical Dharma shell must be excluded from an annulus query");
            // Qi must match exactly, shield within EPSILON, and the last contact must be
            // unchanged, including both being null.
            helper.m_246336_(data.getCurrentQi() == qiBeforeQuery
                            && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(shieldOwner)
                            - shieldBeforeQuery) < EPSILON
                            && sameNullablePoint(contactBeforeQuery, contactAfterQuery),
                    "Pure area and annulus queries must not spend Qi, debit shield, or create an impact contact");

            // A radius one block beyond the farthest cell covers every shell cell.
            double encompassingRadius = cellDistances.get(cellDistances.size() - 1) + 1.0D;
            // The predicate returns false for every owner, so the expected result is an empty set
            // with Qi and shield unchanged, even though the radius covers every cell.
            Set<UUID> ineligibleOwners = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(
                    level, waveCenter, encompassingRadius, attacker, 5.0F,
                    ignored -> false);
            helper.m_246336_(ineligibleOwners.isEmpty()
                            && data.getCurrentQi() == qiBeforeQuery
                            && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(shieldOwner)
                            - shieldBeforeQuery) < EPSILON,
                    "An ineligible friendly/protected owner must not pay Qi or shield for an intersecting area");

            // The overload without a predicate must return exactly this owner's UUID. The shield
            // must drop by exactly the 5.0 damage argument once, not once per covered cell, and Qi
            // must stay unchanged.
            Set<UUID> blockedOwners = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(
                    level, waveCenter, encompassingRadius, attacker, 5.0F);
            helper.m_246336_(blockedOwners.equals(Set.of(shieldOwner.m_20148_()))
                            && data.getCurrentQi() == qiBeforeQuery
                            && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(shieldOwner)
                            - (shieldBeforeQuery - 5.0D)) < EPSILON,
                    "One area settlement must debit the prepaid Dharma pool exactly once "
                            + "without a per-contact Qi purchase");
            helper.m_177412_();
        } finally {
            // Cleanup runs whether the checks pass or throw, restoring the NBT snapshot last after
            // both handlers are cleared.
            attacker.m_146870_();
            DharmaBodyManifestationHandler.clearForGameTest(shieldOwner);
            PersonalSpiritShieldHandler.clearShieldForTest(shieldOwner);
            data.deserializeNBT(original);
        }
    }

    /**
     * An explosion from Palm Thunder, centered on the owner inside the activated shell, must be
     * stopped whole by the shell. Health must stay unchanged, no stun runtime may be recorded and
     * the checked effect must be absent. The shield must drop by exactly 20 and Qi must stay
     * unchanged.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 300)
    public static void palmThunderAreaStopsTheWholePayloadAtTheDharmaShell(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer shieldOwner = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-0000000d1471"),
                        "PalmShieldOwner"));
        CultivationData data = CultivationCapability.get(shieldOwner).orElseThrow();
        CompoundTag original = data.serializeNBT();
        Zombie attacker = new Zombie(level);
        try {
            BlockPos ownerBase = helper.m_177449_(new BlockPos(24, 40, 24));
            shieldOwner.m_7678_(ownerBase.m_123341_() + 0.5D, ownerBase.m_123342_(),
                    ownerBase.m_123343_() + 0.5D, 0.0F, 0.0F);
            // The attacker stands at relative (6,40,6), 18 blocks from the owner on each
            // horizontal axis.
            BlockPos attackerBase = helper.m_177449_(new BlockPos(6, 40, 6));
            attacker.m_21557_(true);
            attacker.m_7678_(attackerBase.m_123341_() + 0.5D, attackerBase.m_123342_(),
                    attackerBase.m_123343_() + 0.5D, 0.0F, 0.0F);
            helper.m_246336_(level.m_7967_(attacker),
                    "Palm Thunder's hostile caster must enter the level");

            DharmaBodyManifestationHandler.clearForGameTest(shieldOwner);
            PersonalSpiritShieldHandler.clearShieldForTest(shieldOwner);
            // Stun runtime is cleared here and again in finally, so the stun check after the
            // explosion reflects only this explosion.
            PalmThunderHandler.clearStunRuntime(shieldOwner);
            data.setRealm(Realm.BODY_INTEGRATION);
            data.ensureSpellsForRealm();
            data.setCurrentQi(data.getMaxQi());
            helper.m_246336_(DharmaBodyManifestationHandler.activate(shieldOwner),
                    "Palm Thunder fixture must activate a real filled Dharma shield");
            helper.m_246336_(PersonalSpiritShieldHandler.refreshBarrierForGameTest(shieldOwner) != null,
                    "The never-indexed Palm Thunder fixture must lease its physical shell");

            // Baselines for health, Qi and shield are taken after activation, so activation costs
            // are not counted against the explosion.
            float healthBefore = shieldOwner.m_21223_();
            long qiBefore = data.getCurrentQi();
            double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shieldOwner);
            Vec3 center = shieldOwner.m_20191_().m_82399_();
            // The attacker is passed in two argument positions. The first float, 20.0, equals the
            // shield debit the check below expects.
            PalmThunderHandler.explode(level, attacker, attacker, center, 20.0F, 64.0F);
            // Health must match within EPSILON, no stun runtime may exist for the owner, and the
            // owner must not have the MobEffects field checked here.
            helper.m_246336_(Math.abs(shieldOwner.m_21223_() - healthBefore) < EPSILON
                            && !PalmThunderHandler.hasStunRuntimeForGameTest(shieldOwner)
                            && !shieldOwner.m_21023_(MobEffects.f_19597_),
                    "A paid outer-shell contact must block Palm Thunder damage, stun runtime, DoT and movement control as one payload");
            // A single debit of 20 is expected even though the area touches many cells, with Qi
            // exactly unchanged.
            helper.m_246336_(data.getCurrentQi() == qiBefore
                            && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(shieldOwner)
                            - (shieldBefore - 20.0D)) < EPSILON,
                    "Palm Thunder's multi-cell area must settle exactly one prepaid Dharma shield hit without debiting Qi");
            helper.m_177412_();
        } finally {
            PalmThunderHandler.clearStunRuntime(shieldOwner);
            attacker.m_146870_();
            DharmaBodyManifestationHandler.clearForGameTest(shieldOwner);
            PersonalSpiritShieldHandler.clearShieldForTest(shieldOwner);
            data.deserializeNBT(original);
        }
    }

    /**
     * Wind Blade and Poison Mist, resolved directly against a hostile caster
     * placed outside a materialized shell cell, must each debit the prepaid
     * shell once and let no damage, knockback or poison reach the owner.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 300)
    public static void windBladeAndPoisonMistStopAllBodyPayloadAtPhysicalShell(GameTestHelper helper) {
        // Leftover fixture entities are purged before new ones are marked, so earlier runs cannot
        // interfere with the wind and poison contacts.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer shieldOwner = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-0000000d1492"),
                        "VolumeStatusShieldOwner"));
        CultivationData data = CultivationCapability.get(shieldOwner).orElseThrow();
        CompoundTag original = data.serializeNBT();
        Zombie attacker = new Zombie(level);
        try {
            // Owner and caster float in open air well above the surrounding surface.
            int ownerY = fixtureDharmaAirY(helper, level);
            // The owner column is relative (16,_,16) and the attacker column is (4,_,4); the
            // attacker is moved again once a shell cell is chosen.
            BlockPos ownerColumn = helper.m_177449_(new BlockPos(16, 0, 16));
            BlockPos ownerBase = new BlockPos(ownerColumn.m_123341_(), ownerY, ownerColumn.m_123343_());
            level.m_46745_(ownerBase);
            shieldOwner.m_7678_(ownerBase.m_123341_() + 0.5D, ownerBase.m_123342_(),
                    ownerBase.m_123343_() + 0.5D, 0.0F, 0.0F);
            BlockPos attackerColumn = helper.m_177449_(new BlockPos(4, 0, 4));
            BlockPos attackerBase = new BlockPos(attackerColumn.m_123341_(), ownerY, attackerColumn.m_123343_());
            level.m_46745_(attackerBase);
            attacker.m_21557_(true);
            attacker.m_7678_(attackerBase.m_123341_() + 0.5D, attackerBase.m_123342_(),
                    attackerBase.m_123343_() + 0.5D, 0.0F, 0.0F);
            // Mark both endpoints as fixture entities before the attacker is added.
            GameTestEntityIsolationHooks.markFixture(helper, shieldOwner,
                    "teldavo_gametest:wind_poison_shell_owner");
            GameTestEntityIsolationHooks.markFixture(helper, attacker,
                    "teldavo_gametest:wind_poison_shell_attacker");
            helper.m_246336_(level.m_7967_(attacker),
                    "Wind/poison hostile caster must enter the level");

            DharmaBodyManifestationHandler.clearForGameTest(shieldOwner);
            PersonalSpiritShieldHandler.clearShieldForTest(shieldOwner);
            data.setRealm(Realm.BODY_INTEGRATION);
            data.ensureSpellsForRealm();
            data.setCurrentQi(data.getMaxQi());

            // The geometry is built from the scale and yaw the manifestation handler reports, with
            // the true flag, so its shell blocks match the cells activation will use.
            DharmaBodyProtectionGeometry introGeometry = DharmaBodyProtectionGeometry.of(
                    shieldOwner,
                    DharmaBodyManifestationHandler.presentationScale(shieldOwner),
                    DharmaBodyManifestationHandler.manifestationYaw(shieldOwner),
                    true);
            // Load and prepare the cells the shell will occupy before activation.
            Set<BlockPos> desiredShell = introGeometry.shellBlocks(shieldOwner);
            desiredShell.forEach(level::m_46745_);
            // The preparation counts are used only in the failure message when no materialized
            // cell is found.
            PhysicalCellPreparation preparation = prepareFixturePhysicalCells(level, desiredShell);

            helper.m_246336_(DharmaBodyManifestationHandler.activate(shieldOwner),
                    "Wind/poison fixture must activate a physical Dharma shell");
            helper.m_246336_(PersonalSpiritShieldHandler.refreshBarrierForGameTest(shieldOwner) != null,
                    "The never-indexed wind/poison fixture must lease its physical shell");
            Set<BlockPos> shellBlocks = PersonalSpiritShieldHandler.activeBarrierBlocksForTest(shieldOwner);

            // Pick the materialized shell cell near the owner's center height
            // that lies farthest out horizontally.
            Vec3 ownerCenter = shieldOwner.m_20191_().m_82399_();
            // Cells are kept only if they pass the m_46749_ check, hold a physical barrier state
            // and lie within 1.5 blocks vertically of the owner's center. Among those, the cell
            // with the largest squared horizontal distance wins; none surviving gives null.
            BlockPos outerCell = shellBlocks.stream()
                    .filter(level::m_46749_)
                    .filter(pos -> PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(level.m_8055_(pos)))
                    .filter(pos -> Math.abs(Vec3.m_82512_(pos).f_82480_ - ownerCenter.f_82480_) <= 1.5D)
                    .max(Comparator.comparingDouble(pos -> horizontalDistanceSqr(
                            Vec3.m_82512_(pos), ownerCenter)))
                    .orElse(null);
            helper.m_246336_(outerCell != null,
                    "Wind/poison fixture must select one materialized shell cell; desired="
                            + desiredShell.size() + ", active=" + shellBlocks.size()
                            + ", preparation=" + preparation + ", owner=" + ownerBase);
            // The explicit throw makes sure outerCell is non-null for the vector math below,
            // whatever the preceding check does.
            if (outerCell == null) {
                throw new IllegalStateException("Missing physical shell cell");
            }
            // Horizontal direction from the owner's center out through the selected cell.
            Vec3 outerCenter = Vec3.m_82512_(outerCell);
            // Y is zeroed before normalizing, so the direction is horizontal. A cell straight
            // above or below the owner's center gives zero length, which the next check rejects.
            Vec3 outward = new Vec3(outerCenter.f_82479_ - ownerCenter.f_82479_, 0.0D,
                    outerCenter.f_82481_ - ownerCenter.f_82481_).m_82541_();
            helper.m_246336_(outward.m_82556_() > EPSILON,
                    "The selected physical shell cell must have a horizontal outward normal");
            // Place the caster 2.5 blocks outside the selected cell, looking at the owner.
            Vec3 requestedCasterCenter = outerCenter.m_82549_(outward.m_82490_(2.5D));
            // Half the attacker's height is subtracted because the position sets the feet, which
            // puts the box center at the requested point.
            attacker.m_7678_(requestedCasterCenter.f_82479_,
                    requestedCasterCenter.f_82480_ - attacker.m_20206_() * 0.5D,
                    requestedCasterCenter.f_82481_, 0.0F, 0.0F);
            // The center is read back from the bounding box, so later distances use where the
            // attacker actually stands.
            Vec3 casterCenter = attacker.m_20191_().m_82399_();
            Vec3 look = ownerCenter.m_82546_(casterCenter).m_82541_();
            // Side-effect-free radius-4 query, used as a reference for the Poison Mist volume.
            PersonalSpiritShieldHandler.PersonalBarrierHit poisonRadiusOracle =
                    PersonalSpiritShieldHandler.findPersonalBarriersTouchedByArea(
                            level, casterCenter, 4.0D, attacker).stream()
                            .filter(hit -> hit.shieldOwnerId().equals(shieldOwner.m_20148_()))
                            .findFirst().orElse(null);
            // The hit must name a shell cell that is in the active set, holds a physical barrier
            // and lies within 4 blocks (with a small slack) of the caster. The owner's center must
            // be more than 5 blocks away, so neither spell volume reaches the body directly.
            helper.m_246336_(poisonRadiusOracle != null
                            && poisonRadiusOracle.shellBlockPos() != null
                            && shellBlocks.contains(poisonRadiusOracle.shellBlockPos())
                            && PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(
                            level.m_8055_(poisonRadiusOracle.shellBlockPos()))
                            && distanceToUnitBlock(casterCenter,
                            poisonRadiusOracle.shellBlockPos()) <= 4.00001D
                            && ownerCenter.m_82554_(casterCenter) > 5.0D,
                    "The four-block poison volume must touch this fixture's real outer "
                            + "shell while the protected body remains beyond both spell volumes; "
                            + "active=" + shellBlocks.size()
                            + ", ownerDistance=" + ownerCenter.m_82554_(casterCenter)
                            + ", selected=" + outerCell + ", oracle="
                            + (poisonRadiusOracle == null
                            ? "null" : poisonRadiusOracle.shellBlockPos()));

            float healthBefore = shieldOwner.m_21223_();
            // With no Qi left, any block must come from the prepaid shield pool.
            data.setCurrentQi(0L);
            // Always 0 here by construction; the final check requires it to stay 0.
            long qiBeforeWind = data.getCurrentQi();
            double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shieldOwner);
            // Side-effect-free check that the five-block Wind volume reaches a real shell cell.
            PersonalSpiritShieldHandler.PersonalBarrierHit windRadiusOracle =
                    PersonalSpiritShieldHandler.findPersonalBarriersTouchedByArea(
                            level, casterCenter, 5.0D, attacker).stream()
                            .filter(hit -> hit.shieldOwnerId().equals(shieldOwner.m_20148_()))
                            .findFirst().orElse(null);
            helper.m_246336_(windRadiusOracle != null
                            && windRadiusOracle.shellBlockPos() != null
                            && PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(
                            level.m_8055_(windRadiusOracle.shellBlockPos())),
                    "Wind Blade must begin on one real hidden shell cell; contact="
                            + (windRadiusOracle == null
                            ? "null" : windRadiusOracle.shellBlockPos()));

            // The 6.0 argument is the debit the next check expects. For example, a shield of 50.0
            // must read 44.0 afterward.
            CastSpellPacket.resolveWindBladeForGameTest(level, attacker, look, 6.0F);
            double shieldAfterWind = PersonalSpiritShieldHandler.shieldValueForTest(shieldOwner);
            helper.m_246336_(Math.abs(shieldAfterWind - (shieldBefore - 6.0D)) < EPSILON,
                    "Wind Blade must debit this materialized shell exactly once before "
                            + "Poison Mist; before=" + shieldBefore
                            + ", after=" + shieldAfterWind + ", qiBefore=" + qiBeforeWind
                            + ", qiAfter=" + data.getCurrentQi()
                            + ", contact=" + windRadiusOracle.shellBlockPos());
            // The query is run again after the Wind debit, so Poison Mist is checked against the
            // shell as it stands now.
            PersonalSpiritShieldHandler.PersonalBarrierHit poisonAfterWindOracle =
                    PersonalSpiritShieldHandler.findPersonalBarriersTouchedByArea(
                            level, casterCenter, 4.0D, attacker).stream()
                            .filter(hit -> hit.shieldOwnerId().equals(shieldOwner.m_20148_()))
                            .findFirst().orElse(null);
            helper.m_246336_(poisonAfterWindOracle != null
                            && poisonAfterWindOracle.shellBlockPos() != null
                            && PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(
                            level.m_8055_(poisonAfterWindOracle.shellBlockPos())),
                    "Poison Mist must retain a real hidden-shell contact after Wind settlement; "
                            + "beforeContact=" + poisonRadiusOracle.shellBlockPos()
                            + ", afterContact="
                            + (poisonAfterWindOracle == null
                            ? "null" : poisonAfterWindOracle.shellBlockPos())
                            + ", active=" + PersonalSpiritShieldHandler
                            .activeBarrierBlocksForTest(shieldOwner).size());
            // The expected debit for this call is 1.0, checked below, independent of the 100
            // argument.
            CastSpellPacket.resolvePoisonMistForGameTest(level, attacker, 100);

            double shieldAfterPoison = PersonalSpiritShieldHandler.shieldValueForTest(shieldOwner);
            long qiAfterPoison = data.getCurrentQi();
            // Health must be unchanged, the owner must lack the checked MobEffects field, and the
            // motion vector's m_165925_ value must stay below EPSILON, which the message calls
            // knockback.
            helper.m_246336_(Math.abs(shieldOwner.m_21223_() - healthBefore) < EPSILON
                            && !shieldOwner.m_21023_(MobEffects.f_19614_)
                            && shieldOwner.m_20184_().m_165925_() < EPSILON,
                    "Paid wind and poison volume contacts must block damage, knockback, and poison as complete payloads");
            // Continuing the example, 44.0 after Wind must become 43.0 after Poison Mist, with Qi
            // still 0 on both sides.
            helper.m_246336_(Math.abs(shieldAfterPoison - (shieldAfterWind - 1.0D)) < EPSILON
                            && qiBeforeWind == 0L
                            && qiAfterPoison == 0L,
                    "Wind Blade and Poison Mist must each debit exactly one physical-shell hit; "
                            + "before=" + shieldBefore + ", afterWind=" + shieldAfterWind
                            + ", afterPoison=" + shieldAfterPoison
                            + ", qiBefore=" + qiBeforeWind + ", qiAfter=" + qiAfterPoison
                            + ", windContact=" + windRadiusOracle.shellBlockPos()
                            + ", poisonContact=" + poisonAfterWindOracle.shellBlockPos());
            helper.m_177412_();
        } finally {
            attacker.m_146870_();
            DharmaBodyManifestationHandler.clearForGameTest(shieldOwner);
            PersonalSpiritShieldHandler.clearShieldForTest(shieldOwner);
            data.deserializeNBT(original);
        }
    }

    /**
     * Distance from a point to the nearest point of the unit cube occupied by a block cell.
     */
    private static double distanceToUnitBlock(Vec3 point, BlockPos pos) {
        // Each coordinate is clamped into [pos, pos+1], and the distance to the clamped point is
        // returned, which is 0 for a point inside the cube. Example: point (10.5, 3.0, 0.2) and
        // cell (12, 3, 0) clamp to (12, 3, 0.2), giving 1.5.
        double x = Math.max(pos.m_123341_(), Math.min(pos.m_123341_() + 1.0D, point.f_82479_));
        double y = Math.max(pos.m_123342_(), Math.min(pos.m_123342_() + 1.0D, point.f_82480_));
        double z = Math.max(pos.m_123343_(), Math.min(pos.m_123343_() + 1.0D, point.f_82481_));
        return point.m_82554_(new Vec3(x, y, z));
    }

    /**
     * Returns an absolute Y 32 blocks above the highest surface around the
     * fixture, asserting that 40 blocks above it still lie below build height.
     */
    private static int fixtureDharmaAirY(GameTestHelper helper, ServerLevel level) {
        // The scan starts from the m_141937_ value, so the result is never below it even over
        // empty columns.
        int physicalSurfaceTop = level.m_141937_();
        // Relative columns -2 through 33 on both axes (36 by 36) are scanned, covering the owner
        // column 16 and the attacker column 4 with margin.
        for (int offsetX = -2; offsetX <= 33; ++offsetX) {
            for (int offsetZ = -2; offsetZ <= 33; ++offsetZ) {
                BlockPos column = helper.m_177449_(new BlockPos(offsetX, 0, offsetZ));
                level.m_46745_(column);
                physicalSurfaceTop = Math.max(physicalSurfaceTop, level.m_6924_(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        column.m_123341_(), column.m_123343_()));
            }
        }
        // Example: a highest surface of 70 gives Y 102, which passes only if 142 is below the
        // m_151558_ value.
        int absoluteY = physicalSurfaceTop + 32;
        helper.m_246336_(absoluteY + 40 < level.m_151558_(),
                "The Dharma area fixture needs a complete air volume below build height");
        return absoluteY;
    }

    /**
     * Removes unclaimed personal barriers from the desired shell cells and
     * counts what each cell held.
     */
    private static PhysicalCellPreparation prepareFixturePhysicalCells(ServerLevel level, Set<BlockPos> desired) {
        // Each desired cell ends in exactly one of claimed, air or obstructed, and physical equals
        // claimed plus removedOrphans.
        int physical = 0;
        int claimed = 0;
        int removedOrphans = 0;
        int air = 0;
        int obstructed = 0;
        for (BlockPos pos : desired) {
            level.m_46745_(pos);
            // Cells failing either condition are counted as obstructed without being inspected.
            if (level.m_46739_(pos) && level.m_6857_().m_61937_(pos)) {
                if (PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(level.m_8055_(pos))) {
                    physical++;
                    // Claimed barriers belong to some shell and are left in place; they skip the
                    // air and obstructed counts.
                    if (PersonalSpiritShieldHandler.isPersonalBarrierClaimed(level, pos)) {
                        claimed++;
                        continue;
                    }
                    // An unclaimed barrier must be removed and leave air, otherwise preparation
                    // stops with an exception naming the cell. A removed cell then falls through
                    // and is also counted as air.
                    if (!PersonalSpiritShieldHandler.removeOrphanPersonalBarrier(level, pos)
                            || !level.m_8055_(pos).m_60795_()) {
                        throw new IllegalStateException("Fixture-local unclaimed Dharma barrier could not be removed at "
                                + pos);
                    }
                    removedOrphans++;
                }
                // Cells without a barrier count as air or obstructed, depending on their current
                // state.
                if (level.m_8055_(pos).m_60795_()) {
                    air++;
                    continue;
                }
                obstructed++;
                continue;
            }
            obstructed++;
        }
        return new PhysicalCellPreparation(desired.size(), physical, claimed, removedOrphans, air, obstructed);
    }

    /**
     * Used only through its record-generated toString inside a failure message.
     */
    private record PhysicalCellPreparation(int desired, int physical, int claimed, int removedOrphans, int air,
            int obstructed) {
    }

    /**
     * Squared distance in X and Z only; the caller only orders by it, so no square root is needed.
     */
    private static double horizontalDistanceSqr(Vec3 first, Vec3 second) {
        double x = first.f_82479_ - second.f_82479_;
        double z = first.f_82481_ - second.f_82481_;
        return x * x + z * z;
    }

    /**
     * Two nulls count as equal and exactly one null counts as different. Otherwise the m_82557_
     * value between the points must be below EPSILON.
     */
    private static boolean sameNullablePoint(Vec3 first, Vec3 second) {
        return first == null
                ? second == null
                : second != null && first.m_82557_(second) < EPSILON;
    }
}
