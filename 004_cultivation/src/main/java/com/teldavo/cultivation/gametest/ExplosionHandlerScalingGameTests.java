/*
 * A game test that counts how many times the explosion handler resolves a blast's attacker when
 * the blast envelops a large personal spirit shield. It gives a fake player an active Dharma shell
 * that is leased to physical queries. It fills a 27-cell-wide cube around the shell's lowest cell
 * with affected positions and fires a Detonate event at PersonalSpiritShieldHandler. It then
 * compares the CombatAttackerResolver call counter before and after the event. The finally block
 * removes the zombie, clears the shell and shield, and restores the player's saved cultivation
 * data.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;

import java.util.ArrayList;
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
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Explosion;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Resolving the explosion source during detonation must cost a bounded number
 * of resolutions, independent of how many cells the blast affects.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ExplosionHandlerScalingGameTests {
    /**
     * Batch name that groups this test apart from other batches.
     */
    private static final String BATCH = "explosionHandlerScalingBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /** Half edge of the blast cube: 27^3 = 19683 cells. */
    private static final int BLAST_HALF_EDGE = 13;
    /**
     * Of the 19683 cube cells, shell cells may remove at most 4683 before the fixture check fails.
     */
    private static final int MIN_AFFECTED_CELLS = 15_000;

    private ExplosionHandlerScalingGameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 200)
    public static void detonationResolvesTheSourceOncePerShieldNotOncePerCell(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer shieldOwner = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001497"), "BlastShieldOwner"));
        CultivationData data = CultivationCapability.get(shieldOwner).orElseThrow();
        // Snapshot of the capability data, restored in the finally block because the test changes
        // realm, spells and qi.
        CompoundTag original = data.serializeNBT();
        Zombie attacker = new Zombie(level);
        try {
            // Place the shield owner and the blast source apart inside the test area.
            BlockPos ownerBase = helper.m_177449_(new BlockPos(24, 40, 24));
            shieldOwner.m_7678_(ownerBase.m_123341_() + 0.5, ownerBase.m_123342_(), ownerBase.m_123343_() + 0.5, 0F, 0F);
            attacker.m_21557_(true);
            BlockPos attackerBase = helper.m_177449_(new BlockPos(4, 40, 4));
            attacker.m_7678_(attackerBase.m_123341_() + 0.5, attackerBase.m_123342_(), attackerBase.m_123343_() + 0.5, 0F, 0F);
            helper.m_246336_(level.m_7967_(attacker), "The blast source must enter the level");
            DharmaBodyManifestationHandler.clearForGameTest(shieldOwner);
            PersonalSpiritShieldHandler.clearShieldForTest(shieldOwner);
            // Realm, spells and full qi are set before activation, which the next assertion
            // requires to succeed.
            data.setRealm(Realm.BODY_INTEGRATION);
            data.ensureSpellsForRealm();
            data.setCurrentQi(data.getMaxQi());
            helper.m_246336_(DharmaBodyManifestationHandler.activate(shieldOwner),
                    "The fixture must activate a real physical Dharma shell");
            // A FakePlayer is never indexed on its own: an explicit refresh
            // leases the shell to physical queries.
            helper.m_246336_(
                    PersonalSpiritShieldHandler.refreshBarrierForGameTest(shieldOwner) != null,
                    "The never-indexed FakePlayer must lease its shell to physical queries");
            Set<BlockPos> shellCells =
                    PersonalSpiritShieldHandler.activeBarrierBlocksForTest(shieldOwner);
            // More than 100 cells ensures the blast overlaps many shell cells.
            helper.m_246336_(shellCells.size() > 100,
                    "The fixture must expose a large multi-cell shell");
            // Picks the cell with the smallest packed long value, so the same anchor is chosen
            // whatever the set's iteration order.
            BlockPos anchor = shellCells.stream().min(Comparator.comparingLong(BlockPos::m_121878_))
                    .orElseThrow();
            // A dense cube of cells around the shell's minimum cell, skipping
            // the shell cells themselves.
            List<BlockPos> affected = new ArrayList<>(19683);
            // Each axis runs from -13 to 13, 27 values, so 27 × 27 × 27 = 19683 candidate cells.
            for (int dx = -BLAST_HALF_EDGE; dx <= BLAST_HALF_EDGE; dx++) {
                for (int dy = -BLAST_HALF_EDGE; dy <= BLAST_HALF_EDGE; dy++) {
                    for (int dz = -BLAST_HALF_EDGE; dz <= BLAST_HALF_EDGE; dz++) {
                        BlockPos cell = anchor.m_7918_(dx, dy, dz);
                        // Shell cells are skipped, so the cube surrounds the shell without listing
                        // the shell's own cells.
                        if (shellCells.contains(cell)) {
                            continue;
                        }
                        affected.add(cell);
                    }
                }
            }
            helper.m_246336_(affected.size() >= MIN_AFFECTED_CELLS,
                    "The blast fixture must carry at least " + MIN_AFFECTED_CELLS + " cells; got "
                            + affected.size());
            // Radius 4 with KEEP interaction, centred on the attacker, and carrying the
            // precomputed cell list as its affected blocks.
            Explosion explosion = new Explosion(level, attacker, attacker.m_20185_(), attacker.m_20186_(),
                    attacker.m_20189_(), 4.0F, false,
                    Explosion.BlockInteraction.KEEP, affected);

            // Taking the counter delta isolates the resolutions made during this single
            // detonation.
            long resolvesBefore = CombatAttackerResolver.resolveCallsForGameTest();
            long startNanos = System.nanoTime();
            // The handler is invoked directly with an empty entity list; the cells come from the
            // explosion itself.
            PersonalSpiritShieldHandler.onExplosionDetonate(
                    new ExplosionEvent.Detonate(level, explosion, new ArrayList<>()));
            // The elapsed time only appears in the failure message and is never asserted.
            long elapsedMillis = (System.nanoTime() - startNanos) / 1_000_000L;
            long resolves = CombatAttackerResolver.resolveCallsForGameTest() - resolvesBefore;

            // The ripple witness proves the blast actually reached the shield.
            helper.m_246336_(PersonalSpiritShieldHandler.lastExplosionRippleContactCountForGameTest() >= 1,
                    "A blast surrounding a shell cell must ripple that shield; contacts="
                            + PersonalSpiritShieldHandler.lastExplosionRippleContactCountForGameTest());
            // Eight resolutions at most, against 15,000 or more cells, so resolving once per cell
            // cannot pass.
            helper.m_246336_(resolves <= 8L,
                    "Detonation must resolve the attacker a bounded number of times independent of"
                            + " the blast size; resolutions=" + resolves + " for " + affected.size()
                            + " cells in " + elapsedMillis + " ms");
            // Success is reported here, and the finally block still runs its cleanup afterwards.
            helper.m_177412_();
        } finally {
            // The zombie is discarded so it does not remain in the shared test level.
            attacker.m_146870_();
            DharmaBodyManifestationHandler.clearForGameTest(shieldOwner);
            PersonalSpiritShieldHandler.clearShieldForTest(shieldOwner);
            data.deserializeNBT(original);
        }
    }
}
