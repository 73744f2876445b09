/*
 * Sets up and tears down Five Peaks Seal GameTest fixtures, and edits their persisted state.
 * castPeaks runs the real spell transaction and returns the owner's five controllers, each tagged
 * as a fixture. The NBT helpers round-trip a controller's CompoundTag to change a single persisted
 * fact, or to make a copy that samePersistentFacts can compare field by field. The row-selection
 * helpers map shape-plan cells onto world positions from the anchor's x/z and a frontier height.
 * They keep only cells that the isolation hooks allow and whose chunk column answers as loaded.
 * TerrainSnapshot records every cell before its first edit so that close() can put the terrain
 * back.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.FivePeaksSealEntity;
import com.teldavo.cultivation.entity.FivePeaksSealShape;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.FivePeaksSealHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;

/**
 * Five-controller cast and simulated-world fixture primitives for the Five Peaks GameTests.
 */
final class FivePeaksSealGameTestSupport {

    static final float EPSILON = 0.05F;

    /**
     * Private, because the class holds only static helpers.
     */
    private FivePeaksSealGameTestSupport() {
    }

    /**
     * Returns the first controller in the order that FivePeaksSealHandler.activeSeals reports,
     * after castPeaks has checked that there are five.
     */
    static FivePeaksSealEntity castPlayer(GameTestHelper helper, ServerPlayer owner) {
        return castPeaks(helper, owner).get(0);
    }
    static List<FivePeaksSealEntity> castPeaks(GameTestHelper helper, ServerPlayer owner) {
        // Drives the same cast entry point that the network packet uses, so the committed result
        // reflects production gating and not a direct spawn.
        helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(owner, Spell.FIVE_PEAKS_SEAL),
                "Production Five Peaks player transaction must commit");
        // The group is looked up by the owner's UUID after the cast, so it includes every active
        // seal that this owner holds at that moment.
        List<FivePeaksSealEntity> group = FivePeaksSealHandler.activeSeals(owner.m_20148_());
        helper.m_246336_(group.size() == 5,
                "Committed Five Peaks cast must expose one independent controller per peak, got " + group.size());
        for (FivePeaksSealEntity peak : group) {
            // Tagging each peak lets the isolation hooks treat its block interactions as
            // fixture-owned and lets cleanup find it.
            GameTestEntityIsolationHooks.markFixture(helper, peak, "teldavo_gametest:five_peaks_seal_fixture");
        }
        return group;
    }

    /**
     * Changes only ActiveAge: the entity's tag is taken from m_20240_, that one key is
     * overwritten, and the tag goes back through m_20258_. Negative ages are clamped to 0.
     */
    static void setActiveAgeThroughNbt(FivePeaksSealEntity seal, int activeAge) {
        CompoundTag data = seal.m_20240_(new CompoundTag());
        data.m_128405_("ActiveAge", Math.max(0, activeAge));
        seal.m_20258_(data);
    }

    static FivePeaksSealEntity copyThroughNbt(
            GameTestHelper helper, ServerLevel level, FivePeaksSealEntity original) {
        // A new, unspawned instance is built from the registered type, and then it is given the
        // original's full tag.
        FivePeaksSealEntity copy = ModEntities.FIVE_PEAKS_SEAL.get().m_20615_(level);
        helper.m_246336_(copy != null, "Registered Five Peaks controller must be recreatable from NBT");
        // Besides the helper check, a missing type throws, so that the method never returns null.
        if (copy == null) {
            throw new IllegalStateException("Five Peaks entity is not registered");
        }
        copy.m_20258_(original.m_20240_(new CompoundTag()));
        GameTestEntityIsolationHooks.markFixture(helper, copy, "teldavo_gametest:five_peaks_seal_fixture");
        return copy;
    }

    /**
     * Writes an arbitrary UUID as Owner and zeroes OwnerGrace in the same round-trip, so the
     * controller starts with no resolution grace left for an owner that may not be present.
     */
    static void replaceOwnerThroughNbt(FivePeaksSealEntity seal, UUID unresolvedOwner) {
        if (seal == null || unresolvedOwner == null) {
            throw new IllegalArgumentException("An entity and unresolved owner UUID are required");
        }
        CompoundTag data = seal.m_20240_(new CompoundTag());
        data.m_128362_("Owner", unresolvedOwner);
        data.m_128405_("OwnerGrace", 0);
        seal.m_20258_(data);
    }

    /**
     * Gives the seal a baseY and also sets its last frontier from baseY - 0.75. For baseY 64.75,
     * the frontier is derived from 64.0.
     */
    static void holdFallingFrontier(FivePeaksSealEntity seal, double baseY) {
        seal.setBaseY(baseY);
        seal.setLastFrontierWorldY(Mth.m_14107_(baseY - 0.75D));
    }

    /**
     * Lays out a seal that sits just over frontierY. For frontierY 64, baseY becomes 64.75 and the
     * last frontier is 65.
     */
    static void surveyFrontierAt(FivePeaksSealEntity seal, int frontierY) {
        seal.setBaseY(frontierY + 0.75D);
        seal.setLastFrontierWorldY(frontierY + 1);
    }

    static List<FivePeaksSealShape.MountainBlock> ownedLoadedBottomRows(
            ServerLevel level, FivePeaksSealEntity seal, int frontierY) {
        // Integer.MAX_VALUE as the limit means that every qualifying bottom row is returned.
        return ownedLoadedBottomRows(level, seal, frontierY, Integer.MAX_VALUE);
    }

    /**
     * Integer overload: the local y is added directly to frontierY. For anchor (10, _, 20), local
     * (1, 2, -3) and frontierY 64, the result is (11, 66, 17).
     */
    static BlockPos worldPos(FivePeaksSealEntity seal, BlockPos local, int frontierY) {
        return new BlockPos(seal.anchorBlock().m_123341_() + local.m_123341_(), frontierY + local.m_123342_(),
                seal.anchorBlock().m_123343_() + local.m_123343_());
    }

    /**
     * Double overload: the y is Mth.m_14107_ of baseY plus the local y, and x and z still come
     * from the anchor block.
     */
    static BlockPos worldPos(FivePeaksSealEntity seal, BlockPos local, double baseY) {
        return new BlockPos(seal.anchorBlock().m_123341_() + local.m_123341_(),
                Mth.m_14107_(baseY + local.m_123342_()),
                seal.anchorBlock().m_123343_() + local.m_123343_());
    }

    /**
     * Searches square rings around the anchor, from Chebyshev radius 2 out to 12. Each ring is
     * scanned x-major, then z, then y from 1 to 6. The first local cell that is outside the shape
     * plan, allowed by the isolation hooks and in a loaded chunk is returned.
     */
    static BlockPos freeLocalOutsideMountain(ServerLevel level, FivePeaksSealEntity seal, int frontierY) {
        for (int radius = 2; radius <= 12; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Keeps only the ring's border. At radius 2 that is 16 of the 25 x/z pairs, so
                    // no cell is visited twice across radii.
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) {
                        continue;
                    }
                    for (int y = 1; y <= 6; y++) {
                        BlockPos local = new BlockPos(x, y, z);
                        if (seal.shapePlan().contains(local)) {
                            continue;
                        }
                        BlockPos world = worldPos(seal, local, frontierY);
                        if (GameTestEntityIsolationHooks.allowsGameTestFixtureBlockInteraction(seal, world)
                                && level.m_7726_().m_7131_(world.m_123341_() >> 4, world.m_123343_() >> 4) != null) {
                            return local;
                        }
                    }
                }
            }
        }
        // Reaching this point means no qualifying cell exists in any ring up to radius 12, so the
        // caller's placement cannot give the test a usable neighbour.
        throw new IllegalStateException("No loaded, fixture-owned cell beside the peak; the fixture is misplaced");
    }

    static List<FivePeaksSealShape.MountainBlock> ownedLoadedBottomRows(
            ServerLevel level, FivePeaksSealEntity seal, int frontierY, int limit) {
        List<FivePeaksSealShape.MountainBlock> results = new ArrayList<>();
        // Walks the plan's bottom blocks in plan order, so the result keeps that order, and stops
        // as soon as limit rows are collected.
        for (FivePeaksSealShape.MountainBlock row : seal.shapePlan().bottomBlocks()) {
            BlockPos world = worldPos(seal, row.localPos(), frontierY);
            if (GameTestEntityIsolationHooks.allowsGameTestFixtureBlockInteraction(seal, world)
                    && level.m_7726_().m_7131_(world.m_123341_() >> 4, world.m_123343_() >> 4) != null) {
                results.add(row);
                if (results.size() >= limit) {
                    break;
                }
            }
        }
        // Returns an unmodifiable list, so callers cannot add to the selection.
        return List.copyOf(results);
    }

    static List<IndexedMountainBlock> ownedLoadedFusionRows(
            ServerLevel level, FivePeaksSealEntity seal, int landingFrontierY, int limit) {
        return ownedLoadedFusionRows(level, seal, landingFrontierY, 0, limit);
    }

    /**
     * Like the bottom-row helper, but over the whole plan. Each result carries its plan index, not
     * its position in the result list, which callers can match against fusion progress. A negative
     * startIndex is treated as 0.
     */
    static List<IndexedMountainBlock> ownedLoadedFusionRows(
            ServerLevel level, FivePeaksSealEntity seal, int landingFrontierY, int startIndex, int limit) {
        List<IndexedMountainBlock> results = new ArrayList<>();
        List<FivePeaksSealShape.MountainBlock> blocks = seal.shapePlan().blocks();
        for (int index = Math.max(0, startIndex); index < blocks.size(); index++) {
            FivePeaksSealShape.MountainBlock row = blocks.get(index);
            BlockPos world = worldPos(seal, row.localPos(), landingFrontierY);
            if (GameTestEntityIsolationHooks.allowsGameTestFixtureBlockInteraction(seal, world)
                    && level.m_7726_().m_7131_(world.m_123341_() >> 4, world.m_123343_() >> 4) != null) {
                // The world position is computed at the landing frontier and stored with the row,
                // so callers don't recompute it.
                results.add(new IndexedMountainBlock(index, row, world));
                if (results.size() >= limit) {
                    break;
                }
            }
        }
        return List.copyOf(results);
    }

    /**
     * Linear scan that returns the first plan index whose local position equals the given one, or
     * -1 when the cell is not in the plan.
     */
    static int indexOfLocal(FivePeaksSealEntity seal, BlockPos local) {
        List<FivePeaksSealShape.MountainBlock> blocks = seal.shapePlan().blocks();
        for (int index = 0; index < blocks.size(); index++) {
            if (blocks.get(index).localPos().equals(local)) {
                return index;
            }
        }
        return -1;
    }

    /** Compares the persisted facts of two controllers, such as an entity and its NBT copy. */
    static boolean samePersistentFacts(
            FivePeaksSealEntity expected, FivePeaksSealEntity actual) {
        // Either side being null gives false. baseY may differ by up to 1e-5, and the anchor
        // passes when m_82557_ between the two is at most 1e-12. Every other fact, including the
        // absorbed-block collection and both shape-plan lists, must be exactly equal.
        return expected != null
                && actual != null
                && Objects.equals(expected.ownerUuid(), actual.ownerUuid())
                && Objects.equals(expected.ownerSectId(), actual.ownerSectId())
                && expected.generation() == actual.generation()
                && expected.visualSeed() == actual.visualSeed()
                && expected.contactDamage() == actual.contactDamage()
                && expected.fusionDamage() == actual.fusionDamage()
                && expected.phase() == actual.phase()
                && expected.activeAge() == actual.activeAge()
                && expected.ownerResolutionGraceAge() == actual.ownerResolutionGraceAge()
                && Math.abs(expected.baseY() - actual.baseY()) <= 0.00001D
                && expected.landingBaseY() == actual.landingBaseY()
                && expected.lastFrontierWorldY() == actual.lastFrontierWorldY()
                && expected.fusionCursor() == actual.fusionCursor()
                && expected.anchor().m_82557_(actual.anchor()) <= 1.0E-12D
                && expected.absorbedBlocks().equals(actual.absorbedBlocks())
                && expected.deferredFusionRowCount() == actual.deferredFusionRowCount()
                && expected.maxAbsorptionMutationsObserved()
                == actual.maxAbsorptionMutationsObserved()
                && expected.maxFusionMutationsObserved()
                == actual.maxFusionMutationsObserved()
                && expected.shapePlan().blocks().equals(actual.shapePlan().blocks())
                && expected.shapePlan().coarseExterior2().equals(
                actual.shapePlan().coarseExterior2());
    }

    /**
     * Tolerates a null core, so callers can run it in finally blocks before the core has been
     * created.
     */
    static void cleanupDome(FormationCorePlateBlockEntity core) {
        if (core != null) {
            SectProtectionDomeHandler.unregisterDome(core);
        }
    }

    /**
     * Tears down any mix of test entities and skips nulls. Seals take their own path and never
     * fall through to the generic clearing below.
     */
    static void cleanup(ServerLevel level, Entity... entities) {
        for (Entity entity : entities) {
            if (entity == null) {
                continue;
            }
            if (entity instanceof FivePeaksSealEntity seal) {
                // An active seal is finished with the TEST_CLEANUP reason first, so the handler
                // gets to release it before the entity is discarded.
                if (seal.isActivePhase()) {
                    FivePeaksSealHandler.finish(seal, FivePeaksSealEntity.ReleaseReason.TEST_CLEANUP);
                }
                if (!seal.m_213877_()) {
                    seal.discardImmediately();
                }
                continue;
            }
            // Clears handler-side runtime state that is keyed to the entity, which would otherwise
            // outlive the entity between tests.
            TimeStasisHandler.clearEntityRuntime(entity);
            if (entity instanceof LivingEntity livingEntity) {
                DharmaBodyManifestationHandler.clearForGameTest(livingEntity);
                SpiritLockHandler.clearEntityLock(livingEntity);
                PersonalSpiritShieldHandler.clearShieldForTest(livingEntity);
            }
            if (entity instanceof WanderingCultivatorEntity npc) {
                // NPC cultivators are also removed from the level's sect membership data, which is
                // stored apart from the entity.
                SectSavedData.get(level).removeNpcMember(npc);
            }
            if (entity instanceof FakePlayer fakePlayer) {
                // Fake players are passed to the isolation hooks rather than discarded like
                // ordinary entities. Other entities are discarded only if m_213877_ is false.
                GameTestEntityIsolationHooks.removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            } else if (!entity.m_213877_()) {
                entity.m_146870_();
            }
        }
    }

    /** A shape-plan row together with its index in the plan and its world position. */
    record IndexedMountainBlock(
            int index, FivePeaksSealShape.MountainBlock row, BlockPos worldPos) {
    }

    /** Remembers the original state of each touched cell and restores them in reverse order on close. */
    static final class TerrainSnapshot implements AutoCloseable {

        private final GameTestHelper helper;
        private final ServerLevel level;
        /**
         * LinkedHashMap keeps the order in which cells were first touched, which close() walks
         * backwards.
         */
        private final LinkedHashMap<BlockPos, BlockState> original = new LinkedHashMap<>();
        /**
         * Set once close() starts, so a second close does nothing.
         */
        private boolean closed;

        TerrainSnapshot(GameTestHelper helper, ServerLevel level) {
            this.helper = helper;
            this.level = level;
        }

        void track(BlockPos pos) {
            // Only the first sighting of a position is stored, so later edits never replace the
            // true original state.
            if (pos == null || original.containsKey(pos)) {
                return;
            }
            BlockState current = level.m_8055_(pos);
            // A cell that m_155947_ flags (the message calls it a BlockEntity) is refused, since
            // only its BlockState would be saved and restored.
            helper.m_246336_(!current.m_155947_(),
                    "Five Peaks fixture may not overwrite a pre-existing BlockEntity at "
                            + pos.m_123344_() + ": " + current);
            original.put(pos.m_7949_(), current);
        }

        /**
         * Records the cell before any change. When the cell already holds the desired state,
         * nothing is written.
         */
        void set(BlockPos pos, BlockState desired) {
            track(pos);
            if (level.m_8055_(pos).equals(desired)) {
                return;
            }
            // The write counts as committed if m_7731_ reports success or if the cell reads back
            // as desired afterwards.
            helper.m_246336_(level.m_7731_(pos, desired, 3)
                            || level.m_8055_(pos).equals(desired),
                    "Five Peaks fixture block mutation must commit at "
                            + pos.m_123344_() + ": " + desired);
        }

        void setAir(BlockPos pos) {
            set(pos, Blocks.f_50016_.m_49966_());
        }

        int size() {
            return original.size();
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            List<Map.Entry<BlockPos, BlockState>> entries = new ArrayList<>(original.entrySet());
            // Restores the cells in reverse order of first touch, with the same flag value as
            // set(). The return values of the restores are not checked.
            for (int index = entries.size() - 1; index >= 0; index--) {
                Map.Entry<BlockPos, BlockState> entry = entries.get(index);
                level.m_7731_(entry.getKey(), entry.getValue(), 3);
            }
        }
    }
}
