/*
 * Checks the five peaks seal from two sides. A full cast through the network packet must drop the
 * peaks on a zombie the player looks at and lower its health within 200 ticks. Direct calls to
 * findPlayerPlacement check that the aim finds a cow by the cow's own box and anchors on a foe's
 * own box. The shape builder must keep its largest plan within the block cap. The entity tests
 * spawn their mobs before the try and discard them in finally, restoring the player's place and
 * look.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.FivePeaksSealEntity;
import com.teldavo.cultivation.entity.FivePeaksSealShape;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The five peaks seal, cast by the player at a foe: the peaks come down where the player looks and crush what stands there. */
class FivePeaksSealHandlerTest {
    /**
     * Its own far X coordinate keeps this region apart from the other seal test's floor.
     */
    private static final BlockPos CENTER = new BlockPos(35_700, 63, 100);

    /**
     * Fills the 29 by 21 footprint one layer under the player's feet with the given block.
     */
    private static void floor(Launcher host, net.minecraft.world.level.block.Block block) {
        for (int dx = -4; dx <= 24; dx++) for (int dz = -10; dz <= 10; dz++) host.level.m_7731_(CENTER.m_7918_(dx, 0, dz), block.m_49966_(), 3);
    }

    @Test
    void theSealComesDownOnTheLookedAtFoe() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_(), yaw = host.player.m_146908_();
        // The zombie is created before the try so the finally block can always discard it.
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        floor(host, Blocks.f_50069_);
        FivePeaksSealEntity seal = null;
        try {
            // Pitch 0 looks level along positive X, straight at the foe placed 12 blocks ahead on
            // the same Z.
            host.player.m_7678_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D, -90.0F, 0.0F);
            foe.m_7678_(CENTER.m_123341_() + 12.5D, 64.0D, CENTER.m_123343_() + 0.5D, 0F, 0F);
            foe.m_21557_(true);
            host.level.m_7967_(foe);
            data.setRealm(Realm.MAHAYANA);
            data.learnSpell(Spell.FIVE_PEAKS_SEAL);
            data.setSpellEnabled(Spell.FIVE_PEAKS_SEAL, true);
            data.setEquippedSpellAt(0, Spell.FIVE_PEAKS_SEAL.id());
            data.setSelectedSpellSlot(0);
            data.setCurrentQi(10_000L);
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            seal = FivePeaksSealHandler.activeSeal(host.player);
            assertNotNull(seal, () -> "the seal is raised " + host.player.received());
            // Ticks at most 200 times, stopping as soon as the foe's value drops below the one
            // read before.
            float health = foe.m_21223_();
            for (int i = 0; i < 200 && foe.m_21223_() >= health; i++) host.tick(1);
            assertTrue(foe.m_21223_() < health, "the peaks crush the foe");
        } finally {
            FivePeaksSealHandler.finish(seal, FivePeaksSealEntity.ReleaseReason.TEST_CLEANUP);
            foe.m_146870_();
            host.tick(1);
            for (int dy = 0; dy <= 30; dy++) for (int dx = -4; dx <= 24; dx++) for (int dz = -10; dz <= 10; dz++) {
                host.level.m_7731_(CENTER.m_7918_(dx, dy, dz), Blocks.f_50016_.m_49966_(), 3);
            }
            host.player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, pitch);
            data.deserializeNBT(saved);
        }
    }

    @Test
    void theAimFindsACowByItsOwnSize() {
        Launcher host = TestHost.get();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_(), yaw = host.player.m_146908_();
        Cow cow = EntityType.f_20557_.m_20615_(host.level);
        try {
            // The look ray passes 0.7 beside the cow's middle, through its 0.9-wide body grown by the aim's 0.3.
            host.player.m_7678_(215_040.5D, 64.0D, 10.5D, -90.0F, 0.0F);
            cow.m_7678_(215_044.5D, 64.0D, 11.2D, 0F, 0F);
            cow.m_21557_(true);
            host.level.m_7967_(cow);
            // Only the aim is tested here, so no spell, realm or Qi is set up and nothing is cast.
            FivePeaksSealHandler.PlacementResult placement = FivePeaksSealHandler.findPlayerPlacement(host.player);
            // The centre must lie in the cow's box grown by the same 0.3. A half-width of 0.45
            // plus 0.3 gives 0.75, which covers the 0.7 offset.
            assertTrue(placement.success() && cow.m_20191_().m_82400_(0.3D).m_82390_(placement.center()), String.valueOf(placement));
        } finally {
            cow.m_146870_();
            host.player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, pitch);
        }
    }

    @Test
    void theAimAnchorsOnTheFoeItselfNotWhereTheRayEntersItsGrownBox() {
        Launcher host = TestHost.get();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_(), yaw = host.player.m_146908_();
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        try {
            host.player.m_7678_(390_000.5D, 64.0D, 10.5D, -90.0F, 0.0F);
            // The foe stands 6 blocks straight ahead of the player's look.
            foe.m_7678_(390_006.5D, 64.0D, 10.5D, 0F, 0F);
            foe.m_21557_(true);
            host.level.m_7967_(foe);
            FivePeaksSealHandler.PlacementResult placement = FivePeaksSealHandler.findPlayerPlacement(host.player);
            // The margin is only 0.1, so a centre taken where the ray enters a wider grown box
            // would fall outside it. The check passes only when the anchor sits on the foe itself.
            assertTrue(placement.success() && foe.m_20191_().m_82400_(0.1D).m_82390_(placement.center()), String.valueOf(placement));
        } finally {
            foe.m_146870_();
            host.player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, pitch);
        }
    }

    @Test
    void theLargestAllowedPeakBuildsItsPlan() {
        // Builds the plan at MAX_SIZE_PERMILLE from fixed arguments, so each run builds the same
        // plan. It passes when the plan stays within MAX_SHAPE_BLOCKS and has at least one bottom
        // block.
        FivePeaksSealShape.Plan plan = FivePeaksSealShape.create(19167761, 0, FivePeaksSealShape.MAX_SIZE_PERMILLE);
        assertTrue(plan.blocks().size() <= FivePeaksSealShape.MAX_SHAPE_BLOCKS && !plan.bottomBlocks().isEmpty());
    }
}
