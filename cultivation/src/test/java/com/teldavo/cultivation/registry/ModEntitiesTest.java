/*
 * Casts the wooden guardian spell as the test player and checks the summoned guardian's width,
 * height and hit box against its registered size. It lays a 25 by 25 stone floor at y 63 far from
 * spawn and stands the player on it with a fixed pitch and yaw. It then gives the cultivation data
 * the spell in slot 0, a top realm and qi, and sends the cast packet on the mod's channel.
 * Afterwards it resets the guardian owner, discards the guardian, clears the floor and restores
 * the player's place, view and saved cultivation data.
 */
package com.teldavo.cultivation.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.event.WoodenGuardianHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** An entity the mod registers stands at the size its registration gives (EntityType.Builder sized). */
class ModEntitiesTest {
    /**
     * Fills or clears the square from x 75988 to 76012 and z 88 to 112 at y 63.
     */
    private static void floor(Launcher host, boolean stone) {
        for (int dx = -12; dx <= 12; dx++) {
            for (int dz = -12; dz <= 12; dz++) {
                host.level.m_7731_(new BlockPos(76000 + dx, 63, 100 + dz),
                        (stone ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_(), 3);
            }
        }
    }

    @Test
    void aSummonedGuardianStandsAtItsRegisteredSize() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        // A snapshot of all cultivation data, restored whole at the end because the spell, slot,
        // realm and qi set below change it.
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_();
        float yaw = host.player.m_146908_();
        WoodenGuardianEntity guardian = null;
        floor(host, true);
        try {
            // The centre of the floor, one block above it.
            host.player.m_6034_(76000.5D, 64.0D, 100.5D);
            host.player.m_146926_(18.0F);
            // Yaw -90 faces toward +x; with pitch 18 the player looks slightly down.
            host.player.m_146922_(-90.0F);
            data.learnSpell(Spell.WOODEN_GUARDIAN);
            data.setSpellEnabled(Spell.WOODEN_GUARDIAN, true);
            data.setEquippedSpellAt(0, Spell.WOODEN_GUARDIAN.id());
            data.setSelectedSpellSlot(0);
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            data.setCurrentQi(100L);
            // The guardian is looked up right after the send, with no tick in between.
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            guardian = WoodenGuardianHandler.activeGuardian(host.player);
            assertNotNull(guardian);
            // ModEntities registers the guardian 1.9 wide and 3.6 high; its hit box is that size.
            assertEquals(1.9F, guardian.m_20205_(), 1.0E-4F);
            assertEquals(3.6F, guardian.m_20206_(), 1.0E-4F);
            AABB box = guardian.m_20191_();
            // Height is maxY minus minY, and the next line takes width as maxX minus minX.
            assertEquals(3.6D, box.f_82292_ - box.f_82289_, 1.0E-3D);
            assertEquals(1.9D, box.f_82291_ - box.f_82288_, 1.0E-3D);
        } finally {
            // Clears the player's guardian link before the guardian itself is discarded.
            WoodenGuardianHandler.resetOwnerForGameTest(host.player);
            if (guardian != null) {
                guardian.m_146870_();
            }
            floor(host, false);
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_146926_(pitch);
            host.player.m_146922_(yaw);
            data.deserializeNBT(saved);
        }
    }
}
