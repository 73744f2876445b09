/*
 * Casts the five peaks seal through the network cast packet as a Mahayana player and reads the
 * raised seal's saved tag. The test checks that contact damage is two fifths of fusion damage. The
 * player's cultivation data, place and look are saved first and put back in the finally block. The
 * floor it lays and the space above it are cleared there too, so the shared host is left as it was
 * found.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.FivePeaksSealEntity;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The five peaks seal a player casts carries its contact blow of 100 against the fusion's 250, both scaled alike by the caster. */
class FivePeaksSealDamageTest {
    /**
     * This far X coordinate keeps the floor apart from the other seal test's region at 35_700.
     */
    private static final BlockPos CENTER = new BlockPos(110_100, 63, 100);

    @Test
    void theCastSealHitsOnContactForTwoFifthsOfItsFusion() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_(), yaw = host.player.m_146908_();
        // Lays 29 by 21 blocks (dx -4..24, dz -10..10), 609 in all, one layer under the player's
        // feet. The floor reaches well ahead along positive X, the way the player will face.
        for (int dx = -4; dx <= 24; dx++) for (int dz = -10; dz <= 10; dz++) host.level.m_7731_(CENTER.m_7918_(dx, 0, dz), Blocks.f_50069_.m_49966_(), 3);
        FivePeaksSealEntity seal = null;
        try {
            // Yaw -90 faces positive X, and pitch 20 tilts the look down onto the floor ahead.
            host.player.m_7678_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D, -90.0F, 20.0F);
            data.setRealm(Realm.MAHAYANA);
            data.learnSpell(Spell.FIVE_PEAKS_SEAL);
            data.setSpellEnabled(Spell.FIVE_PEAKS_SEAL, true);
            data.setEquippedSpellAt(0, Spell.FIVE_PEAKS_SEAL.id());
            data.setSelectedSpellSlot(0);
            data.setCurrentQi(10_000L);
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            // If the cast was refused this is null, and the failure message prints what the player
            // was sent.
            seal = FivePeaksSealHandler.activeSeal(host.player);
            assertNotNull(seal, () -> "the seal is raised " + host.player.received());
            CompoundTag tag = new CompoundTag();
            seal.m_20240_(tag);
            // Comparing the ratio rather than either value cancels any caster scaling applied to
            // both alike: 100 / 250 gives 0.4.
            assertEquals(0.4F, tag.m_128457_("ContactDamage") / tag.m_128457_("FusionDamage"), 1.0E-4F);
        } finally {
            // The tick after finishing lets the release take effect before the blocks are cleared.
            FivePeaksSealHandler.finish(seal, FivePeaksSealEntity.ReleaseReason.TEST_CLEANUP);
            host.tick(1);
            // Clears 31 layers from the floor upward over the same footprint, removing whatever
            // the peaks left standing.
            for (int dy = 0; dy <= 30; dy++) for (int dx = -4; dx <= 24; dx++) for (int dz = -10; dz <= 10; dz++) {
                host.level.m_7731_(CENTER.m_7918_(dx, dy, dz), Blocks.f_50016_.m_49966_(), 3);
            }
            host.player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, pitch);
            data.deserializeNBT(saved);
        }
    }
}
